package Elradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The frog in world 1, moved by the keys and the touch pad as a player moves it. */
public class FrogTest extends Harness {

    static int mapX() {
        return canvas.player.posX - canvas.gameWorld.cameraX;
    }

    @Test
    public void walksFacingItsWayTheViewFollowsAndWallsStopIt() {
        GameLevel level = playWorld(1);
        frames(30);                             // it drops onto the ground
        Player2 frog = canvas.player;
        assertEquals(176, frog.posY);
        tap(90, 300);                           // the pad's lower right cell
        frames(10);
        assertEquals(40, mapX());
        assertEquals(4, frog.direction);
        frames(30);
        assertTrue(level.scrollOffset < 0);     // the view has moved on
        assertTrue(frog.posX + level.scrollOffset <= 67);
        frames(60);
        assertEquals(340 - frog.width, mapX()); // the step at column 17
        key(52);                                // 4: walk left
        frames(5);
        assertEquals(340 - frog.width - 20, mapX());
        assertEquals(3, frog.direction);
        key(56);                                // 8: stop
        frames(5);
        assertEquals(340 - frog.width - 20, mapX());
    }

    @Test
    public void jumpsStartOnlyFromTheGroundAndLandOnTiles() {
        playWorld(1);
        viewAt(200);
        Player2 frog = frogAt(240, 176);
        frames(1);
        key(50);                                // 2: jump up
        frames(3);
        assertTrue(frog.posY < 160);
        assertEquals(0, frog.keyAction);
        int speedY = frog.speedY;
        key(50);                                // not in the air
        frames(1);
        assertEquals(speedY + 1, frog.speedY);
        frames(30);
        tap(120, 150);                          // away from the pad
        canvas.pointerPressed(10, 260);
        canvas.pointerDragged(50, 300);         // over the pad, let go beside it
        canvas.pointerReleased(120, 300);
        frames(3);
        assertEquals(176, frog.posY);
        assertEquals(240, mapX());
        key(51);                                // 3: up to the right, onto the step
        frames(30);
        assertEquals(156, frog.posY);
        assertEquals(10, frog.keyAction);
        int x = mapX();
        frames(5);
        assertEquals(x, mapX());                // a jump ends where it lands
        tap(10, 260);                           // the pad's top left cell: up to the left
        frames(30);
        assertEquals(176, frog.posY);
        assertTrue(mapX() < 320);
    }

    @Test
    public void theTongueShootsOutTheWayItFacesAndComesBack() {
        playWorld(1);
        viewAt(0);
        Player2 frog = frogAt(60, 176);
        tap(160, 300);                          // the button beside the pad
        assertTrue(frog.grabbing);
        frames(14);
        assertEquals(84, frog.grabOffset);
        frames(15);
        assertFalse(frog.grabbing);
        assertEquals(0, frog.grabTimer);
    }

    @Test
    public void aFlyBoostLetsItJumpInTheAirSixTimes() {
        GameLevel level = playWorld(1);
        viewAt(0);
        Player2 frog = frogAt(60, 176);
        frames(1);
        level.boostOn = true;
        frog.flying = true;
        level.keyTimers[3] = 0;
        key(50);
        for (int i = 1; i <= 6; i++) {
            frames(2);
            assertEquals(10, frog.keyAction);
            int y = frog.posY;
            key(50);
            frames(1);
            assertEquals(i, frog.airJumps);
            assertTrue(frog.posY < y);
        }
        frames(2);
        assertEquals(0, frog.keyAction);
    }

    @Test
    public void hazardsFromAboveKillUnlessTheHelmetRunsAndItComesBackUntilNoLivesAreLeft() {
        GameLevel level = playWorld(1);
        viewAt(700);
        Player2 frog = frogAt(770, 120);        // above the spike at column 39
        int lives = level.startLives;
        frames(15);
        assertEquals(10, frog.animState);
        assertEquals(lives - 1, level.startLives);
        assertNotNull(level.popup);
        frames(20);
        assertEquals(12, frog.animState);       // back in view, standing
        assertTrue(frog.posX + level.scrollOffset >= 0 && frog.posX + level.scrollOffset < 240);
        frames(10);
        assertEquals(10, frog.keyAction);

        level.fireOn = true;                    // the helmet
        level.keyTimers[1] = 0;
        frogAt(770, 120);
        frames(15);
        assertEquals(12, frog.animState);
        assertEquals(176, frog.posY);
        level.fireOn = false;

        level.startLives = 1;
        frogAt(470, 176);                       // over the gap at columns 23 to 25
        frames(10);
        assertEquals(10, frog.animState);       // fell off the map
        assertEquals(0, level.startLives);
        frames(20);
        assertEquals(12, level.screenState);    // GAME OVER
    }

    @Test
    public void aRestartBeginsStanding() {
        GameLevel level = playWorld(1);
        frames(30);
        key(54);                                // 6: walk right
        frames(5);
        tap(230, 300);                          // pause
        key(-3);                                // from resume to restart
        key(-5);
        assertEquals(10, level.screenState);
        frames(30);
        int x = mapX();
        frames(10);
        assertEquals(x, mapX());
    }

    @Test
    public void backFromADeathItBlinksAndNoObjectKillsIt() {
        GameLevel level = playWorld(5);
        viewAt(440);
        Player2 frog = frogAt(500, 176);
        level.startLives = 3;
        key(54);                                // into the first piranha
        for (int i = 0; i < 30 && frog.animState == 12; i++) {
            frames(1);
        }
        assertEquals(2, level.startLives);
        frames(20);                             // back beside it
        assertTrue(frog.invulnerable);
        for (int i = 0; i < 19; i++) {          // the blink
            frames(1);
            assertEquals(12, frog.animState);
        }
        assertEquals(2, level.startLives);
        frames(1);                              // it ends
        assertFalse(frog.invulnerable);
    }

    @Test
    public void reachingTheEndOfTheMapCompletesTheLevel() {
        GameLevel level = playWorld(1);
        viewAt(level.mapPixelWidth - 240);
        frogAt(level.mapPixelWidth - 60, 176);
        key(54);
        frames(8);
        assertEquals(10, level.screenState);
        frames(2);
        assertEquals(17, level.screenState);    // LEVEL COMPLETE
    }
}
