/*
 * Runs a small handset game on a 176×208 full-screen canvas. A thread loop in run calls
 * updateState at most once every 50 ms; updateState swaps screens through exitState and enterState
 * when requestState has named a new byte state, runs the current screen's update method and then
 * repaints through the matching draw method in paint. Key events only record codes and bit masks,
 * and latchKeys and takeKeyMask turn them into per-frame snapshots that every update method reads.
 * Nearly all data lives in static fields shared across screens, so menuIndex, cursor, animTick,
 * toggleOn and message mean different things in each state, and each state's enter method resets
 * the ones it uses. The play screen builds a 176×176 ARGB frame in framePixels by projecting map
 * cell edges and sprites with fixed-point tables, then blits it through DirectGraphics, while
 * progress and the sound setting go through RecordStorage and sounds use four
 * javax.microedition.media Player slots.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Serves both as the canvas that receives key and paint callbacks and as the Runnable whose loop
 * drives every frame. Screens are numbered 0 to 13, and number 9 does nothing in all three
 * dispatch switches.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
	/**
	 * Set once updateTitle has matched the full cheatCode key sequence. After that, resetProgress
	 * starts each new game with Integer.MAX_VALUE money and all five stages open.
	 */
	public static boolean cheatDetected = false;
	/**
	 * Tells drawGameplay to repaint the status strip below row 176 on its next live-play paint.
	 * Weapon changes, closed overlays and hit flashes set it, and it is cleared once the strip is
	 * drawn.
	 */
	public static boolean redrawNeeded = true;
	public static boolean running = true;
	/**
	 * Taken at the top of each loop pass. run then sleeps in 1 ms steps until 50 ms have passed
	 * since this time.
	 */
	public static long frameStartMillis = 0L;
	public static long lastSecond = 0L;
	/**
	 * Counts frames within the current wall-clock second: it drops back to 1 when the second
	 * number changes, so with the 50 ms pacing it reaches about 20 at most.
	 */
	public static int fps = 1;
	/**
	 * Never reset. Its low bit alternates the monster walking frames in renderFrame.
	 */
	public static int frameCount = 0;
	public static MutantAlert alert = null;
	public static final Random random = new Random();
	/**
	 * Set by hideNotify and cleared by showNotify. While it is set, updateState returns at once,
	 * so no update and no repaint runs.
	 */
	private static boolean paused = false;
	public static final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Number of the current screen. It is -1 until the first frame, so the first updateState sees
	 * that it differs from nextState 0 and runs enterSplash.
	 */
	private static byte state = -1;
	private static byte nextState = 0;
	/**
	 * Starts true so that paint draws nothing before the first state has been entered. updateState
	 * raises it around each exit and enter, so paint never draws a screen whose resources are half
	 * loaded or already dropped.
	 */
	private static boolean transitioning = true;
	/**
	 * Sub-screen inside state 6: 0 is live play, 1 the pause menu, 2 the minimap, 4 the weapon
	 * picker, 5 the instruction text and 6 a yes/no prompt. Any other value, including the 3 set
	 * on death, runs the closing wipe.
	 */
	public static byte subState = 0;
	/**
	 * stage is the stage to play, from 0 to 4. maxStage is the highest stage the level select lets
	 * the player choose.
	 */
	public static int stage = 0;
	public static int maxStage = 0;
	/**
	 * advanceStage adds moneyEarned to money only when the stage is cleared for the first time.
	 */
	public static int money = 0;
	public static int moneyEarned = 0;
	/**
	 * Indexed by weapon 0 to 4. Weapon 0 is always owned and shows no ammo count. The shop keeps
	 * ammo entries 1 to 4 at 99 or less, which also keeps them inside byte range.
	 */
	public static boolean[] weaponOwned = new boolean[5];
	public static byte[] ammo = new byte[5];
	public static boolean hasDetector = false;
	/**
	 * Scratch fields that every screen reuses with its own meaning: a selection, a countdown, an
	 * animation phase or a flag. Each enter method sets the ones its screen reads.
	 */
	public static int menuIndex = 0;
	public static int animTick = 0;
	public static int cursor = 0;
	public static boolean toggleOn = false;
	public static Image mainImage = null;
	public static Image titleImage = null;
	public static Image[] gunImages = new Image[5];
	public static Image overlayImage = null;
	public static Image background = null;
	public static Image digitImage = null;
	public static Image selectEffect = null;
	public static Image[] levelImages = new Image[5];
	public static Image[] shopImages = new Image[8];
	public static Image statusBarImage = null;
	public static Image softkeyImage = null;
	/**
	 * These pixel buffers exist only between loading step 10 and unloadLevel. worldTextures holds
	 * three 128×128 ARGB wall textures, the sprite arrays hold 32×32 frames, and framePixels holds
	 * the 176×176 view.
	 */
	public static int[][] worldTextures = null;
	public static int[] framePixels = null;
	public static int[][] monsterSprites = null;
	public static int[][] boomSprites = null;
	public static int[] foodPixels = null;
	public static int[] flakPixels = null;
	public static int[] manholePixels = null;
	public static int[] keycardPixels = null;
	/**
	 * Text that uses '|' as its line separator, made by wrapText. messageScroll moves it in
	 * 17-pixel rows. The draw methods set canScrollUp and canScrollDown, and the next update reads
	 * them.
	 */
	public static String message = null;
	public static int messageScroll = 0;
	public static boolean canScrollUp = false;
	public static boolean canScrollDown = false;
	/**
	 * Map cell at the corner of the 6×6 cell window that renderFrame draws. It is the player's
	 * cell (posX / 30000) plus the offset that updateOffsets picks for the facing direction.
	 */
	public static int viewCellX;
	public static int viewCellY;
	public static int offsetX;
	public static int offsetY;
	public static Tank player = null;
	public static int weaponIndex = 0;
	/**
	 * Outputs of computeView, shared with renderFrame: the sideways offset and the forward
	 * distance of a world point relative to the player, in world units where one cell is 30000.
	 */
	public static long screenX;
	public static long depth;
	/**
	 * Values for each corner of the 7×7 grid around the window. columnDepth holds the compressed
	 * depth, from 0 up to just under 15000 and negative behind the player. columnScale holds the
	 * sideways screen position, where 100 units make one pixel column from the centre.
	 */
	public static int[][] columnScale = new int[7][7];
	public static int[][] columnDepth = new int[7][7];
	/**
	 * One entry per screen column. Row 0 holds the nearest depth written so far, with 15000
	 * meaning nothing. Row 1 holds the texture column, 0 to 127, and row 2 says which of the three
	 * worldTextures to sample.
	 */
	public static int[][] rayBuffer = new int[3][176];
	/**
	 * Fixed-point tables holding values scaled by 10000 over 32 direction steps, so player.dir
	 * from 0 to 31 indexes them directly. sinTable[d] equals cosTable[(d + 8) % 32].
	 */
	public static int[] sinTable;
	public static int[] cosTable;
	/**
	 * Rows of cell codes built by loadLevel and indexed as map[y][x]. In renderFrame, codes 1 to 5
	 * and 51 to 55 give walls. drawMinimap picks its own tiles for 4, 5 and 53.
	 */
	public static byte[][] map;
	/**
	 * Ten slots created once in the constructor and reused. loadLevel and the prompt in subState 6
	 * respawn them, and every loop skips a slot whose removed flag is set.
	 */
	public static Monster[] enemies;
	/**
	 * Opaque ARGB ints written straight into framePixels above and below the walls.
	 */
	public static int ceilingColor;
	public static int floorColor;
	/**
	 * Order of the blocks in the closing wipe. drawGameplay fills the block named by entry
	 * menuIndex, at column entry % 8 and row entry / 8 of a 22×30-pixel grid. updateGameplay ends
	 * the wipe when menuIndex reaches length - 1.
	 */
	public static byte[] pathOrder;
	/**
	 * keyPressed and keyReleased gather input on the event thread, and each frame consumes it
	 * once. keyLast and actionLast hold the latest press, keyHeldMask the keys now down, and
	 * keyMaskAccum every bit pressed since the last takeKeyMask.
	 */
	private static int keyLast;
	private static int actionLast;
	private static int keyMaskAccum;
	private static int keyHeldMask;
	/**
	 * True once takeKeyMask has taken this frame's mask. latchKeys clears it at the start of each
	 * frame.
	 */
	private static boolean inputLatched;
	private static int inputSnapshot;
	/**
	 * Per-frame copies made by latchKeys: the raw key code, and the action code (1 up, 2 down, 3
	 * left, 4 right, 5 fire or key 5, 6 to 9 game keys A to D, 10 and 11 from key codes -6 and
	 * -7). Each is 0 when nothing was pressed.
	 */
	public static int keySnapshot;
	public static int actionSnapshot;
	/**
	 * Taken afresh from the Graphics passed to each paint call. drawGameplay uses it to blit
	 * framePixels.
	 */
	public static DirectGraphics directGraphics;
	/**
	 * Key sequence that updateTitle matches one key per frame.
	 */
	public static final int[] cheatCode;
	/**
	 * Sound setting, loaded from MAOPTION. When it is false, loadSound, startSound and stopSounds
	 * do nothing.
	 */
	public static boolean soundEnabled;
	/**
	 * Four sound slots that loadSound fills. releaseSounds empties all of them.
	 */
	public static Player[] players;

	static {
		sinTable = new int[] { 10000, 9808, 9239, 8315, 7071, 5556, 3827, 1951, 0, -1951, -3827, -5556, -7071, -8315,
				-9239, -9808, -10000, -9808, -9239, -8315, -7071, -5556, -3827, -1951, 0, 1951, 3827, 5556, 7071, 8315,
				9239, 9808 };
		cosTable = new int[] { 0, 1951, 3827, 5556, 7071, 8315, 9239, 9808, 10000, 9808, 9239, 8315, 7071, 5556, 3827,
				1951, 0, -1951, -3827, -5556, -7071, -8315, -9239, -9808, -10000, -9808, -9239, -8315, -7071, -5556,
				-3827, -1951 };
		map = null;
		enemies = null;
		ceilingColor = 0;
		floorColor = 0;
		pathOrder = new byte[] { 45, 2, 32, 16, 24, 5, 36, 11, 42, 33, 29, 19, 8, 12, 31, 20, 10, 0, 47, 28, 39, 15,
				17, 21, 1, 16, 25, 34, 46, 3, 18, 22, 30, 40, 4, 13, 23, 35, 41, 7, 14, 37, 43, 9, 26, 27, 38, 44, 6 };
		directGraphics = null;
		cheatCode = new int[] { KEY_NUM2, KEY_NUM2, KEY_NUM8, KEY_NUM8, KEY_NUM4, KEY_NUM6, KEY_NUM4, KEY_NUM6 };
		soundEnabled = true;
	}

	/**
	 * Creates the player and the ten enemy slots once, and the rest of the game reuses them. The
	 * intro sound is loaded and then released right away, so every slot is empty when the title
	 * screen loads it again for playing.
	 */
	public GameCanvas(MutantAlert mutantAlert) {
		alert = mutantAlert;
		running = true;
		player = new Tank();
		enemies = new Monster[10];

		for (int i = 0; i < 10; i++) {
			enemies[i] = new Monster();
		}

		initPlayers();
		loadSound("intro.mid", 0);
		releaseSounds();
	}

	/**
	 * Resumes frame updates and drops all key state from before the canvas was hidden. A key
	 * released while hidden is therefore not treated as still held.
	 */
	public final void showNotify() {
		paused = false;
		resetInput();
	}

	/**
	 * Pauses updates and stops the players in states 1 and 6. During live play it also opens the
	 * pause menu with its first entry selected, so play does not resume by itself when the canvas
	 * comes back.
	 */
	public final void hideNotify() {
		paused = true;
		resetInput();
		if (state == 1) {
			stopSounds();
		} else if (state == 6) {
			if (subState == 0) {
				menuIndex = 0;
				subState = 1;
			}

			stopSounds();
		}

	}

	/**
	 * Records a press in three forms: keyLast for exact key matching, actionLast for menu actions,
	 * and bits in keyHeldMask for held movement. Digit keys are checked first, and only a key that
	 * matches none of them goes through getGameAction, so one key never sets two actions. The
	 * final OR into keyMaskAccum keeps the bit for this frame even if the key is released before
	 * the frame reads it.
	 */
	public final void keyPressed(int keyCode) {
		keyLast = keyCode;
		boolean matched = true;
		switch (keyCode) {
		case KEY_NUM1:
			// Bit layout: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 key 1, 128 key 3, 64 key 7
			// and 256 key 9. Keys 1, 3, 7 and 9 give no action code.
			keyHeldMask |= 32;
			break;
		case KEY_NUM2:
			keyHeldMask |= 1;
			actionLast = 1;
			break;
		case KEY_NUM3:
			keyHeldMask |= 128;
			break;
		case KEY_NUM4:
			keyHeldMask |= 4;
			actionLast = 3;
			break;
		case KEY_NUM5:
			keyHeldMask |= 16;
			actionLast = 5;
			break;
		case KEY_NUM6:
			keyHeldMask |= 8;
			actionLast = 4;
			break;
		case KEY_NUM7:
			keyHeldMask |= 64;
			break;
		case KEY_NUM8:
			keyHeldMask |= 2;
			actionLast = 2;
			break;
		case KEY_NUM9:
			keyHeldMask |= 256;
			break;
		case -7:
			actionLast = 11;
			break;
		case -6:
			actionLast = 10;
			break;
		default:
			matched = false;
		}

		if (!matched) {
			switch (getGameAction(keyCode)) {
			case UP:
				actionLast = 1;
				keyHeldMask |= 1;
				break;
			case LEFT:
				actionLast = 3;
				keyHeldMask |= 4;
				break;
			case RIGHT:
				actionLast = 4;
				keyHeldMask |= 8;
				break;
			case DOWN:
				actionLast = 2;
				keyHeldMask |= 2;
				break;
			case FIRE:
				// FIRE from key code -10 is ignored, so that key neither fires nor confirms.
				if (keyCode != -10) {
					actionLast = 5;
					keyHeldMask |= 16;
				}
				break;
			case GAME_A:
				actionLast = 6;
				break;
			case GAME_B:
				actionLast = 7;
				break;
			case GAME_C:
				actionLast = 8;
				break;
			case GAME_D:
				actionLast = 9;
			}
		}

		keyMaskAccum |= keyHeldMask;
	}

	/**
	 * Clears the bits keyPressed set. The accumulator is left alone so a short tap still counts
	 * once.
	 */
	public final void keyReleased(int keyCode) {
		boolean matched = true;
		switch (keyCode) {
		case KEY_NUM1:
			keyHeldMask &= ~32;
			break;
		case KEY_NUM2:
			keyHeldMask &= ~1;
			break;
		case KEY_NUM3:
			keyHeldMask &= ~128;
			break;
		case KEY_NUM4:
			keyHeldMask &= ~4;
			break;
		case KEY_NUM5:
			keyHeldMask &= ~16;
			break;
		case KEY_NUM6:
			keyHeldMask &= ~8;
			break;
		case KEY_NUM7:
			keyHeldMask &= ~64;
			break;
		case KEY_NUM8:
			keyHeldMask &= ~2;
			break;
		case KEY_NUM9:
			keyHeldMask &= ~256;
			break;
		default:
			matched = false;
		}

		// Keys that matched no digit are cleared through getGameAction, just as keyPressed set
		// them. GAME_A to GAME_D set no mask bit, so they need no case here.
		if (!matched) {
			switch (getGameAction(keyCode)) {
			case UP:
				keyHeldMask &= ~1;
				return;
			case LEFT:
				keyHeldMask &= ~4;
				return;
			case RIGHT:
				keyHeldMask &= ~8;
				return;
			case DOWN:
				keyHeldMask &= ~2;
				return;
			case FIRE:
				keyHeldMask &= ~16;
			}
		}

	}

	/**
	 * Called once at the top of each frame. It moves the last key and action into the snapshots
	 * and clears them, so each press is seen by exactly one update. It also re-arms takeKeyMask
	 * for the new frame.
	 */
	private final void latchKeys() {
		keySnapshot = keyLast;
		keyLast = 0;
		actionSnapshot = actionLast;
		actionLast = 0;
		inputLatched = false;
	}

	/**
	 * Runs after updateState, so the accumulated mask is taken every frame even when the current
	 * screen never calls takeKeyMask. Without it, bits pressed in frames that never read the mask
	 * would pile up and show in a later frame.
	 */
	private final void pollInput() {
		takeKeyMask();
	}

	/**
	 * Clears every input field, held bits included, so a key still physically down counts as up
	 * until it is pressed again. It is called on each state change and when overlays close, so the
	 * press that confirmed does not act a second time.
	 */
	public static final void resetInput() {
		keySnapshot = 0;
		actionSnapshot = 0;
		keyMaskAccum = 0;
		keyLast = 0;
		actionLast = 0;
		keyHeldMask = 0;
		inputLatched = false;
		inputSnapshot = 0;
	}

	/**
	 * Returns this frame's movement mask. The first call in a frame moves keyMaskAccum into
	 * inputSnapshot and refills the accumulator with the keys still held; later calls in the same
	 * frame return the same value. Example: key 2 tapped and released between frames leaves accum
	 * 1 and held 0, so this frame sees 1 and the next sees 0. Held down, it shows 1 every frame.
	 */
	public static final int takeKeyMask() {
		if (!inputLatched) {
			inputSnapshot = keyMaskAccum;
			keyMaskAccum = keyHeldMask;
			inputLatched = true;
		}

		return inputSnapshot;
	}

	/**
	 * Left empty so auto-repeat adds nothing; held movement comes from keyHeldMask instead.
	 */
	public final void keyRepeated(int keyCode) {
	}
	// 加载关卡
	public static final void loadLevel(int level) {
		byte[][] rows;
		byte[] row;
		// Every slot is flagged removed before the spawn calls. Update, rendering and the
		// minimap all skip flagged slots.
		for (int i = 0; i < enemies.length; ++i) {
			enemies[i].removed = true;
		}

		// Each case builds the walled layout row by row, places the player, sets the two fill
		// colours and respawns all ten slots. Every layout has four empty rows and columns on each
		// side of its walls. This keeps the window that renderFrame reads inside the array, since
		// that window may start five cells before the player's cell and reach five past it. Any
		// other level number only flags the slots removed.
		switch (level) {
		case 0:
			// Each row is a new array, so a byte left unassigned stays 0. renderFrame casts
			// nothing for 0, and drawMinimap draws it with its default tile.
			map = rows = new byte[21][];
			rows[0] = new byte[21];
			rows[1] = new byte[21];
			rows[2] = new byte[21];
			rows[3] = new byte[21];
			row = new byte[21];
			row[4] = 53;
			row[5] = 53;
			row[6] = 53;
			row[7] = 53;
			row[8] = 53;
			row[9] = 53;
			row[10] = 53;
			row[11] = 53;
			row[12] = 53;
			row[13] = 53;
			row[14] = 53;
			row[15] = 53;
			row[16] = 53;
			rows[4] = row;
			row = new byte[21];
			row[4] = 53;
			row[5] = 3;
			row[6] = 2;
			row[7] = 2;
			row[8] = 53;
			row[9] = 3;
			row[10] = 2;
			row[11] = 4;
			row[12] = 2;
			row[13] = 2;
			row[14] = 2;
			row[15] = 2;
			row[16] = 53;
			rows[5] = row;
			row = new byte[21];
			row[4] = 53;
			row[5] = 1;
			row[8] = 4;
			row[11] = 53;
			row[12] = 1;
			row[16] = 53;
			rows[6] = row;
			row = new byte[21];
			row[4] = 53;
			row[5] = 53;
			row[6] = 53;
			row[7] = 5;
			row[8] = 53;
			row[9] = 53;
			row[10] = 53;
			row[11] = 53;
			row[12] = 53;
			row[13] = 53;
			row[14] = 5;
			row[15] = 53;
			row[16] = 53;
			rows[7] = row;
			row = new byte[21];
			row[4] = 53;
			row[5] = 3;
			row[6] = 2;
			row[8] = 4;
			row[9] = 2;
			row[10] = 2;
			row[11] = 2;
			row[12] = 53;
			row[13] = 3;
			row[15] = 2;
			row[16] = 53;
			rows[8] = row;
			row = new byte[21];
			row[4] = 53;
			row[5] = 1;
			row[8] = 53;
			row[9] = 1;
			row[12] = 53;
			row[13] = 1;
			row[16] = 53;
			rows[9] = row;
			row = new byte[21];
			row[4] = 53;
			row[5] = 5;
			row[6] = 53;
			row[7] = 53;
			row[8] = 53;
			row[9] = 1;
			row[12] = 53;
			row[13] = 53;
			row[14] = 53;
			row[15] = 5;
			row[16] = 53;
			rows[10] = row;
			row = new byte[21];
			row[4] = 53;
			row[5] = 1;
			row[6] = 2;
			row[7] = 2;
			row[8] = 53;
			row[9] = 53;
			row[10] = 53;
			row[11] = 53;
			row[12] = 53;
			row[13] = 3;
			row[14] = 2;
			row[16] = 53;
			rows[11] = row;
			row = new byte[21];
			row[4] = 53;
			row[5] = 1;
			row[8] = 53;
			row[9] = 3;
			row[10] = 2;
			row[11] = 2;
			row[12] = 53;
			row[13] = 1;
			row[16] = 53;
			rows[12] = row;
			row = new byte[21];
			row[4] = 53;
			row[5] = 53;
			row[6] = 5;
			row[7] = 53;
			row[8] = 53;
			row[9] = 1;
			row[12] = 53;
			row[13] = 5;
			row[14] = 53;
			row[15] = 53;
			row[16] = 53;
			rows[13] = row;
			row = new byte[21];
			row[4] = 53;
			row[5] = 3;
			row[7] = 2;
			row[8] = 53;
			row[9] = 1;
			row[12] = 4;
			row[14] = 2;
			row[15] = 2;
			row[16] = 53;
			rows[14] = row;
			row = new byte[21];
			row[4] = 53;
			row[5] = 1;
			row[8] = 4;
			row[12] = 53;
			row[13] = 1;
			row[16] = 53;
			rows[15] = row;
			row = new byte[21];
			row[4] = 53;
			row[5] = 53;
			row[6] = 53;
			row[7] = 53;
			row[8] = 53;
			row[9] = 53;
			row[10] = 53;
			row[11] = 53;
			row[12] = 53;
			row[13] = 53;
			row[14] = 53;
			row[15] = 53;
			row[16] = 53;
			rows[16] = row;
			rows[17] = new byte[21];
			rows[18] = new byte[21];
			rows[19] = new byte[21];
			rows[20] = new byte[21];
			player.placeAt(15, 15, 16);
			// Both colours are written unchanged into framePixels, so they must carry their alpha
			// byte.
			ceilingColor = -16758446;
			floorColor = -11908782;
			enemies[0].spawn(5, 5, 6);
			enemies[1].spawn(10, 9, 1);
			enemies[2].spawn(15, 5, 0);
			enemies[3].spawn(11, 15, 7);
			enemies[4].spawn(7, 11, 7);
			enemies[5].spawn(11, 10, 7);
			enemies[6].spawn(7, 9, 7);
			enemies[7].spawn(13, 9, 7);
			enemies[8].spawn(12, 6, 7);
			enemies[9].spawn(5, 6, 7);
			break;
		case 1:
			map = rows = new byte[21][];
			rows[0] = new byte[21];
			rows[1] = new byte[21];
			rows[2] = new byte[21];
			rows[3] = new byte[21];
			row = new byte[21];
			row[4] = 53;
			row[5] = 53;
			row[6] = 53;
			row[7] = 53;
			row[8] = 53;
			row[9] = 53;
			row[10] = 53;
			row[11] = 53;
			row[12] = 53;
			row[13] = 53;
			row[14] = 53;
			row[15] = 53;
			row[16] = 53;
			rows[4] = row;
			row = new byte[21];
			row[4] = 53;
			row[5] = 3;
			row[6] = 2;
			row[7] = 53;
			row[8] = 3;
			row[9] = 2;
			row[10] = 53;
			row[11] = 3;
			row[12] = 2;
			row[13] = 4;
			row[14] = 2;
			row[15] = 2;
			row[16] = 53;
			rows[5] = row;
			row = new byte[21];
			row[4] = 53;
			row[5] = 1;
			row[7] = 53;
			row[8] = 1;
			row[10] = 53;
			row[11] = 1;
			row[13] = 53;
			row[14] = 1;
			row[16] = 53;
			rows[6] = row;
			row = new byte[21];
			row[4] = 53;
			row[5] = 1;
			row[7] = 4;
			row[9] = 53;
			row[10] = 53;
			row[11] = 1;
			row[13] = 53;
			row[14] = 1;
			row[16] = 53;
			rows[7] = row;
			row = new byte[21];
			row[4] = 53;
			row[5] = 1;
			row[6] = 53;
			row[7] = 53;
			row[8] = 5;
			row[9] = 2;
			row[10] = 2;
			row[11] = 53;
			row[12] = 5;
			row[13] = 53;
			row[14] = 53;
			row[15] = 53;
			row[16] = 53;
			rows[8] = row;
			row = new byte[21];
			row[4] = 53;
			row[5] = 1;
			row[6] = 53;
			row[7] = 3;
			row[11] = 53;
			row[12] = 1;
			row[13] = 2;
			row[14] = 2;
			row[15] = 2;
			row[16] = 53;
			rows[9] = row;
			row = new byte[21];
			row[4] = 53;
			row[5] = 53;
			row[6] = 53;
			row[7] = 5;
			row[8] = 53;
			row[9] = 5;
			row[10] = 53;
			row[11] = 53;
			row[12] = 53;
			row[13] = 53;
			row[14] = 1;
			row[16] = 53;
			rows[10] = row;
			row = new byte[21];
			row[4] = 53;
			row[5] = 3;
			row[6] = 2;
			row[8] = 53;
			row[9] = 1;
			row[10] = 2;
			row[11] = 2;
			row[12] = 2;
			row[13] = 4;
			row[16] = 53;
			rows[11] = row;
			row = new byte[21];
			row[4] = 53;
			row[5] = 1;
			row[8] = 53;
			row[9] = 1;
			row[13] = 53;
			row[14] = 53;
			row[15] = 53;
			row[16] = 53;
			rows[12] = row;
			row = new byte[21];
			row[4] = 53;
			row[5] = 53;
			row[6] = 5;
			row[7] = 53;
			row[8] = 53;
			row[9] = 5;
			row[10] = 53;
			row[11] = 53;
			row[12] = 5;
			row[13] = 53;
			row[14] = 3;
			row[15] = 2;
			row[16] = 53;
			rows[13] = row;
			row = new byte[21];
			row[4] = 53;
			row[5] = 3;
			row[7] = 4;
			row[8] = 2;
			row[10] = 53;
			row[11] = 3;
			row[13] = 4;
			row[16] = 53;
			rows[14] = row;
			row = new byte[21];
			row[4] = 53;
			row[5] = 1;
			row[7] = 53;
			row[8] = 1;
			row[10] = 53;
			row[11] = 1;
			row[13] = 53;
			row[14] = 1;
			row[16] = 53;
			rows[15] = row;
			row = new byte[21];
			row[4] = 53;
			row[5] = 53;
			row[6] = 53;
			row[7] = 53;
			row[8] = 53;
			row[9] = 53;
			row[10] = 53;
			row[11] = 53;
			row[12] = 53;
			row[13] = 53;
			row[14] = 53;
			row[15] = 53;
			row[16] = 53;
			rows[16] = row;
			rows[17] = new byte[21];
			rows[18] = new byte[21];
			rows[19] = new byte[21];
			rows[20] = new byte[21];
			player.placeAt(5, 15, 16);
			ceilingColor = -11908782;
			floorColor = -11927552;
			enemies[0].spawn(15, 5, 6);
			enemies[1].spawn(10, 8, 0);
			enemies[2].spawn(15, 9, 0);
			enemies[3].spawn(12, 15, 8);
			enemies[4].spawn(15, 15, 8);
			enemies[5].spawn(10, 11, 8);
			enemies[6].spawn(10, 9, 8);
			enemies[7].spawn(13, 9, 8);
			enemies[8].spawn(5, 6, 8);
			enemies[9].spawn(11, 5, 8);
			break;
		case 2:
			map = rows = new byte[22][];
			rows[0] = new byte[22];
			rows[1] = new byte[22];
			rows[2] = new byte[22];
			rows[3] = new byte[22];
			row = new byte[22];
			row[4] = 53;
			row[5] = 53;
			row[6] = 53;
			row[7] = 53;
			row[8] = 53;
			row[9] = 53;
			row[10] = 53;
			row[11] = 53;
			row[12] = 53;
			row[13] = 53;
			row[14] = 53;
			row[15] = 53;
			row[16] = 53;
			row[17] = 53;
			rows[4] = row;
			row = new byte[22];
			row[4] = 53;
			row[5] = 3;
			row[6] = 2;
			row[7] = 53;
			row[8] = 3;
			row[9] = 2;
			row[10] = 2;
			row[11] = 53;
			row[12] = 3;
			row[13] = 2;
			row[14] = 53;
			row[15] = 3;
			row[16] = 2;
			row[17] = 53;
			rows[5] = row;
			row = new byte[22];
			row[4] = 53;
			row[5] = 1;
			row[7] = 4;
			row[11] = 4;
			row[14] = 4;
			row[17] = 53;
			rows[6] = row;
			row = new byte[22];
			row[4] = 53;
			row[5] = 53;
			row[6] = 5;
			row[7] = 53;
			row[8] = 53;
			row[9] = 53;
			row[10] = 53;
			row[11] = 53;
			row[12] = 1;
			row[14] = 53;
			row[15] = 5;
			row[16] = 53;
			row[17] = 53;
			rows[7] = row;
			row = new byte[22];
			row[4] = 53;
			row[5] = 3;
			row[7] = 2;
			row[8] = 4;
			row[9] = 2;
			row[10] = 2;
			row[11] = 53;
			row[12] = 53;
			row[13] = 5;
			row[14] = 53;
			row[15] = 1;
			row[16] = 2;
			row[17] = 53;
			rows[8] = row;
			row = new byte[22];
			row[4] = 53;
			row[5] = 1;
			row[8] = 53;
			row[9] = 1;
			row[11] = 53;
			row[12] = 3;
			row[14] = 53;
			row[15] = 1;
			row[17] = 53;
			rows[9] = row;
			row = new byte[22];
			row[4] = 53;
			row[5] = 53;
			row[6] = 53;
			row[7] = 53;
			row[8] = 53;
			row[9] = 5;
			row[10] = 53;
			row[11] = 53;
			row[12] = 1;
			row[14] = 53;
			row[15] = 1;
			row[17] = 53;
			rows[10] = row;
			row = new byte[22];
			row[4] = 53;
			row[5] = 3;
			row[6] = 2;
			row[7] = 53;
			row[8] = 3;
			row[10] = 53;
			row[11] = 53;
			row[12] = 5;
			row[13] = 53;
			row[14] = 53;
			row[15] = 53;
			row[16] = 53;
			row[17] = 53;
			rows[11] = row;
			row = new byte[22];
			row[4] = 53;
			row[5] = 1;
			row[7] = 53;
			row[8] = 1;
			row[10] = 53;
			row[11] = 3;
			row[13] = 2;
			row[14] = 53;
			row[15] = 3;
			row[16] = 2;
			row[17] = 53;
			rows[12] = row;
			row = new byte[22];
			row[4] = 53;
			row[5] = 1;
			row[7] = 53;
			row[8] = 5;
			row[9] = 53;
			row[10] = 53;
			row[11] = 1;
			row[14] = 4;
			row[17] = 53;
			rows[13] = row;
			row = new byte[22];
			row[4] = 53;
			row[5] = 53;
			row[6] = 5;
			row[7] = 53;
			row[8] = 1;
			row[9] = 2;
			row[10] = 53;
			row[11] = 53;
			row[12] = 53;
			row[13] = 53;
			row[14] = 53;
			row[15] = 5;
			row[16] = 53;
			row[17] = 53;
			rows[14] = row;
			row = new byte[22];
			row[4] = 53;
			row[5] = 3;
			row[7] = 4;
			row[10] = 4;
			row[11] = 2;
			row[12] = 2;
			row[13] = 2;
			row[14] = 4;
			row[16] = 2;
			row[17] = 53;
			rows[15] = row;
			row = new byte[22];
			row[4] = 53;
			row[5] = 1;
			row[7] = 53;
			row[8] = 1;
			row[10] = 53;
			row[11] = 1;
			row[14] = 53;
			row[15] = 1;
			row[17] = 53;
			rows[16] = row;
			row = new byte[22];
			row[4] = 53;
			row[5] = 53;
			row[6] = 53;
			row[7] = 53;
			row[8] = 53;
			row[9] = 53;
			row[10] = 53;
			row[11] = 53;
			row[12] = 53;
			row[13] = 53;
			row[14] = 53;
			row[15] = 53;
			row[16] = 53;
			row[17] = 53;
			rows[17] = row;
			rows[18] = new byte[22];
			rows[19] = new byte[22];
			rows[20] = new byte[22];
			rows[21] = new byte[22];
			player.placeAt(5, 5, 0);
			ceilingColor = -83;
			floorColor = -7068672;
			enemies[0].spawn(16, 16, 6);
			enemies[1].spawn(5, 11, 0);
			enemies[2].spawn(16, 10, 0);
			enemies[3].spawn(13, 16, 9);
			enemies[4].spawn(5, 13, 9);
			enemies[5].spawn(9, 9, 9);
			enemies[6].spawn(11, 13, 9);
			enemies[7].spawn(12, 7, 9);
			enemies[8].spawn(16, 12, 9);
			enemies[9].spawn(16, 8, 9);
			break;
		case 3:
			map = rows = new byte[22][];
			rows[0] = new byte[22];
			rows[1] = new byte[22];
			rows[2] = new byte[22];
			rows[3] = new byte[22];
			row = new byte[22];
			row[4] = 53;
			row[5] = 53;
			row[6] = 53;
			row[7] = 53;
			row[8] = 53;
			row[9] = 53;
			row[10] = 53;
			row[11] = 53;
			row[12] = 53;
			row[13] = 53;
			row[14] = 53;
			row[15] = 53;
			row[16] = 53;
			row[17] = 53;
			rows[4] = row;
			row = new byte[22];
			row[4] = 53;
			row[5] = 3;
			row[6] = 2;
			row[7] = 2;
			row[8] = 2;
			row[9] = 53;
			row[10] = 3;
			row[11] = 2;
			row[12] = 53;
			row[13] = 3;
			row[14] = 2;
			row[15] = 2;
			row[16] = 2;
			row[17] = 53;
			rows[5] = row;
			row = new byte[22];
			row[4] = 53;
			row[5] = 1;
			row[7] = 53;
			row[8] = 1;
			row[9] = 53;
			row[10] = 1;
			row[12] = 53;
			row[13] = 1;
			row[14] = 53;
			row[15] = 1;
			row[17] = 53;
			rows[6] = row;
			row = new byte[22];
			row[4] = 53;
			row[5] = 1;
			row[6] = 53;
			row[7] = 3;
			row[9] = 4;
			row[12] = 4;
			row[14] = 2;
			row[15] = 53;
			row[16] = 1;
			row[17] = 53;
			rows[7] = row;
			row = new byte[22];
			row[4] = 53;
			row[5] = 1;
			row[6] = 2;
			row[8] = 53;
			row[9] = 53;
			row[10] = 1;
			row[12] = 53;
			row[13] = 53;
			row[14] = 1;
			row[15] = 2;
			row[17] = 53;
			rows[8] = row;
			row = new byte[22];
			row[4] = 53;
			row[5] = 53;
			row[6] = 53;
			row[7] = 5;
			row[8] = 53;
			row[9] = 3;
			row[10] = 53;
			row[11] = 5;
			row[12] = 2;
			row[13] = 53;
			row[14] = 5;
			row[15] = 53;
			row[16] = 53;
			row[17] = 53;
			rows[9] = row;
			row = new byte[22];
			row[4] = 53;
			row[5] = 3;
			row[6] = 2;
			row[8] = 4;
			row[10] = 2;
			row[13] = 53;
			row[14] = 1;
			row[15] = 2;
			row[16] = 2;
			row[17] = 53;
			rows[10] = row;
			row = new byte[22];
			row[4] = 53;
			row[5] = 1;
			row[8] = 53;
			row[9] = 1;
			row[13] = 4;
			row[17] = 53;
			rows[11] = row;
			row = new byte[22];
			row[4] = 53;
			row[5] = 53;
			row[6] = 53;
			row[7] = 5;
			row[8] = 53;
			row[9] = 1;
			row[10] = 53;
			row[11] = 5;
			row[12] = 53;
			row[13] = 1;
			row[15] = 53;
			row[16] = 53;
			row[17] = 53;
			rows[12] = row;
			row = new byte[22];
			row[4] = 53;
			row[5] = 3;
			row[6] = 2;
			row[8] = 53;
			row[9] = 53;
			row[10] = 3;
			row[12] = 53;
			row[13] = 53;
			row[14] = 5;
			row[15] = 2;
			row[16] = 2;
			row[17] = 53;
			rows[13] = row;
			row = new byte[22];
			row[4] = 53;
			row[5] = 1;
			row[6] = 53;
			row[7] = 1;
			row[8] = 2;
			row[9] = 4;
			row[12] = 4;
			row[13] = 2;
			row[15] = 53;
			row[16] = 1;
			row[17] = 53;
			rows[14] = row;
			row = new byte[22];
			row[4] = 53;
			row[5] = 1;
			row[6] = 2;
			row[7] = 53;
			row[8] = 1;
			row[9] = 53;
			row[10] = 1;
			row[12] = 53;
			row[13] = 1;
			row[14] = 53;
			row[15] = 3;
			row[17] = 53;
			rows[15] = row;
			row = new byte[22];
			row[4] = 53;
			row[5] = 1;
			row[7] = 2;
			row[9] = 53;
			row[10] = 1;
			row[12] = 53;
			row[13] = 1;
			row[14] = 2;
			row[17] = 53;
			rows[16] = row;
			row = new byte[22];
			row[4] = 53;
			row[5] = 53;
			row[6] = 53;
			row[7] = 53;
			row[8] = 53;
			row[9] = 53;
			row[10] = 53;
			row[11] = 53;
			row[12] = 53;
			row[13] = 53;
			row[14] = 53;
			row[15] = 53;
			row[16] = 53;
			row[17] = 53;
			rows[17] = row;
			rows[18] = new byte[22];
			rows[19] = new byte[22];
			rows[20] = new byte[22];
			rows[21] = new byte[22];
			player.placeAt(15, 6, 8);
			ceilingColor = -4868691;
			floorColor = -4858113;
			enemies[0].spawn(6, 15, 6);
			enemies[1].spawn(5, 16, 5);
			enemies[2].spawn(10, 5, 10);
			enemies[3].spawn(11, 16, 10);
			enemies[4].spawn(15, 15, 0);
			enemies[5].spawn(10, 11, 10);
			enemies[6].spawn(16, 11, 10);
			enemies[7].spawn(5, 10, 10);
			enemies[8].spawn(6, 6, 0);
			enemies[9].spawn(14, 7, 10);
			break;
		case 4:
			map = rows = new byte[23][];
			rows[0] = new byte[23];
			rows[1] = new byte[23];
			rows[2] = new byte[23];
			rows[3] = new byte[23];
			row = new byte[23];
			row[4] = 53;
			row[5] = 53;
			row[6] = 53;
			row[7] = 53;
			row[8] = 53;
			row[9] = 53;
			row[10] = 53;
			row[11] = 53;
			row[12] = 53;
			row[13] = 53;
			row[14] = 53;
			row[15] = 53;
			row[16] = 53;
			row[17] = 53;
			row[18] = 53;
			rows[4] = row;
			row = new byte[23];
			row[4] = 53;
			row[5] = 3;
			row[6] = 2;
			row[7] = 2;
			row[8] = 2;
			row[9] = 53;
			row[10] = 3;
			row[11] = 2;
			row[12] = 2;
			row[13] = 2;
			row[14] = 4;
			row[15] = 2;
			row[16] = 2;
			row[17] = 2;
			row[18] = 53;
			rows[5] = row;
			row = new byte[23];
			row[4] = 53;
			row[5] = 1;
			row[7] = 53;
			row[8] = 5;
			row[9] = 53;
			row[10] = 5;
			row[11] = 53;
			row[12] = 1;
			row[14] = 53;
			row[15] = 53;
			row[16] = 5;
			row[17] = 53;
			row[18] = 53;
			rows[6] = row;
			row = new byte[23];
			row[4] = 53;
			row[5] = 5;
			row[6] = 53;
			row[7] = 53;
			row[8] = 1;
			row[9] = 2;
			row[11] = 53;
			row[12] = 53;
			row[13] = 53;
			row[14] = 3;
			row[15] = 53;
			row[16] = 1;
			row[17] = 2;
			row[18] = 53;
			rows[7] = row;
			row = new byte[23];
			row[4] = 53;
			row[5] = 1;
			row[6] = 2;
			row[7] = 4;
			row[11] = 2;
			row[12] = 4;
			row[13] = 2;
			row[15] = 53;
			row[16] = 1;
			row[18] = 53;
			rows[8] = row;
			row = new byte[23];
			row[4] = 53;
			row[5] = 1;
			row[7] = 53;
			row[8] = 53;
			row[9] = 53;
			row[10] = 53;
			row[11] = 53;
			row[12] = 1;
			row[15] = 53;
			row[16] = 53;
			row[17] = 53;
			row[18] = 53;
			rows[9] = row;
			row = new byte[23];
			row[4] = 53;
			row[5] = 1;
			row[7] = 53;
			row[8] = 3;
			row[9] = 2;
			row[10] = 2;
			row[11] = 53;
			row[12] = 1;
			row[15] = 4;
			row[16] = 2;
			row[17] = 2;
			row[18] = 53;
			rows[10] = row;
			row = new byte[23];
			row[4] = 53;
			row[5] = 1;
			row[7] = 4;
			row[11] = 4;
			row[14] = 53;
			row[15] = 1;
			row[18] = 53;
			rows[11] = row;
			row = new byte[23];
			row[4] = 53;
			row[5] = 53;
			row[6] = 53;
			row[7] = 53;
			row[8] = 53;
			row[9] = 1;
			row[11] = 53;
			row[12] = 53;
			row[13] = 53;
			row[14] = 53;
			row[15] = 1;
			row[18] = 53;
			rows[12] = row;
			row = new byte[23];
			row[4] = 53;
			row[5] = 3;
			row[6] = 2;
			row[7] = 2;
			row[8] = 4;
			row[11] = 53;
			row[12] = 3;
			row[13] = 2;
			row[14] = 53;
			row[15] = 5;
			row[16] = 53;
			row[17] = 53;
			row[18] = 53;
			rows[13] = row;
			row = new byte[23];
			row[4] = 53;
			row[5] = 1;
			row[8] = 53;
			row[9] = 53;
			row[10] = 5;
			row[11] = 53;
			row[12] = 53;
			row[14] = 53;
			row[15] = 1;
			row[16] = 2;
			row[17] = 2;
			row[18] = 53;
			rows[14] = row;
			row = new byte[23];
			row[4] = 53;
			row[5] = 1;
			row[8] = 4;
			row[9] = 2;
			row[11] = 2;
			row[12] = 4;
			row[14] = 4;
			row[18] = 53;
			rows[15] = row;
			row = new byte[23];
			row[4] = 53;
			row[5] = 1;
			row[8] = 53;
			row[9] = 1;
			row[12] = 53;
			row[13] = 53;
			row[14] = 1;
			row[18] = 53;
			rows[16] = row;
			row = new byte[23];
			row[4] = 53;
			row[5] = 1;
			row[8] = 53;
			row[9] = 1;
			row[12] = 2;
			row[13] = 53;
			row[14] = 1;
			row[18] = 53;
			rows[17] = row;
			row = new byte[23];
			row[4] = 53;
			row[5] = 53;
			row[6] = 53;
			row[7] = 53;
			row[8] = 53;
			row[9] = 53;
			row[10] = 53;
			row[11] = 53;
			row[12] = 53;
			row[13] = 53;
			row[14] = 53;
			row[15] = 53;
			row[16] = 53;
			row[17] = 53;
			row[18] = 53;
			rows[18] = row;
			rows[19] = new byte[23];
			rows[20] = new byte[23];
			rows[21] = new byte[23];
			rows[22] = new byte[23];
			player.placeAt(5, 17, 16);
			ceilingColor = -2171987;
			floorColor = -16758446;
			enemies[0].spawn(17, 8, 6);
			enemies[1].spawn(17, 11, 0);
			enemies[2].spawn(6, 6, 0);
			enemies[3].spawn(6, 9, 11);
			enemies[4].spawn(8, 10, 11);
			enemies[5].spawn(9, 7, 11);
			enemies[6].spawn(12, 17, 11);
			enemies[7].spawn(12, 9, 11);
			enemies[8].spawn(12, 6, 11);
			enemies[9].spawn(17, 17, 11);
		}

	}

	/**
	 * Moves on after a stage is cleared. Only a first clear raises maxStage and adds moneyEarned
	 * to money; a replay zeroes moneyEarned, so the summary shows 0. Example: maxStage 1 with
	 * stage 1 cleared gives stage 2, maxStage 2 and money plus the earnings. After the fifth stage
	 * it requests state 7 and restarts at stage 0 with all stages open; otherwise it requests the
	 * summary, state 12. The detector lasts one stage, and progress is saved in both cases.
	 */
	public static final void advanceStage() {
		++stage;
		if (stage > maxStage) {
			++maxStage;
			money += moneyEarned;
		} else {
			moneyEarned = 0;
		}

		if (stage >= 5) {
			requestState((byte) 7);
			stage = 0;
			maxStage = 4;
		} else {
			requestState((byte) 12);
		}

		hasDetector = false;
		saveProgress();
	}

	/**
	 * Inserts '|' breaks so that no line is wider than maxWidth pixels in font. Breaks already in
	 * the text are kept, and a final '|' is added. Widths are summed character by character, so a
	 * break can fall inside a word. Example: with 12-pixel characters and maxWidth 168, fourteen
	 * characters fit (168) and the fifteenth starts a new line.
	 */
	public static final String wrapText(String text, Font font, int maxWidth) {
		StringBuffer buffer = new StringBuffer(text).append('|');
		int lineWidth = 0;
		for (int index = 0; index < buffer.length(); ++index) {
			char ch;
			if ((ch = buffer.charAt(index)) == '|') {
				lineWidth = 0;
			} else {
				if ((lineWidth += font.charWidth(ch)) <= maxWidth) {
					continue;
				}

				// 超出宽度时在此字符前插入换行符，该字符在下一轮重新计算
				buffer.insert(index, '|');
				lineWidth = 0;
			}
		}

		return buffer.toString();
	}

	/**
	 * Counts '|' characters. On wrapText output, which ends with '|', this equals the number of
	 * lines, blank lines included.
	 */
	public static final int countLines(String str) {
		int lines = 0;

		for (int i = 0; i < str.length(); ++i) {
			if (str.charAt(i) == '|') {
				++lines;
			}
		}

		return lines;
	}

	/**
	 * Draws each '|'-separated line at startX, moving down rowHeight per line, and returns the y
	 * below the last row. An empty line is not drawn but still takes a row, so '||' gives a blank
	 * line. A line is drawn only if its y lies between minY and maxY - rowHeight, which lets
	 * callers scroll text through a window. The returned y tells the caller whether lines remain
	 * below that window.
	 */
	public static final int drawTextLines(Graphics g, String str, int startX, int startY, int minY, int maxY, int rowHeight) {
		int index = 0;
		int lineStart = 0;
		int lineEnd = 0;
		int length = str.length();

		while (index <= length) {
			char ch;
			// A '|' is assumed past the end, so a last line without a separator still ends. On
			// wrapText output, the trailing '|' and this assumed one add an empty row. Example:
			// "ab|" draws ab and returns startY + 2 × rowHeight.
			if (index != length) {
				ch = str.charAt(index);
			} else {
				ch = '|';
			}

			if (ch == '|') {
				lineStart = lineEnd;
				lineEnd = index;
			}

			if (lineStart != lineEnd) {
				// Every line after the first starts at its separator, hence lineStart + 1 in the
				// substring. A gap of 1 means two separators in a row.
				if (lineEnd - lineStart != 1 && startY >= minY && startY <= maxY - rowHeight) {
					g.drawString(str.substring(lineStart == 0 ? 0 : lineStart + 1, lineEnd), startX, startY, 0);
				}

				startY += rowHeight;
				++index;
				lineStart = lineEnd;
				continue;
			}

			++index;
		}

		return startY;
	}

	/**
	 * Walks the lines the same way as drawTextLines, but centres each line on x 88 and has no
	 * vertical window. It returns the y below the last row.
	 */
	public static final int drawCenteredLines(Graphics g, String str, int startY, int rowHeight) {
		int index = 0;
		int lineStart = 0;
		int lineEnd = 0;
		int length = str.length();

		while (index <= length) {
			char ch;
			if (index != length) {
				ch = str.charAt(index);
			} else {
				ch = '|';
			}

			if (ch == '|') {
				lineStart = lineEnd;
				lineEnd = index;
			}

			if (lineStart != lineEnd) {
				if (lineEnd - lineStart != 1) {
					g.drawString(str.substring(lineStart == 0 ? 0 : lineStart + 1, lineEnd), 88, startY, Graphics.TOP | Graphics.HCENTER);
				}

				startY += rowHeight;
				++index;
				lineStart = lineEnd;
				continue;
			}

			++index;
		}

		return startY;
	}

	/**
	 * Keeps text readable on any background: it draws the text in bgColor at four one-pixel
	 * offsets, then once in fgColor on top. fgColor stays set afterwards.
	 */
	public static final void drawOutlinedText(Graphics g, String str, int x, int y, int anchor, int bgColor, int fgColor) {
		g.setColor(bgColor);
		g.drawString(str, x - 1, y, anchor);
		g.drawString(str, x + 1, y, anchor);
		g.drawString(str, x, y - 1, anchor);
		g.drawString(str, x, y + 1, anchor);
		g.setColor(fgColor);
		g.drawString(str, x, y, anchor);
	}

	/**
	 * Draws a filled six-line triangle with its tip at (x, y). Direction 0 widens downward so it
	 * points up, 1 points down, 2 points left and 3 points right. When the two colours differ, a
	 * four-line triangle in innerColor is drawn one pixel inside it. Any other direction draws
	 * nothing.
	 */
	public static final void drawArrow(Graphics g, int x, int y, int direction, int outerColor, int innerColor) {
		g.setColor(outerColor);
		int i;
		switch (direction) {
		case 0:
			for (i = 0; i < 6; ++i) {
				g.drawLine(x - i, y + i, x + i, y + i);
			}

			if (outerColor != innerColor) {
				g.setColor(innerColor);

				for (i = 0; i < 4; ++i) {
					g.drawLine(x - i, y + 1 + i, x + i, y + 1 + i);
				}

				return;
			}
			break;
		case 1:
			for (i = 0; i < 6; ++i) {
				g.drawLine(x - i, y - i, x + i, y - i);
			}

			if (outerColor != innerColor) {
				g.setColor(innerColor);

				for (i = 0; i < 4; ++i) {
					g.drawLine(x - i, y - 1 - i, x + i, y - 1 - i);
				}

				return;
			}
			break;
		case 2:
			for (i = 0; i < 6; ++i) {
				g.drawLine(x + i, y - i, x + i, y + i);
			}

			if (outerColor != innerColor) {
				g.setColor(innerColor);

				for (i = 0; i < 4; ++i) {
					g.drawLine(x + 1 + i, y - i, x + 1 + i, y + i);
				}

				return;
			}
			break;
		case 3:
			for (i = 0; i < 6; ++i) {
				g.drawLine(x - i, y - i, x - i, y + i);
			}

			if (outerColor != innerColor) {
				g.setColor(innerColor);

				for (i = 0; i < 4; ++i) {
					g.drawLine(x - 1 - i, y - i, x - 1 - i, y + i);
				}
			}
		}

	}

	/**
	 * Each flag draws a marker from softkeyImage inside an 11×6 clip in the bottom-left or
	 * bottom-right corner. The clip is left set, so callers reset it before drawing elsewhere.
	 */
	public static final void drawSoftKeys(Graphics g, boolean leftKey, boolean rightKey) {
		if (leftKey) {
			g.setClip(0, 202, 11, 6);
			g.drawImage(softkeyImage, 0, 196, Graphics.TOP | Graphics.LEFT);
		}

		if (rightKey) {
			g.setClip(165, 202, 11, 6);
			g.drawImage(softkeyImage, 165, 202, Graphics.TOP | Graphics.LEFT);
		}

	}

	/**
	 * Returns the nearest owned weapon index below index (direction true) or above it (false). If
	 * none is found, the starting index comes back; at the ends it returns 0 or 4 without checking
	 * ownership. Example: with weapons 0 and 2 owned, searching up from 2 finds nothing and gives
	 * 2, while searching down skips 1 and gives 0.
	 */
	public static final int findSelectable(int index, boolean direction) {
		int i;
		int start;
		if (direction) {
			if ((start = index - 1) < 0) {
				return 0;
			}

			for (i = start; i >= 0; --i) {
				if (weaponOwned[i]) {
					return i;
				}
			}
		} else {
			if ((start = index + 1) > 4) {
				return 4;
			}

			for (i = start; i <= 4; ++i) {
				if (weaponOwned[i]) {
					return i;
				}
			}
		}

		return index;
	}

	/**
	 * Returns a value from min to max - 1. The remainder of a random int by n = max - min lies
	 * between -(n - 1) and n - 1, and flipping the sign of negative results folds it into 0 to n -
	 * 1. Example: (0, 5) gives 0 to 4. Equal bounds divide by zero.
	 */
	public static final int randomRange(int min, int max) {
		int offset;
		if ((offset = random.nextInt() % (max - min)) < 0) {
			offset = -offset;
		}

		return offset + min;
	}

	/**
	 * Ends the run loop after its current frame, after which the loop calls alert.exitApp. The
	 * sound players are stopped and released right away.
	 */
	public static final void quit() {
		running = false;
		stopSounds();
		releaseSounds();
	}

	/**
	 * Each frame latches input, runs the state update (which also repaints), takes the input mask
	 * and counts frames. It then waits until at least 50 ms have passed since the frame began.
	 */
	public final void run() {
		while (running) {
			frameStartMillis = System.currentTimeMillis();
			latchKeys();
			updateState();
			pollInput();
			if (lastSecond < frameStartMillis / 1000L) {
				lastSecond = frameStartMillis / 1000L;
				fps = 1;
			} else {
				++fps;
			}

			++frameCount;

			// Always sleeps at least once, so even a frame that already took more than 50 ms
			// yields for a moment before the clock check ends the wait.
			do {
				try {
					Thread.sleep(1L);
				} catch (Exception e) {
				}
			} while (System.currentTimeMillis() - frameStartMillis < 50L);
		}

		alert.exitApp();
	}

	/**
	 * Only records the target. The switch happens at the start of the next updateState, so any
	 * code after this call in the same update still runs in the old state.
	 */
	public static final void requestState(byte newState) {
		nextState = newState;
	}

	/**
	 * Calls the entry method of the current state, which loads that screen's images and sets its
	 * scratch fields. State 9 and unknown values do nothing.
	 */
	public final void enterState() {
		switch (state) {
		case 0:
			enterSplash();
			return;
		case 1:
			enterTitle();
			return;
		case 2:
			enterHelp();
			return;
		case 3:
			enterOptions();
			return;
		case 4:
			enterCredits();
			return;
		case 5:
			enterLevelSelect();
			return;
		case 6:
			enterGameplay();
			return;
		case 7:
			enterResults();
			return;
		case 8:
			enterLoading();
			return;
		case 9:
		default:
			break;
		case 10:
			enterGameOver();
			return;
		case 11:
			enterShop();
			return;
		case 12:
			enterSummary();
			return;
		case 13:
			enterLoadout();
		}

	}

	/**
	 * Calls the exit method of the state being left, which drops its images. State 6 uses
	 * unloadLevel, which also frees the frame buffers.
	 */
	public final void exitState() {
		switch (state) {
		case 0:
			exitSplash();
			return;
		case 1:
			exitTitle();
			return;
		case 2:
			exitHelp();
			return;
		case 3:
			exitOptions();
			return;
		case 4:
			exitCredits();
			return;
		case 5:
			exitLevelSelect();
			return;
		case 6:
			unloadLevel();
			return;
		case 7:
			exitResults();
			return;
		case 8:
			exitLoading();
			return;
		case 9:
		default:
			break;
		case 10:
			exitGameOver();
			return;
		case 11:
			exitShop();
			return;
		case 12:
			exitSummary();
			return;
		case 13:
			exitLoadout();
		}

	}

	/**
	 * Runs one frame while not paused. When a new state was requested, it exits the old one,
	 * enters the new one and clears input, with transitioning blocking paint throughout. It then
	 * runs the state's update method and repaints synchronously through serviceRepaints, so
	 * painting is done before run checks the frame time.
	 */
	public final void updateState() {
		if (!paused) {
			if (nextState != state) {
				transitioning = true;
				exitState();
				state = nextState;
				enterState();
				// Input from before the switch is dropped, so the press that caused the switch
				// does not also act on the new screen.
				resetInput();
				transitioning = false;
			}

			switch (state) {
			case 0:
				updateSplash();
				break;
			case 1:
				updateTitle();
				break;
			case 2:
				updateHelp();
				break;
			case 3:
				updateOptions();
				break;
			case 4:
				updateCredits();
				break;
			case 5:
				updateLevelSelect();
				break;
			case 6:
				updateGameplay();
				break;
			case 7:
				updateResults();
				break;
			case 8:
				updateLoading();
				break;
			case 9:
			default:
				break;
			case 10:
				updateGameOver();
				break;
			case 11:
				updateShop();
				break;
			case 12:
				updateSummary();
				break;
			case 13:
				updateLoadout();
			}

			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Draws the current state's screen unless a transition is in progress, taking a new
	 * DirectGraphics from this Graphics each time.
	 */
	public final void paint(Graphics g) {
		if (!transitioning) {
			directGraphics = DirectUtils.getDirectGraphics(g);
			switch (state) {
			case 0:
				drawSplash(g);
				break;
			case 1:
				drawTitle(g);
				break;
			case 2:
				drawHelp(g);
				break;
			case 3:
				drawOptions(g);
				break;
			case 4:
				drawCredits(g);
				break;
			case 5:
				drawLevelSelect(g);
				break;
			case 6:
				drawGameplay(g);
				break;
			case 7:
				drawResults(g);
				break;
			case 8:
				drawLoading(g);
				break;
			case 9:
			default:
				break;
			case 10:
				drawGameOver(g);
				break;
			case 11:
				drawShop(g);
				break;
			case 12:
				drawSummary(g);
				break;
			case 13:
				drawLoadout(g);
			}

		}
	}

	/**
	 * Starts a 60-frame countdown in menuIndex for the logo images, wraps the story text at 168
	 * pixels and places the title at y 208 through animTick. After the two assignments cursor is
	 * 188, so the later scroll runs until menuIndex reaches -188.
	 */
	public static final void enterSplash() {
		String text = "您是美国加州某地下基因研究所的首席研究员。由于操作失误，实验气体泄漏，引起实验室生物发生变异。赶紧采取行动甩开纠缠不休的变异生物，杀出一条血路，逃出研究所。祝您好运！";
		menuIndex = 60;

		try {
			mainImage = Image.createImage("/cmcc.png");
		} catch (Exception e) {
		}

		messageScroll = 0;
		message = wrapText(text, font, 168);
		animTick = 208;
		cursor = 42 + countLines(message) * 17;
		cursor += 188 - cursor;
	}

	/**
	 * Drops every splash image except softkeyImage, which later screens keep using.
	 */
	public static final void exitSplash() {
		mainImage = null;
		titleImage = null;
		overlayImage = null;
		message = null;
	}

	public static final void updateSplash() {
		--menuIndex;
		if (menuIndex > 0) {
			if (menuIndex == 40) {
				try {
					mainImage = Image.createImage("/sp.png");
				} catch (Exception e) {
				}
			} else if (menuIndex == 20) {
				try {
					mainImage = Image.createImage("/in.png");
				} catch (Exception e) {
				}
			} else if (menuIndex == 1) {
				ResourceArchive.loadIndex("tommy.res");
				mainImage = ResourceArchive.buildImage(ResourceArchive.readResource("logo.png"));
				titleImage = ResourceArchive.buildImage(ResourceArchive.readResource("title.png"));
				overlayImage = ResourceArchive.buildImage(ResourceArchive.readResource("copyright.png"));
				softkeyImage = ResourceArchive.buildImage(ResourceArchive.readResource("softkey.png"));
			}
		} else if (menuIndex > -cursor) {
			--animTick;
			// Actions 10 and 5 skip the rest of the scroll.
			if (actionSnapshot == 10 || actionSnapshot == 5) {
				menuIndex = -cursor;
			}
		} else {
			requestState((byte) 1);
		}

	}

	/**
	 * Draws the current image centred on white. Once menuIndex is below 0 it adds the blinking
	 * prompt, hidden whenever animTick is a multiple of 3, plus the bottom overlay, the rising
	 * title and the story text 42 pixels below the title. Passing textY - 4 as the top limit hides
	 * lines that scroll up over the title.
	 */
	public static final void drawSplash(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setColor(16777215);
		g.fillRect(0, 0, 176, 208);
		if (mainImage != null) {
			// 176 - width >> 1 is read as (176 - width) >> 1, because shift binds more weakly than
			// minus, which centres the image.
			g.drawImage(mainImage, 176 - mainImage.getWidth() >> 1, 208 - mainImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
		}

		if (menuIndex < 0) {
			g.setFont(font);
			if (animTick % 3 != 0) {
				drawOutlinedText(g, "<按确认键开始>", 88, 5, Graphics.TOP | Graphics.HCENTER, 16777215, 16711680);
			}

			g.drawImage(overlayImage, 176 - overlayImage.getWidth() >> 1, 208 - overlayImage.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
			g.setColor(16777215);
			g.setClip(0, 0, 176, 208);
			g.drawImage(titleImage, 176 - titleImage.getWidth() >> 1, animTick, Graphics.TOP | Graphics.LEFT);
			int textY = animTick + 42;
			int clipTop = textY - 4;
			// 先画黑色阴影，再画白色文字
			g.setColor(0);
			drawTextLines(g, message, 5, textY + messageScroll + 1, clipTop, 208, 17);
			g.setColor(16777215);
			drawTextLines(g, message, 4, textY + messageScroll, clipTop, 208, 17);
		}
	}

	/**
	 * Returns false and leaves soundEnabled unchanged when the MAOPTION store has no records or
	 * the read throws. Otherwise a stored 1 turns sound on and any other value turns it off.
	 */
	public static final boolean loadSettings() {
		if (RecordStorage.recordCount("MAOPTION") <= 0) {
			return false;
		} else {
			try {
				int[] values = RecordStorage.readInts("MAOPTION", 1, 1);
				soundEnabled = values[0] == 1;
				return true;
			} catch (Exception e) {
				System.out.println("ERROR Save Settings!");
				return false;
			}
		}
	}
	// 加载标题画面
	public static final void enterTitle() {
		// Loads the title-screen images, resets the menu scratch fields, reads the sound setting
		// again and starts the intro music in slot 0. The two sound calls do nothing when the
		// setting is off.
		background = ResourceArchive.buildImage(ResourceArchive.readResource("bg.png"));
		selectEffect = ResourceArchive.buildImage(ResourceArchive.readResource("menueffect.png"));
		titleImage = ResourceArchive.buildImage(ResourceArchive.readResource("title.png"));
		overlayImage = ResourceArchive.buildImage(ResourceArchive.readResource("copyright.png"));
		menuIndex = 0;
		animTick = 0;
		cursor = 0;
		toggleOn = false;
		loadSettings();
		loadSound("intro.mid", 0);
		startSound(0);
	}

	/**
	 * Drops the title images and releases every sound player, so the music stops when another
	 * screen opens.
	 */
	public static final void exitTitle() {
		background = null;
		selectEffect = null;
		titleImage = null;
		overlayImage = null;
		releaseSounds();
		System.gc();
	}

	/**
	 * Two modes share the fields. With toggleOn false, up and down move menuIndex with wrap-around
	 * and confirm (action 10 or 5) acts on the entry: 0 asks before overwriting an existing save,
	 * or starts fresh when loading fails; 1 loads the save or starts fresh; 2, 3 and 4 open those
	 * states; 5 quits. In this mode cursor counts matched cheatCode keys. With toggleOn true,
	 * cursor is the no (0) or yes (1) choice of the overwrite prompt.
	 */
	public static final void updateTitle() {
		if (!toggleOn) {
			++animTick;
			if (animTick > 5) {
				animTick = 0;
			}

			if (actionSnapshot == 1) {
				--menuIndex;
				if (menuIndex < 0) {
					menuIndex = MenuText.mainMenuItems.length - 1;
				}
			} else if (actionSnapshot == 2) {
				++menuIndex;
				if (menuIndex > MenuText.mainMenuItems.length - 1) {
					menuIndex = 0;
				}
			} else if (actionSnapshot == 10 || actionSnapshot == 5) {
				if (menuIndex == 0) {
					if (loadProgress()) {
						toggleOn = true;
						cursor = 0;
					} else {
						resetProgress();
						requestState((byte) 5);
					}
				} else if (menuIndex == 1) {
					if (loadProgress()) {
						requestState((byte) 5);
					} else {
						resetProgress();
						requestState((byte) 5);
					}
				} else if (menuIndex == 2) {
					requestState((byte) 2);
				} else if (menuIndex == 3) {
					requestState((byte) 3);
				} else if (menuIndex == 4) {
					requestState((byte) 4);
				} else if (menuIndex == 5) {
					quit();
				}
			}

			// Compares one key per frame with cheatCode[cursor]. Any other key restarts the count,
			// while frames with no key leave it alone, so eight matching presses in a row set
			// cheatDetected.
			if (keySnapshot == cheatCode[cursor]) {
				++cursor;
				if (cursor == cheatCode.length) {
					System.out.println("cheat");
					cheatDetected = true;
					cursor = 0;
				}
			} else if (keySnapshot != 0) {
				cursor = 0;
			}
		} else if (actionSnapshot == 3) {
			cursor = 0;
		} else if (actionSnapshot == 4) {
			cursor = 1;
		} else if (actionSnapshot == 10 || actionSnapshot == 5) {
			if (cursor == 0) {
				toggleOn = false;
				cursor = 0;
			} else if (cursor == 1) {
				toggleOn = false;
				cursor = 0;
				// Yes deletes the saved progress, then starts over at stage 0 in the level select.
				RecordStorage.deleteStore("MutantAlert");
				resetProgress();
				requestState((byte) 5);
			}
		} else if (actionSnapshot == 11) {
			toggleOn = false;
			cursor = 0;
		}

	}

	public static final void drawTitle(Graphics g) {
		// 将画笔重置到屏幕起始位置并设置可绘制的区域 即整个手机屏幕
		g.setClip(0, 0, 176, 208);
		for (int i = 0; i <= 6; ++i) {
			for (int column = 0; column <= 5; ++column) {
				g.drawImage(background, column << 5, i << 5, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.drawImage(overlayImage, 176 - overlayImage.getWidth() >> 1, 208 - overlayImage.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
		g.drawImage(titleImage, 176 - titleImage.getWidth() >> 1, 20, Graphics.TOP | Graphics.LEFT);

		g.setColor(16777215);
		g.setFont(font);
		// Example: with six items, menuTop is 208 - 17 × 8 = 72.
		int menuTop = 208 - 17 * (MenuText.mainMenuItems.length + 2);
		for (int i = 0; i < MenuText.mainMenuItems.length; ++i) {
			if (menuIndex == i) {
				drawOutlinedText(g, MenuText.mainMenuItems[i], 88, menuTop + 17 * i, Graphics.TOP | Graphics.HCENTER, 16711680, 16777215);
				g.setClip(21 - animTick, menuTop + 17 * i, 37, 10);
				g.drawImage(selectEffect, 21 - animTick, menuTop + 17 * i, Graphics.TOP | Graphics.LEFT);
				g.setClip(118 + animTick, menuTop + 17 * i, 37, 10);
				g.drawImage(selectEffect, 118 + animTick - 37, menuTop + 17 * i, Graphics.TOP | Graphics.LEFT);
			} else {
				g.setClip(0, 0, 176, 208);
				drawOutlinedText(g, MenuText.mainMenuItems[i], 88, menuTop + 17 * i, Graphics.TOP | Graphics.HCENTER, 16777215, 16711680);
			}
		}

		if (toggleOn) {
			g.setClip(0, 0, 176, 208);
			g.setColor(0);
			g.fillRect(0, 78, 176, 51);
			g.setColor(16777215);
			drawCenteredLines(g, "新游戏将覆盖之前记录|仍然继续吗？", 78, 17);
			g.drawString("否", 58 - font.stringWidth("否"), 112, Graphics.TOP | Graphics.LEFT);
			g.drawString("是", 118, 112, Graphics.TOP | Graphics.LEFT);
			g.setColor(65280);
			int boxWidth = font.stringWidth("否") + 2;
			if (cursor == 0) {
				g.drawRect(58 - boxWidth, 111, boxWidth, font.getHeight());
			} else if (cursor == 1) {
				g.drawRect(116, 111, boxWidth, font.getHeight());
			}
		}

		drawSoftKeys(g, true, false);
	}

	/**
	 * Wraps the help text at 168 pixels and resets scrolling. menuIndex then cycles from 0 to 2 to
	 * bob the scroll arrows.
	 */
	public static final void enterHelp() {
		String text = "游戏简介:|您是美国加州某地下基因研究所的首席研究员。由于操作失误，实验气体泄漏，引起实验室生物发生变异。赶紧采取行动甩开纠缠不休的变异生物，杀出一条血路，逃出研究所。祝您好运！||操作方法:|数字键2或方向键上为向前移动|数字键8或方向键下为向后移动|数字键4或方向键左为左转视角|数字键6或方向键右为右转视角|数字键5或中间确认键为开枪|数字键1为视角不变水平向左移动|数字键3为视角不变水平向右移动|*号键和#号键为换枪的快捷键，也可使用右软键调出装备栏换枪|左软键为打开游戏菜单（继续游戏或回主菜单）|右软键为打开小地图或装备栏|每一关任务完成后可获得一定金钱奖励，在新的一关开始前有机会购买各种物品和装备|游戏进行时状态栏从左到右依次为视角指针，生命值，子弹数和防御值";
		background = ResourceArchive.buildImage(ResourceArchive.readResource("bg.png"));
		messageScroll = 0;
		message = wrapText(text, font, 168);
		menuIndex = 0;
	}

	public static final void exitHelp() {
		message = null;
		background = null;
	}

	/**
	 * Scrolls by one 17-pixel row only when the previous paint allowed it: messageScroll rises
	 * toward 0 to move up and falls to move down. Action 11 returns to the title.
	 */
	public static final void updateHelp() {
		++menuIndex;
		if (menuIndex > 2) {
			menuIndex = 0;
		}

		if (actionSnapshot == 1) {
			if (canScrollUp) {
				messageScroll += 17;
			}
		} else if (actionSnapshot == 2) {
			if (canScrollDown) {
				messageScroll -= 17;
			}
		} else if (actionSnapshot == 11) {
			requestState((byte) 1);
		}

	}

	/**
	 * Draws the text from y 25 + messageScroll inside y 21 to 198. A returned y of 198 or more
	 * means lines remain below, and a negative messageScroll means lines have scrolled off the
	 * top. These two tests set the flags that updateHelp reads.
	 */
	public static final void drawHelp(Graphics g) {
		g.setClip(0, 0, 176, 208);
		for (int row = 0; row <= 6; ++row) {
			for (int column = 0; column <= 5; ++column) {
				g.drawImage(background, column << 5, row << 5, Graphics.TOP | Graphics.LEFT);
			}
		}

		g.setColor(16777215);
		g.setFont(font);
		g.drawString(MenuText.mainMenuItems[2], 88, 2, Graphics.TOP | Graphics.HCENTER);
		if (drawTextLines(g, message, 4, 25 + messageScroll, 21, 198, 17) >= 198) {
			canScrollDown = true;
		} else {
			canScrollDown = false;
		}

		if (messageScroll < 0) {
			canScrollUp = true;
		} else {
			canScrollUp = false;
		}

		if (canScrollUp) {
			g.setColor(16711680);
			drawArrow(g, 88, 16 - menuIndex, 0, 16777215, 16711935);
		}

		if (canScrollDown) {
			g.setColor(16711680);
			drawArrow(g, 88, 203 + menuIndex, 1, 16777215, 16711935);
		}

		drawSoftKeys(g, false, true);
	}

	/**
	 * toggleOn is a working copy of soundEnabled, so leaving with action 11 discards the change.
	 */
	public static final void enterOptions() {
		toggleOn = soundEnabled;
		animTick = 0;
		background = ResourceArchive.buildImage(ResourceArchive.readResource("bg.png"));
	}

	public static final void exitOptions() {
		background = null;
	}

	/**
	 * Left and right both flip the copy. Confirm stores it, writes it to MAOPTION and returns to
	 * the title. Up and down are ignored.
	 */
	public static final void updateOptions() {
		++animTick;
		if (actionSnapshot != 1 && actionSnapshot != 2) {
			if (actionSnapshot == 3) {
				toggleOn = !toggleOn;
			} else if (actionSnapshot == 4) {
				toggleOn = !toggleOn;
			} else if (actionSnapshot == 10 || actionSnapshot == 5) {
				soundEnabled = toggleOn;
				saveSettings();
				requestState((byte) 1);
			} else if (actionSnapshot == 11) {
				requestState((byte) 1);
			}
		}

	}

	/**
	 * Shows the sound label with on or off appended, between two arrows whose distance from the
	 * text changes by animTick & 3, that is 0 to 3 pixels.
	 */
	public static final void drawOptions(Graphics g) {
		g.setClip(0, 0, 176, 208);
		for (int row = 0; row <= 6; ++row) {
			for (int column = 0; column <= 5; ++column) {
				g.drawImage(background, column << 5, row << 5, Graphics.TOP | Graphics.LEFT);
			}
		}

		g.setColor(16777215);
		g.setFont(font);
		g.drawString(MenuText.mainMenuItems[3], 88, 2, Graphics.TOP | Graphics.HCENTER);
		String label = "声音 : ";
		if (toggleOn) {
			label = new StringBuffer(label).append("开").toString();
		} else {
			label = new StringBuffer(label).append("关").toString();
		}

		g.drawString(label, 88, 104, Graphics.TOP | Graphics.HCENTER);
		drawArrow(g, 52 - (animTick & 3), 104 + (font.getHeight() >> 1) - 1, 2, 16777215, 16711935);
		drawArrow(g, 123 + (animTick & 3), 104 + (font.getHeight() >> 1) - 1, 3, 16777215, 16711935);
		drawSoftKeys(g, true, true);
	}

	/**
	 * Sets up scrolling text the same way as enterHelp, using the credits text.
	 */
	public static final void enterCredits() {
		String text = "示例发行商代理发行||发行商网站:|http://www.publisher.example||客服电话:|000-00000000||客服EMAIL:|support@publisher.example||开发商:|示例开发商|制作人员:|策划 : 甲某 , 乙某 , 丙某|美工 : 丁某|程序 : 丙某|测试 : 戊某 , 己某 , 庚某";
		background = ResourceArchive.buildImage(ResourceArchive.readResource("bg.png"));
		messageScroll = 0;
		message = wrapText(text, font, 168);
		menuIndex = 0;
	}

	public static final void exitCredits() {
		message = null;
		background = null;
	}

	/**
	 * Follows the same scrolling rules as updateHelp.
	 */
	public static final void updateCredits() {
		++menuIndex;
		if (menuIndex > 2) {
			menuIndex = 0;
		}

		if (actionSnapshot == 1) {
			if (canScrollUp) {
				messageScroll += 17;
			}
		} else if (actionSnapshot == 2) {
			if (canScrollDown) {
				messageScroll -= 17;
			}
		} else if (actionSnapshot == 11) {
			requestState((byte) 1);
		}

	}

	/**
	 * Uses the same layout and scroll-flag logic as drawHelp, with mainMenuItems[4] as the
	 * heading.
	 */
	public static final void drawCredits(Graphics g) {
		g.setClip(0, 0, 176, 208);
		for (int row = 0; row <= 6; ++row) {
			for (int column = 0; column <= 5; ++column) {
				g.drawImage(background, column << 5, row << 5, Graphics.TOP | Graphics.LEFT);
			}
		}

		g.setColor(16777215);
		g.setFont(font);
		g.drawString(MenuText.mainMenuItems[4], 88, 2, Graphics.TOP | Graphics.HCENTER);
		if (drawTextLines(g, message, 4, 25 + messageScroll, 21, 198, 17) >= 198) {
			canScrollDown = true;
		} else {
			canScrollDown = false;
		}

		if (messageScroll < 0) {
			canScrollUp = true;
		} else {
			canScrollUp = false;
		}

		if (canScrollUp) {
			g.setColor(16711680);
			drawArrow(g, 88, 16 - menuIndex, 0, 16777215, 16711935);
		}

		if (canScrollDown) {
			g.setColor(16711680);
			drawArrow(g, 88, 203 + menuIndex, 1, 16777215, 16711935);
		}

		drawSoftKeys(g, false, true);
	}

	/**
	 * Loads one preview image per stage into levelImages and starts the selection at the current
	 * stage.
	 */
	public static final void enterLevelSelect() {
		levelImages[0] = ResourceArchive.buildImage(ResourceArchive.readResource("manholecover.png"));
		levelImages[1] = ResourceArchive.buildImage(ResourceArchive.readResource("monster1.png"));
		levelImages[2] = ResourceArchive.buildImage(ResourceArchive.readResource("monster2.png"));
		levelImages[3] = ResourceArchive.buildImage(ResourceArchive.readResource("food.png"));
		levelImages[4] = ResourceArchive.buildImage(ResourceArchive.readResource("monster4.png"));
		background = ResourceArchive.buildImage(ResourceArchive.readResource("bg.png"));
		menuIndex = stage;
		cursor = 0;
		toggleOn = false;
	}

	public static final void exitLevelSelect() {
		for (int i = 0; i < 5; ++i) {
			levelImages[i] = null;
		}

		background = null;
	}

	/**
	 * cursor cycles from 0 to 3 to move the arrows and blink the heading. toggleOn flips each time
	 * cursor wraps, every fourth frame, to alternate sprite frames. Left and right stay within 0
	 * to maxStage. Confirm makes the choice the current stage and opens state 13, and action 11
	 * returns to the title.
	 */
	public static final void updateLevelSelect() {
		++cursor;
		if (cursor > 3) {
			cursor = 0;
			toggleOn = !toggleOn;
		}

		if (actionSnapshot != 1 && actionSnapshot != 2) {
			if (actionSnapshot == 3) {
				--menuIndex;
				if (menuIndex < 0) {
					menuIndex = 0;
				}
			} else if (actionSnapshot == 4) {
				++menuIndex;
				if (menuIndex > maxStage) {
					menuIndex = maxStage;
				}
			} else if (actionSnapshot == 10 || actionSnapshot == 5) {
				stage = menuIndex;
				requestState((byte) 13);
			} else if (actionSnapshot == 11) {
				requestState((byte) 1);
			}

		}
	}

	/**
	 * Previews 0 and 3 are drawn whole. Previews 1, 2 and 4 are sheets clipped to one 32 × 32
	 * frame and shifted left by 32 when toggleOn is set, which shows the second frame. Each arrow
	 * appears only where left or right can still move.
	 */
	public static final void drawLevelSelect(Graphics g) {
		g.setClip(0, 0, 176, 208);
		for (int row = 0; row <= 6; ++row) {
			for (int column = 0; column <= 5; ++column) {
				g.drawImage(background, column << 5, row << 5, Graphics.TOP | Graphics.LEFT);
			}
		}

		g.setFont(font);
		if (cursor != 0) {
			drawOutlinedText(g, "请选择关卡", 88, 5, Graphics.TOP | Graphics.HCENTER, 16777215, 16711680);
		}

		drawOutlinedText(g, new StringBuffer("关卡 : ").append(menuIndex + 1).toString(), 88, 30, Graphics.TOP | Graphics.HCENTER, 16777215, 0);
		// 选择关卡的时候的在对话框中间展示的图片
		if (menuIndex == 0 || menuIndex == 3) {
			g.drawImage(levelImages[menuIndex], 72, 88, Graphics.TOP | Graphics.LEFT);
		} else if (menuIndex == 1 || menuIndex == 2 || menuIndex == 4) {
			g.setClip(72, 88, 32, 32);
			g.drawImage(levelImages[menuIndex], 72 - (toggleOn ? 1 : 0) * 32, 88, Graphics.TOP | Graphics.LEFT);
		}
		// 更新画笔
		g.setClip(0, 0, 176, 208);
		g.setColor(16777215);
		g.drawString(MenuText.roomNames[menuIndex], 88, 72, Graphics.TOP | Graphics.HCENTER);
		drawCenteredLines(g, MenuText.hints[menuIndex], 152, 17);
		if (menuIndex != 0) {
			drawArrow(g, 10 - cursor, 104, 2, 16777215, 16711680);
		}

		if (menuIndex < maxStage) {
			drawArrow(g, 165 + cursor, 104, 3, 16777215, 16711680);
		}

		drawSoftKeys(g, true, true);
	}

	/**
	 * Loads the images for the eleven shop entries: 0 to 2 are single items, 3, 5, 7 and 9 are
	 * guns 1 to 4, and the even entries 4 to 10 are ammo for the gun just before each.
	 */
	public static final void enterShop() {
		shopImages[0] = ResourceArchive.buildImage(ResourceArchive.readResource("food.png"));
		shopImages[1] = ResourceArchive.buildImage(ResourceArchive.readResource("detector.png"));
		shopImages[2] = ResourceArchive.buildImage(ResourceArchive.readResource("flakjacket.png"));
		shopImages[3] = ResourceArchive.buildImage(ResourceArchive.readResource("shopgun1.png"));
		shopImages[4] = ResourceArchive.buildImage(ResourceArchive.readResource("shopgun2.png"));
		shopImages[5] = ResourceArchive.buildImage(ResourceArchive.readResource("shopgun3.png"));
		shopImages[6] = ResourceArchive.buildImage(ResourceArchive.readResource("shopgun4.png"));
		shopImages[7] = ResourceArchive.buildImage(ResourceArchive.readResource("bullet.png"));
		background = ResourceArchive.buildImage(ResourceArchive.readResource("bg.png"));
		menuIndex = 0;
		cursor = 0;
		animTick = 0;
		message = null;
	}

	public static final void exitShop() {
		for (int i = 0; i < 8; ++i) {
			shopImages[i] = null;
		}

		background = null;
		message = null;
	}

	/**
	 * cursor cycles from 0 to 3 for animation, and animTick counts down how long the last message
	 * stays on screen. Confirm buys the selected entry when money covers
	 * MenuText.prices[menuIndex]. Each case refuses when the item is already owned or at its cap,
	 * and charges only when something changes. Every confirm sets a message and shows it for 10
	 * frames.
	 */
	public static final void updateShop() {
		++cursor;
		if (cursor > 3) {
			cursor = 0;
		}

		if (animTick > 0) {
			--animTick;
		}

		if (actionSnapshot == 3) {
			--menuIndex;
			if (menuIndex < 0) {
				menuIndex = 0;
			}
		} else if (actionSnapshot == 4) {
			++menuIndex;
			if (menuIndex > 10) {
				menuIndex = 10;
			}
		} else {
			if (actionSnapshot == 10 || actionSnapshot == 5) {
				// The price is checked before the cap, so an item already full with too little
				// money still reports lack of money.
				if (money >= MenuText.prices[menuIndex]) {
					switch (menuIndex) {
					case 0:
						if (player.health == 100) {
							message = "体力已满";
						} else {
							// Health rises by 10, capped at 100. Example: 95 becomes 100 and the
							// full price is still charged.
							player.health += 10;
							if (player.health > 100) {
								player.health = 100;
							}

							message = "恢复体力10";
							money -= MenuText.prices[menuIndex];
						}
						break;
					case 1:
						if (hasDetector) {
							message = "已拥有探测器";
						} else {
							hasDetector = true;
							message = "获得变异探测器";
							money -= MenuText.prices[menuIndex];
						}
						break;
					case 2:
						if (player.shield == 99) {
							message = "防御次数已满";
						} else {
							// shield is capped at 99, so it fits the two digits that drawHud
							// shows.
							player.shield += 5;
							if (player.shield > 99) {
								player.shield = 99;
							}

							message = "增加5次防御";
							money -= MenuText.prices[menuIndex];
						}
						break;
					case 3:
						if (weaponOwned[1]) {
							message = "已拥有猎枪";
						} else {
							// Buying a gun also adds 20 rounds. ammo is a byte, and since it is
							// capped at 99, 99 + 20 stays inside byte range.
							weaponOwned[1] = true;
							ammo[1] += 20;
							if (ammo[1] > 99) {
								ammo[1] = 99;
							}
							message = "获得猎枪";
							money -= MenuText.prices[menuIndex];
						}
						break;
					case 4:
						if (ammo[1] == 99) {
							message = "子弹已经装满";
						} else {
							ammo[1] += 20;
							if (ammo[1] > 99) {
								ammo[1] = 99;
							}

							message = "获得20发子弹";
							money -= MenuText.prices[menuIndex];
						}
						break;
					case 5:
						if (weaponOwned[2]) {
							message = "已拥有喷火枪";
						} else {
							weaponOwned[2] = true;
							ammo[2] += 20;
							if (ammo[2] > 99) {
								ammo[2] = 99;
							}
							message = "获得喷火枪";
							money -= MenuText.prices[menuIndex];
						}
						break;
					case 6:
						if (ammo[2] == 99) {
							message = "子弹已经装满";
						} else {
							ammo[2] += 20;
							if (ammo[2] > 99) {
								ammo[2] = 99;
							}

							message = "获得20发子弹";
							money -= MenuText.prices[menuIndex];
						}
						break;
					case 7:
						if (weaponOwned[3]) {
							message = "已拥有来福枪";
						} else {
							weaponOwned[3] = true;
							ammo[3] += 20;
							if (ammo[3] > 99) {
								ammo[3] = 99;
							}
							message = "获得来福枪";
							money -= MenuText.prices[menuIndex];
						}
						break;
					case 8:
						if (ammo[3] == 99) {
							message = "子弹已经装满";
						} else {
							ammo[3] += 20;
							if (ammo[3] > 99) {
								ammo[3] = 99;
							}

							message = "获得20发子弹";
							money -= MenuText.prices[menuIndex];
						}
						break;
					case 9:
						if (weaponOwned[4]) {
							message = "已拥有离子枪";
						} else {
							weaponOwned[4] = true;
							ammo[4] += 20;
							if (ammo[4] > 99) {
								ammo[4] = 99;
							}
							message = "获得离子枪";
							money -= MenuText.prices[menuIndex];
						}
						break;
					case 10:
						if (ammo[4] == 99) {
							message = "子弹已经装满";
						} else {
							ammo[4] += 20;
							if (ammo[4] > 99) {
								ammo[4] = 99;
							}

							message = "获得20发子弹";
							money -= MenuText.prices[menuIndex];
						}
					default:
					}
				} else {
					message = "金钱不够";
				}

				animTick = 10;
			} else if (actionSnapshot == 11) {
				// Action 11 goes back to the loadout menu, state 13.
				requestState((byte) 13);
			}

		}
	}

	/**
	 * Gun entries are drawn in a 45 × 25 clip at (65, 91): entry 3 uses shopImages[3], and entries
	 * 5, 7 and 9 use shopImages 4, 5 and 6. Every other entry from 4 upward shows the ammo image.
	 * While animTick is above 0, the purchase message is drawn on a black band over the arrows.
	 */
	public static final void drawShop(Graphics g) {
		g.setClip(0, 0, 176, 208);
		for (int row = 0; row <= 6; ++row) {
			for (int column = 0; column <= 5; ++column) {
				g.drawImage(background, column << 5, row << 5, Graphics.TOP | Graphics.LEFT);
			}
		}

		if (menuIndex < 3) {
			g.drawImage(shopImages[menuIndex], 72, 88, Graphics.TOP | Graphics.LEFT);
		} else if (menuIndex == 3 || menuIndex == 5 || menuIndex == 7 || menuIndex == 9) {
			g.setClip(65, 91, 45, 25);
			if (menuIndex == 3) {
				g.drawImage(shopImages[menuIndex], 65, 91, Graphics.TOP | Graphics.LEFT);
			} else if (menuIndex == 5) {
				g.drawImage(shopImages[4], 65, 91, Graphics.TOP | Graphics.LEFT);
			} else if (menuIndex == 7) {
				g.drawImage(shopImages[5], 65, 91, Graphics.TOP | Graphics.LEFT);
			} else if (menuIndex == 9) {
				g.drawImage(shopImages[6], 65, 91, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			g.drawImage(shopImages[7], 72, 88, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(0, 0, 176, 208);
		g.setFont(font);
		if (cursor != 0) {
			drawOutlinedText(g, "请选择您要购买的物品", 88, 5, Graphics.TOP | Graphics.HCENTER, 16777215, 16711680);
		}

		g.setColor(16777215);
		drawCenteredLines(g, new StringBuffer("您拥有金钱:").append(money).toString(), 30, 17);
		g.drawString(MenuText.itemNames[menuIndex], 88, 83, Graphics.BOTTOM | Graphics.HCENTER);
		drawCenteredLines(g, MenuText.itemDescriptions[menuIndex], 130, 17);
		if (menuIndex != 0) {
			drawArrow(g, 10 - cursor, 104, 2, 16777215, 16711680);
		}

		if (menuIndex < 10) {
			drawArrow(g, 165 + cursor, 104, 3, 16777215, 16711680);
		}

		if (animTick > 0) {
			g.setColor(0);
			g.fillRect(0, 104, 176, font.getHeight());
			g.setColor(16777215);
			g.drawString(message, 88, 104 + font.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
		}

		drawSoftKeys(g, true, true);
	}

	public static final void enterLoadout() {
		background = ResourceArchive.buildImage(ResourceArchive.readResource("bg.png"));
		selectEffect = ResourceArchive.buildImage(ResourceArchive.readResource("menueffect.png"));
		menuIndex = 0;
		animTick = 0;
	}

	public static final void exitLoadout() {
		background = null;
		selectEffect = null;
	}

	/**
	 * Up and down wrap over MenuText.shopMenuItems. Confirm on entry 0 opens the shop (11), and on
	 * entry 1 the loading screen (8). Action 11 returns to the level select.
	 */
	public static final void updateLoadout() {
		++animTick;
		if (animTick > 5) {
			animTick = 0;
		}

		if (actionSnapshot == 1) {
			--menuIndex;
			if (menuIndex < 0) {
				menuIndex = MenuText.shopMenuItems.length - 1;
			}
		} else if (actionSnapshot == 2) {
			++menuIndex;
			if (menuIndex > MenuText.shopMenuItems.length - 1) {
				menuIndex = 0;
			}
		} else {
			if (actionSnapshot == 10 || actionSnapshot == 5) {
				if (menuIndex == 0) {
					requestState((byte) 11);
					return;
				}

				if (menuIndex == 1) {
					requestState((byte) 8);
					return;
				}
			} else if (actionSnapshot == 11) {
				requestState((byte) 5);
			}
		}
	}

	/**
	 * Draws the selection the same way as drawTitle, with the rows starting at y 87.
	 */
	public static final void drawLoadout(Graphics g) {
		g.setClip(0, 0, 176, 208);
		for (int row = 0; row <= 6; ++row) {
			for (int column = 0; column <= 5; ++column) {
				g.drawImage(background, column << 5, row << 5, Graphics.TOP | Graphics.LEFT);
			}
		}

		g.setColor(16777215);
		g.setFont(font);
		for (int i = 0; i < MenuText.shopMenuItems.length; ++i) {
			if (menuIndex == i) {
				drawOutlinedText(g, MenuText.shopMenuItems[i], 88, 87 + 17 * i, Graphics.TOP | Graphics.HCENTER, 16711680, 16777215);
				g.setClip(21 - animTick, 87 + 17 * i, 37, 10);
				g.drawImage(selectEffect, 21 - animTick, 87 + 17 * i, Graphics.TOP | Graphics.LEFT);
				g.setClip(118 + animTick, 87 + 17 * i, 37, 10);
				g.drawImage(selectEffect, 118 + animTick - 37, 87 + 17 * i, Graphics.TOP | Graphics.LEFT);
			} else {
				g.setClip(0, 0, 176, 208);
				drawOutlinedText(g, MenuText.shopMenuItems[i], 88, 87 + 17 * i, Graphics.TOP | Graphics.HCENTER,
						16777215, 16711680);
			}
		}

		drawSoftKeys(g, true, true);
	}

	/**
	 * Picks one of monster0.png to monster4.png at random for the loading animation.
	 */
	public static final void enterLoading() {
		menuIndex = 0;
		animTick = 0;
		background = ResourceArchive.buildImage(ResourceArchive.readResource("bg.png"));
		mainImage = ResourceArchive
				.buildImage(ResourceArchive.readResource("monster" + randomRange(0, 5) + ".png"));
	}

	public static final void exitLoading() {
		mainImage = null;
		background = null;
	}

	/**
	 * Spreads level setup over frames so the progress bar can move. Frame 10 builds the map and
	 * allocates the pixel buffers, 20 loads the HUD and gun images, 30 fills the texture and
	 * sprite arrays, 40 loads the four sounds and 50 switches to play. menuIndex only grows, so
	 * each step runs once, and each step needs the ones before it. animTick alternates between 0
	 * and 1 for the animation.
	 */
	public static final void updateLoading() {
		++menuIndex;
		++animTick;
		if (animTick > 1) {
			animTick = 0;
		}

		switch (menuIndex) {
		case 10:
			moneyEarned = 0;
			loadLevel(stage);
			// These sizes fix the renderer's layout: three 128 × 128 textures, a 176 × 176 frame
			// (30976 ints) and 32 × 32 sprite frames.
			worldTextures = new int[3][16384];
			framePixels = new int[30976];
			monsterSprites = new int[8][1024];
			boomSprites = new int[3][1024];
			foodPixels = new int[1024];
			flakPixels = new int[1024];
			manholePixels = new int[1024];
			keycardPixels = new int[1024];
			break;
		case 20:
			weaponIndex = 0;

			for (int i = 0; i < 5; ++i) {
				gunImages[i] = ResourceArchive
						.buildImage(ResourceArchive.readResource("gun" + i + ".png"));
			}

			overlayImage = ResourceArchive.buildImage(ResourceArchive.readResource("minimap.png"));
			statusBarImage = ResourceArchive.buildImage(ResourceArchive.readResource("statusbar.png"));
			digitImage = ResourceArchive.buildImage(ResourceArchive.readResource("num.png"));
			// titleImage and shopImages 3 to 6 are the gun images that the in-play weapon picker
			// shows for weapons 0 to 4.
			titleImage = ResourceArchive.buildImage(ResourceArchive.readResource("shopgun0.png"));
			shopImages[3] = ResourceArchive.buildImage(ResourceArchive.readResource("shopgun1.png"));
			shopImages[4] = ResourceArchive.buildImage(ResourceArchive.readResource("shopgun2.png"));
			shopImages[5] = ResourceArchive.buildImage(ResourceArchive.readResource("shopgun3.png"));
			shopImages[6] = ResourceArchive.buildImage(ResourceArchive.readResource("shopgun4.png"));
			break;
		case 30: {
			String textureName1;
			String textureName2;
			String textureName3;
			String monsterSheetName;
			if (stage == 0) {
				textureName1 = "World1-1.png";
				textureName2 = "World1-2.png";
				textureName3 = "World4-3.png";
				monsterSheetName = "monster0.png";
			} else if (stage == 1) {
				textureName1 = "World5-1.png";
				textureName2 = "World5-2.png";
				textureName3 = "World5-3.png";
				monsterSheetName = "monster1.png";
			} else if (stage == 2) {
				textureName1 = "World2-1.png";
				textureName2 = "World2-2.png";
				textureName3 = "World2-3.png";
				monsterSheetName = "monster2.png";
			} else if (stage == 3) {
				textureName1 = "World3-1.png";
				textureName2 = "World3-2.png";
				textureName3 = "World3-3.png";
				monsterSheetName = "monster3.png";
			} else {
				textureName1 = "World4-1.png";
				textureName2 = "World4-2.png";
				textureName3 = "World4-3.png";
				monsterSheetName = "monster4.png";
			}

			// 将贴图绘制到离屏图像后读出像素数组
			try {
				Image textureImage = ResourceArchive.buildImage(ResourceArchive.readResource(textureName1));
				// One 128 × 128 mutable image is reused. Each texture is drawn at the origin and
				// read back whole with stride 128, so its rows land end to end in the array.
				Image canvasImage = Image.createImage(128, 128);
				Graphics canvasGraphics = canvasImage.getGraphics();
				canvasGraphics.drawImage(textureImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				DirectGraphics canvasDirect = DirectUtils.getDirectGraphics(canvasGraphics);
				canvasDirect.getPixels(worldTextures[0], 0, 128, 0, 0, 128, 128, DirectGraphics.TYPE_INT_8888_ARGB);
				canvasGraphics.drawImage(ResourceArchive.buildImage(ResourceArchive.readResource(textureName2)), 0, 0, Graphics.TOP | Graphics.LEFT);
				canvasDirect.getPixels(worldTextures[1], 0, 128, 0, 0, 128, 128, DirectGraphics.TYPE_INT_8888_ARGB);
				canvasGraphics.drawImage(ResourceArchive.buildImage(ResourceArchive.readResource(textureName3)), 0, 0, Graphics.TOP | Graphics.LEFT);
				canvasDirect.getPixels(worldTextures[2], 0, 128, 0, 0, 128, 128, DirectGraphics.TYPE_INT_8888_ARGB);
				Image monsterSheet = ResourceArchive.buildImage(ResourceArchive.readResource(monsterSheetName));

				// Each sprite frame is made by filling the image with 16711935, drawing the sheet
				// shifted left by 32 × i and reading back the top-left 32 × 32 block. The fill
				// shows wherever the sheet leaves pixels uncovered, and it reads back as -65281
				// with opaque alpha, which renderFrame skips.
				for (int i = 0; i < 8; ++i) {
					canvasGraphics.setColor(16711935);
					canvasGraphics.fillRect(0, 0, 128, 128);
					canvasGraphics.drawImage(monsterSheet, -i * 32, 0, Graphics.TOP | Graphics.LEFT);
					canvasDirect.getPixels(monsterSprites[i], 0, 32, 0, 0, 32, 32, DirectGraphics.TYPE_INT_8888_ARGB);
				}

				Image boomSheet = ResourceArchive.buildImage(ResourceArchive.readResource("boom.png"));

				for (int i = 0; i < 3; ++i) {
					canvasGraphics.setColor(16711935);
					canvasGraphics.fillRect(0, 0, 128, 128);
					canvasGraphics.drawImage(boomSheet, -i * 32, 0, Graphics.TOP | Graphics.LEFT);
					canvasDirect.getPixels(boomSprites[i], 0, 32, 0, 0, 32, 32, DirectGraphics.TYPE_INT_8888_ARGB);
				}

				Image itemImage = ResourceArchive.buildImage(ResourceArchive.readResource("food.png"));
				canvasGraphics.setColor(16711935);
				canvasGraphics.fillRect(0, 0, 128, 128);
				canvasGraphics.drawImage(itemImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				canvasDirect.getPixels(foodPixels, 0, 32, 0, 0, 32, 32, DirectGraphics.TYPE_INT_8888_ARGB);
				itemImage = ResourceArchive.buildImage(ResourceArchive.readResource("flakjacket.png"));
				canvasGraphics.setColor(16711935);
				canvasGraphics.fillRect(0, 0, 128, 128);
				canvasGraphics.drawImage(itemImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				canvasDirect.getPixels(flakPixels, 0, 32, 0, 0, 32, 32, DirectGraphics.TYPE_INT_8888_ARGB);
				itemImage = ResourceArchive.buildImage(ResourceArchive.readResource("manholecover.png"));
				canvasGraphics.setColor(16711935);
				canvasGraphics.fillRect(0, 0, 128, 128);
				canvasGraphics.drawImage(itemImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				canvasDirect.getPixels(manholePixels, 0, 32, 0, 0, 32, 32, DirectGraphics.TYPE_INT_8888_ARGB);
				itemImage = ResourceArchive.buildImage(ResourceArchive.readResource("keycard.png"));
				canvasGraphics.setColor(16711935);
				canvasGraphics.fillRect(0, 0, 128, 128);
				canvasGraphics.drawImage(itemImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				canvasDirect.getPixels(keycardPixels, 0, 32, 0, 0, 32, 32, DirectGraphics.TYPE_INT_8888_ARGB);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("create image int array error");
			}
			break;
		}
		case 40:
			// Slots 0 and 3 hold WAV data and slots 1 and 2 MIDI; loadSound takes the type from
			// the file extension.
			loadSound("1.wav", 0);
			loadSound("2.mid", 1);
			loadSound("item.mid", 2);
			loadSound("hurt.wav", 3);
			break;
		case 50:
			requestState((byte) 6);
		}

	}

	/**
	 * progress = menuIndex × 3 reaches 150 at frame 50, filling the 150-pixel bar just as play
	 * starts. The monster frame rides at the bar's end, using sheet frames 4 and 5 according to
	 * animTick.
	 */
	public static final void drawLoading(Graphics g) {
		g.setClip(0, 0, 176, 208);
		for (int row = 0; row <= 6; ++row) {
			for (int column = 0; column <= 5; ++column) {
				g.drawImage(background, column << 5, row << 5, Graphics.TOP | Graphics.LEFT);
			}
		}

		g.setColor(65280);
		int progress = menuIndex * 3;
		g.drawRect(10, 104, 150, 10);
		g.fillRect(10, 104, progress, 10);
		g.setClip(progress - 16, 72, 32, 32);
		g.drawImage(mainImage, progress - 16 - (animTick + 4) * 32, 72, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 176, 208);
		g.setFont(font);
		g.setColor(16777215);
	}

	/**
	 * Starts in live play, except on stage 0, which first shows the controls text wrapped at 162
	 * pixels in subState 5. redrawNeeded makes the first paint draw the status strip.
	 */
	public static final void enterGameplay() {
		subState = 0;
		redrawNeeded = true;
		if (stage == 0) {
			subState = 5;
			messageScroll = 0;
			message = wrapText(
					"操作方法:|数字键2或方向键上为向前移动|数字键8或方向键下为向后移动|数字键4或方向键左为左转视角|数字键6或方向键右为右转视角|数字键5或中间确认键为开枪|数字键1为视角不变水平向左移动|数字键3为视角不变水平向右移动|*号键和#号键为换枪的快捷键，也可使用右软键调出装备栏换枪|左软键为打开游戏菜单（继续游戏或回主菜单）|右软键为打开小地图或装备栏|每一关任务完成后可获得一定金钱奖励，在新的一关开始前有机会购买各种物品和装备|游戏进行时状态栏从左到右依次为视角指针，生命值，子弹数和防御值",
					font, 162);
		}

		menuIndex = 0;
		animTick = 0;
		cursor = 0;
		toggleOn = false;
	}

	/**
	 * Exit step of state 6. It flags all slots removed, drops the gun and HUD images and every
	 * pixel buffer, and releases the sounds. renderFrame and drawGameplay need these arrays, so
	 * play must be entered again through the loading state.
	 */
	public static final void unloadLevel() {
		message = null;

		int i;
		for (i = 0; i < enemies.length; ++i) {
			enemies[i].removed = true;
		}

		for (i = 0; i < 5; ++i) {
			gunImages[i] = null;
		}

		overlayImage = null;
		statusBarImage = null;
		digitImage = null;
		titleImage = null;
		shopImages[3] = null;
		shopImages[4] = null;
		shopImages[5] = null;
		shopImages[6] = null;
		worldTextures[0] = null;
		worldTextures[1] = null;
		worldTextures[2] = null;
		worldTextures = null;
		framePixels = null;

		for (i = 0; i < monsterSprites.length; ++i) {
			monsterSprites[i] = null;
		}

		monsterSprites = null;

		for (i = 0; i < boomSprites.length; ++i) {
			boomSprites[i] = null;
		}

		boomSprites = null;
		foodPixels = null;
		flakPixels = null;
		manholePixels = null;
		keycardPixels = null;
		releaseSounds();
	}

	/**
	 * Has one branch per subState, as listed on the subState field. In live play, only the first
	 * held bit in the order forward, back, turn left, turn right, key 1, key 3, fire acts each
	 * frame, because takeKeyMask returns the same latched mask for every test. Then actions open
	 * overlays or switch weapons, the player and live slots update, death starts the wipe, and the
	 * frame is rendered for drawGameplay.
	 */
	public static final void updateGameplay() {
		if (subState == 0) {
			if ((takeKeyMask() & 1) != 0) {
				player.startForward();
			} else if ((takeKeyMask() & 2) != 0) {
				player.startBackward();
			} else if ((takeKeyMask() & 4) != 0) {
				player.startTurnLeft();
			} else if ((takeKeyMask() & 8) != 0) {
				player.startTurnRight();
			} else if ((takeKeyMask() & 32) != 0) {
				player.strafeLeft();
			} else if ((takeKeyMask() & 128) != 0) {
				player.strafeRight();
			} else if ((takeKeyMask() & 16) != 0) {
				player.fire();
			}

			// Action 10 opens the pause menu and action 11 the minimap. * and # step to the
			// previous or next owned weapon.
			if (actionSnapshot == 10) {
				menuIndex = 0;
				subState = 1;
			} else if (actionSnapshot == 11) {
				subState = 2;
			} else if (keySnapshot == KEY_STAR) {
				weaponIndex = findSelectable(weaponIndex, true);
				redrawNeeded = true;
			} else if (keySnapshot == KEY_POUND) {
				weaponIndex = findSelectable(weaponIndex, false);
				redrawNeeded = true;
			}

			player.update();

			for (int i = 0; i < enemies.length; ++i) {
				if (!enemies[i].removed) {
					enemies[i].update();
				}
			}

			// player.dead starts the closing wipe.
			if (player.dead) {
				subState = 3;
				menuIndex = 0;
			}

			// The offsets and the window corner must be set before renderFrame, which reads map
			// through viewCellX and viewCellY.
			updateOffsets();
			viewCellX = player.posX / 30000 + offsetX;
			viewCellY = player.posY / 30000 + offsetY;

			// Any exception while rendering is printed, and framePixels keeps whatever it already
			// held for this frame.
			try {
				renderFrame();
			} catch (Exception e) {
				System.out.println("renderFrame() error");
				e.printStackTrace();
			}
		} else if (subState == 1) {
			++cursor;
			if (cursor > 3) {
				cursor = 0;
			}

			if (actionSnapshot == 1) {
				--menuIndex;
				if (menuIndex < 0) {
					menuIndex = 1;
				}
			} else if (actionSnapshot == 2) {
				++menuIndex;
				if (menuIndex > 1) {
					menuIndex = 0;
				}
			} else if (actionSnapshot == 10 || actionSnapshot == 5) {
				if (menuIndex == 0) {
					subState = 0;
					menuIndex = 0;
				} else if (menuIndex == 1) {
					requestState((byte) 1);
				}

				resetInput();
			} else if (actionSnapshot == 11) {
				subState = 0;
				menuIndex = 0;
				resetInput();
			}
		} else if (subState == 2) {
			// Minimap. Right opens the weapon picker with animTick holding the current weapon.
			// Confirm or action 11 returns to play and forces a status redraw.
			++cursor;
			if (cursor > 3) {
				cursor = 0;
			}

			if (actionSnapshot == 4) {
				subState = 4;
				animTick = weaponIndex;
				menuIndex = 0;
				canScrollUp = false;
			} else if (actionSnapshot == 10 || actionSnapshot == 5) {
				subState = 0;
				resetInput();
				redrawNeeded = true;
			} else if (actionSnapshot == 11) {
				subState = 0;
				resetInput();
				redrawNeeded = true;
			}
		} else if (subState == 4) {
			// Weapon picker. Up and down move animTick to the nearest owned weapon, and left
			// returns to the minimap. Confirm equips the weapon in animTick, while action 11
			// closes without changing it.
			++cursor;
			if (cursor > 3) {
				cursor = 0;
			}

			int next;
			if (actionSnapshot == 1) {
				if ((next = findSelectable(animTick, true)) < animTick) {
					animTick = next;
				}
			} else if (actionSnapshot == 2) {
				if ((next = findSelectable(animTick, false)) > animTick) {
					animTick = next;
				}
			} else if (actionSnapshot == 3) {
				subState = 2;
			} else if (actionSnapshot == 10 || actionSnapshot == 5) {
				weaponIndex = animTick;
				subState = 0;
				resetInput();
				redrawNeeded = true;
			} else if (actionSnapshot == 11) {
				subState = 0;
				resetInput();
				redrawNeeded = true;
			}
		} else if (subState == 5) {
			// Controls text shown before stage 0. Up and down scroll while the flags from the last
			// paint allow it, and confirm drops the text and starts play.
			++cursor;
			if (cursor > 3) {
				cursor = 0;
			}

			if (actionSnapshot != 10 && actionSnapshot != 5) {
				if (actionSnapshot == 1) {
					if (canScrollUp) {
						messageScroll += 17;
					}
				} else if (actionSnapshot == 2) {
					if (canScrollDown) {
						messageScroll -= 17;
					}
				}
			} else {
				subState = 0;
				resetInput();
				message = null;
			}
		} else if (subState == 6) {
			// Yes/no prompt: left picks 0 and right picks 1. Confirming 0 moves the player and
			// respawns all ten slots with new fill colours, keeping the current map. Choosing 1,
			// or action 11, returns to play unchanged.
			if (actionSnapshot == 3) {
				menuIndex = 0;
			} else if (actionSnapshot == 4) {
				menuIndex = 1;
			} else if (actionSnapshot == 10 || actionSnapshot == 5) {
				if (menuIndex == 0) {
					player.placeAt(6, 6, 20);
					ceilingColor = -4868353;
					floorColor = -1;
					enemies[0].spawn(15, 15, 6);
					enemies[1].spawn(5, 16, 0);
					enemies[2].spawn(6, 15, 0);
					enemies[3].spawn(11, 16, 1);
					enemies[4].spawn(16, 16, 1);
					enemies[5].spawn(11, 10, 0);
					enemies[6].spawn(16, 11, 1);
					enemies[7].spawn(5, 10, 0);
					enemies[8].spawn(5, 5, 1);
					enemies[9].spawn(15, 6, 0);
					subState = 0;
				} else if (menuIndex == 1) {
					subState = 0;
				}

				menuIndex = 0;
				resetInput();
			} else if (actionSnapshot == 11) {
				subState = 0;
				menuIndex = 0;
				resetInput();
			}
		} else {
			// Closing wipe: one more pathOrder block per frame, then the game-over state once
			// menuIndex reaches pathOrder.length - 1.
			++menuIndex;
			if (menuIndex >= pathOrder.length - 1) {
				requestState((byte) 10);
			}
		}

	}

	/**
	 * Rotates a world point into the player's view using the fixed-point tables. depth is the
	 * distance along the facing direction and screenX the sideways offset, each divided back by
	 * 10000. Example: at dir 8 (sin 0, cos 10000), depth = dx and screenX = -dy.
	 */
	public static final void computeView(long worldX, long worldY) {
		long dx = worldX - player.posX;
		long dy = worldY - player.posY;
		screenX = (sinTable[player.dir] * dx - cosTable[player.dir] * dy) / 10000L;
		depth = (cosTable[player.dir] * dx + sinTable[player.dir] * dy) / 10000L;
	}

	/**
	 * Builds the view in three passes. First it projects the 7 × 7 grid of cell corners and casts
	 * each wall edge of the 6 × 6 cells into per-column depth, texture column and texture index.
	 * Next it fills each column with wall texels, ceiling and floor. Last it draws the live slots
	 * as scaled sprites, tested against those column depths.
	 */
	public static final void renderFrame() {
		// 计算视野内网格顶点的投影
		for (int gridX = 0; gridX < 7; ++gridX) {
			for (int gridY = 0; gridY < 7; ++gridY) {
				computeView((gridX + viewCellX) * 30000, (gridY + viewCellY) * 30000);
				if (depth >= 0L) {
					// Depth is compressed as 15000 × d / (10000 + d), which stays below 15000 for
					// any d. Example: d = 30000 gives 11250 and d = 10000 gives 7500. Points
					// behind the player follow the same curve with a minus sign.
					columnDepth[gridX][gridY] = (int) (15000L * depth / (10000L + depth));
				} else {
					columnDepth[gridX][gridY] = (int) (-15000L * -depth / (10000L + -depth));
				}

				// The sideways offset is scaled by (15000 - depth) / 15000 and doubled; castWall
				// later divides it by 100 to get columns from the centre. Example: screenX 3000 at
				// depth 11250 gives 1500, which is column 15 right of centre.
				columnScale[gridX][gridY] = (int) (screenX * (15000 - columnDepth[gridX][gridY]) / 15000L) * 2;
			}
		}

		for (int column = 0; column < 176; ++column) {
			// 15000 marks a column with no wall, and the column pass then draws zero wall height
			// there.
			rayBuffer[0][column] = 15000;
		}

		for (byte cellY = 0; cellY < 6; ++cellY) {
			for (byte cellX = 0; cellX < 6; ++cellX) {
				// Cell codes choose the edges and textures: 1 and 51 the x edge with texture 0; 2
				// and 52 the y edge with texture 1; 3 and 53 both edges with texture 0; 4 and 54 x
				// with 2 and y with 1; 5 and 55 x with 1 and y with 2. Code 0 casts nothing.
				switch (map[cellY + viewCellY][cellX + viewCellX]) {
				case 1:
				case 51:
					castWallX(cellY, cellX, (byte) 0);
					break;
				case 2:
				case 52:
					castWallY(cellY, cellX, (byte) 1);
					break;
				case 3:
				case 53:
					castWallX(cellY, cellX, (byte) 0);
					castWallY(cellY, cellX, (byte) 0);
					break;
				case 4:
				case 54:
					castWallX(cellY, cellX, (byte) 2);
					castWallY(cellY, cellX, (byte) 1);
					break;
				case 5:
				case 55:
					castWallX(cellY, cellX, (byte) 1);
					castWallY(cellY, cellX, (byte) 2);
				}
			}
		}

		// 按列绘制墙面、天花板和地板
		for (short column = 0; column < 176; ++column) {
			// Wall height comes from the nearest depth. Example: (15000 - 11250) / 100 = 37 rows
			// on each side of the centre. texScale is 1000 × height / 64, so 37 gives 578. Height
			// is capped at 44, which doubled fills 88 lines each way.
			int wallHeight = (15000 - rayBuffer[0][column]) / 100;
			int texScale = 1000 * wallHeight / 64;
			int visibleHeight = wallHeight <= 44 ? wallHeight : 44;
			int texColumn = rayBuffer[1][column];
			int wallSpan = visibleHeight << 1;

			for (byte row = 0; row < wallSpan; row += 2) {
				// Texel rows are read outward from row 64 of the 128-row texture. Example: row 20
				// with texScale 578 gives offset 17, so texture row 47 above and 81 below. Each
				// texel fills two screen lines.
				int texOffset = 500 * row / texScale;
				int upperPixel = worldTextures[rayBuffer[2][column]][texColumn + (64 - texOffset) * 128];
				int upperIndex = (88 - row) * 176;
				framePixels[column + upperIndex] = upperPixel;
				framePixels[column + upperIndex - 176] = upperPixel;
				int lowerPixel = worldTextures[rayBuffer[2][column]][texColumn + (64 + texOffset) * 128];
				int lowerIndex = (88 + row) * 176;
				framePixels[column + lowerIndex] = lowerPixel;
				framePixels[column + lowerIndex + 176] = lowerPixel;
			}

			// Rows past the wall are filled two lines at a time, with floor colour below the
			// centre line and ceiling colour above it.
			for (int row = wallSpan; row < 88; row += 2) {
				int lowerIndex = (88 + row) * 176;
				framePixels[column + lowerIndex] = floorColor;
				framePixels[column + lowerIndex + 176] = floorColor;
				int upperIndex = (88 - row) * 176;
				framePixels[column + upperIndex] = ceilingColor;
				framePixels[column + upperIndex - 176] = ceilingColor;
			}
		}

		// 绘制物品和怪物，按深度与墙面遮挡
		for (int i = 0; i < enemies.length; ++i) {
			if (!enemies[i].removed) {
				int kind = enemies[i].kind;
				computeView(enemies[i].posX, enemies[i].posY);
				// Sprites are drawn only between depth 10000 and 140000, and no more than 50000 to
				// either side.
				if (depth > 10000L && depth < 140000L && screenX > -50000L && screenX < 50000L) {
					int pixel = 0;
					int directionDiff;
					int frameBase;
					// The facing difference between player and slot picks the sprite frame pair:
					// ±16 and all unlisted values use frames 2–3, 12 or -20 use 0–1, and 20 or -12
					// use 4–5. The low bit of frameCount alternates within the pair.
					if (Math.abs(directionDiff = player.dir - enemies[i].moveDirection) == 16) {
						frameBase = 2;
					} else if (directionDiff != 12 && directionDiff != -20) {
						if (directionDiff != 20 && directionDiff != -12) {
							frameBase = 2;
						} else {
							frameBase = 4;
						}
					} else {
						frameBase = 0;
					}

					// Depth is compressed as in the grid pass. screenX is scaled and divided by
					// 50, the same as columnScale × 2 / 100, to give pixels from column 88.
					// Example: depth 30000 becomes 11250, which gives height 37, spriteScale 1850
					// and halfWidth 59, so 118 columns map onto 32 texels.
					depth = 15000L * depth / (10000L + depth);
					screenX = screenX * (15000L - depth) / 15000L / 50L;
					int spriteHeight = (int) ((15000L - depth) / 100L);
					int spriteScale = 1000 * spriteHeight / 20;
					int halfWidth = 16 * spriteScale / 500;
					int left = (int) (screenX + 88L) - halfWidth;
					int right;
					if ((right = (int) (screenX + 88L) + halfWidth) >= 0 && left < 176) {
						int top = 44 + spriteScale * 12 / 1000;
						int visibleHeight = spriteHeight <= 44 ? spriteHeight : 44;

						for (int x = left; x < right; ++x) {
							// Each column is tested against the walls and the sprites drawn
							// earlier. A sprite that is nearer writes its depth, so any sprite
							// drawn later behind it is hidden in that column.
							if (x >= 0 && x < 176 && rayBuffer[0][x] > depth) {
								rayBuffer[0][x] = (int) depth;
								int texX = 500 * (x - left) / spriteScale;

								for (int y = top; y > 44 - visibleHeight; --y) {
									if (kind == 0) {
										pixel = foodPixels[texX + 1000 * (top - y) / spriteScale * 32];
									} else if (kind == 1) {
										pixel = flakPixels[texX + 1000 * (top - y) / spriteScale * 32];
									} else if (kind == 5) {
										pixel = keycardPixels[texX + 1000 * (top - y) / spriteScale * 32];
									} else if (kind == 6) {
										pixel = manholePixels[texX + 1000 * (top - y) / spriteScale * 32];
									} else if (kind >= 7) {
										int texIndex = texX + 1000 * (top - y) / spriteScale * 32;
										// For kinds 7 and up, the slot's mode and cooldown choose
										// the frame. Mode 6 lays boomSprites[step] over frame 7,
										// and mode 7 uses frame 6. A positive cooldown shows frame
										// 7, with boom frame 0 over it while cooldown is above 1.
										// Otherwise the walking pair is used.
										if (enemies[i].mode == 6) {
											pixel = monsterSprites[7][texIndex];
											int boomPixel;
											if ((boomPixel = boomSprites[enemies[i].step][texIndex]) != -65281) {
												pixel = boomPixel;
											}
										} else if (enemies[i].mode == 7) {
											pixel = monsterSprites[6][texIndex];
										} else if (enemies[i].cooldown > 0) {
											pixel = monsterSprites[7][texIndex];
											int boomPixel;
											if (enemies[i].cooldown > 1 && (boomPixel = boomSprites[0][texIndex]) != -65281) {
												pixel = boomPixel;
											}
										} else {
											pixel = monsterSprites[frameBase + (frameCount & 1)][texIndex];
										}
									}

									// -65281 is the fill colour from the loading step. Those
									// pixels are skipped so the scene behind shows through.
									if (pixel != -65281) {
										int rowIndex = (176 - (y << 1)) * 176;
										framePixels[x + rowIndex] = pixel;
										framePixels[x + rowIndex + 176] = pixel;
									}
								}
							}
						}
					}
				}
			}
		}

	}

	// 将一段墙投影到屏幕列，并在更近时写入深度、贴图列和贴图编号
	private static void castWallX(byte cellY, byte cellX, byte texture) {
		// Handles the edge between grid corners (cellX, cellY) and (cellX, cellY + 1), and is
		// skipped when both corners are behind the player.
		if (columnDepth[cellX][cellY] < 0 && columnDepth[cellX][cellY + 1] < 0) {
			return;
		}

		int step = 0;
		// depthSlope is the depth change per column in hundredths, because 100 scale units make
		// one column. Stepping adds slope × step / 100, so depth runs linearly from the first
		// corner's depth to the second's. If both corners fall in the same column, neither branch
		// below draws anything.
		int scaleDelta = columnScale[cellX][cellY] - columnScale[cellX][cellY + 1];
		int depthDelta = columnDepth[cellX][cellY] - columnDepth[cellX][cellY + 1];
		int depthSlope = 0;
		if (scaleDelta != 0) {
			depthSlope = depthDelta * 10000 / scaleDelta;
		}

		int startColumn = columnScale[cellX][cellY] / 100;
		int endColumn = columnScale[cellX][cellY + 1] / 100;
		if (startColumn < endColumn) {
			// texStep is the span in columns × 1000 / 128, so (step - 1) × 1000 / texStep spreads
			// texture columns 0 to 127 across the span. Example: a 64-column span gives texStep
			// 500 and texture columns 0, 2, 4 and so on.
			int texStep = 1000 * (endColumn - startColumn) / 128;
			// Left-to-right span: it draws nothing if it starts right of the screen, and the end
			// is cut at the right edge. Columns left of the screen still advance step without
			// writing, which keeps the texture aligned.
			if (startColumn > 88) {
				return;
			}

			if (endColumn > 88) {
				endColumn = 88;
			}

			for (int column = startColumn; column < endColumn; ++column) {
				++step;
				int wallDepth;
				// A column is written only when this depth is positive and nearer than what the
				// column already holds, so the closest edge wins whatever order the cells are cast
				// in.
				if (column >= -88 && (wallDepth = columnDepth[cellX][cellY] + depthSlope * step / 100) > 0
						&& rayBuffer[0][column + 88] > wallDepth) {
					int texColumn = (step - 1) * 1000 / texStep;
					rayBuffer[0][column + 88] = wallDepth;
					rayBuffer[1][column + 88] = texColumn;
					rayBuffer[2][column + 88] = texture;
				}
			}
			return;
		}

		// Right-to-left span: the mirror case, clipped at -88, with the slope subtracted because
		// step now counts leftward.
		if (startColumn > endColumn) {
			int texStep = 1000 * (startColumn - endColumn) / 128;
			if (startColumn < -88) {
				return;
			}

			if (endColumn < -88) {
				endColumn = -88;
			}

			for (int column = startColumn; column > endColumn; --column) {
				++step;
				int wallDepth;
				if (column < 88 && (wallDepth = columnDepth[cellX][cellY] - depthSlope * step / 100) > 0
						&& rayBuffer[0][column + 88] > wallDepth) {
					int texColumn = (step - 1) * 1000 / texStep;
					rayBuffer[0][column + 88] = wallDepth;
					rayBuffer[1][column + 88] = texColumn;
					rayBuffer[2][column + 88] = texture;
				}
			}
			return;
		}
	}

	/**
	 * Projects the edge between corners (cellX, cellY) and (cellX + 1, cellY) the same way
	 * castWallX does.
	 */
	private static void castWallY(byte cellY, byte cellX, byte texture) {
		if (columnDepth[cellX][cellY] < 0 && columnDepth[cellX + 1][cellY] < 0) {
			return;
		}

		int step = 0;
		int scaleDelta = columnScale[cellX][cellY] - columnScale[cellX + 1][cellY];
		int depthDelta = columnDepth[cellX][cellY] - columnDepth[cellX + 1][cellY];
		int depthSlope = 0;
		if (scaleDelta != 0) {
			depthSlope = depthDelta * 10000 / scaleDelta;
		}

		int startColumn = columnScale[cellX][cellY] / 100;
		int endColumn = columnScale[cellX + 1][cellY] / 100;
		if (startColumn < endColumn) {
			int texStep = 1000 * (endColumn - startColumn) / 128;
			if (startColumn > 88) {
				return;
			}

			if (endColumn > 88) {
				endColumn = 88;
			}

			for (int column = startColumn; column < endColumn; ++column) {
				++step;
				int wallDepth;
				if (column >= -88 && (wallDepth = columnDepth[cellX][cellY] + depthSlope * step / 100) > 0
						&& rayBuffer[0][column + 88] > wallDepth) {
					int texColumn = (step - 1) * 1000 / texStep;
					rayBuffer[0][column + 88] = wallDepth;
					rayBuffer[1][column + 88] = texColumn;
					rayBuffer[2][column + 88] = texture;
				}
			}
			return;
		}

		if (startColumn > endColumn) {
			int texStep = 1000 * (startColumn - endColumn) / 128;
			if (startColumn < -88) {
				return;
			}

			if (endColumn < -88) {
				endColumn = -88;
			}

			for (int column = startColumn; column > endColumn; --column) {
				++step;
				int wallDepth;
				if (column < 88 && (wallDepth = columnDepth[cellX][cellY] - depthSlope * step / 100) > 0
						&& rayBuffer[0][column + 88] > wallDepth) {
					int texColumn = (step - 1) * 1000 / texStep;
					rayBuffer[0][column + 88] = wallDepth;
					rayBuffer[1][column + 88] = texColumn;
					rayBuffer[2][column + 88] = texture;
				}
			}
			return;
		}
	}

	/**
	 * Sets the window corner relative to the player's cell so that the 6 × 6 window lies mostly
	 * ahead. Example: dir 4, which faces +x and +y in computeView, gives (0, 0). dir 20 gives (-5,
	 * -5), and dir 0, which faces +y, gives (-3, 0).
	 */
	public static final void updateOffsets() {
		switch (player.dir) {
		case 0:
		case 31:
			offsetX = -3;
			offsetY = 0;
			break;
		case 1:
			offsetX = -2;
			offsetY = 0;
			break;
		case 2:
		case 3:
			offsetX = -1;
			offsetY = 0;
			break;
		case 4:
			offsetX = 0;
			offsetY = 0;
			break;
		case 5:
		case 6:
			offsetX = 0;
			offsetY = -1;
			break;
		case 7:
		case 8:
			offsetX = 0;
			offsetY = -2;
			break;
		case 9:
			offsetX = 0;
			offsetY = -3;
			break;
		case 10:
		case 11:
			offsetX = 0;
			offsetY = -4;
			break;
		case 12:
			offsetX = 0;
			offsetY = -5;
			break;
		case 13:
		case 14:
			offsetX = -1;
			offsetY = -5;
			break;
		case 15:
		case 16:
			offsetX = -2;
			offsetY = -5;
			break;
		case 17:
			offsetX = -3;
			offsetY = -5;
			break;
		case 18:
		case 19:
			offsetX = -4;
			offsetY = -5;
			break;
		case 20:
			offsetX = -5;
			offsetY = -5;
			break;
		case 21:
		case 22:
			offsetX = -5;
			offsetY = -4;
			break;
		case 23:
		case 24:
			offsetX = -5;
			offsetY = -3;
			break;
		case 25:
			offsetX = -5;
			offsetY = -2;
			break;
		case 26:
		case 27:
			offsetX = -5;
			offsetY = -1;
			break;
		case 28:
			offsetX = -5;
			offsetY = 0;
			break;
		case 29:
		case 30:
			offsetX = -4;
			offsetY = 0;
			break;
		}

	}

	/**
	 * In live play it blits framePixels into the top 176 rows, lets the player draw over them,
	 * fills the view red for a hit and redraws the status strip only when flagged. Overlays paint
	 * the top area and then always redraw the strip. Any other subState paints one red block of
	 * the closing wipe per frame.
	 */
	public static final void drawGameplay(Graphics g) {
		if (subState == 0) {
			// This blit covers only the top 176 rows, which is why the status strip can be
			// repainted only when redrawNeeded is set.
			directGraphics.drawPixels(framePixels, true, 0, 176, 0, 0, 176, 176, 0, DirectGraphics.TYPE_INT_8888_ARGB);
			player.render(g);
			// player.hit paints the view solid red for this frame and forces a status-bar
			// redraw.
			if (player.hit) {
				player.hit = false;
				redrawNeeded = true;
				g.setClip(0, 0, 176, 176);
				g.setColor(16711680);
				g.fillRect(0, 0, 176, 176);
			}

			if (redrawNeeded) {
				drawHud(g);
				drawSoftKeys(g, true, true);
				redrawNeeded = false;
			}
			g.setClip(0, 0, 176, 208);
			g.setColor(0);
			g.drawRect(0, 0, 175, 176);
			g.setClip(0, 0, 176, 208);
		} else {
			if (subState == 1) {
				g.setFont(font);
				g.setColor(0);
				g.setClip(0, 0, 176, 208);
				g.fillRect(0, 0, 176, 208);

				for (int i = 0; i < MenuText.pauseMenuItems.length; ++i) {
					drawOutlinedText(g, MenuText.pauseMenuItems[i], 88, 74 + i * 25,
							Graphics.TOP | Graphics.HCENTER, 16777215, 16711680);
				}

				drawArrow(g, 48 + cursor, 80 + menuIndex * 25, 3, 16777215, 16711935);
				drawHud(g);
				drawSoftKeys(g, true, true);
			} else if (subState == 2) {
				drawMinimap(g);
				g.setClip(0, 0, 176, 208);
				drawArrow(g, 172 + cursor, 88, 3, 16777215, 16711680);
				drawHud(g);
				drawSoftKeys(g, true, true);
			} else if (subState == 4) {
				// Weapon 0 shows titleImage and unlimited ammo, and weapons 1 to 4 show shopImages
				// 3 to 6. Arrows appear only where findSelectable finds another owned weapon, and
				// they blink off when cursor is 0.
				g.setColor(74, 0, 255);
				g.fillRect(0, 0, 176, 176);
				g.setFont(font);
				drawOutlinedText(g, "请选择枪支", 88, 5, Graphics.TOP | Graphics.HCENTER, 16777215, 16711680);
				g.setColor(16777215);
				StringBuffer ammoText = new StringBuffer("子弹数量:");
				if (animTick == 0) {
					ammoText.append("无限");
				} else {
					ammoText.append(ammo[animTick]);
				}

				g.drawString(ammoText.toString(), 88, 126, Graphics.TOP | Graphics.HCENTER);
				g.setColor(65280);
				g.drawRect(64, 74, 46, 26);
				if (animTick == 0) {
					g.drawImage(titleImage, 65, 75, Graphics.TOP | Graphics.LEFT);
					if (findSelectable(animTick, false) > animTick && cursor != 0) {
						drawArrow(g, 88, 108, 1, 16777215, 0);
					}
				} else {
					g.drawImage(shopImages[animTick + 2], 65, 75, Graphics.TOP | Graphics.LEFT);
					if (findSelectable(animTick, true) < animTick && cursor != 0) {
						drawArrow(g, 88, 66, 0, 16777215, 0);
					}

					if (findSelectable(animTick, false) > animTick && cursor != 0) {
						drawArrow(g, 88, 108, 1, 16777215, 0);
					}
				}

				drawArrow(g, 3 - cursor, 88, 2, 16777215, 16711680);
				drawHud(g);
				drawSoftKeys(g, true, true);
			} else if (subState == 5) {
				g.setColor(0);
				g.fillRect(0, 0, 176, 176);
				g.setColor(16777215);
				g.setFont(font);
				int textBottom = 0;
				if (message != null) {
					// Here the text window ends at 146, leaving room for the start prompt at y
					// 161.
					textBottom = drawTextLines(g, message, 7, 25 + messageScroll, 21, 146, 17);
				}

				if (textBottom >= 146) {
					canScrollDown = true;
				} else {
					canScrollDown = false;
				}

				if (messageScroll < 0) {
					canScrollUp = true;
				} else {
					canScrollUp = false;
				}

				if (canScrollUp) {
					g.setColor(16711680);
					drawArrow(g, 88, 16 - cursor, 0, 16777215, 16711935);
				}

				if (canScrollDown) {
					g.setColor(16711680);
					drawArrow(g, 88, 151 + cursor, 1, 16777215, 16711935);
				}

				drawHud(g);
				g.setClip(0, 0, 176, 208);
				if (cursor != 0) {
					drawOutlinedText(g, "<按确认键开始>", 88, 161, Graphics.TOP | Graphics.HCENTER, 16777215, 16711680);
				}

				drawSoftKeys(g, true, false);
			} else if (subState == 6) {
				g.setFont(font);
				g.setClip(0, 0, 176, 208);
				g.setColor(0);
				g.fillRect(0, 0, 176, 208);
				g.setColor(16777215);
				drawCenteredLines(g, "您找到了冷冻室|的钥匙卡|是否进入冷冻室？", 54, 17);
				// Both choice boxes use the width of the second label, placed at x 58 - width and
				// x 116.
				g.drawString("是", 58 - font.stringWidth("否"), 105, Graphics.TOP | Graphics.LEFT);
				g.drawString("否", 118, 105, Graphics.TOP | Graphics.LEFT);
				g.setColor(65280);
				int boxWidth = font.stringWidth("否") + 2;
				if (menuIndex == 0) {
					g.drawRect(58 - boxWidth, 104, boxWidth, font.getHeight());
				} else if (menuIndex == 1) {
					g.drawRect(116, 104, boxWidth, font.getHeight());
				}

				drawHud(g);
				drawSoftKeys(g, true, true);
			} else {
				// Example: an entry of 19 fills the 22 × 30 block at x 66, y 60.
				g.setColor(-65536);
				g.fillRect(pathOrder[menuIndex] % 8 * 22, pathOrder[menuIndex] / 8 * 30,
						22, 30);
				drawHud(g);
			}

		}
	}

	/**
	 * Redraws the status strip. A compass needle starts at (18, 190) and points in one of eight
	 * directions, each covering four dir steps. Digits are cut from digitImage by clipping a 5 × 8
	 * window and shifting the strip left 5 pixels per digit value. Example: health 75 shows 0, 7
	 * and 5, with the 7 drawn at x 66 - 35.
	 */
	public static final void drawHud(Graphics g) {
		g.setClip(0, 176, 176, 32);
		g.drawImage(statusBarImage, 0, 176, Graphics.TOP | Graphics.LEFT);
		g.setColor(16776960);
		if (player.dir < 4) {
			g.drawLine(18, 190, 18, 180);
			g.drawLine(17, 181, 19, 181);
		} else if (player.dir < 8) {
			g.drawLine(18, 190, 26, 182);
			g.drawLine(25, 182, 26, 183);
		} else if (player.dir < 12) {
			g.drawLine(18, 190, 28, 190);
			g.drawLine(27, 189, 27, 191);
		} else if (player.dir < 16) {
			g.drawLine(18, 190, 26, 198);
			g.drawLine(25, 198, 26, 197);
		} else if (player.dir < 20) {
			g.drawLine(18, 190, 18, 200);
			g.drawLine(17, 199, 19, 199);
		} else if (player.dir < 24) {
			g.drawLine(18, 190, 10, 198);
			g.drawLine(10, 197, 11, 198);
		} else if (player.dir < 28) {
			g.drawLine(18, 190, 8, 190);
			g.drawLine(9, 189, 9, 191);
		} else if (player.dir < 32) {
			g.drawLine(18, 190, 10, 182);
			g.drawLine(11, 182, 10, 183);
		}

		g.setClip(60, 187, 5, 8);
		g.drawImage(digitImage, 60 - player.health / 100 * 5, 187, Graphics.TOP | Graphics.LEFT);
		g.setClip(66, 187, 5, 8);
		g.drawImage(digitImage, 66 - player.health % 100 / 10 * 5, 187, Graphics.TOP | Graphics.LEFT);
		g.setClip(72, 187, 5, 8);
		g.drawImage(digitImage, 72 - player.health % 10 * 5, 187, Graphics.TOP | Graphics.LEFT);
		if (weaponIndex == 0) {
			g.setClip(98, 187, 5, 8);
			// Weapon 0 shows the glyph at strip offset 50 in both ammo cells instead of a count.
			g.drawImage(digitImage, 48, 179, Graphics.TOP | Graphics.LEFT);
			g.setClip(104, 187, 5, 8);
			g.drawImage(digitImage, 54, 179, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setClip(98, 187, 5, 8);
			// Ammo and shield draw the strip 8 pixels higher than health, so the clip shows its
			// second row of glyphs, and each shows two digits.
			g.drawImage(digitImage, 98 - ammo[weaponIndex] / 10 * 5, 179, Graphics.TOP | Graphics.LEFT);
			g.setClip(104, 187, 5, 8);
			g.drawImage(digitImage, 104 - ammo[weaponIndex] % 10 * 5, 179, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(143, 187, 5, 8);
		g.drawImage(digitImage, 143 - player.shield / 10 * 5, 179, Graphics.TOP | Graphics.LEFT);
		g.setClip(149, 187, 5, 8);
		g.drawImage(digitImage, 149 - player.shield % 10 * 5, 179, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the map at 11 pixels per cell, centred in the top 176 × 176 area, with map row 0 at
	 * the bottom. Each cell is an 11 × 11 clip of the overlayImage atlas, shifted to the tile's
	 * offset: 0 for code 53, 11 for 4, 77 for 5 and 33 otherwise. The player tile uses offset 66.
	 * Slots use 44, or 55 for kind 6, or 22 for kinds 7 and up, which appear only with the
	 * detector.
	 */
	public static final void drawMinimap(Graphics g) {
		int columns = map[0].length;
		int rows = map.length;
		int mapWidth = columns * 11;
		int mapHeight = rows * 11;
		int left = 176 - mapWidth >> 1;
		int top = 176 - mapHeight >> 1;
		int bottom = top + mapHeight;
		int x = left;
		int y = bottom - 11;

		// 地图从下往上逐行绘制，每格从小地图图集中选取对应图块
		for (int row = 0; row < rows; ++row) {
			for (int column = 0; column < columns; ++column) {
				int imageX;
				switch (map[row][column]) {
				case 4:
					imageX = x - 11;
					break;
				case 5:
					imageX = x - 77;
					break;
				case 53:
					imageX = x;
					break;
				default:
					imageX = x - 33;
					break;
				}

				g.setClip(x, y, 11, 11);
				g.drawImage(overlayImage, imageX, y, Graphics.TOP | Graphics.LEFT);
				x += 11;
			}

			x = left;
			y -= 11;
		}

		int playerX = left + player.tileX * 11;
		// y is flipped as for the grid, so tileY 0 sits on the bottom row.
		int playerY = bottom - 11 - player.tileY * 11;
		g.setClip(playerX, playerY, 11, 11);
		g.drawImage(overlayImage, playerX - 66, playerY, Graphics.TOP | Graphics.LEFT);

		for (int i = 0; i < enemies.length; ++i) {
			if (!enemies[i].removed) {
				int enemyX = left + enemies[i].tileX * 11;
				int enemyY = bottom - 11 - enemies[i].tileY * 11;
				int imageX;
				if (enemies[i].kind >= 7) {
					if (!hasDetector) {
						continue;
					}

					imageX = enemyX - 22;
				} else if (enemies[i].kind == 6) {
					imageX = enemyX - 55;
				} else {
					imageX = enemyX - 44;
				}

				g.setClip(enemyX, enemyY, 11, 11);
				g.drawImage(overlayImage, imageX, enemyY, Graphics.TOP | Graphics.LEFT);
			}
		}

	}

	public static final void enterGameOver() {
		mainImage = ResourceArchive.buildImage(ResourceArchive.readResource("gameover.png"));
		menuIndex = 0;
	}

	public static final void exitGameOver() {
		mainImage = null;
	}

	/**
	 * Returns to the title on confirm, or once more than 100 frames have passed, which is at least
	 * five seconds at the frame pacing. An up or down action on that frame holds it back.
	 */
	public static final void updateGameOver() {
		++menuIndex;
		if (actionSnapshot != 1 && actionSnapshot != 2 && (actionSnapshot == 10 || actionSnapshot == 5 || menuIndex > 100)) {
			requestState((byte) 1);
		}

	}

	public static final void drawGameOver(Graphics g) {
		g.drawImage(mainImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawSoftKeys(g, true, false);
	}

	public static final void enterSummary() {
		background = ResourceArchive.buildImage(ResourceArchive.readResource("bg.png"));
	}

	public static final void exitSummary() {
		background = null;
	}

	/**
	 * Confirm returns to the level select, where maxStage may now allow the next stage.
	 */
	public static final void updateSummary() {
		if (actionSnapshot != 1 && actionSnapshot != 2 && (actionSnapshot == 10 || actionSnapshot == 5)) {
			requestState((byte) 5);
		}

	}

	/**
	 * Shows this stage's earnings and the new total in 27-pixel rows.
	 */
	public static final void drawSummary(Graphics g) {
		g.setClip(0, 0, 176, 208);
		for (int row = 0; row <= 6; ++row) {
			for (int column = 0; column <= 5; ++column) {
				g.drawImage(background, column << 5, row << 5, Graphics.TOP | Graphics.LEFT);
			}
		}

		g.setColor(16777215);
		String text = "恭喜您逃出这一层|本关共获得金钱:|$" + moneyEarned + "|您的总金钱数为:|$" + money;
		drawCenteredLines(g, text, 32, 27);
		drawSoftKeys(g, true, false);
	}

	/**
	 * Starts the ending text at y 208 through animTick and sets cursor to its height, 17 pixels
	 * per counted line, so updateResults can tell when the text has passed the top.
	 */
	public static final void enterResults() {
		background = ResourceArchive.buildImage(ResourceArchive.readResource("gamefinish.png"));
		String text = "经过各种艰难险阻，您终于逃出了研究所，恭喜。||游戏结束";
		messageScroll = 0;
		message = wrapText(text, font, 168);
		animTick = 208;
		cursor = countLines(message) * 17;
	}

	public static final void exitResults() {
		background = null;
		message = null;
	}

	/**
	 * Moves the text up one pixel per frame and returns to the title once animTick < -cursor.
	 * Example: a cursor of 68 ends after 277 frames.
	 */
	public static final void updateResults() {
		--animTick;
		if (animTick < -cursor) {
			requestState((byte) 1);
		}

	}

	public static final void drawResults(Graphics g) {
		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setColor(16777215);
		g.setFont(font);
		drawCenteredLines(g, message, animTick + messageScroll, 17);
	}

	/**
	 * Must run before any sound call, because every sound method indexes players.
	 */
	public static final void initPlayers() {
		players = new Player[4];
	}

	/**
	 * Stops, deallocates and closes each filled slot, then empties it. Exceptions are ignored, so
	 * one failing player does not stop the rest from being handled.
	 */
	public static final void releaseSounds() {
		for (int i = 0; i < 4; ++i) {
			if (players[i] != null) {
				try {
					players[i].stop();
					players[i].deallocate();
					players[i].close();
					players[i] = null;
				} catch (Exception e) {
				}
			}
		}

		System.gc();
	}

	/**
	 * Builds a player for slot soundIndex from archive bytes when sound is on. The type is
	 * everything after the first '.', so "intro.mid" gives "mid" and audio/midi; any other type
	 * gets audio/x-wav. If the call throws, the slot keeps what it held. A new player that is
	 * already prefetched is deallocated until startSound needs it.
	 */
	public static final void loadSound(String sndFilename, int soundIndex) {
		if (soundEnabled) {
			try {
				byte[] data = ResourceArchive.readResource(sndFilename);
				String type = sndFilename.substring(sndFilename.indexOf(".") + 1);
				System.out.println(new StringBuffer("sound type = ").append(type).toString());
				players[soundIndex] = Manager.createPlayer(new ByteArrayInputStream(data),
						type.equals("mid") ? "audio/midi" : "audio/x-wav");
				if (players[soundIndex].getState() == Player.PREFETCHED) {
					players[soundIndex].deallocate();
					return;
				}
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Stops every slot, then plays this one from media time 1. stopSounds has just stopped any
	 * running player, so a sound already playing restarts. An empty slot makes getState throw; the
	 * exception is printed and nothing plays.
	 */
	public static final void startSound(int soundIndex) {
		if (soundEnabled) {
			stopSounds();

			try {
				// 依次推进播放器状态：UNREALIZED -> REALIZED -> PREFETCHED -> 播放
				switch (players[soundIndex].getState()) {
				case Player.UNREALIZED:
					players[soundIndex].realize();
				case Player.REALIZED:
					players[soundIndex].prefetch();
				case Player.PREFETCHED:
					players[soundIndex].setMediaTime(1L);
					players[soundIndex].start();
				default:
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Stops every filled slot without releasing it, so startSound can play it again. Does nothing
	 * when sound is off.
	 */
	public static final void stopSounds() {
		if (soundEnabled) {
			for (int i = 0; i < 4; ++i) {
				if (players[i] != null) {
					try {
						players[i].stop();
					} catch (Exception e) {
					}
				}
			}

		}
	}

	/**
	 * Stores the sound flag in MAOPTION as one int, 1 for on.
	 */
	public static final void saveSettings() {
		int[] values = new int[1];
		values[0] = soundEnabled ? 1 : 0;
		RecordStorage.writeInts("MAOPTION", values, 1);
	}

	/**
	 * Writes 13 ints in the order loadProgress reads them: stage, maxStage, money, shield, health,
	 * the owned flags for weapons 1 to 4, then their ammo. Weapon 0 and moneyEarned are not
	 * stored.
	 */
	public static final void saveProgress() {
		int[] values = new int[13];
		int offset = 0;
		values[offset++] = stage;
		values[offset++] = maxStage;
		values[offset++] = money;
		values[offset++] = player.shield;
		values[offset++] = player.health;

		for (int i = 1; i < 5; ++i) {
			values[offset++] = weaponOwned[i] ? 1 : 0;
		}

		for (int i = 1; i < 5; ++i) {
			values[offset++] = ammo[i];
		}

		System.out.println(new StringBuffer("save offset = ").append(offset).toString());
		RecordStorage.writeInts("MutantAlert", values, 1);
	}

	/**
	 * Returns false when MutantAlert has no records or the read throws, and callers then start
	 * over with resetProgress. On success it restores the fields in save order, marks weapon 0
	 * owned and clears moneyEarned. A failure partway through leaves the fields already assigned
	 * changed.
	 */
	public static final boolean loadProgress() {
		if (RecordStorage.recordCount("MutantAlert") <= 0) {
			return false;
		} else {
			try {
				int[] values = RecordStorage.readInts("MutantAlert", 13, 1);
				int offset = 0;
				stage = values[offset++];
				maxStage = values[offset++];
				money = values[offset++];
				moneyEarned = 0;
				player.shield = values[offset++];
				player.health = values[offset++];
				weaponOwned[0] = true;

				for (int i = 1; i < 5; ++i) {
					weaponOwned[i] = values[offset++] == 1;
				}

				for (int i = 1; i < 5; ++i) {
					ammo[i] = (byte) values[offset++];
				}

				System.out.println(new StringBuffer("load offset = ").append(offset).toString());
				return true;
			} catch (Exception e) {
				System.out.println("ERROR Save Settings!");
				return false;
			}
		}
	}

	/**
	 * Sets new-game values: stage 0 as the only open stage, 100 money and 100 health, no shield,
	 * only weapon 0 and empty ammo for the others. With cheatDetected set, it instead gives
	 * Integer.MAX_VALUE money and opens all five stages.
	 */
	public static final void resetProgress() {
		stage = 0;
		maxStage = 0;
		money = 100;
		moneyEarned = 0;
		player.shield = 0;
		player.health = 100;
		weaponOwned[0] = true;

		for (int i = 1; i < 5; ++i) {
			weaponOwned[i] = false;
			ammo[i] = 0;
		}

		if (cheatDetected) {
			money = Integer.MAX_VALUE;
			maxStage = 4;
		}

		weaponIndex = 0;
	}
}
