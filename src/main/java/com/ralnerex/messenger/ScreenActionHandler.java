/*
 * Routes every UI and background event into one controller: dispatch chooses downloaded, command
 * or widget from the event's target, and each of them switches on the event type to a private
 * action. The actions read and fill forms on the canvas's screens, send requests through the
 * session's ServerConnection and store data through DeviceSettings and EmbeddedFiles. The fields
 * hold state between steps: chat, returnScreen, editedAccount, addAccounts, inviteItems,
 * inviteFirst, smsBuddy and emoticonFile are set when a page is opened and read when its action
 * fires, so a page's show method must run before its action. attach must be called before the
 * first event, since canvas, settings and listener stay null until then.
 */
package com.ralnerex.messenger;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import unnamed.Advertisable;
import unnamed.AlertPanel;
import unnamed.ChatImageLine;
import unnamed.ChatItem;
import unnamed.CheckBox;
import unnamed.ChoiceInput;
import unnamed.ComponentEvent;
import unnamed.Contact;
import unnamed.ContactGroup;
import unnamed.DateField;
import unnamed.DirectInputForm;
import unnamed.DropDown;
import unnamed.EditAccountItem;
import unnamed.EmbeddedFiles;
import unnamed.EmoticonPanel;
import unnamed.EventListener;
import unnamed.StyledPanel;
import unnamed.MainCanvas;
import unnamed.MarkupTextItem;
import unnamed.MessageItem;
import unnamed.MessagingSupport;
import unnamed.MultiTapTextField;
import unnamed.PictureLabel;
import unnamed.ProgressBar;
import unnamed.SelectableMenu;
import unnamed.ServerConnection;
import unnamed.SignupValidator;
import unnamed.SplashPanel;
import unnamed.TabBar;
import unnamed.TabContainer;
import unnamed.TextInputField;
import unnamed.UiContainer;
import unnamed.VideoCapture;
import unnamed.WrappedTextItem;

/**
 * The controller of every screen: soft keys, menu entries, buttons, fields and the callbacks of the
 * downloads all fire into dispatch(). Codes collide between sources, so the target decides:
 * null for the downloads, the MainCanvas for soft keys and menus, else the widget (told apart by its
 * class and name).
 */
public final class ScreenActionHandler implements EventListener
{
    /**
     * Gives the connection, the accounts, the roster and the lock that download, SMS and upload
     * results run under.
     */
    private final MessengerSession session;
    private MainCanvas canvas;
    private DeviceSettings settings;
    private SessionEventHandler listener;
    // the chat the emoticon, quick text, invite, profile and picture pages act on
    private Conversation chat;
    // the screen the emoticon or quick text page was opened from (1 = the chat editor)
    private int returnScreen;
    // the network account shown on edit_network or edit_presence
    private Contact editedAccount;
    // the buddies offered on invite_buddy, in the order of its check boxes
    private final Vector inviteItems;
    // the accounts offered on add_buddy, in the order of its "account" list
    private final Vector addAccounts;
    /**
     * The roster group a new buddy goes to; "" means none.
     */
    private String addGroup;
    // the buddy of the conference being set up on invite_buddy (null when a chat is extended)
    private ChatItem inviteFirst;
    // the buddy an SMS from send_sms is meant for, or null
    private ChatItem smsBuddy;
    // the emoticon pack being checked or downloaded
    private String emoticonFile;
    // the quick texts, read on first use
    private Vector quickTexts;
    // the about text as the layout gives it, before the version is added
    private String aboutText;

    /**
     * canvas, settings and listener are left unset here; attach supplies them.
     */
    public ScreenActionHandler(final MessengerSession session) {
        this.session = session;
        this.inviteItems = new Vector();
        this.addAccounts = new Vector();
        this.returnScreen = 0;
    }

    public final void attach(final MainCanvas canvas, final DeviceSettings settings, final SessionEventHandler listener) {
        this.canvas = canvas;
        this.settings = settings;
        this.listener = listener;
    }

    /**
     * The target is the only way to tell the sources apart, because the same type number means
     * different things in each branch.
     */
    public final void dispatch(final ComponentEvent event) {
        final UiContainer target = event.getTarget();
        if (target == null) {
            // LanguageDownloader 21-23, EmoticonDownloader 31-32, EmoticonSizeChecker 33-35
            synchronized (this.session.getLock()) {
                // Download results run under the session's lock, as the SMS and upload results do
                // in widget().
                this.downloaded(event.getType(), event.getData());
            }
        }
        else if (target == this.canvas) {
            // soft keys, their menus and AccountListController
            this.command(event.getType(), event.getData(), event.getExtra());
        }
        else {
            // Any other target is a widget; widget() checks the type first and then the widget's
            // class and name.
            this.widget(target, event.getType(), event.getData(), event.getExtra());
        }
    }

    // ---------------------------------------------------------------- downloads (target null)

    private void downloaded(final int type, final Object data) {
        switch (type) {
            case 21: {
                // the screens are built again in the new language (the layout is kept until the set-up is done)
                this.canvas.initScreens();
                // Reads the stored settings again and shows them on the settings controls through
                // showValues.
                this.settings.load();
                this.showStart();
                break;
            }
            case 22: {
                // Both language failures go back to the language list and put an alert over it.
                this.canvas.switchScreen(7, true);
                this.alert("lang_failed", "LANG_FAILED");
                break;
            }
            case 23: {
                this.canvas.switchScreen(7, true);
                this.alert("lang_too_big", "LANG_TOO_BIG");
                break;
            }
            // Each emoticon outcome returns to the emoticon page through showEmoticons, which
            // needs this.chat still set from openEmoticons.
            case 31: {
                this.showEmoticons();
                break;
            }
            case 32: {
                this.showEmoticons();
                this.alert("emodl_failed", "EMODL_FAILED");
                break;
            }
            case 33: {
                this.showEmoticons();
                this.alert("emodl_no_room", "EMODL_NO_ROOM");
                break;
            }
            case 34: {
                final int[] sizes = (int[])data;
                ((WrappedTextItem)this.canvas.getScreen(18).getRoot().findChild("size")).setText(new StringBuffer().append((sizes[0] + 1023) / 1024).append(" KB / ").append(sizes[1] / 1024).append(" KB").toString());
                this.canvas.switchScreen(18, true);
                break;
            }
            case 35: {
                this.showEmoticons();
                this.alert("emodl_failed", "EMODL_FAILED");
                break;
            }
        }
    }

    // ---------------------------------------------------------------- soft keys and menus (target MainCanvas)

