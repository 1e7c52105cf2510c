/*
 * Runs a racing game as a MIDlet whose menus are numbered screen ids: a child id is the parent id
 * times ten plus the chosen list index, and dividing an id by ten gives its parent. commandAction
 * turns each command into a new id. showScreen picks the displayable for that id and records it in
 * currentScreen. buildScreen empties and refills the one shared menu list for list screens. Menu
 * choices resume or start a race on gameCanvas, show help or score text on textScreen, open
 * download lists, or queue a share SMS from a phone-number form. playTrack stops the other four
 * MIDI players before starting the one asked for, and startApp and destroyApp hand control to
 * VservManager.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class SizzlingCars extends MIDlet implements CommandListener
{
    public Display display;
    public GameCanvas gameCanvas;
    MainMenuCanvas welcomeScreen;
    GameStorage settings;
    int smsPort;
    String phoneNumber;
    Form smsForm;
    TextField phoneField;
    Form numberForm;
    Command cancelCommand;
    Command shareCommand;
    /**
     * Id of the screen last shown, and the basis of all navigation: Back divides it by ten, Select
     * or Next multiplies it by ten and adds the index. The values 1111 and 11111 mark the prompt
     * shown when New Game is chosen while a saved game exists.
     */
    public int currentScreen;
    /**
     * True only while the current mode has a saved game; list screens with no Continue item set it
     * false so that commandAction's index shift gives their items the right child ids.
     */
    boolean hasSavedGame;
    /**
     * The single list reused by every menu screen; buildScreen empties and refills it on each
     * visit.
     */
    TrackSelectCanvas menuScreen;
    StringTable textResource;
    Command okCommand;
    Command backCommand;
    Command exitCommand;
    Command selectCommand;
    Command nextCommand;
    /**
     * Shared page for help, about, disclaimer and high-score text; each showScreen case re-adds
     * okCommand because commandAction removes it when it is pressed.
     */
    MenuCanvas textScreen;
    String[] musicFiles;
    /**
     * When true, Back or Ok goes straight to gameCanvas instead of a parent screen, and the flag
     * is then cleared.
     */
    boolean returnToGameFlag;
    /**
     * One player per MIDI resource; playTrack deallocates, stops and nulls the other four players
     * before starting the one asked for.
     */
    Player welcomePlayer;
    Player backgroundPlayer;
    Player congratulationsPlayer;
    Player stageClearPlayer;
    Player gameOverPlayer;
    /**
     * Rebuilt with the same appId before each VservManager is created, both at start and at
     * destroy.
     */
    static Hashtable configHashTable;
    /**
     * Static guard that lets startApp create the start-up VservManager only once while the class
     * stays loaded.
     */
    static boolean isStartInstanceRunning;
    SmsMessenger smsSender;

    public final void showMenu()
    {
        showScreen(1);
    }

    /**
     * Copies the saved-game flag from settings and then shows the parent of the current screen,
     * e.g. from 101 (Select Car) back to 10 (Time Achiever).
     */
    public final void backToParent()
    {
        if (settings.hasSavedGame)
        {
            hasSavedGame = true;
        } else
        if (!settings.hasSavedGame)
        {
            hasSavedGame = false;
        }
        showScreen(currentScreen / 10);
    }

	 /**
	 * Tip		: Rebuild the menu list and its commands for the given screen.
	 * @param screenId
	 */
    final void buildScreen(int screenId)
    {
        // Ids without a case leave the list and its commands untouched.
        switch(screenId)
        {
        default:
            break;

        case 1:
        {
            int itemCount = menuScreen.getItemCount();
            // Deleting index 0 once per original item empties the list whatever its length,
            // because each deletion shifts the remaining items down.
            for(int i = 0; i < itemCount; i++)
            {
                menuScreen.deleteItem(0);
            }

            menuScreen.setTitle("MENU");

            try
            {
                // Item order fixes the child ids from id 1: Time Achiever 10, Quick Race 11,
                // Downloads 12, sound toggle 13, Help 14, Info 15, Share 16.
                menuScreen.appendItem("Time Achiever");
                menuScreen.appendItem("Quick Race");
                menuScreen.appendItem("Downloads");
                // The inner catch means a failure on the sound item still lets Help, Info and
                // Share be appended.
                try
                {
                    if (!settings.soundMuted)
                    {
                        menuScreen.appendItemWithIcon("Sound-On", null);
                    } else
                    {
                        menuScreen.appendItemWithIcon("Sound-Off", null);
                    }
                }
                catch(Exception e) { }
                menuScreen.appendItem("Help");
                menuScreen.appendItem("Info");
                menuScreen.appendItem("Share");
            }
            catch(Exception e) { }

            // The top menu carries Exit in place of Back, since it has no parent list.
            menuScreen.removeCommand(backCommand);
            menuScreen.addCommand(selectCommand);
            menuScreen.addCommand(exitCommand);
            break;
        }
        case 10:
        {
            int itemCount = menuScreen.getItemCount();
            // Reloads Time Achiever data (flag false) so that Continue appears only when storage
            // reports a saved game; trackNumber restarts at 1.
            gameCanvas.storage.loadGameData(false);
            menuScreen.trackNumber = 1;
            if (gameCanvas.storage.hasSavedGame)
            {
                hasSavedGame = true;
            } else
            if (!gameCanvas.storage.hasSavedGame)
            {
                hasSavedGame = false;
            }
            for(int i = 0; i < itemCount; i++)
            {
                menuScreen.deleteItem(0);
            }

            menuScreen.setTitle("Time Achiever");
            // Continue comes first only when there is a save; commandAction adds one to the index
            // when there is none, so New Game always leads to 101 and Continue to 100.
            if (hasSavedGame)
            {
                menuScreen.appendItem("Continue");
            }
            menuScreen.appendItem("New Game");
            menuScreen.removeCommand(exitCommand);
            menuScreen.addCommand(selectCommand);
            menuScreen.addCommand(backCommand);
            break;
        }
        case 11:
        {
            int itemCount = menuScreen.getItemCount();
            // Quick Race uses flag true here, so New Game leads to 111 and Continue to 110.
            gameCanvas.storage.loadGameData(true);
            if (gameCanvas.storage.hasSavedGame)
            {
                hasSavedGame = true;
            } else
            if (!gameCanvas.storage.hasSavedGame)
            {
                hasSavedGame = false;
            }
            for(int i = 0; i < itemCount; i++)
            {
                menuScreen.deleteItem(0);
            }

            menuScreen.setTitle("Quick Race");
            if (hasSavedGame)
            {
                menuScreen.appendItem("Continue");
            }
            menuScreen.appendItem("New Game");
            menuScreen.removeCommand(exitCommand);
            menuScreen.addCommand(selectCommand);
            menuScreen.addCommand(backCommand);
            break;
        }
        case 12:
        {
            // Cleared so commandAction shifts the index by one: New Cars (index 0) becomes 121 and
            // New Tracks (index 1) becomes 122.
            hasSavedGame = false;
            int itemCount = menuScreen.getItemCount();
            for(int i = 0; i < itemCount; i++)
            {
                menuScreen.deleteItem(0);
            }

            menuScreen.setTitle("Downloads");
            try
            {
                menuScreen.appendItem("New Cars");
                menuScreen.appendItem("New Tracks");
            }
            catch(Exception e) { }
            // Clears the download buffers each time the Downloads list is entered.
            menuScreen.dataString = "";
            menuScreen.responseBody = "";
            menuScreen.removeCommand(exitCommand);
            menuScreen.addCommand(selectCommand);
            menuScreen.addCommand(backCommand);
            break;
        }
        case 13:
        {
            System.out.println((new StringBuffer()).append("param.soundoff 11 ").append(settings.soundMuted).toString());
            // Flips the mute setting, then rebuilds the main menu so the item label matches;
            // showScreen afterwards sets currentScreen back to 1.
            if (!settings.soundMuted)
            {
                settings.soundMuted = true;
            } else
            if (settings.soundMuted)
            {
                settings.soundMuted = false;
            }
            System.out.println((new StringBuffer()).append("param.soundoff 22 ").append(settings.soundMuted).toString());
            buildScreen(1);
            break;
        }
        case 14:
        {
            // Cleared for the same index shift: Controls 141, Environments 142, Modes 143.
            hasSavedGame = false;
            int itemCount = menuScreen.getItemCount();
            for(int i = 0; i < itemCount; i++)
            {
                menuScreen.deleteItem(0);
            }

            menuScreen.setTitle("Help");
            try
            {
                menuScreen.appendItem("Controls");
                menuScreen.appendItem("Environments");
                menuScreen.appendItem("Modes");
            }
            catch(Exception e) { }
            menuScreen.removeCommand(exitCommand);
            menuScreen.addCommand(selectCommand);
            menuScreen.addCommand(backCommand);
            break;
        }
        case 15:
        {
            // Same index shift: High Scores 151, About Us 152, Disclaimer 153.
            hasSavedGame = false;
            int itemCount = menuScreen.getItemCount();
            for(int i = 0; i < itemCount; i++)
            {
                menuScreen.deleteItem(0);
            }

            menuScreen.setTitle("Info");
            try
            {
                menuScreen.appendItem("High Scores");
                menuScreen.appendItem("About Us");
                menuScreen.appendItem("Disclaimer");
            }
            catch(Exception e) { }
            menuScreen.removeCommand(exitCommand);
            menuScreen.addCommand(selectCommand);
            menuScreen.addCommand(backCommand);
            break;
        }
        // Car selection for both Time Achiever (101) and Quick Race (1110). With a save present
        // the list stays empty and currentScreen becomes 1111, a prompt that commandAction
        // handles: Next discards the Time Achiever save and reopens 101, Back returns to 10.
        case 101:
        case 1110:
        {
            int itemCount = menuScreen.getItemCount();
            for(int i = 0; i < itemCount; i++)
            {
                menuScreen.deleteItem(0);
            }

            if (hasSavedGame)
            {
                currentScreen = 1111;
            } else
            {
                menuScreen.setTitle("Select Car");
            }
            menuScreen.removeCommand(exitCommand);
            menuScreen.addCommand(nextCommand);
            menuScreen.addCommand(backCommand);
            break;
        }
        // Lap selection for Quick Race; with a save present currentScreen becomes 11111, so Next
        // discards the Quick Race save and reopens 111, and Back returns to 11.
        case 111:
        {
            int itemCount = menuScreen.getItemCount();
            for(int i = 0; i < itemCount; i++)
            {
                menuScreen.deleteItem(0);
            }

            if (hasSavedGame)
            {
                currentScreen = 11111;
            } else
            {
                menuScreen.setTitle("Select Lap");
            }
            menuScreen.removeCommand(exitCommand);
            menuScreen.addCommand(nextCommand);
            menuScreen.addCommand(backCommand);
            break;
        }
        // Index 0 leads to 1510 (Time Achiever scores) and index 1 to 1511 (Quick Race lap list),
        // since ids above 99 take the index unshifted.
        case 151:
        {
            int itemCount = menuScreen.getItemCount();
            for(int i = 0; i < itemCount; i++)
            {
                menuScreen.deleteItem(0);
            }

            menuScreen.setTitle("High Scores");
            try
            {
                menuScreen.appendItem("Time Achiever");
                menuScreen.appendItem("Quick Race");
            }
            catch(Exception e) { }
            menuScreen.removeCommand(exitCommand);
            menuScreen.addCommand(selectCommand);
            menuScreen.addCommand(backCommand);
            break;
        }
        case 121:
        {
            int itemCount = menuScreen.getItemCount();
            for(int i = 0; i < itemCount; i++)
            {
                menuScreen.deleteItem(0);
            }

            menuScreen.setTitle("New Cars");
            // Resets the download flags with request type 3; commandAction sets type 4 when an
            // item here is selected.
            menuScreen.pending = false;
            menuScreen.downloadDone = true;
            menuScreen.requestType = 3;
            menuScreen.removeCommand(exitCommand);
            menuScreen.addCommand(selectCommand);
            menuScreen.addCommand(backCommand);
            break;
        }
        case 122:
        {
            int itemCount = menuScreen.getItemCount();
            for(int i = 0; i < itemCount; i++)
            {
                menuScreen.deleteItem(0);
            }

            menuScreen.setTitle("New Tracks");
            // Same reset with request type 1; commandAction sets type 2 on selection.
            menuScreen.pending = false;
            menuScreen.downloadDone = true;
            menuScreen.requestType = 1;
            menuScreen.removeCommand(exitCommand);
            menuScreen.addCommand(selectCommand);
            menuScreen.addCommand(backCommand);
            break;
        }
        // Track selection for both modes; trackNumber restarts at 1, and Next with index 0 leads
        // to the key-controls screens 10100 or 111000.
        case 1010:
        case 11100:
        {
            int itemCount = menuScreen.getItemCount();
            for(int i = 0; i < itemCount; i++)
            {
                menuScreen.deleteItem(0);
            }

            menuScreen.setTitle("Select Track");
            menuScreen.trackNumber = 1;
            menuScreen.removeCommand(exitCommand);
            menuScreen.addCommand(nextCommand);
            menuScreen.addCommand(backCommand);
            break;
        }
        // Lap 1 to Lap 4 lead to 15110 to 15113, which showScreen shows as Quick Race score pages.
        case 1511:
        {
            int itemCount = menuScreen.getItemCount();
            for(int i = 0; i < itemCount; i++)
            {
                menuScreen.deleteItem(0);
            }

            menuScreen.setTitle("High Scores");
            try
            {
                menuScreen.appendItem("Lap 1");
                menuScreen.appendItem("Lap 2");
                menuScreen.appendItem("Lap 3");
                menuScreen.appendItem("Lap 4");
            }
            catch(Exception e) { }
            menuScreen.removeCommand(exitCommand);
            menuScreen.addCommand(selectCommand);
            menuScreen.addCommand(backCommand);
            break;
        }
        case 1510:
        {
            int itemCount = menuScreen.getItemCount();
            for(int i = 0; i < itemCount; i++)
            {
                menuScreen.deleteItem(0);
            }

            menuScreen.setTitle("High Scores");
            try
            {
                menuScreen.appendItem("Track 1");
                menuScreen.appendItem("Track 2");
                menuScreen.appendItem("Track 3");
                menuScreen.appendItem("Track 4");
                menuScreen.appendItem("Track 5");
            }
            catch(Exception e) { }
            menuScreen.removeCommand(exitCommand);
            menuScreen.addCommand(backCommand);
            break;
        }
        // Player Name screens keep only Next, so the chain can only go forward to 1010000 or
        // 11100000, where showScreen starts the race.
        case 101000:
        case 1110000:
        {
            int itemCount = menuScreen.getItemCount();
            for(int i = 0; i < itemCount; i++)
            {
                menuScreen.deleteItem(0);
            }

            menuScreen.setTitle("Player Name");
            menuScreen.removeCommand(exitCommand);
            menuScreen.addCommand(nextCommand);
            menuScreen.removeCommand(backCommand);
            break;
        }
        // Key-controls screens; Next with index 0 leads to Player Name (101000 or 1110000).
        case 10100:
        case 111000:
        {
            int itemCount = menuScreen.getItemCount();
            for(int i = 0; i < itemCount; i++)
            {
                menuScreen.deleteItem(0);
            }

            menuScreen.setTitle("Key Controls");
            menuScreen.removeCommand(exitCommand);
            menuScreen.addCommand(nextCommand);
            menuScreen.addCommand(backCommand);
            break;
        }
        }
    }

	 /**
	 * Tip		: Enable Full Screen of Screen
	 * @param canvas
	 */
    final void enableFullScreen(Canvas canvas)
    {
        // Catches Throwable so a failing setFullScreenMode only prints a stack trace.
        try
        {
            canvas.setFullScreenMode(true);
        }
        catch(Throwable exception)
        {
            exception.printStackTrace();
        }
    }

	 /**
	 * Tip		: Show application menu.
	 * @param screenId
	 */
    public final void showScreen(int screenId)
    {
        // Ids without a case do nothing, leaving the display and currentScreen unchanged.
        switch(screenId)
        {
        default:
            break;

        case 141:
            // The text table is loaded fresh for each page and released right after the lookup, so
            // it is held only while the page text is wrapped.
            textScreen.setTitle("Controls");
            textResource = new StringTable("/Game.txt");
            textScreen.wrapText(textResource.lookup("Controls"));
            textResource = null;
            textScreen.addCommand(okCommand);
            display.setCurrent(textScreen);
            currentScreen = 141;
            break;

        case 142:
            textScreen.setTitle("Environments");
            textResource = new StringTable("/Game.txt");
            textScreen.wrapText(textResource.lookup("Environments"));
            textResource = null;
            textScreen.addCommand(okCommand);
            display.setCurrent(textScreen);
            currentScreen = 142;
            break;

        case 143:
            textScreen.setTitle("Modes");
            textResource = new StringTable("/Game.txt");
            textScreen.wrapText(textResource.lookup("Modes"));
            textResource = null;
            textScreen.addCommand(okCommand);
            display.setCurrent(textScreen);
            currentScreen = 143;
            break;

        case 152:
            textScreen.setTitle("About Us");
            textResource = new StringTable("/Game.txt");
            textScreen.wrapText(textResource.lookup("About Us"));
            textResource = null;
            textScreen.addCommand(okCommand);
            display.setCurrent(textScreen);
            // Records 151 rather than 152; Ok divides by ten, so either value returns to Info
            // (15).
            currentScreen = 151;
            break;

        case 153:
            textScreen.setTitle("Disclaimer");
            textResource = new StringTable("/Game.txt");
            textScreen.wrapText(textResource.lookup("Disclaimer"));
            textResource = null;
            textScreen.addCommand(okCommand);
            display.setCurrent(textScreen);
            // Records 152; Ok divides by ten and returns to Info (15).
            currentScreen = 152;
            break;

        case 110:
            // Resumes the paused Quick Race; a later Back from id 110 leads to the Quick Race menu
            // (11).
            gameCanvas.resumeGame();
            display.setCurrent(gameCanvas);
            currentScreen = 110;
            break;

        case 100:
            // Resumes the paused Time Achiever race; a later Back from id 100 leads to 10.
            gameCanvas.resumeGame();
            display.setCurrent(gameCanvas);
            currentScreen = 100;
            break;

        case 0:
            display.setCurrent(welcomeScreen);
            currentScreen = 0;
            break;

        case 17:
            currentScreen = 17;
            // The welcome screen gains Back and Share; Share opens the SHARE_URL property through
            // platformRequest.
            welcomeScreen.addCommand(backCommand);
            welcomeScreen.addCommand(shareCommand);
            welcomeScreen.setCommandListener(this);
            display.setCurrent(welcomeScreen);
            break;

        case 16:
            // A new 13-character phone-number field and form are built on each visit; Ok queues
            // the SMS through commandAction's Back/Ok branch, and Cancel returns to the menu (16 /
            // 10 = 1).
            phoneField = new TextField("Enter Mobile Number : ", "", 13, TextField.PHONENUMBER);
            numberForm = new Form("Mobile Number");
            numberForm.append(phoneField);
            numberForm.addCommand(okCommand);
            numberForm.addCommand(cancelCommand);
            numberForm.setCommandListener(this);
            display.setCurrent(numberForm);
            System.out.println("in sms");
            currentScreen = 16;
            break;

        case 1510:
            // Time Achiever scores: data is reloaded with flag false before the page is shown, and
            // Ok returns to 151.
            gameCanvas.storage.loadGameData(false);
            textScreen.setTitle("High Scores");
            textScreen.addCommand(okCommand);
            display.setCurrent(textScreen);
            currentScreen = 1510;
            break;

        case 15110:
        case 15111:
        case 15112:
        case 15113:
            // Quick Race lap pages reload with flag true; currentScreen keeps the exact lap id so
            // Ok returns to the lap list 1511.
            gameCanvas.storage.loadGameData(true);
            textScreen.setTitle("High Scores");
            textScreen.addCommand(okCommand);
            currentScreen = screenId;
            display.setCurrent(textScreen);
            break;

        case 11100000:
            // Final step of the Quick Race chain; recording 110 makes a later Back land on the
            // Quick Race menu (11).
            gameCanvas.startQuickRace();
            display.setCurrent(gameCanvas);
            currentScreen = 110;
            break;

        case 1010000:
            // Final step of the Time Achiever chain; recording 100 makes a later Back land on 10.
            gameCanvas.startTimeAchiever();
            display.setCurrent(gameCanvas);
            currentScreen = 100;
            break;

        case 1:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 101:
        case 111:
        case 121:
        case 122:
        case 131:
        case 132:
        case 151:
        case 1010:
        case 1110:
        case 1210:
        case 1220:
        case 1511:
        case 10100:
        case 11100:
        case 101000:
        case 111000:
        case 1110000:
            // Set before buildScreen runs, because cases 101, 1110 and 111 may replace it with the
            // prompt ids 1111 or 11111.
            currentScreen = screenId;
            buildScreen(screenId);
            // The top menu and the one-level screens 10 to 15 reset the highlight to the first
            // item; 13 is excluded so the cursor stays on the sound toggle, and deeper screens
            // keep the list's current selection.
            if (screenId == 1)
            {
                display.setCurrent(menuScreen);
                menuScreen.setSelectedIndex(0, true);
            } else
            if (screenId != 13 && screenId / 100 == 0)
            {
                display.setCurrent(menuScreen);
                menuScreen.setSelectedIndex(0, true);
            } else
            {
                display.setCurrent(menuScreen);
            }
            // After the toggle the list shown is the main menu, so the id becomes 1 and the next
            // Select is computed from 1, not 13.
            if (currentScreen == 13)
            {
                currentScreen = 1;
            }
            break;
        }
    }

    /**
     * Runs in place of the start-up VservManager once VservManager.startMainApp is true; its body
     * is empty.
     */
    protected final void startMainApp()
    {
    }

    /**
     * Unless settings are already paused, asks gameCanvas to exit; pauseApp calls this only once
     * VservManager.startMainApp is true.
     */
    protected final void pauseMainApp()
    {
        if (!settings.paused)
        {
            gameCanvas.requestExit();
        }
    }

    protected final void destroyMainApp(boolean unconditional)
    {
        // Marks the game paused before the wait and before the settings are written.
        if (!settings.paused)
        {
            settings.paused = true;
        }
        try
        {
            // An interrupted 50 ms sleep is ignored and the save still runs.
            Thread.sleep(50L);
        }
        catch(Exception ex) { }
        settings.saveSettings();

       // A fresh table with the same appId is built for the VservManager whose showAtEnd runs
       // last.
       configHashTable = new Hashtable();
       configHashTable.put("appId", "1029");
       VservManager vservManager = new VservManager(this, configHashTable);
       vservManager.showAtEnd();

    }

    /**
     * Handles every command in two chains: the first does per-command side effects (removing the
     * pressed Select or Ok so the next screen re-adds it, Cancel navigation, opening the share
     * URL), the second turns Select, Next, Back, Ok and Exit into screen changes.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        // On the number form, an Ok whose label matches the "Ok" literal by reference is ignored
        // while the phone field is empty.
        if(currentScreen == 16 && command.getLabel() == "Ok" && phoneField.getString().length() == 0)
            return;
        if(command == selectCommand)
            menuScreen.removeCommand(selectCommand);
        else
        if(command == okCommand)
            textScreen.removeCommand(okCommand);
        else
        if(command == cancelCommand)
        {
            // Cancel only comes from the number form, so dividing by ten returns to the main menu
            // (1).
            numberForm.removeCommand(cancelCommand);
            showScreen(currentScreen / 10);
        } else
        if(command == shareCommand)
            try
            {
                // Share comes only from the welcome screen; no screen change follows it in the
                // second chain.
                platformRequest(getAppProperty("SHARE_URL"));
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        // List.SELECT_COMMAND arrives when an item of an implicit list is activated directly, so
        // it is treated like Select and Next.
        if(command == List.SELECT_COMMAND || command == selectCommand || command == nextCommand)
        {
            int index;
            // On ids 10 to 19, Continue exists only when hasSavedGame is true; without it the
            // index is raised by one so the child ids stay fixed. Example: on 10 with no save, New
            // Game at index 0 becomes 1 and leads to 101.
            if(currentScreen / 10 == 1)
            {
                index = menuScreen.getSelectedIndex();
                if(!hasSavedGame)
                    index++;
                // An adjusted index of 3 saves settings before moving on, as for Disclaimer (15 *
                // 10 + 3 = 153).
                if(index == 3)
                    settings.saveSettings();
            } else
            if(currentScreen / 100 == 0)
            {
                index = menuScreen.getSelectedIndex();
            } else
            {
                index = menuScreen.getSelectedIndex();
            }
            // Next on the 1111 prompt clears the Time Achiever save in memory and in storage, then
            // reopens 101, which now builds Select Car because hasSavedGame is false.
            if(hasSavedGame && currentScreen == 1111)
            {
                hasSavedGame = false;
                gameCanvas.storage.hasSavedGame = false;
                gameCanvas.storage.saveGameState(false);
                showScreen(101);
            } else
            if(hasSavedGame && currentScreen == 11111)
            {
                hasSavedGame = false;
                gameCanvas.storage.hasSavedGame = false;
                gameCanvas.storage.saveGameState(true);
                showScreen(111);
            } else
            {
                // Download lists set their request type before navigating: 4 for New Cars (121), 2
                // for New Tracks (122).
                if(currentScreen == 121)
                {
                    menuScreen.pending = false;
                    menuScreen.downloadDone = true;
                    menuScreen.requestType = 4;
                } else
                if(currentScreen == 122)
                {
                    menuScreen.pending = false;
                    menuScreen.downloadDone = true;
                    menuScreen.requestType = 2;
                } // New Tracks Option
                // Child id, e.g. 10100 * 10 + 0 = 101000 for Player Name.
                showScreen(currentScreen * 10 + index);
            }
        } else
        if(command == backCommand || command == okCommand)
        {
            // Returns to gameCanvas without showScreen, so the race is not resumed or restarted
            // here, and records 11 as the current screen.
            if(returnToGameFlag)
            {
                display.setCurrent(gameCanvas);
                currentScreen = 11;
                returnToGameFlag = false;
            } else
            if(currentScreen == 1111)
            {
                showScreen(10);
            } else
            if(currentScreen == 11111)
            {
                showScreen(11);
            } else
            if(currentScreen == 16)
            {
                //Send SMS-message

                smsSender = new SmsMessenger(this);
                phoneNumber = phoneField.getString();
                String applUrl = getAppProperty("SHARE_URL");
                smsSender.queueSms(phoneNumber, "Play the thrilling game Sizzling Cars on your mobile. Compete with the racing cars and enjoy the exhilaration. Log on to " + applUrl);
                showScreen(currentScreen / 10);
            }else
            {
                // Every other Back or Ok goes to the parent id, e.g. 141 to 14 or 15110 to 1511.
                showScreen(currentScreen / 10);
            }
        } else
        if(command == exitCommand)
            destroyApp(true);
    }

    /**
     * Creates all five players up front; any exception stops the remaining creations silently,
     * leaving later fields null until playTrack builds them on demand.
     */
    final void loadSounds()
    {
        try
        {
            welcomePlayer = Manager.createPlayer(new DataInputStream(getClass().getResourceAsStream("/sound/welcome.mid")), "audio/midi");
            backgroundPlayer = Manager.createPlayer(new DataInputStream(getClass().getResourceAsStream("/sound/background.mid")), "audio/midi");
            congratulationsPlayer = Manager.createPlayer(new DataInputStream(getClass().getResourceAsStream("/sound/congratulations.mid")), "audio/midi");
            stageClearPlayer = Manager.createPlayer(new DataInputStream(getClass().getResourceAsStream("/sound/stage_clear.mid")), "audio/midi");
            gameOverPlayer = Manager.createPlayer(new DataInputStream(getClass().getResourceAsStream("/sound/game_over.mid")), "audio/midi");
        }
        catch(Exception exception) { }
    }

    /**
     * Plays track 1 welcome, 2 background, 3 congratulations, 4 stage clear or 5 game over; other
     * numbers do nothing. Tracks 1 and 2 loop forever, tracks 3 to 5 play once.
     */
    public final void playTrack(int track)
    {
        try
        {
            // While muted nothing happens at all, so any player already running is not stopped.
            if(!settings.soundMuted)
                switch(track)
                {
                case 1:
                    // Creating the player when null gives the getState check below an object to
                    // query.
                    if(welcomePlayer == null)
                        welcomePlayer = Manager.createPlayer(new DataInputStream(getClass().getResourceAsStream("/sound/welcome.mid")), "audio/midi");
                    // Each other player is deallocated, stopped and dropped, so only the requested
                    // track can be heard.
                    if(backgroundPlayer != null)
                    {
                        backgroundPlayer.deallocate();
                        backgroundPlayer.stop();
                        backgroundPlayer = null;
                    }
                    if(congratulationsPlayer != null)
                    {
                        congratulationsPlayer.deallocate();
                        congratulationsPlayer.stop();
                        congratulationsPlayer = null;
                    }
                    if(stageClearPlayer != null)
                    {
                        stageClearPlayer.deallocate();
                        stageClearPlayer.stop();
                        stageClearPlayer = null;
                    }
                    if(gameOverPlayer != null)
                    {
                        gameOverPlayer.deallocate();
                        gameOverPlayer.stop();
                        gameOverPlayer = null;
                    }
                    // A welcome loop already started is left playing, so repeated calls do not
                    // restart it; otherwise the old player is closed and replaced by a new one
                    // read from the resource, realized, prefetched and looped with count -1.
                    if(welcomePlayer.getState() != Player.STARTED)
                    {
                        welcomePlayer.close();
                        welcomePlayer = Manager.createPlayer(new DataInputStream(getClass().getResourceAsStream("/sound/welcome.mid")), "audio/midi");
                        welcomePlayer.realize();
                        welcomePlayer.prefetch();
                        welcomePlayer.setLoopCount(-1);
                        welcomePlayer.start();
                    }
                    break;

                case 2:
                    if(backgroundPlayer == null)
                        backgroundPlayer = Manager.createPlayer(new DataInputStream(getClass().getResourceAsStream("/sound/background.mid")), "audio/midi");
                    if(welcomePlayer != null)
                    {
                        welcomePlayer.deallocate();
                        welcomePlayer.stop();
                        welcomePlayer = null;
                    }
                    if(congratulationsPlayer != null)
                    {
                        congratulationsPlayer.deallocate();
                        congratulationsPlayer.stop();
                        congratulationsPlayer = null;
                    }
                    if(stageClearPlayer != null)
                    {
                        stageClearPlayer.deallocate();
                        stageClearPlayer.stop();
                        stageClearPlayer = null;
                    }
                    if(gameOverPlayer != null)
                    {
                        gameOverPlayer.deallocate();
                        gameOverPlayer.stop();
                        gameOverPlayer = null;
                    }
                    // Same rule for the background loop: an already started player keeps playing,
                    // otherwise a fresh one is built and looped.
                    if(backgroundPlayer.getState() != Player.STARTED)
                    {
                        backgroundPlayer.close();
                        backgroundPlayer = Manager.createPlayer(new DataInputStream(getClass().getResourceAsStream("/sound/background.mid")), "audio/midi");
                        backgroundPlayer.realize();
                        backgroundPlayer.prefetch();
                        backgroundPlayer.setLoopCount(-1);
                        backgroundPlayer.start();
                    }
                    break;

                case 3:
                    if(congratulationsPlayer == null)
                        congratulationsPlayer = Manager.createPlayer(new DataInputStream(getClass().getResourceAsStream("/sound/congratulations.mid")), "audio/midi");
                    if(welcomePlayer != null)
                    {
                        welcomePlayer.deallocate();
                        welcomePlayer.stop();
                        welcomePlayer = null;
                    }
                    if(backgroundPlayer != null)
                    {
                        backgroundPlayer.deallocate();
                        backgroundPlayer.stop();
                        backgroundPlayer = null;
                    }
                    if(stageClearPlayer != null)
                    {
                        stageClearPlayer.deallocate();
                        stageClearPlayer.stop();
                        stageClearPlayer = null;
                    }
                    if(gameOverPlayer != null)
                    {
                        gameOverPlayer.deallocate();
                        gameOverPlayer.stop();
                        gameOverPlayer = null;
                    }
                    // Congratulations plays once: no loop count is set, and start realizes and
                    // prefetches the new player itself.
                    if(congratulationsPlayer.getState() != Player.STARTED)
                    {
                        congratulationsPlayer.close();
                        congratulationsPlayer = Manager.createPlayer(new DataInputStream(getClass().getResourceAsStream("/sound/congratulations.mid")), "audio/midi");
                        congratulationsPlayer.start();
                    }
                    break;

                case 4:
                    if(stageClearPlayer == null)
                        stageClearPlayer = Manager.createPlayer(new DataInputStream(getClass().getResourceAsStream("/sound/stage_clear.mid")), "audio/midi");
                    if(welcomePlayer != null)
                    {
                        welcomePlayer.deallocate();
                        welcomePlayer.stop();
                        welcomePlayer = null;
                    }
                    if(backgroundPlayer != null)
                    {
                        backgroundPlayer.deallocate();
                        backgroundPlayer.stop();
                        backgroundPlayer = null;
                    }
                    if(congratulationsPlayer != null)
                    {
                        congratulationsPlayer.deallocate();
                        congratulationsPlayer.stop();
                        congratulationsPlayer = null;
                    }
                    if(gameOverPlayer != null)
                    {
                        gameOverPlayer.deallocate();
                        gameOverPlayer.stop();
                        gameOverPlayer = null;
                    }
                    // Stage clear is rebuilt and played once unless it is already started.
                    if(stageClearPlayer.getState() != Player.STARTED)
                    {
                        stageClearPlayer.close();
                        stageClearPlayer = Manager.createPlayer(new DataInputStream(getClass().getResourceAsStream("/sound/stage_clear.mid")), "audio/midi");
                        stageClearPlayer.start();
                    }
                    break;

                case 5:
                    if(gameOverPlayer == null)
                        gameOverPlayer = Manager.createPlayer(new DataInputStream(getClass().getResourceAsStream("/sound/game_over.mid")), "audio/midi");
                    if(welcomePlayer != null)
                    {
                        welcomePlayer.deallocate();
                        welcomePlayer.stop();
                        welcomePlayer = null;
                    }
                    if(backgroundPlayer != null)
                    {
                        backgroundPlayer.deallocate();
                        backgroundPlayer.stop();
                        backgroundPlayer = null;
                    }
                    if(congratulationsPlayer != null)
                    {
                        congratulationsPlayer.deallocate();
                        congratulationsPlayer.stop();
                        congratulationsPlayer = null;
                    }
                    if(stageClearPlayer != null)
                    {
                        stageClearPlayer.deallocate();
                        stageClearPlayer.stop();
                        stageClearPlayer = null;
                    }
                    // Game over is rebuilt and played once unless it is already started.
                    if(gameOverPlayer.getState() != Player.STARTED)
                    {
                        gameOverPlayer.close();
                        gameOverPlayer = Manager.createPlayer(new DataInputStream(getClass().getResourceAsStream("/sound/game_over.mid")), "audio/midi");
                        gameOverPlayer.start();
                    }
                    break;

                default:
                    break;
                }
        }
        catch(Exception e)
        {
            // A failure, such as a missing resource, is printed and ends the rest of that case.
            e.printStackTrace();
        }
    }

    /**
     * Releases all five players in three passes (deallocate, stop, close) and then drops them;
     * playTrack recreates any it later needs. If a step throws, the message is printed and the
     * remaining steps, including the nulling, are skipped.
     */
    public final void stopSounds()
    {
        try
        {
            if(welcomePlayer != null)
                welcomePlayer.deallocate();
            if(backgroundPlayer != null)
                backgroundPlayer.deallocate();
            if(congratulationsPlayer != null)
                congratulationsPlayer.deallocate();
            if(stageClearPlayer != null)
                stageClearPlayer.deallocate();
            if(gameOverPlayer != null)
                gameOverPlayer.deallocate();
            if(welcomePlayer != null)
                welcomePlayer.stop();
            if(backgroundPlayer != null)
                backgroundPlayer.stop();
            if(congratulationsPlayer != null)
                congratulationsPlayer.stop();
            if(stageClearPlayer != null)
                stageClearPlayer.stop();
            if(gameOverPlayer != null)
                gameOverPlayer.stop();
            if(welcomePlayer != null)
                welcomePlayer.close();
            if(backgroundPlayer != null)
                backgroundPlayer.close();
            if(congratulationsPlayer != null)
                congratulationsPlayer.close();
            if(stageClearPlayer != null)
                stageClearPlayer.close();
            if(gameOverPlayer != null)
                gameOverPlayer.close();
            welcomePlayer = null;
            backgroundPlayer = null;
            congratulationsPlayer = null;
            stageClearPlayer = null;
            gameOverPlayer = null;
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("Exception in SizzlingCars: stopSound() :: ").append(e.toString()).toString());
        }
    }

    protected final void pauseApp()
    {
        // Before VservManager.startMainApp is true, pausing does nothing.
        if(!VservManager.startMainApp)
            return;
        pauseMainApp();
    }

    protected final void destroyApp(boolean unconditional)
    {
        // Exit passes true; destroyMainApp saves settings and then calls VservManager's showAtEnd.
        destroyMainApp(unconditional);
    }

    /**
     * Builds the commands, loads settings, creates the welcome screen and sounds, shows screen 0,
     * then creates the game canvas, the shared menu list and the shared text screen, each wired to
     * this listener. Nothing in this class calls it.
     */
    public void constructorMainApp()
    {
        smsPort = 50000;
        phoneNumber = "+5550000";
        smsForm = new Form("SMS Module");
        new Command("Send", Command.OK, 0);
        cancelCommand = new Command("Cancel", Command.OK, 2);
        shareCommand = new Command("Go", Command.OK, 1);
        hasSavedGame = false;
        okCommand = new Command("Ok", Command.OK, 2);
        backCommand = new Command("Back", Command.CANCEL, 1);
        exitCommand = new Command("Exit", Command.CANCEL, 2);
        selectCommand = new Command("Select", Command.OK, 1);
        nextCommand = new Command("Next", Command.OK, 1);
        new Command("Proceed", Command.OK, 1);
        new Command("No", Command.CANCEL, 2);
        new Command("Yes", Command.OK, 1);
        textScreen = null;
        musicFiles = new String[] {
            "welcome.mid", "background.mid", "congratulations.mid", "stage_clear.mid", "game_over.mid"
        };
        returnToGameFlag = false;
        display = Display.getDisplay(this);
        settings = new GameStorage();
        // Settings are loaded before gameCanvas receives them and before any menu reads soundMuted
        // or hasSavedGame.
        settings.loadSettings();
        welcomeScreen = new MainMenuCanvas(this);
        loadSounds();
        // Screen 0 needs only display and welcomeScreen, so it can be shown before the other
        // screens exist; any id that uses gameCanvas, menuScreen or textScreen must wait until the
        // lines below have run.
        showScreen(0);
        gameCanvas = new GameCanvas(this, settings);
        menuScreen = new TrackSelectCanvas("Menu", this);
        menuScreen.setCommandListener(this);
        textScreen = new MenuCanvas(this, "High score");
        textScreen.setCommandListener(this);
    }

    /**
     * Once VservManager.startMainApp is true, startApp only runs the empty startMainApp. Before
     * that, the first call creates a VservManager with the appId and calls showAtStart, and the
     * static flag makes later calls return at once.
     */
    protected void startApp()
    {

        if(VservManager.startMainApp)
        {
            startMainApp();
            return;
        } else
        {
        	if (isStartInstanceRunning)
                return;
            isStartInstanceRunning = true;
           	configHashTable = new Hashtable();
            configHashTable.put("appId", "1029");
            VservManager vservManager = new VservManager(this, configHashTable);
            vservManager.showAtStart();
            return;
        }

    }

}
