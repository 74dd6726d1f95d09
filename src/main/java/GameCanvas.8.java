import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas holding per-stage state, the upcoming-block queue and the pause menu. Images sit in
 * fields and are dropped by nulling them; the code shown reloads several of them behind a null
 * check when they are next needed.
 */
class GameCanvas extends Canvas {
    public GameEngine engine;
    int bonus;
    Image auxImageB = null;
    Image buttonImage = null;
    Image backgroundImage = null;
    Image enemyImage = null;
    Image bannerImage = null;
    Image hudBar = null;
    Image animImage = null;
    Image coinImage = null;
    Image altAnimImage = null;
    Image partImage = null;
    Image overlayImage = null;
    Image smallImage = null;
    Image[] enemyFrames = null;
    Image itemImage = null;
    Image dominoFrameImage = null;
    Image slotGridImage = null;
    Image background = null;
    int baseY;
    int phase;
    int[] counterValues;
    int stepsLeft;
    int stepTick;
    int dropDistance;
    int altPhase;
    byte mode;
    int gauge;
    int animFrame;
    byte moveState;
    byte turnState;
    byte bombCount;
    byte busyFlag;
    short barOffset;
    byte barStage;
    byte idleState;
    byte aliveFlag;
    byte blockIndex;
    byte barType;
    // Upcoming block queue; 100 marks an empty slot
    int[] blockTypes;
    byte stateFlag;
    byte keys;
    byte partyCount;
    short effectTimer;
    byte idleFlag;
    byte fctText;
    byte granted;
    byte invSlot;
    byte fadeState;
    byte bulletCount;
    byte itemAnim;
    int alternateLevel;
    byte frameCounter;
    byte countdownTimer;
    byte auxState;
    int tickCount;
    int bonusPoints;
    Image rowEffectImage;
    Image sideImage = null;
    Image auxImageA = null;

