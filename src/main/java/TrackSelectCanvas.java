/*
 * Draws a full-screen menu that imitates a List: a scrolling item window, framed panels that slide
 * in, and pickers for cars, tracks, lap count, a name entry and online track or car downloads,
 * each chosen by game.currentScreen. showNotify loads images and starts one background thread. Its
 * run loop advances the arrow, spin and slide animations, switches to an idle picture after a
 * quiet spell, triggers downloads and repaints. paint only reads the fields that this loop and
 * keyPressed update. keyPressed moves the selection and reports FIRE and the two soft keys to the
 * registered CommandListener, after which the panels slide in again. processDownload calls
 * fetchData over HTTP and splits the '#'-separated reply into ids, names, descriptions and preview
 * images.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class TrackSelectCanvas extends Canvas implements Runnable
{
    
    /**
     * Fixed layout size of 128 by 160 pixels. listTop, rowGap and visibleRows below are computed
     * from these once, when the fields are initialised, so changing these later moves nothing
     * else.
     */
    public int screenWidth = 128,screenHeight = 160;
    /**
     * Capacity of items; appendItem stores each new entry at index itemCount.
     */
    public int maxItems = 20;
    /**
     * Top of the list area: 160 / 5 + 2 = 34 pixels.
     */
    public int listTop = screenHeight / 5 + 2;
    /**
     * Vertical space between rows: 160 / 25 = 6 pixels, so each row takes rowHeight + rowGap = 13
     * pixels.
     */
    public int rowGap = screenHeight / 25;
    /**
     * The run loop keeps going only while this field refers to the thread executing it.
     */
    Thread thread;
    SizzlingCars game;
    /**
     * Receives FIRE and soft-key commands. setCommandListener sets it and fallbackListener to the
     * same value, and only FIRE falls back to fallbackListener when this is null.
     */
    CommandListener listener;
    CommandListener fallbackListener;
    String title;
    /**
     * Packed reply data for the track and car lists. processDownload fetches only while this still
     * holds the empty literal, and a token after the lengths in the parsed text replaces it.
     */
    public String dataString = "";
    /**
     * Slots 0 to 3 come from /track1.png to /track4.png in showNotify; slot 4 holds a downloaded
     * track picture that run decodes.
     */
    Image[] trackImages;
    int itemCount = 0;
    int selectedItem = 0;
    /**
     * Graphics.TOP | Graphics.LEFT (16 + 4), which anchors the background at its top-left corner.
     */
    int backgroundAnchor = 20;
    String[] items = new String[maxItems];
    /**
     * firstItem and lastItem bound the visible rows inclusively. clampScroll keeps selectedItem
     * between them and their span at most visibleRows.
     */
    int firstItem = 0;
    int lastItem = 0;
    /**
     * Layout grid cell in pixels. The layout tables count in these cells, and run uses cellWidth
     * as the point at which a sliding panel counts as arrived.
     */
    byte cellWidth = 8;
    byte cellHeight = 8;
    /**
     * Width and height of one frame in the car sprite strips; drawClipped shifts the strip left by
     * spinAngle frames of 19 pixels.
     */
    byte spinX = 19;
    byte spinY = 19;
    /**
     * addCommand sets these by command type, paint draws them as icons at the bottom-left and
     * bottom-right corners, and key codes -6 and -7 fire them.
     */
    Command leftCommand;
    Command rightCommand;
    /**
     * Small monospace font for the list. drawConnecting switches to a large system font while
     * drawing and sets this one back afterwards.
     */
    Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    int rowHeight = 7;
    /**
     * Rows that fit below listTop: (160 - 34) / (7 + 6) = 126 / 13 = 9.
     */
    int visibleRows = (screenHeight - listTop) / (rowHeight + rowGap);
    /**
     * Loaded in showNotify and dropped in hideNotify; while it is null, paint fills the screen
     * with black instead.
     */
    Image menuBackground = null;
    Image blockImage;
    Image lockImage;
    Image leftArrowImage;
    Image rightArrowImage;
    Image pauseImage;
    Image commandImage;
    boolean running;
    /**
     * While true on screens 122, 1220, 121 or 1210, run calls processDownload on a settled frame.
     * processDownload sets it false after it handles a reply.
     */
    boolean downloadDone;
    /**
     * Time of the last key press or of the last idle switch; run compares it with the clock to
     * detect 40 seconds without input.
     */
    long lastTick;
    long nowTick;
    long elapsedTime;
    /**
     * Row offset used to place the downloaded track or car name and preview below listTop.
     */
    int menuRow = 1;
    /**
     * Per-frame pixel nudges for the two arrow pairs beside the selected row, copied by run from
     * the offset tables.
     */
    int rightArrowOffset1;
    int rightArrowOffset2;
    int leftArrowOffset1;
    int leftArrowOffset2;
    /**
     * Width in pixels of the clip that reveals the green copy of "Connecting". It grows by 2 per
     * paint, and 0 means the bar is stopped.
     */
    int connectProgress = 0;
    /**
     * Rises from 0 to 3 and falls back to 0, one step every third frame, with flashFading giving
     * the direction.
     */
    byte flashCounter = 0;
    /**
     * Highest valid carIndex: 3 for the four built-in cars, raised to 4 in paint once a downloaded
     * car fills slot 4.
     */
    byte carImageCount = 3;
    /**
     * trackNumber wraps within 1 to maxTrack + 1, so the value 3 allows the four built-in tracks.
     * run raises it to 4 when a downloaded track header is present.
     */
    byte maxTrack = 3;
    /**
     * Five slots: /car1.png to /car4.png in slots 0 to 3, and a downloaded car in slot 4.
     */
    public Image[] carImages;
    public Image rightArrow;
    public Image leftArrow;
    public Image accImage;
    public Image gripImage;
    public Image steeringImage;
    public Image barImage;
    /**
     * Gets every key press before any other handling. It is painted on screens 101000 and 1110000,
     * and run rebuilds it while the panels slide so that its x follows panelX[1].
     */
    TextEntryCanvas nameEntry;
    public boolean flashFading = false;
    /**
     * Seven frames of pixel offsets for the two right-arrow images left of the selected row:
     * column 0 is for the outer image and column 1 for the inner one. leftArrowOffsets mirrors it
     * with opposite signs.
     */
    public byte[][] rightArrowOffsets = 
    {
        {
            3, 1
        },
        {
            2, 1
        },
        {
            -2, -1
        },
        {
            -3, -1
        },
        {
            1, -1
        },
        {
            1, -1
        },
        {
            7, -1
        }
    };
    public byte[][] leftArrowOffsets = 
    {
        {
            -3, -1
        },
        {
            -2, -1
        },
        {
            2, 1
        },
        {
            3, 1
        },
        {
            -1, 1
        },
        {
            -1, 1
        },
        {
            -7, 1
        }
    };
    /**
     * Index of the shown car in carImages and in the three stat-bar tables; keyPressed wraps it
     * within 0 to carImageCount.
     */
    public byte carIndex = 0;
    /**
     * Frame of the car sprite strip. run counts it down from 16 to 0 and wraps, giving 17 frames.
     */
    public byte spinAngle = 0;
    /**
     * Row 0 lists screen ids, row 1 the number of panels drawn after panel 0 on that screen, and
     * row 2 the first layout entry for those panels; loadPanelLayout reads one column. Example:
     * screen 101 gives 2 panels starting at layout entry 4.
     */
    int[][] panelTable = 
    {
        {
            1, 10, 101, 1010, 10100, 101000, 11, 111, 1110, 11100, 111000, 
            1110000, 12, 122, 1220, 121, 1210, 13, 14, 15, 151, 1511
        },
        {
            1, 1, 2, 2, 1, 1, 1, 1, 2, 2, 1, 1, 1, 1, 
            1, 1, 1, 1, 1, 1, 1, 1
        },
        {
            2, 12, 4, 8, 22, 16, 12, 20, 4, 8, 22, 16, 12, 2, 
            2, 2, 2, 12, 14, 14, 12, 24
        }
    };
    int panelCount;
    int firstLayout;
    /**
     * Horizontal pixel offsets of panels 0, 1 and 2. The key handlers reset them to 128, -128 and
     * 128, and run moves them 16 pixels per frame until they settle at 0, so the panels slide in
     * from alternate sides.
     */
    int[] panelX;
    int panelIndex = 0;
    /**
     * The four tables hold one rectangle per index, counted in 8-pixel cells. At even indexes they
     * describe a rounded frame, with colEnd and rowEnd used as width and height. At odd indexes
     * they bound the block tiles, with colEnd and rowEnd as the exclusive end column and row.
     * Entries 0 and 1 belong to panel 0.
     */
    byte[] colStart = {
        1, 1, 1, 1, 1, 1, 11, 11, 1, 1, 8, 8, 1, 1, 
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };
    byte[] rowStart = {
        1, 1, 4, 4, 4, 4, 15, 15, 4, 4, 12, 12, 4, 4, 
        4, 4, 4, 4, 15, 15, 4, 4, 4, 4, 4, 4
    };
    byte[] colEnd = {
        15, 16, 15, 16, 14, 15, 5, 16, 14, 15, 8, 16, 15, 16, 
        15, 16, 8, 9, 13, 14, 6, 7, 13, 14, 15, 16
    };
    byte[] rowEnd = {
        2, 3, 14, 18, 10, 14, 3, 18, 7, 11, 6, 18, 5, 9, 
        7, 11, 3, 7, 2, 17, 4, 8, 5, 9, 9, 13
    };
    /**
     * Track blurbs for trackNumber 1 to 4; slot 4 is replaced with the description taken from the
     * downloaded track data.
     */
    String[] descriptions = 
    {
        "Race through the forest which is full of lush greenery. But lookout for the deadly twists and turns.", "Slide and ride through the dangerous and slippery Ice. This track will definitely cool you off.", "Ride through this burning hot track as you race for victory. Watchout for those desert storms.", "Race through the countryside filled with trees and curves. Lookout for the Pedestrians.", ""
    };
    byte trackNumber = 1;
    /**
     * Bitmaps of the digits 1 to 4, five rows by three columns, used by drawLapDigit, which turns
     * each 1 into a filled 4-pixel square.
     */
    final byte[][] digitOne = 
    {
        {
            1, 1, 0
        },
        {
            0, 1, 0
        },
        {
            0, 1, 0
        },
        {
            0, 1, 0
        },
        {
            0, 1, 0
        }
    };
    final byte[][] digitTwo = 
    {
        {
            1, 1, 1
        },
        {
            0, 0, 1
        },
        {
            1, 1, 1
        },
        {
            1, 0, 0
        },
        {
            1, 1, 1
        }
    };
    final byte[][] digitThree = 
    {
        {
            1, 1, 1
        },
        {
            0, 0, 1
        },
        {
            1, 1, 1
        },
        {
            0, 0, 1
        },
        {
            1, 1, 1
        }
    };
    final byte[][] digitFour = 
    {
        {
            1, 0, 1
        },
        {
            1, 0, 1
        },
        {
            1, 1, 1
        },
        {
            0, 0, 1
        },
        {
            0, 0, 1
        }
    };
    /**
     * Bar lengths in cells per car, indexed by carIndex. The five entries cover the four built-in
     * cars and a downloaded one. Example: carIndex 0 draws a 4-cell, 32-pixel steering bar.
     */
    byte[] steeringBars = 
    {
        4, 3, 5, 2, 5
    };
    byte[] accelerationBars = 
    {
        5, 4, 5, 4, 5
    };
    byte[] gripBars = 
    {
        4, 6, 3, 5, 3
    };
    /**
     * While true, keyPressed skips all navigation. run sets it while the panels slide and while a
     * download runs.
     */
    public boolean carSelected;
    int frameIndex;
    /**
     * True while the idle picture fills the screen; the next key press only clears it.
     */
    boolean idlePictureShown;
    /**
     * Milliseconds run waits between frames: 10 while the panels slide, 100 otherwise.
     */
    int scrollDelay;
    /**
     * On screens 1220 and 1210 it marks that the connecting bar should end with a "Download
     * Complete" message and a switch to nextState.
     */
    boolean downloadComplete;
    /**
     * Set after a list download or after the connecting bar ends. run then clears it and sets
     * pending so the downloaded entries show.
     */
    boolean needsRefresh;
    /**
     * While true, paint shows the downloaded track or car entry instead of the connecting bar.
     */
    boolean pending;
    /**
     * Index of the shown entry in the downloaded track or car arrays; LEFT and RIGHT wrap it over
     * the array length.
     */
    int listIndex;
    int frameCounter;
    /**
     * Starts at 240. Every fifth idle frame, run moves it 15 pixels left, and once it passes -177
     * it restarts from screenWidth.
     */
    int scrollX;
    byte animFrame;
    /**
     * Row and column cursors of drawLapDigit. fillCol must be 0 on entry, and each row resets it,
     * so the next call also starts at 0.
     */
    int fillRow;
    int fillCol;
    int cellSize;
    /**
     * Chosen lap count, 1 to 4, drawn with the digit bitmaps.
     */
    byte lapCount;
    /**
     * Selects the processDownload branch: 1 for the track list, 2 for one track, 3 for the car
     * list, 4 for one car. fetchData sends 1 and 2 to the track endpoint and any other value to
     * the car endpoint. onConnectionError resets it to 0.
     */
    int requestType;
    /**
     * Parallel arrays filled by processDownload from a track list, one slot per listed track; a
     * zero-length field leaves its slot null.
     */
    String[] trackNames;
    String[] trackIds;
    String[] trackDescs;
    Image[] trackPreviews;
    String[] carNames;
    String[] carIds;
    String[] carDescs;
    Image[] carPreviews;
    /**
     * Value of the "header1" response field from the last fetchData call. The list parsers read
     * their lengths from it when responseBody is empty, and saveTrack and saveCar receive it.
     */
    String responseHeader;
    String responseBody;
    /**
     * Screen that drawConnecting shows when its bar runs out: 12 at first, then 122 after a track
     * download and 121 after a car download.
     */
    int nextState;
    /**
     * processDownload does nothing unless this is true. run sets it just before the call and each
     * branch clears it first, so one trigger handles one request.
     */
    boolean busy;
    HttpConnection connection;

    /**
     * Copies the panel count and first layout entry for game.currentScreen out of panelTable. With
     * no match the previous values stay in place. The ids in row 0 all differ, so at most one
     * column matches. Any exception ends the method quietly.
     */
    public final void loadPanelLayout()
    {
        try
        {
            for(int i = 0; i < 22; i++)
                if(panelTable[0][i] == game.currentScreen)
                {
                    panelCount = panelTable[1][i];
                    firstLayout = panelTable[2][i];
                }

        }
        catch(Exception exception)
        {
            return;
        }
    }

    /**
     * Keeps selectedItem inside the visible window after a move or a deletion. Example with 20
     * items and 9 rows: the window is 0 to 8 and the selection moves to 9, so lastItem becomes 9
     * and firstItem 1. Wrapping from 0 to 19 gives lastItem 19 and firstItem 11.
     */
    private final void clampScroll()
    {
        if(selectedItem < firstItem)
        {
            firstItem = selectedItem;
            lastItem = firstItem + visibleRows - 1;
        } else
        if(selectedItem > lastItem)
        {
            lastItem = selectedItem;
            firstItem = lastItem - visibleRows + 1;
        } else
        if(lastItem - firstItem < visibleRows - 1)
            firstItem--;
        // The final clamps keep both bounds inside 0 to itemCount - 1. With no items, firstItem
        // becomes 0 and lastItem -1, so paint draws no rows.
        if(lastItem >= itemCount)
            lastItem = itemCount - 1;
        if(firstItem < 0)
            firstItem = 0;
    }

    /**
     * Runs for every key. nameEntry sees the key first and the idle timer restarts; if the idle
     * picture is up, the key only dismisses it. Navigation runs only while carSelected is false,
     * so keys are ignored while the panels slide in or a download is in progress. Most branches
     * only change fields and leave the redraw to the run loop.
     */
    public final void keyPressed(int keyCode)
    {
        nameEntry.handleKey(keyCode);
        lastTick = System.currentTimeMillis();
        if(idlePictureShown)
        {
            idlePictureShown = false;
            pauseImage = null;
            return;
        }
        if(!carSelected)
        {
            switch(getGameAction(keyCode))
            {
            case Canvas.UP:
                if(itemCount > 0)
                {
                    // Adding itemCount before the second modulo keeps the result non-negative,
                    // since Java's % keeps the sign of its left operand. With 5 items, selection 0
                    // gives ((-1 % 5) + 5) % 5 = 4.
                    selectedItem = ((selectedItem - 1) % itemCount + itemCount) % itemCount;
                    clampScroll();
                    game.playTrack(5);
                    repaint();
                }
                break;

            case Canvas.DOWN:
                if(itemCount > 0)
                {
                    selectedItem = (selectedItem + 1) % itemCount;
                    clampScroll();
                    game.playTrack(5);
                    repaint();
                }
                break;

            // What LEFT changes depends on the screen: the car on 101 and 1110, the track on 1010
            // and 11100, the downloaded track or car on 122 and 121, and the lap count on 111.
            // RIGHT mirrors it. No repaint is needed here because run repaints every frame.
            case Canvas.LEFT:
                if(game.currentScreen == 101 || game.currentScreen == 1110)
                {
                    carIndex--;
                    // carIndex is a byte, so stepping back from 0 gives -1, which wraps to
                    // carImageCount; the upper check only matters for RIGHT.
                    if(carIndex < 0)
                        carIndex = carImageCount;
                    else
                    if(carIndex > carImageCount)
                        carIndex = 0;
                } else
                if(game.currentScreen == 1010 || game.currentScreen == 11100)
                {
                    trackNumber--;
                    // Stepping back from track 1 wraps to maxTrack + 1: 4 with the built-in
                    // tracks, or 5 once a downloaded track has raised maxTrack.
                    if(trackNumber < 1)
                        trackNumber = (byte)(maxTrack + 1);
                    else
                    if(trackNumber > maxTrack + 1)
                        trackNumber = 1;
                } else
                if(game.currentScreen == 122)
                {
                    // These wraps need the downloaded arrays to exist; their lengths come from the
                    // count in the last list reply.
                    if(listIndex > 0)
                        listIndex--;
                    else
                        listIndex = trackNames.length - 1;
                } else
                if(game.currentScreen == 121)
                {
                    if(listIndex > 0)
                        listIndex--;
                    else
                        listIndex = carNames.length - 1;
                } else
                if(game.currentScreen == 111)
                    if(lapCount > 1)
                        lapCount--;
                    else
                        lapCount = 4;
                break;

            case Canvas.RIGHT:
                if(game.currentScreen == 101 || game.currentScreen == 1110)
                {
                    carIndex++;
                    if(carIndex < 0)
                        carIndex = carImageCount;
                    else
                    if(carIndex > carImageCount)
                        carIndex = 0;
                } else
                if(game.currentScreen == 1010 || game.currentScreen == 11100)
                {
                    trackNumber++;
                    if(trackNumber < 1)
                        trackNumber = (byte)(maxTrack + 1);
                    else
                    if(trackNumber > maxTrack + 1)
                        trackNumber = 1;
                } else
                if(game.currentScreen == 122)
                {
                    if(listIndex < trackNames.length - 1)
                        listIndex++;
                    else
                        listIndex = 0;
                } else
                if(game.currentScreen == 121)
                {
                    if(listIndex < carNames.length - 1)
                        listIndex++;
                    else
                        listIndex = 0;
                } else
                if(game.currentScreen == 111)
                    if(lapCount < 4)
                        lapCount++;
                    else
                        lapCount = 1;
                break;

            case Canvas.FIRE:
                // locked tracks cannot be selected
                if(game.currentScreen == 101000 || game.currentScreen == 1110000 || ((game.currentScreen == 1010 || game.currentScreen == 11100) && ((game.gameCanvas.storage.quickRace || trackNumber - 1 >= game.gameCanvas.storage.unlockedTimeAchieverTracks) && (game.currentScreen != 1010 && game.currentScreen != 11100 || !game.gameCanvas.storage.quickRace || trackNumber - 1 >= game.gameCanvas.storage.unlockedQuickRaceTracks))))
                    break;
                // Besides locked tracks, FIRE is ignored on the name-entry screens 101000 and
                // 1110000. With quickRace off and two time-achiever tracks unlocked, trackNumber 3
                // gives 3 - 1 >= 2, so that track stays locked; with quickRace on,
                // unlockedQuickRaceTracks decides instead. Otherwise FIRE reports
                // List.SELECT_COMMAND as a List would, preferring listener over fallbackListener.
                if(listener != null)
                    listener.commandAction(List.SELECT_COMMAND, this);
                else
                if(fallbackListener != null)
                    fallbackListener.commandAction(List.SELECT_COMMAND, this);
                // Restarting the slide and rereading the layout after the listener call makes the
                // panels of whatever screen game.currentScreen now names slide in from the edges.
                panelX[0] = screenWidth;
                panelX[1] = -screenWidth;
                panelX[2] = screenWidth;
                loadPanelLayout();
                break;
            }
            // Raw key codes -6 and -7 fire leftCommand and rightCommand, the commands whose icons
            // paint draws in the bottom-left and bottom-right corners. This switch runs after the
            // game-action switch for the same key.
            switch(keyCode)
            {
            case -6:
                // The same locked-track test that FIRE uses, so the left command cannot confirm a
                // locked track either.
                if((game.currentScreen == 1010 || game.currentScreen == 11100) && ((game.gameCanvas.storage.quickRace || trackNumber - 1 >= game.gameCanvas.storage.unlockedTimeAchieverTracks) && (game.currentScreen != 1010 && game.currentScreen != 11100 || !game.gameCanvas.storage.quickRace || trackNumber - 1 >= game.gameCanvas.storage.unlockedQuickRaceTracks)))
                    break;
                if(leftCommand != null && listener != null)
                    listener.commandAction(leftCommand, this);
                panelX[0] = screenWidth;
                panelX[1] = -screenWidth;
                panelX[2] = screenWidth;
                loadPanelLayout();
                break;

            case -7:
                // On the name-entry screens the right command is ignored.
                if(game.currentScreen == 101000 || game.currentScreen == 1110000)
                    break;
                // Unlike FIRE, the soft keys use listener only and never fall back to
                // fallbackListener.
                if(rightCommand != null && listener != null)
                    listener.commandAction(rightCommand, this);
                panelX[0] = screenWidth;
                panelX[1] = -screenWidth;
                panelX[2] = screenWidth;
                loadPanelLayout();
                break;
            }
        }
    }

    /**
     * Sets panelX to the off-screen starting offsets so the first display slides the panels in.
     * nextState 12 is the screen drawConnecting shows until a download sets another, and scrollX
     * starts at 240 for the idle scroll.
     */
    public TrackSelectCanvas(String titleText, SizzlingCars owner)
    {
        carSelected = false;
        frameIndex = 0;
        downloadComplete = false;
        needsRefresh = false;
        pending = false;
        listIndex = 0;
        frameCounter = 0;
        scrollX = 240;
        animFrame = 0;
        cellSize = 4;
        lapCount = 1;
        responseHeader = "";
        responseBody = "";
        nextState = 12;
        connection = null;
        panelX = (new int[] {
            screenWidth, -screenWidth, screenWidth
        });
        title = titleText;
        game = owner;
        game.enableFullScreen(this);
        nameEntry = new TextEntryCanvas(32, 40, 90, 20, 8, 0);
    }

    /**
     * Shows one frame of a horizontal strip of frameWidth-pixel frames: the clip limits drawing to
     * that frame and the image is shifted left by frame * frameWidth. Example: spinAngle 5 with
     * 19-pixel car frames draws the strip at x - 95, showing its pixels 95 to 113. The clip is
     * then reset to the whole canvas.
     */
    public final void drawClipped(Graphics graphics, Image image, int frameWidth, int frameHeight, int x, int y, int frame, boolean flag)
    {
        graphics.setClip(x, y, frameWidth, frameHeight + 2);
        graphics.drawImage(image, x - frame * frameWidth, y, 0);
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Animation and download loop. It exits only when thread stops naming this thread. While
     * running is false it parks in wait() until showNotify calls notify. Any exception ends only
     * the current pass.
     */
    public final void run()
    {
        Thread current = Thread.currentThread();
        while(current == thread) 
            try
            {
                if(running)
                {
                    // frameIndex runs 0 to 6 and then resets. The reset pass and the pass after it
                    // both use row 0, so that row shows for two frames in each cycle of eight.
                    if(frameIndex < 7)
                    {
                        rightArrowOffset1 = rightArrowOffsets[frameIndex][0];
                        rightArrowOffset2 = rightArrowOffsets[frameIndex][1];
                        leftArrowOffset1 = leftArrowOffsets[frameIndex][0];
                        leftArrowOffset2 = leftArrowOffsets[frameIndex][1];
                        frameIndex++;
                    } else
                    {
                        frameIndex = 0;
                        rightArrowOffset1 = rightArrowOffsets[frameIndex][0];
                        rightArrowOffset2 = rightArrowOffsets[frameIndex][1];
                        leftArrowOffset1 = leftArrowOffsets[frameIndex][0];
                        leftArrowOffset2 = leftArrowOffsets[frameIndex][1];
                    }
                    // frameCounter grows only when the panels are not sliding, so the flash steps
                    // every third settled frame: 0, 1, 2, 3, then down through 2, 1 and 0, where
                    // flashFading turns off again.
                    if(frameCounter % 3 == 0)
                    {
                        if(flashCounter < 3 && !flashFading)
                            flashCounter++;
                        else
                        if(flashCounter > 0)
                        {
                            flashCounter--;
                            flashFading = true;
                        }
                        if(flashCounter == 0)
                            flashFading = false;
                    }
                    spinAngle--;
                    if(spinAngle < 0)
                        spinAngle = 16;
                    else
                    if(spinAngle > 16)
                        spinAngle = 0;
                    // Each panel moves 16 pixels per frame: panels 0 and 2 go from 128 down to 0,
                    // and panel 1 goes from -128 up to 0, so a full slide takes eight frames.
                    if(panelX[0] >= cellWidth)
                        panelX[0] -= 16;
                    if(panelX[1] < 0)
                        panelX[1] += 16;
                    if(panelX[2] >= cellWidth)
                        panelX[2] -= 16;
                    nowTick = System.currentTimeMillis();
                    elapsedTime = nowTick - lastTick;
                    // 40 seconds without a key press switch to the idle screen
                    if(elapsedTime >= 40000L && !idlePictureShown)
                    {
                        // Moving lastTick up to the current time restarts the timer, so the idle
                        // switch does not repeat.
                        lastTick += elapsedTime;
                        idlePictureShown = true;
                    }
                    // The idle scroll steps every fifth frame: scrollX drops 15 pixels per step
                    // until it passes -177, and animFrame cycles through 0, 1 and 2.
                    if(idlePictureShown && frameCounter % 5 == 0)
                    {
                        if(scrollX > -177)
                            scrollX -= 15;
                        else
                            scrollX = screenWidth;
                        if(animFrame < 2)
                            animFrame++;
                        else
                            animFrame = 0;
                    }
                    // panelX[0] is still at least 8 only while the slide runs. Input stays
                    // blocked, frames come every 10 ms, and nameEntry is rebuilt at 25 +
                    // panelX[1]. With panelX[1] at -64 it sits at x = -39, and it reaches 25 when
                    // the slide ends.
                    if(panelX[0] >= cellWidth)
                    {
                        carSelected = true;
                        nameEntry = new TextEntryCanvas(25 + panelX[1], 32, 120, 20, 6, 0);
                        scrollDelay = 10;
                    } else
                    {
                        carSelected = false;
                        scrollDelay = 100;
                        // A flagged download on the track or car screens runs here, on this
                        // thread. Navigation is blocked, the connecting bar starts at 1, and busy
                        // is set so processDownload acts. On 1220 and 1210 the bar later ends with
                        // the completion message.
                        if((game.currentScreen == 122 || game.currentScreen == 1220 || game.currentScreen == 121 || game.currentScreen == 1210) && downloadDone)
                        {
                            connectProgress = 1;
                            carSelected = true;
                            game.welcomeScreen.shown = true;
                            game.welcomeScreen.actionPending = true;
                            game.welcomeScreen.waitMillis(-1);
                            if(game.currentScreen == 1220 || game.currentScreen == 1210)
                                downloadComplete = true;
                            pending = false;
                            busy = true;
                            processDownload();
                        } else
                        if(needsRefresh)
                        {
                            game.welcomeScreen.shown = false;
                            game.welcomeScreen.actionPending = false;
                            needsRefresh = false;
                            carSelected = false;
                            pending = true;
                        }
                        if(game.currentScreen == 1010 || game.currentScreen == 11100)
                        {
                            // On the track picker the stored track is loaded on every settled
                            // frame, but its header is parsed only while slot 4 of trackImages is
                            // empty.
                            game.settings.loadTrack();
                            downloadedTrack:
                            if(game.settings.trackHeader != null && trackImages[4] == null)
                            {
                                // The header starts with a count followed by count * 6 lengths,
                                // and later tokens are ignored. A count of 0 leaves the labelled
                                // block before any lengths are read.
                                boolean started = false;
                                int count = 0;
                                int[] lengths = null;
                                int filled = 0;
                                int tokenIndex = 0;
                                // maxTrack 4 lets trackNumber reach 5, which paint shows with
                                // descriptions[4] and trackImages[4].
                                maxTrack = 4;
                                TokenReader reader = new TokenReader(game.settings.trackHeader);
                                while(!reader.atEnd) 
                                {
                                    String token;
                                    // Empty tokens between consecutive '#' signs are skipped.
                                    if(!(token = reader.nextToken('#')).equals("") && token != null)
                                    {
                                        if(!started && (count = Integer.parseInt(token)) == 0)
                                            break downloadedTrack;
                                        if(tokenIndex <= count * 6)
                                            if(!started)
                                            {
                                                started = true;
                                                lengths = new int[count * 6];
                                            } else
                                            {
                                                lengths[filled++] = Integer.parseInt(token);
                                            }
                                        tokenIndex++;
                                    }
                                }
                                // The description and picture use the last two lengths. Their data
                                // starts after one leading character plus all earlier lengths.
                                // Example with one track and lengths a to f: offset = 1 + a + b +
                                // c + d, the description is the next e characters and the picture
                                // the f characters after that.
                                int offset = 1;
                                int index = 0;
                                for(; index < lengths.length - 2; index++)
                                    offset += lengths[index];

                                descriptions[4] = game.settings.trackData.substring(offset, lengths[index] + offset);
                                int imageOffset = lengths[index] + offset;
                                index++;
                                byte[] bytes = game.settings.trackData.substring(imageOffset, lengths[index] + imageOffset).getBytes();
                                try
                                {
                                    // If decoding fails the slot stays null, so the header is
                                    // parsed again on the next frame.
                                    trackImages[4] = Image.createImage(bytes, 0, bytes.length);
                                }
                                catch(Exception exception) { }
                            }
                        }
                        frameCounter++;
                    }
                    // Pause between frames; showNotify can end the wait early with notify.
                    waitOrNotify(scrollDelay);
                    repaint();
                } else
                {
                    waitOrNotify(0);
                }
            }
            catch(Exception exception) { }
    }

    /**
     * Shared wait helper on this object's monitor. 0 waits until notified, -1 wakes one waiting
     * thread, and any other value waits at most that many milliseconds. Interruptions and other
     * exceptions are ignored.
     */
    public final void waitOrNotify(int delay)
    {
        try
        {
            synchronized(this)
            {
                if(delay == 0)
                    wait();
                else
                if(delay == -1)
                    notify();
                else
                    wait(delay);
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Does nothing if already running. Loads all images, resets the track and download selections,
     * and starts the background thread only the first time. It then sets running and the idle
     * timer and notifies, so a loop parked in waitOrNotify(0) resumes. If an image fails to load,
     * the remaining steps are skipped and running stays false.
     */
    public final void showNotify()
    {
        if(running)
            return;
        try
        {
            loadPanelLayout();
            trackNumber = 1;
            listIndex = 0;
            menuBackground = Image.createImage("/menu.jpg");
            blockImage = Image.createImage("/block.png");
            lockImage = Image.createImage("/lock.png");
            commandImage = Image.createImage("/command.png");
            carImageCount = 3;
            carImages = new Image[5];
            // Only slots 0 to 3 are loaded here; slot 4 is left for a downloaded car, which paint
            // decodes.
            for(int i = 0; i < 4; i++)
                carImages[i] = Image.createImage(new StringBuffer().append("/car").append(i + 1).append(".png").toString());

            trackImages = new Image[5];
            for(int i = 0; i < 4; i++)
                trackImages[i] = Image.createImage(new StringBuffer().append("/track").append(i + 1).append(".png").toString());

            rightArrow = Image.createImage("/rightarrow.png");
            leftArrow = Image.createImage("/leftarrow.png");
            leftArrowImage = Image.createImage("/larrow.png");
            rightArrowImage = Image.createImage("/rarrow.png");
            accImage = Image.createImage("/acc.png");
            gripImage = Image.createImage("/grip.png");
            steeringImage = Image.createImage("/stairing.png");
            barImage = Image.createImage("/bar.png");
            // hideNotify never clears thread, so later calls reuse the parked thread instead of
            // starting another.
            if(thread == null)
            {
                thread = new Thread(this);
                thread.start();
            }
            running = true;
            lastTick = System.currentTimeMillis();
            nameEntry.reset();
            // running is set before this notify, so the woken loop sees true and resumes
            // animating.
            synchronized(this)
            {
                notify();
            }
        }
        catch(Exception exception)
        {
            System.out.println(new StringBuffer().append("Exception: AMenu: showNotify() -> ").append(exception).toString());
        }
        System.out.println("AMenu ShowNotify");
    }

    /**
     * Returns early if the canvas still reports being shown. Otherwise it drops every image
     * reference, requests garbage collection and clears running, so the run loop parks on its next
     * pass. showNotify reloads everything, because it skips its work only while running is true.
     */
    public final void hideNotify()
    {
        if(isShown())
            return;
        game.stopSounds();
        menuBackground = null;
        carImages = null;
        blockImage = null;
        rightArrow = null;
        leftArrow = null;
        pauseImage = null;
        leftArrowImage = null;
        rightArrowImage = null;
        trackImages = null;
        lockImage = null;
        commandImage = null;
        accImage = null;
        gripImage = null;
        steeringImage = null;
        barImage = null;
        System.gc();
        running = false;
        nameEntry.reset();
        System.out.println("AMenu HideNotify");
    }

    /**
     * Lays out the downloaded track at listIndex. The name is centred over panel 0, the
     * description is wrapped and painted by game.textScreen with its fields set for this call, the
     * preview is centred below, and arrows mark that LEFT and RIGHT change the entry. trackNames,
     * trackDescs and trackPreviews must be filled, with listIndex inside them.
     */
    final void drawTrackInfo(Graphics graphics)
    {
        // The base row is listTop + 1 * 13 = 47, so the name sits at y = 35 and the preview 52
        // pixels below the base row, at y = 99.
        BitmapFont.drawAligned(graphics, trackNames[listIndex], panelX[0] + (screenWidth - BitmapFont.getStringWidth(trackNames[listIndex])) / 2, listTop + menuRow * (rowHeight + rowGap) - 12, 20);
        game.textScreen.inTransition = true;
        game.textScreen.margin = -10;
        game.textScreen.wrapText(trackDescs[listIndex]);
        game.textScreen.margin = 10;
        game.textScreen.drawY = 20;
        game.textScreen.anchor = 20;
        game.textScreen.columnX = panelX[1];
        game.textScreen.paint(graphics);
        game.textScreen.inTransition = false;
        graphics.drawImage(trackPreviews[listIndex], panelX[0] + (screenWidth - trackPreviews[listIndex].getWidth()) / 2, listTop + menuRow * (rowHeight + rowGap) + 52, 20);
        graphics.drawImage(leftArrow, panelX[1] + 2 * cellWidth + 4, 16 * cellHeight - 15, 0);
        graphics.drawImage(rightArrow, panelX[1] + 12 * cellWidth + 4, 16 * cellHeight - 15, 0);
    }

    /**
     * Same layout as drawTrackInfo, for the downloaded car at listIndex: the name sits at y = 37,
     * the text starts at y 25, and the preview at 15 cells, y = 120.
     */
    final void drawCarInfo(Graphics graphics)
    {
        BitmapFont.drawAligned(graphics, carNames[listIndex], panelX[0] + (screenWidth - BitmapFont.getStringWidth(carNames[listIndex])) / 2, listTop + menuRow * (rowHeight + rowGap) - 10, 20);
        game.textScreen.inTransition = true;
        game.textScreen.margin = -10;
        game.textScreen.wrapText(carDescs[listIndex]);
        game.textScreen.margin = 10;
        game.textScreen.drawY = 25;
        game.textScreen.anchor = 20;
        game.textScreen.columnX = panelX[1];
        game.textScreen.paint(graphics);
        game.textScreen.inTransition = false;
        graphics.drawImage(carPreviews[listIndex], panelX[0] + (screenWidth - carPreviews[listIndex].getWidth()) / 2, 15 * cellHeight, 20);
        graphics.drawImage(leftArrow, panelX[1] + 2 * cellWidth + 4, 16 * cellHeight - 8, 0);
        graphics.drawImage(rightArrow, panelX[1] + 12 * cellWidth + 4, 16 * cellHeight - 8, 0);
    }

    /**
     * Draws the connecting progress bar: the word in white, then again in green with the clip
     * limited to connectProgress pixels from left, so the green part widens by 2 pixels per paint.
     * Anchor 17 is TOP | HCENTER. The x multiplies panelX[1] by cellWidth, so the text moves eight
     * times as far as the panel does.
     */
    final void drawConnecting(Graphics graphics)
    {
        try
        {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            graphics.setFont(font);
            graphics.setColor(255, 255, 255);
            int left = (screenWidth - font.stringWidth("Connecting")) / 2 - 2;
            int right = (screenWidth + font.stringWidth("Connecting")) / 2;
            // Until downloadComplete is set the bar loops: once it passes right it restarts at 1,
            // and the method returns right away.
            if(!downloadComplete)
            {
                graphics.drawString("Connecting", panelX[1] * cellWidth + screenWidth / 2, 10 * cellHeight + 2, 17);
                graphics.setClip(left, 9 * cellHeight + 2, connectProgress, 50);
                graphics.setColor(0, 255, 0);
                graphics.drawString("Connecting", panelX[1] * cellWidth + screenWidth / 2, 10 * cellHeight + 2, 17);
                if(connectProgress != 0)
                    connectProgress += 2;
                if(connectProgress > right)
                {
                    connectProgress = 1;
                    downloadComplete = false;
                }
                return;
            } else
            if(connectProgress < right && downloadDone)
            {
                graphics.drawString("Connecting", panelX[1] * cellWidth + screenWidth / 2, 10 * cellHeight + 2, 17);
                graphics.setClip(left, 9 * cellHeight + 2, connectProgress, 50);
                graphics.setColor(0, 255, 0);
                graphics.drawString("Connecting", panelX[1] * cellWidth + screenWidth / 2, 10 * cellHeight + 2, 17);
            } else
            if(downloadComplete)
            {
                graphics.setColor(0, 255, 0);
                BitmapFont.drawAligned(graphics, "Download Complete", panelX[1] * cellWidth + screenWidth / 2, 10 * cellHeight + 10, 17);
            }
            // Once downloadComplete is set, the bar keeps restarting near right - 5 while
            // downloadDone is still true. After that clears, the completion message shows until
            // connectProgress passes right + 15. The screen then switches to nextState and
            // needsRefresh is set.
            connectProgress += 2;
            if(connectProgress > right - 5 && downloadDone)
                connectProgress = 1;
            else
            if(connectProgress > right + 15)
            {
                connectProgress = 0;
                downloadComplete = false;
                needsRefresh = true;
                game.showScreen(nextState);
            }
            font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            graphics.setFont(font);
        }
        catch(Exception exception)
        {
        }
    }

    public final void refreshScreen()
    {
        repaint();
    }

    /**
     * Draws one frame. While the idle picture is up only /1.jpg is drawn; it is loaded on first
     * use and released by the next key press. Otherwise the background, panels, screen-specific
     * content, title, list rows and soft-key icons are drawn in that order, each placed by its
     * panel offset so everything slides together. Any Throwable is only logged.
     */
    public final void paint(Graphics graphics)
    {
        try
        {
            if(!idlePictureShown)
            {
                graphics.setFont(font);
                int line = 0;
                if(menuBackground != null)
                    graphics.drawImage(menuBackground, 0, 0, backgroundAnchor);
                else
                {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                graphics.setColor(255, 255, 255);
                panelIndex = 0;
                // Panel 0 is drawn from layout entries 0 and 1 on every screen except 1111 and
                // 11111, which show only their fixed message.
                if(game.currentScreen != 1111 && game.currentScreen != 11111)
                {
                    graphics.setColor(38, 142, 1);
                    // The three round rectangles are outer, middle and inner outlines in three
                    // greens, each inset by 1 pixel; the 4-pixel shift matches that of the block
                    // tiles.
                    graphics.drawRoundRect(panelX[panelIndex] + colStart[0] * cellWidth - 1 - 4, rowStart[0] * cellHeight - 1, colEnd[0] * cellWidth + 2, rowEnd[0] * cellHeight + 2, 20, 20);
                    graphics.setColor(18, 64, 1);
                    graphics.drawRoundRect(panelX[panelIndex] + colStart[0] * cellWidth - 4, rowStart[0] * cellHeight, colEnd[0] * cellWidth, rowEnd[0] * cellHeight, 2, 2);
                    graphics.setColor(45, 217, 1);
                    graphics.drawRoundRect(panelX[panelIndex] + colStart[0] * cellWidth + 1 - 4, rowStart[0] * cellHeight + 1, colEnd[0] * cellWidth - 2, rowEnd[0] * cellHeight - 2, 15, 15);
                    // Blocks are 8-pixel tiles filling the odd-indexed range, so entry 1 covers
                    // columns 1 to 15 and rows 1 to 2.
                    for(int row = rowStart[1]; row < rowEnd[1]; row++)
                    {
                        for(int col = colStart[1]; col < colEnd[1]; col++)
                            graphics.drawImage(blockImage, panelX[panelIndex] + col * 8 - 4, row * 8, 0);

                    }

                }
                panelIndex++;
                // each panel uses two layout entries: its frame, then its block area
                int layout = firstLayout;
                // Each pass uses two entries, so the loop draws panelCount panels. With
                // firstLayout 4 and panelCount 2 it uses entries 4 to 7 for panels 1 and 2. With
                // the counts in panelTable, panelIndex never passes 2.
                while(layout <= firstLayout + panelCount)
                {
                    graphics.setColor(38, 142, 1);
                    graphics.drawRoundRect(panelX[panelIndex] + colStart[layout] * cellWidth - 1 - 4, rowStart[layout] * cellHeight - 1, colEnd[layout] * cellWidth + 2, rowEnd[layout] * cellHeight + 2, 20, 20);
                    graphics.setColor(18, 64, 1);
                    graphics.drawRoundRect(panelX[panelIndex] + colStart[layout] * cellWidth - 4, rowStart[layout] * cellHeight, colEnd[layout] * cellWidth, rowEnd[layout] * cellHeight, 2, 2);
                    graphics.setColor(45, 217, 1);
                    graphics.drawRoundRect(panelX[panelIndex] + colStart[layout] * cellWidth + 1 - 4, rowStart[layout] * cellHeight + 1, colEnd[layout] * cellWidth - 2, rowEnd[layout] * cellHeight - 2, 15, 15);
                    layout++;
                    for(int row = rowStart[layout]; row < rowEnd[layout]; row++)
                    {
                        for(int col = colStart[layout]; col < colEnd[layout]; col++)
                            graphics.drawImage(blockImage, panelX[panelIndex] + col * 8 - 4, row * 8, 0);

                    }

                    layout++;
                    panelIndex++;
                }

                // Car picker. If the settings hold a downloaded car, it is decoded into slot 4
                // once and becomes selectable by raising carImageCount.
                if(game.currentScreen == 101 || game.currentScreen == 1110)
                {
                    game.settings.loadCar();
                    if(game.settings.carHeader != null && carImages[4] == null)
                    {
                        byte[] bytes = game.settings.carData.getBytes();
                        carImages[4] = Image.createImage(bytes, 0, bytes.length);
                        carImageCount = 4;
                    }
                    graphics.drawImage(accImage, panelX[1] + 2 * cellWidth - 8, 5 * cellHeight - 1, 0);
                    graphics.drawImage(steeringImage, panelX[1] + 2 * cellWidth - 8, 8 * cellHeight - 1, 0);
                    graphics.drawImage(gripImage, panelX[1] + 2 * cellWidth - 8, 11 * cellHeight - 1, 0);
                    graphics.drawImage(barImage, panelX[1] + 6 * cellWidth, 5 * cellHeight, 0);
                    graphics.drawImage(barImage, panelX[1] + 6 * cellWidth, 8 * cellHeight, 0);
                    graphics.drawImage(barImage, panelX[1] + 6 * cellWidth, 11 * cellHeight, 0);
                    drawClipped(graphics, carImages[carIndex], spinX, spinY, panelX[2] + 12 * cellWidth - 1, 16 * cellHeight - 5, spinAngle, true);
                    graphics.drawImage(leftArrow, panelX[2] + 10 * cellWidth + 6, 16 * cellHeight, 0);
                    graphics.drawImage(rightArrow, panelX[2] + 14 * cellWidth + 4, 16 * cellHeight, 0);
                    graphics.setColor(255, 255, 255);
                    // Each stat bar is its table value times 8 pixels wide; for carIndex 1 the
                    // acceleration bar is 4 * 8 = 32 pixels.
                    graphics.fillRoundRect(panelX[1] + 6 * cellWidth + 3, 5 * cellHeight + 3, accelerationBars[carIndex] * cellWidth, 11, 0, 0);
                    graphics.fillRoundRect(panelX[1] + 6 * cellWidth + 3, 8 * cellHeight + 3, steeringBars[carIndex] * cellWidth, 11, 0, 0);
                    graphics.fillRoundRect(panelX[1] + 6 * cellWidth + 3, 11 * cellHeight + 3, gripBars[carIndex] * cellWidth, 11, 0, 0);
                } else
                if(game.currentScreen == 1010 || game.currentScreen == 11100)
                {
                    game.textScreen.inTransition = true;
                    game.textScreen.margin = -10;
                    game.textScreen.wrapText(descriptions[trackNumber - 1]);
                    game.textScreen.margin = 10;
                    game.textScreen.drawY = 10;
                    game.textScreen.anchor = 20;
                    game.textScreen.columnX = panelX[1];
                    game.textScreen.paint(graphics);
                    game.textScreen.inTransition = false;
                    BitmapFont.drawAligned(graphics, new StringBuffer().append("").append(trackNumber).toString(), panelX[2] + 8 * cellWidth + 4, 12 * cellHeight + 4, 0);
                    if(!game.gameCanvas.storage.quickRace)
                    {
                        if(trackNumber - 1 < game.gameCanvas.storage.unlockedTimeAchieverTracks)
                            graphics.drawImage(trackImages[trackNumber - 1], panelX[2] + 9 * cellWidth + 4, 12 * cellHeight + 4, 0);
                        else
                            graphics.drawImage(lockImage, panelX[2] + 10 * cellWidth + 4, 14 * cellHeight, 0);
                    } else
                    if(trackNumber - 1 < game.gameCanvas.storage.unlockedQuickRaceTracks)
                        graphics.drawImage(trackImages[trackNumber - 1], panelX[2] + 9 * cellWidth + 4, 12 * cellHeight + 4, 0);
                    else
                        graphics.drawImage(lockImage, panelX[2] + 10 * cellWidth + 4, 14 * cellHeight, 0);
                    graphics.drawImage(leftArrow, panelX[2] + 7 * cellWidth + 6, 15 * cellHeight - 4, 0);
                    graphics.drawImage(rightArrow, panelX[2] + 14 * cellWidth + 4, 15 * cellHeight - 4, 0);
                }
                if(title != null && game.currentScreen != 1111 && game.currentScreen != 11111)
                    try
                    {
                        // Title centred over panel 0 at y = 34 + 0 * 13 - 24 = 10.
                        FontRenderer.drawAligned(graphics, title, panelX[0] + (screenWidth - FontRenderer.stringWidth(title)) / 2, listTop + 0 * (rowHeight + rowGap) - 24, 0);
                    }
                    catch(Exception exception) { }
                // Screens 1111 and 11111 show a fixed three-line message instead of the list.
                // Otherwise rows firstItem to lastItem are drawn 13 pixels apart, with line
                // counting them from 0.
                if(itemCount > 0 || game.currentScreen == 1111 || game.currentScreen == 11111)
                    if(game.currentScreen == 1111 || game.currentScreen == 11111)
                    {
                        BitmapFont.drawAligned(graphics, "Play the new game", panelX[1] + screenWidth / 2, listTop + 0 * (rowHeight + rowGap) + 4, 17);
                        BitmapFont.drawAligned(graphics, "from the beginning and", panelX[1] + screenWidth / 2, listTop + 0 * (rowHeight + rowGap) + 15, 17);
                        BitmapFont.drawAligned(graphics, "opt for start option.", panelX[1] + screenWidth / 2, listTop + 0 * (rowHeight + rowGap) + 26, 17);
                    } else
                    {
                        for(int item = firstItem; item <= lastItem; item++)
                        {
                            if(selectedItem == item)
                            {
                                if(rightArrowImage != null)
                                {
                                    graphics.drawImage(rightArrowImage, panelX[1] + rightArrowOffset1 + (screenWidth / 2 - BitmapFont.getStringWidth(items[item]) / 2) - 21, listTop + line * (rowHeight + rowGap) + 10, 0);
                                    graphics.drawImage(rightArrowImage, panelX[1] + rightArrowOffset2 + (screenWidth / 2 - BitmapFont.getStringWidth(items[item]) / 2) - 10, listTop + line * (rowHeight + rowGap) + 10, 0);
                                    graphics.drawImage(leftArrowImage, panelX[1] + leftArrowOffset2 + (screenWidth / 2 + BitmapFont.getStringWidth(items[item]) / 2) + 0, listTop + line * (rowHeight + rowGap) + 10, 0);
                                    graphics.drawImage(leftArrowImage, panelX[1] + leftArrowOffset1 + (screenWidth / 2 + BitmapFont.getStringWidth(items[item]) / 2) + 11, listTop + line * (rowHeight + rowGap) + 10, 0);
                                }
                                graphics.setColor(0, 0, 255);
                            } else
                            {
                                graphics.setColor(255, 255, 255);
                            }
                            // Anchor 17 centres the text on the panel midpoint; the colour set
                            // just above makes the selected row blue.
                            BitmapFont.drawAligned(graphics, items[item], panelX[1] + screenWidth / 2, listTop + line * (rowHeight + rowGap) + 10, 17);
                            line++;
                        }

                    }
                // The help lines follow the last drawn list row, using the final value of line.
                if(game.currentScreen == 10100 || game.currentScreen == 111000)
                {
                    BitmapFont.drawAligned(graphics, "LEFT  : Left or 4 key", panelX[1] + 10, listTop + line * (rowHeight + rowGap) + 5, 20);
                    BitmapFont.drawAligned(graphics, "RIGHT : Right or 6 key", panelX[1] + 10, listTop + line * (rowHeight + rowGap) + 16, 20);
                    BitmapFont.drawAligned(graphics, "DOWN  : Down or 8 key", panelX[1] + 10, listTop + line * (rowHeight + rowGap) + 27, 20);
                }
                if(game.currentScreen == 101000 || game.currentScreen == 1110000)
                    nameEntry.paint(graphics);
                if(game.currentScreen == 122 && pending)
                    drawTrackInfo(graphics);
                if(game.currentScreen == 121 && pending)
                    drawCarInfo(graphics);
                // On the download screens the connecting bar shows whenever neither pending nor
                // needsRefresh is set.
                if((game.currentScreen == 122 || game.currentScreen == 1220 || game.currentScreen == 121 || game.currentScreen == 1210) && !pending && !needsRefresh)
                    drawConnecting(graphics);
                if(game.currentScreen == 111)
                    drawLapDigit(graphics);
                if(leftCommand != null)
                {
                    // Soft-key icons are 13 by 10 frames of one strip, chosen from the command
                    // label: frame 0 for Select, 3 for Next, 1 for Exit and 2 for Back. Other
                    // labels draw nothing.
                    if(leftCommand.getLabel() == "Select")
                        drawClipped(graphics, commandImage, 13, 10, 0, screenHeight - 10, 0, true);
                    else
                    if(leftCommand.getLabel() == "Next")
                        drawClipped(graphics, commandImage, 13, 10, 0, screenHeight - 10, 3, true);
                }
                if(rightCommand != null)
                {
                    if(rightCommand.getLabel() == "Exit")
                        drawClipped(graphics, commandImage, 13, 10, screenWidth - 13, screenHeight - 10, 1, true);
                    else
                    if(rightCommand.getLabel() == "Back")
                        drawClipped(graphics, commandImage, 13, 10, screenWidth - 13, screenHeight - 10, 2, true);
                }
            } else
            {
                if(pauseImage == null)
                    pauseImage = Image.createImage("/1.jpg");
                graphics.drawImage(pauseImage, 0, 0, 0);
            }
        }
        catch(Throwable throwable)
        {
            System.out.println(new StringBuffer().append("Exception:AMenu:paint() -> ").append(throwable).toString());
        }
    }

    /**
     * Draws lapCount as a 5 by 3 grid of 4-pixel squares. With panelX[1] at 0 the top-left cell is
     * at x = 42 - 4 - 15 = 23 and y = 53 - 8 - 7 = 38, and each further cell adds 4 pixels. Values
     * outside 1 to 4 draw no digit, but the arrows still appear.
     */
    public final void drawLapDigit(Graphics graphics)
    {
        graphics.setColor(30, 200, 0);
        switch(lapCount)
        {
        case 1:
            fillRow = 0;
            while(fillRow < 5) 
            {
                while(fillCol < 3) 
                {
                    if(digitOne[fillRow][fillCol] == 1)
                        graphics.fillRect(panelX[1] + screenWidth / 3 - cellSize + fillCol * cellSize - 15, screenHeight / 3 - 2 * cellSize + fillRow * cellSize - 7, panelX[1] + cellSize, cellSize);
                    fillCol++;
                }
                fillCol = 0;
                fillRow++;
            }
            break;

        case 2:
            fillRow = 0;
            while(fillRow < 5) 
            {
                while(fillCol < 3) 
                {
                    if(digitTwo[fillRow][fillCol] == 1)
                        graphics.fillRect(panelX[1] + screenWidth / 3 - cellSize + fillCol * cellSize - 15, screenHeight / 3 - 2 * cellSize + fillRow * cellSize - 7, panelX[1] + cellSize, cellSize);
                    fillCol++;
                }
                fillCol = 0;
                fillRow++;
            }
            break;

        case 3:
            fillRow = 0;
            while(fillRow < 5) 
            {
                while(fillCol < 3) 
                {
                    if(digitThree[fillRow][fillCol] == 1)
                        graphics.fillRect(panelX[1] + screenWidth / 3 - cellSize + fillCol * cellSize - 15, screenHeight / 3 - 2 * cellSize + fillRow * cellSize - 7, panelX[1] + cellSize, cellSize);
                    fillCol++;
                }
                fillCol = 0;
                fillRow++;
            }
            break;

        case 4:
            fillRow = 0;
            while(fillRow < 5) 
            {
                while(fillCol < 3) 
                {
                    if(digitFour[fillRow][fillCol] == 1)
                        graphics.fillRect(panelX[1] + screenWidth / 3 - cellSize + fillCol * cellSize - 15, screenHeight / 3 - 2 * cellSize + fillRow * cellSize - 7, panelX[1] + cellSize, cellSize);
                    fillCol++;
                }
                fillCol = 0;
                fillRow++;
            }
            break;
        }
        graphics.drawImage(leftArrow, panelX[1] + cellWidth, 5 * cellHeight + 2, 0);
        graphics.drawImage(rightArrow, panelX[1] + 5 * cellWidth + 2, 5 * cellHeight + 2, 0);
    }

    /**
     * Clears only the slot holding this exact command; any other command is ignored.
     */
    public final void removeCommand(Command command)
    {
        if(command == leftCommand)
            leftCommand = null;
        else
        if(command == rightCommand)
            rightCommand = null;
    }

    /**
     * BACK, CANCEL and EXIT commands go to the right soft key and every other type to the left; a
     * new command replaces the one already in that slot.
     */
    public final void addCommand(Command command)
    {
        int type;
        if((type = command.getCommandType()) != Command.BACK && type != Command.CANCEL && type != Command.EXIT)
            leftCommand = command;
        else
            rightCommand = command;
    }

    public final void setCommandListener(CommandListener commandListener)
    {
        fallbackListener = commandListener;
        listener = commandListener;
    }

    public final void appendItemWithIcon(String text, Image image)
    {
        appendItem(text);
    }

    /**
     * Adds the item at the end and widens the visible window by one while it is shorter than
     * visibleRows. Example: the first append leaves the window at 0 to 0 and the second makes it 0
     * to 1. After nine appends it is 0 to 8 and stays there.
     */
    public final void appendItem(String text)
    {
        items[itemCount] = text;
        itemCount++;
        if(lastItem - firstItem < visibleRows - 1 && lastItem < itemCount - 1)
            lastItem++;
    }

    public final void setTitle(String text)
    {
        title = text;
    }

    public final int getSelectedIndex()
    {
        return selectedItem;
    }

    /**
     * Sets the selection without calling clampScroll, so the window moves only on the next key
     * press or deletion.
     */
    public final void setSelectedIndex(int index, boolean selected)
    {
        selectedItem = index;
    }

    public final int getItemCount()
    {
        return itemCount;
    }

    /**
     * Shifts later items down by one and shrinks the count. If the selection was the last visible
     * row and is now past the end, it steps back; clampScroll then refits the window. An index at
     * or beyond itemCount does nothing.
     */
    public final void deleteItem(int index)
    {
        if(index < itemCount && itemCount > 0)
        {
            for(int i = index; i < itemCount; i++)
                items[i] = items[i + 1];

            items[itemCount] = null;
            itemCount--;
            if(selectedItem >= itemCount && selectedItem != 0 && lastItem == selectedItem)
                selectedItem--;
            clampScroll();
            repaint();
        }
    }

    /**
     * Handles the request named by requestType, and only when busy is set; each branch clears busy
     * first. List requests (1 for tracks, 3 for cars) fetch with rq=1 unless dataString already
     * holds data. They then parse lengths from responseBody, or from responseHeader when
     * responseBody is empty, and cut the packed data into ids, names, descriptions and previews.
     * Single-item requests (2 and 4) fetch the id at listIndex and pass the result to
     * game.settings. A failed fetch returns early.
     */
    final void processDownload()
    {
        if(busy)
        {
            if(requestType == 1)
            {
                busy = false;
                trackIds = null;
                trackNames = null;
                trackDescs = null;
                trackPreviews = null;
                System.gc();
                if(requestType == 1)
                {
                    if(dataString == "")
                        dataString = fetchData("rq=1");
                    if(dataString == null || dataString.equals(""))
                        return;
                }
                if(responseBody == "")
                    responseBody = responseHeader;
                // header: item count, then four field lengths per item; a later token holds the packed data
                boolean started = false;
                int count = 0;
                int offset = 0;
                int filled = 0;
                int tokenIndex = 0;
                byte field = 0;
                int[] lengths = null;
                byte idCount = 0;
                byte descCount = 0;
                byte imageCount = 0;
                byte nameCount = 0;
                TokenReader reader = new TokenReader(responseBody);
                while(!reader.atEnd) 
                {
                    String token;
                    if(!(token = reader.nextToken('#')).equals("") && token != null)
                    {
                        // A count of 0 means nothing was listed: an alert appears and screen 12 is
                        // shown.
                        if(!started && (count = Integer.parseInt(token)) == 0)
                        {
                            Alert alert;
                            (alert = new Alert("Info")).setString("Connection Error! Try Again or check your GPRS settings.");
                            game.display.setCurrent(alert);
                            game.showScreen(12);
                            return;
                        }
                        // Token 0 is the count and sizes the arrays. Tokens 1 to count * 4 are
                        // lengths, and any later token becomes dataString.
                        if(tokenIndex <= count * 4)
                            if(!started)
                            {
                                started = true;
                                trackNames = null;
                                trackIds = null;
                                trackPreviews = null;
                                trackDescs = null;
                                trackNames = new String[count];
                                lengths = new int[count * 4];
                                trackIds = new String[count];
                                trackDescs = new String[count];
                                trackPreviews = new Image[count];
                            } else
                            {
                                lengths[filled++] = Integer.parseInt(token);
                            }
                        else
                            dataString = token;
                        tokenIndex++;
                    }
                }
                // Lengths come in groups of four, cycled by field: id, name, description, preview.
                // Example with lengths 3, 5, 10, 200: the id is characters 0 to 2, the name 3 to
                // 7, the description 8 to 17 and the preview bytes 18 to 217. A zero length leaves
                // that slot null and uses no data.
                for(int i = 0; i < lengths.length; i++)
                    if(lengths[i] == 0)
                    {
                        if(field == 0)
                            trackIds[idCount++] = null;
                        else
                        if(field == 1)
                            trackNames[nameCount++] = null;
                        else
                        if(field == 2)
                            trackDescs[descCount++] = null;
                        else
                        if(field == 3)
                            trackPreviews[imageCount++] = null;
                        if(field < 3)
                            field++;
                        else
                            field = 0;
                    } else
                    {
                        if(field == 0)
                        {
                            trackIds[idCount++] = dataString.substring(offset, lengths[i] + offset);
                            field = 1;
                        } else
                        if(field == 1)
                        {
                            trackNames[nameCount++] = dataString.substring(offset, lengths[i] + offset);
                            field = 2;
                        } else
                        if(field == 2)
                        {
                            trackDescs[descCount++] = dataString.substring(offset, lengths[i] + offset);
                            field = 3;
                        } else
                        if(field == 3)
                        {
                            byte[] bytes = dataString.substring(offset, lengths[i] + offset).getBytes();
                            try
                            {
                                trackPreviews[imageCount++] = Image.createImage(bytes, 0, bytes.length);
                            }
                            catch(Exception exception)
                            {
                                // A preview that fails to decode leaves its slot null. imageCount
                                // has already advanced, so later previews stay aligned with their
                                // tracks.
                                exception.printStackTrace();
                            }
                            field = 0;
                        }
                        offset += lengths[i];
                    }
                // Clearing downloadDone stops run from calling again; needsRefresh makes run set
                // pending so the list shows.
                downloadDone = false;
                needsRefresh = true;
            } else
            if(requestType == 2)
            {
                busy = false;
                String response = "";
                trackPreviews = null;
                System.gc();
                if(requestType == 2)
                {
                    System.out.println(new StringBuffer().append("track_id[trackcounter] ").append(trackIds[listIndex]).append(" ").append(listIndex).toString());
                    // Fetches the track whose id is at listIndex; an empty or failed reply ends
                    // the method with busy already cleared.
                    if((response = fetchData(new StringBuffer().append("rq=2&id=").append(trackIds[listIndex]).toString())) == null || response.equals(""))
                        return;
                }
                String header = responseHeader;
                // Stores the downloaded track. Then, for loadGameData(false) and afterwards
                // loadGameData(true), the saved-game mark is dropped when that game is on track 5,
                // and the state is saved again.
                game.settings.saveTrack(header, response);
                game.settings.loadGameData(false);
                if(game.settings.hasSavedGame && game.settings.track == 5)
                    game.settings.hasSavedGame = false;
                game.settings.saveGameState(false);
                game.settings.loadGameData(true);
                if(game.settings.hasSavedGame && game.settings.track == 5)
                    game.settings.hasSavedGame = false;
                game.settings.saveGameState(true);
                downloadDone = false;
                // drawConnecting switches to screen 122 when its bar finishes.
                nextState = 122;
            } else
            if(requestType == 3)
            {
                busy = false;
                carIds = null;
                carNames = null;
                carDescs = null;
                carPreviews = null;
                System.gc();
                if(requestType == 3)
                {
                    // The car list also sends rq=1; fetchData sends it to the car endpoint because
                    // requestType is 3.
                    if(dataString == "")
                        dataString = fetchData("rq=1");
                    if(dataString == null || dataString.equals(""))
                        return;
                }
                if(responseBody == "")
                    responseBody = responseHeader;
                boolean started = false;
                int count = 0;
                int offset = 0;
                int filled = 0;
                int tokenIndex = 0;
                byte field = 0;
                int[] lengths = null;
                byte idCount = 0;
                byte descCount = 0;
                byte imageCount = 0;
                byte nameCount = 0;
                TokenReader reader = new TokenReader(responseBody);
                while(!reader.atEnd) 
                {
                    String token;
                    if(!(token = reader.nextToken('#')).equals("") && token != null)
                    {
                        if(!started && (count = Integer.parseInt(token)) == 0)
                        {
                            // Same count-0 handling as the track list, through showAlert.
                            showAlert("Connection Error! Try Again or check your GPRS settings.");
                            game.showScreen(12);
                            return;
                        }
                        if(tokenIndex <= count * 4)
                            if(!started)
                            {
                                started = true;
                                carNames = null;
                                carIds = null;
                                carPreviews = null;
                                carDescs = null;
                                carNames = new String[count];
                                lengths = new int[count * 4];
                                carIds = new String[count];
                                carDescs = new String[count];
                                carPreviews = new Image[count];
                            } else
                            {
                                lengths[filled++] = Integer.parseInt(token);
                            }
                        else
                            dataString = token;
                        tokenIndex++;
                    }
                }
                for(int i = 0; i < lengths.length; i++)
                    if(lengths[i] == 0)
                    {
                        if(field == 0)
                            carIds[idCount++] = null;
                        else
                        if(field == 1)
                            carNames[nameCount++] = null;
                        else
                        if(field == 2)
                            carDescs[descCount++] = null;
                        else
                        if(field == 3)
                            carPreviews[imageCount++] = null;
                        if(field < 3)
                            field++;
                        else
                            field = 0;
                    } else
                    {
                        if(field == 0)
                        {
                            carIds[idCount++] = dataString.substring(offset, lengths[i] + offset);
                            field = 1;
                        } else
                        if(field == 1)
                        {
                            carNames[nameCount++] = dataString.substring(offset, lengths[i] + offset);
                            field = 2;
                        } else
                        if(field == 2)
                        {
                            carDescs[descCount++] = dataString.substring(offset, lengths[i] + offset);
                            field = 3;
                        } else
                        if(field == 3)
                        {
                            byte[] bytes = dataString.substring(offset, lengths[i] + offset).getBytes();
                            try
                            {
                                carPreviews[imageCount++] = Image.createImage(bytes, 0, bytes.length);
                            }
                            catch(Exception exception)
                            {
                                exception.printStackTrace();
                            }
                            field = 0;
                        }
                        offset += lengths[i];
                    }
                downloadDone = false;
                needsRefresh = true;
            } else
            if(requestType == 4)
            {
                busy = false;
                String response = "";
                trackPreviews = null;
                System.gc();
                // Fetches the car whose id is at listIndex and stores it with the response header
                // through saveCar; drawConnecting then moves on to screen 121.
                if(requestType == 4 && ((response = fetchData(new StringBuffer().append("rq=2&id=").append(carIds[listIndex]).toString())) == null || response.equals("")))
                    return;
                String header = responseHeader;
                game.settings.saveCar(header, response);
                downloadDone = false;
                nextState = 121;
            }
        }
    }

    /**
     * Puts an "Info" alert with the given message on the display.
     */
    final void showAlert(String message)
    {
        Alert alert;
        (alert = new Alert("Info")).setString(message);
        game.display.setCurrent(alert);
    }

    /**
     * Makes one blocking HTTP request for the query and returns the reply body. On any failure it
     * runs onConnectionError and returns "". The endpoint depends on requestType, and the screen
     * size is appended. The "header1" field is saved in responseHeader before the status is
     * checked.
     */
    public final String fetchData(String request)
    {
        if(request == "" && request == null)
            return "";
        try
        {
            StringBuffer query = new StringBuffer(request);
            int requestLength = request.length();
            String url;
            if(requestType != 1 && requestType != 2)
                url = new StringBuffer().append("http://server.example/cars/Car?").append(query).append("&size=128x160").toString();
            else
                url = new StringBuffer().append("http://server.example/cars/Track?").append(query).append("&size=128x160").toString();
            System.out.println(url);
            StringBuffer body = new StringBuffer();
            Object unusedObject = null;
            long unusedTotal = 0L;
            int unusedCount = 0;
            connection = (HttpConnection)Connector.open(url);
            responseHeader = "";
            responseHeader = connection.getHeaderField("header1");
            System.out.println(new StringBuffer().append("00000000000 ").append(responseHeader).toString());
            int responseCode;
            // Any status other than 200 ends the request through onConnectionError with a
            // non-empty message, so an alert appears.
            if((responseCode = connection.getResponseCode()) != 200)
            {
                onConnectionError("Here in code 200");
                return "";
            }
            InputStream stream = connection.openInputStream();
            long length;
            if((length = connection.getLength()) != -1L)
            {
                // Each byte read becomes one char, so the lengths in the header work as string
                // offsets into the body. With a known length exactly that many reads are made and
                // -1 results are skipped; otherwise reading stops at the end of the stream.
                for(int i = 0; (long)i < length; i++)
                {
                    int read;
                    if((read = stream.read()) != -1)
                        body.append((char)read);
                }
            } else
            {
                int read;
                while((read = stream.read()) != -1)
                {
                    stream.available();
                    body.append((char)read);
                }
            }
            stream.close();
            connection.close();
            return body.toString();
        }
        catch(NullPointerException nullPointerException)
        {
            // A NullPointerException passes an empty message, so onConnectionError shows no alert;
            // other exceptions pass their class name and do show one.
            nullPointerException.printStackTrace();
            onConnectionError("");
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            onConnectionError(new StringBuffer().append("").append(exception.getClass()).toString());
        }
        finally
        {
            try
            {
                // Closing again in finally covers the error paths; any exception from this close
                // is ignored.
                connection.close();
            }
            catch(Exception exception) { }
        }
        return "";
    }

    /**
     * Stops the run loop, clears the request state and returns to screen 12. With a non-empty
     * message it first shows a generic connection alert and sleeps the calling thread for 2
     * seconds before the switch.
     */
    final void onConnectionError(String message)
    {
        running = false;
        busy = false;
        requestType = 0;
        responseHeader = "";
        game.currentScreen = 12;
        if(message != "")
        {
            Alert alert;
            (alert = new Alert("Info")).setString("Connection Error! Try Again or check your GPRS settings.");
            game.display.setCurrent(alert);
            try
            {
                Thread.sleep(2000L);
            }
            catch(Exception exception) { }
        }
        game.showScreen(12);
    }

}
