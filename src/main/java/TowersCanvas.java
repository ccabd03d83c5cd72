/*
 * Runs a three-pole disk-stacking puzzle on a MIDP canvas, where a disk may only be placed on an
 * empty pole or on a larger disk. The same class also runs the menus, options, scrolling text
 * pages and best-results table. A thread started by the constructor ticks about every 100 ms,
 * advancing the play clock and requesting repaints. keyPressed changes the state byte and the game
 * data, and paint draws the screen that state selects into an off-screen buffer and then copies it
 * to the display. Values pass between methods through instance fields, including the loop counters
 * loopIndex and innerIndex. Settings and best scores are kept in record 1 of one record store, and
 * a saved game in record 2.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runnable so that the canvas itself is the body of the game thread. keyPressed and paint run on
 * the system's event thread, and run() runs on gameThread; the two sides share fields such as
 * paused, painting and the clock bytes.
 */
public final class TowersCanvas extends Canvas implements Runnable {

	Towers towers;
	/**
	 * Off-screen image of screenWidth by screenHeight. Every screen is built here through
	 * bufferGraphics, and paint copies it to the real display in one drawImage call.
	 */
	Image buffer;
	Graphics bufferGraphics;
	Image disksImage;
	Image fontImage;
	Image backImage;
	Image spritesImage;
	/**
	 * Five border pieces drawn around menu-style screens. Each one is placed using the entry with
	 * the same index in the LookupTables frame arrays.
	 */
	Image[] frameImages;
	Thread gameThread;
	boolean running;
	/**
	 * Reused text builders. Each use clears them with delete(0, 100), and 100 is more than any
	 * text they are given in this class.
	 */
	StringBuffer timeText = new StringBuffer( "0:00:00" );
	StringBuffer numberText = new StringBuffer( "00000" );
	char zeroChar = '0';
	char colonChar = ':';
	/**
	 * A fixed seed, so the decorative sprites start from the same layout on every launch.
	 */
	Random random = new Random( 123L );
	long lastFrameTime = 0L;
	long currentTime = 0L;
	int paintCount = 0;
	/**
	 * Time at which the current play second began. run() advances it in whole steps of 1000 ms, so
	 * leftover milliseconds carry into the next second.
	 */
	long secondStartTime = 0L;
	byte hours = 0;
	byte minutes = 0;
	byte seconds = 0;
	/**
	 * Set and cleared by hideNotify and showNotify on the event thread and read by the game
	 * thread's loop, which is why it is volatile.
	 */
	volatile boolean paused = false;
	/**
	 * True while paint is running. run() does not call repaint during that time, so paint calls do
	 * not stack up.
	 */
	boolean painting = false;
	/**
	 * Selects the screen. In the shown code: 0 main menu, 1 new-game setup, 2 play, 4 solved, 6
	 * best results, 9 options, and 7, 10 and 11 scrolling text pages. The starting value 10 opens
	 * on the first text loaded by loadText.
	 */
	byte state = 10;
	/**
	 * First visible line of a text page, or row shift of the results table. keyPressed limits it
	 * per state, and paint reads it to choose the rows to draw.
	 */
	int scrollOffset;
	boolean saveLoaded;
	/**
	 * True once a saved-game record exists. It shows the first menu entry and lets menuIndex reach
	 * 0.
	 */
	boolean saveExists = false;
	/**
	 * Origin of the drawing area inside the buffer. It is added to every coordinate, so moving it
	 * shifts the whole layout.
	 */
	int offsetX = 0;
	int offsetY = 0;
	int screenWidth = 240;
	int screenHeight = 320;
	/**
	 * Bottom y of the next disk drawn on the current pole. paint lowers it by 6 for each disk.
	 */
	int stackY = 0;
	short stackHeight;
	int lastDisk;
	int tempX;
	int tempY;
	byte leftArrowFrame;
	byte rightArrowFrame;
	boolean showNumbers = true;
	/**
	 * One row per glyph page, each with 17 ascending x positions into the font image for 16
	 * glyphs. Glyph i spans from [i] to [i+1]. For example, page 0, glyph 0 here is 8 px wide.
	 */
	short[][] fontWidthsSmall = { { 0, 8, 16, 24, 31, 40, 47, 57, 65, 73, 81, 89, 97, 106, 114, 122, 130 }, { 0, 8, 16, 24, 32, 42, 50, 59, 67, 77, 88, 97, 107, 115, 123, 133, 141 }, { 0, 7, 14, 21, 29, 36, 43, 50, 57, 64, 71, 74, 77, 80, 86, 90, 96 } };
	byte smallFontSize = 10;
	final short[][] fontWidthsLarge = { { 0, 9, 18, 27, 35, 45, 53, 65, 74, 83, 92, 101, 110, 121, 130, 139, 148 }, { 0, 9, 18, 28, 37, 47, 56, 66, 75, 87, 100, 110, 121, 130, 139, 150, 159 }, { 0, 8, 16, 24, 32, 40, 48, 56, 64, 72, 80, 83, 86, 89, 95, 99, 105 } };
	byte largeFontSize = 11;
	/**
	 * Points to the small or large table. Every width measurement, whether in layoutText, loadText
	 * or the text-page drawing, reads through this field.
	 */
	short[][] fontWidths;
	byte fontHeight;
	/**
	 * Pole under the cursor, from 0 to 2. Left and right moves wrap around at both ends.
	 */
	byte selectedPole = 0;
	/**
	 * Size of the disk currently held above the poles, or -1 when none is held. While a disk is
	 * held it is in no poles entry.
	 */
	int selectedDisk = -1;
	/**
	 * Counts pick-ups only. Putting a disk down does not add a move.
	 */
	int moves;
	int gameAction;
	/**
	 * poles[p][h] is the size of the disk at height h on pole p, or -1 when empty. Stacks fill
	 * from slot 0 without gaps. Twelve slots fit maxDiskSetting disks.
	 */
	int[][] poles = new int[3][12];
	/**
	 * Number of disks on each pole. keyPressed updates it on every pick-up and placement, and the
	 * win test reads it.
	 */
	int[] poleCounts = new int[3];
	int diskCount;
	/**
	 * Shared loop counter. findTopDisk, resetGame, the save and load methods and paint all
	 * overwrite it, and saveSettings briefly uses it to hold the flags byte.
	 */
	int loopIndex;
	int innerIndex;
	int extra;
	int spare;
	/**
	 * One row per disk count from 3 to 12, indexed by diskCount - 3. Each row holds the fewest
	 * moves and the shortest time in seconds, with -1 meaning no result yet.
	 */
	int[][] bestScores = { { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 } };
	/**
	 * Written by findTopDisk for the pole in activePole. topDiskSize is -1 for an empty pole, and
	 * in that case topDiskIndex keeps its old value.
	 */
	int topDiskSize;
	int activePole;
	int topDiskIndex;
	/**
	 * Fifteen decorative sprites. Indices 0 to 6 are drawn before the screen content and 7 to 14
	 * after it, so the second group passes in front of text.
	 */
	int[] spriteX = new int[15];
	int[] spriteY = new int[15];
	byte[] spriteShape = new byte[15];
	byte[] spriteFrame = new byte[15];
	byte[] spriteSpeed = new byte[15];
	byte[] spriteAnimFrame = new byte[15];
	byte[] spriteAnim = new byte[15];
	byte[] spriteFrameTime = new byte[15];
	byte[] spriteTimer = new byte[15];
	/**
	 * One movement path per shape: 27 offsets added to a sprite's base position, one step per
	 * paint. The last y offsets are the largest, so each pass of the path ends lower than it
	 * began.
	 */
	short[][] shapeOffsetX = { { 2, 5, 8, 11, 15, 19, 24, 29, 34, 40, 45, 49, 49, 49, 49, 48, 46, 45, 43, 41, 37, 33, 28, 23, 17, 11, 6 }, { 2, 5, 8, 11, 15, 19, 24, 29, 34, 40, 45, 49, 49, 49, 49, 48, 46, 45, 43, 41, 37, 33, 28, 23, 17, 11, 6 }, { 2, 5, 8, 11, 15, 19, 24, 29, 34, 40, 45, 49, 49, 49, 49, 48, 46, 45, 43, 41, 37, 33, 28, 23, 17, 11, 6 } };
	short[][] shapeOffsetY = { { 4, 8, 12, 15, 18, 21, 23, 25, 26, 26, 25, 23, 29, 36, 42, 48, 53, 58, 63, 67, 70, 73, 75, 77, 78, 78, 77 }, { 8, 16, 23, 28, 32, 36, 38, 40, 41, 41, 40, 38, 45, 53, 59, 65, 70, 75, 80, 84, 87, 90, 92, 94, 95, 95, 94 }, { 8, 16, 23, 28, 32, 36, 38, 40, 41, 41, 40, 38, 45, 53, 59, 65, 70, 75, 80, 84, 87, 90, 92, 94, 95, 95, 94 } };
	/**
	 * Ten four-step animations. Each value indexes the LookupTables image-part arrays for a region
	 * of spritesImage.
	 */
	short[][] animFrames = { { 18, 20, 22, 21 }, { 23, 23, 24, 24 }, { 19, 20, 21, 19 }, { 18, 18, 18, 19 }, { 19, 19, 19, 18 }, { 18, 18, 18, 18 }, { 19, 19, 19, 19 }, { 23, 23, 23, 23 }, { 24, 24, 24, 24 }, { 20, 22, 21, 22 } };
	/**
	 * Disk count for the next new game. Left and right keys cycle it through 3 to 12.
	 */
	byte diskSetting = 3;
	byte maxDiskSetting = 12;
	boolean animationsOn = true;
	/**
	 * Static, so it is shared by every instance. The constructor sets it to true, but loadSettings
	 * replaces it when stored settings exist.
	 */
	static boolean musicOn = false;
	/**
	 * Lowest option row the cursor can reach on the options screen. At 0 the music and volume rows
	 * are shown; any other value hides them and moves the animation and back rows up.
	 */
	byte menuOffset;
	byte volume;
	/**
	 * Main-menu order. Each value is both the action run by FIRE and the label slot that holds
	 * that entry's text, so position 0 maps to action 1 (loading the saved game).
	 */
	byte[] menuItems;
	int menuIndex;
	int subMenuIndex;
	int optionIndex;
	int menuAction;
	String labelText;
	byte[] labelBytes;
	int charIndex;
	int labelX;
	int labelWidth;
	int labelY;
	int textOffset;
	int labelMaxChars;
	int labelMode;
	int labelState;
	byte labelHighlight;
	byte glyphPage;
	byte glyphIndex;
	boolean labelCentred;
	boolean labelLoop;
	boolean labelFromBytes;
	char currentChar;
	int drawWidth;
	int drawX;
	int drawIndex;
	int charLoop;
	int firstSlot;
	int endSlot;
	int colorOffsetY;
	boolean clipped;
	byte labelSlot;
	/**
	 * Per label slot, the glyph page and glyph index of each character. The size of 25 limits a
	 * slot to 25 characters.
	 */
	byte[][] glyphIndices;
	byte[][] glyphPages;
	/**
	 * Per-slot results of layoutText, read later by drawItems: length, pixel width, position,
	 * right clip edge, scroll offset, mode, state, colour, centring and looping.
	 */
	int[] labelLengths;
	int[] labelPixelWidths;
	int[] labelYs;
	int[] labelXs;
	int[] labelMaxX;
	int[] labelScroll;
	int[] labelModes;
	int[] labelStates;
	byte[] labelColors;
	boolean[] labelsCentred;
	boolean[] labelLoops;
	byte maxLines;
	/**
	 * Page and index of each glyph of the loaded text page, stored in reading order. Line-break
	 * markers take no entry.
	 */
	byte[][] charGlyphs;
	/**
	 * lineStarts[i] is the charGlyphs index where line i begins. The extra last entry,
	 * lineStarts[maxLines], holds the line count.
	 */
	short[] lineStarts;
	short[] lineWidths;
	byte textsLoaded;
	/**
	 * Entry 0 is the arrow shown when there is content above, and entry 1 the arrow shown when
	 * there is content below. Both are cut from spritesImage.
	 */
	static final byte[] scrollArrowImageX = { 10, 0 };
	static final byte[] scrollArrowImageY = { 0, 0 };
	static final byte[] scrollArrowWidth = { 10, 10 };
	static final byte[] scrollArrowHeight = { 6, 6 };
	InputStream textStream;
	/**
	 * Shared by saveGame and saveSettings. Each call replaces them with new streams before
	 * writing.
	 */
	ByteArrayOutputStream byteBuffer;
	DataOutputStream dataOut;
	RecordStore recordStore;
	MidiPlayer midiPlayer;

