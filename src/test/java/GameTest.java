/*
 * Exercises Game and the canvas in a headless emulator started by Phone: the start and exit paths,
 * packs and records, key mapping, geometry and chance helpers, and clearArray. The tests share the
 * MIDlet's statics.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameTest {

    /**
     * The start: the MIDlet loads the packs and the level, and its canvas paints the level,
     * sprites through the Nokia API's stand-in.
     */
    @Test
    public void startPaintsTheLevel() throws Exception {
        Phone.start();
        final Image screen = Image.createImage(176, 208);
        // Phone.start has stopped the loop, so only this direct paint draws into the image.
        Game.canvas.paint(screen.getGraphics());
        final int[] pixel = new int[1];
        // the green sprite of the level at (60, 124)
        screen.getRGB(pixel, 0, 1, 68, 132, 1, 1);
        assertEquals(0xFF00FF00, pixel[0]);
        // the orange frame of the staged set, drawn into the buffer at load time
        screen.getRGB(pixel, 0, 1, 129, 44, 1, 1);
        assertEquals(0xFFFF8800, pixel[0]);
        // The bottom edge of the level's one clip command, 176 x 176 from (0, 0).
        assertEquals(176, GameCanvas.bottomLimit);
    }

    /**
     * The exit: the right soft key ends the MIDlet, and the settings are stored for the next start.
     */
    @Test
    public void rightSoftKeyExitsAndSavesSettings() throws Exception {
        Phone.start();
        // Key -7 maps to action 21, which makes keyPressed call Game.shutdown.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-7);
        // Polls for up to five seconds (100 × 50 ms); once instance is null, the next Phone.start
        // launches a new MIDlet.
        for (int i = 0; Game.instance != null && i < 100; ++i) {
            Thread.sleep(50L);
        }
        assertNull(Game.instance);
        assertEquals(GameCanvas.levelKey, Game.openRecord("settings").readInt());
    }

    /**
     * gr.pak holds tile sets 1 and 10000, each led by its width: 32 and 16.
     */
    @Test
    public void resourcePacks() throws Exception {
        Phone.start();
        Game.loadResourceTable("gr.pak");
        Game.openResource("gr.pak");
        assertEquals(1, Game.currentKey);
        // nextResource returns the stream at the entry just reached (set 1, width 32), while
        // currentKey already names the following entry, 10000.
        DataInputStream in = Game.nextResource();
        assertEquals(10000, Game.currentKey);
        assertEquals(32, in.readShort());
        // Skipping the rest of entry 0 (its size less the 2 bytes already read) leaves the stream
        // at set 10000's width, 16.
        in.skip(((int[])Game.resourceSizes.get("/gr.pak"))[0] - 2);
        // past the last entry the last key stays
        assertEquals(16, Game.nextResource().readShort());
        assertEquals(10000, Game.currentKey);
        Game.closeResource();
        in = Game.openResourceAt("gr.pak", 10000);
        assertEquals(16, in.readShort());
        in.close();
        Game.unloadResourceTable("gr.pak");
        // Tables are keyed by the resource path with a leading slash, as resourceSizes is above;
        // unloading removes the entry.
        assertNull(Game.resourceKeys.get("/gr.pak"));

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);
        out.writeUTF("a");
        out.writeUTF("bc");
        // A count of 0, which readIntArray turns into null rather than an empty array.
        out.writeShort(0);
        out.writeShort(2);
        out.writeInt(-1);
        out.writeInt(70000);
        in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertArrayEquals(new String[] {"a", "bc"}, Game.readStringArray(in));
        assertNull(Game.readIntArray(in));
        assertArrayEquals(new int[] {-1, 70000}, Game.readIntArray(in));
    }

    @Test
    public void records() throws Exception {
        Phone.start();
        try {
            // A store that was never saved throws RecordStoreNotFoundException, the case
            // GameCanvas.run passes over at a first start.
            Game.openRecord("never");
            fail();
        } catch (RecordStoreNotFoundException ex) {
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(1);
        Game.saveRecord("records", bytes);
        // The stream keeps its first byte, so the second save writes both bytes.
        bytes.write(2);
        Game.saveRecord("records", bytes);
        final DataInputStream in = Game.openRecord("records");
        assertEquals(1, in.read());
        assertEquals(2, in.read());
        assertEquals(1, RecordStore.openRecordStore("records", false).getNumRecords());
    }

    /**
     * The keypad's digits, star and pound, the arrows and fire, and the soft keys.
     */
    @Test
    public void keys() {
        // Parallel tables: each raw key with its code, game action and action. Keys -7, -11, -1001
        // and -1002 give action 21, and the unknown 65 gives 0 throughout.
        final int[] keys = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -1, -2, -3, -4, -5, -6, -7, -8, -10, -11, -50, -1000, -1001, -1002, -1003, 65};
        final int[] codes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 35, 36, 1, 2, 3, 4, 32, 30, 31, 37, 33, 34, 38, 30, 31, 34, 37, 0};
        final int[] gameActions = {15, 10, 1, 11, 3, 14, 4, 12, 2, 13, 35, 36, 1, 2, 3, 4, 14, 18, 17, 16, 0, 0, 0, 18, 17, 0, 16, 0};
        final int[] actions = {0, 0, 1, 0, 3, 20, 4, 0, 2, 0, 23, 22, 1, 2, 3, 4, 20, 20, 21, 37, 20, 21, 0, 20, 21, 21, 37, 0};
        for (int i = 0; i < keys.length; ++i) {
            assertEquals(codes[i], Game.mapKeyToCode(keys[i]));
            assertEquals(gameActions[i], Game.mapKeyToGameAction(keys[i]));
            assertEquals(actions[i], Game.mapKeyToAction(keys[i]));
        }
    }

    @Test
    public void geometryAndChance() {
        // corners (0, 0) to (10, 10) against others; a shared edge is no overlap
        assertTrue(Game.rectsOverlap(0, 0, 10, 10, 9, 9, 20, 20));
        assertFalse(Game.rectsOverlap(0, 0, 10, 10, 10, 0, 20, 10));
        assertFalse(Game.rectsOverlap(0, 0, 10, 10, 0, 10, 10, 20));
        // At (9, 9) with size 10 x 10 the box meets the first in one pixel; at x 10 or x -10 it
        // only touches an edge.
        assertTrue(Game.rectsOverlapOffset(0, 0, 10, 10, 9, 9, 10, 10));
        assertFalse(Game.rectsOverlapOffset(0, 0, 10, 10, 10, 0, 10, 10));
        assertFalse(Game.rectsOverlapOffset(0, 0, 10, 10, -10, 0, 10, 10));

        for (int i = 0; i < 1000; ++i) {
            final int r = Game.random(25);
            assertTrue(r >= 0 && r < 25);
            final int j = Game.jitter(100, 2);
            assertTrue(j >= 88 && j <= 112);
        }

        // From (0, 0) to (10, 4) at speed 3, x is the longer axis and takes the full 3, while y
        // takes the smaller share, 1.
        assertTrue(Game.computeStep(0, 0, 10, 4, 3));
        assertEquals(3, Game.stepX);
        assertEquals(1, Game.stepY);
        // the longer axis is y; the step is clamped to the distance left
        assertTrue(Game.computeStep(0, 0, -4, -10, 30));
        assertEquals(-4, Game.stepX);
        assertEquals(-10, Game.stepY);
        assertFalse(Game.computeStep(7, 7, 7, 7, 3));
    }

    @Test
    public void clearArray() throws Exception {
        final String[] strings = {"a", "b"};
        // The second argument names the element kind: 0 only nulls entries, 1 also clears each
        // sprite's sequence, and 2 and 3 also clear and drop each actor's or effect's sprite.
        Game.clearArray(strings, 0);
        assertArrayEquals(new String[2], strings);

        final Sprite sprite = SpriteTest.sprite(1);
        sprite.setSequence(new int[] {0});
        final Sprite[] sprites = {sprite, null};
        Game.clearArray(sprites, 1);
        assertArrayEquals(new Sprite[2], sprites);
        assertNull(sprite.sequence);

        final Actor actor = new Actor();
        actor.sprite = SpriteTest.sprite(1);
        actor.sprite.setSequence(new int[] {0});
        // held keeps the sprite reachable after dispose nulls actor.sprite, so its sequence can
        // still be checked.
        final Sprite held = actor.sprite;
        final Actor[] actors = {actor};
        Game.clearArray(actors, 2);
        assertNull(actors[0]);
        assertNull(actor.sprite);
        assertNull(held.sequence);

        final Effect effect = new Effect();
        effect.sprite = held;
        held.setSequence(new int[] {0});
        final Effect[] effects = {effect};
        Game.clearArray(effects, 3);
        assertNull(effects[0]);
        assertNull(effect.sprite);
        assertNull(held.sequence);
    }

}
