/*
 * Drives the levels through the shared headless canvas from Harness. Each test reaches play with
 * playWorld, places the view with viewAt and the frog with frogAt, steps frames, then reads
 * GameLevel, GameData and sprite fields directly. One helper finds a spawned coin by its map
 * position, and another finds a level object by its record id by scrolling the view so that one
 * painted frame brings the object into play. The canvas and its GameData are static and shared, so
 * several tests reset the values they depend on (maxLevel, coinsCollected, startLives, items)
 * rather than assume a fresh game.
 */
package Elradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** A level as a player meets it: its map, objects, coins, power-ups and dialogs. */
public class LevelTest extends Harness {

    /** The coin spawned at map (x, y), or null. */
    static Enemy coinAt(int x, int y) {
        // Scans every enemy of the current level and skips hidden ones, so a coin that has already
        // been picked up is not found and null comes back for it.
        for (Enemy coin : canvas.gameWorld.enemies) {
            if (!coin.hidden && coin.x == x && coin.y == y) {
                return coin;
            }
        }
        return null;
    }

    /** The object of record id, once drawBoard has brought it into play. */
    static Sprite objectOf(int id) {
        // The record's first entry is matched against sprite.type and its second against
        // sprite.startX, and the view is moved to 100 px left of that x so that one frame brings
        // the object into play.
        int[] record = canvas.sprites.getRecord(id);
        viewAt(record[1] - 100);
        frames(1);
        // The match uses the starting x, not the current x, so an object that has already moved is
        // still found; null means no sprite of that type started there.
        for (Sprite sprite : canvas.gameWorld.sprites) {
            if (sprite.type == record[0] && sprite.startX == record[1]) {
                return sprite;
            }
        }
        return null;
    }

    /** Walks the frog of world 1 right from map x 150, over the first three coins. */
    static void walkOverTheFirstThreeCoins() {
        // Placing the view at map x 100 and painting one frame first spawns the coins near x 150
        // before the frog is set down; key -4 and 25 frames then carry it across them, which
        // callers expect to yield exactly three coins.
        viewAt(100);
        frames(1);
        frogAt(150, 176);
        key(-4);
        frames(25);
    }

    @Test
    public void worldOneLoadsThroughTheLoadingScreen() {
        // Steps the level select by hand rather than through playWorld so the state can be checked
        // between the loading frames and the first frame of play; maxLevel 0 leaves only world 1
        // open.
        canvas.gameData.maxLevel = 0;
        GameCanvas.state = 13;
        frames(1);
        canvas.menuScreen.selected = 0;
        key(-5);
        frames(5);                              // LOADING: one frog sheet a frame
        assertEquals(16, GameCanvas.state);
        // The sixth frame after the selection moves from state 16 into play, state 15.
        frames(1);
        GameLevel level = canvas.gameWorld;
        assertEquals(15, GameCanvas.state);
        assertEquals(10, level.screenState);
        assertEquals(1, level.levelNumber);
        assertEquals(3, level.startLives);
        // coinAt only sees coins that have already spawned, so one more frame runs before the
        // check.
        frames(1);
        assertNotNull(coinAt(180, 180));        // "75," in Level1.txt: tile 5 with a coin
        assertEquals(5, level.tileIds[9][9]);
        assertEquals(108, level.buttonSize);    // the touch pad
    }

    @Test
    public void eachWorldHasItsMapAndMovingObjects() {
        // Per world: tile rows, tile columns and the type of object record 0, checked in order
        // against tileIds.length, tileIds[0].length and first.type.
        int[][] worlds = {{11, 171, 17}, {22, 234, 18}, {31, 271, 1}, {45, 330, 20}, {41, 550, 14}};
        for (int w = 1; w <= 5; w++) {
            GameLevel level = playWorld(w);
            assertEquals(w, level.levelNumber);
            assertEquals(worlds[w - 1][0], level.tileIds.length);
            assertEquals(worlds[w - 1][1], level.tileIds[0].length);
            // In every world, row 10 of the last column must hold tile 1.
            assertEquals(1, level.tileIds[10][level.tileIds[0].length - 1]);
            Sprite first = objectOf(0);
            assertEquals(worlds[w - 1][2], first.type);
            assertTrue(first.width > 0);
            // The object's x must differ three frames later, which shows that record 0 moves in
            // each world.
            int x = first.x;
            frames(3);
            assertTrue(first.x != x);
            // Every coin's animation frame must lie from 0 to 7.
            for (Enemy coin : level.enemies) {
                assertTrue(coin.frame >= 0 && coin.frame < 8);
            }
        }
    }

    @Test
    public void theViewFollowsTheFrogDownAGap() {
        GameLevel level = playWorld(2);
        viewAt(400);
        frogAt(470, 176);                       // over the gap at columns 23 to 25
        // After 25 frames of falling, the frog must be below y 300 and cameraY must have dropped
        // by more than 40, so the view tracked it downward.
        int cameraY = level.cameraY;
        frames(25);
        assertTrue(canvas.player.posY > 300);
        assertTrue(level.cameraY < cameraY - 40);
    }