    private void command(final int type, final Object data, final Object extra) {
        // Read once per event; cases 55, 56, 70, 73 and 92 allow it to be null.
        final ServerConnection connection = this.session.getConnection();
        switch (type) {
            case 2: {
                // AccountListController: edit the messenger account or a network account
                if (data instanceof Account) {
                    // An Account is the messenger's own login; anything else is taken to be a
                    // network Contact.
                    this.showSettingsPage("edit_ralnerex");
                }
                else {
                    this.editAccount((Contact)data);
                }
                break;
            }
            case 66: {
                // AccountListController: add a network account
                final StyledPanel page = this.canvas.findSettingsItem("addaccount_ea");
                ((TextInputField)page.findChild("username")).setValue("");
                ((TextInputField)page.findChild("password")).setValue("");
                this.showSettingsPage("addaccount_ea");
                break;
            }
            case 3: {
                this.canvas.signOut();
                break;
            }
            case 54: {
                // quit before signing in: nothing to sign out from
                this.settings.save();
                // Called after save so the settings are written before the app is marked as
                // exiting.
                this.session.markExiting();
                break;
            }
            case 55: {
                // reconnect: start the connection's loop again once it has given up
                this.canvas.setDisconnected(false);
                if (connection != null && connection.isReady()) {
                    // The reconnect runs on its own thread so the event that asked for it returns
                    // at once.
                    new Thread() {
                        public void run() {
                            connection.reconnect();
                        }
                    }.start();
                }
                break;
            }
            case 56: {
                // give up reconnecting: the session is over, sign in again
                this.canvas.setDisconnected(false);
                // The connection is stopped and dropped, then every network account is
                // disconnected, so the sign-in screen starts from no session.
                if (connection != null) {
                    connection.stop(true);
                    this.session.setConnection(null);
                }
                final Enumeration accounts = this.session.getAccounts().elements();
                while (accounts.hasMoreElements()) {
                    this.listener.disconnectAccount((Contact)accounts.nextElement(), true);
                }
                this.canvas.showSignInScreen(11, true);
                break;
            }
            case 106: {
                this.visitAd();
                break;
            }
            case 14: {
                this.canvas.loadSettingsEaFields();
                this.canvas.openSettingsPage("settings_accounts", "settings_accounts_main");
                break;
            }
            case 15: {
                this.canvas.getContactsTree().toggleSelectedGroup();
                // The soft keys depend on the selection and its state, so they are refreshed after
                // each change of this kind.
                this.canvas.updateSoftKeys();
                break;
            }
            case 33: {
                this.showAddBuddy((Conversation)extra);
                break;
            }
            case 20: {
                this.addBuddy();
                break;
            }
            case 21: {
                this.back();
                break;
            }
            case 46: {
                this.showSms(null);
                break;
            }
            case 96: {
                this.showSms((ChatItem)extra);
                break;
            }
            case 97: {
                this.sendSms();
                break;
            }
            case 98: {
                this.back();
                break;
            }
            case 57: {
                // MIDP 2.0: a null Displayable asks for the MIDlet to go to the background
                Display.getDisplay(AppMIDlet.getInstance()).setCurrent(null);
                break;
            }
            case 26: {
                this.showProfile((ChatItem)extra);
                break;
            }
            case 27: {
                this.back();
                break;
            }
            case 35: {
                // the flag is what the request sends: flip it first
                final ChatItem blocked = (ChatItem)extra;
                // Flips the buddy's selected flag before toggleBlock, so the request carries the
                // new state.
                blocked.setSelected(!blocked.isSelected());
                connection.toggleBlock(blocked);
                this.canvas.updateSoftKeys();
                break;
            }
            case 34: {
                final ChatItem deleted = (ChatItem)extra;
                // The server is told first; the buddy then leaves the local roster.
                connection.deleteContact(deleted);
                this.session.removeBuddy(deleted);
                this.canvas.updateSoftKeys();
                break;
            }
            case 78: {
                this.openChat((ChatItem)extra);
                break;
            }
            case 31: {
                this.showInvite();
                break;
            }
            case 36: {
                this.invite();
                break;
            }
            case 37: {
                this.back();
                break;
            }
            case 16: {
                this.insertEmoticon();
                break;
            }
            case 17: {
                this.back();
                break;
            }
            case 80: {
                ((EditAccountItem)this.canvas.getFocusedView()).show();
                break;
            }
            case 24: {
                this.insertText(((EditAccountItem)this.canvas.getFocusedView()).getText());
                break;
            }
            case 25: {
                this.back();
                break;
            }
            case 22: {
                this.showChatPanel(this.selectedChat());
                break;
            }
            case 30: {
                connection.buzz(this.selectedChat());
                break;
            }
            case 90: {
                this.showCamera(21, (ChatItem)extra);
                break;
            }
            case 18: {
                // ChatPanel: the message written in the chat editor, for its conversation
                this.send((Conversation)extra, (String)data);
                break;
            }
            case 29: {
                // On screen 1 (the chat editor) the editor's conversation is used; elsewhere it is
                // the chat tab selected in the contacts container.
                this.openEmoticons((this.canvas.getCurrentScreenIndex() == 1) ? this.canvas.getChatPanel().getConversation() : this.selectedChat());
                break;
            }
            case 40: {
                this.openQuickTexts((this.canvas.getCurrentScreenIndex() == 1) ? this.canvas.getChatPanel().getConversation() : this.selectedChat());
                break;
            }
            case 41: {
                this.showParticipants(this.selectedChat());
                break;
            }
            case 42: {
                // back from the participants to the messages
                final Conversation conversation = this.selectedChat();
                final DirectInputForm messages = conversation.getTab();
                // The messages become the tab's children again in place of the participant lines.
                messages.setChildren(conversation.getItems());
                // The parent node is what showChat focuses: the last message, or the tab itself
                // when there are no messages.
                messages.setParentNode(conversation.getItems().isEmpty() ? null : (UiContainer)conversation.getItems().lastElement());
                messages.layoutChildren();
                this.showChat(messages);
                break;
            }
            case 32: {
                this.closeChat(this.selectedChat());
                break;
            }
            case 95: {
                // load the picture offered in the focused chat line
                ((ChatImageLine)this.canvas.getFocusedView()).loadImage();
                this.canvas.updateSoftKeys();
                break;
            }
            case 23: {
                final MultiTapTextField input = this.selectedChat().getTab().getDirectInput();
                // The text comes from the tab's direct input field, not from the event data as in
                // the widget case 23.
                this.sendDirect(this.selectedChat().getTab(), input.getText());
                break;
            }
            case 103: {
                this.selectedChat().getTab().getDirectInput().backspace();
                break;
            }
            case 75: {
                final Contact signIn = this.canvas.getSettingsAccountsPanelController().getSelectedSession();
                // Sets status 1 on the selected account, then asks for a login with the master
                // account's status.
                signIn.setStatus(1);
                connection.loginNetwork(signIn, this.session.getLoginInfo().getStatus());
                this.canvas.updateSoftKeys();
                break;
            }
            case 76: {
                final Contact signOut = this.canvas.getSettingsAccountsPanelController().getSelectedSession();
                connection.logoutAccount(signOut);
                // its buddies leave the list
                this.listener.disconnectAccount(signOut, true);
                this.canvas.updateSoftKeys();
                break;
            }
            case 67: {
                final Contact removed = this.canvas.getSettingsAccountsPanelController().getSelectedSession();
                // Removed at the server, its buddies dropped, then removed from the session's
                // accounts, in that order.
                connection.removeLogin(removed);
                this.listener.disconnectAccount(removed, true);
                this.session.removeAccount(removed);
                this.canvas.updateSoftKeys();
                break;
            }
            case 102: {
                // On screen 3 the key returns to the screen shown before; elsewhere it opens the
                // general settings page.
                if (this.canvas.getCurrentScreenIndex() == 3) {
                    this.canvas.switchScreen(this.canvas.getPreviousScreen(), true);
                }
                else {
                    this.showSettingsPage("settings_general_main");
                }
                break;
            }
            case 71: {
                this.setPresence();
                break;
            }
            case 72: {
                this.showSettingsPage("settings_accounts_main");
                break;
            }
            case 74: {
                this.updateAccount();
                break;
            }
            case 12: {
                this.updateProfile();
                break;
            }
            case 13: {
                // put back what the account holds
                this.session.applyLoginInfo();
                this.showSettingsPage("settings_accounts_main");
                break;
            }
            case 82: {
                this.showSettingsPage("settings_accounts_main");
                break;
            }
            case 64: {
                // On a refused entry addAccount has already marked the field, and the form stays
                // open.
                if (this.addAccount(this.canvas.findSettingsItem("addaccount_ea"))) {
                    this.showSettingsPage("settings_accounts_main");
                }
                break;
            }
            case 69: {
                this.showSettingsPage("settings_accounts_main");
                break;
            }
            case 19: {
                this.saveSettings();
                break;
            }
            case 101: {
                this.canvas.showSignInScreen(11, true);
                break;
            }
            case 45: {
                this.showAbout(3);
                break;
            }
            case 62: {
                // screen 11 "sign up" and screen 22 "next" both lead to the sign-up form
                this.canvas.switchScreen(10, true);
                break;
            }
            case 86: {
                this.canvas.switchScreen(15, true);
                break;
            }
            case 85: {
                this.canvas.showSignInScreen(11, true);
                break;
            }
            case 65: {
                this.signIn();
                break;
            }
            case 70:
            case 73: {
                // stop creating or signing in the messenger account
                if (connection != null) {
                    connection.stop(true);
                    this.session.setConnection(null);
                }
                // Type 70 goes back to screen 10 and type 73 to screen 11.
                this.canvas.switchScreen((type == 70) ? 10 : 11, true);
                break;
            }
            case 77: {
                // login_failed's Retry: the sign-in form again, the name kept, to correct the password
                this.canvas.showSignInScreen(11, true);
                break;
            }
            case 50: {
                this.showStart();
                break;
            }
            case 47: {
                // the connection test of the start again, or a new connection, then what was being done when it failed
                if (this.canvas.getPreviousScreen() == 6) {
                    this.canvas.switchScreen(6, true);
                    this.session.startLanguageFetch();
                    break;
                }
                // Elsewhere a fresh connection is made; with a known login the login is sent
                // again, otherwise the sign-up form is shown.
                this.session.ensureConnection();
                if (this.session.getLoginInfo() != null) {
                    this.session.getConnection().loginRequest(this.session.getLoginInfo());
                    this.canvas.switchScreen(13, true);
                }
                else {
                    this.canvas.switchScreen(10, true);
                }
                break;
            }
            case 93: {
                this.snap(16);
                break;
            }
            case 87: {
                this.closeCamera(16);
                this.canvas.switchScreen(2, true);
                break;
            }
            case 91: {
                this.snap(21);
                break;
            }
            case 92: {
                // A cancelUpload that returns true leaves the camera open here; widget() closes it
                // on the upload bar's event and alerts on a cancel.
                if (connection == null || !connection.cancelUpload()) {
                    this.closeCamera(21);
                    this.back();
                }
                break;
            }
            case 88: {
                this.canvas.switchScreen(17, true);
                // Downloads the pack remembered by checkEmoticons; the outcome returns through
                // downloaded() with a null target.
                this.session.getEmoticonManager().download(this, this.emoticonFile);
                break;
            }
            case 89: {
                this.showEmoticons();
                break;
            }
            case 107: {
                this.canvas.switchScreen(24, true);
                break;
            }
            case 104: {
                this.canvas.switchScreen(25, true);
                break;
            }
            case 105: {
                // both soft keys are known now: keep them, then fetch the language list with them
                this.settings.save();
                // The query takes the device setting, the MIDlet-Version property and both saved
                // soft key codes as decimal strings.
                this.session.getLanguageDownloader().setQueryParams(ThemeLoader.getInstance().getSetting("device"), AppMIDlet.getInstance().getAppProperty("MIDlet-Version"), String.valueOf(this.settings.getSavedLeftKey()), String.valueOf(this.settings.getSavedRightKey()));
                this.canvas.switchScreen(6, true);
                this.session.startLanguageFetch();
                break;
            }
            case 48: {
                this.session.stopLanguageFetch();
                this.showStart();
                break;
            }
            case 51: {
                this.downloadLanguage();
                break;
            }
            case 52: {
                // The running download is cancelled and the language list is shown again.
                this.session.getLanguageDownloader().cancel();
                this.canvas.switchScreen(7, true);
                break;
            }
            case 39: {
                this.canvas.switchScreen(this.canvas.getPreviousScreen(), true);
                break;
            }
        }
    }

