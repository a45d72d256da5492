/*
 * Runs one level of the game: it loads a comma-separated tile map and the level's sprite records,
 * draws the background, tiles, sprites, enemies, star bursts, HUD and overlay dialogs, and routes
 * keypad and touch input. startLevel must run before any drawing, because it allocates tileIds,
 * fills cells and tileFlags, and creates the enemy and sprite pools. drawBoard spawns sprites and
 * enemies only when their tile column scrolls into view, placing them in 20-slot ring pools that
 * drawEffects and drawSprites then render. handlePointer turns touches into the same key codes
 * handleKey receives, so both paths share screenState, menuSelection and shopSelection. Power-ups
 * bought in the shop are held in powerupActive, copied into the live flags when the pause menu
 * closes, and ended by updatePowerups; bankCoins keeps gameData.coins from counting a coin twice
 * across deaths and level changes.
 */
package Elradex;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main gameplay controller.
 *
 * Manages the tile map, enemy spawning, camera scrolling, particle effects,
 * HUD rendering, in-level menus (pause / level-complete / game-over / item
 * shop & level unlock), power-up management and touch/keypad input handling.
 */
public final class GameLevel
{
    /** The floating "OneUP" text is shown; cleared whenever a level is (re)started. */
    boolean oneUpShown;

    boolean soundOn;

    boolean stopped;

    boolean bonusActive;

    boolean starting;

    boolean dirty;

    /** Power-up states. */
    boolean shieldOn;
    /**
     * Makes hazard tiles 31 and 48 harmless in isSolid; copied from powerupActive[1] when the
     * pause menu closes, and cleared by updatePowerups once its time runs out.
     */
    boolean fireOn;
    /**
     * Copied from powerupActive[2] when the pause menu closes; updatePowerups ends it after
     * abilityLevels[2] duration units.
     */
    boolean magnetOn;
    /**
     * Copied from powerupActive[3]; unlike the other power-ups it lasts a fixed 5 duration units,
     * which is 100 ticks with durationDivisor at 50.
     */
    boolean doublerOn;
    /**
     * When updatePowerups ends it, it also clears the player's airJumps and flying. Closing the
     * pause menu does not restore it from powerupActive.
     */
    boolean boostOn;

    /** Set once the player sprite sizes and the level counters have been initialised. */
    boolean levelStarted;

    /** Camera moves toward the bottom of the map. */
    private boolean scrollUp;

    /** Camera moves toward the top of the map. */
    private boolean scrollDown;

    /**
     * While set and the camera is still short of maxScrollX, updateCamera grows scrollOffset by
     * scrollSpeed until the offset reaches 7 tiles; updateCamera clears it.
     */
    boolean scrollFast;

    /**
     * While set, updateCamera pulls scrollOffset back by scrollSpeed each call, as long as the
     * player is more than 3 tiles from the offset.
     */
    boolean reverseScroll;

    /** True while the item shop row is shown in the pause / end menus. */
    private boolean inItemShop;

    /** Cached active state for each of the 4 shop power-ups. */
    private boolean[] powerupActive = new boolean[4];

    /** HUD icons hidden in the current frame (used for blinking). */
    private boolean[] hudIconOff = new boolean[6];

    /**
     * Zeroed only when startLevel runs with levelStarted false, so restarting the same level keeps
     * it.
     */
    int levelScore;

    int extraScore;

    int extraCount;

    int frameCounter;

    /**
     * Shown in the HUD and end dialogs, used as the high-score value, and moved into
     * gameData.coins by bankCoins.
     */
    int coinsCollected;

    /** The part of coinsCollected that bankCoins has already added to gameData.coins. */
    int coinsBanked;

    /** Where the floating "OneUP" text starts, and how far it has risen. */
    int oneUpY, oneUpX, oneUpOffset;

    /** Camera X scroll offset in pixels. */
    int cameraOffsetX;

    /** Current in-level screen (10 = playing, 12 = game over, 17 = level complete, 32 = paused). */
    int screenState;

    /** Screen to restore after an interrupt menu closes. */
    private int previousState;

    /**
     * Horizontal scrolling in updateCamera happens only while the absolute camera position cameraX
     * + scrollOffset stays below this pixel limit.
     */
    int maxScrollX;

    /**
     * Lives taken from gameData.items[3] at level start and lowered by one on each death reset.
     */
    int startLives;

    /**
     * Fixed at 320 and copied into scrollLimit by startLevel.
     */
    int viewWidth;

    /**
     * Screen width captured once in the constructor; startLevel uses it to stop maxScrollX about
     * one screen before the map's end.
     */
    int screenWidth;

    int scrollLimit;

    int mapPixelWidth;

    /**
     * Copy of startLives taken when the level starts; it is not lowered by deaths.
     */
    int livesAtStart;

    int pressTimer;

    int pressCount;

    int scrollMarker;

    /**
     * Set to -mode by startLevel. Its sum with scrollOffset is the horizontal scroll position, and
     * drawBoard and updateCamera use the absolute value of that sum.
     */
    int cameraX;

    /**
     * Screen x of the first background column; startLevel sets it 4 tiles left of the screen and
     * drawBoard wraps it.
     */
    int scrollStart;

    /**
     * Index of the first background frame column in BackgroundData.layers[0]; drawBoard advances
     * it by 5 each time scrollStart wraps.
     */
    private int scrollStep;

    /**
     * Reset to 0 at each level start.
     */
    int burstIndex;

    /** Next slot in the enemy pool. */
    private int enemyHead;

    /** Next slot in the draw list. */
    private int effectHead;

    /** Next slot in the sprite pool. */
    private int spriteHead;

    /**
     * Levels 1 to 5 choose map size, map file and camera limits; level 5 is treated as the last
     * one, so its end dialog has no next-level button.
     */
    int levelNumber;

    /** First tile column drawn this frame. */
    private int firstTileCol;

    /**
     * Power-up durations are (1000 / durationDivisor) ticks per ability level; startLevel sets it
     * to 50.
     */
    int durationDivisor;

    /**
     * Kept equal to levelNumber - 1 when play advances to the next level.
     */
    int levelIndex;

    /**
     * Tile width in pixels; tiles are drawn at col * tileSize, and map pixel positions are turned
     * into columns by dividing by it.
     */
    int tileSize;

    /**
     * Tile height in pixels; rows are drawn at row * rowHeight + cameraY.
     */
    int rowHeight;

    /**
     * Pixels moved per horizontal scroll step in updateCamera; also the divisor startLevel uses to
     * derive scrollStep from mode.
     */
    int scrollSpeed;

    /**
     * Number of rows drawBoard walks per column; it can exceed mapHeightTiles, so drawBoard
     * bounds-checks each row.
     */
    int mapRows;

    /**
     * Vertical camera offset added to every tile and enemy y when drawing; updateCamera raises it
     * to scroll down and lowers it to scroll up.
     */
    int cameraY;

    /**
     * Extra horizontal offset added to cameraX; updateCamera grows or shrinks it for fast and
     * reverse scrolling.
     */
    int scrollOffset;

    /**
     * Screen row of the player, (posY + cameraY) / tileSize, which updateCamera compares with
     * mid-screen.
     */
    private int visibleRow;

    /**
     * Lowest row count that |cameraY| may stay above while scrolling down. It is -1 on level 1,
     * where the test never stops the scroll, because a quotient of absolute values is never below
     * 0.
     */
    private int lowerRowLimit;

    /**
     * Upward scrolling stops once the player's bottom edge reaches this row; updateCamera sets it
     * to mapRows on every level.
     */
    private int bottomScrollLimit;

    /**
     * Columns drawn per frame: the screen width in tiles plus 8. For example, 240 / 20 + 8 gives
     * 20.
     */
    private int visibleTiles;

    /**
     * Row count of tileIds for the current level, from 11 on level 1 up to 45 on level 4.
     */
    int mapHeightTiles;

    /**
     * Column count of tileIds; level 5 uses 550, the full width of tileFlags and cells.
     */
    private int mapWidthTiles;

    /**
     * Highlighted overlay button; the left and right keys wrap it between 0 and menuCount - 1.
     */
    int menuSelection;

    /**
     * Highlighted shop item, wrapping within 0 to 3.
     */
    private int shopSelection;

    /**
     * Number of overlay buttons: 4 when paused, 3 on a completed level, and 2 after level 5.
     */
    int menuCount;

    /** Number of coins currently flying to the shop row. */
    int coinCount;

    /** Highlighted cell of the on-screen control pad. */
    int touchCellX;
    /**
     * With buttonSize at 3 cell heights, the reset value 2 * buttonSize / 3 puts drawMenuDots' dot
     * at screenHeight - 2, below both pad rows, so no cell appears lit.
     */
    int touchCellY;

    /** Size of the on-screen control pad. */
    int buttonSize;

    /**
     * Gap in pixels around the HUD coin count inside its rounded box.
     */
    private int hudPadding;

    /** Per-power-up ticks since activation. */
    int[] keyTimers = new int[5];

    /** Current level's tile-map data. */
    int[][] tileIds;

    /** Per-tile flags: 1 = enemy to spawn, 2 = already spawned. */
    private byte[][] tileFlags = new byte[50][550];

    /**
     * Owning canvas that supplies the screen sizes, player, gameData, sprite records and image
     * drawing.
     */
    GameCanvas game;

    /**
     * Up to 5 star bursts; drawSprites expands and draws each non-null one.
     */
    Burst[] bursts = new Burst[5];

    /**
     * Replaced each time a hazard tile kills the player, and positioned one row above that tile.
     */
    Effect popup;

    /**
     * Ring pool of 20 enemies, recreated by startLevel and reused by drawBoard through enemyHead.
     */
    Enemy[] enemies = new Enemy[20];

    /**
     * Image slots indexed by number. The constructor loads most of them; slots 0 to 4 hold the
     * player sheets, which releaseImages clears.
     */
    Image[] images = new Image[36];

    /** Objects drawn by drawEffects. */
    Entity[] effects = new Entity[20];

    /**
     * Ring pool of 20 sprites, recreated by startLevel; drawBoard writes each newly visible map
     * sprite into the slot at spriteHead.
     */
    Sprite[] sprites = new Sprite[20];

    /** Tile-grid cells holding the sprite attached to each map position. */
    private Cell[][] cells = new Cell[50][550];

