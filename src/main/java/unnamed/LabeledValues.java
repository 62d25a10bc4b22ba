/*
 * Pairs one label with a one-element value array; getValues returns the stored array itself.
 */
package unnamed;

final class LabeledValues
{
   private String[] values;
   private String label;

   LabeledValues(String value, String label)
   {
      values = new String[]{ value };
      this.label  = label;
   }

   public final String[] getValues()
   {
      return values;
   }

   public final String getLabel()
   {
      return label;
   }
   
}
