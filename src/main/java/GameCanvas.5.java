import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws and erases the playfield for one player view, including the round-end score pop-up, the
 * bonus digits and a row of nine domino slots. Every erase in drawBoard repaints a rectangle from
 * back.png, so its rectangles must cover what render and drawTileRow drew at the same state.
 */
class GameCanvas extends Canvas {
    public MainCanvas engine;
    Image dominoStandImage = null;
    Image dominoOverImage = null;
    Image imgCase = null;
    Image overlayImage = null;
    int blockNumber;
    int liftState;
    int fourFlameUp;
    byte feverFrame;
    byte gun;
    int dominoXValue;
    int counter;
    byte dropDistance;
    byte shieldFrame;
    int[] tone;
    byte auxFlag;
    byte auxStep;
    byte attackType;
    byte effectType;
    byte nextFrame;
    byte effectStepCount;
    byte p1BombCntDw;
    int chainCount;
    byte TwinkleFrame;
    byte roundOverMark;
    byte twinkleOfMidLine;
    int mylevel;
    int[] score1P;
    int[] score2P;
    int roundScore;
    int bonusPoint;
    Image imgBuffer;
    Image frameImage = null;
    Image auxImageB = null;

    /**
     * Draws the round-end score and the bonus. While fourFlameUp is 0 each call advances
     * roundOverMark by one. That steps the pop-up through stages 1 to 5, and beyond 5 nothing is
     * drawn.
     */
    public void render(Graphics g) {
        int p1w = 0;
        int p1w1 = 0;
        int p1 = 0;
        int p2 = 0;
        int p3 = 0;
        int q = 0;
        int mark[] = new int[4];

        if (fourFlameUp == 0) {
            roundOverMark++;
        }
        // Scoring and the bonus credit run only on the call where roundOverMark first reaches 1,
        // so they are added once per round end, not once per frame.
        if (roundOverMark == 1) {
            if (engine.gameState <= 13) {
                updateScoring();
            }

            // the scores are kept in base-100 groups; add the bonus to both totals and carry
            if (bonusPoint != 0) {
                // For example, a bonus of 12345 adds 1 to group 0, 23 to group 1 and 45 to group
                // 2. Group 0 is never reduced, so it holds everything above 9999.
                score1P[0] += bonusPoint / 10000;
                score2P[0] += bonusPoint / 10000;
                score1P[1] += bonusPoint % 10000 / 100;
                score2P[1] += bonusPoint % 10000 / 100;
                score1P[2] += bonusPoint % 100;
                score2P[2] += bonusPoint % 100;

                // The low group must carry before the middle one, because its carry can push the
                // middle group past 99. For example, 60 + 45 gives 105, so the middle group gets 1
                // and the low group keeps 5.
                if (score1P[2] >= 100) {
                    score1P[1] += score1P[2] / 100;
                    score1P[2] = score1P[2] % 100;
                }
                if (score1P[1] >= 100) {
                    score1P[0] += score1P[1] / 100;
                    score1P[1] = score1P[1] % 100;
                }
                if (score2P[2] >= 100) {
                    score2P[1] += score2P[2] / 100;
                    score2P[2] = score2P[2] % 100;
                }
                if (score2P[1] >= 100) {
                    score2P[0] += score2P[1] / 100;
                    score2P[1] = score2P[1] % 100;
                }
            }
        }

        // Images are loaded only while still null, so repeated calls reuse them. aboutImage and
        // itemImage are kept on engine.
        if (engine.aboutImage == null) {
            engine.aboutImage = engine.loadImage("point_s.png");
        }
        if (engine.itemImage == null) {
            engine.itemImage = engine.loadImage("point_b.png");
        }

        if (imgCase == null) {
            imgCase = engine.loadImage("point.png");
        }

        if (imgBuffer == null) {
            imgBuffer = engine.loadImage("num.png");
        }

        // pick the two leading digits and the row of the digit strip for the score's size
        if (roundScore < 100) {
            // For example, 47 gives mark[1]=4 and mark[0]=7, and 4700 gives the same pair with
            // source row 14. q is 1 only when the leading digit is nonzero, so a leading zero is
            // not drawn.
            mark[1] = roundScore % 100 / 10;
            if (mark[1] == 0) {
                q = 0;
            } else {
                q = 1;
            }

            mark[0] = roundScore % 10;
            p1 = 28;
            p1w = 32;
        } else if (roundScore < 10000) {
            mark[1] = roundScore % 10000 / 1000;
            if (mark[1] == 0) {
                q = 0;
            } else {
                q = 1;
            }

            mark[0] = roundScore % 1000 / 100;
            p1 = 14;
            p1w = 16;
        } else {
            mark[1] = roundScore % 1000000 / 100000;
            if (mark[1] == 0) {
                q = 0;
            } else {
                q = 1;
            }

            mark[0] = roundScore % 100000 / 10000;
            p1 = 0;
            p1w = 0;
        }

        // Glyphs are 12 wide and source x 0 is the leading sign, followed by digits at 12 + 12 *
        // digit. With q=1 the sign is drawn at x 15 and the digits at 27 and 39. With q=0 the sign
        // is at 21 and the single digit at 33, shifted half a glyph to stay centred.
        if (roundOverMark == 1 && roundScore != 0) {
            engine.drawImageClipped(g, engine.aboutImage, 21 - q * 6, 97, 12, 14, 0, p1, 0);

            for (int kk = 1; kk > -1; kk--) {
                if (kk <= q) {
                    engine.drawImageClipped(g, engine.aboutImage, 39 + (q - 1) * 6 - 12 * kk, 97, 12, 14, 12 + 12 * mark[kk], p1, 0);
                }
                mark[kk] = 0;
            }
        } else if (roundOverMark == 2 && roundScore != 0) {
            engine.drawImageClipped(g, engine.aboutImage, 21 - q * 6, 87, 12, 14, 0, p1, 0);

            for (int kk = 1; kk > -1; kk--) {
                if (kk <= q) {
                    engine.drawImageClipped(g, engine.aboutImage, 39 + (q - 1) * 6 - 12 * kk, 87, 12, 14, 12 + 12 * mark[kk], p1, 0);
                }
                mark[kk] = 0;
            }
        } else if (roundOverMark == 3 && roundScore != 0) {
            engine.drawImageClipped(g, engine.aboutImage, 21 - q * 6, 77, 12, 14, 0, p1, 0);

            for (int kk = 1; kk > -1; kk--) {
                if (kk <= q) {
                    engine.drawImageClipped(g, engine.aboutImage, 39 + (q - 1) * 6 - 12 * kk, 77, 12, 14, 12 + 12 * mark[kk], p1, 0);
                }
                mark[kk] = 0;
            }
        } else if (roundOverMark == 4 && roundScore != 0) {

            // Stage 4 draws the case frame and the larger 17-pixel glyphs from itemImage, using
            // source row p1w instead of p1.
            engine.drawImageClipped(g, imgCase, 7, 66, 51, 34, 2, 3, 0);
            engine.drawImageClipped(g, engine.itemImage, 17 - q * 8, 74, 17, 16, 1, p1w, 0);

            for (int kk = 1; kk > -1; kk--) {
                if (kk <= q) {
                    engine.drawImageClipped(g, engine.itemImage, 42 + (q - 1) * 8 - 17 * kk, 74, 17, 16, 18 + 17 * mark[kk], p1w, 0);
                }
                mark[kk] = 0;
            }
        } else if (roundOverMark == 5 && roundScore != 0) {
            engine.drawImageClipped(g, imgCase, 5, 63, 57, 42, 57, 0, 0);
        }

        // Only the last four digits of bonusPoint are shown, although the full value was credited
        // above. Drawing stops once fourFlameUp becomes nonzero.
        if (bonusPoint != 0 && roundOverMark <= 5 && fourFlameUp == 0) {
            mark[3] = bonusPoint % 10000 / 1000;

            // p2 is the highest digit index to draw. It drops past leading zeros only, so interior
            // zeros stay. For example, 305 gives p2=2 and draws 3, 0, 5, while 45 gives p2=1.
            if (mark[3] == 0) {
                p2 = 2;
            } else {
                p2 = 3;
            }

            mark[2] = bonusPoint % 1000 / 100;
            if (mark[2] == 0) {
                if (p2 == 2) {
                    p2 = 1;
                }
            }

            mark[1] = bonusPoint % 100 / 10;
            if (mark[1] == 0) {
                if (p2 == 1) {
                    p2 = 0;
                }
            }

            mark[0] = bonusPoint % 10;
            p1w1 = 2;

            // p1w1 is the number of rows, 1 or 2. It is 1 when either the upper or the lower digit
            // pair is zero. The vertical start (162 - 29 * rows) / 2 gives 52 for two rows and 66
            // for one.
            if (bonusPoint % 10000 / 100 == 0 || bonusPoint % 100 == 0) {
                p1w1 = 1;
            }
            // Alternates the x position by 2 pixels with counter's parity.
            p3 = counter % 2;

            // upper row holds the two high digits, lower row the two low digits
            for (int kk = 3; kk > -1; kk--) {
                if (kk > 1) {
                    if (kk <= p2) {
                        engine.drawImageClipped(g, imgBuffer, 87 - 27 * (kk - 2) + (p3 * 2), (162 - 29 * p1w1) / 2, 27, 29, 27 * mark[kk], 29, 0);
                    }
                    mark[kk] = 0;
                } else {
                    // The lower pair is skipped entirely when it is 00, so 1200 draws only "12" on
                    // one row.
                    if (bonusPoint % 100 != 0) {
                        if (kk <= p2) {
                            engine.drawImageClipped(g, imgBuffer, 87 - 27 * kk + (p3 * 2), (162 - 29 * p1w1) / 2 + 29 * (p1w1 - 1), 27, 29, 27 * mark[kk], 0, 0);
                        }
                        mark[kk] = 0;
                    }
                }
            }
        }
        if (mark != null) {
            mark = null;
        }

    }

