/*
 * Holds the one application-wide session as a lazily created singleton that ties the display
 * canvas, device settings, account list and contact roster together. The constructor wires the
 * handlers and canvas, loads settings, groups the roster, then picks a first screen by whether
 * stored settings match the current build and whether login details exist. Accounts live in one
 * vector, and registered list controllers are told of each add or remove. The roster is rebuilt in
 * place whenever grouping or sort mode changes. Connection, login info and the ready flag are read
 * and written under the instance monitor, while pending contacts wait in a keyed table until
 * claimed.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.ContactSorter;
import unnamed.NameComparator;
import unnamed.SplashPanel;
import unnamed.Clock;
import unnamed.ContactGroup;
import unnamed.EventListener;
import unnamed.ChatItem;
import unnamed.DropDown;
import unnamed.SoftKeyBar;
import unnamed.AccountListController;
import unnamed.ContactRosterHandler;
import unnamed.MainCanvas;
import unnamed.CheckBox;
import unnamed.StyledPanel;
import unnamed.EmbeddedFiles;
import unnamed.ServerConnection;
import unnamed.TextInputField;
import unnamed.ItemComparator;
import unnamed.Contact;
import unnamed.ContactComparator;
import unnamed.ContactGrouper;
import unnamed.ContactWrapper;
import unnamed.BannerRefresher;

public final class MessengerSession
{
    private final Clock canvas;
    private final ContactGroup roster;
    private final LanguageDownloader h;
    private final EmoticonManager i;
    private final Vector l;
    private final String v;
    /**
     * Ready flag; it is volatile and also read and written through synchronized accessors.
     */
    private volatile boolean p = false;
    private ServerConnection connection;
    private final DeviceSettings settings;
    private SessionEventHandler b;
    private EventListener a;
    /**
     * Account list; addAccount guards its insert by locking this vector, and listeners in n mirror
     * every add and remove.
     */
    private final Vector e;
    private Account loginInfo;
    /**
     * Exiting flag; markExiting sets it and nothing here clears it.
     */
    private boolean u;
    private final Vector n;
    /**
     * Empty array used only as a monitor object, handed out by getLock.
     */
    private final Object g;
    private String surveyUrl;
    private String surveyName;
    private BannerRefresher m;
    /**
     * Computed once in the constructor and never changed afterwards.
     */
    private final boolean s;
    private volatile boolean w;
    /**
     * Current language fetch thread, or null; startLanguageFetch replaces it and stopLanguageFetch
     * cancels and clears it.
     */
    private LanguageFetchThread d;
    /**
     * One-shot action that refreshProviders runs and then clears.
     */
    private Runnable y;
    // pending contacts keyed by "<first key>:<lower-cased second key>"
    private Hashtable q;
    private static MessengerSession instance = null;
    private MainCanvas mainCanvas;
    
    /**
     * Construction order matters: screens must exist before settings are built from them, and
     * settings must be loaded before the roster, soft keys and start screen use them.
     */
    private MessengerSession(final Clock canvas) {
        this.w = false;
        this.q = null;
        this.canvas = canvas;
        final String setting = System.getProperty("video.snapshot.encodings");
        // Video capture counts as supported only if three things hold: the platform property is
        // "true", the snapshot encodings property is present and the theme setting "pictaking" is
        // "1".
        this.s = ("true".equals(System.getProperty("supports.video.capture")) && setting != null && "1".equals(ThemeLoader.getInstance().getSetting("pictaking")));
        this.g = new byte[0];
        this.u = false;
        this.n = new Vector();
        this.e = new Vector();
        this.roster = new ContactGroup();
        // The handler is created before the canvas but attached only later, once settings and the
        // session event handler exist.
        this.a = new ScreenActionHandler(this);
        this.mainCanvas = new MainCanvas(this);
        this.mainCanvas.initScreens();
        this.b = new SessionEventHandler(this);
        // Needs the screens that initScreens just created.
        this.settings = new DeviceSettings(this, this.mainCanvas.getScreens());
        this.settings.load();
        (this.m = new BannerRefresher()).setSize(90 * Clock.getScreenWidth() / 100, Clock.getScreenHeight() / 2);
        this.mainCanvas.getSoftKeys().updateKeys();
        this.refreshUi();
        // When a contacts tree already exists, the options are applied through it quietly;
        // otherwise the roster is regrouped directly with the stored modes.
        if (this.mainCanvas.getContactsTree() != null) {
            this.mainCanvas.getContactsTree().applyOptionsQuietly(this.settings.getGroupMode(), this.settings.getSortMode(), this.settings.isHideOffline());
        }
        else {
            this.regroupRoster(this.settings.getGroupMode(), this.settings.getSortMode());
        }
        // Throws NumberFormatException if the theme's build setting is missing or not numeric.
        final int settingInt = Integer.parseInt(ThemeLoader.getInstance().getSetting("build"));
        // Produces "version <MIDlet-Version> build <build>", with the build read as a number.
        this.v = new StringBuffer().append("version ").append(AppMIDlet.getInstance().getAppProperty("MIDlet-Version")).append(" build ").append(settingInt).toString();
        ((ScreenActionHandler)this.a).attach(this.mainCanvas, this.settings, this.b);
        int n;
        // stored settings from the same build are reused; otherwise start from scratch
        if (this.settings.hasStoredSettings() && this.settings.getBuildNumber() == settingInt) {
            ThemeLoader.getInstance().clearLayout();
            // Known login details fill the login fields and open screen 11; without them screen 10
            // opens.
            if (this.getLoginInfo() != null) {
                this.applyLoginInfo();
                n = 11;
            }
            else {
                n = 10;
            }
        }
        else {
            // On a build mismatch or with no stored settings, embedded files are cleared and
            // settings reset, and the start screen depends on whether the soft key bar is active.
            EmbeddedFiles.clear();
            this.settings.reset();
            if (!this.mainCanvas.getSoftKeys().isActive()) {
                n = 23;
            }
            else {
                n = 6;
            }
        }
        // The screen switch runs before l, h and i are assigned, so code it triggers must not rely
        // on them yet.
        this.mainCanvas.switchScreen(n, true);
        this.l = new Vector();
        this.h = new LanguageDownloader();
        this.i = new EmoticonManager();
        // Only the path that opens screen 6 starts the language download, whose progress is shown
        // on that screen's splash panel.
        if (n == 6) {
            this.startLanguageFetch();
        }
    }
    
    /**
     * Fails with IllegalStateException until create has been called.
     */
    public static synchronized MessengerSession getInstance() {
        if (MessengerSession.instance == null) {
            throw new IllegalStateException("getInstance(AppCanvas ac) should be called first");
        }
        return MessengerSession.instance;
    }
    
    /**
     * Only the first call builds the session; later calls return the existing instance and ignore
     * their canvas.
     */
    public static synchronized MessengerSession create(final Clock canvas) {
        if (MessengerSession.instance == null) {
            MessengerSession.instance = new MessengerSession(canvas);
        }
        return MessengerSession.instance;
    }
    
    public static synchronized boolean isCreated() {
        return MessengerSession.instance != null;
    }
    
    /**
     * Drops the singleton and three of its references, so a later create builds a fresh session.
     */
    public static synchronized void destroy() {
        if (MessengerSession.instance != null) {
            MessengerSession.instance.a = null;
            MessengerSession.instance.mainCanvas = null;
            MessengerSession.instance.b = null;
            MessengerSession.instance = null;
        }
    }
    
    public final BannerRefresher getBannerRefresher() {
        return this.m;
    }
    
    public final void refreshUi() {
        final SoftKeyBar softKeys = this.mainCanvas.getSoftKeys();
        if (softKeys instanceof SoftKeyBar) {
            softKeys.resize();
        }
        this.mainCanvas.getInputBar().refresh();
    }
    
    /**
     * The standard table loads first with a false flag, then each package file from settings loads
     * with a true flag, in list order.
     */
    public final void loadDefaults() {
        EmoticonTable.load("/standard.eep", false);
        final Vector a_5 = this.settings.getPackageFiles();
        for (int i = 0; i < a_5.size(); ++i) {
            EmoticonTable.load((String)a_5.elementAt(i), true);
        }
    }
    
    /**
     * Returns 2 if the user name or password is empty, 1 if the provider rejects the name,
     * otherwise 0. Empty fields are checked first, so an empty name returns 2 even if the provider
     * would reject it.
     */
    public static int validateAccount(final Contact contact) {
        final String a_3 = contact.getUserName();
        final String c = contact.getPassword();
        final ChatNetwork a2 = contact.getProvider();
        if (a_3.length() < 1 || c.length() < 1) {
            return 2;
        }
        if (!a2.isUsableWith(a_3)) {
            return 1;
        }
        return 0;
    }
    
    /**
     * Acts only when login info exists, is ready and not offline, and a connection is set. It
     * notifies each account whose provider is MSN, then sets status to ONLINE and sends it.
     */
    public final void refreshAccounts() {
        if (this.loginInfo != null && this.loginInfo.getStatus() != ContactStatus.OFFLINE && this.loginInfo.isReady() && this.connection != null) {
            for (int i = 0; i < this.e.size(); ++i) {
                final Contact contact = (Contact)this.e.elementAt(i);
                if (contact.getProvider().isMsn()) {
                    this.notifyAccount(contact);
                }
            }
            this.loginInfo.setStatus(ContactStatus.ONLINE);
            this.connection.sendStatus(this.loginInfo);
        }
    }
    
    public final void notifyAccount(final Contact contact) {
        // Presence is sent only when the account's status message ends with the default personal
        // message text.
        if (this.loginInfo.isReady() && contact.getStatusMessage().endsWith(this.loginInfo.getPmTextOrDefault(false)) && this.loginInfo.getStatus() != ContactStatus.OFFLINE && this.connection != null) {
            this.connection.sendPresence(contact, ContactStatus.ONLINE, this.loginInfo.getPmTextOrDefault(false));
        }
    }
    
    public final void reloadSettings() {
        this.regroupRoster(this.settings.getGroupMode(), this.settings.getSortMode());
    }
    
    /**
     * n picks the node listener by group mode (0, 1, 2) and n2 the comparator by sort mode (0
     * name, 1 contact). Any other n leaves the listener unchanged, and any other n2 passes a null
     * comparator.
     */
    public final void regroupRoster(final int n, final int n2) {
        ItemComparator itemComparator = null;
        switch (n2) {
            case 0: {
                itemComparator = new NameComparator();
                break;
            }
            case 1: {
                itemComparator = new ContactComparator();
                break;
            }
        }
        // Children are fetched before clear so they can be re-added under the new listener.
        final Vector c_2 = this.roster.getAllChildren();
        this.roster.clear();
        // Updates stay suppressed while every item is re-added, then are re-enabled once, before
        // the tree scrolls back to the top.
        this.roster.setSuppressUpdates(true);
        switch (n) {
            case 0: {
                this.roster.setNodeListener(new ContactGrouper(itemComparator));
                break;
            }
            case 1: {
                this.roster.setNodeListener(new ContactRosterHandler(itemComparator));
                break;
            }
            case 2: {
                this.roster.setNodeListener(new ContactSorter(itemComparator));
                break;
            }
        }
        final Enumeration elements = c_2.elements();
        while (elements.hasMoreElements()) {
            this.roster.addChild((ChatItem)elements.nextElement());
        }
        this.roster.setSuppressUpdates(false);
        if (this.mainCanvas.getContactsTree() != null) {
            this.mainCanvas.getContactsTree().resetToTop();
        }
    }
    
    public final boolean isExiting() {
        return this.u;
    }
    
    public final void markExiting() {
        this.u = true;
    }
    
    public final Clock getCanvas() {
        return this.canvas;
    }
    
    public final MainCanvas getDisplayManager() {
        return this.mainCanvas;
    }
    
    public final synchronized ServerConnection getConnection() {
        return this.connection;
    }
    
    public final synchronized void setConnection(final ServerConnection connection) {
        this.connection = connection;
    }
    
    /**
     * Not synchronized, unlike the connection getter and setter; it only builds a connection when
     * none is set.
     */
    public final void ensureConnection() {
        if (this.connection == null) {
            this.connection = new ServerConnection(2, this.b);
        }
    }
    
    public final DeviceSettings getProfile() {
        return this.settings;
    }
    
    public final SessionEventHandler getSessionEventHandler() {
        return this.b;
    }
    
    public final EventListener getEventHandler() {
        return this.a;
    }
    
    public final Vector getAccounts() {
        return this.e;
    }
    
    /**
     * True when any account has status 2; the scan stops at the first match, and an empty list
     * gives false.
     */
    public final boolean hasFailedAccount() {
        boolean b = false;
        final Enumeration elements = this.e.elements();
        while (elements.hasMoreElements()) {
            if (((Contact)elements.nextElement()).getStatus() == 2) {
                b = true;
                break;
            }
        }
        return b;
    }
    
    /**
     * False when any account has status 1 or 2; an empty list gives true.
     */
    public final boolean allAccountsOk() {
        boolean b = true;
        final Enumeration elements = this.e.elements();
        while (elements.hasMoreElements()) {
            final int status = ((Contact)elements.nextElement()).getStatus();
            if (status == 2 || status == 1) {
                b = false;
                break;
            }
        }
        return b;
    }
    
    /**
     * The user name is matched without regard to case and the provider by reference; returns the
     * first match or null.
     */
    public final Contact findAccount(final String s, final ChatNetwork chatNetwork) {
        final Enumeration elements = this.e.elements();
        while (elements.hasMoreElements()) {
            final Contact contact = (Contact)elements.nextElement();
            if (contact.getUserName().toLowerCase().equals(s.toLowerCase()) && contact.getProvider() == chatNetwork) {
                return contact;
            }
        }
        return null;
    }
    
    /**
     * The contacts tree is created on first need. A duplicate is not added again, but listeners
     * are still told via addSession on every call.
     */
    public final void addAccount(final Contact contact) {
        if (this.mainCanvas.getContactsTree() == null) {
            this.mainCanvas.initContactsTree();
        }
        synchronized (this.e) {
            if (!this.e.contains(contact)) {
                this.e.addElement(contact);
            }
        }
        final Enumeration elements = this.n.elements();
        while (elements.hasMoreElements()) {
            ((AccountListController)elements.nextElement()).addSession(contact);
        }
    }
    
    /**
     * Logs out each account through the current connection; the accounts stay in the list.
     */
    public final void closeSessions() {
        final Enumeration elements = this.e.elements();
        while (elements.hasMoreElements()) {
            this.connection.logoutAccount((Contact)elements.nextElement());
        }
    }
    
    /**
     * Listeners are told of the removal even if the contact was not in the list.
     */
    public final void removeAccount(final Contact contact) {
        this.e.removeElement(contact);
        final Enumeration elements = this.n.elements();
        while (elements.hasMoreElements()) {
            ((AccountListController)elements.nextElement()).removeSession(contact);
        }
    }
    
    public final void addListener(final AccountListController accountListController) {
        if (!this.n.contains(accountListController)) {
            this.n.addElement(accountListController);
        }
    }
    
    public final void removeListener(final AccountListController accountListController) {
        this.n.removeElement(accountListController);
    }
    
    /**
     * A wrapper is unwrapped so the underlying item is removed from recent chats and the roster.
     */
    public final void removeBuddy(ChatItem delegate) {
        if (delegate instanceof ContactWrapper) {
            delegate = ((ContactWrapper)delegate).getDelegate();
        }
        RecentChatsManager.getInstance().removeBuddy(delegate);
        this.roster.removeChild(delegate);
    }
    
    /**
     * Builds the same key as putPending, so ("msn", "Bob") looks up "msn:bob". The table is
     * dropped once empty, so a null table means nothing is pending.
     */
    public final Contact takePending(final String str, final String str2) {
        if (this.q == null) {
            return null;
        }
        final Contact contact = (Contact)this.q.remove(new StringBuffer().append(str).append(":").append(str2.toLowerCase()).toString());
        if (this.q.isEmpty()) {
            this.q = null;
        }
        return contact;
    }
    
    /**
     * A null second key stores nothing; a repeated key replaces the earlier contact.
     */
    public final void putPending(final String str, final String str2, final Contact contact) {
        if (str2 != null) {
            this.q = ((this.q == null) ? new Hashtable() : this.q);
            this.q.put(new StringBuffer().append(str).append(":").append(str2.toLowerCase()).toString(), contact);
        }
    }
    
    public final String getVersion() {
        return this.v;
    }
    
    public final Object getLock() {
        return this.g;
    }
    
    public final synchronized boolean isReady() {
        return this.p;
    }
    
    public final synchronized void setReady(final boolean p) {
        this.p = p;
    }
    
    public final synchronized LanguageDownloader getLanguageDownloader() {
        return this.h;
    }
    
    public final synchronized EmoticonManager getEmoticonManager() {
        return this.i;
    }
    
    public final Vector getPendingMessages() {
        return this.l;
    }
    
    public final synchronized Account getLoginInfo() {
        return this.loginInfo;
    }
    
    /**
     * Stores the account, then pushes its values into the login and settings screens.
     */
    public final synchronized void setLoginInfo(final Account loginInfo) {
        this.loginInfo = loginInfo;
        this.applyLoginInfo();
    }
    
    /**
     * Copies account values into the login screen's fields and the "edit_ralnerex" settings panel,
     * with the password set in both password fields. silentlogin follows isBusy and remember
     * follows isActive. Null login info changes nothing.
     */
    public final void applyLoginInfo() {
        if (this.loginInfo != null) {
            ((TextInputField)this.mainCanvas.getScreen(11).getRoot().findChild("username")).setValue(this.loginInfo.getUserName());
            ((TextInputField)this.mainCanvas.getScreen(11).getRoot().findChild("password")).setValue(this.loginInfo.getPassword());
            ((CheckBox)this.mainCanvas.getScreen(11).getRoot().findChild("silentlogin")).setChecked(this.loginInfo.isBusy());
            ((CheckBox)this.mainCanvas.getScreen(11).getRoot().findChild("remember")).setChecked(this.loginInfo.isActive());
            final StyledPanel findSettingsItem = this.mainCanvas.findSettingsItem("edit_ralnerex");
            ((TextInputField)findSettingsItem.findChild("password")).setValue(this.loginInfo.getPassword());
            ((TextInputField)findSettingsItem.findChild("password2")).setValue(this.loginInfo.getPassword());
            ((TextInputField)findSettingsItem.findChild("email")).setValue(this.loginInfo.getEmail());
            ((CheckBox)findSettingsItem.findChild("newsletter")).setChecked(this.loginInfo.wantsNewsletter());
            this.mainCanvas.getSettingsAccountsPanelController().setAccount(this.loginInfo);
            this.mainCanvas.getInputBar().setSource(this.loginInfo);
        }
    }
    
    /**
     * Reloads emoticon tables, then rebuilds three provider drop-downs from the enabled networks
     * in enumeration order. It selects the first entry in each and signals the change so dependent
     * fields update.
     */
    public final void refreshProviders() {
        this.loadDefaults();
        final DropDown[] array = { (DropDown)this.mainCanvas.findSettingsItem("addaccount_ea").findChild("provider"), (DropDown)this.mainCanvas.findSettingsItem("edit_network").findChild("provider"), (DropDown)this.mainCanvas.getScreen(19).getRoot().findChild("provider") };
        for (int i = 0; i < array.length; ++i) {
            array[i].getDropList().clear();
        }
        final Enumeration enumerateEnabled = ChatNetwork.enumerateEnabled();
        while (enumerateEnabled.hasMoreElements()) {
            final ChatNetwork chatNetwork = (ChatNetwork)enumerateEnabled.nextElement();
            for (int j = 0; j < array.length; ++j) {
                array[j].getDropList().appendItem(chatNetwork.getLabel());
            }
        }
        for (int k = 0; k < array.length; ++k) {
            array[k].selectIndex(0);
            array[k].notifyTextChanged();
        }
        // The pending action runs only after the drop-downs are filled, and is cleared so it runs
        // at most once.
        if (this.y != null) {
            this.y.run();
            this.y = null;
        }
    }
    
    public final ContactGroup getRoster() {
        return this.roster;
    }
    
    /**
     * Resets the splash progress to 0 and cancels any running fetch before starting a new thread,
     * so only one fetch is referenced at a time.
     */
    public final synchronized void startLanguageFetch() {
        final SplashPanel splashPanel = (SplashPanel)this.mainCanvas.getScreen(6).getRoot();
        splashPanel.getProgressBar().setProgress(0);
        this.stopLanguageFetch();
        (this.d = new LanguageFetchThread(this, splashPanel)).start();
    }
    
    public final synchronized void stopLanguageFetch() {
        if (this.d != null) {
            this.d.cancel();
            this.d = null;
        }
    }
    
    public final boolean isPaused() {
        return this.w;
    }
    
    public final void setPaused(final boolean w) {
        this.w = w;
    }
    
    public final boolean isVideoCaptureSupported() {
        return this.s;
    }
    
    public final String getSurveyUrl() {
        return this.surveyUrl;
    }
    
    public final String getSurveyName() {
        return this.surveyName;
    }
    
    public final void setSurvey(final String url, final String name) {
        this.surveyUrl = url;
        this.surveyName = name;
    }
    
    public final void setPendingAction(final Runnable y) {
        this.y = y;
    }
    
    /**
     * Static access to the session event handler held in b.
     */
    static SessionEventHandler screenManagerOf(final MessengerSession messengerSession) {
        return messengerSession.b;
    }
}
