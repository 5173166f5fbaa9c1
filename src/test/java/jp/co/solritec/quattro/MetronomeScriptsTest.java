/*
 * Drives the metronome bridge calls and watches Robolectric's SoundPool shadow. Clicks given a
 * timestamp must wait until that time and then play at the set volume on both channels. A click
 * call without a timestamp must add no playback, and the timer threads the clicks used must end.
 */
package jp.co.solritec.quattro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.List;

/**
 * The click sounds, played at the page's timestamps with its volume.
 */
public class MetronomeScriptsTest extends AppTestBase {
    @Test
    public void clicksPlayWhenTheirTimeComesWithTheVolume() throws Exception {
        // Reflection reads qui's private scripts array. Element 1 is taken as the metronome, and
        // its soundPool field is the pool watched here.
        Object metronome = ((Object[]) field(qui(), "scripts"))[1];
        ShadowSoundPool pool = shadowOf((SoundPool) field(metronome, "soundPool"));
        // Set half a second ahead, so the strong click at 500 ms and the weak one at 600 ms both
        // fall within the 1500 ms sleep.
        long soon = System.currentTimeMillis() + 500;
        call("metronomeSetVolume", "{volume: 0.5}");
        call("metronomePlayStrongClick", "{timestamp: " + soon + "}");
        call("metronomePlayWeakClick", "{timestamp: " + (soon + 100) + "}");
        call("metronomePlayWeakClick", "{}");
        // The shadow lists sounds loaded from a file descriptor under no resource: its own list.
        List<ShadowSoundPool.Playback> played = (List<ShadowSoundPool.Playback>) field(pool, "playedSounds");
        assertTrue("not before their time", played.isEmpty());

        Thread.sleep(1500);
        assertEquals(2, played.size());
        for (ShadowSoundPool.Playback playback : played) {
            assertEquals(0.5f, playback.leftVolume, 0f);
            assertEquals(0.5f, playback.rightVolume, 0f);
        }
        // java.util.Timer names its threads "Timer-" plus a number; each such thread gets one
        // second to exit.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) {
                thread.join(1000);
                assertFalse("a played click's timer thread ends", thread.isAlive());
            }
        }
    }
}
