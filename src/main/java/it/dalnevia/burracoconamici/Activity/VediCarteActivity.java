/*
 * Card browser screen: eight buttons each load a set of card images (jokers, card backs, or one
 * suit built by VG), and the back and forward buttons step through that set. Each step shows the
 * card's image, its text and an "n / total" counter. Every set loader empties the current list
 * through clearCards, then fills or replaces it, then shows card 0. showNext and showPrevious move
 * the shared index within bounds and call showCard. onCreate must run first, since it finds the
 * views, wires the buttons, creates the empty list and builds the two alpha animators that
 * showCard plays.
 */
package it.dalnevia.burracoconamici.Activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cards.CardImageView;

import rules.CardRank;

import it.dalnevia.burracoconamici.R;
import it.dalnevia.burracoconamici.VG;

import java.util.ArrayList;

public class VediCarteActivity extends AppCompatActivity {
    private ImageView cardImage = null;
    private TextView cardName = null;
    private TextView counter = null;
    /**
     * Position in cards of the card on screen; it is reset to 0 by clearCards and overwritten by
     * showCard.
     */
    private int index = 0;
    private ObjectAnimator fadeOut = null;
    private ObjectAnimator fadeIn = null;
    private AnimatorSet animatorSet = null;
    /**
     * Current set: the suit loaders replace it with a new list, while showJokers and
     * showBackgrounds add to the cleared one in place.
     */
    private ArrayList<CardImageView> cards = null;

    private void showNext() {
        // Stops at the last card; on an empty list size() - 1 is -1, so 0 >= -1 and nothing
        // happens.
        if (index >= cards.size() - 1)
            return;

        index++;
        showCard(index);
    }

    private void showPrevious() {
        // Stops at the first card, so index never goes below 0.
        if (index <= 0)
            return;

        index--;
        showCard(index);
    }

    /**
     * whichCard must be a valid index into cards, since get throws otherwise; callers pass 0 only
     * right after filling the list.
     */
    private void showCard(int whichCard) {
        animatorSet.play(fadeOut);
        animatorSet.start();
        cardImage.setImageResource(cards.get(whichCard).resId);
        cardName.setText(cards.get(whichCard).toString());
        index = whichCard;
        // The counter is 1-based: index 0 of a two-card set shows "1 / 2".
        counter.setText(String.valueOf(index + 1) + " / " + String.valueOf(cards.size()));
        // after(fadeOut) makes fadeIn start once fadeOut has ended, on the same reused set.
        animatorSet.play(fadeIn).after(fadeOut);
        animatorSet.start();
    }

    /**
     * Keeps the existing list object when there is one, so its contents go but the reference stays
     * for code that adds to it; otherwise it creates the list.
     */
    private void clearCards() {
        if (cards != null) {
            cards.clear();
        } else {
            cards = new ArrayList<>();
        }

        cardName.setText("Selezionare la tipologia...");
        counter.setText("0 / 0");
        index = 0;
    }

    private void showHearts() {
        clearCards();
        cards = null;
        // The list built by VG replaces the cleared one, so index 0 of the new list is shown next.
        cards = VG.getInstance().createHeartsCards(this, null);
        showCard(0);
    }

    private void showClubs() {
        clearCards();
        cards = null;
        cards = VG.getInstance().createClubsCards(this, null);
        showCard(0);
    }

    private void showJokers() {
        clearCards();
        // The two jokers go into the cleared list in place, blue first, so blue is shown at index
        // 0.
        cards.add(VG.getInstance().createBlueJoker(this, new CardRank(20)));
        cards.add(VG.getInstance().createRedJoker(this, new CardRank(21)));
        showCard(0);
    }

    private void showSpades() {
        clearCards();
        cards = null;
        cards = VG.getInstance().createSpadesCards(this, null);
        showCard(0);
    }

    private void showDiamonds() {
        clearCards();
        cards = null;
        cards = VG.getInstance().createDiamondsCards(this, null);
        showCard(0);
    }

    private void showBackgrounds() {
        clearCards();
        // Same in-place filling as showJokers: blue back at index 0, red at index 1.
        cards.add(VG.getInstance().createBlueCardBack(this));
        cards.add(VG.getInstance().createRedCardBack(this));
        showCard(0);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_vedi_carte);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        cardImage = (ImageView) findViewById(R.id.vediCarta_CartaAttuale);
        cardName = (TextView) findViewById(R.id.vediCarta_NomeCarta);
        counter = (TextView) findViewById(R.id.vediCarta_conta);

        findViewById(R.id.vediCarta_ButtonIndietro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPrevious();
            }
        });

        findViewById(R.id.vediCarta_ButtonAvanti).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNext();
            }
        });

        findViewById(R.id.vediCarta_ButtonJolly).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showJokers();
            }
        });

        findViewById(R.id.vediCarta_ButtonSfondo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBackgrounds();
            }
        });

        findViewById(R.id.vediCarta_ButtonCuori).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHearts();
            }
        });

        findViewById(R.id.vediCarta_ButtonQuadri).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDiamonds();
            }
        });

        findViewById(R.id.vediCarta_ButtonFiori).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showClubs();
            }
        });

        findViewById(R.id.vediCarta_ButtonPicche).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSpades();
            }
        });

        // Must follow the findViewById calls, because clearCards writes to cardName and counter;
        // it also creates the empty list that showJokers and showBackgrounds add to.
        clearCards();

        float startAlpha = 1.0f;
        float endAlpha = 0.0f;
        // Both animators drive the card image's alpha property: fadeOut goes from 1 to 0 and
        // fadeIn from 0 to 1, each over 600 ms.
        fadeOut = ObjectAnimator.ofFloat(cardImage, "alpha", startAlpha, endAlpha);
        fadeOut.setDuration(600);

        startAlpha = 0.0f;
        endAlpha = 1.0f;
        fadeIn = ObjectAnimator.ofFloat(cardImage, "alpha", startAlpha, endAlpha);
        fadeIn.setDuration(600);

        // One AnimatorSet is shared by every showCard call.
        animatorSet = new AnimatorSet();
    }
}
