package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws text with either a system Font (mode 0) or glyph regions cut from one sheet image (mode
 * 1). mode, spacing and the glyph table are static, so a mode switch affects every caller of the
 * shared instance.
 */
public final class BitmapFont {

    /** Color palette for font rendering */
    private int[][] palette;
    /** Current palette index */
    private int paletteIndex;
    /** Number of palette entries */
    private int lineCount;
    /** Array of color values */
    private int[] colors;
    /** Current color index */
    private int colorIndex;
    /** Font type identifier */
    private int type;
    /** Sheet images keyed by their palette colors */
    private Hashtable glyphCache;
    /** Maximum number of palette entries read from the sheet */
    private int maxPairs = 5;
    /** Map of glyph indices to pixel positions */
    private static int[][] glyphRegions;
    /** Sprite sheet image containing font glyphs */
    private Image sheet;
    /** Current active font for text rendering */
    private Font font;
    /** Mode: 0 for system font, 1 for bitmap font */
    private static int mode;
    /** Character width spacing between characters */
    private static int spacing;
    /** Height of a glyph in the sprite sheet */
    private int lineHeight;
    /** Glyph index offset (space character code) */
    private static char glyphBase = ' ';
    /** Extra height offset for displays of text */
    private int extraHeight;
    /** Wrapping position in string */
    private int wrapPos;
    /** The BitmapFont instance */
    private static BitmapFont instance;
    /** Whether the sheet carries a color palette in its last pixel row */
    private boolean keyed = false;

    /**
     * Create a new Bitmap Font.
     *
     * @param type The font type identifier
     */
    private BitmapFont(int type) {
        this.type = type;
        glyphCache = new Hashtable();
    }

    /**
     * Load a palette-based font from a sprite sheet.
     *
     * @param imagePath Path to the image file
     * @param paletteFlag Whether the image uses palette-based color swapping
     * @param imageData Optional raw image data
     * @param glyphPositions Array of glyph pixel positions
     * @param glyphHeight Height of each character in the bitmap
     * @param colorCount Number of colors in the palette
     */
    public void load(String imagePath, boolean paletteFlag, byte[] imageData, int[][] glyphPositions, int glyphHeight, int colorCount) throws IOException {
        keyed = paletteFlag;
        sheet = null;
        // Raw bytes take precedence over the path. A path without a leading '/' gets one, so
        // "font.png" is read as "/font.png".
        if (imageData == null) {
            sheet = Image.createImage(imagePath.charAt(0) == '/' ? imagePath : "/" + imagePath);
        } else {
            sheet = Image.createImage(imageData, 0, imageData.length);
        }
        glyphRegions = glyphPositions;
        lineHeight = glyphHeight;
        mode = 1;
        paletteIndex = 0;
        // Only maxPairs (5) color pairs fit in the pixels read below, so colorCount is capped at
        // 5.
        lineCount = Math.min(colorCount, maxPairs);
        palette = new int[lineCount][2];
        if (paletteFlag) {
            // Palette pairs are the rightmost maxPairs * 2 = 10 pixels of the sheet's last row.
            // The sheet must be at least 10 pixels wide or getRGB throws.
            int[] pixels = new int[maxPairs * 2];
            sheet.getRGB(pixels, 0, pixels.length, sheet.getWidth() - pixels.length, sheet.getHeight() - 1, pixels.length, 1);
            int entry = 0;
            // Walks right to left in pairs: entry 0 takes pixels 9 and 8, entry 1 takes 7 and 6.
            // For lineCount 3, i runs 9, 7, 5.
            for (int i = pixels.length - 1; i >= pixels.length - lineCount * 2; i -= 2) {
                palette[entry][0] = pixels[i];
                palette[entry][1] = pixels[i - 1];
                ++entry;
            }

            glyphCache.clear();
            // The key is both colors' decimal strings joined without a separator. The unmodified
            // sheet is stored under the first pair.
            glyphCache.put("" + palette[0][0] + palette[0][1], sheet);
        }
    }

