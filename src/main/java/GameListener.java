/**
 * Callback interface for a game with asynchronous updates and two or more
 * players.  
 */
public interface GameListener 
{
    /** 
     * Called when a game is about to start.
     */
    void onGameStart();
    
    /** 
     * Called when a turn has ended.
     */
    void onTurnEnd();
    
    /** 
     * Called when the game is over.
     */
    void onGameEnd();
}