    // ---------------------------------------------------------------- widgets (target = the widget)

    private void widget(final UiContainer target, final int type, final Object data, final Object extra) {
        // These types are handled before any check of the widget's class or name, so they act the
        // same for any widget that sends them.
        switch (type) {
            case 23: {
                // DirectInputForm: the middle key with the text typed into the chat tab
                this.sendDirect((DirectInputForm)target, (String)data);
                return;
            }
            case 32: {
                // ContactListCanvas: the selected row was fired
                if (data instanceof ChatItem) {
                    // A buddy row opens its chat, an ad row opens the ad, and any other row, such
                    // as a group, is expanded or collapsed.
                    this.openChat((ChatItem)data);
                }
                else if (data instanceof Advertisable) {
                    ((Advertisable)data).openAd();
                }
                else {
                    this.canvas.getContactsTree().toggleSelectedGroup();
                    this.canvas.updateSoftKeys();
                }
                return;
            }
            case 33: {
                // ContactListCanvas: the selection moved
                this.canvas.updateSoftKeys();
                return;
            }
            case 41: {
                // EditAccountItem: a quick text was edited
                final EditAccountItem quickText = (EditAccountItem)target;
                // The item's index matches the list position because openQuickTexts builds item i
                // from text i; the whole list is then rewritten.
                this.quickTexts().setElementAt(quickText.getText(), quickText.getAccountIndex());
                this.saveQuickTexts();
                // The edited text may change the item's height, so the page is laid out again.
                quickText.getParent().layoutChildren();
                return;
            }
            case 94: {
                // VideoCapture: the snapshot is taken
                this.snapped((VideoCapture)target, (Image)extra);
                return;
            }
            case 99:
            case 100: {
                // SmsSender
                synchronized (this.session.getLock()) {
                    // The result arrives as a callback, so the alert is shown under the session's
                    // lock.
                    this.alert("sms_result", (type == 99) ? "SMS_SENT" : "SMS_FAILED");
                }
                return;
            }
        }
        // Widgets without a special class are told apart by the name their toString gives.
        final String name = target.toString();
        if (target instanceof ProgressBar) {
            // the picture upload (from the connection's thread): 1 finished, 2 cancelled
            synchronized (this.session.getLock()) {
                // Either outcome closes the camera and goes back; only type 2 adds an alert.
                this.closeCamera(21);
                this.back();
                if (type == 2) {
                    this.alert("upload_cancelled", "UPLOAD_CANCELLED");
                }
            }
        }
        else if (target instanceof SelectableMenu) {
            // an item of an open drop-down list was chosen: close the list on it
            this.canvas.dismissOverlay();
        }
        else if (target instanceof MessageItem && type == 11) {
            // Type 11 on a chat line only moves the focus to that line.
            this.canvas.setFocus(target);
        }
        else if (target instanceof EmoticonPanel) {
            // The panel is enabled while the network's pack is not installed (see showEmoticons),
            // so firing it checks the download size; once disabled it inserts the chosen emoticon.
            if (((EmoticonPanel)target).isEnabled()) {
                this.checkEmoticons();
            }
            else {
                this.insertEmoticon();
            }
        }
        else if ("signup".equals(name)) {
            this.signUp();
        }
        else if ("skiplink".equals(name)) {
            this.canvas.showSignInScreen(11, true);
        }
        else if ("about".equals(name)) {
            this.showAbout(2);
        }
        else if ("edit_quicktexts".equals(name)) {
            // With no conversation the quick texts are only edited; openQuickTexts gives them
            // ChatNetwork.unknown.
            this.openQuickTexts(null);
        }
        else if ("add".equals(name) && this.canvas.getCurrentScreenIndex() == 19) {
            // The name "add" counts only while screen 19 is shown; the form read is that screen's
            // root.
            if (this.addAccount(this.canvas.getScreen(19).getRoot())) {
                // not showContacts(): the new login is listed only when the server names it
                this.canvas.selectContactsPage("contactstree", "contactstree_main", true);
            }
        }
        else if ("picture".equals(name) && this.canvas.getCurrentScreenIndex() == 2 && this.session.isVideoCaptureSupported()) {
            // CHANGE on the own picture in the settings: take a new one
            this.showCamera(16, null);
        }
        else if ((target instanceof MessageItem || target instanceof EditAccountItem) && type == 1) {
            // a chat line or a quick text took the fire key: it does what the middle soft key says
            this.canvas.getSoftKeys().activateCenter();
        }
        else if (this.canvas.getCurrentScreenIndex() >= 0) {
            // a field was edited, a box ticked, a list value changed: the soft keys follow the form
            this.canvas.updateSoftKeys();
        }
    }