    @Test
    public void coinsCountOneOrTwoWithTheDoublerAndEvery400GivesALife() {
        GameLevel level = playWorld(1);
        // Zeroed so the counts below are absolute: three plain coins first, then 9 = 3 + 6 after
        // the doubler run, where three coins count two each.
        level.coinsCollected = 0;
        walkOverTheFirstThreeCoins();
        assertEquals(3, level.coinsCollected);
        // A burst must exist in slot 2 after the three pickups.
        assertNotNull(level.bursts[2]);
        level.doublerOn = true;                 // the coin doubler
        viewAt(600);
        frames(1);
        frogAt(650, 176);
        key(-4);
        frames(25);
        assertEquals(9, level.coinsCollected);
        level.doublerOn = false;
        // Starting one below 400 makes the first coin of this run cross 400. The range 400 to 402
        // allows for however many coins the 10 frames reach, and the crossing must add one to
        // startLives and one to items[3].
        level.coinsCollected = 399;
        int lives = level.startLives;
        int items = canvas.gameData.items[3];
        viewAt(1100);
        frames(1);
        frogAt(1150, 176);
        key(-4);
        frames(10);
        assertTrue(level.coinsCollected >= 400 && level.coinsCollected < 403);
        assertEquals(lives + 1, level.startLives);
        assertEquals(items + 1, canvas.gameData.items[3]);
        assertTrue(level.oneUpShown);           // the rising "OneUP"
    }

    @Test
    public void theMagnetPullsNearCoinsIn() {
        GameLevel level = playWorld(1);
        viewAt(100);
        frames(1);
        frogAt(110, 176);
        // The frog is at 110 and the coin at 200: without the magnet the coin stays put, and with
        // magnetOn one frame moves it 15 px toward the frog, to 185.
        Enemy coin = coinAt(200, 180);
        frames(1);
        assertEquals(200, coin.x);
        level.magnetOn = true;
        frames(1);
        assertEquals(185, coin.x);
        frames(6);
        assertTrue(coin.hidden);                // pulled in and picked up
    }

    @Test
    public void lotusCarriesBlocksStunEnemiesKillAndTheHandCatchesFlies() {
        GameLevel level = playWorld(3);
        Sprite lotus = objectOf(0);
        frogAt(lotus.x + 10, 176);              // over the gap, on the lotus
        frames(2);
        // posX less cameraX is the frog's map x, and less lotus.x it is the frog's offset on the
        // lotus. That offset must stay within 4 px, and posY at 176, for 40 frames.
        int onLotus = canvas.player.posX - level.cameraX - lotus.x;
        for (int i = 0; i < 40; i++) {          // it turns at the ends; the frog follows a frame later
            frames(1);
            assertTrue(Math.abs(onLotus - (canvas.player.posX - level.cameraX - lotus.x)) <= 4);
            assertEquals(176, canvas.player.posY);
        }

        level = playWorld(1);
        // Key 53 shoots the tongue at the fly 60 px ahead; the loop waits up to 30 frames for
        // boostOn, then checks that the frog flies and that the fly no longer collides at its own
        // spot.
        Sprite fly = objectOf(1);
        frogAt(fly.startX - 60, 176);
        key(53);                                // the tongue
        for (int i = 0; i < 30 && !level.boostOn; i++) {
            frames(1);
        }
        assertTrue(level.boostOn);
        assertTrue(canvas.player.flying);
        assertFalse(fly.collides(fly.x, fly.y, 10, 10, 0));
        frames(100);                            // fly grab duration 5: 100 frames
        assertFalse(level.boostOn);
        assertFalse(canvas.player.flying);

        Sprite block = objectOf(3);
        // Placing the frog 10 px below the block's top stuns it (animState 12, stunTimer 20).
        // Walking right from 60 px to the block's left, its map x is still unchanged two frames
        // later.
        frogAt(block.x, block.y + 10);
        frames(1);
        assertEquals(12, canvas.player.animState);
        assertEquals(20, canvas.player.stunTimer);
        frogAt(block.x - 60, 176);
        key(-4);
        frames(2);
        assertEquals(block.x - 60, canvas.player.posX - level.cameraX);
        frames(20);                             // the stun wears off

        // Standing on record 0, the jelly, without a shield costs one life, sets animState 10 and
        // opens a popup.
        Sprite jelly = objectOf(0);
        int lives = level.startLives;
        frogAt(jelly.x, 176);
        frames(1);
        assertEquals(10, canvas.player.animState);
        assertEquals(lives - 1, level.startLives);
        assertNotNull(level.popup);
    }

