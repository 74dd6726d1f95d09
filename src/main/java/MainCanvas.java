/*
 * Runs the game's full-screen menu shell on one MIDP canvas: a splash and title sequence, a main
 * menu, sound and speed settings, help pages, a records screen, an about screen, mode selection
 * and small text dialogs, while play is drawn and driven by GameCanvas and the shop by ShopCanvas.
 * A thread started by the constructor loops in run, painting synchronously and then sleeping for a
 * delay picked from currentScreen, the GameCanvas actionState and speedLevel. paint and keyPressed
 * both dispatch on currentScreen, and setScreen changes it while loading that screen's images and
 * shifting prevScreen and lastScreen. Most screen exits go through a four-stage black-bar fade
 * driven by fadeStep and fadeDirection during painting. Settings and game progress persist as one
 * 68-byte record in the record store "is", written by saveGame and read by loadGame, and sounds
 * come from a single MIDI Player.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * GameCanvas and ShopCanvas are both constructed with this canvas; actionState and savedAction
 * hold GameCanvas STATE_ values, while currentScreen holds one of the SCREEN_ bytes below.
 */
class MainCanvas extends Canvas implements Runnable
  {
    /**
     * Used for display.setCurrent when returning to this canvas and for notifyDestroyed once run
     * ends.
     */
    public Domino midlet;
    /**
     * Draws and handles keys for SCREEN_GAME; its fields are also read and written directly by
     * loadGame, saveGame, paintRecords and the new-game reset in handleDialogKey.
     */
    public GameCanvas gameCanvas;
    /**
     * Paints and handles keys for the shop item and shop result screens; setScreen rebuilds it if
     * it has been cleared.
     */
    public ShopCanvas shopPanel;
    /**
     * Started at the end of the constructor; runs run until stopped becomes true.
     */
    Thread thread;
    Display display;
    /**
     * Taken from each new player in playMusic to set its volume.
     */
    private VolumeControl volumeControl;
    Runtime runtime;
    /**
     * The one MIDI player in use; playMusic closes any previous one before creating the next, and
     * stopMusic and hideNotify release it and set it to null.
     */
    private Player player;
    boolean showingDialog = false;
    boolean initialized = false;
    /**
     * Negative values are the raw device key codes compared against for the soft keys, the
     * navigation pad and fire; 35 and 42 are the character codes of '#' and '*'.
     */
    static final int KEY_LEFT_SOFT=-6;
    static final int KEY_DOWN=-2;
    static final int KEY_UP=-1;
    static final int KEY_LEFT=-3;
    static final int KEY_RIGHT=-4;
    static final int KEY_FIRE=-5;
    static final int KEY_RIGHT_SOFT=-7;
    static final int KEY_POUND=35;
    static final int KEY_STAR=42;
    static final int KEY_CLEAR=-11;
    static final int STATE_IDLE=0;
    static final int STATE_ACTIVE=1;
    /**
     * Screen ids stored in currentScreen. Splash and title are the only ids at or below 2, which
     * setScreen relies on to index its file-name array with currentScreen - 1; ids 97 to 100 mark
     * dialog and shop overlays.
     */
    static final byte SCREEN_SPLASH=1;
    static final byte SCREEN_TITLE=2;
    static final byte SCREEN_MAIN_MENU=3;
    static final byte SCREEN_SOUND=4;
    static final byte SCREEN_RECORDS=5;
    static final byte SCREEN_SHOP=6;
    static final byte SCREEN_ABOUT=7;
    static final byte SCREEN_HELP=8;
    static final byte SCREEN_MODE=9;
    static final byte SCREEN_LOAD=10;
    static final byte SCREEN_GAME=11;
    static final byte SCREEN_DIALOG=100;
    static final byte SCREEN_SHOP_ITEMS=99;
    static final byte SCREEN_SHOP_RESULT=98;
    static final byte SCREEN_CONFIRM=97;
    
    boolean quitRequested=false;
    /**
     * Taken from the canvas width after full-screen mode is set; screenHeight is instead fixed at
     * 220, and the menu layouts are placed against that height.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Main-menu item index 0 to 7; it indexes the three layout tables in paintMainMenu and selects
     * the action on fire. hideNotify also sets it to 1 when pausing play.
     */
    byte menuCursor=0;
    /**
     * Frame counter of the mode-select label animation, counting up from 0 and stopping at 5;
     * updateFade also advances it for the mode and shop screens.
     */
    byte animStep=0;
    /**
     * Mode-select choice: 0 opens the continue/new-game dialog, 1 starts the endless mode
     * directly.
     */
    byte selectedSide=0;
    /**
     * Dialog variant passed to paintMessage and handleDialogKey; for dialog 9, 0 is the
     * continue/new choice and 1 the overwrite prompt, which paint forces while SCREEN_CONFIRM is
     * current.
     */
    byte subMode=0;
    /**
     * Selects the text paintMessage shows (9, 20 or 24); hideNotify also uses it to decide where
     * to resume.
     */
    byte dialogType=0;
    /**
     * 0 is the help topic list; 1 to 6 is the topic page opened from list entry helpPage - 1.
     */
    byte helpPage;
    byte fadeCounter;
    byte pageUnused;
    byte listOffset;
    /**
     * On the help list, the highlighted topic 0 to 5; on a topic page, the sub-item whose text and
     * animation are shown.
     */
    byte helpItemIndex;
    /**
     * 0 means no fade; 1 to 4 are black-bar stages drawn by paintMainMenu, paintFadeBars and
     * paintHelp.
     */
    byte fadeStep;
    /**
     * 1 while bars grow towards a screen change, 0 while they shrink back after one.
     */
    byte fadeDirection;
    /**
     * Sound settings row: 0 for sound on/off, 2 for speed; no other value is set in this class.
     */
    byte settingsRow;
    /**
     * 0 to 4, saved in the record; run adds it, scaled per state, into frame delays, so a larger
     * value slows play, and the settings screen lights 5 - speedLevel cells.
     */
    byte speedLevel;
    /**
     * 1 or 0; playMusic does nothing while it is 0. Saved as record byte 0.
     */
    byte soundEnabled;
    byte vibrationEnabled=0;
    /**
     * Help animation clock, advanced once per help paint by advanceAnimTick and reset to 0
     * whenever the sub-item changes.
     */
    byte animTick;
    /**
     * Set once the title or an intro image has been drawn; handleTitleKey leaves the title only
     * while it is true.
     */
    public boolean introShown;
    Image menuBackImage;
    Image menuSubImage;
    Image titleImage;
    Image dialogImage;
    Image shopImage;
    Image pointSmallImage;
    Image pointBigImage;
    Image useImage;
    Image helpImage;
    Image shopResultImage;
    Image messageImage;
    Image stateImage;
    boolean shopBetweenStages;
    /**
     * Screen history: setScreen and prepareHelpPage shift currentScreen into lastScreen and
     * lastScreen into prevScreen, and exits such as handleSoundKey and handleHelpKey read
     * lastScreen to choose where to go back.
     */
    byte prevScreen;
    byte lastScreen;
    byte currentScreen=SCREEN_SPLASH;
    /**
     * GameCanvas state constant that run uses for frame timing and hideNotify for pausing.
     */
    byte actionState;
    /**
     * The actionState in force before the latest switch into loading or the pause menu.
     */
    byte savedAction;
    /**
     * Cleared to 0 whenever a new game starts.
     */
    byte backgroundDrawn;
    /**
     * Set when a screen has no fade running or a key was not handled; cleared at the start of
     * several paint and key methods.
     */
    boolean keyUnhandled;
    byte pageIndex;
    /**
     * Text layout results of wrapText: totalLines is the number of wrapped lines, firstLine the
     * first one shown, visibleLines how many fit the box and lineHeight the default font height.
     */
    int totalLines;
    int firstLine;
    int visibleLines;
    int lineHeight;
    /**
     * Room for at most 30 wrapped lines and their pixel widths.
     */
    String[] textLines;
    byte[] lineWidths;
    /**
     * Per-cell flags of a 21 by 21 stage grid, indexed [x][y] like mapTiles.
     */
    public boolean[][] mapDrawn;
    public boolean[][] mapReached;
    public boolean[][] mapFillLeft;
    public boolean[][] mapFillRight;
    public boolean[][] mapFillUp;
    public boolean[][] mapFillDown;
    /**
     * Tile bytes of the current stage, filled by loadMapData.
     */
    public byte[][] mapTiles;
    Image splashImage = null;
    Image overlayImage;
    Image saveImage;
    Image[] backgroundImages;
    Image[] modeImages;
    Image cardImage;
    /**
     * Last Graphics passed to paintIntro.
     */
    Graphics currentGraphics;
    /**
     * Must be 0 for a key to leave the title; nothing in this class changes it.
     */
    int bannerFrame = 0;
    boolean drawEnabled = true;
    int stepCount;
    byte helpMode = 0;
    /**
     * While true, paint draws only the pause panel and keyPressed ignores every key but the right
     * soft key; hideNotify sets it on any screen but the splash.
     */
    boolean isPausedView = false;
    /**
     * Counts paintIntro calls; the picture changes at 0, 3 and 6 and the title follows at 10.
     */
    int introFrame = 0;
    Image aboutPicture = null;
    /**
     * Copy of savedAction kept across hide and show, restored into savedAction by showNotify.
     */
    byte savedState = 0;
    /**
     * Set by hideNotify for dialog 24; while it is set, showNotify leaves savedAction alone.
     */
    boolean resumePending = false;
    /**
     * Base delay added into the mode-select and several game frame delays in run.
     */
    int menuDelay = 10;
    /**
     * Setting it ends the run loop after the current frame, which then destroys the MIDlet.
     */
    boolean stopped = false;
    /**
     * While true, run keeps sleeping but stops repainting and advancing animFrame.
     */
    boolean paused = false;
    /**
     * Last image loadImage produced; loadImage returns it unchanged when a load fails.
     */
    Image loadedImage = null;
    /**
     * Builds the canvas in a fixed order: the GameCanvas and ShopCanvas first, then default
     * settings and game values, then loadGame to replace them from the store, then the text and
     * map buffers, then the splash screen, and finally the thread that starts painting.
     */
    public MainCanvas(Domino midlet)
    {
        System.gc();
        super.setFullScreenMode(true);
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        // gameCanvas must exist before loadGame, which writes into it.
        this.gameCanvas = new GameCanvas(this);
        this.shopPanel = new ShopCanvas(this);
        this.screenWidth = super.getWidth();
        // Layout height is fixed at 220 rather than read from the device; clears that must cover
        // the whole canvas use getHeight instead.
        this.screenHeight = 220;
        this.introShown = false;
        // Defaults for a first run with no record store: full energy, one retry, sound on, and 10
        // in money slot 1.
        this.gameCanvas.energy = 100;
        this.gameCanvas.retries = 1;
        this.soundEnabled = 1;
        this.gameCanvas.money[1] = 10;
        // A missing store leaves the defaults above; a stored record replaces them.
        loadGame();
        this.textLines = new String[30];
        this.lineWidths = new byte[30];
        this.mapDrawn = new boolean[21][21];
        this.mapReached = new boolean[21][21];
        this.mapFillLeft = new boolean[21][21];
        this.mapFillRight = new boolean[21][21];
        this.mapFillUp = new boolean[21][21];
        this.mapFillDown = new boolean[21][21];
        this.mapTiles = new byte[21][21];
        // Loads the first splash picture before the thread starts, so the first paintIntro already
        // has splashImage.
        setScreen(SCREEN_SPLASH);
        this.thread = new Thread(this);
        this.thread.start();
        this.runtime = Runtime.getRuntime();
    }

  /**
   * Switches currentScreen and loads what that screen paints. On the way into the main menu,
   * images used only by other screens are dropped and a garbage collection is run before the menu
   * pictures load, keeping memory use low.
   */
  public void setScreen(byte screen) {
    // Indexed by currentScreen - 1, so the splash loads i0.png and the title loads title.png.
    String[] names = new String[] { "i0.png", "title.png", "menu_back.png" };
    // The history is shifted before currentScreen changes, so lastScreen ends as the screen being
    // left.
    this.prevScreen = this.lastScreen;
    this.lastScreen = this.currentScreen;
    this.currentScreen = screen;
    try {
      // Splash and title both keep their picture in splashImage, replacing the previous one.
      if (this.currentScreen <= 2) {
        this.splashImage = Image.createImage(new StringBuffer().append("/res/").append(names[(this.currentScreen - 1)]).toString());
        // message.png is loaded on first need and then kept.
        if (this.messageImage == null) this.messageImage = Image.createImage("/res/message.png");
        // The title starts sound 1.
        if (this.currentScreen == SCREEN_TITLE) playMusic(1, 1);
      } else if (this.currentScreen == SCREEN_MAIN_MENU) {
        // Entering the main menu drops game, shop and sub-menu images before loading the two menu
        // pictures.
        if (this.gameCanvas.missionScreen != null) this.gameCanvas.missionScreen = null;
        if (this.gameCanvas.endlessScreen != null) this.gameCanvas.endlessScreen = null;
        if (this.shopResultImage != null) this.shopResultImage = null;
        if (this.menuSubImage != null) this.menuSubImage = null;
        if (this.menuBackImage != null) this.menuBackImage = null;
        if (this.gameCanvas.hudBar != null) this.gameCanvas.hudBar = null;
        if (this.saveImage != null) this.saveImage = null;
        System.gc();
        // backgroundImages[0] is the full-screen backdrop and [1] holds the menu body, header,
        // highlighted items and footer strip that paintMainMenu clips out.
        this.backgroundImages = new Image[2];
        this.backgroundImages[0] = Image.createImage("/res/menu_back.png");
        this.backgroundImages[1] = Image.createImage("/res/menu_main.png");
        this.drawEnabled = true;
        // Coming back from the shop screen, this canvas is put back on the display.
        if (this.lastScreen == SCREEN_SHOP) this.midlet.display.setCurrent(this);
      } else if (this.currentScreen == SCREEN_MODE) {
        // Mode select uses a backdrop, a two-cell selector strip and a label sheet;
        // handleDialogKey and handleModeSelectKey release them when play starts.
        this.modeImages = new Image[3];
        this.modeImages[0] = Image.createImage("/res/mode_main.png");
        this.modeImages[1] = Image.createImage("/res/sel_cha.png");
        this.modeImages[2] = Image.createImage("/res/mode_main_txt.png");
      } else if (this.currentScreen == SCREEN_SHOP) {
        // The shop panel is rebuilt if cleared, then told to enter the shop.
        if (this.shopPanel == null) this.shopPanel = new ShopCanvas(this);
        this.shopPanel.enterShop();
      } else if (this.currentScreen == SCREEN_SOUND) {
        // Sound, about and records share the backdrop and sub-menu sheet, loaded only when
        // missing.
        if (this.menuBackImage == null) this.menuBackImage = Image.createImage("/res/menu_back.png");
        if (this.menuSubImage == null) this.menuSubImage = Image.createImage("/res/menu_sub.png");
      } else if (this.currentScreen == SCREEN_ABOUT) {
        if (this.menuBackImage == null) this.menuBackImage = Image.createImage("/res/menu_back.png");
        if (this.menuSubImage == null) this.menuSubImage = Image.createImage("/res/menu_sub.png");
      } else if (this.currentScreen == SCREEN_RECORDS) {
        if (this.menuBackImage == null) this.menuBackImage = Image.createImage("/res/menu_back.png");
        if (this.menuSubImage == null) this.menuSubImage = Image.createImage("/res/menu_sub.png");
      } else if (this.currentScreen == SCREEN_GAME) {
        // Play is drawn on this same canvas, so it is made the current displayable.
        this.midlet.display.setCurrent(this);
      }
    } catch (Exception e) {
      // A failed load is only printed; currentScreen has already changed, so that screen paints
      // with whatever images are set.
      System.out.println(new StringBuffer().append("loadTitle() error :").append(e).toString());
    }
  }

    /**
     * Draws the pause overlay: a light-blue fill, a black frame, the centred message panel and two
     * labels. The panel image is loaded on every call, and an IOException from that load skips all
     * the drawing.
     */
    protected void paintPause(Graphics g)
    {
        Image panelImage = null;
        try {
            if (panelImage == null) panelImage = Image.createImage("/res/message.png");
            g.setColor(145, 214, 241);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(0);
            g.drawRect(0, 0, this.screenWidth, this.screenHeight);
            // Centres the 110 by 64 panel: with a 176-pixel width and the 220 layout height it
            // lands at (33, 78).
            int iX = this.screenWidth - 110 >> 1;
            int iY = this.screenHeight - 64 >> 1;
            g.drawImage(panelImage, iX, iY, 0);
            // Each label is drawn in white, then in black one pixel right and down, giving a
            // shadow; the second label is anchored at its right and bottom edges (8 | 0x20).
            g.setColor(16777215);
            g.drawString("-暂 停-", this.screenWidth / 2 - 17, this.screenHeight - 121, 0);
            g.drawString("继续", this.screenWidth - 12, this.screenHeight - 5, 8 | 0x20);
            g.setColor(0);
            g.drawString("-暂 停-", this.screenWidth / 2 - 16, this.screenHeight - 120, 0);
            g.drawString("继续", this.screenWidth - 11, this.screenHeight - 4, 8 | 0x20);
        } catch (IOException e) {}
    }

  /**
   * The pause view takes priority over every screen. Otherwise the screen id picks the painter;
   * ids with no case, such as the shop entry screen and the load screen, draw nothing here.
   */
  public void paint(Graphics g) {
    if (this.isPausedView) {
      paintPause(g);
      return;
    }
    switch (this.currentScreen) {
    case SCREEN_SPLASH:
      paintIntro(g);
      break;
    case SCREEN_TITLE:
      paintTitle(g);
      break;
    case SCREEN_MAIN_MENU:
      paintMainMenu(g);
      break;
    case SCREEN_SOUND:
      paintSoundSettings(g);
      break;
    case SCREEN_RECORDS:
      paintRecords(g);
      break;
    case SCREEN_ABOUT:
      paintAbout(g);
      break;
    case SCREEN_HELP:
      paintHelp(g);
      break;
    case SCREEN_MODE:
      paintModeSelect(g);
      break;
    case SCREEN_GAME:
      this.gameCanvas.paintState(g);
      break;
    case SCREEN_CONFIRM:
      // The confirm screen is the overwrite prompt of dialog 9, so subMode is forced to 1 before
      // painting; handleDialogKey then sees the same value.
      this.subMode = 1;
      paintMessage(g, this.dialogType, this.subMode);
      break;
    case SCREEN_SHOP_ITEMS:
      shopPanel.drawShop(g);
      break;
    case SCREEN_SHOP_RESULT:
      shopPanel.drawMessage(g);
      break;
    case SCREEN_DIALOG:
      paintMessage(g, this.dialogType, this.subMode);
    case SCREEN_LOAD:
    }
  }

  /**
   * Routes a key press the same way paint routes drawing. In the pause view only the right soft
   * key does anything, and it leaves the pause view.
   */
  public void keyPressed(int key)
  {
    if (isPausedView)
    {
      if (key == KEY_RIGHT_SOFT) this.isPausedView = false;
      return;
    }
    switch (this.currentScreen)
    {
    case SCREEN_MODE:
      handleModeSelectKey(key);
      break;
    case SCREEN_MAIN_MENU:
      handleMainMenuKey(key);
      break;
    case SCREEN_SOUND:
      handleSoundKey(key);
      break;
    case SCREEN_SHOP_RESULT:
    case SCREEN_SHOP_ITEMS:
      this.shopPanel.keyPressed(key);
      break;
    case SCREEN_TITLE:
      handleTitleKey(key);
      break;
    case SCREEN_RECORDS:
      handleRecordsKey(key);
      break;
    case SCREEN_HELP:
      handleHelpKey(key);
      break;
    case SCREEN_ABOUT:
      handleAboutKey(key);
      break;
    case SCREEN_CONFIRM:
    case SCREEN_DIALOG:
      handleDialogKey(this.dialogType, this.subMode, key);
      break;
    case SCREEN_GAME:
      // Game keys go to GameCanvas with 0 for a press; keyReleased sends 1.
      this.gameCanvas.handleKeyEvent(0, key);
    }
  }

  /**
   * Acts only for dialog 9. The right soft key goes back to mode select; digit 1 continues the
   * saved game, or on the overwrite prompt declines; digit 2 starts a new game, asking first when
   * a record store already exists.
   */
  public void handleDialogKey(int dialogType, int subState, int key)
  {
    switch (key)
    {
    case KEY_RIGHT_SOFT:
      if (dialogType == 9)
      {
        this.currentScreen = SCREEN_MODE;
      }
      break;
    // KEY_NUM1 and KEY_NUM2 are the Canvas key codes of the digits 1 and 2.
    case KEY_NUM1:
      switch (dialogType)
      {
      case 9:
        if (subState == 0)
        {
          // Mode-select images are released before the game loads its own.
          for (int i = 0; i < 3; i++)
          {
            if (this.modeImages[i] != null)
            {
              this.modeImages[i] = null;
            }
          }
          this.savedAction = this.actionState;
          // A save whose placedCount has reached a non-zero stageTarget resumes in the stage result (20);
          // any other save resumes in action state 11.
          if ((this.gameCanvas.placedCount >= this.gameCanvas.stageTarget) && (this.gameCanvas.placedCount != 0) && (this.gameCanvas.stageTarget != 0))
          {
            this.actionState = GameCanvas.STATE_MISSION_RESULT;
          }
          else
          {
            this.actionState = GameCanvas.STATE_MISSION_LOADING;
          }
          // A save with placedCount 0 gets the same eventId 0 and eventItemReady 1 that a new game
          // sets.
          if (this.gameCanvas.placedCount == 0)
          {
            this.gameCanvas.eventId = 0;
            this.gameCanvas.eventItemReady = 1;
          }
          // loadStep 0 restarts the GameCanvas loading sequence for the chosen state.
          this.gameCanvas.loadStep = 0;
          this.gameCanvas.showGameScreen();
        }
        else if (subState == 1)
        {
          // On the overwrite prompt, 1 declines and goes back to mode select.
          this.currentScreen = SCREEN_MODE;
          super.repaint();
        }
        break;
      default:
        break;
      }
      break;
    case KEY_NUM2:
      switch (dialogType)
      {
      case 9:
        if (subState == 0)
        {
          // A new game starts at once only when there is no store to overwrite.
          if (!recordStoreExists("is"))
          {
            for (int i = 0; i < 3; i++)
            {
              if (this.modeImages[i] != null)
              {
                this.modeImages[i] = null;
              }
            }
            // New-game reset: first stage, full energy and its cap, one retry, nothing placed, no
            // stage earnings, and the event values a fresh game uses.
            this.gameCanvas.stageIndex = 0;
            this.currentScreen = SCREEN_GAME;
            this.savedAction = this.actionState;
            this.actionState = GameCanvas.STATE_MISSION_LOADING;
            this.gameCanvas.loadStep = 0;
            this.gameCanvas.missionCombo = 0;
            this.gameCanvas.activeItem = 0;
            this.gameCanvas.helpCountdown = 0;
            this.gameCanvas.energy = 100;
            this.gameCanvas.maxEnergy = 100;
            this.gameCanvas.retries = 1;
            this.gameCanvas.placedCount = 0;
            this.gameCanvas.eventId = 0;
            this.gameCanvas.eventItemReady = 1;
            this.gameCanvas.stageEarnings[0] = 0;
            this.gameCanvas.stageEarnings[1] = 0;
            this.gameCanvas.stageEarnings[2] = 0;
            this.backgroundDrawn = 0;
            // The game screen is shown before saving, and currentScreen is SCREEN_GAME, so
            // saveGame writes the full record and the old save is replaced by this fresh state.
            this.gameCanvas.showGameScreen();
            saveGame();
          }
          else
          {
            // With a save present, the confirm screen asks first; paint sets subMode to 1 there.
            this.currentScreen = SCREEN_CONFIRM;
          }
        }
        else if (subState == 1)
        {
          for (int i = 0; i < 3; i++)
          {
            if (this.modeImages[i] != null)
            {
              this.modeImages[i] = null;
            }
          }
          // Same reset as the no-save path above, reached after the player confirms the overwrite.
          // subMode goes back to 0, as it is on that path, so the prompt's 1 does not reach play.
          this.subMode = 0;
          this.gameCanvas.stageIndex = 0;
          this.currentScreen = SCREEN_GAME;
          this.savedAction = this.actionState;
          this.actionState = GameCanvas.STATE_MISSION_LOADING;
          this.gameCanvas.loadStep = 0;
          this.gameCanvas.missionCombo = 0;
          this.gameCanvas.activeItem = 0;
          this.gameCanvas.helpCountdown = 0;
          this.gameCanvas.energy = 100;
          this.gameCanvas.maxEnergy = 100;
          this.gameCanvas.retries = 1;
          this.gameCanvas.placedCount = 0;
          this.gameCanvas.eventId = 0;
          this.gameCanvas.eventItemReady = 1;
          this.gameCanvas.stageEarnings[0] = 0;
          this.gameCanvas.stageEarnings[1] = 0;
          this.gameCanvas.stageEarnings[2] = 0;
          this.backgroundDrawn = 0;
          this.gameCanvas.showGameScreen();
          saveGame();
        }
        break;
      default:
        break;
      }

      break;
    default:
      break;
    }
  }

  /**
   * Only play uses key releases, passed with 1 as the event kind.
   */
  public void keyReleased(int key)
  {
    if (this.currentScreen == SCREEN_GAME)
    {
      this.gameCanvas.handleKeyEvent(1, key);
    }
  }

  /**
   * Plays the splash sequence one step per paint: frame 0 shows splashImage, frame 3 i1.png, frame
   * 6 i2.png, and frame 10 switches to the title. It sleeps inside paint on top of run's 100 ms
   * per loop, so paints for frames 0 to 2 take about 220 ms each and frames 3 to 8 about 300 ms.
   */
  public void paintIntro(Graphics g)
  {
    this.currentGraphics = g;
    if (this.introFrame == 0) {
      // 16777215 is white; the clear covers the full canvas height while the picture is centred
      // within the 220-pixel layout.
      g.setColor(16777215);
      g.fillRect(0, 0, this.screenWidth, super.getHeight());
      g.setColor(0);
      g.drawImage(this.splashImage, this.screenWidth - this.splashImage.getWidth() >> 1, this.screenHeight - this.splashImage.getHeight() >> 1, 0);
    } else if (this.introFrame == 3) {
      g.setColor(16777215);
      g.fillRect(0, 0, this.screenWidth, super.getHeight());
      g.setColor(0);
      // Loaded afresh from the resource on this paint and centred at (88, 110) with HCENTER |
      // VCENTER.
      drawResourceImage(g, "/res/i1.png", 88, 110, 2 | 1);
      this.introShown = true;
    } else if (this.introFrame == 6) {
      g.setColor(16777215);
      g.fillRect(0, 0, this.screenWidth, super.getHeight());
      g.setColor(0);
      drawResourceImage(g, "/res/i2.png", 88, 110, 2 | 1);
      this.introShown = true;
    } else if (this.introFrame == 10) {
      // Music is stopped before the title starts its own.
      if (this.splashImage != null)
        stopMusic();
      setScreen(SCREEN_TITLE);
    }
    // Frames between 0, 3, 6 and 10 only count and sleep.
    this.introFrame += 1;
    if (this.introFrame <= 3)
      sleepFrame(70);
    else if ((this.introFrame > 3) && (this.introFrame <= 9))
      sleepFrame(150);
  }

  /**
   * Loads the image from path on every call and draws it; a failed load draws nothing.
   */
  void drawResourceImage(Graphics g, String path, int x, int y, int anchor)
  {
    try {
      Image image = Image.createImage(path);
      g.drawImage(image, x, y, anchor);
    } catch (Exception e) {
    }
  }

  /**
   * Clears to black, centres the title picture with HCENTER | VCENTER and marks the title as shown
   * so a key can leave it.
   */
  public void paintTitle(Graphics g) {
    fillColorRect(g, 0, 0, super.getWidth(), super.getHeight(), 0, 0, 0);
    g.drawImage(this.splashImage, this.screenWidth >> 1, this.screenHeight >> 1, 3);
    this.introShown = true;
  }

  public void handleTitleKey(int key)
  {
    stopMusic();
    // Any key stops the music, but leaving the title also needs introShown, set by paintTitle,
    // and bannerFrame at 0.
    if ((!this.introShown) || (this.bannerFrame != 0)) return;
    // The title picture is released before the main menu loads its images; introShown is cleared
    // afterwards for the next visit.
    if (this.splashImage != null) this.splashImage = null;
    setScreen(SCREEN_MAIN_MENU);
    this.introShown = false;
  }

  /**
   * Draws the main menu from the two menu images with the item at menuCursor highlighted, then
   * runs the fade: each paint moves fadeStep one stage, and when the stages run out it frees the
   * menu images and opens the screen for menuCursor.
   */
  public void paintMainMenu(Graphics g)
  {
    int bodyWidth = 164;
    int bodyHeight = 135;
    int bodyY = 47;
    int headerWidth = 38;
    int headerHeight = 17;
    // One row per menu item: itemSizes holds width and height, itemPositions the top-left corner
    // on screen, and itemSourceShift how far the item's highlighted copy in menu_main.png is
    // offset from that corner.
    int[][] itemSizes = { { 94, 82 }, { 44, 52 }, { 68, 23 }, { 68, 25 }, { 44, 41 }, { 69, 29 }, { 69, 42 }, { 77, 35 } };

    int[][] itemPositions = { { 6, 47 }, { 6, 130 }, { 54, 130 }, { 54, 157 }, { 126, 141 }, { 101, 108 }, { 101, 86 }, { 93, 47 } };

    int[][] itemSourceShift = { { 6, 0 }, { 6, 1 }, { 10, 1 }, { 10, 5 }, { 14, 12 }, { 7, 8 }, { 7, 4 }, { -1, 0 } };

    fillColorRect(g, 0, 0, this.screenWidth, this.screenHeight + 2, 0, 0, 0);
    g.drawImage(this.backgroundImages[0], this.screenWidth >> 1, this.screenHeight >> 1, 3);
    // The 164 by 135 menu body is the top-left part of menu_main.png, centred horizontally at y
    // 47.
    drawImageClipped(g, this.backgroundImages[1], this.screenWidth - bodyWidth >> 1, bodyY, bodyWidth, bodyHeight, 0, 0, 20);
    int iX = this.screenWidth - headerWidth >> 1;
    // The 38 by 17 header comes from (112, 258) in the same sheet.
    drawImageClipped(g, this.backgroundImages[1], iX, 6, headerWidth, headerHeight, 112, 258, 0);
    // The highlighted item is copied over the body from lower in the sheet: source x is position x
    // minus its shift, source y is position y minus its shift plus 88 (135 - 47). Cursor 0 copies
    // 94 by 82 from (0, 135) to (6, 47); cursor 1 copies 44 by 52 from (0, 217) to (6, 130).
    drawImageClipped(g, this.backgroundImages[1], itemPositions[this.menuCursor][0], itemPositions[this.menuCursor][1], itemSizes[this.menuCursor][0], itemSizes[this.menuCursor][1], itemPositions[this.menuCursor][0] - itemSourceShift[this.menuCursor][0], itemPositions[this.menuCursor][1] - itemSourceShift[this.menuCursor][1] + bodyHeight - bodyY, 0);
    // Footer strip, 90 by 5 from (0, 269), placed 12 pixels above the layout bottom.
    drawImageClipped(g, this.backgroundImages[1], this.screenWidth - 90 >> 1, this.screenHeight - 12, 90, 5, 0, bodyHeight + 134, 0);
    // The fade below runs only while the main menu is the current screen.
    if (this.currentScreen != SCREEN_MAIN_MENU) return;
    // With no fade in progress, keyUnhandled is set as on the other menu screens.
    if (this.fadeStep == 0) { this.keyUnhandled = true; } else {
      // Bars grow from the top and bottom of the body: stage 1 covers 20 and 30 rows, stage 2
      // covers 40 and 50, and stages 3 and 4 cover the full 150 rows.
      if (this.fadeStep == 1) {
        g.setColor(0, 0, 0);
        g.fillRect(6, 39, 164, 20);
        g.setColor(0, 0, 0);
        g.fillRect(6, 160, 164, 30);
      } else if (this.fadeStep == 2) {
        g.setColor(0, 0, 0);
        g.fillRect(6, 39, 164, 40);
        g.setColor(0, 0, 0);
        g.fillRect(6, 140, 164, 50);
      } else if ((this.fadeStep == 3) || (this.fadeStep == 4)) {
        g.setColor(0, 0, 0);
        g.fillRect(6, 39, 164, 150);
      }
      // One stage per paint. From fadeStep 1 with direction 1, paints draw stages 1 to 4, and the
      // paint that draws stage 4 falls into the else branch. Coming back with fadeStep 4 and
      // direction 0, the bars shrink over four paints to 0.
      if ((this.fadeStep < 4) && (this.fadeDirection == 1))
        this.fadeStep += 1;
      else if ((this.fadeStep > 0) && (this.fadeDirection == 0))
        this.fadeStep -= 1;
      else {
        // Leaving the menu: both menu images are released, and fadeStep stays at 4 with direction
        // 0 so the next screen starts with full bars and shrinks them.
        for (int i = 0; i < 2; i++) {
          if (this.backgroundImages[i] != null) this.backgroundImages[i] = null;
        }
        this.fadeDirection = 0;
        // Cursor 2 opens sound settings, 3 help, 7 about and 6 records; items 0, 1 and 4 act
        // directly in handleMainMenuKey.
        if (this.menuCursor == 2) {
          setScreen(SCREEN_SOUND);
          return;
        }if (this.menuCursor == 3) {
          prepareHelpPage();
          return;
        }if (this.menuCursor == 7) {
          setScreen(SCREEN_ABOUT);
          return;
        }if (this.menuCursor == 6)
          setScreen(SCREEN_RECORDS);
      }
    }
  }

  /**
   * Moves menuCursor over the menu layout and acts on fire; each move plays sound 2. Moves follow
   * fixed item pairs rather than a grid: from 0, right goes to 7, then down to 6 and on to 4, and
   * left from 5, 6 or 7 returns to 0; a move with no entry leaves the cursor in place.
   */
  public void handleMainMenuKey(int key)
  {
    switch (key)
    {
    case KEY_RIGHT:
      stopMusic();
      playMusic(2, 1);
      if (this.menuCursor == 0) this.menuCursor = 7;
      else if (this.menuCursor == 1) this.menuCursor = 2;
      else if ((this.menuCursor == 2) || (this.menuCursor == 3)) this.menuCursor = 4;
      break;
    case KEY_LEFT:
      stopMusic();
      playMusic(2, 1);
      if ((this.menuCursor == 2) || (this.menuCursor == 3)) this.menuCursor = 1;
      else if (this.menuCursor == 4) this.menuCursor = 2;
      else if ((this.menuCursor == 5) || (this.menuCursor == 6) || (this.menuCursor == 7)) this.menuCursor = 0;
      break;
    case KEY_DOWN:
      stopMusic();
      playMusic(2, 1);
      if (this.menuCursor == 0) this.menuCursor = 1;
      else if (this.menuCursor == 2) this.menuCursor = 3;
      else if (this.menuCursor == 7) this.menuCursor = 6;
      else if (this.menuCursor == 6) this.menuCursor = 4;
      else if (this.menuCursor == 5) this.menuCursor = 4;
      break;
    case KEY_UP:
      stopMusic();
      playMusic(2, 1);
      if ((this.menuCursor == 1) || (this.menuCursor == 2)) this.menuCursor = 0;
      else if (this.menuCursor == 3) this.menuCursor = 2;
      else if (this.menuCursor == 4) this.menuCursor = 6;
      else if (this.menuCursor == 5) this.menuCursor = 6;
      else if (this.menuCursor == 6) this.menuCursor = 7;
      break;
    // Fire drops the sub-menu images first, then acts on the item.
    case KEY_FIRE:
      if (this.menuBackImage != null) this.menuBackImage = null;
      if (this.menuSubImage != null) this.menuSubImage = null;
      switch (this.menuCursor)
      {
      // Item 0 frees the menu images and opens mode select with its animation, side and dialog
      // state reset.
      case 0:
        if (this.backgroundImages[0] != null) this.backgroundImages[0] = null;
        if (this.backgroundImages[1] != null) this.backgroundImages[1] = null;
        this.animStep = 0;
        this.selectedSide = 0;
        this.subMode = 0;
        setScreen(SCREEN_MODE);
        break;
      // Item 1 opens the shop at once, without a fade.
      case 1:
        this.animStep = 0;
        this.selectedSide = 0;
        this.subMode = 0;
        setScreen(SCREEN_SHOP);
        break;
      case 2:
        // Items 2, 3, 6 and 7 start the fade, and paintMainMenu opens their screen when it ends;
        // item 3 also puts help back on the first list entry.
        this.fadeDirection = 1;
        this.fadeStep = 1;
        break;
      case 4:
        // Item 4 saves and then stops run, which ends the MIDlet.
        saveGame();
        this.stopped = true;
        break;
      case 3:
        this.helpPage = 0;  this.helpItemIndex = 0;
        this.fadeDirection = 1;
        this.fadeStep = 1;
        break;
      case 6:
        this.fadeDirection = 1;
        this.fadeStep = 1;
        break;
      case 7:
        this.fadeDirection = 1;
        this.fadeStep = 1;
      case 5:
      }
    }
  }

  /**
   * Draws the sound and speed settings over the menu backdrop: the selected row in blue, the sound
   * state as ON or OFF, five speed cells, arrow marks beside the rows, and then any fade bars.
   */
  public void paintSoundSettings(Graphics g) {
    int i = 0;
    int w = 90;
    int y = 82 + 10;
    this.keyUnhandled = false;
    fillColorRect(g, 0, 0, this.screenWidth, this.screenHeight + 2, 0, 0, 0);
    paintBackground(g);
    drawImageClipped(g, this.menuSubImage, 58, 7, 83, 16, 0, 51, 0);
    drawImageClipped(g, this.menuSubImage, 67, 202, 41, 12, 20, 119, 0);
    g.setColor(128, 128, 128);
    // 42, 191, 255 marks the selected row; other rows stay grey.
    if (this.settingsRow == 0)
      g.setColor(42, 191, 255);
    g.drawString("声音", 33, y, 4 | 0x40);
    // The sound state is centred at x 120 with HCENTER | BASELINE.
    if (this.soundEnabled == 1) g.drawString("ON", 30 + w, y, 1 | 0x40);
    else if (this.soundEnabled == 0) g.drawString("OFF", 30 + w, y, 1 | 0x40);
    g.setColor(128, 128, 128);
    if (this.settingsRow == 2) g.setColor(42, 191, 255);
    g.drawString("速度", 33, 115 + 10, 4 | 0x40);
    g.setColor(128, 128, 128);
    if (this.settingsRow == 2) {
      g.setColor(42, 191, 255);
      // Cells run right to left, i 0 at x 129 and i 4 at x 101; a cell is lit when i >=
      // speedLevel, so speedLevel 0 lights all five and 4 lights only the leftmost. The lit colour
      // is brighter while the speed row is selected.
      for (i = 4; i >= 0; i--) {
        if (i >= this.speedLevel) {
          g.setColor(42, 191, 255);
          g.fillRect(101 - i * 7 + 28, 114, 6, 9);
        } else {
          g.setColor(128, 128, 128);
          g.fillRect(101 - i * 7 + 28, 114, 6, 9);
        }
      }
    } else {
      for (i = 4; i >= 0; i--) {
        if (i >= this.speedLevel) {
          g.setColor(64, 64, 64);
          g.fillRect(101 - i * 7 + 28, 114, 6, 9);
        } else {
          g.setColor(128, 128, 128);
          g.fillRect(101 - i * 7 + 28, 114, 6, 9);
        }
      }
    }
    // Arrow marks, the 5 by 5 cells at (0, 135) and (5, 135) of menu_sub.png, at x 94 and 138 on
    // three rows.
    drawImageClipped(g, this.menuSubImage, 94, 85, 5, 5, 0, 135, 0);
    drawImageClipped(g, this.menuSubImage, 138, 85, 5, 5, 5, 135, 0);
    drawImageClipped(g, this.menuSubImage, 94, 99, 5, 5, 0, 135, 0);
    drawImageClipped(g, this.menuSubImage, 138, 99, 5, 5, 5, 135, 0);
    drawImageClipped(g, this.menuSubImage, 94, 113, 5, 5, 0, 135, 0);
    drawImageClipped(g, this.menuSubImage, 138, 113, 5, 5, 5, 135, 0);
    // Fades in after arriving, and fades out and returns to the main menu once handleSoundKey
    // starts it.
    paintFadeBars(g);
  }

  /**
   * Loads menu_back.png if missing, clears the layout area to black and centres the backdrop; a
   * failure is swallowed.
   */
  public void paintBackground(Graphics g) {
    try {
      if (this.menuBackImage == null)
        this.menuBackImage = Image.createImage("/res/menu_back.png");
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      g.drawImage(this.menuBackImage, this.screenWidth >> 1, this.screenHeight >> 1, 3);
    } catch (Exception e) {
    }
  }

  /**
   * Left soft and fire confirm: sound 3 plays, the settings are saved, and the screen returns to
   * where it came from. Up and down switch between rows 0 and 2; left and right toggle sound on
   * row 0 or change speed on row 2.
   */
  public void handleSoundKey(int key) {
    this.keyUnhandled = false;
    switch (key) {
    case KEY_LEFT_SOFT:
    case KEY_FIRE:
      stopMusic();
      playMusic(3, 1);
      // Saved while currentScreen is still 4, so only the three setting bytes of the record change.
      saveGame();
      // From the main menu, the fade runs and paintFadeBars switches back when it ends.
      if (this.lastScreen == SCREEN_MAIN_MENU) {
        this.fadeDirection = 1;
        this.fadeStep = 1;
      } else if (this.lastScreen == SCREEN_GAME) {
        // From play, the sub-menu images are released and play resumes at once, without setScreen.
        if (this.menuBackImage != null) this.menuBackImage = null;
        if (this.menuSubImage != null) this.menuSubImage = null;
        this.currentScreen = SCREEN_GAME;
        return;
      }break;
    case KEY_DOWN:
      if (this.settingsRow == 2) this.settingsRow = 0;
      else this.settingsRow = 2;
      break;
    case KEY_UP:
      if (this.settingsRow == 0) this.settingsRow = 2;
      else this.settingsRow = 0;
      break;
    // Right lowers speedLevel to a floor of 0, lighting one more cell; left raises it to at most
    // 4.
    case KEY_RIGHT:
      if (this.settingsRow == 0) {
        if (this.soundEnabled == 0) this.soundEnabled = 1;
        else
          this.soundEnabled = 0;
      }
      else if (this.speedLevel > 0)
        this.speedLevel = (byte)(this.speedLevel - 1);
      break;
    case KEY_LEFT:
      if (this.settingsRow == 0) {
        if (this.soundEnabled == 0) this.soundEnabled = 1;
        else
          this.soundEnabled = 0;
      }
      else if (this.speedLevel < 4)
        this.speedLevel = (byte)(this.speedLevel + 1);
      break;
    default:
      this.keyUnhandled = true;
    }
  }

  /**
   * On page 0 it enters the help screen; on a topic page it picks the text for helpItemIndex and
   * wraps it into that page's text box with wrapText, which also resets scrolling to the first
   * line. Page 6 sets no text.
   */
  public void prepareHelpPage()
  {
    String text = null;

    switch (this.helpPage)
    {
    case 0:
      // Enters help directly: images come through loadImage and the history is shifted as
      // setScreen would, without setScreen's image handling.
      if (this.currentScreen != SCREEN_HELP)
      {
        if (this.menuBackImage == null)
          this.menuBackImage = loadImage("menu_back.png");
        if (this.menuSubImage == null)
          this.menuSubImage = loadImage("menu_sub.png");
        this.prevScreen = this.lastScreen;
        this.lastScreen = this.currentScreen;
        this.currentScreen = SCREEN_HELP;
      }
      break;
    case 1:
      if (this.helpItemIndex == 0) text = "按住确认键时状态栏里值会从左侧移动到右侧";
      else if (this.helpItemIndex == 1) text = "尽量在右侧边缘松开确认键";
      else if (this.helpItemIndex == 2) text = "松开确认键时会执行中心状态栏";
      else if (this.helpItemIndex == 3) text = "在正中央按确认键可以立起一个多米诺";
      else if (this.helpItemIndex == 4) text = "状态栏里的值远离右侧边缘时,会出现有难度的抖动中心状态栏";
      else if (this.helpItemIndex == 5) text = "在中心状态栏里超出黄色选定范围,会减少20%的生命值";

      // Page 1 wraps into a 110-wide, 100-high box at (32, 59); maxLines 0 lets the box height
      // decide visibleLines.
      wrapText(text, 32, 59, 110, 100, 0);
      break;
    case 2:
      if (this.helpItemIndex == 0) text = "状态栏的值移动到右侧边缘时松开确认键,并且在中心状态栏的正中央按确认键,这时会出现连倒";
      // Page 2 has a single text, item 0.
      wrapText(text, 32, 59, 110, 100, 0);
      break;
    case 3:
      if (this.helpItemIndex == 0) text = "画面右侧下方“米诺”图片是体力值";
      else if (this.helpItemIndex == 1) text = "体力值下降到0%以下时游戏会结束,想要增加体力值可以获取增加体力的道具";
      else if (this.helpItemIndex == 2) text = "画面左下方的是力量值,立起多米诺时力量值会上升";
      else if (this.helpItemIndex == 3) text = "力量值上升到100%时会出现连续立起多米诺的奖励";
      else if (this.helpItemIndex == 4) text = "这时奖励数目,会按照状态栏里值和中心状态栏的选定范围来给出奖励的多米诺";

      // Page 3 uses a box starting lower, at y 73 and 80 high, leaving room for its status-bar
      // pictures.
      wrapText(text, 32, 73, 110, 80, 0);
      break;
    case 4:
      wrapText("出现道具时选定中心状态栏的正中央的话可以获得道具", 32, 75, 110, 64, 0);
      break;
    case 5:
      if (this.helpItemIndex == 0) text = "获得这项道具时,立起多米诺会显示特效的同时可以获得5个金币";
      else if (this.helpItemIndex == 1) text = "增加多米诺并可以获得更多的金币";
      else if (this.helpItemIndex == 2) text = "超出黄色范围时会帮助立起多米诺,同时防止生命值减少20%";
      else if (this.helpItemIndex == 3) text = "增加 +5% 的体力值";
      else if (this.helpItemIndex == 4) text = "选择中心状态栏后,超出黄色选定范围时,可以连续按确认键的话可以防止体力值的下降";

      // Page 5 uses a 65-high box at y 74.
      wrapText(text, 32, 74, 110, 65, 0);
      break;
    default:
      break;
    }
  }

  /**
   * Draws the help screen. Page 0 lists six topics with the selected one highlighted and runs any
   * fade; pages 1 to 5 draw an animated picture for the current sub-item plus the wrapped lines
   * from firstLine, and page 6 draws fixed lines. pageImage is local, so each paint loads the
   * pictures it draws anew.
   */
  public void paintHelp(Graphics g) {
    Image pageImage = null;
    // Last sub-item index per page, indexed by helpPage - 1: pages 1, 3 and 5 have several items,
    // the others one.
    int[] lastItemIndex = { 5, 0, 4, 0, 4, 0 };
    this.keyUnhandled = false;
    // Topic names for the list; entries 0 and 1 are reused below as the page-turn labels, and on
    // page 5 entries 0 to 4 become item names.
    String[] titles = new String[6];
    titles[0] = "立起多米诺";
    titles[1] = "多米诺连倒";
    titles[2] = "力量/体力 状态栏";
    titles[3] = "获得道具方法";
    titles[4] = "道具类型";
    titles[5] = "客服电话";
    int top = 10;

    fillColorRect(g, 0, 0, this.screenWidth, this.screenHeight + 2, 0, 0, 0);
    paintBackground(g);
    drawImageClipped(g, this.menuSubImage, 58, 7, 83, 16, 0, 68, 0);
    if (this.helpPage == 0)
    {
      drawImageClipped(g, this.menuSubImage, 67, 202, 41, 12, 20, 119, 0);
    }
    drawImageClipped(g, this.menuSubImage, 134, 204, 31, 10, 0, 131, 0);
    g.setColor(128, 128, 128);
    if ((this.helpPage >= 1) && (this.helpPage <= 6))
    {
      // The forward label shows while another sub-item or another screenful of lines remains.
      if ((this.helpItemIndex < lastItemIndex[(this.helpPage - 1)]) || (this.visibleLines + this.firstLine < this.totalLines))
      {
        titles[0] = "下一页";
        // Anchored bottom-left at y 189 - lineHeight + 12, so y 185 for a 16-pixel font.
        g.drawString(titles[0], 120, 189 - this.lineHeight + 12, 4 | 0x20);
      }
      if (((this.helpItemIndex > 0) && (this.helpItemIndex <= lastItemIndex[(this.helpPage - 1)])) || (this.visibleLines + this.firstLine < this.totalLines))
      {
        titles[1] = "上一页";
        g.drawString(titles[1], 10, 189 - this.lineHeight + 12, 4 | 0x20);
      }
    }
    switch (this.helpPage) {
    case 0:
      // Topic i is drawn at baseline y 73 + 18 * i, so the six rows sit at 73 to 163.
      for (int i = 0; i < 6; i++)
      {
        if (i == this.helpItemIndex) {
          g.setColor(42, 191, 255);
          g.drawString(titles[i], 32, 33 + 18 * i + 30 + 10, 4 | 0x40);
        } else {
          g.setColor(85, 85, 85);
          g.drawString(titles[i], 32, 33 + 18 * i + 30 + 10, 4 | 0x40);
        }
      }
      // A fade on the list page goes through updateFade, which steps it and, once it is fully
      // grown, returns to the main menu.
      if (this.fadeStep != 0)
      {
        if (this.fadeStep == 1) {
          fillColorRect(g, 6, 39, 164, 20, 0, 0, 0);
          fillColorRect(g, 6, 160, 164, 30, 0, 0, 0);
        } else if (this.fadeStep == 2) {
          fillColorRect(g, 6, 39, 164, 40, 0, 0, 0);
          fillColorRect(g, 6, 140, 164, 50, 0, 0, 0);
        } else if ((this.fadeStep == 3) || (this.fadeStep == 4)) {
          fillColorRect(g, 6, 39, 164, 150, 0, 0, 0);
        }
        updateFade(g);
        break;
      }
      this.keyUnhandled = true;
      break;
    case 2:
      if (this.helpItemIndex == 0) {
        // Picks use0.png for the first half of each 10-tick cycle and use1.png for the second; the
        // bar frame is animTick % 5, each frame an 8-pixel row.
        if ((pageImage == null) && (this.animTick % 10 < 5))
          pageImage = loadImage("use0.png");
        else if (pageImage == null) {
          pageImage = loadImage("use1.png");
        }
        drawImageClipped(g, pageImage, this.screenWidth / 2 - 45, 47 + top, 90, 8, 0, this.animTick % 5 * 8, 0);
      }
      g.setColor(128, 128, 128);
      // Shows visibleLines lines starting at firstLine, top-anchored from one line below y 56:
      // with lineHeight 16 the first is at y 72 and the next at 88.
      for (int line = this.firstLine; (line < this.visibleLines + this.firstLine) && (line <= this.totalLines); line++)
      {
        g.drawString(this.textLines[line], 33, 46 + top + this.lineHeight + this.lineHeight * (line - this.firstLine), 4 | 0x10);
      }
      pageImage = null;
      // The tick advances once per paint, and run sleeps about 150 ms between help paints.
      advanceAnimTick(g);
      this.keyUnhandled = true;
      break;
    // Page 1 shows a 90 by 8 status-bar strip per sub-item: items 0, 2 and 4 cycle four rows of
    // use0, use1 and the 92-wide use2; items 1, 3 and 5 play three rows and then hold a fixed row
    // for the last two ticks of each five.
    case 1:
      if (this.helpItemIndex == 0) {
        if (pageImage == null) pageImage = loadImage("use0.png");
        drawImageClipped(g, pageImage, this.screenWidth / 2 - 45, 47 + top, 90, 8, 0, this.animTick % 4 * 8, 0);
      }
      else if (this.helpItemIndex == 1) {
        if (pageImage == null) pageImage = loadImage("use0.png");
        if (this.animTick % 5 < 3) {
          drawImageClipped(g, pageImage, this.screenWidth / 2 - 45, 47 + top, 90, 8, 0, this.animTick % 5 * 8, 0);
        }
        else {
          drawImageClipped(g, pageImage, this.screenWidth / 2 - 45, 47 + top, 90, 8, 0, 24, 0);
        }
      } else if (this.helpItemIndex == 2) {
        if (pageImage == null) pageImage = loadImage("use1.png");
        drawImageClipped(g, pageImage, this.screenWidth / 2 - 45, 47 + top, 90, 8, 0, this.animTick % 4 * 8, 0);
      }
      else if (this.helpItemIndex == 3) {
        if (pageImage == null) pageImage = loadImage("use1.png");
        if (this.animTick % 5 < 3) {
          drawImageClipped(g, pageImage, this.screenWidth / 2 - 45, 47 + top, 90, 8, 0, this.animTick % 5 * 8, 0);
        }
        else {
          drawImageClipped(g, pageImage, this.screenWidth / 2 - 45, 47 + top, 90, 8, 0, 24, 0);
        }
      } else if (this.helpItemIndex == 4) {
        if (pageImage == null) pageImage = loadImage("use2.png");
        drawImageClipped(g, pageImage, this.screenWidth / 2 - 46, 47 + top, 92, 8, 0, this.animTick % 4 * 8, 0);
      }
      else if (this.helpItemIndex == 5) {
        if (pageImage == null) pageImage = loadImage("use1.png");
        if (this.animTick % 5 < 3) {
          drawImageClipped(g, pageImage, this.screenWidth / 2 - 45, 47 + top, 90, 8, 0, this.animTick % 5 * 8, 0);
        }
        else {
          drawImageClipped(g, pageImage, this.screenWidth / 2 - 45, 47 + top, 90, 8, 0, 16, 0);
        }
      }
      g.setColor(128, 128, 128);
      for (int line = this.firstLine; (line < this.visibleLines + this.firstLine) && (line <= this.totalLines); line++)
      {
        g.drawString(this.textLines[line], 33, 46 + top + this.lineHeight + this.lineHeight * (line - this.firstLine), 4 | 0x10);
      }
      pageImage = null;
      advanceAnimTick(g);
      this.keyUnhandled = true;
      break;
    // Page 3 draws the 108 by 29 panel from use5.png, then an animated icon: item 1 cycles five
    // 20-pixel cells of use3 at the right, item 2 three 21-pixel cells of use4 at the left, and
    // items 3 and 4 alternate use4 cells 3 and 4.
    case 3:
      if (this.helpItemIndex == 0) {
        if (pageImage == null) pageImage = loadImage("use5.png");
        drawImageClipped(g, pageImage, this.screenWidth / 2 - 54, 46 + top, 108, 29, 0, 0, 0);
      } else if (this.helpItemIndex == 1) {
        if (pageImage == null) pageImage = loadImage("use5.png");
        drawImageClipped(g, pageImage, this.screenWidth / 2 - 54, 46 + top, 108, 29, 0, 0, 0);

        pageImage = null;
        if (pageImage == null) pageImage = loadImage("use3.png");
        drawImageClipped(g, pageImage, this.screenWidth / 2 + 34, 49 + top, 20, 23, this.animTick % 5 * 20, 0, 0);
      }
      else if (this.helpItemIndex == 2) {
        if (pageImage == null) pageImage = loadImage("use5.png");
        drawImageClipped(g, pageImage, this.screenWidth / 2 - 54, 46 + top, 108, 29, 0, 0, 0);

        pageImage = null;
        if (pageImage == null) pageImage = loadImage("use4.png");
        drawImageClipped(g, pageImage, this.screenWidth / 2 - 54, 49 + top, 21, 24, this.animTick % 3 * 21, 0, 0);
      }
      else if ((this.helpItemIndex == 3) || (this.helpItemIndex == 4)) {
        if (pageImage == null) pageImage = loadImage("use5.png");
        drawImageClipped(g, pageImage, this.screenWidth / 2 - 54, 46 + top, 108, 29, 0, 0, 0);

        pageImage = null;
        if (pageImage == null) pageImage = loadImage("use4.png");
        drawImageClipped(g, pageImage, this.screenWidth / 2 - 54, 49 + top, 21, 24, 21 * 3 + this.animTick % 2 * 21, 0, 0);
      }
      g.setColor(128, 128, 128);
      for (int line = this.firstLine; (line < this.visibleLines + this.firstLine) && (line <= this.totalLines); line++)
      {
        // This page's text starts 20 pixels lower, below the panel.
        g.drawString(this.textLines[line], 33, 66 + top + this.lineHeight + this.lineHeight * (line - this.firstLine), 4 | 0x10);
      }
      pageImage = null;
      advanceAnimTick(g);
      this.keyUnhandled = true;
      break;
    case 4:
      // Page 4 runs an eight-tick cycle: ticks 0 to 3 step the bar through rows 0 to 24 with the
      // item icon bobbing one pixel, and ticks 4, 5 and 6 to 7 hold bar row 32 while item_hp.png
      // shows its cells at x 16, 37 and 58.
      if (pageImage == null) pageImage = loadImage("use1.png");
      if (this.animTick % 8 <= 3) {
        drawImageClipped(g, pageImage, this.screenWidth / 2 - 45, 70 + top, 90, 8, 0, this.animTick % 8 * 8, 0);

        pageImage = null;
        if (pageImage == null) pageImage = loadImage("item_hp.png");
        drawImageClipped(g, pageImage, this.screenWidth / 2 - 7, 44 - this.animTick % 2 + 15 + top, 15, 11, 0, 0, 0);
      }
      else if (this.animTick % 8 == 4) {
        drawImageClipped(g, pageImage, this.screenWidth / 2 - 45, 70 + top, 90, 8, 0, 32, 0);

        pageImage = null;
        if (pageImage == null) pageImage = loadImage("item_hp.png");
        drawImageClipped(g, pageImage, this.screenWidth / 2 - 10, 49 + top, 21, 21, 16, 0, 0);
      }
      else if (this.animTick % 8 == 5) {
        drawImageClipped(g, pageImage, this.screenWidth / 2 - 45, 70 + top, 90, 8, 0, 32, 0);

        pageImage = null;
        if (pageImage == null) pageImage = loadImage("item_hp.png");
        drawImageClipped(g, pageImage, this.screenWidth / 2 - 10, 47 + top, 21, 19, 37, 0, 0);
      }
      else {
        drawImageClipped(g, pageImage, this.screenWidth / 2 - 45, 70 + top, 90, 8, 0, 32, 0);

        pageImage = null;
        if (pageImage == null) pageImage = loadImage("item_hp.png");
        drawImageClipped(g, pageImage, this.screenWidth / 2 - 10, 44 + top, 21, 18, 58, 0, 0);
      }
      g.setColor(128, 128, 128);
      for (int line = this.firstLine; (line < this.visibleLines + this.firstLine) && (line <= this.totalLines); line++)
      {
        g.drawString(this.textLines[line], 33, 63 + top + this.lineHeight + this.lineHeight * (line - this.firstLine), 4 | 0x10);
      }
      pageImage = null;
      advanceAnimTick(g);
      this.keyUnhandled = true;
      break;
    case 5:
      // Page 5 names the current item above its icon, the 15-pixel cell helpItemIndex of use6.png.
      titles[0] = "事件道具";
      titles[1] = "+道具";
      titles[2] = "帮助道具";
      titles[3] = "HP道具";
      titles[4] = "超人道具";
      g.setColor(42, 191, 255);
      g.drawString(titles[this.helpItemIndex], this.screenWidth >> 1, 74 + top, 1 | 0x40);
      if (pageImage == null) pageImage = loadImage("use6.png");
      drawImageClipped(g, pageImage, this.screenWidth / 2 - 8, 45 + top, 15, 14, 15 * this.helpItemIndex, 0, 0);
      g.setColor(128, 128, 128);
      for (int line = this.firstLine; (line < this.visibleLines + this.firstLine) && (line <= this.totalLines); line++)
      {
        g.drawString(this.textLines[line], 33, 58 + top + this.lineHeight + this.lineHeight * (line - this.firstLine), 4 | 0x10);
      }
      pageImage = null;
      advanceAnimTick(g);
      this.keyUnhandled = true;
      break;
    // Page 6 draws fixed lines only; it neither advances animTick nor sets keyUnhandled.
    case 6:
      g.setColor(128, 128, 128);
      g.drawString("客服电话:", 20, 50, 20);
      g.drawString("  000-00000000", 20, 70, 20);
      g.drawString("Email:", 20, 110, 20);
      g.drawString("  service@support.example", 20, 130, 20);
      break;
    default:
      break;
    }
  }

  /**
   * Breaks text into textLines greedily by measured width, one character at a time. visibleLines
   * counts the lines that fit the box, or up to maxLines lines when maxLines > 0; firstLine restarts at 0.
   */
  public void wrapText(String text, int x, int y, int width, int height, int maxLines)
  {
    int textLength = 0;
    int lineTop = y;
    int penX = x;
    int charWidth = 0;
    int spaceWidth = 5;
    String ch = "";
    this.visibleLines = 0;  this.totalLines = 0;
    this.firstLine = 0;

    for (int i = 0; i < 20; i++)
    {
      this.lineWidths[this.totalLines] = 0;
      for (int j = 0; j < 20; j++)
      {
        this.textLines[j] = "";
      }
    }

    textLength = text.length();
    // The font height doubles as the minimum counted character width.
    int charHeight = Font.getDefaultFont().getHeight();
    this.lineHeight = Font.getDefaultFont().getHeight();
    int usedWidth = 0;

    for (int i = 0; i < textLength; i++)
    {
      ch = text.substring(i, i + 1);

      // Spaces count a fixed 5 pixels instead of their measured width.
      if (ch.compareTo(" ") != 0)
      {
        charWidth = Font.getDefaultFont().stringWidth(ch);
      } else charWidth = spaceWidth;

      // Characters narrower than 8 pixels count as one font height, so a 6-pixel letter with a
      // 16-pixel font counts 16. With every character counted 16 wide in a 110 box, the seventh
      // brings usedWidth to 112 and breaks the line, so six fit per line.
      charWidth = charWidth < 8 ? charHeight : charWidth;
      usedWidth += charWidth;

      // On overflow the character is not stored: i is stepped back so the next pass puts it first
      // on the new line, with usedWidth restarting at 0.
      if (usedWidth >= width)
      {
        // With a positive maxLines, up to that many broken lines count as visible.
        if ((maxLines > this.visibleLines) && (maxLines != 0)) { this.visibleLines += 1; } else {
          // With maxLines 0, a line counts as visible while its top plus one line height stays above y
          // + height. With lineHeight 16, y 59 and height 100, the tops 59, 75, ... 139 fit,
          // giving 6 visible lines.
          if ((lineTop + this.lineHeight < y + height) && (maxLines == 0)) this.visibleLines += 1;
        }
        usedWidth = 0;
        spaceWidth = 5;
        penX = x;  i--;  lineTop += this.lineHeight;

        this.totalLines += 1;
        } else {
        // Within the width, the character is appended to the current line, and lineWidths records
        // the line's pixel width so far as a byte.
        this.textLines[this.totalLines] = this.textLines[this.totalLines].concat(text.substring(i, i + 1));

        penX += charWidth;
        this.lineWidths[this.totalLines] = (byte)(penX - x);
        // The last character closes the final line, so totalLines ends as the count of lines, one
        // past the last index.
        if (i == textLength - 1)
        {
          if ((lineTop + this.lineHeight < y + height) && (maxLines == 0)) this.visibleLines += 1;
          this.totalLines += 1;
          this.lineWidths[this.totalLines] = (byte)(penX - x);
        }
      }
    }
  }

  /**
   * Wraps at 100, a multiple of the 2-, 4-, 5- and 10-tick cycles paintHelp uses, so those cycles
   * carry on without a jump at the wrap.
   */
  public void advanceAnimTick(Graphics g)
  {
    this.animTick = (byte)(this.animTick + 1);
    if (this.animTick == 100) this.animTick = 0;
  }

  /**
   * On the list page, up and down move the highlight with wrap-around, a forward key opens the
   * highlighted topic, and the right soft key leaves help. On a topic page, forward keys first
   * scroll by a screenful and then go to the next sub-item, left goes back an item, and the right
   * soft key returns to the list.
   */
  public void handleHelpKey(int key)
  {
    this.keyUnhandled = false;
    switch (key) {
    case KEY_RIGHT_SOFT:
      stopMusic();
      playMusic(3, 1);
      // Leaving help from the list goes to the main menu through the fade, or straight back to
      // play if help was opened from the game.
      if (this.helpPage == 0) {
        if (this.lastScreen == SCREEN_MAIN_MENU) {
          this.fadeDirection = 1;
          this.fadeStep = 1;
        } else if (this.lastScreen == SCREEN_GAME) {
          if (this.menuBackImage != null) this.menuBackImage = null;
          if (this.menuSubImage != null) this.menuSubImage = null;
          this.currentScreen = SCREEN_GAME;
        }
        break;
      }
      // From a topic page, right soft returns to the list at its first entry.
      this.helpPage = 0;  this.helpItemIndex = 0;
      break;
    case KEY_LEFT_SOFT:
    case KEY_FIRE:
    case KEY_RIGHT:
      if (this.helpPage == 0) {
        stopMusic();
        playMusic(3, 1);
        // List entry n opens page n + 1 at its first sub-item, and prepareHelpPage wraps its text.
        this.helpPage = (byte)(this.helpItemIndex + 1);  this.helpItemIndex = 0;
        prepareHelpPage();
      }
      else if (this.visibleLines + this.firstLine < this.totalLines) {
        stopMusic();
        playMusic(2, 1);
        // Scrolling comes first: with 8 lines and 6 visible, one press moves firstLine to 6, and
        // the next press, since 6 + 6 is not below 8, goes to the next item.
        this.firstLine += this.visibleLines;
      }
      else if (this.helpPage == 1) {
        // Pages 1, 3 and 5 step through items up to 5, 4 and 4, restarting the animation; pages 2
        // and 4 have one item.
        if (this.helpItemIndex < 5) {
          this.animTick = 0;  this.helpItemIndex = (byte)(this.helpItemIndex + 1);
          prepareHelpPage();
        }
      } else if (this.helpPage == 2)
        this.keyUnhandled = true;
      else if (this.helpPage == 3) {
        if (this.helpItemIndex < 4) {
          this.animTick = 0;  this.helpItemIndex = (byte)(this.helpItemIndex + 1);
          prepareHelpPage();
        }
      } else if (this.helpPage == 4)
        this.keyUnhandled = true;
      else if ((this.helpPage == 5) && (this.helpItemIndex < 4)) {
        this.animTick = 0;  this.helpItemIndex = (byte)(this.helpItemIndex + 1);
        prepareHelpPage();
      }
      break;
    // Left only goes back an item; it does not scroll lines back.
    case KEY_LEFT:
      if (this.helpPage == 1) {
        if (this.helpItemIndex > 0) {
          this.animTick = 0;  this.helpItemIndex = (byte)(this.helpItemIndex - 1);
          prepareHelpPage();
        } else {
          this.helpItemIndex = 0;
        }
      } else if (this.helpPage == 2) {
        this.keyUnhandled = true;
      }
      else if (this.helpPage == 3) {
        if (this.helpItemIndex > 0) {
          this.animTick = 0;  this.helpItemIndex = (byte)(this.helpItemIndex - 1);
          prepareHelpPage();
        }
      }
      else if (this.helpPage == 4) {
        this.keyUnhandled = true;
      }
      else if ((this.helpPage == 5) && (this.helpItemIndex > 0)) {
        this.animTick = 0;  this.helpItemIndex = (byte)(this.helpItemIndex - 1);
        prepareHelpPage();
      }
      break;
    case KEY_DOWN:
      if (this.helpPage == 0) {
        stopMusic();
        playMusic(2, 1);
        // Down wraps from 5 to 0, and up wraps from 0 to 5.
        if (this.helpItemIndex < 5) this.helpItemIndex = (byte)(this.helpItemIndex + 1);
        else
          this.helpItemIndex = 0;
      }
      else {
        this.keyUnhandled = true;
      }
      break;
    case KEY_UP:
      if (this.helpPage == 0) {
        stopMusic();
        playMusic(2, 1);
        if (this.helpItemIndex > 0) this.helpItemIndex = (byte)(this.helpItemIndex - 1);
        else
          this.helpItemIndex = 5;
      }
      else {
        this.keyUnhandled = true;
      }
      break;
    default:
      this.keyUnhandled = true;
    }
  }

  /**
   * Steps a fade one stage for the current screen and, where the screen has an end action,
   * performs it once the bars are full: help and about return to the main menu, and the main menu
   * opens the sound or help screen. For mode select and shop it only advances animStep.
   */
  public void updateFade(Graphics g)
  {
    switch (this.currentScreen) {
    case SCREEN_MAIN_MENU:
      if ((this.fadeStep < 4) && (this.fadeDirection == 1)) {
        this.fadeStep += 1;
        paintMainMenu(g);
        return;
      }if ((this.fadeStep > 0) && (this.fadeDirection == 0)) {
        this.fadeStep -= 1;
        paintMainMenu(g);
        return;
      }
      this.fadeDirection = 0;
      if (this.menuCursor == 2) {
        setScreen(SCREEN_SOUND);
        return;
      }if (this.menuCursor == 3) {
        prepareHelpPage();
        return;
      }break;
    case SCREEN_MODE:
      this.animStep += 1;
      break;
    case SCREEN_ABOUT:
      if ((this.fadeStep < 4) && (this.fadeDirection == 1)) {
        this.fadeStep += 1;
        paintAbout(g);
        return;
      }if ((this.fadeStep > 0) && (this.fadeDirection == 0)) {
        this.fadeStep -= 1;
        paintAbout(g);
        return;
      }
      this.fadeDirection = 0;
      setScreen(SCREEN_MAIN_MENU);
      break;
    case SCREEN_HELP:
      // Help does not repaint here; the next paint shows the new stage. Entering with fadeStep 4
      // and direction 0, four paints bring it to 0.
      if ((this.fadeStep < 4) && (this.fadeDirection == 1)) {
        this.fadeStep += 1;
        return;
      }if ((this.fadeStep > 0) && (this.fadeDirection == 0)) {
        this.fadeStep -= 1;
        return;
      }
      this.fadeDirection = 0;
      setScreen(SCREEN_MAIN_MENU);
      break;
    case SCREEN_SOUND:
      if ((this.fadeStep < 4) && (this.fadeDirection == 1)) {
        this.fadeStep += 1;
        paintSoundSettings(g);
        return;
      }if ((this.fadeStep > 0) && (this.fadeDirection == 0)) {
        this.fadeStep -= 1;
        paintSoundSettings(g);
        return;
      }
      // The sound screen's return is handled in paintFadeBars; here the fade just stops.
      this.fadeDirection = 0;
      break;
    case SCREEN_SHOP:
      this.animStep += 1;
      break;
    default:
      break;
    }
  }

  /**
   * Draws the header, footer and about picture over the backdrop, then the fade bars. The picture
   * is loaded on first use and kept in aboutPicture for later visits.
   */
  public void paintAbout(Graphics g) {
    this.keyUnhandled = false;
    fillColorRect(g, 0, 0, this.screenWidth, this.screenHeight + 2, 0, 0, 0);
    paintBackground(g);
    drawImageClipped(g, this.menuSubImage, 58, 7, 83, 16, 0, 85, 0);
    drawImageClipped(g, this.menuSubImage, 67, 202, 41, 12, 20, 119, 0);
    if (this.aboutPicture == null)
      this.aboutPicture = loadImage("about.png");
    g.drawImage(this.aboutPicture, this.screenWidth >> 1, (this.screenHeight >> 1) + 4, 3);
    paintFadeBars(g);
  }

  /**
   * Left soft or fire plays sound 3 and starts the fade, and paintFadeBars returns to the main
   * menu when it ends; other keys set keyUnhandled.
   */
  void handleAboutKey(int key) {
    this.keyUnhandled = false;
    switch (key) {
    case KEY_LEFT_SOFT:
    case KEY_FIRE:
      stopMusic();
      playMusic(3, 1);
      this.fadeDirection = 1;
      this.fadeStep = 1;
      break;
    default:
      this.keyUnhandled = true;
    }
  }

  /**
   * Draws the stored best result: bestCount as a large number in a framed box, then a prize figure
   * with its unit icon, then two tier figures, all as digit cells clipped from state2.png and
   * shop_result.png. One digits array is reused for each number, and each drawing loop zeroes the
   * places it used.
   */
  public void paintRecords(Graphics g)
  {
    int highestDigit = 0;
    int bestCount = this.gameCanvas.bestCount;
    int bestPrize = this.gameCanvas.bestPrize;
    int tierLow = this.gameCanvas.bestTierLow;
    int tierHigh = this.gameCanvas.bestTierHigh;
    int[] digits = new int[9];
    this.keyUnhandled = false;
    paintBackground(g);

    g.setColor(0);

    // Images are loaded each paint if missing, so they come back even after handleRecordsKey
    // clears them during the exit fade.
    if (this.stateImage == null) {
      this.stateImage = loadImage("state2.png");
    }
    if (this.shopResultImage == null) {
      this.shopResultImage = loadImage("shop_result.png");
    }
    if (this.menuSubImage == null) {
      this.menuSubImage = loadImage("menu_sub.png");
    }
    // A grey box between two one-pixel lines frames the count.
    g.setColor(160, 160, 164);
    g.fillRect(20, 74, 136, 1);

    g.setColor(160, 160, 164);
    g.fillRect(20, 100, 136, 1);

    g.setColor(160, 160, 164);
    g.fillRect(19, 75, 138, 25);

    // The count's backdrop strip from state2.png.
    drawImageClipped(g, this.stateImage, 21, 77, 134, 21, 38, 15, 0);
    drawImageClipped(g, this.shopResultImage, 18, 62, 23, 11, 0, 62, 0);

    // Nine decimal digits of bestCount, with units at digits[0]. highestDigit ends as the index of the
    // highest non-zero digit (0 for bestCount 0), so leading zeros are not drawn.
    digits[8] = (bestCount / 100000000 % 10);
    // highestDigit starts at 8 or 7 and moves down one place for each zero digit while it still
    // sits at that place, so for 305 it stops at 2, the hundreds.
    if (digits[8] == 0) highestDigit = 8 - 1; else highestDigit = 8;

    digits[7] = (bestCount / 10000000 % 10);
    if ((digits[7] == 0) && (highestDigit == 7)) highestDigit = 7 - 1;

    digits[6] = (bestCount / 1000000 % 10);
    if ((digits[6] == 0) && (highestDigit == 6)) highestDigit = 6 - 1;

    digits[5] = (bestCount / 100000 % 10);
    if ((digits[5] == 0) && (highestDigit == 5)) highestDigit = 5 - 1;

    digits[4] = (bestCount / 10000 % 10);
    if ((digits[4] == 0) && (highestDigit == 4)) highestDigit = 4 - 1;

    digits[3] = (bestCount / 1000 % 10);
    if ((digits[3] == 0) && (highestDigit == 3)) highestDigit = 3 - 1;

    digits[2] = (bestCount / 100 % 10);
    if ((digits[2] == 0) && (highestDigit == 2)) highestDigit = 2 - 1;

    digits[1] = (bestCount / 10 % 10);
    if ((digits[1] == 0) && (highestDigit == 1)) highestDigit = 0;

    digits[0] = (bestCount % 10);
    for (int i = 8; i > -1; i--) {
      if (i <= highestDigit) {
        // Right-aligned at 15 px per digit, with units at x 141: bestCount 305 draws 3, 0, 5 at x 111,
        // 126, 141. Digit d is the 14-px cell at x 14 * d in state2.png.
        drawImageClipped(g, this.stateImage, 113 - i * 15 + 28, 78, 14, 18, 14 * digits[i], 40, 0);
      }
    }

    drawImageClipped(g, this.shopResultImage, 21, 118, 23, 11, 26, 62, 0);
    drawImageClipped(g, this.shopResultImage, 21, 132, 12, 12, 34, 50, 0);

    drawImageClipped(g, this.shopResultImage, 98, 118, 8, 6, 60, 65, 0);

    drawImageClipped(g, this.shopResultImage, 66, 118, 1, 8, 47, 52, 0);
    drawImageClipped(g, this.shopResultImage, 66, 132, 1, 8, 47, 52, 0);
    // bestPrize, the saved prize, picks the tier, which sets the unit icon and digit row. The digits
    // come from bestPrize too: bestPrize / 10000 up to three digits, then thousands and hundreds, then tens
    // and units.
    if (bestPrize >= 10000) {
      drawImageClipped(g, this.shopResultImage, 69, 133, 11, 13, 70, 77, 0);
      // bestPrize 1234567 gives 123, so digits 1, 2, 3 with highestDigit 2, drawn left to right at
      // x 83, 90 and 97 from 7-pixel cells in row 73.
      digits[2] = (bestPrize / 10000 % 1000 / 100);
      if (digits[2] == 0) highestDigit = 2 - 1; else highestDigit = 2;
      digits[1] = (bestPrize / 10000 % 100 / 10);
      if ((digits[1] == 0) && (highestDigit == 1)) highestDigit = 0;
      digits[0] = (bestPrize / 10000 % 10);
      for (int i = 2; i > -1; i--) {
        if (i <= highestDigit) {
          drawImageClipped(g, this.shopResultImage, 55 + (highestDigit - i) * 7 + 28, 134, 7, 9, 7 * digits[i], 73, 0);
        }
        digits[i] = 0;
      }
    } else if (bestPrize >= 100) {
      // bestPrize 4500 gives digits 4 and 5 from the thousands and hundreds, drawn from row 82
      // starting at x 83; a zero thousands digit leaves just the hundreds.
      drawImageClipped(g, this.shopResultImage, 69, 131, 12, 13, 82, 77, 0);
      digits[1] = (bestPrize % 10000 / 1000);
      if (digits[1] == 0) highestDigit = 0; else highestDigit = 1;
      digits[0] = (bestPrize % 1000 / 100);
      for (int i = 1; i > -1; i--) {
        if (i <= highestDigit) {
          drawImageClipped(g, this.shopResultImage, 55 + (highestDigit - i) * 7 + 28, 134, 7, 9, 7 * digits[i], 82, 0);
        }
        digits[i] = 0;
      }
    } else {
      // Below 100, tens and units come from row 91; bestPrize 7 draws only 7 at x 83.
      drawImageClipped(g, this.shopResultImage, 69, 131, 12, 13, 95, 77, 0);
      digits[1] = (bestPrize % 100 / 10);
      if (digits[1] == 0) highestDigit = 0; else highestDigit = 1;
      digits[0] = (bestPrize % 10);
      for (int i = 1; i > -1; i--) {
        if (i <= highestDigit) {
          drawImageClipped(g, this.shopResultImage, 55 + (highestDigit - i) * 7 + 28, 134, 7, 9, 7 * digits[i], 91, 0);
        }
        digits[i] = 0;
      }
    }

    // tierLow is split into five places, but only places 2 to 0 are drawn, right-aligned with
    // units at x 92 and 6-pixel steps; tierLow 50 leaves highestDigit 1 and draws 5 at x 86 and 0
    // at x 92.
    digits[4] = (tierLow % 100000 / 10000);
    if (digits[4] == 0) highestDigit = 4 - 1; else highestDigit = 4;
    digits[3] = (tierLow % 10000 / 1000);
    if ((digits[3] == 0) && (highestDigit == 3)) highestDigit = 3 - 1;
    digits[2] = (tierLow % 1000 / 100);
    if ((digits[2] == 0) && (highestDigit == 2)) highestDigit = 2 - 1;
    digits[1] = (tierLow % 100 / 10);
    if ((digits[1] == 0) && (highestDigit == 1)) highestDigit = 0;
    digits[0] = (tierLow % 10);
    for (int i = 2; i > -1; i--) {
      if (i <= highestDigit) {
        drawImageClipped(g, this.shopResultImage, 64 - i * 6 + 28, 118, 5, 7, digits[i] * 5 + 53, 40, 0);
      }
      digits[i] = 0;
    }

    // The bestTierHigh digits are drawn while the current prizeTierHigh is below 10001.
    if (this.gameCanvas.prizeTierHigh < 10001) {
      // tierHigh is drawn left-aligned from x 106: for 200, highestDigit stays 2 and 2, 0, 0 go to
      // x 106, 112 and 118.
      digits[4] = (tierHigh % 100000 / 10000);
      if (digits[4] == 0) highestDigit = 4 - 1; else highestDigit = 4;
      digits[3] = (tierHigh % 10000 / 1000);
      if ((digits[3] == 0) && (highestDigit == 3)) highestDigit = 3 - 1;
      digits[2] = (tierHigh % 1000 / 100);
      if ((digits[2] == 0) && (highestDigit == 2)) highestDigit = 1;
      digits[1] = (tierHigh % 100 / 10);
      if ((digits[1] == 0) && (highestDigit == 1)) highestDigit = 0;
      digits[0] = (tierHigh % 10);
      for (int i = 2; i > -1; i--) {
        if (i <= highestDigit) {
          drawImageClipped(g, this.shopResultImage, 78 + (highestDigit - i) * 6 + 28, 118, 5, 7, 5 * digits[i] + 53, 40, 0);
        }
        digits[i] = 0;
      }
    } else {
      // Otherwise a 23 by 11 label from (69, 62) is drawn in place of the digits.
      drawImageClipped(g, this.shopResultImage, 106, 117, 23, 11, 69, 62, 0);
    }

    // Header and footer, then the fade bars, which on exit return to the main menu.
    drawImageClipped(g, this.menuSubImage, 58, 7, 83, 16, 0, 102, 0);
    drawImageClipped(g, this.menuSubImage, 67, 202, 41, 12, 20, 119, 0);
    paintFadeBars(g);
  }

  /**
   * Fire or left soft releases this screen's images, runs a garbage collection, plays sound 3 and
   * starts the fade back to the main menu; other keys do nothing.
   */
  void handleRecordsKey(int key)
  {
    if ((key == KEY_FIRE) || (key == KEY_LEFT_SOFT))
    {
      if (this.stateImage != null) this.stateImage = null;
      if (this.shopResultImage != null) this.shopResultImage = null;
      if (this.menuSubImage != null) this.menuSubImage = null;
      if (this.menuBackImage != null) this.menuBackImage = null;

      System.gc();

      stopMusic();
      playMusic(3, 1);
      this.fadeDirection = 1;
      this.fadeStep = 1;
    }
  }

  /**
   * Shared fade for the sound, about and records screens: bars draw for the current stage, then
   * fadeStep moves one stage, and a growing fade that has drawn stage 4 switches to the main menu.
   * A shrinking fade stops at 0, after which each paint sets keyUnhandled.
   */
  public void paintFadeBars(Graphics g)
  {
    if (this.fadeStep == 0) {
      this.keyUnhandled = true;
    }
    else {
      if (this.fadeStep == 1) {
        g.setColor(0, 0, 0);
        g.fillRect(6, 39, 164, 20);
        g.setColor(0, 0, 0);
        g.fillRect(6, 164, 164, 30);
      } else if (this.fadeStep == 2) {
        g.setColor(0, 0, 0);
        g.fillRect(6, 39, 164, 40);
        g.setColor(0, 0, 0);
        g.fillRect(6, 140, 164, 50);
      } else if ((this.fadeStep == 3) || (this.fadeStep == 4)) {
        g.setColor(0, 0, 0);
        g.fillRect(6, 39, 164, 150);
      }
      if ((this.fadeStep < 4) && (this.fadeDirection == 1)) this.fadeStep += 1;
      else if ((this.fadeStep > 0) && (this.fadeDirection == 0)) this.fadeStep -= 1;
      else {
        this.fadeDirection = 0;
        setScreen(SCREEN_MAIN_MENU);
      }
    }
  }

  /**
   * Draws the mode screen: the backdrop, the selector window showing the cell for selectedSide,
   * and two 23 by 14 labels of which the selected one animates through animStep. Each element is
   * shown through setClip windows over the sheets in modeImages.
   */
  public void paintModeSelect(Graphics g)
  {
    int w = 20;
    int h = 25;
    int top = 28;

    g.drawImage(this.modeImages[0], this.screenWidth >> 1, this.screenHeight >> 1, 3);

    // The 20 by 25 window at (78, 105) shows columns 20 to 39 of sel_cha.png for side 0 and
    // columns 0 to 19 for side 1.
    g.setClip(50 + top, 69 + top + 8, w, h);
    g.drawImage(this.modeImages[1], 50 - (1 - this.selectedSide) * w + top, 69 + top + 8, 0);

    if (this.selectedSide == 0) {
      // Label windows sit at (51, 91) and (101, 91); the sheet holds the left label in columns 0
      // to 22 and the right in 24 to 46. The drawing y picks a 14-row band: rows 0 to 13 for the
      // idle label, and for the selected one rows 27 to 40 on steps 0, 3 and 5, 41 to 54 on steps
      // 2 and 4, and 13 to 26 (14 to 27 on the right) on step 1.
      g.setClip(23 + top, 55 + top + 8, 23, 14);
      if ((this.animStep == 0) || (this.animStep == 3) || (this.animStep == 5)) {
        g.drawImage(this.modeImages[2], 23 + top, 28 + top + 8, 0);
      }
      else if (this.animStep == 1) {
        g.drawImage(this.modeImages[2], 23 + top, 42 + top + 8, 0);
      }
      else if ((this.animStep == 2) || (this.animStep == 4)) {
        g.drawImage(this.modeImages[2], 23 + top, 14 + top + 8, 0);
      }

      g.setClip(73 + top, 55 + top + 8, 23, 14);
      g.drawImage(this.modeImages[2], 49 + top, 55 + top + 8, 0);
    } else {
      g.setClip(73 + top, 55 + top + 8, 23, 14);
      if ((this.animStep == 0) || (this.animStep == 3) || (this.animStep == 5)) {
        g.drawImage(this.modeImages[2], 49 + top, 28 + top + 8, 0);
      }
      else if (this.animStep == 1) {
        g.drawImage(this.modeImages[2], 49 + top, 41 + top + 8, 0);
      }
      else if ((this.animStep == 2) || (this.animStep == 4)) {
        g.drawImage(this.modeImages[2], 49 + top, 14 + top + 8, 0);
      }

      g.setClip(23 + top, 55 + top + 8, 23, 14);
      g.drawImage(this.modeImages[2], 23 + top, 55 + top + 8, 0);
    }

    // The sequence plays once after each side change and then holds step 5.
    if (this.animStep < 5) this.animStep = ((byte)(this.animStep + 1));
  }

  /**
   * Fire or left soft, with subMode 0 or 1, confirms: side 1 frees the mode images and loads the
   * endless mode, side 0 opens dialog 9. Right soft returns to the main menu with fadeStep 0, so
   * it appears without a fade. Left and right pick a side and restart the label animation.
   */
  public void handleModeSelectKey(int key)
  {
    switch (key) {
    case KEY_LEFT_SOFT:
    case KEY_FIRE:
      if ((this.subMode == 0) || (this.subMode == 1)) {
        // animStep 5 shows the settled label while the next screen loads.
        this.animStep = 5;
        stopMusic();
        playMusic(3, 1);
        if (this.selectedSide != 0)
        {
          for (int i = 0; i < 3; i++)
          {
            if (this.modeImages[i] != null)
            {
              this.modeImages[i] = null;
            }
          }
          this.savedAction = this.actionState;
          this.actionState = GameCanvas.STATE_ENDLESS_LOADING;
          this.subMode = 0;
          this.gameCanvas.loadStep = 0;
          this.gameCanvas.showGameScreen();
        } else {
          this.subMode = 0;
          this.dialogType = 9;
          this.currentScreen = SCREEN_DIALOG;
        }
        this.quitRequested = true;
        break;
      }

      this.keyUnhandled = true;
      break;
    case KEY_RIGHT_SOFT:
      stopMusic();
      playMusic(3, 1);

      System.gc();

      this.fadeStep = 0;
      setScreen(SCREEN_MAIN_MENU);
      break;
    case KEY_LEFT:
      stopMusic();
      playMusic(2, 1);
      if (this.selectedSide != 0) {
        this.animStep = 0;
        this.selectedSide = 0;
      }
      break;
    case KEY_RIGHT:
      stopMusic();
      playMusic(2, 1);
      if (this.selectedSide != 1) {
        this.animStep = 0;
        this.selectedSide = 1;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Runs when the canvas leaves the display: music is released, the pause view is set on any
   * screen but the splash, and the game or dialog state is moved to a point it can resume from.
   * Only the first matching case below applies.
   */
  public void hideNotify()
  {
    try {
      if (this.player != null) {
        this.player.stop();
        this.player.close();
        this.player = null;
      }
    }
    catch (MediaException e)
    {
    }

    if (this.currentScreen == SCREEN_SPLASH) this.isPausedView = false;
    else this.isPausedView = true;
    // Action states 12 and 15 are switched to 24, with the old state kept in savedAction and
    // savedState, so the game comes back in the pause menu.
    if ((this.actionState == GameCanvas.STATE_MISSION_PLAY) || (this.actionState == GameCanvas.STATE_ENDLESS_PLAY))
    {
      this.currentScreen = SCREEN_GAME;
      this.menuCursor = 1;
      this.savedAction = this.actionState;
      this.savedState = this.savedAction;
      this.actionState = GameCanvas.STATE_PAUSE_MENU;
      this.subMode = 0;
      return;
    }if (this.actionState == GameCanvas.STATE_PAUSE_MENU) this.savedState = this.savedAction;
    else if (this.actionState == GameCanvas.STATE_MISSION_SHOW) this.gameCanvas.showSequence = 0;
    else if (this.currentScreen == SCREEN_SHOP_RESULT) this.currentScreen = SCREEN_SHOP_ITEMS;
    else if ((this.currentScreen == SCREEN_DIALOG) || (this.currentScreen == SCREEN_CONFIRM)) {
      if (this.dialogType == 9) this.currentScreen = SCREEN_MODE;
    } else if (this.dialogType == 24) {
      // Dialog 24 is replaced by the pause menu, and resumePending keeps showNotify from touching
      // savedAction.
      this.resumePending = true;
      this.actionState = GameCanvas.STATE_PAUSE_MENU;
    }
    else if ((this.actionState == GameCanvas.STATE_SHOP_PROMPT) && (this.dialogType == 20))
      this.actionState = GameCanvas.STATE_MISSION_RESULT;
  }

  /**
   * When shown again in the pause menu with no pending resume, savedAction is restored from
   * savedState.
   */
  public void showNotify()
  {
    if ((this.resumePending) || (this.actionState != GameCanvas.STATE_PAUSE_MENU)) return;
    this.savedAction = this.savedState;
    this.resumePending = false;
  }

  /**
   * Main loop: while not paused, advances animFrame in the active play states and paints
   * synchronously through repaint plus serviceRepaints, then sleeps a delay chosen by screen and
   * state. sleepFrame adds 50 ms to every delay.
   */
  public void run()
  {
    while (!this.stopped) {
      if (!this.paused) {
        if ((this.actionState == GameCanvas.STATE_MISSION_PLAY) || (this.actionState == GameCanvas.STATE_MISSION_OVER) || (this.actionState == GameCanvas.STATE_ENDLESS_PLAY) || (this.actionState == GameCanvas.STATE_ENDLESS_OVER) || (this.actionState == GameCanvas.STATE_MISSION_SHOW))
        {
          // animFrame wraps from 1000 back to 0.
          this.gameCanvas.animFrame += 1;

          if (this.gameCanvas.animFrame == 1000) this.gameCanvas.animFrame = 0;
        }
        super.repaint();
        super.serviceRepaints();
      }
      // Mode select sleeps 60 ms per loop, help 150 ms, and other screens outside play 100 ms.
      if (this.currentScreen == SCREEN_MODE) {
        sleepFrame(this.menuDelay);
      } else if (this.currentScreen == SCREEN_HELP) {
        sleepFrame(100);
      } else if (this.currentScreen == SCREEN_GAME) {
        // With speedLevel 2 and menuDelay 10: loading sleeps 150 ms, mission play 160 ms, endless
        // play 120 ms, the memory results and mission show 260 ms, the grid 310 ms, and other game
        // states 70 ms.
        if ((this.actionState == GameCanvas.STATE_MISSION_LOADING) || (this.actionState == GameCanvas.STATE_ENDLESS_LOADING))
          sleepFrame(100);
        else if (this.actionState == GameCanvas.STATE_MISSION_PLAY)
          sleepFrame(50 + 30 * this.speedLevel);
        else if ((this.actionState == GameCanvas.STATE_MISSION_OVER) || (this.actionState == GameCanvas.STATE_ENDLESS_PLAY) || (this.actionState == GameCanvas.STATE_ENDLESS_OVER) || ((this.actionState == GameCanvas.STATE_MEMORY_PLAY) && (this.gameCanvas.memoryStarted)))
          sleepFrame(this.menuDelay + 5 * this.speedLevel + 50);
        else if ((this.actionState == GameCanvas.STATE_MEMORY_WON) || (this.actionState == GameCanvas.STATE_MEMORY_LOST) || (this.actionState == GameCanvas.STATE_MISSION_SHOW))
          sleepFrame(this.menuDelay + 50 * this.speedLevel + 100);
        else if (this.actionState == GameCanvas.STATE_MISSION_GRID)
          sleepFrame(this.menuDelay + 50 * this.speedLevel + 150);
        else
          sleepFrame(20);
      }
      else {
        sleepFrame(50);
      }
    }
    // Reached once stopped is set; the MIDlet is destroyed from this thread.
    this.midlet.notifyDestroyed();
  }

  /**
   * Sleeps delayTime + 50 ms; an interruption just ends the sleep early.
   */
  public void sleepFrame(int delayTime) {
    try {
      Thread.sleep(delayTime + 50);
    } catch (InterruptedException e) {
    }
  }

  /**
   * Loads /res/ followed by filename. On failure it prints the name and returns the previous value
   * of loadedImage, which is null until some load has succeeded.
   */
  public Image loadImage(String filename)
  {
    try {
      this.loadedImage = Image.createImage(new StringBuffer().append("/res/").append(filename).toString());
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("loadTitle() error ~~~~~:").append(e.getMessage()).append(" ").append(filename).toString());
    }

    return this.loadedImage;
  }

  /**
   * Copies the w by h region at (offsetX, offsetY) of img to (x, y) by clipping to the destination
   * and drawing the whole image shifted by the offset; main-menu cursor 0 draws menu_main.png at
   * (6, -88) through a 94 by 82 window at (6, 47). The caller's clip is restored afterwards, also
   * when img is null and nothing is drawn.
   */
  public void drawImageClipped(Graphics g, Image img, int x, int y, int w, int h, int offsetX, int offsetY, int anchor)
  {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    if (img != null) {
      g.setClip(x, y, w, h);
      g.drawImage(img, x - offsetX, y - offsetY, anchor);
    }
    g.setClip(clipX, clipY, clipW, clipH);
  }

  /**
   * Sets the RGB colour and fills the rectangle; the colour stays set for later drawing.
   */
  public void fillColorRect(Graphics g, int x, int y, int w, int h, int red, int green, int blue)
  {
    g.setColor(red, green, blue);
    g.fillRect(x, y, w, h);
  }

  /**
   * Reads stage stageIndex from map.dat, which holds 441 bytes (21 rows of 21) per stage, so stage
   * 2 starts at byte 882. The rows are read into a temporary grid before being copied into
   * mapTiles.
   */
  public void loadMapData()
  {
    int mapHeight = 21;
    int mapWidth = 21;

    byte[][] mapTmp = new byte[mapHeight][mapWidth];
    InputStream is = null;
    try {
      is = getClass().getResourceAsStream("/res/map.dat");
      is.skip(441 * this.gameCanvas.stageIndex);
      for (int j = 0; j < mapHeight; j++) {
        // Each read asks for one full row of 21 bytes.
        is.read(mapTmp[j], 0, mapWidth);
      }
      // stored row-major; kept transposed as [x][y]
      for (int i = 0; i < mapHeight; i++)
        for (int j = 0; j < mapWidth; j++)
          this.mapTiles[j][i] = mapTmp[i][j];
    }
    catch (IOException e) {
      // A read failure happens before the copy, so it is only reported and mapTiles is left
      // unchanged.
      System.out.println("\u79ef\u5df1 \u9602\u554a \u6050 \u6551\u767b\u7ef0\u82ad\u5177");
    }
    // The stream is closed in its own try, so a close failure is ignored.
    try {
      is.close();
    }
    catch (Exception e) {
    }
  }

  public void probeMapResource() {
    byte[] test = new byte[21];
    try {
      InputStream is = getClass().getResourceAsStream("map.dat");
    }
    catch (Exception e) {
      System.out.println(new StringBuffer().append("test load exception : ").append(e).toString());
    }
  }

  /**
   * Returns record 1 of the store "is" as stored; when the store cannot be opened or read, the
   * fresh zero-filled 68-byte array is returned instead.
   */
  byte[] loadRecord()
  {
    RecordStore rs = null;
    byte[] record = new byte[68];
    try
    {
      rs = RecordStore.openRecordStore("is", false);
      record = rs.getRecord(1);
      rs.closeRecordStore();
    } catch (Exception e) {
    }
    rs = null;
    return record;
  }

  /**
   * Fills settings and game fields from the record using the layout saveGame writes: bytes 0 to 10
   * one field each, then big-endian ints from offset 12. An exception stops the copy partway,
   * leaving the fields before it loaded; the result is true in every case.
   */
  public boolean loadGame()
  {
    byte[] save = new byte[68];
    // With no store there is nothing to read, so the defaults the constructor set just before stay.
    if (!recordStoreExists("is")) return true;
    try {
      save = loadRecord();
      this.soundEnabled = save[0];
      this.vibrationEnabled = save[1];

      this.speedLevel = save[2];
      this.gameCanvas.energy = save[3];
      this.gameCanvas.maxEnergy = save[4];

      this.gameCanvas.feverMeter = save[5];
      this.gameCanvas.retries = save[6];
      this.gameCanvas.activeItem = save[7];
      this.gameCanvas.helpCountdown = save[8];
      this.gameCanvas.eventId = save[9];
      this.gameCanvas.eventItemReady = save[10];

      // Money slots 0 to 2 sit at offsets 12, 16 and 20.
      this.gameCanvas.money[0] = readInt(save, 12);
      this.gameCanvas.money[1] = readInt(save, 16);

      this.gameCanvas.money[2] = readInt(save, 20);
      this.gameCanvas.stageIndex = readInt(save, 24);

      this.gameCanvas.placedCount = readInt(save, 28);
      this.gameCanvas.stageTarget = readInt(save, 32);

      this.gameCanvas.missionCombo = readInt(save, 36);
      this.gameCanvas.stageEarnings[0] = readInt(save, 40);

      this.gameCanvas.stageEarnings[1] = readInt(save, 44);
      this.gameCanvas.stageEarnings[2] = readInt(save, 48);

      // The best result read here is what paintRecords displays and what saveGame compares new
      // counts against.
      this.gameCanvas.bestCount = readInt(save, 52);
      this.gameCanvas.bestPrize = readInt(save, 56);

      this.gameCanvas.bestTierLow = readInt(save, 60);
      this.gameCanvas.bestTierHigh = readInt(save, 64);
    }
    catch (Exception e)
    {
      return true;
    }
    return true;
  }

  /**
   * Tells whether the store exists by opening it without creating it. Names over 32 characters,
   * the record store name limit, return false at once; only RecordStoreNotFoundException counts as
   * missing, and other failures leave the answer true. The store is closed again afterwards.
   */
  boolean recordStoreExists(String name) {
    boolean exists = false;
    RecordStore db = null;
    exists = true;
    if (name.length() > 32) {
      return false;
    }

    try {
      db = RecordStore.openRecordStore(name, false);
    } catch (RecordStoreNotFoundException e) {
      exists = false;
    }
    catch (Exception e) {
    }
    try {
      db.closeRecordStore();
    }
    catch (Exception e) {
    }
    return exists;
  }

  /**
   * exists chooses between adding the first record and overwriting record 1. Only the first
   * size bytes of the array are written, and any failure is swallowed.
   */
  void writeRecord(byte[] record, boolean exists, int size)
  {
    RecordStore rs = null;
    try {
      // Opening with create true makes the store on the first save; its first addRecord gets
      // record id 1, the id loadRecord and setRecord use.
      rs = RecordStore.openRecordStore("is", true);

      if (!exists) rs.addRecord(record, 0, size);
      else {
        rs.setRecord(1, record, 0, size);
      }
      rs.closeRecordStore();
    } catch (Exception e) {
    }
    rs = null;
  }

  /**
   * Writes the record, returning false only if an exception escapes; writeRecord swallows its own
   * failures.
   */
  public boolean saveGame()
  {
    try {
      // While the sound screen is current, only the three settings bytes of the stored record
      // change; the rest is written back as loaded. With no store yet, the full record is written.
      if (this.currentScreen == SCREEN_SOUND && recordStoreExists("is")) {
        byte[] save = loadRecord();
        save[0] = this.soundEnabled;
        save[1] = this.vibrationEnabled;
        save[2] = this.speedLevel;
        // The store is known to exist here, so record 1 is overwritten with the edited copy.
        writeRecord(save, recordStoreExists("is"), save.length);
      }
      else {
        // The full record is 68 bytes. Bytes 0-2 hold sound, vibration and speed; 3-10 hold
        // single-byte game fields; 11 is a zero pad; then fourteen big-endian ints sit at offsets
        // 12, 16, ... 64. loadGame reads the same offsets, so both methods must change
        // together.
        byte[] save = new byte[68];
        save[0] = this.soundEnabled;
        save[1] = this.vibrationEnabled;
        save[2] = this.speedLevel;
        save[3] = this.gameCanvas.energy;
        save[4] = this.gameCanvas.maxEnergy;
        save[5] = this.gameCanvas.feverMeter;
        save[6] = this.gameCanvas.retries;
        save[7] = this.gameCanvas.activeItem;
        save[8] = this.gameCanvas.helpCountdown;
        save[9] = this.gameCanvas.eventId;
        save[10] = this.gameCanvas.eventItemReady;
        save[11] = 0;

        writeInt(save, 12, this.gameCanvas.money[0]);
        writeInt(save, 16, this.gameCanvas.money[1]);
        writeInt(save, 20, this.gameCanvas.money[2]);
        writeInt(save, 24, this.gameCanvas.stageIndex);
        writeInt(save, 28, this.gameCanvas.placedCount);
        writeInt(save, 32, this.gameCanvas.stageTarget);
        writeInt(save, 36, this.gameCanvas.missionCombo);
        writeInt(save, 40, this.gameCanvas.stageEarnings[0]);
        writeInt(save, 44, this.gameCanvas.stageEarnings[1]);
        writeInt(save, 48, this.gameCanvas.stageEarnings[2]);
        // When counterValues[0] is above the stored bestCount, all four result fields are replaced
        // together from the live game values before writing. Otherwise the previously stored four
        // are written back unchanged.
        if (this.gameCanvas.bestCount < this.gameCanvas.counterValues[0]) {
          this.gameCanvas.bestCount = this.gameCanvas.counterValues[0];
          this.gameCanvas.bestPrize = this.gameCanvas.award;
          this.gameCanvas.bestTierLow = this.gameCanvas.prizeTierLow;
          this.gameCanvas.bestTierHigh = this.gameCanvas.prizeTierHigh;
        }
        writeInt(save, 52, this.gameCanvas.bestCount);
        writeInt(save, 56, this.gameCanvas.bestPrize);
        writeInt(save, 60, this.gameCanvas.bestTierLow);
        writeInt(save, 64, this.gameCanvas.bestTierHigh);
        // The first save adds the record; later ones overwrite record 1.
        writeRecord(save, recordStoreExists("is"), 68);
      }
    }
    catch (Exception e)
    {
      return false;
    }
    return true;
  }

  /**
   * Stores value big-endian in four bytes from startIndex, high byte first: 300 becomes 0, 0, 1,
   * 44.
   */
  public void writeInt(byte[] save, int startIndex, int value)
  {
    for (int i = 0; i < 4; i++) {
      save[(startIndex + i)] = (byte)(value >>> (3 - i) * 8);
    }
  }

  /**
   * Rebuilds a big-endian int: each byte is masked with 0xFF so a negative stored byte counts as 0
   * to 255, then shifted into place. Bytes 0, 0, 1, 44 give 256 + 44 = 300, and four bytes of -1
   * sum to -1 after overflow.
   */
  public int readInt(byte[] save, int startIndex)
  {
    int param = 0;
    int value = 0;
    for (int i = 0; i < 4; i++) {
      param = save[(startIndex + i)] & 0xFF;
      value += (param << 8 * (3 - i));
    }
    return value;
  }

  /**
   * Stops and closes the player if there is one, ignoring failures, then clears the reference.
   */
  public void stopMusic()
  {
    if (this.player == null) {
      return;
    }
    try {
    this.player.stop();
    this.player.close();
    } catch (Exception e) {
    }
    this.player = null;
  }

  /**
   * Plays /sound/ index .mid once at volume 60 through a new MIDI player, closing any previous
   * player first. Index 1 is used by the title, 2 by cursor moves and 3 by confirm and back keys.
   * Nothing happens while sound is off, and any failure just closes the stream.
   */
  public void playMusic(int index, int loops)
  {
    if (this.soundEnabled == 0) return;
    InputStream is = null;
    try
    {
      if (this.player != null) {
        this.player.close();
        this.player = null;
      }
      is = getClass().getResourceAsStream(new StringBuffer().append("/sound/").append(index).append(".mid").toString());

      this.player = Manager.createPlayer(is, "audio/midi");
      this.player.realize();
      this.player.setLoopCount(1);
      this.volumeControl = ((VolumeControl)this.player.getControl("VolumeControl"));
      // VolumeControl levels run from 0 to 100.
      this.volumeControl.setLevel(60);
      this.player.start();
      is.close();
      is = null;
      System.gc();
    }
    catch (Exception e) {
      try {
        is.close();
      }
      catch (Exception x) {
      }
    }
  }

  /**
   * Text for dialogType 9 (subMode 0: continue or new game; 1: overwrite confirmation), 20 (go to
   * the shop) and 24 (save succeeded). The panel image is loaded on every paint; if that fails, centerX
   * and centerY stay 0 and the text centres on x 0.
   */
  public void paintMessage(Graphics g, int dialogType, int subMode)
  {
    Image panelImage = null;
    int centerX = 0;
    int centerY = 0;

    // Clears the 2-pixel strip just below the 220-pixel layout.
    fillColorRect(g, 0, this.screenHeight, this.screenWidth, 2, 0, 0, 0);
    try {
      panelImage = Image.createImage("/res/message.png");
      centerX = this.screenWidth >> 1;
      centerY = this.screenHeight >> 1;

      // The 110 by 64 panel is centred the same way as the pause panel.
      g.drawImage(panelImage, this.screenWidth - 110 >> 1, this.screenHeight - 64 >> 1, 0);
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("loadTitle() error :").append(e).toString());
    }

    // A small plain system font, used only to space the lines; the text itself is drawn in the
    // Graphics object's current font.
    Font font = Font.getFont(0, 0, 8);
    // Lines are centred with HCENTER | BASELINE and spaced one font height apart around centerY.
    if (dialogType == 9) {
      if (subMode == 0) {
        g.drawString("1.继续游戏", centerX, centerY - font.getHeight() + 5 + 5, 1 | 0x40);
        g.drawString("2.新游戏", centerX, centerY + 5 + 5, 1 | 0x40);
      } else if (subMode == 1) {
        // Option 1 here leads back to mode select and option 2 resets and saves a new game,
        // matching subState 1 in handleDialogKey.
        g.drawString("已有存档", centerX, centerY - font.getHeight() + 2, 1 | 0x40);
        g.drawString("是否覆盖?", centerX, centerY + 2, 1 | 0x40);
        g.drawString("1.否 2.是", centerX, centerY + font.getHeight() + 2, 1 | 0x40);
      }
    }
    else if (dialogType == 20) {
      g.drawString("是否要", centerX, centerY - font.getHeight(), 1 | 0x40);
      g.drawString("去商店吗?", centerX, centerY, 1 | 0x40);
      g.drawString("1.是 2.否", centerX, centerY + font.getHeight(), 1 | 0x40);
    }
    else if (dialogType == 24) {
      g.drawString("保存", centerX, centerY - font.getHeight() + 15, 1 | 0x40);
      g.drawString("成功!", centerX, centerY + 15, 1 | 0x40);
    }
  }
}
