/*
 * Keeps the app's settings in memory, stores them as one DataOutputStream record in the "settings"
 * file and mirrors the general options onto the controls of the settings screen. reset and load
 * push the values onto the controls through showValues. save goes the other way: it first copies
 * the controls' values into the fields, then writes every field in a fixed order, and load must
 * read them back in exactly that order. The remembered master account is written at the end of the
 * record and, when read back, is handed to the session with setLoginInfo.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import unnamed.CheckBox;
import unnamed.DropDown;
import unnamed.EmbeddedFiles;
import unnamed.PageConfig;
import unnamed.TabBar;

/**
 * The settings, kept in the EmbeddedFiles file "settings": what the settings screen shows (CheckBoxes "vibra",
 * "hideoffline", "directinput"; DropDowns "grouping": 0 online/offline, 1 groups, 2 accounts, and "sorting":
 * 0 by name, 1 by address), the learned soft keys, the language, the phone id from the server, the installed
 * emoticon packs and the remembered master account.
 */
public final class DeviceSettings {

    private static final String FILE = "settings";

    private final MessengerSession session;
    /**
     * Only screens[2] is used; find expects its root to be a TabBar that holds the settings
     * controls.
     */
    private final PageConfig[] screens;

    /**
     * Set by a load that read the whole record, or to the result of writeFile in save; reset
     * leaves it as it is.
     */
    private boolean stored;
    private boolean complete;
    private int build;
    private String language;
    private String phoneUuid;
    private int leftKey;
    private int rightKey;
    private boolean vibrate;
    private int groupMode;
    private int sortMode;
    private boolean hideOffline;
    private boolean directInput;
    private Vector packageFiles;

    public DeviceSettings(MessengerSession session, PageConfig[] screens) {
        this.session = session;
        this.screens = screens;
        // Starts from the defaults so the controls show them even when no file is ever loaded.
        reset();
    }

    /** Back to the defaults; the first set-up (language) is to be done again. */
    public final void reset() {
        complete = false;
        build = 0;
        language = null;
        phoneUuid = null;
        leftKey = 0;
        rightKey = 0;
        // Vibration is on by default; every other flag starts off and both modes start at index 0.
        vibrate = true;
        groupMode = 0;
        sortMode = 0;
        hideOffline = false;
        directInput = false;
        packageFiles = new Vector();
        showValues();
    }

