/*
 * Builds RelativeLayout.LayoutParams that place one, two, three, four or nine equal tiles inside a
 * parent whose pixel size is passed in. Every builder turns the same 10 dp gap into pixels,
 * subtracts it twice from the parent size and splits the rest into halves or thirds. As a result
 * the tiles meet flush and the gap shows only at the parent's outer edges. Each call returns a new
 * list of new params, ordered left to right and top to bottom.
 */
package com.renreren.talker.helper.audiolayout;

import android.content.Context;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class AudioLayoutRules {

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: at density 2.75, 10 dp gives
     * 27.5 + 0.5 = 28 px.
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * One centered tile sized half of the parent less two gaps; for a 1080x1920 parent at density
     * 3 the gap is 30 px, the margin 60 and the tile 510x930.
     */
    public static ArrayList<RelativeLayout.LayoutParams> createCenterParams(Context context,int parentWidth, int parentHeight){
        ArrayList<RelativeLayout.LayoutParams> children = new ArrayList<>();
        int margin = 2 * dpToPx(context,  10);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((parentWidth - margin) / 2,
                (parentHeight - margin) / 2);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        children.add(params);
        return children;
    }

    /**
     * Two half-size tiles, left and right, both vertically centered, each with the gap only on its
     * outer edge. At 1080 px wide the left tile spans 30..540 and the right one 540..1050, so they
     * touch with no space between them.
     */
    public static ArrayList<RelativeLayout.LayoutParams> createSideParams(Context context,int parentWidth, int parentHeight) {
        ArrayList<RelativeLayout.LayoutParams> children = new ArrayList<>();

        int multiMargin = dpToPx(context, 10);
        int margin = 2 * multiMargin;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((parentWidth - margin) / 2,
                (parentHeight - margin) / 2);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.leftMargin = multiMargin;

        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams((parentWidth - margin) / 2,
                (parentHeight - margin) / 2);
        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params2.addRule(RelativeLayout.CENTER_VERTICAL);
        params2.rightMargin = multiMargin;

        children.add(params);
        children.add(params2);

        return children;
    }

    /**
     * Three half-size tiles, two across the top and one horizontally centered at the bottom. At
     * 1920 px high with a 930 px tile, the top row spans 30..960 and the bottom tile 960..1890, so
     * the rows meet exactly.
     */
    public static ArrayList<RelativeLayout.LayoutParams> createTopCornersParams(Context context,int parentWidth, int parentHeight) {
        int multiMargin = dpToPx(context, 10);
        ArrayList<RelativeLayout.LayoutParams> children = new ArrayList<>();
        int margin = 2 * multiMargin;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((parentWidth - margin) / 2,
                (parentHeight - margin) / 2);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.topMargin = multiMargin;
        params.leftMargin = multiMargin;

        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams((parentWidth - margin) / 2,
                (parentHeight - margin) / 2);
        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params2.topMargin = multiMargin;
        params2.rightMargin = multiMargin;

        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams((parentWidth - margin) / 2,
                (parentHeight - margin) / 2);
        params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params3.leftMargin = multiMargin;
        params3.bottomMargin = multiMargin;

        children.add(params);
        children.add(params2);
        children.add(params3);

        return children;
    }

    /**
     * Four half-size tiles in the corners, listed top left, top right, bottom left, bottom right,
     * each with the gap only on its two outer edges.
     */
    public static ArrayList<RelativeLayout.LayoutParams> createFourCornersParams(Context context,int parentWidth, int parentHeight) {
        int multiMargin = dpToPx(context, 10);
        ArrayList<RelativeLayout.LayoutParams> children = new ArrayList<>();
        int margin = 2 * multiMargin;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((parentWidth - margin) / 2,
                (parentHeight - margin) / 2);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.topMargin = multiMargin;
        params.leftMargin = multiMargin;


        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams((parentWidth - margin) / 2,
                (parentHeight - margin) / 2);
        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params2.topMargin = multiMargin;
        params2.rightMargin = multiMargin;

        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams((parentWidth - margin) / 2,
                (parentHeight - margin) / 2);
        params3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params3.bottomMargin = multiMargin;
        params3.leftMargin = multiMargin;


        RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams((parentWidth - margin) / 2,
                (parentHeight - margin) / 2);
        params4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params4.bottomMargin = multiMargin;
        params4.rightMargin = multiMargin;

        children.add(params);
        children.add(params2);
        children.add(params3);
        children.add(params4);

        return children;
    }

    /**
     * A three by three grid of third-size tiles listed row by row. Rows one and three are pinned
     * to the top and bottom edges, and row two is pushed down by the gap plus one tile height. At
     * 1080x1920 and density 3 each tile is 340x620. The rows span 30..650, 650..1270 and
     * 1270..1890, and the columns span 30..370, 370..710 and 710..1050.
     */
    public static ArrayList<RelativeLayout.LayoutParams> createNineGridParams(Context context,int parentWidth, int parentHeight) {
        int multiMargin = dpToPx(context, 10);
        ArrayList<RelativeLayout.LayoutParams> children = new ArrayList<>();
        int margin = 2 * multiMargin;

        // Integer division drops any remainder, so a parent size less margin that is not a
        // multiple of three leaves a seam of a pixel or two; for example, height 1921 leaves a 1
        // px gap between rows two and three.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((parentWidth - margin) / 3,
                (parentHeight - margin) / 3);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.topMargin = multiMargin;
        params.leftMargin = multiMargin;


        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams((parentWidth - margin) / 3,
                (parentHeight - margin) / 3);
        // Center-column tiles have no side margin because CENTER_HORIZONTAL places them from the
        // parent width alone.
        params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params2.topMargin = multiMargin;

        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams((parentWidth - margin) / 3,
                (parentHeight - margin) / 3);
        params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params3.topMargin = multiMargin;
        params3.rightMargin = multiMargin;

        RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams((parentWidth - margin) / 3,
                (parentHeight - margin) / 3);
        params4.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params4.leftMargin = multiMargin;
        params4.topMargin = multiMargin + (parentHeight - margin) / 3;

        RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams((parentWidth - margin) / 3,
                (parentHeight - margin) / 3);
        // With no vertical rule, RelativeLayout keeps this tile at the top, so topMargin alone
        // moves it down into row two.
        params5.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params5.topMargin = multiMargin + (parentHeight - margin) / 3;

        RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams((parentWidth - margin) / 3,
                (parentHeight - margin) / 3);
        params6.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params6.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params6.topMargin = multiMargin + (parentHeight - margin) / 3;
        params6.rightMargin = multiMargin;

        RelativeLayout.LayoutParams params7 = new RelativeLayout.LayoutParams((parentWidth - margin) / 3,
                (parentHeight - margin) / 3);
        params7.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params7.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params7.bottomMargin = multiMargin;
        params7.leftMargin = multiMargin;

        RelativeLayout.LayoutParams params8  = new RelativeLayout.LayoutParams((parentWidth - margin) / 3,
                (parentHeight - margin) / 3);
        params8.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params8.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params8.bottomMargin = multiMargin;

        RelativeLayout.LayoutParams params9 = new RelativeLayout.LayoutParams((parentWidth - margin) / 3,
                (parentHeight - margin) / 3);
        params9.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params9.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params9.bottomMargin = multiMargin;
        params9.rightMargin = multiMargin;

        children.add(params);
        children.add(params2);
        children.add(params3);
        children.add(params4);
        children.add(params5);
        children.add(params6);
        children.add(params7);
        children.add(params8);
        children.add(params9);

        return children;
    }
}