    /**
     * Prepares the next stage: releases stage images, pushes blockIndex onto the queue, picks
     * event sprites, resets per-stage counters and rolls the stage item.
     */
    public void setupStage(Graphics g) {
        int i = 0;
        String[] itemNames = {
            "item_event.png",
            "item_help.png",
            "item_power.png",
            "item_puls.png",
            "item_hp.png"
        };
        // Free images not needed for the next stage
        if (coinImage != null) coinImage = null;
        // The item image survives while itemAnim is nonzero, so an item still animating keeps its
        // sprite; invSlot is kept under the same rule further down.
        if (itemImage != null && itemAnim == 0) itemImage = null;
        if (engine.infoImage != null) engine.infoImage = null;
        if (engine.infoPopups != null) engine.infoPopups = null;
        if (dominoFrameImage != null) dominoFrameImage = null;
        if (slotGridImage != null) slotGridImage = null;
        if (rowEffectImage != null) rowEffectImage = null;
        // Shift upcoming piece queue
        blockTypes[8] = blockTypes[7];
        blockTypes[7] = blockTypes[6];
        blockTypes[6] = blockTypes[5];
        blockTypes[5] = blockTypes[4];
        blockTypes[4] = blockTypes[3];
        blockTypes[3] = blockTypes[2];
        blockTypes[2] = blockTypes[1];
        blockTypes[1] = blockTypes[0];
        blockTypes[0] = blockIndex;
        // Load the event sprites depending on progress
        if (barStage == 0 && busyFlag == 0 && animFrame <= 470 && effectTimer == 0) {
            if (enemyFrames[0] != null) enemyFrames[0] = null;
            if (enemyFrames[1] != null) enemyFrames[1] = null;
            idleFlag = 0;
            // effectTimer also selects the sprite pair below; the byte cast keeps only the low 8
            // bits before widening to short.
            effectTimer = (short)(byte)nextRandom(1, 1);
            if (enemyFrames[0] == null) enemyFrames[0] = engine.loadImage("plane.png");
            if (effectTimer == 1) {
                fctText = 26;
                if (enemyFrames[1] == null) enemyFrames[1] = engine.loadImage("cheer.png");
            } else {
                fctText = 30;
                if (enemyFrames[1] == null) enemyFrames[1] = engine.loadImage("gogo.png");
            }
        } else if (barStage == 0 && busyFlag == 0 && animFrame > 500 && animFrame <= 940 && effectTimer == 0) {
            if (enemyFrames[0] != null) enemyFrames[0] = null;
            if (enemyFrames[1] != null) enemyFrames[1] = null;
            idleFlag = 0;
            effectTimer = (short)(byte)nextRandom(1, 1);
            fctText = 93;
            if (enemyFrames[0] == null) enemyFrames[0] = engine.loadImage("prince.png");
        }
        // Reset play area
        bonusPoints = 0;
        tickCount = 0;
        fadeState = 0;
        bulletCount = 0;
        if (itemAnim == 0) {
            invSlot = 0;
        }
        moveState = 0;
        turnState = 0;
        mode = 1;
        gauge = 100;
        aliveFlag = 0;
        barOffset = 0;
        barStage = 0;
        busyFlag = 0;
        idleState = 0;
        bombCount = 0;
        blockIndex = (byte)nextRandom(4, 0);
        barType = (byte)nextRandom(2, 0);
        // On screen 15 the first nextRandom argument for barType grows from 2 to 3 once phase
        // reaches 20, and to 4 once the two-part counter total reaches 40. Inside the first branch
        // counterValues[1] is below 1, so only phase decides the inner test.
        if (engine.currentScreen == 15) {
            if (counterValues[0] < 40 && counterValues[1] < 1) {
                if (phase >= 20 || counterValues[1] >= 1) {
                    barType = (byte)nextRandom(3, 0);
                }
            } else {
                barType = (byte)nextRandom(4, 0);
            }
        }
        countdownTimer = 5;
        frameCounter = 0;
        bonus = 0;
        dropDistance = 0;
        stepsLeft = 0;
        stepTick = 0;
        altPhase = 0;
        // Roll the item for this stage by screen mode
        if (engine.currentScreen == 12) {
            // One-time event item. It needs no keys, phase at least half of baseY (baseY 30 gives
            // phase 15), nothing granted or held, and partyCount 1. Clearing partyCount keeps it
            // from firing again until partyCount is 1 again.
            if (keys == 0 && phase >= baseY / 2 && granted == 0 && invSlot == 0 && partyCount == 1) {
                partyCount = 0;
                granted = 1;
                if (itemImage == null) itemImage = engine.loadImage("item_event.png");
            } else if (granted == 0 && invSlot == 0) {
                // Bands by roll: under 2 gives 4, 2-4 gives 3, 5-8 gives 2, 9-14 gives 5, 15-16
                // gives 6, 17-19 gives 7, 20-23 gives 8, 24-28 gives 9, 29-34 gives 10, 35-58
                // gives 11, and 59 and up gives no item. Rolls from 0 to 127 pass the byte cast
                // unchanged.
                byte roll = (byte)nextRandom(100, 0);
                if      (roll <  2) granted = 4;
                else if (roll <  5) granted = 3;
                else if (roll <  9) granted = 2;
                else if (roll < 15) granted = 5;
                else if (roll < 17) granted = 6;
                else if (roll < 20) granted = 7;
                else if (roll < 24) granted = 8;
                else if (roll < 29) granted = 9;
                else if (roll < 35) granted = 10;
                else if (roll < 42) granted = 11;
                else if (roll < 50) granted = 11;
                else if (roll < 59) granted = 11;
                else granted = 0;
                // Grants 2 to 5 take their own icon from itemNames (2 is item_help.png, 5 is
                // item_hp.png). Grant 1 is only set by the event branch above, which loads its own
                // icon. Grants 6 and up share item_icon.png. An itemImage still held is never
                // replaced.
                if (itemImage == null && granted != 0 && granted < 6) {
                    itemImage = engine.loadImage(itemNames[granted - 1]);
                } else if (itemImage == null && granted != 0) {
                    itemImage = engine.loadImage("item_icon.png");
                }
            }
        } else if (engine.currentScreen == 15) {
            // Screen 15 clears the grant every stage, so the roll below always happens.
            granted = 0;
            invSlot = 0;
            if (granted == 0) {
                // Bands by roll: under 2 gives 1, 2-4 gives 2, 5-8 gives 3, 9-13 gives 4, 14-19
                // gives 5, 20-26 gives 6, 27-34 gives 7, 35-43 gives 8, and 44 and up gives none.
                byte roll2 = (byte)nextRandom(110, 0);
                if      (roll2 <  2) granted = 1;
                else if (roll2 <  5) granted = 2;
                else if (roll2 <  9) granted = 3;
                else if (roll2 < 14) granted = 4;
                else if (roll2 < 20) granted = 5;
                else if (roll2 < 27) granted = 6;
                else if (roll2 < 35) granted = 7;
                else if (roll2 < 44) granted = 8;
                else granted = 0;
                if (itemImage == null && granted != 0) {
                    itemImage = engine.loadImage("item_icon.png");
                }
            }
        }
    }

