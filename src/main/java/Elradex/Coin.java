package Elradex;

/** A coin flying from a HUD icon to its slot in the item shop row. */
final class Coin {

    int x, y, velX, velY, targetX, targetY, frame;
}
