/*
 * Checks that leaving through the right soft key on the main menu ends the MIDlet and persists the
 * sound choice toggled just before, read back through a fresh `GameStorage`.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void exitSavesTheSoundChoiceAndEndsTheMidlet()
    {
        final SizzlingCars game = Phone.startToMenu();
        Phone.choose(3);
        final boolean muted = game.settings.soundMuted;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return MIDletBridge.getCurrentMIDlet() != game; } });
        GameStorage saved = new GameStorage();
        saved.loadSettings();
        assertEquals(muted, saved.soundMuted);
    }
}
