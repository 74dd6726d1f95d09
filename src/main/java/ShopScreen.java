/*
 * Draws the endless-mode screens (states named STATE_ENDLESS_*) and handles their keys, working
 * only on fields of the shared MainCanvas (engine) and GameCanvas (state). paintByState dispatches
 * on engine.actionState. paintGameOver animates the game-over overlay until handleGameOverKey
 * accepts fire or the left soft key. That handler releases images, picks a prize tier from
 * counterValues, adds the award to money and switches to the prize state. paintPrize then shows
 * the counter, award and tier range, and after handleContinueKey opens the prompt it overlays a
 * question whose answer leads to the game's loading state or the main menu. Images are loaded when
 * found null and nulled on leaving, so a later paint reloads what it needs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Besides overImage and continuePrompt, every value read or written here lives on engine or state.
 * Changes made here therefore act directly on the objects the rest of the program uses.
 */
class ShopScreen {
   private MainCanvas engine;
   private GameCanvas state;
   /**
    * Loaded by the first paintGameOver that finds it null and set back to null by
    * handleGameOverKey. While it is non-null the game-over music is not restarted.
    */
   Image overImage;
   /**
    * Set by the first handleContinueKey call and cleared by either answer. While it is true,
    * paintPrize draws the continue prompt over the prize screen.
    */
   public boolean continuePrompt;


   /**
    * Only stores the two shared objects. Nothing is loaded here; each image is fetched on first
    * use by the paint methods.
    */
   public ShopScreen(MainCanvas engine, GameCanvas state) {
      this.overImage = null;
      this.continuePrompt = false;
      this.engine = engine;
      this.state = state;
   }

   /**
    * Has an empty body, so a call draws nothing and leaves all state as it was.
    */
   public void paintEmpty(Graphics graphics) {}

   /**
    * Has an empty body, so value is ignored and a call changes nothing.
    */
   public void tick(int value) {}

   /**
    * Picks one painter from engine.actionState. Only these five states paint anything; any other
    * state leaves the frame as it is.
    */
   public void paintByState(Graphics graphics) {
      // Endless play draws the full scene through state's drawing calls in this fixed order, with
      // no overlay of its own.
      if(this.engine.actionState == GameCanvas.STATE_ENDLESS_PLAY) {
         this.state.eraseSprites(graphics);
         this.state.paintHud(graphics);
         this.state.update(graphics);
         this.state.drawBackdrop(graphics);
         this.state.drawTileRow(graphics);
         this.state.render(graphics);
         // Marks that a full background has been painted this frame, as paintGameOver also does.
         this.engine.backgroundDrawn = 1;
      } else if(this.engine.actionState == GameCanvas.STATE_ENDLESS_OVER) {
         this.paintGameOver(graphics);
      } else if(this.engine.actionState == GameCanvas.STATE_ENDLESS_PRIZE) {
         this.paintPrize(graphics);
      } else if(this.engine.actionState == GameCanvas.STATE_PAUSE_MENU) {
         this.state.drawMenu(graphics);
      } else if(this.engine.actionState == GameCanvas.STATE_WALLET) {
         this.state.paintWallet(graphics);
      }

   }

