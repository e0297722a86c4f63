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
    public int kind;
    int velocity;
    public int facing;
    int gravity;
    int frameIndex;
    int fallDistance;
    public boolean idle;
    public boolean hidden;
    public boolean flag;

    public boolean dying;

    public boolean isStatic;
      public boolean aiming;
      public boolean landed;

    public int state;

    public int nextState;

    public int[] timers;

    public int boundX;

    public int boundY;

    public int boundWidth;

    public int boundHeight;

    public int anchorX;

    public int anchorY;

    public int groundY;

    public int width;

    public int height;

    public Point anchor;

    public Point markerOffset;

    public int hits;

    public int duration;

    public int[][] trail;

    public int[] gaugeState;

    public int[] pendingGaugeState;

    public int spawned;
    public int spawnCount;

    public Sprite[] gaugeSprites;

    public Sprite banner;

    public int tickSpeed;

    public int bannerX;

    public int limit;
    public int interval;
    public int totalCount;

    public int gaugeTimer;

    private int dropSpeed;

    public Runner(int startX, int startY, int type, int maxSpawns, int animType,
                  int moveDuration, int spawnRate) {
        kind = type;
        dying = false;
        hidden = false;
        flag = false;
        idle = false;
        nextState = state;
        timers = new int[7];
        duration = moveDuration;
        hits = 0;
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
            banner = AnimationCache.getAnimation(131149);
            tickSpeed = LevelScreen.tileWidth(2);
            bannerX = startY - (banner.getHeight() / 3);
            isStatic = false;
        } else {
            isStatic = true;
        }

        totalCount = 0;

        frames[ID_RUN_LEFT] = AnimationCache.getAnimation(131193);
        frames[ID_WALK_LEFT] = AnimationCache.getAnimation(131133);
        frames[ID_STAND_LEFT] = AnimationCache.getAnimation(131144);
        frames[ID_STAND_RIGHT] = AnimationCache.getAnimation(131143);
        frames[ID_WALK_RIGHT] = AnimationCache.getAnimation(131192);
        frames[ID_RUN_RIGHT] = AnimationCache.getAnimation(131196);

        if (isStatic) {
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
        gaugeSprites = new Sprite[2];
        gaugeSprites[0] = AnimationCache.getAnimation(131148);
        gaugeSprites[1] = AnimationCache.getAnimation(131161);
        aiming = false;
        landed = false;
        limit = maxSpawns;
        trail = new int[1][2];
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
        anchor = frames[ID_RUN_LEFT].pointAt(0);
        anchorX = anchor.x;
        anchorY = anchor.y;
        boundX = anchor.w;
        boundY = anchor.h;
        markerOffset = frames[ID_SWIM_FLOAT].pointAt(0);
        frames[ID_SWIM_FLOAT].setFrame(0);
        width = frames[ID_STAND_LEFT].getWidth();
        height = frames[ID_STAND_LEFT].getHeight();

        if (Config.settings[LevelScreen.settingIndex] == 0) {
            boundWidth = startX
                         + ((LevelScreen.screenSizes[1] - width) >> 1);
            boundHeight = startY
                         + (LevelScreen.screenSizes[0] >> 1) - height;

            if (type == TYPE_RUNNER) {
                state = STATE_RUNNING_R;
            } else {
                state = STATE_DEFAULT;
            }
        } else if (Config.settings[LevelScreen.settingIndex] == 1) {
            boundWidth = LevelScreen.screenWidth - width;
            boundHeight = startY
                         + (LevelScreen.screenSizes[0] >> 1) - height;

            if (type == TYPE_RUNNER) {
                state = STATE_RUNNING_L;
            } else {
                state = STATE_DEFAULT;
            }
        } else {
            boundWidth = (LevelScreen.screenWidth - width)
                         >> 1;
            boundHeight = startY
                         + (LevelScreen.screenSizes[0] >> 1) - height;

            if (type == TYPE_RUNNER) {
                state = STATE_RUNNING_R;
            } else {
                state = STATE_DEFAULT;
            }
        }

        groundY = boundHeight;

        gaugeTimer = 0;
    }

    public final void update(int deltaTime) {
        if (state != nextState) {
            state = nextState;
        }

        switch (state) {
        case STATE_DEFAULT:
            if (facing == STATE_IDLE) {
                frames[ID_RUN_LEFT].advance(deltaTime);
            } else {
                frames[ID_WALK_LEFT].advance(deltaTime);
            }

            break;

        case STATE_RUNNING_L:
            facing = STATE_IDLE;
            timers[STATE_RUNNING_L] += deltaTime;

            if (landed) {
                frames[ID_STAND_LEFT].advance(deltaTime);
            } else {
                frames[ID_WALK_RIGHT].advance(deltaTime);
            }

            boundWidth += -1 * (deltaTime << 3 >> 7);
            interval = 30;

            if ((boundWidth) < 0) {
                nextState = STATE_RUNNING_R;
            }

            break;

        case STATE_RUNNING_R:
            facing = STATE_RUNNING_L;
            timers[STATE_RUNNING_R] += deltaTime;

            if (landed) {
                frames[ID_STAND_RIGHT].advance(deltaTime);
            } else {
                frames[ID_RUN_RIGHT].advance(deltaTime);
            }

            boundWidth += 1 * (deltaTime << 3 >> 7);
            interval = 30;

            if (((boundWidth + anchor.w) > LevelScreen.screenWidth)) {
                nextState = STATE_RUNNING_L;
            }

            break;

        case STATE_DYING:
            timers[STATE_DYING] += deltaTime;

            if (facing == STATE_IDLE) {
                frames[ID_SHOOT_LEFT].advance(deltaTime);
            } else {
                frames[ID_SHOOT_RIGHT].advance(deltaTime);
            }

            if (timers[STATE_DYING] >= maxTime) {
                timers[STATE_DYING] = 0;

                if (facing == STATE_IDLE) {
                    nextState = STATE_RUNNING_L;
                } else {
                    nextState = STATE_RUNNING_R;
                }

                landed = true;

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

                        frames[ID_SWIM_FLOAT].advance(deltaTime);

                        if (timers[STATE_FIRING] > frames[ID_SWIM_FLOAT]
                                .getDuration()) {
                            pendingGaugeState[spawnCount] = 0;
                            totalCount += 1;
                            trail[spawnCount][0] = (boundWidth
                                                   + markerOffset.x);
                            trail[spawnCount][1] = (boundHeight
                                                   + markerOffset.y);
                            spawnCount += 1;
                            spawned += 1;
                            timers[STATE_FIRING] = 0;

                            if (facing == STATE_IDLE) {
                                nextState = STATE_RUNNING_L;
                            } else {
                                nextState = STATE_RUNNING_R;
                            }

                            interval = 0;

                            if (spawned >= limit) {
                                landed = false;
                            }
                        }
                    }
                }
            }

            break;

        case STATE_FALLING:
            velocity += -gravity * deltaTime >> 7;

            boundHeight += -1 * (velocity * deltaTime) >> 7;

            fallDistance += Math.abs(-1 * (velocity * deltaTime) >> 7);
            frameIndex = ((fallDistance << 3) / 60);

            if (frameIndex > (frames[ID_DEATH_ANIM].getFrameCount() - 1)) {
                frameIndex = frames[ID_DEATH_ANIM].getFrameCount() - 1;
            }

            if (boundHeight > groundY) {
                boundHeight = groundY;
                velocity = 30;
                fallDistance = 0;
                if(!LevelScreen.demoMode)
            	LevelScreen.demoMode = true;
                if (facing == STATE_IDLE) {
                    frames[ID_DEATH_ANIM].setFrame(0);
                } else {
                    frames[ID_SWIM_ANIM_LEFT].setFrame(0);
                }

                aiming = true;

                if (dying) {
                    nextState = STATE_DEFAULT;
                } else if (facing == STATE_IDLE) {
                    nextState = STATE_RUNNING_L;
                } else {
                    nextState = STATE_RUNNING_R;
                }

                LevelScreen.killCount += 1;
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
                frames[11].advance(deltaTime);
            } else {
                frames[ID_SWIM_ANIM_DEAD].advance(deltaTime);
            }

            if (timers[STATE_DEAD] >= duration) {
                if (facing == STATE_IDLE) {
                    nextState = STATE_RUNNING_L;
                } else {
                    nextState = STATE_RUNNING_R;
                }

                LevelScreen.flag = false;
                LevelScreen.setCursor(LevelScreen.screenWidth,
                               LevelScreen.screenHeight);
                timers[STATE_DEAD] = 0;
            }

            break;
        }
        int i2 = deltaTime;

        for (int i1 = 0; i1 < 1; i1++) {
            if (gaugeState[i1] != pendingGaugeState[i1]) {
                gaugeState[i1] = pendingGaugeState[i1];
            }

            if (isIdleAt(i1)) {
                trail[i1][1] += 1 * (dropSpeed * i2 >> 7);
                gaugeSprites[0].advance(i2);

                if (trail[i1][1] > LevelScreen.screenHeight) {
                    pendingGaugeState[i1] = -1;
                    spawned = 0;
                }
            } else if (gaugeState[i1] == 1) {
                gaugeTimer += i2;
                gaugeSprites[1].advance(i2);

                if (gaugeTimer >= gaugeSprites[1].getDuration()) {
                    pendingGaugeState[i1] = -1;
                    spawned = 0;
                    gaugeTimer = 0;
                }
            }
        }
    }
      public final boolean isIdleAt(int object) {
        if (gaugeState[object] == 0) {
            return true;
        }

        return false;
    }

}
