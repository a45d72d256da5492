package Elradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Each test starts the MIDlet afresh: the logo, the sound prompt, the title and the exit prompt. */
public class StartTest extends Harness {

    static boolean musicStarted() throws Exception {
        Field field = GameCanvas.class.getDeclaredField("musicStarted");
        field.setAccessible(true);
        return field.getBoolean(canvas);
    }

    /** Paints until the sound prompt (state 1) shows; returns the frames the logo took. */
    static int untilSoundPrompt() {
        int n = 0;
        while (GameCanvas.state == 0 && n < 100) {
            assertTrue(canvas.splashScreen.logo != null);
            frames(1);
            n++;
        }
        assertEquals(1, GameCanvas.state);
        return n;
    }

    @Test
    public void logoThenSoundPromptYesThenTitleThenMenuWithMusic() throws Exception {
        startMidlet();
        assertTrue(untilSoundPrompt() > 30);
        tap(30, 310);                           // YES
        assertEquals(2, GameCanvas.state);
        assertTrue(canvas.soundEnabled);
        frames(1);
        assertTrue(musicStarted());             // welcome.mid plays through the media Player
        tap(120, 160);                          // too early: the title ignores taps up to tick 50
        assertEquals(2, GameCanvas.state);
        frames(12);
        tap(120, 160);
        assertEquals(3, GameCanvas.state);      // the menu
    }

    @Test
    public void noAtTheSoundPromptLeavesMusicOff() throws Exception {
        startMidlet();
        untilSoundPrompt();
        key(-7);                                // NO, the right soft key
        assertEquals(2, GameCanvas.state);
        assertFalse(canvas.soundEnabled);
        frames(3);
        assertFalse(musicStarted());
    }

    @Test
    public void yesOnTheExitPromptSavesAndEndsTheMidlet() throws Exception {
        startMidlet();
        untilSoundPrompt();
        key(-7);
        frames(60);
        key(-5);                                // title -> menu
        key(-7);                                // menu -> main screen
        assertEquals(11, GameCanvas.state);
        tap(215, 262);                          // CLOSE
        assertEquals(6, GameCanvas.state);
        tap(200, 310);                          // No
        assertEquals(11, GameCanvas.state);
        key(-7);
        assertEquals(6, GameCanvas.state);
        canvas.gameData.coins = 1250;
        canvas.gameData.maxLevel = 2;
        tap(30, 310);                           // Yes
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        GameData saved = new GameData();
        saved.load();
        assertEquals(1250, saved.coins);
        assertEquals(2, saved.maxLevel);
    }
}
