/*
 * Runs a board game MIDlet as a state machine keyed on screenState. paint() draws whichever screen
 * is current and, while the state is 1, loads one resource per frame. keyPressed only stores the
 * key; update() later sends it through handleKey to one handler per screen. Handlers change
 * settings held in static fields and call setScreen, which rebuilds the ListMenu contents and soft
 * key labels before switching state. createGame builds a board for local or Bluetooth play, and
 * modal dialogs overlay any screen through dialogOpen. The listener callbacks at the end test
 * btClient first, then btServer, to tell which Bluetooth role is active.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Implements both listener interfaces, so ListMenu, the running game and the Bluetooth server or
 * client all report back to this one instance.
 */
public class DotsAndBoxesCanvas extends Canvas implements GameListener, NetworkListener 
{

	/**
	 * Base link for the info page. The constructor replaces it with the MIDlet-Info-URL property
	 * plus a suffix and may append an affiliate parameter; applyLocale derives moreUrl from it.
	 */
	private static String infoUrl = "http://r.vendor.example/i/?p=dnb&v=1.0.2&c=dev&g=N6270&j=1";
	/**
	 * Opened by main menu item 50. It is only assigned inside applyLocale when the XozMoreEnable
	 * property exists, and otherwise stays null.
	 */
	private static String moreUrl;
	
	//================================================================	
	
	public static Graphics currentGraphics = null;
	
	//================================================================					
	
	public static boolean painting 		= false;
	/**
	 * One name per player slot. applyLocale refills all four from localized text array 1, which
	 * replaces names read by loadSettings, and confirming the name entry screen overwrites the
	 * slot in selectedSlot.
	 */
	public static final String[] PLAYER_NAMES = new String[4];
	/**
	 * Rebuilt by every createGame call together with boardView; the toggles push showLabels and
	 * showTiles into boardView only when it exists.
	 */
	public Board gameConfig;
	public BoardView boardView;
	/**
	 * Set to null when the main menu is shown, so any handler that uses it must run only on game,
	 * lobby or dialog screens.
	 */
	public GameBoard game;				// current game
	/**
	 * setScreen(14) reads PLAYER_NAMES[selectedSlot], so this must hold a valid index before name
	 * entry opens; confirming the entry resets it to -1.
	 */
	private int selectedSlot = -1;		// player slot whose name is being edited
	/**
	 * Set to 6 when editing a player slot from the setup menu and to 9 when joining a Bluetooth
	 * game, so the same name entry screen leads back to different places.
	 */
	private int returnState	= -1;		// screen shown after the name entry
	private MIDlet midlet;
	
	/**
	 * The constructor swallows any loading failure and leaves these null; paintProgress checks for
	 * null, but most other drawing code uses font directly.
	 */
	public static BitmapFont font, fontBlack;	
	/**
	 * Built by setScreen(0) as upper-cased locale names; menuIndex selects one, and confirming it
	 * picks the matching entry of Localizer.localeCodes.
	 */
	private static String[] menuItems;			// locales-list
	private static int 		menuIndex	= 0;
	
	/**
	 * Filled at loading step 3. Element 2 sets the minimum menu margin in step 11 so that its
	 * arrow icon fits.
	 */
	public static Image[]  guiImages;
	public static Image softKeys, cursorLocation, cursorDirection, boardTiles, background, logo;
		
	/**
	 * Soft key captions. The left one is drawn at x 60 and the right one at x 180, and a caption
	 * is only drawn when it is non-null.
	 */
	public static String topStatus		= null;	// soft key labels
	public static String bottomStatus	= null;

	/**
	 * Action codes that handleDialogKey runs when the left (-6) or right (-7) soft key is pressed
	 * in a dialog of kind 1; -1 means no action.
	 */
	private static int topAction	= -1;
	private static int bottomAction = -1;		// dialog action of the soft keys
		
	/**
	 * Only set by showDialog and cleared by resetDialog. For example, onError stores the lost slot
	 * as an Integer here for dialog action 3.
	 */
	private static Object pendingData = null; 	// data attached to the open dialog
	/**
	 * Read by handleDialogKey: kind 0 closes on a key and reopens the screen, kind 1 runs the soft
	 * key action codes, and -1 means no dialog.
	 */
	private static int dialogKind = -1; 		// 0: message, 1: dialog with soft key actions
	public static boolean dialogOpen	= false;	// if a dialog is displayed (message/connection establishing)
	/**
	 * Holds the action or returnAction passed to the last dialog. A message dialog whose value is
	 * 17 closes on any key, and onError checks for 4 to detect a client still waiting for the game
	 * start.
	 */
	private static int dialogReturn		= -1;

	/**
	 * pendingMessage and pendingKind keep the text and action of the last message opened while no
	 * dialog was showing; restorePendingDialog shows them again once pendingFlag has been raised.
	 */
	private static int pendingKind	= -1;
	private static String pendingMessage = "";
	/**
	 * Set when showMessage is called while a dialog is already open; restorePendingDialog clears
	 * it after reshowing the stored message.
	 */
	private static boolean pendingFlag	= false;	// flag for a pending message
	
	/**
	 * Time at which update() next keeps the backlight on and counts a run tick. Each tick adds
	 * exactly 5000 ms, so the schedule stays fixed instead of drifting with late calls.
	 */
	private static long lastLightTime = 0;

    /**
     * Index into shapeSizes; the default 1 selects size 4, which createGame draws with the square
     * tile set.
     */
    static int shapeIndex = 1;
	/**
	 * The constructor moves this from 1 to 0 for the language picker when no locale is known;
	 * otherwise applyLocale sets it to 1 to start loading.
	 */
	public static int screenState = 1;
	
	/**
	 * Its starting value is the id that handleSettingsKeys treats as the rules item, so the help
	 * screen has a valid topic even before any selection.
	 */
	public static int lastMenuId		= 134217759;	// for info screens: id of the item selection that triggers it
	public static int lastInfoId		= -1; 		// so that we can return to the right item.
	/**
	 * Lets onHidden show its message only once during a game; closing any message dialog clears it
	 * again.
	 */
	public static boolean welcomeShown	=  false;
			
	/**
	 * Main menu ids handled by handleMainMenu. The extra variant adds 50, the link item, and
	 * setScreen(5) uses it only when MenuLabels.customLabel is set.
	 */
	public static final int[] commandsMain = new int[] 
	{
		0, 1, 36, 49, 35, 2
	};
	
	public static final int[] commandsMainExtra = new int[] 
	{
		0, 1, 36, 49, 35, 2, 50
	};		
		
	/**
	 * Item 3 opens the game settings, 34 shows help, and the four remaining ids are player slots 0
	 * to 3; subtracting 134217734 gives the slot index.
	 */
	private static final int[] commandsSetup = new int[] // player setup command menu
	{
		3,
		34,
		134217734, 
		134217735, 
		134217736, 
		134217737
	};
	
	/**
	 * Game settings ids handled by handleSettingsKeys; 30 starts the game, and the ids above
	 * 134217728 carry the 0x8000000 bit that the options screen uses to tell left/right items
	 * apart.
	 */
	private static final int[] commandsLocal = new int[] 	// game settings menu
	{												
		30, 
		134217769, 
		134217770, 
		134217733, 
		134217759, 	
		134217771,
 		134217761, 
 		134217760,
	};	
	
	/**
	 * Options ids handled by handleOptions; 48 clears the language and asks to exit.
	 */
	private static final int[] commandsOptions = new int[] 	 // options menu
	{												
		134217765,
		134217766,
		134217775,
		134217767,
		134217768, 	
		134217774, 
		48,
	};		
	
	/**
	 * Device list ids handled by handleDeviceList: 27 starts a search, and 13 to 17 are the stored
	 * devices that setScreen(9) labels in order.
	 */
	private static final int[] commandsBluetooth = new int[] 
	{												
		27, 
		25,
		13,
		14,
		15,
		16,
		17
	};	
	
	/**
	 * In-game menu used when the board rules are 0; commandsGameAlt is the same list without
	 * 134217774, the tile display toggle, and is used for the other rules value.
	 */
	public static final int[] commandsGame = new int[] 
	{												
		134217765,
		134217766,
		45,		
		134217775,
		134217767,
		134217768,
		134217774,
		29,
	};		
	
	public static final int[] commandsGameAlt = new int[] 
	{												
		134217765,
		134217766,
		45,
		134217775,
		134217767,
		134217768,
		29,
	};		
			
	/**
	 * Type code per player slot. playerTypeLabel names codes 0 to 3 and 5; code 4 shows the typed
	 * name, code 3 leaves the slot out of startGame, and code 5 counts as a Bluetooth player. The
	 * defaults give two players: slot 0 with a typed name and slot 1 of type 0.
	 */
	private static int[] playerTypes = 
	{
		4, 
		0, 		
		3,
		3
	};
	
	public static int milestoneCount = 0;
	
	/**
	 * Width and height both wrap within 2 to 20 in the settings handlers, which keeps them inside
	 * the signed byte that saveSettings writes.
	 */
	private static int boardWidth 		= 5;
	private static int boardHeight 		= 5;
	/**
	 * Takes only 0 or 1. Switching to 1 forces closedBorder off, and the border item then only
	 * opens its help text.
	 */
	private static int rules			= 0;
	private static boolean closedBorder 	= true;
	public static boolean showLabels 	= true;
	public static boolean showTiles 	= true;
	/**
	 * Each index table is stepped with wrap-around and read through its index field when a game is
	 * created; the matching labels come from localized text arrays 5 and 6.
	 */
	private static final int[] cutAwayPercents = new int[] {0, 20, 30, 40};
	private static final int[] preDrawnPercents = new int[] {0, 20, 45, 70};
	private static int preDrawnIndex	= 0;
	private static int cutAwayIndex	= 0;
	/**
	 * Read through shapeIndex and passed to createGame as the shape; its switch picks a tile set
	 * for 4, 3 and 6.
	 */
	private static final int[] shapeSizes = new int[] {3, 4, 6};
		
	/**
	 * Tile and wall image sets per board shape, loaded at steps 4 to 9 and passed to BoardView by
	 * createGame.
	 */
	private static Image[] squareTiles;
	private static Image[] squareWalls;
	private static Image[] triangleTiles;
	private static Image[] triangleWalls;	
	private static Image[] hexTiles;		
	private static Image[] hexWalls;
	
	public static Random random = new Random();	

	// statistics
	public static long totalStarts			= 0;
	/**
	 * Incremented once per 5-second interval in update(); setScreen(15) converts the count into
	 * run time.
	 */
	public static long totalRunTicks	 	= 0;
	public static long totalPlayTime		= 0;	// seconds
	public static long totalRounds			= 0;
	public static long totalLines			= 0;
	public static long gameStartTime		= 0;	
	
	/**
	 * Music mode, only 0 or 1. It is saved as an int and also indexes localized text array 0 for
	 * its label.
	 */
	private static int modeIndex  = 0;
	/**
	 * Level read from the saved settings. It is only applied when the player confirms the sound
	 * prompt; 0 is replaced by half the level cycle.
	 */
	private static int soundLevel	= 0;
	
	/**
	 * Counts loading steps while screenState is 1: steps 0 to 12 load images and data, 13 to 22
	 * load sounds, and 23 ends loading.
	 */
	private int loadStep = 0;
	
	/**
	 * Cycles 0 to 9 on every paint; the title prompt is drawn only while it is 5 or more, so it
	 * blinks every five frames.
	 */
	public int animFrame = 0; 		// intro, menu
	public int introStep = 0;		// intro animation step

	/**
	 * Last name confirmed on the name entry screen. A client sends it to the server as its player
	 * name once the connection comes up on screen 24.
	 */
	private String lastDeviceName;
	/**
	 * Vertical centre of the intro logo. It starts above the screen at -320 and moves half the
	 * remaining distance to 160 on each frame.
	 */
	private int logoOffsetY = 0;
	
	/**
	 * One-key buffer filled by keyPressed. A second key arriving before update() runs replaces the
	 * first.
	 */
	private static boolean keyPending = false; 
	private static int pendingKeyCode = 0;
	
	/**
	 * Lobby lines: element 0 is a heading and each further element belongs to one Bluetooth
	 * player, in player order.
	 */
	private String[] statusLines = null;
	private int humanPlayerCount = 0;
	
	/**
	 * Only the client path (btClient) or the server path (btServer) is used at a time; every
	 * listener callback checks btClient first.
	 */
	public BluetoothDiscovery bluetoothSearch;
	public ServiceConnection btClient;
	public ConnectionHub btServer;
	
	/**
	 * serviceUuid is the service the server publishes and the client searches for;
	 * clientServiceUuid is passed to the client connection.
	 */
	private static final UUID serviceUuid = new UUID("1D622345F4EC40ba8F1A9D69B5459786", false);
	private static final UUID clientServiceUuid = new UUID("89960040B36F4a75A9151C70771BB21E", false);
	
	/**
	 * Incremented for each connected slot in notifyQuitClients and decremented when onMessageSent
	 * reports a sent quit message; at zero or below, the final quit dialog is shown.
	 */
	private static int pendingQuitMessages = 0;
	
