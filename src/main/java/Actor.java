/**
 * Runs one sprite-driven actor as a timed state machine with eleven states. The constructor loads
 * one animation per state, reads frame and collision boxes from the first animation, and centres
 * the spawn point. setAction only records nextState and snapshots x/y as the start of a tween;
 * update(dt) applies that pending state at its next call and then advances it. The slide and climb
 * states interpolate from startX/startY to targetX/targetY and then drop into an idle state chosen
 * by facing. After each state step, update clamps the position or calls die when the actor leaves
 * the screen inside the lane band; die, celebrate and reset also write shared flags on LevelScreen
 * and GameScreen.
 */
public final class Actor
{
	public int hitCounter = 0;

	public int x;
	public int y;
	public int targetX;
	public int targetY;
	/**
	 * Origin of the current tween, snapshotted by setAction and moved to the target when a slide
	 * or climb finishes.
	 */
	private int startX;
	private int startY;
	/**
	 * Position that reset() returns to, fixed by the constructor.
	 */
	private int spawnX;
	private int spawnY;
	/**
	 * Indexed by state number, so animations[state] is what draw and update use for the current
	 * state.
	 */
	private Sprite[] animations;
	/**
	 * Length of each state's animation, which update and slide use as that state's duration; it
	 * stays 0 where the cache returned no animation.
	 */
	private int[] animDurations;
	public int state;
	/**
	 * Pending state; update copies it into state at the start of its next call.
	 */
	private int nextState;
	public int moveMode;
	/**
	 * Time accumulated in each state, indexed by state; a state clears its own entry when it
	 * completes.
	 */
	private int[] stateTimers;
	public int width;
	public int height;
	private Point frameBox;
	public Point collisionBox;
	public int moveDir;
	private int speed;
	public int type;
	/**
	 * Counts time while active is false; update sets active back to true after 180.
	 */
	private int recoverTimer;
	public boolean active;
	public boolean stunned;
	public boolean turning;
	public int facing;
	public boolean alerted;
	public int prevFacing;
	/**
	 * Frame that slide computes for states 4 and 5; update shows it on the following tick.
	 */
	private int frameIndex;
	/**
	 * Frame count of animation 4, which slide uses for both slide states.
	 */
	private int frameCount;
	public int cooldown;
	public boolean waiting;
	/**
	 * Offset read from animation 7 while it sits on wantFrame; state 7 adds it to x/y before
	 * calling LevelScreen.setAnchor.
	 */
	private int hitOffsetX;
	private int hitOffsetY;
	/**
	 * Frame of animation 7 at which state 7 places the anchor.
	 */
	private int wantFrame;
	public int hitX;
	public int hitY;
	public int hitWidth;
	public int hitHeight;
	public int collX;
	public int collY;
	public int collW;
	public int collH;
	public int row;
	/**
	 * Shared by every actor; any actor entering state 6 sets it, and nothing in this class clears
	 * it.
	 */
	public static boolean globalAlarm = false;

