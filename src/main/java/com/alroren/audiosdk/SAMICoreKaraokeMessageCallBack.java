package com.alroren.audiosdk;

import com.alroren.audiosdk.enums.SAMICoreKaraokeMessageId;
import com.alroren.audiosdk.structures.SAMICoreKaraokeInfo;

/**
 * Receives the graphs' messages, such as the device model and the current output port.
 */
public interface SAMICoreKaraokeMessageCallBack {
    void MessageTracker(SAMICoreKaraokeMessageId msg_id, SAMICoreKaraokeInfo info);
}
