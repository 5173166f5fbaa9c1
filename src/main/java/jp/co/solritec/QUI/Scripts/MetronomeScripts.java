package jp.co.solritec.QUI.Scripts;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.solritec.QUI.IQUIScriptCallback;
import jp.co.solritec.quattro.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MetronomeScripts extends ScriptsBase {
    private SoundPool soundPool;
    private float volume = 1.0f;

    private int strongClickSoundId;
    private int weakClickSoundId;

    private MainActivity context;

    /**
     * The sound pool and both click sounds are set up here, so clicks can be scheduled as soon as
     * the object exists.
     */
    public MetronomeScripts(MainActivity context, IQUIScriptCallback scriptCallback) {
        super(scriptCallback);
        this.context = context;

        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // Up to 20 streams can sound at once, so closely spaced clicks overlap instead of cutting
        // each other off.
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(attributes)
                .setMaxStreams(20)
                .build();

        // If the first asset fails to open, the second is not loaded and both ids keep their
        // default value.
        try {
            this.strongClickSoundId = loadSound("B1_Metro_Start.wav");
            this.weakClickSoundId = loadSound("B2_Metro_1of4.wav");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * "timestamp" is wall-clock milliseconds, compared with System.currentTimeMillis(). A missing
     * key is logged and nothing plays.
     */
    public void metronomePlayStrongClick(JSONObject json) {
        try {
            this.playSound(strongClickSoundId, json.getLong("timestamp"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void metronomePlayWeakClick(JSONObject json) {
        try {
            this.playSound(weakClickSoundId, json.getLong("timestamp"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void metronomeSetVolume(JSONObject json) {
        try {
            this.volume = (float) json.getDouble("volume");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each click gets its own Timer, cancelled once the click has played so its thread ends. Volume
     * is read when the task fires, so a volume change between scheduling and firing still applies.
     * Example: a timestamp 250 ms ahead gives a delay of 250.
     */
    private void playSound(final int soundId, long timestamp) {
        // A timestamp already in the past plays the click immediately
        long delay = Math.max(0L, timestamp - System.currentTimeMillis());
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Equal left and right volume, priority 1, no loop, normal rate.
                soundPool.play(soundId, MetronomeScripts.this.volume, MetronomeScripts.this.volume, 1, 0, 1.0f);
                timer.cancel();
            }
        };
        timer.schedule(task, delay);
    }

    /**
     * Files come from the "metronome/" asset folder. SoundPool loads asynchronously, so a click
     * played before loading finishes may be silent.
     */
    private int loadSound(String fileName) throws IOException {
        String assetPath = "metronome/" + fileName;
        AssetFileDescriptor assetFileDescriptor = this.context.getAssets().openFd(assetPath);
        int soundId = soundPool.load(assetFileDescriptor, 1);
        // SoundPool keeps its own copy of the descriptor, so this one is closed here.
        assetFileDescriptor.close();
        return soundId;
    }
}
