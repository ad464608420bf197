/*
 * Runs the explorable map screen: it owns a TileMap view, the player, and separate lists of NPCs,
 * route-following NPCs, arrows, signs, script trigger tiles and enemies, and connects them to the
 * script interpreter. Each frame, update advances these according to the numeric state field: 1 is
 * normal play, 2 pans the camera to a fixed target, 3 is normal play plus enemy contact, and 4
 * makes the camera follow a sprite. handlePlayerInput turns held keys into one-tile steps checked
 * by canWalkTo and its helpers, and fires event or script-tile scripts when a step ends. Drawing
 * goes through draw and through render, which depth-sorts allSprites with apply; scripts drive the
 * scene through onCommand and can pause themselves until a pan or walk route finishes. saveGame
 * and loadGame write and read the same section order, and loadGame leaves the scene in state 3.
 */
package app.menu;

import actor.BaseSprite;
import actor.CharacterSprite;
import actor.Monster;
import actor.MovingSprite;
import actor.NotifyingSprite;
import actor.RouteSprite;
import app.core.Player;
import game.tilemap.MapCell;
import game.tilemap.MapTile;
import game.tilemap.TileMap;
import java.io.EOFException;
import java.util.Vector;
import scene.AnimationPlayer;
import scene.GameConfig;
import scene.NamedPosition;
import script.CommandListener;
import script.Interpreter;

/**
 * Implements RenroNex.Evaluator through apply, which render passes to the sort as the depth
 * comparator, and CommandListener through onCommand, which receives every script command.
 */
public final class MapScene implements RenroNex.Evaluator, CommandListener {

	public final Player getPlayer() {
		return player;
	}

	public final boolean isLocked() {
		return false;
	}

	public final boolean isControllable() {
		return controllable;
	}

	public final TileMap getTileMap() {
		return view;
	}

	/**
	 * Tile map that is both drawn and scrolled; its view origin is the camera, and every sprite is
	 * drawn at its pixel position minus that origin.
	 */
	private TileMap view;
	/**
	 * Sprite the camera follows in state 4. It is set only by the setFocusToNpc and
	 * setFocusToPlayer commands, and state 4 reads it every frame, so it must be set before state
	 * 4 runs.
	 */
	private MovingSprite focusTarget;
	/**
	 * Scene state read by update and draw: values 1 to 4 are handled, and any other value makes
	 * both methods do nothing.
	 */
	public int state = 0;
	/**
	 * State to return to when a waiting state-2 pan reaches its target; it is stored by the
	 * setFocusTo commands just before they change state.
	 */
	private int savedState;
	/**
	 * Largest number of pixels the camera moves per frame on each axis during the pans in states 2
	 * and 4.
	 */
	private int cameraStepX = 4;
	private int cameraStepY = 4;
	/**
	 * Camera destination in map pixels, always clamped by clampCamera so it lies between 0 and the
	 * map size minus the screen size.
	 */
	private int targetX, targetY;
	private Player player;
	/**
	 * When false, mode-1 input is ignored and the player cannot start steps; the setControlAble
	 * command sets it and loadGame sets it back to true.
	 */
	private boolean controllable = true;
	/**
	 * Interpreter paused until a camera pan finishes; update resumes it and then clears this
	 * field, so each paused call is resumed once.
	 */
	private Interpreter pendingCall;
	/**
	 * Box, in pixels relative to the view origin, that the player is kept inside by
	 * clampCameraToPlayer; setBounds fills it.
	 */
	private int minScrollX, minScrollY, maxScrollX, maxScrollY;
	private Vector npcs = new Vector();
	private Vector arrows = new Vector();
	private Vector mapSigns = new Vector();
	public static boolean demoMode = false;
	private Vector routeNpcs = new Vector();
	private Vector scriptTiles = new Vector();
	private Vector enemies = new Vector();
	boolean loaded;
	/**
	 * Depth-sorted draw list built by the two rebuild methods from npcs, arrows and routeNpcs; the
	 * player is at index 0 only while walking.
	 */
	private BaseSprite[] allSprites;
	public static boolean mapCanFly = true;
	/**
	 * Player movement mode: 1 accepts input, 2 means a one-tile step is under way and arrival
	 * checks run when it ends.
	 */
	private int mode;
	/**
	 * True only while the take-off or landing animation plays; this is separate from
	 * Flags.isActive(), which stays on for the whole flight.
	 */
	private static boolean flying;
	/**
	 * Frame indices in the fly sprite that are played for take-off and for landing.
	 */
	private static byte takeOffFrame = 8;
	private static byte landingFrame = 9;
	/**
	 * Static, so it survives scene changes; when true, enemies are neither updated nor drawn. It
	 * is written into saves.
	 */
	private static boolean enemyHidden = false;
	/**
	 * Frames counted in state 3 before enemies start updating; loadGame resets it to 0, so enemies
	 * stay still for the first 10 frames after a load.
	 */
	private static byte enemyWaitFrames = 0;
	/**
	 * The two corner button sprites; draw creates them on its first call and reuses them
	 * afterwards.
	 */
	private RenroNex.Sprite[] controlButtons;
	private String mapName;

	/**
	 * Registers this scene with the tile map as both event handler and painter; render receives
	 * the map back as its TileMap parameter.
	 */
	public MapScene() {
		view = new TileMap();
		view.setEventHandler(this);
		view.setPainter(this);
	}

	private void addRouteNpc(RouteSprite s) {
		routeNpcs.addElement(s);
	}

	/**
	 * Caps the camera target so the view never passes the right or bottom map edge, and floors it
	 * at 0. For example, a 40-tile map with 16-pixel tiles on a 240-pixel screen gives a cap of
	 * 640-240=400; on a map smaller than the screen the target is 0.
	 */
	private void clampCamera(int destX, int destY) {
		int maxX = view.getWidth() * BaseSprite.tileWidth - RenroNex.Game.getScreenWidth();
		int maxY = view.getHeight() * BaseSprite.tileHeight - RenroNex.Game.getScreenHeight();
		destX = Math.max(0, Math.min(maxX, destX));
		destY = Math.max(0, Math.min(maxY, destY));
		targetX = destX;
		targetY = destY;
	}

	public final void setCameraStep(int sx, int sy) {
		cameraStepX = sx;
		cameraStepY = sy;
	}

	/**
	 * Builds allSprites from npcs, arrows and routeNpcs in that order, without the player. It is
	 * used while airborne, when render draws the player in its own pass. For example, 2 NPCs, 1
	 * arrow and 1 route NPC give an array of 4.
	 */
	private void rebuildSpriteList() {
		int n = npcs.size();
		int a = arrows.size();
		int r = routeNpcs.size();
		allSprites = new BaseSprite[n + a + r];
		for(int i = 0; i < n; ++i)
			allSprites[i] = (BaseSprite)npcs.elementAt(i);

		for(int i = 0; i < a;++i)
			allSprites[i + n] = (BaseSprite)arrows.elementAt(i);

		for(int i = 0; i < r;++i)
			allSprites[i + n + a] = (BaseSprite)routeNpcs.elementAt(i);
	}

	/**
	 * Same as rebuildSpriteList but with the player first, so the player is depth-sorted with the
	 * NPCs while walking. The counts from the example above give an array of 5.
	 */
	public final void rebuildSpriteListWithPlayer() {
		int n = npcs.size();
		int a = arrows.size();
		int r = routeNpcs.size();
		allSprites = new BaseSprite[n + a + r + 1];
		allSprites[0] = player;

		for(int i = 0; i < n; ++i)
			allSprites[i + 1] = (BaseSprite)npcs.elementAt(i);

		for(int i = 0; i < a; ++i)
			allSprites[i + 1 + n] = (BaseSprite)arrows.elementAt(i);

		for(int i = 0; i < r; ++i)
			allSprites[i + n + a + 1] = (BaseSprite)routeNpcs.elementAt(i);

	}

	private void addNpc(MovingSprite s) {
		npcs.addElement(s);
	}

	private void addSign(BaseSprite s) {
		mapSigns.addElement(s);
	}

	/**
	 * Arguments are top, bottom, left, right, in pixels relative to the view. loadGame passes
	 * screen centre ±16, so with a 320-pixel-high screen the player's y is kept between 144 and
	 * 176.
	 */
	public final void setBounds(int t, int b, int l, int r) {
		minScrollY = t;
		maxScrollY = b;
		minScrollX = l;
		maxScrollX = r;
	}

	public final void loadMap(String name) {
		mapName = name;
		view.loadMap(name, RenroNex.ResourcePack.packName);
	}

	/**
	 * The viewport always starts at 0,0; the x and y arguments are not used, only w and h.
	 */
	public final void setViewSize(int x, int y, int w, int h) {
		view.setViewport(0, 0, w, h);
	}

	public final void setPlayer(Player p) {
		player = p;
	}

	public final void setMode(int i) {
		mode = i;
	}

