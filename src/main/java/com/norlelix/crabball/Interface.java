/*
 * Runs the game's front-end screens (logos, intro, menus, text forms, score tables, crab
 * customizing, location map, language list and Bluetooth device search) as a state machine keyed
 * on the shared gameState. init, turn and paint each switch on gameState to reach that screen's
 * init, turn and paint methods. Whenever stateTextForm is set, a text form prepared by initForms
 * is run and drawn before the screen's own code. Screens leave by writing nextGameState, and menu
 * entries and form buttons pass numeric codes to processAction, which hands unknown codes to
 * Game.processAction and otherwise treats them as a state. Most fields are static and shared
 * between screens, such as curMenu, selection, the scroll positions and the boxY/boxH hit area
 * that painters write and turnList reads.
 */
package com.norlelix.crabball;

import javax.microedition.lcdui.Graphics;

import android.view.KeyEvent;

/**
 * Implements Runnable so that run can make the blocking Bluetooth calls off the frame loop;
 * turnBTDeviceScreen and turnBTscreen start it when ticksCounter equals 1.
 */
public class Interface extends BaseClass implements Runnable{

    /**
     * Row indices into menu; a menu entry whose action is the negative of one of these opens that
     * row as a submenu.
     */
    public final static int GAME_MENU = 3;
    public final static int CONTINUE_MENU = 4;
    public final static int NEW_GAME_MENU = 5;
    /**
     * Codes handled directly by processAction; any other positive code goes to Game.processAction
     * and, if that declines it, becomes the next game state.
     */
    public final static int ACTION_BACK       = 100;
    public final static int ACTION_SOUND_ON   = 102;
    public final static int ACTION_SOUND_OFF  = 103;
    public final static int ACTION_CONFIRM_NEW_GAME = 104;
    public final static int ACTION_NEW_CLASSIC = 101;
    public final static int ACTION_NAME_ENTERED = 105;
    public final static int ACTION_VIEW_SITE= 108;
    public final static int ACTION_BT_CANCEL= 106; 
    public final static int ACTION_NEW_SCORING = 107;       
    public final static int ACTION_UPGRADE_DEMO = 109;  
	
    
    /**
     * Wrapped lines of the current form's text, produced by getStringArray at the preferred width.
     */
    public static String[] formStrings;
    /**
     * Action run when the form's first button is chosen or the centre key is pressed; initForm may
     * swap it with formNegativeAction.
     */
    public static int formPositiveAction;
    /**
     * Action run by the back key or by the second on-screen button.
     */
    public static int formNegativeAction;
    

    /**
     * When true, turn and paint also run turnForm and paintForm before the screen-specific code.
     */
    public static boolean stateTextForm = false;
    /**
     * Height reserved for the caption at the top: one big-font line plus 8 px, computed once when
     * the class is loaded.
     */
    public static int captionH = BaseClass.getFontHeight( SIZE_BIG ) + 8;
    /**
     * Highlighted row of the menu; initLocationsScreen also reads it as the difficulty index, and
     * paintIntroScreen adds it to the intro title frame id.
     */
    static public int menuSelection;
    public static String formCaption;
    public static String formContent;
    /**
     * Scroll destination; processScroll eases scrollX/scrollY toward it on each call.
     */
    public static int targetScrollX, targetScrollY;
    public static int scrollY, scrollX;
    /**
     * Labels of the list now on screen, shared by the menu, the form buttons and the customize,
     * location, language and device screens; initForm sets it to null when a form has no button
     * list.
     */
    public static String[] curMenu;
    /**
     * Bumped by run, by ACTION_BT_CANCEL and when a device search finishes, so a Bluetooth thread
     * can tell that its operation has been superseded.
     */
    public static int currentOperation;
    public static int menuLevel;
    public static boolean searching;
    /**
     * Row highlighted by turnList; -1 means none, which touch mode uses until a row is pressed.
     */
    public static int selection;
    
    // Each entry is { label, action }: a positive action goes to processAction,
    // a negative one opens submenu level -action, below -50 toggles the option of level -50 - action
    public static int [][][] menu = {		
                                                             //level 0, main menu
    			    			    					   { {Text_ID.Play, -GAME_MENU}, {Text_ID.MoreGames, 18},  {Text_ID.Customize, 39}, {Text_ID.Scores, -7}, {Text_ID.Instructions, -1}, {Text_ID.Options, -52}, {Text_ID.Exit, 14} }, 
    			    			    					   { {Text_ID.Rules, 7}, {Text_ID.Controls, 8}, {Text_ID.About, 10}, {Text_ID.Credits, 11}}, //level -1
    			    			    					   { {Text_ID.SoundOn, Constants.DATA_SOUND}, {Text_ID.SoundOff, 0} }, //level -2
    			    			    					   { {37, 0}, {38, levelsLimit() >= 6? 107 :41 }, {63, levelsLimit() >= 6? -6 : 41 } }, //level -3     //new game
    			    			    					   { {Text_ID.Continue, 40}, {Text_ID.NewGame, 15} }, //level -4
    			    			    					   { {Text_ID.Difficulty1, 45}, {Text_ID.Difficulty2, 45}, {Text_ID.Difficulty3, 45} } , //level-5
                                                                                   { {Text_ID.Create, 31}, {Text_ID.Join, 32}}, //level-6
                                                                                   { {Text_ID.ClassicMode, 17},  {Text_ID.ScoringMode, 16}} //level-7
    			    								   } ;

    

	/**
	 * Resets the scroll and form state, lets initForms open a form if the new state has one, then
	 * runs the state's own setup.
	 */
	public void init() {
		
		Application.targetFPS = Constants.MAX_FPS;

		stateTextForm = false;
		formStrings = null;
		scrollX = 0;
		targetScrollX = 0;
		scrollY = 0;
		targetScrollY = 0;
		initForms();
		// States with no case here, such as 3 and 14, are set up by initForms alone.
		switch( gameState ) {
			case 0: initLogoScreen(); break;
			case 1: initGluLogoScreen(); break;			
			case 2: initIntroScreen(); break;
			case 4: initMenu(); break;
			case 16:
			case 17: initScores(); break;			
			case 39: initCustomizeScreen(); break;
			case 40: initLocationsScreen();break;
			case 32: initBTDeviceScreen(); break;
			case 44: initLanguageScreen(); break;
		}

	}

	/**
	 * The form is turned before the screen, so a form's action can set nextGameState in the same
	 * tick.
	 */
	public void turn() {
		if( stateTextForm ) turnForm();

		switch( gameState ) {
			case 0: turnLogoScreen(); break;
			case 1: turnGluLogoScreen(); break;			
			case 2: turnIntroScreen(); break;
			case 4: turnMenu(); break;
			case 16:
			case 17: turnScores(); break;
			case 39: turnCustomizeScreen(); break;
			case 31:			
			case 36: turnBTscreen(); break;
			case 32: turnBTDeviceScreen(); break;
			case 40: turnLocationsScreen(); break;
			case 44: turnLanguageScreen(); break;
		}

	}

	/**
	 * For states that have only a form, no case matches and the form alone is drawn.
	 */
	public void paint( Graphics g ) {
		if( stateTextForm ) paintForm( g );

		switch( gameState ) {
			case 0: paintLogoScreen( g );break;
			case 1: paintGluLogoScreen(g);break;			
			case 2: paintIntroScreen( g );break;
			case 4: paintMenu( g );break;
			case 16:
			case 17: paintScores(g); break;
			case 39: paintCustomizeScreen( g ); break;				
			case 32: paintBTDeviceScreen( g );break;
			case 40: paintLocationsScreen( g );break;
			case 44: paintLanguageScreen( g );break;						
		}

	}
	
	/**
	 * Draws the background image and a column of bubbles one twentieth of the screen width in from
	 * each edge.
	 */
	public static void drawBackground( Graphics g ) {
		drawFrame( g, Resource.IM_GAME_BACK, 0, 0, Graphics.TOP | Graphics.LEFT );
		Game.drawBubbles(g, screenWidth/20, fullScreenHeight, 180, 11);
		Game.drawBubbles(g, screenWidth - screenWidth/20, fullScreenHeight, 200, 12);		
	}
	
