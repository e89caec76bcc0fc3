import javax.microedition.lcdui.Graphics;

/**
 * A positioned frame of a TileSet with an optional frame sequence and a hit box relative to its
 * position.
 */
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
        // Counts every frame of the tile set, including mirrored copies for ids from 10000 up. An
        // empty set still counts as 1, so advanceFrame wraps to frame 0.
        this.frameCount = tiles.pixels.length;
        if (this.frameCount == 0) {
            this.frameCount = 1;
        }
        // The hit box defaults to the whole frame.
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
     * With a sequence set, the argument is an index into it; otherwise it is the frame number
     * itself.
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
     * Returns false on the call that wraps back to the start, and true otherwise.
     */
    public final boolean advanceFrame() {
        boolean b = true;
        if (this.animated) {
            ++this.sequenceIndex;
            if (this.sequenceIndex >= this.sequence.length) {
                this.sequenceIndex = 0;
                b = false;
            }
            this.frame = this.sequence[this.sequenceIndex];
        } else {
            ++this.frame;
            if (this.frame >= this.frameCount) {
                this.frame = 0;
                b = false;
            }
        }
        return b;
    }

    /**
     * null switches back to plain frame numbers at frame 0. A non-null sequence must have at least
     * one element.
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
     * Compares hit boxes in screen coordinates, and touching edges do not count.
     */
    public final boolean collidesWith(final Sprite sprite) {
        final int n = sprite.x + sprite.hitX;
        final int n2 = sprite.y + sprite.hitY;
        final int n3 = this.x + this.hitX;
        final int n4 = this.y + this.hitY;
        return Game.rectsOverlap(n, n2, n + sprite.hitWidth, n2 + sprite.hitHeight, n3, n4, n3 + this.hitWidth, n4 + this.hitHeight);
    }

    /**
     * The rectangle is given as x, y, width, height.
     */
    public final boolean collidesWithRect(final int n, final int n2, final int n3, final int n4) {
        final int n5 = this.x + this.hitX;
        final int n6 = this.y + this.hitY;
        return Game.rectsOverlap(n, n2, n + n3, n2 + n4, n5, n6, n5 + this.hitWidth, n6 + this.hitHeight);
    }

}
