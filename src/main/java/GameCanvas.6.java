import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A canvas whose update and render share one state machine. mode picks the behaviour and
 * animationStep the frame; engine supplies images and owns the game-wide currentState.
 */
class GameCanvas extends Canvas {

   public MainCanvas engine;
   Random random = new Random();
   int flashTimer;
   int stepDelta;
   int difficulty;
   Image comboImage = null;
   Image hudBar = null;
   Image characterImage = null;
   Image characterOverImage = null;
   Image coinImage = null;
   Image dominoStandImage = null;
   Image dominoOverImage = null;
   int baseY;
   int phase;
   int[] counterValues;
   int bonus;
   int combo;
   int dropDistance;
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
   byte busyFlag;
   byte barStage;
   byte fireDelay;
   byte aliveFlag;
   byte blockIndex;
   int[] blockTypes;
   byte extraLifeCounter;
   byte buttonState;
   byte bonusKind;
   byte actionType;
   byte heroY;
   byte heroFacing;
   byte animFrame3;
   int alternateLevel;
   byte comboCount;
   byte mapWidth;
   byte alertLevel;
   byte levelStep;
   byte mapTheme;
   byte mapSeed;
   /**
    * Tick counter for mode 9, separate from engine.currentState.
    */
   int currentState;
   int bonusPoints;
   Image bufferImage = null;

