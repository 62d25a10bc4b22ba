package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

import com.ralnerex.messenger.ThemeLoader;

/**
 * What every connection of the transport gets: the URL as the device needs it, and the common request headers.
 */
public final class ConnectionSetup {

    private ConnectionSetup() {
    }

    /** BlackBerry phones reach the network directly only with ";deviceside=true". */
    public static String deviceUrl(String url) {
        String device = ThemeLoader.getInstance().getSetting("device");
        if (device != null && device.startsWith("blackberry")) {
            return url + ";deviceside=true";
        }
        return url;
    }

    public static void setUserAgent(HttpConnection connection) throws IOException {
        connection.setRequestProperty("User-Agent", "Profile/" + System.getProperty("microedition.profiles")
                + " Configuration/" + System.getProperty("microedition.configuration"));
    }
}
