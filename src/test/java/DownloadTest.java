/*
 * End-to-end download tests that run the MIDlet headless against a local CarServer, then use what
 * they downloaded in the menus and a race. The JVM's HTTP proxy properties point at the server's
 * port, so the game's requests are answered locally. Each test starts on the main menu and drives
 * it with key presses, waiting on screen state between steps. The error test swaps in a throwaway
 * server that returns an empty list. It then stops that server so the next request cannot connect.
 */
import static org.junit.Assert.*;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class DownloadTest
{
    static SizzlingCars game;
    /**
     * Shared by all tests and stopped once after the class; tests that point the proxy elsewhere
     * rely on `mainMenu` to point it back.
     */
    static HttpServer server;

    @BeforeClass
    public static void start() throws IOException
    {
        // Port 0 lets the system pick a free port; `proxy` reads the port actually bound.
        server = CarServer.start(0);
        proxy(server);
        game = Phone.startToMenu();
    }

    @AfterClass
    public static void stop()
    {
        server.stop(0);
    }

    /**
     * Sets JVM-wide proxy properties, read by java.net HTTP connections, so every later request
     * goes to the given server, whatever host it names.
     */
    static void proxy(HttpServer to)
    {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(to.getAddress().getPort()));
    }

    @Before
    public void mainMenu()
    {
        // Re-pointed before each test because the error test leaves the proxy aimed at a server it
        // has stopped.
        proxy(server);
        game.showScreen(1);
        Phone.waitForCurrent(game.menuScreen);
    }

    static void waitForList(final boolean tracks)
    {
        // Waits until the chosen previews array exists and both `needsRefresh` and `downloadDone`
        // are false.
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return (tracks ? game.menuScreen.trackPreviews : game.menuScreen.carPreviews) != null && game.menuScreen.needsRefresh == false && game.menuScreen.downloadDone == false; } });
    }

    @Test
    public void newTracksListsDownloadsAndOffersTheTrackAsTrackFive() throws Exception
    {
        // An empty stored track ("0#") means the track screen first opens with no downloaded
        // track; waiting five more frames lets it run in that state before the menu is left.
        game.settings.saveTrack("0#", "");
        Phone.selectCar(1, 1);
        Phone.fire();
        assertEquals(11100, game.currentScreen);
        final int frames = game.menuScreen.frameCounter;
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return game.menuScreen.frameCounter > frames + 5; } });
        game.showScreen(1);
        Phone.waitForCurrent(game.menuScreen);

        // Downloads (item 2), then New Tracks (item 1).
        Phone.choose(2);
        Phone.choose(1);
        waitForList(true);
        assertEquals("Green Loop", game.menuScreen.trackNames[0]);
        assertEquals("A loop over the ice, downloaded.", game.menuScreen.trackDescs[1]);
        assertEquals(64, game.menuScreen.trackPreviews[1].getWidth());
        // RIGHT moves the list to the second track, which is the one downloaded.
        Phone.press(Phone.key(Canvas.RIGHT));
        assertEquals(1, game.menuScreen.listIndex);
        Phone.fire();
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return game.menuScreen.nextState == 122 && game.currentScreen == 122; } });
        // The stored header now starts with an item count of 1, as in the list header format.
        game.settings.loadTrack();
        assertTrue(game.settings.trackHeader.startsWith("1#"));

        game.showScreen(1);
        Phone.waitForCurrent(game.menuScreen);
        Phone.choose(1);
        Phone.choose(0);
        Phone.fire();
        Phone.fire();
        // LEFT from the first track lands on track 5, the downloaded one, and its picture and
        // description load asynchronously.
        Phone.press(Phone.key(Canvas.LEFT));
        assertEquals(5, game.menuScreen.trackNumber);
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return game.menuScreen.trackImages[4] != null; } });
        assertEquals("A loop over the ice, downloaded.", game.menuScreen.descriptions[4]);
        Phone.fire();
        // Track 5 counts as locked until the first four tracks are won, so fire leaves the screen
        // unchanged.
        assertEquals("track 5 is locked until tracks 1-4 are won", 11100, game.currentScreen);

        GameStorage storage = game.gameCanvas.storage;
        // Loads the quick-race record first so that saving writes back its other fields with only
        // the unlock count raised.
        storage.loadGameData(true);
        storage.unlockedQuickRaceTracks = 5;
        storage.saveGameState(true);
        game.showScreen(1);
        Phone.waitForCurrent(game.menuScreen);
        // Four RIGHTs from track 1 reach the downloaded track 5.
        Phone.newGame(1, 1, 4);
        assertEquals(5, storage.track);
        assertArrayEquals(new byte[] { 41 }, game.gameCanvas.specialTiles);
        assertEquals(26, storage.edgeTile1);
        byte[] map = CarServer.resource("/level2.data");
        // The race runs on level2.data's layers: base byte 55*40+20 is [55][20], overlay byte 2400
        // + 30*40 + 20 is [30][20].
        assertEquals(map[55 * 40 + 20], game.gameCanvas.baseLayer[55][20]);
        assertEquals(map[2400 + 30 * 40 + 20], game.gameCanvas.overlayLayer[30][20]);
        assertTrue(game.gameCanvas.isDrivableTile(20, 30));
        final int y = storage.carY[1];
        // Opponent 1 moving more than 40 pixels down shows that the race runs on the downloaded
        // map.
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return opponentY() > y + 40; } });
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForCurrent(game.menuScreen);
    }

    static int opponentY()
    {
        return game.gameCanvas.storage.carY[1];
    }

    @Test
    public void newCarsDownloadsACarThatSelectCarOffersAndTheRaceDraws()
    {
        // Downloads, then New Cars (item 0).
        Phone.choose(2);
        Phone.choose(0);
        waitForList(false);
        assertEquals("Cyan Racer", game.menuScreen.carNames[0]);
        assertEquals(19, game.menuScreen.carPreviews[0].getWidth());
        Phone.fire();
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return game.menuScreen.nextState == 121 && game.currentScreen == 121; } });
        game.settings.loadCar();
        // Downloading the car stores its header.
        assertEquals("c3", game.settings.carHeader);

        game.showScreen(1);
        Phone.waitForCurrent(game.menuScreen);
        Phone.choose(0);
        // In the Time Achiever menu, the last item leads on to Select Car.
        Phone.choose(game.menuScreen.getItemCount() - 1);
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return game.menuScreen.carImageCount == 4; } });
        // Once four car images have loaded, LEFT from the first car lands on index 4, the
        // downloaded car.
        Phone.press(Phone.key(Canvas.LEFT));
        assertEquals(4, game.menuScreen.carIndex);
        Phone.fire();
        Phone.fire();
        Phone.fire();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForCurrent(game.gameCanvas);
        assertEquals(4, game.gameCanvas.storage.playerCar);
        assertEquals(323, game.gameCanvas.carImage.getWidth());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForCurrent(game.menuScreen);
    }

    @Test
    public void noServerOrAnEmptyListShowsTheConnectionErrorAndGoesBackToDownloads() throws IOException
    {
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers header1 "0" with a one-byte body "0", a list of zero items, which the game
        // treats as no list.
        empty.createContext("/cars/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException
            {
                exchange.getResponseHeaders().set("header1", "0");
                // The declared length of 1 must match the single byte written, or the exchange is
                // left incomplete.
                exchange.sendResponseHeaders(200, 1);
                exchange.getResponseBody().write('0');
                exchange.close();
            }
        });
        empty.start();
        proxy(empty);
        Phone.choose(2);
        Phone.choose(1);
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return game.currentScreen == 12 && game.menuScreen.downloadDone; } });
        assertNull("an empty list is no list", game.menuScreen.trackNames);
        Phone.waitForCurrent(game.menuScreen);

        // Stopping the server while the proxy still names its port makes the next request fail to
        // connect, which brings up the alert.
        empty.stop(0);
        game.showScreen(1);
        Phone.waitForCurrent(game.menuScreen);
        Phone.choose(2);
        Phone.choose(1);
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return game.display.getCurrent() instanceof Alert; } });
        assertEquals("Connection Error! Try Again or check your GPRS settings.", ((Alert) game.display.getCurrent()).getString());
        Phone.waitForCurrent(game.menuScreen);
        // After the alert the game is back on the Downloads screen (12).
        assertEquals(12, game.currentScreen);
    }
}
