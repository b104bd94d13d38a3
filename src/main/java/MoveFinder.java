/*
 * Chooses the computer player's moves for a dots-and-boxes style game on cells that each have
 * board.model.sides sides. It runs as a Runnable that works on the Board returned by
 * board.model.copy() and then hands the chosen moves to the GameBoard queue. Each strategy first
 * rebuilds shared Vector lists that group the incomplete cells by free-side count (collectEdges).
 * The chain strategy also groups one-free cells by what lies beyond their open wall
 * (classifyEdges). The apply methods draw walls on the working Board, append them to a TripleList
 * and update those lists by hand, so later reads of the lists depend on these updates. Under rules
 * value 1 a separate path searches for enclosed areas (findAreaMoves, isEnclosed, reachesArea) and
 * captures them with takeEnclosedArea.
 */
import java.util.Vector;

public class MoveFinder implements Runnable
{
  private GameBoard board = null;
  /**
   * Number of grid positions (width times height), used as the starting capacity and the growth
   * step of the lists.
   */
  private int cellCount = 0;
  /**
   * Count of completed cells: collectEdges adds one for each complete cell it finds, and the apply
   * methods add one for each cell they complete (two in applyPairs, three in applyChains).
   */
  private int moveCount = 0;
  
  /**
   * Every list holds HexNode cells; edges holds each incomplete cell that collectEdges found and
   * that no apply method has removed since.
   */
  private Vector edges = null;  /* all walls not yet complete */
  private Vector oneFreeEdges = null;  /* all walls with one free side */
  private Vector twoFreeEdges = null;  /* all walls with two free sides */
  private Vector threeToSixEdges = null;  /* all walls with 3-6 free sides */
  private Vector zeroFreeEdges = null;  /* all walls with one free side to the border or to a */
                            /* three-to-six-free-sides wall */
  private Vector pairEdges = null;  /* all walls with free side to another wall with free side. */
                            /* count with only one free side */
  private Vector chainEdges = null;  /* all walls with free side to a two-free-sides wall with */
                            /* another free side to a one-free-side wall */
  private Vector endEdges = null;  /* all walls with free side through two-free-sides walls to */
		            /* the border or to a three-to-six-free-sides wall */
  private Vector loopEdges = null;  /* all walls with one free side, and free to a loop through two */
		             /* -free-sides walls only. */
  private Vector areaEdges = null;  /* used for search of areas to conquer */
  
  
  /**
   * Set false before the search and true once computeMoves returns, before the moves are queued;
   * it is public, so outside code can read it as a completion flag.
   */
  public boolean finished = false;
  
  
  /**
   * Only sizes the lists from the grid area; no search runs until run is called.
   */
  public MoveFinder(GameBoard gb) {

    board = gb;
    cellCount = gb.model.width * gb.model.height;
    moveCount = 0;

    edges = new Vector(cellCount, cellCount);
    oneFreeEdges = new Vector(cellCount, cellCount);
    twoFreeEdges = new Vector(cellCount, cellCount);
    threeToSixEdges = new Vector(cellCount, cellCount);
    zeroFreeEdges = new Vector(cellCount, cellCount);
    pairEdges = new Vector(cellCount, cellCount);
    chainEdges = new Vector(cellCount, cellCount);
    endEdges = new Vector(cellCount, cellCount);
    loopEdges = new Vector(cellCount, cellCount);
    areaEdges = new Vector(cellCount, cellCount);

  }
  
  
  public void run() {


    finished = false;

    // All search work draws walls on this Board, not on board.model directly.
    TripleList result = computeMoves(board.model.copy());

    finished = true;

    for (int i = 0;  i < result.size();  i++) {
      board.enqueue(result.getEntry(i));
    }

    // Busy-waits, yielding the thread, while the canvas reports an open dialog, so the queued
    // moves are processed only after that flag clears.
    while (DotsAndBoxesCanvas.dialogOpen) {
      Thread.yield();
    }
    board.processQueue();

  }
  
  
  /**
   * Resets moveCount and empties all ten lists; callers follow it with collectEdges before any
   * strategy reads the lists.
   */
  private void clearLists() {
  
    moveCount = 0;
  
    edges.removeAllElements();
    oneFreeEdges.removeAllElements();
    twoFreeEdges.removeAllElements();
    threeToSixEdges.removeAllElements();
    zeroFreeEdges.removeAllElements();
    pairEdges.removeAllElements();
    chainEdges.removeAllElements();
    endEdges.removeAllElements();
    loopEdges.removeAllElements();
    areaEdges.removeAllElements();
  }
  

  /**
   * Picks a strategy from the rules value and the current player's type. With rules other than 1:
   * type 1 safe moves, type 2 chain play, any other type basic. With rules 1: type 1
   * computeOddMoves, type 2 computeAreaMoves, any other type computeFallback. The parameter
   * shadows the GameBoard field, which is why this.board is used for the player lookup.
   */
  private TripleList computeMoves(Board board) {
    
    TripleList result = null;
    
    
    if (board.rules != 1) {
      if (this.board.getCurrentPlayer().type == 1) {
        result = computeSafeMoves(board);
      }
      else if (this.board.getCurrentPlayer().type == 2) {
        result = computeChainMoves(board);
      }
      else {
        result = computeBasicMoves(board);
      }
    }
    else {
      if (this.board.getCurrentPlayer().type == 1) {
        result = computeOddMoves(board);
      }
      else if (this.board.getCurrentPlayer().type == 2) {
        result = computeAreaMoves(board);
      }
      else {
        result = computeFallback(board);
      }
    }
    
    
    return result;
  }
  

