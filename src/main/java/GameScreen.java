/*
 * Runs a menu-driven game shell: it updates, draws and routes keys for whichever numbered screen
 * is active, builds menu contents on request, loads and unloads assets in numbered steps, and
 * stores progress and settings in records. One integer screen index picks the branch in handleKey,
 * paint, handleCheatInput and updateMusic, so a screen added to one of these switches usually
 * needs matching cases in the others. Progress is kept in public static fields that other classes
 * share. The constructor fills them from the "gamedata" record, and saveGameData writes them back
 * in the same field order. The animated background reads spriteSheet and sceneOffsets, so
 * loadStage(0, 2) has to run before advanceScene or drawScene is reached.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    /**
     * Receives locale changes, both from the saved settings read in the constructor and from menu
     * commands 31 and 35.
     */
    private DCiGloo display;
    /**
     * Level scene for screen 28: it is updated, painted and given keys there, and handleKey turns
     * its update status into a transition value.
     */
    private LevelScreen scene;

    /**
     * Sprite shown centered on screen 20 and updated on screens 20, 37 and 38. loadStage(4, 0)
     * creates it and unloadStage(4) releases it and sets it to null.
     */
    private Sprite sprite;
    /**
     * Sprite for screen 21, created by loadStage(4, 2). It is released only if present, because
     * unloadStage(4) checks it for null.
     */
    private Sprite overlaySprite;

    /**
     * Set by the confirm key on screens 20 and 21, so the next handleKey on those screens returns
     * -2. Only the branch for screens 20, 37 and 38 clears it again.
     */
    private boolean keyBlocked;

    /**
     * Menu passed to the latest enterScreen. Its selectedIndex is read by handleKey for screen 15,
     * by handleCommand and by the locale picker on screen 8.
     */
    private Menu menu;

    /**
     * Set by resetInput. The first handleKey afterwards returns 8 at once on screen 28; on other
     * screens it calls updateMusic a second time before continuing.
     */
    private boolean resetPending;
    /**
     * Music id that updateMusic last asked for, where -1 means none. A track is started only when
     * the wanted id differs from this value.
     */
    private int lastMusicId = -1;
    /**
     * True after a link page closed with status 1, which handleKey gives when openUrl succeeded.
     * While it stays set, music is left alone on screen 24 and on the screen entered from it.
     */
    private boolean pendingLink;
    /**
     * Third value of the "settings" record. On screen 0 it enables item 7 and disables item 1, or
     * the other way round when false.
     */
    private boolean adsDisabled;
    /**
     * Screen index passed as fromIndex to the latest enterScreen. updateMusic compares it with 24.
     */
    private int lastKey;

    /**
     * Selected locale index, saved as the first byte of "settings". It stays -1 until a locale is
     * known, and queryFlag(40) reports exactly that case.
     */
    private int stageIndex = -1;

    /**
     * Key characters that must be the last ones typed, in this order, on screen 0 to set
     * cheatUnlocked.
     */
    private static final int[] cheatCode = new int[]{'7', '3', '6', '4', '8', '4', '6'};
    /**
     * Once true, saveGameData returns without writing, and two extra key characters on screen 0
     * change Config flags.
     */
    private boolean cheatUnlocked;
    /**
     * Ring buffer holding the last cheatCode.length key characters. It is allocated on the first
     * key that reaches the check.
     */
    private int[] codeHistory;
    /**
     * Number of key characters recorded so far. Taken modulo cheatCode.length, it gives the ring
     * slot to write next.
     */
    private int codeIndex;

    /**
     * Popup built when the cheat code matches. paintWithMenu draws it only on screen 0, and
     * handleKey clears it when popupTimer runs out.
     */
    private Menu popupMenu;

    /**
     * Milliseconds left before the cheat popup is dropped. handleKey subtracts each frame's delta
     * from it.
     */
    private int popupTimer;

    /**
     * True when setting 5 exists. That same setting holds the link list parsed in runCommand, and
     * together with adsDisabled it gates items 1 and 7 on screen 0.
     */
    private boolean hasSettingsText;

    /**
     * Tracks whether the exit controller reports status 4. It is refreshed whenever an info screen
     * finishes, and it swaps the text of item 0 on screen 3.
     */
    private boolean unlockedAll  = false;

    /**
     * Drives screens 22, 29 and 32. A non-zero update result ends them.
     */
    private TitleScreen titleScreen;
    /**
     * Drives screens 25, 26, 27, 30 and 31, and supplies the text of item 0 on screen 0.
     */
    private ExitController infoScreen;

    /**
     * True while screen 28 is active, so that handleKey stops forcing BaseScreen.needsRepaint
     * every frame.
     */
    private boolean inShop;

    /**
     * Result of infoScreen.select(2) taken at construction. It decides whether loadStage(3, 0)
     * starts the info screen, and queryFlag(41) returns it.
     */
    private boolean hasContinue;

    /**
     * Result of titleScreen.select(2) taken at construction. It decides whether loadStage(3, 1)
     * starts the title screen, and queryFlag(43) returns it.
     */
    private boolean hasBonus;

    /**
     * Set by resume, so the next handleKey returns 0 before any screen logic runs. Music and the
     * repaint flag are still updated on that frame.
     */
    private boolean skipNextKey;

    /**
     * Label built in the constructor and given to menus 7 and 8 by configureMenu. It stays null if
     * the TextLabel constructor throws.
     */
    private TextLabel label;

    public static TextLabel headerLabel;

    /**
     * Label attached to the animated item 1 on screen 0. It points at footerLabel until
     * loadStage(0, 0) replaces it, and keeps footerLabel if loading fails.
     */
    private TextLabel backdrop;

    public static TextLabel footerLabel;

    /**
     * Makes loadStage(0, 0) do its work once; unloadStage(0) clears it so the next load runs
     * again.
     */
    private boolean backdropLoaded;

    /**
     * Help scene for screen 39, loaded in stage 6 steps after the animation blocks of cache group
     * 3.
     */
    private LevelScreen2 helpScreen;

    /**
     * True after entering screen 39 and false after entering screen 28. queryFlag(53) returns it.
     */
    private boolean ended;

    /**
     * Level index last chosen on screen 15. On screen 28 its parity, together with difficulty,
     * chooses between two music tracks.
     */
    public static int selectedSlot;

    public static int bestScore;

    /**
     * One entry per level. A value of 0 lets screen 15 start that level; any other value makes
     * handleKey set item action 0 to -1. The constructor opens level 0, and the other levels too
     * when Config.unlockLevels is set.
     */
    public static int[] itemCounts;

    /**
     * Seventeen persisted ints, written and read as a block right after stageClears.
     */
    public static int[] hintsShown;

    /**
     * Twelve persisted ints, stored after hintsShown.
     */
    public static int[] slotStatus;

    public static boolean firstRun;

    public static boolean hasRewards;

    public static boolean soundOn;

    public static int totalProgress;

    public static int deathCount;

    public static int coinCount;

    public static int keyCount;

    public static int timePlayed;

    public static int bonusCount;

    /**
     * Three rows of per-level strings, each starting as "0 : 00". They are stored with writeUTF,
     * each followed by the matching slotValues entry.
     */
    public static String[][] slotLabels;

    public static int[][] slotValues;

    /**
     * Per-level values that getTotalProgress adds up. The cheat key sets each one to 3.
     */
    public static int[] stageClears;

    /**
     * Sprite tiled over the whole screen by paintProgressBar. It must be assigned before the first
     * progress frame is painted.
     */
    public static Sprite loadingSprite;

    /**
     * Eleven background animations built in loadStage(0, 2). Index 2 is animated in place, 3 and 4
     * are scrolling rows, 5 to 8 are two moving pairs, and 9 and 10 respawn at random spots.
     */
    private Sprite[] spriteSheet;

    /**
     * Fourteen background coordinates. [0] is the second row's y; [1], [2] and [3], [4] are x, y
     * of the two scrolling rows; [5] is the x of sprite 2; [6], [7] and [8], [9] place sprites 5
     * and 6; [10], [12] and [11], [13] place sprites 7 and 8.
     */
    private int[] sceneOffsets;

    /**
     * Chooses the active moving pair. When true, sprites 5 and 7 travel leftward from beyond the
     * right edge; when false, sprites 6 and 8 travel rightward from beyond the left edge.
     */
    private boolean onRightSide;

    /**
     * Milliseconds the next pair waits before moving. It is set to 2000 each time a pair leaves
     * the screen.
     */
    private int spawnTimer;

    /**
     * x positions of background sprites 9 and 10. They are re-randomized each time that sprite's
     * animation has played through.
     */
    private int[] cloudX;

    private int[] cloudY;

    /**
     * Time since each of the two respawning sprites last reset, compared with its animation
     * duration.
     */
    private int[] cloudTimer;

    /**
     * Vertical sway direction of the active pair's second sprite. It flips each time swayTimer
     * passes 450 ms.
     */
    private boolean swayDirection;

    private int swayTimer;

    /**
     * Vertical offset added to every background draw. scrollBackground lowers it toward
     * -screenWidth, and screen 0 raises it back to 0.
     */
    private int scrollY;

    /**
     * Step time accumulated while a scroll is under way, reset to 0 when the scroll stops.
     */
    private int scrollSpeed;

    /**
     * Last clamped frame step from advanceScene, reused as the scroll step. On frames where
     * advanceScene does not step, the previous value is used.
     */
    private int scrollStep;

    /**
     * Spawn heights for the moving pairs, picked by nextRandom() % 3. They are computed once at
     * class load from Game.getHeight(); for a height of 320 they are 160, 160 and 240.
     */
    private static final int[] spawnOffsets = new int[] {
            Game.getHeight() >> 1,
            Game.getHeight() * 3 / 6,
            Game.getHeight() * 3 >> 2
    };

    /**
     * Milliseconds collected since advanceScene last stepped the animation.
     */
    private int frameAccumulator = 0;

    public static boolean restarting;

    public static boolean storyHintReady;

    public static boolean bonusHintReady;

    /**
     * 0, 1 or 2, set by menu commands 5, 6 and 7. When it is 0, queryFlag(54) and queryFlag(55)
     * are true, item 7 of screen 10 is shown and screen 28 may get the alternate track.
     */
    public static int difficulty;

    /**
     * Bit mask that pickSprite reads. Entry codes 0 to 6 test the bits 1, 4, 8, 16, 32, 64 and
     * 128.
     */
    public static int achievements;

    /**
     * Two icons built by menu command 4. pickSprite returns index 1 when an entry's bit is set and
     * index 0 otherwise.
     */
    public static Sprite[] iconSprites;

    /**
     * These flags are persisted by saveGameData in the order gameStarted, neverPlayed, hasCheats,
     * autoPlay, vibrate.
     */
    public static boolean gameStarted;

    public static boolean neverPlayed;

    public static boolean hasCheats;

    public static boolean autoPlay;

    public static boolean vibrate;

    /**
     * Screen size cached at construction and used for every layout and background calculation.
     */
    private int screenHeight;

    private int screenWidth;

    public static boolean secretUnlocked;

    /**
     * Text id pairs for the seven entries of menu 17. configureMenu stores the title id in [i][0]
     * and the description id in [i][1], then reads them when it builds each sub-menu.
     */
    private int[][] buttonColors;

    /**
     * Menu index saved when command 3 starts a level. The cursor goes back to it on the next entry
     * into screen 0 or 38, and the value is then reset to -1.
     */
    private int pendingChoice = -1;

    /**
     * Sets up the shared progress arrays with their defaults, then overwrites them from the
     * "gamedata" record, and lastly applies the locale, audio mode and ad flag saved in
     * "settings".
     */
    public GameScreen(DCiGloo display, TextLabel headerLabel, TextLabel footerLabel) {

        this.display = display;
        screenWidth = Game.getWidth();
        screenHeight = Game.getHeight();
        scene = new LevelScreen();
        buttonColors = new int[7][2];

        GameScreen.footerLabel = footerLabel;
        GameScreen.headerLabel = headerLabel;
        helpScreen = new LevelScreen2();

        ended = false;

        // Every per-level array takes its size from Config.levelCount, so that count also fixes
        // how many ints each block of the saved record holds.
        itemCounts = new int[Config.levelCount];
        stageClears = new int[Config.levelCount];
        hintsShown = new int[17];
        slotStatus = new int[12];
        slotLabels = new String[3][Config.levelCount];
        slotValues = new int[3][Config.levelCount];

        // Defaults used when no record exists: level 0 gets 0 and can be started, and the others
        // get 2 unless Config.unlockLevels is set.
        for (int i = 0; i < Config.levelCount; i++) {
            if (i == 0) {
                itemCounts[i] = 0;
            } else if (Config.unlockLevels) {
                itemCounts[i] = 0;
            } else {
                itemCounts[i] = 2;
            }

            stageClears[i] = 0;
        }

        firstRun = true;
        gameStarted = true;
        neverPlayed = false;
        hasCheats = false;
        autoPlay = false;
        vibrate = false;

        for (int i = 0; i < slotLabels.length; i++) {
            for (int j = 0; j < slotLabels[i].length; j++) {
                slotLabels[i][j] = "0 : 00";
                slotValues[i][j] = 0;
            }
        }


        // Presence tests are read once here. Later changes to setting 5 or to either controller's
        // state are not seen by these cached flags.
        hasSettingsText = Game.getSetting(5) != null;
        titleScreen = Game.createTitleScreen();
        hasBonus = titleScreen.select(2);
        infoScreen = Game.getExitController();
        unlockedAll = infoScreen.getStatus() == 4;
        hasContinue = infoScreen.select(2);

        try {
            // Using MIDP's Font constants, these arguments request a small, plain, monospace font.
            // An IOException leaves label null.
            label = new TextLabel(null, null, Font.getFont(32, 0, 8), 0, -1);
        }
        catch(IOException e) {
            // do nothing
        }
        // Has to come after the defaults above, because a full record overwrites them and a short
        // one calls resetGameData.
        loadGameData();

        lastMusicId = -1;

        // Setting 7 keeps the device's current locale, and a build with a single locale uses
        // locale 0. Otherwise stageIndex stays -1 until the user picks one.
        if (Game.getSetting(7) != null) {
            stageIndex = Game.getLocaleIndex();
        } else if (Game.getLocales().length == 1) {
            stageIndex = 0;
        }

        DataReader reader;
        // The record is read in the order saveSettings writes it: locale byte, audio mode byte, ad
        // flag. A stored locale outside the locale list falls back to 0, and a short record keeps
        // whatever values were read before the end.
        if ((reader = Game.loadRecord("settings")) != null) {
            try {
                stageIndex = reader.readByte();

                if (stageIndex < 0 || stageIndex >= Game.getLocales().length) {
                    stageIndex = 0;
                }

                this.display.setLocale(stageIndex);
                Game.setAudioMode(reader.readByte());

                adsDisabled = reader.readBoolean();
            }
            catch(EOFException e) {
                // do nothing
            }
        }
    }

    /**
     * Makes the next handleKey treat the frame as a fresh start and forget the current track, so
     * music is chosen again.
     */
    public final void resetInput() {
        resetPending = true;
        lastMusicId = -1;
    }

    /**
     * Updates the screen whose index is keyCode, using delta milliseconds. It returns -1 to stay
     * and 0 for a frame skipped after resume. Any other value, such as -2, -3, 8, 10, 24 or 25, is
     * passed back to the caller as a transition request.
     */
    public final int handleKey(int keyCode, int delta) {
        int status;

        updateMusic(keyCode);

        if (!inShop) BaseScreen.needsRepaint = true;

        if (skipNextKey) {
            skipNextKey = false;
            return 0;
        }

        if (resetPending) {
            resetPending = false;

            // A reset on the level screen ends it at once with 8, and no scene update runs.
            if (keyCode == 28) {
                return 8;
            }

            updateMusic(keyCode);
        }

        switch (keyCode) {
            case 0:
                // Screen 0 steps the background and scrolls it back down to rest. With scrollY
                // -240 and a step of 32, it rises by 32*50>>7 = 12 pixels, to -228.
                this.advanceScene(delta);

                if (this.scrollY < 0) {
                    this.scrollSpeed += this.scrollStep;
                    this.scrollY += (1 * (this.scrollStep * 50 >> 7));
                } else {
                    this.scrollY = 0;
                    this.scrollSpeed = 0;
                }
                break;

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 9:
            case 14:
            case 16:
            case 17:
                // These screens share the background, which scrolls up until scrollY reaches
                // -screenWidth.
                this.advanceScene(delta);
                this.scrollBackground(this.scrollStep);
                break;

            case 15:
                // On the level list, a level whose itemCounts entry is 0 gets action 0 on item 0
                // and action 5 on item 1. Any other level gets -1 on item 0. The menu is rebuilt
                // in both cases so the change shows.
                selectedSlot = this.menu.selectedIndex;
                if (itemCounts[selectedSlot] == 0) {
                    this.menu.itemActions[0] = 0;
                    this.menu.itemActions[1] = 5;
                    this.menu.rebuild();
                    break;
                }
                this.menu.itemActions[0] = -1;
                this.menu.rebuild();
                break;

            case 20:
            case 37:
            case 38:
                // The splash sprite animates until a confirm key sets keyBlocked or the sprite
                // reports busy. Either case clears keyBlocked and leaves with -2.
                if (!keyBlocked && !sprite.isBusy()) {
                    sprite.update(delta);
                } else {
                    keyBlocked = false;
                    return -2;
                }

                break;

            case 21:
                // Unlike screen 20, this branch leaves keyBlocked set when it returns -2.
                if (keyBlocked) {
                    return -2;
                }

                // otherwise if the sprite is still busy return immediately
                if (overlaySprite.isBusy()) {
                    return -2;
                }

                overlaySprite.update(delta);
                break;

            case 22:
                this.advanceScene(delta);
                this.scrollBackground(this.scrollStep);

                if (titleScreen.update(delta) != 0) {
                    return -3;
                }
                break;

            // Screens 23 and 24 run the link panel. LinkPanel.current selects a page: 0 or more is
            // an index into pages, -1 is the loading page and -2 is the no-link page. A newly
            // selected page is only activated on this frame and receives ticks from the next frame
            // on.
            case 23:
            case 24: {
                BaseScreen.needsRepaint = true;
                int result = 0;
                LinkPanel.elapsed += delta;

                // Without any links the screen closes at once with status 2, which handleKey turns
                // into -3.
                if (LinkPanel.links.length == 0) {
                    status = 2;
                } else {
                    Menu page = null;
                    if (LinkPanel.current >= 0) {
                        page = LinkPanel.pages[LinkPanel.current];
                    } else if (LinkPanel.current == -1) {
                        page = LinkPanel.loadingPage;
                    } else if (LinkPanel.current == -2) {
                        page = LinkPanel.noLinkPage;
                    }

                    if (LinkPanel.active != null && LinkPanel.active == page) {
                        int[] event;
                        // A non-null event means the active page reported a choice. On a special
                        // page, -2 goes back to the saved page and anything else closes the panel.
                        // On a normal page only confirmAction follows the link; any other action
                        // closes the panel.
                        if ((event = LinkPanel.active.tick(delta)) != null) {
                            if (LinkPanel.shownIndex < 0) {
                                if (LinkPanel.shownIndex == -2) {
                                    LinkPanel.current = LinkPanel.savedIndex;
                                } else {
                                    result = 2;
                                }
                            } else if (event[1] == LinkPanel.confirmAction) {
                                // A "nolink" entry switches to the no-link page and remembers
                                // which page to go back to. When openUrl fails, the loading page
                                // at index -1 is shown instead.
                                if ((LinkPanel.selectedLink = LinkPanel.links[LinkPanel.shownIndex]).equals("nolink")) {
                                    LinkPanel.savedIndex = LinkPanel.shownIndex;
                                    LinkPanel.current = -2;
                                } else if (BaseScreen.openUrl(LinkPanel.selectedLink)) {
                                    result = 1;
                                } else {
                                    LinkPanel.current = -1;
                                }
                            } else {
                                result = 2;
                            }
                        }
                    } else {
                        // a different page was chosen, show it first
                        LinkPanel.shownIndex = LinkPanel.current;
                        LinkPanel.active = page;
                        page.rebuild();
                    }

                    // Closing drops every panel page and arrow, so runCommand has to build the
                    // panel again before screen 23 or 24 can run another time.
                    if (result != 0) {
                        LinkPanel.shownIndex = 0;
                        LinkPanel.current = 0;
                        Game.restoreDisplay();
                        LinkPanel.active = null;
                        LinkPanel.pages = null;
                        LinkPanel.loadingPage = null;
                        LinkPanel.noLinkPage = null;
                        LinkPanel.leftArrow = null;
                        LinkPanel.rightArrow = null;
                    }
                    status = result;
                }

                // Status 1 means a URL was opened. That is stored in pendingLink so the following
                // screen change leaves the music alone.
                if (status != 0) {
                    // are we going to the link?
                    this.pendingLink = status == 1;

                    return -3;
                }
                break;
            }

            case 25:
            case 26:
            case 27:
            case 30:
            case 31:
                // A finished info screen refreshes unlockedAll from its status. Screen 27 leaves
                // with -3 and the other info screens with -2.
                if ((status = infoScreen.advanceScreen(delta)) != 0) {
                    unlockedAll = status == 4;
                    if (keyCode == 27) {
                        return -3;
                    }

                    return -2;
                }
                break;

            case 28:
                // Maps the level scene's status to a transition: 1 gives 8, 2 gives -2, 5 gives 10
                // and 6 gives 25. Any other status keeps the level running.
                status = this.scene.update(delta);
                if (status == 1) {
                    return 8;
                }

                if (status == 2) {
                    return -2;
                }

                if (status == 5) {
                    return 10;
                }

                if (status == 6) {
                    return 25;
                }
                break;

            case 29:
            case 32:
                this.advanceScene(delta);
                scrollBackground(scrollStep);

                if (titleScreen.update(delta) != 0) {
                    return -2;
                }
                break;

            case 39:
                // Help status 2 gives -2, 4 gives 24 and 1 gives 8. Any other status stays on
                // screen 39.
                if ((status = helpScreen.update(delta)) == 2) {
                    return -2;
                }
                if (status == 4) {
                    return 24;
                }
                if (status != 1) break;
                return 8;

            default:
                break;
        }

        // Runs on every screen that reaches the end of the switch, so the cheat popup's time keeps
        // running even after leaving screen 0.
        if (this.popupTimer > 0) {
            this.popupTimer -= delta;
            if (this.popupTimer <= 0) {
                if (this.popupMenu != null) {
                    this.popupMenu.clear();
                    this.popupMenu = null;
                }
            }
        }

        return -1;
    }

    /**
     * Always recomputes the static totalProgress from stageClears; for clears of 3, 2 and 0 it is
     * 5. When Config.fullProgress is set, Config.progressTotal is returned instead, but
     * totalProgress still holds the real sum.
     */
    public static int getTotalProgress() {
        totalProgress = 0;

        for (int i = 0; i < stageClears.length; i++) {
            totalProgress += stageClears[i];
        }

        if (Config.fullProgress) {
            return Config.progressTotal;
        }

        return totalProgress;
    }

    /**
     * Chooses between the two icons for an achievement entry. With achievements 5, entries 0 and 1
     * find their bits set and get iconSprites[1], and the rest get iconSprites[0]. iconSprites
     * must already have been built by command 4.
     */
    private static Sprite pickSprite(int code) {
        switch (code) {
            case 0:
                if ((achievements & 1) != 0) {
                    return iconSprites[1];
                } else {
                    return iconSprites[0];
                }

            case 1:
                if ((achievements & 4) != 0) {
                    return iconSprites[1];
                } else {
                    return iconSprites[0];
                }

            case 2:
                if ((achievements & 8) != 0) {
                    return iconSprites[1];
                } else {
                    return iconSprites[0];
                }

            case 3:
                if ((achievements & 16) != 0) {
                    return iconSprites[1];
                } else {
                    return iconSprites[0];
                }

            case 4:
                if ((achievements & 32) != 0) {
                    return iconSprites[1];
                } else {
                    return iconSprites[0];
                }

            case 5:
                if ((achievements & 64) != 0) {
                    return iconSprites[1];
                } else {
                    return iconSprites[0];
                }

            case 6:
                if ((achievements & 128) != 0) {
                    return iconSprites[1];
                } else {
                    return iconSprites[0];
                }

            default:
                return iconSprites[0];
        }
    }

    /**
     * Collects delta until at least 16 ms have passed, then moves every background element by one
     * step of that length, capped at 333 ms so a long pause does not make things jump. Movement
     * uses fixed point: speed times step, shifted right by 7.
     */
    private void advanceScene(int delta) {
        this.frameAccumulator += delta;

        if (this.frameAccumulator >= 16) {
            // clamp the elapsed time
            int step = this.frameAccumulator;
            if (step > 333) {
                step = 333;
            }
            this.scrollStep = step;
            this.frameAccumulator = 0;

            this.spriteSheet[2].update(step);

            // The left-moving row gains step*20>>7 pixels, 10 for a 64 ms step, and moves back by
            // one tile height once a full tile has gone past the left edge.
            this.sceneOffsets[1] += (-1 * (step * 20 >> 7));
            if (this.sceneOffsets[1] < -this.spriteSheet[3].getHeight()) {
                this.sceneOffsets[1] += this.spriteSheet[3].getHeight();
            }

            this.sceneOffsets[3] += (1 * (step * 20 >> 7));
            if (this.sceneOffsets[3] > this.screenWidth) {
                this.sceneOffsets[3] -= this.spriteSheet[4].getHeight();
            }

            this.spriteSheet[10].update(step);
            // When a respawning sprite has been shown for longer than its animation lasts, it
            // restarts at frame 0 at a random x. Its y is half the screen height plus a random
            // amount below the screen height.
            this.cloudTimer[0] += step;
            if (this.cloudTimer[0] > this.spriteSheet[10].getDuration()) {
                this.spriteSheet[10].setFrame(0);
                this.cloudX[0] = RenderUtil.nextRandom() % this.screenWidth;
                this.cloudTimer[0] = 0;
                this.cloudY[0] = (screenHeight >> 1)
                        + RenderUtil.nextRandom() % this.screenHeight;
            }

            this.spriteSheet[9].update(step);
            this.cloudTimer[1] += step;
            if (this.cloudTimer[1] > this.spriteSheet[9].getDuration()) {
                this.spriteSheet[9].setFrame(0);
                this.cloudX[1] = RenderUtil.nextRandom() % this.screenWidth;
                this.cloudTimer[1] = 0;
                this.cloudY[1] = (screenHeight >> 1)
                        + RenderUtil.nextRandom() % this.screenHeight;
            }

            // The active pair only moves after spawnTimer reaches zero. Until then both pairs keep
            // their places off screen.
            this.spawnTimer -= step;
            if (this.spawnTimer <= 0) {
                if (this.onRightSide) {
                    // The second sprite of the pair sways up or down by step<<3>>7 pixels, 2 for a
                    // 32 ms step, and changes direction after each 450 ms stretch.
                    this.swayTimer += step;
                    if (this.swayTimer <= 450) {
                        if (this.swayDirection) {
                            this.sceneOffsets[12] += (-1 * (step << 3 >> 7));
                        } else {
                            this.sceneOffsets[12] += (1 * (step << 3 >> 7));
                        }
                    } else {
                        this.swayTimer = 0;
                        this.swayDirection = !this.swayDirection;
                    }

                    this.spriteSheet[5].update(step);
                    this.spriteSheet[7].update(step);

                    // Both sprites move left by step*30>>7 pixels, 15 for a 64 ms step.
                    this.sceneOffsets[6] += (-1 * (step * 30 >> 7));
                    this.sceneOffsets[10] += (-1 * (step * 30 >> 7));

                    // Once the first sprite is fully off the left edge, the left-side pair is
                    // positioned and set waiting 2000 ms. scrollY is subtracted so the new height
                    // is measured from the current scroll position, since drawScene adds scrollY
                    // back.
                    if (this.sceneOffsets[6] < -this.spriteSheet[5].getHeight()) {
                        this.sceneOffsets[6] = this.screenWidth + (this.spriteSheet[7].getHeight() << 1);
                        this.sceneOffsets[7] = -this.scrollY + spawnOffsets[RenderUtil.nextRandom() % 3];
                        this.sceneOffsets[10] = this.screenWidth;
                        this.sceneOffsets[12] = this.sceneOffsets[7]
                                + (this.spriteSheet[5].getWidth() >> 1);
                        this.spawnTimer = 2000;
                        this.onRightSide = false;
                        this.swayTimer = 0;
                        this.swayDirection = false;
                        this.spriteSheet[7].setFrame(0);
                    }
                } else {
                    this.swayTimer += step;
                    if (this.swayTimer <= 450) {
                        if (this.swayDirection) {
                            this.sceneOffsets[13] += (-1 * (step << 3 >> 7));
                        } else {
                            this.sceneOffsets[13] += (1 * (step << 3 >> 7));
                        }
                    } else {
                        this.swayTimer = 0;
                        this.swayDirection = !this.swayDirection;
                    }

                    this.spriteSheet[6].update(step);
                    this.spriteSheet[8].update(step);

                    // Mirror of the right-side branch: the pair moves right, and once past the
                    // right edge it hands over to the right-side pair.
                    this.sceneOffsets[8] += (1 * (step * 30 >> 7));
                    this.sceneOffsets[11] += (1 * (step * 30 >> 7));

                    if (this.sceneOffsets[8] > this.screenWidth) {
                        this.sceneOffsets[8] = -(this.spriteSheet[6].getHeight() + (this.spriteSheet[8]
                                .getHeight() << 1));
                        this.sceneOffsets[9] = -this.scrollY + spawnOffsets[RenderUtil.nextRandom() % 3];
                        this.sceneOffsets[11] = -this.spriteSheet[8].getHeight();
                        this.sceneOffsets[13] = this.sceneOffsets[9]
                                + (this.spriteSheet[6].getWidth() >> 1);
                        this.spawnTimer = 2000;
                        this.onRightSide = true;
                        this.swayTimer = 0;
                        this.swayDirection = false;
                        this.spriteSheet[8].setFrame(0);
                    }
                }
            }
        }
    }

    /**
     * Scrolls the background up by delta*50>>7 pixels per call, 12 for delta 32, and clamps it at
     * -screenWidth.
     */
    private void scrollBackground(int delta) {
        // done scrolling yet?
        if (this.scrollY > -this.screenWidth) {
            this.scrollSpeed += delta;
            this.scrollY += (-1 * (delta * 50 >> 7));
        } else {
            this.scrollY = -this.screenWidth;
            this.scrollSpeed = 0;
        }
    }

    /**
     * Binds the shared Surface to this frame's Graphics before anything is drawn, because
     * drawScene and the fills draw through Game.getGraphics().
     */
    public final void paint(int index, Graphics target) {
        Surface surface = Game.getGraphics();
        surface.bind(target);

        switch (index) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
            case 9:
            case 14:
            case 16:
            case 17:
                // Item 2 on screen 16 is hidden during painting whenever total progress is below
                // Config.requiredProgress.
                if (index == 16) {
                    if (getTotalProgress() < Config.requiredProgress) {
                        this.menu.hideItem(2);
                    }
                }

                this.drawScene(index);
                return;

            case 20:
                // The splash screens clear the whole screen to one color and draw their sprite
                // centered at half width and half height.
                surface.setColor(16777215);
                surface.fillRect(0, 0, this.screenWidth, this.screenHeight);
                this.sprite.draw(this.screenWidth >> 1, screenHeight >> 1);
                return;

            case 21:
                surface = Game.getGraphics();
                surface.setColor(16777215);
                surface.fillRect(0, 0, this.screenWidth, this.screenHeight);
                this.overlaySprite.draw(this.screenWidth >> 1, screenHeight >> 1);
                return;

            case 22:
            case 29:
            case 32:
                this.drawScene(index);
                if (titleScreen.menu != null) {
                    titleScreen.menu.paintAt(target, 0, 0);
                }
                return;

            case 23:
            case 24:
                this.drawScene(index);
                // A special page (loading or no-link) is drawn alone, without arrows or page
                // offset.
                if (LinkPanel.shownIndex < 0) {
                    if (LinkPanel.shownIndex == -1) {
                        LinkPanel.loadingPage.paintAt(target, 0, 0);
                    }
                    if (LinkPanel.shownIndex == -2) {
                        LinkPanel.noLinkPage.paintAt(target, 0, 0);
                    }
                    return;
                }
                if (LinkPanel.active != null) {
                    // With more than one page, the page is moved right by the arrow width plus 5
                    // so the left arrow has room.
                    int offset = 0;
                    if (LinkPanel.pageCount > 1) {
                        offset = LinkPanel.rightArrow.getWidth() + 5;
                    }
                    LinkPanel.active.paintAt(target, offset, 0);
                    if (LinkPanel.shownIndex > -1 && LinkPanel.pageCount > 1) {
                        // arrows bounce to show more pages are available
                        int bounce = LinkPanel.elapsed / 120 % 5;
                        target.drawImage(LinkPanel.leftArrow, 5 - bounce, Game.getHeight() / 2, 6);
                        target.drawImage(LinkPanel.rightArrow, Game.getWidth() - 5 + bounce, Game.getHeight() / 2, 10);
                    }
                }
                return;

            case 25:
            case 26:
            case 27:
            case 30:
            case 31:
            case 37:
            case 38:
                this.drawScene(index);
                if (infoScreen.visible && infoScreen.screen != null) {
                    infoScreen.screen.paintAt(target, 0, 0);
                }
                return;

            case 28:
                scene.paint(target);
                return;

            case 33:
            case 34:
            case 35:
            case 36:
                // Screens 33 to 36 are cleared to color 0 only. The level scene handles their keys
                // in handleCheatInput.
                surface.setColor(0);
                surface.fillRect(0, 0, this.screenWidth, this.screenHeight);
                break;

            case 39:
                helpScreen.paint(target);
                return;

            default:
                break;
        }
    }

    /**
     * Called on every screen change. Screen-specific work comes first, then settings are saved
     * when leaving screen 4. fromIndex is recorded before updateMusic runs, because updateMusic
     * checks it, and the new menu is stored only at the end.
     */
    public final void enterScreen(int fromIndex, int toIndex, Menu menu) {
        switch (toIndex) {
            case 0:
            case 38:
                this.inShop = false;

                // Returning from the link screen puts the cursor on item 7. Otherwise a level
                // start remembered by command 3 puts the cursor back on that level.
                if (fromIndex == 24) {
                    menu.setCursor(7);
                } else if (this.pendingChoice != -1) {
                    menu.setCursor(this.pendingChoice);
                    this.pendingChoice = -1;
                }

                this.saveGameData();
                break;
            case 4:
            case 10:
                this.inShop = false;
                break;
            case 15:
                this.saveGameData();
                break;
            case 28:
                this.inShop = true;
                this.ended = false;
                break;

            case 36:
                // Entering screen 36 asks the current BaseScreen to quit.
                BaseScreen.current.quitRequested = true;
                break;

            case 39:
                this.ended = true;
                this.saveGameData();
                break;

            default:
                break;
        }

        if (fromIndex == 4) {
            this.saveSettings();
        }

        this.lastKey = fromIndex;

        // After a link was opened, coming back from screen 24 leaves the music as it is.
        if (!this.pendingLink || fromIndex != 24) {
            this.updateMusic(toIndex);
        }

        this.menu = menu;
    }

    /**
     * Routes a key to the active screen. keyType is turned into a key character through
     * Game.getKeyChar. A confirm counts for keyCode 0 with character 53, or keyCode 3 with
     * character 0.
     */
    public final void handleCheatInput(int index, int keyType, int keyCode) {
        int keyChar = Game.getKeyChar(keyType);
        boolean confirmed = keyCode == 0 && keyChar == 53 || keyCode == 3 && keyChar == 0;

        switch (index) {
            case 0:
                // Cheat input is only checked on screen 0 for keyCode 0, and only when setting 16
                // exists.
                if (keyCode == 0 && Game.getSetting(16) != null) {
                    if (this.codeHistory == null) {
                        this.codeHistory = new int[cheatCode.length];
                    }

                    // The new character goes into slot codeIndex % n. Reading from slot
                    // codeIndex+1 onward goes from oldest to newest. For n = 7 and codeIndex 9, it
                    // writes slot 2, then compares slots 3, 4, 5, 6, 0, 1, 2 with cheatCode[0..6].
                    this.codeHistory[this.codeIndex % cheatCode.length] = keyChar;

                    // compare the last keys typed with the cheat code
                    boolean mismatch = false;
                    for (int i = 0; i < cheatCode.length && !mismatch; i++) {
                        if (this.codeHistory[(this.codeIndex + i + 1) % cheatCode.length] != cheatCode[i]) {
                            mismatch = true;
                        }
                    }

                    if (!mismatch) {
                        this.cheatUnlocked = true;
                        this.scene.enableCheats();

                        // The popup takes three quarters of the screen, centered above the soft
                        // keys. For 240x320 with a 20-pixel soft key bar, w = 180, x = 30, h = 320
                        // - 80 - 20 = 220 and y = 50.
                        int w = this.screenWidth - (this.screenWidth >> 2);
                        int h = this.screenHeight - (this.screenHeight >> 2) - Game.getSoftKeyHeight();
                        int x = this.screenWidth - w >> 1;
                        int y = this.screenHeight - h >> 1;

                        this.popupTimer = 2000;
                        this.popupMenu = new Menu();
                        this.popupMenu.setLayout(1, 1, 3);
                        this.popupMenu.addItem(0, 1, Game.getText(28), null, -1);
                        this.popupMenu.itemActions[0] = 1;
                        this.popupMenu.setMode(4);
                        this.popupMenu.setBounds(x, y, w, h);
                    }

                    // The index only moves forward after the comparison, so the next key
                    // overwrites the oldest slot.
                    this.codeIndex++;

                    // After unlocking, character 48 sets Config.unlockLevels, and character 49
                    // sets Config.fullProgress and puts 3 in every stageClears entry.
                    if (keyCode == 0 && this.cheatUnlocked) {
                        if (keyChar == 48) {
                            Config.unlockLevels = true;
                            return;
                        }

                        if (keyChar == 49) {
                            Config.fullProgress = true;

                            for (int i = 0; i < Config.levelCount; i++) {
                                stageClears[i] = 3;
                            }
                        }
                    }
                }
                break;

            case 8:
                // On screen 8, either of two key characters picks the locale under the cursor,
                // using the second column of its Game.getLocales() row.
                if (keyCode == 0 && (keyChar == 50 || keyChar == 56)) {
                    int selectedIndex = this.menu.selectedIndex;
                    Game.selectLocale(Game.getLocales()[selectedIndex][1]);
                    return;
                }
                break;

            case 20:
            case 21:
                if (confirmed) {
                    this.keyBlocked = true;
                    return;
                }
                break;

            case 22:
            case 29:
            case 32:
                if (titleScreen.menu != null) {
                    titleScreen.menu.keyEvent(keyType, keyCode);
                }
                return;

            case 23:
            case 24:
                // Page keys only work on a normal page, and they wrap both ways: with 3 pages,
                // going back from page 0 reaches page 2. The new LinkPanel.current is picked up by
                // handleKey on the next frame. The key is still passed to the active page as well.
                if (LinkPanel.active != null) {
                    if (LinkPanel.pages != null) {
                        int pageKey = 0;
                        if (keyCode == 0) {
                            pageKey = keyChar;
                        }
                        if (LinkPanel.shownIndex >= 0) {
                            if (pageKey == 52) {
                                if (--LinkPanel.current < 0) {
                                    LinkPanel.current = LinkPanel.pages.length - 1;
                                }
                            } else if (pageKey == 54 && ++LinkPanel.current > LinkPanel.pages.length - 1) {
                                LinkPanel.current = 0;
                            }
                        }
                    }
                    LinkPanel.active.keyEvent(keyType, keyCode);
                }
                return;

            case 25:
            case 26:
            case 27:
            case 30:
            case 31:
                // Keys reach the info screen only while it is visible and not busy.
                if (infoScreen.visible && !infoScreen.busy) {
                    if (infoScreen.screen != null) {
                        infoScreen.screen.keyEvent(keyType, keyCode);
                    }
                }
                return;

            case 28:
            case 33:
            case 34:
            case 35:
                scene.keyEvent(keyType, keyCode);
                return;

            case 39:
                helpScreen.onKey(keyType, keyCode);
                return;

            default:
                break;
        }
    }

    /**
     * Answers numbered yes/no queries. Some depend on state, such as ended, the continue and bonus
     * flags, the locale being unset or difficulty being 0. Others are fixed, and any number not
     * listed gives false.
     */
    public final boolean queryFlag(int index) {
        switch (index) {
            case 53:
                return ended;
            case 42:
                return true;

            case 44:
                return infoScreen.select(3);

            case 41:
                return hasContinue;

            case 52:
                return true;

            case 43:
                return hasBonus;

            case 40:
                return this.stageIndex == -1;

            case 54:
                if (difficulty == 0) return true;
                return false;

            case 55:
                if (difficulty == 0) return true;
                return false;

            case 45:
                return infoScreen.select(5);

            case 48:
                return true;

            case 46:
                return false;

            case 49:
                return false;

            case 47:
                return false;

            case 50:
                return false;

            case 51:
                return false;
        }
        return false;
    }

    /**
     * Menu types 4 and 5 are drawn over a single color fill instead of the animated background.
     * The cheat popup is drawn on top only on screen 0.
     */
    public final void paintWithMenu(int index, Graphics target, Menu menu) {
        Surface surface;

        if (isFullscreenMenu(menu)) {
            surface = Game.getGraphics();
            surface.setColor(16777215);
            surface.fillRect(0, 0, this.screenWidth, this.screenHeight);
        } else {
            this.drawScene(index);
        }

        menu.paint(target);

        if (index == 0) {
            // there is a popup being displayed?
            if (this.popupMenu != null) {
                this.popupMenu.paint(target);
            }
        }
    }

    /**
     * Fills the screen, then draws the animated background only for the screens listed in the
     * condition below. Each tile loop steps x by its sprite's getHeight(), and every y has scrollY
     * added so the whole scene scrolls as one.
     */
    private void drawScene(int index) {
        boolean drawBackground;

        Surface surface = Game.getGraphics();
        surface.setColor(272445);
        surface.fillRect(0, 0, this.screenWidth, this.screenHeight);

        drawBackground = true;
        if (index != 0 && index != 38 && index != 37 && index != 3 && index != 17 && index != 2 && index != 5 && index != 14 && index != 1 && index != 29 && index != 22 && index != 4 && index != 9 && index != 16) {
            drawBackground = false;
        }

        if (drawBackground) {
            surface.setColor(14941183);
            surface.fillRect(0, this.scrollY, this.screenWidth, this.screenHeight >> 2);

            int x;

            x = 0;
            while (x < this.screenWidth) {
                spriteSheet[0].draw(x, this.scrollY);
                x += spriteSheet[0].getHeight();
            }

            x = 0;
            while (x < this.screenWidth) {
                spriteSheet[1].draw(x, this.sceneOffsets[0] + this.scrollY);
                x += spriteSheet[1].getHeight();
            }

            // This row starts at sceneOffsets[1], which is zero or negative, so tiles cover the
            // left edge while the row moves left.
            x = this.sceneOffsets[1];
            while (x < this.screenWidth) {
                spriteSheet[3].draw(x, this.sceneOffsets[2] + this.scrollY);
                x += spriteSheet[3].getHeight();
            }

            spriteSheet[2].draw(this.sceneOffsets[5], (this.screenHeight >> 4)
                    + this.scrollY);

            // This row is tiled from screenWidth plus its offset down to -screenWidth, so it still
            // covers the screen while its offset grows and moves it right.
            x = this.screenWidth + this.sceneOffsets[3];
            while (x > -this.screenWidth) {
                spriteSheet[4].draw(x, this.sceneOffsets[4] + this.scrollY);
                x -= spriteSheet[4].getHeight();
            }

            // Only the pair chosen by onRightSide is drawn. The waiting pair stays off screen
            // anyway.
            if (this.onRightSide) {
                spriteSheet[5].draw(this.sceneOffsets[6], this.sceneOffsets[7]
                        + this.scrollY);
                spriteSheet[7].draw(this.sceneOffsets[10], this.sceneOffsets[12]
                        + this.scrollY);
            } else {
                spriteSheet[6].draw(this.sceneOffsets[8], this.sceneOffsets[9]
                        + this.scrollY);
                spriteSheet[8].draw(this.sceneOffsets[11], this.sceneOffsets[13]
                        + this.scrollY);
            }

            spriteSheet[9].draw(this.cloudX[0], this.cloudY[0] + this.scrollY);
            spriteSheet[10].draw(this.cloudX[1], this.cloudY[1] + this.scrollY);
        }
    }

    /**
     * Carries out a menu command. Difficulty commands also set autoPlay and vibrate, sound
     * commands change and save the audio mode, and locale commands save settings.
     */
    public final void handleCommand(int menuCommand) {
        int desiredMode;

        switch (menuCommand) {
            case 2:
                this.adsDisabled = true;
                return;

            case 3:
                this.pendingChoice = menu.selectedIndex;
                scene.startSelected();
                return;

            case 4:
                // Builds the two icons that pickSprite and menu 17 need. This has to happen before
                // configureMenu builds menu 17.
                iconSprites = new Sprite[2];
                iconSprites[0] = AnimationCache.createAnimation(131163);
                iconSprites[1] = AnimationCache.createAnimation(131162);
                break;

            case 5:
                difficulty = 0;
                autoPlay = false;
                vibrate = false;
                return;

            case 6:
                difficulty = 1;
                vibrate = true;
                return;

            case 7:
                difficulty = 2;
                autoPlay = true;
                return;

            case 11:
            case 12:
            case 27:
            case 28:
                // Command 28 reads menu.values[1] and the others read values[3]. These are the
                // slots where configureMenu put the audio mode for menus 4 and 10.
                if (menuCommand == 28) {
                    desiredMode = 1;
                } else {
                    desiredMode = 3;
                }

                Game.setAudioMode(menu.values[desiredMode]);
                Game.playSound(65542, 1);
                saveSettings();
                return;

            case 13:
            case 14:
            case 29:
            case 30:
            case 32:
                resetGameData();
                return;

            case 17:
                scene.restart();
                return;

            case 18:
                helpScreen.reset();
                return;

            case 25:
                scene.resume();
                return;

            case 31:
                // Settings are saved only when the chosen locale differs from the current one.
                // Choosing the same locale again just updates stageIndex.
                stageIndex = menu.selectedIndex;

                if (stageIndex != Game.getLocaleIndex()) {
                    display.setLocale(stageIndex);

                    saveSettings();
                    return;
                }
                break;

            case 33:
                setSoundMode(true);
                return;

            case 34:
                setSoundMode(false);
                return;

            case 35:
                // Unlike command 31, this always applies and saves the locale.
                stageIndex = menu.selectedIndex;
                display.setLocale(stageIndex);
                saveSettings();
                return;

            default:
                break;
        }
    }

    /**
     * Screen 3 item 0 switches to text 26 once unlockedAll is set. Screen 0 takes item 0 from the
     * info screen and item 3 from text 53. A text that exists but is empty gives null.
     */
    public final String getMenuLabel(int screen, int textId, int item) {
        if (screen == 3) {
            if (item == 0 && this.unlockedAll) {
                textId = 26;
            }
        } else if (screen == 0) {
            if (item == 0) {
                return infoScreen.getMenuText();
            }

            if (item != 11 && item == 3) {
                return Game.getText(53);
            }
        }

        String text;
        if ((text = Game.getText(textId)) != null && text.length() == 0) {
            return null;
        }

        return text;
    }

    /**
     * Level 1 gives menus 7 and 8 the constructor's label. Level 2 puts the audio mode into value
     * slots of menus 4 and 10, and builds the seven achievement sub-menus of menu 17.
     */
    public final void configureMenu(int menuTypeId, Menu menu, int level) {
        if (level != 0) {
            if (level == 1) {
                switch (menuTypeId) {
                    case 7:
                        menu.setLabels(null, this.label, this.label);
                        break;
                    case 8:
                        menu.setLabels(null, this.label, this.label);
                        return;
                    default:
                        break;
                }
                return;
            }

            if (level == 2) {
                int itemIndex = Game.getAudioMode();
                switch (menuTypeId) {

                    case 4:
                        menu.values[1] = itemIndex;
                        return;
                    case 10:
                        menu.values[3] = itemIndex;
                        return;

                    case 17: {
                        // text ids of the title and description of each entry
                        for (int i = 0; i < 7; i++) {
                            switch (i) {
                                case 0:
                                    this.buttonColors[i][0] = 63;
                                    this.buttonColors[i][1] = 64;
                                    break;
                                case 1:
                                    this.buttonColors[i][0] = 67;
                                    this.buttonColors[i][1] = 68;
                                    break;
                                case 2:
                                    this.buttonColors[i][0] = 69;
                                    this.buttonColors[i][1] = 70;
                                    break;
                                case 3:
                                    this.buttonColors[i][0] = 71;
                                    this.buttonColors[i][1] = 72;
                                    break;
                                case 4:
                                    this.buttonColors[i][0] = 73;
                                    this.buttonColors[i][1] = 74;
                                    break;
                                case 5:
                                    this.buttonColors[i][0] = 75;
                                    this.buttonColors[i][1] = 76;
                                    break;
                                case 6:
                                    this.buttonColors[i][0] = 77;
                                    this.buttonColors[i][1] = 78;
                                    break;
                                default:
                                    break;
                            }
                        }

                        Menu[] subMenus = new Menu[7];
                        int menuSize = 0;

                        // Each entry gets a sub-menu with its title text, its icon from pickSprite
                        // and its description text, placed at three quarters of the width and half
                        // the height. Entry 6 is attached only once getTotalProgress() reaches
                        // Config.requiredProgress.
                        while (menuSize < 7) {
                            if (menuSize == 6) {
                                if (getTotalProgress() >= Config.requiredProgress) {
                                    subMenus[menuSize] = new Menu();
                                    subMenus[menuSize].setLayout(1, 7, 3);
                                    subMenus[menuSize].setLabels(GameScreen.footerLabel, GameScreen.footerLabel, GameScreen.footerLabel);
                                    subMenus[menuSize].addItem(0, 1, Game.getText(this.buttonColors[menuSize][0]), null, -1);
                                    subMenus[menuSize].addItem(1, 1, null, pickSprite(menuSize), -1);
                                    subMenus[menuSize].addItem(2, 1, Game.getText(this.buttonColors[menuSize][1]), null, -1);
                                    subMenus[menuSize].itemActions[1] = 5;
                                    subMenus[menuSize].setPosition(this.screenWidth - (this.screenWidth >> 2), this.screenHeight >> 1, false);
                                    menu.setChild(menuSize, subMenus[menuSize]);
                                }
                            } else if (menuSize == 0) {
                                subMenus[menuSize] = new Menu();
                                subMenus[menuSize].setLayout(1, 7, 3);
                                subMenus[menuSize].setLabels(GameScreen.footerLabel, GameScreen.footerLabel, GameScreen.footerLabel);
                                subMenus[menuSize].addItem(0, 1, Game.getText(this.buttonColors[menuSize][0]), null, -1);
                                subMenus[menuSize].addItem(1, 1, null, pickSprite(menuSize), -1);
                                subMenus[menuSize].addItem(2, 1, Game.getText(this.buttonColors[menuSize][1]), null, -1);
                                subMenus[menuSize].itemActions[1] = 5;
                                subMenus[menuSize].setPosition(this.screenWidth - (this.screenWidth >> 2), this.screenHeight >> 1, false);
                                menu.setChild(menuSize, subMenus[menuSize]);
                            } else {
                                subMenus[menuSize] = new Menu();
                                subMenus[menuSize].setLayout(1, 7, 3);
                                subMenus[menuSize].setLabels(GameScreen.footerLabel, GameScreen.footerLabel, GameScreen.footerLabel);
                                subMenus[menuSize].addItem(0, 1, Game.getText(this.buttonColors[menuSize][0]), null, -1);
                                subMenus[menuSize].addItem(1, 1, null, pickSprite(menuSize), -1);
                                subMenus[menuSize].addItem(2, 1, Game.getText(this.buttonColors[menuSize][1]), null, -1);
                                subMenus[menuSize].itemActions[1] = 5;
                                subMenus[menuSize].setPosition(this.screenWidth - (this.screenWidth >> 2), this.screenHeight >> 1, false);
                                menu.setChild(menuSize, subMenus[menuSize]);
                            }

                            menuSize++;
                        }

                        // The parent menu starts at entry 0 and is placed at the bottom-right
                        // corner of the screen.
                        menu.setCursor(0);
                        menu.setPosition(this.screenWidth, this.screenHeight, false);
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Menu type 9 is offered only when more than one locale exists; every other type is available.
     */
    public static boolean isItemAvailable(int menuType) {
        switch (menuType) {
            default:
                break;

            case 9:
                if (Game.getLocales().length != 1) {
                    return true;
                }

                return false;
        }
        return true;
    }

    /**
     * True when difficulty is 1 or index is 1.
     */
    public static boolean matchesEither(int index, int difficulty) {
        if (difficulty != 1 && index != 1) return false;
        return true;
    }

    /**
     * Number of loadStage calls a stage needs, with index running from 0. For stage 2 with B cache
     * blocks, indexes 0 to B-1 load blocks and the next six call scene.loadStep(0..5). For stage 0
     * with one block, indexes 0, 1 and 2 cover the label, the block and the sprites.
     */
    public static int getLoadStepCount(int stage) {
        switch (stage) {
            case 0:
                return AnimationCache.getBlockCount(1) + 2;
            case 2:
                return 6 + AnimationCache.getBlockCount(2);
            case 3:
                return 3;
            case 4:
                return AnimationCache.getBlockCount(0) + 3;
            case 5:
                return 0;
            case 6:
                return 4 + AnimationCache.getBlockCount(3);
            default:
                return 0;
        }
    }

    /**
     * Does one numbered loading step of a stage, so a loader can spread the work over several
     * frames. Steps must run in increasing index order, because the later steps use what the
     * earlier ones loaded.
     */
    public final void loadStage(int stage, int index) {
        switch (stage) {
            case 0:
                if (index == 0) {
                    if (this.backdropLoaded) {
                        return;
                    }

                    if (index == 0) {
                        if (this.backdropLoaded) {
                            return;
                        }

                        // footerLabel is assigned first so backdrop is never null if the font
                        // image or data fails to load.
                        this.backdrop = GameScreen.footerLabel;

                        try {
                            FontImage icon = Assets.loadFontImage(131077);
                            this.backdrop = new TextLabel(icon, Game.readData(65540), null, 16711680, 0);
                        } catch (IOException e) {
                            //do nothing
                        }

                        this.backdropLoaded = true;
                    }
                    return;
                } else if (index == 1) {
                    // Index 1 loads block 0 of cache group 1.
                    int step = index - 1;
                    if (step < AnimationCache.getBlockCount(1)) {
                        AnimationCache.loadBlock(1, step);
                        return;
                    }
                } else if (index == 2) {
                    // Builds the background sprites and their starting coordinates. Both pairs
                    // start just outside the screen on their sides, at the first spawn height.
                    this.spriteSheet = new Sprite[11];
                    this.spriteSheet[0] = AnimationCache.getAnimation(131137);
                    this.spriteSheet[1] = AnimationCache.getAnimation(131138);
                    this.spriteSheet[2] = AnimationCache.getAnimation(131134);
                    this.spriteSheet[3] = AnimationCache.getAnimation(131135);
                    this.spriteSheet[4] = AnimationCache.getAnimation(131136);
                    this.spriteSheet[5] = AnimationCache.getAnimation(131140);
                    this.spriteSheet[6] = AnimationCache.getAnimation(131151);
                    this.spriteSheet[7] = AnimationCache.getAnimation(131153);
                    this.spriteSheet[8] = AnimationCache.getAnimation(131152);
                    this.spriteSheet[10] = AnimationCache.getAnimation(131158);
                    this.spriteSheet[9] = AnimationCache.getAnimation(131159);

                    this.sceneOffsets = new int[14];
                    this.sceneOffsets[0] = this.spriteSheet[0].getWidth();
                    // The first scrolling row sits a quarter of the way down, 80 pixels for a
                    // height of 320. The second row lies three quarters of sprite 3's width below
                    // it.
                    this.sceneOffsets[2] = this.screenHeight >> 2;
                    this.sceneOffsets[5] = this.screenWidth - this.spriteSheet[2].getHeight() >> 1;
                    this.sceneOffsets[4] = this.sceneOffsets[2]
                            + (this.spriteSheet[3].getWidth() * 3 >> 2);
                    this.sceneOffsets[6] = this.screenWidth + (this.spriteSheet[7].getHeight() << 1);
                    this.sceneOffsets[7] = spawnOffsets[0];
                    this.sceneOffsets[10] = this.screenWidth;
                    this.sceneOffsets[12] = spawnOffsets[0]
                            + (this.spriteSheet[5].getWidth() >> 1);
                    this.sceneOffsets[8] = -(this.spriteSheet[6]
                            .getHeight() + (this.spriteSheet[8].getHeight() << 1));
                    this.sceneOffsets[9] = spawnOffsets[0];
                    this.sceneOffsets[11] = -this.spriteSheet[8].getHeight();
                    this.sceneOffsets[13] = spawnOffsets[0]
                            + (this.spriteSheet[6].getWidth() >> 1);

                    this.cloudX = new int[2];
                    this.cloudX[0] = this.screenWidth >> 2;
                    this.cloudX[1] = this.screenWidth >> 2 << 1;
                    this.cloudY = new int[2];
                    this.cloudY[0] = this.screenHeight >> 2;
                    this.cloudY[1] = this.screenHeight >> 2;
                    this.cloudTimer = new int[2];
                    // Starting on the right side with spawnTimer 0 makes the right-side pair move
                    // on the very first background step.
                    this.onRightSide = true;
                    this.spawnTimer = 0;
                    this.swayDirection = false;
                    return;
                }
                break;
            case 2:
            case 5:
                // Stages 2 and 5 first load the blocks of cache group 2, then hand the next six
                // indexes to the level scene as steps 0 to 5.
                if (index < AnimationCache.getBlockCount(2)) {
                    AnimationCache.loadBlock(2, index);
                    return;
                }
                if (index < 6 + AnimationCache.getBlockCount(2)) {
                    scene.loadStep(index - AnimationCache.getBlockCount(2));
                    return;
                }
                break;
            case 3:
                // Stage 3 starts the info screen on index 0 when hasContinue is set, and the title
                // screen on index 1 when hasBonus is set. Index 2 does nothing.
                if (index == 0 && hasContinue) {
                    infoScreen.start();
                }
                if (index == 1) {
                    if (hasBonus) {
                        titleScreen.start();
                        return;
                    }
                    break;
                }
                if (index == 2) {
                    return;
                }
                break;
            case 4:
                if (index == 0) {
                    this.sprite = new Sprite(131079);
                    return;
                }
                if (index == 1) {
                    AnimationCache.loadBlock(0, index - 1);
                    return;
                }
                if (index == 2) {
                    this.overlaySprite = new Sprite(131080);
                    return;
                }
                return;
            // Stage 6 loads the blocks of cache group 3 first. Later indexes, with the block count
            // subtracted, go to helpScreen.loadLevel.
            case 6:
                if (index < AnimationCache.getBlockCount(3)) {
                    AnimationCache.loadBlock(3, index);
                    return;
                }
                index -= AnimationCache.getBlockCount(3);
                helpScreen.loadLevel(index);
                break;
            default:
                break;
        }
    }

    /**
     * Undoes a stage's loading. Stages 2 and 6 release their scene and cache group and then
     * request garbage collection. Stage 0 also clears backdropLoaded so the label is built again
     * next time.
     */
    public final void unloadStage(int stage) {
        switch (stage) {
            case 0:
                this.backdrop = null;
                this.backdropLoaded = false;
                AnimationCache.unloadBlock(1);
                return;
            case 2:
                scene.release();
                AnimationCache.unloadBlock(2);
                System.gc();
                return;
            case 4:
                this.sprite.release();
                this.sprite = null;

                if (this.overlaySprite != null) {
                    this.overlaySprite.release();
                    this.overlaySprite = null;
                    return;
                }
                break;
            case 6:
                helpScreen.release();

                AnimationCache.unloadBlock(3);
                System.gc();

                break;
            default:
                break;
        }
    }

    /**
     * Returns 100 for selections 22, 23, 24, 27 and 35, 1 for selection 28, and 0 for all others.
     */
    public static int getCost(int selection) {
        switch (selection) {

            case 27:
            case 22:
            case 23:
            case 24:
            case 35:
                return 100;
            case 28:
                return 1;
            default:
                return 0;
        }

    }

    /**
     * On activation the music is stopped and lastMusicId forgotten, so the next updateMusic starts
     * the screen's track from scratch. On deactivation the level is paused and the current
     * BaseScreen is suspended.
     */
    public final void setActive(boolean isActive) {
        if (isActive) {
            Game.stopMusic();

            // forget the current track so it is started again
            this.lastMusicId = -1;
        } else {
            scene.pause();
            BaseScreen.current.suspend();
        }
    }

    public final void runCommand(int index, int data) {
        switch (index) {
            // On screen 22, data 1 selects title option 0 and starts the title screen.
            case 22:
                if (data == 1) {
                    titleScreen.select(0);
                    titleScreen.start();
                    return;
                }
                break;
            case 23:
            case 24:
                if (data == 1) {
                    // The resource starts with a byte giving the column count, followed by 4 ints
                    // per column in column order. For a count of 2, the ints fill
                    // linkData[0..3][0] and then linkData[0..3][1].
                    byte[] byteArray = Game.loadResource(65548);
                    ByteArrayInputStream input = new ByteArrayInputStream(byteArray);
                    DataInputStream stream = new DataInputStream(input);

                    try {
                        byte columnCount = stream.readByte();

                        LinkPanel.linkData = new int[4][columnCount];

                        for (int column = 0; column < columnCount; column++) {
                            for (int row = 0; row < 4; row++) {
                                LinkPanel.linkData[row][column] = stream.readInt();
                            }
                        }

                        stream.close();
                        input.close();
                    } catch (IOException e) {
                        // do nothing
                    }

                    // Shows message 34 while the link list is being built from setting 5.
                    Game.showMessage(34, 160, null, 0);

                    String str;
                    String[] links;
                    if ((str = Game.getSetting(5)) != null) {
                        // count the links separated by "!.!"
                        int substrCount = 0;
                        int separator;
                        // For "a!.!b!.!c" this counts 3. For "a!.!" it counts 1, because the start
                        // then equals the length. An empty string counts 0, which leaves no links,
                        // so handleKey closes the panel right away.
                        for (int start = 0; start < str.length(); start = separator + "!.!".length()) {
                            substrCount++;
                            if ((separator = str.indexOf("!.!", start)) == -1) {
                                break;
                            }
                        }

                        String[] parsed = new String[substrCount];
                        int start = 0;
                        String language = Game.getText(161);

                        for (int i = 0; i < substrCount; i++) {
                            int end;
                            if ((end = str.indexOf("!.!", start)) == -1) {
                                end = str.length();
                            }

                            // An empty segment becomes "nolink" and "none" becomes null. Any other
                            // link gets the aid, clk, car and lng parameters added when they are
                            // missing, with car taken from setting 2 and lng from text 161.
                            if (start < end) {
                                String link = str.substring(start, end);
                                if ("none".equals(link)) {
                                    parsed[i] = null;
                                } else if (!"nolink".equals(link)) {
                                    if (link.indexOf("aid=") == -1) {
                                        link = link + "&aid=4";
                                    }
                                    if (link.indexOf("clk=") == -1) {
                                        link = link + "&clk=0";
                                    }
                                    if (link.indexOf("car=") == -1) {
                                        link = link + "&car=" + Game.getSetting(2);
                                    }
                                    if (link.indexOf("lng") == -1) {
                                        link = link + "&lng=" + language;
                                    }
                                    parsed[i] = link;
                                } else {
                                    parsed[i] = "nolink";
                                }
                            } else {
                                parsed[i] = "nolink";
                            }

                            // an application property may replace the link
                            String override;
                            // An application property "DCHOC-GMG-" plus the index replaces the
                            // parsed link when it is not empty. After trimming, "none" or a value
                            // equal to setting 25 becomes null.
                            if ((override = Game.getAppProperty("DCHOC-GMG-" + i)) != null
                                    && !override.equals("")) {
                                String trimmed;
                                if ((trimmed = override.trim()).equals("none") || trimmed.equals(Game.getSetting(25))) {
                                    trimmed = null;
                                }
                                parsed[i] = trimmed;
                            }

                            start = end + "!.!".length();
                        }

                        links = parsed;
                    } else {
                        links = new String[]{"none"};
                    }

                    // linkData rows are passed in the order 1, 3, 0, 2 together with the link
                    // list. Page building and paging are then left to LinkPanel and handleKey.
                    LinkPanel.init(LinkPanel.linkData[1], LinkPanel.linkData[3], LinkPanel.linkData[0], LinkPanel.linkData[2], links, 34, 5);
                    return;
                }

                // Data 2 on the link screens only saves settings.
                if (data == 2) {
                    this.saveSettings();
                    return;
                }
                break;

            case 27:
                // On screen 27, data 1 selects info option 4 and starts the info screen.
                if (data == 1) {
                    infoScreen.select(4);
                    infoScreen.start();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Turning sound on from mode 0 sets mode 3, that is bits 1 and 2, and keeps any non-zero mode
     * as it is. Turning it off sets mode 0.
     */
    private static void setSoundMode(boolean enabled) {
        int soundMode;

        soundMode = Game.getAudioMode();

        if (enabled) {
            if (soundMode == 0) {
                soundMode = 1;
                soundMode |= 2;
            }
        } else {
            soundMode = 0;
        }

        Game.setAudioMode(soundMode);
    }

    /**
     * Picks the track for a screen index and starts it only when it differs from the last one.
     * Screens with no track stop the music. Nothing changes while a pending link involves screen
     * 24.
     */
    private void updateMusic(int key) {
        int musicId;

        if (this.pendingLink && (key == 24 || this.lastKey == 24)) {
            return;
        }

        musicId = -1;

        // Cases 1 to 22 fall through into the shared menu track. On screen 28, difficulty 0 with
        // an odd selectedSlot, such as 3, gets the alternate level track.
        switch (key) {
            case 1:
            case 15:
            case 3:
            case 21:
            case 16:
            case 17:
            case 14:

            case 2:
            case 5:
            case 22:
            case 0:
                musicId = 65541;
                break;
            default:
                break;

            case 28:
                if (difficulty == 0 && selectedSlot % 2 != 0) {
                    musicId = 65544;
                } else {
                    musicId = 65543;
                }
                break;
            case 39:
                musicId = 65545;
                break;
        }

        if (musicId == -1) {
            Game.stopMusic();
        } else if (musicId != this.lastMusicId) {
            Game.playSound(musicId, -1);
        }

        this.lastMusicId = musicId;
    }

    /**
     * Writes the locale, the audio mode and the ad flag in the same order the constructor reads
     * them back.
     */
    private void saveSettings() {
        DataReader stream;

        stream = DataReader.create();

        stream.writeByte(this.stageIndex);
        stream.writeByte(Game.getAudioMode());
        stream.writeBoolean(this.adsDisabled);
        Game.saveRecord("settings", stream, 1);
    }

    /**
     * Puts every persisted value back to its default, including GameSession.stateFlag, and passes
     * a null record to saveRecord for "gamedata". autoPlay and vibrate become true here, while the
     * constructor starts them false.
     */
    private static void resetGameData() {
        int i0;

        i0 = 0;
        while (i0 < itemCounts.length) {
            if (i0 == 0) {
                itemCounts[i0] = 0;
            } else {
                itemCounts[i0] = 2;
            }

            i0++;
        }

        for (i0 = 0; i0 < stageClears.length; i0++) {
            stageClears[i0] = 0;
        }

        for (i0 = 0; i0 < hintsShown.length; i0++) {
            hintsShown[i0] = 0;
        }

        for (i0 = 0; i0 < slotStatus.length; i0++) {
            slotStatus[i0] = 0;
        }

        for (i0 = 0; i0 < slotLabels.length; i0++) {
            for (int j = 0; j < slotLabels[i0].length; j++) {
                slotLabels[i0][j] = "0 : 00";
                slotValues[i0][j] = 0;
            }
        }

        gameStarted = true;
        neverPlayed = false;
        hasCheats = false;
        autoPlay = true;
        vibrate = true;
        firstRun = true;

        bestScore = 0;
        selectedSlot = 0;
        totalProgress = 0;
        deathCount = 0;
        coinCount = 0;

        keyCount = 0;
        timePlayed = 0;
        bonusCount = 0;
        achievements = 0;
        secretUnlocked = false;

        GameSession.stateFlag = false;

        // Flag 1 is passed here and also in saveSettings, while saveGameData passes 0.
        Game.saveRecord("gamedata", (DataReader) null, 1);
    }

    /**
     * Writes every persisted value in exactly the order loadGameData reads it. Adding, removing or
     * reordering a field, or changing Config.levelCount, changes the layout, and a stored record
     * would then be read into the wrong fields.
     */
    private void saveGameData() {
        int i;
        int j;
        DataReader data;

        // Nothing is saved while the exit controller reports status 4.
        if (Game.getExitController().getStatus() == 4) {
            return;
        }

        // cheated progress is never stored
        if (cheatUnlocked) {
            return;
        }

        data = DataReader.create();

        for (i = 0; i < itemCounts.length; i++) {
            data.writeInt(itemCounts[i]);
        }

        for (i = 0; i < stageClears.length; i++) {
            data.writeInt(stageClears[i]);
        }

        for (i = 0; i < hintsShown.length; i++) {
            data.writeInt(hintsShown[i]);
        }

        for (i = 0; i < slotStatus.length; i++) {
            data.writeInt(slotStatus[i]);
        }

        data.writeBoolean(firstRun);

        for (i = 0; i < slotLabels.length; i++) {
            for (j = 0; j < slotLabels[i].length; j++) {

                String label = slotLabels[i][j];
                // Each label goes straight to the underlying stream with writeUTF, skipped once
                // the writer is closed. loadGameData reads it back with readUTF, followed by the
                // paired int.
                if (!data.closed) {
                    try {
                        data.stream.writeUTF(label);
                    } catch (IOException e) {

                    }
                }

                data.writeInt(slotValues[i][j]);
            }
        }

        data.writeBoolean(gameStarted);
        data.writeBoolean(neverPlayed);
        data.writeBoolean(hasCheats);
        data.writeBoolean(autoPlay);
        data.writeBoolean(vibrate);
        data.writeInt(selectedSlot);
        data.writeInt(totalProgress);
        data.writeInt(deathCount);
        data.writeInt(coinCount);
        data.writeInt(keyCount);
        data.writeInt(timePlayed);
        data.writeInt(bonusCount);
        data.writeInt(achievements);
        data.writeBoolean(secretUnlocked);
        data.writeBoolean(GameSession.stateFlag);
        Game.saveRecord("gamedata", data, 0);
    }

    /**
     * A missing record keeps the constructor's defaults. A record that ends early resets every
     * value and passes a null record to saveRecord.
     */
    private void loadGameData() {
        DataReader loadedData;
        if ((loadedData = Game.loadRecord("gamedata")) != null) {
            try {

                int i;
                for (i = 0; i < itemCounts.length; i++) {
                    itemCounts[i] = loadedData.readInt();
                }

                for (i = 0; i < stageClears.length; i++) {
                    stageClears[i] = loadedData.readInt();
                }

                for (i = 0; i < hintsShown.length; i++) {
                    hintsShown[i] = loadedData.readInt();
                }

                for (i = 0; i < slotStatus.length; i++) {
                    slotStatus[i] = loadedData.readInt();
                }

                firstRun = loadedData.readBoolean();

                for (i = 0; i < slotLabels.length; i++) {
                    for (int j = 0; j < slotLabels[i].length; j++) {
                        slotLabels[i][j] = loadedData.readUTF();
                        slotValues[i][j] = loadedData.readInt();
                    }
                }


                gameStarted = loadedData.readBoolean();
                neverPlayed = loadedData.readBoolean();
                hasCheats = loadedData.readBoolean();
                autoPlay = loadedData.readBoolean();
                vibrate = loadedData.readBoolean();
                selectedSlot = loadedData.readInt();
                totalProgress = loadedData.readInt();
                deathCount = loadedData.readInt();
                coinCount = loadedData.readInt();
                keyCount = loadedData.readInt();
                timePlayed = loadedData.readInt();
                bonusCount = loadedData.readInt();
                achievements = loadedData.readInt();
                secretUnlocked = loadedData.readBoolean();
                GameSession.stateFlag = loadedData.readBoolean();
            } catch (EOFException e) {
                // incomplete record, start over
                resetGameData();
            }
        }
    }

    /**
     * Makes the first handleKey after a resume skip the screen logic, so that frame's elapsed time
     * does not reach any screen.
     */
    public final void resume() {
        this.skipNextKey = true;
    }

    private static boolean isFullscreenMenu(Menu menu) {
        if (menu.menuType == 4 || menu.menuType == 5) {
            return true;
        }
        return false;
    }

    /**
     * Chooses which items a menu shows, by screen and item. On screen 0, items 1 and 7 exclude
     * each other through adsDisabled. Screens 14 and 16 swap items at Config.requiredProgress. Any
     * combination not listed is shown.
     */
    private boolean isEnabled(int state, int item) {
        switch (state) {
            case 0:
                if (item == 8) {
                    return false;
                }

                if (item == 1) {
                    if (this.hasSettingsText && !this.adsDisabled) {
                        return true;
                    }
                    return false;
                }

                if (item == 7) {
                    if (this.hasSettingsText && this.adsDisabled) {
                        return true;
                    }
                    return false;
                }

                if (item == 3) {
                    if (Game.getText(53) != null) {
                        return true;
                    }
                    return false;
                }

                if (item == 0) {
                    if (this.infoScreen.getMenuText() != null) {
                        return true;
                    }
                    return false;
                }

                if (item == 11) {
                    return false;
                }

                if (item == 5) {
                    return false;
                }

                if (item == 4) {
                    return true;
                }
                break;

            case 1:
                if (item == 0) {
                    return true;
                }
                if (item == 1) {
                    return false;
                }
                break;

            case 4:
                if (item == 0) {
                    return false;
                }
                if (item == 1) {
                    return true;
                }
                if (item == 2) {
                    return false;
                }
                if (item == 4) {
                    if (Game.getLocales().length > 1) {
                        return true;
                    }
                    return false;
                }
                if (item == 3) {
                    return false;
                }
                break;

            case 10:
                if (item == 2) {
                    return false;
                }
                if (item == 3) {
                    return true;
                }
                if (item == 4) {
                    return false;
                }
                if (item == 5) {
                    return false;
                }
                if (item == 7) {
                    if (difficulty == 0) {
                        return true;
                    }
                    return false;
                }
                break;

            // Below the required progress screen 14 shows item 0, and from it onward item 1, so
            // exactly one of the two appears.
            case 14:
                if (item == 0) {
                    if (getTotalProgress() < Config.requiredProgress) {
                        return true;
                    }
                    return false;
                } else if (item == 1) {
                    if (getTotalProgress() >= Config.requiredProgress) {
                        return true;
                    }
                    return false;
                }
                break;

            case 16:
                if (item == 2) {
                    if (getTotalProgress() >= Config.requiredProgress) {
                        return true;
                    }
                    return false;
                } else {
                    if (item == 1) {
                        return true;
                    }
                }
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Menus 8 and 9 get one item per locale, with width argument 35 for menu 8 and 31 for menu 9.
     * Menu 17 gets 7 as its second layout argument, matching its seven entries, and menu 15 gets
     * one per level.
     */
    public final void addItem(int type, Menu menu, int imageX, int imageY, int imageW) {
        if (type != 8 && type != 9) {
            if (type == 17) {
                menu.setLayout(3, 7, imageW);
                return;
            } else if (type == 15) {
                menu.setLayout(3, Config.levelCount, imageW);
                return;
            }

            menu.setLayout(imageX, imageY, imageW);
        } else {
            String[][] locales = Game.getLocales();
            menu.setLayout(imageX, locales.length, imageW);
            imageX = 35;
            if (type != 8) {
                imageX = 31;
            }

            for (imageY = 0; imageY < locales.length; imageY++) {
                menu.addItem(imageY, 0, locales[imageY][0], null, imageX);
            }
        }

    }

    /**
     * The title text is used only when there is no sprite. hasSprite never goes back to false once
     * any sprite has been set.
     */
    public final void setItemText(Menu menu, String text, Sprite sprite, int style) {
        menu.setTitle(sprite == null ? text : null, null, style);
        menu.hasSprite = menu.hasSprite || sprite != null;
        menu.itemSprite = sprite;
    }

    public static void setItemImage(Menu menu, String text, Image image, int index) {
        menu.setTitle(image == null ? text : null, image, index);
    }

    public final void setSlotValue(Menu menu, int selectedIndex, int selection) {
        menu.itemActions[selection] = selectedIndex;
    }

    /**
     * Adds an item only if isEnabled allows it, using the sprite when present and the images
     * otherwise. Item 1 of screen 0 also gets per-frame durations and the backdrop label.
     */
    public final void addDualItem(int type, Menu menu, int x, int flags, String text, Sprite sprite, Image[] images, int width) {
        if (!this.isEnabled(type, x)) return;

        if (sprite != null) {
            menu.addItem(x, flags, text, sprite, width);
        } else {
            menu.addItem(x, flags, text, images, width);
        }


        if (type != 0) return;

        boolean animated = false;

        if (x == 1) {
            animated = true;
        }

        if (!animated) return;

        // Frame durations in milliseconds: five frames of 300 and one of 1000, 2800 in total per
        // cycle.
        int[] durations = {300, 300, 300, 300, 1000, 300};

        TextLabel itemLabel = this.backdrop;
        // These per-item arrays are sized from itemCount on first use, so the menu's item count
        // must be final before this item is added.
        if (menu.frameDurations == null) {
            menu.frameDurations = new int[menu.itemCount][];
        }

        menu.frameDurations[x] = durations;
        if (menu.itemLabels == null) {
            menu.itemLabels = new TextLabel[menu.itemCount];
        }

        menu.itemLabels[x] = itemLabel;
    }

    public final void addTextItem(int type, Menu menu, int x, String text, Sprite sprite, Image[] images, String[] options, Sprite secondSprite, Image[] secondImages, int width) {
        if (this.isEnabled(type, x)) {
            // When sprites are given, the item's width is raised to at least the second sprite's
            // width, and both sprites are stored beside the text and options.
            if (sprite != null || secondSprite != null) {
                menu.setDualItem(x, text, null, options, null, width);
                menu.itemWidths[x] = Math.max(menu.itemWidths[x], secondSprite != null ? secondSprite.getWidth() : 0);
                menu.itemSprites[x] = sprite;
                menu.secondSprites[x] = secondSprite;
            } else {
                menu.setDualItem(x, text, images, options, secondImages, width);
            }
        }
    }

    /**
     * Adds a value item with its limit when isEnabled allows it. A sprite is stored separately
     * instead of the image frames.
     */
    public final void addLabeledItem(int type, Menu menu, int x, String text, Sprite sprite, Image[] images, int value, int limit, int width) {
        if (this.isEnabled(type, x)) {
            if (sprite != null) {
                menu.setStepItem(x, text, null, value, limit, width);
                menu.itemSprites[x] = sprite;
            } else {
                menu.setStepItem(x, text, images, value, limit, width);
            }
        }
    }

    public static void applyMode(Menu menu, int index) {

        menu.setMode(index);
    }

    /**
     * Menu types 4 and 5 are shrunk to fit and centered in the area above the soft keys; other
     * menus fill the screen. For 240x320, a 20-pixel bar and a fitted size of 200x150, the bounds
     * are x = 20 and y = 75.
     */
    public final void layoutMenu(Menu menu) {
        int height;
        int width;
        int x;
        int y;

        x = 0;
        y = 0;
        width = this.screenWidth;
        height = this.screenHeight;

        if (isFullscreenMenu(menu)) {
            height = this.screenHeight - Game.getSoftKeyHeight();
            int fittedWidth = menu.fitWidth(width);
            int fittedHeight = menu.fitHeight(fittedWidth, height);
            x = width - fittedWidth >> 1;
            y = height - fittedHeight >> 1;
            width = fittedWidth;
            height = fittedHeight;
        }

        menu.setBounds(x, y, width, height);
    }

    /**
     * Returns false for codes 7, 8, 20 and 21, and true for all others.
     */
    public static boolean usesDefaultLayout(int code) {
        switch (code) {
            default:
                return true;

            case 7:

            case 21:

                return false;

            case 8:
            case 20:
        }
        return false;
    }

    /**
     * Tiles loadingSprite across the screen starting just above and left of the corner, then draws
     * a centered bar half the screen wide. progress runs from 0 to 100. For a width of 240 at 50,
     * the fill is (120-4)*50/100 = 58 pixels, and the bar is never less than 5 pixels tall.
     */
    public final void paintProgressBar(int progress) {
        int x;
        int y;
        int width;
        int height;
        int fillWidth;

        Surface surface;

        surface = Game.getGraphics();
        surface.setColor(3649495);
        surface.fillRect(0, 0, this.screenWidth, this.screenHeight);

        x = -loadingSprite.getHeight() / 3;
        while (x < this.screenWidth) {
            y = -loadingSprite.getWidth() >> 1;
            while (y < this.screenHeight) {
                loadingSprite.draw(x, y);
                y += loadingSprite.getWidth();
            }
            x += loadingSprite.getHeight();
        }

        width = this.screenWidth >> 1;
        height = Math.max(this.screenHeight >> 6, 5);
        x = this.screenWidth - width >> 1;
        y = this.screenHeight - height >> 1;
        fillWidth = (width - 4) * progress / 100;

        surface.setColor(0);
        surface.drawRect(x, y, width - 1, height - 1);

        surface.setColor(0xCC6600);
        surface.fillRect(x + 2, y + 2, fillWidth, height - 4);
    }

}
