/*
 * Plays the game end to end on one emulated MIDlet, reaching into the running Game by reflection
 * to read its fields and to rig rooms, creatures and stats. The tests run in name order and build
 * on each other's end state. They share the start column sx, the snapshot taken at the save, the
 * high score from the win and the settings store written by the options test. Helpers pair each
 * key press with the field change that proves it landed. They also wait through the house ad,
 * which must count down before the title or the next floor comes back.
 */
package AldeLia;

import static AldeLia.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The jobs of ../shared/JOBS.md, played in order on one running game: first launch, a Novice
 * game that is saved, lost and loaded, two floors with the shop, the win, options, quit, a second
 * launch and the house ad.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest
{
	/**
	 * Milliseconds allowed for the house ad to give way to the title or the next floor.
	 */
	private static final long AD = 40000;
	/**
	 * Start room column of the current floor, set in a04 and again in a21; later tests step south
	 * from (sx, 1).
	 */
	private static int sx;
	/**
	 * Room and stat snapshots taken in a12 right after the in-game save, compared after the load
	 * in a15.
	 */
	private static String[][] savedRooms;
	private static int[] savedStats;
	/**
	 * Score recorded at the win in a17, then expected in the settings record (a18) and after a
	 * relaunch (a20).
	 */
	private static int highScore;

	/**
	 * Reads an int field of the current Game by reflection; the cast fails if the field holds a
	 * non-Integer.
	 */
	private static int i(String name)
	{
		return ((Integer) get(game(), name)).intValue();
	}

	private static boolean b(String name)
	{
		return ((Boolean) get(game(), name)).booleanValue();
	}

	private static String s(String name)
	{
		return (String) get(game(), name);
	}

	private static LegendsRoomData room(int x, int y)
	{
		// Null where the level has no room.
		return SGNCanvas.Level.rooms[x][y];
	}

	private static boolean at(int x, int y)
	{
		// World coordinates are room index times 10, so room (8, 1) is playerX 80, playerZ 10; the
		// 0.01 margin allows float rounding.
		return Math.abs(game().playerX - x * 10) < 0.01 && Math.abs(game().playerZ - y * 10) < 0.01;
	}

	private static void menuTo(int index) throws InterruptedException
	{
		// Moves one step at a time and rereads the index after each press, so a press the game
		// dropped is simply retried.
		while (i("menuIndex") != index) {
			final int from = i("menuIndex");
			press(from < index ? DOWN : UP, "the cursor to move", () -> i("menuIndex") != from);
		}
	}

	/** From the start room facing south, steps into the room ahead after arranging it. */
	private static void enterRoomAhead(int chestType, int itemType, CreatureObject creature) throws InterruptedException
	{
		assertTrue(at(sx, 1));
		assertEquals(180f, game().cameraAngle, 0f);
		// The room ahead is rewritten before the step, so the test, not the level generator,
		// decides what the player meets.
		LegendsRoomData ahead = room(sx, 2);
		ahead.ChestType = (byte) chestType;
		ahead.SetItem(itemType, new Transform());
		ahead.Creature = creature;
		press(UP, "a step forward", () -> i("roomY") == 2);
	}

	private static void stepBack() throws InterruptedException
	{
		press(DOWN, "a step back", () -> i("roomY") == 1);
		// roomY flips back before the step animation ends, so this also waits for the exact
		// position and for the chest flag to clear.
		waitUntil("the step to end", () -> at(sx, 1) && !b("onChest"), 5000);
	}

	private static void toTitleAfterAd() throws InterruptedException
	{
		// showAd sets the state, or ShowInGameAd, a moment before the house ad's soft key text
		waitUntil("the house ad", () -> state() == 5 && "Upgrade Now".equals(s("leftSoftText")), 60000);
		long start = System.currentTimeMillis();
		// Measured from the first ad frame, so the 13 s floor below proves the countdown actually
		// ran.
		waitUntil("the title", () -> state() == 1 && "Start".equals(s("leftSoftText")), AD);
		assertTrue("the 15 s countdown", System.currentTimeMillis() - start > 13000);
	}

	private static void exitToTitle() throws InterruptedException
	{
		if (b("onChest")) {
			// the menu key is the chest's OK while the player stands on one
			press(LEFT_SOFT, "the chest to open", () -> !b("onChest"));
			press(RIGHT_SOFT, "the chest to close", () -> !b("itemsShown") && !b("showingMap"));
		}
		press(RIGHT_SOFT, "the menu", () -> b("showingPauseMenu"));
		// Key code 54 with no wait picks the menu entry that leaves to the title; the ad and title
		// checked next confirm it.
		press(54);
		toTitleAfterAd();
	}

	private static void loadSaved() throws InterruptedException
	{
		// Index 1 is Load; the floor counts as loaded once the state is 2 with 3D drawing on.
		menuTo(1);
		press(LEFT_SOFT, "the saved floor", () -> state() == 2 && SGNCanvas.Enable3D);
	}

	private static CreatureObject creature(int health, int damage)
	{
		CreatureObject c = new CreatureObject();
		c.SetStats(health, damage);
		// Every clip starts at frame 0 and idle, fight and die last 1000, while ready has length
		// 0, so a fight falls back to idle.
		c.SetAnimations(0, 1000, 0, 0, 0, 1000, 0, 1000);
		return c;
	}

	private static void startNovice() throws InterruptedException
	{
		// Index 0 is Start; key 49 on the difficulty screen picks Novice, and the floor is ready
		// once the compass has a value.
		menuTo(0);
		press(LEFT_SOFT, "the difficulty screen", () -> b("showingFloorSelect"));
		press(49);
		waitUntil("the floor", () -> state() == 2 && SGNCanvas.Enable3D && game().compassDirection != null, 30000);
	}

	/** Puts the player in room x,y facing angle, between two ticks of the game loop. */
	private static void teleport(int x, int y, int angle) throws InterruptedException
	{
		// The angle and both coordinates change under one lock on the Game, so they land together.
		synchronized (game()) {
			game().cameraAngle = angle;
			game().playerX = x * 10;
			game().playerZ = y * 10;
		}
		// roomX and roomY are the game's own reading of the new position, so this waits for the
		// loop to see it.
		waitUntil("the teleport", () -> i("roomX") == x && i("roomY") == y, 5000);
	}

	/** Stands beside the exit, whichever edge it is on, and steps into it. */
	private static void takeExit() throws InterruptedException
	{
		LegendsLevel level = SGNCanvas.Level;
		// The exit lies on the north or south edge, so the player stands in row 1 facing north (0)
		// or in row 15 facing south (180).
		assertTrue(level.OutY == 0 || level.OutY == 16);
		teleport(level.OutX, level.OutY == 0 ? 1 : 15, level.OutY == 0 ? 0 : 180);
		press(UP, "the shop", () -> b("inShop"));
		assertEquals("Finished", s("rightSoftText"));
	}

	/** Leaves the shop and waits through the ad for the next floor, which starts at the exit's column. */
	private static void finishShop() throws InterruptedException
	{
		// Read before leaving, because the next floor replaces SGNCanvas.Level.
		final int outX = SGNCanvas.Level.OutX, outY = SGNCanvas.Level.OutY, floor = i("floor");
		// The right soft key reads Finished in the shop.
		press(RIGHT_SOFT);
		waitUntil("the house ad between floors", () -> game().ShowInGameAd && "Upgrade Now".equals(s("leftSoftText")), 10000);
		waitUntil("the next floor", () -> SGNCanvas.Enable3D && !game().ShowInGameAd, AD);
		// The floor number rose on entering the exit (a16 sees 1 right after takeExit) and does
		// not rise again here.
		assertEquals(floor, i("floor"));
		assertEquals(outX, SGNCanvas.Level.StartX);
		assertEquals(outX, i("roomX"));
		// For example, an exit at row 16 puts the player in row 15 of the new floor, in the exit's
		// column.
		assertEquals(outY == 0 ? 1 : 15, i("roomY"));
	}

	@Test
	public void a01_firstLaunchShowsSplashSetupNoticeAdAndTitle() throws Exception
	{
		launch();
		// State 0 is the splash, with bob 1 enabled as shape 3.
		waitUntil("the splash", () -> state() == 0 && GoSGNGameShell.BobSystem.GetBobEnabled(1) && GoSGNGameShell.BobSystem.GetBobShape(1) == 3, 10000);
		waitUntil("the soft-key setup", () -> state() == 4 && b("selectingSoftKeys"), 20000);
		press(LEFT_SOFT, "the left key", () -> game().keySoftLeft == LEFT_SOFT);
		// After the left key is taken, the setup moves to step 2 and asks for the right key.
		waitUntil("the right key step", () -> i("softKeyStep") == 2, 5000);
		press(RIGHT_SOFT, "the right key", () -> game().keySoftRight == RIGHT_SOFT);
		waitUntil("the notice", () -> current() instanceof Alert && "Important Notice".equals(((Alert) current()).getTitle()), 10000);
		// Each key code is stored as its decimal text in a store of its own.
		assertEquals("-6", record("SGNLOL1_SKL", 1));
		assertEquals("-7", record("SGNLOL1_SKR", 1));
		chooseAlertCommand("I Accept");
		// The first character of the settings record is the accepted notice, as settingsRoundTrip
		// shows.
		assertEquals('Y', record("lol1stngs", 1).charAt(0));
		toTitleAfterAd();
	}

	@Test
	public void a02_titleMenuMovesCursorAndPicks() throws Exception
	{
		String[] labels = { "Start", "Load", "Options", "Help", "Quit" };
		SGNBobSystem bobs = GoSGNGameShell.BobSystem;
		for (int index = 0; index < 5; index++) {
			menuTo(index);
			assertEquals(labels[index], s("leftSoftText"));
			// The sword bob sits 129 px below bob 0 plus 21 px per entry, so Options (index 2) is
			// at bob 0's y + 171.
			final int y = bobs.GetBobY(0) + 129 + index * 21;
			waitUntil("the sword", () -> bobs.GetBobY(1) == y, 2000);
		}
		// Holding DOWN on the last entry leaves the cursor there rather than wrapping.
		hold(DOWN, 400);
		assertEquals(4, i("menuIndex"));
		menuTo(2);
		press(FIRE, "the options", () -> b("showingOptions"));
		// Key 35 closes the options, and the title (state 1) remains.
		press(35, "the options to close", () -> !b("showingOptions"));
		assertEquals(1, state());
	}

	@Test
	public void a03_loadWithoutSaveSaysNoSaveFile() throws Exception
	{
		menuTo(1);
		// With no save yet, Load only sets a status line and stays on the title.
		press(LEFT_SOFT, "the status", () -> "No Save File".equals(s("statusText")));
		assertEquals(1, state());
	}

	@Test
	public void a04_newGameBuildsSavesAndEntersFloorOne() throws Exception
	{
		startNovice();
		LegendsLevel level = SGNCanvas.Level;
		sx = level.StartX;
		// The grid is 17 by 17 and the first floor's exit is on row 16.
		assertEquals(17, level.rooms.length);
		assertEquals(16, level.OutY);
		int creatures = 0, mapChests = 0, records = 0;
		for (int x = 0; x < 17; x++) {
			for (int y = 0; y < 17; y++) {
				if (room(x, y) != null) {
					records++;
					creatures += room(x, y).Creature != null ? 1 : 0;
					mapChests += room(x, y).ChestType == 8 ? 1 : 0;
				}
			}
		}
		// The counts assume a Novice first floor: 20 creatures and exactly one map chest (type 8).
		assertEquals(20, creatures);
		assertEquals(1, mapChests);
		String[] messages = (String[]) get(game(), "messages");
		assertEquals("Saving Level 1", messages[2]);
		assertEquals("Entering Level 1", messages[3]);
		// The save store holds 25 records plus one per room; a floor of 150 rooms gives 175.
		assertEquals(25 + records, recordCount("lol1save"));
		assertTrue(at(sx, 1));
		assertEquals(20, i("health"));
		assertEquals(9, i("food"));
		waitUntil("the compass", () -> "S".equals(game().compassDirection), 5000);
		// Bob 1 changes to shape 7 once play begins.
		assertEquals(7, GoSGNGameShell.BobSystem.GetBobShape(1));
		// clear the start room of what the generator may have put there
		room(sx, 1).ChestType = 0;
		room(sx, 1).ItemType = 0;
	}

	@Test
	public void a05_moveAndTurn() throws Exception
	{
		// The start room's back wall stops the step, so the position must not change.
		hold(DOWN, 600);
		assertTrue("the wall behind blocks", at(sx, 1));
		enterRoomAhead(0, 0, null);
		waitUntil("the room ahead to be visited", () -> at(sx, 2) && room(sx, 2).Visited, 5000);
		// The room's own save record marks it visited with 'Y' at index 8.
		assertEquals('Y', record("lol1save", room(sx, 2).SaveRecordNumber).charAt(8));
		press(RIGHT, "a right turn", () -> game().cameraAngle == 90);
		waitUntil("the compass", () -> "W".equals(game().compassDirection), 5000);
		press(LEFT, "a left turn", () -> game().cameraAngle == 180);
		waitUntil("the compass", () -> "S".equals(game().compassDirection), 5000);
		stepBack();
	}

	@Test
	public void a06_mapShowsVisitedRoomsAndCloses() throws Exception
	{
		press(49, "the map", () -> b("showingMap"));
		assertEquals("OK", s("rightSoftText"));
		// The floor index counts from 0 while the messages say Level 1; this game has 3 floors.
		assertEquals(0, i("floor"));
		assertEquals(3, i("totalFloors"));
		Image map = (Image) get(game(), "mapImage");
		int[] pixel = new int[1];
		// Map cells are 6 px per room, sampled 2 px in, so room (sx, 2) is read at (sx*6+2, 14);
		// the mask drops alpha.
		map.getRGB(pixel, 0, 1, sx * 6 + 2, 2 * 6 + 2, 1, 1);
		assertEquals(0xAAAA00, pixel[0] & 0xFFFFFF);
		map.getRGB(pixel, 0, 1, 8 * 6 + 2, 16 * 6 + 2, 1, 1);
		assertEquals(0xAA7700, pixel[0] & 0xFFFFFF);
		// Key 49, key 35 and the right soft key each close the map.
		press(49, "the map to close with 1", () -> !b("showingMap"));
		press(49, "the map", () -> b("showingMap"));
		press(35, "the map to close with #", () -> !b("showingMap"));
		press(49, "the map", () -> b("showingMap"));
		press(RIGHT_SOFT, "the map to close with the right soft key", () -> !b("showingMap"));
		assertEquals("Menu", s("rightSoftText"));
	}

	@Test
	public void a07_equipmentShowsSlotsAndCloses() throws Exception
	{
		press(51, "the equipment", () -> b("showingEquipment"));
		assertEquals("OK", s("rightSoftText"));
		// Unequipped, damage is 5 and armour 0, and bobs 3 to 10 show the eight equipment slots.
		assertEquals(5, i("damage"));
		assertEquals(0, i("armorPercent"));
		for (int bob = 3; bob <= 10; bob++) {
			assertTrue(GoSGNGameShell.BobSystem.GetBobEnabled(bob));
		}
		press(RIGHT_SOFT, "the equipment to close with OK", () -> !b("showingEquipment"));
		press(51, "the equipment", () -> b("showingEquipment"));
		press(51, "the equipment to close with 3", () -> !b("showingEquipment"));
		assertEquals("Menu", s("rightSoftText"));
	}

	@Test
	public void a08_eatOneServingOrUntilFull() throws Exception
	{
		final int max = i("maxHealth"), food = i("food");
		set(game(), "health", Integer.valueOf(max - 12));
		// Key 55 eats one serving, which restores 5 health.
		press(55, "one serving", () -> i("health") == max - 7);
		// Key 57 eats until full: two servings bring health to max-2, and a third would pass the
		// cap, so it is skipped.
		press(57, "eating until full", () -> i("food") == food - 2);
		Thread.sleep(1500);
		assertEquals("a serving that does not fit whole is not eaten", max - 2, i("health"));
		// Key 55 eats a serving even when it only partly fits, stopping at the cap and using a
		// third food.
		press(55, "a capped serving", () -> i("health") == max);
		assertEquals(food - 3, i("food"));
	}

	@Test
	public void a09_chestsGiveFoodAndTheMap() throws Exception
	{
		final int food = i("food");
		// Chest type 1 with item 3 is a food chest; key 48 opens it.
		enterRoomAhead(1, 3, null);
		waitUntil("the chest", () -> b("onChest"), 5000);
		assertEquals("Open", s("leftSoftText"));
		press(48, "the chest to open", () -> b("itemsShown"));
		String[] panel = (String[]) get(game(), "panelText");
		// The panel's second line begins with the food found, so "4 ..." means food rose by 4.
		assertEquals(food + Integer.parseInt(panel[1].split(" ")[0]), i("food"));
		press(RIGHT_SOFT, "the panel to close", () -> !b("itemsShown"));
		// An opened chest becomes type 0.
		assertEquals(0, room(sx, 2).ChestType);
		stepBack();
		enterRoomAhead(8, 1, null);
		waitUntil("the chest", () -> b("onChest"), 5000);
		// FIRE opens the type 8 chest straight into the map and sets both map flags.
		press(FIRE, "the map chest to open", () -> b("showingMap"));
		assertTrue(b("mapRevealed"));
		assertTrue(b("foundMap"));
		press(49, "the map to close", () -> !b("showingMap"));
		stepBack();
	}

	@Test
	public void a10_fightKillsTheCreatureAndLeavesLoot() throws Exception
	{
		final int maxHealth = i("maxHealth"), food = i("food");
		// One health and no damage: the creature dies to the first blow and cannot hurt the
		// player.
		CreatureObject spider = creature(1, 0);
		enterRoomAhead(0, 5, spider);
		waitUntil("the creature to die", () -> room(sx, 2).Creature == null, 60000);
		assertEquals(CreatureObject.ANIMATION_Die, spider.animationState);
		// A kill raises maxHealth by 1 and leaves a loot bag as chest type 3 in the room.
		assertEquals(maxHealth + 1, i("maxHealth"));
		assertEquals(3, room(sx, 2).ChestType);
		waitUntil("the loot bag", () -> b("onChest") && "Open".equals(s("leftSoftText")), 5000);
		press(LEFT_SOFT, "the bag to open", () -> b("itemsShown"));
		assertEquals("Spider Meat", ((String[]) get(game(), "panelText"))[0]);
		assertTrue(i("food") > food);
		press(RIGHT_SOFT, "the panel to close", () -> !b("itemsShown"));
		stepBack();
	}

	@Test
	public void a11_hiddenCanvasPausesTheGame() throws Exception
	{
		// The room ahead is emptied so that the step made on resuming lands on no chest.
		room(sx, 2).ChestType = 0;
		room(sx, 2).ItemType = 0;
		// Showing any other Displayable hides the canvas, which pauses the game.
		Display.getDisplay(midlet()).setCurrent(new Form("elsewhere"));
		waitUntil("the pause", () -> GoSGNGameShell.Paused, 5000);
		// The key stays held through the pause; the step must wait for the canvas to return and
		// then happen without a new press.
		GoSGNGameShell.TheCanvas.keyPressed(UP);
		try {
			Thread.sleep(1500);
			assertTrue("no move while hidden", at(sx, 1));
			Display.getDisplay(midlet()).setCurrent(GoSGNGameShell.TheCanvas);
			waitUntil("the move after resuming", () -> i("roomY") == 2, 10000);
		} finally {
			GoSGNGameShell.TheCanvas.keyReleased(UP);
		}
		stepBack();
	}

	@Test
	public void a12_inGameMenuSavesOpensOptionsAndResumes() throws Exception
	{
		press(RIGHT_SOFT, "the menu", () -> b("showingPauseMenu"));
		assertEquals("Cancel", s("rightSoftText"));
		// Set before saving so the snapshot holds a full chest.
		room(sx, 2).ChestType = 2; // gold, opened after the load in a15
		// In the pause menu, key 52 saves, 50 opens the options, 49 resumes and # opens the menu
		// again.
		press(52, "the save", () -> "Saved.".equals(s("pauseTitle")));
		savedRooms = rooms();
		savedStats = stats();
		press(50, "the options", () -> b("showingOptions"));
		press(35, "the options to close", () -> !b("showingOptions"));
		assertTrue(b("showingPauseMenu"));
		press(49, "the game to resume", () -> !b("showingPauseMenu"));
		press(35, "the menu by #", () -> b("showingPauseMenu"));
		press(RIGHT_SOFT, "the game to resume", () -> !b("showingPauseMenu"));
		assertEquals("Menu", s("rightSoftText"));
	}

	@Test
	public void a13_instructionsFromTheMenuLeaveTheGameRunning() throws Exception
	{
		press(RIGHT_SOFT, "the menu", () -> b("showingPauseMenu"));
		// Key 51 in the pause menu shows the instructions as an Alert.
		press(51);
		waitUntil("the instructions", () -> current() instanceof Alert && "Instructions".equals(((Alert) current()).getTitle()), 10000);
		chooseAlertCommand(Alert.DISMISS_COMMAND.getLabel());
		waitUntil("the game again", () -> current() == GoSGNGameShell.TheCanvas && !GoSGNGameShell.Paused, 10000);
		waitUntil("the help to end", () -> !midlet().HelpShown, 10000);
		// Dismissing the help must keep the same MIDlet running, unexited and still paused in its
		// menu.
		assertFalse(game().Exited);
		assertSame(midlet(), MIDletBridge.getCurrentMIDlet());
		assertTrue(b("showingPauseMenu"));
		press(49, "the game to resume", () -> !b("showingPauseMenu"));
		assertEquals(2, state());
	}

	@Test
	public void a14_deathShowsGameOverThenTitle() throws Exception
	{
		// A creature this strong kills the player.
		enterRoomAhead(0, 6, creature(10000, 10000));
		waitUntil("the death", () -> b("gameOver"), 60000);
		assertEquals(0, i("health"));
		assertEquals("You have died!", ((String[]) get(game(), "messages"))[3]);
		// Presses repeat because a single FIRE may land between loop passes and be lost.
		while (b("gameOver")) {
			press(FIRE);
			Thread.sleep(300);
		}
		toTitleAfterAd();
	}

	@Test
	public void a15_loadResumesTheSavedGame() throws Exception
	{
		loadSaved();
		// Stats and every room must match what a12 saved, even though the player died in between.
		assertArrayEquals(savedStats, stats());
		String[][] loaded = rooms();
		for (int x = 0; x < 17; x++) {
			assertArrayEquals(savedRooms[x], loaded[x]);
		}
		assertTrue(at(sx, 1));
		assertEquals(180f, game().cameraAngle, 0f);
		// a chest opened after a load is autosaved as emptied
		press(UP, "a step forward", () -> i("roomY") == 2);
		waitUntil("the chest", () -> b("onChest"), 5000);
		final int gold = i("gold");
		press(LEFT_SOFT, "the chest to open", () -> b("itemsShown"));
		final int looted = i("gold");
		assertTrue(looted > gold);
		press(RIGHT_SOFT, "the panel to close", () -> !b("itemsShown") && "Menu".equals(s("rightSoftText")));
		// Leaving without a manual save means the second load shows only what the autosave wrote.
		exitToTitle();
		loadSaved();
		assertEquals("the chest stays empty", 0, room(sx, 2).ChestType);
		// The looted gold was autosaved along with the emptied chest.
		assertEquals(looted, i("gold"));
	}

	@Test
	public void a16_exitLeadsThroughTheShopToTheNextFloor() throws Exception
	{
		takeExit();
		// Entering the exit has already moved to floor 1, and the shop's first item is the Copper
		// Sword.
		assertEquals(1, i("floor"));
		assertEquals("Copper Sword", ((String[]) get(game(), "panelText"))[0]);
		set(game(), "gold", Integer.valueOf(0));
		// Key 49 buys the first item; with 0 gold it is refused and slot 0 stays 0.
		press(49, "the refusal", () -> "Not Enough Money".equals(s("statusText")));
		assertEquals(0, ((int[]) get(game(), "equipped"))[0]);
		set(game(), "gold", Integer.valueOf(100));
		press(49, "the purchase", () -> ((int[]) get(game(), "equipped"))[0] == 1);
		// 100 - 50 shows the sword's price is 50.
		assertEquals(50, i("gold"));
		finishShop();
	}

	@Test
	public void a17_kingsCrownOnTheLastFloorWins() throws Exception
	{
		// A second exit brings floor 2, the last of the three.
		takeExit();
		finishShop();
		LegendsLevel level = SGNCanvas.Level;
		// The last floor's exit coordinates are both 0.
		assertEquals(0, level.OutX + level.OutY);
		int cx = 0, cy = 0;
		// Only inner rooms are searched for the type 7 chest; if there are several, the last one
		// found is used.
		for (int x = 1; x < 16; x++) {
			for (int y = 1; y < 16; y++) {
				if (room(x, y) != null && room(x, y).ChestType == 7) {
					cx = x;
					cy = y;
				}
			}
		}
		assertTrue("a dark chest", cx > 0);
		final int gold = i("gold");
		// stand in an open neighbour facing the chest: angle 0 is north, 90 west, 180 south, 270 east
		int[][] from = { { 0, 1, 0 }, { 0, -1, 180 }, { 1, 0, 90 }, { -1, 0, 270 } };
		// Each entry is a neighbour offset and a facing angle: {0, 1, 0} stands one room south of
		// the chest and faces north.
		for (int[] f : from) {
			if (room(cx + f[0], cy + f[1]) != null) {
				teleport(cx + f[0], cy + f[1], f[2]);
				break;
			}
		}
		final int tx = cx, ty = cy;
		press(UP, "the chest room", () -> i("roomX") == tx && i("roomY") == ty);
		waitUntil("the chest", () -> b("onChest"), 5000);
		press(LEFT_SOFT, "the chest to open", () -> b("itemsShown"));
		assertEquals("King's Crown", ((String[]) get(game(), "panelText"))[0]);
		// The King's Crown is worth 1500 gold.
		assertEquals(gold + 1500, i("gold"));
		// Closing the crown's panel ends the game as a win.
		press(RIGHT_SOFT, "the win", () -> b("gameOver") && b("kingsCrownFound"));
		// The credits start below the screen and scroll up into view.
		waitUntil("the win screen", () -> i("creditsY") < GoSGNGameShell.ScreenHeight - 2, 5000);
		highScore = i("highScore");
		assertTrue(highScore >= 1500);
		press(FIRE);
		toTitleAfterAd();
		assertEquals(highScore, i("highScore"));
		// a new game can follow the win
		startNovice();
		exitToTitle();
	}

	@Test
	public void a18_optionsAreSavedInTheSettings() throws Exception
	{
		menuTo(2);
		press(LEFT_SOFT, "the options", () -> b("showingOptions"));
		// Keys 1 to 4 toggle sound, graphics level, battle music and autosave.
		press(49, "sound off", () -> !b("soundOn"));
		press(50, "medium graphics", () -> i("graphicsLevel") == 1);
		press(51, "battle music off", () -> !b("battleMusic"));
		press(52, "autosave off", () -> !b("autosave"));
		press(RIGHT_SOFT, "the options to close", () -> !b("showingOptions"));
		assertFalse(GoSGNGameShell.SoundSystem.enabled);
		String settings = record("lol1stngs", 1);
		// The record is eula, sound, save file, battle music, autosave, recovery, graphics letter
		// and high score, so medium graphics is 'm'.
		assertEquals("YNYNNNm" + highScore, settings);
	}

	@Test
	public void a19_quitEndsTheMidlet() throws Exception
	{
		final GameMIDlet midlet = midlet();
		// Index 4 is Quit; the Exited flag comes before the MIDlet leaves the bridge.
		menuTo(4);
		press(LEFT_SOFT, "the quit", () -> game().Exited);
		waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 10000);
	}

	@Test
	public void a20_secondLaunchSkipsSetupAndNoticeAndReadsSettings() throws Exception
	{
		Game first = game();
		launch();
		// A relaunch builds a new Game.
		assertNotSame(first, game());
		boolean asked = false;
		// Until the title (state 1), only the splash (0), setup (4) or ad (5) may show; the flag
		// records whether setup or an alert appeared.
		while (state() != 1) {
			asked |= state() == 4 || current() instanceof Alert;
			assertTrue(state() == 0 || state() == 4 || state() == 5);
			Thread.sleep(50);
		}
		assertFalse("setup or notice shown again", asked);
		// The soft keys come back from their stores and the options from the settings record that
		// a18 wrote.
		assertEquals(LEFT_SOFT, game().keySoftLeft);
		assertFalse(b("soundOn"));
		assertEquals(1, i("graphicsLevel"));
		assertFalse(b("battleMusic"));
		assertFalse(b("autosave"));
		assertEquals(highScore, i("highScore"));
	}

	@Test
	public void a21_loadRightAfterAFloorStartResumesInTheStartRoom() throws Exception
	{
		// a save whose first number cannot be read fails back to the title, once
		RecordStore.deleteRecordStore("lol1save");
		RecordStore rs = RecordStore.openRecordStore("lol1save", true);
		// Read as UTF data this is a length of 1 and the text "x", a string that is not a number.
		rs.addRecord(new byte[] { 0, 1, 'x' }, 0, 3);
		rs.closeRecordStore();
		menuTo(1);
		// Waiting on the shop as well catches a failed load that went on into play.
		press(LEFT_SOFT, "the failed load", () -> state() == 5 || b("inShop"));
		assertFalse("the shop after a failed load", b("inShop"));
		toTitleAfterAd();
		assertEquals("Recover Failed!", s("statusText"));
		// The status is still timed when the title returns, so it shows there.
		assertTrue(i("statusTimer") > 0);
		startNovice();
		sx = SGNCanvas.Level.StartX;
		// autosave is off since a18, so the floor start is the only save
		exitToTitle();
		// With autosave off, the load can only restore the floor start: (sx, 1) facing south.
		loadSaved();
		assertTrue(at(sx, 1));
		assertEquals(180f, game().cameraAngle, 0f);
		waitUntil("the compass", () -> "S".equals(game().compassDirection), 5000);
		enterRoomAhead(0, 0, null);
	}

	@Test
	public void a22_houseAdUpgradeCallsThePlatformAndExits() throws Exception
	{
		final GameMIDlet midlet = midlet();
		press(RIGHT_SOFT, "the menu", () -> b("showingPauseMenu"));
		press(54);
		// An AdTimer under 15 means the ad countdown has begun.
		waitUntil("the ad", () -> state() == 5 && game().AdTimer < 15, 30000);
		// With no banner, the house ad image is shown, and its Upgrade Now key ends the MIDlet.
		assertNull(game().banner);
		assertNotNull(get(game(), "adImage"));
		assertEquals("Upgrade Now", s("leftSoftText"));
		press(LEFT_SOFT);
		waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 10000);
		assertTrue(game().Exited);
	}

	/** What the save keeps of each room: walls, item, chest, visited and creature health. */
	private static String[][] rooms()
	{
		String[][] rooms = new String[17][17];
		for (int x = 0; x < 17; x++) {
			for (int y = 0; y < 17; y++) {
				LegendsRoomData r = room(x, y);
				if (r != null) {
					// Each room is joined into one string with "/" between fields, so one array
					// compare checks them all; "-" means no creature and rooms that do not exist
					// stay null.
					rooms[x][y] = "" + r.WallNorth + r.WallSouth + r.WallEast + r.WallWest + "/" + r.ItemType + "/" + r.ChestType
						+ "/" + r.Visited + "/" + (r.Creature == null ? "-" : String.valueOf(r.Creature.Health));
				}
			}
		}
		return rooms;
	}

	private static int[] stats()
	{
		int[] e = (int[]) get(game(), "equipped");
		// Twenty values in a fixed order, so two snapshots compare with assertArrayEquals.
		return new int[] { i("difficulty"), i("floor"), i("gold"), i("food"), i("health"), i("maxHealth"), i("healthProgress"),
			e[0], e[1], e[2], e[3], e[4], e[5], e[6], e[7], b("mapRevealed") ? 1 : 0, SGNCanvas.Level.OutX, SGNCanvas.Level.OutY,
			SGNCanvas.Level.MonsterType1, SGNCanvas.Level.MonsterType2 };
	}
}
