/*
 * Reads one level row from /gamedb/magic.db, builds the sprites and point arrays for the row's
 * effect mode, then steps and draws that effect each frame until it ends. Callers run load, then
 * initPieces with a shared sprite, then set the public state to 2. From then on update, paint and
 * paintAt all branch on mode and share the sprite fields, the coordinate arrays and the counters.
 * When its tick budget, wave count or hit count runs out, update sets state back to 1 and calls
 * release. The static getters each read one column by id without an instance.
 */
package game;

import game.menu.Database;

public final class Level {
	/**
	 * Second set of per-piece coordinates: offsets from the caller's point in mode 22, absolute
	 * points moved by update in the other modes that fill it.
	 */
	private int [] driftX;
	/**
	 * Effect kind from column 2; every branch in initPieces, paint, paintAt and update keys on it,
	 * and a mode update has no branch for ends on its first update.
	 */
	private int mode;
	/**
	 * Wave ends counted in modes 4 and 5; the effect stops at two.
	 */
	private int hits;
	/**
	 * Budget set by initPieces: five waves in mode 22, thirty updates in mode 8, thirty-five in
	 * the later modes; reaching zero ends the effect.
	 */
	private int ticksLeft;
	private int sizeMaxCols;
	private int levelId;
	private int lives;
	/**
	 * 1 means idle and update returns at once; 2 means running. Only outside code sets 2, while
	 * this class resets it to 1 when an effect ends.
	 */
	public int state;
	private int sizeMinCols;
	private int timeLimit;
	/**
	 * Column 3, packing two or three 1-based sprite indices as decimal digit pairs: 1203 gives 12
	 * and 3, and 50712 gives 5, 7 and 12.
	 */
	private int layout;
	/**
	 * Cycles across paintAt calls in modes 4 and 5 to decide which piece a call draws.
	 */
	private int slot;
	private int screenWidth;
	/**
	 * Wave ends still to count in advanceWave; initPieces and spawnRows set it to 1, and
	 * advanceWave puts it back to 1 after it reaches zero.
	 */
	private int waveCount;
	private int [] spotY;
	private int speed;
	/**
	 * Latch for the second piece in modes 4 and 5, doing what finished does for primary in
	 * advanceWave.
	 */
	private boolean secondDone;
	/**
	 * Start, inclusive, of the window of spotX/spotY entries drawn with rowSprites; endIndex is
	 * its exclusive end, and scrollRows moves both.
	 */
	private int startIndex;
	/**
	 * Fixed at 148 by the constructor, so both paint methods open with a 148-high g.e area, and
	 * the wrapping steps in update use it as their period.
	 */
	private int screenHeight;
	private RenroNex.Sprite primary;
	/**
	 * Per-piece reference value recorded by paintAt: the x argument in mode 5, the y argument in
	 * mode 4.
	 */
	private int [] targets;
	private int endIndex;
	private RenroNex.Sprite[] rowSprites;
	private RenroNex.Sprite secondary;
	private int goal;
	private int pieceMaxRows;
	private int pieceMinRows;
	private int [] spotX;
	/**
	 * Set in advanceWave once primary.e()+1 reaches g(); the wave counts only when a later call
	 * sees e() at 0.
	 */
	private boolean finished;
	private String label;
	private RenroNex.Sprite tertiary;
	private RenroNex.Sprite[] guides;
	private int [] driftY;
	/**
	 * Two 0-based indices from layout in modes 3, 4 and 5; a piece starts on frames[0] and is
	 * switched to frames[1] during the effect.
	 */
	private int [] frames;
	private int [] extraX;
	private int [] extraY;
	/**
	 * The y argument of the last two paintAt calls, compared to detect a single piece.
	 */
	private int [] lastY;

	/**
	 * Builds two row sprites and six spots in three rows of two, then makes rowSprites[0] the
	 * primary, replacing any primary initPieces made just before.
	 */
	private void spawnRows(int layoutRow, RenroNex.Sprite sharedSprites, boolean wide) {
		rowSprites = new RenroNex.Sprite[2];
		for (int i = 0; i < rowSprites.length; ++i) {
			rowSprites[i] = new RenroNex.Sprite(sharedSprites);
			rowSprites[i].c(layoutRow - 1);
		}
		primary = rowSprites[0];
		spotX = new int[6];
		spotY = new int[6];
		for (int i = 0; i < spotX.length; ++i) {
			int jitter = RenroNex.Random.a(20);
			if (wide) {
				spotX[i] = RenroNex.Random.a(100, 170);
			} else {
				spotX[i] = RenroNex.Random.a(10, 85);
			}
			// i / 2 pairs the spots into rows 30 apart: with screenHeight 148 the bases are 148,
			// 148, 118, 118, 88, 88 before jitter is subtracted.
			spotY[i] = screenHeight - i / 2 * 30 - jitter;
		}
		// The window starts with only spot 0; scrollRows widens and slides it.
		startIndex = 0;
		endIndex = 1;
		waveCount = 1;
	}

