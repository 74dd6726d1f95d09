/*
 * Plays one round of a card-matching minigame, keeping its data in a shared GameCanvas object and
 * drawing through MainCanvas helpers. newGame deals the symbols, resets the counters and switches
 * the engine to STATE_MEMORY_PLAY. During play, handlePlayKey turns cards and moves the cursor,
 * while drawPlaying paints a frame, moves each turned card on one state, compares pairs and at the
 * end switches to STATE_MEMORY_WON or STATE_MEMORY_LOST. drawResult then paints the final board
 * under a won or lost panel, and handleResultKey saves, releases the images and arrays, and moves
 * to STATE_MISSION_LOADING. The constructor must run before newGame, because newGame writes into
 * the arrays it allocates.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Runs a memory game of 12 cards in a 4 by 3 grid. cardSymbols holds each card's symbol, cardStates
 * its display state, and turnedCards the 1-based indexes of the up to two cards turned this turn,
 * with 0 meaning an empty slot.
 */
class BoardCanvas extends Canvas
{
  /**
   * Supplies the image loading, drawing, music, saving and action-state fields shared with the
   * rest of the program.
   */
  private MainCanvas engine;
  /**
   * Holds the board arrays, cursor, countdown, energy and images that every method here reads and
   * writes.
   */
  private GameCanvas state;

  /**
   * The card and turn arrays are allocated only here in this class, and handleResultKey drops them
   * again.
   */
  public BoardCanvas(final MainCanvas engine, final GameCanvas state)
  {
    // The engine reference is stored before any method can use it for images or action states.
    super();    this.engine = engine;
    this.state = state;
    this.state.turnedCards  = new int[2] ;
    this.state.cardSymbols    = new int[12];
    this.state.cardStates    = new int[12];
  }

  /**
   * Draws nothing itself. The board is drawn by drawPlaying and drawResult, which take the
   * Graphics from their caller.
   */
  public void paint(Graphics g)
  {
  }

  /**
   * Must run after the constructor, because it writes into the arrays allocated there.
   */
  public void newGame()
  {
    byte   symbol;
    int    count       =  0;

    engine.keyUnhandled = false;

    // Images are loaded only when missing, so a new round after an earlier one reuses those
    // already loaded.
    if(state.bonusImage == null){ state.bonusImage = engine.loadImage("bonus.png"); }
    if(state.powerImage == null){ state.powerImage = engine.loadImage("power.png"); }
    if(engine.menuBackImage == null){ engine.menuBackImage = engine.loadImage("menu_back.png"); }
    // Clearing every symbol to 0 is needed before dealing, because the deal loop treats 0 as an
    // unfilled card.
    for(int i = 0; i < 12; i++ )
    {
      state.cardSymbols[i] = 0;
      state.cardStates[i] = 0;
    }
    state.turnedCards[0] = 0;
    state.turnedCards[1] = 0;

    // Deal the cards: a symbol is redrawn while it already lies on two cards
    for(int i = 0;i < 12; i++)
    {
      count = 0;
      // count is reset only when a symbol is redrawn, so it counts the matches of the current
      // symbol across all 12 cards. Example: if 3 already lies on cards 0 and 2, drawing 3 for
      // card 5 gives count 2 and forces a redraw.
      symbol = (byte)state.nextRandom(6, 1);
      while(state.cardSymbols[i] == 0)
      {
        for(int j = 0; j < 12; j++)
        {
          if (state.cardSymbols[j] == symbol)
          {
            count++;
          }
        }
        if(count > 1)
        {
          count = 0;
          symbol = (byte)state.nextRandom(6, 1);
        }
        else
        {
          state.cardSymbols[i] = symbol;
        }
      }
    }

    // memoryTimeLeft is the countdown, lowered by one on each playing frame. With stageIndex = 2 it
    // starts at 640.
    state.memoryTimeLeft = 700 - state.stageIndex * 30;

    state.cursorColumn = 0;
    state.cursorRow = 0;
    state.pairsFound = 0;
    state.animationTick = 0;
    state.memoryStarted = false;
    // savedAction is overwritten only when play is not already running, so calling newGame during
    // play keeps the action saved before it.
    if(engine.actionState != GameCanvas.STATE_MEMORY_PLAY)
    {
      engine.savedAction  = engine.actionState;
      engine.actionState = GameCanvas.STATE_MEMORY_PLAY;
    }
  }