	/**
	 * The caption box is at least half the screen wide and runs from 6 px below the top to 6 px
	 * above captionH; for a 240 px screen and an 80 px caption, w is 120 and the box starts at x
	 * 60.
	 */
	public static void drawCaption( Graphics g, String caption ) {
		if( caption == null ) return;
		int spaceAroundY = 6;
		
		int w = Math.max( screenWidth / 2, stringWidth( caption, SIZE_BIG ) );
		
		drawBox( g, (screenWidth - w ) / 2, spaceAroundY, w, captionH - spaceAroundY*2);
		int dy = ( captionH - getFontHeight(SIZE_BIG)  )/ 2; 
		g.setColor( 0xFFFFFF );
		BaseClass.drawString( g, caption, screenWidth / 2, dy, Graphics.TOP | Graphics.HCENTER, SIZE_BIG );
	}
    /**
     * A drag below the caption moves the content by the finger's movement and sets the target to
     * match, so no easing follows; a 15 px upward drag raises scrollY by 15.
     */
    public static void processMouseScroll() {
        
        if( ( mouseIsPressed || mouseReleased ) && mouseY >= captionH && mouseY < screenHeight ) {
            scrollY -= mouseY - lastMouseY;
            targetScrollY = scrollY;
        }
    }
    
    /**
     * Halves the remaining gap on each call and snaps once it is 1 or less; from 0 toward 40,
     * scrollY goes 20, 30, 35, 37, 38, 39, 40.
     */
    public static void processScroll() {
        if( Math.abs(scrollY - targetScrollY) > 1  )
            scrollY += (targetScrollY - scrollY) / 2;
        else
            scrollY = targetScrollY;
        if( Math.abs(scrollX - targetScrollX) > 1 )
            scrollX += (targetScrollX - scrollX) / 2;
        else
            scrollX = targetScrollX;
        
    }	
	//=================================================================================
	// Logo Screen
    public void initLogoScreen() {
    	// The logo screens run at no more than 10 or 20 frames per second, and ticksCounter is
    	// compared against multiples of targetFPS to time them in seconds.
    	Application.targetFPS = Math.min(10, Constants.MAX_FPS);
        setCommands( -1, -1 );                
    }			
    
    public void paintLogoScreen( Graphics g ) {
        g.setColor( 0xFFFFFF );
        g.fillRect( 0, 0, screenWidth, fullScreenHeight );
        drawFrame( g, Resource.IM_LOGO, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER );

    }    

    public void turnLogoScreen() {
        // Leaves after the centre key, a touch or three seconds' worth of ticks; the startup order
        // is state 1, then 0, then 2, then the menu in state 4.
        if( keyPress == KeyEvent.KEYCODE_DPAD_CENTER || ticksCounter >= 3 * Application.targetFPS || mousePressed ) {
            nextGameState = 2;
        }
        
    }    
    
    // GluLogo Screen
   public void initGluLogoScreen() {
       Application.targetFPS = Math.min(20, Constants.MAX_FPS);
       playSound( Resource.SND_GLU );
       setCommands( -1, -1 );
       
    }        
    
    public void paintGluLogoScreen( Graphics g ) {
        g.setColor( 0x000000 );
        g.fillRect( 0, 0, screenWidth, fullScreenHeight );
        // The slide-in lasts two seconds' worth of ticks.
        final int tickPause = Application.targetFPS * 2;
        
        int x = ( screenWidth - getFrameWidth( Resource.IM_GLU ) ) / 2;
        int dy = 0;
        
        
        if( ticksCounter < tickPause ) {                
            // At tick 0 the logo's left edge is at the screen's right edge, and it moves linearly
            // to the centred x; for a 240 px screen and a 100 px frame, x goes from 240 through
            // 155 at half time to 70.
            x += ( screenWidth - x ) * (tickPause - ticksCounter) / tickPause;
            // The logo bounces with a half-sine height while it slides in from the right. PI is
            // used as the full-range angle unit of sin, and the >> 8 scales its result down.
            dy = -( Math.abs( sin( ticksCounter * PI * 3 / tickPause ) ) * ( screenHeight - getFrameHeight(Resource.IM_GLU) ) / 3 >> 8 );
        }
        
        // The clip applies during the slide and for targetFPS/5 ticks after it, at least one tick;
        // after that the whole frame is drawn.
        if( ticksCounter <= tickPause  ) {
            // Clip widths come from two bytes in BIN_GLU_INFO, masked so they read as unsigned
            // values from 0 to 255.
            g.setClip(x, 0, getResource( Resource.BIN_GLU_INFO )[0] & 0xFF, fullScreenHeight );            
        } else if( ticksCounter <= tickPause + Math.max(1, Application.targetFPS/5) ) {
            g.setClip(x, 0, getResource( Resource.BIN_GLU_INFO )[1] & 0xFF, fullScreenHeight );            
        }
        
        drawFrame( g, Resource.IM_GLU, x, screenHeight / 2 + dy, Graphics.VCENTER | Graphics.LEFT );
    }      

    public void turnGluLogoScreen() {
        if( keyPress == KeyEvent.KEYCODE_DPAD_CENTER || ticksCounter >= 3 * Application.targetFPS || mousePressed ) {
            // Goes to the first logo screen, state 0, which in turn leads to the intro.
            nextGameState = 0;            
        }
    }     
    //=================================================================================    
    // Intro Screen
    public void initIntroScreen() {
        Application.targetFPS = Math.min(10, Constants.MAX_FPS);
    	playSound( Resource.SND_INTRO );
        setCommands( touchMode? -1 : Text_ID.Next, Text_ID.Exit );                
    }			
    
    public void paintIntroScreen( Graphics g ) {
        drawFrame( g, Resource.IM_INTRO, screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP );
        // Picks an intro title frame offset by menuSelection and falls back to the base title when
        // that image is absent.
        int id = Resource.IM_INTRO_TITLE + menuSelection;
        if( getImage( id ) == null ) id = Resource.IM_INTRO_TITLE;
        drawFrame( g, id, (screenWidth - getFrameWidth( Resource.IM_INTRO )) / 2, 0, Graphics.LEFT | Graphics.TOP );
        
        if( isDemo() ) {
            g.setColor( 0xFF0000 );
            drawString( g, getString(Text_ID.DemoVersion), screenWidth / 2, screenHeight - 1, Graphics.BOTTOM | Graphics.HCENTER, SIZE_BIG );
        }
    }    

    public void turnIntroScreen() {
        // A touch counts only when no key was pressed in the same tick; the back key goes to state
        // 13, the same state the exit form's Yes leads to.
        if( keyPress == KeyEvent.KEYCODE_DPAD_CENTER || ticksCounter >= 3 * Application.targetFPS || ( mousePressed && keyPress == 0 ) ) {
            nextGameState = 4;
            
        } else if( keyPress == GameScreen.KEY_BACK ) {
            nextGameState = 13;
        }
        
    }     
    
  //=================================================================================        
    public static boolean processAction( int action ) {
    	// Always returns true; for codes it does not know, the game first gets a chance to handle
    	// them.
    	switch( action ) {
    		case ACTION_SOUND_ON: case ACTION_SOUND_OFF:
    			// Stores the chosen sound setting and restarts the startup sequence at state 1.
    			data[Constants.DATA_SOUND] = (byte)(action == ACTION_SOUND_ON ? Constants.SOUND_ON: Constants.SOUND_OFF); 
    			nextGameState = 1;

			break;
    		case ACTION_CONFIRM_NEW_GAME:
    			// Clears story progress and opens the difficulty submenu (row 5) at its first
    			// entry in the menu state.
    			data[Constants.DATA_STORY_LEVEL] = 0;
    			menuLevel = NEW_GAME_MENU;
    			menuSelection = 0;
    			nextGameState = 4;
    			break;
    		case ACTION_NAME_ENTERED:
    			break;
    		case ACTION_BACK:
    			// Returns to the root menu with its last entry highlighted.
    			menuLevel = 0;
    			menuSelection = menu[0].length - 1;
    			fillMenu();    			
    			break;
    		case ACTION_BT_CANCEL:
    			// Incrementing the counter makes any error later raised by the running Bluetooth
    			// thread be ignored in run.
    			++currentOperation;
    			BTLink.cancel();
    			nextGameState = 4;
    			break;
    		case ACTION_NEW_SCORING:
    			// Starts a single-player game at the top AI level, passing through the demo notice
    			// (state 43) in the demo build and going to state 5 otherwise.
    			Game.aiLevel = Constants.MAX_AI_LEVEL;
    			Game.mode    = Game.MODE_SINGLE;
    			nextGameState = isDemo()? 43: 5;
    			break;
    		case ACTION_VIEW_SITE:
    			launchBrowser("Glu-Upsell-URL");
    			break;
    		case ACTION_UPGRADE_DEMO:
                launchBrowser("Glu-Demo-URL");
                break;
    		default:
    			// A code the game does not take is used as a state number, which is how menu
    			// entries such as 7, 14 or 39 open their screens.
    			if( !Game.processAction( action ) ) {
    				nextGameState = action;
    			}
    	}
    	return true;
    }
    
