/*
 * Starts one game for all tests: fire on the main menu leads to state 3 with titleText holding
 * text, then to state 4 with the briefing in textBox. Fire then leads to state 1, and two frames
 * pass before painting. The tests read what loading stage 1 built through reflection. They draw
 * units and sprite-set frames onto their own 60x60 images and sample pixels with rgb.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 2: 开始 shows the chapter title, loads stage 1 (map, tables, sprite sets, units, enemies)
 * and its briefing; fire starts play. Then what that load built: the sprite sets and the stage.
 */
public class NewGameTest
{
    /**
     * Colours compared without alpha; WHITE is the fill of a new mutable image, so it marks pixels
     * nothing was drawn on.
     */
    static final int PARTY = 0x2080F0, EFFECTS = 0xFFA000, ENEMY = 0xF04020, WHITE = 0xFFFFFF;
    static Phone phone;

    @BeforeClass
    public static void newGame() throws Exception
    {
        phone = Phone.toMainMenu();
        phone.press(Phone.KEY_FIRE);
        phone.waitFor("state", 3);
        assertFalse((Boolean) Phone.call(phone.get("titleText"), "isDone"));
        phone.paint();

        phone.waitFor("state", 4);
        phone.paint();
        assertFalse((Boolean) Phone.call(phone.get("textBox"), "isDone"));
        phone.press(Phone.KEY_FIRE);
        phone.waitFor("state", 1);
        phone.frames(2);
        phone.paint();
    }

    @Test
    public void stageOneIsLoaded() throws Exception
    {
        assertEquals(1, phone.num("stage"));
        assertEquals(2, phone.num("stageCount"));
        assertEquals(3, phone.count("units"));
        assertEquals(5, phone.count("enemies"));
        // Both sprite sets were read, and the three sheets they name were loaded.
        assertNotNull(phone.get("unitSprites"));
        assertNotNull(phone.get("unitSpritesAlt"));
        Vector<?> images = (Vector<?>) phone.statics("AssetRegistry", "images");
        for (int i = 0; i < 3; i++) assertNotNull(images.elementAt(i));
    }

    @Test
    public void thePartyHoldsTheCastleAndTheEnemiesStandClear() throws Exception
    {
        long startX = phone.num("startX"), startY = phone.num("startY");
        assertTrue(startX >= 0 && startY >= 0);
        Object map = phone.get("map");
        int frame = (Integer) Phone.call(map, "getTileValue", (int) startX + 1, (int) startY + 1, 0);
        assertEquals(1, ((Number) Phone.call(map, "getGridInfo", frame, 11)).intValue());
        // The stance-3 unit stands in the middle of the 2x2 castle.
        Object keeper = phone.unit("units", 2);
        // startX + 24 is the centre of a castle two 24-pixel cells wide.
        assertEquals(startX + 24, ((Number) Phone.call(keeper, "getCenterX")).longValue());
        assertEquals(startY + 24, ((Number) Phone.call(keeper, "getCenterY")).longValue());
        for (int i = 0; i < 5; i++)
        {
            Object e = phone.unit("enemies", i);
            long dx = ((Number) Phone.call(e, "getCenterX")).longValue() - startX - 24;
            long dy = ((Number) Phone.call(e, "getCenterY")).longValue() - startY - 24;
            // Compares squared distances so no root is needed: every enemy centre must be more
            // than 96 pixels from the castle's centre.
            assertTrue("enemy " + i + " at the castle", dx * dx + dy * dy > 96 * 96);
        }
    }

    @Test
    public void aUnitAndAnEffectDrawFromTheSets() throws Exception
    {
        Image image = Image.createImage(60, 60);
        Graphics g = image.getGraphics();
        // units[1] is a 16x16 tier-0 unit of the party's set.
        Phone.call(phone.unit("units", 1), "draw", 10, 20, g);
        // A 16x16 unit drawn at (10, 20) covers x 10 to 25 and y 20 to 35; the two white pixels
        // lie just past its right and bottom edges.
        assertEquals(PARTY, rgb(image, 10, 20));
        assertEquals(PARTY, rgb(image, 25, 35));
        assertEquals(WHITE, rgb(image, 26, 35));
        assertEquals(WHITE, rgb(image, 25, 36));
        // Every frame of the hit effect (14) covers the pixel just above-left of its anchor.
        Object sprites = phone.get("unitSprites");
        short[][] frames = (short[][]) Phone.get(sprites, "frameData");
        assertTrue(frames[14].length > 1);
        // Every frame of animation 14 is drawn at the same anchor (40, 50), so each must paint
        // (39, 49).
        for (int f = 0; f < frames[14].length; f++)
        {
            Phone.call(sprites, "draw", 40, 50, g, 14, f);
            assertEquals(EFFECTS, rgb(image, 39, 49));
        }
    }

    @Test
    public void aFramesModulesLandAtTheirOffsetsFromTheAnchor() throws Exception
    {
        // Animation 9 of the enemies' set is tier 2: one 24x24 module at (-12, -24).
        Image image = Image.createImage(60, 60);
        Phone.call(phone.get("unitSpritesAlt"), "draw", 30, 40, image.getGraphics(), 9, 0);
        // Anchor (30, 40) with offset (-12, -24) gives a module over x 18 to 41 and y 16 to 39.
        // The white checks are the pixels just outside it and the anchor itself.
        assertEquals(ENEMY, rgb(image, 18, 16));
        assertEquals(ENEMY, rgb(image, 41, 39));
        assertEquals(WHITE, rgb(image, 17, 16));
        assertEquals(WHITE, rgb(image, 18, 15));
        assertEquals(WHITE, rgb(image, 42, 39));
        assertEquals(WHITE, rgb(image, 30, 40));
    }

    static int rgb(Image image, int x, int y)
    {
        int[] px = new int[1];
        image.getRGB(px, 0, 1, x, y, 1, 1);
        // The mask drops alpha so the colour constants compare directly.
        return px[0] & 0xFFFFFF;
    }
}
