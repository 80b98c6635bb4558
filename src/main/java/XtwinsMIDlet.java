/*
 * Runs the game's menus, settings and persistence around a GameCanvas that does the play. startApp
 * initializes once. It loads eight images and seven tone sounds from length-prefixed resources,
 * then settings from the "common" record store and a saved board from the "game" store. Every
 * screen reports to commandAction, which picks a branch by which Displayable is showing.
 * destroyApp, reached through exitGame, releases sound and writes both stores back so the next
 * launch can resume.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class XtwinsMIDlet extends MIDlet implements CommandListener
{
	/**
	 * Set by the first startApp call. Later startApp calls, such as on resume, see it non-null and
	 * skip initialization, and the static exitGame reaches the MIDlet through it.
	 */
	private static XtwinsMIDlet instance;
	private List mainMenu, levelList, helpList;
	public GameState gameState;
	public GameCanvas gameCanvas;
	private Command selectCommand, quitCommand, yesCommand;
	public byte level, savedLevel;
	private Command backCommand;
	private boolean hasSave, started;
	private Form optionsForm, newGameForm, helpForm;
	protected boolean inGame;
	private ChoiceGroup musicChoice, sfxChoice, backlightChoice;
	private Gauge volumeGauge;
	protected boolean musicOn, sfxOn, backlightOn;
	protected byte volume;
	private static Sound[]	sounds;
	public static Sound	currentSound;
	private static boolean	musicPlaying;
	protected byte selectedPage;
	/**
	 * Persisted in "common". When true, the main menu gains a leading "Continue..." entry and New
	 * game asks for confirmation first.
	 */
	private static boolean progressSaved;
	private byte menuOffset;
	public static final String[] onOffLabels = { "On", "Off" };
	public static byte maxLevel;
	protected Image[] images;
	int helpIndex;
	boolean freshStart;
	
	/**
	 * Each of the 8 entries in resource "/i" is a big-endian short byte count followed by that
	 * many image bytes. An IOException ends the loop and leaves the later slots null.
	 */
	public void 	loadImages() 
	{
		images = new Image[8];
		byte b[];
		final DataInputStream is = new DataInputStream(images.getClass().getResourceAsStream( "/i" ));

		try {
			for ( int f = 0; f < images.length; f++ )
			{
				is.readFully( b = new byte[ is.readShort() ] );
				images[ f ] = Image.createImage( b, 0, b.length );
			}

			is.close();
		} catch ( final IOException e ) {
		}
	}
	
	/**
	 * Sounds load before the canvas is built, since playSound and stopSound use currentSound.
	 * loadSettings runs after the defaults are set, so a stored record overrides them.
	 */
	public void startApp()
	{
		if(instance == null)
		{
			instance 	= this;
			maxLevel 	= 0;
			progressSaved = false;
			level 		= 0;
			menuOffset 	= 1;
			inGame 		= false;
			backlightOn	= true;
			sfxOn 		= true;
			musicOn 	= true;
			volume 		= 5;
			started 	= true;
			hasSave		= false;
			yesCommand	= new Command("Yes", Command.OK, 1);
			selectCommand = new Command("Select", Command.OK, 1);
			quitCommand = new Command("Quit", Command.EXIT, 1);
			backCommand = new Command("Back", Command.BACK, 2);
			loadImages();
			loadSounds();
			loadSettings();
			loadProgress();
			gameCanvas 	= new GameCanvas(this, Display.getDisplay(this), (byte)10);	
		}
	}
	
	/**
	 * Replaces the canvas with one for the current level, passing no GameState and state 2.
	 */
	public void startNewGame()
	{
		newGameForm = null;
		stopSound();
		// With progress marked as saved, the rebuilt main menu shows "Continue..." and shifts its
		// indices.
		progressSaved = true;
		gameCanvas = null;
		gameCanvas = new GameCanvas(instance,  Display.getDisplay(this), level, null, (byte)2, (byte)0);
		// Dropping the cached menu forces showMainMenu to rebuild it with the current entry list.
		mainMenu = null;
	}
	
	/**
	 * Shown only when progress exists. Yes is handled in commandAction, which clears level,
	 * maxLevel, selectedPage and the stored GameState before calling startNewGame.
	 */
	public void confirmNewGame()
	{
		newGameForm = new Form("New game");
		newGameForm.append("Your previous gallery images and winnings will be lost. Are you sure you want to start a new game?");
		newGameForm.addCommand(yesCommand);
		newGameForm.addCommand(backCommand);
		newGameForm.setCommandListener(this);
		Display.getDisplay(this).setCurrent(newGameForm);
	}		
	
	/**
	 * Picks one of four cases by whether a canvas exists and whether newLevel equals the current
	 * level. The same level resumes at state 8, using the canvas's GameState or, with no canvas,
	 * the one loadProgress built. A different level starts fresh: at state 2 on a new canvas, or
	 * through startLevel and state 14 on the existing one.
	 */
	public void openLevel(byte newLevel)
	{
		stopSound();
		if(gameCanvas != null && level == newLevel)
		{
			gameCanvas.selection = 0;
			gameState = gameCanvas.level;
			gameCanvas.state = 8;
			gameCanvas.redraw = true;
			Display.getDisplay(this).setCurrent(gameCanvas);
		}
		else if(gameCanvas == null && level == newLevel)
		{
			freshStart = true;
			gameCanvas = new  GameCanvas(this, Display.getDisplay(this), newLevel, gameState, (byte)8, (byte)0);
		}
		else if(level != newLevel && gameCanvas == null)
			gameCanvas = new  GameCanvas(this, Display.getDisplay(this), newLevel, null, (byte)2, (byte)0);
		else if(gameCanvas != null && level != newLevel)
		{
			gameCanvas.selection = 0;
			gameCanvas.startLevel(newLevel, null);
			gameCanvas.state = 14;
			Display.getDisplay(this).setCurrent(gameCanvas);
		}
		// Updated only after the branches, because they compare against the previous level.
		level = newLevel;
		mainMenu = null;
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		releaseSound();
		saveProgress();
	}

	public static void exitGame()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	/**
	 * Rebuilds the list each time and reselects helpIndex, the page last opened. helpForm is
	 * dropped so commandAction stops matching it.
	 */
	public void showHelpMenu() 
	{
          helpForm = null;  
          helpList = new List("Help", Choice.IMPLICIT);
          helpList.append("Description", images[5]);
          helpList.append("Rules", images[5]);
		  helpList.append("Gallery", images[5]);
	      helpList.append("Controls", images[5]);
		  helpList.setSelectedIndex(helpIndex, true);
		  helpList.addCommand(backCommand);
	      helpList.setCommandListener( this );
		  Display.getDisplay(this).setCurrent(helpList);
	}
	
	/**
	 * Page numbers follow the help list order 0-3. Any other value leaves the form with only its
	 * Back command.
	 */
	public void showHelpPage(int page) 
	{
          helpList = null;
          helpForm = new Form("Help");
          switch(page)
          {
          case 0:  
        	  helpForm.append("The objective of X-Twins is to open all the pairs of squares located " +
		  	        "in the playing area. Each game in the X-Twins series comes with a series of saucy photos " +
		  	        "from one particular model, and you can always download and install X-Twins with new girls.\n\n" +
		  	        "We hope that you enjoy X-Twins! Many hot models are waiting for you!\n\n" +
		  	        "mobilegames.example");    
    	  break;
          case 1:  
			  helpForm.append("Each of the seven levels of X-Twins needs to be completed within a certain" +
		            " time. Every level contains a set of sublevels, and once you have successfully completed" +
		            " each level, the image of the sexy girl will be opened.\n\n" +	
		            "Select your desired square using the cursor and open it with the button \"Select\"." +
		            " Move the cursor to another square and use the \"Select\" button to open this one also." +
		            " If the images match the squares will remain open, otherwise they will return to their initial state.");	  
          break;
          case 2:  
			  helpForm.append("All the sexy poses of the model are available in the gallery. When you pass a new" +
		     " level you can open the new pose in the gallery. You can also move around the girl within the screen. All " +
		     "the poses you open are saved and you can see them anytime and show them to your friends.\n\n" +
		     "All information about the current game state is saved on exit. You can always continue playing from " +
		     "the same place that you left in your last session.");
          break;
          case 3:  
			  helpForm.append("Use your joystick or the following keys to navigate through X-Twins:\n\n" +
		  "4 - Left\n" +
		  "6 - Right\n" +
		  "2 - Up\n" +
		  "8 - Down\n" +
		  "5 or Left soft key - Select\n" +
		  "Right soft key - Back\n" +
		  "1 - Previous image in gallery\n" +
		  "3 - Next image in gallery\n" +
		  "* - Gallery\n" +
		  "# - Immediate game exit\n"
		  + "0 - Mute\n");	  
          break;
          }
		  helpForm.addCommand(backCommand);
	      helpForm.setCommandListener( this );
		  Display.getDisplay(this).setCurrent(helpForm);
	}

	public void showMainMenu()
	{
	  // A canvas with no board yet (the gallery opened before any game) keeps the loaded save.
	  if(gameCanvas != null && gameCanvas.level != null){  
	  // Clears the canvas's flip and mismatch tracking, then copies its GameState into gameState
	  // for openLevel to resume.
	  gameCanvas.flipCount 		= 0;
	  gameCanvas.mismatchFrames 	= 0;
	  gameCanvas.mismatch 		= false;
	  gameState 				= gameCanvas.level;
	  }
	  menuOffset = 2;
	  // Index 6 is the music. If music is already marked playing, the call does nothing.
	  playSound(6);
	  if (mainMenu == null)
	  {
	        mainMenu = new List("Main menu", Choice.IMPLICIT);
	        if(progressSaved)   
	          mainMenu.append("Continue...", images[0]);
	        mainMenu.append("New game", images[1]);
	        mainMenu.append("Gallery: Sophia", images[7]);
			mainMenu.append("Options", images[6]);
            mainMenu.append("Help", images[2]);
			mainMenu.append("Info", images[3]);
			mainMenu.addCommand(selectCommand);
			mainMenu.addCommand(quitCommand);
			mainMenu.setCommandListener(this);
		}
		Display.getDisplay(this).setCurrent(mainMenu);
	}

     void handleMainMenuSelection()
	{
        // without a saved game there is no "Continue..." entry, so indices shift by one
        menuOffset = (byte)(progressSaved ? 0 : 1);
					
		// With a save, index 0 (Continue) gives case 0. Without one, index 0 (New game) plus
		// offset 1 gives case 1, so each case means the same entry either way.
		switch(mainMenu.getSelectedIndex() + menuOffset)
		{
			case 0: 
				showLevelChooser();
				break;
			case 1:
                if(progressSaved)
                   confirmNewGame();
                else
                   startNewGame();
				break;
		    case 2: 
				// Gallery: music stops and the canvas enters state 5 with its panel reset. If no
				// canvas exists, a new one is created in state 5.
				stopSound();
		        inGame = true;
				if(gameCanvas != null)
                {
			        gameCanvas.state = 5;
					gameCanvas.resetPanel();   
				    Display.getDisplay(this).setCurrent(gameCanvas);
				}
				else
				{
				  gameCanvas = new GameCanvas(instance, Display.getDisplay(this), (byte)5);
				  gameCanvas.resetPanel();
				}
		        break;
			case 3:
				showOptions();
				break;
            case 4:
                showHelpMenu();
                break;			
			case 5: 
                inGame = true;
				if(gameCanvas != null)
                {
					// The Info screen is painted at once, because serviceRepaints blocks until the
					// pending repaint has been processed.
					gameCanvas.requestRedraw();
					gameCanvas.state = 10;
					Display.getDisplay(this).setCurrent(gameCanvas);
					gameCanvas.repaint();
					gameCanvas.serviceRepaints();
				}
				else 
				{
				  gameCanvas = new GameCanvas(instance, Display.getDisplay(this), (byte)10);
				  gameCanvas.requestRedraw();
				  gameCanvas.repaint();
				  gameCanvas.serviceRepaints();
				}
				break;	
		}
	}

	/**
	 * Writes two stores, each holding one record. The record is added when the store is empty and
	 * overwritten as record 1 afterwards, since the first record added gets id 1. Any exception
	 * ends the save silently, and a failure in "common" also skips the game record.
	 */
	public void saveProgress() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("common", true);
			DataOutputStream os;
			// The "common" record is 7 bytes: three booleans, a volume byte, the progressSaved
			// boolean, maxLevel and selectedPage. loadSettings reads them in this same order.
			ByteArrayOutputStream stream = new ByteArrayOutputStream(7);
			os = new DataOutputStream(stream);
			os.writeBoolean(backlightOn);
			os.writeBoolean(musicOn);
			os.writeBoolean(sfxOn);
			os.writeByte(volume);
			os.writeBoolean(progressSaved);
			os.writeByte(maxLevel);
			os.writeByte(selectedPage);
			byte[] data = stream.toByteArray();

			if(recordStore.getNumRecords() == 0)
				recordStore.addRecord(data, 0, data.length);
			else
				recordStore.setRecord(1, data, 0, data.length);
			recordStore.closeRecordStore();
			stream = null;
			os = null;
			data = null;
			// The board is saved only when a canvas exists to hold the GameState.
			if(gameCanvas != null)
			{
				recordStore = RecordStore.openRecordStore("game", true);

				try {
					// Game record layout, 49 bytes: the level byte, elapsedTime as an 8-byte long,
					// 20 pair ids, then 20 tile states, in the order loadProgress reads them.
					stream = new ByteArrayOutputStream(49);
					os = new DataOutputStream(stream);
					byte pairIds[] = new byte[20];
					byte tileStates[] = new byte[20];
					for(int i = 0; i < 20; i++)
					{
						pairIds[i] = gameCanvas.level.board.tiles[i].pairId;
						// only state 2 is kept, every other tile is saved as hidden (3)
						tileStates[i] = (gameCanvas.level.board.tiles[i].state == 2 ? (byte)2 : (byte)3);
					}
					os.writeByte(level);
					os.writeLong(gameCanvas.level.elapsedTime);
					os.write(pairIds);
					os.write(tileStates);

					data = stream.toByteArray();
					if(recordStore.getNumRecords() == 0)
							recordStore.addRecord(data, 0, data.length);
					else
						recordStore.setRecord(1, data, 0, data.length);
					stream.close();
					stream = null;
					os.close();
					os = null;
					recordStore.closeRecordStore();
					recordStore = null;
				} catch (Exception e) { }
			}
		} catch (Exception e) { }
	}
 
	/**
	 * On a fresh store, getRecord(1) throws, so the defaults set in startApp stay. A short record
	 * leaves the fields read before the failure updated.
	 */
	public void loadSettings() 
	{
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("common", true);
			byte[] data = recordStore.getRecord(1);
			DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
			backlightOn = is.readBoolean();
			musicOn     = is.readBoolean();
			sfxOn		= is.readBoolean();
			volume 		= is.readByte();
			progressSaved = is.readBoolean();
			maxLevel 	= is.readByte();
			selectedPage = is.readByte();
			recordStore.closeRecordStore();
			is.close();
			is = null;
			data = null;
		} 
		catch (Exception e)
		{
			try { recordStore.closeRecordStore(); } catch (Exception ce) { }
		}
	}
	
	/**
	 * Builds a GameState for the saved level, whose constructor installs a fresh static board,
	 * then fills its tiles' pair ids and states in saved order. Any failure, including having no
	 * record yet, falls back to level 0 with hasSave false.
	 */
	public void loadProgress() 
	{
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("game", true);
			byte[] data = recordStore.getRecord(1);
			DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
			level  = is.readByte();
			gameState = new GameState(level);
		    gameState.elapsedTime = is.readLong();
			for(byte i = 0; i < 20; i++)
				gameState.board.tiles[i].pairId      = is.readByte();
			for(byte i = 0; i < 20; i++)
				gameState.board.tiles[i].state      = is.readByte();
		    recordStore.closeRecordStore();
			is.close();
			recordStore = null;
			is = null;
			data = null;
			hasSave = true;
		} 
		catch (Exception e) 
		{
			try { recordStore.closeRecordStore(); } catch (Exception ce) { }
			level 		= 0;
			savedLevel  = 0;
			hasSave 	= false;
		}
	}

	/**
	 * Lists levels 0 through maxLevel, capped at 20, so the list index equals the level. Level i
	 * shows as (i/3+1)-(i%3+1): level 4 becomes "Level 2-2" and level 20 "Level 7-3".
	 */
	public void showLevelChooser() 
	{
		levelList = new List("Choose level", Choice.IMPLICIT);
		byte lastLevel = (maxLevel > 20 ? 20 : maxLevel); 
		for(byte i = 0; i <= lastLevel; i++)
		{
			int part  = (i / 3) 	+ 1;
			int stage = (i % 3) + 1;
			levelList.append("Level " + part + "-" + stage, images[4]);
		}		
		// The preselected row is the current level, first clamped so it exists in the list.
		level = level > maxLevel ? maxLevel : level;
		levelList.setSelectedIndex(level > 20 ? 20 : level, true);
		levelList.addCommand(backCommand);
		levelList.setCommandListener( this );
		Display.getDisplay(this).setCurrent(levelList);
	}

	/**
	 * Builds the form from the current settings, which change only when Back is pressed, in
	 * commandAction. Choice index 0 is "On", and the gauge runs 0-10.
	 */
	public void showOptions()
	{
		stopSound();
	    optionsForm = new Form("Options");
	    volumeGauge = new Gauge("Sound vol.:", true, 10, volume);
		musicChoice = new ChoiceGroup("Music:",
		Choice.EXCLUSIVE, onOffLabels, null);
		sfxChoice = new ChoiceGroup("SFx:",
		Choice.EXCLUSIVE, onOffLabels, null);
		backlightChoice = new ChoiceGroup("Always backlight:",
	    Choice.EXCLUSIVE, onOffLabels, null);
		musicChoice.setSelectedIndex(musicOn ? 0 : 1, true);
		sfxChoice.setSelectedIndex(sfxOn ? 0 : 1, true);
		backlightChoice.setSelectedIndex(backlightOn ? 0 : 1, true);
		optionsForm.append(musicChoice);
		optionsForm.append(sfxChoice);
		optionsForm.append(volumeGauge);
		optionsForm.append(backlightChoice);
		optionsForm.addCommand(backCommand);
		optionsForm.setCommandListener(this);
		Display.getDisplay(this).setCurrent(optionsForm);
	}

	//implementation of CommandListener interface
	public void commandAction(Command c, Displayable d) 
	{ 
	    // Screens are matched by identity, so a field set to null on leaving stops matching its
	    // old screen.
	    if( d == helpForm )
        {
          if(c == backCommand){
          showHelpMenu();
          }
        } 
		else if( d == helpList )
		{
			 if(c == backCommand)
			 {
			   showMainMenu();
			   helpList = null;
			   }
			 else {
			  helpIndex = helpList.getSelectedIndex();
			  showHelpPage(helpIndex);
			  }
		}
		else if(d == newGameForm)
		{
		  // Any command other than Back is Yes. The progress fields are reset before startNewGame
		  // builds the new canvas.
		  if(c != backCommand)
		  {
		    if(gameCanvas != null)
		      gameCanvas.level = null;
		    gameState = null;
		    maxLevel = 0;
		    level = 0;
		    selectedPage = 0;
		    startNewGame();
		  }
		  else
		    showMainMenu();
		}
		else if(d == levelList)
		{
			if(c != backCommand)
			{
				openLevel((byte)levelList.getSelectedIndex());
				levelList = null;
			} else
			{
			   showMainMenu();
			}
		}
		else if(d == mainMenu && c != quitCommand)
		{
			handleMainMenuSelection();
		}
		else if(d == mainMenu && c == quitCommand)
		{
			exitGame();
		}
		else if(d == optionsForm && c == backCommand) 
		{
			backlightOn = (backlightChoice.getSelectedIndex() == 0);
			musicOn		= (musicChoice.getSelectedIndex() == 0);
			sfxOn		= (sfxChoice.getSelectedIndex() == 0);
			// Volume is the gauge value 0-10, which playSound multiplies by 25 for the gain.
			volume		= (byte)volumeGauge.getValue();
			backlightChoice = null;
			sfxChoice = null;
			musicChoice = null;
			// Removes item 2, the volume gauge, given the append order music, SFx, gauge,
			// backlight.
			optionsForm.delete(2);
			volumeGauge = null;
			optionsForm = null;
			if(!backlightOn)
				DeviceControl.setLights(0, 0);
			else
				DeviceControl.setLights(0, 100);
			showMainMenu(); 
		}
	}
	
	/**
	 * Reads seven tone sounds from "/sounds" in the same length-prefixed layout as loadImages.
	 * currentSound ends as the last one loaded, so stopSound has a target before anything plays.
	 */
	public void loadSounds()
	{
		sounds = new Sound[7];
		byte b[];
		DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/sounds"));
		try {
			for(int f = 0; f < sounds.length; f++)
			{
				is.readFully(b = new byte[is.readShort() ]);
				currentSound = sounds[f] = new Sound( b , Sound.FORMAT_TONE );
			}
			
			is.close();
		} 
		catch ( final IOException e ) {}
	}
	
	/**
	 * Music (index 6) starts only when no music is marked playing and musicOn is set. Effects play
	 * only while no music is marked playing and sfxOn is set. Once music runs, every call is
	 * ignored until stopSound clears the flag.
	 */
	public void playSound(int soundIndex)
	{
		try {
		// index 6 is the looping music; the others are one-shot effects
		if((!musicPlaying && (musicPlaying = (soundIndex == 6)) && musicOn) || (!musicPlaying && sfxOn))
		{
			currentSound.stop();
			currentSound = sounds[soundIndex];
			// Gain is volume times 25, so the 0-10 range maps to 0-250. Music passes a loop count
			// of 0, which repeats it, and effects play once.
			currentSound.setGain(volume * 25);
			currentSound.play(musicPlaying ? 0 : 1);
		}
		} catch (Exception e) { }
	}
	
	/**
	 * Clearing musicPlaying lets the next playSound start music or an effect again.
	 */
	public void stopSound()
	{
		musicPlaying = false;
		currentSound.stop();
	}
	
	public void releaseSound()
	{
		currentSound.release();
	}

}
