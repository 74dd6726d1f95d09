/*
 * Runs the mission flow of the game: the in-play scene, the end-of-mission popup, the mode
 * animation that plays patterns and events, the grid reveal of the next stage, the result tally
 * and the shop prompt. Draw methods are called once per frame and key handlers once per key. They
 * hand control to one another by writing engine.actionState, engine.subMode and
 * engine.currentScreen, and each action change keeps the previous action in savedAction. Images
 * are loaded lazily into shared fields of engine and state and are released by nulling them when a
 * phase ends. The ten part tables of this class carry sprite layouts from loadSpriteData to
 * drawPattern.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MissionScreen {

    /**
     * Shared canvas that this class reads and writes for screen, action, subMode, key and
     * background flags. It also loads images, plays music and holds the 21 by 21 map grids that
     * initStage, updateGrid and drawGrid use.
     */
    private MainCanvas engine;

    /**
     * Game state shared with the play code: mode, counters, images, the money and stageEarnings
     * tallies, and the sequence and grid fields that drive the animation and reveal.
     */
    private GameCanvas state;

    /**
     * Per-part tables filled by loadSpriteData and indexed by state.partIndex, 30 entries each, so
     * a sequence can use at most 30 parts. restoreX to restoreHeight give the backImage rectangle
     * repainted before a part is drawn, relative to the board origin at 28, 48.
     */
    public int[] restoreX;

    public int[] restoreY;

    public int[] restoreWidth;

    public int[] restoreHeight;

    /**
     * Destination rectangle of a part's sprite frame, also relative to the 28, 48 board origin;
     * drawPattern adds those offsets each time it draws.
     */
    public int[] frameX;

    public int[] frameY;

    public int[] frameWidth;

    public int[] frameHeight;

    /**
     * Source position of the part's frame inside state.spriteSheet, used as is with no board
     * offset.
     */
    public int[] srcX;

    public int[] srcY;

    /**
     * Whether drawPattern draws the table frame for a part. Some final parts clear it so that
     * later parts only restore their rectangles, and the end of every pattern or event sets it
     * back to true.
     */
    public boolean overlayVisible = true;

    /**
     * Mode screen background, loaded by drawPattern and released in its closing branch;
     * drawModeMenu draws only while it is loaded.
     */
    Image modeBackground = null;

    /**
     * Popup sheet for the end-of-mission screen: over.png first, then Q.png once subMode moves
     * past 0. A null value tells drawMissionOver to load over.png and start the music.
     */
    Image popupImage = null;

    byte frameCount = 0;

    /**
     * Keeps both canvases and allocates the ten part tables with 30 entries each, which
     * loadSpriteData fills and drawPattern reads.
     */
    public MissionScreen(MainCanvas engine, GameCanvas gameCanvas) {
        this.engine = engine;
        state = gameCanvas;
        restoreX = new int[30];
        restoreY = new int[30];
        restoreWidth = new int[30];
        restoreHeight = new int[30];
        frameX = new int[30];
        frameY = new int[30];
        frameWidth = new int[30];
        frameHeight = new int[30];
        srcX = new int[30];
        srcY = new int[30];
    }

    /**
     * Paints one frame of play from back to front: erase, update, backdrop, tile row, optional
     * slide, HUD, then render on top. keyUnhandled is false while painting and true again
     * afterwards.
     */
    void drawScene(Graphics g) {
        engine.keyUnhandled = false;

        // drawMissionOver repeats this same call order with a background rectangle added, so a
        // change to the order here should be matched there.
        state.eraseSprites(g);
        state.update(g);
        state.drawBackdrop(g);
        state.drawTileRow(g);

        // The slide layer is painted only while slideKind is nonzero.
        if (state.slideKind != 0) {
            state.paintSlide(g);
        }

        state.paintHud(g);
        state.render(g);

        // backgroundDrawn and keyUnhandled are set only after render has returned.
        engine.backgroundDrawn = 1;
        engine.keyUnhandled = true;
    }

    /**
     * Public entry point that delegates to drawScene.
     */
    public void render(Graphics g) {
        drawScene(g);
    }

    /**
     * Play key handler. The right soft key opens the pause menu, and fire or 5 acts according to
     * state.mode. Other keys change nothing here, and keyUnhandled is left as it was.
     */
    void handleKey(int k) {
        if(k==MainCanvas.KEY_RIGHT_SOFT) {
            // subMode and menuCursor are reset so the pause menu opens at its first entry. The
            // character and back images are released before the switch.
            engine.subMode = 0;
            if(state.characterImage !=null) {
                state.characterImage = null;
            }
            if(state.characterOverImage !=null) {
                state.characterOverImage = null;
            }
            if(state.backImage !=null) {
                state.backImage = null;
            }
            engine.menuCursor = 0;
           // The action in force is stored in savedAction before actionState becomes the pause
           // menu.
           engine.savedAction=engine.actionState;
           engine.actionState = GameCanvas.STATE_PAUSE_MENU;
        } else if(k==MainCanvas.KEY_FIRE||k==Canvas.KEY_NUM5) {
            // Arms powerCharging only on screen 11 in mode 2 under action 12 or 15. Releasing the key
            // clears it in GameCanvas.handleKeyEvent.
            if(engine.currentScreen==MainCanvas.SCREEN_GAME&&state.mode==2&&(engine.actionState==GameCanvas.STATE_MISSION_PLAY||engine.actionState==GameCanvas.STATE_ENDLESS_PLAY)) {
                state.powerCharging = 1;
            }
            // The powerCharging test above and this mode chain are independent. The first needs
            // mode 2, so a single press changes at most one of them.
            if(state.mode==4) {
                state.mode = 5;
            } else if(state.mode==9) {
              // retryPressed records the press, and keyUnhandled is set true even though the key
              // was used here.
              state.retryPressed = 1;
              engine.keyUnhandled = true;
              // Caps retryPresses at 20; each press below the cap adds one.
              if(state.retryPresses<20) {
                state.retryPresses++;
              }
            }
        }
    }

    /**
     * Passes j to onAction only for event type 0. Any other i is dropped.
     */
    public void handleEvent(int i, int j) {
      if (i == 0) {
        onAction(j);
      }
    }

    /**
     * The body is empty, so a type 0 event has no effect.
     */
    public void onAction(int j) {
    }

    public void onKeyAction(int i) {
        engine.stopMusic();

        // Completes the charge armed in handleKey: with powerCharging 1 on screen 11, mode 2 becomes
        // mode 3 and the flag is cleared. Music stops on every call, whether or not this applies.
        if((engine.currentScreen==MainCanvas.SCREEN_GAME)&&(state.mode==2)) {
            if((state.powerCharging==1)) {
                state.powerCharging = 0;
                state.mode = 3;
            }
        }
    }

    /**
     * Draws the end-of-mission screen. Whether placedCount is below stageTarget chooses the music, the
     * background rectangle and the animation together.
     */
    public void drawMissionOver(Graphics g) {
      // popupImage is null only on the first call after a release, so over.png is loaded and the
      // music is chosen once per visit rather than on every frame.
      if(popupImage == null) {
          popupImage = engine.loadImage("over.png");
          // A placedCount below stageTarget plays track 4; reaching the target plays track 5. Both
          // tracks are started with 1 as the second argument.
          if (state.placedCount < state.stageTarget) {
              engine.playMusic(4, 1);
          } else {
              engine.playMusic(5, 1);
          }
      }

      // Same scene order as drawScene, with a background rectangle added after the backdrop to
      // clear the popup area.
      state.eraseSprites(g);
      state.update(g);
      state.drawBackdrop(g);

      // Background rectangle: 56, 60, 68, 66 below target. At or above target it is 52, 57, 68, 34
      // in subMode 0, and a 64 by 63 box centred on popupImage in later subModes.
      if(state.placedCount < state.stageTarget) {
          state.drawBackground(g,56,60,68,66);
      }
      else {
          if(engine.subMode==0) {
              state.drawBackground(g, 52, 57, 68, 34);
          }
          else {
              // screenWidth / 2 minus half the image width centres the box. For example,
              // screenWidth 176 with a 64-pixel-wide image starts it at x 56.
              state.drawBackground(g, engine.screenWidth/2-popupImage.getWidth()/2,60,64,63);
          }
      }

      state.drawTileRow(g);

      if(state.slideKind != 0) {
          state.paintSlide(g);
      }
      state.paintHud(g);
      state.render(g);

      // Below target the popup animates on animFrame % 4. Value 1 shows the first piece, 2 adds a
      // second piece beneath it, 0 shows one larger piece, and 3 adds nothing.
      if(state.placedCount<state.stageTarget) {
          int k = state.animFrame % 4;
          if(k==1) {
              engine.drawImageClipped(g, popupImage, 56, 60, 47, 31, 0, 35, 0);
          }
          else if(k==2) {
          engine.drawImageClipped(g, popupImage, 56, 60, 47, 31, 0, 35, 0);
          engine.drawImageClipped(g, popupImage, 65, 97, 47, 30, 46, 35, 0);
      }
      else if(k==0) {
          engine.drawImageClipped(g, popupImage, 56, 69, 69, 66, 122, 0, 0);
      }
      }
      else {
              // At or above target in subMode 0, a fixed piece is drawn at 61, 70 and a sprite
              // steps through x 52, 63, 75 and 83, alternating source x 0 and 34, for animFrame %
              // 8 values 0 to 3. Values 4 to 7 leave only the fixed piece.
              if (engine.subMode == 0) {
                  engine.drawImageClipped(g, popupImage, 61, 70, 52, 27, 67, 0, 0);
                  switch (state.animFrame % 8) {
                      case 0:
                          engine.drawImageClipped(g, popupImage, 52, 62, 31, 34, 0, 0, 0);
                          break;

                      case 1:
                          engine.drawImageClipped(g, popupImage, 63, 59, 31, 34, 34, 0, 0);
                          break;

                      case 2:
                          engine.drawImageClipped(g, popupImage, 75, 62, 31, 34, 0, 0, 0);
                          break;

                      case 3:
                          engine.drawImageClipped(g, popupImage, 83, 59, 31, 34, 34, 0, 0);
                          break;

                  }
              } else {
                  // Once subMode is above 0, popupImage is set to null and Q.png is loaded again
                  // on every such call.
                  if(popupImage!=null) {
                      popupImage = null;
                  }
                  if(popupImage == null) {
                      popupImage = engine.loadImage("Q.png");
                  }
                  // subMode counts frames after the key press that handleMissionOverKey turns into
                  // subMode 1. At 1 the image is only loaded, at 2 and 3 two regions of Q.png are
                  // drawn, and at 4 or more the popup is torn down.
                  if(engine.subMode==2) {
                      engine.drawImageClipped(g, popupImage, engine.screenWidth/2-popupImage.getWidth()/2,40,64,63,0,0,0);
                  }
                  else if(engine.subMode==3) {
                      engine.drawImageClipped(g, popupImage, engine.screenWidth/2-popupImage.getWidth()/2,54,64,49,0,63,0);
                  }
                  else if(engine.subMode>=4) {
                      // subMode is set to 0 here, and the increment below leaves it at 1 when this
                      // call returns, while the action moves to MISSION_SHOW.
                      engine.subMode = 0;
                      // backgroundDrawn 0 makes drawPattern paint its whole background on its
                      // first frame.
                      engine.backgroundDrawn = 0;

                // Releases the in-play images and the popup before the mode animation starts.
                // drawPattern loads backImage and the mode background itself.
                if(state.comboImage !=null) {
                    state.comboImage = null;
                }

                if(engine.pointSmallImage!=null) {
                  engine.pointSmallImage = null;
               }
               if(engine.pointBigImage!=null) {
                   engine.pointBigImage = null;
               }
               if(state.stageImage!=null) {
                   state.stageImage = null;
               }
                if(state.backImage!=null) {
                    state.backImage = null;
                }
                if(state.limitLineImage!=null) {
                    state.limitLineImage = null;
                }
                if(state.powerImage !=null) {
                    state.powerImage = null;
                }
                if(state.menuTextImage !=null) {
                    state.menuTextImage = null;
                }
                if(state.gaugeImage !=null) {
                    state.gaugeImage = null;
                }
                if(state.hudBar !=null) {
                    state.hudBar = null;
                }
                if(state.characterImage !=null) {
                    state.characterImage = null;
                }
                if(state.characterOverImage !=null) {
                    state.characterOverImage = null;
                }
                if(state.heldDominoImage !=null) {
                    state.heldDominoImage = null;
                }
                if(state.dominoOverImage !=null) {
                    state.dominoOverImage = null;
                }
                if(state.dominoStandImage !=null) {
                    state.dominoStandImage = null;
                }
                if(state.skyImage !=null) {
                    state.skyImage = null;
                }
                if(state.cloudImage !=null) {
                    state.cloudImage = null;
                }
                if(state.slideImages[0]!=null) {
                    state.slideImages[0] = null;
                }
                    if(state.slideImages[1]!=null) {
                        state.slideImages[1] = null;
                    }
                    if(state.itemImage !=null) {
                        state.itemImage = null;
                    }
                    if(state.pointImage !=null) {
                        state.pointImage = null;
                    }
                    if(state.warningImage !=null) {
                        state.warningImage = null;
                    }
                    if(state.boardImage !=null) {
                        state.boardImage = null;
                    }
              if(popupImage!=null) {
                popupImage = null;
              }
              // showProgress and showSequence start at 0, so drawPattern begins by choosing a
              // sequence and counts progress from zero.
              state.showProgress = 0;
              state.showSequence = 0;
                engine.savedAction=engine.actionState;
                engine.actionState = GameCanvas.STATE_MISSION_SHOW;
              }
              // Runs on every call with subMode above 0. subMode therefore passes through 1, 2 and
              // 3 for three frames before teardown at 4.
              ++engine.subMode;
          }
      }

    }

    public void handleMissionOverKey(int keyCode) {
        // Only fire or 5 is acted on. Music stops on any accepted press, before either branch
        // runs.
        if ((keyCode != MainCanvas.KEY_FIRE && keyCode != Canvas.KEY_NUM5)) {
            engine.keyUnhandled = true;
        } else {
            engine.stopMusic();

            // Below stageTarget, every image is released and control returns to screen 3 with image
            // index, cursor and fade reset. Otherwise the first press opens the popup (subMode 1)
            // and further presses are left unhandled.
            if (state.placedCount < state.stageTarget) {
                if(state.numberImage != null) {
                    state.numberImage = null;
                }
                if(state.comboImage !=null) {
                    state.comboImage = null;
                }

                if(engine.pointSmallImage!=null) {
                    engine.pointSmallImage = null;
                }
                if(engine.pointBigImage!=null) {
                    engine.pointBigImage = null;
                }
                if(state.stageImage!=null) {
                    state.stageImage = null;
                }
                if(state.backImage!=null) {
                    state.backImage = null;
                }
                if(state.limitLineImage!=null) {
                    state.limitLineImage = null;
                }
                if(state.powerImage !=null) {
                    state.powerImage = null;
                }
                if(state.menuTextImage !=null) {
                    state.menuTextImage = null;
                }
                if(state.gaugeImage !=null) {
                    state.gaugeImage = null;
                }
                if(state.hudBar !=null) {
                    state.hudBar = null;
                }
                if(state.characterImage !=null) {
                    state.characterImage = null;
                }
                if(state.characterOverImage !=null) {
                    state.characterOverImage = null;
                }
                if(state.heldDominoImage !=null) {
                    state.heldDominoImage = null;
                }
                if(state.dominoOverImage !=null) {
                    state.dominoOverImage = null;
                }
                if(state.dominoStandImage !=null) {
                    state.dominoStandImage = null;
                }
                if(state.skyImage !=null) {
                    state.skyImage = null;
                }
                if(state.cloudImage !=null) {
                    state.cloudImage = null;
                }
                if(state.slideImages[0]!=null) {
                    state.slideImages[0] = null;
                }
                if(state.slideImages[1]!=null) {
                    state.slideImages[1] = null;
                }
                if(state.itemImage !=null) {
                    state.itemImage = null;
                }
                if(state.pointImage !=null) {
                    state.pointImage = null;
                }
                if(state.warningImage !=null) {
                    state.warningImage = null;
                }
                if(state.boardImage !=null) {
                    state.boardImage = null;
                }
                if(popupImage!=null) {
                    popupImage = null;
                }
                // imageIndex, menuCursor and fadeStep are cleared before setScreen, so the main
                // menu starts from its first state.
                state.imageIndex = 0;
                engine.menuCursor = 0;
                engine.fadeStep = 0;
                engine.setScreen(MainCanvas.SCREEN_MAIN_MENU);
            } else {
                if (engine.subMode == 0) {
                    // backgroundDrawn 0 with subMode 1 starts the Q.png frames and the teardown in
                    // drawMissionOver.
                    engine.backgroundDrawn = 0;
                    engine.subMode = 1;
                } else {
                    engine.keyUnhandled = true;
                }
            }
        }
    }

    /**
     * Repaints the fixed parts of the mode screen: the whole 176 by 220 background, two patches
     * cut from it, and a 120 by 106 area of backImage at 28, 48. Only modeBackground is tested, so
     * backImage is used as loaded by drawPattern.
     */
    void drawModeMenu(Graphics g) {
      if (modeBackground != null) {
         engine.drawImageClipped(g, modeBackground, 0, 0, 176, 220, 0, 0, 0);
         engine.drawImageClipped(g, modeBackground, 122, 37, 25, 15, 96, 37, 0);
         engine.drawImageClipped(g, modeBackground, 30, 169, 115, 14, 0, 187, 0);
         engine.drawImageClipped(g, state.backImage, 28, 48, 120, 106, 0, 0, 0);
      }

    }

    /**
     * Runs one step of the mode animation per frame. state.showSequence holds the active sequence: 0
     * between sequences, 1 to 5 for a pattern and 10 for an event. When showProgress reaches stageTarget
     * the sequence ends, images are released and the grid stage starts.
     */
    void drawPattern(Graphics g) {
      // File names indexed by eventId - 1 and showSequence - 1. They are used only to load
      // spriteSheet for the chosen sequence.
      String eventImages[] = {
         "event01.png", "event02.png", "event03.png", "event04.png", "event05.png"
      };
      String patternImages[] = {
         "pattern1.png", "pattern2.png", "pattern03.png", "pattern04.png", "pattern05.png"
      };
      engine.keyUnhandled = false;
      // Both images are loaded on demand and stay loaded across frames until the closing branch
      // releases them.
      if(state.backImage == null) {
         state.backImage = engine.loadImage("back_s.png");
      }
      if(modeBackground == null) {
         modeBackground = engine.loadImage("mode_main.png");
      }
      // backgroundDrawn becomes 1 after every step, so the full background is painted on the first
      // frame only. Later frames patch just the part being animated.
      if(engine.backgroundDrawn == 0) {
         engine.drawImageClipped(g, modeBackground, 0, 0, 176, 220, 0, 0, 0);
         engine.drawImageClipped(g, modeBackground, 122, 37, 25, 15, 96, 37, 0);
         engine.drawImageClipped(g, modeBackground, 30, 169, 115, 14, 0, 187, 0);
         engine.drawImageClipped(g, state.backImage, 28, 48, 120, 110, 0, 0, 0);
      }

      if (state.showSequence == 0) {
         // Leaving showSequence at 0 sends control to the closing branch below, which releases images
         // and calls initStage.
         if (state.showProgress >= state.stageTarget) {
            state.showSequence = 0;
         } else {
            // An event plays once showProgress reaches half of stageTarget, using integer division: stageTarget
            // 25 gives 12. It also needs a nonzero eventId, which is cleared when the event
            // ends, so the event does not repeat.
            if (state.showProgress >= (state.stageTarget / 2) && state.eventId != 0) {
               // spriteSheet is dropped before the tables are read. loadSpriteData reads only the
               // part tables, so the null check below always succeeds and the event sheet is
               // loaded fresh.
               if (state.spriteSheet != null) {
                  state.spriteSheet = null;
               }
               // showSequence must be 10 before loadSpriteData runs, because its value chooses
               // between the pattern and event resources.
               state.showSequence = 10;
               state.partIndex = 0;
               // Any exception while reading the event tables is swallowed here, so the event
               // still starts with whatever the tables held.
               try {
                  loadSpriteData();
               } catch (Exception e) { }
               if (state.spriteSheet == null) {
                  // eventId must be 1 to 5 here to index eventImages.
                  state.spriteSheet = engine.loadImage(eventImages[state.eventId - 1]);
               }
            } else {
               state.partIndex = 0;
               // showSequence is set before loadSpriteData so that the matching pattern file is read.
               // patternImages needs it in the range 1 to 5.
               state.showSequence = (byte) state.nextRandom(4, 1);
               // As in the event path, the sheet is cleared first, so the pattern sheet matching
               // the new showSequence is always loaded after the tables.
               if (state.spriteSheet != null) {
                  state.spriteSheet = null;
               }
               loadSpriteData();
               if (state.spriteSheet == null) {
                  state.spriteSheet = engine.loadImage(patternImages[state.showSequence - 1]);
               }
            }
         }
      }
      // Draws one part of the current sequence, chosen on this call or an earlier one, per call.
      if (state.showSequence != 0) {
         if (state.showSequence != 10) {
            // Restores the part's rectangle from backImage first, so the sprite frame lands on
            // clean background.
            engine.drawImageClipped(g, state.backImage, restoreX[state.partIndex] + 28, restoreY[state.partIndex] + 48,restoreWidth[state.partIndex], restoreHeight[state.partIndex], restoreX[state.partIndex] + 28, restoreY[state.partIndex] + 48, 0);
            // The table frame for this part is drawn over the restored rectangle. The switch below
            // adds extra pieces for particular parts.
            if (overlayVisible) {
               int width = frameWidth[state.partIndex];
               // pattern 3 draws its seventh frame one pixel narrower
               if (state.showSequence == 3 && state.partIndex == 6) {
                  width--;
               }
               engine.drawImageClipped(g, state.spriteSheet, frameX[state.partIndex] + 28, frameY[state.partIndex] + 48, width,frameHeight[state.partIndex], srcX[state.partIndex], srcY[state.partIndex], 0);
            }
            // Patterns 1 and 2 use only the tables. Patterns 3, 4 and 5 add pieces for chosen
            // parts, and a part that clears overlayVisible stops table frames for the rest of that
            // pattern.
            switch (state.showSequence) {
                case 3:
                    if (state.showSequence == 3 && state.partIndex == 0) {
                        engine.drawImageClipped(g, state.spriteSheet, 28, 99, 109, 29, 0, 30, 0);
                    }
                    break;

                case 4:
                    // Pattern 4: part 0 draws two 37 by 65 panels. Parts 5 to 10 each restore a
                    // small cell of backImage and draw a piece, moving right and down from 97, 81
                    // to 121, 114 and then left and down to 105, 136. Part 11 finishes the path.
                    switch (state.partIndex) {
                        case 0:
                            engine.drawImageClipped(g, state.spriteSheet, 41, 92, 37, 65, 0, 45, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 97, 92, 37, 65, 38, 45, 0);
                            break;

                        case 5:
                            engine.drawImageClipped(g, state.backImage, 97, 81, 13, 18, 97, 81, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 97, 88, 13, 22, 76, 53, 0);
                            break;

                        case 6:
                            engine.drawImageClipped(g, state.backImage, 105, 92, 13, 18, 105, 92, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 105, 99, 13, 22, 104, 0, 0);
                            break;

                        case 7:
                            engine.drawImageClipped(g, state.backImage, 113, 103, 13, 18, 113, 103, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 113, 110, 13, 15, 104, 23, 0);
                            break;

                        case 8:
                            engine.drawImageClipped(g, state.backImage, 121, 114, 13, 18, 121, 114, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 121, 121, 13, 22, 104, 39, 0);
                            break;

                        case 9:
                            engine.drawImageClipped(g, state.backImage, 113, 125, 13, 18, 113, 125, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 113, 125, 13, 29, 104, 62, 0);
                            break;

                        case 10:
                            engine.drawImageClipped(g, state.backImage, 105, 136, 13, 18, 105, 136, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 105, 143, 13, 14, 104, 92, 0);
                            break;

                        case 11:
                            engine.drawImageClipped(g, state.backImage, 97, 147, 13, 10, 97, 147, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 105, 154, 5, 3, 96, 107, 0);
                            // Pattern 4 has 13 parts, so only part 12 remains, and it draws just
                            // its restore rectangle.
                            overlayVisible = false;
                            break;

                        default:
                            break;
                    }
                    break;

                case 5:
                    // Pattern 5: part 0 lays four pieces down the middle, parts 1 to 3 add small
                    // pieces along the top, and parts 6 to 8 restore and redraw pieces further
                    // down, from y 81 to y 103. Part 9 ends the overlay.
                    switch (state.partIndex) {
                        case 0:
                            engine.drawImageClipped(g, state.spriteSheet, 73, 59, 29, 22, 0, 12, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 65, 81, 45, 44, 0, 35, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 73, 125, 29, 22, 0, 12, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 81, 147, 13, 10, 30, 12, 0);
                            break;

                        case 1:
                            engine.drawImageClipped(g, state.spriteSheet, 57, 48, 8, 7, 46, 0, 0);
                            break;

                        case 2:
                            engine.drawImageClipped(g, state.backImage, 70, 48, 3, 7, 70, 48, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 65, 48, 8, 18, 46, 8, 0);
                            break;

                        case 3:
                            engine.drawImageClipped(g, state.spriteSheet, 86, 59, 3, 7, 13, 12, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 89, 59, 13, 18, 78, 0, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 73, 55, 5, 4, 14, 87, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 97, 55, 5, 4, 8, 87, 0);
                            break;

                        case 6:
                            engine.drawImageClipped(g, state.backImage, 89, 81, 13, 22, 89, 81, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 89, 81, 13, 29, 60, 27, 0);
                            break;

                        case 7:
                            engine.drawImageClipped(g, state.backImage, 81, 92, 13, 11, 81, 92, 0);
                            engine.drawImageClipped(g, state.backImage, 97, 92, 13, 11, 97, 92, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 81, 92, 13, 11, 60, 57, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 97, 99, 13, 4, 74, 57, 0);
                            break;

                        case 8:
                            engine.drawImageClipped(g, state.backImage, 65, 103, 8, 7, 65, 103, 0);
                            engine.drawImageClipped(g, state.backImage, 102, 103, 8, 7, 102, 103, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 81, 103, 13, 22, 60, 69, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 97, 103, 13, 29, 74, 62, 0);
                            break;

                        case 9:
                            engine.drawImageClipped(g, state.backImage, 94, 114, 3, 22, 94, 114, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 89, 114, 13, 29, 14, 80, 0);
                            // Pattern 5 has 14 parts, so parts 10 to 13 draw only their restore
                            // rectangles.
                            overlayVisible = false;
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
            // partCount is assigned after the draw but before the check, so it already applies to
            // the first part. Only pattern parts advance showProgress; event parts do not. A full
            // pattern 3, for example, adds 16.
            state.partIndex++;
            state.showProgress++;
            if (state.showSequence == 1) {
                state.partCount = 14;
            } else if (state.showSequence == 2) {
                state.partCount = 10;
            } else if (state.showSequence == 3) {
                state.partCount = 16;
            } else if (state.showSequence == 4) {
                state.partCount = 13;
            } else if (state.showSequence == 5) {
                state.partCount = 14;
            }
            // When a pattern ends, jumpPower records its number (1 to 5) and showSequence returns
            // to 0, so the next call picks again or closes. Pattern 2, for example, ends after 10
            // calls with jumpPower 2.
            if (state.partIndex >= state.partCount) {
                overlayVisible = true;
                state.jumpPower = state.showSequence;
                state.showSequence = 0;
            }
         } else if (state.showSequence == 10) {
            switch (state.eventId) {
                case 1:
                    state.partCount = 9;
                    engine.drawImageClipped(g, state.backImage, restoreX[state.partIndex] + 28, restoreY[state.partIndex] + 48,restoreWidth[state.partIndex], restoreHeight[state.partIndex], restoreX[state.partIndex] + 28, restoreY[state.partIndex] + 48, 0);
                    if (overlayVisible) {
                        engine.drawImageClipped(g, state.spriteSheet, frameX[state.partIndex] + 28, frameY[state.partIndex] + 48, frameWidth[state.partIndex],frameHeight[state.partIndex], srcX[state.partIndex], srcY[state.partIndex], 0);
                    }
                    // Event 1, 9 parts: part 0 adds a 52 by 40 piece, and parts 4, 6, 7 and 8 draw
                    // a 36 by 32 piece at 72, 48 from source x 180, or 132 at part 7. Parts 5, 7
                    // and 8 restore an area and redraw it, and part 8 ends the overlay.
                    switch (state.partIndex) {
                        case 0:
                            engine.drawImageClipped(g, state.spriteSheet, 35, 117, 52, 40, 0, 70, 0);
                            break;

                        case 4:
                            engine.drawImageClipped(g, state.spriteSheet, 72, 48, 36, 32, 180, 0, 0);
                            break;

                        case 5:
                            engine.drawImageClipped(g, state.backImage, 57, 122, 30, 31, 57, 122, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 57, 122, 30, 31, 53, 76, 0);
                            break;

                        case 6:
                            engine.drawImageClipped(g, state.spriteSheet, 72, 48, 36, 32, 180, 0, 0);
                            break;

                        case 7:
                            engine.drawImageClipped(g, state.backImage, 65, 86, 54, 41, 65, 86, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 65, 86, 54, 41, 180, 33, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 72, 48, 36, 32, 132, 0, 0);
                            break;

                        case 8:
                            engine.drawImageClipped(g, state.backImage, 93, 98, 20, 14, 93, 98, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 93, 98, 20, 14, 101, 0, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 72, 48, 36, 32, 180, 0, 0);
                            overlayVisible = false;
                            break;

                        default:
                            break;
                    }
                    break;

                case 2:
                    state.partCount = 11;
                    // Event 2 draws the table frame on every part without checking overlayVisible,
                    // and none of its parts clears it.
                    engine.drawImageClipped(g, state.backImage, restoreX[state.partIndex] + 28, restoreY[state.partIndex] + 48,restoreWidth[state.partIndex], restoreHeight[state.partIndex], restoreX[state.partIndex] + 28, restoreY[state.partIndex] + 48, 0);
                    engine.drawImageClipped(g, state.spriteSheet, frameX[state.partIndex] + 28, frameY[state.partIndex] + 48, frameWidth[state.partIndex],frameHeight[state.partIndex], srcX[state.partIndex], srcY[state.partIndex], 0);
                    switch (state.partIndex) {
                        case 0:
                            engine.drawImageClipped(g, state.spriteSheet, 49, 62, 49, 41, 0, 101, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 64, 112, 53, 35, 103, 62, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 74, 50, 33, 18, 103, 43, 0);
                            break;

                        case 6:
                            engine.drawImageClipped(g, state.spriteSheet, 85, 54, 13, 17, 39, 6, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 52, 50, 33, 30, 126, 12, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 64, 112, 53, 35, 103, 62, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 74, 50, 33, 18, 103, 43, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 41, 91, 57, 38, 50, 101, 0);
                            break;

                        case 7:
                            engine.drawImageClipped(g, state.backImage, 124, 113, 12, 25, 124, 73, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 64, 112, 53, 35, 18, 64, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 74, 50, 33, 18, 137, 43, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 83, 101, 61, 35, 108, 98, 0);
                            break;

                        default:
                            // The remaining parts alternate two source positions of the same two
                            // pieces by parity, and parts above 7 add a 34 by 23 piece. Part 9,
                            // for example, is odd and also above 7, so it draws sources 18, 64 and
                            // 137, 43 plus the extra piece.
                            if(state.partIndex % 2 == 0) {
                                engine.drawImageClipped(g, state.spriteSheet, 64, 112, 53, 35, 103, 62, 0);
                                engine.drawImageClipped(g, state.spriteSheet, 74, 50, 33, 18, 103, 43, 0);
                            }
                            else {
                                engine.drawImageClipped(g, state.spriteSheet, 64, 112, 53, 35, 18, 64, 0);
                                engine.drawImageClipped(g, state.spriteSheet, 74, 50, 33, 18, 137, 43, 0);
                            }
                            if (state.partIndex > 7) {
                                engine.drawImageClipped(g, state.spriteSheet, 83, 112, 34, 23, 108, 109, 0);
                            }
                            break;
                    }
                    break;

                case 3:
                    state.partCount = 6;
                    engine.drawImageClipped(g, state.backImage, restoreX[state.partIndex] + 28, restoreY[state.partIndex] + 48,restoreWidth[state.partIndex], restoreHeight[state.partIndex], restoreX[state.partIndex] + 28, restoreY[state.partIndex] + 48, 0);
                    if (overlayVisible) {
                        engine.drawImageClipped(g, state.spriteSheet, frameX[state.partIndex] + 28, frameY[state.partIndex] + 48, frameWidth[state.partIndex],frameHeight[state.partIndex], srcX[state.partIndex], srcY[state.partIndex], 0);
                    }
                    // Event 3, 6 parts: part 0 restores a 13 by 54 column and places five pieces.
                    // Parts 3 to 5 each restore areas of backImage and redraw a 28 by 50 piece
                    // together with a small one.
                    switch (state.partIndex) {
                        case 0:
                            engine.drawImageClipped(g, state.backImage, 99, 74, 13, 54, 99, 74, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 46, 48, 14, 22, 0, 0, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 116, 48, 14, 22, 0, 23, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 28, 122, 23, 29, 0, 61, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 112, 122, 25, 29, 24, 61, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 99, 74, 28, 50, 72, 0, 0);
                            break;

                        case 3:
                            engine.drawImageClipped(g, state.backImage, 112, 124, 6, 27, 112, 124, 0);
                            engine.drawImageClipped(g, state.backImage, 66, 74, 11, 54, 99, 74, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 49, 74, 28, 50, 101, 0, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 98, 130, 20, 21, 82, 61, 0);
                            break;

                        case 4:
                            engine.drawImageClipped(g, state.backImage, 49, 74, 23, 50, 49, 74, 0);
                            engine.drawImageClipped(g, state.backImage, 45, 122, 6, 29, 45, 122, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 60, 74, 17, 54, 15, 6, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 32, 130, 18, 21, 103, 61, 0);
                            break;

                        case 5:
                            engine.drawImageClipped(g, state.backImage, 66, 74, 11, 54, 66, 74, 0);
                            engine.drawImageClipped(g, state.backImage, 28, 122, 4, 29, 28, 122, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 28, 133, 4, 17, 122, 61, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 49, 74, 28, 50, 101, 0, 0);
                            break;

                        default:
                            break;
                    }
                    break;

                case 4:
                    state.partCount = 24;
                    engine.drawImageClipped(g, state.backImage, restoreX[state.partIndex] + 28, restoreY[state.partIndex] + 48,restoreWidth[state.partIndex], restoreHeight[state.partIndex], restoreX[state.partIndex] + 28, restoreY[state.partIndex] + 48, 0);
                    if (overlayVisible) {
                        engine.drawImageClipped(g, state.spriteSheet, frameX[state.partIndex] + 28, frameY[state.partIndex] + 48, frameWidth[state.partIndex],frameHeight[state.partIndex], srcX[state.partIndex], srcY[state.partIndex], 0);
                    }
                    // Event 4 is the longest at 24 parts. Only parts 0 to 3 add pieces, working
                    // down and left from 133, 53 to 62, 121, and the later parts use the tables
                    // alone.
                    switch (state.partIndex) {
                        case 0:
                            engine.drawImageClipped(g, state.spriteSheet, 133, 53, 11, 10, 121, 0, 0);
                            break;

                        case 1:
                            engine.drawImageClipped(g, state.spriteSheet, 117, 69, 11, 14, 133, 0, 0);
                            break;

                        case 2:
                            engine.drawImageClipped(g, state.spriteSheet, 93, 105, 12, 11, 145, 0, 0);
                            break;

                        case 3:
                            engine.drawImageClipped(g, state.spriteSheet, 62, 121, 17, 17, 121, 15, 0);
                            break;

                        default:
                            break;
                    }
                    break;

                case 5:
                    state.partCount = 16;
                    engine.drawImageClipped(g, state.backImage, restoreX[state.partIndex] + 28, restoreY[state.partIndex] + 48,restoreWidth[state.partIndex], restoreHeight[state.partIndex], restoreX[state.partIndex] + 28, restoreY[state.partIndex] + 48, 0);
                    engine.drawImageClipped(g, state.spriteSheet, frameX[state.partIndex] + 28, frameY[state.partIndex] + 48, frameWidth[state.partIndex],frameHeight[state.partIndex], srcX[state.partIndex], srcY[state.partIndex], 0);
                    // Event 5, 16 parts, also draws the table frame without checking
                    // overlayVisible. Parts 3 to 10 repaint a 95 by 69 area and alternate the
                    // large pieces between x 54 and 55 and between 102 and 103. A strip grows to
                    // widths 43, 61, 79, 97, 97, 106 and 106 before part 10 draws a 10 by 12 piece
                    // instead.
                    switch (state.partIndex) {
                        case 0:
                            engine.drawImageClipped(g, state.spriteSheet, 29, 129, 9, 28, 133, 69, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 102, 48, 46, 39, 0, 109, 0);
                            break;

                        case 2:
                            engine.drawImageClipped(g, state.spriteSheet, 103, 94, 46, 55, 48, 46, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 103, 49, 15, 38, 80, 109, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 118, 49, 30, 36, 96, 109, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 35, 96, 25, 11, 0, 163, 0);
                            break;

                        case 3:
                            engine.drawImageClipped(g, state.backImage, 53, 87, 95, 69, 53, 87, 0);
                            engine.drawImageClipped(g, state.backImage, 35, 95, 19, 12, 35, 95, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 54, 48, 48, 108, 0, 0, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 102, 94, 46, 55, 48, 46, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 35, 95, 43, 11, 0, 163, 0);
                            break;

                        case 4:
                            engine.drawImageClipped(g, state.backImage, 53, 87, 95, 69, 53, 87, 0);
                            engine.drawImageClipped(g, state.backImage, 35, 95, 19, 12, 35, 95, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 55, 48, 48, 108, 0, 0, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 103, 94, 46, 55, 48, 46, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 35, 96, 61, 11, 0, 149, 0);
                            break;

                        case 5:
                            engine.drawImageClipped(g, state.backImage, 53, 87, 95, 69, 53, 87, 0);
                            engine.drawImageClipped(g, state.backImage, 35, 95, 19, 12, 35, 95, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 54, 48, 48, 108, 0, 0, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 102, 94, 46, 55, 48, 46, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 35, 95, 79, 11, 0, 163, 0);
                            break;

                        case 6:
                            engine.drawImageClipped(g, state.backImage, 53, 87, 95, 69, 53, 87, 0);
                            engine.drawImageClipped(g, state.backImage, 35, 95, 19, 12, 35, 95, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 55, 48, 48, 108, 0, 0, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 103, 94, 46, 55, 48, 46, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 35, 96, 97, 11, 0, 149, 0);
                            break;

                        case 7:
                            engine.drawImageClipped(g, state.backImage, 53, 87, 95, 69, 53, 87, 0);
                            engine.drawImageClipped(g, state.backImage, 35, 95, 19, 12, 35, 95, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 54, 48, 48, 108, 0, 0, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 102, 94, 46, 55, 48, 46, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 35, 95, 97, 11, 0, 163, 0);
                            break;

                        case 8:
                            engine.drawImageClipped(g, state.backImage, 53, 87, 95, 69, 53, 87, 0);
                            engine.drawImageClipped(g, state.backImage, 35, 95, 19, 12, 35, 95, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 55, 48, 48, 108, 0, 0, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 103, 94, 46, 55, 48, 46, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 35, 96, 106, 13, 0, 149, 0);
                            break;

                        case 9:
                            engine.drawImageClipped(g, state.backImage, 53, 87, 95, 69, 53, 87, 0);
                            engine.drawImageClipped(g, state.backImage, 35, 95, 19, 12, 35, 95, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 54, 48, 48, 108, 0, 0, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 102, 94, 46, 55, 48, 46, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 35, 96, 106, 13, 0, 149, 0);
                            break;

                        case 10:
                            engine.drawImageClipped(g, state.backImage, 53, 87, 95, 69, 53, 87, 0);
                            engine.drawImageClipped(g, state.backImage, 35, 95, 19, 12, 35, 95, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 55, 48, 48, 108, 0, 0, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 103, 94, 46, 55, 48, 46, 0);
                            engine.drawImageClipped(g, state.spriteSheet, 62, 133, 10, 12, 95, 0, 0);
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
            // partIndex advances after the draw, and the event ends when it reaches partCount;
            // event 1 ends after 9 calls, for example.
            state.partIndex++;
            if (state.partIndex >= state.partCount) {
                // Clearing a nonzero eventId also sets animationTick to 500, and the result tally
                // later adds 500 / 100 = 5 of it to money[1].
                if (state.eventId != 0) {
                    state.eventId = 0;
                    state.animationTick = 500;
                }
                state.showSequence = 0;
                // eventId is cleared on this path as well, so every later selection on this visit
                // picks a pattern.
                state.eventId = 0;
                overlayVisible = true;
            }
         }
         engine.backgroundDrawn = 1;
      } else {
         // Closing: an event that never ran still pays its bonus, the mode images are released,
         // music stops, and initStage starts the grid on this same frame.
         if (state.eventId != 0) {
             state.eventId = 0;
             state.animationTick = 500;
         }

         if(state.spriteSheet !=null) {
            state.spriteSheet = null;
         }
         if(state.backImage !=null) {
            state.backImage = null;
         }
         if(state.powerImage !=null) {
            state.powerImage = null;
         }
         if(state.menuTextImage !=null) {
            state.menuTextImage = null;
         }
         if(state.gaugeImage !=null) {
            state.gaugeImage = null;
         }
         if(state.hudBar !=null) {
            state.hudBar = null;
         }
         if(modeBackground !=null) {
            modeBackground = null;
         }
         overlayVisible = false;

         engine.stopMusic();
         initStage(g);
      }
   }

    /**
     * Prepares the grid reveal. It sets MISSION_GRID, loads the map, clears the six 21 by 21 flag
     * grids, sets the counters and the fill pattern, covers the screen with block.png, and calls
     * paintState.
     */
    public void initStage(Graphics graphics) {
      engine.keyUnhandled = false;
      if(state.blockImage == null) {
         state.blockImage = engine.loadImage("block.png");
      }
      // savedAction is overwritten only when the action actually changes, so a repeated call keeps
      // the earlier saved action.
      if(engine.actionState != GameCanvas.STATE_MISSION_GRID) {
         engine.savedAction=engine.actionState;
         engine.actionState = GameCanvas.STATE_MISSION_GRID;
      }
      // loadMapData runs before the flags are cleared, and drawGrid later reads engine.mapTiles
      // for each cell it draws.
      engine.loadMapData();
      for(int k = 0; k < 21; k++) {
         for(int l = 0; l < 21; l++) {
            engine.mapDrawn[k][l] = false;
            engine.mapReached[k][l] = false;
            engine.mapFillUp[k][l] = false;
            engine.mapFillDown[k][l] = false;
            engine.mapFillLeft[k][l] = false;
            engine.mapFillRight[k][l] = false;
         }
      }
      state.gridSeedStep = 0;
      state.gridCellGoal = 0;
      state.gridCellsDrawn = 0;
      // gridCellGoal is the number of cells to reach, 21 × 21 = 441. drawGrid counts drawn cells in
      // gridCellsDrawn and finishes the reveal when gridCellsDrawn reaches this value.
      state.gridCellGoal = 441;
      // Picks a fill pattern from 1 to 6 for a non-negative stageIndex; for example, stageIndex 7
      // gives 7 % 6 + 1 = 2.
      state.gridPattern = state.stageIndex % 6 + 1;
      // block.png is drawn over the whole screen before paintState, and drawGrid then places cells
      // over it.
      engine.drawImageClipped(graphics, state.blockImage, 0, 0, engine.screenWidth, engine.screenHeight, 0, 0, 0);
      engine.backgroundDrawn = 1;
       state.paintState(graphics);
    }

    /**
     * Reads the part tables for the current sequence: /res/pattern<showSequence>.spr for patterns and
     * /res/event<eventId>.spr once showSequence is 10 or more. For example, showSequence 3 reads
     * /res/pattern3.spr.
     */
    void loadSpriteData() {
        InputStream inputstream = null;
        try {
            if (state.showSequence < 10) {
                inputstream = getClass().getResourceAsStream((new StringBuffer()).append("/res/pattern").append(state.showSequence).append(".spr").toString());
            } else {
                inputstream = getClass().getResourceAsStream((new StringBuffer()).append("/res/event").append(state.eventId).append(".spr").toString());
            }
            // After one skipped leading byte, records follow. The first record holds restoreX and
            // restoreY as single signed bytes (18 bytes in all), later records hold them as shorts
            // (20 bytes). Each record then has eight big-endian shorts: restoreWidth,
            // restoreHeight, frameX, frameY, frameWidth, frameHeight, srcX and srcY.
            DataInputStream datainputstream = new DataInputStream(inputstream);
            // skip acts on the underlying stream, which DataInputStream wraps directly, so the
            // reads below start after the skipped byte.
            inputstream.skip(1L);
            // The bound is read from available() again on each pass, so it falls as records are
            // consumed while n rises. n also indexes the 30-entry tables.
            for (int n = 0; n < inputstream.available(); n++) {
                if (n == 0) {
                    restoreX[n] = datainputstream.readByte();
                    restoreY[n] = datainputstream.readByte();
                } else {
                    restoreX[n] = datainputstream.readShort();
                    restoreY[n] = datainputstream.readShort();
                }
                restoreWidth[n] = datainputstream.readShort();
                restoreHeight[n] = datainputstream.readShort();
                frameX[n] = datainputstream.readShort();
                frameY[n] = datainputstream.readShort();
                frameWidth[n] = datainputstream.readShort();
                frameHeight[n] = datainputstream.readShort();
                srcX[n] = datainputstream.readShort();
                srcY[n] = datainputstream.readShort();
            }

        } catch (IOException e) {
            // An IOException is printed to the console, and the tables keep what was read before
            // it.
            System.out.println((new StringBuffer()).append("ex in missionGame missionClear_Load = ").append(e.getMessage()).toString());
            System.out.println("\u79ef\u5df1 \u9602\u554a \u6050 \u6551\u767b\u7ef0\u82ad\u51772222");
        }
        // close runs whether or not reading failed, and any exception it throws is ignored.
        try {
            inputstream.close();
        } catch (Exception e) {
        }
    }

    /**
     * -5 and -6 leave the animation: they release images, clear backgroundDrawn and switch to action
     * 26, keeping the previous action in savedAction. Any other key is left unhandled.
     */
    void handleShowKey(int keycode) {
     engine.keyUnhandled = false;
      if (keycode == MainCanvas.KEY_FIRE||keycode == MainCanvas.KEY_LEFT_SOFT) {
         engine.stopMusic();
         // An event skipped this way still pays its 500 bonus, the same as the end of a played
         // event.
         if(state.eventId != 0) {
            state.eventId = 0;
            state.animationTick = 500;
         }
         overlayVisible = false;

         if(state.spriteSheet !=null) {
            state.spriteSheet = null;
         }
         if(engine.pointSmallImage!=null) {
            engine.pointSmallImage = null;
         }
         if(engine.pointBigImage!=null) {
            engine.pointBigImage = null;
         }
         if(state.stageImage!=null) {
            state.stageImage = null;
         }
         if(state.backImage!=null) {
            state.backImage = null;
         }
         if(state.limitLineImage!=null) {
            state.limitLineImage = null;
         }
         if(state.powerImage !=null) {
            state.powerImage = null;
         }
         if(state.menuTextImage !=null) {
            state.menuTextImage = null;
         }
         if(state.gaugeImage !=null) {
            state.gaugeImage = null;
         }
         if(state.hudBar !=null) {
            state.hudBar = null;
         }
         if(state.characterImage !=null) {
            state.characterImage = null;
         }
         if(state.characterOverImage !=null) {
            state.characterOverImage = null;
         }
         if(state.heldDominoImage !=null) {
            state.heldDominoImage = null;
         }
         if(state.dominoOverImage !=null) {
             state.dominoOverImage = null;
         }
         if(state.dominoStandImage !=null) {
             state.dominoStandImage = null;
         }
         if(state.skyImage !=null) {
             state.skyImage = null;
         }
         if(state.cloudImage !=null) {
             state.cloudImage = null;
         }
         if(state.slideImages[0]!=null) {
             state.slideImages[0] = null;
         }
         if(state.slideImages[1]!=null) {
             state.slideImages[1] = null;
         }
         if(state.itemImage !=null) {
             state.itemImage = null;
         }
         if(state.pointImage !=null) {
             state.pointImage = null;
         }
         if(state.warningImage !=null) {
             state.warningImage = null;
         }
         if(state.boardImage !=null) {
             state.boardImage = null;
         }
         engine.backgroundDrawn = 0;
         engine.savedAction=engine.actionState;
         engine.actionState = GameCanvas.STATE_MISSION_GRID;

      } else {
         engine.keyUnhandled = true;
      }
   }

    /**
     * Draws the result tally. On a call made outside action 20, actionState becomes 20 and the
     * animationTick bonus is added to money[1]. While actionState stays 20 the bonus is not added
     * again.
     */
    void drawResult(Graphics g) {
      // highestDigit marks the top digit position drawn in each row, and positions above it are
      // skipped. Position 0 is always drawn, so a value of zero shows as a single 0.
      int highestDigit = 0;
      engine.keyUnhandled = false;
      // Eight digit slots are shared by all rows. Each drawing loop zeroes every slot it passes,
      // so the next row starts clean.
      int digits[] = new int[8];
      if(engine.actionState != GameCanvas.STATE_MISSION_RESULT) {
         engine.savedAction=engine.actionState;
         engine.actionState = GameCanvas.STATE_MISSION_RESULT;
         if(state.eventId != 0) {
            state.eventId = 0;
            state.animationTick = 500;
         }
         state.money[1] += state.animationTick / 100;
      }
      // The three result images are loaded once and then kept. Key 2 in handleShopPromptKey
      // releases all three, and key 1 releases the two menu images.
      if(engine.shopResultImage == null) {
         engine.shopResultImage = engine.loadImage("shop_result.png");
      }
      if(engine.menuSubImage == null) {
         engine.menuSubImage = engine.loadImage("menu_sub.png");
      }
      if(engine.menuBackImage == null) {
         engine.menuBackImage = engine.loadImage("menu_back.png");
      }
      // The screen is cleared to black and menu_back.png is centred before the fixed labels are
      // cut from menu_sub.png and shop_result.png.
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, engine.screenWidth, engine.screenHeight);
      g.drawImage(engine.menuBackImage, engine.screenWidth >> 1, engine.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
      engine.drawImageClipped(g, engine.menuSubImage, 58, 7, 83, 16, 0, 17, 0);
      engine.drawImageClipped(g, engine.menuSubImage, 67, 202, 41, 12, 20, 119, 0);
      engine.drawImageClipped(g, engine.shopResultImage, 35, 73, 23, 11, 0, 50, 0);
      engine.drawImageClipped(g, engine.shopResultImage, 65, 73, 1, 7, 46, 50, 0);
      engine.drawImageClipped(g, engine.shopResultImage, 35, 87, 23, 11, 23, 50, 0);
      engine.drawImageClipped(g, engine.shopResultImage, 65, 87, 1, 7, 46, 50, 0);
      // j holds the index of the highest digit to draw; leading zeros are skipped
      digits[3] = state.animationTick % 10000 / 1000;
      // For animationTick 500 the digits are 0, 5, 0, 0. Digit 3 is zero, so highestDigit drops to
      // 2; digit 2 is 5, so it stays at 2; and 5, 0, 0 are drawn.
      if (digits[3] == 0) {
         highestDigit = 2;
      } else {
         highestDigit = 3;
      }
      digits[2] = state.animationTick % 1000 / 100;
      if (digits[2] == 0 && highestDigit == 2) {
         highestDigit = 1;
      }
      digits[1] = state.animationTick % 100 / 10;
      if (digits[1] == 0 && highestDigit == 1) {
         highestDigit = 0;
      }
      digits[0] = state.animationTick % 10;
      // Positions 3 and 2 land at x 111 and 117 using glyph row 82, and positions 1 and 0 land at
      // x 125 and 131 using row 91. Each glyph is 7 by 9, with source x 7 times the digit.
      for (int pos = 7; pos > -1; pos--) {
         if (pos <= highestDigit) {
            if (pos >= 4) {
               engine.drawImageClipped(g, engine.shopResultImage, 75 - (pos - 4) * 6 + 28, 72, 7, 9, 7 * digits[pos], 73, 0);
            } else if (pos >= 2) {
               engine.drawImageClipped(g, engine.shopResultImage, 89 - (pos - 2) * 6 + 28, 72, 7, 9, 7 * digits[pos], 82, 0);
            } else {
               engine.drawImageClipped(g, engine.shopResultImage, 103 - pos * 6 + 28, 72, 7, 9, 7 * digits[pos], 91, 0);
            }
         }
         digits[pos] = 0;
      }

      // The second row joins three fields: four digits of stageEarnings[0] and two each of stageEarnings[1] and
      // stageEarnings[2]. Only leading zeros of the whole number are skipped, so stageEarnings {123, 45, 6} shows
      // as 123, 45 and 06.
      digits[7] = state.stageEarnings[0] % 10000 / 1000;
      if (digits[7] == 0) {
         highestDigit = 6;
      } else {
         highestDigit = 7;
      }
      digits[6] = state.stageEarnings[0] % 1000 / 100;
      if (digits[6] == 0 && highestDigit == 6) {
         highestDigit = 5;
      }
      digits[5] = state.stageEarnings[0] % 100 / 10;
      if (digits[5] == 0 && highestDigit == 5) {
         highestDigit = 4;
      }
      digits[4] = state.stageEarnings[0] % 10;
      if (digits[4] == 0 && highestDigit == 4) {
         highestDigit = 3;
      }
      digits[3] = state.stageEarnings[1] % 100 / 10;
      if (digits[3] == 0 && highestDigit == 3) {
         highestDigit = 2;
      }
      digits[2] = state.stageEarnings[1] % 10;
      if (digits[2] == 0 && highestDigit == 2) {
         highestDigit = 1;
      }
      digits[1] = state.stageEarnings[2] % 100 / 10;
      if (digits[1] == 0 && highestDigit == 1) {
         highestDigit = 0;
      }
      digits[0] = state.stageEarnings[2] % 10;
      // Positions 7 to 4 land at x 85, 91, 97 and 103 using glyph row 73, and positions 3 to 0
      // reuse the first row's places, so both rows end at x 131.
      for (int pos = 7; pos > -1; pos--) {
         if (pos <= highestDigit) {
            if (pos >= 4) {
               engine.drawImageClipped(g, engine.shopResultImage, 75 - (pos - 4) * 6 + 28, 86, 7, 9, 7 * digits[pos], 73, 0);
            } else if (pos >= 2) {
               engine.drawImageClipped(g, engine.shopResultImage, 89 - (pos - 2) * 6 + 28, 86, 7, 9, 7 * digits[pos], 82, 0);
            } else {
               engine.drawImageClipped(g, engine.shopResultImage, 103 - pos * 6 + 28, 86, 7, 9, 7 * digits[pos], 91, 0);
            }
         }
         digits[pos] = 0;
      }
      engine.drawImageClipped(g, engine.shopResultImage, 33, 111, 110, 13, 0, 0, 0);
      engine.drawImageClipped(g, engine.shopResultImage, 34, 126, 11, 13, 70, 77, 0);
      // The third row shows money[0] as up to eight digits; larger values show only the low eight.
      digits[7] = state.money[0] % 100000000 / 10000000;
      if (digits[7] == 0) {
         highestDigit = 6;
      } else {
         highestDigit = 7;
      }
      digits[6] = state.money[0] % 10000000 / 1000000;
      if (digits[6] == 0 && highestDigit == 6) {
         highestDigit = 5;
      }
      digits[5] = state.money[0] % 1000000 / 100000;
      if (digits[5] == 0 && highestDigit == 5) {
         highestDigit = 4;
      }
      digits[4] = state.money[0] % 100000 / 10000;
      if (digits[4] == 0 && highestDigit == 4) {
         highestDigit = 3;
      }
      digits[3] = state.money[0] % 10000 / 1000;
      if (digits[3] == 0 && highestDigit == 3) {
         highestDigit = 2;
      }
      digits[2] = state.money[0] % 1000 / 100;
      if (digits[2] == 0 && highestDigit == 2) {
         highestDigit = 1;
      }
      digits[1] = state.money[0] % 100 / 10;
      if (digits[1] == 0 && highestDigit == 1) {
         highestDigit = 0;
      }
      digits[0] = state.money[0] % 10;
      for (int pos = 7; pos > -1; pos--) {
         if (pos <= highestDigit) {
            // Left-aligned, so the highest digit always sits at x 47. For example, money[0] 1234
            // gives j 3 and places 1, 2, 3, 4 at x 47, 53, 59, 65.
            engine.drawImageClipped(g, engine.shopResultImage, 19 + (highestDigit - pos) * 6 + 28, 127, 7, 9, 7 * digits[pos], 73, 0);
         }
         digits[pos] = 0;
      }

         engine.drawImageClipped(g, engine.shopResultImage, 33, 139, 12, 13, 82, 77, 0);
         // money[1] and money[2] show only their last two digits with a leading zero dropped, so
         // 105 shows as 5.
         digits[1] = state.money[1] % 100 / 10;
      if (digits[1] == 0) {
         highestDigit = 0;
      } else {
         highestDigit = 1;
      }
      digits[0] = state.money[1] % 10;
      // money[1] is left-aligned at x 47 on y 140. A value of 7 gives highestDigit 0 and draws one
      // 7 at x 47.
      for (int pos = 1; pos > -1; pos--) {
         if (pos <= highestDigit) {
            engine.drawImageClipped(g, engine.shopResultImage, 19 + (highestDigit - pos) * 6 + 28, 140, 7, 9, 7 * digits[pos], 73, 0);
         }
         digits[pos] = 0;
      }
      // money[2] follows the same two-digit rule, left-aligned at x 102 using glyph row 82.
      engine.drawImageClipped(g, engine.shopResultImage, 88, 139, 12, 13, 94, 77, 0);
      digits[1] = state.money[2] % 100 / 10;
      if (digits[1] == 0) {
         highestDigit = 0;
      } else {
         highestDigit = 1;
      }
      digits[0] = state.money[2] % 10;
      for (int pos = 1; pos > -1; pos--) {
         if (pos <= highestDigit) {
            engine.drawImageClipped(g, engine.shopResultImage, 74 + (highestDigit - pos) * 6 + 28, 140, 7, 9, 7 * digits[pos], 82, 0);
         }
         digits[pos] = 0;
      }
      // shopBetweenStages is cleared on every call. Key 1 in handleShopPromptKey sets it again
      // before opening the shop.
      engine.shopBetweenStages = false;
      // With subMode 1 the screen moves to action 101, the dialog dialogType 20.
      if (engine.subMode == 1) {
         engine.dialogType = 20;
         engine.actionState = GameCanvas.STATE_SHOP_PROMPT;
      }
   }

    /**
     * Keys 1 (49) and 2 (50) act only while subMode is 1. Both clear the tallies, release menu
     * images and advance stageIndex modulo 10, which also changes the next grid fill pattern. Key
     * 1 saves the game and goes to screen 99.
     */
    void handleShopPromptKey(int keycode) {
      if(keycode==Canvas.KEY_NUM1) {

         if(engine.subMode==1) {
              // subMode returns to 0 first. Then the menu images are released and the tallies and
              // placedCount are cleared, so the next stage starts from zero.
              engine.subMode = 0;
              if(engine.pointSmallImage!=null) {
                  engine.pointSmallImage = null;
              }
              if(engine.pointBigImage!=null) {
                  engine.pointBigImage = null;
              }
              if(engine.titleImage !=null) {
                  engine.titleImage = null;
              }
              if(engine.dialogImage !=null) {
                  engine.dialogImage = null;
              }
              if(engine.menuSubImage!=null) {
                  engine.menuSubImage = null;
              }
              if(engine.menuBackImage!=null) {
                  engine.menuBackImage = null;
              }
              state.textScroll = 1;
              state.eventId = 0;
              // With animationTick back at 0, a later result tally adds nothing from it unless an
              // event end sets it to 500 again.
              state.animationTick = 0;
              state.stageEarnings[0] = 0;
              state.stageEarnings[1] = 0;
              state.stageEarnings[2] = 0;
              state.placedCount = 0;
            engine.backgroundDrawn = 0;
            state.imageIndex = 0;
            // stageIndex wraps from 9 to 0, keeping it within 0 to 9.
            state.stageIndex++;
            if(state.stageIndex == 10) {
               state.stageIndex = 0;
            }
            state.loadStep = 0;
            // saveGame runs after stageIndex has advanced and the tallies have been cleared.
            engine.saveGame();
            engine.shopBetweenStages = true;
            engine.setScreen(MainCanvas.SCREEN_SHOP_ITEMS);
         } else {
            engine.keyUnhandled = true;
         }
      } else if(keycode==Canvas.KEY_NUM2) {
         if(engine.subMode==1) {

                engine.subMode = 0;
                if(engine.pointSmallImage!=null) {
                   engine.pointSmallImage = null;
                }
                if(engine.pointBigImage!=null) {
                    engine.pointBigImage = null;
                }
                if(engine.titleImage !=null) {
                    engine.titleImage = null;
                }
                if(engine.dialogImage !=null) {
                    engine.dialogImage = null;
                }
                if(engine.menuSubImage!=null) {
                    engine.menuSubImage = null;
                }
                if(engine.menuBackImage!=null) {
                   engine.menuBackImage = null;
                }
                if(engine.shopResultImage!=null) {
                   engine.shopResultImage = null;
                }
                state.textScroll = 1;
                state.eventId = 0;
                state.animationTick = 0;
                state.stageEarnings[0] = 0;
                state.stageEarnings[1] = 0;
                state.stageEarnings[2] = 0;
                state.placedCount = 0;
            // stageIndex advances before the branch. Reaching 10 wraps to 0 and loads a mission,
            // an even result starts the memory deal, and an odd one loads a mission. From 3 the
            // next value is 4, which starts the memory deal; from 9 it wraps to 0 and loads a
            // mission.
            state.stageIndex++;
            engine.backgroundDrawn = 0;
            state.imageIndex = 0;
            if (state.stageIndex == 10) {
               state.stageIndex = 0;
               engine.savedAction=engine.actionState;
               engine.actionState = GameCanvas.STATE_MISSION_LOADING;
            }
            else if(state.stageIndex%2==0) {

               engine.savedAction=engine.actionState;
               engine.actionState = GameCanvas.STATE_MEMORY_DEAL;
            }
            else {
               engine.savedAction=engine.actionState;
               engine.actionState = GameCanvas.STATE_MISSION_LOADING;
            }
               // saveGame runs after the new action is chosen, and loadStep is reset only after
               // that.
               engine.saveGame();
               state.loadStep = 0;
         }
         else {
            engine.keyUnhandled = true;
         }
      }
   }

    /**
     * Fire or the left soft key sets subMode 1 when it is 0 and prints it; in any other subMode
     * the press does nothing. Any other key is printed and marked unhandled.
     */
    void handlePopupKey(int keycode) {
      if(keycode==MainCanvas.KEY_FIRE||keycode==MainCanvas.KEY_LEFT_SOFT) {
         if(engine.subMode==0) {
            engine.subMode = 1;
            System.out.println((new StringBuffer()).append("mode_popup = ").append(engine.subMode).toString());
         }
      } else {
         System.out.println((new StringBuffer()).append("mode_popup 111= ").append(engine.subMode).toString());
         engine.keyUnhandled = true;
      }
   }

   /**
    * Seeds this frame's starting cells for the current fill pattern, then spreads the flags.
    * gridSeedStep counts seeding steps.
    */
   void updateGrid() {
      // Each branch seeds at most one step per call. Once gridSeedStep passes its limit, seeding
      // stops and only the spread loop below runs.
      switch (state.gridPattern) {
          case 3:
              // The limit of 10 keeps 10 ± gridSeedStep inside 0 to 20; at gridSeedStep 10 the seeds
              // reach rows 0 and 20.
              if (state.gridSeedStep <= 10) {
                  // The up and down seeds are not marked reached. They are drawn when the centre's
                  // left and right fronts arrive at those cells, and from then on they spread
                  // along l.
                  engine.mapFillLeft[10][10] = true;
                  engine.mapFillRight[10][10] = true;
                  engine.mapFillUp[10 - state.gridSeedStep][10] = true;
                  engine.mapFillDown[10 - state.gridSeedStep][10] = true;
                  engine.mapFillUp[10 + state.gridSeedStep][10] = true;
                  engine.mapFillDown[10 + state.gridSeedStep][10] = true;
                  engine.mapReached[10][10] = true;
                  state.gridSeedStep++;
              }
              break;

          case 6:
              if (state.gridSeedStep <= 10) {
                  // Pattern 6 seeds four points per step, on k 0 and k 20, from both ends of l.
                  // Both ends meet at l 10 on step 10, where those cells are seeded twice.
                  engine.mapFillRight[0][state.gridSeedStep] = true;
                  engine.mapReached[0][state.gridSeedStep] = true;
                  engine.mapFillLeft[20][state.gridSeedStep] = true;
                  engine.mapReached[20][state.gridSeedStep] = true;
                  engine.mapFillRight[0][20 - state.gridSeedStep] = true;
                  engine.mapReached[0][20 - state.gridSeedStep] = true;
                  engine.mapFillLeft[20][20 - state.gridSeedStep] = true;
                  engine.mapReached[20][20 - state.gridSeedStep] = true;
                  state.gridSeedStep++;
              }
              break;

          case 4:
              // Patterns that index by gridSeedStep alone run up to 20, the last column.
              if (state.gridSeedStep <= 20) {
                  // Pattern 4 seeds the k 10 line one l per call, and each seed spreads both ways
                  // along k.
                  engine.mapFillLeft[10][state.gridSeedStep] = true;
                  engine.mapFillRight[10][state.gridSeedStep] = true;
                  engine.mapReached[10][state.gridSeedStep] = true;
                  state.gridSeedStep++;
              }
              break;

          case 2:
              if (state.gridSeedStep <= 20) {
                  // Pattern 2 runs two fronts: one from k 0 over rising l and one from k 20 over
                  // falling l. Both seed l 10 on step 10.
                  engine.mapFillRight[0][state.gridSeedStep] = true;
                  engine.mapReached[0][state.gridSeedStep] = true;
                  engine.mapFillLeft[20][20 - state.gridSeedStep] = true;
                  engine.mapReached[20][20 - state.gridSeedStep] = true;
                  state.gridSeedStep++;
              }
              break;

          case 1:
              if (state.gridSeedStep <= 20) {
                  // Pattern 1 sweeps from k 0 only, one l per call, with each seed spreading
                  // toward higher k.
                  engine.mapFillRight[0][state.gridSeedStep] = true;
                  engine.mapReached[0][state.gridSeedStep] = true;
                  state.gridSeedStep++;
              }
              break;

          case 5:
              if (state.gridSeedStep <= 20) {
                  // Pattern 5 alternates sides by parity: even l starts at k 0 and spreads up in
                  // k, while odd l starts at k 20 and spreads down. Step 3, for example, seeds
                  // mapFillLeft[20][3].
                  if (state.gridSeedStep % 2 == 0) {
                      engine.mapFillRight[0][state.gridSeedStep] = true;
                      engine.mapReached[0][state.gridSeedStep] = true;
                  } else {
                      engine.mapFillLeft[20][state.gridSeedStep] = true;
                      engine.mapReached[20][state.gridSeedStep] = true;
                  }
                  state.gridSeedStep++;
              }
              break;

          default:
              // A gridPattern outside 1 to 6 seeds nothing and holds gridSeedStep at 0.
              state.gridSeedStep = 0;
              break;
      }
      // Each flag spreads one way: mapFillRight toward higher k, mapFillLeft toward lower k, mapFillDown
      // toward higher l and mapFillUp toward lower l. A flag moves on only from a cell drawGrid has
      // already drawn (mapDrawn) into one not yet drawn, so each front advances one cell per
      // frame.
      for (int k = 0; k < 21; k++) {
         for (int l = 0; l < 21; l++) {
            if(k>0) {
               if((engine.mapFillRight[k-1][l])&&(engine.mapDrawn[k-1][l])) {
                  if(!engine.mapDrawn[k][l]) {
                     // mapReached is what makes drawGrid draw the cell. The copied fill flag lets
                     // the front move on from it on the next frame.
                     engine.mapReached[k][l] = true;
                     engine.mapFillRight[k][l] = true;
                  }
               }
            }
            if(k<20) {
               if((engine.mapFillLeft[k+1][l])&&(engine.mapDrawn[k+1][l])) {
                  if(!engine.mapDrawn[k][l]) {
                     engine.mapReached[k][l] = true;
                     engine.mapFillLeft[k][l] = true;
                  }
               }
            }
            if(l>0) {
               if((engine.mapFillDown[k][l-1])&&(engine.mapDrawn[k][l-1])) {
                  if(!engine.mapDrawn[k][l]) {
                     engine.mapReached[k][l] = true;
                     engine.mapFillDown[k][l] = true;
                  }
               }
            }
            if(l<20) {
               if((engine.mapFillUp[k][l+1])&&(engine.mapDrawn[k][l+1])) {
                  if(!engine.mapDrawn[k][l]) {
                     engine.mapReached[k][l] = true;
                     engine.mapFillUp[k][l] = true;
                  }
               }
            }
         }
      }
   }

    /**
     * mapDrawn marks a cell as already drawn, so each visited cell is drawn and counted in
     * gridCellsDrawn exactly once.
     */
    void drawGrid(Graphics g) {
      engine.keyUnhandled = false;
      // updateGrid runs first, so cells reached during this call are drawn in the same call.
      updateGrid();
      for(int k = 0; k < 21; k++) {
         for(int l = 0; l < 21; l++) {
            if((engine.mapReached[k][l])&&(!engine.mapDrawn[k][l])) {
               engine.mapDrawn[k][l] = true;
               // Cells are 8 pixels wide on a 7-pixel pitch from 14, 24, so neighbours overlap by
               // one pixel. A mapTiles value v picks source x 8 × (v − 1) on row 221; for example,
               // cell (2, 5) with value 3 lands at 28, 59 from source x 16.
               engine.drawImageClipped(g, state.blockImage, 14 + k * (8 - 1), 24 + l * (8 - 1), 8, 8, 8 * (engine.mapTiles[k][l] - 1), 221, 0);
               // A value of 0 also draws the 8 by 8 piece at 88, 203 over the cell.
               if(engine.mapTiles[k][l]==0) {
                  engine.drawImageClipped(g, state.blockImage, 14 + k * (8 - 1), 24 + l * (8 - 1), 8, 8, 88, 203, 0);
               }
               state.gridCellsDrawn++;
            }
         }

      }
      // Once all 441 cells are drawn, a pending event bonus is settled, subMode returns to 0 and
      // block.png is released. The block runs again on any later call while the count stays
      // reached.
      if(state.gridCellGoal <= state.gridCellsDrawn) {
         if(state.eventId != 0) {
            state.eventId = 0;
            state.animationTick = 500;
         }
          engine.subMode = 0;
         if(state.blockImage !=null) {
            state.blockImage = null;
         }
      }
   }

    /**
     * Leaves the finished grid. Fire or the left soft key releases block.png, settles a pending
     * event bonus, adds animationTick / 100 to money[1] and switches to MISSION_RESULT with
     * resultStep 0. Because actionState is already MISSION_RESULT when drawResult next runs,
     * drawResult does not add the bonus a second time. Other keys are marked unhandled.
     */
    public void handleConfirmKey(int keycode) {
      engine.keyUnhandled = false;
      if (keycode == MainCanvas.KEY_FIRE||keycode == MainCanvas.KEY_LEFT_SOFT) {
         if(state.blockImage !=null) {
            state.blockImage = null;
         }
         if(state.eventId != 0) {
            state.eventId = 0;
            state.animationTick = 500;
         }
         engine.subMode = 0;
         state.money[1] += state.animationTick / 100;
         engine.savedAction = engine.actionState;
         engine.actionState = GameCanvas.STATE_MISSION_RESULT;
         state.resultStep = 0;
      } else {
         engine.keyUnhandled = true;
      }
   }
}
