import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * Plays through the emulator's canvas and checks the disk-count setup, moving disks, the move
 * count and clock, saving and restoring a game, and best-result records. Each test reads canvas
 * state and poles after key presses. poles holds disk numbers from the bottom up with -1 in empty
 * slots, and poleCounts holds each pole's size. Expected pixels are counted by colour inside fixed
 * screen boxes.
 */
public class GameTest extends Host {

	@Test
	public void setupChoosesTheDiskCountAndStartsWithThemOnTheLeftPole() throws Exception {
		press(FIRE, FIRE);
		assertEquals(1, canvas.state);
		int[] screen = screen();
		assertTrue(count(screen, FONT, 37, 105, 162, 11) > 0);
		assertTrue(count(screen, CHOSEN, 37, 148, 162, 11) > 0);
		press(RIGHT, DOWN, FIRE);
		assertEquals(2, canvas.state);
		assertEquals(4, canvas.diskCount);
		// Twelve slots hold the largest setting. The largest disk, 3, is at the bottom and the
		// smallest, 0, is on top.
		assertArrayEquals(new int[] { 3, 2, 1, 0, -1, -1, -1, -1, -1, -1, -1, -1 }, canvas.poles[0]);
		assertArrayEquals(new int[] { 4, 0, 0 }, canvas.poleCounts);
	}

	@Test
	public void setupWrapsTheDiskCountAndRowsAndItsLastRowGoesBack() throws Exception {
		// LEFT from the lowest setting, 3, wraps to 12, and RIGHT from 12 wraps back to 3.
		press(FIRE, FIRE, LEFT);
		assertEquals(12, canvas.diskSetting);
		press(RIGHT);
		assertEquals(3, canvas.diskSetting);
		// UP from row 0 wraps to the last row, 2, and DOWN from 2 wraps to 0.
		press(UP);
		assertEquals(2, canvas.subMenuIndex);
		press(DOWN);
		assertEquals(0, canvas.subMenuIndex);
		press(UP, FIRE);
		assertEquals(0, canvas.state);
	}

	@Test
	public void playMovesDisksCountsMovesAndRunsTheClockOnlyInPlay() throws Exception {
		press(FIRE);
		press(NEW_GAME);
		int[] screen = screen();
		assertTrue(count(screen, DISKS, 30, 200, 60, 62) > 0);
		// The moves at the top left, the clock at the top right, the disk numbers by the poles.
		assertTrue(count(screen, FONT, 0, 15, 40, 11) > 0);
		assertTrue(count(screen, FONT, 200, 15, 40, 11) > 0);
		assertTrue(count(screen, FONT, 30, 150, 180, 120) > 0);
		press(Canvas.KEY_POUND);
		assertFalse(canvas.showNumbers);
		assertEquals(0, count(screen(), FONT, 30, 150, 180, 120));
		// UP lifts disk 0 from pole 0, RIGHT twice carries it to pole 2, and DOWN drops it there.
		press(UP, RIGHT, RIGHT, DOWN);
		assertEquals(1, canvas.moves);
		assertArrayEquals(new int[] { 2, 1, -1 }, new int[] { canvas.poles[0][0], canvas.poles[0][1], canvas.poles[0][2] });
		assertEquals(0, canvas.poles[2][0]);
		assertArrayEquals(new int[] { 2, 0, 1 }, canvas.poleCounts);
		// FIRE lifts disk 0 from pole 2 again, and FIRE drops it back onto the same pole. The
		// count reaches 2, since it rises on each lift.
		press(FIRE);
		assertEquals(0, canvas.selectedDisk);
		press(FIRE);
		assertEquals(-1, canvas.selectedDisk);
		assertEquals(2, canvas.moves);
		Thread.sleep(1300);
		assertTrue(canvas.seconds >= 1);
		// The star key saves the game and leaves play, so the clock must stand still from here on.
		press(Canvas.KEY_STAR);
		int seconds = canvas.seconds;
		Thread.sleep(1300);
		assertEquals(seconds, canvas.seconds);
	}

	@Test
	public void aLargerDiskIsRefusedOnASmallerOneAndAnyDiskGoesOnAnEmptyPole() throws Exception {
		press(FIRE);
		press(NEW_GAME);
		// Pole selection wraps: LEFT from pole 0 gives pole 2, and RIGHT from 2 gives 0.
		press(LEFT);
		assertEquals(2, canvas.selectedPole);
		press(RIGHT);
		assertEquals(0, canvas.selectedPole);
		// Disk 0 goes to pole 1, then disk 1 is lifted and DOWN over pole 1 is refused, so disk 1
		// stays held. The held disk counts on no pole, which gives {1, 1, 0}.
		press(UP, RIGHT, DOWN, LEFT, UP, RIGHT, DOWN);
		assertEquals(1, canvas.selectedDisk);
		press(FIRE);
		assertEquals(1, canvas.selectedDisk);
		assertArrayEquals(new int[] { 1, 1, 0 }, canvas.poleCounts);
		press(RIGHT, FIRE);
		assertEquals(-1, canvas.selectedDisk);
		assertEquals(1, canvas.poles[2][0]);
		assertEquals(0, canvas.poles[1][0]);
	}