    @Test
    public void pausedItemsAreSpentAndLastTheirAbilityLevelTheShieldAgainstEnemies() throws Exception {
        GameLevel level = playWorld(1);
        viewAt(0);
        frogAt(60, 176);
        canvas.gameData.items[0] = 5;
        // Ability level 7 sets the shield's length to 7 x 20 = 140 frames, which the frame counts
        // after the resume straddle.
        canvas.gameData.abilityLevels[0] = 7;
        tap(230, 300);                          // the pause button
        assertEquals(32, level.screenState);
        frames(1);
        key(-4);                                // from resume to the item shop
        key(-5);
        for (int i = 0; i < 5; i++) {
            key(-5);                            // shields, faster than their coins fly
        }
        assertEquals(0, canvas.gameData.items[0]);
        // The items drop to 0 at once, while coinCount is 4 here and falls to 0 only after 12
        // frames.
        assertEquals(4, level.coinCount);
        frames(12);
        assertEquals(0, level.coinCount);       // the coin has flown to its slot
        key(-7);                                // resume
        assertEquals(10, level.screenState);
        assertTrue(level.shieldOn);
        // hudIconOff is private, so it is read by reflection; the same array is read on
        // consecutive frames, and entry 5 must flip while the shield is on.
        Field field = GameLevel.class.getDeclaredField("hudIconOff");
        field.setAccessible(true);
        boolean[] hudIconOff = (boolean[]) field.get(level);
        frames(1);
        boolean blink = hudIconOff[5];
        frames(1);
        assertTrue(blink != hudIconOff[5]);
        Sprite jelly = objectOf(0);
        int lives = level.startLives;
        frogAt(jelly.x, 176);
        frames(1);
        assertEquals(12, canvas.player.animState);  // the shield carries it through
        assertEquals(lives, level.startLives);
        frames(135);
        assertTrue(level.shieldOn);
        frames(1);                              // 7 x 20 frames
        assertFalse(level.shieldOn);
        // Once the shield is off, the same jelly costs a life.
        frogAt(jelly.x, 176);
        frames(1);
        assertEquals(lives - 1, level.startLives);
    }

    @Test
    public void deathsAndTheNextLevelBankEachCoinOnce() {
        canvas.gameData.maxLevel = 0;
        canvas.gameWorld.levelStarted = false;  // as the pause menu's level select leaves it
        GameLevel level = playWorld(1);
        // Three lives cover the two deaths below without a game over.
        level.startLives = 3;
        int coins = canvas.gameData.coins;
        walkOverTheFirstThreeCoins();
        assertEquals(3, level.coinsCollected);
        // After each fall into the gap GameData.coins must equal coins + 3, so the three coins are
        // banked on the first death and not again on the second.
        for (int death = 0; death < 2; death++) {
            viewAt(400);
            frogAt(470, 176);                   // into the gap
            frames(40);
            assertEquals(coins + 3, canvas.gameData.coins);
        }
        // The view shows the map's last screen and the frog stands 40 px before its end; walking
        // right for 5 frames finishes the level.
        viewAt(level.mapPixelWidth - 240);
        frogAt(level.mapPixelWidth - 40, 176);
        key(-4);
        frames(5);
        tap(158, 210);                          // next level
        // Tapping next level banks the level's coins. After six loading frames the same GameLevel
        // holds level 2 with coinsCollected reset to 0.
        assertEquals(coins + level.coinsCollected, canvas.gameData.coins);
        frames(6);
        assertEquals(2, level.levelNumber);
        assertEquals(0, level.coinsCollected);
    }

    @Test
    public void gameOverAndLevelCompleteButtons() {
        GameLevel level = playWorld(1);
        level.startLives = 1;
        viewAt(400);
        frogAt(470, 176);                       // into the gap
        frames(40);
        // With one life, the fall ends at screenState 12; there, 190,210 opens the power shop
        // (state 30) and 50,210 the main screen (state 11).
        assertEquals(12, level.screenState);
        tap(190, 210);                          // get more lives
        assertEquals(30, GameCanvas.state);

        level = playWorld(1);
        level.startLives = 1;
        viewAt(400);
        frogAt(470, 176);
        frames(40);
        tap(50, 210);                           // level select
        assertEquals(11, GameCanvas.state);

        // Reset to 0 so that the next-level tap must raise maxLevel to 1.
        canvas.gameData.maxLevel = 0;
        level = playWorld(1);
        viewAt(level.mapPixelWidth - 240);
        frogAt(level.mapPixelWidth - 40, 176);
        key(-4);
        frames(5);
        assertEquals(17, level.screenState);
        tap(158, 210);                          // next level
        assertEquals(16, GameCanvas.state);
        assertEquals(1, canvas.gameData.maxLevel);
        frames(6);
        assertEquals(2, level.levelNumber);

        // World 5 has no next level: the tap leaves screenState 17, two key -4 presses leave
        // menuSelection at 0, and key -7 returns to the level select, state 13.
        level = playWorld(5);
        viewAt(level.mapPixelWidth - 240);
        frogAt(level.mapPixelWidth - 40, 176);
        key(-4);
        frames(5);
        assertEquals(17, level.screenState);    // CONGRATULATIONS: no next level
        tap(158, 210);
        assertEquals(17, level.screenState);
        key(-4);
        key(-4);
        assertEquals(0, level.menuSelection);
        key(-7);
        assertEquals(13, GameCanvas.state);
    }
}