    // ---------------------------------------------------------------- start, sign-up and sign-in

    // The screen after the start-up steps: sign in when an account is known, else why an ID, then sign up.
    private void showStart() {
        // A login known from the stored settings or from an earlier step leads straight to the
        // sign-in form.
        if (this.session.getLoginInfo() != null) {
            this.canvas.showSignInScreen(11, true);
        }
        else {
            // whyebuddyid: its Next (62) leads on to the sign-up form
            this.canvas.switchScreen(22, true);
        }
    }

    private void downloadLanguage() {
        // The selected index is used directly as an index into the downloader's file names, so the
        // list on screen 7 must keep their order.
        final int index = ((DropDown)this.canvas.getScreen(7).getRoot().findChild("language")).getDropList().getSelectedIndex();
        final String file = (String)this.session.getLanguageDownloader().getFileNames().elementAt(index);
        // The progress bar is taken from screen 8's splash panel before that screen is shown, and
        // the download reports to it.
        final ProgressBar progressBar = ((SplashPanel)this.canvas.getScreen(8).getRoot()).getProgressBar();
        this.canvas.switchScreen(8, true);
        // the download runs to its end in the calling thread
        new Thread() {
            public void run() {
                ScreenActionHandler.this.session.getLanguageDownloader().downloadLanguage(ScreenActionHandler.this, file, progressBar);
            }
        }.start();
    }

    private void signUp() {
        final UiContainer form = this.canvas.getScreen(10).getRoot();
        // a field still wrong or still being checked (the user name) stops the sign-up
        final UiContainer invalid = SignupValidator.findFirstPending(form);
        if (invalid != null) {
            this.canvas.setFocus(invalid);
            return;
        }
        // The account is built only once every field has passed the validator.
        final Account account = new Account(((TextInputField)form.findChild("username")).getValue(), ((TextInputField)form.findChild("password")).getValue());
        account.setEmail(((TextInputField)form.findChild("email")).getValue());
        // Only the first character of the chosen gender value is kept.
        account.setGender(((String)((ChoiceInput)form.findChild("gender")).getValue()).charAt(0));
        final DateField birthDate = (DateField)form.findChild("birthdate");
        account.setDay(birthDate.getDay());
        account.setMonth(birthDate.getMonth());
        account.setYear(birthDate.getYear());
        // The login info is set before the connection is made and the request is sent.
        this.session.setLoginInfo(account);
        this.session.ensureConnection();
        this.session.getConnection().createAccount(account);
        this.canvas.switchScreen(12, true);
    }

    private void signIn() {
        final UiContainer form = this.canvas.getScreen(11).getRoot();
        final TextInputField userName = (TextInputField)form.findChild("username");
        final TextInputField password = (TextInputField)form.findChild("password");
        // Only the first empty field is marked: an empty name hides an empty password until it is
        // filled.
        if (userName.getValue().length() == 0) {
            this.refuse(userName, "%TXT_USERNAME_EMPTY%");
            return;
        }
        if (password.getValue().length() == 0) {
            this.refuse(password, "%TXT_PASSWORD_LENGTH%");
            return;
        }
        final Account account = new Account(userName.getValue(), password.getValue());
        account.setBusy(((CheckBox)form.findChild("silentlogin")).isChecked());
        // "remember" sets the account active, which is what makes DeviceSettings.save write it to
        // the file.
        account.setActive(((CheckBox)form.findChild("remember")).isChecked());
        this.session.setLoginInfo(account);
        // Saved before connecting, so a remembered login is on file even if the sign-in then
        // fails.
        this.settings.save();
        this.session.ensureConnection();
        this.session.getConnection().loginRequest(account);
        this.canvas.switchScreen(13, true);
    }

    // Marks a field as wrong and puts the focus on it; nothing is sent.
    private void refuse(final TextInputField field, final String text) {
        // The key is translated; a key without a translation is shown as it is.
        field.setError(ThemeLoader.getInstance().getTranslationOrKey(text));
        field.setStatus(1);
        this.canvas.setFocus(field);
    }

    private void showAbout(final int screen) {
        final WrappedTextItem text = (WrappedTextItem)this.canvas.findSettingsItem("aboutpanel").findChild("text");
        if (this.aboutText == null) {
            // The layout's text is captured once, so the version is not appended again on each
            // call.
            this.aboutText = text.getText();
        }
        text.setText(new StringBuffer().append(this.aboutText).append("\n\n").append(this.session.getVersion()).toString());
        if (screen == 3) {
            // For screen 3 the same text is copied onto that screen's own item; other callers see
            // it on the settings page.
            final WrappedTextItem screenText = (WrappedTextItem)this.canvas.getScreen(3).getRoot().findChild("text");
            screenText.setText(text.getText());
            this.canvas.switchScreen(3, true);
        }
        else {
            this.showSettingsPage("aboutpanel");
        }
    }

    // ---------------------------------------------------------------- settings

    // Shows a page of the settings tab that is selected now (the pages of one tab replace each other).
    private void showSettingsPage(final String page) {
        // The page is chosen inside whichever settings tab is selected now, so it must belong to
        // that tab.
        final TabContainer tab = (TabContainer)((TabBar)this.canvas.getScreen(2).getRoot()).getSelected();
        tab.selectTabByName(page);
        if (this.canvas.getCurrentScreenIndex() != 2) {
            this.canvas.switchScreen(2, true);
        }
        // The focus goes to the item the refreshed selection gives, so the keys act on the new
        // page at once.
        this.canvas.setFocus(tab.refreshSelection());
    }

