package it.dalnevia.burracoconamici;

import android.app.Application;
import android.content.Context;

import utils.Logger;

import cards.CardImageView;
import cards.CardSpec;

import rules.AnimationDelay;
import rules.CardPoints;
import rules.CardRank;
import rules.SelectionListener;

import game.bluetooth.BluetoothClient;
import game.bluetooth.BluetoothServer;

import it.dalnevia.burracoconamici.Activity.TorneoActivity;

import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Applicazione Braritec
 */
public class VG extends Application {

  /**
   * Istanza dell'applicazione
   */
  private static VG instance;

  /**
   * Must be set before dealHands, which reads game.players. restartDeckCreation sets it back to null.
   */
  public CardSpec game = null;
  private ArrayList<CardImageView> heartsBlueDeck = null;                     // Carte Cuori mazzo blu
  private ArrayList<CardImageView> heartsRedDeck = null;                      // Carte Cuori mazzo rosso
  private ArrayList<CardImageView> diamondsBlueDeck = null;                   // Carte Quadri mazzo blu
  private ArrayList<CardImageView> diamondsRedDeck = null;                    // Carte Quadri mazzo rosso
  private ArrayList<CardImageView> clubsRedDeck = null;                       // Carte Fiori mazzo rosso
  private ArrayList<CardImageView> clubsBlueDeck = null;                      // Carte Fiori mazzo blu
  private ArrayList<CardImageView> spadesRedDeck = null;                      // Carte Picche mazzo rosso
  private ArrayList<CardImageView> spadesBlueDeck = null;                     // Carte Picche mazzo blu
  private CardImageView blueJokerLeft = null;                                 // Jollies blu
  private CardImageView blueJokerRight = null;
  private CardImageView redJokerLeft = null;                                  // Jollies rossi
  private CardImageView redJokerRight = null;
  public CardImageView blueCardBack = null;                                   // Retro carte blu
  public CardImageView redCardBack = null;                                    // Retro carte rosse
  /**
   * Holds 108 cards: each suit is built twice (13 red-back, 13 blue-back), giving 104, plus 4 jokers.
   */
  public ArrayList<CardImageView> fullDeck = null;                            // Mazzo completo con 4 jolly
  /**
   * Stays 0 until buildDeck reads the dimension, so cards created before that get height 0.
   */
  public int cardHeight = 0;                                                  // Dimensione della carta (cartaDPH)
  public ArrayList<CardImageView> pozzetto1 = null;                           // Pozzetto 1
  public ArrayList<CardImageView> pozzetto2 = null;                           // Pozzetto 2
  /**
   * This is a separate list holding the same card objects as fullDeck. Dealing removes cards from
   * it, never from fullDeck.
   */
  public ArrayList<CardImageView> workingDeck = null;                         // Mazzo corrente
  public int starterIndex;
  public String partnerName;
  public String leftPlayerName;
  public String rightPlayerName;
  public String achievementId = null;
  public ArrayList<CardImageView> player3Hand = null;                         // Mano giocatore 3
  public ArrayList<CardImageView> player2Hand = null;                         // Mano giocatore 2
  public ArrayList<CardImageView> player4Hand = null;                         // Mano giocatore 4
  public ArrayList<CardImageView> player1Hand = null;                         // Mano giocatore 1
  public ArrayList<CardImageView> shuffledDeck = null;                        // Copia del mazzo prima della distribuzione
  /**
   * Non-null while the background build started by restartDeckCreation is running. The thread sets
   * it back to null itself when it finishes, unless a newer build has replaced it.
   */
  private Thread deckThread = null;                                           // Thread per creazione mazzo
  public String playerName;
  public String serverName;
  public String serverPort;
  public BluetoothServer connection = null;
  public BluetoothClient networkHandler = null;
  public boolean internetServerOn = false;
  public boolean whatsAppInvites = true;
  public String statusText = null;
  public boolean animationsOn = true;
  public boolean initialAnimationOn = true;
  public boolean vibrationOn = true;
  public boolean tableSoftwareLayer = false;
  public boolean adsSoftwareLayer = true;
  public int myScore = 0;
  public int opponentScore = 0;
  public int clientSeatRadioId = -1;
  public int savedSeatRadioId;
  public int savedConnectionRadioId;
  public int clientConnectionRadioId = -1;
  public boolean carteCoperte;
  public Inet4Address localAddress = null;
  public Inet4Address publicAddress = null;
  public String serverHost = null;
  public String inviteSeat = null;
  public int port = 0;
  public int playerCount;


