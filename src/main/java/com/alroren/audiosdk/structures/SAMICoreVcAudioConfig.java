package com.alroren.audiosdk.structures;

/***
 * CoreVC audio config
 */
public class SAMICoreVcAudioConfig {
    public int sampleRate;
    public int channel;
    public String format;

    /***
     *
     * @param sampleRate sampling rate
     * @param channel channel count
     * @param format audio format
     */
    public void setAudioConfig(int sampleRate, int channel, String format) {
        // Values are stored as given, with no range or null checks.
        this.sampleRate = sampleRate;
        this.channel = channel;
        this.format = format;
    }
}
