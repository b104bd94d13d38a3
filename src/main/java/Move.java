/**
 * Represents a move.
 */
public class Move
{   
    /** The column. */
    private int col = -1;
    
    /** The row. */
    private int row = -1;
    
    /** The direction. */
    private int dir = -1;
    
    /** The index of the player who made this move. */
    private int playerIndex;
    
    /**
     * playerIndex stays 0 until setPlayerIndex is called. The -1 defaults are always overwritten
     * here.
     */
    public Move( int column, int row, int direction )
    { 
        col = column;
        this.row = row;
        dir = direction;
    }
    
    /**
     * Get the column.
     * 
     * @return The column.
     */
    public int getCol()
    {    
        return col;
    }
    
    /**
     * Get the row.
     * 
     * @return The row.
     */
    public int getRow()
    {    
        return row;
    }
    
    /**
     * Get the direction.
     * 
     * @return The direction.
     */
    public int getDir()
    {    
        return dir;
    }
    
    /**
     * Get a string representation of this move.
     * 
     * @return A string representation.
     */
    public String toString()
    {    
        // This is used for logging only. It includes the player index even when that index was
        // never set.
        return "Move (col: " + col + " row: " + row + " dir: " + dir + " player index: " + playerIndex + ")";
    }
    
    public int getPlayerIndex()
    {    
        return playerIndex;
    }
    
    public void setPlayerIndex( int index )
    {    
        playerIndex = index;
    }
}
