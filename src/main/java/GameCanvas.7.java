import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas holding the item, effect, slide and digit-display drawing. All blits go through
 * engine.drawImageClipped. Several fields are per-paint counters, so each paint call also advances
 * animation state.
 */
class GameCanvas extends Canvas {
    public MainCanvas engine;

    Image[] characterImages = null;
    Image itemImage = null; // 道具画像
    Image effectImage = null;
    int dropDistance;
    byte flashTimer2;

    /**
     * Eight decimal digits from splitDigits, ones digit at index 0.
     */
    int[] digitValues; // 表示桁別数値
    /**
     * Index of the highest nonzero digit in digitValues, so one less than the digit count shown.
     */
    int digitCount; // 表示桁数

    byte mode;
    byte auxFlag;

    int animFrame;

    byte cursorVisible;
    short effectTimer;
    byte delayTicks;

    byte bonusKind;
    byte actionType;
    byte heroY;
    byte heroFacing;
    byte animFrame3;

    int actionState;

    /**
     * Draws the item or effect for engine.actionState 12 or 0x0f and advances its stage counters.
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

        if (engine.actionState == 12) {
            // animFrame3 is a countdown advanced once per paint. When it reaches 0, the current
            // action ends by clearing actionType.
            if (animFrame3 != 0) {
                if (--animFrame3 == 0) {
                    actionType = 0;
                }
            }
            // A pending bonus is drawn in place of any action. Kinds above 5 select column
            // bonusKind - 6 of a 12-pixel icon strip.
            if (bonusKind != 0) {
                if (bonusKind > 5) {
                    i = bonusKind - 6;
                } else {
                    i = bonusKind;
                }
                if (itemImage == null) {
                    itemImage = engine.loadImage(ITEM_IMAGE_SRC[i - 1]); // 道具画像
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
                    // The Y offset and the height shrink together, so the sprite bottom stays at
                    // 162: 148 + 14 or 150 + 12.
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
                    // Vertical bob of one pixel: Y is 150 on even frames and 149 on odd frames.
                    engine.drawImageClipped(g, itemImage, 81, 94 - animFrame % 2 + 56, imgWidth, imgHeight, imgX, imgY, 0);
                    break;
                default:
                    i = bonusKind - 6;
                    imgWidth = 12;
                    imgHeight = 12;
                    imgX = 12 * i;
                    imgY = 0;
                    engine.drawImageClipped(g, itemImage, 82, 94 - animFrame % 2 + 56, imgWidth, imgHeight, imgX, imgY, 0);
                } // switch
            } else if (actionType != 0) {
                // 演出段階を進め、効果画像の切り替え時は画像を読み直す
                if (heroFacing != 0 && heroFacing > heroY && dropDistance == 0) {
                    heroY += 1;
                    if (actionType >= 6) {
                        if (1 <= heroY && heroY <= 2) {
                            if (itemImage != null) {
                                itemImage = null;
                            }
                        }
                    }
                }

                // Items (actionType 1..5) index ITEM_IMAGE_SRC from 1. Effects (6..13) index the
                // eight EFFECT_IMAGE_SRC entries from 6.
                if (itemImage == null && actionType <= 5) {
                    itemImage = engine.loadImage(ITEM_IMAGE_SRC[actionType - 1]);
                } else if (itemImage == null && actionType >= 6) {
                    if (heroY == 0) {
                        itemImage = engine.loadImage("item_icon.png");
                    } else if (heroY == 1) {
                        itemImage = engine.loadImage("effect_icon.png");
                    } else {
                        itemImage = engine.loadImage(EFFECT_IMAGE_SRC[actionType - 6]);
                    }
                }

                switch (actionType) {
                case 0x01:
                    cursorVisible = (byte) nextRandom(4, 1);
                    imgWidth = 8;
                    imgHeight = 11;
                    imgX = imgWidth * (animFrame % 2);
                    imgY = 0;
                    if (heroY == 0) {
                        engine.drawImageClipped(g, itemImage, 84, 151, imgWidth, imgHeight, imgX, imgY, 0);
                    } else if (heroY == 1) {
                        engine.drawImageClipped(g, itemImage, 68, 145, 44, 17, 16, 0, 0);
                    } else if (heroY == 2) {
                        engine.drawImageClipped(g, itemImage, 68, 140, 44, 17, 16, 0, 0);
                    } else if (heroY == 3) {
                        engine.drawImageClipped(g, itemImage, 68, 135, 44, 17, 16, 0, 0);
                    }
                    break;
                case 0x02:
                    // For action 2, animFrame3 drives the sequence. Values 79..74 are the opening
                    // frames, values above 6 repeat a six-frame loop (a fixed pose in mode 0x0b),
                    // and 6..1 are the closing frames. At 0 the idle icon or stage pose is shown.
                    if (animFrame3 == 0) {
                        if (heroY == 0) {
                            engine.drawImageClipped(g, itemImage, 82, 92 + 2 * (animFrame % 2) + 56, 14, 14 - 2 * (animFrame % 2), 28, 15 * (animFrame % 2), 0);
                        } else {
                            engine.drawImageClipped(g, itemImage, 76, 136, 28, 22, 0, 0, 0);
                        }
                    } else if (animFrame3 == 79) {
                        engine.drawImageClipped(g, itemImage, 107, 104, 33, 25, 80, 0, 0);
                    } else if (animFrame3 == 78) {
                        engine.drawImageClipped(g, itemImage, 57, 104, 35, 25, 45, 0, 0);
                    } else if (animFrame3 == 77) {
                        engine.drawImageClipped(g, itemImage, 57, 104, 33, 25, 80, 0, 0);
                    } else if (animFrame3 == 76) {
                        engine.drawImageClipped(g, itemImage, 57, 125, 22, 6, 66, 38, 0);
                        engine.drawImageClipped(g, itemImage, 51, 101, 23, 17, 42, 25, 0);
                    } else if (animFrame3 == 75) {
                        engine.drawImageClipped(g, itemImage, 77, 126, 22, 6, 66, 38, 0);
                        engine.drawImageClipped(g, itemImage, 45, 128, 29, 13, 65, 25, 0);
                    } else if (animFrame3 == 74) {
                        engine.drawImageClipped(g, itemImage, 109, 126, 22, 6, 66, 38, 0);
                        engine.drawImageClipped(g, itemImage, 48, 120, 19, 21, 94, 25, 0);
                    } else if (animFrame3 > 6) {
                        if (mode == 0x0b) {
                            engine.drawImageClipped(g, itemImage, 41, 123, 20, 19, 40, 42, 0);
                        } else {
                            // The loop pose is chosen by animFrame3 % 6: 2 and 5 draw the same
                            // frame at two offsets, 1 and 3 draw one pose, and 0 and 4 draw
                            // another.
                            if (animFrame3 % 6 == 2) {
                                engine.drawImageClipped(g, itemImage, 48, 120, 19, 21, 94, 25, 0);
                            } else if (animFrame3 % 6 == 1 || animFrame3 % 6 == 3) {
                                engine.drawImageClipped(g, itemImage, 46, 121, 20, 19, 0, 28, 0);
                            } else if (animFrame3 % 6 == 0 || animFrame3 % 6 == 4) {
                                engine.drawImageClipped(g, itemImage, 44, 120, 20, 20, 20, 28, 0);
                            } else {
                                engine.drawImageClipped(g, itemImage, 43, 118, 19, 21, 94, 25, 0);
                            }
                        }
                    } else if (animFrame3 == 6) {
                        engine.drawImageClipped(g, itemImage, 41, 132, 29, 13, 65, 25, 0);
                    } else if (animFrame3 == 5) {
                        engine.drawImageClipped(g, itemImage, 109, 126, 22, 6, 66, 38, 0);
                        engine.drawImageClipped(g, itemImage, 48, 120, 19, 21, 94, 25, 0);
                    } else if (animFrame3 == 4) {
                        engine.drawImageClipped(g, itemImage, 57, 126, 22, 6, 66, 38, 0);
                        engine.drawImageClipped(g, itemImage, 50, 101, 23, 17, 60, 44, 0);
                    } else if (animFrame3 == 3) {
                        engine.drawImageClipped(g, itemImage, 57, 129, 22, 6, 66, 38, 0);
                        engine.drawImageClipped(g, itemImage, 50, 120, 29, 13, 83, 46, 0);
                    } else if (animFrame3 == 2) {
                        engine.drawImageClipped(g, itemImage, 87, 129, 22, 6, 66, 38, 0);
                        engine.drawImageClipped(g, itemImage, 80, 120, 29, 13, 83, 46, 0);
                    } else if (animFrame3 == 1) {
                        engine.drawImageClipped(g, itemImage, 107, 129, 22, 6, 66, 38, 0);
                        engine.drawImageClipped(g, itemImage, 100, 120, 29, 13, 83, 46, 0);
                    }
                    break;
                case 0x03:
                    if (heroY == 0) {
                        if (animFrame % 2 != 0) {
                            engine.drawImageClipped(g, itemImage, 82, 151, 13, 9, 15, 0, 0);
                        } else {
                            engine.drawImageClipped(g, itemImage, 81, 150, 15, 11, 0, 0, 0);
                        }
                    } else if (heroY == 1) {
                        // flashTimer2 counts the paints spent in stage 1 of action 3.
                        flashTimer2++;
                        engine.drawImageClipped(g, itemImage, 77, 143, 23, 19, 0, 11, 0);
                    } else if (heroY == 2) {
                        engine.drawImageClipped(g, itemImage, 77, 143, 23, 19, 0, 11, 0);
                    }
                    break;
                case 0x04:
                    if (heroY == 0) {
                        if (animFrame % 2 != 0) {
                            engine.drawImageClipped(g, itemImage, 83, 152, 10, 10, 18, 15, 0);
                        } else {
                            engine.drawImageClipped(g, itemImage, 83, 152, 10, 10, 18, 25, 0);
                        }
                    } else if (heroY == 1 || heroY == 3) {
                        engine.drawImageClipped(g, itemImage, 83, 147, 10, 10, 33, 0, 0);
                    } else if (heroY == 2 || heroY == 4) {
                        engine.drawImageClipped(g, itemImage, 83, 147, 10, 10, 33, 10, 0);
                    } else if (heroY == 5) {
                        engine.drawImageClipped(g, itemImage, 79, 143, 17, 17, 28, 20, 0);
                    }
                    break;
                case 0x05:
                    if (heroY == 0) {
                        engine.drawImageClipped(g, itemImage, 81, 94 - animFrame % 2 + 56, 15, 11, 0, 0, 0);
                    } else if (heroY == 1) {
                        engine.drawImageClipped(g, itemImage, 79, 139, 21, 21, 16, 0, 0);
                    } else if (heroY == 2) {
                        engine.drawImageClipped(g, itemImage, 79, 133, 21, 19, 37, 0, 0);
                    } else if (heroY == 3) {
                        engine.drawImageClipped(g, itemImage, 79, 129, 21, 18, 58, 0, 0);
                    }
                    break;
                default:
                    i = actionType - 6;
                    if (heroY == 0) {
                        engine.drawImageClipped(g, itemImage, 82, 94 - animFrame % 2 + 56, 12, 12, 12 * i, 0, 0);
                    } else if (heroY == 1) {
                        // effect_icon is a grid four icons wide of 20-pixel cells. For example,
                        // actionType 11 gives index 5, which is column 1, row 1, source (20, 20).
                        engine.drawImageClipped(g, itemImage, 78, 131, 20, 20, (actionType - 6) % 4 * 20, (actionType - 6) / 4 * 20, 0);
                    } else if (heroY > 1 && heroY < heroFacing) {
                        // 効果ごとに10段階分の描画情報を持つテーブルから取得
                        drawX = effectXTable[i * 10 + heroY - 2];
                        drawY = effectYTable[i * 10 + heroY - 2] + 44;
                        imgWidth = effectWidthTable[i * 10 + heroY - 2];
                        imgHeight = effectHeightTable[i * 10 + heroY - 2];
                        imgX = effectSrcXTable[i * 10 + heroY - 2];
                        imgY = effectSrcYTable[i * 10 + heroY - 2];
                        engine.drawImageClipped(g, itemImage, drawX, drawY, imgWidth, imgHeight, imgX, imgY, 0);
                    }
                } // switch
            }
        } else if (engine.actionState == 0x0f) {
            if (bonusKind != 0) {
                // In this state bonus kinds are numbered from 1 straight into the 12-pixel icon
                // strip. Unlike state 12, no offset of 6 is applied.
                i = bonusKind - 1;
                imgWidth = 12;
                imgHeight = 12;
                imgX = 12 * i;
                imgY = 0;
                engine.drawImageClipped(g, itemImage, 82, 94 - animFrame % 2 + 56, imgWidth, imgHeight, imgX, imgY, 0);
            } else if (actionType != 0) {
                // In this state, drawing happens only on a paint where the stage advances. When
                // heroY reaches heroFacing, the action is reset to idle instead.
                if (heroFacing != 0 && heroFacing > heroY && dropDistance == 0) {
                    heroY += 1;
                    // heroY is at least 1 after the increment, so stages 1 and 2 always reload
                    // their sheet and later stages keep the effect sheet.
                    if (1 <= heroY && heroY <= 2) {
                        if (itemImage != null) {
                            itemImage = null;
                        }
                    }
                    if (itemImage == null) {
                        if (heroY == 0) {
                            itemImage = engine.loadImage("item_icon.png");
                        } else if (heroY == 1) {
                            itemImage = engine.loadImage("effect_icon.png");
                        } else {
                            itemImage = engine.loadImage(EFFECT_IMAGE_SRC[actionType - 1]);
                        }
                    }

                    if (heroY == 0) {
                        // imgX first holds the zero-based icon index, then becomes its pixel
                        // offset. For example, actionType 3 gives 24.
                        imgX = actionType - 1;
                        imgWidth = 12;
                        imgHeight = 12;
                        imgX = 12 * imgX;
                        imgY = 0;
                        engine.drawImageClipped(g, itemImage, 82, 94 - animFrame % 2 + 56, imgWidth, imgHeight, imgX, imgY, 0);
                    } else if (heroY == 1) {
                        imgWidth = 20;
                        imgHeight = 20;
                        imgX = (actionType - 1) % 4 * imgWidth;
                        imgY = (actionType - 1) / 4 * imgHeight;
                        engine.drawImageClipped(g, itemImage, 78, 131, imgWidth, imgHeight, imgX, imgY, 0);
                    } else if (heroY > 1 && heroY < heroFacing) {
                        // Same ten-per-effect layout as in state 12, but the row here is
                        // actionType - 1 because this state numbers its effects from 1.
                        drawX = effectXTable[(actionType - 1) * 10 + heroY - 2];
                        drawY = effectYTable[(actionType - 1) * 10 + heroY - 2] + 44;
                        imgWidth = effectWidthTable[(actionType - 1) * 10 + heroY - 2];
                        imgHeight = effectHeightTable[(actionType - 1) * 10 + heroY - 2];
                        imgX = effectSrcXTable[(actionType - 1) * 10 + heroY - 2];
                        imgY = effectSrcYTable[(actionType - 1) * 10 + heroY - 2];
                        engine.drawImageClipped(g, itemImage, drawX, drawY, imgWidth, imgHeight, imgX, imgY, 0);
                    }
                } else if (heroFacing <= heroY) {
                    heroY = 0;
                    heroFacing = 0;
                    actionType = 0;
                }
            }
        }
    }

    /**
     * Draws the slide sequence for the current delayTicks, then advances delayTicks by one.
     */
    public void paintSlide(Graphics g) {
        // 経過フレームに応じたスライド演出の描画
        int i = 0;
        // animFrame selects between two slide variants. Below 500 the sprites move 8 right and 4
        // up per tick; otherwise they move 2 right and 1 up.
        if (animFrame < 500) {
            if (delayTicks <= 19) {
                // Diagonal entry: at delayTicks 0 the sprite is at (-26, 45), and at delayTicks 19
                // it is at (126, -31).
                engine.drawImageClipped(g, characterImages[0], -26 + 8 * delayTicks, 18 - 4 * delayTicks + 27, 43, 31, 43 * (animFrame % 2), 0, 0);
            }
            if (effectTimer == 1) {
                if (delayTicks >= 4 && delayTicks <= 17) {
                    // Up to eight pieces run along the diagonal, one more each tick from
                    // delayTicks 4. Piece i has settled into its fixed spot once i <= delayTicks -
                    // 9 and is still moving while i >= delayTicks - 8. The larger frame marks the
                    // piece just arriving. For example, at delayTicks 10, pieces 0 and 1 are
                    // settled and pieces 2..6 are moving.
                    for (i = 0; i <= delayTicks - 4; i++) {
                        if (i < 8) {
                            if (i <= delayTicks - 9) {
                                if (i == 0) {
                                    engine.drawImageClipped(g, characterImages[1], 1, 58, 12, 12, 0, 0, 0);
                                } else if (i == 1) {
                                    engine.drawImageClipped(g, characterImages[1], 14, 53, 11, 12, 12, 0, 0);
                                } else if (i == 2) {
                                    engine.drawImageClipped(g, characterImages[1], 24, 49, 4, 12, 23, 0, 0);
                                } else if (i == 3) {
                                    engine.drawImageClipped(g, characterImages[1], 28, 45, 4, 12, 27, 0, 0);
                                } else if (i == 4) {
                                    engine.drawImageClipped(g, characterImages[1], 32, 42, 12, 12, 31, 0, 0);
                                } else if (i == 5) {
                                    engine.drawImageClipped(g, characterImages[1], 44, 36, 11, 12, 43, 0, 0);
                                } else if (i == 6) {
                                    engine.drawImageClipped(g, characterImages[1], 54, 32, 4, 12, 54, 0, 0);
                                } else if (i == 7) {
                                    engine.drawImageClipped(g, characterImages[1], 58, 28, 4, 12, 58, 0, 0);
                                }
                            }
                            if (i >= delayTicks -8) {
                                engine.drawImageClipped(g, characterImages[1], -1 + 8 * i, 30 - 4 * i + 27, 14, 13, 62, 0, 0);
                            }
                            if (i == delayTicks - 8 || i == delayTicks - 9) {
                                engine.drawImageClipped(g, characterImages[1], -6 + 8 * i, 27 - 4 * i + 27, 21, 19, 62, 13, 0);
                            }
                        }
                    }
                } else if (delayTicks < 24 && delayTicks > 17) {
                    // Ticks 18..23 alternate two placements one pixel apart by parity, so the
                    // settled pieces shake.
                    if (delayTicks % 2 == 0) {
                        engine.drawImageClipped(g, characterImages[1], 1, 59, 12, 12, 0, 0, 0);
                        engine.drawImageClipped(g, characterImages[1], 10, 52, 11, 12, 12, 0, 0);
                        engine.drawImageClipped(g, characterImages[1], 20, 51, 4, 12, 23, 0, 0);
                        engine.drawImageClipped(g, characterImages[1], 28, 46, 4, 12, 27, 0, 0);
                        engine.drawImageClipped(g, characterImages[1], 36, 41, 12, 12, 31, 0, 0);
                        engine.drawImageClipped(g, characterImages[1], 48, 35, 11, 12, 43, 0, 0);
                        engine.drawImageClipped(g, characterImages[1], 58, 33, 4, 12, 54, 0, 0);
                        engine.drawImageClipped(g, characterImages[1], 70, 29, 4, 12, 58, 0, 0);
                    } else {
                        engine.drawImageClipped(g, characterImages[1], 1, 58, 12, 12, 0, 0, 0);
                        engine.drawImageClipped(g, characterImages[1], 10, 53, 11, 12, 12, 0, 0);
                        engine.drawImageClipped(g, characterImages[1], 20, 49, 4, 12, 23, 0, 0);
                        engine.drawImageClipped(g, characterImages[1], 28, 45, 4, 12, 27, 0, 0);
                        engine.drawImageClipped(g, characterImages[1], 36, 42, 12, 12, 31, 0, 0);
                        engine.drawImageClipped(g, characterImages[1], 48, 36, 11, 12, 43, 0, 0);
                        engine.drawImageClipped(g, characterImages[1], 58, 32, 4, 12, 54, 0, 0);
                        engine.drawImageClipped(g, characterImages[1], 70, 28, 4, 12, 58, 0, 0);
                    }
                } else if (delayTicks == 24) {
                    // Ticks 24 and 25 draw the same placement from source rows 13 and 25, which
                    // are the following frames of the piece strip.
                    engine.drawImageClipped(g, characterImages[1], 1, 58, 12, 12, 0, 13, 0);
                    engine.drawImageClipped(g, characterImages[1], 10, 53, 11, 12, 12, 13, 0);
                    engine.drawImageClipped(g, characterImages[1], 20, 49, 4, 12, 23, 13, 0);
                    engine.drawImageClipped(g, characterImages[1], 28, 45, 4, 12, 27, 13, 0);
                    engine.drawImageClipped(g, characterImages[1], 36, 42, 12, 12, 31, 13, 0);
                    engine.drawImageClipped(g, characterImages[1], 48, 36, 11, 12, 43, 13, 0);
                    engine.drawImageClipped(g, characterImages[1], 58, 32, 4, 12, 54, 13, 0);
                    engine.drawImageClipped(g, characterImages[1], 70, 28, 4, 12, 58, 13, 0);
                } else if (delayTicks == 25) {
                    engine.drawImageClipped(g, characterImages[1], 1, 58, 12, 12, 0, 25, 0);
                    engine.drawImageClipped(g, characterImages[1], 10, 53, 11, 12, 12, 25, 0);
                    engine.drawImageClipped(g, characterImages[1], 20, 49, 4, 12, 23, 25, 0);
                    engine.drawImageClipped(g, characterImages[1], 28, 45, 4, 12, 27, 25, 0);
                    engine.drawImageClipped(g, characterImages[1], 36, 42, 12, 12, 31, 25, 0);
                    engine.drawImageClipped(g, characterImages[1], 48, 36, 11, 12, 43, 25, 0);
                    engine.drawImageClipped(g, characterImages[1], 58, 32, 4, 12, 54, 25, 0);
                    engine.drawImageClipped(g, characterImages[1], 70, 28, 4, 12, 58, 25, 0);
                }
            } else if (delayTicks <= 29 && delayTicks >= 3) {
                if (animFrame % 2 == 0) {
                    engine.drawImageClipped(g, characterImages[1], -67 + 8 * (delayTicks - 3), 29 - 4 * (delayTicks - 3) + 27, 69, 46, 0, 0, 0);
                } else {
                    engine.drawImageClipped(g, characterImages[1], -61 + 8 * (delayTicks - 3), 29 - 4 * (delayTicks - 3) + 27, 63, 44, 72, 0, 0);
                }
            }
        } else {
            if (delayTicks <= 92) {
                engine.drawImageClipped(g, characterImages[0], -45 + 2 * delayTicks, 17 - delayTicks + 27, 52, 48, 0, 28, 0);
            }
            if (effectTimer == 1) {
                engine.drawImageClipped(g, characterImages[0], -38 + 2 * delayTicks, 2 - delayTicks + 27, 40, 28, 0, 0, 0);
                engine.drawImageClipped(g, characterImages[0], -30 + 2 * delayTicks, 12 - delayTicks + 27, 58, 24, 0, 76 + 24 * (delayTicks % 2), 0);
            }
        }

        if (delayTicks < 150) {
            // delayTicks is the per-paint step counter for every position in this method.
            delayTicks++;
        }
    }

