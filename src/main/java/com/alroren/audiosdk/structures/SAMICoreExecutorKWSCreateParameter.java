/*
 * Plain data holder: audio format, block size, language, and model bytes with their length.
 */
package com.alroren.audiosdk.structures;

public class SAMICoreExecutorKWSCreateParameter {
	public int sampleRate;
	public int numChannel;
	public int maxBlockSize;
	public String language;
	public int modelLen;
	public byte[] modelBuffer;
}