  /**
   * Captures every one-free cell, cascading along any run this opens, then adds one more wall: a
   * safe one if found, otherwise a random one. If no cell is incomplete after the captures, only
   * the captures are returned.
   */
  private TripleList computeBasicMoves(Board board) {
    
    Move move = null;
    TripleList result = new TripleList(cellCount);
 
    clearLists();
    collectEdges(board);
    classifyEdges();
    applyFreeWalls(board, result);
    
    if (edges.size() > 0) {
      move = findSafeMove();
      
      if (move != null) {
        result.addEntry(move);
      }
      else {
        move = pickRandomMove();
        result.addEntry(move);
      }
    }
    
    return result;
  }
  
  
  /**
   * Same capture step as computeBasicMoves, but before falling back to a random wall it tries
   * findConquerMove1 and then findConquerMove2, which draw a wall in a short two-free run bounded
   * by the border or 3+-free cells.
   */
  private TripleList computeSafeMoves(Board board) {
    
    TripleList result = new TripleList(cellCount);
    Move move = null;
    Move move1 = null;
    Move move2 = null;

    clearLists();
    collectEdges(board);
    classifyEdges();
    applyFreeWalls(board, result);
    
    if (edges.size() > 0) {
      move = findSafeMove();
      move1 = findConquerMove1();
      move2 = findConquerMove2();
      
      if (move != null) {
        result.addEntry(move);
      }
      else if (move1 != null) {
        result.addEntry(move1);
      }
      else if (move2 != null) {
        result.addEntry(move2);
      }
      else {
        move = pickRandomMove();
        result.addEntry(move);
      }
    }
    
    return result;
  }
  

  /**
   * Repeats classify-and-capture passes until it records a move that ends the turn. Each pass
   * takes all pairs and three-cell chains, then at most one further group, and starts again so
   * that the classification reflects the walls just drawn.
   */
  private TripleList computeChainMoves(Board board)  {

    TripleList result = new TripleList(cellCount);
    Move move = null;
    Move move1 = null;
    Move move2 = null;
    boolean running = true;
    int g = -1;

    clearLists();
    collectEdges(board);
    
    while (running) {
      // pairEdges and chainEdges need no clearing here because applyPairs and applyChains with g 0
      // empty them on every pass; without this reset the three lists below would keep stale
      // entries from before the last captures.
      zeroFreeEdges.removeAllElements();
      endEdges.removeAllElements();
      loopEdges.removeAllElements();
      classifyEdges();
      // The quiet-move candidates are found before this pass's captures change the board.
      move = findSafeMove();
      move1 = findConquerMove1();
      move2 = findConquerMove2();
      applyPairs(board, result, 0);
      applyChains(board, result, 0);
      // g is one less than the size, so applyWallsFrom takes exactly the last listed cell; for
      // example, 3 entries give g = 2, and one cell is taken.
      if (zeroFreeEdges.size() > 0) {
        g = zeroFreeEdges.size() - 1;
        applyWallsFrom(board, result, g);
        continue;
      }
      else if (loopEdges.size() > 2) {
        g = loopEdges.size() - 2;
        applyLoops(board, result, g);
        continue;
      }
      else if (endEdges.size() > 1) {
        g = endEdges.size() - 1;
        applyEnds(board, result, g);
        continue;
      }
      else if ((loopEdges.size() > 0) && (endEdges.size() > 0)) {
        g = loopEdges.size() - 2;
        applyLoops(board, result, g);
        continue;
      }
      else if (endEdges.size() > 0) {
        // With no safe or conquer move available, the last end chain is played through applyEnd,
        // which may stop before taking it all, and the turn ends.
        if ((move == null) && (move1 == null) && (move2 == null)) {
          applyEnd(board, result);
          running = false;
          continue;
        }
        else {
          g = endEdges.size() - 1;
          applyEnds(board, result, g);
          continue;
        }
      }
      else if (loopEdges.size() > 0) {
        // Same choice for a lone loop chain: applyLoopEnd when no quiet move exists, otherwise the
        // whole loop is captured and the pass repeats.
        if ((move == null) && (move1 == null) && (move2 == null)) {
          applyLoopEnd(board, result);
          running = false;
          continue;
        }
        else {
          g = loopEdges.size() - 1;
          applyLoops(board, result, g);
          continue;
        }
      }
      else if (move != null) {
        result.addEntry(move);
        running = false;
        continue;
      }
      else if (move1 != null) {
        result.addEntry(move1);
        running = false;
        continue;
      }
      else if (move2 != null) {
        result.addEntry(move2);
        running = false;
        continue;
      }
      else if (edges.size() > 0) {
        move = pickRandomMove();
        result.addEntry(move);
        running = false;
        continue;
      }
      else {
        running = false;
        continue;
      }
    }
      
    return result;
  }
 

