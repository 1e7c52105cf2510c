/*
 * Checks that after 40 seconds without a key on a menu the idle picture appears, and that one key
 * press hides it and clears its image while leaving the screen unchanged.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class IdleTest
{
    @Test
    public void fortySecondsWithoutAKeyOnAMenuShowTheIdlePictureUntilAKeyIsPressed()
    {
        final SizzlingCars game = Phone.startToMenu();
        final TrackSelectCanvas menu = game.menuScreen;
        // Moves the last tick back 40 s instead of waiting, so the next tick sees the timeout as
        // already passed.
        menu.lastTick -= 40000L;
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return menu.idlePictureShown && menu.pauseImage != null; } });
        Phone.press(Phone.key(javax.microedition.lcdui.Canvas.DOWN));
        assertFalse(menu.idlePictureShown);
        assertNull(menu.pauseImage);
        assertEquals(1, game.currentScreen);
    }
}
