import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the Vserv ad SDK, which is not served: it shows no ad.
 * showAtStart hands over to the game the way the SDK does, showAtEnd ends the MIDlet.
 */
public final class VservManager
{
    public static boolean startMainApp;
    MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config)
    {
        this.midlet = midlet;
    }

    public final void showAtStart()
    {
        startMainApp = true;
        SizzlingCars game = (SizzlingCars) midlet;
        game.constructorMainApp();
        game.startMainApp();
    }

    public final void showAtEnd()
    {
        midlet.notifyDestroyed();
    }
}