   /**
    * Handles keys during play. The right soft key opens the pause menu. Fire or '5' may start
    * charging and moves mode from 4 to 5.
    */
   void handlePlayKey(int type, int keyCode) {
      // Before the pause menu opens, the character and back images are dropped so their memory can
      // be reclaimed while the menu is shown.
      if(keyCode == MainCanvas.KEY_RIGHT_SOFT) {
         this.engine.subMode = 0;
         if(this.state.characterImage != null) {
            this.state.characterImage = null;
         }

         if(this.state.characterOverImage != null) {
            this.state.characterOverImage = null;
         }

         if(this.state.backImage != null) {
            this.state.backImage = null;
         }

         this.engine.menuCursor = 0;
         // The state being left is kept in savedAction before the switch, so it stays available
         // after the pause menu takes over actionState.
         this.engine.savedAction = this.engine.actionState;
         this.engine.actionState = GameCanvas.STATE_PAUSE_MENU;
      } else if(keyCode == MainCanvas.KEY_FIRE || keyCode == '5') {
         if(this.engine.currentScreen == MainCanvas.SCREEN_GAME) {
            // Charging starts only on screen 11 in mode 2 while actionState is 12 or 15.
            if(this.state.mode == 2 && (this.engine.actionState == GameCanvas.STATE_MISSION_PLAY || this.engine.actionState == GameCanvas.STATE_ENDLESS_PLAY)) {
               this.state.powerCharging = 1;
            }
         }

         // This step is not limited by screen or actionState: a fire press in mode 4 always moves
         // to mode 5, even when charging did not start above.
         if(keyCode == MainCanvas.KEY_FIRE || keyCode == '5') {
            if(this.state.mode == 4) {
               this.state.mode = 5;
            }
         }
      }

   }

   /**
    * Draws one frame of the game-over screen: the scene under it, then part of over.png chosen by
    * state.animFrame.
    */
   public void paintGameOver(Graphics graphics) {
      this.state.eraseSprites(graphics);
      this.state.paintHud(graphics);
      this.state.update(graphics);
      // over.png is loaded, and music 4 started, only when overImage is null. This happens once
      // per game over, until handleGameOverKey clears the image.
      if(this.overImage == null) {
         this.overImage = this.engine.loadImage("over.png");
         this.engine.playMusic(4, 1);
      }

      this.state.drawBackground(graphics, 56, 60, 68, 68);
      this.state.drawBackdrop(graphics);
      this.state.drawTileRow(graphics);
      this.state.render(graphics);
      // animFrame % 4 selects the overlay. 1 draws one piece, 2 adds a second piece next to it, 0
      // draws a third, larger piece, and 3 draws none. For example, animFrame 6 gives 2 and draws
      // both smaller pieces.
      if(this.state.animFrame % 4 == 1) {
         this.engine.drawImageClipped(graphics, this.overImage, 56, 60, 47, 31, 0, 35, 0);
      } else if(this.state.animFrame % 4 == 2) {
         this.engine.drawImageClipped(graphics, this.overImage, 56, 60, 47, 31, 0, 35, 0);
         this.engine.drawImageClipped(graphics, this.overImage, 65, 97, 47, 30, 46, 35, 0);
      } else if(this.state.animFrame % 4 == 0) {
         this.engine.drawImageClipped(graphics, this.overImage, 56, 69, 69, 66, 122, 0, 0);
      }

      this.engine.backgroundDrawn = 1;
      // keyUnhandled is set on every game-over frame. paintPrize sets it to false instead.
      this.engine.keyUnhandled = true;
   }

