package battle;

import static RenroNex.Play.*;
import static org.junit.Assert.*;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import app.core.Player;
import app.menu.MainGame;
import app.menu.MapScene;
import app.stats.Role;

/**
 * The battle jobs from a new game on the shipped town map: fights start from the monster's touch
 * and from the event cells at 17,15 to 17,18 (17,13 teaches spells, 17,14 brings the party), and
 * are driven by keys.
 */
public class BattleTest
{
	private static final int LEARN = 13, PARTY = 14, DUEL = 15, TROOP = 16, BOSS = 17, RANDOM = 18;
	// the main battle menu's ring as LEFT walks it: attack, skill, shop, item, special
	private static final int ATTACK = 0, SKILL = 1, SHOP = 2, ITEM = 3, SPECIAL = 4;

	private MapScene map;
	private Player player;
	private BattleScene scene;

	@After
	public void end() throws Exception
	{
		stop();
	}

	private void start() throws Exception
	{
		this.map = (MapScene)newGame();
		this.player = this.map.getPlayer();
	}

	private static Role hero() throws Exception
	{
		return ((Role[])field(game(), "roles"))[0];
	}

	/** Walks along column 18 to the cell 17,row and steps onto it. */
	private void cell(int row) throws Exception
	{
		walkTo(RIGHT, 18, this.player.getTileY());
		walkTo(this.player.getTileY() < row ? DOWN : UP, 18, row);
		stepOnto(LEFT, 17, row);
	}

