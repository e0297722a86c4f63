/*
 * A popup panel that opens by growing, shows a Menu, then closes by shrinking, driven by the
 * caller through update, paint and handleKey. A state field sequences it: 1 while progress climbs
 * to 300, 2 while fully open and taking keys, 3 while progress falls back to 0, then 0. The
 * constructor picks a vertical position and builds the menu content by type: type 8 is a
 * three-slot chooser whose slots unlock at total progress 45 and 60, type 9 lists the next
 * progress goal, and other types show a text line or a nested icon menu. Type 2 also reveals five
 * result elements one at a time while open. Confirming keys are written into static fields of
 * LevelScreen or LevelScreen2 before the panel closes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResultPanel {
    private Menu menu;
    public int type;
    /**
     * Anchor offsets read from animation 131249. Indices 1 to 13 are used by paint and the draw
     * helpers, relative to left and top.
     */
    private Point[] positions;

    private int cursorX;
    private int boxHeight;
    private int top;
    private int boxWidth;
    /**
     * 1 opening, 2 open, 3 closing, 0 finished. Only state 2 draws the menu and accepts keys.
     */
    private int state;
    /**
     * Open amount from 0 to 300. paint draws nothing below 75, and the frame size scales with it.
     */
    private int progress;
    private Sprite[] sprites;
    private int elapsed;
    private boolean animated;
    /**
     * Starts at 300, so the first type 2 element is revealed on the first update in state 2, with
     * no wait.
     */
    private int timer;
    private int menuHeight;
    private int itemIndex;
    /**
     * Flags for the five type 2 result elements, in reveal order: 0 timer and rating, 1 kill
     * counts, 2 time, 3 score, 4 stars.
     */
    private int[] revealed;
    private int revealCount;
    private String extraText;

    private int screenWidth;
    private int screenHeight;

    /**
     * Nine frame pieces. paint tiles index 8 as the fill and uses 0 and 4 for the top and bottom
     * edges and 2 and 6 for the right and left edges. Indices 1, 3, 5 and 7 are the corners.
     */
    private static int[] spriteIds = {
        131113, 131114, 131115, 131116, 131117, 131118, 131119, 131120, 131121
    };
    private Sprite[] borderSprites;

    /**
     * Scratch values shared by paint and the draw helpers. They are recomputed on every call and
     * carry nothing between frames.
     */
    private int drawY;
    private int labelX;
    private int labelY;
    private int digitValue;
    private int totalWidth;

    private String numberText;

    /**
     * Left edge of the animated frame. Only paint sets it, and only when animated is true, so
     * without animation the type 2 elements are placed from x 0.
     */
    private int left;

    private int textWidth;

    /**
     * A boxH of -1 makes the height fit the menu content, capped at 90% of the screen height. An
     * animFlag of 0 turns off the frame drawing. headerId and messageId of -1 mean no text for
     * that part. The items parameter is not read here.
     */
    ResultPanel(int boxW, int boxH, int position, int headerId, int messageId, String[] items, int panelType, int animFlag) {
        cursorX = 0;
        boxWidth = boxW;
        boxHeight = boxH;
        type = panelType;
        if (animFlag == 0) {
            animated = false;
        } else {
            animated = true;
        }
        progress = 0;
        state = 1;
        menu = null;
        // Same start value as the reveal interval, so reveals begin at once (see the timer field).
        timer = 300;
        screenWidth = Game.getScreenWidth();
        screenHeight = Game.getScreenHeight();
        positions = AnimationCache.getAnimation(131249).getPoints();
        revealed = new int[5];
        revealCount = 0;
        // Only type 2 loads these. Indices 2 and 5 are used as digit strips (frame n shows digit
        // n), 0 and 4 are kill-count decorations, and 6 to 8 are the three stars, each fixed to
        // its own frame.
        if (type == 2) {
            sprites = new Sprite[9];
            sprites[0] = AnimationCache.getAnimation(131188);
            sprites[1] = AnimationCache.getAnimation(131184);
            sprites[2] = AnimationCache.getAnimation(131189);
            sprites[3] = AnimationCache.getAnimation(131185);
            sprites[4] = AnimationCache.getAnimation(131187);
            sprites[5] = AnimationCache.getAnimation(131139);
            sprites[6] = AnimationCache.getAnimation(131248);
            sprites[7] = AnimationCache.getAnimation(131247);
            sprites[8] = AnimationCache.getAnimation(131250);
            sprites[6].setFrame(0);
            sprites[7].setFrame(1);
            sprites[8].setFrame(2);
        }
        borderSprites = new Sprite[spriteIds.length];
        for (int idx = 0; idx < borderSprites.length; idx++) {
            borderSprites[idx] = AnimationCache.getAnimation(spriteIds[idx]);
        }
        // Example with screen height 320 and box height 100: position 0 gives 320>>5 minus 3 = 7,
        // and positions 1 and -1 both give 110. Any other value leaves top at 0.
        if (position != -1) {
            if (position == 0) {
                top = (Game.getScreenHeight() >> 5) - 3;
            } else if (position == 1) {
                top = (Game.getScreenHeight() - boxHeight) >> 1;
            } else if (position == 2) {
                // Sits the box on the bottom edge, above the bottom margin reported by Game.
                top = Game.getScreenHeight() - boxHeight - Game.getBottomMargin();
            }
        } else {
            top = (Game.getScreenHeight() >> 1) - (boxHeight >> 1);
        }
        menu = new Menu();
        menu.setColumns(2);
        itemIndex = 0;
        extraText = "";
        // Slot 0 is always open. Slots 1 and 2 need total progress of at least 45 and 60. A locked
        // slot gets text 144 and a different icon. An open slot shows its stored label, or text
        // 146 when its value for the selected slot is 0 or less.
        if (type == 8) {
            menu.setLayout(0, 3, 2);
            menu.setTitle(Game.getText(105), null, 1);
            if (GameScreen.slotValues[0][GameScreen.selectedSlot] > 0) {
                menu.addItem(0, 0, GameScreen.slotLabels[0][GameScreen.selectedSlot], AnimationCache.getAnimation(131238), -1);
            } else {
                menu.addItem(0, 0, Game.getText(146), AnimationCache.getAnimation(131238), -1);
            }
            if (GameScreen.getTotalProgress() >= 45) {
                if (GameScreen.slotValues[1][GameScreen.selectedSlot] > 0) {
                    menu.addItem(1, 0, GameScreen.slotLabels[1][GameScreen.selectedSlot], AnimationCache.getAnimation(131251), -1);
                } else {
                    menu.addItem(1, 0, Game.getText(146), AnimationCache.getAnimation(131251), -1);
                }
            } else {
                menu.addItem(1, 0, Game.getText(144), AnimationCache.getAnimation(131258), -1);
            }
            if (GameScreen.getTotalProgress() >= 60) {
                if (GameScreen.slotValues[2][GameScreen.selectedSlot] > 0) {
                    menu.addItem(2, 0, GameScreen.slotLabels[2][GameScreen.selectedSlot], AnimationCache.getAnimation(131173), -1);
                } else {
                    menu.addItem(2, 0, Game.getText(146), AnimationCache.getAnimation(131173), -1);
                }
            } else {
                menu.addItem(2, 0, Game.getText(144), AnimationCache.getAnimation(131257), -1);
            }
            menu.setCursor(0);
            menu.rebuild();
        } else if (type == 9) {
            menu.setLayout(1, 9, 3);
            menu.setTitle((new StringBuffer()).append(Game.getText(58)).append(" ").append(GameScreen.getTotalProgress()).toString(), null, 3);
            menu.setLabels(GameScreen.headerLabel, GameScreen.footerLabel, GameScreen.footerLabel);
            if (GameScreen.getTotalProgress() < Config.thresholds[0]) {
                menu.addItem(itemIndex, 1, Game.getText(154), (Image[]) null, -1);
                itemIndex++;
                menu.addItem(itemIndex, 1, (new StringBuffer()).append("x ").append(Config.thresholds[0]).toString(), AnimationCache.getAnimation(131154), -1);
                itemIndex++;
                menu.addItem(itemIndex, 1, Game.getText(87), (Image[]) null, -1);
                itemIndex++;
                menu.addItem(itemIndex, 1, Game.getText(88), (Image[]) null, -1);
                itemIndex++;
            } else if (GameScreen.getTotalProgress() < Config.thresholds[1]) {
                menu.addItem(itemIndex, 1, Game.getText(154), (Image[]) null, -1);
                itemIndex++;
                menu.addItem(itemIndex, 1, (new StringBuffer()).append("x ").append(Config.thresholds[1]).toString(), AnimationCache.getAnimation(131154), -1);
                itemIndex++;
                menu.addItem(itemIndex, 1, Game.getText(87), (Image[]) null, -1);
                itemIndex++;
                menu.addItem(itemIndex, 1, Game.getText(88), (Image[]) null, -1);
                itemIndex++;
            } else if (GameScreen.getTotalProgress() < Config.thresholds[2]) {
                menu.addItem(itemIndex, 1, Game.getText(154), (Image[]) null, -1);
                itemIndex++;
                menu.addItem(itemIndex, 1, (new StringBuffer()).append("x ").append(Config.thresholds[2]).toString(), AnimationCache.getAnimation(131154), -1);
                itemIndex++;
                menu.addItem(itemIndex, 1, Game.getText(87), (Image[]) null, -1);
                itemIndex++;
                menu.addItem(itemIndex, 1, Game.getText(88), (Image[]) null, -1);
                itemIndex++;
            } else if (GameScreen.getTotalProgress() < 45) {
                menu.addItem(itemIndex, 1, Game.getText(154), (Image[]) null, -1);
                itemIndex++;
                menu.addItem(itemIndex, 1, "x 45", AnimationCache.getAnimation(131154), -1);
                itemIndex++;
                menu.addItem(itemIndex, 1, Game.getText(87), (Image[]) null, -1);
                itemIndex++;
                menu.addItem(itemIndex, 1, Game.getText(107), (Image[]) null, -1);
                itemIndex++;
            } else if (GameScreen.getTotalProgress() < 60) {
                menu.addItem(itemIndex, 1, Game.getText(154), (Image[]) null, -1);
                itemIndex++;
                menu.addItem(itemIndex, 1, "x 60", AnimationCache.getAnimation(131154), -1);
                itemIndex++;
                menu.addItem(itemIndex, 1, Game.getText(87), (Image[]) null, -1);
                itemIndex++;
                menu.addItem(itemIndex, 1, Game.getText(108), (Image[]) null, -1);
                itemIndex++;
            } else if (GameScreen.getTotalProgress() < Config.requiredProgress) {
                menu.addItem(itemIndex, 1, Game.getText(154), (Image[]) null, -1);
                itemIndex++;
                menu.addItem(itemIndex, 1, (new StringBuffer()).append("x ").append(Config.requiredProgress).toString(), AnimationCache.getAnimation(131154), -1);
                itemIndex++;
                menu.addItem(itemIndex, 1, Game.getText(87), (Image[]) null, -1);
                itemIndex++;
                menu.addItem(itemIndex, 1, Game.getText(34), (Image[]) null, -1);
                itemIndex++;
            }
        } else {
            menu.setLayout(1, 4, 3);
            // extraText must be set before fillMenu runs, because fillMenu reads it. With
            // messageId -1 it stays empty.
            if (messageId != -1) {
                extraText = Game.getText(messageId);
            }
            if (headerId != -1) {
                if (messageId != -1) {
                    // The header and the message are joined into one line, with no separator
                    // added.
                    menu.addItem(itemIndex, 1, (new StringBuffer()).append(Game.getText(headerId)).append(extraText).toString(), (Image[]) null, -1);
                } else {
                    menu.addItem(itemIndex, 1, Game.getText(headerId), (Image[]) null, -1);
                }
            } else if (LevelScreen.newRecord && GameScreen.itemCounts[2] == 0 && GameScreen.difficulty == 0) {
                fillMenu(menu);
            } else if (LevelScreen.hasBossFlag && GameScreen.difficulty == 0) {
                fillMenu(menu);
                // Clearing the flag makes the boss variant appear only once, for the next panel
                // built after it is set.
                if (LevelScreen.hasBossFlag) {
                    LevelScreen.hasBossFlag = false;
                }
            } else {
                menu.addItem(itemIndex, 1, extraText, (Image[]) null, -1);
            }
        }
        // Example with screen height 320: the fit is capped at 288, and boxHeight takes the fitted
        // value so that paint and getBoxHeight use the real size.
        if (boxH == -1) {
            menuHeight = menu.fitHeight(boxW, (Game.getScreenHeight() * 90) / 100);
            menu.setPosition(boxW, menuHeight, false);
            boxHeight = menuHeight;
        } else {
            menu.setPosition(boxW, boxH, false);
        }
        menu.rebuild();
    }

    /**
     * Replaces the layout the constructor set, and puts one child menu in slot 0: an icon, an
     * empty spacer line, then extraText.
     */
    private void fillMenu(Menu menu) {
        menu.setLayout(3, 1, 3);
        Menu[] subMenus;
        subMenus = new Menu[1];
        subMenus[0] = new Menu();
        subMenus[0].setLayout(1, 4, 3);
        subMenus[0].addItem(0, 1, null, AnimationCache.getAnimation(131256), -1);
        subMenus[0].addItem(1, 1, "", (Image[]) null, -1);
        subMenus[0].addItem(2, 1, extraText, (Image[]) null, -1);
        menu.setChild(0, subMenus[0]);
        menu.setCursor(0);
    }

    /**
     * Draws the frame scaled by progress, then, once fully open, the menu and any revealed type 2
     * elements.
     */
    public final void paint(Graphics g) {
        if (progress < 75) {
            return;
        }
        if (animated) {
            // Example with boxWidth 200 and progress 150: width is 200*150/300 = 100, centered by
            // the next line. At progress 300 it equals the full box.
            int width = Math.min(boxWidth, (boxWidth * Math.abs(progress)) / 300);
            int height = Math.min(boxHeight, (boxHeight * Math.abs(progress)) / 300);
            int centerX = (screenWidth >> 1) - (width >> 1);
            int top2 = this.top;
            left = centerX;
            // The fill is tiled in whole sprites, and the clip trims the last row and column to
            // the current size.
            g.setClip(centerX, top2, width, height);
            for (int y = top2; y < top2 + height; y += borderSprites[8].getHeight()) {
                for (int x = centerX; x < centerX + width; x += borderSprites[8].getWidth()) {
                    borderSprites[8].draw(g, x, y);
                }
            }
            // Edge and corner pieces start at the far edge (centerX + width, top + height), so
            // they sit outside the filled area on the right and bottom. The clips let them
            // overhang only along their own axis.
            g.setClip(centerX, 0, width, screenHeight);
            for (int x = centerX; x < centerX + width; x += borderSprites[0].getWidth()) {
                borderSprites[0].draw(g, x, top2);
                borderSprites[4].draw(g, x, top2 + height);
            }
            g.setClip(0, top2, screenWidth, height);
            for (int y = top2; y < top2 + height; y += borderSprites[2].getHeight()) {
                borderSprites[2].draw(g, centerX + width, y);
                borderSprites[6].draw(g, centerX, y);
            }
            // The clip is reset so the corners and everything drawn later are not trimmed.
            g.setClip(0, 0, screenWidth, screenHeight);
            borderSprites[1].draw(g, centerX + width, top2);
            borderSprites[3].draw(g, centerX + width, top2 + height);
            borderSprites[5].draw(g, centerX, top2 + height);
            borderSprites[7].draw(g, centerX, top2);
        }
        drawY = 0;
        // The menu is hidden while the frame grows or shrinks, because state 2 is only entered
        // with progress at 300.
        if (menu != null && state == 2) {
            drawY = this.top;
            // When fully open this x matches left, since width then equals boxWidth.
            menu.paintAt(g, screenWidth / 2 - boxWidth / 2, drawY);
            if (type == 2) {
                if (revealed[0] == 1) {
                    // The label position is the timer sprite's frame-0 offset added to anchor 4.
                    // It is computed before the centered case, which overrides labelX.
                    labelX = left + positions[4].x + LevelScreen.timerSprite.getFrame(0).x;
                    labelY = this.top + positions[4].y + LevelScreen.timerSprite.getFrame(0).y;
                    if (GameScreen.difficulty == 0) {
                        // A stage with no kill target has no kill-count row, so the timer sprite
                        // is centered on the screen.
                        if (Config.killTargets[LevelScreen.stageIndex] > 0) {
                            LevelScreen.timerSprite.draw(left + positions[4].x, positions[4].y + this.top);
                        } else {
                            LevelScreen.timerSprite.draw(Game.getScreenWidth() / 2 - LevelScreen.timerSprite.getWidth() / 2, positions[4].y + this.top);
                        }
                        // A rating below 1 falls back to frame 0. Otherwise the rating is used as
                        // the frame index.
                        if (LevelScreen.rating < 1) {
                            LevelScreen.scoreSprite.setFrame(0);
                        } else {
                            LevelScreen.scoreSprite.setFrame(LevelScreen.rating);
                        }
                        if (Config.killTargets[LevelScreen.stageIndex] > 0) {
                            LevelScreen.scoreSprite.draw(labelX, labelY);
                        } else {
                            labelX = (Game.getScreenWidth() >> 1) - (LevelScreen.timerSprite.getWidth() >> 1) + LevelScreen.timerSprite.getFrame(0).x;
                            LevelScreen.scoreSprite.draw(labelX, labelY);
                        }
                    } else if (GameScreen.difficulty == 1) {
                        if (Config.killTargets[LevelScreen.stageIndex] > 0) {
                            LevelScreen.timerSprite.draw(left + positions[4].x, positions[4].y + this.top);
                            // On difficulty 1 the bonus count is shown as text beside the timer in
                            // place of the rating sprite. Anchor 20 is TOP|LEFT in the MIDP
                            // Graphics constants.
                            GameScreen.footerLabel.draw(g, (new StringBuffer()).append("").append(LevelScreen.bonusCount).toString(), labelX - 6, labelY - (GameScreen.footerLabel.getHeight() >> 2), 20);
                        } else {
                            LevelScreen.timerSprite.draw(Game.getScreenWidth() / 2 - LevelScreen.timerSprite.getWidth() / 2, positions[4].y + this.top);
                            labelX = (Game.getScreenWidth() >> 1) - (LevelScreen.timerSprite.getWidth() >> 1) + LevelScreen.timerSprite.getFrame(0).x;
                            GameScreen.footerLabel.draw(g, (new StringBuffer()).append("").append(LevelScreen.bonusCount).toString(), labelX - 6, labelY - (GameScreen.footerLabel.getHeight() >> 2), 20);
                        }
                    }
                }
                // Each count is shown as one frame of the digit strip, so the count itself picks
                // the frame.
                if (revealed[1] == 1 && Config.killTargets[LevelScreen.stageIndex] > 0) {
                    int enemyKills = LevelScreen.enemyKills;
                    int unlock = Config.killTargets[LevelScreen.stageIndex];
                    sprites[0].draw(left + positions[5].x, positions[5].y + this.top);
                    sprites[4].draw(left + positions[7].x, positions[7].y + this.top);
                    // The same sprite is drawn twice, so its frame is set before each draw: first
                    // the kills, then the target.
                    sprites[5].setFrame(enemyKills);
                    sprites[5].draw(left + positions[6].x, positions[6].y + this.top);
                    sprites[5].setFrame(unlock);
                    sprites[5].draw(left + positions[8].x, positions[8].y + this.top);
                }
                // The time row is never shown on difficulty 1.
                if (revealed[2] == 1 && GameScreen.difficulty != 1) {
                    drawTime(g, LevelScreen.minutes, LevelScreen.seconds);
                }
                if (revealed[3] == 1) {
                    drawLabeledNumber(g, LevelScreen.score);
                }
                if (revealed[4] == 1) {
                    if (GameScreen.difficulty == 1) {
                        // Difficulty 1 replaces the stars with text 153, centered (anchor 17 is
                        // TOP|HCENTER). Its y uses top times 4/3, not top.
                        GameScreen.headerLabel.draw(g, Game.getText(153), Game.getScreenWidth() >> 1, positions[1].y + (top << 2) / 3, 17);
                        return;
                    }
                    int starCount = LevelScreen.stars;
                    // Difficulty 2 always shows all three stars, whatever the star count.
                    if (starCount == 3 || GameScreen.difficulty == 1 || GameScreen.difficulty == 2) {
                        sprites[6].draw(left + positions[1].x, positions[1].y + this.top);
                        sprites[7].draw(left + positions[2].x, positions[2].y + this.top);
                        sprites[8].draw(left + positions[3].x, positions[3].y + this.top);
                        return;
                    }
                    if (starCount == 2) {
                        sprites[6].draw(left + positions[1].x, positions[1].y + this.top);
                        sprites[7].draw(left + positions[2].x, positions[2].y + this.top);
                    } else if (starCount == 1) {
                        sprites[6].draw(left + positions[1].x, positions[1].y + this.top);
                    }
                }
            }
        }
    }

    /**
     * Draws minutes, a colon and zero-padded seconds as digit frames from anchor 11, then centers
     * text 143 using totalWidth.
     */
    private void drawTime(Graphics g, int minutes, int seconds) {
        totalWidth = sprites[5].getFrameWidth(0) * LevelScreen.timeText.length() + GameScreen.footerLabel.getStringWidth(Game.getText(143)) + GameScreen.footerLabel.getStringWidth(":");
        numberText = (new StringBuffer()).append("").append(minutes).toString();
        int startX = left;
        Point labelPos = positions[11];
        cursorX = startX + labelPos.x;
        // Each digit is taken by dividing by 10 once per later digit. Example: minutes 12 gives
        // "12"; at idx 0 one division gives 1, and at idx 1 none gives 12 % 10 = 2.
        for (int idx = 0; idx != numberText.length(); idx++) {
            digitValue = minutes;
            for (int pass = 0; pass != numberText.length() - idx - 1; pass++) {
                digitValue /= 10;
            }
            sprites[5].setFrame(digitValue % 10);
            Sprite s1 = sprites[5];
            int x = cursorX;
            int y = top;
            Point digitPos = positions[11];
            s1.draw(g, x, y + digitPos.y + 5);
            // Frames can differ in width, so the cursor advances by the width of the frame just
            // drawn.
            cursorX += sprites[5].getFrameWidth(digitValue % 10);
        }
        GameScreen.footerLabel.draw(g, " : ", cursorX, positions[9].y + top - (sprites[5].getHeight() >> 2) - 1 + 5, 20);
        cursorX += GameScreen.footerLabel.getStringWidth(" : ");
        digitValue = seconds;
        // Seconds under 10 get a leading 0. Example: 7 draws "0" here, then "7" in the loop below.
        // The padding digit is drawn without the 2-pixel shift the loop uses.
        if (seconds / 10 == 0) {
            sprites[5].setFrame(0);
            sprites[5].draw(g, cursorX, top + positions[11].y + 5);
            cursorX += sprites[5].getFrameWidth(digitValue % 10);
        }
        numberText = (new StringBuffer()).append("").append(seconds).toString();
        for (int idx = 0; idx != numberText.length(); idx++) {
            digitValue = seconds;
            for (int pass = 0; pass != numberText.length() - idx - 1; pass++) {
                digitValue /= 10;
            }
            sprites[5].setFrame(digitValue % 10);
            sprites[5].draw(g, cursorX + 2, top + positions[11].y + 5);
            cursorX += sprites[5].getFrameWidth(digitValue % 10);
        }
        // The subtraction binds before the shift, so x is (screen width - totalWidth) / 2.
        GameScreen.footerLabel.draw(g, Game.getText(143), Game.getScreenWidth() - totalWidth >> 1, positions[9].y + top, 20);
    }

    /**
     * Centers the score label on the screen, then draws value as digit frames centered in the box
     * at anchor 13.
     */
    private void drawLabeledNumber(Graphics g, int value) {
        textWidth = GameScreen.footerLabel.getStringWidth(LevelScreen.scoreText);
        TextLabel label1 = GameScreen.footerLabel;
        String text1 = LevelScreen.scoreText;
        // The subtraction binds before the shift, which centers the label: (screen width -
        // textWidth) / 2.
        int x1 = Game.getScreenWidth() - textWidth >> 1;
        Point labelPos1 = positions[12];
        label1.draw(g, text1, x1, labelPos1.y + top, 20);
        numberText = (new StringBuffer()).append("").append(value).toString();
        // Assumes every digit is as wide as frame 0 when centering. The cursor below still
        // advances by each frame's real width.
        totalWidth = sprites[2].getFrameWidth(0) * numberText.length();
        cursorX = left + ((boxWidth - totalWidth) >> 1);
        for (int idx = 0; idx != numberText.length(); idx++) {
            digitValue = value;
            for (int pass = 0; pass != numberText.length() - idx - 1; pass++) {
                digitValue /= 10;
            }
            sprites[2].setFrame(digitValue % 10);
            Sprite s1 = sprites[2];
            int x = cursorX;
            int y = top;
            Point digitPos = positions[13];
            s1.draw(g, x, y + digitPos.y + 7);
            cursorX += sprites[2].getFrameWidth(digitValue % 10);
        }
    }

    /**
     * Advances the state machine by dt. Example with dt 50: six updates fully open the panel, and
     * setState(2) then takes over.
     */
    public final void update(int dt) {
        switch (state) {
            case 1:
                progress = Math.min(progress + dt, 300);
                if (progress == 300) {
                    setState(2);
                    return;
                }
                break;
            case 2:
                if (type == 8) {
                    // While open, type 8 copies the menu selection into GameScreen.bestScore on
                    // every update, which the key handling checks to block locked slots.
                    GameScreen.bestScore = menu.selectedIndex;
                    LevelScreen2.refreshMusic();
                } else if (type == 2) {
                    timer += dt;
                    // Reveals at most one element per update, at 300-unit intervals, and stops
                    // after all five.
                    if (timer >= 300 && revealCount < 5) {
                        timer = 0;
                        revealed[revealCount] = 1;
                        revealCount++;
                    }
                    // Only the stars being shown are animated, one per star earned.
                    if (LevelScreen.stars == 3) {
                        sprites[6].update(dt);
                        sprites[7].update(dt);
                        sprites[8].update(dt);
                    } else if (LevelScreen.stars == 2) {
                        sprites[6].update(dt);
                        sprites[7].update(dt);
                    } else if (LevelScreen.stars == 1) {
                        sprites[6].update(dt);
                    }
                }
                elapsed += dt;
                if (menu != null) {
                    menu.scroll(dt);
                }
                break;
            case 3:
                // Mirrors opening. Reaching 0 sets state 0, after which update and paint do
                // nothing.
                progress = Math.max(progress - dt, 0);
                if (progress == 0) {
                    setState(0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keys count only while fully open. Key character 53 on action 0 confirms. Other keys under
     * actions 0 and 1 go to the menu. Action 3 with listed codes triggers per-type commands.
     */
    public final void handleKey(int keyCode, int action) {
        if (state != 2) {
            return;
        }
        if (action == 0 || action == 1) {
            switch (Game.getKeyChar(keyCode)) {
                case 53:
                    if (action == 0) {
                        // For type 2 with a positive rating, the first confirm shows all five
                        // elements at once. Once the stars are shown, control reaches break and
                        // then close.
                        if (type == 2 && LevelScreen.rating > 0) {
                            if (revealed[4] != 1) {
                                for (int idx = 0; idx < revealed.length; idx++) {
                                    revealed[idx] = 1;
                                }
                                return;
                            }
                        } else {
                            // Selecting slot 1 below progress 45, or slot 2 below progress 60,
                            // blocks both the stored key and the closing. This check runs for
                            // every type that reaches this branch.
                            if ((type == 8 || type == 9) && (GameScreen.getTotalProgress() >= 45 || GameScreen.bestScore != 1) && (GameScreen.getTotalProgress() >= 60 || GameScreen.bestScore != 2)) {
                                LevelScreen2.keyFlags = keyCode;
                            }
                            if (type == 7) {
                                LevelScreen.pendingAction = keyCode;
                            }
                            if (type == 10) {
                                LevelScreen.pendingAction = keyCode;
                            }
                            if (type == 5) {
                                LevelScreen.pendingAction = keyCode;
                            }
                            if ((GameScreen.getTotalProgress() >= 45 || GameScreen.bestScore != 1) && (GameScreen.getTotalProgress() >= 60 || GameScreen.bestScore != 2)) {
                                close();
                                return;
                            } else {
                                return;
                            }
                        }
                    } else {
                        // Action 1 on the confirm key is ignored.
                        return;
                    }
                    break;
                default:
                    if (menu != null) {
                        menu.keyEvent(keyCode, action);
                    }
                    return;
            }
        } else if (action == 3 && keyCode == 1 || action == 3 && keyCode == 2 || action == 3 && keyCode == 7 || action == 3 && keyCode == 0 || action == 3 && keyCode == 14) {
            if (type == 8) {
                // Type 8 accepts only code 0, and only when the selected slot is unlocked.
                if (action != 3 || keyCode != 0 || GameScreen.getTotalProgress() < 45 && GameScreen.bestScore == 1 || GameScreen.getTotalProgress() < 60 && GameScreen.bestScore == 2) {
                    return;
                }
                LevelScreen2.pendingKey = keyCode;
            } else if (type == 9) {
                LevelScreen2.pendingKey = keyCode;
            } else if (type == 7) {
                // Type 7 accepts only codes 2 and 7, and types 10 and 5 accept only 14. Types not
                // listed close on any accepted code unless a locked slot is selected.
                if ((action != 3 || keyCode != 2) && (action != 3 || keyCode != 7)) {
                    return;
                }
                LevelScreen.pendingKey = keyCode;
            } else if (type == 10) {
                if (action == 3 && keyCode == 14) {
                    LevelScreen.pendingKey = keyCode;
                } else {
                    return;
                }
            } else if (type == 5) {
                if (action == 3 && keyCode == 14) {
                    LevelScreen.pendingKey = keyCode;
                } else {
                    return;
                }
            } else {
                if (GameScreen.getTotalProgress() < 45 && GameScreen.bestScore == 1) {
                    return;
                }
                if (GameScreen.getTotalProgress() < 60 && GameScreen.bestScore == 2) {
                    return;
                }
            }
        } else {
            return;
        }
        close();
    }

    /**
     * Starts the shrink. Types 5, 7, 8, 9 and 10 leave LevelScreen key state alone, because they
     * store a pending key or action for their screen.
     */
    private void close() {
        setState(3);
        if (type != 10 && type != 5 && type != 7 && type != 8 && type != 9) {
            LevelScreen.resetKeys();
        }
    }

    public final int getBoxHeight() {
        return boxHeight;
    }

    /**
     * Entering state 2 forces progress to full, so the frame is drawn at full size even when state
     * is set directly without opening.
     */
    public final void setState(int newState) {
        if (newState == 2) {
            progress = 300;
        }
        state = newState;
    }

    public final int getState() {
        return state;
    }

    public final void setButton(int command, int side) {
        Game.setSoftKey(command, side);
    }

    public final int getTop() {
        return top;
    }

    /**
     * Writes option into the menu's value slot, then rebuilds the menu so the change shows. index
     * must be inside the menu's values array.
     */
    public final void setOption(int option, int index) {
        menu.values[index] = option;
        menu.rebuild();
    }
}
