/*
 * Checks how CreatureObject times its animation clips. Each test builds a creature through one
 * helper that fixes every clip start and length except the ready and die lengths. It then drives
 * the creature with PlayAnimation and TickAnimation and reads back animationState, the raw
 * animationTime and GetAnimationTime, which the tests expect to be the clip start plus the time
 * inside the clip.
 */
package AldeLia;

import static org.junit.Assert.*;

import org.junit.Test;

public class CreatureObjectTest
{
	private static CreatureObject creature(int readyLength, int dieLength)
	{
		CreatureObject c = new CreatureObject();
		// Arguments come in start/length pairs for idle, ready, fight and die, as the expected
		// times show: idle is 100/500, ready 700/readyLength, fight 1000/400 and die
		// 2000/dieLength.
		c.SetAnimations(100, 500, 700, readyLength, 1000, 400, 2000, dieLength);
		return c;
	}

	@Test
	public void idleClipWrapsAndOutOfRangeTicksAreDropped()
	{
		CreatureObject c = creature(300, 600);
		c.TickAnimation(300);
		assertEquals(400, c.GetAnimationTime());
		c.TickAnimation(-1);
		c.TickAnimation(1001);
		// The ticks of -1 and 1001 leave the raw time at 300, so neither was applied.
		assertEquals(300, c.animationTime);
		c.TickAnimation(200);
		assertEquals(CreatureObject.ANIMATION_Idle, c.animationState);
		// 300 + 200 reaches the 500-long idle clip's end and wraps to 0, which reads back as the
		// idle start, 100.
		assertEquals(100, c.GetAnimationTime());
	}

	@Test
	public void fightEndsInReadyOrIdleAndReadyLoops()
	{
		CreatureObject c = creature(300, 600);
		c.PlayAnimation(CreatureObject.ANIMATION_Fight);
		c.TickAnimation(250);
		assertEquals(1250, c.GetAnimationTime());
		c.TickAnimation(150);
		// 250 + 150 = 400 fills the fight clip, which then hands over to ready.
		assertEquals(CreatureObject.ANIMATION_Ready, c.animationState);
		c.TickAnimation(200);
		assertEquals(900, c.GetAnimationTime());
		c.TickAnimation(100);
		// 200 + 100 = 300 reaches the ready length, so ready loops back to its start, 700.
		assertEquals(700, c.GetAnimationTime());

		CreatureObject noReady = creature(0, 600);
		noReady.PlayAnimation(CreatureObject.ANIMATION_Fight);
		noReady.TickAnimation(400);
		assertEquals(CreatureObject.ANIMATION_Idle, noReady.animationState);
	}

	@Test
	public void dieHoldsNearItsLastFrame()
	{
		CreatureObject c = creature(300, 600);
		c.PlayAnimation(CreatureObject.ANIMATION_Die);
		c.TickAnimation(700);
		c.TickAnimation(700);
		// Die ends at 2000 + 595 rather than wrapping, five short of its 600 length.
		assertEquals(2595, c.GetAnimationTime());
	}

	@Test
	public void stateChangesRestartTimeButTheSameStateKeepsIt()
	{
		CreatureObject c = creature(300, 600);
		c.TickAnimation(200);
		c.PlayAnimation(CreatureObject.ANIMATION_Idle);
		// Asking for the state already playing keeps its time.
		assertEquals(200, c.animationTime);
		c.PlayAnimation(CreatureObject.ANIMATION_Ready);
		assertEquals(CreatureObject.ANIMATION_Ready, c.animationState);
		assertEquals(0, c.animationTime);

		CreatureObject empty = creature(0, 0);
		empty.PlayAnimation(CreatureObject.ANIMATION_Ready);
		// A clip of length 0 is refused, leaving the creature in idle.
		assertEquals(CreatureObject.ANIMATION_Idle, empty.animationState);
		empty.PlayAnimation(CreatureObject.ANIMATION_Die);
		assertEquals(CreatureObject.ANIMATION_Idle, empty.animationState);
	}
}
