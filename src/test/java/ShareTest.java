/*
 * Exercises the game's share-by-SMS flow from outside. One class-level setup sends System.out into
 * a byte buffer and starts the game at its menu. Before each test, menu item 6 is chosen to open
 * the number form. Each test types a number, fires OK, then polls the captured output and the text
 * of the first item on the SMS form. The game object is static and shared by all tests, so each
 * test relies on the per-test setup to put it back on the number form.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.StringItem;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ShareTest
{
    static SizzlingCars game;
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeClass
    public static void start()
    {
        // Autoflush is on, so each println lands in the buffer at once and the polling conditions
        // can see it.
        System.setOut(new PrintStream(out, true));
        game = Phone.startToMenu();
    }

    @Before
    public void shareForm()
    {
        game.showScreen(1);
        Phone.waitForCurrent(game.menuScreen);
        Phone.choose(6);
        Phone.waitForCurrent(game.numberForm);
        // The buffer is cleared only after the form is up, so counts in a test cover that test's
        // output alone.
        out.reset();
    }

    /**
     * Skips key input: it fills the phone field and calls the form's command listener with
     * okCommand directly.
     */
    static void ok(String number)
    {
        game.phoneField.setString(number);
        game.commandAction(game.okCommand, game.numberForm);
    }

    static String invitation(String number)
    {
        return "SMS to sms://" + number + ": Play the thrilling game Sizzling Cars on your mobile. Compete with the racing cars and enjoy the exhilaration. Log on to http://server.example/cars/";
    }

    /**
     * The search restarts one character past the last hit, so overlapping matches count:
     * count("aaa", "aa") gives 2.
     */
    static int count(String text, String part)
    {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1))
            n++;
        return n;
    }

    @Test
    public void shareSendsTheInvitationWithTheJadsUrlAndReturnsToTheMenu()
    {
        ok("5551234");
        Phone.waitForCurrent(game.menuScreen);
        assertEquals(1, game.currentScreen);
        // Sending runs asynchronously, so the test waits for the game's own log line, spelled as
        // the game prints it.
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return out.toString().contains("Messge sent"); } });
        // Exactly one copy shows the invitation was sent once, not repeated.
        assertEquals(1, count(out.toString(), invitation("5551234")));
        assertEquals("Message Sent", ((StringItem) game.smsForm.get(0)).getText());

        // A second share from the same menu checks that the flow can run again after a send.
        Phone.choose(6);
        Phone.waitForCurrent(game.numberForm);
        ok("5551234");
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return count(out.toString(), "sent true") == 2; } });
        assertEquals(2, count(out.toString(), invitation("5551234")));
    }

    @Test
    public void anEmptyNumberSendsNothingAndCancelGoesBack()
    {
        ok("");
        // The pause gives any background send time to print something before the test asserts that
        // nothing was sent.
        Phone.sleep(1500);
        assertEquals(16, game.currentScreen);
        assertSame(game.numberForm, game.display.getCurrent());
        game.commandAction(game.cancelCommand, game.numberForm);
        Phone.waitForCurrent(game.menuScreen);
        assertEquals(1, game.currentScreen);
        Phone.sleep(1500);
        assertFalse(out.toString().contains("SMS to"));
    }

    @Test
    public void incomingPartsOnPort50000AreJoinedUpToTheTildeAndAnswered() throws Exception
    {
        ok("5557777");
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return out.toString().contains("Messge sent"); } });
        MessageConnection phone = (MessageConnection) Connector.open("sms://+5550000:50000");
        TextMessage part = (TextMessage) phone.newMessage(MessageConnection.TEXT_MESSAGE);
        Phone.sleep(3000);
        part.setPayloadText("Hello ");
        phone.send(part);
        Phone.sleep(3000);
        // After a part with no tilde the game has not answered yet, because parts are only joined
        // and acted on once a '~' arrives.
        assertFalse(out.toString().contains("UPDATED"));
        part.setPayloadText("racer~");
        phone.send(part);
        phone.close();
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return out.toString().contains("SMS to sms://5557777: UPDATED"); } });
        assertEquals("Final Message Recd: Hello racer~", ((StringItem) game.smsForm.get(0)).getText());

        // The test waits for the reply's send to finish before resetting, so that log line cannot
        // spill into the second half.
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return count(out.toString(), "Messge sent") == 2; } });
        out.reset();
        game.showScreen(16);
        ok("5558888");
        phone = (MessageConnection) Connector.open("sms://+5550000:50000");
        part = (TextMessage) phone.newMessage(MessageConnection.TEXT_MESSAGE);
        part.setPayloadText("Hi~");
        phone.send(part);
        phone.close();
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return out.toString().contains("SMS to sms://5558888: UPDATED"); } });
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return count(out.toString(), "Messge sent") == 2; } });
        // The reply and the invitation must each go out, and the invitation only once, even when
        // they overlap.
        assertEquals("an SMS that comes in while the invitation goes out waits its turn", 1, count(out.toString(), invitation("5558888")));
    }
}
