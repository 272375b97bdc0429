/*
 * Checks that choosing the main menu's last entry stops the game loop (running becomes 0). It then
 * checks that the emulator drops the MIDlet's context. The context is read before the exit so the
 * test knows it was there.
 */
import static org.junit.Assert.assertNotNull;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 16: 退出 ends the game loop and the MIDlet is destroyed. Once it is, the emulator starts its
 * launcher and no longer hands keys or its display to the game, so nothing is read through them.
 */
public class ExitTest
{
    @Test
    public void exitEndsTheLoopAndDestroysTheMidlet() throws Exception
    {
        Phone phone = Phone.toMainMenu();
        MIDlet midlet = (MIDlet) phone.get("midlet");
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        // Up is pressed, at most ten times, until menuIndex reads 5.
        phone.pressUntil(Phone.KEY_UP, "menuIndex", 5);
        // Only the press is sent: press and up wait on game fields after the key, which the exit
        // leaves unread.
        phone.down(Phone.KEY_FIRE);
        phone.waitFor("running", 0);
        phone.waitUntil("the MIDlet is destroyed", () -> MIDletBridge.getMIDletContext(midlet) == null);
    }
}
