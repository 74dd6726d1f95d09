/*
 * Runs the in-game part of the program on a 176x220 canvas. paintState and handleKeyEvent route
 * each paint and each key press by engine.actionState to the loading animation, to the mission,
 * endless and memory screens, to the wallet and to the pause menu. During play, update advances
 * one tick of a phase machine held in mode and animationStep. render, paintItems, paintHud,
 * drawBackdrop and drawTileRow draw from that same state, and eraseSprites paints back.png over
 * the rectangles they use. Most fields are package-visible counters shared with the screen
 * classes, and images are loaded on first use and released by setting them to null.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paint requests arrive through paint, which only forwards to paintState. All drawing and state
 * changes go through the engine reference passed to the constructor, so this canvas keeps no
 * screen size or current-screen value of its own.
 */
class GameCanvas extends Canvas {
	/**
	 * These codes are compared with engine.actionState. paintHud, render and handleMenuKey test
	 * actionState <= 13 to mean the mission side (state.png, the two-digit readouts, the power
	 * icon, the mission item lengths). That test relies on 11 to 13 staying below the endless
	 * codes 14 to 16, and it also catches every other value below 14.
	 */
	static final byte STATE_SHOP_PROMPT = 101;
	static final byte STATE_SAVE_MESSAGE = 102;
	/**
	 * The loading codes 11 and 14 share paintLoading. Its final step moves 11 to 12 and 14 to 15,
	 * so each loading code must stay paired with the play code that follows it.
	 */
	static final byte STATE_MISSION_LOADING = 11;
	static final byte STATE_MISSION_PLAY = 12;
	static final byte STATE_MISSION_OVER = 13;
	static final byte STATE_ENDLESS_LOADING = 14;
	static final byte STATE_ENDLESS_PLAY = 15;
	static final byte STATE_ENDLESS_OVER = 16;
	static final byte STATE_MEMORY_DEAL = 17;
	static final byte STATE_MEMORY_PLAY = 18;
	static final byte STATE_MEMORY_LOST = 19;
	static final byte STATE_MISSION_RESULT = 20;
	static final byte STATE_ENDLESS_PRIZE = 21;
	static final byte STATE_MEMORY_WON = 22;
	static final byte STATE_WALLET = 23;
	static final byte STATE_PAUSE_MENU = 24;
	static final byte STATE_MISSION_SHOW = 25;
	static final byte STATE_MISSION_GRID = 26;
	/**
	 * The sprite tables from here through dominoSrcYTable are parallel and hold 53 entries each. One
	 * sprite index reads the same position in every table, so adding or removing an entry means
	 * doing it in all of them.
	 */
	short[] characterXTable = new short[] { -13, -8, -3, 1, 7, 7, 4, 4, 3, 2,
			9, 6, 3, 2, 8, 4, 8, 5, 5, 5,
			5, 2, 2, 4, 7, 7, 4, 1, 2, 1,
			2, 8, 8, 8, 8, -2, -2, -14, -9, -4,
			0, 6, 7, 5, 5, 7, 7, 6, 6, 5,
			5, 2, 2 };
	/**
	 * The Y values here and in dominoYTable are stored 44 pixels above where they land, and render
	 * and eraseSprites add 44 when they read them. The highest index update produces is 52 (frame
	 * 51 plus a retry-tick parity of 1), which is the last entry. animationStep 100 is never used
	 * as an index.
	 */
	short[] characterYTable = new short[] { 78, 76, 78, 76, 78, 76, 76, 77,
			78, 74, 78, 78, 75, 75, 80, 50,
			42, 46, 46, 46, 44, 43, 43, 81,
			76, 78, 76, 55, 56, 55, 56, 78,
			78, 78, 78, 75, 75, 77, 75, 77,
			75, 77, 75, 78, 78, 76, 78, 69,
			69, 62, 62, 56, 56 };
	short[] characterWidthTable = new short[] { 20, 20, 20, 21, 20, 20, 23, 23,
			24, 25, 21, 24, 27, 27, 22, 21,
			22, 24, 24, 24, 24, 27, 27, 24,
			20, 20, 23, 45, 43, 45, 43, 20,
			20, 20, 20, 36, 36, 22, 22, 22,
			23, 22, 22, 22, 22, 20, 20, 26,
			26, 32, 32, 40, 40 };
	short[] characterHeightTable = new short[] { 22, 24, 22, 24, 22, 24, 24, 23,
			22, 26, 22, 22, 25, 25, 20, 36,
			20, 24, 24, 24, 26, 27, 27, 19,
			24, 22, 24, 46, 44, 46, 44, 22,
			22, 22, 22, 25, 25, 24, 26, 24,
			26, 24, 26, 22, 22, 24, 22, 31,
			31, 38, 38, 44, 44 };
	/**
	 * The two source tables give the top-left corner of each frame in character.png or
	 * character_over.png. The X, Y, width and height tables give where and how large it is drawn.
	 * For example, index 6 draws a 23x24 frame from source (72, 27) at screen (4, 120), after the
	 * 44-pixel offset.
	 */
	short[] characterSrcXTable = new short[] { 0, 20, 0, 40, 0, 61, 72, 95, 118,
			142, 0, 21, 45, 45, 128, 172,
			150, 0, 24, 48, 72, 96, 123, 81,
			61, 0, 105, 141, 98, 141, 98, 0,
			20, 0, 20, 40, 76, 110, 132, 110,
			110, 110, 133, 172, 150, 61, 0, 0,
			0, 26, 26, 58, 58 };
	short[] characterSrcYTable = new short[] { 3, 1, 3, 1, 3, 1, 27, 28, 29, 25,
			29, 29, 26, 26, 5, 0, 5, 54,
			54, 54, 52, 51, 51, 6, 1, 3, 1,
			78, 79, 78, 79, 3, 3, 3, 3, 0, 0,
			80, 78, 80, 104, 80, 104, 56, 56,
			1, 3, 92, 92, 85, 85, 79, 79 };
	/**
	 * These tables place the coin that moves with the character. Its source row is dominoSrcY plus
	 * heldDominoType times 35, so the four coin types sit in 35-pixel bands of the coin sheets.
	 * Mode 12 lifts the coin 15 pixels on the first tick of a dropped row.
	 */
	short[] dominoXTable = new short[] { -9, -5, 1, 6, 11, 11, 11, 11, 11,
			11, 10, 10, 10, 9, 10, 11, 10,
			10, 10, 10, 10, 10, 10, 24, 20,
			24, 24, 24, 24, 24, 24, 26, 26,
			26, 26, 26, 26, -9, -5, 1, 6,
			11, 11, 24, 24, 23, 24, 20, 24,
			23, 24, 20, 24 };
	short[] dominoYTable = new short[] { 68, 67, 68, 67, 68, 67, 67, 67, 67,
			67, 69, 69, 69, 69, 69, 48, 31,
			36, 36, 36, 36, 36, 36, 69, 69,
			69, 69, 69, 69, 69, 69, 66, 66,
			66, 66, 66, 66, 68, 67, 68, 67,
			68, 67, 69, 69, 69, 69, 69, 69,
			69, 69, 69, 69 };
	short[] dominoWidthTable = new short[] { 28, 28, 28, 28, 28, 28, 28, 28, 28,
			28, 29, 29, 29, 29, 29, 28, 29,
			29, 29, 29, 29, 29, 29, 22, 22,
			19, 18, 18, 18, 18, 18, 28, 28,
			28, 28, 28, 28, 28, 28, 28, 28,
			28, 28, 18, 18, 19, 22, 22, 19,
			19, 22, 22, 19 };
	short[] dominoHeightTable = new short[] { 32, 32, 32, 32, 32, 32, 32, 32,
			32, 32, 31, 31, 31, 31, 31, 32,
			31, 31, 31, 31, 31, 31, 31, 35,
			35, 35, 35, 35, 35, 35, 35, 35,
			35, 35, 35, 35, 35, 32, 32, 32,
			32, 32, 32, 35, 35, 35, 35, 35,
			35, 35, 35, 35, 35 };
	short[] dominoSrcXTable = new short[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 28,
			28, 28, 28, 28, 0, 28, 28, 28,
			28, 28, 28, 28, 79, 57, 120, 0,
			0, 0, 0, 0, 32, 32, 32, 32, 32,
			32, 0, 0, 0, 0, 0, 0, 0, 0, 101,
			79, 57, 120, 101, 79, 57, 120 };
	/**
	 * Every entry is 0, so the coin's source row comes only from the heldDominoType * 35 term that
	 * render adds.
	 */
	short[] dominoSrcYTable = new short[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0 };
	/**
	 * The six effect tables from here through effectSrcYTable are parallel, with 80 entries each.
	 * Indices 6 to 9 hold 0 in every one of them.
	 */
	short[] effectXTable = new short[] { 19, 15, 13, 11, 15, 20, 0, 0, 0, 0,
			21, 19, 18, 10, 10, 10, 19, 19, 0,
			0, 22, 23, 21, 16, 19, 24, 14, 16,
			24, 22, 15, 22, 22, 17, 17, 17, 18,
			0, 0, 0, 12, 12, 18, 12, 12, 18,
			12, 12, 0, 0, 16, 18, 18, 18, 18,
			18, 16, 16, 21, 0, 24, 20, 19, 13,
			19, 11, 20, 18, 23, 20, 25, 22,
			21, 22, 21, 16, 16, 16, 21, 0 };
	/**
	 * As with the character tables, these Y values get 44 added where they are used. An effect
	 * with row i at stage s reads entry i * 10 + s - 2, so only stages 2 to 11 fall inside its
	 * ten-entry row.
	 */
	short[] effectYTable = new short[] { 85, 75, 67, 67, 65, 63, 0, 0, 0,
			0, 90, 84, 83, 55, 67, 67, 77,
			87, 0, 0, 87, 81, 77, 74, 70, 59,
			56, 70, 79, 89, 80, 84, 81, 66,
			66, 66, 73, 0, 0, 0, 76, 76, 86,
			76, 76, 86, 76, 76, 0, 0, 76,
			76, 76, 76, 76, 76, 67, 66, 71,
			0, 80, 73, 72, 64, 68, 70, 75, 81,
			85, 94, 83, 80, 79, 80, 79, 73,
			73, 74, 78, 0 };
	short[] effectWidthTable = new short[] { 27, 36, 42, 42, 36, 27, 0, 0, 0, 0,
			25, 29, 31, 49, 49, 44, 30, 30,
			0, 0, 23, 24, 25, 28, 23, 23, 40,
			31, 17, 19, 34, 20, 19, 32, 32,
			32, 30, 0, 0, 0, 48, 48, 33, 48,
			48, 33, 48, 48, 0, 0, 14, 11, 28,
			27, 31, 31, 31, 30, 23, 0, 17,
			27, 26, 35, 33, 35, 33, 27, 27,
			27, 12, 18, 20, 18, 20, 30, 29,
			28, 19, 0 };
	short[] effectHeightTable = new short[] { 19, 29, 41, 41, 28, 19, 0, 0, 0, 0,
			14, 20, 21, 49, 37, 37, 27, 17,
			0, 0, 17, 22, 22, 17, 16, 21, 35,
			25, 20, 15, 17, 10, 13, 40, 40,
			40, 30, 0, 0, 0, 29, 29, 19, 29,
			29, 19, 29, 29, 0, 0, 17, 16, 25,
			24, 21, 21, 35, 38, 28, 0, 20, 23,
			22, 21, 23, 22, 23, 20, 20, 13, 11,
			16, 19, 16, 19, 28, 25, 27, 21, 0 };
	/**
	 * These source rectangles refer to the sheet loaded for the running effect from
	 * EFFECT_IMAGE_SRC. They do not refer to item_icon.png or effect_icon.png, which paintItems
	 * uses for stages 0 and 1.
	 */
	short[] effectSrcXTable = new short[] { 0, 27, 63, 105, 147, 183, 0, 0, 0, 0,
			81, 0, 0, 31, 81, 131, 176, 176,
			0, 0, 0, 24, 49, 75, 104, 0, 24,
			65, 97, 115, 0, 0, 0, 34, 67, 34,
			101, 0, 0, 0, 0, 48, 96, 0, 48,
			96, 0, 48, 0, 0, 0, 0, 0, 29, 57,
			89, 15, 47, 78, 0, 0, 18, 46, 73,
			109, 0, 36, 70, 98, 126, 0, 0, 18,
			0, 18, 38, 69, 99, 128, 0 };
	short[] effectSrcYTable = new short[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 38,
			0, 20, 0, 0, 0, 0, 28, 0, 0, 0,
			0, 0, 0, 0, 23, 23, 23, 23, 23,
			0, 17, 27, 0, 0, 0, 7, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 26,
			44, 0, 0, 0, 0, 26, 26, 26, 0, 0,
			0, 0, 0, 0, 24, 24, 24, 24, 24, 0,
			11, 0, 11, 0, 0, 0, 0, 0, 0 };
	/**
	 * The engine holds the screen size, the current screen and actionState, the key flag, the save
	 * and music calls and the shared image loader. Nearly every method here reads or writes it.
	 */
	public MainCanvas engine;
	public MissionScreen missionScreen = null;
	public ShopScreen endlessScreen = null;
	public BoardCanvas memoryGame = null;
	/**
	 * Only nextRandom reads this generator.
	 */
	Random random = new Random();
	/**
	 * topDigit and digitValues are the outputs of splitDigits. digitValues has eight slots, and
	 * each caller clears the entries it drew, although splitDigits also clears all eight before it
	 * writes.
	 */
	int topDigit;
	int[] digitValues;
	/**
	 * Frame counter for paintLoading. It runs from 0 to 26, and handleLoadingKey can jump it to
	 * 25. No method in this class sets it back to 0, so a new loading sequence depends on it being
	 * 0 when a loading state is entered.
	 */
	int loadStep;
	/**
	 * Chooses the stage-number tile in the loading animation, one 11-pixel tile below 9 and two
	 * tiles from 9 up. It also sets the stage length, stageTarget = 50 + 15 * stageIndex.
	 */
	int stageIndex;
	int[] turnedCards;
	int cursorColumn;
	int cursorRow;
	int[] cardSymbols;
	int pairsFound;
	int[] cardStates;
	/**
	 * Cycles from 0 to 99 while a memory result is shown. paintState wraps it back to 0 on
	 * reaching 100.
	 */
	int animationTick;
	/**
	 * Signed energy change shown in the HUD pop-up. update sets 5, less any overflow past
	 * maxEnergy, for a gain, and 120 for a loss. paintHud uses the loss frames when the value is
	 * above 100.
	 */
	int energyChange;
	/**
	 * The last fever-meter increment (15, 10 or 5). On a miss it becomes feverMeter + 100, which
	 * records the amount lost with the meter.
	 */
	int stepDelta;
	/**
	 * Counts paints of the energy pop-up up from 0. paintHud shows the pop-up while the count is
	 * below 6 and stops counting there, so 6, its value after loading, means no pop-up.
	 */
	int energyPopupTicks;
	int memoryTimeLeft;
	int gridSeedStep;
	int gridCellGoal;
	int gridCellsDrawn;
	int gridPattern;
	/**
	 * Each Image field is filled on first use by a method that draws it and is set to null to
	 * release it. Most draw calls here do not test for null, so the method that loads an image has
	 * to run before any method that only draws it.
	 */
	Image comboImage = null;
	Image blockImage = null;
	Image imgLogo = null;
	Image bonusImage = null;
	Image limitLineImage = null;
	Image hudBar = null;
	Image powerImage = null;
	Image gaugeImage = null;
	Image menuTextImage = null;
	Image characterImage = null;
	Image characterOverImage = null;
	Image heldDominoImage = null;
	Image dominoStandImage = null;
	Image dominoOverImage = null;
	Image skyImage = null;
	Image cloudImage = null;
	Image[] slideImages = null;
	Image itemImage = null;
	Image pointImage = null;
	Image effectImage = null;
	Image boardImage = null;
	Image gameMenuImage = null;
	/**
	 * Placements in a mission stage, set at load to 50 + 15 * stageIndex. The stage ends when
	 * placedCount reaches it, and extra-domino drops are clamped so they stop one placement short
	 * of it.
	 */
	int stageTarget;
	/**
	 * Mission placements so far. paintLoading keeps several fields from the last run while this is
	 * nonzero. It is drawn as a three-digit readout and decides the limit-line parity and when the
	 * half-way event item may appear.
	 */
	int placedCount;
	int bestCount;
	int bonus2;
	int bestPrize;
	int bestTierLow;
	int bestTierHigh;
	/**
	 * Endless progress as a two-part number. [0] runs from 0 to 99999 and carries 1 into [1] when
	 * it reaches 100000, so the total is [1] * 100000 + [0].
	 */
	int[] counterValues;
	/**
	 * State of a drop batch: batchLeft rows remain (at most 9), and batchRowTick counts the two
	 * calls each row takes. It is 1 after the first call and returns to 0 when the row is counted.
	 */
	int batchLeft;
	int batchRowTick;
	/**
	 * Rows still to be dropped in one go. update sets it from the fever meter, from item 4 and, in
	 * endless, from the combo. advanceExtraDominoes spends it one row at a time while mode is 12,
	 * and a nonzero value holds the item and pop-up stages.
	 */
	int extraDominoes;
	/**
	 * Set to 1 or 2 from placedCount's parity when a drop batch starts. While mode is 12,
	 * drawBackdrop uses its parity instead of the counter's to choose the limit-line pattern, so
	 * the line keeps one pattern during the drop.
	 */
	int altPhase;
	/**
	 * Energy, kept in a byte. A miss that no retry absorbs costs 20; below 20 the value becomes 0
	 * and the turn falls into mode 10. Item 5 adds 5, capped at maxEnergy. paintHud picks the icon
	 * by 20-point bands.
	 */
	byte energy;
	/**
	 * Upper limit applied only when item 5 adds energy; the overflow is taken off energyChange as
	 * well.
	 */
	byte maxEnergy;
	/**
	 * Retries left. A miss while this is above 0 spends one and enters the mode-9 struggle. Item 3
	 * adds one on each paint it spends in its stage 1. The HUD shows two digits.
	 */
	byte retries;
	/**
	 * A 0 to 100 meter. A good round adds stepDelta to it, and a round that starts with it at 100
	 * or more pays out extra dominoes and empties it. A miss empties it too. At exactly 100 the
	 * coin is drawn enlarged and the HUD shows a blinking badge.
	 */
	byte feverMeter;
	/**
	 * Phase of the current turn, advanced by update. Mode 1 counts frames up to 5 and mode 2
	 * charges the sweep. Mode 3 plays 14 to 16 and enters mode 4, which runs the closing sweep.
	 * Mode 5 plays 23 to 25 and resolves the round, and mode 6 finishes it. Modes 7 and 11
	 * alternate 43 and 44, mode 8 plays 27 to 30, mode 9 is the retry struggle, mode 10 plays 31
	 * to 36, and mode 12 drops extra rows.
	 */
	byte mode;
	/**
	 * Index into the 53-entry sprite tables, or 100 for no sprite. update moves it one frame per
	 * tick. Steps 0 and 100 also reload heldDominoImage, step 16 resets closeOffset in paintHud,
	 * and step 25 in mode 5 resolves the round.
	 */
	int animationStep;
	/**
	 * animationStep as it stood at the start of the latest update, before that tick changed it.
	 */
	int lastPhase;
	/**
	 * Frame counter that this class reads but never advances. Its parity drives blinking and
	 * bobbing; 500 and 998 swap the sky between day and night; and slides start only while it is
	 * at most 470, or between 501 and 940.
	 */
	int animFrame;
	/**
	 * 1 while the power sweep is charging. paintHud moves barOffset only while this is 1 and
	 * grades the sweep once it is 0. Releasing the key in mode 2 clears it and starts mode 3.
	 */
	byte powerCharging;
	/**
	 * Ticks spent in mode 2 without charging. From 47 on it picks idle frames as idleTicks - 41,
	 * and at 50 update pulls it back to 46, so the idle frames loop.
	 */
	byte idleTicks;
	/**
	 * Position of the closing sweep in mode 4 and above; the fill narrows by this many pixels from
	 * each end. It resets on animationStep 16 and wraps to 0 past half of the bar type's full
	 * length.
	 */
	byte closeOffset;
	/**
	 * Result of the closing sweep, written by paintHud: 0 fully closed (mode 5 and above only), 1
	 * near, 2 otherwise. update treats 0 and 1 as a landing and any larger value as a miss.
	 */
	byte closeGrade;
	/**
	 * Length of the power-sweep fill in pixels. It moves only while powerCharging is 1 and wraps
	 * to 0 past the bar type's full length.
	 */
	short barOffset;
	/**
	 * Grade of the stopped power sweep. paintHud writes 0 for exactly full, 1 for within 10 pixels
	 * and 4 otherwise. update also has branches for 2 and 3 that behave like 4, and setupStage
	 * resets it to 0 each turn.
	 */
	byte powerGrade;
	/**
	 * closeOverrun and powerOverrun are set to 1 when their sweep wraps. They are cleared only by
	 * the resets in setupStage and paintLoading. powerOverrun switches the charging frames to 12
	 * and 13, and closeOverrun switches the closing frames to 21 and 22.
	 */
	byte closeOverrun;
	byte powerOverrun;
	/**
	 * Coin type 0 to 3, or 100 while a drop batch has moved it into the queue. Adding 1 gives the
	 * number in dominoL_N.png, and multiplying by 35 gives its source row on the shared coin
	 * sheets.
	 */
	byte heldDominoType;
	/**
	 * Bar type 0 to 4. Each step shortens the gauge by 22 pixels, from 131 down to 43. setupStage
	 * rolls 0 or 1, and in endless the range widens to 0 to 2 and then 0 to 3 as progress grows.
	 */
	byte barType;
	/**
	 * Nine queue slots drawn along the diagonal, with 100 marking an empty slot. setupStage pushes
	 * heldDominoType into slot 0 and shifts the rest up, dropping the old slot 8.
	 */
	int[] blockTypes;
	byte brightness;
	byte dialogIndex;
	/**
	 * Becomes 1 to 4 once item 1 runs, because paintItems re-rolls it on every paint of that item.
	 * The HUD indicator is drawn only when it is 1, and setupStage offers the event item only
	 * while it is 0.
	 */
	byte eventId;
	/**
	 * Must be 1 for setupStage to offer the event item. setupStage clears it when it makes the
	 * offer, so the item appears at most once each time this is set.
	 */
	byte eventItemReady;
	int drawPhase;
	byte showSequence;
	byte jumpPower;
	byte sideIndex;
	byte nextScreen;
	byte showProgress;
	/**
	 * Four clouds: 0 and 2 are small, 1 and 3 large. cloudSpeedDivisor is the number of frames
	 * each cloud waits per pixel. cloudX and cloudY are screen positions, seeded by paintLoading
	 * and reseeded by drawBackdrop when a cloud leaves the screen.
	 */
	byte[] cloudKind;
	byte[] cloudSpeedDivisor;
	int[] cloudX;
	int[] cloudY;
	/**
	 * Overlay slide. slideKind 0 means no slide; slideTick counts paints from 0; slideEnd is the
	 * tick at which drawBackdrop stops the slide and releases slideImages.
	 */
	short slideKind;
	short slideTick;
	byte slideEnd;
	/**
	 * bonusKind is an item on offer this turn, drawn as an icon. update makes it the activeItem on
	 * a clean landing and clears it at the end of every resolved round, so an offer that is not
	 * claimed lapses.
	 */
	byte bonusKind;
	/**
	 * The running item or effect. Mission numbering uses 1 to 5 for items and 6 to 13 for effects;
	 * endless uses 1 to 8 for effects. It is cleared when its stages finish, when action 2's
	 * countdown ends, or by setupStage when no countdown is running.
	 */
	byte activeItem;
	/**
	 * Animation stage of activeItem. While no drop is pending, paintItems raises itemStage by one
	 * per paint up to itemStageEnd, which render sets from a per-item length table.
	 */
	byte itemStage;
	byte itemStageEnd;
	/**
	 * Countdown for action 2. eraseSprites starts it at 80 and paintItems lowers it once per
	 * paint; at 0 it ends action 2 by clearing activeItem. While it is nonzero, setupStage keeps
	 * activeItem and itemImage, so the sequence can run across turns.
	 */
	byte helpCountdown;
	/**
	 * Mission combo chain. updateScoring raises it on clean rounds and adds it to award, and
	 * advanceExtraDominoes raises it once per dropped row. At exactly 20, render shows a badge
	 * instead of digits.
	 */
	int missionCombo;
	/**
	 * Endless combo, capped at 10. After each clean round extraDominoes becomes comboCount - 1, so
	 * the combo turns straight into dropped rows.
	 */
	byte comboCount;
	/**
	 * Score pop-up progress. drawScorePopup advances popupStage through 1 to 5, render keeps
	 * calling it while popupEnd is above popupStage, and mode 6 waits until the two are equal
	 * before finishing the turn.
	 */
	byte popupStage;
	byte popupEnd;
	/**
	 * State of the mode-9 struggle. retryPresses counts presses and decays when they stop;
	 * ticksSincePress counts ticks without one; retryPressed is a one-tick flag that each mode-9
	 * tick clears; retryTicks counts mode-9 ticks up to 55.
	 */
	byte retryPresses;
	byte ticksSincePress;
	byte retryPressed;
	int retryTicks;
	int nextState;
	int prizeTierLow;
	int prizeTierHigh;
	/**
	 * Money as three base-100 groups. [0] is the high part and has no upper limit; [1] and [2] are
	 * kept in 0 to 99 by carrying. For example, 12345 is stored as 1, 23, 45. stageEarnings holds
	 * the same split for the current mission.
	 */
	int[] money;
	int[] stageEarnings;
	/**
	 * Score credited to money by updateScoring and drawn by drawScorePopup. Only paintLoading
	 * resets it, and each landing that scores raises it by the current missionCombo.
	 */
	int award;
	/**
	 * Bonus for the current turn. Effect items add 30 to 100, and each dropped row adds the
	 * current missionCombo. drawScorePopup credits it to money once and shows its last four
	 * digits. setupStage and paintLoading clear it.
	 */
	int bonusPoints;
	short energySum;
	public boolean memoryStarted = false;
	Image spriteSheet = null;
	int partIndex;
	int partCount;
	byte imageIndex;
	byte textScroll;
	byte resultStep;
	Image numberImage;
	Image stageImage = null;
	Image warningImage = null;
	Image backImage = null;
	Image[] imgLayers = null;

	/**
	 * The array sizes set here are fixed. cloudKind, cloudSpeedDivisor, cloudX and cloudY have 4
	 * slots each. money and stageEarnings hold 3 entries each. slideImages has 2 slots, and
	 * releaseImages clears exactly indices 0 and 1.
	 */
	public GameCanvas(MainCanvas engine) {
		this.engine = engine;
		// Eight digit slots match splitDigits, which writes indices 0 to 7.
		this.digitValues = new int[8];
		this.counterValues = new int[2];
		// Nine queue slots, matching the nine tiles drawn along the diagonal by drawTileRow and
		// refilled by advanceExtraDominoes.
		this.blockTypes = new int[9];
		this.cloudKind = new byte[4];
		this.cloudSpeedDivisor = new byte[4];
		this.cloudX = new int[4];
		this.cloudY = new int[4];
		this.money = new int[3];
		this.stageEarnings = new int[3];
		this.slideImages = new Image[2];
	}

	/**
	 * Makes the game screen current and keeps a two-step history: prevScreen takes the old
	 * lastScreen, and lastScreen takes the old current screen. When the game screen is already
	 * current nothing changes, so repeated calls do not wipe the history.
	 */
	public void showGameScreen() {
		if (this.engine.currentScreen != MainCanvas.SCREEN_GAME) {
			this.engine.prevScreen = this.engine.lastScreen;
			this.engine.lastScreen = this.engine.currentScreen;
			this.engine.currentScreen = MainCanvas.SCREEN_GAME;
		}
	}

	/**
	 * Each paint first clears keyUnhandled, and most states set it back to true.
	 * STATE_MISSION_OVER, STATE_ENDLESS_OVER, STATE_MEMORY_DEAL and the message states leave it false.
	 */
	public void paintState(Graphics graphics) {
		this.engine.keyUnhandled = false;
		// A state with no case here draws nothing and leaves keyUnhandled false.
		switch (this.engine.actionState) {
		case STATE_MISSION_LOADING:
		case STATE_ENDLESS_LOADING:
			paintLoading(graphics);
			this.engine.keyUnhandled = true;
			break;
		case STATE_MISSION_PLAY:
			// missionScreen, endlessScreen and memoryGame are dereferenced without null checks in most
			// branches. Each one must be assigned before its states are entered. Only memoryGame,
			// and missionScreen for a game continued into STATE_MISSION_RESULT, are created here.
			this.missionScreen.drawScene(graphics);
			this.engine.keyUnhandled = true;
			break;
		case STATE_MISSION_OVER:
			this.missionScreen.drawMissionOver(graphics);
			break;
		case STATE_ENDLESS_PLAY:
			this.endlessScreen.paintByState(graphics);
			this.engine.keyUnhandled = true;
			break;
		case STATE_ENDLESS_OVER:
			this.endlessScreen.paintGameOver(graphics);
			break;
		// This state draws nothing. It builds memoryGame on first entry and reuses it after that.
		// newGame moves on to STATE_MEMORY_PLAY, so it runs once each time the state is entered.
		case STATE_MEMORY_DEAL:
			if (this.memoryGame == null) {
				this.memoryGame = new BoardCanvas(this.engine, this);
			}
			this.memoryGame.newGame();
			break;
		case STATE_MEMORY_PLAY:
			// This branch and the two below use memoryGame without a null check. They depend on
			// STATE_MEMORY_DEAL having been painted at least once.
			this.memoryGame.drawPlaying(graphics);
			this.engine.keyUnhandled = true;
			break;
		case STATE_MEMORY_LOST:
		case STATE_MEMORY_WON:
			this.memoryGame.drawResult(graphics);
			// The counter must start below 100, because only the exact value 100 wraps it.
			this.animationTick++;
			if (this.animationTick == 100) {
				this.animationTick = 0;
			}
			this.engine.keyUnhandled = true;
			break;
		case STATE_MISSION_RESULT:
			if (this.missionScreen == null) {
				// Reaching the result state without a mission screen creates one, so drawResult
				// always has an object to call.
				this.missionScreen = new MissionScreen(this.engine, this);
			}
			this.missionScreen.drawResult(graphics);
			this.engine.keyUnhandled = true;
			break;
		case STATE_ENDLESS_PRIZE:
			this.endlessScreen.paintPrize(graphics);
			this.engine.keyUnhandled = true;
			break;
		case STATE_WALLET:
			paintWallet(graphics);
			this.engine.keyUnhandled = true;
			break;
		case STATE_PAUSE_MENU:
			drawMenu(graphics);
			this.engine.keyUnhandled = true;
			break;
		// Images are dropped only when missionScreen exists, and always before drawPattern draws.
		case STATE_MISSION_SHOW:
			if (this.missionScreen != null) {
				releaseImages();
				this.missionScreen.drawPattern(graphics);
			}
			this.engine.keyUnhandled = true;
			break;
		case STATE_MISSION_GRID:
			// initStage runs while engine.backgroundDrawn is 0, and drawGrid runs once it is
			// nonzero.
			if (this.engine.backgroundDrawn == 0) {
				this.missionScreen.initStage(graphics);
			} else {
				this.missionScreen.drawGrid(graphics);
			}
			this.engine.keyUnhandled = true;
			break;
		case STATE_SHOP_PROMPT:
			this.engine.paintMessage(graphics, this.engine.dialogType,
					this.engine.subMode);
		case STATE_SAVE_MESSAGE:
			this.engine.paintMessage(graphics, this.engine.dialogType,
					this.engine.subMode);
		default:
			break;
		}
	}

