/*
 * Static drawing and parsing helpers for a 320x240 MIDP screen. They draw image regions flipped or
 * rotated through the Nokia DirectGraphics extension, and they draw digit strips, text, filled
 * rectangles and panels tiled from 16-pixel cells. They also split delimited strings, pick random
 * numbers and rebuild PNG images from resources. Each drawing method that sets a clip resets it to
 * the full 320x240 screen afterwards, so a clip set by the caller before the call does not
 * survive. drawPanel reuses drawRotatedRegion and drawImageWithRotation for its corner images.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GfxUtil {
    /**
     * Anchor for the image draws in this class; it is public and not final, so changing it moves
     * images drawn through those methods.
     */
    public static int anchor = Graphics.LEFT | Graphics.TOP;
    /**
     * Fixed bytes that loadPng places before the data section it reads.
     */
    private static byte[] pngHeader = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 0x0D, 0x49, 0x48, 0x44, 0x52};
    /**
     * Fixed bytes that loadPng places after the data section.
     */
    private static byte[] pngTrailer = {0, 0, 0, 0, 0x49, 0x45, 0x4E, 0x44, (byte) 0xAE, 0x42, 0x60, (byte) 0x82};
    /**
     * Seeded from the clock, so random sequences differ between runs.
     */
    private static Random random = new Random(System.currentTimeMillis());

    /**
     * Draws the whole image, offset so that the chosen source region lands at (x, y), and lets the
     * clip hide the rest. Codes 1, 2, 3, 5 and 6 select a flip or rotation, and any other code
     * draws unflipped. For a horizontal flip (2) of a 64-wide image with srcX 16 and width 16, the
     * region's left edge in the flipped image is 64-16-16 = 32, so the image is drawn at x-32.
     */
    public static void drawRotatedRegion(Graphics g, Image img, int srcX, int srcY, int width, int height, int transform, int x, int y) {
        // Codes 4 and above turn the region a quarter turn, so the on-screen clip swaps width and
        // height.
        if (transform < 4) {
            g.setClip(x, y, width, height);
        } else {
            g.setClip(x, y, height, width);
        }
        DirectGraphics directgraphics = DirectUtils.getDirectGraphics(g);
        switch (transform) {
            case 1:
                directgraphics.drawImage(img, x - srcX, y - (img.getHeight() - height - srcY), anchor, DirectGraphics.FLIP_VERTICAL);
                break;

            case 2:
                directgraphics.drawImage(img, x - (img.getWidth() - width - srcX), y - srcY, anchor, DirectGraphics.FLIP_HORIZONTAL);
                break;

            case 3:
                directgraphics.drawImage(img, x - (img.getWidth() - width - srcX), y - (img.getHeight() - height - srcY), anchor, DirectGraphics.ROTATE_180);
                break;

            case 5:
                directgraphics.drawImage(img, x - (img.getHeight() - height - srcY), y - srcX, anchor, DirectGraphics.ROTATE_270);
                break;

            case 6:
                directgraphics.drawImage(img, x - srcY, y - (img.getWidth() - width - srcX), anchor, DirectGraphics.ROTATE_90);
                break;

            default:
                g.drawImage(img, x - srcX, y - srcY, anchor);
                break;
        }
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Frames are laid out row by row in a grid. With a 64-wide image and frameWidth 16 there are 4
     * columns, so frameIndex 5 maps to column 1, row 1, which is source (16, frameHeight).
     */
    public static void drawRotatedFrame(Graphics g, Image img, int frameIndex, int frameWidth, int frameHeight, int transform, int x, int y) {
        int columns = img.getWidth() / frameWidth;
        drawRotatedRegion(g, img, (frameIndex % columns) * frameWidth, (frameIndex / columns) * frameHeight, frameWidth, frameHeight, transform, x, y);
    }

    public static void drawImageWithRotation(Graphics g, Image img, int x, int y, int transform) {
        // The untransformed case draws the whole image directly with the clip set to its own size.
        if (transform == 0) {
            g.setClip(x, y, img.getWidth(), img.getHeight());
            g.drawImage(img, x, y, anchor);
        } else {
            drawRotatedRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y);
        }
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Returns a value from min up to but excluding max, or -1 when the range is empty. For min 3
     * and max 7, the value is 3 plus abs(n) % 4, which gives 3 to 6.
     */
    public static int randomInRange(int min, int max) {
        if (max <= min) {
            return -1;
        }
        return min + Math.abs(random.nextInt()) % (max - min);
    }

    public static int randomIndex(int totalIndices, boolean includeZero) {
        // A zero count returns 0 before the modulo would divide by zero.
        if (totalIndices != 0) {
            // When includeZero is true, the unsigned shift clears the sign bit, so the result lies
            // in 0..totalIndices-1. A shift of 0 keeps the sign, so negative remainders can come
            // back.
            int i = random.nextInt() >>> (includeZero ? 1 : 0);
            return i % totalIndices;
        } else {
            return 0;
        }
    }

    // 脚本 '0' 的两个参数, 这一版不用
    public static void setValues(int a, int b) {
    }

    /**
     * Negative exponents give 0 and exponent 0 gives 1. The product is built by repeated int
     * multiplication, so large results wrap around without warning; for example, pow(2, 10) =
     * 1024.
     */
    public static int pow(int base, int exponent) {
        if (exponent < 0) {
            return 0;
        }
        int total = 1;
        for (int i = 0; i < exponent; i++) {
            total *= base;
        }

        return total;
    }

    /**
     * Always returns at least one element and keeps empty pieces. For example, "a,,b" gives ["a",
     * "", "b"], "a," gives ["a", ""], and "" gives [""].
     */
    public static String[] split(String original, char separator) {
        int start = 0;
        Vector nodes = new Vector();
        int separatorIndex;
        while ((separatorIndex = original.indexOf(separator, start)) != -1) {
            nodes.addElement(original.substring(start, separatorIndex));
            start = separatorIndex + 1;
        }
        nodes.addElement(original.substring(start));
        String[] result = new String[nodes.size()];
        nodes.copyInto(result);
        return result;
    }

    /**
     * Returns null for an empty string. An empty or non-numeric piece, as in "1,,2", makes
     * Short.parseShort throw NumberFormatException.
     */
    public static short[] splitShorts(String str, char delimiter) {
        if (str.length() > 0) {
            String[] arr = split(str, delimiter);
            short[] ret = new short[arr.length];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = Short.parseShort(arr[i]);
            }
            return ret;
        }
        return null;
    }

    public static void drawColoredText(Graphics g, String s, int x, int y, int color) {
        g.setColor(color);
        g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Same as drawColoredText, except that the caller chooses the text anchor.
     */
    public static void drawAnchoredText(Graphics g, String s, int x, int y, int color, int textAnchor) {
        g.setColor(color);
        g.drawString(s, x, y, textAnchor);
    }

    /**
     * The image is a horizontal strip of glyphs, each digitWidth wide. Glyph c starts at
     * c*digitWidth, so each character is drawn by clipping to one cell and shifting the strip
     * left. With digitWidth 8, the '2' at position 1 gets a cell at x+8, and the strip is drawn at
     * x+8-16.
     */
    public static void drawNumberString(Graphics g, Image img, String text, int x, int y, int digitWidth, int offset) {
        for (int i = 0; i < text.length(); i++) {
            int digitX = x + i * digitWidth;
            int c;
            // '/' uses the glyph after the digits; other characters index from '0'
            switch (text.charAt(i)) {
                case '/':
                    c = 10;
                    break;

                default:
                    c = text.charAt(i) - '0';
                    break;
            }
            g.setClip(digitX, y, digitWidth, img.getHeight());
            g.drawImage(img, digitX - c * digitWidth, y, anchor);
            g.setClip(0, 0, 320, 240);
        }
    }

    /**
     * Edges are inclusive, so rectangles that only touch count as overlapping. For example,
     * (0,0,10,10) and (10,0,5,5) give 10 <= 10, which is true.
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x2 + w2 >= x1 && x2 <= x1 + w1 && y2 + h2 >= y1 && y2 <= y1 + h1;
    }

    /**
     * Reads to end of stream in 64-byte chunks, then closes both the buffer and the input stream.
     */
    public static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buffer = new byte[64];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bout.write(buffer, 0, count);
        }
        byte[] data = bout.toByteArray();
        bout.close();
        in.close();
        return data;
    }

    /**
     * Loads a png file from the jar into an Image object. The resource holds
     * only the data section, preceded by its length; the fixed png header and
     * trailer are added here.
     *
     * @param resourcePath The path of the image file within the jar
     * @return An Image object
     */
    public static Image loadPng(String resourcePath) {
        // "".getClass() is String, so a path without a leading '/' resolves relative to String's
        // package. A missing resource yields a null stream, so readFully fails and the failure is
        // rethrown below.
        try {
            // get resource as an InputStream from the jar file.
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(resourcePath));

            // first read the length of the data section
            byte[] length = new byte[4];
            in.readFully(length);
            // The length is big-endian; bytes 00 00 01 2C give 300.
            int pngDataLength = ((length[0] & 0xFF) << 24) + ((length[1] & 0xFF) << 16) + ((length[2] & 0xFF) << 8) + (length[3] & 0xFF);

            // create a byte array to hold the final png file
            byte[] pngData = new byte[pngHeader.length + pngDataLength + pngTrailer.length];

            // copy header into array
            System.arraycopy(pngHeader, 0, pngData, 0, pngHeader.length);
            // copy trailer into array
            System.arraycopy(pngTrailer, 0, pngData, pngData.length - pngTrailer.length, pngTrailer.length);

            // read data section into array in 100 byte chunks, stored from last to first
            int count = pngDataLength / 100;
            // For a length of 250: count is 2, remains is 50 and offset is 16+250-50 = 216. The 50
            // bytes fill 216..265, then the blocks go to 116 and 16. The resource therefore stores
            // the tail first, followed by 100-byte blocks from last to first.
            int remains = pngDataLength % 100;
            int offset = pngHeader.length + pngDataLength - remains;
            if (remains != 0) {
                in.readFully(pngData, offset, remains);
            }
            for (int i = count - 1; i >= 0; i--) {
                offset -= 100;
                in.readFully(pngData, offset, 100);
            }

            // close stream
            in.close();

            // create Image object with data
            return Image.createImage(pngData, 0, pngData.length);
        } catch (Throwable e) {
            // Rethrows any failure, including checked IOException, unchanged and without a throws
            // clause.
            throw sneakyThrow(e);
        }
    }

    /**
     * The clip matches the rectangle and is reset to the full screen afterwards.
     */
    public static void fillColorRect(Graphics g, int colorCode, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.setColor(colorCode);
        g.fillRect(x, y, w, h);
        g.setClip(0, 0, 320, 240);
    }

    /**
     * For a panel of exactly 11 by 13 tiles, the panel moves 16 pixels left and 8 up and grows to
     * 13 by 14 tiles. Other sizes are drawn as given, and the method always returns true.
     */
    public static boolean drawBorderedFrame(Graphics g, Image frameImage, Image cornerImage, int x, int y, int w, int h) {
        if (w == 11 && h == 13) {
            x -= 16;
            y -= 8;
            w += 2;
            h++;
        }

        drawPanel(g, frameImage, cornerImage, x, y, w, h);
        return true;
    }

    /**
     * w and h count 16-pixel tiles. frameImage is read as a 3x3 grid of 16-pixel cells: the centre
     * cell (16,16) first fills every tile, then edge and corner cells overwrite the border.
     */
    public static void drawPanel(Graphics g, Image frameImage, Image cornerImage, int x0, int y0, int w, int h) {
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                g.drawRegion(frameImage, 16, 16, 16, 16, 0, x0 + (x << 4), y0 + (y << 4), Graphics.TOP | Graphics.LEFT);
            }
        }

        // Keeps the border cells inside the panel's pixel area.
        g.setClip(x0, y0, w << 4, h << 4);
        g.drawRegion(frameImage, 0, 0, 16, 16, 0, x0, y0, Graphics.TOP | Graphics.LEFT);
        for (int xi = 0; xi < w - 2; xi++) {
            g.drawRegion(frameImage, 16, 0, 16, 16, 0, x0 + 16 * (xi + 1), y0, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(frameImage, 16, 32, 16, 16, 0, x0 + 16 * (xi + 1), y0 + 16 * (h - 1), Graphics.TOP | Graphics.LEFT);
        }
        g.drawRegion(frameImage, 32, 0, 16, 16, 0, x0 + 16 * (w - 1), y0, Graphics.TOP | Graphics.LEFT);
        // With w or h below 3 these edge loops draw nothing, and with a size of 1 the opposite
        // corners land on the same tile, the later draw winning.
        for (int yi = 0; yi < h - 2; yi++) {
            g.drawRegion(frameImage, 0, 16, 16, 16, 0, x0, y0 + 16 * (yi + 1), Graphics.TOP | Graphics.LEFT);
            g.drawRegion(frameImage, 32, 16, 16, 16, 0, x0 + 16 * (w - 1), y0 + 16 * (yi + 1), Graphics.TOP | Graphics.LEFT);
        }
        g.drawRegion(frameImage, 0, 32, 16, 16, 0, x0, y0 + 16 * (h - 1), Graphics.TOP | Graphics.LEFT);
        g.drawRegion(frameImage, 32, 32, 16, 16, 0, x0 + 16 * (w - 1), y0 + 16 * (h - 1), Graphics.TOP | Graphics.LEFT);

        g.setClip(0, 0, 320, 240);

        // One corner picture serves all four corners: flipped horizontally at top-left, plain at
        // top-right, rotated 180 at bottom-left and flipped vertically at bottom-right.
        if (cornerImage != null) {
            drawRotatedRegion(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 2, x0, y0);
            drawImageWithRotation(g, cornerImage, x0 + (w << 4) - cornerImage.getWidth(), y0, 0);
            drawRotatedRegion(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 3, x0, y0 + (h << 4) - cornerImage.getHeight());
            drawRotatedRegion(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 1, x0 + (w << 4) - cornerImage.getWidth(), y0 + (h << 4) - cornerImage.getHeight());
        }
    }

    /**
     * The return value is never reached; it lets callers write "throw sneakyThrow(e)" so the
     * method ends in a throw.
     */
    private static RuntimeException sneakyThrow(Throwable t) {
        GfxUtil.<RuntimeException> sneakyThrow2(t);
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow2(Throwable t) throws T {
        // Type erasure makes this cast do nothing at run time, so the original Throwable is thrown
        // as is.
        throw (T) t;
    }

}