    /**
     * At most 4 coins fly at once; spawnCoin ignores a purchase's coin when all 4 slots are in
     * use.
     */
    Coin[] coins = new Coin[4];

    /**
     * Draws the sprites drawBoard has added to the draw list, in slot order.
     */
    final void drawEffects(Graphics g)
	{
		// Slots fill in ring order as sprites spawn and are all cleared by startLevel, so empty
		// slots are skipped.
		for (int i = 0; i < 20; i++)
			if (effects[i] != null) effects[i].draw(g);
	}

    /**
     * Draws the background, the visible tiles, and spawns the sprites and
     * enemies attached to the visible tiles.
     */
    final void drawBoard(Graphics g) {

		// Background layers
		visibleTiles = (game.screenWidth / tileSize) + 8;
		// Background strips are maxScrollY tall and sit against the bottom of the screen.
		int backY = game.screenHeight - game.maxScrollY;

		// When the strip has drifted more than 7 tiles plus 10 px left (past -150 px with 20-px
		// tiles), it jumps back to -50 px, about 5 tiles right. scrollStep then advances by 5
		// frame columns so the pattern carries on instead of repeating.
		if ((scrollStart < 0) && (Math.abs(scrollStart) > (tileSize + 10 + (6 * tileSize)))) {
			scrollStart = (tileSize + 10 - (4 * tileSize));
			scrollStep = scrollStep + 5;
		}
		// Even-numbered levels draw the background from images[35] and odd ones from images[7];
		// each column's frame comes from BackgroundData.layers[0].
		for (int xx = 0; xx < visibleTiles; xx++)
		{
			if ((levelNumber % 2) == 0) {
				game.drawClippedImage(g, images[35], tileSize, game.maxScrollY, (xx * tileSize) + scrollStart, backY,
						BackgroundData.layers[0][xx + scrollStep], 0);
			} else
				game.drawClippedImage(g, images[7], tileSize, game.maxScrollY, (xx * tileSize) + scrollStart, backY,
						BackgroundData.layers[0][xx + scrollStep], 0);
		}

		// For the non-negative value a = |cameraX + scrollOffset|, (a / t) * t + a % t equals a.
		// For example, a = 47 with t = 20 gives 40 + 7 = 47, so tiles shift left by the whole
		// scroll position.
		cameraOffsetX = ((Math.abs(cameraX + scrollOffset) / tileSize) * tileSize)
				+ (Math.abs(cameraX + scrollOffset) % tileSize);

		// First map column on screen, for example 47 / 20 = 2.
		firstTileCol = Math.abs(cameraX + scrollOffset) / tileSize;

		// Walks visibleTiles columns from the first visible one, and every row down to mapRows in
		// each column.
		for (int col = firstTileCol; col < firstTileCol + visibleTiles; ++col) {

			for (int row = 0; row < mapRows; ++row) {

				// tileIds is sized [mapHeightTiles][mapWidthTiles], so mapHeightTiles bounds the row and
				// mapWidthTiles the column. mapRows can exceed mapHeightTiles (32 against 31 on level 3),
				// so this check keeps the row loop inside the array.
				if (col >= 0 && col < mapWidthTiles && row >= 0 && row < mapHeightTiles) {

					// Id 0 is empty and id 100 is not drawn, although isSolid treats 100 as solid.
					// Other ids pick frame id - 1 of the tile sheet images[5].
					if ((tileIds[row][col] != 0) && (tileIds[row][col] != 100)) // Solid tiles
					{
						game.drawClippedImage(g, images[5], tileSize, rowHeight, (col * tileSize) - cameraOffsetX,
								(row * rowHeight) + cameraY, tileIds[row][col] - 1, 0);
					}

					// startLevel stores the sprite id in the cell under the sprite's position.
					// processed makes each sprite spawn once per level, even if its column scrolls
					// out of view and back.
					if (cells[row][col].spriteId != -1 && !cells[row][col].processed) // initialize sprite
					{
						cells[row][col].processed = true;
						// Record layout: 0 type, 1 x, 2 y, 3 dx, 4 speed, 5 range, 6 reversed flag
						// (non-zero means reversed), 7 mode.
						if (game.sprites.getRecord(cells[row][col].spriteId) != null) {
							int[] record = game.sprites.getRecord(cells[row][col].spriteId);
							// The pool object at spriteHead is overwritten, so a 21st spawn reuses
							// the object of the first one still on the draw list.
							Sprite sprite = sprites[spriteHead];

							sprite.type = record[0];
							sprite.x = record[1];
							sprite.y = record[2];
							sprite.startX = record[1];
							sprite.startY = record[2];
							sprite.dx = record[3];
							sprite.speed = record[4];
							sprite.range = record[5];
							if (record[6] == 0)
								sprite.reversed = false;
							else
								sprite.reversed = true;
							sprite.mode = record[7];
							// The type picks the sheet and frame size; a frame's width is the
							// sheet width divided by its frame count. Type 2 saves baseSpeed and
							// then falls into type 1's setup, so it also uses the images[12]
							// sheet.
							switch (sprite.type) {
								case 2:
									sprite.baseSpeed = sprite.speed;
								case 1:
									sprite.animated = true;
									sprite.image = sprite.canvas.gameWorld.images[12];
									sprite.width = sprite.canvas.gameWorld.images[12].getWidth() / 4;
									sprite.height = sprite.canvas.gameWorld.images[12].getHeight();
									break;
								case 3:
									sprite.width = 3 * sprite.baseWidth;
									sprite.height = 2 * sprite.baseHeight;
									sprite.startY -= sprite.baseHeight;
									break;
								case 4:
									sprite.image = sprite.canvas.gameWorld.images[11];
									sprite.width = sprite.canvas.gameWorld.images[11].getWidth();
									sprite.height = sprite.canvas.gameWorld.images[11].getHeight();
									break;
								case 5:
								case 6:
								case 7:
									sprite.width = sprite.baseWidth * sprite.speed;
									sprite.height = sprite.baseHeight;
									// For types 5 to 7 the record's range is scaled by baseHeight,
									// and the width is baseWidth times the speed field.
									sprite.range = record[5] * sprite.baseHeight;
									sprite.image = sprite.canvas.gameWorld.images[5];
									break;
								case 8:
									sprite.width = sprite.baseWidth * 3;
									sprite.height = sprite.baseHeight * 7;
									sprite.image = sprite.canvas.gameWorld.images[5];
									break;
								case 9:
									sprite.width = 2 * sprite.baseWidth;
									sprite.height = sprite.baseHeight;
									break;
								case 10:
									sprite.animated = true;
									sprite.image = sprite.canvas.gameWorld.images[21];
									sprite.width = sprite.canvas.gameWorld.images[21].getWidth() / 9;
									sprite.height = sprite.canvas.gameWorld.images[21].getHeight();
									break;
								case 11:
									sprite.image = sprite.canvas.gameWorld.images[26];
									sprite.width = sprite.canvas.gameWorld.images[26].getWidth() / 2;
									sprite.height = sprite.canvas.gameWorld.images[26].getHeight();
									break;
								case 12:
									sprite.width = sprite.canvas.gameWorld.images[13].getWidth() / 7;
									sprite.height = sprite.canvas.gameWorld.images[13].getHeight();
									// Type 12 keeps the sprite centred on its base cell: x =
									// record x + baseWidth / 2 - width / 2, applied to both x and
									// startX.
									sprite.x = record[1] + sprite.baseWidth / 2 - sprite.width / 2;
									sprite.startX = record[1] + sprite.baseWidth / 2 - sprite.width / 2;
									break;
								case 13:
									sprite.image = sprite.canvas.gameWorld.images[22];
									sprite.width = sprite.canvas.gameWorld.images[22].getWidth() / 4;
									sprite.height = sprite.canvas.gameWorld.images[22].getHeight();
									sprite.animated = false;
									sprite.attacking = false;
									break;
								case 14:
									sprite.image = sprite.canvas.gameWorld.images[14];
									sprite.width = sprite.canvas.gameWorld.images[14].getWidth() / 2;
									sprite.height = sprite.canvas.gameWorld.images[14].getHeight();
									sprite.attacking = true;
									break;
								case 15:
								case 16:
									// Mode 1 animates types 15 and 16, and mode 0 makes them
									// attack; any other mode does neither.
									if (sprite.mode == 1) {
										sprite.animated = true;
									} else {
										sprite.animated = false;
									}

									if (sprite.mode == 0) {
										sprite.attacking = true;
									} else {
										sprite.attacking = false;
									}
									// Types 15 and 16 use different sheets, but both take their
									// frame size from images[15] at 4 frames.
									switch (sprite.type) {
										case 15:
											sprite.image = sprite.canvas.gameWorld.images[15];
											break;
										case 16:
											sprite.image = sprite.canvas.gameWorld.images[16];
											break;
										default:
											break;
									}

									sprite.width = sprite.canvas.gameWorld.images[15].getWidth() / 4;
									sprite.height = sprite.canvas.gameWorld.images[15].getHeight();
									break;
								case 17:
									if (sprite.mode == 1) {
										sprite.animated = true;
									} else {
										sprite.animated = false;
									}
									sprite.image = sprite.canvas.gameWorld.images[17];
									sprite.width = sprite.canvas.gameWorld.images[17].getWidth() / 4;
									sprite.height = sprite.canvas.gameWorld.images[17].getHeight();
									break;
								case 18:
									sprite.image = sprite.canvas.gameWorld.images[18];
									sprite.width = sprite.canvas.gameWorld.images[18].getWidth() / 4;
									sprite.height = sprite.canvas.gameWorld.images[18].getHeight();
									break;
								case 19:
									sprite.image = sprite.canvas.gameWorld.images[19];
									sprite.width = sprite.canvas.gameWorld.images[19].getWidth() / 2;
									sprite.height = sprite.canvas.gameWorld.images[19].getHeight();
									break;
								case 20:
									sprite.width = sprite.canvas.gameWorld.images[20].getWidth() / 4;
									sprite.height = sprite.canvas.gameWorld.images[20].getHeight();
									sprite.animated = false;
									sprite.attacking = false;
									break;
								case 21:
									sprite.width = 3 * sprite.baseWidth;
									sprite.height = 2 * sprite.baseHeight;
									break;
								default:
									break;
							}
							// Append to the draw list
							if (effectHead < 20) {
								// Adds the new sprite to the draw list in ring order; after 20
								// spawns the oldest entry is overwritten.
								effects[effectHead] = sprites[spriteHead];

								effectHead++;
								if (effectHead == 20)
									effectHead = 0;
							}
							// spriteHead wraps at 20 in step with effectHead.
							spriteHead++;
							if (spriteHead == 20)
								spriteHead = 0;
						}
					}

					// Spawn the enemy of a flagged tile once
					if ((tileFlags[row][col] != 0) && (tileFlags[row][col] != 2)) {
						// loadMap sets flag 1 on tiles whose value was above 70; changing it to 2
						// makes the enemy spawn only once per level.
						tileFlags[row][col] = 2;

						// Reuses the enemy pool slot at enemyHead, overwriting whatever enemy was
						// there.
						Enemy enemy = enemies[enemyHead];

						// Position is stored in map pixels without cameraY; drawSprites adds the
						// camera offsets only while drawing.
						int x = (col * tileSize);
						int y = (row * rowHeight);
						Random r = new Random();

						enemy.hidden = false;
						enemy.state = 1; // active
						enemy.x = x;
						enemy.y = y;
						// Random starting frame from 0 to 7, matching the 8 frames of images[30]
						// that drawSprites draws enemies from.
						enemy.frame = r.nextInt(8);
						enemy.yOffset = 0;

						enemyHead++;
						if (enemyHead == 20)
							enemyHead = 0;
					}
				}
			}
		}
    }

