import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.Test;

public class MenuTest extends Host {

	@Test
	public void menuHidesContinueWithoutASaveWrapsAndFireRunsTheRow() throws Exception {
		press(FIRE);
		int[] screen = screen();
		// Without a save the rows move up half a row: the Continue row's place stays empty.
		assertEquals(0, count(screen, FONT, 37, 66, 162, 11));
		assertTrue(count(screen, CHOSEN, 37, 90, 162, 11) > 0);
		press(UP);
		assertEquals(5, canvas.menuIndex);
		press(DOWN);
		assertEquals(1, canvas.menuIndex);
		press(DOWN, FIRE);
		assertEquals(6, canvas.state);
	}

	@Test
	public void bestResultsListTheStoredScoresAndLeaveTheRestBlank() throws Exception {
		startWithBestForThree(7, 3725);
		press(FIRE, DOWN, FIRE);
		assertEquals(6, canvas.state);
		int[] screen = screen();
		// Rows are 18 px apart from y 86 (3 disks); moves are centred at x 100, times at 165.
		assertTrue(count(screen, FONT, 85, 86, 30, 11) > 0);
		assertTrue(count(screen, FONT, 130, 86, 70, 11) > 0);
		assertEquals(0, count(screen, FONT, 85, 104, 115, 11));
		press(FIRE);
		assertEquals(0, canvas.state);
	}

	@Test
	public void optionsSwitchMusicSetTheVolumeAndStopTheSnowflakes() throws Exception {
		waitForLoop();
		Player player = canvas.midiPlayer.player;
		press(FIRE, DOWN, DOWN, FIRE);
		assertEquals(9, canvas.state);
		assertEquals(Player.STARTED, player.getState());
		press(FIRE);
		assertEquals(Player.PREFETCHED, player.getState());
		press(RIGHT);
		assertEquals(Player.STARTED, player.getState());
		press(DOWN, DOWN, FIRE);
		assertFalse(canvas.animationsOn);
		press(UP, LEFT, LEFT, LEFT);
		assertEquals(0, canvas.volume);
		byte[] snowflakes = (byte[]) canvas.spriteFrame.clone();
		// The volume bar, its row chosen, is cut in the second colour from x 108 at y 148, as wide as
		// volumeBarWidths gives for the volume.
		assertEquals(0, count(screen(), CHOSEN, 100, 148, 42, 11));
		press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
		assertEquals(5, canvas.volume);
		assertEquals(24 * 11, count(screen(), CHOSEN, 100, 148, 42, 11));
		assertTrue(Arrays.equals(snowflakes, canvas.spriteFrame));
		press(DOWN, DOWN, FIRE);
		assertEquals(0, canvas.state);
	}

	@Test
	public void settingsStoredOnASolveAreLoadedAtTheNextStart() throws Exception {
		press(FIRE, DOWN, DOWN, FIRE, LEFT, DOWN, RIGHT, RIGHT, DOWN, DOWN, FIRE);
		press(NEW_GAME);
		press(SOLVE_THREE);
		assertEquals(4, canvas.state);
		DataInputStream settings = record(1);
		settings.skipBytes(80);
		assertEquals(2, settings.read());
		assertEquals(4, settings.read());
		startAgain();
		waitForLoop();
		assertFalse(TowersCanvas.musicOn);
		assertTrue(canvas.animationsOn);
		assertEquals(4, canvas.volume);
		assertEquals(Player.PREFETCHED, canvas.midiPlayer.player.getState());
	}
}