	/**
	 * targets and lastY hold one entry per piece for modes 4 and 5; screenWidth comes from
	 * RenroNex.Screen.h(), while screenHeight stays fixed.
	 */
	public Level() {
		targets = new int[2];
		lastY = new int[2];
		sizeMaxCols = 3;
		state = 1;
		screenWidth = RenroNex.Screen.h();
		screenHeight = 148;
	}

	/**
	 * Returns the lookup result as it comes, without the empty-string fallback getName applies.
	 */
	public static String getDescription(int levelId) {
		String levels = "/gamedb/magic.db";
		String levelIdStr = String.valueOf(levelId);
		String description = Database.a(levels, levelIdStr, 10);
		return description;
	}

	/**
	 * Integer.parseInt throws NumberFormatException when the column is absent or not a number; the
	 * same holds for the other numeric getters and for load.
	 */
	public static int getSpeedFor(int levelId) {
		String levels = "/gamedb/magic.db";
		String levelIdStr = String.valueOf(levelId);
		String speedStr = Database.a(levels, levelIdStr, 8);
		return Integer.parseInt(speedStr);
	}

	public static int getGoalFor(int levelId) {
		String levels = "/gamedb/magic.db";
		String levelIdStr = String.valueOf(levelId);
		String goalStr = Database.a(levels, levelIdStr, 9);
		return Integer.parseInt(goalStr);
	}

	/**
	 * Column 6 packs two numbers as hundreds and remainder; this returns the hundreds part, the
	 * value load stores in pieceMinRows, so 102 gives 1.
	 */
	public static int getRowsMin(int levelId) {
		String levels = "/gamedb/magic.db";
		String levelIdStr = String.valueOf(levelId);
		return Integer.parseInt(Database.a(levels, levelIdStr, 6)) / 100;
	}

	/**
	 * Falls back to an empty string when the lookup gives null.
	 */
	public static String getName(int levelId) {
		String levels = "/gamedb/magic.db";
		String levelIdStr = String.valueOf(levelId);
		String levelName = Database.a(levels, levelIdStr, 1);
		if (levelName != null) {
			return levelName;
		}
		return "";
	}

	/**
	 * Reads column 6, not column 4: returns its remainder part, which load stores in pieceMaxRows,
	 * so 102 gives 2.
	 */
	public static int getColsMax(int levelId) {
		String levels = "/gamedb/magic.db";
		String levelIdStr = String.valueOf(levelId);
		String levelRows = Database.a(levels, levelIdStr, 6);
		return Integer.parseInt(levelRows) % 100;
	}

	public final int getLevelId() {
		return levelId;
	}

	public final int getSizeMinCols() {
		return sizeMinCols;
	}

	public final int getMode() {
		return mode;
	}

	public final int getSpeed() {
		return speed;
	}

	public final String getLabel() {
		return label;
	}

	public final int getGoal() {
		return goal;
	}

	public final int getPieceMaxRows() {
		return pieceMaxRows;
	}

	public final int getPieceMinRows() {
		return pieceMinRows;
	}

	public final int getTimeLimit() {
		return timeLimit;
	}

	public final int getLives() {
		return lives;
	}

	public final int getSizeMaxCols() {
		return sizeMaxCols;
	}

	/**
	 * Fills the level fields from one row and must run before initPieces, which reads mode, layout
	 * and pieceMaxRows. It resets neither hits, slot, the row window nor any sprite.
	 */
	public final void load(int levelId) {
		String levels = "/gamedb/magic.db";
		this.levelId = levelId;
		String levelIdStr = String.valueOf(levelId);
		label = Database.a(levels, levelIdStr, 1);
		mode = Integer.parseInt(Database.a(levels, levelIdStr, 2));
		layout = Integer.parseInt(Database.a(levels, levelIdStr, 3));
		// Column 4 packs two numbers the same way: 307 gives sizeMinCols 3 and sizeMaxCols 7.
		sizeMinCols = Integer.parseInt(Database.a(levels, levelIdStr, 4)) / 100;
		sizeMaxCols = Integer.parseInt(Database.a(levels, levelIdStr, 4)) % 100;
		timeLimit = Integer.parseInt(Database.a(levels, levelIdStr, 5));
		pieceMinRows = Integer.parseInt(Database.a(levels, levelIdStr, 6)) / 100;
		pieceMaxRows = Integer.parseInt(Database.a(levels, levelIdStr, 6)) % 100;
		lives = Integer.parseInt(Database.a(levels, levelIdStr, 7));
		speed = Integer.parseInt(Database.a(levels, levelIdStr, 8));
		goal = Integer.parseInt(Database.a(levels, levelIdStr, 9));
		Database.a(levels, levelIdStr, 10);
		Database.a();
	}