    /** Draws the on-screen control pad. */
    final void drawMenuDots(Graphics g)
	{
		// images[32] is a strip of 10 button frames; buttonSize is 3 cell heights, the value
		// handlePointer divides into pad cells.
		int cellWidth = images[32].getWidth() / 10;
		int cellHeight = images[32].getHeight();
		buttonSize = images[32].getHeight() * 3;
		int count = 0;

		// The red dot's diameter is 2 * (cellWidth / 2 + 2). It is drawn 2 px up and left of the
		// touched cell so it rings the icon drawn over it.
		int val = cellWidth / 2 + 2;
		g.setColor(254, 0, 0);
		g.fillArc(touchCellX - 2, game.screenHeight - 2 - (2 * cellHeight) + touchCellY, val << 1, val << 1, 0, 360);
		// Draws frames 0 to 5 of images[34] as 3 columns by 2 rows at the bottom-left, and frame 6
		// alone in column 4 of the bottom row, which handlePointer maps to option 6.
		for (int i = 0; i < 3; i++)
		{
			for (int j = 0; j < 2; j++)
			{
				count++;
				game.drawClippedImage(g, images[34], cellWidth, cellHeight, (i * cellWidth), game.screenHeight - (2 * cellHeight) + (j * cellHeight), count - 1, 0);
			}
		}
		game.drawClippedImage(g, images[34], cellWidth, cellHeight, (4 * cellWidth), (game.screenHeight - (2 * cellHeight)) + cellHeight, 6, 0);
	}

    /** Draws the pause / game-over / level-complete dialog, or only the pause button. */
    final void drawOverlay(Graphics g, boolean playing) {
		// resumeX is the left edge of the button row; the dialog moves it per screen, and frame 0
		// is always drawn there.
		int resumeX = 50;
		String text = "";
		// The dialog buttons are frames of images[32], 10 per strip.
		Image image = images[32];
		int cellWidth = images[32].getWidth() / 10;
		int cellHeight = images[32].getHeight();
		// When not playing, draws the dialog board, title, buttons and shop row; when playing,
		// only the pause button at the bottom-right.
		if (!playing) {
			int dialogWidth = images[33].getWidth();
			int dialogHeight = images[33].getHeight();
			game.drawClippedImage(g, images[33], dialogWidth, dialogHeight,
					(game.screenWidth - dialogWidth) / 2,
					(game.screenHeight - dialogHeight) / 2, 0, 0);
			g.setColor(254, 0, 0);
			// The button row sits one button height plus 10 px above the dialog's bottom edge.
			int currY = (game.screenHeight / 2) + (images[33].getHeight() / 2) - cellHeight - 10;

			switch (screenState) {
				case 12:
					text = "GAME OVER";
					// Game over has 2 buttons, 4 cells apart, starting half a cell left of 50.
					// With 36-px cells that is 32 and 176, the ranges handlePointer tests for this
					// screen.
					resumeX = 50 - (cellWidth / 2);
					TextRenderer.drawText(g, "Get More Lives ",
							game.designWidth / 2 - 12,
							game.screenHeight / 2 - (images[33].getHeight() / 4) + 34,
							0, game.fontHeight, 2);
					// The highlight is drawn only while the pointer is held, and moves 4 cells per
					// selection to match the wide button gap.
					if (game.pointerHeld) g.fillArc(resumeX + (cellWidth * 4 * menuSelection) - 2, currY - 2, cellWidth + 3, cellWidth + 3, 0, 360);
					game.drawClippedImage(g, image, cellWidth, cellHeight, resumeX + (cellWidth * 4), currY, 9, 0);
					break;

				case 17:
					// After level 5 the row starts a whole cell right of 50 (86 with 36-px cells),
					// otherwise half a cell (68); handlePointer uses these same left edges.
					if (levelNumber == 5)
					{
						resumeX = 50 + cellWidth;
					}
					else
					{
						resumeX = 50 + (cellWidth / 2);
					}
					if (game.pointerHeld) g.fillArc(resumeX + (cellWidth * menuSelection) - 2, currY - 2, cellWidth + 3, cellWidth + 3, 0, 360);
					// After level 5 the next-level button (frame 3) is left out, so only 2 buttons
					// are drawn.
					if (levelNumber == 5)
					{
						text = "CONGRATULATIONS        ";
						menuCount = 2;
					}
					else
					{
						text = "LEVEL COMPLETE";
						menuCount = 3;
						game.drawClippedImage(g, image, cellWidth, cellHeight, resumeX + (cellWidth * 2), currY, 3, 0);
					}
					game.drawClippedImage(g, image, cellWidth, cellHeight, resumeX + (cellWidth * 1), currY, 2, 0);
					break;

				// The pause dialog has 4 buttons in consecutive cells from x = 50, showing frames
				// 0, 2, 4 and 8.
				case 32:
					menuCount = 4;
					text = "GAME PAUSED";
					if (game.pointerHeld) g.fillArc(50 + (cellWidth * menuSelection) - 2, currY - 2, cellWidth + 3, cellWidth + 3, 0, 360);
					game.drawClippedImage(g, image, cellWidth, cellHeight, 50 + (cellWidth * 2), currY, 4, 0);
					game.drawClippedImage(g, image, cellWidth, cellHeight, 50 + (cellWidth * 3), currY, 8, 0);
					game.drawClippedImage(g, image, cellWidth, cellHeight, cellWidth + 50, currY, 2, 0);
					break;

				default:
					break;
			}
			// The title is centred on designWidth, two font heights below the dialog's top edge.
			TextRenderer.drawText(g, text, (game.designWidth - TextRenderer.getStringWidth(text, game.fontHeight)) / 2,
					(game.screenHeight / 2) - (images[33].getHeight() / 2) + (game.fontHeight << 1) - 5,
					0, game.fontHeight, 5);
			// Only the end screens show the coin count.
			if ((screenState == 17) || (screenState == 12))
			{
				String coinsText = "Collected Coins : " + coinsCollected;
				TextRenderer.drawText(g, coinsText, (game.designWidth - TextRenderer.getStringWidth(coinsText, game.fontHeight)) / 2,
						game.screenHeight / 2 - (images[33].getHeight() / 4) + 17, 0, game.fontHeight, 5);
			}
			// Draw overlay navigation buttons
			game.drawClippedImage(g, image, cellWidth, cellHeight, resumeX, currY, 0, 0);

			// Shop item i uses icon frame i for i below 3 and frame 4 for i = 3, the same mapping
			// spawnCoin uses. The highlighted item is drawn from game.images[14] instead.
			if (inItemShop) {
				Image item = images[6];
				int iconWidth = images[6].getWidth() / 6;
				int iconHeight = images[6].getHeight();

				for (int i = 0; i < 4; i++) {
					if (shopSelection == i) {
						game.drawClippedImage(g, game.images[14],
								game.images[14].getWidth() / 6,
								game.images[14].getHeight(),
								50 + (((iconWidth * 3) / 2) * (i + 1)) + (iconWidth / 2) - (game.images[14].getWidth() / 12),
								(game.screenHeight / 2) - (iconHeight / 2) + iconHeight - game.images[14].getHeight(),
								(i < 3 ? i : i + 1), 0);
					} else
						game.drawClippedImage(g, item, iconWidth, iconHeight, 50 + (((iconWidth * 3) / 2) * (i + 1)),
								(game.screenHeight / 2) - (iconHeight / 2), (i < 3 ? i : i + 1), 0);
				}
			}
			// Coins still flying from the HUD are drawn on top of the dialog.
			drawFallingCoins(g);

			// States 18 and 19 add soft-key labels; state 18 shows both OK and BACK.
			switch (screenState) {
				case 18:
					game.drawSoftKeys(g, "  OK", "BACK");
					return;

				case 19:
					game.drawSoftKeys(g, null, "BACK");
					break;

				default:
					break;
			}
			return;
		}
		// While playing, only the pause button (frame 6) is drawn in the bottom-right corner.
		game.drawClippedImage(g, image, cellWidth, cellHeight,
				game.designWidth - cellWidth, game.screenHeight - cellHeight, 6, 0);
	}