	/**
	 * Steps the mode with wrap-around between 0 and 1: from 1 with dir 1 the value goes to 2, then
	 * back to 0. The music changes immediately only on the in-game settings screen; the label is
	 * always updated.
	 */
	public static void changeMode(int dir)
	{
		modeIndex += dir;
		
		if (modeIndex > 1)
		{
			modeIndex = 0;
		}
		if (modeIndex < 0)
		{
			modeIndex = 1;
		}
		if (screenState == 2001)
		{
			applyMode();
		}						
		ListMenu.setLabel(134217765, Localizer.getText(1) + 
				                               Localizer.getTextArray(0)[modeIndex]);				
	}
	
	/**
	 * Switches SoundManager to the current mode and starts a random looping track among indexes 1
	 * to 3: nextInt's absolute value modulo 3 gives 0 to 2, and 1 is added so index 0 is never
	 * chosen.
	 */
	public static void applyMode()
	{		
		SoundManager.setMode(modeIndex); 
		SoundManager.stopAll();
		int index = 1 + (Math.abs(random.nextInt())% 3); // avoid menutheme				
		SoundManager.playIndex(index, true);
	}
		
	//================================================================	
	
    public DotsAndBoxesCanvas(MIDlet app) 
    {    
        // Full screen mode is set before anything is drawn, so the fixed 240 by 320 layout used
        // throughout fills the whole display.
        super();
        setFullScreenMode(true);
		midlet = app;
		
		try
		{			
			font = new BitmapFont("/font");
			fontBlack = new BitmapFont("/font_black");
		}
		catch (Exception e)
		{	
		}
		
		// The sound manager must exist before loadSettings, because loading applies the vibration
		// setting through it.
		SoundManager.create(app, 4, 6);
		
		// Registers this canvas for menu callbacks before any menu is shown.
		ListMenu.setListener(this);
		
		// A MIDlet-Info-URL property replaces the built-in link, and an affiliate property is then
		// appended as an extra parameter.
		String moreInfo = app.getAppProperty("MIDlet-Info-URL");
		
		if(null != moreInfo)
		{
			infoUrl = moreInfo + "&j=1";					
		}		
		
		String affiliate = app.getAppProperty("XozAffiliate");
		
		if(null != affiliate)
		{
			infoUrl += "&a="+affiliate;
		}
		
		// The locale map is loaded first because setScreen(0) builds the picker from
		// Localizer.localeNames.
		Localizer.loadLocaleMap();	
		
		// Settings are read before totalStarts is incremented, so the saved count grows by one per
		// start instead of being reset.
		loadSettings();		
		totalStarts++;
		
		// With no stored locale, the default-lang property is used if present, otherwise the
		// picker opens. An empty stored locale also opens the picker: options item 48 sets the
		// locale to null, saveSettings writes that as an empty string, and the next start lands
		// here.
		if (Localizer.currentLocale == null)
		{				
			if (app.getAppProperty("default-lang") != null)
			{
				Localizer.currentLocale = app.getAppProperty("default-lang");
				applyLocale();
			}
			else
			{
				setScreen(0);
			}
		}
		else if (Localizer.currentLocale.length() == 0)		
		{
			setScreen(0);
		}
		else
		{
			applyLocale();
		}
		
		// Setting this to the current time makes the first backlight tick happen on one of the
		// next update() calls; later ticks then follow every 5000 ms.
		lastLightTime = System.currentTimeMillis();		
	}	
	
	/**
	 * Loads the chosen locale's texts, refreshes the default player names, and works out the extra
	 * menu label and link from application properties, in order of precedence. It then sets
	 * screenState to 1 directly, so the next paint starts or continues the loading steps.
	 */
	public void applyLocale()
	{
		try
		{
			Localizer.loadLocale(Localizer.currentLocale);		
		}
		catch (IOException ie)
		{
			// A missing or unreadable locale file cannot be recovered from here, so it becomes a
			// FatalError.
			throw new FatalError("Error while loading locale file: " + ie.getMessage());
		}		
		for (int i = 0; i < PLAYER_NAMES.length; i++)
		{
			PLAYER_NAMES[i] = Localizer.getTextArray(1)[i];
		}
		if (midlet.getAppProperty("XozMoreEnable") != null)
		{
			// The label property for the current locale takes precedence over the generic
			// XozMoreLabel, and localized text 2 is the last fallback.
			if (midlet.getAppProperty("XozMoreLocLabel_" + Localizer.currentLocale) != null)
			{
				MenuLabels.customLabel = midlet.getAppProperty("XozMoreLocLabel_" + Localizer.currentLocale);				
			}
			else if (midlet.getAppProperty("XozMoreLabel") != null)
			{
				MenuLabels.customLabel = midlet.getAppProperty("XozMoreLabel");
			}
			else
			{
				MenuLabels.customLabel = Localizer.getText(2);
			}
			if (midlet.getAppProperty("XozMoreURL") != null)
			{
				moreUrl = midlet.getAppProperty("XozMoreURL");
			}
			else if (midlet.getAppProperty("XozMorePURL") != null)
			{
				// XozMorePURL holds the name of another property whose value is the link; if that
				// property is missing, the link is built from infoUrl with extra parameters.
				moreUrl = midlet.getAppProperty(midlet.getAppProperty("XozMorePURL")); 
				
				if (moreUrl == null)
				{
					moreUrl = infoUrl +"&m=1&purl=0&l=" + Localizer.currentLocale;
				}
			}
			else
			{
				moreUrl = infoUrl + "&m=1&l=" + Localizer.currentLocale;
			}			
		}
		screenState = 1;		
	}
	
	/**
	 * Returns null instead of throwing, so every caller must cope with a missing image; for
	 * example, step 11 checks softKeys for null.
	 */
	public static Image loadImage(String path)
	{		
		try
		{
			return Image.createImage(path);
		}
		catch (Exception e)
		{
			return null;
		}
	}	
	
	/**
	 * Serializes settings and statistics into one record. The write order must match loadSettings
	 * field for field. Any exception skips the save silently, and the stream is closed separately
	 * so a failed write still releases it.
	 */
	public void saveSettings()
	{
		ByteArrayOutputStream recOut = new ByteArrayOutputStream();		    
		DataOutputStream dOut = new DataOutputStream(recOut);
						
		try		
        {			        	
			dOut.writeInt(modeIndex);
			dOut.writeByte(SoundManager.getLevel());				
			dOut.writeBoolean(SoundManager.isVibrationEnabled());
			
			dOut.writeBoolean(showLabels);
			dOut.writeBoolean(showTiles);
			dOut.writeBoolean(GameBoard.animated);
						
			for (int i = 0; i < 4; i++)
			{
				dOut.writeUTF(PLAYER_NAMES[i]);
				// The type code is written as one byte, which holds the 0 to 5 range used by the
				// setup menu.
				dOut.writeByte(playerTypes[i]);
			}			
			
			dOut.writeByte(boardWidth);
			dOut.writeByte(boardHeight);
			dOut.writeByte(shapeIndex);
			dOut.writeByte(rules);
			dOut.writeBoolean(closedBorder);
			dOut.writeByte(preDrawnIndex);
			dOut.writeByte(cutAwayIndex);
			
			dOut.writeLong(DotsAndBoxesCanvas.totalLines);
			dOut.writeLong(DotsAndBoxesCanvas.totalRounds);
			dOut.writeLong(DotsAndBoxesCanvas.gameStartTime);
			dOut.writeLong(DotsAndBoxesCanvas.totalStarts);
			dOut.writeLong(DotsAndBoxesCanvas.totalRunTicks);
			dOut.writeLong(DotsAndBoxesCanvas.totalPlayTime);			
			
			// A null locale is stored as an empty string, which the constructor later treats as a
			// request to show the language picker.
			if (Localizer.currentLocale != null)
			{
				dOut.writeUTF(Localizer.currentLocale);
			}
			else
			{	
				dOut.writeUTF("");
			}
			
			RecordStoreUtil.saveRecord("DnBSettings", recOut.toByteArray());
			
        }
        catch (Exception e)
        {
        }
        try
        {
        	dOut.close();
        }
        catch (Exception e)
        {	
        }	
	}	
	
	/**
	 * Reads the record written by saveSettings in the same order. If the record is shorter, the
	 * read fails at that point: fields read before it keep their new values and the rest keep
	 * their defaults. Without any record, nothing changes.
	 */
	public void loadSettings()
    {   
    	ByteArrayInputStream bais;
		DataInputStream dataIn;
		
		byte[] save = RecordStoreUtil.loadRecord("DnBSettings");        
    
    	if (save != null)
	    {
	    	bais = new ByteArrayInputStream(save);
	        dataIn = new DataInputStream(bais);
	        
       		try 
       		{
       			modeIndex = dataIn.readInt();
       			// Only stored here; the level takes effect when the player answers the sound
       			// prompt on screen 2.
       			soundLevel = dataIn.readByte();
			    boolean vibroActive = dataIn.readBoolean();
			    showLabels = dataIn.readBoolean();
			    showTiles = dataIn.readBoolean();
			    GameBoard.animated = dataIn.readBoolean();
			    
			    // Applied right away, since vibration has no prompt of its own.
			    SoundManager.setVibrationEnabled(vibroActive);
            			    
			    for (int i = 0; i < 4; i++)
			    {		
			    	PLAYER_NAMES[i] = dataIn.readUTF();
			    	playerTypes[i] = dataIn.readByte();
			    }		
			    
			    boardWidth = dataIn.readByte();
			    boardHeight	= dataIn.readByte();
			    shapeIndex = dataIn.readByte();
			    rules = dataIn.readByte();
			    closedBorder = dataIn.readBoolean();			    
			    preDrawnIndex = dataIn.readByte();
			    cutAwayIndex = dataIn.readByte();
			    
			    totalLines = dataIn.readLong();
			    totalRounds = dataIn.readLong();
			    gameStartTime = dataIn.readLong();
			    totalStarts = dataIn.readLong(); 
			    totalRunTicks = dataIn.readLong(); 
			    totalPlayTime = dataIn.readLong();
			    
			    // The locale is read in its own try block, so a record that ends before it still
			    // keeps every setting read before.
			    try
				{
					String locale = dataIn.readUTF();	
					
					if (locale.length() == 0)
					{
						Localizer.currentLocale = "";
					}
					else
					{
						Localizer.currentLocale = locale;
					}
				}
				catch (Exception e)
				{					
				}    			    					
			}
            catch (Exception e) 
            {
            }                        
	    
		    try
	        {
		    	dataIn.close();
	        }
	        catch (Exception e)
	        {	
	        }	
        }
	}	
	
	/**
	 * Rewrites every settings label from the current values in the loaded language. setScreen(4)
	 * calls it after the locale is loaded, so labels built earlier in another language are
	 * replaced.
	 */
	public void refreshMenuLabels()
	{	
		ListMenu.setLabel(134217765,		 Localizer.getText(1) + 
                         Localizer.getTextArray(0)[modeIndex]);
		
		// With more than two levels in the sound cycle the label names the level from text array
		// 2; otherwise it just shows on or off.
		if(SoundManager.getCycleLength() > 2)
		{
			ListMenu.setLabel(134217766,	 Localizer.getText(3) + 
	 				          Localizer.getTextArray(2)[SoundManager.getLevel()]);
		}
		else 
		{		
			ListMenu.setLabel(134217766,	 Localizer.getText(3) + 
				          ((SoundManager.getLevel() == 0) ? Localizer.getText(4) : Localizer.getText(5)));
		}
		
		ListMenu.setLabel(134217775, Localizer.getText(6) + 
				          (SoundManager.isVibrationEnabled() ? Localizer.getText(5) : Localizer.getText(4)));
		
		ListMenu.setLabel(134217767,   Localizer.getText(7) + 
				          (showLabels ? Localizer.getText(5) : Localizer.getText(4)));
		
		ListMenu.setLabel(134217774, Localizer.getText(8) + 
				          (showTiles ? Localizer.getText(5) : Localizer.getText(4)));
				
		ListMenu.setLabel(134217768,  		   Localizer.getText(9) + 
				          (GameBoard.animated ? Localizer.getText(5) : Localizer.getText(4)));			
		
		ListMenu.setLabel(41, 	  Localizer.getText(10) + 
				                                     boardWidth);
		
		ListMenu.setLabel(42, 	  Localizer.getText(11) + 
				                                     boardHeight);
		
		ListMenu.setLabel(5, 		  Localizer.getText(12) +  
				                                     Localizer.getTextArray(3)[shapeIndex]);
		
		ListMenu.setLabel(134217759, 	      Localizer.getText(13) +  
                						               Localizer.getTextArray(4)[rules]);		
		
		ListMenu.setLabel(134217771,   	 Localizer.getText(14) + 
				          (closedBorder ? Localizer.getText(5) : Localizer.getText(4)));		
		
		ListMenu.setLabel(33, 	  Localizer.getText(15) +  
				                                     Localizer.getTextArray(5)[cutAwayIndex]);
		
		ListMenu.setLabel(32, 	  Localizer.getText(16) +  
				                               Localizer.getTextArray(6)[preDrawnIndex]);			
	}
	
	/**
	 * Returns the caption for a player type code. Code 4 returns null because such slots show the
	 * player's own name from PLAYER_NAMES; unknown codes also return null.
	 */
	public static String playerTypeLabel(int type) 
	{		
		switch (type) 
		{
			case 0:				
				return Localizer.getText(17);
				
			case 1:
				return Localizer.getText(18);
				
			case 2:
				return Localizer.getText(19);
				
			case 3:
				return Localizer.getText(20);
								
			case 4:
				return null;
				
			case 5:
				return Localizer.getText(21);
				
			default:
				break;
		}
		
		return null;
	}