	/**
	 * Calls RenroNex.Sprite.a() once for each of primary, secondary and tertiary that is set and
	 * nulls it, then calls Sprite.b() whatever was set. rowSprites and guides are left in place.
	 */
	public final void release() {
		if (primary != null) {
			RenroNex.Sprite.a();
			primary = null;
		}
		if (secondary != null) {
			RenroNex.Sprite.a();
			secondary = null;
		}
		if (tertiary != null) {
			RenroNex.Sprite.a();
			tertiary = null;
		}
		RenroNex.Sprite.b();
	}

	/**
	 * Every sprite is a new RenroNex.Sprite built from sharedSprite and handed a 0-based index
	 * from layout through c(); a mode with no branch here creates nothing.
	 */
	public final void initPieces(RenroNex.Sprite sharedSprite) {
		int spriteIndex;
		int spriteIndex2;
		// Modes 1 and 23 take the whole layout value as one index.
		if (mode == 1 || mode == 23) {
			primary = new RenroNex.Sprite(sharedSprite);
			primary.c(layout - 1);
			waveCount = 1;
		} else if (mode == 22) {
			// Two-part layout: 1203 gives indices 12 and 3, passed to c as 11 and 2.
			spriteIndex = layout / 100;
			spriteIndex2 = layout % 100;
			primary = new RenroNex.Sprite(sharedSprite);
			secondary = new RenroNex.Sprite(sharedSprite);
			primary.c(spriteIndex - 1);
			secondary.c(spriteIndex2 - 1);
			// One x offset and three offset pairs; paintAt adds them to its point, and update
			// scatters them again after each wave.
			spotX = new int [1];
			for (int i = 0; i < spotX.length; ++i) {
				spotX[i] = RenroNex.Random.a(-20, 20);
			}
			driftX = new int[3];
			driftY = new int[3];
			for (int i = 0; i < driftX.length; ++i) {
				driftX[i] = RenroNex.Random.a(-20, 20);
				driftY[i] = RenroNex.Random.a(-20, 20);
			}
			waveCount = 1;
			ticksLeft = 5;
		} else if (mode == 2) {
			spriteIndex = layout / 100;
			spriteIndex2 = layout % 100;
			primary = new RenroNex.Sprite(sharedSprite);
			secondary = new RenroNex.Sprite(sharedSprite);
			primary.c(spriteIndex - 1);
			secondary.c(spriteIndex2 - 1);
			waveCount = 1;
		} else if (mode == 3) {
			spriteIndex = layout / 100;
			spriteIndex2 = layout % 100;
			// frames keeps both indices so update can move primary to frames[1] after its first
			// wave.
			frames = new int[2];
			frames[0] = spriteIndex - 1;
			frames[1] = spriteIndex2 - 1;
			primary = new RenroNex.Sprite(sharedSprite);
			primary.c(frames[0]);
			waveCount = 1;
		} else if (mode == 4) {
			spriteIndex = layout / 100;
			spriteIndex2 = layout % 100;
			frames = new int[2];
			frames[0] = spriteIndex - 1;
			frames[1] = spriteIndex2 - 1;
			primary = new RenroNex.Sprite(sharedSprite);
			primary.c(frames[0]);
			primary.b(0);
			// The second piece exists only when pieceMaxRows is 2; with 1, paintAt and update
			// touch only primary.
			if (pieceMaxRows == 2) {
				secondary = new RenroNex.Sprite(sharedSprite);
				secondary.c(frames[0]);
				secondary.b(0);
			}
			waveCount = 1;
			hits = 0;
		} else if (mode == 5) {
			spriteIndex = layout / 100;
			spriteIndex2 = layout % 100;
			frames = new int[2];
			frames[0] = spriteIndex - 1;
			frames[1] = spriteIndex2 - 1;
			primary = new RenroNex.Sprite(sharedSprite);
			primary.c(frames[0]);
			primary.a(screenWidth - 50);
			if (pieceMaxRows == 2) {
				secondary = new RenroNex.Sprite(sharedSprite);
				secondary.c(frames[0]);
				secondary.a(screenWidth - 50);
			}
			waveCount = 1;
			hits = 0;
		} else if (mode == 8) {
			spriteIndex = layout / 100;
			spriteIndex2 = layout % 100;
			primary = new RenroNex.Sprite(sharedSprite);
			primary.c(spriteIndex - 1);
			secondary = new RenroNex.Sprite(sharedSprite);
			secondary.c(spriteIndex2 - 1);
			// Fifteen spots in five bands of three (y 80, 100, 120, 140, 160 plus jitter) and
			// eight in four bands of two (80, 110, 140, 170); update lowers their y and wraps
			// them.
			spotX = new int[15];
			spotY = new int[15];
			driftX = new int[8];
			driftY = new int[8];
			for (int i = 0; i < spotX.length; ++i) {
				int sx = RenroNex.Random.a(5, screenWidth);
				int sy = 80 + i / 3 * 20 + RenroNex.Random.a(10);
				spotX[i] = sx;
				spotY[i] = sy;
			}
			for (int i = 0; i < driftX.length; ++i) {
				int sx = RenroNex.Random.a(10, screenWidth);
				int sy = 80 + i / 2 * 30 + RenroNex.Random.a(10);
				driftX[i] = sx;
				driftY[i] = sy;
			}
			ticksLeft = 30;
		} else if (mode == 14) {
			// Three-part layout: 50712 gives baseVal 5, spriteIndex 7 and spriteIndex2 12; here 12
			// goes to primary, 5 to secondary and 7 to tertiary.
			int baseVal = layout / 10000;
			spriteIndex = layout % 10000 / 100;
			spriteIndex2 = layout % 100;
			primary = new RenroNex.Sprite(sharedSprite);
			primary.c(spriteIndex2 - 1);
			secondary = new RenroNex.Sprite(sharedSprite);
			secondary.c(baseVal - 1);
			tertiary = new RenroNex.Sprite(sharedSprite);
			tertiary.c(spriteIndex - 1);
			// Twelve spots in bands at 90, 110, 130, 150 and six in bands at 90, 120, 150, each
			// plus jitter.
			spotX = new int[12];
			spotY = new int[12];
			driftX = new int[6];
			driftY = new int[6];
			for (int i = 0; i < spotX.length; ++i) {
				int sx = RenroNex.Random.a(5, screenWidth);
				int sy = 90 + i / 3 * 20 + RenroNex.Random.a(10);
				spotX[i] = sx;
				spotY[i] = sy;
			}
			for (int i = 0; i < driftX.length; ++i) {
				int sx = RenroNex.Random.a(10, screenWidth);
				int sy = 90 + i / 2 * 30 + RenroNex.Random.a(10);
				driftX[i] = sx;
				driftY[i] = sy;
			}
			ticksLeft = 35;
		} else if (mode == 9 || mode == 10 || mode == 26 || mode == 25) {
			int baseVal = layout / 10000;
			spriteIndex = layout % 10000 / 100;
			spriteIndex2 = layout % 100;
			primary = new RenroNex.Sprite(sharedSprite);
			primary.c(spriteIndex - 1);
			// secondary is the same object as primary, so the secondary.f() in update steps the
			// sprite paintAt draws; in modes 25 and 26 spawnRows then replaces primary with
			// rowSprites[0], which ends that link.
			secondary = primary;
			tertiary = new RenroNex.Sprite(sharedSprite);
			tertiary.c(spriteIndex2 - 1);
			// Bands from i / 3 put the fifteen points at y 40 to 120 in steps of 20; bands from i
			// / 2 put the eight at 40, 70, 100, 130.
			driftX = new int[15];
			driftY = new int[15];
			extraX = new int[8];
			extraY = new int[8];
			for (int i = 0; i < driftX.length; ++i) {
				int sx = RenroNex.Random.a(5, screenWidth);
				int sy = 40 + i / 3 * 20 + RenroNex.Random.a(10);
				driftX[i] = sx;
				driftY[i] = sy;
			}
			for (int i = 0; i < extraX.length; ++i) {
				int sx = RenroNex.Random.a(10, screenWidth);
				int sy = 40 + i / 2 * 30 + RenroNex.Random.a(10);
				extraX[i] = sx;
				extraY[i] = sy;
			}
			// Mode 26 takes the wide x range for its rows, mode 25 the narrow one; baseVal picks
			// the row sprite.
			if (mode == 26 || mode == 25) {
				boolean hasSecondAxis = false;
				if (mode == 26) {
					hasSecondAxis = true;
				}
				spawnRows(baseVal, sharedSprite, hasSecondAxis);
			}
			ticksLeft = 35;
		} else if (mode == 12) {
			// The middle digit pair goes to secondary and the last pair to the row sprites; any
			// ten-thousands part is ignored.
			spriteIndex = layout % 10000 / 100;
			spriteIndex2 = layout % 100;
			secondary = new RenroNex.Sprite(sharedSprite);
			secondary.c(spriteIndex - 1);
			driftX = new int[6];
			driftY = new int[6];
			for (int i = 0; i < driftX.length; ++i) {
				int sx = RenroNex.Random.a(15, 85);
				int sy = 40 + i / 3 * 20 + RenroNex.Random.a(10);
				driftX[i] = sx;
				driftY[i] = sy;
			}
			spawnRows(spriteIndex2, sharedSprite, false);
			ticksLeft = 35;
		} else if (mode == 11 || mode == 21) {
			spriteIndex = layout % 10000 / 100;
			spriteIndex2 = layout % 100;
			secondary = new RenroNex.Sprite(sharedSprite);
			secondary.c(spriteIndex - 1);
			driftX = new int[5];
			driftY = new int[5];
			boolean hasSecondAxis = false;
			if (mode == 21) hasSecondAxis = true;
			for (int i = 0; i < driftX.length; ++i) {
				int sx;
				if (hasSecondAxis) {
					sx = RenroNex.Random.a(90, 140);
					// (i + 1) % 2 * 30 adds 30 to even entries and nothing to odd ones, staggering
					// the columns; y bands are 20, 20, 50, 50, 80 plus jitter.
					driftX[i] = sx + (i + 1) % 2 * 30;
				} else {
					sx = RenroNex.Random.a(10, 50);
					driftX[i] = sx + (i + 1) % 2 * 30;
				}
				int sy = RenroNex.Random.a(20);
				driftY[i] = 20 + i / 2 * 30 + sy;
			}
			spawnRows(spriteIndex2, sharedSprite, hasSecondAxis);
			ticksLeft = 35;
		} else if (mode == 6 || mode == 7 || mode == 16 || mode == 17) {
			spriteIndex = layout % 10000 / 100;
			spriteIndex2 = layout % 100;
			// Modes 7 and 17 add two guide sprites, drawn by paint on the same spots as the rows;
			// modes 16 and 17 take the wide row range.
			if (mode == 7 || mode == 17) {
				guides = new RenroNex.Sprite[2];
				for (int i = 0; i < guides.length; ++i) {
					guides[i] = new RenroNex.Sprite(sharedSprite);
					guides[i].c(spriteIndex - 1);
				}
			}
			boolean hasSecondAxis = false;
			if (mode == 16) hasSecondAxis = true;
			else if (mode == 17) hasSecondAxis = true;
			spawnRows(spriteIndex2, sharedSprite, hasSecondAxis);
			ticksLeft = 35;
		} else if (mode == 13) {
			spriteIndex = layout / 100;
			spriteIndex2 = layout % 100;
			secondary = new RenroNex.Sprite(sharedSprite);
			secondary.c(spriteIndex - 1);
			driftX = new int[5];
			driftY = new int[5];
			for (int i = 0; i < driftX.length; ++i) {
				int sx = RenroNex.Random.a(10, 50);
				int sy = RenroNex.Random.a(5, 20);
				// Even entries sit at x 160 and odd ones 160 plus sx; y steps by sy per entry: 40,
				// 40+sy, 40+2sy and so on.
				driftX[i] = 160 + i % 2 * sx;
				driftY[i] = 40 + i * sy;
			}
			spawnRows(spriteIndex2, sharedSprite, false);
			ticksLeft = 35;
		}
	}