    /**
     * Draws the active enemies and the star bursts.
     */
    final void drawSprites(Graphics g) {
		// Every pool slot is visited, but only active, visible enemies are drawn.
		for (int i = 0; i < 20; i++)
			if (enemies[i] != null) {
				Enemy enemy = enemies[i];
				// cameraY is added for drawing and subtracted again below, so the stored y stays
				// in map coordinates.
				enemy.y += enemy.canvas.gameWorld.cameraY;

				// Only state 1, set when drawBoard spawns an enemy, is drawn.
				switch (enemy.state) {
					case 1:
						if (!enemy.hidden) {
							enemy.canvas.drawClippedImage(g, enemy.canvas.gameWorld.images[30],
									enemy.frameWidth, enemy.frameHeight,
									enemy.x - enemy.canvas.gameWorld.cameraOffsetX, enemy.y + enemy.yOffset, enemy.frame, 0);
						}
						break;

					default:
						break;
				}
				enemy.y -= enemy.canvas.gameWorld.cameraY;
			}

		// Each burst keeps growing as long as its slot is set; once its radius reaches 70 it is
		// skipped but not removed here.
		for (int i = 0; i < 5; i++) {
			if (bursts[i] != null) {
				Burst burst = bursts[i];
				// Bursts are drawn relative to their centre plus the current camera position.
				int x = (cameraX + scrollOffset);
				int y = cameraY;
				burst.angleX = 0;
				burst.angleY = 0;

				// Expand the ring of stars
				if (burst.radius < 70) {
					// The radius grows 5 px per frame, so a burst starting at 0 is drawn for 14
					// frames.
					burst.radius += 5;
					// Each ring places `steps` stars, 20 degrees apart in the stored angle,
					// wrapped at 360.
					for (burst.ring = 0; burst.ring < burst.rings; burst.ring++) {
						for (burst.step = 0; burst.step < burst.steps; burst.step++) {
							burst.posX = (int) (burst.centerX + burst.radius * Math.cos(burst.angleX * 3 / 180));
							burst.posY = (int) (burst.centerY + burst.radius * Math.sin(burst.angleY * 3 / 180));
							burst.angleX += 20;
							burst.angleY += 20;
							burst.angleX = burst.angleX % 360;
							burst.angleY = burst.angleY % 360;

							g.drawImage(burst.canvas.gameWorld.images[31], burst.posX + x, burst.posY + y, 0);
						}
					}
				}
			}
		}
    }

    /** Draws the coins flying from the HUD to the shop row. */
    private void drawFallingCoins(Graphics g)
    {
        // Coins use the icon strip images[6], which has 6 frames.
        Image image = images[6];
        int cellWidth = images[6].getWidth() / 6;
        int cellHeight = images[6].getHeight();
        for (int i = 0; i < coinCount; i++)
	{
		// Each coin moves by its fixed velocity before it is drawn.
		coins[i].x += coins[i].velX;
		coins[i].y += coins[i].velY;
		game.drawClippedImage(g, image, cellWidth, cellHeight, coins[i].x, coins[i].y, coins[i].frame, 0);
		// A coin is removed once it is within one step of targetY. For example, from y = 10 to a
		// target of 100, velY is 9; it reaches 100 on the tenth frame and is removed after that
		// draw.
		if (Math.abs(coins[i].y - coins[i].targetY) < Math.abs(coins[i].velY))
		{
			coins[i] = null;
			coinCount--;
			for (int j = i; j < coinCount; j++)
			{
				coins[j] = coins[j + 1];
			}
			// The coin shifted into slot i still moves and draws this frame.
			i--;
		}
	}
    }

    /** Draws the HUD: collected coins and power-up icons with their counts. */
    final void drawHud(Graphics g) {
		// The coin icon is frame 0 of images[30], an 8-frame strip.
		Image image = images[30];
		int cellWidth = images[30].getWidth() / 8;
		int cellHeight = images[30].getHeight();
		// The rounded box below is sized to this text's width, so the box grows with the number of
		// digits.
		String text = "" + coinsCollected;

		game.drawClippedImage(g, image, cellWidth, cellHeight, 5, 10, 0, 0);
		g.setColor(254, 254, 254);
		g.fillRoundRect(5 + cellWidth + hudPadding,
                10 + (cellHeight / 2) - (game.fontHeight / 2),
                TextRenderer.getStringWidth(text, game.fontHeight) + (hudPadding * 2),
				game.fontHeight, game.fontHeight / 2, game.fontHeight / 2);

		g.setColor(1, 4, 4);
		g.drawRoundRect(5 + cellWidth + hudPadding,
                10 + (cellHeight / 2) - (game.fontHeight / 2),
                TextRenderer.getStringWidth(text, game.fontHeight) + (hudPadding * 2),
				game.fontHeight, game.fontHeight / 2, game.fontHeight / 2);

		// The text starts one padding inside the box, which itself starts one padding right of the
		// icon.
		TextRenderer.drawText(g, text, 5 + cellWidth + (hudPadding * 3),
                        10 + (cellHeight / 2) - (game.fontHeight / 2) + 1,
                        0, game.fontHeight, 5);

		Image item = images[6];
		int iconWidth = images[6].getWidth() / 6;
		int iconHeight = images[6].getHeight();

		// Slot i, counted from the right, shows icon frame 5 - i. Slot 5 is the shield (items[0]),
		// 4 fire (items[1]), 3 magnet (items[2]), 2 lives (items[3]), 1 doubler (items[4]) and 0
		// boost. updatePowerups blinks these slots through hudIconOff.
		for (int i = 0; i < 6; i++) {
			if (!hudIconOff[i]) {
				game.drawClippedImage(g, item, iconWidth, iconHeight,
                        game.designWidth - (((iconWidth * 3) / 2) * (i + 1)), 10, 5 - i, 0);
			}
			g.setColor(254, 254, 254);
			// The white badge with its black outline is drawn even while the icon blinks off, so
			// the count stays visible.
			g.fillArc(game.designWidth - (((iconWidth * 3) / 2) * (i + 1)) + iconWidth - 4, (10 + iconHeight) - 5, 12, 12, 0, 360);
			g.setColor(1, 4, 4);
			g.drawArc(game.designWidth - (((iconWidth * 3) / 2) * (i + 1)) + iconWidth - 4, (10 + iconHeight) - 5, 12, 12, 0, 360);
			switch (i) {

				// Boost has no stock count; its badge shows 1 while boost is on and 0 otherwise.
				case 0:
					if (boostOn) {
						text = "1";
						break;
					}
					text = "0";
					break;

				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					// Slots 1 to 5 show the stock of item 5 - i.
					text = "" + game.gameData.items[5 - i];
					break;

				default:
					break;
			}
			TextRenderer.drawText(g, text, game.designWidth - (((iconWidth * 3) / 2) * (i + 1)) + iconWidth - 6 + 5, (10 + iconHeight) - (game.fontHeight / 2) + 4 + 3 - 5,
                        0, game.fontHeight, 5);
		}
    }

    /** Releases the player sprite images. */
    final void releaseImages() {
		// When startLevel runs with levelStarted false it reads image slots 0, 1 and 4, so those
		// must be filled again before that call.
		game.menuIndex = 0;
		images[0] = null;
		images[2] = null;
		images[1] = null;
		images[3] = null;
		images[4] = null;
    }

    /**
     * Tiles are 20 by 20 px and horizontal scrolling moves 7 px per step; all power-ups and their
     * timers start off.
     */
    GameLevel(GameCanvas game) {
        this.game = game;
        tileSize = 20;
        rowHeight = 20;
        scrollSpeed = 7;
        hudPadding = 3;
        cameraOffsetX = 0;
        firstTileCol = 0;
        pressTimer = 0;
        pressCount = 0;
        soundOn = true;
        levelScore = 0;
        screenWidth = this.game.screenWidth;
        viewWidth = 320;
        magnetOn = false;
        fireOn = false;
        shieldOn = false;
        doublerOn = false;
        boostOn = false;
        for (int i = 0; i < 5; i++) {
            keyTimers[i] = 0;
        }
        levelStarted = false;
        // Images load in order; an IOException stops loading there, so that slot and every slot
        // after it stays null.
        try {
            // Tile images
            images[5] = Image.createImage("/tile background.png");

            // Background layers
            images[7] = Image.createImage("/gameback.jpg");
            images[35] = Image.createImage("/gameback_2.jpg");

            // Item icons
            images[6] = Image.createImage("/icon.png");

            // Sprites
            images[10] = Image.createImage("/push1.png");
            images[11] = Image.createImage("/push0.png");
            images[12] = Image.createImage("/lotus.png");
            images[13] = Image.createImage("/fire1.png");
            images[21] = Image.createImage("/pandu.png");

            // Enemies
            images[15] = Image.createImage("/fly_blue.png");
            images[16] = Image.createImage("/fly_red.png");
            images[17] = Image.createImage("/jelly.png");
            images[18] = Image.createImage("/roller.png");
            images[19] = Image.createImage("/red_theeth.png");
            images[22] = Image.createImage("/red_theeth-fire.png");
            images[20] = Image.createImage("/theeth_walk.png");
            images[24] = Image.createImage("/theeth_walk_back.png");
            images[26] = Image.createImage("/piranha_water.png");
            images[14] = Image.createImage("/piranha_attack.png");

            images[31] = Image.createImage("/small-star.png");
            // Options menu items
            images[32] = Image.createImage("/menu_buttons.png");
            images[33] = Image.createImage("/option_board.png");
            images[27] = Image.createImage("/tng1.png");
            images[28] = Image.createImage("/tngm.png");
            images[29] = Image.createImage("/thro-ball.png");
            images[30] = Image.createImage("/level_coin.png");

            images[34] = Image.createImage("/circle.png");
            images[8] = Image.createImage("/checkpoint.png");
            return;
        } catch (IOException ioe) {
            // Missing images are left null
            return;
        }
	}

    /**
     * Returns true for solid tiles; a hazard tile hit from above kills the player.
     */
    final boolean isSolid(int x, int y, int direction)
	{
		// Negative coordinates and rows below the map count as empty; only the row is checked
		// against the map size.
		if ((x < 0) || (y < 0) || (y >= mapHeightTiles))
			return false;

		// Tile ids 1, 2, 3, 4, 7, 21, 38, 57, 64 and 100 are solid. Every other id, hazards
		// included, returns false.
		switch (tileIds[y][x])
		{
			case 1:
			case 2:
			case 3:
			case 4:
			case 7:
			case 21:
			case 38:
			case 57:
			case 64:
			case 100:
				return true;

			// Hazard ids 31 and 48 kill the player only for direction -1 and only without the fire
			// power-up.
			case 31:
			case 48:
				if ((direction == -1) && !fireOn)
				{
					// resetAfterDeath moves the player off screen, banks coins and takes a life
					// before the popup is placed.
					resetAfterDeath();
					if (popup != null)
					{
						popup = null;
					}
					// The death popup sits on the hazard's column one row above it, sized to the
					// player's walk frame.
					popup = new Effect(game, 0, x * tileSize, (y - 1) * rowHeight,
							game.player.walkWidth, game.player.walkHeight,
							1, 12);
				}
				break;

			default:
				break;
		}
		return false;
	}

