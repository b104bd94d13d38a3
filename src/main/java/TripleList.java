import java.util.Vector;

/**
 * Contains a list of (col,row,dir) triples.
 */
public class TripleList {

    // the list containing the entries
    private Vector entries = null;

    /**
     * Constructor.
     */
    public TripleList(int numberOfTriples) {

        // Capacity grows by numberOfTriples. A value of 0 makes the Vector double instead; a
        // negative value throws.
        entries = new Vector(numberOfTriples, numberOfTriples);
    }

    /**
     * gets the triple at position i.
     */
    public Move getEntry(int index) {

        // An index outside 0..size()-1 throws.
        return (Move) entries.elementAt(index);
    }

    /**
     * adds an entry.
     */
    public void addEntry(Move a) {

        entries.addElement(a);
    }

    /**
     * adds an entry built from its three values.
     */
    public void addEntry(int a, int b, int c) {

        entries.addElement(new Move(a, b, c));
    }

    /**
     * removes an entry.
     */
    public void removeEntry(int index) {

        // Later entries shift down one index.
        entries.removeElementAt(index);
    }

    /**
     * returns the first value of entry numIndex.
     */
    public int getFirstValue(int numIndex) {

        return getEntry(numIndex).getCol();
    }

    /**
     * returns the second value of entry numIndex.
     */
    public int getSecondValue(int numIndex) {

        return getEntry(numIndex).getRow();
    }

    /**
     * returns the third value of entry numIndex.
     */
    public int getThirdValue(int numIndex) {

        return getEntry(numIndex).getDir();
    }

    /**
     * getter for size.
     */
    public int size() {

        return entries.size();
    }

    /**
     * prints all entries of entries to System.
     */
    public void printAll() {

        for (int i = 0; i < entries.size(); i++) {

            System.out.println(entries.elementAt(i).toString());
        }
    }
}
