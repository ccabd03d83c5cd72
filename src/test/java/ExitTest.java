/*
 * Checks that the menu's exit row saves the settings record, closes the music player, ends the
 * game thread and removes the MIDlet from the emulator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends Host {

	@Test
	public void exitRowStoresTheSettingsClosesTheMusicAndEndsTheMidlet() throws Exception {
		waitForLoop();
		Player player = canvas.midiPlayer.player;
		press(FIRE, DOWN, DOWN, FIRE, DOWN, RIGHT, DOWN, DOWN, FIRE);
		assertEquals(3, canvas.volume);
		press(UP, FIRE);
		DataInputStream settings = record(1);
		// Twenty ints of best results come first (80 bytes), then the flags byte (3: music and
		// animations on) and the volume byte.
		settings.skipBytes(80);
		assertEquals(3, settings.read());
		assertEquals(3, settings.read());
		assertEquals(Player.CLOSED, player.getState());
		canvas.gameThread.join(2000);
		assertFalse(canvas.gameThread.isAlive());
		assertNull(MIDletBridge.getMIDletContext(towers));
	}
}
