/*
 * Draws and runs the in-game shop, where four items are bought with money stored on
 * engine.gameCanvas. The shop keeps its own state and switches between the item grid (STATE_SHOP)
 * and a result message (STATE_RESULT); paint draws whichever is active. The cursor is
 * engine.selectedSide, and input is taken only while engine.subMode is 0. Fire buys the selected
 * item through tryPay, which checks the price and also deducts it, then saves the game. The right
 * soft key leaves for the game or the main menu and drops the loaded images, so drawShop reloads
 * them on the next visit.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ShopCanvas extends Canvas {
    private MainCanvas engine;
    Display display;
    private GameCanvas panel;

    /**
     * Prices by item index: 0 is 10 energy, 1 is 30 energy, 2 is 70 energy and 3 is one retry.
     */
    static final int[] prices = {
	50, 100, 200, 100
    };

    Image[] images;
    
    byte state;
    static final byte STATE_SHOP = 99;
    static final byte STATE_RESULT = 98;

    /**
     * Result code drawn by drawMessage: 1 means payment failed, 2 means retries are at the cap, 3
     * means energy is full and 4 means the purchase worked; any other value draws no text.
     */
    int message = 0;

   public ShopCanvas(MainCanvas p) {		
	engine = p;
	state = STATE_SHOP;
	this.setFullScreenMode(true);
	enterShop();
    }

    /**
     * Frees the engine's menu images and records screen history before marking the shop as
     * current.
     */
    public void enterShop() {
	if (engine.menuBackImage != null) {
	    engine.menuBackImage = null;
	}
	if (engine.menuSubImage != null) {
	    engine.menuSubImage = null;
	}
	engine.isPausedView = false;
	// The guard keeps a repeat entry from overwriting prevScreen and lastScreen with the shop
	// itself.
	if (engine.currentScreen != STATE_SHOP) {		
	    engine.prevScreen = engine.lastScreen;
	    engine.lastScreen = engine.currentScreen;
	    engine.currentScreen = STATE_SHOP;
	}
    }

public void drawShop(Graphics g) {
	try
	{
	    // Images load once, while the array is null; leaving the shop through the right soft key
	    // sets it back to null.
	    if(images == null) {
		images = new Image[5];
		images[0] = Image.createImage("/res/shop_frame.png");
		images[1] = Image.createImage("/res/shop_item.png");
		images[2] = Image.createImage("/res/shop_result.png");
		images[3] = Image.createImage("/res/num_sel.png");
		images[4] = Image.createImage("/res/sel_box.png");
	    }
	}
	catch (Exception ex)
	{
	    System.out.println("loadTitle() error :" + ex);
	}

	// The white area spans x 28 to 148 and y 46 to 179, and the four images[0] strips that follow
	// frame it above, left, right and below.
	g.setColor(0xFFFFFF);
	g.fillRect(28, 46, 176 - 28*2, 179 - 46);
	
	engine.drawImageClipped(g, images[0], 0, 0, 176, 46, 0,0 ,0);
	engine.drawImageClipped(g, images[0], 0, 46, 28, 133, 204 - 28, 0 ,0);
	engine.drawImageClipped(g, images[0], 148, 46, 28, 133, 204, 0 ,0);
	engine.drawImageClipped(g, images[0], 0, 179, 176, 41, 0, 46 ,0);
	
		for (int i = 0; i < 4; i++) {
	    // top-left corner of the item cell in the 2x2 grid
	    int xx = 10 + 56*(i%2) + 28;
	    int yy = 34 + 47*(i/2) + 28;

	// Cells form a 2x2 grid with index 0 1 above 2 3; for i = 3, xx = 10 + 56 + 28 = 94 and yy =
	// 34 + 47 + 28 = 109.
	engine.drawImageClipped(g, images[1], xx, yy, 25, 25, 25*(i%2), 25*(i/2), 0);

	// The selected cell gets the box overlay and its digit from the second row of num_sel (source
	// y 9); the other cells take it from row 0, with column i*8.
	if(engine.selectedSide == i) {
            engine.drawImageClipped(g, images[4], xx, yy, 25, 25, 0, 0, 0);
	    engine.drawImageClipped(g, images[3], xx - 3, yy - 3, 8, 9, i*8, 9, 0);
	}
        else
	{
	    engine.drawImageClipped(g, images[3], xx - 3, yy - 3, 8, 9, i*8, 0, 0);
	}
	
	engine.drawImageClipped(g, images[2], xx + 27, yy + 16, 17, 9, 71, 27, 0);
	
	// Item 0 takes the 7-pixel glyph at source x 7, and the other items take the one at x 0.
	if(i>0) {
	engine.drawImageClipped(g, images[2], xx + 28, yy + 17, 7, 7, 0, 27, 0);
	}
	else {
	engine.drawImageClipped(g, images[2], xx + 28, yy + 17, 7, 7, 7, 27, 0);
	}
	
	// Price digits are 5-pixel glyphs starting at source x 21; prices of 100 or 200 show a single
	// digit from price/100, so 200 takes x 31.
	if (i > 0) {
	engine.drawImageClipped(g, images[2], xx + 34, yy + 17, 5, 7, 21 + 5*(prices[i]/100), 27, 0);
	}
	else {
	// Item 0 costs 50, so it shows two digits: 50/10 = 5 gives x 46, then 50/100 = 0 gives x 21.
	engine.drawImageClipped(g, images[2], xx + 34, yy + 17, 5, 7, 21 + 5*(prices[i]/10), 27, 0);

	engine.drawImageClipped(g, images[2], xx + 38, yy + 17, 5, 7, 21 + 5*(prices[i]/100), 27, 0);
	}
	}
        // Labels are drawn under each grid row, at y 91 and at y 138.
        int xx = 38;
	int y = 91;
	engine.drawImageClipped(g, images[1], xx, y, 37, 10, 51, 0, 0);
	engine.drawImageClipped(g, images[1], xx + 56, y, 37, 10, 51, 12, 0);
	y = 138;
	engine.drawImageClipped(g, images[1], xx , y, 37, 10, 51, 25, 0);
	engine.drawImageClipped(g, images[1], xx + 56, y, 44, 10, 51, 35, 0);
	g.drawString("5键:查看金钱", 5, 202, Graphics.TOP|Graphics.LEFT);
    }

    public void hideNotify() {
    }
	

    public void showNotify() {
    }
	

    /**
     * A state other than the two shop states draws nothing.
     */
    public void paint(Graphics g) {
	switch (state) {
	case ShopCanvas.STATE_SHOP:
	    drawShop(g);
	    break;
	case ShopCanvas.STATE_RESULT:
	    drawMessage(g);
	    break;
	}
    }

