/*
 * Drives the running game through the two actions whose effects last for the rest of the JVM: the
 * cheat key sequence, and the exit item on the title menu. Name-ascending order runs the cheat
 * test first, because exit stops the game loop and no later step could drive the game.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The two jobs that change the rest of the run: the cheat stays on, and exit ends the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatAndExitTest {

    @Before
    public void toTitle() throws Exception {
        Phone.home();
    }

    @Test
    public void cheatGivesMoneyAndAllStages() throws Exception {
        // Seven keys of the sequence leave the flag off, so the check shows that the final RIGHT
        // is the key that sets it.
        Phone.tap(Phone.UP, Phone.UP, Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.LEFT);
        assertFalse(GameCanvas.cheatDetected);
        Phone.tap(Phone.RIGHT);
        assertTrue(GameCanvas.cheatDetected);
        // With the cheat on, New game starts with money at Integer.MAX_VALUE and maxStage 4, the
        // last stage.
        Phone.newGame();
        assertEquals(Integer.MAX_VALUE, GameCanvas.money);
        assertEquals(4, GameCanvas.maxStage);
    }

    @Test
    public void exitEndsTheGameLoop() throws Exception {
        Phone.choose(5);
        MutantAlert.game.keyPressed(Phone.FIRE);
        GameCanvas.alert.gameThread.join(5000);
        assertFalse(GameCanvas.alert.gameThread.isAlive());
        assertFalse(GameCanvas.running);
        assertNotSame("notifyDestroyed hands the phone back", GameCanvas.alert, MIDletBridge.getCurrentMIDlet());
    }
}