	@Test
	public void solvingShowsTheResultAndStoresTheBest() throws Exception {
		press(FIRE);
		press(NEW_GAME);
		// Seven moves are the fewest for three disks (2^3 - 1). State 4 is the result screen, and
		// record 1 begins with that game's moves and seconds.
		press(SOLVE_THREE);
		assertEquals(4, canvas.state);
		assertTrue(count(screen(), FONT, 37, 104, 162, 11) > 0);
		DataInputStream best = record(1);
		assertEquals(7, best.readInt());
		assertEquals(canvas.seconds, best.readInt());
		press(FIRE);
		assertEquals(0, canvas.state);
	}

	@Test
	public void bestMovesAndBestTimeAreEachReplacedOnlyWhenBetter() throws Exception {
		// The best is 5 moves in 1000 seconds. The new 7-move solve keeps 5 moves but replaces the
		// time with its shorter one.
		startWithBestForThree(5, 1000);
		press(FIRE);
		press(NEW_GAME);
		press(SOLVE_THREE);
		assertArrayEquals(new int[] { 5, canvas.seconds }, canvas.bestScores[0]);
		// The same moves again, with FIRE both lifting and dropping.
		int[] byFire = (int[]) SOLVE_THREE.clone();
		for (int i = 0; i < byFire.length; i++) {
			if (byFire[i] == UP || byFire[i] == DOWN) {
				byFire[i] = FIRE;
			}
		}
		// Now the best is 100 moves in 0 seconds. The new solve keeps 0 seconds but replaces the
		// moves with 7.
		startWithBestForThree(100, 0);
		press(FIRE);
		press(NEW_GAME);
		press(byFire);
		assertArrayEquals(new int[] { 7, 0 }, canvas.bestScores[0]);
		DataInputStream best = record(1);
		assertEquals(7, best.readInt());
		assertEquals(0, best.readInt());
	}

	@Test
	public void saveKeyStoresTheGameAndContinueRestoresItAfterARestart() throws Exception {
		press(FIRE);
		press(NEW_GAME);
		// UP lifts disk 0, and RIGHT carries it over pole 1 without dropping it.
		press(UP, RIGHT);
		Thread.sleep(1100);
		press(Canvas.KEY_STAR);
		int seconds = canvas.seconds;
		assertEquals(0, canvas.state);
		assertTrue(count(screen(), FONT, 37, 78, 162, 11) > 0);
		// With a save, row 0 is reachable: UP wraps from it to row 5, and DOWN from 5 wraps back
		// to 0.
		press(UP);
		assertEquals(0, canvas.menuIndex);
		press(UP);
		assertEquals(5, canvas.menuIndex);
		press(DOWN);
		assertEquals(0, canvas.menuIndex);
		startAgain();
		press(FIRE);
		assertEquals(0, canvas.menuIndex);
		press(FIRE);
		assertEquals(2, canvas.state);
		assertEquals(1, canvas.selectedPole);
		assertEquals(0, canvas.selectedDisk);
		assertEquals(1, canvas.moves);
		assertEquals(seconds, canvas.seconds);
		assertEquals(3, canvas.diskCount);
		assertArrayEquals(new int[] { 2, 0, 0 }, canvas.poleCounts);
		// The restart restores the game with disk 0 still held over pole 1, counted on no pole.
		assertArrayEquals(new int[] { 2, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, canvas.poles[0]);
	}

	@Test
	public void hidingTheCanvasStopsTheLoopAndTheClockUntilItIsShownAgain() throws Exception {
		waitForLoop();
		press(FIRE);
		press(NEW_GAME);
		// Putting a Form over the canvas hides it. The wait lets the loop notice before
		// lastFrameTime is sampled.
		Display.getDisplay(towers).setCurrent(new Form(""));
		Thread.sleep(300);
		long frame = canvas.lastFrameTime;
		Thread.sleep(1000);
		assertEquals(frame, canvas.lastFrameTime);
		Display.getDisplay(towers).setCurrent(canvas);
		Thread.sleep(500);
		assertTrue(canvas.lastFrameTime > frame);
		// Hidden time adds nothing to the clock, and the half second after showing is too short to
		// add a second.
		assertEquals(0, canvas.seconds);
	}
}
