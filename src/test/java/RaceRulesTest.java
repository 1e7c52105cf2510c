/*
 * Race rules run on a fresh `GameStorage` and a `GameCanvas` that is never shown: methods of the
 * game loop are called directly on the test thread. `level` sets up a one-lap race on a given
 * track and mode, after which the tests move cars, feed lap positions, press keys or paint, and
 * then read the storage. They cover lap arming, wall and verge tiles, unlocking tracks, the
 * best-time table and the track-four ending.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RaceRulesTest
{
    static SizzlingCars game;
    /**
     * New for each test, so no state carries over between tests.
     */
    GameStorage storage;
    GameCanvas canvas;

    @BeforeClass
    public static void start()
    {
        game = Phone.start();
    }

    /** A race on its own storage, not shown: its rules run as the game thread runs them. */
    @Before
    public void race()
    {
        storage = new GameStorage();
        storage.resetToDefaults();
        canvas = new GameCanvas(game, storage);
    }

    /**
     * No saved game makes `initLevel` start the track fresh, and marking the countdown done lets
     * the movement and lap rules act at once.
     */
    void level(int track, boolean quickRace)
    {
        storage.track = (byte) track;
        storage.quickRace = quickRace;
        storage.lapCount = 1;
        storage.hasSavedGame = false;
        canvas.initLevel();
        storage.countdownDone = true;
    }

    @Test
    public void thePlayersFirstPassArmsTheLapAndTheNextOneCountsIt()
    {
        level(1, false);
        // Ten backward moves from the start cross the line once, which only arms the lap; the car
        // is then put back above the line at y 24 and the next crossing counts it.
        for (int i = 0; i < 10; i++)
            canvas.moveCarBackward();
        assertTrue(storage.lapStarted[0]);
        assertEquals(0, storage.lapsDone[0]);
        storage.carY[0] = 24;
        storage.viewY = 0;
        for (int i = 0; i < 10; i++)
            canvas.moveCarBackward();
        assertEquals(1, storage.lapsDone[0]);
        assertEquals(1, storage.position[0]);
    }

    @Test
    public void anOpponentCountsALapOnlyAfterArmingRowFifteen()
    {
        level(1, true);
        // Arguments are column, row and car: rows 9 then 11 count nothing until row 15 has armed
        // the lap, after which 15, 9 and 11 count one lap.
        canvas.updateLapProgress(3, 9, 1);
        canvas.updateLapProgress(3, 11, 1);
        assertEquals(0, storage.lapsDone[1]);
        canvas.updateLapProgress(3, 15, 1);
        canvas.updateLapProgress(3, 9, 1);
        canvas.updateLapProgress(3, 11, 1);
        assertEquals(1, storage.lapsDone[1]);
        assertEquals("an opponent ahead of the player moves the player's position down", 1, storage.position[0]);
        canvas.updateLapProgress(8, 15, 2);
        canvas.updateLapProgress(8, 9, 2);
        canvas.updateLapProgress(8, 11, 2);
        assertEquals("outside columns 1-6 nothing counts", 0, storage.lapsDone[2]);
    }

    @Test
    public void theShippedTracksStopThePlayerOnTheVergeAndLeadTheOpponentsAlongTheLine()
    {
        for (int track = 1; track <= 4; track++)
        {
            level(track, true);
            // `isDrivableTile` returns true on the verge (columns 0 and 20 at row 30) and false on
            // the road, where the player is not stopped.
            assertTrue("verge of track " + track, canvas.isDrivableTile(0, 30));
            assertTrue("inner verge of track " + track, canvas.isDrivableTile(20, 30));
            assertFalse("road of track " + track, canvas.isDrivableTile(3, 30));
            assertFalse("road of track " + track, canvas.isDrivableTile(20, 55));
            for (int car = 1; car < 4; car++)
            {
                // Probes the tile row 19 pixels below each opponent at its left (x+4) and right
                // (x+15) edges, in 8-pixel tiles; at least one must be a line tile.
                int x = storage.carX[car], y = storage.carY[car] + 19;
                assertTrue("opponent " + car + " on track " + track + " sees the line",
                        canvas.checkWallAhead((x + 4) / 8, y / 8, car, 2) || canvas.checkWallAhead((x + 15) / 8, y / 8, car, 2));
            }
        }
    }

    @Test
    public void fiveAfterAFinishUnlocksTheNextTrackOnlyForAWin()
    {
        level(1, false);
        storage.finished[0] = true;
        // 53 is the key code of 5; after a Time Achiever finish it moves to track 2 and raises
        // only that mode's unlock count.
        canvas.keyPressed(53);
        assertEquals(2, storage.track);
        assertEquals(2, storage.unlockedTimeAchieverTracks);
        assertEquals(1, storage.unlockedQuickRaceTracks);

        level(2, true);
        storage.finished[0] = true;
        // Position 2 is a loss: the same track is restarted and the finished flag is cleared.
        storage.position[0] = 2;
        canvas.keyPressed(53);
        assertEquals("behind an opponent: the same track again", 2, storage.track);
        assertFalse(storage.finished[0]);
        storage.finished[0] = true;
        storage.position[0] = 1;
        canvas.keyPressed(53);
        assertEquals(3, storage.track);
        assertEquals(2, storage.unlockedQuickRaceTracks);
        assertEquals(2, storage.unlockedTimeAchieverTracks);
    }

    @Test
    public void aFinishedTimeReplacesTheTablesOnlyWhenItIsBetter()
    {
        level(1, false);
        storage.finished[0] = true;
        storage.playerName = "NEW";
        // The time is minutes, seconds and ticks (90 to a second), here 1:30 and 9 ticks, and the
        // game thread checks it against the table.
        storage.raceTime[0] = 1;
        storage.raceTime[1] = 30;
        storage.raceTime[2] = 9;
        storage.paused = false;
        // Counting input time from now keeps the idle check from taking over while the thread
        // runs.
        canvas.lastInputTime = System.currentTimeMillis();
        canvas.resumeGame();
        Phone.sleep(300);
        // With 9 ticks the table keeps its default entry; dropping to 7 ticks makes the thread
        // store NEW with that time.
        assertEquals("WWWWWW", storage.playerNames[0]);
        storage.raceTime[2] = 7;
        Phone.sleep(300);
        storage.paused = true;
        canvas.gameThread = null;
        assertEquals("NEW", storage.playerNames[0]);
        assertEquals(7, storage.bestTimes[0][0][2]);
    }

    @Test
    public void winningTrackFourShowsTheCongratulationsUnlessATrackWasDownloaded()
    {
        level(4, false);
        // With a win on track 4, painting moves to stage 2, the victory screen.
        canvas.carImage = canvas.carImages[0];
        storage.finished[0] = true;
        storage.position[0] = 1;
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(128, 160).getGraphics();
        canvas.frameDelta = 1;
        canvas.paint(g);
        assertEquals("the victory screen was drawn", 2, canvas.stage);

        // Storing a downloaded track makes track 5 the next one, so the same win keeps the finish
        // panel at stage 1.
        storage.saveTrack("1#1#1#1#1#1#1", "#abcdefg");
        canvas.stage = 1;
        canvas.frameDelta = 2;
        canvas.paint(g);
        assertEquals("track 5 is next: the finish panel instead", 1, canvas.stage);
        // Clears the stored track so later tests see none.
        storage.saveTrack("", "");
    }
}