  /**
   * Expected once per frame while STATE_MEMORY_PLAY is active. It paints first and advances the
   * card states afterwards, so each new state is seen on the following frame.
   */
  public void drawPlaying(Graphics g)
  {
    // These index turnedCards. The values stored there are card index + 1, so that 0 can mean an
    // empty slot.
    byte   FIRST_CARD    =  0;
    byte   SECOND_CARD      =  1;
    int    i           =  0;
    engine.keyUnhandled = false;

    // backgroundDrawn 0 asks for a full redraw of the screen. After the first frame it is set to 1, and
    // later frames repaint only the board area.
    if (engine.backgroundDrawn == 0)
    {
      g.setColor(0);
      g.fillRect(0, 0, 176, 220);
      engine.drawImageClipped(g, engine.menuBackImage, 0, 0, engine.menuBackImage.getWidth(), engine.menuBackImage.getHeight(), 0, 0, 0);
      // Draws the title strip only on a full redraw, because the partial repaint below does not
      // cover it.
      engine.drawImageClipped(g, state.bonusImage, 27+38, 7+0, 53, 13, 0, 33, 0);
    }
    else
    {
      engine.drawImageClipped(g, engine.menuBackImage, 34, 63, 108, 90, 34, 63, 0);
    }

    // Frame of the time bar, 100 by 5 pixels. The fill below is at most 98 pixels wide inside it.
    engine.drawImageClipped(g, state.bonusImage, 11+27, 187, 100, 5, 0, 27, 0);

    // The bar is scaled against 800 - stageIndex * 30, while the countdown starts 100 lower. With
    // stageIndex = 0 it starts 85 pixels wide and switches to the low, alternating style once
    // memoryTimeLeft falls below 266.
    if (state.memoryTimeLeft >= (800 - state.stageIndex * 30) / 3)
    {
      engine.fillColorRect(g, 12+27, 188, state.memoryTimeLeft * 98 / (800 - state.stageIndex * 30), 3, 127, 255, 0);
    }
    else
    {
      // Below the threshold, memoryTimeLeft drops by one per frame, so its parity swaps the bar
      // between orange and red on each frame.
      if (state.memoryTimeLeft % 2 == 0)
        engine.fillColorRect(g, 12+27, 191, state.memoryTimeLeft * 98 / (800 - state.stageIndex * 30), 3, 255, 127, 0);
      else
        engine.fillColorRect(g, 12+27, 191, state.memoryTimeLeft * 98 / (800 - state.stageIndex * 30), 3, 255, 0, 0);
    }
    // Card i sits in column i % 4 and row i / 4. Example: i = 5 gives column 1, row 1, with its
    // face-down image at x 62, y 95.
    for(i = 0; i < 12; i++)
    {
      // State 0 is face down, 1 and 8 draw a narrow edge-on card, and 2 to 7 show the symbol.
      if (state.cardStates[i] == 0)
        engine.drawImageClipped(g, state.bonusImage, 7 + 27 * (i % 4) + 28, 35 + 30 * (i / 4) + 30, 25, 25, 77, 0, 0);
      else if ((state.cardStates[i] == 1) || (state.cardStates[i] == 8))
        engine.drawImageClipped(g, state.bonusImage, 15 + 27 * (i % 4) + 28, 33 + 30 * (i / 4) + 30, 9, 29,  91, 96, 0);
      else if ((state.cardStates[i] >= 2) && (state.cardStates[i] <= 7))
      {
        // Symbol 6 comes from bonusImage, and the others come from a 23-pixel strip in powerImage.
        // For example, symbol 3 is taken from y 46.
        if (state.cardSymbols[i] != 6)
          engine.drawImageClipped(g, state.powerImage, 8 + 27 * (i % 4) + 28, 36 + 30 * (i / 4) + 30, 23, 23, 0, state.cardSymbols[i] * 23 - 23, 0);
        else
          engine.drawImageClipped(g, state.bonusImage, 8 + 27 * (i % 4) + 28, 36 + 30 * (i / 4) + 30, 23, 23, 54, 0, 0);
      }
      // States 3 and 5 draw the highlight frame, which makes a matched pair blink. State 4
      // suppresses the cursor frame as well, so the blink is not covered by it.
      if ((state.cardStates[i] == 3) || (state.cardStates[i] == 5))
        engine.drawImageClipped(g, state.bonusImage, 6 + 27 * (i % 4) + 28, 34 + 30 * (i / 4) + 30, 27, 27, 27, 0, 0);
      else
        if (i == state.cursorColumn + state.cursorRow * 4 && state.cardStates[i] != 4)
          engine.drawImageClipped(g, state.bonusImage, 6 + 27 * (i % 4) + 28, 34 + 30 * (i / 4) + 30, 27, 27, 0, 0, 0);
    }

    // Step the revealed cards on: matched ones blink (3..5) and stay open (6),
    // mismatched ones turn back (7, 8, then face down again)
    if (state.turnedCards[FIRST_CARD] > 0 && state.cardStates[state.turnedCards[FIRST_CARD] - 1] == 8)
    {
      state.cardStates[state.turnedCards[FIRST_CARD] - 1] = 0;
      state.turnedCards[FIRST_CARD] = 0;
    }
    else if (state.turnedCards[FIRST_CARD] > 0 && state.cardStates[state.turnedCards[FIRST_CARD] - 1] == 7)
    {
        state.cardStates[state.turnedCards[FIRST_CARD] - 1] = 8;
    }
    else if (state.turnedCards[FIRST_CARD] > 0 && state.cardStates[state.turnedCards[FIRST_CARD] - 1] == 3)
    {
        state.cardStates[state.turnedCards[FIRST_CARD] - 1] = 4;
    }
    else if (state.turnedCards[FIRST_CARD] > 0 && state.cardStates[state.turnedCards[FIRST_CARD] - 1] == 4)
    {
        state.cardStates[state.turnedCards[FIRST_CARD] - 1] = 5;
    }
    else if (state.turnedCards[FIRST_CARD] > 0 && state.cardStates[state.turnedCards[FIRST_CARD] - 1] == 5)
    {
        state.cardStates[state.turnedCards[FIRST_CARD] - 1] = 6;
        state.turnedCards[FIRST_CARD] = 0;
    }

    if (state.turnedCards[SECOND_CARD] > 0 && state.cardStates[state.turnedCards[SECOND_CARD] - 1] == 8)
    {
      state.cardStates[state.turnedCards[SECOND_CARD] - 1] = 0;
      state.turnedCards[SECOND_CARD] = 0;
    }
    else if (state.turnedCards[SECOND_CARD] > 0 && state.cardStates[state.turnedCards[SECOND_CARD] - 1] == 7)
    {
        state.cardStates[state.turnedCards[SECOND_CARD] - 1] = 8;
    }
    else if (state.turnedCards[SECOND_CARD] > 0 && state.cardStates[state.turnedCards[SECOND_CARD] - 1] == 3)
    {
        state.cardStates[state.turnedCards[SECOND_CARD] - 1] = 4;
    }
    else if (state.turnedCards[SECOND_CARD] > 0 && state.cardStates[state.turnedCards[SECOND_CARD] - 1] == 4)
    {
        state.cardStates[state.turnedCards[SECOND_CARD] - 1] = 5;
    }
    else if (state.turnedCards[SECOND_CARD] > 0 && state.cardStates[state.turnedCards[SECOND_CARD] - 1] == 5)
    {
      state.cardStates[state.turnedCards[SECOND_CARD] - 1] = 6;
      state.turnedCards[SECOND_CARD] = 0;
    }

    // Runs after the stepping above, so a pair only reaches 3 or 7 once both cards have spent a
    // frame in state 2. Both cards then show their symbols for at least one frame before they
    // blink or turn back.
    if (state.turnedCards[SECOND_CARD] > 0 && state.cardStates[state.turnedCards[FIRST_CARD] - 1] == 2 && state.cardStates[state.turnedCards[SECOND_CARD] - 1] == 2 && state.turnedCards[FIRST_CARD] > 0)
    {
      if (state.cardSymbols[state.turnedCards[FIRST_CARD] - 1] == state.cardSymbols[state.turnedCards[SECOND_CARD] - 1])
      {
        state.cardStates[state.turnedCards[FIRST_CARD] - 1] = 3;
        state.cardStates[state.turnedCards[SECOND_CARD]   - 1] = 3;
        // pairsFound counts matched pairs, so 6 means every pair is found.
        state.pairsFound++;
      }
      else
      {
        // A mismatch shows the symbols on the next frame (7), then the edge-on card (8), then face
        // down, and clears its slot. Once a slot is clear, handlePlayKey accepts input again.
        state.cardStates[state.turnedCards[FIRST_CARD] - 1] = 7;
        state.cardStates[state.turnedCards[SECOND_CARD]   - 1] = 7;
      }
    }

    // Cards turned this frame were drawn edge-on above. Moving them to 2 only now makes them face
    // up on the next frame.
    if (state.turnedCards[FIRST_CARD] > 0 && state.cardStates[state.turnedCards[FIRST_CARD] - 1] == 1)
      state.cardStates[state.turnedCards[FIRST_CARD] - 1] = 2;
    if (state.turnedCards[SECOND_CARD] > 0 && state.cardStates[state.turnedCards[SECOND_CARD] - 1] == 1)
      state.cardStates[state.turnedCards[SECOND_CARD] - 1] = 2;
    // Set before the win wait can return, so every later frame repaints only the board area.
    engine.backgroundDrawn = 1;
    if (state.pairsFound >= 6)
    {
      // Winning waits until both slots are empty, so the last pair finishes blinking. Returning
      // here also holds the countdown and leaves memoryStarted unchanged.
      if (state.turnedCards[FIRST_CARD] != 0 || state.turnedCards[SECOND_CARD] != 0)
        return;
      // The reward is capped at maxEnergy. Example: energy 95 with maxEnergy 100 gives 105, which
      // is cut to 100.
      state.energy = (byte) (state.energy + 10);
      if(state.energy > state.maxEnergy)
        state.energy = state.maxEnergy;
      engine.savedAction = engine.actionState;
      engine.actionState = GameCanvas.STATE_MEMORY_WON;
    }
    // A win stops the countdown. A countdown that reaches 0 switches to action 19.
    else if (state.memoryTimeLeft > 0)
    {
      state.memoryTimeLeft--;
    }
    else
    {
      engine.savedAction = engine.actionState;
      engine.actionState = GameCanvas.STATE_MEMORY_LOST;
    }
    // Reached on every frame except while a win waits for the last pair, so memoryStarted becomes
    // true after the first full frame.
    state.memoryStarted = true;
  }

