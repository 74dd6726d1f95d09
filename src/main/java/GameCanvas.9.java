import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas
{
	static final byte STATE_TITLE = 11;

	public GameEngine engine;

	Random random = new Random();

	Image background = null;

	byte brightness;
	int[] bossX;
	
	public void paint2(Graphics g)
	{
		int zero;
		int d[] = new int[8];
		engine.keyUnhandled = false;
		
		if (engine.shopResultImage == null) {
			engine.shopResultImage = engine.loadImage("shop_result.png");
		}
		
		if(background == null) {
			background = engine.loadImage("gamemenu.png");
		}
		
		// 배경 그림
		engine.drawImageClipped(g, background, 0, 0, 176, 220, 0, 0, 0);	

		// 흰색 분석 부분 그림
		g.setColor(0xffffff);
		
		g.fillRect(43, 54, 133-43 , 165-54);
		
		//판매개수 텍스트
		engine.drawImageClipped(g, engine.shopResultImage, 10	+23, 63, 110, 12, 0, 5+9, 0);
		//엔젤 아이템 개수
		engine.drawImageClipped(g, engine.shopResultImage, 22+25, 76+7 , 11, 13, 70, 76, 0);
		
		// 가장 높은 0이 아닌 자리까지만 숫자를 그림
		d[7] = (bossX[0] % 100000000) / 10000000;
		
		// zero ends as the index of the highest nonzero digit among the last eight of bossX[0],
		// never below 0, so a value of 0 still draws one digit; e.g. 305 gives zero = 2.
		if (d[7] == 0) {
			zero = 6;
		} else {
			zero = 7;
		}
		
		d[6] = (bossX[0] % 10000000) / 1000000;
		
		if (d[6] == 0 && zero == 6) {
			zero = 5;
		}
		
		d[5] = (bossX[0] % 1000000) / 100000;
		
		if (d[5] == 0 && zero == 5) {
			zero = 4;
		}
		
		d[4] = (bossX[0] % 100000) / 10000;
		
		if (d[4] == 0 && zero == 4) {
			zero = 3;
		}
		
		d[3] = (bossX[0] % 10000) / 1000;
		
		if (d[3] == 0 && zero == 3) {
			zero = 2;
		}
		
		d[2] = (bossX[0] % 1000) / 100;
		
		if (d[2] == 0 && zero == 2) {
			zero = 1;
		}
		
		d[1] = (bossX[0] % 100) / 10;
		
		if (d[1] == 0 && zero == 1) {
			zero = 0;
		}
		
		d[0] = bossX[0] % 10;
		
		// Digits are drawn 6 px apart, starting from the ones place on the right; source x 7*d[i]
		// picks the glyph, e.g. digit 3 at x 21.
		for (int i = 7; i > -1; --i) {
			
			if (i <= zero){
				
			//판매개수
			engine.drawImageClipped(g, engine.shopResultImage, 92-i *6+28, 84, 7, 9, 7*d[i], 73, 0);
			}
			d[i] = 0;
		}
		
		//일일 판매 구분선
		engine.drawImageClipped(g, engine.shopResultImage, 12+34, 98, 82, 1, 0, 36, 0);
		
		//로스트 아이템 개수
		engine.drawImageClipped(g, engine.shopResultImage, 22+25, 76+31, 12, 13, 82, 76, 0);
		d[1] = (bossX[1] % 100) / 10;
		
		// Only two digits of bossX[1] are shown; the tens digit is skipped when it is zero.
		if (d[1] == 0) {
			zero = 0;
		} else {
			zero = 1;
		}
		
		d[0] = bossX[1] % 10;
		
		for (int i = 1; i > -1; --i) {
			if (i <= zero)
			//로스트 아이템 개수 숫자
			engine.drawImageClipped(g, engine.shopResultImage, 92-i *6 +28, 108, 7, 9, 7*d[i], 82, 0);
			d[i] = 0;
		}
		
		//일일 로스트 구분선
		engine.drawImageClipped(g, engine.shopResultImage, 12+34, 98+24, 82, 1, 0, 36, 0);
		

	//speed up item 
	engine.drawImageClipped(g, engine.shopResultImage, 22+25, 76+55, 12, 13, 94, 76, 0);
		d[1] = (bossX[2] % 100) / 10;
		if (d[1] == 0) {
			zero = 0;
		} else {
			zero = 1;
		}
		
		d[0] = bossX[2] % 10;
		
		for (int i = 1; i > -1; --i) {
			if (i <= zero)
			engine.drawImageClipped(g, engine.shopResultImage,  93-i *6 +28, 132, 7, 9, 7*d[i], 91, 0);//역순
			d[i] = 0;
		}
		
		//일일 로스트 구분선
		engine.drawImageClipped(g, engine.shopResultImage, 12+34, 98+48, 82, 1, 0, 36, 0);
	}

	public void handleKey(int key)                                  
	{
		if (key == -5 || key == -6) {
		
				// Going back to screen 99 leaves actionState and the loaded image unchanged.
				if(engine.lastScreen == 99)
				{
					engine.currentScreen = 99;
					return;
					}
			
			engine.actionState = 24;
			
			  // Dropped here so paint2 loads it again the next time it runs.
			  if (engine.shopResultImage != null) {
					engine.shopResultImage = null;
				}
		}
		else {
			engine.keyUnhandled = true;
				return;
		}
	}

	public int nextRandom(int bound, int min) {
		// The remainder lies strictly between -bound and bound, so the result runs from min to
		// min+bound-1; e.g. bound 6, min 1 gives 1 to 6. A bound of 0 throws ArithmeticException.
		int val = random.nextInt() % bound;
		if (val < 0) {
			val *= -1;
		}
		return val + min;
	}
	
}
