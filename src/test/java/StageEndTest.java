/*
 * Three tests run in name order and share one game through static fields, so each starts from the
 * screen the last one left. Test a wins stage 1, spends points, saves and lands on stage 2, and
 * records what it saved. Test b goes back to the main menu, continues from the save and compares
 * the result with that record. Test c wins again from where b left off and expects the closing
 * text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 8, 11 and 10 in the order a player meets them: stage 1 won, the allocation saves and
 * loads stage 2; the main menu's 继续 loads that save; the last stage won ends the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageEndTest
{
    /**
     * Set once in play; nothing resets the game between tests.
     */
    static Phone phone;
    static long savedPoints;
    /**
     * Filled by test a and read by test b: one row per party unit, holding health, level and
     * expProgress in that order.
     */
    static long[][] saved = new long[3][3];

    @BeforeClass
    public static void play() throws Exception
    {
        phone = Phone.toPlay();
    }

    /** The party stands in the open, the enemies far off but for the leader, at 1 health beside
     *  units[0]; units[0] attacks it. */
    static void killTheLeader() throws Exception
    {
        Object leader = phone.unit("enemies", 0);
        assertEquals(1, Phone.num(leader, "leader"));
        // Every enemy but the leader moves to the top row, 30 apart from x=330 (enemy 1 at
        // 330,20), far from the party at y=300.
        for (int i = 1; i < phone.count("enemies"); i++) phone.calm(phone.unit("enemies", i), 300 + 30 * i, 20);
        // Units stand 48 apart on y=300: unit 0 at 60, unit 1 at 108, unit 2 at 156.
        for (int i = 0; i < phone.count("units"); i++) phone.calm(phone.unit("units", i), 60 + 48 * i, 300);
        // The leader at 82 stands 22 to the right of unit 0, so it is the only enemy beside the
        // party.
        phone.calm(leader, 60 + 22, 300);
        Phone.set(leader, "health", 1);
        phone.set("mapOffsetX", 0);
        phone.set("mapOffsetY", 200);
        // Acting before the game marks the leader as near would let the attack run too early.
        phone.waitUntil("the leader is seen", () -> Phone.num(leader, "enemyNear") == 1);
        phone.set("selectedUnit", -1);
        phone.press('3');
        // 82,300 is where the leader was just placed.
        phone.cursorOn(82, 300);
        phone.press(Phone.KEY_FIRE);
    }

    /** Every enemy of the stage just loaded stands wholly inside the map. */
    static void enemiesInsideTheMap() throws Exception
    {
        Object map = phone.get("map");
        long w = ((Number) Phone.call(map, "getWidth", 0)).longValue(), h = ((Number) Phone.call(map, "getHeight", 0)).longValue();
        for (int i = 0; i < phone.count("enemies"); i++)
        {
            Object e = phone.unit("enemies", i);
            long x = Phone.num(e, "posX"), y = Phone.num(e, "posY");
            // The test fails if the enemy's rectangle reaches past any edge; with w=120, x=100 and
            // width 24, 124 > 120 fails.
            assertTrue("enemy " + i + " at " + x + "," + y,
                    x >= 0 && y >= 0 && x + Phone.num(e, "width") <= w && y + Phone.num(e, "height") <= h);
        }
    }

    @Test
    public void aStageWonAllocationSavesAndLoadsStageTwo() throws Exception
    {
        killTheLeader();
        phone.waitFor("state", 15);
        phone.paint();
        phone.press(Phone.KEY_FIRE);
        phone.waitFor("state", 5);
        assertEquals(3000, phone.num("points"));
        phone.paint();

        Object u = phone.unit("units", 0);
        long health = Phone.num(u, "health");
        phone.hold(Phone.KEY_LEFT, 2);
        assertTrue(Phone.num(u, "health") < health);
        // Holding left moves health from unit 0 into points one for one, so their sum stays the
        // same.
        assertEquals(health + 3000, Phone.num(u, "health") + phone.num("points"));
        phone.hold(Phone.KEY_RIGHT, 40);
        // Because the sum holds, the points left over equal the health unit 0 had before
        // allocation.
        assertEquals(3000, Phone.num(u, "health"));
        assertEquals(health + 3000, Phone.num(u, "health") + phone.num("points"));
        Phone.set(u, "health", 150);
        long points = phone.num("points");
        phone.hold(Phone.KEY_LEFT, 5);
        // Health stops at 1 however long left is held. From 150 only 149 moves, so points rise by
        // exactly 149.
        assertEquals(1, Phone.num(u, "health"));
        assertEquals(points + 149, phone.num("points"));
        phone.press(Phone.KEY_UP);
        // Up from slot 0 wraps to slot 2, and down wraps back to 0.
        assertEquals(2, phone.num("selectedSlot"));
        phone.press(Phone.KEY_DOWN);
        assertEquals(0, phone.num("selectedSlot"));
        phone.paint();

        // Snapshot taken just before saving, for test b to compare against.
        savedPoints = phone.num("points");
        for (int i = 0; i < 3; i++)
        {
            Object unit = phone.unit("units", i);
            saved[i] = new long[] {Phone.num(unit, "health"), Phone.num(unit, "level"), Phone.num(unit, "expProgress")};
        }
        // The right soft key both saves and loads stage 2 (state 4).
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("state", 4);
        assertEquals(2, phone.num("stage"));
        assertEquals(1, phone.num("hasSave"));
        enemiesInsideTheMap();
        for (int i = 0; i < 3; i++) assertEquals(saved[i][0], Phone.num(phone.unit("units", i), "health"));
        phone.press(Phone.KEY_FIRE);
        // Leaves the game at state 1, where test b starts.
        phone.waitFor("state", 1);
    }

    @Test
    public void bContinueLoadsTheSave() throws Exception
    {
        phone.press(Phone.KEY_POUND);
        phone.waitFor("state", 12);
        phone.pressUntil(Phone.KEY_DOWN, "menuIndex", 2);
        phone.press(Phone.KEY_FIRE);
        phone.waitFor("state", 8);
        phone.paint();
        phone.press(Phone.KEY_DOWN);
        assertEquals(1, phone.num("menuIndex"));
        phone.press(Phone.KEY_FIRE);
        phone.waitFor("state", 4);
        assertEquals(2, phone.num("stage"));
        // Points and every unit's values must match the snapshot, so the save outlasted leaving
        // the stage.
        assertEquals(savedPoints, phone.num("points"));
        enemiesInsideTheMap();
        for (int i = 0; i < 3; i++)
        {
            Object unit = phone.unit("units", i);
            assertEquals(saved[i][0], Phone.num(unit, "health"));
            assertEquals(saved[i][1], Phone.num(unit, "level"));
            assertEquals(saved[i][2], Phone.num(unit, "expProgress"));
        }
        phone.press(Phone.KEY_FIRE);
        phone.waitFor("state", 1);
    }

    @Test
    public void cLastStageWonShowsTheClosingText() throws Exception
    {
        // Plays the stage 2 that test b loaded, which the test treats as the last.
        killTheLeader();
        phone.waitFor("state", 14);
        // The closing text is still unfinished on arrival. One fire press completes it and returns
        // to state 8.
        assertFalse((Boolean) Phone.call(phone.get("textBox"), "isDone"));
        phone.paint();
        phone.press(Phone.KEY_FIRE);
        phone.waitFor("state", 8);
        assertTrue((Boolean) Phone.call(phone.get("textBox"), "isDone"));
        phone.paint();
    }
}
