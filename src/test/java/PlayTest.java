/*
 * Shares one phone in stage-1 play across all tests. scene runs before each test and resets units,
 * selection, view, menus and cursor by writing fields directly, so no test depends on another's
 * leftovers. Each test then drives keys and frames and checks game fields. command walks the
 * command menu by its cursor array, and the last test calls PathFinder directly on the live map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 3 to 7 and 12 in stage 1, through the game's keys and frames. Each test starts from the
 * same scene: the party idle in the open ground west of the map's middle, the enemies far off in
 * the south-east.
 */
public class PlayTest
{
    static Phone phone;
    static Object u0, u1, u2;

    @BeforeClass
    public static void play() throws Exception
    {
        phone = Phone.toPlay();
    }

    @Before
    public void scene() throws Exception
    {
        // A test that ended paused (state 12) is resumed with soft left before the reset.
        if (phone.num("state") == 12) phone.press(Phone.SOFT_LEFT);
        phone.waitFor("state", 1);
        // Everyone stops what they were doing: the enemies far off, the party in the open.
        for (int pass = 0; pass < 2; pass++)
        {
            for (int i = 0; i < phone.count("enemies"); i++)
            {
                // Enemies stand 20 pixels apart from x 380, alternating between y 420 and 430.
                phone.calm(phone.unit("enemies", i), 380 + 20 * i, 420 + 10 * (i % 2));
            }
            for (int i = 0; i < 3; i++)
            {
                Object u = phone.unit("units", i);
                // Party centres at x 108, 156 and 204 on y 156, 48 pixels apart.
                phone.calm(u, 108 + 48 * i, 156);
                Phone.set(u, "blinking", false);
                Phone.set(u, "fortified", false);
                Phone.set(u, "health", 3000);
            }
            phone.frames(2);
        }
        u0 = phone.unit("units", 0);
        u1 = phone.unit("units", 1);
        u2 = phone.unit("units", 2);
        // -1 selects nobody; the selection test shows '0' gives -2 for the party and '3' gives a
        // single index.
        phone.set("selectedUnit", -1);
        phone.set("mapOffsetX", 0);
        phone.set("mapOffsetY", 60);
        phone.set("showMenu", false);
        phone.set("showMinimap", false);
        for (byte[] row : (byte[][]) phone.get("menuCursor")) java.util.Arrays.fill(row, (byte) 0);
        // The cursor's state field is a byte.
        Phone.set(phone.get("cursor"), "state", (byte) 5);
        phone.frames(2);
    }

    static byte menu(int row, int col) throws Exception
    {
        // menuCursor[0][0] holds the group, and menuCursor[1][group] the option chosen within that
        // group.
        return ((byte[][]) phone.get("menuCursor"))[row][col];
    }

    /** Opens the command menu, picks group and option, and gives it with fire. */
    static void command(int group, int option) throws Exception
    {
        phone.press('1');
        assertEquals(1, phone.num("showMenu"));
        // At most four down presses for the group and three right presses for the option. The
        // asserts after them catch a cursor that never reached its target.
        for (int i = 0; i < 4 && menu(0, 0) != group; i++) phone.press(Phone.KEY_DOWN);
        for (int i = 0; i < 3 && menu(1, group) != option; i++) phone.press(Phone.KEY_RIGHT);
        assertEquals(group, menu(0, 0));
        assertEquals(option, menu(1, group));
        phone.paint();
        phone.press(Phone.KEY_FIRE);
        assertEquals(0, phone.num("showMenu"));
    }

