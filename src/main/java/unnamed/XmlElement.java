/*
 * In-memory XML element with a name, attribute table, child list, accumulated text and parent
 * link; toString turns it back into markup. Double quotes in attribute values are stored as &quot;
 * and restored when read through the getters. The child list and text buffer are created only on
 * first use, so getChildren returns null for an element with no children.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class XmlElement {
   private String name;
   private Hashtable attributes;
   private Vector children;
   private StringBuffer text = null;
   private XmlElement parent;

   public XmlElement() {
   }

   /**
    * Does not add this element to the parent's child list; the caller still has to call addChild
    * on the parent.
    */
   public XmlElement(String name, XmlElement parent, Hashtable attributes) {
      this.parent = parent;
      this.attributes = attributes;
      this.name = name;
   }

   public final void addChild(XmlElement childElement) {
      if (this.children == null) {
         this.children = new Vector();
      }

      this.children.addElement(childElement);
   }

   /**
    * Text pieces are appended in arrival order into one buffer.
    */
   public final void appendText(String text) {
      if (this.text == null) {
         this.text = new StringBuffer();
      }

      this.text.append(text);
   }

   public final XmlElement getParent() {
      return this.parent;
   }

   /**
    * Replaces each &quot; with a double quote, rescanning from the start after each replacement;
    * for example a&quot;b becomes a"b. The loop ends because the inserted quote cannot form a new
    * &quot;.
    */
   private static String unescapeQuotes(String text) {
      if (text == null) {
         return null;
      } else {
         while (true) {
            int index = text.indexOf("&quot;");
            if (index < 0) {
               return text;
            }

            text = (new StringBuffer()).append(text.substring(0, index)).append("\"").append(index < text.length() - 6 ? text.substring(index + 6) : "").toString();
         }
      }
   }

   /**
    * Needs an attribute table to exist, or this throws NullPointerException; getAttributeOrEmpty
    * handles a missing table.
    */
   public final String getAttribute(String name) {
      return unescapeQuotes((String)this.attributes.get(name));
   }

   /**
    * Returns "" when there is no table or no such key.
    */
   public final String getAttributeOrEmpty(String name) {
      return this.attributes != null && this.attributes.get(name) != null ? unescapeQuotes((String)this.attributes.get(name)) : "";
   }

   public final boolean hasAttribute(String name) {
      return this.attributes != null && this.attributes.get(name) != null;
   }

   /**
    * A null value is ignored and leaves any existing value in place. Each double quote becomes
    * &quot; before storing, so he"llo is stored as he&quot;llo. The table is created on the first
    * stored value.
    */
   public final void setAttribute(String key, String value) {
      if (value == null) {
         return;
      }

      while (true) {
         int index = value.indexOf('"');
         if (index < 0) {
            if (this.attributes == null) {
               this.attributes = new Hashtable();
            }

            this.attributes.put(key, value);
            return;
         }

         value = (new StringBuffer()).append(value.substring(0, index)).append("&quot;").append(index < value.length() - 1 ? value.substring(index + 1) : "").toString();
      }
   }

   public final Vector getChildren() {
      return this.children;
   }

   /**
    * Returns the first child whose name equals the argument, or null when none matches or there
    * are no children.
    */
   public final XmlElement findChild(String name) {
      if (this.children != null) {
         Enumeration en = this.children.elements();

         while(en.hasMoreElements()) {
            XmlElement child = (XmlElement)en.nextElement();
            if (child.name.equals(name)) {
               return child;
            }
         }
      }

      return null;
   }

   /**
    * All text is written before all children, so text that sat between children ends up ahead of
    * them. Text is not escaped. Attribute values are written as stored, with quotes still as
    * &quot;.
    */
   public final String toString() {
      StringBuffer header = new StringBuffer();
      header.append('<');
      header.append(this.name);
      if (this.attributes != null) {
         this.appendAttributes(header);
      }

      header.append('>');
      StringBuffer result = new StringBuffer(header.toString());
      if (this.text != null) {
         result.append(this.text);
      }

      if (this.children != null) {
         Enumeration en = this.children.elements();

         while(en.hasMoreElements()) {
            XmlElement child = (XmlElement)en.nextElement();
            result.append(child.toString());
         }
      }

      header = new StringBuffer();
      header.append("</");
      header.append(this.name);
      header.append('>');
      result.append(header.toString());
      return result.toString();
   }

   /**
    * Attribute order follows the Hashtable's enumeration order, not the order in which attributes
    * were set.
    */
   private void appendAttributes(StringBuffer buffer) {
      Enumeration en = this.attributes.keys();

      while(en.hasMoreElements()) {
         String key = (String)en.nextElement();
         String value = (String)this.attributes.get(key);
         buffer.append(' ');
         buffer.append(key);
         buffer.append("=\"");
         buffer.append(value);
         buffer.append('"');
      }

   }

   public final String getName() {
      return this.name;
   }
}