    /**
     * Called from render only while gameState is at most 13, so the state-15 branch runs only
     * through other callers.
     */
    public void updateScoring() {
        if (engine.gameState == 12) {
            // The chain grows only while shieldFrame, dropDistance and blockNumber are all 0. Any
            // of them nonzero restarts it at 1. Uninterrupted calls add 1, 2, 3 and so on to
            // roundScore.
            if (shieldFrame == 0 && dropDistance == 0 && blockNumber == 0) {
                chainCount++;
            } else {
                chainCount = 1;
            }

            // A drop of more than 1 earns nothing and sets twinkleOfMidLine instead.
            if (dropDistance <= 1) {
                roundScore += chainCount;
            } else {
                twinkleOfMidLine = 5;
            }

            // add the round score to both totals in base-100 groups and carry
            score1P[0] += roundScore / 10000;
            score2P[0] += roundScore / 10000;
            score1P[1] += roundScore % 10000 / 100;
            score2P[1] += roundScore % 10000 / 100;
            score1P[2] += roundScore % 100;
            score2P[2] += roundScore % 100;

            if (score1P[2] >= 100) {
                score1P[1] += score1P[2] / 100;
                score1P[2] = score1P[2] % 100;
            }
            if (score1P[1] >= 100) {
                score1P[0] += score1P[1] / 100;
                score1P[1] = score1P[1] % 100;
            }

            if (score2P[2] >= 100) {
                score2P[1] += score2P[2] / 100;
                score2P[2] = score2P[2] % 100;
            }
            if (score2P[1] >= 100) {
                score2P[0] += score2P[1] / 100;
                score2P[1] = score2P[1] % 100;
            }

            // After an interrupted chain has scored its 1, it is reset to 0, so the next clean
            // call counts 1 again.
            if (shieldFrame != 0 || dropDistance != 0) {
                chainCount = 0;
            }
        } else if (engine.gameState == 15) {
            if (shieldFrame == 0 && dropDistance == 0) {
                if (TwinkleFrame < 10) {
                    TwinkleFrame++;
                }
                // TwinkleFrame is capped at 10, so fourFlameUp stays in 0 to 9. A nonzero value
                // freezes roundOverMark and hides the bonus in render.
                fourFlameUp = TwinkleFrame - 1;
            } else {
                TwinkleFrame = 0;
            }
        }
    }

