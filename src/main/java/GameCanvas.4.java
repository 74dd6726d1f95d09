import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Paints the heads-up display: the gauge bar, the counters and the digit readouts.
class GameCanvas
extends Canvas {
    static final byte SPECIAL_STATE = 15;
    public MainCanvas engine;
    int digitCount;
    int[] digitValues;
    int flashTimer;
    int flashTicks;
    Image hudBar = null;
    Image bannerImage = null;
    Image buttonImage = null;
    Image imgEnemy = null;
    int baseY;
    int phase;
    int[] counterValues;
    byte energy;
    byte flashTimer2;
    byte flashState;
    byte mode;
    int animationStep;
    int animFrame;
    byte fadeState;
    byte bombCount;
    byte busyFlag;
    short barOffset;
    byte barStage;
    byte fireDelay;
    byte aliveFlag;
    byte barType;
    byte cursorVisible;
    int alternateLevel;
    byte comboCount;

    /**
     * Paints the bottom HUD for a 176x220 screen. It also advances barOffset, bombCount and
     * flashTicks, and sets aliveFlag, fireDelay, barStage and busyFlag. Calling it more than once
     * per frame therefore speeds those animations up.
     */
    public void paintHud(Graphics g) {
        int kickStart = 0;
        // Lazily load the HUD images (guage, state, power, menu text).
        if (this.buttonImage == null) {
            this.buttonImage = this.engine.loadImage("guage.png");
        }
        // The gauge sheet is picked by actionState only on the first paint and then stays cached.
        // Crossing state 13 later keeps the old sheet unless hudBar is set back to null.
        if (this.hudBar == null) {
            if (this.engine.actionState <= 13) {
                this.hudBar = this.engine.loadImage("state.png");
            } else {
                this.hudBar = this.engine.loadImage("state2.png");
            }
        }
        if (this.bannerImage == null) {
            this.bannerImage = this.engine.loadImage("power.png");
        }
        if (this.imgEnemy == null) {
            this.imgEnemy = this.engine.loadImage("menuTxt.png");
        }
        if (this.engine.shopChoice == 0) {
            if (this.engine.actionState != 15) {
                this.engine.drawImageClipped(g, this.hudBar, 0, 162, 176, 40, 0, 0, 0);
                // The black strip from y 202 to 219 and the menu label are drawn with the clip set
                // to the whole 176x220 screen.
                g.setClip(0, 0, 176, 220);
                this.engine.fillColorRect(g, 0, 202, 176, 18, 0, 0, 0);
                this.engine.drawImageClipped(g, this.imgEnemy, 148, 205, 26, 13, 0, 0, 0);
            } else {
                this.engine.drawImageClipped(g, this.hudBar, 0, 162, 176, 40, 0, 0, 0);
                g.setClip(0, 0, 176, 220);
                this.engine.fillColorRect(g, 0, 202, 176, 18, 0, 0, 0);
                this.engine.drawImageClipped(g, this.imgEnemy, 148, 205, 26, 13, 0, 0, 0);
            }
            if (this.engine.actionState <= 13) {
                // This readout is left-aligned. The highest digit index is drawn at x 110 and the
                // lower ones follow 7 pixels to the right, so a two-digit value uses x 110 and
                // 117. Glyph d comes from source x 50 + 7*d, e.g. 3 comes from 71.
                this.splitDigits(this.baseY);
                for (int i = 2; -1 < i; --i) {
                    if (i <= this.digitCount) {
                        this.engine.drawImageClipped(g, this.hudBar, 110 + (this.digitCount - i) * 7, 191, 7, 9, 50 + 7 * this.digitValues[i], 40, 0);
                    }
                    // Every slot a loop visits is zeroed after use, so digits from this value do
                    // not linger in the shared array for the next readout.
                    this.digitValues[i] = 0;
                }
            }
        }
        if (this.engine.actionState <= 13) {
            // This two-digit readout is left-aligned from x 69 in 6-pixel steps. A single digit
            // (digitCount 0) gets an extra glyph in the second slot at x 75.
            this.splitDigits(this.flashTimer2);
            for (int i = 1; -1 < i; --i) {
                if (i <= this.digitCount) {
                    this.engine.drawImageClipped(g, this.hudBar, 69 + (this.digitCount - i) * 6, 179, 5, 7, 5 * this.digitValues[i], 40, 0);
                }
                this.digitValues[i] = 0;
            }
            if (0 == this.digitCount) {
                this.engine.drawImageClipped(g, this.hudBar, 75, 179, 5, 7, 75, 17, 0);
            }
            this.splitDigits(this.phase);
            // This readout is right-aligned, with units at x 95, tens at 88 and hundreds at 81.
            for (int i = 2; -1 < i; --i) {
                if (i <= this.digitCount) {
                    this.engine.drawImageClipped(g, this.hudBar, 95 - i * 7, 191, 7, 9, 50 + 7 * this.digitValues[i], 40, 0);
                }
                this.digitValues[i] = 0;
            }
        } else {
            // Two large digit counters.
            this.splitDigits(this.counterValues[0]);
            // This five-digit counter is right-aligned, with units at x 158 and 15-pixel steps.
            // While counterValues[1] is non-zero, unused high places show the zero glyph, so 42
            // appears as 00042.
            for (int i = 4; -1 < i; --i) {
                if (i <= this.digitCount) {
                    this.engine.drawImageClipped(g, this.hudBar, 158 - i * 15, 179, 14, 18, 14 * this.digitValues[i], 40, 0);
                } else if (i > this.digitCount && this.counterValues[1] != 0) {
                    this.engine.drawImageClipped(g, this.hudBar, 158 - i * 15, 179, 14, 18, 0, 40, 0);
                }
                this.digitValues[i] = 0;
            }
            this.splitDigits(this.counterValues[1]);
            // The second counter is hidden entirely while it is 0. Its four places step 11 pixels
            // even though the glyphs are 14 wide.
            if (this.counterValues[1] != 0) {
                for (int i = 3; -1 < i; --i) {
                    if (i <= this.digitCount) {
                        this.engine.drawImageClipped(g, this.hudBar, 83 - i * 11, 179, 14, 18, 14 * this.digitValues[i], 40, 0);
                    }
                    this.digitValues[i] = 0;
                }
            }
        }
        // Blinking indicator outside states 15 and 16.
        if (!(this.engine.actionState == 15 || this.engine.actionState == 16 || this.cursorVisible != 1)) {
            this.engine.drawImageClipped(g, this.hudBar, 121, 176, 12, 12, 132 + 12 * (this.animFrame % 2), 40, 0);
        }
        // Below mode 4 the gauge sweeps a single marker out from the left. From mode 4 on, it
        // closes in from both ends toward the centre.
        if (this.mode < 4) {
            // Each bar type shrinks the gauge by 11 pixels per side. The fill starts at x 23, 34,
            // 45, 56 and 67, with full lengths 126, 104, 82, 60 and 38. Every type stays symmetric
            // about x 88, e.g. type 0 spans 23 to 153.
            if (this.barType == 0) {
                // The speed tiers 4, 6 and 10 are chosen so the offset lands exactly on the full
                // length before it overshoots. For type 0 it runs 0, 4 … 24, 30 … 66, 76 … 126,
                // and then 136 wraps to 0. If a tier or limit changes so the exact full value is
                // skipped, the full-bar branch below can only fire if the sweep happens to stop on
                // that value.
                if (this.fadeState == 1) {
                    if (this.barOffset < 24) {
                        this.barOffset = (short)(this.barOffset + 4);
                    } else if (this.barOffset < 66) {
                        this.barOffset = (short)(this.barOffset + 6);
                    } else {
                        this.barOffset = (short)(this.barOffset + 10);
                    }
                }
                // Overshooting the limit restarts the sweep at 0 and sets aliveFlag, which this
                // method never clears.
                if (this.barOffset > 126) {
                    this.barOffset = 0;
                    this.aliveFlag = 1;
                }
                this.engine.drawImageClipped(g, this.hudBar, 0, 164, 22, 8, 0, 2, 0);
                this.engine.drawImageClipped(g, this.hudBar, 154, 164, 22, 8, 154, 2, 0);
                this.engine.drawImageClipped(g, this.buttonImage, 22, 164, 131, 8, 0, 0, 0);
                this.engine.drawImageClipped(g, this.buttonImage, 153, 164, 1, 8, 131, 0, 0);
                // The fill colour comes from source row 22 or 16. In states 12 and 13
                // alternateLevel picks it, and in states 15 and 16 comboCount does. In any other
                // state no fill is drawn, only the frame and the marker.
                if (this.engine.actionState != 12 && this.engine.actionState != 13) {
                    if (this.engine.actionState == 15 || this.engine.actionState == 16) {
                        if (this.comboCount >= 1) {
                            this.engine.drawImageClipped(g, this.buttonImage, 23, 165, this.barOffset, 6, 0, 22, 0);
                        } else {
                            this.engine.drawImageClipped(g, this.buttonImage, 23, 165, this.barOffset, 6, 0, 16, 0);
                        }
                    }
                } else if (this.alternateLevel >= 1) {
                    this.engine.drawImageClipped(g, this.buttonImage, 23, 165, this.barOffset, 6, 0, 22, 0);
                } else {
                    this.engine.drawImageClipped(g, this.buttonImage, 23, 165, this.barOffset, 6, 0, 16, 0);
                }
                // barStage reports where the stopped sweep ended. It is 0 at exactly full length,
                // where the full-bar overlay is drawn, and 1 within the last 10 pixels. It is 4
                // otherwise, and always 4 while the bar is still moving. It later picks the shake
                // and barGrow in mode 4 and above.
                if (this.fadeState == 0 && this.barOffset >= 126) {
                    this.engine.drawImageClipped(g, this.buttonImage, 22, 164, 131, 8, 0, 8, 0);
                    this.engine.drawImageClipped(g, this.buttonImage, 153, 164, 1, 8, 131, 8, 0);
                    this.barStage = 0;
                } else if (this.fadeState == 0 && this.barOffset >= 116) {
                    this.barStage = 1;
                } else {
                    this.barStage = 4;
                }
                // The marker at the head of the fill is drawn last, so it sits over both the fill
                // and the overlay.
                this.engine.drawImageClipped(g, this.buttonImage, 23 + this.barOffset, 164, 4, 8, 132, 0, 0);
            } else if (this.barType == 1) {
                if (this.fadeState == 1) {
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
                    this.aliveFlag = 1;
                }
                this.engine.drawImageClipped(g, this.hudBar, 0, 164, 33, 8, 0, 2, 0);
                this.engine.drawImageClipped(g, this.hudBar, 143, 164, 33, 8, 143, 2, 0);
                this.engine.drawImageClipped(g, this.buttonImage, 33, 164, 109, 8, 0, 0, 0);
                this.engine.drawImageClipped(g, this.buttonImage, 142, 164, 1, 8, 131, 0, 0);
                if (this.engine.actionState != 12 && this.engine.actionState != 13) {
                    if (this.engine.actionState == 15 || this.engine.actionState == 16) {
                        if (this.comboCount >= 1) {
                            this.engine.drawImageClipped(g, this.buttonImage, 34, 165, this.barOffset, 6, 0, 22, 0);
                        } else {
                            this.engine.drawImageClipped(g, this.buttonImage, 34, 165, this.barOffset, 6, 0, 16, 0);
                        }
                    }
                } else if (this.alternateLevel >= 1) {
                    this.engine.drawImageClipped(g, this.buttonImage, 34, 165, this.barOffset, 6, 0, 22, 0);
                } else {
                    this.engine.drawImageClipped(g, this.buttonImage, 34, 165, this.barOffset, 6, 0, 16, 0);
                }
                if (this.fadeState == 0 && this.barOffset >= 104) {
                    this.engine.drawImageClipped(g, this.buttonImage, 33, 165, 109, 6, 0, 9, 0);
                    this.engine.drawImageClipped(g, this.buttonImage, 142, 165, 1, 6, 131, 9, 0);
                    this.barStage = 0;
                } else if (this.fadeState == 0 && this.barOffset >= 94) {
                    this.barStage = 1;
                } else {
                    this.barStage = 4;
                }
                this.engine.drawImageClipped(g, this.buttonImage, 34 + this.barOffset, 164, 4, 8, 132, 0, 0);
            } else if (this.barType == 2) {
                if (this.fadeState == 1) {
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
                    this.aliveFlag = 1;
                }
                this.engine.drawImageClipped(g, this.hudBar, 0, 164, 44, 8, 0, 2, 0);
                this.engine.drawImageClipped(g, this.hudBar, 132, 164, 44, 8, 132, 2, 0);
                this.engine.drawImageClipped(g, this.buttonImage, 44, 164, 87, 8, 0, 0, 0);
                this.engine.drawImageClipped(g, this.buttonImage, 131, 164, 1, 8, 131, 0, 0);
                if (this.engine.actionState != 12 && this.engine.actionState != 13) {
                    if (this.engine.actionState == 15 || this.engine.actionState == 16) {
                        if (this.comboCount >= 1) {
                            this.engine.drawImageClipped(g, this.buttonImage, 45, 165, this.barOffset, 6, 0, 22, 0);
                        } else {
                            this.engine.drawImageClipped(g, this.buttonImage, 45, 165, this.barOffset, 6, 0, 16, 0);
                        }
                    }
                } else if (this.alternateLevel >= 1) {
                    this.engine.drawImageClipped(g, this.buttonImage, 45, 165, this.barOffset, 6, 0, 22, 0);
                } else {
                    this.engine.drawImageClipped(g, this.buttonImage, 45, 165, this.barOffset, 6, 0, 16, 0);
                }
                if (this.fadeState == 0 && this.barOffset >= 82) {
                    this.engine.drawImageClipped(g, this.buttonImage, 44, 164, 87, 8, 0, 8, 0);
                    this.engine.drawImageClipped(g, this.buttonImage, 131, 164, 1, 8, 131, 8, 0);
                    this.barStage = 0;
                } else if (this.fadeState == 0 && this.barOffset >= 72) {
                    this.barStage = 1;
                } else {
                    this.barStage = 4;
                }
                this.engine.drawImageClipped(g, this.buttonImage, 45 + this.barOffset, 164, 4, 8, 132, 0, 0);
            } else if (this.barType == 3) {
                if (this.fadeState == 1) {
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
                    this.aliveFlag = 1;
                }
                this.engine.drawImageClipped(g, this.hudBar, 0, 164, 55, 8, 0, 2, 0);
                this.engine.drawImageClipped(g, this.hudBar, 121, 164, 55, 8, 121, 2, 0);
                this.engine.drawImageClipped(g, this.buttonImage, 55, 164, 65, 8, 0, 0, 0);
                this.engine.drawImageClipped(g, this.buttonImage, 120, 164, 1, 8, 131, 0, 0);
                if (this.engine.actionState != 12 && this.engine.actionState != 13) {
                    if (this.engine.actionState == 15 || this.engine.actionState == 16) {
                        if (this.comboCount >= 1) {
                            this.engine.drawImageClipped(g, this.buttonImage, 56, 165, this.barOffset, 6, 0, 22, 0);
                        } else {
                            this.engine.drawImageClipped(g, this.buttonImage, 56, 165, this.barOffset, 6, 0, 22, 0);
                        }
                    }
                } else if (this.alternateLevel >= 1) {
                    this.engine.drawImageClipped(g, this.buttonImage, 56, 165, this.barOffset, 6, 0, 22, 0);
                } else {
                    this.engine.drawImageClipped(g, this.buttonImage, 56, 165, this.barOffset, 6, 0, 16, 0);
                }
                if (this.fadeState == 0 && this.barOffset >= 60) {
                    this.engine.drawImageClipped(g, this.buttonImage, 55, 164, 65, 8, 0, 8, 0);
                    this.engine.drawImageClipped(g, this.buttonImage, 120, 164, 1, 8, 131, 8, 0);
                    this.barStage = 0;
                } else if (this.fadeState == 0 && this.barOffset >= 50) {
                    this.barStage = 1;
                } else {
                    this.barStage = 4;
                }
                this.engine.drawImageClipped(g, this.buttonImage, 56 + this.barOffset, 164, 4, 8, 132, 0, 0);
            } else if (this.barType == 4) {
                if (this.fadeState == 1) {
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
                    this.aliveFlag = 1;
                }
                this.engine.drawImageClipped(g, this.hudBar, 0, 164, 66, 8, 0, 2, 0);
                this.engine.drawImageClipped(g, this.hudBar, 110, 164, 66, 8, 110, 2, 0);
                this.engine.drawImageClipped(g, this.buttonImage, 66, 164, 43, 8, 0, 0, 0);
                this.engine.drawImageClipped(g, this.buttonImage, 109, 164, 1, 8, 131, 0, 0);
                if (this.engine.actionState != 12 && this.engine.actionState != 13) {
                    if (this.engine.actionState == 15 || this.engine.actionState == 16) {
                        if (this.comboCount >= 1) {
                            this.engine.drawImageClipped(g, this.buttonImage, 67, 165, this.barOffset, 6, 0, 22, 0);
                        } else {
                            this.engine.drawImageClipped(g, this.buttonImage, 67, 165, this.barOffset, 6, 0, 16, 0);
                        }
                    }
                } else if (this.alternateLevel >= 1) {
                    this.engine.drawImageClipped(g, this.buttonImage, 67, 165, this.barOffset, 6, 0, 22, 0);
                } else {
                    this.engine.drawImageClipped(g, this.buttonImage, 67, 165, this.barOffset, 6, 0, 16, 0);
                }
                if (this.fadeState == 0 && this.barOffset >= 38) {
                    this.engine.drawImageClipped(g, this.buttonImage, 66, 164, 43, 8, 0, 8, 0);
                    this.engine.drawImageClipped(g, this.buttonImage, 109, 164, 1, 8, 131, 8, 0);
                    this.barStage = 0;
                } else if (this.fadeState == 0 && this.barOffset >= 28) {
                    this.barStage = 1;
                } else {
                    this.barStage = 4;
                }
                this.engine.drawImageClipped(g, this.buttonImage, 67 + this.barOffset, 164, 4, 8, 132, 0, 0);
            }
        } else if (this.mode >= 4) {
            // Shake the bar by one pixel while it is still running.
            if (this.mode == 4 && this.barStage >= 1) {
                if (this.animFrame % 2 == 0) {
                    kickStart = 1;
                } else {
                    kickStart = -1;
                }
            }
            int barGrow;
            // barGrow is 12 when the earlier sweep stopped at or near full (barStage 0 or 1) and 4
            // otherwise. It gives 3 or 1 centre segments of 4 pixels.
            if (this.barStage != 0 && this.barStage != 1) {
                barGrow = 4;
            } else {
                barGrow = 12;
            }
            if (this.barType == 0) {
                // In mode 4, bombCount closes the fill in from both ends. Type 0 runs 0, 1, 11,
                // 21, 31, 37, 43, 47 … 63, and then 67 wraps to 0 and sets fireDelay. Like
                // barOffset, the steps land exactly on the closed value 63.
                if (this.mode == 4) {
                    if (this.bombCount < 1) {
                        this.bombCount = (byte)(this.bombCount + 1);
                    } else if (this.bombCount < 31) {
                        this.bombCount = (byte)(this.bombCount + 10);
                    } else if (this.bombCount < 43) {
                        this.bombCount = (byte)(this.bombCount + 6);
                    } else {
                        this.bombCount = (byte)(this.bombCount + 4);
                    }
                    // animationStep 16 restarts the close-in without setting fireDelay, because
                    // the overshoot check below then sees 0.
                    if (this.animationStep == 16) {
                        this.bombCount = 0;
                    }
                    if (this.bombCount > 63) {
                        this.bombCount = 0;
                        this.fireDelay = 1;
                    }
                }
                this.engine.drawImageClipped(g, this.hudBar, 0, 164, 24, 8, 0, 2, 0);
                this.engine.drawImageClipped(g, this.hudBar, 152, 164, 24, 8, 152, 2, 0);
                this.engine.drawImageClipped(g, this.buttonImage, 22 + kickStart, 164, 131, 8, 0, 0, 0);
                this.engine.drawImageClipped(g, this.buttonImage, 153 + kickStart, 164, 1, 8, 131, 0, 0);
                // The left edge moves right by bombCount and the width shrinks by twice that. At
                // bombCount 63 the width is 0 and the two ends meet.
                if (this.engine.actionState != 12 && this.engine.actionState != 13) {
                    if (this.engine.actionState == 15 || this.engine.actionState == 16) {
                        if (this.comboCount >= 1) {
                            this.engine.drawImageClipped(g, this.buttonImage, 23 + this.bombCount, 165, 126 - this.bombCount * 2, 6, 0, 22, 0);
                        } else {
                            this.engine.drawImageClipped(g, this.buttonImage, 23 + this.bombCount, 165, 126 - this.bombCount * 2, 6, 0, 16, 0);
                        }
                    }
                } else if (this.alternateLevel >= 1) {
                    this.engine.drawImageClipped(g, this.buttonImage, 23 + this.bombCount, 165, 126 - this.bombCount * 2, 6, 0, 22, 0);
                } else {
                    this.engine.drawImageClipped(g, this.buttonImage, 23 + this.bombCount, 165, 126 - this.bombCount * 2, 6, 0, 16, 0);
                }
                // The segments are centred on x 88. With barGrow 12 they start at 82, 86 and 90,
                // and with barGrow 4 a single one sits at 86.
                for (int i = 0; i < barGrow / 4; ++i) {
                    this.engine.drawImageClipped(g, this.buttonImage, 88 - barGrow / 2 + 4 * i + kickStart, 165, 4, 6, 130, 16, 0);
                }
                // busyFlag is 0 only in mode 5 or above with the bar fully closed. It is 1 once
                // bombCount reaches the full value plus 5 minus barGrow, which for type 0 is 56
                // with barGrow 12 and 64 with barGrow 4. It is 2 otherwise.
                if (this.mode >= 5 && this.bombCount >= 63) {
                    this.engine.drawImageClipped(g, this.buttonImage, 22, 164, 131, 8, 0, 8, 0);
                    this.engine.drawImageClipped(g, this.buttonImage, 153, 164, 1, 8, 131, 8, 0);
                    this.busyFlag = 0;
                } else if (this.bombCount >= 68 - barGrow) {
                    this.busyFlag = 1;
                } else {
                    this.busyFlag = 2;
                }
                // The two end markers converge. At bombCount 63 both sit at x 86, spanning 86 to
                // 89 around the centre 88.
                this.engine.drawImageClipped(g, this.buttonImage, 23 + this.bombCount, 164, 4, 8, 132, 0, 0);
                this.engine.drawImageClipped(g, this.buttonImage, 149 - this.bombCount, 164, 4, 8, 132, 0, 0);
            } else if (this.barType == 1) {
                // Type 1 has no +1 first step. It runs 0, 10, 20, 30, 36, 40 … 52, and then 56
                // wraps.
                if (this.mode == 4) {
                    if (this.bombCount < 30) {
                        this.bombCount = (byte)(this.bombCount + 10);
                    } else if (this.bombCount < 36) {
                        this.bombCount = (byte)(this.bombCount + 6);
                    } else {
                        this.bombCount = (byte)(this.bombCount + 4);
                    }
                    if (this.animationStep == 16) {
                        this.bombCount = 0;
                    }
                    if (this.bombCount > 52) {
                        this.bombCount = 0;
                        this.fireDelay = 1;
                    }
                }
                this.engine.drawImageClipped(g, this.hudBar, 0, 164, 35, 8, 0, 2, 0);
                this.engine.drawImageClipped(g, this.hudBar, 141, 164, 35, 8, 141, 2, 0);
                this.engine.drawImageClipped(g, this.buttonImage, 33 + kickStart, 164, 109, 8, 0, 0, 0);
                this.engine.drawImageClipped(g, this.buttonImage, 142 + kickStart, 164, 1, 8, 131, 0, 0);
                if (this.engine.actionState != 12 && this.engine.actionState != 13) {
                    if (this.engine.actionState == 15 || this.engine.actionState == 16) {
                        if (this.comboCount >= 1) {
                            this.engine.drawImageClipped(g, this.buttonImage, 34 + this.bombCount, 165, 104 - this.bombCount * 2, 6, 0, 22, 0);
                        } else {
                            this.engine.drawImageClipped(g, this.buttonImage, 34 + this.bombCount, 165, 104 - this.bombCount * 2, 6, 0, 16, 0);
                        }
                    }
                } else if (this.alternateLevel >= 1) {
                    this.engine.drawImageClipped(g, this.buttonImage, 34 + this.bombCount, 165, 104 - this.bombCount * 2, 6, 0, 22, 0);
                } else {
                    this.engine.drawImageClipped(g, this.buttonImage, 34 + this.bombCount, 165, 104 - this.bombCount * 2, 6, 0, 16, 0);
                }
                for (int i = 0; i < barGrow / 4; ++i) {
                    this.engine.drawImageClipped(g, this.buttonImage, 88 - barGrow / 2 + 4 * i + kickStart, 165, 4, 6, 130, 16, 0);
                }
                if (this.mode >= 5 && this.bombCount >= 52) {
                    this.engine.drawImageClipped(g, this.buttonImage, 33, 164, 109, 8, 0, 8, 0);
                    this.engine.drawImageClipped(g, this.buttonImage, 142, 164, 1, 8, 131, 8, 0);
                    this.busyFlag = 0;
                } else if (this.bombCount >= 57 - barGrow) {
                    this.busyFlag = 1;
                } else {
                    this.busyFlag = 2;
                }
                this.engine.drawImageClipped(g, this.buttonImage, 34 + this.bombCount, 164, 4, 8, 132, 0, 0);
                this.engine.drawImageClipped(g, this.buttonImage, 138 - this.bombCount, 164, 4, 8, 132, 0, 0);
            } else if (this.barType == 2) {
                // Type 2 runs 0, 1, 11, 21, 27, 33, 37, 41, and then 45 wraps.
                if (this.mode == 4) {
                    if (this.bombCount < 1) {
                        this.bombCount = (byte)(this.bombCount + 1);
                    } else if (this.bombCount < 21) {
                        this.bombCount = (byte)(this.bombCount + 10);
                    } else if (this.bombCount < 33) {
                        this.bombCount = (byte)(this.bombCount + 6);
                    } else {
                        this.bombCount = (byte)(this.bombCount + 4);
                    }
                    if (this.animationStep == 16) {
                        this.bombCount = 0;
                    }
                    if (this.bombCount > 41) {
                        this.bombCount = 0;
                        this.fireDelay = 1;
                    }
                }
                this.engine.drawImageClipped(g, this.hudBar, 0, 164, 46, 8, 0, 2, 0);
                this.engine.drawImageClipped(g, this.hudBar, 130, 164, 46, 8, 130, 2, 0);
                this.engine.drawImageClipped(g, this.buttonImage, 44 + kickStart, 164, 87, 8, 0, 0, 0);
                this.engine.drawImageClipped(g, this.buttonImage, 131 + kickStart, 164, 1, 8, 131, 0, 0);
                if (this.engine.actionState != 12 && this.engine.actionState != 13) {
                    if (this.engine.actionState == 15 || this.engine.actionState == 16) {
                        if (this.comboCount >= 1) {
                            this.engine.drawImageClipped(g, this.buttonImage, 45 + this.bombCount, 165, 82 - this.bombCount * 2, 6, 0, 22, 0);
                        } else {
                            this.engine.drawImageClipped(g, this.buttonImage, 45 + this.bombCount, 165, 82 - this.bombCount * 2, 6, 0, 16, 0);
                        }
                    }
                } else if (this.alternateLevel >= 1) {
                    this.engine.drawImageClipped(g, this.buttonImage, 45 + this.bombCount, 165, 82 - this.bombCount * 2, 6, 0, 22, 0);
                } else {
                    this.engine.drawImageClipped(g, this.buttonImage, 45 + this.bombCount, 165, 82 - this.bombCount * 2, 6, 0, 16, 0);
                }
                for (int i = 0; i < barGrow / 4; ++i) {
                    this.engine.drawImageClipped(g, this.buttonImage, 88 - barGrow / 2 + 4 * i + kickStart, 165, 4, 6, 130, 16, 0);
                }
                if (this.mode >= 5 && this.bombCount >= 41) {
                    this.engine.drawImageClipped(g, this.buttonImage, 44, 164, 87, 8, 0, 8, 0);
                    this.engine.drawImageClipped(g, this.buttonImage, 131, 164, 1, 8, 131, 8, 0);
                    this.busyFlag = 0;
                } else if (this.bombCount >= 46 - barGrow) {
                    this.busyFlag = 1;
                } else {
                    this.busyFlag = 2;
                }
                this.engine.drawImageClipped(g, this.buttonImage, 45 + this.bombCount, 164, 4, 8, 132, 0, 0);
                this.engine.drawImageClipped(g, this.buttonImage, 127 - this.bombCount, 164, 4, 8, 132, 0, 0);
            } else if (this.barType == 3) {
                // Type 3 runs 0, 10, 16, 22, 26, 30, and then 34 wraps.
                if (this.mode == 4) {
                    if (this.bombCount < 10) {
                        this.bombCount = (byte)(this.bombCount + 10);
                    } else if (this.bombCount < 22) {
                        this.bombCount = (byte)(this.bombCount + 6);
                    } else {
                        this.bombCount = (byte)(this.bombCount + 4);
                    }
                    if (this.animationStep == 16) {
                        this.bombCount = 0;
                    }
                    if (this.bombCount > 30) {
                        this.bombCount = 0;
                        this.fireDelay = 1;
                    }
                }
                this.engine.drawImageClipped(g, this.hudBar, 0, 164, 57, 8, 0, 2, 0);
                this.engine.drawImageClipped(g, this.hudBar, 119, 164, 57, 8, 119, 2, 0);
                this.engine.drawImageClipped(g, this.buttonImage, 55 + kickStart, 164, 65, 8, 0, 0, 0);
                this.engine.drawImageClipped(g, this.buttonImage, 120 + kickStart, 164, 1, 8, 131, 0, 0);
                if (this.engine.actionState != 12 && this.engine.actionState != 13) {
                    if (this.engine.actionState == 15 || this.engine.actionState == 16) {
                        if (this.comboCount >= 1) {
                            this.engine.drawImageClipped(g, this.buttonImage, 56 + this.bombCount, 165, 60 - this.bombCount * 2, 6, 0, 22, 0);
                        } else {
                            this.engine.drawImageClipped(g, this.buttonImage, 56 + this.bombCount, 165, 60 - this.bombCount * 2, 6, 0, 16, 0);
                        }
                    }
                } else if (this.alternateLevel >= 1) {
                    this.engine.drawImageClipped(g, this.buttonImage, 56 + this.bombCount, 165, 60 - this.bombCount * 2, 6, 0, 22, 0);
                } else {
                    this.engine.drawImageClipped(g, this.buttonImage, 56 + this.bombCount, 165, 60 - this.bombCount * 2, 6, 0, 16, 0);
                }
                for (int i = 0; i < barGrow / 4; ++i) {
                    this.engine.drawImageClipped(g, this.buttonImage, 88 - barGrow / 2 + 4 * i + kickStart, 165, 4, 6, 130, 16, 0);
                }
                if (this.mode >= 5 && this.bombCount >= 30) {
                    this.engine.drawImageClipped(g, this.buttonImage, 55, 164, 65, 8, 0, 8, 0);
                    this.engine.drawImageClipped(g, this.buttonImage, 120, 164, 1, 8, 131, 8, 0);
                    this.busyFlag = 0;
                } else if (this.bombCount >= 35 - barGrow) {
                    this.busyFlag = 1;
                } else {
                    this.busyFlag = 2;
                }
                this.engine.drawImageClipped(g, this.buttonImage, 56 + this.bombCount, 164, 4, 8, 132, 0, 0);
                this.engine.drawImageClipped(g, this.buttonImage, 116 - this.bombCount, 164, 4, 8, 132, 0, 0);
            } else if (this.barType == 4) {
                if (this.mode == 4) {
                    // This +1 step is a separate if, so from 0 both it and the +6 apply in the
                    // same frame. The run is 0, 7, 11, 15, 19, and then 23 wraps to 0.
                    if (this.bombCount < 1) {
                        this.bombCount = (byte)(this.bombCount + 1);
                    }
                    if (this.bombCount < 7) {
                        this.bombCount = (byte)(this.bombCount + 6);
                    } else {
                        this.bombCount = (byte)(this.bombCount + 4);
                    }
                    if (this.animationStep == 16) {
                        this.bombCount = 0;
                    }
                    if (this.bombCount > 19) {
                        this.bombCount = 0;
                        this.fireDelay = 1;
                    }
                }
                this.engine.drawImageClipped(g, this.hudBar, 0, 164, 68, 8, 0, 2, 0);
                this.engine.drawImageClipped(g, this.hudBar, 108, 164, 68, 8, 108, 2, 0);
                this.engine.drawImageClipped(g, this.buttonImage, 66 + kickStart, 164, 43, 8, 0, 0, 0);
                this.engine.drawImageClipped(g, this.buttonImage, 109 + kickStart, 164, 1, 8, 131, 0, 0);
                if (this.engine.actionState != 12 && this.engine.actionState != 13) {
                    if (this.engine.actionState == 15 || this.engine.actionState == 16) {
                        if (this.comboCount >= 1) {
                            this.engine.drawImageClipped(g, this.buttonImage, 67 + this.bombCount, 165, 38 - this.bombCount * 2, 6, 0, 22, 0);
                        } else {
                            this.engine.drawImageClipped(g, this.buttonImage, 67 + this.bombCount, 165, 38 - this.bombCount * 2, 6, 0, 16, 0);
                        }
                    }
                } else if (this.alternateLevel >= 1) {
                    this.engine.drawImageClipped(g, this.buttonImage, 67 + this.bombCount, 165, 38 - this.bombCount * 2, 6, 0, 22, 0);
                } else {
                    this.engine.drawImageClipped(g, this.buttonImage, 67 + this.bombCount, 165, 38 - this.bombCount * 2, 6, 0, 16, 0);
                }
                for (int i = 0; i < barGrow / 4; ++i) {
                    this.engine.drawImageClipped(g, this.buttonImage, 88 - barGrow / 2 + 4 * i + kickStart, 165, 4, 6, 130, 16, 0);
                }
                if (this.mode >= 5 && this.bombCount >= 19) {
                    this.engine.drawImageClipped(g, this.buttonImage, 66, 164, 43, 8, 0, 8, 0);
                    this.engine.drawImageClipped(g, this.buttonImage, 109, 164, 1, 8, 131, 8, 0);
                    this.busyFlag = 0;
                } else if (this.bombCount >= 24 - barGrow) {
                    this.busyFlag = 1;
                } else {
                    this.busyFlag = 2;
                }
                this.engine.drawImageClipped(g, this.buttonImage, 67 + this.bombCount, 164, 4, 8, 132, 0, 0);
                this.engine.drawImageClipped(g, this.buttonImage, 105 - this.bombCount, 164, 4, 8, 132, 0, 0);
            }
        }
        if (this.engine.actionState <= 13) {
            // Power icon with its readout, then the left-hand readout.
            if (this.flashTicks < 6 && this.flashTimer != 0 && this.mode != 9) {
                ++this.flashTicks;
                // Above 100 the first icon set is used, otherwise the one 23 pixels to the right.
                // The centre piece bobs one pixel on alternate ticks.
                if (this.flashTimer > 100) {
                    this.engine.drawImageClipped(g, this.bannerImage, 149, 176, 16, 3, 0, 115, 0);
                    this.engine.drawImageClipped(g, this.bannerImage, 149, 196, 16, 3, 0, 135, 0);
                    this.engine.drawImageClipped(g, this.bannerImage, 165, 176, 7, 23, 16, 115, 0);
                    this.engine.drawImageClipped(g, this.bannerImage, 149, 178 + this.flashTicks % 2, 16, 18, 0, 117, 0);
                } else {
                    this.engine.drawImageClipped(g, this.bannerImage, 149, 176, 16, 3, 23, 115, 0);
                    this.engine.drawImageClipped(g, this.bannerImage, 149, 196, 16, 3, 23, 135, 0);
                    this.engine.drawImageClipped(g, this.bannerImage, 165, 176, 7, 23, 39, 115, 0);
                    this.engine.drawImageClipped(g, this.bannerImage, 149, 178 + this.flashTicks % 2, 16, 18, 23, 118, 0);
                }
                this.splitDigits(this.flashTimer);
                for (int i = 2; -1 < i; --i) {
                    // Banner digits sit in two rows of five 8x9 glyphs. Digit d is at source x
                    // 8*(d%5), y 138 + 9*(d/5), so 7 comes from (16, 147). The hundreds place
                    // skips this path and gets a glyph only when it is 2.
                    if (i <= this.digitCount && i != 2) {
                        this.engine.drawImageClipped(g, this.bannerImage, 165 - i * 7, 191, 8, 9, 8 * (this.digitValues[i] % 5), 138 + this.digitValues[i] / 5 * 9, 0);
                    }
                    if (i == 2 && this.digitValues[i] == 2) {
                        this.engine.drawImageClipped(g, this.bannerImage, 165 - i * 7, 191, 8, 9, 8, 138 + this.digitValues[i] / 5 * 9, 0);
                    }
                    this.digitValues[i] = 0;
                }
            } else {
                // Energy picks one of five icon rows in bands of 20. Up to 20, including negative
                // values, uses row 0, and above 80 uses row 92. The column flips every 2 frames.
                if (this.energy <= 20) {
                    this.engine.drawImageClipped(g, this.bannerImage, 149, 176, 23, 23, this.animFrame / 2 % 2 * 23, 0, 0);
                } else if (this.energy <= 40) {
                    this.engine.drawImageClipped(g, this.bannerImage, 149, 176, 23, 23, this.animFrame / 2 % 2 * 23, 23, 0);
                } else if (this.energy <= 60) {
                    this.engine.drawImageClipped(g, this.bannerImage, 149, 176, 23, 23, this.animFrame / 2 % 2 * 23, 46, 0);
                } else if (this.energy <= 80) {
                    this.engine.drawImageClipped(g, this.bannerImage, 149, 176, 23, 23, this.animFrame / 2 % 2 * 23, 69, 0);
                } else {
                    this.engine.drawImageClipped(g, this.bannerImage, 149, 176, 23, 23, this.animFrame / 2 % 2 * 23, 92, 0);
                }
                this.splitDigits(this.energy);
                for (int i = 2; -1 < i; --i) {
                    if (i <= this.digitCount) {
                        this.engine.drawImageClipped(g, this.bannerImage, 165 - i * 7, 191, 8, 9, 8 * (this.digitValues[i] % 5), 138 + this.digitValues[i] / 5 * 9, 0);
                    }
                    this.digitValues[i] = 0;
                }
                this.engine.drawImageClipped(g, this.hudBar, 146, 173, 9, 7, 0, 47, 0);
            }
            this.engine.drawImageClipped(g, this.hudBar, 8, 191, 20, 9, 8, 29, 0);
            // Values below 100 show as up to three digits right-aligned at x 20. From 100 on, a
            // 20-pixel label is drawn instead, at width 0 on even frames, so it blinks.
            if (this.flashState < 100) {
                this.splitDigits(this.flashState);
                for (int i = 2; -1 < i; --i) {
                    if (i <= this.digitCount) {
                        this.engine.drawImageClipped(g, this.bannerImage, 20 - i * 7, 191, 8, 9, 8 * (this.digitValues[i] % 5), 138 + this.digitValues[i] / 5 * 9, 0);
                    }
                    this.digitValues[i] = 0;
                }
            } else {
                this.engine.drawImageClipped(g, this.hudBar, 8, 191, 20 * (this.animFrame % 2), 9, 156, 40, 0);
            }
        }
    }
}
