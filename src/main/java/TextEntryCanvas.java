/*
 * A one-line multi-tap text field. handleKey turns keypad codes into letter groups, and insertKey
 * either starts a new character or cycles the one under the cursor while the same key repeats.
 * cursorIndex marks the character under the cursor, with -1 meaning before the first. viewStart
 * and viewEnd mark the slice that fits, and updateView and moveCursor keep it in step after each
 * edit. Fitting is measured with the system font, but cursorX, cursorWidth and the drawn text use
 * BitmapFont.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextEntryCanvas extends Canvas {

    int x;
    int y;
    int width;
    int height;
    StringBuffer text;
    /**
     * Capacity; once it is reached, a new key overwrites the character under the cursor instead of
     * adding one.
     */
    int maxSize = 0;
    int margin = 5;
    int cursorIndex = -1;
    int cursorX;
    /**
     * viewStart is the first shown index and viewEnd the last, inclusive; visibleText caches that
     * slice.
     */
    int viewStart = 0;
    int viewEnd = -1;
    int cursorWidth = 1;
    String visibleText = "";
    /**
     * Multi-tap state: the key that made the current character and the presses since. A lastKey of
     * -1 means the next key starts a new character.
     */
    int lastKey = -1;
    int keyRepeatCount = -1;
    /**
     * Set by any left or right move; afterwards new characters are inserted at the cursor.
     */
    boolean navigated = false;
    long lastKeyTime = 0L;
    // 0 text, 1 chars, 2 integer, 3 decimal
    int inputMode = 0;
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    boolean cursorBlinkOn = true;

    public TextEntryCanvas(int xPos, int yPos, int canvasWidth, int canvasHeight, int maxLength, int mode) {
        x = xPos;
        y = yPos;
        width = canvasWidth;
        height = canvasHeight;
        maxSize = maxLength;
        cursorX = x + 1;
        text = new StringBuffer(maxSize);
        inputMode = mode;
    }

    /* properties */
    final int getAvailableWidth() {
        // Field width less a 1-pixel border on each side, one more pixel and the margin; a
        // 100-pixel field leaves 92.
        return width - 2 - 1 - margin;
    }

    final String getText() {
        if (text.toString().length() == 0) {
            text.append("");
        }
        return text.toString();
    }

    /* key handling */
    final void updateView() {
        // The first loop shrinks the window until it fits. If the window ends at the cursor it
        // drops from the left; otherwise it drops from the right and pulls the cursor back if it
        // falls outside. The second loop grows viewEnd while the next character still fits.
        int strgWidth = font.stringWidth(getVisibleSubstring(viewStart, viewEnd));

        while (strgWidth >= getAvailableWidth()) {
            if (viewEnd == cursorIndex) {
                viewStart++;
            } else {
                viewEnd--;

                if (cursorIndex > viewEnd) {
                    cursorIndex--;
                }
            }

            strgWidth = font.stringWidth(getVisibleSubstring(viewStart, viewEnd));
        }

        while (viewEnd < text.length() - 1) {
            if (strgWidth + font.charWidth(text.charAt(viewEnd + 1)) <= getAvailableWidth()) {
                strgWidth += font.charWidth(text.charAt(viewEnd + 1));
                viewEnd++;
            } else {
                break;
            }
        }
    }

    final void deleteChar() {
        // The cursor steps back onto the previous character, and any window edge that pointed at
        // the removed index steps back too.
        if ((text.length() > 0) && (cursorIndex >= 0)) {
            text.deleteCharAt(cursorIndex);

            if (viewEnd == cursorIndex) {
                viewEnd--;
            }

            if (viewStart == cursorIndex) {
                viewStart--;
            }

            cursorIndex--;
            lastKey = -1;
            keyRepeatCount = 0;
            visibleText = getVisibleSubstring(viewStart, viewEnd + 1);

            // At -1 the cursor is a 1-pixel mark at the left edge; otherwise it spans the
            // character now under it.
            if (cursorIndex == -1) {
                cursorWidth = 1;
                cursorX = x + 1;
            } else {
                cursorWidth = BitmapFont.getCharWidth(text.charAt(cursorIndex));
                cursorX = 2 + x + BitmapFont.getStringWidth(getVisibleSubstring(viewStart, cursorIndex));
            }
            updateView();
        }
    }

    final char toUpper(char c) {
        if ((c >= 'a') && (c <= 'z')) {
            // Only ASCII a to z change, by the distance of 32 between cases; everything else
            // passes through, including the FFFF fillers.
            return (char) (c - 32);
        } else {
            return c;
        }
    }

    /**
     * Empties the text and returns the cursor and window to the start. lastKeyTime is set to now.
     */
    final void reset() {
        text = new StringBuffer(maxSize);
        lastKeyTime = System.currentTimeMillis();
        lastKey = -1;
        navigated = false;
        cursorIndex = -1;
        viewStart = 0;
        cursorX = x + 1;
        viewEnd = -1;
        cursorWidth = 1;
        visibleText = "";
    }

    final void pressKey(int key, int repeat, char char1, char char2, char char3, char char4, char char5) {
        insertKey(key, repeat, toUpper(char1), toUpper(char2), toUpper(char3), toUpper(char4), toUpper(char5));
    }

    final void insertKey(int key, int repeat, char char1, char char2, char char3, char char4, char char5) {
        lastKeyTime = System.currentTimeMillis();

        // Mode 1 drops the last choice when there are several, so key 2 cycles A, B, C without the
        // digit. Modes 2 and 3 take the key's digit, or '.' for pound, with no cycling. Mode 2
        // rejects pound and mode 3 allows only one '.'.
        if (inputMode == 1) {
            if (repeat > 1) {
                repeat--;
            }
        } else if ((inputMode == 2) || (inputMode == 3)) {
            char1 = keyToChar(key);
            repeat = 1;
            lastKey = -1;

            if ((inputMode == 2) && (key == Canvas.KEY_POUND)) {
                return;
            }
            if ((key == Canvas.KEY_POUND) && (text.toString().indexOf(".") != -1)) {
                return;
            }
        }

        // With room and a key different from lastKey, a new character starts. The cursor advances,
        // and the character is inserted, appended at the end or written over the cell under the
        // cursor.
        if ((text.length() < maxSize) && (lastKey != key)) {
            lastKey = key;
            keyRepeatCount = 0;
            moveCursor(1);

            if (navigated || (cursorIndex < viewEnd)) {
                text.insert(cursorIndex, char1);
                viewEnd++;
                updateView();
            }

            if (cursorIndex >= text.length()) {
                text.append(char1);
            } else {
                text.setCharAt(cursorIndex, char1);
            }

        } else {
            if ((text.length() >= maxSize) && (lastKey != key)) {
                lastKey = key;
                keyRepeatCount = 0;
            }

            // On a repeated key, keyRepeatCount (incremented by handleKey after each key) picks
            // the choice. Pressing 2 quickly gives A, then B, C and 2 for counts 0 to 3, and a
            // fifth press wraps to A.
            if ((inputMode == 0) || (inputMode == 1)) {
                if (keyRepeatCount % repeat == 0) {
                    text.setCharAt(cursorIndex, char1);
                } else if (keyRepeatCount % repeat == 1) {
                    text.setCharAt(cursorIndex, char2);
                } else if (keyRepeatCount % repeat == 2) {
                    text.setCharAt(cursorIndex, char3);
                } else if (keyRepeatCount % repeat == 3) {
                    text.setCharAt(cursorIndex, char4);
                } else if (keyRepeatCount % repeat == 4) {
                    text.setCharAt(cursorIndex, char5);
                }
            }

            // A wider character may have been swapped in, so the window is trimmed from the right
            // until it fits.
            while (font.stringWidth(getVisibleSubstring(viewStart, viewEnd)) >= getAvailableWidth()) {
                viewEnd--;

                if (cursorIndex > viewEnd) {
                    cursorIndex--;
                }
            }
            updateView();
        }

        if (text.length() > 0) {
            visibleText = getVisibleSubstring(viewStart, viewEnd + 1);
        }

        // The cursor starts 2 pixels inside the field, plus the BitmapFont width of the visible
        // text before it.
        cursorX = 2 + x + BitmapFont.getStringWidth(getVisibleSubstring(viewStart, cursorIndex));
        cursorWidth = BitmapFont.getCharWidth(text.charAt(cursorIndex));
    }

    final void moveCursor(int dir) {
        if (dir > 0) {
            cursorIndex++;

            // Moving past the window's end extends it, then drops characters from the left until
            // the shown part fits.
            if (cursorIndex > viewEnd) {
                viewEnd++;

                while (font.stringWidth(getVisibleSubstring(viewStart, viewEnd)) >= getAvailableWidth()) {
                    viewStart++;
                }
            }
        } else if (dir < 0) {
            cursorIndex--;

            if (cursorIndex < viewStart) {
                viewStart--;
            }

            updateView();
        }
    }

    final boolean tryMoveCursor(int dir) {
        if (dir > 0) {
            // Right moves only onto an existing character. Left from index 0 parks the cursor at
            // -1 and resets multi-tap, but reports no move.
            if (cursorIndex < text.length() - 1) {
                moveCursor(1);
                return true;
            }
        } else {
            if (cursorIndex > 0) {
                moveCursor(-1);
                return true;
            }
            if (cursorIndex == 0) {
                lastKey = -1;
                keyRepeatCount = 0;
                cursorIndex = -1;
            }
        }

        return false;
    }

    final String getVisibleSubstring(int start, int end) {
        // Both ends are clamped into the buffer, but start is not checked against end, so callers
        // must keep start no greater than the clamped end.
        if (start < 0) {
            start = 0;
        }
        if (end < 0) {
            end = 0;
        }
        if (end > text.length()) {
            end = text.length();
        }
        return text.toString().substring(start, end);
    }

    final char keyToChar(int nr) {
        if (nr == Canvas.KEY_POUND) {
            return '.';
        }
        // KEY_NUM0 to KEY_NUM9 equal the codes of '0' to '9', so this yields the key's digit;
        // KEY_NUM5 gives 53 - 48 + 48, which is '5'.
        return (char) (nr - '0' + 48);
    }

    public final boolean handleKey(int key) {
        boolean isKeyHandled = true;
        try {
            switch (key) {
                case Canvas.KEY_NUM0:
                    // Each key passes its cycle length and up to five choices. The FFFF slots are
                    // never reached because the count is taken modulo the length.
                    pressKey(Canvas.KEY_NUM0, 2, ' ', '0', '\uFFFF', '\uFFFF', '\uFFFF');
                    break;
                case Canvas.KEY_NUM1:
                    pressKey(Canvas.KEY_NUM1, 2, '.', '1', '\uFFFF', '\uFFFF', '\uFFFF');
                    break;
                case Canvas.KEY_NUM2:
                    pressKey(Canvas.KEY_NUM2, 4, 'a', 'b', 'c', '2', '\uFFFF');
                    break;
                case Canvas.KEY_NUM3:
                    pressKey(Canvas.KEY_NUM3, 4, 'd', 'e', 'f', '3', '\uFFFF');
                    break;
                case Canvas.KEY_NUM4:
                    pressKey(Canvas.KEY_NUM4, 4, 'g', 'h', 'i', '4', '\uFFFF');
                    break;
                case Canvas.KEY_NUM5:
                    pressKey(Canvas.KEY_NUM5, 4, 'j', 'k', 'l', '5', '\uFFFF');
                    break;
                case Canvas.KEY_NUM6:
                    pressKey(Canvas.KEY_NUM6, 4, 'm', 'n', 'o', '6', '\uFFFF');
                    break;
                case Canvas.KEY_NUM7:
                    pressKey(Canvas.KEY_NUM7, 5, 'p', 'q', 'r', 's', '7');
                    break;
                case Canvas.KEY_NUM8:
                    pressKey(Canvas.KEY_NUM8, 4, 't', 'u', 'v', '8', '\uFFFF');
                    break;
                case Canvas.KEY_NUM9:
                    pressKey(Canvas.KEY_NUM9, 5, 'w', 'x', 'y', 'z', '9');
                    break;
                case Canvas.KEY_POUND:
                    pressKey(Canvas.KEY_POUND, 1, '.', '\uFFFF', '\uFFFF', '\uFFFF', '\uFFFF');
                    break;
                case -7:
                    deleteChar();
                    break;

                default:
                    if (getGameAction(key) == Canvas.LEFT) {
                        if (tryMoveCursor(-1)) {
                            navigated = true;
                            visibleText = getVisibleSubstring(viewStart, viewEnd + 1);
                            cursorX = x + 2 + BitmapFont.getStringWidth(getVisibleSubstring(viewStart, cursorIndex));
                            cursorWidth = BitmapFont.getCharWidth(text.charAt(cursorIndex));
                        }
                    } else if (getGameAction(key) == Canvas.RIGHT) {
                        if (tryMoveCursor(1)) {
                            navigated = true;
                            visibleText = getVisibleSubstring(viewStart, viewEnd + 1);
                            cursorX = 2 + x + BitmapFont.getStringWidth(getVisibleSubstring(viewStart, cursorIndex));
                            cursorWidth = BitmapFont.getCharWidth(text.charAt(cursorIndex));
                        }
                    } else {
                        isKeyHandled = false;
                    }

            }
            // Every key is counted, including navigation and unhandled keys. Exceptions are
            // swallowed, and a key that matched a case still reports as handled.
            keyRepeatCount++;
        } catch (Exception exception) {
        }
        return isKeyHandled;
    }

    /* graphics */
    public final void paint(Graphics g) {
        g.setFont(font);
        try {
            g.setColor(0, 255, 0);
            int base = y + height - 4;
            int inc = 0;
            // For a second after a key, a box around the current character shows it can still be
            // cycled. After that, a line cursor blinks just after the character, or at the left
            // edge when cursorIndex is -1, toggling on each paint.
            if (System.currentTimeMillis() - lastKeyTime <= 1000L) {

                g.drawRect(cursorX + 3, base - 10, cursorWidth, 11);
            } else {
                if (cursorIndex > -1) {
                    if (cursorBlinkOn) {

                        g.drawLine(cursorX + cursorWidth + 3, base - 10, cursorX + cursorWidth + 3, base);
                        cursorBlinkOn = false;
                    } else {
                        cursorBlinkOn = true;
                    }
                } else if (cursorBlinkOn) {

                    g.drawLine(x + 1 + 3, base - 10, x + 1 + 3, base);
                    cursorBlinkOn = false;

                } else {
                    cursorBlinkOn = true;
                }
                // Once the second has passed, the next press of the same key starts a new
                // character.
                lastKey = -1;
            }


            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // Text is bottom-aligned on base, 4 pixels above the field's bottom edge.
            BitmapFont.drawAligned(g, visibleText, x + 2 + 3, base, Graphics.BOTTOM | Graphics.LEFT);
        } catch (Exception exception) {
        }
    }
}
