package Elradex;

/** Texts and values the screens show. */
final class Strings {

    /** Help: texts[0] for keypads, texts[1] for touch screens. */
    static final String[] texts = {
        "MENUS: Up, Down, Left and Right move the selection, Fire or the left soft key chooses it and the right soft key goes back. "
            + "PLAYING: 4 or Left walks left and 6 or Right walks right; 8 or Down stops. 2 or Up jumps up, 1 jumps up to the left and 3 up to the right; jumps start from the ground. "
            + "5 or Fire throws the tongue: its ball catches enemies, and a caught fly lets you jump again in the air for a while. "
            + "Collect coins: every 400 give a life. Avoid spikes, fire and enemies, and reach the end of the world. "
            + "The right soft key pauses the game; there you can use your Shield, Helmet, Magnet and Coin Doubler. "
            + "Buy them with coins in POWER, and make them last longer in ABILITY.",
        "MENUS: Tap an item to choose it, drag a list to scroll it and tap BACK to go back. "
            + "PLAYING: the pad at the lower left: its top row jumps up to the left, up and up to the right; its lower row walks left, stops and walks right. Jumps start from the ground. "
            + "The button beside the pad throws the tongue: its ball catches enemies, and a caught fly lets you jump again in the air for a while. "
            + "Collect coins: every 400 give a life. Avoid spikes, fire and enemies, and reach the end of the world. "
            + "The button at the lower right pauses the game; there you can use your Shield, Helmet, Magnet and Coin Doubler. "
            + "Buy them with coins in POWER, and make them last longer in ABILITY."
    };

    /** Coins in each coin pack. */
    static final int[] prices = {1000, 2500, 5000};
}
