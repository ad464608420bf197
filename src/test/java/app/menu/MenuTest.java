/*
 * Checks the in-game menu's status, equipment, spell, item, task and system pages, the save slots
 * and the options record by pressing keys on a running game and reading private state through the
 * field and intField helpers. Each test starts its own game with start() or startToTitle, and most
 * first walk onto the gift tile so the party, items and task exist. The helpers expect an order: a
 * game, then openMenu, then choose, because choose counts steps from the bar's first entry. Static
 * settings a test changes are put back in finally blocks, and end() stops the game and deletes
 * every save and options record so no test sees another's saves.
 */
package app.menu;

import static RenroNex.Play.*;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import RenroNex.RecordStore;
import app.core.Player;
import app.stats.Role;
import battle.BattleScene;
import scene2.Scene;

/**
 * The in-game menu (screen 3) and the saves, from a new game on the town map. The villager's gift
 * on tile 3,2 gives what the jobs need: three 金创膏, the equipment 200-202, the spell 回春咒, the
 * companion 萧雪 and the task 10; tile 1,2 autosaves.
 */
public class MenuTest
{
	private MapScene map;
	private Player player;

	/**
	 * Stops the game, then deletes slots 0 to 2 under both the save name and the start-map name,
	 * then the options record.
	 */
	@After
	public void end() throws Exception
	{
		stop();
		for (int slot = 0; slot < 3; slot++) {
			RecordStore.deleteRecord(MainGame.saveName + slot);
			RecordStore.deleteRecord(MainGame.startMapName + slot);
		}
		RecordStore.deleteRecord(MainGame.rmsName);
	}

	/**
	 * The player is cached here and read again after a load, since a load can place it elsewhere.
	 */
	private void start() throws Exception
	{
		this.map = (MapScene)newGame();
		this.player = this.map.getPlayer();
	}

	private MainGame game() throws Exception
	{
		return (MainGame)RenroNex.Play.game();
	}

	private MenuScreen menu() throws Exception
	{
		return (MenuScreen)field(game(), "gameMenu");
	}

	/**
	 * 0 while the bar has focus; choose(entry) leads to entry + 1, so the system page is 6 and the
	 * task list is 5.
	 */
	private int state() throws Exception
	{
		return intField(menu(), "state");
	}

	private Role hero(int i) throws Exception
	{
		return game().getRoles()[i];
	}

	/** A key pressed and released on the next frame, as a finger does. */
	private static void tap(int code) throws Exception
	{
		// hold covers the press and release; the extra frame lets the screen react before the
		// caller asserts.
		hold(code, 1);
		frames(1);
	}

	/** Closes the message box an event cell put up and waits for the map to take control again. */
	private void closeMessage() throws Exception
	{
		assertTrue(MainGame.messageBox.visible);
		key(FIRE);
		waitUntil(new Callable() {
			public Object call()
			{
				// Both conditions: map state 3 alone can come before the dialogue flag clears.
				return Boolean.valueOf(map.state == 3 && !MainGame.dialogueActive);
			}
		});
	}

	/** From the start tile to the villager's gift on 3,2. */
	private void takeGift() throws Exception
	{
		// Left along row 4, then up column 3; stepping onto 3,2 fires the gift, which adds the
		// companion, hence two roles.
		walkTo(LEFT, 3, 4);
		walkTo(UP, 3, 2);
		closeMessage();
		assertEquals(2, game().getRoles().length);
	}

	/** Key 1 (or the left soft key) on the map opens the menu bar; waits until it has slid in. */
	private void openMenu(int code) throws Exception
	{
		key(code);
		// Waits for screen 3, the menu, before its bar panel can be read.
		waitFor(3);
		final Scene bar = (Scene)field(menu(), "mainPanel");
		waitUntil(new Callable() {
			public Object call()
			{
				// The bar has slid in once its scroll reaches effectW; keys sent earlier could be
				// lost during the slide.
				return Boolean.valueOf(bar.getScrollX() == bar.effectW);
			}
		});
	}

