/*
 * Static helpers for fixed-point geometry, health-bar and clipped image drawing, random numbers,
 * and loading tables from resources whose numbers are stored as little-endian 16-bit values.
 * Ratios and bar widths use 1024 as 1.0. getRatio builds on getDistance, which in turn uses isqrt
 * and pow. The three loaders each read a count or size header first, then that many values.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtils {
    /**
     * Shared generator drawn from by randomInt.
     */
    public static final Random random = new Random();

    /**
     * Type 1 gives dy/distance and type 2 gives dx/distance, scaled by 1024; coincident points
     * give -1. For example, (0,0) to (3,4) has distance 5, so type 1 returns 4096 / 5 = 819.
     */
    public static int getRatio(int x1, int y1, int x2, int y2, int type) {
        int dist = getDistance(x1, y1, x2, y2);
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);

        if (dist == 0) return -1;

        switch (type) {
            case 1: // Vertical ratio
                if (dx == 0) return 1024;
                if (dy == 0) return 0;
                return (dy << 10) / dist;
            case 2: // Horizontal ratio
                if (dx == 0) return 0;
                if (dy == 0) return 1024;
                return (dx << 10) / dist;
            default:
                return -1;
        }
    }

    public static int getDistance(int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);

        if (dx == 0 && dy == 0) return 0;
        if (dx == 0) return dy;
        if (dy == 0) return dx;

        // Scaling the sum by 100 makes the root come out in tenths, and dividing by 10 truncates
        // it. For example, with dx 3 and dy 4, the sum is 25, isqrt(2500) is 50, and the result is
        // 5.
        return isqrt((pow(dx, 2) + pow(dy, 2)) * 100) / 10;
    }

    /**
     * The four tests split the plane into quadrants whose edges are each assigned to exactly one
     * code. Identical points fail every test and return -1.
     */
    public static byte getDirection(int x, int y, int targetX, int targetY) {
        if (targetX >= x && targetY < y) return 20;
        if (targetX < x && targetY <= y) return 21;
        if (targetX <= x && targetY > y) return 22;
        if (targetX > x && targetY >= y) return 23;
        return -1;
    }

    public static void drawHealthBar(Graphics g, int borderColor, int bgColor, int fillColor,
                                     int x, int y, int width, int height, int maxValue, int currentValue) {
        g.setClip(x, y, width, height);
        g.setColor(borderColor);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(bgColor);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);

        if (currentValue >= 0) {
            if (currentValue > maxValue) currentValue = maxValue;
            // Fill width is the fraction current/max in 1/1024 units, applied to the inner width.
            // For example, with max 100, current 50 and width 42, the fraction is 512, so 512 * 40
            // >> 10 = 20 pixels.
            int fillWidth = (((currentValue << 10) / maxValue) * (width - 2)) >> 10;
            g.setColor(fillColor);
            g.fillRect(x + 1, y + 1, fillWidth, height - 2);
        }
    }

    public static boolean intersects(int x1, int y1, int w1, int h1,
                                     int x2, int y2, int w2, int h2) {
        // Strict comparisons mean rectangles that only share an edge do not intersect.
        return (y1 + h1 > y2 && y1 < y2 + h2 && x1 + w1 > x2 && x1 < x2 + w2);
    }

    public static int pow(int base, int exp) {
        if (base == 2) {
            return 1 << exp;
        }
        int result = base;
        if (exp == 0) return 1;
        for (int i = 0; i < exp - 1; i++) {
            result *= base;
        }
        return result;
    }

    /**
     * Tripling i brackets the root between i/3 and i, then bisection keeps upper squared above n
     * and lower squared at most n. The loop stops when they are adjacent, so upper - 1 is the last
     * value whose square does not exceed n.
     */
    private static int isqrt(int n) {
        int i = 1;
        while (i * i < n) {
            i *= 3;
        }

        int upper = i;
        int lower = i / 3;

        while (upper - lower > 1) {
            int mid = (upper + lower) / 2;
            if (mid * mid > n) {
                upper = mid;
            } else {
                lower = mid;
            }
        }

        return upper - 1;
    }

    /**
     * Layout is rows, cols, then rows*cols shorts. Row 0 of the result holds {rows, cols} and row
     * 1 holds the flat data. Any exception returns null.
     */
    public static short[][] loadShortMatrix(String fileName) {
        short[][] matrix = null;

        try {
            DataInputStream dis = new DataInputStream("v".getClass().getResourceAsStream(fileName));
            short rows = readLittleEndianShort(dis);
            short cols = readLittleEndianShort(dis);

            matrix = new short[2][];
            matrix[0] = new short[2];
            matrix[1] = new short[rows * cols];
            matrix[0][0] = rows;
            matrix[0][1] = cols;

            for (int i = 0; i < matrix[1].length; i++) {
                matrix[1][i] = readLittleEndianShort(dis);
            }
            dis.close();
        } catch (Exception e) {
            return null;
        }

        System.gc();
        return matrix;
    }

    /**
     * Text is read as 16-bit little-endian characters after a 2-byte skip. Width and height come
     * first, then the cells fill column by column (x outer, y inner). An IOException returns
     * whatever grid exists so far.
     */
    public static short[][] loadCsvShortGrid(String fileName) {
        short[][] grid = null;
        StringBuffer textBuffer = new StringBuffer();

        DataInputStream dis = new DataInputStream("v".getClass().getResourceAsStream(fileName));
        try {
            dis.skip(2L); // Skip file header

            short width = readCsvShort(textBuffer, dis);
            short height = readCsvShort(textBuffer, dis);

            grid = new short[width][height];

            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    grid[x][y] = readCsvShort(textBuffer, dis);
                }
            }
        } catch (IOException e) {
            return grid;
        } finally {
            try {
                dis.close();
            } catch (IOException e) {
            }
        }
        return grid;
    }

    /**
     * Clears the shared buffer so it can be reused on every call. A comma ends the value; a
     * carriage return ends the line and its following 2-byte character is skipped. Read errors are
     * swallowed, and the characters gathered so far are parsed.
     */
    private static short readCsvShort(StringBuffer buffer, DataInputStream dis) {
        buffer.delete(0, buffer.length());

        try {
            char ch;
            while ((ch = (char) readLittleEndianShort(dis)) != '\r' && ch != ',') {
                buffer.append(ch);
            }
            if (ch == '\r') {
                dis.skip(2L);
            }
        } catch (Exception e) {
        }

        return Short.parseShort(buffer.toString());
    }

    /**
     * The first byte gives the entry count. Each entry is one ignored byte followed by four
     * shorts, each narrowed to a byte.
     */
    public static byte[][] loadByteTable(String fileName) {
        byte[][] table = null;

        try {
            DataInputStream dis = new DataInputStream("v".getClass().getResourceAsStream(fileName));
            table = new byte[dis.readByte()][4];

            for (int i = 0; i < table.length; i++) {
                dis.readByte(); // Skip first byte of entry
                for (int j = 0; j < 4; j++) {
                    table[i][j] = (byte) readLittleEndianShort(dis);
                }
            }
            dis.close();
        } catch (Exception e) {
            return table;
        }

        return table;
    }

    public static int randomInt(int min, int max) {
        // The unsigned shift makes the value non-negative so % never yields a negative. The range
        // is inclusive, so min 3 and max 5 gives 3, 4 or 5.
        return (random.nextInt() >>> 1) % (max - min + 1) + min;
    }

    public static short readByteAsShort(DataInputStream dis) throws IOException {
        // Yields 0..255 rather than the signed byte value.
        return (short) dis.readUnsignedByte();
    }

    public static short readLittleEndianShort(DataInputStream dis) throws IOException {
        byte[] buffer = new byte[2];
        dis.readFully(buffer, 0, 2);
        // Low byte comes first, so bytes 0x34, 0x12 give 0x1234. Masking the shifted high byte
        // drops sign extension from the low byte.
        return (short) ((buffer[0] & 0xFF) | ((buffer[1] << 8) & 0xFF00));
    }

    public static void drawImageClipped(Graphics g, Image img, int x, int y,
                                        int clipX, int clipY, int clipW, int clipH) {
        // The image is shifted so its point (clipX, clipY) lands at (x, y), and only a clipW ×
        // clipH window shows.
        g.setClip(x, y, clipW, clipH);
        g.drawImage(img,x - clipX, y - clipY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Bounds are read as clipX, clipY, clipW, clipH, the same four-per-entry shape loadByteTable
     * produces.
     */
    public static void drawImageWithBounds(Graphics g, Image img, int x, int y, byte[] bounds) {
        drawImageClipped(g, img, x, y, bounds[0], bounds[1], bounds[2], bounds[3]);
    }
}
