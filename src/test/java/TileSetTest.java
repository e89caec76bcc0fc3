/*
 * Checks the tile sets loaded at start and TileSet's drawing, with Phone.start run before each
 * test. loadedSets swaps TileSet's static arrays to test findImage on duplicate ids, then restores
 * them; drawing binds the canvas's DirectGraphics to an 80 x 80 image.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class TileSetTest {

    @Before
    public void start() throws Exception {
        Phone.start();
    }

    /**
     * The canvas has loaded gr.pak's sets 1 and 10000, then set 2 of the staged gr0.pak.
     */
    @Test
    public void loadedSets() {
        assertArrayEquals(new short[] {1, 10000, 2}, TileSet.imageIds);
        // palette entries by frame: set 1 is green then yellow, set 2 orange
        assertEquals((short)0xF0F0, TileSet.findImage(1).pixels[0][255]);
        assertEquals((short)0xFFF0, TileSet.findImage(1).pixels[1][0]);
        assertEquals((short)0xFF80, TileSet.findImage(2).pixels[0][63]);
        // An id that no set has gives the first loaded set, not null.
        assertSame(TileSet.images[0], TileSet.findImage(3));

        // 10 x 12 at (2, 4) in a 16 wide cell, mirrored at (4, 4)
        final TileSet mirrored = TileSet.findImage(10000);
        // Mirroring adds a frame with the same pixels; its x offset is 16 - 2 - 10 = 4, while y
        // stays 4.
        assertEquals(2, mirrored.pixels.length);
        assertArrayEquals(mirrored.pixels[0], mirrored.pixels[1]);
        assertArrayEquals(new short[] {2, 4}, mirrored.offsetX);
        assertArrayEquals(new short[] {4, 4}, mirrored.offsetY);
        assertArrayEquals(new short[] {10, 10}, mirrored.cellPixelW);
        assertArrayEquals(new short[] {12, 12}, mirrored.cellPixelH);

        final TileSet[] images = TileSet.images;
        final short[] ids = TileSet.imageIds;
        TileSet.images = new TileSet[] {images[0], images[1]};
        TileSet.imageIds = new short[] {7, 7};
        assertSame(images[1], TileSet.findImage(7));
        TileSet.images = images;
        TileSet.imageIds = ids;
    }

    /**
     * Text by its anchors and a sprite's mirrored frame, through the canvas's DirectGraphics.
     */
    @Test
    public void drawing() {
        final Image image = Image.createImage(80, 80);
        // drawText and Sprite.paint draw through this static, so it is bound to the image first.
        GameCanvas.directGraphics = DirectUtils.getDirectGraphics(image.getGraphics());
        final TileSet font = TileSet.findImage(1);
        // "ba" ends at (40, 40), right and bottom: yellow from x 8, green from x 24, up from y 24
        Game.drawText(image.getGraphics(), "ba", 40, 40, 8 | 32, font, "ab");
        // "a" centred on (40, 60): x 32 to 47, y 52 to 67
        Game.drawText(image.getGraphics(), "a", 40, 60, 1 | 2, font, "ab");
        final Sprite sprite = new Sprite(TileSet.findImage(10000), 16, 16);
        // The mirrored frame lands at 60 + 4 = 64 to 73 across and at 4 to 15 down.
        sprite.setFrame(1);
        sprite.setPosition(60, 0);
        sprite.paint(image.getGraphics());
        final int[] rgb = new int[80 * 80];
        image.getRGB(rgb, 0, 80, 0, 0, 80, 80);
        assertEquals(0xFFFFFFFF, rgb[24 * 80 + 7]);
        assertEquals(0xFFFFFF00, rgb[24 * 80 + 8]);
        assertEquals(0xFF00FF00, rgb[39 * 80 + 39]);
        assertEquals(0xFFFFFFFF, rgb[40 * 80 + 39]);
        assertEquals(0xFFFFFFFF, rgb[52 * 80 + 31]);
        assertEquals(0xFF00FF00, rgb[52 * 80 + 32]);
        assertEquals(0xFF00FF00, rgb[67 * 80 + 47]);
        assertEquals(0xFFFFFFFF, rgb[67 * 80 + 48]);
        assertEquals(0xFFFFFFFF, rgb[4 * 80 + 63]);
        assertEquals(0xFF0000FF, rgb[4 * 80 + 64]);
        assertEquals(0xFF0000FF, rgb[15 * 80 + 73]);
        assertEquals(0xFFFFFFFF, rgb[15 * 80 + 74]);
    }

}
