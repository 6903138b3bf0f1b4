/*
 * Wraps one native karaoke record graph behind a handle that native_init returns, where 0 means
 * there is no graph. Callers push microphone audio in and pull the mixed output. They also
 * configure AEC, time alignment, scoring and loudness extraction, and read back scores, loudness
 * and alignment results. Each method forwards to its native twin only when the handle is non-zero
 * and otherwise logs and returns a fixed code. init must come first: it registers a receiver that
 * turns AEC off when a wired or Bluetooth headset arrives and back on when it leaves. release and
 * setUseAEC share the instance lock, so a receiver-driven AEC switch cannot run while release
 * frees the graph.
 */
package com.alroren.audiosdk;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.alroren.audiosdk.enums.SAMICoreKaraokeMessageId;
import com.alroren.audiosdk.structures.SAMICoreKaraokeInfo;
import com.alroren.audiosdk.structures.SAMICoreMulDimSingScoringOverallInfo;
import com.alroren.audiosdk.structures.SAMICoreMulDimSingScoringRealtimeInfo;

import java.util.HashMap;

public final class SAMICoreKaraokeRecord {

    private final static String TAG = "SAMICoreKaraokeRecord";


    static {
        // Runs once when the class is initialized, so the library is loaded before any native_
        // method is called.
        String libName = "bdaudioeffect";
        Log.i("SAMICore", "jni libName:" + libName);
        System.loadLibrary(libName);
    }


    /**
     * Maps each mode to the int that native_switchBGMMode receives: Accompany is 0, Original is 1.
     */
    public enum KaraokeBGMMode {
        Accompany(0), Original(1);
        private int value = 0;
        /**
         * Filled by the static block below, which runs after the enum constants exist.
         */
        public final static HashMap<Integer, KaraokeBGMMode> intToEnumMap = new HashMap<>();

        static {
            for (KaraokeBGMMode enumObj : KaraokeBGMMode.values()) {
                intToEnumMap.put(enumObj.getValue(), enumObj);
            }
        }
        private KaraokeBGMMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * A plain HashMap lookup: fromInt(1) gives Original, while fromInt(2) gives null instead
         * of throwing.
         */
        public static KaraokeBGMMode fromInt(int value) {
            return KaraokeBGMMode.intToEnumMap.get(value);
        }
    }

    public static class KaraokeRecordParamSetting {

        // accompany path
        public String accompany_path;
        // reference path
        public String original_path;
        // sample rate
        public int sample_rate;
        // max block samples
        public int max_block_samples;
        // extra config
        public String extra_config;

        public SAMICoreKaraokeMessageCallBack message_callback;

        /**
         * Needs both the accompaniment and the original path to be non-null and non-empty.
         * sample_rate and max_block_samples are not checked.
         */
        public boolean checkValid() {
            return  !TextUtils.isEmpty(accompany_path) &&
                    !TextUtils.isEmpty(original_path);
        }

        @Override
        public String toString() {
            // Leaves out extra_config and message_callback.
            return "KaraokeRecordParamSetting: [accompany_path: " + accompany_path
                    + ", original_path: " + original_path
                    + ", sample_rate: " + sample_rate
                    + ", max_block_samples: " + max_block_samples
                    + "]";
        }
    }

    /**
     * Volatile so that the receiver thread sees a handle zeroed by release on another thread. Zero
     * is the only value treated as "no graph".
     */
    private volatile long nativeObjPtr;

    /**
     * Assigned even when native_init fails, so the receiver and getAudioDeviceName can still read
     * message_callback.
     */
    private KaraokeRecordParamSetting setting;

    /**
     * One receiver per instance, so register and unregister always act on the same object.
     */
    private final HeadsetPlugReceiver headsetPlugReceiver = new HeadsetPlugReceiver();

    // The context that headsetPlugReceiver is registered with, or null while it is not.
    private Context receiverContext;

    /**
     * Default constructor.
     */
    public SAMICoreKaraokeRecord() {

    }

