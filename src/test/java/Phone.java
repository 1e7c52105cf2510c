import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: runs the MIDlet in MicroEmulator's windowless phone and presses its keys. */
final class Phone
{
    static SizzlingCars game;

    /** Starts the MIDlet as the JAD does; the welcome screen is current. */
    static SizzlingCars start()
    {
        // Runs MicroEmulator with no window, reading the MIDlet's properties from the built JAD.
        Headless.main(new String[] { "--usesystemclassloader", "SizzlingCars", "--propertiesjad", "target/SizzlingCars.jad" });
        game = (SizzlingCars) MIDletBridge.getCurrentMIDlet();
        // Waits until the MIDlet has built its screens; before that welcomeScreen may not be set.
        waitFor(new Condition() { public boolean holds() { return game.textScreen != null; } });
        waitForCurrent(game.welcomeScreen);
        return game;
    }

    /** Starts the MIDlet and goes through the sound choice to the main menu. */
    static SizzlingCars startToMenu()
    {
        start();
        // The first fire leaves the welcome screen, the second picks the sound choice.
        waitFor(new Condition() { public boolean holds() { return game.welcomeScreen.menuVisible; } });
        fire();
        fire();
        waitForCurrent(game.menuScreen);
        return game;
    }

    interface Condition
    {
        boolean holds();
    }

    static void waitFor(Condition condition)
    {
        waitFor(condition, 10000);
    }

    /**
     * Polls every 20 ms and fails with an AssertionError on timeout, so a stuck screen fails the
     * test instead of hanging it.
     */
    static void waitFor(Condition condition, long millis)
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            sleep(20);
        }
    }

    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) { }
    }

    static void waitForCurrent(final Displayable displayable)
    {
        // Being current is not yet being shown, so both are checked; the 150 ms let the screen
        // settle before keys arrive.
        waitFor(new Condition() { public boolean holds() { return game.display.getCurrent() == displayable && displayable.isShown(); } });
        sleep(150);
    }

    /** Presses and releases a key of the phone: it goes to the current screen. */
    static void press(int keyCode)
    {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        // The pause lets the game handle the key before the next step reads its state.
        sleep(250);
    }

    /** The phone's display, which takes the key events. */
    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(game).getDisplayAccess();
    }

    /** The key code of a game action (Canvas.FIRE, Canvas.LEFT ...). */
    static int key(int gameAction)
    {
        // Game action key codes belong to the device, so the welcome canvas serves for every
        // screen.
        return game.welcomeScreen.getKeyCode(gameAction);
    }

    static void fire()
    {
        press(key(Canvas.FIRE));
    }

    /** Picks item index of the menu with the fire key. */
    static void choose(int index)
    {
        game.menuScreen.setSelectedIndex(index, true);
        fire();
    }

    /** From the mode's menu item through car, track, key controls and name to the race. */
    static void newGame(int mode, int laps, int rightsToTrack)
    {
        selectCar(mode, laps);
        fire();
        for (int i = 0; i < rightsToTrack; i++)
            press(key(Canvas.RIGHT));
        fire();
        fire();
        // 2, 2, 3 type "BD"; LEFT_SOFT takes the name and starts the race.
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM3);
        press(LEFT_SOFT);
        waitForCurrent(game.gameCanvas);
        // Waits for the countdown, so the race is running on return.
        waitFor(new Condition() { public boolean holds() { return game.gameCanvas.storage.countdownDone; } });
    }

    /** From the mode's menu item, over a saved race if there is one, to Select Car. */
    static void selectCar(int mode, int laps)
    {
        choose(mode);
        choose(game.menuScreen.getItemCount() - 1);
        // Screens 1111 and 11111 ask first when a race is saved; fire confirms.
        if (game.currentScreen == 1111 || game.currentScreen == 11111)
            fire();
        // Only Quick Race asks for the laps; RIGHT steps until the count matches.
        if (mode == 1)
        {
            while (game.menuScreen.lapCount != laps)
                press(key(Canvas.RIGHT));
            fire();
        }
    }

    /**
     * Soft key codes as the emulator sends them.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
}
