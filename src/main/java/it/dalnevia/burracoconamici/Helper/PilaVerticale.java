package it.dalnevia.burracoconamici.Helper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cards.CardImageView;

import rules.CardRank;
import rules.SelectionListener;
import rules.Pila;

import braritec.ui.MeldRules;

import it.dalnevia.burracoconamici.R;

import java.util.ArrayList;

/**
 * Vertical pile of overlapping card views. Every child must be a CardImageView, because getCards,
 * movePinellaToBottom and onViewAdded cast each child without checking.
 */
public class PilaVerticale extends LinearLayout {

	private int cardWidth = 0, cardHeight = 0;	//in pixel

	private int pileWidth = 0;
	public TextView pileLabel = null;
	public SelectionListener runSuit = null;
	public CardRank trisValue = null;

	private Drawable normalBackground = null;
	private int normalTextColor = Color.BLACK;
	private Drawable dirtyBackground = null;
	private int dirtyTextColor = Color.BLACK;
	private Drawable cleanBackground = null;
	private int cleanTextColor = Color.BLACK;				
	private Drawable semiCleanBackground = null;
	private int semiCleanTextColor = Color.BLACK;
	private int cardPadding = 0;


	public PilaVerticale(Context context, AttributeSet attrs) {
		super(context, attrs);

		cardWidth = (int) getResources().getDimension(R.dimen.cartaDPW);
		cardHeight = (int) getResources().getDimension(R.dimen.cartaDPH);
		pileWidth = (int) getResources().getDimension(R.dimen.larghezzaPileVerticale);
		cardPadding = Math.round (getResources().getDimension(R.dimen.paddingSuBraritec));

		normalBackground = getResources().getDrawable(R.drawable.sfondo_pile_verticali_piene);
		normalTextColor = getResources().getColor(R.color.testoInizioPilaNormale);
		dirtyBackground = getResources().getDrawable(R.drawable.sfondo_pile_verticali_braritec_sporco);
		dirtyTextColor = getResources().getColor(R.color.testoInizioPilaBraritecSporco);
		cleanBackground = getResources().getDrawable(R.drawable.sfondo_pile_verticali_braritec_pulito);
		cleanTextColor = getResources().getColor(R.color.testoInizioPilaBraritecPulito);
		semiCleanBackground = getResources().getDrawable(R.drawable.sfondo_pile_verticali_braritec_semi_pulito);
		semiCleanTextColor = getResources().getColor(R.color.testoInizioPilaBraritecSemiPulito);

		// Measures with the largest child, so a pile whose cards are offset from each other still
		// gets a consistent size.
		setMeasureWithLargestChildEnabled(true);
	}



	/*
	 * E' il metodo che stabilisce come appare la pila, nella sequenza ordinata:
	 *  - Inizio pila Pulito
	 *  - Inizio pila Semipulito
	 *  - Inizio pila Sporco
	 *  - Inizio pila Normale (Vuota o Piena)
	 */
	private int applyPileStyle()
	{
		Pila pila = getPila();
		// Order matters: the 200 bonus is tested first, then 150, then 100, so the highest
		// matching bonus wins. Any other bonus, including 0, gets the normal style.
		if (pila.getBonus() == 200)
			return applyCleanStyle (pila);
		else if (MeldRules.calculateBonus(getCards()).getBonus() == 150)
			return applySemiCleanStyle (pila);
		else if (MeldRules.calculateBonus(getCards()).getBonus() == 100)
			return applyDirtyStyle (pila);
		else
			return applyNormalStyle (pila);
	}
	private int applyCleanStyle(Pila pila)
	{
		setBackground(cleanBackground);	//android:background="@drawable/sfondo_pile_verticali_braritec_pulito"
		// The label background takes the colour that layoutCards also paints behind each card, so
		// the label and the card strips match.
		pileLabel.setBackgroundColor (cleanTextColor );
		pileLabel.setText(pila.toString());
		pileLabel.setTextColor(Color.BLACK);
		pileLabel.setVisibility(View.VISIBLE);
		return cleanTextColor;
	}
	private int applySemiCleanStyle(Pila pila)
	{
		setBackground(semiCleanBackground);	//android:background="@drawable/sfondo_pile_verticali_braritec_semi_pulito"
		pileLabel.setBackgroundColor (semiCleanTextColor );
		pileLabel.setTextColor(Color.BLACK);
		pileLabel.setText(pila.toString());
		pileLabel.setVisibility(View.VISIBLE);
		return semiCleanTextColor;
	}
	private int applyDirtyStyle(Pila pila)
	{
		setBackground(dirtyBackground);	//android:background="@drawable/sfondo_pile_verticali_braritec_sporco"
		pileLabel.setBackgroundColor (dirtyTextColor );
		pileLabel.setTextColor(Color.BLACK);
		pileLabel.setText(pila.toString());
		pileLabel.setVisibility(View.VISIBLE);
		return dirtyTextColor;
	}
	private int applyNormalStyle(Pila pila)
	{
		setBackground(normalBackground);	//android:background="@drawable/sfondo_pile_verticali_piene"
		// A normal pile hides its label with GONE, which is exactly the state isLabelVisible
		// reports as false.
		pileLabel.setVisibility(View.GONE);
		pileLabel.setText(pila.toString());
		pileLabel.setBackgroundColor (normalTextColor );
		pileLabel.setTextColor(Color.BLACK);
		return normalTextColor;
	}



