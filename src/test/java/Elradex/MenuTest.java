/*
 * Steps the screens outside a level by setting GameCanvas.state directly with show, then pressing
 * keys and tapping as a player would. Each test checks the resulting state or fields of
 * menuScreen, selectionHandler and GameData. A tap is a press and a release at the same point, and
 * a drag between them keeps the release from acting. The selection handler's private scroll offset
 * is read by reflection, and the last test relies on StartTest's reflective read of the music
 * flag.
 */
package Elradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The screens outside a level, driven by the pointer and the keys as a player does. */
public class MenuTest extends Harness {

    /**
     * Reflection reads the private scroll field, the help text's scroll position, which the tests
     * count in lines.
     */
    static int scroll() throws Exception {
        Field field = SelectionHandler.class.getDeclaredField("scroll");
        field.setAccessible(true);
        return field.getInt(canvas.selectionHandler);
    }

    /**
     * Resets the selection to 0 and paints one frame so the new state is drawn once before the
     * test presses or taps.
     */
    static void show(int state) {
        GameCanvas.state = state;
        canvas.menuScreen.selected = 0;
        frames(1);
    }

    @Test
    public void mainScreenAndMenuButtonsLeadToTheirScreens() {
        // Each tap lands on a button of the current screen; key -7 returns from each sub-screen,
        // and a frame is painted after the return before the next tap.
        show(11);
        tap(215, 175);                          // PLAY
        assertEquals(13, GameCanvas.state);
        key(-7);
        assertEquals(11, GameCanvas.state);
        tap(215, 220);                          // MENU
        assertEquals(3, GameCanvas.state);
        frames(1);
        tap(80, 80);                            // POWER
        assertEquals(30, GameCanvas.state);
        key(-7);
        frames(1);
        tap(180, 80);                           // ABILITY
        assertEquals(31, GameCanvas.state);
        key(-7);
        frames(1);
        tap(80, 160);                           // OPTIONS
        assertEquals(5, GameCanvas.state);
        tap(200, 310);                          // BACK
        assertEquals(3, GameCanvas.state);
    }

    @Test
    public void optionsShowAboutHelpAndToggleSound() throws Exception {
        show(5);
        tap(80, 80);                            // ABOUT US
        assertEquals(9, GameCanvas.state);
        frames(1);
        tap(200, 310);                          // Back
        assertEquals(5, GameCanvas.state);
        frames(1);
        tap(180, 80);                           // HELP
        assertEquals(7, GameCanvas.state);
        frames(1);
        // Fifty key -2 presses overrun the end of the help text. scroll stops at its last value, a
        // further frame keeps that value, and one key -1 moves it back a line.
        for (int i = 0; i < 50; i++) {
            key(-2);
        }
        int last = scroll();
        assertTrue(last > 0);
        frames(1);
        assertEquals(last, scroll());           // never past the end of the text
        key(-1);
        assertEquals(last - 1, scroll());
        canvas.pointerPressed(120, 200);
        canvas.pointerDragged(120, 175);        // up by more than 20 px: on one line
        canvas.pointerReleased(120, 175);
        assertEquals(last, scroll());
        canvas.pointerPressed(120, 100);
        canvas.pointerDragged(120, 125);        // down: back one line
        canvas.pointerReleased(120, 125);
        assertEquals(last - 1, scroll());
        tap(200, 310);
        assertEquals(5, GameCanvas.state);
        // Each tap on SOUND ON / OFF toggles soundEnabled, so two taps restore the starting value.
        boolean sound = canvas.soundEnabled;
        frames(1);
        tap(80, 160);                           // SOUND ON / OFF
        assertEquals(!sound, canvas.soundEnabled);
        tap(80, 160);
        assertEquals(sound, canvas.soundEnabled);
    }

    @Test
    public void lockedWorldsDoNotStartAndOpenOnesLoad() {
        // With maxLevel 0 only the first world is open.
        canvas.gameData.maxLevel = 0;
        show(13);
        tap(180, 80);                           // ROLLY POLLY, locked
        assertEquals(13, GameCanvas.state);
        tap(80, 80);                            // JELLY WORLD
        assertEquals(16, GameCanvas.state);
        frames(1);
        tap(200, 310);                          // BACK from the loading screen
        assertEquals(13, GameCanvas.state);
    }

    @Test
    public void powerShopBuysUpToItsCapsAndReportsAShortfall() {
        // SHIELD costs 250: the first buy takes 600 to 350, the second 350 to 100, and with 100
        // left the third tap opens the shortfall panel, state 23, and buys nothing. Capped items,
        // LIFE at 50 and MAGNET at 30, take no coins.
        GameData data = canvas.gameData;
        data.coins = 600;
        data.items[0] = 0;
        data.items[3] = 50;
        show(30);
        tap(180, 80);                           // SHIELD's 250 Coins bar
        assertEquals(1, data.items[0]);
        assertEquals(350, data.coins);
        tap(180, 250);                          // LIFE, already at its cap of 50
        assertEquals(50, data.items[3]);
        assertEquals(350, data.coins);
        data.items[2] = 30;
        tap(180, 195);                          // MAGNET, at its cap of 30
        assertEquals(30, data.items[2]);
        tap(180, 80);
        assertEquals(100, data.coins);
        tap(180, 80);                           // not enough coins
        assertEquals(23, GameCanvas.state);
        assertEquals(2, data.items[0]);
        frames(1);
        tap(200, 310);                          // BACK closes the panel
        assertEquals(30, GameCanvas.state);
    }

