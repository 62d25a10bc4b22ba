/*
 * Receives everything the server connection reports and turns it into changes on the session's
 * accounts, roster, chats and screens. handleCommand reads each numbered server event from its
 * key/value pairs and, under the session lock, updates network logins, buddies, conversations and
 * alerts. dispatch sends the user's answers to contact requests and invitations back to the
 * connection. Binary replies arrive through onBinaryData: proxied banner images are matched with
 * the banner pairs that event 17 parked, and other files go to the listeners registered with
 * addFileListener. The other callbacks cover sign-in, sign-up errors, the fallback to HTTP and
 * ending the session, and most of them hold the same session lock as the event handling.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.AlertPanel;
import unnamed.ChatItem;
import unnamed.ComponentEvent;
import unnamed.Contact;
import unnamed.ContactGroup;
import unnamed.DropDown;
import unnamed.EventListener;
import unnamed.FormField;
import unnamed.MainCanvas;
import unnamed.MarkupTextItem;
import unnamed.PictureLabel;
import unnamed.ServerConnection;
import unnamed.SignupValidator;
import unnamed.StringPair;
import unnamed.UiContainer;

/**
 * Listener of the ServerConnection: the answers and the events the server pushes
 * ("cmd:time:network:login:key=value;..."), applied to the accounts, the roster and the screens.
 */
public final class SessionEventHandler implements EventListener
{
    /**
     * Gives access to the lock, connection, roster, accounts and display that every handler here
     * works on. Its lock is the one that serializes roster and screen changes.
     */
    private final MessengerSession session;
    // banner pairs waiting for their image, by url (proxy)
    private final Hashtable banners;
    // Vectors of EventListeners waiting for a file, by url (retrieve_file)
    private final Hashtable fileListeners;

    /**
     * Both maps start empty. They fill only through event 17 and addFileListener, and they empty
     * as the matching binary replies or failures arrive.
     */
    public SessionEventHandler(final MessengerSession session) {
        this.session = session;
        this.banners = new Hashtable();
        this.fileListeners = new Hashtable();
    }

    /**
     * Only updates the input bar's outgoing indicator. It runs without the session lock.
     */
    public final void onNetworkActivity() {
        this.session.getDisplayManager().getInputBar().markOutgoing();
    }

    /**
     * The incoming counterpart of onNetworkActivity, also without the lock.
     */
    public final void onServerLine() {
        this.session.getDisplayManager().getInputBar().markIncoming();
    }

