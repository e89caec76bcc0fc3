import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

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
        Game.canvas.paint(screen.getGraphics());
        final int[] pixel = new int[1];
        // the green sprite of the level at (60, 124)
        screen.getRGB(pixel, 0, 1, 68, 132, 1, 1);
        assertEquals(0xFF00FF00, pixel[0]);
        assertEquals(176, GameCanvas.bottomLimit);
    }

    /**
     * The exit: the right soft key ends the MIDlet, and the settings are stored for the next start.
     */
    @Test
    public void rightSoftKeyExitsAndSavesSettings() throws Exception {
        Phone.start();
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-7);
        for (int i = 0; Game.instance != null && i < 100; ++i) {
            Thread.sleep(50L);
        }
        assertNull(Game.instance);
        assertEquals(GameCanvas.levelKey, Game.openRecord("settings").readInt());
    }

}
