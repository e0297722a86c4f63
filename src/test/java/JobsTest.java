/*
 * End-to-end tests that drive the game on the emulator through Phone: they start it, advance time,
 * press keys, pick menu entries and wait for screen numbers from the screen script, then check
 * pixels, soft keys and static game state. Each test gets fresh statics from the Fresh runner, and
 * end shuts the phone down after each.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** One test a job of the game (../shared/GUIDE.md), played on MicroEmulator as a user would. */
@RunWith(Fresh.class)
public class JobsTest
{
	@After
	public void end()
	{
		Phone.end();
	}

	@Test
	public void startShowsLoadingBarSplashesThenMainMenu() throws Exception
	{
		Phone.start();
		Phone.step(40);
		// After 40 ms the loading bar shows: a black frame pixel on a white backdrop.
		assertEquals("loading bar frame", 0x000000, Phone.pixel(60, 154));
		assertEquals("loading bar backdrop", 0xffffff, Phone.pixel(5, 5));
		List<Integer> screens = new ArrayList<Integer>();
		List<Integer> colours = new ArrayList<Integer>();
		// Each new screen is recorded once with a sample pixel, FIRE answers screen 9, and the
		// loop stops at the main menu 0 or after 20 s.
		for (int t = 0; t < 20000 && Phone.screen() != 0; t += 40)
		{
			if (Phone.screen() >= 0 && !screens.contains(Phone.screen()))
			{
				screens.add(Phone.screen());
				colours.add(Phone.pixel(120, 160));
			}
			if (Phone.screen() == 9)
			{
				Phone.press(Phone.FIRE);
			}
			Phone.step(40);
		}
		// Expected order: splashes 20 and 21, screen 9, then title 29.
		assertEquals(Arrays.asList(20, 21, 9, 29), screens);
		assertEquals("splashes", Arrays.asList(0xff8800, 0x3366cc), colours.subList(0, 2));
		assertEquals(0, Phone.screen());
		assertEquals("select", 0, Game.getSoftKey(0));
		assertEquals("exit", 6, Game.getSoftKey(1));
	}

	@Test
	public void menusLeadToHelpAndBackThenQuit() throws Exception
	{
		Phone.start();
		Phone.home();
		// The top 240 by 40 strip is compared before and after a second to show the background
		// moves.
		int[] before = new int[240 * 40];
		Phone.frame.getRGB(before, 0, 240, 0, 0, 240, 40);
		Phone.run(1000);
		int[] after = new int[240 * 40];
		Phone.frame.getRGB(after, 0, 240, 0, 0, 240, 40);
		assertFalse("animated background", Arrays.equals(before, after));
		// Entry 9 leads to screen 1, whose first line is text 18 and whose right soft key is 5.
		Phone.choose(9);
		Phone.waitFor(1);
		assertEquals(Game.getText(18), Phone.text(Phone.menu(), 0));
		assertEquals("back", 5, Game.getSoftKey(1));
		Phone.soft(5);
		Phone.waitFor(0);
		Phone.choose(12);
		assertTrue("quit", Phone.quit());
	}

	@Test
	public void optionsSetSoundLanguageAndResetProgress() throws Exception
	{
		Phone.start();
		Phone.home();
		GameScreen.stageClears[0] = 3;
		GameScreen.itemCounts[1] = 0;
		Phone.choose(4);
		Phone.waitFor(4);
		String english = Phone.text(Phone.menu(), 1);
		// Each LEFT on the sound option changes the mode: one press from 3 to 2, two more to 0.
		Phone.press(Phone.LEFT);
		assertEquals("effects only", 2, Game.getAudioMode());
		Phone.press(Phone.LEFT, Phone.LEFT);
		assertEquals("sound off", 0, Game.getAudioMode());
		// Entry 4 opens screen 8, where entry 1 picks the second locale and returns to screen 4
		// with texts reloaded.
		Phone.choose(4);
		Phone.waitFor(8);
		Phone.choose(1);
		Phone.waitFor(4);
		assertEquals(1, Game.getLocaleIndex());
		assertNotEquals(english, Phone.text(Phone.menu(), 1));
		assertEquals(Game.getText(20), Phone.text(Phone.menu(), 1));
		// Entry 5 opens screen 7; soft key 16 confirms, clearing stage 0 and setting level 2's
		// count back to 2.
		Phone.choose(5);
		Phone.waitFor(7);
		Phone.soft(16);
		Phone.waitFor(4);
		assertEquals(0, GameScreen.stageClears[0]);
		assertEquals(2, GameScreen.itemCounts[1]);
	}

