package com.ralnerex.messenger;

import java.util.Vector;

import unnamed.ChatItem;
import unnamed.Contact;
import unnamed.DirectInputForm;

/**
 * One chat, with a contact (key = the contact's id) or in a room (key, and name = the room), on the network
 * account it runs on, and its tab: messages in getItems(), participants' info in getInfoItems().
 */
public final class Conversation {

    private final String key;
    private final Contact account;
    private final String name;
    private final DirectInputForm tab;
    private final Vector items;
    private final Vector infoItems;
    private final Vector participants;

    /**
     * A null name makes a one-to-one chat, with key as the contact's id and its only participant
     * from the start. A room starts with no participants.
     */
    public Conversation(String key, Contact account, String name) {
        this.key = key;
        this.account = account;
        this.name = name;
        tab = new DirectInputForm(key);
        tab.setUserData(this);
        // The title starts with icon markup of the network's protocol id, then the room name or,
        // with no room, the contact's id.
        tab.setText(new StringBuffer().append("`i").append(account.getProvider().getProtocolId()).append("` ")
                .append(name == null ? key : name).toString(), "");
        items = tab.getItems();
        infoItems = new Vector();
        participants = new Vector();
        if (name == null) {
            participants.addElement(key);
        }
    }

    public final DirectInputForm getTab() {
        return tab;
    }

    public final Vector getItems() {
        return items;
    }

    public final Vector getInfoItems() {
        return infoItems;
    }

    /** Ids of the others in the chat; more than one makes it a conference. */
    public final Vector getParticipants() {
        return participants;
    }

    public final Contact getAccount() {
        return account;
    }

    /** The contact from the roster, for a chat with one contact. */
    public final ChatItem getBuddy() {
        // A room has no single buddy, so it always gives null.
        return name == null ? MessengerSession.getInstance().getRoster().findChild(key, account) : null;
    }

    public final String getKey() {
        return key;
    }

    public final String getName() {
        return name;
    }

    /**
     * The same field as getName, null for a one-to-one chat.
     */
    public final String getRoom() {
        return name;
    }

    /**
     * Always the key: the contact's id in a one-to-one chat, the room key otherwise.
     */
    public final String getUser() {
        return key;
    }

    public final boolean isRoom() {
        return name != null;
    }
}
