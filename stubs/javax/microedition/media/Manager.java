/*
 * Stand-in of the media Manager for MicroEmulator, whose own Manager has no camera: it comes
 * before microemu's on the classpath. "capture://video" gives a camera stand-in, a player with a
 * VideoControl whose snapshot is a blank frame encoded as JPEG; audio streams keep microemu's
 * players.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;

public final class Manager
{
    public static Player createPlayer(String locator) throws IOException, MediaException
    {
        // Any other locator gives null here, where MMAPI throws MediaException when it can make no
        // player for it.
        return "capture://video".equals(locator) ? new Camera() : null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
    {
        if ("audio/midi".equals(type))
        {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        // Other content types give null here, where MMAPI throws MediaException.
        return null;
    }

    /**
     * The camera: a player that is its own VideoControl.
     */
    static final class Camera implements Player, VideoControl
    {
        /**
         * The state changes below skip MMAPI's checks: start() from UNREALIZED goes straight to
         * STARTED, and a CLOSED player can be restarted where MMAPI throws IllegalStateException.
         */
        private int state = UNREALIZED;
        private boolean visible;

        public void realize()
        {
            state = REALIZED;
        }

        public void prefetch()
        {
            state = PREFETCHED;
        }

        public void start()
        {
            state = STARTED;
        }

        public void stop()
        {
            state = PREFETCHED;
        }

        public void deallocate()
        {
            state = REALIZED;
        }

        public void close()
        {
            state = CLOSED;
        }

        public long setMediaTime(long time)
        {
            return 0;
        }

        public long getMediaTime()
        {
            return TIME_UNKNOWN;
        }

        public int getState()
        {
            return state;
        }

        public long getDuration()
        {
            return TIME_UNKNOWN;
        }

        public String getContentType()
        {
            return "video/x-capture";
        }

        public void setLoopCount(int count)
        {
        }

        /**
         * Listeners are dropped here, so no player events reach them, unlike MMAPI.
         */
        public void addPlayerListener(PlayerListener listener)
        {
        }

        public void removePlayerListener(PlayerListener listener)
        {
        }

        public Control[] getControls()
        {
            return new Control[] { this };
        }

        public Control getControl(String type)
        {
            return "VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type) ? this : null;
        }

        public Object initDisplayMode(int mode, Object canvas)
        {
            return null;
        }

        public void setDisplayLocation(int x, int y)
        {
        }

        public int getDisplayWidth()
        {
            return 160;
        }

        public int getDisplayHeight()
        {
            return 120;
        }

        public void setVisible(boolean visible)
        {
            this.visible = visible;
        }

        /** The frame the camera sees, a blank one, encoded as JPEG. */
        public byte[] getSnapshot(String imageType) throws MediaException
        {
            if (state != STARTED || !visible)
            {
                throw new MediaException("The camera is not previewing");
            }
            try
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(new BufferedImage(getDisplayWidth(), getDisplayHeight(), BufferedImage.TYPE_INT_RGB), "jpg", out);
                return out.toByteArray();
            }
            catch (IOException e)
            {
                throw new MediaException(e.toString());
            }
        }
    }
}