	/**
	 * This drops references held by the engine and by this canvas so their memory can be
	 * reclaimed. comboImage, blockImage, imgLogo, bonusImage, effectImage, boardImage, gameMenuImage,
	 * numberImage, warningImage and imgLayers are kept. Any image cleared here must be loaded again
	 * before it is drawn.
	 */
	public void releaseImages() {
		if (this.engine.pointSmallImage != null) {
			this.engine.pointSmallImage = null;
		}
		if (this.engine.pointBigImage != null) {
			this.engine.pointBigImage = null;
		}
		if (this.stageImage != null) {
			this.stageImage = null;
		}
		if (this.backImage != null) {
			this.backImage = null;
		}
		if (this.limitLineImage != null) {
			this.limitLineImage = null;
		}
		if (this.powerImage != null) {
			this.powerImage = null;
		}
		if (this.menuTextImage != null) {
			this.menuTextImage = null;
		}
		if (this.gaugeImage != null) {
			this.gaugeImage = null;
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
		if (this.heldDominoImage != null) {
			this.heldDominoImage = null;
		}
		if (this.dominoOverImage != null) {
			this.dominoOverImage = null;
		}
		if (this.dominoStandImage != null) {
			this.dominoStandImage = null;
		}
		if (this.skyImage != null) {
			this.skyImage = null;
		}
		if (this.cloudImage != null) {
			this.cloudImage = null;
		}
		if (this.slideImages[0] != null) {
			this.slideImages[0] = null;
		}
		if (this.slideImages[1] != null) {
			this.slideImages[1] = null;
		}
		if (this.itemImage != null) {
			this.itemImage = null;
		}
		if (this.pointImage != null) {
			this.pointImage = null;
		}
	}

	public void handleKeyEvent(int type, int key) {
		// Type 0 is a key press, routed by state. keyUnhandled is cleared first; handleLoadingKey,
		// handleMenuKey and handleWalletKey set it back to true for keys they do not use.
		if (type == 0) {
			this.engine.keyUnhandled = false;
			switch (this.engine.actionState) {
			case STATE_MISSION_LOADING:
			case STATE_ENDLESS_LOADING:
				handleLoadingKey(type, key);
				break;
			case STATE_MISSION_PLAY:
				this.missionScreen.handleKey(key);
				break;
			case STATE_MISSION_OVER:
				// STATE_MISSION_OVER is the only missionScreen branch that checks for null.
				// STATE_MISSION_PLAY, STATE_MISSION_RESULT, STATE_MISSION_SHOW, STATE_MISSION_GRID and STATE_SHOP_PROMPT call
				// missionScreen directly.
				if (this.missionScreen != null) {
					this.missionScreen.handleMissionOverKey(key);
				}
				break;
			case STATE_ENDLESS_PLAY:
				this.endlessScreen.handlePlayKey(type, key);
				break;
			case STATE_ENDLESS_OVER:
				this.endlessScreen.handleGameOverKey(type, key);
				break;
			case STATE_MEMORY_PLAY:
				this.memoryGame.handlePlayKey(key);
				break;
			case STATE_MEMORY_LOST:
			case STATE_MEMORY_WON:
				this.memoryGame.handleResultKey(key);
				break;
			case STATE_MISSION_RESULT:
				this.missionScreen.handlePopupKey(key);
				break;
			case STATE_ENDLESS_PRIZE:
				this.endlessScreen.handleContinueKey(type, key);
				break;
			case STATE_WALLET:
				handleWalletKey(key);
				break;
			case STATE_PAUSE_MENU:
				handleMenuKey(key);
				break;
			case STATE_MISSION_SHOW:
				this.missionScreen.handleShowKey(key);
				break;
			case STATE_MISSION_GRID:
				this.missionScreen.handleConfirmKey(key);
				break;
			case STATE_SHOP_PROMPT:
				this.missionScreen.handleShopPromptKey(key);
				break;
			case STATE_SAVE_MESSAGE:
				// Any key in STATE_SAVE_MESSAGE switches to STATE_PAUSE_MENU, so the next paint goes
				// through drawMenu.
				this.engine.actionState = STATE_PAUSE_MENU;
			default:
				break;
			}
		} else if (type == 1 && this.engine.currentScreen == MainCanvas.SCREEN_GAME
				&& this.mode == 2 && this.powerCharging == 1) {
			// Releasing the key while charging in mode 2 freezes the power sweep, because paintHud
			// moves barOffset only while powerCharging is 1 and grades the sweep once it is 0.
			// Mode 3 then plays frames 14 to 16 before the turn moves on to mode 4.
			this.powerCharging = 0;
			this.mode = 3;
		}
	}

  // Loading animation, advanced one frame per paint; when it ends the next game state is set up.
  public void paintLoading(Graphics gr) {
    // srcShiftX and extraWidth stay 0 during mission loading, so both loading codes share every
    // coordinate below.
    int srcShiftX = 0;
    int extraWidth = 0;
    gr.setColor(0);
    gr.fillRect(0, 0, engine.screenWidth, engine.screenHeight);

    // State 14 selects a second set of sprites: every source x that uses srcShiftX moves 23 pixels
    // right, and widths that use extraWidth grow by 1.
    if (engine.actionState == STATE_ENDLESS_LOADING) {
      srcShiftX = 23;
      extraWidth = 1;
    }

    // Step 0 restarts the music and loads stage.png if it is missing. Every later step draws from
    // stageImage, and the set-up at step 26 releases it again.
    if (loadStep == 0) {
      engine.stopMusic();
      engine.playMusic(30, 1);
      if (stageImage == null) stageImage = engine.loadImage("stage.png");
    } else if (loadStep == 1) {
      // Steps 1 and 2 open a white band: first a 1-pixel line at y 100, then rows 91 to 110. From
      // step 3 the band covers rows 78 to 123, and the whole screen behind it is already black.
      gr.setColor(0xFFFFFF);
      gr.fillRect(0, 100, engine.screenWidth, 1);
    } else if (loadStep == 2) {
      gr.setColor(0xFFFFFF);
      gr.fillRect(0, 91, engine.screenWidth, 20);
    } else if (loadStep <= 11) {
      gr.setColor(0xFFFFFF);
      gr.fillRect(0, 78, engine.screenWidth, 46);
      // Every band frame from step 3 redraws the 2-pixel ground strip from source row 74 across
      // the screen, then a second 56-pixel piece from x 120.
      engine.drawImageClipped(gr, stageImage, 0, 112, engine.screenWidth, 2, 0, 74, 0);
      engine.drawImageClipped(gr, stageImage, 120, 112, 8 * 7, 2, 0, 74, 0);
      // Steps 3 to 11 move a runner 10 pixels per step from x -16. Even steps (4, 6, 8, 10) use
      // source x 0. Steps 3, 7 and 11, where loadStep - 3 is a multiple of 4, use 20. Steps 5 and
      // 9 use the 21-wide frame at 40. At step 7 the runner lands at x 24.
      if (loadStep % 2 == 0) engine.drawImageClipped(gr, stageImage, -16 + 10 * (loadStep - 3), 83, 20, 29, 0, 0, 0);
      else if ((loadStep - 3) % 4 == 0) engine.drawImageClipped(gr, stageImage, -16 + 10 * (loadStep - 3), 83, 20, 29, 20, 0, 0);
      else engine.drawImageClipped(gr, stageImage, -16 + 10 * (loadStep - 3), 83, 21, 29, 40, 0, 0);
    } else if (loadStep == 12) {
      gr.setColor(0xFFFFFF);
      gr.fillRect(0, 78, engine.screenWidth, 46);
      // Step 12 holds the runner at x 74 and adds a small 10x10 sprite at (0, 105). The sprite
      // comes from the second set when srcShiftX is 23.
      engine.drawImageClipped(gr, stageImage, 0, 112, 8 * 15, 2, 0, 74, 0);
      engine.drawImageClipped(gr, stageImage, 120, 112, 8 * 7, 2, 0, 74, 0);
      engine.drawImageClipped(gr, stageImage, -16 + 10 * (loadStep - 3), 83, 20, 29, 0, 0, 0);
      engine.drawImageClipped(gr, stageImage, 0, 105, 10 + extraWidth, 10, 77 + srcShiftX, 51, 0);
    } else if (loadStep == 13) {
      gr.setColor(0xFFFFFF);
      gr.fillRect(0, 78, engine.screenWidth, 46);
      engine.drawImageClipped(gr, stageImage, 0, 112, 8 * 15, 2, 0, 74, 0);
      engine.drawImageClipped(gr, stageImage, 120, 112, 8 * 7, 2, 0, 74, 0);
      // Step 13 moves the runner to x 84 with the middle frame and raises the small sprite to y
      // 100 with a 16-pixel frame.
      engine.drawImageClipped(gr, stageImage, -16 + 10 * (loadStep - 3), 83, 20, 29, 20, 0, 0);
      engine.drawImageClipped(gr, stageImage, 0, 100, 8 * 2 + extraWidth, 10, 71 + srcShiftX, 39, 0);
    } else if (loadStep <= 20) {
      gr.setColor(0xFFFFFF);
      gr.fillRect(0, 78, engine.screenWidth, 46);
      engine.drawImageClipped(gr, stageImage, 0, 112, 8 * 15, 2, 0, 74, 0);
      engine.drawImageClipped(gr, stageImage, 120, 112, 8 * 7, 2, 0, 74, 0);
      // Steps 14 to 20 draw a 30-wide frame moving 10 pixels per step from x 75. It takes source x
      // 91 on even steps and 61 on odd ones; step 15 draws it at x 85 from source 61.
      engine.drawImageClipped(gr, stageImage, 5 * 15 + 10 * (loadStep - 14), 83, 30, 29, 91 - 30 * (loadStep % 2), 0, 0);
      if (loadStep <= 18) {
        // This sprite moves 20 pixels per step, from -8 at step 14 to 72 at step 18. From step 19
        // on, the source x stays at 64 + srcShiftX.
        if (loadStep % 2 == 0) engine.drawImageClipped(gr, stageImage, -8 + 20 * (loadStep - 14), 104, 11 * 2 + extraWidth, 10, 67 + srcShiftX, 51, 0);
        else if ((loadStep - 3) % 4 == 0) engine.drawImageClipped(gr, stageImage, -8 + 20 * (loadStep - 14), 99, 11 * 2 + extraWidth, 10, 64 + srcShiftX, 40, 0);
        else engine.drawImageClipped(gr, stageImage, -8 + 20 * (loadStep - 14), 100, 21 + extraWidth, 10, 65 + srcShiftX, 29, 0);
      } else {
        if (loadStep % 2 == 0) engine.drawImageClipped(gr, stageImage, -8 + 20 * (loadStep - 14), 104, 11 * 2 + extraWidth, 10, 64 + srcShiftX, 51, 0);
        else if ((loadStep - 3) % 4 == 0) engine.drawImageClipped(gr, stageImage, -8 + 20 * (loadStep - 14), 99, 11 * 2 + 1 + extraWidth, 10, 64 + srcShiftX, 40, 0);
        else engine.drawImageClipped(gr, stageImage, -8 + 20 * (loadStep - 14), 100, 21 + extraWidth, 10, 64 + srcShiftX, 29, 0);
      }
    } else if (loadStep == 21) {
      gr.setColor(0xFFFFFF);
      gr.fillRect(0, 78, engine.screenWidth, 46);
      engine.drawImageClipped(gr, stageImage, 0, 112, 8 * 15, 2, 0, 74, 0);
      engine.drawImageClipped(gr, stageImage, 120, 112, 56, 2, 0, 74, 0);
      // Steps 21 to 24 park the small sprite at x 110 and then 130. In mission loading only, they
      // also show the stage number at x 156, or as two tiles at 151 and 161.
      engine.drawImageClipped(gr, stageImage, 110, 100, 21 + extraWidth, 10, 64 + srcShiftX, 29, 0);
      if (engine.actionState == STATE_MISSION_LOADING) {
        // Below 9, one 11x12 tile is taken at source x 11 + 11 * stageIndex, for example 99 when
        // stageIndex is 8. From 9 up, two tiles are drawn side by side from source x 11 and 0.
        if (stageIndex < 9) engine.drawImageClipped(gr, stageImage, 156, 99, 11, 12, 11 + 11 * stageIndex, 61, 0);
        else {
          engine.drawImageClipped(gr, stageImage, 151, 99, 11, 12, 11, 61, 0);
          engine.drawImageClipped(gr, stageImage, 161, 99, 11, 12, 0, 61, 0);
        }
      }

      // Steps 21 and 22 alternate a 32x27 frame at (140, 87) between source x 0 and 32.
      engine.drawImageClipped(gr, stageImage, 140, 87, 32, 27, 0, 29, 0);
    } else if (loadStep == 22) {
      gr.setColor(0xFFFFFF);
      gr.fillRect(0, 78, engine.screenWidth, 46);
      engine.drawImageClipped(gr, stageImage, 0, 112, 8 * 15, 2, 0, 74, 0);
      engine.drawImageClipped(gr, stageImage, 120, 112, 56, 2, 0, 74, 0);
      engine.drawImageClipped(gr, stageImage, 110, 104, 22 + extraWidth, 10, 64 + srcShiftX, 51, 0);
      if (engine.actionState == STATE_MISSION_LOADING) {
        if (stageIndex < 9) engine.drawImageClipped(gr, stageImage, 156, 102, 11, 12, 11 + 11 * stageIndex, 61, 0);
        else {
          engine.drawImageClipped(gr, stageImage, 151, 102, 11, 12, 11, 61, 0);
          engine.drawImageClipped(gr, stageImage, 161, 102, 11, 12, 0, 61, 0);
        }
      }

      engine.drawImageClipped(gr, stageImage, 140, 87, 32, 27, 32, 29, 0);
    } else if (loadStep == 23) {
      gr.setColor(0xFFFFFF);
      gr.fillRect(0, 78, engine.screenWidth, 46);
      engine.drawImageClipped(gr, stageImage, 0, 112, 8 * 15, 2, 0, 74, 0);
      engine.drawImageClipped(gr, stageImage, 120, 112, 56, 2, 0, 74, 0);
      engine.drawImageClipped(gr, stageImage, 130, 99, 21 + extraWidth, 10, 64 + srcShiftX, 29, 0);
      if (engine.actionState == STATE_MISSION_LOADING) {
        if (stageIndex < 9) engine.drawImageClipped(gr, stageImage, 156, 100, 11, 12, 11 + 11 * stageIndex, 61, 0);
        else {
          engine.drawImageClipped(gr, stageImage, 151, 100, 11, 12, 11, 61, 0);
          engine.drawImageClipped(gr, stageImage, 161, 100, 11, 12, 0, 61, 0);
        }
      }

    } else if (loadStep == 24) {
      gr.setColor(0xFFFFFF);
      gr.fillRect(0, 91, engine.screenWidth, 20);
      engine.drawImageClipped(gr, stageImage, 130, 99, 22 + extraWidth, 10, 64 + srcShiftX, 29, 0);
      if (engine.actionState == STATE_MISSION_LOADING) {
        if (stageIndex < 9) engine.drawImageClipped(gr, stageImage, 156, 100, 11, 12, 11 + 11 * stageIndex, 61, 0);
        else {
          engine.drawImageClipped(gr, stageImage, 151, 100, 11, 12, 11, 61, 0);
          engine.drawImageClipped(gr, stageImage, 161, 100, 11, 12, 0, 61, 0);
        }
      }

      gr.setColor(0);
      // Black bars over rows 78 to 90 and 111 to 123 narrow the band back to rows 91 to 110.
      gr.fillRect(0, 78, 176, 13);
      gr.setColor(0);
      gr.fillRect(0, 111, 176, 13);
    } else if (loadStep == 25) {
      engine.drawImageClipped(gr, stageImage, 161, 100, 11, 12, 11, 61, 0);
      if (engine.actionState == STATE_MISSION_LOADING) {
        if (stageIndex < 9) engine.drawImageClipped(gr, stageImage, 156, 100, 11, 12, 11 + 11 * stageIndex, 61, 0);
        else {
          engine.drawImageClipped(gr, stageImage, 151, 100, 11, 12, 11, 61, 0);
          engine.drawImageClipped(gr, stageImage, 161, 100, 11, 12, 0, 61, 0);
        }
      }
      gr.setColor(0);
      // Step 25, the target of handleLoadingKey's skip, ends on a fully black 176x220 screen with
      // the loading text centred at x 88, y 110.
      gr.fillRect(0, 0, 176, 220);
      gr.setColor(0xFFFFFF);
      gr.drawString("读取中...", 176 / 2, 110, Graphics.TOP | Graphics.HCENTER);
    }

    // Every paint with loadStep 26 takes the set-up branch below. That branch switches actionState
    // to 12 or 15, so paintState stops calling this method after the first such paint.
    if (loadStep < 26) loadStep++;
    else {
      gr.setColor(0xFFFFFF);
      gr.drawString("读取中...", 176 / 2, 110, Graphics.TOP | Graphics.HCENTER);
      // The game is saved before the next state is set up; the endless branch saves a second time.
      engine.saveGame();
      if (engine.actionState == STATE_MISSION_LOADING) {
        if (stageImage != null) stageImage = null;
        // warning.png is loaded here for the miss warning, which render draws without loading it.
        warningImage = engine.loadImage("warning.png");
        // For example, stageIndex 2 gives stageTarget 80.
        stageTarget = 50 + 15 * stageIndex;
        drawPhase = 0;
        bonusPoints = 0;
        engine.backgroundDrawn = 0;
        animFrame = 0;
        powerCharging = 0;
        idleTicks = 0;
        // mode 1 with animationStep 100 starts a turn: update turns 100 into 0 and counts up to 5,
        // where mode 2 begins.
        mode = 1;
        animationStep = 100;
        powerOverrun = 0;
        barOffset = 0;
        powerGrade = 0;
        closeGrade = 0;
        // heldDominoType becomes 0 to 3 and barType 0 or 1. nextRandom(1, 1) always gives 1, since
        // any int % 1 is 0, so the large clouds start with kind 1 and speed divisor 1. The small
        // clouds wait 4 to 7 frames per pixel.
        heldDominoType = (byte) nextRandom(4, 0);
        barType = (byte) nextRandom(2, 0);
        cloudKind[0] = 0;
        cloudKind[1] = (byte) nextRandom(1, 1);
        cloudSpeedDivisor[0] = (byte) nextRandom(4, 4);
        cloudSpeedDivisor[1] = (byte) nextRandom(1, 1);
        // Mission start positions put the small cloud at x 5 to 14, y 2 to 5, and the large cloud
        // at x 7 to 20, y 10 to 18.
        cloudX[0] = (byte) nextRandom(10, 5);
        cloudX[1] = (byte) nextRandom(14, 7);
        cloudY[0] = (byte) nextRandom(4, 2);
        cloudY[1] = (byte) nextRandom(9, 10);
        cloudKind[2] = 0;
        cloudKind[3] = (byte) nextRandom(1, 1);
        cloudSpeedDivisor[2] = (byte) nextRandom(4, 4);
        cloudSpeedDivisor[3] = (byte) nextRandom(1, 1);
        // Clouds 2 and 3 start 60 pixels right of clouds 0 and 1, so each pair crosses the screen
        // spaced apart.
        cloudX[2] = cloudX[0] + 60;
        cloudX[3] = cloudX[1] + 60;
        cloudY[2] = (byte) nextRandom(4, 2);
        cloudY[3] = (byte) nextRandom(9, 10);
        // All nine entries start at 100, so blockTypes needs length 9 or more, and cloudKind,
        // cloudSpeedDivisor, cloudX and cloudY need length 4 or more. Each must already be allocated
        // before step 26.
        blockTypes[8] = 100;
        blockTypes[7] = 100;
        blockTypes[6] = 100;
        blockTypes[5] = 100;
        blockTypes[4] = 100;
        blockTypes[3] = 100;
        blockTypes[2] = 100;
        blockTypes[1] = 100;
        blockTypes[0] = 100;
        slideKind = 0;
        itemStageEnd = 0;
        itemStage = 0;
        // popupEnd 5 with popupStage 0 means render calls drawScorePopup in the first finishing
        // turn until popupStage reaches 5.
        popupEnd = 5;
        popupStage = 0;
        // A nonzero placedCount keeps activeItem, helpCountdown, feverMeter, missionCombo and stageEarnings from
        // the previous run; everything else is reset either way.
        if (placedCount == 0) {
          activeItem = 0;

          helpCountdown = 0;
          feverMeter = 0;
          missionCombo = 0;
          stageEarnings[0] = 0;
          stageEarnings[1] = 0;
          stageEarnings[2] = 0;
        }

        comboCount = 0;
        award = 0;
        energyChange = 0;
        energyPopupTicks = 6;
        altPhase = 0;
        extraDominoes = 0;
        bonusPoints = 0;
        // savedAction has to be recorded before actionState is overwritten, or the state being
        // left is lost.
        engine.savedAction = engine.actionState;
        engine.actionState = STATE_MISSION_PLAY;
        // The mission screen is created once and reused, and its overlay is switched on at every
        // load.
        if (missionScreen == null) missionScreen = new MissionScreen(engine, this);
        missionScreen.overlayVisible = true;
      } else {
        if (stageImage != null) stageImage = null;
        engine.saveGame();
        engine.savedAction = engine.actionState;
        engine.actionState = STATE_ENDLESS_PLAY;
        // Endless progress always starts from 0. No endless field is carried over the way the
        // mission keeps placedCount and stageEarnings.
        counterValues[0] = 0;
        counterValues[1] = 0;
        comboCount = 0;
        engine.backgroundDrawn = 0;
        feverMeter = 0;
        animFrame = 0;
        powerCharging = 0;
        idleTicks = 0;
        mode = 1;
        animationStep = 100;
        powerOverrun = 0;
        barOffset = 0;
        powerGrade = 0;
        closeGrade = 0;
        heldDominoType = (byte) nextRandom(4, 0);
        barType = (byte) nextRandom(2, 0);
        cloudKind[0] = 0;
        cloudKind[1] = (byte) nextRandom(1, 1);
        cloudSpeedDivisor[0] = (byte) nextRandom(4, 4);
        cloudSpeedDivisor[1] = (byte) nextRandom(1, 1);
        // Unlike the state-11 branch, the offsets here are negative and popupEnd starts at 0 instead
        // of 5.
        cloudX[0] = (byte) nextRandom(10, -5);
        cloudX[1] = (byte) nextRandom(14, -7);
        cloudY[0] = (byte) nextRandom(4, -2);
        cloudY[1] = (byte) nextRandom(9, 10);
        cloudKind[2] = 0;
        cloudKind[3] = (byte) nextRandom(1, 1);
        cloudSpeedDivisor[2] = (byte) nextRandom(4, 4);
        cloudSpeedDivisor[3] = (byte) nextRandom(1, 1);
        cloudX[2] = cloudX[0] + 60;
        cloudX[3] = cloudX[1] + 60;
        cloudY[2] = (byte) nextRandom(4, -2);
        cloudY[3] = (byte) nextRandom(9, 10);
        blockTypes[8] = 100;
        blockTypes[7] = 100;
        blockTypes[6] = 100;
        blockTypes[5] = 100;
        blockTypes[4] = 100;
        blockTypes[3] = 100;
        blockTypes[2] = 100;
        blockTypes[1] = 100;
        blockTypes[0] = 100;
        feverMeter = 0;
        slideKind = 0;
        bonusKind = 0;
        activeItem = 0;
        helpCountdown = 0;
        itemStageEnd = 0;
        itemStage = 0;
        popupEnd = 0;
        popupStage = 0;
        award = 0;
        altPhase = 0;
        extraDominoes = 0;
        // The endless screen object is created once and reused across runs.
        if (endlessScreen == null) endlessScreen = new ShopScreen(engine, this);
      }

    }
  }

  /**
   * Only type 0 is handled. In that action, any other key, or select once loadStep is 25 or
   * more, sets engine.keyUnhandled.
   */
  public void handleLoadingKey(int type, int key) {
    if (type == 0) {
      // -5 (select) or 53 ('5') skips ahead to the last loading frame
      if ((key == MainCanvas.KEY_FIRE || key == KEY_NUM5) && loadStep < 25) {
        // The jump still plays the black frame at 25 and the set-up at 26, so skipping cannot
        // bypass the game set-up.
        loadStep = 25;
      } else engine.keyUnhandled = true;
    }
  }

    /**
     * Draws the play-field background. It loads its images, swaps the sky between day and night by
     * animFrame, moves and draws four clouds by day, and draws the limit line. It also ends a
     * slide whose slideTick has reached slideEnd.
     */
    public void drawBackdrop(Graphics graphics) {

        if (backImage == null) {
            backImage = engine.loadImage("back.png");
        }

        if (limitLineImage == null) {
            limitLineImage = engine.loadImage("limitline.png");
        }

        // Frames 500 and 998 drop both sky images so the check below loads the other one. The noon
        // sky is used below 500 and from 998 up, the night sky from 500 to 997. The cloud sheet is
        // loaded only together with the noon sky.
        if (animFrame == 998 || animFrame == 500) {
            if (skyImage != null) {
                skyImage = null;
            }
            if (cloudImage != null) {
                cloudImage = null;
            }
        }

        if (skyImage == null) {
            if (animFrame < 500 || animFrame >= 998) {
                skyImage = engine.loadImage("sky_noon.png");

                if (cloudImage == null) {
                    cloudImage = engine.loadImage("cloud.png");
                }

            } else {
                skyImage = engine.loadImage("sky_night.png");
            }
        }
        if (engine.backgroundDrawn == 0) {
            // back.png is drawn only when backgroundDrawn is 0, and only its top 162 rows.
            engine.drawImageClipped(graphics, backImage, 0, 0, backImage.getWidth(), 162, 0, 0, 0);
        }
        // The sky is drawn one strip at a time into the top rows. Frames 499 and 998 show the
        // middle third and frames 498 and 999 the top third; other day frames show the bottom
        // third. At night the image is split in halves that switch every two frames: animFrame 601
        // shows the top half and 602 the lower one.
        if (animFrame == 499 || animFrame == 998) {
            engine.drawImageClipped(graphics, skyImage, 0, 0, skyImage.getWidth(), skyImage.getHeight() / 3, 0, skyImage.getHeight() / 3, 0);
        } else if (animFrame == 498 || animFrame == 999) {
            engine.drawImageClipped(graphics, skyImage, 0, 0, skyImage.getWidth(), skyImage.getHeight() / 3, 0, 0, 0);
        } else if (animFrame < 500) {
            engine.drawImageClipped(graphics, skyImage, 0, 0, skyImage.getWidth(), skyImage.getHeight() / 3, 0, skyImage.getHeight() / 3 * 2, 0);
        } else {
            engine.drawImageClipped(graphics, skyImage, 0, 0, skyImage.getWidth(), skyImage.getHeight() / 2, 0, skyImage.getHeight() / 2 * (animFrame / 2 % 2), 0);
        }

        if (animFrame < 500 || animFrame >= 998) {

            // Each cloud moves one pixel only on frames divisible by its cloudSpeedDivisor entry, so
            // that entry works as a speed divisor. It must never be 0, or the modulo throws
            // ArithmeticException.
            if (animFrame % cloudSpeedDivisor[0] == 0) {
                cloudX[0]++;
            }
            if (animFrame % cloudSpeedDivisor[1] == 0) {
                cloudX[1]++;
            }
            if (animFrame % cloudSpeedDivisor[2] == 0) {
                cloudX[2]++;
            }
            if (animFrame % cloudSpeedDivisor[3] == 0) {
                cloudX[3]++;
            }
            // cloud 1
            if (cloudX[0] >= engine.screenWidth - 10) {
                cloudKind[0] = 0;
                cloudSpeedDivisor[0] = (byte) nextRandom(4, 4);
                cloudX[0] = -31;
                cloudY[0] = (byte) nextRandom(4, -2);
            }
            // cloud 2
            if (cloudX[1] >= engine.screenWidth - 60) {
                cloudKind[1] = (byte) nextRandom(1, 1);
                cloudSpeedDivisor[1] = (byte) nextRandom(1, 1);
                if (cloudKind[1] == 1) {
                    cloudX[1] = -43;
                } else {
                    cloudX[1] = -69;
                }
                cloudY[1] = (byte) nextRandom(9, 10);
            }
            // cloud 3
            if (cloudX[2] >= engine.screenWidth - 10) {
                cloudKind[2] = 0;
                cloudSpeedDivisor[2] = (byte) nextRandom(4, 4);
                cloudX[2] = -31;
                cloudY[2] = (byte) nextRandom(4, -2);
            }
            // cloud 4
            if (cloudX[3] >= engine.screenWidth - 60) {
                cloudKind[3] = (byte) nextRandom(1, 1);
                cloudSpeedDivisor[3] = (byte) nextRandom(1, 1);
                if (cloudKind[3] == 1) {
                    cloudX[3] = -43;
                } else {
                    cloudX[3] = -69;
                }
                cloudY[3] = (byte) nextRandom(9, 10);
            }
            // Cloud frames come from three source rectangles: the small 34x8 at x 114, kind 1 as
            // 44x23 at x 70, and any other kind as 70x24 at x 0.
            engine.drawImageClipped(graphics, cloudImage, cloudX[0], cloudY[0], 34, 8, 114, 0, 0);
            engine.drawImageClipped(graphics, cloudImage, cloudX[2], cloudY[2], 34, 8, 114, 0, 0);
            if (cloudKind[1] == 1) {
                engine.drawImageClipped(graphics, cloudImage, cloudX[1], cloudY[1], 44, 23, 70, 0, 0);
            } else {
                engine.drawImageClipped(graphics, cloudImage, cloudX[1], cloudY[1], 70, 24, 0, 0, 0);
            }
            if (cloudKind[3] == 1) {
                engine.drawImageClipped(graphics, cloudImage, cloudX[3], cloudY[3], 44, 23, 70, 0, 0);
            } else {
                engine.drawImageClipped(graphics, cloudImage, cloudX[3], cloudY[3], 70, 24, 0, 0, 0);
            }

            // back.png is then drawn through a clip of each cloud's rectangle, using the same
            // sizes as the frames just drawn.
            drawBackground(graphics, cloudX[0], cloudY[0], 34, 8);
            drawBackground(graphics, cloudX[2], cloudY[2], 34, 8);
            if (cloudKind[1] == 1) {
                drawBackground(graphics, cloudX[1], cloudY[1], 44, 23);
            } else {
                drawBackground(graphics, cloudX[1], cloudY[1], 70, 24);
            }

            if (cloudKind[3] == 1) {
                drawBackground(graphics, cloudX[3], cloudY[3], 44, 23);
            } else {
                drawBackground(graphics, cloudX[3], cloudY[3], 70, 24);
            }
        }
        // The two loops differ only in the counter used outside mode 12. This branch uses placedCount;
        // the other uses counterValues[0] while actionState is 15 or 16. Keep their geometry
        // identical.
        if (engine.actionState != STATE_ENDLESS_PLAY && engine.actionState != STATE_ENDLESS_OVER) {
            // Eleven segments run along the diagonal: segment n sits at x 16n, y 68 - 8n, so
            // segment 3 is at (48, 44). Each segment takes the left or right half of limitline.png
            // by (n + parity) % 2, so the pattern flips whenever the parity changes. Segment 9 is
            // split in two, and segment 10 is drawn from y 0 with its top 12 rows cut.
            for (int node = 0; node < 11; node++) {
                if (node < 9) {
                    if (mode == 12) {
                        if (altPhase % 2 == 0) {
                            engine.drawImageClipped(graphics, limitLineImage, 0 + node * 16, 68 - 8 * node, limitLineImage.getWidth() / 2, limitLineImage.getHeight(), limitLineImage.getWidth() / 2 * (node % 2), 0, 0);
                        } else {
                            engine.drawImageClipped(graphics, limitLineImage, 0 + node * 16, 68 - 8 * node, limitLineImage.getWidth() / 2, limitLineImage.getHeight(), limitLineImage.getWidth() / 2 * ((node + 1) % 2), 0, 0);
                        }
                    } else {
                        if (placedCount % 2 == 0) {
                            engine.drawImageClipped(graphics, limitLineImage, 0 + node * 16, 68 - 8 * node, limitLineImage.getWidth() / 2, limitLineImage.getHeight(), limitLineImage.getWidth() / 2 * (node % 2), 0, 0);
                        } else {
                            engine.drawImageClipped(graphics, limitLineImage, 0 + node * 16, 68 - 8 * node, limitLineImage.getWidth() / 2, limitLineImage.getHeight(), limitLineImage.getWidth() / 2 * ((node + 1) % 2), 0, 0);
                        }
                    }
                } else if (node == 9) {
                    if (mode == 12) {
                        if (altPhase % 2 == 0) {
                            engine.drawImageClipped(graphics, limitLineImage, 0 + node * 16, 68 - 8 * node, limitLineImage.getWidth() / 2 - 7, limitLineImage.getHeight(), limitLineImage.getWidth() / 2 * (node % 2), 0, 0);
                            engine.drawImageClipped(graphics, limitLineImage, 9 + node * 16, 0, limitLineImage.getWidth() / 2 - 9, limitLineImage.getHeight() - 4, 9 + limitLineImage.getWidth() / 2 * (node % 2), 4, 0);
                        } else {
                            engine.drawImageClipped(graphics, limitLineImage, 0 + node * 16, 68 - 8 * node, limitLineImage.getWidth() / 2 - 7, limitLineImage.getHeight(), limitLineImage.getWidth() / 2 * ((node + 1) % 2), 0, 0);
                            engine.drawImageClipped(graphics, limitLineImage, 9 + node * 16, 0, limitLineImage.getWidth() / 2 - 9, limitLineImage.getHeight() - 4, 9 + limitLineImage.getWidth() / 2 * ((node + 1) % 2), 4, 0);
                        }
                    } else {
                        if (placedCount % 2 == 0) {
                            engine.drawImageClipped(graphics, limitLineImage, 0 + node * 16, 68 - 8 * node, limitLineImage.getWidth() / 2 - 7, limitLineImage.getHeight(), limitLineImage.getWidth() / 2 * (node % 2), 0, 0);
                            engine.drawImageClipped(graphics, limitLineImage, 9 + node * 16, 0, limitLineImage.getWidth() / 2 - 9, limitLineImage.getHeight() - 4, 9 + limitLineImage.getWidth() / 2 * (node % 2), 4, 0);
                        } else {
                            engine.drawImageClipped(graphics, limitLineImage, 0 + node * 16, 68 - 8 * node, limitLineImage.getWidth() / 2 - 7, limitLineImage.getHeight(), limitLineImage.getWidth() / 2 * ((node + 1) % 2), 0, 0);
                            engine.drawImageClipped(graphics, limitLineImage, 9 + node * 16, 0, limitLineImage.getWidth() / 2 - 9, limitLineImage.getHeight() - 4, 9 + limitLineImage.getWidth() / 2 * ((node + 1) % 2), 4, 0);
                        }
                    }
                } else if (node == 10) {
                    if (mode == 12) {
                        if (altPhase % 2 == 0) {
                            engine.drawImageClipped(graphics, limitLineImage, 0 + node * 16, 0, limitLineImage.getWidth() / 2, limitLineImage.getHeight() - 12, limitLineImage.getWidth() / 2 * (node % 2), 12, 0);
                        } else {
                            engine.drawImageClipped(graphics, limitLineImage, 0 + node * 16, 0, limitLineImage.getWidth() / 2, limitLineImage.getHeight() - 12, limitLineImage.getWidth() / 2 * ((node + 1) % 2), 12, 0);
                        }
                    } else {
                        if (placedCount % 2 == 0) {
                            engine.drawImageClipped(graphics, limitLineImage, 0 + node * 16, 0, limitLineImage.getWidth() / 2, limitLineImage.getHeight() - 12, limitLineImage.getWidth() / 2 * (node % 2), 12, 0);
                        } else {
                            engine.drawImageClipped(graphics, limitLineImage, 0 + node * 16, 0, limitLineImage.getWidth() / 2, limitLineImage.getHeight() - 12, limitLineImage.getWidth() / 2 * ((node + 1) % 2), 12, 0);
                        }
                    }
                }
            }
        } else {
            for (int node = 0; node < 11; node++) {
                if (node < 9) {
                    if (mode == 12) {
                        if (altPhase % 2 == 0) {
                            engine.drawImageClipped(graphics, limitLineImage, 0 + node * 16, 68 - 8 * node, limitLineImage.getWidth() / 2, limitLineImage.getHeight(), limitLineImage.getWidth() / 2 * (node % 2), 0, 0);
                        } else {
                            engine.drawImageClipped(graphics, limitLineImage, 0 + node * 16, 68 - 8 * node, limitLineImage.getWidth() / 2, limitLineImage.getHeight(), limitLineImage.getWidth() / 2 * ((node + 1) % 2), 0, 0);
                        }
                    } else {
                        if (counterValues[0] % 2 == 0) {
                            engine.drawImageClipped(graphics, limitLineImage, 0 + node * 16, 68 - 8 * node, limitLineImage.getWidth() / 2, limitLineImage.getHeight(), limitLineImage.getWidth() / 2 * (node % 2), 0, 0);
                        } else {
                            engine.drawImageClipped(graphics, limitLineImage, 0 + node * 16, 68 - 8 * node, limitLineImage.getWidth() / 2, limitLineImage.getHeight(), limitLineImage.getWidth() / 2 * ((node + 1) % 2), 0, 0);
                        }
                    }
                } else if (node == 9) {
                    if (mode == 12) {
                        if (altPhase % 2 == 0) {
                            engine.drawImageClipped(graphics, limitLineImage, 0 + node * 16, 68 - 8 * node, limitLineImage.getWidth() / 2 - 7, limitLineImage.getHeight(), limitLineImage.getWidth() / 2 * (node % 2), 0, 0);
                            engine.drawImageClipped(graphics, limitLineImage, 9 + node * 16, 0, limitLineImage.getWidth() / 2 - 9, limitLineImage.getHeight() - 4, 9 + limitLineImage.getWidth() / 2 * (node % 2), 4, 0);
                        } else {
                            engine.drawImageClipped(graphics, limitLineImage, 0 + node * 16, 68 - 8 * node, limitLineImage.getWidth() / 2 - 7, limitLineImage.getHeight(), limitLineImage.getWidth() / 2 * ((node + 1) % 2), 0, 0);
                            engine.drawImageClipped(graphics, limitLineImage, 9 + node * 16, 0, limitLineImage.getWidth() / 2 - 9, limitLineImage.getHeight() - 4, 9 + limitLineImage.getWidth() / 2 * ((node + 1) % 2), 4, 0);
                        }
                    } else {
                        if (counterValues[0] % 2 == 0) {
                            engine.drawImageClipped(graphics, limitLineImage, 0 + node * 16, 68 - 8 * node, limitLineImage.getWidth() / 2 - 7, limitLineImage.getHeight(), limitLineImage.getWidth() / 2 * (node % 2), 0, 0);
                            engine.drawImageClipped(graphics, limitLineImage, 9 + node * 16, 0, limitLineImage.getWidth() / 2 - 9, limitLineImage.getHeight() - 4, 9 + limitLineImage.getWidth() / 2 * (node % 2), 4, 0);
                        } else {
                            engine.drawImageClipped(graphics, limitLineImage, 0 + node * 16, 68 - 8 * node, limitLineImage.getWidth() / 2 - 7, limitLineImage.getHeight(), limitLineImage.getWidth() / 2 * ((node + 1) % 2), 0, 0);
                            engine.drawImageClipped(graphics, limitLineImage, 9 + node * 16, 0, limitLineImage.getWidth() / 2 - 9, limitLineImage.getHeight() - 4, 9 + limitLineImage.getWidth() / 2 * ((node + 1) % 2), 4, 0);
                        }
                    }
                } else if (node == 10) {
                    if (mode == 12) {
                        if (altPhase % 2 == 0) {
                            engine.drawImageClipped(graphics, limitLineImage, 0 + node * 16, 0, limitLineImage.getWidth() / 2, limitLineImage.getHeight() - 12, limitLineImage.getWidth() / 2 * (node % 2), 12, 0);
                        } else {
                            engine.drawImageClipped(graphics, limitLineImage, 0 + node * 16, 0, limitLineImage.getWidth() / 2, limitLineImage.getHeight() - 12, limitLineImage.getWidth() / 2 * ((node + 1) % 2), 12, 0);
                        }
                    } else {
                        if (counterValues[0] % 2 == 0) {
                            engine.drawImageClipped(graphics, limitLineImage, 0 + node * 16, 0, limitLineImage.getWidth() / 2, limitLineImage.getHeight() - 12, limitLineImage.getWidth() / 2 * (node % 2), 12, 0);
                        } else {
                            engine.drawImageClipped(graphics, limitLineImage, 0 + node * 16, 0, limitLineImage.getWidth() / 2, limitLineImage.getHeight() - 12, limitLineImage.getWidth() / 2 * ((node + 1) % 2), 12, 0);
                        }
                    }
                }
            }
        }

        if (slideKind != 0) {
            // slideEnd is not advanced in this method. Once it equals slideTick, the effect
            // ends and both character images are released. This requires slideImages to hold
            // at least two entries whenever slideKind is non-zero.
            if (slideEnd == slideTick) {
                slideKind = 0;
                slideEnd = 0;
                slideTick = 0;
                if (slideImages[0] != null) {
                    slideImages[0] = null;
                }
                if (slideImages[1] != null) {
                    slideImages[1] = null;
                }
            }
        }
    }

    /**
     * Paints the bottom HUD for a 176x220 screen. It also advances barOffset, closeOffset and
     * energyPopupTicks, and sets powerOverrun, closeOverrun, powerGrade and closeGrade. Calling it more than once
     * per frame therefore speeds those animations up.
     */
    public void paintHud(Graphics g) {
        int shakeX = 0;
        // Lazily load the HUD images (guage, state, power, menu text).
        if (this.gaugeImage == null) {
            this.gaugeImage = this.engine.loadImage("guage.png");
        }
        if (this.hudBar == null) {
            if (this.engine.actionState <= 13) {
                this.hudBar = this.engine.loadImage("state.png");
            } else {
                this.hudBar = this.engine.loadImage("state2.png");
            }
        }
        if (this.powerImage == null) {
            this.powerImage = this.engine.loadImage("power.png");
        }
        if (this.menuTextImage == null) {
            this.menuTextImage = this.engine.loadImage("menuTxt.png");
        }
        // The static HUD frame, the black strip at y 202 with the menu label, and the stage target
        // are drawn only while backgroundDrawn is 0.
        if (this.engine.backgroundDrawn == 0) {
            if (this.engine.actionState != STATE_ENDLESS_PLAY) {
                this.engine.drawImageClipped(g, this.hudBar, 0, 162, 176, 40, 0, 0, 0);
                g.setClip(0, 0, 176, 220);
                this.engine.fillColorRect(g, 0, 202, 176, 18, 0, 0, 0);
                this.engine.drawImageClipped(g, this.menuTextImage, 148, 205, 26, 13, 0, 0, 0);
            } else {
                this.engine.drawImageClipped(g, this.hudBar, 0, 162, 176, 40, 0, 0, 0);
                g.setClip(0, 0, 176, 220);
                this.engine.fillColorRect(g, 0, 202, 176, 18, 0, 0, 0);
                this.engine.drawImageClipped(g, this.menuTextImage, 148, 205, 26, 13, 0, 0, 0);
            }
            if (this.engine.actionState <= 13) {
                // The stage target is left-aligned from x 110 in 7-pixel steps. stageTarget 80
                // gives topDigit 1, so 8 is drawn at 110 and 0 at 117. Glyphs are 7x9 at source x
                // 50 + 7 * digit.
                this.splitDigits(this.stageTarget);
                for (int i = 2; -1 < i; --i) {
                    if (i <= this.topDigit) {
                        this.engine.drawImageClipped(g, this.hudBar, 110 + (this.topDigit - i) * 7, 191, 7, 9, 50 + 7 * this.digitValues[i], 40, 0);
                    }
                    this.digitValues[i] = 0;
                }
            }
        }
        if (this.engine.actionState <= 13) {
            // This two-digit readout is left-aligned from x 69 in 6-pixel steps. A single digit
            // (topDigit 0) gets an extra glyph in the second slot at x 75.
            this.splitDigits(this.retries);
            for (int i = 1; -1 < i; --i) {
                if (i <= this.topDigit) {
                    this.engine.drawImageClipped(g, this.hudBar, 69 + (this.topDigit - i) * 6, 179, 5, 7, 5 * this.digitValues[i], 40, 0);
                }
                this.digitValues[i] = 0;
            }
            if (0 == this.topDigit) {
                this.engine.drawImageClipped(g, this.hudBar, 75, 179, 5, 7, 75, 17, 0);
            }
            // placedCount is right-aligned, with ones at x 95, tens at 88 and hundreds at 81.
            this.splitDigits(this.placedCount);
            for (int i = 2; -1 < i; --i) {
                if (i <= this.topDigit) {
                    this.engine.drawImageClipped(g, this.hudBar, 95 - i * 7, 191, 7, 9, 50 + 7 * this.digitValues[i], 40, 0);
                }
                this.digitValues[i] = 0;
            }
        } else {
            // Two large digit counters.
            this.splitDigits(this.counterValues[0]);
            for (int i = 4; -1 < i; --i) {
                if (i <= this.topDigit) {
                    this.engine.drawImageClipped(g, this.hudBar, 158 - i * 15, 179, 14, 18, 14 * this.digitValues[i], 40, 0);
                } else if (i > this.topDigit && this.counterValues[1] != 0) {
                    this.engine.drawImageClipped(g, this.hudBar, 158 - i * 15, 179, 14, 18, 0, 40, 0);
                }
                this.digitValues[i] = 0;
            }
            // The high part, up to four digits, is drawn right-aligned from x 83 in 11-pixel
            // steps, and only while it is nonzero.
            this.splitDigits(this.counterValues[1]);
            if (this.counterValues[1] != 0) {
                for (int i = 3; -1 < i; --i) {
                    if (i <= this.topDigit) {
                        this.engine.drawImageClipped(g, this.hudBar, 83 - i * 11, 179, 14, 18, 14 * this.digitValues[i], 40, 0);
                    }
                    this.digitValues[i] = 0;
                }
            }
        }
        // Blinking indicator outside states 15 and 16.
        if (!(this.engine.actionState == STATE_ENDLESS_PLAY || this.engine.actionState == STATE_ENDLESS_OVER || this.eventId != 1)) {
            this.engine.drawImageClipped(g, this.hudBar, 121, 176, 12, 12, 132 + 12 * (this.animFrame % 2), 40, 0);
        }
        // Below mode 4 the gauge shows the power sweep. From mode 4 on it shows the closing sweep,
        // graded against the centre segments.
        if (this.mode < 4) {
            if (this.barType == 0) {
                if (this.powerCharging == 1) {
                    // Type 0 steps from 0 by 4 up to 24, then by 6 up to 66, then by 10: 76, 86 …
                    // 126, and 136 wraps. Each bar type's steps land exactly on its full length
                    // (126, 104, 82, 60, 38), the value the grading below tests for grade 0.
                    if (this.barOffset < 24) {
                        this.barOffset = (short)(this.barOffset + 4);
                    } else if (this.barOffset < 66) {
                        this.barOffset = (short)(this.barOffset + 6);
                    } else {
                        this.barOffset = (short)(this.barOffset + 10);
                    }
                }
                // Overshooting the limit restarts the sweep at 0 and sets powerOverrun, which this
                // method never clears.
                if (this.barOffset > 126) {
                    this.barOffset = 0;
                    this.powerOverrun = 1;
                }
                // Each bar type's gauge is 22 pixels narrower than the one before (131, 109, 87,
                // 65, 43) and starts 11 pixels further right. Every gauge is therefore centred
                // between x 87 and 88, where the closing sweep's ends meet.
                this.engine.drawImageClipped(g, this.hudBar, 0, 164, 22, 8, 0, 2, 0);
                this.engine.drawImageClipped(g, this.hudBar, 154, 164, 22, 8, 154, 2, 0);
                this.engine.drawImageClipped(g, this.gaugeImage, 22, 164, 131, 8, 0, 0, 0);
                this.engine.drawImageClipped(g, this.gaugeImage, 153, 164, 1, 8, 131, 0, 0);
                // The fill colour comes from source row 22 or 16. In states 12 and 13
                // missionCombo picks it, and in states 15 and 16 comboCount does. In any other
                // state no fill is drawn, only the frame and the marker.
                if (this.engine.actionState != STATE_MISSION_PLAY && this.engine.actionState != STATE_MISSION_OVER) {
                    if (this.engine.actionState == STATE_ENDLESS_PLAY || this.engine.actionState == STATE_ENDLESS_OVER) {
                        if (this.comboCount >= 1) {
                            this.engine.drawImageClipped(g, this.gaugeImage, 23, 165, this.barOffset, 6, 0, 22, 0);
                        } else {
                            this.engine.drawImageClipped(g, this.gaugeImage, 23, 165, this.barOffset, 6, 0, 16, 0);
                        }
                    }
                } else if (this.missionCombo >= 1) {
                    this.engine.drawImageClipped(g, this.gaugeImage, 23, 165, this.barOffset, 6, 0, 22, 0);
                } else {
                    this.engine.drawImageClipped(g, this.gaugeImage, 23, 165, this.barOffset, 6, 0, 16, 0);
                }
                // powerGrade reports where the stopped sweep ended. It is 0 at exactly full length,
                // where the full-bar overlay is drawn, and 1 within the last 10 pixels. It is 4
                // otherwise, and always 4 while the bar is still moving. It later picks the shake
                // and centreWidth in mode 4 and above.
                if (this.powerCharging == 0 && this.barOffset >= 126) {
                    this.engine.drawImageClipped(g, this.gaugeImage, 22, 164, 131, 8, 0, 8, 0);
                    this.engine.drawImageClipped(g, this.gaugeImage, 153, 164, 1, 8, 131, 8, 0);
                    this.powerGrade = 0;
                } else if (this.powerCharging == 0 && this.barOffset >= 116) {
                    this.powerGrade = 1;
                } else {
                    this.powerGrade = 4;
                }
                // The 4-pixel marker rides at the tip of the fill, at x 23 + barOffset.
                this.engine.drawImageClipped(g, this.gaugeImage, 23 + this.barOffset, 164, 4, 8, 132, 0, 0);
            } else if (this.barType == 1) {
                // Type 1 runs 4 … 24 in steps of 4, then 30 … 54, then 64 … 104; 114 wraps.
                if (this.powerCharging == 1) {
                    if (this.barOffset < 24) {
                        this.barOffset = (short)(this.barOffset + 4);
                    } else if (this.barOffset < 54) {
                        this.barOffset = (short)(this.barOffset + 6);
                    } else {
                        this.barOffset = (short)(this.barOffset + 10);
                    }
                }
                if (this.barOffset > 104) {
                    this.barOffset = 0;
                    this.powerOverrun = 1;
                }
                this.engine.drawImageClipped(g, this.hudBar, 0, 164, 33, 8, 0, 2, 0);
                this.engine.drawImageClipped(g, this.hudBar, 143, 164, 33, 8, 143, 2, 0);
                this.engine.drawImageClipped(g, this.gaugeImage, 33, 164, 109, 8, 0, 0, 0);
                this.engine.drawImageClipped(g, this.gaugeImage, 142, 164, 1, 8, 131, 0, 0);
                if (this.engine.actionState != STATE_MISSION_PLAY && this.engine.actionState != STATE_MISSION_OVER) {
                    if (this.engine.actionState == STATE_ENDLESS_PLAY || this.engine.actionState == STATE_ENDLESS_OVER) {
                        if (this.comboCount >= 1) {
                            this.engine.drawImageClipped(g, this.gaugeImage, 34, 165, this.barOffset, 6, 0, 22, 0);
                        } else {
                            this.engine.drawImageClipped(g, this.gaugeImage, 34, 165, this.barOffset, 6, 0, 16, 0);
                        }
                    }
                } else if (this.missionCombo >= 1) {
                    this.engine.drawImageClipped(g, this.gaugeImage, 34, 165, this.barOffset, 6, 0, 22, 0);
                } else {
                    this.engine.drawImageClipped(g, this.gaugeImage, 34, 165, this.barOffset, 6, 0, 16, 0);
                }
                if (this.powerCharging == 0 && this.barOffset >= 104) {
                    this.engine.drawImageClipped(g, this.gaugeImage, 33, 165, 109, 6, 0, 9, 0);
                    this.engine.drawImageClipped(g, this.gaugeImage, 142, 165, 1, 6, 131, 9, 0);
                    this.powerGrade = 0;
                } else if (this.powerCharging == 0 && this.barOffset >= 94) {
                    this.powerGrade = 1;
                } else {
                    this.powerGrade = 4;
                }
                this.engine.drawImageClipped(g, this.gaugeImage, 34 + this.barOffset, 164, 4, 8, 132, 0, 0);
            } else if (this.barType == 2) {
                // Type 2 runs 4, 8, 12, then 18 … 42, then 52 … 82; 92 wraps.
                if (this.powerCharging == 1) {
                    if (this.barOffset < 12) {
                        this.barOffset = (short)(this.barOffset + 4);
                    } else if (this.barOffset < 42) {
                        this.barOffset = (short)(this.barOffset + 6);
                    } else {
                        this.barOffset = (short)(this.barOffset + 10);
                    }
                }
                if (this.barOffset > 82) {
                    this.barOffset = 0;
                    this.powerOverrun = 1;
                }
                this.engine.drawImageClipped(g, this.hudBar, 0, 164, 44, 8, 0, 2, 0);
                this.engine.drawImageClipped(g, this.hudBar, 132, 164, 44, 8, 132, 2, 0);
                this.engine.drawImageClipped(g, this.gaugeImage, 44, 164, 87, 8, 0, 0, 0);
                this.engine.drawImageClipped(g, this.gaugeImage, 131, 164, 1, 8, 131, 0, 0);
                if (this.engine.actionState != STATE_MISSION_PLAY && this.engine.actionState != STATE_MISSION_OVER) {
                    if (this.engine.actionState == STATE_ENDLESS_PLAY || this.engine.actionState == STATE_ENDLESS_OVER) {
                        if (this.comboCount >= 1) {
                            this.engine.drawImageClipped(g, this.gaugeImage, 45, 165, this.barOffset, 6, 0, 22, 0);
                        } else {
                            this.engine.drawImageClipped(g, this.gaugeImage, 45, 165, this.barOffset, 6, 0, 16, 0);
                        }
                    }
                } else if (this.missionCombo >= 1) {
                    this.engine.drawImageClipped(g, this.gaugeImage, 45, 165, this.barOffset, 6, 0, 22, 0);
                } else {
                    this.engine.drawImageClipped(g, this.gaugeImage, 45, 165, this.barOffset, 6, 0, 16, 0);
                }
                if (this.powerCharging == 0 && this.barOffset >= 82) {
                    this.engine.drawImageClipped(g, this.gaugeImage, 44, 164, 87, 8, 0, 8, 0);
                    this.engine.drawImageClipped(g, this.gaugeImage, 131, 164, 1, 8, 131, 8, 0);
                    this.powerGrade = 0;
                } else if (this.powerCharging == 0 && this.barOffset >= 72) {
                    this.powerGrade = 1;
                } else {
                    this.powerGrade = 4;
                }
                this.engine.drawImageClipped(g, this.gaugeImage, 45 + this.barOffset, 164, 4, 8, 132, 0, 0);
            } else if (this.barType == 3) {
                // Type 3 runs 4, 8, 12, 18, 24, 30, then 40, 50, 60; 70 wraps.
                if (this.powerCharging == 1) {
                    if (this.barOffset < 12) {
                        this.barOffset = (short)(this.barOffset + 4);
                    } else if (this.barOffset < 30) {
                        this.barOffset = (short)(this.barOffset + 6);
                    } else {
                        this.barOffset = (short)(this.barOffset + 10);
                    }
                }
                if (this.barOffset > 60) {
                    this.barOffset = 0;
                    this.powerOverrun = 1;
                }
                this.engine.drawImageClipped(g, this.hudBar, 0, 164, 55, 8, 0, 2, 0);
                this.engine.drawImageClipped(g, this.hudBar, 121, 164, 55, 8, 121, 2, 0);
                this.engine.drawImageClipped(g, this.gaugeImage, 55, 164, 65, 8, 0, 0, 0);
                this.engine.drawImageClipped(g, this.gaugeImage, 120, 164, 1, 8, 131, 0, 0);
                if (this.engine.actionState != STATE_MISSION_PLAY && this.engine.actionState != STATE_MISSION_OVER) {
                    if (this.engine.actionState == STATE_ENDLESS_PLAY || this.engine.actionState == STATE_ENDLESS_OVER) {
                        if (this.comboCount >= 1) {
                            this.engine.drawImageClipped(g, this.gaugeImage, 56, 165, this.barOffset, 6, 0, 22, 0);
                        } else {
                            this.engine.drawImageClipped(g, this.gaugeImage, 56, 165, this.barOffset, 6, 0, 16, 0);
                        }
                    }
                } else if (this.missionCombo >= 1) {
                    this.engine.drawImageClipped(g, this.gaugeImage, 56, 165, this.barOffset, 6, 0, 22, 0);
                } else {
                    this.engine.drawImageClipped(g, this.gaugeImage, 56, 165, this.barOffset, 6, 0, 16, 0);
                }
                if (this.powerCharging == 0 && this.barOffset >= 60) {
                    this.engine.drawImageClipped(g, this.gaugeImage, 55, 164, 65, 8, 0, 8, 0);
                    this.engine.drawImageClipped(g, this.gaugeImage, 120, 164, 1, 8, 131, 8, 0);
                    this.powerGrade = 0;
                } else if (this.powerCharging == 0 && this.barOffset >= 50) {
                    this.powerGrade = 1;
                } else {
                    this.powerGrade = 4;
                }
                this.engine.drawImageClipped(g, this.gaugeImage, 56 + this.barOffset, 164, 4, 8, 132, 0, 0);
            } else if (this.barType == 4) {
                // Type 4 runs 4, 8, 12, 18, then 28, 38; 48 wraps.
                if (this.powerCharging == 1) {
                    if (this.barOffset < 12) {
                        this.barOffset = (short)(this.barOffset + 4);
                    } else if (this.barOffset < 18) {
                        this.barOffset = (short)(this.barOffset + 6);
                    } else {
                        this.barOffset = (short)(this.barOffset + 10);
                    }
                }
                if (this.barOffset > 38) {
                    this.barOffset = 0;
                    this.powerOverrun = 1;
                }
                this.engine.drawImageClipped(g, this.hudBar, 0, 164, 66, 8, 0, 2, 0);
                this.engine.drawImageClipped(g, this.hudBar, 110, 164, 66, 8, 110, 2, 0);
                this.engine.drawImageClipped(g, this.gaugeImage, 66, 164, 43, 8, 0, 0, 0);
                this.engine.drawImageClipped(g, this.gaugeImage, 109, 164, 1, 8, 131, 0, 0);
                if (this.engine.actionState != STATE_MISSION_PLAY && this.engine.actionState != STATE_MISSION_OVER) {
                    if (this.engine.actionState == STATE_ENDLESS_PLAY || this.engine.actionState == STATE_ENDLESS_OVER) {
                        if (this.comboCount >= 1) {
                            this.engine.drawImageClipped(g, this.gaugeImage, 67, 165, this.barOffset, 6, 0, 22, 0);
                        } else {
                            this.engine.drawImageClipped(g, this.gaugeImage, 67, 165, this.barOffset, 6, 0, 16, 0);
                        }
                    }
                } else if (this.missionCombo >= 1) {
                    this.engine.drawImageClipped(g, this.gaugeImage, 67, 165, this.barOffset, 6, 0, 22, 0);
                } else {
                    this.engine.drawImageClipped(g, this.gaugeImage, 67, 165, this.barOffset, 6, 0, 16, 0);
                }
                if (this.powerCharging == 0 && this.barOffset >= 38) {
                    this.engine.drawImageClipped(g, this.gaugeImage, 66, 164, 43, 8, 0, 8, 0);
                    this.engine.drawImageClipped(g, this.gaugeImage, 109, 164, 1, 8, 131, 8, 0);
                    this.powerGrade = 0;
                } else if (this.powerCharging == 0 && this.barOffset >= 28) {
                    this.powerGrade = 1;
                } else {
                    this.powerGrade = 4;
                }
                this.engine.drawImageClipped(g, this.gaugeImage, 67 + this.barOffset, 164, 4, 8, 132, 0, 0);
            }
        } else if (this.mode >= 4) {
            // Shake the bar by one pixel while it is still running.
            if (this.mode == 4 && this.powerGrade >= 1) {
                if (this.animFrame % 2 == 0) {
                    shakeX = 1;
                } else {
                    shakeX = -1;
                }
            }
            int centreWidth;
            // centreWidth is 12 when the earlier sweep stopped at or near full (powerGrade 0 or 1) and 4
            // otherwise. It gives 3 or 1 centre segments of 4 pixels.
            if (this.powerGrade != 0 && this.powerGrade != 1) {
                centreWidth = 4;
            } else {
                centreWidth = 12;
            }
            if (this.barType == 0) {
                // In mode 4, closeOffset closes the fill in from both ends. Type 0 runs 0, 1, 11,
                // 21, 31, 37, 43, 47 … 63, and then 67 wraps to 0 and sets closeOverrun. Like
                // barOffset, the steps land exactly on the closed value 63.
                if (this.mode == 4) {
                    if (this.closeOffset < 1) {
                        this.closeOffset = (byte)(this.closeOffset + 1);
                    } else if (this.closeOffset < 31) {
                        this.closeOffset = (byte)(this.closeOffset + 10);
                    } else if (this.closeOffset < 43) {
                        this.closeOffset = (byte)(this.closeOffset + 6);
                    } else {
                        this.closeOffset = (byte)(this.closeOffset + 4);
                    }
                    // animationStep 16 restarts the close-in without setting closeOverrun, because
                    // the overshoot check below then sees 0.
                    if (this.animationStep == 16) {
                        this.closeOffset = 0;
                    }
                    if (this.closeOffset > 63) {
                        this.closeOffset = 0;
                        this.closeOverrun = 1;
                    }
                }
                // The two hudBar pieces cover the ends of the gauge area before the gauge is
                // drawn. Only the gauge frame takes shakeX; the fill and the markers do not.
                this.engine.drawImageClipped(g, this.hudBar, 0, 164, 24, 8, 0, 2, 0);
                this.engine.drawImageClipped(g, this.hudBar, 152, 164, 24, 8, 152, 2, 0);
                this.engine.drawImageClipped(g, this.gaugeImage, 22 + shakeX, 164, 131, 8, 0, 0, 0);
                this.engine.drawImageClipped(g, this.gaugeImage, 153 + shakeX, 164, 1, 8, 131, 0, 0);
                // The left edge moves right by closeOffset and the width shrinks by twice that. At
                // closeOffset 63 the width is 0 and the two ends meet.
                if (this.engine.actionState != STATE_MISSION_PLAY && this.engine.actionState != STATE_MISSION_OVER) {
                    if (this.engine.actionState == STATE_ENDLESS_PLAY || this.engine.actionState == STATE_ENDLESS_OVER) {
                        if (this.comboCount >= 1) {
                            this.engine.drawImageClipped(g, this.gaugeImage, 23 + this.closeOffset, 165, 126 - this.closeOffset * 2, 6, 0, 22, 0);
                        } else {
                            this.engine.drawImageClipped(g, this.gaugeImage, 23 + this.closeOffset, 165, 126 - this.closeOffset * 2, 6, 0, 16, 0);
                        }
                    }
                } else if (this.missionCombo >= 1) {
                    this.engine.drawImageClipped(g, this.gaugeImage, 23 + this.closeOffset, 165, 126 - this.closeOffset * 2, 6, 0, 22, 0);
                } else {
                    this.engine.drawImageClipped(g, this.gaugeImage, 23 + this.closeOffset, 165, 126 - this.closeOffset * 2, 6, 0, 16, 0);
                }
                // The segments are centred on x 88. With centreWidth 12 they start at 82, 86 and 90,
                // and with centreWidth 4 a single one sits at 86.
                for (int i = 0; i < centreWidth / 4; ++i) {
                    this.engine.drawImageClipped(g, this.gaugeImage, 88 - centreWidth / 2 + 4 * i + shakeX, 165, 4, 6, 130, 16, 0);
                }
                // closeGrade is 0 only in mode 5 or above with the bar fully closed. It is 1 once
                // closeOffset reaches the full value plus 5 minus centreWidth, which for type 0 is 56
                // with centreWidth 12 and 64 with centreWidth 4. It is 2 otherwise.
                if (this.mode >= 5 && this.closeOffset >= 63) {
                    this.engine.drawImageClipped(g, this.gaugeImage, 22, 164, 131, 8, 0, 8, 0);
                    this.engine.drawImageClipped(g, this.gaugeImage, 153, 164, 1, 8, 131, 8, 0);
                    this.closeGrade = 0;
                } else if (this.closeOffset >= 68 - centreWidth) {
                    this.closeGrade = 1;
                } else {
                    this.closeGrade = 2;
                }
                // The two end markers converge. At closeOffset 63 both sit at x 86, spanning 86 to
                // 89 around the centre 88.
                this.engine.drawImageClipped(g, this.gaugeImage, 23 + this.closeOffset, 164, 4, 8, 132, 0, 0);
                this.engine.drawImageClipped(g, this.gaugeImage, 149 - this.closeOffset, 164, 4, 8, 132, 0, 0);
            } else if (this.barType == 1) {
                // Type 1 closes 10, 20, 30, then 36, then 40 … 52; 56 wraps. 52 is half of its
                // 104-pixel fill, where the two ends meet.
                if (this.mode == 4) {
                    if (this.closeOffset < 30) {
                        this.closeOffset = (byte)(this.closeOffset + 10);
                    } else if (this.closeOffset < 36) {
                        this.closeOffset = (byte)(this.closeOffset + 6);
                    } else {
                        this.closeOffset = (byte)(this.closeOffset + 4);
                    }
                    if (this.animationStep == 16) {
                        this.closeOffset = 0;
                    }
                    if (this.closeOffset > 52) {
                        this.closeOffset = 0;
                        this.closeOverrun = 1;
                    }
                }
                this.engine.drawImageClipped(g, this.hudBar, 0, 164, 35, 8, 0, 2, 0);
                this.engine.drawImageClipped(g, this.hudBar, 141, 164, 35, 8, 141, 2, 0);
                this.engine.drawImageClipped(g, this.gaugeImage, 33 + shakeX, 164, 109, 8, 0, 0, 0);
                this.engine.drawImageClipped(g, this.gaugeImage, 142 + shakeX, 164, 1, 8, 131, 0, 0);
                if (this.engine.actionState != STATE_MISSION_PLAY && this.engine.actionState != STATE_MISSION_OVER) {
                    if (this.engine.actionState == STATE_ENDLESS_PLAY || this.engine.actionState == STATE_ENDLESS_OVER) {
                        if (this.comboCount >= 1) {
                            this.engine.drawImageClipped(g, this.gaugeImage, 34 + this.closeOffset, 165, 104 - this.closeOffset * 2, 6, 0, 22, 0);
                        } else {
                            this.engine.drawImageClipped(g, this.gaugeImage, 34 + this.closeOffset, 165, 104 - this.closeOffset * 2, 6, 0, 16, 0);
                        }
                    }
                } else if (this.missionCombo >= 1) {
                    this.engine.drawImageClipped(g, this.gaugeImage, 34 + this.closeOffset, 165, 104 - this.closeOffset * 2, 6, 0, 22, 0);
                } else {
                    this.engine.drawImageClipped(g, this.gaugeImage, 34 + this.closeOffset, 165, 104 - this.closeOffset * 2, 6, 0, 16, 0);
                }
                for (int i = 0; i < centreWidth / 4; ++i) {
                    this.engine.drawImageClipped(g, this.gaugeImage, 88 - centreWidth / 2 + 4 * i + shakeX, 165, 4, 6, 130, 16, 0);
                }
                if (this.mode >= 5 && this.closeOffset >= 52) {
                    this.engine.drawImageClipped(g, this.gaugeImage, 33, 164, 109, 8, 0, 8, 0);
                    this.engine.drawImageClipped(g, this.gaugeImage, 142, 164, 1, 8, 131, 8, 0);
                    this.closeGrade = 0;
                } else if (this.closeOffset >= 57 - centreWidth) {
                    this.closeGrade = 1;
                } else {
                    this.closeGrade = 2;
                }
                this.engine.drawImageClipped(g, this.gaugeImage, 34 + this.closeOffset, 164, 4, 8, 132, 0, 0);
                this.engine.drawImageClipped(g, this.gaugeImage, 138 - this.closeOffset, 164, 4, 8, 132, 0, 0);
            } else if (this.barType == 2) {
                // Type 2 closes 1, 11, 21, then 27, 33, then 37, 41; 45 wraps. 41 is half of its
                // 82-pixel fill.
                if (this.mode == 4) {
                    if (this.closeOffset < 1) {
                        this.closeOffset = (byte)(this.closeOffset + 1);
                    } else if (this.closeOffset < 21) {
                        this.closeOffset = (byte)(this.closeOffset + 10);
                    } else if (this.closeOffset < 33) {
                        this.closeOffset = (byte)(this.closeOffset + 6);
                    } else {
                        this.closeOffset = (byte)(this.closeOffset + 4);
                    }
                    if (this.animationStep == 16) {
                        this.closeOffset = 0;
                    }
                    if (this.closeOffset > 41) {
                        this.closeOffset = 0;
                        this.closeOverrun = 1;
                    }
                }
                this.engine.drawImageClipped(g, this.hudBar, 0, 164, 46, 8, 0, 2, 0);
                this.engine.drawImageClipped(g, this.hudBar, 130, 164, 46, 8, 130, 2, 0);
                this.engine.drawImageClipped(g, this.gaugeImage, 44 + shakeX, 164, 87, 8, 0, 0, 0);
                this.engine.drawImageClipped(g, this.gaugeImage, 131 + shakeX, 164, 1, 8, 131, 0, 0);
                if (this.engine.actionState != STATE_MISSION_PLAY && this.engine.actionState != STATE_MISSION_OVER) {
                    if (this.engine.actionState == STATE_ENDLESS_PLAY || this.engine.actionState == STATE_ENDLESS_OVER) {
                        if (this.comboCount >= 1) {
                            this.engine.drawImageClipped(g, this.gaugeImage, 45 + this.closeOffset, 165, 82 - this.closeOffset * 2, 6, 0, 22, 0);
                        } else {
                            this.engine.drawImageClipped(g, this.gaugeImage, 45 + this.closeOffset, 165, 82 - this.closeOffset * 2, 6, 0, 16, 0);
                        }
                    }
                } else if (this.missionCombo >= 1) {
                    this.engine.drawImageClipped(g, this.gaugeImage, 45 + this.closeOffset, 165, 82 - this.closeOffset * 2, 6, 0, 22, 0);
                } else {
                    this.engine.drawImageClipped(g, this.gaugeImage, 45 + this.closeOffset, 165, 82 - this.closeOffset * 2, 6, 0, 16, 0);
                }
                for (int i = 0; i < centreWidth / 4; ++i) {
                    this.engine.drawImageClipped(g, this.gaugeImage, 88 - centreWidth / 2 + 4 * i + shakeX, 165, 4, 6, 130, 16, 0);
                }
                if (this.mode >= 5 && this.closeOffset >= 41) {
                    this.engine.drawImageClipped(g, this.gaugeImage, 44, 164, 87, 8, 0, 8, 0);
                    this.engine.drawImageClipped(g, this.gaugeImage, 131, 164, 1, 8, 131, 8, 0);
                    this.closeGrade = 0;
                } else if (this.closeOffset >= 46 - centreWidth) {
                    this.closeGrade = 1;
                } else {
                    this.closeGrade = 2;
                }
                this.engine.drawImageClipped(g, this.gaugeImage, 45 + this.closeOffset, 164, 4, 8, 132, 0, 0);
                this.engine.drawImageClipped(g, this.gaugeImage, 127 - this.closeOffset, 164, 4, 8, 132, 0, 0);
            } else if (this.barType == 3) {
                // Type 3 closes 10, then 16, 22, then 26, 30; 34 wraps. 30 is half of its 60-pixel
                // fill.
                if (this.mode == 4) {
                    if (this.closeOffset < 10) {
                        this.closeOffset = (byte)(this.closeOffset + 10);
                    } else if (this.closeOffset < 22) {
                        this.closeOffset = (byte)(this.closeOffset + 6);
                    } else {
                        this.closeOffset = (byte)(this.closeOffset + 4);
                    }
                    if (this.animationStep == 16) {
                        this.closeOffset = 0;
                    }
                    if (this.closeOffset > 30) {
                        this.closeOffset = 0;
                        this.closeOverrun = 1;
                    }
                }
                this.engine.drawImageClipped(g, this.hudBar, 0, 164, 57, 8, 0, 2, 0);
                this.engine.drawImageClipped(g, this.hudBar, 119, 164, 57, 8, 119, 2, 0);
                this.engine.drawImageClipped(g, this.gaugeImage, 55 + shakeX, 164, 65, 8, 0, 0, 0);
                this.engine.drawImageClipped(g, this.gaugeImage, 120 + shakeX, 164, 1, 8, 131, 0, 0);
                if (this.engine.actionState != STATE_MISSION_PLAY && this.engine.actionState != STATE_MISSION_OVER) {
                    if (this.engine.actionState == STATE_ENDLESS_PLAY || this.engine.actionState == STATE_ENDLESS_OVER) {
                        if (this.comboCount >= 1) {
                            this.engine.drawImageClipped(g, this.gaugeImage, 56 + this.closeOffset, 165, 60 - this.closeOffset * 2, 6, 0, 22, 0);
                        } else {
                            this.engine.drawImageClipped(g, this.gaugeImage, 56 + this.closeOffset, 165, 60 - this.closeOffset * 2, 6, 0, 16, 0);
                        }
                    }
                } else if (this.missionCombo >= 1) {
                    this.engine.drawImageClipped(g, this.gaugeImage, 56 + this.closeOffset, 165, 60 - this.closeOffset * 2, 6, 0, 22, 0);
                } else {
                    this.engine.drawImageClipped(g, this.gaugeImage, 56 + this.closeOffset, 165, 60 - this.closeOffset * 2, 6, 0, 16, 0);
                }
                for (int i = 0; i < centreWidth / 4; ++i) {
                    this.engine.drawImageClipped(g, this.gaugeImage, 88 - centreWidth / 2 + 4 * i + shakeX, 165, 4, 6, 130, 16, 0);
                }
                if (this.mode >= 5 && this.closeOffset >= 30) {
                    this.engine.drawImageClipped(g, this.gaugeImage, 55, 164, 65, 8, 0, 8, 0);
                    this.engine.drawImageClipped(g, this.gaugeImage, 120, 164, 1, 8, 131, 8, 0);
                    this.closeGrade = 0;
                } else if (this.closeOffset >= 35 - centreWidth) {
                    this.closeGrade = 1;
                } else {
                    this.closeGrade = 2;
                }
                this.engine.drawImageClipped(g, this.gaugeImage, 56 + this.closeOffset, 164, 4, 8, 132, 0, 0);
                this.engine.drawImageClipped(g, this.gaugeImage, 116 - this.closeOffset, 164, 4, 8, 132, 0, 0);
            } else if (this.barType == 4) {
                // Type 4's first call goes from 0 to 7, because both the +1 and the +6 steps
                // apply. It then runs 11, 15, 19, and 23 wraps; 19 is half of its 38-pixel fill.
                if (this.mode == 4) {
                    if (this.closeOffset < 1) {
                        this.closeOffset = (byte)(this.closeOffset + 1);
                    }
                    if (this.closeOffset < 7) {
                        this.closeOffset = (byte)(this.closeOffset + 6);
                    } else {
                        this.closeOffset = (byte)(this.closeOffset + 4);
                    }
                    if (this.animationStep == 16) {
                        this.closeOffset = 0;
                    }
                    if (this.closeOffset > 19) {
                        this.closeOffset = 0;
                        this.closeOverrun = 1;
                    }
                }
                this.engine.drawImageClipped(g, this.hudBar, 0, 164, 68, 8, 0, 2, 0);
                this.engine.drawImageClipped(g, this.hudBar, 108, 164, 68, 8, 108, 2, 0);
                this.engine.drawImageClipped(g, this.gaugeImage, 66 + shakeX, 164, 43, 8, 0, 0, 0);
                this.engine.drawImageClipped(g, this.gaugeImage, 109 + shakeX, 164, 1, 8, 131, 0, 0);
                if (this.engine.actionState != STATE_MISSION_PLAY && this.engine.actionState != STATE_MISSION_OVER) {
                    if (this.engine.actionState == STATE_ENDLESS_PLAY || this.engine.actionState == STATE_ENDLESS_OVER) {
                        if (this.comboCount >= 1) {
                            this.engine.drawImageClipped(g, this.gaugeImage, 67 + this.closeOffset, 165, 38 - this.closeOffset * 2, 6, 0, 22, 0);
                        } else {
                            this.engine.drawImageClipped(g, this.gaugeImage, 67 + this.closeOffset, 165, 38 - this.closeOffset * 2, 6, 0, 16, 0);
                        }
                    }
                } else if (this.missionCombo >= 1) {
                    this.engine.drawImageClipped(g, this.gaugeImage, 67 + this.closeOffset, 165, 38 - this.closeOffset * 2, 6, 0, 22, 0);
                } else {
                    this.engine.drawImageClipped(g, this.gaugeImage, 67 + this.closeOffset, 165, 38 - this.closeOffset * 2, 6, 0, 16, 0);
                }
                for (int i = 0; i < centreWidth / 4; ++i) {
                    this.engine.drawImageClipped(g, this.gaugeImage, 88 - centreWidth / 2 + 4 * i + shakeX, 165, 4, 6, 130, 16, 0);
                }
                if (this.mode >= 5 && this.closeOffset >= 19) {
                    this.engine.drawImageClipped(g, this.gaugeImage, 66, 164, 43, 8, 0, 8, 0);
                    this.engine.drawImageClipped(g, this.gaugeImage, 109, 164, 1, 8, 131, 8, 0);
                    this.closeGrade = 0;
                } else if (this.closeOffset >= 24 - centreWidth) {
                    this.closeGrade = 1;
                } else {
                    this.closeGrade = 2;
                }
                this.engine.drawImageClipped(g, this.gaugeImage, 67 + this.closeOffset, 164, 4, 8, 132, 0, 0);
                this.engine.drawImageClipped(g, this.gaugeImage, 105 - this.closeOffset, 164, 4, 8, 132, 0, 0);
            }
        }
        if (this.engine.actionState <= 13) {
            // Power icon with its readout, then the left-hand readout.
            if (this.energyPopupTicks < 6 && this.energyChange != 0 && this.mode != 9) {
                ++this.energyPopupTicks;
                if (this.energyChange > 100) {
                    this.engine.drawImageClipped(g, this.powerImage, 149, 176, 16, 3, 0, 115, 0);
                    this.engine.drawImageClipped(g, this.powerImage, 149, 196, 16, 3, 0, 135, 0);
                    this.engine.drawImageClipped(g, this.powerImage, 165, 176, 7, 23, 16, 115, 0);
                    this.engine.drawImageClipped(g, this.powerImage, 149, 178 + this.energyPopupTicks % 2, 16, 18, 0, 117, 0);
                } else {
                    this.engine.drawImageClipped(g, this.powerImage, 149, 176, 16, 3, 23, 115, 0);
                    this.engine.drawImageClipped(g, this.powerImage, 149, 196, 16, 3, 23, 135, 0);
                    this.engine.drawImageClipped(g, this.powerImage, 165, 176, 7, 23, 39, 115, 0);
                    this.engine.drawImageClipped(g, this.powerImage, 149, 178 + this.energyPopupTicks % 2, 16, 18, 23, 118, 0);
                }
                this.splitDigits(this.energyChange);
                for (int i = 2; -1 < i; --i) {
                    if (i <= this.topDigit && i != 2) {
                        // Digit glyphs on power.png are 8x9 in two rows of five: digit d is at x 8
                        // * (d % 5), y 138 + d / 5 * 9, so 7 is at (16, 147).
                        this.engine.drawImageClipped(g, this.powerImage, 165 - i * 7, 191, 8, 9, 8 * (this.digitValues[i] % 5), 138 + this.digitValues[i] / 5 * 9, 0);
                    }
                    if (i == 2 && this.digitValues[i] == 2) {
                        this.engine.drawImageClipped(g, this.powerImage, 165 - i * 7, 191, 8, 9, 8, 138 + this.digitValues[i] / 5 * 9, 0);
                    }
                    this.digitValues[i] = 0;
                }
            } else {
                // Outside the pop-up, the icon row follows energy in 20-point bands: 20 or less
                // uses row 0, up to 80 uses rows 23, 46 and 69, and above 80 uses row 92. The icon
                // alternates two frames every two animFrames.
                if (this.energy <= 20) {
                    this.engine.drawImageClipped(g, this.powerImage, 149, 176, 23, 23, this.animFrame / 2 % 2 * 23, 0, 0);
                } else if (this.energy <= 40) {
                    this.engine.drawImageClipped(g, this.powerImage, 149, 176, 23, 23, this.animFrame / 2 % 2 * 23, 23, 0);
                } else if (this.energy <= 60) {
                    this.engine.drawImageClipped(g, this.powerImage, 149, 176, 23, 23, this.animFrame / 2 % 2 * 23, 46, 0);
                } else if (this.energy <= 80) {
                    this.engine.drawImageClipped(g, this.powerImage, 149, 176, 23, 23, this.animFrame / 2 % 2 * 23, 69, 0);
                } else {
                    this.engine.drawImageClipped(g, this.powerImage, 149, 176, 23, 23, this.animFrame / 2 % 2 * 23, 92, 0);
                }
                this.splitDigits(this.energy);
                for (int i = 2; -1 < i; --i) {
                    if (i <= this.topDigit) {
                        this.engine.drawImageClipped(g, this.powerImage, 165 - i * 7, 191, 8, 9, 8 * (this.digitValues[i] % 5), 138 + this.digitValues[i] / 5 * 9, 0);
                    }
                    this.digitValues[i] = 0;
                }
                this.engine.drawImageClipped(g, this.hudBar, 146, 173, 9, 7, 0, 47, 0);
            }
            this.engine.drawImageClipped(g, this.hudBar, 8, 191, 20, 9, 8, 29, 0);
            // Below 100 the fever meter is drawn as digits ending at x 20. At 100 the badge blinks
            // by being drawn 20 or 0 pixels wide, following animFrame's parity.
            if (this.feverMeter < 100) {
                this.splitDigits(this.feverMeter);
                for (int i = 2; -1 < i; --i) {
                    if (i <= this.topDigit) {
                        this.engine.drawImageClipped(g, this.powerImage, 20 - i * 7, 191, 8, 9, 8 * (this.digitValues[i] % 5), 138 + this.digitValues[i] / 5 * 9, 0);
                    }
                    this.digitValues[i] = 0;
                }
            } else {
                this.engine.drawImageClipped(g, this.hudBar, 8, 191, 20 * (this.animFrame % 2), 9, 156, 40, 0);
            }
        }
    }

    /**
     * Draws the round-end score and the bonus. While extraDominoes is 0 each call advances
     * popupStage by one. That steps the pop-up through stages 1 to 5, and beyond 5 nothing is
     * drawn.
     */
    public void drawScorePopup(Graphics g) {
        int bigGlyphRow = 0;
        int bonusRows = 0;
        int smallGlyphRow = 0;
        int bonusTopDigit = 0;
        int oddFrame = 0;
        int scoreTopDigit = 0;
        // Four digit slots, used first for the score's two shown digits and then for the bonus's
        // four.
        int digits[] = new int[4];

        if (extraDominoes == 0) {
            popupStage++;
        }
        // Scoring and the bonus credit run only on the call where popupStage first reaches 1,
        // so they are added once per round end, not once per frame.
        if (popupStage == 1) {
            if (engine.actionState <= 13) {
                updateScoring();
            }

            // the scores are kept in base-100 groups; add the bonus to both totals and carry
            if (bonusPoints != 0) {
                // For example, bonusPoints 12345 adds 1 to money[0], 23 to money[1] and 45 to
                // money[2]. If money[2] was 80 it becomes 125, and the carry leaves 25 with
                // money[1] one higher. money[0] is never carried out or capped.
                money[0] += bonusPoints / 10000;
                stageEarnings[0] += bonusPoints / 10000;
                money[1] += bonusPoints % 10000 / 100;
                stageEarnings[1] += bonusPoints % 10000 / 100;
                money[2] += bonusPoints % 100;
                stageEarnings[2] += bonusPoints % 100;

                if (money[2] >= 100) {
                    money[1] += money[2] / 100;
                    money[2] = money[2] % 100;
                }
                if (money[1] >= 100) {
                    money[0] += money[1] / 100;
                    money[1] = money[1] % 100;
                }
                if (stageEarnings[2] >= 100) {
                    stageEarnings[1] += stageEarnings[2] / 100;
                    stageEarnings[2] = stageEarnings[2] % 100;
                }
                if (stageEarnings[1] >= 100) {
                    stageEarnings[0] += stageEarnings[1] / 100;
                    stageEarnings[1] = stageEarnings[1] % 100;
                }
            }
        }

        // Images are loaded only while still null, so repeated calls reuse them. pointSmallImage and
        // pointBigImage are kept on engine.
        if (engine.pointSmallImage == null) {
            engine.pointSmallImage = engine.loadImage("point_s.png");
        }
        if (engine.pointBigImage == null) {
            engine.pointBigImage = engine.loadImage("point_b.png");
        }

        if (pointImage == null) {
            pointImage = engine.loadImage("point.png");
        }

        if (numberImage == null) {
            numberImage = engine.loadImage("num.png");
        }

        // pick the two leading digits and the row of the digit strip for the score's size
        if (award < 100) {
            // For example, 47 gives digits[1]=4 and digits[0]=7, and 4700 gives the same pair with
            // source row 14. scoreTopDigit is 1 only when the leading digit is nonzero, so a leading zero is
            // not drawn.
            digits[1] = award % 100 / 10;
            if (digits[1] == 0) {
                scoreTopDigit = 0;
            } else {
                scoreTopDigit = 1;
            }

            digits[0] = award % 10;
            smallGlyphRow = 28;
            bigGlyphRow = 32;
        } else if (award < 10000) {
            digits[1] = award % 10000 / 1000;
            if (digits[1] == 0) {
                scoreTopDigit = 0;
            } else {
                scoreTopDigit = 1;
            }

            digits[0] = award % 1000 / 100;
            smallGlyphRow = 14;
            bigGlyphRow = 16;
        } else {
            digits[1] = award % 1000000 / 100000;
            if (digits[1] == 0) {
                scoreTopDigit = 0;
            } else {
                scoreTopDigit = 1;
            }

            digits[0] = award % 100000 / 10000;
            smallGlyphRow = 0;
            bigGlyphRow = 0;
        }

        // Glyphs are 12 wide and source x 0 is the leading sign, followed by digits at 12 + 12 *
        // digit. With scoreTopDigit=1 the sign is drawn at x 15 and the digits at 27 and 39. With scoreTopDigit=0 the sign
        // is at 21 and the single digit at 33, shifted half a glyph to stay centred.
        if (popupStage == 1 && award != 0) {
            engine.drawImageClipped(g, engine.pointSmallImage, 21 - scoreTopDigit * 6, 97, 12, 14, 0, smallGlyphRow, 0);

            for (int kk = 1; kk > -1; kk--) {
                if (kk <= scoreTopDigit) {
                    engine.drawImageClipped(g, engine.pointSmallImage, 39 + (scoreTopDigit - 1) * 6 - 12 * kk, 97, 12, 14, 12 + 12 * digits[kk], smallGlyphRow, 0);
                }
                digits[kk] = 0;
            }
        } else if (popupStage == 2 && award != 0) {
            engine.drawImageClipped(g, engine.pointSmallImage, 21 - scoreTopDigit * 6, 87, 12, 14, 0, smallGlyphRow, 0);

            for (int kk = 1; kk > -1; kk--) {
                if (kk <= scoreTopDigit) {
                    engine.drawImageClipped(g, engine.pointSmallImage, 39 + (scoreTopDigit - 1) * 6 - 12 * kk, 87, 12, 14, 12 + 12 * digits[kk], smallGlyphRow, 0);
                }
                digits[kk] = 0;
            }
        } else if (popupStage == 3 && award != 0) {
            engine.drawImageClipped(g, engine.pointSmallImage, 21 - scoreTopDigit * 6, 77, 12, 14, 0, smallGlyphRow, 0);

            for (int kk = 1; kk > -1; kk--) {
                if (kk <= scoreTopDigit) {
                    engine.drawImageClipped(g, engine.pointSmallImage, 39 + (scoreTopDigit - 1) * 6 - 12 * kk, 77, 12, 14, 12 + 12 * digits[kk], smallGlyphRow, 0);
                }
                digits[kk] = 0;
            }
        } else if (popupStage == 4 && award != 0) {

            // Stage 4 draws the case frame and the larger 17-pixel glyphs from pointBigImage, using
            // source row bigGlyphRow instead of smallGlyphRow.
            engine.drawImageClipped(g, pointImage, 7, 66, 51, 34, 2, 3, 0);
            engine.drawImageClipped(g, engine.pointBigImage, 17 - scoreTopDigit * 8, 74, 17, 16, 1, bigGlyphRow, 0);

            for (int kk = 1; kk > -1; kk--) {
                if (kk <= scoreTopDigit) {
                    engine.drawImageClipped(g, engine.pointBigImage, 42 + (scoreTopDigit - 1) * 8 - 17 * kk, 74, 17, 16, 18 + 17 * digits[kk], bigGlyphRow, 0);
                }
                digits[kk] = 0;
            }
        } else if (popupStage == 5 && award != 0) {
            // Stage 5 draws only the case frame from source x 57, with no digits.
            engine.drawImageClipped(g, pointImage, 5, 63, 57, 42, 57, 0, 0);
        }

        // Only the last four digits of bonusPoints are shown, although the full value was credited
        // above. Drawing stops once extraDominoes becomes nonzero.
        if (bonusPoints != 0 && popupStage <= 5 && extraDominoes == 0) {
            digits[3] = bonusPoints % 10000 / 1000;

            // bonusTopDigit is the highest digit index to draw. It drops past leading zeros only, so interior
            // zeros stay. For example, 305 gives bonusTopDigit=2 and draws 3, 0, 5, while 45 gives bonusTopDigit=1.
            if (digits[3] == 0) {
                bonusTopDigit = 2;
            } else {
                bonusTopDigit = 3;
            }

            digits[2] = bonusPoints % 1000 / 100;
            if (digits[2] == 0) {
                if (bonusTopDigit == 2) {
                    bonusTopDigit = 1;
                }
            }

            digits[1] = bonusPoints % 100 / 10;
            if (digits[1] == 0) {
                if (bonusTopDigit == 1) {
                    bonusTopDigit = 0;
                }
            }

            digits[0] = bonusPoints % 10;
            bonusRows = 2;

            // bonusRows is the number of rows, 1 or 2. It is 1 when either the upper or the lower digit
            // pair is zero. The vertical start (162 - 29 * rows) / 2 gives 52 for two rows and 66
            // for one.
            if (bonusPoints % 10000 / 100 == 0 || bonusPoints % 100 == 0) {
                bonusRows = 1;
            }
            // Alternates the x position by 2 pixels with animFrame's parity.
            oddFrame = animFrame % 2;

            // upper row holds the two high digits, lower row the two low digits
            for (int kk = 3; kk > -1; kk--) {
                // The thousands and tens digits go at x 60 and the hundreds and ones at x 87, plus
                // 2 pixels on odd frames. The upper pair uses source row 29 and the lower row 0.
                // For 1250 both rows show, upper at y 52 and lower at 81. For 1200 one row shows 1
                // and 2 at y 66. For 50 the upper pair is skipped and 5 and 0 show at y 66.
                if (kk > 1) {
                    if (kk <= bonusTopDigit) {
                        engine.drawImageClipped(g, numberImage, 87 - 27 * (kk - 2) + (oddFrame * 2), (162 - 29 * bonusRows) / 2, 27, 29, 27 * digits[kk], 29, 0);
                    }
                    digits[kk] = 0;
                } else {
                    if (bonusPoints % 100 != 0) {
                        if (kk <= bonusTopDigit) {
                            engine.drawImageClipped(g, numberImage, 87 - 27 * kk + (oddFrame * 2), (162 - 29 * bonusRows) / 2 + 29 * (bonusRows - 1), 27, 29, 27 * digits[kk], 0, 0);
                        }
                        digits[kk] = 0;
                    }
                }
            }
        }
        if (digits != null) {
            digits = null;
        }

    }

    /**
     * Called from drawScorePopup only while actionState is at most 13, so the state-15 branch runs only
     * through other callers.
     */
    public void updateScoring() {
        if (engine.actionState == STATE_MISSION_PLAY) {
            // The chain grows only while powerGrade, closeGrade and batchLeft are all 0. Any
            // of them nonzero restarts it at 1. Uninterrupted calls add 1, 2, 3 and so on to
            // award.
            if (powerGrade == 0 && closeGrade == 0 && batchLeft == 0) {
                missionCombo++;
            } else {
                missionCombo = 1;
            }

            // A closeGrade above 1 (a miss) earns no bonus.
            if (closeGrade <= 1) {
                // For example, a chain at 3 followed by a clean round becomes 4 and adds 4 to
                // award. A round with closeGrade 1 resets the chain to 1 and adds 1.
                award += missionCombo;
            } else {
                popupEnd = 5;
            }

            // add the round score to both totals in base-100 groups and carry
            money[0] += award / 10000;
            stageEarnings[0] += award / 10000;
            money[1] += award % 10000 / 100;
            stageEarnings[1] += award % 10000 / 100;
            money[2] += award % 100;
            stageEarnings[2] += award % 100;

            if (money[2] >= 100) {
                money[1] += money[2] / 100;
                money[2] = money[2] % 100;
            }
            if (money[1] >= 100) {
                money[0] += money[1] / 100;
                money[1] = money[1] % 100;
            }

            if (stageEarnings[2] >= 100) {
                stageEarnings[1] += stageEarnings[2] / 100;
                stageEarnings[2] = stageEarnings[2] % 100;
            }
            if (stageEarnings[1] >= 100) {
                stageEarnings[0] += stageEarnings[1] / 100;
                stageEarnings[1] = stageEarnings[1] % 100;
            }

            // After paying, any round without both grades at 0 clears the chain, so the next clean
            // round starts it again at 1.
            if (powerGrade != 0 || closeGrade != 0) {
                missionCombo = 0;
            }
        } else if (engine.actionState == STATE_ENDLESS_PLAY) {
            // In endless only the combo moves; money and award are left alone here.
            if (powerGrade == 0 && closeGrade == 0) {
                if (comboCount < 10) {
                    comboCount++;
                }
                // comboCount is capped at 10, so extraDominoes stays in 0 to 9. A nonzero value
                // freezes popupStage and hides the bonus in drawScorePopup.
                extraDominoes = comboCount - 1;
            } else {
                comboCount = 0;
            }
        }
    }

    /**
     * Draws the nine slots along a diagonal: 16 pixels right and 8 up per slot. Slot 0 is at (40,
     * 105) and slot 8 at (168, 41). blockTypes[slot] selects a 35-pixel-high source frame, and blockTypes needs
     * at least 9 entries.
     */
    public void drawTileRow(Graphics g) {
        int slot;

        if (dominoStandImage == null) {
            dominoStandImage = engine.loadImage("dominoL_stand.png");
        }

        // Slots are drawn from 8 down to 0, so slot 0, the lowest on screen, is painted last and
        // overlaps the one above it.
        for (slot = 8; slot >= 0; slot--) {
            // 100 marks an empty slot
            if (blockTypes[slot] == 100) {
                continue;
            }
            // dominoOverImage is not loaded here and has to be set before mode is 10. Slots up to
            // animationStep - 32 are drawn fallen and the rest standing. In states 13 and 16 every
            // slot is drawn fallen.
            if (mode == 10) {
                if (engine.actionState != STATE_MISSION_OVER && engine.actionState != STATE_ENDLESS_OVER) {
                    if (animationStep - 32 > slot) {
                        // A fallen tile is 28 pixels wide and is drawn 2 pixels right of and 3
                        // pixels above the 18-wide standing tile, from the same 35-pixel band.
                        engine.drawImageClipped(g, dominoOverImage, 42 + 16 * slot, 58 - 8 * slot + 44, 28, 35, 0, blockTypes[slot] * 35, 0);
                    } else if (animationStep - 32 == slot) {
                        engine.drawImageClipped(g, dominoOverImage, 42 + 16 * slot, 58 - 8 * slot + 44, 28, 35, 0, blockTypes[slot] * 35, 0);
                    } else {
                        engine.drawImageClipped(g, dominoStandImage, 40 + 16 * slot, 61 - 8 * slot + 44, 18, 35, 0, blockTypes[slot] * 35, 0);
                    }
                } else {
                    engine.drawImageClipped(g, dominoOverImage, 42 + 16 * slot, 58 - 8 * slot + 44, 28, 35, 0, blockTypes[slot] * 35, 0);
                }

            } else if (mode == 12) {
                // With batchRowTick 1, the slot at batchLeft - 2 is drawn 15 pixels higher.
                if (batchLeft - 2 == slot && batchRowTick == 1) {
                    engine.drawImageClipped(g, dominoStandImage, 40 + 16 * slot, 61 - 8 * slot - 15 + 44, 18, 35, 0, blockTypes[slot] * 35, 0);
                } else {
                    engine.drawImageClipped(g, dominoStandImage, 40 + 16 * slot, 61 - 8 * slot + 44, 18, 35, 0, blockTypes[slot] * 35, 0);
                }

            } else {
                engine.drawImageClipped(g, dominoStandImage, 40 + 16 * slot, 61 - 8 * slot + 44, 18, 35, 0, blockTypes[slot] * 35, 0);
            }

        }
    }

    public void paint(Graphics g) {
        // Canvas.paint only forwards to paintState; repaintFrame below does the same.
        paintState(g);
    }

    public void repaintFrame(Graphics g) {
        paintState(g);
    }

    // restores the given region from the background image
    public void drawBackground(Graphics g, int x, int y, int w, int h) {
        // A failed load leaves backImage null, so the next call tries to load it again.
        if (backImage == null) {
            try {
                backImage = Image.createImage("/res/back.png");
            } catch (Exception ex) {
                System.out.println("Exception Error : " + ex);
            }
        }
        // The clip stays set to this rectangle after the method returns.
        g.setClip(x, y, w, h);
        g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Paints back.png over every rectangle the sprite methods may have drawn: the character and
     * coin, the tile row, item and bonus icons, the score pop-up, the warning, the combo area and
     * the bonus digits. Each rectangle has to match its drawing call, or pixels from the last
     * frame stay on screen.
     */
    public void eraseSprites(Graphics g) {
        int slot;

        // animationStep 100 means no marked slot, and then the per-slot tables are not indexed.
        if (animationStep != 100) {
            // The character and coin rectangles come from the same tables and the same 44-pixel
            // offset that render uses.
            drawBackground(g, characterXTable[animationStep], characterYTable[animationStep] + 44, characterWidthTable[animationStep], characterHeightTable[animationStep]);

            // In mode 12 the coin is erased only at its lifted position, on the first tick of the
            // batch's last row.
            if (mode == 12) {
                if (batchLeft == 1 && batchRowTick == 1) {
                    drawBackground(g, dominoXTable[animationStep], dominoYTable[animationStep] - 15 + 44, dominoWidthTable[animationStep], dominoHeightTable[animationStep]);
                }
            } else if (feverMeter == 100) {
                drawBackground(g, dominoXTable[animationStep] - 1, dominoYTable[animationStep] - 1 + 44, dominoWidthTable[animationStep] + 2, dominoHeightTable[animationStep] + 2);
            } else {
                drawBackground(g, dominoXTable[animationStep], dominoYTable[animationStep] + 44, dominoWidthTable[animationStep], dominoHeightTable[animationStep]);
            }
        }

        for (slot = 8; slot >= 0; slot--) {
            if (blockTypes[slot] == 100) {
                continue;
            }
            if (mode == 10) {
                if (engine.actionState != STATE_MISSION_OVER && engine.actionState != STATE_ENDLESS_OVER) {
                    // This uses the same split as drawTileRow: slots up to animationStep - 32 use
                    // the wider fallen rectangle.
                    if (animationStep - 32 >= slot) {
                        drawBackground(g, 42 + 16 * slot, 58 - 8 * slot + 44, 28, 35);
                    } else {
                        // Standing tiles are erased as 17x34 at the standing position.
                        drawBackground(g, 40 + 16 * slot, 61 - 8 * slot + 44, 17, 34);
                    }
                } else {
                    drawBackground(g, 42 + 16 * slot, 58 - 8 * slot + 44, 28, 35);
                }
            } else if (mode == 12) {
                if (batchLeft - 2 == slot && batchRowTick == 1) {
                    drawBackground(g, 40 + 16 * slot, 61 - 8 * slot - 15 + 44, 18, 35);
                } else {
                    drawBackground(g, 40 + 16 * slot, 61 - 8 * slot + 44, 18, 35);
                }
            } else if (extraDominoes == 0) {
                drawBackground(g, 40 + 16 * slot, 61 - 8 * slot + 44, 18, 35);
            } else {
                drawBackground(g, 40 + 16 * slot, 61 - 8 * slot + 44, 18, 35);
            }

        }
        if (engine.actionState != STATE_MISSION_PLAY && engine.actionState != STATE_MISSION_OVER) {
            if (engine.actionState == STATE_ENDLESS_PLAY || engine.actionState == STATE_ENDLESS_OVER) {
                // Erasing uses the parity of animFrame + 1, the opposite of the parity paintItems
                // draws with at the same animFrame.
                if (bonusKind != 0) {
                    // (animFrame + 1) % 2 switches the top between y 150 and 149 with animFrame's
                    // parity.
                    drawBackground(g, 82, 94 - (animFrame + 1) % 2 + 56, 12, 12);
                } else if (activeItem != 0) {
                    if (itemStage == 0) {
                        drawBackground(g, 82, 94 - (animFrame + 1) % 2 + 56, 12, 12);
                    } else if (itemStage == 1) {
                        drawBackground(g, 78, 131, 20, 20);
                    } else if (itemStage > 1 && itemStage < itemStageEnd) {
                        // Each effect type owns ten table entries, for itemStage 2 to 11. For
                        // example, activeItem 2 with itemStage 4 gives index 12.
                        drawBackground(g, effectXTable[(activeItem - 1) * 10 + itemStage - 2], effectYTable[(activeItem - 1) * 10 + itemStage - 2] + 44,
                                effectWidthTable[(activeItem - 1) * 10 + itemStage - 2], effectHeightTable[(activeItem - 1) * 10 + itemStage - 2]);
                    }
                }
            }
        } else if (bonusKind != 0) {
            // These rectangles follow the bonus icons in paintItems case by case. For example,
            // case 2 at an even animFrame erases from y 150 with height 12.
            switch (bonusKind) {
                case 1:
                    drawBackground(g, 84, 151, 8, 11);
                    break;
                case 2:
                    drawBackground(g, 82, 92 + 2 * ((animFrame + 1) % 2) + 56, 14, 14 - 2 * ((animFrame + 1) % 2));
                    break;
                case 3:
                    if (animFrame % 2 == 1) {
                        drawBackground(g, 81, 150, 15, 11);
                        break;
                    }
                    drawBackground(g, 82, 151, 13, 9);
                    break;
                case 4:
                    drawBackground(g, 83, 152, 10, 10);
                    break;
                case 5:
                    drawBackground(g, 81, 94 - (animFrame + 1) % 2 + 56, 15, 11);
                    break;
                default:
                    drawBackground(g, 82, 94 - (animFrame + 1) % 2 + 56, 12, 12);
                    break;
            }
        } else if (activeItem != 0) {
            switch (activeItem) {
                case 1:
                    if (itemStage == 0) {
                        drawBackground(g, 84, 151, 8, 11);
                        break;
                    }
                    if (itemStage == 1) {
                        drawBackground(g, 68, 145, 44, 17);
                        break;
                    }
                    if (itemStage == 2) {
                        drawBackground(g, 68, 140, 44, 17);
                        break;
                    }
                    if (itemStage == 3) {
                        drawBackground(g, 68, 135, 44, 17);
                    }
                    break;
                case 2:
                    if (helpCountdown == 0) {
                        if (itemStage == 0) {
                            drawBackground(g, 82, 92 + 2 * ((animFrame + 1) % 2) + 56, 14, 14 - 2 * ((animFrame + 1) % 2));
                            break;
                        }
                        drawBackground(g, 76, 136, 28, 22);
                        // Erasing action 2's stage pose also starts its sequence. paintItems
                        // counts helpCountdown down from 80, so the first frame it shows is 79.
                        helpCountdown = 80;
                        break;
                    }
                    if (helpCountdown == 79) {
                        drawBackground(g, 107, 104, 33, 25);
                        break;
                    }
                    if (helpCountdown == 78) {
                        drawBackground(g, 57, 104, 35, 25);
                        break;
                    }
                    if (helpCountdown == 77) {
                        drawBackground(g, 57, 104, 33, 25);
                        break;
                    }
                    if (helpCountdown == 76) {
                        drawBackground(g, 57, 125, 22, 6);
                        drawBackground(g, 51, 101, 23, 17);
                        break;
                    }
                    if (helpCountdown == 75) {
                        drawBackground(g, 77, 126, 22, 6);
                        drawBackground(g, 45, 128, 29, 13);
                        break;
                    }
                    if (helpCountdown == 74) {
                        drawBackground(g, 139, 126, 22, 6);
                        drawBackground(g, 78, 120, 19, 21);
                        break;
                    }
                    // Above 6 the rectangle follows helpCountdown % 6, unless mode is 11.
                    if (helpCountdown > 6) {
                        if (mode == 11) {
                            drawBackground(g, 41, 123, 20, 19);
                            break;
                        }
                        if (helpCountdown % 6 == 2) {
                            drawBackground(g, 48, 120, 19, 21);
                            break;
                        }
                        if (helpCountdown % 6 != 1 && helpCountdown % 6 != 3) {
                            if (helpCountdown % 6 != 0 && helpCountdown % 6 != 4) {
                                drawBackground(g, 43, 118, 19, 21);
                                break;
                            }
                            drawBackground(g, 44, 120, 20, 20);
                            break;
                        }
                        drawBackground(g, 46, 121, 20, 19);
                        break;
                    }
                    if (helpCountdown == 6) {
                        drawBackground(g, 41, 132, 29, 13);
                        break;
                    }
                    if (helpCountdown == 5) {
                        drawBackground(g, 109, 126, 22, 6);
                        drawBackground(g, 48, 120, 19, 21);
                        break;
                    }
                    if (helpCountdown == 4) {
                        drawBackground(g, 57, 126, 22, 6);
                        drawBackground(g, 50, 101, 23, 17);
                        break;
                    }
                    if (helpCountdown == 3) {
                        drawBackground(g, 57, 129, 22, 6);
                        drawBackground(g, 50, 120, 29, 13);
                        break;
                    }
                    if (helpCountdown == 2) {
                        drawBackground(g, 87, 129, 22, 6);
                        drawBackground(g, 80, 120, 29, 13);
                        break;
                    }
                    if (helpCountdown == 1) {
                        drawBackground(g, 107, 129, 22, 6);
                        drawBackground(g, 100, 120, 29, 13);
                    }
                    break;
                case 3:
                    if (itemStage == 0) {
                        if (animFrame % 2 == 1) {
                            drawBackground(g, 81, 150, 15, 11);
                            break;
                        }
                        drawBackground(g, 82, 151, 13, 9);
                        break;
                    }
                    if (itemStage == 1) {
                        drawBackground(g, 77, 143, 23, 19);
                        break;
                    }
                    if (itemStage == 2) {
                        drawBackground(g, 77, 143, 23, 19);
                    }
                    break;
                case 4:
                    if (itemStage == 0) {
                        if (animFrame % 2 == 1) {
                            drawBackground(g, 83, 152, 10, 10);
                            break;
                        }
                        drawBackground(g, 83, 152, 10, 10);
                        break;
                    }
                    if (itemStage != 1 && itemStage != 3) {
                        if (itemStage != 2 && itemStage != 4) {
                            if (itemStage == 5) {
                                drawBackground(g, 79, 143, 17, 17);
                            }
                            break;
                        }
                        drawBackground(g, 83, 147, 10, 10);
                        break;
                    }
                    drawBackground(g, 83, 147, 10, 10);
                    break;
                case 5:
                    if (itemStage == 0) {
                        drawBackground(g, 81, 94 - (animFrame + 1) % 2 + 56, 15, 11);
                        break;
                    }
                    if (itemStage == 1) {
                        drawBackground(g, 79, 139, 21, 21);
                        break;
                    }
                    if (itemStage == 2) {
                        drawBackground(g, 79, 133, 21, 19);
                        break;
                    }
                    if (itemStage == 3) {
                        drawBackground(g, 79, 129, 21, 18);
                    }
                    break;
                default:
                    if (itemStage == 0) {
                        drawBackground(g, 82, 94 - (animFrame + 1) % 2 + 56, 12, 12);
                        break;
                    }
                    if (itemStage == 1) {
                        drawBackground(g, 78, 131, 20, 20);
                        break;
                    }
                    if (itemStage > 1 && itemStage < itemStageEnd) {
                        // Types 6 and above reuse the same tables from index 0, offset by
                        // activeItem - 6 instead of - 1.
                        drawBackground(g, effectXTable[(activeItem - 6) * 10 + itemStage - 2], effectYTable[(activeItem - 6) * 10 + itemStage - 2] + 44,
                                effectWidthTable[(activeItem - 6) * 10 + itemStage - 2], effectHeightTable[(activeItem - 6) * 10 + itemStage - 2]);
                    }
                    break;
            }
        }

        // One rectangle per pop-up stage, matching drawScorePopup's positions; stages 4 and 5
        // cover the case frame.
        if (popupStage == 1) {
            drawBackground(g, 15, 97, 36, 14);
        } else if (popupStage == 2) {
            drawBackground(g, 15, 87, 36, 14);
        } else if (popupStage == 3) {
            drawBackground(g, 15, 77, 36, 14);
        } else if (popupStage == 4) {
            drawBackground(g, 7, 66, 68, 34);
        } else if (popupStage == 5) {
            drawBackground(g, 5, 63, 72, 42);
        }

        // The miss-warning rectangles match render's. In mode 9 the frame alternates with
        // retryTicks.
        if (mode == 5 && closeGrade > 1) {
            drawBackground(g, 72, 31, 32, 24);
        } else if (mode == 9) {
            if ((retryTicks % 2) == 0) {
                drawBackground(g, 68, 36, 43, 33);
            } else {
                drawBackground(g, 77, 32, 22, 32);
            }
        }
        // The combo area at the lower right, x 112 to 175 and y 143 to 161, is erased on every
        // call.
        drawBackground(g, 112, 143, 64, 19);

        // The bonus-digit area spans x 60 to 115 and y 54 to 111, which covers both rows and the
        // 2-pixel wobble.
        if (popupStage != 0 && popupStage <= 5 && bonusPoints != 0) {
            drawBackground(g, 60, 54, 56, 58);
        }
    }

   /**
    * Advances the turn by one tick. It reloads the coin image at steps 0 and 100, applies the
    * one-off transitions tied to animationStep and mode, and resolves the round at step 25 of mode
    * 5. It then steps the frame for the current mode. graphics is only passed on to setupStage.
    */
   public void update(Graphics graphics) {
    // Steps 0 and 100 reload the coin image for the current block. For example, heldDominoType 2 loads
    // "dominoL_3.png".
    if (animationStep == 0 || animationStep == 100) {
      heldDominoImage = null;
      if (heldDominoImage == null) {
        heldDominoImage = engine.loadImage(new StringBuffer().append("dominoL_").append(heldDominoType + 1).append(".png").toString());
      }
    }
    // lastPhase records the step before anything below changes it.
    lastPhase = animationStep;
    // Steps 5 and 42 both put the turn into mode 2.
    if (animationStep == 5 || animationStep == 42) {
      mode = 2;
    }else if(idleTicks == 50 && mode == 2){
        idleTicks = 46;
    }else if(animationStep == 25 && mode == 5){
      if (engine.actionState <= 13) {
        // Restarts the HUD energy pop-up for this round.
        energyPopupTicks = 0;

        // closeGrade 0 or 1 continues the turn; any other value takes the branch that clears the
        // meter.
        if (closeGrade == 0 || closeGrade == 1) {
            // A pending bonusKind becomes the action only when closeGrade is 0 and no action is
            // running.
            if (bonusKind != 0 && activeItem == 0 && closeGrade == 0) {
              activeItem = bonusKind;
            }
            // Effect items 6 to 13 pay 100 down to 30 in steps of 10, so activeItem 9 adds 70.
            if(activeItem == 6){
                bonusPoints+=100;
            }else if (activeItem == 7) {
                bonusPoints+=90;
            }else if (activeItem == 8) {
                bonusPoints+=80;
            }else if (activeItem == 9) {
                bonusPoints+=70;
            }else if(activeItem == 10) {
              bonusPoints+=60;
            }else if(activeItem == 11) {
              bonusPoints+=50;
            }else if(activeItem == 12) {
              bonusPoints+=40;
            }else if(activeItem == 13) {
              bonusPoints+=30;
            }

            if (closeGrade == 0 && activeItem == 5) {
              // For example, maxEnergy 20 and energy 18: energy reaches 23, so energyChange ends at
              // 5 - 3 = 2 and energy at 20.
              energy+= 5;
              energyChange = 5;
              // clamp to the maximum and shorten the timer by the overflow
              if (energy > maxEnergy) {
                energyChange-= energy - maxEnergy;
                energy = maxEnergy;
              }
            }
            // feverMeter works as a 0 to 100 meter. Below 100 it gains stepDelta; at 100 or more
            // it is emptied and paid out as extraDominoes. Stage 0 fills by 15 or 10 and pays 3 or
            // 2; stages 1 to 4 fill by 10 or 5 and pay 2 or 0. Any other powerGrade leaves both
            // untouched. The byte cannot overflow here: at most 99 + 15 = 114.
            if (powerGrade == 0) {
                if (closeGrade == 0){
                  if (feverMeter >= 100){
                      extraDominoes = 3;
                      feverMeter = 0;
                  }else{
                    stepDelta = 15;
                    feverMeter+= 15;
                  }
                }else{

                  if (feverMeter >= 100) {
                    extraDominoes = 2;
                    feverMeter = 0;
                  }else{
                    stepDelta = 10;
                    feverMeter+= 10;
                  }
                }

            }else if (powerGrade == 1) {
              if(closeGrade == 0){
                if (feverMeter >= 100){
                  extraDominoes = 2;
                  feverMeter = 0;
                }else{
                  stepDelta = 10;
                  feverMeter+= 10;
                }
              }else{
                if (feverMeter >= 100){
                  extraDominoes = 0;
                  feverMeter = 0;
                }else{
                  stepDelta = 5;
                  feverMeter+= 5;
                }
              }
            }else if (powerGrade == 2) {
              if (closeGrade == 0){
                if (feverMeter >= 100){
                  extraDominoes = 2;
                  feverMeter = 0;
                }else{
                  stepDelta = 10;
                  feverMeter+= 10;
                }
              }else{
                if (feverMeter >= 100){
                  extraDominoes = 0;
                  feverMeter = 0;
                }else{
                  stepDelta = 5;
                  feverMeter+= 5;
                }
              }
            }else if(powerGrade == 3){
              if(closeGrade == 0){
                if(feverMeter >= 100){
                  extraDominoes = 2;
                  feverMeter = 0;
                }else{
                  stepDelta = 10;
                  feverMeter+= 10;
                }
              }else{
                if (feverMeter >= 100){
                  extraDominoes = 0;
                  feverMeter = 0;
                }else{
                  stepDelta = 5;
                  feverMeter+= 5;
                }
              }
            }else if(powerGrade == 4){
              if(closeGrade == 0){
                if(feverMeter >= 100){
                  extraDominoes = 2;
                  feverMeter = 0;
                }else{
                  stepDelta = 10;
                  feverMeter+= 10;
                }
              }else{
                if(feverMeter >= 100){
                  extraDominoes = 0;
                  feverMeter = 0;
                }else{
                  stepDelta = 5;
                  feverMeter+= 5;
                }
              }
            }
            if (activeItem == 4 && closeGrade == 0) {
              // Adds 1 to 3.
              extraDominoes += (byte)nextRandom(3, 1);
            }
            // Caps the drop so placedCount + extraDominoes stays at most stageTarget - 1. For example, stageTarget 30
            // and placedCount 27 allow at most 2.
            if (extraDominoes + placedCount > stageTarget - 1) {
              extraDominoes = stageTarget - placedCount - 1;
            }
            if (feverMeter > 100) {
              feverMeter = 100;
            }
            // Mode 6 finishes normally; mode 12 first drops the extra rows.
            if (extraDominoes == 0){
              mode = 6;
            }else{
              mode = 12;
            }
        }else{
          // This branch clears the meter and the counters case 9 uses, so a later mode 9 starts
          // from tick 0. Outcomes are tried in order: action 2 past frame 8, then a remaining
          // retry in retries, then 20 energy; otherwise energy is emptied and mode 10 runs.
          extraDominoes = 0;
          retryTicks = 0;
          retryPressed = 0;
          retryPresses = 0;
          ticksSincePress = 0;
          // Action 2 past its eighth countdown step saves the miss outright and keeps retries and
          // energy.
          if (activeItem == 2 && helpCountdown > 8) {
            mode = 11;
          }else if (retries > 0) {
            retries--;
            mode = 9;
          }else if (energy >= 20) {
            mode = 7;
            energy-= 20;
            energyChange = 120;
          }else if (energy < 20) {
            energyChange = 120;
            energy = 0;
            mode = 10;
          }
          // stepDelta records the lost meter plus 100 before the meter is emptied; for example, 40
          // becomes 140.
          stepDelta = feverMeter + 100;
          feverMeter = 0;
        }
        // An offered item that was not claimed this round lapses here.
        bonusKind = 0;
      }else{
            // updateScoring runs first because it sets extraDominoes from comboCount, and
            // extraDominoes decides between mode 6 and mode 12 below.
            updateScoring();
        // Same closeGrade rule as above, but any value other than 0 or 1 goes straight to mode 10.
        if (closeGrade != 0 && closeGrade != 1) {
          mode = 10;
        }else{
          if (bonusKind != 0 && closeGrade == 0) {
            activeItem = bonusKind;
            // Endless items 1 to 8 pay 100 down to 30, so activeItem 3 adds 80.
            if(activeItem == 1){
                bonusPoints+=100;
            }else if (activeItem == 2) {
                bonusPoints+=90;
            }else if (activeItem == 3) {
                bonusPoints+=80;
            }else if (activeItem == 4) {
                bonusPoints+=70;
            }else if(activeItem == 5) {
              bonusPoints+=60;
            }else if(activeItem == 6) {
              bonusPoints+=50;
            }else if(activeItem == 7) {
              bonusPoints+=40;
            }else if(activeItem == 8) {
              bonusPoints+=30;
            }
            // popupEnd 5 makes render call drawScorePopup while popupEnd exceeds popupStage, and
            // holds case 6 until popupStage matches.
            popupEnd = 5;
            bonusKind = 0;
          }else{
            // popupEnd 0 matches the popupStage of 0 that setupStage leaves, so no score pop-up is
            // drawn and mode 6 does not wait for one.
            popupEnd = 0;
            activeItem = 0;
            bonusKind = 0;
          }
          if (extraDominoes == 0) {
              mode = 6;
          }else{
              mode = 12;
          }
        }
      }
    }
    switch(mode){

        // From step 100 the turn starts at frame 0 and climbs one frame per tick to 5.
        case 1:
            if (animationStep == 100) {
              lastPhase = 0;
              animationStep = 0;
            }else{
              if (animationStep < 5) {
                animationStep++;
              }
            }
            break;

        // Holding the key alternates two frames each tick. Without charging, frames 6 to 9 appear
        // once idleTicks reaches 47.
        case 2:

            if (powerCharging == 0) {
              idleTicks++;
            }
            // With powerCharging 1 the frames alternate 10/11 when powerOverrun is below 1, else 12/13.
            if (idleTicks < 50 && powerCharging == 1) {
              if (powerOverrun < 1) {
                if (animationStep != 10) {
                  animationStep = 10;
                }else{
                  animationStep = 11;
                }
              }else{
                  if (animationStep != 12) {
                    animationStep = 12;
                  }else{
                    animationStep = 13;
                  }
                }
              }else if (powerCharging == 0 && idleTicks >= 47) {
                animationStep = idleTicks - 41;
            }
            break;

        // The release plays 14, 15, 16, and at 16 the turn enters mode 4. paintHud resets
        // closeOffset when it sees step 16.
        case 3:

            if (animationStep == 15) {
                animationStep = 16;
                mode = 4;
            }else{
              if (animationStep == 14) {
                animationStep = 15;
              }else{
                animationStep = 14;
              }
            }
            break;
        case 4:
            // Frames 17 and 18 lead in, then the loop is 19/20 when closeOverrun is below 1, else
            // 21/22.
            if (animationStep >= 18) {
                if (closeOverrun < 1) {
                  if (animationStep == 19) {
                    animationStep = 20;
                  }else{
                    animationStep = 19;
                  }
                }else{
                  if (animationStep == 21) {
                    animationStep = 22;
                  }else{
                    animationStep = 21;
                  }
                }
            }else{
              if (animationStep == 17) {
                animationStep = 18;
              }else{
                animationStep = 17;
              }
            }
            break;
        // Frames 23, 24, 25. Frame 25 is resolved at the top of the next tick.
        case 5:
            if (animationStep == 24) {
                animationStep = 25;
            }else{
              if (animationStep == 23) {
                animationStep = 24;
              }else{
                animationStep = 23;
              }
            }
            break;
        case 6:

            bonusKind = 0;
            // Progress happens only on step 26 with itemStageEnd equal to itemStage and popupStage equal
            // to popupEnd; otherwise the step is held at 26.
            if (animationStep == 26 && itemStageEnd == itemStage && popupStage == popupEnd) {
                if (engine.actionState == STATE_MISSION_PLAY) {
                    placedCount = placedCount + 1;
                    // With stageTarget 80 the stage ends on the 80th placement, which switches to
                    // the mission-over state instead of setting up another turn.
                    if (placedCount < stageTarget) {
                      setupStage(graphics);
                    }else{
                      // savedAction must be written before actionState changes, or it would
                      // record 13 instead of the state being left.
                      engine.savedAction = engine.actionState;
                      engine.actionState = STATE_MISSION_OVER;
                    }
                }else{
                  // In endless, a pending drop holds frame 26 without counting; otherwise
                  // counterValues[0] goes up by one and a new turn is set up.
                  if (engine.actionState == STATE_ENDLESS_PLAY && extraDominoes == 0) {
                    counterValues[0]+= 1;
                    // carry into the second counter
                    if (counterValues[0] >= 100000) {
                      counterValues[1]+= 1;
                      counterValues[0] = 0;
                    }
                    setupStage(graphics);
                  }else{
                    animationStep = 26;
                  }
                }
            }else{
              animationStep = 26;
            }
            break;
        case 7:
        case 11:

            // Frames alternate between 43 and 44. Only on 44, in engine state 12 or 13, is placedCount
            // checked, and it counts up only in state 12.
            if (animationStep == 44) {
              if (engine.actionState == STATE_MISSION_PLAY || engine.actionState == STATE_MISSION_OVER) {
                if (engine.actionState == STATE_MISSION_PLAY) {
                  placedCount+= 1;
                }
                if (placedCount < stageTarget) {
                    setupStage(graphics);
                }else{
                    animationStep = 26;
                    mode = 6;

                    engine.savedAction = engine.actionState;
                    engine.actionState = STATE_MISSION_OVER;
                  }
              }
            }else{
              if (animationStep == 43) {
                animationStep = 44;
              }else{
                animationStep = 43;
              }
            }
            break;
        // Mode 8 cancels any drop and item before playing its frames.
        case 8:

            extraDominoes = 0;
            bonusKind = 0;
            activeItem = 0;
            // Frames 27 to 30 play once, then 30 holds while placedCount is counted as in case 7.
            if (animationStep == 30) {
                if (engine.actionState == STATE_MISSION_PLAY) {
                  placedCount+= 1;
                }
                if (placedCount < stageTarget) {
                  setupStage(graphics);
                }else{
                    engine.savedAction = engine.actionState;
                    engine.actionState = STATE_MISSION_OVER;
                }
            }else{
              if (animationStep == 29) {
                animationStep = 30;
              }else{
                if (animationStep == 28) {
                  animationStep = 29;
                }else{
                  if (animationStep == 27) {
                    animationStep = 28;
                  }else{
                    animationStep = 27;
                  }
                }
            }
            }
            break;

        case 9:

            extraDominoes = 0;
            // retryTicks here is this canvas's own tick counter, not the engine's. Mode 9 lasts
            // 55 ticks, after which energy decides between mode 7 and mode 10.
            if (retryTicks < 55) {
              if (retryPressed == 0) {
                ticksSincePress+= 1;
              }else{
                ticksSincePress = 0;
              }
              if (ticksSincePress == 0) {
                if (retryPresses < 4) {
                    // Bands of retryPresses pick base frame 45, 47 or 49, and the two parities choose
                    // among four frames. For example, retryPresses 5 and tick 3 give 47 + 2 + 1 = 50.
                    animationStep = 45 + 2 * (retryPresses % 2) + retryTicks % 2;
                }else{
                  if (retryPresses < 11) {
                      animationStep = 47 + 2 * (retryPresses % 2) + retryTicks % 2;
                  }else{
                    if (retryPresses < 20) {
                            animationStep = 49 + 2 * (retryPresses % 2) + retryTicks % 2;
                    }else{
                        // A retryPresses of 20 or more while ticksSincePress is 0 ends mode 9 and starts
                        // case 8 at frame 27.
                        mode = 8;
                        animationStep = 27;
                    }
                  }
                }
              }else{
                // Once ticksSincePress reaches 2, retryPresses drops by one per tick until it reaches 0.
                if (ticksSincePress >= 2 && retryPresses > 0) {
                  retryPresses-= 1;
                }
                if (retryPresses < 4) {
                  animationStep = 45 + retryTicks % 2;
                }else{
                  if (retryPresses < 11) {
                    animationStep = 47 + retryTicks % 2;
                  }else{
                    if (retryPresses < 20) {
                            animationStep = 49 + retryTicks % 2;
                    }else{
                        animationStep = 51 + retryTicks % 2;
                        }
                      }
                  }
                }
            }else{
              if (energy >= 20) {
                energy-= 20;
                energyChange = 120;
                mode = 7;
                animationStep = 43;
                }else{
                  if (energy < 20) {
                    energyChange = 120;
                    energy = 0;
                    mode = 10;
                    animationStep = 31;
                  }
                }
            }
            // retryPressed is cleared every tick, so ticksSincePress keeps counting unless retryPressed is set
            // again before the next tick.
            retryPressed = 0;
            retryTicks+=1;
            break;
        // The fall plays frames 31 to 36. On reaching 36 it switches to the over state once; after
        // that the state is no longer 12 or 15, and the frames alternate between 35 and 36.
        case 10:

            extraDominoes = 0;
            bonusKind = 0;
            activeItem = 0;
            if (animationStep == 36) {
                animationStep = 35;
                if (engine.actionState == STATE_MISSION_PLAY) {
                    engine.savedAction = engine.actionState;
                    engine.actionState = STATE_MISSION_OVER;
                }else if (engine.actionState == STATE_ENDLESS_PLAY) {
                    engine.savedAction = engine.actionState;
                    engine.actionState = STATE_ENDLESS_OVER;
                  }
            }else if (animationStep == 35) {
                animationStep = 36;
              }else if (animationStep == 34) {
                animationStep = 35;
              }else if (animationStep == 33) {
                animationStep = 34;
              }else if (animationStep == 32) {
                animationStep = 33;
              }else if (animationStep == 31) {
                animationStep = 32;
              }else {
                animationStep = 31;
              }
              break;

        // Each tick advances the drop by one call. In missions the drop stops early once
        // placedCount is at stageTarget - 1, and the turn returns to mode 6 when extraDominoes is
        // 0.
        case 12:

            bonusKind = 0;
            if (engine.actionState == STATE_ENDLESS_PLAY || engine.actionState == STATE_ENDLESS_OVER) {
              if(extraDominoes != 0){
                advanceExtraDominoes();
              }
            }else if (extraDominoes != 0 && placedCount < stageTarget - 1) {
              advanceExtraDominoes();
            }else if(extraDominoes != 0){
              extraDominoes = 0;
              batchLeft = 0;
              batchRowTick = 0;
            }

            if (animationStep == 26 && extraDominoes == 0){
              mode = 6;
              animationStep = 26;
            }else{
              animationStep = 26;
            }
            break;

        default:

            break;

    }

  }

    /**
     * Draws the turn's sprites for the current frame: the coin and character from the sprite
     * tables, the item animation through paintItems, the score pop-up, the miss warning, the HUD
     * top edge and the combo readout.
     */
    public void render(Graphics graphics) {
        int index = 0;

        int highestDigit = 0;

        int[] digits = new int[3];

      // Mode 10 uses the fall images and drops the standing character. Every other mode drops the
      // fall images and loads the standing ones, so leaving mode 10 reloads character.png.
      if (mode == 10) {
        if (characterImage != null){
          characterImage = null;
        }
        if (characterOverImage == null) {
          characterOverImage = engine.loadImage("character_over.png");
        }
        if (dominoOverImage == null) {
          dominoOverImage = engine.loadImage("dominoL_over.png");
        }
      }else{
        if (dominoOverImage != null) {
          dominoOverImage = null;
        }
        if (characterOverImage != null) {
          characterOverImage = null;
        }
        if (dominoStandImage == null) {
          dominoStandImage = engine.loadImage("dominoL_stand.png");
        }
        if (characterImage == null) {
          characterImage = engine.loadImage("character.png");
        }
      }
      // Step 100 has no table entry, so only a running help sequence is drawn.
      if (animationStep != 100) {
        short characterX = characterXTable[animationStep];
        int characterY = characterYTable[animationStep] + 44;
        short characterWidth = characterWidthTable[animationStep];
        short characterHeight = characterHeightTable[animationStep];
        short characterSrcX = characterSrcXTable[animationStep];
        short characterSrcY = characterSrcYTable[animationStep];
        short dominoX = dominoXTable[animationStep];
        int dominoY = dominoYTable[animationStep] + 44;
        short dominoWidth = dominoWidthTable[animationStep];
        short dominoHeight = dominoHeightTable[animationStep];
        short dominoSrcX = dominoSrcXTable[animationStep];
        short dominoSrcY = dominoSrcYTable[animationStep];
        if (mode == 10) {
          System.out.println(new StringBuffer().append("(block_type[i]) : ").append(blockTypes[index] * 35).toString());
          // Each heldDominoType moves the domino offset 35 further, so block 2 adds 70.
          engine.drawImageClipped(graphics, dominoOverImage, dominoX, dominoY, dominoWidth, dominoHeight,  0, dominoSrcY + heldDominoType * 35, 0);

          engine.drawImageClipped(graphics, characterOverImage, characterX, characterY, characterWidth, characterHeight, characterSrcX, characterSrcY, 0);
        }else if (mode == 12) {
            // The domino is drawn only when batchLeft is 1 and heldDominoType is not 100; batchRowTick 1 lifts it
            // 15 pixels.
            if (batchLeft == 1 && heldDominoType != 100) {
              if (batchRowTick == 1) {
                engine.drawImageClipped(graphics, dominoStandImage, dominoX, dominoY - 15, dominoWidth, dominoHeight, dominoSrcX, dominoSrcY + heldDominoType * 35, 0);
              }else{
                engine.drawImageClipped(graphics, dominoStandImage, dominoX, dominoY, dominoWidth, dominoHeight, dominoSrcX, dominoSrcY + heldDominoType * 35, 0);
              }
            }
            if (engine.actionState <= 13) {
                if (activeItem != 0 && helpCountdown == 0) {
                  // Mission item lengths: items 1 to 5 take 4, 1, 2, 5 and 4 stages, and effects 6
                  // to 13 take 6, 8, 10, 7, 8, 9, 10 and 9. Action 2's single stage lets
                  // eraseSprites start its countdown. activeItem 8, with 10 stages, draws effect
                  // entries 20 to 27 for stages 2 to 9.
                  if (activeItem == 1) {
                    itemStageEnd = 4;
                  }else if (activeItem == 2) {
                    itemStageEnd = 1;
                  }else if (activeItem == 3) {
                    itemStageEnd = 2;
                  }else if (activeItem == 4) {
                    itemStageEnd = 5;
                  }else if (activeItem == 5) {
                    itemStageEnd = 4;
                  }else if (activeItem == 6) {
                    itemStageEnd = 6;
                  }else if (activeItem == 7) {
                    itemStageEnd = 8;
                  }else if (activeItem == 8) {
                    itemStageEnd = 10;
                  }else if (activeItem == 9) {
                    itemStageEnd = 7;
                  }else if (activeItem == 10) {
                    itemStageEnd = 8;
                  }else if (activeItem == 11) {
                    itemStageEnd = 9;
                  }else if (activeItem == 12) {
                    itemStageEnd = 10;
                  }else if (activeItem == 13) {
                    itemStageEnd = 9;
                  }
                } else{
                    // With no running item, or while action 2 counts down, the stage counters are
                    // held at 0.
                    itemStage = 0;
                    itemStageEnd = 0;
                  }
                  paintItems(graphics);
            }else if (activeItem == 0) {
                itemStageEnd = 0;
                itemStage = 0;
            }else{
                // Endless effects 1 to 8 get the same lengths as mission effects 6 to 13.
                if (activeItem == 1) {
                  itemStageEnd = 6;
                }else if (activeItem == 2) {
                  itemStageEnd = 8;
                }else if (activeItem == 3) {
                  itemStageEnd = 10;
                }else if (activeItem == 4) {
                  itemStageEnd = 7;
                }else if (activeItem == 5) {
                  itemStageEnd = 8;
                }else if (activeItem == 6) {
                  itemStageEnd = 9;
                }else if (activeItem == 7) {
                  itemStageEnd = 10;
                }else if (activeItem == 8) {
                  itemStageEnd = 9;
                }
                paintItems(graphics);
            }
            engine.drawImageClipped(graphics, characterImage, characterX, characterY, characterWidth, characterHeight, characterSrcX, characterSrcY, 0);
        }else if(mode == 8 || mode == 6 || mode == 11 || mode == 7){
            engine.drawImageClipped(graphics, dominoStandImage, dominoX, dominoY, dominoWidth, dominoHeight, dominoSrcX, dominoSrcY + heldDominoType * 35, 0);
            if (engine.actionState <= 13) {
                if (activeItem != 0 && helpCountdown == 0) {
                  if (activeItem == 1) {
                    itemStageEnd = 4;
                  }else if (activeItem == 2) {
                    itemStageEnd = 1;
                  }else if (activeItem == 3) {
                    itemStageEnd = 2;
                  }else if (activeItem == 4) {
                    itemStageEnd = 5;
                  }else if (activeItem == 5) {
                    itemStageEnd = 4;
                  }else if (activeItem == 6) {
                    itemStageEnd = 6;
                  }else if (activeItem == 7) {
                    itemStageEnd = 8;
                  }else if (activeItem == 8) {
                    itemStageEnd = 10;
                  }else if (activeItem == 9) {
                    itemStageEnd = 7;
                  }else if (activeItem == 10) {
                    itemStageEnd = 8;
                  }else if (activeItem == 11) {
                    itemStageEnd = 9;
                  }else if (activeItem == 12) {
                    itemStageEnd = 10;
                  }else if (activeItem == 13) {
                    itemStageEnd = 9;
                  }
                } else{
                    itemStage = 0;
                    itemStageEnd = 0;
                  }
                paintItems(graphics);
                // drawScorePopup advances popupStage on each call while no drop is pending, so
                // with popupEnd 5 it runs for five paints and then stops being called.
                if (popupEnd > popupStage) {
                   drawScorePopup(graphics);
                }
            }else{
                if (activeItem == 0) {
                   itemStageEnd = 0;
                   itemStage = 0;
                }else{
                    if (activeItem == 1) {
                      itemStageEnd = 6;
                    }else if (activeItem == 2) {
                      itemStageEnd = 8;
                    }else if (activeItem == 3) {
                      itemStageEnd = 10;
                    }else if (activeItem == 4) {
                      itemStageEnd = 7;
                    }else if (activeItem == 5) {
                      itemStageEnd = 8;
                    }else if (activeItem == 6) {
                      itemStageEnd = 9;
                    }else if (activeItem == 7) {
                      itemStageEnd = 10;
                    }else if (activeItem == 8) {
                      itemStageEnd = 9;
                    }
                    paintItems(graphics);
                }
                if (popupEnd > popupStage){
                  drawScorePopup(graphics);
                }
            }
            engine.drawImageClipped(graphics, characterImage, characterX, characterY, characterWidth, characterHeight, characterSrcX, characterSrcY, 0);
        }else if(mode == 9){
            // mode is 9 inside this branch, so paintItems runs on every call.
            if(mode >= 4 || helpCountdown != 0){
              paintItems(graphics);
            }
            engine.drawImageClipped(graphics, characterImage, characterX, characterY, characterWidth, characterHeight, characterSrcX, characterSrcY, 0);
            engine.drawImageClipped(graphics, heldDominoImage, dominoX, dominoY, dominoWidth, dominoHeight, dominoSrcX, 0, 0);
        }else{
             // A full meter draws the coin one pixel out and two larger, with 139 or 169 in place
             // of dominoSrcX.
             if (feverMeter == 100 && mode != 5) {
               if (dominoSrcX == 0) {
                 engine.drawImageClipped(graphics, heldDominoImage, dominoX - 1, dominoY - 1, dominoWidth + 2, dominoHeight + 2, 139, 0, 0);
               }else{
                 engine.drawImageClipped(graphics, heldDominoImage, dominoX - 1, dominoY - 1, dominoWidth + 2, dominoHeight + 2, 169, 0, 0);
               }
             }else{
                 engine.drawImageClipped(graphics, heldDominoImage, dominoX, dominoY, dominoWidth, dominoHeight, dominoSrcX, 0, 0);
              }
             // paintItems runs from mode 4 up, or earlier while action 2's countdown is running.
             if(mode >= 4 || helpCountdown != 0){
                  paintItems(graphics);
             }
             engine.drawImageClipped(graphics, characterImage, characterX, characterY, characterWidth, characterHeight, characterSrcX, characterSrcY, 0);
        }
      }else if (helpCountdown != 0) {
          paintItems(graphics);
      }
        // The warning blinks in mode 5 after a miss in a mission while a retry remains, unless
        // action 2's countdown is at 8 or more.
        if (mode == 5 && closeGrade > 1 && engine.actionState <= 13 && retries > 0) {
           if (activeItem != 2 || helpCountdown < 8) {
             engine.drawImageClipped(graphics, warningImage, 72, 31, 32, 24, (animFrame % 2) * 32, 0, 0);
           }
        }else if (mode == 9) {
                // In mode 9 the two warning frames alternate with retryTicks' parity.
                if (retryTicks % 2 == 0) {
                  engine.drawImageClipped(graphics, warningImage, 68, 36, 43, 33,  22 , 24, 0);
                }else {
                  engine.drawImageClipped(graphics, warningImage, 77, 32, 22, 32, 0, 24, 0);
                }
        }
      // The top 2 rows of the HUD are redrawn on every call.
      engine.drawImageClipped(graphics, hudBar, 0, 162, 176, 2, 0, 0, 0);

      if (comboImage == null) {
        comboImage = engine.loadImage("combo.png");
        }
      if (engine.actionState == STATE_MISSION_PLAY || engine.actionState == STATE_MISSION_OVER) {
        // Three digits with leading zeros suppressed, where highestDigit is the highest digit drawn.
        // 105 draws three digits, 42 two and 7 one; 1000 or more shows only the last three digits.
        // Digits sit 11 pixels apart, with the hundreds at x 112. At 20 the badge is drawn instead.
        if (missionCombo >= 1 && missionCombo != 20) {
          engine.drawImageClipped(graphics, comboImage, 145, 145, 33, 17, 0,                           10, 0);
          digits[2] = ((missionCombo % 1000) / 100);
          if (digits[2] == 0) {
            highestDigit = 1;
          }else{
            highestDigit = 2;
          }
          digits[1] = ((missionCombo % 100) / 10);
          if (digits[1] == 0 && highestDigit == 1) {
            highestDigit = 0;
          }
          digits[0] = (missionCombo % 10);
          for ( index = 2; index > -1; index--) {
            if (index <= highestDigit) {
              engine.drawImageClipped(graphics, comboImage, 134 - index * 11, 147, 11, 12, 11 *
                                      digits[index], 0, 0);
            }
            digits[index] = 0;
          }
      }else{
          // The 20-combo badge grows over an eight-frame cycle: widths 4, 10, 17 and 25, then 31
          // for frames 4 to 6, and nothing on frame 7. Its label is drawn on every frame.
          if (missionCombo == 20) {
              if (animFrame % 8 == 0) {
                engine.drawImageClipped(graphics, comboImage, 143, 141, 4, 5, 82, 15, 0);
              }else if (animFrame % 8 == 1) {
                engine.drawImageClipped(graphics, comboImage, 143, 141, 10, 11, 82, 15, 0);
              }else if (animFrame % 8 == 2) {
                engine.drawImageClipped(graphics, comboImage, 143, 141, 17, 11, 82, 15, 0);
              }else if (animFrame % 8 == 3) {
                engine.drawImageClipped(graphics, comboImage, 143, 141,25, 11, 82, 15, 0);
              }else if (animFrame % 8 <= 6) {
                engine.drawImageClipped(graphics, comboImage, 143,141, 31, 11, 82, 15, 0);
              }
                engine.drawImageClipped(graphics, comboImage, 144, 147, 49, 15, 33, 12, 0);
            }
          }
      }else{
        if (engine.actionState == STATE_ENDLESS_PLAY || engine.actionState == STATE_ENDLESS_OVER) {
          // comboCount never exceeds 10, so inside this branch the tens digit is 0 and one digit
          // is drawn at x 134.
          if (comboCount >= 1 && comboCount < 10) {
            engine.drawImageClipped(graphics, comboImage, 145, 145, 33, 17, 0,
            10, 0);
            digits[1] = ((comboCount % 100) / 10);
            if (digits[1] == 0) {
              highestDigit = 0;
            }else{
              highestDigit = 1;
            }
            digits[0] = (comboCount % 10);
            for ( index = 1; index > -1; index--) {
              if (index <= highestDigit) {
                engine.drawImageClipped(graphics, comboImage, 134 - index * 11, 147, 11, 12, 11 *
                                        digits[index], 0, 0);
              }
              digits[index] = 0;
            }
          }else{
            if (comboCount == 10) {
              if (animFrame % 8 == 0) {
                engine.drawImageClipped(graphics, comboImage, 143, 141, 4, 5, 82, 15, 0);
              }else if (animFrame % 8 == 1) {
                engine.drawImageClipped(graphics, comboImage, 143, 141, 10, 11, 82, 15, 0);
              }else if (animFrame % 8 == 2) {
                engine.drawImageClipped(graphics, comboImage, 143, 141, 17, 11, 82, 15, 0);
              }else if (animFrame % 8 == 3) {
                engine.drawImageClipped(graphics, comboImage, 143, 141, 25, 11, 82, 15, 0);
              }else if (animFrame % 8 <= 6) {
                engine.drawImageClipped(graphics, comboImage, 143, 141,31, 11, 82, 15, 0);
              }
              engine.drawImageClipped(graphics, comboImage, 144, 147, 49, 15, 33, 12, 0);
              }
          }
        }
      }
     if (digits != null) {
         digits = null;
        }
    }

    /**
     * Draws the item or effect for engine.actionState 12 or 15 and advances its stage counters.
     * Calling it twice in one frame runs the animation twice as fast.
     */
    public void paintItems(Graphics g) {
        // 道具・スキル等の描画
        int i = 0;
        int drawX = 0; // 描画先X座標
        int drawY = 0; // 描画先Y座標
        int imgX = 0; // ブロック切り抜きX座標
        int imgY = 0; // ブロック切り抜きY座標
        int imgWidth = 0; // ブロック切り抜き幅
        int imgHeight = 0; // ブロック切り抜き高さ

        final String ITEM_IMAGE_SRC[] = { // 道具画像
            "item_event.png", "item_help.png", "item_power.png",
                  "item_puls.png", "item_hp.png"};

        final String EFFECT_IMAGE_SRC[] = { // 効果画像
            "ef_01.png", "ef_02.png", "ef_03.png",
                  "ef_04.png", "ef_05.png", "ef_06.png",
                  "ef_07.png", "ef_08.png"};

        // In missions an offered bonus is drawn as an icon. Otherwise the running item advances
        // one stage and is drawn.
        if (engine.actionState == STATE_MISSION_PLAY) {
            // helpCountdown is a countdown advanced once per paint. When it reaches 0, the current
            // action ends by clearing activeItem.
            if (helpCountdown != 0) {
                if (--helpCountdown == 0) {
                    activeItem = 0;
                }
            }
            if (bonusKind != 0) {
                if (bonusKind > 5) {
                    i = bonusKind - 6;
                } else {
                    i = bonusKind;
                }
                // The sheet for the offered item is loaded once: ITEM_IMAGE_SRC[bonusKind - 1] for
                // kinds 1 to 5 and item_icon.png for 6 and up.
                if (itemImage == null) {
                    itemImage = engine.loadImage(bonusKind > 5 ? "item_icon.png" : ITEM_IMAGE_SRC[i - 1]); // 道具画像
                }
                switch (bonusKind) {
                case 0x01:
                    imgWidth = 8;
                    imgHeight = 11;
                    imgX = imgWidth * (animFrame % 2);
                    imgY = 0;
                    engine.drawImageClipped(g, itemImage, 84, 151,
                            imgWidth, imgHeight, imgX, imgY, 0);
                    break;
                case 0x02:
                    imgWidth = 14;
                    imgHeight = 14 - 2 * (animFrame % 2);
                    imgX = 28;
                    imgY = 15 * (animFrame % 2);
                    engine.drawImageClipped(g, itemImage, 82, 92 + 2 * (animFrame % 2) + 56,
                            imgWidth, imgHeight, imgX, imgY, 0);
                    break;
                case 0x03:
                    if (animFrame % 2 != 0) {
                        imgWidth = 13;
                        imgHeight = 9;
                        imgX = 15;
                        imgY = 0;
                        engine.drawImageClipped(g, itemImage, 82, 151, imgWidth, imgHeight, imgX, imgY, 0);
                    } else {
                        imgWidth = 15;
                        imgHeight = 11;
                        imgX = 0;
                        imgY = 0;
                        engine.drawImageClipped(g, itemImage, 81, 150, imgWidth, imgHeight, imgX, imgY, 0);
                    }
                    break;
                case 0x04:
                    if (animFrame % 2 != 0) {
                        imgWidth = 10;
                        imgHeight = 10;
                        imgX = 18;
                        imgY = 15;
                        engine.drawImageClipped(g, itemImage, 83, 152, imgWidth, imgHeight, imgX, imgY, 0);
                    } else {
                        imgWidth = 10;
                        imgHeight = 10;
                        imgX = 18;
                        imgY = 25;
                        engine.drawImageClipped(g, itemImage, 83, 152, imgWidth, imgHeight, imgX, imgY, 0);
                    }
                    break;
                case 0x05:
                    imgWidth = 15;
                    imgHeight = 11;
                    imgX = 0;
                    imgY = 0;
                    engine.drawImageClipped(g, itemImage, 81, 94 - animFrame % 2 + 56, imgWidth, imgHeight, imgX, imgY, 0);
                    break;
                // Offered effects 6 and up take column bonusKind - 6 of item_icon.png, so
                // bonusKind 9 uses source x 36.
                default:
                    i = bonusKind - 6;
                    imgWidth = 12;
                    imgHeight = 12;
                    imgX = 12 * i;
                    imgY = 0;
                    engine.drawImageClipped(g, itemImage, 82, 94 - animFrame % 2 + 56, imgWidth, imgHeight, imgX, imgY, 0);
                } // switch
            } else if (activeItem != 0) {
                // 演出段階を進め、効果画像の切り替え時は画像を読み直す
                if (itemStageEnd != 0 && itemStageEnd > itemStage && extraDominoes == 0) {
                    itemStage += 1;
                    // Effects release their sheet on entering stages 1 and 2, so the load below
                    // moves from item_icon.png to effect_icon.png and then to the effect's own
                    // sheet. Items 1 to 5 keep one sheet for every stage.
                    if (activeItem >= 6) {
                        if (1 <= itemStage && itemStage <= 2) {
                            if (itemImage != null) {
                                itemImage = null;
                            }
                        }
                    }
                }

                // Items (activeItem 1..5) index ITEM_IMAGE_SRC from 1. Effects (6..13) index the
                // eight EFFECT_IMAGE_SRC entries from 6.
                if (itemImage == null && activeItem <= 5) {
                    itemImage = engine.loadImage(ITEM_IMAGE_SRC[activeItem - 1]);
                } else if (itemImage == null && activeItem >= 6) {
                    if (itemStage == 0) {
                        itemImage = engine.loadImage("item_icon.png");
                    } else if (itemStage == 1) {
                        itemImage = engine.loadImage("effect_icon.png");
                    } else {
                        itemImage = engine.loadImage(EFFECT_IMAGE_SRC[activeItem - 6]);
                    }
                }

                switch (activeItem) {
                case 0x01:
                    // eventId is re-rolled to 1 to 4 on every paint of action 1, so it is nonzero
                    // from then on.
                    eventId = (byte) nextRandom(4, 1);
                    imgWidth = 8;
                    imgHeight = 11;
                    imgX = imgWidth * (animFrame % 2);
                    imgY = 0;
                    // Action 1 rises 5 pixels per stage, at y 145, 140 and 135. Its fourth stage
                    // draws nothing.
                    if (itemStage == 0) {
                        engine.drawImageClipped(g, itemImage, 84, 151, imgWidth, imgHeight, imgX, imgY, 0);
                    } else if (itemStage == 1) {
                        engine.drawImageClipped(g, itemImage, 68, 145, 44, 17, 16, 0, 0);
                    } else if (itemStage == 2) {
                        engine.drawImageClipped(g, itemImage, 68, 140, 44, 17, 16, 0, 0);
                    } else if (itemStage == 3) {
                        engine.drawImageClipped(g, itemImage, 68, 135, 44, 17, 16, 0, 0);
                    }
                    break;
                case 0x02:
                    // For action 2, helpCountdown drives the sequence. Values 79..74 are the opening
                    // frames, values above 6 repeat a six-frame loop (a fixed pose in mode 0x0b),
                    // and 6..1 are the closing frames. At 0 the idle icon or stage pose is shown.
                    if (helpCountdown == 0) {
                        if (itemStage == 0) {
                            engine.drawImageClipped(g, itemImage, 82, 92 + 2 * (animFrame % 2) + 56, 14, 14 - 2 * (animFrame % 2), 28, 15 * (animFrame % 2), 0);
                        } else {
                            engine.drawImageClipped(g, itemImage, 76, 136, 28, 22, 0, 0, 0);
                        }
                    } else if (helpCountdown == 79) {
                        engine.drawImageClipped(g, itemImage, 107, 104, 33, 25, 80, 0, 0);
                    } else if (helpCountdown == 78) {
                        engine.drawImageClipped(g, itemImage, 57, 104, 35, 25, 45, 0, 0);
                    } else if (helpCountdown == 77) {
                        engine.drawImageClipped(g, itemImage, 57, 104, 33, 25, 80, 0, 0);
                    } else if (helpCountdown == 76) {
                        engine.drawImageClipped(g, itemImage, 57, 125, 22, 6, 66, 38, 0);
                        engine.drawImageClipped(g, itemImage, 51, 101, 23, 17, 42, 25, 0);
                    } else if (helpCountdown == 75) {
                        engine.drawImageClipped(g, itemImage, 77, 126, 22, 6, 66, 38, 0);
                        engine.drawImageClipped(g, itemImage, 45, 128, 29, 13, 65, 25, 0);
                    } else if (helpCountdown == 74) {
                        engine.drawImageClipped(g, itemImage, 109, 126, 22, 6, 66, 38, 0);
                        engine.drawImageClipped(g, itemImage, 48, 120, 19, 21, 94, 25, 0);
                    } else if (helpCountdown > 6) {
                        if (mode == 0x0b) {
                            engine.drawImageClipped(g, itemImage, 41, 123, 20, 19, 40, 42, 0);
                        } else {
                            // The loop pose is chosen by helpCountdown % 6: 2 and 5 draw the same
                            // frame at two offsets, 1 and 3 draw one pose, and 0 and 4 draw
                            // another.
                            if (helpCountdown % 6 == 2) {
                                engine.drawImageClipped(g, itemImage, 48, 120, 19, 21, 94, 25, 0);
                            } else if (helpCountdown % 6 == 1 || helpCountdown % 6 == 3) {
                                engine.drawImageClipped(g, itemImage, 46, 121, 20, 19, 0, 28, 0);
                            } else if (helpCountdown % 6 == 0 || helpCountdown % 6 == 4) {
                                engine.drawImageClipped(g, itemImage, 44, 120, 20, 20, 20, 28, 0);
                            } else {
                                engine.drawImageClipped(g, itemImage, 43, 118, 19, 21, 94, 25, 0);
                            }
                        }
                    } else if (helpCountdown == 6) {
                        engine.drawImageClipped(g, itemImage, 41, 132, 29, 13, 65, 25, 0);
                    } else if (helpCountdown == 5) {
                        engine.drawImageClipped(g, itemImage, 109, 126, 22, 6, 66, 38, 0);
                        engine.drawImageClipped(g, itemImage, 48, 120, 19, 21, 94, 25, 0);
                    } else if (helpCountdown == 4) {
                        engine.drawImageClipped(g, itemImage, 57, 126, 22, 6, 66, 38, 0);
                        engine.drawImageClipped(g, itemImage, 50, 101, 23, 17, 60, 44, 0);
                    } else if (helpCountdown == 3) {
                        engine.drawImageClipped(g, itemImage, 57, 129, 22, 6, 66, 38, 0);
                        engine.drawImageClipped(g, itemImage, 50, 120, 29, 13, 83, 46, 0);
                    } else if (helpCountdown == 2) {
                        engine.drawImageClipped(g, itemImage, 87, 129, 22, 6, 66, 38, 0);
                        engine.drawImageClipped(g, itemImage, 80, 120, 29, 13, 83, 46, 0);
                    } else if (helpCountdown == 1) {
                        engine.drawImageClipped(g, itemImage, 107, 129, 22, 6, 66, 38, 0);
                        engine.drawImageClipped(g, itemImage, 100, 120, 29, 13, 83, 46, 0);
                    }
                    break;
                case 0x03:
                    if (itemStage == 0) {
                        if (animFrame % 2 != 0) {
                            engine.drawImageClipped(g, itemImage, 82, 151, 13, 9, 15, 0, 0);
                        } else {
                            engine.drawImageClipped(g, itemImage, 81, 150, 15, 11, 0, 0, 0);
                        }
                    } else if (itemStage == 1) {
                        // Item 3 adds a retry on each paint spent in its stage 1.
                        retries++;
                        engine.drawImageClipped(g, itemImage, 77, 143, 23, 19, 0, 11, 0);
                    } else if (itemStage == 2) {
                        engine.drawImageClipped(g, itemImage, 77, 143, 23, 19, 0, 11, 0);
                    }
                    break;
                // Action 4 flashes between two frames for stages 1 to 4 and shows a larger frame
                // at stage 5.
                case 0x04:
                    if (itemStage == 0) {
                        if (animFrame % 2 != 0) {
                            engine.drawImageClipped(g, itemImage, 83, 152, 10, 10, 18, 15, 0);
                        } else {
                            engine.drawImageClipped(g, itemImage, 83, 152, 10, 10, 18, 25, 0);
                        }
                    } else if (itemStage == 1 || itemStage == 3) {
                        engine.drawImageClipped(g, itemImage, 83, 147, 10, 10, 33, 0, 0);
                    } else if (itemStage == 2 || itemStage == 4) {
                        engine.drawImageClipped(g, itemImage, 83, 147, 10, 10, 33, 10, 0);
                    } else if (itemStage == 5) {
                        engine.drawImageClipped(g, itemImage, 79, 143, 17, 17, 28, 20, 0);
                    }
                    break;
                case 0x05:
                    // Action 5 rises through three frames, at y 139, 133 and 129.
                    if (itemStage == 0) {
                        engine.drawImageClipped(g, itemImage, 81, 94 - animFrame % 2 + 56, 15, 11, 0, 0, 0);
                    } else if (itemStage == 1) {
                        engine.drawImageClipped(g, itemImage, 79, 139, 21, 21, 16, 0, 0);
                    } else if (itemStage == 2) {
                        engine.drawImageClipped(g, itemImage, 79, 133, 21, 19, 37, 0, 0);
                    } else if (itemStage == 3) {
                        engine.drawImageClipped(g, itemImage, 79, 129, 21, 18, 58, 0, 0);
                    }
                    break;
                default:
                    i = activeItem - 6;
                    if (itemStage == 0) {
                        engine.drawImageClipped(g, itemImage, 82, 94 - animFrame % 2 + 56, 12, 12, 12 * i, 0, 0);
                    } else if (itemStage == 1) {
                        // effect_icon is a grid four icons wide of 20-pixel cells. For example,
                        // activeItem 11 gives index 5, which is column 1, row 1, source (20, 20).
                        engine.drawImageClipped(g, itemImage, 78, 131, 20, 20, (activeItem - 6) % 4 * 20, (activeItem - 6) / 4 * 20, 0);
                    } else if (itemStage > 1 && itemStage < itemStageEnd) {
                        // 効果ごとに10段階分の描画情報を持つテーブルから取得
                        drawX = effectXTable[i * 10 + itemStage - 2];
                        drawY = effectYTable[i * 10 + itemStage - 2] + 44;
                        imgWidth = effectWidthTable[i * 10 + itemStage - 2];
                        imgHeight = effectHeightTable[i * 10 + itemStage - 2];
                        imgX = effectSrcXTable[i * 10 + itemStage - 2];
                        imgY = effectSrcYTable[i * 10 + itemStage - 2];
                        engine.drawImageClipped(g, itemImage, drawX, drawY, imgWidth, imgHeight, imgX, imgY, 0);
                    }
                } // switch
            }
        } else if (engine.actionState == STATE_ENDLESS_PLAY) {
            // Endless offers use column bonusKind - 1 of item_icon.png, which setupStage loads
            // when it makes the offer.
            if (bonusKind != 0) {
                i = bonusKind - 1;
                imgWidth = 12;
                imgHeight = 12;
                imgX = 12 * i;
                imgY = 0;
                engine.drawImageClipped(g, itemImage, 82, 94 - animFrame % 2 + 56, imgWidth, imgHeight, imgX, imgY, 0);
            } else if (activeItem != 0) {
                // In this state, drawing happens only on a paint where the stage advances. When
                // itemStage reaches itemStageEnd, the action is reset to idle instead.
                if (itemStageEnd != 0 && itemStageEnd > itemStage && extraDominoes == 0) {
                    itemStage += 1;
                    // itemStage is at least 1 after the increment, so stages 1 and 2 always reload
                    // their sheet and later stages keep the effect sheet.
                    if (1 <= itemStage && itemStage <= 2) {
                        if (itemImage != null) {
                            itemImage = null;
                        }
                    }
                    if (itemImage == null) {
                        if (itemStage == 0) {
                            itemImage = engine.loadImage("item_icon.png");
                        } else if (itemStage == 1) {
                            itemImage = engine.loadImage("effect_icon.png");
                        } else {
                            itemImage = engine.loadImage(EFFECT_IMAGE_SRC[activeItem - 1]);
                        }
                    }

                    if (itemStage == 0) {
                        // imgX first holds the zero-based icon index, then becomes its pixel
                        // offset. For example, activeItem 3 gives 24.
                        imgX = activeItem - 1;
                        imgWidth = 12;
                        imgHeight = 12;
                        imgX = 12 * imgX;
                        imgY = 0;
                        engine.drawImageClipped(g, itemImage, 82, 94 - animFrame % 2 + 56, imgWidth, imgHeight, imgX, imgY, 0);
                    } else if (itemStage == 1) {
                        imgWidth = 20;
                        imgHeight = 20;
                        imgX = (activeItem - 1) % 4 * imgWidth;
                        imgY = (activeItem - 1) / 4 * imgHeight;
                        engine.drawImageClipped(g, itemImage, 78, 131, imgWidth, imgHeight, imgX, imgY, 0);
                    } else if (itemStage > 1 && itemStage < itemStageEnd) {
                        // Same ten-per-effect layout as in state 12, but the row here is
                        // activeItem - 1 because this state numbers its effects from 1.
                        drawX = effectXTable[(activeItem - 1) * 10 + itemStage - 2];
                        drawY = effectYTable[(activeItem - 1) * 10 + itemStage - 2] + 44;
                        imgWidth = effectWidthTable[(activeItem - 1) * 10 + itemStage - 2];
                        imgHeight = effectHeightTable[(activeItem - 1) * 10 + itemStage - 2];
                        imgX = effectSrcXTable[(activeItem - 1) * 10 + itemStage - 2];
                        imgY = effectSrcYTable[(activeItem - 1) * 10 + itemStage - 2];
                        engine.drawImageClipped(g, itemImage, drawX, drawY, imgWidth, imgHeight, imgX, imgY, 0);
                    }
                } else if (itemStageEnd <= itemStage) {
                    itemStage = 0;
                    itemStageEnd = 0;
                    activeItem = 0;
                }
            }
        }
    }

    /**
     * Draws the slide sequence for the current slideTick, then advances slideTick by one.
     */
    public void paintSlide(Graphics g) {
        // 経過フレームに応じたスライド演出の描画
        int i = 0;
        // Day slides (animFrame below 500) use the plane with a second sprite; night slides draw
        // everything from slideImages[0].
        if (animFrame < 500) {
            if (slideTick <= 19) {
                // Diagonal entry: at slideTick 0 the sprite is at (-26, 45), and at slideTick 19
                // it is at (126, -31).
                engine.drawImageClipped(g, slideImages[0], -26 + 8 * slideTick, 18 - 4 * slideTick + 27, 43, 31, 43 * (animFrame % 2), 0, 0);
            }
            // Kind 1 assembles eight pieces along the diagonal; any other kind draws one large
            // frame.
            if (slideKind == 1) {
                if (slideTick >= 4 && slideTick <= 17) {
                    // Up to eight pieces run along the diagonal, one more each tick from
                    // slideTick 4. Piece i has settled into its fixed spot once i <= slideTick -
                    // 9 and is still moving while i >= slideTick - 8. The larger frame marks the
                    // piece just arriving. For example, at slideTick 10, pieces 0 and 1 are
                    // settled and pieces 2..6 are moving.
                    for (i = 0; i <= slideTick - 4; i++) {
                        if (i < 8) {
                            if (i <= slideTick - 9) {
                                if (i == 0) {
                                    engine.drawImageClipped(g, slideImages[1], 1, 58, 12, 12, 0, 0, 0);
                                } else if (i == 1) {
                                    engine.drawImageClipped(g, slideImages[1], 14, 53, 11, 12, 12, 0, 0);
                                } else if (i == 2) {
                                    engine.drawImageClipped(g, slideImages[1], 24, 49, 4, 12, 23, 0, 0);
                                } else if (i == 3) {
                                    engine.drawImageClipped(g, slideImages[1], 28, 45, 4, 12, 27, 0, 0);
                                } else if (i == 4) {
                                    engine.drawImageClipped(g, slideImages[1], 32, 42, 12, 12, 31, 0, 0);
                                } else if (i == 5) {
                                    engine.drawImageClipped(g, slideImages[1], 44, 36, 11, 12, 43, 0, 0);
                                } else if (i == 6) {
                                    engine.drawImageClipped(g, slideImages[1], 54, 32, 4, 12, 54, 0, 0);
                                } else if (i == 7) {
                                    engine.drawImageClipped(g, slideImages[1], 58, 28, 4, 12, 58, 0, 0);
                                }
                            }
                            if (i >= slideTick -8) {
                                engine.drawImageClipped(g, slideImages[1], -1 + 8 * i, 30 - 4 * i + 27, 14, 13, 62, 0, 0);
                            }
                            if (i == slideTick - 8 || i == slideTick - 9) {
                                engine.drawImageClipped(g, slideImages[1], -6 + 8 * i, 27 - 4 * i + 27, 21, 19, 62, 13, 0);
                            }
                        }
                    }
                } else if (slideTick < 24 && slideTick > 17) {
                    if (slideTick % 2 == 0) {
                        engine.drawImageClipped(g, slideImages[1], 1, 59, 12, 12, 0, 0, 0);
                        engine.drawImageClipped(g, slideImages[1], 10, 52, 11, 12, 12, 0, 0);
                        engine.drawImageClipped(g, slideImages[1], 20, 51, 4, 12, 23, 0, 0);
                        engine.drawImageClipped(g, slideImages[1], 28, 46, 4, 12, 27, 0, 0);
                        engine.drawImageClipped(g, slideImages[1], 36, 41, 12, 12, 31, 0, 0);
                        engine.drawImageClipped(g, slideImages[1], 48, 35, 11, 12, 43, 0, 0);
                        engine.drawImageClipped(g, slideImages[1], 58, 33, 4, 12, 54, 0, 0);
                        engine.drawImageClipped(g, slideImages[1], 70, 29, 4, 12, 58, 0, 0);
                    } else {
                        engine.drawImageClipped(g, slideImages[1], 1, 58, 12, 12, 0, 0, 0);
                        engine.drawImageClipped(g, slideImages[1], 10, 53, 11, 12, 12, 0, 0);
                        engine.drawImageClipped(g, slideImages[1], 20, 49, 4, 12, 23, 0, 0);
                        engine.drawImageClipped(g, slideImages[1], 28, 45, 4, 12, 27, 0, 0);
                        engine.drawImageClipped(g, slideImages[1], 36, 42, 12, 12, 31, 0, 0);
                        engine.drawImageClipped(g, slideImages[1], 48, 36, 11, 12, 43, 0, 0);
                        engine.drawImageClipped(g, slideImages[1], 58, 32, 4, 12, 54, 0, 0);
                        engine.drawImageClipped(g, slideImages[1], 70, 28, 4, 12, 58, 0, 0);
                    }
                } else if (slideTick == 24) {
                    engine.drawImageClipped(g, slideImages[1], 1, 58, 12, 12, 0, 13, 0);
                    engine.drawImageClipped(g, slideImages[1], 10, 53, 11, 12, 12, 13, 0);
                    engine.drawImageClipped(g, slideImages[1], 20, 49, 4, 12, 23, 13, 0);
                    engine.drawImageClipped(g, slideImages[1], 28, 45, 4, 12, 27, 13, 0);
                    engine.drawImageClipped(g, slideImages[1], 36, 42, 12, 12, 31, 13, 0);
                    engine.drawImageClipped(g, slideImages[1], 48, 36, 11, 12, 43, 13, 0);
                    engine.drawImageClipped(g, slideImages[1], 58, 32, 4, 12, 54, 13, 0);
                    engine.drawImageClipped(g, slideImages[1], 70, 28, 4, 12, 58, 13, 0);
                } else if (slideTick == 25) {
                    engine.drawImageClipped(g, slideImages[1], 1, 58, 12, 12, 0, 25, 0);
                    engine.drawImageClipped(g, slideImages[1], 10, 53, 11, 12, 12, 25, 0);
                    engine.drawImageClipped(g, slideImages[1], 20, 49, 4, 12, 23, 25, 0);
                    engine.drawImageClipped(g, slideImages[1], 28, 45, 4, 12, 27, 25, 0);
                    engine.drawImageClipped(g, slideImages[1], 36, 42, 12, 12, 31, 25, 0);
                    engine.drawImageClipped(g, slideImages[1], 48, 36, 11, 12, 43, 25, 0);
                    engine.drawImageClipped(g, slideImages[1], 58, 32, 4, 12, 54, 25, 0);
                    engine.drawImageClipped(g, slideImages[1], 70, 28, 4, 12, 58, 25, 0);
                }
            } else if (slideTick <= 29 && slideTick >= 3) {
                if (animFrame % 2 == 0) {
                    engine.drawImageClipped(g, slideImages[1], -67 + 8 * (slideTick - 3), 29 - 4 * (slideTick - 3) + 27, 69, 46, 0, 0, 0);
                } else {
                    engine.drawImageClipped(g, slideImages[1], -61 + 8 * (slideTick - 3), 29 - 4 * (slideTick - 3) + 27, 63, 44, 72, 0, 0);
                }
            }
        } else {
            // The night figure moves 2 pixels right and 1 up per tick until tick 92, one before
            // its slideEnd of 93.
            if (slideTick <= 92) {
                engine.drawImageClipped(g, slideImages[0], -45 + 2 * slideTick, 17 - slideTick + 27, 52, 48, 0, 28, 0);
            }
            if (slideKind == 1) {
                // Night kind 1 adds two more layers that move with the figure. The lower one
                // alternates source rows 76 and 100 by tick parity.
                engine.drawImageClipped(g, slideImages[0], -38 + 2 * slideTick, 2 - slideTick + 27, 40, 28, 0, 0, 0);
                engine.drawImageClipped(g, slideImages[0], -30 + 2 * slideTick, 12 - slideTick + 27, 58, 24, 0, 76 + 24 * (slideTick % 2), 0);
            }
        }

        // slideTick stops at 150. drawBackdrop ends the slide when slideTick equals slideEnd (26,
        // 30 or 93).
        if (slideTick < 150) {
            // slideTick is the per-paint step counter for every position in this method.
            slideTick++;
        }
    }

    /**
     * Splits value into decimal digits for display and records the highest nonzero digit in
     * topDigit.
     */
    public void splitDigits(int value) {
        // 表示数値の桁分割処理
        topDigit = 0;
        // All eight slots are cleared, so digits left over from a longer number never show.
        digitValues[0] = 0;
        digitValues[1] = 0;
        digitValues[2] = 0;
        digitValues[3] = 0;
        digitValues[4] = 0;
        digitValues[5] = 0;
        digitValues[6] = 0;
        digitValues[7] = 0;
        // Only the last eight digits are kept, since the top place is taken modulo 100000000.
        digitValues[7] = value % 100000000 / 10000000;
        if (digitValues[7] == 0) {
            // topDigit ends as the index of the highest nonzero digit, not the digit count. Each
            // step lowers it only if every higher digit was also zero. For example, 305 gives
            // topDigit 2, 12345 gives 4, and any value 0..9 gives 0.
            topDigit = 6;
        } else {
            topDigit = 7;
        }
        digitValues[6] = value % 10000000 / 1000000;
        if (digitValues[6] == 0 && topDigit == 6) {
            topDigit = 5;
        }
        digitValues[5] = value % 1000000 / 100000;
        if (digitValues[5] == 0 && topDigit == 5) {
            topDigit = 4;
        }
        digitValues[4] = value % 100000 / 10000;
        if (digitValues[4] == 0 && topDigit == 4) {
            topDigit = 3;
        }
        digitValues[3] = value % 10000 / 1000;
        if (digitValues[3] == 0 && topDigit == 3) {
            topDigit = 2;
        }
        digitValues[2] = value % 1000 / 100;
        if (digitValues[2] == 0 && topDigit == 2) {
            topDigit = 1;
        }
        digitValues[1] = value % 100 / 10;
        if (digitValues[1] == 0 && topDigit == 1) {
            topDigit = 0;
        }
        digitValues[0] = value % 10;
    }

    /**
     * Prepares the next stage: releases stage images, pushes heldDominoType onto the queue, picks
     * event sprites, resets per-stage counters and rolls the stage item.
     */
    public void setupStage(Graphics g) {
        // Item sheets indexed by bonusKind - 1 for the offered mission items 1 to 5.
        String[] itemNames = {
            "item_event.png",
            "item_help.png",
            "item_power.png",
            "item_puls.png",
            "item_hp.png"
        };
        // Free images not needed for the next stage
        if (heldDominoImage != null) heldDominoImage = null;
        // The item image survives while helpCountdown is nonzero, so an item still animating keeps its
        // sprite; activeItem is kept under the same rule further down.
        if (itemImage != null && helpCountdown == 0) itemImage = null;
        // The score pop-up and board images are released, and drawScorePopup reloads them when it
        // needs them.
        if (engine.pointSmallImage != null) engine.pointSmallImage = null;
        if (engine.pointBigImage != null) engine.pointBigImage = null;
        if (pointImage != null) pointImage = null;
        if (boardImage != null) boardImage = null;
        if (numberImage != null) numberImage = null;
        // Shift upcoming piece queue
        blockTypes[8] = blockTypes[7];
        blockTypes[7] = blockTypes[6];
        blockTypes[6] = blockTypes[5];
        blockTypes[5] = blockTypes[4];
        blockTypes[4] = blockTypes[3];
        blockTypes[3] = blockTypes[2];
        blockTypes[2] = blockTypes[1];
        blockTypes[1] = blockTypes[0];
        blockTypes[0] = heldDominoType;
        // Load the event sprites depending on progress
        if (powerGrade == 0 && closeGrade == 0 && animFrame <= 470 && slideKind == 0) {
            if (slideImages[0] != null) slideImages[0] = null;
            if (slideImages[1] != null) slideImages[1] = null;
            slideTick = 0;
            // slideKind also selects the sprite pair below; the byte cast keeps only the low 8
            // bits before widening to short.
            slideKind = (byte)nextRandom(1, 1);
            if (slideImages[0] == null) slideImages[0] = engine.loadImage("plane.png");
            if (slideKind == 1) {
                // slideEnd is 26 for the cheer sprite, 30 for the gogo sprite and 93 for the night
                // slide.
                slideEnd = 26;
                if (slideImages[1] == null) slideImages[1] = engine.loadImage("cheer.png");
            } else {
                slideEnd = 30;
                if (slideImages[1] == null) slideImages[1] = engine.loadImage("gogo.png");
            }
        } else if (powerGrade == 0 && closeGrade == 0 && animFrame > 500 && animFrame <= 940 && slideKind == 0) {
            if (slideImages[0] != null) slideImages[0] = null;
            if (slideImages[1] != null) slideImages[1] = null;
            slideTick = 0;
            slideKind = (byte)nextRandom(1, 1);
            slideEnd = 93;
            if (slideImages[0] == null) slideImages[0] = engine.loadImage("prince.png");
        }
        // Reset play area
        bonusPoints = 0;
        retryTicks = 0;
        itemStage = 0;
        itemStageEnd = 0;
        if (helpCountdown == 0) {
            activeItem = 0;
        }
        powerCharging = 0;
        idleTicks = 0;
        mode = 1;
        animationStep = 100;
        powerOverrun = 0;
        barOffset = 0;
        powerGrade = 0;
        closeGrade = 0;
        closeOverrun = 0;
        closeOffset = 0;
        // A new coin type from 0 to 3 and a bar type of 0 or 1.
        heldDominoType = (byte)nextRandom(4, 0);
        barType = (byte)nextRandom(2, 0);
        // In state 15 the first nextRandom argument for barType grows from 2 to 3 once placedCount
        // reaches 20, and to 4 once the two-part counter total reaches 40. Inside the first branch
        // counterValues[1] is below 1, so only placedCount decides the inner test.
        if (engine.actionState == STATE_ENDLESS_PLAY) {
            if (counterValues[0] < 40 && counterValues[1] < 1) {
                if (placedCount >= 20 || counterValues[1] >= 1) {
                    barType = (byte)nextRandom(3, 0);
                }
            } else {
                barType = (byte)nextRandom(4, 0);
            }
        }
        popupEnd = 5;
        popupStage = 0;
        batchLeft = 0;
        extraDominoes = 0;
        batchLeft = 0;
        batchRowTick = 0;
        altPhase = 0;
        // Roll the item for this stage by action state
        if (engine.actionState == STATE_MISSION_PLAY) {
            // One-time event item. It needs eventId 0, placedCount at least half of stageTarget (stageTarget 30 gives
            // placedCount 15), nothing in bonusKind or activeItem, and eventItemReady 1. Clearing eventItemReady keeps it
            // from firing again until eventItemReady is 1 again.
            if (eventId == 0 && placedCount >= stageTarget / 2 && bonusKind == 0 && activeItem == 0 && eventItemReady == 1) {
                eventItemReady = 0;
                bonusKind = 1;
                if (itemImage == null) itemImage = engine.loadImage("item_event.png");
            } else if (bonusKind == 0 && activeItem == 0) {
                // roll is 0 to 99. Kind 4 covers 0-1, 3 covers 2-4, 2 covers 5-8, 5 covers 9-14, 6
                // covers 15-16, 7 covers 17-19 and 8 covers 20-23. Kind 9 covers 24-28, 10 covers
                // 29-34, 11 covers 35-58, and 59-99 give none. So 59 turns in 100 offer something,
                // and a third of those offers are kind 11.
                byte roll = (byte)nextRandom(100, 0);
                if      (roll <  2) bonusKind = 4;
                else if (roll <  5) bonusKind = 3;
                else if (roll <  9) bonusKind = 2;
                else if (roll < 15) bonusKind = 5;
                else if (roll < 17) bonusKind = 6;
                else if (roll < 20) bonusKind = 7;
                else if (roll < 24) bonusKind = 8;
                else if (roll < 29) bonusKind = 9;
                else if (roll < 35) bonusKind = 10;
                else if (roll < 42) bonusKind = 11;
                else if (roll < 50) bonusKind = 11;
                else if (roll < 59) bonusKind = 11;
                else bonusKind = 0;
                // Items 1 to 5 load their own sheet and effects share item_icon.png. A sheet
                // already loaded is kept.
                if (itemImage == null && bonusKind != 0 && bonusKind < 6) {
                    itemImage = engine.loadImage(itemNames[bonusKind - 1]);
                } else if (itemImage == null && bonusKind != 0) {
                    itemImage = engine.loadImage("item_icon.png");
                }
            }
        } else if (engine.actionState == STATE_ENDLESS_PLAY) {
            // State 15 clears the grant every stage, so the roll below always happens.
            bonusKind = 0;
            activeItem = 0;
            if (bonusKind == 0) {
                // roll2 is 0 to 109. Kinds 1 to 8 take bands of 2, 3, 4, 5, 6, 7, 8 and 9 values,
                // so 44 turns in 110 offer something.
                byte roll2 = (byte)nextRandom(110, 0);
                if      (roll2 <  2) bonusKind = 1;
                else if (roll2 <  5) bonusKind = 2;
                else if (roll2 <  9) bonusKind = 3;
                else if (roll2 < 14) bonusKind = 4;
                else if (roll2 < 20) bonusKind = 5;
                else if (roll2 < 27) bonusKind = 6;
                else if (roll2 < 35) bonusKind = 7;
                else if (roll2 < 44) bonusKind = 8;
                else bonusKind = 0;
                if (itemImage == null && bonusKind != 0) {
                    itemImage = engine.loadImage("item_icon.png");
                }
            }
        }
    }

    /**
     * Advances a multi-row drop by one call. extraDominoes rows are handled in batches of at most
     * 9, one per queue slot. Each row takes two calls: the first refills one emptied queue slot,
     * the second counts the row.
     */
    public void advanceExtraDominoes() {
        if (engine.actionState == STATE_MISSION_PLAY) {
            if (extraDominoes != 0) {
                if (batchLeft == 0) {
                    // Starting a batch. For non-negative placedCount, altPhase is 1 when placedCount is even
                    // and 2 when it is odd.
                    altPhase = placedCount % 2 + 1;
                    // Clamp so the drop stops at row stageTarget - 1. Example: stageTarget 20, placedCount 15 and
                    // extraDominoes 8 give 4.
                    if (placedCount + extraDominoes > stageTarget - 1) {
                        extraDominoes = stageTarget - 1 - placedCount;
                    }
                    if (extraDominoes <= 0) {
                        extraDominoes = 0;
                        batchLeft = 0;
                    } else if (extraDominoes > 9) {
                        batchLeft = 9;
                    } else {
                        batchLeft = extraDominoes;
                    }
                    // With n rows in the batch, old slots 0 to 8 - n move up to slots n to 8, and
                    // the held coin goes to slot n - 1. Slots 0 to n - 2 and the held coin become
                    // empty, so the rows refill exactly n places.
                    if (batchLeft == 9) {
                        // A full batch keeps only heldDominoType, moved into slot 8; every other slot
                        // becomes empty.
                        blockTypes[8] = heldDominoType; blockTypes[7] = 100; blockTypes[6] = 100; blockTypes[5] = 100; blockTypes[4] = 100; blockTypes[3] = 100; blockTypes[2] = 100; blockTypes[1] = 100; blockTypes[0] = 100; heldDominoType = 100;
                    } else if (batchLeft == 8) {
                        blockTypes[8] = blockTypes[0]; blockTypes[7] = heldDominoType;
                        blockTypes[6] = 100; blockTypes[5] = 100; blockTypes[4] = 100; blockTypes[3] = 100; blockTypes[2] = 100; blockTypes[1] = 100; blockTypes[0] = 100; heldDominoType = 100;
                    } else if (batchLeft == 7) {
                        blockTypes[8] = blockTypes[1]; blockTypes[7] = blockTypes[0]; blockTypes[6] = heldDominoType;
                        blockTypes[5] = 100; blockTypes[4] = 100; blockTypes[3] = 100; blockTypes[2] = 100; blockTypes[1] = 100; blockTypes[0] = 100; heldDominoType = 100;
                    } else if (batchLeft == 6) {
                        blockTypes[8] = blockTypes[2]; blockTypes[7] = blockTypes[1]; blockTypes[6] = blockTypes[0]; blockTypes[5] = heldDominoType;
                        blockTypes[4] = 100; blockTypes[3] = 100; blockTypes[2] = 100; blockTypes[1] = 100; blockTypes[0] = 100; heldDominoType = 100;
                    } else if (batchLeft == 5) {
                        blockTypes[8] = blockTypes[3]; blockTypes[7] = blockTypes[2]; blockTypes[6] = blockTypes[1]; blockTypes[5] = blockTypes[0]; blockTypes[4] = heldDominoType;
                        blockTypes[3] = 100; blockTypes[2] = 100; blockTypes[1] = 100; blockTypes[0] = 100; heldDominoType = 100;
                    } else if (batchLeft == 4) {
                        blockTypes[8] = blockTypes[4]; blockTypes[7] = blockTypes[3]; blockTypes[6] = blockTypes[2]; blockTypes[5] = blockTypes[1]; blockTypes[4] = blockTypes[0]; blockTypes[3] = heldDominoType;
                        blockTypes[2] = 100; blockTypes[1] = 100; blockTypes[0] = 100; heldDominoType = 100;
                    } else if (batchLeft == 3) {
                        // Example: old slots 0-5 move to 3-8 and heldDominoType goes to slot 2. Slots
                        // 0, 1 and heldDominoType are emptied, to be refilled one per row.
                        blockTypes[8] = blockTypes[5]; blockTypes[7] = blockTypes[4]; blockTypes[6] = blockTypes[3]; blockTypes[5] = blockTypes[2]; blockTypes[4] = blockTypes[1]; blockTypes[3] = blockTypes[0]; blockTypes[2] = heldDominoType;
                        blockTypes[1] = 100; blockTypes[0] = 100; heldDominoType = 100;
                    } else if (batchLeft == 2) {
                        blockTypes[8] = blockTypes[6]; blockTypes[7] = blockTypes[5]; blockTypes[6] = blockTypes[4]; blockTypes[5] = blockTypes[3]; blockTypes[4] = blockTypes[2]; blockTypes[3] = blockTypes[1]; blockTypes[2] = blockTypes[0]; blockTypes[1] = heldDominoType;
                        blockTypes[0] = 100; heldDominoType = 100;
                    } else if (batchLeft == 1) {
                        blockTypes[8] = blockTypes[7]; blockTypes[7] = blockTypes[6]; blockTypes[6] = blockTypes[5]; blockTypes[5] = blockTypes[4]; blockTypes[4] = blockTypes[3]; blockTypes[3] = blockTypes[2]; blockTypes[2] = blockTypes[1]; blockTypes[1] = blockTypes[0]; blockTypes[0] = heldDominoType;
                        heldDominoType = 100;
                    }
                } else {
                    // Tick 1 of a row refills the highest slot still empty. With batchLeft 3 the
                    // rows fill slot 1, then slot 0, then heldDominoType, so the queue is full again
                    // when the batch ends.
                    batchRowTick++;
                    if (batchRowTick == 1) {
                        if (batchLeft - 2 >= 0) {
                            // Refills take types 0 to 3, and the batch's last row refills
                            // heldDominoType.
                            blockTypes[batchLeft - 2] = (byte)nextRandom(4, 0);
                        } else if (batchLeft == 1) {
                            heldDominoType = (byte)nextRandom(4, 0);
                        }
                    }
                    if (batchRowTick >= 2) {
                        // The bonus grows by one each row. Starting from missionCombo 0, three
                        // rows add 1 + 2 + 3 = 6 to bonusPoints.
                        missionCombo++;
                        bonusPoints += missionCombo;
                        batchRowTick = 0;
                        batchLeft--;
                        extraDominoes--;
                        // Each dropped row counts as one mission placement.
                        placedCount++;
                    }
                }
            }
        } else if (engine.actionState == STATE_ENDLESS_PLAY && extraDominoes != 0) {
            if (batchLeft == 0) {
                // placedCount is not advanced in this state, so altPhase is the same for every batch of
                // a drop.
                altPhase = placedCount % 2 + 1;
                // Endless drops are not clamped. Each row adds one to the two-part counter instead
                // of to placedCount.
                if (extraDominoes > 9) {
                    batchLeft = 9;
                } else {
                    batchLeft = extraDominoes;
                }
                if (batchLeft == 9) {
                    blockTypes[8] = heldDominoType; blockTypes[7] = 100; blockTypes[6] = 100; blockTypes[5] = 100; blockTypes[4] = 100; blockTypes[3] = 100; blockTypes[2] = 100; blockTypes[1] = 100; blockTypes[0] = 100; heldDominoType = 100;
                } else if (batchLeft == 8) {
                    blockTypes[8] = blockTypes[0]; blockTypes[7] = heldDominoType;
                    blockTypes[6] = 100; blockTypes[5] = 100; blockTypes[4] = 100; blockTypes[3] = 100; blockTypes[2] = 100; blockTypes[1] = 100; blockTypes[0] = 100; heldDominoType = 100;
                } else if (batchLeft == 7) {
                    blockTypes[8] = blockTypes[1]; blockTypes[7] = blockTypes[0]; blockTypes[6] = heldDominoType;
                    blockTypes[5] = 100; blockTypes[4] = 100; blockTypes[3] = 100; blockTypes[2] = 100; blockTypes[1] = 100; blockTypes[0] = 100; heldDominoType = 100;
                } else if (batchLeft == 6) {
                    blockTypes[8] = blockTypes[2]; blockTypes[7] = blockTypes[1]; blockTypes[6] = blockTypes[0]; blockTypes[5] = heldDominoType;
                    blockTypes[4] = 100; blockTypes[3] = 100; blockTypes[2] = 100; blockTypes[1] = 100; blockTypes[0] = 100; heldDominoType = 100;
                } else if (batchLeft == 5) {
                    blockTypes[8] = blockTypes[3]; blockTypes[7] = blockTypes[2]; blockTypes[6] = blockTypes[1]; blockTypes[5] = blockTypes[0]; blockTypes[4] = heldDominoType;
                    blockTypes[3] = 100; blockTypes[2] = 100; blockTypes[1] = 100; blockTypes[0] = 100; heldDominoType = 100;
                } else if (batchLeft == 4) {
                    blockTypes[8] = blockTypes[4]; blockTypes[7] = blockTypes[3]; blockTypes[6] = blockTypes[2]; blockTypes[5] = blockTypes[1]; blockTypes[4] = blockTypes[0]; blockTypes[3] = heldDominoType;
                    blockTypes[2] = 100; blockTypes[1] = 100; blockTypes[0] = 100; heldDominoType = 100;
                } else if (batchLeft == 3) {
                    blockTypes[8] = blockTypes[5]; blockTypes[7] = blockTypes[4]; blockTypes[6] = blockTypes[3]; blockTypes[5] = blockTypes[2]; blockTypes[4] = blockTypes[1]; blockTypes[3] = blockTypes[0]; blockTypes[2] = heldDominoType;
                    blockTypes[1] = 100; blockTypes[0] = 100; heldDominoType = 100;
                } else if (batchLeft == 2) {
                    blockTypes[8] = blockTypes[6]; blockTypes[7] = blockTypes[5]; blockTypes[6] = blockTypes[4]; blockTypes[5] = blockTypes[3]; blockTypes[4] = blockTypes[2]; blockTypes[3] = blockTypes[1]; blockTypes[2] = blockTypes[0]; blockTypes[1] = heldDominoType;
                    blockTypes[0] = 100; heldDominoType = 100;
                } else if (batchLeft == 1) {
                    blockTypes[8] = blockTypes[7]; blockTypes[7] = blockTypes[6]; blockTypes[6] = blockTypes[5]; blockTypes[5] = blockTypes[4]; blockTypes[4] = blockTypes[3]; blockTypes[3] = blockTypes[2]; blockTypes[2] = blockTypes[1]; blockTypes[1] = blockTypes[0]; blockTypes[0] = heldDominoType;
                    heldDominoType = 100;
                }
            } else {
                batchRowTick++;
                if (batchRowTick == 1) {
                    if (batchLeft - 2 >= 0) {
                        blockTypes[batchLeft - 2] = (byte)nextRandom(4, 0);
                    } else if (batchLeft == 1) {
                        heldDominoType = (byte)nextRandom(4, 0);
                    }
                }
                if (batchRowTick >= 2) {
                    batchRowTick = 0;
                    batchLeft--;
                    extraDominoes--;
                    counterValues[0]++;
                    // carry into the high counter
                    if (counterValues[0] >= 100000) {
                        counterValues[1]++;
                        counterValues[0] = 0;
                    }
                }
            }
        }
    }

    /**
     * Draws the pause menu: six entries (cursor 0-5) when savedAction is 12, otherwise five (0-4).
     * gameMenuImage is loaded here on demand and dropped when the menu is left, so it is reloaded on
     * the next visit.
     */
    public void drawMenu(Graphics g) {
        engine.keyUnhandled = false;
        if (gameMenuImage == null) {
            gameMenuImage = engine.loadImage("gamemenu.png");
        }
        // Clears to black, two rows taller than the screen.
        engine.fillColorRect(g, 0, 0, engine.screenWidth, engine.screenHeight + 2, 0, 0, 0);
        if (engine.savedAction == STATE_MISSION_PLAY) {
            engine.drawImageClipped(g, gameMenuImage, 0, 0, 176, 220, 0, 0, 0);
            // The mission menu's highlight bar sits at y 59 + 18 * cursor (cursor 2 gives 95), and
            // the selected label is drawn at a fixed spot for each cursor value.
            engine.drawImageClipped(g, gameMenuImage, 18 + 17, 54 + 18 * engine.menuCursor + 5, 106, 15, 0, 220, 0);
            if (engine.menuCursor == 0) {
                engine.drawImageClipped(g, gameMenuImage, 63, 43 + 14 + 4, 49, 13, 109, 220, 0);
            } else if (engine.menuCursor == 1) {
                engine.drawImageClipped(g, gameMenuImage, 63, 43 + 32 + 4, 49, 13, 0, 235, 0);
            } else if (engine.menuCursor == 2) {
                engine.drawImageClipped(g, gameMenuImage, 63, 97, 49, 13, 51, 235, 0);
            } else if (engine.menuCursor == 3) {
                engine.drawImageClipped(g, gameMenuImage, 63, 115, 49, 13, 104, 235, 0);
            } else if (engine.menuCursor == 4) {
                engine.drawImageClipped(g, gameMenuImage, 63, 133, 49, 13, 0, 249, 0);
            } else if (engine.menuCursor == 5) {
                engine.drawImageClipped(g, gameMenuImage, 63, 151, 49, 13, 56, 249, 0);
            }
        } else {
            engine.drawImageClipped(g, gameMenuImage, 0, 0, 176, 220, 0, 0, 0);
            // clear panel interior
            g.setColor(0xffffff);
            // The five-entry layout whitens the panel, copies parts of gamemenu.png back over it,
            // and then places the highlight at y 68 + 18 * cursor.
            g.fillRect(18 + 25, 27 + 27, 90, 111);
            engine.drawImageClipped(g, gameMenuImage, 18 + 25, 27 + 41, 90, 72, 18 + 25, 32 + 27, 0);
            engine.drawImageClipped(g, gameMenuImage, 18 + 25, 86 + 54, 90, 16, 18 + 25, 149, 0);
            engine.drawImageClipped(g, gameMenuImage, 18 + 17, 63 + 18 * engine.menuCursor + 5, 106, 15, 0, 220, 0);
            if (engine.menuCursor == 0) {
                engine.drawImageClipped(g, gameMenuImage, 63, 43 + 27, 49, 13, 109, 220, 0);
            } else if (engine.menuCursor == 1) {
                engine.drawImageClipped(g, gameMenuImage, 63, 43 + 45, 49, 13, 0, 235, 0);
            } else if (engine.menuCursor == 2) {
                engine.drawImageClipped(g, gameMenuImage, 63, 43 + 63, 49, 13, 51, 235, 0);
            } else if (engine.menuCursor == 3) {
                engine.drawImageClipped(g, gameMenuImage, 63, 43 + 81, 49, 13, 104, 235, 0);
            } else if (engine.menuCursor == 4) {
                engine.drawImageClipped(g, gameMenuImage, 63, 43 + 99, 49, 13, 56, 249, 0);
            }
        }
        // While subMode is 1, lastScreen is set to 100 on every draw.
        if (engine.subMode == 1) {
            engine.lastScreen = MainCanvas.SCREEN_DIALOG;
        }
    }

    /**
     * Handles keys on the pause menu. Up and down move the cursor, with a sound, only while
     * subMode is 0. Select or the left soft key runs the chosen entry, and any other key sets
     * keyUnhandled.
     */
    public void handleMenuKey(int key) {
        engine.keyUnhandled = false;
        // Up wraps from 0 to the last entry: 5 in the mission menu, 4 otherwise.
        if (key == MainCanvas.KEY_UP) {
            // Move cursor up
            if (engine.subMode == 0) {
                engine.stopMusic();
                engine.playMusic(2, 1);
                if (engine.menuCursor == 0) {
                    if (engine.savedAction == STATE_MISSION_PLAY) {
                        engine.menuCursor = 5;
                    } else {
                        engine.menuCursor = 4;
                    }
                } else {
                    engine.menuCursor--;
                }
            }
        } else if (key == MainCanvas.KEY_DOWN) {
            // Move cursor down
            if (engine.subMode == 0) {
                engine.stopMusic();
                engine.playMusic(2, 1);
                // Down wraps to 0 after 5 in the mission menu, and after 4 when savedAction is the
                // endless play state.
                if (engine.menuCursor == 5 && engine.savedAction == STATE_MISSION_PLAY) {
                    engine.menuCursor = 0;
                } else if (engine.menuCursor == 4 && engine.savedAction == STATE_ENDLESS_PLAY) {
                    engine.menuCursor = 0;
                } else {
                    engine.menuCursor++;
                }
            }
        } else if (key == MainCanvas.KEY_FIRE || key == MainCanvas.KEY_LEFT_SOFT) {
            // Confirm selection
            if (engine.savedAction == STATE_MISSION_PLAY) {
                if (engine.subMode == 0) {
                    switch (engine.menuCursor) {
                        // Mission entries are 0 wallet, 1 resume, 2 help, 3 sound, 4 save and 5
                        // exit. The other list has no save entry, so exit is at 4.
                        case 0:
                            // prevScreen and lastScreen are set to the game screen so that
                            // handleWalletKey returns to this menu rather than to the shop.
                            engine.prevScreen = MainCanvas.SCREEN_GAME;
                            engine.lastScreen = MainCanvas.SCREEN_GAME;
                            engine.actionState = STATE_WALLET;
                            break;
                        case 1:
                            // Resume returns to savedAction. gameMenuImage is dropped because
                            // drawMenu reloads it when it is null.
                            engine.subMode = 0;
                            if (gameMenuImage != null) {
                                gameMenuImage = null;
                            }
                            engine.actionState = engine.savedAction;
                            engine.backgroundDrawn = 0;
                            break;
                        case 2:
                            if (gameMenuImage != null) {
                                gameMenuImage = null;
                            }
                            engine.helpPage = 0;
                            engine.helpItemIndex = 0;
                            engine.fadeStep = 0;
                            engine.prepareHelpPage();
                            break;
                        case 3:
                            if (gameMenuImage != null) {
                                gameMenuImage = null;
                            }
                            engine.fadeStep = 0;
                            engine.setScreen(MainCanvas.SCREEN_SOUND);
                            break;
                        case 4:
                            engine.saveGame();
                            engine.dialogType = 24;
                            // The save message shows next, and any key returns to this menu
                            // through handleKeyEvent.
                            engine.actionState = STATE_SAVE_MESSAGE;
                            break;
                        case 5:
                            // Exit drops every stage image reference listed here before screen 3.
                            // The slideImages array itself is kept and only its entries are
                            // cleared. The cursor is reset to 0 for the next visit.
                            if (gameMenuImage != null) {
                                gameMenuImage = null;
                            }
                            if (engine.pointSmallImage != null) engine.pointSmallImage = null;
                            if (engine.pointBigImage != null) engine.pointBigImage = null;
                            if (stageImage != null) stageImage = null;
                            if (warningImage != null) warningImage = null;
                            if (backImage != null) backImage = null;
                            if (limitLineImage != null) limitLineImage = null;
                            if (powerImage != null) powerImage = null;
                            if (menuTextImage != null) menuTextImage = null;
                            if (gaugeImage != null) gaugeImage = null;
                            if (hudBar != null) hudBar = null;
                            if (characterImage != null) characterImage = null;
                            if (heldDominoImage != null) heldDominoImage = null;
                            if (dominoOverImage != null) dominoOverImage = null;
                            if (dominoStandImage != null) dominoStandImage = null;
                            if (skyImage != null) skyImage = null;
                            if (cloudImage != null) cloudImage = null;
                            if (slideImages[0] != null) slideImages[0] = null;
                            if (slideImages[1] != null) slideImages[1] = null;
                            if (itemImage != null) itemImage = null;
                            if (pointImage != null) pointImage = null;
                            engine.menuCursor = 0;
                            engine.fadeStep = 0;
                            engine.setScreen(MainCanvas.SCREEN_MAIN_MENU);
                            break;
                        default:
                            break;
                    }
                } else {
                    // With subMode nonzero, confirming only clears it.
                    engine.subMode = 0;
                }
            } else {
                switch (engine.menuCursor) {
                    case 0:
                        engine.actionState = STATE_WALLET;
                        break;
                    case 1:
                        engine.subMode = 0;
                        if (gameMenuImage != null) {
                            gameMenuImage = null;
                        }
                        engine.actionState = engine.savedAction;
                        engine.backgroundDrawn = 0;
                        break;
                    case 2:
                        if (gameMenuImage != null) {
                            gameMenuImage = null;
                        }
                        engine.helpPage = 0;
                        engine.helpItemIndex = 0;
                        engine.fadeStep = 0;
                        engine.prepareHelpPage();
                        break;
                    case 3:
                        engine.fadeStep = 0;
                        engine.setScreen(MainCanvas.SCREEN_SOUND);
                        break;
                    case 4:
                        if (gameMenuImage != null) {
                            gameMenuImage = null;
                        }
                        if (engine.pointSmallImage != null) engine.pointSmallImage = null;
                        if (engine.pointBigImage != null) engine.pointBigImage = null;
                        if (stageImage != null) stageImage = null;
                        if (warningImage != null) warningImage = null;
                        if (backImage != null) backImage = null;
                        if (limitLineImage != null) limitLineImage = null;
                        if (powerImage != null) powerImage = null;
                        if (menuTextImage != null) menuTextImage = null;
                        if (gaugeImage != null) gaugeImage = null;
                        if (hudBar != null) hudBar = null;
                        if (characterImage != null) characterImage = null;
                        if (heldDominoImage != null) heldDominoImage = null;
                        if (dominoOverImage != null) dominoOverImage = null;
                        if (dominoStandImage != null) dominoStandImage = null;
                        if (skyImage != null) skyImage = null;
                        if (cloudImage != null) cloudImage = null;
                        if (slideImages[0] != null) slideImages[0] = null;
                        if (slideImages[1] != null) slideImages[1] = null;
                        if (itemImage != null) itemImage = null;
                        if (pointImage != null) pointImage = null;
                        engine.menuCursor = 0;
                        engine.fadeStep = 0;
                        engine.setScreen(MainCanvas.SCREEN_MAIN_MENU);
                        break;
                    default:
                        break;
                }
            }
        } else {
            engine.keyUnhandled = true;
        }
    }
	
	/**
	 * Draws money as three readouts, each under its own icon with a divider below it: money[0]
	 * with up to eight digits, then money[1] and money[2] with two each.
	 */
	public void paintWallet(Graphics g)
	{
		int highestDigit;
		int digits[] = new int[8];
		engine.keyUnhandled = false;
		
		if (engine.shopResultImage == null) {
			engine.shopResultImage = engine.loadImage("shop_result.png");
		}
		
		if(gameMenuImage == null) {
			gameMenuImage = engine.loadImage("gamemenu.png");
		}
		
		// 배경 그림
		engine.drawImageClipped(g, gameMenuImage, 0, 0, 176, 220, 0, 0, 0);	

		// 흰색 분석 부분 그림
		g.setColor(0xffffff);
		
		// A white panel covering x 43 to 132 and y 54 to 164.
		g.fillRect(43, 54, 133-43 , 165-54);
		
		// heading
		engine.drawImageClipped(g, engine.shopResultImage, 10	+23, 63, 110, 12, 0, 5+9, 0);
		// unit icon of money[0]
		engine.drawImageClipped(g, engine.shopResultImage, 22+25, 76+7 , 11, 13, 70, 76, 0);
		
		// 가장 높은 0이 아닌 자리까지만 숫자를 그림
		digits[7] = (money[0] % 100000000) / 10000000;
		
		// highestDigit ends as the index of the highest nonzero digit among the last eight of money[0],
		// never below 0, so a value of 0 still draws one digit; e.g. 305 gives highestDigit = 2.
		if (digits[7] == 0) {
			highestDigit = 6;
		} else {
			highestDigit = 7;
		}
		
		digits[6] = (money[0] % 10000000) / 1000000;
		
		if (digits[6] == 0 && highestDigit == 6) {
			highestDigit = 5;
		}
		
		digits[5] = (money[0] % 1000000) / 100000;
		
		if (digits[5] == 0 && highestDigit == 5) {
			highestDigit = 4;
		}
		
		digits[4] = (money[0] % 100000) / 10000;
		
		if (digits[4] == 0 && highestDigit == 4) {
			highestDigit = 3;
		}
		
		digits[3] = (money[0] % 10000) / 1000;
		
		if (digits[3] == 0 && highestDigit == 3) {
			highestDigit = 2;
		}
		
		digits[2] = (money[0] % 1000) / 100;
		
		if (digits[2] == 0 && highestDigit == 2) {
			highestDigit = 1;
		}
		
		digits[1] = (money[0] % 100) / 10;
		
		if (digits[1] == 0 && highestDigit == 1) {
			highestDigit = 0;
		}
		
		digits[0] = money[0] % 10;
		
		for (int i = 7; i > -1; --i) {
			
			if (i <= highestDigit){
				
			// money[0] digits
			engine.drawImageClipped(g, engine.shopResultImage, 92-i *6+28, 84, 7, 9, 7*digits[i], 73, 0);
			}
			digits[i] = 0;
		}
		
		// divider
		engine.drawImageClipped(g, engine.shopResultImage, 12+34, 98, 82, 1, 0, 36, 0);
		
		// unit icon of money[1]
		engine.drawImageClipped(g, engine.shopResultImage, 22+25, 76+31, 12, 13, 82, 76, 0);
		digits[1] = (money[1] % 100) / 10;
		
		// Only two digits of money[1] are shown; the tens digit is skipped when it is zero.
		if (digits[1] == 0) {
			highestDigit = 0;
		} else {
			highestDigit = 1;
		}
		
		digits[0] = money[1] % 10;
		
		for (int i = 1; i > -1; --i) {
			if (i <= highestDigit)
			// money[1] digits
			engine.drawImageClipped(g, engine.shopResultImage, 92-i *6 +28, 108, 7, 9, 7*digits[i], 82, 0);
			digits[i] = 0;
		}
		
		// divider
		engine.drawImageClipped(g, engine.shopResultImage, 12+34, 98+24, 82, 1, 0, 36, 0);
		

	// unit icon of money[2]
	engine.drawImageClipped(g, engine.shopResultImage, 22+25, 76+55, 12, 13, 94, 76, 0);
		// money[2] uses glyph row 91 and sits one pixel further right than money[1].
		digits[1] = (money[2] % 100) / 10;
		if (digits[1] == 0) {
			highestDigit = 0;
		} else {
			highestDigit = 1;
		}
		
		digits[0] = money[2] % 10;
		
		for (int i = 1; i > -1; --i) {
			if (i <= highestDigit)
			engine.drawImageClipped(g, engine.shopResultImage,  93-i *6 +28, 132, 7, 9, 7*digits[i], 91, 0);
			digits[i] = 0;
		}
		
		// divider
		engine.drawImageClipped(g, engine.shopResultImage, 12+34, 98+48, 82, 1, 0, 36, 0);
	}

	/**
	 * Select or the left soft key leaves the wallet. It goes back to the shop item screen when
	 * lastScreen is that screen, keeping shopResultImage; otherwise it goes to the pause menu and
	 * releases shopResultImage. Other keys set keyUnhandled.
	 */
	public void handleWalletKey(int key)                                  
	{
		if (key == MainCanvas.KEY_FIRE || key == MainCanvas.KEY_LEFT_SOFT) {
		
				if(engine.lastScreen == MainCanvas.SCREEN_SHOP_ITEMS)
				{
					engine.currentScreen = MainCanvas.SCREEN_SHOP_ITEMS;
					return;
					}
			
			engine.actionState = STATE_PAUSE_MENU;
			
			  // Dropped here so paintWallet loads it again the next time it runs.
			  if (engine.shopResultImage != null) {
					engine.shopResultImage = null;
				}
		}
		else {
			engine.keyUnhandled = true;
				return;
		}
	}

	/**
	 * Returns a value from min to min + bound - 1. The remainder lies strictly between -bound and
	 * bound, so flipping its sign is enough even for Integer.MIN_VALUE. nextRandom(4, 4) gives 4
	 * to 7, nextRandom(1, 1) always gives 1, and a bound of 0 throws ArithmeticException.
	 */
	public int nextRandom(int bound, int min) {
		int val = random.nextInt() % bound;
		if (val < 0) {
			val *= -1;
		}
		return val + min;
	}}