    /**
     * Draws the nine slots along a diagonal: 16 pixels right and 8 up per slot. Slot 0 is at (40,
     * 105) and slot 8 at (168, 41). tone[len] selects a 35-pixel-high source frame, and tone needs
     * at least 9 entries.
     */
    public void drawTileRow(Graphics g) {
        int len;

        if (dominoStandImage == null) {
            dominoStandImage = engine.loadImage("dominoL_stand.png");
        }

        // Drawn from slot 8 down to 0 so that lower slots, which sit nearer the bottom, overlap
        // the ones behind them.
        for (len = 8; len >= 0; len--) {
            // 100 marks an empty slot
            if (tone[len] == 100) {
                continue;
            }
            // dominoOverImage is not loaded here and has to be set before gun is 10. Slots up to
            // dominoXValue - 32 are drawn fallen and the rest standing. In states 13 and 16 every
            // slot is drawn fallen.
            if (gun == 10) {
                if (engine.gameState != 13 && engine.gameState != 16) {
                    if (dominoXValue - 32 > len) {
                        engine.drawImageClipped(g, dominoOverImage, 42 + 16 * len, 58 - 8 * len + 44, 28, 35, 0, tone[len] * 35, 0);
                    } else if (dominoXValue - 32 == len) {
                        engine.drawImageClipped(g, dominoOverImage, 42 + 16 * len, 58 - 8 * len + 44, 28, 35, 0, tone[len] * 35, 0);
                    } else {
                        engine.drawImageClipped(g, dominoStandImage, 40 + 16 * len, 61 - 8 * len + 44, 18, 35, 0, tone[len] * 35, 0);
                    }
                } else {
                    engine.drawImageClipped(g, dominoOverImage, 42 + 16 * len, 58 - 8 * len + 44, 28, 35, 0, tone[len] * 35, 0);
                }

            } else if (gun == 12) {
                // With liftState 1, the slot at blockNumber - 2 is drawn 15 pixels higher.
                if (blockNumber - 2 == len && liftState == 1) {
                    engine.drawImageClipped(g, dominoStandImage, 40 + 16 * len, 61 - 8 * len - 15 + 44, 18, 35, 0, tone[len] * 35, 0);
                } else {
                    engine.drawImageClipped(g, dominoStandImage, 40 + 16 * len, 61 - 8 * len + 44, 18, 35, 0, tone[len] * 35, 0);
                }

            } else {
                engine.drawImageClipped(g, dominoStandImage, 40 + 16 * len, 61 - 8 * len + 44, 18, 35, 0, tone[len] * 35, 0);
            }

        }
    }