    private void editAccount(final Contact account) {
        this.editedAccount = account;
        // A network no provider supports only gets the "not supported" page.
        if (account.getProvider() == ChatNetwork.unknown) {
            this.showSettingsPage("nw_not_sup");
        }
        else if (account.isOnline()) {
            // signed in: its presence
            final StyledPanel page = this.canvas.findSettingsItem("edit_presence");
            final DropDown status = (DropDown)page.findChild("status");
            // The list is refilled on each open, so repeated opens do not add labels twice.
            status.getDropList().clear();
            final Enumeration statuses = ContactStatus.getSelectable(account.getProvider());
            while (statuses.hasMoreElements()) {
                final ContactStatus presence = (ContactStatus)statuses.nextElement();
                // Offline cannot be chosen here; signing out has its own command.
                if (presence != ContactStatus.OFFLINE) {
                    status.getDropList().appendItem(presence.getLabel());
                }
            }
            // Selected by label, which setPresence later maps back to a status with statusNamed.
            status.selectByText(account.getPresence().getLabel());
            ((TextInputField)page.findChild("message")).setValue((account.getStatusMessage() == null) ? "" : account.getStatusMessage());
            this.showSettingsPage("edit_presence");
        }
        else {
            // signed out: its login
            final StyledPanel page = this.canvas.findSettingsItem("edit_network");
            final DropDown provider = (DropDown)page.findChild("provider");
            provider.selectByText(account.getProvider().getLabel());
            // The network of an existing account cannot be changed on this page.
            provider.setEnabled(false);
            ((TextInputField)page.findChild("username")).setValue(account.getUserName());
            ((TextInputField)page.findChild("password")).setValue("");
            ((CheckBox)page.findChild("signin")).setChecked(account.isVisible());
            this.showSettingsPage("edit_network");
        }
    }

    private void setPresence() {
        final StyledPanel page = this.canvas.findSettingsItem("edit_presence");
        // A label that matches no selectable status falls back to ONLINE.
        final ContactStatus status = this.statusNamed(((DropDown)page.findChild("status")).getValue());
        final String message = ((TextInputField)page.findChild("message")).getValue();
        final Contact account = this.editedAccount;
        account.setPresence(status);
        account.setStatusMessage(message);
        // Where formatTaggedMessage gives null the plain message is sent.
        final String tagged = account.getProvider().formatTaggedMessage(status, account.getStatus(), message);
        this.session.getConnection().sendPresence(account, status, (tagged == null) ? message : tagged);
        this.showSettingsPage("settings_accounts_main");
    }

    private void updateAccount() {
        final StyledPanel page = this.canvas.findSettingsItem("edit_network");
        final Contact account = this.editedAccount;
        final String userName = ((TextInputField)page.findChild("username")).getValue();
        final String password = ((TextInputField)page.findChild("password")).getValue();
        // A throwaway contact with the new name is validated, so the edited account is untouched
        // when the entry is refused.
        final Contact check = new Contact(account.getProvider(), userName);
        // an empty password keeps the one given before; a login the server listed has none here, so it is asked for
        check.setPassword((password.length() == 0 && account.getPassword() != null) ? account.getPassword() : password);
        final int valid = MessengerSession.validateAccount(check);
        if (valid != 0) {
            // valid 1 marks the name as invalid; any other nonzero value shows "username empty",
            // on the name field when it is empty, else on the password field.
            this.refuse((TextInputField)page.findChild((valid == 1 || userName.length() == 0) ? "username" : "password"), (valid == 1) ? "%TXT_LOGINNAME_INVALID%" : "%TXT_USERNAME_EMPTY%");
            return;
        }
        // null when the name is unchanged, so updateLogin is only told about a rename.
        final String newName = userName.equals(account.getUserName()) ? null : userName;
        if (password.length() > 0) {
            account.setPassword(password);
        }
        account.setVisible(((CheckBox)page.findChild("signin")).isChecked());
        // The account still has its old name during the request; the new one is set only
        // afterwards.
        this.session.getConnection().updateLogin(account, this.session.getLoginInfo(), newName);
        if (newName != null) {
            account.setUserName(newName);
        }
        this.showSettingsPage("settings_accounts_main");
    }

    // Adds the network account filled in on a form ("provider", "username", "password", "signin").
    private boolean addAccount(final UiContainer form) {
        // The list index is taken as an index among the enabled networks, so the list must show
        // them in that order.
        final ChatNetwork network = ChatNetwork.enabledAt(((DropDown)form.findChild("provider")).getDropList().getSelectedIndex());
        final TextInputField userName = (TextInputField)form.findChild("username");
        final TextInputField password = (TextInputField)form.findChild("password");
        final Contact account = new Contact(network, userName.getValue());
        account.setPassword(password.getValue());
        // Result 2 and result 1 refuse the entry; any other result lets it through.
        switch (MessengerSession.validateAccount(account)) {
            case 2: {
                // Example: an empty name marks the name field; with a name given, the password
                // field is marked instead.
                this.refuse((userName.getValue().length() < 1) ? userName : password, "%TXT_USERNAME_EMPTY%");
                return false;
            }
            case 1: {
                this.refuse(userName, "%TXT_LOGINNAME_INVALID%");
                return false;
            }
        }
        // The same name on the same network is refused before anything is sent.
        if (this.session.findAccount(account.getUserName(), network) != null) {
            this.refuse(userName, "%TXT_USERNAMETAKEN%");
            return false;
        }
        account.setVisible(((CheckBox)form.findChild("signin")).isChecked());
        // The new login takes the master account's status and is set to status 1 until the server
        // lists it.
        account.setPresence(this.session.getLoginInfo().getStatus());
        account.setStatus(1);
        // listed when the server names it (event 19 or 1 takes it from the pending logins)
        this.session.getConnection().addLogin(account, this.session.getLoginInfo());
        return true;
    }

    private void updateProfile() {
        final StyledPanel page = this.canvas.findSettingsItem("edit_ralnerex");
        final TextInputField password = (TextInputField)page.findChild("password");
        final TextInputField password2 = (TextInputField)page.findChild("password2");
        final TextInputField email = (TextInputField)page.findChild("email");
        // The new password must have 6 to 16 characters: 5 is refused, 16 is accepted.
        if (password.getValue().length() < 6 || password.getValue().length() > 16) {
            this.refuse(password, "%TXT_PASSWORD_LENGTH%");
            return;
        }
        if (!password.getValue().equals(password2.getValue())) {
            this.refuse(password2, "%TXT_INVALID_PASSWORDS%");
            return;
        }
        if (!SignupValidator.isValidEmail(email.getValue())) {
            this.refuse(email, "%TXT_INVALID_EMAIL%");
            return;
        }
        final Account account = this.session.getLoginInfo();
        // Each setter returns whether the value changed; the request and the save happen only when
        // at least one did.
        final boolean passwordChanged = account.setPassword(password.getValue());
        final boolean emailChanged = account.setEmail(email.getValue());
        final boolean newsletterChanged = account.setNewsletter(((CheckBox)page.findChild("newsletter")).isChecked());
        if (passwordChanged || emailChanged || newsletterChanged) {
            this.session.getConnection().updateProfile(account, emailChanged, passwordChanged, newsletterChanged);
            this.settings.save();
        }
        this.showSettingsPage("settings_accounts_main");
    }

