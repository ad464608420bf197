/*
 * Walks a new game into the house and drives the shopkeeper's and clerk's shops, the task menu,
 * the villagers' party and item commands, the notice board's presentation commands and the map's
 * SMS menu by key presses, reading private state through reflection helpers. start() enters the
 * house and waits for map control. talk, answer and closeBox move dialogues on, and each wait
 * helper polls the screen id together with that screen's state, so no key is sent before the
 * previous screen has settled. Tests that change static flags or SmsSender.paid put them back in
 * finally blocks and write the options record again; end() only stops the game.
 */
package app.menu;

import static RenroNex.Play.*;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import app.core.Player;
import app.stats.Role;

/**
 * The house's jobs from a new game on the shipped maps, driven by keys on the game's canvas: the
 * shop (shopkeeper 2,1 and clerk 4,1), the task menu (李大娘 7,1), the party and item commands
 * (萧雪 8,3, 阿福 8,5), the presentation commands (notice board cell 1,4) and the map's SMS pages.
 * The house door is at town 18,1; inside, the player stands on 5,5.
 */
public class ShopTest
{
	private MapScene map;
	private Player player;

	@After
	public void end() throws Exception
	{
		stop();
	}

	/** A new game, walked into the house. */
	private void start() throws Exception
	{
		this.map = (MapScene)newGame();
		this.player = this.map.getPlayer();
		// Up to 4,1, then a step right onto the door at 18,1 leads into the house.
		walkTo(UP, 4, 1);
		stepOnto(RIGHT, 18, 1);
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				// All three must hold: the house's map name, screen 2 and map state 3, so the
				// first walk happens on the house map with control given back.
				return Boolean.valueOf("/map/house.map".equals(field(map, "mapName")) && screen() == 2 && map.state == 3);
			}
		});
	}

	private static int screen()
	{
		return RenroNex.Game.getScreenId();
	}

	/** Turns toward the NPC beside the player and talks to him. */
	private void talk(int code) throws Exception
	{
		key(code);
		// Three frames let the turn finish before FIRE, so the talk goes to the NPC faced.
		frames(3);
		key(FIRE);
	}

	/** Picks an option of the dialogue on screen. */
	private void answer(int choice) throws Exception
	{
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf(!((Boolean)field(MainGame.dialogue, "hidden")).booleanValue());
			}
		});
		// Waits 25 frames after the dialogue shows before moving the cursor; the cursor check then
		// fails at once if a key was lost.
		frames(25);
		for (int i = 0; i < choice; i++)
			key(DOWN);
		assertEquals(choice, intField(MainGame.dialogue, "cursor"));
		key(FIRE);
	}

	/** A key for a list that reads held keys: pressed for one frame, then released. */
	private static void tap(int code) throws Exception
	{
		// Held for one frame, then two more frames after release before the next press.
		press(code);
		frames(1);
		release(code);
		frames(2);
	}

	private ShopScreen shop() throws Exception
	{
		return (ShopScreen)field(game(), "buyMenu");
	}

	/** Moves the list's focus to the row of that id. */
	private void focusRow(int id) throws Exception
	{
		app.menu2.MenuScreen list = shop().tradeMenu;
		// Rows keep the item id in anchorY; at most 20 DOWN steps, and the assertion fails if no
		// row has that id.
		for (int i = 0; i < 20 && list.getFocus().getAnchorY() != id; i++)
			tap(DOWN);
		assertEquals(id, list.getFocus().getAnchorY());
	}

	private void waitShopState(final int state) throws Exception
	{
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				// Screen 4 is the shop; its state is 0 on the shop menu, 1 in the buy list and 2
				// in the sell list.
				return Boolean.valueOf(screen() == 4 && shop().state == state);
			}
		});
	}

	private void waitMapState3() throws Exception
	{
		waitUntil(new Callable() {
			public Object call()
			{
				return Boolean.valueOf(screen() == 2 && map.state == 3 && !MainGame.dialogueActive);
			}
		});
	}

	/** The names and prices of the shop's list, "name price" each. */
	private String rows() throws Exception
	{
		app.menu2.MenuScreen list = shop().tradeMenu;
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < list.getCount(); i++)
			s.append(list.getElement(i).getText()).append(' ').append(field(list.getElement(i), "subtitle")).append(';');
		return s.toString();
	}

	/** Buys one of the row with that id in the open buy list. */
	private void buyOne(int id) throws Exception
	{
		focusRow(id);
		// One RIGHT sets a quantity of one; FIRE asks, FIRE answers yes, and the last FIRE closes
		// the success box.
		tap(RIGHT);
		key(FIRE);
		key(FIRE);
		assertEquals("购买成功", shop().dialog.getElement(0).getText());
		key(FIRE);
	}

	@Test
	public void theShopkeeperSellsEachKindOfGoodsAndTheScriptGoesOnWhenTheShopCloses() throws Exception
	{
		start();
		// Enough money for all four purchases.
		Role.BASE_VALUE = 5000;
		walkTo(LEFT, 2, 5);
		walkTo(UP, 2, 2);
		String[] lists = new String[5];
		for (int type = 0; type < 5; type++) {
			talk(UP);
			// The option index chooses the kind of goods, 0 to 4, and the loop opens each kind's
			// buy list once.
			answer(type);
			waitShopState(0);
			key(FIRE);                            // buy
			waitShopState(1);
			lists[type] = rows();
			if (type == 1)
				buyOne(300);
			else if (type == 3) {
				buyOne(320);
				buyOne(321);
			} else if (type == 4)
				buyOne(22);
			key(RIGHT_SOFT);
			waitShopState(0);
			key(RIGHT_SOFT);
			// After the shop closes, the map script goes on with the shopkeeper's farewell on
			// screen 2, which needs one FIRE to end.
			waitUntil(new Callable() {
				public Object call() throws Exception
				{
					return Boolean.valueOf(screen() == 2 && ((String[])field(MainGame.dialogue, "lines"))[0].startsWith("王掌柜:慢走"));
				}
			});
			frames(25);
			key(FIRE);
			waitMapState3();
		}
		assertTrue(lists[0], lists[0].contains("草药 20;") && lists[0].contains("还魂丹 150;"));
		assertTrue(lists[1], lists[1].contains("木剑 100;") && lists[1].contains("铁剑 280;") && !lists[1].contains("布衣"));
		assertTrue(lists[2], lists[2].contains("布衣 120;") && lists[2].contains("布帽 80;") && !lists[2].contains("剑") && !lists[2].contains("玉佩"));
		assertTrue(lists[3], lists[3].contains("玉佩 1500;") && lists[3].contains("护身符 2000;") && !lists[3].contains("木剑"));
		assertTrue(lists[4], lists[4].contains("书信 10;") && lists[4].contains("铜钥匙 100;"));
		assertEquals(1, MainGame.equipStore.countOf(300));
		assertEquals(1, MainGame.equipStore.countOf(321));
		assertEquals(1, MainGame.itemStore.countOf(22));
		// 5000 - 100 - 1500 - 2000 - 100 leaves 1300.
		assertEquals(5000 - 100 - 1500 - 2000 - 100, Role.BASE_VALUE);

		talk(UP);
		answer(3);
		waitShopState(0);
		key(DOWN);
		// DOWN moves from buy to sell; the jade is listed at 300, a fifth of its 1500 price, and
		// the charm is not listed.
		key(FIRE);                                // sell accessories: the charm is not for sale
		waitShopState(2);
		assertTrue(rows().contains("玉佩 300;"));
		assertFalse(rows().contains("护身符"));
	}

	/** Closes the message box on screen once it shows that text. */
	private static void closeBox(final String start) throws Exception
	{
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				// Joins the box's lines and waits until they start with the text, so earlier or
				// later boxes are skipped.
				return Boolean.valueOf(MainGame.messageBox.visible && String.join("", (String[])field(MainGame.messageBox, "lines")).startsWith(start));
			}
		});
		Object lines = field(MainGame.messageBox, "lines");
		// Compares the lines array by identity: it stops once the box hides or shows new lines,
		// after at most 20 presses.
		for (int i = 0; i < 20 && MainGame.messageBox.visible && field(MainGame.messageBox, "lines") == lines; i++)
			key(FIRE);                            // fire counts once the box has stood a while
	}

	private static TaskMenuScreen taskMenu() throws Exception
	{
		return (TaskMenuScreen)field(game(), "taskMenu");
	}

	private static void waitTaskMenu(final int state) throws Exception
	{
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				// Screen 23 is the task menu; state 1 is its list and state 2 a task's summary.
				return Boolean.valueOf(screen() == 23 && taskMenu().state == state);
			}
		});
	}

	@Test
	public void theTaskMenuOffersTasksWhoseLogTheTaskListShowsUntilTheyAreHandedIn() throws Exception
	{
		start();
		walkTo(UP, 5, 2);
		walkTo(RIGHT, 7, 2);
		talk(UP);
		waitTaskMenu(1);
		app.menu2.MenuScreen list = (app.menu2.MenuScreen)field(taskMenu(), "taskMenu");
		assertEquals("采草药", list.getElement(0).getText());
		assertEquals("寻找钥匙", list.getElement(1).getText());
		key(FIRE);                                // the herbs: its summary
		waitTaskMenu(2);
		assertEquals("采两株草药", taskMenu().task.getRequirement());
		assertEquals(2, taskMenu().task.getLevel());
		key(RIGHT);
		assertEquals(1, taskMenu().tabIndex);     // its description
		assertTrue(taskMenu().task.getDescription().startsWith("老伴的旧伤"));
		// Reads a row of pixels and takes the first one that differs from the row's first pixel,
		// so some of the description must be drawn there.
		int[] row = pixels(31, 90, 180);          // the text, below the tab's label and outside its clip
		int x = 0;
		while (x < row.length - 1 && row[x] == row[0])
			x++;
		assertTrue(row[x] != row[0]);
		// Accepting sets main label 20 to 1 and puts task 20 into the log.
		key(LEFT_SOFT);                           // accepted
		waitMapState3();
		assertEquals(1, scene.GameConfig.mainLabels[20]);
		assertEquals("采草药", MainGame.taskLog.findTask(20).getName());

		talk(UP);
		waitTaskMenu(1);
		// FIRE on a task already held only shows a popup and keeps the list.
		key(FIRE);                                // held already
		assertEquals("此任务已接受", ((app.menu2.MenuScreen)field(taskMenu(), "popupMenu")).getElement(0).getText());
		key(FIRE);
		key(DOWN);
		key(FIRE);                                // the key: declined
		waitTaskMenu(2);
		assertEquals(1, taskMenu().task.getAim().length);
		// Right soft on the summary declines, so task 21 never enters the log.
		key(RIGHT_SOFT);
		waitTaskMenu(1);
		assertNull(MainGame.taskLog.findTask(21));
		key(RIGHT_SOFT);
		waitMapState3();

		// Code 55 is the character '7', which opens the task list; its two rows are the log's
		// first task and the accepted one.
		key(55);                                  // key 7: the task list
		waitFor(3);
		app.menu2.MenuScreen tasks = (app.menu2.MenuScreen)field(field(game(), "gameMenu"), "subPanel");
		assertEquals(2, tasks.getCount());
		assertEquals("采草药", tasks.getElement(1).getText());
		key(RIGHT_SOFT);
		waitFor(2);

		walkTo(DOWN, 7, 5);
		// The villager at 8,5 gives three herbs, enough for the task's two.
		talk(RIGHT);                              // 阿福 gives three herbs
		closeBox("获得“草药”x3");
		closeBox("阿福:草药你现在有3株了。");
		waitMapState3();
		walkTo(UP, 7, 2);
		int money = Role.BASE_VALUE;
		talk(UP);                                 // handed in
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf(((String[])field(MainGame.dialogue, "lines"))[0].startsWith("李大娘:多谢"));
			}
		});
		frames(25);
		key(FIRE);
		closeBox("获得游戏币100");
		waitMapState3();
		assertEquals(money + 100, Role.BASE_VALUE);
		// Handing in takes two of the three herbs, pays 100 and removes the task, and main label
		// 20 becomes 2.
		assertEquals(1, MainGame.itemStore.secondCountOf(20));
		assertNull(MainGame.taskLog.findTask(20));
		assertEquals(2, scene.GameConfig.mainLabels[20]);
	}

	/**
	 * Opens each page of the map's SMS menu in turn and sends; returns the pages' "state price
	 * cue" in menu order.
	 */
	private String sendEveryPage() throws Exception
	{
		StringBuffer pages = new StringBuffer();
		for (int i = 0; i < 6; i++) {
			waitNote(0);
			if (i > 0)
				key(DOWN);                        // the focus stays on the button last chosen
			key(FIRE);
			waitUntil(new Callable() {
				public Object call()
				{
					int s = MainGame.noteMenu.getState();
					// Waits until the state leaves both the button list (0) and 30, so the page is
					// open.
					return Boolean.valueOf(s != 0 && s != 30);
				}
			});
			assertTrue(((String)field(MainGame.noteMenu, "bodyText")).indexOf("资费") > 0);
			// Records the page's state and its smsMoney before sending; after the send the cue's
			// first line is appended.
			pages.append(MainGame.noteMenu.getState()).append(' ').append(intField(MainGame.noteMenu, "smsMoney")).append(' ');
			key(LEFT_SOFT);
			waitNote(5);
			pages.append(((app.menu2.MenuScreen)field(MainGame.noteMenu, "noteCueMenu")).getElement(0).getText()).append(';');
			key(FIRE);                            // back to the buttons
		}
		waitNote(0);
		// After six pages the buttons return; right soft closes the menu and the map takes screen
		// 2 again.
		key(RIGHT_SOFT);
		waitFor(2);
		return pages.toString();
	}

	@Test
	public void theSmsMenuShowsEachPageAndTheStandInLeavesEveryPurchaseUnpaid() throws Exception
	{
		this.map = (MapScene)newGame();
		// Code 51 is '3', which opens the SMS menu on screen 11.
		key(51);                                  // key 3
		waitFor(11);
		waitNote(0);
		// FIRE on the first button opens the money page at state 1; right soft goes back to the
		// buttons without sending.
		key(FIRE);                                // the money page, and back
		waitNote(1);
		key(RIGHT_SOFT);
		waitNote(0);
		assertEquals(11, screen());
		String pages = sendEveryPage();
		assertEquals("1 2 发送失败，未能开通;7 2 发送失败，未能开通;13 2 发送失败，未能开通;6 4 发送失败，未能开通;"
				+ "16 4 发送失败，未能开通;17 2 发送失败，未能开通;", pages);
		// An unpaid send grants none of the six purchases: no money, key, jade, flying, gate or
		// saving.
		assertEquals(0, Role.BASE_VALUE);
		assertEquals(0, MainGame.itemStore.countOf(22));
		assertEquals(0, MainGame.equipStore.countOf(320));
		assertFalse(Flags.isEnabled());
		assertFalse(((Boolean)field(MainGame.class, "gateOpen")).booleanValue());
		assertFalse(MainGame.canArchive);
		frames(5);
		assertEquals(3, this.map.state);
	}

	@Test
	public void aPaidAnswerAppliesEachPagesPurchase() throws Exception
	{
		SmsSender.paid = true;
		try {
			this.map = (MapScene)newGame();
			// Right soft opens the same menu as key 3.
			key(RIGHT_SOFT);
			waitFor(11);
			String pages = sendEveryPage();
			// Each page's purchase applies on a paid answer: 1000 money, item 22, equipment 320,
			// flying, the gate and saving.
			assertEquals("1 2 购买成功，获得游戏币1000;7 2 购买成功，获得铜钥匙;13 2 购买成功，获得玉佩;6 4 飞行功能已开通;"
					+ "16 4 关卡已开启;17 2 存档功能已开通;", pages);
			assertEquals(1000, Role.BASE_VALUE);
			assertEquals(1, MainGame.itemStore.countOf(22));
			assertEquals(1, MainGame.equipStore.countOf(320));
			assertTrue(Flags.isEnabled());
			assertTrue(((Boolean)field(MainGame.class, "gateOpen")).booleanValue());
			assertTrue(MainGame.canArchive);
		} finally {
			SmsSender.paid = false;
			Flags.enabled = false;
			MainGame.canArchive = false;
			// gateOpen is private, so it is reset by reflection before the options record is
			// written.
			java.lang.reflect.Field gate = MainGame.class.getDeclaredField("gateOpen");
			gate.setAccessible(true);
			gate.set(null, Boolean.FALSE);
			MainGame.saveGameConfig();
		}
	}

	private static Object main(String name) throws Exception
	{
		return field(game(), name);
	}

	/** Steps onto the notice board (1,4) and waits through its notice, captions and curtains. */
	private String[] readTheNoticeBoard(int code) throws Exception
	{
		stepOnto(code, 1, 4);
		waitUntil(new Callable() {
			public Object call()
			{
				return Boolean.valueOf(MainGame.messageBox.visible);
			}
		});
		frames(5);
		// Index 0 shows the script is held on the notice until the box is closed.
		assertEquals(0, intField(main("cueMenu"), "index"));   // the script waits for the box
		closeBox("告示:本店新到草药");
		java.util.Vector scenes = new java.util.Vector();
		// Samples the effect manager's current scene every 5 ms for up to 10 s and keeps up to 8
		// distinct scenes in the order first seen.
		Object last = field(MainGame.class, "effectManager");
		long end = System.currentTimeMillis() + 10000;
		while (scenes.size() < 8 && System.currentTimeMillis() < end) {
			Object scene = field(last, "scene");
			if (scene != null && !scenes.contains(scene))
				scenes.addElement(scene);
			Thread.sleep(5);
		}
		String[] shapes = new String[scenes.size()];
		for (int i = 0; i < shapes.length; i++) {
			Object s = scenes.elementAt(i);
			// Progress scenes appear by class name; each PhaseScene also gets its mode and phase,
			// such as "PhaseScene 10".
			shapes[i] = s.getClass().getSimpleName() + (s instanceof game.scene.PhaseScene ? " " + field(s, "mode") + field(s, "phase") : "");
		}
		return shapes;
	}

	@Test
	public void theNoticeBoardRunsThePresentationCommandsInTurnAndThePauseHoldsTheGame() throws Exception
	{
		start();
		walkTo(LEFT, 1, 5);
		String[] shapes = readTheNoticeBoard(UP);
		assertEquals("王记药铺", MainGame.mapName);
		// The script has set the map's display name and the music by then.
		assertEquals("/music/s_shop.mid", MainGame.getMusic());
		assertEquals("[ProgressScene, DoubleProgressScene, PhaseScene 10, PhaseScene 11, PhaseScene 00, PhaseScene 01, PhaseScene 20, PhaseScene 21]",
				java.util.Arrays.asList(shapes).toString());
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf(field(MainGame.class, "backStr") != null);
			}
		});
		assertEquals("店里飘着一股药香。", field(main("cueMenu"), "caption"));
		assertTrue(((Boolean)field(MainGame.class, "backgroundShown")).booleanValue());
		frames(5);
		// The text is drawn over black; GraphicsUtil.lineCount shows it split into three lines at
		// the "/n" markers.
		assertEquals(0x000000, pixel(5, 5));          // the black ground under the text
		assertEquals(3, GraphicsUtil.lineCount);       // in three lines, broken at "/n"
		// hide() pauses the game: a pause box appears and backStrY keeps its value for ten frames.
		hide();                                        // paused: the text stops rising
		assertTrue(MainGame.messageBox.visible);
		assertEquals("暂停", ((String[])field(MainGame.messageBox, "lines"))[0]);
		int y = intField(MainGame.class, "backStrY");
		frames(10);
		assertEquals(y, intField(MainGame.class, "backStrY"));
		key(FIRE);                                     // fire goes on
		assertFalse(MainGame.messageBox.visible);
		frames(3);
		// After FIRE the text moves up again, so backStrY falls below its paused value.
		assertTrue(intField(MainGame.class, "backStrY") < y);
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf(((Boolean)main("tempImageShown")).booleanValue());
			}
		});
		// The background is gone by the time the temporary image shows, and the image is gone once
		// the options dialogue appears.
		assertFalse(((Boolean)field(MainGame.class, "backgroundShown")).booleanValue());
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf(field(MainGame.dialogue, "options") != null);
			}
		});
		assertFalse(((Boolean)main("tempImageShown")).booleanValue());
		assertTrue(((Boolean)field(main("animation"), "playing")).booleanValue());
		answer(0);                                     // stay
		waitMapState3();
		// Answer 0 stays on the map and stops the animation that played during the dialogue.
		assertFalse(((Boolean)field(main("animation"), "playing")).booleanValue());

		walkTo(RIGHT, 2, 4);
		readTheNoticeBoard(LEFT);
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				return main("tempImageShown");
			}
		});
		int frame = RenroNex.Game.getFrameCount();
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf(!((Boolean)main("tempImageShown")).booleanValue());
			}
		});
		// Counts frames from the second image appearing to it hiding: at least 15.
		assertTrue(RenroNex.Game.getFrameCount() - frame >= 15);   // the second sign too lasts its 15 frames
		// Answer 1 goes to the title: screen 14, then title state 1.
		answer(1);                                     // back to the title
		waitFor(14);
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf(intField(main("mainMenu"), "state") == 1);
			}
		});
	}

	@Test
	public void theNoticeBoardCanLeaveTheGameAfterAsking() throws Exception
	{
		start();
		walkTo(LEFT, 1, 5);
		readTheNoticeBoard(UP);
		// Answer 2 asks to leave the game; the title reaches state 6, and left soft confirms.
		answer(2);
		waitFor(14);
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf(intField(main("mainMenu"), "state") == 6);
			}
		});
		key(LEFT_SOFT);
		Thread.sleep(300);
		// The frame count does not change over 300 ms, so the game loop has stopped.
		int frames = RenroNex.Game.getFrameCount();
		Thread.sleep(300);
		assertEquals(frames, RenroNex.Game.getFrameCount());
	}

	private static Role role(int id) throws Exception
	{
		// Searches the party by role id; null when that role is not in the party.
		Role[] roles = ((MainGame)game()).getRoles();
		for (int i = 0; i < roles.length; i++)
			if (roles[i].getId() == id)
				return roles[i];
		return null;
	}

	@Test
	public void theVillagersRunThePartyAndItemCommands() throws Exception
	{
		try {
			villagers();
		} finally {
			// villagers() raises the main event number to 1, so it is reset even if an assertion
			// fails.
			scene.GameConfig.setMainEventNum(0);
		}
	}

	private void villagers() throws Exception
	{
		start();
		walkTo(RIGHT, 7, 5);
		talk(RIGHT);                                   // 阿福: herbs for a newcomer
		closeBox("获得“草药”x3");
		closeBox("阿福:草药你现在有3株了。");
		waitMapState3();
		Role hero = role(66);
		talk(RIGHT);
		answer(0);                                     // training
		// Training gives 50 exp and the hero stays at level 1.
		closeBox("切磋了一番，经验增加50。郝仁现在1级。");
		assertEquals(50, hero.getExp());
		waitMapState3();
		hero.setHp(1);
		talk(RIGHT);
		answer(1);                                     // healing
		closeBox("全队的伤都治好了。");
		assertEquals(hero.getMaxHp(), hero.getHp());
		waitMapState3();
		talk(RIGHT);
		answer(2);                                     // the draw, in a called script
		closeBox("获得");
		closeBox("身上还有银两");
		waitMapState3();
		// The draw's results are read from both money and equipment: either 30 money stays and no
		// piece in ids 100 to 312, or 30 is spent and one piece is given.
		int equipment = 0;
		for (int id = 100; id <= 312; id++)           // what the draw gives for level 1: ranks 0-9
			equipment += MainGame.equipStore.countOf(id);
		assertTrue(Role.BASE_VALUE == 30 && equipment == 0 || Role.BASE_VALUE == 0 && equipment == 1);
		assertEquals(3, scene.GameConfig.intInfos[20]);
		assertEquals(1, scene.GameConfig.getMainEventNum());

		// Counted after the draw, since it may have given a 301 sword or a 310 coat.
		int swords = MainGame.equipStore.countOf(301), coats = MainGame.equipStore.countOf(310);   // the draw may give one
		walkTo(UP, 7, 3);
		talk(RIGHT);                                   // 萧雪 joins
		answer(0);
		closeBox("获得“铁剑”x1");
		closeBox("萧雪加入了队伍，现在队伍共有2人。");
		waitMapState3();
		Role xue = role(67);
		// Half hp before taking stats, so rejoining must bring back hp and max hp separately.
		xue.setHp(xue.getMaxHp() / 2);                 // hurt: her record keeps hp and its maximum apart
		String joined = stats(xue);
		assertEquals(3, xue.getLevel());
		assertEquals(301, xue.getEquipSlots()[0]);
		assertEquals(310, xue.getEquipSlots()[1]);
		// The joining gift of one iron sword goes straight into her weapon slot, so the store
		// count of 301 does not change.
		assertEquals(swords, MainGame.equipStore.countOf(301));
		assertTrue(java.util.Arrays.toString(xue.getDeckArray()).contains("40"));
		talk(RIGHT);                                   // and leaves
		answer(1);
		closeBox("萧雪离开了队伍。");
		waitMapState3();
		assertNull(role(67));
		assertEquals(1, ((MainGame)game()).getRoles().length);
		// Leaving takes spell 40 from her deck, her equipped sword goes with her and her coat
		// returns to the store.
		assertFalse(java.util.Arrays.toString(xue.getDeckArray()).contains("40"));
		assertEquals(swords, MainGame.equipStore.countOf(301));   // her sword went with her
		assertEquals(coats + 1, MainGame.equipStore.countOf(310));   // the coat came back
		talk(RIGHT);                                   // she joins again from her saved record
		answer(0);
		closeBox("获得“铁剑”x1");
		closeBox("萧雪加入了队伍，现在队伍共有2人。");
		waitMapState3();
		// Rejoining restores the same level, hp, mp, exp and other stats recorded when she left.
		assertEquals(joined, stats(role(67)));
	}

	private static String stats(Role r)
	{
		// Joins the stats with spaces so two states can be compared as one string.
		return r.getLevel() + " " + r.getMaxHp() + " " + r.getMaxMp() + " " + r.getHp() + " " + r.getMp() + " " + r.getExp() + " "
				+ r.getAttack() + " " + r.getStamina() + " " + r.getAgility() + " " + r.getLuck() + " " + r.getEvasion() + " "
				+ r.getBlockRate() + " " + r.getAccuracy() + " " + r.getLives();
	}

	@Test
	public void theClerkSellsWithQuantitiesAndARunningTotalAndBuysBackAtAFifth() throws Exception
	{
		start();
		// 360 covers the first order (140) but not three of row 23 (450).
		Role.BASE_VALUE = 360;
		walkTo(LEFT, 4, 5);
		walkTo(UP, 4, 2);
		talk(UP);
		answer(0);                                // buy medicine: the list at once
		waitShopState(1);
		focusRow(20);                             // herb, 20
		tap(RIGHT);
		tap(RIGHT);
		tap(RIGHT);
		focusRow(21);                             // lingzhi, 80
		tap(RIGHT);
		// Three herbs at 20 plus one lingzhi at 80 gives a total of 140, so 360 - 140 leaves 220.
		assertEquals(140, shop().gold);
		key(FIRE);
		assertEquals("确定购买所选物品吗?", shop().dialog.getElement(2).getText());
		key(FIRE);                                // yes
		assertEquals(220, Role.BASE_VALUE);
		assertEquals(3, MainGame.itemStore.secondCountOf(20));
		assertEquals(1, MainGame.itemStore.secondCountOf(21));
		assertEquals("购买成功", shop().dialog.getElement(0).getText());
		key(FIRE);
		assertNull(shop().dialog);

		focusRow(23);                             // 3 x 150 is more than 220
		tap(RIGHT);
		tap(RIGHT);
		tap(RIGHT);
		key(FIRE);
		// 3 x 150 = 450 is above 220, so FIRE asks whether to buy money by SMS instead.
		assertEquals("银两不够,是否发短信购买", shop().dialog.getElement(2).getText());
		key(FIRE);                                // yes: the money page over the shop
		waitNote(1);
		// The money page opens over the shop on screen 4 and asks for 2.
		assertEquals(4, screen());
		assertTrue(((String)field(MainGame.noteMenu, "bodyText")).startsWith("购买游戏币"));
		assertEquals(2, intField(MainGame.noteMenu, "smsMoney"));
		// Unpaid, so sendSucceeded is false and money and item 23 stay as they were after FIRE
		// closes the page.
		key(LEFT_SOFT);                           // send: the stand-in answers unpaid
		waitNote(5);
		assertFalse(((Boolean)field(MainGame.noteMenu, "sendSucceeded")).booleanValue());
		key(FIRE);
		assertFalse(shop().notePromptShown);
		assertEquals(30, MainGame.noteMenu.getState());
		assertEquals(220, Role.BASE_VALUE);
		assertEquals(0, MainGame.itemStore.secondCountOf(23));

		key(RIGHT_SOFT);                          // the shop menu; leave
		waitShopState(0);
		key(RIGHT_SOFT);
		waitMapState3();

		talk(UP);
		answer(1);                                // sell
		waitShopState(2);
		focusRow(20);
		tap(RIGHT);
		tap(RIGHT);
		// Each RIGHT in the sell list pays a fifth of 20, so two give 220 + 4 + 4 = 228 before any
		// confirm.
		assertEquals(228, Role.BASE_VALUE);       // a fifth of 20, twice
		// Leaving without confirming takes the 8 back and returns the herbs, so money is 220 and
		// herbs 3.
		key(RIGHT_SOFT);                          // leaving without selling gives it back
		waitShopState(0);
		assertEquals(220, Role.BASE_VALUE);
		assertEquals(3, MainGame.itemStore.secondCountOf(20));
		key(DOWN);
		key(FIRE);                                // sell
		waitShopState(2);
		focusRow(21);
		tap(RIGHT);
		key(FIRE);
		assertEquals("确定出售所选物品吗?", shop().dialog.getElement(2).getText());
		key(FIRE);
		// One lingzhi sells for a fifth of 80, 16, so 220 becomes 236; the herbs are untouched.
		assertEquals(236, Role.BASE_VALUE);
		assertEquals(0, MainGame.itemStore.secondCountOf(21));
		assertEquals(3, MainGame.itemStore.secondCountOf(20));
		key(FIRE);
		key(RIGHT_SOFT);
		waitShopState(0);
		// Focus is still on sell on the shop menu, so one DOWN reaches leave.
		key(DOWN);
		key(FIRE);                                // leave
		waitMapState3();
		assertEquals(236, Role.BASE_VALUE);
	}
}