	/** Opens the bar's entry: 0 status, 1 equipment, 2 spells, 3 items, 4 tasks, 5 system. */
	private void choose(int entry) throws Exception
	{
		// Counts RIGHT taps from entry 0, so the cursor must be on status when the bar opens;
		// choose(4) moves four times to tasks.
		for (int i = 0; i < entry; i++)
			tap(RIGHT);
		tap(FIRE);
		assertEquals(entry + 1, state());
	}

	private String text(String panel) throws Exception
	{
		Scene p = (Scene)field(menu(), panel);
		// Null when the panel is not open, otherwise the text of its first element.
		return p == null ? null : p.getElement(0).getText();
	}

	@Test
	public void statusShowsTheSelectedHerosStatsAndLeftRightSwitchesHeroes() throws Exception
	{
		start();
		takeGift();
		openMenu(LEFT_SOFT);
		choose(0);
		app.menu2.InfoPanel stats = (app.menu2.InfoPanel)field(menu(), "statusPanel");
		// Label 3 holds hp as current/max and label 6 holds attack.
		assertEquals("100/100", field(stats.getLabel(3), "iconText"));   // 郝仁's hp
		assertEquals("12", field(stats.getLabel(6), "iconText"));        // and attack
		tap(RIGHT);
		assertEquals(1, intField(menu(), "selectedHero"));
		assertEquals("80/80", field(stats.getLabel(3), "iconText"));     // 萧雪
		assertEquals("9", field(stats.getLabel(6), "iconText"));
		tap(LEFT);
		assertEquals("12", field(stats.getLabel(6), "iconText"));
		// The first right soft key leaves the status page for the bar (state 0); the second closes
		// the bar.
		tap(RIGHT_SOFT);
		assertEquals(0, state());
		tap(RIGHT_SOFT);                          // the bar slides out to the map
		waitFor(2);
	}

	@Test
	public void equipmentEquipsFromTheListUnequipsRefusesTooHighARankAndGrantsSpells() throws Exception
	{
		start();
		takeGift();
		openMenu('1');
		choose(1);
		Role hero = hero(0);
		// With the weapon slot in focus, FIRE opens its list; DOWN moves from the unequip row to
		// item 200.
		tap(FIRE);                                // the weapon slot's list: unequip, 短剑, 青锋剑
		tap(DOWN);
		tap(FIRE);
		assertEquals(200, hero.getEquipSlots()[0]);
		assertEquals(20, hero.getAttack());       // 12 + 8
		// Equipping takes the piece out of the store: its count drops from 1 to 0 and comes back
		// on unequip.
		assertEquals(0, MainGame.equipStore.countOf(200));
		// Reopens the list; DOWN to 201, whose level needs are above the hero's, so FIRE is
		// refused with a popup and the slot keeps 200.
		tap(FIRE);
		tap(DOWN);                                // 青锋剑 needs level 5
		tap(FIRE);
		assertEquals("你的等级不够", text("popupPanel"));
		assertEquals(200, hero.getEquipSlots()[0]);
		tap(FIRE);
		assertNull(field(menu(), "popupPanel"));
		tap(UP);                                  // row 99 unequips
		tap(FIRE);
		assertEquals(-1, hero.getEquipSlots()[0]);
		assertEquals(12, hero.getAttack());
		assertEquals(1, MainGame.equipStore.countOf(200));
		// UP from the first slot reaches the last, index 4; item 202 raises max mp to 50 and
		// appends spell 31 as the deck's second entry.
		tap(UP);                                  // the last slot: 清心玉佩 grants 清心咒 (31)
		tap(FIRE);
		tap(DOWN);
		tap(FIRE);
		assertEquals(202, hero.getEquipSlots()[4]);
		assertEquals(50, hero.getMaxMp());
		assertTrue(hero.getDeck().toArray().length == 2 && hero.getDeck().toArray()[1] == 31);
	}

