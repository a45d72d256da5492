package Elradex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The frog. posX - GameLevel.cameraX is its x on the map and posY its y on the map; it is drawn at
 * posX + scrollOffset, posY + cameraY. animState 12 is alive, 10 dead and waiting to come back.
 */
final class Player2 {

    GameCanvas canvas;
    int posX, posY, width, height;
    /** Frame sizes of the walk, climb and tongue sheets. */
    int walkWidth, walkHeight, sheetHeight, climbWidth, climbHeight, tongueWidth, tongueHeight;
    /** speed is how fast the view follows it up and down; speedY its fall, negative while rising. */
    int speed = 5, speedX, speedY, topOffset;
    /** keyAction is 10 while a jump can start; direction 3 faces left, 4 right. */
    int animState, animId, animDelay, keyAction, direction = 4;
    int jumpTimer, deadTimer, airJumps, maxJumps, stunTimer, flashTimer;
    /** The lotus platform it touched in the last frame, or -1. */
    int platformIndex = -1;
    /** The grab hand: out while grabTimer counts 1 to 29, grabOffset from the frog, grabY on the screen. */
    int grabTimer, grabOffset, grabY;
    int ropeLength, ropeOffsetX, ropeY;
    /** walking: it walks, or jumps sideways, the way it faces; invulnerable: back from a death, no object kills it while it blinks. */
    boolean active, jumping, walking, ducking, climbing, flying, invulnerable, grabbing, ropeOut, ropeVisible;

    private boolean standing;
    private int frame;
    /** cameraX + scrollOffset in the last frame: the background moves while the view does. */
    private int lastView;

