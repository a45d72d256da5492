package Elradex;

/** The background strip column drawn in each 20-px slice; the strip repeats every 12 columns. */
final class BackgroundData {

    static final int[][] layers = new int[1][600];

    static {
        for (int i = 0; i < 600; i++) {
            layers[0][i] = i % 12;
        }
    }
}