	@Test
	public void aHealSpellCastFromTheMenuSpendsMpAndHealsTheTargetWhoseBarsShowIt() throws Exception
	{
		start();
		takeGift();
		Role hero = hero(0);
		// Hp set below the maximum before the menu opens so the heal has room: 30 + 40 of 100
		// gives 70.
		hero.setHp(30);
		openMenu('1');
		choose(2);
		assertEquals("回春咒", text("subPanel"));
		tap(FIRE);                                // the targets
		tap(FIRE);                                // on 郝仁
		assertEquals(20, hero.getMp());           // 30 - 10
		assertEquals(70, hero.getHp());           // 30 + 40% of 100
		frames(2);
		// the bars: hp 70/100 of the 60-px hp image, mp 20/30 of the 48-px mp image
		assertEquals(0xC83232, pixel(88 + 41, 71));
		assertTrue(pixel(88 + 42, 71) != 0xC83232);
		assertEquals(0x325AC8, pixel(88 + 31, 91));
		assertTrue(pixel(88 + 32, 91) != 0x325AC8);
		hero.setMp(5);
		// Five mp is below the spell's cost of 10, so the cast is refused and neither hp nor mp
		// changes.
		tap(FIRE);                                // too little mp: nothing happens
		assertEquals(5, hero.getMp());
		assertEquals(70, hero.getHp());
	}

	@Test
	public void usingAnItemHealsAndCountsItDownButNotOnAHeroAlreadyFull() throws Exception
	{
		start();
		takeGift();
		Role hero = hero(0);
		openMenu('1');
		choose(3);
		assertEquals("金创膏", text("subPanel"));
		tap(FIRE);
		// At full hp the item is refused with a tip and the count of item 11 stays at 3.
		tap(FIRE);                                // on 郝仁, at full hp
		assertEquals("人物此状态已满", text("tipPanel"));
		assertEquals(3, MainGame.itemStore.secondCountOf(11));
		tap(FIRE);
		assertNull(field(menu(), "tipPanel"));
		hero.setHp(40);
		tap(FIRE);
		// From 40: 30% of max hp 100 is 30, plus a flat 20, gives 90; the row's subtitle shows the
		// new count.
		assertEquals(90, hero.getHp());           // 40 + 30% of 100 + 20
		assertEquals(2, MainGame.itemStore.secondCountOf(11));
		assertEquals("2", field(((Scene)field(menu(), "subPanel")).getElement(0), "subtitle"));
	}

	@Test
	public void theTaskListShowsTheTaskLogAndSelectingATaskShowsItsDescription() throws Exception
	{
		start();
		takeGift();
		// Key 7 skips the bar and opens the task list at state 5 directly.
		key('7');                                 // straight to the task list
		waitFor(3);
		assertEquals(5, state());
		Scene list = (Scene)field(menu(), "subPanel");
		assertEquals(2, list.getCount());         // the log's first task and 寻找药草
		assertEquals("寻找药草", list.getElement(1).getText());
		tap(DOWN);
		tap(FIRE);
		assertEquals("村民的母亲病了，需要南边森林里的药草。", text("popupPanel"));
		// The first right soft key closes the description; the second leaves the list for the map.
		tap(RIGHT_SOFT);
		assertNull(field(menu(), "popupPanel"));
		tap(RIGHT_SOFT);                          // back to the map
		waitFor(2);
		openMenu('1');
		choose(4);                                // and from the menu bar
		assertEquals(2, ((Scene)field(menu(), "subPanel")).getCount());
		// Opened from the bar, the list goes back to the bar (state 0) rather than to the map.
		tap(RIGHT_SOFT);
		assertEquals(0, state());
	}

	private String slotLabel(int slot) throws Exception
	{
		return ((Scene)field(menu(), "subPanel")).getElement(slot).getText().trim();
	}

