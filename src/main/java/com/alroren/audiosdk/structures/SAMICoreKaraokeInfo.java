package com.alroren.audiosdk.structures;

import java.util.HashMap;

/**
 * Parameters of one message, by key; setAlgoParams replaces the value of a repeated key.
 */
public class SAMICoreKaraokeInfo {
	public HashMap<String, String> algoParams = new HashMap<>();

	public void setAlgoParams(String key, String value) {
		algoParams.put(key, value);
	}
}