  /**
   * Draws a random index into edges and passes that same index to firstEmptyFrom to choose which
   * empty side of the cell to draw; every caller checks that edges is non-empty first.
   */
  private Move pickRandomMove() {
    UniformRandom rr = new UniformRandom();
    int slot = rr.nextInt(edges.size());
    HexNode cell = (HexNode) edges.elementAt(slot);
    if (cell == null) {
      System.out.println( "Error in getRandomTurnFrom" );
    }
    int dir = cell.firstEmptyFrom( slot );

    return new Move(cell.col, cell.row, dir);
  }
  
  
  /**
   * Captures one-free cells from the end of the list until none remain, drawing each one's only
   * free wall and then re-filing the neighbor across that wall by its free count, read after the
   * wall is drawn.
   */
  private void applyFreeWalls(Board b, TripleList r) {
  
    HexNode cell = null;
    HexNode cell2 = null;
    int dir = -1;
    int f = -1;

    while (oneFreeEdges.size() > 0) {
      cell = (HexNode) oneFreeEdges.lastElement();
      dir = cell.firstEmpty();
      cell2 = cell.getNeighbor(dir);
      applyMove(r, b, cell.col, cell.row, dir);
      oneFreeEdges.removeElement(cell);
      edges.removeElement(cell);
      moveCount++;
      if (cell2 != null) {
        // f is the neighbor's free count after the wall. 0 means the same wall completed it too. 1
        // means it was two-free and is now queued for capture, which is how a whole run is eaten
        // in one call. 2 means it leaves threeToSixEdges; with six sides, a neighbor with three
        // filled sides gets a fourth, so f = 2.
        f = (board.model.sides - cell2.countFilled());
        if (f == 0) {
          oneFreeEdges.removeElement(cell2);
          edges.removeElement(cell2);
          moveCount++;
        }
        else if (f == 1) {
          twoFreeEdges.removeElement(cell2);
          oneFreeEdges.addElement(cell2);
        }
        else if (f == 2) {
          threeToSixEdges.removeElement(cell2);
          twoFreeEdges.addElement(cell2);
        }
      }
    }
    
  }
    

  /**
   * Takes cells from the end of zeroFreeEdges until g remain; each one's free wall faces the
   * border or a 3+-free cell, so the capture stops there and only that neighbor's count changes.
   */
  private void applyWallsFrom(Board b, TripleList r, int g) {
  
    HexNode cell = null;
    HexNode cell2 = null;
    int dir = -1;
    int f = -1;

    while (zeroFreeEdges.size() > g) {
      cell = (HexNode) zeroFreeEdges.lastElement();
      dir = cell.firstEmpty();
      cell2 = cell.getNeighbor(dir);
      applyMove(r, b, cell.col, cell.row, dir);
      zeroFreeEdges.removeElement(cell);
      oneFreeEdges.removeElement(cell);
      edges.removeElement(cell);
      moveCount++;
      if (cell2 != null) {
        f = (board.model.sides - cell2.countFilled());
        // Only a neighbor that had exactly three free sides drops below three and joins
        // twoFreeEdges.
        if (f < 3) {
          threeToSixEdges.removeElement(cell2);
          twoFreeEdges.addElement(cell2);
        }
      }
    }
  }
  