  /**
   * Creo tutte le carte
   *
   * @param context
   */
  private void buildDeck(Context context) {
    // Runs first because every create method below passes cardHeight into each card.
    cardHeight = (int) getResources().getDimension(R.dimen.cartaDPH);
    blueCardBack = createBlueCardBack(context);
    redCardBack = createRedCardBack(context);
    // The same factory builds both blue jokers. Only the rank, 20 or 21, tells left and right
    // apart, and the same goes for the red pair.
    blueJokerLeft = createBlueJoker(context, new CardRank(20));
    blueJokerRight = createBlueJoker(context, new CardRank(21));
    redJokerLeft = createRedJoker(context, new CardRank(20));
    redJokerRight = createRedJoker(context, new CardRank(21));
    // Each suit is created twice: a red-back set (deck 0) and a blue-back set (deck 500). That
    // gives two copies of every suit card.
    heartsRedDeck = createHeartsCards(context, new AnimationDelay(0));
    heartsBlueDeck = createHeartsCards(context, new AnimationDelay(500));
    diamondsRedDeck = createDiamondsCards(context, new AnimationDelay(0));
    diamondsBlueDeck = createDiamondsCards(context, new AnimationDelay(500));
    clubsRedDeck = createClubsCards(context, new AnimationDelay(0));
    clubsBlueDeck = createClubsCards(context, new AnimationDelay(500));
    spadesRedDeck = createSpadesCards(context, new AnimationDelay(0));
    spadesBlueDeck = createSpadesCards(context, new AnimationDelay(500));
    // The list is assigned and filled while holding the lock on this.
    synchronized (this) {
      // With no shuffle this order is kept. The front is 26 hearts, red-back set first, then
      // red joker left. Diamonds, red joker right, clubs and blue joker left follow. The end is 26
      // spades followed by blue joker right at index 107.
      fullDeck = new ArrayList<CardImageView>();
      for (CardImageView card : heartsRedDeck)
        fullDeck.add(card);
      for (CardImageView card : heartsBlueDeck)
        fullDeck.add(card);
      fullDeck.add(redJokerLeft);
      for (CardImageView card : diamondsRedDeck)
        fullDeck.add(card);
      for (CardImageView card : diamondsBlueDeck)
        fullDeck.add(card);
      fullDeck.add(redJokerRight);
      for (CardImageView card : clubsRedDeck)
        fullDeck.add(card);
      for (CardImageView card : clubsBlueDeck)
        fullDeck.add(card);
      fullDeck.add(blueJokerLeft);
      for (CardImageView card : spadesRedDeck)
        fullDeck.add(card);
      for (CardImageView card : spadesBlueDeck)
        fullDeck.add(card);
      fullDeck.add(blueJokerRight);
    }
  }

  /**
   * Restituisce l'oggetto applicazione
   *
   * @return Oggetto applicazione
   */
  public static VG getInstance() {
    // Returns null until onCreate has run.
    return instance;
  }

  /**
   * Construisce una carta per il Jolly blu a sinistra e a destra
   *
   * @param context Context di riferimento
   * @return Carta creata
   */
  public CardImageView createBlueJoker(Context context, CardRank rank) {
    // Builds either blue joker; the rank passed in decides which. Jokers are worth 30 points and
    // have the last flag set to true. The blue ones get deck 500, while
    // the red ones get deck 0.
    return new CardImageView(context,
                             R.drawable.carta_jokerblu,
                             cardHeight,
                             new SelectionListener(300),
                             new AnimationDelay(500),
                             rank,
                             new CardPoints(30),
                             true);
  }

  /**
   * Crea il Jolly rosso a destra e a sinistra
   *
   * @param context Contesto di riferimento
   * @return Jolly creato
   */
  public CardImageView createRedJoker(Context context, CardRank rank) {
    // Builds either red joker depending on rank. Unlike the blue joker, it always uses deck 0.
    return new CardImageView(context,
                             R.drawable.carta_jokerrosso,
                             cardHeight,
                             new SelectionListener(300),
                             new AnimationDelay(0),
                             rank,
                             new CardPoints(30),
                             true);
  }

