public final class LookupTables {
    final static byte[] byteTableA = {69, 65, 61, 57, 53, 49, 45, 0, 0,
                                                        0, 0, 0, 86, 61, 105, 111, 105, 111, 0, 5, 10, 13, 16, 19, 22};
    final static byte[] byteTableB = {20, 31, 43, 57, 74, 93, 113, 111, 86, 59, 30, 0, 0,
                                                        0, 24, 24, 57, 57, 9, 9, 9, 9, 9, 9, 9};
    final static byte[] byteTableC = {17, 21, 25, 29, 33, 37, 41, 45, 49, 53, 57, 61, 5, 12, 6, 6, 6, 6, 5, 5, 3, 3, 3, 3, 3};
    final static byte[] byteTableD = {11, 12, 14, 17, 19, 20, 22, 24, 25, 27, 29, 30, 105, 7, 7, 7, 7, 7, 5, 5, 5, 5, 5, 3, 3};
    final static byte[] byteTableE = {3, 4, 5, 6, 7, 8, 9, 10, 10, 11, 13, 13};
    final static byte[] byteTableF = {1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1};
    final static byte[] byteTableG;
    final static byte[] volumeBarWidths;

    final static short[] shortTableA = {60, 118, 175};
    final static short[] shortTableB = {220, 220};
    final static short[] shortTableC = {55, 265};
    final static short[] shortTableD = {162, 41, 149, 50, 37};
    final static short[] shortTableE = {34, 320, 37, 65, 255};
    /**
     * Built from shortTableD, so shortTableD must stay declared above it; here that gives {37, 37
     * + 162 = 199, 50, 0, 0}.
     */
    final static short[] shortTableF = {shortTableD[4], (short) (shortTableD[4] + shortTableD[0]), shortTableD[3], 0, 0};
    /**
     * The middle entry is 320 minus shortTableE[2], so 320 - 37 = 283, and the fourth copies
     * shortTableE[4] (255).
     */
    final static short[] shortTableG = {0, 0, (short) (320 - shortTableE[2]), shortTableE[4], 0};
    final static short[] shortTableH = {67, 165};
    final static short[] shortTableI = {50, 100, 165};
    final static short[] shortTableJ = {148, 1, 9, 9, 25};

    static {
        byteTableG = new byte[]{22, 55};
        volumeBarWidths = new byte[]{0, 4, 9, 14, 19, 24};
    }
}
