/*
 * Card row for the partner's hand. Cards overlap horizontally to fit the row width and are drawn
 * in reverse child order. When a card's tag is Boolean true, tapping it toggles its selected flag
 * and moves it with a top margin. Each add or remove updates an optional count TextView, set
 * through setTextViewNumeroCarte, and reflows the overlap.
 */
package it.dalnevia.burracoconamici.Helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cards.CardImageView;

import it.dalnevia.burracoconamici.R;

public class PilaCompagno extends LinearLayout {
    private int cardWidth = 0;
    private int cardHeight = 0;
    private TextView cardCountView = null;

    public PilaCompagno(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Card size in pixels from dimension resources; overlapCards uses cardWidth to compute the
        // expected row width.
        cardWidth = (int) getResources().getDimension(R.dimen.cartaDPW);
        cardHeight = (int) getResources().getDimension(R.dimen.cartaDPH);
        // Without this, getChildDrawingOrder is not consulted and the children draw in normal
        // order.
        setChildrenDrawingOrderEnabled(true);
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
        int top = 0;
        LayoutParams params = (LayoutParams) card.getLayoutParams();

        // A selected card is pushed to the bottom of the row: a 120 px row and a 100 px card give
        // a 20 px top margin; unselected returns to 0.
        if (card.selected)
            top = getHeight() - card.getHeight();

        params.setMargins(params.leftMargin, top, params.rightMargin, params.bottomMargin);
        card.setLayoutParams(params);
    }

    public void overlapCards() {
        int itemOffset = 0;

        if (getChildCount() == 0)
            return;

        // The expected width adds 1% per card: 10 cards of 80 px give 808. In a 700 px row the
        // offset is ceil(108 / 9) = 12 px; if the cards fit, it stays 0.
        int totalWidth = (int)(getChildCount() * cardWidth * 1.01f);

        // Sovrappongo le carte
        if (totalWidth > getWidth())
            itemOffset = (int)Math.ceil((double)(totalWidth - getWidth()) / (getChildCount() - 1));

        // The first card always sits at margin 0; only later cards take the negative margin.
        setLeftMargin((CardImageView)getChildAt(0), 0);

        for (int i = 1; i < getChildCount(); i++)
            setLeftMargin((CardImageView)getChildAt(i), -itemOffset);
    }

    // Disegno le carte in ordine inverso
    @Override
    protected int getChildDrawingOrder(int numCards, int current) {
        // Drawing step 0 maps to the last child, so child 0 is drawn last and appears on top of
        // the cards overlapping it.
        return numCards - current - 1;
    }

    @Override
    public void onViewAdded(View view) {
        if (cardCountView != null)
            cardCountView.setText(String.valueOf(getChildCount()));

        // Every child must be a CardImageView, since this cast and overlapCards depend on it.
        CardImageView card = (CardImageView) view;

        // Tags must be null or Boolean, or the cast throws; only true makes the card tappable.
        if (view.getTag() != null && (Boolean)view.getTag()) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleSelected(card);
                }
            });
        }

        overlapCards();
    }

    @Override
    public void onViewRemoved(View view) {
        if (cardCountView != null)
            cardCountView.setText(String.valueOf(getChildCount()));
        // Clears the handler so a removed card no longer toggles through this row.
        view.setOnClickListener(null);
        overlapCards();
    }

    public void setTextViewNumeroCarte(TextView textView) {
        cardCountView = textView;
    }
}