	public TowersCanvas( Towers towers ) {	
		menuOffset = 2;
		volume = 2;
		menuItems = new byte[] { 1, 0, 2, 3, 4, 5 };
		menuIndex = 0;
		subMenuIndex = 0;
		optionIndex = 1;
		menuAction = 0;
		labelMaxChars = 0;
		labelMode = 1;
		labelState = 0;
		labelFromBytes = false;
		labelSlot = 0;
		// Twenty-five label slots. Slots 0 to 19 hold the fixed texts from layoutLabels, and slot
		// 20 is the scratch slot that drawLabel reuses for every one-off text.
		glyphPages = new byte[25][25];
		glyphIndices = new byte[25][25];
		labelLengths = new int[25];
		labelPixelWidths = new int[25];
		labelYs = new int[25];
		labelXs = new int[25];
		labelMaxX = new int[25];
		labelScroll = new int[25];
		labelModes = new int[25];
		labelStates = new int[25];
		labelColors = new byte[25];
		labelsCentred = new boolean[25];
		labelLoops = new boolean[25];
		maxLines = 70;
		// Room for 500 glyphs across all lines of one text page.
		charGlyphs = new byte[500][2];
		// One more entry than maxLines, because the last entry stores the line count.
		lineStarts = new short[maxLines + 1];
		lineWidths = new short[maxLines];
		textsLoaded = 0;
		textStream = null;
		
		this.towers = towers;
		// Full-screen mode lets the fixed 240 by 320 layout use the whole display, and it takes
		// effect before the first paint.
		setFullScreenMode(true);
		
		// screenWidth is set to 240 above, so with these values the large font table is the one
		// chosen.
		if (screenWidth < 150) {
			fontWidths = fontWidthsSmall;
			fontHeight = smallFontSize;
		} else {
			fontWidths = fontWidthsLarge;
			fontHeight = largeFontSize;
		}

		musicOn = true;
		menuOffset = 0;
		// Must follow the font choice: loadImages lays out the labels and loadText measures text
		// lines, and both read fontWidths.
		loadImages();
		loadText();
		loadSettings();
		
		// Without a saved game the hidden first menu entry is skipped, so the cursor starts on
		// position 1.
		if (!saveExists) {
			menuIndex = 1;
		}
		// The game thread starts last, after images, text and settings are ready, because its
		// first repaint draws with all of them.
		startGameLoop();
		repaint();
	}

	public final void startGameLoop() {
		// run() keeps looping while this flag stays true. exit() clears it to stop the thread.
		running = true;
		gameThread = new Thread(this);
		gameThread.start();
	}

	public final void exit() {
		// Stops the loop first, then releases the music player created by run(), then asks the
		// MIDlet to end.
		running = false;
		midiPlayer.close();
		towers.notifyDestroyed();
	}

	public final void hideNotify() {
		// run() keeps spinning while this is set, but it neither ticks the clock nor repaints.
		paused = true;
	}

	public final void showNotify() {
		// The clock starts again from now, so time spent hidden is not counted.
		secondStartTime = System.currentTimeMillis();
		paused = false;
	}

	public final void loadImages() {
		try {
			// The off-screen buffer is created before anything else, since everything later draws
			// into it.
			buffer = Image.createImage(screenWidth, screenHeight);
			bufferGraphics = buffer.getGraphics();
			disksImage = Image.createImage("/disks.png");
			fontImage = Image.createImage("/font.png");
			backImage = Image.createImage("/back.png");
			spritesImage = Image.createImage("/dif.png");
			frameImages = new Image[] { Image.createImage("/frame_top.png"), Image.createImage("/frame_right.png"), Image.createImage("/frame_bottom.png"), Image.createImage("/frame_snowman.png"), Image.createImage("/frame_left.png") };

			// Fills label slots 0 to 19 once, so that later screens only change positions and
			// colours.
			layoutLabels();
			for (loopIndex = 0; loopIndex < 15; loopIndex++) {
				// x lands between offsetX - 35 and offsetX + 204 for a 240-wide screen, so some
				// sprites start partly off the left edge.
				spriteX[loopIndex] = offsetX + (random.nextInt() & 0xfff) % screenWidth - 35;
				spriteY[loopIndex] = offsetY + (random.nextInt() & 0xfff) % screenHeight;
				// Masking with 0xf or 0xff before the modulo keeps the result non-negative,
				// because nextInt() may be negative.
				spriteShape[loopIndex] = (byte) ((random.nextInt() & 0xf) % shapeOffsetX.length);
				spriteFrame[loopIndex] = (byte) ((random.nextInt() & 0xf) % shapeOffsetX[spriteShape[loopIndex]].length);
				spriteSpeed[loopIndex] = (byte) (18 + (random.nextInt() & 0xff) % 7);
				spriteAnim[loopIndex] = (byte) ((random.nextInt() & 0xf) % animFrames.length);
				// Frame times of 4 to 13 paints per animation step. timer starts between 0 and 9,
				// so sprites do not all step on the same paint.
				spriteFrameTime[loopIndex] = (byte) (4 + (random.nextInt() & 0xff) % 10);
				spriteTimer[loopIndex] = (byte) ((random.nextInt() & 0xff) % 10);
			}
		} catch (IOException ioe) {
		}
	}

	/**
	 * Reads the next text resource into charGlyphs, lineStarts and lineWidths, wrapping it to 90 %
	 * of screenWidth. The first call loads the intro and the second loads help; later calls return
	 * without changing the current text.
	 */
	public final void loadText() {
		try {
			// Each call moves textsLoaded forward one step. The constructor takes the intro, and
			// FIRE on state 10 takes help.
			if (textsLoaded == 0) {
				textStream = getClass().getResourceAsStream("/intro.dat");
			} else if (textsLoaded == 1) {
				textStream = getClass().getResourceAsStream("/help.dat");
			} else {
				return;
			}
			textsLoaded++;
			if (textStream != null) {
				scrollOffset = 0;
				lineStarts[0] = 0;
				// Starts at -1 because each glyph adds its width plus a 1 px gap. After n glyphs
				// the total is their widths plus n - 1, with no trailing gap.
				int textWidth = -1;
				lineStarts[maxLines] = 1;
				loopIndex = 0;
				while (true) {
					currentChar = (char) textStream.read();
					// The end marker closes the current line with its real width and stops
					// reading.
					if (currentChar == '#') {
						lineStarts[lineStarts[maxLines]] = (short) loopIndex;
						lineWidths[lineStarts[maxLines] - 1] = (short) textWidth;
						break;
					}
					// A forced break. It closes the current line at the next glyph index and opens
					// a new one with zero width.
					if (currentChar == '|') {
						lineStarts[lineStarts[maxLines]] = (short) loopIndex;
						lineWidths[lineStarts[maxLines] - 1] = (short) textWidth;
						textWidth = -1;
						lineStarts[maxLines]++;
						// Offsets the loopIndex++ below, so the marker takes no charGlyphs slot.
						loopIndex--;
					} else {
						mapGlyph();
						charGlyphs[loopIndex][0] = glyphPage;
						charGlyphs[loopIndex][1] = glyphIndex;
						textWidth += fontWidths[glyphPage][glyphIndex + 1] - fontWidths[glyphPage][glyphIndex] + 1;
						// Each space records a possible break just after it. The open line's width
						// is provisionally set to the width so far, space included.
						if (currentChar == ' ') {
							lineStarts[lineStarts[maxLines]] = (short) (loopIndex + 1);
							lineWidths[lineStarts[maxLines] - 1] = (short) textWidth;
						}
						// The limit is 216 px for a 240-wide screen. Past it, the line ends at the
						// last recorded space.
						if (textWidth > screenWidth * 9 / 10) {
							// Leaves only the width of the glyphs after that space as the start of
							// the new line. For example, with 230 px so far and 200 px stored at
							// the break, 230 - 201 = 29 px carries over.
							textWidth -= lineWidths[lineStarts[maxLines] - 1] + 1;
							lineStarts[maxLines]++;
						}
					}
					loopIndex++;
				}
				textStream.close();
			}
		} catch (IOException ioe) {
		}
	}

