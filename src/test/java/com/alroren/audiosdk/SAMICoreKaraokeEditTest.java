/*
 * Checks the edit session over one-second, 8000 Hz vocal and backing tracks: init rules, preview
 * transport, mix gains, file export, port messages from headphone broadcasts, and refusal after
 * release. Every test starts from an edit initialised in init with a record file that sets a 10 ms
 * time alignment. Each posted message's map is collected in order, and index 0 is the init
 * message. Expected samples are rebuilt from vocal and from the record test's accompany formula,
 * so any change to mic.wav or accompany.wav must be mirrored there.
 */
package com.alroren.audiosdk;

import static com.alroren.audiosdk.SAMICoreKaraokeRecordTest.ACCOMPANY;
import static com.alroren.audiosdk.SAMICoreKaraokeRecordTest.ORIGINAL;
import static com.alroren.audiosdk.SAMICoreKaraokeRecordTest.accompany;
import static com.alroren.audiosdk.SAMICoreKaraokeRecordTest.broadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.alroren.audiosdk.SAMICoreKaraokeEdit.KaraokeEditSettingParam;
import com.alroren.audiosdk.SAMICoreKaraokeEdit.SAMICoreLoudnormProperty;
import com.alroren.audiosdk.SAMICoreKaraokeRecord.KaraokeRecordParamSetting;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioSystem;

@RunWith(RobolectricTestRunner.class)
public class SAMICoreKaraokeEditTest {
    static final String MIC = "src/test/resources/mic.wav";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Parameter maps of the posted messages, in arrival order; the tests read them by index.
     */
    final List<Map<String, String>> messages = new ArrayList<>();
    final SAMICoreKaraokeEdit edit = new SAMICoreKaraokeEdit();
    String recordResult;

    /** mic.wav, the vocal here: a 330 Hz sine at 0.2 for half a second, then at 0.002. */
    static double vocal(int frame) {
        // 4000 frames at 8000 Hz is the half-second boundary.
        return (frame < 4000 ? 0.2 : 0.002) * Math.sin(2 * Math.PI * 330 * frame / 8000);
    }

    KaraokeEditSettingParam setting(String vocal_path, String record_result_path) {
        KaraokeEditSettingParam setting = new KaraokeEditSettingParam();
        setting.vocal_path = vocal_path;
        setting.bgm_path = ACCOMPANY;
        setting.record_result_path = record_result_path;
        // Sets the export block size. These 256-frame steps produce the export progress values
        // 0.32, 0.64, 0.96 and 1.
        setting.max_block_samples = 256;
        setting.message_callback = (id, info) -> messages.add(info.algoParams);
        return setting;
    }

    static SAMICoreLoudnormProperty loudnorm(float source_lufs, float source_peak, float target_lufs) {
        SAMICoreLoudnormProperty property = new SAMICoreLoudnormProperty();
        property.source_lufs = source_lufs;
        property.source_peak = source_peak;
        property.target_lufs = target_lufs;
        return property;
    }

    @Before
    public void init() throws Exception {
        recordResult = folder.newFile("record.txt").getPath();
        // 10 ms at 8000 Hz is 80 frames, which is why the preview compares vocal(i + 80) with
        // accompany(i).
        Files.write(new File(recordResult).toPath(), "time_align_ms=10\n".getBytes());
        assertEquals(0, edit.init(setting(MIC, recordResult), context));
    }

    @Test
    public void initReportsTheDeviceModelAndRejectsBadSettings() {
        assertEquals(Build.MODEL, messages.get(0).get("current_device_type"));
        SAMICoreKaraokeEdit other = new SAMICoreKaraokeEdit();
        // Null settings get one code and an empty or missing path gets another. None of these
        // failed inits posts a message, so messages still holds only the one from init.
        assertEquals(200003, other.init(null, context));
        assertEquals(200001, other.init(setting(MIC, ""), context));
        assertEquals(200001, other.init(setting("missing.wav", recordResult), context));
        assertEquals(1, messages.size());
    }

    @Test
    public void previewHoldsTheVocalAlignedByTheRecord() {
        float[][] out = new float[2][4];
        // 1000 ms is the length of the 8000-frame files.
        assertEquals(1000, edit.getTotalDurationMs(), 0.01);
        assertEquals(0, edit.prepare());
        assertEquals(0, edit.play());
        assertEquals(0, edit.pullAudioData(out, 4));
        for (int i = 0; i < 4; i++) {
            assertEquals(vocal(i + 80) + accompany(i), out[1][i], 1e-3);
        }
        // 4 frames at 8000 Hz is 0.5 ms.
        assertEquals(0.5, edit.getCurrentPositionMs(), 0.01);
        // While paused, pulls output silence and the position does not move.
        assertEquals(0, edit.pause());
        edit.pullAudioData(out, 4);
        assertEquals(0, out[0][1], 0);
        assertEquals(0.5, edit.getCurrentPositionMs(), 0.01);
        assertEquals(0, edit.seek(100));
        assertEquals(100, edit.getCurrentPositionMs(), 0.01);
        // stop rewinds to 0 rather than holding the position.
        assertEquals(0, edit.stop());
        assertEquals(0, edit.getCurrentPositionMs(), 0.01);
    }

