public final class LookupTables {
    final static byte[] imagePartX = {69, 65, 61, 57, 53, 49, 45, 0, 0,
                                                        0, 0, 0, 86, 61, 105, 111, 105, 111, 0, 5, 10, 13, 16, 19, 22};
    final static byte[] imagePartY = {20, 31, 43, 57, 74, 93, 113, 111, 86, 59, 30, 0, 0,
                                                        0, 24, 24, 57, 57, 9, 9, 9, 9, 9, 9, 9};
    final static byte[] imagePartWidth = {17, 21, 25, 29, 33, 37, 41, 45, 49, 53, 57, 61, 5, 12, 6, 6, 6, 6, 5, 5, 3, 3, 3, 3, 3};
    final static byte[] imagePartHeight = {11, 12, 14, 17, 19, 20, 22, 24, 25, 27, 29, 30, 105, 7, 7, 7, 7, 7, 5, 5, 5, 5, 5, 3, 3};
    final static byte[] diskOffsetY = {3, 4, 5, 6, 7, 8, 9, 10, 10, 11, 13, 13};
    final static byte[] poleOverlap = {1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1};
    final static byte[] volumeBarImageY = {22, 55};
    final static byte[] volumeBarWidths = {0, 4, 9, 14, 19, 24};

    final static short[] poleX = {60, 118, 175};
    final static short[] scrollArrowX = {220, 220};
    final static short[] scrollArrowY = {55, 265};
    final static short[] frameWidths = {162, 41, 149, 50, 37};
    final static short[] frameHeights = {34, 320, 37, 65, 255};
    /**
     * Built from frameWidths, so frameWidths must stay declared above it; here that gives {37, 37
     * + 162 = 199, 50, 0, 0}.
     */
    final static short[] frameX = {frameWidths[4], (short) (frameWidths[4] + frameWidths[0]), frameWidths[3], 0, 0};
    /**
     * The middle entry is 320 minus frameHeights[2], so 320 - 37 = 283, and the fourth copies
     * frameHeights[4] (255).
     */
    final static short[] frameY = {0, 0, (short) (320 - frameHeights[2]), frameHeights[4], 0};
    final static short[] solvedColumnX = {67, 165};
    final static short[] resultsColumnX = {50, 100, 165};
    /**
     * The icon at the bottom right of the play screen: its x and y in the font image, its width and
     * height, and its distance from the right edge.
     */
    final static short[] rightKeyIcon = {148, 1, 9, 9, 25};
}