	/**
	 * Runs one frame of the current state. States 1 and 3 share the normal sequence, and only
	 * state 3 goes on to enemy contact. States 2 and 4 pan the camera toward targetX/targetY and
	 * leave out arrows and signs.
	 */
	public final void update() {
		switch(this.state) {
			case 1:
				view.updateAnimations();
				updateNpcs();
				updateArrows();
				clampCameraToPlayer();
				handlePlayerInput();
				updateSigns();
				updateRouteNpcs();
				return;
			// Each axis moves by at most cameraStep per frame and stops exactly on the target. For
			// example, with viewY 0, targetY 10 and a step of 4, the moves are 4, 4 and then 2,
			// and yDone is seen on the following frame.
			case 2: {
				view.updateAnimations();
				boolean xDone = false;
				boolean yDone = false;
				if(view.getViewY() != targetY)
					if(view.getViewY() < targetY) {
						int dy = Math.min(cameraStepY, targetY - view.getViewY());
						view.scroll(0, dy);
					} else {
						int dy = Math.max(-cameraStepY, targetY - view.getViewY());
						view.scroll(0, dy);
					}
				else
					yDone = true;
				if(view.getViewX() != targetX)
					if(view.getViewX() < targetX) {
						int dx = Math.min(cameraStepX, targetX - view.getViewX());
						view.scroll(dx, 0);
					} else {
						int dx = Math.max(-cameraStepX, targetX - view.getViewX());
						view.scroll(dx, 0);
					}
				else
					xDone = true;
				// Only when both axes already sit on the target does the waiting interpreter
				// resume, and the state returns to what it was before the pan.
				if(xDone && yDone) {
					if(pendingCall != null) {
						pendingCall.setRunning(true);
						state = savedState;
						pendingCall = null;
					}
				}
				updateNpcs();
				handlePlayerInput();
				updateRouteNpcs();
				return;
			}
			case 3:
				view.updateAnimations();
				updateNpcs();
				updateArrows();
				clampCameraToPlayer();
				handlePlayerInput();
				updateSigns();
				updateRouteNpcs();
				// The enemy part runs only in state 3 and is skipped while enemies are hidden or
				// during the first 10 frames counted by enemyWaitFrames.
				if(enemyHidden)
					return;
				if(enemyWaitFrames < 10) {
					enemyWaitFrames++;
					return;
				}
				for(int i = 0; i < enemies.size(); ++i) {
					Monster enemy = (Monster)enemies.elementAt(i);
					enemy.update();
					// No contact is tested without a player, for invisible enemies, while
					// airborne, or during a take-off or landing animation; the enemy is still
					// updated in these cases.
					if(player == null
						|| !enemy.isVisible()
						|| Flags.isActive()
						|| flying)
						continue;
					// Contact means the enemy's grid tile equals the player's tile, and a state
					// already at 1 blocks a second trigger.
					if(!(enemy.gridX == player.getTileX() && enemy.gridY == player.getTileY()) || state == 1)
						continue;
					state = 1;
					enemy.startRespawn();
					// The fight script is loaded on the first contact and reused on later
					// contacts, so touchScript runs on the same interpreter each time.
					if(enemy.pendingScript == null)
						enemy.pendingScript = MainGame.loadScriptAlt(
							enemy.fightScript, 
							this);
					enemy.pendingScript.call("touchScript");
					int fx = this.player.getTileX();
					int fy = this.player.getTileY();
					// Snaps the player to its tile's anchor, x*16+8 and y*16+16, so a step that
					// was under way is cancelled; tile 3,2 gives pixel 56,48.
					this.player.setTile(fx, fy);
					this.player.setPosition(fx * 16 + 8, fy * 16 + 16);
					mode = 1;
					this.player.updateDirection();
					enemy.setVisible(false);
					// The method returns after the first contact, so at most one enemy triggers
					// per frame.
					return;
				}
				return;
			case 4: {
				// Centres the followed sprite on screen, floored at 0 and then clamped to the map
				// edge; a sprite at x 300 on a 240-wide screen gives 180 before clamping.
				int xx = Math.max(focusTarget.getX() - RenroNex.Game.getScreenWidth()/2, 0);
				int yy = Math.max(focusTarget.getY() - RenroNex.Game.getScreenHeight()/2, 0);
				clampCamera(xx, yy);
				boolean xDone = false;
				boolean yDone = false;

				if(view.getViewY() != targetY)
					if(view.getViewY() < targetY) {
						int dy = Math.min(cameraStepY, targetY - view.getViewY());
						view.scroll(0, dy);
					} else {
						int dy = Math.max(-cameraStepY, targetY - view.getViewY());
						view.scroll(0, dy);
					}
				else
					yDone = true;
				if(view.getViewX() != targetX)
					if(view.getViewX() < targetX) {
						int dx = Math.min(cameraStepX, targetX - view.getViewX());
						view.scroll(dx, 0);
					} else {
						int dx = Math.max(-cameraStepX, targetX - view.getViewX());
						view.scroll(dx, 0);
					}
				else
					xDone = true;
				// Unlike state 2, reaching the target does not change the state, so the camera
				// keeps following focusTarget after the script resumes.
				if(xDone && yDone)
					if(pendingCall != null) {
						pendingCall.setRunning(true);
						pendingCall = null;
					}
				view.updateAnimations();
				updateNpcs();
				handlePlayerInput();
				updateRouteNpcs();
				return;
			}
		}
	}

	private void updateRouteNpcs() {
		int c = routeNpcs.size();
		for(int i = 0; i < c; ++i) {
			RouteSprite r = (RouteSprite)routeNpcs.elementAt(i);
			r.update();
		}
	}

	private void updateSigns() {
		int size = mapSigns.size();
		for(int i = 0; i < size; ++i) {
			BaseSprite tmp = (BaseSprite)mapSigns.elementAt(i);
			tmp.update();
		}
	}

	private void updateNpcs() {
		int c = npcs.size();
		for(int i = 0; i < c; ++i) {
			CharacterSprite npc = (CharacterSprite)npcs.elementAt(i);
			npc.update();
		}
	}

	private void updateArrows() {
		int c = arrows.size();
		for(int i = 0; i < c; ++i) {
			NotifyingSprite a = (NotifyingSprite)arrows.elementAt(i);
			a.update();
		}
	}

	/**
	 * Pushes an arrow one tile by trying four directions in a fixed preference order that depends
	 * on its frame. canMoveTo rejects the player's tile and any tile that is out of bounds or
	 * occupied. An arrow still moving is left alone, and if no direction is free nothing changes.
	 */
	public final void moveArrow(NotifyingSprite arrow) {
		if(arrow.moving)
			return;
		int tx = arrow.getTileX();
		int ty = arrow.getTileY();
		// Frames 0-3 are facings and 4-7 the matching walk frames (down, left, up, right). Frames
		// 0/4 try down, right, left, up; 1/5 try left, up, down, right; 2/6 try up, right, left,
		// down; 3/7 try right, up, down, left.
		switch(arrow.getFrame()) {
			case 0:
			case 4:
				if(this.canMoveTo(tx, ty + 1)) {
					arrow.setFrame(4);
					arrow.setRoute("D1");
					return;
				} else if(this.canMoveTo(tx + 1, ty)) {
					arrow.setFrame(7);
					arrow.setRoute("R1");
					return;
				} else if(this.canMoveTo(tx - 1, ty)) {
					arrow.setFrame(5);
					arrow.setRoute("L1");
					return;
				} else if(this.canMoveTo(tx, ty - 1)) {
					arrow.setFrame(6);
					arrow.setRoute("U1");
					return;
				}
				break;
			case 1:
			case 5:
				if(this.canMoveTo(tx - 1, ty)) {
					arrow.setFrame(5);
					arrow.setRoute("L1");
					return;
				} else if(this.canMoveTo(tx, ty - 1)) {
					arrow.setFrame(6);
					arrow.setRoute("U1");
					return;
				} else if(this.canMoveTo(tx, ty + 1)) {
					arrow.setFrame(4);
					arrow.setRoute("D1");
					return;
				} else if(this.canMoveTo(tx + 1, ty)) {
					arrow.setFrame(7);
					arrow.setRoute("R1");
					return;
				}
				break;
			case 2:
			case 6:
				if(this.canMoveTo(tx, ty - 1)) {
					arrow.setFrame(6);
					arrow.setRoute("U1");
					return;
				} else if(this.canMoveTo(tx + 1, ty)) {
					arrow.setFrame(7);
					arrow.setRoute("R1");
					return;
				} else if(this.canMoveTo(tx - 1, ty)) {
					arrow.setFrame(5);
					arrow.setRoute("L1");
					return;
				} else if(this.canMoveTo(tx, ty + 1)) {
					arrow.setFrame(4);
					arrow.setRoute("D1");
				}
				break;
			case 3:
			case 7:
				if(this.canMoveTo(tx + 1, ty)) {
					arrow.setFrame(7);
					arrow.setRoute("R1");
					return;
				} else if(this.canMoveTo(tx, ty - 1)) {
					arrow.setFrame(6);
					arrow.setRoute("U1");
					return;
				} else if(this.canMoveTo(tx, ty + 1)) {
					arrow.setFrame(4);
					arrow.setRoute("D1");
					return;
				} else if(this.canMoveTo(tx - 1, ty)) {
					arrow.setFrame(5);
					arrow.setRoute("L1");
					return;
				}
		}
	}

	/**
	 * Scrolls the view just far enough to put the player back inside the min/max box. For example,
	 * if the player is at view-relative y 200 with maxScrollY 176, the view scrolls down 24. With
	 * no player it does nothing.
	 */
	private void clampCameraToPlayer() {
		if(player == null)
			return;
		if(player.getY() - view.getViewY() < minScrollY)
			view.scroll(0, player.getY() - view.getViewY() - minScrollY);
		if(player.getY() - view.getViewY() > maxScrollY)
			view.scroll(0, player.getY() - view.getViewY() - maxScrollY);
		if(player.getX() - view.getViewX() < minScrollX)
			view.scroll(player.getX() - view.getViewX() - minScrollX, 0);
		if(player.getX() - view.getViewX() > maxScrollX)
			view.scroll(player.getX() - view.getViewX() - maxScrollX, 0);
	}