    /**
     * Get a singleton instance of bitmap font.
     *
     * @param fontType The font type identifier
     * @return The Bitmap Font singleton instance
     */
    public static BitmapFont getInstance(int fontType) {
        // fontType counts only on the first call. Later calls return the existing instance with
        // its original type.
        if (instance == null) {
            instance = new BitmapFont(fontType);
        }
        return instance;
    }

    /**
     * Get the font height in pixels.
     *
     * @return The font height in pixels
     */
    public int getHeight() {
        // Returns -1 until load or setFont has chosen a mode.
        switch (mode) {
            default:
                return -1;
            case 0:
                return font.getHeight() + extraHeight;
            case 1:
                return lineHeight;
        }
    }

    /**
     * Calculate the width of a string.
     *
     * @param text The string to measure
     * @return The width of the string in pixels
     */
    public int stringWidth(String text) {
        switch (mode) {
            default:
                return -1;
            case 0:
                return font.stringWidth(text);
            case 1:
                int width = 0;
                for (int i = 0; i < text.length(); i++) {
                    char ch = text.charAt(i);
                    try {
                        // Entries start at '!': index = code - ' ' - 1, so 'A' (65) uses entry 32.
                        // Space (index -1) and codes past the table throw and fall back to the
                        // system font's width, or the default font's before setFont.
                        width += glyphRegions[ch - glyphBase - 1][2] + spacing;
                    } catch (Exception ex) {
                        width += (font == null ? Font.getDefaultFont() : font).charWidth(text.charAt(i)) + spacing;
                    }
                }
                return width;
        }
    }

    /**
     * Set the current font.
     *
     * @param fontObj The Font object to use
     * @param colorArray Array of color values
     */
    public void setFont(Font fontObj, int[] colorArray) {
        font = fontObj;
        // Because mode is static, this switches every user of the class back to system-font
        // drawing.
        mode = 0;
        colors = colorArray;
    }

    /**
     * Wrap text into multiple lines.
     *
     * @param text The text to wrap
     * @param maxWidth The maximum width constraint
     * @return Array of wrapped lines
     */
    public String[] wrap(String text, int maxWidth) {
        Vector paragraphList = new Vector();
        String rest = text;
        int newline = text.indexOf('\n');
        int total = 0;
        // Splits at '\n'. A newline in last position is dropped rather than opening an empty
        // paragraph, so "a\nb\n" gives "a" and "b".
        for (; newline != -1; newline = rest.indexOf('\n')) {
            if (newline == rest.length() - 1) {
                rest = rest.substring(0, newline);
            } else {
                paragraphList.addElement(rest.substring(0, newline));
                rest = rest.substring(newline + 1);
            }
        }

        // Empty paragraphs, and empty text, add no lines, because wrapLine returns nothing for an
        // empty string.
        paragraphList.addElement(rest);
        String[][] parts = new String[paragraphList.size()][];
        for (int i = 0; i < paragraphList.size(); i++) {
            Vector wrapped = wrapLine((String) paragraphList.elementAt(i), maxWidth);
            parts[i] = new String[wrapped.size()];
            wrapped.copyInto(parts[i]);
            total += parts[i].length;
            wrapped.removeAllElements();
        }

        String[] result = new String[total];
        int offset = 0;
        for (int i = 0; i < parts.length; i++) {
            System.arraycopy(parts[i], 0, result, offset, parts[i].length);
            offset += parts[i].length;
        }

        paragraphList.removeAllElements();
        for (int i = 0; i < parts.length; i++) {
            parts[i] = null;
        }

        return result;
    }

    /**
     * Wrap a single line of text.
     *
     * @param line The line to wrap
     * @param maxWidth The maximum width constraint
     * @return Vector of wrapped segments
     */
    private Vector wrapLine(String line, int maxWidth) {
        Vector buffer = new Vector();
        // findBreak resumes from wrapPos, so it restarts at 0 for each paragraph.
        this.wrapPos = 0;
        int segmentStart = 0;
        int next = 0;
        for (next = findBreak(line, maxWidth); next != -1; next = findBreak(line, maxWidth)) {
            // Drops the one separating space left at a segment's start. At 6 px per character and
            // maxWidth 20, "ab cd" breaks at 2 ("ab"), then at 5 ("cd").
            segmentStart = line.charAt(segmentStart) == ' ' ? segmentStart + 1 : segmentStart;
            String segment = line.substring(segmentStart, next);
            buffer.addElement(segment);
            segmentStart = next;
        }

        return buffer;
    }

