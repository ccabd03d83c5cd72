import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class GameTest extends Host {

	@Test
	public void hidingTheCanvasStopsTheLoopUntilItIsShownAgain() throws Exception {
		waitForLoop();
		Display.getDisplay(towers).setCurrent(new Form(""));
		Thread.sleep(300);
		long frame = canvas.lastFrameTime;
		Thread.sleep(500);
		assertEquals(frame, canvas.lastFrameTime);
		Display.getDisplay(towers).setCurrent(canvas);
		Thread.sleep(500);
		assertTrue(canvas.lastFrameTime > frame);
	}
}