	@Test
	public void slotZeroIsTheAutosaveAndTheOtherSlotsArePurchasesTheStandInLeavesUnpaid() throws Exception
	{
		start();
		walkTo(LEFT, 1, 4);
		// Stepping onto 1,2 autosaves into slot 0, whose label reads level 1 and 0:00 of play.
		walkTo(UP, 1, 2);                         // the autosave cell
		closeMessage();
		assertEquals("等级1", MainGame.saveManager.getLevelLabels()[0]);
		openMenu('1');
		choose(5);
		assertEquals("等级1 0:00", slotLabel(0));
		assertEquals("", slotLabel(1));
		// FIRE on slot 0 only shows a notice that it is the autosave; saving there from the menu
		// does not happen.
		tap(FIRE);
		assertEquals("此为自动存档", text("popupPanel"));
		tap(FIRE);
		tap(DOWN);
		// SmsSender.paid is false, so saving to slot 1 first opens the purchase page.
		tap(FIRE);                                // slot 1 without the purchase: the SMS page
		waitNote(17);
		assertTrue(((Boolean)field(menu(), "noteShown")).booleanValue());
		tap(LEFT_SOFT);                           // send
		waitNote(12);                             // the stand-in answered unpaid
		// The unpaid answer leaves canArchive false, so slot 1 stays locked.
		assertFalse(MainGame.canArchive);
		tap(FIRE);
		assertFalse(((Boolean)field(menu(), "noteShown")).booleanValue());
		assertEquals(30, MainGame.noteMenu.getState());
		assertEquals(6, state());
		// With canArchive still false, slot 1 opens the purchase page again.
		tap(FIRE);                                // still the SMS page, never the save buttons
		waitNote(17);
		tap(RIGHT_SOFT);                          // leave the page
		frames(5);
		// Leaving the page returns to the menu on screen 3 at the system page, and no record for
		// slot 1 was created.
		assertEquals(3, RenroNex.Game.getScreenId());
		assertEquals(6, state());
		assertEquals("", slotLabel(1));
		assertFalse(new RecordStore().open(MainGame.saveName + 1, 1));
	}

	@Test
	public void aPaidPageOpensSavingToSlotOneAndLoadingItBringsTheGameBackAsSaved() throws Exception
	{
		// paid makes the send succeed, so canArchive turns true and slot 1 can be written; it is
		// reset in finally.
		SmsSender.paid = true;
		try {
			start();
			takeGift();
			Role hero = hero(0);
			hero.equip(200);
			hero.setHp(55);
			Role.BASE_VALUE = 321;
			// Moves the start time back an hour, so slot 1's label reads 1:00.
			MainGame.startTime = System.currentTimeMillis() - 3600000L;   // an hour played
			openMenu('1');
			choose(5);
			tap(DOWN);
			tap(FIRE);
			waitNote(17);
			tap(LEFT_SOFT);
			waitNote(12);
			assertTrue(MainGame.canArchive);
			tap(FIRE);
			// The first FIRE closes the success cue; the second now opens the save buttons, and
			// DOWN then FIRE confirms.
			tap(FIRE);                            // now the save buttons
			tap(DOWN);
			tap(FIRE);
			assertEquals("等级1 1:00", slotLabel(1));
			tap(RIGHT_SOFT);
			tap(RIGHT_SOFT);
			waitFor(2);
			walkTo(DOWN, 3, 4);
			// Changes every saved part after the save, so each assertion after the load proves
			// that part came from the record.
			hero.unequip(200);                    // the game goes on and changes
			hero.getDeck().remove(30);
			MainGame.itemStore.clear();
			MainGame.taskLog.clear();
			Role.BASE_VALUE = 0;
			scene.GameConfig.boxLabels[10] = 0;
			MainGame.startTime = System.currentTimeMillis();
			openMenu('1');
			choose(5);
			// RIGHT moves to the load tab; DOWN, FIRE picks slot 1 and DOWN, FIRE confirms.
			tap(RIGHT);                           // the load tab
			tap(DOWN);
			tap(FIRE);
			tap(DOWN);
			tap(FIRE);                            // load
			waitFor(2);
			this.player = this.map.getPlayer();
			// The player returns to 3,2, where it stood at save time, not 3,4 where it walked
			// afterwards.
			assertEquals("3,2", this.player.getTileX() + "," + this.player.getTileY());
			assertEquals("/map/town.map", field(this.map, "mapName"));
			Role[] party = game().getRoles();
			assertEquals(2, party.length);
			assertEquals(67, party[1].getId());
			assertEquals(200, party[0].getEquipSlots()[0]);
			assertEquals(20, party[0].getAttack());
			assertEquals(55, party[0].getHp());
			assertEquals(30, party[0].getDeck().toArray()[0]);
			assertEquals(3, MainGame.itemStore.secondCountOf(11));
			// 200 is equipped, so the store holds 0 of it, while 201 stays in the store.
			assertEquals(1, MainGame.equipStore.countOf(201));
			assertEquals(0, MainGame.equipStore.countOf(200));
			assertEquals(321, Role.BASE_VALUE);
			assertEquals("村民的母亲病了，需要南边森林里的药草。", MainGame.taskLog.findTask(10).getDescription());
			assertEquals(1, scene.GameConfig.boxLabels[10]);
			// The start time is restored from the record, so at least an hour counts as played
			// again.
			assertTrue(System.currentTimeMillis() - MainGame.startTime >= 3600000L);
			assertEquals(3, this.map.state);
			walkTo(DOWN, 3, 3);                   // and the player walks on
		} finally {
			// Resets the flags and writes the options record, so canArchive is not read back as
			// true on a later start.
			SmsSender.paid = false;
			MainGame.canArchive = false;
			MainGame.saveGameConfig();
		}
	}