    /**
     * Looks up a URL in the application's properties and hands it to platformRequest; when the
     * platform asks for the app to close first (true), it goes to state 13, and any exception is
     * dropped so the screen stays as it was.
     */
    public static void launchBrowser(String jadParam) {
        try {
            if( Application.app.platformRequest( Application.app.getAppProperty( jadParam ) ) ) {
                nextGameState = 13;
            }
        } catch (Exception e) {}        
    }

    //=================================================================================    
    // Menu Screen
    public void initMenu() {

    	// The static menu table is edited only once per run, guarded by menuModified, so returning
    	// to the menu does not insert or delete entries again.
    	if( menuModified == false ) {
    		menuModified = true;
    		// Removes the entry labelled Bluetooth from row 3 by label alone.
    		if( !hasBluetooth() ) {
    			deleteMenuOption( Text_ID.Bluetooth, GAME_MENU);
    		}
    		
    		// In the demo the first root label is replaced and an entry for state 42 (the
    		// full-version form) is inserted at the top of the root.
    		if(isDemo()) {
    			menu[0][0][0] = 70;
    			addMenuOption(69, 42, 0, 0);
    		}
    		
    		// The more-games entry stays only when the upsell-enabled property is exactly "true"
    		// and an upsell URL is present.
    		if(  Application.app.getAppProperty( "Glu-Upsell-Enabled" ) == null ||
    			 Application.app.getAppProperty( "Glu-Upsell-Enabled" ).compareTo( "true" ) != 0 ||
    			 Application.app.getAppProperty( "Glu-Upsell-URL" ) == null ) {
    			deleteMenuOption( Text_ID.MoreGames, 18, 0);
    		}
    		
    	}    	
    	// The "new game" entry goes to the location list when no story is under way, and otherwise to the
    	// confirmation submenu first.
    	menu[GAME_MENU][0][1] = data[ Constants.DATA_STORY_LEVEL ] == 0 ? -NEW_GAME_MENU : -CONTINUE_MENU;    			

        // Clamps a highlight left over from a longer menu row.
        if( menuSelection >= menu[ menuLevel ].length ) {
            menuSelection = 0;
        }
        selection = -1;
    	fillMenu();
    	
    }
    /**
     * Builds curMenu from the current row and resets scrolling; toggle entries show the label of
     * their stored option rather than their own label.
     */
    public static void fillMenu() {
        curMenu = new String[ menu[ menuLevel ].length ];
        int i , j;
        for( i = 0; i < curMenu.length; ++i ) {
            if( menu[ menuLevel ][i][1] < -50 ) {
	            	// For the Options entry (-52), level is 2; its first entry names the data slot
	            	// DATA_SOUND, and a stored 1 there shows menu[2][1]'s label.
	            	int level = -50 - menu[ menuLevel ][i][1];
	              curMenu[i] = getString( menu[ level ][ data[ menu[ level ][0][1] ] ][0] );		                	
            } else {
                curMenu[i] = getString( menu[ menuLevel ][i][0] );	                
            }
        }
        
        // The root uses the Menu caption; other rows use the label of the first entry anywhere in
        // the table that opens them, so row 1 gets the caption of the root entry with action -1.
        if( menuLevel == 0 ) {
        	formCaption = getString( Text_ID.Menu );
        } else {
        	i = 0; j = 0;
        	// Walks the table row by row, entry by entry, until it finds an entry whose action is
        	// -menuLevel.
        	while( i < menu.length && ( menu[i] == null || ( j < menu[i].length && menu[i][j][1] != (-menuLevel) ) ) ) {
        		j++;
        		if( menu[i] == null || j >= menu[i].length )
        		{	
        			i++;
        			j = 0;
        		}
        	}
        	if( i < menu.length && j < menu[i].length ) {  
        		formCaption = getString( menu[i][j][0] );
        	}                	
        }
        
        // Touch mode has no Select softkey; the right softkey is Exit at the root and Back in
        // submenus.
        setCommands( touchMode? -1 : Text_ID.Select, menuLevel == 0? Text_ID.Exit : Text_ID.Back );
    	scrollY = 0;
    	targetScrollY = 0;
        // In touch mode no row starts highlighted.
        if( touchMode ) menuSelection = -1;
    }
    public void paintMenu( Graphics g ) {
        paintList( g, formCaption, curMenu, menuSelection );

    }

    /**
     * Handles one tick of the menu: confirming a row runs an action, cycles a toggle or opens a
     * submenu, and back goes up a level or to the exit form.
     */
    public void turnMenu() {
    	// turnList works on selection, so the menu highlight is copied in and copied back
    	// afterwards.
    	selection = menuSelection;
    	if( turnList() >= 0 ) {
    		menuSelection = selection;
	        if( menu[ menuLevel ][ menuSelection ][1] > 0 ) {
	        	processAction( menu[ menuLevel ][ menuSelection ][1] );
	        } else if( menu[ menuLevel ][ menuSelection ][1] < - 50 ) {
	        	int level = -50 - menu[ menuLevel ][ menuSelection ][1];
	            // Cycles the stored option value modulo the number of entries in its row; with two
	            // sound entries the value goes 0, 1, 0.
	            data[ menu[ level ][0][1] ] = (byte)( (data[ menu[ level ][0][1] ] +1 ) % menu[level].length);
	            curMenu[ menuSelection ] = getString( menu[ level ][ data[ menu[ level ][0][1] ] ][0] );
	            // Sound that is playing is stopped whenever the sound toggle changes.
	            if( menu[level][0][1] == Constants.DATA_SOUND)
	            	stopSounds();
	        } else {
	            // A negative action names the submenu row to open.
	            menuLevel = - menu[ menuLevel ][ menuSelection ][ 1 ];
	            menuSelection = 0;
	            fillMenu();
	        }
    	} else menuSelection = selection;
    	if( keyPress == GameScreen.KEY_BACK ) {
          	// At the root, back highlights the last entry and opens the exit form in state 14; in
          	// a submenu, setMenuAt returns to the entry that opened it.
          	if( menuLevel == 0 ) {
          		menuSelection = menu[0].length - 1;
          		nextGameState = 14;
          	} else {
          		setMenuAt( - menuLevel );
          	}
          } 
    	// Clears the highlight when this tick leaves the menu, so the next list screen does not
    	// inherit it.
    	if( nextGameState >= 0 ) selection = -1;
    	  setCommands( touchMode || menuSelection < 0 ? -1 : Text_ID.Select, menuLevel == 0? Text_ID.Exit : Text_ID.Back);

    	

        
    }
    /**
     * Set once the one-time menu edits in initMenu have been applied.
     */
    private static boolean menuModified = false;

    /**
     * Inserts {label, action} at index in row level, shifting later entries down, unless the same
     * pair already sits there; index must be 0 to the row's length, so inserting at 0 into a
     * 7-entry row yields 8 entries.
     */
    public static void addMenuOption( int label, int action, int level, int index ) {
    	if( index >= menu[level].length || ( menu[level][index][0] != label || menu[level][index][1] != action ) ) {
    		int[][] tmp = new int[ menu[level].length + 1 ][] ;
    		System.arraycopy(menu[level], 0, tmp, 0, index);
    		System.arraycopy(menu[level], index, tmp, index+1, tmp.length - index - 1);
    		tmp[index] = new int[] { label,  action };
    		menu[level] = tmp;
    	}
    }	
   
