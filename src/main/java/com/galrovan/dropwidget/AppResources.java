/*
 * Republishes resource ids from the app's R class as constants grouped by kind: layouts, view ids
 * and drawables. Code can then reach them through AppResources, and each constant holds the same
 * id as its R field.
 */
package com.galrovan.dropwidget;

import com.renreren.talker.R;

/**
 * The drop widget's resources, which live in the app's res/.
 */
public final class AppResources {

    public static final class Layouts {
        public static final int item_drop = R.layout.item_drop;
        public static final int layout_drop_popup = R.layout.layout_drop_popup;
    }

    public static final class Ids {
        public static final int layout_item_root = R.id.layout_item_root;
        public static final int tv_drop_item_title = R.id.tv_drop_item_title;
        public static final int img_drop_item_check = R.id.img_drop_item_check;
        public static final int drop_menu_list = R.id.drop_menu_list;
        public static final int layout_root = R.id.layout_root;
    }

    public static final class Drawables {
        public static final int drop_ic_tick = R.drawable.drop_ic_tick;
        public static final int shape_divider = R.drawable.shape_divider;
    }
}