    private void saveSettings() {
        // own status and personal message (settings_ea_main)
        final StyledPanel ea = this.canvas.findSettingsItem("settings_ea_main");
        final Account account = this.session.getLoginInfo();
        final ServerConnection connection = this.session.getConnection();
        // Without a login or a connection no status is sent, but the general settings are still
        // saved below.
        if (account != null && connection != null) {
            final ContactStatus status = this.statusNamed(((DropDown)ea.findChild("status")).getValue());
            final TextInputField message = (TextInputField)ea.findChild("nick");
            // A disabled message field leaves the stored personal message as it is.
            if (message.isEnabled()) {
                account.setPmText(message.getValue(), true);
            }
            account.setStatus(status);
            connection.sendStatus(account);
            final Enumeration accounts = this.session.getAccounts().elements();
            while (accounts.hasMoreElements()) {
                final Contact contact = (Contact)accounts.nextElement();
                // Only network accounts that are online get the new presence; the others keep
                // theirs.
                if (contact.isOnline()) {
                    final String pm = account.getPmTextOrDefault(false);
                    final String tagged = contact.getProvider().formatTaggedMessage(status, contact.getStatus(), pm);
                    contact.setPresence(status);
                    contact.setStatusMessage(pm);
                    connection.sendPresence(contact, status, (tagged == null) ? pm : tagged);
                }
            }
        }
        // the general settings are read from their controls by DeviceSettings
        this.settings.save();
        // The contacts list exists only after sign-in; before that only the settings are saved.
        if (this.canvas.getContactsTree() != null) {
            this.canvas.getContactsTree().applyOptions(this.settings.getGroupMode(), this.settings.getSortMode(), this.settings.isHideOffline(), true);
            this.canvas.showContacts();
        }
    }

    private ContactStatus statusNamed(final String label) {
        // getSelectable gives the same list for any network, so null serves here.
        final Enumeration statuses = ContactStatus.getSelectable(null);
        while (statuses.hasMoreElements()) {
            final ContactStatus status = (ContactStatus)statuses.nextElement();
            if (status.getLabel().equals(label)) {
                return status;
            }
        }
        return ContactStatus.ONLINE;
    }

    // ---------------------------------------------------------------- contacts

    private void showContactsPage(final String page) {
        this.canvas.selectContactsPage("contactstree", page, true);
    }

    // Back from a page of the contacts tab or from the camera: to the chat it was opened for, else the list.
    private void back() {
        final int screen = this.returnScreen;
        // Reset at once, so a later back does not return to a screen it has already left.
        this.returnScreen = 0;
        // the contacts tab shows the list again when it is chosen next
        this.canvas.selectContactsPage("contactstree", "contactstree_main", false);
        if (screen == 1) {
            // the chat editor's Send or Cancel comes back to the chat
            this.showChat(this.chat.getTab());
            this.canvas.switchScreen(1, true);
        }
        else if (screen == 2) {
            this.canvas.switchScreen(2, true);
        }
        else if (this.chat != null && this.canvas.getChats().contains(this.chat)) {
            this.showChat(this.chat.getTab());
        }
        else {
            this.showContactsPage("contactstree_main");
        }
    }

    private void visitAd() {
        final UiContainer focused = this.canvas.getFocusedView();
        // The focused view is tried first; otherwise the contacts list's selected row must be an
        // ad.
        if (focused instanceof Advertisable) {
            ((Advertisable)focused).openAd();
        }
        else {
            ((Advertisable)this.canvas.getContactsTree().getSelected()).openAd();
        }
    }

    private void showAddBuddy(final Conversation conversation) {
        this.chat = conversation;
        final Object selected = this.canvas.getContactsTree().getSelected();
        // The preferred account comes from the conversation, else from the selected buddy, else
        // there is none and index 0 stays selected.
        final Contact preferred = (conversation != null) ? conversation.getAccount() : ((selected instanceof ChatItem) ? ((ChatItem)selected).getAccount() : null);
        // grouped by the roster's groups, a selected group is the one the buddy goes to
        this.addGroup = (conversation == null && selected instanceof ContactGroup && this.settings.getGroupMode() == 1) ? (String)((ContactGroup)selected).getUserData() : "";
        final StyledPanel page = this.canvas.findContactsItem("add_buddy");
        final DropDown accounts = (DropDown)page.findChild("account");
        accounts.getDropList().clear();
        this.addAccounts.removeAllElements();
        int index = 0;
        final Enumeration elements = this.session.getAccounts().elements();
        while (elements.hasMoreElements()) {
            final Contact account = (Contact)elements.nextElement();
            // Only accounts with status 2 are offered; addAccounts keeps them in the list's order,
            // e.g. A(2), B(1), C(2, preferred) gives A, C with index 1.
            if (account.getStatus() == 2) {
                if (account == preferred) {
                    index = this.addAccounts.size();
                }
                this.addAccounts.addElement(account);
                accounts.getDropList().appendItem(account.getLabel());
            }
        }
        accounts.selectIndex(index);
        ((TextInputField)page.findChild("username")).setValue((conversation != null) ? conversation.getUser() : "");
        this.showContactsPage("add_buddy");
    }

    private void addBuddy() {
        final StyledPanel page = this.canvas.findContactsItem("add_buddy");
        // The list index picks from addAccounts, which showAddBuddy filled in the same order.
        final Contact account = (Contact)this.addAccounts.elementAt(((DropDown)page.findChild("account")).getDropList().getSelectedIndex());
        // Spaces around the typed id are dropped before it is sent.
        this.session.getConnection().addContact(account, ((TextInputField)page.findChild("username")).getValue().trim(), this.addGroup);
        this.back();
    }

    private void showSms(final ChatItem buddy) {
        // With no chat set, back() returns to the contacts list.
        this.chat = null;
        final StyledPanel page = this.canvas.findContactsItem("send_sms");
        ((TextInputField)page.findChild("number")).setValue("");
        ((TextInputField)page.findChild("message")).setValue("");
        this.smsBuddy = buddy;
        this.showContactsPage("send_sms");
    }

    private void sendSms() {
        final StyledPanel page = this.canvas.findContactsItem("send_sms");
        final TextInputField number = (TextInputField)page.findChild("number");
        // A number of spaces only counts as empty; an empty message is allowed.
        if (number.getValue().trim().length() == 0) {
            this.refuse(number, "%TXT_NUMBER_EMPTY%");
            return;
        }
        // the result comes back as 99 (sent) or 100 (failed), with the buddy as its data
        MessagingSupport.sendSms(number.getValue(), ((TextInputField)page.findChild("message")).getValue(), page, this, this.smsBuddy);
        // The page is left at once; the result shows up later as an alert.
        this.back();
    }

    private void showProfile(final ChatItem buddy) {
        // from a chat tab BACK returns to it, from the list to the list
        final Object shown = this.canvas.getContactsContainer().getSelected().getUserData();
        this.chat = (shown instanceof Conversation) ? (Conversation)shown : null;
        final StyledPanel page = this.canvas.findContactsItem("profile");
        final StringBuffer text = new StringBuffer().append(buddy.getDisplayName()).append('\n').append(buddy.getKey()).append('\n').append(buddy.getAccount().getLabel()).append('\n').append(buddy.getPresence().getLabel());
        if (buddy.getStatusText() != null && buddy.getStatusText().length() > 0) {
            text.append('\n').append(buddy.getStatusText());
        }
        ((WrappedTextItem)page.findChild("text")).setText(text.toString());
        ((PictureLabel)page.findChild("picture")).reset();
        this.session.getConnection().requestPicture(buddy);
        this.showContactsPage("profile");
    }

