package app.menu;

import static RenroNex.Play.*;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import app.core.DefaultCore;
import app.stats.Role;

/**
 * The house's jobs from a new game on the shipped maps: the shop of the shopkeeper and his clerk,
 * driven by keys on the game's canvas. The house door is at town 18,1; inside, the player stands
 * on 5,5.
 */
public class ShopTest
{
	private MapScene map;
	private DefaultCore player;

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
		walkTo(UP, 4, 1);
		stepOnto(RIGHT, 18, 1);
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf("/map/house.map".equals(field(map, "mapName")) && Game() == 2 && map.state == 3);
			}
		});
	}

	private static int Game()
	{
		return RenroNex.Game.getScreenId();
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

	/** Turns toward the NPC beside the player and talks to him. */
	private void talk(int code) throws Exception
	{
		key(code);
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
		frames(25);
		for (int i = 0; i < choice; i++)
			key(DOWN);
		assertEquals(choice, intField(MainGame.dialogue, "cursor"));
		key(FIRE);
	}

	/** A key for a list that reads held keys: pressed for one frame, then released. */
	private static void tap(int code) throws Exception
	{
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
		for (int i = 0; i < 20 && list.getFocus().getAnchorY() != id; i++)
			tap(DOWN);
		assertEquals(id, list.getFocus().getAnchorY());
	}

	private void waitShopState(final int state) throws Exception
	{
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf(Game() == 4 && shop().state == state);
			}
		});
	}

	private void waitMapState3() throws Exception
	{
		waitUntil(new Callable() {
			public Object call()
			{
				return Boolean.valueOf(Game() == 2 && map.state == 3 && !MainGame.dialogueActive);
			}
		});
	}

	@Test
	public void theClerkSellsWithQuantitiesAndARunningTotalAndBuysBackAtAFifth() throws Exception
	{
		start();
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
		assertEquals("银两不够,是否发短信购买", shop().dialog.getElement(2).getText());
		key(FIRE);                                // yes: the money page over the shop
		waitUntil(new Callable() {
			public Object call()
			{
				return Boolean.valueOf(MainGame.noteMenu.getState() == 1);
			}
		});
		assertEquals(4, Game());
		assertTrue(((String)field(MainGame.noteMenu, "bodyText")).startsWith("购买游戏币"));
		assertEquals(2, intField(MainGame.noteMenu, "smsMoney"));
		key(LEFT_SOFT);                           // send: the stand-in answers unpaid
		waitUntil(new Callable() {
			public Object call()
			{
				return Boolean.valueOf(MainGame.noteMenu.getState() == 5);
			}
		});
		assertFalse(((Boolean)field(MainGame.noteMenu, "sendSucceeded")).booleanValue());
		key(FIRE);
		assertFalse(shop().exitRequested);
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
		assertEquals(228, Role.BASE_VALUE);       // a fifth of 20, twice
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
		assertEquals(236, Role.BASE_VALUE);
		assertEquals(0, MainGame.itemStore.secondCountOf(21));
		assertEquals(3, MainGame.itemStore.secondCountOf(20));
		key(FIRE);
		key(RIGHT_SOFT);
		waitShopState(0);
		key(DOWN);
		key(FIRE);                                // leave
		waitMapState3();
		assertEquals(236, Role.BASE_VALUE);
	}
}