    Player2(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /** 22 jump up, -1 jump left, 53 jump right, -2 walk left, -4 walk right, 23 down, 24 the tongue. */
    void performAction(int code) {
        if (animState == 10 || stunTimer > 0) {
            return;
        }
        ducking = false;
        switch (code) {
            case 22:
                jump(0);
                break;
            case -1:
                jump(-1);
                break;
            case 53:
                jump(1);
                break;
            case -2:
                walking = true;
                direction = 3;
                break;
            case -4:
                walking = true;
                direction = 4;
                break;
            case 23:
                walking = false;
                ducking = standing;
                break;
            case 24:
                if (!grabbing) {
                    grabbing = true;
                    grabTimer = 1;
                }
                break;
        }
    }

    /** From the ground, or in the air while the fly-grab boost lasts. */
    private void jump(int dir) {
        if (!standing) {
            airJumps++;
        }
        speedY = -11;
        jumping = true;
        standing = false;
        walking = dir != 0;
        if (dir != 0) {
            direction = dir < 0 ? 3 : 4;
        }
    }

    void update() {
        GameLevel level = canvas.gameWorld;
        if (stunTimer > 0) {
            stunTimer--;
        }
        if (animState == 10) {
            if (++deadTimer >= 20) {
                if (level.startLives <= 0) {
                    openDialog(level, 12);
                } else {
                    respawn(level);
                }
            }
            return;
        }
        width = walkWidth;
        height = walkHeight;
        frame++;
        if (flashTimer > 0 && --flashTimer == 0) {
            invulnerable = false;
        }
        int dx = stunTimer > 0 ? 0 : walkDir() * (jumping ? 5 : 4);
        standing = false;
        if (platformIndex >= 0) {
            Sprite platform = level.sprites[platformIndex];
            platformIndex = -1;
            if (speedY >= 0 && posY + height <= platform.y + 8) {
                posY = platform.y - height;
                dx += platform.moveX;
                land();
            }
        }
        if (dx != 0) {
            int mapX = posX - level.cameraX + dx;
            if (mapX + width >= level.mapPixelWidth) {
                openDialog(level, 17);
                return;
            }
            if (posX + level.scrollOffset + dx < 0 || wall(level, (dx > 0 ? mapX + width - 1 : mapX) / level.tileSize)) {
                // A wall stops a walk; a jump keeps its way and goes on once past it.
                if (!jumping) {
                    walking = false;
                }
            } else {
                posX += dx;
            }
        }
        if (!standing) {
            speedY = Math.min(speedY + 1, 10);
            for (int i = 0; i < speedY; i++) {
                boolean solid = (posY + height) % level.rowHeight == 0 && solidRow(level, (posY + height) / level.rowHeight, -1);
                if (animState == 10) {
                    return;
                }
                if (solid) {
                    land();
                    break;
                }
                posY++;
            }
            for (int i = 0; i < -speedY; i++) {
                if (posY > 0 && posY % level.rowHeight == 0 && solidRow(level, posY / level.rowHeight - 1, 0)) {
                    speedY = 0;
                    break;
                }
                posY--;
            }
        }
        keyAction = standing || (flying && airJumps < maxJumps) ? 10 : 0;
        if (grabbing) {
            grabOffset = (grabTimer < 15 ? grabTimer : 30 - grabTimer) * 6;
            grabY = posY + level.cameraY + height / 4;
            if (++grabTimer >= 30) {
                grabbing = false;
                grabTimer = 0;
            }
        }
        // The view follows to the right while the frog is past 3 tiles, and back left under them.
        int view = level.cameraX + level.scrollOffset;
        level.scrollFast = walkDir() < 0 && posX + level.scrollOffset < 3 * level.tileSize;
        level.reverseScroll = !level.scrollFast;
        if (view < lastView) {
            level.scrollStart--;
        }
        lastView = view;
        if (posY > level.mapHeightTiles * level.rowHeight) {
            level.resetPlayer();
        }
    }

    /** -1 walking left, 1 right, 0 standing. */
    private int walkDir() {
        return walking ? (direction == 3 ? -1 : 1) : 0;
    }

    /** 12 game over, 17 level complete: the dialog and its music. */
    private void openDialog(GameLevel level, int screenState) {
        level.screenState = screenState;
        level.menuSelection = 0;
        canvas.stopMusic();
        canvas.playMusic(screenState);
    }

    private void land() {
        speedY = 0;
        standing = true;
        if (jumping) {
            jumping = false;
            walking = false;
        }
        airJumps = 0;
    }

    /** A solid tile in this row under the frog's width; direction -1, falling onto it, lets a hazard tile kill. */
    private boolean solidRow(GameLevel level, int row, int direction) {
        int mapX = posX - level.cameraX;
        boolean solid = false;
        for (int col = mapX / level.tileSize; col <= (mapX + width - 1) / level.tileSize; col++) {
            solid |= level.isSolid(col, row, direction);
        }
        return solid;
    }

    private boolean wall(GameLevel level, int col) {
        for (int row = posY / level.rowHeight; posY >= 0 && row <= (posY + height - 1) / level.rowHeight; row++) {
            if (level.isSolid(col, row, 0)) {
                return true;
            }
        }
        return false;
    }

    /** Back on the first solid column two tiles into the view. */
    private void respawn(GameLevel level) {
        for (int col = (2 * level.tileSize - level.cameraX - level.scrollOffset) / level.tileSize; col < level.tileIds[0].length; col++) {
            for (int row = 0; row < level.mapHeightTiles; row++) {
                if (level.isSolid(col, row, 0)) {
                    posX = col * level.tileSize + level.cameraX;
                    posY = row * level.rowHeight - height;
                    walking = false;
                    speedY = 0;
                    animState = 12;
                    flashTimer = 20;
                    invulnerable = true;
                    return;
                }
            }
        }
    }

    /** The walk, climb (in the air) or tongue sheet for its state and facing; it blinks while flashTimer runs. */
    void draw(Graphics g) {
        if (animState == 10 || flashTimer % 2 == 1) {
            return;
        }
        Image[] images = canvas.gameWorld.images;
        boolean left = direction == 3;
        int sx = posX + canvas.gameWorld.scrollOffset;
        int sy = posY + canvas.gameWorld.cameraY;
        if (grabbing) {
            Image ball = images[29];
            Image tongue = images[27];
            int ballX = left ? sx - width / 2 - grabOffset : sx + grabOffset + ball.getWidth() / 2;
            for (int x = left ? ballX + ball.getWidth() / 2 : sx + width; x < (left ? sx : ballX); x += tongue.getWidth()) {
                g.drawImage(tongue, x, grabY + ball.getHeight() / 2, 0);
            }
            canvas.drawClippedImage(g, ball, ball.getWidth() / 2, ball.getHeight(), ballX, grabY, left ? 1 : 0, 0);
            canvas.drawClippedImage(g, images[4], tongueWidth, tongueHeight, sx, sy + height - tongueHeight, grabTimer / 8, 0);
        } else if (!standing) {
            canvas.drawClippedImage(g, images[left ? 3 : 1], climbWidth, climbHeight, sx, sy + height - climbHeight, speedY < 0 ? 0 : 8, 0);
        } else {
            canvas.drawClippedImage(g, images[left ? 2 : 0], walkWidth, walkHeight, sx, sy, ducking ? 16 : !walking ? 0 : 1 + frame % 15, 0);
        }
    }
}
