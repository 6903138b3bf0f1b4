/*
 * Checks the record session against one-second, 8000 Hz tracks. It covers init rules, transport
 * and position, and the monitor mix of backing track and pushed mic. It also covers the
 * original-track mode, the vocal file, kept engine parameters, the loudness, alignment and score
 * analyses, the record-info file, headphone handling, and refusal after release. Every test starts
 * from a session initialised with accompany.wav and original.wav, and each posted message's map is
 * collected in order. info reads the record description back as Properties, and broadcast drains
 * the main looper so the session's receivers have run before the asserts.
 */
package com.alroren.audiosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.alroren.audiosdk.SAMICoreKaraokeRecord.KaraokeBGMMode;
import com.alroren.audiosdk.SAMICoreKaraokeRecord.KaraokeRecordParamSetting;
import com.alroren.audiosdk.enums.SAMICoreKaraokeMessageId;
import com.alroren.audiosdk.structures.SAMICoreMulDimSingScoringOverallInfo;
import com.alroren.audiosdk.structures.SAMICoreMulDimSingScoringRealtimeInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class SAMICoreKaraokeRecordTest {
    static final String ACCOMPANY = "src/test/resources/accompany.wav";
    static final String ORIGINAL = "src/test/resources/original.wav";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    final Context context = RuntimeEnvironment.getApplication();
    final List<Map<String, String>> messages = new ArrayList<>();
    final SAMICoreKaraokeRecord record = new SAMICoreKaraokeRecord();

    /** accompany.wav averaged to mono: 0.4 and 0.2 of a 440 Hz sine at 8000 Hz. */
    static double accompany(int frame) {
        // The file's two channels, at 0.4 and 0.2, average to 0.3 per frame.
        return 0.3 * Math.sin(2 * Math.PI * 440 * frame / 8000);
    }

    KaraokeRecordParamSetting setting(String accompany_path) {
        KaraokeRecordParamSetting setting = new KaraokeRecordParamSetting();
        setting.accompany_path = accompany_path;
        setting.original_path = ORIGINAL;
        setting.message_callback = (id, info) -> messages.add(info.algoParams);
        return setting;
    }

    /**
     * writeRecordInfoToFile emits key=value lines, which Properties can parse; each call writes to
     * a fresh temporary file.
     */
    Properties info() throws IOException {
        File file = folder.newFile();
        assertEquals(0, record.writeRecordInfoToFile(file.getPath()));
        Properties info = new Properties();
        try (FileReader reader = new FileReader(file)) {
            info.load(reader);
        }
        return info;
    }

    static void broadcast(Context context, Intent intent) {
        context.sendBroadcast(intent);
        // Receivers run on the main looper, and idling it delivers the broadcast before the caller
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void init() {
        assertEquals(0, record.init(setting(ACCOMPANY), context));
    }

    @Test
    public void initReportsTheDeviceModelAndRejectsBadSettings() {
        // init posts one message, naming the function and the device model.
        assertEquals("karaoke_record_init", messages.get(0).get("fun_name"));
        assertEquals(Build.MODEL, messages.get(0).get("current_device_type"));
        SAMICoreKaraokeRecord other = new SAMICoreKaraokeRecord();
        assertEquals(200003, other.init(null, context));
        assertEquals(200001, other.init(setting(""), context));
        assertEquals(200001, other.init(setting("missing.wav"), context));
        assertEquals(1, messages.size());
    }

    @Test
    public void transportMovesAndHoldsThePosition() {
        // 800 frames at 8000 Hz is 100 ms.
        float[][] out = new float[1][800];
        assertEquals(1000, record.getTotalDurationMs(), 0.01);
        assertEquals(0, record.prepare());
        assertEquals(0, record.play());
        assertEquals(0, record.pullAudioData(out, 800));
        assertEquals(100, record.getCurrentPositionMs(), 0.01);
        assertEquals(0, record.pause());
        record.pullAudioData(out, 800);
        assertEquals(100, record.getCurrentPositionMs(), 0.01);
        // Pulls made while paused yield zeros and leave the position at 100 ms.
        assertEquals(0, out[0][2], 0);
        // The second argument is subtracted from the target and the result clamps at zero: 500 -
        // 200 gives 300, while 100 - 200 gives 0, not -100.
        assertEquals(0, record.seek(500, 200));
        assertEquals(300, record.getCurrentPositionMs(), 0.01);
        record.seek(100, 200);
        assertEquals(0, record.getCurrentPositionMs(), 0.01);
        record.seek(500, 0);
        // stop resets the position to 0 even right after a seek.
        assertEquals(0, record.stop());
        assertEquals(0, record.getCurrentPositionMs(), 0.01);
    }

    @Test
    public void monitorMixesBgmAndMicWithTheirGains() {
        record.updateMonitorVocalVolume(-6);
        record.updateMonitorBGMVolume(-20);
        record.play();
        float[][] out = new float[2][4];
        // -6 dB is a gain of about 0.501; the -20 dB bgm gain is exactly 0.1, which is used
        // directly below.
        double vocal = Math.pow(10, -6 / 20.0);
        // Two channels of four frames, interleaved: frames (0.2, 0.4), (0.1, 0.1), (0, 0) and
        // (-0.2, 0) average to 0.3, 0.1, 0 and -0.1.
        record.pushMicAudioData(new float[][]{{0.2f, 0.4f, 0.1f, 0.1f, 0, 0, -0.2f, 0}}, 2, 4, true);
        record.pullAudioData(out, 4);
        float[] mic = {0.3f, 0.1f, 0, -0.1f};
        for (int i = 0; i < 4; i++) {
            assertEquals(accompany(i) * 0.1 + mic[i] * vocal, out[0][i], 1e-3);
            // Both output channels carry the same mono mix.
            assertEquals(out[0][i], out[1][i], 0);
        }
        // The same mic is given as planar arrays (false). Averaging them frame by frame gives the
        // same 0.3, 0.1, 0 and -0.1, while the backing track carries on from frame 4.
        record.pushMicAudioData(new float[][]{{0.2f, 0.1f, 0, 0}, {0.4f, 0.1f, 0, -0.2f}}, 2, 4, false);
        record.pullAudioData(out, 4);
        for (int i = 0; i < 4; i++) {
            assertEquals(accompany(4 + i) * 0.1 + mic[i] * vocal, out[0][i], 1e-3);
        }
    }

    @Test
    public void originalModePlaysTheOriginalTrack() {
        assertEquals(0, record.switchBGMMode(KaraokeBGMMode.Original));
        record.play();
        float[][] out = new float[1][4];
        record.pullAudioData(out, 4);
        for (int i = 0; i < 4; i++) {
            // The original track is a 220 Hz sine at 0.3, which tells it apart from the 440 Hz
            // accompaniment.
            assertEquals(0.3 * Math.sin(2 * Math.PI * 220 * i / 8000), out[0][i], 1e-3);
        }
    }

    @Test
    public void vocalFileHoldsThePushedMic() throws IOException {
        String vocal = folder.getRoot() + "/vocal.wav";
        assertEquals(0, record.setOutVocalFileParam(vocal));
        // The mic reaches the vocal file even without play, and stop finishes the file so it can
        // be opened.
        record.pushMicAudioData(new float[][]{{0.5f, -0.25f}}, 1, 2, true);
        record.stop();
        SAMICoreKaraokeRecord replay = new SAMICoreKaraokeRecord();
        assertEquals(0, replay.init(setting(vocal), context));
        // Two frames at 8000 Hz last 0.25 ms, and the samples come back as they were pushed.
        assertEquals(0.25, replay.getTotalDurationMs(), 0.001);
        replay.play();
        float[][] out = new float[1][2];
        replay.pullAudioData(out, 2);
        assertEquals(0.5, out[0][0], 1e-3);
        assertEquals(-0.25, out[0][1], 1e-3);
        // A path inside a missing folder is refused.
        assertNotEquals(0, record.setOutVocalFileParam(folder.getRoot() + "/none/vocal.wav"));
    }

    @Test
    public void engineParametersAreKept() throws IOException {
        // Existing files are accepted for the AEC and time-align paths and a missing one is
        // refused; the kept values then appear in the record info.
        assertEquals(0, record.setAECParam(ORIGINAL));
        assertEquals(0, record.setTimeAlignParam(ORIGINAL));
        assertEquals(0, record.setUseAEC(false));
        assertEquals(0, record.updateBGMPitch(-3));
        assertEquals(0, record.setSingScoreParam(1, ACCOMPANY, null));
        assertNotEquals(0, record.setAECParam("missing.bin"));
        Properties info = info();
        assertEquals(ORIGINAL, info.getProperty("aec_path"));
        // setSingScoreParam's second argument is recorded as lyric_path.
        assertEquals(ACCOMPANY, info.getProperty("lyric_path"));
        assertEquals("0", info.getProperty("use_aec"));
        assertEquals("-3", info.getProperty("bgm_pitch"));
    }

    @Test
    public void analysesMeasureThePushedMic() {
        float[] lufs = new float[1], peak = new float[1], lag = new float[1];
        SAMICoreMulDimSingScoringRealtimeInfo realtime = new SAMICoreMulDimSingScoringRealtimeInfo();
        SAMICoreMulDimSingScoringOverallInfo overall = new SAMICoreMulDimSingScoringOverallInfo();
        // Before the extractor is opened and scoring is set up, both reads fail.
        assertNotEquals(0, record.getLoudnessOverallFeatures(lufs, peak));
        assertNotEquals(0, record.getRealTimeScoreInfo(realtime));
        assertEquals(0, record.openVocalLoudnessExtractor());
        record.setSingScoreParam(0, null, null);
        record.play();
        // 1600 frames (200 ms) of playback go out before any mic is pushed.
        record.pullAudioData(new float[1][1600], 1600);
        float[] level = new float[400];
        Arrays.fill(level, 0.1f);
        record.pushMicAudioData(new float[][]{level}, 1, 400, true);
        // 400 frames at 0.1 then 400 frames of silence give a mean square of 0.01 × 400 / 800 =
        // 0.005.
        record.pushMicAudioData(new float[][]{new float[400]}, 1, 400, true);
        assertEquals(0, record.getLoudnessOverallFeatures(lufs, peak));
        // Loudness is -0.691 + 10·log10(0.005), about -23.7, and the peak is 20·log10(0.1) = -20
        // dB.
        assertEquals(-0.691 + 10 * Math.log10(0.005), lufs[0], 0.01);
        assertEquals(-20, peak[0], 0.01);
        assertEquals(0, record.getTimeAlignResultMs(lag));
        // The expected 100 ms lag equals the 200 ms played minus the 100 ms of mic pushed.
        assertEquals(100, lag[0], 0.01);
        assertEquals(0, record.getRealTimeScoreInfo(realtime));
        // The realtime score is 0 after the silent last block.
        assertEquals(0, realtime.score, 0.01);
        assertEquals(0, record.getOverallScoreInfo(overall));
        assertEquals(100 / 3.0, overall.score, 0.01);
    }

    @Test
    public void recordInfoFileDescribesTheTake() throws IOException {
        record.updateMonitorVocalVolume(-6);
        record.play();
        record.pullAudioData(new float[1][800], 800);
        Properties info = info();
        assertEquals(ACCOMPANY, info.getProperty("accompany_path"));
        assertEquals("8000", info.getProperty("sample_rate"));
        // Duration comes from the 8000-frame track and position from the 800 pulled frames; with
        // no mic pushed, time_align_ms equals the 100 ms played.
        assertEquals(1000, Float.parseFloat(info.getProperty("duration_ms")), 0.01);
        assertEquals(100, Float.parseFloat(info.getProperty("position_ms")), 0.01);
        assertEquals(-6, Float.parseFloat(info.getProperty("monitor_vocal_db")), 0.01);
        assertEquals(100, Float.parseFloat(info.getProperty("time_align_ms")), 0.01);
        // A file inside a missing folder cannot be written.
        assertNotEquals(0, record.writeRecordInfoToFile(folder.getRoot() + "/none/record.txt"));
    }

    @Test
    public void headphonesSwitchAecAndReportThePort() throws IOException {
        // Plugging in a wired headset turns AEC off and unplugging turns it back on; Bluetooth
        // connect and disconnect do the same.
        broadcast(context, new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertEquals("0", info().getProperty("use_aec"));
        assertEquals("wired headset", messages.get(1).get("current_output_port_name"));
        broadcast(context, new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertEquals("1", info().getProperty("use_aec"));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Car kit");
        broadcast(context, new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        assertEquals("0", info().getProperty("use_aec"));
        assertEquals("Car kit", messages.get(3).get("current_output_port_name"));
        broadcast(context, new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        assertEquals("1", info().getProperty("use_aec"));
        broadcast(context, new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        // A connect intent without EXTRA_DEVICE reports the port as Unknown.
        assertEquals("Unknown", messages.get(4).get("current_output_port_name"));
    }

    @Test
    public void releasedGraphRefusesEveryCall() {
        assertEquals(0, record.init(setting(ACCOMPANY), context));
        // The second init posts message 1 and the plug posts message 2.
        broadcast(context, new Intent(Intent.ACTION_HEADSET_PLUG));
        assertEquals(3, messages.size());
        assertEquals(0, record.release());
        // After release the receivers post nothing more.
        broadcast(context, new Intent(Intent.ACTION_HEADSET_PLUG));
        assertEquals(3, messages.size());
        assertEquals(200001, record.prepare());
        assertEquals(200001, record.play());
        assertEquals(200001, record.pause());
        assertEquals(200001, record.seek(0, 0));
        assertEquals(200001, record.stop());
        assertEquals(200001, record.pushMicAudioData(new float[1][1], 1, 1, true));
        assertEquals(200001, record.pullAudioData(new float[1][1], 1));
        assertEquals(200001, record.setOutVocalFileParam("vocal.wav"));
        assertEquals(200001, record.switchBGMMode(null));
        assertEquals(200001, record.writeRecordInfoToFile("record.txt"));
        assertEquals(0, record.getTotalDurationMs(), 0);
        assertEquals(0, record.getCurrentPositionMs(), 0);
        // After release setSingScoreParam returns -1 rather than 200001, while the getters above
        // return 0.
        assertEquals(-1, record.setSingScoreParam(0, null, null));
        assertEquals(0, record.release());
    }

    @Test
    public void codesMapToTheirConstants() {
        // fromInt maps a code to its constant and returns null for a code that has none.
        assertEquals(SAMICoreKaraokeMessageId.Karaoke_LogTracker_Backend_Info, SAMICoreKaraokeMessageId.fromInt(105));
        assertEquals(105, SAMICoreKaraokeMessageId.Karaoke_LogTracker_Backend_Info.getValue());
        assertNull(SAMICoreKaraokeMessageId.fromInt(101));
        assertEquals(KaraokeBGMMode.Original, KaraokeBGMMode.fromInt(1));
        assertNull(KaraokeBGMMode.fromInt(2));
    }
}
