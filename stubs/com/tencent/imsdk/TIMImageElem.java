// Stand-in for the Tencent IM SDK 4.x (a client of the IM cloud that the server stand-in stubs/server/ApiServer keeps): called members only.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

public class TIMImageElem extends TIMElem {
    final List<TIMImage> images = new ArrayList<>();

    public List<TIMImage> getImageList() {
        return images;
    }
}