    /**
     * Splits value into decimal digits for display and records the highest nonzero digit in
     * digitCount.
     */
    public void splitDigits(int value) {
        // 表示数値の桁分割処理
        digitCount = 0;
        // digitValues must have at least eight slots, indexed from the ones digit at 0.
        digitValues[0] = 0;
        digitValues[1] = 0;
        digitValues[2] = 0;
        digitValues[3] = 0;
        digitValues[4] = 0;
        digitValues[5] = 0;
        digitValues[6] = 0;
        digitValues[7] = 0;
        // Only the low eight decimal digits are kept, because of the % 100000000.
        digitValues[7] = value % 100000000 / 10000000;
        if (digitValues[7] == 0) {
            // digitCount ends as the index of the highest nonzero digit, not the digit count. Each
            // step lowers it only if every higher digit was also zero. For example, 305 gives
            // digitCount 2, 12345 gives 4, and any value 0..9 gives 0.
            digitCount = 6;
        } else {
            digitCount = 7;
        }
        digitValues[6] = value % 10000000 / 1000000;
        if (digitValues[6] == 0 && digitCount == 6) {
            digitCount = 5;
        }
        digitValues[5] = value % 1000000 / 100000;
        if (digitValues[5] == 0 && digitCount == 5) {
            digitCount = 4;
        }
        digitValues[4] = value % 100000 / 10000;
        if (digitValues[4] == 0 && digitCount == 4) {
            digitCount = 3;
        }
        digitValues[3] = value % 10000 / 1000;
        if (digitValues[3] == 0 && digitCount == 3) {
            digitCount = 2;
        }
        digitValues[2] = value % 1000 / 100;
        if (digitValues[2] == 0 && digitCount == 2) {
            digitCount = 1;
        }
        digitValues[1] = value % 100 / 10;
        if (digitValues[1] == 0 && digitCount == 1) {
            digitCount = 0;
        }
        digitValues[0] = value % 10;
    }
}
