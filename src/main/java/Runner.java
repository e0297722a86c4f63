/**
 * Runs one actor as a state machine. The constructor picks its animations from AnimationCache,
 * places it by Config.runnerStartSides for the current stage, and picks a starting state from its
 * type. Each update first applies the state queued in nextAnimation, then runs that state. Running
 * states move the actor sideways and turn it at the screen edges. STATE_DYING plays the shoot
 * frames for maxTime. Firing drops one shot that falls until it passes the screen bottom. Falling
 * integrates velocity and gravity down to groundY. Per-state time lives in timers, indexed by the
 * STATE_ constants, and the actor changes shared LevelScreen fields (phase, demoMode, gripped).
 */
public final class Runner {
    public static final int ID_RUN_LEFT = 0;
    public static final int ID_WALK_LEFT = 1;
    public static final int ID_STAND_LEFT = 2;
    public static final int ID_STAND_RIGHT = 3;
    public static final int ID_WALK_RIGHT = 4;
    public static final int ID_RUN_RIGHT = 5;
    public static final int ID_SHOOT_LEFT = 6;
    public static final int ID_SHOOT_RIGHT = 7;
    public static final int ID_SWIM_FLOAT = 8;
    public static final int ID_DEATH_ANIM = 9;
    public static final int ID_SWIM_ANIM_LEFT = 10;
    public static final int ID_SWIM_ANIM_RIGHT = 11;
    public static final int ID_SWIM_ANIM_DEAD = 12;
      protected static final int TYPE_RUNNER = 0;
      protected static final int TYPE_SWIMMER = 2;
      protected static final int TYPE_GUN_DOLL = 1;
      protected static final int TYPE_BOT = 3;
    protected static final int STATE_INIT = -2;
      protected static final int STATE_IDLE = -1;
      protected static final int STATE_DEFAULT = 0;
      protected static final int STATE_RUNNING_L = 1;
      protected static final int STATE_RUNNING_R = 2;
      protected static final int STATE_DYING = 3;
      protected static final int STATE_FIRING = 4;
      protected static final int STATE_FALLING = 5;
      protected static final int STATE_DEAD = 6;

    public Sprite[] frames;
    private int maxTime;
    public int behavior;
    int velocity;
    public int facing;
    int gravity;
    int frameIndex;
    int fallDistance;
    public boolean returning;
    public boolean introStarted;
    public boolean readyToTurn;

    public boolean retreating;

    public boolean showsGround;
      public boolean canAttack;
      public boolean carrying;

    public int animation;

    public int nextAnimation;

    public int[] timers;

    public int hitWidth;

    public int hitHeight;

    public int x;

    public int y;

    public int hitX;

    public int hitY;

    public int groundY;

    public int width;

    public int height;

    public Point anchor;

    public Point markerOffset;

    public int waitTimer;

    public int duration;

    public int[][] shotPositions;

    public int[] gaugeState;

    public int[] pendingGaugeState;

    public int spawned;
    public int spawnCount;

    public Sprite[] shotSprites;

    public Sprite projectileSprite;

    public int projectileX;

    public int projectileY;

    public int limit;
    public int interval;
    public int hitsTaken;

    public int gaugeTimer;

    private int dropSpeed;

    public int stepX;
    public int stepY;
    public int rangeLeft;
    public int rangeTop;
    public int rangeRight;
    public int rangeBottom;

