package com.alroren.audiosdk.structures;

/**
 * Plain holder that the native graph fills; score runs from 0 to 100.
 */
public class SAMICoreMulDimSingScoringRealtimeInfo {
	public float score;
}