    public void paint(Graphics g) {
        paintState(g);
    }

    public void repaintFrame(Graphics g) {
        paintState(g);
    }

    // restores the given region from the background image
    public void drawBackground(Graphics g, int x, int y, int w, int h) {
        // A failed load leaves auxImageB null, so the next call tries to load it again.
        if (auxImageB == null) {
            try {
                auxImageB = Image.createImage("/res/back.png");
            } catch (Exception ex) {
                System.out.println("Exception Error : " + ex);
            }
        }
        // setClip replaces the current clip rather than intersecting it, and the clip is left at
        // this region after returning.
        g.setClip(x, y, w, h);
        g.drawImage(auxImageB, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Erases by repainting background regions, with the same +44 vertical offset that drawTileRow
     * uses.
     */
    public void drawBoard(Graphics g) {
        int len;

        // dominoXValue 100 means no marked slot, and then the per-slot tables are not indexed.
        if (dominoXValue != 100) {
            drawBackground(g, clearX[dominoXValue], clearY[dominoXValue] + 44, clearW[dominoXValue], clearH[dominoXValue]);

            if (gun == 12) {
                if (blockNumber == 1 && liftState == 1) {
                    drawBackground(g, markX[dominoXValue], markY[dominoXValue] - 15 + 44, markW[dominoXValue], markH[dominoXValue]);
                }
            } else if (feverFrame == 100) {
                drawBackground(g, markX[dominoXValue] - 1, markY[dominoXValue] - 1 + 44, markW[dominoXValue] + 2, markH[dominoXValue] + 2);
            } else {
                drawBackground(g, markX[dominoXValue], markY[dominoXValue] + 44, markW[dominoXValue], markH[dominoXValue]);
            }
        }

        for (len = 8; len >= 0; len--) {
            if (tone[len] == 100) {
                continue;
            }
            if (gun == 10) {
                if (engine.gameState != 13 && engine.gameState != 16) {
                    // This uses the same split as drawTileRow: slots up to dominoXValue - 32 use
                    // the wider fallen rectangle.
                    if (dominoXValue - 32 >= len) {
                        drawBackground(g, 42 + 16 * len, 58 - 8 * len + 44, 28, 35);
                    } else {
                        drawBackground(g, 40 + 16 * len, 61 - 8 * len + 44, 17, 34);
                    }
                } else {
                    drawBackground(g, 42 + 16 * len, 58 - 8 * len + 44, 28, 35);
                }
            } else if (gun == 12) {
                if (blockNumber - 2 == len && liftState == 1) {
                    drawBackground(g, 40 + 16 * len, 61 - 8 * len - 15 + 44, 18, 35);
                } else {
                    drawBackground(g, 40 + 16 * len, 61 - 8 * len + 44, 18, 35);
                }
            } else if (fourFlameUp == 0) {
                drawBackground(g, 40 + 16 * len, 61 - 8 * len + 44, 18, 35);
            } else {
                drawBackground(g, 40 + 16 * len, 61 - 8 * len + 44, 18, 35);
            }

        }
        // Attack and effect erases happen only in states 12 and 13, or in 15 and 16 through the
        // table path below.
        if (engine.gameState != 12 && engine.gameState != 13) {
            if (engine.gameState == 15 || engine.gameState == 16) {
                if (attackType != 0) {
                    // (counter + 1) % 2 switches the top between y 150 and 149 with counter's
                    // parity.
                    drawBackground(g, 82, 94 - (counter + 1) % 2 + 56, 12, 12);
                } else if (effectType != 0) {
                    if (nextFrame == 0) {
                        drawBackground(g, 82, 94 - (counter + 1) % 2 + 56, 12, 12);
                    } else if (nextFrame == 1) {
                        drawBackground(g, 78, 131, 20, 20);
                    } else if (nextFrame > 1 && nextFrame < effectStepCount) {
                        // Each effect type owns ten table entries, for nextFrame 2 to 11. For
                        // example, effectType 2 with nextFrame 4 gives index 12.
                        drawBackground(g, effectX[(effectType - 1) * 10 + nextFrame - 2], effectY[(effectType - 1) * 10 + nextFrame - 2] + 44,
                                effectW[(effectType - 1) * 10 + nextFrame - 2], effectH[(effectType - 1) * 10 + nextFrame - 2]);
                    }
                }
            }
        } else if (attackType != 0) {
            switch (attackType) {
                case 1:
                    drawBackground(g, 84, 151, 8, 11);
                    break;
                case 2:
                    drawBackground(g, 82, 92 + 2 * ((counter + 1) % 2) + 56, 14, 14 - 2 * ((counter + 1) % 2));
                    break;
                case 3:
                    if (counter % 2 == 1) {
                        drawBackground(g, 81, 150, 15, 11);
                        break;
                    }
                    drawBackground(g, 82, 151, 13, 9);
                    break;
                case 4:
                    drawBackground(g, 83, 152, 10, 10);
                    break;
                case 5:
                    drawBackground(g, 81, 94 - (counter + 1) % 2 + 56, 15, 11);
                    break;
                default:
                    drawBackground(g, 82, 94 - (counter + 1) % 2 + 56, 12, 12);
                    break;
            }
        } else if (effectType != 0) {
            switch (effectType) {
                case 1:
                    if (nextFrame == 0) {
                        drawBackground(g, 84, 151, 8, 11);
                        break;
                    }
                    if (nextFrame == 1) {
                        drawBackground(g, 68, 145, 44, 17);
                        break;
                    }
                    if (nextFrame == 2) {
                        drawBackground(g, 68, 140, 44, 17);
                        break;
                    }
                    if (nextFrame == 3) {
                        drawBackground(g, 68, 135, 44, 17);
                    }
                    break;
                case 2:
                    if (p1BombCntDw == 0) {
                        if (nextFrame == 0) {
                            drawBackground(g, 82, 92 + 2 * ((counter + 1) % 2) + 56, 14, 14 - 2 * ((counter + 1) % 2));
                            break;
                        }
                        drawBackground(g, 76, 136, 28, 22);
                        // Starts the countdown at 80. The branches below erase specific rectangles
                        // for 79 to 74, a six-step cycle above 6, and single steps for 6 to 1.
                        p1BombCntDw = 80;
                        break;
                    }
                    if (p1BombCntDw == 79) {
                        drawBackground(g, 107, 104, 33, 25);
                        break;
                    }
                    if (p1BombCntDw == 78) {
                        drawBackground(g, 57, 104, 35, 25);
                        break;
                    }
                    if (p1BombCntDw == 77) {
                        drawBackground(g, 57, 104, 33, 25);
                        break;
                    }
                    if (p1BombCntDw == 76) {
                        drawBackground(g, 57, 125, 22, 6);
                        drawBackground(g, 51, 101, 23, 17);
                        break;
                    }
                    if (p1BombCntDw == 75) {
                        drawBackground(g, 77, 126, 22, 6);
                        drawBackground(g, 45, 128, 29, 13);
                        break;
                    }
                    if (p1BombCntDw == 74) {
                        drawBackground(g, 139, 126, 22, 6);
                        drawBackground(g, 78, 120, 19, 21);
                        break;
                    }
                    // Above 6 the rectangle follows p1BombCntDw % 6, unless gun is 11.
                    if (p1BombCntDw > 6) {
                        if (gun == 11) {
                            drawBackground(g, 41, 123, 20, 19);
                            break;
                        }
                        if (p1BombCntDw % 6 == 2) {
                            drawBackground(g, 48, 120, 19, 21);
                            break;
                        }
                        if (p1BombCntDw % 6 != 1 && p1BombCntDw % 6 != 3) {
                            if (p1BombCntDw % 6 != 0 && p1BombCntDw % 6 != 4) {
                                drawBackground(g, 43, 118, 19, 21);
                                break;
                            }
                            drawBackground(g, 44, 120, 20, 20);
                            break;
                        }
                        drawBackground(g, 46, 121, 20, 19);
                        break;
                    }
                    if (p1BombCntDw == 6) {
                        drawBackground(g, 41, 132, 29, 13);
                        break;
                    }
                    if (p1BombCntDw == 5) {
                        drawBackground(g, 109, 126, 22, 6);
                        drawBackground(g, 48, 120, 19, 21);
                        break;
                    }
                    if (p1BombCntDw == 4) {
                        drawBackground(g, 57, 126, 22, 6);
                        drawBackground(g, 50, 101, 23, 17);
                        break;
                    }
                    if (p1BombCntDw == 3) {
                        drawBackground(g, 57, 129, 22, 6);
                        drawBackground(g, 50, 120, 29, 13);
                        break;
                    }
                    if (p1BombCntDw == 2) {
                        drawBackground(g, 87, 129, 22, 6);
                        drawBackground(g, 80, 120, 29, 13);
                        break;
                    }
                    if (p1BombCntDw == 1) {
                        drawBackground(g, 107, 129, 22, 6);
                        drawBackground(g, 100, 120, 29, 13);
                    }
                    break;
                case 3:
                    if (nextFrame == 0) {
                        if (counter % 2 == 1) {
                            drawBackground(g, 81, 150, 15, 11);
                            break;
                        }
                        drawBackground(g, 82, 151, 13, 9);
                        break;
                    }
                    if (nextFrame == 1) {
                        drawBackground(g, 77, 143, 23, 19);
                        break;
                    }
                    if (nextFrame == 2) {
                        drawBackground(g, 77, 143, 23, 19);
                    }
                    break;
                case 4:
                    if (nextFrame == 0) {
                        if (counter % 2 == 1) {
                            drawBackground(g, 83, 152, 10, 10);
                            break;
                        }
                        drawBackground(g, 83, 152, 10, 10);
                        break;
                    }
                    if (nextFrame != 1 && nextFrame != 3) {
                        if (nextFrame != 2 && nextFrame != 4) {
                            if (nextFrame == 5) {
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
                    if (nextFrame == 0) {
                        drawBackground(g, 81, 94 - (counter + 1) % 2 + 56, 15, 11);
                        break;
                    }
                    if (nextFrame == 1) {
                        drawBackground(g, 79, 139, 21, 21);
                        break;
                    }
                    if (nextFrame == 2) {
                        drawBackground(g, 79, 133, 21, 19);
                        break;
                    }
                    if (nextFrame == 3) {
                        drawBackground(g, 79, 129, 21, 18);
                    }
                    break;
                default:
                    if (nextFrame == 0) {
                        drawBackground(g, 82, 94 - (counter + 1) % 2 + 56, 12, 12);
                        break;
                    }
                    if (nextFrame == 1) {
                        drawBackground(g, 78, 131, 20, 20);
                        break;
                    }
                    if (nextFrame > 1 && nextFrame < effectStepCount) {
                        // Types 6 and above reuse the same tables from index 0, offset by
                        // effectType - 6 instead of - 1.
                        drawBackground(g, effectX[(effectType - 6) * 10 + nextFrame - 2], effectY[(effectType - 6) * 10 + nextFrame - 2] + 44,
                                effectW[(effectType - 6) * 10 + nextFrame - 2], effectH[(effectType - 6) * 10 + nextFrame - 2]);
                    }
                    break;
            }
        }

        // These rectangles cover the stage 1 to 5 pop-ups. For example, stage 1 draws from x 15 to
        // 51 at most, which is 36 wide.
        if (roundOverMark == 1) {
            drawBackground(g, 15, 97, 36, 14);
        } else if (roundOverMark == 2) {
            drawBackground(g, 15, 87, 36, 14);
        } else if (roundOverMark == 3) {
            drawBackground(g, 15, 77, 36, 14);
        } else if (roundOverMark == 4) {
            drawBackground(g, 7, 66, 68, 34);
        } else if (roundOverMark == 5) {
            drawBackground(g, 5, 63, 72, 42);
        }

        if (gun == 5 && dropDistance > 1) {
            drawBackground(g, 72, 31, 32, 24);
        } else if (gun == 9) {
            if ((mylevel % 2) == 0) {
                drawBackground(g, 68, 36, 43, 33);
            } else {
                drawBackground(g, 77, 32, 22, 32);
            }
        }
        // This region is repainted on every call, whatever the state.
        drawBackground(g, 112, 143, 64, 19);

        // Clears the bonus digit area while a bonus may still be showing.
        if (roundOverMark != 0 && roundOverMark <= 5 && bonusPoint != 0) {
            drawBackground(g, 60, 54, 56, 58);
        }
    }

}