    public Runner(int startX, int startY, int type, int maxSpawns, int animType,
                  int moveDuration, int spawnRate) {
        behavior = type;
        retreating = false;
        introStarted = false;
        readyToTurn = false;
        returning = false;
        timers = new int[7];
        duration = moveDuration;
        waitTimer = 0;
        maxTime = spawnRate;
        spawned = 0;
        facing = -2;
        velocity = 30;
        gravity = 10;
        frames = new Sprite[13];
        if (animType == 1) {
            dropSpeed = 28;
        } else if (animType == 0) {
            dropSpeed = 14;

            if (dropSpeed < 8) {
                dropSpeed = 8;
            }
        }

        if ((type != TYPE_RUNNER) && (type != TYPE_SWIMMER)) {
            projectileSprite = AnimationCache.getAnimation(131149);
            projectileX = LevelScreen.getDoubleColumnWidth(2);
            projectileY = startY - (projectileSprite.getHeight() / 3);
            showsGround = false;
        } else {
            showsGround = true;
        }

        hitsTaken = 0;

        frames[ID_RUN_LEFT] = AnimationCache.getAnimation(131193);
        frames[ID_WALK_LEFT] = AnimationCache.getAnimation(131133);
        frames[ID_STAND_LEFT] = AnimationCache.getAnimation(131144);
        frames[ID_STAND_RIGHT] = AnimationCache.getAnimation(131143);
        frames[ID_WALK_RIGHT] = AnimationCache.getAnimation(131192);
        frames[ID_RUN_RIGHT] = AnimationCache.getAnimation(131196);

        if (showsGround) {
            frames[ID_SHOOT_RIGHT] = AnimationCache.getAnimation(131226);
            frames[ID_SHOOT_LEFT] = AnimationCache.getAnimation(131227);
        } else {
            frames[ID_SHOOT_RIGHT] = AnimationCache.getAnimation(131150);
            frames[ID_SHOOT_LEFT] = AnimationCache.getAnimation(131195);
        }

        frames[ID_SWIM_FLOAT] = AnimationCache.getAnimation(131145);
        frames[ID_DEATH_ANIM] = AnimationCache.getAnimation(131225);
        frames[ID_SWIM_ANIM_LEFT] = AnimationCache.getAnimation(131147);
        frames[ID_SWIM_ANIM_DEAD] = AnimationCache.getAnimation(131146);
        frames[ID_SWIM_ANIM_RIGHT] = AnimationCache.getAnimation(131194);
        shotSprites = new Sprite[2];
        shotSprites[0] = AnimationCache.getAnimation(131148);
        shotSprites[1] = AnimationCache.getAnimation(131161);
        canAttack = false;
        carrying = false;
        limit = maxSpawns;
        shotPositions = new int[1][2];
        gaugeState = new int[1];
        pendingGaugeState = new int[1];

        for (int i1 = 0; i1 < 1; i1++) {
            gaugeState[i1] = -1;
            pendingGaugeState[i1] = gaugeState[i1];
        }

        spawnCount = 0;
        spawned = 0;
        interval = 30;
        frames[ID_RUN_LEFT].setFrame(0);
        frames[ID_SWIM_FLOAT].setFrame(3);
        anchor = frames[ID_RUN_LEFT].getFrame(0);
        hitX = anchor.x;
        hitY = anchor.y;
        hitWidth = anchor.width;
        hitHeight = anchor.height;
        markerOffset = frames[ID_SWIM_FLOAT].getFrame(0);
        frames[ID_SWIM_FLOAT].setFrame(0);
        width = frames[ID_STAND_LEFT].getWidth();
        height = frames[ID_STAND_LEFT].getHeight();

        if (Config.runnerStartSides[LevelScreen.stageIndex] == 0) {
            x = startX
                         + ((LevelScreen.screenSizes[1] - width) >> 1);
            y = startY
                         + (LevelScreen.screenSizes[0] >> 1) - height;

            if (type == TYPE_RUNNER) {
                animation = STATE_RUNNING_R;
            } else {
                animation = STATE_DEFAULT;
            }
        } else if (Config.runnerStartSides[LevelScreen.stageIndex] == 1) {
            x = LevelScreen.screenWidth - width;
            y = startY
                         + (LevelScreen.screenSizes[0] >> 1) - height;

            if (type == TYPE_RUNNER) {
                animation = STATE_RUNNING_L;
            } else {
                animation = STATE_DEFAULT;
            }
        } else {
            x = (LevelScreen.screenWidth - width)
                         >> 1;
            y = startY
                         + (LevelScreen.screenSizes[0] >> 1) - height;

            if (type == TYPE_RUNNER) {
                animation = STATE_RUNNING_R;
            } else {
                animation = STATE_DEFAULT;
            }
        }

        nextAnimation = animation;
        groundY = y;

        gaugeTimer = 0;
    }

