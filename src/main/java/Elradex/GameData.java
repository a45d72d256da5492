/*
 * Keeps the saved progress and stores it as one record in the RMS store ElradexData. load and save
 * move the same fields in the same order, so a change to one must be matched in the other. Only
 * coins, maxLevel, items, highScores and abilityLevels are written; the other fields start at
 * their defaults each run. Any exception is swallowed, so a failed load keeps whatever fields were
 * read before it.
 */
package Elradex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/** The saved progress, kept in one record of an RMS record store. */
final class GameData {

    private static final String STORE = "ElradexData";

    int coins;
    int maxLevel;
    /** 0 shield, 1 helmet, 2 magnet, 3 lives, 4 coin doubler. */
    int[] items = new int[5];
    /** Power-up durations: 0 shield, 1 helmet, 2 magnet, 3 fly grab. */
    int[] abilityLevels = {5, 5, 5, 5};
    int[] highScores = new int[5];
    int[] bought = new int[3];
    int bonus;
    boolean unlockPending;
    int difficulty;
    int selectedSlot;
    boolean[] powerupFlags = new boolean[5];

    /** Reads the saved record; with none, the defaults stay. */
    void load() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                // Record id 1 is the first record ever added to a store, which is the one save
                // creates.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                coins = in.readInt();
                maxLevel = in.readInt();
                // Items and high scores are interleaved by index, giving 2 + 10 + 4 = 16 ints, 64
                // bytes in all.
                for (int i = 0; i < 5; i++) {
                    items[i] = in.readInt();
                    highScores[i] = in.readInt();
                }
                for (int i = 0; i < 4; i++) {
                    abilityLevels[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(coins);
            out.writeInt(maxLevel);
            for (int i = 0; i < 5; i++) {
                out.writeInt(items[i]);
                out.writeInt(highScores[i]);
            }
            for (int i = 0; i < 4; i++) {
                out.writeInt(abilityLevels[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // The first save adds the record, which becomes id 1; later saves overwrite that
            // record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }
}
