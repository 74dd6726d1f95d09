/*
 * MIDlet entry point: the constructor fetches the Display, startApp shows the one MainCanvas built
 * when the field is initialised, and destroyApp drops it before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Domino extends MIDlet {
    public Display display;
    private MainCanvas canvas = new MainCanvas(this);
    public Domino() {
	display = Display.getDisplay(this);
    }
    protected void startApp() {
	display.setCurrent(canvas);
    }
    protected void pauseApp() {
    }
    public void resumeApp() {
    }
    protected void destroyApp(boolean u) {
	canvas = null;
	notifyDestroyed();
    }
}
