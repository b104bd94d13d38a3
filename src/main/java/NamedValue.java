public class NamedValue {
    
    public String label;
    public int count = 0;
    public int weight = 0;
    
    public NamedValue (String name, int points) {
        this.label = name;
        this.weight = points;
    }
    
}
