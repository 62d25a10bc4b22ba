/*
 * Keeps a parent panel's list of focusable text items in order: the current account item at index
 * 0, one item per chat session contact, and the "add account" item as the last child. sessionItems
 * maps each session item to its Contact, and lookups by contact scan that table. The controller
 * registers itself as a listener on the session and on every added contact. dispatch turns a type
 * 1 event into event 2 carrying the account or a contact, or event 66 when the target has no
 * contact. updateSessionItem redraws one session item from its contact's status.
 */
package unnamed;

import com.ralnerex.messenger.Account;
import com.ralnerex.messenger.ChatNetwork;
import com.ralnerex.messenger.MessengerSession;
import com.ralnerex.messenger.ThemeLoader;

import java.util.Enumeration;
import java.util.Hashtable;

public final class AccountListController implements EventListener {

    private final StyledPanel parent;
    private final MessengerSession midlet;
    /**
     * Keys are session items and values their Contact; this table is the only link from a focused
     * item back to its contact.
     */
    private final Hashtable sessionItems;
    /**
     * Null until the first setAccount; compared by identity, so an equal but different Account
     * object still replaces the item.
     */
    private Account currentAccount;
    private WrappedTextItem accountItem;

    public AccountListController(MessengerSession midlet, StyledPanel parent) {
        this.parent = parent;
        this.midlet = midlet;
        midlet.addListener(this);
        sessionItems = new Hashtable();

        String text = new StringBuffer().append("`iadd` ")
                .append(ThemeLoader.getInstance().getTranslationOrKey("%TXT_ADD_ACCOUNT%"))
                .toString();
        WrappedTextItem item = new WrappedTextItem("add_acc", text, this);
        item.setTextColor(0x999999);
        item.setMode(7);
        item.setFocusColor(0xFFFFFF);
        item.setEnabled(true);
        item.setSingleLine(true);
        // Appended last; addSession inserts before the last child, so this item stays at the
        // bottom as long as nothing else is appended after it.
        parent.addChild(item);
        parent.layoutChildren();
    }

    /**
     * Rejects null, ignores the same instance, and otherwise swaps the account item at index 0 for
     * a new one showing the user name.
     */
    public final void setAccount(Account newAcct) {
        if (newAcct == null) {
            throw new IllegalArgumentException();
        }

        if (currentAccount == newAcct) {
            return;
        }

        // On the first call there is no old item to remove, so accountItem is only read once an
        // account exists.
        if (currentAccount != null) {
            parent.removeChild(accountItem);
        }

        currentAccount = newAcct;

        String text = new StringBuffer()
                .append("`istatus_normal_ralnerex` ")
                .append(newAcct.getUserName())
                .toString();

        accountItem = new WrappedTextItem("ea", text, this);
        accountItem.setMode(7);
        accountItem.setFocusColor(0xFFFFFF);
        accountItem.setIcon(new FrameImage("edit_acc", 1));
        accountItem.setEnabled(true);
        accountItem.setSingleLine(true);
        accountItem.setAlignment(1);
        parent.insertChild(accountItem, 0);
        parent.layoutChildren();
    }

    /**
     * Inserts before the last child. For example, with children [account, add] the size is 2, so
     * the item goes to index 1, giving [account, session, add]. Adding the same contact twice
     * creates two items, and findSessionItem returns whichever one the enumeration reaches first.
     */
    public final void addSession(Contact contact) {
        String label = new StringBuffer().append("`i").append(contact.getProvider().getProtocolId()).append("` ").append(contact.getUserName()).toString();
        WrappedTextItem sessionItem = new WrappedTextItem("session", label, this);
        sessionItem.setMode(7);
        sessionItem.setFocusColor(0xFFFFFF);
        sessionItem.setIcon(new FrameImage("edit_acc", 1));
        sessionItem.setEnabled(true);
        sessionItem.setSingleLine(true);
        parent.insertChild(sessionItem, parent.getChildren().size() - 1);
        sessionItems.put(sessionItem, contact);
        // The controller becomes a listener of the contact; removeSession and clearSessions undo
        // this.
        contact.addListener(this);
        parent.layoutChildren();
    }

    /**
     * Focus moves on only when more than one session item exists, counted before the table entry
     * is removed. The listener is removed even when no item was found.
     */
    public final void removeSession(Contact contact) {
        WrappedTextItem sessionItem = findSessionItem(contact);
        if (sessionItem != null) {
            parent.removeChild(sessionItem);
            parent.layoutChildren();

            if (sessionItems.size() > 1) {
                midlet.getDisplayManager().focusNext();
            }
            sessionItems.remove(sessionItem);
        }
        contact.removeListener(this);
    }