   /**
    * Leaves the game-over screen. On fire or the left soft key it stops the music, releases
    * images, turns counterValues into a prize, credits it to money and enters STATE_ENDLESS_PRIZE.
    */
   public void handleGameOverKey(int type, int keyCode) {
      // Any other key only marks keyUnhandled and changes nothing else.
      if(keyCode != MainCanvas.KEY_FIRE && keyCode != MainCanvas.KEY_LEFT_SOFT) {
         this.engine.keyUnhandled = true;
      } else {
         // Nulling these references lets the images be collected. Paths that need them again test
         // for null and reload them, as paintGameOver does for overImage and paintPrize does for
         // hudBar.
         this.engine.stopMusic();
         if(this.overImage != null) {
            this.overImage = null;
         }

         if(this.engine.pointSmallImage != null) {
            this.engine.pointSmallImage = null;
         }

         if(this.engine.pointBigImage != null) {
            this.engine.pointBigImage = null;
         }

         if(this.state.stageImage != null) {
            this.state.stageImage = null;
         }

         if(this.state.backImage != null) {
            this.state.backImage = null;
         }

         if(this.state.limitLineImage != null) {
            this.state.limitLineImage = null;
         }

         if(this.state.powerImage != null) {
            this.state.powerImage = null;
         }

         if(this.state.menuTextImage != null) {
            this.state.menuTextImage = null;
         }

         if(this.state.gaugeImage != null) {
            this.state.gaugeImage = null;
         }

         if(this.state.hudBar != null) {
            this.state.hudBar = null;
         }

         if(this.state.characterImage != null) {
            this.state.characterImage = null;
         }

         if(this.state.characterOverImage != null) {
            this.state.characterOverImage = null;
         }

         if(this.state.heldDominoImage != null) {
            this.state.heldDominoImage = null;
         }

         if(this.state.dominoOverImage != null) {
            this.state.dominoOverImage = null;
         }

         if(this.state.dominoStandImage != null) {
            this.state.dominoStandImage = null;
         }

         if(this.state.skyImage != null) {
            this.state.skyImage = null;
         }

         if(this.state.cloudImage != null) {
            this.state.cloudImage = null;
         }

         if(this.state.slideImages[0] != null) {
            this.state.slideImages[0] = null;
         }

         if(this.state.slideImages[1] != null) {
            this.state.slideImages[1] = null;
         }

         if(this.state.itemImage != null) {
            this.state.itemImage = null;
         }

         if(this.state.pointImage != null) {
            this.state.pointImage = null;
         }

         // Maps counterValues[0] to a tier while counterValues[1] is 0. prizeTierLow gets the tier's
         // lower bound, prizeTierHigh its upper bound and award the prize. Tiers are 20 wide up
         // to 200, 100 wide up to 1000 and 1000 wide up to 10000. A negative counterValues[0] with
         // counterValues[1] at 0 matches no branch, so all three fields keep their old values.
         if(this.state.counterValues[0] >= 0 && this.state.counterValues[0] <= 20 && this.state.counterValues[1] == 0) {
            this.state.prizeTierLow = 0;
            this.state.prizeTierHigh = 20;
            this.state.award = 20;
         } else if(this.state.counterValues[0] >= 21 && this.state.counterValues[0] <= 40 && this.state.counterValues[1] == 0) {
            this.state.prizeTierLow = 21;
            this.state.prizeTierHigh = 40;
            this.state.award = 40;
         } else if(this.state.counterValues[0] >= 41 && this.state.counterValues[0] <= 60 && this.state.counterValues[1] == 0) {
            this.state.prizeTierLow = 41;
            this.state.prizeTierHigh = 60;
            this.state.award = 60;
         } else if(this.state.counterValues[0] >= 61 && this.state.counterValues[0] <= 80 && this.state.counterValues[1] == 0) {
            this.state.prizeTierLow = 61;
            this.state.prizeTierHigh = 80;
            this.state.award = 80;
         } else if(this.state.counterValues[0] >= 81 && this.state.counterValues[0] <= 100 && this.state.counterValues[1] == 0) {
            this.state.prizeTierLow = 81;
            this.state.prizeTierHigh = 100;
            this.state.award = 100;
         } else if(this.state.counterValues[0] >= 101 && this.state.counterValues[0] <= 120 && this.state.counterValues[1] == 0) {
            this.state.prizeTierLow = 101;
            this.state.prizeTierHigh = 120;
            this.state.award = 500;
         } else if(this.state.counterValues[0] >= 121 && this.state.counterValues[0] <= 140 && this.state.counterValues[1] == 0) {
            this.state.prizeTierLow = 121;
            this.state.prizeTierHigh = 140;
            this.state.award = 1000;
         } else if(this.state.counterValues[0] >= 141 && this.state.counterValues[0] <= 160 && this.state.counterValues[1] == 0) {
            this.state.prizeTierLow = 141;
            this.state.prizeTierHigh = 160;
            this.state.award = 1500;
         } else if(this.state.counterValues[0] >= 161 && this.state.counterValues[0] <= 180 && this.state.counterValues[1] == 0) {
            this.state.prizeTierLow = 161;
            this.state.prizeTierHigh = 180;
            this.state.award = 2000;
         } else if(this.state.counterValues[0] >= 181 && this.state.counterValues[0] <= 200 && this.state.counterValues[1] == 0) {
            this.state.prizeTierLow = 181;
            this.state.prizeTierHigh = 200;
            this.state.award = 2500;
         } else if(this.state.counterValues[0] >= 201 && this.state.counterValues[0] <= 300 && this.state.counterValues[1] == 0) {
            this.state.prizeTierLow = 201;
            this.state.prizeTierHigh = 300;
            this.state.award = 4000;
         } else if(this.state.counterValues[0] >= 301 && this.state.counterValues[0] <= 400 && this.state.counterValues[1] == 0) {
            this.state.prizeTierLow = 301;
            this.state.prizeTierHigh = 400;
            this.state.award = 5000;
         } else if(this.state.counterValues[0] >= 401 && this.state.counterValues[0] <= 500 && this.state.counterValues[1] == 0) {
            this.state.prizeTierLow = 401;
            this.state.prizeTierHigh = 500;
            this.state.award = 6000;
         } else if(this.state.counterValues[0] >= 501 && this.state.counterValues[0] <= 600 && this.state.counterValues[1] == 0) {
            this.state.prizeTierLow = 501;
            this.state.prizeTierHigh = 600;
            this.state.award = 7000;
         } else if(this.state.counterValues[0] >= 601 && this.state.counterValues[0] <= 700 && this.state.counterValues[1] == 0) {
            this.state.prizeTierLow = 601;
            this.state.prizeTierHigh = 700;
            this.state.award = 8000;
         } else if(this.state.counterValues[0] >= 701 && this.state.counterValues[0] <= 800 && this.state.counterValues[1] == 0) {
            this.state.prizeTierLow = 701;
            this.state.prizeTierHigh = 800;
            this.state.award = 9000;
         } else if(this.state.counterValues[0] >= 801 && this.state.counterValues[0] <= 900 && this.state.counterValues[1] == 0) {
            this.state.prizeTierLow = 801;
            this.state.prizeTierHigh = 900;
            this.state.award = 10000;
         } else if(this.state.counterValues[0] >= 901 && this.state.counterValues[0] <= 1000 && this.state.counterValues[1] == 0) {
            this.state.prizeTierLow = 901;
            this.state.prizeTierHigh = 1000;
            this.state.award = 50000;
         } else if(this.state.counterValues[0] >= 1001 && this.state.counterValues[0] <= 2000 && this.state.counterValues[1] == 0) {
            this.state.prizeTierLow = 1001;
            this.state.prizeTierHigh = 2000;
            this.state.award = 100000;
         } else if(this.state.counterValues[0] >= 2001 && this.state.counterValues[0] <= 3000 && this.state.counterValues[1] == 0) {
            this.state.prizeTierLow = 2001;
            this.state.prizeTierHigh = 3000;
            this.state.award = 150000;
         } else if(this.state.counterValues[0] >= 3001 && this.state.counterValues[0] <= 4000 && this.state.counterValues[1] == 0) {
            this.state.prizeTierLow = 3001;
            this.state.prizeTierHigh = 4000;
            this.state.award = 200000;
         } else if(this.state.counterValues[0] >= 4001 && this.state.counterValues[0] <= 5000 && this.state.counterValues[1] == 0) {
            this.state.prizeTierLow = 4001;
            this.state.prizeTierHigh = 5000;
            this.state.award = 250000;
         } else if(this.state.counterValues[0] >= 5001 && this.state.counterValues[0] <= 6000 && this.state.counterValues[1] == 0) {
            this.state.prizeTierLow = 5001;
            this.state.prizeTierHigh = 6000;
            this.state.award = 300000;
         } else if(this.state.counterValues[0] >= 6001 && this.state.counterValues[0] <= 7000 && this.state.counterValues[1] == 0) {
            this.state.prizeTierLow = 6001;
            this.state.prizeTierHigh = 7000;
            this.state.award = 350000;
         } else if(this.state.counterValues[0] >= 7001 && this.state.counterValues[0] <= 8000 && this.state.counterValues[1] == 0) {
            this.state.prizeTierLow = 7001;
            this.state.prizeTierHigh = 8000;
            this.state.award = 400000;
         } else if(this.state.counterValues[0] >= 8001 && this.state.counterValues[0] <= 9000 && this.state.counterValues[1] == 0) {
            this.state.prizeTierLow = 8001;
            this.state.prizeTierHigh = 9000;
            this.state.award = 450000;
         } else if(this.state.counterValues[0] >= 9001 && this.state.counterValues[0] <= 10000 && this.state.counterValues[1] == 0) {
            this.state.prizeTierLow = 9001;
            this.state.prizeTierHigh = 10000;
            this.state.award = 500000;
         } else if(this.state.counterValues[0] >= 10001 || this.state.counterValues[1] >= 1) {
            this.state.prizeTierLow = 10001;
            this.state.prizeTierHigh = 20000;
            this.state.award = 60000;
         }

         // split the value into three base-100 parts
         this.state.money[0] += this.state.award / 10000;
         // For example, award 2500 adds 0, 25 and 0, and 150000 adds 15, 0 and 0. The parts
         // are added rather than assigned, so awards accumulate; the low part carries before the
         // middle one, as the mission awards do. The largest award here, 500000, puts 50 in the
         // top part.
         this.state.money[1] += this.state.award % 10000 / 100;
         this.state.money[2] += this.state.award % 100;
         // Carry example: money {0, 99, 50} plus award 2550 adds 0, 25 and 50, giving {0, 124,
         // 100}. The low carry makes it {0, 125, 0}, and the middle carry then gives {1, 25, 0}.
         if(this.state.money[2] >= 100) {
            this.state.money[1] += this.state.money[2] / 100;
            this.state.money[2] = this.state.money[2] % 100;
         }

         if(this.state.money[1] >= 100) {
            this.state.money[0] += this.state.money[1] / 100;
            this.state.money[1] = this.state.money[1] % 100;
         }
         // When already in the prize state, savedAction is left alone, so it is not overwritten
         // with the prize state itself.
         if(this.engine.actionState != GameCanvas.STATE_ENDLESS_PRIZE) {
            this.engine.savedAction = this.engine.actionState;
            this.engine.actionState = GameCanvas.STATE_ENDLESS_PRIZE;
         }
      }

   }