    /**
     * Removes the first entry in the row matching both label and action; nothing changes when
     * there is no match.
     */
    public static void deleteMenuOption( int label, int action, int level ) {
    	int index = 0;
    	while( index < menu[level].length && ( menu[level][index][0] != label || menu[level][index][1] != action ) ) index++;
    	if( index < menu[level].length ) {
    		int[][] tmp = new int[ menu[level].length - 1 ][];
    		System.arraycopy(menu[level], 0, tmp, 0, index);
    		System.arraycopy(menu[level], index + 1, tmp, index, tmp.length - index);
    		menu[ level ] = tmp;
    	}
    }
    
    /**
     * Same as above but matches on the label only.
     */
    public static void deleteMenuOption( int label, int level ) {
    	int index = 0;
    	while( index < menu[level].length && ( menu[level][index][0] != label  ) ) index++;
    	if( index < menu[level].length ) {
    		int[][] tmp = new int[ menu[level].length - 1 ][];
    		System.arraycopy(menu[level], 0, tmp, 0, index);
    		System.arraycopy(menu[level], index + 1, tmp, index, tmp.length - index);
    		menu[ level ] = tmp;
    	}
    }    
    
    /**
     * Moves the menu to the first entry, scanning rows in order, whose action equals option;
     * setMenuAt(-1) lands on the root entry that opens row 1. Nothing changes when no entry
     * matches.
     */
    public static void setMenuAt( int option ) {
    	int i = 0, j = 0;
    	while( i < menu.length && j < menu[i].length && menu[i][j][1] != option ) {
    		j++;
    		if( j >= menu[i].length ) {
    			i++;
    			j = 0;
    		}
    	}
    	if( i < menu.length && j < menu[i].length ) {
    		menuLevel = i;
    		menuSelection = j;
    		fillMenu();
    	}    		
    }
    /**
     * Returns the index of the row confirmed this tick, or -1, and updates selection and the
     * scroll as a side effect. It needs boxY and boxH from the last paint.
     */
    public static int turnList() {
        int res = -1;
        if( ( mouseIsPressed || mouseReleased ) && mouseY >= boxY && mouseY < boxY + boxH ) {
            
             // Rows are hit-tested with the same height rule the painter uses; with a 20 px font,
             // boxH 300 and 5 items, num is 5 and dh is 30, so a touch 70 px into the box with no
             // scroll hits row 2.
             int num = Math.min( curMenu.length, boxH / getFontHeight( SIZE_BIG ) );
             int dh = Math.min( getFontHeight(SIZE_BIG) * 3 / 2, boxH / num );
            int n = ( mouseY + scrollY - boxY ) / dh;
            // A press selects the row under the finger; moving off that row clears the highlight
            // and turns the gesture into a drag scroll.
            if( mousePressed && n >= 0 && n < curMenu.length )
              selection = n;
            else if( n != selection || selection == -1 ) {
                selection = -1;
                scrollY -= mouseY - lastMouseY;
                targetScrollY = scrollY;
            }
            // A release confirms only if the highlight survived the gesture.
            if( mouseReleased && selection >= 0 ) {
                res = selection;
            }
        } else if( touchMode && keyPress != 23 ) selection = -1;
        switch( keyPress ) {
            // Up and down wrap around; up from row 0 goes to the last row, and either key first
            // highlights row 0 when nothing is highlighted.
            case KeyEvent.KEYCODE_DPAD_UP: 
                if( selection < 0 ) selection = 0;
                else selection = ( selection + curMenu.length - 1 ) % curMenu.length; break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if( selection < 0 ) selection = 0;
                else selection = ( selection + 1 ) % curMenu.length; break;
            // With nothing highlighted, the first centre press only highlights row 0 and a second
            // press confirms it.
            case KeyEvent.KEYCODE_DPAD_CENTER :
            	if( selection < 0 ) selection = 0;
            	else res = selection;
                break;
            default :
        }
        processScroll();
        return res;
    }
    /**
     * Draws a centred, possibly scrolling list below the caption and records its area in boxY/boxH
     * for turnList.
     */
    public static void paintList( Graphics g, String caption, String[] items, int selection ) {
        if( gameState != Game.STATE_GAME ) 
            drawBackground( g );        
        drawCaption( g, caption);
        if( curMenu.length > 0 ) {
            int fontSize = SIZE_BIG;
            int spaceBetweenLines = getFontHeight( SIZE_BIG ) * 3 / 2;
            int h = spaceBetweenLines * items.length;
            boolean hasScrollBar = false;
            int y = caption != null? captionH : 0;
            // The line spacing is first squeezed to fit, but not below the font height; with 320
            // px height, a 28 px caption, a 20 px font and 12 items, 30 px spacing needs 360 px,
            // so spacing becomes 24 and 288 px fits.
            if( y + h > screenHeight ) {
                spaceBetweenLines = Math.max(getFontHeight( SIZE_BIG ), (screenHeight - y) / items.length );
           	h = spaceBetweenLines * items.length;
            }
 		
            // If it still does not fit, only whole rows are shown and the target is clamped to the
            // content and moved to keep the highlighted row visible.
            if( y + h > screenHeight ) {
                hasScrollBar = true;
                int num = (screenHeight - y) / spaceBetweenLines;
                h = spaceBetweenLines * num;


				targetScrollY = Math.max( targetScrollY, 0 );
                targetScrollY = Math.min( targetScrollY, items.length * spaceBetweenLines - h );
                if( selection >= 0 ) {
                	targetScrollY = Math.min( targetScrollY, selection * spaceBetweenLines );
                	targetScrollY = Math.max( targetScrollY, ( selection + 1 ) * spaceBetweenLines - h );
                }
                // Rounds the target to the nearest multiple of the spacing; with spacing 24, a
                // target of 30 becomes 24 and 40 becomes 48.
                targetScrollY += spaceBetweenLines / 2 - ( targetScrollY + spaceBetweenLines / 2 ) % spaceBetweenLines;

            } else {
            	targetScrollY = 0;
            	scrollY = 0;
            }
            
   

            // Centres the list in the space below the caption.
            y = ( screenHeight - h  + y ) / 2;
            if( hasScrollBar ) {
                drawScrollBar( g, screenWidth, y, h, scrollY, h, items.length * spaceBetweenLines );
                g.setClip( 0, y, screenWidth, h );
            }
            // Drawing starts at the first row the scroll has reached and stops at the bottom of
            // the visible area.
            int i = Math.max( 0, scrollY / spaceBetweenLines );
            int yy = i * spaceBetweenLines + y - scrollY;
           boxY = y;
           boxH = h;
            int dy = (spaceBetweenLines - getFontHeight( fontSize ) ) / 2;
            for( ; yy < y + h && i < items.length; yy += spaceBetweenLines, ++i ) {
                int xx = screenWidth / 2;
                if( i == selection )
                  g.setColor( 0xFFFF00 );
                else if( items[i] == getString( Text_ID.MoreGames ) ) 
                  g.setColor( 0x00FF00 );
                else
                  g.setColor( 0xFFFFFF );
                BaseClass.drawString( g, items[i], xx, yy + dy,Graphics.TOP | Graphics.HCENTER, fontSize );
            }
        }
    }
    
    //=================================================================================    
    public static String replaceParameter( String s, String param, int value ) {
    	return replaceParameter(s, param, Integer.toString(value) );
    }
    
    /**
     * Replaces every occurrence of param in s with value, searching again from the start after
     * each replacement; "Level <>" with "<>" and "3" gives "Level 3".
     */
    public static String replaceParameter( String s, String param, String value ) {
    	String res;
        int i;

        while(  ( i = s.indexOf( param ) ) >= 0 ) {
        	if( i > 0 ) {
        		res = s.substring( 0, i );
        	} else res = "";
        	res += value;
        	// The tail is appended only when something follows the parameter.
        	if( param.length() + i < s.length() ) res += s.substring( param.length() + i );
        	s = res;        	
        }	
        return s;
    }
    
