/*
 * Card pile for the left-side player, using left margins. Each added card gets a left margin of
 * offset, and each card after the first also gets a top margin of slideOffset. Removal clears the
 * new first card's top margin. Cards tagged Boolean true toggle selection on tap, which recomputes
 * the left margin. An optional TextView set through setTextViewNumeroCarte shows the card count
 * after each add or remove.
 */
package it.dalnevia.burracoconamici.Helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cards.CardImageView;

import it.dalnevia.burracoconamici.R;

public class PilaSinistra extends LinearLayout {
    private int cardWidth = 0;
    private int cardHeight = 0;
    private int sideMargin = 0;
    private int slideOffset = 0;
    private int offset = 0;
    private TextView cardCountView = null;
    public PilaSinistra(Context context, AttributeSet attrs) {
        super(context, attrs);
        cardWidth = (int)getResources().getDimension(R.dimen.cartaDPW);
        cardHeight = (int)getResources().getDimension(R.dimen.cartaDPH);
        sideMargin = (int)getResources().getDimension(R.dimen.marginePilaDxSx);
        slideOffset = (int)getResources().getDimension(R.dimen.slittamentoCartaSuDxSx);
        // Half the gap between card height and card width: 120 and 80 give 20 px.
        offset = (int)((cardHeight / 2.0f) - (cardWidth / 2.0f));
    }

    private void toggleSelected(CardImageView card) {
        card.selected = !card.selected;

        settaMargineSx(card);
    }

    private void settaMargineSx(CardImageView card) {
        int marginLeft = 0;
        LayoutParams params = (LayoutParams)card.getLayoutParams();

        // Selected: pile width minus card height plus offset, e.g. 150 - 120 + 20 = 50; unselected
        // is offset alone.
        if (card.selected)
            marginLeft = getWidth() - card.getHeight();

        marginLeft += offset;
        params.setMargins(marginLeft, params.topMargin, params.rightMargin, params.bottomMargin);
        card.setLayoutParams(params);
    }

    @Override
    public void onViewAdded(View view) {
        final CardImageView card = (CardImageView) view;
        if (cardCountView != null)
            cardCountView.setText(String.valueOf(getChildCount()));

        // Only a Boolean true tag makes the card tappable; a non-Boolean tag makes the cast throw.
        if (view.getTag() != null && (Boolean)view.getTag()) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleSelected(card);
                }
            });
        }

        LayoutParams params = (LayoutParams) card.getLayoutParams();
        // The new card is already a child here, so only the first card has no top margin.
        if (getChildCount() > 1) {
            params.setMargins(offset, slideOffset, 0, 0);
        } else {
            params.setMargins(offset, 0, 0, 0);
        }
    }

    @Override
    public void onViewRemoved(View view) {
        int count = getChildCount();
        if (cardCountView != null)
            cardCountView.setText(String.valueOf(count));
        if (count > 0) {
            LayoutParams firstViewParams = (LayoutParams) getChildAt(0).getLayoutParams();
            // Keeps the left margin, so a selected first card stays shifted, while clearing the
            // top, right and bottom margins.
            firstViewParams.setMargins(firstViewParams.leftMargin, 0, 0, 0);
        }
    }

    public void setTextViewNumeroCarte(TextView textView) {
        cardCountView = textView;
    }
}
