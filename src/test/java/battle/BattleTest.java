package battle;

import static RenroNex.Play.*;
import static org.junit.Assert.*;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import app.core.DefaultCore;
import app.menu.MainGame;
import app.menu.MapScene;
import app.stats.Role;

/**
 * The battle jobs from a new game on the shipped town map: fights start from the monster's touch
 * and from the event cells at 17,14 (party joins) to 17,18, and are driven by keys.
 */
public class BattleTest
{
	private static final int PARTY = 14, DUEL = 15, TROOP = 16, BOSS = 17, RANDOM = 18;
	// the main battle menu's ring as LEFT walks it: attack, skill, shop, item, special
	private static final int ATTACK = 0, SKILL = 1, SHOP = 2, ITEM = 3, SPECIAL = 4;

	private MapScene map;
	private DefaultCore player;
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

	private static void until(final Callable condition, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (!Boolean.TRUE.equals(condition.call()) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(Boolean.TRUE.equals(condition.call()));
	}

	private void stepOnto(int code, int x, int y) throws Exception
	{
		press(code);
		long end = System.currentTimeMillis() + 8000;
		while ((this.player.getTileX() != x || this.player.getTileY() != y) && System.currentTimeMillis() < end)
			Thread.sleep(2);
		release(code);
	}

	private void walkTo(int code, int x, int y) throws Exception
	{
		stepOnto(code, x, y);
		waitUntil(new Callable() {
			public Object call()
			{
				return Boolean.valueOf(player.atTarget());
			}
		});
		frames(3);
		assertEquals(x + "," + y, this.player.getTileX() + "," + this.player.getTileY());
	}

	/** Walks along column 18 to the cell 17,row and steps onto it; waits for its battle. */
	private BattleScene fight(int row) throws Exception
	{
		walkTo(RIGHT, 18, this.player.getTileY());
		walkTo(this.player.getTileY() < row ? DOWN : UP, 18, row);
		stepOnto(LEFT, 17, row);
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
		until(new Callable() {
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
		for (int i = 0; i < position; i++)
			key(LEFT);
		key(FIRE);
	}

	private static void waitState(final Object o, final String name, final int value, long ms) throws Exception
	{
		until(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf(intField(o, name) == value);
			}
		}, ms);
	}

	private static void waitNote(int state) throws Exception
	{
		waitState(MainGame.noteMenu, "state", state, 5000);
	}

	private static String messageText() throws Exception
	{
		Object box = field(MainGame.class, "messageBox");
		return ((Boolean)field(box, "visible")).booleanValue() ? String.join("", (String[])field(box, "lines")) : null;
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
		assertEquals(0x8C3C28, pixel(35, 150));  // the battle still shows behind the menu
		key(FIRE);                               // attack: the first enemy is offered
		assertEquals(2, intField(menu(), "state"));
		key(FIRE);
		until(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf(enemy.getHp() < 20);
			}
		}, 3000);
		// attack 12 against defence 2, doubled by a block roll (5 %); monsters never dodge (accuracy 0)
		assertTrue(enemy.getHp() == 10 || enemy.getHp() == 0);
	}

	@Test
	public void spellsCostMpTargetAsTheirRowSaysAndPoisonTicks() throws Exception
	{
		start();
		Role hero = hero();
		hero.addCardToDeck(3);                   // 回春术: own side, one
		hero.addCardToDeck(4);                   // 毒雾: enemies, all; poison 3 turns
		hero.setMp(15);
		final BattleScene scene = fight(DUEL);
		final BattleUnit enemy = scene.enemies[0];
		turn(hero);
		command(SKILL);
		key(FIRE);                               // 回春术
		assertEquals(hero, ((Vector)field(menu(), "options")).elementAt(0));
		key(RIGHT_SOFT);                         // back to the list
		key(RIGHT);
		key(FIRE);                               // 毒雾
		assertEquals(1, ((Vector)field(menu(), "options")).size());
		assertEquals(enemy, ((Vector)field(menu(), "options")).elementAt(0));
		key(FIRE);
		until(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf(enemy.getHp() < 20);
			}
		}, 3000);
		assertEquals(3, hero.getMp());           // 15 - 12
		assertEquals(10, enemy.getHp());         // 5 + 12 * 60 % - 2
		assertEquals(3, enemy.getId(0));         // poisoned for 3 turns
		until(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf(enemy.getHp() < 10);
			}
		}, 15000);
		assertEquals(8, enemy.getHp());          // its own turn ends with a tick of -10 / (1 + 3)
		assertEquals(2, enemy.getValue(0));
		turn(hero);
		command(SKILL);
		key(RIGHT);
		key(FIRE);
		assertEquals("内力不足", popup());
		assertEquals(3, hero.getMp());
	}
}