    public Actor(int kindId, int startLeft, int startTop)
    {
        this.hitCounter = 0;
        this.cooldown = 0;
        waiting = false;
        state = 1; 
        nextState = state; 
        // Eleven slots match states 0 to 10, so stateTimers, animDurations and animations can all
        // be indexed by state.
        stateTimers = new int[11];
        animDurations = new int[11];
        int kind = kindId;
        // Slots left unassigned stay 0; only kind 1 fills slot 10, the animation for state 10.
        int[] animationTypes = new int[11];

        switch (kind)
        {
            case 0:
                animationTypes[0] = 131238;
                animationTypes[1] = 131237;

                animationTypes[4] = 131129;
                animationTypes[5] = 131127;
                animationTypes[3] = 131179;
                animationTypes[2] = 131178;
                animationTypes[7] = 131132;
                animationTypes[6] = 131160;

                animationTypes[8] = 131128;
                animationTypes[9] = 131236;
				break;
            case 1:
                animationTypes[0] = 131251;
                animationTypes[1] = 131252;

                animationTypes[4] = 131174;
                animationTypes[5] = 131181;
                animationTypes[3] = 131182;
                animationTypes[2] = 131180;
                animationTypes[7] = 131175;
                animationTypes[6] = 131160;

                animationTypes[8] = 131170;
                animationTypes[9] = 131253;
                animationTypes[10] = 131260;
				break;
            case 2:
                animationTypes[0] = 131173;
                animationTypes[1] = 131176;

                animationTypes[4] = 131173;
                animationTypes[5] = 131176;
                animationTypes[3] = 131176;
                animationTypes[2] = 131173; 
                animationTypes[7] = 131172;
                animationTypes[6] = 131160;

                animationTypes[8] = 131177;
                animationTypes[9] = 131254;
				break;
        }
	int[] animationIds = animationTypes; 
	    animations = new Sprite[11]; 

        for (int animationIndex = 0; animationIndex < animations.length; animationIndex++)
        {
            animations[animationIndex] = AnimationCache.getAnimation(animationIds[animationIndex]);
            // A missing animation leaves its duration at 0.
            if (animations[animationIndex] != null)
            {
                animDurations[animationIndex] = animations[animationIndex].getDuration();
            }
        }
        this.facing = -1;
        this.stunned = false;
        this.turning = false;
        this.frameCount = animations[4].getFrameCount();
        animations[0].setFrame(0);
        this.frameBox = animations[0].getFrame(0); 
        this.collisionBox = animations[0].getFrame(1);
        
        this.hitX = this.frameBox.x;
        this.hitY = this.frameBox.y;
        this.hitWidth = this.frameBox.width;
        this.hitHeight = this.frameBox.height;
        this.collX = this.collisionBox.x;
        this.collY = this.collisionBox.y;
        this.collW = this.collisionBox.width;
        this.collH = this.collisionBox.height;
        
        this.width = animations[0].getFrameWidth(0);
        this.height = animations[0].getFrameHeight(0);
        
        // Centres the actor horizontally in a cell of width screenSizes[1]: a cell of 40 and an
        // actor width of 24 add 8 to startLeft. The next line lifts the actor by half its height,
        // so startTop marks its vertical centre.
        startLeft += (LevelScreen.screenSizes[1] - this.width) >> 1; 
        startTop -= this.height >> 1;
        
        this.x = startLeft;
        this.y = startTop;
        // Spawn, tween start and position all begin at the same point.
        this.spawnX = this.x;
        this.spawnY = this.y;
        this.startX = this.x;
        this.startY = this.y;
        
        this.moveDir = -1;
        this.moveMode = 0;
        this.type = kind;
        this.active = true;
        this.prevFacing = -1;
        this.wantFrame = 2;
        // Jumps to wantFrame only to read the hit offset, then rewinds animation 7 to frame 0.
        animations[7].setFrame(this.wantFrame);
        this.hitOffsetX = animations[7].getFrame(0).x;
        this.hitOffsetY = animations[7].getFrame(0).y;
        animations[7].setFrame(0);
        this.alerted = false;
        
        switch (kind)
        {
            case 0:
                speed = 18;
                break;
            case 1:
                speed = 16;
                break;
            case 2:
                speed = 21; 
				break;
        }
    }

