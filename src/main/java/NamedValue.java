/**
 * Pairs a label and type with a score that starts at zero.
 */
public class NamedValue {
    
    public String label;
    public int score = 0;
    public int type = 0;
    
    public NamedValue (String name, int type) {
        this.label = name;
        this.type = type;
    }
    
}