  /**
   * Crea i cuori
   *
   * @param context
   * @param deck    Mazzo delle carte (0 dorso rosso, 500 dorso blu)
   * @return
   */
  public ArrayList<CardImageView> createHeartsCards(Context context, AnimationDelay deck) {
    // Points by rank: 1 is worth 15, 2 is worth 20, 3 to 7 are worth 5, and 8 to 13 are worth 10.
    // The last flag is true only for rank 2. The other suits use the same table.
    ArrayList<CardImageView> returned = new ArrayList<CardImageView>(13);
    returned.add(new CardImageView(context,
                                   R.drawable.carta_1_cuori,
                                   cardHeight,
                                   new SelectionListener(250),
                                   deck,
                                   new CardRank(1),
                                   new CardPoints(15),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_2_cuori,
                                   cardHeight,
                                   new SelectionListener(250),
                                   deck,
                                   new CardRank(2),
                                   new CardPoints(20),
                                   true));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_3_cuori,
                                   cardHeight,
                                   new SelectionListener(250),
                                   deck,
                                   new CardRank(3),
                                   new CardPoints(5),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_4_cuori,
                                   cardHeight,
                                   new SelectionListener(250),
                                   deck,
                                   new CardRank(4),
                                   new CardPoints(5),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_5_cuori,
                                   cardHeight,
                                   new SelectionListener(250),
                                   deck,
                                   new CardRank(5),
                                   new CardPoints(5),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_6_cuori,
                                   cardHeight,
                                   new SelectionListener(250),
                                   deck,
                                   new CardRank(6),
                                   new CardPoints(5),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_7_cuori,
                                   cardHeight,
                                   new SelectionListener(250),
                                   deck,
                                   new CardRank(7),
                                   new CardPoints(5),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_8_cuori,
                                   cardHeight,
                                   new SelectionListener(250),
                                   deck,
                                   new CardRank(8),
                                   new CardPoints(10),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_9_cuori,
                                   cardHeight,
                                   new SelectionListener(250),
                                   deck,
                                   new CardRank(9),
                                   new CardPoints(10),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_10_cuori,
                                   cardHeight,
                                   new SelectionListener(250),
                                   deck,
                                   new CardRank(10),
                                   new CardPoints(10),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_j_cuori,
                                   cardHeight,
                                   new SelectionListener(250),
                                   deck,
                                   new CardRank(11),
                                   new CardPoints(10),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_q_cuori,
                                   cardHeight,
                                   new SelectionListener(250),
                                   deck,
                                   new CardRank(12),
                                   new CardPoints(10),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_k_cuori,
                                   cardHeight,
                                   new SelectionListener(250),
                                   deck,
                                   new CardRank(13),
                                   new CardPoints(10),
                                   false));
    return returned;
  }

  /**
   * Crea i fiori
   *
   * @param context
   * @param deck    Mazzo delle carte (0 dorso rosso, 500 dorso blu)
   * @return Mazzo dei fiori
   */
  public ArrayList<CardImageView> createClubsCards(Context context, AnimationDelay deck) {
    // Same ranks, points and flags as hearts. Only the drawables and the suit value
    // 150 differ.
    ArrayList<CardImageView> returned = new ArrayList<CardImageView>(13);
    returned.add(new CardImageView(context,
                                   R.drawable.carta_1_fiori,
                                   cardHeight,
                                   new SelectionListener(150),
                                   deck,
                                   new CardRank(1),
                                   new CardPoints(15),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_2_fiori,
                                   cardHeight,
                                   new SelectionListener(150),
                                   deck,
                                   new CardRank(2),
                                   new CardPoints(20),
                                   true));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_3_fiori,
                                   cardHeight,
                                   new SelectionListener(150),
                                   deck,
                                   new CardRank(3),
                                   new CardPoints(5),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_4_fiori,
                                   cardHeight,
                                   new SelectionListener(150),
                                   deck,
                                   new CardRank(4),
                                   new CardPoints(5),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_5_fiori,
                                   cardHeight,
                                   new SelectionListener(150),
                                   deck,
                                   new CardRank(5),
                                   new CardPoints(5),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_6_fiori,
                                   cardHeight,
                                   new SelectionListener(150),
                                   deck,
                                   new CardRank(6),
                                   new CardPoints(5),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_7_fiori,
                                   cardHeight,
                                   new SelectionListener(150),
                                   deck,
                                   new CardRank(7),
                                   new CardPoints(5),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_8_fiori,
                                   cardHeight,
                                   new SelectionListener(150),
                                   deck,
                                   new CardRank(8),
                                   new CardPoints(10),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_9_fiori,
                                   cardHeight,
                                   new SelectionListener(150),
                                   deck,
                                   new CardRank(9),
                                   new CardPoints(10),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_10_fiori,
                                   cardHeight,
                                   new SelectionListener(150),
                                   deck,
                                   new CardRank(10),
                                   new CardPoints(10),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_j_fiori,
                                   cardHeight,
                                   new SelectionListener(150),
                                   deck,
                                   new CardRank(11),
                                   new CardPoints(10),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_q_fiori,
                                   cardHeight,
                                   new SelectionListener(150),
                                   deck,
                                   new CardRank(12),
                                   new CardPoints(10),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_k_fiori,
                                   cardHeight,
                                   new SelectionListener(150),
                                   deck,
                                   new CardRank(13),
                                   new CardPoints(10),
                                   false));
    return returned;
  }

  /**
   * Distribuisce il mazzo alle mani
   *
   * @param context  Contesto di riferimento
   * @param activity Riferimento alla finestra per mostrare le informazioni
   * @param shuffled <code>true</code> se il mazzo deve essere distribuito in modo mescolato
   */
  public void dealHands(Context context, TorneoActivity activity, boolean shuffled) {
    // Con il codice 4 servono anche le mani dei giocatori 2 e 4
    if (game.players == 4) {
      // Only with code 4 are hands 2 and 4 created here. The null checks below decide whether
      // those hands receive cards.
      player2Hand = new ArrayList<CardImageView>();
      player4Hand = new ArrayList<CardImageView>();
    }

    // Hands 1 and 3 are always rebuilt, each ending with 11 cards.
    player1Hand = new ArrayList<CardImageView>();
    player3Hand = new ArrayList<CardImageView>();

    // Verifico la modalita' di mazzo mescolato
    if (!shuffled) {
      // Without a shuffle, each hand takes 11 consecutive cards from the front. Example with two
      // hands after dealPozzetti: player 1 gets the red-back hearts of ranks 1 to 11. Player 3 then
      // gets the red-back 12 and 13 and the blue-back hearts of ranks 1 to 9.
      activity.scriviInfo("Carte NON mescolate.");
      // Mazzo non mescolato: 11 carte consecutive per ogni mano
      for (int i = 0; i < 11; i++) {
        // In mano al giocatore 1
        player1Hand.add(workingDeck.get(0));
        workingDeck.remove(0);
      }
      // With four hands, the dealing order from the front is 1, 2, 4, 3.
      if (player2Hand != null)
        for (int i = 0; i < 11; i++) {
          // In mano al giocatore 2
          player2Hand.add(workingDeck.get(0));
          workingDeck.remove(0);
        }
      if (player4Hand != null)
        for (int i = 0; i < 11; i++) {
          // In mano al giocatore 4
          player4Hand.add(workingDeck.get(0));
          workingDeck.remove(0);
        }
      for (int i = 0; i < 11; i++) {
        // In mano al giocatore 3
        player3Hand.add(workingDeck.get(0));
        workingDeck.remove(0);
      }
    } else {
      // Mazzo mescolato: distribuzione alternata, il giocatore 3 pesca dal fondo
      for (int i = 0; i < 11; i++) {
        player1Hand.add(workingDeck.get(0));
        workingDeck.remove(0);
        if (player2Hand != null) {
          // In mano al giocatore 2
          player2Hand.add(workingDeck.get(0));
          workingDeck.remove(0);
        }
        if (player4Hand != null) {
          // In mano al giocatore 4
          player4Hand.add(workingDeck.get(0));
          workingDeck.remove(0);
        }
        // The end of the deck is also where dealPozzetti takes its cards, so this only works once
        // the pozzetti have been removed.
        player3Hand.add(workingDeck.get(workingDeck.size() - 1));
        workingDeck.remove(workingDeck.size() - 1);
      }
    }
  }

  /**
   * Preparo il mazzo a mescolarsi e distribuirsi
   *
   * @param context  Context di riferimento
   * @param activity Riferimento all'activity so visualizzare le informazioni
   */
  public void prepareDeck(Context context, TorneoActivity activity) {
    // Waits for a deck build still running in the background, so fullDeck is not read half-filled.
    try {
      // Se ancora in creazione aspetto
      final Thread running = deckThread;
      if (running != null) {
        Logger.log("Thread non finito join");
        running.join();
      }
    } catch (InterruptedException e) {
      // An interrupt is only logged. Execution goes on, and the check below may then build the
      // deck on this thread.
      Logger.log("Errore Thread creazione mazzo: " + e.getMessage());
    }
    // This happens when no background build was started, or when it had not yet assigned fullDeck.
    if (fullDeck == null)
      buildDeck(context);
    // Normally reports 108 cards.
    activity.scriviInfo("Creato mazzo iniziale di " + fullDeck.size() + " carte.");
    // Faccio una copia lavoro del mazzo
    workingDeck = new ArrayList<CardImageView>(fullDeck.size());
    // Copies the references, not the cards. Removing cards from workingDeck during dealing leaves
    // fullDeck whole for the next deal.
    for (CardImageView card : fullDeck)
      workingDeck.add(card);
  }

  /**
   * Crea le carte di picche
   *
   * @param context Context di riferimento
   * @param deck    Mazzo delle carte (0 dorso rosso, 500 dorso blu)
   * @return <code>ArrayList</code>
   */
  public ArrayList<CardImageView> createSpadesCards(Context context, AnimationDelay deck) {
    ArrayList<CardImageView> returned = new ArrayList<CardImageView>(13);
    returned.add(new CardImageView(context,
                                   R.drawable.carta_1_picche,
                                   cardHeight,
                                   new SelectionListener(100),
                                   deck,
                                   new CardRank(1),
                                   new CardPoints(15),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_2_picche,
                                   cardHeight,
                                   new SelectionListener(100),
                                   deck,
                                   new CardRank(2),
                                   new CardPoints(20),
                                   true));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_3_picche,
                                   cardHeight,
                                   new SelectionListener(100),
                                   deck,
                                   new CardRank(3),
                                   new CardPoints(5),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_4_picche,
                                   cardHeight,
                                   new SelectionListener(100),
                                   deck,
                                   new CardRank(4),
                                   new CardPoints(5),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_5_picche,
                                   cardHeight,
                                   new SelectionListener(100),
                                   deck,
                                   new CardRank(5),
                                   new CardPoints(5),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_6_picche,
                                   cardHeight,
                                   new SelectionListener(100),
                                   deck,
                                   new CardRank(6),
                                   new CardPoints(5),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_7_picche,
                                   cardHeight,
                                   new SelectionListener(100),
                                   deck,
                                   new CardRank(7),
                                   new CardPoints(5),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_8_picche,
                                   cardHeight,
                                   new SelectionListener(100),
                                   deck,
                                   new CardRank(8),
                                   new CardPoints(10),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_9_picche,
                                   cardHeight,
                                   new SelectionListener(100),
                                   deck,
                                   new CardRank(9),
                                   new CardPoints(10),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_10_picche,
                                   cardHeight,
                                   new SelectionListener(100),
                                   deck,
                                   new CardRank(10),
                                   new CardPoints(10),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_j_picche,
                                   cardHeight,
                                   new SelectionListener(100),
                                   deck,
                                   new CardRank(11),
                                   new CardPoints(10),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_q_picche,
                                   cardHeight,
                                   new SelectionListener(100),
                                   deck,
                                   new CardRank(12),
                                   new CardPoints(10),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_k_picche,
                                   cardHeight,
                                   new SelectionListener(100),
                                   deck,
                                   new CardRank(13),
                                   new CardPoints(10),
                                   false));
    return returned;
  }

  /**
   * Crea i quadri
   *
   * @param context In uso
   * @param deck    Mazzo delle carte (0 dorso rosso, 500 dorso blu)
   * @return Mazzo quadri
   */
  public ArrayList<CardImageView> createDiamondsCards(Context context,
                                                      AnimationDelay deck) {
    ArrayList<CardImageView> returned = new ArrayList<CardImageView>(13);
    returned.add(new CardImageView(context,
                                   R.drawable.carta_1_quadri,
                                   cardHeight,
                                   new SelectionListener(200),
                                   deck,
                                   new CardRank(1),
                                   new CardPoints(15),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_2_quadri,
                                   cardHeight,
                                   new SelectionListener(200),
                                   deck,
                                   new CardRank(2),
                                   new CardPoints(20),
                                   true));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_3_quadri,
                                   cardHeight,
                                   new SelectionListener(200),
                                   deck,
                                   new CardRank(3),
                                   new CardPoints(5),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_4_quadri,
                                   cardHeight,
                                   new SelectionListener(200),
                                   deck,
                                   new CardRank(4),
                                   new CardPoints(5),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_5_quadri,
                                   cardHeight,
                                   new SelectionListener(200),
                                   deck,
                                   new CardRank(5),
                                   new CardPoints(5),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_6_quadri,
                                   cardHeight,
                                   new SelectionListener(200),
                                   deck,
                                   new CardRank(6),
                                   new CardPoints(5),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_7_quadri,
                                   cardHeight,
                                   new SelectionListener(200),
                                   deck,
                                   new CardRank(7),
                                   new CardPoints(5),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_8_quadri,
                                   cardHeight,
                                   new SelectionListener(200),
                                   deck,
                                   new CardRank(8),
                                   new CardPoints(10),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_9_quadri,
                                   cardHeight,
                                   new SelectionListener(200),
                                   deck,
                                   new CardRank(9),
                                   new CardPoints(10),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_10_quadri,
                                   cardHeight,
                                   new SelectionListener(200),
                                   deck,
                                   new CardRank(10),
                                   new CardPoints(10),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_j_quadri,
                                   cardHeight,
                                   new SelectionListener(200),
                                   deck,
                                   new CardRank(11),
                                   new CardPoints(10),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_q_quadri,
                                   cardHeight,
                                   new SelectionListener(200),
                                   deck,
                                   new CardRank(12),
                                   new CardPoints(10),
                                   false));
    returned.add(new CardImageView(context,
                                   R.drawable.carta_k_quadri,
                                   cardHeight,
                                   new SelectionListener(200),
                                   deck,
                                   new CardRank(13),
                                   new CardPoints(10),
                                   false));
    return returned;
  }

  /**
   * Costruisco i pozzetti
   *
   * @param context  Contesto di riferimento
   * @param activity Activity di riferimento
   * @param shuffled Vero se le mani distribuite sono mescolate
   */
  public void dealPozzetti(Context context, TorneoActivity activity, boolean shuffled) {
    // Takes 22 cards from the end of workingDeck, so it must run after prepareDeck. It also runs
    // before dealHands, because hand 3 in shuffled mode also draws from the end.
    pozzetto1 = new ArrayList<CardImageView>(11);
    pozzetto2 = new ArrayList<CardImageView>(11);
    // Unshuffled example: pozzetto1 gets index 107 down to 97, which is blue joker right followed
    // by the blue-back spades from rank 13 down to 4. pozzetto2 gets the next 11 cards toward the
    // front.
    if (!shuffled) {
      for (int i = 0; i < 11; i++) {
        // Pozzetto 1 
        pozzetto1.add(workingDeck.get(workingDeck.size() - 1));
        workingDeck.remove(workingDeck.size() - 1);
      }
      for (int i = 0; i < 11; i++) {
        // Pozzetto 2
        pozzetto2.add(workingDeck.get(workingDeck.size() - 1));
        workingDeck.remove(workingDeck.size() - 1);
      }
    } else {
      // Shuffled: the two pozzetti alternate, one card each per round from the end.
      for (int i = 0; i < 11; i++) {
        // Pozzetto 1 
        pozzetto1.add(workingDeck.get(workingDeck.size() - 1));
        workingDeck.remove(workingDeck.size() - 1);
        // Pozzetto 2
        pozzetto2.add(workingDeck.get(workingDeck.size() - 1));
        workingDeck.remove(workingDeck.size() - 1);
      }
    }
    // Indexes 0 to 10, which relies on each pozzetto holding exactly 11 cards. This needs at least
    // 22 cards in workingDeck.
    for (int i = 0; i < 11; i++) {
      // Only pozzetto cards get daPozzetto set here. Cards in the hands are left as they are.
      pozzetto1.get(i).daPozzetto = true;
      pozzetto2.get(i).daPozzetto = true;
    }
    // Informazioni di servizio
    activity.scriviInfo("Fatti pozzetti: Pozzetto 1 ("
                        + pozzetto1.size()
                        + " carte)  - "
                        + "Pozzetto 2 ("
                        + pozzetto2.size()
                        + " carte)");
  }

  /**
   * Crea retro blu delle carte
   *
   * @param context
   * @return
   */
  public CardImageView createBlueCardBack(Context context) {
    // Card backs use value 25 and have no suit, deck or points. They are never part
    // of fullDeck.
    return new CardImageView(context,
                             R.drawable.carta_dietroblu,
                             cardHeight,
                             null,
                             null,
                             new CardRank(25),
                             null,
                             false);
  }

  /**
   * Crea il retro rosso delle carte
   *
   * @param context
   * @return
   */
  public CardImageView createRedCardBack(Context context) {
    return new CardImageView(context,
                             R.drawable.carta_dietrorosso,
                             cardHeight,
                             null,
                             null,
                             new CardRank(25),
                             null,
                             false);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Sets the instance returned by getInstance. Until this runs, getInstance returns null.
    instance = this;
  }

  /**
   * Riavvia il thread di creazione del mazzo
   *
   * @param context Contesto di creazione
   */
  public void restartDeckCreation(final Context context) {
    // Calls detach on every card of the old deck before dropping it. Then it clears every derived
    // list and the game, so no hand or pozzetto keeps cards from the old deck.
    if (fullDeck != null)
      for (CardImageView card : fullDeck)
        card.detach();
    fullDeck = null;
    pozzetto1 = null;
    pozzetto2 = null;
    workingDeck = null;
    player3Hand = null;
    player2Hand = null;
    player4Hand = null;
    player1Hand = null;
    game = null;
    // Creo il thread
    deckThread = new Thread(new Runnable() {
      @Override
      public void run() {
        Logger.log("Partito thread creazione mazzo");
        // Builds the deck on a background thread. prepareDeck joins this thread before reading
        // fullDeck.
        buildDeck(context);
        // The thread clears its own reference when it finishes, so a later prepareDeck finds null
        // and skips the join; a newer build thread's reference is left in place.
        if (deckThread == Thread.currentThread())
          deckThread = null;
        Logger.log("Finito thread creazione mazzo");
      }
    });
    deckThread.start();
  }

  /**
   * Carico la procedura di mescolamento
   *
   * @param context  Contesto di riferimento
   * @param activity Riferimento alla finestra per visualizzazione di stato
   * @param shuffled Indica se il mazzo deve essere mescolato o no
   */
  public void shuffleAndDeal(Context context, TorneoActivity activity, boolean shuffled) {
    // Preparo il mazzo nel modo corretto
    prepareDeck(context, activity);
    // Se richiesto devo mescolare altrimenti va bene il mazzo di default
    if (shuffled) {
      // Shuffles only workingDeck. fullDeck keeps its fixed order for the next prepareDeck.
      Collections.shuffle(workingDeck);
      activity.scriviInfo("Mescolamento carte effettuato...");
    }
    // Records the order right after shuffling and before any card is dealt. Like workingDeck, it
    // holds references to the same card objects.
    shuffledDeck = new ArrayList<CardImageView>(workingDeck.size());
    for (CardImageView card : workingDeck)
      shuffledDeck.add(card);
    // Distribuisco i pozzetti e le mani
    dealPozzetti(context, activity, shuffled);    //2 Pozzetti x 11 carte (pozzetto1[11] + pozzetto2[11])
    // Afterwards workingDeck holds 108 - 22 - 22 = 64 cards with two hands, or 108 - 22 - 44 = 42
    // with four hands under code 4.
    dealHands(context, activity, shuffled);    //2 o 4 mani da 11 carte ciascuna
  }

}