	/**
	 * Advances the current state by dt, then applies the screen bounds and the recovery timer.
	 */
	public final void update(int dt)
	{
		if (state != nextState)
	    {
	        state = nextState;
	    }
	    // cooldown grows only while waiting is set; reset clears both.
	    if (waiting)
	    {
	        cooldown += dt;
	    }
	    switch (state)
	    {
	        // States 0 to 3 are idle poses. Type 2 always animates; other types animate only while
	        // LevelScreen.keyHeld is set and otherwise stay on frame 0.
	        case 0:
	            if (type == 2)
	            {
	                animations[0].update(dt);
	            }
	            else
	            {
	                if (LevelScreen.keyHeld)
	                {
	                    animations[0].update(dt);
	                }
	                else
	                {
	                    animations[0].setFrame(0);
	                }
	            }
	            break;
	        case 1:
	            if (type == 2)
	            {
	                animations[1].update(dt);
	            }
	            else
	            {
	                if (LevelScreen.keyHeld)
	                {
	                    animations[1].update(dt);
	                }
	                else
	                {
	                    animations[1].setFrame(0);
	                }
	            }
	            break;
	        case 2:
	            if (type == 2)
	            {
	                animations[2].update(dt);
	            }
	            else
	            {
	                if (LevelScreen.keyHeld)
	                {
	                    animations[2].update(dt);
	                }
	                else
	                {
	                    animations[2].setFrame(0);
	                }
	            }
	            break;
	        case 3:
	            if (type == 2)
	            {
	                animations[3].update(dt);
	            }
	            else
	            {
	                if (LevelScreen.keyHeld)
	                {
	                    animations[3].update(dt);
	                }
	                else
	                {
	                    animations[3].setFrame(0);
	                }
	            }
	            break;
	        // Slide states show the frame that slide chose on the previous tick, then move the
	        // actor along the tween.
	        case 4:
	            animations[4].setFrame(frameIndex);
	            slide(moveMode);
	            stateTimers[4] += dt;
	            break;
	        case 5:
	            animations[5].setFrame(frameIndex);
	            slide(moveMode);
	            stateTimers[5] += dt;
	            break;
	        // Once state 6 has run for its animation's duration, reset sends the actor back to
	        // spawn in state 1 and the level rating drops by one.
	        case 6:
	            stateTimers[6] += dt;
	            if (!globalAlarm)
	            {
	                globalAlarm = true; 
	            }
	            if (stateTimers[6] >= animDurations[6])
	            {
	                reset();
	                stateTimers[6] = 0;
	                LevelScreen.rating--;
	            }
	            else
	            {
	                animations[6].update(dt);
	            }
	            break;
	        // State 7 calls setAnchor on every tick where animation 7 shows wantFrame, which can
	        // be several ticks. After the animation's duration it returns to idle 1 or 0,
	        // depending on facing.
	        case 7:
	            stateTimers[7] += dt;
	            animations[7].update(dt);
	            if (animations[7].getFrame() == wantFrame)
	            {
	                stunned = false;
	                LevelScreen.hitTarget = false;
	                LevelScreen.sliding = true;
	                LevelScreen.setAnchor(x + hitOffsetX, y + hitOffsetY);
	            }
	            if (stateTimers[7] >= animDurations[7])
	            {
	                stateTimers[7] = 0;
	                if (facing == -1)
	                {
	                    setAction(1);
	                }
	                else
	                {
	                    setAction(0);
	                }
	                animations[7].setFrame(0);
	            }
	            break;
	        // Vertical tween over animDurations[8]. With startY 100, targetY 60, duration 400 and
	        // 100 elapsed, y = 100 - 40*100/400 = 90. Multiplying before dividing keeps integer
	        // precision.
	        case 8:
	            animations[8].update(dt);
	            stateTimers[8] += dt;
	            y = startY - (startY - targetY) * stateTimers[8] / animDurations[8];
	            if (stateTimers[8] >= animDurations[8])
	            {
	                turning = false;
	                stateTimers[8] = 0;
	                y = targetY; 
	                startY = targetY;
	                if (facing == -1)
	                {
	                    setAction(3);
	                }
	                else
	                {
	                    setAction(2);
	                }
	            }
	            break;
	        // State 9 resets the actor only on difficulty 1 or 2; on any other difficulty it stays
	        // in state 9.
	        case 9:
	            if (GameScreen.difficulty == 1 || GameScreen.difficulty == 2)
	            {
	                reset();
	            }
	            break;
	        // State 10 lasts a fixed 2000 whatever its animation's length, then returns to state
	        // 1.
	        case 10:
	            stateTimers[10] += dt;
	            animations[10].update(dt);
	            if (stateTimers[10] >= 2000)
	            {
	                stateTimers[10] = 0;
	                setAction(1);
	            }
	            break;
	    }
	    // Inside the lane band the actor may leave the screen and is killed; elsewhere it is clamped.
	    if (y + height - hitHeight < LevelScreen.tileOffset(10) && y + height - hitHeight > LevelScreen.tileOffset(3))
	    {
	        // Moving left, the actor dies once it is fully past the left edge (x <= -width); any
	        // other moveDir dies at the right screen edge.
	        if (moveDir == -1)
	        {
	            if (x <= -width)
	            {
	                die();
	            }
	        }
	        else if (x >= Game.getScreenWidth())
	        {
	            die();
	        }
	    }
	    else if (moveDir == -1)
	    {
	        if (x <= 0)
	        {
	        	x = 0;
	        }
	    }
	    else if (x + width >= LevelScreen.screenWidth)
	    {
	    	x = LevelScreen.screenWidth - width;
	    }
	    // Keeps the bottom edge on screen, and the next check keeps it from rising above groundY.
	    if (y + height > LevelScreen.screenHeight)
	    {
	    	y = LevelScreen.screenHeight - height;
	    }
	    if (y + height < LevelScreen.groundY)
	    {
	    	y = LevelScreen.groundY - height;
	    }
	    // An inactive actor becomes active again after 180 of accumulated time.
	    if (!active)
	    {
	        recoverTimer += dt;
	        if (recoverTimer >= 180)
	        {
	            active = true;
	            recoverTimer = 0; 
	        }
	    }
	}

    /**
     * The step is (speed * dt) >> 7 per unit of dx/dy. With speed 18 and dt 50, 900 >> 7 = 7
     * pixels. The shift happens before the sign is applied, so both directions move the same
     * distance, and moveDir records dx even when it is 0.
     */
    public final void move(int dx, int dy, int dt)
    {
        x += (dx * (speed * dt >> 7));
        y += (dy * (speed * dt >> 7));
        moveDir = dx;
    }