	/**
	 * Starts a fresh puzzle with diskSetting disks on pole 0. It zeroes the clock and moves and
	 * restarts the second timer from now.
	 */
	public final void resetGame() {
		selectedPole = 0;
		selectedDisk = -1;
		secondStartTime = System.currentTimeMillis();
		seconds = 0;
		minutes = 0;
		hours = 0;
		moves = 0;
		diskCount = diskSetting;
		poleCounts[0] = diskCount;
		poleCounts[1] = 0;
		poleCounts[2] = 0;
		// Clears all 12 slots of each pole. findTopDisk scans every slot, so leftovers from a
		// larger earlier game would otherwise count as disks.
		for (innerIndex = 0; innerIndex < 3; innerIndex++) {
			for (loopIndex = 0; loopIndex < 12; loopIndex++) {
				poles[innerIndex][loopIndex] = -1;
			}
		}
		for (loopIndex = 0; loopIndex < diskCount; loopIndex++) {
			// Largest disk at the bottom. For 3 disks pole 0 becomes {2, 1, 0, -1, ...}, so size 0
			// is the smallest disk and sits on top.
			poles[0][loopIndex] = diskCount - loopIndex - 1;
		}
		spare = 0;
	}

	public final void run() {
		// The player is created on the game thread, so the keyPressed handlers and exit() assume
		// this has already run.
		midiPlayer = new MidiPlayer("entry.mid", "audio/midi");
		midiPlayer.configure(6000);
		midiPlayer.setVolume(volume);
		if (musicOn) {
			midiPlayer.play();
		}

		while (running) {
			// While hidden the loop spins without sleeping and does nothing else. showNotify then
			// resets secondStartTime so the hidden time is not counted.
			if (paused) {
				continue;
			}
			currentTime = System.currentTimeMillis();
			// Frames are at least 100 ms apart, and no repaint is requested while paint is still
			// drawing the previous frame.
			if (currentTime - lastFrameTime > 100 && !painting) {
				if (state == 2) {
					if (currentTime - secondStartTime >= 1000) {
						// Adds exactly one second per tick. If several seconds have built up, the
						// clock catches up one second on each following tick.
						secondStartTime += 1000;
						seconds++;
						// Seconds roll over into minutes, and minutes into hours. hours is a byte,
						// so its maximum is 127.
						if (seconds == 60) {
							seconds = 0;
							minutes++;
							if (minutes == 60) {
								minutes = 0;
								hours++;
							}
						}
					}
				} else {
					// Outside play the second timer is held at the current time, so menus and the
					// solved screen add nothing to the game time.
					secondStartTime = currentTime;
				}
				repaint();
				lastFrameTime = currentTime;
			} else {
				// When it is not yet time for a frame, the thread yields instead of sleeping.
				Thread.yield();
			}
		}
	}

	/**
	 * Key handling for every state. The direction and FIRE tests are separate if statements, so a
	 * key runs each block it matches. Every exception is swallowed, so a bad index leaves that key
	 * press half-applied.
	 */
	protected final void keyPressed(int keyCode) {
		try {
			// Codes -6 and 6 or the star key during play save the game and return to the main
			// menu; the saved game stays available there.
			if ((keyCode == -6 || keyCode == 6 || keyCode == Canvas.KEY_STAR) && state == 2) {
				saveGame();
				state = 0;
				return;
			}
			// Codes -7 and 7 or the pound key during play show or hide the number drawn on each
			// top disk and on the held disk.
			if ((keyCode == -7 || keyCode == 7 || keyCode == Canvas.KEY_POUND) && state == 2) {
				showNumbers = !showNumbers;
				return;
			}

			gameAction = getGameAction(keyCode);
			if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
				if (state == 2) {
					// Moves the cursor left, wrapping from pole 0 to pole 2.
					selectedPole--;
					if (selectedPole == -1) {
						selectedPole = 2;
					}
				} else if (state == 1 && subMenuIndex == 0) {
					// Steps the disk count down and wraps from 3 to maxDiskSetting, so the range 3
					// to 12 stays within the 10 rows of bestScores.
					diskSetting--;
					if (diskSetting <= 2) {
						diskSetting = maxDiskSetting;
					}
				} else if (state == 9) {
					// On the options screen, left and right both toggle music and animations. For
					// volume, left lowers it by one, down to 0.
					if (optionIndex == 0) {
						musicOn = !musicOn;
						if (musicOn) {
							midiPlayer.play();
						} else {
							midiPlayer.stop();
						}
					} else if (optionIndex == 1) {
						if (volume > 0) {
							volume--;
							midiPlayer.setVolume(volume);
						}
					} else if (optionIndex == 2) {
						animationsOn = !animationsOn;
					}

				}
			}

			if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
				if (state == 2) {
					selectedPole++;
					if (selectedPole == 3) {
						selectedPole = 0;
					}
				} else if (state == 1 && subMenuIndex == 0) {
					diskSetting++;
					if (diskSetting > maxDiskSetting) {
						diskSetting = 3;
					}
				} else if (state == 9) {
					if (optionIndex == 0) {
						musicOn = !musicOn;
						if (musicOn) {
							midiPlayer.play();
						} else {
							midiPlayer.stop();
						}
					} else if (optionIndex == 1) {
						// Volume rises by one, up to 5.
						if (volume < 5) {
							volume++;
							midiPlayer.setVolume(volume);
						}
					} else if (optionIndex == 2) {
						animationsOn = !animationsOn;
					}

				}
			}

