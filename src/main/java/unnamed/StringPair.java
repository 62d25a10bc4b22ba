/*
 * Holds a key string and a value string, both set at construction and read through getters.
 */
package unnamed;

public final class StringPair {
   private final String key;
   private final String value;

   public StringPair(String key, String value) {
      this.key = key;
      this.value = value;
   }

   public final String getKey() {
      return this.key;
   }

   public final String getValue() {
      return this.value;
   }
}
