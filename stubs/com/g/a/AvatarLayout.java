// Stand-in for the group-avatar combining library: the layout that draws the member images into one square bitmap.
package com.g.a;

import android.graphics.Bitmap;

public interface AvatarLayout {
    Bitmap combine(int size, int gap, int gapColor, Bitmap[] bitmaps);
}