   /**
    * Advances one tick. It reloads the coin on steps 0 and 100, forces mode 2 on steps 5 and 42,
    * runs the turn decision at the end of mode 5, then steps the current mode.
    */
   public void update(Graphics graphics) {
    // Steps 0 and 100 reload the coin image for the current block. For example, blockIndex 2 loads
    // "dominoL_3.png".
    if (animationStep == 0 || animationStep == 100) {
      coinImage = null;
      if (coinImage == null) {
        coinImage = engine.loadImage(new StringBuffer().append("dominoL_").append(blockIndex + 1).append(".png").toString());
      }
    }
    // lastPhase keeps the step as it was before this tick's changes.
    lastPhase = animationStep;
    if (animationStep == 5 || animationStep == 42) {
      mode = 2;
    }else if(bulletCount == 50 && mode == 2){
        bulletCount = 46;
    }else if(animationStep == 25 && mode == 5){
      if (engine.currentState <= 13) {
        difficulty = 0;

        // busyFlag 0 or 1 continues the turn; any other value takes the branch that clears the
        // meter.
        if (busyFlag == 0 || busyFlag == 1) {
            // A pending bonusKind becomes the action only when busyFlag is 0 and no action is
            // running.
            if (bonusKind != 0 && actionType == 0 && busyFlag == 0) {
              actionType = bonusKind;
            }
            // Action types 6 to 13 give 100 down to 30 in steps of 10, so type 9 gives 70.
            if(actionType == 6){
                bonusPoints+=100;
            }else if (actionType == 7) {
                bonusPoints+=90;
            }else if (actionType == 8) {
                bonusPoints+=80;
            }else if (actionType == 9) {
                bonusPoints+=70;
            }else if(actionType == 10) {
              bonusPoints+=60;
            }else if(actionType == 11) {
              bonusPoints+=50;
            }else if(actionType == 12) {
              bonusPoints+=40;
            }else if(actionType == 13) {
              bonusPoints+=30;
            }

            if (busyFlag == 0 && actionType == 5) {
              // For example, maxEnergy 20 and energy 18: energy reaches 23, so flashTimer ends at
              // 5 - 3 = 2 and energy at 20.
              energy+= 5;
              flashTimer = 5;
              // clamp to the maximum and shorten the timer by the overflow
              if (energy > maxEnergy) {
                flashTimer-= energy - maxEnergy;
                energy = maxEnergy;
              }
            }
            // flashState works as a 0 to 100 meter. Below 100 it gains stepDelta; at 100 or more
            // it is emptied and paid out as dropDistance. Stage 0 fills by 15 or 10 and pays 3 or
            // 2; stages 1 to 4 fill by 10 or 5 and pay 2 or 0. Any other barStage leaves both
            // untouched. The byte cannot overflow here: at most 99 + 15 = 114.
            if (barStage == 0) {
                if (busyFlag == 0){
                  if (flashState >= 100){
                      dropDistance = 3;
                      flashState = 0;
                  }else{
                    stepDelta = 15;
                    flashState+= 15;
                  }
                }else{

                  if (flashState >= 100) {
                    dropDistance = 2;
                    flashState = 0;
                  }else{
                    stepDelta = 10;
                    flashState+= 10;
                  }
                }

            }else if (barStage == 1) {
              if(busyFlag == 0){
                if (flashState >= 100){
                  dropDistance = 2;
                  flashState = 0;
                }else{
                  stepDelta = 10;
                  flashState+= 10;
                }
              }else{
                if (flashState >= 100){
                  dropDistance = 0;
                  flashState = 0;
                }else{
                  stepDelta = 5;
                  flashState+= 5;
                }
              }
            }else if (barStage == 2) {
              if (busyFlag == 0){
                if (flashState >= 100){
                  dropDistance = 2;
                  flashState = 0;
                }else{
                  stepDelta = 10;
                  flashState+= 10;
                }
              }else{
                if (flashState >= 100){
                  dropDistance = 0;
                  flashState = 0;
                }else{
                  stepDelta = 5;
                  flashState+= 5;
                }
              }
            }else if(barStage == 3){
              if(busyFlag == 0){
                if(flashState >= 100){
                  dropDistance = 2;
                  flashState = 0;
                }else{
                  stepDelta = 10;
                  flashState+= 10;
                }
              }else{
                if (flashState >= 100){
                  dropDistance = 0;
                  flashState = 0;
                }else{
                  stepDelta = 5;
                  flashState+= 5;
                }
              }
            }else if(barStage == 4){
              if(busyFlag == 0){
                if(flashState >= 100){
                  dropDistance = 2;
                  flashState = 0;
                }else{
                  stepDelta = 10;
                  flashState+= 10;
                }
              }else{
                if(flashState >= 100){
                  dropDistance = 0;
                  flashState = 0;
                }else{
                  stepDelta = 5;
                  flashState+= 5;
                }
              }
            }
            if (actionType == 4 && busyFlag == 0) {
              // Java's remainder keeps the sign of a negative nextInt(), so this adds between -1
              // and 3, not 1 to 3.
              dropDistance += (byte)((random.nextInt() % 3) + 1);
            }
            // Caps the drop so phase + dropDistance stays at most baseY - 1. For example, baseY 30
            // and phase 27 allow at most 2.
            if (dropDistance + phase > baseY - 1) {
              dropDistance = baseY - phase - 1;
            }
            // Caps the meter at 100; render draws the larger coin only when it is exactly 100.
            if (flashState > 100) {
              flashState = 100;
            }
            // Mode 6 when nothing is left to drop, mode 12 while a drop remains.
            if (dropDistance == 0){
              mode = 6;
            }else{
              mode = 12;
            }
        }else{
          // This branch clears the meter and the counters case 9 uses, so a later mode 9 starts
          // from tick 0. Outcomes are tried in order: action 2 past frame 8, then a remaining
          // retry in flashTimer2, then 20 energy; otherwise energy is emptied and mode 10 runs.
          dropDistance = 0;
          flashState = 0;
          currentState = 0;
          mapSeed = 0;
          levelStep = 0;
          mapTheme = 0;
          if (actionType == 2 && animFrame3 > 8) {
            mode = 11;
          }else if (flashTimer2 > 0) {
            flashTimer2--;
            mode = 9;
          }else if (energy >= 20) {
            mode = 7;
            energy-= 20;
            flashTimer = 120;
          }else if (energy < 20) {
            flashTimer = 120;
            energy = 0;
            mode = 10;
          }
          // stepDelta takes the meter plus 100 before the meter is cleared; swapping these two
          // lines would always give 100.
          stepDelta = flashState + 100;
          flashState = 0;
        }
        bonusKind = 0;
      }else{
            updateScoring();
        // Same busyFlag rule as above, but any value other than 0 or 1 goes straight to mode 10.
        if (busyFlag != 0 && busyFlag != 1) {
          mode = 10;
        }else{
          if (bonusKind != 0 && busyFlag == 0) {
            actionType = bonusKind;
            // Types 1 to 8 here use the same ladder shifted by five from the one above, so type 4
            // gives 70, like type 9 there.
            if(actionType == 1){
                bonusPoints+=100;
            }else if (actionType == 2) {
                bonusPoints+=90;
            }else if (actionType == 3) {
                bonusPoints+=80;
            }else if (actionType == 4) {
                bonusPoints+=70;
            }else if(actionType == 5) {
              bonusPoints+=60;
            }else if(actionType == 6) {
              bonusPoints+=50;
            }else if(actionType == 7) {
              bonusPoints+=40;
            }else if(actionType == 8) {
              bonusPoints+=30;
            }
            // alertLevel 5 makes render draw the alert while alertLevel exceeds mapWidth, and
            // holds case 6 until mapWidth matches.
            alertLevel = 5;
            bonusKind = 0;
          }else{
            alertLevel = 0;
            actionType = 0;
            bonusKind = 0;
          }
          if (dropDistance == 0) {
              mode = 6;
          }else{
              mode = 12;
          }
        }
      }
    }
    switch(mode){

        case 1:
            // Step 100 wraps to 0; otherwise steps count up to 5, where the check at the top
            // switches to mode 2.
            if (animationStep == 100) {
              lastPhase = 0;
              animationStep = 0;
            }else{
              if (animationStep < 5) {
                animationStep++;
              }
            }
            break;

        case 2:

            if (fadeState == 0) {
              bulletCount++;
            }
            // With fadeState 1 the frames alternate 10/11 when aliveFlag is below 1, else 12/13.
            if (bulletCount < 50 && fadeState == 1) {
              if (aliveFlag < 1) {
                if (animationStep != 10 && animationStep != 11) {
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
              }else if (fadeState == 0 && bulletCount >= 47) {
                animationStep = bulletCount - 41;
            }
            break;

        case 3:

            // Frames 14, 15, 16; reaching 16 hands over to mode 4.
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
            // Frames 17 and 18 lead in, then the loop is 19/20 when fireDelay is below 1, else
            // 21/22.
            if (animationStep >= 18) {
                if (fireDelay < 1) {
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
        case 5:
            // Frames 23 to 25. Step 25 in mode 5 triggers the decision at the top of the next
            // update.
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
            // Progress happens only on step 26 with heroFacing equal to heroY and mapWidth equal
            // to alertLevel; otherwise the step is held at 26.
            if (animationStep == 26 && heroFacing == heroY && mapWidth == alertLevel) {
                if (engine.currentState == 12) {
                    phase = phase + 1;
                    if (phase < baseY) {
                      drawScore(graphics);
                    }else{
                      // savedAction must be written before currentState changes, or it would
                      // record 13 instead of the state being left.
                      engine.savedAction = engine.currentState;
                      engine.currentState = 13;
                    }
                }else{
                  if (engine.currentState == 15 && dropDistance == 0) {
                    // The count is counterValues[1] * 100000 + counterValues[0]. For example,
                    // 99999 plus one becomes 0 with one carried.
                    counterValues[0]+= 1;
                    // carry into the second counter
                    if (counterValues[0] >= 100000) {
                      counterValues[1]+= 1;
                      counterValues[0] = 0;
                    }
                    drawScore(graphics);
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

            // Frames alternate between 43 and 44. Only on 44, in engine state 12 or 13, is phase
            // checked, and it counts up only in state 12.
            if (animationStep == 44) {
              if (engine.currentState == 12 || engine.currentState == 13) {
                if (engine.currentState == 12) {
                  phase+= 1;
                }
                if (phase < baseY) {
                    drawScore(graphics);
                }else{
                    animationStep = 26;
                    mode = 6;

                    engine.savedAction = engine.currentState;
                    engine.currentState = 13;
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
        case 8:

            dropDistance = 0;
            bonusKind = 0;
            actionType = 0;
            // Frames 27 to 30 play once, then 30 holds while phase is counted as in case 7.
            if (animationStep == 30) {
                if (engine.currentState == 12) {
                  phase+= 1;
                }
                if (phase < baseY) {
                  drawScore(graphics);
                }else{
                    engine.savedAction = engine.currentState;
                    engine.currentState = 13;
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

            dropDistance = 0;
            // currentState here is this canvas's own tick counter, not the engine's. Mode 9 lasts
            // 55 ticks, after which energy decides between mode 7 and mode 10.
            if (currentState < 55) {
              if (mapSeed == 0) {
                mapTheme+= 1;
              }else{
                mapTheme = 0;
              }
              if (mapTheme == 0) {
                if (levelStep < 4) {
                    // Bands of levelStep pick base frame 45, 47 or 49, and the two parities choose
                    // among four frames. For example, levelStep 5 and tick 3 give 47 + 2 + 1 = 50.
                    animationStep = 45 + 2 * (levelStep % 2) + currentState % 2;
                }else{
                  if (levelStep < 11) {
                      animationStep = 47 + 2 * (levelStep % 2) + currentState % 2;
                  }else{
                    if (levelStep < 20) {
                            animationStep = 49 + 2 * (levelStep % 2) + currentState % 2;
                    }else{
                        // A levelStep of 20 or more while mapTheme is 0 ends mode 9 and starts
                        // case 8 at frame 27.
                        mode = 8;
                        animationStep = 27;
                    }
                  }
                }
              }else{
                // Once mapTheme reaches 2, levelStep drops by one per tick until it reaches 0.
                if (mapTheme >= 2 && levelStep > 0) {
                  levelStep-= 1;
                }
                if (levelStep < 4) {
                  animationStep = 45 + currentState % 2;
                }else{
                  if (levelStep < 11) {
                    animationStep = 47 + currentState % 2;
                  }else{
                    if (levelStep < 20) {
                            animationStep = 49 + currentState % 2;
                    }else{
                        animationStep = 51 + currentState % 2;
                        }
                      }
                  }
                }
            }else{
              if (energy >= 20) {
                energy-= 20;
                flashTimer = 120;
                mode = 7;
                animationStep = 43;
                }else{
                  if (energy < 20) {
                    flashTimer = 120;
                    energy = 0;
                    mode = 10;
                    animationStep = 31;
                  }
                }
            }
            // mapSeed is cleared every tick, so mapTheme keeps counting unless mapSeed is set
            // again before the next tick.
            mapSeed = 0;
            currentState+=1;
            break;
        case 10:

            dropDistance = 0;
            bonusKind = 0;
            actionType = 0;
            // Steps run 31 to 36, then alternate between 35 and 36. Each arrival at 36 moves
            // engine state 12 to 13 or 15 to 16.
            if (animationStep == 36) {
                animationStep = 35;
                if (engine.currentState == 12) {
                    engine.savedAction = engine.currentState;
                    engine.currentState = 13;
                }else if (engine.currentState == 15) {
                    engine.savedAction = engine.currentState;
                    engine.currentState = 16;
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

        case 12:

            bonusKind = 0;
            if (engine.currentState == 15 || engine.currentState == 16) {
              if(dropDistance != 0){
                advanceStep();
              }
            }else if (dropDistance != 0 && phase < baseY - 1) {
              advanceStep();
            }else if(dropDistance != 0){
              dropDistance = 0;
              bonus = 0;
              combo = 0;
            }

            // Switching to mode 6 needs the step to already be 26, so it lands one tick after the
            // drop ends.
            if (animationStep == 26 && dropDistance == 0){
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
     * Draws one frame. It swaps image sets for mode 10, draws domino and character from the
     * per-step tables, then the overlays, the HUD bar and the counter.
     */
    public void render(Graphics graphics) {
        int index = 0;

        int scratch1 = 0;
        int scratch2 = 0;
        int scratch3 = 0;
        int scratch4 = 0;
        int scratch5 = 0;
        int scratch6 = 0;
        int scratch7 = 0;
        int scratch8 = 0;
        int scratch9 = 0;
        int scratch10 = 0;
        int scratch11 = 0;
        int scratch12 = 0;
        int scratch13 = 0;

        int[] digits = new int[3];

      // Mode 10 uses the "over" images and frees the normal character; every other mode frees the
      // over images. dominoStandImage stays loaded in both.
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
      // animationStep indexes every table below, so a new step value needs an entry in each; step
      // 100 draws no sprite.
      if (animationStep != 100) {
        short offsetX = spriteOffsetX[animationStep];
        int drawX = spriteWidthTable[animationStep] + 44;
        short spriteHeight = spriteHeightTable[animationStep];
        short spriteBounds = spriteBoundsTable[animationStep];
        short frameStart = frameStartTable[animationStep];
        short frameLength = frameLengthTable[animationStep];
        short animX = animXTable[animationStep];
        int drawY = animYTable[animationStep] + 44;
        short animFlag = animFlagTable[animationStep];
        short animSpeed = animSpeedTable[animationStep];
        short animLoop = animLoopTable[animationStep];
        short animPad = animPadTable[animationStep];
        if (mode == 10) {
          System.out.println(new StringBuffer().append("(block_type[i]) : ").append(blockTypes[index] * 35).toString());
          // Each blockIndex moves the domino offset 35 further, so block 2 adds 70.
          engine.drawImageClipped(graphics, dominoOverImage, animX, drawY, animFlag, animSpeed,  0, animPad + blockIndex * 35, 0);

          engine.drawImageClipped(graphics, characterOverImage, offsetX, drawX, spriteHeight, spriteBounds, frameStart, frameLength, 0);
        }else if (mode == 12) {
            // The domino is drawn only when bonus is 1 and blockIndex is not 100; combo 1 lifts it
            // 15 pixels.
            if (bonus == 1 && blockIndex != 100) {
              if (combo == 1) {
                engine.drawImageClipped(graphics, dominoStandImage, animX, drawY - 15, animFlag, animSpeed, animLoop, animPad + blockIndex * 35, 0);
              }else{
                engine.drawImageClipped(graphics, dominoStandImage, animX, drawY, animFlag, animSpeed, animLoop, animPad + blockIndex * 35, 0);
              }
            }
            if (engine.currentState <= 13) {
                if (actionType != 0 && animFrame3 == 0) {
                  // Types 6 to 13 here map the same way as types 1 to 8 do for later engine
                  // states. For example, 9 here and 4 there both give 7.
                  if (actionType == 1) {
                    heroFacing = 4;
                  }else if (actionType == 2) {
                    heroFacing = 1;
                  }else if (actionType == 3) {
                    heroFacing = 2;
                  }else if (actionType == 4) {
                    heroFacing = 5;
                  }else if (actionType == 5) {
                    heroFacing = 4;
                  }else if (actionType == 6) {
                    heroFacing = 6;
                  }else if (actionType == 7) {
                    heroFacing = 8;
                  }else if (actionType == 8) {
                    heroFacing = 10;
                  }else if (actionType == 9) {
                    heroFacing = 7;
                  }else if (actionType == 10) {
                    heroFacing = 8;
                  }else if (actionType == 11) {
                    heroFacing = 9;
                  }else if (actionType == 12) {
                    heroFacing = 10;
                  }else if (actionType == 13) {
                    heroFacing = 9;
                  }
                } else{
                    heroY = 0;
                    heroFacing = 0;
                  }
                  paintItems(graphics);
            }else if (actionType == 0) {
                heroFacing = 0;
                heroY = 0;
            }else{
                if (actionType == 1) {
                  heroFacing = 6;
                }else if (actionType == 2) {
                  heroFacing = 8;
                }else if (actionType == 3) {
                  heroFacing = 10;
                }else if (actionType == 4) {
                  heroFacing = 7;
                }else if (actionType == 5) {
                  heroFacing = 8;
                }else if (actionType == 6) {
                  heroFacing = 9;
                }else if (actionType == 7) {
                  heroFacing = 10;
                }else if (actionType == 8) {
                  heroFacing = 9;
                }
                paintItems(graphics);
            }
            engine.drawImageClipped(graphics, characterImage, offsetX, drawX, spriteHeight, spriteBounds, frameStart, frameLength, 0);
        }else if(mode == 8 || mode == 6 || mode == 11 || mode == 7){
            engine.drawImageClipped(graphics, dominoStandImage, animX, drawY, animFlag, animSpeed, animLoop, animPad + blockIndex * 35, 0);
            if (engine.currentState <= 13) {
                if (actionType != 0 && animFrame3 == 0) {
                  if (actionType == 1) {
                    heroFacing = 4;
                  }else if (actionType == 2) {
                    heroFacing = 1;
                  }else if (actionType == 3) {
                    heroFacing = 2;
                  }else if (actionType == 4) {
                    heroFacing = 5;
                  }else if (actionType == 5) {
                    heroFacing = 4;
                  }else if (actionType == 6) {
                    heroFacing = 6;
                  }else if (actionType == 7) {
                    heroFacing = 8;
                  }else if (actionType == 8) {
                    heroFacing = 10;
                  }else if (actionType == 9) {
                    heroFacing = 7;
                  }else if (actionType == 10) {
                    heroFacing = 8;
                  }else if (actionType == 11) {
                    heroFacing = 9;
                  }else if (actionType == 12) {
                    heroFacing = 10;
                  }else if (actionType == 13) {
                    heroFacing = 9;
                  }
                } else{
                    heroY = 0;
                    heroFacing = 0;
                  }
                paintItems(graphics);
                if (alertLevel > mapWidth) {
                   drawAlert(graphics);
                }
            }else{
                if (actionType == 0) {
                   heroFacing = 0;
                   heroY = 0;
                }else{
                    if (actionType == 1) {
                      heroFacing = 6;
                    }else if (actionType == 2) {
                      heroFacing = 8;
                    }else if (actionType == 3) {
                      heroFacing = 10;
                    }else if (actionType == 4) {
                      heroFacing = 7;
                    }else if (actionType == 5) {
                      heroFacing = 8;
                    }else if (actionType == 6) {
                      heroFacing = 9;
                    }else if (actionType == 7) {
                      heroFacing = 10;
                    }else if (actionType == 8) {
                      heroFacing = 9;
                    }
                    paintItems(graphics);
                }
                if (alertLevel > mapWidth){
                  drawAlert(graphics);
                }
            }
            engine.drawImageClipped(graphics, characterImage, offsetX, drawX, spriteHeight, spriteBounds, frameStart, frameLength, 0);
        }else if(mode == 9){
            if(mode >= 4 || animFrame3 != 0){
              paintItems(graphics);
            }
            engine.drawImageClipped(graphics, characterImage, offsetX, drawX, spriteHeight, spriteBounds, frameStart, frameLength, 0);
            engine.drawImageClipped(graphics, coinImage, animX, drawY, animFlag, animSpeed, animLoop, 0, 0);
        }else{
             // A full meter draws the coin one pixel out and two larger, with 139 or 169 in place
             // of animLoop.
             if (flashState == 100 && mode != 5) {
               if (animLoop == 0) {
                 engine.drawImageClipped(graphics, coinImage, animX - 1, drawY - 1, animFlag + 2, animSpeed + 2, 139, 0, 0);
               }else{
                 engine.drawImageClipped(graphics, coinImage, animX - 1, drawY - 1, animFlag + 2, animSpeed + 2, 169, 0, 0);
               }
             }else{
                 engine.drawImageClipped(graphics, coinImage, animX, drawY, animFlag, animSpeed, animLoop, 0, 0);
              }
             if(mode >= 4 || animFrame3 != 0){
                  paintItems(graphics);
             }
             engine.drawImageClipped(graphics, characterImage, offsetX, drawX, spriteHeight, spriteBounds, frameStart, frameLength, 0);
        }
      }else if (animFrame3 != 0) {
          paintItems(graphics);
      }
        if (mode == 5 && busyFlag > 1 && engine.currentState <= 13 && flashTimer2 > 0) {
           if (actionType != 2 || animFrame3 < 8) {
             // The overlay frame flips with animFrame parity, so odd frames use offset 32.
             engine.drawImageClipped(graphics, bufferImage, 72, 31, 32, 24, (animFrame % 2) * 32, 0, 0);
           }
        }else if (mode == 9) {
                // In mode 9 the overlay alternates with the tick parity.
                if (currentState % 2 == 0) {
                  engine.drawImageClipped(graphics, bufferImage, 68, 36, 43, 33,  22 , 24, 0);
                }else {
                  engine.drawImageClipped(graphics, bufferImage, 77, 32, 22, 32, 0, 24, 0);
                }
        }
      engine.drawImageClipped(graphics, hudBar, 0, 162, 176, 2, 0, 0, 0);

      if (comboImage == null) {
        comboImage = engine.loadImage("combo.png");
        }
      if (engine.currentState == 12 || engine.currentState == 13) {
        // Three digits with leading zeros suppressed, where scratch1 is the highest digit drawn.
        // 105 draws three digits, 42 two and 7 one; 1000 or more shows only the last three digits.
        // Digits sit 11 pixels apart, with the hundreds at x 112.
        if (alternateLevel >= 1) {
          engine.drawImageClipped(graphics, comboImage, 145, 145, 33, 17, 0,                           10, 0);
          digits[2] = ((alternateLevel % 1000) / 100);
          if (digits[2] == 0) {
            scratch1 = 1;
          }else{
            scratch1 = 2;
          }
          digits[1] = ((alternateLevel % 100) / 10);
          if (digits[1] == 0 && scratch1 == 1) {
            scratch1 = 0;
          }
          digits[0] = (alternateLevel % 10);
          for ( index = 2; index > -1; index--) {
            if (index <= scratch1) {
              engine.drawImageClipped(graphics, comboImage, 134 - index * 11, 147, 11, 12, 11 *
                                      digits[index], 0, 0);
            }
            // Digits are cleared after drawing, so the shared array starts empty.
            digits[index] = 0;
          }
      }else{
          if (alternateLevel == 20) {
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
        if (engine.currentState == 15 || engine.currentState == 16) {
          // Below 10 the tens digit is always zero, so only one digit is drawn.
          if (comboCount >= 1 && comboCount < 10) {
            engine.drawImageClipped(graphics, comboImage, 145, 145, 33, 17, 0,
            10, 0);
            digits[1] = ((comboCount % 100) / 10);
            if (digits[1] == 0) {
              scratch1 = 0;
            }else{
              scratch1 = 1;
            }
            digits[0] = (comboCount % 10);
            for ( index = 1; index > -1; index--) {
              if (index <= scratch1) {
                engine.drawImageClipped(graphics, comboImage, 134 - index * 11, 147, 11, 12, 11 *
                                        digits[index], 0, 0);
              }
              digits[index] = 0;
            }
          }else{
            // At 10 the badge grows with animFrame % 8: widths 4, 10, 17 and 25, then 31 for 4 to
            // 6. Nothing is drawn on 7, which makes it blink.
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

}