  /**
   * Scans every grid position, skips positions with no cell, counts complete cells into moveCount,
   * and files each incomplete cell into edges and into one list chosen by sides minus filled.
   */
  private void collectEdges(Board b) {
    
    HexNode cell = null;
    int f = -1;
    
    
    for (int y = 0;  y < b.height;  y++) {
      for (int x = 0;  x < b.width;  x++) {
        cell = b.getCell(x, y);
        if (cell != null) {
          if (cell.isComplete()) {
            ++moveCount;
            }
          else {
            edges.addElement(cell);
            f = (board.model.sides - cell.countFilled());
            switch(f) {
              case 0:
                break;
              case 1:
                oneFreeEdges.addElement(cell);
                break;
              case 2:
                twoFreeEdges.addElement(cell);
                break;
              case 3:
              case 4:
              case 5:
              case 6:
                threeToSixEdges.addElement(cell);
                break;
              }
            }
        }
      }
    }
  }
  
  
  /**
   * Classifies each one-free cell j by what lies past its free wall: the border or a 3+-free cell
   * (zeroFreeEdges); another one-free cell (pairEdges); one two-free cell and then a one-free cell
   * (chainEdges); or a longer two-free run ending at the border or a 3+-free cell (endEdges) or at
   * a one-free cell (loopEdges). It only appends, so callers empty these lists first.
   */
  private void classifyEdges() {
    
    HexNode j = null;
    HexNode m = null;
    HexNode n = null;
    HexNode p = null;
    boolean f = false;
    
    for (int z = 0;  z < oneFreeEdges.size();  z++) {
      f = false;
      j = (HexNode) oneFreeEdges.elementAt(z);
      m = j.getNeighbor(j.firstEmpty());
      if ((m == null) || (threeToSixEdges.contains(m))) {
        zeroFreeEdges.addElement(j);
        continue;
        }
      else if (oneFreeEdges.contains(m)) {
        // Adds the partner m rather than j; because the partner is also visited, each cell of a
        // pair ends up listed once.
        pairEdges.addElement(m);
        continue;
        }
      else {
        // From here m steps forward by getEmptyNeighbor of the previous cell, and n trails one
        // cell behind it.
        n = m;
        m = m.getEmptyNeighbor(j);
        // Vector.contains(null) is false, so a null m falls through to the walk, which files j as
        // an end.
        if (oneFreeEdges.contains(m)) {
          chainEdges.addElement(j);
          continue;
          }
        else {
          // The walk stops at the border, a 3+-free cell or a one-free cell; any other cell
          // reached is stepped through.
          while (!f) {
            if ((m == null) || (threeToSixEdges.contains(m))) {
              endEdges.addElement(j);
              f = true;
              }
            else {
              p = n;
              n = m;
              m = m.getEmptyNeighbor(p);
              if (oneFreeEdges.contains(m)) {
                loopEdges.addElement(j);
                f = true;
                }
            }
          }
        }
      }
    }

  }
  
  
  /**
   * Looks for an empty side of a 3+-free cell that faces the border or another 3+-free cell, so
   * that drawing it leaves both sides with at least two free walls. Both the start cell and start
   * side are random and wrap with modulo; for example, a = 2 over five cells visits indices 2, 3,
   * 4, 0, 1.
   */
  private Move findSafeMove()  {
    UniformRandom rr = new UniformRandom();
    HexNode j = null;
    HexNode k = null;
    int p = -1;

    if (threeToSixEdges.size() > 0) {
      int a = rr.nextInt(threeToSixEdges.size());
      // b is drawn below the list size but used only modulo sides, so every side is still tried
      // once.
      int b = rr.nextInt(threeToSixEdges.size());
      for (int z = a;  z < (threeToSixEdges.size() + a);  z++) {
        j = (HexNode) threeToSixEdges.elementAt(z % threeToSixEdges.size());
        for (int q = b;  q < (board.model.sides + b);  q++) {
          p = q % board.model.sides;
          if (!j.isFilled(p)) {
            k = j.getNeighbor(p);
            // The key comparison makes a wall between two listed cells be proposed only from its
            // lower-keyed cell.
            if ((k == null) || ((j.getKey() < k.getKey()) && (threeToSixEdges.contains(k)))) {
              return new Move(j.col, j.row, p);
              }
            }
          }
        }
      }

    return null;
  }
  
  
  /**
   * Looks for a two-free cell whose neighbor k across a free side and whose neighbor m from
   * getBlockingNeighbor(k) are each the border or a 3+-free cell, and draws that side, leaving the
   * cell with one free wall.
   */
  private Move findConquerMove1()  {
  UniformRandom rr = new UniformRandom();
    HexNode j = null;
    HexNode k = null;
    HexNode m = null;

    if (twoFreeEdges.size() > 0) {
      int r = rr.nextInt(twoFreeEdges.size());
      for (int z = r;  z < (twoFreeEdges.size() + r);  z++) {
        j = (HexNode) twoFreeEdges.elementAt(z % twoFreeEdges.size());
        for (int q = 0;  q < board.model.sides;  q++) {
          if (!j.isFilled(q)) {
            k = j.getNeighbor(q);
            m = j.getBlockingNeighbor(k);
            
            if (((k == null) || (threeToSixEdges.contains(k))) &&
                ((m == null) || (threeToSixEdges.contains(m)))) {
              return new Move(j.col, j.row, q);
             }
          }
        }
      }
    }

    return null;
  }
  
  
  /**
   * Looks for adjacent two-free cells j and k whose outer neighbors, m from
   * j.getBlockingNeighbor(k) and n from k.getEmptyNeighbor(j), are each the border or a 3+-free
   * cell. It draws the wall between them, so each is left one-free; the key test visits each pair
   * from one side only.
   */
  private Move findConquerMove2()  {
  UniformRandom rr = new UniformRandom();
    HexNode j = null;
    HexNode k = null;
    HexNode m = null;
    HexNode n = null;

    if (twoFreeEdges.size() > 0) {
      int r = rr.nextInt(twoFreeEdges.size());
      for (int z = r;  z < (twoFreeEdges.size() + r);  z++) {
        j = (HexNode) twoFreeEdges.elementAt(z % twoFreeEdges.size());
        for (int q = 0;  q < board.model.sides;  q++) {
          if (!j.isFilled(q)) {
            k = j.getNeighbor(q);
            if ((k != null) && ((j.getKey() < k.getKey()) && (twoFreeEdges.contains(k)))) {
              m = j.getBlockingNeighbor(k);
              n = k.getEmptyNeighbor(j);
              
              if (((m == null) || (threeToSixEdges.contains(m))) &&
                  ((n == null) || (threeToSixEdges.contains(n)))) {
                return new Move(j.col, j.row, q);
                }
            }
          }
        }
      }
    }

    return null;
  }
  
  
  /**
   * Captures every area findAreaMoves reports, rebuilds the lists from the updated board, then
   * adds a random wall if any cell is still incomplete.
   */
  private TripleList computeFallback(Board board) {
  
    TripleList result = new TripleList(cellCount);
    Move move = null;
  
    clearLists();
    collectEdges(board);
  
    TripleList bb = findAreaMoves(board);
    if (bb.size() > 0) {
      for (int i = 0;  i < bb.size();  i++) {
        // An earlier takeEnclosedArea can already have completed this entry's cell, so each entry
        // is checked before it is applied.
        if (!(board.getCell(bb.getFirstValue(i), bb.getSecondValue(i)).isComplete())) {
          applyMoveAndRemove(result, board, bb.getFirstValue(i), bb.getSecondValue(i), bb.getThirdValue(i));
        }
      }
      clearLists();
      collectEdges(board);
    }
  
    if (edges.size() > 0) {
      
      move = pickRandomMove();
      result.addEntry(move);
    }
   
    return result;
  }
    
  
  /**
   * After the same area captures, it tries a checked safe wall only when the number of incomplete
   * cells is even; for example, 10 cells left allows the check, while 9 goes straight to a random
   * wall.
   */
  private TripleList computeOddMoves(Board board) {
    
    TripleList result = new TripleList(cellCount);
    Move move = null;
    TripleList bb = null;
  
    clearLists();
    collectEdges(board);
    
    bb = findAreaMoves(board);
    if (bb.size() > 0) {
      for (int i = 0;  i < bb.size();  i++) {
        if (!(board.getCell(bb.getFirstValue(i), bb.getSecondValue(i)).isComplete())) {
          applyMoveAndRemove(result, board, bb.getFirstValue(i), 
            bb.getSecondValue(i), bb.getThirdValue(i)
          );
        }
      }
      clearLists();
      collectEdges(board);
    }

    if (edges.size() > 0) {
      move = null;
      if ((edges.size() % 2) == 0) {
        move = findCheckedSafeMove(board);
      }
  
      if (move != null) {
        result.addEntry(move);
      }
      else {
        move = pickRandomMove();
        result.addEntry(move);
      }
    }
    
    return result;
  }
  
  
  /**
   * Area captures as in computeFallback, then the safe, conquer1, conquer2, random priority of
   * computeSafeMoves using findCheckedSafeMove, logging each step to standard output. The conquer
   * searches need only twoFreeEdges and threeToSixEdges, which collectEdges fills without
   * classifyEdges.
   */
  private TripleList computeAreaMoves(Board board) {
    
    TripleList result = new TripleList(cellCount);
    Move move = null;
    Move move1 = null;
    Move move2 = null;
    TripleList bb = null;
    
    
    clearLists();
    collectEdges(board);
    
    clearSearch();
    bb = findAreaMoves(board);
    System.out.println("Finished search for AreaMoves.");
    if (bb.size() > 0) {
      System.out.println("Found AreaMoves: " + bb.size());
      for (int i = 0;  i < bb.size();  i++) {
        if (!(board.getCell(bb.getFirstValue(i), bb.getSecondValue(i)).isComplete())) {
          applyMoveAndRemove(result, board, bb.getFirstValue(i),
                             bb.getSecondValue(i), bb.getThirdValue(i)
          );
        }
      }
      clearLists();
      collectEdges(board);
      clearSearch();
      System.out.println("Conquered area(s).");
      result.printAll();
    }
  
    if (edges.size() > 0) {
      move = findCheckedSafeMove(board);
      move1 = findConquerMove1();
      move2 = findConquerMove2();
      
      System.out.println("SafeMove: " + move);
      System.out.println("Conquer1Move: " + move1);
      System.out.println("Conquer2Move: " + move2);
      
      if (move != null) {
        System.out.println("Make SafeMove.");
        result.addEntry(move);
      }
      else if (move1 != null) {
        System.out.println("Make Conquer1Move.");
        result.addEntry(move1);
      }
      else if (move2 != null) {
        System.out.println("Make Conquer2Move.");
        result.addEntry(move2);
      }
      else {
        System.out.println("Found no SafeMove: Make RandomMove.");
        move = pickRandomMove();
        result.addEntry(move);
      }
    }
   
    System.out.println("Choose following moves:");
    result.printAll();
    
    return result;
  }
  
  
  /**
   * Uses the same candidates and random wrap-around order as findSafeMove, but draws each
   * candidate, runs findAreaMoves and clears the wall again, returning the candidate only if that
   * search finds nothing to capture.
   */
  private Move findCheckedSafeMove(Board b) {
    
    UniformRandom rr = new UniformRandom();
    HexNode j = null;
    HexNode k = null;
    int p = -1;
    TripleList result = null;

    if (threeToSixEdges.size() > 0) {
      int a = rr.nextInt(threeToSixEdges.size());
      int d = rr.nextInt(threeToSixEdges.size());
      for (int z = a;  z < (threeToSixEdges.size() + a);  z++) {
        j = (HexNode) threeToSixEdges.elementAt(z % threeToSixEdges.size());
        for (int e = d;  e < (board.model.sides + d);  e++) {
          p = e % board.model.sides;
          if (!j.isFilled(p)) {
            k = j.getNeighbor(p);
            if ((k == null) || ((j.getKey() < k.getKey()) && (threeToSixEdges.contains(k)))) {
              // markWall and unmarkWall must stay paired around the search; the lists are not
              // updated, so only the isFilled-based checks in the area search see the trial wall.
              markWall(b, j.col, j.row, p);
              result = findAreaMoves(b);
              unmarkWall(b, j.col, j.row, p);
              if (result.size() == 0) return new Move(j.col, j.row, p);
            }
          }
        }
      }
    }

    return null;
  }
  
  
  /**
   * Takes cells from the end of a copy of edges to find walls that would close off a region whose
   * open walls never reach the border. Each found wall goes into result and its region into
   * resultVectors at the same index, and mergeAreas drops regions that another region contains.
   */
  private TripleList findAreaMoves(Board b) {
  
    Vector pp = new Vector(cellCount);
    TripleList result = new TripleList(cellCount);
    Vector resultVectors = new Vector(cellCount);
    Vector vv = null;
    HexNode j = null;
    HexNode m = null;
    HexNode n = null;
    HexNode p = null;
    int a = -1;
    int b1 = -1;
    int ii = -1;
    int e = -1;
    
    for (int i = 0;  i < edges.size();  i++) {
      pp.addElement(edges.elementAt(i));
    }
    
    while (pp.size() > 0) {
      j = (HexNode) pp.lastElement();
      // A one-free cell is recorded directly as a one-cell area without a merge check; a larger
      // area found later that contains it removes it in mergeAreas.
      if (oneFreeEdges.contains(j)) {
        System.out.println("Added OneFreeWall x: " + j.col + " y: " + j.row + " dir: " + j.firstEmpty());
        result.addEntry(j.col, j.row, j.firstEmpty());
        vv = new Vector(1);
        vv.addElement(j);
        resultVectors.addElement(vv);
        pp.removeElement(j);
        continue;
        }
        
      else if (twoFreeEdges.contains(j)) {
        // a is the first free side and b1 the next free side after it; a two-free cell has exactly
        // these two.
        a = j.firstEmpty();
        for (int i = a + 1;  i < j.slotState.length;  i++) {
          if (!j.isFilled(i)) {
            b1 = i;
            break;
            }
        }

        // isEnclosed(j, a) tests the region behind every free side except a. If that region fails,
        // the sides swap and the other side is tested. If both fail, the whole two-free run
        // through j leaves pp and a becomes -1.
        if (!isEnclosed(j, a)) {
          ii = a;
          a = b1;
          b1 = ii;
          
          if (!isEnclosed(j, a)) {
            collectChain(pp, j, a);
            collectChain(pp, j, b1);
            pp.removeElement(j);
            a = -1;
          }
        }
        // areaEdges still holds the cells visited by the successful isEnclosed call; they form the
        // area and leave pp.
        if (a != -1) {
          System.out.println("Starting TwoFreeWalls AreaMove x: " + j.col + " y: " + j.row + " dir: " + a);
          vv = new Vector(cellCount);
          for (int i = 0;  i < areaEdges.size();  i++) {
            pp.removeElement(areaEdges.elementAt(i));
            vv.addElement(areaEdges.elementAt(i));
          }
          /* follow the chain of two-free-sides walls to its last member */
          m = j.getNeighbor(a);
          // Walks from side a, the side the enclosure test left out, through consecutive two-free
          // cells and adds each to the area; p ends on the last such cell (j itself if the first
          // neighbor is not two-free), and e is the side of p that findEmptyFor(n) returns.
          p = j;
          n = j.getNeighbor(b1);
          while ((m != null) && (twoFreeEdges.contains(m))) {
            pp.removeElement(m);
            vv.addElement(m);
            HexNode next = m.getBlockingNeighbor(p);
            p = m;
            m = next;
            n = p.getBlockingNeighbor(m);
          } /* end while */

          if (mergeAreas(result, resultVectors, vv)) {
            e = p.findEmptyFor(n);
            result.addEntry(p.col, p.row, e);
            resultVectors.addElement(vv);
            System.out.println("Maximum AreaMove x: " + p.col + " y: " + p.row + " dir: " + e);
            System.out.println("result.size: " + result.size());
            System.out.println("resultVectors.size: " + resultVectors.size());
          }
        }
      }
        
      else {
        // For a cell with three or more free sides, each free side whose other sides lead only
        // into enclosed cells gives a candidate, so one cell can yield several areas.
        for (int i = 0;  i < board.model.sides;  i++) {
          if (!j.isFilled(i) && isEnclosed(j, i)) {
            System.out.println("Starting MoreFreeWalls AreaMove: x: " 
                               + j.col + " y: " + j.row + " dir: " + i);
            vv = new Vector(cellCount);
            for (int i2 = 0;  i2 < areaEdges.size();  i2++) {
              pp.removeElement(areaEdges.elementAt(i2));
              vv.addElement(areaEdges.elementAt(i2));
            }
            if (mergeAreas(result, resultVectors, vv)) {
              result.addEntry(j.col, j.row, i);
              resultVectors.addElement(vv);
              System.out.println("result.size: " + result.size());
              System.out.println("resultVectors.size: " + resultVectors.size());
            }
          }
        }
        pp.removeElement(j);
      }
    } /* end while */
   
    return result;
    
  }


