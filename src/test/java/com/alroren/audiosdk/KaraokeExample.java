/*
 * Runs one whole karaoke take end to end and prints each call's return code instead of asserting
 * it, so a failing step does not stop the run. A record session plays the backing track while a
 * mic WAV is fed in block by block, and it writes vocal.wav and record.txt. The edit session then
 * mixes that vocal with the backing track into mix.wav. The record's outputs and its measured
 * loudness become the edit's inputs, so the edit must come after writeRecordInfoToFile. Paths come
 * from system properties, with defaults under src/test/resources and target/example.
 */
package com.alroren.audiosdk;

import android.content.Context;

import com.alroren.audiosdk.SAMICoreKaraokeEdit.KaraokeEditSettingParam;
import com.alroren.audiosdk.SAMICoreKaraokeEdit.SAMICoreLoudnormProperty;
import com.alroren.audiosdk.SAMICoreKaraokeRecord.KaraokeRecordParamSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.util.Arrays;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * The library's start: a record, then an edit of it, through the real classes, printing each
 * call's result. Robolectric runs it and gives it its Context; a plain mvn test passes it over:
 *
 * mvn -q test -Dtest=KaraokeExample -Dkaraoke.accompany=A.wav -Dkaraoke.original=O.wav -Dkaraoke.mic=M.wav -Dkaraoke.out=DIR
 */
@RunWith(RobolectricTestRunner.class)
public class KaraokeExample {
    /**
     * Frames per round trip. The last block of the mic file may be shorter, and pull and push are
     * then both given its real length.
     */
    private static final int BLOCK = 1024;

    private static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    /** A 16-bit PCM WAV, its channels averaged to mono. */
    private static float[] readMono(String path) throws Exception {
        // Reads 16-bit samples as two bytes each, so the buffer is frame count times frame size
        // and the mono length is bytes / 2 / channels.
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(path))) {
            int channels = in.getFormat().getChannels();
            byte[] bytes = new byte[(int) in.getFrameLength() * in.getFormat().getFrameSize()];
            new DataInputStream(in).readFully(bytes);
            float[] mono = new float[bytes.length / 2 / channels];
            for (int i = 0; i < mono.length * channels; i++) {
                // The low byte is masked to unsigned and the high byte is sign-extended and
                // shifted. The result is cast to short, scaled to [-1, 1) by 32768 and divided by
                // the channel count, so each channel adds its share. For example, stereo bytes
                // 0x00, 0x40 give 16384, which is 0.5, and 0.25 is added to that frame.
                mono[i / channels] += (short) ((bytes[2 * i] & 0xff) | bytes[2 * i + 1] << 8) / 32768f / channels;
            }
            return mono;
        }
    }

    @Test
    public void run() throws Exception {
        String accompany = System.getProperty("karaoke.accompany", "src/test/resources/accompany.wav");
        String original = System.getProperty("karaoke.original", "src/test/resources/original.wav");
        String mic = System.getProperty("karaoke.mic", "src/test/resources/mic.wav");
        File dir = new File(System.getProperty("karaoke.out", "target/example"));
        dir.mkdirs();
        String vocal = new File(dir, "vocal.wav").getPath(), recordInfo = new File(dir, "record.txt").getPath();
        Context context = RuntimeEnvironment.getApplication();
        // Both sessions share this callback, which prints each message's id with its key/value
        // map.
        SAMICoreKaraokeMessageCallBack callback = (id, info) -> System.out.println("message " + id + " " + info.algoParams);

        SAMICoreKaraokeRecord record = new SAMICoreKaraokeRecord();
        KaraokeRecordParamSetting recordSetting = new KaraokeRecordParamSetting();
        recordSetting.accompany_path = accompany;
        recordSetting.original_path = original;
        recordSetting.message_callback = callback;
        print("record.init", record.init(recordSetting, context));
        // Set before any mic is pushed, so the pushed mic is written to vocal.wav, which the edit
        // reads later.
        print("record.setOutVocalFileParam", record.setOutVocalFileParam(vocal));
        // Loudness can be read only after the extractor is opened; the record test expects
        // getLoudnessOverallFeatures to fail before this call.
        print("record.openVocalLoudnessExtractor", record.openVocalLoudnessExtractor());
        print("record.prepare", record.prepare());
        print("record.play", record.play());
        float[] samples = readMono(mic);
        float[][] out = new float[2][BLOCK];
        // Each block is pulled and then pushed. Playback advances by the block, then the same
        // number of mic frames is fed as one channel, where the interleaved flag makes no
        // difference.
        for (int start = 0; start < samples.length; start += BLOCK) {
            float[] block = Arrays.copyOfRange(samples, start, Math.min(start + BLOCK, samples.length));
            print("record.pullAudioData", record.pullAudioData(out, block.length));
            print("record.pushMicAudioData", record.pushMicAudioData(new float[][]{block}, 1, block.length, true));
        }
        print("record.getTotalDurationMs", record.getTotalDurationMs());
        print("record.getCurrentPositionMs", record.getCurrentPositionMs());
        // One-element arrays serve as out-parameters for the calls below.
        float[] lufs = new float[1], peak = new float[1], lag = new float[1];
        print("record.getLoudnessOverallFeatures", record.getLoudnessOverallFeatures(lufs, peak)
                + " (lufs " + lufs[0] + ", peak " + peak[0] + " dB)");
        print("record.getTimeAlignResultMs", record.getTimeAlignResultMs(lag) + " (" + lag[0] + " ms)");
        print("record.stop", record.stop());
        // Writes the take's key=value description, which the edit's init reads through
        // record_result_path.
        print("record.writeRecordInfoToFile", record.writeRecordInfoToFile(recordInfo));
        print("record.release", record.release());

        SAMICoreKaraokeEdit edit = new SAMICoreKaraokeEdit();
        KaraokeEditSettingParam editSetting = new KaraokeEditSettingParam();
        editSetting.vocal_path = vocal;
        editSetting.bgm_path = accompany;
        editSetting.record_result_path = recordInfo;
        editSetting.message_callback = callback;
        print("edit.init", edit.init(editSetting, context));
        SAMICoreLoudnormProperty loudnorm = new SAMICoreLoudnormProperty();
        // The vocal's measured loudness and peak drive the edit's loudness normalisation toward
        // -16 LUFS.
        loudnorm.source_lufs = lufs[0];
        loudnorm.source_peak = peak[0];
        loudnorm.target_lufs = -16;
        print("edit.setVocalLoudnormInfo", edit.setVocalLoudnormInfo(loudnorm));
        // A start and end of 0 export the whole track; the edit test shows that an end of 0 runs
        // to the track's end.
        print("edit.exportAudioDataToAudioFile", edit.exportAudioDataToAudioFile(new File(dir, "mix.wav").getPath(),
                0, 0, progress -> System.out.println("progress " + progress)));
        print("edit.release", edit.release());
    }
}
