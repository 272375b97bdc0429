/*
 * One launched phone is shared by every test, set up once in launch. Each test must end back at
 * state 8, which backAtTheMainMenu waits for, so the tests can run in any order. choose moves
 * menuIndex with down presses. The last test builds its own TextBox through the game's class
 * loader to check wrapping and paging against the game's font.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 11 (no save), 13, 14 and 15 from the main menu, and the paged text they show. */
public class MenuTest
{
    /**
     * Indices in menuIndex of the main menu entries the tests use.
     */
    static final int CONTINUE = 1, SETTINGS = 2, HELP = 3, ABOUT = 4;
    static Phone phone;

    @BeforeClass
    public static void launch() throws Exception
    {
        phone = Phone.toMainMenu();
    }

    @After
    public void backAtTheMainMenu() throws Exception
    {
        phone.waitFor("state", 8);
        phone.paint();
    }

    static void choose(int index) throws Exception
    {
        // Gives up pressing after ten tries, and then waitFor fails after its timeout if the index
        // was never reached.
        phone.pressUntil(Phone.KEY_DOWN, "menuIndex", index);
    }

    @Test
    public void helpTopicsPageWithinTheirPagesAndLeadBackToHelp() throws Exception
    {
        choose(HELP);
        phone.press(Phone.KEY_FIRE);
        phone.waitFor("state", 9);
        phone.paint();
        for (int topic = 0; topic < 4; topic++)
        {
            choose(topic);
            phone.press(Phone.KEY_FIRE);
            phone.waitFor("state", 10);
            long pages = phone.num("textPageCount");
            assertTrue(pages >= 1);
            // 玩法指南 (the third topic) runs over two pages.
            if (topic == 2) assertTrue(pages >= 2);
            assertEquals(1, phone.num("textPage"));
            phone.paint();
            // One press more than the page count shows that paging stops at the last page. For
            // example, with 2 pages 3 presses leave textPage at 2.
            for (int i = 0; i <= pages; i++) phone.press(Phone.KEY_DOWN);
            assertEquals(pages, phone.num("textPage"));
            phone.paint();
            for (int i = 0; i <= pages; i++) phone.press(Phone.KEY_UP);
            assertEquals(1, phone.num("textPage"));
            // Soft left leaves the topic for the help list (state 9).
            phone.press(Phone.SOFT_LEFT);
            phone.waitFor("state", 9);
        }
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor("state", 8);
        assertEquals(HELP, phone.num("menuIndex"));
    }

    @Test
    public void aboutOpensAndGoesBack() throws Exception
    {
        choose(ABOUT);
        phone.press(Phone.KEY_FIRE);
        phone.waitFor("state", 11);
        assertTrue(phone.num("textPageCount") >= 1);
        phone.paint();
        phone.press(Phone.SOFT_LEFT);
    }

    @Test
    public void settingsTurnTheMusicOnAndOff() throws Exception
    {
        choose(SETTINGS);
        phone.press(Phone.KEY_FIRE);
        phone.waitFor("state", 16);
        phone.paint();
        Object player = phone.get("musicPlayer");
        phone.press(Phone.KEY_LEFT);
        assertEquals(1, phone.num("musicOn"));
        assertEquals(400, Phone.call(player, "getState")); // Player.STARTED
        phone.paint();
        phone.press(Phone.KEY_RIGHT);
        assertEquals(0, phone.num("musicOn"));
        // Any state other than started counts as stopped.
        assertNotEquals(400, Phone.call(player, "getState"));
        phone.press(Phone.SOFT_LEFT);
    }

    @Test
    public void continueWithoutASaveDoesNothing() throws Exception
    {
        assertEquals(0, phone.num("hasSave"));
        choose(CONTINUE);
        phone.press(Phone.KEY_FIRE);
        // Three frames give the game time to act on fire before the state is checked to still be
        // 8.
        phone.frames(3);
        assertEquals(8, phone.num("state"));
    }

    @Test
    public void layoutWrapsLinesWithinTheWidthAndPagesAtTheHeight() throws Exception
    {
        Font font = (Font) phone.get("font");
        int lineHeight = font.getHeight();
        // lineSpacing 0 makes the line step equal the font height, so a box of 3 * lineHeight
        // holds exactly 3 lines per page.
        Object box = phone.game.getClass().getClassLoader().loadClass("TextBox")
                .getConstructor(int.class, int.class).newInstance(lineHeight, 0);
        Phone.call(box, "load", "/word.txt", 7);
        Phone.call(box, "layout", font, Graphics.LEFT, 60, 3 * lineHeight);
        Vector<?> lines = (Vector<?>) Phone.get(box, "lines");
        // The entry's own line break ends its title line.
        assertEquals("玩法指南", lines.elementAt(0));
        boolean full = false;
        for (int i = 0; i < lines.size(); i++)
        {
            int width = font.stringWidth((String) lines.elementAt(i));
            assertTrue(width <= 60);
            // full becomes true once some line is within one character's width of 60, showing that
            // wrapping fills lines instead of breaking early.
            full |= width > 60 - font.charWidth('中');
        }
        assertTrue("long lines fill the width", full);
        // Rounded-up division by the 3 lines per page.
        assertEquals((lines.size() + 2) / 3, Phone.num(box, "pageCount"));
    }
}