    /**
     * Linear scan comparing contacts by identity; returns null when no item maps to the contact,
     * including on an empty table.
     */
    private WrappedTextItem findSessionItem(Contact contact) {
        Enumeration items = sessionItems.keys();
        WrappedTextItem sessionItem;
        Contact match;
        do {
            if (!items.hasMoreElements()) {
                return null;
            }
            sessionItem = (WrappedTextItem) items.nextElement();
            match = (Contact) sessionItems.get(sessionItem);
        } while (match != contact);
        return sessionItem;
    }

    /**
     * Identifies the account item by comparing the focused view's toString() with the name "ea"
     * given to it in setAccount.
     */
    public final boolean isAccountSelected() {
        UiContainer focused;
        if (((focused = midlet.getDisplayManager().getFocusedView()) instanceof WrappedTextItem) && focused.toString().equals("ea")) {
            return true;
        }
        return false;
    }

    /**
     * Same test against the name "session"; returns null when focus is elsewhere.
     */
    public final Contact getSelectedSession() {
        UiContainer focused;
        if (((focused = midlet.getDisplayManager().getFocusedView()) instanceof WrappedTextItem) && focused.toString().equals("session")) {
            return (Contact) sessionItems.get(focused);
        }
        return null;
    }

    /**
     * Only type 1 is handled. If the account item has focus, event 2 carries currentAccount.
     * Otherwise, a target with no mapped contact (such as the add item) yields event 66. A contact
     * with status 1 or 4 yields nothing, and any other contact yields event 2 with that contact.
     */
    public final void dispatch(ComponentEvent e) {
        switch (e.getType()) {
            case 1:
                if (isAccountSelected()) {
                    midlet.getEventHandler().dispatch(new ComponentEvent(midlet.getDisplayManager(), 2, currentAccount));
                } else {
                    WrappedTextItem accountItem = (WrappedTextItem) e.getTarget();
                    Contact provider = (Contact) sessionItems.get(accountItem);
                    if (provider == null) {
                        midlet.getEventHandler().dispatch(new ComponentEvent(midlet.getDisplayManager(), 66, null));
                    } else if (provider.getStatus() != 1 && provider.getStatus() != 4) {
                        midlet.getEventHandler().dispatch(new ComponentEvent(midlet.getDisplayManager(), 2, provider));
                    }
                }
            default:
                break;
        }
    }

    /**
     * Unregisters and removes every session item, empties the table and resets the parent's Y to
     * 0; the account and add items stay.
     */
    public final void clearSessions() {
        Enumeration sessions = sessionItems.keys();
        while (sessions.hasMoreElements()) {
            UiContainer focusableNode = (UiContainer) sessions.nextElement();
            ((Contact) sessionItems.get(focusableNode)).removeListener(this);
            parent.removeChild(focusableNode);
        }
        sessionItems.clear();
        parent.setY(0);
    }

    /**
     * Contacts without an item are ignored. Statuses 0 and 3 get grey text and the "_grey"
     * protocol token; 1 gets the spinner icon; 4 gets the notconnected icon in grey; 2 and any
     * other value get normal black text.
     */
    public final void updateSessionItem(Contact contact) {
        WrappedTextItem sessionItem = findSessionItem(contact);
        if (sessionItem != null) {
            ChatNetwork chatNetwork = contact.getProvider();
            String username = contact.getUserName();
            switch (contact.getStatus()) {
                case 0:
                case 3:
                    sessionItem.setIcon(new FrameImage("edit_acc", 1));
                    sessionItem.setTextColor(0x808080);
                    sessionItem.setText(new StringBuffer().append("`i").append(chatNetwork.getProtocolId()).append("_grey` ").append(username).toString());
                    break;
                case 1:
                    sessionItem.setIcon(new FrameImage("spinner_s", 7));
                    sessionItem.setTextColor(0);
                    sessionItem.setText(new StringBuffer().append("`i").append(chatNetwork.getProtocolId()).append("` ").append(username).toString());
                    break;
                case 4:
                    sessionItem.setIcon(new FrameImage("notconnected", 2));
                    sessionItem.setTextColor(0x808080);
                    sessionItem.setText(new StringBuffer().append("`i").append(chatNetwork.getProtocolId()).append("_grey` ").append(username).toString());
                    break;
                case 2:
                default:
                    sessionItem.setIcon(new FrameImage("edit_acc", 1));
                    sessionItem.setTextColor(0);
                    sessionItem.setText(new StringBuffer().append("`i").append(chatNetwork.getProtocolId()).append("` ").append(username).toString());
                    break;
            }
        }
    }
}