	/**
	 * Advances the player one frame and, when it is not mid-step or mid-transition, reads input in
	 * mode 1 or finishes the step in mode 2. It is synchronized, so it cannot interleave with
	 * another synchronized call on this scene.
	 */
	private synchronized void handlePlayerInput() {
		if(this.player == null)
			return;
		this.player.update();
		// During take-off or landing, input is ignored until the animation finishes. Landing is
		// recognised by Flags being inactive, and only then is the walking sprite restored; both
		// cases end on frame 0.
		if(flying) {
			if(this.player.sprite.isFinished()) {
				if(!Flags.isActive())
					this.player.loadSprite("/syspic/zhujue1.sprite", "/syspic/zhujue1.png", null, null);
				this.player.setFrame(0);
				flying = false;
			}
			return;
		}
		// While the player sprite reports moving (for example on a script route), no new input or
		// arrival check is handled.
		if(this.player.moving)
			return;
		switch(this.mode) {
			case 1:
				if(this.state == 1)
					return;
				if(!controllable || MainGame.dialogueActive)
					return;
				if(state == 1)
					return;
				// The flight key toggles flight. Taking off needs flight enabled and mapCanFly,
				// and it drops the player from allSprites because render draws an airborne player
				// separately. The landing check is on the other branch.
				if(RenroNex.Game.isKeyPressed(1024)) {
					if(!Flags.isActive()) {
						if(Flags.isEnabled()) {
							if(mapCanFly) {
								rebuildSpriteList();
								this.player.loadSprite("/syspic/fly.sprite", "/syspic/fly.png", null, null);
								this.player.setFrame(takeOffFrame);
								flying = true;
								Flags.setActive(true);
								this.player.setMoveSpeed(8000, 8000);
							} else
								MainGame.messageBox.show("\u8be5\u5730\u56fe\u4e0d\u53ef\u98de\u884c", 0, 0);
						}
					} else {
						// Landing needs the current tile to have no blocking layer, a walkable
						// floor and no NPC. The player rejoins allSprites and flying is set true
						// so the landing frame plays out before input resumes.
						int x = this.player.getTileX();
						int y = this.player.getTileY();
						if(!this.isBlocked(x, y) && this.isFloorFree(x, y) && this.isFreeOfNpc(x, y)) {
							rebuildSpriteListWithPlayer();
							this.player.setFrame(landingFrame);
							Flags.setActive(false);
							flying = true;
							this.player.setMoveSpeed(4000, 4000);
						}
					}
				} else if(!RenroNex.Game.isKeyPressed(256)) {
					if(RenroNex.Game.isKeyHeld(32800)) {
						this.moveLeft();
					} else if(RenroNex.Game.isKeyHeld(65664)) {
						this.moveRight();
					} else if(RenroNex.Game.isKeyHeld(16896)) {
						this.moveDown();
					} else if(RenroNex.Game.isKeyHeld(8200)) {
						this.moveUp();
					} else if(RenroNex.Game.isKeyPressed(131136) && RenroNex.Game.inputMode == 0) {
						if(Flags.isActive())
							break;
						this.interactWithFacing();
					}
				}
				// Reset after every mode-1 frame, so no movement carries over from a previous
				// step.
				this.player.resetAccum();
				break;
			case 2:
				// Runs once the step reaches its pixel target. A map event cell at the new tile
				// takes priority; otherwise the scene checks script tiles, and if nothing started
				// a script, it continues walking.
				if(this.player.atTarget()) {
					this.player.resetAccum();
					if(this.hasObjectAt(this.player.getTileX(), this.player.getTileY())) {
						MapCell tile = view.findEvent(this.player.getTileX(), this.player.getTileY());
						String scriptName = tile.getScriptName();
						// The event's script is reloaded from its name each time the cell is
						// entered, so main starts fresh on every visit.
						tile.script = null;
						tile.script = MainGame.loadScriptAlt(scriptName, tile);
						this.mode = 1;
						this.state = 1;
						this.player.updateDirection();
						tile.script.call("main");
					} else {
						int tx = this.player.getTileX();
						int ty = this.player.getTileY();
						// Every script tile whose position matches the player's tile has its main
						// run, not just the first. Its handler is loaded once and reused.
						for(int i = 0; i < scriptTiles.size(); ++i) {
							NamedPosition tmp = (NamedPosition)scriptTiles.elementAt(i);
							if(tmp.getX() == tx && tmp.getY() == ty) {
								this.mode = 1;
								this.state = 1;
								this.player.updateDirection();
								if(tmp.handler == null)
									tmp.handler = MainGame.runScript(tmp.getName(), tmp);
								tmp.handler.call("main");
							}
						}
						// Walking continues only if no script set state to 1. It keeps the current
						// walk direction while that direction's key is still held; otherwise the
						// player faces that way and returns to mode 1.
						if(state == 3) {
							switch(this.player.getFrame()) {
								case 4:
									if(RenroNex.Game.isKeyHeld(16896)) {
										this.moveDown();
									} else {
										mode = 1;
										player.updateDirection();
									}
									break;
								case 5:
									if(RenroNex.Game.isKeyHeld(32800)) {
										this.moveLeft();
									} else {
										mode = 1;
										player.updateDirection();
									}
									break;
								case 7:
									if(RenroNex.Game.isKeyHeld(65664)) {
										this.moveRight();
									} else {
										mode = 1;
										player.updateDirection();
									}
									break;
								case 6:
									if(RenroNex.Game.isKeyHeld(8200)) {
										this.moveUp();
									} else {
										mode = 1;
										player.updateDirection();
									}
									break;
							}
						}
					}
				}
				// Runs every mode-2 frame, including arrival frames, and moves the player's pixel
				// position toward the target set by the move methods.
				this.player.accumulate();
				this.player.stepTowardTarget();
		}
	}

	/**
	 * True when the tile map has an event cell at this tile; handlePlayerInput loads that cell's
	 * script when a step ends there.
	 */
	public final boolean hasObjectAt(int x, int y) {
		MapCell t = view.findEvent(x, y);
		if(t != null)
			return true;
		return false;
	}

	private void addScriptTile(NamedPosition s) {
		scriptTiles.addElement(s);
	}

	private void addEnemy(Monster pc) {
		enemies.addElement(pc);
	}