	/**
	 * Input handler for the level.
	 */
	final void handleKey(int keyId) {

		// Key codes 49 to 56 used below equal MIDP's KEY_NUM1 to KEY_NUM8 values; the negative
		// codes are the device-specific ones this game reacts to.
		switch (keyId) {
			// This key always closes the shop row, then acts by screen: pause from play, leave
			// from end screens, back from states 18 and 19, or resume from pause.
			case -7:
				inItemShop = false;
				switch (screenState) {
					// previousState remembers play so that BACK from states 18 and 19 can return
					// to it; the pause menu opens on button 2.
					case 10:
						previousState = screenState;
						screenState = 32;
						menuSelection = 2;
						return;

					case 12:
					case 17:
						// Both branches do the same thing: save the high score and go to
						// GameCanvas state 13 on this level's entry.
						if (!game.hasPointerSupport()) {
							game.stopMusic();
							recordHighScore();
							// selected is zero-based, hence levelNumber - 1.
							game.menuScreen.selected = levelNumber - 1;
							GameCanvas.state = 13;
							return;
						}
						if (game.hasPointerSupport()) {
							game.stopMusic();
							recordHighScore();
							game.menuScreen.selected = levelNumber - 1;
							GameCanvas.state = 13;
						}
						break;

					// Returns to the remembered screen with 3 buttons and button 2 highlighted.
					case 18:
					case 19:
						screenState = previousState;
						menuSelection = 2;
						menuCount = 3;
						return;

					// Both branches resume play, copying power-ups bought in the shop into the
					// live flags.
					case 32:
						if (!game.hasPointerSupport()) {
							screenState = previousState;
							// powerupActive holds 0 shield, 1 fire, 2 magnet and 3 doubler. Boost is
							// not restored here.
							shieldOn = powerupActive[0];
							fireOn = powerupActive[1];
							magnetOn = powerupActive[2];
							doublerOn = powerupActive[3];
							menuSelection = 0;
							menuCount = 4;
							return;
						}
						if (game.hasPointerSupport()) {
							screenState = previousState;
							shieldOn = powerupActive[0];
							fireOn = powerupActive[1];
							magnetOn = powerupActive[2];
							doublerOn = powerupActive[3];
							menuSelection = 0;
							menuCount = 4;
							return;
						}
						break;

					default:
						break;
				}
				break;

			case -6:
			case -5:
			case 8:
			case 53:
			case 103:
				// Key 53 (the 5 key) acts only during play; the other confirm keys also choose
				// menu buttons.
				if ((screenState != 10) && (keyId == 53)) return;
				switch (screenState) {
					case 10:
						// During play, confirm performs player action 24.
						game.player.performAction(24);
						return;

					case 12:
					case 17:
					case 32:
					{
						// Outside the shop the button does the work: 0 goes to level select, 1
						// gets lives or restarts, 2 resumes or goes to the next level, 3 opens the
						// shop.
						if (!inItemShop) {
							switch (menuSelection) {
								case 0:
									// Go back to level select
									game.stopMusic();
									// The high score is saved before leaving; clearing
									// levelStarted makes the next startLevel reset the score and
									// coin counters.
									recordHighScore();
									previousState = screenState;
									levelStarted = false;
									game.menuScreen.selected = 0;
									GameCanvas.state = 11;
									break;

								case 1:
									// On the game-over screen button 1 switches GameCanvas to
									// state 30, saving the current state in
									// GameCanvas.previousState.
									if (screenState == 12) {
										GameCanvas.previousState = GameCanvas.state;
										GameCanvas.state = 30;
										game.menuScreen.selected = 0;
										game.stopMusic();
										break;
									}
									// Restarting keeps levelStarted true, so startLevel leaves
									// levelScore and coinsCollected as they were. Option 0 and the
									// next level clear levelStarted.
									screenState = 10;
									startLevel(0, game.gameWorld.levelNumber);
									break;

								case 2:
									// From pause, button 2 resumes play and turns on the power-ups
									// marked in powerupActive.
									if (screenState == 32) {
										screenState = 10;
										shieldOn = powerupActive[0];
										fireOn = powerupActive[1];
										magnetOn = powerupActive[2];
										doublerOn = powerupActive[3];
										break;
									}
									// On level 5 this option does nothing. Otherwise it raises
									// maxLevel if needed, banks this level's coins into gameData.coins
									// and switches GameCanvas.state to 16 with the next level
									// number.
									if (screenState == 17 && levelNumber != 5) {
										game.stopMusic();
										if (levelNumber > game.gameData.maxLevel) {
											game.gameData.maxLevel = levelNumber;
										}
										levelNumber++;
										GameCanvas.state = 16;
										game.gameWorld.releaseImages();
										levelStarted = false;
										game.gameWorld.levelIndex = levelNumber - 1;
										bankCoins();
										break;
									}
									return;

								case 3:
									inItemShop = true;
									shopSelection = 0;
									return;

								default:
									return;
							}
							break;
						}

						// Each purchase takes one from the item's stock, marks it in
						// powerupActive, resets its timer and sends a coin to its shop slot; with
						// no stock nothing happens. The live flag changes only when the pause menu
						// closes.
						switch (shopSelection) {

							case 0:
								if (game.gameData.items[shopSelection] > 0) {
									game.gameData.items[shopSelection]--;
									powerupActive[0] = true;
									keyTimers[0] = 0;
									spawnCoin(shopSelection);
								}
								break;

							case 1:
								if (game.gameData.items[shopSelection] > 0) {
									game.gameData.items[shopSelection]--;
									powerupActive[1] = true;
									keyTimers[1] = 0;
									spawnCoin(shopSelection);
								}
								break;

							case 2:
								if (game.gameData.items[shopSelection] > 0) {
									game.gameData.items[shopSelection]--;
									powerupActive[2] = true;
									keyTimers[2] = 0;
									spawnCoin(shopSelection);
								}
								break;

							case 3:
								// Shop item 3 is the doubler: it uses stock items[4] and timer
								// keyTimers[4], because items[3] holds lives and keyTimers[3]
								// belongs to boost.
								if (game.gameData.items[4] > 0) {
									game.gameData.items[4]--;
									powerupActive[3] = true;
									keyTimers[4] = 0;
									spawnCoin(shopSelection);
								}
								break;

							default:
								break;
						}
						return;
					}

					// State 18 unlocks the next level for 250 coins and adds 2 to the bonus, then
					// advances exactly as the next-level button does.
					case 18:
						// Unlock the next level with coins
						if (game.gameData.coins >= 250) {
							game.gameData.coins -= 250;
							game.gameData.bonus += 2;
							game.gameData.unlockPending = false;
							if (levelNumber > game.gameData.maxLevel) {
								game.gameData.maxLevel = levelNumber;
							}
							levelNumber++;
							GameCanvas.state = 16;
							game.stopMusic();
							game.gameWorld.releaseImages();
							levelStarted = false;
							game.gameWorld.levelIndex = levelNumber - 1;
							bankCoins();
							return;
						}
						// With fewer than 250 coins the screen switches to state 19 to show the
						// message, and BACK then returns to the remembered screen.
						screenState = 19;
						game.selectionHandler.setMessage("You do not have sufficient Coins to Unlock this level. Please play the game to collect Coins. ");
						break;

					default:
						break;
				}
				return;

			// Move right: during play this performs action -4; in menus the selection wraps, for
			// example from 2 to 0 when menuCount is 3.
			case -4:
			case 5:
			case 54:
				switch (screenState) {
					case 10:
						game.player.performAction(-4);
						return;

					case 12:
					case 17:
					case 32:
						// The shop row always has 4 items, so the wrap is fixed at 3.
						if (inItemShop) {
							if (shopSelection == 3) {
								shopSelection = 0;
							} else
								shopSelection++;
							return;
						}
						if (menuSelection == menuCount - 1) {
							menuSelection = 0;
						} else
							menuSelection++;
						break;

					default:
						break;
				}
				return;

			// Move left: during play this performs action -2; in menus the selection wraps from 0
			// to menuCount - 1.
			case -3:
			case 2:
			case 52:
				switch (screenState) {
					case 10:
						game.player.performAction(-2);
						return;

					case 12:
					case 17:
					case 32:
						if (inItemShop) {
							if (shopSelection == 0) {
								shopSelection = 3;
							} else
								shopSelection--;
							return;
						}
						if (menuSelection == 0) {
							menuSelection = menuCount - 1;
						} else
							menuSelection--;
						break;

					default:
						break;
				}
				return;

			// These keys act only during play, and have no effect on any menu.
			case -2:
			case 6:
			case 56:
				switch (screenState) {
					case 10:
						game.player.performAction(23);
						break;

					default:
						break;
				}
				return;

			case -1:
			case 1:
			case 50:
				switch (screenState) {
					case 10:
						// Actions 22, -1 and 53 are taken only while the player's keyAction is 10.
						if (game.player.keyAction == 10)
							game.player.performAction(22);
						break;

					default:
						break;
				}
				return;

			case 49:
				switch (screenState) {
					case 10:
						if (game.player.keyAction == 10)
							game.player.performAction(-1);
						break;

					default:
						break;
				}
				return;

			case 51:
				switch (screenState) {
					case 10:
						if (game.player.keyAction == 10)
							game.player.performAction(53);
						break;

					default:
						break;
				}
				return;

			default:
				break;
		}
	}

	/**
	 * Resets player and power-up state after a death.
	 */
	final void resetPlayer() {
		// Unlike resetAfterDeath, this leaves the player where it is and also clears every
		// power-up and its timer.
		pressTimer = 0;
		stopped = false;
		// animState 10 also stops updateCamera from moving the camera.
		game.player.animState = 10;

		// Reset power-ups
		magnetOn = false;
		fireOn = false;
		shieldOn = false;
		doublerOn = false;
		boostOn = false;

		game.player.deadTimer = 0;
		game.player.ducking = false;
		game.player.climbing = false;
		game.player.airJumps = 0;
		game.player.flying = false;
		game.gameWorld.boostOn = false;

		for (int i = 0; i < 5; ++i) {
			keyTimers[i] = 0;
		}

		// Each call banks the coins collected since the last bank into gameData.coins and costs one
		// life. items[3] never drops below 0.
		bankCoins();

		startLives--;

		if (game.gameData.items[3] > 0)
			game.gameData.items[3]--;
	}

