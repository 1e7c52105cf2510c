/*
 * Full races driven through the running MIDlet with key presses and timed waits. `driveToFinish`
 * steers the player round the loop by holding LEFT whenever its heading differs from the leg's
 * target. `clock` turns the race time into ticks. The tests cover best times and unlocking in Time
 * Achiever, losing a quick race, saving and continuing each mode separately, and the idle picture
 * pausing the clock.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RaceTest
{
    static SizzlingCars game;
    /**
     * The storage of the game's own canvas, read while the game thread updates it.
     */
    static GameStorage storage;

    @BeforeClass
    public static void start()
    {
        game = Phone.startToMenu();
        storage = game.gameCanvas.storage;
    }

    @Before
    public void mainMenu()
    {
        game.showScreen(1);
        Phone.waitForCurrent(game.menuScreen);
    }

    /** Steers round the loop with LEFT (the heading turns down, right, up, left) until the player finishes. */
    static void driveToFinish()
    {
        // The target heading changes at world positions (car plus view offset): down until y
        // passes 420, right until x passes 270, up until y is under 30, left until x is under 16,
        // and round again.
        int target = 4;
        boolean turning = false;
        long end = System.currentTimeMillis() + 120000;
        while (!storage.finished[0])
        {
            assertTrue("the player did not finish", System.currentTimeMillis() < end);
            int x = storage.carX[0] + storage.viewX;
            int y = storage.carY[0] + storage.viewY;
            if (target == 4 && y > 420)
                target = 8;
            else if (target == 8 && x > 270)
                target = 12;
            else if (target == 12 && y < 30)
                target = 0;
            else if (target == 0 && x < 16)
                target = 4;
            // LEFT is pressed or released only when the need to turn changes, so it is held down
            // like a real key instead of being tapped each loop.
            boolean turn = storage.carHeading[0] != target;
            if (turn != turning)
            {
                if (turn)
                    Phone.display().keyPressed(Phone.key(Canvas.LEFT));
                else
                    Phone.display().keyReleased(Phone.key(Canvas.LEFT));
                turning = turn;
            }
            Phone.sleep(20);
        }
        // Releases a held LEFT so it does not stay down into the next test.
        if (turning)
            Phone.display().keyReleased(Phone.key(Canvas.LEFT));
    }

    /** The race clock in its own units, 90 to a second. */
    static int clock()
    {
        // For example, 0 minutes, 1 second and 5 ticks give (0*60+1)*90+5 = 95.
        return (storage.raceTime[0] * 60 + storage.raceTime[1]) * 90 + storage.raceTime[2];
    }

    @Test
    public void timeAchieverLapSetsTheBestTimeAndFiveOpensTheNextTrack()
    {
        Phone.selectCar(0, 1);
        Phone.fire();
        // Three RIGHTs reach track 4, still locked, so fire leaves the screen at 1010.
        for (int i = 0; i < 3; i++)
            Phone.press(Phone.key(Canvas.RIGHT));
        Phone.fire();
        assertEquals("a locked track is not taken", 1010, game.currentScreen);
        game.showScreen(1);
        Phone.waitForCurrent(game.menuScreen);

        Phone.newGame(0, 1, 0);
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return clock() != 0; } });
        // Under 20 ticks, a little over a fifth of a second, shows that the clock started at the
        // end of the countdown and not before.
        assertTrue("the clock starts at the end of the countdown: " + clock(), clock() > 0 && clock() < 20);
        assertFalse(storage.quickRace);
        assertEquals(1, storage.track);
        assertFalse(storage.finished[1]);
        driveToFinish();
        assertEquals(1, storage.lapsDone[0]);
        assertEquals(0, storage.raceTime[0]);
        // Gives the game thread time to write the best-time table.
        Phone.sleep(200);
        // "BD" is the name typed in `newGame` with keys 2, 2 and 3.
        assertEquals("BD", storage.playerNames[0]);
        assertEquals(storage.raceTime[1], storage.bestTimes[0][0][1]);

        Phone.press(Canvas.KEY_NUM5);
        assertEquals(2, storage.track);
        assertEquals(2, storage.unlockedTimeAchieverTracks);
        assertFalse(storage.finished[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForCurrent(game.menuScreen);
        assertEquals(10, game.currentScreen);
        // Leaving the race saved it, so the mode menu now offers Continue first.
        assertEquals("Continue", game.menuScreen.items[0]);

        // One RIGHT reaches track 2, which is now open.
        Phone.newGame(0, 1, 1);
        assertEquals("track 2 is open now", 2, storage.track);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForCurrent(game.menuScreen);
    }

    @Test
    public void quickRaceAgainstThreeCarsBehindTheOpponentsOffersATry()
    {
        Phone.newGame(1, 1, 0);
        assertTrue(storage.quickRace);
        assertEquals(1, storage.lapCount);
        // Waits up to 90 s for the opponents to pull ahead, so that the player finishes last.
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return storage.position[0] == 3; } }, 90000);
        driveToFinish();
        assertEquals(4, storage.position[0]);
        Phone.sleep(200);
        assertEquals("BD", storage.playerNames[5]);
        Phone.press(Canvas.KEY_NUM5);
        assertEquals("5 tries the same track again", 1, storage.track);
        assertFalse(storage.finished[0]);
        assertEquals(0, storage.position[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForCurrent(game.menuScreen);
    }

    @Test
    public void leavingARaceSavesItAndContinueGoesOnEachModeInItsOwnRecord()
    {
        Phone.newGame(0, 1, 0);
        Phone.sleep(1500);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForCurrent(game.menuScreen);
        // Records where the race stood when it was left, as a world y, for the Continue check
        // later.
        final int y = storage.carY[0] + storage.viewY;
        assertTrue(y > 56);
        // Back from the mode menu to the main menu.
        Phone.press(Phone.RIGHT_SOFT);

        Phone.newGame(1, 2, 0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForCurrent(game.menuScreen);
        assertEquals(11, game.currentScreen);
        assertEquals("Continue", game.menuScreen.items[0]);
        game.showScreen(1);
        Phone.waitForCurrent(game.menuScreen);

        Phone.choose(0);
        assertEquals("Continue", game.menuScreen.items[0]);
        Phone.choose(0);
        Phone.waitForCurrent(game.gameCanvas);
        assertFalse(storage.quickRace);
        // Continuing Time Achiever resumes its own record: the car is at or beyond the saved y,
        // even though a quick race was saved in between.
        assertTrue("the race goes on where it was", storage.carY[0] + storage.viewY >= y);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForCurrent(game.menuScreen);
        game.showScreen(1);
        Phone.waitForCurrent(game.menuScreen);

        Phone.choose(1);
        Phone.choose(0);
        Phone.waitForCurrent(game.gameCanvas);
        assertTrue(storage.quickRace);
        assertEquals(2, storage.lapCount);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForCurrent(game.menuScreen);

        // With a saved race, item 1 is New Game, which first asks for confirmation (11111); fire
        // confirms and clears the saved race.
        Phone.choose(1);
        assertEquals("New Game over a saved race asks first", 11111, game.currentScreen);
        Phone.fire();
        assertEquals(111, game.currentScreen);
        storage.loadGameData(true);
        assertFalse(storage.hasSavedGame);
    }

    @Test
    public void aMinuteWithoutAKeyInARaceShowsThePictureUntilAKeyIsPressed()
    {
        Phone.newGame(0, 1, 0);
        // Moving the last input time back 60 s brings up the idle picture without a minute's wait.
        game.gameCanvas.lastInputTime -= 60000L;
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return game.gameCanvas.titleImage != null; } });
        assertTrue(game.gameCanvas.idlePictureShown);
        int paused = clock();
        Phone.sleep(1500);
        assertEquals("the clock stands still behind the picture", paused, clock());
        Phone.press(Canvas.KEY_NUM4);
        assertFalse(game.gameCanvas.idlePictureShown);
        // Fewer than 60 ticks, two thirds of a second, shows that the clock resumed from where it
        // stood.
        assertTrue("the clock goes on from where it stood: " + (clock() - paused), clock() >= paused && clock() < paused + 60);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForCurrent(game.menuScreen);
    }
}