    @Test
    public void mixSettingsShapeThePreview() {
        assertEquals(0, edit.updateVocalVolume(-6));
        assertEquals(0, edit.updateBGMVolume(-20));
        assertEquals(0, edit.setVocalOffsetMs(5));
        // The expected -2 dB vocal gain is -6 plus 4, the lesser of target minus source loudness
        // (6) and minus the peak (4). Likewise the bgm's -24 dB is -20 plus the lesser of -4 and
        // 1.
        assertEquals(0, edit.setVocalLoudnormInfo(loudnorm(-20, -4, -14)));
        assertEquals(0, edit.setBGMLoudnormInfo(loudnorm(-10, -1, -14)));
        assertEquals(0, edit.setDenoiseModelPath(ORIGINAL));
        assertEquals(0, edit.setUseDenoise(true));
        // Any existing file is accepted as the effect path, and a missing one is refused.
        assertEquals(0, edit.updateEffectFilePath(ORIGINAL));
        assertEquals(0, edit.setUseEffect(true));
        assertNotEquals(0, edit.updateEffectFilePath("missing.preset"));
        double vocalGain = Math.pow(10, -2 / 20.0), bgmGain = Math.pow(10, -24 / 20.0);
        float[][] out = new float[1][4];
        edit.play();
        // 100 ms is frame 800 of the backing track; with these settings the vocal is expected 40
        // frames behind it, at frame 760.
        edit.seek(100);
        edit.pullAudioData(out, 4);
        for (int i = 0; i < 4; i++) {
            assertEquals(vocal(760 + i) * vocalGain + accompany(800 + i) * bgmGain, out[0][i], 1e-4);
        }
        // At 600 ms (frame 4800) the quiet 0.002 vocal tail must not reach the mix, leaving only
        // the attenuated backing track within 1e-4.
        edit.seek(600);
        edit.pullAudioData(out, 4);
        for (int i = 0; i < 4; i++) {
            assertEquals(accompany(4800 + i) * bgmGain, out[0][i], 1e-4);
        }
    }

    @Test
    public void exportWritesTheMixOfTheRange() throws Exception {
        String mix = folder.getRoot() + "/mix.wav";
        List<Float> progress = new ArrayList<>();
        // 100 to 200 ms is 800 frames, and progress is reported per 256-frame block: 256/800 =
        // 0.32, 512/800 = 0.64, 768/800 = 0.96, then 1 after the last 32 frames.
        assertEquals(0, edit.exportAudioDataToAudioFile(mix, 100, 200, progress::add));
        assertEquals(800, AudioSystem.getAudioFileFormat(new File(mix)).getFrameLength());
        assertEquals(Arrays.asList(0.32f, 0.64f, 0.96f, 1f), progress);
        // Export leaves the preview position at 0.
        assertEquals(0, edit.getCurrentPositionMs(), 0);
        SAMICoreKaraokeRecord replay = new SAMICoreKaraokeRecord();
        KaraokeRecordParamSetting setting = new KaraokeRecordParamSetting();
        // The exported mix is read back through a record session as both of its tracks, so a pull
        // returns its samples at unity gain.
        setting.accompany_path = setting.original_path = mix;
        assertEquals(0, replay.init(setting, context));
        replay.play();
        float[][] out = new float[1][4];
        replay.pullAudioData(out, 4);
        for (int i = 0; i < 4; i++) {
            // Export frame 0 is timeline frame 800, and the 80-frame alignment applies to the
            // vocal, hence vocal(880 + i).
            assertEquals(vocal(880 + i) + accompany(800 + i), out[0][i], 1e-3);
        }
        // An end of 0 runs to the track's end, so 900 to 1000 ms is again 800 frames; a null
        // progress listener is accepted.
        assertEquals(0, edit.exportAudioDataToAudioFile(mix, 900, 0, null));
        assertEquals(800, AudioSystem.getAudioFileFormat(new File(mix)).getFrameLength());
        // A target inside a missing folder makes the export fail.
        assertNotEquals(0, edit.exportAudioDataToAudioFile(folder.getRoot() + "/none/mix.wav", 0, 0, null));
    }

    @Test
    public void headphonesReportThePort() {
        // Message 0 comes from init, so the plug produces message 1.
        broadcast(context, new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertEquals("wired headset", messages.get(1).get("current_output_port_name"));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Car kit");
        broadcast(context, new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        assertEquals("Car kit", messages.get(2).get("current_output_port_name"));
    }

    @Test
    public void releasedGraphRefusesEveryCall() {
        assertEquals(0, edit.init(setting(MIC, recordResult), context));
        // The second init on the same edit posts message 1 and the plug posts message 2, making
        // three.
        broadcast(context, new Intent(Intent.ACTION_HEADSET_PLUG));
        assertEquals(3, messages.size());
        assertEquals(0, edit.release());
        // After release the broadcast adds nothing, so the session's receivers no longer post.
        broadcast(context, new Intent(Intent.ACTION_HEADSET_PLUG));
        assertEquals(3, messages.size());
        assertEquals(200001, edit.prepare());
        assertEquals(200001, edit.play());
        assertEquals(200001, edit.pause());
        assertEquals(200001, edit.seek(0));
        assertEquals(200001, edit.stop());
        assertEquals(200001, edit.pullAudioData(new float[1][1], 1));
        assertEquals(200001, edit.exportAudioDataToAudioFile("mix.wav", 0, 0, null));
        assertEquals(200001, edit.updateVocalVolume(0));
        assertEquals(200001, edit.setUseDenoise(true));
        // After release the getters return 0 rather than a code, and a second release still
        // returns 0.
        assertEquals(0, edit.getTotalDurationMs(), 0);
        assertEquals(0, edit.getCurrentPositionMs(), 0);
        assertEquals(0, edit.release());
    }
}
