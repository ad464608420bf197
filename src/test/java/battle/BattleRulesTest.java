package battle;

import static RenroNex.Play.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import RenroNex.Sprite;
import app.menu.MainGame;
import app.stats.Role;
import app.stats.SpellLevel;

/**
 * The rules the battle jobs rest on, on heroes and monsters of the shipped role.db (the game runs
 * to the title menu for the images and the battle's host).
 */
public class BattleRulesTest
{
	@BeforeClass
	public static void title() throws Exception
	{
		startToTitle(FIRE);
	}

	@AfterClass
	public static void end() throws Exception
	{
		stop();
	}

	private static Role role(int id)
	{
		Role role = new Role();
		role.loadRole(id);
		return role;
	}

	@Test
	public void anAttackDealsAttackLessDefenceAtLeastOneDoubledOnABlockRollAndMissesOnADodgeRoll()
	{
		Role a = role(66), b = role(68);          // attack 12; defence 10, hp 120
		a.setBlock(0);
		SkillEffects.attackTarget(a, b);
		assertEquals(118, b.getHp());
		assertEquals(-2, b.getPoisonValue());     // the number shown
		a.setAttack(40);
		b.setAgilityBonus(5);                     // defence 15
		SkillEffects.attackTarget(a, b);
		assertEquals(93, b.getHp());
		a.setBlock(100);                          // every roll blocks: double
		SkillEffects.attackTarget(a, b);
		assertEquals(43, b.getHp());
		assertTrue(b.isCriticalHit());            // shown as a heavy blow
		b.setAccuracy(100);                       // every roll dodges
		SkillEffects.attackTarget(a, b);
		assertEquals(43, b.getHp());
		assertEquals(0, b.getPoisonValue());
		b.setAccuracy(0);
		a.setBlock(0);
		a.setAttack(5);
		SkillEffects.attackTarget(a, b);
		assertEquals(42, b.getHp());              // never less than 1
	}

	@Test
	public void poisonTicksEachTurnUntilItEndsAndAStunCountsDownAndEnds()
	{
		BattleScene scene = new BattleScene();
		BattleUnit enemy = new BattleUnit(scene);
		enemy.loadRole(101);
		scene.enemies = new BattleUnit[] { enemy };
		SkillEffects effects = new SkillEffects(scene);
		Role hero = role(66);                     // hp 100
		hero.addEntry(3, 3, 60);                  // poison for 3 turns after a 12 damage hit
		hero.setDodge(-12);
		int[] hp = new int[4];
		for (int i = 0; i < 4; i++) {
			effects.tickStatus(hero);
			hp[i] = hero.getHp();
		}
		assertArrayEquals(new int[] { 97, 93, 87, 87 }, hp);   // -12/4, -12/3, -12/2, then it ends
		assertEquals(0, hero.getCount());
		assertEquals(0, hero.getDodge());
		hero.addEntry(9, 2, 0);                   // stunned for 2 turns
		hero.pause();
		effects.tickStun(hero);
		assertTrue(hero.isPaused());
		effects.tickStun(hero);
		assertFalse(hero.isPaused());
		assertEquals(0, hero.getCount());
	}

	/**
	 * Exp, money and level of a lone hero of that level after a victory over role.db 102 (level
	 * 2, exp 40, money 30, no drops).
	 */
	private static int[] victory(int level, boolean boss) throws Exception
	{
		BattleScene scene = new BattleScene();
		Role hero = role(66);
		hero.levelUpTo(level);
		hero.startBattle();
		scene.heroes = new Role[] { hero };
		BattleUnit enemy = new BattleUnit(scene);
		enemy.loadRole(102);
		scene.enemyList = new BattleUnit[] { enemy };
		java.lang.reflect.Field bossFight = BattleScene.class.getDeclaredField("bossFight");
		bossFight.setAccessible(true);
		bossFight.setBoolean(scene, boss);
		Method rewards = BattleScene.class.getDeclaredMethod("calculateRewards");
		rewards.setAccessible(true);
		int money = Role.BASE_VALUE;
		rewards.invoke(scene);
		Role.BASE_VALUE = money;
		return new int[] { ((int[])field(scene, "expGained"))[0], scene.goldEarned, hero.getLevel() };
	}

