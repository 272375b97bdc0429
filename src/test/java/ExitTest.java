import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 16: 退出 ends the game loop and the MIDlet is destroyed. */
public class ExitTest
{
    @Test
    public void exitEndsTheLoopAndDestroysTheMidlet() throws Exception
    {
        Phone phone = Phone.toMainMenu();
        Object midlet = phone.get("midlet");
        phone.pressUntil(Phone.KEY_UP, "menuIndex", 5);
        phone.press(Phone.KEY_FIRE);
        phone.waitFor("running", 0);
        phone.waitUntil("the MIDlet is destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(phone.game, Phone.display().getCurrent());
    }
}
