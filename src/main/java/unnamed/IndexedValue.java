/*
 * Pairs an arbitrary object with an integer index and an integer flags word, all changeable
 * through setters. Nothing is validated, so null values and negative indices are stored as given.
 */
package unnamed;

public class IndexedValue
{
   private int    flags = 0;
   private int    index;
   private Object value;

   public IndexedValue(Object value, int index, int flags)
   {
      setValue(value);
      setIndex(index);
      setFlags(flags);
   }

   /**
    * Flags start at zero with this constructor.
    */
   public IndexedValue(Object value, int index)
   {
      setValue(value);
      setIndex(index);
      setFlags(0);
   }

   public void setFlags(int flags)
   {
      this.flags = flags;
   }

   public int getFlags()
   {
      return flags;
   }

   public void setIndex(int index)
   {
      this.index = index;
   }

   public int getIndex()
   {
      return index;
   }

   public void setValue(Object object)
   {
      value = object;
   }

   public Object getValue()
   {
      return value;
   }
}
