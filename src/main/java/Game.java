import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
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
    public static short currentKey;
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
     * entry's key goes into currentKey. Only one file can be open this way at a time because the
     * stream and keys are static.
     */
    public static void openResource(final String filename) throws Exception {
        final String s = "/" + filename;
        Game.currentKeys = (short[])Game.resourceKeys.get(s);
        Game.resourcePos = 0;
        Game.currentKey = Game.currentKeys[Game.resourcePos];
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
        Thread.sleep(20L);
    }

    /**
     * The stream is not repositioned, so entries are read back to back and each caller must
     * consume exactly one entry before calling again. Afterwards currentKey holds the key of the
     * following entry, so read it before calling, as loadAllImages does. Past the last entry it
     * keeps the last key.
     */
    public static DataInputStream nextResource() throws Exception {
        ++Game.resourcePos;
        if (Game.resourcePos < Game.currentKeys.length) {
            Game.currentKey = Game.currentKeys[Game.resourcePos];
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
     * Returns a fresh stream positioned at the entry with this key, and the caller closes it.
     * The shared stream and currentKeys are left alone. key must be in the table, because with no
     * match lookupIndex stays -1 and the offset lookup throws ArrayIndexOutOfBoundsException.
     */
    public static DataInputStream openResourceAt(final String filename, final int key) throws Exception {
        final String s = "/" + filename;
        Game.lookupKeys = (short[])Game.resourceKeys.get(s);
        Game.lookupIndex = -1;
        Game.lookupPos = 0;
        while (Game.lookupPos < Game.lookupKeys.length) {
            if (key == Game.lookupKeys[Game.lookupPos]) {
                Game.lookupIndex = Game.lookupPos;
                break;
            }
            ++Game.lookupPos;
        }
        Game.lookupPos = ((int[])Game.resourceOffsets.get(s))[Game.lookupIndex];
        final DataInputStream ds = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(s));
        ds.skip(Game.lookupPos);
        return ds;
    }

    /**
     * Layout: signed short count, then that many UTF strings. A count of 0 gives an empty array.
     */
    public static String[] readStringArray(final DataInputStream dataInputStream) throws Exception {
        int i = 0;
        final String[] array = new String[dataInputStream.readShort()];
        while (i < array.length) {
            array[i] = dataInputStream.readUTF();
            ++i;
        }
        return array;
    }

    public static void unloadResourceTable(final String filename) throws Exception {
        final String s = "/" + filename;
        Game.resourceKeys.remove(s);
        Game.resourceOffsets.remove(s);
        Game.resourceSizes.remove(s);
        System.gc();
        Thread.sleep(50L);
    }

    /**
     * Layout: signed short count, then that many ints. A count of zero or less returns null rather
     * than an empty array, and reads nothing more.
     */
    public static int[] readIntArray(final DataInputStream dataInputStream) throws Exception {
        final short count;
        int[] array = null;
        if ((count = dataInputStream.readShort()) > 0) {
            array = new int[count];
            for (int i = 0; i < array.length; ++i) {
                array[i] = dataInputStream.readInt();
            }
        }
        return array;
    }

    /**
     * The store keeps a single record: the first enumerated record is overwritten in place.
     */
    public static void saveRecord(final String name, final ByteArrayOutputStream bytes) throws Exception {
        final RecordStore store = RecordStore.openRecordStore(name, true);
        RecordEnumeration records = null;
        try {
            records = store.enumerateRecords(null, null, false);
            store.setRecord(records.nextRecordId(), bytes.toByteArray(), 0, bytes.size());
        }
        catch (Exception ex) {
            // no record yet: create the first one
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
        }
        store.closeRecordStore();
    }

    /**
     * The store must already exist because it is opened without create. The record bytes are held
     * in memory, so the returned stream stays usable after the store is closed.
     */
    public static DataInputStream openRecord(final String name) throws Exception {
        final RecordStore store = RecordStore.openRecordStore(name, false);
        final RecordEnumeration records = store.enumerateRecords(null, null, false);
        final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
        store.closeRecordStore();
        return dataInputStream;
    }

    // maps device-specific key codes to a common set of codes
    public static int mapKeyToCode(final int keyCode) {
        // Digit keys 0 to 9 (codes 48 to 57, the same as their characters) pass through unchanged.
        // Any code not listed maps to 0.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return keyCode;
        }
        // Different raw codes can share one result. For example, -1003 and -8 both give 37.
        switch (keyCode) {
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
            case Canvas.KEY_POUND: {
                return 36;
            }
            case Canvas.KEY_STAR: {
                return 35;
            }
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9: {
                return keyCode;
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
    public static int mapKeyToGameAction(final int keyCode) {
        final int code;
        switch (code = mapKeyToCode(keyCode)) {
            case 1:
            case Canvas.KEY_NUM2: {
                return 1;
            }
            case 2:
            case Canvas.KEY_NUM8: {
                return 2;
            }
            case 3:
            case Canvas.KEY_NUM4: {
                return 3;
            }
            case 4:
            case Canvas.KEY_NUM6: {
                return 4;
            }
            case 30: {
                return 18;
            }
            case 31: {
                return 17;
            }
            case 32:
            case Canvas.KEY_NUM5: {
                return 14;
            }
            case 35:
            case 36: {
                return code;
            }
            case 37: {
                return 16;
            }
            case Canvas.KEY_NUM0: {
                return 15;
            }
            case Canvas.KEY_NUM1: {
                return 10;
            }
            case Canvas.KEY_NUM3: {
                return 11;
            }
            case Canvas.KEY_NUM7: {
                return 12;
            }
            case Canvas.KEY_NUM9: {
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
    public static int mapKeyToAction(final int keyCode) {
        switch (mapKeyToCode(keyCode)) {
            case 1:
            case Canvas.KEY_NUM2: {
                return 1;
            }
            case 2:
            case Canvas.KEY_NUM8: {
                return 2;
            }
            case 3:
            case Canvas.KEY_NUM4: {
                return 3;
            }
            case 4:
            case Canvas.KEY_NUM6: {
                return 4;
            }
            case 30: {
                return 20;
            }
            case 31: {
                return 21;
            }
            case 32:
            case Canvas.KEY_NUM5: {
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
     * Corner form: (left, top) to (right, bottom) against (left2, top2) to (right2, bottom2). The
     * comparisons are strict, so rectangles that only share an edge do not overlap.
     */
    public static boolean rectsOverlap(final int left, final int top, final int right, final int bottom, final int left2, final int top2, final int right2, final int bottom2) {
        return left2 < right && top2 < bottom && right2 > left && bottom2 > top;
    }

    /**
     * Each rectangle is given as x, y, width, height, with the same strict edges.
     */
    public static boolean rectsOverlapOffset(final int x, final int y, final int width, final int height, final int x2, final int y2, final int width2, final int height2) {
        return x2 < x + width && y2 < y + height && x2 + width2 > x && y2 + height2 > y;
    }

    // rejects values that would bias the modulo result
    public static int random(final int bound) {
        int draw;
        int result;
        do {
            // bound must be positive, since 0 makes the remainder throw ArithmeticException. The
            // draw is made non-negative, so the loop test goes negative only through overflow,
            // which happens in the last incomplete block of bound values below Integer.MAX_VALUE;
            // those draws are retried.
            result = ((draw = Game.rng.nextInt() >>> 1) % bound);
        } while (draw - result + (bound - 1) < 0);
        return result;
    }

    /**
     * Moves value by a random amount centred on zero with spread value >> shift. Example: value =
     * 100 and shift = 2 give spread 25, and random(25) minus 12 gives 88 to 112. value >> shift
     * must be at least 1, or random throws.
     */
    public static int jitter(final int value, final int shift) {
        final int spread = value >> shift;
        return value + Game.random(spread) - (spread >> 1);
    }

    public static int stepX;
    public static int stepY;

    /**
     * Steps from (fromX, fromY) toward (toX, toY) by at most step along the longer axis, and the
     * other axis gets the proportional share, truncated toward zero. Ties go to x. The step is
     * clamped to the remaining distance, so it never overshoots. The result is left in stepX and
     * stepY, and the method returns false when both are 0. Example: (0,0) to (10,4) with step = 3
     * gives stepX 3 and stepY 4*3/10 = 1.
     */
    public static boolean computeStep(final int fromX, final int fromY, final int toX, final int toY, int step) {
        Game.stepX = 0;
        Game.stepY = 0;
        if (Math.abs(toX - fromX) < Math.abs(toY - fromY)) {
            if (toY != fromY) {
                if (Math.abs(toY - fromY) < step) {
                    step = Math.abs(toY - fromY);
                }
                Game.stepY = ((toY > fromY) ? step : (-step));
                Game.stepX = (toX - fromX) * Game.stepY / (toY - fromY);
            }
        }
        else if (toX != fromX) {
            if (Math.abs(toX - fromX) < step) {
                step = Math.abs(toX - fromX);
            }
            Game.stepX = ((toX > fromX) ? step : (-step));
            Game.stepY = (toY - fromY) * Game.stepX / (toX - fromX);
        }
        return Game.stepX != 0 || Game.stepY != 0;
    }

    /**
     * Every character of text must occur in chars, because a character's frame is its index in
     * chars. The anchor bits are those of Graphics: RIGHT or HCENTER, BOTTOM or VCENTER. Without
     * them, (x, y) is the top-left corner.
     */
    public static void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor, final TileSet set, final String chars) {
        final int length = text.length();
        final int cellWidth = set.cellWidth;
        final int cellHeight = set.cellHeight;
        final int left = ((anchor & Graphics.RIGHT) != 0) ? (x - length * cellWidth) : (((anchor & Graphics.HCENTER) != 0) ? (x - (length * cellWidth >> 1)) : x);
        final int top = ((anchor & Graphics.BOTTOM) != 0) ? (y - cellHeight) : (((anchor & Graphics.VCENTER) != 0) ? (y - (cellHeight >> 1)) : y);
        // Starts one cell to the left because the loop advances before drawing.
        int cellX = left - cellWidth;
        for (int i = 0; i < length; ++i) {
            final int index = chars.indexOf(text.charAt(i));
            cellX += cellWidth;
            set.drawFrame(index, cellX, top);
        }
    }

    /**
     * type selects the element type: 0 String, 1 Sprite, 2 Actor, 3 Effect. The array must be of
     * that type or the cast throws. Elements are released and nulled from the end, and a null
     * array or any other type does nothing.
     */
    public static void clearArray(final Object o, final int type) {
        if (o == null) {
            return;
        }
        switch (type) {
            case 0: {
                final String[] array = (String[])o;
                int length = array.length;
                while (--length >= 0) {
                    array[length] = null;
                }
                return;
            }
            case 1: {
                final Sprite[] array = (Sprite[])o;
                int length = array.length;
                while (--length >= 0) {
                    if (array[length] != null) {
                        array[length].clearSequence();
                    }
                    array[length] = null;
                }
                return;
            }
            case 2: {
                final Actor[] array = (Actor[])o;
                int length = array.length;
                while (--length >= 0) {
                    if (array[length] != null) {
                        array[length].dispose();
                    }
                    array[length] = null;
                }
                return;
            }
            case 3: {
                final Effect[] array = (Effect[])o;
                int length = array.length;
                while (--length >= 0) {
                    if (array[length] != null) {
                        array[length].dispose();
                    }
                    array[length] = null;
                }
            }
        }
    }

    /**
     * instance is set first because the resource loaders reach the class through it.
     */
    public Game() throws Exception {
        Game.instance = this;
        Game.canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(Game.canvas);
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