    /**
     * Advances a multi-row drop by one call. dropDistance rows are handled in batches of at most
     * 9, one per queue slot. Each row takes two calls: the first refills one emptied queue slot,
     * the second counts the row.
     */
    public void advanceStep() {
        int i = 0;
        if (engine.currentScreen == 12) {
            if (dropDistance != 0) {
                if (stepsLeft == 0) {
                    // Starting a batch. For non-negative phase, altPhase is 1 when phase is even
                    // and 2 when it is odd.
                    altPhase = phase % 2 + 1;
                    // Clamp so the drop stops at row baseY - 1. Example: baseY 20, phase 15 and
                    // dropDistance 8 give 4.
                    if (phase + dropDistance > baseY - 1) {
                        dropDistance = baseY - 1 - phase;
                    }
                    // A clamp to zero or below ends the drop without touching the queue.
                    if (dropDistance <= 0) {
                        dropDistance = 0;
                        stepsLeft = 0;
                    } else if (dropDistance > 9) {
                        stepsLeft = 9;
                    } else {
                        stepsLeft = dropDistance;
                    }
                    // Each case below writes higher slots first, so every source slot is read
                    // before it is replaced.
                    if (stepsLeft == 9) {
                        // A full batch keeps only blockIndex, moved into slot 8; every other slot
                        // becomes empty.
                        blockTypes[8] = blockIndex; blockTypes[7] = 100; blockTypes[6] = 100; blockTypes[5] = 100; blockTypes[4] = 100; blockTypes[3] = 100; blockTypes[2] = 100; blockTypes[1] = 100; blockTypes[0] = 100; blockIndex = 100;
                    } else if (stepsLeft == 8) {
                        blockTypes[8] = blockTypes[1]; blockTypes[7] = blockIndex;
                        blockTypes[6] = 100; blockTypes[5] = 100; blockTypes[4] = 100; blockTypes[3] = 100; blockTypes[2] = 100; blockTypes[1] = 100; blockTypes[0] = 100; blockIndex = 100;
                    } else if (stepsLeft == 7) {
                        blockTypes[8] = blockTypes[1]; blockTypes[7] = blockTypes[0]; blockTypes[6] = blockIndex;
                        blockTypes[5] = 100; blockTypes[4] = 100; blockTypes[3] = 100; blockTypes[2] = 100; blockTypes[1] = 100; blockTypes[0] = 100; blockIndex = 100;
                    } else if (stepsLeft == 6) {
                        blockTypes[8] = blockTypes[2]; blockTypes[7] = blockTypes[1]; blockTypes[6] = blockTypes[0]; blockTypes[5] = blockIndex;
                        blockTypes[4] = 100; blockTypes[3] = 100; blockTypes[2] = 100; blockTypes[1] = 100; blockTypes[0] = 100; blockIndex = 100;
                    } else if (stepsLeft == 5) {
                        blockTypes[8] = blockTypes[3]; blockTypes[7] = blockTypes[2]; blockTypes[6] = blockTypes[1]; blockTypes[5] = blockTypes[0]; blockTypes[4] = blockIndex;
                        blockTypes[3] = 100; blockTypes[2] = 100; blockTypes[1] = 100; blockTypes[0] = 100; blockIndex = 100;
                    } else if (stepsLeft == 4) {
                        blockTypes[8] = blockTypes[4]; blockTypes[7] = blockTypes[3]; blockTypes[6] = blockTypes[2]; blockTypes[5] = blockTypes[1]; blockTypes[4] = blockTypes[0]; blockTypes[3] = blockIndex;
                        blockTypes[2] = 100; blockTypes[1] = 100; blockTypes[0] = 100; blockIndex = 100;
                    } else if (stepsLeft == 3) {
                        // Example: old slots 0-5 move to 3-8 and blockIndex goes to slot 2. Slots
                        // 0, 1 and blockIndex are emptied, to be refilled one per row.
                        blockTypes[8] = blockTypes[5]; blockTypes[7] = blockTypes[4]; blockTypes[6] = blockTypes[3]; blockTypes[5] = blockTypes[2]; blockTypes[4] = blockTypes[1]; blockTypes[3] = blockTypes[0]; blockTypes[2] = blockIndex;
                        blockTypes[1] = 100; blockTypes[0] = 100; blockIndex = 100;
                    } else if (stepsLeft == 2) {
                        blockTypes[8] = blockTypes[6]; blockTypes[7] = blockTypes[5]; blockTypes[6] = blockTypes[4]; blockTypes[5] = blockTypes[3]; blockTypes[4] = blockTypes[2]; blockTypes[3] = blockTypes[1]; blockTypes[2] = blockTypes[0]; blockTypes[1] = blockIndex;
                        blockTypes[0] = 100; blockIndex = 100;
                    } else if (stepsLeft == 1) {
                        // Same one-slot shift as in setupStage.
                        blockTypes[8] = blockTypes[7]; blockTypes[7] = blockTypes[6]; blockTypes[6] = blockTypes[5]; blockTypes[5] = blockTypes[4]; blockTypes[4] = blockTypes[3]; blockTypes[3] = blockTypes[2]; blockTypes[2] = blockTypes[1]; blockTypes[1] = blockTypes[0]; blockTypes[0] = blockIndex;
                        blockIndex = 100;
                    }
                } else {
                    // Tick 1 of a row refills the highest slot still empty. With stepsLeft 3 the
                    // rows fill slot 1, then slot 0, then blockIndex, so the queue is full again
                    // when the batch ends.
                    stepTick++;
                    if (stepTick == 1) {
                        if (stepsLeft - 2 >= 0) {
                            blockTypes[stepsLeft - 2] = (byte)nextRandom(4, 0);
                        } else if (stepsLeft == 1) {
                            blockIndex = (byte)nextRandom(4, 0);
                        }
                    }
                    if (stepTick >= 2) {
                        // The bonus grows by one each row. Starting from alternateLevel 0, three
                        // rows add 1 + 2 + 3 = 6 to bonusPoints.
                        alternateLevel++;
                        bonusPoints += alternateLevel;
                        stepTick = 0;
                        stepsLeft--;
                        dropDistance--;
                        phase++;
                    }
                }
            }
        } else if (engine.currentScreen == 15 && dropDistance != 0) {
            if (stepsLeft == 0) {
                // Phase is not advanced on this screen, so altPhase is the same for every batch of
                // a drop.
                altPhase = phase % 2 + 1;
                if (dropDistance > 9) {
                    stepsLeft = 9;
                } else {
                    stepsLeft = dropDistance;
                }
                if (stepsLeft == 9) {
                    blockTypes[8] = blockIndex; blockTypes[7] = 100; blockTypes[6] = 100; blockTypes[5] = 100; blockTypes[4] = 100; blockTypes[3] = 100; blockTypes[2] = 100; blockTypes[1] = 100; blockTypes[0] = 100; blockIndex = 100;
                } else if (stepsLeft == 8) {
                    blockTypes[8] = blockTypes[1]; blockTypes[7] = blockIndex;
                    blockTypes[6] = 100; blockTypes[5] = 100; blockTypes[4] = 100; blockTypes[3] = 100; blockTypes[2] = 100; blockTypes[1] = 100; blockTypes[0] = 100; blockIndex = 100;
                } else if (stepsLeft == 7) {
                    blockTypes[8] = blockTypes[1]; blockTypes[7] = blockTypes[0]; blockTypes[6] = blockIndex;
                    blockTypes[5] = 100; blockTypes[4] = 100; blockTypes[3] = 100; blockTypes[2] = 100; blockTypes[1] = 100; blockTypes[0] = 100; blockIndex = 100;
                } else if (stepsLeft == 6) {
                    blockTypes[8] = blockTypes[2]; blockTypes[7] = blockTypes[1]; blockTypes[6] = blockTypes[0]; blockTypes[5] = blockIndex;
                    blockTypes[4] = 100; blockTypes[3] = 100; blockTypes[2] = 100; blockTypes[1] = 100; blockTypes[0] = 100; blockIndex = 100;
                } else if (stepsLeft == 5) {
                    blockTypes[8] = blockTypes[3]; blockTypes[7] = blockTypes[2]; blockTypes[6] = blockTypes[1]; blockTypes[5] = blockTypes[0]; blockTypes[4] = blockIndex;
                    blockTypes[3] = 100; blockTypes[2] = 100; blockTypes[1] = 100; blockTypes[0] = 100; blockIndex = 100;
                } else if (stepsLeft == 4) {
                    blockTypes[8] = blockTypes[4]; blockTypes[7] = blockTypes[3]; blockTypes[6] = blockTypes[2]; blockTypes[5] = blockTypes[1]; blockTypes[4] = blockTypes[0]; blockTypes[3] = blockIndex;
                    blockTypes[2] = 100; blockTypes[1] = 100; blockTypes[0] = 100; blockIndex = 100;
                } else if (stepsLeft == 3) {
                    blockTypes[8] = blockTypes[5]; blockTypes[7] = blockTypes[4]; blockTypes[6] = blockTypes[3]; blockTypes[5] = blockTypes[2]; blockTypes[4] = blockTypes[1]; blockTypes[3] = blockTypes[0]; blockTypes[2] = blockIndex;
                    blockTypes[1] = 100; blockTypes[0] = 100; blockIndex = 100;
                } else if (stepsLeft == 2) {
                    blockTypes[8] = blockTypes[6]; blockTypes[7] = blockTypes[5]; blockTypes[6] = blockTypes[4]; blockTypes[5] = blockTypes[3]; blockTypes[4] = blockTypes[2]; blockTypes[3] = blockTypes[1]; blockTypes[2] = blockTypes[0]; blockTypes[1] = blockIndex;
                    blockTypes[0] = 100; blockIndex = 100;
                } else if (stepsLeft == 1) {
                    blockTypes[8] = blockTypes[7]; blockTypes[7] = blockTypes[6]; blockTypes[6] = blockTypes[5]; blockTypes[5] = blockTypes[4]; blockTypes[4] = blockTypes[3]; blockTypes[3] = blockTypes[2]; blockTypes[2] = blockTypes[1]; blockTypes[1] = blockTypes[0]; blockTypes[0] = blockIndex;
                    blockIndex = 100;
                }
            } else {
                stepTick++;
                if (stepTick == 1) {
                    if (stepsLeft - 2 >= 0) {
                        blockTypes[stepsLeft - 2] = (byte)nextRandom(4, 0);
                    } else if (stepsLeft == 1) {
                        blockIndex = (byte)nextRandom(4, 0);
                    }
                }
                if (stepTick >= 2) {
                    stepTick = 0;
                    stepsLeft--;
                    dropDistance--;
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
     * background is loaded here on demand and dropped when the menu is left, so it is reloaded on
     * the next visit.
     */
    public void drawMenu(Graphics g) {
        engine.keyUnhandled = false;
        if (background == null) {
            background = engine.loadImage("gamemenu.png");
        }
        // The whole screen, plus 2 extra rows, is cleared to black before drawing.
        engine.fillColorRect(g, 0, 0, engine.screenWidth, engine.screenHeight + 2, 0, 0, 0);
        if (engine.savedAction == 12) {
            engine.drawImageClipped(g, background, 0, 0, 176, 220, 0, 0, 0);
            // The highlight bar moves in 18-pixel steps, so cursor 2 gives y = 54 + 36 + 5 = 95.
            // The selected label is then drawn over it from another area of the same image.
            engine.drawImageClipped(g, background, 18 + 17, 54 + 18 * engine.menuCursor + 5, 106, 15, 0, 220, 0);
            if (engine.menuCursor == 0) {
                engine.drawImageClipped(g, background, 63, 43 + 14 + 4, 49, 13, 109, 220, 0);
            } else if (engine.menuCursor == 1) {
                engine.drawImageClipped(g, background, 63, 43 + 32 + 4, 49, 13, 0, 235, 0);
            } else if (engine.menuCursor == 2) {
                engine.drawImageClipped(g, background, 63, 97, 49, 13, 51, 235, 0);
            } else if (engine.menuCursor == 3) {
                engine.drawImageClipped(g, background, 63, 115, 49, 13, 104, 235, 0);
            } else if (engine.menuCursor == 4) {
                engine.drawImageClipped(g, background, 63, 133, 49, 13, 0, 249, 0);
            } else if (engine.menuCursor == 5) {
                engine.drawImageClipped(g, background, 63, 151, 49, 13, 56, 249, 0);
            }
        } else {
            engine.drawImageClipped(g, background, 0, 0, 176, 220, 0, 0, 0);
            // clear panel interior
            g.setColor(0xffffff);
            g.fillRect(18 + 25, 27 + 27, 90, 111);
            engine.drawImageClipped(g, background, 18 + 25, 27 + 41, 90, 72, 18 + 25, 32 + 27, 0);
            engine.drawImageClipped(g, background, 18 + 25, 86 + 54, 90, 16, 18 + 25, 149, 0);
            engine.drawImageClipped(g, background, 18 + 17, 63 + 18 * engine.menuCursor + 5, 106, 15, 0, 220, 0);
            if (engine.menuCursor == 0) {
                engine.drawImageClipped(g, background, 63, 43 + 27, 49, 13, 109, 220, 0);
            } else if (engine.menuCursor == 1) {
                engine.drawImageClipped(g, background, 63, 43 + 45, 49, 13, 0, 235, 0);
            } else if (engine.menuCursor == 2) {
                engine.drawImageClipped(g, background, 63, 43 + 63, 49, 13, 51, 235, 0);
            } else if (engine.menuCursor == 3) {
                engine.drawImageClipped(g, background, 63, 43 + 81, 49, 13, 104, 235, 0);
            } else if (engine.menuCursor == 4) {
                // Cursor 4 reuses the label that cursor 5 has in the six-entry layout, matching
                // the exit action at case 4 in handleMenuKey.
                engine.drawImageClipped(g, background, 63, 43 + 99, 49, 13, 56, 249, 0);
            }
        }
        // While subMode is 1, returnState is set to 100 on every draw.
        if (engine.subMode == 1) {
            engine.returnState = 100;
        }
    }

    /**
     * Menu input: -1 moves up, -2 moves down, -5 or -6 confirms. keyUnhandled is cleared first and
     * set again only for any other key, so the caller can pass those keys on.
     */
    public void handleMenuKey(int key) {
        engine.keyUnhandled = false;
        if (key == -1) {
            // Move cursor up
            if (engine.subMode == 0) {
                engine.stopMusic();
                engine.playMusic(2, 1);
                // Up from entry 0 wraps to the last entry: 5 when savedAction is 12, else 4.
                // Cursor moves are ignored while subMode is nonzero.
                if (engine.menuCursor == 0) {
                    if (engine.savedAction == 12) {
                        engine.menuCursor = 5;
                    } else {
                        engine.menuCursor = 4;
                    }
                } else {
                    engine.menuCursor--;
                }
            }
        } else if (key == -2) {
            // Move cursor down
            if (engine.subMode == 0) {
                engine.stopMusic();
                engine.playMusic(2, 1);
                // Down wraps to 0 after entry 5 when savedAction is 12, and after entry 4 when it
                // is 15.
                if (engine.menuCursor == 5 && engine.savedAction == 12) {
                    engine.menuCursor = 0;
                } else if (engine.menuCursor == 4 && engine.savedAction == 15) {
                    engine.menuCursor = 0;
                } else {
                    engine.menuCursor++;
                }
            }
        } else if (key == -5 || key == -6) {
            // Confirm selection
            if (engine.savedAction == 12) {
                // While subMode is nonzero, confirm only sets subMode back to 0 and ignores the
                // cursor. In the five-entry branch, confirm acts whatever subMode is.
                if (engine.subMode == 0) {
                    // The case order must match the label order drawn in drawMenu.
                    switch (engine.menuCursor) {
                        case 0:
                            engine.pendingState = 11;
                            engine.returnState = 11;
                            engine.currentScreen = 23;
                            break;
                        case 1:
                            // Resume returns to savedAction. background is dropped because
                            // drawMenu reloads it when it is null.
                            engine.subMode = 0;
                            if (background != null) {
                                background = null;
                            }
                            engine.currentScreen = engine.savedAction;
                            engine.subCursor = 0;
                            break;
                        case 2:
                            if (background != null) {
                                background = null;
                            }
                            engine.helpPage = 0;
                            engine.helpItemIndex = 0;
                            engine.fadeStep = 0;
                            engine.drawHelpText();
                            break;
                        case 3:
                            if (background != null) {
                                background = null;
                            }
                            engine.fadeStep = 0;
                            engine.setScreen((byte)4);
                            break;
                        case 4:
                            engine.prepareDialog();
                            engine.dialogType = 24;
                            engine.currentScreen = 102;
                            break;
                        case 5:
                            // Exit drops every stage image reference listed here before screen 3.
                            // The enemyFrames array itself is kept and only its entries are
                            // cleared. The cursor is reset to 0 for the next visit.
                            if (background != null) {
                                background = null;
                            }
                            if (engine.infoImage != null) engine.infoImage = null;
                            if (engine.infoPopups != null) engine.infoPopups = null;
                            if (sideImage != null) sideImage = null;
                            if (auxImageA != null) auxImageA = null;
                            if (auxImageB != null) auxImageB = null;
                            if (backgroundImage != null) backgroundImage = null;
                            if (bannerImage != null) bannerImage = null;
                            if (enemyImage != null) enemyImage = null;
                            if (buttonImage != null) buttonImage = null;
                            if (hudBar != null) hudBar = null;
                            if (animImage != null) animImage = null;
                            if (coinImage != null) coinImage = null;
                            if (partImage != null) partImage = null;
                            if (altAnimImage != null) altAnimImage = null;
                            if (overlayImage != null) overlayImage = null;
                            if (smallImage != null) smallImage = null;
                            if (enemyFrames[0] != null) enemyFrames[0] = null;
                            if (enemyFrames[1] != null) enemyFrames[1] = null;
                            if (itemImage != null) itemImage = null;
                            if (dominoFrameImage != null) dominoFrameImage = null;
                            engine.menuCursor = 0;
                            engine.fadeStep = 0;
                            engine.setScreen((byte)3);
                            break;
                        default:
                            break;
                    }
                } else {
                    engine.subMode = 0;
                }
            } else {
                switch (engine.menuCursor) {
                    case 0:
                        engine.currentScreen = 23;
                        break;
                    case 1:
                        engine.subMode = 0;
                        if (background != null) {
                            background = null;
                        }
                        engine.currentScreen = engine.savedAction;
                        engine.subCursor = 0;
                        break;
                    case 2:
                        if (background != null) {
                            background = null;
                        }
                        engine.helpPage = 0;
                        engine.helpItemIndex = 0;
                        engine.fadeStep = 0;
                        engine.drawHelpText();
                        break;
                    case 3:
                        engine.fadeStep = 0;
                        engine.setScreen((byte)4);
                        break;
                    case 4:
                        // Same exit sequence as case 5 of the six-entry menu.
                        if (background != null) {
                            background = null;
                        }
                        if (engine.infoImage != null) engine.infoImage = null;
                        if (engine.infoPopups != null) engine.infoPopups = null;
                        if (sideImage != null) sideImage = null;
                        if (auxImageA != null) auxImageA = null;
                        if (auxImageB != null) auxImageB = null;
                        if (backgroundImage != null) backgroundImage = null;
                        if (bannerImage != null) bannerImage = null;
                        if (enemyImage != null) enemyImage = null;
                        if (buttonImage != null) buttonImage = null;
                        if (hudBar != null) hudBar = null;
                        if (animImage != null) animImage = null;
                        if (coinImage != null) coinImage = null;
                        if (partImage != null) partImage = null;
                        if (altAnimImage != null) altAnimImage = null;
                        if (overlayImage != null) overlayImage = null;
                        if (smallImage != null) smallImage = null;
                        if (enemyFrames[0] != null) enemyFrames[0] = null;
                        if (enemyFrames[1] != null) enemyFrames[1] = null;
                        if (itemImage != null) itemImage = null;
                        if (dominoFrameImage != null) dominoFrameImage = null;
                        engine.menuCursor = 0;
                        engine.fadeStep = 0;
                        engine.setScreen((byte)3);
                        break;
                    default:
                        break;
                }
            }
        } else {
            engine.keyUnhandled = true;
        }
    }
}
