/*
 * Static drawing helpers: a vertical colour gradient painted in bands, and a lazily seeded 48-bit
 * pseudo-random generator.
 */
import javax.microedition.lcdui.Graphics;

public final class RenderUtil {
    private static long seed;
    private static boolean seeded;

    public static void fillGradient(Graphics graphics, int x, int y, int width, int height, int step) {
        // Avoid dividing by zero for a single-row gradient.
        int span = height > 1 ? height - 1 : 1;
        for (int offset = 0; offset < height; offset += step) {
            // The last band is trimmed to stop at height; for example, height 10 with step 4
            // paints bands at 0, 4 and 8, the last one 2 rows tall.
            if (offset + step > height) {
                step = height - offset;
            }

            // The channels rise linearly from (8,116,219) to (19,220,238) on the last row.
            int red = (int) 8 + offset * 11 / span;
            int green = (int) 116 + offset * 104 / span;
            int blue = (int) 219 + offset * 19 / span;
            graphics.setColor(red, green, blue);
            graphics.fillRect(x, y + offset, width, step);
        }
    }

    public static final int nextRandom() {
        if (!seeded) {
            seed = (System.currentTimeMillis() ^ 0x5DEECE66DL) & ((1L << 48) - 1);
            seeded = true;
        }

        seed = seed * 25214903917L + 11L & (1L << 48) - 1;
        // Returns bits 16 to 39 of the state, a value from 0 to 16777215.
        return (int) (seed >>> 16) & 0xFFFFFF;
    }
}
