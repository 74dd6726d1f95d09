import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws the playfield backdrop: a sky with a day and night cycle, drifting clouds and
 * a segmented limit line. Image loading and clipped drawing go through engine.
 */
class GameCanvas extends Canvas {

    public MainCanvas engine;
    Image backgroundImage = null;
    Image imgSmall = null;
    Image cloudImage = null;
    Image[] characterImages = null;
    int phase;
    int[] counterValues;
    int altPhase;
    byte mode;
    int animFrame;
    int[] blockTypes;
    byte itemType;
    byte[] keyBuffer, keyPrevBuffer;
    int[] axisValues, axisPrev;
    short effectTimer;
    byte delayTicks, effectCounter;

    /**
     * Draws one frame of the backdrop. It also advances the cloud positions, so calling it more
     * than once per tick makes the clouds move faster.
     */
    public void drawScene(Graphics graphics) {
        int yPos = 0, tileShift = 0;

        // Images load on the first draw and stay cached in the fields after that.
        if (auxImageB == null) {
            auxImageB = engine.loadImage("back.png");
        }

        if (backgroundImage == null) {
            backgroundImage = engine.loadImage("limitline.png");
        }

        // Frames 500 and 998 switch between night and noon, so the sky and cloud images are
        // dropped here. The null check below then loads the other variant in the same frame, so no
        // frame draws the wrong sky.
        if (animFrame == 998 || animFrame == 500) {
            if (imgSmall != null) {
                imgSmall = null;
            }
            if (cloudImage != null) {
                cloudImage = null;
            }
        }

        if (imgSmall == null) {
            if (animFrame < 500 || animFrame >= 998) {
                imgSmall = engine.loadImage("sky_noon.png");

                if (cloudImage == null) {
                    cloudImage = engine.loadImage("cloud.png");
                }

            } else {
                imgSmall = engine.loadImage("sky_night.png");
            }
        }
        if (engine.shopChoice == 0) {
            // back.png is drawn only when shopChoice is 0, and only its top 162 rows.
            engine.drawImageClipped(graphics, auxImageB, 0, 0, auxImageB.getWidth(), 162, 0, 0, 0);
        }
        // The noon sky is split into three bands. Frames 498 and 999 use the top band, 499 and 998
        // the middle one, and other day frames the bottom one. At 498 and 499 the noon image is
        // still loaded because both frames are below 500.
        if (animFrame == 499 || animFrame == 998) {
            engine.drawImageClipped(graphics, imgSmall, 0, 0, imgSmall.getWidth(), imgSmall.getHeight() / 3, 0, imgSmall.getHeight() / 3, 0);
        } else if (animFrame == 498 || animFrame == 999) {
            engine.drawImageClipped(graphics, imgSmall, 0, 0, imgSmall.getWidth(), imgSmall.getHeight() / 3, 0, 0, 0);
        } else if (animFrame < 500) {
            engine.drawImageClipped(graphics, imgSmall, 0, 0, imgSmall.getWidth(), imgSmall.getHeight() / 3, 0, imgSmall.getHeight() / 3 * 2, 0);
        } else {
            // The night sky is split into halves that swap every two frames. Frame 500 gives 250 %
            // 2 = 0, the top half; frame 502 gives 251 % 2 = 1, the bottom half.
            engine.drawImageClipped(graphics, imgSmall, 0, 0, imgSmall.getWidth(), imgSmall.getHeight() / 2, 0, imgSmall.getHeight() / 2 * (animFrame / 2 % 2), 0);
        }

        // Clouds move and are drawn only in daytime frames. During night frames they keep their
        // positions.
        if (animFrame < 500 || animFrame >= 998) {

            // Each cloud moves one pixel only on frames divisible by its keyPrevBuffer entry, so
            // that entry works as a speed divisor. It must never be 0, or the modulo throws
            // ArithmeticException.
            if (animFrame % keyPrevBuffer[0] == 0) {
                axisValues[0]++;
            }
            if (animFrame % keyPrevBuffer[1] == 0) {
                axisValues[1]++;
            }
            if (animFrame % keyPrevBuffer[2] == 0) {
                axisValues[2]++;
            }
            if (animFrame % keyPrevBuffer[3] == 0) {
                axisValues[3]++;
            }
            // cloud 1
            if (axisValues[0] >= engine.screenWidth - 10) {
                // Small clouds restart once they reach 10 pixels short of the right edge, and
                // large ones once they reach 60 pixels short. A restart gives the cloud a new
                // speed divisor and a new y.
                keyBuffer[0] = 0;
                keyPrevBuffer[0] = (byte) nextRandom(4, 4);
                axisValues[0] = -31;
                axisPrev[0] = (byte) nextRandom(4, -2);
            }
            // cloud 2
            if (axisValues[1] >= engine.screenWidth - 60) {
                // Variant 1 is the 44 by 23 cloud, restarted at -43; any other value is the 70 by
                // 24 cloud, restarted at -69. Either way the cloud starts almost its own width
                // left of the screen.
                keyBuffer[1] = (byte) nextRandom(1, 1);
                keyPrevBuffer[1] = (byte) nextRandom(1, 1);
                if (keyBuffer[1] == 1) {
                    axisValues[1] = -43;
                } else {
                    axisValues[1] = -69;
                }
                axisPrev[1] = (byte) nextRandom(9, 10);
            }
            // cloud 3
            if (axisValues[2] >= engine.screenWidth - 10) {
                keyBuffer[2] = 0;
                keyPrevBuffer[2] = (byte) nextRandom(4, 4);
                axisValues[2] = -31;
                axisPrev[2] = (byte) nextRandom(4, -2);
            }
            // cloud 4
            if (axisValues[3] >= engine.screenWidth - 60) {
                keyBuffer[3] = (byte) nextRandom(1, 1);
                keyPrevBuffer[3] = (byte) nextRandom(1, 1);
                if (keyBuffer[3] == 1) {
                    axisValues[3] = -43;
                } else {
                    axisValues[3] = -69;
                }
                axisPrev[3] = (byte) nextRandom(9, 10);
            }
            engine.drawImageClipped(graphics, cloudImage, axisValues[0], axisPrev[0], 34, 8, 114, 0, 0);
            engine.drawImageClipped(graphics, cloudImage, axisValues[2], axisPrev[2], 34, 8, 114, 0, 0);
            if (keyBuffer[1] == 1) {
                engine.drawImageClipped(graphics, cloudImage, axisValues[1], axisPrev[1], 44, 23, 70, 0, 0);
            } else {
                engine.drawImageClipped(graphics, cloudImage, axisValues[1], axisPrev[1], 70, 24, 0, 0, 0);
            }
            if (keyBuffer[3] == 1) {
                engine.drawImageClipped(graphics, cloudImage, axisValues[3], axisPrev[3], 44, 23, 70, 0, 0);
            } else {
                engine.drawImageClipped(graphics, cloudImage, axisValues[3], axisPrev[3], 70, 24, 0, 0, 0);
            }

            // drawBackground gets the same rectangle as the cloud drawn above it, so any change to
            // a cloud size must be made in both places.
            drawBackground(graphics, axisValues[0], axisPrev[0], 34, 8);
            drawBackground(graphics, axisValues[2], axisPrev[2], 34, 8);
            if (keyBuffer[1] == 1) {
                drawBackground(graphics, axisValues[1], axisPrev[1], 44, 23);
            } else {
                drawBackground(graphics, axisValues[1], axisPrev[1], 70, 24);
            }

            if (keyBuffer[3] == 1) {
                drawBackground(graphics, axisValues[3], axisPrev[3], 44, 23);
            } else {
                drawBackground(graphics, axisValues[3], axisPrev[3], 70, 24);
            }
        }
        // The two loops differ only in the counter used outside mode 12. This branch uses phase;
        // the other uses counterValues[0] while actionState is 15 or 16. Keep their geometry
        // identical.
        if (engine.actionState != 15 && engine.actionState != 16) {
            for (int node = 0; node < 11; node++) {
                // Adjacent segments take opposite halves of limitline.png (node % 2 against (node
                // + 1) % 2). When the counter's parity flips, every segment swaps halves, so the
                // line alternates as the counter steps.
                if (node < 9) {
                    if (mode == 12) {
                        if (altPhase % 2 == 0) {
                            engine.drawImageClipped(graphics, backgroundImage, 0 + node * 16, 68 - 8 * node, backgroundImage.getWidth() / 2, backgroundImage.getHeight(), backgroundImage.getWidth() / 2 * (node % 2), 0, 0);
                        } else {
                            engine.drawImageClipped(graphics, backgroundImage, 0 + node * 16, 68 - 8 * node, backgroundImage.getWidth() / 2, backgroundImage.getHeight(), backgroundImage.getWidth() / 2 * ((node + 1) % 2), 0, 0);
                        }
                    } else {
                        if (phase % 2 == 0) {
                            engine.drawImageClipped(graphics, backgroundImage, 0 + node * 16, 68 - 8 * node, backgroundImage.getWidth() / 2, backgroundImage.getHeight(), backgroundImage.getWidth() / 2 * (node % 2), 0, 0);
                        } else {
                            engine.drawImageClipped(graphics, backgroundImage, 0 + node * 16, 68 - 8 * node, backgroundImage.getWidth() / 2, backgroundImage.getHeight(), backgroundImage.getWidth() / 2 * ((node + 1) % 2), 0, 0);
                        }
                    }
                } else if (node == 9) {
                    // Segment 9 lands at 68 - 72 = -4, partly above the top. It is drawn 7 pixels
                    // narrower there, and a second piece 9 pixels to the right is drawn at y 0
                    // with its top 4 rows dropped.
                    if (mode == 12) {
                        if (altPhase % 2 == 0) {
                            engine.drawImageClipped(graphics, backgroundImage, 0 + node * 16, 68 - 8 * node, backgroundImage.getWidth() / 2 - 7, backgroundImage.getHeight(), backgroundImage.getWidth() / 2 * (node % 2), 0, 0);
                            engine.drawImageClipped(graphics, backgroundImage, 9 + node * 16, 0, backgroundImage.getWidth() / 2 - 9, backgroundImage.getHeight() - 4, 9 + backgroundImage.getWidth() / 2 * (node % 2), 4, 0);
                        } else {
                            engine.drawImageClipped(graphics, backgroundImage, 0 + node * 16, 68 - 8 * node, backgroundImage.getWidth() / 2 - 7, backgroundImage.getHeight(), backgroundImage.getWidth() / 2 * ((node + 1) % 2), 0, 0);
                            engine.drawImageClipped(graphics, backgroundImage, 9 + node * 16, 0, backgroundImage.getWidth() / 2 - 9, backgroundImage.getHeight() - 4, 9 + backgroundImage.getWidth() / 2 * ((node + 1) % 2), 4, 0);
                        }
                    } else {
                        if (phase % 2 == 0) {
                            engine.drawImageClipped(graphics, backgroundImage, 0 + node * 16, 68 - 8 * node, backgroundImage.getWidth() / 2 - 7, backgroundImage.getHeight(), backgroundImage.getWidth() / 2 * (node % 2), 0, 0);
                            engine.drawImageClipped(graphics, backgroundImage, 9 + node * 16, 0, backgroundImage.getWidth() / 2 - 9, backgroundImage.getHeight() - 4, 9 + backgroundImage.getWidth() / 2 * (node % 2), 4, 0);
                        } else {
                            engine.drawImageClipped(graphics, backgroundImage, 0 + node * 16, 68 - 8 * node, backgroundImage.getWidth() / 2 - 7, backgroundImage.getHeight(), backgroundImage.getWidth() / 2 * ((node + 1) % 2), 0, 0);
                            engine.drawImageClipped(graphics, backgroundImage, 9 + node * 16, 0, backgroundImage.getWidth() / 2 - 9, backgroundImage.getHeight() - 4, 9 + backgroundImage.getWidth() / 2 * ((node + 1) % 2), 4, 0);
                        }
                    }
                } else if (node == 10) {
                    // Segment 10 would sit at 68 - 8 * 10 = -12, so it is drawn at y 0 instead,
                    // with 12 rows taken off its height and the source offset by 12 rows. Only the
                    // part that would be visible is drawn.
                    if (mode == 12) {
                        if (altPhase % 2 == 0) {
                            engine.drawImageClipped(graphics, backgroundImage, 0 + node * 16, 0, backgroundImage.getWidth() / 2, backgroundImage.getHeight() - 12, backgroundImage.getWidth() / 2 * (node % 2), 12, 0);
                        } else {
                            engine.drawImageClipped(graphics, backgroundImage, 0 + node * 16, 0, backgroundImage.getWidth() / 2, backgroundImage.getHeight() - 12, backgroundImage.getWidth() / 2 * ((node + 1) % 2), 12, 0);
                        }
                    } else {
                        if (phase % 2 == 0) {
                            engine.drawImageClipped(graphics, backgroundImage, 0 + node * 16, 0, backgroundImage.getWidth() / 2, backgroundImage.getHeight() - 12, backgroundImage.getWidth() / 2 * (node % 2), 12, 0);
                        } else {
                            engine.drawImageClipped(graphics, backgroundImage, 0 + node * 16, 0, backgroundImage.getWidth() / 2, backgroundImage.getHeight() - 12, backgroundImage.getWidth() / 2 * ((node + 1) % 2), 12, 0);
                        }
                    }
                }
            }
        } else {
            for (int node = 0; node < 11; node++) {
                if (node < 9) {
                    if (mode == 12) {
                        if (altPhase % 2 == 0) {
                            engine.drawImageClipped(graphics, backgroundImage, 0 + node * 16, 68 - 8 * node, backgroundImage.getWidth() / 2, backgroundImage.getHeight(), backgroundImage.getWidth() / 2 * (node % 2), 0, 0);
                        } else {
                            engine.drawImageClipped(graphics, backgroundImage, 0 + node * 16, 68 - 8 * node, backgroundImage.getWidth() / 2, backgroundImage.getHeight(), backgroundImage.getWidth() / 2 * ((node + 1) % 2), 0, 0);
                        }
                    } else {
                        if (counterValues[0] % 2 == 0) {
                            engine.drawImageClipped(graphics, backgroundImage, 0 + node * 16, 68 - 8 * node, backgroundImage.getWidth() / 2, backgroundImage.getHeight(), backgroundImage.getWidth() / 2 * (node % 2), 0, 0);
                        } else {
                            engine.drawImageClipped(graphics, backgroundImage, 0 + node * 16, 68 - 8 * node, backgroundImage.getWidth() / 2, backgroundImage.getHeight(), backgroundImage.getWidth() / 2 * ((node + 1) % 2), 0, 0);
                        }
                    }
                } else if (node == 9) {
                    if (mode == 12) {
                        if (altPhase % 2 == 0) {
                            engine.drawImageClipped(graphics, backgroundImage, 0 + node * 16, 68 - 8 * node, backgroundImage.getWidth() / 2 - 7, backgroundImage.getHeight(), backgroundImage.getWidth() / 2 * (node % 2), 0, 0);
                            engine.drawImageClipped(graphics, backgroundImage, 9 + node * 16, 0, backgroundImage.getWidth() / 2 - 9, backgroundImage.getHeight() - 4, 9 + backgroundImage.getWidth() / 2 * (node % 2), 4, 0);
                        } else {
                            engine.drawImageClipped(graphics, backgroundImage, 0 + node * 16, 68 - 8 * node, backgroundImage.getWidth() / 2 - 7, backgroundImage.getHeight(), backgroundImage.getWidth() / 2 * ((node + 1) % 2), 0, 0);
                            engine.drawImageClipped(graphics, backgroundImage, 9 + node * 16, 0, backgroundImage.getWidth() / 2 - 9, backgroundImage.getHeight() - 4, 9 + backgroundImage.getWidth() / 2 * ((node + 1) % 2), 4, 0);
                        }
                    } else {
                        if (counterValues[0] % 2 == 0) {
                            engine.drawImageClipped(graphics, backgroundImage, 0 + node * 16, 68 - 8 * node, backgroundImage.getWidth() / 2 - 7, backgroundImage.getHeight(), backgroundImage.getWidth() / 2 * (node % 2), 0, 0);
                            engine.drawImageClipped(graphics, backgroundImage, 9 + node * 16, 0, backgroundImage.getWidth() / 2 - 9, backgroundImage.getHeight() - 4, 9 + backgroundImage.getWidth() / 2 * (node % 2), 4, 0);
                        } else {
                            engine.drawImageClipped(graphics, backgroundImage, 0 + node * 16, 68 - 8 * node, backgroundImage.getWidth() / 2 - 7, backgroundImage.getHeight(), backgroundImage.getWidth() / 2 * ((node + 1) % 2), 0, 0);
                            engine.drawImageClipped(graphics, backgroundImage, 9 + node * 16, 0, backgroundImage.getWidth() / 2 - 9, backgroundImage.getHeight() - 4, 9 + backgroundImage.getWidth() / 2 * ((node + 1) % 2), 4, 0);
                        }
                    }
                } else if (node == 10) {
                    if (mode == 12) {
                        if (altPhase % 2 == 0) {
                            engine.drawImageClipped(graphics, backgroundImage, 0 + node * 16, 0, backgroundImage.getWidth() / 2, backgroundImage.getHeight() - 12, backgroundImage.getWidth() / 2 * (node % 2), 12, 0);
                        } else {
                            engine.drawImageClipped(graphics, backgroundImage, 0 + node * 16, 0, backgroundImage.getWidth() / 2, backgroundImage.getHeight() - 12, backgroundImage.getWidth() / 2 * ((node + 1) % 2), 12, 0);
                        }
                    } else {
                        if (counterValues[0] % 2 == 0) {
                            engine.drawImageClipped(graphics, backgroundImage, 0 + node * 16, 0, backgroundImage.getWidth() / 2, backgroundImage.getHeight() - 12, backgroundImage.getWidth() / 2 * (node % 2), 12, 0);
                        } else {
                            engine.drawImageClipped(graphics, backgroundImage, 0 + node * 16, 0, backgroundImage.getWidth() / 2, backgroundImage.getHeight() - 12, backgroundImage.getWidth() / 2 * ((node + 1) % 2), 12, 0);
                        }
                    }
                }
            }
        }

        if (effectTimer != 0) {
            // effectCounter is not advanced in this method. Once it equals delayTicks, the effect
            // ends and both character images are released. This requires characterImages to hold
            // at least two entries whenever effectTimer is non-zero.
            if (effectCounter == delayTicks) {
                effectTimer = 0;
                effectCounter = 0;
                delayTicks = 0;
                if (characterImages[0] != null) {
                    characterImages[0] = null;
                }
                if (characterImages[1] != null) {
                    characterImages[1] = null;
                }
            }
        }
    }

    Image auxImageB = null;
}