	@Test
	public void storyHeroChoiceMapAndLevelStart() throws Exception
	{
		Phone.start();
		Phone.home();
		// Fifteen stages at 3 stars make 45 stars: enough for the second hero, not the third.
		Arrays.fill(GameScreen.stageClears, 0, 15, 3);
		Phone.choose(2);
		Phone.waitFor(16);
		Phone.choose(0);
		Phone.waitFor(39);
		assertNotNull("milestone popup", Phone.get(Phone.map(), "popupSprite"));
		Phone.closePopups();
		Phone.press(Phone.FIRE);
		Phone.run(400);
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
		Phone.run(400);
		assertEquals("third hero refused below 60 stars", 39, Phone.screen());
		Phone.press(Phone.LEFT, Phone.FIRE);
		Phone.waitFor(28);
		assertEquals("second hero open at 45 stars", 1, Phone.hero().type);
		assertEquals(0, LevelScreen.stageIndex);
	}

	@Test
	public void levelPausesResumesAndEndsWithTheResultOpeningTheNext() throws Exception
	{
		Phone.start();
		Phone.home();
		Phone.toMap(0);
		Phone.playLevel();
		// Soft key 9 pauses to screen 10, and entry 0 resumes the level on 28.
		Phone.soft(9);
		Phone.waitFor(10);
		Phone.choose(0);
		Phone.waitFor(28);
		Phone.closeDialogs();
		Phone.reachDoor();
		Phone.result();
		assertEquals(3, LevelScreen.stars);
		assertTrue("score", LevelScreen.score > 0);
		assertNotNull("result panel", Phone.dialog());
		Phone.leaveResult();
		// Winning stores 3 stars for stage 0 and sets level 2's count to 0, which opens it.
		assertEquals(3, GameScreen.stageClears[0]);
		assertEquals("level 2 open", 0, GameScreen.itemCounts[1]);
	}

	@Test
	public void timeAttackAndEndlessEndAndKeepTheirBestScores() throws Exception
	{
		Phone.start();
		Phone.home();
		// 27 stages at 3 stars open the other modes; 100 coins stand for an earlier best.
		Arrays.fill(GameScreen.stageClears, 0, 27, 3);
		GameScreen.coinCount = 100;
		Phone.choose(2);
		Phone.waitFor(16);
		Phone.choose(1);
		Phone.waitFor(28);
		Phone.closeDialogs();
		assertEquals(1, GameScreen.difficulty);
		Phone.run(60000);
		LevelScreen.bonusCount = 3; // three doors reached in this run
		// 122 s in all run out the time attack; three doors must raise the best to 300.
		Phone.run(62000);
		Phone.result();
		assertEquals("time attack best raised", 300, GameScreen.coinCount);
		assertEquals(3, GameScreen.keyCount);
		// FIRE until bonusCount is 0, which marks a new run, at most 20 tries.
		for (int i = 0; i < 20 && LevelScreen.bonusCount != 0; i++)
		{
			Phone.press(Phone.FIRE);
			Phone.run(400);
		}
		assertEquals("a new run", 0, LevelScreen.bonusCount);
		Phone.run(2000);
		Phone.closeDialogs();
		// Pause and take entry 8 back to the main menu before starting endless.
		Phone.soft(9);
		Phone.waitFor(10);
		Phone.choose(8);
		Phone.waitFor(0);
		Phone.choose(2);
		Phone.waitFor(16);
		// A best of 1000 that the coming run should not beat.
		GameScreen.timePlayed = 1000;
		Phone.choose(2);
		Phone.waitFor(28);
		Phone.closeDialogs();
		assertEquals(2, GameScreen.difficulty);
		LevelScreen.bonusCount = 2; // two doors reached in this run
		// Jump and hold LEFT until rating falls to 0, at most 30 rounds.
		for (int i = 0; i < 30 && LevelScreen.rating > 0; i++)
		{
			Phone.idle();
			Phone.press(Phone.UP);
			Phone.hold(Phone.LEFT, 3000);
			Phone.run(2000);
		}
		Phone.result();
		assertEquals("endless best kept", 1000, GameScreen.timePlayed);
		assertEquals(2, GameScreen.bonusCount);
	}

	@Test
	public void achievementsShowSevenEntriesIconsByTheirBits() throws Exception
	{
		Phone.start();
		Phone.home();
		Arrays.fill(GameScreen.stageClears, 0, 27, 3);
		// Bits 1 and 8 set: entries 0 and 2 show the earned icon, the rest the other.
		GameScreen.achievements = 1 | 8;
		Phone.choose(6);
		Phone.waitFor(17);
		Menu[] pages = (Menu[]) Phone.get(Phone.menu(), "children");
		int[] bits = { 1, 4, 8, 16, 32, 64, 128 };
		for (int i = 0; i < 7; i++)
		{
			assertSame("entry " + i, GameScreen.iconSprites[(GameScreen.achievements & bits[i]) != 0 ? 1 : 0],
					pages[i].itemSprites[1]);
		}
		Phone.press(Phone.RIGHT);
		assertEquals("next entry", 1, Phone.menu().selectedIndex);
	}

