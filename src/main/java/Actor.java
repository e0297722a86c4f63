public final class Actor
{
	public int tick = 0;

	public int posX;
	public int posY;
	public int targetX;
	public int targetY;
	private int startX;
	private int startY;
	private int spawnX;
	private int spawnY;
	private Sprite[] animations;
	private int[] animDurations;
	public int state;
	private int nextState;
	public int phase;
	private int[] stateTimers;
	public int width;
	public int height;
	private Point frameBox;
	public Point collisionBox;
	public int moveDir;
	private int speed;
	public int kind;
	private int recoverTimer;
	public boolean active;
	public boolean stunned;
	public boolean turning;
	public int facing;
	public boolean alerted;
	public int prevFacing;
	private int frameIndex;
	private int frameCount;
	public int idleTime;
	public boolean waiting;
	private int hitOffsetX;
	private int hitOffsetY;
	private int wantFrame;
	public int frameX;
	public int frameY;
	public int frameW;
	public int frameH;
	public int collX;
	public int collY;
	public int collW;
	public int collH;
	public static boolean globalAlarm = false;

    public Actor(int kindId, int startLeft, int startTop)
    {
        this.tick = 0;
        this.idleTime = 0;
        waiting = false;
        state = 1; 
        nextState = state; 
        stateTimers = new int[11];
        animDurations = new int[11];
        int kind = kindId;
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
        this.frameBox = animations[0].getBox(0); 
        this.collisionBox = animations[0].getBox(1);
        
        this.frameX = this.frameBox.x;
        this.frameY = this.frameBox.y;
        this.frameW = this.frameBox.width;
        this.frameH = this.frameBox.height;
        this.collX = this.collisionBox.x;
        this.collY = this.collisionBox.y;
        this.collW = this.collisionBox.width;
        this.collH = this.collisionBox.height;
        
        this.width = animations[0].getFrameWidth(0);
        this.height = animations[0].getFrameHeight(0);
        
        startLeft += (LevelScreen.screenSizes[1] - this.width) >> 1; 
        startTop -= this.height >> 1;
        
        this.posX = startLeft;
        this.posY = startTop;
        this.spawnX = this.posX;
        this.spawnY = this.posY;
        this.startX = this.posX;
        this.startY = this.posY;
        
        this.moveDir = -1;
        this.phase = 0;
        this.kind = kind;
        this.active = true;
        this.prevFacing = -1;
        this.wantFrame = 2;
        animations[7].setFrame(this.wantFrame);
        this.hitOffsetX = animations[7].getBox(0).x;
        this.hitOffsetY = animations[7].getBox(0).y;
        animations[7].setFrame(0);
        this.alerted = false;
        
        switch (speed)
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

	public final void update(int dt)
	{
		if (state != nextState)
	    {
	        state = nextState;
	    }
	    if (waiting)
	    {
	        idleTime += dt;
	    }
	    switch (state)
	    {
	        case 0:
	            if (kind == 2)
	            {
	                animations[0].update(dt);
	            }
	            else
	            {
	                if (LevelScreen.blocked)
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
	            if (kind == 2)
	            {
	                animations[1].update(dt);
	            }
	            else
	            {
	                if (LevelScreen.blocked)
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
	            if (kind == 2)
	            {
	                animations[2].update(dt);
	            }
	            else
	            {
	                if (LevelScreen.blocked)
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
	            if (kind == 2)
	            {
	                animations[3].update(dt);
	            }
	            else
	            {
	                if (LevelScreen.blocked)
	                {
	                    animations[3].update(dt);
	                }
	                else
	                {
	                    animations[3].setFrame(0);
	                }
	            }
	            break;
	        case 4:
	            animations[4].setFrame(frameIndex);
	            slide(phase);
	            stateTimers[4] += dt;
	            break;
	        case 5:
	            animations[5].setFrame(frameIndex);
	            slide(phase);
	            stateTimers[5] += dt;
	            break;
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
	                LevelScreen.lives--;
	            }
	            else
	            {
	                animations[6].update(dt);
	            }
	            break;
	        case 7:
	            stateTimers[7] += dt;
	            animations[7].update(dt);
	            if (animations[7].getFrame() == wantFrame)
	            {
	                stunned = false;
	                LevelScreen.stopped = false;
	                LevelScreen.alarm = true;
	                LevelScreen.setCursor(posX + hitOffsetX, posY + hitOffsetY);
	            }
	            if (stateTimers[7] >= animDurations[7])
	            {
	                stateTimers[7] = 0;
	                if (facing == -1)
	                {
	                    setState(1);
	                }
	                else
	                {
	                    setState(0);
	                }
	                animations[7].setFrame(0);
	            }
	            break;
	        case 8:
	            animations[8].update(dt);
	            stateTimers[8] += dt;
	            posY = startY - (startY - targetY) * stateTimers[8] / animDurations[8];
	            if (stateTimers[8] >= animDurations[8])
	            {
	                turning = false;
	                stateTimers[8] = 0;
	                posY = targetY; 
	                startY = targetY;
	                if (facing == -1)
	                {
	                    setState(3);
	                }
	                else
	                {
	                    setState(2);
	                }
	            }
	            break;
	        case 9:
	            if (GameScreen.difficulty == 1 || GameScreen.difficulty == 2)
	            {
	                reset();
	            }
	            break;
	        case 10:
	            stateTimers[10] += dt;
	            animations[10].update(dt);
	            if (stateTimers[10] >= 2000)
	            {
	                stateTimers[10] = 0;
	                setState(1);
	            }
	            break;
	    }
	    // Inside the lane band the actor may leave the screen and is killed; elsewhere it is clamped.
	    if (posY + height - frameH < LevelScreen.tileOffset(10) && posY + height - frameH > LevelScreen.tileOffset(3))
	    {
	        if (moveDir == -1)
	        {
	            if (posX <= -width)
	            {
	                kill();
	            }
	        }
	        else if (posX >= Game.getScreenWidth())
	        {
	            kill();
	        }
	    }
	    else if (moveDir == -1)
	    {
	        if (posX <= 0)
	        {
	        	posX = 0;
	        }
	    }
	    else if (posX + width >= LevelScreen.screenWidth)
	    {
	    	posX = LevelScreen.screenWidth - width;
	    }
	    if (posY + height > LevelScreen.screenHeight)
	    {
	    	posY = LevelScreen.screenHeight - height;
	    }
	    if (posY + height < LevelScreen.groundY)
	    {
	    	posY = LevelScreen.groundY - height;
	    }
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

    public final void nudge(int dx, int dy, int dt)
    {
        posX += (dx * (speed * dt >> 7));
        posY += (dy * (speed * dt >> 7));
        moveDir = dx;
    }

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
                posY = startY - (startY - targetY) * stateTimers[state] / 180;
                if (stateTimers[state] >= 180)
                {
                    stateTimers[state] = 0;
                    posY = targetY; 
                    startY = targetY;
                    turning = false;
                    if (facing == -1)
                    {
                        setState(3);
                    }
                    else
                    {
                        setState(2);
                    }
                }
                break;
            case 2:
            case 3:
                posX = startX - (startX - targetX) * stateTimers[state] / 180;
                if (stateTimers[state] >= 180)
                {
                    stateTimers[state] = 0;
                    posX = targetX; 
                    startX = targetX;
                    turning = false;
                    if (facing == -1)
                    {
                        setState(1);
                    }
                    else
                    {
                        setState(0);
                    }
                }
                break;
        }
    }

    public final void reset()
    {
        this.alerted = false;
        setState(1);
        this.posX = this.spawnX;
        this.posY = this.spawnY;
        this.startX = this.posX;
        this.startY = this.posY;
        this.targetX = this.posX;
        this.targetY = this.posY;
        this.active = true;
        this.turning = false;
        this.stunned = false;
        LevelScreen.blocked = false;
        LevelScreen.stopped = false;
        this.idleTime = 0;
        this.waiting = false; 
    }

    public final void renderOffset(int i)
    {
        animations[state].draw(posX, posY + i);
    }

    public final boolean isActive()
    {
        if (state != 6 && state != -1)
        {
            return true;
        }
        return false;
    }

    public final void kill()
    {
        setState(6);
        if ((GameScreen.unlockFlags & 4) == 0)
        {
            LevelScreen.comboCount = 0;
        }
        if (alerted && (GameScreen.unlockFlags & 1) == 0)
        {
            GameScreen.unlockFlags |= 1;
        }
        LevelScreen.comboCount = 0;
    }

    public final void vanish()
    {
        setState(9);
        if ((GameScreen.unlockFlags & 4) == 0)
        {
            LevelScreen.comboCount = 0;
        }
    }

    public final void setState(int state)
    {
        nextState = state;
        startX = posX; 
        startY = posY;
        animations[state].setFrame(0);
    }

    public final void resetFrame()
    {
        animations[state].setFrame(0);
    }

    public final boolean isMoving()
    {
        if (state != 1 && state != 3 && state != 0 && state != 2)
        {
            return false;
        }
        return true;
    }

    public final void clear()
    {
        this.posX = 0;
        this.posY = 0; 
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
        this.frameX = 0;
        this.frameY = 0;
        this.frameW = 0;
        this.frameH = 0;
        this.collX = 0;
        this.collY = 0;
        this.collW = 0;
        this.collH = 0;
        this.animDurations = null; 
        this.state = 0;
        this.nextState = 0;
        this.phase = 0;
        this.stateTimers = null;
        this.width = 0;
        this.height = 0;
        this.frameBox = null;
        this.collisionBox = null;
        this.moveDir = 0;
        this.speed = 0;
        this.kind = 0;
        this.recoverTimer = 0;
        this.active = false;
        this.stunned = false;
        this.turning = false;
        this.facing = 0;
        this.prevFacing = 0;
        this.frameIndex = 0;
        this.frameCount = 0;
        this.idleTime = 0;
        this.waiting = false;
        this.hitOffsetX = 0;
        this.hitOffsetY = 0;
        this.wantFrame = 0;
        this.alerted = false;
    }
}
