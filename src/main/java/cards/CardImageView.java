package cards;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import rules.CardPoints;
import rules.AnimationDelay;
import rules.CardRank;
import rules.SelectionListener;

import it.dalnevia.burracoconamici.R;

import java.util.ArrayList;

/**
 * Card image view; getCodice identifies a card in the lookups below.
 */
public class CardImageView extends AppCompatImageView
{
	public int resId;
	public CardPoints points;
	public AnimationDelay deck;
	public SelectionListener suit;
	public CardRank value;
	public final boolean wild;
	public boolean faceUp = false;
	public boolean pinella;
	public boolean selected = false;
	public boolean pinned = false;
	public boolean daPozzetto = false;
	public boolean dirty = false;
	private final Context context;
	private int height;

	public CardImageView(Context context, int resId, int height, SelectionListener suit, AnimationDelay deck, CardRank value, CardPoints points, boolean pinella)
	{
		this(context, height, suit, deck, value, points, pinella);
		this.resId = resId;
		setAdjustViewBounds(true);
		setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The height is fixed, and the width follows the image because view bounds are adjusted.
		LinearLayout.LayoutParams imgViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height);
		setLayoutParams(imgViewLayout);
		setImageResource(resId);
	}

	/**
	 * Sets no resId and no image, so resId stays 0 until assigned.
	 */
	private CardImageView(Context context, int height, SelectionListener suit, AnimationDelay deck, CardRank value, CardPoints points, boolean pinella)
	{
		super(context);
		this.context = context;
		this.deck = deck;
		this.suit = suit;
		this.value = value;
		this.height = height;
		this.points = points;
		this.pinella = pinella;
		// i valori 20 e 21 indicano le carte jolly
		this.wild = value != null && (value.getValue() == 20 || value.getValue() == 21);
	}

	/**
	 * Returns the first card with the given code, or null when none matches.
	 */
	public static CardImageView findByCode(ArrayList<CardImageView> cards, int code)
	{
		for (CardImageView card : cards)
			if (card.getCodice() == code)
				return card;
		return null;
	}

	/**
	 * The result follows the order of codes. Codes with no match are skipped, and a repeated code
	 * adds the same view twice.
	 */
	public static ArrayList<CardImageView> selectByCodes(ArrayList<CardImageView> cards, ArrayList<Integer> codes)
	{
		ArrayList<CardImageView> outList = new ArrayList<>();

		for (int i = 0; i < codes.size(); i++)
		{
			int code = codes.get(i).intValue();
			for (CardImageView card : cards)
				if (card.getCodice() == code)
				{
					outList.add(card);
					break;
				}
		}
		return outList;
	}

	public static ArrayList<Integer> toCodes(ArrayList<CardImageView> cards)
	{
		// A null list gives null, an empty list gives an empty list.
		if (cards == null)
			return null;
		ArrayList<Integer> outList = new ArrayList<>();
		for (CardImageView card : cards)
			outList.add(card.getCodice());
		return outList;
	}

	public void detach()
	{
		// rimuove sfondo e listener e lo toglie dal contenitore
		setBackground(null);
		setOnClickListener(null);
		setOnLongClickListener(null);
		// A view with no parent is left as it is, and the parent is assumed to be a ViewGroup.
		if (getParent() != null)
			((ViewGroup)getParent()).removeView(this);
	}

	/**
	 * deck, suit, value and points must be non-null. The copy gets new value objects and
	 * keeps pinella and pinned, while faceUp, selected, daPozzetto and dirty start false.
	 */
	public CardImageView copy(boolean keepResId)
	{
		CardImageView out;
		if (keepResId)
			out = new CardImageView(context, resId, height, new SelectionListener(suit.getValue()), new AnimationDelay(deck.getValue()), new CardRank(value.getValue()), new CardPoints(points.getValue()), pinella);
		else
			out = new CardImageView(context, height, new SelectionListener(suit.getValue()), new AnimationDelay(deck.getValue()), new CardRank(value.getValue()), new CardPoints(points.getValue()), pinella);
		out.pinned = pinned;
		return out;
	}

	public void flip()
	{
		int resId;
		// The image is picked from faceUp before faceUp is toggled. The local resId shadows the
		// field.
		if (faceUp)
			resId = this.resId;
		else if (deck.getValue() == 500) // 500: dorso blu, altrimenti rosso
			resId = R.drawable.carta_dietroblu;
		else
			resId = R.drawable.carta_dietrorosso;
		setImageResource(resId);
		faceUp = !faceUp;
	}

	public int getAltezza()
	{
		return height;
	}

	/**
	 * value must be non-null. The code is a sum, so the three values must not overlap for
	 * codes to stay unique.
	 */
	public int getCodice()
	{
		int cardValue = value.getValue();
		if (cardValue == 14)
			cardValue = 1; // il valore 14 ha lo stesso codice del valore 1
		// For example, suit 250, deck 500 and value 14 give 250 + 500 + 1 = 751, the same code as
		// value 1.
		return (suit.getValue() + deck.getValue() + cardValue);
	}

	@Override
	public String toString()
	{
		// A null value or a null suit is printed as a placeholder instead of throwing.
		return ((value == null) ? "???" : value.toString()) + " " + ((suit == null) ? "" : suit.toString());
	}
}