	@Test
	public void progressOfAWonLevelIsThereAfterARestart() throws Exception
	{
		Phone.start();
		Phone.home();
		Phone.toMap(0);
		Phone.playLevel();
		Phone.reachDoor();
		Phone.result();
		Phone.leaveResult();
		Phone.restart();
		Phone.home();
		assertEquals(3, GameScreen.stageClears[0]);
		Phone.toMap(0);
		// UP on the map should reach slot 1, level 2, since it stayed open.
		Phone.press(Phone.UP);
		Phone.run(500);
		assertEquals("level 2 still open", 1, GameScreen.selectedSlot);
	}

	@Test
	public void cheatCodeOpensEveryLevelAndKey7FinishesOne() throws Exception
	{
		// Setting 16 turns cheats on; the keys 7364846 open a popup and '0' follows it.
		Phone.start("DCHOC-16=1");
		Phone.home();
		Phone.press('7', '3', '6', '4', '8', '4', '6');
		assertNotNull("cheat popup", Phone.get(Phone.game(), "popupMenu"));
		Phone.press('0');
		Phone.toMap(0);
		for (int i = 0; i < Config.levelCount; i++)
		{
			assertEquals("level " + i + " open", 0, GameScreen.itemCounts[i]);
		}
		Phone.playLevel();
		// Key 7 in a level ends it with 3 stars.
		Phone.press('7');
		Phone.result();
		assertEquals(3, LevelScreen.stars);
	}

	@Test
	public void moreGamesShowsAPageALinkAndOpensTheChosenOne() throws Exception
	{
		// Setting 5 holds two links separated by "!.!", giving two pages.
		Phone.start("DCHOC-5=http://one.example!.!http://two.example");
		Phone.home();
		Phone.choose(1);
		Phone.waitFor(23);
		Phone.run(200);
		assertEquals(2, LinkPanel.pageCount);
		assertNotNull("arrows", LinkPanel.rightArrow);
		Phone.press(Phone.RIGHT);
		assertEquals(1, LinkPanel.current);
		Phone.soft(34);
		assertEquals(1, Phone.links.size());
		assertTrue(Phone.links.get(0), Phone.links.get(0).startsWith("http://two.example"));
	}

	@Test
	public void trialOverLeavesOnlyBuyAndQuitAndExitScreenShowsOnQuit() throws Exception
	{
		// Setting 12 and a saved record "pc" holding 2 lead straight to screen 25, where only buy
		// and quit work.
		Phone.boot("DCHOC-10=http://buy.example", "DCHOC-12=2");
		Phone.saveRecord("pc", new byte[] { 2 });
		Phone.launch();
		Phone.reach(25);
		assertEquals("buy", 24, Game.getSoftKey(0));
		assertEquals("quit", 6, Game.getSoftKey(1));
		Phone.press(Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, '0', '2');
		Phone.run(4000);
		assertEquals(25, Phone.screen());
		assertFalse(Phone.quit());
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(Arrays.asList("http://buy.example"), Phone.links);
		assertTrue("quit", Phone.quit());

		// On a second start, soft key 1 leaves 25, and quitting from the main menu shows 27 with
		// buy before leaving.
		Phone.start("DCHOC-10=http://buy.example", "DCHOC-12=2");
		Phone.reach(25);
		Phone.soft(1);
		Phone.home();
		Phone.choose(12);
		Phone.reach(27);
		assertEquals("buy", 24, Game.getSoftKey(0));
		Phone.soft(5);
		assertTrue("quit", Phone.quit());
	}

	@Test
	public void titleScreensAtStartFromTheMenuAndOnQuit() throws Exception
	{
		Phone.start();
		// Title screen 29 leaves by itself within 3.5 s; opened from entry 3 it is screen 22 and
		// waits for a key; quitting goes through 32.
		Phone.reach(29);
		TitleScreen title = (TitleScreen) Phone.get(Phone.game(), "titleScreen");
		assertEquals("DCiGloo", Phone.get(title.menu, "title"));
		Phone.run(3500);
		assertEquals("leaves by itself", 0, Phone.screen());
		Phone.choose(3);
		Phone.waitFor(22);
		Phone.run(5000);
		assertEquals("waits for a key", 22, Phone.screen());
		Phone.press(Phone.FIRE);
		Phone.waitFor(0);
		Phone.choose(12);
		Phone.waitFor(32);
		assertNotNull(title.menu);
		assertTrue("quit", Phone.quit());
	}
}