	/**
	 * Draws the pieces tied to a caller-supplied point (xRay, u). In modes 4 and 5 it is meant to
	 * be called once per piece in turn: the first call of a pair serves primary, the second serves
	 * secondary.
	 */
	public final void paintAt(RenroNex.Graphics g, int xRay, int u) {
		// The closing g.e call with the full RenroNex.Screen size must run on every path. No return
		// may be placed between these two calls.
		g.e(0, 0, screenWidth, screenHeight);
		if (state == 2) {
			if (primary == null) {
				load(session.Difficulty.selectedMagic);
			}
			if (mode == 23) {
				// Three copies at offsets (-10, 0), (0, -5) and (10, +2) from the point.
				primary.a(g, xRay - 10, u);
				primary.a(g, xRay, u - 5);
				primary.a(g, xRay + 10, u + 2);
			} else if (mode == 22) {
				// f() runs before each copy, so primary is stepped once per offset on every paint.
				for (int i = 0; i < spotX.length; ++i) {
					primary.f();
					primary.a(g, xRay + spotX[i], u);
				}
				for (int i = 0; i < driftX.length; ++i) {
					secondary.f();
					secondary.a(g, xRay + driftX[i], u - 25 + driftY[i]);
				}
			} else if (mode == 2) {
				primary.a(g, xRay, u);
				secondary.a(g, xRay, u);
			} else if (mode == 5) {
				// slot cycles 0 and 1: the first call records into index 0 and leaves slot 1
				// (primary), the second records into index 1 and leaves slot 2 (secondary).
				if (slot >= 2) slot = 0;
				targets[slot] = xRay;
				lastY[slot] = u;
				slot += 1;
				// Equal y values in both records are taken as one piece: slot is forced back to 1,
				// so every call draws primary and later calls keep writing index 1.
				if (lastY[1] == lastY[0]) {
					slot = 1;
				}
				if (pieceMaxRows == 1) {
					slot = 1;
				}
				if (slot == 1) {
					primary.b(u - 20);
					primary.a(g);
					// primary moves to frames[1] once l() drops below the recorded x plus 20, so
					// with targets[0] 40 the move happens when l() is under 60; update then counts
					// its wave ends as hits.
					if (primary.l() < targets[0] + 20 && primary.c() != frames[1]) {
						primary.c(frames[1]);
					}
				} else if (slot == 2 && pieceMaxRows == 2) {
					secondary.b(u - 20);
					secondary.a(g);
					if (secondary.l() < targets[1] + 20 && secondary.c() != frames[1]) {
						secondary.c(frames[1]);
					}
				}
			} else if (mode == 4) {
				if (slot >= 2) slot = 0;
				// Mode 4 records the y argument as the target, passes xRay to a(), and moves a
				// piece to frames[1] once m() exceeds its target.
				targets[slot] = u;
				lastY[slot] = u;
				slot += 1;
				if (lastY[1] == lastY[0]) {
					slot = 1;
				}
				if (slot == 1) {
					primary.a(xRay);
					primary.a(g);
					if (primary.m() > targets[0] && primary.c() != frames[1]) {
						primary.c(frames[1]);
					}
				} else if (slot == 2 && pieceMaxRows == 2) {
					secondary.a(xRay);
					secondary.a(g);
					if (secondary.m() > targets[1] && secondary.c() != frames[1]) {
						secondary.c(frames[1]);
					}
				}
			} else if (mode != 8 && mode != 10 && mode != 12
					&& mode != 6 && mode != 7 && mode != 11
					&& mode != 16 && mode != 17 && mode != 21) {
				primary.a(g, xRay, u);
			}
		}
		g.e(0, 0, RenroNex.Screen.h(), RenroNex.Screen.i());
	}

