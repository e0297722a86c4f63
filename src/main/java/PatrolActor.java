/**
 * Patrols and repeats a walk, hold and close cycle on top of Mover. A walk state (0 to 3) runs for
 * walkTime, then goes to hold state 4 (from 0 or 2) or 5 (from 1 or 3). In the hold state, engaged
 * is set once the hold animation finishes, and after holdTime the actor moves on to closing state
 * 6 or 7, which clears engaged. When the closing animation ends, the actor walks again: in state 2
 * or 3 when range is 0, otherwise in state 0 or 1. Like Actor, transitions set nextState and take
 * effect at the next update; every update ends with Mover's move(dt) and checkLimits().
 */
public final class PatrolActor extends Mover
{
	/**
	 * Shared timer for the walk and hold phases; it is set to 0 at each move from walking to hold
	 * and from hold to closing.
	 */
	private int timer;

	/**
	 * A negative moveRange starts the actor facing left; zero or positive starts it facing right.
	 * range keeps the magnitude, and walkTime and holdTime are both 4000.
	 */
	public PatrolActor(int type, int baseX, int baseY, int moveRange, int row)
	{
		this.originX = baseX;
		this.homeX = this.originX;
		this.x = baseX;
		this.y = baseY;
		this.engaged = false;
		if (moveRange < 0)
		{
			this.moveDir = -1;
			if (moveRange == 0)
			{
				this.state = (2);
			}
			else
			{
				this.state = (0);
			}
		}
		else
		{
			this.moveDir = 1;
			if (moveRange == 0)
			{
				this.state = (3);
			}
			else
			{
				this.state = (1);
			}
		}
		this.type = type;
		this.walkTime = (4000);
		this.holdTime = (4000);
		this.timer = 0;
		this.nextState = (this.state);
		this.range = Math.abs(moveRange);
		this.row = row;
		this.progress = 0;
		this.animations = new Sprite[8];
		this.durations = new int[8];
		this.timers = new int[8];
		this.animations[0] = AnimationCache.createAnimation(131217);
		this.animations[1] = AnimationCache.createAnimation(131215);
		this.animations[2] = AnimationCache.createAnimation(131218);
		this.animations[3] = AnimationCache.createAnimation(131219);
		this.animations[4] = AnimationCache.createAnimation(131216);
		this.animations[5] = AnimationCache.createAnimation(131223);
		this.animations[6] = AnimationCache.createAnimation(131221);
		this.animations[7] = AnimationCache.createAnimation(131220);
		this.durations[0] = this.animations[0].getDuration();
		this.durations[1] = this.animations[1].getDuration();
		this.durations[2] = this.animations[2].getDuration();
		this.durations[3] = this.animations[3].getDuration();
		this.durations[4] = this.animations[4].getDuration();
		this.durations[5] = this.animations[5].getDuration();
		this.durations[6] = this.animations[6].getDuration();
		this.durations[7] = this.animations[7].getDuration();
		// Height and the first frameBox come from animation 2, and refreshBounds is called after
		// frameBox is set.
		this.height = this.animations[2].getHeight();
		this.animations[2].setFrame(0);
		this.frameBox = this.animations[2].getFrame(0);
		refreshBounds();
	}

	/**
	 * Creates a new timers array, which zeroes every per-state timer, and clears all flags. The
	 * state is assigned directly rather than through setAnimation, so frameBox and bounds are not
	 * refreshed here.
	 */
	public final void reset(int startX, int startY, int dir)
	{
		this.timer = (0);
		this.locked = false;
		this.held = false;
		this.engaged = false;
		this.triggered = false;
		this.deadly = false;
		this.paused = false;
		this.flagged = false;
		this.progress = 0;
		this.timers = new int[8];
		this.x = startX;
		this.y = startY;
		this.originX = startX;
		this.homeX = this.originX;
		if (dir < 0)
		{
			this.moveDir = -1;
			if (dir == 0)
			{
				this.state = 2;
			}
			else
			{
				this.state = 0;
			}
		}
		else
		{
			this.moveDir = 1;
			if (dir == 0)
			{
				this.state = 3;
			}
			else
			{
				this.state = 1;
			}
		}

		this.nextState = (this.state);
	}