   /**
    * Draws the prize screen. It shows the counter in large digits, the award with a unit picked by
    * its size, and the tier's lower and upper bounds, plus the continue prompt when it is open. It
    * only reads values, apart from the digit scratch array and keyUnhandled.
    */
   public void paintPrize(Graphics graphics) {
      this.engine.keyUnhandled = false;
      int highestDigit = 0;
      int[] digits = new int[9];
      // Each image is loaded only when null. hudBar is included because handleGameOverKey nulls it
      // before this screen appears.
      if(this.engine.shopResultImage == null) {
         this.engine.shopResultImage = this.engine.loadImage("shop_result.png");
      }

      if(this.engine.menuSubImage == null) {
         this.engine.menuSubImage = this.engine.loadImage("menu_sub.png");
      }

      if(this.engine.menuBackImage == null) {
         this.engine.menuBackImage = this.engine.loadImage("menu_back.png");
      }

      if(this.state.hudBar == null) {
         this.state.hudBar = this.engine.loadImage("state2.png");
      }

      // menu_back.png is drawn at its full size from the origin, so the rest of the screen is
      // drawn over it.
      this.engine.drawImageClipped(graphics, this.engine.menuBackImage, 0, 0, this.engine.menuBackImage.getWidth(), this.engine.menuBackImage.getHeight(), 0, 0, 0);
      this.engine.drawImageClipped(graphics, this.engine.menuSubImage, 58, 7, 83, 16, 0, 17, 0);
      this.engine.drawImageClipped(graphics, this.engine.menuSubImage, 67, 202, 41, 12, 20, 119, 0);
      // Two 136-pixel lines at y 84 and 110 frame a 138 by 25 filled band from y 85 to 109. A 134
      // by 21 piece of hudBar is drawn into that band, and the counter digits go on top of it.
      graphics.setColor(160, 160, 164);
      graphics.fillRect(20, 84, 136, 1);
      graphics.setColor(160, 160, 164);
      graphics.fillRect(20, 110, 136, 1);
      graphics.setColor(160, 160, 164);
      graphics.fillRect(19, 85, 138, 25);
      this.engine.drawImageClipped(graphics, this.state.hudBar, 21, 87, 134, 21, 38, 15, 0);
      this.engine.drawImageClipped(graphics, this.engine.shopResultImage, 21, 72, 23, 11, 0, 62, 0);
      this.engine.drawImageClipped(graphics, this.engine.shopResultImage, 21, 118, 23, 11, 26, 62, 0);
      this.engine.drawImageClipped(graphics, this.engine.shopResultImage, 21, 132, 12, 12, 34, 50, 0);
      this.engine.drawImageClipped(graphics, this.engine.shopResultImage, 98, 118, 8, 6, 60, 65, 0);
      this.engine.drawImageClipped(graphics, this.engine.shopResultImage, 66, 118, 1, 8, 47, 52, 0);
      this.engine.drawImageClipped(graphics, this.engine.shopResultImage, 66, 132, 1, 8, 47, 52, 0);
      // counterValues[1] fills digits[8] to digits[5] and counterValues[0] fills digits[4] to
      // digits[0]. highestDigit ends at the highest index to draw and steps down only while each
      // higher digit is 0. This drops leading zeros while digits[0] is always drawn. For example,
      // counterValues {345, 0} gives highestDigit 2 and draws 3, 4 and 5 at x 113, 127 and 141.
      digits[8] = this.state.counterValues[1] % 10000 / 1000;
      if(digits[8] == 0) {
         highestDigit = 7;
      } else {
         highestDigit = 8;
      }

      digits[7] = this.state.counterValues[1] % 1000 / 100;
      if(digits[7] == 0 && highestDigit == 7) {
         highestDigit = 6;
      }

      digits[6] = this.state.counterValues[1] % 100 / 10;
      if(digits[6] == 0 && highestDigit == 6) {
         highestDigit = 5;
      }

      digits[5] = this.state.counterValues[1] % 10;
      if(digits[5] == 0 && highestDigit == 5) {
         highestDigit = 4;
      }

      digits[4] = this.state.counterValues[0] % 100000 / 10000;
      if(digits[4] == 0 && highestDigit == 4) {
         highestDigit = 3;
      }

      digits[3] = this.state.counterValues[0] % 10000 / 1000;
      if(digits[3] == 0 && highestDigit == 3) {
         highestDigit = 2;
      }

      digits[2] = this.state.counterValues[0] % 1000 / 100;
      if(digits[2] == 0 && highestDigit == 2) {
         highestDigit = 1;
      }

      digits[1] = this.state.counterValues[0] % 100 / 10;
      if(digits[1] == 0 && highestDigit == 1) {
         highestDigit = 0;
      }

      digits[0] = this.state.counterValues[0] % 10;

      int index;
      // Each digit is a 14 by 18 cell taken from hudBar row y 40, with its source x at 14 times
      // the digit. For example, digit 7 is cut from x 98.
      for(index = 8; index > -1; --index) {
         if(index <= highestDigit) {
            this.engine.drawImageClipped(graphics, this.state.hudBar, 113 - index * 14 + 28, 88, 14, 18, 14 * digits[index], 40, 0);
         }

         // Every slot is reset to 0 after use. The award and tier passes below write their own
         // slots before drawing.
         digits[index] = 0;
      }

      // The award is shown in one of three units, each with its own icon and digit row (y 73, 82
      // or 91 in shop_result.png). Digits are left-aligned from x 83 at 7-pixel steps, and the
      // digit source x is 7 times the digit.
      if(this.state.award >= 10000) {
         this.engine.drawImageClipped(graphics, this.engine.shopResultImage, 69, 133, 11, 13, 70, 77, 0);
         // Draws award / 10000 with up to three digits. For example, 150000 gives 15: highestDigit
         // becomes 1, '1' is drawn at x 83 and '5' at x 90.
         digits[2] = this.state.award / 10000 % 1000 / 100;
         if(digits[2] == 0) {
            highestDigit = 1;
         } else {
            highestDigit = 2;
         }

         digits[1] = this.state.award / 10000 % 100 / 10;
         if(digits[1] == 0 && highestDigit == 1) {
            highestDigit = 0;
         }

         digits[0] = this.state.award / 10000 % 10;

         for(index = 2; index > -1; --index) {
            if(index <= highestDigit) {
               this.engine.drawImageClipped(graphics, this.engine.shopResultImage, 55 + (highestDigit - index) * 7 + 28, 134, 7, 9, 7 * digits[index], 73, 0);
            }

            digits[index] = 0;
         }
      } else if(this.state.award >= 100) {
         this.engine.drawImageClipped(graphics, this.engine.shopResultImage, 69, 131, 12, 13, 82, 77, 0);
         digits[1] = this.state.award % 10000 / 1000;
         if(digits[1] == 0) {
            highestDigit = 0;
         } else {
            highestDigit = 1;
         }

         digits[0] = this.state.award % 1000 / 100;

         for(index = 1; index > -1; --index) {
            if(index <= highestDigit) {
               this.engine.drawImageClipped(graphics, this.engine.shopResultImage, 55 + (highestDigit - index) * 7 + 28, 134, 7, 9, 7 * digits[index], 82, 0);
            }

            digits[index] = 0;
         }
      } else {
         this.engine.drawImageClipped(graphics, this.engine.shopResultImage, 69, 131, 12, 13, 95, 77, 0);
         digits[1] = this.state.award % 100 / 10;
         if(digits[1] == 0) {
            highestDigit = 0;
         } else {
            highestDigit = 1;
         }

         digits[0] = this.state.award % 10;

         for(index = 1; index > -1; --index) {
            if(index <= highestDigit) {
               this.engine.drawImageClipped(graphics, this.engine.shopResultImage, 55 + (highestDigit - index) * 7 + 28, 134, 7, 9, 7 * digits[index], 91, 0);
            }

            digits[index] = 0;
         }
      }

      // highestDigit is found over five digits, as for the counter. For example, prizeTierLow 21
      // ends with highestDigit 1 and digits 2 and 1.
      digits[4] = this.state.prizeTierLow % 100000 / 10000;
      if(digits[4] == 0) {
         highestDigit = 3;
      } else {
         highestDigit = 4;
      }

      digits[3] = this.state.prizeTierLow % 10000 / 1000;
      if(digits[3] == 0 && highestDigit == 3) {
         highestDigit = 2;
      }

      digits[2] = this.state.prizeTierLow % 1000 / 100;
      if(digits[2] == 0 && highestDigit == 2) {
         highestDigit = 1;
      }

      digits[1] = this.state.prizeTierLow % 100 / 10;
      if(digits[1] == 0 && highestDigit == 1) {
         highestDigit = 0;
      }

      digits[0] = this.state.prizeTierLow % 10;

      // Only indices 2 to 0 are drawn, so at most three digits appear. They are right-aligned,
      // ending at x 92: for 21, '2' is drawn at 86 and '1' at 92. Each 5 by 7 digit is cut from x
      // 53 plus 5 times the digit.
      for(index = 2; index > -1; --index) {
         if(index <= highestDigit) {
            this.engine.drawImageClipped(graphics, this.engine.shopResultImage, 64 - index * 6 + 28, 118, 5, 7, 5 * digits[index] + 53, 40, 0);
         }

         digits[index] = 0;
      }

      // Upper bounds up to 10000 are drawn left-aligned from x 106 at 6-pixel steps. For example,
      // 40 draws '4' at 106 and '0' at 112.
      if(this.state.prizeTierHigh < 10001) {
         digits[4] = this.state.prizeTierHigh % 100000 / 10000;
         if(digits[4] == 0) {
            highestDigit = 3;
         } else {
            highestDigit = 4;
         }

         digits[3] = this.state.prizeTierHigh % 10000 / 1000;
         if(digits[3] == 0 && highestDigit == 3) {
            highestDigit = 2;
         }

         digits[2] = this.state.prizeTierHigh % 1000 / 100;
         if(digits[2] == 0 && highestDigit == 2) {
            highestDigit = 1;
         }

         digits[1] = this.state.prizeTierHigh % 100 / 10;
         if(digits[1] == 0 && highestDigit == 1) {
            highestDigit = 0;
         }

         digits[0] = this.state.prizeTierHigh % 10;

         for(index = 2; index > -1; --index) {
            if(index <= highestDigit) {
               this.engine.drawImageClipped(graphics, this.engine.shopResultImage, 78 + (highestDigit - index) * 6 + 28, 118, 5, 7, 5 * digits[index] + 53, 40, 0);
            }

            digits[index] = 0;
         }
      } else {
         // The top tier's bound of 20000 is not drawn as digits. A fixed 23 by 11 piece of
         // shop_result.png is drawn in its place instead.
         this.engine.drawImageClipped(graphics, this.engine.shopResultImage, 106, 117, 23, 11, 69, 62, 0);
      }

      // The prompt is drawn last, so it covers the prize panel. Its text asks whether to continue,
      // with 1 for yes and 2 for no, matching the keys handleContinueKey accepts.
      if(this.continuePrompt) {
         int centerX = this.engine.screenWidth >> 1;
         int centerY = this.engine.screenHeight >> 1;
         // Subtraction binds tighter than the shift, so each coordinate is (screen size minus
         // image size) halved, which centres messageImage.
         graphics.drawImage(this.engine.messageImage, this.engine.screenWidth - this.engine.messageImage.getWidth() >> 1, this.engine.screenHeight - this.engine.messageImage.getHeight() >> 1, 0);
         graphics.setColor(0);
         // The anchor 32 | 1 is BOTTOM | HCENTER, so each line is centred on centerX with its
         // bottom edge at the given y: centerY + 5 for the first line and centerY + 20 for the
         // second.
         graphics.drawString("是否继续?", centerX, centerY - 15 + 10, 32 | 1);
         graphics.drawString("1.是 2.否", centerX, centerY + 15 + 5, 32 | 1);
      }

   }

   /**
    * Runs in two steps. The first call opens the prompt and saves the game. A later call reads the
    * answer only while engine.drawEnabled is true.
    */
   void handleContinueKey(int type, int keyCode) {
      // The first call only opens the prompt and saves the game. The key that triggered it is not
      // read as an answer.
      if(!this.continuePrompt) {
         this.continuePrompt = true;
         this.engine.drawEnabled = true;
         this.engine.saveGame();
      } else if(this.engine.drawEnabled) {
         switch(keyCode) {
         // '1' leaves the prompt and sets the game screen and endless loading state directly on
         // engine, then marks the key unhandled.
         case '1':
            this.continuePrompt = false;
            this.engine.currentScreen = MainCanvas.SCREEN_GAME;
            this.engine.actionState = GameCanvas.STATE_ENDLESS_LOADING;
            this.engine.keyUnhandled = true;
            return;
         // '2' closes the prompt and goes to the main menu through engine.setScreen instead of
         // setting the fields directly.
         case '2':
            this.continuePrompt = false;
            this.engine.setScreen(MainCanvas.SCREEN_MAIN_MENU);
            return;
         // Any other key keeps the prompt open and only marks keyUnhandled.
         default:
            this.engine.keyUnhandled = true;
         }
      }

   }
}