    /**
     * Moves the player off screen after touching a hazard tile and takes a life.
     */
    final void resetAfterDeath() {
		// Leaves power-up flags and keyTimers as they are, unlike resetPlayer.
		pressTimer = 0;
		stopped = false;
		game.player.speedX = 1;
		game.player.animId = 101;
		game.player.animState = 10;
		// Placing the player at (-100, -100) takes it off screen until it is positioned again.
		game.player.posX = -100;
		game.player.posY = -100;

		// Banking here means the coins collected before this death stay in gameData.coins even if
		// the level is restarted.
		bankCoins();

		game.player.deadTimer = 0;
		game.player.ducking = false;
		game.player.climbing = false;
		game.player.airJumps = 0;
		game.player.flying = false;
		game.gameWorld.boostOn = false;

		startLives--;

		if (game.gameData.items[3] > 0)
		{
			game.gameData.items[3]--;
		}
	}

    /** Loads and initialises the given level. */
    final void startLevel(int mode, int level)
	{
		// Frame sizes are taken from the player sheets only on the first start: the walk sheet has
		// 17 frames, the climb sheet 9 and the tongue sheet 4.
		if (!levelStarted)
		{
			Player2 player = game.player;
			player.walkWidth = player.canvas.gameWorld.images[0].getWidth() / 17;
			player.walkHeight = player.canvas.gameWorld.images[0].getHeight();
			player.sheetHeight = player.canvas.gameWorld.images[0].getHeight();
			player.climbWidth = player.canvas.gameWorld.images[1].getWidth() / 9;
			player.climbHeight = player.canvas.gameWorld.images[1].getHeight();
			player.tongueWidth = player.canvas.gameWorld.images[4].getWidth() / 4;
			player.tongueHeight = player.canvas.gameWorld.images[4].getHeight();
		}
		// In GameCanvas state 4 nothing past the sprite sizes is set up, and the map stays as it
		// was.
		if (GameCanvas.state == 4) return;
		game.releaseImages();
		soundOn = true;
		scrollUp = false;
		scrollDown = false;

		// Mode 0 also resets the selected slot and all 5 power-up flags in gameData.
		game.gameData.difficulty = mode;
		if (mode == 0)
		{
			game.gameData.selectedSlot = 0;
		}
		if (mode == 0)
		{
			for (int iii = 0; iii < 5; iii++)
				game.gameData.powerupFlags[iii] = false;
		}

		levelNumber = level;

		durationDivisor = 50;
		// Resets the pad size and parks the highlight below the pad rows.
		buttonSize = 3 * images[32].getHeight();
		touchCellX = 0;
		touchCellY = 2 * buttonSize / 3;

		// Lives come from the stock in items[3]; both death resets lower it.
		startLives = game.gameData.items[3];
		livesAtStart = startLives;

		cameraY = 0;
		scrollOffset = 0;
		stopped = false;
		bonusActive = false;
		starting = false;
		dirty = false;
		scrollUp = false;
		scrollDown = false;
		scrollFast = false;
		reverseScroll = false;
		game.player.invulnerable = false;

		// Sets each level's tile-grid size; any other level number keeps the previous sizes.
		switch (levelNumber)
		{
			case 1:
				mapHeightTiles = 11;
				mapWidthTiles = 171;
				break;
			case 2:
				mapHeightTiles = 22;
				mapWidthTiles = 234;
				break;
			case 3:
				mapHeightTiles = 31;
				mapWidthTiles = 271;
				break;
			case 4:
				mapHeightTiles = 45;
				mapWidthTiles = 330;
				break;
			case 5:
				mapHeightTiles = 41;
				mapWidthTiles = 550;
				break;
			default:
				break;
		}
		// tileIds is allocated per level, while tileFlags and cells are fixed at 50 by 550, enough
		// for the largest level: 45 rows on level 4 and 550 columns on level 5.
		tileIds = new int[mapHeightTiles][mapWidthTiles];

		// Only the current level's area is cleared; cells are created once and then reused.
		for (int iii = 0; iii < mapHeightTiles; iii++)
			for (int jjj = 0; jjj < mapWidthTiles; jjj++)
			{
				tileIds[iii][jjj] = 0;
				tileFlags[iii][jjj] = 0;
				if (cells[iii][jjj] == null)
					cells[iii][jjj] = new Cell();
				cells[iii][jjj].spriteId = -1;
				cells[iii][jjj].processed = false;
			}

		// Each level loads its map file and sets how many rows drawBoard walks and where
		// horizontal scrolling stops.
		switch (levelNumber)
		{
			case 1:
				loadMap("/Level1.txt", mapHeightTiles, mapWidthTiles);
				mapRows = 11;
				// screenWidth is the screen width from the constructor, so the camera stops
				// about one screen before the map's end. On a 240-px screen, level 2 gives 20 *
				// (233 - 12) = 4420.
				maxScrollX = (tileSize * (171 - (screenWidth / tileSize)));
				break;

			case 2:
				loadMap("/Level2.txt", mapHeightTiles, mapWidthTiles);
				mapRows = 22;
				maxScrollX = (tileSize * (233 - (screenWidth / tileSize)));
				break;

			case 3:
				loadMap("/Level3.txt", mapHeightTiles, mapWidthTiles);
				mapRows = 32;
				maxScrollX = (tileSize * (270 - (screenWidth / tileSize)));
				break;

			case 4:
				loadMap("/Level4.txt", mapHeightTiles, mapWidthTiles);
				mapRows = 45;
				maxScrollX = (tileSize * (329 - (screenWidth / tileSize)));
				break;

			case 5:
				loadMap("/Level5.txt", mapHeightTiles, mapWidthTiles);
				mapRows = 43;
				maxScrollX = (tileSize * (549 - (screenWidth / tileSize)));
				break;

			default:
				break;
		}

		// Empties the draw list so that sprites from the previous level are no longer drawn.
		for (int i = 0; i < 20; i++)
		{
			if (effects[i] != null)
			{
				effects[i] = null;
			}
		}

		// Every pool slot gets a new Enemy, so spawned enemies from the previous run are dropped.
		enemyHead = 0;
		for (int iii = 0; iii < 20; iii++)
		{
			// Destroy old enemies
			if (enemies[iii] != null)
			{
				enemies[iii] = null;
			}
			enemies[iii] = null;

			// Initialize new enemies
			if (enemies[iii] == null)
			{
				enemies[iii] = new Enemy(game);
			}
		}

		// The sprite pool is also rebuilt with new objects.
		for (int iii = 0; iii < 20; iii++)
		{
			if (sprites[iii] != null)
			{
				sprites[iii] = null;
			}
			sprites[iii] = new Sprite(game);
		}

		burstIndex = 0;

		magnetOn = false;
		fireOn = false;
		shieldOn = false;
		doublerOn = false;
		boostOn = false;
		for (int iii = 0; iii < 5; iii++)
			keyTimers[iii] = 0;

		oneUpShown = false;

		spriteHead = 0;
		effectHead = 0;

		// Load the sprite set of this level
		game.sprites.loadLevel(levelNumber);

		// With mode 0, as used by a restart, cameraX starts at 0 and scrollStep at 0.
		cameraX = -mode;
		scrollLimit = viewWidth;
		// Map width in pixels, for example 171 * 20 = 3420 on level 1.
		mapPixelWidth = (tileSize * tileIds[0].length);

		// Initialize player sprite
		Player2 player = game.player;
		player.jumpTimer = 0;
		player.active = true;
		player.animState = 12;
		player.animId = 5;
		player.animDelay = 2;
		player.speedX = 1;
		player.speedY = 1;
		player.jumping = false;
		player.walking = false;
		// The player is reset to the top-left of the map with no key action pending.
		player.maxJumps = 6;
		player.posX = 0;
		player.posY = 0;
		player.canvas.gameWorld.stopped = false;
		player.canvas.gameWorld.bonusActive = false;
		player.speedX = 1;
		player.speedY = 1;
		player.animId = 105;
		player.keyAction = 0;

		scrollStep = ((mode / tileSize) / scrollSpeed);
		// The background strip starts 4 tiles left of the screen, which drawBoard's wrap test
		// relies on.
		scrollStart = -(tileSize * 4);

		// Attach each sprite of the level to its map cell
		for (int iii = 0; iii < 150; iii++)
		{
			// A level can have up to 150 sprites. Each sprite's id is stored in the cell under its
			// position (record[1], record[2]), and drawBoard picks it up when that cell comes into
			// view.
			if (game.sprites.getRecord(iii) != null)
			{
				// A record at x 45, y 65 lands in cells[3][2]. When two sprites share a cell, the
				// higher id overwrites the lower one, so only that one spawns.
				int[] record = game.sprites.getRecord(iii);
				cells[record[2] / rowHeight][record[1] / tileSize].spriteId = iii;
			}
		}

		// Runs only on the first start; a restart leaves the score and both coin counters
		// unchanged.
		if (!levelStarted)
		{
			levelScore = 0;
			coinsCollected = 0;
			coinsBanked = 0;
			levelStarted = true;
		}
		// Every successful start ends in the playing screen.
		screenState = 10;
	}

    /** Adds the coins collected since the last bank to gameData.coins, so each coin counts once. */
    private void bankCoins() {
        // Example: with 30 collected and 20 already banked, 10 is added and coinsBanked becomes
        // 30, so an immediate second call adds nothing.
        game.gameData.coins += coinsCollected - coinsBanked;
        coinsBanked = coinsCollected;
    }

