/*
 * Shows a text menu screen on a Canvas. wrapText splits a string into lines, and a thread started
 * in the constructor slides a title panel and a body panel in from opposite sides and scrolls the
 * text upward at a key-controlled speed. paint draws the panels, the text, the arrows and a
 * command icon from that shared state. showNotify loads images, resets the slide and scroll and
 * wakes the thread; hideNotify drops the images and stops animation, so the thread goes back to
 * waiting. Key presses set flags that the thread reads, fire the attached commands through the
 * listener and, on the lap screens, step game.currentScreen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas implements Runnable {

    String title;
    /**
     * Starts with five slots; ensureCapacity grows it while wrapText fills it.
     */
    String[] lines = { null, null, null, null, null };
    /**
     * lineCount is the number of wrapped lines, firstLine the index of the top line drawn,
     * lastLine the count saved by wrapText, and visibleEnd the index just after the last line
     * paint drew.
     */
    byte lineCount;
    byte firstLine;
    byte lastLine;
    byte visibleEnd;
    byte baseSpacing = 6;
    /**
     * Vertical distance between text lines, set to 15 in the constructor.
     */
    byte lineStep;

    int width = 128;

    int height = 160;

    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    Command primaryCommand;

    Command secondaryCommand;

    CommandListener commandListener;

    SizzlingCars game;

    Thread thread = null;

    byte bobCounter = 0;

    public boolean bobbing = false;

    /**
     * Subtracted from the text's starting y, so growing it moves the text up; run changes it each
     * frame.
     */
    int scrollOffset = 0;

    boolean active;

    boolean animating = false;

    public boolean keepImages = false;

    boolean paused;

    public Image upArrowImage;

    public Image downArrowImage;

    public Image background = null;

    public Image commandImage;

    public Image rightArrowImage;

    public Image leftArrowImage = null;

    public Image blockImage;

    /**
     * Horizontal shifts of the title panel and the body panel; they start one screen width off
     * each side and run slides both to 0.
     */
    int[] offsets = { width, -width};

    int cellWidth = 8;

    int cellHeight = 8;

    boolean inTransition = false;

    int drawY = 2;

    int anchor = 20;

    int columnX = 0;

    /**
     * Scroll speed that run keeps between -8 and 3.
     */
    byte speed;

    boolean finished = false;

    boolean soundPending = false;

    byte soundTrack;

    int frameCount = 0;

    int margin = 10;

    /**
     * The pressed flags follow the keys; the latched flags stay set after release until run has
     * wound the speed back.
     */
    boolean upPressed;

    boolean downPressed;

    boolean upLatched;

    boolean downLatched;

    public MenuCanvas(SizzlingCars game1, String t) {
        title = t;
        game = game1;
        game1.enableFullScreen(this);
        // 12 + 6 - 3 gives 15 pixels per line.
        lineStep = (byte) (12 + baseSpacing - 3);
        // thread is still null here, so each new canvas starts its own loop, which keeps running
        // while thread refers to it.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public final void setTitle(String t) {
        title = t;
    }

    // Draws one frame of a horizontal image strip
    public final void drawClipped(Graphics g, Image i, int width1, int animFrame, int x, int y, int frame,
            boolean anim) {
        // Clips to one cell that is width1 wide and animFrame + 2 high, then shifts the strip left
        // by frame * width1 so that cell lands at x; width 13 and frame 3 put the strip at x - 39.
        // The clip is then reset to the whole canvas.
        g.setClip(x, y, width1, animFrame + 2);
        g.drawImage(i, x - frame * width1, y, 0);
        g.setClip(0, 0, getWidth(), getHeight());
    }

    public final void paint(Graphics g) {
        try {
            // While inTransition, more text is drawn below the current drawY without clearing the
            // screen; otherwise the whole screen is redrawn starting from drawY = 2.
            if (inTransition) {
                // drawY carries over from the last paint, so each pass starts 25 pixels lower and
                // then steps lineStep - 5 = 10 pixels per line.
                drawY = drawY + 25;
                int i;
                for (i = firstLine; i < lineCount; i++) {
                    BitmapFont.drawAligned(g, lines[i], columnX + 12, drawY, anchor);
                    drawY = drawY + lineStep - 5;
                }

                visibleEnd = (byte) i;
            } else {
                drawY = 2;
                anchor = 20;
                if (background != null) {
                    g.drawImage(background, 0, 0, anchor);
                }
                // Title panel
                g.setColor(38, 142, 1);
                // Three nested rounded rectangles outline the title panel, 15 cells by 2, one cell
                // down; offsets[0] moves it sideways while it slides in.
                g.drawRoundRect(offsets[0] + 1 * cellWidth - 1 - 4, 1 * cellHeight - 1, 15 * cellWidth + 2,
                        2 * cellHeight + 2, 20, 20);
                g.setColor(18, 64, 1);
                g.drawRoundRect(offsets[0] + 1 * cellWidth - 4, 1 * cellHeight, 15 * cellWidth,
                        2 * cellHeight, 2, 2);
                g.setColor(45, 217, 1);
                g.drawRoundRect(offsets[0] + 1 * cellWidth + 1 - 4, 1 * cellHeight + 1, 15 * cellWidth - 2,
                        2 * cellHeight - 2, 2, 2);
                // Tiles blockImage over columns 1 to 15 and rows 1 to 2 at 8 pixels each, less 4
                // to line up with the outline.
                for (int j = 1; j < 3; j++) {
                    for (int l = 1; l < 16; l++) {
                        g.drawImage(blockImage, offsets[0] + l * 8 - 4, j * 8, 0);
                    }
                }
                // Body panel
                g.setColor(38, 142, 1);
                // The body panel is drawn the same way over rows 4 to 17, shifted by offsets[1].
                g.drawRoundRect(offsets[1] + 1 * cellWidth - 1 - 4, 4 * cellHeight - 1, 15 * cellWidth + 2, 14
                        * cellHeight + 2, 20, 20);
                g.setColor(18, 64, 1);
                g.drawRoundRect(offsets[1] + 1 * cellWidth - 4,
                        4 * cellHeight, 15 * cellWidth,
                        14 * cellHeight, 2, 2);
                g.setColor(45, 217, 1);
                g.drawRoundRect(offsets[1] + 1 * cellWidth + 1 - 4, 4 * cellHeight + 1, 15 * cellWidth - 2, 14
                        * cellHeight - 2, 2, 2);
                for (int k = 4; k < 18; k++) {
                    for (int i1 = 1; i1 < 16; i1++) {
                        g.drawImage(blockImage, offsets[1] + i1 * 8 - 4, k * 8,
                                0);
                    }
                }

                g.setFont(font);
                if (title != null) {
                    // Anchor 17 is HCENTER|TOP, so the title is centred at offsets[0] + 64.
                    FontRenderer.drawAligned(g, title, offsets[0] + width / 2,
                            drawY + 7, 17);
                }

                g.setColor(235, 205, 205);
                if (title == "High Scores") {
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    g.setFont(font);
                    g.setColor(217, 232, 0);
                    // Screen 1510 shows one table of five tracks; screens 15110 to 15113 each show
                    // the table for one lap.
                    if (game.currentScreen == 1510) {
                        BitmapFont.drawAligned(g, "Time Achiever", offsets[1] + width / 2, 35, 17);
                        // Rows are 18 pixels apart from y 50: track label, player name, then three
                        // time fields 14 pixels apart.
                        for (int tracks = 0; tracks < 5; tracks++) {
                            BitmapFont.drawAligned(g, "Track " + (tracks + 1), offsets[1] + 8, 50 + tracks
                                    * 18, 20);
                            BitmapFont.drawAligned(g, game.settings.playerNames[tracks], offsets[1] + width / 4
                                    + 11, 50 + tracks * 18, 20);
                            for (int times = 0; times < 3;
                                    times++) {
                                // The first two fields get a trailing colon. A value of 9 or less
                                // is drawn as "0" plus the value 6 pixels to the right, so 7 shows
                                // as 0 and 7:, while 12 is drawn as 12: in one piece.
                                if (times < 2) {
                                    if (game.settings.bestTimes[tracks][0][times] > 9) {
                                        BitmapFont.drawAligned(g, game.settings.bestTimes[tracks][0][times]
                                                + ":", offsets[1] + width * 2 / 3 - 2 + times * 14, 50 + tracks * 18,
                                                20);
                                    } else {
                                        BitmapFont.drawAligned(g, "0", offsets[1] + width * 2 / 3 - 2 + times * 14,
                                                50 + tracks
                                                        * 18,
                                                20);
                                        BitmapFont.drawAligned(g, game.settings.bestTimes[tracks][0][times] + ":",
                                                offsets[1] + width * 2 / 3 + 4 + times * 14, 50
                                                        + tracks * 18, 20);
                                    }
                                } else if (game.settings.bestTimes[tracks][0][times] > 9) {
                                    BitmapFont.drawAligned(g, String.valueOf(game.settings.bestTimes[tracks][0][times]),
                                            offsets[1] + width * 2 / 3 - 2 + times * 14, 50 + tracks * 18, 20);
                                } else {
                                    BitmapFont.drawAligned(g, "0", offsets[1] + width * 2 / 3 - 2 + times * 14,
                                            50 + tracks
                                                    * 18,
                                            20);
                                    BitmapFont.drawAligned(g, game.settings.bestTimes[tracks][0][times] + "",
                                            offsets[1] + width * 2 / 3 + 4 + times * 14, 50 + tracks * 18, 20);
                                }
                            }

                        }

                    } else if (game.currentScreen == 15110 || game.currentScreen == 15111
                            || game.currentScreen == 15112 || game.currentScreen == 15113) {
                        g.drawImage(leftArrowImage, offsets[1] + 2 * cellWidth + 6, 6 * cellHeight - 4, 0);
                        g.drawImage(rightArrowImage, offsets[1] + 12 * cellWidth, 6 * cellHeight - 4, 0);
                        // The last digit of the screen number picks the lap: 15112 gives 2 + 1 =
                        // 3, and each row then reads playerNames and bestTimes at track + 15.
                        int lap = game.currentScreen % 10 + 1;
                        BitmapFont.drawAligned(g, "Quick Race", offsets[1] + width / 2, 35, 17);

                        BitmapFont.drawAligned(g, "Lap " + lap, offsets[1] + width / 2, 45, 17);
                        for (int tracks = 0; tracks < 5; tracks++) {
                            BitmapFont.drawAligned(g, "Track " + (tracks + 1), offsets[1] + 8, 60 + tracks
                                    * 17, 20);
                            BitmapFont.drawAligned(g, game.settings.playerNames[tracks + 5 * lap], offsets[1]
                                    + width / 4 + 11, 60 + tracks * 17, 20);

                            for (int times = 0; times < 3; times++) {
                                if (times < 2) {
                                    if (game.settings.bestTimes[tracks + 5 * lap][0][times] > 9) {
                                        BitmapFont.drawAligned(g, game.settings.bestTimes[tracks + 5
                                                * lap][0][times]
                                                + ":", offsets[1] + width * 2 / 3 - 2 + times * 14, 60 + tracks * 17,
                                                20);
                                    } else {
                                        BitmapFont.drawAligned(g, "0", offsets[1] + width * 2 / 3 - 2 + times * 14,
                                                60 + tracks
                                                        * 17,
                                                20);
                                        BitmapFont.drawAligned(g, game.settings.bestTimes[tracks + 5
                                                        * lap][0][times]
                                                        + ":",
                                                offsets[1] + width * 2 / 3 + 4 + times * 14, 60
                                                        + tracks * 17, 20);
                                    }
                                } else if (game.settings.bestTimes[tracks + 5 * lap][0][times] > 9) {
                                    BitmapFont.drawAligned(g,
                                            String.valueOf(game.settings.bestTimes[tracks + 5 * lap][0][times]),
                                            offsets[1]
                                                    + width * 2 / 3 - 2 + times * 14, 60 + tracks * 17, 20);
                                } else {
                                    BitmapFont.drawAligned(g, "0", offsets[1] + width * 2 / 3 - 2 + times * 14,
                                            60 + tracks
                                                    * 17,
                                            20);
                                    BitmapFont.drawAligned(g,
                                            String.valueOf(game.settings.bestTimes[tracks + 5 * lap][0][times]),
                                            offsets[1] + width * 2 / 3 + 4 + times * 14, 60 + tracks * 17, 20);
                                }
                            }

                        }

                    }
                } else {
                    // A single line is drawn with the system font, centred on x 20 at y 300.
                    if (lineCount == 1) {
                        drawY = 300;
                        g.drawString(lines[0], 20, drawY, 17);
                    } else {
                        // Text starts at 236 - scrollOffset. Lines are drawn only while drawY + 15
                        // stays under height - 10 = 150. With the starting offset of 80, drawY is
                        // 156 and no line shows until the offset passes 101.
                        drawY = drawY + 234;
                        drawY = drawY - scrollOffset;
                        int k1 = firstLine;
                        for (; k1 < lineCount && drawY + lineStep < height - 10; k1++) {
                            BitmapFont.drawAligned(g, lines[k1], 11, drawY, 20);
                            drawY = drawY + lineStep;
                        }

                        // run reads this to set the speed and to decide when to leave the screen.
                        visibleEnd = (byte) k1;
                    }
                    g.setClip(0, 0, width, height);
                    // The down arrow shows while lines remain below. The up arrow shows once more
                    // than seven lines have been reached or the last line is on screen.
                    if (visibleEnd < lineCount) {
                        g.drawImage(downArrowImage, offsets[1] + width - 16, 135, 20);
                    }
                    if (visibleEnd > 7 || visibleEnd == lineCount) {
                        g.drawImage(upArrowImage, offsets[1] + width - 16, 35, 20);
                    }
                }
                g.setColor(0, 255, 0);
                if (primaryCommand != null) {
                    // Draws frame 3 of the command strip in the bottom-left 13 by 12 pixels, but
                    // only when a primary command is attached.
                    drawClipped(g, commandImage, 13, 10, 0, height - 10, 3, true);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void run() {
        try {
            // Each pass does one of three things: plays a pending sound, runs one animation frame
            // and then repaints, or blocks until notified.
            for (Thread current = Thread.currentThread(); current == thread;) {
                if (soundPending) {
                    try {
                        synchronized (this) {
                            // Holding the monitor keeps this from overlapping the synchronized
                            // showNotify, which also plays a track.
                            game.playTrack(soundTrack);
                        }
                    } catch (Exception exception) {
                    }
                    soundPending = false;
                } else if (animating) {
                    // Every third frame bobCounter climbs from 0 to 3. bobbing is then set and it
                    // counts back to 0, where bobbing clears, so it cycles 0 to 3 and back.
                    if (frameCount % 3 == 0) {
                        if (bobCounter < 3 && !bobbing) {
                            bobCounter++;
                        } else if (bobCounter > 0) {
                            bobCounter--;
                            bobbing = true;
                        }
                        if (bobCounter == 0) {
                            bobbing = false;
                        }
                    }
                    // Slide the panels into place
                    if (offsets[0] >= cellWidth) {
                        offsets[0] = offsets[0] - 16;
                    }
                    if (offsets[1] < 0) {
                        offsets[1] = offsets[1] + 16;
                    }
                    if (active) {
                        // speed rises by one per frame up to 3 while up is held. After release the
                        // latch lowers it by one per frame to 0, and then the latch clears.
                        if (upPressed) {
                            if (speed < 3) {
                                speed++;
                            }
                        } else if (speed > 0 && upLatched) {
                            speed--;
                        } else {
                            upLatched = false;
                        }
                        // Once lines have started advancing and firstLine is above 0, holding down
                        // lowers speed to as little as -8. Otherwise, with visibleEnd at 8 or
                        // less, the keys force speed to -2 or 0, and a negative speed with the
                        // down latch set creeps back up by one per frame.
                        if (downPressed && finished && firstLine != 0) {
                            if (speed > -8) {
                                speed--;
                            }
                        } else {
                            if (!downLatched && visibleEnd <= 8 && downPressed) {
                                speed = -2;
                            } else if (!downLatched && visibleEnd <= 8 && !upPressed && !downPressed) {
                                speed = 0;
                            }
                            if (!(speed < 0 && downLatched)) {
                                downLatched = false;
                            } else {
                                speed++;
                            }
                        }
                        // The text moves by 2 + speed each frame: -2 holds it still, 3 moves it 5
                        // pixels. Reaching 200 (lineStep + 185) drops the top line and subtracts
                        // 15, so the rest stay where they were drawn. Falling to 165 while down is
                        // held brings an earlier line back.
                        scrollOffset = scrollOffset + (2 + speed);
                        if (scrollOffset <= lineStep + 150 && firstLine > 0) {
                            if (downPressed) {
                                firstLine--;
                                scrollOffset += lineStep;
                            }
                        } else if (scrollOffset >= lineStep + 185) {
                            finished = true;
                            firstLine++;
                            scrollOffset -= lineStep;
                        }
                        // All text has scrolled past
                        if (lastLine <= visibleEnd - 1) {
                            exitScreen();
                        }
                    }
                    frameCount++;
                    // The 150 ms sleep sets the frame rate, and serviceRepaints waits for paint to
                    // finish before the next frame changes the state.
                    waitFor(150);
                    repaint();
                    serviceRepaints();
                } else {
                    synchronized (this) {
                        // The check is repeated under the lock, so a showNotify that has just set
                        // animating is not missed. The arrow images are released before blocking.
                        if (!animating) {
                            upArrowImage = null;
                            downArrowImage = null;
                            waitFor(0);
                        }
                    }
                }
            }

        } catch (Exception ameW) {
            ameW.printStackTrace();
        }
    }

    // 0 waits until notified, -1 notifies, anything else waits that many milliseconds
    public final void waitFor(int millis) {
        // Every case holds the monitor of this, as wait and notify require; an interruption is
        // printed and the call returns.
        try {
            synchronized (this) {
                if (millis == 0) {
                    wait();
                } else if (millis == -1) {
                    notify();
                } else {
                    wait(millis);
                }
            }
        } catch (Exception amew) {
            amew.printStackTrace();
        }
    }

    public final void exitScreen() {
        // With keepImages set, the screen stays up, drops only the background and clears the flag.
        // Otherwise the game shows currentScreen / 10, so 1510 leads to 151.
        if (keepImages) {
            background = null;
            System.gc();
            animating = false;
            keepImages = false;
        } else {
            animating = false;
            game.showScreen(game.currentScreen / 10);
        }
    }

    public final void removeCommand(Command c) {
        // Matches by identity; any other command is ignored.
        if (c == primaryCommand) {
            primaryCommand = null;
        } else if (c == secondaryCommand) {
            secondaryCommand = null;
        }
    }

    public final void addCommand(Command cmd) {
        int cmdtype = cmd.getCommandType();
        // BACK, CANCEL and EXIT commands take the secondary slot and every other type takes the
        // primary slot, each replacing the one before; keyPressed fires these slots for two
        // specific key codes.
        if (cmdtype == Command.BACK || cmdtype == Command.CANCEL || cmdtype == Command.EXIT) {
            secondaryCommand = cmd;
        } else {
            primaryCommand = cmd;
        }
    }

    public final void setCommandListener(CommandListener listener) {
        commandListener = listener;
    }

    public final void wrapText(String str) {
        
        int words = 0;
        
        // width1 is 128 - 8 - 10 = 110, and lines break once they pass width1 - 30 = 80 pixels.
        // words marks where the pending segment starts, widthCount holds that segment's width, and
        // firstWordWidth holds the width of the text already placed on the line.
        int width1 = width - 8 - margin;

        
        firstLine = 0;
        lineCount = 0;
        lines[lineCount] = "";
        int firstWordWidth = 0;
        int widthCount = 0;
        // The extra space makes the loop place the last word through the space branch.
        str = str + " ";
        boolean foundWord = false;
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // The width is added before the character is classified, so the break test below
            // includes char i.
            widthCount += BitmapFont.getCharWidth(chars[i]);
            
            if (chars[i] == '\r' || chars[i] == '\n') {
                lines[lineCount] += new String(chars, words, i - words);
                lineCount++;
                ensureCapacity(lineCount);
                lines[lineCount] = "";
                firstWordWidth = 0;
                widthCount = 0;
                words = i + 1;
                
            }
            else if (chars[i] == ' ') {
                // A space places the segment and the space on the current line and records that
                // the line now has a word to break after.
                lines[lineCount] += (new String(chars, words, i - words)) + " ";
                widthCount = 0;
                firstWordWidth = BitmapFont.getStringWidth(lines[lineCount]);
                words = i + 1;
                foundWord = true;
            }
            // Line is full: break at the last word, or mid-word if it has none
            else if (widthCount + firstWordWidth > width1 - 30) {
                // If the line already has a word, the partial word moves to a new line; if not,
                // the overlong word is cut here. Either way char i starts the next segment with
                // its width already counted.
                if (foundWord == true) {
                    lineCount++;
                    ensureCapacity(lineCount);
                    lines[lineCount] = new String(chars, words, i - words);
                    foundWord = false;
                } else {
                    lines[lineCount] += new String(chars, words, i - words);
                    lineCount++;
                    ensureCapacity(lineCount);
                    lines[lineCount] = "";
                }
                widthCount = BitmapFont.getCharWidth(chars[i]);
                firstWordWidth = BitmapFont.getStringWidth(lines[lineCount]);
                words = i;
            }
        }

        // Turns the last index into a count, so "Hi" gives lineCount 1, which paint shows as a
        // single line.
        lineCount++;
        ensureCapacity(lineCount);
        lastLine = lineCount;
    }

    // Grows the line array by five when the given index reaches its end
    public final void ensureCapacity(int count) {
        // Grows only when count equals the length exactly, so callers call it after each single
        // increment and before writing lines[count]; 5 slots become 10, then 15.
        if (count == lines.length) {
            String res[] = new String[lines.length + 5];
            System.arraycopy(lines, 0, res, 0, lines.length);
            lines = null;
            lines = res;
            System.gc();
        }
    }

    public final void keyReleased(int key) {
        // Any release clears both pressed flags. The latches stay set so run can wind the speed
        // down.
        upPressed = false;
        downPressed = false;
    }

    public final void keyPressed(int key) {
        if (key == -2) {
            upPressed = true;
            upLatched = true;
        }
        if (key == -1) {
            downPressed = true;
            downLatched = true;
        }

        // Commands and lap stepping are handled only while not paused, except on the high-scores
        // screen.
        if (!paused || title == "High Scores") {
            if (key == -6) {
                if (primaryCommand != null && commandListener != null) {
                    commandListener.commandAction(primaryCommand, this);
                    // Clearing animating sends run back to waiting after the command fires.
                    animating = false;
                }
            } else if (key == -7) {
                if (secondaryCommand != null && commandListener != null) {
                    game.playTrack(5);
                    commandListener.commandAction(secondaryCommand, this);
                    animating = false;
                }
            }
            // Left and right step through screens 15110 to 15113 and wrap around: left from 15110
            // gives 15113, and right from 15113 gives 15110.
            if (game.currentScreen >= 15110 && game.currentScreen <= 15113) {
                switch (getGameAction(key)) {
                case Canvas.LEFT:
                    game.currentScreen = game.currentScreen - 1;
                    if (game.currentScreen < 15110) {
                        game.currentScreen = 15113;
                    }
                    repaint();
                    break;
                case Canvas.RIGHT:

                    game.currentScreen = game.currentScreen + 1;
                    if (game.currentScreen > 15113) {
                        game.currentScreen = 15110;
                    }
                    repaint();
                    break;
                }
            }
        }

        repaint();
    }

    public final synchronized void showNotify() {
        try {
            game.playTrack(5);
            // A failed load leaves that image null, and loading stops at the first failure.
            background = Image.createImage("/menu.jpg");
            upArrowImage = Image.createImage("/uparrow.png");
            downArrowImage = Image.createImage("/downarrow.png");
            blockImage = Image.createImage("/block.png");
            commandImage = Image.createImage("/command.png");
            rightArrowImage = Image.createImage("/rightarrow.png");
            leftArrowImage = Image.createImage("/leftarrow.png");
        } catch (Exception ex) {
        }

        upPressed = false;

        downPressed = false;
        // Puts both panels back off-screen and the scroll back at 80, and sets animating before
        // notify so that run's idle check sees it.
        offsets[0] = width;
        offsets[1] = -width;
        scrollOffset = 80;
        visibleEnd = 0;
        animating = true;
        synchronized (this) {
            notify();
        }
        active = true;
        paused = false;

    }

    public final void hideNotify() {
        // Stops the animation and drops every image so it can be collected; run then sees
        // animating false and waits. finished is reset so the next showing starts the speed rules
        // afresh.
        game.stopSounds();
        paused = true;
        animating = false;
        active = false;
        blockImage = null;
        upArrowImage = null;
        downArrowImage = null;
        background = null;
        commandImage = null;
        rightArrowImage = null;
        leftArrowImage = null;
        finished = false;
        System.gc();
    }
}