	@Test
	public void theTitleMenuLoadsASavedSlotShowingItsLabelAfterARestart() throws Exception
	{
		start();
		takeGift();
		walkTo(LEFT, 1, 2);                       // the autosave cell
		closeMessage();
		// The autosave at 1,2 is written before stop, so the slot survives into the new start at
		// the title.
		stop();
		Object title = startToTitle(FIRE);
		tap(DOWN);                                // load
		tap(FIRE);
		assertEquals(3, intField(title, "state"));
		Scene slots = (Scene)field(title, "sysMenu");
		assertEquals("等级1 0:00", slots.getElement(0).getText());
		assertEquals("", slots.getElement(1).getText().trim());
		// FIRE selects slot 0, DOWN, FIRE confirms the load.
		tap(FIRE);
		tap(DOWN);
		tap(FIRE);
		waitFor(2);
		// Loading from the title builds the map again, so both map and player are read from the
		// game afresh.
		this.map = (MapScene)field(game(), "map");
		this.player = this.map.getPlayer();
		assertEquals("1,2", this.player.getTileX() + "," + this.player.getTileY());
		assertEquals(2, game().getRoles().length);
		assertEquals(3, MainGame.itemStore.secondCountOf(11));
		assertEquals(1, scene.GameConfig.boxLabels[10]);
		assertEquals(3, this.map.state);
		walkTo(RIGHT, 2, 2);
	}

	/** Gives the screen's text field a text whose break marker has one or two characters after it; the frames go on. */
	private static void assertDrawn(Object screen, String name, String text) throws Exception
	{
		// getDeclaredField only finds fields declared on the screen's own class.
		java.lang.reflect.Field f = screen.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(screen, text);
		int frame = RenroNex.Game.getFrameCount();
		frames(3);
		assertTrue(RenroNex.Game.getFrameCount() >= frame + 3);   // no frame threw
	}

