/*
 * Wraps a looping MIDI Player built from a resource; release stops it if running, frees and closes
 * it, and drops the reference.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer {

    public Player player;

    public MidiPlayer(String path, int type) {
        try {
            // Any failure in these steps is ignored, which can leave player null.
            InputStream stream = "0".getClass().getResourceAsStream(path);
            this.player = Manager.createPlayer(stream, "audio/midi");
            this.player.realize();
            // -1 makes playback loop indefinitely.
            this.player.setLoopCount(-1);
            this.player.prefetch();
        } catch (Exception e) {
        }
    }

    public final void release() {
        try {
            if (this.player.getState() == Player.STARTED) {
                this.player.stop();
            }
            this.player.deallocate();
            this.player.close();
            this.player = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
