/*
 * Holds the display state of one contact entry in a contact tree: display name, presence, status
 * text, selection, enabled and offline flags, and the groups it is listed in. Most setters that
 * change visible state report the item to one optional Callback via notifyListener. setOffline
 * also tells every group in the groups vector through onItemChanged. setPresence derives the
 * offline flag from the OFFLINE status. setParent replaces the whole group list with the single
 * owner, and getDepth walks that owner chain.
 */
package unnamed;

import com.ralnerex.messenger.ContactStatus;
import java.util.Vector;

public class ChatItem implements TreeNode {
   /**
    * Account this entry belongs to; getLabel reads its provider's protocol id.
    */
   private final Contact account;
   private final String key;
   private boolean enabled;
   private String displayName = "";
   private ContactStatus presence;
   private StringPair rosterGroup;
   private String statusText = "";
   private String subtitle;
   private boolean selected = false;
   private long timestamp = 0L;
   private Callback listener;
   private long lastModified;
   private boolean offline;
   /**
    * Groups that receive onItemChanged when the offline flag flips; kept free of duplicates by
    * addGroup.
    */
   private Vector groups;
   private ContactGroup parent;

   /**
    * A null account or key throws IllegalArgumentException. The display name starts as the key,
    * and the groups vector starts with capacity 1 and grows by 1.
    */
   public ChatItem(Contact account, String key) {
      this.enabled = false;
      this.offline = false;
      if (account != null && key != null) {
         this.key = key;
         this.account = account;
         this.displayName = key;
         this.groups = new Vector(1, 1);
      } else {
         throw new IllegalArgumentException();
      }
   }

   public void addGroup(ContactGroup group) {
      // contains uses equals, so adding a group that is already listed does nothing.
      if (!this.groups.contains(group)) {
         this.groups.addElement(group);
      }

   }

   public void removeGroup(ContactGroup group) {
      if (this.groups.contains(group)) {
         this.groups.removeElement(group);
      }

   }

   public void clearGroups() {
      this.groups.removeAllElements();
   }

   public String getKey() {
      return this.key;
   }

   public Contact getAccount() {
      return this.account;
   }

   public String getDisplayName() {
      return this.displayName;
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   /**
    * A null or empty value falls back to the key. The listener is notified even when the name did
    * not change.
    */
   public void setDisplayName(String value) {
      if (value != null && !value.equals("")) {
         this.displayName = value;
      } else {
         this.displayName = this.key;
      }

      this.notifyListener();
   }

   public ContactStatus getPresence() {
      return this.presence;
   }

   public void setPresence(ContactStatus value) {
      // Compares by identity, so setting the same status again does nothing. setOffline may notify
      // the listener itself before the second notification here, so one presence change can reach
      // the listener twice.
      if (this.presence != value) {
         this.presence = value;
         this.setOffline(value == ContactStatus.OFFLINE);
         this.notifyListener();
      }

   }

   public void setTimestamp(long value) {
      this.timestamp = value;
   }

   public long getTimestamp() {
      return this.timestamp;
   }

   public String getStatusText() {
      return this.statusText;
   }

   /**
    * Notifies on every call, even when the text is unchanged.
    */
   public void setStatusText(String value) {
      this.statusText = value;
      this.notifyListener();
   }

   public String getSubtitle() {
      return this.subtitle;
   }

   public void setSubtitle(String value) {
      this.subtitle = value;
   }

   public StringPair getRosterGroup() {
      return this.rosterGroup;
   }

   public void setRosterGroup(StringPair rosterGroup) {
      this.rosterGroup = rosterGroup;
   }

   /**
    * A presence must be set first, or this throws NullPointerException. The label is "`i", the
    * presence key, "_", the protocol id and "` ", followed by the presence label. For CUSTOM and
    * CUSTOM_BUSY it is followed by the status text instead.
    */
   public String getLabel() {
      return this.presence != ContactStatus.CUSTOM && this.presence != ContactStatus.CUSTOM_BUSY ? (new StringBuffer()).append("`i").append(this.presence.getKey()).append("_").append(this.account.getProvider().getProtocolId()).append("` ").append(this.presence.getLabel()).toString() : (new StringBuffer()).append("`i").append(this.presence.getKey()).append("_").append(this.account.getProvider().getProtocolId()).append("` ").append(this.getStatusText()).toString();
   }

   public void setEnabled(boolean value) {
      this.enabled = value;
      this.notifyListener();
   }

   public boolean isSelected() {
      return this.selected;
   }

   /**
    * Clearing first drops any groups added earlier through addGroup, so afterwards only the owner
    * is listed. A null owner leaves the list empty.
    */
   public void setParent(ContactGroup owner) {
      this.clearGroups();
      if (owner != null) {
         this.addGroup(owner);
      }

      this.parent = owner;
   }

   public ContactGroup getOwner() {
      return this.parent;
   }

   public int getDepth() {
      // An item with no parent has depth 1, and an item under a group of depth 1 has depth 2.
      return this.parent == null ? 1 : this.parent.getDepth() + 1;
   }

   public void setCallback(Callback listener) {
      this.listener = listener;
   }

   private void notifyListener() {
      if (this.listener != null) {
         this.listener.onChanged(this);
      }

   }

   public void setOffline(boolean value) {
      // Groups are told before the listener, and nothing is sent when the flag is unchanged.
      if (this.offline != value) {
         this.offline = value;

         for(int i = 0; i < this.groups.size(); ++i) {
            ContactGroup node = (ContactGroup)this.groups.elementAt(i);
            node.onItemChanged(this);
         }

         this.notifyListener();
      }

   }

   public boolean isOffline() {
      return this.offline;
   }

   public long getLastModified() {
      return this.lastModified;
   }

   public void setLastModified(long value) {
      this.lastModified = value;
   }

   public void setSelected(boolean state) {
      if (this.selected != state) {
         this.selected = state;
         this.notifyListener();
      }

   }
}
