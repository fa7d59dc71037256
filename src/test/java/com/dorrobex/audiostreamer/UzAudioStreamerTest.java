/*
 * Drives the UzAudioStreamer module through ModuleHost against Robolectric's shadow MediaPlayer,
 * which plays a generated WAV on the main looper's clock. Each test opens the file with
 * openPlayer, moves the clock with pass, and checks either a call's direct answers or the state
 * events collected by the addEventListener context made in setUp. ModuleHost.wavInfo supplies the
 * file's 3000 ms duration, and every timing check follows from it. tearDown runs onClean so no
 * player outlives its test.
 */
package com.dorrobex.audiostreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.dorrobex.ModuleHost;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UzAudioStreamerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ModuleHost host = new ModuleHost();
    private String wav;
    private List<JSONObject> events;

    @Before
    public void setUp() throws Exception {
        host.start();
        File file = folder.newFile("tone.wav");
        // 8000 frames a second, 8-bit mono, so 24000 one-byte frames give 24000 * 1000 / 8000 =
        // 3000 ms in wavInfo, the duration the tests expect.
        AudioFormat format = new AudioFormat(8000, 8, 1, false, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000 * 3]), format, 8000 * 3),
                AudioFileFormat.Type.WAVE, file);
        wav = file.getPath();
        // This context collects every later state event; states() reads them in arrival order.
        events = host.call("UzAudioStreamer", "addEventListener", "{}");
    }

    @After
    public void tearDown() throws Exception {
        host.clean();
    }

    private List<JSONObject> open(String path) throws Exception {
        return host.call("UzAudioStreamer", "openPlayer", new JSONObject().put("path", path).toString());
    }

    /** Lets ms pass on the main looper's clock, where the player plays. */
    private void pass(long ms) {
        // Only the looper clock moves, so even a 4000 ms pass takes no real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (JSONObject event : events) {
            states.add(event.optString("state"));
        }
        return states;
    }

    private JSONObject answer(String method, String json) throws Exception {
        return host.call("UzAudioStreamer", method, json).get(0);
    }

    @Test
    public void openPlayerAnswersDurationThenPlaysToTheEnd() throws Exception {
        List<JSONObject> answers = open(wav);
        assertTrue(answers.get(0).getBoolean("status"));
        assertEquals(3000, answers.get(0).getInt("duration"));
        assertEquals("prepare", states().get(0));
        pass(3500);
        // 3500 ms covers the 3000 ms file plus slack for the end event.
        assertEquals("finished", states().get(states().size() - 1));
        assertEquals(3000, events.get(events.size() - 1).getInt("BufferingTime"));
    }

    @Test
    public void openPlayerOnAMissingFileAnswersTheError() throws Exception {
        // The missing file has no media info, so opening fails and the error comes back as the
        // call's own answer.
        JSONObject error = open(new File(folder.getRoot(), "missing.wav").getPath()).get(0);
        assertFalse(error.getBoolean("complete"));
        assertTrue(error.has("what"));
        assertTrue(error.has("extra"));
    }

    @Test
    public void progressListenerReportsUntilRemoved() throws Exception {
        List<JSONObject> progress = host.call("UzAudioStreamer", "addProgressListener", "{}");
        open(wav);
        pass(1500);
        // Ticks fall at 0 and 1000 ms; at 1500 ms the last one reported 1000 of 3000 ms, which the
        // test expects as 33 percent.
        assertEquals(33, progress.get(progress.size() - 1).getInt("progress"));
        assertTrue(answer("removeProgressListener", "{}").getBoolean("status"));
        int count = progress.size();
        // A tick would fall at 2000 ms within this pass, so an unchanged count shows the removal
        // took effect.
        pass(1000);
        assertEquals(count, progress.size());
    }

    @Test
    public void pauseSendsPauseAndStopsPlayback() throws Exception {
        open(wav);
        host.call("UzAudioStreamer", "pause", "{}");
        assertEquals("pause", states().get(states().size() - 1));
        // Longer than the file, so a player that kept advancing would have finished.
        pass(4000);
        assertFalse(states().contains("finished"));
    }

    @Test
    public void stopEndsPlaybackAndProgress() throws Exception {
        List<JSONObject> progress = host.call("UzAudioStreamer", "addProgressListener", "{}");
        open(wav);
        host.call("UzAudioStreamer", "stop", "{}");
        int count = progress.size();
        pass(4000);
        assertEquals(count, progress.size());
        assertFalse(states().contains("finished"));
    }

    @Test
    public void seekToTimeMovesTheCurrentTime() throws Exception {
        open(wav);
        host.call("UzAudioStreamer", "seekToTime", "{\"time\":1500}");
        // A seek to 1500 plus 1100 ms of play gives about 2600; the range allows for when the seek
        // lands.
        pass(1100);
        int current = answer("getCurrentTime", "{}").getInt("current");
        assertTrue(current >= 2000 && current < 3000);
    }

    @Test
    public void setLoopKeepsPlayingPastTheEnd() throws Exception {
        // Set before any player exists; MediaService keeps it and applies it in play, so 7000 ms,
        // over two file lengths, passes without finishing.
        host.call("UzAudioStreamer", "setLoop", "{\"loop\":true}");
        open(wav);
        pass(7000);
        assertFalse(states().contains("finished"));
    }

    @Test
    public void setVolumeReadsBackAsAFraction() throws Exception {
        host.call("UzAudioStreamer", "setVolume", "{\"volume\":0.5}");
        // Compared as a string, so the module must answer the fraction 0.5 and not a percentage.
        assertEquals("0.5", answer("getVolume", "{}").getString("volume"));
    }

    @Test
    public void getDurationOfAFile() throws Exception {
        assertEquals(3000, answer("getDuration", new JSONObject().put("path", wav).toString()).getInt("duration"));
    }

    @Test
    public void bufferingReachesTheEventListener() throws Exception {
        ShadowMediaPlayer.MediaInfo info = ModuleHost.wavInfo(DataSource.toDataSource(wav));
        // Calls the buffering listener that MediaService registered on the player, with 40 percent
        // at 500 ms.
        info.scheduleEventAtOffset(500, (player, shadow) -> ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(
                player, "mOnBufferingUpdateListener").onBufferingUpdate(player, 40));
        // A 300 ms underrun at 1000 ms makes the shadow player report buffering start and then
        // end, expected here as bufferStart and bufferEnd events.
        info.scheduleBufferUnderrunAtOffset(1000, 300);
        // Registered for this source, it replaces what the wavInfo provider would give.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav), info);
        open(wav);
        pass(1500);
        assertEquals("40", answer("getBufferingRatio", "{}").getString("ratio"));
        assertTrue(states().containsAll(List.of("buffering", "bufferStart", "bufferEnd")));
        JSONObject buffering = events.get(states().indexOf("buffering"));
        // 40 percent of the 3000 ms duration is 1200 ms.
        assertEquals(1200, buffering.getInt("BufferingTime"));
    }

    @Test
    public void onNormalResumesOnlyWhatOnCallPaused() throws Exception {
        open(wav);
        // A plain pause leaves pausedByCall false, so this onNormal must not resume playback.
        host.call("UzAudioStreamer", "pause", "{}");
        host.call("UzAudioStreamer", "onNormal", "{}");
        pass(4000);
        assertFalse(states().contains("finished"));

        // Opening again releases the old player, which also clears the flag, before the call-pause
        // part.
        open(wav);
        host.call("UzAudioStreamer", "onCall", "{}");
        assertEquals("pause", states().get(states().size() - 1));
        pass(4000);
        assertFalse(states().contains("finished"));
        host.call("UzAudioStreamer", "onNormal", "{}");
        pass(4000);
        // After onNormal less than 3000 ms of the file remains, so a 4000 ms pass reaches the end.
        assertTrue(states().contains("finished"));
    }

    @Test
    public void onCleanStopsThePlayerAndItsEvents() throws Exception {
        open(wav);
        // onClean releases the player and removes its progress callbacks, so passing time can add
        // no events.
        host.clean();
        int count = events.size();
        pass(4000);
        assertEquals(count, events.size());
    }
}