    /**
     * Opens the form that belongs to the current gameState, if any; each form gets a caption, text
     * and one or two buttons with their action codes.
     */
    public static void initForms() {
    	
    	if( gameState == 3 ) initForm( Text_ID.Sound, Text_ID.TextSound, Text_ID.No, ACTION_SOUND_OFF, Text_ID.Yes, ACTION_SOUND_ON );
    	if( gameState == 14 ) initForm( Text_ID.Exit, Text_ID.TextExit, Text_ID.No, 4, Text_ID.Yes, 13);

        if( gameState == 10 ) {        	    	        	
        	String s = getString(Text_ID.TextAbout);
            // The About text shows the app's declared version or, without one, the built-in
            // constant.
            String version = Application.app.getAppProperty("MIDlet-Version");
            if( version == null )
                version = Constants.VERSION;
            
            s = replaceParameter(s, "<num>", version);        	
			initForm( getString( Text_ID.About ), s, Text_ID.Ok, 4, -1, -1 );
		}
        if( gameState == 11 )
            initForm( Text_ID.Credits, Text_ID.TextCredits, Text_ID.Ok, 4, -1, -1 );
        
		if( gameState == 7 ) initForm( Text_ID.Rules, Text_ID.TextRules, Text_ID.Ok, 4, -1, -1 );
       if( gameState == 8 ) initForm( Text_ID.Controls, getControlsText(), Text_ID.Ok, 4, -1, -1 );
		if( gameState == 15 ) initForm( Text_ID.NewGame, Text_ID.TextAskNewGame, Text_ID.No, 4, Text_ID.Yes, ACTION_CONFIRM_NEW_GAME  );
       if( gameState == 45 ) initForm( Text_ID.ClassicMode, Text_ID.TextStoryStart, Text_ID.Ok, 40, -1, -1  );
		if( gameState == 22 ) initForm( Text_ID.Error, Text_ID.NetworkError, Text_ID.Ok, 4, -1, -1 );			
		if( gameState == 18 ) initForm( Text_ID.MoreGames, Text_ID.TextMoreGames, Text_ID.No, 4, Text_ID.Yes, ACTION_VIEW_SITE  );
		if( gameState == 42 ) initForm( Text_ID.FullVersion, Text_ID.TextFullVersion, Text_ID.No, 4, Text_ID.Yes, ACTION_UPGRADE_DEMO  );
		if( gameState == 41 ) initForm( Text_ID.DemoOver, Text_ID.TextDemoOver, Text_ID.Ok, 42, -1, -1 );
		if( gameState == 43 ) {
			String s = getString( Text_ID.TextDemoStart );
			// Each demo limit is appended only when the app declares it.
			if( Application.app.getAppProperty( "Glu-Demo-Game-Limit" ) != null ) s += "\n" + replaceParameter( getString( Text_ID.TextDemoLevels ), "<>", Application.app.getAppProperty( "Glu-Demo-Game-Limit" ) );
			if( Application.app.getAppProperty( "Glu-Demo-Time-Limit" ) != null ) s += "\n" + replaceParameter( getString( Text_ID.TextDemoSeconds ), "<>", Application.app.getAppProperty( "Glu-Demo-Time-Limit" ) );
			s += "\n" + getString( Text_ID.TextDemoEnd );
				
			// No cancels a Bluetooth session when the mode is MODE_SINGLE or higher and otherwise
			// returns to the menu; Yes starts the game.
			initForm( getString( Text_ID.DemoVersion ), s, Text_ID.No, Game.mode >= Game.MODE_SINGLE? ACTION_BT_CANCEL: 4, Text_ID.Yes, Game.STATE_GAME );
		}
		
		if( gameState == 36 ) {
			// The connecting forms have only a Cancel button in the back slot, which cancels the
			// link.
			initForm( Text_ID.Connecting, Text_ID.WaitingForServer, -1, -1, Text_ID.Cancel, ACTION_BT_CANCEL );			
		}
		if( gameState == 31 ) {
			initForm( Text_ID.Connecting, Text_ID.WaitingForClient, -1, -1, Text_ID.Cancel, ACTION_BT_CANCEL );						
		}
		if( gameState == 34 ) {
			initForm( Text_ID.Bluetooth, Text_ID.BTNoDevicesFound, Text_ID.Ok, ACTION_BT_CANCEL, -1, -1 );						
		}
		if( gameState == 33 ) {
			initForm( Text_ID.Error, Text_ID.BTError, Text_ID.Ok, ACTION_BT_CANCEL, -1, -1 );						
		}	
		if( gameState == 35) {
			initForm( Text_ID.Error, Text_ID.BTError, Text_ID.Ok, ACTION_BT_CANCEL, -1, -1 );						
		}		
		if( gameState == 38) {
			initForm( Text_ID.Error, Text_ID.BTCannotStart, Text_ID.Ok, ACTION_BT_CANCEL, -1, -1 );						
		}			
		
    }
    
    public static void initForm( int captionId, int textId, int ok, int actionOk, int back, int actionBack ) {
        initForm( getString( captionId ) , getString( textId ), ok, actionOk, back, actionBack );
        
    }
    /**
     * Wraps the text, stores both actions and sets the softkeys; a negative action hides its
     * button.
     */
    public static void initForm( String caption, String text, int ok, int actionOk, int back, int actionBack  ) {
        formCaption = caption;
        formStrings = getStringArray( text, getPreferedWidth(),  SIZE_MEDIUM );
        scrollY = 0;
        formPositiveAction = actionOk;
        formNegativeAction = actionBack;
        if( actionOk < 0 ) ok = -1;
        if( actionBack < 0 ) back = -1;
        curMenu = null;
        
        // A Yes/No pair is shown as a two-row list under the text when both fit, with the first
        // button as row 0.
        if( ( ok == Text_ID.Yes && back == Text_ID.No || ok == Text_ID.No && back == Text_ID.Yes ) ) {
            if( formStrings.length * (getFontHeight( SIZE_MEDIUM ) + 1) + getFontHeight(SIZE_BIG) * 2 <= screenHeight - captionH - 6*2) {
                curMenu = new String[] { getString( ok ), getString( back ) };
                selection = touchMode ? -1 : 0;
                back = -1;
                if( touchMode ) ok = -1;
                else ok = Text_ID.Select;
            } else if( ok == Text_ID.No && back == Text_ID.Yes ) {
                ok = Text_ID.Yes;
                back = Text_ID.No;
                formPositiveAction = actionBack;
                formNegativeAction = actionOk;
            }    
            
       }  
        
        // Set last, so turn and paint pick up the form from the next tick.
        stateTextForm = true;
        setCommands( ok, back );
    }
     