  /**
   * fx means a recorded area has a cell outside the new area vv, and fy means vv has a cell
   * outside that recorded area. If both are set, the recorded area stays. If only fy is set, the
   * recorded area and its move are dropped. Otherwise vv is a subset or equal, and false is
   * returned so the caller discards it. For example, recorded {A, B} and new {A, B, C} drops {A,
   * B}, while a new {A} is rejected.
   */
  private boolean mergeAreas(TripleList result, Vector resultVectors, Vector vv) {
  
    boolean fx = false;
    boolean fy = false;
    boolean ff = true;
    int g = 0;
    
    
    while (ff && (g < resultVectors.size())) {
      fx = false;
      fy = false;
      Vector vv0 = (Vector) resultVectors.elementAt(g);
          
      
      for (int i = 0;  i < vv0.size();  i++) {
        if (!vv.contains(vv0.elementAt(i))) {
          fx = true;
          break;
        }
      }
      for (int i = 0;  i < vv.size();  i++) {
        if (!vv0.contains(vv.elementAt(i))) {
          fy = true;
          break;
        }
      }
      
      if (fx && fy) {
        g++;
      }
      else if (fy) {
        // g is not advanced because the removal shifts the next area into slot g; result and
        // resultVectors must stay index-aligned for this.
        result.removeEntry(g);
        resultVectors.removeElementAt(g);
      }
      else {
        ff = false;
      }
    }
    
    return ff;
  }


