/*
 * Defines a fixed set of chat networks as static instances, each holding a display name, protocol
 * id, capability flags and an ordinal in creation order. Each constructor adds its network to
 * allNetworks, except the fallback. setEnabledNetworks filters allNetworks into enabledNetworks,
 * which the lookup, enumeration and description methods read. Nudges, room names, status support
 * and message tagging differ per network, chosen by comparing against the static instances rather
 * than by the flags. The static initializer must create both vectors before the first constructor
 * runs, because each constructor appends to allNetworks.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import unnamed.ChatItem;
import unnamed.SignupValidator;

public final class ChatNetwork {

    /**
     * The networks currently offered: a subset of allNetworks, kept in allNetworks order and
     * rebuilt on each setEnabledNetworks call.
     */
    private static final Vector enabledNetworks;
    private static final Vector allNetworks;
    /**
     * Incremented by every constructor, so after static setup it equals the number of instances
     * created.
     */
    private static int nextOrdinal;

    private final String displayName;
    private final String protocolId;
    private final int ordinal;
    private final boolean supportsOffline;
    private final boolean supportsGroups;
    private final boolean supportsEmoticons;

    private EmoticonTable emoticonTable;
    /**
     * Each instance has its own generator; only the AIM and ICQ room names use it.
     */
    private final Random random;

    private static final ChatNetwork msn;
    private static final ChatNetwork yahoo;
    private static final ChatNetwork aim;
    private static final ChatNetwork gtalk;
    private static final ChatNetwork myspace;
    private static final ChatNetwork icq;
    private static final ChatNetwork facebook;

    public static final ChatNetwork unknown;

    static {
        allNetworks = new Vector();
        enabledNetworks = new Vector();
        // Ordinals follow creation order: msn 0, yahoo 1, aim 2, gtalk 3, myspace 4, icq 5,
        // facebook 6, unknown 7.
        nextOrdinal = 0;
        msn = new ChatNetwork("MSN", "msn", true, true, true);
        yahoo = new ChatNetwork("Yahoo", "yahoo", true, false, true);
        aim = new ChatNetwork("AIM", "aim", true, true, true);
        gtalk = new ChatNetwork("GTalk", "gtalk", true, true, false);
        myspace = new ChatNetwork("MySpace", "myspace", true, true, false);
        icq = new ChatNetwork("ICQ", "icq", true, true, true);
        facebook = new ChatNetwork("Facebook", "facebook", false, false, false);
        // The fallback is created last and, because of its display name, never enters allNetworks,
        // so it can never be enabled or enumerated.
        unknown = new ChatNetwork("Unknown", "unsupported_network", true, false, false);
        // The default list has no MySpace, so MySpace starts disabled.
        setEnabledNetworks(null);
    }

    private ChatNetwork(String displayName, String protocolId, boolean supportsOffline,
                        boolean supportsGroups, boolean supportsEmoticons) {
        this.ordinal = nextOrdinal++;
        this.displayName = displayName;
        this.protocolId = protocolId;
        this.supportsOffline = supportsOffline;
        this.supportsGroups = supportsGroups;
        this.supportsEmoticons = supportsEmoticons;
        this.random = new Random();
        if (!displayName.equals("Unknown")) {
            allNetworks.addElement(this);
        }
    }

    public static Enumeration enumerateEnabled() {
        return enabledNetworks.elements();
    }

    /**
     * Enables each registered network whose upper-case display name occurs anywhere in the
     * upper-cased list, so "msn,icq" enables MSN and ICQ. Commas are not split, and only
     * substrings are searched. A null list selects the default.
     */
    public static void setEnabledNetworks(String networkList) {
        if (networkList == null) {
            networkList = "MSN,YAHOO,AIM,GTALK,ICQ,FACEBOOK";
        }

        String upperList = networkList.toUpperCase();
        // Cleared first, so networks missing from the new list drop out.
        enabledNetworks.removeAllElements();

        Enumeration networks = allNetworks.elements();
        while (networks.hasMoreElements()) {
            ChatNetwork network = (ChatNetwork) networks.nextElement();
            String upperName = network.toString().toUpperCase();
            if (upperList.indexOf(upperName) != -1) {
                enabledNetworks.addElement(network);
            }
        }
    }

    /**
     * Joins the translations of the upper-case names of the enabled networks with ", ". For MSN
     * then Yahoo this gives the translation of "MSN", then ", ", then that of "YAHOO". At least
     * one network must be enabled, because firstElement throws on an empty Vector.
     */
    public static String describeEnabled() {
        ThemeLoader themeLoader = ThemeLoader.getInstance();
        String name = enabledNetworks.firstElement().toString();
        String description = themeLoader.getTranslationOrKey(name.toUpperCase());

        for (int i = 1; i < enabledNetworks.size(); i++) {
            name = enabledNetworks.elementAt(i).toString();
            description = description + ", " + themeLoader.getTranslationOrKey(name.toUpperCase());
        }
        return description;
    }

    public static ChatNetwork matchNetwork(String addressToMatch) {
        Enumeration networks = enabledNetworks.elements();
        while (networks.hasMoreElements()) {
            ChatNetwork network = (ChatNetwork) networks.nextElement();
            String name = network.toString();
            if (addressToMatch.toLowerCase().indexOf(name.toLowerCase()) != -1) {
                return network;
            }
        }
        return unknown;
    }

    public static ChatNetwork enabledAt(int index) {
        return (ChatNetwork) enabledNetworks.elementAt(index);
    }

    public static int getOrdinalCount() {
        return nextOrdinal;
    }

    /**
     * MSN allows nudges everywhere, Yahoo and MySpace only outside conferences, and no other
     * network ever.
     */
    public final boolean canSendNudge(boolean conference) {
        return this == msn || (this == yahoo && !conference) || (this == myspace && !conference);
    }

    public final boolean getSupportsGroups() {
        return supportsGroups;
    }

    public final boolean getSupportsEmoticons() {
        return supportsEmoticons;
    }

    public final boolean isYahooOrMsn() {
        return this == yahoo || this == msn;
    }

    /**
     * Needs a non-null address. MSN and GTalk also need it to pass the email check, while the
     * other networks accept any string.
     */
    public final boolean isUsableWith(String address) {
        return address != null &&
                (this != msn && this != gtalk || SignupValidator.isValidEmail(address));
    }

    /**
     * For example, MSN gives "msnxtrapack.eep"; the fallback has no pack and gets null.
     */
    public final String getPackFileName() {
        if (this == unknown) {
            return null;
        }
        return new StringBuffer().append(displayName.toLowerCase()).append("xtrapack.eep").toString();
    }

    public final String toString() {
        return displayName;
    }

    public final String getProtocolId() {
        return protocolId;
    }

    public final int getOrdinal() {
        return ordinal;
    }

    /**
     * For gtalk this gives "`igtalk` " followed by the translation of "%TXT_GTALK%".
     */
    public final String getLabel() {
        ThemeLoader themeLoader = ThemeLoader.getInstance();
        return new StringBuffer().append("`i").append(protocolId).append("` ")
                .append(themeLoader.getTranslationOrKey(
                        new StringBuffer().append("%TXT_").append(displayName.toUpperCase()).append("%").toString()))
                .toString();
    }

    /**
     * Negative when this network was created earlier. Ordinals are small, so the subtraction
     * cannot overflow; a non-ChatNetwork argument throws ClassCastException.
     */
    public final int compareOrdinal(Object other) {
        ChatNetwork otherNetwork = (ChatNetwork) other;
        return ordinal - otherNetwork.ordinal;
    }

    public final boolean getSupportsOffline() {
        return supportsOffline;
    }

    public final EmoticonTable getEmoticonTable() {
        return emoticonTable;
    }

    final void setEmoticonTable(EmoticonTable emoticonTable) {
        this.emoticonTable = emoticonTable;
    }

    /**
     * Yahoo uses the account name plus clock digits, and AIM and ICQ get a random "Chat" number.
     * Every other network gets the chat item's key, or "" when no item is given; Yahoo without an
     * item also gets "".
     */
    public final String buildRoomName(ChatItem chatItem) {
        String name = "";

        if (this == yahoo && chatItem != null) {
            String addressWithoutDomain = chatItem.getAccount().getUserName();
            // The domain is cut only when '@' comes after the first character; a leading '@'
            // leaves the name whole.
            if (addressWithoutDomain.indexOf('@') > 0) {
                addressWithoutDomain = addressWithoutDomain.substring(0, addressWithoutDomain.indexOf('@'));
            }
            String millisStr = String.valueOf(System.currentTimeMillis());
            // Appends the last ten digits of the millisecond clock, so "alice@host" becomes
            // "alice-" followed by those digits.
            return addressWithoutDomain + "-" + millisStr.substring(millisStr.length() - 10);
        } else if (this == aim || this == icq) {
            // "Chat " followed by 11 digits taken from a random number
            name = "Chat ";
            int randomValue = random.nextInt();
            // Appends the lowest decimal digit each round, least significant first. For 123 the
            // result is "Chat 32100000000", because once the value reaches 0 every further digit
            // is 0.
            for (int count = 0; count < 11; count++) {
                name = name + ((randomValue % 10) & 15);
                randomValue /= 10;
            }
            return name;
        }

        if (chatItem != null) {
            name = chatItem.getKey();
        }
        return name;
    }

    public final boolean isNotMsn() {
        return this != msn;
    }

    public final boolean isMsn() {
        return this == msn;
    }

    final boolean isFacebook() {
        return this == facebook;
    }

    public final boolean isNotFacebook() {
        return this != facebook;
    }

    /**
     * False for MSN in every state, for AIM in every state except AWAY, and for Yahoo when
     * INVISIBLE; true otherwise.
     */
    public final boolean supportsType(ContactStatus status) {
        return !(this == msn || (this == aim && status != ContactStatus.AWAY) ||
                (this == yahoo && status == ContactStatus.INVISIBLE));
    }

    /**
     * Returns "[label] message" or null, and every tagging case requires mode 2. The Yahoo branch
     * is tested first and tags any non-empty message unless the status is INVISIBLE. On other
     * networks the status picks the case: BUSY only on AIM, AWAY only on GTalk, and BE_RIGHT_BACK
     * or ON_THE_PHONE on GTalk, AIM or MySpace. For example, AIM, BUSY, mode 2 and "hi" give "[",
     * then BUSY's label, then "] hi".
     */
    public final String formatTaggedMessage(ContactStatus status, int mode, String message) {
        String tagged = null;

        if (message != null && !message.equals("") && status != ContactStatus.INVISIBLE && this == yahoo && mode == 2) {
            tagged = new StringBuffer().append("[").append(status.getLabel()).append("] ").append(message).toString();
        } else if (status == ContactStatus.BUSY) {
            if (this == aim && mode == 2) {
                tagged = new StringBuffer().append("[").append(status.getLabel()).append("] ").append(message).toString();
            }
        } else if (status == ContactStatus.AWAY) {
            if (this == gtalk && mode == 2) {
                tagged = new StringBuffer().append("[").append(status.getLabel()).append("] ").append(message).toString();
            }
        } else if ((status == ContactStatus.BE_RIGHT_BACK || status == ContactStatus.ON_THE_PHONE) &&
                (this == gtalk || this == aim || this == myspace) && mode == 2) {
            tagged = new StringBuffer().append("[").append(status.getLabel()).append("] ").append(message).toString();
        }

        return tagged;
    }

    public final boolean isGtalk() {
        return this == gtalk;
    }
}
