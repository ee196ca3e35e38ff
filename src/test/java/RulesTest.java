/*
 * Checks the lower-level rules by calling GameCanvas, Tank, Monster, ResourceArchive and
 * RecordStorage directly, while the game thread idles on the title after home(). Most tests reload
 * stage 0 through stage0 and place the tank and monsters with placeAt and spawn, so each starts
 * from the real map, not from what an earlier test left. The shop test goes through the menus with
 * Phone instead. The archive test loads a second copy of the game classes through ShortSkipLoader,
 * whose streams never skip more than one byte per call.
 */
import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules, branches and error paths the jobs rest on. The game waits on its title screen while
 * these run, so the stage data they use is not touched by the game thread.
 */
public class RulesTest {

    @Before
    public void toTitle() throws Exception {
        Phone.home();
    }

    /** Stage 0's real map with the sound off, so pickups and shots play nothing. */
    private static Tank stage0() {
        GameCanvas.soundEnabled = false;
        // Reloading puts the tank back at its start, tile (15, 15) facing 16, which the first move
        // of each movement test relies on.
        GameCanvas.loadLevel(0);
        return GameCanvas.player;
    }

    @Test
    public void archiveReadsEntriesAcrossChunksAndRebuildsImages() throws Exception {
        byte[] wall = ResourceArchive.readResource("World1-1.png");
        assertEquals("runs from /res0 into /res1", 47, wall.length);
        // Bytes 43 to 46 are read big-endian and must equal ResourceArchive.crc32 over the 29
        // bytes from offset 14, so the stored checksum agrees with the game's own CRC routine.
        int crc = (wall[43] & 255) << 24 | (wall[44] & 255) << 16 | (wall[45] & 255) << 8 | wall[46] & 255;
        assertEquals("IDAT's CRC matches its bytes", ResourceArchive.crc32(wall, 14, 29), crc);
        // The copy has its own statics, so its MutantAlert.game is set to a fresh GameCanvas built
        // with a null MIDlet before the copy's archive is used.
        ClassLoader copy = new ShortSkipLoader();
        copy.loadClass("MutantAlert").getField("game").set(null, copy.loadClass("GameCanvas")
                .getConstructor(copy.loadClass("MutantAlert")).newInstance((Object) null));
        Class<?> archive = copy.loadClass("ResourceArchive");
        // The copy's index starts empty and must be loaded first. The entry read back must match
        // the normal copy's bytes even though each skip moves one byte.
        archive.getMethod("loadIndex", String.class).invoke(null, "tommy.res");
        assertArrayEquals("an entry behind a short skip", wall,
                (byte[]) archive.getMethod("readResource", String.class).invoke(null, "World1-1.png"));
        // hurt.wav starts with the RIFF tag, and an unknown name gives null.
        assertEquals("RIFF", new String(ResourceArchive.readResource("hurt.wav"), 0, 4, "US-ASCII"));
        assertNull(ResourceArchive.readResource("nothing.png"));
        javax.microedition.lcdui.Image effect = ResourceArchive.buildImage(ResourceArchive.readResource("menueffect.png"));
        assertEquals(74, effect.getWidth());
        assertEquals(10, effect.getHeight());
    }

    /** A second copy of the game's classes, whose resource streams skip one byte a call at most. */
    private static final class ShortSkipLoader extends ClassLoader {
        ShortSkipLoader() {
            super(RulesTest.class.getClassLoader());
        }

