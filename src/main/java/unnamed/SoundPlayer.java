/*
 * Plays sound resources from the class path through an MMAPI Player, one at a time. play releases
 * the previous player before it creates a new one. playerUpdate forwards each player event to the
 * display's event thread through callSerially, where onPlayerEvent handles end of media and
 * closing.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import net.valrotro.mobile.valrotro;

public final class SoundPlayer implements PlayerListener {

    private final valrotro owner;
    public final String mediaName;
    private Player player;

    public SoundPlayer(valrotro owner, String mediaName, String secondMediaName) {
        this.owner = owner;
        this.mediaName = mediaName;

    }

    /**
     * Unlike release, this leaves the player field set. The field is cleared only when the close
     * event reaches onPlayerEvent.
     */
    public final void stop() {
        if (player != null) {
            player.close();
        }
    }

    private void release() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public final void play(String resource, String type) {
        if (resource == null) {
            return;
        }
        try {
            // a sound still playing stops for the new one
            release();
            // A missing resource gives a null stream, which createPlayer rejects with
            // IllegalArgumentException. That failure is handled like the others, by releasing the
            // player.
            player = Manager.createPlayer(getClass().getResourceAsStream(resource), type);
            player.addPlayerListener(this);
            player.realize();
            player.start();
        } catch (IOException e) {
            release();
        } catch (MediaException e) {
            release();
        } catch (SecurityException e) {
            release();
        } catch (IllegalArgumentException iae) {
            release();
        }
    }

    public final void playerUpdate(final Player p, final String event, final Object eventData) {
        Display display = owner.getDisplay();
        display.callSerially(new Runnable() {
            public final void run() {
                onPlayerEvent(p, event, eventData);
            }
        });
    }

    private void onPlayerEvent(Player p, String event, Object eventData) {
        // Closing at end of media raises CLOSED, which then clears player unless a newer one
        // has replaced it.
        if (event == PlayerListener.END_OF_MEDIA) {
            p.close();
        } else if (event == PlayerListener.CLOSED && p == player) {
            player = null;
        }
    }

}