    @Test
    public void viewCursorScrollMinimapCentreAndCircles() throws Exception
    {
        Object cursor = phone.get("cursor");
        phone.cursorOn(80, 160);
        long x = Phone.num(cursor, "x");
        phone.hold(Phone.KEY_RIGHT, 3);
        // Three held frames must move the cursor at least 12 pixels.
        assertTrue(Phone.num(cursor, "x") >= x + 12);

        // Pushed at the right edge, the map scrolls 9 pixels a frame up to the level's edge.
        phone.set("mapOffsetX", 280);
        phone.hold(Phone.KEY_RIGHT, 40);
        assertEquals(3, Phone.num(cursor, "state"));
        // 303, the level's 480 width minus one minus the 176-pixel screen, is the highest offset
        // the scroll reaches.
        assertEquals(480 - 1 - 176, phone.num("mapOffsetX"));
        // Fire at the edge still gives the order.
        phone.press('0');
        phone.press(Phone.KEY_FIRE);
        // The order goes to the cursor's centre in map coordinates: cursor x + width / 2 + the
        // scrolled offset.
        assertEquals(Phone.num(cursor, "x") + Phone.num(cursor, "width") / 2 + 480 - 1 - 176, Phone.num(u0, "destX"));
        // scene runs again to undo the move the order started.
        scene();
        phone.hold(Phone.KEY_LEFT, 2);
        phone.set("mapOffsetX", 0);

        // 9 held centres the view on the selection and shows its stats until it is let go.
        phone.press('3');
        phone.press('3');
        phone.set("mapOffsetY", 0);
        phone.down('9');
        phone.frames(2);
        assertEquals(1, Phone.num(u1, "showStats"));
        // 88 and 102 are half the 176x204 screen, so the selection's centre lands in the screen's
        // middle.
        assertEquals(phone.cx(u1) - 88, phone.num("mapOffsetX"));
        assertEquals(phone.cy(u1) - 102, phone.num("mapOffsetY"));
        phone.paint();
        phone.up('9');
        assertEquals(0, Phone.num(u1, "showStats"));

        phone.press(Phone.KEY_STAR);
        // The first star sets retreating on all three units; the second clears it.
        for (int i = 0; i < 3; i++) assertEquals(1, Phone.num(phone.unit("units", i), "retreating"));
        phone.paint();
        phone.press(Phone.KEY_STAR);
        assertEquals(0, Phone.num(u0, "retreating"));

        // 7 shows the minimap; fire on it sends the selection to the matching map point.
        phone.press('7');
        assertEquals(1, phone.num("showMinimap"));
        phone.paint();
        long scaleX = phone.num("scaleX"), scaleY = phone.num("scaleY");
        // The hot spot lands 14 and 18 pixels right of and below (121, 7).
        Phone.set(cursor, "x", 121 + 14 - 5);
        Phone.set(cursor, "y", 7 + 18 - 5);
        phone.press(Phone.KEY_FIRE);
        // Minimap pixels become map pixels by offset * 2^20 / scale >> 10. For example, with scale
        // 256, 14 gives 57344 >> 10 = 56.
        assertEquals(14 * 1048576 / scaleX >> 10, Phone.num(u1, "destX"));
        assertEquals(18 * 1048576 / scaleY >> 10, Phone.num(u1, "destY"));
        phone.waitUntil("the unit moves off", () -> Phone.num(u1, "action") != 2);
        phone.press('7');
        assertEquals(0, phone.num("showMinimap"));
    }

    @Test
    public void selectionPartySingleUnitsAndFireOnAUnit() throws Exception
    {
        phone.press('0');
        // '0' selects the whole party and makes every unit blink.
        assertEquals(-2, phone.num("selectedUnit"));
        for (int i = 0; i < 3; i++) assertEquals(1, Phone.num(phone.unit("units", i), "blinking"));
        // Each '3' press steps the single selection 0, 1, 2 and back to 0, with only the selected
        // unit blinking.
        int[] order = {0, 1, 2, 0};
        for (int i : order)
        {
            phone.press('3');
            assertEquals(i, phone.num("selectedUnit"));
            for (int j = 0; j < 3; j++) assertEquals(i == j ? 1 : 0, Phone.num(phone.unit("units", j), "blinking"));
        }
        phone.cursorOn(phone.cx(u2), phone.cy(u2));
        phone.press(Phone.KEY_FIRE);
        assertEquals(2, phone.num("selectedUnit"));
        assertEquals(1, Phone.num(u2, "blinking"));
        assertEquals(0, Phone.num(u0, "blinking"));
        phone.paint();
        // 攻击 with the cursor on an own unit gives no enemy target.
        command(1, 0);
        assertEquals(-1, Phone.num(u2, "targetUnit"));
    }

