/*
 * Runs a node-map selection screen. loadLevel builds the board, node boxes, cursor and overlay
 * panels in stages; update advances timers, overlays and the cursor glide; paint draws the map and
 * the active overlay; release frees everything. Input arrives through onKey, which either forwards
 * the key to the open overlay panel or records direction and fire bits in keyFlags and a command
 * id in pendingKey; update consumes both and clears them through clearPending. The phase lives in
 * the static state, while mode holds the requested phase that update copies into state on its next
 * call. state, popupSprite, pendingKey and keyFlags are static and shared with refreshMusic, which
 * rebuilds the soft-key commands for the current phase.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelScreen2
{
	/**
	 * Current phase: 0 browsing the map, 1 with the target panel open, 2 with the splash panel
	 * open, -1 after loadLevel or reset until update copies mode in, and again after the confirm
	 * path sets mode to -1. Static so refreshMusic can read it.
	 */
	private static int state;
	/**
	 * Requested phase. update copies it into state at the start of its next call and then rebuilds
	 * soft keys, so a change made during an update takes effect one call later.
	 */
	private int mode;
	/**
	 * Command id from a code-3 key event, or -1 when none. update reads it and clearPending resets
	 * it.
	 */
	public static int pendingKey = -1;
	/**
	 * Bit set of held keys: 1 for 52, 2 for 54, 4 for 50, 8 for 56, 16 for 53.
	 */
	public static int keyFlags = 0;
	/**
	 * Camera translation added to every map draw. update recomputes it in phase 0 to centre the
	 * cursor.
	 */
	private int offsetX;
	private int offsetY;
	/**
	 * Glide progress in ticks. A glide ends once it reaches 100.
	 */
	private int moveProgress;
	private Sprite board;
	private Sprite [] markerImages;
	private Sprite [] digitImages;
	private Sprite hudImage;
	private int screenHeight;
	private int screenWidth;
	private Sprite labelImage;
	private int tickAccumulator;
	/**
	 * One row per board point, holding x, y, width and height. The row index is the slot number
	 * used with the GameScreen arrays.
	 */
	private int [][] nodePositions;
	private String [] nodeNames;
	private int playerX;
	private int playerY;
	/**
	 * Frame 0 of labelImage. Its origin and size form the cursor box used in the overlap test.
	 */
	private Point cursorFrame;
	private int cursorWidth;
	private int cursorHeight;
	private int cursorOriginX;
	private int cursorOriginY;
	/**
	 * onKey sets this on a direction press and the glide clears it on completion. While it is set,
	 * further direction presses do not change moveDirection.
	 */
	private boolean moving;
	private int moveDirection;
	/**
	 * Node position the cursor glides toward. It stays at the current position when findNextTarget
	 * finds no open neighbour.
	 */
	private int targetX;
	private int targetY;
	/**
	 * Glide start point. It moves to the target when each glide finishes.
	 */
	private int animStartX;
	private int animStartY;
	private ResultPanel introSprite;
	private ResultPanel hopSprite;
	private ResultPanel splashSprite;
	/**
	 * Milestone message panel, static because refreshMusic checks it. While non-null it takes all
	 * key input, and paint draws it in place of the other overlays.
	 */
	private static ResultPanel popupSprite;
	/**
	 * One less than the first slot whose count is 2. It keeps its previous value when paint finds
	 * no such slot.
	 */
	private int highlightIndex;

	/**
	 * Builds the screen in stages chosen by levelId: 1 loads the map and cursor, 2 adds the HUD,
	 * intro panel and names, and 3 does nothing. Stage 2 reads the screen size set by stage 1. The
	 * map branch of update calls hudImage.update, so both stages must run before the first update.
	 */
	public final void loadLevel(int levelId)
	{
		switch (levelId)
		{
			case 1:
			screenWidth = Game.getScreenWidth();
			screenHeight = Game.getScreenHeight();
			// state -1 and mode 0 differ, so the first update moves the screen to phase 0 and
			// rebuilds the soft keys.
			state = -1;
			mode = 0;
			// With unlockLevels, every slot count becomes 0. findNextTarget treats that value as
			// open, and paint marks it with markerImages[1].
			if (Config.unlockLevels)
			{
				for (int i = 0; i < Config.levelCount; i++)
				{
					GameScreen.itemCounts[i] = 0;
				}
			}
			// Runs after the screen size is read because the popup is sized at three quarters of
			// it.
			spawnMilestones();
			targetX = -1;
			targetY = -1;
			board = AnimationCache.getAnimation(131206);
			labelImage = AnimationCache.getAnimation(131186);
			moving = false;
			board.setAnimation(0);
			// Each board point becomes a node box. The cursor starts on the node of selectedSlot,
			// which must be a valid index into these points.
			Point [] points = board.getPoints();
			nodePositions = new int[points.length][4];
			for (int i = 0; i < nodePositions.length; i++)
			{
				nodePositions[i][0] = points[i].x;
				nodePositions[i][1] = points[i].y;
				nodePositions[i][2] = points[i].width;
				nodePositions[i][3] = points[i].height;
			}
			playerX = nodePositions[GameScreen.selectedSlot][0];
			playerY = nodePositions[GameScreen.selectedSlot][1];
			labelImage.setAnimation(0);
			cursorFrame = labelImage.getFrame(0);
			cursorOriginX = cursorFrame.x;
			cursorOriginY = cursorFrame.y;
			cursorHeight = cursorFrame.height;
			cursorWidth = cursorFrame.width;
			animStartX = playerX;
			animStartY = playerY;
			// Target equals the start, so no glide is pending until findNextTarget picks a
			// neighbour.
			targetX = playerX;
			targetY = playerY;
			markerImages = new Sprite[2];
			markerImages[0] = AnimationCache.getAnimation(131205);
			markerImages[1] = AnimationCache.getAnimation(131204);
			digitImages = new Sprite[3];
			digitImages[0] = AnimationCache.getAnimation(131154);
			digitImages[1] = AnimationCache.getAnimation(131155);
			digitImages[2] = AnimationCache.getAnimation(131156);
			return;
			case 2:
			hudImage = AnimationCache.getAnimation(131263);
			// One eighth of the screen height, for example 40 on a 320-pixel screen.
			int panelH = screenHeight >> 3;
			introSprite = new ResultPanel(screenWidth, panelH, 0, -1, -1, null, -1, -1);
			introSprite.setState(2);
			// The array is sized by levelCount, but only indexes 0 to 5 are filled, so levelCount
			// must be at least 6.
			nodeNames = new String[Config.levelCount];
			nodeNames[0] = Game.getText(138);
			nodeNames[1] = Game.getText(139);
			nodeNames[2] = Game.getText(140);
			nodeNames[3] = Game.getText(141);
			nodeNames[4] = Game.getText(142);
			nodeNames[5] = Game.getText(-2);
			return;
			case 3:
			return;
		}
	}

	/**
	 * Shows at most one milestone popup per call. The branches are tested in order, and the first
	 * match creates a panel and sets its flag in slotStatus or hintsShown, so each message appears
	 * once. update calls this only while no popup is open, so pending milestones appear one after
	 * another.
	 */
	private void spawnMilestones()
	{
		// Both sizes are three quarters of the screen, for example 180 by 240 on a 240 by 320
		// screen.
		int halfW = screenWidth * 3 / 4;
		int halfH = screenHeight * 3 / 4;
		if (GameScreen.gameStarted && GameScreen.slotStatus[0] == 0)
		{
			popupSprite = new ResultPanel(halfW, halfH, 0, 110, -1, null, -1, -1);
			GameScreen.slotStatus[0] = 1;
			GameScreen.gameStarted = false;
			popupSprite.setState(2);
		}
		else if (GameScreen.getTotalProgress() >= Config.thresholds[0] && GameScreen.slotStatus[1] == 0)
		{
			popupSprite = new ResultPanel(halfW, halfH, 0, 96, -1, null, -1, -1);
			GameScreen.slotStatus[1] = 1;
			popupSprite.setState(2);
		}
		else if (GameScreen.getTotalProgress() >= Config.thresholds[1] && GameScreen.slotStatus[2] == 0)
		{
			popupSprite = new ResultPanel(halfW, halfH, 0, 96, -1, null, -1, -1);
			GameScreen.slotStatus[2] = 1;
			popupSprite.setState(2);
		}
		else if (GameScreen.getTotalProgress() >= Config.thresholds[2] && GameScreen.slotStatus[3] == 0)
		{
			popupSprite = new ResultPanel(halfW, halfH, 0, 96, -1, null, -1, -1);
			GameScreen.slotStatus[3] = 1;
			popupSprite.setState(2);
		}
		else if (GameScreen.getTotalProgress() >= 45 && GameScreen.slotStatus[4] == 0)
		{
			popupSprite = new ResultPanel(halfW, halfH, 0, 97, -1, null, -1, -1);
			GameScreen.slotStatus[4] = 1;
			popupSprite.setState(2);
		}
		else if (GameScreen.getTotalProgress() >= 60 && GameScreen.slotStatus[5] == 0)
		{
			popupSprite = new ResultPanel(halfW, halfH, 0, 98, -1, null, -1, -1);
			GameScreen.slotStatus[5] = 1;
			popupSprite.setState(2);
		}
		else if (GameScreen.slotStatus[6] == 1 && GameScreen.hintsShown[16] == 0)
		{
			popupSprite = new ResultPanel(halfW, halfH, 0, 145, -1, null, -1, -1);
			GameScreen.hintsShown[16] = 1;
			GameScreen.gameStarted = false;
			popupSprite.setState(2);
		}
		else if (GameScreen.neverPlayed && GameScreen.slotStatus[6] == 0)
		{
			popupSprite = new ResultPanel(halfW, halfH, 0, 109, -1, null, -1, -1);
			GameScreen.slotStatus[6] = 1;
			popupSprite.setState(2);
		}
		else if (GameScreen.getTotalProgress() >= Config.requiredProgress && GameScreen.slotStatus[8] == 1)
		{
			// Once slotStatus[8] is 1 and progress meets requiredProgress, the outer branch is
			// taken, so with slotStatus[7] already set this call shows nothing.
			if (GameScreen.slotStatus[7] == 0)
			{
				popupSprite = new ResultPanel(halfW, halfH, 0, 119, -1, null, -1, -1);
				GameScreen.slotStatus[7] = 1;
				popupSprite.setState(2);
			}
		}
		else if (GameScreen.hasCheats && GameScreen.slotStatus[8] == 0)
		{
			// Text 118 is chosen when progress already meets requiredProgress, and 117 otherwise.
			// Either way slotStatus[8] is set, so this branch runs once.
			if (GameScreen.getTotalProgress() >= Config.requiredProgress)
			{
				popupSprite = new ResultPanel(halfW, halfH, 0, 118, -1, null, -1, -1);
			}
			else
			{
				popupSprite = new ResultPanel(halfW, halfH, 0, 117, -1, null, -1, -1);
			}
			GameScreen.slotStatus[8] = 1;
			popupSprite.setState(2);
		}
	}

	/**
	 * Releases each cached sprite and drops the references so the next loadLevel starts fresh.
	 * hudImage is null-checked because only stage 2 loads it. state becomes 0 here, whereas reset
	 * and loadLevel set -1.
	 */
	public final void release()
	{
		state = 0;
		mode = 0;
		offsetX = 0;
		offsetY = 0;
		moveProgress = 0;
		board.release();
		board = null;
		for (int i = 0; i < markerImages.length; i++)
		{
			if (markerImages[i] != null)
			{
				markerImages[i].release();
			}
		}
		markerImages = null;
		for (int i = 0; i < digitImages.length; i++)
		{
			if (digitImages[i] != null)
			{
				digitImages[i].release();
			}
		}
		digitImages = null;
		labelImage.release();
		labelImage = null;
		tickAccumulator = 0;
		nodePositions = null;
		nodeNames = null;
		playerX = 0;
		playerY = 0;
		cursorFrame = null;
		cursorHeight = 0;
		cursorWidth = 0;
		cursorOriginX = 0;
		cursorOriginY = 0;
		moving = false;
		moveDirection = 0;
		animStartX = 0;
		animStartY = 0;
		targetX = 0;
		targetY = 0;
		introSprite = null;
		popupSprite = null;
		hopSprite = null;
		splashSprite = null;
		if (hudImage != null)
		{
			hudImage.release();
		}
		hudImage = null;
		System.gc();
	}

	/**
	 * An open overlay consumes the key, checked in the order popup, target panel, splash, which
	 * matches the draw priority in paint. Otherwise code 0 sets and code 1 clears the key's bit in
	 * keyFlags, code 3 stores the raw key in pendingKey, and other codes are ignored.
	 */
	public final void onKey(int key, int code)
	{
		boolean skip = false;

		if (popupSprite != null)
		{
			popupSprite.handleKey(key, code);
			skip = true;
		}
		else if (hopSprite != null)
		{
			hopSprite.handleKey(key, code);
			skip = true;
		}
		else if (splashSprite != null)
		{
			splashSprite.handleKey(key, code);
			skip = true;
		}
		if (skip)
		{
			return;
		}

		if (code == 1 || code == 0)
		{
			// 50/52/54/56 are the up/left/right/down keys, 53 is fire
			int mapped = Game.getKeyChar(key);
			int flagBit = 0;
			// Keys outside the five listed keep flagBit 0, so keyFlags is left unchanged below.
			switch (mapped)
			{
				case 52:
					flagBit = 1;
					// A direction starts a glide only when none is running. The latched direction
					// is what findNextTarget later reads.
					if (!moving)
					{
						moving = true;
						moveDirection = 52;
					}
					break;
				case 54:
					flagBit = 2;
					if (!moving)
					{
						moving = true;
						moveDirection = 54;
					}
					break;
				case 50:
					flagBit = 4;
					if (!moving)
					{
						moving = true;
						moveDirection = 50;
					}
					break;
				case 56:
					flagBit = 8;
					if (!moving)
					{
						moving = true;
						moveDirection = 56;
					}
					break;
				case 53:
					flagBit = 16;
					break;
			}
			if (code == 1)
			{
				keyFlags &= ~flagBit;
			}
			else
			{
				keyFlags |= flagBit;
			}
		}
		else if (code == 3)
		{
			pendingKey = key;
		}
	}

	/**
	 * Opens the three-quarter-screen panel that update drives while state is 1.
	 */
	private void spawnTarget()
	{
		hopSprite = new ResultPanel(screenWidth * 3 / 4, screenHeight * 3 / 4, 0, -1, -1, null, 8, -1);
	}

	/**
	 * Returns 0 normally, 2 when the target panel is confirmed on a slot whose count is 0, and 4
	 * when pendingKey is 13. The popup and splash checks run on every call, but the phase logic
	 * runs only once at least 16 ticks have accumulated.
	 */
	public final int update(int ticks)
	{
		if (popupSprite == null)
		{
			spawnMilestones();
		}
		screenWidth = Game.getScreenWidth();
		screenHeight = Game.getScreenHeight();
		// Copying mode here means phase changes requested during an update apply on the next call.
		if (mode != state)
		{
			state = mode;
			refreshMusic();
		}
		tickAccumulator += ticks;
		if (popupSprite != null)
		{
			int t = ticks;
			if (popupSprite != null)
			{
				popupSprite.update(t);
				if (popupSprite.getState() == 0)
				{
					popupSprite = null;
				}
			}
			// Soft keys are rebuilt on each call while a popup is open, so they switch back to the
			// phase's commands as soon as the popup closes.
			refreshMusic();
		}
		else if (Game.splashPending)
		{
			// The flag is consumed once. The splash opens only while progress is below
			// requiredProgress.
			Game.splashPending = false;
			if (GameScreen.getTotalProgress() < Config.requiredProgress)
			{
				splashSprite = new ResultPanel(screenWidth * 3 / 4, screenHeight * 3 / 4, 0, -1, -1, null, 9, -1);
				mode = 2;
			}
		}
		if (tickAccumulator < 16)
		{
			return 0;
		}
		int step = tickAccumulator;
		// Caps one step at 333 ticks and drops the excess: 500 accumulated ticks advance by 333,
		// and the accumulator restarts at 0.
		if (step > 333)
		{
			step = 333;
		}
		tickAccumulator = 0;
		if (state == 2)
		{
			// Fire or command 1 closes the splash and returns to phase 0 on the next update.
			// Otherwise the panel runs until its own state reaches 0.
			if ((keyFlags & 16) != 0 || pendingKey == 1)
			{
				clearPending();
				mode = 0;
				splashSprite = null;
			}
			if (splashSprite != null)
			{
				int t = step;
				if (splashSprite != null)
				{
					splashSprite.update(t);
					if (splashSprite.getState() == 0)
					{
						splashSprite = null;
					}
				}
			}
		}
		else if (state == 1)
		{
			// Fire or command 0 leaves the map only when the selected slot's count is 0: mode -1
			// parks the screen on the next update and the caller gets 2. With any other count the
			// input is just cleared and the panel stays open.
			if ((keyFlags & 16) != 0 || pendingKey == 0)
			{
				clearPending();
				if (GameScreen.itemCounts[GameScreen.selectedSlot] == 0)
				{
					mode = -1;
					hopSprite = null;
					return 2;
				}
			}
			if (hopSprite != null)
			{
				int t = step;
				if (hopSprite != null)
				{
					hopSprite.update(t);
					if (hopSprite.getState() == 0)
					{
						hopSprite = null;
					}
				}
			}
		}
		else
		{
			// Phase -1 still animates the cursor and HUD images but ignores input.
			labelImage.update(step);
			hudImage.update(step);
			if (state == -1)
			{
				return 0;
			}
			// pendingKey takes priority over held bits. Branches that act call clearPending, so
			// one input is handled per step.
			if (pendingKey != -1)
			{
				if (pendingKey == 1)
				{
					clearPending();
					if (state == 0)
					{
						spawnTarget();
						mode = 1;
					}
				}
				else if (pendingKey == 13)
				{
					clearPending();
					Game.clearSoftKeys();
					return 4;
				}
				else if (pendingKey == 0 && state == 0)
				{
					clearPending();
					spawnTarget();
					mode = 1;
				}
			}
			else if ((keyFlags & 16) != 0)
			{
				clearPending();
				if (state == 0)
				{
					spawnTarget();
					mode = 1;
				}
			}
			else if ((keyFlags & 2) != 0)
			{
				// findNextTarget uses the moveDirection latched by onKey, not the bit that
				// triggered this branch.
				clearPending();
				if (state == 0)
				{
					findNextTarget();
					refreshMusic();
				}
			}
			else if ((keyFlags & 1) != 0)
			{
				clearPending();
				if (state == 0)
				{
					findNextTarget();
					refreshMusic();
				}
			}
			else if ((keyFlags & 4) != 0)
			{
				clearPending();
				findNextTarget();
				refreshMusic();
			}
			else if ((keyFlags & 8) != 0)
			{
				clearPending();
				findNextTarget();
				refreshMusic();
			}
			if (state == 0)
			{
				if (moving)
				{
					// Linear glide from the start toward the target by moveProgress percent. For
					// example, start 100, target 160 and progress 50 give 100 - (-60) * 50 / 100 =
					// 130. At 100 or more the cursor snaps to the target, the start moves there
					// and the glide ends. Left and right move only x; up and down move only y.
					int dir = moveDirection;
					int elapsed = step;
					int direction = dir;
					int t = elapsed;
					moveProgress += t;
					if (direction == 52 || direction == 54)
					{
						playerX = animStartX - (animStartX - targetX) * moveProgress / 100;
						if (moveProgress >= 100)
						{
							playerX = targetX;
							animStartX = targetX;
							moveProgress = 0;
							moving = false;
						}
					}
					else if (direction == 50 || direction == 56)
					{
						playerY = animStartY - (animStartY - targetY) * moveProgress / 100;
						if (moveProgress >= 100)
						{
							playerY = targetY;
							animStartY = targetY;
							moveProgress = 0;
							moving = false;
						}
					}
					// Select the first other node whose box overlaps the cursor
					for (int i = 0; i < Config.levelCount; i++)
					{
						// The current slot is skipped, so selectedSlot changes as soon as the
						// cursor box enters another node's box, even mid-glide.
						if (GameScreen.selectedSlot != i)
						{
							// Inclusive edge test between the cursor box, placed at the player
							// point plus the cursor origin, and the node box. For example, a
							// cursor spanning x 100 to 120 and a node spanning x 120 to 150
							// overlap, because touching edges count.
							int px = playerX + cursorOriginX;
							int py = playerY + cursorOriginY;
							int pw = cursorWidth;
							int ph = cursorHeight;
							int bx = nodePositions[i][0];
							int by = nodePositions[i][1];
							int bw = nodePositions[i][2];
							int bh = nodePositions[i][3];
							int px2 = px;
							int py2 = py;
							int pw2 = pw;
							int ph2 = ph;
							int bx2 = bx + bw;
							int by2 = by + bh;
							int bx3 = bx;
							int by3 = by;
							int bw2 = bx2 - bx3;
							int bh2 = by2 - by3;
							if ((px2 <= bx3 + bw2 && px2 + pw2 >= bx3) ? py2 <= by3 + bh2 && py2 + ph2 >= by3 : false)
							{
								GameScreen.selectedSlot = i;
								break;
							}
						}
					}
				}
				// Centres the cursor on screen, shifted a further 12 pixels left. For example,
				// width 240 and playerX 300 give 120 - 300 - 12 = -192.
				offsetX = -(playerX - (screenWidth >> 1)) - 12;
				offsetY = -(playerY - (screenHeight >> 1));
				// Only a stageClears value of 1 to 3 animates a badge; other values animate none.
				switch (GameScreen.stageClears[GameScreen.selectedSlot])
				{
					case 1:
						digitImages[0].update(step);
						break;
					case 2:
						digitImages[1].update(step);
						break;
					case 3:
						digitImages[2].update(step);
						break;
				}
			}
		}
		return 0;
	}

	/**
	 * Drops both the pending command and all held bits, so a key still held must send a new event
	 * to act again.
	 */
	private static void clearPending()
	{
		pendingKey = -1;
		keyFlags = 0;
	}

	// Aims at the neighbouring node in the pressed direction when that node is open
	private void findNextTarget()
	{
		// Hard-coded neighbour table for slots 0 to 34, so nodePositions needs at least 35 rows. A
		// slot, direction or count with no match leaves targetX and targetY unchanged, and the
		// glide that onKey started then ends where it began.
		switch (GameScreen.selectedSlot)
		{
			// Slot 0 leads only upward, to slot 1.
			case 0:
				switch (moveDirection)
				{
					case 50:
						if (GameScreen.itemCounts[1] == 0)
						{
							targetX = nodePositions[1][0];
							targetY = nodePositions[1][1];
						}
						break;
				}
				break;
			case 1:
				switch (moveDirection)
				{
					case 52:
						if (GameScreen.itemCounts[2] == 0)
						{
							targetX = nodePositions[2][0];
							targetY = nodePositions[2][1];
						}
						break;
					case 54:
						if (GameScreen.itemCounts[3] == 0)
						{
							targetX = nodePositions[3][0];
							targetY = nodePositions[3][1];
						}
						break;
					case 56:
						if (GameScreen.itemCounts[0] == 0)
						{
							targetX = nodePositions[0][0];
							targetY = nodePositions[0][1];
						}
						break;
				}
				break;
			case 2:
				switch (moveDirection)
				{
					case 54:
						if (GameScreen.itemCounts[1] == 0)
						{
							targetX = nodePositions[1][0];
							targetY = nodePositions[1][1];
						}
						break;
				}
				break;
			case 3:
				switch (moveDirection)
				{
					case 52:
						if (GameScreen.itemCounts[1] == 0)
						{
							targetX = nodePositions[1][0];
							targetY = nodePositions[1][1];
						}
						break;
					case 54:
						if (GameScreen.itemCounts[5] == 0)
						{
							targetX = nodePositions[5][0];
							targetY = nodePositions[5][1];
						}
						break;
					case 56:
						if (GameScreen.itemCounts[4] == 0)
						{
							targetX = nodePositions[4][0];
							targetY = nodePositions[4][1];
						}
						break;
				}
				break;
			case 4:
				switch (moveDirection)
				{
					case 50:
						if (GameScreen.itemCounts[3] == 0)
						{
							targetX = nodePositions[3][0];
							targetY = nodePositions[3][1];
						}
						break;
				}
				break;
			case 5:
				switch (moveDirection)
				{
					case 52:
						if (GameScreen.itemCounts[4] == 0)
						{
							targetX = nodePositions[4][0];
							targetY = nodePositions[4][1];
						}
						break;
					case 56:
						if (GameScreen.itemCounts[6] == 0)
						{
							targetX = nodePositions[6][0];
							targetY = nodePositions[6][1];
						}
						break;
				}
				break;
			case 6:
				switch (moveDirection)
				{
					case 50:
						if (GameScreen.itemCounts[5] == 0)
						{
							targetX = nodePositions[5][0];
							targetY = nodePositions[5][1];
						}
						break;
					case 54:
						if (GameScreen.itemCounts[7] == 0)
						{
							targetX = nodePositions[7][0];
							targetY = nodePositions[7][1];
						}
						break;
				}
				break;
			case 7:
				switch (moveDirection)
				{
					case 52:
						if (GameScreen.itemCounts[6] == 0)
						{
							targetX = nodePositions[6][0];
							targetY = nodePositions[6][1];
						}
						break;
					case 54:
						if (GameScreen.itemCounts[8] == 0)
						{
							targetX = nodePositions[8][0];
							targetY = nodePositions[8][1];
						}
						break;
				}
				break;
			case 8:
				switch (moveDirection)
				{
					case 52:
						if (GameScreen.itemCounts[7] == 0)
						{
							targetX = nodePositions[7][0];
							targetY = nodePositions[7][1];
						}
						break;
					case 56:
						if (GameScreen.itemCounts[9] == 0)
						{
							targetX = nodePositions[9][0];
							targetY = nodePositions[9][1];
						}
						break;
				}
				break;
			case 9:
				switch (moveDirection)
				{
					case 50:
						if (GameScreen.itemCounts[8] == 0)
						{
							targetX = nodePositions[8][0];
							targetY = nodePositions[8][1];
						}
						break;
					case 54:
						if (GameScreen.itemCounts[10] == 0)
						{
							targetX = nodePositions[10][0];
							targetY = nodePositions[10][1];
						}
						break;
				}
				break;
			case 10:
				switch (moveDirection)
				{
					case 52:
						if (GameScreen.itemCounts[9] == 0)
						{
							targetX = nodePositions[9][0];
							targetY = nodePositions[9][1];
						}
						break;
					case 54:
						if (GameScreen.itemCounts[11] == 0)
						{
							targetX = nodePositions[11][0];
							targetY = nodePositions[11][1];
						}
						break;
				}
				break;
			case 11:
				switch (moveDirection)
				{
					case 50:
						if (GameScreen.itemCounts[12] == 0)
						{
							targetX = nodePositions[12][0];
							targetY = nodePositions[12][1];
						}
						break;
					case 52:
						if (GameScreen.itemCounts[10] == 0)
						{
							targetX = nodePositions[10][0];
							targetY = nodePositions[10][1];
						}
						break;
				}
				break;
			case 12:
				switch (moveDirection)
				{
					case 50:
						if (GameScreen.itemCounts[13] == 0)
						{
							targetX = nodePositions[13][0];
							targetY = nodePositions[13][1];
						}
						break;
					case 56:
						if (GameScreen.itemCounts[11] == 0)
						{
							targetX = nodePositions[11][0];
							targetY = nodePositions[11][1];
						}
						break;
				}
				break;
			case 13:
				switch (moveDirection)
				{
					case 52:
						if (GameScreen.itemCounts[14] == 0)
						{
							targetX = nodePositions[14][0];
							targetY = nodePositions[14][1];
						}
						break;
					case 56:
						if (GameScreen.itemCounts[12] == 0)
						{
							targetX = nodePositions[12][0];
							targetY = nodePositions[12][1];
						}
						break;
				}
				break;
			case 14:
				switch (moveDirection)
				{
					case 54:
						if (GameScreen.itemCounts[13] == 0)
						{
							targetX = nodePositions[13][0];
							targetY = nodePositions[13][1];
						}
						break;
					case 56:
						if (GameScreen.itemCounts[15] == 0)
						{
							targetX = nodePositions[15][0];
							targetY = nodePositions[15][1];
						}
						break;
				}
				break;
			case 15:
				switch (moveDirection)
				{
					case 50:
						if (GameScreen.itemCounts[14] == 0)
						{
							targetX = nodePositions[14][0];
							targetY = nodePositions[14][1];
						}
						break;
					case 52:
						if (GameScreen.itemCounts[16] == 0)
						{
							targetX = nodePositions[16][0];
							targetY = nodePositions[16][1];
						}
						break;
				}
				break;
			case 16:
				switch (moveDirection)
				{
					case 52:
						if (GameScreen.itemCounts[17] == 0)
						{
							targetX = nodePositions[17][0];
							targetY = nodePositions[17][1];
						}
						break;
					case 54:
						if (GameScreen.itemCounts[15] == 0)
						{
							targetX = nodePositions[15][0];
							targetY = nodePositions[15][1];
						}
						break;
				}
				break;
			case 17:
				switch (moveDirection)
				{
					case 50:
						if (GameScreen.itemCounts[18] == 0)
						{
							targetX = nodePositions[18][0];
							targetY = nodePositions[18][1];
						}
						break;
					case 54:
						if (GameScreen.itemCounts[16] == 0)
						{
							targetX = nodePositions[16][0];
							targetY = nodePositions[16][1];
						}
						break;
				}
				break;
			// Slot 18 branches: up leads to 21 rather than the next index, left to 19, and down
			// back to 17.
			case 18:
				switch (moveDirection)
				{
					case 50:
						if (GameScreen.itemCounts[21] == 0)
						{
							targetX = nodePositions[21][0];
							targetY = nodePositions[21][1];
						}
						break;
					case 52:
						if (GameScreen.itemCounts[19] == 0)
						{
							targetX = nodePositions[19][0];
							targetY = nodePositions[19][1];
						}
						break;
					case 56:
						if (GameScreen.itemCounts[17] == 0)
						{
							targetX = nodePositions[17][0];
							targetY = nodePositions[17][1];
						}
						break;
				}
				break;
			case 19:
				switch (moveDirection)
				{
					case 50:
						if (GameScreen.itemCounts[20] == 0)
						{
							targetX = nodePositions[20][0];
							targetY = nodePositions[20][1];
						}
						break;
					case 54:
						if (GameScreen.itemCounts[18] == 0)
						{
							targetX = nodePositions[18][0];
							targetY = nodePositions[18][1];
						}
						break;
				}
				break;
			case 20:
				switch (moveDirection)
				{
					case 56:
						if (GameScreen.itemCounts[19] == 0)
						{
							targetX = nodePositions[19][0];
							targetY = nodePositions[19][1];
						}
						break;
				}
				break;
			// Slot 21 branches again: up to 24, right to 22, down back to 18.
			case 21:
				switch (moveDirection)
				{
					case 50:
						if (GameScreen.itemCounts[24] == 0)
						{
							targetX = nodePositions[24][0];
							targetY = nodePositions[24][1];
						}
						break;
					case 54:
						if (GameScreen.itemCounts[22] == 0)
						{
							targetX = nodePositions[22][0];
							targetY = nodePositions[22][1];
						}
						break;
					case 56:
						if (GameScreen.itemCounts[18] == 0)
						{
							targetX = nodePositions[18][0];
							targetY = nodePositions[18][1];
						}
						break;
				}
				break;
			case 22:
				switch (moveDirection)
				{
					case 52:
						if (GameScreen.itemCounts[21] == 0)
						{
							targetX = nodePositions[21][0];
							targetY = nodePositions[21][1];
						}
						break;
					case 54:
						if (GameScreen.itemCounts[23] == 0)
						{
							targetX = nodePositions[23][0];
							targetY = nodePositions[23][1];
						}
						break;
				}
				break;
			case 23:
				switch (moveDirection)
				{
					case 52:
						if (GameScreen.itemCounts[22] == 0)
						{
							targetX = nodePositions[22][0];
							targetY = nodePositions[22][1];
						}
						break;
				}
				break;
			case 24:
				switch (moveDirection)
				{
					case 52:
						if (GameScreen.itemCounts[25] == 0)
						{
							targetX = nodePositions[25][0];
							targetY = nodePositions[25][1];
						}
						break;
					case 56:
						if (GameScreen.itemCounts[23] == 0)
						{
							targetX = nodePositions[23][0];
							targetY = nodePositions[23][1];
						}
						break;
				}
				break;
			case 25:
				switch (moveDirection)
				{
					case 50:
						if (GameScreen.itemCounts[26] == 0)
						{
							targetX = nodePositions[26][0];
							targetY = nodePositions[26][1];
						}
						break;
					case 54:
						if (GameScreen.itemCounts[24] == 0)
						{
							targetX = nodePositions[24][0];
							targetY = nodePositions[24][1];
						}
						break;
				}
				break;
			case 26:
				switch (moveDirection)
				{
					case 52:
						if (GameScreen.itemCounts[27] == 0)
						{
							targetX = nodePositions[27][0];
							targetY = nodePositions[27][1];
						}
						break;
					case 56:
						if (GameScreen.itemCounts[25] == 0)
						{
							targetX = nodePositions[25][0];
							targetY = nodePositions[25][1];
						}
						break;
				}
				break;
			case 27:
				switch (moveDirection)
				{
					case 50:
						if (GameScreen.itemCounts[28] == 0)
						{
							targetX = nodePositions[28][0];
							targetY = nodePositions[28][1];
						}
						break;
					case 54:
						if (GameScreen.itemCounts[26] == 0)
						{
							targetX = nodePositions[26][0];
							targetY = nodePositions[26][1];
						}
						break;
				}
				break;
			case 28:
				switch (moveDirection)
				{
					case 52:
						if (GameScreen.itemCounts[29] == 0)
						{
							targetX = nodePositions[29][0];
							targetY = nodePositions[29][1];
						}
						break;
					case 56:
						if (GameScreen.itemCounts[27] == 0)
						{
							targetX = nodePositions[27][0];
							targetY = nodePositions[27][1];
						}
						break;
				}
				break;
			case 29:
				switch (moveDirection)
				{
					case 54:
						if (GameScreen.itemCounts[28] == 0)
						{
							targetX = nodePositions[28][0];
							targetY = nodePositions[28][1];
						}
						break;
					case 56:
						if (GameScreen.itemCounts[30] == 0)
						{
							targetX = nodePositions[30][0];
							targetY = nodePositions[30][1];
						}
						break;
				}
				break;
			case 30:
				switch (moveDirection)
				{
					case 50:
						if (GameScreen.itemCounts[29] == 0)
						{
							targetX = nodePositions[29][0];
							targetY = nodePositions[29][1];
						}
						break;
					case 52:
						if (GameScreen.itemCounts[31] == 0)
						{
							targetX = nodePositions[31][0];
							targetY = nodePositions[31][1];
						}
						break;
				}
				break;
			case 31:
				switch (moveDirection)
				{
					case 54:
						if (GameScreen.itemCounts[30] == 0)
						{
							targetX = nodePositions[30][0];
							targetY = nodePositions[30][1];
						}
						break;
					case 56:
						if (GameScreen.itemCounts[32] == 0)
						{
							targetX = nodePositions[32][0];
							targetY = nodePositions[32][1];
						}
						break;
				}
				break;
			case 32:
				switch (moveDirection)
				{
					case 50:
						if (GameScreen.itemCounts[31] == 0)
						{
							targetX = nodePositions[31][0];
							targetY = nodePositions[31][1];
						}
						break;
					case 56:
						if (GameScreen.itemCounts[33] == 0)
						{
							targetX = nodePositions[33][0];
							targetY = nodePositions[33][1];
						}
						break;
				}
				break;
			case 33:
				switch (moveDirection)
				{
					case 50:
						if (GameScreen.itemCounts[32] == 0)
						{
							targetX = nodePositions[32][0];
							targetY = nodePositions[32][1];
						}
						break;
					case 52:
						if (GameScreen.itemCounts[34] == 0)
						{
							targetX = nodePositions[34][0];
							targetY = nodePositions[34][1];
						}
						break;
				}
				break;
			// Last slot in the table; it leads only right, back to 33.
			case 34:
				switch (moveDirection)
				{
					case 54:
						if (GameScreen.itemCounts[33] == 0)
						{
							targetX = nodePositions[33][0];
							targetY = nodePositions[33][1];
						}
						break;
				}
				break;
		}
	}

	/**
	 * Rebuilds the soft-key commands from the static popupSprite and state, so it must run after
	 * either changes. It offers command 1 while a popup or splash is open, command 13 plus command
	 * 0 for an open slot on the map, and command 0 on the target panel.
	 */
	public static void refreshMusic()
	{
		Game.clearSoftKeys();
		if (popupSprite != null)
		{
			Game.addCommand(1, 0);
		}
		else if (state == 0)
		{
			if (GameScreen.itemCounts[GameScreen.selectedSlot] == 0)
			{
				Game.addCommand(0, 0);
			}
			Game.addCommand(13, 0);
		}
		else if (state == 1)
		{
			// Command 0 is withheld while bestScore is 1 and progress is under 45, or while
			// bestScore is 2 and progress is under 60.
			if (GameScreen.getTotalProgress() >= 45 || GameScreen.bestScore != 1)
			{
				if (GameScreen.getTotalProgress() >= 60 || GameScreen.bestScore != 2)
				{
					Game.addCommand(0, 0);
				}
			}
		}
		else if (state == 2)
		{
			Game.addCommand(1, 0);
		}
	}

	/**
	 * Draws the map layers in every phase, then at most one overlay: the popup first, else the
	 * splash in phase 2, else the target panel in phase 1, else the intro bar with the slot label
	 * and stage badge.
	 */
	public final void paint(Graphics g)
	{
		RenderUtil.fillGradient(g, 0, 0, screenWidth, screenHeight, 2);
		board.draw(offsetX, offsetY);
		for (int i = 0; i < Config.levelCount; i++)
		{
			// Count 2 and count 0 get different markers; any other count draws none.
			if (GameScreen.itemCounts[i] == 2)
			{
				markerImages[0].draw(offsetX + nodePositions[i][0], offsetY + nodePositions[i][1]);
			}
			else if (GameScreen.itemCounts[i] == 0)
			{
				markerImages[1].draw(offsetX + nodePositions[i][0], offsetY + nodePositions[i][1]);
			}
		}
		for (int i = 0; i < Config.levelCount; i++)
		{
			if (GameScreen.itemCounts[i] == 2)
			{
				highlightIndex = i - 1;
				break;
			}
		}
		// The cursor image sits three quarters of its height above the node point.
		labelImage.draw(playerX + offsetX, playerY - cursorHeight * 3 / 4 + offsetY);
		// Needs the first count-2 slot at index 2 or later. For example, a first count-2 slot at 3
		// gives highlightIndex 2. The HUD then marks node 3 while the last slot's count is 0, and
		// node 2 otherwise, drawn 4 pixels left and 23 up.
		if (highlightIndex > 0 && highlightIndex <= Config.levelCount)
		{
			if (GameScreen.itemCounts[Config.levelCount - 1] == 0)
			{
				hudImage.draw(offsetX + nodePositions[highlightIndex + 1][0] - 4, offsetY + nodePositions[highlightIndex + 1][1] - 23);
			}
			else
			{
				hudImage.draw(offsetX + nodePositions[highlightIndex][0] - 4, offsetY + nodePositions[highlightIndex][1] - 23);
			}
		}
		if (popupSprite != null)
		{
			popupSprite.paint(g);
			return;
		}
		if (state == 2)
		{
			if (splashSprite != null)
			{
				splashSprite.paint(g);
			}
			return;
		}
		if (state == 1)
		{
			if (hopSprite != null)
			{
				hopSprite.paint(g);
			}
			return;
		}
		introSprite.paint(g);
		// Slot numbers are shown from 1, so selectedSlot 4 shows as 5.
		String label = Game.getText(137) + " " + (GameScreen.selectedSlot + 1);
		// Centres the footer text vertically in the intro panel: half the gap between box height
		// and text height is added to the panel top.
		GameScreen.footerLabel.draw(g, label, screenWidth >> 4, introSprite.getTop() + (introSprite.getBoxHeight() - GameScreen.footerLabel.getHeight() >> 1), 20);
		switch (GameScreen.stageClears[GameScreen.selectedSlot])
		{
			case 1:
				// The badge is drawn at three quarters of the screen width and one thirty-second
				// of its height.
				digitImages[0].draw(screenWidth * 3 / 4, screenHeight >> 5);
				break;
			case 2:
				digitImages[1].draw(screenWidth * 3 / 4, screenHeight >> 5);
				break;
			case 3:
				digitImages[2].draw(screenWidth * 3 / 4, screenHeight >> 5);
				break;
		}
	}

	/**
	 * Parks the screen in phase -1 with mode 0, so the next update moves it to phase 0 and
	 * rebuilds the soft keys.
	 */
	public final void reset()
	{
		state = -1;
		mode = 0;
	}
}