	// Counts finished animation loops of the primary sprite; returns false once the last one ends.
	private boolean advanceWave() {
		// With waveCount 1: the call where e()+1 reaches g() latches finished, and the first later
		// call that sees e() at 0 drops waveCount to 0, resets it to 1 and returns false, so the
		// next wave can end the same way.
		if (waveCount > 0 && primary.e() + 1 >= primary.g()) {
			finished = true;
		}
		if (finished) {
			if (primary.e() == 0) {
				finished = false;
				waveCount -= 1;
				if (waveCount <= 0) {
					waveCount = 1;
					return false;
				}
			}
		}
		return true;
	}

	// Widens the window of visible row sprites and restarts it after the last one.
	private void scrollRows() {
		// Every mode that calls this has run spawnRows, so primary is rowSprites[0] here.
		primary.f();
		// When primary.e() reads 2, the next spot joins the window during the current wave, up to
		// spotX.length, which is 6.
		if (primary.e() == 2 && endIndex < spotX.length) {
			endIndex += 1;
		}
		// Each wave end slides the window by one, and a window already ending at the last spot
		// restarts at [0, 1). With six spots: [0,1) may widen to [0,2), slides to [1,3), and so on
		// until the end reaches 6, then back to [0,1).
		if (!advanceWave() && startIndex < spotX.length) {
			startIndex += 1;
			if (endIndex < spotX.length) {
				endIndex += 1;
			} else {
				startIndex = 0;
				endIndex = 1;
			}
		}
	}

