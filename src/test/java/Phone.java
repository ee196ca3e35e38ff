import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts MutantAlert once per test JVM in MicroEmulator, headless and in-process, and drives it
 * as the phone does: key codes into keyPressed and keyReleased, then waits on the game's state.
 */
final class Phone {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, KEY3 = 51;
    static final int STAR = 42, POUND = 35, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final byte SPLASH = 0, TITLE = 1, HELP = 2, OPTIONS = 3, CREDITS = 4, LEVELS = 5, PLAY = 6,
            FINAL = 7, LOADING = 8, GAME_OVER = 10, SHOP = 11, SUMMARY = 12, PRESTAGE = 13;

    /** Width of the second splash image, and whether select cut the story short. */
    static int splashWidth;
    static boolean storySkipped;

    private static Field stateField;

    interface Condition {
        boolean holds() throws Exception;
    }

    static synchronized void start() throws Exception {
        if (stateField != null) {
            return;
        }
        stateField = GameCanvas.class.getDeclaredField("state");
        stateField.setAccessible(true);
        Headless.main(new String[] {"--usesystemclassloader", "MutantAlert"});
        waitFor(() -> state() == SPLASH && GameCanvas.menuIndex < 38 && GameCanvas.menuIndex > 21);
        splashWidth = GameCanvas.mainImage.getWidth();
        waitFor(() -> GameCanvas.menuIndex < 0);
        int skippedAt = GameCanvas.frameCount;
        tap(FIRE);
        waitState(TITLE);
        storySkipped = GameCanvas.frameCount - skippedAt < 20;
    }

    static byte state() throws Exception {
        return stateField.getByte(null);
    }

    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + state());
            }
            Thread.sleep(5);
        }
    }

    /** Waits until the game loop has run the given number of whole frames. */
    static void frames(int count) throws Exception {
        int end = GameCanvas.frameCount + count + 1;
        waitFor(() -> GameCanvas.frameCount >= end);
    }

    /** Presses and releases each key; the game sees each press in its own frame. */
    static void tap(int... keys) throws Exception {
        for (int key : keys) {
            MutantAlert.game.keyPressed(key);
            MutantAlert.game.keyReleased(key);
            frames(1);
        }
    }

    /** Waits until the state is entered and has run a frame. */
    static void waitState(byte expected) throws Exception {
        waitFor(() -> state() == expected);
        frames(1);
    }

    /** Taps the key and waits for the state it leads to. */
    static void go(int key, byte expected) throws Exception {
        tap(key);
        waitState(expected);
    }

    /** Back to the title the way a player gets there from any screen. */
    static void home() throws Exception {
        start();
        for (int i = 0; i < 50 && (state() != TITLE || GameCanvas.toggleOn); i++) {
            byte state = state();
            if (state == PLAY && GameCanvas.subState == 0) {
                tap(SOFT_LEFT, DOWN, FIRE);
            } else if (state == PLAY && GameCanvas.subState == 5 || state == SUMMARY || state == GAME_OVER) {
                tap(FIRE);
            } else if (state == LOADING || state == FINAL || state == PLAY && GameCanvas.subState == 3) {
                frames(10);
            } else {
                tap(SOFT_RIGHT);
            }
            frames(2);
        }
        waitFor(() -> state() == TITLE && !GameCanvas.toggleOn);
        frames(1);
    }

    /** Moves the highlight of a vertical menu to the item, as up and down do. */
    static void choose(int item) throws Exception {
        for (int i = 0; i < 10 && GameCanvas.menuIndex != item; i++) {
            tap(GameCanvas.menuIndex < item ? DOWN : UP);
        }
    }

    /** New game from the title with no save: fresh progress, then level select. */
    static void newGame() throws Exception {
        RecordStorage.deleteStore("MutantAlert");
        choose(0);
        go(FIRE, LEVELS);
    }

    /** Continue from the title with this save in RMS (stage, maxStage, money, shield, health, ...). */
    static void continueWith(int... save) throws Exception {
        int[] record = new int[13];
        System.arraycopy(save, 0, record, 0, save.length);
        RecordStorage.writeInts("MutantAlert", record, 1);
        choose(1);
        go(FIRE, LEVELS);
    }

    /** From level select or the pre-stage menu through loading into play on the chosen stage. */
    static void loadStage() throws Exception {
        if (state() == LEVELS) {
            go(FIRE, PRESTAGE);
        }
        choose(1);
        go(FIRE, LOADING);
        waitState(PLAY);
    }

    /** As loadStage, then past the controls text. */
    static void enterStage() throws Exception {
        loadStage();
        if (GameCanvas.subState == 5) {
            tap(FIRE);
        }
        idle();
    }

    /** In play: taps each key and waits for the tank to finish what it started. */
    static void act(int... keys) throws Exception {
        for (int key : keys) {
            tap(key);
            idle();
        }
    }

    /** Waits until the tank has finished its move, turn or shot. */
    static void idle() throws Exception {
        waitFor(() -> GameCanvas.player.state == 0);
        frames(1);
    }
}
