import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Towers extends MIDlet {

	TowersCanvas canvas;

	public final void startApp() {
		// The host calls startApp again after a pause; the game keeps its one canvas.
		if (canvas == null) {
			canvas = new TowersCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
	}
}