    /**
     * Looks up everything an event may need before the switch: the network login, and the buddy
     * item when both that login and a "user" pair exist. Each case then uses only the parts it
     * needs and ignores the event when the login it needs is unknown. Codes outside 1 to 21 do
     * nothing.
     */
    public final void handleCommand(final int cmd, final String network, final String user, final Hashtable pairs) {
        synchronized (this.session.getLock()) {
            // The user part arrives URL-encoded and is decoded before the lookup. findAccount may
            // also promote a pending login into the session's accounts here.
            final Contact account = this.findAccount(network, (user == null) ? null : ServerConnection.decodeUrl(user));
            final ContactGroup roster = this.session.getRoster();
            final String key = (String)pairs.get("user");
            final String room = (String)pairs.get("room");
            final String message = (String)pairs.get("message");
            final String name = (String)pairs.get("name");
            final String status = (String)pairs.get("status");
            ChatItem item = null;
            // The buddy is looked up among the roster items of this login only, so the same key
            // under two logins gives two separate items.
            if (account != null && key != null) {
                item = roster.findChild(key, account);
            }
            switch (cmd) {
                // Event 1 reports a network login's state. "online" stores the session hash and
                // sets status 2, and "connecting" sets status 1.
                case 1: {
                    if (account == null) {
                        break;
                    }
                    final String state = (String)pairs.get("state");
                    if ("online".equals(state)) {
                        account.setHash((String)pairs.get("hash"));
                        // Presence and status message are only overwritten when the event carries
                        // them, so an online event without them keeps the earlier values.
                        if (status != null) {
                            account.setPresence(ContactStatus.fromCode(status));
                        }
                        if (message != null) {
                            account.setStatusMessage(message);
                        }
                        account.setStatus(2);
                    }
                    else if ("connecting".equals(state)) {
                        account.setStatus(1);
                    }
                    else {
                        // Any state besides online and connecting takes the login offline. Only
                        // "failed" passes signedOut false, which gives status 4 instead of 0, and
                        // a non-empty error is shown as "label: error".
                        this.disconnectAccount(account, !"failed".equals(state));
                        final String error = (String)pairs.get("error");
                        if (error != null && error.length() > 0) {
                            this.showAlert(new StringBuffer().append(account.getLabel()).append(": ").append(error).toString(), false);
                        }
                    }
                    // the contacts' Options offer "Add contact" only while a network login is online
                    this.session.getDisplayManager().updateSoftKeys();
                    break;
                }
                // Event 2 adds a group entry (id, name) to the login, and only when no entry with
                // that id exists yet, so repeats are ignored.
                case 2: {
                    final String id = (String)pairs.get("id");
                    if (account != null && account.findItem(id) == null) {
                        account.addItem(new StringPair(id, name));
                    }
                    break;
                }
                // Event 3 adds a buddy or replaces the details of a known one. The roster's
                // updates are suppressed for the whole change and switched back on at the end.
                case 3: {
                    if (account == null) {
                        break;
                    }
                    roster.setSuppressUpdates(true);
                    boolean added = item == null;
                    if (added) {
                        item = new ChatItem(account, key);
                    }
                    // A buddy without a group goes into the group with id "". That group's entry
                    // is created on the login the first time, with the id also used as its name.
                    final String group = (pairs.get("group") == null) ? "" : ((String)pairs.get("group"));
                    StringPair groupEntry = account.findItem(group);
                    if (groupEntry == null) {
                        groupEntry = new StringPair(group, group);
                        account.addItem(groupEntry);
                    }
                    // A known item is taken out of the roster first. Setting added to true makes
                    // it go back in below, with its new fields, and it is passed to addBuddy just
                    // like a new one.
                    if (!added) {
                        roster.removeChild(item);
                        added = true;
                    }
                    item.setRosterGroup(groupEntry);
                    item.setDisplayName(name);
                    item.setStatusText(message == null ? "" : message);
                    // The "blocked" flag is kept in the item's selected state. It is true only for
                    // the exact string "true".
                    item.setSelected("true".equals(pairs.get("blocked")));
                    item.setPresence(ContactStatus.fromCode(status));
                    if (added) {
                        roster.addChild(item);
                        RecentChatsManager.getInstance().addBuddy(item);
                    }
                    roster.setSuppressUpdates(false);
                    break;
                }
                // Event 4 removes a buddy through the session. Unknown buddies are ignored.
                case 4: {
                    if (item != null) {
                        this.session.removeBuddy(item);
                    }
                    break;
                }
                // Event 5 updates a known buddy's presence. Message and name change only when
                // present.
                case 5: {
                    if (item == null) {
                        break;
                    }
                    // out of its group while it changes, then sorted in again
                    roster.setSuppressUpdates(true);
                    roster.removeChild(item);
                    item.setPresence(ContactStatus.fromCode(status));
                    if (message != null) {
                        item.setStatusText(message);
                    }
                    if (name != null) {
                        item.setDisplayName(name);
                    }
                    roster.addChild(item);
                    roster.setSuppressUpdates(false);
                    break;
                }
                // Event 6 is a one-to-one message. The sender shown is the roster item if one
                // exists, otherwise a non-empty name, otherwise the raw key. A "time" pair makes
                // it an offline message.
                case 6: {
                    if (account == null) {
                        break;
                    }
                    this.showMessage(account, key, null, (item != null) ? item : ((name != null && name.length() > 0) ? name : key), message, (String)pairs.get("time"));
                    if (item != null) {
                        RecentChatsManager.getInstance().markChatted(item);
                    }
                    this.notifyUser("/message");
                    break;
                }
                // Event 7 updates the typing mark of the open chat with this buddy. Without an
                // open chat, findChat yields null and showTyping does nothing.
                case 7: {
                    if (account != null) {
                        this.showTyping(this.session.getDisplayManager().findChat(account, key), pairs);
                    }
                    break;
                }
                // Event 8 is a nudge. It opens a chat with the buddy if none exists, so the nudge
                // is visible, then plays the nudge sound.
                case 8: {
                    if (account == null) {
                        break;
                    }
                    if (this.session.getDisplayManager().findChat(account, key) == null) {
                        this.session.getDisplayManager().addChat(key, account, null, false);
                    }
                    this.notifyUser("/nudge");
                    break;
                }
                // Event 9 asks the user about a contact request. The alert carries {account, key}
                // and this handler as listener, so the answer comes back through dispatch.
                case 9: {
                    if (account == null) {
                        break;
                    }
                    final StringBuffer text = new StringBuffer().append(account.getLabel()).append(": ").append((name != null && name.length() > 0) ? name : key);
                    if (message != null && message.length() > 0) {
                        text.append("\n").append(message);
                    }
                    this.session.getDisplayManager().getOverlayMenu().showAlert(new AlertPanel("contact_request", text.toString(), 1, this, new Object[] { account, key }));
                    this.notifyUser("/message");
                    break;
                }
                // Event 10 is a conference invitation. The alert carries {account, room}, and
                // dispatch tells the two apart by the alert name "invitation".
                case 10: {
                    if (account == null) {
                        break;
                    }
                    final StringBuffer text = new StringBuffer().append(account.getLabel()).append(": ").append(key).append(" - ").append(room);
                    if (message != null && message.length() > 0) {
                        text.append("\n").append(message);
                    }
                    this.session.getDisplayManager().getOverlayMenu().showAlert(new AlertPanel("invitation", text.toString(), 1, this, new Object[] { account, room }));
                    this.notifyUser("/message");
                    break;
                }
                // Events 11 and 12 add a participant to, or remove one from, an open room chat. A
                // join is recorded only once per key, and events for rooms with no open chat are
                // ignored.
                case 11:
                case 12: {
                    if (account == null) {
                        break;
                    }
                    final MarkupTextItem tab = this.session.getDisplayManager().findChat(account, room);
                    if (tab != null) {
                        final Vector participants = ((Conversation)tab.getUserData()).getParticipants();
                        if (cmd == 12) {
                            participants.removeElement(key);
                        }
                        else if (!participants.contains(key)) {
                            participants.addElement(key);
                        }
                        // one or more others decide between the chat's and the conference's menu
                        this.session.getDisplayManager().updateSoftKeys();
                    }
                    break;
                }
                // Event 13 is a room message: the chat is keyed by the room, not the sender.
                // Passing time as null means it is always shown as a live message.
                case 13: {
                    if (account == null) {
                        break;
                    }
                    this.showMessage(account, room, room, (item != null) ? item : ((name != null && name.length() > 0) ? name : key), message, null);
                    this.notifyUser("/message");
                    break;
                }
                // Event 14 is typing in a room, shown on the room's chat.
                case 14: {
                    if (account != null) {
                        this.showTyping(this.session.getDisplayManager().findChat(account, room), pairs);
                    }
                    break;
                }
                // Event 15 is a room nudge. It only plays a sound, and only while that room's chat
                // is open, because no chat is created for it.
                case 15: {
                    if (account != null && this.session.getDisplayManager().findChat(account, room) != null) {
                        this.notifyUser("/nudge");
                    }
                    break;
                }
                // Event 16 delivers a picture URL. An empty or missing user means the own picture,
                // and any other user's picture is applied only while the contact profile screen
                // shows.
                case 16: {
                    final MainCanvas canvas = this.session.getDisplayManager();
                    UiContainer picture = null;
                    if (key == null || key.length() == 0) {
                        // the own picture: on the camera screen while it shows, else in My account
                        picture = (canvas.getCurrentScreenIndex() == 16) ? canvas.getScreen(16).getRoot().findChild("picture") : canvas.findSettingsItem("settings_ea_main").findChild("picture");
                    }
                    else if (canvas.isContactsScreenShowing("profile")) {
                        picture = canvas.findContactsItem("profile").findChild("picture");
                    }
                    // The instanceof test also covers the case where no target was found, since
                    // picture is then still null.
                    if (picture instanceof PictureLabel) {
                        ((PictureLabel)picture).fetchImage((String)pairs.get("url"), key);
                    }
                    break;
                }
                // Event 17 is a banner. With a URL, its pairs wait in banners until the proxied
                // image arrives in onBinaryData; without one it is shown as a text banner at once.
                case 17: {
                    final String url = (String)pairs.get("url");
                    if (url != null && url.length() > 0) {
                        this.banners.put(url, pairs);
                        this.session.getConnection().requestProxy(url);
                    }
                    else {
                        this.session.getBannerRefresher().setTextBanner(pairs);
                    }
                    break;
                }
                // Event 18 carries the account's profile. The e-mail is replaced only when sent,
                // while the newsletter flag is always reset, to false unless it is "true".
                case 18: {
                    final Account loginInfo = this.session.getLoginInfo();
                    if (loginInfo != null) {
                        final String email = (String)pairs.get("email");
                        if (email != null) {
                            loginInfo.setEmail(email);
                        }
                        loginInfo.setNewsletter("true".equals(pairs.get("newsletter")));
                        this.session.applyLoginInfo();
                    }
                    break;
                }
                // Event 19 describes a network login by its "service" and "user" pairs rather than
                // the event's own network and user. An unknown one is created with the matched
                // network.
                case 19: {
                    final String service = (String)pairs.get("service");
                    Contact contact = this.findAccount(service, key);
                    if (contact == null) {
                        contact = new Contact(ChatNetwork.matchNetwork(service), key);
                    }
                    final String initial = (String)pairs.get("initial");
                    if (initial != null) {
                        contact.setPresence(ContactStatus.fromCode(initial));
                    }
                    contact.setVisible("true".equals(pairs.get("signin")));
                    // a login new here is being signed in; a 19 for a known one (ea_get_profile, a rename) only tells its flags
                    if (contact.isVisible() && !contact.isOnline() && !this.session.getAccounts().contains(contact)) {
                        contact.setStatus(1);
                    }
                    // an account known already (added here, or by an earlier sign-in) is listed once
                    if (!this.session.getAccounts().contains(contact)) {
                        this.session.addAccount(contact);
                    }
                    break;
                }
                // Event 20 is a server alert. With fatal "true" it also ends the session, as in
                // showAlert.
                case 20: {
                    this.showAlert(message, "true".equals(pairs.get("fatal")));
                    break;
                }
                // Event 21 is a forced sign-out. For the MASTER network the whole session ends and
                // the sign-in screen returns; otherwise only that login goes offline as signed
                // out.
                case 21: {
                    final String reason = (String)pairs.get("reason");
                    if ("MASTER".equals(network)) {
                        this.endSession();
                        this.session.getDisplayManager().showSignInScreen(11, true);
                        this.alert(reason);
                    }
                    else if (account != null) {
                        this.disconnectAccount(account, true);
                        if (reason != null && reason.length() > 0) {
                            this.alert(new StringBuffer().append(account.getLabel()).append(": ").append(reason).toString());
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /** Answer to the questions asked for events 9 and 10: type 1 accepts, anything else declines. */
    public final void dispatch(final ComponentEvent event) {
        // The data is the {account, key} array that events 9 and 10 attached to their alert.
        // Without it, or without a connection, the answer is dropped.
        final Object[] request = (Object[])event.getData();
        final ServerConnection connection = this.session.getConnection();
        if (request == null || connection == null) {
            return;
        }
        final Contact account = (Contact)request[0];
        final String key = (String)request[1];
        final boolean accept = event.getType() == 1;
        // The alert's target is compared by its text with the name handleCommand gave it, and any
        // other alert is treated as a contact request.
        if ("invitation".equals(event.getTarget().toString())) {
            if (accept) {
                // After accepting, a room chat is opened whose room is the invitation's room key,
                // unless one already exists. Only this screen change takes the session lock, not
                // the network call.
                connection.acceptInvitation(account, key);
                synchronized (this.session.getLock()) {
                    if (this.session.getDisplayManager().findChat(account, key) == null) {
                        this.session.getDisplayManager().addChat(key, account, key, true);
                    }
                }
            }
            else {
                connection.declineInvitation(account, key);
            }
        }
        else {
            // The contact request's answer goes to the server as a yes/no flag in a single call.
            connection.acceptContact(account, key, accept);
        }
    }

    /** Registers a listener for the file at url: it gets (null, 1, byte[]) when it arrives, (null, 2, null) when it fails. */
    public final void addFileListener(final String url, final EventListener listener) {
        synchronized (this.fileListeners) {
            Vector listeners = (Vector)this.fileListeners.get(url);
            if (listeners == null) {
                listeners = new Vector();
                this.fileListeners.put(url, listeners);
            }
            if (!listeners.contains(listener)) {
                listeners.addElement(listener);
            }
        }
    }

    /**
     * A reply to a "proxy" command belongs to a banner. Any other reply is a file and goes to that
     * URL's listeners as type 1 with the bytes.
     */
    public final void onBinaryData(final byte[] data, final Hashtable info) {
        final String url = (String)info.get("url");
        if ("proxy".equals(info.get("command"))) {
            // Removing the entry means each banner is used once. A proxied image with no waiting
            // banner is dropped.
            final Hashtable banner = (Hashtable)this.banners.remove(url);
            if (banner != null) {
                this.session.getBannerRefresher().setImageBanner(data, banner);
            }
        }
        else {
            this.fireFileEvent(url, 1, data);
        }
    }

    /**
     * A failed file request gives each waiting listener type 2 and no data.
     */
    public final void notifyFileListeners(final Hashtable info) {
        this.fireFileEvent((String)info.get("url"), 2, null);
    }

    /**
     * The listener list is taken out of the map under its own lock and only then called under the
     * session lock, so each registration fires once. A listener added for the same URL afterwards
     * waits for a new reply.
     */
    private void fireFileEvent(final String url, final int type, final byte[] data) {
        final Vector listeners;
        synchronized (this.fileListeners) {
            listeners = (Vector)this.fileListeners.remove(url);
        }
        if (listeners != null) {
            synchronized (this.session.getLock()) {
                for (int i = 0; i < listeners.size(); ++i) {
                    ((EventListener)listeners.elementAt(i)).dispatch(new ComponentEvent(null, type, data));
                }
            }
        }
    }

    /**
     * A fatal alert first ends the whole session. The current screen is read before that, so the
     * choice of return screen depends on where the user was.
     */
    public final void showAlert(final String message, final boolean fatal) {
        synchronized (this.session.getLock()) {
            if (fatal) {
                final MainCanvas canvas = this.session.getDisplayManager();
                final int screen = canvas.getCurrentScreenIndex();
                this.endSession();
                // a failed sign-up goes back to its form, anything else to login_failed
                canvas.switchScreen((screen == 10 || screen == 12) ? 10 : 14, true);
            }
            this.alert(message);
        }
    }

    /**
     * A missing message shows as an empty alert. The alert uses type 0 and the session's event
     * handler as its listener.
     */
    private void alert(final String message) {
        this.session.getDisplayManager().getOverlayMenu().showAlert(new AlertPanel("alert", (message == null) ? "" : message, 0, this.session.getEventHandler(), null));
    }

    /**
     * Sends the master login again, then logs in again every network login that is online. Each
     * one gets a cleared hash and status 1 (connecting), as event 1 would give it, and the
     * account's current status is passed along.
     */
    public final void reloginAll() {
        synchronized (this.session.getLock()) {
            final ServerConnection connection = this.session.getConnection();
            final Account loginInfo = this.session.getLoginInfo();
            if (connection == null || loginInfo == null) {
                return;
            }
            connection.loginRequest(loginInfo);
            final Enumeration accounts = this.session.getAccounts().elements();
            while (accounts.hasMoreElements()) {
                final Contact contact = (Contact)accounts.nextElement();
                if (contact.isOnline()) {
                    contact.setHash("");
                    contact.setStatus(1);
                    connection.loginNetwork(contact, loginInfo.getStatus());
                }
            }
        }
    }

    /**
     * Puts the server's verdict on the username field of the sign-up form (screen 10).
     */
    public final void showUsernameCheck(final String error) {
        synchronized (this.session.getLock()) {
            SignupValidator.applyUsernameError((FormField)this.session.getDisplayManager().getScreen(10).getRoot().findChild("username"), error);
        }
    }

    /**
     * The alert is shown before leaving the sending screen.
     */
    public final void showSendError(final String message) {
        this.showAlert(message, false);
        this.cancelSending();
    }

    /**
     * Leaves screen 21 for screen 0 only when screen 21 is showing; otherwise nothing changes.
     */
    public final void cancelSending() {
        synchronized (this.session.getLock()) {
            final MainCanvas canvas = this.session.getDisplayManager();
            if (canvas.getCurrentScreenIndex() == 21) {
                canvas.switchScreen(0, true);
            }
        }
    }

    /**
     * Same effect as cancelSending.
     */
    public final void dismissSendingStatus() {
        this.cancelSending();
    }

    public final void showInvalidBuddy(final String error) {
        this.showAlert(error, false);
    }

    public final void showTip(final String tip) {
        this.showAlert(tip, false);
    }

    /**
     * Stores the enabled networks, then has the session rebuild its providers from them.
     */
    public final void setEnabledNetworks(final String networks) {
        synchronized (this.session.getLock()) {
            ChatNetwork.setEnabledNetworks(networks);
            this.session.refreshProviders();
        }
    }

    /** The master login (or sign-up) succeeded: keep the session hash and go on to the contacts. */
    public final void onSignedIn(final String hash) {
        synchronized (this.session.getLock()) {
            final Account loginInfo = this.session.getLoginInfo();
            final MainCanvas canvas = this.session.getDisplayManager();
            final ServerConnection connection = this.session.getConnection();
            loginInfo.setHash(hash);
            RecentChatsManager.getInstance().loadRecentChats(loginInfo);
            connection.requestNetworkSupport();
            connection.requestSurvey(loginInfo);
            connection.requestDyk();
            // the e-mail address and newsletter choice the settings show come back as event 18
            connection.requestProfile();
            this.session.getBannerRefresher().requestRefresh(true);
            // The contacts tree is built only once, so a second sign-in keeps the existing tree.
            if (canvas.getContactsTree() == null) {
                canvas.initContactsTree();
            }
            // From screens 10 or 12 it moves on to screen 19, and from 11 or 13 to the main
            // contacts page. Any other screen stays as it is.
            final int screen = canvas.getCurrentScreenIndex();
            if (screen == 10 || screen == 12) {
                canvas.switchScreen(19, true);
            }
            else if (screen == 11 || screen == 13) {
                canvas.selectContactsPage("contactstree", "contactstree_main", true);
            }
        }
    }

    /**
     * Maps a sign-up error code to the form field and message that show it. Any code containing
     * EMAIL marks the e-mail field, this test running before the PASSWORD one, and unknown codes
     * return with nothing changed.
     */
    public final void showSignupErrors(final String error) {
        synchronized (this.session.getLock()) {
            final MainCanvas canvas = this.session.getDisplayManager();
            final UiContainer form = canvas.getScreen(10).getRoot();
            String field = "username";
            String text;
            if (error.indexOf("EMAIL") >= 0) {
                field = "email";
                text = "%TXT_INVALID_EMAIL%";
            }
            else if (error.indexOf("PASSWORD") >= 0) {
                field = "password";
                text = "%TXT_PASSWORD_LENGTH%";
            }
            else if (error.equals("KO_BLACKLISTED")) {
                text = "%TXT_BLACKLISTED%";
            }
            else if (error.equals("KO_LOGINNAME_INVALID")) {
                text = "%TXT_LOGINNAME_INVALID%";
            }
            else if (error.equals("KO_USERNAME_TAKEN")) {
                text = "%TXT_USERNAMETAKEN%";
            }
            else {
                return;
            }
            final FormField formField = (FormField)form.findChild(field);
            SignupValidator.removePending(formField);
            formField.setStatus(1);
            // The text is a %KEY% placeholder, translated by the theme, or kept as the key when no
            // translation exists.
            formField.setError(ThemeLoader.getInstance().getTranslationOrKey(text));
            canvas.switchScreen(10, true);
            canvas.setFocus((UiContainer)formField);
        }
    }

    /**
     * Clears both the sign-up checks still waiting and the messages queued for resending.
     */
    public final void clearPending() {
        synchronized (this.session.getLock()) {
            SignupValidator.clearPending();
            this.session.getPendingMessages().removeAllElements();
        }
    }

    /** A network login went offline (signedOut) or failed: its buddies leave the roster. */
    public final void disconnectAccount(final Contact contact, final boolean signedOut) {
        if (contact == null) {
            return;
        }
        synchronized (this.session.getLock()) {
            final ContactGroup roster = this.session.getRoster();
            RecentChatsManager.getInstance().rememberChats(contact);
            contact.setHash("");
            contact.setStatus(signedOut ? 0 : 4);
            roster.setSuppressUpdates(true);
            final Enumeration items = roster.getAllChildren().elements();
            while (items.hasMoreElements()) {
                final ChatItem item = (ChatItem)items.nextElement();
                if (item.getAccount() == contact) {
                    RecentChatsManager.getInstance().removeBuddy(item, false);
                    roster.removeChild(item);
                }
            }
            roster.setSuppressUpdates(false);
            RecentChatsManager.getInstance().refreshList();
        }
    }

    /** The socket could not be reached: go on over HTTP and send again what was asked so far. */
    public final void switchToHttp() {
        synchronized (this.session.getLock()) {
            final ServerConnection failed = this.session.getConnection();
            // The request the failed connection was still waiting on is read before the connection
            // is replaced.
            final Hashtable waiting = (failed == null) ? null : failed.peekRequest();
            // Type 1 here stands for the HTTP transport the method comment describes. This handler
            // listens to the new connection as it did to the old one.
            final ServerConnection connection = new ServerConnection(1, this);
            this.session.setConnection(connection);
            final Vector pending = this.session.getPendingMessages();
            // The session's pending messages are queued again in their original order. The waiting
            // request comes last and is skipped when it is already among them, so it is never sent
            // twice.
            for (int i = 0; i < pending.size(); ++i) {
                connection.queueRequest((Hashtable)pending.elementAt(i));
            }
            if (waiting != null && !pending.contains(waiting)) {
                connection.queueRequest(waiting);
            }
        }
    }

    /** Neither socket nor HTTP could be reached. */
    public final void showConnectionFailed() {
        synchronized (this.session.getLock()) {
            this.session.setConnection(null);
            this.session.getDisplayManager().switchScreen(20, true);
        }
    }

    /**
     * Only flags the display as disconnected; hideReconnecting clears the flag again.
     */
    public final void showReconnecting() {
        synchronized (this.session.getLock()) {
            this.session.getDisplayManager().setDisconnected(true);
        }
    }

    public final void hideReconnecting() {
        synchronized (this.session.getLock()) {
            this.session.getDisplayManager().setDisconnected(false);
        }
    }

    /** The language list has been fetched (or not): offer it, else the connection test failed. */
    public final void showLanguageList(final boolean loaded) {
        synchronized (this.session.getLock()) {
            final MainCanvas canvas = this.session.getDisplayManager();
            if (loaded) {
                final DropDown languages = (DropDown)canvas.getScreen(7).getRoot().findChild("language");
                final Vector keys = this.session.getLanguageDownloader().getKeys();
                languages.getDropList().clear();
                for (int i = 0; i < keys.size(); ++i) {
                    languages.getDropList().appendItem((String)keys.elementAt(i));
                }
                languages.selectIndex(0);
                canvas.switchScreen(7, true);
            }
            else {
                canvas.switchScreen(20, true);
            }
        }
    }

    /**
     * Returns null when either part is missing. Otherwise it searches the session's accounts by
     * name and matched network, and a login still pending under those names becomes a session
     * account on first use.
     */
    private Contact findAccount(final String network, final String userName) {
        if (network == null || userName == null) {
            return null;
        }
        Contact contact = this.session.findAccount(userName, ChatNetwork.matchNetwork(network));
        if (contact == null && (contact = this.session.takePending(network, userName)) != null) {
            this.session.addAccount(contact);
        }
        return contact;
    }

    /**
     * Room messages use the room as their chat key and one-to-one messages use the buddy key, and
     * a missing chat is created first. Any incoming message clears the chat's typing mark. A
     * non-empty time is parsed as a long for the offline timestamp.
     */
    private void showMessage(final Contact account, final String key, final String room, final Object sender, final String text, final String time) {
        final MainCanvas canvas = this.session.getDisplayManager();
        final String chat = (room == null) ? key : room;
        if (canvas.findChat(account, chat) == null) {
            canvas.addChat(chat, account, room, false);
        }
        final MarkupTextItem tab = canvas.findChat(account, chat);
        tab.setSelectedTag(null);
        if (time != null && time.length() > 0) {
            canvas.addOfflineMessage(tab, text, sender, Long.parseLong(time));
        }
        else {
            canvas.addMessage(tab, text, sender);
        }
    }

    /**
     * Only the mode "off" clears the mark. Any other mode, or none, shows "typing".
     */
    private void showTyping(final MarkupTextItem tab, final Hashtable pairs) {
        if (tab != null) {
            tab.setSelectedTag("off".equals(pairs.get("mode")) ? null : "typing");
        }
    }

    /**
     * The sound is loaded and played, then any vibration waiting in the sound manager is
     * triggered.
     */
    private void notifyUser(final String sound) {
        final SoundManager sounds = SoundManager.getInstance();
        sounds.play(sounds.loadPlayer(sound));
        sounds.vibrateIfPending();
    }

    /** The whole session is over: drop the connection, every network login goes offline. */
    private void endSession() {
        final ServerConnection connection = this.session.getConnection();
        if (connection != null) {
            connection.stop(true);
            this.session.setConnection(null);
        }
        final Enumeration accounts = this.session.getAccounts().elements();
        while (accounts.hasMoreElements()) {
            this.disconnectAccount((Contact)accounts.nextElement(), true);
        }
    }
}
