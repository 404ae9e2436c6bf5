/*
 * Type-safe enumeration with two instances, USE_FORMATTING and NO_FORMATTING. The private
 * constructor blocks further instances, so comparing references with == tells them apart.
 */
package unnamed;

public class FormatChoice {
    
    public static final FormatChoice USE_FORMATTING = new FormatChoice("use formatting");
    public static final FormatChoice NO_FORMATTING = new FormatChoice("no formatting");
    
    
    
    
    private String label = null;
    
    private FormatChoice(String l){
	label = l;
    }

    public String getLabel(){
	return label;
    }

    public String toString(){
	return "FormatChoice["+ "'" + getLabel() + "'" + "]";
    }
    

}