	@Test
	public void expAndMoneyScaleByLevelDifferenceAndByTheMultiplesWhichBossFightsIgnore() throws Exception
	{
		assertArrayEquals(new int[] { 44, 33, 3 }, victory(1, false));   // one level below: 110 %
		assertArrayEquals(new int[] { 40, 30, 3 }, victory(2, false));   // same level: all
		assertArrayEquals(new int[] { 28, 21, 5 }, victory(5, false));   // three above: 70 %
		assertArrayEquals(new int[] { 4, 3, 14 }, victory(14, false));   // 9 or more above: 10 %
		try {
			MainGame.expMultiple = 2;
			MainGame.moneyMultiple = 3;
			assertArrayEquals(new int[] { 56, 63, 5 }, victory(5, false));
			assertArrayEquals(new int[] { 28, 21, 5 }, victory(5, true));
		} finally {
			MainGame.expMultiple = 1;
			MainGame.moneyMultiple = 1;
		}
	}

	@Test
	public void aLevelNeedsMoreThanItsThresholdOfExpAndTheCapStopsIt()
	{
		Role hero = role(66);
		hero.addExp(13);                          // level 1 needs more than 3 * 1 + 10
		hero.levelUpIfAffordable();
		assertEquals(1, hero.getLevel());
		hero.addExp(1);
		hero.levelUpIfAffordable();
		assertEquals(2, hero.getLevel());
		assertEquals(1, hero.getExp());
		hero.levelUpTo(Role.LEVEL_CAP);
		hero.addExp(100000);
		hero.levelUpIfAffordable();
		assertEquals(15, hero.getLevel());
	}

	/**
	 * A kind 4 or 5 spell with two sprites (action 1 moving, action 2 a three-frame end), both
	 * already on their end action, the second one frame ahead: the second ends as the main one
	 * reaches its last frame, and the main one ends on the next tick.
	 */
	private static int ticksToEnd(int kind) throws Exception
	{
		byte[] data = "action\nframe\n0 0 1 1 0 0\naction\nframe\n0 0 1 1 0 0\nframe\n0 0 1 1 0 0\nframe\n0 0 1 1 0 0\n"
				.getBytes("UTF-8");
		SpellLevel spell = new SpellLevel();
		String[] names = { "kind", "spawnCode", "cellH" };
		int[] values = { kind, 102, 2 };
		for (int i = 0; i < names.length; i++) {
			java.lang.reflect.Field f = SpellLevel.class.getDeclaredField(names[i]);
			f.setAccessible(true);
			f.setInt(spell, values[i]);
		}
		spell.setupSprites(new Sprite("/test/twoActions.sprite", "/fightUI/jineng.png", data, null));
		spell.state = 2;
		((Sprite)field(spell, "mainSprite")).setAction(1);
		((Sprite)field(spell, "secondSprite")).setAction(1);
		((Sprite)field(spell, "secondSprite")).setFrame(1);
		int ticks = 0;
		while (spell.state == 2 && ticks < 20) {
			spell.update();
			ticks++;
		}
		return ticks;
	}

	@Test
	public void aTwoSpriteSpellEndsWhenEachSpriteHasEndedOnce() throws Exception
	{
		assertEquals(3, ticksToEnd(5));
		assertEquals(3, ticksToEnd(4));
	}

	@Test
	public void statusCountsShakingAndReadinessTakeTheValueGiven() throws Exception
	{
		Role hero = role(66);
		hero.addEntry(9, 5, 0);
		hero.decrementValue(0, 3);
		assertEquals(2, hero.getValue(0));
		hero.setReady(true);
		hero.setReady(false);
		assertFalse(hero.isReady());
		FightPanel panel = new FightPanel();
		panel.setShaking(true);
		panel.setShaking(false);
		assertEquals(Boolean.FALSE, field(panel, "shaking"));
	}
}
