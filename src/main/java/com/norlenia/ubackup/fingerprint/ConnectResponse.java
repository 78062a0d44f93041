/*
 * Pairs a device handle with an integer return code; both are set once in the constructor and
 * exposed only through getters.
 */
package com.norlenia.ubackup.fingerprint;

public class ConnectResponse{
    private long m_devHandle = 0;
    private int m_returnValue = -1;

    public ConnectResponse(long handle, int rtn){
        this.m_devHandle = handle;
        this.m_returnValue = rtn;
    }

    public long getM_devHandle() {
        return m_devHandle;
    }


    public int getM_returnValue() {
        return m_returnValue;
    }
}
