package braritec.ui;

import rules.CardRank;
import rules.Pila;
import rules.SelectionListener;
import utils.Logger;

import cards.CardImageView;

import it.dalnevia.burracoconamici.Helper.PilaVerticale;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Contiene i metodi statici per la validazione delle giocate.
 */
public final class MeldRules {

	/**
	 * Controlla se la fila di carte è valida per il primo tris o
	 * scala.
	 * 
	 * @param cards
	 *            carte da controllare
	 * @return null se valida, altrimenti il messaggio di errore
	 */
	public static String validateInitialMeld(	final ArrayList<CardImageView> cards,
												final PilaVerticale pilaVerticale) {
		// minimo 3 carte
		if (cards.size() < 3) {
			return "Bisogna scendere almeno 3 carte.";
		}

		// massimo 2 pinelle
		if (countMarked(cards) > 2) {
			return "Troppe pinelle";
		}

		// stesso tris
		final CardRank trisValue = detectSameValue(cards);

		if (trisValue != null) {
			moveMarkedToEnd(cards);
			pilaVerticale.trisValue = trisValue;

			return null;
		}

		// invece una scala
		final SelectionListener runSuit = detectSequence(cards);

		if (runSuit != null) {
			pilaVerticale.runSuit = runSuit;

			return null;
		}

		// detectSequence may have unmarked pinelle or turned an ace into 14 before failing; these
		// are reset here. Card order is not restored.
		for (final CardImageView c : cards) {
			// altrimenti riporto visibili eventuali jolly, pinelle e assi
			if ((c.wild == true) || (c.value.getValue() == 2)) {
				c.pinella = true;
			}

			// ed asso lo setto a 1
			if (c.value.getValue() == 14) {
				c.value = new CardRank(1);
			}

		}

		return "Devi scendere o una scala o un tris";
	}

	/**
	 * Controlla se la fila di carte è valida per il calo su pila
	 * specificata.
	 * 
	 * @param cards
	 *            carte da controllare
	 * @param pilaVerticale
	 *            pila da usare per il check
	 * @return null se valida, altrimenti il messaggio di errore
	 */
	public static String validateLayOn(	final ArrayList<CardImageView> cards,
										final PilaVerticale pilaVerticale,
										final boolean potential) {
		// Same-rank piles are tried before runs; null means the lay is allowed.
		if (pilaVerticale.hasTrisValue() == true) {
			if (canLayOnSameValue(cards, pilaVerticale) == true) {
				return null;
			}
		}

		if (pilaVerticale.hasRunSuit() == true) {
			if (canLayOnSequence(cards, pilaVerticale, potential) == true) {
				return null;
			}
		}

		return "Non puoi calare su questa pila.";
	}

	private static void logCards(final ArrayList<CardImageView> cards) {
		for (final CardImageView cardImageView : cards) {
			Logger.log((cardImageView != null) ? (cardImageView.toString()
					+ "  " + (cardImageView.pinella ? "*" : ""))
					: "NULL");
		}
	}

	public static boolean isPotentialBraritecClosing(final ArrayList<CardImageView> cards, final PilaVerticale pilaVerticale)
	  {
	    // Works on copies so the check does not move real cards. The suit or value that
	    // validateInitialMeld writes on the pile is cleared right after.
	    final ArrayList<CardImageView> copies = new ArrayList<>();
	    for (final CardImageView card : cards)
	      copies.add(card.copy(false));
	    boolean result = false;
	    if (pilaVerticale.getChildCount() == 0)
	    {
	      final String str = validateInitialMeld(copies, pilaVerticale);
	      pilaVerticale.runSuit = null;
	      pilaVerticale.trisValue = null;
	      if (str == null)
	        if (calculateBonus(copies).getPoints() != 0)
	        {
	          Logger.log("Potenziale braritec se scendo in chiusura ");
	          result = true;
	        }
	      copies.clear();
	    }
	    else
	    {
	      final String str = validateLayOn(copies, pilaVerticale, true);
	      if ((str == null) && (pilaVerticale.runSuit != null) && 
	      (calculateBonus(copies).getPoints() != 0))
	      {
	        Logger.log("Potenziale braritec di scala scendo in chiusura ");
	        result = true;
	      }
	      // On a same-rank pile, seven cards in total count as a braritec without calculateBonus.
	      if ((str == null) && (pilaVerticale.trisValue != null) && 
	      (copies.size() + pilaVerticale.getChildCount() >= 7)) {
	        Logger.log("Potenziale braritec su canasta se scendo");
	        result = true;
	      }
	      copies.clear();
	    }
	    return result;
	  }