			if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
				if (state == 2) {
					// findTopDisk reads the pole from activePole, so it has to be set first.
					activePole = selectedPole;
					findTopDisk();
					if (selectedDisk != -1) {
						// An empty pole takes the held disk at slot 0.
						if (topDiskSize == -1) {
							poles[selectedPole][0] = selectedDisk;
							selectedDisk = -1;
							poleCounts[selectedPole]++;
						} else if (selectedDisk < topDiskSize) {
							poles[selectedPole][topDiskIndex + 1] = selectedDisk;
							selectedDisk = -1;
							poleCounts[selectedPole]++;
						}
						// Solved once nothing is held and poles 0 and 1 are empty, which means
						// every disk is on pole 2.
						if (selectedDisk == -1 && poleCounts[0] == 0 && poleCounts[1] == 0) {
							// A lower move count, or an empty record (-1), replaces the stored
							// best. Each improvement is saved at once.
							if (moves < bestScores[diskCount - 3][0] || bestScores[diskCount - 3][0] < 0) {
								bestScores[diskCount - 3][0] = moves;
								saveSettings();
							}
							// Elapsed time in seconds. For example, 1:02:05 gives 3600 + 120 + 5 =
							// 3725.
							if (hours * 3600 + minutes * 60 + seconds < bestScores[diskCount - 3][1] || bestScores[diskCount - 3][1] < 0) {
								bestScores[diskCount - 3][1] = hours * 3600 + minutes * 60 + seconds;
								saveSettings();
							}
							state = 4;
						}
					}
				} else if (state == 0) {
					// Moves down the menu and wraps to position 0, or to position 1 when the load
					// entry is hidden.
					menuIndex++;
					if (menuIndex >= menuItems.length) {
						if (saveExists) {
							menuIndex = 0;
						} else {
							menuIndex = 1;
						}
					}
				} else if (state == 1) {
					subMenuIndex++;
					if (subMenuIndex > 2) {
						subMenuIndex = 0;
					}
				} else if (state == 9) {
					// Wraps from the back row (3) to menuOffset, the first option row shown.
					optionIndex++;
					if (optionIndex > 3)  {
						optionIndex = menuOffset;
					}
				} else if (state == 6) {
					// For the results table this only steps toward 0 from a negative offset, and
					// the UP block only steps down from a positive one; starting at 0, the table
					// stays in place.
					if (scrollOffset < 0) {
						scrollOffset++;
					}
				} else if ((state == 7 || state == 10 || state == 11) && (scrollOffset < lineStarts[maxLines] - 11)) {
					scrollOffset++;
				}

			}

			if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
				if (state == 2) {
					activePole = selectedPole;
					findTopDisk();
					// Picking up takes the top disk off the selected pole and counts a move. When
					// a disk is already held, UP does nothing.
					if (selectedDisk == -1 && topDiskSize > -1) {
						selectedDisk = topDiskSize;
						poles[selectedPole][topDiskIndex] = -1;
						poleCounts[selectedPole]--;
						moves++;
					}
				} else if (state == 0) {
					menuIndex--;
					// Wraps upward to the last entry, from below position 1 without a save or from
					// below 0 with one.
					if (((menuIndex < 1) && !saveExists) || (menuIndex < 0)) {
						menuIndex = menuItems.length - 1;
					}
				} else if (state == 1) {
					subMenuIndex--;
					if (subMenuIndex < 0) {
						subMenuIndex = 2;
					}
				} else if (state == 9) {
					optionIndex--;
					if (optionIndex < menuOffset) {
						optionIndex = 3;
					}
				} else if (state == 6 || state == 7 || state == 10 || state == 11) {
					if (scrollOffset > 0) {
						scrollOffset--;
					}
				}
			}

			if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
				if (state == 2) {
					activePole = selectedPole;
					findTopDisk();
					// FIRE combines UP and DOWN: it picks up when nothing is held and places
					// otherwise, with the same size rule and win check.
					if (selectedDisk == -1) {
						if (topDiskSize > -1) {
							selectedDisk = topDiskSize;
							poles[selectedPole][topDiskIndex] = -1;
							poleCounts[selectedPole]--;
							moves++;
						}
					} else {
						if (topDiskSize == -1) {
							poles[selectedPole][0] = selectedDisk;
							selectedDisk = -1;
							poleCounts[selectedPole]++;
						} else if (selectedDisk < topDiskSize) {
							poles[selectedPole][topDiskIndex + 1] = selectedDisk;
							selectedDisk = -1;
							poleCounts[selectedPole]++;
						}
						if (selectedDisk == -1 && poleCounts[0] == 0 && poleCounts[1] == 0) {
							if (moves < bestScores[diskCount - 3][0] || bestScores[diskCount - 3][0] < 0) {
								bestScores[diskCount - 3][0] = moves;
								saveSettings();
							}
							if (hours * 3600 + minutes * 60 + seconds < bestScores[diskCount - 3][1] || bestScores[diskCount - 3][1] < 0) {
								bestScores[diskCount - 3][1] = hours * 3600 + minutes * 60 + seconds;
								saveSettings();
							}
							state = 4;
						}
					}
				} else if (state == 0) {
					// Acts on the entry under the cursor. The values come from menuItems.
					menuAction = menuItems[menuIndex];
					if (menuAction == 0) {
						state = 1;
						subMenuIndex = 0;
					} else if (menuAction == 1) {
						// Enters play only when every field of the saved game was read, as
						// reported by saveLoaded.
						loadGame();
						if (saveLoaded) {
							state = 2;
						}
					} else if (menuAction == 2) {
						state = 6;
						scrollOffset = 0;
					} else if (menuAction == 3) {
						state = 9;
						optionIndex = menuOffset;
					} else if (menuAction == 4) {
						state = 7;
					} else if (menuAction == 5) {
						// Settings are saved before exit() ends the MIDlet.
						saveSettings();
						exit();
					}
				} else if (state == 1) {
					// FIRE on either the disk-count row or the start row starts a game. On the
					// back row it returns to the menu, with the cursor placed as after DOWN wraps.
					if (subMenuIndex == 0 || subMenuIndex == 1) {
						resetGame();
						state = 2;
					} else if (subMenuIndex == 2) {
						state = 0;
						if (saveExists) {
							menuIndex = 0;
						} else {
							menuIndex = 1;
						}
					}
				} else if (state == 9) {
					if (optionIndex == 0) {
						musicOn = !musicOn;
						if (musicOn) {
							midiPlayer.play();
						} else {
							midiPlayer.stop();
						}
					} else if (optionIndex == 1) {
						if (volume < 5) {
							volume++;
							midiPlayer.setVolume(volume);
						}
					} else if (optionIndex == 2) {
						animationsOn = !animationsOn;
					} else if (optionIndex == 3) {
						state = 0;
						if (saveExists) {
							menuIndex = 0;
						} else {
							menuIndex = 1;
						}
					}
				} else if (state == 4) {
					state = 0;
					if (saveExists) {
						menuIndex = 0;
					} else {
						menuIndex = 1;
					}
				} else if (state == 6 || state == 7 || state == 10 || state == 11) {
					// Leaving the first text page loads the next text, so the state 7 page later
					// shows help rather than the intro.
					if (state == 10) {
						loadText();
					}
					state = 0;
				}
			} 			
		} catch (Exception e) {
		}
	}

	/**
	 * Redraws the whole screen into the buffer: background, rear sprites, frame, the content for
	 * the current state, front sprites. It then copies the buffer to the centre of the display.
	 * Parts of the font, disks and sprite images are drawn by clipping to the target rectangle and
	 * offsetting the whole image by that part's position in the image.
	 */
	public final void paint(Graphics graphics) {
		// paintCount counts frames drawn.
		painting = true;
		paintCount++;
		// Resets the label settings that drawLabel does not set itself. Each screen starts with
		// centred, unhighlighted labels of up to 20 characters.
		labelHighlight = 0;
		labelFromBytes = false;
		labelState = 1;
		labelMode = 1;
		textOffset = 0;
		labelMaxChars = 20;
		labelWidth = -1;
		labelCentred = true;

		// background
		bufferGraphics.setClip(offsetX, offsetY, screenWidth, screenHeight);
		bufferGraphics.setColor(0xF3FBF5);
		bufferGraphics.fillRect(offsetX, offsetY, screenWidth, screenHeight);
		// The back image is drawn after a solid fill, so any area the image leaves uncovered shows
		// that colour.
		bufferGraphics.drawImage(backImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);

		// animated sprites behind the screen content
		if (animationsOn) {
			for (loopIndex = 0; loopIndex < 7; loopIndex++) {
				spriteTimer[loopIndex]++;
				// Steps the animation when the timer reaches the sprite's frame time, wrapping
				// after the fourth step.
				if (spriteTimer[loopIndex] >= spriteFrameTime[loopIndex]) {
					spriteTimer[loopIndex] = 0;
					spriteAnimFrame[loopIndex]++;
					if (spriteAnimFrame[loopIndex] >= animFrames[spriteAnim[loopIndex]].length) {
						spriteAnimFrame[loopIndex] = 0;
					}
				}
				// Drawing position is the base position plus the offset for the current path step.
				tempX = spriteX[loopIndex] + shapeOffsetX[spriteShape[loopIndex]][spriteFrame[loopIndex]];
				tempY = spriteY[loopIndex] + shapeOffsetY[spriteShape[loopIndex]][spriteFrame[loopIndex]];
				// The clip is the size of the current animation part, so drawing all of
				// spritesImage shows only that part.
				bufferGraphics.setClip(tempX, tempY, LookupTables.imagePartWidth[animFrames[spriteAnim[loopIndex]][spriteAnimFrame[loopIndex]]], LookupTables.imagePartHeight[animFrames[spriteAnim[loopIndex]][spriteAnimFrame[loopIndex]]]);
				bufferGraphics.drawImage(spritesImage, tempX - LookupTables.imagePartX[animFrames[spriteAnim[loopIndex]][spriteAnimFrame[loopIndex]]], tempY - LookupTables.imagePartY[animFrames[spriteAnim[loopIndex]][spriteAnimFrame[loopIndex]]], Graphics.TOP | Graphics.LEFT);
				spriteFrame[loopIndex]++;
				// At the end of the path the base moves to the last drawn point, so the next pass
				// continues downward from there.
				if (spriteFrame[loopIndex] >= shapeOffsetX[spriteShape[loopIndex]].length) {
					spriteFrame[loopIndex] = 0;
					spriteX[loopIndex] = tempX;
					spriteY[loopIndex] = tempY;
				}
				// Once below the bottom edge the sprite restarts up to 39 px above the top with
				// new random values. Back sprites restart at path step 0 with frame times of 1 to
				// 10.
				if (tempY > offsetY + screenHeight) {
					spriteX[loopIndex] = offsetX + (random.nextInt() & 0xfff) % screenWidth - 35;
					spriteY[loopIndex] = offsetY - (random.nextInt() & 0xfff) % 40;
					spriteShape[loopIndex] = (byte) ((random.nextInt() & 0xf) % shapeOffsetX.length);
					spriteFrame[loopIndex] = 0;
					spriteSpeed[loopIndex] = (byte) (18 + (random.nextInt() & 0xff) % 7);
					spriteAnim[loopIndex] = (byte) ((random.nextInt() & 0xf) % animFrames.length);
					spriteFrameTime[loopIndex] = (byte) (1 + (random.nextInt() & 0xff) % 10);
					spriteTimer[loopIndex] = (byte) ((random.nextInt() & 0xff) % 10);
				}
			}
		}
		
		// Restores a full-screen clip, because the sprite loop leaves the clip set to the last
		// sprite part.
		bufferGraphics.setClip(offsetX, offsetY, screenWidth, screenHeight);

		// outer frame
		if (state != 2 && state != 6 && state != 7 && state != 10 && state != 11) {
			// The border is drawn only on menu-style screens, not during play or on the text and
			// results pages.
			for (loopIndex = 0; loopIndex < 5; loopIndex++) {
				bufferGraphics.setClip(LookupTables.frameX[loopIndex] + offsetX, LookupTables.frameY[loopIndex] + offsetY, LookupTables.frameWidths[loopIndex], LookupTables.frameHeights[loopIndex]);
				bufferGraphics.drawImage(frameImages[loopIndex], LookupTables.frameX[loopIndex] + offsetX, LookupTables.frameY[loopIndex] + offsetY, Graphics.TOP | Graphics.LEFT);
			}
		}

		if (state == 2) {
			// disks, time, moves
			try {
				// disks
				for (innerIndex = 0; innerIndex < 3; innerIndex++) {
					// Start y of the lowest disk on this pole, derived from the pole image part
					// (12) and its height.
					stackY = 159 + LookupTables.imagePartHeight[12] - 2;
					stackHeight = LookupTables.imagePartHeight[12];
					
					lastDisk = -1;
					// Slots beyond diskCount are not checked. Stacks fill from slot 0, so no disk
					// can sit higher than that.
					for (loopIndex = 0; loopIndex < diskCount; loopIndex++) {
						if (poles[innerIndex][loopIndex] != -1) {
							bufferGraphics.setClip(offsetX + LookupTables.poleX[innerIndex] - LookupTables.imagePartWidth[poles[innerIndex][loopIndex]] / 2, offsetY + stackY - LookupTables.imagePartHeight[poles[innerIndex][loopIndex]] + LookupTables.diskOffsetY[poles[innerIndex][loopIndex]], LookupTables.imagePartWidth[poles[innerIndex][loopIndex]], LookupTables.imagePartHeight[poles[innerIndex][loopIndex]]);
							bufferGraphics.drawImage(disksImage, offsetX + LookupTables.poleX[innerIndex] - LookupTables.imagePartWidth[poles[innerIndex][loopIndex]] / 2 - LookupTables.imagePartX[poles[innerIndex][loopIndex]], offsetY + stackY - LookupTables.imagePartHeight[poles[innerIndex][loopIndex]] + LookupTables.diskOffsetY[poles[innerIndex][loopIndex]] - LookupTables.imagePartY[poles[innerIndex][loopIndex]], Graphics.TOP | Graphics.LEFT);
							// Only the top disk of each pole gets a number. The number is the size
							// plus 1, so sizes 0 to 2 show as 1 to 3.
							if (showNumbers && loopIndex == poleCounts[innerIndex] - 1) {
								labelSlot = 20;
								numberText.delete(0, 100);
								numberText.append(poles[innerIndex][loopIndex] + 1);
								labelText = numberText.toString();
								labelCentred = false;
								labelX = offsetX + LookupTables.poleX[innerIndex] + LookupTables.imagePartWidth[poles[innerIndex][loopIndex]] / 2 - 5;
								labelY = offsetY + stackY - fontHeight;
								drawLabel();
								labelCentred = true;
							}
							// Each disk sits 6 px above the one below. The clip height of the pole
							// shrinks by the same amount.
							stackY -= 6;
							stackHeight -= 6;
							lastDisk = poles[innerIndex][loopIndex];
						}
					}
					if (lastDisk != -1) {
						// Adds the top disk's overlap back to the pole height, so the pole reaches
						// into that disk's image.
						stackHeight += LookupTables.poleOverlap[lastDisk];
					}
					// The pole is drawn after the disks, clipped to the height above them, so it
					// covers only its own visible part and not the disks.
					bufferGraphics.setClip(offsetX + LookupTables.poleX[innerIndex] - 2, offsetY + 159, LookupTables.imagePartWidth[12], stackHeight);
					bufferGraphics.drawImage(disksImage, offsetX + LookupTables.poleX[innerIndex] - LookupTables.imagePartX[12] - 2, offsetY + 159 - LookupTables.imagePartY[12], Graphics.TOP | Graphics.LEFT);
					bufferGraphics.setClip(offsetX, offsetY, screenWidth, screenHeight);
					// A short line marks the clipped end of the pole when the pole holds disks.
					if (poleCounts[innerIndex] > 0) {
						bufferGraphics.setColor(0x8E8276);
						bufferGraphics.drawLine(offsetX + LookupTables.poleX[innerIndex] - 1, offsetY + 159 + stackHeight - 1, offsetX + LookupTables.poleX[innerIndex] + 1, offsetY + 159 + stackHeight - 1);
					}
				}
				// With nothing held, part 13 (a cursor) is drawn above the selected pole.
				// Otherwise the held disk is drawn at the same height, y 90.
				if (selectedDisk == -1) {
					bufferGraphics.setClip(offsetX + LookupTables.poleX[selectedPole] - 5, offsetY + 90, LookupTables.imagePartWidth[13], LookupTables.imagePartHeight[13]);
					bufferGraphics.drawImage(disksImage, offsetX + LookupTables.poleX[selectedPole] - 5 - LookupTables.imagePartX[13], offsetY + 90 - LookupTables.imagePartY[13], Graphics.TOP | Graphics.LEFT);
				} else {
					bufferGraphics.setClip(offsetX + LookupTables.poleX[selectedPole] - LookupTables.imagePartWidth[selectedDisk] / 2, offsetY + 90 - LookupTables.imagePartHeight[selectedDisk] + LookupTables.diskOffsetY[selectedDisk], LookupTables.imagePartWidth[selectedDisk], LookupTables.imagePartHeight[selectedDisk]);
					bufferGraphics.drawImage(disksImage, offsetX + LookupTables.poleX[selectedPole] - LookupTables.imagePartWidth[selectedDisk] / 2 - LookupTables.imagePartX[selectedDisk], offsetY + 90 - LookupTables.imagePartHeight[selectedDisk] + LookupTables.diskOffsetY[selectedDisk] - LookupTables.imagePartY[selectedDisk], Graphics.TOP | Graphics.LEFT);
					if (showNumbers) {
						labelSlot = 20;
						numberText.delete(0, 100);
						numberText.append(selectedDisk + 1);
						labelText = numberText.toString();
						labelCentred = false;
						labelX = offsetX + LookupTables.poleX[selectedPole] + LookupTables.imagePartWidth[selectedDisk] / 2 - 5;
						labelY = offsetY + 90 - fontHeight;
						drawLabel();
						labelCentred = true;
					}
				}

				// moves
				labelSlot = 20;
				numberText.delete(0, 100);
				numberText.append(moves);
				labelText = numberText.toString();
				labelCentred = false;
				// The move count goes at the top left, and the h:mm:ss clock near the top right.
				labelX = offsetX + screenWidth / 15;
				labelY = offsetY + 15;
				drawLabel();
				labelCentred = true;

				// time
				labelSlot = 20;
				// Example: hours 1, minutes 5, seconds 9 give "1:05:09". Leading zeros are added
				// only to minutes and seconds.
				timeText.delete(0, 100);
				timeText.append(hours);
				timeText.append(colonChar);
				if (minutes < 10) {
					timeText.append(zeroChar);
				}
				timeText.append(minutes);
				timeText.append(colonChar);
				if (seconds < 10) {
					timeText.append(zeroChar);
				}
				timeText.append(seconds);
				labelText = timeText.toString();
				labelX = offsetX + screenWidth - 35;
				labelY = offsetY + 15;
				drawLabel();

				// Slot 7 is drawn at the bottom left during play. The right soft-key icon is drawn
				// at the bottom right.
				labelSlot = 7;
				labelYs[labelSlot] = offsetY + screenHeight - 26;
				labelXs[labelSlot] = offsetX + screenWidth / 15;
				labelColors[labelSlot] = 0;
				drawItems();

				// rightKeyIcon is read as image x, image y, width, height and right margin.
				bufferGraphics.setClip(offsetX + screenWidth - LookupTables.rightKeyIcon[4] - LookupTables.rightKeyIcon[2], offsetY + screenHeight - 26, LookupTables.rightKeyIcon[2], LookupTables.rightKeyIcon[3]);
				bufferGraphics.drawImage(fontImage, offsetX + screenWidth - LookupTables.rightKeyIcon[4] - LookupTables.rightKeyIcon[2] - LookupTables.rightKeyIcon[0], offsetY + screenHeight - 26 - LookupTables.rightKeyIcon[1], Graphics.TOP | Graphics.LEFT);
			} catch (Exception e) {
			}
		} else if (state == 0) {
			// menu items
			try {
				// Each entry is placed by its menu position, 24 px apart. The highlight colour is
				// set only for the drawn row and reset straight after, so slot colours do not
				// carry over to later frames.
				for (loopIndex = 0; loopIndex < menuItems.length; loopIndex++) {
					if (saveExists || loopIndex != 0) {
						if (menuIndex == loopIndex) {
							labelColors[menuItems[loopIndex]] = 1;
						}
						labelYs[menuItems[loopIndex]] = offsetY + 78 + loopIndex * 24;
						if (!saveExists) {
							// Without a save the load entry is skipped, and the rows move up 12 px
							// so the remaining entries stay centred.
							labelYs[menuItems[loopIndex]] -= 12;
						}
						labelSlot = menuItems[loopIndex];
						drawItems();
						labelColors[menuItems[loopIndex]] = 0;
					}
				}
			} catch (Exception e) {
			}
		} else if (state == 1) {
			// new game setup
			try {
				labelSlot = 8;
				drawItems();
				labelSlot = 9;
				drawItems();
				// arrows and disk count
				if (subMenuIndex == 0) {
					// Frames 16 and 17 are the highlighted arrows, and 14 and 15 the plain ones.
					// The same pairs are used on the options screen.
					leftArrowFrame = 16;
					rightArrowFrame = 17;
					labelHighlight = 1;
				} else {
					leftArrowFrame = 14;
					rightArrowFrame = 15;
					labelHighlight = 0;
				}
				labelSlot = 20;
				// The number is centred at mid-screen, and the arrows sit 15 px to its left and 11
				// px to its right.
				labelText = String.valueOf(diskSetting);
				labelX = offsetX + screenWidth / 2;
				labelY = offsetY + 105 + 24 * 2 - 5;
				drawLabel();
				tempX = labelX;
				tempY = labelY + 2;
				bufferGraphics.setClip(tempX - 15, tempY, LookupTables.imagePartWidth[leftArrowFrame], LookupTables.imagePartHeight[leftArrowFrame]);
				bufferGraphics.drawImage(fontImage, tempX - 15 - LookupTables.imagePartX[leftArrowFrame], tempY - LookupTables.imagePartY[leftArrowFrame], Graphics.TOP | Graphics.LEFT);
				bufferGraphics.setClip(tempX + 11, tempY, LookupTables.imagePartWidth[rightArrowFrame], LookupTables.imagePartHeight[rightArrowFrame]);
				bufferGraphics.drawImage(fontImage, tempX + 11 - LookupTables.imagePartX[rightArrowFrame], tempY - LookupTables.imagePartY[rightArrowFrame], Graphics.TOP | Graphics.LEFT);
				// start/back
				if (subMenuIndex == 1) {
					// The highlight colour marks the selected row between the start and back
					// labels in slots 10 and 11.
					labelColors[10] = 1;
				} else {
					labelColors[10] = 0;
				}
				labelSlot = 10;
				labelYs[10] = offsetY + 105 + 24 * 3;
				drawItems();
				if (subMenuIndex == 2) {
					labelColors[11] = 1;
				} else {
					labelColors[11] = 0;
				}
				labelSlot = 11;
				labelYs[11] = offsetY + 105 + 24 * 4;
				drawItems();
			} catch (Exception e) {
			}
		} else if (state == 9) {
			// options
			try {
				// music
				if (menuOffset == 0) {
					labelSlot = 20;
					labelHighlight = 0;
					labelText = "Музыка";
					labelX = offsetX + screenWidth / 2;
					labelY = offsetY + 80;
					drawLabel();
					if (optionIndex == 0) {
						leftArrowFrame = 16;
						rightArrowFrame = 17;
						labelHighlight = 1;
					} else {
						leftArrowFrame = 14;
						rightArrowFrame = 15;
						labelHighlight = 0;
					}
					if (musicOn) {
						labelText = "вкл";
					} else {
						labelText = "выкл";
					}
					labelX = offsetX + screenWidth / 2;
					labelY = offsetY + 80 + 24 - 3;
					drawLabel();
					tempX = labelX;
					tempY = labelY + 2;
					bufferGraphics.setClip(tempX - 27, tempY, LookupTables.imagePartWidth[leftArrowFrame], LookupTables.imagePartHeight[leftArrowFrame]);
					bufferGraphics.drawImage(fontImage, tempX - 27 - LookupTables.imagePartX[leftArrowFrame], tempY - LookupTables.imagePartY[leftArrowFrame], Graphics.TOP | Graphics.LEFT);
					bufferGraphics.setClip(tempX + 22, tempY, LookupTables.imagePartWidth[rightArrowFrame], LookupTables.imagePartHeight[rightArrowFrame]);
					bufferGraphics.drawImage(fontImage, tempX + 22 - LookupTables.imagePartX[rightArrowFrame], tempY - LookupTables.imagePartY[rightArrowFrame], Graphics.TOP | Graphics.LEFT);
					// volume
					labelSlot = 18;
					labelYs[18] = offsetY + 80 + 24 * 2;
					drawItems();
					if (optionIndex == 1) {
						leftArrowFrame = 16;
						rightArrowFrame = 17;
						labelHighlight = 1;
					} else {
						leftArrowFrame = 14;
						rightArrowFrame = 15;
						labelHighlight = 0;
					}
					tempY = offsetY + 80 + 24 * 3 - 1;
					// The clip width, volumeBarWidths[volume], shows only part of the bar image.
					// The bar is placed by half the full width, so it grows to the right from a
					// fixed left edge.
					bufferGraphics.setClip(tempX - LookupTables.volumeBarWidths[5] / 2, tempY - 3, LookupTables.volumeBarWidths[volume], fontHeight);
					bufferGraphics.drawImage(fontImage, tempX - LookupTables.volumeBarWidths[5] / 2 - 117, tempY - 3 - LookupTables.volumeBarImageY[labelHighlight], Graphics.TOP | Graphics.LEFT);
					bufferGraphics.setClip(tempX - 27, tempY, LookupTables.imagePartWidth[leftArrowFrame], LookupTables.imagePartHeight[leftArrowFrame]);
					bufferGraphics.drawImage(fontImage, tempX - 27 - LookupTables.imagePartX[leftArrowFrame], tempY - LookupTables.imagePartY[leftArrowFrame], Graphics.TOP | Graphics.LEFT);
					bufferGraphics.setClip(tempX + 22, tempY, LookupTables.imagePartWidth[rightArrowFrame], LookupTables.imagePartHeight[rightArrowFrame]);
					bufferGraphics.drawImage(fontImage, tempX + 22 - LookupTables.imagePartX[rightArrowFrame], tempY - LookupTables.imagePartY[rightArrowFrame], Graphics.TOP | Graphics.LEFT);
				}
				// animation
				labelSlot = 20;
				labelHighlight = 0;
				labelText = "Анимация";
				labelX = offsetX + screenWidth / 2;
				// Without the music and volume rows, the animation row moves up from row 4 to row
				// 1.
				if (menuOffset == 0) {
					labelY = offsetY + 80 + 24 * 4;
				} else {
					labelY = offsetY + 80 + 24;
				}
				drawLabel();
				if (optionIndex == 2) {
					leftArrowFrame = 16;
					rightArrowFrame = 17;
					labelHighlight = 1;
				} else {
					leftArrowFrame = 14;
					rightArrowFrame = 15;
					labelHighlight = 0;
				}
				if (animationsOn) {
					labelText = "вкл";
				} else {
					labelText = "выкл";
				}
				labelX = offsetX + screenWidth / 2;
				if (menuOffset == 0) {
					labelY = offsetY + 80 + 24 * 5 - 3;
				} else {
					labelY = offsetY + 80 + 24 * 2 - 3;
				}
				drawLabel();
				tempX = labelX;
				tempY = labelY + 2;
				bufferGraphics.setClip(tempX - 27, tempY, LookupTables.imagePartWidth[leftArrowFrame], LookupTables.imagePartHeight[leftArrowFrame]);
				bufferGraphics.drawImage(fontImage, tempX - 27 - LookupTables.imagePartX[leftArrowFrame], tempY - LookupTables.imagePartY[leftArrowFrame], Graphics.TOP | Graphics.LEFT);
				bufferGraphics.setClip(tempX + 22, tempY, LookupTables.imagePartWidth[rightArrowFrame], LookupTables.imagePartHeight[rightArrowFrame]);
				bufferGraphics.drawImage(fontImage, tempX + 22 - LookupTables.imagePartX[rightArrowFrame], tempY - LookupTables.imagePartY[rightArrowFrame], Graphics.TOP | Graphics.LEFT);
				// back
				if (optionIndex == 3) {
					labelColors[11] = 1;
				} else {
					labelColors[11] = 0;
				}
				labelSlot = 11;
				if (menuOffset == 0) {
					labelYs[11] = offsetY + 80 + 24 * 6 + 3;
				} else {
					labelYs[11] = offsetY + 80 + 24 * 5 + 3;
				}
				drawItems();
			} catch (Exception e) {
			}
		} else if (state == 4) {
			// solved puzzle: moves and time
			try {
				labelSlot = 20;
				labelHighlight = 0;
				labelText = UiStrings.texts[12];
				labelX = offsetX + screenWidth / 2;
				labelY = offsetY + 80 + 24;
				drawLabel();
				labelText = UiStrings.texts[13];
				labelX = offsetX + LookupTables.solvedColumnX[0];
				labelY = offsetY + 80 + 24 * 3;
				labelHighlight = 0;
				drawLabel();
				labelText = UiStrings.texts[14];
				labelX = offsetX + LookupTables.solvedColumnX[0];
				labelY = offsetY + 80 + 24 * 4;
				labelHighlight = 0;
				drawLabel();
				labelSlot = 7;
				// Slot 7 is centred manually here from its stored width. During play the same slot
				// is drawn at the left.
				labelXs[labelSlot] = offsetX + screenWidth / 2 - labelPixelWidths[labelSlot] / 2;
				labelYs[labelSlot] = offsetY + 80 + 24 * 6;
				labelColors[labelSlot] = 1;
				drawItems();
				labelSlot = 20;
				timeText.delete(0, 100);
				timeText.append(hours);
				timeText.append(colonChar);
				if (minutes < 10) {
					timeText.append(zeroChar);
				}
				timeText.append(minutes);
				timeText.append(colonChar);
				if (seconds < 10) {
					timeText.append(zeroChar);
				}
				timeText.append(seconds);
				labelText = timeText.toString();
				labelX = offsetX + LookupTables.solvedColumnX[1];
				labelY = offsetY + 80 + 24 * 4;
				drawLabel();
				labelSlot = 20;
				labelText = String.valueOf(moves);
				labelX = offsetX + LookupTables.solvedColumnX[1];
				labelY = offsetY + 80 + 24 * 3;
				drawLabel();
			} catch (Exception e) {
			}
		}

		// best results table
		if (state == 6) {
			try {
				labelSlot = 2;
				labelYs[labelSlot] = offsetY + 30;
				labelColors[labelSlot] = 0;
				drawItems();
				labelSlot = 20;
				labelHighlight = 0;
				labelText = UiStrings.texts[15];
				labelX = offsetX + LookupTables.resultsColumnX[0];
				labelY = offsetY + 50 + 18;
				drawLabel();
				labelText = UiStrings.texts[13];
				labelX = offsetX + LookupTables.resultsColumnX[1];
				labelY = offsetY + 50 + 18;
				labelHighlight = 0;
				drawLabel();
				labelText = UiStrings.texts[14];
				labelX = offsetX + LookupTables.resultsColumnX[2];
				labelY = offsetY + 50 + 18;
				labelHighlight = 0;
				drawLabel();
				// Ten rows. At scrollOffset 0 the labels read 3 to 12 and map to bestScores rows 0
				// to 9.
				for (loopIndex = 1; loopIndex < 11; loopIndex++) {
					labelSlot = 20;
					labelText = String.valueOf(loopIndex + scrollOffset + 2);
					labelX = offsetX + LookupTables.resultsColumnX[0];
					labelY = offsetY + 50 + 18 * (loopIndex + 1);
					drawLabel();
					// Moves and time are drawn only when greater than 0, so -1 (no result) leaves
					// the cell empty.
					if (bestScores[loopIndex + scrollOffset - 1][0] > 0) {
						labelSlot = 20;
						labelText = String.valueOf(bestScores[loopIndex + scrollOffset - 1][0]);
						labelX = offsetX + LookupTables.resultsColumnX[1];
						labelY = offsetY + 50 + 18 * (loopIndex + 1);
						drawLabel();
					}

					if (bestScores[loopIndex + scrollOffset - 1][1] > 0) {
						labelSlot = 20;
						timeText.delete(0, 100);
						// Splits stored seconds. For example, 3725 gives 3725 / 3600 = 1, 3725 %
						// 3600 / 60 = 2 and 3725 % 60 = 5, which is "1:02:05".
						timeText.append(bestScores[loopIndex + scrollOffset - 1][1] / 3600);
						timeText.append(colonChar);
						if (bestScores[loopIndex + scrollOffset - 1][1] % 3600 / 60 < 10) {
							timeText.append(zeroChar);
						}
						timeText.append(bestScores[loopIndex + scrollOffset - 1][1] % 3600 / 60);
						timeText.append(colonChar);
						if (bestScores[loopIndex + scrollOffset - 1][1] % 60 < 10) {
							timeText.append(zeroChar);
						}
						timeText.append(bestScores[loopIndex + scrollOffset - 1][1] % 60);
						labelText = timeText.toString();
						labelX = offsetX + LookupTables.resultsColumnX[2];
						labelY = offsetY + 50 + 18 * (loopIndex + 1);
						drawLabel();
					}
				}
				labelSlot = 11;
				labelYs[labelSlot] = offsetY + 280;
				labelColors[labelSlot] = 1;
				drawItems();
				for (loopIndex = 0; loopIndex < 2; loopIndex++) {
					// The first arrow needs an offset of at least 1 and the second an offset of at
					// most -1, so at offset 0 neither is drawn.
					if ((loopIndex == 0 && scrollOffset < 1) || (loopIndex == 1 && scrollOffset > -1)) {
						continue;
					}
					bufferGraphics.setClip(LookupTables.scrollArrowX[loopIndex], LookupTables.scrollArrowY[loopIndex], scrollArrowWidth[loopIndex], scrollArrowHeight[loopIndex]);
					bufferGraphics.drawImage(spritesImage, LookupTables.scrollArrowX[loopIndex] - scrollArrowImageX[loopIndex], LookupTables.scrollArrowY[loopIndex] - scrollArrowImageY[loopIndex], Graphics.TOP | Graphics.LEFT);
				}
			} catch (Exception e) {
			}
		}

		if (state == 7 || state == 10 || state == 11) {
			// scrolling text pages
			try {
				// title
				if (state != 11) {
					if (state == 7) {
						labelSlot = 4;
					} else if (state == 10) {
						labelSlot = 17;
					}
					labelYs[labelSlot] = offsetY + 30;
					labelColors[labelSlot] = 0;
					drawItems();
				}
				// Draws up to 11 lines of the loaded text, starting at scrollOffset. It stops
				// early at the line count stored in lineStarts[maxLines].
				for (loopIndex = 0; loopIndex < 11 && loopIndex + scrollOffset < lineStarts[maxLines]; loopIndex++) {
					drawX = 3;
					// The glyph count of a line is the gap to the next line's start.
					for (innerIndex = 0; innerIndex < lineStarts[loopIndex + scrollOffset + 1] - lineStarts[loopIndex + scrollOffset]; innerIndex++) {
						// Each line is centred using its measured width, offset 3 px. The clip is
						// one glyph wide, from that glyph's two font-table positions.
						bufferGraphics.setClip(offsetX + (screenWidth - lineWidths[loopIndex + scrollOffset]) / 2 + drawX, offsetY + 50 + 18 * (loopIndex + 1), fontWidths[charGlyphs[lineStarts[loopIndex + scrollOffset] + innerIndex][0]][charGlyphs[lineStarts[loopIndex + scrollOffset] + innerIndex][1] + 1] - fontWidths[charGlyphs[lineStarts[loopIndex + scrollOffset] + innerIndex][0]][charGlyphs[lineStarts[loopIndex + scrollOffset] + innerIndex][1]], fontHeight);
						// The font image holds one row of glyphs per page, fontHeight apart, so
						// page p is read from p * fontHeight lower in the image.
						bufferGraphics.drawImage(fontImage, offsetX + (screenWidth - lineWidths[loopIndex + scrollOffset]) / 2 + drawX - fontWidths[charGlyphs[lineStarts[loopIndex + scrollOffset] + innerIndex][0]][charGlyphs[lineStarts[loopIndex + scrollOffset] + innerIndex][1]], offsetY + 50 + 18 * (loopIndex + 1) - fontHeight * charGlyphs[lineStarts[loopIndex + scrollOffset] + innerIndex][0], Graphics.TOP | Graphics.LEFT);
						drawX += fontWidths[charGlyphs[lineStarts[loopIndex + scrollOffset] + innerIndex][0]][charGlyphs[lineStarts[loopIndex + scrollOffset] + innerIndex][1] + 1] - fontWidths[charGlyphs[lineStarts[loopIndex + scrollOffset] + innerIndex][0]][charGlyphs[lineStarts[loopIndex + scrollOffset] + innerIndex][1]] + 1;
					}
				}
				if (state == 7) {
					labelSlot = 11;
				} else if (state == 10 || state == 11) {
					labelSlot = 10;
				}
				labelYs[labelSlot] = offsetY + 280;
				labelColors[labelSlot] = 1;
				drawItems();
				for (loopIndex = 0; loopIndex < 2; loopIndex++) {
					// The lower arrow is hidden once scrollOffset reaches line count - 11, the
					// limit DOWN enforces.
					if ((loopIndex == 0 && scrollOffset < 1) || (loopIndex == 1 && scrollOffset > lineStarts[maxLines] - 11 - 1)) {
						continue;
					}
					bufferGraphics.setClip(LookupTables.scrollArrowX[loopIndex], LookupTables.scrollArrowY[loopIndex], scrollArrowWidth[loopIndex], scrollArrowHeight[loopIndex]);
					bufferGraphics.drawImage(spritesImage, LookupTables.scrollArrowX[loopIndex] - scrollArrowImageX[loopIndex], LookupTables.scrollArrowY[loopIndex] - scrollArrowImageY[loopIndex], Graphics.TOP | Graphics.LEFT);
				}
			} catch (Exception e) {
			}
		}
		
		// animated sprites in front of the screen content
		if (animationsOn) {
			// The front sprites follow the same steps as the back ones, drawn after the screen
			// content.
			for (loopIndex = 7; loopIndex < 15; loopIndex++) {
				spriteTimer[loopIndex]++;
				if (spriteTimer[loopIndex] >= spriteFrameTime[loopIndex]) {
					spriteTimer[loopIndex] = 0;
					spriteAnimFrame[loopIndex]++;
					if (spriteAnimFrame[loopIndex] >= animFrames[spriteAnim[loopIndex]].length) {
						spriteAnimFrame[loopIndex] = 0;
					}
				}
				tempX = spriteX[loopIndex] + shapeOffsetX[spriteShape[loopIndex]][spriteFrame[loopIndex]];
				tempY = spriteY[loopIndex] + shapeOffsetY[spriteShape[loopIndex]][spriteFrame[loopIndex]];
				bufferGraphics.setClip(tempX, tempY, LookupTables.imagePartWidth[animFrames[spriteAnim[loopIndex]][spriteAnimFrame[loopIndex]]], LookupTables.imagePartHeight[animFrames[spriteAnim[loopIndex]][spriteAnimFrame[loopIndex]]]);
				bufferGraphics.drawImage(spritesImage, tempX - LookupTables.imagePartX[animFrames[spriteAnim[loopIndex]][spriteAnimFrame[loopIndex]]], tempY - LookupTables.imagePartY[animFrames[spriteAnim[loopIndex]][spriteAnimFrame[loopIndex]]], Graphics.TOP | Graphics.LEFT);
				spriteFrame[loopIndex]++;
				if (spriteFrame[loopIndex] >= shapeOffsetX[spriteShape[loopIndex]].length) {
					spriteFrame[loopIndex] = 0;
					spriteX[loopIndex] = tempX;
					spriteY[loopIndex] = tempY;
				}
				if (tempY > offsetY + screenHeight) {
					spriteX[loopIndex] = offsetX + (random.nextInt() & 0xfff) % screenWidth - 35;
					spriteY[loopIndex] = offsetY - (random.nextInt() & 0xfff) % 40;
					spriteShape[loopIndex] = (byte) ((random.nextInt() & 0xf) % shapeOffsetX.length);
					// Front sprites restart at path step 15 rather than 0, with frame times of 2
					// to 7.
					spriteFrame[loopIndex] = 15;
					spriteSpeed[loopIndex] = (byte) (18 + (random.nextInt() & 0xff) % 7);
					spriteAnim[loopIndex] = (byte) ((random.nextInt() & 0xf) % animFrames.length);
					spriteFrameTime[loopIndex] = (byte) (2 + (random.nextInt() & 0xff) % 6);
					spriteTimer[loopIndex] = (byte) ((random.nextInt() & 0xff) % 10);
				}
			}
		}
		// Centres the 240 by 320 buffer on a display of any size. It is clipped so nothing outside
		// the buffer area is touched.
		graphics.setClip((getWidth() - screenWidth) / 2, (getHeight() - screenHeight) / 2, screenWidth, screenHeight);
		graphics.drawImage(buffer, (getWidth() - screenWidth) / 2, (getHeight() - screenHeight) / 2, 0);
		painting = false;
	}

	/**
	 * Scans all 12 slots of poles[activePole]. Since stacks have no gaps, the last non-negative
	 * entry found is the top disk.
	 */
	final void findTopDisk() {
		try {
			topDiskSize = -1;
			
			for (loopIndex = 0; loopIndex < 12; loopIndex++) {
				if (poles[activePole][loopIndex] > -1) {
					topDiskSize = poles[activePole][loopIndex];
					topDiskIndex = loopIndex;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Measures UiStrings.texts 0 to 19 into slots 0 to 19, centred at mid-screen with y 0. Screens
	 * that use these slots set their y, and sometimes x, before drawing.
	 */
	final void layoutLabels() {
		for (loopIndex = 0; loopIndex <= 19; loopIndex++) {
			labelSlot = (byte) loopIndex;
			labelHighlight = 0;
			labelText = UiStrings.texts[loopIndex];
			labelX = offsetX + screenWidth / 2;
			labelWidth = -1;
			labelY = 0;
			textOffset = 0;
			labelMaxChars = 20;
			labelMode = 1;
			labelState = 1;
			labelCentred = true;
			labelFromBytes = false;
			layoutText();
		}
		// Slots 8 to 11 are laid out again with the fixed rows of the new-game screen. The other
		// settings are kept from the last pass of the loop.
		labelSlot = 8;
		labelText = UiStrings.texts[8];
		labelY = offsetY + 105;
		layoutText();
		labelSlot = 9;
		labelText = UiStrings.texts[9];
		labelY = offsetY + 105 + 24 - 2;
		layoutText();
		labelSlot = 10;
		labelText = UiStrings.texts[10];
		labelY = offsetY + 105 + 24 * 3;
		layoutText();
		labelSlot = 11;
		labelText = UiStrings.texts[11];
		labelY = offsetY + 105 + 24 * 4;
		layoutText();
	}

	/**
	 * Maps currentChar to a glyph page and index in the font image. Page 0 holds codes 192 to 207,
	 * page 1 codes 208 to 223, and page 2 digits and punctuation. Any other character becomes
	 * index 15, which is also used for the space.
	 */
	final void mapGlyph() {
		// Codes above 1000 are moved down by 848, so 1040 becomes 192.
		if (currentChar > 1000) {
			currentChar -= 848;
		}
		// Codes 224 to 255 fold onto 192 to 223. For example, 1072 becomes 224 and then 192, the
		// same glyph as 1040.
		if (currentChar > 223) {
			currentChar -= 32;
		}
		if (currentChar >= 192 && currentChar < 208) {
			glyphPage = 0;
			glyphIndex = (byte) (currentChar - 192);
			return;
		}
		if (currentChar >= 208 && currentChar <= 223) {
			glyphPage = 1;
			glyphIndex = (byte) (currentChar - 208);
			return;
		}
		// A digit's index is its value. For example, '7' is page 2, index 7.
		if (currentChar >= 48 && currentChar <= 57) {
			glyphPage = 2;
			glyphIndex = (byte) (currentChar - 48);
			return;
		}
		glyphPage = 2;
		glyphIndex = 15;
		switch (currentChar) {
		case ' ':
			glyphIndex = 15;
			return;

		case '.':
			glyphIndex = 10;
			return;

		case ',':
			glyphIndex = 11;
			return;

		case ':':
			glyphIndex = 12;
			return;

		case '-':
		// Three extra codes share the hyphen glyph.
		case 150:
		case 151:
		case 173:
			glyphIndex = 13;
			return;

		case '!':
			glyphIndex = 14;
			return;
		}
	}

	/**
	 * Stores the current label settings into slot labelSlot and converts its text to glyphs. It
	 * also sums the pixel width and applies centring, so that drawItems can draw the slot later.
	 */
	final void layoutText() {
		try {
			labelYs[labelSlot] = labelY;
			labelXs[labelSlot] = labelX;
			labelMaxX[labelSlot] = labelWidth;
			// A width of -1 means the label may reach the right edge of the screen.
			if (labelMaxX[labelSlot] == -1) {
				labelMaxX[labelSlot] = offsetX + screenWidth;
			}
			labelModes[labelSlot] = labelMode;
			labelStates[labelSlot] = labelState;
			labelLengths[labelSlot] = labelMaxChars;
			labelPixelWidths[labelSlot] = 0;
			labelScroll[labelSlot] = 0;
			labelColors[labelSlot] = labelHighlight;
			labelLoops[labelSlot] = labelLoop;
			labelsCentred[labelSlot] = labelCentred;
			// The length is cut at the end of the text when fewer than labelMaxChars characters
			// remain after textOffset.
			if (labelFromBytes) {
				if (textOffset + labelMaxChars >= labelBytes.length) {
					labelLengths[labelSlot] = labelBytes.length - textOffset;
				}
			} else if (textOffset + labelMaxChars >= labelText.length()) {
				labelLengths[labelSlot] = labelText.length() - textOffset;
			}
			for (charIndex = 0; charIndex < labelLengths[labelSlot]; charIndex++) {
				if (labelFromBytes) {
					currentChar = (char) (labelBytes[textOffset + charIndex] & 0xff);
				} else {
					currentChar = labelText.charAt(textOffset + charIndex);
				}
				mapGlyph();
				glyphPages[labelSlot][charIndex] = glyphPage;
				glyphIndices[labelSlot][charIndex] = glyphIndex;
				// Each glyph adds its width plus a 1 px gap. For example, "12" in the large font
				// is 8 + 1 + 8 + 1 = 18 px.
				labelPixelWidths[labelSlot] += fontWidths[glyphPages[labelSlot][charIndex]][glyphIndices[labelSlot][charIndex] + 1] - fontWidths[glyphPages[labelSlot][charIndex]][glyphIndices[labelSlot][charIndex]] + 1;
			}
			// Labels are centred on labelX. Callers clear labelCentred to left-align at
			// labelX instead, as for disk numbers and counters.
			if (labelsCentred[labelSlot]) {
				labelXs[labelSlot] -= labelPixelWidths[labelSlot] / 2 - 1;
			}
			// Mode 2 starts the text at the right clip edge, so that drawItems scrolls it in from
			// there.
			if (labelModes[labelSlot] == 2) {
				labelScroll[labelSlot] = labelMaxX[labelSlot] - labelXs[labelSlot];
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Draws one label slot, or all 25 when labelSlot is 100, glyph by glyph. Each glyph is clipped
	 * to the slot's span from labelXs to labelMaxX.
	 */
	final void drawItems() {
		try {
			if (labelSlot == 100) {
				firstSlot = 0;
				endSlot = 25;
			} else {
				firstSlot = labelSlot;
				endSlot = labelSlot + 1;
			}
			for (charLoop = firstSlot; charLoop < endSlot; charLoop++) {
				// Mode 0 marks an empty slot. drawLabel sets it on slot 20 after drawing.
				if (labelModes[charLoop] == 0) {
					continue;
				}
				drawX = 0;
				// The font image holds three pages per colour. A colour of 1 reads glyphs 3 *
				// fontHeight lower, which is 33 px with the large font.
				colorOffsetY = labelColors[charLoop] * fontHeight * 3;
				// Only states 1 and 2 are drawn. State 3 is set when a non-looping scroll ends.
				if (labelStates[charLoop] == 1 || labelStates[charLoop] == 2) {
					// A scrolling slot moves 3 px left per call. Once fully past the left edge it
					// restarts from the right edge if it loops, and otherwise stops.
					if (labelModes[charLoop] == 2 && labelStates[charLoop] != 2) {
						labelScroll[charLoop] -= 3;
						if (labelScroll[charLoop] + labelPixelWidths[charLoop] <= 0) {
							if (labelLoops[charLoop]) {
								labelScroll[charLoop] = labelMaxX[charLoop] - labelXs[charLoop];
							} else {
								labelStates[charLoop] = 3;
							}
						}
					}
					for (drawIndex = 0; drawIndex < labelLengths[charLoop]; drawIndex++) {
						drawWidth = fontWidths[glyphPages[charLoop][drawIndex]][glyphIndices[charLoop][drawIndex] + 1] - fontWidths[glyphPages[charLoop][drawIndex]][glyphIndices[charLoop][drawIndex]];
						clipped = false;
						// There are three clip cases for each glyph: fully inside the span, cut by
						// the right edge, or cut by the left edge. A glyph entirely outside gets
						// no clip and is not drawn.
						if (labelScroll[charLoop] + drawX >= 0 && labelScroll[charLoop] + drawX + drawWidth <= labelMaxX[charLoop] - labelXs[charLoop]) {
							bufferGraphics.setClip(labelScroll[charLoop] + labelXs[charLoop] + drawX, labelYs[charLoop], drawWidth, fontHeight);
							clipped = true;
						} else if (labelScroll[charLoop] + drawX <= labelMaxX[charLoop] - labelXs[charLoop] && labelScroll[charLoop] + drawX + drawWidth >= labelMaxX[charLoop] - labelXs[charLoop]) {
							bufferGraphics.setClip(labelScroll[charLoop] + labelXs[charLoop] + drawX, labelYs[charLoop], labelMaxX[charLoop] - labelXs[charLoop] - drawX - labelScroll[charLoop], fontHeight);
							clipped = true;
						} else if (labelScroll[charLoop] + drawX <= 0 && labelScroll[charLoop] + drawX + drawWidth >= 0) {
							bufferGraphics.setClip(labelXs[charLoop], labelYs[charLoop], labelScroll[charLoop] + drawX + drawWidth, fontHeight);
							clipped = true;
						}
						if (clipped) {
							bufferGraphics.drawImage(fontImage, labelScroll[charLoop] + labelXs[charLoop] + drawX - fontWidths[glyphPages[charLoop][drawIndex]][glyphIndices[charLoop][drawIndex]], labelYs[charLoop] - fontHeight * glyphPages[charLoop][drawIndex] - colorOffsetY, Graphics.TOP | Graphics.LEFT);
						}
						// The pen moves on by the glyph width plus the 1 px gap, the same spacing
						// layoutText measured.
						drawX += drawWidth + 1;
					}
				}
				// Restores the full-screen clip after each slot, so later drawing is not confined
				// to the last glyph.
				bufferGraphics.setClip(offsetX, offsetY, screenWidth, screenHeight);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Draws labelText once at labelX, labelY through scratch slot 20, always as a static label.
	 * The caller sets the text, position, centring and highlight before calling.
	 */
	final void drawLabel() {
		labelSlot = 20;
		labelWidth = -1;
		labelMode = 1;
		layoutText();
		drawItems();
		// Marks slot 20 empty, so a later draw of every slot skips it.
		labelModes[20] = 0;
	}

	/**
	 * Writes the whole play position, held disk and clock included, as record 2: one byte, one
	 * int, three bytes, then ints for moves, disk count, the three counts, the 36 pole slots and
	 * two more values, 180 bytes in all.
	 */
	final void saveGame() {
		try {
			byteBuffer = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteBuffer);
			dataOut.write(selectedPole);
			dataOut.writeInt(selectedDisk);
			dataOut.write(seconds);
			dataOut.write(minutes);
			dataOut.write(hours);
			dataOut.writeInt(moves);
			dataOut.writeInt(diskCount);
			for (innerIndex = 0; innerIndex < 3; innerIndex++) {
				dataOut.writeInt(poleCounts[innerIndex]);
			}
			for (innerIndex = 0; innerIndex < 3; innerIndex++) {
				for (loopIndex = 0; loopIndex < 12; loopIndex++) {
					dataOut.writeInt(poles[innerIndex][loopIndex]);
				}
			}
			dataOut.writeInt(spare);
			dataOut.writeInt(extra);
			// true creates the store if it does not exist.
			recordStore = RecordStore.openRecordStore("towersSave", true);
			// If the store lacks room the write is skipped and saveExists keeps its old value.
			if (recordStore.getSizeAvailable() >= byteBuffer.size()) {
				// An existing record 2 is overwritten. Otherwise the new record is added, and it
				// becomes record 2 only if record 1 already exists, which loadSettings ensures at
				// startup.
				if (recordStore.getNumRecords() > 1) {
					recordStore.setRecord(2, byteBuffer.toByteArray(), 0, byteBuffer.size());
				} else {
					recordStore.addRecord(byteBuffer.toByteArray(), 0, byteBuffer.size());
				}
				saveExists = true;
			}
			recordStore.closeRecordStore();
			dataOut.close();
		} catch (Exception e) {
		}
	}

	final void loadGame() {
		saveLoaded = false;
		try {
			// The check only asks for any record. If the game record is absent, getRecord(2)
			// throws, the handler swallows it and saveLoaded stays false. saveLoaded becomes true
			// only after every field has been read.
			if ((recordStore = RecordStore.openRecordStore("towersSave", true)).getNumRecords() > 0) {
				DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(2)));
				// Fields are read in the same order and sizes saveGame wrote them.
				selectedPole = (byte) dataIn.read();
				selectedDisk = dataIn.readInt();
				seconds = (byte) dataIn.read();
				minutes = (byte) dataIn.read();
				hours = (byte) dataIn.read();
				moves = dataIn.readInt();
				diskCount = dataIn.readInt();
				for (innerIndex = 0; innerIndex < 3; innerIndex++) {
					poleCounts[innerIndex] = dataIn.readInt();
				}
				for (innerIndex = 0; innerIndex < 3; innerIndex++) {
					for (loopIndex = 0; loopIndex < 12; loopIndex++) {
						poles[innerIndex][loopIndex] = dataIn.readInt();
					}
				}
				spare = dataIn.readInt();
				extra = dataIn.readInt();
				dataIn.close();
				saveLoaded = true;
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Writes record 1: 20 ints of bestScores, then a flags byte, then the volume byte, 82 bytes in
	 * all.
	 */
	final void saveSettings() {
		try {
			byteBuffer = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteBuffer);
			for (loopIndex = 0; loopIndex < 10; loopIndex++) {
				for (innerIndex = 0; innerIndex < 2; innerIndex++) {
					dataOut.writeInt(bestScores[loopIndex][innerIndex]);
				}
			}
			// Packs the flags: 2 for animations and 1 for music. For example, animations on and
			// music off gives 2.
			loopIndex = 0;
			if (animationsOn) {
				loopIndex += 2;
			}
			if (musicOn) {
				loopIndex += 1;
			}
			dataOut.write(loopIndex);
			dataOut.write(volume);
			
			recordStore = RecordStore.openRecordStore("towersSave", true);
			if (recordStore.getSizeAvailable() >= byteBuffer.size()) {
				// Record 1 is overwritten when any record exists, and added when the store is
				// empty.
				if (recordStore.getNumRecords() > 0) {
					recordStore.setRecord(1, byteBuffer.toByteArray(), 0, byteBuffer.size());
				} else {
					recordStore.addRecord(byteBuffer.toByteArray(), 0, byteBuffer.size());
				}
			}
			recordStore.closeRecordStore();
			dataOut.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads record 1 into bestScores and the option flags, and marks a saved game as present when
	 * a second record exists. A store with no records gets the defaults written at once, so record
	 * 1 exists before any game is saved.
	 */
	final void loadSettings() {
		try {
			recordStore = RecordStore.openRecordStore("towersSave", true);
			if (recordStore.getNumRecords() > 0) {
				DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
				for (loopIndex = 0; loopIndex < 10; loopIndex++) {
					for (innerIndex = 0; innerIndex < 2; innerIndex++) {
						bestScores[loopIndex][innerIndex] = dataIn.readInt();
					}
				}
				// Unpacks the flags: 2 / 2 = 1 turns animations on and 2 % 2 = 0 turns music off,
				// with 3 turning both on.
				loopIndex = dataIn.read();
				if (loopIndex / 2 > 0) {
					animationsOn = true;
				} else {
					animationsOn = false;
				}
				if (loopIndex % 2 > 0) {
					musicOn = true;
				} else {
					musicOn = false;
				}
				volume = (byte) dataIn.read();
				// Only the record count is checked here. Whether record 2 can be read is found out
				// later in loadGame.
				if (recordStore.getNumRecords() > 1) {
					saveExists = true;
				}
				dataIn.close();
				recordStore.closeRecordStore();
			} else {
				recordStore.closeRecordStore();
				// The store is closed before saveSettings opens it again.
				saveSettings();
			}
		} catch (Exception e) {
		}
	}
}
