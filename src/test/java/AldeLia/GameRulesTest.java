/*
 * Tests Game's settings and found-item rules on a second Game that is built beside the running one
 * and never shown. Fields are set and private methods called by reflection, while the settings
 * store is read back as raw text. The running game is first brought to its soft-key setup, so its
 * own start-up reads are done.
 */
package AldeLia;

import static AldeLia.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of Game on a second, idle Game beside the running one: settings and found items. */
public class GameRulesTest
{
	private static Game game;

	@BeforeClass
	public static void createGame() throws Exception
	{
		launchToSetup();
		// This Game shares the MIDlet and its record stores with the running game.
		game = new Game(midlet());
	}

	private static void settings(String method) throws Exception
	{
		// Calls a private method with no arguments by name.
		call(game, method, new Class[0]);
	}

	@Test
	public void settingsRoundTrip() throws Exception
	{
		Object[][] values = { { "eulaAccepted", true }, { "soundOn", false }, { "hasSaveFile", true }, { "battleMusic", false },
			{ "autosave", true }, { "graphicsLevel", 2 }, { "highScore", 1234 }, { "keySoftLeft", -21 }, { "keySoftRight", -22 } };
		for (Object[] v : values) {
			set(game, (String) v[0], v[1]);
		}
		set(game, "recoverSave", true);
		settings("saveSettings");
		// Layout: eula Y, sound N, save file Y, battle music N, autosave Y, recovery Y, graphics 2
		// as 'h', then 1234; the key codes go to their own stores.
		assertEquals("YNYNYYh1234", record("lol1stngs", 1));
		set(game, "eulaAccepted", false);
		set(game, "soundOn", true);
		set(game, "hasSaveFile", false);
		set(game, "battleMusic", true);
		set(game, "autosave", false);
		set(game, "graphicsLevel", 0);
		set(game, "highScore", 0);
		set(game, "keySoftLeft", 0);
		set(game, "keySoftRight", 0);
		settings("loadSettings");
		for (Object[] v : values) {
			// Every field comes back from the stores, the key codes included.
			assertEquals((String) v[0], v[1], get(game, (String) v[0]));
		}
		assertEquals("a recovery save is not resumed at the next launch", false, get(game, "recoverSave"));
	}

	@Test
	public void badRightKeyCodeClearsBothKeys() throws Exception
	{
		set(game, "keySoftLeft", -6);
		set(game, "keySoftRight", -7);
		settings("saveSettings");
		// The right key's store is rewritten with the text "soft", which is not a number.
		GoSGNGameShell shell = new GoSGNGameShell();
		shell.deleteRMS("SGNLOL1_SKR");
		shell.rs = javax.microedition.rms.RecordStore.openRecordStore("SGNLOL1_SKR", true);
		shell.writeStream("soft");
		shell.rs.closeRecordStore();
		settings("loadSettings");
		// One unreadable key clears both, including the left key that read fine.
		assertEquals(0, game.keySoftLeft);
		assertEquals(0, game.keySoftRight);
	}

	@Test
	public void missingSettingsGiveTheDefaults() throws Exception
	{
		set(game, "soundOn", false);
		set(game, "eulaAccepted", true);
		set(game, "keySoftLeft", -6);
		game.deleteRMS("lol1stngs");
		settings("loadSettings");
		// Without a settings record, sound is on, the notice counts as not accepted and the left
		// key is 0.
		assertEquals(true, get(game, "soundOn"));
		assertEquals(false, get(game, "eulaAccepted"));
		assertEquals(0, game.keySoftLeft);
	}

	@Test
	public void foundItemsAreEquippedWhenBetterElseSold() throws Exception
	{
		// Builds the item table that assignItem reads.
		call(game, "defineItems", new Class[0]);
		int[] equipped = (int[]) get(game, "equipped");
		// -1 marks an empty slot; the sword slot starts with item 2.
		java.util.Arrays.fill(equipped, -1);
		equipped[0] = 2;
		set(game, "gold", 0);
		Class[] types = { int.class, int.class };
		// Item 1 is worse than item 2, so it is sold for 5 gold instead of equipped.
		call(game, "assignItem", types, 0, 1);
		assertEquals("a worse sword is sold", 2, equipped[0]);
		assertEquals(5, get(game, "gold"));
		call(game, "assignItem", types, 0, 12);
		assertEquals(12, equipped[0]);
		// Category 2, item 9, fills slot 7, the shield slot, and the panel's fourth line reports
		// it.
		call(game, "assignItem", types, 2, 9);
		assertEquals("a shield fills the empty shield slot", 9, equipped[7]);
		assertEquals("4 : Equipped", ((String[]) get(game, "panelText"))[3]);
		// With sword 12 and shield 9, damage is 15 and armour 4.
		assertEquals(15, get(game, "damage"));
		assertEquals(4, get(game, "armorPercent"));
		call(game, "assignItem", types, 0, 9);
		// An equal item is sold: 5 + 3 = 8 gold.
		assertEquals("an equal shield is sold", 8, get(game, "gold"));
	}
}
