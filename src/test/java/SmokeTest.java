import static org.junit.Assert.*;
import org.junit.Test;

public class SmokeTest {
    @Test
    public void newGameReachesMap() throws Exception {
        GameMap map = TestGame.newGame();
        assertEquals(4, GameCore.state);
        assertNotNull(map);
        TestGame.frames(20);
        BattleRole leader = map.leader;
        int y = leader.posY;
        TestGame.core.keyPressed(TestGame.UP);
        TestGame.frames(10);
        TestGame.core.keyReleased(TestGame.UP);
        assertTrue(leader.posY < y);
    }
}
