/*
 * Tests each screen a player can reach by sending key codes through Phone into the single MIDlet
 * started for the JVM, then checking GameCanvas's static fields. Every test first returns to the
 * title through home(), so all tests share one running game and its record stores, and each may
 * leave the game on any screen for the next home() to walk back from. Helpers such as newGame,
 * continueWith and enterStage build progress through the game's own menus and save records. Where
 * a maze walk would be too long, monsters and pickups are placed with spawn instead.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/**
 * One short test for each job a player reaches from the MIDlet's start (shared/jobs.md), driven
 * through the running MIDlet with the phone's keys. Cheat and exit are in CheatAndExitTest.
 */
public class JobsTest {

    @Before
    public void toTitle() throws Exception {
        Phone.home();
    }

    @Test
    public void start() throws Exception {
        // Phone.start measures both values once, when the JVM first boots the game, so this test
        // checks the boot sequence even when it runs after other tests.
        assertEquals("second splash image is /sp.png", 150, Phone.splashWidth);
        assertTrue("select skips the story", Phone.storySkipped);
        assertEquals(176, GameCanvas.titleImage.getWidth());
    }

    @Test
    public void titleMenuWrapsAndTakesItem() throws Exception {
        Phone.choose(0);
        // From item 0, UP wraps to the last item, 5.
        Phone.tap(Phone.UP);
        assertEquals(5, GameCanvas.menuIndex);
        // Three DOWNs from 5 wrap forward to 0, 1 and then 2, which is the help item.
        Phone.tap(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(2, GameCanvas.menuIndex);
        // The left soft key takes the highlighted item as FIRE does.
        Phone.go(Phone.SOFT_LEFT, Phone.HELP);
    }

    @Test
    public void newGameAsksBeforeDeletingASave() throws Exception {
        // With no save in the store, New game goes straight to level select with money and health
        // at 100.
        Phone.newGame();
        assertEquals(100, GameCanvas.money);
        assertEquals(100, GameCanvas.player.health);
        Phone.home();
        // The save written here has stage 2, maxStage 3, money 900, shield 0 and health 50, so New
        // game now has a record to delete and must ask first.
        RecordStorage.writeInts("MutantAlert", new int[] {2, 3, 900, 0, 50, 0, 0, 0, 0, 0, 0, 0, 0}, 1);
        Phone.choose(0);
        // FIRE raises the prompt (toggleOn), RIGHT highlights the choice that deletes, and the
        // right soft key closes the prompt without acting.
        Phone.tap(Phone.FIRE, Phone.RIGHT, Phone.SOFT_RIGHT);
        assertFalse("right soft cancels", GameCanvas.toggleOn);
        // LEFT moves the highlight back before FIRE, so the prompt closes and the single record
        // stays.
        Phone.tap(Phone.FIRE, Phone.RIGHT, Phone.LEFT, Phone.FIRE);
        assertFalse("否 keeps the save", GameCanvas.toggleOn);
        assertEquals(1, RecordStorage.recordCount("MutantAlert"));
        // With RIGHT highlighted, FIRE deletes the store and starts fresh progress: zero records,
        // money 100 and maxStage 0.
        Phone.tap(Phone.FIRE, Phone.RIGHT);
        Phone.go(Phone.FIRE, Phone.LEVELS);
        assertEquals(0, RecordStorage.recordCount("MutantAlert"));
        assertEquals(100, GameCanvas.money);
        assertEquals(0, GameCanvas.maxStage);
    }

    @Test
    public void continueLoadsTheSave() throws Exception {
        // In the 13-int record, index 7 is weapon 3's owned flag and index 11 is its ammo, so 1
        // and 30 give weaponOwned[3] and ammo[3] = 30; the 0 at index 6 leaves weapon 2 unowned.
        Phone.continueWith(2, 3, 777, 7, 55, 1, 0, 1, 0, 10, 0, 30, 0);
        // Level select opens with the saved stage highlighted.
        assertEquals(2, GameCanvas.menuIndex);
        assertEquals(3, GameCanvas.maxStage);
        assertEquals(777, GameCanvas.money);
        assertEquals(7, GameCanvas.player.shield);
        assertEquals(55, GameCanvas.player.health);
        assertTrue(GameCanvas.weaponOwned[3]);
        assertFalse(GameCanvas.weaponOwned[2]);
        assertEquals(30, GameCanvas.ammo[3]);
    }

    @Test
    public void helpScrollsAndGoesBack() throws Exception {
        Phone.choose(2);
        Phone.go(Phone.FIRE, Phone.HELP);
        Phone.tap(Phone.UP);
        // Each scroll step moves the text by 17, and UP stops at 0.
        assertEquals("already at the top", 0, GameCanvas.messageScroll);
        // Two DOWNs give 2 × -17 = -34, and one UP brings it back to -17.
        Phone.tap(Phone.DOWN, Phone.DOWN);
        assertEquals(-34, GameCanvas.messageScroll);
        Phone.tap(Phone.UP);
        assertEquals(-17, GameCanvas.messageScroll);
        Phone.go(Phone.SOFT_RIGHT, Phone.TITLE);
    }

    @Test
    public void optionsStoreSoundOnlyOnSelect() throws Exception {
        Phone.choose(3);
        Phone.go(Phone.FIRE, Phone.OPTIONS);
        // LEFT and RIGHT each flip the pending sound choice. Here LEFT turns it off, but the right
        // soft key discards the change.
        Phone.tap(Phone.LEFT);
        Phone.go(Phone.SOFT_RIGHT, Phone.TITLE);
        assertTrue("right soft does not store", GameCanvas.soundEnabled);
        Phone.choose(3);
        Phone.go(Phone.FIRE, Phone.OPTIONS);
        // RIGHT flips sound off, and FIRE both applies that and writes 0 as the first int of
        // record 1 in the MAOPTION store.
        Phone.tap(Phone.RIGHT);
        Phone.go(Phone.FIRE, Phone.TITLE);
        assertFalse(GameCanvas.soundEnabled);
        assertEquals(0, RecordStorage.readInts("MAOPTION", 1, 1)[0]);
        Phone.choose(3);
        Phone.go(Phone.FIRE, Phone.OPTIONS);
        // LEFT flips sound back on, and the left soft key stores it as FIRE does. The test ends
        // with sound on for the tests that follow.
        Phone.tap(Phone.LEFT);
        Phone.go(Phone.SOFT_LEFT, Phone.TITLE);
        assertTrue(GameCanvas.soundEnabled);
        assertEquals(1, RecordStorage.readInts("MAOPTION", 1, 1)[0]);
    }

    @Test
    public void aboutScrollsAndGoesBack() throws Exception {
        Phone.choose(4);
        Phone.go(Phone.FIRE, Phone.CREDITS);
        Phone.tap(Phone.DOWN);
        assertEquals(-17, GameCanvas.messageScroll);
        Phone.go(Phone.SOFT_RIGHT, Phone.TITLE);
    }

    @Test
    public void levelSelectStaysWithinStagesReached() throws Exception {
        // The save has stage 1 and maxStage 2. Three RIGHTs stop at 2 and three LEFTs stop at 0,
        // so the highlight stays within the stages reached.
        Phone.continueWith(1, 2, 100, 0, 100);
        Phone.tap(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(2, GameCanvas.menuIndex);
        Phone.tap(Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertEquals(0, GameCanvas.menuIndex);
        Phone.tap(Phone.RIGHT);
        // Choosing a stage sets GameCanvas.stage before the pre-stage menu opens. Each right soft
        // key then steps back one screen, to level select and then the title.
        Phone.go(Phone.FIRE, Phone.PRESTAGE);
        assertEquals(1, GameCanvas.stage);
        Phone.go(Phone.SOFT_RIGHT, Phone.LEVELS);
        Phone.go(Phone.SOFT_RIGHT, Phone.TITLE);
    }

    @Test
    public void preStageMenuOpensShopAndGoesBack() throws Exception {
        Phone.newGame();
        Phone.go(Phone.FIRE, Phone.PRESTAGE);
        // Pre-stage item 0 is the shop, and the shop's right soft key returns to pre-stage.
        Phone.go(Phone.FIRE, Phone.SHOP);
        Phone.go(Phone.SOFT_RIGHT, Phone.PRESTAGE);
        // DOWN highlights item 1, the item loadStage takes to start loading.
        Phone.tap(Phone.DOWN);
        assertEquals(1, GameCanvas.menuIndex);
        Phone.go(Phone.SOFT_RIGHT, Phone.LEVELS);
    }

    @Test
    public void shopChecksMoneyThenLimit() throws Exception {
        Phone.newGame();
        Phone.go(Phone.FIRE, Phone.PRESTAGE);
        Phone.go(Phone.FIRE, Phone.SHOP);
        // Item 0 is refused because a new game starts at full health. The next item costs the
        // whole 100 and gives the detector.
        Phone.tap(Phone.FIRE);
        assertEquals("体力已满", GameCanvas.message);
        Phone.tap(Phone.RIGHT, Phone.FIRE);
        assertEquals("获得变异探测器", GameCanvas.message);
        assertTrue(GameCanvas.hasDetector);
        assertEquals(0, GameCanvas.money);
        // Buying the detector again gives the money message, not an already-owned one, so money is
        // checked before the limit.
        Phone.tap(Phone.FIRE);
        assertEquals("金钱不够", GameCanvas.message);
        // Ten RIGHTs from item 1 would reach 11. Ending at 10 shows the highlight stops there
        // rather than wrapping.
        for (int i = 0; i < 10; i++) {
            Phone.tap(Phone.RIGHT);
        }
        assertEquals(10, GameCanvas.menuIndex);
        Phone.go(Phone.SOFT_RIGHT, Phone.PRESTAGE);
    }

    @Test
    public void loadingReadsTexturesAndSprites() throws Exception {
        Phone.newGame();
        Phone.enterStage();
        int[] wall = new int[1];
        // The archived PNG is decoded again here, so the expected colour comes from the same bytes
        // the loading state turned into worldTextures.
        ResourceArchive.buildImage(ResourceArchive.readResource("World1-1.png")).getRGB(wall, 0, 1, 5, 5, 1, 1);
        assertEquals(wall[0], GameCanvas.worldTextures[0][700]);
        int[] monster = new int[1];
        ResourceArchive.buildImage(ResourceArchive.readResource("monster0.png")).getRGB(monster, 0, 1, 36, 3, 1, 1);
        assertEquals(monster[0], GameCanvas.monsterSprites[1][100]);
        // Loading also fills the stage's sound players, and the tank starts on tileX 15.
        assertNotNull("stage sounds", GameCanvas.players[3]);
        assertEquals(15, GameCanvas.player.tileX);
    }

    @Test
    public void controlsTextOpensStageOne() throws Exception {
        Phone.newGame();
        Phone.loadStage();
        // After loading, subState 5 shows the controls text. It scrolls by 17 like help, and FIRE
        // closes it into normal play, subState 0.
        assertEquals(5, GameCanvas.subState);
        Phone.tap(Phone.DOWN);
        assertEquals(-17, GameCanvas.messageScroll);
        Phone.tap(Phone.FIRE);
        assertEquals(0, GameCanvas.subState);
    }

    @Test
    public void moveTurnAndStrafe() throws Exception {
        Phone.newGame();
        Phone.enterStage();
        // Positions use 30000 units per tile with the tank centred, so tile 14 gives posY = 14 ×
        // 30000 + 15000 = 435000.
        Phone.act(Phone.UP);
        assertEquals(14, GameCanvas.player.tileY);
        assertEquals(14 * 30000 + 15000, GameCanvas.player.posY);
        Phone.act(Phone.UP);
        assertEquals("wall ahead", 14, GameCanvas.player.tileY);
        // KEY3 sidesteps to tileX 14 without turning.
        Phone.act(Phone.KEY3);
        assertEquals("strafe right", 14, GameCanvas.player.tileX);
        // Each turn changes dir by 4: from the starting 16, LEFT gives 12, and two RIGHTs then
        // give 20.
        Phone.act(Phone.LEFT);
        assertEquals(12, GameCanvas.player.dir);
        Phone.act(Phone.RIGHT, Phone.RIGHT);
        assertEquals(20, GameCanvas.player.dir);
        // Dir 20 is a diagonal, so backing up one step changes both coordinates: x goes from 14 to
        // 15 and y from 14 to 15.
        Phone.act(Phone.DOWN);
        assertEquals("back along dir 20", 15, GameCanvas.player.tileX);
        assertEquals(15, GameCanvas.player.tileY);
        int[] wall = new int[1];
        ResourceArchive.buildImage(ResourceArchive.readResource("World1-1.png")).getRGB(wall, 0, 1, 0, 0, 1, 1);
        // The rendered frame must contain a colour taken from the wall texture.
        assertTrue("a textured wall is in view", contains(GameCanvas.framePixels, wall[0]));
    }

    @Test
    public void fireHitsTheMonsterAhead() throws Exception {
        Phone.newGame();
        Phone.enterStage();
        // Two RIGHTs face dir 24, where nothing is in the line of fire. The shot still costs a
        // round, and player.state 5 marks the shot in progress.
        Phone.act(Phone.RIGHT, Phone.RIGHT);
        byte ammo = GameCanvas.ammo[0];
        Phone.tap(Phone.FIRE);
        assertEquals(5, GameCanvas.player.state);
        assertEquals("a miss spends ammo", ammo - 1, GameCanvas.ammo[0]);
        // The shot must finish before the next one, because fire acts only while the tank is idle.
        Phone.idle();
        // The maze walk to a monster is long, so one is placed with the game's own spawn.
        GameCanvas.enemies[3].spawn(13, 15, 7);
        // The monster two tiles along dir 24 is hit by the starting weapon and left with 90
        // health.
        Phone.tap(Phone.FIRE);
        assertEquals(90, GameCanvas.enemies[3].health);
    }

    @Test
    public void weaponsCycleAndPicker() throws Exception {
        // Record indices 5 and 7 give weapons 1 and 3, each with 20 rounds, on top of weapon 0.
        Phone.continueWith(0, 0, 100, 0, 100, 1, 0, 1, 0, 20, 0, 20, 0);
        Phone.enterStage();
        // POUND steps to the next owned weapon and stops at the last owned one, so 1 goes to 3 and
        // then stays at 3. STAR steps back to 1.
        Phone.tap(Phone.POUND);
        assertEquals(1, GameCanvas.weaponIndex);
        Phone.tap(Phone.POUND, Phone.POUND);
        assertEquals(3, GameCanvas.weaponIndex);
        Phone.tap(Phone.STAR);
        assertEquals(1, GameCanvas.weaponIndex);
        // The right soft key opens the map (subState 2), and RIGHT switches it to the weapon
        // picker (subState 4).
        Phone.tap(Phone.SOFT_RIGHT, Phone.RIGHT);
        assertEquals(4, GameCanvas.subState);
        // DOWN in the picker skips the unowned weapon 2, and FIRE equips weapon 3 and returns to
        // play.
        Phone.tap(Phone.DOWN, Phone.FIRE);
        assertEquals(3, GameCanvas.weaponIndex);
        assertEquals(0, GameCanvas.subState);
    }

    @Test
    public void minimapShowsMonstersWithDetector() throws Exception {
        Phone.newGame();
        Phone.go(Phone.FIRE, Phone.PRESTAGE);
        Phone.go(Phone.FIRE, Phone.SHOP);
        // Buying the detector spends the new game's 100 before the stage is entered, so the
        // minimap also draws the monsters.
        Phone.tap(Phone.RIGHT, Phone.FIRE);
        Phone.go(Phone.SOFT_RIGHT, Phone.PRESTAGE);
        Phone.enterStage();
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(2, GameCanvas.subState);
        // 21 x 21 cells, the player, three items and seven monsters.
        assertEquals(21 * 21 + 1 + 3 + 7, new DrawCounter().minimap());
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(0, GameCanvas.subState);
    }

    @Test
    public void pauseByKeyAndByHost() throws Exception {
        Phone.newGame();
        Phone.enterStage();
        // The left soft key pauses (subState 1), and FIRE on the first pause item resumes.
        Phone.tap(Phone.SOFT_LEFT);
        assertEquals(1, GameCanvas.subState);
        Phone.tap(Phone.FIRE);
        assertEquals(0, GameCanvas.subState);
        Display display = Display.getDisplay(GameCanvas.alert);
        // Showing another screen makes the game pause by itself, as when the host hides the
        // MIDlet.
        display.setCurrent(new Form("host"));
        Phone.waitFor(() -> GameCanvas.subState == 1);
        display.setCurrent(MutantAlert.game);
        Phone.waitFor(() -> MutantAlert.game.isShown());
        // DOWN then FIRE on the pause menu quits to the title. That frees the stage's textures and
        // marks the monsters removed.
        Phone.tap(Phone.DOWN);
        Phone.go(Phone.FIRE, Phone.TITLE);
        assertNull("stage freed", GameCanvas.worldTextures);
        assertTrue(GameCanvas.enemies[3].removed);
    }

    @Test
    public void monstersChaseAndAttack() throws Exception {
        // Shield 1 and health 100. The monster spawned two tiles away first steps next to the
        // tank. Its first hit uses up the shield, and only the next hit takes health, one point
        // for this kind.
        Phone.continueWith(0, 0, 100, 1, 100);
        Phone.enterStage();
        GameCanvas.enemies[3].spawn(13, 15, 7);
        Phone.waitFor(() -> GameCanvas.enemies[3].tileX == 14);
        Phone.waitFor(() -> GameCanvas.player.shield == 0);
        assertEquals("the shield took the first hit", 100, GameCanvas.player.health);
        Phone.waitFor(() -> GameCanvas.player.health == 99);
    }

    @Test
    public void pickupsFoodFlakJacketAndKeycard() throws Exception {
        Phone.continueWith(0, 0, 100, 97, 95);
        Phone.enterStage();
        // Pickups are placed ahead with the game's own spawn, as the keycard dialog does.
        GameCanvas.enemies[2].spawn(15, 14, 0);
        Phone.act(Phone.UP);
        assertEquals(100, GameCanvas.player.health);
        // A kind 1 pickup is placed on the tile behind, and backing onto it raises shield from 97
        // to 99.
        GameCanvas.enemies[1].spawn(15, 15, 1);
        Phone.act(Phone.DOWN);
        assertEquals(99, GameCanvas.player.shield);
        // Stepping sideways onto a kind 5 pickup opens the keycard dialog (subState 6). FIRE
        // closes it and moves the tank to tileX 6 facing 20.
        GameCanvas.enemies[1].spawn(14, 15, 5);
        Phone.tap(Phone.KEY3);
        assertEquals(6, GameCanvas.subState);
        Phone.tap(Phone.FIRE);
        assertEquals(0, GameCanvas.subState);
        assertEquals(6, GameCanvas.player.tileX);
        assertEquals(20, GameCanvas.player.dir);
        assertEquals(-1, GameCanvas.floorColor);
    }

    @Test
    public void deathWipesToGameOverThenTitle() throws Exception {
        // With health 1 and no shield, the adjacent monster's first hit kills. subState 3 plays
        // the death, and then the GAME_OVER state follows.
        Phone.continueWith(0, 0, 100, 0, 1);
        Phone.enterStage();
        GameCanvas.enemies[3].spawn(14, 15, 8);
        Phone.waitFor(() -> GameCanvas.subState == 3);
        assertEquals(0, GameCanvas.player.health);
        Phone.waitState(Phone.GAME_OVER);
        Phone.go(Phone.FIRE, Phone.TITLE);
    }

    @Test
    public void manholeClearsTheStage() throws Exception {
        Phone.newGame();
        Phone.enterStage();
        // A kind 6 tile straight ahead ends the stage when the tank moves onto it.
        GameCanvas.enemies[0].spawn(15, 14, 6);
        Phone.tap(Phone.UP);
        Phone.waitState(Phone.SUMMARY);
        // The save then holds stage 1, maxStage 1 and money 100, and level select highlights the
        // newly opened stage 1.
        int[] save = RecordStorage.readInts("MutantAlert", 13, 1);
        assertEquals(1, save[0]);
        assertEquals(1, save[1]);
        assertEquals(100, save[2]);
        Phone.go(Phone.FIRE, Phone.LEVELS);
        assertEquals(1, GameCanvas.menuIndex);
    }

    @Test
    public void soundPlaysOnlyWhenOn() throws Exception {
        // Title music on players[0] must already be playing, which shows sound is on before the
        // test changes anything.
        Phone.waitFor(() -> GameCanvas.players[0] != null && GameCanvas.players[0].getState() == Player.STARTED);
        // Index 6 owns weapon 2 and index 10 gives it 20 rounds. POUND equips it, and its shot
        // plays players[1].
        Phone.continueWith(0, 0, 100, 0, 100, 0, 1, 0, 0, 0, 20, 0, 0);
        Phone.enterStage();
        Phone.act(Phone.POUND);
        Phone.tap(Phone.FIRE);
        assertEquals("flamethrower shot", Player.STARTED, GameCanvas.players[1].getState());
        Phone.home();
        Phone.choose(3);
        Phone.go(Phone.FIRE, Phone.OPTIONS);
        // LEFT flips sound off, and storing it drops the title music player.
        Phone.tap(Phone.LEFT);
        Phone.go(Phone.FIRE, Phone.TITLE);
        assertNull("no title music", GameCanvas.players[0]);
        Phone.choose(3);
        Phone.go(Phone.FIRE, Phone.OPTIONS);
        // The second flip turns sound back on, so later tests still hear the game.
        Phone.tap(Phone.LEFT);
        Phone.go(Phone.FIRE, Phone.TITLE);
    }

    /**
     * Linear scan of the frame for one exact ARGB value.
     */
    private static boolean contains(int[] pixels, int colour) {
        for (int pixel : pixels) {
            if (pixel == colour) {
                return true;
            }
        }
        return false;
    }
}
