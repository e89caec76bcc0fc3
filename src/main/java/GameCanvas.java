/*
 * Runs the game's MIDP canvas. startLoop spawns a thread that reads the stored level key, loads
 * the graphics packs in order and then the chosen level from lv.pak, and then requests a repaint
 * every 50 ms until stopLoop clears running. Painting happens on the UI thread, which reaches the
 * level only after the loop thread has published it. keyPressed and keyReleased keep heldAction
 * for checkHit's zone tests, and any key mapped to action 21 shuts the game down. saveSettings
 * writes levelKey in the layout that run reads back.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The game's screen and loop. The loop thread loads the settings, the graphics and the level, then
 * repaints on a steady tick until stopped. Keys are read here and shut the game down on the right
 * soft key.
 */
public class GameCanvas extends Canvas implements Runnable {

    /**
     * Set by paint() to the screen's Graphics; TileSet.drawFrame draws through it.
     */
    public static DirectGraphics directGraphics;
    /**
     * Bottom edge of the level's last clip command, written by Level.load.
     */
    public static int bottomLimit;
    /**
     * Game action of the key held down, or 0 when none is.
     */
    public static int heldAction;
    /**
     * The settings: the key of the level that the canvas loads from lv.pak.
     */
    public static int levelKey;
    /**
     * Null until loading ends, so paint shows only black before then; volatile because the loop
     * thread writes it while paint reads it on another thread.
     */
    public volatile Level level;
    /**
     * stopLoop during loading still lets the level load and be set; only the repaint loop is
     * skipped.
     */
    private volatile boolean running;

    /**
     * The level is laid out for Level's 176 x 208 screen, so the canvas takes the full screen.
     */
    public GameCanvas() {
        this.setFullScreenMode(true);
    }

    public void startLoop() {
        this.running = true;
        new Thread(this).start();
    }

    public void stopLoop() {
        this.running = false;
    }

    public void run() {
        try {
            try {
                GameCanvas.levelKey = Game.openRecord("settings").readInt();
            } catch (RecordStoreNotFoundException ex) {
                // no store yet at the first start: the defaults stand
            }
            Game.loadResourceTable("gr.pak");
            TileSet.loadAllImages();
            TileSet.loadStage(0);
            // loadStage opens the numbered packs through their tables
            for (int i = 0; i < TileSet.pakCount; ++i) {
                Game.loadResourceTable("gr" + i + ".pak");
            }
            for (int s = 1; s <= 4; ++s) {
                TileSet.loadStage(s);
            }
            Game.loadResourceTable("lv.pak");
            final DataInputStream in = Game.openResourceAt("lv.pak", GameCanvas.levelKey);
            final Level level = new Level();
            level.load(in);
            in.close();
            this.level = level;
            while (this.running) {
                this.repaint();
                Thread.sleep(50L);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    protected void paint(final Graphics g) {
        // Replaced on every paint because it wraps this call's Graphics, and set before
        // level.paint, which draws frames through it.
        GameCanvas.directGraphics = DirectUtils.getDirectGraphics(g);
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (this.level != null) {
            this.level.paint(g);
        }
    }

    protected void keyPressed(final int keyCode) {
        GameCanvas.heldAction = Game.mapKeyToGameAction(keyCode);
        if (Game.mapKeyToAction(keyCode) == 21) {
            Game.shutdown();
        }
    }

    protected void keyReleased(final int keyCode) {
        // Any release clears it, even while another key is still down.
        GameCanvas.heldAction = 0;
    }

    /**
     * Asked about a zone with a nonzero attribute: it counts while the held key's game action
     * equals the attribute, so the trigger zone's 100 never does.
     */
    public static boolean checkHit(final short attribute) {
        return GameCanvas.heldAction == attribute;
    }

    public static void saveSettings() {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeInt(GameCanvas.levelKey);
            Game.saveRecord("settings", bytes);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Nothing in the game plays sound, so there is nothing to stop.
     */
    public static void stopSound() {
    }

}