  /**
   * Repaints the whole screen on every call, unlike drawPlaying, and leaves the card states
   * unchanged so the final board stays as it was.
   */
  public void drawResult(Graphics g)
  {
    int    i           =  0;
    engine.keyUnhandled = false;
    engine.drawImageClipped(g, engine.menuBackImage, 0, 0, engine.menuBackImage.getWidth(), engine.menuBackImage.getHeight(), 0, 0, 0);

    // Here states 1 and 9 draw the edge-on card and 2 to 8 show the symbol, unlike the ranges used
    // in drawPlaying.
    engine.drawImageClipped(g, state.bonusImage, 27+41, 7+2, 52, 13, 0, 33, 0);

    engine.drawImageClipped(g, state.bonusImage, 11+27, 187, 100, 5, 0, 27, 0);

    if (state.memoryTimeLeft >= (800 - state.stageIndex * 30) / 3)
      engine.fillColorRect(g, 12+27, 188, state.memoryTimeLeft * 98 / (800 - state.stageIndex * 30), 3, 127, 255, 0);
    else
    {
      if (state.memoryTimeLeft % 2 == 0)
        engine.fillColorRect(g, 12+27, 191, state.memoryTimeLeft * 98 / (800 - state.stageIndex * 30), 3, 255, 127, 0);
      else
        engine.fillColorRect(g, 12+27, 191, state.memoryTimeLeft * 98 / (800 - state.stageIndex * 30), 3, 255, 0, 0);
    }

    for (i = 0; i < 12; i++)
    {
      if (state.cardStates[i] == 0)
        engine.drawImageClipped(g, state.bonusImage, 7 + 27 * (i % 4) + 28, 35 + 30 * (i / 4) + 30, 25, 25, 77, 0, 0);
      else if((state.cardStates[i] == 1) || (state.cardStates[i] == 9))
        engine.drawImageClipped(g, state.bonusImage, 15 + 27 * (i % 4) + 28, 33 + 30 * (i / 4) + 30, 9, 29,  91, 96, 0);
      else if ((state.cardStates[i] >= 2) && (state.cardStates[i] <= 8))
      {
        if (state.cardSymbols[i] != 6)
          engine.drawImageClipped(g, state.powerImage, 8 + 27 * (i % 4) + 28, 36 + 30 * (i / 4) + 30, 23, 23, 0, state.cardSymbols[i] * 23 - 23, 0);
        else
          engine.drawImageClipped(g, state.bonusImage, 8 + 27 * (i % 4) + 28, 36 + 30 * (i / 4) + 30, 23, 23, 54, 0, 0);
      }

      if ((state.cardStates[i] == 3) || (state.cardStates[i] == 5))
        engine.drawImageClipped(g, state.bonusImage, 6 + 27 * (i % 4) + 28, 34 + 30 * (i / 4) + 30, 27, 27, 27, 0, 0);
      else
        if (i == state.cursorColumn + state.cursorRow * 4 && state.cardStates[i] != 4)
          engine.drawImageClipped(g, state.bonusImage, 6 + 27 * (i % 4) + 28, 34 + 30 * (i / 4) + 30, 27, 27, 0, 0, 0);
    }

    // Result panel drawn over the centre of the board. The won or lost artwork below is placed on
    // top of it.
    engine.drawImageClipped(g, state.bonusImage, 42, 64, 91, 85, 0, 115, 0);

    if(engine.actionState == GameCanvas.STATE_MEMORY_WON)
    {
      // Music is restarted whenever animationTick is 0, which newGame sets, so the won tune starts
      // on the first result frame.
      if(state.animationTick == 0)
      {
        engine.stopMusic();
        engine.playMusic(5, 1);
      }

      // The parity of animationTick alternates between two poses of the artwork.
      if(state.animationTick % 2 == 0)
      {
        engine.drawImageClipped(g, state.bonusImage, 27+17, 111, 67, 15, 0, 100, 0);
        engine.drawImageClipped(g, state.bonusImage, 111, 27+78, 19, 19, 69, 33, 0);
        engine.drawImageClipped(g, state.bonusImage, 27+32, 55+27, 43, 24, 0, 74, 0);
      }
      else
      {
        engine.drawImageClipped(g, state.bonusImage, 27+17, 109, 67, 15, 0, 100, 0);
        engine.drawImageClipped(g, state.bonusImage, 111, 77+27, 18, 17, 90, 36, 0);
        engine.drawImageClipped(g, state.bonusImage, 37+27, 57+27, 38, 21, 47, 52, 0);
      }
    }
    else
    {
      // Any action other than STATE_MEMORY_WON is drawn as a loss with tune 4.
      if(state.animationTick == 0)
      {
        engine.stopMusic();
        engine.playMusic(4, 1);
      }

      if(state.animationTick % 2 == 0)
        engine.drawImageClipped(g, state.bonusImage, 38+27, 94, 44, 24, 0, 50, 0);
      else
        engine.drawImageClipped(g, state.bonusImage, 42+27, 96, 35, 21, 48, 76, 0);
    }
  }

