/*
 * Shows the game once a launch-count trial check has passed. The check repeats on each startApp
 * until it returns false once in the process; while it returns true, startApp returns without
 * showing anything. showGame installs a single GameCanvas, and screenShown stops later resumes
 * from creating another one.
 */
import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet
{
	private static boolean isMasTrialStarted = false;
	public boolean screenShown;
	
	
    protected void startApp() throws MIDletStateChangeException
    {
       if (!isMasTrialStarted)
       {
    	   if (TrialOnLaunches.expirationOnLaunches(this))
    	   {
    		   return;
    	   }
    	   isMasTrialStarted = true;
    	   TrialOnLaunches.aptxsCheckedExpiration();
       }
       showGame();
    }
    
    public final void destroyApp(boolean unconditional) {}
    
    public final void pauseApp() {}
    
    public final void showGame()
    {
        if (!screenShown)
        {
            Display.getDisplay(this).setCurrent(new GameCanvas(this));
            screenShown = true;
        }
    }
}
