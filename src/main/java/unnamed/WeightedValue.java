package unnamed;

/**
 * A value together with a weight and a primary flag.
 */
public class WeightedValue {

   // Fields
   private boolean primary;
   private double weight;
   private Object value;

   /**
    * Determines if this is a primary or secondary element.
    */
   public boolean isPrimary() {
      return primary;
   }

   /**
    * The weight has no range check.
    */
   public WeightedValue(Object value, double weight, boolean primary) {
      this.weight = weight;
      this.primary = primary;
      this.value = value;
   }

   public double getWeight() {
      return weight;
   }
}
