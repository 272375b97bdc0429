/*
 * Runs the whole game on one thread with two halves: updateState() acts on the latest key by the
 * byte state, and paint() draws that same state. run() calls updateState() and then repaintNow()
 * about every 100 ms. keyPressed turns raw key codes into one-bit codes in pendingKey. Handlers
 * reset pendingKey to -1 once a key is used, so most presses act once, while movement cases repeat
 * for as long as keyHeld is true. enterState loads what a state needs: the logo splash, the title,
 * the menus, or a whole stage with its map, player units, enemies and optionally the stats saved
 * by saveGame. Projectiles and effects live in fixed 10-slot int grids that the paint methods
 * advance one step per frame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The canvas is the only drawing surface, and the Runnable is the loop thread started by the
 * constructor. Unit and PathFinder constructors receive this, so their code can reach the public
 * fields here.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	public MainMidlet midlet;
	/**
	 * paint() draws nothing until ready is true. Clearing running ends the loop in run(), which
	 * then calls notifyDestroyed.
	 */
	public boolean ready, running;
	/**
	 * True between keyPressed and keyReleased. Cases that need a held key test it, so they repeat
	 * every tick while the key is down.
	 */
	public boolean keyHeld;
	/**
	 * A bit code from mapKeyCode (1 to 8192), or -1 for no key. Releasing a key does not clear it,
	 * so a handler that never resets it keeps seeing the same key on every tick.
	 */
	public short pendingKey;
	/**
	 * frameStart and frameTime time the current tick in run(). repaintNow sets lastPaintTime, and
	 * run() adds each sleep to it.
	 */
	public long frameStart, frameTime, lastPaintTime;
    /**
     * World pixel shown at the view's top-left corner. Painting subtracts these to turn world
     * coordinates into screen coordinates, and scrolling clamps them to between 0 and level size
     * minus 1 minus view size.
     */
    public int mapOffsetX, mapOffsetY;
    /**
     * The literals 176 and 204 used for clips and cursor limits throughout this class match these
     * sizes, so they must change together.
     */
    public int viewWidth = 176, viewHeight = 204;
    
	/**
	 * Screen codes as used by updateState and paint: 1 in game, 3 loading, 4 stage message, 5
	 * health allocation, 6 logos, 7 title, 8 main menu, 9 help menu, 10 help page, 11 about, 12
	 * pause, 13 lost, 14 game complete, 15 stage complete, 16 sound.
	 */
	public byte state;
	
	public TileMap map;
	public AnimatedSprite cursor;
	public FrameSet unitSprites, unitSpritesAlt;
	/**
	 * Here only its cell grid is used: diameterCols, range, resetFreeList and takeRandomCell lay
	 * units out in formation in placeUnits and issueCommand.
	 */
	public PathFinder formation;
	public Image uiImage, uiImageAlt;
	public Image[] logoImages;
	public Image logoImage;
	/**
	 * Rows of these tables are read as frame records in which entries 2 and 3 serve as width and
	 * height. paintPanel, AnimatedSprite setup and the HUD layout all read them that way.
	 */
	public byte[][] spriteData0, spriteData1, spriteData2;
	public int logoIndex;
	/**
	 * Milliseconds each splash logo stays on screen in state 6.
	 */
	public int splashDelay = 3000;
	/**
	 * unitInfo rows are picked by getUnitStat: rows 0 to 2 for teams 0 and 1, rows 3 to 5 for team
	 * 2. stageInfo has one row per stage, read at stage-1. Its columns 0 to 5 hold region
	 * candidates and column 6 holds the start setting.
	 */
	public short[][] unitInfo, stageInfo;
	public int targetUnit; //unit under the cursor
	/**
	 * -1 means nothing is selected, -2 means the whole party, and any other value indexes units.
	 */
	public int selectedUnit = -1;
	public boolean showMenu;
	/**
	 * Top-left pixel of the start tile found by findStartTile, or -1 when the map has none. The
	 * minimap skips the start marker while it is -1.
	 */
	public int startX = -1, startY = -1;
	public boolean showMinimap;
	/**
	 * Fixed-point factors with 10 fraction bits, so a minimap pixel is world*scale>>10. Since
	 * scale is 49152/worldSize, a 768-pixel world gives 64, and 768*64>>10 = 48, the minimap box
	 * size.
	 */
	public int scaleX, scaleY;
	public Unit[] units, enemies;
	/**
	 * Levels given by restoreUnits to slots with no surviving unit. Values below 1 become 1.
	 */
	public int[] defaultLevels = new int[3];
	/**
	 * Pool used on the allocation screen. Health moves between a unit and this pool one point for
	 * one point, and each won stage adds 3000.
	 */
	public int points;
	/**
	 * Unit row (0 to 2) highlighted on the allocation screen.
	 */
	public int selectedSlot;
	public static int panelWidth = 164, panelHeight = 192;
	/**
	 * Both come to 6: (176-164)/2 and (204-192)/2.
	 */
	public static int panelX = (176 - panelWidth) / 2, panelY = (204 - panelHeight) / 2;
	public Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public TextBox textBox = new TextBox(font.getHeight(), 0);
	public int textPage, textPageCount;
	public TextBox titleText = new TextBox(font.getHeight(), 0);
	/**
	 * Pixels the cursor moves per tick. updateCursorTarget sets 6, or 4 while the cursor is over
	 * the minimap.
	 */
	public byte moveStep;
	/**
	 * Counts loop ticks. Paint code paces its animation with it, for example stepping a sprite
	 * only when frameCount%5 is 0.
	 */
	public static long frameCount;
	public static int frameScale = 2;
	
	/**
	 * Stage numbers start at 1, so stageInfo is read at stage-1.
	 */
	public int stage = 1;
	public int stageCount;
	/**
	 * When true, the stage load builds fresh units with setupUnits and then clears the flag. When
	 * false, it re-places the units array that already exists.
	 */
	public boolean newGameFlag;
	/**
	 * Makes the next stage load overwrite points and unit stats from the save record; the load
	 * clears it afterwards.
	 */
	public boolean loadSaveFlag;
	/**
	 * Percentage from 0 to 100 drawn as the loading bar.
	 */
	public int loadProgress;
	/**
	 * One cursor shared by the main, help and pause menus. Code that switches between menus resets
	 * it or sets it on purpose.
	 */
	public int menuIndex;
	public boolean hasSave;
	public RecordStore saveStore;
	public boolean blinkOn;
	
	/**
	 * setMusicPlaying starts playback only when this is true, whatever its caller asks for.
	 */
	public boolean musicOn = false;
	/**
	 * Passed to VolumeControl.setLevel, which takes 0 to 100.
	 */
	public int musicVolume = 99;
	public Player musicPlayer;
	
	public int loadStep;
	/**
	 * Screen the sound menu returns to on Back: 0 for the main menu, any other value for pause.
	 */
	public byte menuSub = 0; //submenu
	
	/**
	 * mapKeyCode maps any raw code in softKeysLeft to 4096 and any in softKeysRight to 8192. It
	 * checks these lists only after every digit and game-action test has failed.
	 */
	public final static int []softKeysLeft={-6, 21, -21, 49};
	public final static int []softKeysRight={-7, 22, -22, 51};
	
	//cursor animation sequences
	public static byte[] cursorTopSequence = {0, 1};
	public static byte[] cursorBottomSequence = {2, 3};
	public static byte[] cursorLeftSequence = {4, 5};
	public static byte[] cursorRightSequence = {6, 7};
	public static byte[] cursorOnUnitSequence = {8, 9};
	public static byte[] cursorOnGroundSequence = {10, 11};
	public static byte[] cursorOnEnemySequence = {12, 13};
	public static byte frameSetGap = 10;
	//status animation sequences, by action
	public static byte[] standbySequence = {1, 1};
	/**
	 * setupUnits puts holdSequence on each player unit's status sprite.
	 */
	public static byte[] holdSequence = {2, 2};
	public static byte[] marchSequence = {5, 5};
	public static byte[] guardSequence = {6, 6};
	public static byte[] rushSequence = {7, 7};
	public static byte[] attackSequence = {8, 8};
	public static byte[] chargeSequence = {9, 9};
	
	//command menu: groups of commands, and the chosen group/option
	public byte[][] menuGroups = {{0, 1, 2}, {3, 4}, {5, 6}, {9, 10}};
	/**
	 * menuCursor[0][0] is the selected group row, and menuCursor[1][g] is the option chosen in
	 * group g, so each row remembers its own option. Option ids become commands in handleMenuKey;
	 * for example, id 6 in group 2 issues command 10.
	 */
	public byte[][] menuCursor = {new byte[1], new byte[menuGroups.length]};
	
	/**
	 * Arrays list item ids in display order, and the handlers switch on the id rather than the
	 * index. Id 99 opens the sound screen and 98 returns to the main menu.
	 */
	public byte[]mainMenuItems = new byte[]{0,1,99,2,3,4};
	public byte[]helpMenuItems = new byte[]{5,7,6,8};
	public byte[]pauseMenuItems = new byte[]{1,99,98};
	
	/**
	 * The constructor opens or creates the "Save" store only to set hasSave when it holds a
	 * record. It then loads the logos through enterState(6). It sets ready and running before
	 * starting the thread, because run() loops only while running is true and paint() draws only
	 * once ready is true.
	 */
	public GameCanvas(MainMidlet midlet)
	{
		setFullScreenMode(true);
		this.midlet = midlet;
		
		// If the store cannot be opened, the exception is dropped and hasSave stays false, so
		// Continue is shown grey.
		try {
			saveStore = RecordStore.openRecordStore("Save", true);//open or create
			if (saveStore.getNumRecords() != 0) hasSave = true;
			saveStore.closeRecordStore();
		} catch (RecordStoreException e) {
		}
		map = new TileMap((byte)TileMap.PNG_VERSION);
		//start with logo splash
		enterState(state=6);
		
		ready = running = true;
		new Thread(this).start();
	}
	
	/****************************************ENGINE****************************************/
	
	private void setMusicPlaying(boolean play)
	{
		// Does nothing until the splash state has created the player. A request to play starts it
		// only if musicOn is true; every other call stops it.
		if (musicPlayer != null)
		{
			try {
				if (play && musicOn) musicPlayer.start();
				else musicPlayer.stop();
			} catch (MediaException me) {
			}
		}
	}
	/**
	 * repaintNow paints at once, so the bar moves during enterState even though the loop thread is
	 * busy loading and does not reach its normal repaint.
	 */
	private void setLoadProgress(int p)
	{
		loadProgress = p;
		repaintNow();
	}
	
	/**
	 * Replaces both grids with new zeroed arrays of the same size. Column 0 at 0 marks a slot as
	 * free, so every projectile and effect is dropped.
	 */
	private void clearGrids()
	{
		projectiles = new int[projectiles.length][projectiles[0].length];
		effects = new int[effects.length][effects[0].length];
	}
	
	/**
	 * Does the loading work for a new state; callers set the state field themselves. For example,
	 * updateState's case 3 calls enterState(1) and then sets state 4, so the stage message appears
	 * only once loading ends.
	 */
	private void enterState(byte newState)
	{
		switch (newState)
		{
		// The steps run in a needed order. The map comes before findStartTile, the tables before
		// createUnit, the images and sid tables before setupUnits and initCursor, and the
		// formation before placeUnits.
		case 1: //IN_GAME
			setLoadProgress(0);
			loadStep = 7;
			
			textBox.clear();
			textBox.load("/word.txt", 5, Integer.toString(stage));
			textBox.layout(font, Graphics.LEFT, panelWidth, panelHeight);
			textPage = 1;
			
			setLoadProgress(5);
			// Frees the previous stage's map before the next one loads into the same TileMap.
			map.releaseResources();
			map.load("/"+Integer.toString(stage)+".m10", 1, 1, 0);
			map.loadGridInfo("/grid_info.ini");
			setLoadProgress(15);
			
			try {
				// Each of the three one-second sleeps holds the loading screen while the bar
				// advances.
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
			
			// Reset first so that -1 remains when the new map has no start tile.
			startX = startY = -1;
			findStartTile();
			setLoadProgress(30);
			
			// The stage and unit tables load once and stay for every later stage.
			if (stageInfo == null)
			{
				stageInfo = GameUtils.loadCsvShortGrid("/stage_info.ini");
				stageCount = stageInfo.length;
			}
			if (unitInfo == null)
			{
				unitInfo = GameUtils.loadCsvShortGrid("/unit_info.ini");
			}
			setLoadProgress(40);
			
			// Sprite sheets are registered and loaded only on the first stage, while unitSprites
			// is still null.
			if (unitSprites == null)
			{
				AssetRegistry.register("/renwu.png");
				AssetRegistry.register("/renwu2.png");
				AssetRegistry.register("/renwu3.png");
				
				unitSprites = AssetRegistry.loadFrameSet("/renwu.sfb");
				unitSpritesAlt = AssetRegistry.loadFrameSet("/renwu2.sfb");
				AssetRegistry.loadAllImages();
			}
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
			setLoadProgress(50);
			
			// Built anew each stage. Its diameterCols and range size the formation grid used by
			// placeUnits below.
			formation = new PathFinder(this);
			formation.setRange(15, 5);
			setLoadProgress(60);
			
			clearGrids();
			setLoadProgress(70);
			
			// Each asset loads only while its field is still null, so a return from the main menu
			// reuses what is already loaded.
			try {
				if (uiImage==null) uiImage = Image.createImage("/ui.png");
				if (uiImageAlt==null) uiImageAlt = Image.createImage("/ui2.png");
				if (spriteData0==null) spriteData0 = GameUtils.loadByteTable("/0.sid");
				if (spriteData1==null) spriteData1 = GameUtils.loadByteTable("/1.sid");
				if (spriteData2==null) spriteData2 = GameUtils.loadByteTable("/2.sid");
			}
			catch (Exception e) {
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
			setLoadProgress(80);
			
			// The cursor is created only once, on the first load.
			initCursor();
			
			// Carried-over units are placed again on the new map. In setting 0, units[2] briefly
			// gets stance 3, so placeUnits puts it on the start tile; the stance is then reset to
			// 0.
			if (!newGameFlag)
			{
				switch (stageInfo[stage-1][6]) //by unit or by region
				{
				case 0: //both by unit and by region
					units[2].stance = 3;//hq
					placeUnits((byte)3, units);
					units[2].stance = 0;
					break;
				case 1: //by region
				case 2: //both, center to castle
					placeUnits((byte)2, units);
					break;
				}
				//center on first unit
				selectedUnit = 0;
				// 1<<9 is 512, the centre-on-unit code. handleMapInput acts on it only while
				// keyHeld is true, and the view is centred again further down in any case.
				handleMapInput(1<<9);
				selectedUnit = -1;
				for (int i=0; i<units.length; i++) {units[i].showStats=false;}
			}
			else
			{
				// A new game builds fresh units. Settings 1 and 2 both use placement 2, a random
				// region from columns 3 to 5.
				switch (stageInfo[stage-1][6]) //by unit or by region
				{
				case 0: //both by unit and by region
					setupUnits((byte)3);
					break;
				case 1: //by region
					setupUnits((byte)2);
					break;
				case 2: //both, but set castle
					setupUnits((byte)2);
					break;
				}
				newGameFlag = false;
			}
			
			// The placed enemy group uses placement 1 (a region from columns 0 to 2) when the
			// stage setting is 0 or 2. It uses placement 3, with the leader on the start tile,
			// when the setting is 1. Only the first three enemies, that group, get the ranges set
			// here.
			switch (stageInfo[stage-1][6])
			{
			case 0:
			case 2:
				spawnEnemies((byte)1, 5, (byte)1);
				for (int i=0; i<3; i++) { enemies[i].attackRange=100;enemies[i].visionRange=150; }
				break;
			case 1:
				spawnEnemies((byte)1, 5, (byte)3);
				for (int i=0; i<3; i++) { enemies[i].attackRange=200;enemies[i].visionRange=30; }
				break;
			}
			
			//normal forces
			for (int i=3; i<enemies.length; i++)
			{
				// With the count of 5 passed above, these are enemies 3 and 4, the ones scattered
				// by spawnEnemies.
				enemies[i].attackRange=30; enemies[i].visionRange=30;
			}
			setLoadProgress(90);
			
			// The record is read after the units exist so it can overwrite their stats. The field
			// order must match saveGame: stage, points, then health, expProgress and level
			// for each unit in units order.
			if (loadSaveFlag)
			{
				// The loop expects one triple per unit, so units.length must equal the count
				// saved. If the record is shorter, an IOException ends the read and the stats
				// already read stay.
				try {
					saveStore=RecordStore.openRecordStore("Save", true);
					if (saveStore.getNumRecords()!=0)
					{
						// Record id 1 is the single record saveGame writes.
						byte[]data=saveStore.getRecord(1);
						DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
						
						in.readInt();//stage
						points = in.readInt();
						for (int i=0; i<units.length; i++)
						{
							units[i].health = in.readInt();
							units[i].expProgress = in.readInt();
							units[i].level = in.readInt();
						}
					}
					saveStore.closeRecordStore();
				} catch (RecordStoreException e) {
				} catch (IOException e) {
				}
				loadSaveFlag = false;
			}
			
			//center map on first unit
			selectedUnit = 0;
			
			// Centres the view on the unit but clamps at the world edges. In a 768-pixel-wide
			// world, level_width is 767. A unit at x=700 is past 767-88=679, so mapOffsetX becomes
			// 767-176=591.
			int wcx = units[selectedUnit].getCenterX();
			int wcy = units[selectedUnit].getCenterY();
			int level_width = map.getWidth(map.specialIndex)-1;
			int level_height = map.getHeight(map.specialIndex)-1;
			
			if (wcx<=(viewWidth>>1)) mapOffsetX = 0;
			else if (wcx>=level_width-(viewWidth>>1)) mapOffsetX = level_width-viewWidth;
			else mapOffsetX = wcx-(viewWidth>>1);
			
			if (wcy<=(viewHeight>>1)) mapOffsetY = 0;
			else if (wcy>=level_height-(viewHeight>>1)) mapOffsetY = level_height-viewHeight;
			else mapOffsetY = wcy-(viewHeight>>1);
			
			selectedUnit = -1;
			System.gc();
			setLoadProgress(100);
			break;
		// Stage 1 always shows the text keyed 1000. Later stages draw a random key between 1000
		// and 1007.
		case 3: //LEVEL_END showing chapter/loading
			titleText.clear();
			if (stage==1) titleText.load("/word.txt", 5, Integer.toString(1000));
			else titleText.load("/word.txt", 5, Integer.toString(GameUtils.randomInt(1000, 1007)));
			titleText.layout(font, Graphics.HCENTER, panelWidth, 102);
			textPage = 1;
			loadProgress = 0;
			break;
		case 6: //Logo splash screen(s)
			// Four images are loaded. The splash cycles through the first three, and the fourth is
			// drawn over the second. A load failure leaves that entry and all later ones null.
			logoImages = new Image[4];
			
			//load logo images
			try {
				for (int i=0; i<logoImages.length; i++)
				{
					logoImages[i] = Image.createImage("/logo_"+Integer.toString(i+1)+".png");
				}
			} catch (IOException e) { }
			break;
		case 7: //logo splash removed
			// The splash images are dropped before the title image loads.
			logoImages = null;
			
			try {
				logoImage = Image.createImage("/logo.png");
			} catch (IOException e) { }
			break;
		case 8: //MAIN_MENU, setup title
			// The title image is released here. ui.png and 2.sid are needed for the panel
			// background of every menu screen.
			logoImage = null; //gc
			try {
				if (uiImage==null) uiImage = Image.createImage("/ui.png");
				if (spriteData2==null) spriteData2 = GameUtils.loadByteTable("/2.sid");
			}
			catch (Exception e) {
			}
			break;
		}
	}
	
	/**
	 * The first pass turns grid-info column 11 into map flags for every cell: value 1 sets flag 0
	 * and value 2 sets flag 1. The second pass scans row by row and keeps the first cell with
	 * value 1. With 24-pixel tiles, column 3 of row 2 gives startX 72 and startY 48.
	 */
	private void findStartTile()
	{
		for (int i=0; i<map.getRows(map.specialIndex); i++)
		{
			for (int j=0; j<map.getCols(map.specialIndex); j++)
			{
				//mark grids by their grid info
				if (map.getGridInfo(map.getFrameIndex(i, j, map.specialIndex), 11)==1)
					map.setFlagAt(i, j, 0);
				if (map.getGridInfo(map.getFrameIndex(i, j, map.specialIndex), 11)==2)
					map.setFlagAt(i, j, 1);
			}
		}
		
		//find starting tile
		for (int i=0; i<map.getRows(map.specialIndex); i++)
		{
			for (int j=0; j<map.getCols(map.specialIndex); j++)
			{
				if (map.getGridInfo(map.getFrameIndex(i, j, map.specialIndex), 11)==1)
				{
					startX = j*24;
					startY = i*24;
					// Setting i to the row count ends the outer loop once the break leaves the
					// inner one.
					i = map.getRows(map.specialIndex);//end loop
					break;
				}
			}
		}
		
		// 128*384 is 49152, so scale times world size is about 49152. Minimap drawing then shrinks
		// the full world to about 48 pixels.
		scaleX = (128*384)/map.getWidth(map.specialIndex);
		scaleY = (128*384)/map.getHeight(map.specialIndex);
	}
	
	/**
	 * Builds three team-0 units of tiers 2, 0 and 1; the middle entry of unitTypes keeps its
	 * default 0. restoreUnits relies on this order. With setting 3, units[2] is put on the start
	 * tile. Each unit then gets a status sprite and a portrait, faction 2, level 3 and 3000
	 * health, which is also its maximum.
	 */
	private void setupUnits(byte startSetting)
	{
		byte[]unitTypes = new byte[3];
		unitTypes[0] = 2;
		unitTypes[2] = 1;
		byte unitsCount = 3;
		
		units = new Unit[unitsCount];
		for (int i=0; i<unitsCount; i++)
		{
			units[i] = createUnit((byte)0, unitTypes[i]);
		}
		
		if (startSetting==3) units[2].stance=3;
		placeUnits(startSetting, units);
		units[2].stance=0;
		
		for (int i=0; i<units.length; i++)
		{
			// Needs uiImage, uiImageAlt, spriteData0 and spriteData1, which the stage load
			// prepares first. Portrait frames 14, 15 and 16 follow the unit index.
			units[i].sprite = new AnimatedSprite(uiImageAlt, spriteData1[0][2], spriteData1[0][3], spriteData1);
			units[i].appearance = new AnimatedSprite(uiImage, spriteData0[14][2], spriteData0[14][3], spriteData0);
			units[i].sprite.setSequence(holdSequence);
			units[i].appearance.setSequence(new byte[]{(byte)(i+14)});
		}
		
		for (int i=0; i<units.length; i++)
		{
			units[i].faction = 2;
		}
		for (int i=0; i<units.length; i++)
		{
			units[i].level = 3;
			units[i].health = 3000;
			units[i].maxHealth=units[i].health;
		}
		
	}
	
	/**
	 * Three enemies are placed as a group. With setting 3, enemies[0] is a tier 1 unit on the
	 * start tile; otherwise all three get random tiers. enemies[0] is always the leader.
	 * The remaining count-3 are scattered at random.
	 */
	private void spawnEnemies(byte unitsType, int count, byte startSetting)
	{
		// The first three enemies form the group placed by placeUnits. The scattered ones are
		// appended after them in allEnemies.
		enemies = new Unit[3];
		
		switch (startSetting)
		{
		case 3:
			enemies[0] = createUnit(unitsType, (byte)1);
			enemies[0].stance = 3;
			for (int i=1; i<3; i++)
			{
				enemies[i] = createUnit(unitsType, (byte)99);
			}
			break;
		default: //mixed
			for (int i=0; i<3; i++)
			{
				enemies[i] = createUnit(unitsType, (byte)99);
			}
			break;
		}
		
		enemies[0].leader = true;
		placeUnits(startSetting, enemies);

		//randomly spawn the rest, respect unit radius
		Unit[] allEnemies = new Unit[count];
		System.arraycopy(enemies, 0, allEnemies, 0, enemies.length);
		for (int i=enemies.length; i<allEnemies.length; i++)
		{
			allEnemies[i] = createUnit(unitsType, (byte)99);
			// Draws random points between 10 and size-30 until one fits. A point is rejected if it
			// lies within twice a player unit's stat 4, or within stat 4 of one of the three
			// grouped enemies.
			while (true)
			{
				int spawnX = GameUtils.randomInt(10, map.getWidth(map.specialIndex)-30);
				int spawnY = GameUtils.randomInt(10, map.getHeight(map.specialIndex)-30);
				
				int j = 0;
				//dead zone around friendly units = 2xradius
				for (j=0; j<units.length; j++)
				{
					if (GameUtils.getDistance(spawnX, spawnY, units[j].getCenterX(), units[j].getCenterY())
							<= units[j].getStat((byte)4)*2)
						break; //found unit... recalculate
				}
				if (j<units.length) continue;//recalculate
				
				// Only the placed group is checked, so scattered enemies may land close to each
				// other.
				for (j=0; j<enemies.length; j++)
				{
					if (GameUtils.getDistance(spawnX, spawnY, enemies[j].getCenterX(), enemies[j].getCenterY())
							<= enemies[j].getStat((byte)4))
						break; //found unit... recalculate
				}
				if (j<enemies.length) continue;//recalculate
				
				//good
				allEnemies[i].setPosition(spawnX, spawnY);
				// 101 is the direction placeUnits also gives to every unit it places.
				allEnemies[i].setDirection((byte)101);
				allEnemies[i].respawnable = true;
				break;
			}
		}
		
		// From here on, enemies holds all count units, with the group at indexes 0 to 2.
		enemies = allEnemies;
		for (int i=0; i<enemies.length; i++)
		{
			enemies[i].appearance = new AnimatedSprite(uiImage, spriteData0[14][2], spriteData0[14][3], spriteData0);
			
			// Leaders use portrait frame 19 and all others use frame 22. checkBattleEnd and the
			// minimap single out the same leader flag.
			if (enemies[i].leader) enemies[i].appearance.setSequence(new byte[]{19});
			else enemies[i].appearance.setSequence(new byte[]{22});
		}
		
		for (int i=0; i<enemies.length; i++)
		{
			enemies[i].faction = 1;
		}
		
		for (int i=0; i<enemies.length; i++)
		{
			// Health is random between 2000 and 3000, and level equals the stage number, so later
			// stages field higher-level enemies.
			enemies[i].health = GameUtils.randomInt(2000, 3000);
			enemies[i].level = stage;
		}
	}
	
	//returns region index
	private int placeUnits(byte startSetting, Unit[] unitList)
	{
		// Regions are 144-pixel squares: 1, 2 and 3 along the top (left, centre, right), 4 and 5
		// at the middle of the left and right edges, and 6, 7 and 8 along the bottom. Region 999
		// starts 12 pixels inside the start tile. A stageInfo value outside these leaves the
		// square at 0,0.
		short worldW = map.getWidth(map.specialIndex);
		short worldH = map.getHeight(map.specialIndex);
		
		int regionStartX = 0, regionStartY = 0;
		int[][]spawnPt = new int[unitList.length][2];
		
		int region = 1;
		switch (startSetting)
		{
		case 1: //by region	
			// The stage's row of stageInfo holds the candidate regions: columns 0 to 2 for
			// setting 1 and columns 3 to 5 for setting 2. Any other setting keeps region 1.
			region = stageInfo[stage-1][GameUtils.randomInt(0, 2)];
			break;
		case 2: //by mixed region
			region = stageInfo[stage-1][GameUtils.randomInt(3, 5)];
			break;
		case 3: //around start tile
			region = 999;
			break;
		}
		switch (region)
		{
		case 1:
			regionStartX = 0; regionStartY = 0;
			break;
		case 2:
			regionStartX = (worldW/2)-72; regionStartY = 0;
			break;
		case 3:
			regionStartX = (worldW-1)-144; regionStartY = 0;
			break;
		case 4:
			regionStartX = 0; regionStartY = (worldH/2)-72;
			break;
		case 5:
			regionStartX = (worldW-1)-144; regionStartY = (worldH/2)-72;
			break;
		case 6:
			regionStartX = 0; regionStartY = (worldH-1)-144;
			break;
		case 7:
			regionStartX = (worldW/2)-72; regionStartY = (worldH-1)-144;
			break;
		case 8:
			regionStartX = (worldW-1)-144; regionStartY = (worldH-1)-144;
			break;
		case 999:
			regionStartX = startX+12; regionStartY = startY+12;
			break;
		}
		
		// Half the formation grid's size in pixels. The leader point is drawn from a margin of
		// this size, so a grid centred on it stays inside the 144 square. With diameterCols 5 and
		// range 15, for example, the offset is 37, so x lies between start+37 and start+107.
		int middleArmyOffset = (formation.diameterCols*formation.range)>>1;
		spawnPt[0][0] = GameUtils.randomInt(regionStartX+middleArmyOffset, regionStartX+144-middleArmyOffset);
		spawnPt[0][1] = GameUtils.randomInt(regionStartY+middleArmyOffset, regionStartY+144-middleArmyOffset);

		//new placements based on leader, with offsets
		int leaderX = spawnPt[0][0]-middleArmyOffset;
		int leaderY = spawnPt[0][1]-middleArmyOffset;
		int p = 0;

		// The free list is reset before each batch of takeRandomCell calls.
		formation.resetFreeList();
		for (int i=1; i<spawnPt.length; i++)
		{
			p = formation.takeRandomCell();
			// Unit 0 keeps the leader point. Every other unit takes a grid cell p at column
			// p%diameterCols and row p/diameterCols, range pixels apart, measured from the grid's
			// top-left leaderX and leaderY. With 5 columns and range 15, p=7 lands at +30,+15.
			spawnPt[i][0] = leaderX+((p%formation.diameterCols)*formation.range);
			spawnPt[i][1] = leaderY+((p/formation.diameterCols)*formation.range);
		}
		//----------------------------------------//
		
		for (int i=0; i<unitList.length; i++)
		{
			// Minus binds tighter than the shift, so this is (48-width)>>1: the unit is centred in
			// the 48-pixel area at the start tile. A 24-pixel unit goes to startX+12.
			if (unitList[i].stance == 3) //placed on the start tile
				unitList[i].setPosition(startX+(48-unitList[i].width>>1), startY+(48-unitList[i].height>>1));
			else
				unitList[i].setPosition(GameUtils.randomInt(spawnPt[i][0], spawnPt[i][0]+formation.range),
						GameUtils.randomInt(spawnPt[i][1], spawnPt[i][1]+formation.range));
		}
		
		// Every placed unit faces direction 101.
		for (int i=0; i<unitList.length; i++)
			unitList[i].setDirection((byte)101);
		
		return region;
	}
	
	/**
	 * Tier 99 picks a random tier. Tiers 0 and 1 are 16x16 and tier 2 is 24x24; any other value
	 * keeps 20x20. Type 0 uses unitSprites and every other type uses unitSpritesAlt.
	 */
	private Unit createUnit(byte type, byte tier)
	{
		int unitW=20,unitH=20;
		if (tier==99) tier = (byte)GameUtils.randomInt(0, 2);
		
		switch(tier)
		{
		case 0:
			unitW=16;unitH=16;
			break;
		case 1:
			unitW=16;unitH=16;
			break;
		case 2:
			unitW=24;unitH=24;
			break;
		}
		
		Unit unit;
		if (type==0) unit = new Unit(this, unitSprites, unitW, unitH);
		else unit = new Unit(this, unitSpritesAlt, unitW, unitH);
		
		unit.team = type;
		unit.tier = tier;
		// Column 6 of the unit's stat row becomes its health bar maximum, and each unit starts
		// with action 2.
		unit.healthBarMax = getUnitStat(unit.team, unit.tier, 6);
		unit.action = 2;
		// The multiplication happens first, so this is (3*stat)>>10; a stat of 1024 gives baseSpeed
		// 3.
		unit.baseSpeed = (byte)(3*getUnitStat(type, tier, 2)>>10);
		return unit;
	}
	
	/**
	 * Teams 0 and 1 share rows 0 to 2, and team 2 uses rows 3 to 5. For example, team 2 tier 1
	 * field 0 reads unitInfo[4][0]. Any other team or tier throws IllegalArgumentException.
	 */
	public final short getUnitStat(byte team, byte tier, int field)
	{
		switch(team)
		{
		case 0:
		case 1:
			switch(tier)
			{
			case 0: return unitInfo[0][field];
			case 1: return unitInfo[1][field];
			case 2: return unitInfo[2][field];
			}
			break;
		case 2:
			switch(tier)
			{
			case 0: return unitInfo[3][field];
			case 1: return unitInfo[4][field];
			case 2: return unitInfo[5][field];
			}
			break;
		}
		
		throw new IllegalArgumentException();
	}
	
	/**
	 * Runs only while cursor is null, so the cursor and its position survive from stage to stage.
	 * It starts with state 5, the ground sequence.
	 */
	private void initCursor()
	{
		if (cursor == null)
		{
			cursor = new AnimatedSprite(uiImage, spriteData0[0][2], spriteData0[0][3], spriteData0);
			cursor.setPosition(1, 1);
			cursor.setOffset(3, 3, 4, 4);
			setCursorFrame((byte)5);
		}
	}
	
	/**
	 * Stores the state and picks the matching animation. States 0 to 3 mean the cursor rests on
	 * the top, bottom, left or right screen edge. State 4 is on a unit, 5 on the ground and 6 on
	 * an enemy. Other values change cursor.state but keep the old sequence.
	 */
	private void setCursorFrame(byte frameIndex)
	{
		cursor.state = frameIndex;
		switch (frameIndex)
		{
		case 0:
			cursor.setSequence(cursorTopSequence);
			break;
		case 1:
			cursor.setSequence(cursorBottomSequence);
			break;
		case 2:
			cursor.setSequence(cursorLeftSequence);
			break;
		case 3:
			cursor.setSequence(cursorRightSequence);
			break;
		case 4:
			cursor.setSequence(cursorOnUnitSequence);
			break;
		case 5:
			cursor.setSequence(cursorOnGroundSequence);
			break;
		case 6:
			cursor.setSequence(cursorOnEnemySequence);
			break;
		}
	}
	
	/**
	 * Sets the cursor state from what lies under it, checked in order: the minimap box first, then
	 * player units, then enemies that have enemyNear set, and otherwise the ground. targetUnit
	 * indexes units for state 4 and enemies for state 6.
	 */
	private void updateCursorTarget()
	{
		if (units == null || enemies == null)
		{
			// The return sits outside the if, so nothing below runs until both arrays exist.
			if (cursor.state != 5)
				setCursorFrame((byte)5); return;
		}
		moveStep = 6;
		
		if (showMinimap)
		{
			// The box at 121,7 sized 48 is where paintMinimap draws the map. getScreenX(0) keeps
			// the test in screen space. State -1 keeps the previous sequence, and the smaller step
			// of 4 gives finer aim on the small map.
			if (GameUtils.intersects(cursor.getScreenX(0), cursor.getScreenY(0),
					cursor.originalWidth, cursor.originalHeight,
					121, 7, 48, 48))
			{
				cursor.state = -1;
				moveStep = 4;
				return;
			}
		}
		
		Unit t;
		for (int i=0; i<units.length; i++)
		{
			if (GameUtils.intersects(cursor.getScreenX(mapOffsetX), cursor.getScreenY(mapOffsetY),
					cursor.originalWidth, cursor.originalHeight, (t=units[i]).posX, t.posY,
					t.width, t.height))
			{
				targetUnit = i;
				if (cursor.state != 4) setCursorFrame((byte)4);
				return;
			}
		}
		for (int i=0; i<enemies.length; i++)
		{
			// Uses the same visibility flag paintSprites tests before drawing enemies.
			if (enemies[i].enemyNear)
			{
				if (GameUtils.intersects(cursor.getScreenX(mapOffsetX), cursor.getScreenY(mapOffsetY),
						cursor.originalWidth, cursor.originalHeight, (t=enemies[i]).posX, t.posY,
						t.width, t.height))
				{
					targetUnit = i;
					if (cursor.state != 6) setCursorFrame((byte)6);
					return;
				}
			}
		}
		
		if (cursor.state != 5) setCursorFrame((byte)5);
	}
	
	/**
	 * In game this runs after handleMapInput on the same pendingKey, so it sees only the keys that
	 * handleMapInput left set.
	 */
	private void handleInput()
	{
		if (!showMenu) handleMapKey(pendingKey);
		else handleMenuKey(pendingKey);
	}

	/**
	 * Up (4) and down (256) move between groups and wrap around. Left (16) and right (64) cycle
	 * the current group's options. Group 0 has three options, so right on option 2 gives 3%3 = 0,
	 * and left on 0 gives -1, which becomes 2.
	 */
	private void handleMenuKey(int key)
	{
		switch (key)
		{
		case 4://top group
			menuCursor[0][0] = --menuCursor[0][0] < 0 ? (byte)(menuGroups.length-1) : menuCursor[0][0];
			pendingKey = -1; return;
		case 16://options in a group
			menuCursor[1][menuCursor[0][0]] = --menuCursor[1][menuCursor[0][0]] < 0 ? 
					(byte)(menuGroups[menuCursor[0][0]].length-1) : menuCursor[1][menuCursor[0][0]];
			pendingKey = -1; return;
		case 256://top group
			menuCursor[0][0] = (byte)(++menuCursor[0][0] % menuGroups.length);
			pendingKey = -1; return;
		case 64://options in a group
			menuCursor[1][menuCursor[0][0]] = (byte)(++menuCursor[1][menuCursor[0][0]] % 
					menuGroups[menuCursor[0][0]].length);
			pendingKey = -1; return;
		// The command is issued once for each blinking unit, and every call acts on the current
		// selection itself. OK closes the menu even when nothing is selected.
		case 32://ok
			if (selectedUnit!=-1)
			{
				for (int i=0; i<units.length; i++)
				{
					if (units[i].blinking)
					{
						// Option ids map to command codes: 0→3, 1→8, 2→5, 3→4, 4→6, 5→9, 6→10,
						// 9→7, 10→2.
						switch (menuGroups[menuCursor[0][0]][menuCursor[1][menuCursor[0][0]]])
						{
						case 0: issueCommand((byte)3); break;
						case 1: issueCommand((byte)8); break;
						case 2: issueCommand((byte)5); break;
						case 3: issueCommand((byte)4); break;
						case 4: issueCommand((byte)6); break;
						case 5: issueCommand((byte)9); break;
						case 6: issueCommand((byte)10); break;
						case 9: issueCommand((byte)7); break;
						case 10: issueCommand((byte)2); break;
						}
					}
				}
			}
			showMenu = false;
			pendingKey = -1;
			break;
		}
	}
	
	/**
	 * Outside the edge states 0 to 3, direction keys move the cursor by moveStep inside the
	 * screen. Reaching an edge snaps it there and sets that edge state. In an edge state, pressing
	 * toward the edge scrolls the map 9 pixels, and pressing away moves the cursor back into
	 * normal targeting.
	 */
	private void handleMapKey(int key)
	{
		byte cursorState = cursor.state;
		int cursor_x = cursor.x, cursor_y = cursor.y;
		int cursor_w = cursor.width, cursor_h = cursor.height;
		int level_width = map.getWidth(map.specialIndex)-1;
		int level_height = map.getHeight(map.specialIndex)-1;
		
		switch (cursorState)
		{
		case 0://top
		case 1://bottom
		case 2://left
		case 3://right
			break;
		default:
			// Runs before the move, so moveStep and the state match what is under the cursor now.
			updateCursorTarget();
			switch (key)
			{
			case 16://move cursor
				if (!keyHeld) return;
				// With cursor_x 4 and moveStep 6, 4-6 is not above 0, so the cursor moves -4 to
				// x=0 and gets state 2. The next left press scrolls the map instead.
				if (cursor_x-moveStep>0)
					cursor.translate(-moveStep, 0);
				else { cursor.translate(-cursor_x, 0); setCursorFrame((byte)2); }
				break;
			case 4:
				if (!keyHeld) return;
				if (cursor_y-moveStep>0)
					cursor.translate(0, -moveStep);
				else { cursor.translate(0, -cursor_y); setCursorFrame((byte)0); }
				break;
			case 64:
				if (!keyHeld) return;
				// The right limit keeps the cursor's right side on pixel 175. The bottom case
				// below does the same with 203.
				if (cursor_x+moveStep<(176-1)-cursor_w)
					cursor.translate(moveStep, 0);
				else { cursor.translate((176-1)-cursor_w-cursor_x, 0); setCursorFrame((byte)3); }
				break;
			case 256:
				if (!keyHeld) return;
				if (cursor_y+moveStep<(204-1)-cursor_h)
					cursor.translate(0, moveStep);
				else { cursor.translate(0, (204-1)-cursor_h-cursor_y); setCursorFrame((byte)1); }
				break;
			case 32://select unit
				confirmAction();
				break;
			}
			return;
		}
		
		//cursor at a screen edge: scroll the map
		switch (key)
		{
		case 32:
			updateCursorTarget();
			confirmAction();
			break;
		case 4:
			if (!keyHeld) return;
			switch(cursorState)
			{
			case 0://top
				// Scrolls 9 pixels and stops at 0.
				if (mapOffsetY-9>=0) mapOffsetY -= 9;
				else mapOffsetY = 0;
				break;
			case 1://bottom
				// Stepping away from the edge and re-targeting replaces edge state 1 with 4, 5, 6
				// or -1, so the next key is handled by the normal branch.
				cursor.translate(0, -moveStep);
				updateCursorTarget();
				break;
			case 2://left
			case 3://right
				if (cursor_y-moveStep>0)
				{
					cursor.translate(0, -moveStep);
					updateCursorTarget();
				}
				else { cursor.translate(0, -cursor_y); setCursorFrame((byte)0); }
				break;
			}
			break;
		case 16:
			if (!keyHeld) return;
			switch(cursorState)
			{
			case 0://top
			case 1://bottom
				if (cursor_x-moveStep>0)
				{
					cursor.translate(-moveStep, 0);
					updateCursorTarget();
				}
				else { cursor.translate(-cursor_x, 0); setCursorFrame((byte)2); }
				break;
			case 2://left
				if (mapOffsetX-9>=0) mapOffsetX -= 9;
				else mapOffsetX = 0;
				break;
			case 3://right
				cursor.translate(-moveStep, 0);
				updateCursorTarget();
				break;
			}
			break;
		case 64:
			if (!keyHeld) return;
			switch(cursorState)
			{
			case 0://top
			case 1://bottom
				if (cursor_x+moveStep<(176-1)-cursor_w)
				{
					cursor.translate(moveStep, 0);
					updateCursorTarget();
				}
				else { cursor.translate((176-1)-cursor_w-cursor_x, 0); setCursorFrame((byte)3); }
				break;
			case 2://left
				cursor.translate(moveStep, 0);
				updateCursorTarget();
				break;
			case 3://right
				// Clamped so the view never shows past the world's right edge.
				if (mapOffsetX+9<=level_width-viewWidth) mapOffsetX += 9;
				else mapOffsetX = level_width-viewWidth;
				break;
			}
			break;
		case 256:
			if (!keyHeld) return;
			switch(cursorState)
			{
			case 0://top
				cursor.translate(0, moveStep);
				updateCursorTarget();
				break;
			case 1://bottom
				if (mapOffsetY+9<=level_height-viewHeight) mapOffsetY += 9;
				else mapOffsetY = level_height-viewHeight;
				break;
			case 2://left
			case 3://right
				if (cursor_y+moveStep<(204-1)-cursor_h)
				{
					cursor.translate(0, moveStep);
					updateCursorTarget();
				}
				else { cursor.translate(0, (204-1)-cursor_h-cursor_y); setCursorFrame((byte)1); }
			default:break;
			}
			break;
		}
	}
	
	/**
	 * Sets the unit's destination from the cursor, not the camera. Over the minimap, the cursor
	 * centre relative to 121,7 scales back to world pixels: x*1048576/scaleX>>10 is x*1024/scaleX,
	 * so x 24 with scaleX 64 gives 384.
	 */
	private void centerOn(Unit unit)
	{
		if (cursor.state==-1)
		{
			int x = cursor.x+(cursor.width>>1)-121;
			int y = cursor.y+(cursor.height>>1)-7;
			unit.setDestination((x*1048576/scaleX)>>10, (y*1048576/scaleY)>>10);
		}
		else
		{
			// Turns the cursor centre on screen into world pixels.
			int x = cursor.x+(cursor.width>>1)+mapOffsetX;
			int y = cursor.y+(cursor.height>>1)+mapOffsetY;
			// On a cell with flag 0x1, the point snaps to the centre of its 24-pixel tile. For
			// example, 100/24 = 4, and 4*24+12 = 108.
			if (map.hasFlag(x, y, 0x1))
			{
				x = x/24;//24tile
				y = y/24;
				x*=24;y*=24;x+=12;y+=12;
			}
			unit.setDestination(x, y);
		}
	}
	
	/**
	 * Codes 2 and 7 set the next action on blinking units. Codes 3, 5 and 8 send the selection to
	 * the cursor point. Codes 4 and 6 attack the enemy under the cursor. Codes 9 and 10 set or
	 * clear fortified. Each case uses selectedUnit: -1 for none, -2 for the party, or a unit
	 * index.
	 */
	private void issueCommand(byte code)
	{
		switch (code)
		{
		case 2:
		case 7:
			if (selectedUnit != -1)
			{
				for (int i=0; i<units.length; i++)
				{
					if (units[i].blinking)
						units[i].setNextAction(code);
				}
			}
			break;
		case 3:
		case 5:
		case 8:
			if (selectedUnit==-1) break;
			if (selectedUnit==-2)
			{
				Unit unit = units[0];//leader
				
				unit.setNextAction(code); centerOn(unit);
				
				int level_w = map.getWidth(map.specialIndex);
				int level_h = map.getHeight(map.specialIndex);
				int middleArmyOffset = (formation.diameterCols*formation.range)>>1;
				// centerOn made the leader's destination the centre of the grid, so subtracting
				// the offset gives the grid's top-left.
				int leaderX = unit.destX-middleArmyOffset; //destX is x of leader
				int leaderY = unit.destY-middleArmyOffset; //destY is y of leader
				int p = 0;
				int unitDestX = 0,unitDestY = 0;
				formation.resetFreeList();
				
				for (int i=1; i<units.length; i++)
				{
					//choose next unit dest
					do {
						// Cells falling outside the world are drawn again, so every follower's
						// target lies inside the map.
						p = formation.takeRandomCell();
						unitDestX = leaderX+((p%formation.diameterCols)*formation.range);
						unitDestY = leaderY+((p/formation.diameterCols)*formation.range);
					} while (unitDestX<0 || unitDestX>=level_w || unitDestY<0 || unitDestY>=level_h);
					
					units[i].setNextAction(code);
					units[i].setDestination(GameUtils.randomInt(unitDestX, unitDestX+formation.range),
							GameUtils.randomInt(unitDestY, unitDestY+formation.range));
				}
				break;
			}
			units[selectedUnit].setNextAction(code);
			centerOn(units[selectedUnit]);
			break;
		case 4:
		case 6:
			// Only an enemy under the cursor (state 6) is a target.
			if (selectedUnit==-1 || cursor.state!=6) break;
			if (selectedUnit==-2)
			{
				for (int i=0; i<units.length; i++)
				{
					units[i].setNextAction(code);
					// targetUnit indexes enemies here, because state 6 was set by the enemy loop
					// of updateCursorTarget.
					units[i].targetUnit = targetUnit;
				}
				break;
			}
			units[selectedUnit].setNextAction(code);
			units[selectedUnit].targetUnit = targetUnit;
			break;
		case 9:
			for (int i=0; i<units.length; i++)
			{
				if (units[i].blinking)
					units[i].fortified = true;
			}
			break;
		case 10:
			for (int i=0; i<units.length; i++)
			{
				if (units[i].blinking)
					units[i].fortified = false;
			}
			break;
		}
	}
	
	private void confirmAction()
	{
		switch (cursor.state)
		{
		case -1://minimap
		case 5://where you can move
			// The ground and the minimap both issue move command 3. Resetting pendingKey makes one
			// OK press act once.
			issueCommand((byte)3);
			pendingKey = -1;//unlock
			break;
		case 4://target unit
			if (selectedUnit==-2)
			{
				for (int i=0; i<units.length; i++)
					units[i].blinking = false;
			}
			else if (selectedUnit!=-1) units[selectedUnit].blinking = false;
			// Selecting a unit first clears the blink from the previous selection, whether that
			// was the whole party or one unit. targetUnit indexes units because cursor state 4
			// comes from the units loop.
			selectedUnit = targetUnit; units[selectedUnit].blinking = true;
			pendingKey = -1; return; //unlock
		case 6://target enemy
			issueCommand((byte)4);
			pendingKey = -1;
			break;
		}
	}
	
	/**
	 * Advances the animation on every paint. paint() draws it last, so it sits above everything.
	 */
	private void paintCursor(Graphics g)
	{
		cursor.nextFrame();
		cursor.paint(g);
	}
	
	/**
	 * Saves the caller's clip and narrows it to the view. It then shifts the origin so that world
	 * point mapOffsetX,mapOffsetY lands at x,y, draws the map, and undoes both in reverse order.
	 * With x 0 and offset 100, world x 100 appears at screen x 0.
	 */
	private void paintMapView(Graphics g, int x, int y)
	{
		int clipX = g.getClipX();int clipY = g.getClipY();
		int clipW = g.getClipWidth();int clipH = g.getClipHeight();

		g.setClip(x, y, viewWidth, viewHeight);
		g.translate(x-mapOffsetX, y-mapOffsetY);
		
		map.draw(g, 0, true);
		
		g.translate(-(x-mapOffsetX), -(y-mapOffsetY));
		g.setClip(clipX, clipY, clipW, clipH);
	}
	
	//gen background, could be a new object if usage becomes more complex
	private static void paintPanel(Graphics g, int x, int y, int w, int h, Image texSrc,
			byte[]regionA, byte[]regionB, byte[]regionC, byte[]regionD,
			byte[]regionE, byte[]regionF, byte[]regionH, byte[]regionI,
			int fillColor)
	{
		int focusX = x+regionA[2];
		int focusY = y+regionA[3];
		int focusW = w-regionA[2]-regionB[2];
		int focusH = h-regionA[3]-regionD[3];
		int rx = (x+w)-regionB[2];
		int by = (y+h)-regionD[3];
		
		GameUtils.drawImageWithBounds(g, texSrc, x, y, regionA);
		GameUtils.drawImageWithBounds(g, texSrc, rx, y, regionB);
		GameUtils.drawImageWithBounds(g, texSrc, x, by, regionD);
		GameUtils.drawImageWithBounds(g, texSrc, rx, by, regionC);
		
		// Edge tiles step from the inner corner. If a gap remains, one last tile is drawn flush
		// with the far corner, overlapping the one before it. For width 62 with 8-pixel corners
		// and a 10-pixel E, tiles land at 8, 18, 28 and 38, then the last at 44.
		int i = focusX;
		while (i+regionE[2]<=rx)
		{
			GameUtils.drawImageWithBounds(g, texSrc, i, y, regionE);
			GameUtils.drawImageWithBounds(g, texSrc, i, by, regionF);
			i+=regionE[2];
		}
		if (i<rx)
		{
			GameUtils.drawImageWithBounds(g, texSrc, rx-regionE[2], y, regionE);
			GameUtils.drawImageWithBounds(g, texSrc, rx-regionF[2], by, regionF);
		}
		
		i = focusY;
		while (i+regionH[3]<=by)
		{
			GameUtils.drawImageWithBounds(g, texSrc, x, i, regionH);
			GameUtils.drawImageWithBounds(g, texSrc, rx, i, regionI);
			i+=regionH[3];
		}
		if (i<by)
		{
			GameUtils.drawImageWithBounds(g, texSrc, x, by-regionH[3], regionH);
			GameUtils.drawImageWithBounds(g, texSrc, rx, by-regionI[3], regionI);
		}
		
		// The clip is reset to the full screen before the interior fill.
		g.setClip(0, 0, 176, 204);
		g.setColor(fillColor);
		g.fillRect(focusX, focusY, focusW, focusH);
	}
	
	private void paintCommandMenu(Graphics g, int x, int y)
	{
		// Every label has two characters in a monospace font, so the width of one label sizes the
		// panel. With a font height of 12, the content is 4*12+3*3 = 57 pixels tall.
		int fontH = g.getFont().getHeight();
		int contentW = g.getFont().stringWidth("攻击");
		int contentH = menuGroups.length*fontH+(menuGroups.length-1)*3;
		
		paintPanel(g, 0, 0, 14+contentW+16, contentH+16, uiImage,
				spriteData2[0], spriteData2[1], spriteData2[2], spriteData2[3],
				spriteData2[4], spriteData2[5], spriteData2[7], spriteData2[6],
				0x6B2008
				);

		int topOff = y+8;
		int leftOff = x+8+4+3;
		int cursorX = x+8;
		int cursorY = topOff+(fontH>>1);
		// Only group 2 can show the second colour. Option 5 gets it when nothing is selected, when
		// every party member is fortified, or when the selected unit is fortified. Option 6 gets
		// it when nothing is selected or no unit in the selection is fortified.
		int cursorColor = 0x0;
		int disabledC = -829558;
		int enabledC = -12899279;
		
		//locked group(location) cursor colour
		if (menuCursor[0][0]==2)
		{
			switch (menuGroups[menuCursor[0][0]][menuCursor[1][menuCursor[0][0]]])
			{
			case 5: //company formation
				if (selectedUnit==-1) cursorColor = enabledC; //nounit
				else if (selectedUnit==-2) // party (set first state)
				{
					cursorColor = enabledC;
					for (int i=0; i<units.length; i++)
					{
						if (!units[i].fortified)
						{
							cursorColor = disabledC; break;
						}
					}
				}
				else
				{
					if (!units[selectedUnit].fortified) cursorColor = disabledC;
					else cursorColor = enabledC;
				}
				break;
			case 6: //scatter
				if (selectedUnit==-1) cursorColor = enabledC;
				else if (selectedUnit==-2)
				{
					cursorColor = enabledC;
					for (int i=0; i<units.length; i++)
					{
						if (units[i].fortified)
						{
							cursorColor = disabledC; break;
						}
					}
				}
				else
				{
					if (units[selectedUnit].fortified) cursorColor = disabledC;
					else cursorColor = enabledC;
				}
				break;
			default: cursorColor = disabledC;break;
			}
		}
		else cursorColor = disabledC;
		
		//multiplied by cursor offset
		g.setColor(cursorColor);
		
		// Arrows point in from both sides of the current group row. Row centres are fontH+3 apart
		// from the first row's centre.
		g.fillTriangle(cursorX, cursorY+((fontH+3)*menuCursor[0][0]), (cursorX+4),
				cursorY+((fontH+3)*menuCursor[0][0])-(4-1), (cursorX+4),
				cursorY+((fontH+3)*menuCursor[0][0])+(4-1));
		
		int sepX = cursorX+(14+contentW-1);
		g.fillTriangle(sepX, cursorY+((fontH+3)*menuCursor[0][0]), (sepX-4),
				cursorY+((fontH+3)*menuCursor[0][0])-(4-1), (sepX-4),
				cursorY+((fontH+3)*menuCursor[0][0])+(4-1));
		
		g.setColor(0xFFD630);
		// Each row shows the label of the option currently chosen in its own group.
		for (int i=0; i<menuGroups.length; i++)
		{
			switch (menuGroups[i][menuCursor[1][i]])
			{
			case 9:
				g.drawString("待命", leftOff, topOff, Graphics.TOP|Graphics.LEFT);
				break;
			case 10:
				g.drawString("待击", leftOff, topOff, Graphics.TOP|Graphics.LEFT);
				break;
			case 5:
				g.drawString("结阵", leftOff, topOff, Graphics.TOP|Graphics.LEFT);
				break;
			case 6:
				g.drawString("解阵", leftOff, topOff, Graphics.TOP|Graphics.LEFT);
				break;
			case 0:
				g.drawString("行军", leftOff, topOff, Graphics.TOP|Graphics.LEFT);
				break;
			case 1:
				g.drawString("戒备", leftOff, topOff, Graphics.TOP|Graphics.LEFT);
				break;
			case 2:
				g.drawString("急行", leftOff, topOff, Graphics.TOP|Graphics.LEFT);
				break;
			case 3:
				g.drawString("攻击", leftOff, topOff, Graphics.TOP|Graphics.LEFT);
				break;
			case 4:
				g.drawString("突击", leftOff, topOff, Graphics.TOP|Graphics.LEFT);
				break;
			default: break;
			}
			topOff+=fontH+3;
		}
	}
	
	private void paintMinimap(Graphics g)
	{
		// The panel's inner area starts at 121,7, the same origin used by updateCursorTarget and
		// centerOn. That keeps the drawn map and cursor aiming in step.
		paintPanel(g, 114, 0, 62, 62, uiImage,
				spriteData2[0], spriteData2[1], spriteData2[2], spriteData2[3],
				spriteData2[4], spriteData2[5], spriteData2[7], spriteData2[6],
				0x6B2008
				);
		
		g.setClip(0, 0, 176, 204);
		g.setColor(0xFAFAFA);//view region
		// World values scale by scale>>10. For example, mapOffsetX 591 with scaleX 64 gives 36,
		// drawn at x 157.
		g.drawRect(((mapOffsetX*scaleX)>>10)+121, ((mapOffsetY*scaleY)>>10)+9-2, (viewWidth*scaleX)>>10, (viewHeight*scaleY)>>10);
		
		if (startX != -1)
		{
			g.setColor(0xFFFFFF);
			// The start tile is marked by a 5-pixel square only when one was found.
			g.fillRect(((startX*scaleX)>>10)+121, ((startY*scaleY)>>10)+9-2, 5, 5);
		}
		
		Unit unit = null;
		g.setColor(0xA8EB34);
		for (int i=0; i<units.length; i++)
		{
			unit = units[i];
			g.fillRect((unit.getCenterX()*scaleX>>10)+121, (unit.getCenterY()*scaleY>>10)+9-2, 2, 2);
		}
		for (int i=0; i<enemies.length; i++)
		{
			// Leaders get their own colour. Every enemy is plotted, whether or not enemyNear is
			// set.
			if ((unit=enemies[i]).leader) g.setColor(0xFF80C0);
			else g.setColor(0xFF0101);
			g.fillRect((unit.getCenterX()*scaleX>>10)+121, (unit.getCenterY()*scaleY>>10)+9-2, 2, 2);
		}
	}
	
	/**
	 * Also draws the command menu and minimap when they are on, then a HUD row with each unit's
	 * status sprite over its portrait. The status sprite steps every 5th tick and the portrait
	 * every 8th.
	 */
	private void paintUnits(Graphics g)
	{
		g.setClip(0, 0, 176, 204);
		
		//draw menu backgrounds
		if (showMenu) paintCommandMenu(g, 0, 0);
		if (showMinimap) paintMinimap(g);
		
		// The row is right-aligned: with sprites 20 pixels wide and three units, it starts at
		// 176-63 = 113.
		int posX = 176-((spriteData1[0][2]+1)*units.length); //uiImageAlt
		int posY = (204-2)-spriteData0[14][3]-2-spriteData1[0][3];
		int offsetX = (spriteData1[0][2]-spriteData0[14][2])>>1;
		int offsetY = posY+spriteData1[0][3]+2;

		for (int i=0; i<units.length; i++)
		{
			units[i].sprite.setPosition(posX, posY);
			if ((frameCount%5)==0) units[i].sprite.nextFrame();
			units[i].sprite.paintFrame(g);

			units[i].appearance.setPosition(posX+offsetX, offsetY);
			if ((frameCount%8)==0) units[i].appearance.nextFrame();
			units[i].appearance.paintFrame(g);
			
			if (units[i].blinking)
			{
				g.setClip(0, 0, 176, 204);
				g.setColor(0xFA0303);
				g.drawRect(posX+offsetX-2, offsetY-2, spriteData0[14][2]+2, spriteData0[14][3]+3);
				g.drawRect(posX+offsetX-1, offsetY-1, spriteData0[14][2]+1, spriteData0[14][3]+1);
			}
			
			posX += spriteData1[0][2]+1;
		}
	}
	
	private void paintSprites(Graphics g)
	{
		g.setClip(0, 0, 176, 204);
		g.setColor(0xFAFAFA);
		
		for (int i=0; i<units.length; i++)
		{
			// Retreating units get a circle of radius stat 4 around their centre. A round rect
			// whose arc equals its size is a circle.
			if (units[i].retreating)
			{
				int radius = units[i].getStat((byte)4);
				g.drawRoundRect(units[i].getCenterX()-mapOffsetX-radius,
						units[i].getCenterY()-mapOffsetY-radius,
						radius<<1, radius<<1, radius<<1, radius<<1);
			}
		}
		
		Unit t;
		//draw sprites that are within camera
		for (int i=0; i<enemies.length; i++)
		{
			// Only sprites whose box overlaps the view are drawn, and enemies also need enemyNear.
			// Enemies go first, so player units appear on top.
			if ((t=enemies[i]).posX+t.width>=mapOffsetX && t.posX<=mapOffsetX+viewWidth
					&& t.posY+t.height>=mapOffsetY && t.posY<=mapOffsetY+viewHeight
					&& enemies[i].enemyNear)
				enemies[i].draw(g);
		}
		for (int i=0; i<units.length; i++)
		{
			if ((t=units[i]).posX+t.width>=mapOffsetX && t.posX<=mapOffsetX+viewWidth
					&& t.posY+t.height>=mapOffsetY && t.posY<=mapOffsetY+viewHeight)
				units[i].draw(g);
		}
	}
	
	/**
	 * Both paint calls also move their entries forward, so effects and projectiles advance only
	 * while state 1 is painted.
	 */
	private void paintBattle(Graphics g)
	{
		paintEffects(g);
		paintProjectiles(g);
	}
	
	/**
	 * state is still 3 while enterState(1) runs, so each repaintNow from setLoadProgress redraws
	 * this screen with the new bar value.
	 */
	private void paintLoading(Graphics g)
	{
		clearGraphics(g, 0);
		paintPanel(g, 0, 0, 176, 204, uiImage,
				spriteData2[0], spriteData2[1], spriteData2[2], spriteData2[3],
				spriteData2[4], spriteData2[5], spriteData2[7], spriteData2[6],
				0x6B2008
				);
		
		g.setColor(0xFFD630);
		g.drawString("读取中...", 88, 62, Graphics.BASELINE|Graphics.HCENTER);
		
		GameUtils.drawHealthBar(g, 0x10828, 0x5A1288, 0x7DE528,
				53, 72, 70, 10, 100, loadProgress);
		
		g.setClip(0, 0, 176, 204);
		g.setColor(0xFFD630);
		titleText.draw(g, textPage, panelX, 102, Graphics.VCENTER|Graphics.HCENTER);
	}
	
	/**
	 * Record 1 holds stage, points, then health, expProgress and level for each unit in units
	 * order. The first addRecord in an empty RMS store gets id 1, which setRecord and getRecord
	 * use afterwards.
	 */
	private void saveGame()
	{
		try {
			saveStore = RecordStore.openRecordStore("Save", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			dos.writeInt(stage);
			dos.writeInt(points);
			for (int i=0; i<units.length; i++)
			{
				dos.writeInt(units[i].health);
				dos.writeInt(units[i].expProgress);
				dos.writeInt(units[i].level);
			}
			
			byte[]data = baos.toByteArray();
			// The first save adds record 1, and every later save overwrites it.
			if (saveStore.getNumRecords()==0)
				saveStore.addRecord(data, 0, data.length);
			else saveStore.setRecord(1, data, 0, data.length);
			// Enables Continue on the main menu.
			hasSave = true;
			
			saveStore.closeRecordStore();
		} catch (RecordStoreException e) {
		} catch (IOException e) {
		}
	}
	
	/**
	 * Health moves between the selected unit and the points pool while left or right is held. Up
	 * and down pick the unit. The right soft key moves on to the next stage.
	 */
	private void handleAllocKey(int key)
	{
		Unit u = units[selectedSlot]; 
		switch (key)
		{
		case 8192:
			// stage is raised before saveGame runs, so the record holds the next stage and
			// Continue resumes there.
			state = 3;
			stage += 1;
			loadProgress=0;
			saveGame();
			enterState((byte)3);
			pendingKey=-1;
			break;
		case 16:
			if (!keyHeld) return;
			// Takes 100 health but always leaves at least 1. Health 150 drops to 50 and adds 100
			// points. Health 60 drops to 1 and adds 59.
			if (u.health>1)
			{
				if (u.health-100>=1)
				{
					u.health -= 100;
					points += 100;
				}
				else
				{
					points += (u.health-1);
					u.health = 1;
				}
			}
			break;
		case 64:
			if (!keyHeld) return;
			// Gives up to 100 health, limited both by the 3000 cap and by the points left. Health
			// 2950 with 500 points rises to 3000 and leaves 450.
			if (u.health<3000 && points>0)
			{
				if (u.health+100<=3000)
				{
					if (points>=100)
					{
						u.health += 100;
						points -= 100;
					}
					else
					{
						u.health += points;
						points = 0;
					}
				}
				else
				{
					if (points>=3000-u.health)
					{
						points -= (3000-u.health);
						u.health = 3000;
					}
					else
					{
						u.health += points;
						points = 0;
					}
				}
			}
			break;
		case 4:
			// The wrap values assume exactly three units.
			--selectedSlot; if (selectedSlot<0) selectedSlot=2;
			pendingKey = -1;
			break;
		case 256:
			++selectedSlot; selectedSlot = selectedSlot % 3;
			pendingKey = -1;
			break;
		}
	}
	
	private void paintAllocation(Graphics g)
	{
		clearGraphics(g, 0);
		paintPanel(g, 0, 0, 176, 204, uiImage,
				spriteData2[0], spriteData2[1], spriteData2[2], spriteData2[3],
				spriteData2[4], spriteData2[5], spriteData2[7], spriteData2[6],
				0x6B2008
				);
		// Pool bar scaled to 6000. Each unit's row shows its table attack and defence plus its
		// level, with health scaled to 3000. Rows are 40 pixels apart.
		GameUtils.drawHealthBar(g, 0x10828, 0x5A1288, 0x7DE528,
				28, 25, 120, 15, 6000, points);
		
		g.setClip(0, 0, 176, 204);
		g.setColor(0x0ABB8F);
		g.drawString("兵力分配", 88, 25-font.getHeight()-2, Graphics.TOP|Graphics.HCENTER);
		
		int statX = 65;
		int statY = 80;
		String s = "   ";
		
		for (int i=0; i<units.length; i++)
		{
			Unit u = units[i];
			int atk = getUnitStat(u.team, u.tier, 0);
			int def = getUnitStat(u.team, u.tier, 1);
			atk += u.level; def += u.level;
			
			u.draw(10, statX, g); g.setClip(0,0,176,204);

			g.setColor(0xFFD630);
			
			g.drawString("攻:"+Integer.toString(atk)+s+"防:"+Integer.toString(def)
					+s+"级: "+Integer.toString(u.level), 48, statY-font.getHeight()-2,
					Graphics.TOP|Graphics.LEFT);
			GameUtils.drawHealthBar(g, 0x10828, 0x5A1288, 0xFA853F,
					55, statY, 90, 10, 3000, u.health);
			
			//selection arrows
			if (selectedSlot==i)
			{
				g.setClip(0,0,176,204);
				int arrowY = statY+4;
				
				g.setColor(-829558);
				g.fillTriangle(43, arrowY, 52, arrowY-4, 52, arrowY+4);
				
				g.setColor(-829558);
				g.fillTriangle(156, arrowY, 147, arrowY-4, 147, arrowY+4);
			}
			
			statX += 40; statY += 40;
		}
	}
	
	private void restoreUnits()
	{
		Unit[] oldUnits = units; int order = 0;
		
		// Runs only from state 15, which checkBattleEnd sets only when stage is not stageCount.
		// stage has not been raised yet, so stageInfo[stage] is the next stage's row.
		switch (stageInfo[stage][6])
		{
		case 0: setupUnits((byte)3); break;
		case 1: setupUnits((byte)2); break;
		case 2: setupUnits((byte)2); break;
		}
		
		for (int i=0; i<units.length; i++)
		{
			units[i].health = -1;
		}
		// Survivors copy into the slot of their tier, matching setupUnits' order: tier 2 to slot
		// 0, tier 0 to slot 1 and tier 1 to slot 2.
		for (int i=0; i<oldUnits.length; i++)
		{
			if (oldUnits[i].tier == 2) order = 0;
			else if (oldUnits[i].tier == 0) order = 1;
			else if (oldUnits[i].tier == 1) order = 2;
			units[order].health = oldUnits[i].health;
			units[order].level = oldUnits[i].level;
			units[order].expProgress = oldUnits[i].expProgress;
		}
		// Slots still marked -1 had no survivor and get 300 health and a default level. For
		// example, if only the tier-0 unit lived with 1200 health, slot 1 gets 1200 and slots 0
		// and 2 get 300. Each unit's maximum is then reset to its current health.
		for (int i=0; i<units.length; i++)
		{
			Unit unit = units[i];
			if (unit.health==-1)
			{
				unit.health = 300;
				unit.level = defaultLevels[i];
				if (unit.level<1) unit.level=1;
			}
			unit.maxHealth = unit.health;
		}
		// Each won stage adds 3000 to the pool the allocation screen hands out.
		points += 3000;
	}
	
	private void paintLogo(Graphics g)
	{
		clearGraphics(g, 0xFFFFFF);
		
		// Centres the current logo on a white screen.
		GameUtils.drawImageClipped(g, logoImages[logoIndex], (176-logoImages[logoIndex].getWidth())>>1,
				(204-logoImages[logoIndex].getHeight())>>1, 0, 0, logoImages[logoIndex].getWidth(), logoImages[logoIndex].getHeight());
		
		//overlay the fourth image on the second logo
		if (logoIndex==1)
		{
			// On the second logo, the fourth image is drawn on top at the corner.
			GameUtils.drawImageClipped(g, logoImages[3], 0, 0, 0, 0,
					logoImages[3].getWidth(), logoImages[3].getHeight());
		}
	}
	
	private void paintTitle(Graphics g)
	{
		clearGraphics(g, 0);
		
		GameUtils.drawImageClipped(g, logoImage, 0, 0, 0, 0, logoImage.getWidth(), logoImage.getHeight());
		
		// paint runs about ten times a second, so the prompt flips roughly every half second.
		if ((frameCount%5)==0) blinkOn=!blinkOn;
		if (blinkOn)
		{
			g.setClip(0, 0, 176, 204);
			g.setColor(0xFFFFFF);
			g.drawString("按任意键进入", 88, 153, Graphics.BASELINE|Graphics.HCENTER);
		}
	}
	
	private void handlePauseMenu()
	{
		switch (pendingKey)
		{
		case 4:
			menuIndex--;
			if (menuIndex<0) menuIndex = pauseMenuItems.length-1;
			pendingKey = -1; return;
		case 256:
			menuIndex = ++menuIndex % pauseMenuItems.length;
			pendingKey = -1; return;
		case 32:
		case 8192:
			// Item 1 resumes play. Item 98 reloads the menu assets and opens the main menu. Item
			// 99 opens sound with menuSub 1, so Back returns here.
			switch (pauseMenuItems[menuIndex])
			{
			case 1: state = 1; break;
			case 98:
				menuIndex = 0; enterState((byte)8); state = 8; break;
			case 99: menuSub=1; state = 16; break;//sound
			}
			pendingKey = -1; break;
		case 4096: //back to game
			// The left soft key also resumes play.
			state = 1; pendingKey = -1; return;
		}
	}
	
	private void handleHelpMenu()
	{
		switch (pendingKey)
		{
		case 4:
			menuIndex--;
			if (menuIndex<0) menuIndex = helpMenuItems.length-1;
			pendingKey = -1; return;
		case 256:
			menuIndex = ++menuIndex % helpMenuItems.length;
			pendingKey = -1; return;
		case 8192:
		case 32:
			switch (helpMenuItems[menuIndex])
			{
			// Each help entry loads a different word.txt section, laid out and shown in state 10.
			case 5: textBox.load("/word.txt", 6); break;
			case 6: textBox.load("/word.txt", 7); break;
			case 7: textBox.load("/word.txt", 8); break;
			case 8: textBox.load("/word.txt", 2); break;
			}
			textBox.layout(font, Graphics.HCENTER, panelWidth, panelHeight);
			textPage = 1;textPageCount=textBox.pageCount;state = 10;
			pendingKey = -1; break;
		case 4096: //back to main
			// Index 3 of mainMenuItems is Help, so the main menu cursor returns to the entry that
			// opened this menu.
			textBox.clear(); menuIndex = 3; //help index
			state = 8; pendingKey = -1; return;
		}
	}
	
	private void handleMainMenu()
	{
		switch (pendingKey)
		{
		case 4:
			menuIndex--;
			if (menuIndex<0) menuIndex = mainMenuItems.length-1;
			pendingKey = -1; return;
		case 256:
			menuIndex = ++menuIndex % mainMenuItems.length;
			pendingKey = -1; return;
		case 8192:
		case 32:
			switch (mainMenuItems[menuIndex])
			{
			// A new game starts at stage 1 with no points and goes through the loading state.
			case 0: stage=1;
				menuIndex=0; newGameFlag = true; points=0;
				state = 3; enterState((byte)3); break;
			// Reads only the stage here. Both flags are set, so the stage load builds fresh units
			// and then overwrites points and their stats from the same record.
			case 1: //load continue
				if (hasSave)
				{
					try {
						saveStore = RecordStore.openRecordStore("Save", true);
						if (saveStore.getNumRecords()!=0)
						{
							byte[]data=saveStore.getRecord(1);
							DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
							stage = in.readInt();//stage
						}
						saveStore.closeRecordStore();
					} catch (RecordStoreException e) {
					} catch (IOException e) {
					}
					newGameFlag = true; loadSaveFlag = true;
					state = 3; enterState((byte)3);
				} break;
			case 2: menuIndex=0; state = 9; break;//help
			case 3: //about
				textBox.load("/word.txt", 1);
				textBox.layout(font, Graphics.HCENTER, panelWidth, panelHeight);
				textPage = 1;textPageCount=textBox.pageCount;
				state = 11; break;
			case 99: menuSub=0; state = 16; break;//sound
			// Ending the loop after this tick lets run() call notifyDestroyed.
			case 4: running=false; break;
			}
			pendingKey = -1; break;
		}
	}
	
	private void paintHelpMenu(Graphics g)
	{
		clearGraphics(g, 0);
		paintPanel(g, 0, 0, 176, 204, uiImage,
				spriteData2[0], spriteData2[1], spriteData2[2], spriteData2[3],
				spriteData2[4], spriteData2[5], spriteData2[7], spriteData2[6],
				0x6B2008
				);
		
		g.setClip(0, 0, 176, 204);
		g.setColor(0xFFD630);
		
		int fontH = font.getHeight();
		// Centres the item block vertically: space = n*fontH + (n-1)*3, and the first baseline
		// sits half a line below the block's top. Four items with fontH 12 give space 57 and y 79.
		int space = helpMenuItems.length*fontH+(helpMenuItems.length-1)*3;
		int y = ((204-space)>>1)+(fontH>>1);
		int cursorY = y;

		for (int i=0; i<helpMenuItems.length; i++)
		{
			switch (helpMenuItems[i])
			{
			case 5: g.drawString("游戏简介", 88, y, Graphics.HCENTER|Graphics.BASELINE); break;
			case 6: g.drawString("玩法指南", 88, y, Graphics.HCENTER|Graphics.BASELINE); break;
			case 7: g.drawString("操作说明", 88, y, Graphics.HCENTER|Graphics.BASELINE); break;
			case 8: g.drawString("制作组", 88, y, Graphics.HCENTER|Graphics.BASELINE); break;
			}
			
			y += fontH+3;
		}
		
		// The arrow is placed from the width of the first label, and moves down fontH+3 per index.
		int cursorPoint = 88-(font.stringWidth("游戏简介")>>1)-5;
		cursorY += (menuIndex)*(fontH+3)-(fontH>>1);
		g.setColor(0xFF5500);
		g.fillTriangle(cursorPoint, cursorY, cursorPoint-4, cursorY-4, cursorPoint-4, cursorY+4);
	}
	
	private void paintMainMenu(Graphics g)
	{
		clearGraphics(g, 0);
		paintPanel(g, 0, 0, 176, 204, uiImage,
				spriteData2[0], spriteData2[1], spriteData2[2], spriteData2[3],
				spriteData2[4], spriteData2[5], spriteData2[7], spriteData2[6],
				0x6B2008
				);
		
		g.setClip(0, 0, 176, 204);
		g.setColor(0xFFD630);
		
		int fontH = font.getHeight();
		int space = mainMenuItems.length*fontH+(mainMenuItems.length-1)*3;
		int y = ((204-space)>>1)+(fontH>>1);
		int cursorY = y;

		for (int i=0; i<mainMenuItems.length; i++)
		{
			switch (mainMenuItems[i])
			{
			case 0: g.drawString("开始", 88, y, Graphics.HCENTER|Graphics.BASELINE); break;
			case 2: g.drawString("帮助", 88, y, Graphics.HCENTER|Graphics.BASELINE); break;
			case 3: g.drawString("关于", 88, y, Graphics.HCENTER|Graphics.BASELINE); break;
			case 4: g.drawString("退出", 88, y, Graphics.HCENTER|Graphics.BASELINE); break;
			case 1: //grey out continue without a save
				// Continue is grey without a save, and the normal colour is restored for the rows
				// after it.
				if (!hasSave) { g.setColor(0xA8A8A8); }
				g.drawString("继续", 88, y, Graphics.HCENTER|Graphics.BASELINE);
				g.setColor(0xFFD630); break;
			case 99: g.drawString("设置", 88, y, Graphics.HCENTER|Graphics.BASELINE); break;
			}
			
			y += fontH+3;
		}
		
		int cursorPoint = 88-(font.stringWidth("开始")>>1)-5;
		cursorY += (menuIndex)*(fontH+3)-(fontH>>1);
		g.setColor(0xFF5500);
		g.fillTriangle(cursorPoint, cursorY, cursorPoint-4, cursorY-4, cursorPoint-4, cursorY+4);
	}
	
	private void paintPauseMenu(Graphics g)
	{
		paintPanel(g, 38, 57, 100, 90, uiImage,
				spriteData2[0], spriteData2[1], spriteData2[2], spriteData2[3],
				spriteData2[4], spriteData2[5], spriteData2[7], spriteData2[6],
				0x6B2008
				);
		
		g.setClip(0, 0, 176, 204);
		g.setColor(0xFFD630);
		
		int fontH = font.getHeight();
		int space = pauseMenuItems.length*fontH+(pauseMenuItems.length-1)*3;
		// The extra 3 pixels move the block lower inside the pause panel.
		int y = ((204-space)>>1)+(fontH>>1)+3;
		int cursorY = y;

		for (int i=0; i<pauseMenuItems.length; i++)
		{
			switch (pauseMenuItems[i])
			{
			case 1: g.drawString("继续", 88, y, Graphics.HCENTER|Graphics.BASELINE); break;
			case 98: g.drawString("主菜单", 88, y, Graphics.HCENTER|Graphics.BASELINE); break;
			case 99: g.drawString("设置", 88, y, Graphics.HCENTER|Graphics.BASELINE); break;
			}
			
			y += fontH+3;
		}
		
		int cursorPoint = 88-(font.stringWidth("主菜单")>>1)-5;
		cursorY += (menuIndex)*(fontH+3)-(fontH>>1);
		g.setColor(0xFF5500);
		g.fillTriangle(cursorPoint, cursorY, cursorPoint-4, cursorY-4, cursorPoint-4, cursorY+4);
	}
	
	private void paintResult(Graphics g)
	{
		clearGraphics(g, 0);
		paintPanel(g, 0, 0, 176, 204, uiImage,
				spriteData2[0], spriteData2[1], spriteData2[2], spriteData2[3],
				spriteData2[4], spriteData2[5], spriteData2[7], spriteData2[6],
				0x6B2008
				);
		
		g.setClip(0, 0, 176, 204);
		g.setColor(0xFFD630);
		
		// Draws the text for lost (13), game complete (14) or stage complete (15).
		if (state==14)
		{
			g.drawString("游戏胜利", 88, 102, Graphics.BASELINE|Graphics.HCENTER); return;
		}
		if (state==13)
		{
			g.drawString("游戏失败", 88, 102, Graphics.BASELINE|Graphics.HCENTER); return;
		}
		if (state==15)
		{
			g.drawString("消灭敌方主力!", 88, 102-font.getHeight()-3, Graphics.TOP|Graphics.HCENTER);
			g.drawString("任务完成", 88, 102, Graphics.TOP|Graphics.HCENTER);
		}
	}
	
	public final void paint(Graphics g)
	{
		// The font is set before the ready check, so text measured during painting always uses it.
		g.setFont(font);
		if (!ready) return;
		
		switch (state)
		{
		case 1: //in game (middle)
			// Layers in order: map, sprites, effects and projectiles, HUD and menus, cursor.
			paintMapView(g, 0, 0);
			paintSprites(g);
			paintBattle(g);
			paintUnits(g);
			
			//draw cursor last so that it is at the top (also for clipping)
			paintCursor(g);
			return;
		case 3: //LEVEL_END showing chapter/loading
			paintLoading(g);
			break;
		case 4://MESSAGE
		case 14: //game win (completed)
			paintText(g);
			break;
		case 5: //STAT_ALLOC
			paintAllocation(g);
			return;
		case 6: //intro splash
			paintLogo(g);
			return;
		case 7: //title
			paintTitle(g);
			return;
		case 8: //main menu
			paintMainMenu(g);
			return;
		case 9: //help menu
			paintHelpMenu(g);
			return;
		case 10: //help text page
		case 11: //about
			paintTextPage(g);
			return;
		case 12: //pausemenu
			paintMapView(g, 0, 0);
			paintPauseMenu(g);
			return;
		case 13: //game over
		case 15: //stage complete
			paintResult(g);
			return;
		case 16: //sound
			paintSoundMenu(g);
			return;
		}
	}
	
	private void updateUnits()
	{
		// Player units update before enemies on every tick.
		for (int i=0; i<units.length; i++)
			units[i].update();
		for (int i=0; i<enemies.length; i++)
			enemies[i].update();
	}
	
	private void handleMapInput(int key)
	{
		int level_width = map.getWidth(map.specialIndex)-1;
		int level_height = map.getHeight(map.specialIndex)-1;
		
		switch (key)
		{
		// 0 selects the whole party.
		case 1:
			for (int i=0; i<units.length; i++)
				units[i].blinking = true;
			selectedUnit = -2; //party
			pendingKey = -1; break;
		case 2:
			// Keys handled here reset pendingKey, so the following handleInput sees -1 and does
			// nothing. Direction and OK keys pass through unchanged.
			showMenu = !showMenu; pendingKey = -1; return;
		case 8://select individual units
			// From no selection or the party, 3 selects unit 0. From a single unit it steps to the
			// next and wraps around.
			if (selectedUnit == -1 || selectedUnit == -2)//party
			{ for (int i=0; i<units.length; i++) units[i].blinking = false;
			units[0].blinking = true; //select first unit
			selectedUnit = 0; }
			else
			{ units[selectedUnit].blinking = false;
			selectedUnit = ++selectedUnit % units.length;
			units[selectedUnit].blinking = true; }
			pendingKey = -1; return;
		case 128:
			showMinimap = !showMinimap; pendingKey = -1; return;
		case 512:
			// pendingKey stays set, so the view keeps following the unit while 9 is held.
			// Releasing 9 clears showStats in keyReleased.
			if (keyHeld)
			{
				if (selectedUnit != -1)
				{
					Unit unit;
					if (selectedUnit==-2)
					{
						unit = units[0];
						// With the party selected, the view follows unit 0, and its stats show
						// only if it is the only unit.
						if (units.length==1) unit.showStats = true;
					}
					else
					{
						unit = units[selectedUnit];
						unit.showStats = true;
					}
					int wcx = unit.getCenterX();
					int wcy = unit.getCenterY();

					//centers map on unit
					if (wcx<=(viewWidth>>1)) mapOffsetX = 0;
					else if (wcx>=level_width-(viewWidth>>1)) mapOffsetX = level_width-viewWidth;
					else mapOffsetX = wcx-(viewWidth>>1);
					
					if (wcy<=(viewHeight>>1)) mapOffsetY = 0;
					else if (wcy>=level_height-(viewHeight>>1)) mapOffsetY = level_height-viewHeight;
					else mapOffsetY = wcy-(viewHeight>>1);
				}
			}
			break;
		case 1024:
			// Each unit's flag flips on its own, so mixed settings stay mixed.
			for (int i=0; i<units.length; i++)
				units[i].retreating = !units[i].retreating;
			pendingKey = -1;return;
		case 2048://force pause
			state = 12;
			pendingKey = -1; return;
		// The left soft key is left pending here, and handleInput has no case for it.
		case 4096:
			return;
		case 8192: //pause menu
			state = 12;
			pendingKey = -1; return;
		}
	}
	
	private void checkBattleEnd()
	{
		// The battle is won once no enemy has leader set and every effect slot is free, so the
		// last hit effects finish playing before the result screen. The game is lost only when
		// units is empty.
		boolean enemiesDead = true;
		int effectsDone = 0;
		
		// leader is set on enemies[0] in spawnEnemies. The stage ends only when no enemy has leader
		// set, whatever the other enemies are doing.
		for (int i=0; i<enemies.length; i++)
		{
			if (enemies[i].leader)//leader still alive
			{ enemiesDead = false; break; }
		}
		
		// A zero in column 0 marks a free slot.
		for (int i=0; i<effects.length; i++)
		{
			if (effects[i][0] == 0) effectsDone++;
		}
		
		if (enemiesDead && effectsDone==effects.length)
		{
			// On the last stage the closing text loads and state 14 shows it. Otherwise state 15
			// leads to restoreUnits and allocation.
			if (stage==stageCount) //last stage
			{
				textBox.clear();
				textBox.load("/word.txt", 5, "100");
				textBox.layout(font, Graphics.LEFT, panelWidth, panelHeight);
				textPage = 1;
				
				state = 14;
				return;
			}
			state = 15; //leader dead
		}
		else if (units.length==0) state = 13;
	}
	
	private void paintText(Graphics g)
	{
		clearGraphics(g, 0);
		paintPanel(g, 0, 0, 176, 204, uiImage,
				spriteData2[0], spriteData2[1], spriteData2[2], spriteData2[3],
				spriteData2[4], spriteData2[5], spriteData2[7], spriteData2[6],
				0x6B2008
				);
		
		g.setColor(0x00FF00);
		// Draws the current page at the panel's top-left, left-aligned.
		textBox.draw(g, textPage, panelX, panelY, Graphics.LEFT);
	}
	
	private void paintTextPage(Graphics g)
	{
		clearGraphics(g, 0);
		paintPanel(g, 0, 0, 176, 204, uiImage,
				spriteData2[0], spriteData2[1], spriteData2[2], spriteData2[3],
				spriteData2[4], spriteData2[5], spriteData2[7], spriteData2[6],
				0x6B2008
				);
		
		g.setColor(0x00FF00);
		textBox.draw(g, textPage, panelX, panelY, Graphics.VCENTER|Graphics.HCENTER);
	}
	
	private void handleTextAdvance()
	{
		switch (pendingKey)
		{
		case 32:
		case 8192:
			// The case falls through to the return. updateState also closes the message when
			// textBox reports that it is done.
			textBox.clear(); state = 1; pendingKey = -1;
		default: return;
		}
	}
	
	private void handleTextScroll()
	{
		switch (pendingKey)
		{
		case 4:
			// Pages run from 1 to textPageCount, and the clamp keeps them there at both ends.
			textPage = textPage-1>0 ? textPage-1 : 1;
			pendingKey = -1; return;
		case 256:
			textPage = textPage+1>textPageCount ? textPageCount : textPage+1;
			pendingKey = -1; return;
		case 4096:
			textBox.clear();
			state = 8; pendingKey = -1; return;
		}
	}
	
	private void handleHelpTextScroll()
	{
		switch (pendingKey)
		{
		case 4:
			textPage = textPage-1>0 ? textPage-1 : 1;
			pendingKey = -1; return;
		case 256:
			textPage = textPage+1>textPageCount ? textPageCount : textPage+1;
			pendingKey = -1; return;
		case 4096:
			textBox.clear();
			state = 9; pendingKey = -1; return;
		}
	}
	
	private void handleResult()
	{
		switch (pendingKey)
		{
		case 32:
		case 8192:
			// A win rebuilds the units for the next stage and opens allocation. A loss or a
			// finished game returns to the main menu.
			if (state==15) { restoreUnits(); state = 5; } //win
			else if (state==13) state = 8;//lose redirect
			else if (state==14) { state = 8; textBox.clear(); }//game complete
			pendingKey = -1; return;
		}
	}
	
	private void paintSoundMenu(Graphics g)
	{
		clearGraphics(g, 0);
		paintPanel(g, 0, 0, 176, 204, uiImage,
				spriteData2[0], spriteData2[1], spriteData2[2], spriteData2[3],
				spriteData2[4], spriteData2[5], spriteData2[7], spriteData2[6],
				0x6B2008
				);
		
		int y = 20;
		// The whole line's width centres it. Each later part moves right by the width of the part
		// drawn before it.
		int cx = 176-font.stringWidth("音乐  开 / 关");
		cx = cx>>1;
		
		g.setClip(0, 0, 176, 204);
		g.setColor(0xFFD630);
		g.drawString("音乐   ", cx, y, Graphics.TOP|Graphics.LEFT);
		
		cx += font.stringWidth("音乐  ");
		// The active choice is drawn yellow and the other grey.
		if (musicOn) g.setColor(0xFFD630);
		else g.setColor(0xA8A8A8);
		g.drawString("开", cx, y, Graphics.TOP|Graphics.LEFT);
		
		cx += font.stringWidth("开");
		g.setColor(0xFFD630);
		g.drawString(" / ", cx, y, Graphics.TOP|Graphics.LEFT);
		
		cx += font.stringWidth(" / ");
		if (musicOn) g.setColor(0xA8A8A8);
		else g.setColor(0xFFD630);
		g.drawString("关", cx, y, Graphics.TOP|Graphics.LEFT);
	}
	
	private void handleSoundToggle()
	{
		switch(pendingKey)
		{
		case 16:
			// Left turns music on and right turns it off, and the player changes at once.
			if (!musicOn)
			{
				musicOn = true; setMusicPlaying(musicOn);
			}
			pendingKey = -1; break;
		case 64:
			if (musicOn)
			{
				musicOn = false; setMusicPlaying(musicOn);
			}
			pendingKey = -1; break;
		case 4096:
			// Back goes to the main menu when menuSub is 0, and to pause otherwise.
			if (menuSub==0) state = 8;
			else state = 12;
			pendingKey = -1; break;
		}
	}
	
	private void updateState()
	{
		switch(state)
		{
		case 1: //in game
			// The order each tick is global keys, then cursor or menu keys, then unit updates,
			// then the end check.
			handleMapInput(pendingKey);
			handleInput();
			updateUnits();
			checkBattleEnd();
			break;
		case 3: //LEVEL_END, loading
			// The whole stage loads inside this tick. The state then moves to 4 for the stage
			// message.
			enterState((byte)1);//start in-game
			state = 4;
			break;
		case 4://MESSAGE
			handleTextAdvance();
			// Leaves the message when textBox reports done, even without a key press.
			if (textBox.isDone()) { textBox.clear(); state = 1; }
			break;
		case 5: handleAllocKey(pendingKey); break;//ALLOCATION
		case 6: //show logo for # ms
			// Shows logos 0 to 2, blocking the loop thread for splashDelay each. At 3000 ms that
			// is nine seconds before the title.
			for (int i=0; i<logoImages.length-1; i++)
			{
				logoIndex = i;
				repaintNow();
				try {
					Thread.sleep(splashDelay);
				} catch (Exception e) { }
			}
			enterState((byte)7); //remove logo
			state = 7;
			pendingKey = -1;
			
			//prepare music and configurations
			try {
				// The MIDI player is realized and prefetched once here. setLoopCount(-1) makes it
				// repeat without end, and it starts only if musicOn is true.
				musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music.mid"),
				"audio/midi");
				musicPlayer.realize();
				musicPlayer.prefetch();
				VolumeControl vc = (VolumeControl)musicPlayer.getControl("VolumeControl");
				vc.setLevel(musicVolume);
				musicPlayer.setLoopCount(-1);
				setMusicPlaying(musicOn);
			} catch (IOException e) {
			} catch (MediaException e) {
			}
			break;
		// Any mapped key leaves the title. Unmapped keys give -1 and are ignored.
		case 7: //title
			//press any button to enter 8
			if (pendingKey!=-1) { enterState((byte)8); state = 8; pendingKey=-1; break; }
			break;
		case 8: //menu
			handleMainMenu();
			break;
		case 9: //help menu
			handleHelpMenu();
			break;
		case 10: //help text page
			handleHelpTextScroll();
			break;
		case 11: //about
			handleTextScroll();
			break;
		case 12: //pause
			handlePauseMenu();
			break;
		case 13: //lost
		case 15: //completed one level
			handleResult();
			break;
		case 14: //game win
			handleResult();
			if (textBox.isDone()) { textBox.clear(); state = 8; }
			break;
		case 16: //sound
			handleSoundToggle(); //same screen with different subkey
			break;
		}
	}
	
	public final void run()
	{
		while (running)
		{
			// One tick updates, then paints, then sleeps out the rest of 100 ms. A 30 ms tick
			// sleeps 70 ms, and a tick longer than 100 ms runs straight into the next.
			frameStart = System.currentTimeMillis();
			frameCount += 1;
			
			//handle common input here
			updateState();
			repaintNow();
			//frame duration before idle
			frameTime = System.currentTimeMillis()-frameStart;
			
			//10fps baseline
			if (frameTime < 100) {
				try {
					Thread.sleep(100 - frameTime);
					lastPaintTime += (100 - frameTime);
				} catch (InterruptedException ex) {}
			}
		}
		
		midlet.notifyDestroyed();
	}
	
	private void repaintNow()
	{
		// serviceRepaints waits for paint to finish, so the loop never starts its next update
		// while a paint is still running.
		repaint(); serviceRepaints();
		lastPaintTime = System.currentTimeMillis();
	}
	
	private static void clearGraphics(Graphics g, int color)
	{
		// Resets the clip first so the fill covers the whole screen whatever clip the last drawing
		// left.
		g.setClip(0, 0, 176, 204);
		g.setColor(color);
		g.fillRect(0, 0, 176, 204);
	}
	/*****************************************CLASS BODY****************************************/

	public final void keyPressed(int keyCode)
	{
		// Runs on the event thread. The newest press overwrites any key the loop has not used yet.
		pendingKey = mapKeyCode(keyCode);
		keyHeld = true;
	}
	
	public final void keyReleased(int keyCode)
	{
		// Clearing keyHeld stops the repeating cases. pendingKey keeps its value.
		keyHeld = false;
		
		switch (keyCode)
		{
		case Canvas.KEY_NUM9:
			// Releasing 9 hides the stats shown by the 512 centring key.
			if (state==1) { for (int i=0; i<units.length; i++) units[i].showStats = false; return; }
		}
	}
	
	public final void showNotify()
	{
		setMusicPlaying(true); pendingKey = -1;
		// Showing or hiding the canvas during play both switch to pause, so play resumes only
		// through the pause menu. Music restarts only if musicOn is set.
		if (state==1) state = 12; //only pause if playing
	}
	public final void hideNotify()
	{
		// Stops music when the canvas is hidden.
		setMusicPlaying(false); pendingKey=-1;
		if (state==1) state = 12; //only pause if playing
	}
	private short mapKeyCode(int keyCode)
	{
		// Returns one bit per action: 0→1, 1→2, 2 or UP→4, 3→8, 4 or LEFT→16, 5 or FIRE→32, 6 or
		// RIGHT→64, 7→128, 8 or DOWN→256, 9→512, star→1024, pound→2048. Digit constants are tested
		// first, so a raw code equal to a digit maps to that digit's bit.
		int gameAction = getGameAction(keyCode);
		
		if (keyCode==Canvas.KEY_NUM0) return 1;
		if (keyCode==Canvas.KEY_NUM1) return 2;
		if (keyCode==Canvas.KEY_NUM2 || gameAction==Canvas.UP) return 4;
		if (keyCode==Canvas.KEY_NUM3) return 8;
		if (keyCode==Canvas.KEY_NUM4 || gameAction==Canvas.LEFT) return 16;
		if (keyCode==Canvas.KEY_NUM5 || gameAction==Canvas.FIRE) return 32;
		if (keyCode==Canvas.KEY_NUM6 || gameAction==Canvas.RIGHT) return 64;
		if (keyCode==Canvas.KEY_NUM7) return 128;
		if (keyCode==Canvas.KEY_NUM8 || gameAction==Canvas.DOWN) return 256;
		if (keyCode==Canvas.KEY_NUM9) return 512;
		
		if (keyCode==Canvas.KEY_STAR) return 1024;
		if (keyCode==Canvas.KEY_POUND) return 2048;
		
		// Soft keys are checked last. A code that matches nothing returns -1, the no-key value.
		for (int i=0; i<softKeysLeft.length; i++)
		{
			if (keyCode==softKeysLeft[i])
			{
				return 4096;
			}
		}
		for (int i=0; i<softKeysRight.length; i++)
		{
			if (keyCode==softKeysRight[i])
			{
				return 8192;
			}
		}
		return -1;
	}
	
	///////PROJECTILES///////
	public int[][]projectiles = new int[10][7];
	//active/currx/curry/destx/desty/targetside/damage
	public final boolean addProjectile(int fromX, int fromY, int toX, int toY, int targetSide, int damage)
	{
		// Takes the first slot whose column 0 is 0. When all 10 are busy it returns false and the
		// shot is not added.
		for (int i=0; i<projectiles.length; i++)
		{
			if (projectiles[i][0] == 0)
			{
				projectiles[i][0] = 1;
				projectiles[i][1] = fromX;
				projectiles[i][2] = fromY;
				projectiles[i][3] = toX;
				projectiles[i][4] = toY;
				projectiles[i][5] = targetSide;
				projectiles[i][6] = damage;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 2 aims at player units and 1 at enemies.
	 */
	private static int getTargetSide(int projData[])
	{
		return projData[5];
	}
	private static int getDamage(int projData[])
	{
		return projData[6];
	}

	private void paintProjectiles(Graphics g)
	{
		// Moves each active projectile and then draws it as a short line, so motion happens only
		// while the game screen is painted.
		g.setClip(0, 0, 176, 204);
		g.setColor(0xFFFFFF);
		
		int x = 0, y = 0;
		for (int i=0; i<projectiles.length; i++)
		{
			int[]pd = projectiles[i];
			if (pd[0] == 1)
			{
				// Ratios are direction components in fixed point with 10 fraction bits, so 1024 is
				// a whole step.
				int ratioY = GameUtils.getRatio(pd[1], pd[2], pd[3], pd[4], 1);
				int ratioX = GameUtils.getRatio(pd[1], pd[2], pd[3], pd[4], 2);
				byte dir = GameUtils.getDirection(pd[1], pd[2], pd[3], pd[4]);
				int dist = GameUtils.getDistance(pd[1], pd[2], pd[3], pd[4]);
				int temp = 0;
				int stepX, stepY;
				
				// Farther than 6 pixels away, it moves 6 pixels along one of four quadrants.
				// Direction 20 is +x −y, 21 is −x −y, 22 is −x +y and 23 is +x +y. Any other
				// direction leaves it in place.
				if (dist>6)
				{
					// A nonzero part below one pixel rounds up to 1, so near-axis shots still move
					// on both axes.
					temp = 6*ratioX; stepX = temp !=0 && temp<1024 ? 1 : temp>>10;
					temp = 6*ratioY; stepY = temp !=0 && temp<1024 ? 1 : temp>>10;
					switch (dir)
					{
					case 20: pd[1] += stepX; pd[2] -= stepY; break;
					case 21: pd[1] -= stepX; pd[2] -= stepY; break;
					case 22: pd[1] -= stepX; pd[2] += stepY; break;
					case 23: pd[1] += stepX; pd[2] += stepY; break;
					}
				}
				else
				{
					// Within 6 pixels, the projectile jumps onto the target point, and the next
					// frame, at distance 0, resolves the hit.
					if (dist == 0)//arrived: final update
					{
						switch (getTargetSide(pd))
						{
						case 1://enemy
						case 2://player
							// Only the first unit whose box holds the point is hit.
							Unit[]targets = getTargetSide(pd)==2 ? units : enemies;
							for (int j=0; j<targets.length; j++)
							{
								Unit t = targets[j];
								if (GameUtils.intersects(pd[1], pd[2], 1, 1,
										t.posX, t.posY, t.width, t.height))
								{
									//reduce health
									if (t.tier==2)
										t.health -= (getDamage(pd)*1178>>10);
									else t.health -= getDamage(pd);
									// Tier-2 units take damage*1178>>10, so 100 damage becomes
									// 115. Units left alive get one-shot effect 14 just below
									// their centre.
									if (t.health>0)
										addEffect(t.getCenterX(), t.getCenterY()+8, 14);
									break;
								}
							}
							break;
						}
						// The slot frees whether or not anything was hit.
						pd[0] = 0; continue;
					}
					
					pd[1] = pd[3]; pd[2] = pd[4];
				}
				
				// The trail points 5 pixels ahead along the same quadrant.
				temp = 5*ratioX; stepX = temp !=0 && temp<1024 ? 1 : temp>>10;
				temp = 5*ratioY; stepY = temp !=0 && temp<1024 ? 1 : temp>>10;
				switch (dir)
				{
				case 20: x = pd[1]+stepX; y = pd[2]-stepY; break;
				case 21: x = pd[1]-stepX; y = pd[2]-stepY; break;
				case 22: x = pd[1]-stepX; y = pd[2]+stepY; break;
				case 23: x = pd[1]+stepX; y = pd[2]+stepY; break;
				}
				
				g.drawLine(pd[1]-mapOffsetX, pd[2]-mapOffsetY, x-mapOffsetX, y-mapOffsetY);
			}
		}
	}
	
	///////EFFECTS///////
	public int[][]effects = new int[10][5];
	//active/x/y/gfxType/frame
	public final boolean addEffect(int x, int y, int gfxType)
	{
		// Takes the first free slot and returns false when all 10 are used.
		for (int i=0; i<effects.length; i++)
		{
			if (effects[i][0] == 0)
			{
				effects[i][0] = 1;
				effects[i][1] = x;
				effects[i][2] = y;
				effects[i][3] = gfxType;
				// Types 8 and 13 count 30 frames down, and type 14 starts at frame 0 and plays its
				// frames once.
				switch (effects[i][3])
				{
				case 8:
					effects[i][4] = 30;//duration
					break;
				case 13:
					effects[i][4] = 30;
					break;
				case 14:
					effects[i][4] = 0;
					break;
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * One flag is shared by every burn effect, so several active ones flip it for each other.
	 */
	public boolean flickerOn;
	private void paintEffects(Graphics g)
	{
		int[]ei = null;
		for (int i=0; i<effects.length; i++)
		{
			if ((ei=effects[i])[0] == 1)//has effect
			{
				switch (ei[3])
				{
				//pulsating burn effect
				case 8:
				case 13:
					// The slot frees when the count reaches 0. While it runs, frame 0 of set ei[3]
					// is drawn only on flicker-on frames, and the flag flips whenever the count is
					// a multiple of 3.
					if ((--ei[4])>0)
					{
						if (ei[4]%3==0) flickerOn = !flickerOn;
						if (flickerOn)
							unitSprites.draw(ei[1]-mapOffsetX, ei[2]-mapOffsetY, g, ei[3], 0);
					}
					else ei[0] = 0;
					break;
				case 14://oneshot
					// The last frame is drawn once and the slot then frees. A four-frame set draws
					// frames 0 to 3 over four paints.
					if (unitSprites.frameData[ei[3]].length-1 == ei[4])//lastframe
					{
						unitSprites.draw(ei[1]-mapOffsetX, ei[2]-mapOffsetY, g, ei[3], ei[4]);
						ei[0] = 0;
					}
					else
					{
						unitSprites.draw(ei[1]-mapOffsetX, ei[2]-mapOffsetY, g, ei[3], ei[4]);
						ei[4] = ++ei[4] % unitSprites.frameData[ei[3]].length;
					}
					break;
				}
			}
		}
	}
	
}
