/**
 * Models one grid cell whose edge slots are each empty or claimed by a player, with a link to the
 * adjacent cell across each slot. Filling or clearing with sync set copies the change into the
 * neighbor's matching slot, which neighborSlot finds. When a fill leaves every slot taken,
 * fullIndex records that player. The search helpers find empty slots and can skip the slot facing
 * a given node, which they compare by grid position.
 */
public class HexNode {

    public int[] slotState;

    public HexNode[] neighbors;

    public int fullIndex = -1;
    
    
    public int col = -1;
    public int row = -1;
    public boolean onEdge = false;

    public HexNode(int col, int row, int capacity) {
        this.col = col;
        this.row = row;
        this.slotState = new int[capacity];
        this.neighbors = new HexNode[capacity];
    }
	
    public void setNeighbor(HexNode neighbor, int key) {
        neighbors[key] = neighbor;
    }
    
    //mirror configuration depending on 
    // row/col even/odd
	protected int neighborSlot(int key) {
    	// Maps a slot to the index the neighbor across it uses for the same edge. With three slots
    	// the offset depends on the parity of col + row: key 2 maps to (2 + 1) % 3 = 0 in an even
    	// cell and to (2 + 2) % 3 = 1 in an odd one. Any other count uses the opposite slot, so
    	// with six slots key 1 maps to 4.
    	int nKey;
    	if (slotState.length == 3) {
	    	if ((col + row) % 2 == 0) {
	    		nKey = (key + 1) % 3;
	    	} else {
	    		nKey = (key + 2) % 3;
	    	}
    	} else {
    		nKey = (key + slotState.length / 2 ) % slotState.length;
    	}
    	return nKey;
	}

	public HexNode getNeighbor(int key) {
        return neighbors[key];
    }
    
    public int countNeighbors() {
    	int n = 0;
		for (int i = 0; i < slotState.length; i++) {
			if (neighbors[i] != null) {
				n++;
			}
		}
		return n;
	}
	
    public boolean isComplete() {
        return fullIndex > -1;
    }
    
	public boolean isFilled(int key) {
        return slotState[key] > 0;
    }

    public int countFilled() {
        int n = 0;
        for (int i = 0; i < slotState.length; i++) {
            if (slotState[i] > 0) {
            	n++;
            }
        }
        return n;
    }

    public int countEmpty() {
        int n = 0;
        for (int i = 0; i < slotState.length; i++) {
            if (slotState[i] == 0 ) {
            	n++;
            }
        }
        return n;
    }

    public int getFullIndex() {
        return fullIndex;
    }

	public void fill(int key, int player, boolean sync) {
		// Stores player + 1 so that 0 can still mean empty. The mirrored call passes sync false so
		// the neighbor does not echo the fill back, and each side then checks on its own whether
		// it is now complete.
		slotState[key] = player + 1;
		if (sync && neighbors[key] != null) {
		    neighbors[key].fill(neighborSlot(key), player, false);
		}
        if (countFilled() == slotState.length) {
        	fullIndex = player;
        }
	}

	public void clear(int key, boolean sync) {
        // A clear always empties a slot, so the completed state is dropped.
        if (isComplete()) {
            fullIndex = -1;
        }
        slotState[key] = 0;
        if (sync && neighbors[key] != null) {
		    neighbors[key].clear(neighborSlot(key), false);
		}
	}

	public int firstEmpty() {
		for (int i = 0; i < slotState.length; i++) {
			if (slotState[i] == 0) {
			    return i;
			}
        }
		return -1;
	}

	public int firstEmptyFrom(int key) {
		// Visits each slot once, starting at key and wrapping: with four slots and key 2 it checks
		// 2, 3, 0, 1.
		for (int i = key; i < slotState.length + key; i++) {
			if (slotState[i % slotState.length] == 0) {
			    return i % slotState.length;
			}
        }
		return -1;
	}

    public boolean sameNode(HexNode neighbor) {
        if (neighbor != null
                && neighbor.col == this.col
                && neighbor.row == this.row) {
            return true;
        }
        return false;
    }
    public int findEmptyFor(HexNode neighbor) {
        for (int i = 0; i < slotState.length; i++) {
            if (slotState[i] == 0
                    && (neighbors[i] == null
                    || !neighbors[i].sameNode(neighbor))) {
                return i;
            }
        }
        return -1;
    }

    public HexNode getEmptyNeighbor(HexNode neighbor) {
        // Uses the same test as findEmptyFor but returns the neighbor itself, which is null for a
        // matching slot that has no neighbor. A null result therefore covers both that case and no
        // match at all.
        for (int i = 0; i < slotState.length; i++) {
            if (slotState[i] == 0
                    && (neighbors[i] == null || !neighbors[i].sameNode(neighbor))
            ) {
                return neighbors[i];
            }
        }
        return null;
    }
    
    public HexNode getBlockingNeighbor(HexNode neighbor) {
        for (int i = 0; i < slotState.length; i++) {
            if (slotState[i] == 0
                    && neighbors[i] != null
                    && !neighbors[i].sameNode(neighbor)) {
                return neighbors[i];
            }
        }
        return null;
    }

    public int getKey() {
        // Packs the position into one number: row 3, col 7 gives 307. Distinct cells get distinct
        // keys only while col stays within 0..99.
        return row * 100 + col;
    }

}