    /**
     * Create a new record graph.
     *
     * @param in_setting graph setting params
     * @param context mainActivity
     * @return status code
     */
    public int init(KaraokeRecordParamSetting in_setting, Context context) {
        // A null in_setting returns 200003 before anything else happens. A setting that fails
        // checkValid is not rejected here.
        if (null == in_setting) {
            Log.e(TAG, "record setting is invalid");
            return 200003;
        }
        // The new handle overwrites any earlier one, and no earlier graph is released here.
        nativeObjPtr = native_init(in_setting);
        Log.i(TAG, "record init succeed, nativeObjPtr = " + nativeObjPtr);
        setting = in_setting;
        if(0 == nativeObjPtr) {
            Log.e(TAG, "record graph init failed");
            return 200001;
        }
        //自动监听音频变化
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);//耳机插入或拔出
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);//蓝牙耳机连接
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);//蓝牙耳机断开
        // From here on, the receiver switches AEC on this graph as wired or Bluetooth output comes
        // and goes, until release or the next init unregisters it.
        unregisterHeadsetPlugReceiver();
        context.registerReceiver(headsetPlugReceiver, filter);
        receiverContext = context;
        // Needs setting already assigned, because it reads setting.message_callback.
        getAudioDeviceName(context);
        return 0;
    }

    public int prepare() {
        // Every forwarding method below checks the handle first and calls native code only when it
        // is non-zero.
        return checkNativeObjPtr() ? native_prepare(nativeObjPtr) : 200001;
    }


    /**
     * Play the record graph pipeline.
     *
     * @return status code
     */
    public int play() {
        return checkNativeObjPtr() ? native_play(nativeObjPtr) : 200001;
    }

    /**
     * Pause the record graph pipeline.
     *
     * @return status code
     */
    public int pause() {
        return checkNativeObjPtr() ? native_pause(nativeObjPtr) : 200001;
    }


    /**
     * set the new play position in ms.
     *
     * @return status code
     */
    public int seek(float positionMS, float countDownMS) {
        // Both values go to native code unchanged. countDownMS is the only extra argument compared
        // with the edit graph's seek.
        return checkNativeObjPtr() ? native_seek(nativeObjPtr, positionMS, countDownMS) : 200001;
    }

    /**
     * Stop the record graph pipeline.
     *
     * @return status code
     */
    public int stop() {
        return checkNativeObjPtr() ? native_stop(nativeObjPtr) : 200001;
    }

    /**
     * Release the record graph resources.
     *
     * @return status code
     */
    public synchronized int release() {
        // Zeroing the pointer makes a second release a no-op and stops later calls from reaching a
        // released graph. The native result is dropped, so this always returns 0. Synchronized
        // with setUseAEC, which the receiver calls, so that it cannot reach a graph being freed.
        unregisterHeadsetPlugReceiver();
        if(checkNativeObjPtr()) {
            native_release(nativeObjPtr);
            nativeObjPtr = 0;
        }
        return 0;
    }

    /**
     * path is passed to native code unchanged. With no graph nothing is written and 200001 comes
     * back.
     */
    public int writeRecordInfoToFile(String path) {
        return checkNativeObjPtr() ? native_writeRecordInfoToFile(nativeObjPtr, path) : 200001;
    }

    public float getTotalDurationMs() {
        // With no graph this returns 0 rather than a status code.
        return checkNativeObjPtr() ? native_getTotalDurationMs(nativeObjPtr) : 0;
    }

    public float getCurrentPositionMs() {
        return checkNativeObjPtr() ? native_getCurrentPositionMs(nativeObjPtr) : 0;
    }

    public int pushMicAudioData(float[][] in_data, int num_channels, int num_samples, boolean interleaved) {
        // The interleaved flag tells native code how in_data is laid out. in_data, num_channels
        // and num_samples are forwarded with no check in Java that they agree.
        return checkNativeObjPtr() ? native_pushMicAudioData(nativeObjPtr, in_data, num_channels, num_samples, interleaved) : 200001;
    }

    public int pullAudioData(float[][] out_data, int num_samples) {
        return checkNativeObjPtr() ? native_pullAudioData(nativeObjPtr, out_data, num_samples) : 200001;
    }

    public int setAECParam(String aec_mode_path) {
        return checkNativeObjPtr() ? native_setAECParam(nativeObjPtr, aec_mode_path) : 200001;
    }

    public int setTimeAlignParam(String time_align_mode_path) {
        return checkNativeObjPtr() ? native_setTimeAlignParam(nativeObjPtr, time_align_mode_path) : 200001;
    }

    public int setOutVocalFileParam(String vocal_path) {
        return checkNativeObjPtr() ? native_setOutVocalFileParam(nativeObjPtr, vocal_path) : 200001;
    }

    public int setSingScoreParam(int score_mode, String lyric_path, String midi_path) {
        // Returns -1 with no graph, while the other setters here return 200001, so callers must
        // test both values.
        return checkNativeObjPtr() ? native_setSingScoreParam(nativeObjPtr, score_mode, lyric_path, midi_path) : -1;
    }

    public int openVocalLoudnessExtractor() {
        return checkNativeObjPtr() ? native_openVocalLoudnessExtractor(nativeObjPtr) : 200001;
    }

    public int getLoudnessOverallFeatures(float[] global_lufs, float[] global_peak) {
        // The int result is a status. The two caller-owned arrays go to native code for the
        // loudness figures.
        return checkNativeObjPtr() ? native_getLoudnessOverallFeatures(nativeObjPtr, global_lufs, global_peak) : 200001;
    }

    public int getTimeAlignResultMs(float[] result) {
        return checkNativeObjPtr() ? native_getTimeAlignResultMs(nativeObjPtr, result) : 200001;
    }

    public int getRealTimeScoreInfo(SAMICoreMulDimSingScoringRealtimeInfo info) {
        // info belongs to the caller and is passed to native code. The result is only the status.
        return checkNativeObjPtr() ? native_getRealTimeScoreInfo(nativeObjPtr, info) : 200001;
    }

    public int getOverallScoreInfo(SAMICoreMulDimSingScoringOverallInfo info) {
        return checkNativeObjPtr() ? native_getOverallScoreInfo(nativeObjPtr, info) : 200001;
    }

    public int updateMonitorVocalVolume(float value_db) {
        return checkNativeObjPtr() ? native_updateMonitorVocalVolume(nativeObjPtr, value_db) : 200001;
    }

    public int updateMonitorBGMVolume(float value_db) {
        return checkNativeObjPtr() ? native_updateMonitorBGMVolume(nativeObjPtr, value_db) : 200001;
    }

    public int switchBGMMode(KaraokeBGMMode mode) {
        // The condition is evaluated first, so a null mode throws NullPointerException only when a
        // graph exists. With no graph, 200001 is returned.
        return checkNativeObjPtr() ? native_switchBGMMode(nativeObjPtr, mode.getValue()) : 200001;
    }

    public synchronized int setUseAEC(boolean useAEC) {
        // Synchronized on the instance, like release, so the pointer check and the native call
        // cannot overlap a release in progress.
        return checkNativeObjPtr() ? native_setUseAEC(nativeObjPtr, useAEC) : 200001;
    }

    public int updateBGMPitch(int value_semitone) {
        // value_semitone is forwarded as a whole number of semitones with no range check in Java.
        return checkNativeObjPtr() ? native_updateBGMPitch(nativeObjPtr, value_semitone) : 200001;
    }

    public static ClassLoader getAppClassLoader() {
        // Static, so it can be called before any instance exists.
        return SAMICoreKaraokeRecord.class.getClassLoader();
    }

    private boolean checkNativeObjPtr() {
        // Logs on every call made without a graph, including receiver callbacks after release.
        if (0 == nativeObjPtr) {
            Log.e(TAG, "graph native object ptr is null!");
        }
        return 0 != nativeObjPtr;
    }

    /**
     * Unregisters the receiver that init registered, if any, so that neither the context nor
     * repeated inits keep it receiving.
     */
    private void unregisterHeadsetPlugReceiver() {
        if (null != receiverContext) {
            // receiverContext doubles as the "registered" flag. Clearing it makes a second call a
            // no-op.
            receiverContext.unregisterReceiver(headsetPlugReceiver);
            receiverContext = null;
        }
    }

    /**
     * Each native_ method takes as objPtr the handle from native_init. The wrappers pass it only
     * after checkNativeObjPtr succeeds.
     */
    private native long native_init(KaraokeRecordParamSetting in_setting);

    private native int native_prepare(long objPtr);

    private native int native_play(long objPtr);

    private native int native_pause(long objPtr);

    private native int native_seek(long objPtr, float position_ms, float count_down_ms);

    private native int native_stop(long objPtr);

    private native int native_release(long objPtr);

    private native int native_writeRecordInfoToFile(long objPtr, String file_path);

    private native float native_getTotalDurationMs(long objPtr);

    private native float native_getCurrentPositionMs(long objPtr);

    private native int native_pushMicAudioData(long objPtr, float[][] in_data, int num_channels, int num_samples, boolean interleaved);

    private native int native_pullAudioData(long objPtr, float[][] out_data, int num_samples);

    private native int native_setAECParam(long objPtr, String aec_mode_path);

    private native int native_setTimeAlignParam(long objPtr, String time_align_mode_path);

    private native int native_setOutVocalFileParam(long objPtr, String vocal_file_path);

    private native int native_setSingScoreParam(long objPtr, int score_mode, String lyric_path, String midi_path);

    private native int native_openVocalLoudnessExtractor(long objPtr);

    private native int native_getLoudnessOverallFeatures(long objPtr, float[] global_lufs, float[] global_peak);

    private native int native_getTimeAlignResultMs(long objPtr, float[] time_align_result_ms);

    private native int native_getRealTimeScoreInfo(long objPtr, SAMICoreMulDimSingScoringRealtimeInfo realtime_info);

    private native int native_getOverallScoreInfo(long objPtr, SAMICoreMulDimSingScoringOverallInfo overall_info);

    private native int native_updateMonitorVocalVolume(long objPtr, float value_db);

    private native int native_updateMonitorBGMVolume(long objPtr, float value_db);

    private native int native_switchBGMMode(long objPtr, int mode);

    private native int native_setUseAEC(long objPtr, boolean use_aec);

    private native int native_updateBGMPitch(long objPtr, int value_semitone);

    /**
     * Inner class tied to this instance. Wired unplug turns AEC on and wired plug-in turns it off.
     * A Bluetooth connection turns it off and a Bluetooth disconnection turns it back on.
     */
    private class HeadsetPlugReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {// 判断是否插入了耳机（有线）
                // A broadcast without a "state" extra reads as 0, so it switches AEC on.
                int state = intent.getIntExtra("state",0);
                if (state == 0) {
                    // 0表示耳机拔出
                    if (checkNativeObjPtr()) {
                        Log.i(TAG,"headphones out! open aec!");
                        // setUseAEC checks the handle again under the instance lock, so a release
                        // that finishes after the outer check makes it return 200001 instead.
                        setUseAEC(true);
                    }

                } else if (state == 1) {
                    // 1表示耳机插入
                    if (checkNativeObjPtr()) {
                        Log.i(TAG,"headphones in! close aec!");
                        setUseAEC(false);
                    }
                }
                // Reported after every wired plug broadcast, whatever the state. The port name is
                // always "wired headset".
                SAMICoreKaraokeInfo info = new SAMICoreKaraokeInfo();
                info.setAlgoParams("fun_name","karaoke_record_play");
                info.setAlgoParams("current_output_port_name", "wired headset");
                if(setting.message_callback != null) {
                    // 统一通过该回调 对外暴露当前模块的log信息
                    setting.message_callback.MessageTracker(SAMICoreKaraokeMessageId.Karaoke_LogTracker_Backend_Info, info);
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {// 判断是否插入了耳机（蓝牙耳机）
                // AEC is switched off before the device name is read, so a missing device extra
                // does not stop the switch.
                if (checkNativeObjPtr()) {
                    Log.i(TAG,"headphones in! close aec!");
                    setUseAEC(false);
                }

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);// 获取蓝牙耳机设备
                // A missing device extra is reported as "Unknown".
                String deviceName = device != null ? device.getName() : "Unknown";
                Log.i("BluetoothInfo", "Bluetooth headset connected: " + deviceName);
                // 输出设备名称
                SAMICoreKaraokeInfo info = new SAMICoreKaraokeInfo();
                info.setAlgoParams("fun_name","karaoke_record_play");
                info.setAlgoParams("current_output_port_name", deviceName);
                if(setting.message_callback != null) {
                    // 统一通过该回调 对外暴露当前模块的log信息
                    setting.message_callback.MessageTracker(SAMICoreKaraokeMessageId.Karaoke_LogTracker_Backend_Info, info);
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {// 蓝牙耳机断开
                // aec打开
                if (checkNativeObjPtr()) {
                    Log.i(TAG,"headphones in! close aec!");
                    // Disconnects send no message_callback report; they only switch AEC.
                    setUseAEC(true);
                }
            }
        }
    }

    /**
     * Reports Build.MODEL under current_device_type when init succeeds. The context argument is
     * not read.
     */
    private void getAudioDeviceName(Context context) {
        SAMICoreKaraokeInfo info = new SAMICoreKaraokeInfo();
        info.setAlgoParams("fun_name","karaoke_record_init");
        info.setAlgoParams("current_device_type",Build.MODEL);
        if(setting.message_callback != null) {
            // 统一通过该回调 对外暴露当前模块的log信息
            setting.message_callback.MessageTracker(SAMICoreKaraokeMessageId.Karaoke_LogTracker_Backend_Info, info);
        }
    }
}
