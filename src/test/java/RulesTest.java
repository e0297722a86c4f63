/*
 * Tests that run the game on a headless phone through Phone, each under the Fresh runner, pressing
 * keys and stepping time as a player would while they read and set the game's fields by
 * reflection. Most tests begin with Phone.start and Phone.home, set up state by writing
 * GameScreen's static fields directly, and then check screens, records or fields. Records such as
 * "gamedata", "settings" and "pc" outlive Phone.restart, so a test can write them in one run and
 * read them back in the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the jobs rest on. */
@RunWith(Fresh.class)
public class RulesTest
{
	/**
	 * Runs even when an assertion fails partway, so the MIDlet's loop thread and sound never carry
	 * over into the next test.
	 */
	@After
	public void end()
	{
		Phone.end();
	}

	/**
	 * Names of public static GameScreen fields, read through getField, so each must stay public
	 * and static; fill and saved walk them in the same order.
	 */
	private static final String[] SAVED = { "itemCounts", "stageClears", "hintsShown", "slotStatus", "firstRun",
			"slotLabels", "slotValues", "gameStarted", "neverPlayed", "hasCheats", "autoPlay", "vibrate", "selectedSlot",
			"totalProgress", "deathCount", "coinCount", "keyCount", "timePlayed", "bonusCount", "achievements",
			"secretUnlocked" };

	/** Gives every field GameScreen saves a value made from the seed (other seed, other values). */
	private static void fill(int seed) throws Exception
	{
		// The shape of each field picks what is written: for seed 3 and an int[] at f = 2, the
		// entries run 6, 9, 12, 6, ….
		for (int f = 0; f < SAVED.length; f++)
		{
			Field field = GameScreen.class.getField(SAVED[f]);
			Object value = field.get(null);
			// Rows of two-level arrays are filled for the first Config.levelCount columns, so
			// every row must be at least that long.
			for (int i = 0; value instanceof Object[] && i < ((Object[]) value).length; i++)
			{
				for (int j = 0; j < Config.levelCount; j++)
				{
					if (value instanceof int[][])
					{
						((int[][]) value)[i][j] = seed * (i + j);
					}
					else
					{
						((String[][]) value)[i][j] = seed + " : " + i + j;
					}
				}
			}
			for (int i = 0; value instanceof int[] && i < ((int[]) value).length; i++)
			{
				((int[]) value)[i] = seed * (i % 3 + f);
			}
			// A Boolean is true when seed + f is odd; an Integer gets seed * f % 30, so seed 0
			// makes every Integer zero.
			if (value instanceof Boolean || value instanceof Integer)
			{
				field.set(null, value instanceof Boolean ? (Object) ((seed + f) % 2 == 1) : (Object) (seed * f % 30));
			}
		}
		// Stores the value getTotalProgress derives from the filled fields, so the snapshot holds
		// that derived value rather than a seed-made one.
		GameScreen.totalProgress = GameScreen.getTotalProgress();
		GameSession.stateFlag = seed % 2 == 1;
	}

	private static String saved() throws Exception
	{
		StringBuilder text = new StringBuilder();
		for (String name : SAVED)
		{
			// Wrapping the value in an Object[] lets deepToString print nested arrays and plain
			// boxed values the same way.
			text.append(name).append(Arrays.deepToString(new Object[] { GameScreen.class.getField(name).get(null) }));
		}
		return text.append(" stateFlag ").append(GameSession.stateFlag).toString();
	}

