import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas {

  public MainCanvas engine;

  public ShippingScreen barScreen = null;

  public ShopScreen menuScreen = null;

  int loadStep;

  int scrollX;

  int hudAlpha;

  int scrollAccel;

  Image warningImage = null;

  Image capImg = null;

  int ty;

  int hidden;

  int dialogIndex;

  int[] shipsNumberPersons;

  int con;

  int warningTimer;

  byte monsterEnergy;

  byte keyPress;

  int loopTimers;

  int actionTimer;

  byte actionPhase;

  byte actionFrame;

  byte display;

  short square;

  byte displayFrame;

  byte dialogTimer;

  byte warningType;

  byte enemyId;

  int[] playerNums;

  byte stateFlag;

  int playerX;

  byte[] direction;

  byte[] direction2;

  int[] upgradeType;

  int[] chance;

  short alarm;

  byte comboCount;

  byte energyLevel;

  byte winCon;

  byte score;

  byte energe;

  int totalPoints;

  byte sector;

  byte eventFlag;

  byte task;

  int[] leveL2;

  int snakeLevel;

  int distance;

  Image auxImageA = null;

  Image bufferImage = null;

  // Loading animation, advanced one frame per paint; when it ends the next game state is set up.
  public void paintLoading(Graphics gr) {
    int skip = 0;
    int up = 0;
    gr.setColor(0);
    gr.fillRect(0, 0, engine.screenWidth, engine.screenHeight);

    // State 14 selects a second set of sprites: every source x that uses skip moves 23 pixels
    // right, and widths that use up grow by 1.
    if (engine.actionState == 14) {
      skip = 23;
      up = 1;
    }

    // Step 0 stops the current music before starting track 30. stage.png is loaded only if not
    // already held, and it is kept until setup clears it.
    if (loadStep == 0) {
      engine.stopMusic();
      engine.playMusic(30, 1);
      if (auxImageA == null) auxImageA = engine.loadImage("stage.png");
    } else if (loadStep == 1) {
      gr.setColor(0xFFFFFF);
      gr.fillRect(0, 100, engine.screenWidth, 1);
    } else if (loadStep == 2) {
      gr.setColor(0xFFFFFF);
      gr.fillRect(0, 91, engine.screenWidth, 20);
    } else if (loadStep <= 11) {
      gr.setColor(0xFFFFFF);
      gr.fillRect(0, 78, engine.screenWidth, 46);
      engine.drawImageClipped(gr, auxImageA, 0, 112, engine.screenWidth, 2, 0, 74, 0);
      engine.drawImageClipped(gr, auxImageA, 120, 112, 8 * 7, 2, 0, 74, 0);
      // Three-frame walk moving 10 pixels per step: x is -16 at step 3 and 64 at step 11. Even
      // steps use source x 0, steps 3, 7 and 11 use 20, and steps 5 and 9 use 40 with width 21.
      if (loadStep % 2 == 0) engine.drawImageClipped(gr, auxImageA, -16 + 10 * (loadStep - 3), 83, 20, 29, 0, 0, 0);
      else if ((loadStep - 3) % 4 == 0) engine.drawImageClipped(gr, auxImageA, -16 + 10 * (loadStep - 3), 83, 20, 29, 20, 0, 0);
      else engine.drawImageClipped(gr, auxImageA, -16 + 10 * (loadStep - 3), 83, 21, 29, 40, 0, 0);
    } else if (loadStep == 12) {
      gr.setColor(0xFFFFFF);
      gr.fillRect(0, 78, engine.screenWidth, 46);
      engine.drawImageClipped(gr, auxImageA, 0, 112, 8 * 15, 2, 0, 74, 0);
      engine.drawImageClipped(gr, auxImageA, 120, 112, 8 * 7, 2, 0, 74, 0);
      engine.drawImageClipped(gr, auxImageA, -16 + 10 * (loadStep - 3), 83, 20, 29, 0, 0, 0);
      engine.drawImageClipped(gr, auxImageA, 0, 105, 10 + up, 10, 77 + skip, 51, 0);
    } else if (loadStep == 13) {
      gr.setColor(0xFFFFFF);
      gr.fillRect(0, 78, engine.screenWidth, 46);
      engine.drawImageClipped(gr, auxImageA, 0, 112, 8 * 15, 2, 0, 74, 0);
      engine.drawImageClipped(gr, auxImageA, 120, 112, 8 * 7, 2, 0, 74, 0);
      engine.drawImageClipped(gr, auxImageA, -16 + 10 * (loadStep - 3), 83, 20, 29, 20, 0, 0);
      engine.drawImageClipped(gr, auxImageA, 0, 100, 8 * 2 + up, 10, 71 + skip, 39, 0);
    } else if (loadStep <= 20) {
      gr.setColor(0xFFFFFF);
      gr.fillRect(0, 78, engine.screenWidth, 46);
      engine.drawImageClipped(gr, auxImageA, 0, 112, 8 * 15, 2, 0, 74, 0);
      engine.drawImageClipped(gr, auxImageA, 120, 112, 8 * 7, 2, 0, 74, 0);
      // x is 75 at step 14 and 135 at step 20. Source x alternates between 91 on even steps and 61
      // on odd steps.
      engine.drawImageClipped(gr, auxImageA, 5 * 15 + 10 * (loadStep - 14), 83, 30, 29, 91 - 30 * (loadStep % 2), 0, 0);
      if (loadStep <= 18) {
        // This sprite moves 20 pixels per step, from -8 at step 14 to 72 at step 18. From step 19
        // on, the source x stays at 64 + skip.
        if (loadStep % 2 == 0) engine.drawImageClipped(gr, auxImageA, -8 + 20 * (loadStep - 14), 104, 11 * 2 + up, 10, 67 + skip, 51, 0);
        else if ((loadStep - 3) % 4 == 0) engine.drawImageClipped(gr, auxImageA, -8 + 20 * (loadStep - 14), 99, 11 * 2 + up, 10, 64 + skip, 40, 0);
        else engine.drawImageClipped(gr, auxImageA, -8 + 20 * (loadStep - 14), 100, 21 + up, 10, 65 + skip, 29, 0);
      } else {
        if (loadStep % 2 == 0) engine.drawImageClipped(gr, auxImageA, -8 + 20 * (loadStep - 14), 104, 11 * 2 + up, 10, 64 + skip, 51, 0);
        else if ((loadStep - 3) % 4 == 0) engine.drawImageClipped(gr, auxImageA, -8 + 20 * (loadStep - 14), 99, 11 * 2 + 1 + up, 10, 64 + skip, 40, 0);
        else engine.drawImageClipped(gr, auxImageA, -8 + 20 * (loadStep - 14), 100, 21 + up, 10, 64 + skip, 29, 0);
      }
    } else if (loadStep == 21) {
      gr.setColor(0xFFFFFF);
      gr.fillRect(0, 78, engine.screenWidth, 46);
      engine.drawImageClipped(gr, auxImageA, 0, 112, 8 * 15, 2, 0, 74, 0);
      engine.drawImageClipped(gr, auxImageA, 120, 112, 56, 2, 0, 74, 0);
      engine.drawImageClipped(gr, auxImageA, 110, 100, 21 + up, 10, 64 + skip, 29, 0);
      if (engine.actionState == 11) {
        // Below 9, one 11x12 tile is taken at source x 11 + 11 * scrollX, for example 99 when
        // scrollX is 8. From 9 up, two tiles are drawn side by side from source x 11 and 0.
        if (scrollX < 9) engine.drawImageClipped(gr, auxImageA, 156, 99, 11, 12, 11 + 11 * scrollX, 61, 0);
        else {
          engine.drawImageClipped(gr, auxImageA, 151, 99, 11, 12, 11, 61, 0);
          engine.drawImageClipped(gr, auxImageA, 161, 99, 11, 12, 0, 61, 0);
        }
      }

      engine.drawImageClipped(gr, auxImageA, 140, 87, 32, 27, 0, 29, 0);
    } else if (loadStep == 22) {
      gr.setColor(0xFFFFFF);
      gr.fillRect(0, 78, engine.screenWidth, 46);
      engine.drawImageClipped(gr, auxImageA, 0, 112, 8 * 15, 2, 0, 74, 0);
      engine.drawImageClipped(gr, auxImageA, 120, 112, 56, 2, 0, 74, 0);
      engine.drawImageClipped(gr, auxImageA, 110, 104, 22 + up, 10, 64 + skip, 51, 0);
      if (engine.actionState == 11) {
        if (scrollX < 9) engine.drawImageClipped(gr, auxImageA, 156, 102, 11, 12, 11 + 11 * scrollX, 61, 0);
        else {
          engine.drawImageClipped(gr, auxImageA, 151, 102, 11, 12, 11, 61, 0);
          engine.drawImageClipped(gr, auxImageA, 161, 102, 11, 12, 0, 61, 0);
        }
      }

      engine.drawImageClipped(gr, auxImageA, 140, 87, 32, 27, 32, 29, 0);
    } else if (loadStep == 23) {
      gr.setColor(0xFFFFFF);
      gr.fillRect(0, 78, engine.screenWidth, 46);
      engine.drawImageClipped(gr, auxImageA, 0, 112, 8 * 15, 2, 0, 74, 0);
      engine.drawImageClipped(gr, auxImageA, 120, 112, 56, 2, 0, 74, 0);
      engine.drawImageClipped(gr, auxImageA, 130, 99, 21 + up, 10, 64 + skip, 29, 0);
      if (engine.actionState == 11) {
        if (scrollX < 9) engine.drawImageClipped(gr, auxImageA, 156, 100, 11, 12, 11 + 11 * scrollX, 61, 0);
        else {
          engine.drawImageClipped(gr, auxImageA, 151, 100, 11, 12, 11, 61, 0);
          engine.drawImageClipped(gr, auxImageA, 161, 100, 11, 12, 0, 61, 0);
        }
      }

    } else if (loadStep == 24) {
      gr.setColor(0xFFFFFF);
      gr.fillRect(0, 91, engine.screenWidth, 20);
      engine.drawImageClipped(gr, auxImageA, 130, 99, 22 + up, 10, 64 + skip, 29, 0);
      if (engine.actionState == 11) {
        if (scrollX < 9) engine.drawImageClipped(gr, auxImageA, 156, 100, 11, 12, 11 + 11 * scrollX, 61, 0);
        else {
          engine.drawImageClipped(gr, auxImageA, 151, 100, 11, 12, 11, 61, 0);
          engine.drawImageClipped(gr, auxImageA, 161, 100, 11, 12, 0, 61, 0);
        }
      }

      gr.setColor(0);
      // These bands and the later full clear use fixed 176x220 sizes, not engine.screenWidth and
      // engine.screenHeight.
      gr.fillRect(0, 78, 176, 13);
      gr.setColor(0);
      gr.fillRect(0, 111, 176, 13);
    } else if (loadStep == 25) {
      engine.drawImageClipped(gr, auxImageA, 161, 100, 11, 12, 11, 61, 0);
      if (engine.actionState == 11) {
        if (scrollX < 9) engine.drawImageClipped(gr, auxImageA, 156, 100, 11, 12, 11 + 11 * scrollX, 61, 0);
        else {
          engine.drawImageClipped(gr, auxImageA, 151, 100, 11, 12, 11, 61, 0);
          engine.drawImageClipped(gr, auxImageA, 161, 100, 11, 12, 0, 61, 0);
        }
      }
      gr.setColor(0);
      gr.fillRect(0, 0, 176, 220);
      gr.setColor(0xFFFFFF);
      gr.drawString("读取中...", 176 / 2, 110, Graphics.TOP | Graphics.HCENTER);
    }

    // Steps 0 to 25 each draw one frame and advance, so the animation lasts 26 paints. At 26 the
    // setup below runs, and loadStep is not reset, so any later paint while it is still 26 runs
    // the setup again.
    if (loadStep < 26) loadStep++;
    else {
      gr.setColor(0xFFFFFF);
      gr.drawString("读取中...", 176 / 2, 110, Graphics.TOP | Graphics.HCENTER);
      engine.saveSettings();
      if (engine.actionState == 11) {
        // The stage image reference is dropped before warning.png is loaded.
        if (auxImageA != null) auxImageA = null;
        bufferImage = engine.loadImage("warning.png");
        // For example, scrollX 2 gives ty 80.
        ty = 50 + 15 * scrollX;
        playerX = 0;
        distance = 0;
        engine.frameCount = 0;
        actionTimer = 0;
        actionPhase = 0;
        actionFrame = 0;
        keyPress = 1;
        loopTimers = 100;
        dialogTimer = 0;
        square = 0;
        displayFrame = 0;
        display = 0;
        warningType = (byte) nextRandom(4, 0);
        enemyId = (byte) nextRandom(2, 0);
        direction[0] = 0;
        direction[1] = (byte) nextRandom(1, 1);
        direction2[0] = (byte) nextRandom(4, 4);
        direction2[1] = (byte) nextRandom(1, 1);
        upgradeType[0] = (byte) nextRandom(10, 5);
        upgradeType[1] = (byte) nextRandom(14, 7);
        chance[0] = (byte) nextRandom(4, 2);
        chance[1] = (byte) nextRandom(9, 10);
        direction[2] = 0;
        direction[3] = (byte) nextRandom(1, 1);
        direction2[2] = (byte) nextRandom(4, 4);
        direction2[3] = (byte) nextRandom(1, 1);
        // Slots 2 and 3 are always 60 above slots 0 and 1. The (byte) casts wrap any nextRandom
        // result outside -128..127 before it is stored in these int arrays.
        upgradeType[2] = upgradeType[0] + 60;
        upgradeType[3] = upgradeType[1] + 60;
        chance[2] = (byte) nextRandom(4, 2);
        chance[3] = (byte) nextRandom(9, 10);
        // All nine entries start at 100, so playerNums needs length 9 or more, and direction,
        // direction2, upgradeType and chance need length 4 or more. Each must already be allocated
        // before step 26.
        playerNums[8] = 100;
        playerNums[7] = 100;
        playerNums[6] = 100;
        playerNums[5] = 100;
        playerNums[4] = 100;
        playerNums[3] = 100;
        playerNums[2] = 100;
        playerNums[1] = 100;
        playerNums[0] = 100;
        alarm = 0;
        score = 0;
        winCon = 0;
        task = 5;
        eventFlag = 0;
        // A nonzero hidden keeps energyLevel, energe, monsterEnergy, totalPoints and leveL2 from
        // the previous run; everything else is reset either way.
        if (hidden == 0) {
          energyLevel = 0;

          energe = 0;
          monsterEnergy = 0;
          totalPoints = 0;
          leveL2[0] = 0;
          leveL2[1] = 0;
          leveL2[2] = 0;
        }

        sector = 0;
        snakeLevel = 0;
        hudAlpha = 0;
        scrollAccel = 6;
        warningTimer = 0;
        con = 0;
        distance = 0;
        // previousState has to be recorded before actionState is overwritten, or the state being
        // left is lost.
        engine.previousState = engine.actionState;
        engine.actionState = 12;
        // Both screens are created once and reused on later runs; only the active flag is set
        // again.
        if (barScreen == null) barScreen = new ShippingScreen(engine, this);
        barScreen.active = true;
      } else {
        if (auxImageA != null) auxImageA = null;
        engine.saveSettings();
        engine.previousState = engine.actionState;
        engine.actionState = 15;
        shipsNumberPersons[0] = 0;
        shipsNumberPersons[1] = 0;
        sector = 0;
        engine.frameCount = 0;
        monsterEnergy = 0;
        actionTimer = 0;
        actionPhase = 0;
        actionFrame = 0;
        keyPress = 1;
        loopTimers = 100;
        dialogTimer = 0;
        square = 0;
        displayFrame = 0;
        display = 0;
        warningType = (byte) nextRandom(4, 0);
        enemyId = (byte) nextRandom(2, 0);
        direction[0] = 0;
        direction[1] = (byte) nextRandom(1, 1);
        direction2[0] = (byte) nextRandom(4, 4);
        direction2[1] = (byte) nextRandom(1, 1);
        // Unlike the state-11 branch, the offsets here are negative and task starts at 0 instead
        // of 5.
        upgradeType[0] = (byte) nextRandom(10, -5);
        upgradeType[1] = (byte) nextRandom(14, -7);
        chance[0] = (byte) nextRandom(4, -2);
        chance[1] = (byte) nextRandom(9, 10);
        direction[2] = 0;
        direction[3] = (byte) nextRandom(1, 1);
        direction2[2] = (byte) nextRandom(4, 4);
        direction2[3] = (byte) nextRandom(1, 1);
        upgradeType[2] = upgradeType[0] + 60;
        upgradeType[3] = upgradeType[1] + 60;
        chance[2] = (byte) nextRandom(4, -2);
        chance[3] = (byte) nextRandom(9, 10);
        playerNums[8] = 100;
        playerNums[7] = 100;
        playerNums[6] = 100;
        playerNums[5] = 100;
        playerNums[4] = 100;
        playerNums[3] = 100;
        playerNums[2] = 100;
        playerNums[1] = 100;
        playerNums[0] = 100;
        monsterEnergy = 0;
        alarm = 0;
        comboCount = 0;
        energyLevel = 0;
        energe = 0;
        score = 0;
        winCon = 0;
        task = 0;
        eventFlag = 0;
        snakeLevel = 0;
        warningTimer = 0;
        con = 0;
        if (menuScreen == null) menuScreen = new ShopScreen(engine, this);
      }

    }
  }

  /**
   * Only whichAct 0 is handled. In that action, any other key, or select once loadStep is 25 or
   * more, sets engine.keyUnhandled.
   */
  public void handleKeyAction(int whichAct, int i) {
    if (whichAct == 0) {
      // -5 (select) or 53 ('5') skips ahead to the last loading frame
      if ((i == -5 || i == 53) && loadStep < 25) {
        // Jumping to 25 shows the black loading frame, and the next paint after it runs setup. The
        // < 25 check keeps loadStep from moving back.
        loadStep = 25;
      } else engine.keyUnhandled = true;
    }
  }

}