	/** Runs the cell whose script puts up a message, and closes the message. */
	private void visit(int row) throws Exception
	{
		cell(row);
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf(messageText() != null);
			}
		});
		key(FIRE);
		waitState(this.map, "state", 3, 10000);
	}

	/** Steps onto the cell 17,row and waits for its battle. */
	private BattleScene fight(int row) throws Exception
	{
		cell(row);
		return battle();
	}

	private BattleScene battle() throws Exception
	{
		waitFor(15);
		this.scene = (BattleScene)field(game(), "fightScene");
		return this.scene;
	}

	private BattleMenu menu() throws Exception
	{
		return (BattleMenu)field(this.scene, "turnManager");
	}

	/** Waits until the hero has the command menu. */
	private void turn(final Role hero) throws Exception
	{
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				BattleMenu menu = menu();
				return Boolean.valueOf(Boolean.TRUE.equals(field(scene, "acting")) && menu != null
						&& menu.hero == hero && intField(menu, "state") == 1);
			}
		}, 20000);
		frames(1);
	}

	/** Picks a command of the main menu: LEFT walks attack, skill, shop, item, special. */
	private void command(int position) throws Exception
	{
		int focused = ((scene2.Scene)field(menu(), "currentMenu")).getFocus().getAnchorX();
		int from = new int[] { ATTACK, SKILL, ITEM, SHOP, SPECIAL }[focused];
		for (int i = 0; i < (position - from + 5) % 5; i++)
			key(LEFT);
		key(FIRE);
	}

	private static void waitState(final Object o, final String name, final int value, long ms) throws Exception
	{
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf(intField(o, name) == value);
			}
		}, ms);
	}

	private static void waitNote(int state) throws Exception
	{
		waitState(MainGame.noteMenu, "state", state, 10000);
	}

	/** The text of the battle menu's popup. */
	private String popup() throws Exception
	{
		Object popup = field(menu(), "popupMenu");
		return popup == null ? null : ((scene2.Group)((Vector)field(popup, "elements")).lastElement()).getText();
	}

	private static void setPaid(boolean paid) throws Exception
	{
		java.lang.reflect.Field f = Class.forName("app.menu.SmsSender").getDeclaredField("paid");
		f.setAccessible(true);
		f.setBoolean(null, paid);
	}

	@Test
	public void attackHitsTheChosenEnemyWithAttackLessDefence() throws Exception
	{
		start();
		final BattleScene scene = fight(DUEL);
		final BattleUnit enemy = scene.enemies[0];
		assertEquals(101, enemy.getId());
		turn(hero());
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf(pixel(35, 150) == 0x8C3C28);   // the battle shows behind the menu
			}
		}, 2000);
		key(FIRE);                               // attack: the first enemy is offered
		assertEquals(2, intField(menu(), "state"));
		key(FIRE);
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf(enemy.getHp() < 20);
			}
		}, 10000);
		// attack 12 against defence 2, doubled by a block roll (5 %); monsters never dodge (accuracy 0)
		assertTrue(enemy.getHp() == 10 || enemy.getHp() == 0);
	}

	@Test
	public void spellsCostMpTargetAsTheirRowSaysAndPoisonTicks() throws Exception
	{
		start();
		Role hero = hero();
		visit(LEARN);                            // 烈焰掌, 回春术, 毒雾, 逃跑, 妙手空空
		hero.setMp(15);
		final BattleScene scene = fight(DUEL);
		final BattleUnit enemy = scene.enemies[0];
		turn(hero);
		command(SKILL);
		key(RIGHT);
		key(FIRE);                               // 回春术: own side, one
		assertEquals(hero, ((Vector)field(menu(), "options")).elementAt(0));
		key(RIGHT_SOFT);                         // back to the list
		key(LEFT);
		key(DOWN);
		key(FIRE);                               // 毒雾: enemies, all; poison for 3 turns
		assertEquals(1, ((Vector)field(menu(), "options")).size());
		assertEquals(enemy, ((Vector)field(menu(), "options")).elementAt(0));
		key(FIRE);
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf(enemy.getHp() < 20);
			}
		}, 10000);
		assertEquals(3, hero.getMp());           // 15 - 12
		assertEquals(10, enemy.getHp());         // 5 + 12 * 60 % - 2
		assertEquals(3, enemy.getId(0));         // poisoned for 3 turns
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf(enemy.getHp() < 10);
			}
		}, 15000);
		assertEquals(8, enemy.getHp());          // its own turn ends with a tick of -10 / (1 + 3)
		assertEquals(2, enemy.getValue(0));
		turn(hero);
		command(SKILL);
		key(DOWN);
		key(FIRE);
		assertEquals("内力不足", popup());
		assertEquals(3, hero.getMp());
	}

	@Test
	public void itemsWorkOnTheirTargetAndAFreeActionItemGivesAnotherTurn() throws Exception
	{
		start();
		final Role hero = hero();
		MainGame.itemStore.addSecond(1, 2);      // 金创药: 30 % of max HP + 10
		MainGame.itemStore.addSecond(5, 1);      // 神行丹: free action
		hero.setHp(40);
		fight(DUEL);
		turn(hero);
		command(ITEM);
		key(FIRE);                               // 金创药, on the hero
		key(FIRE);
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf(hero.getWeight() == 40);   // the "+40" it shows
			}
		}, 10000);
		assertEquals(1, MainGame.itemStore.secondCountOf(1));
		turn(hero);
		command(ITEM);
		key(RIGHT);
		key(FIRE);                               // 神行丹
		key(FIRE);
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf(hero.getWeight() == 10);
			}
		}, 10000);
		turn(hero);                              // at once: the charge bar is still empty
		assertTrue(intField(hero, "castProgress") < 40);
		assertEquals(0, MainGame.itemStore.secondCountOf(5));
	}

	@Test
	public void theBattleShopSellsItemsSixToTenAndShortMoneyOffersTheSmsPageUnpaid() throws Exception
	{
		start();
		Role.BASE_VALUE = 100;
		fight(DUEL);
		turn(hero());
		command(SHOP);
		assertEquals(5, intField(menu(), "state"));
		int[] ids = (int[])field(menu(), "itemIds");
		assertArrayEquals(new int[] { 6, 7, 8, 9, 10 }, ids);
		hold(RIGHT, 1);
		hold(RIGHT, 1);                          // two 小还丹 at 30
		assertEquals(60, intField(menu(), "spentMoney"));
		key(FIRE);
		assertEquals("确定购买所选物品吗?", popup());
		key(FIRE);
		assertEquals("购买成功", popup());
		assertEquals(40, Role.BASE_VALUE);
		assertEquals(2, MainGame.itemStore.secondCountOf(6));
		key(FIRE);
		hold(DOWN, 1);
		hold(RIGHT, 1);                          // one 大还丹 at 60
		key(FIRE);
		assertEquals("银两不够,是否发短信购买", popup());
		key(FIRE);
		waitNote(1);                             // the money page
		key(LEFT_SOFT);
		waitNote(5);
		key(FIRE);
		waitNote(30);
		assertEquals(5, intField(menu(), "state"));   // back in the shop
		assertEquals(40, Role.BASE_VALUE);
		assertEquals(0, MainGame.itemStore.secondCountOf(7));
		key(RIGHT_SOFT);
		assertEquals(1, intField(menu(), "state"));
	}

	@Test
	public void specialAttackChargesFillByAttackingAndBeingHitAndNoneLeftOffersTheSmsPage() throws Exception
	{
		start();
		final Role hero = hero();
		hero.setLives(0);
		final BattleScene scene = fight(DUEL);
		turn(hero);
		key(FIRE);
		key(FIRE);                               // attack
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf(scene.enemies[0].getHp() < 20 && hero.getHp() < 100);   // and hit
			}
		}, 20000);
		frames(2);
		// 5 for the attack, 3 for each hit of 14 against defence 8
		assertEquals(5 + 3 * (100 - hero.getHp()) / 6, intField(hero, "lifeProgress"));
		turn(hero);
		command(SPECIAL);                        // none left
		waitNote(15);
		key(LEFT_SOFT);
		waitNote(12);
		assertEquals(0, hero.getLives());        // unpaid
		key(FIRE);
		assertEquals(1, intField(menu(), "state"));
		try {
			setPaid(true);
			command(SPECIAL);
			waitNote(15);
			key(LEFT_SOFT);
			waitNote(12);
		} finally {
			setPaid(false);
		}
		assertEquals(3, hero.getLives());        // a paid page adds three
		key(FIRE);
		command(SPECIAL);                        // 破军 on every enemy spends one
		waitState(scene, "state", 12, 10000);
		assertEquals(2, hero.getLives());
		assertTrue(Boolean.TRUE.equals(field(scene, "won")));
	}

	@Test
	public void aRandomEncounterCanBeStolenFromAndFledButABossFightCannotBeFled() throws Exception
	{
		start();
		final Role hero = hero();
		visit(LEARN);
		java.lang.reflect.Field won = MainGame.class.getDeclaredField("fightWon");
		won.setBoolean(game(), true);            // as after an earlier victory
		BattleScene scene = fight(RANDOM);
		assertTrue(scene.enemies.length >= 1 && scene.enemies.length <= 2);
		for (int i = 0; i < scene.enemies.length; i++)
			assertTrue(scene.enemies[i].getId() >= 101 && scene.enemies[i].getId() <= 103);
		BattleUnit enemy = scene.enemies[0];
		int money = Role.BASE_VALUE, item = MainGame.itemStore.secondCountOf(1);
		turn(hero);
		command(SKILL);
		key(DOWN);
		key(DOWN);
		key(FIRE);                               // 妙手空空
		key(FIRE);
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf(field(BattleTest.this.scene, "resultLines") != null);   // shown for a second
			}
		}, 10000);
		String[] lines = (String[])field(scene, "resultLines");
		// 小妖 carries a 金创药 (99 %), else a 妖骨刀 (50 %); the others money
		if (lines[0].startsWith("偷取药品")) {
			assertEquals("偷取药品 金创药", lines[0]);
			assertEquals(item + 1, MainGame.itemStore.secondCountOf(1));
		} else if (lines[0].startsWith("偷取装备")) {
			assertEquals("偷取装备 妖骨刀", lines[0]);
			assertEquals(1, MainGame.equipStore.countOf(100));
		} else {
			assertEquals("偷取金钱 " + enemy.getGoldReward(), lines[0]);
			assertEquals(money + enemy.getGoldReward(), Role.BASE_VALUE);
		}
		turn(hero);
		command(SKILL);
		key(DOWN);
		key(RIGHT);
		key(FIRE);                               // 逃跑
		waitFor(2);
		waitState(this.map, "state", 3, 10000);
		assertEquals("17,18", this.player.getTileX() + "," + this.player.getTileY());
		assertFalse(won.getBoolean(game()));     // a script reads no win after fleeing

		scene = fight(BOSS);
		turn(hero);
		command(SKILL);
		key(DOWN);
		key(RIGHT);
		key(FIRE);
		waitState(scene, "state", 8, 15000);      // "逃跑失败" (no steal result)
		assertNull(field(scene, "resultLines"));
		frames(20);
		assertEquals(15, RenroNex.Game.getScreenId());
	}

	@Test
	public void enemiesAttackCastSpellsAndHealAWoundedAlly() throws Exception
	{
		start();
		final Role hero = hero();
		final BattleScene scene = fight(TROOP);
		final BattleUnit[] enemies = scene.enemies.clone();
		assertEquals(102, enemies[1].getId());
		final boolean[] seen = new boolean[3];
		long end = System.currentTimeMillis() + 60000;
		while (!(seen[0] && seen[1] && seen[2]) && System.currentTimeMillis() < end) {
			Entity actor = (Entity)field(scene, "actor");
			int state = intField(scene, "state");
			try {
				if (actor == enemies[0] && state == 10)
					seen[0] = true;              // 小妖's plain attack
				if (actor == enemies[1] && state == 11 && actor.getSkillData().getLevel() == 9)
					seen[1] = true;              // 蛇妖's 妖火
				if (actor == enemies[2] && state == 11 && actor.getSkillData().getLevel() == 51
						&& enemies[1].getWeight() > 0)
					seen[2] = true;              // 花妖 heals the wounded 蛇妖
			} catch (RuntimeException e) {
				// the actor moved on while it was read
			}
			BattleMenu menu = menu();
			if (Boolean.TRUE.equals(field(scene, "acting")) && menu != null && menu.hero == hero
					&& intField(menu, "state") == 1) {
				key(FIRE);
				for (int i = 0; i < 5 && ((Vector)field(menu, "options")).elementAt(0) != enemies[1]; i++)
					key(DOWN);
				key(FIRE);                       // attack 蛇妖
			}
			Thread.sleep(5);
		}
		assertTrue(seen[0] && seen[1] && seen[2]);
		assertTrue(hero.getHp() < hero.getMaxHp());
	}

	/** Attacks at each hero's turn until the battle is over. */
	private void fightOn() throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		while (intField(this.scene, "state") != 12 && System.currentTimeMillis() < end) {
			BattleMenu menu = menu();
			if (Boolean.TRUE.equals(field(this.scene, "acting")) && menu != null && menu.hero != null
					&& intField(menu, "state") == 1) {
				key(FIRE);
				key(FIRE);
			}
			frames(5);
		}
		assertEquals(12, intField(this.scene, "state"));
	}

	@Test
	public void touchingTheMonsterStartsAFightWhoseVictoryPaysExpMoneyAndDropsAndLevelsUp() throws Exception
	{
		start();
		final Role hero = hero();
		walkTo(RIGHT, 10, 4);
		walkTo(DOWN, 10, 12);
		press(DOWN);                             // the monster near 10,18 comes to the player
		battle();
		release(DOWN);
		assertEquals(101, this.scene.enemies[0].getId());
		fightOn();
		assertTrue(Boolean.TRUE.equals(field(this.scene, "won")));
		Vector lines = new Vector(java.util.Arrays.asList((String[])field(this.scene, "resultLines")));
		assertEquals("郝仁获得经验 : 30", lines.elementAt(0));   // 101: exp 30 at the same level
		assertEquals("郝仁升到了2级", lines.elementAt(1));         // 30 > 13 needed for level 2
		assertEquals("获得金钱 : 20", lines.lastElement());
		assertEquals(2, hero.getLevel());
		assertEquals(17, hero.getExp());
		assertEquals(20, Role.BASE_VALUE);
		// drops: 金创药 99 %, else 妖骨刀 50 %; 妖丹 99 %
		assertEquals(lines.contains("获得 : 金创药") ? 1 : 0, MainGame.itemStore.secondCountOf(1));
		assertEquals(lines.contains("获得 : 妖骨刀") ? 1 : 0, MainGame.equipStore.countOf(100));
		assertEquals(lines.contains("获得 : 妖丹") ? 1 : 0, MainGame.itemStore.countOf(1));
		assertEquals(lines.size(), 3 + MainGame.itemStore.secondCountOf(1) + MainGame.equipStore.countOf(100)
				+ MainGame.itemStore.countOf(1));
		for (int i = 0; i < 10 && RenroNex.Game.getScreenId() == 15; i++)
			key(FIRE);                           // pages through the result
		waitFor(2);
		assertTrue(((Boolean)field(game(), "fightWon")).booleanValue());
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf("小妖被打败了。".equals(messageText()));   // the script read the win
			}
		});
		key(FIRE);
		waitState(this.map, "state", 3, 10000);
	}

	@Test
	public void atTheLevelCapAVictoryOpensTheLevelLimitPageWhichStaysUnpaid() throws Exception
	{
		start();
		final Role hero = hero();
		visit(PARTY);
		hero.levelUpTo(Role.LEVEL_CAP);
		assertEquals(15, hero.getLevel());
		fight(DUEL);
		assertEquals(3, this.scene.heroes.length);
		fightOn();
		String[] lines = (String[])field(this.scene, "resultLines");
		assertEquals("郝仁获得经验 : 0", lines[0]);  // at the cap
		assertEquals("萧雪获得经验 : 30", lines[1]);
		assertEquals("萧雪升到了2级", lines[3]);
		for (int i = 0; i < 10 && RenroNex.Game.getScreenId() == 15; i++)
			key(FIRE);
		waitFor(11);
		waitNote(11);                            // "已达到等级限制，您是否开通？"
		key(LEFT_SOFT);
		waitNote(10);                            // the level-limit page
		key(LEFT_SOFT);
		waitNote(5);
		key(FIRE);
		waitFor(2);
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf("小妖被打败了。".equals(messageText()));
			}
		});
		key(FIRE);
		waitState(this.map, "state", 3, 10000);
		assertEquals(15, Role.LEVEL_CAP);
		assertEquals(15, hero.getLevel());
		assertEquals(0, hero.getExp());
	}

	@Test
	public void aLostBossFightOffersTheRevivePageUnpaidThenShowsDefeatAndReturnsToTheMap() throws Exception
	{
		start();
		final Role hero = hero();
		fight(BOSS);
		fightOn();
		assertFalse(Boolean.TRUE.equals(field(this.scene, "won")));
		waitNote(9);                             // the revive page
		key(LEFT_SOFT);
		waitNote(12);
		assertFalse(MainGame.noteMenu.isRevival);
		key(FIRE);
		assertEquals(1, intField(this.scene, "phase"));   // "战斗失败"
		frames(12);
		key(FIRE);
		waitFor(2);
		assertEquals(hero.getMaxHp(), hero.getHp());
		assertFalse(((Boolean)field(game(), "fightWon")).booleanValue());
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf("山大王太强了，还是先回去修炼吧。".equals(messageText()));
			}
		});
		key(FIRE);
		waitState(this.map, "state", 3, 10000);
	}
}
