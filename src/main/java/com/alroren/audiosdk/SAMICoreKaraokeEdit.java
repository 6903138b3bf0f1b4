/*
 * Wraps one native karaoke edit graph behind a handle that native_init returns, where 0 means
 * there is no graph. Each playback, export and mixing method passes that handle to its native twin
 * when it is non-zero. Otherwise it logs and returns 200001, or 0 for the float getters. init must
 * come first: it stores the settings, registers a broadcast receiver for wired and Bluetooth
 * headset events, and reports the device model through message_callback. The receiver reports
 * output-port changes through that same callback. release unregisters the receiver and frees the
 * graph, after which every call falls back to the no-graph result.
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

public class SAMICoreKaraokeEdit {
    private final static String TAG = "SAMICoreKaraokeEdit";

    static {
        // Runs once when the class is initialized, so the library is loaded before any native_
        // method is called. If loading fails, the error is thrown from class initialization and no
        // instance can be made.
        String libName = "bdaudioeffect";
        Log.i("SAMICore", "jni libName:" + libName);
        System.loadLibrary(libName);
    }

    /**
     * Encapsulation all the graph setting params.
     */
    public static class KaraokeEditSettingParam {
        // vocal path
        public String vocal_path;
        // bgm path
        public String bgm_path;
        // record result path
        public String record_result_path;
        // sample rate
        public int sample_rate;
        // max block samples
        public int max_block_samples;
        // export num threads
        public int export_num_threads;
        // extra config
        public String extra_config;

        /**
         * Receives the device-model report from init and every output-port report from the
         * receiver. Null turns those reports off and has no other effect.
         */
        public SAMICoreKaraokeMessageCallBack message_callback;

        /**
         * TextUtils.isEmpty treats both null and "" as empty, so all three paths must hold at
         * least one character. The numeric fields and extra_config are not checked.
         */
        public boolean checkValid() {
            return !TextUtils.isEmpty(vocal_path) &&
                    !TextUtils.isEmpty(bgm_path) &&
                    !TextUtils.isEmpty(record_result_path);
        }

        @Override
        public String toString() {
            // Leaves out export_num_threads, extra_config and message_callback, so two objects
            // that differ only in those print the same text.
            return "KaraokeEditSettingParam: [vocal_path: " + vocal_path
                    + ", bgm_path: " + bgm_path
                    + ", record_result_path: " + record_result_path
                    + ", sample_rate: " + sample_rate
                    + ", max_block_samples: " + max_block_samples
                    + "]";
        }
    }

    /**
     * Loudness figures for one track. The setters below hand the object to native code as is, with
     * no range check in Java.
     */
    public static class SAMICoreLoudnormProperty {
        public float source_lufs;
        public float source_peak;
        public float target_lufs;

        @Override
        public String toString() {
            return "SAMICoreLoudnormProperty value:(" + source_lufs + ", " + source_peak + ", " + target_lufs + ")";
        }
    }

    /**
     * Passed unchanged into native_exportAudioDataToAudioFile. Any calls to it come from native
     * code.
     */
    public interface SAMICoreKaraokeProgressCallback {
        void progressCallback(float progress);
    }

    /**
     * Declared volatile so that a value written by release on one thread is seen by the receiver,
     * which runs on another. Zero is the only value the wrappers treat as "no graph".
     */
    private volatile long nativeObjPtr;

    /**
     * Assigned even when native_init fails, so the receiver and getAudioDeviceName can still reach
     * message_callback.
     */
    private KaraokeEditSettingParam setting;

    /**
     * One receiver per instance, so every register and unregister call acts on the same object.
     */
    private final HeadsetPlugReceiver headsetPlugReceiver = new HeadsetPlugReceiver();

    // The context that headsetPlugReceiver is registered with, or null while it is not.
    private Context receiverContext;

    /**
     * Default constructor.
     */
    public SAMICoreKaraokeEdit() {

    }

    /**
     * Create a new edit graph.
     *
     * @param in_setting graph setting params
     * @param context mainActivity
     * @return status code
     */
    public int init(KaraokeEditSettingParam in_setting, Context context) {
        // A null in_setting returns 200003 before native code or the receiver is touched. A
        // non-null but invalid setting is not rejected here.
        if (null == in_setting) {
            Log.e(TAG, "===>setting is invalid:");
            return 200003;
        }
        // The whole setting object goes to native code. The returned handle replaces any earlier
        // one without releasing it first.
        nativeObjPtr = native_init(in_setting);
        Log.i(TAG, "===>init nativeObjPtr:" + nativeObjPtr);
        setting = in_setting;
        if (0 == nativeObjPtr) {
            Log.e(TAG, "===>graph init failed");
            return 200001;
        }
        //自动监听音频变化
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);//耳机插入或拔出
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);//蓝牙耳机连接
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);//蓝牙耳机断开
        // The inner receiver holds this instance, so broadcasts keep reaching it until release or
        // the next init unregisters it.
        unregisterHeadsetPlugReceiver();
        // Registration happens only after native_init succeeds. On failure, init returns 200001
        // before this step.
        context.registerReceiver(headsetPlugReceiver, filter);
        receiverContext = context;
        // Must run after setting is assigned, because it reads setting.message_callback.
        getAudioDeviceName(context);
        return 0;
    }

    /**
     * Prepare the edit pipeline.
     * @return status code
     */
    public int prepare()
    {
        // Every forwarding method below has this shape: it checks the handle first and only then
        // calls native code with it.
        return checkNativeObjPtr() ? native_prepare(nativeObjPtr) : 200001;
    }

    /**
     * Play the edit graph pipeline.
     *
     * @return status code
     */
    public int play() {
        return checkNativeObjPtr() ? native_play(nativeObjPtr) : 200001;
    }

    /**
     * Pause the edit graph pipeline.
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
    public int seek(float positionMS) {
        // positionMS is passed to native code unchanged. No clamping to getTotalDurationMs happens
        // in Java.
        return checkNativeObjPtr() ? native_seek(nativeObjPtr, positionMS) : 200001;
    }


    /**
     * Stop the edit graph pipeline.
     *
     * @return status code
     */
    public int stop() {
        return checkNativeObjPtr() ? native_stop(nativeObjPtr) : 200001;
    }

    /**
     * Release the edit graph resources.
     *
     * @return status code
     */
    public int release() {
        // Unregistering comes first and does not depend on the handle. This way a failed native
        // init still leaves no receiver behind.
        unregisterHeadsetPlugReceiver();
        if (checkNativeObjPtr()) {
            // The status from native_release is discarded, so release reports 0 whether or not
            // there was a graph.
            native_release(nativeObjPtr);
            nativeObjPtr = 0;
        }
        return 0;
    }

    /**
     * out_data belongs to the caller and is passed straight to native code along with num_samples.
     */
    public int pullAudioData(float[][] out_data, int num_samples) {
        return checkNativeObjPtr() ? native_pullAudioData(nativeObjPtr, out_data, num_samples) : 200001;
    }

    /**
     * start_time_ms and end_time_ms bound the exported span. progress_callback may be whatever the
     * caller passes, and Java does not check it.
     */
    public int exportAudioDataToAudioFile(String result_file_path, float start_time_ms, float end_time_ms,
                                          SAMICoreKaraokeProgressCallback progress_callback) {
        return checkNativeObjPtr() ? native_exportAudioDataToAudioFile(nativeObjPtr, result_file_path,
                start_time_ms, end_time_ms, progress_callback) : 200001;
    }

    public float getTotalDurationMs() {
        // With no graph this returns 0 rather than a status code.
        return checkNativeObjPtr() ? native_getTotalDurationMs(nativeObjPtr) : 0;
    }

    public float getCurrentPositionMs() {
        return checkNativeObjPtr() ? native_getCurrentPositionMs(nativeObjPtr) : 0;
    }

    public int setDenoiseModelPath(String denoise_model_path) {
        return checkNativeObjPtr() ? native_setDenoiseModelPath(nativeObjPtr, denoise_model_path) : 200001;
    }

    public int setUseDenoise(boolean use_denoise) {
        return checkNativeObjPtr() ? native_setUseDenoise(nativeObjPtr, use_denoise) : 200001;
    }

    public int setBGMLoudnormInfo(SAMICoreLoudnormProperty bgm_loudnorm) {
        return checkNativeObjPtr() ? native_setBGMLoudnormInfo(nativeObjPtr, bgm_loudnorm) : 200001;
    }

    public int setVocalLoudnormInfo(SAMICoreLoudnormProperty vocal_loudnorm) {
        return checkNativeObjPtr() ? native_setVocalLoudnormInfo(nativeObjPtr, vocal_loudnorm) : 200001;
    }

    public int updateEffectFilePath(String preset_path) {
        return checkNativeObjPtr() ? native_updateEffectFilePath(nativeObjPtr, preset_path) : 200001;
    }

    public int setUseEffect(boolean use_effect) {
        return checkNativeObjPtr() ? native_setUseEffect(nativeObjPtr, use_effect) : 200001;
    }

    public int updateVocalVolume(float value_db) {
        return checkNativeObjPtr() ? native_updateVocalVolume(nativeObjPtr, value_db) : 200001;
    }

    public int updateBGMVolume(float value_db) {
        return checkNativeObjPtr() ? native_updateBGMVolume(nativeObjPtr, value_db) : 200001;
    }

    public int setVocalOffsetMs(float vocal_offset_ms) {
        return checkNativeObjPtr() ? native_setVocalOffsetMs(nativeObjPtr, vocal_offset_ms) : 200001;
    }

    /**
     * Static, so it can be called before any instance exists. It gives the loader that loaded this
     * class.
     */
    public static ClassLoader getAppClassLoader() {
        return SAMICoreKaraokeEdit.class.getClassLoader();
    }

    /**
     * Logs an error on every call made without a graph.
     */
    private boolean checkNativeObjPtr() {
        // Logs on every call made without a graph, so repeated calls after release each leave a
        // log line.
        if (0 == nativeObjPtr) {
            Log.e(TAG, "===>native object ptr is invalid !");
        }
        return 0 != nativeObjPtr;
    }

    /**
     * Unregisters the receiver that init registered, if any, so that neither the context nor
     * repeated inits keep it receiving.
     */
    private void unregisterHeadsetPlugReceiver() {
        // receiverContext doubles as the "registered" flag. Clearing it keeps a second unregister
        // from reaching the context.
        if (null != receiverContext) {
            receiverContext.unregisterReceiver(headsetPlugReceiver);
            receiverContext = null;
        }
    }

    /**
     * Each native_ method takes as objPtr the handle from native_init. The wrappers above pass it
     * only after checkNativeObjPtr returns true.
     */
    private native long native_init(KaraokeEditSettingParam in_setting);

    private native int native_prepare(long objPtr);

    private native int native_play(long objPtr);

    private native int native_pause(long objPtr);

    private native int native_seek(long objPtr, float position_ms);

    private native int native_stop(long objPtr);

    private native int native_release(long objPtr);

    private native int native_pullAudioData(long objPtr, float[][] out_data, int num_samples);

    private native int native_exportAudioDataToAudioFile(long objPtr, String result_file_path,
                                                         float start_time_ms, float end_time_ms,
                                                         SAMICoreKaraokeProgressCallback progress_callback);

    private native float native_getTotalDurationMs(long objPtr);

    private native float native_getCurrentPositionMs(long objPtr);

    private native int native_setDenoiseModelPath(long objPtr, String denoise_model_path);

    private native int native_setUseDenoise(long objPtr, boolean use_denoise);

    private native int native_setBGMLoudnormInfo(long objPtr, SAMICoreLoudnormProperty bgm_loudnorm);

    private native int native_setVocalLoudnormInfo(long objPtr, SAMICoreLoudnormProperty vocal_loudnorm);

    private native int native_updateEffectFilePath(long objPtr, String preset_path);

    private native int native_setUseEffect(long objPtr, boolean use_effect);

    private native int native_updateVocalVolume(long objPtr, float value_db);

    private native int native_updateBGMVolume(long objPtr, float value_db);

    private native int native_setVocalOffsetMs(long objPtr, float vocal_offset_ms);

    /**
     * An inner class, so it can reach setting and checkNativeObjPtr on this instance. In this
     * graph it only logs and reports the output port; it changes no audio setting.
     */
    private class HeadsetPlugReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {// 判断是否插入了耳机（有线）
                // A broadcast without a "state" extra reads as 0 and takes the unplug branch.
                int state = intent.getIntExtra("state",0);

                if (state == 0) {
                    // 0表示耳机拔出
                    if (checkNativeObjPtr()) {
                        Log.i(TAG,"headphones out! open aec!");
                    }

                } else if (state == 1) {
                    // 1表示耳机插入
                    if (checkNativeObjPtr()) {
                        Log.i(TAG,"headphones in! close aec!");
                    }
                }
                // Sent after every wired plug broadcast, whatever the state, even a value other
                // than 0 or 1. The port name is always "wired headset".
                SAMICoreKaraokeInfo info = new SAMICoreKaraokeInfo();
                info.setAlgoParams("fun_name","karaoke_edit_play");
                info.setAlgoParams("current_output_port_name", "wired headset");
                if(setting.message_callback != null) {
                    // 统一通过该回调 对外暴露当前模块的log信息
                    setting.message_callback.MessageTracker(SAMICoreKaraokeMessageId.Karaoke_LogTracker_Backend_Info, info);
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {// 判断是否插入了耳机（蓝牙耳机）
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);// 获取蓝牙耳机设备
                // A missing device extra is reported with the name "Unknown" instead of failing.
                String deviceName = device != null ? device.getName() : "Unknown";
                Log.i("BluetoothInfo", "Bluetooth headset connected: " + deviceName);
                // 输出设备名称
                SAMICoreKaraokeInfo info = new SAMICoreKaraokeInfo();
                info.setAlgoParams("fun_name","karaoke_edit_play");
                info.setAlgoParams("current_output_port_name", deviceName);
                if(setting.message_callback != null) {
                    // 统一通过该回调 对外暴露当前模块的log信息
                    setting.message_callback.MessageTracker(SAMICoreKaraokeMessageId.Karaoke_LogTracker_Backend_Info, info);
                }
            }
        }
    }

    /**
     * Reports the phone model from Build.MODEL under current_device_type. The context argument is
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
