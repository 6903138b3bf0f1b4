/*
 * Plain settings holder: sample rate, channel count, language and openVPR flag.
 */
package com.alroren.audiosdk.structures;

public class SAMICoreExecutorMultiLevelWakeupCreateParameter {
	public int sampleRate;
	public int numChannel;
	public boolean openVPR;
	public String language;
}
