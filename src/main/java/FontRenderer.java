import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font renderer.
 */
public final class FontRenderer {

    // Character widths (starting from '!' = 33)
    static byte[] charWidths = new byte[]
    {
        5,7,10,9,15,10,4,7,  //!"#$%&'(
        7,9,10,4,6,4,8,9,    //)*+,-./0
        9,9,9,9,9,9,9,9,    //12345678
        9,5,5,10,10,10,7,12, //9:;<=>?@
        9,9,9,10,8,8,10,10,  //ABCDEFGH
        6,7,9,8,11,10,11,9,  //IJKLMNOP
        11,9,9,8,10,9,14,9,  //QRSTUVWX
        10,8,6,8,6,10,9,9,   //YZ[\]^_`
        8,8,7,8,8,5,8,8,     //abcdefgh
        4,5,8,4,12,8,8,8,    //ijklmnop
        8,6,7,5,8,8,12,8,    //qrstuvwx
        8,7,9,6,9,10         //yz{|}~
    };

    // Image strip
    static Image fontImage;

    // String formatting
    static int mode =0;
    static int spaceWidth=4,tabWidth=8;

    // Character offsets
    static int[] charOffsets;

    // Class init
    static {

        // Init char offsets
        charOffsets = new int[charWidths.length];
        // Prefix sums of the widths give each glyph's x position in the strip. For example, '!'
        // starts at 0, '"' at 5 and '#' at 12.
        int offset=0;
        for (int i=0; i<charWidths.length; i++) {
            charOffsets[i] = offset;
            offset += charWidths[i];
        }

        // Load font strip
        try   {
            // If loading fails, the exception is swallowed and fontImage stays null.
            fontImage = Image.createImage("/font_strip11.png");
        }
        catch(Exception ex)   {
        }
    }

    // Line height
    static final int lineHeight() {

        // Only modes 0 and 1 have a 15 px line. Any other mode gives 0, so BOTTOM and VCENTER then
        // shift nothing.
        return ((mode==0||mode==1)? 15 : 0);
    }


    // Character width
    static final int charWidth(final char c) {

        // Codes 33..126 map to table indices 0..93, which is exactly the 94 entries. Anything else
        // except space and tab is 0 wide.
        if (c==' ')        // Space
            return spaceWidth;
        else if (c==('\t'))      // Tab
            return tabWidth;
        else if (c>' ' && c<(127))    // Visible
            return charWidths[c-33];
        else
            return 0;      // Special
    }

    static final int stringWidth(final String string) {

        int width = 0;
        int len = string.length();
        for (int i=0; i<len; i++)
            width += charWidth(string.charAt(i));
        return width;
    }

    // String drawing (alignment)
    static final void drawAligned(final Graphics g, final String string, int x, int y, final int anchor) {

        int vertAlign=0;
        int horizAlign=0;

        // Only one horizontal and one vertical flag is used, in the order LEFT, RIGHT, HCENTER and
        // TOP, BOTTOM, VCENTER.
        if((anchor&Graphics.LEFT)!=0) horizAlign = 1;
        else if((anchor&Graphics.RIGHT)!=0) horizAlign = 2;
        else if((anchor&(Graphics.HCENTER))!=0) horizAlign = 3;

        if((anchor&Graphics.TOP)!=0) vertAlign = 1;
        else if((anchor&Graphics.BOTTOM)!=0) vertAlign = 2;
        else if((anchor&Graphics.VCENTER)!=0) vertAlign = 3;

        switch(horizAlign) {

            case 2:
                x-=stringWidth(string);
            break;

            case 3:
                // HCENTER shifts left by half the width. For example, a 30 px string starts 15 px
                // left of x.
                x-=(stringWidth(string)/2);
            break;

            default:
            break;
        }

        switch(vertAlign) {

            case 2:
                y-=lineHeight();
            break;

            case 3:
                y-=(lineHeight()/2);
            break;

            default:
            break;
        }

        drawText(g, string, x, y);
    }

    /**
     * Draws a string
     *
     * @param g The Graphics
     * @param str Text to draw
     * @param x X Location
     * @param y Y location
     */
    public static final void drawText(Graphics g, String str, int x, int y) {

        int sx = x;
        int len = str.length();
        for (int i=0; i<len; i++)
            sx += drawChar(g, str.charAt(i), sx, y);
        // The clip is reset to a fixed 240x320 area, not to the canvas size.
        g.setClip(0,0,240,320);
    }

    // Character drawing
    static final int drawChar(final Graphics g, final char c, final int screenX, final int screenY) {

        // Visible character: clip to its cell in the strip
        if (c>' ' && c<(127))   {

            // Clipping to the glyph cell and drawing the whole strip shifted left by the glyph's
            // offset shows just that glyph. Anchor 20 is TOP|LEFT.
            g.setClip(screenX, screenY, charWidths[c-33], lineHeight());
            g.drawImage(fontImage, screenX-charOffsets[c-33], screenY, 20);
            return charWidths[c-33];
        }

        // Special characters
        else
            return charWidth(c);
    }
}