	//================================================================
	
	public void paintTileStrip(int y, int height, Graphics g) 
	{				
		int tileWidth 	= boardTiles.getWidth();
		int tileHeight	= boardTiles.getHeight();		
		int stripHeight = tileHeight / 3;
		
		int x = (240 - tileWidth) >> 1;				
			
		drawTile(g, boardTiles, 0, 0, tileWidth, stripHeight, x, y, Graphics.TOP | Graphics.LEFT);

		// The loop stops before the last band's position, and the bottom band is drawn afterwards,
		// so heights that are not a multiple of the band overlap the middle rather than leave a
		// gap.
		for (int py = y + stripHeight; py < y + height - stripHeight; py += stripHeight) 		
		{			
			drawTile(g, boardTiles, 0, stripHeight, tileWidth, stripHeight, x, py, Graphics.TOP | Graphics.LEFT);		
		}
		
		drawTile(g, boardTiles, 0, tileHeight - stripHeight, tileWidth, stripHeight, x, y + height - stripHeight, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Draws one region of an image without any transform.
	 */
	private static void drawTile(Graphics g, Image img, int x, int y, int w, int h, int px, int py, int anchor) 
	{
		g.drawRegion(img, x, y, w, h, 0, px, py, anchor);
	}

	//================================================================
	
    protected void paint(Graphics g) 
    {    	
    	// Guards against a repaint that starts while another one is still drawing.
    	if(currentGraphics != null || painting)
		{		    		
    		return;    		
		}
    	else
    	{
    		currentGraphics = g;
    	}
    	
        animFrame = (animFrame+1) % 10;
        
        // For screens 4 to 1999 the current logo image (the title after setScreen(4)) is drawn
        // first as the background.
        if(screenState >= 4 && screenState < 2000)
        {
        	g.drawImage(logo, 0, 0, Graphics.TOP | Graphics.LEFT);
        }        
        if(screenState == 0)
        {
            g.setColor(48, 72, 62);        
            g.fillRect(0, 0, 240, 320);        
            
            g.setColor(30, 50, 40);        
            // Darker band across the screen middle marks the selected language, because each item
            // is offset from the centre by its distance from menuIndex in lines.
            g.fillRect(0, (320 - font.lineHeight) >> 1, 240, font.lineHeight);
            
            int l = Localizer.localeCodes.length;
            
            for(int i = 0; i < l; ++i)
            {
            	font.drawString(g, menuItems[i], 120, 160 + (i - menuIndex) * font.lineHeight, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        else if(screenState == 4)
        {            
            // During the first 20 frames the checker squares shrink to reveal the title; after
            // that the prompt blinks.
            if(introStep<20)
            {                                        
                paintCheckers(g, introStep, 20);
                introStep++;                                           
            }                    
            else if(animFrame>=5)
            {
                // Four black copies offset by one pixel around the white text give it an outline.
                g.setColor(0);
                String text = Localizer.getText(22);
                g.drawString(text, 121, 320, Graphics.HCENTER | Graphics.BOTTOM);
                g.drawString(text, 119, 320, Graphics.HCENTER | Graphics.BOTTOM);
                g.drawString(text, 120, 321, Graphics.HCENTER | Graphics.BOTTOM);
                g.drawString(text, 120, 319, Graphics.HCENTER | Graphics.BOTTOM);
                
                g.setColor(0xffffff);
                g.drawString(text, 120, 320, Graphics.HCENTER | Graphics.BOTTOM);
            }            
        }
        // This is a second if chain. Screens 0 and 4 are excluded from its final branch so they do
        // not also get the menu frame.
        if(screenState == 1)
        {
            // Progress bar against 23 steps: for example, step 12 fills 12*240/23 = 125 pixels.
            paintProgress(g, Localizer.getText(23), loadStep, 23);
            
            switch(loadStep)
            {
	            case 0:                                     
                    softKeys 		= loadImage("/softkeys.png"); 
                    cursorLocation 	= loadImage("/cursor_location.png"); 
                    cursorDirection = loadImage("/cursor_direction.png");
                    break;
                case 1:
                    boardTiles = loadImage("/tafelding.png");
                    break;
				case 2:
					GameBoard.loadImages();
					break;
                case 3:
                    guiImages = loadImageArray("/guigfx.dat");
                    break;
                case 4:
                	squareTiles = loadImageArray("/rectiles.dat");
                	break;
                case 5:
                	squareWalls = loadImageArray("/recwalls.dat");
                	break;
                case 6:
                	triangleTiles = loadImageArray("/tritiles.dat");
                	break;   
                case 7:
                	triangleWalls = loadImageArray("/triwalls.dat");
                	break;
                case 8:
                	hexTiles = loadImageArray("/hextiles.dat");
                	break;
                case 9:
                	hexWalls = loadImageArray("/hexwalls.dat");
                	break;                             	
                case 10:
                	background = loadImage("/bg.png");
                	break;
                case 11:
                {
                	// The menu is made 100/110 of the tile width so it fits inside the frame.
                	ListMenu.setup(font, font, boardTiles.getWidth()*100/110, guiImages, MenuLabels.getMenuItems());
                	int offset = Math.max(boardTiles.getHeight()/6, guiImages[2].getHeight()); // the menu must fit the arrow icon
                	// The menu sits between the top margin and the soft key bar, leaving the same
                	// margin above the bar.
                	ListMenu.setBounds(offset, 320 - (softKeys != null ? softKeys.getHeight() : 0) - offset);                	
                	break;
                }
                case 12:               
                	BluetoothDiscovery.loadEntries("XBLU_DEVICES");               	
                	break;
                default:
                {
                	// After the last sound has loaded, the sound prompt opens; the following
                	// increment no longer matters because the state has changed.
                	if(loadStep == 23)
                	{
                		setScreen(2);
                	}
                	else
                	{
                		// Steps 13 to 22 load sounds 0 to 9.
                		SoundManager.loadSound(loadStep - 13);                		
                	}
                }
            }
            ++loadStep;
        }
        else if(screenState == 2)
        {
            g.setColor(0x000000);    
            g.fillRect(0, 0, 240, 320);
            
            font.drawString(g, Localizer.getText(24), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            // Left key turns sound on and right key turns it off, as handled for screen 2 in
            // handleKey.
            setStatus(Localizer.getText(25), Localizer.getText(26));
        }
        else if(screenState == 3)
        {
            g.setColor(0x000000);    
            g.fillRect(0, 0, 240, 320);
            
            int stripHeight = logo.getHeight() + boardTiles.getHeight() / 2;
            paintTileStrip(logoOffsetY - (stripHeight >> 1), stripHeight, g);
            
            // The clip widens as introStep falls from 50: at 45 it is 48 pixels, and from 25 down
            // it covers the full 240, revealing the logo from the left.
            g.setClip(0, 0, Math.min(240, 480 * (50 - introStep) / 50), 320);
            g.drawImage(logo, 120, logoOffsetY, Graphics.HCENTER | Graphics.VCENTER);
            
            // slide the logo towards the screen center
            logoOffsetY = (logoOffsetY + 160) >> 1;
            
            // In the last 12 frames the squares grow (value 11 leaves 4-pixel squares, value 0
            // fills each cell) until the screen is black for the switch to the title.
            if(introStep < 12)
            {
            	paintCheckers(g, introStep, 12);
            }
            // Pre-decrement: the intro lasts exactly 50 frames from the value set by setScreen(3).
            if(--introStep <= 0)
            {
            	setScreen(4);
            }
            g.setClip(0, 0, 240, 320);
        }
        else if(screenState == 14)
        {
            paintSplash(g);
        }
        else if(screenState < 2000 && screenState != 4 && screenState != 0)
        {
		    paintBoardScreen(g);
        }
        else if(screenState >= 2000 && game != null)
        {
        	game.paint(g);
        	// The menu overlay is drawn over the board only while the game is paused (phase 2 or
        	// 3) or a dialog is open.
        	if (game.phase == 2 || game.phase == 3 || dialogOpen)
			{
				paintBoardScreen(g);		
			}
        }
        
        if(topStatus != null || bottomStatus != null)
        {
        	String st = topStatus;
        	String sb = bottomStatus;
        	
            // The soft key bar image is only drawn outside the game; in game the captions are
            // drawn straight over the board.
            if(screenState < 2000)
            {
                g.drawImage(softKeys, 240/2, 320, Graphics.BOTTOM | Graphics.HCENTER);
            }        
            if (st != null)
            {
            	fontBlack.drawString(g, st, 60, 306, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (sb != null)
            {
                fontBlack.drawString(g, sb, 180, 306, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
		// Releasing the guard lets the next paint run.
		currentGraphics = null;    
    }      
    
	/**
	 * Handles at most one buffered key per call and swallows any exception it throws, so a failing
	 * handler does not stop later input. It then catches up the 5-second tick: if no call came for
	 * 20 seconds, the next calls count four ticks back to back until lastLightTime is ahead again.
	 */
	public void update()
	{		
		if(keyPending)
		{
			try
			{
				handleKey(pendingKeyCode);
			}
			catch (Exception e)
			{				
			}
			keyPending = false;
		}
		if(System.currentTimeMillis() > lastLightTime)
		{
			lastLightTime += 5000;	
			totalRunTicks++;
			// Asks DeviceControl for full backlight on each tick so the display stays lit during
			// play.
			DeviceControl.setLights(0, 100);
			System.out.println("");
		}
	}
	//================================================================
	
	public static void paintCheckers(Graphics g, int value, int max)
	{	
		int step = 30;
		int border = step*value/max/2;
		int nCols = (240/step)+1;
		int nRows = (320/step)+1;
		int size = step-(border<<1);
		
		g.setColor(0x000000);
		
		for(int p = 0; p < nCols; ++p)
		{
			for(int q = 0; q < nRows; ++q)
			{
				g.fillRect(p*step+border,
						   q*step+border,
						   size,
						   size);
			}
		}
	}
	
    //================================================================
            
	public static void paintProgress(Graphics g, String text, int value, int max)
	{
        g.setColor(0);    
        g.fillRect(0, 0, 240, 320);
        if(font != null && text != null)
        {
        	font.drawString(g, text, 240/2, 320/2, Graphics.HCENTER | Graphics.VCENTER);
        }
        g.setColor(0xff0000);
        g.fillRect(0, 318, value*240/max, 2);
    }
    
	/**
	 * Name entry screen: a frame two text lines plus a third of a tile high, centred vertically,
	 * with the prompt ending at the middle and the typed text drawn from y 160.
	 */
	private void paintSplash(Graphics g) 
	{        	
		int tileSizeY = 2 * font.lineHeight + boardTiles.getHeight()/3;
		int y = (320 - tileSizeY) >> 1;	        
		paintTileStrip(y, tileSizeY, g);		
		font.drawString(g, Localizer.getText(27), 120, 160, Graphics.HCENTER | Graphics.BOTTOM);	        
		
		T9Input.paintText(g, 160);		
	}
	
	//================================================================
	
	private void paintBoardScreen(Graphics g)
	{
		int tileSizeY = ListMenu.getContentHeight() + boardTiles.getHeight()/3;
		
		paintTileStrip(ListMenu.startY - boardTiles.getHeight()/6, tileSizeY, g);
	    ListMenu.paint(g);	    
	}	
	
	//================================================================	
	
	protected void keyPressed(int key) 
    {
		pendingKeyCode = key;
		keyPending 	   = true;
    }     
	
	
	/**
	 * Dispatches one key by screenState, giving an open dialog priority over every screen.
	 * Throughout, key -6 confirms like FIRE and key -7 goes back; game actions come from
	 * getGameAction, with 0 used when the device cannot map the key.
	 */
	protected void handleKey(int key) 
    {    	    	    	
    	int gameAction = 0; 
    	
    	try
    	{
    		gameAction = getGameAction(key);
    	}
    	catch(Exception e)
    	{
    		gameAction = 0;
    	}
    	if (dialogOpen)
    	{
    		handleDialogKey(key, gameAction);
    	}
    	else if(screenState == 0)
    	{
    		// The index is clamped so it never leaves the list.
    		if(gameAction == Canvas.UP && menuIndex > 0)
    		{    			
    			--menuIndex;
    		}
    		else if(gameAction == Canvas.DOWN && menuIndex < menuItems.length - 1)
    		{
    			++menuIndex;    			
    		}
    		else if(key == -6 || gameAction == Canvas.FIRE)
    		{    			
    			Localizer.currentLocale = Localizer.localeCodes[menuIndex];					
    			applyLocale();	    			 
    		}
    	}
    	else if(screenState == 2)
    	{    		
    		// Right key starts with sound off. The confirm path uses the saved level or, if it is
    		// 0, half the level cycle (for example, level 2 for a cycle of 4).
    		if(key == -7)
    		{ 	  		    		    		    			    		    	    		    		    		    			    	        	    	
    			SoundManager.setLevel(0);    		
        		setScreen(3);
    		}     		
    		else if(key == -6 || gameAction == Canvas.FIRE)
    		{    			
    			if (soundLevel == 0)
    			{
    				soundLevel = SoundManager.getCycleLength()/2;    				
    			}
    			SoundManager.setLevel(soundLevel);    			    		
        		setScreen(3);
    		}     
    	}
    	else if(screenState == 4)
    	{
    		setScreen(5);
    	}
    	else if(screenState == 5)
    	{    		
    		handleMainMenu(key, gameAction);
    	}
    	else if(screenState == 11)
    	{    		
    		handleOptions(key, gameAction);
    	}
    	else if(screenState == 12 || screenState == 13 || screenState == 15)
    	{		 
        	handleBackToTitle(key, gameAction);		
    	}
    	else if(screenState == 16)
    	{
    		handleInfoCommand(key, gameAction);
    	}
    	else if(screenState == 17)
    	{
    		handleReturnToSettings(key, gameAction);
    	}
    	else if(screenState == 18)
    	{
    		handleBackToOptions(key, gameAction);
    	}   
    	else if(screenState == 6)
    	{    		
    		handleBluetoothMenu(key, gameAction);
    	}
    	else if(screenState == 14)
    	{
    		handleNameEntry(key, gameAction);
    	} 
    	else if(screenState == 10)
    	{    		
    		handleSettingsKeys(key, gameAction);
    	} 
		else if(screenState == 7)
		{
			handleServerLobby(key, gameAction);		
		}	
		else if (screenState == 9)
		{		
			handleDeviceList(key, gameAction);			
		}
		else if (screenState == 8)
    	{
    		handleDeviceMenu(key, gameAction);    	
    	}
		else if (screenState == 2001)
		{
			handleGameSettings(key, gameAction);			
		}
		else if (screenState == 2002)
		{			
			handleBackToGameSettings(key, gameAction);
		}			
    	else if(screenState == 2000)
    	{    		
    		game.handlePress(key, gameAction);
    	}     
    }	
	
	/**
	 * Found devices are listed below a heading row, so a selected id is decreased by one to index
	 * the device vector. Before connecting, the search is stopped and the code waits until it has
	 * ended, so discovery callbacks cannot overlap the service search.
	 */
	private void handleDeviceMenu(int key, int gameAction)
	{
		int id = ListMenu.handleKey(key, gameAction);
		if (id == -2)
		{						
			resetDialog();	
			
			bluetoothSearch.setListener(null);		
			bluetoothSearch.stopInquiry();
			setScreen(9);
		}
		else if (id > 0)
		{
			id--;
			if (bluetoothSearch.getDevices().size() > id)
			{
				bluetoothSearch.setListener(null);		
				bluetoothSearch.stopInquiry();						
				
				while (bluetoothSearch.isInquiring()) ;
				
				bluetoothSearch.setListener(this);
				connectToDevice((RemoteDevice)bluetoothSearch.getDevices().elementAt(id));
			}	
		}
	}
	
	/**
	 * T9Input consumes text keys; only a key it does not handle can confirm. The confirmed text
	 * becomes the slot's name and lastDeviceName, which a client later sends to the server.
	 */
	private void handleNameEntry(int key, int gameAction)
	{
		if (!T9Input.handleKey(key, gameAction))
		{
			if (key == -6 || gameAction == Canvas.FIRE)
			{
				PLAYER_NAMES[selectedSlot] = T9Input.getText();							
				lastDeviceName = T9Input.getText();		
				selectedSlot = -1;		
				setScreen(returnState);
			}			
		}		
	}	
	
	/**
	 * Game settings screen. Items changed with left or right are stepped in place; pressing select
	 * on them (ListMenu.action NONE) opens the help text for that item, which lastMenuId records
	 * for screen 17.
	 */
	private void handleSettingsKeys(int key, int gameAction)
	{	
		int itemValue;
    	itemValue = ListMenu.handleKey(key, gameAction);
    	updateInputHelp();
    	     	    	
    	lastMenuId = itemValue;
    	switch(itemValue)
    	{    		
    		case -2:
    			setScreen(6);
    			break;    		
    		case 30:
    			startGame();
        		break;
    		case 134217733:
    			cycleShape();
    			break;
    		case 134217759:
    			if(ListMenu.action != ListMenu.ACTION_NONE)
    			{
    				// Rules toggle between 0 and 1; choosing 1 forces the border open and updates
    				// its label at once.
    				rules = (rules+1) % 2; 
    				if(rules == 1)
    				{
    					closedBorder = false;    	    			  			
    					ListMenu.setLabel(134217771,   Localizer.getText(14) + 
    							Localizer.getText(4));		    					    					    					
    				}    				
    				ListMenu.setLabel(134217759,  	 Localizer.getText(13) +
    						                                     Localizer.getTextArray(4)[rules]);				
    			}
    			else
    			{
    				setScreen(17);
    			}
    			break;
    		case 134217760:
    			if(ListMenu.action == ListMenu.ACTION_LEFT)
    			{
    				// Wraps left from 0 to the last entry, 3, and right from 3 back to 0.
    				--preDrawnIndex;
    				if(preDrawnIndex < 0)
    				{
    					preDrawnIndex = preDrawnPercents.length-1;
    				}    				
    			}
    			else if(ListMenu.action == ListMenu.ACTION_RIGHT)
    			{
    				++preDrawnIndex;
    				preDrawnIndex= preDrawnIndex%preDrawnPercents.length;    				
    			}
    			else
    			{
    				setScreen(17);
    			}
    			ListMenu.setLabel(32, 	  Localizer.getText(16) + 
    															Localizer.getTextArray(6)[preDrawnIndex]);    				
    			break;
    		case 134217761:
    			if(ListMenu.action == ListMenu.ACTION_LEFT)
    			{
    				--cutAwayIndex;
    				if(cutAwayIndex < 0)
    				{
    					cutAwayIndex = cutAwayPercents.length-1;
    				}
    			}
    			else if(ListMenu.action == ListMenu.ACTION_RIGHT)
    			{
    				++cutAwayIndex;
    				cutAwayIndex= cutAwayIndex%cutAwayPercents.length;
    			}
    			else
    			{    				
    				setScreen(17);
    			}
    			ListMenu.setLabel(33, 	  Localizer.getText(15) +  		
    															Localizer.getTextArray(5)[cutAwayIndex]);    					    				
    			break;
    		case 134217769:
    			adjustBoardWidth();
    			break;    			
    		case 134217770:
    			adjustBoardHeight();
    			break;    			
    		case 134217771:
    			// Under rules 1 the border cannot be changed; select, or any key on this item,
    			// opens its help.
    			if(rules == 1 || ListMenu.action == ListMenu.ACTION_NONE)    			    				
    			{
    				setScreen(17);
    			}
    			else
    			{		    			
    				closedBorder = !closedBorder;
    				
    				ListMenu.setLabel(134217771, Localizer.getText(14) + 
    						(closedBorder ? Localizer.getText(5) : Localizer.getText(4)));
    			}
    			break;
    	}
	}	
	
	/**
	 * In-game menu. Back returns to the board. Quit adds the elapsed seconds to totalPlayTime and
	 * then ends the game in a way that depends on the role: client, server or local.
	 */
	private void handleGameSettings(int key, int gameAction)
	{
		int itemValue;
    	itemValue = ListMenu.handleKey(key, gameAction);
    	updateGameHelp();
    	 
    	lastInfoId = itemValue;
    	switch(itemValue)
    	{    		
    		case -2:
    			setScreen(2000);
    			break;    		
    		case 29:  
    			totalPlayTime += (System.currentTimeMillis() - gameStartTime)/1000;	
    			// A client detaches its listener, shows the closing dialog and sends quit code 5
    			// to the server; a server informs its clients; a local game goes straight to the
    			// main menu.
    			if (btClient != null)
    			{
    				disconnectClient();
    				btClient.sendCode(5);    		
    			}
    			else if (btServer != null)
    			{
    				notifyQuitClients();
    			}
    			else
    			{	
    				setScreen(5);
    			}
    			break;
    		case 45:
    			cycleMusic();
    			break;
    		case 134217765:
    			adjustMode();
    			break;    			
    		case 134217766:
    			adjustSoundLevel();
    			break;    			
    		case 134217767:
    			toggleLabels();
    			break;
    		case 134217768:
    			toggleAnimation();
    			break;    		
    		case 134217774:
    			toggleTiles();
    			// The tile flag is shared so peers show the same board view.
    			sendTilesFlag();
    			break;
    		case 134217775:
    			toggleVibration();
    			break;
    	}
	}	

	/**
	 * Handles keys while a dialog is open. Arrow keys scroll its text. A message closes on either
	 * soft key or FIRE and rebuilds the current screen, because the message replaced the menu. A
	 * dialog with actions runs the action code of the soft key pressed, and only when that key has
	 * a caption.
	 */
	private void handleDialogKey(int key, int gameAction)
	{
		ListMenu.scroll(gameAction);
		
		if (dialogKind == 0)
		{
			// info only dialog
			if (key == -6 || key == -7 || gameAction == Canvas.FIRE || dialogReturn == 17)
			{
				resetDialog();
				// Rebuilds the current screen's menu and captions, then shows a message that was
				// stacked under this one, if any.
				setScreen(screenState);				
				restorePendingDialog(); 
				welcomeShown = false;
			}	
		}
		else
		{		
			Object data = pendingData;	// resetDialog() clears the dialog data
			int action = -1;
			if (key == -7 && bottomStatus != null)
			{
				action = bottomAction;
				resetDialog();
			}
			else if ((key == -6 || gameAction == Canvas.FIRE) && topStatus != null)
			{
				// Both soft key branches reset the dialog before acting, so an action can open a
				// new dialog without being cleared afterwards.
				action = topAction;
				resetDialog();			
			}
			
			switch (action)
			{		
				case 1:
					game.reset();
					break;	
				case 2:
					setScreen(5);
					break;								
				case 3:
					if (btServer != null && data != null)
					{
						// The data holds the slot number stored by onError; the slot is restarted
						// and the player is told its name.
						int slot = ((Integer) data).intValue();
						try
						{
							btServer.startSlot(slot);
							showMessage(Localizer.getText(28) + BitmapFont.toUpperAccented(btServer.getSlotName(slot)), 0);
						}
						catch (Exception e)
						{
						}
					}
					break;				
				case 4:				 			
					// Starts a fresh round and sends the new state to every client.
					game.reset();
					btServer.broadcast(game.saveState());
					break;
				case 7:			
					setScreen(5);	
					break;
				case 8:					
					try
					{			
						showMessage(Localizer.getText(29), 4);
						// Shows the waiting message before reopening the client connection, so a
						// quick result from open() appears on top of it.
						btClient.open();
					}
					catch (Exception e)
					{					
					}					
					break;	
				case 9:		
					if (btClient != null)
					{												 	
						// Closing the client first means the device list starts without an active
						// connection.
						btClient.close();  
						btClient = null;
					}
					setScreen(9);					
					break;	
				case 10:				
					setScreen(screenState);
					break;
				case 11: 
					game.showGameOver();
					break;
				case 12:
					game.phase = 1;
					break;
				case 13:			
					shutdownGame();
					break;
				case 14:
					// Detaching the listener before cancelling means the cancelled search does not
					// trigger onServiceSearchCompleted here.
					bluetoothSearch.setListener(null);					
					bluetoothSearch.cancelServiceSearch();					
					break;
				case 15:
					setScreen(8);
					break;
				case 16:					
					resetDialog();
					bluetoothSearch.setListener(null);
					bluetoothSearch.stopInquiry();					
					setScreen(9);
					break;															
				case 17:
					setScreen(22);
					break;
				case 18:
					setScreen(5);
					break;
				case 19:		
					handleStartGame();
					break;	
				default:
					break;
			}
		}
	}
	
	
	/**
	 * Device list screen. Ids 13 to 17 pick stored devices by id minus 13 (15 is the third entry)
	 * and ids 18 to 22 pick found devices by id minus 18; both check the index against the list
	 * size first.
	 */
	private void handleDeviceList(int key, int gameAction)
	{
		int itemValue = ListMenu.handleKey(key, gameAction);
	
		if (itemValue == -2)
		{
			setScreen(5);		
		}
		else if(itemValue == 27)
		{		
			bluetoothSearch.setListener(this);
			// The device screen opens only if the search really started; otherwise an error
			// message is shown.
			if (bluetoothSearch.startInquiry())
			{				
				setScreen(8);	
			}
			else
			{
				showMessage(Localizer.getText(30), 0);
			}					
		}
		else if (itemValue >= 13 && itemValue <= 17)
		{
			itemValue -= 13;
			
			if (getStoredDevices().size()-1 >= itemValue)
			{
				DeviceEntry entry = (DeviceEntry)getStoredDevices().elementAt(itemValue); 
				connectToDevice(entry);
			}
		}
		else if (itemValue >= 18 && itemValue <= 22)
		{	
			itemValue -= 18;		
			Vector list = bluetoothSearch.getDevices();			
			if (list.size()-1 >= itemValue)
			{
				RemoteDevice dev = (RemoteDevice)list.elementAt(itemValue);
				connectToDevice(dev);
			}
		}
	}
	
	/**
	 * Player setup screen. Continuing is allowed when no slot is a Bluetooth player or Bluetooth
	 * is available. More Bluetooth players than the maximum connected devices gives a message;
	 * with Bluetooth unavailable and such players present, nothing happens.
	 */
	private void handleBluetoothMenu(int key, int gameAction)
	{		
		int itemValue = ListMenu.handleKey(key, gameAction);		
		updateHelpText();	
		switch(itemValue)
		{
			case -2:
				setScreen(5);
				break;
			case 3:
			{
				int count = countHumanPlayers();
				if ( count == 0 || BluetoothDiscovery.isBluetoothAvailable())
				{
					if (count > BluetoothDiscovery.getMaxConnectedDevices())
					{
						showMessage(Localizer.getText(31) + BluetoothDiscovery.getMaxConnectedDevices() + Localizer.getText(32), 18);						
					}	
					else 
					{				
						setScreen(10);			
					}					
				}	
				break;	
			}
			case 34:										
				setScreen(16);			
				break;
				
			case 134217734:
			case 134217735:
			case 134217736:
			case 134217737:											
				// Left and right change a slot's type; select on a named slot edits the name.
				changePlayerType(itemValue);				
				break;
		}
	}
	
	/**
	 * On a player row only slots of type 4 get a left caption, because only they open the name
	 * editor; other rows always show both captions.
	 */
	private void updateHelpText() 
	{
		int index = ListMenu.getSelectedId();		
		
		if(index >= 134217734 && index <= 134217737)
		{						
			if(playerTypes[index - 134217734] == 4)
			{				
				setStatus(Localizer.getText(33), Localizer.getText(34));
			}
			else
			{
				setStatus(null, Localizer.getText(34));
			}
		}
		else
		{
			setStatus(Localizer.getText(35), Localizer.getText(34));
		}
	}
	
	/**
	 * Only the start item (30) gets the select caption; the other settings items get the
	 * left/right caption.
	 */
	private void updateInputHelp() 
	{
		int index = ListMenu.getSelectedId();				
		
		if (index == 30)
		{				
			setStatus(Localizer.getText(35), Localizer.getText(34));
		}
		else
		{
			setStatus(Localizer.getText(36), Localizer.getText(34));				
		}
	}		
	
	/**
	 * In the in-game menu, music (45) and quit (29) get the select caption, and all other items
	 * get the left/right caption.
	 */
	private void updateGameHelp()
	{
		int index = ListMenu.getSelectedId();
		
		if (index == 45 || index == 29)
		{			
			setStatus(Localizer.getText(35), Localizer.getText(34));						
		}
		else
		{
			setStatus(Localizer.getText(36), Localizer.getText(34));				
		}		
	}	
	
	/**
	 * Left from 2 wraps to 20 and right from 20 wraps to 2. Select opens help; the label is
	 * rewritten in every case.
	 */
	private void adjustBoardWidth()
	{
		if(ListMenu.action == ListMenu.ACTION_LEFT)
		{
			--boardWidth;
			if(boardWidth < 2)
			{
				boardWidth = 20;
			}
		}
		else if(ListMenu.action == ListMenu.ACTION_RIGHT)
		{
			++boardWidth;
			if(boardWidth > 20)
			{
				boardWidth = 2;
			}
		}
		else
		{
			setScreen(17);
		}
		ListMenu.setLabel(41, 	      Localizer.getText(10) + 
                                                          boardWidth);
	}
	
	private void adjustBoardHeight()
	{
		if(ListMenu.action == ListMenu.ACTION_LEFT)
		{
			--boardHeight;
			if(boardHeight < 2)
			{
				boardHeight = 20;
			}
		}
		else if(ListMenu.action == ListMenu.ACTION_RIGHT)
		{
			++boardHeight;
			if(boardHeight > 20)
			{
				boardHeight = 2;
			}
		}
		else
		{
			setScreen(17);
		}
		
		ListMenu.setLabel(42, 	      Localizer.getText(11) + 
                                                          boardHeight);
	}		
	
	/**
	 * Steps through the three shapes with wrap-around, left from 0 to 2, or opens help on select.
	 */
	private void cycleShape()
	{
		if(ListMenu.action == ListMenu.ACTION_LEFT)
		{
			--shapeIndex;
			if(shapeIndex < 0)
			{
				shapeIndex = 2;
			}
		}
		else if(ListMenu.action == ListMenu.ACTION_RIGHT)
		{
			++shapeIndex;
			shapeIndex= shapeIndex%3;
		}
		else
		{
			setScreen(17);
		}
		ListMenu.setLabel(5, 	          Localizer.getText(12) +  
                                                          Localizer.getTextArray(3)[shapeIndex]);
	}
	
	/**
	 * Select opens the help topic on the in-game help screen (2002) during a game and on the
	 * options help screen (18) otherwise; the same rule is used by every toggle below.
	 */
	private void adjustMode()
	{
		if(ListMenu.action == ListMenu.ACTION_LEFT)
		{			
			changeMode(-1);
		}
		else if(ListMenu.action == ListMenu.ACTION_RIGHT)
		{
			changeMode(1);
		}
		else
		{
			setScreen((screenState >= 2000) ? 2002 : 18);
		}
	}
	
	/**
	 * Raises or lowers the level through SoundManager, then relabels it as a named level or as
	 * on/off, as in refreshMenuLabels.
	 */
	private void adjustSoundLevel()
	{
		if(ListMenu.action == ListMenu.ACTION_LEFT)
			{
				SoundManager.decrementLevel();
			}
			else if(ListMenu.action == ListMenu.ACTION_RIGHT)
			{
				SoundManager.incrementLevel();
			}
			else
			{
				setScreen((screenState >= 2000) ? 2002 : 18);				
			}
			if(SoundManager.getCycleLength() > 2)
			{
				ListMenu.setLabel(134217766,	 Localizer.getText(3) + 
		 				          Localizer.getTextArray(2)[SoundManager.getLevel()]);
			}
			else 
			{								
				ListMenu.setLabel(134217766,	  Localizer.getText(3) + 
					          ((SoundManager.getLevel() == 0) ? Localizer.getText(4) : Localizer.getText(5)));
			}
	}
	
	/**
	 * In mode 0 this moves to the next track among 1 to 3, so track 3 goes back to 1. In mode 1 it
	 * switches mode instead.
	 */
	private void cycleMusic()
	{
		if(modeIndex != 1)
		{
			int next = SoundManager.getCurrentIndex() + 1;
			if(next >= 4)
			{
				next = 1; // skip the menu theme
			}
			SoundManager.playIndex(next, true);
		}
		else
		{
			changeMode(1);
		}			
	}
	
	
	private void toggleVibration()
	{
		if(ListMenu.action != ListMenu.ACTION_NONE)
		{			
			// Reads the state back after toggling, so the label always shows what SoundManager
			// holds.
			SoundManager.setVibrationEnabled(!SoundManager.isVibrationEnabled());			
			ListMenu.setLabel(134217775,  Localizer.getText(6) + 
					                                        (SoundManager.isVibrationEnabled() ? Localizer.getText(5) : Localizer.getText(4)));				
		}
		else
		{
			setScreen((screenState >= 2000) ? 2002 : 18);				
		} 
	}
	
	private void toggleLabels()
	{
		if(ListMenu.action != ListMenu.ACTION_NONE)
		{			
			showLabels=!showLabels;        			
			
			if (boardView != null)
			{
				// The running board view gets the new value at once, so the change is visible
				// without a new game.
				boardView.showLabels = showLabels;
			}	
			ListMenu.setLabel(134217767,  Localizer.getText(7) + 
															(showLabels ? Localizer.getText(5) : Localizer.getText(4)));
		}
		else
		{
			setScreen((screenState >= 2000) ? 2002 : 18);				
		}
	}
	
	private void toggleAnimation()
	{		
		if (ListMenu.action != ListMenu.ACTION_NONE)
		{
			GameBoard.animated = !GameBoard.animated;
			ListMenu.setLabel(134217768,  (Localizer.getText(9)) + 
										            (GameBoard.animated ? Localizer.getText(5) : Localizer.getText(4)));
		
		}
		else
		{
			setScreen((screenState >= 2000) ? 2002 : 18);			
		}
	}
	
	private void toggleTiles()
	{
		if(ListMenu.action != ListMenu.ACTION_NONE)
		{			
			setShowTiles(!showTiles);						
		}
		else
		{
			setScreen((screenState >= 2000) ? 2002 : 18);				
		} 
	}
	
	/**
	 * Used by the menu toggle and by incoming tile messages. It keeps the static flag, the board
	 * view's useCounts and the label in step.
	 */
	private void setShowTiles(boolean b)
	{
		showTiles = b;		
	
		if (boardView != null)
		{
			boardView.useCounts = showTiles;					
		}
		
		ListMenu.setLabel(134217774,  (Localizer.getText(8)) + 
				                                            (showTiles ? Localizer.getText(5) : Localizer.getText(4)));
	}
		
	/**
	 * Builds the player list from the slot types and creates the game. Slots of type 3 are
	 * skipped. Type 4 uses the typed name, and every other type gets its caption plus the slot
	 * index, for example caption 1 plus " 1". Any type 5 slot makes this a Bluetooth server game
	 * and is counted for the hub.
	 */
	private void startGame()
	{
		boolean openServer = false;
		
		int hCount = 0;
		
		Vector v = new Vector();
		
		for (int i = 0; i < playerTypes.length; i++) 
		{
			int playerType = playerTypes[i];
			
			if (playerType == 5)
			{
				openServer = true;
				hCount++;
			}
			if (playerType != 3) 
			{	
				String name = PLAYER_NAMES[i];      				
				
				if (playerType != 4)
				{
					name = playerTypeLabel(playerType) + " " + i; // add player ids to default names
				}
				
				v.addElement(new NamedValue(name, playerType)); // create player		
			}
		}							
		
		NamedValue[] players = new NamedValue[v.size()];     			
						
		for (int i = 0; i < v.size(); i++) 
		{
			players[i] = (NamedValue)v.elementAt(i);				
		}
		// now create new game
			
		game = createGame(openServer, players, boardWidth, boardHeight, rules, closedBorder, shapeSizes[shapeIndex], cutAwayPercents[cutAwayIndex], preDrawnPercents[preDrawnIndex], -1);
		
		if(openServer)
		{				
	        try 
	        {       
	        	// An existing hub is reused: it gets this canvas as its listener again and
	        	// reconnects only if it is not connected.
	        	if (btServer == null)
	        	{
	        		btServer = new ConnectionHub(players[0].label, serviceUuid, this, hCount);
	        	}
	        	else
				{
	        		btServer.setListener(this);
	        		if (!btServer.isConnected())
	        		{
	        			btServer.connect();
	        		} 
				}
	        	for (int i = 0; i < game.players.length; i++)
	        	{        		
	        		ListMenu.setLabel(134217734 + i, game.players[i].label);
	        	}
	        	
	        	// A second, fresh game is created after the hub is ready, and the lobby lines are
	        	// built from it.
	        	game = createGame(openServer, players, boardWidth, boardHeight, rules, closedBorder, shapeSizes[shapeIndex], cutAwayPercents[cutAwayIndex], preDrawnPercents[preDrawnIndex], -1);
	        	buildStatusLines();
	        	setScreen(7);
	        }
	        catch (Exception e) 
	        {        	
	        	// Any failure setting up the server ends in an error message instead of the lobby.
	        	showMessage(Localizer.getText(37), 19);									
	        }
		}	
		else
		{		
			// A local game switches to the board screen before starting its first round.
			setScreen(2000);
			game.startRound();   				
		}	
	}
	
	/**
	 * Sizes the lobby text as one heading plus one line per Bluetooth player; two such players
	 * give three lines, all starting with the waiting text.
	 */
	private void buildStatusLines()
	{
		humanPlayerCount = 0; 
		
		for (int i = 0; i < game.players.length; i++)
		{
			if (game.players[i].type == 5)
			{
				humanPlayerCount++;					
			}
		}
		
		statusLines = new String [humanPlayerCount+1];
		statusLines[0] = Localizer.getText(38);
		for (int i = 1; i < statusLines.length; i++)
		{							
			statusLines[i] = Localizer.getText(39);
		}	
	}	
	
	private void setStatusLine(int player, boolean connected)
	{				
		int cnt = 0;
		for(int i = 0; i < player; i++)
		{
			if (game.players[i].type == 5)
			{
				cnt++;					
			}
		}
		
		statusLines[1 + cnt] = connected ? game.players[player].label : Localizer.getText(39);				
	}

    /**
     * Builds the board model and view, picks the image set by shape (other shapes get none), fits
     * the view below a title margin, and centres the scroll. Example: a line height of 16 gives a
     * margin of 50 and a clip 210 high; a board 300 wide in the 206-pixel clip scrolls to -150+103
     * = -47.
     */
    public GameBoard createGame(boolean openServer, NamedValue[] players, int width, int height, int rules, boolean closedBorder, int shape, int cutAwayPercent, int preDrawnPercent, int startIndex) 
    {		    	
    	gameConfig = new Board(width, height, shape, rules, closedBorder, cutAwayPercent, preDrawnPercent);    	
    	boardView = new BoardView(gameConfig, showLabels, showTiles);    	   	
    	
    	switch (shape)
    	{
	    	case 4:
	    		boardView.setImages(squareTiles, squareWalls, 0, 1, 1);    		
	    		break;		
	    		
	    	case 3:		   
	    		boardView.setImages(triangleTiles, triangleWalls, 2, 1, 1);    		
	    		break;
	    	
	    	case 6:	    	
	    		boardView.setImages(hexTiles, hexWalls, 1, 1, 1);    		
	    		break;
    	}    

		int titleMargin = 26 + font.lineHeight*3/2;
    	boardView.setClip(17, titleMargin, 206, 260 - titleMargin);	    	
	    
    	boardView.scrollX = -boardView.getTotalWidth()/2 + boardView.clipWidth/2;
    	boardView.scrollY = -boardView.getTotalHeight()/2 + boardView.clipHeight/2;    	
		
    	return new GameBoard(players, gameConfig, boardView, this, openServer, startIndex);    	
    }
    
    /**
     * Counts slots of type 5, the Bluetooth players that need a connection.
     */
    private int countHumanPlayers()
    {
    	int count = 0;
    	for(int index = 0; index < playerTypes.length; index++)
    	{
    		if(playerTypes[index] == 5)
    		{
    			++count;
    		}
    	}    	
    	return count;
    }

    /**
     * Slot 0 keeps its type. Other slots step through types 0 to 5 with wrap-around, and slot 1
     * skips type 3 so the second player cannot be removed: left from 4 gives 2 and right from 2
     * gives 4. Select on a type 4 slot opens name entry and returns to setup.
     */
    private void changePlayerType(int itemKey)
    {    	
    	int index = itemKey - 134217734;
    	
    	if(index > 0) // first one is fixed
    	{
    		if (ListMenu.action == ListMenu.ACTION_LEFT)
    		{
	    		playerTypes[index] = (playerTypes[index]-1 + 6) % 6;
	    		
	    		if(index == 1 && playerTypes[index] == 3)
	    		{
	    			playerTypes[index]--;
	    		}
    		}
    		else if(ListMenu.action == ListMenu.ACTION_RIGHT)
    		{    			
    			playerTypes[index] = (playerTypes[index]+1) % 6;
    			if(index == 1 && playerTypes[index] == 3)
    			{
    				playerTypes[index]++;
    			}
    		}			
    	}
    		
    	if (ListMenu.action != ListMenu.ACTION_NONE)		
    	{
    		int type = playerTypes[index];    		
    		ListMenu.setLabel(134217734 + index, (index+1) + ". " + ((type == 4) ? PLAYER_NAMES[index] : playerTypeLabel(type)));    		
    		updateHelpText();
    	}     			      	
    	else
    	{
    		if (playerTypes[index] == 4)
    		{ 
    			selectedSlot = index;    		
    			returnState	 = 6;
    			setScreen(14);	
    		}
    	}		    		 	
    }  

    /**
     * platformRequest returns true when the MIDlet must exit before the request can proceed, so
     * the game is shut down in that case; failures are ignored.
     */
    public void openUrl(String url)
    {
    	try
		{      			
			if (midlet.platformRequest(url))
			{
				shutdownGame();
			}
		}
		catch (Exception e)
		{
		}
    }
    
//================================================================
    
	// main menu    
    private void handleMainMenu(int key, int gameAction)
    {    	        			
    	// Main menu: back asks to exit (left runs action 13, exit; right runs 2, stay), and the
    	// other items open setup, joining, statistics, options, help and about screens or the
    	// link.
    	int itemValue;    	
    	itemValue = ListMenu.handleKey(key, gameAction);
    	switch(itemValue)
    	{
    		case -2:
    			showDialog(Localizer.getText(40), Localizer.getText(25), 13, Localizer.getText(26), 2, null, 0);
    			break;
    			
    		case 0:
    			setScreen(6);
    			// setScreen(6) already lists these ids through refreshPlayerMenu; listing them
    			// again here keeps the same menu.
    			ListMenu.showIds(commandsSetup);
    			break;
    			
    		case 1:
    			try
    			{					
    				// Joining first creates the discovery object, then asks for the player's name,
    				// and goes to the device list afterwards.
    				bluetoothSearch = new BluetoothDiscovery();			
    				
    				returnState = 9;						
    				selectedSlot = 0;						
    				setScreen(14);    				    				    		    				
    			}
    			catch(Exception e)
    			{
    				Log.log("creating bluSearch failed");
    				showMessage(Localizer.getText(30), 22);						
    			}	    			
    			break;    	
    			
    		case 2:
    			setScreen(15);
    	        break;
    	        
    	    case 35:
    	        setScreen(11);
    	        break;
    	    
    	    case 36:
    	        setScreen(12);
    	        break;
    	    
    	    case 49:
    	        setScreen(13);
    	        break;
    	        
    	    case 50:    	    	
    	    	openUrl(moreUrl);
    	        break;
    	}	    	    		    	
    }
    
    private void handleOptions(int key, int gameAction)
    {    	
    	int itemValue = ListMenu.handleKey(key, gameAction);
    	lastInfoId = itemValue;
    	
    	// items with bit 0x8000000 set are changed with left/right
    	setStatus( (ListMenu.getSelectedId() & 0x8000000) != 0 ? Localizer.getText(36) : Localizer.getText(35), Localizer.getText(34));			
    	
    	switch(itemValue)
    	{
    		case -2:
    			setScreen(5);
    	        break;
    		
    		case 48:
    			// Clearing the locale lets the next saveSettings store an empty value, so the
    			// picker appears after restarting; the dialog's left key exits.
    			Localizer.currentLocale = null;
    			showDialog(Localizer.getText(41), Localizer.getText(42),
    					13, Localizer.getText(43), 2, null, 0);    			
    			break;

    		case 134217765:
    			adjustMode();      			
    	        break;    			    	        
        	      	        
    		case 134217766:
    			adjustSoundLevel();    			
    	        break;
    	        
    	    case 134217767:
    	    	toggleLabels();
    			break;
    			
    	    case 134217768:    	    	
    	    	toggleAnimation();
    			break;
 
    		case 134217774:
    			toggleTiles();
    			break;
    			
    	    case 134217775:
    	    	toggleVibration();
    			break;
    	}
    }
    
    /**
     * The help screens below all use the right key to return and arrow keys to scroll. Returning
     * to a menu reselects the item whose help was shown.
     */
    private void handleInfoCommand(int key, int gameAction)
    {
    	if(key == -7)
    	{
    		setScreen(6);    		
    	}
    	else
    	{
    		ListMenu.scroll(gameAction);
    	}    	
    }	
    
    private void handleReturnToSettings(int key, int gameAction)
    {
    	if(key == -7)
    	{
    		setScreen(10);	
    		
    		ListMenu.selectId(lastMenuId);
    		updateInputHelp();
    	}
    	else
    	{
    		ListMenu.scroll(gameAction);
    	}    	
    }    
    
    
    private void handleBackToOptions(int key, int gameAction)	
    {	
    	if (key == -7)
    	{
    		setScreen(11);    			    		
    		ListMenu.selectId(lastInfoId);
    	}
    	else
    	{
    		ListMenu.scroll(gameAction);
    	}	
    }    
    
    
    private void handleBackToGameSettings(int key, int gameAction)
    {
    	if(key == -7)
    	{    		
    		setScreen(2001);
    		
    		ListMenu.selectId(lastInfoId);
    		updateGameHelp();        		
    	}
    	else
    	{
    		ListMenu.scroll(gameAction);
    	}    	
    }
    
    
    private void handleBackToTitle(int key, int gameAction)
    {
    	if (key == -7)
    	{    		
    		setScreen(5);    			    
    	}
    	else
    	{
    		ListMenu.scroll(gameAction);	    	
    	}
    }    
    
    /**
     * Stops sound, closes whichever connection exists and asks the application to exit.
     */
    private void shutdownGame()
    {    	
		SoundManager.stopAll(); 
		
		if (btServer != null)
        {					
			btServer.closeAll();				
			
			btServer = null;
        }
		if (btClient != null)
		{
			btClient.close();
			btClient = null; 
		}
		DotsAndBoxes.requestExit();
    }
    
	//================================================================
    
    public void showMessage(String text, int action)
	{	
		if (!dialogOpen)
		{
			setPendingMessage(text, action);
		}
		else
		{
			pendingFlag = true;	
		}
		resetDialog();
		dialogKind = 0;
		dialogOpen = true;		
		dialogReturn = action;
		ListMenu.showWrapped(text);
		setStatus(Localizer.getText(42), null);
	}
    
    public void setPendingMessage(String msg, int action)
	{
		pendingMessage = msg;
		pendingKind = action;
	}
    
    /**
     * dialogOpen is set first so showMessage takes the stacking branch and keeps the stored text;
     * the flag is cleared afterwards because that branch sets it again.
     */
    public void  restorePendingDialog()
    {
    	if(pendingFlag)
    	{    		
    		dialogOpen = true;
    		showMessage(pendingMessage, pendingKind);
    		pendingFlag = false;
    	}    	
    }
		
    /**
     * Prepares the menu, captions and side effects for screen id, and sets screenState only at the
     * end, so case code and callers still see the previous state. Calling it with the current
     * state rebuilds that screen. Ids 20 to 23 open dialogs and 24 starts the client.
     */
    public void setScreen(int id)
    {     
        switch(id)
        {
        	case 0:
        		menuItems = new String[Localizer.localeNames.length];
        		for(int k = 0; k < menuItems.length; ++k)
        		{
        			menuItems[k] = BitmapFont.toUpperAccented(Localizer.localeNames[k]);
        		}
        		break;
    		
    		case 3:
    				// The intro runs 50 frames with the logo starting one screen height above
    				// view, and the menu theme starts looping.
    				logo = loadImage("/logo_exozet.png");	                    
                    introStep = 50;    			
    				clearMessages();   	
    				SoundManager.playIndex(0, true);
    				logoOffsetY = -320;
    			break;   	
    				
	        case 4:
	        	refreshMenuLabels();
	        	logo = null;
    			// The title image is loaded for the current language after the labels are
    			// refreshed in that language.
    			logo = loadImage(Localizer.getLocalizedPath("/title.png"));    	
               	clearMessages();
                introStep = 0;     			
	            break;	     
	            
	        case 5:                            
                // The main menu drops the game and closes any Bluetooth server or client, so every
                // path back here ends network play.
                resetDialog();
    	        SoundManager.setMode(2);
                SoundManager.playIndex(0, true);                                                                                                       						
                setStatus(Localizer.getText(35), Localizer.getText(44));				                
                game = null;                
                
                if (btServer != null)
                {	                
	                btServer.closeAll();	                        
	                btServer = null;                    
                }
                else if (btClient != null)                
                {
                	btClient.close();
                	btClient = null;
                }
                
				System.gc();
				ListMenu.setAnchor(ListMenu.ALIGN_CENTER_BOTTOM);
				ListMenu.showIds(MenuLabels.customLabel != null ? commandsMainExtra : commandsMain);				    				
                break;
                
	        case 6:
	        	refreshPlayerMenu();
	        	break;
	                
        	case 7:
        		ListMenu.setStrings(statusLines);        		
        		setStatus(Localizer.getText(42), Localizer.getText(43));
        		break;
        		
        	case 8:
        		showDeviceList();        		
        		break;
        		
            case 9:                	        		
            {
            	ListMenu.showIds(commandsBluetooth); 
                setStatus(Localizer.getText(35), Localizer.getText(34));            
            
            	Vector list = getStoredDevices();	            	  
            	for (int i = 0; i < list.size(); i++)
            	{            		
            		ListMenu.setLabel(13 + i, BitmapFont.toUpperAccented(((DeviceEntry)list.elementAt(i)).getName()));
            	}            	               
                break;
            }
                
            case 10:                        					
                ListMenu.showIds(commandsLocal); 
                updateInputHelp();
                break;  
                
            case 11:
            	ListMenu.showIds(commandsOptions);
            	setStatus(Localizer.getText(36), Localizer.getText(34));
            	break;
        			        				            	
	        case 12:
	        	ListMenu.setAnchor(2);
	        	ListMenu.showWrapped(Localizer.getText(45));
                setStatus(null, Localizer.getText(34));
	            break;	      
	            
	        case 13:
	        	ListMenu.setAnchor(2);
	        	ListMenu.showWrapped(Localizer.getDecorated(0, midlet.getAppProperty("MIDlet-Version")));
	        	setStatus(null, Localizer.getText(34));
	        	break;
	            
            case 14:	                
        		T9Input.setDrawer(font);
        		T9Input.setText(PLAYER_NAMES[selectedSlot]);           			                                
        		setStatus(Localizer.getText(42), Localizer.getText(74));               
        		break;
	                
            case 15:	                
            {
                ListMenu.setAnchor(2);

                // Run time is counted in 5-second ticks. Under 200 ticks it is shown in seconds;
                // otherwise it is shown as ticks/200 and a three-digit remainder ticks%200*5, so
                // 450 ticks give "2,250".
                StringBuffer text = new StringBuffer();
                
                text.append(Localizer.getText(46)+totalStarts);
                
                text.append(Localizer.getText(47));               
                
                // run time is counted in 5 second ticks
                if (totalRunTicks < 200)
                {
                	text.append(totalRunTicks*5 +" "+Localizer.getText(48));
                }
                else
                {
                	text.append(totalRunTicks/200 + ",");
                	
                	int rest = (int)(totalRunTicks%200*5);
                	if(rest < 100)
                	{
                		text.append('0');
                	}
                	if (rest < 10)
                	{
                		text.append('0');
                	}
                	
                	text.append(rest+ " "+Localizer.getText(49));                	
                }
                
                text.append(Localizer.getText(50));                
                
                // Zero ticks give 0, 1 to 22 give 1, and more give ticks/23, for example 100 ticks
                // give 4.
                if (totalRunTicks == 0)
                {
                	text.append("0 "+Localizer.getText(51));
                }
                else if (totalRunTicks < 23)
                {
                	text.append("1 "+Localizer.getText(51));
                }
                else
                {
                	text.append(totalRunTicks/23 +" "+Localizer.getText(51)); 
                }
                
                text.append(Localizer.getText(52));
                
                // Play time splits into hours, minutes and seconds: 3725 seconds give 1, 2 and 5.
                // Hours are left out below 3600.
                if (totalPlayTime > 3599)
                {
                	text.append(totalPlayTime/3600 + " "+Localizer.getText(53)+" ");
                }                                                                 
                
                text.append(totalPlayTime%3600/60 +" "+Localizer.getText(54)+" ");
				
                text.append(totalPlayTime%60 +" "+Localizer.getText(55));
				
				text.append(Localizer.getText(56)+totalRounds);
				
				text.append(Localizer.getText(57)+totalLines);
				
				text.append(Localizer.getText(58));
				
				// Rounds per hour, for example 10 rounds in 1800 seconds give 20. Zero play time
				// shows a text instead of dividing by zero.
				if (totalPlayTime == 0)
				{
					text.append(Localizer.getText(59));
                }
				else
				{
					text.append(totalRounds*3600/totalPlayTime);
				}                                    				                                				              
                
                ListMenu.showWrapped(text.toString());
                setStatus(null, Localizer.getText(34));
                
	            break;	
            }
            
            case 16:
            	ListMenu.showWrapped(Localizer.getText(60));
            	setStatus(null, Localizer.getText(34));
            	break;
	            
        	case 17:
        		
                // Shows the help text for the settings item recorded in lastMenuId.
                switch(lastMenuId)
                {
	                case 134217733:		             
		                ListMenu.showWrapped(Localizer.getText(63));		                	                
		                break;		                               
				    
	                case 134217759:		                
		                ListMenu.showWrapped(Localizer.getText(64));	                		                
		                break;		                
		                
	                case 134217760:		             
		                ListMenu.showWrapped(Localizer.getText(67));	                		                		                  
		                break;
		                
	                case 134217761:		                
		                ListMenu.showWrapped(Localizer.getText(66));	                		                	                		                  
		                break;
		                
	                case 134217769:		                
		                ListMenu.showWrapped(Localizer.getText(61));	                		                	                		                
		                break;
		               
	                case 134217770:		                
		                ListMenu.showWrapped(Localizer.getText(62));	                		                	                		                  
		                break;

	                case 134217771:		                
		                ListMenu.showWrapped(Localizer.getText(65));	                
		                break;		                		                		               		                	   					                					        
				    default :
			            ListMenu.showWrapped("ID IS: "+lastMenuId);
			            break;
                }
        		setStatus(null, Localizer.getText(34));
        		break;
        		
        	case 18:
        	case 2002:
        		
                // Shows the help text for the options item recorded in lastInfoId; the options
                // screen and the in-game menu share these topics.
                switch(lastInfoId)
                {
	                case 134217765:		             
		                 ListMenu.showWrapped(Localizer.getText(69)); 		                	                
		                 break;
		                               
		             case 134217766:		             
		                 ListMenu.showWrapped(Localizer.getText(68));		                		                
		                 break;
		                
		             case 134217767:		                
		            	 ListMenu.showWrapped(Localizer.getText(72));		                		                
		                 break;
		                
		             case 134217768:		                
		            	 ListMenu.showWrapped(Localizer.getText(70));		                
		                 break;
		               
		             case 134217774:		                
		            	 ListMenu.showWrapped(Localizer.getText(73));
		                 break;		                				    
		                 
		             case 134217775:		                
		              	 ListMenu.showWrapped(Localizer.getText(71));		                		                		                
		                 break;		                
				    default :
				    	ListMenu.showWrapped("ID IS: "+lastInfoId);
				    	break;
                }
                setStatus(null, Localizer.getText(34));	                
                break;
        	                	               
			case 20:							
				showDialog(Localizer.getText(76), "",				
						2, Localizer.getText(34), 2, null, 24);
				break;
			case 21:
				showDialog(Localizer.getText(77), "",				
						2, Localizer.getText(34), 2, null, 25);
				break;
			// Both keys of this dialog run action 17, which opens screen 22; the return code is
			// 26.
			case 22:			 	
				showDialog(Localizer.getText(78), "",						
						17, "", 17, null, 26);
				break;
			case 23:			 	
				showDialog(Localizer.getText(79), "",						
						18, Localizer.getText(44), 18, null, 27);
				break;
			case 24:
				createClient();
				break;
				
			case 2000:
				ListMenu.setAnchor(2);
				resetDialog();
				setStatus(Localizer.getText(35), Localizer.getText(75));
				break;  					    
				
            case 2001:
                // The in-game menu depends on the running game's rules, as set up by commandsGame
                // and commandsGameAlt.
                ListMenu.showIds(game.model.rules == 0 ? commandsGame : commandsGameAlt); 
                updateGameHelp();
                break;     
                
            default:
            	break;
        }
        screenState = id;
    }
    
    
    /**
     * Sets plain captions with no dialog actions.
     */
    public static void setStatus(String t, String b)
	{		
		setStatusKeys(t, -1, b, -1);
	}
    
    /**
     * Stores captions and their dialog actions together, and passes the captions to ListMenu so
     * its title matches.
     */
    private static void setStatusKeys(String t, int topKey, String b, int bottomKey)
    {    	
    	topStatus 	 = t;
    	bottomStatus = b;
    	topAction	 = topKey;
    	bottomAction = bottomKey;
    	    	
    	ListMenu.setTitle(t, b);
    }
    
    private void clearMessages()
    {
		topStatus 	 = null;
		bottomStatus = null;
		topAction	 = -1;
		bottomAction = -1;
		ListMenu.setTitle(null, null);
    }
    
    /**
     * Relabels the four player rows from their current types, then lists the setup ids and help
     * captions.
     */
    private void refreshPlayerMenu()
    {
        for(int i = 0; i < 4; ++i)
        {         
        	if(playerTypes[i] == 4)
        	{
        		ListMenu.setLabel(134217734+i, (i+1) + ". " + PLAYER_NAMES[i]);
        	}
        	else
        	{        	
        		ListMenu.setLabel(134217734+i, (i+1) + ". " + playerTypeLabel(playerTypes[i]));
        	}
        }
                           
        ListMenu.showIds(commandsSetup);        
		updateHelpText();        
    }
    
	/**
	 * Shows a dialog of kind 1 with an action on each soft key. The reset comes first because it
	 * clears the data and captions; the data is stored last so the reset does not wipe it.
	 */
	public void showDialog(String title, String left, int leftAction, String right, int rightAction, Object data, int returnAction)
	{
		resetDialog();	
		dialogKind = 1; 
		dialogReturn = returnAction;
		dialogOpen = true;		
		ListMenu.showWrapped(title);		
		setStatusKeys(left, leftAction, right, rightAction);
		
		pendingData = data;	
	}
	
	/**
	 * Clears captions, data and the open flag. A game paused in phase 2 resumes as phase 1.
	 */
	public void resetDialog() 
	{		    	    
	    clearMessages();
	    pendingData = null;
		dialogKind = -1;
		dialogOpen = false;
		
		if (game != null && game.phase == 2)
		{
			game.phase = 1;
		}
		if (pendingKind >= 0)
		{			
		}
	}
	
	/**
	 * Reads a packed image list: a short count, one short length per image, then each image's
	 * bytes in order. One buffer sized to the largest length is reused, and reads repeat until
	 * each image is complete. On any failure the array is returned as filled so far, or null if
	 * the header failed.
	 */
	private static Image[] loadImageArray(String resource) 
	{
        Image[] result = null;        
        
        try 
        {        
            Object obj = new Object();
            InputStream is = obj.getClass().getResourceAsStream(resource);
            
            DataInputStream i = new DataInputStream(is);
            
            short len = i.readShort();
            int[] lengths = new int[len];
            result = new Image[len];
            
            int max = 0;
            for (int index = 0; index < len; index++) 
            {
                lengths[index] = i.readShort();
                
                if (lengths[index] > max) 
                {
                    max = lengths[index];
                }
            }            
            byte[] buf = new byte[max];
            
            for (int index = 0; index < lengths.length; index++) 
            {
                int offset = 0;
                int read = 0;
                
                do 
                {
                    read = i.read(buf, offset, lengths[index] - offset);
                    offset += read;
                } 
                while (read != -1 && offset < lengths[index]);
                
                result[index] = Image.createImage(buf, 0, lengths[index]);
            }            
            i.close();
            is = null;            
            obj = null;
            i = null;
            buf = null;
            System.gc();
        }
        catch (Exception e) 
		{
		}
		
        return result;
    }			
	
	/**
	 * Packs a move into a 4-byte type 1 payload of column, row, direction and player index;
	 * handleMoveMessage reads the same order. Values must fit in a signed byte.
	 */
	public Message buildMoveMessage(Move move) 
	{				
		return new Message(new byte[] { (byte)move.getCol(),
										(byte)move.getRow(), 
										(byte)move.getDir(), 
										(byte)move.getPlayerIndex() }, 
										1);	 
	}

	
	/**
	 * Counts the connected client slots as quit messages still to be sent and broadcasts quit code
	 * 6. The dialog with return code 33 stays open until onMessageSent has counted them all. With
	 * no clients, the closing dialog appears at once.
	 */
	public void notifyQuitClients()
	{
		for(int i = 0; i < btServer.getSlotCount(); ++i)
    	{
    		if(btServer.isSlotConnected(i))
    		{
    			// server needs to send a quit message to this client
    			pendingQuitMessages++;    			
    		}
    	}
		Log.log("server needs to send " + pendingQuitMessages + " quit messages");
		if(pendingQuitMessages > 0)
		{						
			btServer.sendCode(6);
			showDialog(Localizer.getText(80), null, -1, Localizer.getText(34), 2, null, 33);			
		}
		else
		{
			Log.log("server doesnt need to send quit messages, since there are no connected clients");
			showDialog(Localizer.getText(81), null, -1, Localizer.getText(34), 2, null, 32);
		}
	}
	
	/**
	 * Sends the tile flag as a one-byte type 4 message: a server sends it to all clients, a client
	 * sends it to the server.
	 */
	private void sendTilesFlag()
	{
		Message msg = new Message(new byte[] {(byte)(showTiles ? 1 : 0)}, 4);		
		
		if(btServer != null)
		{			
			btServer.broadcast(msg);
		}
		else if(btClient != null)
		{
			btClient.send(msg);
		}
	}

	/**
	 * Rebuilds a move from the 4-byte payload, tags it with the sending player's index, and lets
	 * the game queue and process it.
	 */
	public void handleMoveMessage(Message msg)
	{
		byte col = msg.getPayload()[0];
		byte row = msg.getPayload()[1];
		byte dir = msg.getPayload()[2];		
		byte idx = msg.getPayload()[3];
		
		Log.log(" received move: " + game.players[idx].label + " col:" + col + ", row: " + row + ", wall: " + dir);

		Move move = new Move(col, row, dir);
        move.setPlayerIndex(idx);
		
		game.enqueue(move); 
		game.processQueue();
	}
	
	/**
	 * Shows a cancellable waiting dialog (action 14 on both keys) and starts a service search; the
	 * result arrives in onServiceSearchCompleted.
	 */
	private void connectToDevice(RemoteDevice dev)
	{	
		showDialog(Localizer.getText(82), null, 14, Localizer.getText(43), 14, null, 3);
		bluetoothSearch.setListener(this);
		bluetoothSearch.searchServices(dev, serviceUuid);								
	}
		
	/**
	 * A client sends only moves of players whose type is not 5, that is the local player, since
	 * receiveGameInfo marks all others as 5. A server broadcasts moves of players with slot -5 or
	 * -3 to all clients, relays a client's move to all other clients, and sends nothing for any
	 * other negative slot.
	 */
	public void sendMove(Move move)
	{				
		Message msg = buildMoveMessage(move);		
		
		if (btClient != null)
		{
			if(game.players[move.getPlayerIndex()].type != 5)
			{									
				btClient.send(msg);
			}
		}
		else if (btServer != null)
		{
			int p = move.getPlayerIndex();
			
			if(game.slots[p] == -5 || game.slots[p] == -3)
			{	
				btServer.broadcast(msg);
			}
			else if(game.slots[p] >= 0)	
			{	
				btServer.broadcastExcept(msg, game.slots[p]);
			}			
		}		
	}	
	
	private Vector getStoredDevices()
	{		
		return BluetoothDiscovery.getEntries();
	}

	/**
	 * Builds the client's game from the server's type 2 message. The payload holds the player
	 * count, then per player a name, type byte and slot int, then width, height, shape, rules,
	 * tile flag and start index, then one flag per cell in row-major order followed by its state
	 * bytes. Every player becomes type 5 except the one on this client's slot, which becomes type
	 * 4. A read error is logged and leaves the screen unchanged.
	 */
	public void receiveGameInfo(Message msg) 
	{
		Log.log("game info received");
		
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(msg.getPayload()));
			
			byte plCount = in.readByte();
			
			NamedValue[] players = new NamedValue[plCount];
			
			int[] slots = new int[plCount];
			
			for (int i = 0; i < players.length; i++)
			{				
				players[i]= new NamedValue(in.readUTF(), in.readByte());
				
				slots[i] = in.readInt();
			}
			
			byte width = in.readByte();
			byte height = in.readByte();
			
			byte shape = in.readByte();			
			byte rules = in.readByte();					
			setShowTiles(in.readBoolean());
			byte startIndex		= in.readByte();
			
			for (int i = 0; i < slots.length; i++)
			{	
				players[i].type = 5;
				
				if(slots[i] == btClient.getSlot())
				{
					players[i].type = 4;
				}
				Log.log("MAPPING PLAYER " + i + " SLOT " + slots[i] + " TYPE " + players[i].type);
			}
			Log.log("starting client bluetooth game");
			// The border and percentage settings are placeholders here, since the cell data that
			// follows overwrites the board layout.
			game = createGame(false, players, width, height, rules, false, shape, -1, -1, startIndex);						
			game.slots = slots;
			
			for (int y = 0; y < game.getRowCount(); y++)
			{
				for (int x = 0; x < game.getColumnCount(); x++)
				{		
					if (in.readBoolean())
					{						
						HexNode cell = game.model.getCell(x,y);					
						
						for (int i = 0; i < cell.slotState.length; i++)
						{
							cell.slotState[i] = in.readByte();
						}											
					}					
					else
					{	
						game.model.clearCell(x, y);
					}
				}
			}
			
			// Edge cells are marked only after every cell has been read, because they depend on
			// the final layout.
			game.model.markEdgeCells();
			
			in.close();
			
			setScreen(2000);	
			game.startRound();
		}
		catch(IOException io)
		{
			Log.log("DotsAndBoxesCanvas.deserializeGameInfo failed: " + io);			
		}
	}

	//BT DISCOVERY LISTENER
	
	public void onDeviceFound()
	{
		// Refreshes the list so the found device count updates during the search.
		showDeviceList();
	}
	
	
	public void onInquiryCompleted()
	{
		// Only acts while the device screen is showing; it then lists the results and starts a
		// thread with this canvas.
		if(screenState == 8)
		{
			Log.log(" device search done");
			
			showDeviceList();  
			
			DeviceNameThread name = new DeviceNameThread(this);
            name.start();
		}		
	}
	
	
	/**
	 * With a matching service the client is created through screen 24. Otherwise a dialog reports
	 * the failure, and its right key returns to the device list only if the search started from a
	 * device screen.
	 */
	public void onServiceSearchCompleted()
	{				
		ServiceRecord[] records = 		bluetoothSearch.getServiceRecords();		
		
		if (records != null && records.length > 0)		
		{ 	
			setScreen(24);  		
		}
		else
		{
			showDialog(Localizer.getText(83), null, -1, Localizer.getText(34), 
					(screenState != 9 && screenState != 8) ? -1 : 9, null, 5);
		}
	}
						
	/**
	 * Connects to the first service record found, with the player's name. A thrown exception and a
	 * failed connect both end in the same failure dialog; on success a dialog offers to start (19)
	 * or quit (2).
	 */
	public void createClient()
	{			
		boolean connected = false;
		
		try
		{	
			Log.log("creating client...");
			btClient = new ServiceConnection(bluetoothSearch.getServiceRecords()[0], PLAYER_NAMES[0], clientServiceUuid,  this);
			
			Log.log("client created, starting service ... ");
						
			connected = btClient.connect();								
		}
		catch (Exception e)
		{
			Log.log("client creation failed: " + e);
			showDialog(Localizer.getText(84), "", 9, Localizer.getText(34), 9, null, 20);			
		}
		if (!connected)
		{
			Log.log("client service start failed");
			showDialog(Localizer.getText(84), "", 9, Localizer.getText(34), 9, null, 20);
		}
		else
		{
			showDialog(Localizer.getText(85), Localizer.getText(25), 19, Localizer.getText(26), 2, null, 29);
		}	
	}
	
	/**
	 * Shows the waiting dialog first; if the connection cannot be opened, it is replaced by a
	 * retry dialog.
	 */
	public void handleStartGame()	
	{
		showDialog(Localizer.getText(29), "", 9, Localizer.getText(43), 9, null, 4);														
				
		if (!btClient.open())
		{
			showDialog(Localizer.getText(86), Localizer.getText(25), 19, Localizer.getText(26), 2, null, 30);
		}
	}
	
	/**
	 * Detaching the listener stops further callbacks before the closing dialog is shown.
	 */
	public void disconnectClient()
	{				
		btClient.setListener(null);
		showDialog(Localizer.getText(81), null, -1, Localizer.getText(34), 2, null, 32);
	}

	// BT SERVICE CONNECTION LISTENER
	
	public void onStateChanged(int slot)
	{	
		if (btClient != null) //client
		{
			Log.log("server connected to client");
			
			if (screenState == 24)
			{
				btClient.sendData(lastDeviceName.getBytes(), 3);				
			}	
			else if (screenState == 2000)
			{
				resetDialog();
			}
		}
		else if (btServer != null) //server
		{		
			if (screenState == 2000)
			{
				showMessage(Localizer.getText(87) + BitmapFont.toUpperAccented(btServer.getSlotName(slot)), 13);								
			}			
		}
	}
	
	/**
	 * Message types used here: 1 move, 2 game info, 3 client name, 4 tile flag, 5 client quit, 6
	 * server quit. A client handles 1, 2, 4 and 6, and a server handles 1, 3, 4 and 5.
	 */
	public void onMessageReceived(Message msg)
	{
		if (btClient != null) //client
		{
			if (msg.getType() == 2)
			{
				receiveGameInfo(msg);
			}
			else if (msg.getType() == 1)
			{			
				handleMoveMessage(msg);
			}
			else if(msg.getType() == 4)
			{
				setShowTiles(msg.getPayload()[0] == 1);
			}
			else if(msg.getType() == 6)
			{
				disconnectClient();
			}
		}
		else if (btServer != null) //server
		{
			if (msg.getType() == 1)
			{			
				handleMoveMessage(msg);																	
			}
			else if (msg.getType() == 3) //name from client
			{				
				int src = msg.getSource(); 
				String name = new String(msg.getPayload());							
				
				// The name goes to the first Bluetooth player, from index 1 on, that has no slot
				// yet; the player is bound to the sender's slot and the lobby line is updated.
				for (int i = 1; i < game.players.length; i++)
				{
					if (game.players[i].type == 5 && game.slots[i] == -1)
					{
						game.players[i].label = name;
						game.slots[i] = src;
						
						setStatusLine(i, true);
						
						Log.log("\\mapping slot " + src + " to player slot " + i);
						
						return;
					}					
				}				
			}
			else if(msg.getType() == 4)
			{
				// The server applies the flag itself and relays it to every client except the
				// sender.
				setShowTiles(msg.getPayload()[0] == 1);				
				btServer.broadcastExcept(msg, msg.getSource());
			}
			else if(msg.getType() == 5)
			{
				int slot = msg.getSource();
				Log.log("server received client " + msg.getSource() + " quit message");
				// The quitting client's slot is released before the quit notice goes out, so it is
				// not counted among the connected slots.
				btServer.releaseSlot(slot);
				notifyQuitClients();
			}
		}
	}
	
	/**
	 * A client's sent name opens the waiting dialog, and its sent quit detaches it and shows the
	 * closing dialog. A server only counts down its quit messages.
	 */
	public void onMessageSent(Message msg)
	{	
		if (btClient != null) //client
		{
			if (msg.getType() == 3)
			{    				
				showDialog(Localizer.getText(88), null, -1, Localizer.getText(43), 2, null, 6);
				
				Log.log("name sent to server, msg sender id: " + msg.getSource() + ", client slot: " + btClient.getSlot());								    	
			}
			else if(msg.getType() == 5)
			{
				Log.log("client sent quit cmd");
				
				btClient.setListener(null);
				showDialog(Localizer.getText(81), null, -1, Localizer.getText(34), 2, null, 32);				
			}
		}
		else if (btServer != null) //server
		{
			if (msg.getType() == 1)
			{
				Log.log("moveData sent");
			}
			else if (msg.getType() == 2)
			{
				Log.log("game info sent to client " + msg.getSource());
			}
			else if(msg.getType() == 6)
			{
				Log.log("server sent quit message");
				
				pendingQuitMessages--;
				if(pendingQuitMessages <= 0)
				{
					Log.log("server has sent all quit messages");
					showDialog(Localizer.getText(81), null, -1, Localizer.getText(34), 2, null, 32);
				}
			}
		}
	}  

	/**
	 * Only a client reacts: the dialog's right key runs action 7, which returns to the main menu.
	 */
	public void onDisconnected()
	{	
		if (btClient != null) //client
		{
			Log.log("DotsAndBoxesCanvas.handleEventClientDisconnected");
			showDialog(Localizer.getText(89), null, -1, Localizer.getText(44), 7, null, 7);
		}		
	}

	/**
	 * In the lobby, the lost slot's player is marked unconnected again so another client can take
	 * it. During play a server pauses the game (phase 2), shows a dialog naming the slot and
	 * starts a reconnect thread.
	 */
	public void onSlotLost(int slot)
	{
		if (screenState == 7)
		{
			for (int i = 0; i < game.slots.length; i++)
			{
				if (game.slots[i] == slot)
				{
					game.slots[i] = -1;					
					
					setStatusLine(i, false);		                										
					
					return;
				}
			}				
			return;
		}
		if (screenState == 2000)
		{
			Thread reconnect = new ReconnectThread(this, slot);
			
			if (btServer != null)
			{ 
				showDialog(Localizer.getDecorated(2, BitmapFont.toUpperAccented(btServer.getSlotName(slot))), "", -1, Localizer.getText(43), 2, null, 28);	
				game.phase = 2;
				
				reconnect.start();				
			} 	
		}	
	}	

	/**
	 * A server in play offers to restart the lost slot, passing the slot number as dialog data for
	 * action 3. A client only reacts while its start-waiting dialog (return code 4) is open, and
	 * offers to reopen the connection.
	 */
	public void onError(int slot)
	{
		if (btServer != null)
		{
			if (screenState != 7 && screenState == 2000)
			{
				showDialog(Localizer.getText(90), Localizer.getText(25), 3, Localizer.getText(26), 2, new Integer(slot), 8);					
			}
		}
		else if (btClient != null)
		{
			if (dialogOpen && dialogReturn == 4) //server connection lost
			{
				showDialog(Localizer.getText(90), Localizer.getText(25), 8, Localizer.getText(26), 2, null, 12);
			}
		}
	}
	
	public void onSlotConnected(int slot)
	{		
	}
	
	/**
	 * Server lobby: back returns to the main menu, and confirm starts only if every Bluetooth
	 * player's slot is connected. Starting sends the game state to all clients before the session
	 * and the first round begin.
	 */
	private void handleServerLobby(int key, int gameAction)
	{
		ListMenu.scroll(gameAction);
		
		if (key == -7)
		{
			setScreen(5);			
		}
		else if (key == -6 || gameAction == Canvas.FIRE)
		{		
			Log.log("\\ checking connected clients:");
			
			boolean allConnected = true;
			
			for (int i = 0; i < game.players.length; i++)
			{
				if (game.players[i].type == 5)
				{
					boolean found = btServer.isSlotConnected(game.slots[i]);
					
					allConnected &= found;
					
					Log.log(" player " + i + " connected: " + found);
				}				
			}
			
			if (allConnected)
			{
				Log.log("all bluetooth players have connected, starting server bluetooth game\\");
				
				btServer.broadcast(game.saveState());
				setScreen(2000);
				btServer.startSession();
				
				game.startRound();
			}
			else
			{
				Log.log("start failed: wait for other players to join");
				showMessage(Localizer.getText(91), 1);				
			}				
		}					
	}
		
	/**
	 * While searching, a single line shows the number of devices found. Afterwards a heading row
	 * is followed by one placeholder row per device, so row i+1 belongs to device i, matching the
	 * id minus one in handleDeviceMenu.
	 */
	private void showDeviceList()
	{
		int count = bluetoothSearch.getDevices().size();
		
		String[] items;
		
		if (bluetoothSearch.isInquiring())
		{
			items = new String[] {Localizer.getText(92) +" ("+count+")"};
			setStatus(null, Localizer.getText(43));
		}
		else
		{
			items = new String [count + 1];						
			items[0] = Localizer.getText(93);
			
			for (int i = 0; i < count; i++)
			{
				items[i+1] = "???";
			}				
			
			setStatus(Localizer.getText(35), Localizer.getText(34));
		}
		
		ListMenu.showStrings(items);				
	}

	/**
	 * Mutes sound while the canvas is hidden and, during a game, shows one message until a message
	 * dialog is next closed.
	 */
	public void onHidden()
	{		
		SoundManager.setTemporaryMute(true);
		
		if(!welcomeShown && screenState == 2000)
		{
			showMessage(Localizer.getText(94), 0);
			welcomeShown = true;		
		}					
	}
	
	/**
	 * Lifts the temporary mute set by onHidden.
	 */
	public void resetState()
	{				
		SoundManager.setTemporaryMute(false);
	}
	
}