    /**
     * Draws the form's text in a box below the caption, with a scroll bar when it is too tall, and
     * its button list below the box when curMenu is set.
     */
    public static void paintForm( Graphics g ) {
        if( gameState != Game.STATE_GAME ) 
            drawBackground( g );        
        drawCaption( g, formCaption);
        
        int size = SIZE_MEDIUM;
        int spaceBetweenLines = getFontHeight( size ) + 1;
    
        boolean hasScrollBar = false;
        int num = formStrings.length;
        int h = num * spaceBetweenLines + 1;
        int w = getPreferedWidth();

        // Too tall: only whole lines that fit are shown, and the target is clamped to the text and
        // snapped to a line as in paintList.
        if( h > screenHeight - captionH - 6 * 2) {
           hasScrollBar = true;
           num = (screenHeight - 1 - captionH - 6 * 2) / spaceBetweenLines;
           h = num * spaceBetweenLines + 1;


            
           if( targetScrollY < 0 ) targetScrollY = 0;
            targetScrollY = Math.min( targetScrollY, ( formStrings.length - num  ) * spaceBetweenLines );
            targetScrollY += spaceBetweenLines / 2 - ( targetScrollY + spaceBetweenLines / 2 ) % spaceBetweenLines;                
           
        } else {
        	// Fits: the box shrinks to the widest line plus a tenth of the screen width, capped at
        	// the preferred width.
        	w = 0;
            for( int i = 0; i < formStrings.length; ++i )
                w = Math.max( w, stringWidth( formStrings[i], size ) );
            w = Math.min( getPreferedWidth(), screenWidth / 10 + w );
            targetScrollY = 0;
            scrollY = 0;
        }
        
        int y =  ( screenHeight - h + captionH) / 2;
        int menuItemH = 0;
        if( curMenu != null ) {                     
        	// Each button row is at most 1.5 big-font lines high and shares whatever height the
        	// text leaves.
        	menuItemH =  Math.min( getFontHeight(SIZE_BIG ) * 3 / 2, (screenHeight - h - 6*2 - captionH) / curMenu.length );
            // The text and the buttons are centred together below the caption.
            y = (screenHeight - h + captionH - curMenu.length * menuItemH) / 2;
        }
        drawBox( g, (screenWidth - (hasScrollBar? Constants.SCROLLBAR_W: 0) - w) / 2, y,  w, h  );

        if( hasScrollBar ) {
           drawScrollBar( g, screenWidth, y, h, scrollY, h, formStrings.length * spaceBetweenLines + 1 );
           g.setClip( 0, y, screenWidth, h );
        }
        g.setColor( 0xFFFFFF );
        int i = Math.max( 0, scrollY / spaceBetweenLines );
        for( int yy = y - scrollY + i * spaceBetweenLines; yy < y + h && i < formStrings.length; yy += spaceBetweenLines, ++i )
           drawString( g, formStrings[i], (screenWidth - (hasScrollBar? Constants.SCROLLBAR_W: 0)) / 2, yy,  Graphics.TOP | Graphics.HCENTER, size );

        if( curMenu != null )  {
            // Buttons start 6 px below the text box; boxY and boxH point turnList at them.
            y += h + 6;
            boxY = y;
           boxH = curMenu.length * menuItemH;
            for( int j = 0; j < curMenu.length; ++j ) {
                if( j == selection )
                    g.setColor( 0xFFFF00 );
                else
                    g.setColor( 0xFFFFFF );
                
                drawString( g, curMenu[j], screenWidth / 2, y + menuItemH / 2, Graphics.VCENTER | Graphics.HCENTER, SIZE_BIG );
                y += menuItemH;

            }
        }

    }    

    
    /**
     * Runs the form: with a button list, row 0 runs the positive action and row 1 the negative;
     * without one, the keys scroll or trigger the actions.
     */
    public static void turnForm() {
       processMouseScroll();
       processScroll();
        if( curMenu != null ) {
            switch( turnList() ) {
                case 0: processAction( formPositiveAction ); break;
                case 1: processAction( formNegativeAction ); break;
            }

            setCommands( touchMode ||  selection < 0 ? -1 : Text_ID.Select,  -1 );
        } else switch( keyPress ) {
            case GameScreen.KEY_BACK:
                processAction( formNegativeAction );
               break;
            // Up and down move by a page of whole lines; with 320 px height, a 28 px caption and
            // 15 px lines, a page is 270 px, and paintForm clamps the result.
            case KeyEvent.KEYCODE_DPAD_UP: targetScrollY -= (screenHeight - captionH - 12) / (getFontHeight(SIZE_MEDIUM) + 1) * (getFontHeight(SIZE_MEDIUM) + 1); break;
            case KeyEvent.KEYCODE_DPAD_DOWN: targetScrollY += (screenHeight - captionH - 12) / (getFontHeight(SIZE_MEDIUM) + 1) * (getFontHeight(SIZE_MEDIUM) + 1);  break;
            case KeyEvent.KEYCODE_DPAD_CENTER: processAction( formPositiveAction ); break;              
        }
    }

    

    /**
     * The screen width less 20 px of margins and border; 240 gives 220.
     */
    public static int getPreferedWidth() {        
        return screenWidth - 2 - 6 * 2  - 6;
    }    
	
	/**
	 * Splits text into lines no wider than width at the font size, at newlines and spaces; an
	 * empty string yields null.
	 */
	public static String[] getStringArray( String string, int width, int fontSize ) {
		char[] specials = { '-', '.', '@' };

		String[] str = null;
		for( int i = 0; i < string.length(); ) {
			int k = string.indexOf( '\n', i );
			if(  k < 0 )
				k = string.length() - 1;
			// When the rest up to the newline is too wide, the code walks from space to space to
			// the first one whose prefix overflows, then backs up to the space before it.
			if( stringWidth( string.substring(i, k + 1), fontSize ) > width ) {
				k = i;
				while( k >= 0 && stringWidth( string.substring(i, k + 1), fontSize ) <= width )
					k = string.indexOf( ' ', k + 1 );
				if( k < 0 ) {
					// With no later space, the last space in the whole string is taken; a result
					// at or before i falls through to the character split below.
					k = string.lastIndexOf( ' ' );
				} else k = string.lastIndexOf( ' ', k - 1 );

				// With no usable space, the word is cut where it stops fitting, preferring a point
				// just after '-', '.' or '@' when one occurs.
				if( k <= i ) {
					int last = -1;
					k = i+1;
					while( stringWidth( string.substring(i, k + 2), fontSize ) <= width ) {
						for(int j = 0; j < specials.length; ++j )
							if( string.charAt( k ) == specials[j] )
								last = k;
						k++;
					}
					if( last > 0 ) k = last;
				}
			}
			String s;
			// A newline ends the line but is not kept in it; '\r' becomes a space and the edges
			// are trimmed.
			if( string.charAt( k ) == '\n' ) s = string.substring(i, k);
			else s = string.substring(i, k + 1);
			s = s.replace('\r', ' ').trim();
			// The array grows by one per line.
			if( str == null ) str = new String[1];
			else {
				String[] tmp = str;
				str = new String[tmp.length + 1];
				System.arraycopy(tmp, 0, str, 0, tmp.length);
			}
			str[str.length - 1] = s;
			i = k + 1;
		}	
		return str;
	}	
	
	/**
	 * Lists the four appearance options; the stored choice is changed in turnCustomizeScreen.
	 */
	public void initCustomizeScreen() {
        scrollY = 0;
        targetScrollY = 0;
        selection = 0;
		curMenu = new String[] { getString( Text_ID.Color ), getString( Text_ID.Eyes ), getString( Text_ID.Stare ), getString( Text_ID.Emotion )	};
		setCommands( touchMode? -1 : Text_ID.Select, Text_ID.Back );
	}
	
	public void paintCustomizeScreen( Graphics g ) {
        drawBackground( g );        
        drawCaption( g, getString( Text_ID.Customize ) );
        
        int fontSize = SIZE_BIG;
        int spaceBetweenLines = getFontHeight( SIZE_BIG ) * 3 / 2;

        int dy = ( spaceBetweenLines - getFontHeight(fontSize) ) / 2; 
        int h = spaceBetweenLines * curMenu.length;

        boolean hasScrollBar = false;
        
        
        int y = captionH;
        if( y + h > screenHeight ) {
            hasScrollBar = true;
            int num = (screenHeight - y) / spaceBetweenLines;
            h = spaceBetweenLines * num;
            
            targetScrollY = Math.max( targetScrollY, 0 );
            targetScrollY = Math.min( targetScrollY, curMenu.length * spaceBetweenLines - h );
            if( selection >= 0 ) {
            	targetScrollY = Math.min( targetScrollY, selection * spaceBetweenLines );
            	targetScrollY = Math.max( targetScrollY, ( selection + 1 ) * spaceBetweenLines - h );
            }
            targetScrollY += spaceBetweenLines / 2 - ( targetScrollY + spaceBetweenLines / 2 ) % spaceBetweenLines;
            
        } else {
        	targetScrollY = 0;
        	scrollY = 0;
        }
        y = (screenHeight - h + y ) / 2;
        int d = 0;
        int xx;
        xx = (screenWidth ) / 2;
        // The crab preview uses the packed appearance value in DATA_CRAB and is drawn level with
        // the highlighted row.
        Game.drawCrab( g, d + Game.crabWidth()/2, screenHeight - Game.crabHeight(), getIntFromData(Constants.DATA_CRAB), xx, y + spaceBetweenLines / 2 - scrollY + selection*spaceBetweenLines,  -1 );
        if( hasScrollBar ) {
            drawScrollBar( g, screenWidth, y, h, scrollY, h, curMenu.length * spaceBetweenLines );
            g.setClip( 0, y, screenWidth, h );
        }
        
        int i = Math.max( 0, scrollY / spaceBetweenLines );
        int yy = i * spaceBetweenLines + y - scrollY;
        boxY = y;
        boxH = h;
        for( ; yy < y + h && i < curMenu.length; yy += spaceBetweenLines, ++i ) {
            if( i == selection )
              g.setColor( 0xFFFF00 );
            else
              g.setColor( 0xFFFFFF );
            BaseClass.drawString( g, curMenu[i], xx, yy + dy,Graphics.TOP | Graphics.HCENTER, fontSize );
        }
		

	}
    /**
     * DATA_CRAB packs the options in mixed radix: option i is (value / product of earlier
     * crabOptions) % crabOptions[i]. Confirming steps the highlighted option forward and left
     * steps it back, leaving the others unchanged.
     */
    public void turnCustomizeScreen() {

        boolean fire = false;
        if( turnList() >= 0 || keyPress == KeyEvent.KEYCODE_DPAD_LEFT && selection >= 0 ) fire = true;
        
        if( fire ) {
        	int option = getIntFromData( Constants.DATA_CRAB );
        	int s = 1;        	        	
        	for( int i = 0; i < selection; ++i )
        		s *= crabOptions[i];
        	int max = crabOptions[ selection ];
        	int n = (option / s) % max;
        	n = (n + (keyPress==KeyEvent.KEYCODE_DPAD_LEFT? max - 1: 1) ) % max;

        	// With crabOptions beginning {4, 3}, value 7 and row 1: s is 4, max 3, n goes from 1
        	// to 2, and the new value is 3 + 8 + 0 = 11.
        	saveIntToData( (option % s) + n*s + option - (option % ( s * max )), Constants.DATA_CRAB );        		

        }
        // Back saves the data and returns to the menu.
        if( keyPress == GameScreen.KEY_BACK) {
            nextGameState = 4;
            saveData();
        }
        setCommands( touchMode || selection < 0 ? -1 : Text_ID.Select, Text_ID.Back );
    }

