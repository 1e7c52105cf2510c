/*
 * Tests that feed hand-built download responses straight into the menu screen's and the game
 * canvas's parsers, with no network, and check how the lengths in a header cut the body into
 * fields. The MIDlet is started once for the class, and its menu screen receives each list. `list`
 * sets the reply fields and then calls `processDownload` the way a finished request would. The
 * track-payload test builds its own `GameStorage` and `GameCanvas` and parses the stored header
 * and data.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class DownloadRulesTest
{
    static SizzlingCars game;

    @BeforeClass
    public static void start()
    {
        game = Phone.start();
    }

    /**
     * ISO-8859-1 maps each byte to exactly one char, so binary PNG or map bytes survive in a
     * String whose length equals the byte count, which is what the lengths in the headers measure.
     */
    static String latin1(byte[] bytes) throws Exception
    {
        return new String(bytes, "ISO-8859-1");
    }

    /**
     * Stores a header and body as if a request had just returned, then parses them on the test
     * thread; with requestType 1 the parsed items land in the track arrays, as the tests assert.
     */
    static void list(String header, String body)
    {
        TrackSelectCanvas menu = game.menuScreen;
        menu.requestType = 1;
        menu.responseBody = header;
        menu.dataString = body;
        menu.busy = true;
        menu.processDownload();
    }

    @Test
    public void theListHeaderGivesTheCountAndFourLengthsAnItem() throws Exception
    {
        String png = latin1(CarServer.resource("/lock.png"));
        // The header is the item count followed by four lengths per item (id, name, description,
        // preview): 2 items, then 2, 5, 3 and the PNG length cut "t1", "Alpha", "abc" and the
        // image; 2, 4, 5 and the PNG length cut "t2", "Ring", "Short" and the second image.
        list("2#2#5#3#" + png.length() + "#2#4#5#" + png.length(), "t1Alphaabc" + png + "t2RingShort" + png);
        TrackSelectCanvas menu = game.menuScreen;
        assertArrayEquals(new String[] { "t1", "t2" }, menu.trackIds);
        assertArrayEquals(new String[] { "Alpha", "Ring" }, menu.trackNames);
        assertArrayEquals(new String[] { "abc", "Short" }, menu.trackDescs);
        assertEquals(14, menu.trackPreviews[1].getHeight());
    }

    @Test
    public void anEmptyFieldLeavesThatEntryEmptyAndTheRestInPlace()
    {
        // Lengths 0 for the first name and for both previews yield null entries, while the next
        // offsets still advance correctly: "t1" and "abc" are followed directly by "t2", "Ring"
        // and "Short".
        list("2#2#0#3#0#2#4#5#0", "t1abct2RingShort");
        TrackSelectCanvas menu = game.menuScreen;
        assertArrayEquals(new String[] { "t1", "t2" }, menu.trackIds);
        assertArrayEquals(new String[] { null, "Ring" }, menu.trackNames);
        assertArrayEquals(new String[] { "abc", "Short" }, menu.trackDescs);
        assertNull(menu.trackPreviews[0]);
        assertNull(menu.trackPreviews[1]);
    }

    @Test
    public void aTrackPayloadHoldsTheSheetMapObstaclesAndLineCodesInTurn() throws Exception
    {
        byte[] map = CarServer.resource("/level3.data");
        String sheet = latin1(CarServer.resource("/desert.png"));
        String codes = latin1(new byte[] { 15, 15, 15, 14, 14, 14 });
        GameStorage storage = new GameStorage();
        storage.resetToDefaults();
        // The header's figures match the data that follows: 4800 map bytes (two 40x60 layers of
        // 2400), 2 special tiles, 6 line codes and the 4-char description.
        storage.trackHeader = "1#" + sheet.length() + "#4800#2#6#4#0";
        // The data begins with a "#" before the sheet bytes; the fields then follow in header
        // order: sheet, map, special tiles, line codes, description.
        storage.trackData = "#" + sheet + latin1(map) + latin1(new byte[] { 41, 42 }) + codes + "Desc";
        GameCanvas canvas = new GameCanvas(game, storage);
        canvas.parseLevelPayload();
        assertEquals(80, canvas.background.getWidth());
        // The layers are indexed [row][column] with 40 columns, so map byte 2399 is [59][39] and
        // the overlay starts at byte 2400: 2400 + 40*30 + 20 lands on [30][20].
        assertEquals(map[0], canvas.baseLayer[0][0]);
        assertEquals(map[2399], canvas.baseLayer[59][39]);
        assertEquals(map[2400 + 40 * 30 + 20], canvas.overlayLayer[30][20]);
        assertEquals(map[4799], canvas.overlayLayer[59][39]);
        assertArrayEquals(new byte[] { 41, 42 }, canvas.specialTiles);
        // The six line codes are consumed in order: the first three (15) fill the edge tiles and
        // the next three (14) fill the marker tiles.
        assertEquals(15, storage.edgeTile1);
        assertEquals(15, storage.edgeTile3);
        assertEquals(14, storage.markerTile1);
        assertEquals(14, storage.markerTile3);
    }
}