    public final void update(int deltaTime) {
        if (animation != nextAnimation) {
            animation = nextAnimation;
        }

        switch (animation) {
        case STATE_DEFAULT:
            if (facing == STATE_IDLE) {
                frames[ID_RUN_LEFT].update(deltaTime);
            } else {
                frames[ID_WALK_LEFT].update(deltaTime);
            }

            break;

        case STATE_RUNNING_L:
            facing = STATE_IDLE;
            timers[STATE_RUNNING_L] += deltaTime;

            if (carrying) {
                frames[ID_STAND_LEFT].update(deltaTime);
            } else {
                frames[ID_WALK_RIGHT].update(deltaTime);
            }

            x += -1 * (deltaTime << 3 >> 7);
            interval = 30;

            if ((x) < 0) {
                nextAnimation = STATE_RUNNING_R;
            }

            break;

        case STATE_RUNNING_R:
            facing = STATE_RUNNING_L;
            timers[STATE_RUNNING_R] += deltaTime;

            if (carrying) {
                frames[ID_STAND_RIGHT].update(deltaTime);
            } else {
                frames[ID_RUN_RIGHT].update(deltaTime);
            }

            x += 1 * (deltaTime << 3 >> 7);
            interval = 30;

            if (((x + anchor.width) > LevelScreen.screenWidth)) {
                nextAnimation = STATE_RUNNING_L;
            }

            break;

        case STATE_DYING:
            timers[STATE_DYING] += deltaTime;

            if (facing == STATE_IDLE) {
                frames[ID_SHOOT_LEFT].update(deltaTime);
            } else {
                frames[ID_SHOOT_RIGHT].update(deltaTime);
            }

            if (timers[STATE_DYING] >= maxTime) {
                timers[STATE_DYING] = 0;

                if (facing == STATE_IDLE) {
                    nextAnimation = STATE_RUNNING_L;
                } else {
                    nextAnimation = STATE_RUNNING_R;
                }

                carrying = true;

                if (spawnCount >= 1) {
                    spawnCount = 0;
                }
            }

            break;

        case STATE_FIRING:
            if (limit > 0) {
                if (spawned < limit) {
                    interval += deltaTime;

                    if (interval >= 30) {
                        timers[STATE_FIRING] += deltaTime;

                        frames[ID_SWIM_FLOAT].update(deltaTime);

                        if (timers[STATE_FIRING] > frames[ID_SWIM_FLOAT]
                                .getDuration()) {
                            pendingGaugeState[spawnCount] = 0;
                            hitsTaken += 1;
                            shotPositions[spawnCount][0] = (x
                                                   + markerOffset.x);
                            shotPositions[spawnCount][1] = (y
                                                   + markerOffset.y);
                            spawnCount += 1;
                            spawned += 1;
                            timers[STATE_FIRING] = 0;

                            if (facing == STATE_IDLE) {
                                nextAnimation = STATE_RUNNING_L;
                            } else {
                                nextAnimation = STATE_RUNNING_R;
                            }

                            interval = 0;

                            if (spawned >= limit) {
                                carrying = false;
                            }
                        }
                    }
                }
            }

            break;

        case STATE_FALLING:
            velocity += -gravity * deltaTime >> 7;

            y += -1 * (velocity * deltaTime) >> 7;

            fallDistance += Math.abs(-1 * (velocity * deltaTime) >> 7);
            frameIndex = ((fallDistance << 3) / 60);

            if (frameIndex > (frames[ID_DEATH_ANIM].getFrameCount() - 1)) {
                frameIndex = frames[ID_DEATH_ANIM].getFrameCount() - 1;
            }

            if (y > groundY) {
                y = groundY;
                velocity = 30;
                fallDistance = 0;
                if(!LevelScreen.demoMode)
            	LevelScreen.demoMode = true;
                if (facing == STATE_IDLE) {
                    frames[ID_DEATH_ANIM].setFrame(0);
                } else {
                    frames[ID_SWIM_ANIM_LEFT].setFrame(0);
                }

                canAttack = true;

                if (retreating) {
                    nextAnimation = STATE_DEFAULT;
                } else if (facing == STATE_IDLE) {
                    nextAnimation = STATE_RUNNING_L;
                } else {
                    nextAnimation = STATE_RUNNING_R;
                }

                LevelScreen.phase += 1;
                timers[STATE_FALLING] = 0;
            }

            if (facing == STATE_IDLE) {
                frames[ID_DEATH_ANIM].setFrame(frameIndex);
            } else {
                frames[ID_SWIM_ANIM_LEFT].setFrame(frameIndex);
            }

            break;

        case STATE_DEAD:
            timers[STATE_DEAD] += deltaTime;

            if (facing == STATE_IDLE) {
                frames[11].update(deltaTime);
            } else {
                frames[ID_SWIM_ANIM_DEAD].update(deltaTime);
            }

            if (timers[STATE_DEAD] >= duration) {
                if (facing == STATE_IDLE) {
                    nextAnimation = STATE_RUNNING_L;
                } else {
                    nextAnimation = STATE_RUNNING_R;
                }

                LevelScreen.gripped = false;
                LevelScreen.setAnchor(LevelScreen.screenWidth,
                               LevelScreen.screenHeight);
                timers[STATE_DEAD] = 0;
            }

            break;
        }
        for (int i1 = 0; i1 < 1; i1++) {
            if (gaugeState[i1] != pendingGaugeState[i1]) {
                gaugeState[i1] = pendingGaugeState[i1];
            }

            if (isShotVisible(i1)) {
                shotPositions[i1][1] += dropSpeed * deltaTime >> 7;
                shotSprites[0].update(deltaTime);

                if (shotPositions[i1][1] > LevelScreen.screenHeight) {
                    pendingGaugeState[i1] = -1;
                    spawned = 0;
                }
            } else if (gaugeState[i1] == 1) {
                gaugeTimer += deltaTime;
                shotSprites[1].update(deltaTime);

                if (gaugeTimer >= shotSprites[1].getDuration()) {
                    pendingGaugeState[i1] = -1;
                    spawned = 0;
                    gaugeTimer = 0;
                }
            }
        }
    }
      public final boolean isShotVisible(int shot) {
        if (gaugeState[shot] == 0) {
            return true;
        }

        return false;
    }

}
