package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A presence: the code sent to and received from the server (MSN style), the key (also the icon id,
 * "`i<key>_<protocolId>`" beside a contact, "<key>_ralnerex" for one's own account) and the label,
 * the translation of "%TXT_<KEY>%".
 */
public final class ContactStatus {

    /**
     * Both vectors are declared before the constants on purpose: static fields start in textual
     * order, and each constant's constructor adds itself to them. Moved below the constants, they
     * would still be null there.
     */
    private static final Vector all = new Vector();
    private static final Vector selectable = new Vector();

    /**
     * The declaration order is the order that getSelectable and fromCode see, so it is also the
     * order of the presence drop-downs.
     */
    public static final ContactStatus ONLINE = new ContactStatus("NLN", "status_normal", true);
    public static final ContactStatus AWAY = new ContactStatus("AWY", "status_away", true);
    public static final ContactStatus BE_RIGHT_BACK = new ContactStatus("BRB", "status_brb", true);
    public static final ContactStatus BUSY = new ContactStatus("BSY", "status_busy", true);
    public static final ContactStatus ON_THE_PHONE = new ContactStatus("PHN", "status_phone", true);
    public static final ContactStatus INVISIBLE = new ContactStatus("HDN", "status_invisible", true);
    public static final ContactStatus OFFLINE = new ContactStatus("FLN", "status_offline", true);
    // a contact's own status text, available or busy; shown with that text instead of a label
    public static final ContactStatus CUSTOM = new ContactStatus("CST", "status_custom", false);
    public static final ContactStatus CUSTOM_BUSY = new ContactStatus("CSB", "status_custom_busy", false);

    private final String code;
    private final String key;

    private ContactStatus(String code, String key, boolean canBeSet) {
        this.code = code;
        this.key = key;
        all.addElement(this);
        if (canBeSet) {
            selectable.addElement(this);
        }
    }

    /** The statuses one can set oneself; the same on every network. */
    public static Enumeration getSelectable(ChatNetwork network) {
        return selectable.elements();
    }

    /**
     * An unknown code, or null (equals(null) is false), gives OFFLINE. Callers never get null.
     */
    public static ContactStatus fromCode(String code) {
        for (int i = 0; i < all.size(); i++) {
            ContactStatus status = (ContactStatus) all.elementAt(i);
            if (status.code.equals(code)) {
                return status;
            }
        }
        return OFFLINE;
    }

    public final String getCode() {
        return code;
    }

    public final String getKey() {
        return key;
    }

    /**
     * The key upper-cased inside %TXT_...%: "status_away" looks up "%TXT_STATUS_AWAY%".
     */
    public final String getLabel() {
        return ThemeLoader.getInstance().getTranslationOrKey(
                new StringBuffer().append("%TXT_").append(key.toUpperCase()).append("%").toString());
    }

    public final String getIconName() {
        // "status_busy" gives "status_busy_ralnerex".
        return key + "_ralnerex";
    }
}
