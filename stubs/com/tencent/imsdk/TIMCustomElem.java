// Stand-in for the Tencent IM SDK 4.x (a client of the IM cloud that the server stand-in stubs/server/ApiServer keeps): called members only.
package com.tencent.imsdk;

public class TIMCustomElem extends TIMElem {
    private byte[] data = new byte[0];

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