	@Test
	public void aLineBreakMarkerNearTheEndOfTheAboutTextOrAnSmsPageDrawsToTheEnd() throws Exception
	{
		final Object title = startToTitle(FIRE);
		// Steps DOWN until the title cursor rests on entry 2, about.
		while (intField(title, "cursor") != 2)
			key(DOWN);
		key(FIRE);                                // about
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf(intField(title, "state") == 4);
			}
		});
		assertDrawn(title, "aboutText", "操作说明/n键");
		stop();
		newGame();
		// Key 9 on the map opens the flying purchase page: screen 11, then note state 6.
		key(KEY_9);                               // the fly page
		waitFor(11);
		waitNote(6);
		assertDrawn(MainGame.noteMenu, "bodyText", "开通飞行/n确认");
	}

	@Test
	public void settingsSetTheVolumeAndTheDifficultyAndRestartGoesBackToTheTitle() throws Exception
	{
		// Saved before the test and restored in finally, since both are static and outlive the
		// game.
		int volume = MainGame.volume, mode = BattleScene.mode;
		try {
			start();
			openMenu('1');
			choose(5);
			tap(RIGHT);
			tap(RIGHT);                           // the settings tab
			tap(FIRE);                            // volume
			assertTrue(((Boolean)field(menu(), "volumeShown")).booleanValue());
			// Setting 50 first gives a known start: holding RIGHT for 10 frames has to pass 55,
			// and the music player's level follows.
			MainGame.setVolume(50);
			hold(RIGHT, 10);
			assertTrue(MainGame.volume > 55);
			assertEquals(MainGame.volume, MainGame.musicPlayer.getLevel());
			// Seventy frames of LEFT run well below zero, which clamps at 0; from 95, ten frames
			// of RIGHT clamp at 100.
			hold(LEFT, 70);
			assertEquals(0, MainGame.volume);
			assertEquals(0, MainGame.musicPlayer.getLevel());
			MainGame.setVolume(95);
			hold(RIGHT, 10);
			assertEquals(100, MainGame.volume);
			tap(FIRE);
			assertNull(field(menu(), "popupPanel"));
			tap(DOWN);                            // difficulty
			tap(FIRE);
			// FIRE opens the difficulty choices and FIRE takes the first, mode 3; FIRE, DOWN, FIRE
			// then takes the next, mode 2.
			tap(FIRE);
			assertEquals(3, BattleScene.mode);
			tap(FIRE);
			tap(DOWN);
			tap(FIRE);
			assertEquals(2, BattleScene.mode);
			tap(DOWN);                            // restart
			// FIRE on restart, then DOWN and FIRE to confirm; screen 14 comes first, and the title
			// then reaches state 1.
			tap(FIRE);
			tap(DOWN);
			tap(FIRE);
			waitFor(14);
			Object title = field(game(), "mainMenu");
			waitUntil(new Callable() {
				public Object call() throws Exception
				{
					return Boolean.valueOf(intField(title, "state") == 1);
				}
			});
		} finally {
			MainGame.setVolume(volume);
			BattleScene.mode = mode;
		}
	}

	@Test
	public void theOptionsRecordIsReadBackInTheOrderItIsWritten() throws Exception
	{
		// gateOpen is private and static, so it is read by reflection with a null target.
		java.lang.reflect.Field gate = MainGame.class.getDeclaredField("gateOpen");
		gate.setAccessible(true);
		try {
			Role.LEVEL_CAP = 31;
			MainGame.expMultiple = 2;
			MainGame.moneyMultiple = 3;
			Flags.enabled = true;
			MainGame.levelRestrict = 4;
			MainGame.sendCount2 = 5;
			MainGame.canArchive = true;
			scene.GameConfig.saveLabels = new int[50];
			scene.GameConfig.saveLabels[3] = 7;
			// Writes every value, then sets each back to its default, so only reading the record
			// can bring them back.
			MainGame.saveGameConfig();
			Role.LEVEL_CAP = 15;
			MainGame.expMultiple = MainGame.moneyMultiple = MainGame.levelRestrict = 1;
			MainGame.sendCount2 = 0;
			Flags.enabled = MainGame.canArchive = false;
			scene.GameConfig.saveLabels[3] = 0;
			startToTitle(FIRE);                   // the start-up reads the record
			assertEquals(31, Role.LEVEL_CAP);
			assertEquals(2, MainGame.expMultiple);
			assertEquals(3, MainGame.moneyMultiple);
			assertTrue(Flags.enabled);
			assertEquals(4, MainGame.levelRestrict);
			// gateOpen is never set in this test, so the record gives it back as false.
			assertFalse(gate.getBoolean(null));
			assertEquals(5, MainGame.sendCount2);
			assertTrue(MainGame.canArchive);
			assertEquals(7, scene.GameConfig.saveLabels[3]);
		} finally {
			Role.LEVEL_CAP = 15;
			MainGame.expMultiple = MainGame.moneyMultiple = MainGame.levelRestrict = 1;
			MainGame.sendCount2 = 0;
			Flags.enabled = MainGame.canArchive = false;
			scene.GameConfig.saveLabels[3] = 0;
			// Writes the options record again with defaults, so later starts do not read these
			// values.
			MainGame.saveGameConfig();
		}
	}
}
