/**
 * Sprite holding five animations in one array, where the state indexes the first four (0 facing
 * left, 1 facing right, 2 moving left, 3 moving right) and index 4 is an effect overlay.
 * setAnimation only queues a state in nextState, and update applies it at the start of the next
 * tick before advancing that animation and calling the inherited move and checkLimits. The overlay
 * runs while the inherited playing flag is set, and update stops it once elapsed reaches its
 * cached duration. draw renders the current state's animation, then the overlay shifted by offsetX
 * and offsetY.
 */
public final class DirectionalSprite
extends Mover
{
    public DirectionalSprite(int type, int startX, int startY, int dx, int row)
    {
        // Load the directional animations and the effect overlay.
        this.originX = startX;
        this.homeX = this.originX;
        this.x = startX;
        this.y = startY;
        // Only the magnitude is kept as range, and the sign picks the direction below, so dx of
        // -40 gives range 40 heading left, while 0 counts as right.
        this.range = Math.abs(dx);
        this.row = row;
        this.progress = 0;
        this.type = type;
        this.animations = new Sprite[5];  // facing left, facing right, moving left, moving right, effect overlay
        this.durations = new int[5];  // cached duration for each animation
        this.timers = new int[5];
        if (dx < 0)
        {
            this.moveDir = -1;
            this.state = 0;  // left
        }
        else
        {
            this.moveDir = 1;
            this.state = 1;  // right
        }
        // Matching nextState to state keeps the first update from switching animations.
        this.nextState = this.state;
        this.animations[0] = AnimationCache.getAnimation(131231);  // facing left
        this.animations[1] = AnimationCache.getAnimation(131230);  // facing right
        this.animations[2] = AnimationCache.getAnimation(131234);  // moving left
        this.animations[3] = AnimationCache.getAnimation(131233);  // moving right
        this.animations[4] = AnimationCache.createAnimation(131229);  // effect overlay
        this.durations[0] = this.animations[0].getDuration();
        this.durations[1] = this.animations[1].getDuration();
        this.durations[2] = this.animations[2].getDuration();
        this.durations[3] = this.animations[3].getDuration();
        this.durations[4] = this.animations[4].getDuration();
        // The offsets centre the overlay horizontally and put its bottom edge on frame 1 of the
        // facing animation; an overlay 24 wide and 16 tall with frame 1 at (30,40) gives offsetX
        // 18 and offsetY 24.
        this.halfWidth = (this.animations[4].getWidth() >> 1);
        this.bodyHeight = this.animations[4].getHeight();
        if (this.moveDir == -1)
        {
            this.offsetX = this.animations[0].getFrame(1).x - this.halfWidth;
            this.offsetY = this.animations[0].getFrame(1).y - this.bodyHeight;
        }
        else
        {
            this.offsetX = this.animations[1].getFrame(1).x - this.halfWidth;
            this.offsetY = this.animations[1].getFrame(1).y - this.bodyHeight;
        }
        this.height = this.animations[0].getHeight();
        // The bounds start from frame 0 of the facing-left animation even when heading right.
        this.animations[0].setFrame(0);
        this.frameBox = this.animations[0].getFrame(0);
        refreshBounds();
        this.elapsed = 0;
    }
    
    public final void update(int millis)
    {
        // A setAnimation call between ticks changes state here, so draw keeps showing the old
        // animation until the next update.
        if (this.state != this.nextState)
        {
            this.state = this.nextState;
        }
        switch (this.state)
        {
            case 0:
                this.animations[0].update(millis);
                break;
            case 1:
                this.animations[1].update(millis);
                break;
            case 2:
                // Only the moving states set moveDir, so move below follows them, while the facing
                // states keep the last direction.
                this.moveDir = -1;
                this.animations[2].update(millis);
                break;
            case 3:
                this.moveDir = 1;
                this.animations[3].update(millis);
        }
        if (this.playing)
        {
            this.elapsed += millis;
            this.animations[4].update(millis);
            // The overlay plays once: with a 300 ms duration and 16 ms ticks it stops on the 19th
            // tick (304 ms), then rewinds so the next run starts from frame 0.
            if (this.elapsed >= this.durations[4])
            {
                this.playing = false;
                this.animations[4].setFrame(0);
                this.elapsed = 0;
            }
        }
        move(millis);
        checkLimits();
    }
    
    public final void reset(int x, int y, int heading)
    {
        // Unlike the constructor, reset leaves homeX unchanged, and a heading of 0 counts as
        // right.
        this.x = x;
        this.y = y;
        this.originX = x;
        this.progress = 0;
        if (heading < 0)
        {
            this.moveDir = -1;
            this.state = 0;  // left
        }
        else
        {
            this.moveDir = 1;
            this.state = 1;  // right
        }
        this.nextState = this.state;
    }
    
    public final void setAnimation(int index)
    {
        // The frame rewind and bounds refresh happen at once, but the state switch waits for the
        // next update.
        this.nextState = index;
        this.animations[index].setFrame(0);
        this.frameBox = this.animations[index].getFrame(0);
        refreshBounds();
    }
    
    public final void draw(int offsetY)
    {
        // Render selected direction plus active effect overlay.
        this.animations[this.state].draw(this.x, this.y + offsetY);
        if (this.playing)
        {
            this.animations[4].draw(this.x + this.offsetX, this.y + this.offsetY + offsetY);
        }
    }
    
    public final void halt()
    {
        // Clear effect-overlay state.
        this.halfWidth = 0;
        this.bodyHeight = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.elapsed = 0;
        super.halt();
    }
    
    /**
     * Milliseconds the overlay has played in its current run.
     */
    private int elapsed;
    private int offsetX;
    private int offsetY;
    private int halfWidth;
    private int bodyHeight;
}
