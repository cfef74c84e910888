package AldeLia;

/**
 * Animated creature whose clip position is an offset into a shared timeline plus a time that
 * advances inside the current state.
 */
public class CreatureObject
{
	public int Health, Damage;
	public int idleOffset = 0, readyOffset = 0, fightOffset = 0, dieOffset = 0;
	public int idleLength = 0, readyLength = 0, fightLength = 0, dieLength = 0;
	public long animationTime = 0;
	public int monsterType = 0;

	public byte animationState = 1;

	public final static int ANIMATION_Idle = 1;
	public final static int ANIMATION_Ready = 2;
	public final static int ANIMATION_Fight = 3;
	public final static int ANIMATION_Die = 4;

	public void SetStats(int health, int damage)
	{
		Health = health;
		Damage = damage;
	}

	public void SetAnimations(int idleStart, int idle, int readyStart, int ready, int fightStart, int fight, int dieStart, int die)
	{
		idleOffset = idleStart;
		readyOffset = readyStart;
		fightOffset = fightStart;
		dieOffset = dieStart;
		idleLength = idle;
		readyLength = ready;
		fightLength = fight;
		dieLength = die;
	}

	/**
	 * Ticks outside 0..1000 ms are dropped entirely, so a long stall never jumps a clip ahead by
	 * more than one second.
	 */
	public synchronized void TickAnimation(long elapsedTime)
	{
		if (elapsedTime < 0 || elapsedTime > 1000) {
			return;
		}
		if (animationState == ANIMATION_Idle)
		{
			animationTime += elapsedTime;
			if (animationTime >= idleLength) {
				animationTime = 0;
			}
		}
		else if (animationState == ANIMATION_Fight)
		{
			animationTime += elapsedTime;
			// A fight clip plays once, then falls back to Ready, or to Idle when no ready clip
			// exists (readyLength 0).
			if (animationTime >= fightLength) {
				animationTime = 0;
				if (readyLength == 0) {
					animationState = ANIMATION_Idle;
				} else {
					animationState = ANIMATION_Ready;
				}
			}
		}
		else if (animationState == ANIMATION_Ready)
		{
			animationTime += elapsedTime;
			if (animationTime >= readyLength) {
				animationTime = 0;
			}
		}
		else if (animationState == ANIMATION_Die)
		{
			animationTime += elapsedTime;
			if (animationTime >= dieLength) {
				// Die holds near its last frame: with dieLength 400 the time stays at 395 and
				// never wraps to the start.
				animationTime = dieLength - 5;
			}
		}
	}

	/**
	 * Returns the absolute timeline position, e.g. readyOffset 1200 plus 150 ms elapsed gives
	 * 1250; unknown states give 0.
	 */
	public synchronized long GetAnimationTime()
	{
		if (animationState == ANIMATION_Idle) {
			return idleOffset + animationTime;
		} else if (animationState == ANIMATION_Ready) {
			return readyOffset + animationTime;
		} else if (animationState == ANIMATION_Fight) {
			return fightOffset + animationTime;
		} else if (animationState == ANIMATION_Die) {
			return dieOffset + animationTime;
		}
		return 0;
	}

	/**
	 * Requesting the current state does nothing and keeps its time; any other state restarts at
	 * time 0.
	 */
	public synchronized void PlayAnimation(int state)
	{
		if (state == animationState) {
			return;
		}
		animationTime = 0;
		if (state == ANIMATION_Idle)
		{
			animationState = ANIMATION_Idle;
			return;
		} else if (state == ANIMATION_Fight) {
			animationState = ANIMATION_Fight;
			return;
		} else if (state == ANIMATION_Ready) {
			animationState = ANIMATION_Ready;
			// A zero-length ready or die clip is replaced by Idle so the creature never sits in a
			// state with nothing to play.
			if (readyLength == 0) {
				animationState = ANIMATION_Idle;
			}
			return;
		} else if (state == ANIMATION_Die) {
			animationState = ANIMATION_Die;
			if (dieLength == 0) {
				animationState = ANIMATION_Idle;
			}
			return;
		}
	}
}