	public final void update(int dt)
	{
		if (this.state != this.nextState)
		{
			this.state = this.nextState;
		}
		switch (this.state)
		{
		case 0:
			this.moveDir = -1;
			this.animations[0].update(dt);
			this.timer += dt;
			if (this.timer >= this.walkTime)
			{
				this.timer = 0;
				setAnimation(4);
			}
			break;
		case 1:
			this.moveDir = 1;
			this.animations[1].update(dt);
			this.timer += dt;
			if (this.timer >= this.walkTime)
			{
				this.timer = 0;
				setAnimation(5);
			}
			break;
		case 2:
			this.moveDir = -1;
			this.animations[2].update(dt);
			this.timer += dt;
			if (this.timer >= this.walkTime)
			{
				this.timer = 0;
				setAnimation(4);
			}
			break;
		case 3:
			this.moveDir = 1;
			this.animations[3].update(dt);
			this.timer += dt;
			if (this.timer >= this.walkTime)
			{
				this.timer = 0;
				setAnimation(5);
			}
			break;
		case 4:
			this.timers[4] += dt;
			this.animations[4].update(dt);
			// When the hold animation's time is up, it is pinned on its last frame, while timer
			// keeps counting toward holdTime.
			if (this.timers[4] >= this.durations[4])
			{
				this.animations[4].setFrame(this.animations[4].getFrameCount() - 1);
				if (!this.engaged)
				{
					this.engaged = true;
				}
			}

			this.timer += dt;
			if (this.timer >= this.holdTime)
			{
				// Leaving the hold clears both timer and this state's own timer, so the next hold
				// starts from zero.
				this.timer = 0;
				this.timers[4] = 0;
				setAnimation(6);
			}

			break;
		case 5:
			this.timers[5] += dt;
			this.animations[5].update(dt);

			if (this.timers[5] >= this.durations[5])
			{
				this.animations[5].setFrame(this.animations[5].getFrameCount() - 1);
				if (!this.engaged)
				{
					this.engaged = true;
				}

			}

			this.timer += dt;
			if (this.timer >= this.holdTime)
			{
				this.timer = 0;
				this.timers[5] = 0;
				setAnimation(7);
			}
			break;
		case 6:
			if (this.engaged)
			{
				this.engaged = false;
			}

			this.timers[6] += dt;
			this.animations[6].update(dt);
			if (this.timers[6] >= this.durations[6])
			{
				this.timers[6] = 0;
				// range 0 returns to walk state 2; any other range returns to state 0.
				if (this.range == 0)
				{
					setAnimation(2);
				}
				else
				{
					setAnimation(0);
				}

			}
			break;
		case 7:
			if (this.engaged)
			{
				this.engaged = false;
			}

			this.timers[7] += dt;
			this.animations[7].update(dt);

			if (this.timers[7] >= this.durations[7])
			{
				this.timers[7] = 0;
				if (this.range == 0)
				{
					setAnimation(3);
				}
				else
				{
					setAnimation(1);
				}
			}
			break;
		}

		// Movement and limit checks run in every state, including hold and closing.
		move(dt);
		checkLimits();
	}

	/**
	 * Only the switch of state is deferred; the frame, frameBox and bounds are updated at once.
	 */
	public final void setAnimation(int index)
	{
		this.nextState = index;
		this.animations[index].setFrame(0);
		this.frameBox = this.animations[index].getFrame(0);
		refreshBounds();
	}

	public final void draw(int y)
	{
		this.animations[this.state].draw(this.x, this.y + y);
	}

	public final void halt()
	{
		super.halt();
	}
}