	/**
	 * Conta gli assi della collezione di carte.
	 * 
	 * @param cards
	 *            collezione di carte
	 * @return numero di assi
	 */
	private static int countAces(final ArrayList<CardImageView> cards) {
		int count = 0;

		for (final CardImageView c : cards) {

			// se il valore è 1 o 14 (asso)
			if ((c.value.getValue() == 1) || (c.value.getValue() == 14)) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Conta le carte del valore specificato sul seme speciificato.
	 * 
	 * @param cards
	 *            collezione di carte
	 * @param searchValue
	 *            valore da cercare
	 * @param searchSuit
	 *            seme da cercare
	 * @return numero di carte
	 */
	private static int countMatching(	final ArrayList<CardImageView> cards,
										final int searchValue,
										final int searchSuit, final boolean isHand) {
		int count = 0;

		for (final CardImageView c : cards) {
			if ((c.suit.getValue() == searchSuit)
					&& (c.value.getValue() == searchValue)) {
				count++;
				// Se ci stà la pinella(2)
				if (c.value.getValue() == 2) {
					// e se la pinella non mi fa parte della fila ogni pinella
					// la devo considerare come un altra carta di quel seme
					if ((c.pinella == true) && (isHand == false)) {
						count--;
					}
				}
			}
		}

		return count;
	}

	/**
	 * Conta le carte in pinella.
	 * 
	 * @param cards
	 *            collezione di carte
	 * @return numero di carte in pinella
	 */
	public static int countMarked(final ArrayList<CardImageView> cards) {
		int count = 0;

		for (final CardImageView c : cards) {
			if (c.pinella == true) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Somma il totale dei punti della collezione di carte.
	 * 
	 * @param cards
	 *            collezione di carte
	 * @return punteggio
	 */
	public static int sumPoints(final ArrayList<CardImageView> cards) {
		int points = 0;

		// A null or empty list scores 0.
		final int size = (cards != null) ? cards.size() : 0;
		if (size > 0) {
			for (final CardImageView card : cards) {
				points += card.points.getValue();
			}
		}

		return points;
	}

	/**
	 * Calcola il braritec in base alle carte. Controlla se può esserci un
	 * bonus di 200 punti dato dal braritec pulito o sporco
	 * 
	 * @param cards
	 *            carte in base alle quali calcolare
	 * @return bonus del braritec
	 */
	public static Pila calculateBonus(final ArrayList<CardImageView> cards) {
		final int size = cards.size();

		// non c'è braritec se il numero di carte è inferiore a 7
		if (size < 7) {
			return new Pila(0);
		}

		// braritec pulito
		if (countMarked(cards) == 0) {
			return new Pila(200);
		}

		// con una sola pinella controllo se è un 2 al suo posto nella
		// scala, dopo 3, 4, 5, 6, 7 e 8 dello stesso seme
		if (countMarked(cards) == 1) {

			// One pinella still scores 200 when the last seven read 8,7,6,5,4,3,2 and the 2 shares
			// the 3's suit, i.e. a natural 2. This relies on descending order.
			if ((cards.get(size - 1).value.getValue() == 2)
					&& (cards.get(size - 2).value.getValue() == 3)
					&& (cards.get(size - 1).suit.getValue() == cards
							.get(size - 2).suit.getValue())
					&& (cards.get(size - 3).value.getValue() == 4)
					&& (cards.get(size - 4).value.getValue() == 5)
					&& (cards.get(size - 5).value.getValue() == 6)
					&& (cards.get(size - 6).value.getValue() == 7)
					&& (cards.get(size - 7).value.getValue() == 8)) {

				return new Pila(200);

			}
		}

		// conta le carte consecutive senza pinella
		int consecutive = 0;

		// Tracks the run of unmarked cards. The break keeps a run of 7 that a pinella follows; a
		// run reaching the end is never reset.
		for (int i = 0; i < cards.size(); i++) {
			if (cards.get(i).pinella == true) {
				if (consecutive >= 7) {
					break;
				}

				consecutive = 0;

			} else {
				consecutive++;

			}

		}

		// almeno 7 carte consecutive senza pinella
		if (consecutive >= 7) {
			return new Pila(150);
		}

		// braritec con pinella
		if (cards.size() >= 7) {
			return new Pila(100);
		}

		// altrimenti nessun bonus
		return new Pila(0);
	}

	/**
	 * Controlla se è stata aggiunta una sola carta marcata come sporca
	 * rispetto all'ultima analisi.
	 * 
	 * @param oldCards
	 *            vecchie carte
	 * @param newCards
	 *            nuove carte
	 * @return true o false
	 */
	public static boolean hasAddedDirtyCard(final ArrayList<CardImageView> oldCards,
			final ArrayList<CardImageView> newCards) {
		// Requires exactly one more card, found by contains, that is absent from the old list.
		if (oldCards.size() != (newCards.size() - 1)) {
			return false;
		}

		for (final CardImageView card : newCards) {
			if ((oldCards.contains(card) == false) && (card.dirty == true)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Controlla se è stata aggiunta una pinella rispetto all'ultima
	 * analisi.
	 * 
	 * @param oldCards
	 *            vecchie carte
	 * @param newCards
	 *            nuove carte
	 * @return true o false
	 */
	public static boolean hasAddedMarkedCard(	final ArrayList<CardImageView> oldCards,
												final ArrayList<CardImageView> newCards) {
		if (oldCards.size() != (newCards.size() - 1)) {
			return false;
		}

		for (final CardImageView card : newCards) {
			if ((oldCards.contains(card) == false) && (card.pinella == true)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Controlla se ci sta un tris.
	 * 
	 * @return se ci sta un tris, null altrimenti
	 */
	private static CardRank detectSameValue(final ArrayList<CardImageView> cards) {
		// massimo una pinella
		if (countMarked(cards) > 1) {
			return null;
		}

		// preleva il valore di riferimento
		final CardImageView reference =
				(cards.get(0).pinella == false) ? cards.get(0) : cards.get(1);
		final int value = reference.value.getValue();

		// confronta con le altre carte
		for (final CardImageView card : cards) {
			if (card.pinella == true) {
				continue;
			}

			final boolean match = card.value.getValue() == value;

			if (match == false) {
				return null;
			}
		}

		return new CardRank(value);
	}

	/**
	 * Controlla se ci sta una sequenza, restituisce in caso il seme
	 * della scala.
	 * 
	 */
	private static SelectionListener detectSequence(final ArrayList<CardImageView> cards) {
		int count = 0, runSuit = 0;
		int marked = countMarked(cards);

		// massimo un asso
		if (countAces(cards) > 1) {
			return null;
		}

		// mi salvo il seme della prima carta non pinella
		for (final CardImageView card : cards) {
			if (card.pinella == false) {
				runSuit = card.suit.getValue();

				break;
			}
		}

		// controlla carte successive se sono dello stesso seme
		for (final CardImageView card : cards) {
			if (card.pinella == true) {
				continue;
			}

			final boolean ok = card.suit.getValue() == runSuit;

			if (ok == false) {
				return null;
			}
		}

		CardImageView pinella1 = null, pinella2 = null;
		// Se ci stanno due pinelle una deve poter stare nella scala.
		if (marked == 2) {
			for (final CardImageView c : cards) {
				if ((c.pinella == true) && (pinella1 == null)) {
					pinella1 = c;
				} else if ((c.pinella == true) && (pinella1 != null)) {
					pinella2 = c;

					break;
				}

			}

			// prima condizione: se sono due jolly da errore
			if (pinella1.wild == true && pinella2.wild == true) {
				return null;
			}

			// se nessuna delle due è del seme della scala
			if ((pinella1.suit.getValue() != runSuit)
					&& !(pinella2.suit.getValue() == runSuit)) {
				return null;
			}

			// la prima del seme della scala diventa una carta normale
			if (((pinella1.suit.getValue() == runSuit) && (pinella2.suit
					.getValue() == runSuit))
					|| ((pinella1.suit.getValue() == runSuit) && (pinella2.suit
							.getValue() != runSuit))) {

				pinella1.pinella = false;
			} else if ((!(pinella1.suit.getValue() == runSuit))
					&& (pinella2.suit.getValue() == runSuit)) {
				pinella2.pinella = false;
			}
			marked = 1;
		}

		// adesso ordino il mazzetto in caso di quei casini di scala errata
		Collections.sort(cards, new Comparator<CardImageView>() {
			@Override
			public int compare(final CardImageView o1, final CardImageView o2) {

				return o2.value.getValue() - o1.value.getValue();
			}
		});
		// se l'ultima carta è un asso me lo salvo
		Logger.log("Ordinate...");
		CardImageView as = null;
		if (cards.get(cards.size() - 1).value.getValue() == 1) {
			as = cards.get(cards.size() - 1);
		}

		moveMarkedToEnd(cards);
		Logger.log("Spostata pinella alla fine se esistente");
		if (as != null) {
			// l'asso resta 1 se può stare dopo il 2, altrimenti vale 14
			if (((marked == 1) && (countMatching(cards, 3, runSuit, false) > 0))
					|| ((countMatching(cards, 2, runSuit, false) > 0) && ((marked == 1) || (countMatching(
							cards, 3, runSuit, false) > 0)))) {

				as.value = as.value;
			} else {
				as.value = new CardRank(14);
				cards.remove(as);
				cards.add(0, as);
			}
			Logger.log("Asso vale " + as.value.getValue());

		}

		int previousValue = -1;

		// Sorted order puts equal values next to each other, so comparing with the previous
		// natural card finds duplicates.
		for (final CardImageView c2 : cards) {
			// controlli di correttezza
			// non ci stanno due carte uguali

			if (c2.pinella == true) {
				continue;
			}

			final int value = c2.value.getValue();
			final boolean duplicate = previousValue == value;

			if (duplicate == true) {
				return null;
			}
			previousValue = value;

		}
		Logger.log("OK - Non ci stanno 2 carte uguali");
		count = cards.size() - 1;

		CardImageView cardJoker = null;
		CardImageView cardHelper = null;
		if (cards.get(count).pinella == true) {
			cardJoker = cards.get(count);
			Logger.log("Ci sta la pinella " + cardJoker.toString());
			count--;
		}
		// la prima (carta più bassa)
		int expected = cards.get(count).value.getValue();
		Logger.log("Carta iniziale " + cards.get(count).toString());
		count--;
		Logger.log("Quindi comincio da " + cards.get(count).toString());
		// controllo che la sequenza sia valida
		for (int i = count; i >= 0; i--) {
			final int value = cards.get(i).value.getValue();
			cardHelper = cards.get(i);
			expected++;
			Logger.log(i + " Sto " + cardHelper.toString() + " -> " + value
					+ "-" + expected);

			final boolean equal = value == expected;

			if (equal == false) {

				Logger.log("Buco: " + value + "  " + expected);
				// se ci sta una pinella la metto nel buco e ricontrollo la
				// stessa carta
				if (cardJoker != null) {

					logCards(cards);
					final int lastIndex = cards.size() - 1;
					Logger.log("Ci sta pinella, swap da " + lastIndex + " a "
							+ (i + 1));
					cards.remove(cardJoker);
					cards.add(i + 1, cardJoker);

					// A pinella landing next to a same-suit ace acts as a natural 2.
					if (((i + 2) < cards.size())
							&& (cards.get(i + 2).value.getValue() == 1)
							&& (cardJoker.suit.getValue() == cards.get(i + 2).suit
									.getValue())) {
						Logger.log("La pinella " + cardJoker.toString()
								+ " spostata a 2");
						cardJoker.pinella = false;
					}
					logCards(cards);
					cardJoker = null;
					i++;
					continue;
				}
				return null;
			}

		}

		// A pinella left unused after ...3,2,A moves to the front and extends the top of the run.
		if (cards.get(cards.size() - 1).pinella == true
				&& cards.get(cards.size() - 2).value.getValue() == 1
				&& cards.get(cards.size() - 3).value.getValue() == 2) {

			final CardImageView c = cards.get(cards.size() - 1);
			cards.remove(c);
			cards.add(0, c);

		}

		return new SelectionListener(runSuit);
	}

	/**
	 * Controlla se tutto ok pe rla calata idi un tris su una pila.
	 * 
	 */
	private static boolean canLayOnSameValue(final ArrayList<CardImageView> cards,
			final PilaVerticale pilaVerticale) {
		final ArrayList<CardImageView> pileCards = pilaVerticale.getCards();
		final CardRank pileValue = pilaVerticale.trisValue;

		// massimo una pinella
		final int pileMarked = countMarked(pileCards);
		final int cardsMarked = countMarked(cards);

		if ((cardsMarked + pileMarked) > 1) {
			return false;
		}

		// confronta con le altre carte
		for (final CardImageView c2 : cards) {
			if (c2.pinella == true) {
				continue;
			}

			final boolean match = c2.value.getValue() == pileValue.getValue();

			if (match == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Controlla se tutto ok per calare una sequenza a una pila.
	 * 
	 */
	private static boolean canLayOnSequence(final ArrayList<CardImageView> cards,
			final PilaVerticale pilaVerticale,
			final boolean potential) {
		final ArrayList<CardImageView> copies = new ArrayList<>();

		// clono la collezione di carte originale
		for (final CardImageView card : cards) {
			// The trial runs on copies. Only on success does the caller's list receive the pile's
			// cards (copies when potential is true) and get re-sorted, and the pile is emptied
			// unless potential is true.
			copies.add(card.copy(false));
		}

		// ed aggiungo le carte della pila
		for (int i = 0; i < pilaVerticale.getChildCount(); i++) {
			final CardImageView card2 =
					(CardImageView) pilaVerticale.getChildAt(i);
			copies.add(card2.copy(false));
		}

		// ora controllo se la sequenza è valida
		if (detectSequence(copies) != null) {
			for (int i = 0; i < pilaVerticale.getChildCount(); i++) {
				final CardImageView card2 =
						(CardImageView) pilaVerticale.getChildAt(i);
				cards.add(potential ? card2.copy(false) : card2);
			}
			detectSequence(cards);
			if (potential == false) {
				pilaVerticale.removeAllViews();
			}
			return true;
		}
		copies.clear();

		return false;
	}

	/**
	 * Sposta la pinella alla fine della fila.
	 */
	private static void moveMarkedToEnd(final ArrayList<CardImageView> cards) {
		// sposta le eventuali pinelle alla fine

		if (cards.size() > 0) {
			// Moves only the first marked card, and only when the last card is not already marked;
			// an empty list is left as is.
			if (cards.get(cards.size() - 1).pinella == false) {
				for (int i = 0; i < (cards.size() - 1); i++) {
					final CardImageView c = cards.get(i);

					if (c.pinella == true) {
						cards.remove(i);
						cards.add(c);

						break;
					}
				}
			}
		}
	}

}
