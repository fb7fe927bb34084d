package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Keeps one prefetched Player per resource name. The player marked current is spared when others
 * stop, plays at the lower volume and can be resumed.
 */
public final class SoundPlayer {

    /** MIME type for WAV audio */
    private static String WAV_MIME = "audio/x-wav";
    /** MIME type for MP3 audio */
    private static String MP3_MIME = "audio/mp3";
    /** MIME type for MIDI audio */
    private static String MIDI_MIME = "audio/midi";
    /** Default volume level (0-100) */
    private static int volumeFull = 100;
    /** Volume level for the current player */
    private static int volumeDucked = 80;

    /** Hashtable of registered players keyed by resource name */
    private Hashtable players;
    /** Key of the currently assigned player */
    private String currentKey = null;

    /** Sound on/off switch (static for global control) */
    private static boolean enabled = true;
    /** Flag to indicate whether playback can be resumed */
    private boolean resumable = false;

    public SoundPlayer() {
        players = new Hashtable();
    }

    /**
     * Load and register a player for the given resource.
     *
     * @param resourceName Name or path of the sound file
     * @param audioData Byte array containing audio data
     * @param isCurrent Whether to mark this player as the current one
     */
    public void load(String resourceName, byte[] audioData, boolean isCurrent) {
        if (resourceName == null) {
            return;
        }

        // An already registered name is ignored, even with isCurrent set, so the current key stays
        // where it was.
        if (players.containsKey(resourceName)) {
            return;
        }

        Player player = null;
        ByteArrayInputStream byteStream = null;
        InputStream resourceStream = null;

        try {
            if (audioData == null) {
                // Class.getResourceAsStream resolves names without a leading '/' against this
                // class's package. The prefix makes "a.wav" load from the root.
                resourceStream = this.getClass().getResourceAsStream(resourceName.charAt(0) == '/' ? resourceName : "/" + resourceName);

                if (resourceStream == null) {
                    return;
                }
            } else {
                byteStream = new ByteArrayInputStream(audioData);
            }

            // The content type comes from the extension. Unknown extensions pass null.
            player = Manager.createPlayer(audioData == null ? resourceStream : byteStream, mimeType(resourceName));
            player.prefetch();
            player.realize();
            // Registered only when every step succeeded. Failures are swallowed and leave the name
            // free for a later load; the player and stream of a failed load are closed.
            players.put(resourceName, player);

            if (isCurrent) {
                // A later load with isCurrent replaces the current key.
                currentKey = currentKey == null ? new String(resourceName) : resourceName;
            }
        } catch (Exception ex) {
            try {
                if (player != null) {
                    player.close();
                }
                if (resourceStream != null) {
                    resourceStream.close();
                }
            } catch (Exception closeEx) {
            }
        }
    }

    /**
     * Determine MIME type string based on file extension.
     *
     * @param name File name or resource name
     * @return MIME type string `null` if unknown
     */
    private String mimeType(String name) {
        if (name == null) {
            return null;
        }

        String ext;

        // Without a dot, lastIndexOf gives -1 and the whole name is compared. Matching is
        // case-sensitive, so "A.WAV" gets null.
        ext = name.substring(name.lastIndexOf('.') + 1);

        if (ext.equals("wav")) {
            return WAV_MIME;
        }

        if (ext.equals("mp3")) {
            return MP3_MIME;
        }

        if (ext.equals("mid")) {
            return MIDI_MIME;
        }

        if (ext.equals("midi")) {
            return MIDI_MIME;
        }
        return null;
    }

    /**
     * Play a sound by key.
     *
     * @param key Resource name used to identify the player
     * @param loops Number of times to loop
     */
    public void play(final String key, final int loops) {
        if (!enabled) {
            return;
        }

        if (key == null) {
            return;
        }

        // Playing the current sound again allows resume() to restart it later.
        if (key.equals(currentKey)) {
            resumable = true;
        }

        // Every other player is stopped and rewound. The current one keeps playing.
        pauseAll(false);

        // Starts on its own thread so a blocking Player.start() does not hold the caller. An
        // unknown key fails there, silently.
        Thread worker = new Thread() {

            public void run() {
                try {
                    Player player = (Player) getPlayers(SoundPlayer.this).get(key);
                    VolumeControl control = (VolumeControl) player.getControl("VolumeControl");

                    if (control != null) {
                        // The current sound plays at 80, any other at 100.
                        control.setLevel(getCurrentKey(SoundPlayer.this) == null ? getFullVolume() : (getCurrentKey(SoundPlayer.this).equals(key) ? getDuckedVolume() : getFullVolume()));
                    }

                    player.setLoopCount(loops);
                    player.start();
                } catch (Exception e) {
                }
            }
        };

        worker.start();
    }