  /**
   * Fire or the left soft key stops music, saves the game, drops the game images and arrays, and leaves for
   * action 11. backgroundDrawn 0 forces a full redraw next time.
   */
  public void handleResultKey(int key)
  {
    final int   KEY_LEFT_SOFT   = -6;
    final int   KEY_FIRE   = -5;
    switch(key)
		{
			case KEY_FIRE:
      case KEY_LEFT_SOFT:
        engine.stopMusic();
        // Saving comes before any image or array is released.
        engine.saveGame();
        engine.backgroundDrawn = 0;
        if(state.bonusImage != null)
        {
          state.bonusImage = null;
        }
        if(engine.menuBackImage != null)
        {
          engine.menuBackImage = null;
        }
        if(state.powerImage != null)
        {
          state.powerImage = null;
        }
        engine.savedAction = engine.actionState;
        // loadStep 0 makes the loading sequence start from its first step.
        engine.actionState = GameCanvas.STATE_MISSION_LOADING;
        state.loadStep = 0;
        // Within this class, only the constructor allocates these arrays again, so a later newGame
        // needs a new BoardCanvas.
        if(state.turnedCards != null)
        {
          state.turnedCards = null;
        }
        if(state.cardSymbols != null)
        {
          state.cardSymbols = null;
        }
        if(state.cardStates != null)
        {
          state.cardStates = null;
        }
        if(state.memoryGame != null)
        {
          state.memoryGame = null;
        }
      break;
      default:
        // Any other key is reported back as unhandled through keyUnhandled.
        engine.keyUnhandled = true;
      break;
		}
  }