    // ---------------------------------------------------------------- chats

    // The conversation of the chat tab shown now.
    private Conversation selectedChat() {
        // Precondition: the selected tab of the contacts container is a chat tab, since its user
        // data is cast to Conversation.
        return (Conversation)this.canvas.getContactsContainer().getSelected().getUserData();
    }

    private void showChat(final MarkupTextItem tab) {
        this.canvas.getContactsContainer().selectTab(tab);
        this.canvas.switchScreen(0, true);
        // Focuses the tab's parent node (the last message or the first participant) when set, else
        // the tab.
        this.canvas.setFocus((tab.getParentNode() != null) ? tab.getParentNode() : tab);
    }

    private void openChat(final ChatItem buddy) {
        // An open tab for the same account and key is reused; a null name makes a new one a
        // one-to-one chat.
        MarkupTextItem tab = this.canvas.findChat(buddy.getAccount(), buddy.getKey());
        if (tab == null) {
            tab = this.canvas.addChat(buddy.getKey(), buddy.getAccount(), null, true);
        }
        this.showChat(tab);
    }

    private void closeChat(final Conversation conversation) {
        // leaveRoom is called for every conversation that is closed, with a contact or in a room.
        this.session.getConnection().leaveRoom(conversation);
        this.canvas.getChats().removeElement(conversation);
        final TabBar tabs = this.canvas.getContactsContainer();
        tabs.getTabList().removeElement(conversation.getTab());
        tabs.layoutChildren();
        // A page opened for this chat must not come back to it after it is closed.
        if (this.chat == conversation) {
            this.chat = null;
        }
        this.showContactsPage("contactstree_main");
    }

    // Sends a text to a chat and shows it there.
    private void send(final Conversation conversation, final String text) {
        // Empty or blank text is neither sent nor shown.
        if (text.trim().length() == 0) {
            return;
        }
        final ChatItem buddy = conversation.getBuddy();
        // A one-to-one chat whose contact is not found in the roster goes through sendRoomMessage
        // too.
        if (buddy != null && conversation.getRoom() == null) {
            this.session.getConnection().sendMessageTo(buddy, text);
            RecentChatsManager.getInstance().markChatted(buddy);
        }
        else {
            this.session.getConnection().sendRoomMessage(conversation, text);
        }
        // Added to the tab after the request, under the chat's own account.
        this.canvas.addMessage(conversation.getTab(), text, conversation.getAccount());
    }

    private void sendDirect(final DirectInputForm tab, final String text) {
        this.send((Conversation)tab.getUserData(), text);
        // The input is cleared and hidden so the tab shows the messages again.
        tab.getDirectInput().setText("");
        tab.setInputVisible(false);
        this.canvas.updateSoftKeys();
    }

    private void showChatPanel(final Conversation conversation) {
        this.canvas.getChatPanel().open(conversation);
        this.canvas.switchScreen(1, true);
    }

    // The tab shows the participants (the info items) instead of the messages until BACK (42).
    private void showParticipants(final Conversation conversation) {
        final DirectInputForm tab = conversation.getTab();
        final Vector info = conversation.getInfoItems();
        // The info lines are rebuilt on each call from the current participants.
        info.removeAllElements();
        tab.setChildren(info);
        final Enumeration participants = conversation.getParticipants().elements();
        while (participants.hasMoreElements()) {
            final String id = (String)participants.nextElement();
            final ChatItem buddy = this.session.getRoster().findChild(id, conversation.getAccount());
            // Example: a roster buddy shows as "Name (id)"; an id not in the roster is shown
            // alone.
            tab.addChild(new WrappedTextItem("participant", (buddy == null) ? id : new StringBuffer().append(buddy.getDisplayName()).append(" (").append(id).append(")").toString(), this, conversation.getAccount().getProvider()));
        }
        tab.setParentNode(info.isEmpty() ? null : (UiContainer)info.firstElement());
        tab.layoutChildren();
        this.showChat(tab);
    }

    private void showInvite() {
        final Object selected;
        final Contact account;
        // From the contacts list a new conference starts with the selected buddy; from a chat tab
        // that chat is extended.
        if (this.canvas.isContactsScreenShowing("contactstree_main")) {
            // a conference with the selected buddy
            this.chat = null;
            selected = this.canvas.getContactsTree().getSelected();
            account = ((ChatItem)selected).getAccount();
        }
        else {
            this.chat = this.selectedChat();
            selected = this.chat.getBuddy();
            account = this.chat.getAccount();
        }
        final StyledPanel page = this.canvas.findContactsItem("invite_buddy");
        page.removeAllChildren();
        this.inviteItems.removeAllElements();
        final Enumeration buddies = this.session.getRoster().getAllChildren().elements();
        while (buddies.hasMoreElements()) {
            final ChatItem buddy = (ChatItem)buddies.nextElement();
            // Offered: buddies of the same account who are not offline, not the selected buddy and
            // not already in the chat.
            if (buddy.getAccount() == account && buddy.getPresence() != ContactStatus.OFFLINE && buddy != selected && (this.chat == null || !this.chat.getParticipants().contains(buddy.getKey()))) {
                final CheckBox box = new CheckBox(buddy.getKey(), buddy.getDisplayName(), this);
                // inviteItems and the page's check boxes are filled in step, so index i means the
                // same buddy in both.
                this.inviteItems.addElement(buddy);
                page.addChild(box);
            }
        }
        // In a chat this is the chat's buddy, which is null for a room.
        this.inviteFirst = (ChatItem)selected;
        page.layoutChildren();
        this.showContactsPage("invite_buddy");
    }

    private void invite() {
        final StyledPanel page = this.canvas.findContactsItem("invite_buddy");
        final ChatItem first = this.inviteFirst;
        final Contact account = (this.chat != null) ? this.chat.getAccount() : first.getAccount();
        // An existing room keeps its name; otherwise the network builds one from the first buddy.
        final String room = (this.chat != null && this.chat.getRoom() != null) ? this.chat.getRoom() : account.getProvider().buildRoomName(first);
        if (this.chat == null) {
            // a new conference: the selected buddy is invited with the ones ticked
            this.session.getConnection().inviteContact(account, room, first.getKey(), ThemeLoader.getInstance().getTranslationOrKey("%TXT_INVITATION%"));
        }
        for (int i = 0; i < this.inviteItems.size(); ++i) {
            // Box i of the page belongs to inviteItems[i], as showInvite added them together.
            if (((CheckBox)page.getChildren().elementAt(i)).isChecked()) {
                this.session.getConnection().inviteContact(account, room, ((ChatItem)this.inviteItems.elementAt(i)).getKey(), ThemeLoader.getInstance().getTranslationOrKey("%TXT_INVITATION%"));
            }
        }
        // An open tab for the room is reused; otherwise a room chat is added with the room as both
        // key and name.
        MarkupTextItem tab = this.canvas.findChat(account, room);
        if (tab == null) {
            tab = this.canvas.addChat(room, account, room, true);
        }
        // The room becomes the current chat, so later pages come back to it.
        this.chat = (Conversation)tab.getUserData();
        this.showChat(tab);
    }

