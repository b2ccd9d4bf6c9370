import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music and sound effects on the MIDP media API: mode 2 plays them, 0 keeps quiet. Sound id N is
 * the MIDI resource /m/N.mid; a phone that cannot play it stays silent.
 */
public final class SoundSettings {
    public static int mode = 0;
    public static int volumeLevel = 5;
    public static int playingId = -1;
    private static Player player;
    private static SoundSettings instance;

    public static SoundSettings getInstance() {
        if (instance == null) {
            instance = new SoundSettings();
        }
        return instance;
    }

    public static void play(byte id) {
        // The old player is closed before mode is checked, so play in mode 0 also silences the
        // music.
        stop();
        if (mode == 0) {
            return;
        }
        try {
            player = Manager.createPlayer(getInstance().getClass().getResourceAsStream("/m/" + id + ".mid"), "audio/midi");
            player.realize();
            playingId = id;
            applyVolume(id);
            player.start();
        } catch (Throwable e) {
            player = null;
        }
    }

    /**
     * Sets the volume of the given sound, when it is the one playing, to volumeLevel of 8.
     */
    public static void applyVolume(int id) {
        if (player == null || id != playingId) {
            return;
        }
        VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
        if (volume != null) {
            // Maps volumeLevel 0..8 onto 0..100: level 5 gives 62.
            volume.setLevel(volumeLevel * 100 / 8);
        }
    }

    private static void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
