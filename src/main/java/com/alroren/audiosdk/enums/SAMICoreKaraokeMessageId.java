/*
 * Maps the karaoke log-tracker message codes 102 through 109 to enum constants and back. A static
 * block fills the shared lookup map from each constant's code when the class loads.
 */
package com.alroren.audiosdk.enums;

import java.util.HashMap;

public enum SAMICoreKaraokeMessageId {

	Karaoke_LogTracker_BeCalled(102),
	Karaoke_LogTracker_Failed(103),
	Karaoke_LogTracker_Performance(104),
	Karaoke_LogTracker_Backend_Info(105),
	Karaoke_LogTracker_Backend_DevicePerformance(106),
	Karaoke_LogTracker_Backend_DeviceChanged(107),
	Karaoke_LogTracker_Backend_DeviceError(108),
	Karaoke_LogTracker_Backend_RenderPerformance(109);

	private int value =0;
	public static final HashMap<Integer, SAMICoreKaraokeMessageId> intToEnumMap = new HashMap<>();

	static{
		for(SAMICoreKaraokeMessageId temp : values()){
			intToEnumMap.put(temp.getValue(), temp);
		}
	}

	private SAMICoreKaraokeMessageId(int value)
	{
		this.value = value;
	}

	public void setValue(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	/**
	 * Returns null for any code without a constant, such as 101 or 110.
	 */
	public static SAMICoreKaraokeMessageId fromInt(int value)
	{
		return intToEnumMap.get(value);
	}
}