    @Test
    public void abilityShopRaisesDurationsUpToTen() {
        // Raising shield duration from 5 to 6 costs the whole 250. HELMET DURATION is already at
        // 10 and takes nothing, and the next tap with 0 coins shows state 24, which key -7 closes.
        GameData data = canvas.gameData;
        data.coins = 250;
        data.abilityLevels[0] = 5;
        data.abilityLevels[1] = 10;
        show(31);
        tap(180, 137);                          // HELMET DURATION, full
        assertEquals(10, data.abilityLevels[1]);
        assertEquals(250, data.coins);
        tap(180, 80);                           // SHIELD DURATION
        assertEquals(6, data.abilityLevels[0]);
        assertEquals(0, data.coins);
        tap(180, 80);
        assertEquals(24, GameCanvas.state);
        key(-7);
        assertEquals(31, GameCanvas.state);
    }

    @Test
    public void gridKeysWrapWithinThePage() {
        show(13);                               // five worlds, two columns, a page of six
        // Each pair is a key code and the index it must select next, starting from 0.
        int[][] moves = {{-4, 1}, {-2, 3}, {-2, 1}, {-1, 3}, {-4, 4}, {-2, 0}, {-4, 1}, {-3, 0}, {-3, 4}, {-1, 2}, {-1, 0}, {-1, 4}};
        for (int[] move : moves) {
            key(move[0]);
            assertEquals(move[1], canvas.menuScreen.selected);
        }
    }

    @Test
    public void listWindowFollowsTheSelectionItemByItem() {
        show(30);                               // five power-ups, four shown
        // From item 0 with four shown, key -2 keeps firstIndex at 0 until the selection passes the
        // fourth item. Key -2 past the last item wraps to the top, key -1 wraps to the bottom, and
        // the window stays at 1 until the selection climbs above it.
        int[][] moves = {{-2, 0}, {-2, 0}, {-2, 0}, {-2, 1}, {-2, 0}, {-1, 1}, {-1, 1}, {-1, 1}, {-1, 1}, {-1, 0}};
        for (int[] move : moves) {
            key(move[0]);
            frames(1);
            assertEquals(move[1], canvas.menuScreen.firstIndex);
        }
        canvas.pointerPressed(180, 200);
        canvas.pointerDragged(180, 160);        // up by more than 30 px: one item down
        assertEquals(1, canvas.menuScreen.selected);
        canvas.pointerReleased(180, 160);
        assertEquals(30, GameCanvas.state);     // a drag does not buy
    }

    @Test
    public void gridTapsHitTheCellUnderThePointer() {
        canvas.gameData.maxLevel = 4;
        show(13);
        // Each triple is x, y and the cell the press must select. Column edges fall between x 119
        // and 121, and y 116, 196 and 276 lie in the first, second and third rows.
        int[][] taps = {{30, 40, 0}, {119, 116, 0}, {121, 40, 1}, {219, 196, 3}, {30, 276, 4}};
        for (int[] t : taps) {
            canvas.pointerPressed(t[0], t[1]);
            assertEquals(t[2], canvas.menuScreen.selected);
            canvas.pointerDragged(t[0], t[1]);
            canvas.dragged = true;              // keep the release from starting the world
            canvas.pointerReleased(t[0], t[1]);
        }
        canvas.menuScreen.selected = 2;
        // Taps outside the grid leave the selection as it was.
        tap(10, 100);                           // left of the grid
        tap(130, 290);                          // below it
        assertEquals(2, canvas.menuScreen.selected);
        tap(130, 200);                          // the empty sixth cell starts nothing
        assertEquals(13, GameCanvas.state);
    }

    @Test
    public void savedProgressLoadsBack() {
        // save, then load into a new GameData, must bring back the values set here; a GameData
        // that has not loaded starts with abilityLevels[0] at 5.
        GameData data = canvas.gameData;
        data.coins = 4321;
        data.maxLevel = 3;
        data.items = new int[] {1, 2, 3, 4, 5};
        data.abilityLevels = new int[] {6, 7, 8, 9};
        data.highScores = new int[] {50, 40, 30, 20, 10};
        data.save();
        GameData loaded = new GameData();
        loaded.load();
        assertEquals(4321, loaded.coins);
        assertEquals(3, loaded.maxLevel);
        assertEquals(5, loaded.items[4]);
        assertEquals(9, loaded.abilityLevels[3]);
        assertEquals(10, loaded.highScores[4]);
        GameData fresh = new GameData();
        assertEquals(5, fresh.abilityLevels[0]);
    }

    @Test
    public void hidingStopsTheLoopAndTheMusicAndShowingResumesThem() throws Exception {
        // Music starts only with sound on. hideNotify stops both the music and the canvas's own
        // loop, seen as blinkTick not moving over 300 ms, and showNotify must restart them within
        // about 3 s of polling.
        canvas.soundEnabled = true;
        show(11);
        assertTrue(StartTest.musicStarted());
        canvas.hideNotify();
        assertFalse(StartTest.musicStarted());
        int frame = canvas.menuScreen.blinkTick;
        Thread.sleep(300);
        assertEquals(frame, canvas.menuScreen.blinkTick);
        canvas.showNotify();                    // the canvas's own loop draws and plays again
        for (int i = 0; i < 300 && !StartTest.musicStarted(); i++) {
            Thread.sleep(10);
        }
        assertTrue(StartTest.musicStarted());
        assertTrue(canvas.menuScreen.blinkTick > frame);
        // Hiding again and turning sound off leave the shared canvas stepped only by hand for
        // later tests.
        canvas.hideNotify();
        canvas.soundEnabled = false;
        Thread.sleep(1000);                     // a frame in flight may still start the music
    }
}