    @Test
    public void moveGoesRoundAVillageAndThePartyMovesInFormation() throws Exception
    {
        // The village at row 8, column 10 stands between the unit and its goal.
        phone.place(u1, 9 * 24 + 12, 8 * 24 + 12);
        phone.press('3');
        phone.press('3');
        phone.cursorOn(11 * 24 + 12, 8 * 24 + 12);
        phone.press(Phone.KEY_FIRE);
        boolean[] entered = new boolean[1];
        phone.waitUntil("the unit arrives", () -> {
            long x = phone.cx(u1), y = phone.cy(u1);
            // The village cell spans x 240 to 264 and y 192 to 216; entered records any polled
            // position inside it.
            entered[0] |= x > 240 && x < 264 && y > 192 && y < 216;
            // (276, 204) is the centre of row 8, column 11, so the unit must stop exactly there.
            return Phone.num(u1, "action") == 2 && x == 276 && y == 204;
        });
        assertFalse("walked through the village", entered[0]);

        phone.press('0');
        phone.cursorOn(170, 120);
        phone.press(Phone.KEY_FIRE);
        assertEquals(170, Phone.num(u0, "destX"));
        assertEquals(120, Phone.num(u0, "destY"));
        for (int i = 1; i < 3; i++)
        {
            Object u = phone.unit("units", i);
            // Followers take cells of the 5x5 formation of 15-pixel cells round the leader.
            assertTrue(Math.abs(Phone.num(u, "destX") - 170) <= 37 + 15);
            assertTrue(Math.abs(Phone.num(u, "destY") - 120) <= 37 + 15);
        }
        for (int i = 0; i < 3; i++)
        {
            Object u = phone.unit("units", i);
            phone.waitUntil("unit " + i + " arrives", () -> Phone.num(u, "action") == 2
                    && phone.cx(u) == Phone.num(u, "destX") && phone.cy(u) == Phone.num(u, "destY"));
        }
        phone.paint();
    }

    @Test
    public void commandMenuPicksAndGivesOptions() throws Exception
    {
        phone.press('1');
        phone.paint();
        // Both menu axes wrap: down from group 0 gives 1, two ups give 3, and down from 3 gives 0.
        // Left from option 0 gives 2, and right brings it back to 0.
        phone.press(Phone.KEY_DOWN);
        assertEquals(1, menu(0, 0));
        phone.press(Phone.KEY_UP);
        phone.press(Phone.KEY_UP);
        assertEquals(3, menu(0, 0));
        phone.press(Phone.KEY_DOWN);
        assertEquals(0, menu(0, 0));
        phone.press(Phone.KEY_LEFT);
        assertEquals(2, menu(1, 0));
        phone.press(Phone.KEY_RIGHT);
        assertEquals(0, menu(1, 0));
        // '1' both opens and closes the menu.
        phone.press('1');
        assertEquals(0, phone.num("showMenu"));

        // Two '3' presses select u1 for the commands that follow.
        phone.press('3');
        phone.press('3');
        command(2, 0); // 结阵
        assertEquals(1, Phone.num(u1, "fortified"));
        command(2, 1); // 解阵
        assertEquals(0, Phone.num(u1, "fortified"));
        command(3, 0); // 待命
        phone.waitUntil("待命", () -> Phone.num(u1, "action") == 7);
        command(3, 1); // 待击
        phone.waitUntil("待击", () -> Phone.num(u1, "action") == 2);
        phone.cursorOn(200, 110);
        command(0, 2); // 急行
        assertEquals(200, Phone.num(u1, "destX"));
        phone.waitUntil("急行", () -> Phone.num(u1, "action") == 5);
    }

