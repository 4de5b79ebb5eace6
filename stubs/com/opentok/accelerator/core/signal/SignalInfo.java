/*
 * Stand-in for the OpenTok accelerator core's SignalInfo (not served here): a signal of the
 * in-process video service of stubs/, from a source connection to a destination connection
 * (null: every connection of the session).
 */
package com.opentok.accelerator.core.signal;

public class SignalInfo<T> {
    public final String mSrcConnId;
    public final String mDstConnId;
    public final String mSignalName;
    public final T mData;

    public SignalInfo(String srcConnId, String dstConnId, String signalName, T data) {
        mSrcConnId = srcConnId;
        mDstConnId = dstConnId;
        mSignalName = signalName;
        mData = data;
    }
}
