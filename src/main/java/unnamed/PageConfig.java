/*
 * Builds a page's component tree from the theme node found under a branch name. It keeps the page
 * title, whether the title is shown, and which container is currently active; callers can replace
 * that container with setCurrent.
 */
package unnamed;

import com.ralnerex.messenger.ThemeLoader;
import java.util.Enumeration;

public final class PageConfig {
   private UiContainer current;
   private UiContainer root;
   private boolean titleVisible = true;
   private String title;

   /**
    * Leaves every field unset except titleVisible, which stays true.
    */
   public PageConfig() {
   }

   public PageConfig(String branch, EventListener listener) {
      ThemeLoader loader = ThemeLoader.getInstance();
      // get page config
      XmlElement pageElement = loader.findNode(branch, null);
      // When no node is found, root, current and title stay null and the title stays visible.
      if (pageElement != null) {
         this.root = loader.buildComponent(pageElement, listener);
         // get title
         this.title = loader.resolveText(pageElement, "title");
         // Only the value "false", in any letter case, hides the title. A missing attribute reads
         // as "" and keeps it visible.
         this.titleVisible = !"false".equals(pageElement.getAttributeOrEmpty("titlevisible").toLowerCase());
         // the first enabled child becomes current, else the root
         this.current = this.root;
         if (root != null) {
            Enumeration en = root.getChildren().elements();
            while(en.hasMoreElements()) {
               UiContainer container = (UiContainer)en.nextElement();
               if (container.isEnabled()) {
                  this.current = container;
                  break;
               }
            }
         }
      }
   }

   public final UiContainer getCurrent() {
      return this.current;
   }

   public final void setCurrent(UiContainer active) {
      this.current = active;
   }

   public final UiContainer getRoot() {
      return this.root;
   }

   public final boolean isTitleVisible() {
      return this.titleVisible;
   }

   public final String getTitle() {
      return this.title;
   }
}
