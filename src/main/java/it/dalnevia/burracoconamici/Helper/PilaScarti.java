/*
 * Discard pile row. Each card after the first overlaps the previous one through a negative left
 * margin of 80% of the card width scaled to the row height. Cards cannot be clicked or focused
 * while in the pile and get both back when removed. A size change reapplies the margins, and
 * getCards copies the children in order.
 */
package it.dalnevia.burracoconamici.Helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cards.CardImageView;

import it.dalnevia.burracoconamici.R;

import java.util.ArrayList;

public class PilaScarti extends LinearLayout {
    private int cardWidth = 0;
    private int cardHeight = 0;
    private int availableHeight = 0;

    public PilaScarti(Context context, AttributeSet attrs) {
        super(context, attrs);
        cardWidth = (int) getResources().getDimension(R.dimen.cartaDPW);
        cardHeight = (int) getResources().getDimension(R.dimen.cartaDPH);
        // Pile height from the dimension resource, less the vertical padding.
        availableHeight = (int) getResources().getDimension(R.dimen.altezzaPilaScarti) - (getPaddingBottom() + getPaddingTop());
    }

    // Margine negativo: l'80% della larghezza della carta scalata all'altezza della pila
    public int getOverlapOffset() {
        // Card 80 by 120 px in a 90 px row scales to 60 px, giving -48. Before layout getHeight()
        // is 0, so the result is 0 until onSizeChanged reapplies it.
        int scaledWidth = (int) (cardWidth * ((float) getHeight() / cardHeight));
        return 0 - (int)(scaledWidth * 0.8f);
    }

    public ArrayList<CardImageView> getCards() {
        ArrayList<CardImageView> cards = new ArrayList<>();

        for (int i = 0; i < getChildCount(); i++) {
            cards.add((CardImageView) getChildAt(i));
        }

        return cards;
    }

    public void applyOverlap() {
        if (getChildCount() <= 0)
            return;

        int leftMargin = getOverlapOffset();

        for (int i = 0; i < getChildCount(); i++) {
            LayoutParams params = (LayoutParams) getChildAt(i).getLayoutParams();
            // Index 0 always has zero margins; every later card takes the same offset.
            if (i == 0)
                params.setMargins(0, 0, 0, 0);
            else
                params.setMargins(leftMargin, 0, 0, 0);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Recomputes the margins once the real height is known, since getOverlapOffset depends on
        // it.
        applyOverlap();
    }

    @Override
    public void onViewAdded(View view) {
        CardImageView card = (CardImageView) view;
        LayoutParams params = (LayoutParams) view.getLayoutParams();

        // The new card is already counted, so > 1 means it is not the first.
        if (getChildCount() > 1)
            params.setMargins(getOverlapOffset(), 0, 0, 0);
        else
            params.setMargins(0, 0, 0, 0);

        // Discarded cards lose their handler and cannot be focused or tapped while in this pile.
        view.setOnClickListener(null);
        view.setFocusable(false);
        view.setClickable(false);
    }

    @Override
    public void onViewRemoved(View view) {
        // Restores the clickable and focusable flags cleared on add, so the card can be used again
        // elsewhere.
        view.setClickable(true);
        view.setFocusable(true);
    }
}