    /**
     * Computes the frame index and the position along the tween over a fixed 180. With frameCount
     * 5 and 90 elapsed, frameIndex = 90*4/180 = 2. Axis 0/1 moves y and ends in idle 3 or 2; axis
     * 2/3 moves x and ends in idle 1 or 0. On finishing, the position snaps to the target and that
     * target becomes the new start.
     */
    private void slide(int axis)
    {
        frameIndex = stateTimers[state] * (frameCount - 1) / 180;
        if (frameIndex > frameCount - 1)
        {
            frameIndex = frameCount - 1;
        }
        switch (axis)
        {
            case 0:
            case 1:
                y = startY - (startY - targetY) * stateTimers[state] / 180;
                if (stateTimers[state] >= 180)
                {
                    stateTimers[state] = 0;
                    y = targetY; 
                    startY = targetY;
                    turning = false;
                    if (facing == -1)
                    {
                        setAction(3);
                    }
                    else
                    {
                        setAction(2);
                    }
                }
                break;
            case 2:
            case 3:
                x = startX - (startX - targetX) * stateTimers[state] / 180;
                if (stateTimers[state] >= 180)
                {
                    stateTimers[state] = 0;
                    x = targetX; 
                    startX = targetX;
                    turning = false;
                    if (facing == -1)
                    {
                        setAction(1);
                    }
                    else
                    {
                        setAction(0);
                    }
                }
                break;
        }
    }

    /**
     * setAction(1) snapshots the current position first, so the spawn values written after it have
     * to overwrite startX/startY as well. Also clears LevelScreen.keyHeld and hitTarget.
     */
    public final void reset()
    {
        this.alerted = false;
        setAction(1);
        this.x = this.spawnX;
        this.y = this.spawnY;
        this.startX = this.x;
        this.startY = this.y;
        this.targetX = this.x;
        this.targetY = this.y;
        this.active = true;
        this.turning = false;
        this.stunned = false;
        LevelScreen.keyHeld = false;
        LevelScreen.hitTarget = false;
        this.cooldown = 0;
        this.waiting = false; 
    }

    /**
     * offsetY is added to y only when drawing; the stored position is unchanged.
     */
    public final void draw(int offsetY)
    {
        animations[state].draw(x, y + offsetY);
    }

    /**
     * Only states 6 and -1 count as inactive.
     */
    public final boolean isActive()
    {
        if (state != 6 && state != -1)
        {
            return true;
        }
        return false;
    }

    /**
     * Enters state 6, clears LevelScreen.jumpCount, and sets achievement bit 1 if the actor was
     * alerted.
     */
    public final void die()
    {
        setAction(6);
        if ((GameScreen.achievements & 4) == 0)
        {
            LevelScreen.jumpCount = 0;
        }
        if (alerted && (GameScreen.achievements & 1) == 0)
        {
            GameScreen.achievements |= 1;
        }
        LevelScreen.jumpCount = 0;
    }

    /**
     * Enters state 9 and clears jumpCount only while achievement bit 4 is unset.
     */
    public final void celebrate()
    {
        setAction(9);
        if ((GameScreen.achievements & 4) == 0)
        {
            LevelScreen.jumpCount = 0;
        }
    }

    /**
     * Deferred: the state switch happens at the next update, but the target animation is rewound
     * and x/y become the tween start right away. The parameter shadows the state field.
     */
    public final void setAction(int state)
    {
        nextState = state;
        startX = x; 
        startY = y;
        animations[state].setFrame(0);
    }

    /**
     * Rewinds only the current state's animation to frame 0.
     */
    public final void resetCooldown()
    {
        animations[state].setFrame(0);
    }

    /**
     * True exactly for the idle states 0 to 3.
     */
    public final boolean isIdle()
    {
        if (state != 1 && state != 3 && state != 0 && state != 2)
        {
            return false;
        }
        return true;
    }

    /**
     * Releases every loaded sprite and sets each field to zero, false or null, including the
     * per-state arrays.
     */
    public final void release()
    {
        this.x = 0;
        this.y = 0; 
        this.targetX = 0;
        this.targetY = 0;
        this.startX = 0;
        this.startY = 0;
        this.spawnX = 0;
        this.spawnY = 0;
        if (this.animations != null)
        {
            for (int i = 0; i < this.animations.length; i++) 
            {
                if (this.animations[i] != null)
                {
                    this.animations[i].release();
                }
            }
        }
        this.hitX = 0;
        this.hitY = 0;
        this.hitWidth = 0;
        this.hitHeight = 0;
        this.collX = 0;
        this.collY = 0;
        this.collW = 0;
        this.collH = 0;
        this.animDurations = null; 
        this.state = 0;
        this.nextState = 0;
        this.moveMode = 0;
        this.stateTimers = null;
        this.width = 0;
        this.height = 0;
        this.frameBox = null;
        this.collisionBox = null;
        this.moveDir = 0;
        this.speed = 0;
        this.type = 0;
        this.recoverTimer = 0;
        this.active = false;
        this.stunned = false;
        this.turning = false;
        this.facing = 0;
        this.prevFacing = 0;
        this.frameIndex = 0;
        this.frameCount = 0;
        this.cooldown = 0;
        this.waiting = false;
        this.hitOffsetX = 0;
        this.hitOffsetY = 0;
        this.wantFrame = 0;
        this.alerted = false;
    }
}
