/*
 * Holds a sprite's position, hit box and current frame over a TileSet, and draws that frame at (x,
 * y) through the tile set. The frame comes either from an int sequence set with setSequence, which
 * makes the sprite animated, or straight from a frame index. Collision tests add the hit box
 * offsets to the position and pass both boxes to Game.rectsOverlap.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {

    public int x;
    public int y;
    public int hitX;
    public int hitY;
    public int hitWidth;
    public int hitHeight;
    public int frameWidth;
    public int frameHeight;
    public int frameCount;
    public int sequenceIndex;
    public int frame;
    public TileSet tiles;
    public int[] sequence;
    public boolean animated;

    public Sprite(final TileSet tiles, final int frameWidth, final int frameHeight) throws NullPointerException, IllegalArgumentException {
        this.tiles = tiles;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        // One frame per pixel array of the tile set, raised to 1 for an empty set so advanceFrame
        // still wraps to 0.
        this.frameCount = tiles.pixels.length;
        if (this.frameCount == 0) {
            this.frameCount = 1;
        }
        this.hitX = 0;
        this.hitY = 0;
        this.hitWidth = frameWidth;
        this.hitHeight = frameHeight;
    }

    public final void clearSequence() {
        this.sequence = null;
        this.animated = false;
    }

    public final void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * When animated the argument is a position in sequence and the frame is read from it;
     * otherwise it is the frame index itself. Neither case checks the range.
     */
    public final void setFrame(final int sequenceIndex) throws IndexOutOfBoundsException {
        if (this.animated) {
            this.sequenceIndex = sequenceIndex;
            this.frame = this.sequence[this.sequenceIndex];
        } else {
            this.frame = sequenceIndex;
        }
    }

    public final void paint(final Graphics graphics) {
        this.tiles.drawFrame(this.frame, this.x, this.y);
    }

    /**
     * Returns false on the step that wraps back to the start. Example: a sequence of length 3 at
     * index 2 moves to index 0, takes frame sequence[0] and returns false.
     */
    public final boolean advanceFrame() {
        boolean more = true;
        if (this.animated) {
            ++this.sequenceIndex;
            if (this.sequenceIndex >= this.sequence.length) {
                this.sequenceIndex = 0;
                more = false;
            }
            this.frame = this.sequence[this.sequenceIndex];
        } else {
            ++this.frame;
            if (this.frame >= this.frameCount) {
                this.frame = 0;
                more = false;
            }
        }
        return more;
    }

    /**
     * A null sequence turns animation off and resets to frame 0. A non-null one must have at least
     * one element, since sequence[0] is read at once.
     */
    public final void setSequence(final int[] sequence) {
        this.sequence = sequence;
        this.animated = true;
        this.sequenceIndex = 0;
        if (sequence == null) {
            this.animated = false;
            this.frame = 0;
        } else {
            this.frame = this.sequence[this.sequenceIndex];
        }
    }

    public final void setHitBox(final int hitX, final int hitY, final int hitWidth, final int hitHeight) {
        this.hitX = hitX;
        this.hitY = hitY;
        this.hitWidth = hitWidth;
        this.hitHeight = hitHeight;
    }

    /**
     * Both boxes are offset from their sprite's position. The test is strict, so sprites whose hit
     * boxes only touch do not collide. Example: hit boxes 0..10 and 10..20 on x give no collision.
     */
    public final boolean collidesWith(final Sprite sprite) {
        final int otherLeft = sprite.x + sprite.hitX;
        final int otherTop = sprite.y + sprite.hitY;
        final int left = this.x + this.hitX;
        final int top = this.y + this.hitY;
        return Game.rectsOverlap(otherLeft, otherTop, otherLeft + sprite.hitWidth, otherTop + sprite.hitHeight, left, top, left + this.hitWidth, top + this.hitHeight);
    }

    public final boolean collidesWithRect(final int x, final int y, final int width, final int height) {
        final int left = this.x + this.hitX;
        final int top = this.y + this.hitY;
        return Game.rectsOverlap(x, y, x + width, y + height, left, top, left + this.hitWidth, top + this.hitHeight);
    }

}
