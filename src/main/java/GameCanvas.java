/*
 * Runs a racing game on a 128×160 canvas. For each track it loads a tile sheet and a two-layer
 * 60×40 tile map, either from resources or from a downloaded header and payload. A game thread
 * then ticks about every 75 ms: it moves the player from key flags, steers three opponents along
 * edge tiles in quick races, and counts laps, race time and best times. Paint draws the map, cars,
 * overlay, countdown and dashboard. Race state sits in the shared storage object, and many
 * instance fields carry scratch values between methods. Pausing ends the tick loop; the thread
 * then saves, leaves, and waits for showNotify's notify.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable, CommandListener 
{
    /**
     * Gives access to the display, the menu's chosen car, track, name and lap count, the music
     * calls, and the return to the menu.
     */
    SizzlingCars midlet;
    /**
     * The tick loop in run keeps going only while the running thread is this one. The start and
     * resume methods create a thread only when this is null.
     */
    Thread gameThread;
    GameStorage storage;
    /**
     * Set together with paused by requestExit or requestPause. Once the inner tick loop stops, run
     * sees it, saves settings and game state, returns to the menu and clears it.
     */
    boolean exitPending = false;
    Command exitCommand;
    /**
     * Both commands are only recorded by the overridden addCommand below, which does not hand them
     * on to Canvas. They end up in otherCommand and exitCommand.
     */
    Command okCommand = new Command("", Command.OK, 2);
    Command cancelCommand = new Command("", Command.CANCEL, 1);
    Command otherCommand;
    Image background;
    Image carImage;
    /**
     * Sprite strips of the three opponents; slot n is drawn for car n+1 in quick races.
     */
    Image[] carImages;
    Image blockImage;
    Image panelImage;
    Image digitImage;
    Image numberImage;
    Image speedBarImage;
    Image titleImage;
    /**
     * Steps 0, 1, 2, 0 and so on, once per tick, while the idle picture is shown.
     */
    byte blinkPhase = 0;
    /**
     * Tile size in pixels. The map is 40 columns by 60 rows, so the track is 320 by 480 pixels,
     * matching trackWidthPx and trackHeightPx.
     */
    byte tileWidth = 8;
    byte tileHeight = 8;
    /**
     * Headings run 0..15. A heading up to halfAngles reads the corner tables at its own index; a
     * larger one reads them at heading minus halfAngles. showNotify recomputes both values from
     * the car strip width.
     */
    int halfAngles = 8;
    int quarterAngles = 4;
    int angleDelta;
    /**
     * Size of one car frame; the corner tables give points inside this 19×19 box, and the scroll
     * limits use it as a margin.
     */
    int carWidth = 19;
    int carHeight = 19;
    /**
     * Set by keyPressed and cleared by keyReleased. run calls moveCarForward while accelerating is
     * set and moveCarBackward otherwise. Both turn one heading step per tick while a turn flag is
     * held.
     */
    boolean accelerating = false;
    boolean turnRightHeld = false;
    boolean turnLeftHeld = false;
    /**
     * False while initLevel rebuilds the level. Meanwhile isDrivableTile answers true and paint
     * skips the race view.
     */
    boolean levelLoaded = false;
    /**
     * Shared loop counters reused by loadImages, drawTrack, drawOverlay, paint and carBoxCollides,
     * so their value means nothing between calls.
     */
    int rowIndex;
    int colIndex;
    /**
     * Stays 1 during a race. Each paint of the victory screen adds one, and run pauses the game
     * once it reaches 30 after a finish. Key 5 only acts while it is 1.
     */
    int stage = 1;
    /**
     * Base tile map, indexed [row][column] with 60 rows and 40 columns: the field mapWidth holds
     * the row count and mapHeight the column count. A value v is drawn as frame v-1 of the tile
     * sheet, and the same value is the code that the edge, marker and blocking tests compare.
     */
    byte[][] baseLayer = new byte[60][40];
    /**
     * Second map layer, drawn after the cars so its tiles cover them; 0 means no tile.
     * isDrivableTile tests this layer first.
     */
    byte[][] overlayLayer = new byte[60][40];
    /**
     * Track 5 only: tile codes taken from the payload. A match in either layer makes
     * isDrivableTile return true.
     */
    byte[] specialTiles;
    /**
     * Track 5 only: the first six bytes become the three edge tiles and the three marker tiles.
     */
    byte[] tileCodes;
    /**
     * 5 rows by 3 columns of blocks, where 1 means filled; drawCountdown scales each block from 1
     * up to 8 pixels.
     */
    final byte[][] countdownOne = {
        {1, 1, 0}, 
        {0, 1, 0}, 
        {0, 1, 0}, 
        {0, 1, 0}, 
        {0, 1, 0}
    };
    final byte[][] countdownTwo = {
        {1, 1, 1}, 
        {0, 0, 1}, 
        {1, 1, 1}, 
        {1, 0, 0}, 
        {1, 1, 1}
    };
    final byte[][] countdownThree = {
        {1, 1, 1}, 
        {0, 0, 1}, 
        {1, 1, 1}, 
        {0, 0, 1}, 
        {1, 1, 1}
    };
    /**
     * startTime marks the moment up to which race time has been counted. run adds each elapsed
     * slice to raceTime and moves startTime forward. Resuming, ending the countdown and dismissing
     * the idle picture reset it, so those gaps are not counted.
     */
    long startTime;
    long nowTime;
    long tickDelta;
    /**
     * Time of the last key press. run subtracts it from currentTime to show the idle picture after
     * 60 s without input.
     */
    long lastInputTime;
    long currentTime;
    long idleMillis;
    /**
     * Pixel offsets of the four car corners inside the 19×19 frame for headings 0..8. For headings
     * 9..15 the same tables are read at heading-8 with roles swapped: table 3 gives corner 1,
     * table 4 corner 2, table 1 corner 3 and table 2 corner 4. Corners 1 and 2 lead when the car
     * moves by +step, corners 3 and 4 when it moves by -step. For heading 4, corners 1 and 2 are
     * (4,19) and (15,19), the bottom edge, and the step is (0,4).
     */
    public final byte[] corner1X = {0, 0, 0, 2, 4, 7, 11, 15, 18};
    public final byte[] corner1Y = {4, 9, 13, 17, 19, 17, 18, 15, 15};
    public final byte[] corner2X = {0, 3, 5, 9, 15, 15, 16, 18, 18};
    public final byte[] corner2Y = {15, 15, 17, 17, 19, 17, 13, 10, 4};
    public final byte[] corner3X = {18, 17, 13, 10, 4, 2, 0, 0, 0};
    public final byte[] corner3Y = {4, 1, 0, 0, 0, 3, 5, 9, 15};
    public final byte[] corner4X = {18, 17, 16, 15, 15, 10, 6, 5, 0};
    public final byte[] corner4Y = {14, 10, 6, 5, 0, 0, 0, 2, 4};
    /**
     * Picks the background fill colour in drawTrack. loadImages sets it for tracks 1..4 only, so
     * track 5 keeps whatever value it had before.
     */
    byte levelTheme;
    private int mapHeight = 40;
    private int mapWidth = 60;
    private int trackWidthPx = 320;
    private int trackHeightPx = 480;
    /**
     * Visible area used for the tile window in drawTrack and for the scroll limits; showNotify
     * sets it to 128×160.
     */
    private int viewWidth = 128;
    private int viewHeight = 160;
    /**
     * Width of the tile sheet. drawFrame divides it by the tile width to find how many tiles sit
     * in one sheet row.
     */
    private int backgroundWidth;
    int tilesPerRow;
    int tileRow;
    int tileColumn;
    /**
     * Per-car scan range for checkWallAhead. moveOpponents raises it by one each tick an opponent
     * finds no edge tile within 2 tiles of its front corners, and sets it back to 2 after a normal
     * step. Only slots 1..3 are used there.
     */
    public int[] stuckCount = {2, 2, 2, 2};
    /**
     * Multiplier for the one-step probe that moveOpponents applies to a car's corners before the
     * overlap test.
     */
    int speedFactor = 1;
    /**
     * Results of the last checkWallAhead scans: where an edge tile was first found below, right,
     * above and left of the given tile, whether one was found, and whether it sat straight in
     * line, which makes the result true without turning.
     */
    int hitColumnBelow = 0;
    int hitRowRight = 0;
    int hitColumnAbove = 0;
    int hitRowLeft = 0;
    int scanColumn = 0;
    int scanRow = 0;
    int scanColumnAbove = 0;
    int scanRowLeft = 0;
    boolean hitFound1 = false;
    boolean blocked1 = false;
    boolean hitFound3 = false;
    boolean blocked3 = false;
    boolean hitFound2 = false;
    boolean blocked2 = false;
    boolean hitFound4 = false;
    boolean blocked4 = false;
    /**
     * Current corner points of all four cars in track pixels, filled by updateCorners. Car 0
     * includes the view offset because its carX and carY are screen positions. moveOpponents
     * shifts one car's entry by a step to probe, so these values hold only until the next
     * updateCorners.
     */
    int[] screenCorner1X = new int[4];
    int[] screenCorner2X = new int[4];
    int[] screenCorner3X = new int[4];
    int[] screenCorner4X = new int[4];
    int[] screenCorner1Y = new int[4];
    int[] screenCorner2Y = new int[4];
    int[] screenCorner3Y = new int[4];
    int[] screenCorner4Y = new int[4];
    /**
     * Scratch bounds written by carCollides and carBoxCollides. The other car's box is the min and
     * max of its four corners.
     */
    int boxMaxX = 0;
    int boxMaxY = 0;
    int otherBoxMinX = 0;
    int otherBoxMinY = 0;
    int otherBoxMaxX = 0;
    int otherBoxMaxY = 0;
    /**
     * One tick of movement for the current heading, from computeStep or the same formula inlined
     * in the move methods. With the default split of 8 and 4, |stepX| + |stepY| is always 4.
     */
    int stepX;
    int stepY;
    /**
     * Corner offsets for the chosen heading. The move methods later overwrite the leading pair
     * with absolute track positions after the step, and carBoxCollides then reads those.
     */
    int corner1Dx;
    int corner2Dx;
    int corner3Dx;
    int corner4Dx;
    int corner1Dy;
    int corner2Dy;
    int corner3Dy;
    int corner4Dy;
    /**
     * Tile column and row of the two leading corners before the move. They are tested with
     * isDrivableTile, and the first pair drives the player's lap checks.
     */
    int tileX1;
    int tileY1;
    int tileX2;
    int tileY2;
    /**
     * True while the title picture replaces the race after a minute without input; any key clears
     * it.
     */
    boolean idlePictureShown;
    /**
     * frameDelta is the time between the last two ticks. paint redraws only when it differs from
     * lastFrameDelta, the value paint saw at its previous draw.
     */
    long frameDelta;
    long lastFrameTime;
    long lastFrameDelta;
    /**
     * Visible tile window computed by drawTrack and reused by drawOverlay, so drawOverlay must run
     * after drawTrack in the same paint.
     */
    int firstRow;
    int startPixelY;
    int endRow;
    int firstColumn;
    int startPixelX;
    int endColumn;
    int drawX;
    int drawY;
    int tileValue;
    /**
     * Race time as six decimal digits: minutes, seconds and the sub-second count, two digits each,
     * read by the dashboard and the end screens.
     */
    public byte[] timeDigits = new byte[6];
    /**
     * 15 snowflakes stored as {x, y, radius}. A radius of 0 makes updateSnow place the flake anew,
     * so the starting flakes at (0,0) shrink away first.
     */
    public int[][] snowflakes = {
        {0, 0, 1},
        {0, 0, 5},
        {0, 0, 3},
        {0, 0, 5},
        {0, 0, 1},
        {0, 0, 4},
        {0, 0, 4},
        {0, 0, 5},
        {0, 0, 4},
        {0, 0, 2},
        {0, 0, 3},
        {0, 0, 5},
        {0, 0, 4},
        {0, 0, 3},
        {0, 0, 2}
    };
    /**
     * One counter shared by all flakes; each time it passes 5 it shrinks the flake being visited
     * and restarts.
     */
    public byte snowTimer = 0;
    /**
     * Source of the respawn positions for snowflakes.
     */
    BoundedRandom random = new BoundedRandom();
    /**
     * Flips on each drawHudPanel call, so the hint line shows on every other frame.
     */
    boolean hintVisible = true;

    /**
     * Loads the tile sheet for storage.track, then the shared dashboard images and the three
     * opponent strips. Tracks 1..4 read a resource and set levelTheme. Track 5 builds fresh
     * layers, fetches the track through storage and decodes it with parseLevelPayload, which
     * supplies the sheet, both layers and the tile codes, then drops the raw strings. Any
     * exception is printed and ends loading at that point, leaving later images as they were.
     */
    public final void loadImages() {
        try {
            switch (storage.track) {
                case 1:
                    this.background = Image.createImage("/forest.png");
                    this.levelTheme = 1;
                    break;
                case 2:
                    this.background = Image.createImage("/ice.png");
                    this.levelTheme = 2;
                    break;
                case 3:
                    this.background = Image.createImage("/desert.png");
                    this.levelTheme = 3;
                    break;
                case 4:
                    this.background = Image.createImage("/forestcity.png");
                    this.levelTheme = 4;
                    break;
                case 5:
                    // Fresh arrays first, since parseLevelPayload fills these layers in place.
                    this.baseLayer = new byte[60][40];
                    this.overlayLayer = new byte[60][40];
                    storage.loadTrack();
                    this.parseLevelPayload();
                    storage.trackHeader = null;
                    storage.trackData = null;
                    break;
            }
            this.blockImage = Image.createImage("/block.png");
            this.panelImage = Image.createImage("/penal.png");
            this.digitImage = Image.createImage("/digital.png");
            this.numberImage = Image.createImage("/number.png");
            this.speedBarImage = Image.createImage("/speedbar.png");
            // Read after the switch so drawFrame divides by the width of the sheet just loaded.
            this.backgroundWidth = this.background.getWidth();
            this.background.getHeight();
            this.carImages = new Image[3];
            this.rowIndex = 0;
            this.colIndex = 1;
            // Load the three opponent cars, skipping the player's own car
            while (this.rowIndex < 3) {
                // Car numbers 1..4 are tried in order, and the player's number is skipped by
                // undoing the slot increment. With playerCar 1 the player is car 2: slot 0 gets
                // car1.png, car 2 is skipped, slot 1 gets car3.png and slot 2 gets car4.png.
                if (this.colIndex != storage.playerCar + 1) {
                    this.carImages[this.rowIndex] = Image.createImage(new StringBuffer().append("/car").append(this.colIndex).append(".png").toString());
                } else {
                    --this.rowIndex;
                }
                ++this.rowIndex;
                ++this.colIndex;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Draws one frame of a sheet laid out in rows of backgroundWidth/tileWidth tiles. It clips to
     * the target cell and offsets the whole image so that tile lands there. With a 128-pixel sheet
     * there are 16 tiles per row, so frame 37 is row 2, column 5, and the sheet is drawn at (x-40,
     * y-16). The clip is then set back to the full screen.
     */
    public final void drawFrame(Graphics graphics, Image image, int width, int height, int x, int y, int frame) {
        this.tilesPerRow = this.backgroundWidth / this.tileWidth;
        this.tileRow = frame / this.tilesPerRow;
        this.tileColumn = frame % this.tilesPerRow;
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - this.tileColumn * width, y - this.tileRow * height, 0);
        graphics.setClip(0, 0, 128, 160);
    }

    /**
     * Reads the map for tracks 1..4 from its resource. Track 5 has no case here because loadImages
     * already filled both layers from the payload.
     */
    public final void loadLevelData() {
        switch (storage.track) {
            case 1:
                this.loadMapResource("/level1.data");
                break;
            case 2:
                this.loadMapResource("/level2.data");
                break;
            case 3:
                this.loadMapResource("/level3.data");
                break;
            case 4:
                this.loadMapResource("/level4.data");
                break;
        }

    }

    /**
     * Rebuilds the level: images first, then the map, so that for track 5 the edge and marker
     * codes decoded inside loadImages are already in storage. Without a saved game it resets
     * speed, places, times, lap flags and start spots; with one it keeps what storage holds. It
     * always ends by clearing hasSavedGame and setting levelLoaded.
     */
    public final void initLevel() {
        this.levelLoaded = false;
        this.loadImages();
        this.loadLevelData();
        int car;
        if (!storage.hasSavedGame) {
            storage.speed = 0;
            // position[0] starts at 0. It gains one when an opponent completes its laps while the
            // player has not finished, and one when the player finishes, so two opponents ahead
            // end it at 3. Only slot 0 is read for display.
            storage.position[0] = 0;
            storage.position[1] = 1;
            storage.position[2] = 2;
            storage.position[3] = 3;
            switch (storage.track) {
                case 1:
                    storage.countdownDone = false;
                    // Edge tiles are the codes checkWallAhead looks for, and drawTrack leaves
                    // marker and edge tiles undrawn. Each track has its own codes.
                    storage.edgeTile1 = 15;
                    storage.edgeTile2 = 15;
                    storage.edgeTile3 = 15;
                    storage.markerTile1 = 13;
                    storage.markerTile2 = 13;
                    storage.markerTile3 = 13;
                    storage.raceTime[0] = 0;
                    storage.raceTime[1] = 0;
                    storage.raceTime[2] = 0;

                    for (car = 0; car < 6; ++car) {
                        this.timeDigits[car] = 0;
                    }

                    for (car = 0; car < 4; ++car) {
                        storage.finished[car] = false;
                        storage.approachedFinishLine[car] = false;
                        storage.crossedFinishLine[car] = false;
                        storage.lapStarted[car] = false;
                        storage.finishFrames[car] = 0;
                        storage.lapsDone[car] = 0;
                    }

                    storage.carUnlocked[0] = false;
                    storage.carUnlocked[1] = true;
                    storage.carUnlocked[2] = true;
                    storage.carUnlocked[3] = true;
                    // Quick-race grid, all cars facing heading 4: cars 1 and 3 at y 36, cars 0 and
                    // 2 at y 56, with cars 1 and 2 at x 32 and cars 0 and 3 at x 16. A time trial
                    // places only the player, at (24, 56).
                    if (storage.quickRace) {
                        storage.carX[1] = 4 * this.tileWidth;
                        storage.carY[1] = 4 * this.tileHeight + this.tileHeight / 2;
                        storage.carHeading[1] = 4;
                        storage.carX[2] = 4 * this.tileWidth;
                        storage.carY[2] = 7 * this.tileHeight;
                        storage.carHeading[2] = 4;
                        storage.carX[3] = 2 * this.tileWidth;
                        storage.carY[3] = 4 * this.tileHeight + this.tileHeight / 2;
                        storage.carHeading[3] = 4;
                        storage.carX[0] = 2 * this.tileWidth;
                        storage.carY[0] = 7 * this.tileHeight;
                        storage.carHeading[0] = 4;
                        // View and map offsets both start at 0. The move methods keep each map
                        // offset equal to minus the matching view offset from then on, since every
                        // scroll changes the two by opposite amounts.
                        storage.viewX = 0;
                        storage.viewY = 0;
                        storage.mapOffsetX = 0;
                        storage.mapOffsetY = 0;
                    } else {
                        storage.mapOffsetX = 0;
                        storage.mapOffsetY = 0;
                        storage.carX[0] = 3 * this.tileWidth;
                        storage.carY[0] = 7 * this.tileHeight;
                        storage.carHeading[0] = 4;
                        storage.viewX = 0;
                        storage.viewY = 0;
                    }
                    break;
                case 2:
                    storage.countdownDone = false;
                    storage.edgeTile1 = 26;
                    storage.edgeTile2 = 26;
                    storage.edgeTile3 = 26;
                    storage.markerTile1 = 25;
                    storage.markerTile2 = 25;
                    storage.markerTile3 = 25;
                    storage.speed = 0;
                    storage.raceTime[0] = 0;
                    storage.raceTime[1] = 0;
                    storage.raceTime[2] = 0;

                    for (car = 0; car < 6; ++car) {
                        this.timeDigits[car] = 0;
                    }

                    for (car = 0; car < 4; ++car) {
                        storage.finished[car] = false;
                        storage.approachedFinishLine[car] = false;
                        storage.crossedFinishLine[car] = false;
                        storage.lapStarted[car] = false;
                        storage.finishFrames[car] = 0;
                        storage.lapsDone[car] = 0;
                    }

                    if (storage.quickRace) {
                        storage.mapOffsetX = 0;
                        storage.mapOffsetY = 0;
                        storage.carX[1] = 4 * this.tileWidth;
                        storage.carY[1] = 4 * this.tileHeight + this.tileHeight / 2;
                        storage.carHeading[1] = 4;
                        storage.carX[2] = 4 * this.tileWidth;
                        storage.carY[2] = 7 * this.tileHeight;
                        storage.carHeading[2] = 4;
                        storage.carX[3] = 2 * this.tileWidth;
                        storage.carY[3] = 4 * this.tileHeight + this.tileHeight / 2;
                        storage.carHeading[3] = 4;
                        storage.carX[0] = 2 * this.tileWidth;
                        storage.carY[0] = 7 * this.tileHeight;
                        storage.carHeading[0] = 4;
                        storage.viewX = 0;
                        storage.viewY = 0;
                    } else {
                        storage.mapOffsetX = 0;
                        storage.mapOffsetY = 0;
                        storage.carX[0] = 3 * this.tileWidth;
                        storage.carY[0] = 7 * this.tileHeight;
                        storage.carHeading[0] = 4;
                        storage.viewX = 0;
                        storage.viewY = 0;
                    }
                    break;
                case 3:
                    storage.countdownDone = false;
                    storage.edgeTile1 = 15;
                    storage.edgeTile2 = 15;
                    storage.edgeTile3 = 15;
                    storage.markerTile1 = 14;
                    storage.markerTile2 = 14;
                    storage.markerTile3 = 14;
                    storage.raceTime[0] = 0;
                    storage.raceTime[1] = 0;
                    storage.raceTime[2] = 0;

                    for (car = 0; car < 6; ++car) {
                        this.timeDigits[car] = 0;
                    }

                    for (car = 0; car < 4; ++car) {
                        storage.finished[car] = false;
                        storage.approachedFinishLine[car] = false;
                        storage.crossedFinishLine[car] = false;
                        storage.lapStarted[car] = false;
                        storage.finishFrames[car] = 0;
                        storage.lapsDone[car] = 0;
                    }

                    if (storage.quickRace) {
                        storage.mapOffsetX = 0;
                        storage.mapOffsetY = 0;
                        storage.carX[1] = 4 * this.tileWidth;
                        storage.carY[1] = 4 * this.tileHeight + this.tileHeight / 2;
                        storage.carHeading[1] = 4;
                        storage.carX[2] = 4 * this.tileWidth;
                        storage.carY[2] = 7 * this.tileHeight;
                        storage.carHeading[2] = 4;
                        storage.carX[3] = 2 * this.tileWidth;
                        storage.carY[3] = 4 * this.tileHeight + this.tileHeight / 2;
                        storage.carHeading[3] = 4;
                        storage.carX[0] = 2 * this.tileWidth;
                        storage.carY[0] = 7 * this.tileHeight;
                        storage.carHeading[0] = 4;
                        storage.viewX = 0;
                        storage.viewY = 0;
                    } else {
                        storage.mapOffsetX = 0;
                        storage.mapOffsetY = 0;
                        storage.carX[0] = 3 * this.tileWidth;
                        storage.carY[0] = 7 * this.tileHeight;
                        storage.carHeading[0] = 4;
                        storage.viewX = 0;
                        storage.viewY = 0;
                    }
                    break;
                case 4:
                    storage.countdownDone = false;
                    // Track 4 sets edgeTile3 to 1, which makes drawTrack draw every base tile,
                    // markers and edges included.
                    storage.edgeTile1 = 3;
                    storage.edgeTile2 = 2;
                    storage.edgeTile3 = 1;
                    storage.markerTile1 = 75;
                    storage.markerTile2 = 68;
                    storage.markerTile3 = 68;
                    storage.raceTime[0] = 0;
                    storage.raceTime[1] = 0;
                    storage.raceTime[2] = 0;

                    for (car = 0; car < 6; ++car) {
                        this.timeDigits[car] = 0;
                    }

                    for (car = 0; car < 4; ++car) {
                        storage.finished[car] = false;
                        storage.approachedFinishLine[car] = false;
                        storage.crossedFinishLine[car] = false;
                        storage.lapStarted[car] = false;
                        storage.finishFrames[car] = 0;
                        storage.lapsDone[car] = 0;
                    }

                    if (storage.quickRace) {
                        storage.mapOffsetX = 0;
                        storage.mapOffsetY = 0;
                        storage.carX[1] = 4 * this.tileWidth;
                        storage.carY[1] = 4 * this.tileHeight + this.tileHeight / 2;
                        storage.carHeading[1] = 4;
                        storage.carX[2] = 4 * this.tileWidth;
                        storage.carY[2] = 7 * this.tileHeight;
                        storage.carHeading[2] = 4;
                        storage.carX[3] = 2 * this.tileWidth;
                        storage.carY[3] = 4 * this.tileHeight + this.tileHeight / 2;
                        storage.carHeading[3] = 4;
                        storage.carX[0] = 2 * this.tileWidth;
                        storage.carY[0] = 7 * this.tileHeight;
                        storage.carHeading[0] = 4;
                        storage.viewX = 0;
                        storage.viewY = 0;
                    } else {
                        storage.mapOffsetX = 0;
                        storage.mapOffsetY = 0;
                        storage.carX[0] = 3 * this.tileWidth;
                        storage.carY[0] = 7 * this.tileHeight;
                        storage.carHeading[0] = 4;
                        storage.viewX = 0;
                        storage.viewY = 0;
                    }
                    break;
                case 5:
                    // No edge or marker codes are set here; those came from the payload's tile
                    // codes during loadImages and must not be overwritten.
                    storage.countdownDone = false;
                    storage.raceTime[0] = 0;
                    storage.raceTime[1] = 0;
                    storage.raceTime[2] = 0;

                    for (car = 0; car < 6; ++car) {
                        this.timeDigits[car] = 0;
                    }

                    for (car = 0; car < 4; ++car) {
                        storage.finished[car] = false;
                        storage.approachedFinishLine[car] = false;
                        storage.crossedFinishLine[car] = false;
                        storage.lapStarted[car] = false;
                        storage.finishFrames[car] = 0;
                        storage.lapsDone[car] = 0;
                    }

                    if (storage.quickRace) {
                        storage.mapOffsetX = 0;
                        storage.mapOffsetY = 0;
                        storage.carX[1] = 4 * this.tileWidth;
                        storage.carY[1] = 4 * this.tileHeight + this.tileHeight / 2;
                        storage.carHeading[1] = 4;
                        storage.carX[2] = 4 * this.tileWidth;
                        storage.carY[2] = 7 * this.tileHeight;
                        storage.carHeading[2] = 4;
                        storage.carX[3] = 2 * this.tileWidth;
                        storage.carY[3] = 4 * this.tileHeight + this.tileHeight / 2;
                        storage.carHeading[3] = 4;
                        storage.carX[0] = 2 * this.tileWidth;
                        storage.carY[0] = 7 * this.tileHeight;
                        storage.carHeading[0] = 4;
                        storage.viewX = 0;
                        storage.viewY = 0;
                    } else {
                        storage.mapOffsetX = 0;
                        storage.mapOffsetY = 0;
                        storage.carX[0] = 3 * this.tileWidth;
                        storage.carY[0] = 7 * this.tileHeight;
                        storage.carHeading[0] = 4;
                        storage.viewX = 0;
                        storage.viewY = 0;
                    }
            }
        }

        // Cleared every time, so a later initLevel resets the race unless requestExit sets it
        // again.
        storage.hasSavedGame = false;
        this.levelLoaded = true;
    }

    // The header holds a section count followed by the section sizes; the payload then
    // holds the tile image, both map layers, the special tiles and the surface codes in turn.
    public final void parseLevelPayload() {
        // Header pass: tokens are split by '#' and empty tokens are skipped. The first token is
        // the section count n; tokens 1..4n are byte lengths, and later tokens are ignored. A
        // count of 0 shows a connection alert and returns before the payload is touched.
        int state = 0;
        int count = 0;
        int offset = 1;
        int sizeIndex = 0;
        int tokenIndex = 0;
        int section = 0;
        int[] sizes = null;
        TokenReader reader = new TokenReader(storage.trackHeader);

        while (!reader.atEnd) {
            String token;
            if (!(token = reader.nextToken('#')).equals("") && token != null) {
                if (state == 0) {
                    count = Integer.parseInt(token);
                    if (count == 0) {
                        Alert alert;
                        (alert = new Alert("Info")).setString("Connection Error! Try Again or check your GPRS settings.");
                        this.midlet.display.setCurrent(alert);
                        return;
                    }
                }

                // The first token passes this test with tokenIndex 0 and only allocates the size
                // array, so the sizes come from tokens 1..4n. For the header 1#900#4800#12#6 the
                // sizes become {900, 4800, 12, 6}.
                if (tokenIndex <= count * 4) {
                    if (state == 0) {
                        state = 1;
                        sizes = new int[count * 4];
                    } else {
                        sizes[sizeIndex++] = Integer.parseInt(token);
                    }
                }

                ++tokenIndex;
            }
        }

        // Payload pass: reading starts at character 1, skipping the first character, and each
        // non-zero size takes the next slice. Slices rotate through tile sheet, layers, special
        // tiles and tile codes; a size of 0 is skipped without advancing the rotation. With the
        // sizes above, the sheet is characters 1..900, the layers 901..5700, the special tiles
        // 5701..5712 and the codes 5713..5718.
        String payload = storage.trackData;

        for (int index = 0; index < sizes.length; ++index) {
            if (sizes[index] != 0) {
                if (section == 0) {
                    // Characters are turned into bytes with getBytes, which uses the platform's
                    // default encoding.
                    byte[] bytes = payload.substring(offset, sizes[index] + offset).getBytes();

                    try {
                        this.background = Image.createImage(bytes, 0, bytes.length);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    section = 1;
                } else if (section == 1) {
                    // The layer slice holds all 60×40 base tiles row by row, then the overlay in
                    // the same order: 4800 bytes read in all.
                    byte[] bytes = payload.substring(offset, sizes[index] + offset).getBytes();
                    int byteIndex = 0;

                    int row;
                    int col;
                    for (row = 0; row < this.mapWidth; ++row) {
                        for (col = 0; col < this.mapHeight; ++col) {
                            this.baseLayer[row][col] = bytes[byteIndex];
                            ++byteIndex;
                        }
                    }

                    for (row = 0; row < this.mapWidth; ++row) {
                        for (col = 0; col < this.mapHeight; ++col) {
                            this.overlayLayer[row][col] = bytes[byteIndex];
                            ++byteIndex;
                        }
                    }

                    section = 2;
                } else if (section == 2) {
                    this.specialTiles = payload.substring(offset, sizes[index] + offset).getBytes();
                    section = 3;
                } else if (section == 3) {
                    // The first six codes set the edge and marker tiles that initLevel leaves
                    // alone for track 5.
                    this.tileCodes = payload.substring(offset, sizes[index] + offset).getBytes();
                    if (this.tileCodes != null) {
                        storage.edgeTile1 = this.tileCodes[0];
                        storage.edgeTile2 = this.tileCodes[1];
                        storage.edgeTile3 = this.tileCodes[2];
                        storage.markerTile1 = this.tileCodes[3];
                        storage.markerTile2 = this.tileCodes[4];
                        storage.markerTile3 = this.tileCodes[5];
                    }

                    section = 0;
                }

                offset += sizes[index];
            }
        }

    }

    /**
     * Reads a map resource of 2×60×40 = 4800 bytes into fresh layers: 2400 base tiles row by row,
     * then 2400 overlay tiles. Every byte is read before any is copied, so a short or missing
     * resource leaves both layers all zero. The exception is swallowed; the finally block still
     * closes the stream, ignoring a failed close, and asks for garbage collection.
     */
    final void loadMapResource(String path) {
        DataInputStream stream = null;
        try {
            this.baseLayer = new byte[60][40];
            this.overlayLayer = new byte[60][40];
            int count;
            byte[] data = new byte[count = 2 * (this.mapHeight * this.mapWidth)];
            stream = new DataInputStream(this.getClass().getResourceAsStream(path));

            for (int index = 0; index < count; ++index) {
                data[index] = stream.readByte();
            }

            int pos = 0;

            int row;
            int col;
            for (row = 0; row < this.mapWidth; ++row) {
                for (col = 0; col < this.mapHeight; ++col) {
                    this.baseLayer[row][col] = data[pos++];
                }
            }

            for (row = 0; row < this.mapWidth; ++row) {
                for (col = 0; col < this.mapHeight; ++col) {
                    this.overlayLayer[row][col] = data[pos++];
                }
            }
        } catch (Exception ex) {
            return;
        } finally {
            try {
                stream.close();
            } catch (Exception ex) {
            }
            System.gc();
        }

    }

    /**
     * Prepares a new start. The player's lap flags, the countdown state (three, then two, then
     * one, each growing from block size 1) and the race clock are cleared, and stage returns to 1.
     * Lap counts and places are left to initLevel.
     */
    public final void resetRace() {
        storage.approachedFinishLine[0] = false;
        storage.crossedFinishLine[0] = false;
        storage.lapStarted[0] = false;
        storage.countdownBlockSize = 1;
        storage.countdownRow = 0;
        storage.countdownColumn = 0;
        storage.countdownThreeShown = false;
        storage.countdownTwoShown = false;
        storage.countdownDone = false;
        storage.raceTime[0] = 0;
        storage.raceTime[1] = 0;
        storage.raceTime[2] = 0;
        this.stage = 1;
    }

    /**
     * One tick for opponents 1..3. For each car it looks up the leading corners 1 and 2 for its
     * heading, refreshes all cars' corners, and shifts this car's corners one step to probe its
     * next spot. If that probe touches no other car and the car has not finished, the car moves
     * only when checkWallAhead finds an edge tile near a leading corner, which may also turn it by
     * one heading. Otherwise the scan range is widened and tried again. An ArithmeticException
     * ends the pass for the cars not yet handled.
     */
    public final void moveOpponents() {
        this.corner1Dx = 0;
        this.corner1Dy = 0;
        this.corner2Dx = 0;
        this.corner2Dy = 0;
        int car = 1;

        try {
            for (; car < 4; ++car) {
                if (storage.carHeading[car] <= this.halfAngles) {
                    this.corner1Dx = this.corner1X[storage.carHeading[car]];
                    this.corner1Dy = this.corner1Y[storage.carHeading[car]];
                    this.corner2Dx = this.corner2X[storage.carHeading[car]];
                    this.corner2Dy = this.corner2Y[storage.carHeading[car]];
                } else {
                    this.corner1Dx = this.corner3X[storage.carHeading[car] - this.halfAngles];
                    this.corner1Dy = this.corner3Y[storage.carHeading[car] - this.halfAngles];
                    this.corner2Dx = this.corner4X[storage.carHeading[car] - this.halfAngles];
                    this.corner2Dy = this.corner4Y[storage.carHeading[car] - this.halfAngles];
                }

                this.updateCorners();
                this.computeStep(car);
                this.screenCorner1X[car] += this.speedFactor * this.stepX;
                this.screenCorner1Y[car] += this.speedFactor * this.stepY;
                this.screenCorner2X[car] += this.speedFactor * this.stepX;
                this.screenCorner2Y[car] += this.speedFactor * this.stepY;
                this.screenCorner3X[car] += this.speedFactor * this.stepX;
                this.screenCorner3Y[car] += this.speedFactor * this.stepY;
                this.screenCorner4X[car] += this.speedFactor * this.stepX;
                this.screenCorner4Y[car] += this.speedFactor * this.stepY;
                if (!this.carCollides(car) && !storage.finished[car]) {
                    // Range 2 first. A true result means an edge tile lies within two tiles of a
                    // leading corner, and checkWallAhead may already have stepped the heading one
                    // way, which the wrap below fixes if it left 0..15.
                    if (!this.checkWallAhead((storage.carX[car] + this.corner1Dx) / this.tileWidth, (storage.carY[car] + this.corner1Dy) / this.tileHeight, car, 2)
                            && !this.checkWallAhead((storage.carX[car] + this.corner2Dx) / this.tileWidth, (storage.carY[car] + this.corner2Dy) / this.tileHeight, car, 2)) {
                        // Corner tiles are saved before the second updateCorners, for the wider
                        // scan with this car's grown range.
                        int c1Col = (storage.carX[car] + this.corner1Dx) / this.tileWidth;
                        int c1Row = (storage.carY[car] + this.corner1Dy) / this.tileHeight;
                        int c2Col = (storage.carX[car] + this.corner2Dx) / this.tileWidth;
                        int c2Row = (storage.carY[car] + this.corner2Dy) / this.tileHeight;
                        // Example: after three ticks without finding an edge tile the range is 5,
                        // so a scan covers columns c-5 to c+4 around corner column c. The car
                        // stands still until a scan finds one.
                        this.stuckCount[car]++;
                        this.updateCorners();
                        this.computeStep(car);
                        this.screenCorner1X[car] += this.speedFactor * this.stepX;
                        this.screenCorner1Y[car] += this.speedFactor * this.stepY;
                        this.screenCorner2X[car] += this.speedFactor * this.stepX;
                        this.screenCorner2Y[car] += this.speedFactor * this.stepY;
                        this.screenCorner3X[car] += this.speedFactor * this.stepX;
                        this.screenCorner3Y[car] += this.speedFactor * this.stepY;
                        this.screenCorner4X[car] += this.speedFactor * this.stepX;
                        this.screenCorner4Y[car] += this.speedFactor * this.stepY;
                        // Moves only if the probe is still clear and the wider scan finds an edge
                        // tile. Lap progress is not checked on this path.
                        if (!this.carCollides(car) && (this.checkWallAhead(c1Col, c1Row, car, this.stuckCount[car]) || this.checkWallAhead(c2Col, c2Row, car, this.stuckCount[car]))) {
                            if (storage.carHeading[car] < 0) {
                                storage.carHeading[car] = 15;
                            }

                            if (storage.carHeading[car] > 15) {
                                storage.carHeading[car] = 0;
                            }

                            this.computeStep(car);
                            storage.carX[car] += this.stepX;
                            storage.carY[car] += this.stepY;
                        }
                    } else {
                        // checkWallAhead turns by ±1 without wrapping, so -1 becomes 15 and 16
                        // becomes 0 before the step is recomputed.
                        if (storage.carHeading[car] < 0) {
                            storage.carHeading[car] = 15;
                        }

                        if (storage.carHeading[car] > 15) {
                            storage.carHeading[car] = 0;
                        }

                        this.computeStep(car);
                        // Lap progress uses the tile under leading corner 1, before the car moves.
                        this.updateLapProgress((storage.carX[car] + this.corner1Dx) / this.tileWidth, (storage.carY[car] + this.corner1Dy) / this.tileHeight, car);
                        storage.carX[car] += this.stepX;
                        storage.carY[car] += this.stepY;
                        this.stuckCount[car] = 2;
                    }
                }
            }
        } catch (ArithmeticException ex) {
            return;
        }

    }

    /**
     * Lap rules for opponents, tested on the tile under a leading corner in columns 1..6 (1..7 for
     * the start row). Row 15 starts a lap and clears the other flags. Row 9 marks the approach,
     * but only after a start. Row 11 marks the crossing and cancels the lap if the approach was
     * missed. With all three set the lap counts. Once lapsDone reaches lapCount, every further
     * call adds a finish frame; after 15 of them the car is finished and stops moving.
     */
    public final void updateLapProgress(int col, int row, int carIndex) {
        if (col >= 1 && col <= 6 && row == 9 && storage.lapStarted[carIndex]) {
            storage.approachedFinishLine[carIndex] = true;
        }

        if (col >= 1 && col <= 6 && row == 11) {
            storage.crossedFinishLine[carIndex] = true;
            if (!storage.approachedFinishLine[carIndex]) {
                storage.lapStarted[carIndex] = false;
            }
        }

        if (storage.approachedFinishLine[carIndex] && storage.lapStarted[carIndex] && storage.crossedFinishLine[carIndex]) {
            storage.lapsDone[carIndex]++;
            storage.lapStarted[carIndex] = false;
            // An opponent finishing its last lap while the player's finishFrames is still 0 adds
            // one to the player's place.
            if (storage.lapsDone[carIndex] >= storage.lapCount && storage.finishFrames[0] == 0) {
                storage.position[0]++;
            }
        }

        if (storage.lapsDone[carIndex] >= storage.lapCount) {
            storage.finishFrames[carIndex]++;
        }

        if (storage.finishFrames[carIndex] > 14) {
            storage.finished[carIndex] = true;
        }

        if (col >= 1 && col <= 7 && row == 15) {
            storage.lapStarted[carIndex] = true;
            storage.approachedFinishLine[carIndex] = false;
            storage.crossedFinishLine[carIndex] = false;
        }

    }

    /**
     * Looks for an edge tile next to tile (column, row) in a window of 2×range cells, in the
     * directions the heading faces. It scans the row below for headings 0..8, the column to the
     * right for 4..12, the row above for 9..15, and the column to the left for 0..4 and 12..15.
     * The first hit off the centre line turns the car one heading step and returns true at once; a
     * hit in line only marks blocked. The result is true when any edge tile was found.
     */
    public final boolean checkWallAhead(int column, int row, int carIndex, int range) {
        try {
            this.hitColumnBelow = 0;
            this.scanColumn = 0;
            this.hitRowRight = 0;
            this.scanRow = 0;
            this.hitColumnAbove = 0;
            this.scanColumnAbove = 0;
            this.hitRowLeft = 0;
            this.scanRowLeft = 0;
            this.hitFound1 = false;
            this.blocked1 = false;
            this.hitFound3 = false;
            this.blocked3 = false;
            this.hitFound2 = false;
            this.blocked2 = false;
            this.hitFound4 = false;
            this.blocked4 = false;
            if (storage.carHeading[carIndex] >= 0 && storage.carHeading[carIndex] <= 8) {
                // The window runs from range cells before the tile to range-1 after it, clamped at
                // 0 below and inside the 40 columns above.
                this.scanColumn = column - range;
                if (this.scanColumn < 0) {
                    this.scanColumn = 0;
                }

                while (this.scanColumn < column + range && this.scanColumn < 40) {
                    if (this.baseLayer[row + 1][this.scanColumn] == storage.edgeTile1 || this.baseLayer[row + 1][this.scanColumn] == storage.edgeTile2 
                            || this.baseLayer[row + 1][this.scanColumn] == storage.edgeTile3) {
                        this.hitFound1 = true;
                        this.hitColumnBelow = this.scanColumn;
                        break;
                    }

                    ++this.scanColumn;
                }

                // Example: heading 2, column 10, row 20, range 2 scans baseLayer[21][8..11]. An
                // edge tile at column 9 lies left of 10, so the heading drops to 1 and the method
                // returns true.
                if (this.hitColumnBelow < column && this.hitFound1) {
                    --storage.carHeading[carIndex];
                    return true;
                }

                if (this.hitColumnBelow > column && this.hitFound1) {
                    ++storage.carHeading[carIndex];
                    return true;
                }

                if (this.hitFound1) {
                    this.blocked1 = true;
                }
            }

            if (storage.carHeading[carIndex] >= 4 && storage.carHeading[carIndex] <= 12) {
                this.scanRow = row - range;
                if (this.scanRow < 0) {
                    this.scanRow = 0;
                }

                while (this.scanRow < row + range && this.scanRow < 60) {
                    if (this.baseLayer[this.scanRow][column + 1] == storage.edgeTile1 || this.baseLayer[this.scanRow][column + 1] == storage.edgeTile2 
                            || this.baseLayer[this.scanRow][column + 1] == storage.edgeTile3) {
                        this.hitFound2 = true;
                        this.hitRowRight = this.scanRow;
                        break;
                    }

                    ++this.scanRow;
                }

                // This check runs only when the scan below found nothing, so at most one turn
                // happens per call. A hit above the row turns by +1, one below by -1.
                if (this.hitRowRight < row && this.hitFound2 && !this.hitFound1) {
                    ++storage.carHeading[carIndex];
                    return true;
                }

                if (this.hitRowRight > row && this.hitFound2 && !this.hitFound1) {
                    --storage.carHeading[carIndex];
                    return true;
                }

                if (this.hitFound2) {
                    this.blocked2 = true;
                }
            }

            if (storage.carHeading[carIndex] > 8 && storage.carHeading[carIndex] < 16) {
                this.scanColumnAbove = column - range;
                if (this.scanColumnAbove < 0) {
                    this.scanColumnAbove = 0;
                }

                // Row 0 is treated as row 1 so the row above stays inside the map.
                if (row == 0) {
                    row = 1;
                }

                while (this.scanColumnAbove < column + range && this.scanColumnAbove < 40) {
                    if (this.baseLayer[row - 1][this.scanColumnAbove] == storage.edgeTile1 || this.baseLayer[row - 1][this.scanColumnAbove] == storage.edgeTile2
                             || this.baseLayer[row - 1][this.scanColumnAbove] == storage.edgeTile3) {
                        this.hitFound3 = true;
                        this.hitColumnAbove = this.scanColumnAbove;
                        break;
                    }

                    ++this.scanColumnAbove;
                }

                if (this.hitColumnAbove < column && this.hitFound3 && !this.hitFound1 && !this.hitFound2) {
                    ++storage.carHeading[carIndex];
                    return true;
                }

                if (this.hitColumnAbove > column && this.hitFound3 && !this.hitFound1 && !this.hitFound2) {
                    --storage.carHeading[carIndex];
                    return true;
                }

                if (this.hitFound3) {
                    this.blocked3 = true;
                }
            }

            // Headings 5..11 skip the left scan and report whether any of the first three scans
            // hit.
            if (storage.carHeading[carIndex] < 12 && storage.carHeading[carIndex] > 4) {
                return !this.hitFound1 && !this.hitFound3 && !this.hitFound2 ? false : true;
            }

            this.scanRowLeft = row - range;
            if (this.scanRowLeft < 0) {
                this.scanRowLeft = 0;
            }

            while (this.scanRowLeft < row + range && this.scanRowLeft < 60) {
                if (this.baseLayer[this.scanRowLeft][column - 1] == storage.edgeTile1 || this.baseLayer[this.scanRowLeft][column - 1] == storage.edgeTile2 
                        || this.baseLayer[this.scanRowLeft][column - 1] == storage.edgeTile3) {
                    this.hitFound4 = true;
                    this.hitRowLeft = this.scanRowLeft;
                    break;
                }

                ++this.scanRowLeft;
            }

            if (this.hitRowLeft < row && this.hitFound4 && !this.hitFound1 && !this.hitFound3 && !this.hitFound2) {
                --storage.carHeading[carIndex];
                return true;
            }

            if (this.hitRowLeft > row && this.hitFound4 && !this.hitFound1 && !this.hitFound3 && !this.hitFound2) {
                ++storage.carHeading[carIndex];
                return true;
            }

            if (this.hitFound4) {
                this.blocked4 = true;
            }
        } catch (Exception ex) {
        }

        // Reached when no turn happened, including when an index left the map and the exception
        // was swallowed. The result is true when any completed scan found an edge tile in line
        // with the given tile.
        if (!this.blocked1 && !this.blocked3 && !this.blocked2 && !this.blocked4) {
            return false;
        }
        return true;
    }

    /**
     * Converts a heading to a step of four units split between x and y, with the default split of
     * 8 and 4. Heading 0 gives (-4, 0), 2 gives (-2, 2), 4 gives (0, 4), 8 gives (4, 0), 10 gives
     * (2, -2), 12 gives (0, -4) and 14 gives (-2, -2). Opponents add the step; the player
     * subtracts it in moveCarForward and adds it in moveCarBackward.
     */
    public final void computeStep(int car) {
        if (storage.carHeading[car] <= this.halfAngles) {
            this.angleDelta = storage.carHeading[car] - this.quarterAngles;
            this.stepX = this.angleDelta;
            if (this.angleDelta < 1) {
                this.stepY = this.quarterAngles + this.angleDelta;
            } else {
                this.stepY = this.quarterAngles - this.angleDelta;
            }

        } else {
            this.angleDelta = this.quarterAngles - storage.carHeading[car] % this.halfAngles;
            this.stepX = this.angleDelta;
            if (this.angleDelta > -1) {
                this.stepY = this.angleDelta - this.quarterAngles;
            } else {
                this.stepY = -this.quarterAngles - this.angleDelta;
            }

        }
    }

    /**
     * Rebuilds the four corner points of every car from its position and heading, using the table
     * swap for headings above halfAngles. An exception stops the loop and leaves the remaining
     * cars' corners from the previous call.
     */
    public final void updateCorners() {
        try {
            for (int car = 0; car < 4; ++car) {
                if (storage.carHeading[car] <= this.halfAngles) {
                    this.screenCorner1X[car] = storage.carX[car] + this.corner1X[storage.carHeading[car]];
                    this.screenCorner1Y[car] = storage.carY[car] + this.corner1Y[storage.carHeading[car]];
                    this.screenCorner2X[car] = storage.carX[car] + this.corner2X[storage.carHeading[car]];
                    this.screenCorner2Y[car] = storage.carY[car] + this.corner2Y[storage.carHeading[car]];
                    this.screenCorner3X[car] = storage.carX[car] + this.corner3X[storage.carHeading[car]];
                    this.screenCorner3Y[car] = storage.carY[car] + this.corner3Y[storage.carHeading[car]];
                    this.screenCorner4X[car] = storage.carX[car] + this.corner4X[storage.carHeading[car]];
                    this.screenCorner4Y[car] = storage.carY[car] + this.corner4Y[storage.carHeading[car]];
                } else {
                    this.screenCorner1X[car] = storage.carX[car] + this.corner3X[storage.carHeading[car] - this.halfAngles];
                    this.screenCorner1Y[car] = storage.carY[car] + this.corner3Y[storage.carHeading[car] - this.halfAngles];
                    this.screenCorner2X[car] = storage.carX[car] + this.corner4X[storage.carHeading[car] - this.halfAngles];
                    this.screenCorner2Y[car] = storage.carY[car] + this.corner4Y[storage.carHeading[car] - this.halfAngles];
                    this.screenCorner3X[car] = storage.carX[car] + this.corner1X[storage.carHeading[car] - this.halfAngles];
                    this.screenCorner3Y[car] = storage.carY[car] + this.corner1Y[storage.carHeading[car] - this.halfAngles];
                    this.screenCorner4X[car] = storage.carX[car] + this.corner2X[storage.carHeading[car] - this.halfAngles];
                    this.screenCorner4Y[car] = storage.carY[car] + this.corner2Y[storage.carHeading[car] - this.halfAngles];
                }

                // Player positions are on screen, so the view offset is added to bring them into
                // track pixels like the opponents'.
                if (car == 0) {
                    this.screenCorner1X[car] += storage.viewX;
                    this.screenCorner1Y[car] += storage.viewY;
                    this.screenCorner2X[car] += storage.viewX;
                    this.screenCorner2Y[car] += storage.viewY;
                    this.screenCorner3X[car] += storage.viewX;
                    this.screenCorner3Y[car] += storage.viewY;
                    this.screenCorner4X[car] += storage.viewX;
                    this.screenCorner4Y[car] += storage.viewY;
                }
            }
        } catch (Exception ex) {
            return;
        }

    }

    /**
     * Point-in-box test: true when (x, y) lies inside the closed box from (minX, minY) to (maxX,
     * maxY), edges included.
     */
    public final boolean rectsOverlap(int x, int y, int unusedA, int unusedB, int minX, int minY, int maxX, int maxY) {
        if (x >= minX && x <= maxX && y >= minY && y <= maxY) {
            return true;
        }
        return false;
    }

    /**
     * Tests whether either leading corner of the given car lies inside the axis-aligned box around
     * another car's four corners. It checks the other three cars in order and returns on the first
     * hit. Each min and max comes from a chain of comparisons in which the first corner not beaten
     * wins ties. Example: another car's corners at x 40, 59, 44 and 55 give a box from 40 to 59,
     * so a leading corner at x 50 is inside if its y also falls in range.
     */
    public final boolean carCollides(int car) {
        this.boxMaxX = 0;
        this.boxMaxY = 0;
        this.otherBoxMinX = 0;
        this.otherBoxMinY = 0;
        this.otherBoxMaxX = 0;
        this.otherBoxMaxY = 0;
        if (this.screenCorner1X[car] >= this.screenCorner2X[car] && this.screenCorner1X[car] >= this.screenCorner3X[car] && this.screenCorner1X[car] >= this.screenCorner4X[car]) {
            this.boxMaxX = this.screenCorner1X[car];
        } else if (this.screenCorner2X[car] >= this.screenCorner1X[car] && this.screenCorner2X[car] >= this.screenCorner3X[car] && this.screenCorner2X[car] >= this.screenCorner4X[car]) {
            this.boxMaxX = this.screenCorner2X[car];
        } else if (this.screenCorner3X[car] >= this.screenCorner1X[car] && this.screenCorner3X[car] >= this.screenCorner2X[car] && this.screenCorner3X[car] >= this.screenCorner4X[car]) {
            this.boxMaxX = this.screenCorner3X[car];
        } else if (this.screenCorner4X[car] >= this.screenCorner1X[car] && this.screenCorner4X[car] >= this.screenCorner2X[car] && this.screenCorner4X[car] >= this.screenCorner3X[car]) {
            this.boxMaxX = this.screenCorner4X[car];
        }

        if (this.screenCorner1Y[car] >= this.screenCorner2Y[car] && this.screenCorner1Y[car] >= this.screenCorner3Y[car] && this.screenCorner1Y[car] >= this.screenCorner4Y[car]) {
            this.boxMaxY = this.screenCorner1Y[car];
        } else if (this.screenCorner2Y[car] >= this.screenCorner1Y[car] && this.screenCorner2Y[car] >= this.screenCorner3Y[car] && this.screenCorner2Y[car] >= this.screenCorner4Y[car]) {
            this.boxMaxY = this.screenCorner2Y[car];
        } else if (this.screenCorner3Y[car] >= this.screenCorner1Y[car] && this.screenCorner3Y[car] >= this.screenCorner2Y[car] && this.screenCorner3Y[car] >= this.screenCorner4Y[car]) {
            this.boxMaxY = this.screenCorner3Y[car];
        } else if (this.screenCorner4Y[car] >= this.screenCorner1Y[car] && this.screenCorner4Y[car] >= this.screenCorner2Y[car] && this.screenCorner4Y[car] >= this.screenCorner3Y[car]) {
            this.boxMaxY = this.screenCorner4Y[car];
        }

        // The other car's bounds are rebuilt for each car checked; only corners 1 and 2 of the
        // moving car are tested against them.
        for (int other = 0; other < 4; ++other) {
            if (other != car) {
                if (this.screenCorner1X[other] <= this.screenCorner2X[other] && this.screenCorner1X[other] <= this.screenCorner3X[other] && this.screenCorner1X[other] <= this.screenCorner4X[other]) {
                    this.otherBoxMinX = this.screenCorner1X[other];
                } else if (this.screenCorner2X[other] <= this.screenCorner1X[other] && this.screenCorner2X[other] <= this.screenCorner3X[other] && this.screenCorner2X[other] <= this.screenCorner4X[other]) {
                    this.otherBoxMinX = this.screenCorner2X[other];
                } else if (this.screenCorner3X[other] <= this.screenCorner1X[other] && this.screenCorner3X[other] <= this.screenCorner2X[other] && this.screenCorner3X[other] <= this.screenCorner4X[other]) {
                    this.otherBoxMinX = this.screenCorner3X[other];
                } else if (this.screenCorner4X[other] <= this.screenCorner1X[other] && this.screenCorner4X[other] <= this.screenCorner2X[other] && this.screenCorner4X[other] <= this.screenCorner3X[other]) {
                    this.otherBoxMinX = this.screenCorner4X[other];
                }

                if (this.screenCorner1Y[other] <= this.screenCorner2Y[other] && this.screenCorner1Y[other] <= this.screenCorner3Y[other] && this.screenCorner1Y[other] <= this.screenCorner4Y[other]) {
                    this.otherBoxMinY = this.screenCorner1Y[other];
                } else if (this.screenCorner2Y[other] <= this.screenCorner1Y[other] && this.screenCorner2Y[other] <= this.screenCorner3Y[other] && this.screenCorner2Y[other] <= this.screenCorner4Y[other]) {
                    this.otherBoxMinY = this.screenCorner2Y[other];
                } else if (this.screenCorner3Y[other] <= this.screenCorner1Y[other] && this.screenCorner3Y[other] <= this.screenCorner2Y[other] && this.screenCorner3Y[other] <= this.screenCorner4Y[other]) {
                    this.otherBoxMinY = this.screenCorner3Y[other];
                } else if (this.screenCorner4Y[other] <= this.screenCorner1Y[other] && this.screenCorner4Y[other] <= this.screenCorner2Y[other] && this.screenCorner4Y[other] <= this.screenCorner3Y[other]) {
                    this.otherBoxMinY = this.screenCorner4Y[other];
                }

                if (this.screenCorner1X[other] >= this.screenCorner2X[other] && this.screenCorner1X[other] >= this.screenCorner3X[other] && this.screenCorner1X[other] >= this.screenCorner4X[other]) {
                    this.otherBoxMaxX = this.screenCorner1X[other];
                } else if (this.screenCorner2X[other] >= this.screenCorner1X[other] && this.screenCorner2X[other] >= this.screenCorner3X[other] && this.screenCorner2X[other] >= this.screenCorner4X[other]) {
                    this.otherBoxMaxX = this.screenCorner2X[other];
                } else if (this.screenCorner3X[other] >= this.screenCorner1X[other] && this.screenCorner3X[other] >= this.screenCorner2X[other] && this.screenCorner3X[other] >= this.screenCorner4X[other]) {
                    this.otherBoxMaxX = this.screenCorner3X[other];
                } else if (this.screenCorner4X[other] >= this.screenCorner1X[other] && this.screenCorner4X[other] >= this.screenCorner2X[other] && this.screenCorner4X[other] >= this.screenCorner3X[other]) {
                    this.otherBoxMaxX = this.screenCorner4X[other];
                }

                if (this.screenCorner1Y[other] >= this.screenCorner2Y[other] && this.screenCorner1Y[other] >= this.screenCorner3Y[other] && this.screenCorner1Y[other] >= this.screenCorner4Y[other]) {
                    this.otherBoxMaxY = this.screenCorner1Y[other];
                } else if (this.screenCorner2Y[other] >= this.screenCorner1Y[other] && this.screenCorner2Y[other] >= this.screenCorner3Y[other] && this.screenCorner2Y[other] >= this.screenCorner4Y[other]) {
                    this.otherBoxMaxY = this.screenCorner2Y[other];
                } else if (this.screenCorner3Y[other] >= this.screenCorner1Y[other] && this.screenCorner3Y[other] >= this.screenCorner2Y[other] && this.screenCorner3Y[other] >= this.screenCorner4Y[other]) {
                    this.otherBoxMaxY = this.screenCorner3Y[other];
                } else if (this.screenCorner4Y[other] >= this.screenCorner1Y[other] && this.screenCorner4Y[other] >= this.screenCorner2Y[other] && this.screenCorner4Y[other] >= this.screenCorner3Y[other]) {
                    this.otherBoxMaxY = this.screenCorner4Y[other];
                }

                if (this.rectsOverlap(this.screenCorner1X[car], this.screenCorner1Y[car], this.boxMaxX, this.boxMaxY, this.otherBoxMinX, this.otherBoxMinY, this.otherBoxMaxX, this.otherBoxMaxY) 
                        || this.rectsOverlap(this.screenCorner2X[car], this.screenCorner2Y[car], this.boxMaxX, this.boxMaxY, this.otherBoxMinX, this.otherBoxMinY, this.otherBoxMaxX, this.otherBoxMaxY)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Player version of the overlap test. The two points are the player's leading corners after
     * the move, in track pixels, and the boxes are those of opponents 1..3 from their last
     * updateCorners. It loops on the shared colIndex field, which holds 4 afterwards unless a hit
     * returns first.
     */
    public final boolean carBoxCollides(int x1, int y1, int x2, int y2) {
        this.boxMaxX = 0;
        this.boxMaxY = 0;
        this.otherBoxMinX = 0;
        this.otherBoxMinY = 0;
        this.otherBoxMaxX = 0;
        this.otherBoxMaxY = 0;
        if (x1 >= x2 && x1 >= this.corner3Dx && x1 >= this.corner4Dx) {
            this.boxMaxX = x1;
        } else if (x2 >= x1 && x2 >= this.corner3Dx && x2 >= this.corner4Dx) {
            this.boxMaxX = x2;
        } else if (this.corner3Dx >= x1 && this.corner3Dx >= x2 && this.corner3Dx >= this.corner4Dx) {
            this.boxMaxX = this.corner3Dx;
        } else if (this.corner4Dx >= x1 && this.corner4Dx >= x2 && this.corner4Dx >= this.corner3Dx) {
            this.boxMaxX = this.corner4Dx;
        }

        if (y1 >= y2 && y1 >= this.corner3Dy && y1 >= this.corner4Dy) {
            this.boxMaxY = y1;
        } else if (y2 >= y1 && y2 >= this.corner3Dy && y2 >= this.corner4Dy) {
            this.boxMaxY = y2;
        } else if (this.corner3Dy >= y1 && this.corner3Dy >= y2 && this.corner3Dy >= this.corner4Dy) {
            this.boxMaxY = this.corner3Dy;
        } else if (this.corner4Dy >= y1 && this.corner4Dy >= y2 && this.corner4Dy >= this.corner3Dy) {
            this.boxMaxY = this.corner4Dy;
        }

        for (this.colIndex = 1; this.colIndex < 4; ++this.colIndex) {
            if (this.screenCorner1X[this.colIndex] <= this.screenCorner2X[this.colIndex] && this.screenCorner1X[this.colIndex] <= this.screenCorner3X[this.colIndex] 
                    && this.screenCorner1X[this.colIndex] <= this.screenCorner4X[this.colIndex]) {
                this.otherBoxMinX = this.screenCorner1X[this.colIndex];
            } else if (this.screenCorner2X[this.colIndex] <= this.screenCorner1X[this.colIndex] && this.screenCorner2X[this.colIndex] <= this.screenCorner3X[this.colIndex] 
                    && this.screenCorner2X[this.colIndex] <= this.screenCorner4X[this.colIndex]) {
                this.otherBoxMinX = this.screenCorner2X[this.colIndex];
            } else if (this.screenCorner3X[this.colIndex] <= this.screenCorner1X[this.colIndex] && this.screenCorner3X[this.colIndex] <= this.screenCorner2X[this.colIndex] 
                    && this.screenCorner3X[this.colIndex] <= this.screenCorner4X[this.colIndex]) {
                this.otherBoxMinX = this.screenCorner3X[this.colIndex];
            } else if (this.screenCorner4X[this.colIndex] <= this.screenCorner1X[this.colIndex] && this.screenCorner4X[this.colIndex] <= this.screenCorner2X[this.colIndex] 
                    && this.screenCorner4X[this.colIndex] <= this.screenCorner3X[this.colIndex]) {
                this.otherBoxMinX = this.screenCorner4X[this.colIndex];
            }

            if (this.screenCorner1Y[this.colIndex] <= this.screenCorner2Y[this.colIndex] && this.screenCorner1Y[this.colIndex] <= this.screenCorner3Y[this.colIndex] 
                    && this.screenCorner1Y[this.colIndex] <= this.screenCorner4Y[this.colIndex]) {
                this.otherBoxMinY = this.screenCorner1Y[this.colIndex];
            } else if (this.screenCorner2Y[this.colIndex] <= this.screenCorner1Y[this.colIndex] && this.screenCorner2Y[this.colIndex] <= this.screenCorner3Y[this.colIndex] 
                    && this.screenCorner2Y[this.colIndex] <= this.screenCorner4Y[this.colIndex]) {
                this.otherBoxMinY = this.screenCorner2Y[this.colIndex];
            } else if (this.screenCorner3Y[this.colIndex] <= this.screenCorner1Y[this.colIndex] && this.screenCorner3Y[this.colIndex] <= this.screenCorner2Y[this.colIndex] 
                    && this.screenCorner3Y[this.colIndex] <= this.screenCorner4Y[this.colIndex]) {
                this.otherBoxMinY = this.screenCorner3Y[this.colIndex];
            } else if (this.screenCorner4Y[this.colIndex] <= this.screenCorner1Y[this.colIndex] && this.screenCorner4Y[this.colIndex] <= this.screenCorner2Y[this.colIndex] 
                    && this.screenCorner4Y[this.colIndex] <= this.screenCorner3Y[this.colIndex]) {
                this.otherBoxMinY = this.screenCorner4Y[this.colIndex];
            }

            if (this.screenCorner1X[this.colIndex] >= this.screenCorner2X[this.colIndex] && this.screenCorner1X[this.colIndex] >= this.screenCorner3X[this.colIndex] 
                    && this.screenCorner1X[this.colIndex] >= this.screenCorner4X[this.colIndex]) {
                this.otherBoxMaxX = this.screenCorner1X[this.colIndex];
            } else if (this.screenCorner2X[this.colIndex] >= this.screenCorner1X[this.colIndex] && this.screenCorner2X[this.colIndex] >= this.screenCorner3X[this.colIndex] 
                    && this.screenCorner2X[this.colIndex] >= this.screenCorner4X[this.colIndex]) {
                this.otherBoxMaxX = this.screenCorner2X[this.colIndex];
            } else if (this.screenCorner3X[this.colIndex] >= this.screenCorner1X[this.colIndex] && this.screenCorner3X[this.colIndex] >= this.screenCorner2X[this.colIndex] 
                    && this.screenCorner3X[this.colIndex] >= this.screenCorner4X[this.colIndex]) {
                this.otherBoxMaxX = this.screenCorner3X[this.colIndex];
            } else if (this.screenCorner4X[this.colIndex] >= this.screenCorner1X[this.colIndex] && this.screenCorner4X[this.colIndex] >= this.screenCorner2X[this.colIndex] 
                    && this.screenCorner4X[this.colIndex] >= this.screenCorner3X[this.colIndex]) {
                this.otherBoxMaxX = this.screenCorner4X[this.colIndex];
            }

            if (this.screenCorner1Y[this.colIndex] >= this.screenCorner2Y[this.colIndex] && this.screenCorner1Y[this.colIndex] >= this.screenCorner3Y[this.colIndex] 
                    && this.screenCorner1Y[this.colIndex] >= this.screenCorner4Y[this.colIndex]) {
                this.otherBoxMaxY = this.screenCorner1Y[this.colIndex];
            } else if (this.screenCorner2Y[this.colIndex] >= this.screenCorner1Y[this.colIndex] && this.screenCorner2Y[this.colIndex] >= this.screenCorner3Y[this.colIndex] 
                    && this.screenCorner2Y[this.colIndex] >= this.screenCorner4Y[this.colIndex]) {
                this.otherBoxMaxY = this.screenCorner2Y[this.colIndex];
            } else if (this.screenCorner3Y[this.colIndex] >= this.screenCorner1Y[this.colIndex] && this.screenCorner3Y[this.colIndex] >= this.screenCorner2Y[this.colIndex] 
                    && this.screenCorner3Y[this.colIndex] >= this.screenCorner4Y[this.colIndex]) {
                this.otherBoxMaxY = this.screenCorner3Y[this.colIndex];
            } else if (this.screenCorner4Y[this.colIndex] >= this.screenCorner1Y[this.colIndex] && this.screenCorner4Y[this.colIndex] >= this.screenCorner2Y[this.colIndex] 
                    && this.screenCorner4Y[this.colIndex] >= this.screenCorner3Y[this.colIndex]) {
                this.otherBoxMaxY = this.screenCorner4Y[this.colIndex];
            }

            if (this.rectsOverlap(x1, y1, this.boxMaxX, this.boxMaxY, this.otherBoxMinX, this.otherBoxMinY, this.otherBoxMaxX, this.otherBoxMaxY) 
                    || this.rectsOverlap(x2, y2, this.boxMaxX, this.boxMaxY, this.otherBoxMinX, this.otherBoxMinY, this.otherBoxMaxX, this.otherBoxMaxY)) {
                return true;
            }
        }

        return false;
    }

    /**
     * One player tick, moving by minus the step. Turn flags first change the heading by one,
     * wrapping within 0..15; then the step and corner offsets are taken for the new heading, and
     * corners 3 and 4 lead in this direction. The car moves only when isDrivableTile answers false
     * for both leading corner tiles. Otherwise it stays, speed drops by 8, and a car already
     * counting finish frames is finished. In a quick race a move that would put a leading corner
     * inside an opponent's box is refused as well.
     */
    public final void moveCarForward() {
        try {
            if (this.turnLeftHeld) {
                --storage.carHeading[0];
                if (storage.carHeading[0] < 0) {
                    storage.carHeading[0] = 15;
                }
            } else if (this.turnRightHeld) {
                ++storage.carHeading[0];
                if (storage.carHeading[0] > 15) {
                    storage.carHeading[0] = 0;
                }
            }

            if (storage.carHeading[0] <= this.halfAngles) {
                this.angleDelta = storage.carHeading[0] - this.quarterAngles;
                this.stepX = this.angleDelta;
                if (this.angleDelta < 1) {
                    this.stepY = this.quarterAngles + this.angleDelta;
                } else {
                    this.stepY = this.quarterAngles - this.angleDelta;
                }

                this.corner1Dx = this.corner1X[storage.carHeading[0]];
                this.corner1Dy = this.corner1Y[storage.carHeading[0]];
                this.corner2Dx = this.corner2X[storage.carHeading[0]];
                this.corner2Dy = this.corner2Y[storage.carHeading[0]];
                this.corner3Dx = this.corner3X[storage.carHeading[0]];
                this.corner3Dy = this.corner3Y[storage.carHeading[0]];
                this.corner4Dx = this.corner4X[storage.carHeading[0]];
                this.corner4Dy = this.corner4Y[storage.carHeading[0]];
            } else {
                this.angleDelta = this.quarterAngles - storage.carHeading[0] % this.halfAngles;
                this.stepX = this.angleDelta;
                if (this.angleDelta > -1) {
                    this.stepY = this.angleDelta - this.quarterAngles;
                } else {
                    this.stepY = -this.quarterAngles - this.angleDelta;
                }

                // Above halfAngles the tables swap roles, so corners 3 and 4 come from tables 1
                // and 2 at heading-8.
                this.corner3Dx = this.corner1X[storage.carHeading[0] - this.halfAngles];
                this.corner3Dy = this.corner1Y[storage.carHeading[0] - this.halfAngles];
                this.corner4Dx = this.corner2X[storage.carHeading[0] - this.halfAngles];
                this.corner4Dy = this.corner2Y[storage.carHeading[0] - this.halfAngles];
                this.corner1Dx = this.corner3X[storage.carHeading[0] - this.halfAngles];
                this.corner1Dy = this.corner3Y[storage.carHeading[0] - this.halfAngles];
                this.corner2Dx = this.corner4X[storage.carHeading[0] - this.halfAngles];
                this.corner2Dy = this.corner4Y[storage.carHeading[0] - this.halfAngles];
            }

            // Tiles are taken at the current position, while the absolute corner positions below
            // already include the step, for the opponent test.
            this.tileX1 = (storage.carX[0] + storage.viewX + this.corner3Dx) / 8;
            this.tileY1 = (storage.carY[0] + storage.viewY + this.corner3Dy) / 8;
            this.tileX2 = (storage.carX[0] + storage.viewX + this.corner4Dx) / 8;
            this.tileY2 = (storage.carY[0] + storage.viewY + this.corner4Dy) / 8;
            this.corner3Dx = storage.carX[0] + storage.viewX + this.corner3Dx - this.stepX;
            this.corner3Dy = storage.carY[0] + storage.viewY + this.corner3Dy - this.stepY;
            this.corner4Dx = storage.carX[0] + storage.viewX + this.corner4Dx - this.stepX;
            this.corner4Dy = storage.carY[0] + storage.viewY + this.corner4Dy - this.stepY;
            if (!this.isDrivableTile(this.tileX1, this.tileY1) && !this.isDrivableTile(this.tileX2, this.tileY2)) {
                if (storage.quickRace && this.carBoxCollides(this.corner3Dx, this.corner3Dy, this.corner4Dx, this.corner4Dy)) {
                    if (storage.finishFrames[0] != 0) {
                        storage.finished[0] = true;
                    }
                } else {
                    // Speed climbs by 4 per moving tick up to 20 (0, 4, 8 ... 20) and falls by 8
                    // when blocked: from 20 it goes 12, 4, then -4, and a value of 0 or below
                    // draws no bar. In this class speed only sets the bar length in drawDashboard.
                    if (storage.speed < 20) {
                        storage.speed += 4;
                    }

                    // Player lap rules on the tile under corner 3, columns 1..6. Row 10 starts a
                    // lap, row 7 marks the approach, and row 9 marks the crossing; a crossing
                    // without the approach cancels the lap. drawTrack paints its white line on row
                    // 9.
                    if (this.tileX1 >= 1 && this.tileX1 <= 6 && this.tileY1 == 7 && storage.lapStarted[0]) {
                        storage.approachedFinishLine[0] = true;
                    }

                    if (this.tileX1 >= 1 && this.tileX1 <= 6 && this.tileY1 == 9) {
                        storage.crossedFinishLine[0] = true;
                        if (!storage.approachedFinishLine[0]) {
                            storage.lapStarted[0] = false;
                        }
                    }

                    if (storage.approachedFinishLine[0] && storage.lapStarted[0] && storage.crossedFinishLine[0]) {
                        ++storage.lapsDone[0];
                        storage.lapStarted[0] = false;
                        // A quick race adds one to position[0] only on the final lap; a time trial
                        // adds one for every lap.
                        if (storage.quickRace && storage.lapsDone[0] >= storage.lapCount) {
                            ++storage.position[0];
                        } else if (!storage.quickRace) {
                            ++storage.position[0];
                        }
                    }

                    // Finish frames start after one lap in a time trial and after lapCount laps in
                    // a quick race. After 17 of them the player is finished.
                    if (!storage.quickRace && storage.lapsDone[0] >= 1) {
                        ++storage.finishFrames[0];
                    } else if (storage.quickRace && storage.lapsDone[0] >= storage.lapCount) {
                        ++storage.finishFrames[0];
                    }

                    if (storage.finishFrames[0] > 16) {
                        storage.finished[0] = true;
                    }

                    if (this.tileX1 >= 1 && this.tileX1 <= 6 && this.tileY1 == 10) {
                        storage.lapStarted[0] = true;
                        storage.approachedFinishLine[0] = false;
                        storage.crossedFinishLine[0] = false;
                    }

                    // Vertical move. Distance to the track bottom below 400 means the car is more
                    // than 80 pixels from the top. Example: heading 12 gives stepY -4, so the car
                    // heads down. While scrollVertical(-4) keeps mapOffsetY within -320..0, the
                    // map scrolls and viewY grows by 4 with the car fixed on screen. Past that
                    // limit the car itself moves, as long as it stays more than 28 pixels above
                    // the bottom.
                    if (this.trackHeightPx - (storage.viewY + storage.carY[0]) < this.trackHeightPx - 80 && storage.carHeading[0] > 8 && storage.carHeading[0] < 15) {
                        if (!this.scrollVertical(this.stepY)) {
                            if (this.trackHeightPx - (storage.viewY + storage.carY[0]) > this.carHeight + this.carHeight / 2) {
                                storage.carY[0] -= this.stepY;
                            }
                        } else {
                            storage.viewY -= this.stepY;
                        }
                    } else if (this.trackHeightPx - (storage.viewY + storage.carY[0]) > 80 && storage.carHeading[0] > 0 && storage.carHeading[0] < 8) {
                        if (!this.scrollVertical(this.stepY)) {
                            if (this.trackHeightPx - (storage.viewY + storage.carY[0]) < this.trackHeightPx - this.carHeight / 2) {
                                storage.carY[0] -= this.stepY;
                            }
                        } else {
                            storage.viewY -= this.stepY;
                        }
                    } else if (storage.carY[0] > 0 || storage.carHeading[0] > 0 && storage.carHeading[0] < 8) {
                        storage.carY[0] -= this.stepY;
                    }

                    // Horizontal move with the same scheme at a 64-pixel margin. Headings 13..15
                    // and 0..3 move right and 5..11 move left; scrollHorizontal keeps mapOffsetX
                    // within -192..0.
                    if (this.trackWidthPx - (storage.viewX + storage.carX[0]) < this.trackWidthPx - 64 && (storage.carHeading[0] > 12 || storage.carHeading[0] < 4)) {
                        if (!this.scrollHorizontal(this.stepX)) {
                            if (this.trackWidthPx - (storage.viewX + storage.carX[0]) > this.carWidth + this.carWidth / 2) {
                                storage.carX[0] -= this.stepX;
                            }
                        } else {
                            storage.viewX -= this.stepX;
                        }
                    } else if (this.trackWidthPx - (storage.viewX + storage.carX[0]) > 64 && storage.carHeading[0] > 4 && storage.carHeading[0] < 12) {
                        if (!this.scrollHorizontal(this.stepX)) {
                            if (this.trackWidthPx - (storage.viewX + storage.carX[0]) < this.trackWidthPx - this.carWidth / 2) {
                                storage.carX[0] -= this.stepX;
                            }
                        } else {
                            storage.viewX -= this.stepX;
                        }
                    } else if (storage.carX[0] > 0 || storage.carHeading[0] > 0 && storage.carHeading[0] < 8) {
                        storage.carX[0] -= this.stepX;
                    }
                }
            } else {
                // Blocked: a car already in its finish frames ends the race now.
                if (storage.finishFrames[0] != 0) {
                    storage.finished[0] = true;
                }

                if (storage.speed > 0) {
                    storage.speed -= 8;
                }
            }
        } catch (ArithmeticException ex) {
            return;
        }

    }

    /**
     * Mirror of moveCarForward that moves by plus the step. Corners 1 and 2 lead, the lap, speed
     * and blocking rules are the same, and the scroll cases are flipped to match the opposite
     * direction.
     */
    public final void moveCarBackward() {
        try {
            if (this.turnLeftHeld) {
                --storage.carHeading[0];
                if (storage.carHeading[0] < 0) {
                    storage.carHeading[0] = 15;
                }
            } else if (this.turnRightHeld) {
                ++storage.carHeading[0];
                if (storage.carHeading[0] > 15) {
                    storage.carHeading[0] = 0;
                }
            }

            if (storage.carHeading[0] <= this.halfAngles) {
                this.angleDelta = storage.carHeading[0] - this.quarterAngles;
                this.stepX = this.angleDelta;
                if (this.angleDelta < 1) {
                    this.stepY = this.quarterAngles + this.angleDelta;
                } else {
                    this.stepY = this.quarterAngles - this.angleDelta;
                }

                this.corner1Dx = this.corner1X[storage.carHeading[0]];
                this.corner1Dy = this.corner1Y[storage.carHeading[0]];
                this.corner2Dx = this.corner2X[storage.carHeading[0]];
                this.corner2Dy = this.corner2Y[storage.carHeading[0]];
                this.corner3Dx = this.corner3X[storage.carHeading[0]];
                this.corner3Dy = this.corner3Y[storage.carHeading[0]];
                this.corner4Dx = this.corner4X[storage.carHeading[0]];
                this.corner4Dy = this.corner4Y[storage.carHeading[0]];
            } else {
                this.angleDelta = this.quarterAngles - storage.carHeading[0] % this.halfAngles;
                this.stepX = this.angleDelta;
                if (this.angleDelta > -1) {
                    this.stepY = this.angleDelta - this.quarterAngles;
                } else {
                    this.stepY = -this.quarterAngles - this.angleDelta;
                }

                this.corner1Dx = this.corner3X[storage.carHeading[0] - this.halfAngles];
                this.corner1Dy = this.corner3Y[storage.carHeading[0] - this.halfAngles];
                this.corner2Dx = this.corner4X[storage.carHeading[0] - this.halfAngles];
                this.corner2Dy = this.corner4Y[storage.carHeading[0] - this.halfAngles];
                this.corner3Dx = this.corner1X[storage.carHeading[0] - this.halfAngles];
                this.corner3Dy = this.corner1Y[storage.carHeading[0] - this.halfAngles];
                this.corner4Dx = this.corner2X[storage.carHeading[0] - this.halfAngles];
                this.corner4Dy = this.corner2Y[storage.carHeading[0] - this.halfAngles];
            }

            // Tiles of the leading corners at the current position; the absolute corners below
            // already include the step.
            this.tileX1 = (storage.carX[0] + storage.viewX + this.corner1Dx) / 8;
            this.tileY1 = (storage.carY[0] + storage.viewY + this.corner1Dy) / 8;
            this.tileX2 = (storage.carX[0] + storage.viewX + this.corner2Dx) / 8;
            this.tileY2 = (storage.carY[0] + storage.viewY + this.corner2Dy) / 8;
            this.corner1Dx = storage.carX[0] + storage.viewX + this.corner1Dx + this.stepX;
            this.corner1Dy = storage.carY[0] + storage.viewY + this.corner1Dy + this.stepY;
            this.corner2Dx = storage.carX[0] + storage.viewX + this.corner2Dx + this.stepX;
            this.corner2Dy = storage.carY[0] + storage.viewY + this.corner2Dy + this.stepY;
            if (!this.isDrivableTile(this.tileX1, this.tileY1) && !this.isDrivableTile(this.tileX2, this.tileY2)) {
                if (storage.quickRace && this.carBoxCollides(this.corner1Dx, this.corner1Dy, this.corner2Dx, this.corner2Dy)) {
                    if (storage.finishFrames[0] != 0) {
                        storage.finished[0] = true;
                    }
                } else {
                    if (storage.speed < 20) {
                        storage.speed += 4;
                    }

                    if (this.tileX1 >= 1 && this.tileX1 <= 6 && this.tileY1 == 7 && storage.lapStarted[0]) {
                        storage.approachedFinishLine[0] = true;
                    }

                    if (this.tileX1 >= 1 && this.tileX1 <= 6 && this.tileY1 == 9) {
                        storage.crossedFinishLine[0] = true;
                        if (!storage.approachedFinishLine[0]) {
                            storage.lapStarted[0] = false;
                        }
                    }

                    if (storage.approachedFinishLine[0] && storage.lapStarted[0] && storage.crossedFinishLine[0]) {
                        ++storage.lapsDone[0];
                        storage.lapStarted[0] = false;
                        if (storage.quickRace && storage.lapsDone[0] >= storage.lapCount) {
                            ++storage.position[0];
                        } else if (!storage.quickRace) {
                            ++storage.position[0];
                        }
                    }

                    if (!storage.quickRace && storage.lapsDone[0] >= 1) {
                        ++storage.finishFrames[0];
                    } else if (storage.quickRace && storage.lapsDone[0] >= storage.lapCount) {
                        ++storage.finishFrames[0];
                    }

                    if (storage.finishFrames[0] > 16) {
                        storage.finished[0] = true;
                    }

                    if (this.tileX1 >= 1 && this.tileX1 <= 6 && this.tileY1 == 10) {
                        storage.lapStarted[0] = true;
                        storage.approachedFinishLine[0] = false;
                        storage.crossedFinishLine[0] = false;
                    }

                    // Here a heading of 1..7 moves the car down, so it scrolls once the car is
                    // more than 80 pixels from the top; headings 9..14 scroll back up.
                    if (this.trackHeightPx - (storage.viewY + storage.carY[0]) < this.trackHeightPx - 80 && storage.carHeading[0] > 0 && storage.carHeading[0] < 8) {
                        if (!this.scrollVertical(-this.stepY)) {
                            if (this.trackHeightPx - (storage.viewY + storage.carY[0]) > this.carHeight + this.carHeight / 2) {
                                storage.carY[0] += this.stepY;
                            }
                        } else {
                            storage.viewY += this.stepY;
                        }
                    } else if (this.trackHeightPx - (storage.viewY + storage.carY[0]) > 80 && storage.carHeading[0] > 8 && storage.carHeading[0] < 15) {
                        if (!this.scrollVertical(-this.stepY)) {
                            if (this.trackHeightPx - (storage.viewY + storage.carY[0]) < this.trackHeightPx - this.carHeight / 2) {
                                storage.carY[0] += this.stepY;
                            }
                        } else {
                            storage.viewY += this.stepY;
                        }
                    } else if (storage.carY[0] > 0 || storage.carHeading[0] > 0 && storage.carHeading[0] < 8) {
                        storage.carY[0] += this.stepY;
                    }

                    // Headings 5..11 move right when the step is added, and 13..15 and 0..3 move
                    // left.
                    if (this.trackWidthPx - (storage.viewX + storage.carX[0]) < this.trackWidthPx - 64 && storage.carHeading[0] > 4 && storage.carHeading[0] < 12) {
                        if (!this.scrollHorizontal(-this.stepX)) {
                            if (this.trackWidthPx - (storage.viewX + storage.carX[0]) > this.carWidth + this.carWidth / 2) {
                                storage.carX[0] += this.stepX;
                            }
                        } else {
                            storage.viewX += this.stepX;
                        }
                    } else if (this.trackWidthPx - (storage.viewX + storage.carX[0]) > 64 && (storage.carHeading[0] > 12 || storage.carHeading[0] < 4)) {
                        if (!this.scrollHorizontal(-this.stepX)) {
                            if (this.trackWidthPx - (storage.viewX + storage.carX[0]) < this.trackWidthPx - this.carWidth / 2) {
                                storage.carX[0] += this.stepX;
                            }
                        } else {
                            storage.viewX += this.stepX;
                        }
                    } else if (storage.carX[0] > 0 || storage.carHeading[0] > 0 && storage.carHeading[0] < 8) {
                        storage.carX[0] += this.stepX;
                    }
                }
            } else {
                if (storage.finishFrames[0] != 0) {
                    storage.finished[0] = true;
                }

                if (storage.speed > 0) {
                    storage.speed -= 8;
                }
            }
        } catch (ArithmeticException ex) {
            return;
        }

    }

    /**
     * Answers true for the listed per-track tile codes at (col, row), read as
     * overlayLayer[row][col]. Track 4 also accepts listed base codes, and track 5 accepts any code
     * in specialTiles on either layer. It also answers true before a level has loaded and when the
     * lookup throws, for example at column 40 or row -1, so the move methods treat both cases as
     * stopping the car. Other track numbers give false.
     */
    public final boolean isDrivableTile(int col, int row) {
        int index;
        try {
            if (!this.levelLoaded) {
                return true;
            }

            switch (storage.track) {
                case 1:
                    switch (this.overlayLayer[row][col]) {
                        case 31:
                        case 32:
                        case 33:
                        case 34:
                        case 36:
                        case 41:
                        case 42:
                        case 43:
                        case 44:
                        case 45:
                        case 46:
                        case 47:
                        case 48:
                        case 49:
                        case 50:
                            return true;
                        default:
                            return false;
                    }
                case 2:
                    switch (this.overlayLayer[row][col]) {
                        case 32:
                        case 41:
                        case 46:
                        case 47:
                        case 48:
                        case 49:
                        case 50:
                        case 51:
                        case 52:
                        case 53:
                        case 54:
                        case 55:
                        case 56:
                        case 59:
                        case 60:
                        case 61:
                        case 62:
                        case 63:
                        case 64:
                        case 65:
                        case 66:
                        case 67:
                        case 68:
                        case 69:
                        case 70:
                        case 71:
                        case 72:
                        case 73:
                        case 75:
                        case 76:
                        case 77:
                        case 78:
                        case 79:
                            return true;
                        default:
                            return false;
                    }
                case 3:
                    switch (this.overlayLayer[row][col]) {
                        case 34:
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                        case 39:
                        case 40:
                        case 41:
                        case 42:
                        case 43:
                        case 44:
                        case 47:
                        case 48:
                        case 49:
                        case 50:
                        case 51:
                        case 52:
                        case 53:
                        case 54:
                        case 55:
                        case 56:
                        case 57:
                        case 58:
                        case 59:
                        case 60:
                        case 61:
                        case 62:
                        case 63:
                        case 64:
                        case 65:
                        case 66:
                            return true;
                        default:
                            return false;
                    }
                case 4:
                    switch (this.overlayLayer[row][col]) {
                        case 79:
                        case 80:
                        case 81:
                        case 82:
                        case 83:
                        case 84:
                        case 85:
                        case 86:
                        case 87:
                        case 88:
                        case 89:
                        case 90:
                        case 91:
                        case 92:
                        case 93:
                        case 94:
                        case 95:
                        case 97:
                        case 98:
                            return true;
                        default:
                            switch (this.baseLayer[row][col]) {
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 71:
                                case 72:
                                case 73:
                                case 74:
                                case 75:
                                case 76:
                                case 77:
                                    return true;
                                default:
                                    return false;
                            }
                    }
                case 5:
                    for (index = 0; index < this.specialTiles.length; ++index) {
                        if (this.overlayLayer[row][col] == this.specialTiles[index] || this.baseLayer[row][col] == this.specialTiles[index]) {
                            return true;
                        }
                    }

                    return false;
            }
        } catch (Exception ex) {
            return true;
        }

        return false;
    }

    /**
     * Starts a time-trial race from the menu's car, track and name. A thread is created only when
     * none exists; the level itself is built by initLevel in showNotify.
     */
    public final void startTimeAchiever() {
        this.resetRace();
        storage.quickRace = false;
        storage.playerCar = this.midlet.menuScreen.carIndex;
        storage.track = this.midlet.menuScreen.trackNumber;
        storage.playerName = this.midlet.menuScreen.nameEntry.getText();
        storage.hasSavedGame = false;
        storage.paused = false;
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }

    }

    /**
     * As startTimeAchiever, but marks a quick race and also takes the lap count, so opponents run
     * and laps are limited.
     */
    public final void startQuickRace() {
        this.resetRace();
        storage.quickRace = true;
        storage.playerCar = this.midlet.menuScreen.carIndex;
        storage.track = this.midlet.menuScreen.trackNumber;
        storage.playerName = this.midlet.menuScreen.nameEntry.getText();
        storage.hasSavedGame = false;
        storage.paused = false;
        storage.lapCount = this.midlet.menuScreen.lapCount;
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }

    }

    /**
     * Stops the tick loop and marks the game as saved, so run stores the state and returns to the
     * menu, and the next initLevel keeps the stored positions. Does nothing while already paused.
     */
    public final void requestExit() {
        if (!storage.paused) {
            this.exitPending = true;
            storage.paused = true;
            storage.hasSavedGame = true;
        }

    }

    /**
     * Draws one frame of a horizontal strip of width-wide frames at (x, y); the clip is two pixels
     * taller than the frame. Cars use their heading as the frame number, and digits use their
     * value.
     */
    public final void drawCarFrame(Graphics graphics, Image image, int width, int height, int x, int y, int frame, boolean flag) {
        graphics.setClip(x, y, width, height + 2);
        graphics.drawImage(image, x - frame * width, y, 0);
        graphics.setClip(0, 0, 128, 160);
    }

    /**
     * Like requestExit but leaves hasSavedGame false, so the next level start resets the race.
     */
    public final void requestPause() {
        if (!storage.paused) {
            storage.hasSavedGame = false;
            this.exitPending = true;
            storage.paused = true;
        }

    }

    /**
     * Restarts the clock so the paused time is not added to the race, and lets the tick loop run
     * again.
     */
    public final void resumeGame() {
        this.startTime = System.currentTimeMillis();
        storage.paused = false;
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }

    }

    /**
     * Stores the midlet and storage, records the two empty-label commands and starts the clock.
     */
    public GameCanvas(SizzlingCars midlet, GameStorage storage) {
        this.midlet = midlet;
        this.midlet.enableFullScreen(this);
        this.storage = storage;
        this.addCommand(this.okCommand);
        this.addCommand(this.cancelCommand);
        this.startTime = System.currentTimeMillis();
    }

    /**
     * The cancel command acts as key -7, which asks to exit.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.cancelCommand) {
            this.keyPressed(-7);
        }

    }

    /**
     * Clears whichever field holds the command; the Canvas itself is not told.
     */
    public final void removeCommand(Command command) {
        if (command == this.otherCommand) {
            this.otherCommand = null;
        } else if (command == this.exitCommand) {
            this.exitCommand = null;
        }

    }

    /**
     * Records a command instead of adding it to the Canvas: back, cancel and exit types go to
     * exitCommand, and any other type goes to otherCommand, replacing the previous one.
     */
    public final void addCommand(Command command) {
        int commandType;
        if ((commandType = command.getCommandType()) == Command.BACK || commandType == Command.CANCEL || commandType == Command.EXIT) {
            this.exitCommand = command;
        } else {
            this.otherCommand = command;
        }

    }

    /**
     * Empty override, so no listener is registered with the Canvas.
     */
    public final void setCommandListener(CommandListener listener) {
    }

    /**
     * The key code is not read. Releasing any key while both accelerating and turning stops only
     * the turn; otherwise all three flags clear. So with 8 and 4 held, releasing either one keeps
     * the car accelerating until the next release.
     */
    public final void keyReleased(int key) {
        if (this.accelerating && (this.turnRightHeld || this.turnLeftHeld)) {
            this.turnRightHeld = false;
            this.turnLeftHeld = false;
        } else {
            this.accelerating = false;
            this.turnRightHeld = false;
            this.turnLeftHeld = false;
        }

    }

    /**
     * Any key first refreshes the idle timer. While the idle picture shows, a key only dismisses
     * it and restarts the clock, so the idle time is not counted.
     */
    public final void keyPressed(int key) {
        this.lastInputTime = System.currentTimeMillis();
        if (this.idlePictureShown) {
            this.startTime = System.currentTimeMillis();
            this.idlePictureShown = false;
            this.titleImage = null;
        } else {
            if (key == -7) {
                this.requestExit();
            }

            // -4 and 6 set turnLeftHeld, which lowers the heading each tick; -3 and 4 set
            // turnRightHeld, which raises it; -2 and 8 accelerate.
            switch (key) {
                case -4:
                case KEY_NUM6:
                    this.turnLeftHeld = true;
                    break;
                case -3:
                case KEY_NUM4:
                    this.turnRightHeld = true;
                    break;
                case -2:
                case KEY_NUM8:
                    this.accelerating = true;
                    break;
                case -1:
                case KEY_NUM2:
                    break;
                // On the results panel after a finish, a quick-race win or any time trial moves to
                // the next track and unlocks one more, up to 7; otherwise the same track restarts.
                // Either way initLevel rebuilds the race.
                case KEY_NUM5:
                    if (storage.finished[0] && this.stage == 1) {
                        if (storage.quickRace && storage.position[0] == 1 || !storage.quickRace) {
                            ++storage.track;
                            if (!storage.quickRace && storage.unlockedTimeAchieverTracks < 7) {
                                ++storage.unlockedTimeAchieverTracks;
                            } else if (storage.unlockedQuickRaceTracks < 7) {
                                ++storage.unlockedQuickRaceTracks;
                            }
                        }

                        this.initLevel();
                    }
            }

        }
    }

    /**
     * Leaving the screen stops the sound, saves through requestExit, and frees the images and both
     * layers. showNotify rebuilds them, and because requestExit marked a saved game, initLevel
     * keeps the positions held in storage.
     */
    public final void hideNotify() {
        this.midlet.stopSounds();
        this.requestExit();
        this.carImage = null;
        this.blockImage = null;
        this.panelImage = null;
        this.digitImage = null;
        this.numberImage = null;
        this.speedBarImage = null;
        this.carImages = null;
        this.background = null;
        this.baseLayer = (byte[][])null;
        this.overlayLayer = (byte[][])null;
        this.titleImage = null;
        System.gc();
    }

    /**
     * Rebuilds the level and loads the player's car strip: for car 5 from the storage data when a
     * car header is present, otherwise from its resource if none is loaded yet. It then derives
     * the heading split from the strip width: 16 frames of 19 pixels give 304/38 = 8 and 4. The
     * final notify wakes a run thread parked in waitOrNotify(0).
     */
    public final void showNotify() {
        try {
            this.lastInputTime = System.currentTimeMillis();
            this.setViewSize(128, 160);
            this.initLevel();
            storage.loadCar();
            if (storage.carHeader != null && storage.playerCar + 1 == 5) {
                byte[] bytes = storage.carData.getBytes();
                this.carImage = Image.createImage(bytes, 0, bytes.length);
            } else if (this.carImage == null) {
                this.carImage = Image.createImage(new StringBuffer().append("/car").append(storage.playerCar + 1).append(".png").toString());
            }

            this.halfAngles = this.carImage.getWidth() / (2 * this.carWidth);
            this.quarterAngles = this.halfAngles / 2;
            synchronized (this) {
                this.notify();
            }
        } catch (Throwable ex) {
            System.out.println(new StringBuffer().append("Exception:GameCanvas:ShowNotify() -> ").append(ex).toString());
        }
    }

    /**
     * Game thread. While not paused, each pass of the inner loop is one tick: choose music, move
     * the player, advance the race clock, update best times, move opponents, refresh corners and
     * snow, handle the idle picture, wait 75 ms and repaint synchronously. When paused with an
     * exit pending, it saves, returns to the menu and waits for a notify. Exceptions in a tick are
     * printed and the loop goes on.
     */
    public final void run() {
        this.lastFrameTime = System.currentTimeMillis();
        Thread thread = Thread.currentThread();

        while (thread == this.gameThread) {
            while (!storage.paused) {
                this.frameDelta = System.currentTimeMillis() - this.lastFrameTime;
                this.lastFrameTime = System.currentTimeMillis();

                try {
                    if (!this.idlePictureShown) {
                        // Finish music plays while the results panel is up, another track once the
                        // victory screen has started, and the background music restarts whenever
                        // it is not playing.
                        if (storage.finished[0] && this.stage == 1) {
                            this.midlet.playTrack(4);
                        } else if (storage.finished[0] && this.stage > 1) {
                            this.midlet.playTrack(3);
                        } else if (this.midlet.backgroundPlayer == null || this.midlet.backgroundPlayer.getState() != Player.STARTED) {
                            this.midlet.playTrack(2);
                        }

                        // Nothing moves until the countdown drawn by paint has finished.
                        if (storage.countdownDone) {
                            if (!storage.finished[0]) {
                                if (!this.accelerating) {
                                    this.moveCarBackward();
                                } else if (this.accelerating) {
                                    this.moveCarForward();
                                }

                                // The clock counts in units of 9 ms: a tick of 80 ms adds 8, and
                                // the rest of that tick is dropped when startTime catches up. When
                                // the unit count reaches 90 a second is added and the count
                                // restarts at 0; 60 seconds make a minute.
                                if (storage.finishFrames[0] == 0) {
                                    this.nowTime = System.currentTimeMillis();
                                    this.tickDelta = this.nowTime - this.startTime;
                                    if (this.tickDelta >= 1L) {
                                        storage.raceTime[2] += this.tickDelta / 9L;
                                        if (storage.raceTime[2] >= 90) {
                                            storage.raceTime[1]++;
                                            if (storage.raceTime[1] >= 60) {
                                                storage.raceTime[0]++;
                                                storage.raceTime[1] = 0;
                                            }

                                            storage.raceTime[2] = 0;
                                        }

                                        this.startTime += this.tickDelta;
                                        this.updateTimeDigits();
                                    }
                                }
                            } else if (storage.finished[0]) {
                                this.updateTimeDigits();
                                if (storage.quickRace) {
                                    // Quick-race records are kept per track and lap count, so
                                    // track 2 with 3 laps uses slot 1 + 15 = 16; time trials use
                                    // slot track-1. A record is replaced only by a strictly
                                    // smaller time in minutes, then seconds, then units, so the
                                    // same check on every later tick writes nothing new.
                                    int levelIndex = storage.track - 1 + 5 * storage.lapCount;
                                    if (storage.bestTimes[levelIndex][0][0] > storage.raceTime[0]) {
                                        storage.playerNames[levelIndex] = storage.playerName;
                                        storage.bestTimes[levelIndex][0][0] = storage.raceTime[0];
                                        storage.bestTimes[levelIndex][0][1] = storage.raceTime[1];
                                        storage.bestTimes[levelIndex][0][2] = storage.raceTime[2];
                                    } else if (storage.bestTimes[levelIndex][0][0] == storage.raceTime[0]) {
                                        if (storage.bestTimes[levelIndex][0][1] > storage.raceTime[1]) {
                                            storage.playerNames[levelIndex] = storage.playerName;
                                            storage.bestTimes[levelIndex][0][0] = storage.raceTime[0];
                                            storage.bestTimes[levelIndex][0][1] = storage.raceTime[1];
                                            storage.bestTimes[levelIndex][0][2] = storage.raceTime[2];
                                        } else if (storage.bestTimes[levelIndex][0][1] == storage.raceTime[1] && storage.bestTimes[levelIndex][0][2] > storage.raceTime[2]) {
                                            storage.playerNames[levelIndex] = storage.playerName;
                                            storage.bestTimes[levelIndex][0][0] = storage.raceTime[0];
                                            storage.bestTimes[levelIndex][0][1] = storage.raceTime[1];
                                            storage.bestTimes[levelIndex][0][2] = storage.raceTime[2];
                                        }
                                    }
                                } else if (storage.bestTimes[storage.track - 1][0][0] > storage.raceTime[0]) {
                                    storage.playerNames[storage.track - 1] = storage.playerName;
                                    storage.bestTimes[storage.track - 1][0][0] = storage.raceTime[0];
                                    storage.bestTimes[storage.track - 1][0][1] = storage.raceTime[1];
                                    storage.bestTimes[storage.track - 1][0][2] = storage.raceTime[2];
                                } else if (storage.bestTimes[storage.track - 1][0][0] == storage.raceTime[0]) {
                                    if (storage.bestTimes[storage.track - 1][0][1] > storage.raceTime[1]) {
                                        storage.playerNames[storage.track - 1] = storage.playerName;
                                        storage.bestTimes[storage.track - 1][0][0] = storage.raceTime[0];
                                        storage.bestTimes[storage.track - 1][0][1] = storage.raceTime[1];
                                        storage.bestTimes[storage.track - 1][0][2] = storage.raceTime[2];
                                    } else if (storage.bestTimes[storage.track - 1][0][1] == storage.raceTime[1] && storage.bestTimes[storage.track - 1][0][2] > storage.raceTime[2]) {
                                        storage.playerNames[storage.track - 1] = storage.playerName;
                                        storage.bestTimes[storage.track - 1][0][0] = storage.raceTime[0];
                                        storage.bestTimes[storage.track - 1][0][1] = storage.raceTime[1];
                                        storage.bestTimes[storage.track - 1][0][2] = storage.raceTime[2];
                                    }
                                }
                            }

                            // Opponents move after the player, so their probes see the player's
                            // new position.
                            if (storage.quickRace) {
                                this.moveOpponents();
                            }

                            // Refreshes every car's corners for the next tick's overlap tests.
                            this.updateCorners();
                            // After the finish the speed bar drains by 8 per tick.
                            if (storage.speed > 0 && storage.finished[0]) {
                                storage.speed -= 8;
                            }

                            if (storage.track == 2) {
                                this.updateSnow();
                            }
                        }
                    }

                    // After a minute without input, show the title image until a key is pressed
                    this.currentTime = System.currentTimeMillis();
                    this.idleMillis = this.currentTime - this.lastInputTime;
                    if (this.idleMillis >= 60000L && !this.idlePictureShown && storage.countdownDone) {
                        this.lastInputTime += this.idleMillis;
                        this.idlePictureShown = true;
                    }

                    if (this.idlePictureShown) {
                        if (this.blinkPhase < 2) {
                            ++this.blinkPhase;
                        } else {
                            this.blinkPhase = 0;
                        }
                    }

                    // Waiting on this monitor lets a notify cut the 75 ms pause short.
                    synchronized (this) {
                        this.wait(75L);
                    }

                    // serviceRepaints blocks until paint has run, so each frame is drawn before
                    // the next tick changes state.
                    this.repaint();
                    this.serviceRepaints();
                    // Once the victory screen has been painted 29 times, the game pauses without a
                    // saved game, which sends the thread to the exit branch below.
                    if (storage.finished[0] && this.stage >= 30) {
                        this.requestPause();
                    }
                } catch (Exception ex) {
                    System.out.println("error in gamecanvas run");
                    ex.printStackTrace();
                }
            }

            // Reached only while paused. With an exit pending, the thread saves, hands control
            // back, then blocks until showNotify notifies.
            if (this.exitPending) {
                storage.saveSettings();
                storage.saveGameState(storage.quickRace);
                this.midlet.backToParent();
                this.exitPending = false;
                this.waitOrNotify(0);
            }
        }

    }

    /**
     * Monitor helper: 0 waits until notified, -1 wakes one waiter, and any other value waits at
     * most that many milliseconds. Errors such as an interrupt are printed.
     */
    public final void waitOrNotify(int millis) {
        try {
            synchronized (this) {
                if (millis == 0) {
                    this.wait();
                } else if (millis == -1) {
                    this.notify();
                } else {
                    this.wait(millis);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Fills the screen with the track colour, then draws the base tiles in view and the white line
     * on row 9. The visible window is worked out from the map offset and left in fields for
     * drawOverlay.
     */
    public final void drawTrack(Graphics graphics) {
        if (this.levelTheme == 1) {
            graphics.setColor(77, 40, 9);
        } else if (this.levelTheme == 2) {
            graphics.setColor(218, 244, 255);
        } else if (this.levelTheme == 3) {
            graphics.setColor(237, 198, 139);
        } else if (this.levelTheme == 4) {
            graphics.setColor(0, 0, 0);
        }

        graphics.fillRect(0, 0, 128, 160);

        try {
            // Example: mapOffsetY -100 gives first row 12, drawn from y -4. 160/8 + 2 = 22 rows
            // are drawn, so rows 12..33, with the end capped at the 60 rows.
            this.firstRow = storage.mapOffsetY < 0 ? storage.mapOffsetY * -1 / this.tileHeight : 0;
            this.startPixelY = storage.mapOffsetY + this.firstRow * this.tileHeight;
            this.endRow = this.firstRow + this.viewHeight / this.tileHeight + 2;
            this.endRow = this.endRow <= this.mapWidth ? this.endRow : this.mapWidth;
            // Columns start one earlier when possible and run 128/8 + 3 = 19 wide. mapOffsetX -45
            // gives first column 4 drawn at x -13, through column 22, with the end capped at 40.
            this.firstColumn = storage.mapOffsetX < 0 ? storage.mapOffsetX * -1 / this.tileWidth : 0;
            this.firstColumn -= this.firstColumn > 0 ? 1 : 0;
            this.startPixelX = storage.mapOffsetX + this.firstColumn * this.tileWidth;
            this.endColumn = this.firstColumn + this.viewWidth / this.tileWidth + 3;
            this.endColumn = this.endColumn <= this.mapHeight ? this.endColumn : this.mapHeight;
            this.drawX = this.startPixelX;
            this.drawY = this.startPixelY;
            this.tileValue = 0;
            this.rowIndex = this.firstRow;

            while (this.rowIndex < this.endRow) {
                this.colIndex = this.firstColumn;

                while (this.colIndex < this.endColumn) {
                    this.tileValue = this.baseLayer[this.rowIndex][this.colIndex];
                    // Map values are 1-based frame numbers.
                    --this.tileValue;
                    // Marker and edge tiles are left undrawn and show the fill colour, unless
                    // edgeTile3 is 1, in which case every tile is drawn.
                    if (storage.edgeTile3 - 1 == 0 || this.tileValue != storage.markerTile1 - 1 && this.tileValue != storage.markerTile2 - 1 && this.tileValue != storage.markerTile3 - 1 
                            && this.tileValue != storage.edgeTile1 - 1 && this.tileValue != storage.edgeTile2 - 1 && this.tileValue != storage.edgeTile3 - 1) {
                        this.drawFrame(graphics, this.background, this.tileWidth, this.tileWidth, this.drawX, this.drawY, this.tileValue);
                    }

                    ++this.colIndex;
                    this.drawX += this.tileWidth;
                }

                ++this.rowIndex;
                this.drawY += this.tileHeight;
                this.drawX = this.startPixelX;
            }

            graphics.setColor(255, 255, 255);
            // A 48 by 2 white bar across columns 1..6 of row 9, the player's crossing row, placed
            // by the view offset.
            graphics.fillRect(this.tileWidth - storage.viewX, 9 * this.tileHeight - storage.viewY + 2, 6 * this.tileWidth, 2);
        } catch (ArithmeticException ex) {
            return;
        }

    }

    /**
     * Draws the non-empty overlay tiles over the window drawTrack computed. paint calls it after
     * the cars, so these tiles cover them.
     */
    public final void drawOverlay(Graphics graphics) {
        try {
            this.drawX = this.startPixelX;
            this.drawY = this.startPixelY;
            this.tileValue = 0;
            this.rowIndex = this.firstRow;

            while (this.rowIndex < this.endRow) {
                this.colIndex = this.firstColumn;

                while (this.colIndex < this.endColumn) {
                    this.tileValue = this.overlayLayer[this.rowIndex][this.colIndex];
                    if (this.tileValue > 0) {
                        --this.tileValue;
                        this.drawFrame(graphics, this.background, this.tileWidth, this.tileWidth, this.drawX, this.drawY, this.tileValue);
                    }

                    ++this.colIndex;
                    this.drawX += this.tileWidth;
                }

                ++this.rowIndex;
                this.drawY += this.tileHeight;
                this.drawX = this.startPixelX;
            }
        } catch (ArithmeticException ex) {
            return;
        }

    }

    /**
     * Draws the current countdown digit from 5×3 blocks whose size grows by one each paint, from 1
     * to 8. After the digit is drawn at size 8, the next digit starts at size 1 within the same
     * call; after the last digit the race starts. The blocks span x from 64-s to 64+2s and y from
     * 80-2s to 80+3s, so at size 8 the digit covers 56..80 by 64..104.
     */
    public final void drawCountdown(Graphics graphics) {
        graphics.setColor(23, 222, 18);
        if (!storage.countdownThreeShown) {
            // Row and column counters live in storage and are reset after each digit, so each
            // paint draws the whole digit.
            while (storage.countdownRow < 5) {
                while (storage.countdownColumn < 3) {
                    if (this.countdownThree[storage.countdownRow][storage.countdownColumn] == 1) {
                        graphics.fillRect(64 - 1 * storage.countdownBlockSize + storage.countdownColumn * storage.countdownBlockSize, 80 - 2 * storage.countdownBlockSize + storage.countdownRow * storage.countdownBlockSize, storage.countdownBlockSize, storage.countdownBlockSize);
                    }

                    ++storage.countdownColumn;
                }

                storage.countdownColumn = 0;
                ++storage.countdownRow;
            }

            if (storage.countdownBlockSize >= 8) {
                storage.countdownThreeShown = true;
                storage.countdownBlockSize = 1;
            }

            storage.countdownRow = 0;
            storage.countdownColumn = 0;
        }

        if (storage.countdownThreeShown && !storage.countdownTwoShown) {
            while (storage.countdownRow < 5) {
                while (storage.countdownColumn < 3) {
                    if (this.countdownTwo[storage.countdownRow][storage.countdownColumn] == 1) {
                        graphics.fillRect(64 - 1 * storage.countdownBlockSize + storage.countdownColumn * storage.countdownBlockSize, 80 - 2 * storage.countdownBlockSize + storage.countdownRow * storage.countdownBlockSize, storage.countdownBlockSize, storage.countdownBlockSize);
                    }

                    ++storage.countdownColumn;
                }

                storage.countdownColumn = 0;
                ++storage.countdownRow;
            }

            if (storage.countdownBlockSize >= 8) {
                storage.countdownTwoShown = true;
                storage.countdownBlockSize = 1;
            }

            storage.countdownRow = 0;
            storage.countdownColumn = 0;
        }

        if (storage.countdownThreeShown && storage.countdownTwoShown && !storage.countdownDone) {
            while (storage.countdownRow < 5) {
                while (storage.countdownColumn < 3) {
                    if (this.countdownOne[storage.countdownRow][storage.countdownColumn] == 1) {
                        graphics.fillRect(64 - 1 * storage.countdownBlockSize + storage.countdownColumn * storage.countdownBlockSize, 80 - 2 * storage.countdownBlockSize + storage.countdownRow * storage.countdownBlockSize, storage.countdownBlockSize, storage.countdownBlockSize);
                    }

                    ++storage.countdownColumn;
                }

                storage.countdownColumn = 0;
                ++storage.countdownRow;
            }

            if (storage.countdownBlockSize >= 8) {
                // the race clock counts from the end of the countdown
                this.startTime = System.currentTimeMillis();
                storage.countdownDone = true;
                storage.countdownThreeShown = false;
                storage.countdownTwoShown = false;
                storage.countdownBlockSize = 1;
            }

            storage.countdownRow = 0;
            storage.countdownColumn = 0;
        }

        ++storage.countdownBlockSize;
    }

    /**
     * Splits minutes, seconds and the sub-second count into two decimal digits each: {1, 7, 45}
     * becomes 0 1 0 7 4 5.
     */
    public final void updateTimeDigits() {
        if (storage.raceTime[0] < 10) {
            this.timeDigits[0] = 0;
            this.timeDigits[1] = storage.raceTime[0];
        } else {
            this.timeDigits[0] = (byte) (storage.raceTime[0] / 10);
            this.timeDigits[1] = (byte) (storage.raceTime[0] % 10);
        }

        if (storage.raceTime[1] < 10) {
            this.timeDigits[2] = 0;
            this.timeDigits[3] = storage.raceTime[1];
        } else {
            this.timeDigits[2] = (byte) (storage.raceTime[1] / 10);
            this.timeDigits[3] = (byte) (storage.raceTime[1] % 10);
        }

        if (storage.raceTime[2] < 10) {
            this.timeDigits[4] = 0;
            this.timeDigits[5] = storage.raceTime[2];
        } else {
            this.timeDigits[4] = (byte) (storage.raceTime[2] / 10);
            this.timeDigits[5] = (byte) (storage.raceTime[2] % 10);
        }

    }

    /**
     * Draws each live flake as a filled circle whose diameter is its radius value, with a bounding
     * box starting that many pixels up and left of the stored point.
     */
    public final void drawSnow(int[][] flakes, Graphics graphics) {
        for (int flake = 0; flake < 15; ++flake) {
            if (flakes[flake][2] != 0) {
                int radius = flakes[flake][2];
                graphics.fillArc(flakes[flake][0] - radius, flakes[flake][1] - radius, radius, radius, 0, 360);
            }
        }

    }

    /**
     * Dead flakes reappear at a random spot with radius 5; live ones drift one pixel left and down
     * per tick. The shared timer shrinks the flake being visited when the timer passes 5, so
     * shrinking moves around the 15 flakes: starting from 0, flakes 0..5 raise it to 6 and flake 6
     * shrinks.
     */
    public final void updateSnow() {
        for (int flake = 0; flake < 15; ++flake) {
            if (this.snowflakes[flake][2] == 0) {
                this.snowflakes[flake][0] = this.random.nextInRange(0, 126);
                this.snowflakes[flake][1] = this.random.nextInRange(0, 160);
                this.snowflakes[flake][2] = 5;
            } else {
                --this.snowflakes[flake][0];
                ++this.snowflakes[flake][1];
                if (this.snowTimer > 5) {
                    --this.snowflakes[flake][2];
                    this.snowTimer = 0;
                } else {
                    ++this.snowTimer;
                }
            }
        }

    }

    /**
     * Draws only when a new tick delta has arrived. Layering runs: track, opponents at track
     * position minus view, the player at its screen position, overlay, snow on track 2, countdown,
     * dashboard, then the end screens. The idle picture replaces all of it and is loaded once,
     * until a key drops it. Any error is printed and leaves that frame partly drawn.
     */
    public final void paint(Graphics graphics) {
        try {
            if (this.frameDelta != this.lastFrameDelta) {
                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                if (!this.idlePictureShown) {
                    if (this.levelLoaded) {
                        this.drawTrack(graphics);
                        graphics.setColor(255, 0, 0);
                        if (storage.quickRace) {
                            this.rowIndex = 0;

                            while (this.rowIndex < 3) {
                                this.drawCarFrame(graphics, this.carImages[this.rowIndex], this.carWidth, this.carHeight, storage.carX[this.rowIndex + 1] - storage.viewX, 
                                        storage.carY[this.rowIndex + 1] - storage.viewY, storage.carHeading[this.rowIndex + 1], true);
                                ++this.rowIndex;
                            }
                        }

                        this.drawCarFrame(graphics, this.carImage, this.carWidth, this.carHeight, storage.carX[0], storage.carY[0], storage.carHeading[0], true);
                        this.drawOverlay(graphics);
                        if (storage.track == 2) {
                            graphics.setColor(255, 255, 255);
                            this.drawSnow(this.snowflakes, graphics);
                        }

                        if (!storage.countdownDone) {
                            this.drawCountdown(graphics);
                        }

                        this.drawDashboard(graphics);
                        // After winning track 4, the track is fetched through storage on each
                        // paint. The victory screen shows only when that leaves no track header;
                        // otherwise the results panel appears.
                        if (storage.finished[0] && storage.position[0] == 1 && storage.track == 4 && this.stage < 30) {
                            storage.loadTrack();
                            if (storage.trackHeader == null) {
                                this.drawVictoryScreen(graphics);
                                ++this.stage;
                            }
                        }

                        // Winning track 5 always shows the victory screen, and each such paint
                        // moves stage toward the pause at 30.
                        if (storage.finished[0] && storage.position[0] == 1 && storage.track == 5 && this.stage < 30) {
                            this.drawVictoryScreen(graphics);
                            ++this.stage;
                        } else if (storage.finished[0] && this.stage == 1) {
                            this.drawHudPanel(graphics);
                        }
                    }
                } else {
                    if (this.titleImage == null) {
                        this.titleImage = Image.createImage("/1.jpg");
                    }

                    graphics.drawImage(this.titleImage, 0, 0, 0);
                }

                this.lastFrameDelta = this.frameDelta;
            }
        } catch (Throwable ex) {
            System.out.println(new StringBuffer().append("Exception:GameCanvas: paint() -> ").append(ex).toString());
        }

    }

    /**
     * Results panel over the 13×6 tile area starting at (12, 48): three rounded outlines, block
     * tiles inside, then the name, the time, the place in quick races, and a blinking hint that
     * matches what key 5 will do. Text uses anchor 17, the value of Graphics.HCENTER |
     * Graphics.TOP, at x 64.
     */
    public final void drawHudPanel(Graphics graphics) {
        graphics.setColor(38, 142, 1);
        graphics.drawRoundRect(2 * this.tileWidth - 1 - 4, 6 * this.tileHeight - 1, 13 * this.tileWidth + 2, 6 * this.tileHeight + 2, 20, 20);
        graphics.setColor(18, 64, 1);
        graphics.drawRoundRect(2 * this.tileWidth - 4, 6 * this.tileHeight, 13 * this.tileWidth, 6 * this.tileHeight, 2, 2);
        graphics.setColor(45, 217, 1);
        graphics.drawRoundRect(2 * this.tileWidth + 1 - 4, 6 * this.tileHeight + 1, 13 * this.tileWidth - 2, 6 * this.tileHeight - 2, 15, 15);
        ++this.otherBoxMinY;

        for (int row = 6; row < 12; ++row) {
            for (int col = 2; col < 15; ++col) {
                // Block tiles at x = col×8 - 4 line up with the outlines, which are shifted 4
                // pixels left.
                graphics.drawImage(this.blockImage, col * 8 - 4, row * 8, 0);
            }
        }

        BitmapFont.drawAligned(graphics, new StringBuffer().append(storage.playerName).append("  Time taken").toString(), 64, 6 * this.tileHeight + 4, 17);
        BitmapFont.drawAligned(graphics, new StringBuffer()
                .append(this.timeDigits[0]).append("").append(this.timeDigits[1]).append(" : ").append(this.timeDigits[2]).append("")
                .append(this.timeDigits[3]).append(" : ").append(this.timeDigits[4]).append("").append(this.timeDigits[5]).toString(), 
                64, 7 * this.tileHeight + 6, 17);
        if (storage.quickRace) {
            BitmapFont.drawAligned(graphics, new StringBuffer().append("Position : ").append(storage.position[0]).toString(), 64, 9 * this.tileHeight, 17);
        }

        // The hint matches keyPressed: a quick-race win or a time trial advances, and any other
        // quick-race result retries the track.
        if (storage.quickRace && storage.position[0] == 1 || !storage.quickRace) {
            if (this.hintVisible) {
                BitmapFont.drawAligned(graphics, "Press 5 for next track", 64, 10 * this.tileHeight + 2, 17);
                this.hintVisible = false;
            } else {
                this.hintVisible = true;
            }
        } else if (this.hintVisible) {
            BitmapFont.drawAligned(graphics, "Press 5 to try again", 64, 10 * this.tileHeight + 2, 17);
            this.hintVisible = false;
        } else {
            this.hintVisible = true;
        }

    }

    /**
     * Loads the full-screen picture again on every call and writes the congratulation lines and
     * the time below it. A failed load returns before any text is drawn.
     */
    public final void drawVictoryScreen(Graphics graphics) {
        try {
            graphics.drawImage(Image.createImage("/1.jpg"), 0, 0, 0);
            FontRenderer.drawAligned(graphics, "Congratulations", 64, 12 * this.tileHeight + 3, 17);
            BitmapFont.drawAligned(graphics, "You have sizzled", 64, 14 * this.tileHeight + 3, 17);
            BitmapFont.drawAligned(graphics, "through the game...", 64, 15 * this.tileHeight + 5, 17);
            BitmapFont.drawAligned(graphics, new StringBuffer().append(storage.playerName).append("   Time taken").toString(), 64, 17 * this.tileHeight + 3, 17);
            BitmapFont.drawAligned(graphics, new StringBuffer()
                    .append(this.timeDigits[0]).append("").append(this.timeDigits[1]).append(" : ").append(this.timeDigits[2]).append("")
                    .append(this.timeDigits[3]).append(" : ").append(this.timeDigits[4]).append("").append(this.timeDigits[5]).toString(), 
                    64, 18 * this.tileHeight + 5, 17);
        } catch (IOException ex) {
            return;
        }

    }

    /**
     * Bottom bar: a speed gauge drawn as one speedbar image per unit of speed, 2 pixels apart from
     * x 26, so speed 20 ends at x 64 inside the black 40-pixel box. Then come the panel, the lap
     * counter and six 7×7 time digits at fixed positions. Anchor 36 is Graphics.BOTTOM |
     * Graphics.LEFT.
     */
    public final void drawDashboard(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(25, 150, 40, 10);

        for (int segment = 0; segment < storage.speed; ++segment) {
            graphics.drawImage(this.speedBarImage, 26 + segment * 2, 158, 36);
        }

        graphics.drawImage(this.panelImage, 0, 159, 36);
        if (storage.quickRace) {
            // Quick races show the current lap frame, capped at lapCount-1 after the last lap,
            // then a slash and frame lapCount-1 as the total. Time trials show frame 0 both times.
            if (storage.lapsDone[0] < storage.lapCount) {
                this.drawCarFrame(graphics, this.numberImage, 4, 5, 13, 153, storage.lapsDone[0], false);
            } else {
                this.drawCarFrame(graphics, this.numberImage, 4, 5, 13, 153, storage.lapCount - 1, false);
            }

            graphics.setColor(0, 0, 0);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.drawString("/", 18, 159, 36);
            this.drawCarFrame(graphics, this.numberImage, 4, 5, 21, 153, storage.lapCount - 1, false);
        } else {
            this.drawCarFrame(graphics, this.numberImage, 4, 5, 13, 153, 0, false);
            graphics.setColor(0, 0, 0);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.drawString("/", 18, 159, 36);
            this.drawCarFrame(graphics, this.numberImage, 4, 5, 21, 153, 0, false);
        }

        this.drawCarFrame(graphics, this.digitImage, 7, 7, 74, 152, this.timeDigits[0], false);
        this.drawCarFrame(graphics, this.digitImage, 7, 7, 82, 152, this.timeDigits[1], false);
        this.drawCarFrame(graphics, this.digitImage, 7, 7, 93, 152, this.timeDigits[2], false);
        this.drawCarFrame(graphics, this.digitImage, 7, 7, 101, 152, this.timeDigits[3], false);
        this.drawCarFrame(graphics, this.digitImage, 7, 7, 112, 152, this.timeDigits[4], false);
        this.drawCarFrame(graphics, this.digitImage, 7, 7, 120, 152, this.timeDigits[5], false);
    }

    /**
     * Sets the size that drawTrack and the scroll checks use.
     */
    public final void setViewSize(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    /**
     * Accepts a scroll only when the new offset keeps the 320-pixel track covering the view,
     * meaning an offset between 128-320 = -192 and 0. From -190, a delta of -4 would give -194, so
     * the scroll is refused and the caller moves the car instead.
     */
    public final boolean scrollHorizontal(int delta) {
        int target;
        if ((target = storage.mapOffsetX + delta) <= 0 && target + this.trackWidthPx >= this.viewWidth) {
            storage.mapOffsetX += delta;
            return true;
        }
        return false;
    }

    /**
     * Same rule for the 480-pixel height: the offset stays between 160-480 = -320 and 0.
     */
    public final boolean scrollVertical(int delta) {
        int target;
        if ((target = storage.mapOffsetY + delta) <= 0 && target + this.trackHeightPx >= this.viewHeight) {
            storage.mapOffsetY += delta;
            return true;
        }
        return false;
    }
}