  /**
   * Walks from j across side a through consecutive two-free cells, removing each from pp, and
   * stops at the border or the first cell that is not two-free; j itself is left for the caller.
   */
  private void collectChain(Vector pp, HexNode j, int a) {
  
    HexNode m = null;
    HexNode p = null;
    HexNode n = null;
  
    m = j;
    p = m;
    n = p.getNeighbor(a);
    while ((n != null) && (twoFreeEdges.contains(n))) {
      pp.removeElement(n);
      p = n;
      n = p.getBlockingNeighbor(m);
      m = p;
    }
  
  }
  
  
  /**
   * True when every cell reachable from j through open walls, without leaving j by side a, has no
   * open side onto the border (a null neighbor). areaEdges is reset to j and holds the enclosed
   * cells on success, but only a partial search on failure.
   */
  private boolean isEnclosed(HexNode j, int a) {
  
    boolean f = true;
    HexNode m = null;
    
    areaEdges.removeAllElements();
    areaEdges.addElement(j);
    
    for (int i = 0;  i < board.model.sides;  i++) {
      if (i != a) {
        if (j.isFilled(i)) continue;
        m = j.getNeighbor(i);
        if (!reachesArea(m)) {
          f = false;
          break;
        }
      }
    }
    
    return f;
  }
  
  
  /**
   * Depth-first search that marks k in areaEdges before recursing, so revisits return true and
   * cycles end. A null cell counts as the border and fails the whole search at once; the recursion
   * depth can reach the region's cell count.
   */
  private boolean reachesArea(HexNode k) {
  
    boolean f = true;
    HexNode m = null;
    
    if (k == null) { 
      f = false;
    }
    else if (areaEdges.contains(k)) {
      f = true;
    }
    else {
      areaEdges.addElement(k);
      
      for (int i = 0;  i < board.model.sides;  i++) {
        if (!(k.isFilled(i))) {
          m = k.getNeighbor(i);
          if (!reachesArea(m)) {
            f = false;
            break;
          }
        }
      }
    }
    
    return f;
  }
  
  
  private void clearSearch() {
  
  }
  
  
  /**
   * Records the move and draws it on the working board for the current player index.
   */
  private void applyMove(TripleList r, Board b, int col, int row, int dir) {
    
    r.addEntry(col, row, dir);
    b.getCell(col, row).fill(dir, b.game.currentIndex, true);
  }
    
  
  /**
   * Like applyMove, then has the board take the area the new wall closes.
   */
  private void applyMoveAndRemove(TripleList r, Board b, int col, int row, int dir) {

    r.addEntry(col, row, dir);
    b.getCell(col, row).fill(dir, b.game.currentIndex, true);
    b.takeEnclosedArea(col, row, dir);
  }
  
  
  /**
   * Draws a trial wall without recording it; unmarkWall must undo it.
   */
  private void markWall(Board b, int col, int row, int dir) {
  
    b.getCell(col, row).fill(dir, b.game.currentIndex, true);
  }
    
  
  /**
   * Clears the trial wall drawn by markWall.
   */
  private void unmarkWall(Board b, int col, int row, int dir) {
    
    b.getCell(col, row).clear(dir, true);
  }
    

