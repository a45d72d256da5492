package Elradex;

/** A map cell: the id of the object record that starts there (-1 for none), and whether it has been spawned. */
final class Cell {

    int spriteId = -1;
    boolean processed;
}