        @Override
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Only classes with no package that come from a classes directory are redefined. JDK,
            // library and packaged classes go to the parent, so both copies share them.
            URL url = getParent().getResource(name + ".class");
            if (name.indexOf('.') >= 0 || url == null || !url.getPath().contains("/classes/")) {
                return super.loadClass(name, resolve);
            }
            // Returning a class already defined avoids calling defineClass twice for one name,
            // which the JVM rejects with a LinkageError.
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) {
                return loaded;
            }
            try {
                byte[] bytes = Files.readAllBytes(Paths.get(url.toURI()));
                return defineClass(name, bytes, 0, bytes.length);
            } catch (Exception e) {
                throw new ClassNotFoundException(name, e);
            }
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            // Every resource stream the copy opens is wrapped, so a reader that trusts a single
            // skip call would land at the wrong offset.
            return new FilterInputStream(super.getResourceAsStream(name)) {
                @Override
                public long skip(long n) throws IOException {
                    return super.skip(Math.min(n, 1));
                }
            };
        }
    }

    @Test
    public void recordStorageRoundTripsAndReadsZerosFromEmptyStores() throws Exception {
        // Reading record 1 of a new store gives zeros and adds an empty record, so the store
        // counts one, and a second read still gives zeros.
        assertEquals(0, RecordStorage.recordCount("rules-new"));
        assertArrayEquals(new int[3], RecordStorage.readInts("rules-empty", 3, 1));
        assertEquals("an empty record was added", 1, RecordStorage.recordCount("rules-empty"));
        assertArrayEquals(new int[3], RecordStorage.readInts("rules-empty", 3, 1));
        // Writing record 3 of a new store leaves three records. The negative value comes back
        // unchanged, and a four-int read of the three-int record fills the fourth with 0.
        assertTrue(RecordStorage.writeInts("rules-ints", new int[] {-1, 7, 123456789}, 3));
        assertEquals(3, RecordStorage.recordCount("rules-ints"));
        assertArrayEquals(new int[] {-1, 7, 123456789}, RecordStorage.readInts("rules-ints", 3, 3));
        assertArrayEquals("a short record leaves zeros", new int[] {-1, 7, 123456789, 0},
                RecordStorage.readInts("rules-ints", 4, 3));
    }

    @Test
    public void tankIsBlockedByWallsMonstersAndCutCorners() throws Exception {
        Tank player = stage0();
        // From (15, 15), dir 16 is -y, so one step reaches tileY 14. A wall stops the next step.
        assertTrue(player.tryMove(16));
        assertEquals(14, player.tileY);
        player.placeAt(15, 14, 16);
        assertFalse("wall", player.tryMove(16));
        player.placeAt(15, 15, 16);
        // Dir 24 is -x, so the monster at (14, 15) blocks that move.
        GameCanvas.enemies[3].spawn(14, 15, 7);
        assertFalse("monster", player.tryMove(24));
        // Dir 28 is -x and +y. From (6, 9) that diagonal passes beside the wall at (6, 10), so it
        // is refused, while the straight move along 24 is open.
        player.placeAt(6, 9, 0);
        assertFalse("the wall at (6, 10) is a cut corner", player.tryMove(28));
        assertTrue(player.tryMove(24));
    }

    @Test
    public void pickupsAreCappedAndTakenOnce() throws Exception {
        Tank player = stage0();
        player.health = 95;
        player.shield = 97;
        // Food ahead raises 95 to the cap of 100. Once taken it is gone, so stepping on the same
        // tile again with health 50 changes nothing.
        GameCanvas.enemies[2].spawn(15, 14, 0);
        GameCanvas.enemies[1].spawn(14, 15, 1);
        assertTrue(player.tryMove(16));
        assertEquals(100, player.health);
        player.placeAt(15, 15, 16);
        player.health = 50;
        assertTrue(player.tryMove(16));
        assertEquals("food is gone", 50, player.health);
        // The kind 1 pickup along dir 24 raises shield from 97 to 99.
        player.placeAt(15, 15, 16);
        assertTrue(player.tryMove(24));
        assertEquals(99, player.shield);
    }

    @Test
    public void monsterChasesAndHitsByKind() throws Exception {
        Tank player = stage0();
        player.placeAt(15, 14, 16);
        Monster monster = GameCanvas.enemies[3];
        // With the tank at (15, 14), one chase step from (13, 15) picks dir 12, which is +x and
        // -y. It enters mode 1 and reaches (14, 14).
        monster.spawn(13, 15, 11);
        monster.chase();
        assertEquals("towards +x and -y", 12, monster.moveDirection);
        assertEquals(1, monster.mode);
        assertEquals(14, monster.tileX);
        assertEquals(14, monster.tileY);
        player.health = 100;
        player.shield = 1;
        // Two updates after setMode(7) deliver one attack. The first takes the single shield
        // point, and the second takes 15 health: 100 - 15 = 85.
        monster.setMode(7);
        monster.update();
        monster.update();
        assertEquals("the shield takes the hit", 0, player.shield);
        assertEquals(100, player.health);
        monster.setMode(7);
        monster.update();
        monster.update();
        assertEquals(85, player.health);
    }

    @Test
    public void fireDamagesByWeaponPaysOnceAndNeedsAmmo() throws Exception {
        Tank player = stage0();
        player.placeAt(15, 15, 24);
        Monster monster = GameCanvas.enemies[3];
        monster.spawn(13, 15, 7);
        GameCanvas.moneyEarned = 0;
        GameCanvas.weaponIndex = 3;
        GameCanvas.ammo[3] = 5;
        // Weapon 3 leaves the monster two tiles ahead at 60, spends one round and sets its
        // cooldown to 3.
        player.fire();
        assertEquals(60, monster.health);
        assertEquals(4, GameCanvas.ammo[3]);
        assertEquals(3, monster.cooldown);
        // Each shot leaves the tank busy, so setState(0) is needed before every fire. With health
        // 40, the next shot kills (mode 6) and pays 100.
        monster.health = 40;
        player.setState(0);
        player.fire();
        assertEquals(6, monster.mode);
        assertEquals(100, GameCanvas.moneyEarned);
        player.setState(0);
        // Shooting the dead monster still spends a round, 4 - 2 = 2, but moneyEarned stays at 100.
        player.fire();
        assertEquals("a dead monster pays no more", 100, GameCanvas.moneyEarned);
        assertEquals(2, GameCanvas.ammo[3]);
        GameCanvas.weaponIndex = 2;
        // With no ammo, fire does nothing, and the tank stays idle in state 0.
        GameCanvas.ammo[2] = 0;
        player.setState(0);
        player.fire();
        assertEquals("no ammo, no shot", 0, player.state);
    }

    @Test
    public void shopRefusesOwnedAndFullItemsWithoutTakingMoney() throws Exception {
        // The save gives money 2000, shield 99, health 95, weapon 1 owned and ammo[1] = 90.
        // Healing then costs 50, so 2000 - 50 = 1950.
        Phone.continueWith(0, 0, 2000, 99, 95, 1, 0, 0, 0, 90);
        Phone.go(Phone.FIRE, Phone.PRESTAGE);
        Phone.go(Phone.FIRE, Phone.SHOP);
        Phone.tap(Phone.FIRE);
        assertEquals(100, GameCanvas.player.health);
        assertEquals(1950, GameCanvas.money);
        // Shield at 99 and an owned weapon are both refused with a message, and no money is taken.
        Phone.tap(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals("防御次数已满", GameCanvas.message);
        Phone.tap(Phone.RIGHT, Phone.FIRE);
        assertEquals("已拥有猎枪", GameCanvas.message);
        // Ammo goes from 90 to 99 for 50, and a second purchase at 99 is refused with money
        // unchanged.
        Phone.tap(Phone.RIGHT, Phone.FIRE);
        assertEquals(99, GameCanvas.ammo[1]);
        assertEquals(1900, GameCanvas.money);
        Phone.tap(Phone.FIRE);
        assertEquals("子弹已经装满", GameCanvas.message);
        assertEquals(1900, GameCanvas.money);
    }

    @Test
    public void advanceStageBanksOnlyNewStagesAndEndsAfterTheFifth() throws Exception {
        stage0();
        GameCanvas.stage = 0;
        GameCanvas.maxStage = 2;
        GameCanvas.money = 100;
        GameCanvas.moneyEarned = 300;
        // Stage 0 is below maxStage 2, so it is a replay. Nothing is banked, but moneyEarned is
        // still cleared and the summary opens.
        GameCanvas.advanceStage();
        assertEquals("a replay banks nothing", 100, GameCanvas.money);
        assertEquals(0, GameCanvas.moneyEarned);
        Phone.waitState(Phone.SUMMARY);
        GameCanvas.stage = 2;
        GameCanvas.moneyEarned = 300;
        // Stage 2 equals maxStage, so 300 is banked (100 + 300 = 400) and maxStage rises to 3.
        GameCanvas.advanceStage();
        assertEquals(400, GameCanvas.money);
        assertEquals(3, GameCanvas.maxStage);
        GameCanvas.stage = 4;
        GameCanvas.maxStage = 4;
        // The last stage goes to the FINAL state. It resets stage to 0, keeps maxStage 4 and saves
        // it as the second int of record 1.
        GameCanvas.advanceStage();
        Phone.waitState(Phone.FINAL);
        assertEquals(0, GameCanvas.stage);
        assertEquals(4, GameCanvas.maxStage);
        assertEquals(4, RecordStorage.readInts("MutantAlert", 13, 1)[1]);
        // The game is left on the title, where the next home() expects to begin.
        Phone.waitFor(() -> Phone.state() == Phone.TITLE);
    }

    @Test
    public void savesRoundTripAndMissingOnesLoadNothing() throws Exception {
        RecordStorage.deleteStore("MutantAlert");
        GameCanvas.money = 1234;
        // With no store, loadProgress returns false and money keeps its 1234.
        assertFalse(GameCanvas.loadProgress());
        assertEquals(1234, GameCanvas.money);
        GameCanvas.stage = 3;
        GameCanvas.player.shield = 9;
        GameCanvas.weaponOwned[4] = true;
        GameCanvas.ammo[4] = 77;
        // The save, reset and load cycle must bring back stage, money, shield and weapon data.
        GameCanvas.saveProgress();
        GameCanvas.resetProgress();
        assertTrue(GameCanvas.loadProgress());
        assertEquals(3, GameCanvas.stage);
        assertEquals(1234, GameCanvas.money);
        assertEquals(9, GameCanvas.player.shield);
        assertTrue(GameCanvas.weaponOwned[4]);
        assertEquals(77, GameCanvas.ammo[4]);
        RecordStorage.deleteStore("MAOPTION");
        // Sound is set to false first because it starts on, so a false result shows that nothing
        // was read.
        GameCanvas.soundEnabled = false;
        assertFalse(GameCanvas.loadSettings());
        assertFalse(GameCanvas.soundEnabled);
    }

    @Test
    public void findSelectableSkipsUnownedWeapons() throws Exception {
        GameCanvas.weaponOwned = new boolean[] {true, false, true, false, true};
        // True searches lower indices and false searches higher ones. From 2, the nearest owned
        // weapons are 0 and 4.
        assertEquals(0, GameCanvas.findSelectable(2, true));
        assertEquals(4, GameCanvas.findSelectable(2, false));
        // When no owned weapon lies in the searched direction, the starting index is returned.
        assertEquals("past the end", 4, GameCanvas.findSelectable(4, false));
        assertEquals("past the start", 0, GameCanvas.findSelectable(0, true));
        GameCanvas.weaponOwned = new boolean[] {true, true, false, false, false};
        assertEquals("none above", 1, GameCanvas.findSelectable(1, false));
    }

    @Test
    public void wrapTextBreaksBeforeTheCharacterThatOverflows() throws Exception {
        int width = GameCanvas.font.charWidth('a');
        // A '|' closes each line, including the last. Seven 'a's in a three-character width break
        // as 3, 3 and 1.
        assertEquals("aaa|aaa|a|", GameCanvas.wrapText("aaaaaaa", GameCanvas.font, 3 * width));
        // A '|' already in the text forces a break and restarts the width count, so "aaaa" after
        // it splits as 3 and 1. countLines counts the three terminators.
        assertEquals("a|aaa|a|", GameCanvas.wrapText("a|aaaa", GameCanvas.font, 3 * width));
        assertEquals(3, GameCanvas.countLines("a|aaa|a|"));
    }
}