    /**
     * Stop the currently active player and pause others.
     */
    public void pausePlayback() {
        // The current player stops without rewinding and resumable is unchanged, so resume()
        // continues from that point.
        pauseAll(false);

        if (currentKey != null) {
            try {
                ((Player) players.get(currentKey)).stop();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Resume the previously playing player if resume is allowed.
     */
    public void resume() {
        // Needs a current key, sound enabled, and a play of that key since it was last fully
        // paused or released.
        if (currentKey == null) {
            return;
        }

        if (!enabled) {
            return;
        }

        if (!resumable) {
            return;
        }

        try {
            Player player = (Player) players.get(currentKey);

            if (player != null) {
                player.start();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Release and deallocate a single player by key.
     *
     * @param key Resource name used to identify the player
     */
    public void release(String key) {
        if (key == null) {
            return;
        }

        try {
            Player player = (Player) players.get(key);
            // An unknown key throws here and is swallowed, leaving the table unchanged.
            player.deallocate();
            player.close();
            players.remove(key);

            if (key.equals(currentKey)) {
                currentKey = null;
                resumable = false;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Release all registered players.
     */
    public void releaseAll() {
        pauseAll(true);
        // Keys are copied first because release removes entries from the table being enumerated.
        String[] keys = new String[players.size()];
        int count = 0;

        for (Enumeration keyEnum = players.keys(); keyEnum.hasMoreElements(); ++count) {
            keys[count] = (String) keyEnum.nextElement();
        }

        for (int i = 0; i < keys.length; i++) {
            release(keys[i]);
        }

        // Removes entries whose release threw.
        players.clear();
    }

    /**
     * Enable or disable sound globally.
     *
     * @param flag True to enable the sound, false to disable the sound.
     */
    public static void setEnabled(boolean flag) {
        // Static, so it applies to every SoundPlayer. Players already running keep running.
        enabled = flag;
    }

    /**
     * Check if sound is enabled.
     *
     * @return True if sound is enabled globally, else false.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Dispose internal resources and release players.
     */
    public void dispose() {
        releaseAll();
        players = null;
    }

    /**
     * Stop and rewind all players, optionally including the current one.
     *
     * @param includeCurrent If true, also stop the current player and disallow resuming it
     */
    public void pauseAll(boolean includeCurrent) {
        if (includeCurrent) {
            resumable = false;
        }

        for (Enumeration keyEnum = players.keys(); keyEnum.hasMoreElements();) {
            String key = (String) keyEnum.nextElement();

            try {
                // The current player is skipped unless includeCurrent is set.
                if (!includeCurrent && currentKey != null && key.equals(currentKey)) {
                    continue;
                }

                Player player = (Player) players.get(key);
                player.stop();
                // Rewinding makes the next start begin at the top. Failures are swallowed per
                // player so the rest still stop.
                player.setMediaTime(0L);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Get the hashtable of players (accessor).
     *
     * @param soundPlayer SoundPlayer instance
     * @return Hashtable of players
     */
    public static final Hashtable getPlayers(SoundPlayer soundPlayer) {
        // Static accessors let the anonymous worker thread read these fields.
        return soundPlayer.players;
    }

    /**
     * Get the current key of the default player.
     *
     * @param soundPlayer SoundPlayer instance
     * @return Current key
     */
    public static final String getCurrentKey(SoundPlayer soundPlayer) {
        return soundPlayer.currentKey;
    }

    /**
     * Get the full volume constant value.
     *
     * @return The VolumeFull value
     */
    public static final int getFullVolume() {
        return volumeFull;
    }

    /**
     * Get the ducked volume constant value.
     *
     * @return The VolumeDucked value
     */
    public static final int getDuckedVolume() {
        return volumeDucked;
    }
}
