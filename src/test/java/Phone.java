/*
 * Boots the MIDlet only while Game.instance is null, so a test that runs after the exit test gets
 * a fresh one. It then polls for the level for up to ten seconds (200 × 50 ms) before stopping the
 * loop.
 */
import org.microemu.app.Headless;

/**
 * Starts the MIDlet as the emulator does, in the tests' own class loader so that they share its
 * statics, and waits until its canvas has loaded the level. The loop is then stopped, so that no
 * repaint shares Level's and TileSet's statics with a test.
 */
final class Phone {

    static void start() throws Exception {
        if (Game.instance == null) {
            // a new start on a phone is a new process, where the numbered packs are counted anew
            TileSet.pakCount = -1;
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "176", "208", "Game"});
        }
        for (int i = 0; Game.canvas.level == null && i < 200; ++i) {
            Thread.sleep(50L);
        }
        Game.canvas.stopLoop();
    }

}
