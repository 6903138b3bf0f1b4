/*
 * Plain holder carrying a single command string for multi-level wakeup.
 */
package com.alroren.audiosdk.structures;

public class SAMICoreMultiLevelWakeupCommandParameter {
	public String command;
}