    private void openEmoticons(final Conversation conversation) {
        this.chat = conversation;
        // Remembered for insertText and back(): 1 sends the choice into the chat editor.
        this.returnScreen = this.canvas.getCurrentScreenIndex();
        // from the chat editor the emoticon is inserted there, else it is sent to the chat
        ((EmoticonPanel)this.canvas.findContactsItem("emoselect")).setValue((this.returnScreen == 1) ? null : conversation);
        this.showEmoticons();
    }

    // The pack of the chat's network is offered (DOWNLOAD) until it is installed, then its emoticons are inserted.
    private void showEmoticons() {
        // Precondition: chat is set. The panel is enabled while the chat network's pack is not in
        // the installed list.
        this.canvas.findContactsItem("emoselect").setEnabled(!this.settings.getPackageFiles().contains(this.chat.getAccount().getProvider().getPackFileName()));
        this.showContactsPage("emoselect");
    }

    private void checkEmoticons() {
        // Remembered for case 88, which downloads this pack after its size is shown.
        this.emoticonFile = this.chat.getAccount().getProvider().getPackFileName();
        this.canvas.switchScreen(17, true);
        this.session.getEmoticonManager().checkSize(this, this.emoticonFile);
    }

    private void insertEmoticon() {
        final EmoticonPanel panel = (EmoticonPanel)this.canvas.findContactsItem("emoselect");
        // The emoticon's code for the chat's own network is inserted.
        this.insertText(panel.getSelectedCode(this.chat.getAccount().getProvider()));
    }

    private void openQuickTexts(final Conversation conversation) {
        this.chat = conversation;
        // Remembered so insertText knows whether to insert into the editor or to send.
        this.returnScreen = this.canvas.getCurrentScreenIndex();
        final StyledPanel page = this.canvas.findContactsItem("quicktexts");
        page.removeAllChildren();
        final Vector texts = this.quickTexts();
        for (int i = 0; i < texts.size(); ++i) {
            // Item i carries index i, which widget case 41 uses to write the edited text back into
            // the list.
            page.addChild(new EditAccountItem("quicktext", i, ThemeLoader.getInstance().getTranslationOrKey("%TXT_INSERT_QUICKTEXT%"), (String)texts.elementAt(i), this, (conversation != null) ? conversation.getAccount().getProvider() : ChatNetwork.unknown));
        }
        page.layoutChildren();
        this.showContactsPage("quicktexts");
    }

    // An emoticon or quick text goes into the chat editor when it came from there, else it is sent.
    private void insertText(final String text) {
        if (this.returnScreen == 1) {
            this.canvas.getChatPanel().insert(text);
            this.back();
        }
        else {
            // back on the chat first: the sent text is shown there
            final Conversation conversation = this.chat;
            this.back();
            this.send(conversation, text);
        }
    }

    // The quick texts: kept in the file "quicktexts", one a line; at first the translations %TXT_QT_1%, %TXT_QT_2%, ...
    private Vector quickTexts() {
        // Read once; later calls return the same Vector, which edits change in place.
        if (this.quickTexts == null) {
            this.quickTexts = new Vector();
            final byte[] stored = EmbeddedFiles.readFile("quicktexts");
            if (stored != null) {
                String texts;
                try {
                    // Decoded as UTF-8, falling back to the platform encoding when UTF-8 is not
                    // supported.
                    texts = new String(stored, "UTF-8");
                }
                catch (UnsupportedEncodingException ex) {
                    texts = new String(stored);
                }
                int start = 0;
                int end;
                // Each text ends with '\n'; e.g. "Hi\nLater\n" gives "Hi" and "Later".
                while ((end = texts.indexOf('\n', start)) != -1) {
                    this.quickTexts.addElement(texts.substring(start, end));
                    start = end + 1;
                }
            }
            else {
                String text;
                // Counts up from 1 until a translation is missing; e.g. with QT_1 to QT_3 defined,
                // three texts are used.
                for (int i = 1; (text = ThemeLoader.getInstance().getTranslation(new StringBuffer().append("%TXT_QT_").append(i).append("%").toString(), null)) != null; ++i) {
                    this.quickTexts.addElement(text);
                }
            }
        }
        return this.quickTexts;
    }

    private void saveQuickTexts() {
        final StringBuffer texts = new StringBuffer();
        // Every text is followed by '\n', the terminator quickTexts splits on.
        for (int i = 0; i < this.quickTexts.size(); ++i) {
            texts.append(this.quickTexts.elementAt(i)).append('\n');
        }
        try {
            // Written as UTF-8, the encoding quickTexts reads first.
            EmbeddedFiles.writeFile("quicktexts", texts.toString().getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException ex) {
            EmbeddedFiles.writeFile("quicktexts", texts.toString().getBytes());
        }
    }

    // ---------------------------------------------------------------- camera

    private VideoCapture camera(final int screen) {
        // Both camera screens hold their VideoCapture under the name "viewfinder".
        return (VideoCapture)this.canvas.getScreen(screen).getRoot().findChild("viewfinder");
    }

    // 16: a new display picture; 21: a picture for a buddy
    private void showCamera(final int screen, final ChatItem buddy) {
        if (screen == 21) {
            // Screen 21 takes the selected chat, where snapped posts the picture.
            this.chat = this.selectedChat();
        }
        final VideoCapture camera = this.camera(screen);
        camera.clearSnapshot();
        // The tag is what snapped checks: null means the own picture, a buddy means a picture for
        // that buddy.
        camera.setTag(buddy);
        this.canvas.switchScreen(screen, true);
        // The player starts only after the camera screen is shown.
        camera.startPlayer();
    }

    private void snap(final int screen) {
        // The capture is tagged with the screen root's name; the picture comes back as widget
        // event 94.
        this.camera(screen).startCapture(this.canvas.getScreen(screen).getRoot().toString());
    }

    private void snapped(final VideoCapture camera, final Image picture) {
        final ServerConnection connection = this.session.getConnection();
        final ChatItem buddy = (ChatItem)camera.getTag();
        if (buddy == null) {
            // The snapshot bytes become the own picture, and the settings screen is shown again.
            connection.setPicture(camera.getSnapshotBytes());
            camera.clearSnapshot();
            this.canvas.switchScreen(2, true);
        }
        else {
            // shown in the chat at once, the upload bar on the camera screen follows the sending
            this.canvas.addMessage(this.chat.getTab(), picture, this.chat.getAccount());
            connection.sendFile(camera.getSnapshotBytes(), buddy, (ProgressBar)this.canvas.getScreen(21).getRoot().findChild("upload"));
        }
    }

    private void closeCamera(final int screen) {
        final VideoCapture camera = this.camera(screen);
        camera.clearSnapshot();
        // The snapshot is dropped before the player stops, so the next opening starts empty.
        camera.stopPlayer();
    }

    // ---------------------------------------------------------------- alerts

    private void alert(final String name, final String text) {
        // The handler listens to the alert, so its keys come back through dispatch.
        this.canvas.getOverlayMenu().showAlert(new AlertPanel(name, text, 0, this, null));
    }
}
