/*
 * Runs the messenger's main canvas: it holds one PageConfig per entry in screenNames, tracks the
 * current and previous screen and the focused view, and passes key and pointer input first to the
 * soft-key bar and overlay navigator and then to the focused view or the current page root. Each
 * focus change, and most screen and state changes, end in updateSoftKeys, which rebuilds the three
 * soft-key slots and their option menus from the current screen, the selected tab and the focused
 * item. Chat text enters through addMessage and addOfflineMessage, which append items to a
 * Conversation's list and move the tab's anchor item so that a reader at the bottom keeps
 * following. The constructor only sizes the screens array, so initScreens must run before any
 * screen switch or lookup. paint and handleKey share the session lock, and once signOut has run,
 * paint shows only the sign-out notice until the exit condition is met.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.Account;
import com.ralnerex.messenger.ChatNetwork;
import com.ralnerex.messenger.ContactStatus;
import com.ralnerex.messenger.Conversation;
import com.ralnerex.messenger.EventLogger;
import com.ralnerex.messenger.MessengerSession;
import com.ralnerex.messenger.ScreenActionHandler;
import com.ralnerex.messenger.RecentChatsManager;
import com.ralnerex.messenger.SoundManager;
import com.ralnerex.messenger.ThemeLoader;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends UiContainer {
    /**
     * Each name's position is the screen index used everywhere else: 0 is "tab", whose root later
     * holds the contact tree and chat tabs, 2 is "settings", 10 "ea_signup", 11 "ea_signin", and
     * so on up to 25 "keytest_right". initScreens builds screens[i] from screenNames[i], so
     * reordering or inserting a name shifts the meaning of every numeric case in updateSoftKeys
     * and every screens[n] lookup.
     */
    private static String[] screenNames = { "tab", "edittext", "settings", "aboutpanel", "log", "send_sms", "ct_inprogress", "lang", "langinstall", "tabtest", "ea_signup", "ea_signin", "creating_ea", "signing_in_ea", "login_failed", "ea_forgot", "dp_view", "emodl_check", "emodl_sure", "addaccount_nli", "ct_failed", "takepicture", "whyebuddyid", "keytest_warning", "keytest_left", "keytest_right" };
    /**
     * initScreens fills this array, one page per name; before that every slot is null, so
     * switchScreen, the find helpers and the isXScreenShowing checks need initScreens to have run.
     */
    private final PageConfig[] screens;
    /**
     * -1 means that no screen is current. The constructor, initScreens and onSizeChanged set it to
     * -1, and switchScreen stores the new index. setFocus and focusNext check for -1 before they
     * index screens.
     */
    private int currentScreen;
    /**
     * Holds the screen that was current before the last switchScreen. updateSoftKeys reads it so
     * that the quicktexts page, when reached from settings (previous index 2), offers only Edit
     * and Back and no Insert.
     */
    private int previousScreen;
    /**
     * Holds Conversation objects in the order addChat created them. findChat scans this list from
     * the front and returns the first match.
     */
    private final Vector chats;
    private ChatPanel chatPanel;
    private AccountListController settingsAccountsPanel;
    private final MessengerSession app;
    /**
     * Root of the current page, as positioned by switchScreen. paint draws it and resize re-lays
     * it, but switching to screen 1 does not replace it, because that screen is shown as a
     * separate Displayable.
     */
    private UiContainer activeView;
    /**
     * Root of screen 0 cast to TabBar. It is assigned only in initContactsTree and stays null
     * until then, which is why onShow checks it.
     */
    private TabBar contactsContainer;
    /**
     * Created on demand by initContactsTree, for example from showContacts. The input bar's
     * highlight and arrow-key handover apply only while this tree is the focused view.
     */
    private ContactListCanvas contactsTree;
    /**
     * The view that receives keys after the soft keys and the overlay. Only setFocus changes it,
     * apart from signOut and clearFocus, which null it without any validation.
     */
    private UiContainer focusedView;
    /**
     * The view that was focused before the last real focus change. setFocus validates it when it
     * is a submitted FormField.
     */
    private UiContainer lastFocusedView;

    // Sign-out notice state
    private int exitStartTime;
    /**
     * Time on the Clock scale after which paint exits regardless of connection state. signOut sets
     * it 10000 or 15000 units past the current time.
     */
    private int exitDeadline;
    /**
     * Created by signOut. paint draws only this notice once exitStartTime is no longer -1.
     */
    private SignOutNotice signOutNotice;
    /**
     * Text queued by setPendingMessage. The next paint delivers it through addMessage and then
     * clears both pending fields; a second call before that paint replaces the first.
     */
    private String pendingText;
    private MarkupTextItem pendingChat;

    // Gradient background behind toolbar area
    private Image background;

    /**
     * The session's lock object. paint and handleKey both run under it, so a repaint never
     * interleaves with key handling or with other code that synchronizes on the same object.
     */
    private final Object paintLock;
    /**
     * The shared ThemeLoader, used here for translated labels, the "minimize" setting, the
     * gradient image and image clearing on sign-out.
     */
    private final ThemeLoader strings;

    // About-screen diagnostic toggled by three '#' presses
    private int aboutTapCount;
    /**
     * Holds the about panel's original text while the connection details are shown. Null means the
     * plain text is showing, so the next third '#' appends details, and the third press after that
     * restores this text.
     */
    private String aboutText;
    /**
     * While true, updateSoftKeys offers only Connect and Cancel, after any open overlay menu has
     * had its turn.
     */
    private boolean disconnected;

    // Screen-based soft keys bar
    private final SoftKeyBar softKeys;

    /**
     * Title ticker across the top of the screen. Its height offsets every page, and on the contact
     * tree it can be highlighted so that it takes arrow keys and FIRE instead of the tree.
     */
    private final ChatTicker inputBar;

    /**
     * Overlay menus and alerts. It gets pointer and key events before the page and is painted
     * last, on top of everything else.
     */
    private final Navigator overlayMenu;

    // Set when the next focus change must not commit the field being left
    private boolean skipCommit;
    /**
     * Static capture of the item that owns the current pointer sequence. While it is set, pointer
     * types 2 and 3 go straight to it and skip all other routing.
     */
    public static Layoutable pointerTarget = null;

    public final SoftKeyBar getSoftKeys() {
        return this.softKeys;
    }

    /**
     * The constructor leaves every screen slot null, so initScreens must follow before any
     * switchScreen. currentScreen, exitStartTime and exitDeadline start at -1, meaning no screen
     * and no sign-out in progress. The canvas registers itself with the session's event handler
     * here.
     */
    public MainCanvas(MessengerSession app) {
        super(null);
        this.currentScreen = -1;
        this.exitStartTime = -1;
        this.exitDeadline = -1;
        this.aboutTapCount = 0;
        this.disconnected = false;
        this.setAutoScroll(false);
        this.app = app;
        this.paintLock = app.getLock();
        this.strings = ThemeLoader.getInstance();
        this.softKeys = new SoftKeyBar(this, app);
        this.inputBar = new ChatTicker(this);
        this.overlayMenu = new Navigator(this);
        ((ScreenActionHandler) app.getEventHandler()).attach(this, null, null);
        this.chats = new Vector();
        this.screens = new PageConfig[screenNames.length];
    }

    /**
     * Rebuilds every page from its name and then adjusts the settings pages, the status list, the
     * provider lists and the accounts controller. It ends with no current screen, so a
     * switchScreen must follow before anything is shown.
     */
    public final void initScreens() {
        final EventListener eventHandler = this.app.getEventHandler();
        for (int i = 0; i < screenNames.length; ++i) {
            this.screens[i] = new PageConfig(screenNames[i], eventHandler);
        }
        // Screen 2 is "settings". Its root is a TabBar, and that TabBar is searched here and by
        // findSettingsItem.
        final TabBar tabBar = (TabBar) this.screens[2].getRoot();
        // On devices without vibration, the "vibra" checkbox is detached from its parent, so the
        // settings page never offers it.
        if (!SoundManager.getInstance().isVibrateSupported()) {
            final CheckBox checkBox;
            (checkBox = (CheckBox) tabBar.findItem("vibra")).getParent().removeChild(checkBox);
        }
        final DropDown statusDropDown;
        (statusDropDown = (DropDown) this.findSettingsItem("settings_ea_main").findChild("status")).getDropList().removeAllChildren();
        ((WrappedTextItem) this.findSettingsItem("settings_general_main").findChild("edit_quicktexts")).setUserData(new FrameImage("edit_acc", 1));
        // Each selectable presence except OFFLINE is appended by its label, and the ONLINE label
        // is preselected. Passing a null network asks for the general selectable set.
        final Enumeration presences = ContactStatus.getSelectable((ChatNetwork) null);
        while (presences.hasMoreElements()) {
            final ContactStatus presence;
            if ((presence = (ContactStatus) presences.nextElement()) != ContactStatus.OFFLINE) {
                statusDropDown.getDropList().appendItem(presence.getLabel());
                if (presence == ContactStatus.ONLINE) {
                    statusDropDown.selectByText(presence.getLabel());
                }
            }
        }
        this.chatPanel = new ChatPanel(eventHandler, this.app.getCanvas());
        ((DropDown) this.findSettingsItem("addaccount_ea").findChild("provider")).initList();
        ((DropDown) this.screens[19].getRoot().findChild("provider")).initList();
        // The previous controller is unregistered before a new one replaces it, so a repeated
        // initScreens leaves only one controller listening to the session.
        this.app.removeListener(this.settingsAccountsPanel);
        final TabContainer tabContainer = (TabContainer) tabBar.findTab("settings_accounts");
        this.settingsAccountsPanel = new AccountListController(this.app, (StyledPanel) tabContainer.findItemByName("settings_accounts_main"));
        // The gradient covers the title ticker plus the settings tab strip. For example, a
        // 30-pixel ticker and 24-pixel tabs give a 54-pixel-tall image across the full screen
        // width.
        final int headerHeight = this.inputBar.getHeight() + tabBar.getTabHeight();
        // The second colour argument is the same value that paint uses to fill the whole screen,
        // and resize uses the same pair of arguments.
        this.background = ThemeLoader.createGradientImage(Clock.getScreenWidth(), headerHeight, 12117751, 14610935);
        LayoutHelper.init(this);
        // The sign-up page's remembered focus is set to its username field, so switching to screen
        // 10 focuses that field first.
        this.screens[10].setCurrent(this.screens[10].getRoot().findChild("username"));
        // Both indices are reset so that the next switchScreen records -1 as the previous screen.
        this.previousScreen = -1;
        this.currentScreen = -1;
    }

    /**
     * Re-lays the ticker first, because both the gradient height and the page top depend on its
     * height. It then rebuilds the gradient, refreshes the soft-key bar and resizes the active
     * page to the space between the ticker and the soft-key bar.
     */
    public final void resize() {
        this.inputBar.layout();
        final TabBar tabBar = (TabBar) this.screens[2].getRoot();
        final int headerHeight = this.inputBar.getHeight() + tabBar.getTabHeight();
        this.background = ThemeLoader.createGradientImage(Clock.getScreenWidth(), headerHeight, 12117751, 14610935);
        this.softKeys.updateKeys();
        if (this.activeView != null) {
            this.activeView.setWidth(Clock.getScreenWidth());
            this.activeView.setHeight(Clock.getScreenHeight() - this.inputBar.getHeight() - this.softKeys.getBarHeight());
            this.activeView.layoutChildren();
        }
    }

    /**
     * Routes a pointer event in priority order: the captured pointerTarget, the soft-key bar, the
     * overlay menu, the ticker highlight over the contact tree, a tap on the soft-key strip, and
     * finally the current page root in root-relative coordinates.
     */
    public final void handlePointer(final int x, final int y, final int type) {
        // Only types 2 and 3 are captured. They are converted with the target's own toLocalX and
        // toLocalY plus its origin, and no other handler sees them.
        if (pointerTarget != null && (type == 3 || type == 2)) {
            pointerTarget.handlePointer(pointerTarget.toLocalX(x) + pointerTarget.getOriginX(), pointerTarget.toLocalY(y) + pointerTarget.getOriginY(), type);
            return;
        }
        // A type 1 event always releases the capture before the rest of routing runs.
        if (type == 1) {
            pointerTarget = null;
        }
        // If either the soft-key bar or the overlay reports that it handled the event, the page
        // never sees it.
        if (this.softKeys.handleTap(x, y, type) || this.overlayMenu.handlePointer(x, y, type)) {
            return;
        }
        // When the ticker is highlighted on the contact tree and the pointer lands in the page
        // area, every event other than type 1 is swallowed. Type 1 removes the highlight, gives
        // auto-scroll back to the tree and then falls through, so the same tap also reaches the
        // tree.
        if (this.inputBar.isEnabled() && y >= this.inputBar.getHeight() && this.inputBar.isHighlighted() && this.focusedView == this.contactsTree && y < Clock.getScreenHeight() - this.softKeys.getBarHeight()) {
            if (type != 1) {
                return;
            }
            this.inputBar.setHighlighted(false);
            this.contactsTree.setAutoScroll(true);
            this.updateSoftKeys();
        }
        // On the contact tree, events inside the ticker strip never reach the page. If the ticker
        // is already highlighted, type 3 acts as FIRE on it; if it is not, type 3 highlights it
        // and takes auto-scroll from the tree.
        if (this.inputBar.isEnabled() && y < this.inputBar.getHeight() && this.focusedView == this.contactsTree) {
            if (this.inputBar.isHighlighted()) {
                if (type == 3 && inputBar.isHighlighted() && inputBar.isEnabled()) {
                    inputBar.handleKey(Canvas.FIRE);
                }
                return;
            }
            if (type == 3) {
                this.inputBar.setHighlighted(true);
                this.contactsTree.setAutoScroll(false);
                this.updateSoftKeys();
                return;
            }
            return;
        }
        boolean dispatch = true;
        // A type 1 event below the top of the soft-key bar that no soft key took acts as FIRE on
        // the highlighted ticker or else on the focused view. Its boolean result decides whether
        // the page root also receives the pointer.
        if (y > Clock.getScreenHeight() - this.softKeys.getBarHeight() && type == 1) {
            if (this.inputBar != null && this.inputBar.isHighlighted()) {
                dispatch = this.inputBar.handleKey(Canvas.FIRE);
            }
            else if (this.focusedView != null) {
                dispatch = this.focusedView.handleKey(-1, Canvas.FIRE);
            }
        }
        if (dispatch) {
            // The page root gets coordinates relative to its own position. Because switchScreen
            // places the root at the ticker height, a tap at y 50 under a 30-pixel ticker arrives
            // as y 20.
            this.screens[this.currentScreen].getRoot().handlePointer(x - this.screens[this.currentScreen].getRoot().x, y - this.screens[this.currentScreen].getRoot().y, type);
        }
    }

    /**
     * Clears all three slots and refills them. The open overlay menu has the first say, a
     * disconnected state comes next, and then one case per screen index applies. At the end an
     * Advertisable focus forces slot 1 to the ad label on any screen that reached the switch.
     */
    public final void updateSoftKeys() {
        this.softKeys.clearLabels();
        // When the overlay menu fills the keys itself and returns true, nothing screen-specific is
        // added.
        if (this.overlayMenu.isOpen() && this.overlayMenu.handleSoftKeys(this.softKeys)) {
            return;
        }
        // Disconnection overrides every screen, and it also skips the Advertisable override at the
        // end of this method.
        if (this.disconnected) {
            this.softKeys.setLabel(0, this.strings.getTranslationOrKey("%TXT_CONNECT%"), 55, null);
            this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_CANCEL%"), 56, null);
            return;
        }
        switch (this.currentScreen) {
            case 14: {
                this.softKeys.setLabel(0, this.strings.getTranslationOrKey("%TXT_QUIT%"), 54, null);
                this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_RETRY%"), 77, null);
                break;
            }
            case 0: {
                // Whether the Add Buddy entry appears in the options menus below depends on this
                // flag from the session.
                final boolean failedAccount = this.app.hasFailedAccount();
                this.inputBar.setSource(this.app.getLoginInfo());
                // With the ticker highlighted over the tree, only Edit and Quit are set. The break
                // skips the Settings key that the other tree branches get.
                if (this.isContactsScreenShowing("contactstree_main")) {
                    if (this.inputBar.isHighlighted()) {
                        this.softKeys.setLabel(1, this.strings.getTranslationOrKey("%TXT_EDIT%"), -1, null);
                        this.softKeys.setLabel(0, this.strings.getTranslationOrKey("%TXT_QUIT%"), 3, null);
                        break;
                    }
                    final TreeNode selected = this.contactsTree.getSelected();
                    // Minimize is offered only when the "minimize" setting is exactly "1".
                    final boolean canMinimize = this.strings.getSetting("minimize").equals("1");
                    if (selected instanceof ContactGroup || selected instanceof Advertisable) {
                        // The menu size is counted before the array is filled, and the fill below
                        // must add exactly the same conditional entries plus Quit. For example,
                        // with failedAccount true, messaging unsupported and minimize on, the size
                        // is 4 minus 1, which gives 3 entries: Add Buddy, Minimize and Quit.
                        int size = 4;
                        if (!failedAccount) {
                            size--;
                        }
                        if (!MessagingSupport.isMessagingSupported()) {
                            size--;
                        }
                        if (!canMinimize) {
                            size--;
                        }
                        final ComponentEvent[] array = new ComponentEvent[size];
                        int n = 0;
                        if (failedAccount) {
                            array[n++] = new ComponentEvent(this, 33, this.strings.getTranslationOrKey("%TXT_ADD_BUDDY%"));
                        }
                        if (MessagingSupport.isMessagingSupported()) {
                            array[n++] = new ComponentEvent(this, 46, this.strings.getTranslationOrKey("%TXT_SMSAFRIEND%"));
                        }
                        if (canMinimize) {
                            array[n++] = new ComponentEvent(this, 57, this.strings.getTranslationOrKey("%TXT_MINIMIZE%"));
                        }
                        array[n] = new ComponentEvent(this, 3, this.strings.getTranslationOrKey("%TXT_QUIT%"));
                        this.softKeys.setLabel(0, this.strings.getTranslationOrKey("%TXT_OPTIONS%"), -1, array);
                        if (selected instanceof Advertisable) {
                            this.softKeys.setLabel(1, this.strings.getTranslationOrKey("%TXT_VISITAD%"), 106, null);
                        }
                        else if (selected instanceof ContactGroup && ((ContactGroup) selected).getChildCount() - (this.contactsTree.isOfflineHidden() ? ((ContactGroup) selected).getOfflineCount() : 0) != 0) {
                            this.softKeys.setLabel(1, this.strings.getTranslationOrKey(((ContactGroup) selected).isExpanded() ? "%TXT_COLLAPSE%" : "%TXT_EXPAND%"), 15, null);
                        }
                        else {
                            this.softKeys.setLabel(1, null, -1, null);
                        }
                    }
                    else if (selected instanceof ChatItem) {
                        final ChatItem chatItem = (ChatItem) selected;
                        // Conferences are offered only for MSN contacts that are not offline.
                        // Block and Unblock are omitted for the provider that isNotFacebook
                        // rejects.
                        final boolean canConference = chatItem.getAccount().getProvider().isMsn() && chatItem.getPresence() != ContactStatus.OFFLINE;
                        final boolean canBlock = chatItem.getAccount().getProvider().isNotFacebook();
                        final boolean supportsOffline = chatItem.getAccount().getProvider().getSupportsOffline();
                        final boolean messagingSupported = MessagingSupport.isMessagingSupported();
                        // An offline contact on a provider without offline messages can still be
                        // reached by SMS when messaging is supported. That is the smsOnly case,
                        // which adds a Send Text Message entry and removes the Chat key.
                        final boolean smsOnly = (messagingSupported && !supportsOffline && chatItem.getPresence() == ContactStatus.OFFLINE);
                        // There are nine possible entries, six of them conditional. Example:
                        // failedAccount false, smsOnly false, messaging supported, minimize off,
                        // block allowed and no conference give 9 minus 4, which is 5 entries: View
                        // Profile, Block, Delete, SMS a Friend and Quit.
                        int n2 = 9;
                        if (!failedAccount) {
                            n2--;
                        }
                        if (!smsOnly) {
                            n2--;
                        }
                        if (!messagingSupported) {
                            n2--;
                        }
                        if (!canMinimize) {
                            n2--;
                        }
                        if (!canBlock) {
                            n2--;
                        }
                        if (!canConference) {
                            n2--;
                        }
                        final ComponentEvent[] array2 = new ComponentEvent[n2];
                        // The index starts at 1 because View Profile always occupies slot 0, and
                        // smsOnly puts its entry at index 1 before the other optional entries.
                        int n3 = 1;
                        array2[0] = new ComponentEvent(this, 26, this.strings.getTranslationOrKey("%TXT_VIEW_PROFILE%"), chatItem);
                        if (smsOnly) {
                            ++n3;
                            array2[1] = new ComponentEvent(this, 96, this.strings.getTranslationOrKey("%TXT_SEND_TEXT_MESSAGE%"), chatItem);
                        }
                        if (canConference) {
                            array2[n3++] = new ComponentEvent(this, 31, this.strings.getTranslationOrKey("%TXT_STARTCONFERENCE%"));
                        }
                        if (failedAccount) {
                            array2[n3++] = new ComponentEvent(this, 33, this.strings.getTranslationOrKey("%TXT_ADD_BUDDY%"));
                        }
                        if (canBlock) {
                            // The label reads Unblock when the item's isSelected() is true and
                            // Block otherwise. The item itself travels with the event.
                            array2[n3++] = new ComponentEvent(this, 35, this.strings.getTranslationOrKey(chatItem.isSelected() ? "%TXT_UNBLOCK%" : "%TXT_BLOCK%"), chatItem);
                        }
                        array2[n3++] = new ComponentEvent(this, 34, this.strings.getTranslationOrKey("%TXT_DELETE%"), chatItem);
                        if (messagingSupported) {
                            array2[n3++] = new ComponentEvent(this, 46, this.strings.getTranslationOrKey("%TXT_SMSAFRIEND%"));
                        }
                        if (canMinimize) {
                            array2[n3++] = new ComponentEvent(this, 57, this.strings.getTranslationOrKey("%TXT_MINIMIZE%"));
                        }
                        array2[n3] = new ComponentEvent(this, 3, this.strings.getTranslationOrKey("%TXT_QUIT%"));
                        this.softKeys.setLabel(0, this.strings.getTranslationOrKey("%TXT_OPTIONS%"), -1, array2);
                        // For an offline contact, Chat appears with a two-entry submenu when both
                        // messaging and offline messages are supported. Without messaging support,
                        // Chat appears only if the provider supports offline messages. For an
                        // online contact, Chat appears plainly, and in the smsOnly case it does
                        // not appear at all.
                        boolean showChat = false;
                        ComponentEvent[] array3 = null;
                        if (!smsOnly) {
                            if (chatItem.getPresence() == ContactStatus.OFFLINE) {
                                if (messagingSupported && supportsOffline) {
                                    showChat = true;
                                    array3 = new ComponentEvent[] { new ComponentEvent(this, 78, this.strings.getTranslationOrKey("%TXT_SEND_OFFLINE_MESSAGE%"), chatItem), new ComponentEvent(this, 96, this.strings.getTranslationOrKey("%TXT_SEND_TEXT_MESSAGE%"), chatItem) };
                                }
                                else {
                                    showChat = supportsOffline;
                                }
                            }
                            else {
                                showChat = true;
                            }
                        }
                        if (showChat) {
                            this.softKeys.setLabel(1, this.strings.getTranslationOrKey("%TXT_CHAT%"), -1, array3);
                        }
                    }
                    else {
                        this.softKeys.setLabel(0, this.strings.getTranslationOrKey("%TXT_QUIT%"), 3, null);
                    }
                    // Every tree branch except the highlighted-ticker case ends with Settings in
                    // slot 2.
                    this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_SETTINGS%"), 14, null);
                    break;
                }
                // Slot 1 reads Download while the emoticon panel is enabled. Otherwise it reads
                // Insert when the panel's value is null and Send when the panel has one.
                if (this.isContactsScreenShowing("emoselect")) {
                    final EmoticonPanel emoticonPanel;
                    if ((emoticonPanel = (EmoticonPanel) this.findContactsItem("emoselect")).isEnabled()) {
                        this.softKeys.setLabel(1, this.strings.getTranslationOrKey("%TXT_DOWNLOAD%"), -1, null);
                    }
                    else {
                        this.softKeys.setLabel(1, this.strings.getTranslationOrKey((emoticonPanel.getValue() == null) ? "%TXT_INSERT%" : "%TXT_SEND%"), 16, null);
                    }
                    this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_CANCEL%"), 17, null);
                    break;
                }
                if (this.isContactsScreenShowing("quicktexts")) {
                    // When quicktexts was opened from settings, it offers only Edit and Back. From
                    // a chat, it adds Insert in slot 1 and moves Edit to slot 0.
                    if (this.previousScreen == 2) {
                        this.softKeys.setLabel(1, this.strings.getTranslationOrKey("%TXT_EDIT%"), 80, null);
                        this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_BACK%"), 25, null);
                        break;
                    }
                    this.softKeys.setLabel(0, this.strings.getTranslationOrKey("%TXT_EDIT%"), 80, null);
                    this.softKeys.setLabel(1, this.strings.getTranslationOrKey("%TXT_INSERT%"), 24, null);
                    this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_BACK%"), 25, null);
                    break;
                }
                else if (this.isContactsScreenShowing("profile")) {
                    this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_BACK%"), 27, null);
                    break;
                }
                else if (this.isContactsScreenShowing("add_buddy")) {
                    // Add appears only once the username field holds at least one character.
                    if (((TextInputField) this.findContactsItem("add_buddy").findChild("username")).getValue().length() > 0) {
                        this.softKeys.setLabel(0, this.strings.getTranslationOrKey("%TXT_ADD%"), 20, null);
                    }
                    this.softKeys.setLabel(1, this.strings.getTranslationOrKey("%TXT_EDIT%"), -1, null);
                    this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_CANCEL%"), 21, null);
                    break;
                }
                else {
                    if (this.isContactsScreenShowing("invite_buddy")) {
                        if (this.findContactsItem("invite_buddy").getChildren().size() > 0) {
                            // b4 records any checked box. b5 records a checked box that also has
                            // auto-scroll set, which setFocus gives to the focused view, so the
                            // middle key reads Unselect for that box.
                            boolean b4 = false;
                            boolean b5 = false;
                            final Enumeration elements = this.findContactsItem("invite_buddy").getChildren().elements();
                            while (elements.hasMoreElements()) {
                                final Object nextElement;
                                final CheckBox checkBox;
                                if ((nextElement = elements.nextElement()) instanceof CheckBox && (checkBox = (CheckBox) nextElement).isChecked()) {
                                    b4 = true;
                                    if (checkBox.isAutoScroll()) {
                                        b5 = true;
                                    }
                                }
                            }
                            if (b4) {
                                this.softKeys.setLabel(0, this.strings.getTranslationOrKey("%TXT_INVITE%"), 36, null);
                            }
                            if (this.focusedView instanceof CheckBox) {
                                this.softKeys.setLabel(1, this.strings.getTranslationOrKey(b5 ? "%TXT_UNSELECT%" : "%TXT_SELECT%"), -1, null);
                            }
                        }
                        this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_CANCEL%"), 37, null);
                        break;
                    }
                    if (this.isContactsScreenShowing("send_sms")) {
                        this.softKeys.setLabel(0, this.strings.getTranslationOrKey("%TXT_SEND%"), 97, null);
                        if (this.focusedView instanceof TextInputField && ((TextInputField) this.focusedView).isEditable()) {
                            this.softKeys.setLabel(1, this.strings.getTranslationOrKey("%TXT_EDIT%"), -1, null);
                        }
                        this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_CANCEL%"), 98, null);
                        break;
                    }
                    final MarkupTextItem tabPage;
                    // Past the named pages, the selected tab of screen 0 is a chat. Its user data
                    // is the Conversation that addChat attached to it.
                    final Conversation conversation = (Conversation) (tabPage = this.contactsContainer.getSelected()).getUserData();
                    // While the tab shows the conversation's info items instead of its messages,
                    // only Back is offered.
                    if (tabPage.getItems() == conversation.getInfoItems()) {
                        this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_BACK%"), 42, null);
                        break;
                    }
                    final boolean b6 = conversation.getParticipants().size() > 1;
                    final boolean a2 = conversation.getAccount().getProvider().canSendNudge(b6);
                    final boolean b7 = conversation.getAccount().getProvider().isMsn();
                    final boolean b8 = this.app.isVideoCaptureSupported() && !b6;
                    final boolean directInput = this.app.getProfile().isDirectInput();
                    // Four entries are always present: Insert Emoticon, Insert Quicktext, one of
                    // Participants, Add Buddy or Profile, and Close Chat. Up to four more are
                    // added for non-direct input, nudge, MSN and image sending. Example: no direct
                    // input and nudge allowed on a non-MSN one-to-one chat without video gives 4
                    // plus 2, which is 6 entries.
                    final ComponentEvent[] array4 = new ComponentEvent[4 + ((!directInput) ? 1 : 0) + (a2 ? 1 : 0) + (b7 ? 1 : 0) + (b8 ? 1 : 0)];
                    int n4 = 0;
                    if (!directInput) {
                        ++n4;
                        array4[0] = new ComponentEvent(this, 22, this.strings.getTranslationOrKey("%TXT_CHAT%"));
                    }
                    if (a2) {
                        array4[n4++] = new ComponentEvent(this, 30, this.strings.getTranslationOrKey("%TXT_SEND_NUDGE%"));
                    }
                    if (b8) {
                        final ChatItem owner = conversation.getBuddy();
                        array4[n4++] = new ComponentEvent(this, 90, this.strings.getTranslationOrKey("%TXT_SEND_IMAGE%"), owner);
                    }
                    array4[n4++] = new ComponentEvent(this, 29, this.strings.getTranslationOrKey("%TXT_INSERT_EMOTICON%"));
                    array4[n4++] = new ComponentEvent(this, 40, this.strings.getTranslationOrKey("%TXT_INSERT_QUICKTEXT%"));
                    if (b6) {
                        array4[n4++] = new ComponentEvent(this, 41, this.strings.getTranslationOrKey("%TXT_VIEW_PARTICIPANTS%"));
                    }
                    else {
                        final ChatItem owner2;
                        if ((owner2 = conversation.getBuddy()) == null) {
                            array4[n4++] = new ComponentEvent(this, 33, this.strings.getTranslationOrKey("%TXT_ADD_BUDDY%"), conversation);
                        }
                        else {
                            array4[n4++] = new ComponentEvent(this, 26, this.strings.getTranslationOrKey("%TXT_VIEW_PROFILE%"), owner2);
                        }
                    }
                    if (b7) {
                        if (b6) {
                            array4[n4++] = new ComponentEvent(this, 31, this.strings.getTranslationOrKey("%TXT_INVITE%"));
                        }
                        else {
                            array4[n4++] = new ComponentEvent(this, 31, this.strings.getTranslationOrKey("%TXT_STARTCONFERENCE%"));
                        }
                    }
                    array4[n4] = new ComponentEvent(this, 32, this.strings.getTranslationOrKey("%TXT_CLOSE_CHAT%"));
                    this.softKeys.setLabel(0, this.strings.getTranslationOrKey("%TXT_OPTIONS%"), -1, array4);
                    // A focused image line that has no image yet turns slot 1 into Download.
                    // Otherwise slot 1 is Send for an unlocked direct-input form and Chat in all
                    // other cases.
                    if (this.focusedView instanceof ChatImageLine && !((ChatImageLine) this.focusedView).hasImage()) {
                        this.softKeys.setLabel(1, this.strings.getTranslationOrKey("%TXT_DOWNLOAD%"), 95, null);
                    }
                    else if (directInput && tabPage instanceof DirectInputForm && !((DirectInputForm) tabPage).getDirectInput().isLocked()) {
                        this.softKeys.setLabel(1, this.strings.getTranslationOrKey("%TXT_SEND%"), 23, null);
                    }
                    else {
                        this.softKeys.setLabel(1, this.strings.getTranslationOrKey("%TXT_CHAT%"), 22, null);
                    }
                    // With direct input, slot 2 is Delete. Otherwise MSN chats get Invite for
                    // group chats and Conference for one-to-one chats, and other chats leave slot
                    // 2 empty.
                    if (this.app.getProfile().isDirectInput()) {
                        this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_DELETE%"), 103, null);
                        break;
                    }
                    if (b7) {
                        if (b6) {
                            this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_INVITE%"), 31, null);
                            break;
                        }
                        this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_CONFERENCE%"), 31, null);
                    }
                    break;
                }
            }
            case 3: {
                this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_BACK%"), 102, null);
                break;
            }
            case 2: {
                if (this.isSettingsScreenShowing("settings_accounts_main")) {
                    final Contact selectedSession;
                    // With no session selected, slot 1 reads Edit when an account row is selected
                    // and Add otherwise. In both cases slot 0 is Quit.
                    if ((selectedSession = this.settingsAccountsPanel.getSelectedSession()) == null) {
                        if (this.settingsAccountsPanel.isAccountSelected()) {
                            this.softKeys.setLabel(0, this.strings.getTranslationOrKey("%TXT_QUIT%"), 3, null);
                            this.softKeys.setLabel(1, this.strings.getTranslationOrKey("%TXT_EDIT%"), -1, null);
                        }
                        else {
                            this.softKeys.setLabel(0, this.strings.getTranslationOrKey("%TXT_QUIT%"), 3, null);
                            this.softKeys.setLabel(1, this.strings.getTranslationOrKey("%TXT_ADD%"), -1, null);
                        }
                    }
                    else if (selectedSession.getProvider() == ChatNetwork.unknown) {
                        this.softKeys.setLabel(0, this.strings.getTranslationOrKey("%TXT_QUIT%"), 3, null);
                        this.softKeys.setLabel(1, this.strings.getTranslationOrKey("%TXT_EDIT%"), -1, null);
                    }
                    else {
                        // The options hold exactly two entries: Connect or Sign Out, chosen by
                        // isOnline(), and Delete. The user name is appended in brackets, so a user
                        // named demo yields the translated Connect text followed by " [demo]".
                        final ComponentEvent[] array5 = new ComponentEvent[2];
                        if (!selectedSession.isOnline()) {
                            array5[0] = new ComponentEvent(this, 75, new StringBuffer().append(this.strings.getTranslationOrKey("%TXT_CONNECT%")).append(" [").append(selectedSession.getUserName()).append("]").toString());
                        }
                        else {
                            array5[0] = new ComponentEvent(this, 76, new StringBuffer().append(this.strings.getTranslationOrKey("%TXT_SIGNOUT%")).append(" [").append(selectedSession.getUserName()).append("]").toString());
                        }
                        array5[1] = new ComponentEvent(this, 67, this.strings.getTranslationOrKey("%TXT_DELETE%"));
                        this.softKeys.setLabel(0, this.strings.getTranslationOrKey("%TXT_OPTIONS%"), -1, array5);
                        // Edit is withheld while the session status is 1 or 4.
                        if (selectedSession.getStatus() != 1 && selectedSession.getStatus() != 4) {
                            this.softKeys.setLabel(1, this.strings.getTranslationOrKey("%TXT_EDIT%"), -1, null);
                        }
                    }
                }
                else {
                    if (this.isSettingsScreenShowing("aboutpanel")) {
                        this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_BACK%"), 102, null);
                        break;
                    }
                    if (this.isSettingsScreenShowing("edit_presence")) {
                        this.softKeys.setLabel(0, this.strings.getTranslationOrKey("%TXT_OK%"), 71, null);
                        this.updateMiddleSoftKey();
                        this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_CANCEL%"), 72, null);
                        break;
                    }
                    if (this.isSettingsScreenShowing("edit_network")) {
                        this.softKeys.setLabel(0, this.strings.getTranslationOrKey("%TXT_OK%"), 74, null);
                        this.updateMiddleSoftKey();
                        this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_CANCEL%"), 72, null);
                        break;
                    }
                    if (this.isSettingsScreenShowing("edit_ralnerex")) {
                        this.softKeys.setLabel(0, this.strings.getTranslationOrKey("%TXT_OK%"), 12, null);
                        this.updateMiddleSoftKey();
                        this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_CANCEL%"), 13, null);
                        break;
                    }
                    if (this.isSettingsScreenShowing("nw_not_sup")) {
                        this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_OK%"), 82, null);
                        break;
                    }
                    if (this.isSettingsScreenShowing("addaccount_ea")) {
                        this.softKeys.setLabel(0, this.strings.getTranslationOrKey("%TXT_SIGNIN%"), 64, null);
                        if (this.focusedView instanceof DropDown || this.focusedView instanceof CheckBox) {
                            this.softKeys.setLabel(1, this.strings.getTranslationOrKey("%TXT_CHANGE%"), -1, null);
                        }
                        else if (this.focusedView instanceof TextInputField) {
                            this.softKeys.setLabel(1, this.strings.getTranslationOrKey("%TXT_EDIT%"), -1, null);
                        }
                        this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_CANCEL%"), 69, null);
                        break;
                    }
                    // Settings pages without a dedicated branch get Quit, a middle key chosen by
                    // the focused item's type or name, and the Save key added after this block.
                    this.softKeys.setLabel(0, this.strings.getTranslationOrKey("%TXT_QUIT%"), 3, null);
                    if (this.focusedView instanceof DropDown || this.focusedView instanceof CheckBox) {
                        this.softKeys.setLabel(1, this.strings.getTranslationOrKey("%TXT_CHANGE%"), -1, null);
                    }
                    else if (this.focusedView instanceof TextInputField) {
                        this.softKeys.setLabel(1, this.strings.getTranslationOrKey("%TXT_EDIT%"), -1, null);
                    }
                    else if (this.focusedView instanceof WrappedTextItem && this.focusedView.toString().equals("about")) {
                        this.softKeys.setLabel(1, this.strings.getTranslationOrKey("%TXT_OPEN%"), -1, null);
                    }
                    else if (this.focusedView instanceof WrappedTextItem && this.focusedView.toString().equals("edit_quicktexts")) {
                        this.softKeys.setLabel(1, this.strings.getTranslationOrKey("%TXT_EDIT%"), -1, null);
                    }
                    else if (this.focusedView instanceof PictureLabel && ((PictureLabel) this.focusedView).isSelected()) {
                        this.softKeys.setLabel(1, this.strings.getTranslationOrKey("%TXT_CHANGE%"), -1, null);
                    }
                }
                // This Save key is reached by the accounts page and by the generic settings pages.
                // The named pages above break out earlier and keep their own slot 2.
                this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_SAVE%"), 19, null);
                break;
            }
            // The sign-up page (index 10) combines an options menu with a middle key taken from
            // the focused field.
            case 10: {
                this.softKeys.setLabel(0, this.strings.getTranslationOrKey("%TXT_OPTIONS%"), -1, new ComponentEvent[] { new ComponentEvent(this, 101, this.strings.getTranslationOrKey("%TXT_SKIP_IF_MEMBER%")), new ComponentEvent(this, 45, this.strings.getTranslationOrKey("%TXT_ABOUT%")), new ComponentEvent(this, 3, this.strings.getTranslationOrKey("%TXT_QUIT%")) });
                this.updateMiddleSoftKey();
                break;
            }
            case 11: {
                this.softKeys.setLabel(0, this.strings.getTranslationOrKey("%TXT_OPTIONS%"), -1, new ComponentEvent[] { new ComponentEvent(this, 62, this.strings.getTranslationOrKey("%TXT_EA_SIGNUP%")), new ComponentEvent(this, 86, this.strings.getTranslationOrKey("%TXT_FORGOTPW%")), new ComponentEvent(this, 45, this.strings.getTranslationOrKey("%TXT_ABOUT%")), new ComponentEvent(this, 3, this.strings.getTranslationOrKey("%TXT_QUIT%")) });
                this.updateMiddleSoftKey();
                this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_SIGNIN%"), 65, null);
                break;
            }
            case 12: {
                this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_CANCEL%"), 70, null);
                break;
            }
            case 13: {
                this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_CANCEL%"), 73, null);
                break;
            }
            case 15: {
                this.softKeys.setLabel(0, this.strings.getTranslationOrKey("%TXT_QUIT%"), 54, null);
                this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_BACK%"), 85, null);
                break;
            }
            case 16: {
                this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_CANCEL%"), 87, null);
                this.softKeys.setLabel(1, this.strings.getTranslationOrKey("%TXT_SNAP%"), 93, null);
                break;
            }
            case 18: {
                this.softKeys.setLabel(1, this.strings.getTranslationOrKey("%TXT_YES%"), 88, null);
                this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_CANCEL%"), 89, null);
                break;
            }
            case 20: {
                this.softKeys.setLabel(0, this.strings.getTranslationOrKey("%TXT_GOTO%"), 50, null);
                this.softKeys.setLabel(1, this.strings.getTranslationOrKey("%TXT_RETRY%"), 47, null);
                this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_QUIT%"), 54, null);
                break;
            }
            case 21: {
                this.softKeys.setLabel(1, this.strings.getTranslationOrKey("%TXT_SNAP%"), 91, null);
                this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_CANCEL%"), 92, null);
                break;
            }
            case 4: {
                this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_BACK%"), 39, null);
                break;
            }
            case 6: {
                this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_CANCEL%"), 48, null);
                break;
            }
            case 8: {
                this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_CANCEL%"), 52, null);
                break;
            }
            case 7: {
                this.softKeys.setLabel(0, this.strings.getTranslationOrKey("%TXT_OK%"), 51, null);
                this.softKeys.setLabel(1, this.strings.getTranslationOrKey("%TXT_CHANGE%"), -1, null);
                break;
            }
            case 19: {
                this.softKeys.setLabel(0, this.strings.getTranslationOrKey("%TXT_QUIT%"), 3, null);
                this.updateMiddleSoftKey();
                break;
            }
            case 24: {
                this.softKeys.setLabel(0, this.strings.getTranslationOrKey("%TXT_LEFTKEY%"), 104, null);
                break;
            }
            case 25: {
                this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_RIGHTKEY%"), 105, null);
                break;
            }
            case 22: {
                this.softKeys.setLabel(2, this.strings.getTranslationOrKey("%TXT_NEXT%"), 62, null);
                break;
            }
            case 23: {
                this.softKeys.setLabel(1, this.strings.getTranslationOrKey("%TXT_OK%"), 107, null);
                break;
            }
            default: {
                break;
            }
        }
        // This runs for every screen that reached the switch, so an Advertisable focus replaces
        // whatever slot 1 held with the ad label.
        if (this.focusedView instanceof Advertisable) {
            this.softKeys.setLabel(1, this.strings.getTranslationOrKey("%TXT_VISITAD%"), 106, null);
        }
    }

    public final void toggleMenu(final SelectableMenu selectableMenu) {
        this.overlayMenu.toggleMenu(selectableMenu);
    }

    /**
     * Shows the contacts page unless screen 0 is already current. When app.allAccountsOk() returns
     * true, it opens the settings accounts tab with the "all_accounts_disabled" alert instead of
     * the contacts.
     */
    public final void showContacts() {
        if (this.currentScreen == 0) {
            return;
        }
        if (this.app.allAccountsOk()) {
            if (this.currentScreen != 2) {
                this.switchScreen(2, false);
            }
            final TabBar tabBar;
            (tabBar = (TabBar) this.screens[2].getRoot()).selectTab(tabBar.findTab("settings_accounts"));
            this.overlayMenu.showAlert(new AlertPanel("all_accounts_disabled", "ALLDISABLED", 0, this.app.getEventHandler(), null));
            return;
        }
        // The contact tree is built on first use, after the session's profile may have been
        // loaded.
        if (this.contactsTree == null) {
            this.initContactsTree();
        }
        final TabContainer tabContainer;
        if ((tabContainer = (TabContainer) ((TabBar) this.screens[0].getRoot()).findTab("contactstree")) != null) {
            tabContainer.selectTabByName("contactstree_main");
            ((TabBar) this.screens[0].getRoot()).selectTab(tabContainer);
        }
        // The switch must come first, because setFocus accepts only views inside the current
        // screen's root.
        this.switchScreen(0, false);
        this.setFocus(tabContainer.refreshSelection());
    }

    public final void showSignInScreen(final int n, final boolean b) {
        // When the sign-in screen is not already current, a submitted form field that loses focus
        // in this switch is not validated.
        if (11 != this.currentScreen && this.focusedView instanceof FormField && ((FormField) this.focusedView).isSubmitted()) {
            this.skipCommit = true;
        }
        // Pending sign-up validation is cleared and overlays are closed, so the sign-in page
        // starts without earlier signup state.
        SignupValidator.clearPending();
        this.switchScreen(11, true);
    }

    /**
     * Stores the outgoing focus in the outgoing page, records the previous index and lays out the
     * new page between the ticker and the soft-key bar before restoring that page's remembered
     * focus. When b is true, all overlays are closed first.
     */
    public final void switchScreen(final int n, final boolean b) {
        if (b) {
            this.overlayMenu.closeAll();
        }
        // The outgoing page remembers its focus, so returning to that screen later restores the
        // same item.
        if (this.currentScreen >= 0 && this.focusedView != null) {
            this.screens[this.currentScreen].setCurrent(this.focusedView);
        }
        this.previousScreen = this.currentScreen;
        this.currentScreen = n;
        // Screen 1 is shown as the chat panel through the Display. currentScreen becomes 1, but
        // activeView, the ticker and focus stay as they were.
        if (n == 1) {
            Display.getDisplay(AppMIDlet.getInstance()).setCurrent(this.chatPanel);
            return;
        }
        final PageConfig pageConfig = this.screens[n];
        // Pages whose title is hidden disable the ticker, which also turns off its pointer
        // handling and painting.
        this.inputBar.setEnabled(pageConfig.isTitleVisible());
        this.inputBar.setText(pageConfig.getTitle());
        this.activeView = pageConfig.getRoot();
        this.activeView.originX = 0;
        this.activeView.setX(0);
        this.activeView.setY(this.inputBar.getHeight());
        this.activeView.setWidth(Clock.getScreenWidth());
        // The page height is the space left between the ticker and the soft-key bar. For example,
        // 320 pixels minus a 30-pixel ticker minus a 40-pixel bar leaves 250.
        this.activeView.setHeight(Clock.getScreenHeight() - this.inputBar.getHeight() - this.softKeys.getBarHeight());
        this.activeView.layoutChildren();
        this.setFocus(pageConfig.getCurrent());
    }

    /**
     * Selects the named inner page inside the named settings tab, switches to screen 2 with
     * overlays closed, and then focuses that page's current selection.
     */
    public final void openSettingsPage(final String s, final String s2) {
        final TabContainer tabContainer;
        if ((tabContainer = (TabContainer) ((TabBar) this.screens[2].getRoot()).findTab(s)) != null) {
            tabContainer.selectTabByName(s2);
            ((TabBar) this.screens[2].getRoot()).selectTab(tabContainer);
        }
        this.switchScreen(2, true);
        this.setFocus(tabContainer.refreshSelection());
    }

    /**
     * Selects an inner page in a screen 0 tab. Only when b is true does it also bring that tab
     * forward, switch to screen 0 and focus the selection; otherwise the change waits until that
     * tab is shown.
     */
    public final void selectContactsPage(final String s, final String s2, final boolean b) {
        final TabContainer tabContainer;
        if ((tabContainer = (TabContainer) ((TabBar) this.screens[0].getRoot()).findTab(s)) != null) {
            tabContainer.selectTabByName(s2);
            if (b) {
                ((TabBar) this.screens[0].getRoot()).selectTab(tabContainer);
            }
        }
        if (b) {
            this.switchScreen(0, true);
            this.setFocus(tabContainer.refreshSelection());
        }
    }

    /**
     * Registers a new Conversation and adds its tab to screen 0, with b passed to addTab, and
     * returns the tab that addMessage and findChat later use. contactsContainer must already
     * exist, which initContactsTree ensures.
     */
    public final MarkupTextItem addChat(final String s, final Contact account, final String s2, final boolean b) {
        final Conversation conversation = new Conversation(s, account, s2);
        this.chats.addElement(conversation);
        this.contactsContainer.addTab(conversation.getTab(), b);
        this.contactsContainer.layoutChildren();
        return conversation.getTab();
    }

    /**
     * Points contactsContainer at screen 0's root, builds the tree and applies the profile's
     * grouping, sort and hide-offline options when a profile exists. It then leaves the container
     * holding only the contacts tab with the new tree.
     */
    public final void initContactsTree() {
        this.contactsContainer = (TabBar) this.screens[0].getRoot();
        this.contactsTree = new ContactListCanvas("contactstree_main", this.app.getEventHandler());
        if (this.app.getProfile() != null) {
            this.contactsTree.applyOptionsQuietly(this.app.getProfile().getGroupMode(), this.app.getProfile().getSortMode(), this.app.getProfile().isHideOffline());
        }
        final TabContainer tabContainer;
        (tabContainer = (TabContainer) this.contactsContainer.findTab("contactstree")).replaceTab(this.contactsTree);
        this.contactsTree.setAutoScroll(true);
        this.contactsContainer.clearTabs();
        this.contactsContainer.addTab(tabContainer, false);
        this.screens[0].setCurrent(this.contactsTree);
        // Focus is set directly, without setFocus, and only while the contacts page is already
        // showing.
        if (this.isContactsScreenShowing("contactstree_main")) {
            this.focusedView = this.contactsTree;
        }
    }

    public final MarkupTextItem findChat(final Contact account, final String str) {
        MarkupTextItem tabPage = null;
        final Enumeration elements = this.chats.elements();
        while (elements.hasMoreElements()) {
            final Conversation conversation = (Conversation) elements.nextElement();
            final String name;
            // A match needs the very same account object and a case-insensitive equality with the
            // conversation's name, or with its key when the name is null. Searching for "Bob"
            // finds a conversation named "bob" on that account.
            if (account == conversation.getAccount() && (name = ((conversation.getName() == null) ? conversation.getKey() : conversation.getName())).toLowerCase().equals(str.toLowerCase())) {
                tabPage = conversation.getTab();
                break;
            }
        }
        return tabPage;
    }

    protected final void onShow() {
        if (this.contactsContainer != null) {
            this.contactsContainer.notifySelection();
        }
    }

    /**
     * The method always returns false. Soft keys, the overlay, the about-panel counter, the ticker
     * highlight, a direct-input chat and then the focused view get the key in that order. When the
     * focused view passes it on, arrow keys move focus and other keys go to a TabBar root or
     * trigger the centre soft key.
     */
    @Override
    protected final boolean handleKey(final int keyCode, final int gameAction) {
        synchronized (this.paintLock) {
            // This is computed before the soft keys or the overlay can change the screen or the
            // selected tab.
            final boolean directInputChat = this.app.getProfile().isDirectInput() && this.currentScreen == 0 && this.contactsContainer.getSelected() instanceof DirectInputForm;
            // A false result from the soft-key bar or the overlay stops all further handling of
            // this key.
            if (!this.softKeys.handleKey(keyCode)) {
                return false;
            }
            if (!this.overlayMenu.handleKey(keyCode, gameAction)) {
                return false;
            }
            // Pressing '#' three times on the about panel toggles the connection details
            if (this.isSettingsScreenShowing("aboutpanel") && keyCode == Canvas.KEY_POUND) {
                ++this.aboutTapCount;
                // Every '#' on the about panel counts, and only each third press toggles. The
                // counter is not reset when the panel is left, so earlier presses still count.
                if (this.aboutTapCount == 3) {
                    this.aboutTapCount = 0;
                    final WrappedTextItem textBlock = (WrappedTextItem) this.findSettingsItem("aboutpanel").findChild("text");
                    String text;
                    if (this.aboutText != null) {
                        text = this.aboutText;
                        this.aboutText = null;
                    }
                    else {
                        this.aboutText = textBlock.getText();
                        // The appended details label connection mode 2 as SOCKET and any other
                        // mode as HTTP, followed by the server host and port.
                        text = new StringBuffer().append(this.aboutText).append("\n\nConnection: ").append((this.app.getConnection().getMode() == 2) ? "SOCKET" : "HTTP").append("\nServer: ").append(this.app.getConnection().getServerHost()).append(":").append(this.app.getConnection().getServerPort()).toString();
                    }
                    textBlock.setText(text);
                    this.findSettingsItem("aboutpanel").layoutChildren();
                }
            }
            // On the contact tree, UP from the top row and DOWN from the bottom row move into the
            // highlighted ticker, and UP or DOWN while highlighted move back into the tree. Any
            // other key while highlighted goes to the ticker.
            if (this.focusedView == this.contactsTree) {
                if (gameAction == Canvas.UP) {
                    if (this.inputBar.isHighlighted()) {
                        this.inputBar.setHighlighted(false);
                        this.contactsTree.setAutoScroll(true);
                        this.contactsTree.selectLast();
                        this.updateSoftKeys();
                        return false;
                    }
                    if (this.contactsTree.isAtTop()) {
                        this.inputBar.setHighlighted(true);
                        this.contactsTree.setAutoScroll(false);
                        this.updateSoftKeys();
                        return false;
                    }
                }
                else if (gameAction == Canvas.DOWN) {
                    if (this.inputBar.isHighlighted()) {
                        this.inputBar.setHighlighted(false);
                        this.contactsTree.setAutoScroll(true);
                        this.contactsTree.resetToTop();
                        this.updateSoftKeys();
                        return false;
                    }
                    if (this.contactsTree.isAtBottom()) {
                        this.inputBar.setHighlighted(true);
                        this.contactsTree.resetToTop();
                        this.contactsTree.setAutoScroll(false);
                        this.updateSoftKeys();
                        return false;
                    }
                }
                else if (this.inputBar.isHighlighted()) {
                    this.inputBar.handleKey(gameAction);
                    return false;
                }
            }
            if (directInputChat && !this.contactsContainer.getSelected().handleKey(keyCode, gameAction)) {
                return false;
            }
            // The focused view returns true when it did not use the key itself, which lets the
            // canvas move focus or pass the key on.
            if (this.focusedView != null && this.focusedView.handleKey(keyCode, gameAction)) {
                if ((gameAction == Canvas.UP || gameAction == Canvas.DOWN) && this.focusedView != null) {
                    UiContainer nextFocusable = this.focusedView;
                    // Focus wraps around the page on every screen except sign-up (index 10).
                    final boolean wrap = this.currentScreen != 10;
                    // The empty loop walks previous or next focusable items, skipping disabled or
                    // invisible ones, and stops either at the first usable item or on returning to
                    // the focused view.
                    while ((nextFocusable = ((gameAction == Canvas.UP) ? nextFocusable.previousFocusable(wrap) : nextFocusable.nextFocusable(wrap))) != this.focusedView && (!nextFocusable.isEnabled() || !nextFocusable.isVisible())) {
                    }
                    if (nextFocusable != null) {
                        if (gameAction == Canvas.UP) {
                            // Moving up skips validation of the field being left, while moving
                            // down validates it in setFocus.
                            this.skipCommit = true;
                        }
                        this.setFocus(nextFocusable);
                    }
                }
                // TabBar roots, such as screens 0 and 2, get the key as well, so that the tab
                // strip can react to it.
                if (this.currentScreen != -1 && this.screens[this.currentScreen].getRoot() instanceof TabBar) {
                    this.screens[this.currentScreen].getRoot().handleKey(keyCode, gameAction);
                }
                else if (gameAction == Canvas.FIRE) {
                    this.softKeys.activateCenter();
                    return false;
                }
            }
            return false;
        }
    }

    /**
     * Moves focus without validating the field being left. movingDown is not consulted.
     */
    public final void focusWithoutValidation(final UiContainer uiContainer, final boolean movingDown) {
        this.skipCommit = true;
        this.setFocus(uiContainer);
    }

    /**
     * Changes focus only to a non-null, visible view inside the current screen's root that differs
     * from the current focus. Whether or not focus moves, the soft keys are rebuilt.
     */
    public final void setFocus(final UiContainer uiContainer) {
        final UiContainer root = (this.currentScreen != -1) ? this.screens[this.currentScreen].getRoot() : null;
        if (uiContainer != null && uiContainer != this.focusedView && uiContainer.isVisible() && root != null && root.containsDescendant(uiContainer)) {
            if (this.focusedView != null) {
                // The old view loses auto-scroll and the new one gains it. updateSoftKeys reads
                // that flag on the invite page.
                this.focusedView.setAutoScroll(false);
                this.focusedView.scrollParentToSelf();
            }
            this.lastFocusedView = this.focusedView;
            this.focusedView = uiContainer;
            this.focusedView.setAutoScroll(true);
            this.focusedView.scrollParentToSelf();
            // Leaving a submitted FormField triggers its validation unless skipCommit asked to
            // skip it.
            if (!this.skipCommit && this.lastFocusedView instanceof FormField && ((FormField) this.lastFocusedView).isSubmitted()) {
                SignupValidator.validateField((FormField) this.lastFocusedView);
            }
            // skipCommit is cleared only after a real focus change, so a request that setFocus
            // rejects leaves the skip pending for the next change.
            this.skipCommit = false;
        }
        this.updateSoftKeys();
    }

    /**
     * Searches forward and wrapping from the page root for the first enabled and visible item,
     * then focuses it.
     */
    public final void focusNext() {
        if (this.currentScreen != -1) {
            final UiContainer root;
            UiContainer nextFocusable = root = this.screens[this.currentScreen].getRoot();
            while ((nextFocusable = nextFocusable.nextFocusable(true)) != root && (!nextFocusable.isEnabled() || !nextFocusable.isVisible())) {
            }
            if (nextFocusable != null) {
                this.setFocus(nextFocusable);
            }
        }
    }

    /**
     * Appends one message from sender o2 to the chat behind tabPage, picks its kind from whether
     * the same sender wrote the previous item, moves the tab's anchor when the reader should
     * follow, keeps at most 30 items and updates the chat panel if it is showing this
     * conversation.
     */
    public final void addMessage(final MarkupTextItem tabPage, final Object o, final Object o2) {
        final Conversation conversation = (Conversation) tabPage.getUserData();
        boolean b;
        if (MessengerSession.getInstance().getProfile().isDirectInput() || this.currentScreen != 0) {
            b = true;
        }
        else {
            // On screen 0 without direct input, the view follows the new message only if this tab
            // is not selected, has no parent node yet, or already rests on the last item, so a
            // reader scrolled up stays where they are.
            b = (this.contactsContainer.getSelected() != tabPage || tabPage.getParentNode() == null || tabPage.getParentNode() == conversation.getItems().lastElement());
        }
        Object o3 = null;
        // The previous sender is taken from the last item of the list that holds messages. When
        // the tab is showing other items, that is the conversation's own list.
        if (tabPage.getItems() == conversation.getItems()) {
            if (!tabPage.getItems().isEmpty()) {
                final Object lastElement;
                if ((lastElement = tabPage.getItems().lastElement()) instanceof MessageItem) {
                    o3 = ((MessageItem) lastElement).getUserData();
                }
            }
        }
        else if (!conversation.getItems().isEmpty()) {
            final Object lastElement2;
            if ((lastElement2 = conversation.getItems().lastElement()) instanceof MessageItem) {
                o3 = ((MessageItem) lastElement2).getUserData();
            }
        }
        int n;
        if (o2 instanceof String || o2 instanceof ChatItem) {
            // Kind 0 continues the same sender and kind 5 starts a new one; contacts use 3 and 4,
            // and any other sender type gets 7. Two strings in a row from the same ChatItem get 5
            // and then 0.
            n = ((o3 != o2) ? 5 : 0);
        }
        else if (o2 instanceof Contact) {
            n = ((o3 != o2) ? 4 : 3);
        }
        else {
            n = 7;
        }
        MessageItem messageItem;
        if (o instanceof Image) {
            messageItem = new ChatImageLine(this.app.getEventHandler(), conversation.getAccount().getProvider(), n, o2, -1L, (Image) o);
        }
        else {
            if (!(o instanceof String)) {
                return;
            }
            if (ChatImageLine.isFileMarker((String) o)) {
                final String s = (String) o;
                messageItem = new ChatImageLine(this.app.getEventHandler(), conversation.getAccount().getProvider(), n, o2, -1L, s.substring(s.indexOf("http://")));
            }
            else {
                messageItem = new MessageItem((String) o, this.app.getEventHandler(), conversation.getAccount().getProvider(), n, o2, -1L);
            }
        }
        // While the tab shows other items, the message goes into the conversation's list with its
        // parent set, so it is not laid out until the messages are shown again.
        if (tabPage.getItems() == conversation.getItems()) {
            tabPage.addChild(messageItem);
        }
        else {
            conversation.getItems().addElement(messageItem);
            messageItem.setParent(tabPage);
        }
        // When following, an enabled message becomes the tab's parent node and, on the selected
        // tab, the page's remembered focus and the live focus. A disabled message only scrolls to
        // the existing parent node.
        if (b) {
            if (messageItem.isEnabled()) {
                tabPage.setParentNode(messageItem);
                if (tabPage == this.contactsContainer.getSelected()) {
                    this.screens[0].setCurrent(messageItem);
                    if (this.currentScreen == 0 && tabPage.getItems() == conversation.getItems()) {
                        this.setFocus(messageItem);
                    }
                }
            }
            else {
                tabPage.getParentNode().scrollParentToSelf();
            }
        }
        // Only the oldest item is dropped. Its successor, now first, loses continuation kinds: 0
        // becomes 5 and 3 becomes 4. If the anchor was the dropped item, it moves to the new first
        // item.
        if (conversation.getItems().size() > 30) {
            final boolean b2 = tabPage.getParentNode() == conversation.getItems().firstElement();
            conversation.getItems().removeElementAt(0);
            final MessageItem messageItem2;
            if ((messageItem2 = (MessageItem) conversation.getItems().elementAt(0)).getKind() == 0) {
                messageItem2.setKind(5);
            }
            if (messageItem2.getKind() == 3) {
                messageItem2.setKind(4);
            }
            if (b2) {
                tabPage.setParentNode((UiContainer) conversation.getItems().firstElement());
                if (tabPage == this.contactsContainer.getSelected()) {
                    this.screens[0].setCurrent(tabPage.getParentNode());
                    if (this.currentScreen == 0 && tabPage.getItems() == conversation.getItems()) {
                        this.setFocus((UiContainer) conversation.getItems().firstElement());
                    }
                }
            }
        }
        tabPage.layoutChildren();
        // Both sides of the single '|' are evaluated, and each is guarded by its own null check on
        // the name. With no target, the key is compared with the chat panel conversation's name.
        if (this.currentScreen == 1 || this.isContactsScreenShowing("emoselect") || this.isContactsScreenShowing("quicktexts")) {
            boolean matches;
            if (this.chatPanel.getTarget() != null) {
                matches = (conversation.getName() == null && conversation.getKey().equals(this.chatPanel.getTarget()))
                        | (conversation.getName() != null && conversation.getName().equals(this.chatPanel.getTarget()));
            }
            else {
                matches = conversation.getKey().equals(this.chatPanel.getConversation().getName());
            }
            if (matches && o instanceof String) {
                this.chatPanel.setText((String) o);
            }
        }
    }

    /**
     * Works like addMessage but for offline delivery. It passes the extra long value n where
     * addMessage passes -1L, inserts a header before a new run of offline messages and does not
     * trim the list.
     */
    public final void addOfflineMessage(final MarkupTextItem tabPage, final Object o, final Object o2, final long n) {
        final Conversation conversation = (Conversation) tabPage.getUserData();
        // Unlike addMessage, direct input does not force following here.
        final boolean b = this.currentScreen != 0 || this.contactsContainer.getSelected() != tabPage || tabPage.getParentNode() == null || tabPage.getParentNode() == conversation.getItems().lastElement();
        MessageItem messageItem = null;
        if (tabPage.getItems() == conversation.getItems()) {
            final Object lastElement;
            if (!tabPage.getItems().isEmpty() && (lastElement = tabPage.getItems().lastElement()) instanceof MessageItem) {
                messageItem = (MessageItem) lastElement;
            }
        }
        else {
            final Object lastElement2;
            if (!conversation.getItems().isEmpty() && (lastElement2 = conversation.getItems().lastElement()) instanceof MessageItem) {
                messageItem = (MessageItem) lastElement2;
            }
        }
        // A header item with kind 6 is inserted unless the previous item already has kind 1 or 2.
        // messageItem still refers to the item before that header.
        if (messageItem == null || (messageItem.getKind() != 1 && messageItem.getKind() != 2)) {
            final MessageItem messageItem2 = new MessageItem(this.strings.getTranslationOrKey("%TXT_REC_OFFL%"), this.app.getEventHandler(), ChatNetwork.unknown, 6, null, -1L);
            if (tabPage.getItems() == conversation.getItems()) {
                tabPage.addChild(messageItem2);
            }
            else {
                conversation.getItems().addElement(messageItem2);
                messageItem2.setParent(tabPage);
            }
        }
        // With no previous item, the new message gets kind 2. If the previous item has kind 2,
        // that item becomes 1 and the new one takes 2. Any other previous item gives kind 1, and
        // senders that are neither String nor ChatItem get 7.
        int n2 = 1;
        if (!(o2 instanceof String) && !(o2 instanceof ChatItem)) {
            n2 = 7;
        }
        else if (messageItem == null || messageItem.getKind() == 2) {
            if (messageItem != null) {
                messageItem.setKind(1);
            }
            n2 = 2;
        }
        MessageItem messageItem3;
        if (o instanceof Image) {
            messageItem3 = new ChatImageLine(this.app.getEventHandler(), conversation.getAccount().getProvider(), n2, o2, n, (Image) o);
        }
        else {
            if (!(o instanceof String)) {
                return;
            }
            if (ChatImageLine.isFileMarker((String) o)) {
                final String s = (String) o;
                messageItem3 = new ChatImageLine(this.app.getEventHandler(), conversation.getAccount().getProvider(), n2, o2, n, s.substring(s.indexOf("http://")));
            }
            else {
                messageItem3 = new MessageItem((String) o, this.app.getEventHandler(), conversation.getAccount().getProvider(), n2, o2, n);
            }
        }
        if (tabPage.getItems() == conversation.getItems()) {
            tabPage.addChild(messageItem3);
        }
        else {
            conversation.getItems().addElement(messageItem3);
            messageItem3.setParent(tabPage);
        }
        // When following, the new item always becomes the anchor, even if it is disabled.
        if (b) {
            tabPage.setParentNode(messageItem3);
            if (tabPage == this.contactsContainer.getSelected()) {
                this.screens[0].setCurrent(messageItem3);
                if (this.currentScreen == 0 && tabPage.getItems() == conversation.getItems()) {
                    this.setFocus(messageItem3);
                }
            }
        }
        tabPage.layoutChildren();
        if (this.currentScreen == 1 || this.isContactsScreenShowing("emoselect") || this.isContactsScreenShowing("quicktexts")) {
            boolean matches;
            if (this.chatPanel.getTarget() != null) {
                matches = (conversation.getName() == null && conversation.getKey().equals(this.chatPanel.getTarget()))
                        | (conversation.getName() != null && conversation.getName().equals(this.chatPanel.getTarget()));
            }
            else {
                matches = conversation.getKey().equals(this.chatPanel.getConversation().getName());
            }
            if (matches && o instanceof String) {
                this.chatPanel.setText((String) o);
            }
        }
    }

    /**
     * During sign-out, only the notice is drawn and exit is checked on each repaint, outside the
     * lock. Otherwise the frame is drawn under the lock in this order: background fill, gradient,
     * soft keys, ticker, page and then the overlay on top.
     */
    @Override
    protected final void paint(final Graphics graphics) {
        if (this.exitStartTime != -1) {
            this.signOutNotice.paint(graphics);
            final ServerConnection connection;
            // Exit starts once the start time has passed with no connection or a ready one, or
            // unconditionally once the deadline has passed. After signOut at elapsed 1000 with a
            // mode other than 1, a ready connection exits after 4000 and a busy one after 11000.
            if ((((connection = this.app.getConnection()) == null || connection.isReady()) && Clock.getElapsed() > this.exitStartTime || Clock.getElapsed() > this.exitDeadline) && !this.app.isExiting()) {
                this.app.getProfile().save();
                this.app.markExiting();
            }
            return;
        }
        synchronized (this.paintLock) {
            // A queued message is delivered here under the lock, with the conversation's account
            // as the sender argument.
            if (this.pendingText != null) {
                this.addMessage(this.pendingChat, this.pendingText, ((Conversation) this.pendingChat.getUserData()).getAccount());
                this.pendingChat = null;
                this.pendingText = null;
            }
            graphics.setColor(14610935);
            graphics.fillRect(0, 0, Clock.getScreenWidth(), Clock.getScreenHeight());
            if (this.background != null) {
                graphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            this.softKeys.paint(graphics);
            // The clip is narrowed to the page area only when the ticker paints and returns true.
            // The overlay is then drawn under that same clip.
            if (this.inputBar.isEnabled() && this.inputBar.paint(graphics)) {
                graphics.setClip(0, this.inputBar.getHeight(), Clock.getScreenWidth(), Clock.getScreenHeight() - this.inputBar.getHeight() - this.softKeys.getBarHeight());
            }
            this.activeView.paint(graphics);
            this.overlayMenu.paint(graphics);
        }
    }

    /**
     * Saves the recent chats, clears focus, soft keys and theme images, closes the sessions and
     * stops the connection, and then arms the timers that paint uses to finish exiting.
     */
    public final void signOut() {
        final Account loginInfo = this.app.getLoginInfo();
        RecentChatsManager.getInstance().refreshList();
        RecentChatsManager.getInstance().saveRecentChats(loginInfo);
        this.focusedView = null;
        this.softKeys.clearLabels();
        (this.signOutNotice = new SignOutNotice()).setText(this.strings.getTranslationOrKey("%TXT_SIGNINGOUT%"));
        this.strings.clearImages();
        final ServerConnection connection;
        if ((connection = this.app.getConnection()) != null) {
            this.app.closeSessions();
            // The feature log and logout are sent only when the login info has a password.
            // Stopping and unsuspending run for any existing connection.
            if (loginInfo != null && loginInfo.getPassword() != null) {
                connection.sendFeatureLog(loginInfo, EventLogger.getInstance().toString());
                connection.logout();
            }
            connection.stop(false);
            connection.setSuspended(false);
        }
        // paint will not exit before 3000 units on the Clock scale have passed, even when the
        // connection is ready at once.
        this.exitStartTime = Clock.getElapsed() + 3000;
        // Connection mode 1 gets a 15000-unit deadline and every other case, including no
        // connection, gets 10000.
        if (connection != null && connection.getMode() == 1) {
            this.exitDeadline = Clock.getElapsed() + 15000;
            return;
        }
        this.exitDeadline = Clock.getElapsed() + 10000;
    }

    /**
     * Marks no screen as current, so setFocus stops moving focus, focusNext does nothing and
     * updateSoftKeys reaches only its default case until the next switchScreen.
     */
    public final void onSizeChanged(final int n) {
        this.currentScreen = -1;
    }

    public final int getCurrentScreenIndex() {
        return this.currentScreen;
    }

    public final ContactListCanvas getContactsTree() {
        return this.contactsTree;
    }

    public final TabBar getContactsContainer() {
        return this.contactsContainer;
    }

    public final PageConfig getScreen(final int n) {
        return this.screens[n];
    }

    public final ChatPanel getChatPanel() {
        return this.chatPanel;
    }

    public final void setPendingMessage(final String pendingText, final MarkupTextItem pendingChat) {
        this.pendingText = pendingText;
        this.pendingChat = pendingChat;
    }

    public final Vector getChats() {
        return this.chats;
    }

    public final UiContainer getFocusedView() {
        return this.focusedView;
    }

    /**
     * Drops focus directly, so no validation and no soft-key refresh take place.
     */
    public final void clearFocus(final UiContainer uiContainer) {
        this.focusedView = null;
    }

    public final int getPreviousScreen() {
        return this.previousScreen;
    }

    public final Navigator getOverlayMenu() {
        return this.overlayMenu;
    }

    /**
     * Sends FIRE to the open overlay or, when none is open, to the focused view, which must not be
     * null at that point.
     */
    public final void dismissOverlay() {
        if (this.overlayMenu.isOpen()) {
            this.overlayMenu.handleKey(0, Canvas.FIRE);
            return;
        }
        this.focusedView.handleKey(0, Canvas.FIRE);
    }

    public final PageConfig[] getScreens() {
        return this.screens;
    }

    public final void setDisconnected(final boolean disconnected) {
        if (disconnected) {
            // The marker prefix is markup for the ticker's text renderer. Clearing the flag also
            // clears the ticker text, which drops any page title until the next switchScreen.
            this.inputBar.setText(new StringBuffer().append("`ccc0000`").append(this.strings.getTranslationOrKey("%TXT_DISCONNECTED%")).toString());
            this.disconnected = disconnected;
        }
        else {
            this.disconnected = disconnected;
            this.inputBar.setText("");
        }
        this.updateSoftKeys();
    }

    public final boolean isDisconnected() {
        return this.disconnected;
    }

    public final AccountListController getSettingsAccountsPanelController() {
        return this.settingsAccountsPanel;
    }

    /**
     * Picks the middle key from the focused item: Select or Unselect for checkboxes, Change for
     * enabled drop-downs, Edit for editable fields, Select for text items with style 5 or 6 or the
     * one named "skiplink", and an empty slot for anything else.
     */
    private void updateMiddleSoftKey() {
        if (this.focusedView instanceof CheckBox) {
            this.softKeys.setLabel(1, this.strings.getTranslationOrKey(((CheckBox) this.focusedView).isChecked() ? "%TXT_UNSELECT%" : "%TXT_SELECT%"), -1, null);
        }
        else if (this.focusedView instanceof DropDown && ((DropDown) this.focusedView).isEnabled()) {
            this.softKeys.setLabel(1, this.strings.getTranslationOrKey("%TXT_CHANGE%"), -1, null);
        }
        else if (this.focusedView instanceof TextInputField && ((TextInputField) this.focusedView).isEditable()) {
            this.softKeys.setLabel(1, this.strings.getTranslationOrKey("%TXT_EDIT%"), -1, null);
        }
        else if (this.focusedView instanceof WrappedTextItem && (((WrappedTextItem) this.focusedView).getStyle() == 5 || ((WrappedTextItem) this.focusedView).getStyle() == 6)) {
            this.softKeys.setLabel(1, this.strings.getTranslationOrKey("%TXT_SELECT%"), -1, null);
        }
        else if (this.focusedView instanceof WrappedTextItem && this.focusedView.toString().equals("skiplink")) {
            this.softKeys.setLabel(1, this.strings.getTranslationOrKey("%TXT_SELECT%"), -1, null);
        }
        else {
            this.softKeys.setLabel(1, null, -1, null);
        }
    }

    public final ChatTicker getInputBar() {
        return this.inputBar;
    }

    /**
     * Puts all five sign-up fields of screen 10 into status 2. The int argument is not consulted.
     */
    public final void enableSignUpFields(final int n) {
        final TextInputField textInputField = (TextInputField) this.screens[10].getRoot().findChild("username");
        final TextInputField textInputField2 = (TextInputField) this.screens[10].getRoot().findChild("password");
        final TextInputField textInputField3 = (TextInputField) this.screens[10].getRoot().findChild("password2");
        textInputField.setStatus(2);
        textInputField2.setStatus(2);
        textInputField3.setStatus(2);
        ((TextInputField) this.screens[10].getRoot().findChild("email")).setStatus(2);
        ((DateField) this.screens[10].getRoot().findChild("birthdate")).setStatus(2);
    }

    /**
     * Puts the password, confirmation and email fields of the edit page into status 0 and sets the
     * newsletter box to state 0.
     */
    public final void disableEditFields(final int n) {
        final StyledPanel editForm;
        ((TextInputField) (editForm = this.findSettingsItem("edit_ralnerex")).findChild("password")).setStatus(0);
        ((TextInputField) editForm.findChild("password2")).setStatus(0);
        ((TextInputField) editForm.findChild("email")).setStatus(0);
        ((CheckBox) editForm.findChild("newsletter")).setState(0);
    }

    /**
     * Searches the settings tabs in order and returns a tab whose name matches, or the first named
     * item inside a TabContainer tab. It returns null when nothing matches, so callers that chain
     * findChild rely on the name existing.
     */
    public final StyledPanel findSettingsItem(final String s) {
        final Vector tabList = ((TabBar) this.screens[2].getRoot()).getTabList();
        for (int i = 0; i < tabList.size(); ++i) {
            final MarkupTextItem page = (MarkupTextItem) tabList.elementAt(i);
            if (s.equals(page.toString())) {
                return page;
            }
            final StyledPanel itemByName;
            if (page instanceof TabContainer && (itemByName = (StyledPanel) ((TabContainer) page).findItemByName(s)) != null) {
                return itemByName;
            }
        }
        return null;
    }

    /**
     * The same search as findSettingsItem, but over the tabs of screen 0.
     */
    public final StyledPanel findContactsItem(final String s) {
        final Vector tabList = ((TabBar) this.screens[0].getRoot()).getTabList();
        for (int i = 0; i < tabList.size(); ++i) {
            final MarkupTextItem page = (MarkupTextItem) tabList.elementAt(i);
            if (s.equals(page.toString())) {
                return page;
            }
            final StyledPanel itemByName;
            if (page instanceof TabContainer && (itemByName = (StyledPanel) ((TabContainer) page).findItemByName(s)) != null) {
                return itemByName;
            }
        }
        return null;
    }

    /**
     * True only on screen 2 while its selected tab is a TabContainer whose selected inner page has
     * this name.
     */
    public final boolean isSettingsScreenShowing(final String s) {
        return this.currentScreen == 2 && ((TabBar) this.screens[2].getRoot()).getSelected() instanceof TabContainer && s.equals(((TabContainer) ((TabBar) this.screens[2].getRoot()).getSelected()).getSelectedName());
    }

    public final boolean isContactsScreenShowing(final String s) {
        return this.currentScreen == 0 && ((TabBar) this.screens[0].getRoot()).getSelected() instanceof TabContainer && s.equals(((TabContainer) ((TabBar) this.screens[0].getRoot()).getSelected()).getSelectedName());
    }

    /**
     * Shows the login user name read-only and rebuilds the nick field. The nick field becomes
     * editable when any account is online and takes the status message of the first online
     * account, and later online accounts fill it only while it is still empty.
     */
    public final void loadSettingsEaFields() {
        final StyledPanel settingsItem = this.findSettingsItem("settings_ea_main");
        final TextInputField textInputField = (TextInputField) settingsItem.findChild("custom");
        textInputField.setValue(this.app.getLoginInfo().getUserName());
        textInputField.setEditable(false);
        final TextInputField textInputField2 = (TextInputField) settingsItem.findChild("nick");
        textInputField2.setEditable(false);
        textInputField2.setValue("");
        textInputField2.setEditable(false);
        final Enumeration elements = this.app.getAccounts().elements();
        while (elements.hasMoreElements()) {
            final Contact account;
            if ((account = (Contact) elements.nextElement()).isOnline()) {
                textInputField2.setEditable(true);
                if ("".equals(textInputField2.getValue())) {
                    textInputField2.setValue(account.getStatusMessage());
                }
            }
        }
    }
}
