/*
 * Card pile for the right-side player. Each added card gets a right margin of offset, and each
 * card after the first also gets a top margin of slideOffset. Removal resets the new first card's
 * top margin to 0. Cards tagged Boolean true toggle their selected flag on tap, which recomputes
 * the right margin. Children draw in reverse order, and an optional TextView set through
 * setTextViewNumeroCarte shows the card count after each add or remove.
 */
package it.dalnevia.burracoconamici.Helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cards.CardImageView;

import it.dalnevia.burracoconamici.R;

public class PilaDestra extends LinearLayout {
    private int cardWidth = 0;
    private int cardHeight = 0;
    private int slideOffset = 0;
    private int offset = 0;
    private TextView cardCountView = null;

    public PilaDestra(Context context, AttributeSet attrs) {
        super(context, attrs);
        cardWidth = (int)getResources().getDimension(R.dimen.cartaDPW);
        cardHeight = (int)getResources().getDimension(R.dimen.cartaDPH);
        slideOffset = (int)getResources().getDimension(R.dimen.slittamentoCartaSuDxSx);
        // Half the gap between card height and card width: 120 and 80 give 20 px.
        offset = (int)((cardHeight / 2.0f) - (cardWidth / 2.0f));
        setChildrenDrawingOrderEnabled(true);
    }

    private void toggleSelected(CardImageView card) {
        card.selected = !card.selected;

        settaMargineDx(card);
    }

    private void settaMargineDx(CardImageView card) {
        int marginRight = 0;
        LayoutParams params = (LayoutParams)card.getLayoutParams();

        // Selected: the pile width minus the card's height, plus offset; width 150, height 120 and
        // offset 20 give 50. Unselected gives offset alone.
        if (card.selected)
            marginRight = getWidth() - card.getHeight();

        marginRight += offset;
        params.setMargins(params.leftMargin, params.topMargin, marginRight, params.bottomMargin);
        card.setLayoutParams(params);
    }

    // Disegno le carte in ordine inverso
    @Override
    protected int getChildDrawingOrder(int numCards, int current) {
        // Child 0 is drawn last, so it is on top.
        return numCards - current - 1;
    }

    @Override
    public void onViewAdded(View view) {
        final CardImageView card = (CardImageView) view;
        if (cardCountView != null)
            cardCountView.setText(String.valueOf(getChildCount()));

        // Only a Boolean true tag makes the card tappable; any other non-null tag type makes the
        // cast throw.
        if (view.getTag() != null && (Boolean)view.getTag()) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleSelected(card);
                }
            });
        }

        LayoutParams params = (LayoutParams) card.getLayoutParams();
        // The new card is already counted, so > 1 means it is not the first; only the first card
        // has no top margin.
        if (getChildCount() > 1) {
            params.setMargins(0, slideOffset, offset, 0);
        } else {
            params.setMargins(0, 0, offset, 0);
        }
    }

    @Override
    public void onViewRemoved(View view) {
        int count = getChildCount();
        if (cardCountView != null)
            cardCountView.setText(String.valueOf(count));
        view.setOnClickListener(null);
        if (count > 0) {
            // The card now at index 0 loses its top margin but keeps its right margin, including
            // any selection shift.
            LayoutParams firstViewParams = (LayoutParams) getChildAt(0).getLayoutParams();
            firstViewParams.setMargins(0, 0, firstViewParams.rightMargin, 0);
        }
    }

    public void setTextViewNumeroCarte(TextView textView) {
        cardCountView = textView;
    }
}
