/*
 * Runs the game as a MIDlet: it holds one static game canvas and drives it from a loop on its own
 * thread. The first startApp call creates the canvas and starts that thread, and later calls only
 * show the canvas again. While the canvas is shown, each pass repaints it, updates the game, ticks
 * the sound and sleeps toward 20 frames a second. When the canvas is hidden, the loop calls
 * onHidden once and calls resetState when the canvas is shown again. requestExit ends the loop,
 * which then saves through destroyApp, and any Throwable is shown as an error alert with all sound
 * stopped.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class DotsAndBoxes extends MIDlet implements Runnable
{
    //game canvas and display
    public static DotsAndBoxesCanvas gameCanvas;
    private static Display display = null;
    
    //error handling
    private static Throwable error = null;
    
    //exit requests
    private static boolean exitRequested = false;
    
    /**
     * Set the first time the loop sees the canvas hidden, so onHidden runs once per hide and
     * resetState runs once per return.
     */
    private static boolean needResume = false;
    
    public static boolean inUpdate = false;
        
    protected void startApp()
    {
        if( display == null )
        {
            display = Display.getDisplay( this );
        }
        
        // The loop thread is started only on this branch, so a startApp call after a pause does
        // not start a second loop.
        if ( gameCanvas == null )
        {
            gameCanvas = new DotsAndBoxesCanvas( this );
            
            display.setCurrent( gameCanvas );
            
            new Thread( this ).start();      // start main thread
        }
        else 
        {
            display.setCurrent( gameCanvas );
        }
    }
    
    protected void destroyApp( boolean unconditional )
    {
        // Saves the device entries and the canvas settings before notifyDestroyed, which the
        // normal exit path reaches once the loop ends.
        BluetoothDiscovery.saveEntries( "XBLU_DEVICES" );
                
        if ( gameCanvas != null )
        {
            gameCanvas.saveSettings();
        }
        
        notifyDestroyed();
    }
    
    protected void pauseApp()
    {
        notifyPaused();
    }
    
    public void run()
    {
        try 
        {
            do 
            {
                //begin frame
                long startTime = System.currentTimeMillis();
                
                //handle resume and hide
                if ( gameCanvas.isShown() ) 
                {
                    Thread.yield();
                    
                    if ( needResume ) 
                    {
                        gameCanvas.resetState();
                        needResume = false;
                    }
                    
                    gameCanvas.repaint();
                    gameCanvas.serviceRepaints();
                    
                    // No update runs while currentGraphics is set, and the painting flag stays
                    // true only for the length of update.
                    if ( DotsAndBoxesCanvas.currentGraphics == null ) 
                    {
                        //set update flag
                        DotsAndBoxesCanvas.painting = true;
                        
                        //update frame
                        gameCanvas.update();
                        
                        //clear update flag
                        DotsAndBoxesCanvas.painting = false;
                    }
                    
                    //update sound
                    SoundManager.update();
                    
                    //how much time spent in game loop
                    long diff = System.currentTimeMillis() - startTime;
                    
                    //desired FPS
                    long fps = 20;
                    
                    //sleep for remaining milliseconds of frame
                    try 
                    { 
                        // The frame budget is 1000 / 20 = 50 ms, so a pass that took 35 ms sleeps
                        // 15 ms, and a pass over 50 ms still sleeps 1 ms.
                        Thread.sleep(Math.max( 1, (1000 / fps) - diff) ); 
                    } 
                    catch ( Exception e ) {}
                    
                    //rethrow an error if encountered
                    if ( error != null )
                    {
                        // The error field is checked only while the canvas is shown, and the
                        // FatalError thrown here ends the loop through the catch below.
                        throw new FatalError( error.getMessage() );
                    }
                }
                else 
                {
                    Thread.yield();
                    
                    if ( !needResume ) 
                    {
                        gameCanvas.onHidden();
                        needResume = true;
                    }
                    
                    //update sound
                    SoundManager.update();
                }
            } 
            //main loop end
            while ( !exitRequested );
            
            //update sound one last time
            SoundManager.update();

            //exit game
            destroyApp( false );
        }
        catch ( Throwable t ) 
        {    
            // This path skips destroyApp, so no entries or settings are saved.
            showError( t );
            t.printStackTrace();

            SoundManager.stopAll();
            SoundManager.update();
        }
    }
                
    private void showError( Throwable t )
    {
        Display display = Display.getDisplay( this );
        display.callSerially( new ErrorAlertTask( this, display ) );
    }

    public static void requestExit()
    {
        // The loop finishes its current pass before it sees this flag.
        exitRequested = true;
    }
}