  /**
   * Takes pairs from the end of pairEdges until g entries remain. One wall, j's only free side,
   * completes both j and its partner m, so two cells are counted and both entries are removed.
   */
  private void applyPairs(Board b, TripleList r, int g) {
  
    HexNode j = null;
    HexNode m = null;
    int dir = -1;
        
    while (pairEdges.size() > g) {
      j = (HexNode) pairEdges.lastElement();
      dir = j.firstEmpty();
      m = j.getNeighbor(dir);
      applyMove(r, b, j.col, j.row, dir);
      pairEdges.removeElement(j);
      pairEdges.removeElement(m);
      oneFreeEdges.removeElement(j);
      oneFreeEdges.removeElement(m);
      edges.removeElement(j);
      edges.removeElement(m);
      moveCount += 2;
    }
  }
    

  /**
   * Takes j, the middle two-free cell m and the far one-free end n with two walls: first j's wall,
   * then n's only free wall, which completes n and m. n's own chainEdges entry is removed along
   * with j's.
   */
  private void applyChains(Board b, TripleList r, int g) {
    
    HexNode j = null;
    HexNode m = null;
    HexNode n = null;
    int dir = -1;
    
    while (chainEdges.size() > g) {
      j = (HexNode) chainEdges.lastElement();
      dir = j.firstEmpty();
      m = j.getNeighbor(dir);
      n = m.getBlockingNeighbor(j);
      applyMove(r, b, j.col, j.row, dir);
      applyMove(r, b, n.col, n.row, n.firstEmpty());
      chainEdges.removeElement(j);
      chainEdges.removeElement(n);
      oneFreeEdges.removeElement(j);
      oneFreeEdges.removeElement(n);
      twoFreeEdges.removeElement(m);
      edges.removeElement(j);
      edges.removeElement(m);
      edges.removeElement(n);
      moveCount += 3;
    }
  }
    
  
  /**
   * Captures whole loop chains from the end of loopEdges until g entries remain. It draws j's
   * wall, then each next cell's remaining wall, until the next cell is already complete; that cell
   * is the far one-free end, which the last wall closed, and its entry is removed too.
   */
  private void applyLoops(Board b, TripleList r, int g) {
    
    HexNode j = null;
    HexNode m = null;
    int dir = -1;
    
    while (loopEdges.size() > g) {
      j = (HexNode) loopEdges.lastElement();
      dir = j.firstEmpty();
      m = j.getNeighbor(dir);
      applyMove(r, b, j.col, j.row, dir);
      loopEdges.removeElement(j);
      oneFreeEdges.removeElement(j);
      edges.removeElement(j);
      moveCount++;
      // Relies on each cell in the run having exactly one empty side left once the previous wall
      // is drawn.
      while (!m.isComplete()) {
        j = m;
        dir = j.firstEmpty();
        m = j.getNeighbor(dir);
        applyMove(r, b, j.col, j.row, dir);
        twoFreeEdges.removeElement(j);
        edges.removeElement(j);
        moveCount++;
      } 
      loopEdges.removeElement(m);
      oneFreeEdges.removeElement(m);
      edges.removeElement(m);
      moveCount++;
    }
  }
    

