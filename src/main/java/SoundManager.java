/*
 * Keeps sound requests as static flags and pending track numbers, then hands them to the single
 * subclass instance when update is called, so callers on any thread only set state. The level
 * cycles through two or four steps, with 0 being silent, and mode decides whether effects, music
 * or both may play. The instance must be made with create before update, vibrate or loadSound do
 * anything useful; update does nothing until then. Random music picks avoid repeating the last
 * track and can chain when playback ends.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class SoundManager {

    /**
     * Number of level steps, 2 or 4; the volume sent in update is level * 100 / (cycleLength - 1).
     */
    private static int cycleLength = -1;
    private static boolean avoidRepeat = false;

    protected static final String[] mimeTypes = {"audio/midi", "audio/basic",
            "audio/mpeg", "audio/x-wav", "audio/amr", "audio/tone", "audio/iMelody", "audio/mmf"};

    protected static final String[] fileExtensions = {".mid", ".au", ".mp3",
            ".wav", ".amr", ".ott", ".imy", ".mmf"};

    protected int currentIndex = -1;

    private static SoundManager instance = null;

    protected final int[] kinds;
    protected final MIDlet midlet;

    /**
     * Requests left for update: the effect runs once and the music track loops when loopFlag is
     * set; -1 or false means nothing is pending.
     */
    private static int pendingEffect = -1;
    private static int pendingPlay = -1;
    private static boolean needsStop = false;
    private static boolean needsVolumeUpdate = true;
    private static boolean loopFlag = false;

    private static int level = 0;
    /**
     * Level saved by a temporary mute, where -1 means not muted; getLevel reports it so that
     * settings show the level from before the mute.
     */
    private static int savedLevel = -1;
    private static int currentTrack = -1;
    private static boolean vibrationEnabled = true;
    private static int mode = 2;
    private static Random random = new Random();

    private static boolean hasPending = false;
    private static int lastTrack = -1;
    private static int lastBase = -1;
    private static int lastRange = -1;

    /**
     * The first midiCount tracks are kind 0 and the next amrCount tracks are kind 1. The start
     * level is half the cycle: 2 of 4, or 1 of 2.
     */
    protected SoundManager(MIDlet midlet, int midiCount, int amrCount, boolean fourLevels, boolean avoidRepeat) {
        cycleLength = fourLevels ? 4 : 2;
        setLevel(cycleLength / 2);
        SoundManager.avoidRepeat = avoidRepeat;
        this.midlet = midlet;
        kinds = new int[midiCount + amrCount];
        for (int i = 0; i < midiCount; i++) {
            kinds[i] = 0;
        }
        for (int i = midiCount; i < midiCount + amrCount; i++) {
            kinds[i] = 1;
        }
    }

    public static void create(MIDlet midlet, int midiCount, int amrCount) {
        instance = new SoundPlayer(midlet, midiCount, amrCount);
    }

    /**
     * Mode 2 allows effects and music, mode 1 allows effects only, and mode 0 allows music only.
     * Leaving mode 1 replays the current track, and entering mode 1 stops it.
     */
    public static void setMode(int newMode) {
        if (currentTrack != -1) {
            if ((mode == 1) && (newMode != 1)) {
                pendingPlay = currentTrack;
            } else if ((mode != 1) && (newMode == 1)) {
                needsStop = true;
            }
        }
        mode = newMode;
    }

    public static void loadSound(int track) {
        try {
            instance.onLoad(track);
        } catch (Throwable ignored) {
        }
    }

    public static void queueEffect(int track) {
        if ((level > 0) && ((mode == 2) || (mode == 1))) {
            pendingEffect = track;
        }
    }

    /**
     * The track is remembered even when muted or in effects-only mode, so raising the level or
     * changing mode can start it later. Clearing hasPending ends any random chain.
     */
    public static void playIndex(int track, boolean loop) {
        if (track != currentTrack) {
            if ((level > 0) && ((mode == 2) || (mode == 0))) {
                pendingPlay = track;
                loopFlag = loop;
            }
            currentTrack = track;
        }
        hasPending = false;
    }

    public static int randomInt(int n) {
        return random.nextInt(n);
    }

    /**
     * With the same base the pick excludes the last track: base 10, length 3 and last track 11
     * draw 10 or 11, and 11 becomes 12, so the result is 10 or 12. Tracks loop unless avoidRepeat
     * is set.
     */
    public static void playRandom(int base, int length) {
        int track;
        if (base == lastBase) {
            track = base + randomInt(length - 1);
            if (track == lastTrack) {
                track++;
            }
        } else {
            track = base + randomInt(length);
        }
        playIndex(track, !avoidRepeat);
        lastBase = base;
        lastRange = length;
        lastTrack = track;
        hasPending = true;
    }

    /**
     * Chains another random pick only when the finished track is the one playRandom chose last.
     */
    protected static void onPlaybackEnded(int track) {
        if (hasPending && (track == lastTrack)) {
            playRandom(lastBase, lastRange);
        }
    }

    public static int getCurrentIndex() {
        return currentTrack;
    }

    public static void stopAll() {
        needsStop = true;
        currentTrack = -1;
        hasPending = false;
    }

    public static int getCycleLength() {
        return cycleLength;
    }

    public static void setLevel(int newLevel) {
        if ((level == 0) && (newLevel > 0)) {
            if ((mode == 2) || (mode == 0)) {
                pendingPlay = currentTrack;
            }
        } else if ((level > 0) && (newLevel == 0)) {
            needsStop = true;
        }
        level = newLevel;
        needsVolumeUpdate = true;
    }

    public static int getLevel() {
        return savedLevel != -1 ? savedLevel : level;
    }

    /**
     * The level wraps back to 0, which stops sound; going from 0 up to 1 replays the current
     * track.
     */
    public static void incrementLevel() {
        level++;
        if (level == cycleLength) {
            level = 0;
            needsStop = true;
        } else if ((level == 1) && ((mode == 2) || (mode == 0))) {
            pendingPlay = currentTrack;
        }
        needsVolumeUpdate = true;
    }

    /**
     * Stepping down from 0 wraps to the top level and restarts the current track; reaching 0 stops
     * sound.
     */
    public static void decrementLevel() {
        level--;
        if (level == -1) {
            level = cycleLength - 1;
            if ((mode == 2) || (mode == 0)) {
                pendingPlay = currentTrack;
            }
        } else if (level == 0) {
            needsStop = true;
        }
        needsVolumeUpdate = true;
    }

    /**
     * Repeated mutes keep the first saved level, so muting twice and unmuting once restores the
     * level from before the first mute.
     */
    public static void setTemporaryMute(boolean muted) {
        if (muted) {
            if (savedLevel == -1) {
                savedLevel = level;
                setLevel(0);
            }
        } else if (savedLevel != -1) {
            setLevel(savedLevel);
            savedLevel = -1;
        }
    }

    public static void vibrate(int duration) {
        if (vibrationEnabled) {
            instance.vibrateDevice(duration);
        }
    }

    public static void setVibrationEnabled(boolean enabled) {
        vibrationEnabled = enabled;
    }

    public static boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    /**
     * The stop runs before the volume change and the plays, so a stop and a new track queued in
     * the same frame end with the new track playing.
     */
    public static void update() {
        if (instance != null) {
            if (needsStop) {
                instance.onStop();
                needsStop = false;
            }
            if (needsVolumeUpdate) {
                instance.onVolume(level * 100 / (cycleLength - 1));
                needsVolumeUpdate = false;
            }
            if (pendingEffect != -1) {
                instance.onPlay(pendingEffect, 1);
                pendingEffect = -1;
            }
            if (pendingPlay != -1) {
                instance.onPlay(pendingPlay, loopFlag ? -1 : 1);
                pendingPlay = -1;
            }
            instance.onUpdate();
        }
    }

    public abstract void onLoad(int track);

    protected abstract void onVolume(int level);

    protected abstract void onPlay(int track, int loops);

    protected abstract void onStop();

    protected void onUpdate() {
    }

    protected void vibrateDevice(int duration) {
        try {
            Display.getDisplay(midlet).vibrate(duration);
        } catch (Exception ignored) {
        }
    }

    /**
     * Kind 0 maps to the .mid extension and every other kind to .amr, through indexes 0 and 4 of
     * fileExtensions.
     */
    protected int getKind(int track) {
        return kinds[track] == 0 ? 0 : 4;
    }

    protected byte[] loadResource(int track) {
        try {
            InputStream input = null;
            ByteArrayOutputStream output = null;
            try {
                // Resources are named by track number plus extension, for example /3.mid for a
                // kind-0 track 3.
                input = getClass().getResourceAsStream("/" + track + fileExtensions[getKind(track)]);
                if (input == null) {
                    throw new IOException("resource /" + track + fileExtensions[getKind(track)] + " not found");
                }
                output = new ByteArrayOutputStream();
                byte[] buffer = new byte[512];
                int bytesRead;
                while ((bytesRead = input.read(buffer, 0, buffer.length)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
                return output.toByteArray();
            } finally {
                if (input != null) {
                    input.close();
                    input = null;
                }
                if (output != null) {
                    output.close();
                    output = null;
                }
                // Both streams are closed and garbage collection is requested on success and on
                // failure.
                System.gc();
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, reaches the caller unchanged even though no exception
            // is declared.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
