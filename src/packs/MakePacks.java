/*
 * Generates binary resource files from fixed data. begin resets the shared buffer and stream that
 * shorts and command append to, so each entry is taken with toByteArray before the next begin.
 * tileSet returns one tile-set entry, and pack writes a file of entries behind its index. main
 * writes gr.pak and the staged gr0.pak, then builds lv.pak's single level in two passes: first the
 * display program, so that codeLength is known, then the header that precedes it.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;

/**
 * Writes the placeholder packs into the folder given as its argument, in the formats that
 * Game.loadResourceTable, TileSet.readFrames and Level.load read:
 * java src/packs/MakePacks.java src/main/resources
 */
public class MakePacks {

    static ByteArrayOutputStream bytes;
    static DataOutputStream out;
    /**
     * Summed over every command call and never reset; in main each counted equals the number of
     * shorts written, so it ends at 99, the program's length in shorts.
     */
    static int codeLength;

    static void begin() {
        MakePacks.bytes = new ByteArrayOutputStream();
        MakePacks.out = new DataOutputStream(MakePacks.bytes);
    }

    static void shorts(final int... values) throws Exception {
        for (final int v : values) {
            MakePacks.out.writeShort(v);
        }
    }

    /**
     * A tile set of plain frames, each filled with its own 4444 colour and set at an offset in
     * its cell.
     */
    static byte[] tileSet(final int cellWidth, final int cellHeight, final int offsetX, final int offsetY, final int width, final int height, final int... colours) throws Exception {
        MakePacks.begin();
        // Header: the width of all cells side by side, the height, the cell width and height, the
        // frame count, then one palette entry per frame; two 16-wide frames give a width of 32.
        MakePacks.shorts(cellWidth * colours.length, cellHeight, cellWidth, cellHeight, colours.length);
        MakePacks.shorts(colours);
        for (int i = 0; i < colours.length; ++i) {
            MakePacks.shorts(offsetX, offsetY, width, height);
            // Every pixel byte is the frame's index, so each frame shows only its own palette
            // colour.
            for (int p = 0; p < width * height; ++p) {
                MakePacks.out.writeByte(i);
            }
        }
        return MakePacks.bytes.toByteArray();
    }

    /**
     * A display command; counted is what Level.load adds to its count for it.
     */
    static void command(final int counted, final int... values) throws Exception {
        MakePacks.codeLength += counted;
        MakePacks.shorts(values);
    }

    /**
     * A pack: int count, then key, size and offset of each entry, then the entries.
     */
    static void pack(final String path, final int[] keys, final byte[]... entries) throws Exception {
        final DataOutputStream file = new DataOutputStream(new FileOutputStream(path));
        file.writeInt(keys.length);
        // Data starts after 4 bytes of count and 12 per entry (key, size, offset), so gr.pak's two
        // entries put the first one at 28; offsets count from the start of the file.
        int offset = 4 + 12 * keys.length;
        for (int i = 0; i < keys.length; ++i) {
            file.writeInt(keys[i]);
            file.writeInt(entries[i].length);
            file.writeInt(offset);
            offset += entries[i].length;
        }
        for (final byte[] entry : entries) {
            file.write(entry);
        }
        file.close();
    }

    public static void main(final String[] args) throws Exception {
        final String dir = args[0] + "/";
        // set 1: a green and a yellow 16 x 16 frame; set 10000: one blue 10 x 12 frame at (2, 4)
        // in its 16 x 16 cell, mirrored by the loader; set 2, in the staged pack: one orange 8 x 8
        MakePacks.pack(dir + "gr.pak", new int[] {1, 10000}, MakePacks.tileSet(16, 16, 0, 0, 16, 16, 0xF0F0, 0xFFF0), MakePacks.tileSet(16, 16, 2, 4, 10, 12, 0xF00F));
        MakePacks.pack(dir + "gr0.pak", new int[] {2}, MakePacks.tileSet(8, 8, 0, 0, 8, 8, 0xFF80));

        MakePacks.begin();
        // colours are two shorts, high and low half; 32000 and 32001 refer to the constants 1 and 60
        MakePacks.command(8, 2, 0x0033, 0x6699, 0, 0, 176, 208, 1);           // sky
        MakePacks.command(8, 2, 0x008B, 0x5A2B, 0, 176, 176, 32, 1);          // ground
        MakePacks.command(6, 4, 0, 0, 176, 176, 1);                           // clip above the ground
        MakePacks.command(8, 2, 0x0000, 0xAA00, 20, 140, 60, 6, 32000);       // platform
        MakePacks.command(8, 1, 0x00FF, 0xFFFF, 100, 100, 50, 40, 1);         // white frame of the zone
        MakePacks.command(8, 3, 0x00FF, 0xFF00, 10, 20, 150, 0, 1);           // yellow line
        MakePacks.command(8, 3, 0x00FF, 0x0000, 10, 24, 150, 0, 0);           // a disabled red line
        MakePacks.command(5, 0, 0, 32001, 124, 1);                            // the green sprite on the platform
        MakePacks.command(6, 7, 0, 150, 150, 1, 1);                           // mirrored blue frame in the trigger zone
        MakePacks.command(6, 5, 0, 110, 30, 40, 30);                          // buffer at (110, 30), 40 x 30
        MakePacks.command(8, 2, 0x0044, 0x4444, 110, 30, 40, 30, 1);          // grey
        MakePacks.command(8, 3, 0x00FF, 0x0000, 110, 30, 39, 29, 1);          // red diagonal
        MakePacks.command(6, 7, 1, 126, 41, 0, 1);                            // orange frame of the staged set
        MakePacks.command(5, 0, 0, 134, 37, 1);                               // green sprite
        MakePacks.command(1, 6);
        final byte[] program = MakePacks.bytes.toByteArray();

        MakePacks.begin();
        MakePacks.shorts(1, 1);                        // sprites: set 1
        MakePacks.shorts(2, 10000, 2);                 // frames: sets 10000 and 2
        MakePacks.shorts(2, 1, 60);                    // constants
        // Level.load reads the program length before the program, which is why the program was
        // built first in its own buffer.
        MakePacks.shorts(MakePacks.codeLength);
        MakePacks.out.write(program);
        MakePacks.shorts(60, 124, 0, 32);              // start, right and bottom margins
        // Floors, led by the count 2: x, y, width, the number hitIndex reports, and an enable
        // value; the platform's 32000 enables it through the constant 1.
        MakePacks.shorts(2, 20, 140, 60, 1, 32000, 0, 176, 176, 2, 1);
        // Zones, led by the count 2: x, y, width, height and attribute; 100 marks the trigger zone
        // around the mirrored frame at (150, 150).
        MakePacks.shorts(2, 100, 100, 50, 40, 1, 150, 150, 26, 26, 100);
        MakePacks.pack(dir + "lv.pak", new int[] {0}, MakePacks.bytes.toByteArray());
    }

}
