/*
 * The player's own hand row. Every added card becomes tappable, and a tap toggles its selected
 * flag and sets its bottom margin. Each add or remove reflows the horizontal overlap so the cards
 * fit the row width. getCards copies the children in order, and an optional TextView set through
 * setTextViewNumeroCarte shows the count.
 */
package it.dalnevia.burracoconamici.Helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cards.CardImageView;

import it.dalnevia.burracoconamici.R;

import java.util.ArrayList;

public class PilaMia extends LinearLayout {
    private int cardWidth = 0;
    private int cardHeight = 0;
    private TextView cardCountView = null;

    public PilaMia(Context context, AttributeSet attrs) {
        super(context, attrs);
        cardWidth = (int) getResources().getDimension(R.dimen.cartaDPW);
        cardHeight = (int) getResources().getDimension(R.dimen.cartaDPH);
    }

    private void toggleSelected(CardImageView card) {
        card.selected = !card.selected;

        settaMargineSotto(card);
    }

    private void setLeftMargin(CardImageView card, int leftMargin) {
        LayoutParams params = (LayoutParams) card.getLayoutParams();
        params.setMargins(leftMargin, params.topMargin, params.rightMargin, params.bottomMargin);
        card.setLayoutParams(params);
    }

    private void settaMargineSotto(CardImageView card) {
        int bottom = 0;
        LayoutParams params = (LayoutParams) card.getLayoutParams();

        // A selected card gets a bottom margin of row height minus card height, e.g. 130 - 100 =
        // 30; unselected returns to 0.
        if (card.selected)
            bottom = getHeight() - card.getHeight();

        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bottom);
        card.setLayoutParams(params);
    }

    /**
     * Builds a new list in child order; changing it adds or removes no views.
     */
    public ArrayList<CardImageView> getCards() {
        ArrayList<CardImageView> cards = new ArrayList<>();

        for (int i = 0; i < getChildCount(); i++) {
            cards.add((CardImageView) getChildAt(i));
        }

        return cards;
    }

    public void overlapCards() {
        int leftMargin = 0;

        if (getChildCount() == 0)
            return;

        // 1% is added per card: 14 cards of 70 px give 989 px.
        int totalWidth = (int)(getChildCount() * cardWidth * 1.01f);

        // In an 800 px row this gives ceil(189 / 13) = 15, so each card after the first shifts 15
        // px left.
        if (totalWidth > getWidth())
            leftMargin = (int)Math.ceil((double)(totalWidth - getWidth()) / (getChildCount() - 1));

        setLeftMargin((CardImageView)getChildAt(0), 0);

        for (int i = 1; i < getChildCount(); i++) {
            setLeftMargin((CardImageView) getChildAt(i), -leftMargin);
        }
    }

    @Override
    public void onViewAdded(View view) {
        if (cardCountView != null)
            cardCountView.setText(String.valueOf(getChildCount()));
        final CardImageView card = (CardImageView) view;
        // Unlike the other piles, every card here is tappable whatever its tag.
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSelected(card);
            }
        });
        overlapCards();
    }

    @Override
    public void onViewRemoved(View view) {
        if (cardCountView != null)
            cardCountView.setText(String.valueOf(getChildCount()));
        view.setOnClickListener(null);
        // Also drops any touch listener, along with the click handler.
        view.setOnTouchListener(null);
        overlapCards();
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setTextViewNumeroCarte(TextView textView) {
        cardCountView = textView;
    }
}
