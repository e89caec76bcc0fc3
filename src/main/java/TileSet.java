/*
 * Decodes palette-indexed images from pak resources into one 16-bit pixel array per cell, with
 * horizontally mirrored copies for high ids. It also keeps a static registry of TileSets by id in
 * images and imageIds. loadAllImages fills the registry from gr.pak. loadStage(0) then counts the
 * numbered packs gr0.pak, gr1.pak and so on and enlarges the arrays. Calls with stages 1 to 4 load
 * their images in four portions, resuming where the previous call stopped. Frames are drawn with
 * DirectGraphics.drawPixels in the 4444 ARGB short format.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class TileSet
{

    /**
     * One array per frame. It is null when the cell has zero width or height.
     */
    public short[][] pixels;
    public int width;
    public int height;
    public int cellWidth;
    public int cellHeight;
    /**
     * Per-frame position of the trimmed pixel rectangle inside the cell.
     */
    public short[] offsetX;
    public short[] offsetY;
    public short[] cellPixelW;
    public short[] cellPixelH;
    public static TileSet[] images;
    public static short[] imageIds;
    public static int imageCount;
    /**
     * -1 means the packs have not been counted yet, so loadStage(0) counts them only once.
     */
    public static int pakCount = -1;
    private static int totalSize;
    private static int remaining;
    /**
     * Loading progress kept between loadStage calls: the pack being read, the next free slot, the
     * slot where the current stage stops, and whether a pack is still open.
     */
    private static int stageIndex;
    private static int writeIndex;
    private static int endIndex;
    private static boolean loading;
    public static short[] pixelBuffer;
    public static short[] palette;

    public final void drawFrameDirect(DirectGraphics graphics, int frame, int x, int y) {
        // Scan length is the frame's pixel width and transparency is on. Pixels are drawn at the
        // cell position plus the frame's offsets.
        graphics.drawPixels(this.pixels[frame], true, 0, this.cellPixelW[frame], x + this.offsetX[frame], y + this.offsetY[frame], this.cellPixelW[frame], this.cellPixelH[frame], 0, 4444);
    }

    public final void drawFrame(int frame, int x, int y) {
        GameCanvas.directGraphics.drawPixels(this.pixels[frame], true, 0, this.cellPixelW[frame], x + this.offsetX[frame], y + this.offsetY[frame], this.cellPixelW[frame], this.cellPixelH[frame], 0, 4444);
    }

    /**
     * The table for gr.pak must already be loaded, and it is unloaded here. Each id is taken
     * before nextResource moves currentKey on.
     */
    public static void loadAllImages() throws Exception {
        Game.openResource("gr.pak");
        TileSet.imageCount = Game.currentKeys.length;
        TileSet.imageIds = new short[TileSet.imageCount];
        TileSet.images = new TileSet[TileSet.imageCount];
        for (int i = 0; i < TileSet.imageCount; ++i) {
            TileSet.imageIds[i] = Game.currentKey;
            TileSet.images[i] = readFrames(TileSet.imageIds[i], Game.nextResource());
        }
        Game.closeResource();
        Game.unloadResourceTable("gr.pak");
    }

    /**
     * Each gr<n>.pak table must already be registered with Game.loadResourceTable, because
     * openResource reads it. Stage 0 must come first, after loadAllImages, so that imageCount is
     * set.
     */
    public static void loadStage(int stage) throws Exception {
        switch (stage) {
            case 0: {
                TileSet.totalSize = 0;
                if (TileSet.pakCount == -1) {
                    TileSet.pakCount = 0;
                    // count the numbered pak files until one is missing
                    try {
                        while (true) {
                            // Reads the leading int of each pack, the entry count that
                            // loadResourceTable also reads, and adds it to totalSize. The loop
                            // stops at the first pack that fails to open or read.
                            final DataInputStream dis = new DataInputStream(Game.instance.getClass().getResourceAsStream("/gr" + TileSet.pakCount + ".pak"));
                            TileSet.totalSize += dis.readInt();
                            dis.close();
                            ++TileSet.pakCount;
                        }
                    } catch (Throwable t) {
                    }
                }
                // With nothing to load, the arrays keep their current size and stages 1 to 4 find
                // no pack to read.
                if (TileSet.pakCount == 0 || TileSet.totalSize == 0) {
                    return;
                }
                TileSet.stageIndex = 0;
                TileSet.writeIndex = TileSet.imageCount;
                final TileSet[] oldImages = TileSet.images;
                final short[] oldIds = TileSet.imageIds;
                TileSet.images = new TileSet[TileSet.totalSize + TileSet.imageCount];
                TileSet.imageIds = new short[TileSet.totalSize + TileSet.imageCount];
                // Copies the images already loaded into the front of the enlarged arrays. Later
                // slots start with id 0 and a null image.
                while (--TileSet.writeIndex >= 0) {
                    TileSet.images[TileSet.writeIndex] = oldImages[TileSet.writeIndex];
                    TileSet.imageIds[TileSet.writeIndex] = oldIds[TileSet.writeIndex];
                }
                TileSet.writeIndex = TileSet.imageCount;
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4: {
                switch (stage) {
                    case 1:
                        // Stage limits are a quarter, a half, three quarters and all of totalSize,
                        // counted after the first imageCount slots. Example: totalSize 40 and
                        // imageCount 10 give an endIndex of 20 for stage 1.
                        TileSet.endIndex = TileSet.totalSize >> 2;
                        break;
                    case 2:
                        TileSet.endIndex = TileSet.totalSize >> 1;
                        break;
                    case 3:
                        TileSet.endIndex = TileSet.totalSize - (TileSet.totalSize >> 2);
                        break;
                    default:
                        TileSet.endIndex = TileSet.totalSize;
                        break;
                }
                TileSet.endIndex += TileSet.imageCount;
                while (TileSet.stageIndex < TileSet.pakCount) {
                    // When a pack was left open by the previous stage, it is not reopened, and
                    // remaining keeps its count.
                    if (!TileSet.loading) {
                        Game.openResource("gr" + TileSet.stageIndex + ".pak");
                        TileSet.remaining = Game.currentKeys.length;
                        TileSet.loading = true;
                    }
                    while (--TileSet.remaining >= 0) {
                        // Stops after writing slot endIndex. In the example, stage 1 writes slots
                        // 10 to 20, and stage 2 goes on from slot 21.
                        TileSet.imageIds[TileSet.writeIndex] = Game.currentKey;
                        TileSet.images[TileSet.writeIndex] = readFrames(TileSet.imageIds[TileSet.writeIndex], Game.nextResource());
                        System.gc();
                        Thread.sleep(20L);
                        // The pack stays open, and the next stage goes on from here.
                        if (++TileSet.writeIndex > TileSet.endIndex) {
                            return;
                        }
                    }
                    // The pack is fully read, so it is closed and its table dropped before moving
                    // on to the next pack.
                    Game.closeResource();
                    Game.unloadResourceTable("gr" + TileSet.stageIndex + ".pak");
                    TileSet.loading = false;
                    ++TileSet.stageIndex;
                }
                break;
            }
            default:
                break;
        }
        if (stage == 4) {
            System.gc();
        }
    }

    /**
     * Scans from the end, so the last of any duplicate ids wins. An unknown id falls back to slot
     * 0. Slots not yet filled hold id 0 with a null image, so a lookup of 0 can return null.
     */
    public static TileSet findImage(int id) {
        int i = TileSet.imageIds.length;
        while (--i >= 0 && id != TileSet.imageIds[i]) {
        }
        if (i == -1) {
            System.out.println("Image not found: " + id);
            i = 0;
        }
        return TileSet.images[i];
    }

    public static Image createImage(int w, int h) {
        return Image.createImage(w, h);
    }

    // ids of 10000 and above also get horizontally mirrored copies of every frame
    private static TileSet readFrames(final short id, final DataInputStream ds) throws Exception {
        final TileSet set = new TileSet();
        final boolean mirrored = id >= 10000;
        set.width = ds.readShort();
        set.height = ds.readShort();
        final int cellWidth = ds.readShort();
        final int cellHeight = ds.readShort();
        set.cellWidth = cellWidth;
        set.cellHeight = cellHeight;
        // The palette is static and replaced for every image read.
        TileSet.palette = new short[ds.readShort()];
        for (int i = 0; i < TileSet.palette.length; ++i) {
            TileSet.palette[i] = ds.readShort();
        }
        final int cells = set.width / cellWidth;
        set.offsetX = new short[mirrored ? (cells << 1) : cells];
        set.offsetY = new short[mirrored ? (cells << 1) : cells];
        set.cellPixelW = new short[mirrored ? (cells << 1) : cells];
        set.cellPixelH = new short[mirrored ? (cells << 1) : cells];
        set.pixels = new short[mirrored ? (cells << 1) : cells][];
        for (int cell = 0; cell < cells; ++cell) {
            set.offsetX[cell] = ds.readShort();
            set.offsetY[cell] = ds.readShort();
            if (mirrored) {
                set.offsetX[cell + cells] = set.offsetX[cell];
                set.offsetY[cell + cells] = set.offsetY[cell];
            }
            final short pixelWidth = ds.readShort();
            set.cellPixelW[cell] = pixelWidth;
            final short pixelHeight = ds.readShort();
            set.cellPixelH[cell] = pixelHeight;
            final int size = pixelWidth * pixelHeight;
            // pixelBuffer aliases the frame's array, so filling the buffer fills the frame.
            TileSet.pixelBuffer = (set.pixels[cell] = new short[size]);
            // An empty cell reads no pixel bytes, and its mirrored slot keeps a null array with
            // the copied offsets.
            if (pixelWidth == 0 || pixelHeight == 0) {
                set.pixels[cell] = null;
            } else {
                for (int i = 0; i < size; ++i) {
                    final int unsignedByte = ds.readUnsignedByte();
                    TileSet.pixelBuffer[i] = TileSet.palette[unsignedByte];
                }
                if (mirrored) {
                    set.pixels[cell + cells] = new short[TileSet.pixelBuffer.length];
                    set.cellPixelW[cell + cells] = pixelWidth;
                    set.cellPixelH[cell + cells] = pixelHeight;
                    // Mirrors the gap around the pixels. Example: cellWidth 32, pixelWidth 10 and
                    // offsetX 4 leave a right gap of 18, which becomes the new offsetX.
                    set.offsetX[cell + cells] = (short)(set.cellWidth - pixelWidth - set.offsetX[cell]);
                    set.offsetY[cell + cells] = set.offsetY[cell];
                    int rowStart = 0;
                    for (int row = 0; row < pixelHeight; ++row) {
                        for (int c = 0; c < pixelWidth; ++c) {
                            // Reverses each row: column c takes source column pixelWidth - 1 - c of
                            // the same row.
                            set.pixels[cell + cells][rowStart + c] = TileSet.pixelBuffer[rowStart + pixelWidth - c - 1];
                        }
                        // Rows are stored back to back, so each row starts pixelWidth after the
                        // previous one.
                        rowStart += pixelWidth;
                    }
                }
            }
        }
        return set;
    }

}
