/*
 * Checks the intro and help text pages: their line tables, scrolling limits and word wrap. The
 * tests compare lineStarts, lineWidths and the font tables against the resource text, with '|'
 * bars stripped. They rebuild pixel widths from fontWidths to confirm each wrap fell at the last
 * space that fits 216 px.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextPagesTest extends Host {

	static int glyphs(byte[] text) {
		int glyphs = 0;
		for (int i = 0; i < text.length; i++) {
			// A '|' forces a line break and is not drawn, so it takes no slot in the glyph index.
			if (text[i] != '|') {
				glyphs++;
			}
		}
		return glyphs;
	}

	@Test
	public void introShowsItsTextScrollsAndFireOpensTheMenu() throws Exception {
		assertEquals(10, canvas.state);
		int[] screen = screen();
		assertTrue(count(screen, FONT, 0, 30, 240, 11) > 0);
		assertTrue(count(screen, FONT, 0, 68, 240, 11) > 0);
		// Slot maxLines holds the line count. Slot lines holds the glyph index where the last line
		// ends, which must equal the page's glyph total.
		int lines = canvas.lineStarts[canvas.maxLines];
		assertEquals(glyphs(text("/intro.dat")), canvas.lineStarts[lines]);
		assertTrue(lines > 11);
		for (int i = 0; i < lines; i++) {
			press(DOWN);
		}
		// Eleven lines fit on screen, so scrolling stops at lines - 11.
		assertEquals(lines - 11, canvas.scrollOffset);
		press(UP);
		assertEquals(lines - 12, canvas.scrollOffset);
		press(FIRE);
		assertEquals(0, canvas.state);
		assertEquals(1, canvas.menuIndex);
		// Opening the menu has already laid out the help page in the same tables.
		assertEquals(glyphs(text("/help.dat")), canvas.lineStarts[canvas.lineStarts[canvas.maxLines]]);
	}

	@Test
	public void helpShowsItsTextScrollsAndFireGoesBack() throws Exception {
		press(FIRE, DOWN, DOWN, DOWN, FIRE);
		assertEquals(7, canvas.state);
		int[] screen = screen();
		assertTrue(count(screen, FONT, 0, 30, 240, 11) > 0);
		assertTrue(count(screen, FONT, 0, 68, 240, 11) > 0);
		assertTrue(canvas.lineStarts[canvas.maxLines] > 11);
		press(DOWN, DOWN);
		assertEquals(2, canvas.scrollOffset);
		press(UP, UP, UP);
		assertEquals(0, canvas.scrollOffset);
		press(FIRE);
		assertEquals(0, canvas.state);
	}

	int width(int from, int to) {
		// Each glyph adds its column span plus a 1 px gap. Starting at -1 drops the trailing gap,
		// so two 5-column glyphs measure -1 + 6 + 6 = 11.
		int width = -1;
		for (int i = from; i < to; i++) {
			short[] columns = canvas.fontWidths[canvas.charGlyphs[i][0]];
			width += columns[canvas.charGlyphs[i][1] + 1] - columns[canvas.charGlyphs[i][1]] + 1;
		}
		return width;
	}

	@Test
	public void textWrapsAtTheLastSpaceThatFitsNineTenthsAndBreaksAtBars() throws Exception {
		press(FIRE);
		byte[] file = text("/help.dat");
		byte[] chars = new byte[file.length];
		boolean[] barBefore = new boolean[file.length + 1];
		int glyphs = 0;
		int bars = 0;
		for (int i = 0; i < file.length; i++) {
			if (file[i] == '|') {
				// barBefore marks the glyph index that directly follows a bar.
				barBefore[glyphs] = true;
				bars++;
			} else {
				chars[glyphs++] = file[i];
			}
		}
		short[] starts = canvas.lineStarts;
		int lines = starts[canvas.maxLines];
		int wrapped = 0;
		for (int k = 0; k < lines; k++) {
			int end = starts[k + 1];
			int shown = end;
			assertEquals(width(starts[k], end), canvas.lineWidths[k]);
			if (barBefore[end]) {
				bars--;
			} else if (end < glyphs) {
				// A wrapped line ends with the space it broke at, and its next word would not fit.
				wrapped++;
				shown--;
				assertEquals(' ', chars[shown]);
				int next = end;
				while (next < glyphs - 1 && chars[next] != ' ') {
					next++;
				}
				// 216 px is nine tenths of the 240 px screen. Taking the line through the end of
				// its next word must overflow that width.
				assertTrue(width(starts[k], next + 1) > 216);
			}
			assertTrue(width(starts[k], shown) <= 216);
		}
		// Every bar must have ended exactly one line.
		assertEquals(0, bars);
		assertTrue(wrapped > 0);
	}
}