	/*
	 * Il metodo movePinellaToBottom() sposta la pinella in fondo alla pila verticale.
	 */
	public void movePinellaToBottom ()
	{
		CardImageView select = null;
		for (int i=0; i<getChildCount(); i++)
		{
			// Only the first child whose pinella flag is set is moved. If no child has the flag,
			// nothing changes.
			if (((CardImageView)getChildAt(i)).pinella)
			{
				select = (CardImageView) getChildAt(i);
				break;
			}
		}
		if (select != null) {
			// Removing and re-adding puts the card at the last child index, which is the bottom of
			// the pile. onViewAdded runs again and clears its click handling.
			removeView(select);
			addView(select);
		}
	}


	/*
	 * Il metodo isLabelVisible() identifica se la pila verticale contiene un braritec.
	 */
	public boolean isLabelVisible ()
	{
		// True for the clean, semi-clean and dirty styles. pileLabel must be assigned before this
		// call or any styling call.
		return !(pileLabel.getVisibility() == View.GONE);
	}

	/*
	 * Il metodo getPila() restituisce la pila calcolata dalle carte della pila verticale.
	 */
	public Pila getPila ()
	{
		// Recalculated from the current children on every call, so it always reflects the cards
		// present now.
		return MeldRules.calculateBonus(getCards());
	}

	/*
	 * Il metodo hasTrisValue() controlla se la pila e' un tris.
	 */
	public boolean hasTrisValue ()
	{
		return trisValue != null;
	}
	/*
	 * Il metodo hasRunSuit() controlla se la pila e' una scala.
	 */
	public boolean hasRunSuit ()
	{
		return runSuit != null;
	}


	/*
	 * Il metodo getCards() restituisce tutte le carte della pila verticale.
	 */
	public ArrayList<CardImageView> getCards ()
	{
		// A new list in child order on each call. An empty pile gives an empty list.
		ArrayList<CardImageView> cards = new ArrayList<CardImageView>();

		for (int i=0; i<getChildCount(); i++)
			cards.add((CardImageView) getChildAt(i));

		return cards;
	}


	/*
	 * Il metodo layoutCards() dispone le carte sulla pila verticale.
	 */
	public void layoutCards() {

		//Se non ci sono carte non fare nulla
		if (getChildCount() <= 0)
			return;

		//Sistemare lo stile visivo della pila
		int backgroundColor = applyPileStyle();
		Pila pila = MeldRules.calculateBonus(getCards());

		int width = getWidth();

		//Fattore di allungamento, in base al ridimensionamento rispetto alla larghezza prevista della carta.
		float ratio = (float) width / cardWidth;
		float offsetfactor = 0.81f;	//piu' grande e' e piu' le carte si sovrappongono.

		//Altezza con scala lineare rispetto al fattore
		int height = (int) (cardHeight * ratio);
		// Example: with height 200, offset is -162. Each later card is pulled up so that only 38
		// px of the card above it shows.
		int offset = -(int) (height*offsetfactor);
		// A non-zero gap is added to the top margin and to the left padding. Each card then shows
		// gap more pixels, and a coloured strip appears on its left.
		int gap = 0;

		//Se e' un BRARITEC mettere una spaziatura a sinistra della carta
		if (pila.getBonus() != 0)		//Bonus per poter controllare se e' BRARITEC
			gap = cardPadding;

		//scorrere attraverso ogni carta
		for (int i = 0; i < getChildCount (); i++) {
			//Ottenere la vista e LayoutParameters
  			View c 				= getChildAt(i);
			LayoutParams params = (LayoutParams) c.getLayoutParams();

			//La prima carta senza margine, le altre sovrapposte alla precedente
			if (i == 0)
				params.setMargins (0, 0, 0, 0);
			else
				params.setMargins (0, offset+gap, 0, 0);

			c.setPadding(gap, 0, 0, 0);
			c.requestLayout();

			//E' un BRARITEC, disegnare il bordo di contorno intorno alla carta
			if (gap != 0)
			{
				c.setBackgroundColor (backgroundColor);		//cosi' i colori combaciano con la parte sottostante
			}
			//Non e' un BRARITEC
			else
			{
				// The colour int 0 is fully transparent, which removes any strip colour left from
				// an earlier braritec style.
				c.setBackgroundColor (0);	//Trasparente
			}
		}
	}

	/**
	 * layoutCards depends on getWidth, which is only meaningful once a size is assigned, so cards
	 * are laid out again on every resize.
	 */
	@Override
	public void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
	{
		//Chiedere alla pila verticale di essere ridisegnata
		layoutCards();
	}

	@Override
	public void onViewAdded(View child)
	{
		//Disabilitare il click sulle carte della pila
		CardImageView card = (CardImageView) child;
		// Cards in a pile do not react to clicks. Interaction goes through the pile's listeners
		// instead.
		card.setOnClickListener(null);
		card.setFocusable(false);
		card.setClickable(false);
	}
}