    @Test
    public void combatMeleeRetaliationKillsAndRespawns() throws Exception
    {
        // Enemies from index 3 on are the scattered ones, which respawn.
        Object e = phone.unit("enemies", 3);
        // The enemy stands 18 pixels right of u1, close enough for melee.
        phone.place(e, (int) phone.cx(u1) + 18, (int) phone.cy(u1));
        Phone.set(e, "health", 2000);
        phone.press('3');
        phone.press('3');
        phone.waitUntil("the enemy is seen", () -> Phone.num(e, "enemyNear") == 1);
        phone.cursorOn(phone.cx(e), phone.cy(e));
        phone.press(Phone.KEY_FIRE);
        // targetUnit holds the enemy's index in the enemies array.
        assertEquals(3, Phone.num(u1, "targetUnit"));
        phone.waitUntil("a melee hit", () -> Phone.num(e, "health") < 2000);
        // The enemy turns on its attacker.
        phone.waitUntil("retaliation", () -> Phone.num(e, "targetUnit") == 1 && Phone.num(u1, "health") < 3000);
        // 突击 while attacking switches the attack.
        phone.cursorOn(phone.cx(e), phone.cy(e));
        phone.frames(2);
        command(1, 1);
        phone.waitUntil("突击", () -> Phone.num(u1, "action") == 6);

        // u0 fights enemy 4: the respawn of enemy 3 leaves that index as it is.
        Object g = phone.unit("enemies", 4);
        phone.place(g, (int) phone.cx(u0) - 18, (int) phone.cy(u0));
        phone.press('3');
        phone.press('3');
        phone.waitUntil("enemy 4 is seen", () -> Phone.num(g, "enemyNear") == 1);
        phone.cursorOn(phone.cx(g), phone.cy(g));
        phone.frames(2);
        phone.press(Phone.KEY_FIRE);
        assertEquals(4, Phone.num(u0, "targetUnit"));
        // The sum rises whether the kill adds progress or a level.
        long loadStep = phone.num("loadStep"), progress = Phone.num(u1, "expProgress") + Phone.num(u1, "level");
        Phone.set(e, "health", 1);
        phone.waitUntil("the kill", () -> phone.num("loadStep") == loadStep - 1);
        assertTrue(Phone.num(u1, "expProgress") + Phone.num(u1, "level") > progress);
        // u0 keeps target 4, so the kill and respawn did not shift indices.
        assertEquals(4, Phone.num(u0, "targetUnit"));
        phone.press('3');
        // While respawns remain, the dead enemy comes back elsewhere.
        assertEquals(5, phone.count("enemies"));
        assertTrue(Phone.num(e, "health") >= 2000);
        // The respawned enemy is more than 72 pixels, three cells, from u1 in Manhattan distance.
        assertTrue(Math.abs(phone.cx(e) - phone.cx(u1)) + Math.abs(phone.cy(e) - phone.cy(u1)) > 72);
        boolean burning = false;
        for (int[] effect : (int[][]) phone.get("effects")) burning |= effect[0] == 1 && (effect[3] == 8 || effect[3] == 13);
        assertTrue(burning);

        // Without respawns it leaves the array; 突击 from the menu attacks the enemy under the cursor.
        phone.set("loadStep", 0);
        Object f = phone.unit("enemies", 4);
        phone.place(f, (int) phone.cx(u1), (int) phone.cy(u1) - 18);
        Phone.set(f, "health", 1);
        phone.waitUntil("the enemy is seen", () -> Phone.num(f, "enemyNear") == 1);
        phone.cursorOn(phone.cx(f), phone.cy(f));
        phone.frames(2);
        command(1, 1);
        // The killed enemy leaves the array, which shrinks from 5 to 4.
        phone.waitUntil("the enemy is gone", () -> phone.count("enemies") == 4);
        phone.paint();
    }

    @Test
    public void combatProjectilesAndChase() throws Exception
    {
        // A melee enemy 40 pixels from the archer: the arrows fly, and the enemy comes at it.
        // Enemy tiers are random; tier 0 is melee and 16x16 like tier 1, the archers.
        Object enemy = phone.unit("enemies", 1);
        // Tier 1 archers are switched to melee tier 0, which has the same 16x16 size, so the
        // placement still holds.
        if (Phone.num(enemy, "tier") == 1) Phone.set(enemy, "tier", (byte) 0);
        phone.place(enemy, (int) phone.cx(u2), (int) phone.cy(u2) - 40);
        Phone.set(enemy, "health", 2000);
        phone.press('3');
        phone.press('3');
        // Three '3' presses select u2.
        phone.press('3');
        phone.waitUntil("the enemy is seen", () -> Phone.num(enemy, "enemyNear") == 1);
        phone.cursorOn(phone.cx(enemy), phone.cy(enemy));
        phone.press(Phone.KEY_FIRE);
        phone.waitUntil("an arrow", () -> {
            for (int[] p : (int[][]) phone.get("projectiles")) if (p[0] == 1) return true;
            return false;
        });
        phone.paint();
        phone.waitUntil("the arrow hits", () -> Phone.num(enemy, "health") < 2000);
        // The enemy closes from 40 pixels to under 36 vertically.
        phone.waitUntil("the chase", () -> Math.abs(phone.cy(enemy) - phone.cy(u2)) < 36);
    }