	/**
	 * Draws the scene-wide pieces at their own absolute points, while paintAt draws at the
	 * caller's point; modes without a branch here draw nothing between the two g.e calls.
	 */
	public final void paint(RenroNex.Graphics g) {
		g.e(0, 0, screenWidth, screenHeight);
		if (state == 2) {
			if (primary == null) {
				load(session.Difficulty.selectedMagic);
			}
			if (mode == 8) {
				for (int i = 0; i < spotX.length; ++i) {
					primary.a(g, spotX[i], spotY[i]);
				}
				for (int i = 0; i < driftX.length; ++i) {
					secondary.a(g, driftX[i], driftY[i]);
				}
			} else if (mode == 14) {
				for (int i = 0; i < spotX.length; ++i) {
					secondary.a(g, spotX[i], spotY[i]);
				}
				for (int i = 0; i < driftX.length; ++i) {
					tertiary.a(g, driftX[i], driftY[i]);
				}
			} else if (mode == 9 || mode == 10 || mode == 26 || mode == 25) {
				for (int i = 0; i < driftX.length; ++i) {
					secondary.a(g, driftX[i], driftY[i]);
				}
				for (int i = 0; i < extraX.length; ++i) {
					tertiary.a(g, extraX[i], extraY[i]);
				}
				if (mode == 26 || mode == 25) {
					for (int i = startIndex; i < endIndex; ++i) {
						// i % 2 alternates the two row sprites along the window, and each is
						// stepped once per visible spot on every paint.
						rowSprites[i % 2].f();
						rowSprites[i % 2].a(g, spotX[i], spotY[i]);
					}
				}
			} else if (mode == 6 || mode == 7 || mode == 16 || mode == 17) {
				for (int i = startIndex; i < endIndex; ++i) {
					rowSprites[i % 2].f();
					rowSprites[i % 2].a(g, spotX[i], spotY[i]);
					if (mode == 7 || mode == 17) {
						guides[i % 2].f();
						guides[i % 2].a(g, spotX[i], spotY[i]);
					}
				}
			} else if (mode == 11 || mode == 21 || mode == 13 || mode == 12) {
				for (int i = 0; i < driftX.length; ++i) {
					secondary.a(g, driftX[i], driftY[i]);
				}
				for (int i = startIndex; i < endIndex; ++i) {
					rowSprites[i % 2].f();
					rowSprites[i % 2].a(g, spotX[i], spotY[i]);
				}
			}
		}
		g.e(0, 0, RenroNex.Screen.h(), RenroNex.Screen.i());
	}

