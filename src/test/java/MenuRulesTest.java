/*
 * Unit-level rules for menu support code, run with the MIDlet started but without driving screens.
 * They cover string-table lookup, per-mode game records in the record store, word wrapping on the
 * text screen, and multi-tap text entry. Mode, limit and key code are the only inputs to each
 * entry check.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuRulesTest
{
    static SizzlingCars game;

    @BeforeClass
    public static void start()
    {
        game = Phone.start();
    }

    @Test
    public void stringTableReadsEachKeyUpToTheNextHash()
    {
        // Key lookup ignores case here ("TWO", "Three"), and an absent key returns null.
        StringTable table = new StringTable("/table.txt");
        assertEquals("firstpart", table.lookup("one"));
        assertEquals("second value", table.lookup("TWO"));
        assertEquals("third", table.lookup("Three"));
        assertNull(table.lookup("Four"));
        StringTable help = new StringTable("/Game.txt");
        for (String key : new String[] { "Controls", "Environments", "Modes", "About Us", "Disclaimer" })
            assertTrue(key, help.lookup(key).length() > 0);
    }

    @Test
    public void gameStorageKeepsEachModesGameInItsOwnRecord() throws Exception
    {
        // Deleting the store gives a first-launch state, so the loads below start from defaults.
        RecordStore.deleteRecordStore("SizzlingCars");
        GameStorage storage = new GameStorage();
        storage.loadSettings();
        assertFalse("the first launch's records leave the mode as it was", storage.quickRace);
        storage.loadGameData(false);
        storage.quickRace = false;
        storage.track = 3;
        storage.carY[2] = 77;
        storage.unlockedTimeAchieverTracks = 4;
        storage.hasSavedGame = true;
        // `saveGameState(false)` and `saveGameState(true)` write separate records, and each load
        // reads back only its own mode's record.
        storage.saveGameState(false);
        storage.quickRace = true;
        storage.track = 2;
        storage.unlockedQuickRaceTracks = 3;
        storage.saveGameState(true);

        GameStorage loaded = new GameStorage();
        loaded.loadGameData(false);
        assertFalse(loaded.quickRace);
        assertTrue(loaded.hasSavedGame);
        assertEquals(3, loaded.track);
        assertEquals(77, loaded.carY[2]);
        assertEquals(4, loaded.unlockedTimeAchieverTracks);
        // 0 because the quick-race unlock count was raised only after the Time Achiever save, so
        // that record never got it.
        assertEquals(0, loaded.unlockedQuickRaceTracks);
        loaded.loadGameData(true);
        assertTrue(loaded.quickRace);
        assertEquals(2, loaded.track);
        assertEquals(3, loaded.unlockedQuickRaceTracks);
    }

    @Test
    public void wrapTextBreaksBetweenWordsWithinTheWidthAndAtNewlines()
    {
        MenuCanvas canvas = game.textScreen;
        String text = "Slide and ride through the dangerous and slippery Ice. This track will definitely cool you off.";
        canvas.wrapText(text);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < canvas.lineCount; i++)
        {
            // Each trimmed line fits in the screen width minus 8, the margin and 30.
            assertTrue(canvas.lines[i], BitmapFont.getStringWidth(canvas.lines[i].trim()) <= canvas.width - 8 - canvas.margin - 30);
            joined.append(canvas.lines[i]);
        }
        assertTrue(canvas.lineCount > 2);
        // Joining the lines and trimming reproduces the text, so breaks keep the separating spaces
        // and drop no word.
        assertEquals(text, joined.toString().trim());
        canvas.wrapText("one\ntwo");
        assertEquals(2, canvas.lineCount);
        assertEquals("one", canvas.lines[0]);
        // A newline ends a line without a trailing space, while the last word gets one.
        assertEquals("two ", canvas.lines[1]);
    }

    @Test
    public void textEntryCyclesLettersOnRepeatedKeysAndDeletesWithTheRightSoftKey()
    {
        // The last constructor argument sets the input mode (0 letters, 2 integer, 3 decimal, per
        // the checks below), and 6 is the maximum text length.
        TextEntryCanvas entry = new TextEntryCanvas(0, 0, 120, 20, 6, 0);
        // Repeated presses of a key cycle through its letters (2 twice gives B); a different key
        // starts a new character (3 gives D).
        entry.handleKey(Canvas.KEY_NUM2);
        entry.handleKey(Canvas.KEY_NUM2);
        entry.handleKey(Canvas.KEY_NUM3);
        assertEquals("BD", entry.getText());
        // Five presses of 7 cycle past its four letters to the digit 7.
        entry.handleKey(Canvas.KEY_NUM7);
        entry.handleKey(Canvas.KEY_NUM7);
        entry.handleKey(Canvas.KEY_NUM7);
        entry.handleKey(Canvas.KEY_NUM7);
        entry.handleKey(Canvas.KEY_NUM7);
        assertEquals("BD7", entry.getText());
        // -7 is the right soft key; each press deletes one character, so "BD7" becomes "B".
        entry.handleKey(-7);
        entry.handleKey(-7);
        assertEquals("B", entry.getText());
        // Eight different keys would make the text 9 characters long, but it stops at 6.
        for (int key = Canvas.KEY_NUM2; key <= Canvas.KEY_NUM9; key++)
            entry.handleKey(key);
        assertEquals(6, entry.getText().length());

        TextEntryCanvas decimal = new TextEntryCanvas(0, 0, 120, 20, 6, 3);
        decimal.handleKey(Canvas.KEY_NUM1);
        // In decimal mode # adds one point, and a second # is ignored: "1.5".
        decimal.handleKey(Canvas.KEY_POUND);
        decimal.handleKey(Canvas.KEY_NUM5);
        decimal.handleKey(Canvas.KEY_POUND);
        assertEquals("1.5", decimal.getText());
        TextEntryCanvas integer = new TextEntryCanvas(0, 0, 120, 20, 6, 2);
        integer.handleKey(Canvas.KEY_NUM1);
        // In integer mode # adds nothing.
        integer.handleKey(Canvas.KEY_POUND);
        assertEquals("1", integer.getText());
    }
}
