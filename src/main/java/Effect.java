/**
 * A passing effect, drawn by its sprite.
 */
public final class Effect {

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
