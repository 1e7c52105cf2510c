/*
 * Walks the main menu on the running MIDlet: each item opens its screen and the right soft key
 * returns, Sound toggles in place, and Help and Info show their text screens. Screen codes grow by
 * one digit per level, such as 14 to 141 and 15 to 1511 to 15112. Every test starts back on the
 * main menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest
{
    static SizzlingCars game;

    @BeforeClass
    public static void start()
    {
        game = Phone.startToMenu();
    }

    @Before
    public void mainMenu()
    {
        game.showScreen(1);
        Phone.waitForCurrent(game.menuScreen);
    }

    @Test
    public void everyMainMenuItemOpensItsScreenAndBackReturns()
    {
        assertEquals(1, game.currentScreen);
        assertEquals(7, game.menuScreen.getItemCount());
        // Indexed by menu item; item 3 is Sound, which toggles in place instead of opening a
        // screen, so it is skipped.
        String[] titles = { "Time Achiever", "Quick Race", "Downloads", null, "Help", "Info" };
        // Two rounds check that returning leaves the menu fit to be used again.
        for (int round = 0; round < 2; round++)
        {
            for (int i = 0; i < titles.length; i++)
            {
                if (titles[i] == null)
                    continue;
                Phone.choose(i);
                // Item i opens screen 10 + i.
                assertEquals(10 + i, game.currentScreen);
                assertEquals(titles[i], game.menuScreen.title);
                Phone.press(Phone.RIGHT_SOFT);
                assertEquals(1, game.currentScreen);
                assertEquals("MENU", game.menuScreen.title);
            }
        }
        Phone.choose(6);
        Phone.waitForCurrent(game.numberForm);
        assertEquals(16, game.currentScreen);
        // The number form is a Form, so its cancel command is invoked directly instead of through
        // a key.
        game.commandAction(game.cancelCommand, game.numberForm);
        Phone.waitForCurrent(game.menuScreen);
        assertEquals(1, game.currentScreen);
    }

    @Test
    public void soundItemSwitchesSoundOnAndOff()
    {
        boolean muted = game.settings.soundMuted;
        Phone.choose(3);
        assertEquals(1, game.currentScreen);
        assertEquals(!muted, game.settings.soundMuted);
        // The label shows what the next press will do: after muting it reads "Sound-On".
        assertEquals(muted ? "Sound-On" : "Sound-Off", game.menuScreen.items[3]);
        Phone.choose(3);
        assertEquals(muted, game.settings.soundMuted);
    }

    @Test
    public void helpShowsGameTextAndOkGoesBack()
    {
        Phone.choose(4);
        Phone.choose(0);
        Phone.waitForCurrent(game.textScreen);
        assertEquals(141, game.currentScreen);
        assertTrue(game.textScreen.lines[0].startsWith("LEFT or 4"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForCurrent(game.menuScreen);
        assertEquals(14, game.currentScreen);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void infoShowsAboutUsAndHighScores()
    {
        Phone.choose(5);
        Phone.choose(1);
        Phone.waitForCurrent(game.textScreen);
        assertTrue(game.textScreen.lines[0].startsWith("Sizzling Cars"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForCurrent(game.menuScreen);
        Phone.choose(0);
        Phone.choose(1);
        assertEquals(1511, game.currentScreen);
        Phone.choose(2);
        Phone.waitForCurrent(game.textScreen);
        assertEquals(15112, game.currentScreen);
        // RIGHT pages the high-score table on to the next screen code.
        Phone.press(Phone.key(Canvas.RIGHT));
        assertEquals(15113, game.currentScreen);
    }
}
