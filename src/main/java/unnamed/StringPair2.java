package unnamed;

final class StringPair2
{
   private String[] values;
   private String label;

   StringPair2(String value, String label)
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
