/*
 * Runs an MIDP game screen: run reposts itself with Display.callSerially and calls repaint once
 * more than 75 ms have passed and the canvas is not paused, and paint then draws whatever the
 * static state selects, from the splash and sound prompt through menus and loading to the game
 * loop of state 15, which also moves sprites, checks collisions and counts coins before drawing.
 * Keys pass through KeyMapper and are routed by state to SelectionHandler, SelectScreen or
 * GameLevel, and pointer events become those same key codes or GameLevel.handlePointer calls. A
 * press records coordinates and marks an item, a drag can set dragged, and a release activates the
 * item only while dragged is still false, then clears it. Shared images sit in the images array,
 * filled by loadImages and partly freed by releaseImages, and music is one MMAPI Player that paint
 * starts and stopMusic or hideNotify tears down.
 */
package Elradex;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    Midlet midlet;
    public Display display;
    Thread thread;
    /**
     * The single music player. playMusic replaces it, and stopMusic stops, deallocates, closes and
     * nulls it; its start in playMusic is guarded by musicStarted.
     */
    private Player musicPlayer;
    private Command backCommand;
    SplashScreen splashScreen;

    GameData gameData;
    public SelectScreen menuScreen;
    SelectionHandler selectionHandler;
    GameLevel gameWorld;
    Sprites sprites;
    Player2 player;
    /**
     * Shared images in fixed slots. releaseImages leaves slots 3, 4 and 14 alone, and loadImages
     * loads those three only while they are null, so they are read from resources once; the menu
     * paint calls loadImages again when slot 5 is null.
     */
    Image[] images = new Image[17];
    /**
     * Filled lazily on the first paint in state 9 and cleared again by releaseImages.
     */
    private Image aboutImage;
    /**
     * lastTime is the time of the latest run call and lastRepaintTime that of the latest repaint
     * request; their difference throttles repaints in run.
     */
    private long lastTime;
    private long lastRepaintTime;
    /**
     * Static, so every GameCanvas shares it; setState copies the old value into previousState
     * before overwriting it.
     */
    public static int state;
    public static int previousState;
    /**
     * Minimum gap in milliseconds between repaints requested by run.
     */
    private int frameInterval;
    /**
     * Half the difference between the screen height and 320. For a 400 px tall screen this is 40,
     * for a 240 px one it is -40.
     */
    public int screenOffsetX;
    public int screenHeight;
    public int screenWidth;
    public int fontHeight;
    /**
     * Advanced by the width of gameWorld.images[4] each time state 16 finishes loading, unless it
     * already equals menuScreen.widthLimit.
     */
    public int menuIndex = 0;
    public int extraHeight;
    private int designHeight;
    int designWidth;
    int maxScrollY;
    /**
     * Vertical anchor for swipes in states 7 and 9; it moves to the current y after each step, so
     * one long swipe can produce several steps.
     */
    private int dragStartY;
    /**
     * True while a started player is playing; it keeps playMusic from building a second player and
     * is cleared by stopMusic, which lets paint start music again later.
     */
    private boolean musicStarted;
    /**
     * Read by playMusic and stopMusic, which do nothing while it is false, and by the options menu
     * to pick the SOUND ON or SOUND OFF label.
     */
    boolean soundEnabled;
    /**
     * Starts as the result of hasPointerSupport and becomes true on any press; on the splash it
     * chooses the tap prompt over the SELECT soft key.
     */
    boolean touchActive;
    /**
     * Set when a press or drag lands on an item and cleared at the start of every release. The
     * menu paint also sets it every frame when the device has no pointer support.
     */
    boolean pointerHeld;
    /**
     * Set by hideNotify and cleared by showNotify; while true, run keeps rescheduling itself but
     * requests no repaint.
     */
    boolean paused;
    /**
     * Marks a gesture whose movement passed a state's threshold. Release handlers then skip
     * activation, and pointerReleased clears it at its end on every path.
     */
    boolean dragged;
    /**
     * Last drag anchor, reset on press and whenever a drag step moves past its threshold.
     */
    private int dragX;
    private int dragY;
    /**
     * Position of the most recent press, kept unchanged through the drag so a release in state 15
     * can hand both the start and end points to handlePointer.
     */
    private int pressX;
    private int pressY;

    /**
     * loadingTick steps the animated loading text in drawLoading; loadingFrame counts 0 to 3
     * there.
     */
    private int loadingTick;
    private int loadingFrame;

    /**
     * Builds the canvas and all game objects against it. The screen size and the derived layout
     * fields are set before the helpers are constructed, and touch devices get a Back command that
     * commandAction turns into key -7.
     */
    GameCanvas(Midlet mid) {
        midlet = mid;
        display = Display.getDisplay(midlet);
        lastTime = System.currentTimeMillis();
        lastRepaintTime = lastTime;
        frameInterval = 75;
        // setState stores the previous static state; the later setState(0) and the direct
        // assignment to previousState leave both fields at 0.
        setState(0);

        // Switched on before the width and height are read below, so those sizes reflect
        // full-screen mode where the device applies it at once.
        setFullScreenMode(true);

        // Initialize state variables and dimension
        touchActive = false;
        paused = false;
        setState(0);
        previousState = 0;
        screenHeight = getHeight();
        screenWidth = getWidth();
        designHeight = 320;
        designWidth = 240;
        maxScrollY = 400;
        fontHeight = 12;
        // With the 320 design height and a 240 px tall screen this is 80. Menu hit tests subtract
        // half of it from the menu's top.
        extraHeight = designHeight - screenHeight;
        // If a resource fails to load, loadImages stops there and leaves the remaining slots null.
        loadImages();
        new Hud(this);
        player = new Player2(this);
        gameWorld = new GameLevel(this);
        sprites = new Sprites(this);
        splashScreen = new SplashScreen(this);
        menuScreen = new SelectScreen(this);
        selectionHandler = new SelectionHandler(this);
        gameData = new GameData();
        // Called after GameData is built and before the text renderer is set up.
        gameData.load();

        TextRenderer.init();

        // Calculate screen offset for alignment
        screenOffsetX = screenHeight - 320;
        screenOffsetX /= 2;

        // Only devices reporting both press and motion events get the Back command; command type 2
        // is Command.BACK with priority 1.
        touchActive = hasPointerSupport();
        if (touchActive) {
            backCommand = new Command("Back", 2, 1);
            addCommand(backCommand);
            setCommandListener(this);
        }
    }

    /**
     * Draws images[3] centred on the screen, so slot 3 must be loaded before any screen that uses
     * it is painted.
     */
    private void drawSplashBackground(Graphics g) {
        g.drawImage(images[3], (screenWidth - images[3].getWidth()) / 2, (screenHeight - images[3].getHeight()) / 2, 0);
    }

    /**
     * Draws the splash background, a centred 120 by 50 yellow box with a black outline inset by
     * one pixel, the question centred in it, and YES and NO soft keys.
     */
    final void drawSoundPrompt(Graphics g) {
        drawSplashBackground(g);

        // Draw sound enable box
        g.setColor(255, 255, 0);
        g.fillRect((screenWidth - 120) / 2, (screenHeight - 50) / 2, 120, 50);

        g.setColor(0, 0, 0);
        g.drawRect((screenWidth - 120) / 2 + 1, (screenHeight - 50) / 2 + 1, 117, 47);

        String promptText = "Enable Sound ?";
        // The text top sits (50 - fontHeight) / 2 below the box top; with fontHeight 12 that is 19
        // px down.
        TextRenderer.drawText(g, promptText, (screenWidth - TextRenderer.getStringWidth(promptText, fontHeight)) / 2, (screenHeight - 50) / 2 + (50 - fontHeight) / 2, 0, fontHeight, 5);

        drawSoftKeys(g, "YES", "NO");
    }

    /**
     * Loads the UI images from the jar into their slots. An IOException skips every slot after the
     * one that failed and is otherwise ignored.
     */
    final void loadImages() {
        try {
            images[5] = Image.createImage("/splashScreen.jpg");
            if (images[3] == null) {
                images[3] = Image.createImage("/menuback1.jpg");
            }
            images[13] = Image.createImage("/splah_name.png");
            images[0] = Image.createImage("/levelselect.png");
            images[1] = Image.createImage("/lock.png");
            if (images[4] == null) {
                images[4] = Image.createImage("/button.png");
            }
            images[2] = Image.createImage("/menu_option.png");
            images[9] = Image.createImage("/play0.png");
            images[10] = Image.createImage("/bt0.png");
            images[11] = Image.createImage("/menu0.png");
            images[12] = Image.createImage("/close0.png");
            if (images[14] == null) {
                images[14] = Image.createImage("/powers.png");
            }
            images[15] = Image.createImage("/ability_box.png");
            images[8] = Image.createImage("/font_240x320.png");
            images[16] = Image.createImage("/sound_off.png");
        } catch (IOException ex) {
        }
    }

    /**
     * Records the press for later drag and release handling and, by state, only marks which item
     * is under the finger; activation waits for pointerReleased, except in state 15 where the
     * press goes straight to the game.
     */
    public final void pointerPressed(int x, int y) {
        int itemIdx;
        touchActive = true;
        dragX = x;
        dragY = y;
        dragStartY = y;
        pressX = x;
        pressY = y;

        switch (state) {
            // Handle menu item selection via pointer
            case 5:
            case 3:
            case 13:
                // The grid's hit area starts 20 px left of the first column and half of
                // extraHeight plus 8 px above startY. Example: startY 100 and extraHeight 80 give
                // a top of 52.
                int menuX = (menuScreen.firstColumnX - 20);
                int menuY = (menuScreen.startY - extraHeight / 2 - 8);

                // Grid hit test. The row count is pageSize/columns rounded up, and the index is
                // row * columns + column. For example, 3 items in 2 columns give 2 rows; a touch
                // 70 px down with rowSpacing 40 is row 1, so the index is 2 plus the column.
                if (y > menuY && y < menuY + (menuScreen.pageSize / menuScreen.columns + (menuScreen.pageSize % menuScreen.columns == 0 ? 0 : 1)) * menuScreen.rowSpacing
                        && x > menuX && x < menuX + menuScreen.columns * menuScreen.columnSpacing) {

                    // Integer division picks the row before multiplying by columns, so with
                    // rowSpacing 40 any y from 40 to 79 px below the top is row 1.
                    itemIdx = (y - menuY) / menuScreen.rowSpacing * menuScreen.columns;
                    // Adds the column only when it falls inside the column count, which the width
                    // test above already ensures.
                    if ((x - menuX) / menuScreen.columnSpacing < menuScreen.columns) {
                        itemIdx += (x - menuX) / menuScreen.columnSpacing;
                    }
                    // Here the index plus firstIndex must stay below pageSize. Dragging and
                    // releasing instead cap it at 5 for state 13 and 6 otherwise.
                    if (itemIdx >= 0 && itemIdx < menuScreen.pageSize && itemIdx + menuScreen.firstIndex < menuScreen.pageSize) {
                        pointerHeld = true;
                        menuScreen.selected = itemIdx + menuScreen.firstIndex;
                    }
                }
                return;
            // Handle option selection via pointer
            case 11:

                // With designWidth 240 and an images[9] 100 px wide, the first button starts at x
                // 190 and is 50 px wide. The second and third buttons are stacked directly below
                // it, each as tall as images[10].
                int btnX = designWidth - images[9].getWidth() / 2;
                // The button block is centred 8 px above the middle of the screen.
                int btnY = screenHeight / 2 - 8;
                int btnWidth = images[9].getWidth() / 2;
                int btnHeight = images[9].getHeight();

                if (x >= btnX && x <= btnX + btnWidth && y >= btnY && y <= btnY + btnHeight) {
                    pointerHeld = true;
                    menuScreen.selected = 0;
                    return;
                }

                // The lower two buttons share a horizontal band that starts half of images[10]'s
                // width left of the first button's centre and ends at its right edge. Example:
                // btnX 190, btnWidth 50 and images[10] 40 wide give 195 to 240.
                if (x >= btnX + btnWidth / 2 - images[10].getWidth() / 2 && x <= btnX + btnWidth) {
                    if (y >= btnY + btnHeight && y <= btnY + btnHeight + images[10].getHeight()) {
                        pointerHeld = true;
                        menuScreen.selected = 1;
                        return;
                    }

                    if (y >= btnY + btnHeight + images[10].getHeight() && y <= btnY + btnHeight + 2 * images[10].getHeight()) {
                        pointerHeld = true;
                        menuScreen.selected = 2;
                        return;
                    }
                }
                break;
            // Handle game screen interaction
            case 15:
                // The 45 by 50 px corner at the bottom right only sets the game's touch cell here,
                // from buttonSize (30 gives 47 and 10); its action, key -7, comes on release. Any
                // other point goes to handlePointer as a press, mode 1, with start and current
                // point equal.
                if (x >= screenWidth - 45 && x <= screenWidth && y >= screenHeight - 50 && y <= screenHeight) {
                    gameWorld.touchCellX = 2 * gameWorld.buttonSize - 13;
                    gameWorld.touchCellY = gameWorld.buttonSize / 3;
                    return;
                }
                
                // Handle pointer input for game controls
                gameWorld.handlePointer(x, y, x, y, 1);
                break;


            case 31:
            case 20:
            case 30:
                // Scrolling lists: the hit column starts 85 px right of marginLeft and is 165 px
                // wide, rows start 10 px below marginTop plus listOffset, and the last 15 px of
                // the list height are excluded.
                int itemHeight1 = menuScreen.rowHeight;
                int menuY1 = menuScreen.marginTop + menuScreen.listOffset + 10;
                int menuX1 = menuScreen.marginLeft + 85;
                // The row index is assigned inside the condition; dragged is normally false here
                // because every release clears it.
                if (x >= menuX1 && x <= menuX1 + 90 + 75 && y >= menuY1 && y <= menuY1 + itemHeight1 * menuScreen.pageSize - 15
                        && (itemIdx = (y - menuY1) / itemHeight1) >= 0 && itemIdx < menuScreen.pageSize && !dragged) {
                    pointerHeld = true;
                    menuScreen.selected = itemIdx + menuScreen.firstIndex;
                    return;
                }
                break;
            case 26:
                // State 26 uses a 200 px wide column flush with marginLeft and no 10 px top
                // offset, and the full list height.
                int rowY = menuScreen.marginTop + menuScreen.listOffset;
                int rowX = menuScreen.marginLeft;
                int rowIdx;
                if (x >= rowX && x <= rowX + 200 && y > rowY && y < rowY + menuScreen.rowHeight * menuScreen.pageSize
                        && (rowIdx = (y - rowY) / menuScreen.rowHeight) >= 0 && rowIdx < menuScreen.pageSize && !dragged) {
                    pointerHeld = true;
                    menuScreen.selected = rowIdx + menuScreen.firstIndex;
                }
                break;
        }
    }

    /**
     * Tracks movement while a finger is down. Depending on state it updates the highlighted item,
     * turns vertical swipes into step keys, or passes the motion to the game, setting dragged once
     * the movement is large enough to cancel activation on release.
     */
    public final void pointerDragged(int x, int y) {
        int itemIdx = 0;

        switch (state) {
            // Handle menu drag selection
            case 5:
            case 3:
            case 13:
                // Same grid geometry as pointerPressed, so press, drag and release agree on which
                // item a point maps to.
                int topY = menuScreen.startY - extraHeight / 2 - 8;
                int leftX = menuScreen.firstColumnX - 20;
                if (y > topY && y < topY + (menuScreen.pageSize / menuScreen.columns
                        + (menuScreen.pageSize % menuScreen.columns == 0 ? 0 : 1)) * menuScreen.rowSpacing
                        && x > leftX && x < leftX + menuScreen.columns * menuScreen.columnSpacing) {

                    itemIdx = (y - topY) / menuScreen.rowSpacing * menuScreen.columns;
                    if ((x - leftX) / menuScreen.columnSpacing < menuScreen.columns) {
                        itemIdx += (x - leftX) / menuScreen.columnSpacing;
                    }

                    // The cap is 5 in state 13, where five worlds are listed, and 6 elsewhere.
                    if (itemIdx >= 0 && itemIdx < menuScreen.pageSize && itemIdx + menuScreen.firstIndex < (state == 13 ? 5 : 6)) {
                        pointerHeld = true;
                        // Moving more than 15 px from the anchor on either axis marks the gesture
                        // as a drag, so the later release does not activate the item.
                        if (Math.abs(dragX - x) > 15 || Math.abs(dragY - y) > 15) {
                            dragged = true;
                            dragX = x;
                            dragY = y;
                        }
                        menuScreen.selected = itemIdx + menuScreen.firstIndex;
                    }
                }
                break;
            case 7:
            case 9:

                // Swipes only count after more than 20 px. Example: a 50 px upward swipe sends -2
                // at 21 px, moves the anchor, and sends it once more after another 21 px.
                if (y < dragStartY) {
                    if (Math.abs(dragStartY - y) > 20) {
                        selectionHandler.handleKey(-2);
                        dragStartY = y;
                    }

                } else if (y > dragStartY && Math.abs(y - dragStartY) > 20) {
                    selectionHandler.handleKey(-1);
                    dragStartY = y;
                }
                break;
            case 11:
                // Same button geometry as the press handler; here only vertical movement of more
                // than 20 px marks a drag.
                int btnX = designWidth - images[9].getWidth() / 2;
                int btnY = screenHeight / 2 - 8;
                int btnWidth = images[9].getWidth() / 2;
                int btnHeight = images[9].getHeight();

                if (x >= btnX && x <= btnX + btnWidth && y >= btnY && y <= btnY + btnHeight) {
                    menuScreen.selected = 0;
                    if (Math.abs(dragY - y) > 20) {
                        dragY = y;
                        dragged = true;
                    }
                } else {
                    if (x >= btnX + btnWidth / 2 - images[10].getWidth() / 2 && x <= btnX + btnWidth) {
                        if (y >= btnY + btnHeight && y <= btnY + btnHeight + images[10].getHeight()) {
                            menuScreen.selected = 1;
                            if (Math.abs(dragY - y) > 20) {
                                dragY = y;
                                dragged = true;
                            }
                        } else {
                            if (y >= btnY + btnHeight + images[10].getHeight() && y <= btnY + btnHeight + 2 * images[10].getHeight()) {
                                menuScreen.selected = 2;
                                if (Math.abs(dragY - y) > 20) {
                                    dragY = y;
                                    dragged = true;
                                }
                            }
                        }
                    }
                }
                break;
         // Handle touch input for game controls
            case 15:
                
                // Dragging into the corner button marks the gesture as dragged and refreshes the
                // touch cell; elsewhere the game gets the current point and the drag anchor, mode
                // 2, and the anchor is not moved in this state.
                if (x >= screenWidth - 45 && x <= screenWidth && y >= screenHeight - 50 && y <= screenHeight) {
                    dragged = true;
                    gameWorld.touchCellX = 2 * gameWorld.buttonSize - 13;
                    gameWorld.touchCellY = gameWorld.buttonSize / 3;
                } else {
                    gameWorld.handlePointer(x, y, dragX, dragY, 2);
                }
                break;
            // Handle scrolling lists via drag
            case 20:
            case 26:
            case 31:
            case 30:
                // Step threshold: 25 px in state 26 and 30 px in the other lists, which also
                // ignore drags that start left of x 130.
                int r = (state == 26) ? 25 : 30;
                if (state != 26 && x < 130) {
                    break;
                }
                // Moving up sends -1 and moving down sends -2 to the menu, each time moving the
                // anchor so the list scrolls one row per threshold travelled.
                if (y < dragY) {
                    // Steps stop at the first row and at count - 1. Each step sets dragged, so
                    // the release does not also select an item.
                    if (Math.abs(dragY - y) > r && menuScreen.selected > 0) {
                        pointerHeld = true;
                        menuScreen.handleKey(-1);
                        dragY = y;
                        dragged = true;
                    }
                } else if (y > dragY && Math.abs(y - dragY) > r && menuScreen.selected < menuScreen.count - 1) {
                    pointerHeld = true;
                    menuScreen.handleKey(-2);
                    dragY = y;
                    dragged = true;
                }
                break;
        }
    }

    /**
     * Finishes a gesture: soft key zones, the bottom 27 px at the left 80 or right 79 px edge,
     * send back or select codes, and a tap on an item activates it through keyPressed(-6) unless
     * the gesture was marked as a drag.
     */
    public final void pointerReleased(int x, int y) {
        // Cleared first so the held highlight ends whether or not the release hits anything.
        pointerHeld = false;
        int itemIdx = 0;

        int itemHeight;
        switch (state) {
            // Handle soft keys on splash/info screens
            case 1:
            case 6:
            case 21:
            case 22:
            case 24:
            case 25:
            case 23:
                if (y >= screenHeight - 27 && y <= screenHeight) {
                    // Info screens 22 to 25 have no left soft key, so only the right one responds
                    // there.
                    if (x >= 0 && x <= 79 && state != 24 && state != 25 && state != 22 && state != 23) {
                        selectionHandler.handleKey(-5);
                    } else if (x >= screenWidth - 79 && x <= screenWidth) {
                        selectionHandler.handleKey(-7);
                    }
                }
                break;
            // Soft key press on splash screen
            case 2:
                // On the splash any release counts as the select key.
                keyPressed(-6);
                break;
            // Menu selection via pointer
            case 5:
            case 3:
            case 13:
                int topY = menuScreen.startY - extraHeight / 2 - 8;
                int leftX = menuScreen.firstColumnX - 20;
                if (y > topY && y < topY + (menuScreen.pageSize / menuScreen.columns
                        + (menuScreen.pageSize % menuScreen.columns == 0 ? 0 : 1)) * menuScreen.rowSpacing
                        && x > leftX && x < leftX + menuScreen.columns * menuScreen.columnSpacing) {

                    itemIdx = (y - topY) / menuScreen.rowSpacing * menuScreen.columns;
                    if ((x - leftX) / menuScreen.columnSpacing < menuScreen.columns) {
                        itemIdx += (x - leftX) / menuScreen.columnSpacing;
                    }

                    // A release selects the item under the finger even after a drag, but only an
                    // undragged tap activates it.
                    if (itemIdx >= 0 && itemIdx < menuScreen.pageSize && itemIdx + menuScreen.firstIndex < (state == 13 ? 5 : 6)) {
                        menuScreen.selected = itemIdx + menuScreen.firstIndex;
                        if (!dragged) {
                            keyPressed(-6);
                        }
                    }
                } else if (y >= screenHeight - 27 && y <= screenHeight && x >= screenWidth - 79 && x <= screenWidth) {
                    keyPressed(-7);
                }
                break;
            case 9:
            case 16:
                if (y >= screenHeight - 27 && y <= screenHeight && x >= screenWidth - 79 && x <= screenWidth) {
                    selectionHandler.handleKey(-7);
                }
                break;
            case 7:
            case 14:
                if (y >= screenHeight - 27 && y <= screenHeight && x >= screenWidth - 79 && x <= screenWidth) {
                    selectionHandler.handleKey(-7);
                }
                break;
            // Option buttons release handler
            case 11:
                // Same button geometry as in the press and drag handlers.
                int btnX = designWidth - images[9].getWidth() / 2;
                int btnY = screenHeight / 2 - 8;
                int btnWidth = images[9].getWidth() / 2;
                int btnHeight = images[9].getHeight();

                if (x >= btnX && x <= btnX + btnWidth && y >= btnY && y <= btnY + btnHeight) {
                    menuScreen.selected = 0;
                    if (!dragged) {
                        keyPressed(-6);
                    }
                } else if (x >= btnX + btnWidth / 2 - images[10].getWidth() / 2 && x <= btnX + btnWidth) {
                    if (y >= btnY + btnHeight && y <= btnY + btnHeight + images[10].getHeight()) {
                        menuScreen.selected = 1;
                        if (!dragged) {
                            keyPressed(-6);
                        }
                    } else if (y >= btnY + btnHeight + images[10].getHeight() && y <= btnY + btnHeight + 2 * images[10].getHeight()) {
                        menuScreen.selected = 2;
                        if (!dragged) {
                            keyPressed(-6);
                        }
                    }
                }
                break;
            // Handle touch input for game controls
            case 15:
                // Release on the corner button sends the back key; elsewhere the game gets the
                // press point and the release point, mode 3, so it can judge the whole gesture.
                if (x >= screenWidth - 45 && x <= screenWidth && y >= screenHeight - 50 && y <= screenHeight) {
                    keyPressed(-7);
                } else {
                    // Handle pointer input for game controls
                    gameWorld.handlePointer(pressX, pressY, x, y, 3);
                }
                break;
            // Scrolling options release handler
            case 31:
            case 20:
            case 30:
                itemHeight = menuScreen.rowHeight;
                int topY1 = menuScreen.marginTop + menuScreen.listOffset + 10;
                int leftX1 = menuScreen.marginLeft + 85;
                // Outside the list column only the right soft key zone is checked; the break
                // leaves the switch and still reaches the reset of dragged.
                if (x < leftX1 || x > leftX1 + 90 + 75 || y < topY1 || y > topY1 + itemHeight * menuScreen.pageSize - 15) {
                    if (y >= screenHeight - 27 && y <= screenHeight) {
                        if (x >= screenWidth - 79 && x <= screenWidth) {
                            keyPressed(-7);
                        }
                    }
                    break;
                }
                itemIdx = (y - topY1) / itemHeight;
                if (itemIdx >= 0 && itemIdx < menuScreen.pageSize && !dragged) {
                    menuScreen.selected = itemIdx + menuScreen.firstIndex;
                    keyPressed(-6);
                }

                break;
            // List selection release handler
            case 26:
                // itemHeight holds the list's top y here, not a row height.
                itemHeight = menuScreen.marginTop + menuScreen.listOffset;
                int leftX2 = menuScreen.marginLeft;
                if (x >= leftX2 && x <= leftX2 + 200 && y > itemHeight && y < itemHeight + menuScreen.rowHeight * menuScreen.pageSize) {
                    itemIdx = (y - itemHeight) / menuScreen.rowHeight;
                    if (itemIdx >= 0 && itemIdx < menuScreen.pageSize && !dragged) {
                        menuScreen.selected = itemIdx + menuScreen.firstIndex;
                        if (!dragged) {
                            keyPressed(-6);
                        }
                    }
                } else if (y >= screenHeight - 27 && y <= screenHeight && x >= screenWidth - 79 && x <= screenWidth) {
                    // Unlike the other lists, the right soft key here goes straight to
                    // selectionHandler rather than through keyPressed.
                    selectionHandler.handleKey(-7);
                }

                break;
        }
        // Every path through the switch reaches this, so the next press starts undragged.
        dragged = false;
    }

    /**
     * Drops most shared images. Slots 3, 4 and 14 are kept, and the menu paint reloads the rest
     * when it finds slot 5 null.
     */
    final void releaseImages() {
        images[0] = images[1] = images[2] = images[5] = images[9] = images[10] = images[11] = images[12] = images[13] = null;
        images[15] = aboutImage = null;
        images[8] = null;
        images[16] = null;
    }

    /**
     * Starts music for the given state, which shadows the static field: 12 plays the game-over
     * tune once, 15 loops the gameplay tune, 17 plays the level-complete tune once, and any other
     * state loops the welcome tune. It does nothing while sound is off or music is already marked
     * started.
     */
    public final void playMusic(int state) {
        if (!soundEnabled || musicStarted) {
            return;
        }
        switch (state) {
            case 12:
                try {
                    musicPlayer = Manager.createPlayer(new DataInputStream((GameCanvas.class).getResourceAsStream("/Game Over.mid")), "audio/midi");
                    // A loop count of 1 plays once, and -1 in the other branches loops until
                    // stopped, as MMAPI defines.
                    musicPlayer.setLoopCount(1);
                } catch (IOException e) {
                } catch (MediaException f) {
                }
                break;
            case 15:
                try {
                    musicPlayer = Manager.createPlayer(new DataInputStream((GameCanvas.class).getResourceAsStream("/GamePlay.mid")), "audio/midi");
                    musicPlayer.setLoopCount(-1);
                } catch (IOException e) {
                } catch (MediaException f) {
                }
                break;
            case 17:
                try {
                    musicPlayer = Manager.createPlayer(new DataInputStream((GameCanvas.class).getResourceAsStream("/levelcomplete.mid")), "audio/midi");
                    musicPlayer.setLoopCount(1);
                } catch (IOException e) {
                } catch (MediaException f) {
                }
                break;
            default:
                try {
                    musicPlayer = Manager.createPlayer(new DataInputStream((GameCanvas.class).getResourceAsStream("/welcome.mid")), "audio/midi");
                    musicPlayer.setLoopCount(-1);
                } catch (IOException e) {
                } catch (MediaException f) {
                }
                break;

        }
        try {
            if (musicPlayer != null) {
                // The 750 ms pause runs on the calling thread; from paint that is the thread that
                // draws.
                Thread.sleep(750L);
                musicPlayer.start();
                musicStarted = true;
            }

        } catch (InterruptedException
                e) {
        } catch (MediaException f) {
            // A player that fails to start is closed, so the next try builds a new one.
            musicPlayer.close();
            musicPlayer = null;
        }
    }

    /**
     * Stops, releases and closes the player in that order, then clears the started flag so paint
     * may start music again. If stop throws, the flag and player are left as they were.
     */
    public final void stopMusic() {
        if (musicPlayer == null || !soundEnabled || !musicStarted) {
            return;
        }
        try {
            musicPlayer.stop();
            musicStarted = false;
            musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
        } catch (MediaException ex) {
        }
    }

    public final void drawClippedImage(Graphics g, Image img, int frameWidth, int frameHeight, int x, int y, int frameCol, int frameRow) {
        try {
            // Clipping to one frame and shifting the image left by frameCol frames shows just that
            // column. Example: frameWidth 20 and frameCol 3 draw the image 60 px left of x.
            g.setClip(x, y, frameWidth, frameHeight);
            g.drawImage(img, x - frameCol * frameWidth, y - frameHeight * 0, 0);
            // Restores a full-canvas clip so later drawing is not cut to the frame.
            g.setClip(0, 0, getWidth(), getHeight());
        } catch (Exception ex) {
        }
    }

    /**
     * Draws the button image at the bottom-left and bottom-right corners with centred labels; a
     * null label skips that side. Slot 4 must be loaded.
     */
    final void drawSoftKeys(Graphics g, String leftText, String rightText) {
        int buttonH = images[4].getHeight();
        int buttonW = images[4].getWidth();
        // Centres the text in the button height. Example: a 27 px tall button and fontHeight 12
        // put the text 20 px above the bottom.
        int textY = screenHeight - buttonH + (buttonH - fontHeight) / 2;

        if (leftText != null) {
            g.drawImage(images[4], 0, screenHeight - images[4].getHeight(), 0);
            TextRenderer.drawText(g, leftText, (0 + (buttonW - TextRenderer.getStringWidth(leftText, fontHeight)) / 2), textY, 0, fontHeight, 5);
        }
        if (rightText != null) {
            g.drawImage(images[4], screenWidth - buttonW, screenHeight - images[4].getHeight(), 0);
            TextRenderer.drawText(g, rightText, (screenWidth - buttonW + (buttonW - TextRenderer.getStringWidth(rightText, fontHeight)) / 2), textY, 0, fontHeight, 5);
        }
    }

    /**
     * Both press and motion events are required to count as a touch device.
     */
    public final boolean hasPointerSupport() {
        return hasPointerEvents() && hasPointerMotionEvents();
    }

    /**
     * Maps the raw code through KeyMapper when an instance is available, then hands it to the
     * handler for the current state; any state not listed ignores the key. Pointer handlers also
     * enter here with the codes -6 and -7.
     */
    public final void keyPressed(int keyCode) {
        KeyMapper mapper = KeyMapper.getInstance(this);
        if (mapper != null) {
            keyCode = mapper.map(keyCode);
        }

        switch (state) {
            case 1:
            case 0:
            case 7:
            case 9:
            case 25:
            case 24:
            case 23:
            case 2:
            case 6:
                selectionHandler.handleKey(keyCode);
                break;
            case 3:
            case 13:
            case 5:
            case 11:
            case 26:
            case 30:
            case 12:
            case 31:
                menuScreen.handleKey(keyCode);
                return;
            case 15:
                gameWorld.handleKey(keyCode);
                return;
        }
    }

    public final void keyReleased(int keyCode) {
    }

    /**
     * Draws the current state and, for the splash and game, also advances their per-frame
     * counters, so each paint is one game tick. The label lets inner switches leave the whole
     * dispatch.
     */
    public final void paint(Graphics g) {
        paintState:
        switch (state) {
            case 0:
            case 2:
                SplashScreen splash = splashScreen;
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, splash.canvas.getWidth(), splash.canvas.getHeight());

                // Splash timing in paints: the logo for ticks 0 to 39, the sound prompt and state
                // 1 at tick 40 without advancing the tick, then the splash art, with the continue
                // prompt after tick 80. At the 75 ms interval, 40 ticks are about 3 s.
                if (splash.tick < 40) {
                    g.drawImage(splash.logo, (screenWidth - (splash.logo).getWidth()) / 2, (screenHeight - (splash.logo).getHeight()) / 2, 0);
                } else if (splash.tick != 40) {
                    g.drawImage(images[5], (screenWidth - images[5].getWidth()) / 2, (screenHeight - images[5].getHeight()) / 2, 0);
                    g.drawImage(images[13], 10, 0, 0);

                    if (splash.tick > 80) {
                        // If touch screen, show "Tap Screen to Continue" with blinking effect
                        if (touchActive) {
                            // Blink cycle: the prompt shows while blink is 0 to 5 and hides for
                            // blink 6 to 11 and the reset frame, so 6 frames on and 7 off.
                            if (splash.blink < 6) {
                                g.setColor(0, 0, 0);
                                // A black bar as wide as the padded text is painted under the
                                // prompt so the text stands out from the art.
                                g.fillRect((screenWidth - TextRenderer.getStringWidth("Tap Screen to Continue   ",
                                        fontHeight)) / 2, screenHeight - 2 * fontHeight,
                                        TextRenderer.getStringWidth("Tap Screen to Continue   ", fontHeight),
                                        fontHeight);
                                TextRenderer.drawText(g, "Tap Screen to Continue",
                                        (screenWidth - TextRenderer.getStringWidth(
                                        "Tap Screen to Continue   ",
                                        fontHeight)) / 2,
                                        screenHeight - 2 * fontHeight, 0,
                                        fontHeight, 3);
                                splash.blink++;
                            } else if (splash.blink < 12) {
                                splash.blink++;
                            } else {
                                splash.blink = 0;
                            }
                        } // If not touch screen, show soft key options
                        else {
                            drawSoftKeys(g, "SELECT", null);
                        }
                    }
                } else {
                    // The tick is not advanced here, so state 1 takes over from this frame on.
                    drawSoundPrompt(g);
                    setState(1);
                    break;
                }
                // Runs for every splash frame except the one that switches to the sound prompt.
                splash.tick++;
                break;
            case 1:
                drawSoundPrompt(g);
                break;
            case 3:
            case 13:
            case 5:
            case 24:
            case 31:
            case 11:
            case 20:
            case 21:
            case 22:
            case 23:
            case 25:
            case 26:
            case 30:

                if ( menuScreen != null) {
                    
                    SelectScreen selectScreen = menuScreen;
                    // Counter that SelectScreen can use to time blinking; it grows by one per
                    // paint.
                    ++selectScreen.blinkTick;
                    // Without a pointer the highlight is kept on every frame, since no press will
                    // set it.
                    if (!selectScreen.gameCanvas.hasPointerSupport()) {
                        selectScreen.gameCanvas.pointerHeld = true;
                    }
                    // Slot 5 is one of the images releaseImages clears, so a null there means the
                    // menu images need reloading.
                    if (selectScreen.gameCanvas.images[5] == null) {
                        selectScreen.gameCanvas.loadImages();
                    }
                    // The labels are rebuilt from scratch on every paint, which keeps the SOUND ON
                    // or OFF label current.
                    selectScreen.labelCount = 0;
                    // Each state sets count, pageSize and columns before updatePage or
                    // updatePageForSelection, so the page math uses this frame's values.
                    switch (state) {
                        case 3: // Power/ability/options menu
                            selectScreen.columns = 2;
                            selectScreen.count = 3;
                            selectScreen.addLabel("POWER");
                            selectScreen.addLabel("ABILITY");
                            selectScreen.addLabel("OPTIONS");
                            selectScreen.pageSize = 3;
                            selectScreen.updatePage();
                            selectScreen.draw(g);
                            break;
                        case 5: // Options menu
                            selectScreen.count = 3;
                            selectScreen.columns = 2;
                            selectScreen.addLabel("ABOUT US");
                            selectScreen.addLabel("HELP");
                            if (!selectScreen.gameCanvas.soundEnabled) {
                                selectScreen.addLabel("SOUND ON");
                            } else {
                                selectScreen.addLabel("SOUND OFF");
                            }
                            selectScreen.pageSize = 3;
                            selectScreen.updatePage();
                            selectScreen.draw(g);
                            break;
                        case 11:
                            selectScreen.count = 3;
                            selectScreen.pageSize = 3;
                            selectScreen.updatePageForSelection();
                            selectScreen.drawItems(g);
                            break;
                        case 13: // World selection
                        case 22:
                            selectScreen.count = 5;
                            selectScreen.pageSize = 6;
                            selectScreen.columns = 2;
                            selectScreen.addLabel("JELLY WORLD");
                            selectScreen.addLabel("ROLLY POLLY");
                            selectScreen.addLabel("MIND LOTUS");
                            selectScreen.addLabel("HUNGER TEETH");
                            selectScreen.addLabel("PIRANHA WORLD");
                            selectScreen.updatePage();
                            selectScreen.draw(g);
                            break;
                        case 20: // Coin packs
                        case 21:
                            selectScreen.count = 3;
                            selectScreen.pageSize = 3;
                            selectScreen.addLabel("STACK OF COINS");
                            selectScreen.addLabel("PILE OF COINS");
                            selectScreen.addLabel("BAG OF COINS");
                            selectScreen.updatePageForSelection();
                            selectScreen.drawItems(g);
                            break;
                        case 30: // Power-ups
                        case 23:
                            selectScreen.count = 5;
                            selectScreen.pageSize = 4;
                            
                            // Free height left below the list after the top margin, list rows,
                            // offset and the soft key image, less half a font height.
                            int space = selectScreen.gameCanvas.screenHeight - (selectScreen.marginTop
                                    + selectScreen.rowHeight * selectScreen.pageSize + selectScreen.listOffset
                                    - selectScreen.gameCanvas.fontHeight / 2
                                    + selectScreen.gameCanvas.images[4].getHeight());
                            // Extra rows fit into the free space below the list. For example, 40
                            // px of space with savedRowHeight 30 adds 1 row, giving 5; the page size
                            // is capped at count.
                            selectScreen.pageSize += space / selectScreen.savedRowHeight;
                            // Keeps the page no longer than the five items.
                            if (selectScreen.pageSize > selectScreen.count) {
                                selectScreen.pageSize = selectScreen.count;
                            }
                            selectScreen.addLabel("SHIELD");
                            selectScreen.addLabel("HELMET");
                            selectScreen.addLabel("MAGNET");
                            selectScreen.addLabel("LIFE");
                            selectScreen.addLabel("COIN DOUBLER");
                            selectScreen.updatePageForSelection();
                            selectScreen.drawItems(g);
                            break;
                        case 24: // Ability upgrades
                        case 31:
                            selectScreen.count = 4;
                            selectScreen.pageSize = 4;
                            selectScreen.addLabel("SHIELD DURATION");
                            selectScreen.addLabel("HELMET DURATION");
                            selectScreen.addLabel("COIN MAGNET");
                            selectScreen.addLabel("FLY GRAB DURATION");
                            selectScreen.updatePageForSelection();
                            selectScreen.drawItems(g);
                            break;
                        case 25: // Character selection
                            selectScreen.count = 3;
                            selectScreen.columns = 1;
                            selectScreen.pageSize = 3;
                            selectScreen.addLabel("GREENO");
                            selectScreen.addLabel("PINKOO");
                            selectScreen.addLabel("COOLINO");
                            selectScreen.updatePage();
                            selectScreen.draw(g);
                            break;
                    }
                    // Only the states listed get soft keys from this switch: BACK alone on touch
                    // devices, SELECT and BACK otherwise.
                    switch (state) {
                        case 3:
                        case 30:
                        case 26:
                        case 31:
                        case 13:
                        case 5:
                        case 20:
                        case 6:
                        case 7:
                            if (selectScreen.gameCanvas.hasPointerSupport()) {
                                selectScreen.gameCanvas.drawSoftKeys(g, null, "BACK");
                            } else {
                                selectScreen.gameCanvas.drawSoftKeys(g, "SELECT", "BACK");
                            }
                    }
                }
                // After the first menu paint the splash logo and screen are released so their
                // memory can be reclaimed.
                if (this.splashScreen != null) {
                    this.splashScreen.logo = null;
                    this.splashScreen = null;
                }
                break;
            case 6:
                drawSplashBackground(g);

                String exitPrompt = "DO YOU WANT TO EXIT?";
                TextRenderer.drawText(g, exitPrompt,
                        (screenWidth - TextRenderer.getStringWidth(exitPrompt, fontHeight)) / 2,
                        (screenHeight - fontHeight) / 2, 0, fontHeight, 5);
                drawSoftKeys(g, "Yes", "No");
                break;
            case 7:
                drawSplashBackground(g);

                selectionHandler.draw(g);

                break;
            case 9:
                drawSplashBackground(g);
                // Loaded once on demand; releaseImages clears it again.
                if (aboutImage == null) {
                    try {
                        aboutImage = Image.createImage("/about.png");
                    } catch (IOException ex) {
                    }
                }
                // Center the image
                g.drawImage(aboutImage, (screenWidth - aboutImage.getWidth()) / 2,
                        (screenHeight - aboutImage.getHeight()) / 2, 0);
                drawSoftKeys(g, null, "Back");
                break;
            case 14:
                // Loading screen only; state 16 also loads player images between frames.
                drawLoading(g);
                break;
            case 15:
                
                // Game tick: with screenState 10 it updates the player, sprites and coins, then
                // draws, so logic and drawing run at the repaint rate.
                GameLevel level = gameWorld;
                
                
                // Both counters grow by one per frame; pressTimer also paces the OneUP text below.
                ++level.pressTimer;
                ++level.pressCount;
                // Main game update & rendering
                switch (level.screenState) {
                    case 10: // Game update
                        
                        // The player moves before sprites are tested, so collisions use this
                        // frame's player position.
                        level.game.player.update();
                        boolean collisionDetected = false;
                        int ex = 0, ey = 0, ew = 0, eh = 0, collType = 0;
                        // A second hit box is checked while the player is grabbing or has a
                        // visible rope out.
                        int checkCount = 1;
                        if (level.game.player.grabbing || (!level.game.player.grabbing && level.game.player.ropeOut && level.game.player.ropeVisible)) {
                            checkCount = 2;
                        }
                        // Sprites live in 20 fixed slots, and empty slots are skipped.
                        for (int i = 0; i < 20; ++i) {
                            if (level.sprites[i] == null) {
                                continue;
                            }
                            level.sprites[i].update();
                            for (int j = 0; j < checkCount; ++j) {
                                switch (j) {
                                    case 0:
                                        // Box 0 is the player's body in screen x, found by
                                        // subtracting the camera offset, with collision type 0.
                                        ex = level.game.player.posX - level.cameraX;
                                        ey = level.game.player.posY;
                                        ew = level.game.player.width;
                                        eh = level.game.player.height;
                                        collType = 0;
                                        break;
                                    case 1:
                                        if (level.game.player.grabbing || !level.game.player.ropeOut) {
                                            // The grab box is tested only while grabTimer runs
                                            // from 1 to 29 and is placed on the side the player
                                            // faces, with collision type 2.
                                            if (level.game.player.grabbing && level.game.player.grabTimer < 30 && level.game.player.grabTimer != 0) {
                                                if (level.game.player.direction == 3) {
                                                    ex = level.game.player.posX - level.cameraX - level.game.player.width / 2 - level.game.player.grabOffset + level.images[29].getWidth() / 22;
                                                } else {
                                                    ex = level.game.player.posX - level.cameraX + level.game.player.grabOffset + level.images[29].getWidth() / 2;
                                                }
                                                collType = 2;
                                                // grabY is shifted by cameraY only to read its
                                                // screen position and is restored at once; for
                                                // example grabY 500 and cameraY 300 give ey 200, and
                                                // grabY is back to 500.
                                                level.game.player.grabY -= level.game.gameWorld.cameraY;
                                                ey = level.game.player.grabY;
                                                level.game.player.grabY += level.game.gameWorld.cameraY;
                                                ew = level.images[29].getWidth() / 2;
                                                eh = 2 * level.images[29].getHeight();
                                            }
                                        }
                                        else {
                                            // The rope box sits at the rope tip, ropeLength
                                            // segments of images[27]'s width from the player on
                                            // the side faced, with collision type 1.
                                            if (level.game.player.direction == 3) {
                                                ex = level.game.player.posX - level.cameraX - level.game.player.ropeLength * level.images[27].getWidth() + level.images[27].getWidth() / 2;
                                            } else {
                                                ex = level.game.player.posX - level.cameraX + level.game.player.ropeOffsetX + level.game.player.ropeLength * level.images[27].getWidth() + level.images[27].getWidth() / 2;
                                            }
                                            collType = 1;
                                            ey = level.game.player.ropeY - level.images[27].getHeight() / 2;
                                            ew = level.images[28].getWidth() / 2;
                                            eh = level.images[28].getHeight();
                                        }
                                        break;
                                }
                                // Each continue below moves on to the next hit box of the same
                                // sprite.
                                collisionDetected = level.sprites[i].collides(ex, ey, ew, eh, collType);
                                if (collisionDetected) {
                                    // Sprite types 5, 6 and 7 stun the player and make it flash
                                    // for 20 frames instead of killing.
                                    if (level.sprites[i].type == 5 || level.sprites[i].type == 6 || level.sprites[i].type == 7) {
                                        level.game.player.stunTimer = 20;
                                        level.game.player.flashTimer = 20;
                                        continue;
                                    }
                                    // Types 1 and 2 record the sprite's slot as the platform the
                                    // player is touching.
                                    if (level.sprites[i].type == 1 || level.sprites[i].type == 2) {
                                        level.game.player.platformIndex = i;
                                        continue;
                                    }
                                    // Any other hit replaces the current popup effect.
                                    if (level.popup != null) {
                                        level.popup = null;
                                    }
                                    // A body hit shows one of two effects, depending on whether
                                    // the sprite is type 12, and resets the level after the death.
                                    if (collType == 0) {
                                        if (level.sprites[i].type == 12) {
                                            // Create hit effect
                                            level.popup = new Effect(level.game, 0, ex, ey, level.game.player.width, level.game.player.height, 13, 2);
                                        } else {
                                            level.popup = new Effect(level.game, 0, ex, ey, level.game.player.width, level.game.player.height, 12, 0);
                                        }
                                        level.resetAfterDeath();
                                        continue;
                                    }
                                    // A rope hit also resets the level and shows an effect at the
                                    // player unless the sprite is type 12.
                                    if (collType == 1) {
                                        if (level.sprites[i].type != 12) {
                                            level.popup = new Effect(level.game, 0, level.game.player.posX - level.cameraX, ey, level.game.player.width, level.game.player.height, 12, 0);
                                        }
                                        level.resetAfterDeath();
                                        continue;
                                    }
                                    if (collType != 2) {
                                        continue;
                                    }
                                    // A grab hit on types 14 to 20 shows an effect sized to the
                                    // sprite; the case falls through to the continue.
                                    switch (level.sprites[i].type) {
                                        case 14:
                                        case 15:
                                        case 16:
                                        case 17:
                                        case 18:
                                        case 19:
                                        case 20: {
                                            level.popup = new Effect(level.game, level.sprites[i].type, ex, ey, level.sprites[i].width, level.sprites[i].height, 0, 1);
                                        }
                                        default: {
                                            continue;
                                        }
                                    }
                                }
                            }
                        }
                        // Coins sit in 20 enemy slots; hidden ones have been collected and are
                        // skipped.
                        for (int en = 0; en < 20; ++en) {
                            Enemy enemy = level.enemies[en];
                            if (enemy == null || enemy.hidden) {
                                continue;
                            }
                            ++enemy.tick;
                            switch (enemy.type) {
                                case 1: {
                                    // With the magnet on, a coin less than 100 px to the right of
                                    // the player's centre moves 15 px along its larger axis of
                                    // separation. Example: dx 60 and dy -20 move it 15 px left.
                                    if (enemy.canvas.gameWorld.magnetOn && enemy.x - (enemy.canvas.player.posX + enemy.canvas.player.width / 2 - enemy.canvas.gameWorld.cameraX) < 100 && enemy.x - (enemy.canvas.player.posX + enemy.canvas.player.width / 2 - enemy.canvas.gameWorld.cameraX) > 0) {
                                        enemy.dx = enemy.x - (enemy.canvas.player.posX + enemy.canvas.player.width / 2 - enemy.canvas.gameWorld.cameraX);
                                        enemy.dy = enemy.y - (enemy.canvas.player.posY + enemy.canvas.player.height / 2 - enemy.canvas.gameWorld.cameraY);
                                        if (Math.abs(enemy.dx) > Math.abs(enemy.dy)) {
                                            if (enemy.dx > 0) {
                                                enemy.x-=15;
                                            } else {
                                                enemy.x += 15;
                                            }
                                        } else if (enemy.dy > 0) {
                                            enemy.y-=15;
                                        } else {
                                            enemy.y += 15;
                                        }
                                    }
                                    // Every fourth tick the coin gets a random jitter from -4 to
                                    // 4, since the remainder of any int by 5 lies in that range;
                                    // otherwise it is 0.
                                    enemy.jitter = enemy.tick % 4 == 0 ? new Random().nextInt() % 5 : 0;
                                    // The animation advances every second tick and wraps after
                                    // frame 7.
                                    if (enemy.tick % 2 != 0) break;
                                    ++enemy.frame;
                                    if (enemy.frame != 8) break;
                                    enemy.frame = 0;
                                }
                            }
                            boolean hitPlayer = false;
                            switch (enemy.type) {
                                case 1: {
                                    // Overlap test: the player's x must lie within the coin's
                                    // width, and its top third point, bottom or middle must lie
                                    // inside the coin's height.
                                    if (enemy.canvas.player.posX - enemy.canvas.gameWorld.cameraX > enemy.x - enemy.canvas.player.width + 1 && enemy.canvas.player.posX - enemy.canvas.gameWorld.cameraX < enemy.x - 1 + enemy.width && (enemy.canvas.player.posY + enemy.hitHeight / 3 > enemy.y + 1 && enemy.canvas.player.posY + enemy.hitHeight / 3 < enemy.y + enemy.height - 1 || enemy.canvas.player.posY + enemy.canvas.player.height > enemy.y + 1 && enemy.canvas.player.posY + enemy.canvas.player.height < enemy.y + enemy.height - 1 || enemy.canvas.player.posY + enemy.canvas.player.height / 2 < enemy.y + enemy.height - 1 && enemy.canvas.player.posY + enemy.canvas.player.height / 2 > enemy.y + 1)) {
                                        hitPlayer = true;
                                        // Hiding the coin makes it count once.
                                        enemy.hidden = true;
                                    }
                                }
                            }
                            if (!hitPlayer) continue;
                            level.levelScore++;
                            // With the doubler a coin adds 2 to the counter, otherwise 1. The
                            // bonus below fires when the counter reaches or steps over a multiple
                            // of 400, for example 399 → 400 or 399 → 401.
                            level.coinsCollected += level.doublerOn ? 2 : 1;
                            // Extra life every 400 coins
                            if (level.coinsCollected % 400 < (level.doublerOn ? 2 : 1)) {
                                level.oneUpY = enemy.y + level.cameraY;
                                level.oneUpX = enemy.x - level.cameraOffsetX;
                                level.startLives++;
                                // The bonus life is also added to the saved item count in gameData
                                // slot 3.
                                level.game.gameData.items[3] = level.game.gameData.items[3] + 1;
                                level.livesAtStart++;
                                // oneUpShown makes the "OneUP" text float up from where the coin
                                // was picked up.
                                level.oneUpShown = true;
                                level.oneUpOffset = 0;
                            }
                            // bursts is a ring of 5 slots. burstIndex runs 0..4 and wraps, so
                            // the sixth burst replaces the first.
                            level.bursts[level.burstIndex] = new Burst(level.game, enemy.x, enemy.y, 100, 100);
                            level.burstIndex++;
                            if (level.burstIndex != 5) continue;
                            level.burstIndex = 0;
                        }
                        // Camera and power-up timers update after all sprites and coins for this
                        // frame.
                        level.updateCamera();
                        level.updatePowerups();
                        break;
                }
                boolean playing = true;
                // States 12, 17, 18 and 19 fall through to the draw code with playing
                // false, and 10 draws with it true. Any other screenState leaves the whole paint
                // switch without drawing, although the music check below still runs.
                switch (level.screenState) {
                    case 12:
                    case 17:
                    case 18:
                    case 19:
                    // Screen state 32 also draws without play.
                    case 32:
                        playing = false;
                    case 10:
                        break;
                    default:
                        break paintState;
                }
                
                 
                // Drawing order sets layering: board, HUD, effects and sprites first, then the
                // popup, the OneUP text, the player, and the overlay last on top.
                level.drawBoard(g);
                level.drawHud(g);
                level.drawEffects(g);
                level.drawSprites(g);
                if (level.popup != null) {
                    level.popup.draw(g, level.cameraX, 0);
                }
                if (level.oneUpShown) {
                    TextRenderer.drawText(g, "OneUP", level.oneUpX, level.oneUpY + level.oneUpOffset, 0, level.game.fontHeight, 3);
                    // The text rises 5 px every second frame and hides once past -100 px, after 21
                    // steps or about 42 frames.
                    if (level.pressTimer % 2 == 0) {
                        level.oneUpOffset-=5;
                        if (level.oneUpOffset < -100) {
                            level.oneUpShown = false;
                        }
                    }
                }
                level.game.player.draw(g);
                // Touch controls are drawn only during play on pointer devices.
                if (level.game.hasPointerSupport() && level.screenState == 10) {
                    level.drawMenuDots(g);
                }
                // playing tells the overlay whether the game is running or in one of the end or
                // pause screens.
                level.drawOverlay(g, playing);
                break;
            case 16:
                drawLoading(g);
                GameLevel level1 = gameWorld;
                // Each paint loads at most one missing player image and breaks, so the loading
                // screen keeps animating between loads; a failed load leaves the slot null and is
                // retried on the next paint.
                if (level1.images[0] == null) {
                    try {
                        level1.images[0] = Image.createImage("/rambo_Green.png");
                    }
                    catch (IOException ex) {}
                    break;
                }
                if (level1.images[2] == null) {
                    try {
                        level1.images[2] = Image.createImage("/rambo_Green_back.png");
                    }
                    catch (IOException ex2) {}
                    break;
                }
                if (level1.images[1] == null) {
                    try {
                        level1.images[1] = Image.createImage("/rambo_Green_Climb.png");
                    }
                    catch (IOException ex3) {}
                    break;
                }
                if (level1.images[3] == null) {
                    try {
                        level1.images[3] = Image.createImage("/rambo_Green_Climb_back.png");
                    }
                    catch (IOException ex4) {}
                    break;
                }
                if (level1.images[4] == null) {
                    try {
                        level1.images[4] = Image.createImage("/rambo_green_roping.png");
                    }
                    catch (IOException ex5) {}
                    break;
                }
                // Reached only once all five player images are present.
                if (level1.game.menuIndex != level1.game.menuScreen.widthLimit) {
                    level1.game.menuIndex = level1.game.menuIndex+level1.images[4].getWidth();
                }
                // Assigned directly, so previousState keeps its old value, and the music check
                // below already sees state 15.
                state = 15;
                level1.startLevel(0, level1.levelIndex + 1);
                break;
            
        }
        // States 0, 1 and 16 never start music; any other state starts its tune once sound is
        // enabled and nothing is playing, which also restarts music after hideNotify.
        if (this.soundEnabled && !this.musicStarted) {
            switch (state) {
                case 0:
                case 1:
                case 16: {
                    break;
                }
                default: {
                    this.playMusic(state);
                    break;
                }
            }
        }
    }

    /**
     * Draws the loading text over the centred background with a BACK soft key, cycling the dots by
     * one step per call.
     */
    private void drawLoading(Graphics g) {
        String text = "";
        // tick keeps the value before wrapping; loadingTick then wraps at 8 and skips 0, so after
        // the first pass tick runs 2 to 8 and the text cycle follows tick % 6.
        ++this.loadingTick;
        int tick = this.loadingTick;
        ++this.loadingFrame;
        this.loadingFrame %= 4;
        this.loadingTick %= 8;
        
        if (this.loadingTick == 0) {
            ++this.loadingTick;
        }
        
        switch (tick % 6) {
            case 0: {
                text = "LOADING . . . . ";
                break;
            }
            case 1: {
                text = "LOADING . . .   ";
                break;
            }
            case 2: {
                text = "LOADING .       ";
                break;
            }
            case 3: {
                text = "LOADING .       ";
                break;
            }
            case 4: {
                text = "LOADING . .     ";
                break;
            }
            case 5: {
                text = "LOADING . . .   ";
                break;
            }
        }
        g.setColor(55, 0, 0);
        // The background image in slot 3 must be loaded.
        g.drawImage(this.images[3], (this.screenWidth - this.images[3].getWidth()) / 2, (this.screenHeight - this.images[3].getHeight()) / 2, 0);
        TextRenderer.drawText(g, text, (this.screenWidth - TextRenderer.getStringWidth(text, this.fontHeight)) / 2, this.screenHeight / 2, 0, this.fontHeight, 5);
        this.drawSoftKeys(g, null, "BACK");
    }

    /**
     * Posts itself back to the display queue first, so it keeps running for as long as the display
     * serves serial calls, and requests a repaint only when not paused and more than frameInterval
     * ms have passed. Example: with the last repaint at 1000 ms, a call at 1060 ms does nothing
     * and one at 1080 ms repaints.
     */
    public final void run() {
        display.callSerially(this);
        if (!paused) {
            lastTime = System.currentTimeMillis();
            if (lastTime - lastRepaintTime > frameInterval) {
                lastRepaintTime = lastTime;
                repaint();
            }
        }
    }

    /**
     * Only clears the pause; music resumes later through the music check in paint because
     * stopMusic cleared musicStarted.
     */
    public final void showNotify() {
        if (paused) {
            paused = false;
        }
    }

    /**
     * Pausing also stops and releases the music player.
     */
    public final void hideNotify() {
        paused = true;
        stopMusic();
    }

    /**
     * The Back command behaves like the right soft key code -7.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            keyPressed(-7);
        }
    }

    /**
     * Stores the old state before setting the new one, so previousState tracks the last change
     * made through this method.
     */
    public static void setState(int newState) {
        previousState = state;
        state = newState;
    }

    /**
     * Returns the part of text from offset count that fits in maxWidth, measured from the start of
     * text, and appends ".." when count is 0. Example: with 8 px characters and maxWidth 30,
     * widths reach 32 after four characters, so "ABC DEF" becomes "ABC..." with the space turned
     * into a dot. With count 0 the text must not be empty, since the last copied character is
     * read.
     */
    public final String clipText(String text, int maxWidth, int count) {
        // The buffer is prefilled with '#' marks that end the copy, so the result stops at the
        // first unwritten slot or at a '#' in the text, and is at most 50 characters long.
        char[] chars = new char[50];
        for (int i = 0; i < 50; ++i) {
            chars[i] = '#';
        }
        String clipped = "";
        int k = 0;
        int width = 0;
        // The loop adds each character's width before checking, so it stops one character after
        // the width reaches maxWidth or at the end of the text.
        for (; width < maxWidth && k < text.length(); width += TextRenderer.charWidth(text.charAt(k), this.fontHeight), ++k) {
        }
        // Two characters are dropped when the measured width exceeds the width of images[0].
        if (width > this.images[0].getWidth()) {
            k -= 2;
        }
        int l;
        // Positions past the end of text keep their '#' and so end the result.
        for (l = 0; l < k; ++l) {
            if (l + count < text.length()) {
                chars[l] = text.charAt(l + count);
            }
        }
        // For count 0 two dots follow the copied characters, and a trailing space becomes a dot.
        if (count == 0) {
            if (chars[l - 1] == ' ') {
                chars[l - 1] = '.';
            }
            chars[l] = '.';
            chars[l + 1] = '.';
        }
        // Builds the result one character at a time up to the first '#'.
        for (int m = 0; m < 50 && chars[m] != '#'; ++m) {
            clipped = new StringBuffer().append(clipped).append(chars[m]).toString();
        }
        return clipped;
    }
}
