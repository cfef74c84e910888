/*
 * Checks three parts of the game shell: the one- and two-axis overlap tests, stepping through a
 * timed sequence, and reading and writing a record store. The emulator is launched once for the
 * whole class before any test runs. Each test sets the shell's public fields directly, then calls
 * one method at a time and checks the fields or return values it leaves behind.
 */
package AldeLia;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class GoSGNGameShellTest
{
	@BeforeClass
	public static void startHost() throws Exception
	{
		Emulator.launchToSetup();
	}

	@Test
	public void touchingEdgesOverlapOnBothAxes()
	{
		// Arguments are start and length pairs. The span 0..10 and a span starting at 10 count as
		// overlapping, so touching edges overlap; a one-unit gap (start 11) does not. Swapping the
		// pairs gives the same answer.
		assertTrue(GoSGNGameShell.overlaps1D(0, 10, 10, 5));
		assertTrue(GoSGNGameShell.overlaps1D(10, 5, 0, 10));
		assertFalse(GoSGNGameShell.overlaps1D(0, 10, 11, 5));
		assertFalse(GoSGNGameShell.overlaps1D(11, 5, 0, 10));
		// Boxes that meet only at the corner 10,10 overlap. A one-unit gap on either axis alone is
		// enough to separate them.
		assertTrue(GoSGNGameShell.overlaps2D(0, 0, 10, 10, 10, 10, 5, 5));
		assertFalse(GoSGNGameShell.overlaps2D(0, 0, 10, 10, 5, 11, 5, 5));
		assertFalse(GoSGNGameShell.overlaps2D(0, 0, 10, 10, 11, 5, 5, 5));
	}

	@Test
	public void sequenceStepsOnAndStopsAtAZeroRepeatOrTheEnd()
	{
		GoSGNGameShell shell = new GoSGNGameShell();
		shell.sequencePlaying = true;
		shell.sequenceCounter = 1;
		shell.sequenceRepeats[1] = 1;
		shell.sequenceDurations[1] = 2;
		// With the counter at 1, the first step moves to index 1 and loads its duration 2. The
		// next step only counts down, and the third moves to index 2, whose repeat of 0 stops
		// play.
		shell.advanceSequence();
		assertEquals(1, shell.sequenceIndex);
		assertEquals(2, shell.sequenceCounter);
		shell.advanceSequence();
		assertTrue(shell.sequencePlaying);
		shell.advanceSequence();
		assertEquals(2, shell.sequenceIndex);
		assertFalse(shell.sequencePlaying);

		// All 25 repeats are non-zero here, so stepping past index 24 stops play by reaching the
		// end.
		for (int i = 0; i < 25; i++) {
			shell.sequenceRepeats[i] = 1;
		}
		shell.sequencePlaying = true;
		shell.sequenceIndex = 24;
		shell.sequenceCounter = 1;
		shell.advanceSequence();
		assertFalse(shell.sequencePlaying);
	}

	@Test
	public void recordsAreWrittenReplacedAndReadWithStarForNothing() throws Exception
	{
		GoSGNGameShell shell = new GoSGNGameShell();
		// The store is deleted first so it starts empty. This makes the new record IDs 1 and 2,
		// and an empty store reads as "*".
		shell.deleteRMS("shelltest");
		shell.rs = RecordStore.openRecordStore("shelltest", true);
		try {
			assertEquals("*", shell.readRMS());
			assertEquals(1, shell.writeStream("first"));
			assertEquals(2, shell.writeStream("second"));
			assertEquals("first", shell.readRMS());
			shell.writeRecord(2, "changed");
			assertEquals("changed", shell.readRMS(2));
			// Writing to the absent record 9 adds nothing, so reading it still gives "*".
			shell.writeRecord(9, "nowhere");
			assertEquals("*", shell.readRMS(9));
			int longRecord = shell.writeStream("a record longer than the fifty byte read buffer....");
			assertEquals("*", shell.readRMS(longRecord));
		} finally {
			shell.rs.closeRecordStore();
		}
		shell.deleteRMSByName("shelltest");
		// A second delete of a store that is already gone must not throw.
		shell.deleteRMSByName("shelltest");
		assertFalse(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("shelltest"));
	}
}