    @Test
    public void castlesAndVillagesHealAndFortifyingRaisesDefence() throws Exception
    {
        // u0's centre goes to (72, 72), the middle of the 2x2 castle, and u1 onto the village at
        // row 8, column 10.
        phone.place(u0, 3 * 24, 3 * 24);
        phone.place(u1, 10 * 24 + 12, 8 * 24 + 12);
        for (Object u : new Object[] {u0, u1}) Phone.set(u, "health", 1000);
        phone.waitUntil("healing", () -> Phone.num(u0, "health") > 1000 && Phone.num(u1, "health") > 1000);

        // getStat takes a byte; 3 reads the defence value and 1 the speed value compared below.
        int defence = ((Number) Phone.call(u2, "getStat", (byte) 3)).intValue();
        int speed = ((Number) Phone.call(u2, "getStat", (byte) 1)).intValue();
        Phone.set(u2, "fortified", true);
        assertTrue(((Number) Phone.call(u2, "getStat", (byte) 3)).intValue() > defence);
        assertTrue(((Number) Phone.call(u2, "getStat", (byte) 1)).intValue() < speed);

        // The castle gives the enemy no bonus in stage 1, and takes no defence from it either.
        Object e = phone.unit("enemies", 3);
        defence = ((Number) Phone.call(e, "getStat", (byte) 3)).intValue();
        // The enemy stands on the castle cell at row 2, column 2.
        phone.place(e, 2 * 24 + 12, 2 * 24 + 12);
        assertEquals(defence, ((Number) Phone.call(e, "getStat", (byte) 3)).intValue());
    }

    @Test
    public void pauseByKeysAndByHidingTheCanvas() throws Exception
    {
        // Pound pauses (state 12); with menuIndex 0, fire resumes play.
        phone.press(Phone.KEY_POUND);
        phone.waitFor("state", 12);
        phone.paint();
        phone.set("menuIndex", 0);
        phone.press(Phone.KEY_FIRE);
        phone.waitFor("state", 1);

        // Soft right also pauses; down and fire open settings (state 16), and two soft-left
        // presses return to play.
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("state", 12);
        phone.press(Phone.KEY_DOWN);
        phone.press(Phone.KEY_FIRE);
        phone.waitFor("state", 16);
        phone.paint();
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor("state", 12);
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor("state", 1);

        // Showing another displayable hides the canvas and pauses the game; showing the canvas
        // again leaves it paused.
        Phone.display().setCurrent(new Form("另一个画面"));
        phone.waitFor("state", 12);
        Phone.display().setCurrent((javax.microedition.lcdui.Displayable) phone.game);
        phone.frames(2);
        assertEquals(12, phone.num("state"));
    }

    @Test
    public void pathFinderRules() throws Exception
    {
        // The finder is built on the live game, so it searches the current map.
        Object finder = phone.game.getClass().getClassLoader().loadClass("PathFinder")
                .getConstructor(phone.game.getClass()).newInstance(phone.game);
        // path is a ring of 30 cells; info[0] is the route's length and info[1] its start index,
        // as holds reads them.
        int[] path = new int[30], info = new int[3];
        // Round the village at row 8, column 10 (cell 170) to row 8, column 11.
        assertEquals(0, Phone.call(finder, "findPath", 228, 204, 276, 204, path, info, 0));
        assertFalse(holds(path, info, 170));
        assertTrue(holds(path, info, 171));
        // A flagged goal is still reached.
        assertEquals(0, Phone.call(finder, "findPath", 228, 204, 252, 204, path, info, 0));
        assertTrue(holds(path, info, 170));
        // From row 7, column 14 to row 15, column 12 the cheapest way passes west of the forest
        // at rows 10 to 12, columns 13 to 16.
        assertEquals(0, Phone.call(finder, "findPath", 14 * 24 + 12, 7 * 24 + 12, 12 * 24 + 12, 15 * 24 + 12, path, info, 0));
        assertFalse(holds(path, info, 10 * 20 + 13));
        assertTrue(holds(path, info, 10 * 20 + 12));
        // A wall of castle cells down column 10 but for row 19: the way round is longer than the
        // closed list's 30 nodes, so the search gives -1 with the route so far.
        Object map = phone.get("map");
        // Flags are set by row and column but cleared by pixel point; the finally block restores
        // every cell so later tests see the usual map.
        for (int row = 0; row < 19; row++) Phone.call(map, "setFlagAt", row, 10, 0);
        try
        {
            // Start at the centre of row 1, column 8, and goal at row 1, column 12, on either side
            // of the wall.
            assertEquals(-1, Phone.call(finder, "findPath", 8 * 24 + 12, 36, 12 * 24 + 12, 36, path, info, 0));
            assertTrue(info[0] > 0);
        }
        finally
        {
            for (int row = 0; row < 19; row++) Phone.call(map, "clearFlag", 252, row * 24 + 12, 0);
        }
    }

    static boolean holds(int[] path, int[] info, int node)
    {
        // Reads the route from info[1] onward, wrapping round the end of the array.
        for (int k = 0; k < info[0]; k++) if (path[(info[1] + k) % path.length] == node) return true;
        return false;
    }
}