	/**
	 * Every path that ends the effect sets state to 1 and calls release before returning, so
	 * initPieces must rebuild the sprites before state is set to 2 again.
	 */
	public final void update() {
		if (state == 1) return;
		if (state == 2) {
			if (primary == null) {
				load(session.Difficulty.selectedMagic);
			}
			// Modes 1 and 23 take the final else: one wave, then the effect ends.
			if (mode != 1 && mode != 23) {
				if (mode == 22) {
					primary.f();
					// After each wave the offsets are scattered anew and one of the five ticks is
					// spent.
					if (!advanceWave()) {
						for (int i = 0; i < spotX.length; ++i) {
							spotX[i] = RenroNex.Random.a(-20, 20);
						}
						for (int i = 0; i < driftX.length; ++i) {
							driftX[i] = RenroNex.Random.a(-20, 20);
							driftY[i] = RenroNex.Random.a(-20, 20);
						}
						ticksLeft -= 1;
					}
					if (ticksLeft <= 0) {
						state = 1;
						release();
						return;
					}
				} else if (mode == 2) {
					primary.f();
					secondary.f();
					if (!advanceWave()) {
						state = 1;
						RenroNex.Sprite.a();
						release();
						return;
					}
				} else if (mode == 3) {
					primary.f();
					if (!advanceWave()) {
						// The first wave end moves primary to frames[1] and keeps running; the
						// next wave end, with frames[1] already set, ends the effect.
						if (primary.c() != frames[1]) {
							primary.c(frames[1]);
							return;
						}
						state = 1;
						release();
						return;
					}
				} else if (mode == 8) {
					primary.f();
					for (int i = 0; i < spotX.length; ++i) {
						// Spots fall by 6 per update and drift points by 4; any y below 5 gains
						// screenHeight, so 3 becomes 151 and the points loop.
						spotY[i] -= 6;
						if (spotY[i] < 5) spotY[i] += screenHeight;
					}
					secondary.f();
					for (int i = 0; i < driftX.length; ++i) {
						driftY[i] -= 4;
						if (driftY[i] < 5) driftY[i] += screenHeight;
					}
					ticksLeft -= 1;
					if (ticksLeft <= 0) {
						state = 1;
						RenroNex.Sprite.a();
						release();
						return;
					}
				} else if (mode == 14) {
					// The same loop as mode 8 with steps of 10 and 8; primary is stepped but never
					// tested for wave ends.
					for (int i = 0; i < spotX.length; ++i) {
						spotY[i] -= 10;
						if (spotY[i] < 5) spotY[i] += screenHeight;
					}
					for (int i = 0; i < driftX.length; ++i) {
						driftY[i] -= 8;
						if (driftY[i] < 5) driftY[i] += screenHeight;
					}
					ticksLeft -= 1;
					primary.f();
					if (ticksLeft <= 0) {
						state = 1;
						release();
						return;
					}
				} else if (mode != 9 && mode != 10 && mode != 26 && mode != 25) {
					if (mode == 5) {
						primary.f();
						// Until paintAt moves a piece to frames[1], each update calls b(-12, 0) on
						// it; after that each of its wave ends counts as a hit.
						if (primary.c() == frames[1]) {
							if (!advanceWave()) {
								hits += 1;
								primary.a(false);
							}
						} else {
							primary.b(-12, 0);
						}
						if (pieceMaxRows == 2) {
							secondary.f();
							if (secondary.c() == frames[1]) {
								if (secondary.e() + 1 >= secondary.g()) {
									secondDone = true;
								}
								if (secondDone && secondary.e() == 0) {
									// secondDone is cleared here as advanceWave clears finished
									// for primary, so each loop end of the second piece counts
									// once and the first piece's pending loop end stays.
									secondDone = false;
									hits += 1;
									secondary.a(false);
								}
							} else {
								secondary.b(-12, 0);
							}
						}
						// Two hits end the effect, whichever pieces scored them.
						if (hits >= 2) {
							state = 1;
							release();
							return;
						}
					} else if (mode == 4) {
						primary.f();
						if (primary.c() == frames[1]) {
							if (!advanceWave()) {
								hits += 1;
								primary.a(false);
							}
						} else {
							// Mode 4 mirrors mode 5 but calls b(0, 12) before the switch.
							primary.b(0, 12);
						}
						if (pieceMaxRows == 2) {
							secondary.f();
							if (secondary.c() == frames[1]) {
								if (secondary.e() + 1 >= secondary.g()) {
									secondDone = true;
								}
								if (secondDone && secondary.e() == 0) {
									secondDone = false;
									hits += 1;
									secondary.a(false);
								}
							} else {
								secondary.b(0, 12);
							}
						}
						if (hits >= 2) {
							state = 1;
							release();
							return;
						}
					} else if (mode == 11 || mode == 21) {
						secondary.f();
						for (int i = 0; i < driftX.length; ++i) {
							driftY[i] += 10;
							// The limit is 110 for even entries and 110 plus a fresh
							// RenroNex.Random.a(10, 30) value for odd ones; a point past it loses
							// screenHeight and gets a new x from the range its mode used in
							// initPieces.
							if (driftY[i] > 110 + i % 2 * RenroNex.Random.a(10, 30)) {
								driftY[i] -= screenHeight;
								if (mode == 11) {
									driftX[i] = RenroNex.Random.a(10, 50) + (i + 1) % 2 * 30;
								} else {
									driftX[i] = RenroNex.Random.a(90, 140) + (i + 1) % 2 * 30;
								}
							}
						}
						scrollRows();
						ticksLeft -= 1;
						if (ticksLeft <= 0) {
							state = 1;
							release();
							return;
						}
					} else if (mode == 12) {
						for (int i = 0; i < driftX.length; ++i) {
							driftX[i] -= 4;
							driftY[i] += 17;
							// Entries past y 130 restart in bands at 20 and 40 (from i / 3) plus
							// jitter, with a new x.
							if (driftY[i] > 130) {
								driftX[i] = RenroNex.Random.a(30, 100);
								driftY[i] = 20 + (i / 3 * 20) + RenroNex.Random.a(10);
							}
						}
						scrollRows();
						ticksLeft -= 1;
						if (ticksLeft <= 0) {
							state = 1;
							RenroNex.Sprite.a();
							release();
							return;
						}
					} else if (mode == 6 || mode == 7 || mode == 16 || mode == 17) {
						scrollRows();
						ticksLeft -= 1;
						if (ticksLeft <= 0) {
							state = 1;
							release();
							return;
						}
					} else if (mode == 13) {
						secondary.f();
						for (int i = 0; i < driftX.length; ++i) {
							driftX[i] -= 25;
							// An entry past x -2 gains screenWidth and gets a new y step, so entry
							// i lands at 40 + i times that step.
							if (driftX[i] < -2) {
								int xRay = RenroNex.Random.a(10, 30);
								driftX[i] += screenWidth;
								driftY[i] = 40 + i * xRay;
							}
						}
						scrollRows();
						ticksLeft -= 1;
						if (ticksLeft <= 0) {
							state = 1;
							release();
							return;
						}
					} else {
						// Any mode without a branch above ends on its first update.
						state = 1;
						release();
						return;
					}
				} else {
					// Modes 9, 10, 25 and 26 move both point sets 5 along y each tick, and 3 along
					// x: up for 10 and 26, down for 9 and 25. Each coordinate wraps by
					// screenHeight or screenWidth at the edges. In modes 9 and 10 secondary is
					// primary, so this step advances that sprite.
					secondary.f();
					for (int i = 0; i < driftX.length; ++i) {
						if (mode != 9 && mode != 25) {
							driftX[i] += 3;
							driftY[i] += 5;
							if (driftY[i] > screenHeight) driftY[i] -= screenHeight;
							if (driftX[i] > screenWidth) driftX[i] -= screenWidth;
						} else {
							driftX[i] -= 3;
							driftY[i] += 5;
							if (driftY[i] > screenHeight) driftY[i] -= screenHeight;
							if (driftX[i] < -2) driftX[i] += screenWidth;
						}
					}
					tertiary.f();
					for (int i = 0; i < extraX.length; ++i) {
						if (mode != 9 && mode != 25) {
							extraX[i] += 3;
							extraY[i] += 5;
							if (extraY[i] > screenHeight) extraY[i] -= screenHeight;
							if (extraX[i] > screenWidth) extraX[i] -= screenWidth;
						} else {
							extraX[i] -= 3;
							extraY[i] += 5;
							if (extraY[i] > screenHeight) extraY[i] -= screenHeight;
							if (extraX[i] < -2) extraX[i] += screenWidth;
						}
					}
					ticksLeft -= 1;
					// Only modes 25 and 26 built rows in initPieces, so only they scroll.
					if (mode == 26) {
						scrollRows();
					} else if (mode == 25) {
						scrollRows();
					}
					if (ticksLeft <= 0) {
						state = 1;
						release();
						return;
					}
				}
			} else {
				primary.f();
				if (!advanceWave()) {
					state = 1;
					RenroNex.Sprite.a();
					release();
					return;
				}
			}
		}
	}
}
