/*
 * Runs the opening screens on a full-screen canvas: a logo splash, then a sound On/Off menu, then
 * a "Press any key" picture, after which any key hands control to game.showMenu(). A background
 * thread handles timing: it moves the splash on to the menu, blinks the current sound choice and
 * restarts the welcome track while waiting. It shares menuVisible, waitingForKey and soundMuted
 * with paint and keyPressed. The thread parks while the canvas is hidden, and showNotify wakes it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

final class MainMenuCanvas extends Canvas implements Runnable {

    private SizzlingCars game;
    /**
     * Set once the sound choice is confirmed; while true the front picture shows and the next key
     * leaves this screen.
     */
    boolean waitingForKey;
    /**
     * The run loop keeps going only while this field still refers to the running thread.
     */
    Thread thread = new Thread(this);
    Command firstCommand;
    Command secondCommand;
    CommandListener commandListener;
    boolean shown = false;
    boolean menuVisible = false;
    boolean soundMuted;
    /**
     * When set, the run loop refreshes game.menuScreen instead of repainting this canvas.
     */
    boolean actionPending = false;
    /**
     * Fixed layout size used for some coordinates, while other coordinates use getWidth() and
     * getHeight().
     */
    int height = 160;
    int width = 128;
    int cellWidth = 8;
    int cellHeight = 8;
    /**
     * Menu box position and size in 8-pixel cells, so it spans x 24 to 104 and y 48 to 104.
     */
    int menuLeft = 3;
    int menuTop = 6;
    int menuColumns = 10;
    int menuRows = 7;
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Image blockImage;
    Image commandImage;
    /**
     * Advanced every 200 ms while the menu is up; its parity makes the current sound choice blink.
     */
    int blinkCounter = 0;
    int galleryIndex = 1;
    Image frontImage;
    Image logoImage;
    int sleepMillis = 100;
    /**
     * The first splash pass sets this and the second shows the menu.
     */
    boolean introTimerStarted = false;

    public MainMenuCanvas(SizzlingCars sizzlingCars) {
        game = sizzlingCars;
        game.enableFullScreen(this);

        // Images are loaded only here; a failed load leaves a field null, and paint then falls
        // back to its text line.
        try {
            blockImage = Image.createImage("/block.png");
            commandImage = Image.createImage("/command.png");
            frontImage = Image.createImage("/front.jpg");
            logoImage = Image.createImage("/astutelogo.jpg");
        } catch (Exception e) {
        }
    }

    /* commands */
    public final void removeCommand(Command command) {
        // Only an exact match clears a slot; other commands are ignored. These overrides keep
        // commands in fields without calling Canvas, so keyPressed fires them itself.
        if (command == firstCommand) {
            firstCommand = null;
            return;
        }
        if (command == secondCommand) {
            secondCommand = null;
            return;
        }
    }

    public final void addCommand(Command command) {
        int commandType = command.getCommandType();
        // BACK, CANCEL and EXIT fill the slot fired by key code -7 on screen 17. Every other type
        // replaces the slot fired by -6.
        if (commandType == Command.BACK
                || commandType == Command.CANCEL
                || commandType == Command.EXIT) {
            secondCommand = command;
            return;
        }
        firstCommand = command;
    }

    public final void setCommandListener(CommandListener commandListener) {
        this.commandListener = commandListener;
    }

    /* application events */
    public final void showNotify() {
        // The saved sound setting is reloaded each time the canvas appears.
        soundMuted = game.settings.soundMuted;

        if (!shown) {
            // The thread is started once; later showings only wake it.
            if (!thread.isAlive()) {
                thread.start();
            }
        }

        shown = true;
        // Wakes the run loop if it is parked in waitMillis(0).
        waitMillis(-1);
    }

    public final void hideNotify() {
        // On screen 0 nothing is released. Otherwise it drops the images, stops sounds and clears
        // shown, so the loop parks until the next showNotify.
        if (game.currentScreen == 0) {
            return;

        } else {
            blockImage = null;
            commandImage = null;
            frontImage = null;
            logoImage = null;
            game.stopSounds();

            shown = false;
            System.gc();
        }
    }

    /* thread run */
    public final void run() {
        Thread currentThread = Thread.currentThread();

        while (currentThread == thread) {
            try {
                if (shown) {
                    if (game.currentScreen == 0) {
                        // Screen 0 has three timed phases. While waiting for a key, track 1
                        // restarts whenever the welcome player is not playing. While the menu is
                        // up, the blink advances every 200 ms. Before that, the first splash pass
                        // sets introTimerStarted and sleeps 1000 ms and the second turns the menu
                        // on, so the logo shows for about one second.
                        if (game.welcomePlayer.getState() != Player.STARTED && waitingForKey) {
                            game.playTrack(1);
                            sleepMillis = 100;
                        } else if (menuVisible && !waitingForKey) {
                            blinkCounter++;
                            sleepMillis = 200;
                        } else if (!waitingForKey) {
                            sleepMillis = 1000;
                            if (introTimerStarted) {
                                menuVisible = true;
                                sleepMillis = 100;
                            }
                            introTimerStarted = true;

                        }

                    }
                    if (actionPending) {
                        sleepMillis = 100;
                        game.menuScreen.refreshScreen();
                    } else {
                        repaint();
                    }
                    waitMillis(sleepMillis);

                } else {
                    // Hidden: blocks until showNotify calls waitMillis(-1).
                    waitMillis(0);
                }

            } catch (Exception e) {
            }
        }
    }

    /* thread wait: 0 waits until notified, -1 notifies, anything else waits that many milliseconds */
    public final void waitMillis(int millis) {
        // Both wait and notify need this object's monitor, hence the synchronized block. An
        // interrupt is printed and the call returns early.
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
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /* graphics */
    public final void paint(Graphics graphics) {
        try {
            // regular game screens
            if (game.currentScreen == 0) {
                // Front picture with a framed prompt strip near the bottom of the fixed 160-pixel
                // height.
                if (waitingForKey) {
                    graphics.drawImage(frontImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    graphics.setFont(font);
                    graphics.setColor(0, 200, 255);

                    graphics.drawRect(1, height - 12, width - 3, 10);
                    graphics.setColor(0, 139, 248);
                    BitmapFont.drawAligned(graphics, "Press any key to continue", getWidth() / 2, getHeight() - 3, Graphics.BOTTOM | Graphics.HCENTER);
                } else if (menuVisible) {

                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, getWidth(), getHeight());
                    graphics.setColor(38, 142, 1);
                    // Three nested rounded outlines, one pixel apart, frame the menu box.
                    graphics.drawRoundRect(menuLeft * cellWidth - 1, menuTop * cellHeight - 1, menuColumns * cellWidth + 2, menuRows * cellHeight + 2, 20, 20);
                    graphics.setColor(18, 64, 1);
                    graphics.drawRoundRect(menuLeft * cellWidth, menuTop * cellHeight, menuColumns * cellWidth, menuRows * cellHeight, 2, 2);
                    graphics.setColor(45, 217, 1);
                    graphics.drawRoundRect(menuLeft * cellWidth + 1, menuTop * cellHeight + 1, menuColumns * cellWidth - 2, menuRows * cellHeight - 2, 15, 15);

                    // Tiles the box with 70 blocks, 10 columns by 7 rows.
                    for (int i = menuTop; i < menuTop + menuRows; i++) {
                        for (int j = menuLeft; j < menuLeft + menuColumns; j++) {
                            graphics.drawImage(blockImage, j * 8, i * 8, 0);
                        }
                    }

                    graphics.setColor(45, 217, 1);
                    // Rows line up with cells: the first divider sits at y 56, "Sound" at 59, the
                    // second divider at 74, "On" at 78 and "Off" at 90.
                    graphics.drawLine((menuLeft + 1) * cellWidth, menuTop * cellHeight + 8, (menuLeft + menuColumns - 1) * cellWidth, menuTop * cellHeight + 8);
                    FontRenderer.drawAligned(graphics, "Sound", width / 2, (menuTop + 1) * cellHeight + 3, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawLine((menuLeft + 1) * cellWidth, (menuTop + 3) * cellHeight + 2, (menuLeft + menuColumns - 1) * cellWidth, (menuTop + 3) * cellHeight + 2);

                    // The option matching the current setting is drawn only on even blinkCounter
                    // values, so it flashes while the other stays steady.
                    if (!soundMuted) {
                        if (blinkCounter % 2 == 0) {
                            BitmapFont.drawAligned(graphics, "On", width / 2, (menuTop + 3) * cellHeight + 6, Graphics.TOP | Graphics.HCENTER);
                        }
                        BitmapFont.drawAligned(graphics, "Off", width / 2, (menuTop + 4) * cellHeight + 10, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        BitmapFont.drawAligned(graphics, "On", width / 2, (menuTop + 3) * cellHeight + 6, Graphics.TOP | Graphics.HCENTER);
                        if (blinkCounter % 2 == 0) {
                            BitmapFont.drawAligned(graphics, "Off", width / 2, (menuTop + 4) * cellHeight + 10, Graphics.TOP | Graphics.HCENTER);
                        }
                    }


                    /* command */
                    drawClippedImage(graphics, commandImage, 13, 10, 0, height - 10, 0, true);

                } else {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, getWidth(), getHeight());
                    graphics.drawImage(logoImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        } catch (Exception exception) {
            // Any exception while painting, such as a null image, falls back to this plain text
            // line.
            graphics.drawString("This is splash Screen", 0, getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /* draws one frame of a horizontal image strip */
    public final void drawClippedImage(Graphics graphics, Image image, int frameWidth, int frameHeight, int x, int y, int frameIndex,
            boolean flag) {
        // The clip is two pixels taller than the frame. The strip is shifted left by frameIndex
        // frames so only that frame shows, then the clip is reset to the whole canvas.
        graphics.setClip(x, y, frameWidth, frameHeight + 2);
        graphics.drawImage(image, x - frameIndex * frameWidth, y, 0);
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    /* key events */
    public final void keyPressed(int keyCode) {
        // UP and DOWN both toggle the sound choice. FIRE or key code -6 confirms it and saves it
        // to game.settings, then returns so the same press does not also leave the screen.
        if ((game.currentScreen == 0) && menuVisible) {
            switch (getGameAction(keyCode)) {
                case Canvas.UP:
                case Canvas.DOWN:
                    if (soundMuted) {
                        soundMuted = false;
                    } else {
                        soundMuted = true;
                    }
                    break;
                case Canvas.FIRE:
                    if (waitingForKey == false) {
                        waitingForKey = true;
                        game.settings.soundMuted = soundMuted;
                        return;
                    }
                    break;
            }

            switch (keyCode) {
                case -6:
                    if (waitingForKey == false) {
                        waitingForKey = true;
                        game.settings.soundMuted = soundMuted;
                        return;
                    }
                    break;
            }
        } else if (game.currentScreen == 17) {
            // On screen 17, UP and DOWN keep galleryIndex within 1 to 2. Key codes -7 and -6 fire
            // the second and first stored commands when a listener is set.
            switch (getGameAction(keyCode)) {
                case Canvas.UP:
                    galleryIndex--;
                    if (galleryIndex < 1) {
                        galleryIndex = 1;
                    }
                    repaint();
                    break;
                case Canvas.DOWN:
                    galleryIndex++;
                    if (galleryIndex > 2) {
                        galleryIndex = 2;
                    }
                    repaint();
                    break;
            }

            switch (keyCode) {
                case -7:
                    System.out.println("in gallery");
                    if (secondCommand != null && commandListener != null) {
                        commandListener.commandAction(secondCommand, this);
                    }
                    break;
                case -6:
                    System.out.println("in gallery");
                    if (firstCommand != null && commandListener != null) {
                        commandListener.commandAction(firstCommand, this);
                    }
                    break;
            }
        }

        // After confirmation, the next press of any key clears the flag and moves to the game
        // menu.
        if (game.currentScreen == 0) {
            if (waitingForKey) {
                waitingForKey = false;
                game.showMenu();
            }
        }
    }
}