  /**
   * Plays the last loop chain when no quiet move exists: it captures from one end while the cell
   * two steps past m (p) is not one-free, leaving the last four cells j, m, n, p.
   */
  private void applyLoopEnd(Board b, TripleList r) {
  
    HexNode j = null;
    HexNode m = null;
    HexNode n = null;
    HexNode p = null;
    int dir = -1;
  
    j = (HexNode) loopEdges.lastElement();
    loopEdges.removeElement(j);
    dir = j.firstEmpty();
    m = j.getNeighbor(dir);
    // n and p are the next two cells along the chain beyond m.
    n = m.getBlockingNeighbor(j);
    p = n.getBlockingNeighbor(m);
    while (!oneFreeEdges.contains(p)) {
      applyMove(r, b, j.col, j.row, dir);
      oneFreeEdges.removeElement(j);
      edges.removeElement(j);
      moveCount++;
      twoFreeEdges.removeElement(m);
      oneFreeEdges.addElement(m);
      j = m;
      dir = j.firstEmpty();
      m = j.getNeighbor(dir);
      n = m.getBlockingNeighbor(j);
      p = n.getBlockingNeighbor(m);
    }
    // With at most 8 incomplete cells left, all four are taken, plus a random wall if anything
    // remains; for example, 6 cells leave 2 for the random wall.
    if (edges.size() <= 8) {
      applyMove(r, b, j.col, j.row, dir);
      applyMove(r, b, m.col, m.row, m.firstEmpty());
      applyMove(r, b, n.col, n.row, n.firstEmpty());
      oneFreeEdges.removeElement(j);
      edges.removeElement(j);
      moveCount++;
      twoFreeEdges.removeElement(m);
      edges.removeElement(m);
      moveCount++;
      twoFreeEdges.removeElement(n);
      edges.removeElement(n);
      moveCount++;
      loopEdges.removeElement(p);
      oneFreeEdges.removeElement(p);
      edges.removeElement(p);
      moveCount++;
      if (edges.size() > 0) {
        r.addEntry(pickRandomMove());
      }
    }
    else {
      // Otherwise one wall of m chosen by findEmptyFor(j) is drawn, no further captures follow,
      // and the list updates mark the four cells as pair cells.
      dir = m.findEmptyFor(j);
      applyMove(r, b, m.col, m.row, dir);
      pairEdges.addElement(j);
      twoFreeEdges.removeElement(m);
      oneFreeEdges.addElement(m);
      pairEdges.addElement(m);
      twoFreeEdges.removeElement(n);
      oneFreeEdges.addElement(n);
      pairEdges.addElement(n);
      loopEdges.removeElement(p);
      pairEdges.addElement(p);
    }
  }
    
  
  /**
   * Captures end chains from the end of endEdges until g entries remain: it draws j's wall, then
   * each following two-free cell's remaining wall, and stops at the border or the first cell that
   * was not two-free.
   */
  private void applyEnds(Board b, TripleList r, int g) {
    
    HexNode j = null;
    HexNode m = null;
    int dir = -1;
    
    while (endEdges.size() > g) {
      j = (HexNode) endEdges.lastElement();
      dir = j.firstEmpty();
      m = j.getNeighbor(dir);
      applyMove(r, b, j.col, j.row, dir);
      endEdges.removeElement(j);
      oneFreeEdges.removeElement(j);
      edges.removeElement(j);
      moveCount++;
      
      while ((m != null) && (twoFreeEdges.contains(m))) {
        j = m;
        dir = j.firstEmpty();
        m = j.getNeighbor(dir);
        applyMove(r, b, j.col, j.row, dir);
        twoFreeEdges.removeElement(j);
        edges.removeElement(j);
        moveCount++;
      }
    
      // That last cell gained only one wall; if it now has fewer than three free sides, it moves
      // to twoFreeEdges.
      if ((m != null) && ((board.model.sides - m.countFilled()) < 3)) {
        threeToSixEdges.removeElement(m);
        twoFreeEdges.addElement(m);
      }
    }
    
  }
    

  /**
   * Plays the single remaining end chain. Because of how classifyEdges files end cells, m is
   * neither the border nor a one-free or 3+-free cell. It captures from j while the cell beyond m
   * is still two-free, leaving j and m as the last two.
   */
  private void applyEnd(Board b, TripleList r) {
  
    HexNode j = null;
    HexNode m = null;
    HexNode n = null;
    int dir = -1;

    j = (HexNode) endEdges.lastElement();
    endEdges.removeElement(j);
    dir = j.firstEmpty();
    m = j.getNeighbor(dir);
    n = m.getEmptyNeighbor(j);
    while ((n != null) && (twoFreeEdges.contains(n))) {
      applyMove(r, b, j.col, j.row, dir);
      oneFreeEdges.removeElement(j);
      edges.removeElement(j);
      moveCount++;
      twoFreeEdges.removeElement(m);
      oneFreeEdges.addElement(m);
      j = m;
      dir = j.firstEmpty();
      m = j.getNeighbor(dir);
      n = m.getEmptyNeighbor(j);
    }
    // With at most 4 incomplete cells left, both are taken, plus a random wall if anything
    // remains; otherwise one wall of m chosen by findEmptyFor(j) is drawn and no more captures
    // follow.
    if (edges.size() <= 4) {
      applyMove(r, b, j.col, j.row, dir);
      dir = m.firstEmpty();
      applyMove(r, b, m.col, m.row, dir);
      oneFreeEdges.removeElement(j);
      edges.removeElement(j);
      moveCount++;
      twoFreeEdges.removeElement(m);
      edges.removeElement(m);
      moveCount++;
      if (edges.size() > 0) {
        r.addEntry(pickRandomMove());
      }
    }
    else {
      dir = m.findEmptyFor(j);
      applyMove(r, b, m.col, m.row, dir);
      pairEdges.addElement(j);
      twoFreeEdges.removeElement(m);
      oneFreeEdges.addElement(m);
      pairEdges.addElement(m);
    }
  } 
    
  
}


/* end MoveFinder.java */
