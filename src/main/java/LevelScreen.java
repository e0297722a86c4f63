/*
 * Runs one playable level. loadStep's modes 1 to 5 build the layout, the HUD sprites, the hero,
 * the opponent and the grid of movers. restart repeats that work with GameScreen.restarting set,
 * so existing sprites and objects are reset rather than reloaded. keyEvent records held keys in
 * the static pendingAction mask and soft-key commands in pendingKey, and update consumes them: it
 * first applies any transition requested in state, then steps the current previousState in slices
 * of at least 16 ms, calling updateWorld for movement, collisions, timers and one-time hint
 * dialogs. paint draws whichever screen previousState selects, and release frees the loaded
 * sprites and clears the static fields that other classes read. Mode 1 must run before the others
 * because it fills screenSizes and stageIndex, which later steps use for positions and table
 * lookups.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelScreen {

	private static final String TIMES_SEPARATOR = " : ";
	private static final String ZERO_STRING = "0";
	private static final String EMPTY_STRING = "";
	private static final String NINETYNINE_ZERO_STRING = "99 : 00";

	/**
	 * Bitmask of pressed game keys, set by keyEvent: 1 is left ('4'), 2 right ('6'), 4 up ('2'), 8
	 * down ('8') and 16 action ('5'). update switches on the whole value, so two directions held
	 * together match no case and move nothing.
	 */
	public static int pendingAction;
	/**
	 * Soft-key command from a type-3 key event, or -1 when there is none; update reads it once and
	 * resetKeys clears it.
	 */
	public static int pendingKey = -1;
	/**
	 * The state the level is currently in; update and paint branch on it, while state only carries
	 * a requested change.
	 */
	private int previousState;
	/**
	 * Requested transition, -1 when none; update handles it on its next call, copies it into
	 * previousState and resets it to -1.
	 */
	private int state;
	/**
	 * Milliseconds gathered since the last logic step; reset to 0 each time a step runs.
	 */
	private int stateTimer;
	/**
	 * Set by the cheat key; makes the results step of update award three stars.
	 */
	private boolean cleared;
	/**
	 * Turned on by enableCheats; lets key '7' finish the level.
	 */
	private boolean bonusMarked;
	/**
	 * Set by pause and resume so the next update rebuilds the soft keys.
	 */
	private boolean restartRequested;
	private Sprite backgroundLayer;
	/**
	 * Horizontal position of backgroundLayer, chosen from Config.doorPositions in loadLayout.
	 */
	private int backgroundOffset;
	private int layerOffset;
	private Point playerFrame;
	private Sprite skyLayer;
	private Sprite cloudLayer;
	private Sprite groundLayer;
	private Sprite fenceLayer;
	private Sprite bushLayer;
	/**
	 * Left edge of the scrolling bush tiles; it grows each step and wraps to minus one tile width
	 * once it passes 0, so the tiled row keeps the screen covered.
	 */
	private int scrollX;
	/**
	 * Scroll speed numerator; with gravityScale 1 and gravityShift 8, a 16 ms step moves the
	 * bushes (20 * 16) >> 8 = 1 pixel.
	 */
	private int gravity;
	private static int titleX;
	private static int titleY;
	private static Sprite titleSprite;
	/**
	 * flagX and flagY are the on-screen top-left of backgroundLayer's frame 0; together with
	 * playerFrame's size they form the goal box the hero must reach.
	 */
	private int flagX;
	private int flagY;
	private Sprite hintSprite;
	private Sprite tutorialSprite;
	private int tutorialX;
	private int tutorialY;
	/**
	 * Total length of hintSprite; once hintTimer passes it, the hint stops animating and is no
	 * longer drawn.
	 */
	private int hintDuration;
	private int hintTimer;
	private boolean titleTouched;
	public static boolean isBoss;
	public static boolean hasBossFlag;
	/**
	 * Set while the hero stands in the goal box of a boss stage without the title item; it stops
	 * upward moves.
	 */
	private boolean blocked;
	public static boolean hasEnemies;
	private static Sprite[] splitSpriteLayers;
	/**
	 * One entry per collectible slot: 1 once collected, 0 otherwise.
	 */
	private int[] mapHud;
	/**
	 * The collectible hit box (itemW, itemH, itemOffsetX, itemOffsetY) comes from frame 0 of the
	 * first item sprite and is used for all three slots.
	 */
	private int itemW;
	private int itemH;
	private int itemOffsetX;
	private int itemOffsetY;
	/**
	 * enemyX, enemyY and enemyType hold the position and the required hero row of up to three
	 * collectibles, filled through placeEnemy and setEnemyType; only the first enemyCount entries
	 * are checked.
	 */
	private static int[] enemyX;
	private static int[] enemyY;
	public static int enemyKills;
	private static int[] enemyType;
	public static int enemyCount;
	/**
	 * Vertical shake in 1/128 pixel units; paint shifts by viewOffset >> 7, so 1280 is a 10-pixel
	 * offset.
	 */
	private int viewOffset = 0;
	public static boolean demoMode;
	private int demoTimer;
	/**
	 * One Mover per non-empty layout cell, in layout order; its pixel spawn position is at the
	 * same index in tileSpawnTable.
	 */
	private Mover[] enemyList;
	private Actor hero;
	/**
	 * Starts at 3 plus one per progress threshold reached. At 0 or below the level counts as
	 * failed, and the value picks the frame of scoreSprite in the HUD.
	 */
	public static int rating;
	private Runner playerSprite;
	private static Sprite[] tutorialLayers;
	private Sprite pauseIndicator;
	public static boolean hitTarget;
	public static boolean sliding;
	public static boolean gripped;
	public static boolean resetAnchor;
	public static boolean gameMode;
	/**
	 * Position of the pickup drawn with tutorialLayers; it is parked off-screen when no anchor
	 * flag is set.
	 */
	private static int anchorX;
	private static int anchorY;
	private static int hitCount;
	public static int unusedCounter;
	public static int stageIndex;
	private int blockedCount;
	private Point cameraFrame;
	private int anchorWidth;
	private int anchorHeight;
	/**
	 * Grid cell size: [0] is screenHeight / 11 and [1] is screenWidth / 14. A 176 x 208 screen
	 * gives 18 and 12 pixels.
	 */
	public static int[] screenSizes;
	public static boolean keyHeld;
	private static boolean timeUp;
	public static int score;
	public static Sprite scoreSprite;
	public static Sprite timerSprite;
	private Sprite goalLayer;
	private Sprite finishLayer;
	private Sprite deathLayer;
	private int goalTimer;
	private int finishTimer;
	private int deathTimer;
	private static int timerX;
	private static int bonusX;
	private static int bonusY;
	/**
	 * Play time in ms. In difficulty 1 it only holds the part of a second not yet subtracted from
	 * timeLeft.
	 */
	private static int elapsedMs;
	public static int bonusCount;
	private static String levelText;
	public static String timeText;
	private static String minuteText;
	private static String secondText;
	public static String scoreText;
	public static int stars;
	/**
	 * Remaining ms in difficulty 1; a collectible adds 5000 and a goal adds 10000.
	 */
	private static int timeLeft;
	public static int minutes;
	public static int seconds;
	public static boolean newRecord;
	/**
	 * Milliseconds spent in difficulty 2, counted toward achievement bit 0x80 at 300000.
	 */
	private int longPlayTimer;
	/**
	 * Goals reached in difficulty 1, counted toward achievement bit 0x40 at 12.
	 */
	private int combo;
	public static int jumpCount;
	/**
	 * Set when the hero reaches the goal; in story mode it ends play through timeUp.
	 */
	private boolean stomped;
	public static int screenHeight;
	public static int screenWidth;
	public static int groundY;
	public static int phase;
	private int outroTimer;
	private Sprite menuLayer;
	private boolean outroShown;
	private int tileSetId;
	/**
	 * Pixel spawn point (x, y) of each mover, indexed like enemyList, kept so a restart can reset
	 * movers in place.
	 */
	private int[][] tileSpawnTable;
	private int[] spawnRow;
	/**
	 * Whether the Runner opponent takes part in play; decided in loadStep mode 4.
	 */
	private boolean playerActive;
	private int gravityShift = 8;
	private int gravityScale = 1;
	/**
	 * zeroPrefix, overflowText, separator and emptyPrefix are the pieces of the clock text; they
	 * are set in loadStep mode 1 and joined in updateWorld.
	 */
	private String zeroPrefix;
	private String overflowText;
	private String separator;
	private String emptyPrefix;
	private static ResultPanel dialog;
	private int dialogTimer;
	/**
	 * Frame 0 of an animation whose width and height size most ResultPanel dialogs.
	 */
	private Point startPoint;

	/**
	 * Loads the level in steps so the caller can spread the work. Modes 0 and 6 do nothing, and
	 * each other mode ends with System.gc() to reclaim memory before the next. Mode 1 must come
	 * first, since it sets the screen sizes, stageIndex and the layout that the later modes read.
	 */
	public final void loadStep(int mode) {
		if (mode != 0 && mode != 6) {
			if (mode == 1) {
				zeroPrefix = ZERO_STRING;
				overflowText = NINETYNINE_ZERO_STRING;
				separator = TIMES_SEPARATOR;
				emptyPrefix = EMPTY_STRING;
				playerActive = false;
				cleared = false;
				screenHeight = Game.getScreenHeight();
				screenWidth = Game.getScreenWidth();
				phase = 0;
				outroTimer = 0;
				GameScreen.restarting = false;
				// State 1 makes the next update open the starting dialog.
				state = 1;
				loadMenus();
				finishTimer = 0;
				enemyCount = 0;
				newRecord = false;
				outroShown = false;
				GameScreen.hasRewards = false;
				GameScreen.soundOn = false;
				startPoint = AnimationCache.getAnimation(131249)
						.getFrame(0);
				finishLayer = AnimationCache.getAnimation(131222);
				keyHeld = false;
				isBoss = false;
				hasBossFlag = false;
				hasEnemies = false;
				titleTouched = false;
				demoMode = false;
				bonusCount = 0;
				stomped = false;
				dialogTimer = 0;
				levelText = Game
						.getText(102);
				scoreText = Game
						.getText(104);
				// These sizes must exist before loadLayout and the later modes, which place
				// everything on this grid.
				screenSizes = new int[2];
				screenSizes[1] = screenWidth / 14;
				screenSizes[0] = screenHeight / 11;
				longPlayTimer = 0;
				combo = 0;
				jumpCount = 0;
				blockedCount = 0;
				resetKeys();
				// Story mode plays the selected slot. On a first run, the first slot starts with
				// the goalLayer animation (state 4) instead of the dialog; the last slot also
				// loads deathLayer.
				if (GameScreen.difficulty == 0) {
					if ((stageIndex = GameScreen.selectedSlot) == 0) {
						if (GameScreen.firstRun) {
							state = 4;
							goalLayer = AnimationCache
									.getAnimation(131199);
							goalTimer = 0;
						} else {
							state = 1;
						}
					} else if (stageIndex == Config.levelCount - 1) {
						deathLayer = AnimationCache
								.getAnimation(131228);
						deathTimer = 0;
					}
					menuLayer = AnimationCache.getAnimation(131200);
				} else {
					// Other difficulties pick a random arcade layout; the modulo keeps the index
					// below the last entry of Config.arcadeLayouts.
					stageIndex = RenderUtil.nextRandom() % (Config.arcadeLayouts.length - 1);
					if (GameScreen.difficulty == 1) {
						// Difficulty 1 counts down from 120000 ms; the clock text set below is
						// recomputed on the first world update.
						timeLeft = 120000;
					}
				}
				stars = 0;
				elapsedMs = 0;
				if (GameScreen.difficulty == 1) {
					timeText = "1 : 00";
				} else {
					timeText = "0 : 00";
				}
				minuteText = "00";
				secondText = "00";
				// loadLayout needs screenSizes from above; initCollectibles then prepares the
				// three item slots.
				loadLayout(stageIndex);
				initCollectibles();
				System.gc();
				return;
			}
			if (mode == 2) {
				loadGameMusic();
				// Mode 2 puts the timer sprite at the right edge. bonusX and bonusY take frame 0's
				// offset within it, where the HUD count or score frame is drawn.
				timerSprite = AnimationCache
						.getAnimation(131141);
				int timerLeft = timerX = screenWidth
						- timerSprite.getWidth();
				Point frame = timerSprite
						.getFrame(0);
				bonusX = timerLeft + frame.x;
				bonusY = timerSprite
						.getFrame(0).y;
				System.gc();
				return;
			}
			if (mode == 3) {
				// Mode 3 creates or repositions the hero.
				initPlayer();
				System.gc();
				return;
			}
			if (mode == 4) {
				// Mode 4 builds the Runner in every case. In story mode it takes part only when
				// stageIndex is listed in Config.enemyLevels; other modes use it on every stage.
				if (GameScreen.difficulty == 0) {
					initLevelAction(stageIndex);
					for (int i = 0; i < Config.enemyLevels.length; i++) {
						if (Config.enemyLevels[i] == stageIndex) {
							playerActive = true;
							break;
						}
					}
				} else {
					initLevelAction(stageIndex);
					playerActive = true;
				}
				System.gc();
				return;
			}
			if (mode == 5) {
				// Mode 5 creates the movers, reading stageIndex for the layout and screenSizes for
				// positions.
				buildTiles(stageIndex);
				System.gc();
			}
		}
	}

	/**
	 * Restarts the current stage without reloading assets. It resets the same fields as loadStep
	 * mode 1, then runs the loaders of modes 1 to 5 in order. Because GameScreen.restarting is
	 * true, they reuse the existing sprites, hero and movers, so a full loadStep must have run
	 * before.
	 */
	public final void restart() {
		gravity = 20;
		scrollX = 0;
		cleared = false;
		GameScreen.restarting = true;
		state = 1;
		loadMenus();
		finishTimer = 0;
		enemyCount = 0;
		GameScreen.hasRewards = false;
		GameScreen.soundOn = false;
		keyHeld = false;
		isBoss = false;
		hasBossFlag = false;
		hasEnemies = false;
		titleTouched = false;
		demoMode = false;
		bonusCount = 0;
		stomped = false;
		dialogTimer = 0;
		longPlayTimer = 0;
		combo = 0;
		jumpCount = 0;
		blockedCount = 0;
		goalTimer = 0;
		deathTimer = 0;
		// A story restart re-reads the selected slot; on the first run of slot 0 the intro
		// animation is rewound and replayed.
		if (GameScreen.difficulty == 0) {
			if ((stageIndex = GameScreen.selectedSlot) == 0) {
				if (GameScreen.firstRun) {
					state = 4;
					goalLayer.setFrame(0);
				} else {
					state = 1;
				}
			}
		} else if (GameScreen.difficulty == 1) {
			timeLeft = 120000;
		}
		stars = 0;
		elapsedMs = 0;
		if (GameScreen.difficulty == 1) {
			timeText = "1 : 00";
		} else {
			timeText = "0 : 00";
		}
		minuteText = "00";
		secondText = "00";
		loadLayout(stageIndex);
		initCollectibles();
		loadGameMusic();
		initPlayer();
		initLevelAction(stageIndex);
		buildTiles(stageIndex);
		System.gc();
	}

	/**
	 * On a fresh load, picks the sprites and positions for the stage. On a restart, only the hint
	 * animation and groundY are reset.
	 */
	private void loadLayout(int stage) {
		if (!GameScreen.restarting) {
			// Each group of five stages shares a sky tile set; a stage above 34 keeps the previous
			// tileSetId.
			switch (stage) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				tileSetId = 131123;
				break;

			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				tileSetId = 131243;
				break;

			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
				tileSetId = 131242;
				break;

			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
				tileSetId = 131245;
				break;

			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
				tileSetId = 131244;
				break;

			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
				tileSetId = 131240;
				break;

			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
				tileSetId = 131246;
				break;
			}
			skyLayer = AnimationCache.getAnimation(tileSetId);
			groundLayer = AnimationCache.getAnimation(131191);
			cloudLayer = AnimationCache.getAnimation(131157);
			fenceLayer = AnimationCache.getAnimation(131211);
			bushLayer = AnimationCache.getAnimation(131259);
			scrollX = 0;
			gravity = 20;
			backgroundLayer = AnimationCache.getAnimation(131122);
			// Config.doorPositions places the background piece: 2 right-aligned, 1 three cell
			// heights in from the left, 0 at the left edge. Example: screen width 176, background
			// width 60 and value 2 give 116.
			if (Config.doorPositions[stage] == 2) {
				backgroundOffset = screenWidth - backgroundLayer.getWidth();
			} else if (Config.doorPositions[stage] == 1) {
				backgroundOffset = screenSizes[0] * 3;
			} else if (Config.doorPositions[stage] == 0) {
				backgroundOffset = 0;
			}
			layerOffset = 0;
			tutorialSprite = AnimationCache.getAnimation(131255);
			hintSprite = AnimationCache.getAnimation(131169);
			playerFrame = backgroundLayer.getFrame(0);
			hintDuration = hintSprite.getDuration();
			// The tutorial sprite on stage 0 is drawn at the horizontal centre of frame 0 and at
			// the bottom of the background.
			tutorialX = backgroundOffset
					+ (backgroundLayer.getFrame(0).x
					+ (backgroundLayer
							.getFrame(0).width >> 1));
			tutorialY = layerOffset + backgroundLayer.getHeight();
			flagX = backgroundOffset + backgroundLayer.getFrame(0).x;
			flagY = layerOffset + backgroundLayer.getFrame(0).y;
		}
		hintTimer = 0;
		hintSprite.setFrame(0);
		// groundY is the bottom edge of the background's frame 0, published for other classes.
		groundY = layerOffset + playerFrame.y
				+ playerFrame.height;
	}

	/**
	 * Allocates the three collectible slots once. On every call it clears the collected marks and
	 * the kill count, and moves the title item off the left edge until centerTitle places it.
	 */
	private void initCollectibles() {
		if (!GameScreen.restarting) {
			enemyX = new int[3];
			mapHud = new int[3];
			enemyY = new int[3];
			enemyType = new int[3];
			splitSpriteLayers = new Sprite[3];
			splitSpriteLayers[0] = AnimationCache.getAnimation(131168);
			splitSpriteLayers[1] = AnimationCache.getAnimation(131165);
			splitSpriteLayers[2] = AnimationCache.getAnimation(131166);
			Point frame = splitSpriteLayers[0].getFrame(0);
			itemW = frame.width;
			itemH = splitSpriteLayers[0].getFrame(0).height;
			itemOffsetX = splitSpriteLayers[0].getFrame(0).x;
			itemOffsetY = splitSpriteLayers[0].getFrame(0).y;
			titleSprite = AnimationCache.getAnimation(131164);
		}
		titleTouched = false;
		titleX = -titleSprite.getWidth();
		titleY = 0;
		enemyKills = 0;
		for (int i = 0; i < 3; i++) {
			mapHud[i] = 0;
		}
	}

	/**
	 * Turns the stage layout into movers. In a layout, -1 ends a row and 0 is an empty cell; any
	 * other value is a mover type. A fresh load counts the movers, computes their pixel spawn
	 * points and constructs them. A restart keeps the same objects and calls reset with the stored
	 * positions.
	 */
	private void buildTiles(int stage) {
		if (!GameScreen.restarting) {
			if (GameScreen.difficulty == 0) {
				spawnRow = Config.storyLayouts[stage];
			} else {
				spawnRow = Config.arcadeLayouts[stage];
			}
			int count = 0;
			// Counting first lets both arrays be sized exactly.
			for (int i = 0; i < spawnRow.length; i++) {
				if (spawnRow[i] != -1 && spawnRow[i] != 0) {
					count++;
				}
			}
			enemyList = new Mover[count];
			tileSpawnTable = new int[count][2];
			// layout cells are laid out on a grid starting at the fourth row; -1 ends a row
			int index = 0;
			int rowCount = 1;
			int row = 3;
			int column = 0;
			for (int i = 0; i < spawnRow.length; i++) {
				if (spawnRow[i] != -1 && spawnRow[i] != 0) {
					tileSpawnTable[index][0] = screenSizes[1] * column;
					tileSpawnTable[index][1] = screenSizes[0] * row;
					index++;
				}
				// The column advances on every cell, including -1, and is reset after a row end,
				// but only for the first six row ends (rowCount < 7); later rows keep counting
				// columns. Example: {3, 0, -1, 9} puts the 3 at (0, 3 * cell height) and the 9 at
				// (0, 4 * cell height).
				column++;
				if (spawnRow[i] == -1) {
					row++;
					if (rowCount < 7) {
						column = 0;
					}
					rowCount++;
				}
			}
			System.gc();
		}
		int index = 0;
		// Second pass: row counts the -1 markers, so each mover gets its row's entry from
		// storyRowData or arcadeRowData along with its row number.
		int row = 0;
		for (int i = 0; i < spawnRow.length; i++) {
			if (spawnRow[i] != -1 && spawnRow[i] != 0) {
				int data;
				if (GameScreen.difficulty == 0) {
					data = Config.storyRowData[stage][row];
				} else {
					data = Config.arcadeRowData[stage][row];
				}
				if (!GameScreen.restarting) {
					// Type 9 becomes a PatrolActor, type 10 a DirectionalSprite, and any other
					// type a plain Mover that also receives its layout index.
					if (spawnRow[i] == 9) {
						enemyList[index] = new PatrolActor(spawnRow[i], tileSpawnTable[index][0],
								tileSpawnTable[index][1], data, row);
					} else if (spawnRow[i] == 10) {
						enemyList[index] = new DirectionalSprite(spawnRow[i], tileSpawnTable[index][0],
								tileSpawnTable[index][1], data, row);
					} else {
						enemyList[index] = new Mover(spawnRow[i], tileSpawnTable[index][0],
								tileSpawnTable[index][1], data, row, i);
					}
				} else {
					enemyList[index].reset(tileSpawnTable[index][0], tileSpawnTable[index][1], data);
				}
				index++;
			}
			if (spawnRow[i] == -1) {
				row++;
			}
		}
		System.gc();
	}

	/**
	 * In story mode, rating becomes 3 plus one per Config.thresholds value the total progress
	 * reaches, so two thresholds reached gives 5. The hero is then created at column 7, row 10, or
	 * on a restart moved there and reset. Outside story mode the hero starts from a bestScore of
	 * 0.
	 */
	private void initPlayer() {
		rating = 3;
		if (GameScreen.difficulty == 0) {
			for (int i = 0; i < Config.thresholds.length; i++) {
				if (GameScreen.getTotalProgress() >= Config.thresholds[i]) {
					rating++;
				}
			}
		}
		if (!GameScreen.restarting) {
			if (GameScreen.difficulty != 0) {
				GameScreen.bestScore = 0;
			}
			hero = new Actor(GameScreen.bestScore, screenSizes[1] * 7, screenSizes[0] * 10);
			return;
		}
		hero.x = screenSizes[1] * 7;
		hero.y = screenSizes[0] * 10;
		hero.reset();
	}

	/**
	 * Builds the Runner one cell wide and two cells tall from the stage's entries in the enemy
	 * tables: the arcade tables for difficulties 1 and 2, the story tables otherwise. A new Runner
	 * is allocated even on restart.
	 */
	private void initLevelAction(int stage) {
		if (GameScreen.difficulty != 1 && GameScreen.difficulty != 2) {
			playerSprite = new Runner(screenSizes[1], screenSizes[0] << 1, Config.storyEnemyTypes[stage],
					Config.storyEnemyShots[stage], Config.storyEnemySpeeds[stage], Config.storyEnemyModes[stage],
					Config.storyEnemyDelays[stage]);
			return;
		}
		playerSprite = new Runner(screenSizes[1], screenSizes[0] << 1, Config.arcadeEnemyTypes[stage],
				Config.arcadeEnemyShots[stage], Config.arcadeEnemySpeeds[stage], Config.arcadeEnemyModes[stage],
				Config.arcadeEnemyDelays[stage]);
	}

	/**
	 * Loads the anchor sprites once; the first one's frame 0 gives the hit offset, and its width
	 * and height give the anchor's hit box. The flags are cleared on every call.
	 */
	private void loadMenus() {
		if (!GameScreen.restarting) {
			tutorialLayers = new Sprite[2];
			tutorialLayers[0] = AnimationCache.getAnimation(131142);
			tutorialLayers[1] = AnimationCache.getAnimation(131235);
			cameraFrame = tutorialLayers[0].getFrame(0);
			anchorHeight = tutorialLayers[0].getHeight();
			anchorWidth = tutorialLayers[0].getWidth();
			pauseIndicator = AnimationCache.getAnimation(131207);
		}
		gameMode = false;
		sliding = false;
		hitTarget = false;
		gripped = false;
		resetAnchor = false;
	}

	/**
	 * Centres the anchor sprite horizontally in a span. The shift binds looser than the minus, so
	 * x 10, width 40 and frame width 20 give 10 + 10 = 20.
	 */
	public static void centerAnchor(int x, int y, int width) {
		anchorX = x + (width - tutorialLayers[0].getFrameWidth(0) >> 1);
		anchorY = y;
	}

	public static void setAnchor(int x, int y) {
		anchorX = x;
		anchorY = y;
	}

	/**
	 * Same horizontal centring; y becomes the vertical centre by lifting the sprite half its frame
	 * height.
	 */
	public static void centerTitle(int x, int y, int width) {
		titleX = x + (width - titleSprite.getFrameWidth(0) >> 1);
		titleY = y - (titleSprite.getFrameHeight(0) >> 1);
	}

	/**
	 * index selects one of the three collectible slots (0 to 2) and that slot's own sprite size.
	 */
	public static void placeEnemy(int index, int x, int y, int width) {
		enemyX[index] = x + (width - splitSpriteLayers[index].getFrameWidth(0) >> 1);
		enemyY[index] = y - (splitSpriteLayers[index].getFrameHeight(0) >> 1);
	}

	public static void setEnemyType(int index, int type) {
		enemyType[index] = type;
	}

	/**
	 * Width of two grid columns; index is not used.
	 */
	public static int getDoubleColumnWidth(int index) {
		return screenSizes[1] << 1;
	}

	/**
	 * Pixel y of a grid row: row 3 with an 18-pixel cell height is 54.
	 */
	public static int tileOffset(int row) {
		return screenSizes[0] * row;
	}

	/**
	 * Advances the level and returns 0 to stay, or another code for the caller: 1 for soft-key
	 * command 9; 6 for command 2, or for the action key while a type-7 dialog is up; 5 for command
	 * 7, at the end of the finish or death sequence, or when results close. A pending transition
	 * is applied on its own call, which returns at once. Otherwise commands are read, the end
	 * condition is checked and a logic step runs for previousState.
	 */
	public final int update(int delta) {
		if (state != -1) {
			// While no lives remain, the hero is still updated during a transition call.
			if (rating <= 0) {
				hero.update(delta);
			}
			switch (state) {
			case 1:
				showDialog(99, null, 1);
				break;
			case 2:
				// State 2 ends the level. In story mode with lives left it scores up to three
				// stars: one for rating of at least 3, one for beating the hero type's par time,
				// one for collecting Config.killTargets items; the cheat gives three. Example:
				// rating 4, time under par and 2 of 3 items gives 2.
				if (GameScreen.difficulty == 0) {
					if (rating > 0) {
						stars = 0;
						if (rating >= 3) {
							stars++;
						}
						if (hero.type == 0) {
							if (elapsedMs <= Config.parTimesFirstHero[stageIndex]) {
								stars++;
							}
						} else if (hero.type == 2) {
							if (elapsedMs <= Config.parTimesThirdHero[stageIndex]) {
								stars++;
							}
						} else if (elapsedMs <= Config.parTimesSecondHero[stageIndex]) {
							stars++;
						}
						if (enemyKills == Config.killTargets[stageIndex]) {
							stars++;
						}
						if (cleared) {
							stars = 3;
						}
						// Improving a stage's stars stores them and marks newRecord. Clearing the
						// last stage enables cheats and achievement bit 8, and reaching
						// Config.progressTotal sets bit 0x10.
						if (stars > GameScreen.stageClears[stageIndex]) {
							if (stageIndex == 0) {
								GameScreen.neverPlayed = true;
							}
							newRecord = true;
							GameScreen.stageClears[stageIndex] = stars;
						}
						if (stageIndex == Config.levelCount - 1) {
							GameScreen.hasCheats = true;
							if ((GameScreen.achievements & 8) == 0) {
								GameScreen.achievements |= 8;
							}
						}
						if (GameScreen.getTotalProgress() >= Config.progressTotal
								&& (GameScreen.achievements & 0x10) == 0) {
							GameScreen.achievements |= 0x10;
						}
						// A stored time of 0 means none yet, so the first clear records; a better
						// time replaces it together with the clock text.
						if (GameScreen.slotValues[hero.type][stageIndex] == 0
								|| elapsedMs < GameScreen.slotValues[hero.type][stageIndex]) {
							GameScreen.slotValues[hero.type][stageIndex] = elapsedMs;
							GameScreen.slotLabels[hero.type][stageIndex] = timeText;
						}
						updateScore();
					}
					// Before the last slot, a goal reached with lives left (or the cheat) hands
					// out the next slot's pending item once and flags hasRewards. Clearing the
					// last slot with lives sets soundOn and secretUnlocked, which lead to state 6
					// later.
					if (GameScreen.selectedSlot < Config.levelCount - 1) {
						if ((bonusCount > 0 && rating > 0 || cleared)
								&& GameScreen.itemCounts[GameScreen.selectedSlot + 1] != 0) {
							GameScreen.hasRewards = true;
							GameScreen.itemCounts[GameScreen.selectedSlot + 1] = 0;
						}
					} else if (rating > 0) {
						GameScreen.soundOn = true;
						GameScreen.secretUnlocked = true;
					}
				} else if (GameScreen.difficulty == 1 || GameScreen.difficulty == 2) {
					updateScore();
				}
				// A story failure shows a panel with buttons for commands 2 and 7, which update
				// later turns into return codes 6 and 5.
				if (rating <= 0 && GameScreen.difficulty != 1 && GameScreen.difficulty != 2) {
					dialog = new ResultPanel(startPoint.width, startPoint.height, 1, 100, -1, null, 7, -1);
					dialog.setButton(2, 0);
					dialog.setButton(7, 1);
					break;
				}
				showDialog(-1, null, 2);
				break;
			case 10:
				// State 10 starts the outro with the Runner just beyond the left edge.
				playerSprite.x = -playerSprite.width;
				playerSprite.retreating = true;
				break;
			default:
				break;
			}
			// The transition is now current; keys pressed during it are dropped and the soft keys
			// are rebuilt for the new state.
			previousState = state;
			state = -1;
			resetKeys();
			updateSoftKeys();
			return 0;
		}
		if (restartRequested) {
			updateSoftKeys();
			restartRequested = false;
		}
		if (pendingKey != -1) {
			int command = pendingKey;
			resetKeys();
			// Commands are consumed once. Command 14 continues from the intro (to state 1), from
			// the outro (to results) or from the finish and death sequences (return 5).
			if (command == 9) {
				return 1;
			}
			if (command == 2) {
				return 6;
			}
			if (command == 7) {
				return 5;
			}
			if (command == 14) {
				if (previousState == 4) {
					GameScreen.firstRun = false;
					state = 1;
				} else if (previousState == 10) {
					state = 2;
				} else if (previousState == 5 || previousState == 6) {
					return 5;
				}
			}
		}
		if (dialog != null && dialog.type == 7 && (pendingAction & 0x10) != 0) {
			return 6;
		}
		timeUp = false;
		// timeUp marks the end of play: in difficulty 1 when timeLeft runs out; in story mode when
		// lives are gone or the goal was reached; in other modes when lives are gone. Difficulty 1
		// also grants bit 0x20 after the first goal.
		if (GameScreen.difficulty == 1) {
			if ((GameScreen.achievements & 0x20) == 0 && combo == 1) {
				GameScreen.achievements |= 0x20;
			}
			timeUp = timeLeft <= 0;
		} else if (GameScreen.difficulty == 0) {
			if (rating <= 0) {
				timeUp = true;
			} else {
				timeUp = stomped;
			}
		} else if (rating <= 0) {
			timeUp = true;
		}
		// The end is requested only when the reward and state-6 sequences are not pending and
		// results or the outro have not begun. Story stages 0 to 2 finished with lives left play
		// the outro (state 10) before results.
		if (timeUp && !GameScreen.hasRewards && !GameScreen.soundOn && previousState != 2 && previousState != 10) {
			if (stageIndex < 3 && rating > 0 && GameScreen.difficulty == 0) {
				state = 10;
			} else {
				state = 2;
			}
		}
		// logic runs in steps of at least 16 ms, capped at 333 ms
		stateTimer += delta;
		if (stateTimer < 16) {
			return 0;
		}
		int elapsed;
		// Example: deltas of 10 then 10 run one 20 ms step; a 1000 ms stall runs one step of 333.
		if ((elapsed = stateTimer) > 333) {
			elapsed = 333;
		}
		stateTimer = 0;
		// The intro animation plays for its full duration, or the action key jumps to its end; the
		// starting dialog follows.
		if (previousState == 4) {
			goalTimer += elapsed;
			goalLayer.update(elapsed);
			if ((pendingAction & 0x10) != 0) {
				goalTimer = goalLayer.getDuration();
			}
			if (goalTimer >= goalLayer.getDuration()) {
				GameScreen.firstRun = false;
				goalTimer = 0;
				state = 1;
			}
		} else if (previousState == 10) {
			if (!playerSprite.introStarted) {
				playerSprite.introStarted = true;
			}
			if ((pendingAction & 0x10) != 0) {
				state = 2;
			}
			if (playerSprite.x <= screenWidth >> 2) {
				if (playerSprite.animation != 2) {
					playerSprite.nextAnimation = 2;
				}
			} else {
				if (playerSprite.animation != 5 && phase < 2 && !demoMode) {
					playerSprite.nextAnimation = 5;
				}
				if (playerSprite.animation == 0 && !demoMode && phase == 2) {
					if (!outroShown) {
						outroShown = true;
						if (stageIndex == 0) {
							dialog = new ResultPanel(screenWidth * 100 / 99, screenHeight * 5 / 12, 2, 149, -1, null, 10, 0);
							Game.setSoftKey(14, 0);
							dialog.setState(2);
						} else if (stageIndex == 1) {
							dialog = new ResultPanel(screenWidth * 100 / 99, screenHeight * 5 / 12, 2, 150, -1, null, 10, 0);
							Game.setSoftKey(14, 0);
							dialog.setState(2);
						} else if (stageIndex == 2) {
							dialog = new ResultPanel(screenWidth * 100 / 99, screenHeight * 5 / 12, 2, 151, -1, null, 10, 0);
							Game.setSoftKey(14, 0);
							dialog.setState(2);
						}
					}
					outroTimer += elapsed;
					if (outroTimer < 3000) {
						menuLayer.update(elapsed);
					} else {
						state = 2;
					}
				}
			}
			updateWorld(elapsed);
			playerSprite.update(elapsed);
		} else if (previousState == 5) {
			finishTimer += elapsed;
			finishLayer.update(elapsed);
			if ((pendingAction & 0x10) != 0) {
				finishTimer = finishLayer.getDuration();
			}
			if (finishTimer >= finishLayer.getDuration()) {
				finishTimer = 0;
				return 5;
			}
		} else if (previousState == 6) {
			deathTimer += elapsed;
			deathLayer.update(elapsed);
			if ((pendingAction & 0x10) != 0) {
				deathTimer = deathLayer.getDuration();
			}
			if (deathTimer >= deathLayer.getDuration()) {
				deathTimer = 0;
				return 5;
			}
		} else if (dialog == null) {
			if (previousState == 1) {
				state = 0;
			}
			if (stageIndex == 0) {
				tutorialSprite.update(elapsed);
			}
			// Input moves the hero only when it is active. With an opponent, the opponent must not
			// be attacking (animation 5) and no shake may be running; without one, a type-1 hero
			// in state 10 can't move.
			if (playerActive ? hero.isActive() && playerSprite.animation != 5 && !demoMode
					: hero.isActive() && (hero.type != 1 || hero.state != 10)) {
				// keyHeld is set only when a key goes down while the hero is idle; states 4 and 5
				// and turning mean a move is already under way.
				if (keyHeld && hero.state != 5 && hero.state != 4 && !hero.turning) {
					switch (pendingAction) {
					// Left and right: an idle hero first tries a hop between movers through
					// tryMove; then the walk action matching facing is set and the hero moves.
					case 1:
						if (hero.isIdle()) {
							tryMove(1);
						}
						if (hero.state != 1 && hero.state != 0) {
							if (hero.facing == -1) {
								hero.setAction(1);
							} else {
								hero.setAction(0);
							}
						}
						hero.move(-1, 0, elapsed);
						break;
					case 2:
						if (hero.isIdle()) {
							tryMove(2);
						}
						if (hero.state != 3 && hero.state != 2) {
							if (hero.facing == -1) {
								hero.setAction(3);
							} else {
								hero.setAction(2);
							}
						}
						hero.move(1, 0, elapsed);
						break;
					case 4:
						// Up is refused while the hero is blocked at a boss goal.
						if (!blocked && hero.active) {
							if (hero.isIdle()) {
								tryMove(4);
							}
							hero.move(0, -1, elapsed);
						}
						break;
					case 8:
						if (hero.active) {
							if (hero.isIdle()) {
								tryMove(8);
							}
							hero.move(0, 1, elapsed);
						}
						break;
					case 16:
						// The action key triggers action 7 for a stunned, idle hero.
						if (hero.stunned && hero.isIdle()) {
							hero.setAction(7);
						}
						break;
					default:
						break;
					}
				}
			}
			// Once results close, rewards lead to the finish sequence (state 5) and soundOn to
			// state 6; otherwise the level returns 5.
			if (previousState == 2) {
				if (GameScreen.hasRewards) {
					state = 5;
				} else {
					if (!GameScreen.soundOn) {
						return 5;
					}
					state = 6;
				}
			}
			updateWorld(elapsed);
		} else {
			// While a dialog is open the world is paused. dialogTimer stops at 300 (or jumps there
			// on the action key), and updateSoftKeys shows the confirm key only once it equals
			// 300.
			dialogTimer += elapsed;
			if ((pendingAction & 0x10) != 0 || dialogTimer > 300) {
				dialogTimer = 300;
			}
			if (dialog != null) {
				dialog.update(elapsed);
				if (dialog.getState() == 0) {
					dialog = null;
				}
				updateSoftKeys();
			}
		}
		return 0;
	}

	/**
	 * One logic step: reads the screen size, scrolls, moves every mover and the opponent, then
	 * resolves the hero against movers, collectibles, shots, anchor, title item and goal, updates
	 * the clock and hint dialogs, and animates the shake and sprites. hero.update runs before the
	 * collision checks, so they see the hero's new position.
	 */
	private void updateWorld(int delta) {
		screenHeight = Game.getScreenHeight();
		screenWidth = Game.getScreenWidth();
		if (GameScreen.difficulty == 2) {
			longPlayTimer += delta;
			if ((GameScreen.achievements & 0x80) == 0 && longPlayTimer >= 300000) {
				GameScreen.achievements |= 0x80;
			}
		}
		int bushWidth = bushLayer.getWidth();
		// The compound assignment shifts the whole product: (1 * (20 * 16)) >> 8 = 1 pixel for a
		// 16 ms step.
		scrollX += gravityScale * (gravity * delta) >> gravityShift;
		if (scrollX > 0) {
			scrollX = -bushWidth;
		}
		for (int i = 0; i < enemyList.length; i++) {
			enemyList[i].update(delta);
		}
		// Labelled block so each opponent decision can leave early with break.
		opponent: {
			// Opponent logic is skipped during the outro, where update moves the Runner itself.
			if (playerActive && previousState != 10) {
				Runner opponent = playerSprite;
				opponent.update(delta);
				if (!gameMode) {
					// While an anchor lies in the strip at row 2 and gameMode is off, the opponent
					// chases it: animation 1 when it is right of anchorX, 2 when left, and 6 once
					// it touches and grips it. Holding it, the opponent at the goal box switches
					// to 1 or 2 depending on Config.doorPositions, and elsewhere stays in 6.
					if (intersects(0, screenSizes[0] << 1, screenWidth, screenSizes[0], anchorX + cameraFrame.x,
							anchorY + cameraFrame.y, anchorWidth, anchorHeight)) {
						if (gripped && !sliding) {
							if (intersects(opponent.x + opponent.hitX, opponent.y + opponent.hitY, opponent.hitWidth,
									opponent.hitHeight, flagX, flagY, playerFrame.width, playerFrame.height)) {
								if (Config.doorPositions[stageIndex] == 2) {
									if (opponent.animation != 1) {
										opponent.nextAnimation = 1;
									}
									break opponent;
								}
								if (Config.doorPositions[stageIndex] == 0) {
									if (opponent.animation != 2) {
										opponent.nextAnimation = 2;
									}
									break opponent;
								}
								if (Config.doorPositions[stageIndex] == 1 && opponent.animation != 1) {
									opponent.nextAnimation = 1;
								}
								break opponent;
							}
							if (opponent.animation != 6) {
								opponent.nextAnimation = 6;
							}
							break opponent;
						}
						if (intersects(opponent.x + opponent.hitX, opponent.y + opponent.hitY, opponent.hitWidth,
								opponent.hitHeight, anchorX + cameraFrame.x, anchorY + cameraFrame.y, anchorWidth,
								anchorHeight)) {
							gripped = true;
							sliding = false;
							if (opponent.animation != 6) {
								opponent.nextAnimation = 6;
							}
							break opponent;
						}
						if (opponent.x > anchorX) {
							if (opponent.animation != 1) {
								opponent.nextAnimation = 1;
							}
							break opponent;
						}
						if (opponent.x < anchorX && opponent.animation != 2) {
							opponent.nextAnimation = 2;
						}
						break opponent;
					}
				}
				// With the hero above row 3, the opponent attacks (animation 5, frame rewound,
				// canAttack cleared) unless it is gripping. When canAttack is set again and the
				// hero is idle, the hero is knocked down to 2.5 cell heights from the top; five
				// such jumps grant achievement bit 4, and story stage 3 also shows a hint.
				if (intersects(hero.x + hero.hitX, hero.y + hero.hitY, hero.hitWidth, hero.hitHeight, 0, 0,
						screenWidth, screenSizes[0] * 3)) {
					if (opponent.animation != 6) {
						if (opponent.animation != 5 && !demoMode) {
							opponent.canAttack = false;
							opponent.frames[5].setFrame(0);
							opponent.nextAnimation = 5;
						}
						if (opponent.canAttack && hero.isIdle()) {
							hero.targetY = screenSizes[0] * 3 - (screenSizes[0] >> 1);
							hero.setAction(5);
							hero.moveMode = 1;
							if (GameScreen.difficulty == 0) {
								if (stageIndex == 3) {
									hasBossFlag = true;
									dialog = new ResultPanel(startPoint.width, startPoint.height, 1, -1, 123, null, -1, -1);
								}
							} else if (stageIndex == 2 && GameScreen.difficulty == 0) {
								hasBossFlag = true;
								dialog = new ResultPanel(startPoint.width, startPoint.height, 1, -1, 123, null, -1, -1);
							}
							if ((GameScreen.achievements & 4) == 0 && ++jumpCount >= 5) {
								GameScreen.achievements |= 4;
							}
						}
					}
				} else if (opponent.limit == 0) {
					// patrols between the screen edges, pausing at each edge
					if (opponent.x + opponent.width >= screenWidth) {
						// At an edge the opponent first stops (animation 0), facing back inward,
						// then after more than 2000 ms leaves the other way.
						if (opponent.animation != 0) {
							opponent.nextAnimation = 0;
							opponent.facing = -1;
						} else {
							opponent.timers[0] += delta;
							if (opponent.timers[0] > 2000 && opponent.animation != 1) {
								opponent.timers[0] = 0;
								opponent.nextAnimation = 1;
							}
						}
					} else if (opponent.x <= 0) {
						if (opponent.animation != 0) {
							opponent.nextAnimation = 0;
							opponent.facing = 1;
						} else {
							opponent.timers[0] += delta;
							if (opponent.timers[0] > 2000 && opponent.animation != 2) {
								opponent.timers[0] = 0;
								opponent.nextAnimation = 2;
							}
						}
					}
				} else if (opponent.behavior == 0) {
					// Behaviour 0 bounces between the edges. When its x equals the hero's x
					// exactly, it switches to animation 3, or to 4 when carrying.
					if (opponent.x + opponent.width >= screenWidth) {
						if (opponent.animation != 1) {
							opponent.nextAnimation = 1;
						}
					} else if (opponent.x <= 0 && opponent.animation != 2) {
						opponent.nextAnimation = 2;
					}
					if (opponent.x == hero.x) {
						if (opponent.carrying) {
							if (opponent.animation != 4) {
								opponent.nextAnimation = 4;
							}
						} else if (opponent.animation != 3) {
							opponent.nextAnimation = 3;
						}
					}
				} else if (opponent.behavior == 2) {
					// Behaviour 2 waits for the stage's Config.enemyWaitTimes. Empty-handed, it
					// then uses animation 3, or when returning walks left to x 0 and restarts its
					// wait. Carrying, it closes in on the hero and, once its x falls inside the
					// hero's width, uses animation 4 and starts returning.
					opponent.waitTimer += delta;
					if (opponent.waitTimer >= Config.enemyWaitTimes[stageIndex]) {
						if (!opponent.carrying) {
							if (opponent.returning) {
								if (opponent.x > 0) {
									if (opponent.animation != 1) {
										opponent.nextAnimation = 1;
									}
								} else {
									opponent.nextAnimation = 0;
									opponent.returning = false;
									opponent.x = 0;
									opponent.waitTimer = 0;
								}
							} else if (opponent.animation != 3) {
								opponent.nextAnimation = 3;
							}
						} else {
							if (opponent.x > hero.x + hero.width) {
								if (opponent.animation != 1) {
									opponent.nextAnimation = 1;
								}
							} else if (opponent.x < hero.x - hero.width && opponent.animation != 2) {
								opponent.nextAnimation = 2;
							}
							if (opponent.x > hero.x && opponent.x < hero.x + hero.width && opponent.animation != 4) {
								opponent.nextAnimation = 4;
								opponent.returning = true;
							}
						}
					}
				} else if (opponent.behavior == 1) {
					// Behaviour 1 bounces like behaviour 0. Level with the hero it uses animation
					// 4 when carrying, otherwise it arms readyToTurn; back at projectileX, while
					// armed and empty-handed, it uses animation 3.
					if (opponent.x + opponent.width >= screenWidth) {
						if (opponent.animation != 1) {
							opponent.nextAnimation = 1;
						}
					} else if (opponent.x <= 0 && opponent.animation != 2) {
						opponent.nextAnimation = 2;
					}
					if (opponent.x == hero.x) {
						if (opponent.carrying) {
							if (opponent.animation != 4) {
								opponent.nextAnimation = 4;
								opponent.readyToTurn = false;
							}
						} else {
							opponent.readyToTurn = true;
						}
					} else if (opponent.x == opponent.projectileX && !opponent.carrying && opponent.readyToTurn
							&& opponent.animation != 3) {
						opponent.nextAnimation = 3;
					}
				}
			}
		}
		hero.update(delta);
		// With no anchor flag set, the anchor is parked one sprite size beyond the top-left
		// corner.
		if (!hitTarget && !gripped && !gameMode && !sliding) {
			resetAnchor = true;
			setAnchor(-anchorWidth, -anchorHeight);
		}
		if (sliding) {
			// A sliding anchor rises delta * 35 / 128 pixels per step (4 for 16 ms) and stops at
			// row 2. Once it is fully off either side, all anchor flags are cleared.
			anchorY -= delta * 35 >> 7;
			if (anchorY <= screenSizes[0] << 1) {
				anchorY = screenSizes[0] << 1;
			}
			if (anchorX < -anchorWidth || anchorX > screenWidth) {
				hitTarget = false;
				sliding = false;
				gameMode = false;
				gripped = false;
			}
		}
		// Hero versus movers: the first mover it overlaps sets the hero's row and ends the loop.
		// Types 4, 2, 6 and 9 carry the hero by their dx; types 3, 1, 5 and 10 don't. A deadly
		// mover kills at once, except that a type-2 hero survives until its cooldown reaches 1500
		// ms.
		for (int i = 0; i < enemyList.length; i++) {
			Mover mover = enemyList[i];
			if (hero.isActive() && mover.isVisible()) {
				// Outside rows 3 to 10 the hero belongs to no row until a mover sets one.
				if (!isInPlayArea()) {
					hero.row = -1;
				}
				if ((mover.type == 4 || mover.type == 2 || mover.type == 6 || mover.type == 9)
						&& intersects(hero.x + hero.hitX, hero.y + hero.hitY, hero.hitWidth, hero.hitHeight,
								mover.x + mover.hitX, mover.y + mover.hitY, mover.hitWidth, mover.hitHeight)) {
					hero.waiting = mover.deadly || mover.type == 9 && mover.engaged;
					hero.cooldown = hero.waiting ? hero.cooldown : 0;
					hero.alerted = false;
					hero.x += mover.dx;
					hero.moveDir = mover.moveDir;
					if (mover.type == 6) {
						if (!mover.triggered) {
							mover.triggered = true;
						}
						if (mover.deadly) {
							if (hero.type != 2) {
								hero.die();
							} else if (hero.cooldown >= 1500) {
								hero.resetCooldown();
								hero.die();
							}
						}
					} else if (mover.type == 9 && mover.engaged) {
						if (hero.type == 2) {
							if (hero.cooldown >= 1500) {
								hero.resetCooldown();
								hero.die();
							}
						} else {
							hero.die();
						}
					}
					hero.row = mover.row;
					break;
				}
				if ((mover.type == 3 || mover.type == 1 || mover.type == 5 || mover.type == 10)
						&& intersects(hero.x + hero.hitX, hero.y + hero.hitY, hero.hitWidth, hero.hitHeight,
								mover.x + mover.hitX, mover.y + mover.hitY, mover.hitWidth, mover.hitHeight)) {
					hero.alerted = false;
					hero.cooldown = mover.deadly ? hero.cooldown : 0;
					hero.waiting = mover.deadly;
					if (mover.type == 5) {
						if (!mover.triggered) {
							mover.triggered = true;
						}
						if (mover.deadly) {
							if (hero.type == 2) {
								if (hero.cooldown >= 1500) {
									hero.resetCooldown();
									hero.die();
								}
							} else {
								hero.die();
							}
						}
					} else if (mover.type == 10) {
						hero.alerted = true;
						if (hero.type != 1 && hero.isIdle()) {
							hero.turning = true;
							if (mover.state != 2 && mover.state != 3) {
								mover.playing = true;
								if (hero.isIdle()) {
									if (hero.facing == -1) {
										hero.setAction(5);
										hero.moveMode = 0;
										hero.targetY = hero.y - screenSizes[0];
									} else if (hero.facing == 1) {
										hero.setAction(4);
										hero.moveMode = 1;
										hero.targetY = hero.y + screenSizes[0];
									}
								}
							}
						}
					}
					hero.row = mover.row;
					break;
				}
				// Reaching the last visible mover with no overlap while idle inside the play area
				// means the hero stands on nothing. It dies; a type-2 hero dies only after 1500 ms
				// of cooldown and gets a one-time hint.
				if (i == enemyList.length - 1 && isInPlayArea() && hero.isIdle()) {
					if (hero.type == 2) {
						if (hero.cooldown >= 1500) {
							hero.resetCooldown();
							hero.die();
							if (GameScreen.hintsShown[4] == 0) {
								dialog = new ResultPanel(startPoint.width, startPoint.height, 1, -1, 125, null, -1, -1);
								GameScreen.hintsShown[4] = 1;
							}
						}
						if (!hero.waiting) {
							hero.waiting = true;
						}
					} else {
						hero.die();
					}
				}
			}
		}
		// A collectible counts when a box starting halfway down the hero's collision area overlaps
		// an uncollected item and the hero's row equals the slot's enemyType. Each one adds a kill
		// and, in difficulty 1, 5000 ms.
		if (hasEnemies) {
			for (int i = 0; i < enemyCount; i++) {
				if (intersects(hero.x + hero.collX, hero.y + hero.collY + (hero.collH >> 1),
						hero.collW, hero.collisionBox.height, enemyX[i] + itemOffsetX, enemyY[i] + itemOffsetY,
						itemW, itemH) && mapHud[i] == 0 && hero.row == enemyType[i]) {
					if (GameScreen.difficulty == 1) {
						timeLeft += 5000;
					}
					enemyKills++;
					mapHud[i] = 1;
				}
			}
		}
		if (playerActive) {
			for (int i = 0; i < 1; i++) {
				// When a visible shot hits the hero, type-1 heroes take three hits before action
				// 10, type-2 heroes die, and others are knocked down a row and a quarter (one row
				// outside the play area). The shot then switches to its second sprite and the
				// Runner's interval restarts.
				if (playerSprite.isShotVisible(i) && hero.isActive() && intersects(hero.x + hero.collX,
						hero.y + hero.collY, hero.collW, hero.collH, playerSprite.shotPositions[i][0],
						playerSprite.shotPositions[i][1], playerSprite.shotSprites[0].getWidth(),
						playerSprite.shotSprites[0].getHeight())) {
					if (hero.type != 1) {
						if (hero.type != 2) {
							if (isInPlayArea() && hero.isIdle()) {
								hero.setAction(8);
								hero.targetY = hero.y + (screenSizes[0] + (screenSizes[0] >> 2));
								hero.moveMode = 1;
								hero.turning = true;
							} else if (hero.isIdle()) {
								hero.turning = true;
								hero.setAction(5);
								hero.targetY = hero.y + screenSizes[0];
								hero.moveMode = 1;
							}
						} else {
							hero.die();
						}
					} else {
						hero.hitCounter++;
						if (hero.hitCounter >= 3 && hero.state != 10) {
							hero.hitCounter = 0;
							hero.setAction(10);
						}
					}
					playerSprite.pendingGaugeState[i] = 1;
					playerSprite.shotSprites[1].setFrame(0);
					playerSprite.interval = 0;
				}
			}
		}
		if (!hitTarget && gameMode) {
			// In gameMode, an idle hero touching the anchor takes it: hitTarget and stunned are
			// set and hitCount grows, which lowers the story score bonus.
			if (intersects(hero.x + hero.hitX, hero.y + hero.hitY, hero.hitWidth, hero.hitHeight,
					anchorX + cameraFrame.x, anchorY + cameraFrame.y, anchorWidth, anchorHeight) && hero.isIdle()) {
				hitTarget = true;
				hitCount++;
				hero.stunned = true;
			}
		}
		if (intersects(hero.x + hero.hitX, hero.y + hero.hitY, hero.hitWidth, hero.hitHeight, titleX, titleY,
				titleSprite.getWidth(), titleSprite.getHeight())) {
			titleTouched = true;
		}
		// An idle hero in the goal box scores: bonusCount rises, time attack gains 10000 ms and a
		// combo step, stomped ends story play, and the hero celebrates. With an opponent, the
		// opponent must be gripping (animation 6). On a boss stage the title item must have been
		// touched first, otherwise blocked is set until the hero leaves the box.
		if (intersects(hero.x + hero.hitX, hero.y + hero.hitY, hero.hitWidth, hero.hitHeight, flagX, flagY,
				playerFrame.width, playerFrame.height)) {
			if (hero.isIdle()) {
				if (playerActive) {
					if (playerSprite.animation == 6) {
						if (isBoss) {
							if (titleTouched) {
								bonusCount++;
								if (GameScreen.difficulty == 1) {
									timeLeft += 10000;
									if ((GameScreen.achievements & 0x40) == 0) {
										combo++;
										if (combo >= 12) {
											GameScreen.achievements |= 0x40;
										}
									}
								}
								stomped = true;
								hero.celebrate();
							} else {
								blocked = true;
							}
						} else {
							bonusCount++;
							if (GameScreen.difficulty == 1) {
								timeLeft += 10000;
								if ((GameScreen.achievements & 0x40) == 0) {
									combo++;
									if (combo >= 12) {
										GameScreen.achievements |= 0x40;
									}
								}
							}
							stomped = true;
							hero.celebrate();
						}
					}
				} else if (isBoss) {
					if (titleTouched) {
						bonusCount++;
						if (GameScreen.difficulty == 1) {
							timeLeft += 10000;
							if ((GameScreen.achievements & 0x40) == 0) {
								combo++;
								if (combo >= 12) {
									GameScreen.achievements |= 0x40;
								}
							}
						}
						stomped = true;
						hero.celebrate();
					} else {
						blocked = true;
					}
				} else {
					bonusCount++;
					if (GameScreen.difficulty == 1) {
						timeLeft += 10000;
						if ((GameScreen.achievements & 0x40) == 0) {
							combo++;
							if (combo >= 12) {
								GameScreen.achievements |= 0x40;
							}
						}
					}
					stomped = true;
					hero.celebrate();
				}
			}
		} else {
			blocked = false;
		}
		elapsedMs += delta;
		if (GameScreen.difficulty == 1) {
			// time attack counts the remaining time down in whole seconds
			if (elapsedMs >= 1000) {
				// Example: timeLeft 120000 after 1016 ms becomes 118984, so seconds reads 118 and
				// the text becomes "1 : 58".
				timeLeft -= elapsedMs;
				elapsedMs = 0;
			}
			seconds = timeLeft / 1000;
		} else {
			// Example: elapsedMs 125000 gives 125 s, so 2 minutes and 5 seconds, shown as "2 : 05"
			// with the zero prefix on single-digit seconds; more than 99 minutes shows
			// overflowText.
			seconds = elapsedMs / 1000;
		}
		minutes = seconds / 60;
		seconds -= minutes * 60;
		if (minutes <= 99) {
			minuteText = new StringBuffer().append(emptyPrefix).append(minutes).toString();
			if (seconds / 10 == 0) {
				secondText = new StringBuffer().append(zeroPrefix).append(seconds).toString();
			} else {
				secondText = new StringBuffer().append(emptyPrefix).append(seconds).toString();
			}
			timeText = new StringBuffer().append(minuteText).append(separator).append(secondText).toString();
		} else {
			timeText = overflowText;
		}
		// Each story hint opens once, because its hintsShown entry is set. When several fire in
		// one step, the last assignment replaces the earlier dialog.
		if (GameScreen.difficulty == 0) {
			if (Actor.globalAlarm && GameScreen.hintsShown[4] == 0) {
				dialog = new ResultPanel(startPoint.width, startPoint.height, 1, -1, 125, null, -1, -1);
				GameScreen.hintsShown[4] = 1;
			}
			switch (stageIndex) {
			case 0:
				if (GameScreen.hintsShown[0] == 0) {
					dialog = new ResultPanel(startPoint.width, startPoint.height, 1, -1, 121, null, -1, -1);
					GameScreen.hintsShown[0] = 1;
				}
				if (playerActive && playerSprite.animation == 6 && GameScreen.hintsShown[3] == 0) {
					dialog = new ResultPanel(startPoint.width, startPoint.height, 1, -1, 124, null, -1, -1);
					GameScreen.hintsShown[3] = 1;
				}
				break;
			case 1:
				if (GameScreen.hintsShown[15] == 0) {
					dialog = new ResultPanel(startPoint.width, startPoint.height, 1, -1, 148, null, -1, -1);
					GameScreen.hintsShown[15] = 1;
				}
				break;
			case 3:
				if (GameScreen.hintsShown[1] == 0) {
					dialog = new ResultPanel(startPoint.width, startPoint.height, 1, -1, 122, null, -1, -1);
					GameScreen.hintsShown[1] = 1;
				}
				if (hitTarget && GameScreen.hintsShown[2] == 0) {
					dialog = new ResultPanel(startPoint.width, startPoint.height, 1, -1, 123, null, -1, -1);
					GameScreen.hintsShown[2] = 1;
				}
				break;
			case 5:
				if (GameScreen.hintsShown[5] == 0) {
					dialog = new ResultPanel(startPoint.width, startPoint.height, 1, -1, 126, null, -1, -1);
					GameScreen.hintsShown[5] = 1;
				}
				break;
			case 8:
				if (GameScreen.hintsShown[7] == 0) {
					dialog = new ResultPanel(startPoint.width, startPoint.height, 1, -1, 128, null, -1, -1);
					GameScreen.hintsShown[7] = 1;
				}
				break;
			case 9:
				if (GameScreen.hintsShown[14] == 0) {
					dialog = new ResultPanel(startPoint.width, startPoint.height, 1, -1, 152, null, -1, -1);
					GameScreen.hintsShown[14] = 1;
				}
				break;
			case 13:
				if (GameScreen.hintsShown[6] == 0) {
					dialog = new ResultPanel(startPoint.width, startPoint.height, 1, -1, 127, null, -1, -1);
					GameScreen.hintsShown[6] = 1;
				}
				break;
			case 14:
				if (GameScreen.hintsShown[13] == 0) {
					dialog = new ResultPanel(startPoint.width, startPoint.height, 1, -1, 129, null, -1, -1);
					GameScreen.hintsShown[13] = 1;
				}
				break;
			case 22:
				if (GameScreen.hintsShown[8] == 0) {
					dialog = new ResultPanel(startPoint.width, startPoint.height, 1, -1, 130, null, -1, -1);
					GameScreen.hintsShown[8] = 1;
				}
				break;
			case 28:
				if (GameScreen.hintsShown[10] == 0) {
					dialog = new ResultPanel(startPoint.width, startPoint.height, 1, -1, 132, null, -1, -1);
					GameScreen.hintsShown[10] = 1;
				}
				break;
			default:
				break;
			}
			if (GameScreen.storyHintReady && GameScreen.hintsShown[11] == 0) {
				dialog = new ResultPanel(startPoint.width, startPoint.height, 1, -1, 133, null, -1, -1);
				GameScreen.hintsShown[11] = 1;
			}
			if (GameScreen.bonusHintReady && GameScreen.hintsShown[12] == 0) {
				dialog = new ResultPanel(startPoint.width, startPoint.height, 1, -1, 134, null, -1, -1);
				GameScreen.hintsShown[12] = 1;
			}
		}
		// The Mover class timing is stepped once per world step, after all movers have updated.
		Mover.tick(delta);
		if (demoMode) {
			// shakes the view for a short while
			demoTimer += delta;
			// For 300 ms, while the opponent attacks, the offset swings between -1280 and 1280 (10
			// pixels) at 30 units per ms, snapping to the target once passed; otherwise it eases
			// back to 0. A 16 ms step moves 480 units, about 3.75 pixels.
			if (demoTimer <= 300) {
				int target;
				if ((playerActive || previousState == 10) && playerSprite.animation == 5) {
					if (viewOffset == 0) {
						target = -1280;
					} else if (viewOffset == -1280) {
						target = 1280;
					} else if (viewOffset == 1280) {
						target = -1280;
					} else {
						target = 0;
					}
				} else {
					target = 0;
				}
				if (target < viewOffset) {
					viewOffset -= delta * 30;
					if (target >= viewOffset) {
						viewOffset = target;
					}
				} else if (target > viewOffset) {
					viewOffset += delta * 30;
					if (target <= viewOffset) {
						viewOffset = target;
					}
				}
			} else {
				demoMode = false;
				demoTimer = 0;
			}
		}
		// The title item animates only on boss stages; the hint animates only until hintDuration
		// after the title item is touched.
		if (isBoss) {
			titleSprite.update(delta);
		}
		for (int i = 0; i < 3; i++) {
			splitSpriteLayers[i].update(delta);
		}
		if (titleTouched) {
			hintTimer += delta;
			if (hintTimer <= hintDuration) {
				hintSprite.update(delta);
			}
		}
		if (sliding) {
			tutorialLayers[1].update(delta);
		}
	}

	/**
	 * True when the top of the hero's hit box lies strictly between the tops of rows 3 and 10.
	 */
	private boolean isInPlayArea() {
		if (hero.y + hero.hitY > screenSizes[0] * 3 && hero.y + hero.hitY < screenSizes[0] * 10) {
			return true;
		}
		return false;
	}

	/**
	 * Axis-aligned box test with inclusive edges, so boxes that only touch count as overlapping: a
	 * box at x 0 with width 10 overlaps one at x 10.
	 */
	private static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		if (x1 <= x2 + w2 && x1 + w1 >= x2) {
			if (y1 <= y2 + h2 && y1 + h1 >= y2) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Draws by previousState. States 4, 5 and 6 fill the screen with black and show only their
	 * animation; state 5 also creates its result panel when absent. Otherwise the level is drawn
	 * back to front: background colour and gradient, sky, clouds and fence, scrolling bushes,
	 * background piece, movers, anchor, boss items, opponent and shot, ground, hero, collectibles,
	 * then the dialog or the HUD, the outro overlay and the pause indicator.
	 */
	public final void paint(Graphics graphics) {
		Surface painter = Game.getGraphics();
		painter.reset();
		if (previousState == 4) {
			painter.setColor(0);
			painter.fillRect(0, 0, screenWidth, screenHeight);
			goalLayer.draw(0, 0);
			return;
		}
		if (previousState == 5) {
			painter.setColor(0);
			painter.fillRect(0, 0, screenWidth, screenHeight);
			finishLayer.draw(0, 0);
			if (dialog == null || dialog.type != 5) {
				dialog = new ResultPanel(screenWidth * 100 / 99, screenHeight * 3 / 12, 2, 147, -1, null, 5, 0);
				Game.setSoftKey(14, 0);
				dialog.setState(2);
			}
			paintDialog(graphics);
			return;
		}
		if (previousState == 6) {
			painter.setColor(0);
			painter.fillRect(0, 0, screenWidth, screenHeight);
			deathLayer.draw(screenWidth >> 1, screenHeight >> 1);
			return;
		}
		painter.setColor(3649495);
		painter.fillRect(0, 0, screenWidth, screenHeight);
		// Converts the shake to whole pixels; most layers are offset by it.
		int shake = viewOffset >> 7;
		RenderUtil.fillGradient(graphics, 0, screenSizes[0] * 3, screenWidth, screenSizes[0] * 7, 2);
		int skyWidth = skyLayer.getWidth();
		for (int x = 0; x < screenWidth; x += skyWidth) {
			skyLayer.draw(x, shake);
			cloudLayer.draw(x, shake + screenSizes[0] * 10);
			fenceLayer.draw(x, screenSizes[0] * 3 + fenceLayer.getHeight() + shake);
		}
		int bushWidth = bushLayer.getWidth();
		int bushHeight = bushLayer.getHeight();
		for (int x = scrollX; x < screenWidth; x += bushWidth) {
			for (int y = screenSizes[0] * 3 + (screenSizes[0] >> 2); y < shake + screenSizes[0] * 9; y += bushHeight) {
				bushLayer.draw(x, y);
			}
		}
		backgroundLayer.draw(backgroundOffset, 0);
		int groundWidth = groundLayer.getWidth();
		if (playerActive && playerSprite.showsGround) {
			for (int x = 0; x < screenWidth; x += groundWidth) {
				groundLayer.draw(x, shake + (screenSizes[0] << 1) + (screenSizes[0] >> 1));
			}
		}
		for (int i = 0; i < enemyList.length; i++) {
			enemyList[i].draw(shake);
		}
		if (gameMode) {
			tutorialLayers[0].draw(anchorX, shake + anchorY);
		} else if (sliding) {
			tutorialLayers[1].draw(anchorX, shake + anchorY);
		}
		if (isBoss) {
			if (!titleTouched) {
				titleSprite.draw(titleX, titleY);
			}
			if (hintTimer <= hintDuration) {
				hintSprite.draw(flagX, flagY);
			}
		}
		if (playerActive || previousState == 10) {
			Runner opponent = playerSprite;
			// The Runner's animation and facing pick one of its frames: for example, animation 5
			// facing -1 draws frames[9].
			switch (opponent.animation) {
			case 0:
				if (opponent.facing == -1) {
					opponent.frames[0].draw(opponent.x, shake + opponent.y);
					break;
				}
				opponent.frames[1].draw(opponent.x, shake + opponent.y);
				break;
			case 1:
				if (opponent.carrying) {
					opponent.frames[2].draw(opponent.x, shake + opponent.y);
					break;
				}
				opponent.frames[4].draw(opponent.x, shake + opponent.y);
				break;
			case 2:
				if (opponent.carrying) {
					opponent.frames[3].draw(opponent.x, shake + opponent.y);
					break;
				}
				opponent.frames[5].draw(opponent.x, shake + opponent.y);
				break;
			case 3:
				if (opponent.facing == -1) {
					opponent.frames[6].draw(opponent.x, shake + opponent.y);
					break;
				}
				opponent.frames[7].draw(opponent.x, shake + opponent.y);
				break;
			case 4:
				opponent.frames[8].draw(opponent.x, shake + opponent.y);
				break;
			case 5:
				if (opponent.facing == -1) {
					opponent.frames[9].draw(opponent.x, shake + opponent.y);
					break;
				}
				opponent.frames[10].draw(opponent.x, shake + opponent.y);
				break;
			case 6:
				if (opponent.facing == -1) {
					opponent.frames[11].draw(opponent.x, shake + opponent.y);
					break;
				}
				opponent.frames[12].draw(opponent.x, shake + opponent.y);
				break;
			default:
				break;
			}
			for (int i = 0; i < 1; i++) {
				if (opponent.isShotVisible(0)) {
					opponent.shotSprites[0].draw(opponent.shotPositions[0][0], shake + opponent.shotPositions[0][1]);
				} else if (opponent.gaugeState[0] == 1) {
					opponent.shotSprites[1].draw(opponent.shotPositions[0][0], shake + opponent.shotPositions[0][1]);
				}
			}
			// The projectile is drawn while the opponent neither shows the ground nor retreats, on
			// stages whose shot count is above 0.
			if (!opponent.showsGround && !opponent.retreating
					&& (GameScreen.difficulty == 0 ? Config.storyEnemyShots : Config.arcadeEnemyShots)[stageIndex] > 0) {
				opponent.projectileSprite.draw(opponent.projectileX, shake + opponent.projectileY);
			}
		}
		int frontGroundWidth = groundLayer.getWidth();
		if (playerActive) {
			for (int x = 0; x < screenWidth; x += frontGroundWidth) {
				if (playerSprite.showsGround) {
					groundLayer.draw(x, shake + (screenSizes[0] << 1) + (screenSizes[0] >> 1));
				}
			}
		}
		if (previousState != 10 && previousState != 2) {
			hero.draw(shake);
		}
		if (hasEnemies) {
			for (int i = 0; i < enemyCount; i++) {
				if (mapHud[i] == 0) {
					splitSpriteLayers[i].draw(enemyX[i], enemyY[i]);
				}
			}
		}
		if (dialog != null) {
			paintDialog(graphics);
		} else {
			if (stageIndex == 0 && previousState == 0 && GameScreen.difficulty == 0) {
				tutorialSprite.draw(tutorialX, tutorialY);
			}
			// HUD: difficulty 1 shows bonusCount next to the timer sprite; other modes show
			// scoreSprite at the rating's frame (frame 0 once lives are gone), hidden during
			// results.
			if (GameScreen.difficulty != 0 && GameScreen.difficulty != 2) {
				timerSprite.draw(timerX, shake);
				GameScreen.footerLabel.draw(graphics, new StringBuffer().append("").append(bonusCount).toString(),
						bonusX - 6, shake + bonusY - (GameScreen.footerLabel.getHeight() >> 2), 20);
			} else {
				timerSprite.draw(timerX, shake);
				if (rating < 1) {
					scoreSprite.setFrame(0);
				} else {
					scoreSprite.setFrame(rating);
				}
				if (previousState != 2) {
					scoreSprite.draw(bonusX, shake + bonusY);
				}
			}
			if (previousState != 2) {
				GameScreen.footerLabel.draw(graphics,
						new StringBuffer().append(levelText).append(" ").append(timeText).toString(),
						screenWidth - 5, screenHeight - 10, 40);
			}
		}
		// At the outro's end (phase 2 or more), a black screen with menuLayer and the dialog
		// covers the level.
		if (previousState == 10 && phase >= 2) {
			painter.setColor(0);
			painter.fillRect(0, 0, screenWidth, screenHeight);
			menuLayer.draw(0, -40);
			paintDialog(graphics);
		}
		// pauseIndicator shows frame 1 while the hero is stunned.
		if (dialog == null) {
			if (hero.stunned) {
				pauseIndicator.setFrame(1);
			} else {
				pauseIndicator.setFrame(0);
			}
			pauseIndicator.draw(3, 3);
		}
	}

	/**
	 * Frees sprites and clears fields and statics, so a later loadStep starts from scratch. The
	 * Runner's parts are released only when playerActive is set. It expects hero and enemyList to
	 * exist, so it follows a completed load.
	 */
	public final void release() {
		dialog = null;
		dialogTimer = 0;
		startPoint = null;
		previousState = 0;
		state = 0;
		stateTimer = 0;
		if (backgroundLayer != null) {
			backgroundLayer.release();
		}
		backgroundLayer = null;
		backgroundOffset = 0;
		layerOffset = 0;
		playerFrame = null;
		if (skyLayer != null) {
			skyLayer.release();
		}
		skyLayer = null;
		if (cloudLayer != null) {
			cloudLayer.release();
		}
		cloudLayer = null;
		if (groundLayer != null) {
			groundLayer.release();
		}
		groundLayer = null;
		if (fenceLayer != null) {
			fenceLayer.release();
		}
		fenceLayer = null;
		if (bushLayer != null) {
			bushLayer.release();
		}
		bushLayer = null;
		titleX = 0;
		titleY = 0;
		if (titleSprite != null) {
			titleSprite.release();
		}
		titleSprite = null;
		flagX = 0;
		flagY = 0;
		if (hintSprite != null) {
			hintSprite.release();
		}
		hintSprite = null;
		hintDuration = 0;
		hintTimer = 0;
		titleTouched = false;
		isBoss = false;
		hasBossFlag = false;
		blocked = false;
		hasEnemies = false;
		for (int i = 0; i < splitSpriteLayers.length; i++) {
			if (splitSpriteLayers[i] != null) {
				splitSpriteLayers[i].release();
			}
		}
		splitSpriteLayers = null;
		mapHud = null;
		enemyX = null;
		enemyY = null;
		itemW = 0;
		itemH = 0;
		itemOffsetX = 0;
		itemOffsetY = 0;
		enemyKills = 0;
		enemyType = null;
		enemyCount = 0;
		viewOffset = 0;
		demoMode = false;
		demoTimer = 0;
		rating = 0;
		if (tutorialLayers != null) {
			for (int i = 0; i < tutorialLayers.length; i++) {
				if (tutorialLayers[i] != null) {
					tutorialLayers[i].release();
				}
			}
		}
		tutorialLayers = null;
		if (pauseIndicator != null) {
			pauseIndicator.release();
		}
		pauseIndicator = null;
		hitTarget = false;
		sliding = false;
		gripped = false;
		resetAnchor = false;
		gameMode = false;
		cameraFrame = null;
		anchorWidth = 0;
		anchorHeight = 0;
		anchorX = 0;
		anchorY = 0;
		hitCount = 0;
		unusedCounter = 0;
		stageIndex = 0;
		blockedCount = 0;
		screenSizes = null;
		keyHeld = false;
		timeUp = false;
		score = 0;
		if (scoreSprite != null) {
			scoreSprite.release();
		}
		scoreSprite = null;
		if (timerSprite != null) {
			timerSprite.release();
		}
		timerSprite = null;
		if (goalLayer != null) {
			goalLayer.release();
		}
		goalLayer = null;
		if (finishLayer != null) {
			finishLayer.release();
		}
		finishLayer = null;
		if (deathLayer != null) {
			deathLayer.release();
		}
		deathLayer = null;
		goalTimer = 0;
		finishTimer = 0;
		deathTimer = 0;
		timerX = 0;
		bonusX = 0;
		bonusY = 0;
		levelText = null;
		timeText = null;
		minuteText = null;
		secondText = null;
		scoreText = null;
		elapsedMs = 0;
		bonusCount = 0;
		stars = 0;
		timeLeft = 0;
		minutes = 0;
		seconds = 0;
		longPlayTimer = 0;
		combo = 0;
		jumpCount = 0;
		stomped = false;
		if (playerActive) {
			Runner opponent = this.playerSprite;
			opponent.x = 0;
			opponent.y = 0;
			opponent.velocity = 0;
			if (opponent.frames != null) {
				for (int i = 0; i < opponent.frames.length; i++) {
					if (opponent.frames[i] != null) {
						opponent.frames[i].release();
					}
				}
			}
			opponent.frames = null;
			opponent.animation = 0;
			opponent.nextAnimation = 0;
			opponent.timers = null;
			opponent.width = 0;
			opponent.height = 0;
			opponent.anchor = null;
			opponent.markerOffset = null;
			opponent.carrying = false;
			opponent.showsGround = false;
			opponent.canAttack = false;
			if (opponent.shotSprites != null) {
				for (int i = 0; i < opponent.shotSprites.length; i++) {
					if (opponent.shotSprites[i] != null) {
						opponent.shotSprites[i].release();
					}
				}
			}
			opponent.shotSprites = null;
			if (opponent.projectileSprite != null) {
				opponent.projectileSprite.release();
			}
			opponent.hitX = 0;
			opponent.hitY = 0;
			opponent.hitWidth = 0;
			opponent.hitHeight = 0;
			opponent.shotPositions = null;
			opponent.gaugeState = null;
			opponent.spawned = 0;
			opponent.spawnCount = 0;
			opponent.projectileX = 0;
			opponent.projectileY = 0;
			opponent.limit = 0;
			opponent.stepX = 0;
			opponent.stepY = 0;
			opponent.hitsTaken = 0;
			opponent.rangeLeft = 0;
			opponent.rangeTop = 0;
			opponent.rangeRight = 0;
			opponent.rangeBottom = 0;
			opponent.facing = 0;
			opponent.gaugeTimer = 0;
			opponent.readyToTurn = false;
			opponent.retreating = false;
			opponent.introStarted = false;
			this.playerSprite = null;
		}
		hero.release();
		hero = null;
		for (int i = 0; i < enemyList.length; i++) {
			enemyList[i].halt();
		}
		enemyList = null;
		if (menuLayer != null) {
			menuLayer.release();
		}
		outroTimer = 0;
		phase = 0;
		tileSetId = 0;
		tileSpawnTable = null;
		spawnRow = null;
		System.gc();
	}

	/**
	 * Routes keys. An open dialog receives every event. Type 3 stores a soft-key command in
	 * pendingKey. Types 0 (press) and 1 (release) map key characters to bits of pendingAction,
	 * with '2' and '8' also setting facing to -1 and 1.
	 */
	public final void keyEvent(int key, int type) {
		if (dialog != null) {
			dialog.handleKey(key, type);
			return;
		}
		if (type != 0 && type != 1) {
			if (type == 3) {
				pendingKey = key;
			}
		} else {
			int code = Game.getKeyChar(key);
			int mask = 0;
			switch (code) {
			case 50:
				hero.facing = -1;
				mask = 4;
				break;
			case 52:
				mask = 1;
				break;
			case 53:
				mask = 16;
				break;
			case 54:
				mask = 2;
				break;
			case 56:
				hero.facing = 1;
				mask = 8;
				break;
			default:
				break;
			}
			// A release clears its bit and keyHeld and re-activates the hero; a press sets the
			// bit, and sets keyHeld only when the hero is idle.
			if (type != 0) {
				pendingAction &= ~mask;
				keyHeld = false;
				hero.active = true;
				return;
			}
			pendingAction |= mask;
			if (hero.isIdle()) {
				keyHeld = true;
			}
			// key 7 finishes the level once cheats are enabled
			if (bonusMarked && code == 55) {
				cleared = true;
				state = 2;
			}
		}
	}

	/**
	 * For a key character, tells whether the first box sticks out of the second on that side: '4'
	 * checks the left edge, '6' the right edge, '2' and '8' the top and bottom with 4 pixels of
	 * slack. Other keys give false.
	 */
	private static boolean isPastEdge(int key, int x, int y, int width, int height, int otherX, int otherY,
			int otherWidth, int otherHeight) {
		switch (key) {
		case 50:
			if (y < otherY + 4) {
				return true;
			}
			return false;
		case 52:
			if (x < otherX) {
				return true;
			}
			return false;
		case 54:
			if (x + width > otherX + otherWidth) {
				return true;
			}
			return false;
		case 56:
			if (y + height > otherY + otherHeight - 4) {
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	/**
	 * Starts a hop for an idle hero. Up and down look for a visible mover one row away that
	 * overlaps the hero's box stretched one cell in that direction, and aim targetY so the hero
	 * lands standing on it; a targetY of 0 means none was found. Left and right first check the
	 * leading half of the hero against every mover, counted in blockedCount; if that is clear and
	 * the hero overhangs the mover it stands on, targetX moves one column.
	 */
	private void tryMove(int direction) {
		if (direction == 4) {
			hero.targetY = 0;
			for (int i = 0; i < enemyList.length; i++) {
				if (hero.isActive() && enemyList[i].isVisible() && enemyList[i].row == hero.row - 1
						&& intersects(hero.x + hero.hitX, hero.y + hero.hitY - screenSizes[0], hero.hitWidth,
								hero.hitHeight + screenSizes[0], enemyList[i].x + enemyList[i].hitX,
								enemyList[i].y + enemyList[i].hitY, enemyList[i].hitWidth, enemyList[i].hitHeight)) {
					hero.targetY = enemyList[i].y - hero.height + (enemyList[i].hitHeight >> 1);
					hero.setAction(5);
					hero.moveMode = 0;
					break;
				}
			}
			// With nothing above, a hero in the bottom strip (row 10) climbs onto the first mover
			// on row 6.
			if (hero.targetY == 0) {
				for (int i = 0; i < enemyList.length; i++) {
					if (enemyList[i].row == 6 && intersects(hero.x + hero.hitX, hero.y + hero.hitY, hero.hitWidth,
							hero.hitHeight, 0, screenSizes[0] * 10, screenWidth, screenSizes[0])) {
						hero.targetY = enemyList[i].y - hero.height + (enemyList[i].hitHeight >> 1);
						hero.setAction(5);
						hero.moveMode = 0;
						return;
					}
				}
			}
			return;
		}
		if (direction == 8) {
			hero.targetY = 0;
			for (int i = 0; i < enemyList.length; i++) {
				if (hero.isActive() && enemyList[i].isVisible() && enemyList[i].row == hero.row + 1
						&& intersects(hero.x + hero.hitX, hero.y + hero.hitY + screenSizes[0], hero.hitWidth,
								hero.hitHeight + screenSizes[0], enemyList[i].x + enemyList[i].hitX,
								enemyList[i].y + enemyList[i].hitY, enemyList[i].hitWidth, enemyList[i].hitHeight)) {
					hero.targetY = enemyList[i].y - hero.height + (enemyList[i].hitHeight >> 1);
					hero.setAction(4);
					hero.moveMode = 1;
					break;
				}
			}
			// Down from row 6 lands on the bottom strip, offset by the current shake.
			if (hero.row == 6 && intersects(hero.x + hero.hitX, hero.y + hero.hitY + screenSizes[0], hero.hitWidth,
					hero.hitHeight + screenSizes[0], 0, (viewOffset >> 7) + screenSizes[0] * 10, screenWidth,
					screenSizes[0])) {
				hero.targetY = (viewOffset >> 7) + screenSizes[0] * 10 - hero.height + (screenSizes[0] >> 1);
				hero.setAction(4);
				hero.moveMode = 1;
				return;
			}
			return;
		}
		if (direction == 2) {
			blockedCount = 0;
			for (int i = 0; i < enemyList.length; i++) {
				if (intersects(hero.x + (hero.width >> 1), hero.y + hero.hitY, hero.hitWidth >> 1, hero.hitHeight,
						enemyList[i].x + enemyList[i].hitX, enemyList[i].y + enemyList[i].hitY,
						enemyList[i].hitWidth, enemyList[i].hitHeight)) {
					blockedCount++;
					break;
				}
			}
			if (blockedCount == 0) {
				for (int i = 0; i < enemyList.length; i++) {
					if (hero.isActive() && enemyList[i].isVisible() && intersects(hero.x + hero.hitX,
							hero.y + hero.hitY, hero.hitWidth, hero.hitHeight, enemyList[i].x + enemyList[i].hitX,
							enemyList[i].y + enemyList[i].hitY, enemyList[i].hitWidth, enemyList[i].hitHeight)
							&& isPastEdge(54, hero.x + hero.hitX, hero.y + hero.hitY, hero.hitWidth,
									hero.hitHeight, enemyList[i].x + enemyList[i].hitX,
									enemyList[i].y + enemyList[i].hitY, enemyList[i].hitWidth,
									enemyList[i].hitHeight)) {
						hero.targetX = hero.x + screenSizes[1];
						if (hero.facing == -1) {
							hero.setAction(5);
						} else {
							hero.setAction(4);
						}
						hero.moveMode = 3;
						return;
					}
				}
			}
			return;
		}
		if (direction == 1) {
			blockedCount = 0;
			for (int i = 0; i < enemyList.length; i++) {
				if (intersects(hero.x, hero.y + hero.hitY, hero.hitWidth >> 1, hero.hitHeight,
						enemyList[i].x + enemyList[i].hitX, enemyList[i].y + enemyList[i].hitY,
						enemyList[i].hitWidth, enemyList[i].hitHeight)) {
					blockedCount++;
					break;
				}
			}
			if (blockedCount == 0) {
				for (int i = 0; i < enemyList.length; i++) {
					if (hero.isActive() && enemyList[i].isVisible() && intersects(hero.x + hero.hitX,
							hero.y + hero.hitY, hero.hitWidth, hero.hitHeight, enemyList[i].x + enemyList[i].hitX,
							enemyList[i].y + enemyList[i].hitY, enemyList[i].hitWidth, enemyList[i].hitHeight)
							&& isPastEdge(52, hero.x + hero.hitX, hero.y + hero.hitY, hero.hitWidth,
									hero.hitHeight, enemyList[i].x + enemyList[i].hitX,
									enemyList[i].y + enemyList[i].hitY, enemyList[i].hitWidth,
									enemyList[i].hitHeight)) {
						hero.targetX = hero.x - screenSizes[1];
						if (hero.facing == -1) {
							hero.setAction(5);
						} else {
							hero.setAction(4);
						}
						hero.moveMode = 2;
						return;
					}
				}
			}
			return;
		}
	}

	/**
	 * Lets the '7' key finish the level with three stars.
	 */
	public final void enableCheats() {
		bonusMarked = true;
	}

	/**
	 * Drops held keys, stops the audio player and asks the next update to rebuild the soft keys.
	 */
	public final void pause() {
		resetKeys();
		restartRequested = true;
		Audio.player.stop();
	}

	/**
	 * Requests state 1, which reopens the starting dialog on the next update.
	 */
	public final void resume() {
		restartRequested = true;
		state = 1;
	}

	/**
	 * Switches to story mode at the selected slot; it takes effect on the next load.
	 */
	public final void startSelected() {
		GameScreen.difficulty = 0;
		stageIndex = GameScreen.selectedSlot;
	}

	public static void resetKeys() {
		pendingKey = -1;
		pendingAction = 0;
		keyHeld = false;
	}

	/**
	 * Rebuilds the soft keys for previousState. During play it shows command 9, or 1 while a
	 * dialog is in state 2. In states 1 and 3, and in results, the confirm command 1 appears once
	 * dialogTimer reaches 300; a failed story result gets its two buttons instead. Intro, finish,
	 * death and outro show command 14.
	 */
	private void updateSoftKeys() {
		Game.clearSoftKeys();
		switch (previousState) {
		case 0:
			if (dialog != null) {
				if (dialog.getState() == 2) {
					Game.setSoftKey(1, 0);
					return;
				}
				break;
			}
			Game.setSoftKey(9, 0);
			return;
		case 1:
		case 3:
			if (dialogTimer == 300 && dialog != null) {
				Game.setSoftKey(1, 0);
				return;
			}
			Game.setSoftKey(9, 0);
			return;
		case 2:
			if (dialogTimer == 300 && dialog != null) {
				if (rating <= 0 && GameScreen.difficulty != 2 && GameScreen.difficulty != 1) {
					dialog.setButton(2, 0);
					dialog.setButton(7, 1);
					break;
				}
				Game.setSoftKey(1, 0);
				return;
			}
			break;
		case 4:
		case 5:
		case 6:
		case 10:
			Game.setSoftKey(14, 0);
			return;
		default:
			break;
		}
	}

	/**
	 * Loads scoreSprite on a fresh load and resets score to 0, the base that updateScore adds to.
	 */
	private static void loadGameMusic() {
		if (!GameScreen.restarting) {
			scoreSprite = AnimationCache.getAnimation(131139);
		}
		score = 0;
	}

	/**
	 * Story score: 200 for the title item, 200 - 50 * (hitCount - 1) when positive, 300 per star,
	 * 10 per opponent hit taken, 200 per rating point, plus (2 * par - elapsedMs) / 1000. Example:
	 * no title item, hitCount 1, 2 stars, no opponent, rating 3, par 30000 and time 25000 give 200
	 * + 600 + 600 + 35 = 1435, stored in GameScreen.deathCount when higher. Arcade modes score 100
	 * per bonus and keep their own bests.
	 */
	private void updateScore() {
		if (GameScreen.difficulty == 0) {
			if (titleTouched) {
				score += 200;
			}
			int bonus;
			if ((bonus = 200 - (hitCount - 1) * 50) > 0) {
				score += bonus;
			}
			score += stars * 300;
			if (playerActive) {
				score += playerSprite.hitsTaken * 10;
			}
			score += rating * 200;
			score = score + ((Config.parTimesFirstHero[stageIndex] << 1) - elapsedMs) / 1000;
			if (score > GameScreen.deathCount) {
				GameScreen.deathCount = score;
				return;
			}
		} else if (GameScreen.difficulty == 1) {
			if ((score = bonusCount * 100) > GameScreen.coinCount) {
				GameScreen.coinCount = score;
			}
			if (bonusCount > GameScreen.keyCount) {
				GameScreen.keyCount = bonusCount;
				return;
			}
		} else if (GameScreen.difficulty == 2) {
			if ((score = bonusCount * 100) > GameScreen.timePlayed) {
				GameScreen.timePlayed = score;
			}
			if (bonusCount > GameScreen.bonusCount) {
				GameScreen.bonusCount = bonusCount;
			}
		}
	}

	/**
	 * Opens a type-1 panel sized by startPoint; lines is not used.
	 */
	private void showDialog(int textId, String[] lines, int mode) {
		dialog = new ResultPanel(startPoint.width, startPoint.height, 1, textId, -1, null, mode, -1);
	}

	/**
	 * Draws the open dialog, if any, over whatever was painted before.
	 */
	private static void paintDialog(Graphics graphics) {
		if (dialog != null) {
			dialog.paint(graphics);
		}
	}
}
