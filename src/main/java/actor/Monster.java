package actor;

import app.menu.MapScene;
import RenroNex.StringUtil;
import script.Interpreter;

/**
 * Grid-based actor driven by state in update(): 0 chases or wanders, 2 walks to the next tile, 3
 * counts down to respawn. Other states, such as 22 from "toDead", only advance the animation.
 */
public final class Monster extends MovingSprite {

    /** Speed, in pixels per tick, of a chase step. */
    private byte stepSize = 4;

    /** 0 idle, wandering or chasing; 2 stepping; 3 respawn countdown; 22 dead. */
    private int state;

    /**
     * Counts ticks spent in state 3. The monster respawns on the first tick it exceeds idleLimit,
     * so a limit of 400 means the 401st tick.
     */
    private short idleTicks;
    private short idleLimit = 400;
    private String scriptName;
    private MapScene map;
    /**
     * Tile coordinates. The pixel position is derived as gridX * tileWidth + 8 and gridY *
     * tileHeight + 16.
     */
    public short gridX;
    public short gridY;
    public short resetX;
    public short resetY;
    public short spawnX;
    public short spawnY;
    /** Per-tick probability of wandering (0–100). */
    private short wanderChance = 10;
    /** Script set by the "setFightScript" command. */
    public String fightScript;

    public final void setMap(final MapScene map) {
        this.map = map;
    }

    public final void setState(final int state) {
        this.state = state;
    }

