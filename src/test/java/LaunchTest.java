/*
 * Launches the phone and follows the state from 6 through 7 to 8, with key '5' on the title,
 * painting each screen on the way. The menu must then start at index 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: the trial check passes, the splash and the title lead to the main menu. */
public class LaunchTest
{
    @Test
    public void splashAndTitleLeadToTheMainMenu() throws Exception
    {
        Phone phone = Phone.launch();
        assertEquals(6, phone.num("state"));
        phone.paint();
        phone.waitFor("state", 7);
        phone.paint();
        phone.press('5');
        phone.waitFor("state", 8);
        phone.paint();
        assertEquals(0, phone.num("menuIndex"));
    }
}