/**
 * Loads message.png on every call and centres the 110x64 image, raised 8 pixels.
 */
public void drawMessage(Graphics g) {
	Image img = null;
		
int x = 0;
int y = 0;
	
try {
img = Image.createImage("/res/message.png");
// x and y are set only inside the try, so if the image fails to load they stay 0 and the text is
// drawn at the top-left.
x = engine.screenWidth >> 1;
y = engine.screenHeight >> 1;
g.drawImage(img, (engine.screenWidth - 110)>>1, ((engine.screenHeight - 64)>>1)-8, 0);
	}
	catch (Exception ex) {
	    System.out.println("loadTitle() error :" + ex);
        } 
		

Font font = Font.getFont(0, 0, Font.SIZE_SMALL);

int h = font.getHeight();

	// Each message has two lines; the first baseline sits one font height above the centre.
	if(message == 1) {
	    g.drawString("资金", x, y - h, Graphics.BASELINE | Graphics.HCENTER);
	    g.drawString("不足.", x, y, Graphics.BASELINE | Graphics.HCENTER);
	}
	
	else if (message == 2) {
	    g.drawString("超出持有", x, y - h, Graphics.BASELINE | Graphics.HCENTER);
	    g.drawString("的数量.", x, y, Graphics.BASELINE | Graphics.HCENTER);
	}

	else if (message == 3) {
	    g.drawString("无法再", x, y - h, Graphics.BASELINE | Graphics.HCENTER);
	    g.drawString("增加HP.", x, y, Graphics.BASELINE | Graphics.HCENTER);
	}

	else if (message == 4) {
	    g.drawString("购买", x, y - h, Graphics.BASELINE | Graphics.HCENTER);
	    g.drawString("成功.", x, y, Graphics.BASELINE | Graphics.HCENTER);
	}
    }
	
	/**
	 * Every key ends in repaint, so changes to the state, cursor or message show at once.
	 */
	public void keyPressed(int keyCode) {
	    switch (this.state) {
	    case STATE_SHOP:
		// Up, down, left and right move within the 2x2 grid and stop at its edges; for example, up
		// from 3 gives 1, and up from 1 does nothing.
		if (keyCode == MainCanvas.KEY_UP) {

		    if(engine.subMode == 0) {
			if(engine.selectedSide == 2 || engine.selectedSide == 3) {
			engine.selectedSide -= 2;
			}
		    }
		}

		else if(keyCode == MainCanvas.KEY_DOWN) {
		    if(engine.subMode == 0) {
		        if(engine.selectedSide == 0 || engine.selectedSide == 1) {
			engine.selectedSide += 2;
		        }
		    }
		}

		else if(keyCode == MainCanvas.KEY_LEFT) {
		    if(engine.subMode == 0) {
			if(engine.selectedSide == 1 ||
			   engine.selectedSide == 3) {
			engine.selectedSide--;
			}
		    }
		}

		else if(keyCode == MainCanvas.KEY_RIGHT) {
		    if(engine.subMode == 0) {
                        if(engine.selectedSide == 0 ||
			   engine.selectedSide == 2) {
			engine.selectedSide++;
			}
		    }
		}

		else if(keyCode == Canvas.KEY_NUM1) {
		    // Keys 1 to 4 jump straight to items 0 to 3.
		    if(engine.subMode == 0)   engine.selectedSide = 0;
		}
		else if(keyCode == Canvas.KEY_NUM2) {
		    if(engine.subMode == 0)   engine.selectedSide = 1;
		}
		else if(keyCode == Canvas.KEY_NUM3) {
		    if(engine.subMode == 0)   engine.selectedSide = 2;
		}
		else if(keyCode == Canvas.KEY_NUM4) {
		    if(engine.subMode == 0)   engine.selectedSide = 3;
		}

		else if(keyCode == Canvas.KEY_NUM5) {
		    // Key 5 records the shop as lastScreen and switches to the game screen in wallet mode,
		    // showing the player's money.
		    engine.lastScreen = engine.currentScreen;
		    engine.setScreen(MainCanvas.SCREEN_GAME);
		    engine.actionState = GameCanvas.STATE_WALLET;
		}
		
		else if(keyCode == MainCanvas.KEY_FIRE || keyCode == MainCanvas.KEY_LEFT_SOFT) {
		    // The result screen is entered before the purchase runs, so a message always shows;
		    // when subMode is not 0, only subMode is reset and the previous message stays.
		    state = STATE_RESULT;
		    engine.currentScreen = STATE_RESULT;

	    if(engine.subMode == 0) {
		/* 获取对应的商品信息
		 */
		if(engine.selectedSide == 0) {

		    // Energy is checked before tryPay, so a full bar is refused without charging.
		    if(engine.gameCanvas.energy < 100) {
			if(tryPay(engine.gameCanvas.money[0],
				     engine.gameCanvas.money[1],
				     engine.gameCanvas.money[2],
				     prices[engine.selectedSide])) {
			    // For example, energy 95 becomes 105 and is then capped at 100.
			    engine.gameCanvas.energy += 10;

			    if(engine.gameCanvas.energy > 100)
			engine.gameCanvas.energy = 100;
			engine.saveGame();
			message = 4;
			}    
			else {
			    message = 1;
			}
		    }
		    else {
			message = 3;
		    }
                    
		}

		else if(engine.selectedSide == 1) {

		    if(engine.gameCanvas.energy < 100) {
			if(tryPay(engine.gameCanvas.money[0],
				     engine.gameCanvas.money[1],
				     engine.gameCanvas.money[2],
				     prices[engine.selectedSide])) {
			    engine.gameCanvas.energy += 30;
			    if(engine.gameCanvas.energy > 100)
				engine.gameCanvas.energy = 100;
			    engine.saveGame();
			    message = 4;
			}
			else {
			    message = 1;
			}
		    }
		    else {
			message = 3;
		    }
		}

		else if(engine.selectedSide == 2) {

		    if(engine.gameCanvas.energy < 100) {
			// Energy is summed in energySum and cast back to byte only after capping at 100; for
			// example, 40 + 70 = 110 is stored as 100.
			engine.gameCanvas.energySum = engine.gameCanvas.energy;
			if(tryPay(engine.gameCanvas.money[0],
				     engine.gameCanvas.money[1],
				     engine.gameCanvas.money[2],
				     prices[engine.selectedSide])) {
			    engine.gameCanvas.energySum += 70;
			    if(engine.gameCanvas.energySum > 100)
				engine.gameCanvas.energySum = 100;
			    engine.gameCanvas.energy = (byte)engine.gameCanvas.energySum;
			    engine.saveGame();

			    message = 4;
			}
			else {
			    message = 1;
			}
		    }
		    else {
			message = 3;
		    }
		}

		else if(engine.selectedSide == 3) {

		    // Retries cap at 99, and buying at the cap gives message 2 without charging.
		    if(engine.gameCanvas.retries < 99) {
			if(tryPay(engine.gameCanvas.money[0],
				     engine.gameCanvas.money[1],
				     engine.gameCanvas.money[2],
				     prices[engine.selectedSide])) {
			    engine.gameCanvas.retries++;
			    engine.saveGame();
			    message = 4;
			}
			else {
			    message = 1;
			}
		    }
		    else {
			message = 2;
		    }
		}
	    }
	    else {
		engine.subMode = 0;
	    }
		}

		else if(keyCode == MainCanvas.KEY_RIGHT_SOFT) {
		    // With subMode 0 the key leaves the shop; otherwise it only resets subMode to 0.
		    if(engine.subMode == 0) {

		    // The current action is kept in savedAction, and an even non-zero stageIndex picks
		    // action 17 instead of 11.
		    if(engine.shopBetweenStages) {
			engine.shopBetweenStages = false;
			engine.fadeStep = 0;
			engine.gameCanvas.loadStep = 0;

			if (engine.gameCanvas.stageIndex != 0 && engine.gameCanvas.stageIndex % 2 == 0) {
                            engine.savedAction = engine.actionState;
                            engine.actionState = GameCanvas.STATE_MEMORY_DEAL;
                        } else {
                            engine.savedAction = engine.actionState;
                            engine.actionState = GameCanvas.STATE_MISSION_LOADING;
                        }

				// The images are dropped so the next shop visit reloads them in drawShop.
				for(int i = 0; i<5; i++) {
				    if(images[i] != null) {
					images[i] = null;
				    }
				}
				if(images != null) {
				    images = null;
				}
			engine.setScreen(MainCanvas.SCREEN_GAME);

			    }
			else {
			    for(int i = 0; i<5; i++) {
				if(images[i] != null) {
				    images[i] = null;
				}
			    }
			    if(images != null) {
				images = null;
			    }
			// Without a stage in progress, the shop returns to the main menu and records itself as
			// lastScreen.
			engine.fadeStep = 0;
			engine.lastScreen = MainCanvas.SCREEN_SHOP;
			engine.setScreen(MainCanvas.SCREEN_MAIN_MENU);
			}
		    } else {
                        engine.subMode = 0;
			display.getCurrent();
		    }
		}
		break;
	    case STATE_RESULT:
		// In the result state only fire or the left soft key return to the grid; other keys are
		// ignored.
		if(keyCode == MainCanvas.KEY_FIRE || keyCode == MainCanvas.KEY_LEFT_SOFT) {
		    state = STATE_SHOP;
		    engine.currentScreen = STATE_SHOP;
		}
		break;
	    }
	    repaint();
	}
	    /* 计算是否足以支付价格数目的金钱
	     */
	public boolean tryPay(int moneyHigh, int moneyMid, int moneyLow, int price) {
	    // Money has three parts: money[0] counts units of 10000, and money[1]*100+money[2] is the
	    // rest. The price is split the same way and subtracted with a borrow. On success the new
	    // balance is written back, so this also charges; on failure money is untouched.
	    int[] m = new int[2];
	    
	    // Java zeroes new int arrays, so the loop that follows leaves them at 0.
	    int[] diff = new int[2];
	    
	    int[] costs = new int[2];
	    
	    for (int i = 0; i < 2; i++) {
		    m[i] = 0;
		    diff[i] = 0;
		    costs[i] = 0;
	    }

	    m[0] = moneyHigh;
	    m[1] = moneyMid*100 + moneyLow;

	    // The price is split the same way as the money; for example, 200 gives costs {0, 200}.
	    costs[0] = price/10000;

	    costs[1] = price%10000;

	    diff[0] = m[0] - costs[0];
	    // Fewer high units than the price needs cannot be made up by the lower part, so payment
	    // fails at once.
	    if(diff[0] < 0) {
		return false;
	    }
	    // For example, money {1,0,50} and price 200 give diff {1,-150}, which borrows to {0,9850}
	    // and is stored as {0,98,50}.
	    diff[1] = m[1] - costs[1];
	    if(diff[1] < 0) {
		// A borrow needs at least one spare high unit; for example, money {0,1,20} and price 200
		// give 120 - 200 = -80 with nothing to borrow, so the result is false.
		if(diff[0] < 1) {
		    return false;
		}
		diff[0]--;
		diff[1] += 10000;
	    }
	    // Writes to engine.gameCanvas.money directly, whatever values were passed in.
	    engine.gameCanvas.money[0] = diff[0];
	    engine.gameCanvas.money[1] = diff[1]/100;
	    engine.gameCanvas.money[2] = diff[1]%100;
	    return true;
	}

}
