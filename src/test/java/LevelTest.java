/*
 * Builds small levels in memory and checks how Level paints its display program and answers
 * queries about floors, zones and the trigger. The load helper writes every part with writeShort
 * in the order Level.load reads them, and Phone.start runs first each time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class LevelTest {

    @Before
    public void start() throws Exception {
        Phone.start();
    }

    /**
     * A level with no sprites or frames, the given constants and display program, start and
     * margins 0, and the given floors and zones, each list led by its count.
     */
    static Level load(final int[] constants, final int codeLength, final int[] code, final int[] floors, final int[] zones) throws Throwable {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        final int[][] parts = {{0, 0}, constants, {codeLength}, code, {0, 0, 0, 0}, floors, zones};
        for (final int[] part : parts) {
            for (final int v : part) {
                out.writeShort(v);
            }
        }
        final Level level = new Level();
        level.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return level;
    }

    /**
     * A line is seven shorts after its opcode, stored or drawn into a buffer, and the commands
     * after it are read in step.
     */
    @Test
    public void linesAndTheCommandsAfterThem() throws Throwable {
        // 47 shorts: five 8-short commands, the 6-short buffer command and the 1-short end; each
        // colour is a high and a low short, so 0xFF, 0 is red.
        final Level level = LevelTest.load(new int[] {0}, 47, new int[] {
            3, 0xFF, 0, 0, 0, 9, 0, 1,              // red line
            2, 0, 0xFF, 0, 10, 10, 10, 1,           // blue rectangle
            3, 0, 0xFF00, 0, 30, 9, 0, 0,           // disabled green line
            5, 0, 20, 0, 20, 20,                    // buffer at (20, 0), six entries
            3, 0xFF, 0, 20, 0, 9, 0, 1,
            2, 0, 0xFF, 20, 10, 10, 10, 1,
            6}, new int[] {0}, new int[] {0});
        final Image image = Image.createImage(40, 40);
        level.paint(image.getGraphics());
        final int[] rgb = new int[40 * 40];
        image.getRGB(rgb, 0, 40, 0, 0, 40, 40);
        assertEquals(0xFFFF0000, rgb[5]);
        assertEquals(0xFF0000FF, rgb[15 * 40 + 5]);
        // Still the blank image's white where the disabled green line would be.
        assertEquals(0xFFFFFFFF, rgb[30 * 40 + 5]);
        assertEquals(0xFFFF0000, rgb[25]);
        assertEquals(0xFF0000FF, rgb[15 * 40 + 25]);
    }

    @Test
    public void floorsZonesAndTrigger() throws Throwable {
        // constants 0 and 1; floors at 150, at 120 disabled through constant 0, at 130 enabled
        // through constant 1 over x 0 to 49
        final Level level = LevelTest.load(new int[] {2, 0, 1}, 0, new int[0],
            new int[] {3, 0, 150, 100, 1, 1, 0, 120, 100, 2, 32000, 0, 130, 50, 3, 32001},
            new int[] {3, 100, 100, 50, 40, 0, 0, 0, 10, 10, 1, 150, 150, 20, 20, 100});
        // From y 100 at x 10 the nearest enabled floor below is the one at 130, ahead of 150, and
        // hitIndex reports its number, 3.
        assertEquals(130, level.findFloorY(10, 100));
        assertEquals(3, Level.hitIndex);
        assertEquals(150, level.findFloorY(60, 100));
        // Starting at 150, the floor at 150 itself no longer counts, giving 208 and hitIndex -1.
        assertEquals(208, level.findFloorY(10, 150));
        assertEquals(-1, Level.hitIndex);

        // from above the zone: the midpoint of its top and the span's end; from inside: y itself
        assertTrue(level.hitZone(110, 90, 20));
        assertEquals(105, Level.landY);
        assertTrue(level.hitZone(110, 140, 5));
        assertEquals(140, Level.landY);
        // x 150 is the zone's right edge, 100 + 50, so it is outside.
        assertFalse(level.hitZone(150, 90, 20));

        // the zone of attribute 1 counts while a key of game action 1 is held; 100 never does
        GameCanvas.heldAction = 0;
        assertFalse(level.inZone(5, 5));
        GameCanvas.heldAction = 1;
        assertTrue(level.inZone(5, 5));
        // x 10 is the right edge of the 10-wide zone at (0, 0), and (160, 160) lies in the trigger
        // zone, whose 100 matches no key.
        assertFalse(level.inZone(10, 5));
        assertFalse(level.inZone(160, 160));
        GameCanvas.heldAction = 0;

        assertTrue(level.inTrigger(145, 145, 10, 10));
        // The box from 140 ends at 150 and only touches the trigger zone at (150, 150).
        assertFalse(level.inTrigger(140, 140, 10, 10));
    }

}
