/*
 * Keeps one shared Player for music and one-shot sounds, together with the sound switch saved in
 * the "setting" record store. getInstance() creates the single instance lazily; it reads the saved
 * switch and loads the default track. play(), playOnce() and ensurePlayer() close any current
 * player before building a new one, and start(), pause() and restart() drive it. wasPlaying
 * records whether music should be running, failed marks a track that could not be loaded, and
 * playerUpdate() appends player events to GameMain.musicLog.
 */
package unnamed;

import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameSettings implements PlayerListener {
    private static GameSettings instance;
    private static String currentTrack;
    private static String lastEvent;
    /**
     * Static, so one Player is shared; stopAndClose() can run without an instance, and it nulls
     * the field so that the next user rebuilds the player.
     */
    private static Player player;
    /**
     * Set by start(), even after a failed load, and cleared by pause() after a successful stop;
     * restart() and GameMain.hideNotify() read it.
     */
    public boolean wasPlaying;
    // The sound setting, kept in the "setting" record store by save().
    public boolean soundOn;
    /**
     * Set when building a player throws; getState() then returns -1, restart() does nothing, and
     * start() only sets wasPlaying, until play() clears the flag.
     */
    private boolean failed;
    /**
     * -1 means loop forever; play() sets it and ensurePlayer() applies it again when rebuilding,
     * while any other value leaves the player's default loop count.
     */
    private int loopCount;
    /**
     * Level on the VolumeControl scale of 0 to 100, applied to each music player built here.
     */
    private int volume;

    static {
        player = null;
        instance = null;
        currentTrack = "main";
    }

    private GameSettings(String trackName) {
        this.wasPlaying = false;
        this.loopCount = -1;
        this.volume = 10;
        this.soundOn = true;
        try {
            // A missing or unreadable store leaves soundOn true; otherwise the first byte of
            // record 1 turns it on only if that byte is 1.
            RecordStore rs = RecordStore.openRecordStore("setting", true);
            if (rs.getNumRecords() > 0) {
                this.soundOn = rs.getRecord(1)[0] == 1;
            }
            rs.closeRecordStore();
        } catch (Exception ignored) {
        }
        try {
            this.failed = false;
            // Loads /mid/<track>.mid and loops it forever, as loopCount -1 says for a rebuilt player.
            player = Manager.createPlayer(this.getClass().getResourceAsStream("/mid/" + trackName + ".mid"), "audio/midi");
            player.realize();
            player.setLoopCount(-1);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            control.setLevel(this.volume);
        } catch (Exception e) {
            this.failed = true;
        }
    }

    /**
     * Closes the old player and loads /mid/<name>.mid, which also becomes the track that
     * ensurePlayer() rebuilds. The new player is realized but not started.
     */
    public final void play(String trackName, int n) {
        try {
            this.failed = false;
            currentTrack = trackName;
            GameSettings.stopAndClose();
            player = Manager.createPlayer(this.getClass().getResourceAsStream("/mid/" + currentTrack + ".mid"), "audio/midi");
            this.loopCount = n;
            player.realize();
            if (n == -1) {
                player.setLoopCount(-1);
            }
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            control.setLevel(this.volume);
        } catch (Exception e) {
            this.failed = true;
        }
    }

    /**
     * stopAndClose() nulls any player it manages to close, so this usually builds a fresh player
     * from currentTrack; if building throws, failed is set and the result may be null.
     */
    private Player ensurePlayer() {
        GameSettings.stopAndClose();
        if (player == null) {
            try {
                player = Manager.createPlayer(this.getClass().getResourceAsStream("/mid/" + currentTrack + ".mid"), "audio/midi");
                player.realize();
                if (this.loopCount == -1) {
                    player.setLoopCount(-1);
                }
                VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
                control.setLevel(this.volume);
            } catch (Exception e) {
                this.failed = true;
            }
        }
        return player;
    }

    public static GameSettings getInstance() {
        if (instance == null) {
            instance = new GameSettings(currentTrack);
        }
        return instance;
    }

    /**
     * Returns -1 for a failed load, otherwise a Player state constant, and may rebuild the player
     * first.
     */
    public final int getState() {
        if (this.failed) {
            return -1;
        }
        if (player == null) {
            player = this.ensurePlayer();
        }
        return player.getState();
    }

    /**
     * Acts only when music should be playing. It closes and rebuilds the player, registers this
     * listener, then realizes, prefetches and starts with 200 ms sleeps between the steps, which
     * blocks the calling thread for about 400 ms.
     */
    public final void restart() {
        if (this.failed) {
            return;
        }
        if (!this.wasPlaying) {
            return;
        }
        GameSettings.stopAndClose();
        if (player == null) {
            player = this.ensurePlayer();
        }
        try {
            player.addPlayerListener(this);
            player.realize();
            Thread.sleep(200L);
            player.prefetch();
            Thread.sleep(200L);
            player.start();
        } catch (Exception ignored) {
        }
    }

    public static void stopAndClose() {
        if (player != null) {
            try {
                player.stop();
                player.close();
                player = null;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Reuses a live player when there is one; otherwise it rebuilds through ensurePlayer() and
     * registers this listener before starting.
     */
    public final void start() {
        if (this.failed) {
            this.wasPlaying = true;
            return;
        }
        try {
            if (player != null) {
                player.start();
                this.wasPlaying = true;
                return;
            }
            player = this.ensurePlayer();
            player.realize();
            player.addPlayerListener(this);
            player.start();
            this.wasPlaying = true;
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes one byte to record 1, adding the record when the store is empty; errors are ignored,
     * so the setting can fail to persist without notice.
     */
    public static void save() {
        try {
            byte[] data = {(byte) (getInstance().soundOn ? 1 : 0)};
            RecordStore rs = RecordStore.openRecordStore("setting", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, 1);
            } else {
                rs.setRecord(1, data, 0, 1);
            }
            rs.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * Saves before starting playback, so the setting is stored even if the track cannot play.
     */
    public final void enableSound() {
        this.soundOn = true;
        save();
        this.start();
    }

    public final void disableSound() {
        this.soundOn = false;
        save();
        this.pause();
    }

    public final void pause() {
        if (player != null) {
            try {
                player.stop();
                this.wasPlaying = false;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Replaces any music player with a single-play player for any resource and MIME type;
     * currentTrack is unchanged, so a later ensurePlayer() rebuilds the music track.
     */
    public final void playOnce(String resource, String type) {
        try {
            GameSettings.stopAndClose();
            if (player == null) {
                InputStream stream = this.getClass().getResourceAsStream(resource);
                player = Manager.createPlayer(stream, type);
                player.realize();
                player.setLoopCount(1);
                VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
                control.setLevel(this.volume);
            }
            player.start();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Each event is appended to GameMain.musicLog with the prefix "m"; the log is never trimmed
     * here.
     */
    public final void playerUpdate(Player player, String event, Object source) {
        GameSettings.lastEvent = event;
        GameMain.musicLog += "m" + GameSettings.lastEvent;
    }
}