	public void initLocationsScreen() {
		Application.targetFPS = Math.min(20,Application.targetFPS);
		// Location progress is reset only when no story is under way.
		if( data[ Constants.DATA_STORY_LEVEL ] == 0 ) {
			// The difficulty comes from the row picked in the difficulty submenu, and the story
			// score starts at zero.
			data[ Constants.DATA_STORY_DIFFICULTY ] = (byte)menuSelection;
			saveIntToData( 0, Constants.DATA_STORY_SCORE );
		}
        scrollY = 0;
        targetScrollY = 0;
        // Seven locations, labelled by consecutive string ids.
        curMenu = new String[7];
        for( int i = 0; i < curMenu.length; ++i )
        	curMenu[i] = getString( Text_ID.Place1 + i );
       
        // The cursor starts on the current story level, so progress resumes there.
        selection = data[ Constants.DATA_STORY_LEVEL ];
        Game.aiLevel = data[ Constants.DATA_STORY_LEVEL ];
		setCommands( Text_ID.Select, Text_ID.Back );
	}
	
	/**
	 * Centre starts a classic game at the selected location; in the demo it first shows the demo
	 * notice (43) or, past the limit, the demo-over form (41).
	 */
	public void turnLocationsScreen() {
		if( keyPress == KeyEvent.KEYCODE_DPAD_CENTER ) {
			Game.mode = Game.MODE_CLASSIC;
			nextGameState = Game.STATE_GAME;
			Game.aiLevel = selection;
			if( isDemo() ) {
				if( levelsLimit() >= data[5] )
					nextGameState = 43;
				else nextGameState = 41;
			}
		}
		if( keyPress == GameScreen.KEY_BACK ) {
			menuLevel = 0;
			menuSelection = 0;
			nextGameState = 4;
		}
		// Leaving restores the full frame rate lowered in initLocationsScreen.
		if( nextGameState >= 0 )
			Application.targetFPS = Constants.MAX_FPS;
        
	}
	
	/**
	 * Draws the map, the current location's name next to it and the crab marker moving toward it.
	 */
	public void paintLocationsScreen( Graphics g ) {
		int x, y;
		int dx, dy;
		int size = SIZE_BIG;
		dx = (screenWidth - getFrameWidth(Resource.IM_MAP)) / 2;
		dy = fullScreenHeight - getFrameHeight(Resource.IM_MAP);
		drawFrame( g, Resource.IM_MAP, dx, dy, Graphics.TOP | Graphics.LEFT);	
		// BIN_MAP_INFO holds an (x, y) pair per location, y measured from the map's top.
		int[] info = getShortsFromRes( Resource.BIN_MAP_INFO );
		
		int i = selection;
		x = info[i*2];
		// The label sits below the marker, or above it when it would run off the bottom, and is
		// clamped to stay 1 px inside the screen edges.
		y = info[i*2+1] + dy + getFrameHeight( Resource.IM_CRAB_MAP )/2;
		if( y > screenHeight - getFontHeight(size) )
			y = info[i*2+1] + dy -  getFrameHeight( Resource.IM_CRAB_MAP )/2 - getFontHeight(size);
		if( i == selection )
			g.setColor( 0xFFFF00 );
		else if( i <= data[Constants.DATA_STORY_LEVEL] )
			g.setColor( 0xFFFFFF );
		else
			g.setColor( 0xAAAAAA );
		x -= stringWidth( curMenu[i], size ) / 2;
		int d = 1;
		if( x < d ) x = d;
		x = Math.min( x, screenWidth - d - stringWidth( curMenu[i], size ) );
		drawString( g, curMenu[i], x, y,  Graphics.TOP | Graphics.LEFT, size );
		int max = Application.targetFPS * 2;
		x = info[ selection*2 ];
		y = info[ selection*2+1 ] + dy;
		// For two seconds after entry the marker moves in a straight line from the previous
		// location; with max 40 at tick 10, x is (10 x_now + 30 x_prev) / 40.
		if( selection > 0 && ticksCounter <= max ) {			
			x = ( ticksCounter * info[ selection*2 ] + (max - ticksCounter)*info[ selection*2 -2 ] ) / max;
			y = ( ticksCounter * info[ selection*2 + 1 ] + (max - ticksCounter)*info[ selection*2 - 1 ] ) / max + dy;				
		}
		// The marker frame follows the first appearance option from the customize screen.
		frameOption = getIntFromData(Constants.DATA_CRAB) % crabOptions[0];
		drawFrame( g, Resource.IM_CRAB_MAP, x, y, Graphics.VCENTER | Graphics.HCENTER );
	}	
	
	
	public void initLanguageScreen() {
        scrollY = 0;
        targetScrollY = 0;
			
		// One language per space-separated entry in LANG_LIST, so "en fr de" gives 3.
		int s = 1;
		for( int i = 0; i <  Constants.LANG_LIST.length(); i++ )
			if( Constants.LANG_LIST.charAt(i) == ' ' ) s++;
		curMenu = new String[ s ];
		for( int i = 0; i < curMenu.length; ++i )
			curMenu[i] = getString( Text_ID.Language_0 + i );
		selection = touchMode ? -1 : 0;
		setCommands( touchMode? -1 : Text_ID.Select, -1 );
	}
	
	public void paintLanguageScreen( Graphics g ) {
		paintList( g, null, curMenu, selection );
	}
	
	public void turnLanguageScreen() {
		if( turnList() >= 0 ) {
			// Row 0 keeps the strings already loaded; another row loads that language, then the
			// sound form (state 3) follows.
			if( selection != 0 )
				loadStrings( selection );
			menuSelection = 0;
			nextGameState = 3;
		}
        setCommands( touchMode ||  selection < 0 ? -1 : Text_ID.Select,  -1 );
	}
	
	public void initScores() {
        scrollY = 0;
        targetScrollY = 0;
        
        setCommands( Text_ID.Ok, -1 );
	}
	
