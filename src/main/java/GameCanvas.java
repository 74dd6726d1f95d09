import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas {
	static final byte STATE_FLASH_A = 101;
	static final byte STATE_FLASH_B = 102;
	static final byte STATE_TITLE = 11;
	static final byte STATE_OPTIONS = 12;
	static final byte STATE_LEVEL_SELECT = 13;
	static final byte STATE_PAUSE = 14;
	static final byte STATE_RESULT = 15;
	static final byte STATE_SCORE = 16;
	static final byte STATE_SHOP = 17;
	static final byte STATE_HELP = 18;
	static final byte STATE_INTRO = 19;
	static final byte STATE_CREDITS = 20;
	static final byte STATE_LOAD = 21;
	static final byte STATE_BATTLE = 22;
	static final byte STATE_VICTORY = 23;
	static final byte STATE_DEFEAT = 24;
	static final byte STATE_PROMPT = 25;
	static final byte STATE_EXIT = 26;
	static final byte KEY_UP_CODE = 1;
	static final byte KEY_DOWN_CODE = 2;
	static final byte KEY_LEFT_CODE = 3;
	static final byte KEY_RIGHT_CODE = 4;
	static final byte DOWN = 5;
	static final byte KEY_SOFT_LEFT = 6;
	static final byte KEY_SOFT_RIGHT = 7;
	static final byte KEY_ACTION_A = 8;
	static final byte KEY_ACTION_B = 9;
	static final byte KEY_ACTION_C = 10;
	static final byte KEY_ACTION_D = 11;
	static final byte KEY_ACTION_E = 12;
	static final byte DIR_NONE = 0;
	static final byte DIR_STEP = 1;
	/**
	 * The sprite tables from here through animPadTable are parallel and hold 53 entries each. One
	 * sprite index reads the same position in every table, so adding or removing an entry means
	 * doing it in all of them.
	 */
	short[] spriteOffsetX = new short[] { -13, -8, -3, 1, 7, 7, 4, 4, 3, 2,
			9, 6, 3, 2, 8, 4, 8, 5, 5, 5,
			5, 2, 2, 4, 7, 7, 4, 1, 2, 1,
			2, 8, 8, 8, 8, -2, -2, -14, -9, -4,
			0, 6, 7, 5, 5, 7, 7, 6, 6, 5,
			5, 2, 2 };
	short[] spriteWidthTable = new short[] { 78, 76, 78, 76, 78, 76, 76, 77,
			78, 74, 78, 78, 75, 75, 80, 50,
			42, 46, 46, 46, 44, 43, 43, 81,
			76, 78, 76, 55, 56, 55, 56, 78,
			78, 78, 78, 75, 75, 77, 75, 77,
			75, 77, 75, 78, 78, 76, 78, 69,
			69, 62, 62, 56, 56 };
	short[] spriteHeightTable = new short[] { 20, 20, 20, 21, 20, 20, 23, 23,
			24, 25, 21, 24, 27, 27, 22, 21,
			22, 24, 24, 24, 24, 27, 27, 24,
			20, 20, 23, 45, 43, 45, 43, 20,
			20, 20, 20, 36, 36, 22, 22, 22,
			23, 22, 22, 22, 22, 20, 20, 26,
			26, 32, 32, 40, 40 };
	short[] spriteBoundsTable = new short[] { 22, 24, 22, 24, 22, 24, 24, 23,
			22, 26, 22, 22, 25, 25, 20, 36,
			20, 24, 24, 24, 26, 27, 27, 19,
			24, 22, 24, 46, 44, 46, 44, 22,
			22, 22, 22, 25, 25, 24, 26, 24,
			26, 24, 26, 22, 22, 24, 22, 31,
			31, 38, 38, 44, 44 };
	short[] frameStartTable = new short[] { 0, 20, 0, 40, 0, 61, 72, 95, 118,
			142, 0, 21, 45, 45, 128, 172,
			150, 0, 24, 48, 72, 96, 123, 81,
			61, 0, 105, 141, 98, 141, 98, 0,
			20, 0, 20, 40, 76, 110, 132, 110,
			110, 110, 133, 172, 150, 61, 0, 0,
			0, 26, 26, 58, 58 };
	short[] frameLengthTable = new short[] { 3, 1, 3, 1, 3, 1, 27, 28, 29, 25,
			29, 29, 26, 26, 5, 0, 5, 54,
			54, 54, 52, 51, 51, 6, 1, 3, 1,
			78, 79, 78, 79, 3, 3, 3, 3, 0, 0,
			80, 78, 80, 104, 80, 104, 56, 56,
			1, 3, 92, 92, 85, 85, 79, 79 };
	short[] animXTable = new short[] { -9, -5, 1, 6, 11, 11, 11, 11, 11,
			11, 10, 10, 10, 9, 10, 11, 10,
			10, 10, 10, 10, 10, 10, 24, 20,
			24, 24, 24, 24, 24, 24, 26, 26,
			26, 26, 26, 26, -9, -5, 1, 6,
			11, 11, 24, 24, 23, 24, 20, 24,
			23, 24, 20, 24 };
	short[] animYTable = new short[] { 68, 67, 68, 67, 68, 67, 67, 67, 67,
			67, 69, 69, 69, 69, 69, 48, 31,
			36, 36, 36, 36, 36, 36, 69, 69,
			69, 69, 69, 69, 69, 69, 66, 66,
			66, 66, 66, 66, 68, 67, 68, 67,
			68, 67, 69, 69, 69, 69, 69, 69,
			69, 69, 69, 69 };
	short[] animFlagTable = new short[] { 28, 28, 28, 28, 28, 28, 28, 28, 28,
			28, 29, 29, 29, 29, 29, 28, 29,
			29, 29, 29, 29, 29, 29, 22, 22,
			19, 18, 18, 18, 18, 18, 28, 28,
			28, 28, 28, 28, 28, 28, 28, 28,
			28, 28, 18, 18, 19, 22, 22, 19,
			19, 22, 22, 19 };
	short[] animSpeedTable = new short[] { 32, 32, 32, 32, 32, 32, 32, 32,
			32, 32, 31, 31, 31, 31, 31, 32,
			31, 31, 31, 31, 31, 31, 31, 35,
			35, 35, 35, 35, 35, 35, 35, 35,
			35, 35, 35, 35, 35, 32, 32, 32,
			32, 32, 32, 35, 35, 35, 35, 35,
			35, 35, 35, 35, 35 };
	short[] animLoopTable = new short[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 28,
			28, 28, 28, 28, 0, 28, 28, 28,
			28, 28, 28, 28, 79, 57, 120, 0,
			0, 0, 0, 0, 32, 32, 32, 32, 32,
			32, 0, 0, 0, 0, 0, 0, 0, 0, 101,
			79, 57, 120, 101, 79, 57, 120 };
	short[] animPadTable = new short[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0 };
	/**
	 * The six tile tables from here through mapColumnTable are parallel, with 81 entries each.
	 * Indices 6 to 9 hold 0 in every one of them.
	 */
	short[] tileIndexTable = new short[] { 19, 15, 13, 11, 15, 20, 0, 0, 0, 0,
			21, 19, 18, 10, 10, 10, 19, 19, 0,
			0, 22, 23, 21, 16, 19, 24, 14, 16,
			24, 22, 15, 22, 22, 17, 17, 17, 18,
			0, 0, 0, 12, 12, 18, 12, 12, 18,
			12, 12, 0, 0, 16, 18, 18, 18, 18,
			18, 16, 16, 21, 0, 24, 20, 19, 13,
			19, 11, 20, 18, 23, 20, 25, 22,
			21, 22, 21, 16, 16, 16, 21, 0 };
	short[] tileOffsetTable = new short[] { 85, 75, 67, 67, 65, 63, 0, 0, 0,
			0, 90, 84, 83, 55, 67, 67, 77,
			87, 0, 0, 87, 81, 77, 74, 70, 59,
			56, 70, 79, 89, 80, 84, 81, 66,
			66, 66, 73, 0, 0, 0, 76, 76, 86,
			76, 76, 86, 76, 76, 0, 0, 76,
			76, 76, 76, 76, 76, 67, 66, 71,
			0, 80, 73, 72, 64, 68, 70, 75, 81,
			85, 94, 83, 80, 79, 80, 79, 73,
			73, 74, 78, 0 };
	short[] tileWidthTable = new short[] { 27, 36, 42, 42, 36, 27, 0, 0, 0, 0,
			25, 29, 31, 49, 49, 44, 30, 30,
			0, 0, 23, 24, 25, 28, 23, 23, 40,
			31, 17, 19, 34, 20, 19, 32, 32,
			32, 30, 0, 0, 0, 48, 48, 33, 48,
			48, 33, 48, 48, 0, 0, 14, 11, 28,
			27, 31, 31, 31, 30, 23, 0, 17,
			27, 26, 35, 33, 35, 33, 27, 27,
			27, 12, 18, 20, 18, 20, 30, 29,
			28, 19, 0 };
	short[] tileHeightTable = new short[] { 19, 29, 41, 41, 28, 19, 0, 0, 0, 0,
			14, 20, 21, 49, 37, 37, 27, 17,
			0, 0, 17, 22, 22, 17, 16, 21, 35,
			25, 20, 15, 17, 10, 13, 40, 40,
			40, 30, 0, 0, 0, 29, 29, 19, 29,
			29, 19, 29, 29, 0, 0, 17, 16, 25,
			24, 21, 21, 35, 38, 28, 0, 20, 23,
			22, 21, 23, 22, 23, 20, 20, 13, 11,
			16, 19, 16, 19, 28, 25, 27, 21, 0 };
	short[] mapRowTable = new short[] { 0, 27, 63, 105, 147, 183, 0, 0, 0, 0,
			81, 0, 0, 31, 81, 131, 176, 176,
			0, 0, 0, 24, 49, 75, 104, 0, 24,
			65, 97, 115, 0, 0, 0, 34, 67, 34,
			101, 0, 0, 0, 0, 48, 96, 0, 48,
			96, 0, 48, 0, 0, 0, 0, 0, 29, 57,
			89, 15, 47, 78, 0, 0, 18, 46, 73,
			109, 0, 36, 70, 98, 126, 0, 0, 18,
			0, 18, 38, 69, 99, 128, 0 };
	short[] mapColumnTable = new short[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 38,
			0, 20, 0, 0, 0, 0, 28, 0, 0, 0,
			0, 0, 0, 0, 23, 23, 23, 23, 23,
			0, 17, 27, 0, 0, 0, 7, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 26,
			44, 0, 0, 0, 0, 26, 26, 26, 0, 0,
			0, 0, 0, 0, 24, 24, 24, 24, 24, 0,
			11, 0, 11, 0, 0, 0, 0, 0, 0 };
	public MainCanvas engine;
	public MissionScreen levelScreen = null;
	public ShopScreen menuScreen = null;
	public BoardCanvas infoScreen = null;
	Random random = new Random();
	int digitCount;
	int[] digitValues;
	int loadStep;
	int animFrame2;
	int[] stateBuffer;
	int scrollX;
	int scrollY;
	int[] menuItemX;
	int selectedIndex;
	int[] menuItemY;
	int animationTick;
	int flashTimer;
	int stepDelta;
	int difficulty;
	int viewWidth;
	int viewHeight;
	int offsetX;
	int offsetY;
	int scrollSpeed;
	Image comboImage = null;
	Image imgFont = null;
	Image imgLogo = null;
	Image imgButton = null;
	Image backgroundImage = null;
	Image hudBar = null;
	Image bannerImage = null;
	Image buttonImage = null;
	Image imgEnemy = null;
	Image characterImage = null;
	Image characterOverImage = null;
	Image coinImage = null;
	Image dominoStandImage = null;
	Image dominoOverImage = null;
	Image imgSmall = null;
	Image cloudImage = null;
	Image[] characterImages = null;
	Image itemImage = null;
	Image imgCase = null;
	Image effectImage = null;
	Image boardImage = null;
	Image background = null;
	int baseY;
	int phase;
	int level;
	int bonus2;
	int coins;
	int energy2;
	int ammo;
	int[] counterValues;
	int bonus;
	int combo;
	int dropDistance;
	int altPhase;
	byte energy;
	byte maxEnergy;
	byte flashTimer2;
	byte flashState;
	byte mode;
	int animationStep;
	int lastPhase;
	int animFrame;
	byte fadeState;
	byte bulletCount;
	byte bombCount;
	byte busyFlag;
	short barOffset;
	byte barStage;
	byte fireDelay;
	byte aliveFlag;
	byte blockIndex;
	byte barType;
	int[] blockTypes;
	byte brightness;
	byte dialogIndex;
	byte cursorVisible;
	byte dialogFlags;
	int drawPhase;
	byte direction;
	byte jumpPower;
	byte sideIndex;
	byte nextScreen;
	byte transition;
	byte[] keyBuffer;
	byte[] keyPrevBuffer;
	int[] axisValues;
	int[] axisPrev;
	short effectTimer;
	byte delayTicks;
	byte effectCounter;
	byte bonusKind;
	byte actionType;
	byte heroY;
	byte heroFacing;
	byte animFrame3;
	int frameCounter;
	byte comboCount;
	byte mapWidth;
	byte alertLevel;
	byte levelStep;
	byte mapTheme;
	byte mapSeed;
	int currentState;
	int nextState;
	int lastState;
	int stateTimer;
	int[] bossX;
	int[] bossY;
	int bossHealth;
	int bonusPoints;
	short bossSpeed;
	public boolean paused = false;
	Image imgBuffer;
	Image auxImageA = null;
	Image bufferImage = null;
	Image auxImageB = null;
	Image[] imgLayers = null;

	/**
	 * The array sizes set here are fixed. keyBuffer, keyPrevBuffer, axisValues and axisPrev have 4
	 * slots each. bossX and bossY hold 3 entries each. characterImages has 2 slots, and
	 * releaseImages clears exactly indices 0 and 1.
	 */
	public GameCanvas(MainCanvas engine) {
		this.engine = engine;
		this.digitValues = new int[8];
		this.counterValues = new int[2];
		this.blockTypes = new int[9];
		this.keyBuffer = new byte[4];
		this.keyPrevBuffer = new byte[4];
		this.axisValues = new int[4];
		this.axisPrev = new int[4];
		this.bossX = new int[3];
		this.bossY = new int[3];
		this.characterImages = new Image[2];
	}

	/**
	 * This pushes screen 11 onto a two-level history: prevScreen takes lastScreen, and lastScreen
	 * takes currentScreen.
	 */
	public void showMainScreen() {
		// The guard keeps a repeated call from overwriting the history with 11 itself. Without it,
		// the return path would be lost.
		if (this.engine.currentScreen != 11) {
			this.engine.prevScreen = this.engine.lastScreen;
			this.engine.lastScreen = this.engine.currentScreen;
			this.engine.currentScreen = 11;
		}
	}

	/**
	 * Each paint first clears keyUnhandled, and most states set it back to true.
	 * STATE_LEVEL_SELECT, STATE_SCORE and STATE_SHOP leave it false for this frame.
	 */
	public void paintState(Graphics graphics) {
		this.engine.keyUnhandled = false;
		switch (this.engine.actionState) {
		case STATE_TITLE:
		case STATE_PAUSE:
			paintLoading(graphics);
			this.engine.keyUnhandled = true;
			break;
		case STATE_OPTIONS:
			// levelScreen, menuScreen and infoScreen are dereferenced without null checks in most
			// branches. Each one must be assigned before its states are entered. Only infoScreen
			// is created here.
			this.levelScreen.drawScene(graphics);
			this.engine.keyUnhandled = true;
			break;
		case STATE_LEVEL_SELECT:
			this.levelScreen.drawGameOver(graphics);
			break;
		case STATE_RESULT:
			this.menuScreen.paintByState(graphics);
			this.engine.keyUnhandled = true;
			break;
		case STATE_SCORE:
			this.menuScreen.paintGameOver(graphics);
			break;
		// This state draws nothing. It builds infoScreen on first entry and reuses it after that.
		// newGame runs on every paint made while the state is active.
		case STATE_SHOP:
			if (this.infoScreen == null) {
				this.infoScreen = new BoardCanvas(this.engine, this);
			}
			this.infoScreen.newGame();
			break;
		case STATE_HELP:
			// This branch and the two below use infoScreen without a null check. They depend on
			// STATE_SHOP having been painted at least once.
			this.infoScreen.drawPlaying(graphics);
			this.engine.keyUnhandled = true;
			break;
		case STATE_INTRO:
		case STATE_BATTLE:
			this.infoScreen.drawResult(graphics);
			// animationTick cycles through 0 to 99 and returns to 0 on the 100th paint in these
			// two states.
			this.animationTick++;
			if (this.animationTick == 100) {
				this.animationTick = 0;
			}
			this.engine.keyUnhandled = true;
			break;
		case STATE_CREDITS:
			this.levelScreen.drawResult(graphics);
			this.engine.keyUnhandled = true;
			break;
		case STATE_LOAD:
			this.menuScreen.paintShop(graphics);
			this.engine.keyUnhandled = true;
			break;
		case STATE_VICTORY:
			paint2(graphics);
			this.engine.keyUnhandled = true;
			break;
		case STATE_DEFEAT:
			drawMenu(graphics);
			this.engine.keyUnhandled = true;
			break;
		// Images are dropped only when levelScreen exists, and always before drawPattern draws.
		case STATE_PROMPT:
			if (this.levelScreen != null) {
				releaseImages();
				this.levelScreen.drawPattern(graphics);
			}
			this.engine.keyUnhandled = true;
			break;
		case STATE_EXIT:
			if (this.engine.shopChoice == 0) {
				this.levelScreen.initStage(graphics);
			} else {
				this.levelScreen.drawGrid(graphics);
			}
			this.engine.keyUnhandled = true;
			break;
		case STATE_FLASH_A:
			this.engine.paintMessage(graphics, this.engine.messageX,
					this.engine.subMode);
		case STATE_FLASH_B:
			this.engine.paintMessage(graphics, this.engine.messageX,
					this.engine.subMode);
		default:
			break;
		}
	}

	/**
	 * This drops references held by the engine and by this canvas so their memory can be
	 * reclaimed. comboImage, imgFont, imgLogo, imgButton, effectImage, boardImage, background,
	 * imgBuffer, bufferImage and imgLayers are kept. Any image cleared here must be loaded again
	 * before it is drawn.
	 */
	public void releaseImages() {
		if (this.engine.aboutImage != null) {
			this.engine.aboutImage = null;
		}
		if (this.engine.itemImage != null) {
			this.engine.itemImage = null;
		}
		if (this.auxImageA != null) {
			this.auxImageA = null;
		}
		if (this.auxImageB != null) {
			this.auxImageB = null;
		}
		if (this.backgroundImage != null) {
			this.backgroundImage = null;
		}
		if (this.bannerImage != null) {
			this.bannerImage = null;
		}
		if (this.imgEnemy != null) {
			this.imgEnemy = null;
		}
		if (this.buttonImage != null) {
			this.buttonImage = null;
		}
		if (this.hudBar != null) {
			this.hudBar = null;
		}
		if (this.characterImage != null) {
			this.characterImage = null;
		}
		if (this.characterOverImage != null) {
			this.characterOverImage = null;
		}
		if (this.coinImage != null) {
			this.coinImage = null;
		}
		if (this.dominoOverImage != null) {
			this.dominoOverImage = null;
		}
		if (this.dominoStandImage != null) {
			this.dominoStandImage = null;
		}
		if (this.imgSmall != null) {
			this.imgSmall = null;
		}
		if (this.cloudImage != null) {
			this.cloudImage = null;
		}
		if (this.characterImages[0] != null) {
			this.characterImages[0] = null;
		}
		if (this.characterImages[1] != null) {
			this.characterImages[1] = null;
		}
		if (this.itemImage != null) {
			this.itemImage = null;
		}
		if (this.imgCase != null) {
			this.imgCase = null;
		}
	}

	/**
	 * Only type 0 is routed by actionState. Type 1 is handled only on screen 11, and other type
	 * values are ignored.
	 */
	public void handleKeyEvent(int type, int key) {
		if (type == 0) {
			// keyUnhandled is cleared before dispatch, just as in paintState. A handler can set it
			// to report a key it did not consume.
			this.engine.keyUnhandled = false;
			switch (this.engine.actionState) {
			case STATE_TITLE:
			case STATE_PAUSE:
				handleKeyAction(type, key);
				break;
			case STATE_OPTIONS:
				this.levelScreen.handleKey(key);
				break;
			case STATE_LEVEL_SELECT:
				// STATE_LEVEL_SELECT is the only levelScreen branch that checks for null.
				// STATE_OPTIONS, STATE_CREDITS, STATE_PROMPT, STATE_EXIT and STATE_FLASH_A call
				// levelScreen directly.
				if (this.levelScreen != null) {
					this.levelScreen.handleSelect(key);
				}
				break;
			case STATE_RESULT:
				this.menuScreen.handleKey(type, key);
				break;
			case STATE_SCORE:
				this.menuScreen.handleGameOverKey(type, key);
				break;
			case STATE_HELP:
				this.infoScreen.handleMove(key);
				break;
			case STATE_INTRO:
			case STATE_BATTLE:
				this.infoScreen.handleKey(key);
				break;
			case STATE_CREDITS:
				this.levelScreen.handlePopupKey(key);
				break;
			case STATE_LOAD:
				this.menuScreen.handleContinueKey(type, key);
				break;
			case STATE_VICTORY:
				handleVictoryKey(key);
				break;
			case STATE_DEFEAT:
				handleMenuKey(key);
				break;
			case STATE_PROMPT:
				this.levelScreen.onBack(key);
				break;
			case STATE_EXIT:
				this.levelScreen.handleConfirmKey(key);
				break;
			case STATE_FLASH_A:
				this.levelScreen.handleMenuKey(key);
				break;
			case STATE_FLASH_B:
				// Any key in STATE_FLASH_B switches to STATE_DEFEAT, so the next paint goes
				// through drawMenu.
				this.engine.actionState = 24;
			default:
				break;
			}
		} else if (type == 1 && this.engine.currentScreen == 11
				&& this.mode == 2 && this.fadeState == 1) {
			this.fadeState = 0;
			this.mode = 3;
		}
	}

}
