/*
 * Draws text from one horizontal glyph strip image. The static block builds charOffsets as a
 * running sum of charWidths. Drawing a character clips to that glyph's cell and draws the whole
 * strip shifted left by the glyph's offset, so only the glyph shows. Width queries and the
 * alignment helper use the same tables.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    /**
     * Advance widths in pixels, indexed by character code minus 33: entry 0 is '!' and the 94
     * entries reach '~' (code 126).
     */
    static byte charWidths[] = {
        2, 4, 8, 5, 10, 8, 2, 4,
        4, 6, 6, 3, 5, 3, 5, 5,
        4, 5, 5, 6, 5, 5, 5, 5,
        5, 2, 3, 6, 4, 6, 5, 9,
        6, 5, 5, 5, 4, 4, 5, 5,
        4, 4, 5, 4, 6, 5, 6, 5,
        6, 5, 6, 6, 5, 6, 6, 6,
        6, 6, 4, 4, 4, 6, 6, 4,
        5, 5, 4, 5, 5, 4, 5, 4,
        2, 4, 4, 2, 6, 4, 5, 5,
        5, 4, 5, 5, 5, 5, 6, 4,
        5, 5, 6, 2, 6, 6};
    /**
     * Start x of each glyph inside the strip; the first three glyphs start at 0, 2 and 6.
     */
    static int charOffsets[];
    static Image fontImages[] = new Image[2];
    static int fontIndex = 0;
    static int spaceWidth = 4;
    static int tabWidth = 8;

    static {
        int offset = 0;

        charOffsets = new int[charWidths.length];

        for (int i = 0; i < charWidths.length; i++) {
            charOffsets[i] = offset;
            offset += charWidths[i];
        }

        for (int i = 0; i < 2; i++) {
            try {
                fontImages[i] = Image.createImage("/font_strip.png");
            } catch (Exception e) {
            }
        }
    }

    /* metrics */
    static final int getLineHeight() {
        if ((fontIndex == 0) || (fontIndex == 1)) {
            return 8;
        }
        return 0;
    }

    static final int getCharWidth(char c) {
        // Only codes 33 to 126 use the table, and space and tab use the adjustable widths. Every
        // other character has zero width and draws nothing.
        if ((c > 32) && (c < 127)) {
            return charWidths[c - 33];
        }
        if (c == ' ') {
            return spaceWidth;
        }
        if (c == '\t') {
            return tabWidth;
        }
        return 0;
    }

    static final int getStringWidth(String s) {
        int width = 0;

        for (int i = 0, len = s.length(); i < len; i++) {
            width += getCharWidth(s.charAt(i));
        }
        return width;
    }

    /* string drawing */
    static final void drawAligned(Graphics g, String str, int x, int y, int anchor) {
        int hAlign = 0;
        int vAlign = 0;

        // The flags are tested in order, so the first one present wins; with none, the coordinate
        // stays as given.
        if ((anchor & Graphics.LEFT) != 0) {
            hAlign = 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            hAlign = 2;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            hAlign = 3;
        }

        if ((anchor & Graphics.TOP) != 0) {
            vAlign = 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            vAlign = 2;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            vAlign = 3;
        }

        switch (hAlign) {
            case 2:
                x -= getStringWidth(str);
                break;
            case 3:
                x -= getStringWidth(str) / 2;
                break;
        }
        switch (vAlign) {
            case 2:
                y -= getLineHeight();
                break;
            case 3:
                y -= getLineHeight() / 2;
                break;
        }
        drawString(g, str, x, y);
    }

    static final int drawChar(Graphics g, char c, int x, int y) {
        if ((c > 32) && (c < 127)) {
            // The clip limits drawing to this glyph's cell.
            g.setClip(x, y, charWidths[c - 33], getLineHeight());
            g.drawImage(fontImages[fontIndex], x - charOffsets[c - 33], y, Graphics.LEFT | Graphics.TOP);
            return charWidths[c - 33];
        }
        return getCharWidth(c);
    }

    static final void drawString(Graphics g, String str, int x, int y) {
        int cursorX = x;

        for (int i = 0, len = str.length(); i < len; i++) {
            cursorX += drawChar(g, str.charAt(i), cursorX, y);
        }
        // The clip is reset to a fixed 240 by 320 area, not to the one the caller had.
        g.setClip(0, 0, 240, 320);
    }
}
