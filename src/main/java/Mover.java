/**
 * A moving piece of a level row: each update it advances a trigger timer, slides sideways by a
 * fixed-point speed, wraps round the screen edges, and drags along any item the stage config gives
 * it by pushing that item's position into LevelScreen. Sprites are shared by type in a static
 * cache that tick animates and halt discards. The constructor loads the type's sprite before
 * reset, since height and hit box come from its first frame.
 */
public class Mover
{
	private static final int[] ANIMATION_IDS = { -1, 131125, 131126, 131130, 131131, 131208, 131209, 131210, 131190 };
	private static Sprite[] sprites;

	public int type;
	public int row;
	public int x;
	public int y;
	public int originX;
	public int homeX;
	public int hitX;
	public int hitY;
	public int hitWidth;
	public int hitHeight;
	public int height;
	public int range;
	public int moveDir;
	public int dx;
	public int progress;
	public int state;
	public int nextState;
	public Sprite[] animations;
	public int[] durations;
	public int[] timers;
	public Point frameBox;
	public int walkTime;
	public int holdTime;
	public boolean triggered;
	public boolean deadly;
	public boolean engaged;
	public boolean playing;
	public boolean locked;
	public boolean held;
	public boolean paused;
	public boolean flagged;
	private int index;
	private int item;
	private int slot;
	private int sinkTimer;

	public Mover()
	{
	}

	public Mover(int type, int x, int y, int velocity, int row, int index)
	{
		this.type = type;
		this.row = row;
		this.index = index;
		if (sprites == null)
		{
			sprites = new Sprite[ANIMATION_IDS.length];
		}
		if (sprites[type] == null)
		{
			sprites[type] = AnimationCache.getAnimation(ANIMATION_IDS[type]);
		}
		sprites[type].setFrame(0);
		this.height = sprites[type].getHeight();
		this.frameBox = sprites[type].getFrame(0);
		refreshBounds();
		this.walkTime = 1000;
		this.holdTime = 1500;
		reset(x, y, velocity);
	}

	public void reset(int x, int y, int velocity)
	{
		this.x = x;
		this.y = y;
		this.originX = x;
		this.homeX = x;
		this.moveDir = velocity < 0 ? -1 : 1;
		// Types 1, 3 and 5 stand still; others move at the size of velocity, its sign giving the
		// direction.
		if (type == 1 || type == 3 || type == 5)
		{
			this.range = 0;
		}
		else
		{
			this.range = Math.abs(velocity);
		}
		this.progress = 0;
		this.dx = 0;
		this.sinkTimer = 0;
		this.triggered = false;
		this.deadly = false;
		placeItem();
	}

	public void update(int dt)
	{
		if (triggered)
		{
			sinkTimer += dt;
			// After a trigger the piece is harmless for walkTime ms, deadly for holdTime ms, then
			// re-arms; with the defaults it turns deadly at 1000 ms and resets at 2500.
			deadly = sinkTimer >= walkTime;
			if (sinkTimer >= walkTime + holdTime)
			{
				sinkTimer = 0;
				triggered = false;
				deadly = false;
			}
		}
		move(dt);
		checkLimits();
		carryItem();
	}

	public void move(int dt)
	{
		// Speed has 7 fraction bits: range 10 over 40 ms adds 400, moving 3 pixels and carrying 16
		// to the next update.
		progress += range * dt;
		dx = moveDir * (progress >> 7);
		progress &= 127;
		x += dx;
	}

	public void checkLimits()
	{
		int width = LevelScreen.screenSizes[1];
		if (x >= LevelScreen.screenWidth)
		{
			// With screenWidth 240 and width 32, x 240 wraps to -32, and x -32 wraps to 240.
			x -= LevelScreen.screenWidth + width;
		}
		else if (x + width <= 0)
		{
			x += LevelScreen.screenWidth + width;
		}
	}

	public void refreshBounds()
	{
		hitX = frameBox.x;
		hitY = frameBox.y;
		hitWidth = frameBox.width;
		hitHeight = frameBox.height;
	}

	public boolean isVisible()
	{
		return x + LevelScreen.screenSizes[1] > 0 && x < LevelScreen.screenWidth;
	}

	public void draw(int offsetY)
	{
		Sprite sprite = sprites[type];
		if (type == 5 || type == 6)
		{
			sprite.setFrame(deadly ? 2 : triggered ? 1 : 0);
		}
		sprite.draw(x, y + offsetY);
	}

	public void halt()
	{
		if (animations != null)
		{
			for (int i = 0; i < animations.length; i++)
			{
				if (animations[i] != null)
				{
					animations[i].release();
				}
			}
		}
		animations = null;
		durations = null;
		timers = null;
		frameBox = null;
		// sprites is static, so halting any mover clears the cache for all; the next constructor
		// reloads it.
		sprites = null;
	}

	public static void tick(int ms)
	{
		if (sprites != null)
		{
			for (int i = 0; i < sprites.length; i++)
			{
				if (sprites[i] != null)
				{
					sprites[i].update(ms);
				}
			}
		}
	}

	private void placeItem()
	{
		int[] items;
		if (GameScreen.difficulty == 0)
		{
			items = Config.storyItems[LevelScreen.stageIndex];
		}
		else
		{
			items = Config.arcadeItems[LevelScreen.stageIndex];
		}
		item = 0;
		// The stage list holds pairs of mover index and item code; the last match wins and 0 means
		// no item.
		for (int i = 0; i + 1 < items.length; i += 2)
		{
			if (items[i] == index)
			{
				item = items[i + 1];
			}
		}
		if (item == 1)
		{
			LevelScreen.isBoss = true;
		}
		else if (item == 2)
		{
			// Each carried enemy takes the next slot of the shared counter.
			slot = LevelScreen.enemyCount++;
			LevelScreen.hasEnemies = true;
			LevelScreen.setEnemyType(slot, row);
		}
		else if (item == 3)
		{
			LevelScreen.gameMode = true;
		}
		carryItem();
	}

	private void carryItem()
	{
		int width = LevelScreen.screenSizes[1];
		if (item == 1)
		{
			LevelScreen.centerTitle(x, y, width);
		}
		else if (item == 2)
		{
			LevelScreen.placeEnemy(slot, x, y, width);
		}
		else if (item == 3)
		{
			if (LevelScreen.resetAnchor)
			{
				LevelScreen.resetAnchor = false;
				LevelScreen.gameMode = true;
			}
			if (LevelScreen.hitTarget)
			{
				LevelScreen.gameMode = false;
			}
			if (LevelScreen.gameMode)
			{
				LevelScreen.centerAnchor(x, y, width);
			}
		}
	}
}