    public final void load() {
        byte[] data = EmbeddedFiles.readFile(FILE);
        // No file yet: the defaults from reset stay in place and stored stays false.
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The read order must match save's write order field for field; one field out of step
            // shifts every later value.
            complete = in.readBoolean();
            build = in.readInt();
            language = readString(in);
            phoneUuid = readString(in);
            leftKey = in.readInt();
            rightKey = in.readInt();
            vibrate = in.readBoolean();
            groupMode = in.readInt();
            sortMode = in.readInt();
            hideOffline = in.readBoolean();
            directInput = in.readBoolean();
            packageFiles = new Vector();
            // The number of pack names comes first, then that many UTF strings; a count of 0 or
            // less reads none.
            for (int count = in.readInt(); count > 0; count--) {
                packageFiles.addElement(in.readUTF());
            }
            if (in.readBoolean()) {
                // Java evaluates arguments left to right, so the user name is read before the
                // password, as save writes them.
                Account account = new Account(in.readUTF(), in.readUTF());
                account.setEmail(readString(in));
                account.setBusy(in.readBoolean());
                account.setNewsletter(in.readBoolean());
                session.setLoginInfo(account);
            }
            // Reached only when every read succeeded, so a short or damaged file never sets
            // stored.
            stored = true;
        } catch (IOException ex) {
            // A read failure drops any fields read so far and goes back to the defaults.
            reset();
        }
        showValues();
    }

    /** Takes the values from the settings screen and writes all settings. */
    public final void save() {
        CheckBox checkBox;
        DropDown dropDown;
        // Each control is looked up by name and skipped when find gives null, so a screen without
        // it keeps the stored value.
        if ((checkBox = (CheckBox) find("vibra")) != null) {
            vibrate = checkBox.isChecked();
            SoundManager.getInstance().setVibrationPending(vibrate);
        }
        if ((checkBox = (CheckBox) find("hideoffline")) != null) {
            hideOffline = checkBox.isChecked();
        }
        if ((checkBox = (CheckBox) find("directinput")) != null) {
            directInput = checkBox.isChecked();
        }
        if ((dropDown = (DropDown) find("grouping")) != null) {
            groupMode = dropDown.getDropList().getSelectedIndex();
        }
        if ((dropDown = (DropDown) find("sorting")) != null) {
            sortMode = dropDown.getDropList().getSelectedIndex();
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(complete);
            out.writeInt(build);
            // A null string is written as "" and readString turns "" back into null, so null
            // survives a round trip.
            out.writeUTF(language == null ? "" : language);
            out.writeUTF(phoneUuid == null ? "" : phoneUuid);
            out.writeInt(leftKey);
            out.writeInt(rightKey);
            out.writeBoolean(vibrate);
            out.writeInt(groupMode);
            out.writeInt(sortMode);
            out.writeBoolean(hideOffline);
            out.writeBoolean(directInput);
            out.writeInt(packageFiles.size());
            for (int i = 0; i < packageFiles.size(); i++) {
                out.writeUTF((String) packageFiles.elementAt(i));
            }
            Account account = session.getLoginInfo();
            // the master account is kept only when "remember" is on
            out.writeBoolean(account != null && account.isActive());
            // The same test as the flag above, so the account fields follow only when load will
            // find the flag true.
            if (account != null && account.isActive()) {
                out.writeUTF(account.getUserName());
                out.writeUTF(account.getPassword());
                out.writeUTF(account.getEmail() == null ? "" : account.getEmail());
                out.writeBoolean(account.isBusy());
                out.writeBoolean(account.wantsNewsletter());
            }
            // stored follows the write: a failed write makes hasStoredSettings false even when
            // complete is set.
            stored = EmbeddedFiles.writeFile(FILE, bytes.toByteArray());
        } catch (IOException ex) {
        }
    }

    private void showValues() {
        CheckBox checkBox;
        DropDown dropDown;
        if ((checkBox = (CheckBox) find("vibra")) != null) {
            checkBox.setChecked(vibrate);
            SoundManager.getInstance().setVibrationPending(vibrate);
        }
        if ((checkBox = (CheckBox) find("hideoffline")) != null) {
            checkBox.setChecked(hideOffline);
        }
        if ((checkBox = (CheckBox) find("directinput")) != null) {
            checkBox.setChecked(directInput);
        }
        if ((dropDown = (DropDown) find("grouping")) != null) {
            dropDown.selectIndex(groupMode);
        }
        if ((dropDown = (DropDown) find("sorting")) != null) {
            dropDown.selectIndex(sortMode);
        }
    }

    private Object find(String name) {
        // Finds a named control anywhere under the settings screen's TabBar.
        return ((TabBar) screens[2].getRoot()).findItem(name);
    }

    private static String readString(DataInputStream in) throws IOException {
        String value = in.readUTF();
        // The inverse of save's null-to-"" mapping: "" always reads back as null.
        return value.length() == 0 ? null : value;
    }

    /** True when settings were read back whose first set-up was done. */
    public final boolean hasStoredSettings() {
        // False on a fresh install and false when a stored record has complete still unset, e.g.
        // after set-up was left half done.
        return stored && complete;
    }

    /** Marks the first set-up as done (or not). */
    public final void setSetupComplete(boolean complete) {
        this.complete = complete;
    }

    public final int getBuildNumber() {
        return build;
    }

    public final void setBuild(int build) {
        this.build = build;
    }

    public final String getLanguage() {
        return language;
    }

    public final void setLanguage(String language) {
        this.language = language;
    }

    /** The language chosen, else the phone's. */
    public final String getLocale() {
        // Example: language null falls back to the phone's locale from ThemeLoader.
        return language != null ? language : ThemeLoader.getLocale();
    }

    public final String getPhoneUuid() {
        return phoneUuid;
    }

    public final void setPhoneUuid(String phoneUuid) {
        this.phoneUuid = phoneUuid;
    }

    public final int getSavedLeftKey() {
        return leftKey;
    }

    public final void setSavedLeftKey(int leftKey) {
        this.leftKey = leftKey;
    }

    public final int getSavedRightKey() {
        return rightKey;
    }

    public final void setSavedRightKey(int rightKey) {
        this.rightKey = rightKey;
    }

    public final int getGroupMode() {
        return groupMode;
    }

    public final int getSortMode() {
        return sortMode;
    }

    public final boolean isHideOffline() {
        return hideOffline;
    }

    public final boolean isDirectInput() {
        return directInput;
    }

    public final Vector getPackageFiles() {
        return packageFiles;
    }

    public final void addEmoticon(String fileName) {
        // A pack name already listed is neither added again nor saved.
        if (!packageFiles.contains(fileName)) {
            packageFiles.addElement(fileName);
            // save also copies the settings screen's current control values into the fields before
            // writing.
            save();
        }
    }
}
