public final class DirectionalSprite
extends Mover
{
    public DirectionalSprite(int minX, int startX, int startY, int dx, int edge)
    {
        // Load the directional animations and the effect overlay.
        this.baseX = startX;
        this.prevX = this.baseX;
        this.posX = startX;
        this.posY = startY;
        this.speed = Math.abs(dx);
        this.period = edge;
        this.walked = 0;
        this.range = minX;
        this.period = edge;
        this.frames = new Sprite[5];  // facing left, facing right, moving left, moving right, effect overlay
        this.durations = new int[5];  // cached duration for each animation
        this.stateTimers = new int[5];
        if (dx < 0)
        {
            this.moveDir = -1;
            this.facing = 0;  // left
        }
        else
        {
            this.moveDir = 1;
            this.facing = 1;  // right
        }
        this.nextFacing = this.facing;
        this.frames[0] = AnimationCache.getAnimation(131231);  // facing left
        this.frames[1] = AnimationCache.getAnimation(131230);  // facing right
        this.frames[2] = AnimationCache.getAnimation(131234);  // moving left
        this.frames[3] = AnimationCache.getAnimation(131233);  // moving right
        this.frames[4] = AnimationCache.createAnimation(131229);  // effect overlay
        this.durations[0] = this.frames[0].getDuration();
        this.durations[1] = this.frames[1].getDuration();
        this.durations[2] = this.frames[2].getDuration();
        this.durations[3] = this.frames[3].getDuration();
        this.durations[4] = this.frames[4].getDuration();
        this.moveDir = 1;
        this.halfWidth = (this.frames[4].getWidth() >> 1);
        this.bodyHeight = this.frames[4].getBodyHeight();
        if (this.moveDir == -1)
        {
            this.offsetX = this.frames[0].getAnchor(1).x - this.halfWidth;
            this.offsetY = this.frames[0].getAnchor(1).y - this.bodyHeight;
        }
        else
        {
            this.offsetX = this.frames[1].getAnchor(1).x - this.halfWidth;
            this.offsetY = this.frames[1].getAnchor(1).y - this.bodyHeight;
        }
        this.height = this.frames[0].getHeight();
        this.frames[0].setFrame(0);
        this.anchor = this.frames[0].getAnchor(0);
        updateBox();
        this.elapsed = 0;
    }
    
    public final void update(int millis)
    {
        if (this.facing != this.nextFacing)
        {
            this.facing = this.nextFacing;
        }
        switch (this.facing)
        {
            case 0:
                this.frames[0].update(millis);
                break;
            case 1:
                this.frames[1].update(millis);
                break;
            case 2:
                this.moveDir = -1;
                this.frames[2].update(millis);
                break;
            case 3:
                this.moveDir = 1;
                this.frames[3].update(millis);
        }
        if (this.playing)
        {
            this.elapsed += millis;
            this.frames[4].update(millis);
            if (this.elapsed >= this.durations[4])
            {
                this.playing = false;
                this.frames[4].setFrame(0);
                this.elapsed = 0;
            }
        }
        advance(millis);
        updatePosition();
    }
    
    public final void place(int x, int y, int heading)
    {
        this.posX = x;
        this.posY = y;
        this.baseX = x;
        this.walked = 0;
        if (heading < 0)
        {
            this.moveDir = -1;
            this.facing = 0;  // left
        }
        else
        {
            this.moveDir = 1;
            this.facing = 1;  // right
        }
        this.nextFacing = this.facing;
    }
    
    public final void setAnimation(int index)
    {
        this.nextFacing = index;
        this.frames[index].setFrame(0);
        this.anchor = this.frames[index].getAnchor(0);
        updateBox();
    }
    
    public final void draw(int offsetY)
    {
        // Render selected direction plus active effect overlay.
        this.frames[this.facing].draw(this.posX, this.posY + offsetY);
        if (this.playing)
        {
            this.frames[4].draw(this.posX + this.offsetX, this.posY + this.offsetY + offsetY);
        }
    }
    
    public final void reset()
    {
        // Clear effect-overlay state.
        this.halfWidth = 0;
        this.bodyHeight = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.elapsed = 0;
        super.reset();
    }
    
    private int elapsed;
    private int offsetX;
    private int offsetY;
    private int halfWidth;
    private int bodyHeight;
}