  /**
   * Cursor movement and turning a card are both blocked while both turnedCards slots are full,
   * that is, until drawPlaying clears at least one of them.
   */
  public void handlePlayKey(int key)
  {
    // The number keys 2, 4, 5, 6 and 8 work like the navigation keys
    final int   KEY_DOWN      =  (-2);
    final int   KEY_NUM8   =  56;
    final int   KEY_RIGHT   =  (-4);
    final int   KEY_NUM6   =  54;
    final int   KEY_UP      =  (-1);
    final int   KEY_NUM2   =  50;
    final int   KEY_LEFT   =  (-3);
    final int   KEY_NUM4   =  52;
    final int   KEY_FIRE      =  (-5);
    final int   KEY_NUM5   =  53;
    byte   FIRST_CARD    =  0;
    byte   SECOND_CARD      =  1;



    switch(key)
      {

        case KEY_NUM5:
        case KEY_FIRE:
          // When both slots are full, fire does nothing and leaves keyUnhandled unchanged.
          if (state.turnedCards[FIRST_CARD] == 0 || state.turnedCards[SECOND_CARD] == 0)
          {
            // Only a face-down card (state 0) can be turned. Picking an open or matched card sets
            // keyUnhandled instead.
            if (state.cardStates[state.cursorColumn + state.cursorRow * 4] == 0)
            {
              state.cardStates[state.cursorColumn + state.cursorRow * 4] = 1;
              // The first free slot gets index + 1. Example: column 2, row 1 is card 6 and is
              // stored as 7.
              if (state.turnedCards[FIRST_CARD] == 0)
                state.turnedCards[FIRST_CARD] = state.cursorColumn + state.cursorRow * 4 + 1;
              else
                if (state.turnedCards[SECOND_CARD] == 0)
                  state.turnedCards[SECOND_CARD] = state.cursorColumn + state.cursorRow * 4 + 1;
            }
            else
              engine.keyUnhandled = true;
          }
          break;
          case KEY_NUM4:
          case KEY_LEFT:
          if (state.turnedCards[FIRST_CARD] == 0 || state.turnedCards[SECOND_CARD] == 0)
          {
            // The cursor wraps around on the 4 columns, so moving left from column 0 goes to
            // column 3.
            if (state.cursorColumn == 0)
              state.cursorColumn = 3;
            else
              state.cursorColumn--;
          }
          break;
          case KEY_NUM6:
          case KEY_RIGHT:
          if (state.turnedCards[FIRST_CARD] == 0 || state.turnedCards[SECOND_CARD] == 0)
          {
            if (state.cursorColumn == 3)
              state.cursorColumn = 0;
            else
              state.cursorColumn++;
          }
          break;
          case KEY_NUM2:
          case KEY_UP:
          if (state.turnedCards[FIRST_CARD] == 0 || state.turnedCards[SECOND_CARD] == 0)
          {
            // Rows wrap the same way over the 3 rows, so moving up from row 0 goes to row 2.
            if (state.cursorRow == 0)
              state.cursorRow = 2;
            else
              state.cursorRow--;
          }
          break;
          case KEY_NUM8:
          case KEY_DOWN:
          if (state.turnedCards[FIRST_CARD] == 0 || state.turnedCards[SECOND_CARD] == 0)
          {
            // Moving down from row 2 wraps back to row 0.
            if (state.cursorRow == 2)
              state.cursorRow = 0;
            else
              state.cursorRow++;
          }
          break;
        default:
          // Unlisted keys are flagged as unhandled. keyUnhandled is not cleared at the start of
          // this method.
          engine.keyUnhandled = true;
      }
  }

}