    /** Called once per tick to advance monster AI. */
    public final void update() {
        if (sprite != null) {
            sprite.nextFrame();
        }

        switch (state) {
            case 0: {
                // State 0 — idle + wander or aggro chase toward the player.
                if (!isVisible() || map == null) {
                    return;
                }

                // The chase moves at most one tile per tick, and x is resolved before y. The
                // monster only steps vertically once its column matches the player's. A blocked x
                // step is not replaced by a y step that tick.
                final Monster m = this;

                // Aggro: chase player if within 3-tile leash
                if (m.map.isGrounded()
                        && m.map.getPlayerX() >= m.gridX - 3
                        && m.map.getPlayerX() <= m.gridX + 3
                        && m.map.getPlayerY() >= m.gridY - 3
                        && m.map.getPlayerY() <= m.gridY + 3) {
                    // Direction codes used here are 7 for +x, 5 for -x, 4 for +y and 6 for -y. The
                    // same codes are used by the wander steps.
                    if (m.map.getPlayerX() > m.gridX) {
                        if (m.canMoveTo(m.gridX + 1, m.gridY)) {
                            m.setFrame(7);
                            m.gridX++;
                            // With 16-pixel tiles, gridX 3 and gridY 2 give target (56, 48).
                            m.setTarget(m.gridX * BaseSprite.tileWidth + 8, m.gridY * BaseSprite.tileHeight + 16);
                            m.setMoveSpeed(m.stepSize, m.stepSize);
                            m.setState(2);
                        }
                    } else if (m.map.getPlayerX() < m.gridX) {
                        if (m.canMoveTo(m.gridX - 1, m.gridY)) {
                            m.setFrame(5);
                            m.gridX--;
                            m.setTarget(m.gridX * BaseSprite.tileWidth + 8, m.gridY * BaseSprite.tileHeight + 16);
                            m.setMoveSpeed(m.stepSize, m.stepSize);
                            m.setState(2);
                        }
                    } else if (m.map.getPlayerY() > m.gridY) {
                        if (m.canMoveTo(m.gridX, m.gridY + 1)) {
                            m.setFrame(4);
                            m.gridY++;
                            m.setTarget(m.gridX * BaseSprite.tileWidth + 8, m.gridY * BaseSprite.tileHeight + 16);
                            m.setMoveSpeed(m.stepSize, m.stepSize);
                            m.setState(2);
                        }
                    } else {
                        // When the player stands on the monster's own tile, no branch moves it.
                        if (m.map.getPlayerY() < m.gridY
                                && m.canMoveTo(m.gridX, m.gridY - 1)) {
                            m.setFrame(6);
                            m.gridY--;
                            m.setTarget(m.gridX * BaseSprite.tileWidth + 8, m.gridY * BaseSprite.tileHeight + 16);
                            m.setMoveSpeed(m.stepSize, m.stepSize);
                            m.setState(2);
                        }
                    }
                } else if (m.gridX < m.spawnX + 2 && m.gridX > m.spawnX - 2
                        && m.gridY > m.spawnY - 2 && m.gridY < m.spawnY + 2) {
                    // Wander near spawn point
                    final int wander = StringUtil.random(0, 100);
                    // A higher wanderChance makes a wander step more likely on each tick.
                    if (wander <= m.wanderChance) {
                        // The direction is set even when the box check below rejects the step. In
                        // that case the monster turns in place without moving.
                        switch (StringUtil.random(0, 3)) {
                            case 0:
                                if (m.canMoveTo(m.gridX, m.gridY + 1)) {
                                    m.setFrame(4);
                                    // Wandering keeps the monster strictly within one tile of
                                    // spawn on each axis.
                                    if (m.gridY + 1 < m.spawnY + 2) {
                                        m.gridY++;
                                        m.setTarget(m.gridX * BaseSprite.tileWidth + 8, m.gridY * BaseSprite.tileHeight + 16);
                                        // Wander steps move 1 pixel per tick, chase steps
                                        // stepSize.
                                        m.setMoveSpeed(1, 1);
                                        m.setState(2);
                                    }
                                }
                                break;
                            case 1:
                                if (m.canMoveTo(m.gridX - 1, m.gridY)) {
                                    m.setFrame(5);
                                    if (m.gridX - 1 > m.spawnX - 2) {
                                        m.gridX--;
                                        m.setTarget(m.gridX * BaseSprite.tileWidth + 8, m.gridY * BaseSprite.tileHeight + 16);
                                        m.setMoveSpeed(1, 1);
                                        m.setState(2);
                                    }
                                }
                                break;
                            case 2:
                                if (m.canMoveTo(m.gridX, m.gridY - 1)) {
                                    m.setFrame(6);
                                    if(m.gridY - 1 > m.spawnY - 2) {
                                        m.gridY--;
                                        m.setTarget(m.gridX * BaseSprite.tileWidth + 8, m.gridY * BaseSprite.tileHeight + 16);
                                        m.setMoveSpeed(1, 1);
                                        m.setState(2);
                                    }
                                }
                                break;
                            case 3:
                                if (m.canMoveTo(m.gridX + 1, m.gridY)) {
                                    m.setFrame(7);
                                    if (m.gridX + 1 < m.spawnX + 2) {
                                        m.gridX++;
                                        m.setTarget(m.gridX * BaseSprite.tileWidth + 8, m.gridY * BaseSprite.tileHeight + 16);
                                        m.setMoveSpeed(1, 1);
                                        m.setState(2);
                                    }
                                }
                                break;
                        }
                    }
                }
                // end aggro / wander
                break;
            }
            // Steps the pixel position toward the target by the speed each tick, on both axes in the
            // same tick. Math.max/min clamp the step so it never overshoots. For example, x 10,
            // target 8 and speed 3 give max(7, 8) = 8. The monster returns to state 0 on arrival.
            case 2:
                // Move state
                if (!isVisible()) {
                    return;
                }
                Monster m = this;
                if (m.getX() == m.getTargetX() && m.getY() == m.getTargetY()) {
                    m.setState(0);
                }else{
                    // step the position toward its destination
                    if (m.getX() > m.getTargetX()) {
                        m.setPosition(Math.max(m.getX() - m.getSpeedX(), m.getTargetX()), m.getY());
                    } else if (m.getX() < m.getTargetX()) {
                        m.setPosition(Math.min(m.getX() + m.getSpeedX(), m.getTargetX()), m.getY());
                    }

                    if (m.getY() < m.getTargetY()) {
                        m.setPosition(m.getX(), Math.min(m.getY() + m.getSpeedY(), m.getTargetY()));
                    } else if (m.getY() > m.getTargetY()) {
                        m.setPosition(m.getX(), Math.max(m.getY() - m.getSpeedY(), m.getTargetY()));
                    }
                }
                break;
            // Respawn countdown. startRespawn() restarts it from 0.
            case 3: {
                // Respawn after idleLimit ticks
                final Monster m4 = this;
                ++m4.idleTicks;
                if (m4.idleTicks > m4.idleLimit) {
                    m4.setVisible(true);
                    // The tile fields go back to spawn and the pixel position to the reset
                    // coordinates.
                    m4.gridX = m4.spawnX;
                    m4.gridY = m4.spawnY;
                    m4.setPosition(m4.resetX,  m4.resetY);
                    m4.setState(0);
                }
                break;
            }
        }
    }

    /**
     * Requires a non-null map. It is only reached from state 0, after the map null check.
     */
    private boolean canMoveTo(int col, int row) {
        if (map.isFloorFree(col, row)) {
            return true;
        }
        return false;
    }

    /**
     * Enters state 3 and restarts the respawn countdown.
     */
    public final void startRespawn() {
        // Entering state 3 and zeroing idleTicks together give a full countdown each time.
        setState(3);
        idleTicks = 0;
    }

    public final void setScriptName(final String name) {
        scriptName = name;
    }

    public final String getScriptName() {
        return scriptName;
    }

    /**
     * The superclass handles the command first, then the Monster-specific commands are checked.
     */
    public final void onCommand(final Interpreter interp, final String cmd) {
        super.onCommand(interp, cmd);

        if (cmd.equals("setMoveRect")) {
            // the four rectangle values are read and discarded
            interp.popInt();
            interp.popInt();
            interp.popInt();
            interp.popInt();
        } else {
            if (cmd.equals("toDead")) {
                setState(22);
            } else if (cmd.equals("setFightScript")) {
                fightScript = interp.popString();
            }
        }
    }
}