    /**
     * Check if the font type breaks lines at any character instead of at spaces.
     *
     * @return True if font type breaks lines at any character
     */
    private boolean breaksAnywhere() {
        // These types measure character by character and may break inside words. All others break
        // between words.
        return type == 2 || type == 3 || type == 8 || type == 9 || type == 13;
    }

    /**
     * Find the next line break position.
     *
     * @param text The text to search
     * @param maxWidth The maximum width constraint
     * @return The position of the next line break
     */
    private int findBreak(String text, int maxWidth) {
        int length = text.length();

        int end;
        if (this.wrapPos >= length) {
            return -1;
        }

        end = this.wrapPos;
        int start = this.wrapPos;

        while (true) {
            if (breaksAnywhere()) {
                // Stops at the first end whose prefix is at least maxWidth wide.
                while (end < length && stringWidth(text.substring(start, end)) < maxWidth) {
                    ++end;
                }

                this.wrapPos = end;
            } else {
                // A word ends at the first character at or below ' ', so at a space or control
                // character.
                while (end < length && text.charAt(end) > ' ') {
                    ++end;
                }

                int width = stringWidth(text.substring(start, end));

                // A first word wider than the whole line is cut, one character shorter at a time,
                // until it fits.
                if (this.wrapPos == start && width > maxWidth) {
                    for (; stringWidth(text.substring(start, end)) > maxWidth; --end) {
                    }

                    this.wrapPos = end;
                } else {
                    // A fitting word commits the break, then the loop steps over the separator to
                    // try the next word. An overflowing word leaves wrapPos after the previous
                    // word.
                    if (width <= maxWidth) {
                        this.wrapPos = end;
                    }
                    if (width <= maxWidth && end < length && text.charAt(end) != '\n') {
                        ++end;
                        continue;
                    }
                }
            }

            return this.wrapPos;
        }
    }

    /**
     * Draw text at the specified position.
     *
     * @param g The Graphics context
     * @param text The text to draw
     * @param baseX The base X position
     * @param baseY The base Y position
     */
    public void draw(Graphics g, String text, int baseX, int baseY) {
        if (mode == 0) {
            g.setFont(font);
            g.setColor(colors[this.colorIndex]);
            g.drawString(text, baseX, baseY, Graphics.LEFT | Graphics.TOP);
        } else if (mode == 1) {
            int x = baseX;
            int y = baseY;
            for (int i = 0; i < text.length(); i++) {
                try {
                    int[] region;

                    int glyphWidth;
                    int index;
                    int gap;

                    glyphWidth = 0;
                    // Space gives index -1, clamped to entry 0 so it can borrow that glyph's
                    // width.
                    index = Math.max(text.charAt(i) - glyphBase - 1, 0);
                    region = glyphRegions[index];

                    if (text.charAt(i) == glyphBase) {
                        glyphWidth = region[2];
                        gap = glyphWidth + spacing;
                        x += gap;
                    } else {
                        g.drawRegion(sheet, region[0], region[1], region[2], lineHeight, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
                        x += region[2] + spacing;
                    }
                } catch (Exception ex) {
                    // Characters without an entry use the system font, colored by the first
                    // palette color when keyed, otherwise by colors[0].
                    if (keyed) {
                        g.setColor(palette[paletteIndex][0]);
                    } else {
                        g.setColor(colors[0]);
                    }

                    g.drawString("" + text.charAt(i), x, y, Graphics.LEFT | Graphics.TOP);
                    x += g.getFont().charWidth(text.charAt(i)) + spacing;
                }
            }
        }
    }
}
