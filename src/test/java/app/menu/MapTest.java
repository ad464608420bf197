package app.menu;

import static RenroNex.Play.*;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import actor.BaseSprite;
import actor.Monster;
import actor.RouteSprite;
import app.core.Player;
import dialog.Dialogue;

/**
 * The map jobs from a new game on the shipped town map (20 x 24 tiles, start tile 4,4), driven by
 * keys on the game's canvas.
 */
public class MapTest
{
	private MapScene map;
	private Player player;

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

	private void waitState(final int state) throws Exception
	{
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf(map.state == state);
			}
		});
	}

	@Test
	public void newGameResetsThePartyAndShowsTheTownWithThePlayerOnTheStartTile() throws Exception
	{
		app.stats.Role.BASE_VALUE = 500;
		start();
		assertEquals(0, app.stats.Role.BASE_VALUE);
		assertEquals(66, ((app.stats.Role[])field(field(RenroNex.KApp.getInstance(), "game"), "roles"))[0].getId() % 100);
		assertEquals("/map/town.map", field(this.map, "mapName"));
		assertEquals("4,4", this.player.getTileX() + "," + this.player.getTileY());
		frames(2);
		assertEquals(0x3C5AA0, pixel(72, 70));   // the player's picture on tile 4,4
		assertEquals(0x606060, pixel(8, 40));    // the west wall
		assertEquals(0x487838, pixel(40, 40));   // grass
	}

	@Test
	public void arrowKeysWalkTileByTileUntilWallsAndNpcsBlock() throws Exception
	{
		start();
		hold(DOWN, 30);                           // the elder stands on 4,7
		assertEquals("4,6", this.player.getTileX() + "," + this.player.getTileY());
		assertEquals(0, this.player.getFrame());  // facing him
		key(RIGHT);
		frames(8);
		assertEquals("5,6", this.player.getTileX() + "," + this.player.getTileY());
		assertEquals(0, this.map.getTileMap().getViewY());
		hold(DOWN, 40);                           // a held key walks on, to the wall on row 12
		assertEquals("5,11", this.player.getTileX() + "," + this.player.getTileY());
		assertTrue(this.map.getTileMap().getViewY() > 0);   // the camera followed
	}

	@Test
	public void fireFacingTheElderRunsHisTalkAndEachChoiceGetsItsAnswer() throws Exception
	{
		start();
		walkTo(DOWN, 4, 6);                       // facing the elder on 4,7
		final Dialogue dialogue = MainGame.dialogue;
		String[] answers = new String[2];
		java.lang.reflect.Method perPage = Dialogue.class.getDeclaredMethod("linesPerPage");
		perPage.setAccessible(true);
		int linesPerPage = ((Integer)perPage.invoke(dialogue)).intValue(), pages = 0;
		for (int choice = 0; choice < 2; choice++) {
			key(FIRE);
			int lastPage = 0;
			while (true) {
				waitUntil(new Callable() {
					public Object call() throws Exception
					{
						String[] lines = (String[])field(dialogue, "lines");
						return Boolean.valueOf(takesKeys(dialogue) && (field(dialogue, "options") != null
								|| lines.length > 0 && lines[0].startsWith("村长:年轻人")));
					}
				});
				if (field(dialogue, "options") != null)
					break;                        // the choice
				lastPage = Math.max(lastPage, intField(dialogue, "page"));
				pages = (((String[])field(dialogue, "lines")).length + linesPerPage - 1) / linesPerPage;
				key(FIRE);                        // completes the page, turns it or closes the box
			}
			assertEquals(pages - 1, lastPage);    // each page of the text was shown (their number depends on the font)
			for (int i = 0; i < choice; i++)
				key(DOWN);
			key(FIRE);
			waitUntil(new Callable() {
				public Object call() throws Exception
				{
					return Boolean.valueOf(field(dialogue, "options") == null && !((Boolean)field(dialogue, "hidden")).booleanValue());
				}
			});
			answers[choice] = String.join("", (String[])field(dialogue, "lines"));
			while (!((Boolean)field(dialogue, "hidden")).booleanValue())
				fire(dialogue);
			waitState(3);
		}
		assertTrue(answers[0].startsWith("村长:森林"));
		assertTrue(answers[1].startsWith("村长:小屋"));
	}

	/** The dialogue is open and its wait is over, so it takes keys. */
	private static boolean takesKeys(Dialogue dialogue) throws Exception
	{
		return !((Boolean)field(dialogue, "hidden")).booleanValue() && intField(dialogue, "wait") == 0;
	}

	/** Presses fire once the dialogue takes keys: it completes the page, turns it or closes the box. */
	private static void fire(final Dialogue dialogue) throws Exception
	{
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf(takesKeys(dialogue));
			}
		});
		key(FIRE);
	}

	@Test
	public void eventCellsRunTheirScriptsAndTheDoorsChangeMaps() throws Exception
	{
		start();
		walkTo(RIGHT, 6, 4);
		walkTo(DOWN, 6, 9);                       // the event cell puts up a sign and a script tile
		assertEquals("路边立起了一块木牌。", messageText());
		key(FIRE);
		waitState(3);
		BaseSprite sign = (BaseSprite)((java.util.Vector)field(this.map, "mapSigns")).elementAt(0);
		int vx = this.map.getTileMap().getViewX(), vy = this.map.getTileMap().getViewY();
		assertEquals(0x966E3C, pixel(sign.getX() - vx, sign.getY() - vy - 4));
		walkTo(DOWN, 6, 10);
		int tasks = tasksInUse();
		walkTo(UP, 6, 9);                         // the cell again: its script runs in the task slot it had
		waitState(3);
		assertEquals(tasks, tasksInUse());
		walkTo(DOWN, 6, 10);
		walkTo(RIGHT, 7, 10);                     // the script tile
		assertTrue(messageText().startsWith("木牌上写着"));
		key(FIRE);
		waitState(3);
		walkTo(UP, 7, 1);
		enterDoor(RIGHT, 18, 1, "/map/house.map");   // the house door
		assertEquals("5,5", this.player.getTileX() + "," + this.player.getTileY());
		assertEquals(0x606060, pixel(200, 300));     // walls round the room fill the screen
		enterDoor(DOWN, 5, 6, "/map/town.map");      // and out again
		assertEquals("18,2", this.player.getTileX() + "," + this.player.getTileY());
	}

	private static int tasksInUse()
	{
		int n = 0;
		for (int i = 0; i < script.ScriptCache.taskUsed.length; i++)
			if (script.ScriptCache.taskUsed[i])
				n++;
		return n;
	}

	/** Steps onto a door cell and waits for the map it opens. */
	private void enterDoor(int code, int x, int y, final String mapName) throws Exception
	{
		stepOnto(code, x, y);
		waitUntil(new Callable() {
			public Object call() throws Exception
			{
				return Boolean.valueOf(mapName.equals(field(map, "mapName")));
			}
		});
		waitFor(2);
		waitState(3);
	}

	@Test
	public void theWalkerKeepsHisRouteAndWaitsForThePlayerAndTheArrowRoams() throws Exception
	{
		start();
		final RouteSprite walker = (RouteSprite)((java.util.Vector)field(this.map, "routeNpcs")).elementAt(0);
		BaseSprite arrow = (BaseSprite)((java.util.Vector)field(this.map, "arrows")).elementAt(0);
		int arrowX = arrow.getX(), arrowY = arrow.getY();
		waitUntil(new Callable() {
			public Object call()
			{
				return Boolean.valueOf(walker.getTileX() == 12);
			}
		});
		waitUntil(new Callable() {
			public Object call()
			{
				return Boolean.valueOf(walker.getTileX() == 8);
			}
		});
		assertTrue(arrow.getX() != arrowX || arrow.getY() != arrowY);
		walkTo(RIGHT, 10, 4);
		for (int i = 0; i < 50 && this.player.getTileY() != 3; i++) {
			key(UP);                              // steps in once the walker has passed
			frames(6);
		}
		for (int i = 0; i < 30; i++) {
			frames(1);
			assertTrue(walker.getTileX() != 10 || walker.getTileY() != 3);
		}
		assertEquals(1, Math.abs(walker.getTileX() - 10));   // waiting beside the player
		walkTo(DOWN, 10, 4);
		waitUntil(new Callable() {
			public Object call()
			{
				return Boolean.valueOf(walker.getTileX() == 10);
			}
		});
	}

	@Test
	public void theMonsterChasesThePlayerAndItsTouchStartsTheFight() throws Exception
	{
		start();
		final Monster monster = (Monster)((java.util.Vector)field(this.map, "enemies")).elementAt(0);
		assertTrue(Math.abs(monster.gridX - 10) <= 1 && Math.abs(monster.gridY - 18) <= 1);
		walkTo(RIGHT, 10, 4);
		walkTo(DOWN, 10, 14);                     // in reach only when it wanders up to row 17
		waitUntil(new Callable() {
			public Object call()
			{
				return Boolean.valueOf(!monster.isVisible());
			}
		}, 120000);                             // its wander is random: a slow machine needs more time
		assertEquals("10,14", this.player.getTileX() + "," + this.player.getTileY());
		assertEquals("10,14", monster.gridX + "," + monster.gridY);   // it came to the player
		waitFor(10);                              // its fight script started the battle
	}

	@Test
	public void eachFrameDrawsThePlayersLookOnce() throws Exception
	{
		start();
		scene.AnimationPlayer look = new scene.AnimationPlayer();
		look.loadFramesAt("/syspic/cd.sprite", "/syspic/cd.png", null, null, 0, 0);   // one frame: each draw is a pass
		look.play(1000);
		int frame = RenroNex.Game.getFrameCount();
		this.player.setLook(look);
		frames(40);
		int drawn = RenroNex.Game.getFrameCount() - frame, passes = 1000 - intField(look, "loopsLeft");
		assertTrue(passes > 0);
		assertTrue(passes + " passes in " + drawn + " frames", passes <= drawn + 1);
	}

	@Test
	public void flyingIsAPurchaseTheStandInLeavesUnpaid() throws Exception
	{
		start();
		key(KEY_9);
		waitFor(11);
		waitNote(6);                                      // the fly page
		key(LEFT_SOFT);
		waitNote(5);
		key(FIRE);
		waitFor(2);
		assertFalse(Flags.isEnabled());
		assertFalse(Flags.isActive());
		assertEquals(8, this.player.sprite.getActionCount());   // still walking
	}

	@Test
	public void aPaidFlyPageOpensFlyingAndKeyNineTakesOffAndLands() throws Exception
	{
		SmsSender.paid = true;
		try {
			start();
			key(KEY_9);
			waitFor(11);
			waitNote(6);
			key(LEFT_SOFT);
			waitNote(5);
			assertTrue(Flags.isEnabled());
			key(FIRE);
			waitFor(2);
			key(KEY_9);
			assertTrue(Flags.isActive());
			assertEquals(8, this.player.getFrame());         // taking off
			frames(12);
			assertEquals(0, this.player.getFrame());
			key(KEY_9);
			assertFalse(Flags.isActive());
			assertEquals(9, this.player.getFrame());         // landing
			frames(12);
			assertEquals(8, this.player.sprite.getActionCount());   // walking again
		} finally {
			SmsSender.paid = false;
			Flags.enabled = false;
			MainGame.saveGameConfig();
		}
	}
}
