/*
 * Loads game resources in six steps, one step per update call, and paints a progress bar while it
 * works; after that it hands ticks, painting and input to a Scene. update() has three phases. The
 * first call sets up the step counter. While loading is set, each call runs one switch case and
 * then advances step. Once loaded is set, each call swaps pendingScene into activeScene and
 * forwards the tick. The first half of the bar reflects step/stepCount and the second half
 * reflects the scene's status. Loaded labels and sprites are shared through static fields on Menu
 * and GameScreen, and showScene re-reads the map for a new level.
 */
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCiGloo extends BaseScreen {
    /**
     * Set from the first update until the tick after the last step runs; pointer and key input are
     * dropped while it is set.
     */
    private boolean loading;

    /**
     * Set once all steps have run; no shown code clears it, so loading never restarts.
     */
    private boolean loaded;

    /**
     * Makes loadMap parse the data only once; showScene clears it to force a re-read.
     */
    private boolean mapLoaded;

    /**
     * Scene status that drives the second half of the progress bar. Once it holds -1 it stays
     * there, because update stops copying the status, and paint then draws the scene itself.
     */
    private int progressValue;

    /**
     * Index of the next loading case to run; it goes from 0 up to stepCount.
     */
    private int step;
     
    /**
     * Fixed at 6 by the first update, which matches cases 0 to 5 of the switch.
     */
    private int stepCount;


    /**
     * Receives updates, painting, and pointer and key events once loading is done.
     */
    private Scene activeScene;

    /**
     * Target scene; it becomes activeScene at the start of the next loaded update.
     */
    private Scene pendingScene;

    /**
     * Built in step 3 and handed to pendingScene when loading ends; showScene closes it.
     */
    private Scene loadingScene;

    private TextLabel titleLabel;

    private TextLabel subtitleLabel;
    private TextLabel hintLabel;

    /**
     * Computed on the first bar draw and reused afterwards; a zero barHeight means not yet
     * computed.
     */
    private static int barY;

    private static int barHeight;

    public DCiGloo() {
    }

    /**
     * Called once per frame with the elapsed time. Only one loading step runs per call, so each
     * step is spread over a frame and paint can show progress in between.
     */
    public final void update(int deltaTime) {
    	if (loaded) {
            // The swap happens before the tick, so a newly assigned scene gets its first update in
            // the same frame.
            if (pendingScene != activeScene) {
                activeScene = pendingScene;
            }
            
            if (activeScene != null) {
            	activeScene.update(deltaTime);
                // A status of -1 latches progressValue, which hands painting over to the scene for
                // good.
                if (progressValue != -1) {
                    progressValue = activeScene.getStatus();
                }
            }
        } else if (loading) {
            if (step < stepCount) {
                switch (step) {
                    case 0:
                    	// Step 0 creates the shared loading and icon sprites on GameScreen, then
                    	// initialises Assets for the later loadSurface calls.
                    	GameScreen.loadingSprite = AnimationCache.createAnimation(131124);
                        GameScreen.iconSprites = new Sprite[2];
                        GameScreen.iconSprites[0] = AnimationCache.createAnimation(131163);
                        GameScreen.iconSprites[1] = AnimationCache.createAnimation(131162);
                        Assets.init();
                        break;

                    case 1:
                        // Step 1 builds three labels. Each label gets its text data only when its
                        // bitmap surface loaded; otherwise it gets a device font. An IOException
                        // skips every statement after the throw, including the Menu assignments.
                        try {
                            Surface backdrop = null;
                            Surface titleSurface = null;
                            Surface subtitleSurface = null;

                            Font font1 = null;
                            Font font2 = null;
                            Font font3 = null;

                            backdrop = Assets.loadSurface(131076);
                            titleSurface = Assets.loadSurface(131075);
                            subtitleSurface = Assets.loadSurface(131074);

                            // fall back to device fonts where no bitmap font is available
                            if (backdrop == null) {
                                font1 = Font.getFont(Font.FACE_MONOSPACE,
                                                     Font.STYLE_PLAIN, Font.SIZE_SMALL);
                            }

                            if (titleSurface == null) {
                                font2 = Font.getFont(Font.FACE_MONOSPACE,
                                                     Font.STYLE_BOLD, Font.SIZE_SMALL);
                            }

                            if (subtitleSurface == null) {
                                font3 = Font.getFont(Font.FACE_MONOSPACE,
                                                     Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                            }

                            // The title label has white text, with -1 as its last argument; the
                            // other two use 0x000000.
                            titleLabel = new TextLabel(backdrop,
                                                       (backdrop != null)
                                                       ? Game.readData(65539)
                                                       : null, font1, 0xffffff,
                                                       -1);

                            subtitleLabel = new TextLabel(titleSurface,
                                                          (titleSurface != null)
                                                          ? Game.readData(65538)
                                                          : null, font2, 0xffffff,
                                                          0x00000);

                            hintLabel = new TextLabel(subtitleSurface,
                                                      (subtitleSurface != null)
                                                      ? Game.readData(65537)
                                                      : null, font3, 0xffff00,
                                                      0x00000);

                            // Menu reads these labels from static fields, so they must be set
                            // before any menu is shown.
                            Menu.titleLabel = titleLabel;
                            Menu.subtitleLabel = subtitleLabel;
                            Menu.hintLabel = hintLabel;
                            Game.showLabel(subtitleLabel);
                        } catch (IOException e) {
                        }

                        break;

                    case 2:

                        // Step 2 measures the side sprite sets. It places each animation in turn
                        // and keeps the largest size plus 2. For example, heights of 10 and 14
                        // give leftHeight 16.
                        final Sprite sprite1 = new Sprite(new int[] {
                                                              131083, 131085, 131084
                                                          });

                        final Sprite sprite2 = new Sprite(new int[] {
                                                              131086, 131088, 131087
                                                          });
                        Sprite s = sprite1;
                        Menu.leftSprites = s;
                        Menu.rightSprites = sprite2;
                        Menu.leftHeight = 0;

                        for (int i1 = 0; i1 < s.getAnimationCount(); i1++) {
                            s.place(i1, -1, true);
                            Menu.leftHeight = Math.max(Menu.leftHeight, s.getHeight() + 2);
                        }

                        Menu.rightHeight = 0;

                        for (int i2 = 0; i2 < sprite2.getAnimationCount(); i2++) {
                            sprite2.place(i2, -1, true);
                            Menu.rightHeight = Math.max(Menu.rightHeight,
                                                        sprite2.getHeight() + 2);
                        }

                        final Sprite sprite3 = new Sprite(new int[] {
                                                              131089, 131090
                                                          });

                        final Sprite sprite4 = new Sprite(new int[] {
                                                              131091, 131092
                                                          });
                        Sprite c = sprite3;
                        Menu.topHeight = 0;
                        Menu.bottomWidth = 0;

                        // topHeight and bottomWidth are both taken from getWidth()+2 of each
                        // placed animation.
                        for (int i3 = 0; i3 < c.getAnimationCount(); i3++) {
                            c.place(i3, -1, true);
                            Menu.topHeight = Math.max(Menu.topHeight, c.getWidth() + 2);
                        }

                        for (int i4 = 0; i4 < sprite4.getAnimationCount(); i4++) {
                            sprite4.place(i4, -1, true);
                            Menu.bottomWidth = Math.max(Menu.bottomWidth, sprite4.getWidth()
                                                        + 2);
                        }

                        Menu.topSprites = c;
                        Menu.bottomSprites = sprite4;

                        break;

                    case 3:

                        // Step 3 creates the game screen, passing it the hint and subtitle labels
                        // from step 1, and wraps it in the scene shown after loading.
                        final GameScreen gameScreen = new GameScreen(this, hintLabel,
                                                        subtitleLabel);

                        loadingScene = new Scene(65536, gameScreen);
                        break;

                    case 4:
                        // Step 4 parses the map; mapLoaded keeps a later showScene from parsing it
                        // twice.
                        loadMap();
                        break;

                    case 5:

                        // The loop condition calls countItems on every pass, so the number of
                        // unloadNext calls depends on what countItems returns after each unload.
                        for (int i5 = 0; i5 < Assets.countItems(); i5++) {
                            Assets.unloadNext();
                        }

                        break;
                }

                // step is advanced after the case runs, so the progress bar counts finished steps.
                step++;
            } else {
                // Runs on the tick after the last step. It switches to the loaded phase, queues
                // loadingScene for the next update and raises the splash flag.
                loaded = true;
                loading = false;
                pendingScene = loadingScene;
                startLoading();
            }
        } else {
            // The very first call only initialises the counters; no step runs on this tick.
            stepCount = 6;
            step = 0;
            loading = true;
        }
    }

    /**
     * Reads the entry count, then one record per pass: type byte, id short, animated flag, surface
     * id short, transform byte. The index advances by 11 each pass, so a count of 33 gives 3
     * passes and 34 gives 4. An EOFException ends the loop early, and the map is still marked
     * loaded.
     */
    private void loadMap() {
        if (mapLoaded) {
            return;
        }

        DataReader io = Game.readData(0x24000A);

        int entryCount = io.readCount();

        try {
            // each entry advances the offset by 11
            for (int index = 0; index < entryCount; index += 11) {
                int type = io.readByte();
                int id = io.readShort();
                boolean animated = (io.readByte() == 1);
                int surfaceId = io.readShort();
                int transform = io.readByte();
                Surface surface = null;

                // A surface id of -1 means the sprite has no image. Animated entries go through
                // Assets; the others build a Surface directly.
                if (surfaceId != -1) {
                    if (animated) {
                        surface = Assets.loadSurface(surfaceId);
                    } else {
                        surface = new Surface(surfaceId);
                    }
                }

                Image image = null;

                if (surface != null) {
                    image = surface.image;
                }

                Game.addSprite(type, id, image, transform);
            }
        } catch (EOFException e) {
        }

        mapLoaded = true;
    }

    /**
     * Binds the shared Game surface to this frame's Graphics before any drawing.
     */
    public final void paint(Graphics g) {
        Game.getGraphics().bind(g);

        int progressPercent;

        if (loading) {
            // Loading fills 0 to 50 percent; for example, step 3 of 6 gives 50*3/6 = 25.
            progressPercent = 50 * step / stepCount;
            drawProgressBar(progressPercent);
        } else if (activeScene != null) {
            if (progressValue != -1) {
                // The scene status fills the second half; a progressValue of 60 gives 50 + 30 =
                // 80.
                progressPercent = 50 + (progressValue >> 1);
                drawProgressBar(progressPercent);
            } else {
            	activeScene.paint(g);
            }
        }
    }

    /**
     * Touches are ignored during loading and are passed to the scene afterwards.
     */
    public final void pointerPressed(int x, int y) {
        if (loading) {
            return;
        }

        if (activeScene != null) {
        	activeScene.pointerPressed(x, y);
        }
    }

    public final void keyPressed(int keyCode) {
        if (loading) {
            return;
        }

        if (activeScene != null) {
            // Key code 1 pauses the scene and 5 resumes it; other codes are ignored.
            if (keyCode == 1) {
            	activeScene.pause();
            } else if (keyCode == 5) {
            	activeScene.resume();
            }
        }
    }

    /**
     * Builds three rows of one string each, from text ids 32, 33 and 34.
     */
    public final String[][] getHelpText() {
        final String[][] lines = new String[][] {
                                     {
                                         Game.getText(32)
                                     },
                                     {
                                         Game.getText(33)
                                     },
                                     {
                                         Game.getText(34)
                                     }
                                 };

        return lines;
    }

    private void startLoading() {
        Game.splashPending = true;
    }

    /**
     * The locale index is passed straight to showScene as a level number.
     */
    public final void setLocale(int index) {
        showScene(index);
    }

    /**
     * loadingScene is closed only after loading finished, when it has been built. Clearing
     * mapLoaded makes loadMap re-read the level's data.
     */
    public final void showScene(int level) {
        if (loaded) {
        	loadingScene.close();
        }

        Game.setLevel(level);
        mapLoaded = false;
        loadMap();
    }

    /**
     * Clears the whole screen to white, then draws a black outline with a filled bar inset by 2
     * pixels.
     */
    private static void drawProgressBar(int percent) {
        final Surface p = Game.getGraphics();

        p.setRegion(0, Game.getScreenWidth(), Game.getScreenHeight());
        p.setColor(0xffffff);
        p.fillRect(0, 0, Game.getScreenWidth(), Game.getScreenHeight());

        if (barHeight == 0) {
            // The bar height is 8/208 of the screen height, at least 5. A 208-pixel screen gives
            // 8. A 100-pixel screen gives 800/208 = 3, which is raised to 5, and barY is then
            // (100-5)>>1 = 47.
            barHeight = (Game.getScreenHeight() << 3) / 208;

            if (barHeight < 5) {
                barHeight = 5;
            }

            barY = (Game.getScreenHeight() - barHeight) >> 1;
        }

        // The bar is half the screen width and centred. A 176-pixel screen gives a width of 88 and
        // barX 44, and 50 percent fills (88-4)*50/100 = 42 pixels.
        int barWidth = Game.getScreenWidth() * 88 / 176;
        int barX = (Game.getScreenWidth() - barWidth) >> 1;
        int fill = (barWidth - 4) * percent / 100;

        p.setColor(0x000000);
        p.drawRect(barX, barY, barWidth - 1, barHeight - 1);
        p.fillRect(barX + 2, barY + 2, fill, barHeight - 4);
    }
}
