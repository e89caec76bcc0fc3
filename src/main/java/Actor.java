/**
 * A thing in play, drawn by its sprite.
 */
public final class Actor {

    public Sprite sprite;

    /**
     * Releases the sprite's sequence and drops the sprite, as Game.clearArray does for sprites.
     */
    public final void dispose() {
        if (this.sprite != null) {
            this.sprite.clearSequence();
        }
        this.sprite = null;
    }

}