	/**
	 * Reads a count, then a name, x and y for each tile, mirroring the script-tile section of
	 * saveGame. A read failure stops the loop and keeps the tiles read so far.
	 */
	private void readScriptTiles(RenroNex.RecordStore ds) {
		try {
			int c = ds.readInt();
			for(int i = 0; i < c; ++i) {
				NamedPosition s = new NamedPosition();
				s.setName(ds.readString());
				s.setPosition(ds.readInt(), ds.readInt());
				this.addScriptTile(s);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Format is a count, then sprite path, png path, x, y, frame and draw pass per sign. This matches
	 * the sign section of saveGame.
	 */
	private void readMapSigns(RenroNex.RecordStore ds) {
		try {
			int c = ds.readInt();
			for(int i = 0; i < c; ++i) {
				BaseSprite s = new BaseSprite();
				s.loadSprite(ds.readString(), ds.readString(), null, null);
				s.setPosition(ds.readInt(), ds.readInt());
				s.setFrame(ds.readInt());
				s.setVisible(true);
				s.setDrawPass(ds.readInt());
				this.addSign(s);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the main event number and then three length-prefixed arrays of GameConfig; boxLabels
	 * are written one byte each. readStaticData reads them back in the same order.
	 */
	private static void writeStaticData(RenroNex.RecordStore ds) {
		try {
			ds.writeInt(GameConfig.getMainEventNum());
			int c = GameConfig.mainLabels.length;
			ds.writeInt(c);
			for(int i = 0; i < c; ++i)
				ds.writeInt(GameConfig.mainLabels[i]);
			c = GameConfig.intInfos.length;
			ds.writeInt(c);
			for(int i = 0; i < c; ++i)
				ds.writeInt(GameConfig.intInfos[i]);
			c = GameConfig.boxLabels.length;
			ds.writeInt(c);
			for(int i = 0; i < c; ++i)
				ds.writeByte(GameConfig.boxLabels[i]);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the GameConfig arrays with arrays sized by the stored lengths. A failure is
	 * printed, and whatever has been read stays in place.
	 */
	private static void readStaticData(RenroNex.RecordStore ds) {
		try {
			GameConfig.setMainEventNum(ds.readInt());
			GameConfig.mainLabels = new int[ds.readInt()];
			for(int i = 0; i < GameConfig.mainLabels.length; ++i)
				GameConfig.mainLabels[i] = ds.readInt();
			GameConfig.intInfos = new int[ds.readInt()];
			for(int i = 0; i < GameConfig.intInfos.length; ++i)
				GameConfig.intInfos[i] = ds.readInt();
			GameConfig.boxLabels = new byte[ds.readInt()];
			for(int i = 0; i < GameConfig.boxLabels.length; ++i) {
				// read returns a negative value at end of data; this is turned into EOFException
				// so the catch below handles a short box-label section.
				int value = ds.read();
				if(value < 0)
					throw new EOFException();
				GameConfig.boxLabels[i] = (byte)value;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the scene to a record named startMapName plus fileName. The sections come in the
	 * order loadGame reads them: map name, player tile, static data, NPCs, route NPCs, enemies,
	 * signs, script tiles, player frame and airborne flag.
	 */
	public final void saveGame(String fileName) {
		RenroNex.RecordStore save = new RenroNex.RecordStore();
		// The old record is deleted first, so the new save replaces it instead of being added to
		// it.
		RenroNex.RecordStore.deleteRecord(MainGame.startMapName + fileName);
		save.open(MainGame.startMapName + fileName, 6);
		try {
			save.writeString(mapName);

			save.writeInt(player.getTileX());
			save.writeInt(player.getTileY());

			writeStaticData(save);

			// Each section has its own catch, so an exception prints and writing goes on with the
			// next section.
			try {
				save.writeInt(npcs.size());
				for(int i = 0; i < npcs.size(); ++i) {
					MovingSprite tmp = (MovingSprite)npcs.elementAt(i);
					save.writeString(tmp.label);
					save.writeString(tmp.getName());
					save.writeString(tmp.getSpritePath());
					save.writeString(tmp.getPngPath());

					save.writeInt(tmp.getTileX());
					save.writeInt(tmp.getTileY());
					save.writeInt(tmp.getX());
					save.writeInt(tmp.getY());
					save.writeInt(tmp.getFrame());
					save.writeBoolean(tmp.isVisible());
					save.writeInt(tmp.buyFlag);
					save.writeInt(tmp.buyPlaceX);
					save.writeInt(tmp.buyPlaceY);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}

			try {
				save.writeInt(routeNpcs.size());
				for(int i = 0; i < routeNpcs.size(); ++i) {
					RouteSprite tmp = (RouteSprite)routeNpcs.elementAt(i);
					save.writeString(tmp.label);
					save.writeInt(tmp.getTileX());
					save.writeInt(tmp.getTileY());
					save.writeInt(tmp.getX());
					save.writeInt(tmp.getY());
					save.writeInt(tmp.getFrame());
					save.writeInt(tmp.routeIndex);
					save.writeInt(tmp.state);
					save.writeInt(tmp.returnFrame);
					// A route is stored as its step count followed by two ints per step.
					save.writeInt(tmp.route.length);
					for(int j = 0; j < tmp.route.length; ++j) {
						save.writeInt(tmp.route[j][0]);
						save.writeInt(tmp.route[j][1]);
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			try {
				// The static enemyHidden flag is written ahead of the enemy count, and loadGame
				// reads it at the same point.
				save.writeBoolean(enemyHidden);
				save.writeInt(enemies.size());
				for(int i = 0; i < enemies.size(); ++i) {
					Monster tmp = (Monster)enemies.elementAt(i);
					save.writeString(tmp.label);
					save.writeInt(tmp.spawnX);
					save.writeInt(tmp.spawnY);
					save.writeInt(tmp.resetX);
					save.writeInt(tmp.resetY);
					save.writeInt(tmp.getFrame());
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			try {
				int mapSignsCount = mapSigns.size();
				save.writeInt(mapSignsCount);
				for(int i = 0; i < mapSignsCount; ++i) {
					BaseSprite tmp = (BaseSprite)mapSigns.elementAt(i);
					save.writeString(tmp.getSpritePath());
					save.writeString(tmp.getPngPath());

					save.writeInt(tmp.getX());
					save.writeInt(tmp.getY());
					save.writeInt(tmp.getFrame());
					save.writeInt(tmp.getDrawPass());
				}
			} catch(Exception e) {
				e.printStackTrace();
			}

			try {
				int size = scriptTiles.size();
				save.writeInt(size);
				for(int i = 0; i < size; ++i) {
					NamedPosition s = (NamedPosition)scriptTiles.elementAt(i);
					save.writeString(s.getName());
					save.writeInt(s.getX());
					save.writeInt(s.getY());
				}
			} catch(Exception e) {
				e.printStackTrace();
			}

			// The player's frame and the airborne flag come last, after all lists, and loadGame
			// reads them only after rebuilding the sprite list.
			save.writeInt(player.getFrame());
			save.writeBoolean(Flags.isActive());
		} catch(Exception e) {
			e.printStackTrace();
		}
		save.close();
	}

	/**
	 * Rebuilds the scene from a record written by saveGame. If the record cannot be opened, it
	 * returns with nothing changed. It reloads the map, resets camera and input settings, restores
	 * the player and then reads the sections in save order, replacing each list. It ends in state
	 * 3 with enemies held for 10 frames.
	 */
	public final void loadGame(String fileName) {
		RenroNex.RecordStore load = new RenroNex.RecordStore();
		boolean loaded = load.open(MainGame.startMapName + fileName, 1);
		if(!loaded)
			return;
		try {
			// The sprite cache is cleared before the saved map and sprites are loaded.
			RenroNex.Sprite.clearCache();
			this.loaded = false;
			String mapname = load.readString();
			int playerX = load.readInt();
			int playerY = load.readInt();
			this.setCameraStep(4, 4);
			this.loadMap(mapname);
			this.setViewSize(0, 0, RenroNex.Game.getScreenWidth(), RenroNex.Game.getScreenHeight());
			this.setMode(1);
			// Keeps the player within 16 pixels of screen centre on each axis.
			this.setBounds(RenroNex.Game.getScreenHeight()/2 - 16, RenroNex.Game.getScreenHeight()/2 + 16, 
				RenroNex.Game.getScreenWidth()/2 - 16, RenroNex.Game.getScreenWidth()/2 + 16);

			this.controllable = true;
			// A player is created with the walking sprite only if none exists; an existing player
			// is moved to the saved tile.
			if(player == null) {
				Player newPlayer = new Player();
				newPlayer.loadSprite("/syspic/zhujue1.sprite", "/syspic/zhujue1.png", null, null);
				player = newPlayer;
			}
			player.setTile(playerX, playerY);
			player.setPosition(playerX * 16 + 8, playerY * 16 + 16);
			player.setVisible(true);
			clampCameraToPlayer();

			readStaticData(load);
			npcs.removeAllElements();
			try {
				int c = load.readInt();
				for(int i = 0; i < c; ++i) {
					MovingSprite npc = new MovingSprite();
					npc.label = load.readString();
					// The handler is loaded from the label before the name and graphics are set;
					// findNpc matches NPCs by name, not label.
					npc.handler = MainGame.loadScript(npc.label, npc);
					npc.setName(load.readString());
					npc.loadSpriteFiles(load.readString(), load.readString());
					int lx = load.readInt();
					int ly = load.readInt();
					int x = load.readInt();
					int y = load.readInt();
					int f = load.readInt();
					boolean v = load.readBoolean();
					npc.setTile(lx, ly);
					npc.setPosition(x, y);
					npc.setFrame(f);
					npc.setVisible(v);
					// Saved as ints but narrowed back to the byte and short field types.
					npc.buyFlag = (byte)load.readInt();
					npc.buyPlaceX = (short)load.readInt();
					npc.buyPlaceY = (short)load.readInt();
					this.addNpc(npc);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}

			routeNpcs.removeAllElements();
			try {
				int c = load.readInt();
				for(int i = 0; i < c; ++i) {
					RouteSprite tmp = new RouteSprite();
					tmp.label = load.readString();
					tmp.handler = MainGame.loadScript(tmp.label, tmp);
					// init runs before the saved tile, position, frame and route are applied, so
					// the saved values replace whatever init set.
					tmp.startCall("init", false);
					int lx = load.readInt();
					int ly = load.readInt();
					int x = load.readInt();
					int y = load.readInt();
					int f = load.readInt();
					tmp.setTile(lx, ly);
					tmp.setPosition(x, y);
					tmp.setFrame(f);
					tmp.routeIndex = load.readInt();
					tmp.state = load.readInt();
					tmp.returnFrame = load.readInt();
					int steps = load.readInt();
					tmp.route = new int[steps][2];
					for(int j = 0; j < tmp.route.length; ++j) {
						tmp.route[j][0] = load.readInt();
						tmp.route[j][1] = load.readInt();
					}
					tmp.setMap(this);
					this.addRouteNpc(tmp);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}

			enemies.removeAllElements();
			try {
				enemyHidden = load.readBoolean();
				int c = load.readInt();
				for(int i = 0; i < c; ++i) {
					Monster tmp = new Monster();
					tmp.label = load.readString();
					// The label is trimmed because spawnEnemy and addMapObject trim their names
					// before storing them.
					tmp.label = tmp.label.trim();
					int x = load.readInt();
					int y = load.readInt();
					int resX = load.readInt();
					int resY = load.readInt();
					int f = load.readInt();
					tmp.spawnX = (short)x;
					tmp.spawnY = (short)y;
					tmp.gridX = tmp.spawnX;
					tmp.gridY = tmp.spawnY;
					tmp.resetX = (short)resX;
					tmp.resetY = (short)resY;
					// The pixel position comes from the saved reset point, while the grid tile
					// comes from the spawn point.
					tmp.setPosition(tmp.resetX, tmp.resetY);
					tmp.setState(0);
					tmp.setFrame(f);
					tmp.setMap(this);
					tmp.setVisible(true);
					// A failed script load is logged with the label and the enemy is still added,
					// so the remaining enemies keep loading.
					try {
						tmp.handler = MainGame.loadScript(tmp.label, tmp);
					} catch(Exception e) {
						RenroNex.Log.log("loadEnemyVector()  wrong name:" + tmp.label);
						e.printStackTrace();
					}
					tmp.startCall("init", false);
					this.addEnemy(tmp);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}

			mapSigns.removeAllElements();
			this.readMapSigns(load);

			scriptTiles.removeAllElements();
			this.readScriptTiles(load);

			this.rebuildSpriteListWithPlayer();
			int action = load.readInt();
			// This local is the saved airborne flag and shadows the static transition field, which
			// is left unchanged.
			boolean flying = load.readBoolean();

			if(flying) {
				this.player.clearSprite();
				this.player.loadSprite("/syspic/fly.sprite", "/syspic/fly.png", null, null);

				this.player.setFrame(action);
				Flags.setActive(true);
				this.player.setMoveSpeed(8000, 8000);
				this.rebuildSpriteList();
			} else {
				// When the save is not airborne but the game currently is, the walking sprite and
				// speed are restored before the saved frame is set.
				if(Flags.isActive()) {
					this.player.clearSprite();
					this.player.loadSprite("/syspic/zhujue1.sprite", "/syspic/zhujue1.png", null, null);
					this.player.setFrame(action);
					Flags.setActive(false);
					this.player.setMoveSpeed(4000, 4000);
				} else {
					this.player.setFrame(action);
				}
				this.rebuildSpriteListWithPlayer();
			}

			load.close();

			// Enemies wait 10 frames after a load before they update or can be touched.
			enemyWaitFrames = 0;
			state = 3;
		} catch(Exception e) {
			load.close();
			e.printStackTrace();
		}
		return;
	}

	/**
	 * Finds the tile in front of the player from the facing frames 0-3 (down, left, up, right);
	 * walk frames and others do nothing. A visible NPC or its buy-place tile takes priority over a
	 * route NPC on the same tile.
	 */
	private void interactWithFacing() {
		int x, y;
		switch(this.player.getFrame()) {
			case 0:
				x = this.player.getTileX();
				y = this.player.getTileY() + 1;
				break;
			case 1:
				x = this.player.getTileX() - 1;
				y = this.player.getTileY();
				break;
			case 2:
				x = this.player.getTileX();
				y = this.player.getTileY() - 1;
				break;
			case 3:
				x = this.player.getTileX() + 1;
				y = this.player.getTileY();
				break;
			default:
				return;
		}
		// The loop stops at the NPC standing on the tile or at the NPC whose buy place is that
		// tile, as isFreeOfNpc reported.
		if(!this.isFreeOfNpc(x, y)) {
			MovingSprite pc = null;
			for(int i = 0; i < npcs.size(); ++i) {
				pc = (MovingSprite)npcs.elementAt(i);
				if(pc.getTileX() != x || pc.getTileY() != y) {
					if(pc.buyFlag != 0) {
						if(pc.buyPlaceX == x && pc.buyPlaceY == y)
							break;
					}
					continue;
				}
				break;
			}
			// Turns the NPC to face the player: down becomes up, left becomes right, and the
			// reverse.
			switch(this.player.getFrame()) {
				case 0:
					pc.setFrame(2);
					break;
				case 1:
					pc.setFrame(3);
					break;
				case 2:
					pc.setFrame(0);
					break;
				case 3:
					pc.setFrame(1);
					break;
			}
			// touchScript runs only if the scene is not already in state 1, so a second press
			// during a script does not start it again.
			if(this.state != 1) {
				this.state = 1;
				pc.handler.call("touchScript");
			}
			return;
		}
		// Route NPCs are set to state 2 and turned to face the player, then touchScript always
		// runs and the scene moves to state 1.
		if(!this.isFreeOfRouteSprites(x, y)) {
			RouteSprite tmp = null;
			for(int i = 0; i < routeNpcs.size(); ++i) {
				tmp = (RouteSprite)routeNpcs.elementAt(i);
				if(tmp.getTileX() != x || tmp.getTileY() != y)
					continue;
				break;
			}
			// The frame before turning is kept in returnFrame, which saveGame persists.
			tmp.returnFrame = tmp.getFrame();
			tmp.setState(2);
			switch(this.player.getFrame()) {
				case 0:
					tmp.setFrame(2);
					break;
				case 1:
					tmp.setFrame(3);
					break;
				case 2:
					tmp.setFrame(0);
					break;
				case 3:
					tmp.setFrame(1);
					break;
			}
			tmp.handler.call("touchScript");
			state = 1;
			return;
		}
	}

	/**
	 * True when any layer has a tile with block level above 0. Tiles outside the map give false
	 * here, so callers check bounds themselves.
	 */
	private boolean isBlocked(int x, int y) {
		if(x < 0 || y < 0 ||
			x > this.view.getWidth() - 1 ||
			y > this.view.getHeight() - 1)
			return false;
		int n = view.getLayerCount();
		for(int i = 0; i < n; ++i) {
			MapTile tmp = view.getTile(i, x, y);
			if(tmp == null || tmp.getBlockLevel() <= 0)
				continue;
			return true;
		}
		return false;
	}

	/**
	 * Tiles outside the map are never walkable. While airborne, every in-bounds tile is walkable;
	 * otherwise the floor, NPCs and route NPCs must all leave it free.
	 */
	private boolean canWalkTo(int x, int y) {
		if(x < 0 || y < 0 ||
			x > this.view.getWidth() - 1 ||
			y > this.view.getHeight() - 1)
			return false;
		if(Flags.isActive())
			return true;
		if(!this.isFloorFree(x, y))
			return false;
		if(!this.isFreeOfNpc(x, y))
			return false;
		if(!this.isFreeOfRouteSprites(x, y))
			return false;
		return true;
	}

	/**
	 * Used for arrows: same as canWalkTo except that the player's own tile is refused.
	 */
	private boolean canMoveTo(int x, int y) {
		if(this.player.getTileX() == x && this.player.getTileY() == y)
			return false;
		if(!this.canWalkTo(x, y))
			return false;
		return true;
	}

	/**
	 * A tile is free when every layer's tile is walkable. When TileMap.offscreen is set, block
	 * levels are also checked, and a visible NPC or buy place on the tile also blocks it.
	 */
	public final boolean isFloorFree(int x, int y) {
		if(x < 0 || y < 0 ||
			x > this.view.getWidth() - 1 ||
			y > this.view.getHeight() - 1)
			return false;
		int n = view.getLayerCount();
		for(int i = 0; i < n; ++i) {
			MapTile tmp = view.getTile(i, x, y);
			if(tmp == null || tmp.isWalkable())
				continue;
			return false;
		}
		if(TileMap.offscreen)
			if(isBlocked(x, y))
				return false;
		if(!isFreeOfNpc(x, y))
			return false;

		return true;
	}

	/**
	 * Tries one step left. A visible NPC in the way (when not airborne) turns the player left and
	 * ends movement. A walkable tile starts a step with walk frame 5. When the tile is blocked but
	 * both left diagonals are open, the player only turns. When the floor is blocked and one
	 * diagonal side is open, the player goes round by moving up or down instead.
	 */
	private void moveLeft() {
		if(!this.isFreeOfNpc(this.player.getTileX() - 1, this.player.getTileY()) && !Flags.isActive()) {
			this.player.setFrame(1);
			mode = 1;
			if(RenroNex.Game.inputMode == 1)
				this.interactWithFacing();
		} else if(this.canWalkTo(this.player.getTileX() - 1, this.player.getTileY())) {
			this.player.setFrame(5);
			// The tile is updated before the step starts, so collision checks during the step
			// already see the player on its destination tile.
			this.player.setTile(this.player.getTileX() - 1, this.player.getTileY());
			this.player.setTarget(this.player.getX() - BaseSprite.tileWidth, this.player.getY());
			mode = 2;
		} else if(this.canWalkTo(this.player.getTileX() - 1, this.player.getTileY() - 1) && 
			this.canWalkTo(this.player.getTileX() - 1, this.player.getTileY() + 1)) {
			// Walking this way already keeps walk frame 5, so the frame is switched to the facing
			// frame only when the player was not walking left.
			if(this.player.getFrame() != 5) {
				this.player.setFrame(1);
				if(RenroNex.Game.inputMode == 1)
					this.interactWithFacing();
			}
		} else if(!this.isFloorFree(this.player.getTileX() - 1, this.player.getTileY()) 
				&& this.canWalkTo(this.player.getTileX(), this.player.getTileY() - 1) && this.canWalkTo(this.player.getTileX() - 1, this.player.getTileY() - 1)) {
			// The detour tile has already passed canWalkTo, so moveUp takes its walk branch and
			// does not call back into moveLeft.
			this.moveUp();
		} else if(!this.isFloorFree(this.player.getTileX() - 1, this.player.getTileY())
				&& this.canWalkTo(this.player.getTileX(), this.player.getTileY() + 1) && this.canWalkTo(this.player.getTileX() - 1, this.player.getTileY() + 1)) {
			this.moveDown();
		}
	}

	/**
	 * Same decisions as moveLeft for a downward step (facing 0, walk 4), with detours going left
	 * or right. If nothing applies, the player turns down and returns to mode 1.
	 */
	private void moveDown() {
		if(!this.isFreeOfNpc(this.player.getTileX(), this.player.getTileY() + 1) && !Flags.isActive()) {
			this.player.setFrame(0);
			mode = 1;
			if(RenroNex.Game.inputMode == 1) {
				this.interactWithFacing();
			}
		} else if(this.canWalkTo(this.player.getTileX(), this.player.getTileY() + 1)) {
			this.player.setFrame(4);
			this.player.setTile(this.player.getTileX(), this.player.getTileY() + 1);
			this.player.setTarget(this.player.getX(), this.player.getY() + BaseSprite.tileHeight);
			mode = 2;
		} else if(this.canWalkTo(this.player.getTileX() - 1, this.player.getTileY() + 1) && 
				this.canWalkTo(this.player.getTileX() + 1, this.player.getTileY() + 1)) {
			if(this.player.getFrame() != 4) {
				this.player.setFrame(0);
				if(RenroNex.Game.inputMode == 1) {
					this.interactWithFacing();
				}
			}
		} else if(!this.isFloorFree(this.player.getTileX(), this.player.getTileY() + 1) 
				&& this.canWalkTo(this.player.getTileX() - 1, this.player.getTileY()) && this.canWalkTo(this.player.getTileX() - 1, this.player.getTileY() + 1)) {
			this.moveLeft();
		} else if(!this.isFloorFree(this.player.getTileX(), this.player.getTileY() + 1)
				&& this.canWalkTo(this.player.getTileX() + 1, this.player.getTileY()) && this.canWalkTo(this.player.getTileX() + 1, this.player.getTileY() + 1)) {
			this.moveRight();
		} else {
			this.player.setFrame(0);
			mode = 1;
			if(RenroNex.Game.inputMode == 1) {
				this.interactWithFacing();
			}
		}
	}

	/**
	 * Same decisions for an upward step (facing 2, walk 6), with detours going left or right.
	 */
	private void moveUp() {
		if(!this.isFreeOfNpc(this.player.getTileX(), this.player.getTileY() - 1) && !Flags.isActive()) {
			this.player.setFrame(2);
			mode = 1;
			if(RenroNex.Game.inputMode == 1) {
				this.interactWithFacing();
			}
		} else if(this.canWalkTo(this.player.getTileX(), this.player.getTileY() - 1)) {
			this.player.setFrame(6);
			this.player.setTile(this.player.getTileX(), this.player.getTileY() - 1);
			this.player.setTarget(this.player.getX(), this.player.getY() - BaseSprite.tileHeight);
			mode = 2;
		} else if(this.canWalkTo(this.player.getTileX() - 1, this.player.getTileY() - 1) && 
				this.canWalkTo(this.player.getTileX() + 1, this.player.getTileY() - 1)) {
			if(this.player.getFrame() != 6) {
				this.player.setFrame(2);
				if(RenroNex.Game.inputMode == 1) 
					this.interactWithFacing();
			}
		} else if(!this.isFloorFree(this.player.getTileX(), this.player.getTileY() - 1) 
				&& this.canWalkTo(this.player.getTileX() - 1, this.player.getTileY()) && this.canWalkTo(this.player.getTileX() - 1, this.player.getTileY() - 1)) {
			this.moveLeft();
		} else if(!this.isFloorFree(this.player.getTileX(), this.player.getTileY() - 1)
				&& this.canWalkTo(this.player.getTileX() + 1, this.player.getTileY()) && this.canWalkTo(this.player.getTileX() + 1, this.player.getTileY() - 1)) {
			this.moveRight();
		} else {
			this.player.setFrame(2);
			mode = 1;
			if(RenroNex.Game.inputMode == 1) {
				this.interactWithFacing();
			}
		}
	}

	/**
	 * Same decisions for a step right (facing 3, walk 7), with detours going up or down.
	 */
	private void moveRight() {
		if(!this.isFreeOfNpc(this.player.getTileX() + 1, this.player.getTileY()) && !Flags.isActive()) {
			this.player.setFrame(3);
			mode = 1;
			if(RenroNex.Game.inputMode == 1) {
				this.interactWithFacing();
			}
		} else if(this.canWalkTo(this.player.getTileX() + 1, this.player.getTileY())) {
			this.player.setFrame(7);
			this.player.setTile(this.player.getTileX() + 1, this.player.getTileY());
			this.player.setTarget(this.player.getX() + BaseSprite.tileWidth, this.player.getY());
			mode = 2;
		} else if(this.canWalkTo(this.player.getTileX() + 1, this.player.getTileY() - 1) && 
				this.canWalkTo(this.player.getTileX() + 1, this.player.getTileY() + 1)) {
			if(this.player.getFrame() != 7) {
				this.player.setFrame(3);
				if(RenroNex.Game.inputMode == 1) 
					this.interactWithFacing();
			}
		} else if(!this.isFloorFree(this.player.getTileX() + 1, this.player.getTileY()) 
				&& this.canWalkTo(this.player.getTileX(), this.player.getTileY() - 1) && this.canWalkTo(this.player.getTileX() + 1, this.player.getTileY() - 1)) {
			this.moveUp();
		} else if(!this.isFloorFree(this.player.getTileX() + 1, this.player.getTileY())
				&& this.canWalkTo(this.player.getTileX(), this.player.getTileY() + 1) && this.canWalkTo(this.player.getTileX() + 1, this.player.getTileY() + 1)) {
			this.moveDown();
		} else {
			this.player.setFrame(3);
			mode = 1;
			if(RenroNex.Game.inputMode == 1) {
				this.interactWithFacing();
			}
		}
	}

	/**
	 * A tile is taken by a visible NPC standing on it, or by a visible NPC whose buyFlag is set
	 * and whose buy place is that tile. Hidden NPCs never block.
	 */
	public final boolean isFreeOfNpc(int x, int y) {
		int c = npcs.size();
		for(int i = 0; i < c; ++i) {
			CharacterSprite npc = (CharacterSprite)npcs.elementAt(i);
			if(npc.getTileX() == x && npc.getTileY() == y && npc.isVisible())
				return false;
			if(npc.buyFlag != 0 && npc.buyPlaceX == x &&
				npc.buyPlaceY == y && npc.isVisible()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only visible route NPCs block.
	 */
	private boolean isFreeOfRouteSprites(int x, int y) {
		int c = routeNpcs.size();
		for(int i = 0; i < c; ++i) {
			RouteSprite tmp = (RouteSprite)routeNpcs.elementAt(i);
			if(tmp.getTileX() == x && tmp.getTileY() == y && tmp.isVisible())
				return false;
		}
		return true;
	}

	/**
	 * Checks every sprite in allSprites, visible or not, by tile; allSprites must already be
	 * built.
	 */
	public final boolean isNotOccupied(int x, int y) {
		int c = allSprites.length;
		for(int i = 0; i < c; ++i) {
			if(allSprites[i].getTileX() != x ||
				allSprites[i].getTileY() != y)
				continue;
			return false;
		}
		return true;
	}

	/**
	 * Grounded means Flags is not active.
	 */
	public final boolean isGrounded() {
		if(!Flags.isActive())
			return true;
		return false;
	}

	/**
	 * Signs with draw pass 100 (set by addMapSign) are drawn at the start of render instead, so they
	 * are skipped here.
	 */
	private void renderSigns(RenroNex.Graphics g) {
		int size = mapSigns.size();
		for(int i = 0; i < size; ++i) {
			BaseSprite tmp = (BaseSprite)mapSigns.elementAt(i);
			if(tmp.getDrawPass() == 100)
				continue;
			tmp.draw(g, tmp.getX() - view.getViewX(), tmp.getY() - view.getViewY());
		}
	}

	/**
	 * Enemies are drawn after the sorted sprites, so they always appear above them; hidden enemies
	 * are neither drawn nor updated.
	 */
	private void renderEnemies(RenroNex.Graphics g) {
		if(enemyHidden)
			return;
		int size = enemies.size();
		for(int i = 0; i < size; ++i) {
			Monster enemy = (Monster)enemies.elementAt(i);
			enemy.draw(g, enemy.getX() - view.getViewX(), enemy.getY() - view.getViewY());
		}
	}

	/**
	 * States 1-4 draw the tile map and then the two animated corner buttons at fixed screen spots;
	 * any other state draws nothing.
	 */
	public final void draw(RenroNex.Graphics g) {
		switch(state) {
			default:
				return;
			case 1:
			case 2:
			case 3:
			case 4:
				view.render(g);
				// The buttons are built once, on the first drawn frame, from the resource pack.
				if(controlButtons == null) {
					controlButtons = new RenroNex.Sprite[2];
					controlButtons[0] = createSprite(
						"/syspic/cd.sprite", "/syspic/cd.png");

					controlButtons[1] = createSprite(
						"/syspic/qian.sprite", "/syspic/qian.png");
				}
				g.resetClip();
				controlButtons[0].nextFrame();
				controlButtons[1].nextFrame();
				controlButtons[0].draw(g, 
					12, RenroNex.Game.getScreenHeight() - 2);
				controlButtons[1].draw(g, 
					RenroNex.Game.getScreenWidth() - 16, RenroNex.Game.getScreenHeight() - 2);
				return;
		}
	}

	// type 44 places an enemy, 0 an npc, 33 a route npc and 77 an arrow
	public final boolean addMapObject(int type, int px, int py, String name) {
		// The name is trimmed before use. Pixel coordinates become tiles by integer division; for
		// example, px 40 and py 50 with 16-pixel tiles give tile 2,3.
		String label = name.trim();
		if(type == 44) {
			// Enemies get their tile here and are placed by spawnEnemy.
			this.spawnEnemy(null, label, px / BaseSprite.tileWidth, py / BaseSprite.tileHeight);
		} else if(type == 0) {
			MovingSprite pc = new MovingSprite();
			// An empty name skips the NPC but still returns true.
			if(label == null || label.length() < 1)
				return true;
			pc.label = label;
			pc.handler = MainGame.loadScript(label, pc);
			pc.startCall("init", false);
			int tx = px / BaseSprite.tileWidth;
			int ty = py / BaseSprite.tileHeight;
			// NPCs are anchored at the tile's horizontal middle and bottom edge with 16-pixel
			// tiles; tile 2,3 gives 40,64.
			pc.setPosition(tx * BaseSprite.tileWidth + 8, ty * BaseSprite.tileHeight + 16);
			pc.setTile(tx, ty);
			this.addNpc(pc);
		} else if(type == 33) {
			RouteSprite routeNpc = new RouteSprite();
			if(label == null || label.length() < 1)
				return true;
			routeNpc.label = label;
			routeNpc.handler = MainGame.loadScript(label, routeNpc);
			routeNpc.startCall("init", false);
			int tx = px / BaseSprite.tileWidth;
			int ty = py / BaseSprite.tileHeight;
			routeNpc.setPosition(tx * BaseSprite.tileWidth + 8, ty * BaseSprite.tileHeight + 16);
			routeNpc.setTile(tx, ty);
			routeNpc.setMap(this);
			this.addRouteNpc(routeNpc);
		} else if(type == 77) {
			// Map arrows are NotifyingSprites in the arrows list and are moved with moveArrow; the
			// addArrow command instead creates a plain sign.
			NotifyingSprite arrow = new NotifyingSprite();
			arrow.setMap(this);
			arrow.handler = MainGame.loadScript(label, arrow);
			arrow.startCall("init", false);
			int tx = px / BaseSprite.tileWidth;
			int ty = py / BaseSprite.tileHeight;
			arrow.setPosition(tx * BaseSprite.tileWidth + 8, ty * BaseSprite.tileHeight + 16);
			arrow.setTile(tx, ty);
			arrows.addElement(arrow);
		}
		return true;
	}

	/**
	 * Called with the layer and slice being drawn. The all -1 call draws an airborne player and
	 * the faces. The layer-1 slice calls and the all-100 call depth-sort and draw allSprites
	 * followed by the enemies.
	 */
	public final void render(RenroNex.Graphics g, int layer, int prevSlice, int slice, TileMap v) {
		// Signs with draw pass 100 are drawn at the start of every call.
		int size = mapSigns.size();
		for(int i = 0; i < size; ++i) {
			BaseSprite tmp = (BaseSprite)mapSigns.elementAt(i);
			if(tmp.getDrawPass() != 100)
				continue;
			tmp.draw(g, tmp.getX() - view.getViewX(), tmp.getY() - view.getViewY());
		}
		// An airborne player is not in allSprites, so it is drawn here with the signs, in the pass
		// above the sorted sprites.
		if(layer == -1 && prevSlice == -1 && slice == -1) {
			if(Flags.isActive()) {
				renderSigns(g);
				if(player != null)
					player.draw(g, player.getX() - v.getViewX(), player.getY() - v.getViewY());
			}
		}
		// The sorted pass runs for layer 1 with a positive slice, for layer 1 with slice -1 after
		// prevSlice 0 or below, or when all three values are 100.
		if(layer == 1 && slice > 0 || layer == 1 && slice == -1 && prevSlice <= 0 || layer == 100 && prevSlice == 100 && slice == 100) {
			// With no sprites listed, only the enemies are drawn.
			if(allSprites == null || allSprites.length < 1) {
				renderEnemies(g);
				return;
			}
			renderSigns(g);
			// Sorts the whole array in place by bottom edge using apply with kind 100, so sprites
			// lower on screen are drawn later and appear in front.
			RenroNex.StringUtil.sort(
					allSprites, 
					0, 
					allSprites.length - 1, 
					false, 
					100,
					this);

			int c = allSprites.length;
			for(int i = 0; i < c; ++i)
				allSprites[i].draw(
					g, 
					allSprites[i].getX() - v.getViewX(), 
					allSprites[i].getY() - v.getViewY());
			g.resetClip();
			renderEnemies(g);
		}
		// Face overlays for all listed sprites are drawn in the all -1 pass, above the sorted
		// sprites.
		if(layer == -1 && prevSlice == -1 && slice == -1) {
			int c = allSprites.length;
			for(int i = 0; i < c; ++i)
				allSprites[i].drawLook(g, allSprites[i].getX() - v.getViewX(), allSprites[i].getY() - v.getViewY());
		}
	}

	/**
	 * Comparator for kind 100: orders by getBottom ascending, or descending when reverse is set.
	 * An invisible sprite or one without a loaded sprite compares equal, and so does any other
	 * kind.
	 */
	public final int apply(Object obj0, Object obj1, int kind, boolean reverse) {
		if(kind == 100) {
			BaseSprite sm0 = (BaseSprite)obj0;
			BaseSprite sm1 = (BaseSprite)obj1;
			if(!sm0.isVisible() || !sm1.isVisible())
				return 0;
			if(sm0.sprite == null || sm1.sprite == null)
				return 0;
			if(sm0.getBottom() < sm1.getBottom())
				if(reverse)
					return 1;
				else
					return -1;
			else if(sm0.getBottom() > sm1.getBottom())
				if(reverse)
					return -1;
				else
					return 1;
		}
		return 0;
	}

	/**
	 * Handles one script command and logs its name. Arguments are popped in reverse of the order
	 * they were pushed, so the last argument comes off first. Commands that wait pause the
	 * interpreter and hand it to a sprite or to pendingCall.
	 */
	public final void onCommand(Interpreter i, String cmd) {
		RenroNex.Log.log(cmd);
		if(cmd.equals("addArrow")) {
			// Pop order means the script pushes sprite path, png path, x, y and then frame.
			int frame = i.popInt();
			int y = i.popInt();
			int x = i.popInt();
			String pngPath = i.popString();
			String spritePath = i.popString();

			String[] fNames = new String[2];
			fNames[0] = pngPath;
			fNames[1] = spritePath;
			byte[][] fileBytes = new byte[2][];

			// If the pack returns nothing, both byte entries stay null and loadSprite gets only
			// the paths.
			byte[][] tmp = RenroNex.ResourcePack.loadFiles(fNames);
			if(tmp != null) 
				fileBytes = tmp;

			BaseSprite arrow = new BaseSprite();
			arrow.setSpritePaths(spritePath, pngPath);
			arrow.loadSprite(
				fNames[1],
				fNames[0],
				fileBytes[1],
				fileBytes[0]);

			// Places the sprite at the tile centre on both axes; tile 3,2 gives 56,40 with
			// 16-pixel tiles.
			arrow.setPosition(
				(x * BaseSprite.tileWidth +
				BaseSprite.tileWidth / 2),
				y * BaseSprite.tileHeight +
				BaseSprite.tileHeight / 2);
			arrow.setFrame(frame);
			arrow.setVisible(true);
			this.addSign(arrow);
		} else if(cmd.equals("addMapSign")) {
			int frame = i.popInt();
			int y = i.popInt();
			int x = i.popInt();
			String pngPath = i.popString();
			String spritePath = i.popString();

			String[] fNames = new String[2];
			fNames[0] = pngPath;
			fNames[1] = spritePath;
			byte[][] fileBytes = new byte[2][];

			byte[][] tmp = RenroNex.ResourcePack.loadFiles(fNames);
			if(tmp != null) 
				fileBytes = tmp;

			BaseSprite sign = new BaseSprite();
			sign.setSpritePaths(spritePath, pngPath);
			sign.loadSprite(
				fNames[1],
				fNames[0],
				fileBytes[1],
				fileBytes[0]);

			sign.setPosition(
				(x * BaseSprite.tileWidth +
				BaseSprite.tileWidth / 2),
				y * BaseSprite.tileHeight +
				BaseSprite.tileHeight / 2);
			sign.setFrame(frame);
			sign.setVisible(true);
			// Draw pass 100 moves this sign to the first pass in render.
			sign.setDrawPass(100);
			this.addSign(sign);
		} else if(cmd.equals("setFocusPlayerFly")) {
			// Switches flight on or off without the take-off or landing animation. Turning it on
			// still needs flight enabled, but turning it off is unconditional.
			boolean b = i.popBoolean();
			if(b) {        
				if(Flags.isEnabled()) {
					this.rebuildSpriteList();
					this.player.loadSprite("/syspic/fly.sprite", "/syspic/fly.png", null, null);
					Flags.setActive(true);
					this.player.setMoveSpeed(8000, 8000);
				}
			} else {
				this.rebuildSpriteListWithPlayer();
				this.player.loadSprite("/syspic/zhujue1.sprite", "/syspic/zhujue1.png", null, null);
				Flags.setActive(false);
				this.player.setMoveSpeed(4000, 4000);
			}
		} else if(cmd.equals("setControlAble")) {
			this.controllable = i.popBoolean();
		} else if(cmd.equals("setFocusPlayerLook")) {
			// The first popInt is the action and the second the frame, so the script pushes the
			// frame before the action.
			this.setPlayerFace(i.popInt(), i.popInt());
		} else if(cmd.equals("closeFocusPlayerLook")) {
			this.player.clearLook();
		} else if(cmd.equals("setFocusPlayerSpeed")) {
			int y = i.popInt();
			int x = i.popInt();
			this.player.setMoveSpeed(x, y);
		}
		// A second chain: a command handled above also passes through here, but command names do
		// not repeat across the two chains.
		if(cmd.equals("showFocusPlayer")) {
			this.player.setVisible(true);
		} else if(cmd.equals("hideFocusPlayer")) {
			this.player.setVisible(false);
		} else if(cmd.equals("setFocusPlayerRoute")) {
			// When waiting, the interpreter is paused and handed to the player with
			// setListener.
			boolean b = i.popBoolean();
			// The boolean is popped before the route, so the script pushes the route string first.
			this.player.setNotifyOnDone(b);
			this.player.setRoute(i.popString());
			if(b) {
				this.player.setListener(i);
				i.setRunning(false);
			}
		} else if(cmd.equals("setFocusPlayerAction")) {
			int dir = i.popInt();
			this.player.setFrame(dir);
		} else if(cmd.equals("getFocusPlayerAction")) {
			i.pushInt(this.player.getFrame());
		} else if(cmd.equals("getFocusPlayerSiteX")) {
			i.pushInt(this.player.getTileX());
		} else if(cmd.equals("getFocusPlayerSiteY")) {
			i.pushInt(this.player.getTileY());
		} else if(cmd.equals("setFocusPlayerSite")) {
			int y = i.popInt();
			int x = i.popInt();
			this.player.setTile(x, y);
			// Moves the player to the tile's anchor, x*16+8 and y*16+16, and makes it visible.
			this.player.setPosition(x * 16 + 8, y * 16 + 16);
			this.player.setVisible(true);
		} else if(cmd.equals("setNpcRoute")) {
			// With wait set, the NPC is given the route and the interpreter, and the script stays
			// paused until the NPC reports that the route is done. If no NPC has that name,
			// nothing happens.
			boolean b = i.popBoolean();
			String routeStr = i.popString();
			String pcName = i.popString();
			MovingSprite pc;
			if(b) {
				pc = this.findNpc(pcName);
				if(pc != null) {
					pc.setRoute(routeStr);
					pc.setNotifyOnDone(true);
					pc.setListener(i);
					i.setRunning(false);
				}
			} else {
				pc = this.findNpc(pcName);
				if(pc != null) {
					pc.setRoute(routeStr);
					pc.setNotifyOnDone(false);
				}
			}
		} else if(cmd.equals("setNpcMoveSpeed")) {
			int y = i.popInt();
			int x = i.popInt();
			String pcName = i.popString();
			MovingSprite pc = this.findNpc(pcName);
			if(pc != null)
				pc.setMoveSpeed(x, y);
		} else if(cmd.equals("setNpcAction")) {
			int dir = i.popInt();
			String pcName = i.popString();
			BaseSprite pc = this.findNpc(pcName);
			if(pc != null) {
				pc.setFrame(dir);
 			}
		} else if(cmd.equals("setNpcLook")) {
			int action = i.popInt();
			int frame = i.popInt();
			// Popped as action, frame, name, so the script pushes name, frame and then action.
			this.setNpcFace(i.popString(), action, frame);
		} else if(cmd.equals("closeNpcLook")) {
			MovingSprite pc = this.findNpc(i.popString());
			pc.clearLook();
		} else if(cmd.equals("setNpcAlive")) {
			boolean b = i.popBoolean();
			MovingSprite pc = this.findNpc(i.popString());
			pc.setVisible(b);
		} else if(cmd.equals("setNpcSite")) {
			int y = i.popInt();
			int x = i.popInt();
			BaseSprite s = this.findNpc(i.popString());
			s.setTile(x, y);
			s.setPosition(x * 16 + 8, y * 16 + 16);
		} else if(cmd.equals("setFocusToSite")) {
			boolean b = i.popBoolean();
			// Tile coordinates are converted to pixels, and the point is centred and clamped like
			// a followed sprite.
			int y = i.popInt() * BaseSprite.tileHeight;
			int x = i.popInt() * BaseSprite.tileWidth;

			int xx = Math.max(x - RenroNex.Game.getScreenWidth()/2, 0);
			int yy = Math.max(y - RenroNex.Game.getScreenHeight()/2, 0);

			this.clampCamera(xx, yy);

			// With wait set, the script pauses and state 2 pans to the target, then restores the
			// state. Without wait, only the target changes, and the camera moves only once state
			// becomes 2.
			if(b) {
				pendingCall = i;
				savedState = state;
				i.setRunning(false);
				state = 2;
			}
		} else if(cmd.equals("setFocusToNpc")) {
			boolean b = i.popBoolean();
			String pcName = i.popString();
			MovingSprite pc = this.findNpc(pcName);
			if(pc != null) {
				// Follow mode starts even without wait. With wait, the script resumes the first
				// time the camera sits on the followed sprite's position.
				if(b) {
					pendingCall = i;
					savedState = state;
					i.setRunning(false);
				}
				focusTarget = pc;
				state = 4;
			}
		} else if(cmd.equals("setFocusToPlayer")) {
			boolean b = i.popBoolean();
			if(player != null) {
				if(b) {
					pendingCall = i;
					savedState = state;
					i.setRunning(false);
				}
				focusTarget = player;
				state = 4;
			}
		} else if(cmd.equals("setCameraMoveSpeed")) {
			int y = i.popInt();
			int x = i.popInt();
			this.cameraStepX = x;
			this.cameraStepY = y;
		} else if(cmd.equals("setState")) {
			// Sets the scene state directly from the script, with no check of the value.
			state = i.popInt();
		} else if(cmd.equals("addNpc")) {
			int y = i.popInt();
			int x = i.popInt();
			String pcName = i.popString();
			// Pops y, x, name and type. For types 0 and 33 the calling script is paused and kept
			// in the new sprite's pendingScript before init runs. Type 44 goes to spawnEnemy,
			// which pauses it as well; other types add nothing.
			int routeType = i.popInt();

			if(routeType == 0) {
				i.setRunning(false);
				MovingSprite pc = new MovingSprite();
				pc.pendingScript = i;
				pc.label = pcName;
				pc.handler = MainGame.loadScript(pcName, pc);
				pc.setPosition(x * BaseSprite.tileWidth + 8, y * BaseSprite.tileHeight + 16);
				pc.setTile(x, y);
				pc.startCall("init", false);
				this.addNpc(pc);
			} else if(routeType == 33) {
				i.setRunning(false);
				RouteSprite routeNpc = new RouteSprite();
				routeNpc.pendingScript = i;
				routeNpc.label = pcName;
				routeNpc.handler = MainGame.loadScript(pcName, routeNpc);
				routeNpc.setPosition(x * BaseSprite.tileWidth + 8, y * BaseSprite.tileHeight + 16);
				routeNpc.setTile(x, y);
				routeNpc.setMap(this);
				routeNpc.startCall("init", false);
				this.addRouteNpc(routeNpc);
			} else if(routeType == 44) {
				this.spawnEnemy(i, pcName, x, y);
			}
		} else if(cmd.equals("resetNpc")) {
			this.rebuildSpriteListWithPlayer();
		} else if(cmd.equals("addScriptTile")) {
			int y = i.popInt();
			int x = i.popInt();
			String fsc = i.popString();
			NamedPosition s = new NamedPosition();
			s.setName(fsc);
			s.setPosition(x, y);
			this.addScriptTile(s);
		} else if(cmd.equals("deleteScriptTile")) {
			String fsc = i.popString();
			// Runs backwards, so removing an element does not shift the next candidate into an
			// index already checked; every tile with the name is removed.
			for(int c = scriptTiles.size() - 1; c >= 0; --c) {
				NamedPosition tmp = (NamedPosition)scriptTiles.elementAt(c);
				if(!tmp.getName().equals(fsc))
					continue;
				this.scriptTiles.removeElementAt(c);
			}
		} else if(cmd.equals("hideEnemy")) {
			// Also freezes enemies, because update skips them while hidden.
			enemyHidden = true;
		} else if(cmd.equals("showEnemy")) {
			enemyHidden = false;
		} else if(cmd.equals("hideRouteNpc")) {
			int c = routeNpcs.size();
			for(int i2 = 0; i2 < c; ++i2) {
				RouteSprite tmp = (RouteSprite)routeNpcs.elementAt(i2);
				tmp.setVisible(false);
			}
		} else if(cmd.equals("showRouteNpc")) {
			int c = routeNpcs.size();
			for(int i2 = 0; i2 < c; ++i2) {
				RouteSprite tmp = (RouteSprite)routeNpcs.elementAt(i2);
				tmp.setVisible(true);
			}
		} else if(cmd.equals("deleteNpc")) {
			// The NPC is removed and the draw list rebuilt, with the player included only when not
			// airborne.
			MovingSprite pc = this.findNpc(i.popString());
			pc.setVisible(false);
			npcs.removeElement(pc);
			if(!Flags.isActive()) {
				this.rebuildSpriteListWithPlayer();
			} else {
				this.rebuildSpriteList();
			}
		} else if(cmd.equals("deleteEnemy")) {
			// Removes every enemy, not just one, and rebuilds the draw list in the same way as
			// deleteNpc.
			this.enemies.removeAllElements();
			if(Flags.isActive()) {
				this.rebuildSpriteList();
			} else {
				this.rebuildSpriteListWithPlayer();
			}
		} else if(cmd.equals("showMapName")) {
			// The map name is popped and discarded, which consumes the argument.
			i.popString();
		} else if(cmd.equals("setMapCanFly")) {
			MapScene.mapCanFly = i.popBoolean();
		}
	}

	/**
	 * Always adds a new Monster at tile x,y, its spawn and grid tile; resetX/resetY take the pixel
	 * position narrowed to short.
	 */
	private void spawnEnemy(Interpreter i, String label, int x, int y) {
		// Looks up an enemy with the same script name; both outcomes build a new enemy with the
		// same fields.
		int enemyIdx = -1;
		for(int en = 0; en < this.enemies.size(); ++en) {
			Monster pc = (Monster)enemies.elementAt(en);
			if(!label.equals(pc.getScriptName()))
				continue;
			enemyIdx = en;
			break;
		}
		Monster pc;
		if(enemyIdx == -1) {
			pc = new Monster();
			pc.spawnX = (short)x;
			pc.spawnY = (short)y;
			pc.gridX = (short)x;
			pc.gridY = (short)y;
			pc.setPosition(x * BaseSprite.tileWidth + 8, y * BaseSprite.tileHeight + 16);
			// The reset point is the anchor pixel; tile 3,2 gives 56,48 with 16-pixel tiles.
			pc.resetX = (short)pc.getX();
			pc.resetY = (short)pc.getY();
			pc.setScriptName(label);
			if(i != null)
				i.setRunning(false);
			pc.label = label;
		} else {
			pc = new Monster();
			pc.label = label;
			pc.spawnX = (short)x;
			pc.spawnY = (short)y;
			pc.gridX = (short)x;
			pc.gridY = (short)y;
			pc.setPosition(x * BaseSprite.tileWidth + 8, y * BaseSprite.tileHeight + 16);
			pc.resetX = (short)pc.getX();
			pc.resetY = (short)pc.getY();
			pc.setScriptName(label);
			if(i != null)
				i.setRunning(false);
		}

		// The interpreter (null when called from addMapObject) is stored before init runs, so the
		// enemy's init can reach the paused caller.
		pc.pendingScript = i;
		pc.handler = MainGame.loadScript(label, pc);
		pc.startCall("init", false);

		pc.setVisible(true);
		pc.setMap(this);
		this.addEnemy(pc);
	}

	/**
	 * Loads the shared face animation, sets its frame and action, and attaches it to the named
	 * NPC. If no NPC has that name, nothing happens.
	 */
	public final void setNpcFace(String pcName, int action, int frame) {
		BaseSprite pc = this.findNpc(pcName);
		if(pc != null) {
			String imgPath = "/syspic/npcface.png";
			String pkgPath = "/syspic/npcface.sprite";
			byte[][] buf = new byte[2][];
			String[] paths = new String[2];
			paths[0] = imgPath;
			paths[1] = pkgPath;
			byte[][] loaded = RenroNex.ResourcePack.loadFiles(paths);
			if(loaded != null)
				buf = loaded;
			AnimationPlayer face = new AnimationPlayer();
			face.loadFramesAt(pkgPath, imgPath, buf[1], buf[0], 0, 0);
			face.setFrame(frame);
			face.play(action);
			pc.setLook(face);
			// Shifts the face by 32 minus the sprite height; a 24-pixel sprite gives an offset of
			// 8, and with no sprite the offset is 0.
			int off = 0;
			if(pc.sprite != null)
				off = 32 - pc.sprite.getHeight();
			pc.setLookOffset(0, off);
		}
	}

	/**
	 * Same face setup as setNpcFace, applied to the player with the same 32-minus-height offset.
	 */
	public final void setPlayerFace(int action, int frame) {
		String imgPath = "/syspic/npcface.png";
		String pkgPath = "/syspic/npcface.sprite";
		byte[][] buf = new byte[2][];
		String[] paths = new String[2];
		paths[0] = imgPath;
		paths[1] = pkgPath;
		byte[][] loaded = RenroNex.ResourcePack.loadFiles(paths);
		if(loaded != null)
			buf = loaded;
		AnimationPlayer face = new AnimationPlayer();
		face.loadFramesAt(pkgPath, imgPath, buf[1], buf[0], 0, 0);
		face.setFrame(frame);
		face.play(action);
		int off = 0;
		if(this.player.sprite != null)
			off = 32 - this.player.sprite.getHeight();
		this.player.setLook(face);
		this.player.setLookOffset(0, off);
	}

	/**
	 * Matches by getName, not by label, and returns the first match or null when there is none.
	 */
	public final MovingSprite findNpc(String name) {
		int c = npcs.size();
		for(int i = 0; i < c; ++i) {
			MovingSprite pc = (MovingSprite)npcs.elementAt(i);
			if(pc.getName().equals(name))
				return pc;
		}
		return null;
	}

	/**
	 * Empties every list and releases the tile map. The graphics of each sprite in allSprites are
	 * cleared, except the player, who is kept for the next map.
	 */
	public final void reset() {
		npcs.removeAllElements();
		arrows.removeAllElements();
		mapSigns.removeAllElements();
		routeNpcs.removeAllElements();
		scriptTiles.removeAllElements();
		enemies.removeAllElements();
		if(allSprites != null) {
			int c = allSprites.length;
			for(int i = 0; i < c; ++i)
				if(allSprites[i] != player)
					allSprites[i].clearSprite();
			allSprites = null;
		}
		view.release();
	}

	/**
	 * Returns the player's tile, or 0 when there is no player.
	 */
	public final int getPlayerX() {
		if(player != null)
			return player.getTileX();
		return 0;
	}

	public final int getPlayerY() {
		if(player != null)
			return player.getTileY();
		return 0;
	}

	/**
	 * Reads the png and sprite data from the resource pack. If the pack cannot be opened, the
	 * sprite is built with null data; if the read returns nothing, it gets empty arrays.
	 */
	public static RenroNex.Sprite createSprite(String spritePath, String pngPath) {
		byte[] pngData = null;
		byte[] spriteData = null;
		String[] paths = new String[2];
		paths[0] = pngPath;
		paths[1] = spritePath;
		try {
			RenroNex.ResourcePack pack = RenroNex.ResourcePack.open(RenroNex.ResourcePack.packName);
			byte[][] res = new byte[2][0];
			if(pack != null) {
				byte[][] tmp = pack.read(paths);
				if(tmp != null)
					res = tmp;
				pngData = res[0];
				spriteData = res[1];
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return new RenroNex.Sprite(spritePath, pngPath, spriteData, pngData);
	}
}
