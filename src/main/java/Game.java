import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers shared by the whole game: resource tables, one shared sequential resource stream,
 * record storage, key mapping, geometry and random numbers.
 */
public class Game extends MIDlet {

    public static DataInputStream resourceStream;
    public static short currentValue;
    public static int resourcePos;
    public static short[] currentKeys;
    public static short[] lookupKeys;
    public static int lookupIndex;
    public static int lookupPos;
    public static Hashtable resourceKeys = new Hashtable();
    public static Hashtable resourceOffsets = new Hashtable();
    public static Hashtable resourceSizes = new Hashtable();
    public static Random rng = new Random();
    public static Game instance;
    public static GameCanvas canvas;

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(final boolean unconditional) {
    }

    /**
     * loadResourceTable must have registered this file first, since tables are keyed by the name
     * with a leading "/". The shared stream is positioned at the first entry's offset, and that
     * entry's key goes into currentValue. Only one file can be open this way at a time because the
     * stream and keys are static.
     */
    public static void openResource(final String filename) throws Exception {
        final String s = "/" + filename;
        Game.currentKeys = (short[])Game.resourceKeys.get(s);
        Game.resourceSizes.get(s);
        Game.resourcePos = 0;
        Game.currentValue = Game.currentKeys[Game.resourcePos];
        Game.resourceStream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(s));
        Game.resourceStream.skip(((int[])Game.resourceOffsets.get(s))[Game.resourcePos]);
    }

    /**
     * Drops the stream and key table, then requests collection and yields for 20 ms.
     */
    public static void closeResource() throws Exception {
        Game.resourceStream.close();
        Game.resourceStream = null;
        Game.currentKeys = null;
        System.gc();
        Thread.currentThread();
        Thread.sleep(20L);
    }

    /**
     * The stream is not repositioned, so entries are read back to back and each caller must
     * consume exactly one entry before calling again. Afterwards currentValue holds the key of the
     * following entry, so read it before calling, as loadAllImages does. Past the last entry it
     * keeps the last key.
     */
    public static DataInputStream nextResource() throws Exception {
        ++Game.resourcePos;
        if (Game.resourcePos < Game.currentKeys.length) {
            Game.currentValue = Game.currentKeys[Game.resourcePos];
        }
        return Game.resourceStream;
    }

    /**
     * Table layout: int count, then three ints per entry in the order key, size, offset. Keys are
     * cast to short, so only their low 16 bits survive. Loading the same name again replaces the
     * earlier table.
     */
    public static void loadResourceTable(final String filename) throws Exception {
        final String s = "/" + filename;
        final DataInputStream dataStream = new DataInputStream(Game.instance.getClass().getResourceAsStream(s));
        final int len = dataStream.readInt();
        final short[] keys = new short[len];
        final int[] offsets = new int[len];
        final int[] sizes = new int[len];
        for (int i = 0; i < len; ++i) {
            keys[i] = (short)dataStream.readInt();
            sizes[i] = dataStream.readInt();
            offsets[i] = dataStream.readInt();
        }
        Game.resourceKeys.put(s, keys);
        Game.resourceOffsets.put(s, offsets);
        Game.resourceSizes.put(s, sizes);
        dataStream.close();
    }

    /**
     * Returns a fresh stream positioned at the entry whose key equals n, and the caller closes it.
     * The shared stream and currentKeys are left alone. n must be in the table, because with no
     * match lookupIndex stays -1 and the offset lookup throws ArrayIndexOutOfBoundsException.
     */
    public static DataInputStream openResourceAt(final String s, final int n) throws Exception {
        final String s2 = "/" + s;
        Game.lookupKeys = (short[])Game.resourceKeys.get(s2);
        Game.lookupIndex = -1;
        Game.lookupPos = 0;
        while (Game.lookupPos < Game.lookupKeys.length) {
            if (n == Game.lookupKeys[Game.lookupPos]) {
                Game.lookupIndex = Game.lookupPos;
                break;
            }
            ++Game.lookupPos;
        }
        Game.lookupPos = ((int[])Game.resourceOffsets.get(s2))[Game.lookupIndex];
        final DataInputStream ds = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(s2));
        ds.skip(Game.lookupPos);
        return ds;
    }

    /**
     * Layout: signed short count, then that many UTF strings. A count of 0 gives an empty array.
     */
    public static String[] readStringArray(final DataInputStream dataInputStream) throws Exception {
        int n = 0;
        final String[] array = new String[dataInputStream.readShort()];
        while (n < array.length) {
            array[n] = dataInputStream.readUTF();
            ++n;
        }
        return array;
    }

    public static void unloadResourceTable(final String s) throws Exception {
        final String s2 = "/" + s;
        Game.resourceKeys.remove(s2);
        Game.resourceOffsets.remove(s2);
        Game.resourceSizes.remove(s2);
        System.gc();
        Thread.currentThread();
        Thread.sleep(50L);
    }

    /**
     * Layout: signed short count, then that many ints. A count of zero or less returns null rather
     * than an empty array, and reads nothing more.
     */
    public static int[] readIntArray(final DataInputStream dataInputStream) throws Exception {
        final short short1;
        int[] array = null;
        if ((short1 = dataInputStream.readShort()) > 0) {
            array = new int[short1];
            for (int i = 0; i < array.length; ++i) {
                array[i] = dataInputStream.readInt();
            }
        }
        return array;
    }

    /**
     * The store keeps a single record: the first enumerated record is overwritten in place.
     */
    public static void saveRecord(final String s, final ByteArrayOutputStream byteArrayOutputStream) throws Exception {
        final RecordStore open = RecordStore.openRecordStore(s, true);
        RecordEnumeration enumerateRecords = null;
        try {
            enumerateRecords = open.enumerateRecords(null, null, false);
            open.setRecord(enumerateRecords.nextRecordId(), byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
        }
        catch (Exception ex) {
            // no record yet: create the first one
            open.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
        }
        open.closeRecordStore();
    }

    /**
     * The store must already exist because it is opened without create. The record bytes are held
     * in memory, so the returned stream stays usable after the store is closed.
     */
    public static DataInputStream openRecord(final String s) throws Exception {
        final RecordStore open = RecordStore.openRecordStore(s, false);
        final RecordEnumeration enumerateRecords = open.enumerateRecords(null, null, false);
        final byte[] nextRecord = enumerateRecords.nextRecord();
        final ByteArrayInputStream is = new ByteArrayInputStream(nextRecord);
        final DataInputStream dataInputStream = new DataInputStream(is);
        open.closeRecordStore();
        return dataInputStream;
    }

    // maps device-specific key codes to a common set of codes
    public static int mapKeyToCode(final int n) {
        // Digit keys 0 to 9 (codes 48 to 57, the same as their characters) pass through unchanged.
        // Any code not listed maps to 0.
        if (n >= 48 && n <= 57) {
            return n;
        }
        // Different raw codes can share one result. For example, -1003 and -8 both give 37.
        switch (n) {
            case -1003: {
                return 37;
            }
            case -1002: {
                return 34;
            }
            case -1001: {
                return 31;
            }
            case -1000: {
                return 30;
            }
            case -50: {
                return 38;
            }
            case -11: {
                return 34;
            }
            case -10: {
                return 33;
            }
            case -8: {
                return 37;
            }
            case -7: {
                return 31;
            }
            case -6: {
                return 30;
            }
            case -5: {
                return 32;
            }
            case -4: {
                return 4;
            }
            case -3: {
                return 3;
            }
            case -2: {
                return 2;
            }
            case -1: {
                return 1;
            }
            case 35: {
                return 36;
            }
            case 42: {
                return 35;
            }
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57: {
                return n - 48 + 48;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Codes 1 to 4 share actions 1 to 4 with the digit keys 2, 8, 4 and 6, and digit 5 shares an
     * action with code 32. Codes 35 and 36 pass through as they are, and anything unmapped gives
     * 0.
     */
    public static int mapKeyToGameAction(final int n) {
        final int code;
        switch (code = mapKeyToCode(n)) {
            case 1:
            case 50: {
                return 1;
            }
            case 2:
            case 56: {
                return 2;
            }
            case 3:
            case 52: {
                return 3;
            }
            case 4:
            case 54: {
                return 4;
            }
            case 30: {
                return 18;
            }
            case 31: {
                return 17;
            }
            case 32:
            case 53: {
                return 14;
            }
            case 35:
            case 36: {
                return code;
            }
            case 37: {
                return 16;
            }
            case 48: {
                return 15;
            }
            case 49: {
                return 10;
            }
            case 51: {
                return 11;
            }
            case 55: {
                return 12;
            }
            case 57: {
                return 13;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * A coarser table than mapKeyToGameAction: 30, 32, 33 and digit 5 all give 20, and 31 and 34
     * give 21. Code 37 passes through, and anything unmapped gives 0.
     */
    public static int mapKeyToAction(final int n) {
        switch (mapKeyToCode(n)) {
            case 1:
            case 50: {
                return 1;
            }
            case 2:
            case 56: {
                return 2;
            }
            case 3:
            case 52: {
                return 3;
            }
            case 4:
            case 54: {
                return 4;
            }
            case 30: {
                return 20;
            }
            case 31: {
                return 21;
            }
            case 32:
            case 53: {
                return 20;
            }
            case 33: {
                return 20;
            }
            case 34: {
                return 21;
            }
            case 35: {
                return 23;
            }
            case 36: {
                return 22;
            }
            case 37: {
                return 37;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Corner form: (n, n2) to (n3, n4) against (n5, n6) to (n7, n8). The comparisons are strict,
     * so rectangles that only share an edge do not overlap.
     */
    public static boolean rectsOverlap(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        return n5 < n3 && n6 < n4 && n7 > n && n8 > n2;
    }

    /**
     * Each rectangle is given as x, y, width, height, with the same strict edges.
     */
    public static boolean rectsOverlapOffset(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        return n5 < n + n3 && n6 < n2 + n4 && n5 + n7 > n && n6 + n8 > n2;
    }

    // rejects values that would bias the modulo result
    public static int random(final int n) {
        int nextInt;
        int n2;
        do {
            // n must be positive, since 0 makes the remainder throw ArithmeticException. The
            // draw is made non-negative, so the loop test goes negative only through overflow,
            // which happens in the last incomplete block of n values below Integer.MAX_VALUE;
            // those draws are retried.
            n2 = ((nextInt = Game.rng.nextInt() >>> 1) % n);
        } while (nextInt - n2 + (n - 1) < 0);
        return n2;
    }

    /**
     * Moves n by a random amount centred on zero with spread n >> n2. Example: n = 100 and n2 = 2
     * give spread 25, and random(25) minus 12 gives 88 to 112. n >> n2 must be at least 1, or
     * random throws.
     */
    public static int jitter(final int n, final int n2) {
        final int k = n >> n2;
        return n + Game.random(k) - (k >> 1);
    }

    public static int stepX;
    public static int stepY;

    /**
     * Steps from (n, n2) toward (n3, n4) by at most n5 along the longer axis, and the other axis
     * gets the proportional share, truncated toward zero. Ties go to x. The step is clamped to the
     * remaining distance, so it never overshoots. The result is left in stepX and stepY, and the
     * method returns false when both are 0. Example: (0,0) to (10,4) with n5 = 3 gives stepX 3 and
     * stepY 4*3/10 = 1.
     */
    public static boolean computeStep(final int n, final int n2, final int n3, final int n4, int n5) {
        Game.stepX = 0;
        Game.stepY = 0;
        if (Math.abs(n3 - n) < Math.abs(n4 - n2)) {
            if (n4 != n2) {
                if (Math.abs(n4 - n2) < n5) {
                    n5 = Math.abs(n4 - n2);
                }
                Game.stepY = ((n4 > n2) ? n5 : (-n5));
                Game.stepX = (n3 - n) * Game.stepY / (n4 - n2);
            }
        }
        else if (n3 != n) {
            if (Math.abs(n3 - n) < n5) {
                n5 = Math.abs(n3 - n);
            }
            Game.stepX = ((n3 > n) ? n5 : (-n5));
            Game.stepY = (n4 - n2) * Game.stepX / (n3 - n);
        }
        return Game.stepX != 0 || Game.stepY != 0;
    }

    /**
     * Every character of s must occur in s2, because a character's frame is its index in s2. Bits
     * of n3 follow the Graphics anchors: 8 right and 1 centred horizontally, 32 bottom and 2
     * centred vertically. Without them, (n, n2) is the top-left corner.
     */
    public static void drawText(final Graphics graphics, final String s, final int n, final int n2, final int n3, final TileSet set, final String s2) {
        final int length = s.length();
        final int cellWidth = set.cellWidth;
        final int cellHeight = set.cellHeight;
        final int n4 = ((n3 & 0x8) != 0x0) ? (n - length * cellWidth) : (((n3 & 0x1) != 0x0) ? (n - (length * cellWidth >> 1)) : n);
        final int n5 = ((n3 & 0x20) != 0x0) ? (n2 - cellHeight) : (((n3 & 0x2) != 0x0) ? (n2 - (cellHeight >> 1)) : n2);
        // Starts one cell to the left because the loop advances before drawing.
        int n6 = n4 - cellWidth;
        for (int i = 0; i < length; ++i) {
            final int index = s2.indexOf(s.charAt(i));
            n6 += cellWidth;
            set.drawFrame(index, n6, n5);
        }
    }

    /**
     * n selects the element type: 0 String, 1 Sprite, 2 Actor, 3 Effect. The array must be of that
     * type or the cast throws. Elements are released and nulled from the end, and a null array or
     * any other n does nothing.
     */
    public static void clearArray(final Object o, final int n) {
        if (o == null) {
            return;
        }
        switch (n) {
            case 0: {
                final String[] array;
                int length = (array = (String[])o).length;
                while (--length >= 0) {
                    array[length] = null;
                }
                return;
            }
            case 1: {
                final Sprite[] array2;
                int length2 = (array2 = (Sprite[])o).length;
                while (--length2 >= 0) {
                    if (array2[length2] != null) {
                        array2[length2].clearSequence();
                    }
                    array2[length2] = null;
                }
                return;
            }
            case 2: {
                final Actor[] array3;
                int length3 = (array3 = (Actor[])o).length;
                while (--length3 >= 0) {
                    if (array3[length3] != null) {
                        array3[length3].dispose();
                    }
                    array3[length3] = null;
                }
                return;
            }
            case 3: {
                final Effect[] array4;
                int length4 = (array4 = (Effect[])o).length;
                while (--length4 >= 0) {
                    if (array4[length4] != null) {
                        array4[length4].dispose();
                    }
                    array4[length4] = null;
                }
            }
        }
    }

    /**
     * instance is set first because the resource loaders reach the class through it.
     */
    public Game() throws Exception {
        Game.instance = this;
        canvas = new GameCanvas();
        Display.getDisplay((MIDlet)this).setCurrent(Game.canvas);
        Game.canvas.startLoop();
    }

    /**
     * instance is cleared last because destroyApp and notifyDestroyed are called through it.
     */
    public static void shutdown() {
        GameCanvas.saveSettings();
        GameCanvas.stopSound();
        Game.canvas.stopLoop();
        Game.canvas = null;
        Game.instance.destroyApp(true);
        Game.instance.notifyDestroyed();
        Game.instance = null;
    }

}
