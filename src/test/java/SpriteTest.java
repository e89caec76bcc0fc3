/*
 * Tests Sprite's frames, sequences and hit boxes on sprites over a bare TileSet, with no packs or
 * emulator involved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpriteTest {

    /**
     * A 10 x 10 sprite whose set has the given number of frames, none holding pixels.
     */
    static Sprite sprite(final int frames) {
        final TileSet tiles = new TileSet();
        tiles.pixels = new short[frames][];
        return new Sprite(tiles, 10, 10);
    }

    @Test
    public void framesAndSequences() {
        final Sprite sprite = SpriteTest.sprite(3);
        sprite.setFrame(2);
        assertEquals(2, sprite.frame);
        // advanceFrame wraps from the last frame to 0, returning false on the wrap and true
        // otherwise.
        assertFalse(sprite.advanceFrame());
        assertEquals(0, sprite.frame);
        assertTrue(sprite.advanceFrame());
        assertEquals(1, sprite.frame);

        // with a sequence, frames are taken through it
        sprite.setSequence(new int[] {2, 0});
        assertEquals(2, sprite.frame);
        sprite.setFrame(1);
        assertEquals(0, sprite.frame);
        assertFalse(sprite.advanceFrame());
        assertEquals(2, sprite.frame);
        assertTrue(sprite.advanceFrame());
        assertEquals(0, sprite.frame);
        sprite.setSequence(null);
        // Removing the sequence shows frame 0.
        assertEquals(0, sprite.frame);
        sprite.setFrame(1);
        assertEquals(1, sprite.frame);
        // clearing a sequence goes back to plain frame numbers too
        sprite.setSequence(new int[] {2, 0});
        sprite.clearSequence();
        sprite.setFrame(1);
        assertEquals(1, sprite.frame);

        // an empty set still has one frame
        assertFalse(SpriteTest.sprite(0).advanceFrame());
    }

    @Test
    public void collisions() {
        final Sprite a = SpriteTest.sprite(1);
        final Sprite b = SpriteTest.sprite(1);
        // Boxes at (0, 0) and (9, 9) share one pixel; at (10, 0) they share only an edge.
        b.setPosition(9, 9);
        assertTrue(a.collidesWith(b));
        b.setPosition(10, 0);
        assertFalse(a.collidesWith(b));
        // the hit box moves with its offset
        a.setHitBox(2, 0, 10, 10);
        assertTrue(a.collidesWith(b));
        assertTrue(b.collidesWith(a));
        assertTrue(a.collidesWithRect(11, 9, 1, 1));
        assertFalse(a.collidesWithRect(12, 0, 5, 5));
        assertFalse(a.collidesWithRect(0, 10, 5, 5));
    }

}