	@Test
	public void gameDataKeepsEverySavedFieldAndAShortRecordStartsOver() throws Exception
	{
		Phone.start();
		Phone.home();
		fill(3);
		String saved = saved();
		Phone.choose(4);
		Phone.waitFor(4);
		Phone.soft(5);
		Phone.waitFor(0);
		// Overwrites memory before the restart, so equal text afterwards can only come from the
		// record written when leaving screen 4.
		fill(0);
		Phone.restart();
		Phone.home();
		assertEquals(saved, saved());

		byte[] data = Phone.record("gamedata");
		// copyOf cuts the record to 200 bytes; loading it must fall back to a new game: nothing
		// cleared, level 1 open (0), level 2 locked (2).
		Phone.saveRecord("gamedata", Arrays.copyOf(data, 200));
		Phone.restart();
		Phone.home();
		assertEquals("levels cleared", 0, GameScreen.getTotalProgress());
		assertEquals("level 1 open", 0, GameScreen.itemCounts[0]);
		assertEquals("level 2 locked", 2, GameScreen.itemCounts[1]);
	}

	@Test
	public void settingsBringBackSoundAndLanguageAtStart() throws Exception
	{
		Phone.start();
		Phone.home();
		Phone.choose(4);
		Phone.waitFor(4);
		Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT);
		Phone.choose(4);
		Phone.waitFor(8);
		Phone.choose(1);
		Phone.waitFor(4);
		assertNotNull(Phone.record("settings"));
		Phone.restart();
		// Stops before the main menu: launch sets sound mode 3, so mode 0 here can only come from
		// the "settings" record.
		Phone.reach(29);
		assertEquals("sound", 0, Game.getAudioMode());
		assertEquals("language", 1, Game.getLocaleIndex());
		Phone.waitFor(0);
		assertEquals(Game.getText(10), Phone.get(Phone.menu(), "title"));
	}

	@Test
	public void trialCountsEachStartAgainstSetting12() throws Exception
	{
		Phone.start("DCHOC-10=http://buy.example");
		Phone.reach(25);
		assertNull("no count without setting 12", Phone.record("pc"));
		// A fresh phone; the four launches below share its records, so the start count in "pc"
		// grows by one per launch.
		Phone.boot("DCHOC-10=http://buy.example", "DCHOC-12=2");
		for (int start = 1; start <= 4; start++)
		{
			Phone.launch();
			Phone.reach(25);
			assertArrayEquals(new byte[] { (byte) start }, Phone.record("pc"));
			// Up to the limit of 2 starts, soft key 0 carries command 1; from the third start on
			// it carries command 24.
			assertEquals("start " + start, start <= 2 ? 1 : 24, Game.getSoftKey(0));
			Phone.end();
		}
	}

	@Test
	public void cheatCodeNeedsSetting16AndTheWholeSequence() throws Exception
	{
		Phone.start();
		Phone.home();
		// Key codes are the digit characters; without DCHOC-16 even the full sequence opens no
		// popup.
		Phone.press('7', '3', '6', '4', '8', '4', '6', '1');
		assertNull(Phone.get(Phone.game(), "popupMenu"));
		assertEquals(0, GameScreen.getTotalProgress());

		Phone.start("DCHOC-16=1");
		Phone.home();
		Phone.press('7', '3', '6', '4', '8', '4', '0', '6');
		assertNull("broken sequence", Phone.get(Phone.game(), "popupMenu"));
		// After the sequence broken by '0', the seven keys typed anew must open the popup on their
		// own.
		Phone.press('7', '3', '6', '4', '8', '4', '6');
		assertNotNull(Phone.get(Phone.game(), "popupMenu"));
		// Taken before the cheat, so the final compare shows that leaving settings does not write
		// the cheated progress.
		byte[] stored = Phone.record("gamedata");
		Phone.press('1');
		assertEquals("every star", Config.progressTotal, GameScreen.getTotalProgress());
		assertEquals(3, GameScreen.stageClears[Config.levelCount - 1]);
		Phone.choose(4);
		Phone.waitFor(4);
		Phone.soft(5);
		Phone.waitFor(0);
		assertArrayEquals("cheated progress not saved", stored, Phone.record("gamedata"));
	}

	@Test
	public void wonLevelGivesStarsForLivesTimeAndItemsAndItsScore() throws Exception
	{
		Phone.start();
		Phone.home();
		Phone.toMap(0);
		Phone.playLevel();
		Phone.reachDoor();
		Phone.result();
		int par = Config.parTimesFirstHero[0];
		assertEquals(3, LevelScreen.stars);
		// 300 per star, 200 per life left and a second per second under twice par; with a par of
		// 30000 ms and 20000 ms played: 250 + 900 + 600 + 40 = 1790.
		int best = 250 + 3 * 300 + 3 * 200 + (2 * par - (Integer) Phone.get(LevelScreen.class, "elapsedMs")) / 1000;
		assertEquals(best, LevelScreen.score);
		assertEquals("story best score", best, GameScreen.deathCount);
		Phone.leaveResult();

		Phone.playLevel();
		Phone.press(Phone.UP);
		Phone.idle();
		Phone.press(Phone.UP);
		Phone.idle();
		// Walking left for two seconds costs a life, which the rating check below confirms;
		// waiting a full par afterwards also loses the time star.
		Phone.hold(Phone.LEFT, 2000);
		Phone.closeDialogs();
		Phone.run(3000);
		assertEquals("a life lost", 2, LevelScreen.rating);
		Phone.run(par);
		Phone.reachDoor();
		Phone.result();
		assertEquals("items star only", 1, LevelScreen.stars);
		assertEquals(250 + 300 + 2 * 200 + (2 * par - (Integer) Phone.get(LevelScreen.class, "elapsedMs")) / 1000,
				LevelScreen.score);
		assertEquals("best stars kept", 3, GameScreen.stageClears[0]);
		assertEquals("best score kept", best, GameScreen.deathCount);
	}

	/** A platform of the row within reach (margin) of the hero's feet, or null. */
	private static Mover under(int row, int margin)
	{
		Actor hero = Phone.hero();
		for (Mover m : (Mover[]) Phone.get(Phone.level(), "enemyList"))
		{
			if (m.row == row && m.x + m.hitX <= hero.x + hero.hitX + hero.hitWidth + margin
					&& m.x + m.hitX + m.hitWidth + margin >= hero.x + hero.hitX)
			{
				return m;
			}
		}
		return null;
	}

	@Test
	public void heroRidesAMovingRowAndFallsInAnEmptyOne() throws Exception
	{
		Phone.start();
		Phone.home();
		GameScreen.itemCounts[1] = 0;
		Phone.toMap(0);
		Phone.press(Phone.UP);
		Phone.run(500);
		Phone.playLevel();
		assertEquals(1, LevelScreen.stageIndex);
		Phone.press(Phone.UP);
		Phone.idle();
		assertEquals(6, Phone.hero().row);
		// Waits until no platform of row 5 is within 20 px, so the hop lands in an empty spot.
		for (int t = 0; t < 15000 && under(5, 20) != null; t += 40)
		{
			Phone.step(40);
		}
		Phone.hold(Phone.UP, 400);
		assertEquals("falls in", 6, Phone.hero().state);
		Phone.closeDialogs();
		Phone.run(3000);
		assertEquals("a life lost", 2, LevelScreen.rating);

		Phone.press(Phone.UP);
		Phone.idle();
		// Waits for a platform that overlaps the hero by at least 4 px, so the hop lands on it.
		for (int t = 0; t < 15000 && under(5, -4) == null; t += 40)
		{
			Phone.step(40);
		}
		Phone.press(Phone.UP);
		Phone.idle();
		assertEquals("on the moving row", 5, Phone.hero().row);
		int x = Phone.hero().x;
		Phone.run(1000);
		assertTrue("carried", Phone.hero().x > x + 10);
		assertTrue(Phone.hero().isActive());
		assertEquals(2, LevelScreen.rating);
	}

	@Test
	public void opponentRunsThirdHeroIsFastestAndSwimsOneAndAHalfSecondsOffADivingTurtle() throws Exception
	{
		Phone.start();
		Phone.home();
		// Marks levels 1 to 20 as cleared and opens level 18, the selected slot, for the hop to
		// the third hero on its map.
		Arrays.fill(GameScreen.stageClears, 0, 20, 3);
		GameScreen.itemCounts[17] = 0;
		GameScreen.selectedSlot = 17;
		Phone.toMap(0);
		Phone.press(Phone.FIRE);
		Phone.run(400);
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
		Phone.waitFor(28);
		Phone.closeDialogs();
		assertEquals(2, Phone.hero().type);
		Runner opponent = (Runner) Phone.get(Phone.level(), "playerSprite");
		int x = opponent.x;
		Phone.run(1000);
		assertNotEquals("opponent runs", x, opponent.x);
		x = Phone.hero().x;
		Phone.hold(Phone.RIGHT, 400);
		assertEquals("21 px a 128 ms", 60, Phone.hero().x - x);

		Phone.idle();
		// Half the hero's width as a negative margin means a platform must reach under the hero's
		// middle.
		int middle = -Phone.hero().hitWidth / 2;
		for (int t = 0; t < 15000 && under(6, middle) == null; t += 40)
		{
			Phone.step(40);
		}
		Phone.press(Phone.UP);
		Phone.idle();
		// Waits for a row-5 platform in state 4 that is not yet engaged, the turtle to stand on
		// before it dives.
		for (int t = 0; t < 15000 && (under(5, middle) == null || under(5, middle).state != 4 || under(5, middle).engaged); t += 40)
		{
			Phone.step(40);
		}
		Phone.press(Phone.UP);
		Phone.idle();
		Mover turtle = under(5, middle);
		for (int t = 0; t < 4000 && !turtle.engaged; t += 40)
		{
			Phone.step(40);
		}
		// Swimming lasts more than 1.4 s after the turtle is seen engaged and ends in drowning by
		// 1.8 s.
		Phone.run(1400);
		assertTrue("swims", Phone.hero().isActive());
		Phone.run(400);
		assertEquals("drowns", 6, Phone.hero().state);
	}

	@Test
	public void mapMovesOnlyToOpenLevels() throws Exception
	{
		Phone.start();
		Phone.home();
		Phone.toMap(0);
		Phone.press(Phone.UP);
		Phone.run(500);
		// itemCounts[1] of 2 keeps level 2 locked; setting it to 0 opens it.
		assertEquals("level 2 locked", 0, GameScreen.selectedSlot);
		GameScreen.itemCounts[1] = 0;
		Phone.press(Phone.UP);
		Phone.run(500);
		assertEquals("level 2 open", 1, GameScreen.selectedSlot);
		Phone.press(Phone.LEFT);
		Phone.run(500);
		assertEquals("level 3 locked", 1, GameScreen.selectedSlot);
		Phone.press(Phone.DOWN);
		Phone.run(500);
		assertEquals(0, GameScreen.selectedSlot);
		Phone.soft(13);
		Phone.waitFor(16);
	}

	@Test
	public void menuItemsLeadToTheirScreensAndBackToTheSameItem() throws Exception
	{
		Phone.start();
		Phone.home();
		// Each pair is a main-menu item and the screen it opens; soft key 5 returns to the menu
		// with the cursor on that item.
		int[][] moves = { { 2, 16 }, { 4, 4 }, { 6, 17 }, { 9, 1 }, { 10, 3 } };
		for (int[] move : moves)
		{
			Phone.choose(move[0]);
			Phone.waitFor(move[1]);
			Phone.soft(5);
			Phone.waitFor(0);
			assertEquals("cursor kept", move[0], Phone.menu().selectedIndex);
		}
		Phone.restart();
		List<Integer> screens = new ArrayList<Integer>();
		for (int t = 0; t < 20000 && Phone.screen() != 0; t += 40)
		{
			if (Phone.screen() >= 0 && !screens.contains(Phone.screen()))
			{
				screens.add(Phone.screen());
			}
			Phone.step(40);
		}
		// After the first run, the language choice (screen 9) is not asked again, and with no
		// DCHOC settings no trial screen such as 25 shows.
		assertEquals("language asked once, no trial screens", Arrays.asList(20, 21, 29), screens);
	}
}
