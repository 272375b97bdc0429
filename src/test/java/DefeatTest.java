/*
 * Plays a stage-1 defeat. It parks enemies 1 to 4 far away, gives enemy 0 huge health, and rings
 * the three party units round it with 1 health each. It then orders the whole party to attack and
 * waits for state 13. A further fire press must bring the game to state 8.
 */
import org.junit.Test;

/** Job 9: the last party unit dies, 游戏失败 shows, and fire returns to the main menu. */
public class DefeatTest
{
    @Test
    public void thePartyFallsAndFireReturnsToTheMainMenu() throws Exception
    {
        Phone phone = Phone.toPlay();
        // Enemies 1 to 4 stand 30 pixels apart at y 420, out of the fight round (150, 150).
        for (int i = 1; i < 5; i++) phone.calm(phone.unit("enemies", i), 300 + 30 * i, 420);
        Object enemy = phone.unit("enemies", 0);
        phone.calm(enemy, 150, 150);
        Phone.set(enemy, "health", 100000);
        // Offsets put each party unit 18 to 22 pixels from the enemy's centre, close enough to
        // fight at once.
        int[][] around = {{-22, 0}, {18, 0}, {0, 18}};
        for (int i = 0; i < 3; i++)
        {
            Object u = phone.unit("units", i);
            phone.calm(u, 150 + around[i][0], 150 + around[i][1]);
            Phone.set(u, "health", 1);
        }
        // cursorOn subtracts these offsets, so with (0, 50) the map point (150, 150) puts the
        // cursor at (145, 95) on screen.
        phone.set("mapOffsetX", 0);
        phone.set("mapOffsetY", 50);
        phone.waitUntil("the enemy is seen", () -> Phone.num(enemy, "enemyNear") == 1);
        // The whole party attacks; the enemy answers each attacker in turn.
        phone.press('0');
        phone.cursorOn(150, 150);
        phone.press(Phone.KEY_FIRE);
        phone.waitFor("state", 13);
        phone.paint();
        phone.press(Phone.KEY_FIRE);
        phone.waitFor("state", 8);
    }
}
