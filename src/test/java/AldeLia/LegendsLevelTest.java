/*
 * Generates 17 by 17 dungeon floors and counts the creatures and chest types in each room. The
 * FLOORS rows drive the first test. The second test checks that save strings built for single
 * rooms match the ones from the full build.
 */
package AldeLia;

import static org.junit.Assert.*;

import org.junit.Test;

public class LegendsLevelTest
{
	/** dungeon, stage, the chest type of that stage's level chests, whether it is the last stage */
	private static final int[][] FLOORS = { { 1, 0, 9, 0 }, { 1, 1, 5, 0 }, { 1, 2, 6, 1 }, { 2, 5, 6, 1 }, { 3, 3, 5, 0 }, { 4, 0, 9, 0 }, { 4, 24, 6, 1 } };

	@Test
	public void generatedFloorsHoldCreaturesChestsAndAnExit()
	{
		LegendsLevel level = new LegendsLevel();
		for (int[] f : FLOORS) {
			int dungeon = f[0];
			// With the fourth argument 7, the test expects the room at 7,1, the entrance corridor,
			// to be open.
			level.Create((byte) 17, dungeon, f[1], 7, 0);
			int[] chests = new int[10];
			int creatures = 0;
			for (int x = 0; x < 17; x++) {
				for (int y = 0; y < 17; y++) {
					LegendsRoomData r = level.rooms[x][y];
					if (r != null) {
						assertTrue("rooms stay inside the border", x > 0 && y > 0 && x < 16 && y < 16);
						chests[r.ChestType]++;
						if (r.Creature != null) {
							creatures++;
							// Rooms with ItemType 5 must hold MonsterType1, and all others
							// MonsterType2.
							assertEquals(r.ItemType == 5 ? level.MonsterType1 : level.MonsterType2, r.Creature.monsterType);
						}
					}
				}
			}
			String floor = "dungeon " + dungeon + " stage " + f[1];
			assertEquals(floor, 20, creatures);
			assertEquals(floor, 1, chests[8]);
			// Worked counts: dungeon 1 has 3 type-1 chests, dungeon 4 has 1, and the rest have 2.
			// The stage's own chest type appears 5 minus dungeon times, so dungeon 3 has 2 chests
			// of type 5.
			assertEquals(floor, dungeon == 1 ? 3 : dungeon == 4 ? 1 : 2, chests[1]);
			assertEquals(floor, dungeon == 4 ? 1 : 2, chests[2]);
			assertEquals(floor, 5 - dungeon, chests[f[2]]);
			assertNotNull("the entrance corridor is open", level.rooms[7][1]);
			// On a last stage the exit fields are both 0 and one type-7 chest exists. Other stages
			// put the exit on row 16 with its corridor room at row 15.
			if (f[3] == 1) {
				assertEquals(floor, 0, level.OutX + level.OutY);
				assertEquals(floor, 1, chests[7]);
			} else {
				assertEquals(floor, 16, level.OutY);
				assertTrue(floor, level.OutX > 0 && level.OutX < 16);
				assertNotNull("the exit corridor is open", level.rooms[level.OutX][15]);
				assertEquals(floor, 0, chests[7]);
			}
		}
	}

	@Test
	public void fullAndSingleRoomSaveDataAgree()
	{
		LegendsLevel level = new LegendsLevel();
		level.Create((byte) 17, 2, 3, 5, 16);
		assertEquals(0, level.OutY);
		level.BuildSaveData();
		int rooms = 0;
		for (int x = 0; x < 17; x++) {
			for (int y = 0; y < 17; y++) {
				LegendsRoomData r = level.rooms[x][y];
				if (r != null) {
					rooms++;
					String full = r.SaveData;
					// Rebuilding one room's save string must reproduce the full build. Letters
					// from 'A' encode x and y (x 3 gives 'D'), and from index 9 the string holds
					// the creature's health or "0".
					level.UpdateSaveData(x, y);
					assertEquals(full, r.SaveData);
					assertEquals((char) ('A' + x), full.charAt(0));
					assertEquals((char) ('A' + y), full.charAt(1));
					assertEquals(r.Creature == null ? "0" : String.valueOf(r.Creature.Health), full.substring(9));
				}
			}
		}
		// Requiring more than 40 rooms ensures the comparisons above actually ran.
		assertTrue(rooms > 40);
	}
}
