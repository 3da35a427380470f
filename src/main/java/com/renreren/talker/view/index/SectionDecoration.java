/*
 * Draws letter section headers for a RecyclerView of IndexedContact, reading the same ordered list
 * the adapter binds. getItemOffsets reserves headerHeight above row 0 and above each row whose
 * index letter differs from the previous row's. onDraw paints a header into each reserved gap.
 * onDrawOver paints a header pinned to the top for the first visible row, and slides it up as the
 * next section's first row reaches it. It needs a LinearLayoutManager.
 */
package com.renreren.talker.view.index;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class SectionDecoration extends RecyclerView.ItemDecoration {

    /**
     * Static, so every instance shares these colours.
     */
    private static int backgroundColor = Color.parseColor("#EDEDED");
    private static int textColor = Color.parseColor("#AEAEAE");
    /**
     * Static but rewritten by each constructor from that instance's display metrics.
     */
    private static int textSize;
    private List<IndexedContact> contacts;
    private int headerHeight;
    private Paint paint;
    private Rect textBounds;

    public SectionDecoration(Context context, List<IndexedContact> list) {
        contacts = list;
        paint = new Paint();
        textBounds = new Rect();
        // 30 dp converted to pixels; for example, at density 3.0 this gives 90 px.
        headerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                context.getResources().getDisplayMetrics());
        // 16 sp, so the font scale setting affects the header text size along with density.
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                context.getResources().getDisplayMetrics());
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        // Only attached children are visited, so headers are drawn just for rows currently laid
        // out.
        for (int i = 0, childCount = parent.getChildCount(); i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                    child.getLayoutParams();
            int position = params.getViewLayoutPosition();

            // Children with no layout position (-1) get no header.
            if (position > -1) {
                if (position == 0) {
                    drawSectionHeader(c, left, right, child, params, position);
                } else {
                    // Uses the same null and previous-letter tests as getItemOffsets, so a header
                    // is painted only where a gap was reserved.
                    if (contacts.get(position).getIndexLetter() != null) {
                        if (!contacts.get(position).getIndexLetter().equals(contacts.get(position - 1).getIndexLetter())) {
                            drawSectionHeader(c, left, right, child, params, position);
                        }
                    }
                }
            }
        }
    }


    private void drawSectionHeader(Canvas c, int left, int right,
                                   View child, RecyclerView.LayoutParams params, int position) {
        // Row 0 reaches here without a null check, so this guard covers it.
        if (contacts.get(position).getIndexLetter() == null) {
            return;
        }
        paint.setColor(backgroundColor);
        // The rectangle fills the headerHeight gap directly above the child's top margin, which is
        // the offset that getItemOffsets reserved.
        c.drawRect(left, child.getTop() - params.topMargin - headerHeight, right, child.getTop()
                - params.topMargin, paint);
        paint.setColor(textColor);
        paint.getTextBounds(contacts.get(position).getIndexLetter(), 0, contacts.get(position)
                .getIndexLetter().length(), textBounds);
        // The baseline sits (headerHeight/2 - textHeight/2) above the gap's bottom. With a 90 px
        // header and 30 px tall text that is 30 px up, leaving about 30 px above and below the
        // glyphs.
        c.drawText(contacts.get(position).getIndexLetter(), child.getPaddingLeft(), child.getTop()
                - params.topMargin - (headerHeight / 2 - textBounds.height() / 2), paint);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // This cast requires a LinearLayoutManager on the RecyclerView.
        int pos = ((LinearLayoutManager) parent.getLayoutManager())
                .findFirstVisibleItemPosition();
        // -1 means no item is visible, for example when the list is empty, so no pinned header is
        // drawn.
        if (pos == -1) {
            return;
        }
        String tag = contacts.get(pos).getIndexLetter();
        // The first visible position is taken to have a laid-out view holder whose view gives the
        // current scroll offset.
        View child = parent.findViewHolderForLayoutPosition(pos).itemView;

        boolean flag = false;
        // The header is pushed up only when the next row starts a new section and this row's
        // bottom (top + height) is above headerHeight. For example, with a 90 px header, top -50
        // and height 120, the bottom is 70, so the header shifts by -20 and its bottom lines up
        // with the row's bottom.
        if (pos + 1 < contacts.size() && tag != null && !tag.equals(contacts.get(pos + 1).getIndexLetter())
                && child.getHeight() + child.getTop() < headerHeight) {
            // The canvas is saved so the translation applies only to this header and is undone by
            // the restore below.
            c.save();
            flag = true;
            c.translate(0, child.getHeight() + child.getTop() - headerHeight);
        }
        paint.setColor(backgroundColor);
        c.drawRect(parent.getPaddingLeft(), parent.getPaddingTop(), parent.getRight()
                - parent.getPaddingRight(), parent.getPaddingTop() + headerHeight, paint);
        paint.setColor(textColor);
        // The first visible row's letter must be non-null, since its length is read here.
        paint.getTextBounds(tag, 0, tag.length(), textBounds);
        c.drawText(tag, child.getPaddingLeft(), parent.getPaddingTop() + headerHeight
                - (headerHeight / 2 - textBounds.height() / 2), paint);

        if (flag) {
            c.restore();
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int pos = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
        if (pos > -1) {
            if (pos == 0) {
                // Row 0 always gets the top gap, even if its letter is null.
                outRect.set(0, headerHeight, 0, 0);
            } else {
                if (contacts.get(pos).getIndexLetter() != null) {
                    if (!contacts.get(pos).getIndexLetter().equals(contacts.get(pos - 1).getIndexLetter())) {
                        outRect.set(0, headerHeight, 0, 0);
                        return;
                    }
                }
                // Rows that continue a section, or that have a null letter, get no gap.
                outRect.set(0, 0, 0, 0);
            }
        }
    }
}
