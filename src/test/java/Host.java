import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real Towers MIDlet in the emulator, once in each test class's JVM (surefire forks one
 * for each class), and drives the canvas it made current on the host's event thread, between its
 * paints, as the phone delivers keys. Each test after the first starts the program again on an
 * empty record store.
 */
public abstract class Host {

	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;
	/** The flat colours of the placeholder pictures. */
	static final int FONT = 0x1E3C78;
	/** The font's second colour: its lower half, the copy the chosen row is drawn from. */
	static final int CHOSEN = 0xE0A030;
	static final int DISKS = 0x9A5B2A;
	/** From the menu's new-game row: the setup, then its disk-count row (3 disks). */
	static final int[] NEW_GAME = { FIRE, FIRE };
	/** Seven moves that carry three disks from the left pole to the right one. */
	static final int[] SOLVE_THREE = { UP, RIGHT, RIGHT, DOWN, LEFT, LEFT, UP, RIGHT, DOWN, RIGHT, UP, LEFT, DOWN, LEFT, UP, RIGHT, RIGHT, DOWN, LEFT, UP, LEFT, DOWN, RIGHT, UP, RIGHT, DOWN, LEFT, LEFT, UP, RIGHT, RIGHT, DOWN };
	static Towers towers;
	static TowersCanvas canvas;
	static boolean used;

	@BeforeClass
	public static void startTowers() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "Towers" });
		towers = (Towers) MIDletBridge.getCurrentMIDlet();
		for (int i = 0; i < 200 && canvas == null; i++) {
			Thread.sleep(50);
			canvas = (TowersCanvas) Display.getDisplay(towers).getCurrent();
		}
	}

	@Before
	public void startAfresh() throws Exception {
		if (used) {
			RecordStore.deleteRecordStore("towersSave");
			startAgain();
		}
		used = true;
	}

	/**
	 * Ends the running canvas and lets Towers.startApp make a new one, as at the program's next start.
	 */
	static void startAgain() throws Exception {
		waitForLoop();
		canvas.running = false;
		canvas.midiPlayer.close();
		onHostThread(new Runnable() {
			public void run() {
				towers.canvas = null;
				towers.startApp();
			}
		});
		canvas = towers.canvas;
	}

	/**
	 * Waits until the game thread has set up the player and runs its loop.
	 */
	static void waitForLoop() throws Exception {
		for (int i = 0; i < 200 && canvas.lastFrameTime == 0; i++) {
			Thread.sleep(50);
		}
	}

	static void onHostThread(Runnable runnable) throws Exception {
		FutureTask task = new FutureTask(runnable, null);
		Display.getDisplay(towers).callSerially(task);
		task.get(10, TimeUnit.SECONDS);
	}

	static void press(final int... keys) throws Exception {
		onHostThread(new Runnable() {
			public void run() {
				for (int i = 0; i < keys.length; i++) {
					canvas.keyPressed(keys[i]);
				}
			}
		});
	}

	/**
	 * Paints the screen once and returns the 240x320 buffer's pixels, without alpha.
	 */
	static int[] screen() throws Exception {
		final int[] pixels = new int[240 * 320];
		onHostThread(new Runnable() {
			public void run() {
				canvas.paint(Image.createImage(240, 320).getGraphics());
				canvas.buffer.getRGB(pixels, 0, 240, 0, 0, 240, 320);
			}
		});
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] &= 0xFFFFFF;
		}
		return pixels;
	}

	static int count(int[] screen, int colour, int x, int y, int width, int height) {
		int found = 0;
		for (int row = y; row < y + height; row++) {
			for (int column = x; column < x + width; column++) {
				if (screen[row * 240 + column] == colour) {
					found++;
				}
			}
		}
		return found;
	}

	static DataInputStream record(int id) throws Exception {
		RecordStore store = RecordStore.openRecordStore("towersSave", false);
		byte[] data = store.getRecord(id);
		store.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	/**
	 * Stores a settings record whose only best result is for three disks (music and animations on,
	 * volume 2) and starts the program again, which reads it.
	 */
	static void startWithBestForThree(int moves, int seconds) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(moves);
		out.writeInt(seconds);
		for (int i = 2; i < 20; i++) {
			out.writeInt(-1);
		}
		out.write(3);
		out.write(2);
		RecordStore store = RecordStore.openRecordStore("towersSave", false);
		store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
		startAgain();
	}

	/**
	 * The bytes of a text page up to its closing '#'.
	 */
	static byte[] text(String name) throws Exception {
		InputStream in = Host.class.getResourceAsStream(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b = in.read(); b != '#'; b = in.read()) {
			out.write(b);
		}
		return out.toByteArray();
	}
}
