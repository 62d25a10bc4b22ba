/*
 * Single shared instance that builds server addresses from the MIDlet's application properties,
 * falling back to fixed hosts when a property is absent. setMidlet must be called first, or both
 * getters throw IllegalStateException.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class ServerUrls {
    private final static ServerUrls instance;
    private MIDlet midlet;

    static {
        instance = new ServerUrls();
    }

    private ServerUrls() {
    }

    public final void setMidlet(final MIDlet midlet) {
        this.midlet = midlet;
    }

    public static ServerUrls getInstance() {
        return ServerUrls.instance;
    }

    public final String getServer(final boolean socket) {
        if (this.midlet == null) {
            throw new IllegalStateException();
        }
        String appProperty;
        if ((appProperty = this.midlet.getAppProperty("AppServer")) != null) {
            // AppServer is a name with an optional :port, placed under a fixed domain; the socket
            // form appends the port, 110 when none is given, and the HTTP form ignores it. eu:8080
            // gives host eu and port 8080; a non-numeric port makes parseInt throw
            // NumberFormatException.
            int port = 110;
            final int index;
            if ((index = appProperty.indexOf(':')) != -1) {
                port = Integer.parseInt(appProperty.substring(index + 1));
                appProperty = appProperty.substring(0, index);
            }
            if (socket) {
                return appProperty + ".chatapp.example" + ":" + port;
            }
            return appProperty + ".chatapp.example" + "/dispatch";
        }
        else {
            if (socket) {
                return "s-connector.chatapp.example:110";
            }
            return "h-connector.chatapp.example" + "/dispatch";
        }
    }

    public final String getResourceUrl() {
        if (this.midlet == null) {
            throw new IllegalStateException();
        }
        final String appProperty;
        // ResourceURL, when set, is returned unchanged; otherwise a fixed default is used.
        if ((appProperty = this.midlet.getAppProperty("ResourceURL")) == null) {
            return "http://get.chatapp.example";
        }
        return appProperty;
    }
}