    /**
     * Inserts the collected coins into the sorted high-score table and saves it.
     */
    private void recordHighScore() {
        // Only beating the lowest entry (index 4) changes the table; the new value replaces it.
        if (game.gameData.highScores[4] < coinsCollected)
        {
            game.gameData.highScores[4] = coinsCollected;

            // Five bubble-sort passes put the table in descending order; for example [50, 40, 30,
            // 20, 35] becomes [50, 40, 35, 30, 20].
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 4; j++) {
                    if (game.gameData.highScores[j] < game.gameData.highScores[j + 1]) {
                        int temp = game.gameData.highScores[j];
                        game.gameData.highScores[j] = game.gameData.highScores[j + 1];
                        game.gameData.highScores[j + 1] = temp;
                    }
                }
            }
        }
		// The game data is saved whether or not the table changed.
		game.gameData.save();
	}

    /**
     * Advances the power-up timers, ends expired power-ups and blinks their HUD icons.
     */
    final void updatePowerups() {
        // keyTimers indices are 0 shield, 1 fire, 2 magnet, 3 boost and 4 doubler.
        for (int i = 0; i < 5; i++)
        {
            // All five timers run every tick, even for power-ups that are off; buying a power-up
            // resets its timer.
            keyTimers[i]++;
        }

        // With durationDivisor at 50 (set in startLevel), a power-up lasts 20 ticks per duration unit,
        // so a duration of 5 gives 100 ticks.
        if (boostOn && (keyTimers[3] > (1000 / durationDivisor) * game.gameData.abilityLevels[3])) {
            // Boost ends on the first tick strictly after its limit, one tick later than the
            // others, which use >=.
            game.player.airJumps = 0;
            game.player.flying = false;
            boostOn = false;
        }
        // When a power-up ends here, its powerupActive entry is cleared too, so closing the pause
        // menu does not switch it back on.
        if (shieldOn && (keyTimers[0] >= (1000 / durationDivisor) * game.gameData.abilityLevels[0]))
        {
            shieldOn = false;
            powerupActive[0] = false;
        }
        if (fireOn && (keyTimers[1] >= (1000 / durationDivisor) * game.gameData.abilityLevels[1]))
        {
            fireOn = false;
            powerupActive[1] = false;
        }
        if (magnetOn && (keyTimers[2] >= (1000 / durationDivisor) * game.gameData.abilityLevels[2]))
        {
            magnetOn = false;
            powerupActive[2] = false;
        }
        // The doubler's length ignores ability levels: 5 units, which is 100 ticks with
        // durationDivisor at 50.
        if (doublerOn && (keyTimers[4] >= (1000 / durationDivisor) * 5))
        {
            doublerOn = false;
            powerupActive[3] = false;
        }
        // An active power-up's icon toggles every tick to blink; when it ends the icon is forced
        // back on.
        if (boostOn)
        {
            hudIconOff[0] = !hudIconOff[0];
        }
        else
            hudIconOff[0] = false;

        if (shieldOn)
        {
            hudIconOff[5] = !hudIconOff[5];
        }
        else
            hudIconOff[5] = false;
        if (fireOn)
        {
            hudIconOff[4] = !hudIconOff[4];
        }
        else
            hudIconOff[4] = false;
        if (magnetOn)
        {
            hudIconOff[3] = !hudIconOff[3];
        }
        else
            hudIconOff[3] = false;
        if (doublerOn)
        {
            hudIconOff[1] = !hudIconOff[1];
            return;
        }
        hudIconOff[1] = false;
    }

    /** Touch handling: 1 = pressed, 2 = dragged, 3 = released. */
    final void handlePointer(int pressX, int pressY, int pointerX, int pointerY, int action) {
        // Menu hit boxes are 36 px, or 30 px for the shop row.
        int cellSize = 36;
        int option = -1;
        // Top edge of the 2-row pad. With buttonSize 60, cells are 20 px and the pad starts 40 px
        // above the bottom; a press at (25, screenHeight - 10) gives column 1, row 1, option 4.
        int padTop = game.screenHeight - 2 * buttonSize / 3;

	switch (action)
	{
		// A press only highlights a pad cell or menu button; the action itself happens on release.
		case 1: // pressed
			switch (screenState) {
				case 10:
				{
					if (pressX > 0 && pressX < buttonSize && pressY < game.screenHeight && pressY > game.screenHeight - 2 * buttonSize / 3) {
						int col = pressX / (buttonSize / 3);
						int row = (pressY - padTop) / (buttonSize / 3);
						option = row * 3 + col;
						game.pointerHeld = true;
						touchCellX = col * (buttonSize / 3);
						touchCellY = row * (buttonSize / 3);
						break;
					}
					if (pressX > 4 * buttonSize / 3 && pressX < 4 * buttonSize / 3 + buttonSize / 3 && pressY < game.screenHeight && pressY > game.screenHeight - buttonSize / 3) {
						touchCellX = 4 * (buttonSize / 3);
						touchCellY = buttonSize / 3;
					}
					break;
				}
				// Game-over hit boxes are fixed at x 32 to 68 and 176 to 212, in a 36-px row whose
				// bottom is level with the dialog's bottom edge.
				case 12:
				{
					int top = game.screenHeight / 2 + images[33].getHeight() / 2 - 36;
					if (pressY > top && pressY < top + 36) {
						if (pressX > 32 && pressX < 68) {
							menuSelection = 0;
							game.pointerHeld = true;
						} else if (pressX > 176 && pressX < 212) {
							menuSelection = 1;
							game.pointerHeld = true;
						}
					}
					break;
				}
				// Example: a press at x 120 with left edge 68 selects (120 - 68) / 36 = 1.
				case 17:
				{
					int left;
					if (levelNumber == 5)
					{
						menuCount = 2;
						left = 86;
					}
					else
					{
						menuCount = 3;
						left = 68;
					}
					int top = game.screenHeight / 2 + images[33].getHeight() / 2 - 36;
					if (pressX > left && pressX < left + menuCount * 36 && pressY > top && pressY < top + 36) {
						game.pointerHeld = true;
						menuSelection = (pressX - left) / 36;
					}
					break;
				}
				// The shop row is tested first, using the pointer position rather than the press
				// position; a hit there selects the item and returns.
				case 32:
				{
					if (inItemShop) {
						cellSize = 30;
						int top = game.screenHeight / 2 + images[33].getHeight() / 2 - 60;
						if (pointerX > 65 && pointerX < 65 + menuCount * 30 && pointerY > top && pointerY < top + 30) {
							game.dragged = true;
							shopSelection = (pointerX - 65) / 30;
							return;
						}
					}
					menuCount = 4;
					int top = game.screenHeight / 2 + images[33].getHeight() / 2 - cellSize;
					if (pressX > 50 && pressX < 50 + menuCount * cellSize && pressY > top && pressY < top + cellSize) {
						game.pointerHeld = true;
						menuSelection = (pressX - 50) / cellSize;
					}
					break;
				}
				default:
					break;
			}
			break;

		// Drag events use the same hit tests as presses and set game.dragged, which stops a later
		// release from activating an end-screen button.
		case 2: // dragged
			switch (screenState) {
				case 10:
				{
					if (pressX > 0 && pressX < buttonSize && pressY < game.screenHeight && pressY > game.screenHeight - 2 * buttonSize / 3) {
						int col = pressX / (buttonSize / 3);
						int row = (pressY - padTop) / (buttonSize / 3);
						game.pointerHeld = true;
						game.dragged = true;
						touchCellX = col * (buttonSize / 3);
						touchCellY = row * (buttonSize / 3);
						break;
					}
					if (pressX > 4 * buttonSize / 3 && pressX < 4 * buttonSize / 3 + buttonSize / 3 && pressY < game.screenHeight && pressY > game.screenHeight - buttonSize / 3) {
						touchCellX = 4 * (buttonSize / 3);
						touchCellY = buttonSize / 3;
						game.dragged = true;
					}
					break;
				}
				case 12:
				{
					int top = game.screenHeight / 2 + images[33].getHeight() / 2 - 36;
					if (pointerY > top && pointerY < top + 36) {
						if (pointerX > 32 && pointerX < 68) {
							menuSelection = 0;
							game.pointerHeld = true;
							game.dragged = true;
						} else if (pointerX > 176 && pointerX < 212) {
							menuSelection = 1;
							game.pointerHeld = true;
							game.dragged = true;
						}
					}
					break;
				}
				case 17:
				{
					int left;
					if (levelNumber == 5)
					{
						menuCount = 2;
						left = 86;
					}
					else
					{
						menuCount = 3;
						left = 68;
					}
					int top = game.screenHeight / 2 + images[33].getHeight() / 2 - 36;
					if (pointerX > left && pointerX < left + menuCount * 36 && pointerY > top && pointerY < top + 36) {
						game.pointerHeld = true;
						menuSelection = (pointerX - left) / 36;
						game.dragged = true;
					}
					break;
				}
				case 32:
				{
					menuCount = 4;
					if (inItemShop) {
						cellSize = 30;
						int top = game.screenHeight / 2 + images[33].getHeight() / 2 - 60;
						if (pointerX > 65 && pointerX < 65 + menuCount * 30 && pointerY > top && pointerY < top + 30) {
							game.dragged = true;
							shopSelection = (pointerX - 65) / 30;
							return;
						}
					}
					menuCount = 4;
					int top = game.screenHeight / 2 + images[33].getHeight() / 2 - cellSize;
					if (pointerX > 50 && pointerX < 50 + menuCount * cellSize && pointerY > top && pointerY < top + cellSize) {
						game.pointerHeld = true;
						game.dragged = true;
						menuSelection = (pointerX - 50) / cellSize;
					}
					break;
				}
				default:
					break;
			}
			break;

		// Releases on the end screens confirm the button only if there was no drag; a release on a
		// shop item always buys it.
		case 3: // released
			switch (screenState) {
				case 10:
				{
					if (pointerX > 0 && pointerX < buttonSize && pointerY < game.screenHeight && pointerY > game.screenHeight - 2 * buttonSize / 3) {
						int col = pointerX / (buttonSize / 3);
						int row = (pointerY - padTop) / (buttonSize / 3);
						option = row * 3 + col;
					} else if (pointerX > 4 * buttonSize / 3 && pointerX < 4 * buttonSize / 3 + buttonSize / 3 && pointerY < game.screenHeight && pointerY > game.screenHeight - buttonSize / 3) {
						option = 6;
					}
					// Every release during play moves the highlight back below the pad.
					touchCellX = 0;
					touchCellY = 2 * buttonSize / 3;
					break;
				}
				case 12:
				{
					int top = game.screenHeight / 2 + images[33].getHeight() / 2 - 36;
					if (pointerY > top && pointerY < top + 36) {
						if (pointerX > 32 && pointerX < 68) {
							menuSelection = 0;
							if (!game.dragged) {
								handleKey(-5);
							}
						} else if (pointerX > 176 && pointerX < 212) {
							menuSelection = 1;
							if (!game.dragged) {
								handleKey(-5);
							}
						}
					}
					break;
				}
				case 17:
				{
					int left;
					if (levelNumber == 5)
					{
						menuCount = 2;
						left = 86;
					}
					else
					{
						menuCount = 3;
						left = 68;
					}
					int top = game.screenHeight / 2 + images[33].getHeight() / 2 - 36;
					if (pointerX > left && pointerX < left + menuCount * 36 && pointerY > top && pointerY < top + 36) {
						menuSelection = (pointerX - left) / 36;
						if (!game.dragged) {
							handleKey(-5);
						}
					}
					break;
				}
				case 32:
				{
					menuCount = 4;
					if (inItemShop) {
						int top = game.screenHeight / 2 + images[33].getHeight() / 2 - 60;
						if (pointerX > 65 && pointerX < 65 + menuCount * 30 && pointerY > top && pointerY < top + 30) {
							shopSelection = (pointerX - 65) / 30;
							handleKey(-5);
							return;
						}
					}
					int top = game.screenHeight / 2 + images[33].getHeight() / 2 - 36;
					if (pointerX > 50 && pointerX < 50 + menuCount * 36 && pointerY > top && pointerY < top + 36) {
						menuSelection = (pointerX - 50) / 36;
						// Button 3 opens the shop while it is closed, and sends key -2 while it is
						// open. Any other button closes the shop before confirming.
						if (menuSelection == 3) {
							if (inItemShop) {
								handleKey(-2);
							} else {
								handleKey(-5);
							}
						} else {
							inItemShop = false;
							handleKey(-5);
						}
					}
					break;
				}
				default:
					break;
			}
			break;

		default:
			break;
	}

	// Map the touched pad cell to a key while playing
	if ((action != 1) && (screenState == 10))
	{
		// Only a release on a pad cell assigns option from the touch position; a drag or a release
		// elsewhere leaves it -1, and presses (action 1) never reach this dispatch. Options 0 to 5
		// become keypad codes that handleKey already handles, and option 6 acts only on release.
		switch (option) {
			// Pad cells map to key codes: top row 49, 50, 51 and bottom row 52, 56, 54, which
			// handleKey turns into player actions.
			case 0:
				handleKey(49);
				return;
			case 1:
				handleKey(50);
				return;
			case 2:
				handleKey(51);
				return;
			case 3:
				handleKey(52);
				return;
			case 4:
				handleKey(56);
				return;
			case 5:
				handleKey(54);
				return;
			case 6:
				// The separate button sends a confirm key (player action 24) only on release.
				if (action == 3) {
					handleKey(-5);
				}
				break;
			default:
				break;
		}
	}
    }

    /** Starts a coin flying from the HUD icon of the item to its shop slot. */
    private void spawnCoin(int item)
        {
            // Coins use the 6-frame icon strip, the same frame size as the shop row.
            int tileWidth = images[6].getWidth() / 6;
            int tileHeight = images[6].getHeight();
            // With 4 coins already flying, the purchase still goes through but no coin is shown.
            if (coinCount == coins.length) {
                return;
            }
            coins[coinCount] = new Coin();
            // The target is the item's slot in the dialog's shop row, so the coin lands on the
            // icon it bought.
            coins[coinCount].targetX = 50 + (((tileWidth * 3) / 2) * (item + 1));
            coins[coinCount].targetY = (game.screenHeight / 2) - (tileHeight / 2);
            // The HUD draws icon frame f in slot 5 - f counted from the right. Stepping back 6 -
            // frame slot widths from designWidth therefore starts the coin on the item's own HUD
            // icon.
            coins[coinCount].x = game.designWidth - (((tileWidth * 3) / 2) * (6 - ((item < 3) ? item : item + 1)));
            coins[coinCount].y = 10;
            // Velocities are one tenth of the distance, using integer division, so a coin arrives
            // in about 10 frames and drawFallingCoins removes it there.
            coins[coinCount].velX = (coins[coinCount].targetX - coins[coinCount].x) / 10;
            coins[coinCount].velY = (coins[coinCount].targetY - coins[coinCount].y) / 10;
            // Same frame mapping as the shop row: item 3 uses frame 4.
            coins[coinCount].frame = (item < 3) ? item : item + 1;
            coinCount++;
        }

    /**
     * Updates the horizontal and vertical camera offsets to follow the player.
     */
    final void updateCamera() {
		// Every level scrolls vertically down to mapRows; only level 1 uses a lower-row limit of
		// -1.
		switch (levelNumber)
		{
			case 1:
				lowerRowLimit = -1;
				bottomScrollLimit = mapRows;
				break;
			case 2:
				lowerRowLimit = 0;
				bottomScrollLimit = mapRows;
				break;
			case 3:
				lowerRowLimit = 0;
				bottomScrollLimit = mapRows;
				break;
			case 4:
				lowerRowLimit = 0;
				bottomScrollLimit = mapRows;
				break;
			case 5:
				lowerRowLimit = 0;
				bottomScrollLimit = mapRows;
				break;
			default:
				break;
		}

		// No camera movement while animState is 10, which both death resets set.
		if (game.player.animState == 10)
			return;

		// Horizontal scrolling
		if (maxScrollX > Math.abs(cameraX + scrollOffset)) {
			if (scrollFast) {
				// Grows scrollOffset one step per call, up to 7 tiles (140 px), while the sum is
				// still negative and animState is not 27.
				if ((Math.abs(scrollOffset) < (7 * tileSize)) && (cameraX + scrollOffset < 0) && (game.player.animState != 27)) {
					scrollOffset += scrollSpeed;
				} else if ((scrollOffset < 0) && (game.player.animState != 27)) {
					// Moves a negative scrollOffset into cameraX and the player's x without
					// changing cameraX + scrollOffset. Example: offset -20 with steps of 7 takes 3
					// passes, ending at 1 with cameraX 21 lower.
					while (scrollOffset < 0) {
						scrollOffset += scrollSpeed;
						cameraX -= scrollSpeed;
						game.player.posX -= scrollSpeed;
						if (Math.abs(scrollOffset) >= (7 * tileSize)) {
							scrollFast = false;
						}
					}
				}
			} else if (reverseScroll && (Math.abs(game.player.posX + scrollOffset) > (3 * tileSize)) && (game.player.animState != 27)) {
				// Reverse scrolling takes the offset back one step per call.
				scrollOffset -= scrollSpeed;
			}
		}
		// Within 2 rows of the top, the camera starts scrolling down. Near the bottom it starts
		// scrolling up, keeping 3 rows clear, or 6 with touch so the player stays above the pad.
		if (game.player.posY + game.gameWorld.cameraY <= 2 * rowHeight) {
			scrollUp = false;
			scrollDown = true;
		} else if (game.player.posY + game.player.walkHeight + game.gameWorld.cameraY >= game.screenHeight - (game.hasPointerSupport() ? 6 * rowHeight : 3 * rowHeight)) {
			scrollUp = true;
			scrollDown = false;
		}
		// If the player starts below the screen with the camera still at 0, the camera jumps to
		// centre it. For example, posY 400 on a 320-px screen gives cameraY -(400 - 160) = -240.
		if ((game.player.posY > game.screenHeight) && (cameraY == 0)) {
			cameraY = -(game.player.posY - (game.screenHeight / 2));
		}
		// Divides by tileSize even though rows are rowHeight tall; both are 20.
		visibleRow = (game.player.posY + cameraY) / tileSize;
		if (game.player.animState != 10) {
			if (scrollDown) {
				// Scrolls down while the player is above mid-screen (less its top offset) and the
				// lower-row limit allows it; otherwise both directions stop.
				if (visibleRow < ((game.screenHeight / 2) - game.player.topOffset) / rowHeight
						&& Math.abs(cameraY - (2 * game.player.speed)) / rowHeight > lowerRowLimit) {
					cameraY += game.player.speed;
				} else {
					scrollUp = false;
					scrollDown = false;
				}
			}

			if (scrollUp) {
				// Scrolls up while the player is below mid-screen (one row higher with touch) and
				// its feet are above bottomScrollLimit.
				if (visibleRow > ((game.screenHeight / 2) - (game.hasPointerSupport() ? rowHeight : 0)) / rowHeight
						&& ((game.player.posY + game.player.walkHeight) / rowHeight) < bottomScrollLimit) {
					cameraY -= game.player.speed;
					return;
				}
				scrollUp = false;
				scrollDown = false;
			}
		}
	}

    /**
     * Reads a comma separated level map; values above 70 mark tiles with an enemy to spawn.
     */
    private void loadMap(String fileName, int mapHeight, int mapWidth)
	{
		try {
			// The whole resource is read in one pass, sized by available(), before parsing.
			DataInputStream str = new DataInputStream(this.getClass().getResourceAsStream(fileName));
			int available = str.available();
			byte[] temp = new byte[available];

			for (int i = 0; i < available; i++) temp[i] = str.readByte();
			str.close();
			String store = "";
			int row = 0;
			int col = 0;

			// Values fill tileIds row by row, mapWidth per row. Only a comma ends a value, so a
			// final value with no trailing comma is never stored.
			for (int k = 0; k < available; k++) {
				if (temp[k] == ',') {
					int result = Integer.parseInt(store);
					// A value above 70 is an enemy tile: 75 stores tile id 5 and flags the tile
					// for drawBoard to spawn an enemy.
					if (result > 70) {
						result -= 70;
						tileFlags[row][col] = 1;
					} else {
						tileFlags[row][col] = 0;
					}

					tileIds[row][col] = result;

					store = "";
					col++;
					if (col >= mapWidth) {
						col = 0;
						row++;
					}

					// Parsing stops once mapHeight rows are filled, and any further bytes are
					// ignored.
					if (row >= mapHeight) {
						return;
					}
				} else {
					// Every byte other than a comma joins the current value, so a space or line
					// break makes parseInt throw and ends loading early.
					store = store + (char) temp[k];
				}
			}
		}
		catch (Exception ioe)
		{
			// On any failure the tiles not yet read stay 0 (empty) with no enemy flag.
			System.out.println("Error in readMap()" + ioe.getClass());
			return;
		}
		finally
		{
			// Runs on every exit path, including the early return when the map is full.
			System.gc();
		}
	}
}
