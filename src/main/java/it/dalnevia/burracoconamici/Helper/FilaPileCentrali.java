/*
 * Row of center piles: children sit side by side when they fit. Otherwise every child after the
 * first gets the same negative left margin so the row fits its own width. spreadCards runs each
 * time a second or later child is added.
 */
package it.dalnevia.burracoconamici.Helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class FilaPileCentrali extends LinearLayout {
    private final int spacing = 0;
    public FilaPileCentrali(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    private void setLeftMargin(View view, int leftMargin) {
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        params.setMargins(leftMargin, params.topMargin, params.rightMargin, params.bottomMargin);
        view.setLayoutParams(params);
    }

    public void spreadCards() {
        if (getChildCount() <= 0)
            return;

        // Every child is measured by the first child's width, plus spacing.
        int widthSingleCard = getChildAt(0).getWidth() + spacing;
        int fullWidth = getChildCount() * widthSingleCard;

        if (fullWidth <= getWidth()) {
            for (int i = 1; i < getChildCount(); i++)
                setLeftMargin(getChildAt(i), spacing);

            return;
        }

        /* Le pile non entrano nella larghezza disponibile: le sovrappongo */
        int offset = (int)Math.ceil(((double)(fullWidth - getWidth())) / (getChildCount() - 1));

        for (int i = 1; i < getChildCount(); i++)
            setLeftMargin(getChildAt(i), -offset);
    }

    @Override
    public void onViewAdded(View view) {
        // One child needs no spreading, so only the second and later additions reflow the row.
        if (getChildCount() <= 1)
            return;

        spreadCards();
    }
}