    /**
     * State 16 shows the scoring table and state 17 the story table with a medal beside each
     * filled entry.
     */
    public void paintScores( Graphics g ) {
        drawBackground( g );
        int max = Constants.MAX_SCORES_SAVED;
        int size = SIZE_BIG;
        int dh = getFontHeight( size ) + 1;
        if( gameState == 17 )
        	dh = Math.max( dh, getFrameHeight(Resource.IM_SMALL_MEDAL) + 1 );
        
        int h = dh * max;
                
        boolean hasScrollBar = false;
        int y = captionH;
        int num;
        // When the table does not fit, whole rows are shown and the target is clamped to the
        // table.
        if( y + h + 12 > screenHeight ) {
            hasScrollBar = true;
            num = (screenHeight - y - 12) / dh;
            h = dh * num;
            targetScrollY = Math.min( targetScrollY, max*dh - h );
            targetScrollY = Math.max(0, targetScrollY);
        } else {
        	scrollY = 0;
        	targetScrollY = 0;
        }
        
        // Wide enough for a six-digit score plus two medal widths, and at least half the screen.
        int w = Math.max( screenWidth / 2, stringWidth( "300000", size ) + getFrameWidth(Resource.IM_SMALL_MEDAL) * 2 );
        int x = (screenWidth - w ) / 2;

        
        drawCaption( g, getString( Text_ID.Scores ) );
        y = (screenHeight - h + y ) / 2;
        drawBox( g, x,y , w, h  );

        if( hasScrollBar ) {
            drawScrollBar( g, screenWidth, y, h, scrollY, h,  max*dh );
            g.setClip( x, y, w, h );
        }
        
        y -= scrollY;
        
        
        int offset = gameState == 16 ? Constants.DATA_SCORES_SCORING: Constants.DATA_SCORES_STORY;
        int left = gameState == 16? 0: getFrameWidth(Resource.IM_SMALL_MEDAL) * 2;
        for( int i = 0; i < max; ++i, y += dh ) {
            
            if( i == selection )
                g.setColor( 0xFFFF00 );
            else
                g.setColor( 0xFFFFFF );    
            String s = "-----";
            // Each score slot is 4 bytes wide, starting at DATA_SCORES_SCORING or DATA_SCORES_STORY.
            // Zero means an empty slot.
            if( getIntFromData( i * 4 + offset ) > 0 ) {
            	s =  "" + getIntFromData( i * 4 + offset );
            	// The medal frame is offset by the stored medal value for this row.
            	if( gameState == 17 )
            		drawFrame( g, Resource.IM_SMALL_MEDAL + data[Constants.DATA_MEDALS_STORY + i], (screenWidth - w + left ) / 2,  (dh - 1) / 2 + y, Graphics.HCENTER | Graphics.VCENTER );                       	            	 
            }
            drawString( g, s, (screenWidth +  left) / 2, y + (dh - 1) / 2, Graphics.HCENTER | Graphics.VCENTER, size);
            
         }
         
     }

    /**
     * A held key (BaseClass.key) takes priority over a single press; up and down change the scroll
     * target by boxH, and centre returns to the menu.
     */
    public void turnScores() {
    	processMouseScroll();
    	processScroll();
    	int key = BaseClass.key;
    	if( key == 0 ) key = keyPress;
    	switch( key ) {
    		case KeyEvent.KEYCODE_DPAD_UP:
    			if( targetScrollY > 0 ) targetScrollY -=  boxH;
    			break;
    		case KeyEvent.KEYCODE_DPAD_DOWN:
    			targetScrollY += boxH;
    			break;
    		case KeyEvent.KEYCODE_DPAD_CENTER :
    			selection = -1;
    			nextGameState = 4;
    			break;

    	}
    	
    }      
    
    // Bluetooth screen
    
	public void initBTDeviceScreen() {
        scrollY = 0;
        targetScrollY = 0;
        selection = touchMode ? -1 : 0;
		curMenu = new String[] { };
		searching = true;
		BTLink.state = BTLink.STATE_NONE;
		setCommands( -1, Text_ID.Cancel );
	}
	
	public void turnBTDeviceScreen() {
		// The search thread starts once, on the tick when ticksCounter equals 1.
		if( ticksCounter == 1 ) {
			Thread thread = new Thread(this);
			thread.start(); 
		}
		
		// A search error opens the cannot-start form (38), and STATE_NEED_EXIT returns to the
		// menu.
		if( BTLink.state == BTLink.STATE_ERROR_FINDING ) {
			nextGameState = 38;
		} else if( BTLink.state == BTLink.STATE_NEED_EXIT ) {
			nextGameState = 4;
		}
		
		else if( searching && BTLink.state == BTLink.STATE_READY ){
			currentOperation++;
			searching = false;
			if( curMenu.length > 0 ) setCommands( touchMode ||  selection < 0 ? -1 : Text_ID.Select,  Text_ID.Back );
			else nextGameState =  34;
		} 
		// Keys are handled only if no transition was chosen above; picking a device opens the
		// connecting form (36), whose thread connects to the selected index.
		if( nextGameState < 0 ) {
			if( searching ) {
				if( keyPress == GameScreen.KEY_BACK ) {
					BTLink.stopSearch();
					searching = false;
					if( curMenu.length > 0 ) setCommands( touchMode ||  selection < 0 ? -1 : Text_ID.Select,  Text_ID.Back );
					else nextGameState =  34;
				}

			} else {
		        if( turnList() >= 0 )
		        	nextGameState = 36;
				if( keyPress == GameScreen.KEY_BACK ) {
					BTLink.cancel();
					if( curMenu.length > 0 ) nextGameState = 4;
				}
		        setCommands( touchMode ||  selection < 0 ? -1 : Text_ID.Select,  Text_ID.Back );
			}
		}
	}
	
	/**
	 * Appends a found device to the list only while the device screen is showing, using a
	 * placeholder label for an unnamed device.
	 */
	public static void addDevice( String name ) {
		if( gameState == 32 ) {
					
			String s;
			
			if( name == null )
				s = getString( Text_ID.BTDeviceUnknown );
			else 
				s = name;
			Interface.curMenu = addToArray( Interface.curMenu, s );
		}
	}
	
	/**
	 * While searching, a banner with 1 to 3 dots changing every 20 ticks covers the list's middle;
	 * x is computed from the three-dot width so the text does not shift.
	 */
	public void paintBTDeviceScreen( Graphics g ) {
		paintList( g, getString( Text_ID.BTDevicesFound ), curMenu, selection );
		if( searching ) {

            String s = getString( Text_ID.BTSearching );
            g.setColor(BaseClass.CLR_BOX);
            int fontHeight = getFontHeight( SIZE_MEDIUM );
            int y = ( screenHeight - (fontHeight + 2) ) / 2 - 1;
            g.fillRect(0, y, screenWidth, fontHeight + 2);
            g.setColor(0xffffff);
            g.fillRect(0, y - 1, screenWidth, 1);
            g.fillRect(0, y + fontHeight + 2, screenWidth, 1);
            int x = ( screenWidth - stringWidth(s + "...", SIZE_MEDIUM) ) / 2;
            
            if( ticksCounter / 20 % 3 == 0 ) s += ".";
            if( ticksCounter / 20 % 3 == 1 ) s += "..";
            if( ticksCounter / 20 % 3 == 2 ) s += "...";
            
            drawString( g, s, x, y + 1, Graphics.TOP | Graphics.LEFT, SIZE_MEDIUM );
		}
        g.setColor(0x000000);
	}
		
	public void turnBTscreen() {

		if( ticksCounter == 1 ) {
			Thread thread = new Thread(this);
			thread.start();
		}
		
	}
	
	/**
	 * True only when the Android Bluetooth adapter class loads and BTLink holds an adapter; any
	 * Throwable counts as no Bluetooth.
	 */
	static public boolean hasBluetooth() {
		boolean hasBT = false;
	     try 
	     {
	         Class cls = Class.forName("android.bluetooth.BluetoothAdapter");
	         hasBT = cls != null;
	         if( hasBT && BTLink.bluetoothAdapter == null ) hasBT = false;
	     }
	     catch (Throwable e) {}
	     return hasBT;

		
	}
	
	/**
	 * Performs the blocking Bluetooth step for whichever state is current when it runs.
	 */
	public void run() {
		++currentOperation;
		// The id taken here lets a later cancel, which bumps currentOperation, suppress this
		// thread's error so it does not open the error form (33).
		int id = currentOperation;
		try{
			BTLink.state = BTLink.STATE_NONE;		
			switch( gameState ) {
				case 32:
					BTLink.searchDevices();
					break;	
				case 36:
					BTLink.connectToDevice( selection );
					break;
				case 31:
					BTLink.clientStart();
					break;
			}
		} catch( Exception e ) {
			if( id ==  currentOperation ) {
				nextGameState = 33;
			}
		}
	} 
	
}
