/*
 * Runs one hand of a four-seat card game on an Android screen, with every seat on this device or
 * over a network as server or client. Setup buttons either shuffle here
 * (mischiaLeCarteServerETest) or rebuild the server's deck (ricostruisciTavolo); both stack the
 * cards in the deck view, and daiLeCarte then animates the deal from it. After the deal, taps on
 * the deck, the discard pile and the meld piles go through clickSuMazzetto, clickSuPilaScarti and
 * the two calaSu methods, which move cards between the hands held in VG and advance the shared
 * turn. Each local action is also sent as a GameMessage, while incoming ones arrive on the
 * gestoreMessaggi Handler and gestisciMessaggio replays them through those same methods with a
 * null view, which suppresses resending. Emptying a hand leads to gestisciPozzetto, and
 * terminaMano scores the hand and opens the score fragment.
 */
package it.dalnevia.burracoconamici.Activity;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.google.android.gms.ads.AdRequest;

import it.dalnevia.burracoconamici.Helper.FilaPileCentrali;
import it.dalnevia.burracoconamici.Helper.PilaCompagno;
import it.dalnevia.burracoconamici.Helper.PilaDestra;
import it.dalnevia.burracoconamici.Helper.PilaMia;
import it.dalnevia.burracoconamici.Helper.PilaScarti;
import it.dalnevia.burracoconamici.Helper.PilaSinistra;
import it.dalnevia.burracoconamici.Helper.PilaVerticale;
import it.dalnevia.burracoconamici.R;
import it.dalnevia.burracoconamici.VG;
import it.dalnevia.burracoconamici.network.bluetooth.ScansionaFragmentBth;
import it.dalnevia.burracoconamici.network.nsd.ScansionaFragmentNsD;
import it.dalnevia.burracoconamici.network.wifi.ScansionaFragmentWiFi;

import braritec.ui.CallbackInvoker;
import braritec.ui.CardMoveAnimator;
import braritec.ui.FlingTouchListener;
import braritec.ui.MeldRules;

import cards.CardImageView;
import cards.CardSpec;
import cards.Punteggio;

import utils.Logger;
import fragments.FragmentPunteggio;
import events.BluetoothServerEvent;
import events.ConnectDeviceEvent;
import events.NsdServerEvent;
import events.RestartEvent;
import events.TerminateEvent;
import rules.CardRank;
import rules.Pila;
import rules.SelectionListener;
import rules.Turno;
import game.bluetooth.BluetoothIds;
import game.bluetooth.GameMessage;
import app.portmap.PortMappingServer;
import app.portmap.TcpClient;
import net.quaretor.NsdResolveClient;
import net.quaretor.NsdServerManager;
import wifi.p2p.WifiP2pClient;
import wifi.p2p.WifiP2pServer;
import bluetooth.BluetoothDeviceClient;
import bluetooth.BluetoothDeviceServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.zip.CRC32;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import com.google.gson.Gson;

/**
 * Table for one hand of braritec. tipoTorneo 0 plays every seat on this device, 1 makes it the
 * server and 2 a client. Seats are always seen from this device: player1Hand/miaPila is mine,
 * player2Hand/compagnoPila the partner, player3Hand/sinistraPila the left and
 * player4Hand/destraPila the right. The partner and right hands are null at a two-player table.
 * Turn values used here are 0-1 for me, 2-3 for the left seat, 4-5 for the partner and 6-7 for the
 * right. In networked play a local deck tap is accepted only at 0 and a local meld only at 1.
 */
public class TorneoActivity extends AppCompatActivity {
    /**
     * Log area written by scriviInfo. scriviInfo casts this view's parent to ScrollView, so the
     * layout has to keep it directly inside one.
     */
    @BindView(R.id.textInfo)
    TextView textInfo = null;
    @BindView(R.id.compagnoPila)
    PilaCompagno compagnoPila = null;
    @BindView(R.id.sinistraPila)
    PilaSinistra sinistraPila = null;
    @BindView(R.id.destraPila)
    PilaDestra destraPila = null;
    @BindView(R.id.miaPila)
    PilaMia miaPila = null;
    @BindView(R.id.pilaScarti)
    PilaScarti pilaScarti = null;
    @BindView(R.id.mioLayout)
    LinearLayout mioLayout = null;
    @BindView(R.id.compagnoLayout)
    LinearLayout compagnoLayout = null;
    @BindView(R.id.dxLayout)
    LinearLayout dxLayout = null;
    @BindView(R.id.sxLayout)
    LinearLayout sxLayout = null;

    @BindView(R.id.fasciaCentraleLayoutMio)
    FilaPileCentrali fasciaCentraleMia = null;
    @BindView(R.id.fasciaCentraleLayoutAvversari)
    FilaPileCentrali fasciaCentraleAvversari = null;

    @BindView(R.id.mioframe)
    FrameLayout mioFrame = null;
    @BindView(R.id.mazzetto)
    RelativeLayout mazzetto = null;
    @BindView(R.id.layoutPozzetto)
    RelativeLayout layoutPozzetto = null;

    /**
     * My team's meld piles in creation order. Each pile's tag is its index here; message type 5
     * carries that index in roundNumber, and the receiver uses it to look the pile up in its own
     * list, so both devices have to create piles in the same order. A meld on the last pile
     * appends a fresh one, so the list normally ends with an empty pile ready for a new meld.
     */
    private final ArrayList<PilaVerticale> verticaliMie = new ArrayList<>();
    /**
     * The opposing team's meld piles, with the same index and tag scheme as verticaliMie.
     * aggiungiPilaAvversaria gives them a click listener only when every seat is played on this
     * device; otherwise they are disabled and change only through replayed messages.
     */
    private final ArrayList<PilaVerticale> verticaliAvversari = new ArrayList<>();

    @OnClick({R.id.buttonDaiLeCarteTest, R.id.buttonDaiLeCarteServer})
    public void daiLeCarte(View v) {
        impostaFlagFinestra();
        findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
        distribuisciCarte();

        // Only the server sends the deck. The codes of VG.shuffledDeck let every client rebuild
        // the same card order, and their ricostruisciTavolo repeats the same stacking, so all
        // devices deal identical hands.
        if (tipoTorneo == 1) {
            // 1 = mazzo iniziale, mandato dal server (posizione 3)
            GameMessage message = new GameMessage(1, 3);
            // Fields are reused: version carries the starting turn and roundNumber the player
            // count. Message type 1 in gestisciMessaggio reads them back with
            // that meaning.
            message.version = VG.getInstance().game.kind.getTurn();
            message.roundNumber = VG.getInstance().game.players;
            message.carteCoperte = carteCoperte;

            // The game's name, image path, alt text and category travel as a JSON array string in
            // the payload field.
            String[] dati = {VG.getInstance().game.name, VG.getInstance().game.imagePath, VG.getInstance().game.altText, VG.getInstance().game.category};
            message.payload = new Gson().toJson(dati);

            message.deckToDraw = CardImageView.toCodes(VG.getInstance().shuffledDeck);

            // Names are sent in the server's own seat order: index 0 partner, 1 right, 2 left, 3
            // server. Each client rotates them into its own view in impostaNomiGiocatori.
            message.partnerName = nomiGiocatori[0];
            message.rightName = nomiGiocatori[1];
            message.leftName = nomiGiocatori[2];
            message.serverName = nomiGiocatori[3];
            VG.getInstance().connection.sendToOthers(message.toJson(), -1);


            // One analytics event per deal on the server, carrying the server's name, the
            // achievement id (the text "null" when none is set) and the player count as the level.
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            if (mFirebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CHARACTER, message.serverName);
                bundle.putString(FirebaseAnalytics.Param.ACHIEVEMENT_ID, VG.getInstance().achievementId != null ? VG.getInstance().achievementId : "null");
                bundle.putLong(FirebaseAnalytics.Param.LEVEL, VG.getInstance().game.players);

                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }


        }

        // Setting carteDistribuite changes how gestoreMessaggi treats a later client connection:
        // before the deal a connection may enable shuffling, after it the connecting seat is sent
        // a full table snapshot.
        findViewById(R.id.sceltaLayout).setVisibility(View.GONE);
        buttonDaiLeCarteServer.setEnabled(false);
        aggiornaSfondi();

        carteDistribuite = true;
    }

    /**
     * Lays the selected cards of the acting opponent onto an opposing pile. With a view (a local
     * tap) the tapped pile is used; from message type 5 the view is null and gestisciMessaggio
     * passes the pile and has already marked the cards as selected. Nothing is sent over the
     * network from here.
     */
    private void calaSuPilaAvversaria(View f, PilaVerticale pila) {
        String errore = "";
        ArrayList<CardImageView> cartePila = null;
        int turnoGiocatore = VG.getInstance().game.kind.getTurn();

        // Only 3 and 7 are accepted here, the second phase of the left and right seats, which is
        // the phase in which melds are taken; any other turn value ends in the error message
        // below.
        if (turnoGiocatore == 7 || turnoGiocatore == 3) {
            if (f != null)
                pila = (PilaVerticale) f;
            // getCarteDelGiocatore picks the hand by the current turn, so the turn must still
            // belong to the melding seat when this runs.
            cartePila = getCarteDelGiocatore();
            ArrayList<CardImageView> carteDaCalare = filtraSelezionate(cartePila);

            // The closing checks apply only once this team has taken its pozzetto (game.potTakenByOpponent
            // for the opponents). Before that, an empty hand takes the pozzetto instead. Example: with
            // 4 cards in hand, laying 3 leaves the one card needed to discard and close, so a
            // braritec must already exist or be completed by this meld. Laying all 4 leaves nothing
            // to discard.
            if (carteDaCalare.size() == 0)
                errore = "Seleziona le carte da scendere";
            else if (MeldRules.hasAddedDirtyCard(carteDaCalare, cartePila))
                errore = "Non posso rimanere in mano con la carta appena pescata";
            else if (carteDaCalare.size() == cartePila.size() - 1 && VG.getInstance().game.potTakenByOpponent &&
                    !haBraritec(verticaliAvversari) && !MeldRules.isPotentialBraritecClosing(carteDaCalare, pila))
                errore = "Per chiudere almeno un Braritec";
            else if (carteDaCalare.size() == cartePila.size() && VG.getInstance().game.potTakenByOpponent)
                errore = "Devo scartare per chiudere";
            else if (MeldRules.hasAddedMarkedCard(carteDaCalare, cartePila) && VG.getInstance().game.potTakenByOpponent)
                errore = "Non posso chiudere scartando una pinella";
            else {
                // An empty pile means a new meld, checked with validateInitialMeld; a non-empty
                // pile is checked with validateLayOn. Either validator returns null when the cards
                // are acceptable and an error text otherwise, which is shown and stops the meld
                // with nothing moved.
                boolean nuovaCalata = pila.getChildCount() == 0;

                if(!nuovaCalata){
                    Logger.log("Seconda calata su :"+(pila.runSuit == null ? "" : pila.runSuit)+" "+(pila.trisValue != null ? pila.trisValue : ""));
                    errore = MeldRules.validateLayOn(carteDaCalare, pila, false);
                    if (errore != null) {
                        Logger.showSnackbar(f, errore);
                        return;
                    }
                }

                if(nuovaCalata){
                    errore = MeldRules.validateInitialMeld(carteDaCalare, pila);
                    if (errore != null) {
                        Logger.showSnackbar(f, errore);
                        return;
                    }
                }

                ArrayList<CardMoveAnimator> animazioni = new ArrayList<>();

                // For each card the animator is built and the rotation read while the card still
                // sits in its old parent, because both depend on its current position and
                // rotazioneCarta returns 0 once the parent is gone. Cards already pinned to a meld
                // pile get no animation.
                for (CardImageView c : carteDaCalare) {
                    CardMoveAnimator animazione = null;
                    if (!c.pinned) {
                        animazione = new CardMoveAnimator(mioFrame, c);
                        animazione.setRotation(rotazioneCarta(c));
                    }

                    // A View can have only one parent, so the card is detached before
                    // aggiungiAllaPilaVerticale adds it to the pile.
                    if (c.getParent() != null)
                        ((ViewGroup) c.getParent()).removeView(c);

                    if (animazione != null)
                        c.setVisibility(View.INVISIBLE);

                    aggiungiAllaPilaVerticale(pila, cartePila, c);

                    if (animazione != null) {
                        animazione.setScale(pila.getWidth(), 0);
                        animazioni.add(animazione);
                    }
                }

                // Tris piles get their pinella moved to the bottom before the cards are laid out
                // again.
                if (pila.hasTrisValue())
                    pila.movePinellaToBottom();

                pila.layoutCards();

                // Laying on the last, empty pile uses it up, so a new empty pile is appended, its
                // width copied from the first pile so that zoom changes carry over.
                if (pila == verticaliAvversari.get(verticaliAvversari.size() - 1))
                    aggiungiPilaAvversaria(true);

                // Animations run with a step of 80; the boolean passed is true while the activity
                // is paused or animations are turned off.
                CardMoveAnimator.startAnimations(mioFrame, animazioni, 80, inPausa || !VG.getInstance().animationsOn);

                // A hand emptied by a meld counts as taking the pozzetto or closing while play
                // goes on, hence alVolo true.
                if (cartePila.size() == 0)
                    gestisciPozzetto(true);

                return;
            }
        } else errore = "Errore " + VG.getInstance().game.kind;

        Logger.showSnackbar(f, errore);
    }

    /**
     * Lays the selected cards of me or my partner onto one of my team's piles, then sends the meld
     * on: a client reports it to the server through networkHandler, the server broadcasts it
     * through connection. Replayed melds (null view) skip both sends, so a move is never echoed
     * back.
     */
    private void calaSuPilaMia(View f, PilaVerticale pila) {
        String errore = null;
        ArrayList<CardImageView> cartePila = null;
        boolean fuoriTurno = false;

        // Only local taps in a networked game are blocked out of turn; turn 1 is my own meld
        // phase. The error is then shown on mioFrame.
        if (f != null && tipoTorneo != 0 && VG.getInstance().game.kind.getTurn() != 1)
            fuoriTurno = true;

        if (fuoriTurno) {
            f = mioFrame;
            errore = "Non tocca a me scendere " + VG.getInstance().game.kind.toString();
        } else {
            int turno = VG.getInstance().game.kind.getTurn();
            // 1 is my meld phase and 5 my partner's; the partner's is reached locally in
            // single-device play or through replayed messages.
            if (turno == 1 || turno == 5) {
                if (f != null)
                    pila = (PilaVerticale) f;
                cartePila = getCarteDelGiocatore();
                ArrayList<CardImageView> carteDaCalare = filtraSelezionate(cartePila);

                // Same closing rules as for the opponents, keyed on game.potTakenByMe.
                if (carteDaCalare.size() == 0)
                    errore = "Seleziona le carte da scendere";
                else if (MeldRules.hasAddedDirtyCard(carteDaCalare, cartePila))
                    errore = "Non posso rimanere in mano con la carta appena pescata";
                else if (carteDaCalare.size() == cartePila.size() - 1 && VG.getInstance().game.potTakenByMe &&
                        !haBraritec(verticaliMie) && !MeldRules.isPotentialBraritecClosing(carteDaCalare, pila))
                    errore = "Per chiudere almeno un Braritec";
                else if (carteDaCalare.size() == cartePila.size() && VG.getInstance().game.potTakenByMe)
                    errore = "Devo scartare per chiudere";
                else if (MeldRules.hasAddedMarkedCard(carteDaCalare, cartePila) && VG.getInstance().game.potTakenByMe)
                    errore = "Non posso chiudere scartando una pinella";
                else {
                    boolean nuovaCalata = pila.getChildCount() == 0;

                    if (!nuovaCalata) {
                        errore = MeldRules.validateLayOn(carteDaCalare, pila, false);
                        if (errore != null) {
                            Logger.showSnackbar(f, errore);
                            return;
                        }
                    }

                    if (nuovaCalata) {
                        errore = MeldRules.validateInitialMeld(carteDaCalare, pila);
                        if (errore != null) {
                            Logger.showSnackbar(f, errore);
                            return;
                        }
                    }

                    ArrayList<CardMoveAnimator> animazioni = new ArrayList<>();

                    for (CardImageView c : carteDaCalare) {
                        CardMoveAnimator animazione = null;
                        if (!c.pinned) {
                            animazione = new CardMoveAnimator(mioFrame, c);
                            animazione.setRotation(rotazioneCarta(c));
                        }

                        if (c.getParent() != null) {
                            ((ViewGroup) c.getParent()).removeView(c);
                        }

                        if (animazione != null)
                            c.setVisibility(View.INVISIBLE);

                        aggiungiAllaPilaVerticale(pila, cartePila, c);

                        if (animazione != null) {
                            animazione.setScale(pila.getWidth(), 0);
                            animazioni.add(animazione);
                        }
                    }

                    if (pila.hasTrisValue())
                        pila.movePinellaToBottom();

                    pila.layoutCards();

                    if (pila == verticaliMie.get(verticaliMie.size() - 1))
                        aggiungiPilaMia(true);

                    CardMoveAnimator.startAnimations(mioFrame, animazioni, 80, inPausa || !VG.getInstance().animationsOn);

                    if (cartePila.size() == 0)
                        gestisciPozzetto(true);

                    // Message type 5 carries the card codes in tempCards and the pile's index (its
                    // tag) in roundNumber. The receiver decides from the sender's seat whether the
                    // pile index refers to its own piles or the opponents'.
                    if (f != null && VG.getInstance().networkHandler != null) {
                        Logger.log("Calata su fila mia " + carteDaCalare.size() + "carte, pila: " + (Integer) pila.getTag() + " al server ");
                        GameMessage message = new GameMessage(5, VG.getInstance().game.seat);
                        message.tempCards = CardImageView.toCodes(carteDaCalare);
                        message.roundNumber = (Integer) pila.getTag();
                        message.version = VG.getInstance().game.seat;
                        VG.getInstance().networkHandler.sendMessage(message);
                    }

                    // On the server the same message goes to every client. Each block runs only if
                    // its network object is set, so a device sends through whichever of the two it
                    // holds.
                    if (f != null && VG.getInstance().connection != null) {
                        Logger.log("Calata su fila mia " + carteDaCalare.size() + "carte, pila: " + (Integer) pila.getTag() + "mando a tutti i client");
                        for (CardImageView c : carteDaCalare)
                            Logger.log(c.toString());

                        GameMessage message = new GameMessage(5, VG.getInstance().game.seat);
                        message.tempCards = CardImageView.toCodes(carteDaCalare);
                        message.roundNumber = (Integer) pila.getTag();
                        message.version = VG.getInstance().game.seat;
                        VG.getInstance().connection.broadcast(message);
                    }


                    return;
                }
            } else errore = "Errore " + VG.getInstance().game.kind;
        }

        Logger.showSnackbar(f, errore);
    }

    /**
     * Runs only at four players, when a discard is made during the partner's turn and the first
     * card of my hand is marked daPozzetto and faceUp. Every card in my hand is then flipped and
     * its daPozzetto mark cleared; in any other case the hand is left as it is.
     */
    private void giraPozzetto() {
        if (VG.getInstance().game.players == 2) return;
        ArrayList<CardImageView> poz = null;
        if (VG.getInstance().game.kind.isCompagnoTurn() && VG.getInstance().player1Hand.size() > 0 && VG.getInstance().player1Hand.get(0).daPozzetto
                && VG.getInstance().player1Hand.get(0).faceUp) {
            Logger.log("Devo giare il pozzetto");
            poz = VG.getInstance().player1Hand;
        } else Logger.log("non devo girare il pozzetto");
        if (poz != null)
            for (CardImageView c : poz) {
                c.daPozzetto = false;
                c.flip();
            }
    }

    /**
     * Puts a card on the discard pile with faceUp false, unselected, unpinned and unrotated, and
     * removes it from mano when a list is given. Its height follows the pile (MATCH_PARENT).
     */
    public void scartaCarta(ArrayList<CardImageView> mano, CardImageView c) {
        c.selected = false;
        c.pinned = false;
        if (c.faceUp)
            c.flip();
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        c.setLayoutParams(p);
        c.setRotation(0);
        pilaScarti.addView(c);
        if (mano != null)
            mano.remove(c);
    }

    /**
     * Rotation a card starts from when it leaves a hand: 90 from the right hand, -90 from the
     * left, 180 from the partner's, and 0 from my hand, any other parent or no parent.
     * rotazionePila gives the arrival rotation, with the left and right signs the other way round.
     */
    private int rotazioneCarta(CardImageView c) {
        ViewGroup parent = (ViewGroup) c.getParent();

        if (parent == null)
            return 0;
        if (parent instanceof PilaDestra)
            return 90;
        if (parent instanceof PilaSinistra)
            return -90;
        if (parent instanceof PilaCompagno)
            return 180;

        return 0;
    }

    /**
     * Puts a card on a meld pile full width, unselected and unrotated, with faceUp false, and
     * removes it from the hand when one is given. The pinned mark is what the meld methods use to
     * skip animating cards already on a meld pile.
     */
    public void aggiungiAllaPilaVerticale(PilaVerticale pila, ArrayList<CardImageView> mano, CardImageView c) {
        c.selected = false;
        c.pinned = true;
        if (c.faceUp)
            c.flip();
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        c.setLayoutParams(p);
        c.setRotation(0);
        pila.addView(c);
        if (mano != null)
            mano.remove(c);
    }

    /**
     * A null argument clears the log; otherwise the text is appended, on a new line when the log
     * already holds text, and also written to the logger.
     */
    public void scriviInfo(String s) {
        if (s == null)
            textInfo.setText("");
        else if (textInfo.getLineCount() > 0)
            textInfo.append("\n" + s);
        else
            textInfo.append(textInfo.length() > 0 ? "\n" + s : s);

        if (s != null)
            Logger.log("BTLog - " + s);
        final ScrollView sc = (ScrollView) textInfo.getParent();

        // The scroll is posted so it runs after the appended text has been laid out; scrolling
        // right away would stop at the old bottom.
        sc.post(new Runnable() {
            @Override
            public void run() {
                sc.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * Client start for a server reached over the internet, used when the activity opens with
     * invite data. It locks the client controls, turns the chosen seat radio into posizione, then
     * creates and connects a TcpClient; the result comes back to gestoreMessaggi as a what 1
     * message.
     */
    public void connettiAServerInternet(final String ip, final int port) {
        buttonStartClient.setEnabled(false);
        Logger.setRadioEnabled(radioCompagno, false);
        Logger.setGroupEnabled(radio_connessioneClient, false);
        radio_connessioneClient.clearCheck();
        scriviInfo("Selezionato server " + ip + ":" + port);
        scriviInfo("Tentatvo connessione in corso... attendere.");

        // posizioni: 0 compagno, 1 destra, 2 sinistra
        if (radioCompagno.isChecked())
            posizione = 0;
        if (radioSinistra.isChecked())
            posizione = 2;
        if (radioDestra.isChecked())
            posizione = 1;

        // Inside the Runnable this would mean the Runnable itself, so the activity is captured in
        // self for the client's constructor.
        final TorneoActivity self = this;
        textInfo.post(new Runnable() {
            @Override
            public void run() {
                VG.getInstance().networkHandler = new TcpClient(self, gestoreMessaggi, posizione, VG.getInstance().playerName,
                        ip, port);
                VG.getInstance().networkHandler.connect();
            }
        });
    }

    /**
     * Returns a new list of the selected cards in hand order, empty when none is selected; the
     * given list is left unchanged.
     */
    private ArrayList<CardImageView> filtraSelezionate(ArrayList<CardImageView> carte) {
        ArrayList<CardImageView> r = new ArrayList<>();
        for (CardImageView c : carte)
            if (c.selected)
                r.add(c);
        return r;
    }

    // richiamato per nome da CallbackInvoker
    public void fineAnimazioneOrdinamento() {
        findViewById(R.id.ordinaPerSeme).setEnabled(true);
        findViewById(R.id.ordinaPerNumero).setEnabled(true);
        miaPila.setOnTouchListener(new FlingTouchListener(this) {
            @Override
            public void onSwipeRight() {
                ordinaPila(false);
            }

            @Override
            public void onSwipeLeft() {
                ordinaPila(true);
            }
        });
    }

    /**
     * true sorts by value alone. false sorts by suit first and value second. An empty hand
     * returns before anything is disabled, so no callback is needed to restore the controls.
     */
    public void ordinaPila(boolean perNumero) {
        // The animators are built before the views are removed, so each one captures where its
        // card started.
        if (miaPila.getChildCount() <= 0)
            return;
        miaPila.setOnTouchListener(null);
        findViewById(R.id.ordinaPerSeme).setEnabled(false);
        findViewById(R.id.ordinaPerNumero).setEnabled(false);
        ArrayList<CardMoveAnimator> anim = new ArrayList<>();
        ArrayList<CardImageView> carte = miaPila.getCards();

        for (CardImageView c : carte)
            anim.add(new CardMoveAnimator(mioFrame, c));

        // Sorts ascending, returning a - b on the chosen key; the suit and value numbers are
        // small, so the subtraction cannot overflow.
        class SortDown implements Comparator<CardImageView> {
            private boolean num = false;

            public SortDown(boolean ordinaPerNumero) {
                num = ordinaPerNumero;
            }

            @Override
            public int compare(CardImageView c1, CardImageView c2) {
                int a, b;

                // Example: with false, a card of suit 2/value 5 and one of suit 1/value 9 sort
                // with the suit 1 card first. With true the value 5 card comes first.
                if ((num || c1.suit.getValue() == c2.suit.getValue())) {
                    a = c1.value.getValue();
                    b = c2.value.getValue();
                } else {
                    a = c1.suit.getValue();
                    b = c2.suit.getValue();
                }
                return a - b;
            }
        }

        Collections.sort(carte, new SortDown(perNumero));

        // Both the view and VG.player1Hand are refilled in the sorted order, so the hand list
        // keeps the order in which the cards are shown.
        miaPila.removeAllViews();

        VG.getInstance().player1Hand.clear();

        for (CardImageView c : carte) {
            VG.getInstance().player1Hand.add(c);
            c.setVisibility(View.INVISIBLE);
            miaPila.addView(c);
        }

        // The controls disabled above come back only through this callback, which calls
        // fineAnimazioneOrdinamento by name, so renaming that method would leave sorting and
        // swiping off.
        CardMoveAnimator.postAnimations(mioFrame, anim, 0, inPausa || !VG.getInstance().animationsOn, new CallbackInvoker(this, "fineAnimazioneOrdinamento"));
    }


    @OnClick({R.id.buttonMischiaLeCarteTest, R.id.buttonMischiaLeCarteServer})
    public void mischiaLeCarteServerETest(View view) {
        view.setEnabled(false);
        int quantiGiocatori = 4;

        if (tipoTorneo == 0) {
            if (((RadioButton) findViewById(R.id.radio_quattroGiocatoriTest)).isChecked())
                quantiGiocatori = 4;
            else quantiGiocatori = 2;

            Logger.setRadioEnabled((RadioButton) findViewById(R.id.radio_quattroGiocatoriTest), false);
            Logger.setRadioEnabled((RadioButton) findViewById(R.id.radio_iniziaCompanoTest), false);
            Logger.setRadioEnabled((RadioButton) findViewById(R.id.radio_mazzoMischiatoTest), false);
        }

        // On the server the player count comes from the open connection instead of a radio button.
        if (tipoTorneo == 1) {
            carteCoperte = ((RadioButton) findViewById(R.id.radio_CarteCoperteServer)).isChecked();

            quantiGiocatori = VG.getInstance().connection.numPlayers;

            Logger.setRadioEnabled((RadioButton) findViewById(R.id.radio_iniziaCompano), false);
        }

        // Fresh game. game.seat 3 marks this device as the server seat. Starting turn: 0 me, 2
        // left, 4 partner, 6 right. With two players only me or left can start.
        VG.getInstance().game = new CardSpec(quantiGiocatori);
        VG.getInstance().game.seat = 3;
        VG.getInstance().game.name = VG.getInstance().playerName;
        VG.getInstance().game.kind.setTurn(0);
        // Both the single-device and the server radio buttons are read, because this method serves
        // both setup layouts. With four players the checks run in turn, so a later match replaces
        // an earlier one.
        if (quantiGiocatori == 2) {
            if (((RadioButton) findViewById(R.id.radio_iniziaSxTest)).isChecked() || ((RadioButton) findViewById(R.id.radio_iniziaSx)).isChecked())
                VG.getInstance().game.kind.setTurn(2);
            else
                VG.getInstance().game.kind.setTurn(0);
        }
        if (quantiGiocatori == 4) {
            if (((RadioButton) findViewById(R.id.radio_iniziaServerTest)).isChecked() || ((RadioButton) findViewById(R.id.radio_iniziaServer)).isChecked())
                VG.getInstance().game.kind.setTurn(0);
            if (((RadioButton) findViewById(R.id.radio_iniziaCompanoTest)).isChecked() || ((RadioButton) findViewById(R.id.radio_iniziaCompano)).isChecked())
                VG.getInstance().game.kind.setTurn(4);
            if (((RadioButton) findViewById(R.id.radio_iniziaDxTest)).isChecked() || ((RadioButton) findViewById(R.id.radio_iniziaDx)).isChecked())
                VG.getInstance().game.kind.setTurn(6);
            if (((RadioButton) findViewById(R.id.radio_iniziaSxTest)).isChecked() || ((RadioButton) findViewById(R.id.radio_iniziaSx)).isChecked())
                VG.getInstance().game.kind.setTurn(2);
        }

        VG.getInstance().shuffleAndDeal(this, this, ((RadioButton) findViewById(R.id.radio_mazzoMischiatoTest)).isChecked());

        // The first card of the working deck goes in first, at the bottom of the deck view (child
        // 0). It is the card distribuisciCarte sends to the discard pile once all hands are dealt.
        CardImageView c = VG.getInstance().workingDeck.get(0);
        c.setVisibility(View.INVISIBLE);

        mazzetto.addView(c);
        VG.getInstance().workingDeck.remove(c);

        // Eleven rounds, i from 10 down to 0, stack my card, then right, partner and left,
        // skipping hands that are null. Only the resulting order matters: the hands are cleared
        // next and rebuilt by the deal, which always takes the top (last) child. With four players
        // that is 1 + 44 views; with two, 1 + 22.
        for (int i = 10; i >= 0; i--) {
            c = VG.getInstance().player1Hand.get(i);
            if (carteCoperte) c.flip();
            mazzetto.addView(c);
            if (VG.getInstance().player4Hand != null) {
                c = VG.getInstance().player4Hand.get(i);
                if (carteCoperte) c.flip();
                mazzetto.addView(c);
            }
            if (VG.getInstance().player2Hand != null) {
                c = VG.getInstance().player2Hand.get(i);
                if (carteCoperte) c.flip();
                mazzetto.addView(c);
            }
            c = VG.getInstance().player3Hand.get(i);
            if (carteCoperte) c.flip();
            mazzetto.addView(c);
        }

        // The same card objects now exist only as children of the deck view until the deal puts
        // them back into the hands.
        VG.getInstance().player1Hand.clear();
        if (VG.getInstance().player4Hand != null) VG.getInstance().player4Hand.clear();
        if (VG.getInstance().player2Hand != null) VG.getInstance().player2Hand.clear();
        VG.getInstance().player3Hand.clear();
        scriviInfo("Tutto ok! Ora dai le carte...." + VG.getInstance().game.kind);

        if (tipoTorneo == 0)
            findViewById(R.id.buttonDaiLeCarteTest).setEnabled(true);
        if (tipoTorneo == 1)
            findViewById(R.id.buttonDaiLeCarteServer).setEnabled(true);
    }

    /**
     * Client side of the initial deal. game.seat becomes my seat (posizione) and the stacking
     * repeats mischiaLeCarteServerETest step for step.
     */
    public void ricostruisciTavolo(int quantiGiocatori, int turno, boolean carteCoperte, ArrayList<Integer> carteMazzetto) {
        // The client's version of the shuffle step: player count, starting turn in the server's
        // numbering, and my seat from posizione (0 partner, 1 right, 2 left). convertiTurnoServer
        // translates the turn later, inside distribuisciCarte.
        VG.getInstance().game = new CardSpec(quantiGiocatori);
        VG.getInstance().game.kind.setTurn(turno);
        VG.getInstance().game.seat = posizione;

        this.carteCoperte = carteCoperte;

        VG.getInstance().prepareDeck(this, this);

        VG.getInstance().workingDeck.clear();

        // The server's shuffled order replaces the local working deck, so the pozzetti and hands
        // below are dealt from the same sequence as on the server.
        VG.getInstance().workingDeck = CardImageView.selectByCodes(VG.getInstance().fullDeck, carteMazzetto);

        VG.getInstance().dealPozzetti(this, this, true);
        VG.getInstance().dealHands(this, this, true);

        CardImageView c = VG.getInstance().workingDeck.get(0);
        c.setVisibility(View.INVISIBLE);

        mazzetto.addView(c);
        VG.getInstance().workingDeck.remove(c);

        for (int i = 10; i >= 0; i--) {
            c = VG.getInstance().player1Hand.get(i);
            if (carteCoperte) c.flip();
            mazzetto.addView(c);
            if (VG.getInstance().player4Hand != null) {
                c = VG.getInstance().player4Hand.get(i);
                if (carteCoperte) c.flip();
                mazzetto.addView(c);
            }
            if (VG.getInstance().player2Hand != null) {
                c = VG.getInstance().player2Hand.get(i);
                if (carteCoperte) c.flip();
                mazzetto.addView(c);
            }
            c = VG.getInstance().player3Hand.get(i);
            if (carteCoperte) c.flip();
            mazzetto.addView(c);
        }

        VG.getInstance().player1Hand.clear();
        if (VG.getInstance().player4Hand != null) VG.getInstance().player4Hand.clear();
        if (VG.getInstance().player2Hand != null) VG.getInstance().player2Hand.clear();
        VG.getInstance().player3Hand.clear();
        scriviInfo("Tutto ok ! Ora dai le carte....");

        // The deal is posted so it runs after the views added above are in place; with a null view
        // daiLeCarte does not resend the deck, because this device is not the server.
        mazzetto.post(new Runnable() {
            @Override
            public void run() {
                daiLeCarte(null);
            }
        });
    }

    /**
     * Time taken by the current turn. avanzaTurno restarts it at each draw phase, and
     * sistemaDopoAnimazioneFinale starts it after the deal.
     */
    @BindView(R.id.textChronoPlayer)
    Chronometer textChronoPlayer = null;


    /**
     * Deals the top card of the deck view to the right hand, doing nothing at a two-player table.
     * The back image is chosen from the card's deck colour; the animation ends rotated 270 to
     * match that seat.
     */
    private void distribuisciADestra(ArrayList<CardMoveAnimator> anim) {
        if(VG.getInstance().player4Hand == null)return;

        CardImageView c = (CardImageView) mazzetto.getChildAt(mazzetto.getChildCount() - 1);
        CardMoveAnimator animazione = new CardMoveAnimator(mioFrame, c);

        animazione.setImageResource(c.deck.getColor() == 500 ? R.drawable.carta_dietroblu : R.drawable.carta_dietrorosso);

        mazzetto.removeView(c);
        c.setVisibility(View.INVISIBLE);
        aggiungiAllaPilaDestra(c, false);
        animazione.setScale(0, c.getAltezza());
        animazione.setRotation(270);

        anim.add(animazione);
    }

    /**
     * Same as distribuisciADestra for the left hand, which exists at every table size, so there is
     * no null check; rotation 90.
     */
    private void distribuisciASinistra(ArrayList<CardMoveAnimator> anim) {
        CardImageView c = (CardImageView) mazzetto.getChildAt(mazzetto.getChildCount() - 1);
        CardMoveAnimator animazione = new CardMoveAnimator(mioFrame, c);

        animazione.setImageResource(c.deck.getColor() == 500 ? R.drawable.carta_dietroblu : R.drawable.carta_dietrorosso);

        mazzetto.removeView(c);
        c.setVisibility(View.INVISIBLE);
        aggiungiAllaPilaSinistra(c, false);
        animazione.setRotation(90);
        animazione.setScale(0, c.getAltezza());

        anim.add(animazione);
    }

    /**
     * Same for the partner, skipped at two players; rotation 180.
     */
    private void distribuisciAlCompagno(ArrayList<CardMoveAnimator> anim) {
        if(VG.getInstance().player2Hand == null)return;

        CardImageView c = (CardImageView) mazzetto.getChildAt(mazzetto.getChildCount() - 1);
        CardMoveAnimator animazione = new CardMoveAnimator(mioFrame, c);

        animazione.setImageResource(c.deck.getColor() == 500 ? R.drawable.carta_dietroblu : R.drawable.carta_dietrorosso);

        mazzetto.removeView(c);
        c.setVisibility(View.INVISIBLE);
        aggiungiAllaPilaCompagno(c, false);
        animazione.setScale(0, c.getAltezza());
        animazione.setRotation(180);

        anim.add(animazione);
    }

    /**
     * Same for my own hand, with no rotation.
     */
    private void distribuisciAMia(ArrayList<CardMoveAnimator> anim) {
        CardImageView c = (CardImageView) mazzetto.getChildAt(mazzetto.getChildCount() - 1);
        CardMoveAnimator animazione = new CardMoveAnimator(mioFrame, c);

        animazione.setImageResource(c.deck.getColor() == 500 ? R.drawable.carta_dietroblu : R.drawable.carta_dietrorosso);

        mazzetto.removeView(c);
        c.setVisibility(View.INVISIBLE);
        aggiungiAllaPilaMia(c, false);
        animazione.setScale(0, c.getAltezza());

        anim.add(animazione);
    }

    /**
     * Deals 11 rounds starting from the seat whose turn opens the hand and going on in the order
     * me, left, partner, right. Turn 0 starts with me, 2 with left, 4 with partner and 6 with
     * right; any other value deals nothing. At four players 44 cards leave the deck view, leaving
     * only its bottom card.
     */
    private void distribuisciCarte() {
        ArrayList<CardMoveAnimator> anim = new ArrayList<>();
        CardMoveAnimator animazione;

        adattaLayout();

        // On a client the turn is still in the server's numbering at this point; it must be
        // translated before it selects the deal order.
        convertiTurnoServer();

        int turno = VG.getInstance().game.kind.getTurn();
        if (turno == 0) {
            for (int i = 0; i <11; i++) {
                distribuisciAMia(anim);
                distribuisciASinistra(anim);
                distribuisciAlCompagno(anim);
                distribuisciADestra(anim);
            }
        }

        if (VG.getInstance().game.kind.getTurn() == 2) {
            for (int i = 0; i <11; i++) {
                distribuisciASinistra(anim);
                distribuisciAlCompagno(anim);
                distribuisciADestra(anim);
                distribuisciAMia(anim);
            }
        }

        if (VG.getInstance().game.kind.getTurn() == 6) {
            for (int i = 0; i <11; i++) {
                distribuisciADestra(anim);
                distribuisciAMia(anim);
                distribuisciASinistra(anim);
                distribuisciAlCompagno(anim);
            }
        }

        if (VG.getInstance().game.kind.getTurn() == 4) {
            for (int i = 0; i <11; i++) {
                distribuisciAlCompagno(anim);
                distribuisciADestra(anim);
                distribuisciAMia(anim);
                distribuisciASinistra(anim);
            }
        }

        // That remaining bottom card is the one placed first by the shuffle step, and it becomes
        // the first discard.
        CardImageView c = (CardImageView) mazzetto.getChildAt(0);

        animazione = new CardMoveAnimator(mioFrame, c);

        animazione.setImageResource(c.deck.getColor() == 500 ? R.drawable.carta_dietroblu : R.drawable.carta_dietrorosso);

        mazzetto.removeView(c);
        c.setVisibility(View.INVISIBLE);
        animazione.setRotation(720);
        scartaCarta(null, c);
        anim.add(animazione);

        mioFrame.requestLayout();

        // Every deal move is queued with a step of 120. The boolean also skips the animation when
        // the initial animation is turned off, and sistemaDopoAnimazioneFinale runs by name at the
        // end.
        CardMoveAnimator.postAnimations(mioFrame, anim, 120, inPausa || !VG.getInstance().animationsOn  || !VG.getInstance().initialAnimationOn, new CallbackInvoker(this, "sistemaDopoAnimazioneFinale"));

        // riempiMazzetto shows the next card of the working deck as the top of the draw pile, and
        // mostraPozzetti lays out the pozzetto cards still hidden.
        riempiMazzetto();
        mostraPozzetti();

        ((TextView) findViewById(R.id.textViewAChiTocca)).setText(VG.getInstance().game.kind.toString());

        // overlapCards is posted so it runs once the hand has been measured.
        miaPila.post(new Runnable() {
            @Override
            public void run() {
                miaPila.overlapCards();
            }
        });
        if (VG.getInstance().player2Hand != null)
            compagnoPila.post(new Runnable() {
                @Override
                public void run() {
                    compagnoPila.overlapCards();
                }
            });

    }

    // richiamato per nome da CallbackInvoker
    public void sistemaDopoAnimazioneFinale() {
        layoutPozzetto.setVisibility(View.VISIBLE);

        aggiornaSfondi();
        aggiungiPilaMia(false);
        aggiungiPilaAvversaria(false);

        findViewById(R.id.ordinaPerNumero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ordinaPila(true);
            }
        });
        findViewById(R.id.ordinaPerSeme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ordinaPila(false);
            }
        });

        mostraNomiGiocatori(true);
        rimuoviFlagFinestra();
        textChronoPlayer.setBase(SystemClock.elapsedRealtime());
        textChronoPlayer.start();

        if (adView != null && findViewById(R.id.admobAds).getVisibility() != View.VISIBLE) {
            findViewById(R.id.admobAds).setVisibility(View.VISIBLE);
            findViewById(R.id.lineaPubblicita).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the first card of the working deck into the deck view, flips it and removes it from
     * the list. A null working deck leaves everything unchanged.
     */
    private void riempiMazzetto() {
        if (VG.getInstance().workingDeck == null)
            return;

        if (VG.getInstance().workingDeck.size() == 0)
            mazzetto.setVisibility(View.INVISIBLE);

        CardImageView c = VG.getInstance().workingDeck.get(0);
        c.flip();
        mazzetto.addView(c);
        // The count shown adds the cards still in the list to those in the view; for example, 60
        // left in the list and 1 in view shows 61.
        VG.getInstance().workingDeck.remove(0);
        ((TextView) findViewById(R.id.textViewNCarteMazzetto)).setText("" + (VG.getInstance().workingDeck.size() + mazzetto.getChildCount()));
    }

    // richiamato per nome da CallbackInvoker
    public void sistemadopopozzetto() {
        if (pilaPozzetto != null)
            for (int i = 0; i < pilaPozzetto.getChildCount(); i++) {
                CardImageView c = (CardImageView) pilaPozzetto.getChildAt(i);
                if (c.faceUp) c.flip();
            }
        rimuoviFlagFinestra();
    }

    @BindView(R.id.buttonStartServer)
    Button buttonStartServer;
    @BindView(R.id.buttonStopServer)
    Button buttonStopServer;
    @BindView(R.id.buttonMischiaLeCarteServer)
    Button buttonMischiaLeCarteServer;
    @BindView(R.id.buttonDaiLeCarteServer)
    Button buttonDaiLeCarteServer = null;
    /**
     * The option for uncovered cards: onCreate checks it when the saved VG.carteCoperte is false,
     * and the shuffle step sets carteCoperte from the other radio button.
     */
    @BindView(R.id.radio_CarteSCoperteServer)
    RadioButton radio_CarteSCoperteServer;
    @BindView(R.id.radio_quattroGiocatoriServer)
    RadioButton quattroGiocatoriServer;
    @BindView(R.id.radio_dueGiocatoriServer)
    RadioButton dueGiocatoriServer;

    @OnClick(R.id.buttonStopServer)
    void annullaBTServer(View f) {
        abilitaControlliServer(true);
        if (VG.getInstance().connection != null)
            VG.getInstance().connection.close();
        scriviInfo("Annullato server");
        buttonStopServer.setEnabled(false);
        buttonDaiLeCarteServer.setEnabled(false);
        buttonMischiaLeCarteServer.setEnabled(false);

        dxConnesso = false;
        compagnoConnesso = false;
        sxConnesso = false;
        findViewById(R.id.buttonInvitoSx).setVisibility(View.GONE);
        findViewById(R.id.buttonInvitoDx).setVisibility(View.GONE);
        findViewById(R.id.buttonInvitoCo).setVisibility(View.GONE);
    }

    @OnClick(R.id.buttonStopClient)
    void stopClient() {
        if (VG.getInstance().networkHandler != null)
            VG.getInstance().networkHandler.disconnect();
        VG.getInstance().networkHandler = null;

        buttonStartClient.setEnabled(true);
        buttonStopClient.setEnabled(false);
    }

    @OnClick({R.id.buttonChiudiTest, R.id.buttonChiudiClient, R.id.buttonChiudiServer})
    void chiudiTutto() {
        finish();
    }

    /**
     * Enables or disables the server setup controls together. The partner and right starter
     * options stay disabled whenever the two-player option is checked.
     */
    private void abilitaControlliServer(boolean abilita) {
        buttonStartServer.setEnabled(abilita);
        buttonDaiLeCarteServer.setEnabled(abilita);
        buttonMischiaLeCarteServer.setEnabled(abilita);

        Logger.setRadioEnabled(dueGiocatoriServer, abilita);
        Logger.setGroupEnabled(radio_groupChiInizia, abilita);
        Logger.setGroupEnabled(radio_connessioneServer, abilita);
        Logger.setRadioEnabled(radio_CarteSCoperteServer, abilita);

        findViewById(R.id.radio_iniziaCompano).setEnabled(!dueGiocatoriServer.isChecked() && abilita);
        findViewById(R.id.radio_iniziaDx).setEnabled(!dueGiocatoriServer.isChecked() && abilita);
    }

    @OnClick(R.id.buttonStartServer)
    void startBTServer(View f) {
        int quanti = 4;

        if (dueGiocatoriServer.isChecked()) quanti = 2;

        abilitaControlliServer(false);

        scriviInfo(null);

        if (VG.getInstance().connection != null)
            VG.getInstance().connection.close();
        scriviInfo("Tentativo creazione server...");

        // tuttiConnessi checks only the left seat for two players, so the second player has to sit
        // on the left.
        if (quanti == 2)
            scriviInfo("Si \u00e8 scelto la modalit\u00e0 '2 Giocatori', il secondo giocatore deve OBBLIGATORIAMENTE posizionarsi a 'Sinistra'");

        if (((RadioButton) findViewById(R.id.radio_connessioneServer_Bt)).isChecked())
            VG.getInstance().connection = new BluetoothDeviceServer(this, gestoreMessaggi, quanti);

        if (((RadioButton) findViewById(R.id.radio_connessioneServer_Wifi)).isChecked())
            VG.getInstance().connection = new NsdServerManager(this, gestoreMessaggi, quanti);

        if (((RadioButton) findViewById(R.id.radio_connessioneServer_p2p)).isChecked())
            VG.getInstance().connection = new WifiP2pServer(this, gestoreMessaggi, quanti);

        if (((RadioButton) findViewById(R.id.radio_connessioneServer_Internet)).isChecked())
            VG.getInstance().connection = new PortMappingServer(this, gestoreMessaggi, quanti);

        VG.getInstance().connection.startListening();

        VG.getInstance().myScore = 0;
        VG.getInstance().opponentScore = 0;
    }

    @OnClick(R.id.buttonStartClient)
    void startBTClient(View f) {
        if (!radioCompagno.isChecked() && !radioDestra.isChecked() && !radioSinistra.isChecked()) {
            Logger.showToast(this, "Selezionare la posizione in cui giocare");
            return;
        }

        VG.getInstance().myScore = 0;
        VG.getInstance().opponentScore = 0;

        VG.getInstance().clientSeatRadioId = radio_groupDoveMiMetto.getCheckedRadioButtonId();
        VG.getInstance().clientConnectionRadioId = radio_connessioneClient.getCheckedRadioButtonId();

        scriviInfo("Cercare il server.....");

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        if (((RadioButton) findViewById(R.id.radio_connessioneClient_Bt)).isChecked()) {
            fragmentTransaction.add(new ScansionaFragmentBth(), "Scansione dispositivi Bth");
        }

        if (((RadioButton) findViewById(R.id.radio_connessioneClient_Wifi)).isChecked()) {
            ScansionaFragmentNsD dialogWifi = new ScansionaFragmentNsD();
            if (radioDestra.isChecked())
                dialogWifi.position = "Destra";
            if (radioSinistra.isChecked())
                dialogWifi.position = "Sinistra";
            if (radioCompagno.isChecked())
                dialogWifi.position = "Compagno";

            fragmentTransaction.add(dialogWifi, "Scansione dispositivo Wifi");
        }
        if (((RadioButton) findViewById(R.id.radio_connessioneClient_p2p)).isChecked()) {
            ScansionaFragmentWiFi dialogwifiP2p = new ScansionaFragmentWiFi();
            if (radioDestra.isChecked())
                dialogwifiP2p.position = "Destra";
            if (radioSinistra.isChecked())
                dialogwifiP2p.position = "Sinistra";
            if (radioCompagno.isChecked())
                dialogwifiP2p.position = "Compagno";
            fragmentTransaction.add(dialogwifiP2p, "Scansione disositivo WifiP2P");
        }

        fragmentTransaction.commit();

        scriviInfo(null);
    }

    // riusa la connessione client ancora aperta
    private void riconnettiClient() {
        scriviInfo(null);

        if (!VG.getInstance().networkHandler.isConnected()) {
            scriviInfo("Il server non \u00e8 piu connesso, ritentare");
            VG.getInstance().networkHandler.disconnect();
            VG.getInstance().networkHandler = null;
            return;
        }

        buttonStartClient.setEnabled(false);
        Logger.setRadioEnabled(radioCompagno, false);
        Logger.setGroupEnabled(radio_connessioneClient, false);
        scriviInfo("Tentativo connessione in corso... attendere.");
        VG.getInstance().networkHandler.setHandler(gestoreMessaggi);
        VG.getInstance().networkHandler.sendSpecialCommand();

        if (radioCompagno.isChecked())
            posizione = 0;
        if (radioSinistra.isChecked())
            posizione = 2;
        if (radioDestra.isChecked())
            posizione = 1;


        textInfo.post(new Runnable() {
            @Override
            public void run() {
                // A what 1 message with arg2 1 takes the success path of gestoreMessaggi, which
                // never reads obj, so null is enough.
                gestoreMessaggi.obtainMessage(1, 0, 1, null).sendToTarget();
            }
        });
    }

    /**
     * Main-thread Handler that every network object is given. Received data comes as bytes in obj
     * with the length in arg1; what 5 instead has the seat in arg1 and the length in arg2. Seats
     * are 0 partner, 1 right and 2 left, as seen from the server.
     */
    @SuppressLint("HandlerLeak")
    private final Handler gestoreMessaggi = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String s;
            GameMessage message;
            switch (msg.what) {
                case 1: // esito della connessione del client
                    // arg2 1 means connected; any other value carries the error text.
                    if (msg.arg2 == 1) {
                        scriviInfo("Connesso, attesa comandi dal server!");
                        buttonStopClient.setEnabled(true);
                    } else {
                        String err = new String((byte[]) msg.obj, 0, msg.arg1);
                        scriviInfo(" " + err);
                        FirebaseCrashlytics.getInstance().setCustomKey("Client ERR:", err);
                        // When the client is a TcpClient the start controls are not turned back
                        // on; in every case the client is dropped from VG.
                        if (VG.getInstance().networkHandler == null || !(VG.getInstance().networkHandler instanceof TcpClient)) {
                            buttonStartClient.setEnabled(true);
                            buttonStopClient.setEnabled(false);
                            Logger.setRadioEnabled(radioCompagno, true);
                        }
                        VG.getInstance().networkHandler = null;
                    }
                    break;
                case 2: // stato del server
                    s = new String((byte[]) msg.obj, 0, msg.arg1);
                    // arg2 0 means the server is listening and 1 that it failed; the failure
                    // closes the connection and unlocks setup, with shuffle and deal kept off.
                    if (msg.arg2 == 0) {
                        FirebaseCrashlytics.getInstance().setCustomKey("Server OK", s);
                        scriviInfo("Server Pronto: " + s);
                        scriviInfo("In attesa di connessione dai client...");

                        if (VG.getInstance().connection instanceof PortMappingServer) {
                            scriviInfo("Inviare gli inviti con WhatsApp");
                            findViewById(R.id.buttonInvitoSx).setVisibility(View.VISIBLE);
                            findViewById(R.id.buttonInvitoSx).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    inviaInvitoSinistra((PortMappingServer) VG.getInstance().connection);
                                }
                            });
                            // The left invite is always offered; the right and partner invites
                            // only when their port is above zero.
                            if (((PortMappingServer) VG.getInstance().connection).eastPort > 0) {
                                findViewById(R.id.buttonInvitoDx).setVisibility(View.VISIBLE);
                                findViewById(R.id.buttonInvitoDx).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        inviaInvitoDestra((PortMappingServer) VG.getInstance().connection);
                                    }
                                });
                            }
                            if (((PortMappingServer) VG.getInstance().connection).northPort > 0) {
                                findViewById(R.id.buttonInvitoCo).setVisibility(View.VISIBLE);
                                findViewById(R.id.buttonInvitoCo).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        inviaInvitoCompagno((PortMappingServer) VG.getInstance().connection);
                                    }
                                });
                            }
                        }

                        buttonStopServer.setEnabled(true);
                    }
                    if (msg.arg2 == 1) {
                        FirebaseCrashlytics.getInstance().setCustomKey("Server Err", s);
                        scriviInfo("ERRORE server: " + s);
                        VG.getInstance().connection.close();

                        abilitaControlliServer(true);

                        buttonDaiLeCarteServer.setEnabled(false);
                        buttonMischiaLeCarteServer.setEnabled(false);
                    }
                    break;
                case 3: // messaggio arrivato dal server
                    Logger.log(new String((byte[]) msg.obj, 0, msg.arg1));
                    // Messages from the server are replayed here without forwarding, because the
                    // server has already sent them to everyone else.
                    gestisciMessaggio(GameMessage.fromJson(new String((byte[]) msg.obj, 0, msg.arg1)));
                    break;
                case 4: // messaggio arrivato da un client
                    message = GameMessage.fromJson(new String((byte[]) msg.obj, 0, msg.arg1));

                    Logger.log("Arrivato da " + BluetoothIds.getPositionName(msg.arg2));

                    // The server applies a client's move first, then relays it to every other
                    // client, leaving out the sender in arg2. At two players there is no other
                    // client, so the method returns.
                    gestisciMessaggio(message);

                    if (VG.getInstance().game.players == 2) return;
                    VG.getInstance().connection.sendExcept(message, msg.arg2);

                    break;
                case 5: // connessione arrivata da un client
                    s = new String((byte[]) msg.obj, 0, msg.arg2);
                    scriviInfo("Arrivata connessione da " + BluetoothIds.getPositionName(msg.arg1) + " (" + s + ")");
                    // The name is stored by seat, so it ends up in nomiGiocatori in the server's
                    // order.
                    nomiGiocatori[msg.arg1] = s;
                    if (msg.arg1 == 0) compagnoConnesso = true;
                    if (msg.arg1 == 1) dxConnesso = true;
                    if (msg.arg1 == 2) sxConnesso = true;

                    // Before the deal, a connection can only complete the table and enable
                    // shuffling. Afterwards it is a rejoin, and the code below sends that seat the
                    // whole table.
                    if (!carteDistribuite) {
                        if (tuttiConnessi(VG.getInstance().connection.numPlayers)) {
                            scriviInfo("TUTTI connessi, puoi mischiare e poi dare le carte");
                            buttonMischiaLeCarteServer.setEnabled(true);
                        }

                        break;
                    }

                    // partita in corso: manda lo stato del tavolo a chi si è riconnesso
                    message = new GameMessage(6, msg.arg1);
                    message.version = VG.getInstance().game.kind.getTurn();
                    message.roundNumber = VG.getInstance().game.players;
                    message.carteCoperte = carteCoperte;
                    message.myScore = VG.getInstance().myScore;
                    message.opponentScore = VG.getInstance().opponentScore;
                    message.potLeft = CardImageView.toCodes(VG.getInstance().pozzetto1);
                    message.potRight = CardImageView.toCodes(VG.getInstance().pozzetto2);
                    message.potTakenByMe = VG.getInstance().game.potTakenByMe;
                    message.potTakenByOpponent = VG.getInstance().game.potTakenByOpponent;
                    message.serverDeck = CardImageView.toCodes(VG.getInstance().player1Hand);
                    message.leftDeck = CardImageView.toCodes(VG.getInstance().player3Hand);
                    message.rightDeck = CardImageView.toCodes(VG.getInstance().player4Hand);
                    message.partnerServerDeck = CardImageView.toCodes(VG.getInstance().player2Hand);
                    message.deckToDraw = CardImageView.toCodes(VG.getInstance().workingDeck);
                    // Child 0 of the deck view is the single face card placed there by
                    // riempiMazzetto.
                    message.smallDeck = ((CardImageView) mazzetto.getChildAt(0)).getCodice();
                    message.discardPile = CardImageView.toCodes(pilaScarti.getCards());

                    message.serverPiles = new ArrayList<>();

                    for (PilaVerticale p : verticaliMie) {
                        ArrayList<CardImageView> cards = p.getCards();
                        if (cards.size() > 0) {
                            ArrayList<Integer> c = CardImageView.toCodes(cards);
                            // The two add(0) calls leave the runSuit first and the
                            // trisValue second. For example, a three-card pile with neither
                            // is sent as [0, 0, c1, c2, c3]. Empty piles are not sent.
                            c.add(0, p.trisValue != null ? p.trisValue.getValue() : 0);
                            c.add(0, p.runSuit != null ? p.runSuit.getValue() : 0);

                            message.serverPiles.add(c);
                        }
                    }

                    message.otherPiles = new ArrayList<>();
                    for (PilaVerticale p : verticaliAvversari) {
                        ArrayList<CardImageView> cards = p.getCards();
                        if (cards.size() > 0) {
                            ArrayList<Integer> c = CardImageView.toCodes(cards);
                            c.add(0, p.trisValue != null ? p.trisValue.getValue() : 0);
                            c.add(0, p.runSuit != null ? p.runSuit.getValue() : 0);

                            message.otherPiles.add(c);
                        }
                    }

                    message.partnerConnected = compagnoConnesso;
                    message.rightConnected = dxConnesso;
                    message.leftConnected = sxConnesso;


                    message.partnerName = nomiGiocatori[0];
                    message.rightName = nomiGiocatori[1];
                    message.leftName = nomiGiocatori[2];
                    message.serverName = nomiGiocatori[3];

                    VG.getInstance().connection.sendMessageTo(message, msg.arg1);
                    Logger.log("Riconnesso " + BluetoothIds.getPositionName(msg.arg1) + ", mandate info torneo...");

                    // Backgrounds are refreshed because aggiornaSfondi also re-enables the piles
                    // once every seat is connected.
                    aggiornaSfondi();

                    // Message type 9 tells the other clients that this seat is back.
                    message = new GameMessage(9, msg.arg1);
                    VG.getInstance().connection.sendExcept(message, msg.arg1);

                    break;
                case 6: // un client si è disconnesso dal server
                    // The other clients hear of the loss (type 8) only once the hand has been
                    // dealt. The seat's flag is cleared, so aggiornaSfondi marks it and disables
                    // the piles. No warning is shown after the hand has ended.
                    s = BluetoothIds.getPositionName(msg.arg1);
                    scriviInfo("Disconnesso dal server " + s);
                    message = new GameMessage(8, msg.arg1);
                    if (carteDistribuite)
                        VG.getInstance().connection.sendExcept(message, msg.arg1);
                    if (msg.arg1 == 0) compagnoConnesso = false;
                    if (msg.arg1 == 1) dxConnesso = false;
                    if (msg.arg1 == 2) sxConnesso = false;
                    if (VG.getInstance().game != null)
                        aggiornaSfondi();
                    if (!terminato)
                        Logger.showToast(contesto, "Attenzione connession persa (" + nomiGiocatori[msg.arg1] + ")");
                    break;
                case 7: // il server si è disconnesso
                    // Losing the server ends this activity when the dialog is dismissed, unless
                    // the hand has already ended.
                    scriviInfo("Disconnesso SERVER");

                    if (!terminato)
                        Logger.showDialog(contesto, "Persa connessione con il server.", new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });
                    break;
                default:
                    break;
            }
        }
    };

    @OnClick({R.id.mazzetto})
    void clickSuMazzetto(View view) {
        ArrayList<CardMoveAnimator> animazioni = new ArrayList<>();

        if (view != null && tipoTorneo != 0 && VG.getInstance().game.kind.getTurn() != 0) {
            Logger.showSnackbar(mioFrame, "Non tocca a me pescare");
            return;
        }

        // Drawing is refused outside a draw phase, and nothing happens once the working deck is
        // empty.
        boolean puoPescare = VG.getInstance().game.kind.isDrawPhase();

        if (VG.getInstance().workingDeck.size() <= 0)
            return;

        if (puoPescare) {
            getCarteDelGiocatore();
            CardImageView c = (CardImageView) mazzetto.getChildAt(0);

            // The card is flipped when it is drawn into my own hand; the add methods then set the
            // face for the seat it lands in.
            if (VG.getInstance().game.kind.isMyTurn())
                c.flip();

            c.setOnClickListener(null);

            // The animator is created before the card is detached, so it starts from the deck's
            // position.
            CardMoveAnimator animazione = new CardMoveAnimator(mioFrame, c);

            ((ViewGroup) c.getParent()).removeView(c);
            // Refilling right away keeps a card on the deck view while the drawn one is moving.
            riempiMazzetto();
            c.setVisibility(View.INVISIBLE);
            // aggiungiAllaPila picks the hand by turn; rotazionePila then gives the arrival
            // rotation for that pile, for example 180 for the partner.
            int rotazione = rotazionePila(aggiungiAllaPila(c, false));
            int altezza = c.getAltezza();

            animazione.setRotation(rotazione);
            animazione.setScale(0, altezza);
            animazioni.add(animazione);

            if (view != null && VG.getInstance().networkHandler != null) {
                Logger.log("Mando a server la pescata del mazzetto....");
                GameMessage message;
                message = new GameMessage(2, VG.getInstance().game.seat);

                // version carries the drawn card's code; receivers only log it and take the top of
                // their own deck.
                message.version = c.getCodice();
                VG.getInstance().networkHandler.sendMessage(message);
            }

            if (view != null && VG.getInstance().connection != null) {
                Logger.log("Mando a tutti i client la pescata del mazzetto....");
                GameMessage message;
                message = new GameMessage(2, VG.getInstance().game.seat);

                message.version = c.getCodice();

                VG.getInstance().connection.broadcast(message);
            }
            avanzaTurno();

            CardMoveAnimator.startAnimations(mioFrame, animazioni, 80, inPausa || !VG.getInstance().animationsOn);

        } else
            Logger.showSnackbar(mioFrame, "Non devo pescare " + VG.getInstance().game.kind);
    }

    /**
     * Ends the hand. Both network objects lose their Handler, so no later message reaches this
     * activity, and terminato stops the disconnect warnings. Each team is then scored from its
     * piles, and the result is shown in FragmentPunteggio; its last argument is true in any
     * networked game.
     */
    private void terminaMano(boolean chiuditore, int bonus) {
        Logger.log("Chiusura: " + chiuditore + " " + bonus);

        if (VG.getInstance().connection != null) {
            VG.getInstance().connection.setHandler(null);
            VG.getInstance().connection.clearSpecialFlags();
        }
        if (VG.getInstance().networkHandler != null)
            VG.getInstance().networkHandler.setHandler(null);

        terminato = true;
        Punteggio myScore = calcolaPunteggio(verticaliMie);
        Punteggio oppScore = calcolaPunteggio(verticaliAvversari);

        // My team's score goes under my name (index 3) and the opponents' under the left player
        // (index 2); at four players the partner (0) and right (1) names are added.
        myScore.nome = nomiGiocatori[3];
        oppScore.nome = nomiGiocatori[2];

        if (VG.getInstance().game.players == 4) {
            myScore.nomeCompagno = nomiGiocatori[0];
            oppScore.nomeCompagno = nomiGiocatori[1];
        }

        // chiuditore true gives the closing bonus to my team, false to the opponents.
        if (chiuditore)
            myScore.bonusChiusura = bonus;
        else oppScore.bonusChiusura = bonus;

        // Points left in my team's hands (player1 + player2) are subtracted, plus 100 more if my
        // team never took its pozzetto. Example: 15 and 20 left with no pozzetto gives -(15 + 20)
        // - 100 = -135. The opponents use player4 + player3 and game.potTakenByOpponent.
        myScore.penalita = -(MeldRules.sumPoints(VG.getInstance().player1Hand) + MeldRules.sumPoints(VG.getInstance().player2Hand));
        oppScore.penalita = -(MeldRules.sumPoints(VG.getInstance().player4Hand) + MeldRules.sumPoints(VG.getInstance().player3Hand));
        if (!VG.getInstance().game.potTakenByMe)
            myScore.penalita -= 100;
        if (!VG.getInstance().game.potTakenByOpponent)
            oppScore.penalita -= 100;

        // Previous running totals. The results become the new myScore and opponentScore.
        myScore.punteggioPrecedente = VG.getInstance().myScore;
        oppScore.punteggioPrecedente = VG.getInstance().opponentScore;

        // calculate() combines the pile points, the card points, the penalty, the closing bonus
        // and the previous total into totale, which then becomes the stored running score.
        myScore.calculate();
        oppScore.calculate();

        VG.getInstance().myScore = myScore.totale;
        VG.getInstance().opponentScore = oppScore.totale;

        FragmentPunteggio f = new FragmentPunteggio();
        // Equal totals show a draw, otherwise the result depends on which team's total is higher.
        f.show(myScore, oppScore, myScore.totale == oppScore.totale ? "Hai PAREGGIATO" : myScore.totale > oppScore.totale ? "Hai VINTO" : "Hai Perso", tipoTorneo == 0 ? false : true);
        Logger.log("parte fragment.... ");
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(f, "Mostra Punteggio");
        transaction.commit();
    }

    @OnClick({R.id.pilaScarti})
    void clickSuPilaScarti(View view) {
        if (adView != null && findViewById(R.id.admobAds).getVisibility() != View.VISIBLE) {
            findViewById(R.id.admobAds).setVisibility(View.VISIBLE);
        }

        boolean fuoriTurno = false;
        boolean puoScartare = false;
        ArrayList<CardImageView> cartePila = null;
        ArrayList<CardImageView> carteSelezionate = null;
        ArrayList<CardMoveAnimator> animazioni = new ArrayList<>();

        // Networked taps are refused whenever the turn is not one of mine, whichever phase it is
        // in.
        if (view != null && tipoTorneo != 0 && VG.getInstance().game.kind.isMyTurn() == false)
            fuoriTurno = true;

        if (fuoriTurno) {
            Logger.showSnackbar(mioFrame, "Non tocca a me raccogliere gli scarti " + VG.getInstance().game.kind);
            return;
        }

        puoScartare = VG.getInstance().game.kind.isDiscardPhase();
        cartePila = getCarteDelGiocatore();
        CardMoveAnimator animazione;

        carteSelezionate = filtraSelezionate(cartePila);
        if (puoScartare) {
            // Exactly one card must be selected, and a card marked dirty, the one just picked up,
            // is refused. After a valid discard the dirty mark is cleared on the whole hand.
            if (carteSelezionate.size() != 1) {
                Logger.showSnackbar(mioFrame, "Selezionare UNA carta da scartare " + VG.getInstance().game.kind);
                return;
            }
            if (carteSelezionate.get(0).dirty) {
                Logger.showSnackbar(mioFrame, "Non puoi scartare la carta appena presa");
                return;
            }

            for (CardImageView c : cartePila) c.dirty = false;
        } else {
            carteSelezionate.clear();
            // The pick-up takes every card on the discard pile. When it holds a single card, that
            // card is marked dirty, which blocks discarding it straight back and is also read by
            // MeldRules.hasAddedDirtyCard.
            carteSelezionate = pilaScarti.getCards();
            if (carteSelezionate.size() == 1)
                carteSelezionate.get(0).dirty = true;
        }

        for (CardImageView c : carteSelezionate) {
            animazione = new CardMoveAnimator(mioFrame, c);
            // The rotation is read before the card is detached. A discard keeps it as its starting
            // angle, while a pick-up replaces it with the angle of the hand it lands in.
            int rotazione = rotazioneCarta(c);

            if (c.getParent() != null)
                ((ViewGroup) c.getParent()).removeView(c);

            int altezza;

            c.setVisibility(View.INVISIBLE);
            if (puoScartare) {
                scartaCarta(cartePila, c);
                // A discard animates to the pile's full height, a pick-up to the height of the
                // card.
                altezza = pilaScarti.getHeight();
            } else {
                rotazione = rotazionePila(aggiungiAllaPila(c, false));
                altezza = c.getAltezza();
            }

            animazione.setRotation(rotazione);
            animazione.setScale(0, altezza);
            animazioni.add(animazione);

        }

        CardMoveAnimator.startAnimations(mioFrame, animazioni, 80, inPausa || !VG.getInstance().animationsOn);

        if (view != null && VG.getInstance().networkHandler != null) {
            GameMessage message;
            // Type 3 carries the code of the discarded card, type 4 the number of cards picked up;
            // receivers only log that count and take their whole pile.
            if (puoScartare) {
                Logger.log("Mando a server carta scartata....");
                message = new GameMessage(3, VG.getInstance().game.seat);
                message.version = carteSelezionate.get(0).getCodice();
            } else {
                Logger.log("Mando a server raccolta carte da scarti...(" + carteSelezionate.size() + " carte)");
                message = new GameMessage(4, VG.getInstance().game.seat);
                message.version = carteSelezionate.size();
            }
            VG.getInstance().networkHandler.sendMessage(message);
        }

        if (view != null && VG.getInstance().connection != null) {
            GameMessage message;
            if (puoScartare) {
                Logger.log("Mando tutti i client carta scartata....");
                message = new GameMessage(3, VG.getInstance().game.seat);
                message.version = carteSelezionate.get(0).getCodice();
            } else {
                Logger.log("Mando a client raccolta carte da scarti...");
                message = new GameMessage(4, VG.getInstance().game.seat);
                message.version = carteSelezionate.size();
            }

            VG.getInstance().connection.broadcast(message);
        }

        // After a discard, an empty hand goes to gestisciPozzetto with alVolo false, and a working
        // deck with at most one card ends the hand with no closing bonus. Example: one card left
        // in the working deck after a discard calls terminaMano(false, 0).
        if (puoScartare && cartePila.size() == 0)
            gestisciPozzetto(false);
        if (puoScartare)
            giraPozzetto();
        if (puoScartare && VG.getInstance().workingDeck.size() <= 1)
            terminaMano(false, 0);
        avanzaTurno();
    }

    /**
     * Called when a team empties its hand. The first time, its pozzetto is taken (enabled for my
     * team, locked for the opponents). The second time, the hand ends with a closing bonus of 100
     * to that team. alVolo is true when the hand was emptied by a meld, so play goes on, and
     * false when it was emptied by a discard.
     */
    private void gestisciPozzetto(boolean alVolo) {
        Logger.log("Prendo pozzetto o chiudo - a volo: " + alVolo);

        // canTakePozzetto and canClose are read from the current turn. The first two branches
        // cover my team, taking its pozzetto or closing; the last two cover the opponents. When
        // none of them applies, nothing happens.
        if (VG.getInstance().game.kind.canTakePozzetto() && !VG.getInstance().game.potTakenByMe) {
            VG.getInstance().game.potTakenByMe = true;
            ((TextView) findViewById(R.id.textDiChieIlPozzetto)).setText("Avv.");
            prendiPozzetto(alVolo);
        } else if (VG.getInstance().game.kind.canTakePozzetto() && VG.getInstance().game.potTakenByMe) {
            terminaMano(true, 100);
        } else if (VG.getInstance().game.kind.canClose() && !VG.getInstance().game.potTakenByOpponent) {
            VG.getInstance().game.potTakenByOpponent = true;
            ((TextView) findViewById(R.id.textDiChieIlPozzetto)).setText("Mio");
            prendiPozzetto(alVolo);
        } else if (VG.getInstance().game.kind.canClose() && VG.getInstance().game.potTakenByOpponent) {
            terminaMano(false, 100);
        }
    }

    private void prendiPozzetto(boolean alVolo) {
        // Moves a pozzetto into the current seat's hand. With two players or uncovered cards it
        // always plays on at once (alVolo true). Touches stay blocked until sistemadopopozzetto
        // runs.
        impostaFlagFinestra();
        int giocatori = VG.getInstance().game.players;
        if (giocatori == 2 || !carteCoperte)
            alVolo = true;

        // pozzetto1 is used first, then pozzetto2. Only the reference in VG is cleared; the card
        // views still sit in layoutPozzetto until the loop below moves them.
        if (VG.getInstance().pozzetto1 != null)
            VG.getInstance().pozzetto1 = null;
        else
            VG.getInstance().pozzetto2 = null;

        if (VG.getInstance().pozzetto1 == null && VG.getInstance().pozzetto2 == null)
            findViewById(R.id.textDiChieIlPozzetto).setVisibility(View.GONE);

        ArrayList<CardMoveAnimator> animazioni = new ArrayList<>();
        // mostraPozzetti stacks pozzetto2's cards, its label, then pozzetto1's cards and its
        // label. With both present: children 0-10, label 11, 12-22, label 23. The first take
        // removes 23 and then moves 22 down to 12; the second removes 11 and moves 10 down to 0.
        layoutPozzetto.removeViewAt(layoutPozzetto.getChildCount() - 1);
        for (int i = 0; i < 11; i++) {
            CardImageView c = (CardImageView) layoutPozzetto.getChildAt(layoutPozzetto.getChildCount() - 1);
            CardMoveAnimator animazione = new CardMoveAnimator(mioFrame, c);
            layoutPozzetto.removeView(c);
            // canClose marks an opponent's turn, so the pozzetto card is turned 90 on its way to
            // that side.
            if (VG.getInstance().game.kind.canClose())
                animazione.setRotation(90);
            animazione.setScale(0, c.getAltezza());
            pilaPozzetto = aggiungiAllaPila(c, true);
            animazioni.add(animazione);
        }

        if (!alVolo)
            pilaPozzetto = null;
        if (!VG.getInstance().game.kind.isMyTurn())
            pilaPozzetto = null;

        CardMoveAnimator.postAnimations(mioFrame, animazioni, 150, inPausa || !VG.getInstance().animationsOn, new CallbackInvoker(this, "sistemadopopozzetto"));
    }


    /**
     * Returns the hand of the seat whose turn it is, or null when none of the four checks is true.
     * Local taps and replayed messages both go through it, so the local turn must match the acting
     * seat.
     */
    private ArrayList<CardImageView> getCarteDelGiocatore() {
        ArrayList<CardImageView> r = null;

        if (VG.getInstance().game.kind.isMyTurn())
            r = VG.getInstance().player1Hand;
        else if (VG.getInstance().game.kind.isCompagnoTurn())
            r = VG.getInstance().player2Hand;
        else if (VG.getInstance().game.kind.isDestraTurn())
            r = VG.getInstance().player4Hand;
        else if (VG.getInstance().game.kind.isSinistraTurn())
            r = VG.getInstance().player3Hand;

        return r;
    }

    /**
     * Applies one message from the network; each type is a separate check. Types 2 to 5 replay
     * moves through the same methods as local taps, called with a null view, so no message is sent
     * again.
     */
    private void gestisciMessaggio(GameMessage m) {
        // 1 = mazzo iniziale
        if (m.messageType == 1) {
            // The deal is sent only once every seat has joined, so all connection flags start
            // true.
            compagnoConnesso = true;
            sxConnesso = true;
            dxConnesso = true;

            Logger.log("SCAMBIO MAZZO INIZIALE " + m.deckToDraw.size() + " carte, io sono: " + posizione + " " + BluetoothIds.getPositionName(posizione));
            // Reads roundNumber and version with the meaning daiLeCarte gives them.
            ricostruisciTavolo(m.roundNumber, m.version, m.carteCoperte, m.deckToDraw);
            impostaNomiGiocatori(m);
        }

        // 2 = pescata dal mazzetto
        if (m.messageType == 2) {
            Logger.log("Pescata da mazzetto da " + BluetoothIds.getPositionName(m.playerId) + " - " + CardImageView.findByCode(VG.getInstance().fullDeck, m.version));

            clickSuMazzetto(null);
        }

        // 8 = giocatore disconnesso
        if (m.messageType == 8) {
            int mittente = m.playerId;
            int me = VG.getInstance().game.seat;

            Logger.log("Qualcuno disconnesso....."+BluetoothIds.getPositionName(m.playerId) + " io sono "+BluetoothIds.getPositionName(me));

            if (me == 2) {
                if(mittente == 0) {
                    sxConnesso = false;
                }
                if (mittente == 1){
                    compagnoConnesso = false;
                }
            }
            if (me == 1) {
                if(mittente == 0) {
                    dxConnesso = false;
                }
                if (mittente == 2){
                    compagnoConnesso = false;
                }
            }
            if (me == 0) {
                if(mittente == 1) {
                    sxConnesso = false;
                }
                if (mittente == 2){
                    dxConnesso = false;
                }
            }
            aggiornaSfondi();

            Logger.showToast(this, "Qualcuno a perso la connessione. Il tavolo \u00e8 congelato finch\u00e8 non verr\u00e0 ripristinata.");
        }

        // 9 = giocatore riconnesso
        if (m.messageType == 9) {
            int mittente = m.playerId;
            int me = VG.getInstance().game.seat;

            if (me == 2) {
                if(mittente == 0) {
                    sxConnesso = true;
                }
                if (mittente == 1){
                    compagnoConnesso = true;
                }
            }
            if (me == 1) {
                if(mittente == 0) {
                    dxConnesso = true;
                }
                if (mittente == 2){
                    compagnoConnesso = true;
                }
            }
            if (me == 0) {
                if(mittente == 1) {
                    sxConnesso = true;
                }
                if (mittente == 2){
                    dxConnesso = true;
                }
            }
            aggiornaSfondi();
        }

        // 3 = carta scartata
        if (m.messageType == 3) {
            // The matching card in the acting seat's hand is marked selected, because
            // clickSuPilaScarti accepts exactly one selected card and reads the discard phase from
            // the local turn.
            int playerSource = m.playerId;
            ArrayList<CardImageView> carteGiocatore = getCarteDelGiocatore();

            for (CardImageView c : carteGiocatore)
                if (c.getCodice() == m.version)
                    c.selected = true;

            Logger.log("Carta scartata da " + BluetoothIds.getPositionName(playerSource) + " - " + CardImageView.findByCode(VG.getInstance().fullDeck, m.version));
            clickSuPilaScarti(null);
        }

        // 4 = raccolta degli scarti
        if (m.messageType == 4) {
            Logger.log("Raccolta Scarti  da " + BluetoothIds.getPositionName(m.playerId) + " (" + m.version + " carte)");

            clickSuPilaScarti(null);
        }

        // 5 = calata su una pila
        if (m.messageType == 5) {
            int mittente = m.playerId;

            int me = VG.getInstance().game.seat;
            int indicePila = m.roundNumber;

            ArrayList<CardImageView> carteDaCalare = CardImageView.selectByCodes(VG.getInstance().fullDeck, m.tempCards);
            ArrayList<CardImageView> carteGiocatore = getCarteDelGiocatore();

            // Hand cards are matched by code and marked selected; the calaSu method then lays
            // every selected card of that hand.
            for (CardImageView c : carteDaCalare) {
                for (int i = 0; i < carteGiocatore.size(); i++) {
                    if (c.getCodice() == carteGiocatore.get(i).getCodice()) {
                        carteGiocatore.get(i).selected = true;
                        Logger.log("Calata, trovata " + c.toString());
                    }
                }
            }

            // Seats 3 (server) and 0 (partner) form one team, 1 and 2 the other. A meld by my own
            // team goes onto my piles, any other onto the opponents', using the pile index from
            // roundNumber.
            if ((me == 3 || me == 0) && (mittente == 3 || mittente == 0)) {
                Logger.log("SERV o COMP - Arrivata calata da " + BluetoothIds.getPositionName(mittente) + " scendo su pile mie " + carteDaCalare.size() + " carte, pila n." + indicePila);
                calaSuPilaMia(null, verticaliMie.get(indicePila));
            } else if ((me == 1 || me == 2) && (mittente == 1 || mittente == 2)) {
                Logger.log("DX o SX Arrivata calata da " + BluetoothIds.getPositionName(mittente) + " scendo su pile mie " + carteDaCalare.size() + " carte, pila n." + indicePila);
                calaSuPilaMia(null, verticaliMie.get(indicePila));
            } else {
                Logger.log("Arrivata calata da " + BluetoothIds.getPositionName(mittente) + " scendo su pile avversarie " + carteDaCalare.size() + " carte, pila n." + indicePila);
                calaSuPilaAvversaria(null, verticaliAvversari.get(indicePila));
            }
        }

        // 6 = ripristino del tavolo dopo una riconnessione
        if (m.messageType == 6) {
            // Rebuilds the whole table from a type 6 snapshot after rejoining: game state, deck
            // view, discard pile, meld piles, hands, scores and pozzetti, then the layout.
            scriviInfo("Ripristino tavolo in corso... io sono " + BluetoothIds.getPositionName(m.playerId) + " tocca a (prima traslazione): " + m.version);
            VG.getInstance().game = new CardSpec(m.roundNumber);
            VG.getInstance().game.kind.setTurn(m.version);
            VG.getInstance().game.seat = m.playerId;
            carteCoperte = m.carteCoperte;

            VG.getInstance().prepareDeck(this, this);

            // The turn arrives in the server's numbering and has to be translated before
            // aggiornaSfondi and the turn label read it.
            convertiTurnoServer();

            // The snapshot's single deck card becomes the deck view's only child, flipped as
            // riempiMazzetto would.
            mazzetto.addView(CardImageView.findByCode(VG.getInstance().fullDeck, m.smallDeck));
            ((CardImageView) mazzetto.getChildAt(0)).flip();

            if (m.discardPile != null && m.discardPile.size() > 0)
                for (int i : m.discardPile) {
                    CardImageView c2 = CardImageView.findByCode(VG.getInstance().fullDeck, i);
                    scartaCarta(null, c2);
                }

            CardImageView c;
            int h;

            if (m.serverPiles != null && m.serverPiles.size() > 0) {
                for (int i = 0; i < m.serverPiles.size(); i++) {
                    PilaVerticale pila;

                    // serverPiles are the server team's piles, so for the partner (seat 0) they
                    // are mine and for seats 1 and 2 they belong to the opponents; otherPiles are
                    // assigned the other way round.
                    if (VG.getInstance().game.seat == 0)
                        pila = aggiungiPilaMia(false);
                    else
                        pila = aggiungiPilaAvversaria(false);


                    // Each pile list arrives as [runSuit, trisValue, card
                    // codes...], where 0 means none. Both header entries are removed before
                    // the cards are read.
                    h = m.serverPiles.get(i).get(0);
                    m.serverPiles.get(i).remove(0);

                    int d = m.serverPiles.get(i).get(0);
                    m.serverPiles.get(i).remove(0);

                    // Header values other than 0 rebuild the pile's runSuit and trisValue.
                    if (h != 0)
                        pila.runSuit = new SelectionListener(h);
                    if (d != 0)
                        pila.trisValue = new CardRank(d);

                    for (int j = 0; j < m.serverPiles.get(i).size(); j++) {
                        c = CardImageView.findByCode(VG.getInstance().fullDeck, m.serverPiles.get(i).get(j));
                        aggiungiAllaPilaVerticale(pila, null, c);
                    }
                    final PilaVerticale pilaPost = pila;
                    // layoutCards is posted so it runs after the pile has been measured.
                    pila.post(new Runnable() {
                        @Override
                        public void run() {
                            pilaPost.layoutCards();
                        }
                    });
                }
            }


            if (m.otherPiles != null && m.otherPiles.size() > 0) {
                for (int i = 0; i < m.otherPiles.size(); i++) {
                    PilaVerticale pila;

                    if (VG.getInstance().game.seat == 0)
                        pila = aggiungiPilaAvversaria(false);
                    else
                        pila = aggiungiPilaMia(false);


                    h = m.otherPiles.get(i).get(0);
                    m.otherPiles.get(i).remove(0);

                    int d = m.otherPiles.get(i).get(0);
                    m.otherPiles.get(i).remove(0);

                    if (h != 0)
                        pila.runSuit = new SelectionListener(h);
                    if (d != 0)
                        pila.trisValue = new CardRank(d);

                    for (int j = 0; j < m.otherPiles.get(i).size(); j++) {
                        c = CardImageView.findByCode(VG.getInstance().fullDeck, m.otherPiles.get(i).get(j));
                        aggiungiAllaPilaVerticale(pila, null, c);
                    }
                    final PilaVerticale pilaPost = pila;
                    pila.post(new Runnable() {
                        @Override
                        public void run() {
                            pilaPost.layoutCards();
                        }
                    });
                }
            }

            // An extra empty pile on each side, ready for new melds.
            aggiungiPilaMia(false);
            aggiungiPilaAvversaria(false);

            VG.getInstance().workingDeck = new ArrayList<>();
            for (Integer i : m.deckToDraw)
                VG.getInstance().workingDeck.add(CardImageView.findByCode(VG.getInstance().fullDeck, i));

            findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);

            findViewById(R.id.sceltaLayout).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.textViewAChiTocca)).setText(VG.getInstance().game.kind.toString());
            ((TextView) findViewById(R.id.textViewNCarteMazzetto)).setText("" + (VG.getInstance().workingDeck.size() + mazzetto.getChildCount()));

            // Scores and pozzetto flags are sent from the server team's point of view. Seat 0
            // takes them as sent. Seats 1 and 2 swap them so that myScore and game.potTakenByMe keep
            // meaning "my team".
            if (VG.getInstance().game.seat == 0) {
                VG.getInstance().game.potTakenByOpponent = m.potTakenByOpponent;
                VG.getInstance().game.potTakenByMe = m.potTakenByMe;
                VG.getInstance().myScore = m.myScore;
                VG.getInstance().opponentScore = m.opponentScore;
            } else {
                VG.getInstance().game.potTakenByOpponent = m.potTakenByMe;
                VG.getInstance().game.potTakenByMe = m.potTakenByOpponent;
                VG.getInstance().myScore = m.opponentScore;
                VG.getInstance().opponentScore = m.myScore;
            }

            // Two players: the server's hand goes to my left, and the left hand in the snapshot,
            // which is mine, goes to my own pile.
            if (VG.getInstance().game.players == 2) {
                VG.getInstance().player3Hand = new ArrayList<>();
                VG.getInstance().player1Hand = new ArrayList<>();

                for (Integer i : m.serverDeck)
                    aggiungiAllaPilaSinistra(CardImageView.findByCode(VG.getInstance().fullDeck, i), false);
                for (Integer i : m.leftDeck)
                    aggiungiAllaPilaMia(CardImageView.findByCode(VG.getInstance().fullDeck, i), false);

                sxConnesso = true;
            }

            if (VG.getInstance().game.players == 4) {
                int me = VG.getInstance().game.seat;

                VG.getInstance().player3Hand = new ArrayList<>();
                VG.getInstance().player1Hand = new ArrayList<>();
                VG.getInstance().player4Hand = new ArrayList<>();
                VG.getInstance().player2Hand = new ArrayList<>();

                // As the partner (seat 0), the server's hand is my partner's, the server's left is
                // my right, the server's right is my left, and the server's partner is me. The
                // connection flags are mapped the same way.
                if (me == 0) {
                    for (Integer i : m.serverDeck)
                        aggiungiAllaPilaCompagno(CardImageView.findByCode(VG.getInstance().fullDeck, i), false);
                    for (Integer i : m.leftDeck)
                        aggiungiAllaPilaDestra(CardImageView.findByCode(VG.getInstance().fullDeck, i), false);
                    for (Integer i : m.rightDeck)
                        aggiungiAllaPilaSinistra(CardImageView.findByCode(VG.getInstance().fullDeck, i), false);
                    for (Integer i : m.partnerServerDeck)
                        aggiungiAllaPilaMia(CardImageView.findByCode(VG.getInstance().fullDeck, i), false);
                    compagnoConnesso = true;
                    dxConnesso = m.leftConnected;
                    sxConnesso = m.rightConnected;
                }

                if (me == 2) {
                    for (Integer i : m.serverDeck)
                        aggiungiAllaPilaDestra(CardImageView.findByCode(VG.getInstance().fullDeck, i), false);
                    for (Integer i : m.leftDeck)
                        aggiungiAllaPilaMia(CardImageView.findByCode(VG.getInstance().fullDeck, i), false);
                    for (Integer i : m.rightDeck)
                        aggiungiAllaPilaCompagno(CardImageView.findByCode(VG.getInstance().fullDeck, i), false);
                    for (Integer i : m.partnerServerDeck)
                        aggiungiAllaPilaSinistra(CardImageView.findByCode(VG.getInstance().fullDeck, i), false);
                    compagnoConnesso = m.rightConnected;
                    dxConnesso = true;
                    sxConnesso = m.partnerConnected;
                }

                if (me == 1) {
                    for (Integer i : m.serverDeck)
                        aggiungiAllaPilaSinistra(CardImageView.findByCode(VG.getInstance().fullDeck, i), false);
                    for (Integer i : m.leftDeck)
                        aggiungiAllaPilaCompagno(CardImageView.findByCode(VG.getInstance().fullDeck, i), false);
                    for (Integer i : m.rightDeck)
                        aggiungiAllaPilaMia(CardImageView.findByCode(VG.getInstance().fullDeck, i), false);
                    for (Integer i : m.partnerServerDeck)
                        aggiungiAllaPilaDestra(CardImageView.findByCode(VG.getInstance().fullDeck, i), false);
                    compagnoConnesso = m.leftConnected;
                    dxConnesso = m.partnerConnected;
                    sxConnesso = true;
                }
            }


            // Cards still in a pozzetto are marked daPozzetto, the mark that giraPozzetto looks
            // for.
            if (m.potLeft != null && m.potLeft.size() > 0) {
                Logger.log("Sitemazione pozzetto 1");
                VG.getInstance().pozzetto1 = new ArrayList<>();
                for (Integer i : m.potLeft) {
                    CardImageView c2 = CardImageView.findByCode(VG.getInstance().fullDeck, i);
                    c2.daPozzetto = true;
                    VG.getInstance().pozzetto1.add(c2);
                }
            }
            if (m.potRight != null && m.potRight.size() > 0) {
                Logger.log("Sitemazione pozzetto 2");
                VG.getInstance().pozzetto2 = new ArrayList<>();
                for (Integer i : m.potRight) {
                    CardImageView c2 = CardImageView.findByCode(VG.getInstance().fullDeck, i);
                    c2.daPozzetto = true;
                    VG.getInstance().pozzetto2.add(c2);
                }
            }

            mostraPozzetti();
            layoutPozzetto.setVisibility(View.VISIBLE);
            adattaLayout();
            aggiornaSfondi();

            if (VG.getInstance().player4Hand == null) dxLayout.setVisibility(View.INVISIBLE);
            if (VG.getInstance().player2Hand == null)
                compagnoLayout.setVisibility(View.GONE);

            Logger.log("Creato torneo: " + m.roundNumber + " giocatori, Io sono: " + BluetoothIds.getPositionName(posizione) + " tocca a:" + VG.getInstance().game.kind.toString());

            impostaNomiGiocatori(m);

            miaPila.post(new Runnable() {
                @Override
                public void run() {
                    miaPila.overlapCards();
                }
            });
            if (VG.getInstance().player2Hand != null)
                compagnoPila.post(new Runnable() {
                    @Override
                    public void run() {
                        compagnoPila.overlapCards();
                    }
                });


            findViewById(R.id.ordinaPerNumero).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ordinaPila(true);
                }
            });
            findViewById(R.id.ordinaPerSeme).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ordinaPila(false);
                }
            });

            fasciaCentraleAvversari.post(new Runnable() {
                @Override
                public void run() {
                    fasciaCentraleAvversari.spreadCards();
                }
            });

            fasciaCentraleMia.post(new Runnable() {
                @Override
                public void run() {
                    fasciaCentraleMia.spreadCards();
                }
            });
        }
    }

    /**
     * Highlights the seat whose turn it is. In a networked game, a missing seat then gets a
     * disconnected border, and all local piles are disabled until every seat is connected. The
     * partner and right seats are checked only at four players.
     */
    private void aggiornaSfondi() {
        if (VG.getInstance().game.kind.isMyTurn())
            mioLayout.setBackgroundResource(R.drawable.bordi_pila_mia_tocca_a_me);
        else
            mioLayout.setBackgroundResource(R.drawable.bordi_pila_mia_non_tocca_a_me);

        if (VG.getInstance().game.kind.isCompagnoTurn())
            compagnoLayout.setBackgroundResource(R.drawable.bordi_pila_compagno_tocca_a_lui);
        else
            compagnoLayout.setBackgroundResource(R.drawable.bordi_pila_compagno_non_tocca_a_lui);

        if (VG.getInstance().game.kind.isSinistraTurn())
            sxLayout.setBackgroundResource(R.drawable.bordi_pila_sx_tocca_a_lui);
        else
            sxLayout.setBackgroundResource(R.drawable.bordi_pila_sx_non_tocca_a_lui);

        if (VG.getInstance().game.kind.isDestraTurn())
            dxLayout.setBackgroundResource(R.drawable.bordi_pila_dx_tocca_a_lui);
        else
            dxLayout.setBackgroundResource(R.drawable.bordi_pila_dx_non_tocca_a_lui);

        if (tipoTorneo != 0) {
            boolean tuttiConnessi = true;
            Logger.log("Check");

            if (VG.getInstance().game.players == 4 && !compagnoConnesso) {
                compagnoLayout.setBackgroundResource(R.drawable.bordi_pila_compagno_disconnesso);
                Logger.log("Compagno bordi rossi");
                tuttiConnessi = false;
            }
            if (VG.getInstance().game.players == 4 && !dxConnesso) {
                dxLayout.setBackgroundResource(R.drawable.bordi_pila_dx_disconnesso);
                Logger.log("DX bordi rossi");
                tuttiConnessi = false;
            }
            if (!sxConnesso) {
                Logger.log("SX bordi rossi");
                sxLayout.setBackgroundResource(R.drawable.bordi_pila_sx_disconnesso);
                tuttiConnessi = false;
            }

            if (!tuttiConnessi) Logger.log("Almeno uno disconnesso");

            abilitaPile(tuttiConnessi);
        }
    }

    /**
     * Covers the deck, the discard pile and my meld piles; the opponents' piles are already
     * disabled in networked games.
     */
    private void abilitaPile(boolean abilita) {
        mazzetto.setEnabled(abilita);
        pilaScarti.setEnabled(abilita);
        for (PilaVerticale v : verticaliMie)
            v.setEnabled(abilita);
    }

    private void avanzaTurno() {
        // advance() moves to the next phase or seat. The turn clock restarts at each draw phase.
        VG.getInstance().game.kind.advance();
        ((TextView) findViewById(R.id.textViewAChiTocca)).setText(VG.getInstance().game.kind.toString());

        aggiornaSfondi();

        if (VG.getInstance().game.kind.isDrawPhase()) {
            textChronoPlayer.stop();
            textChronoPlayer.setBase(SystemClock.elapsedRealtime());
            textChronoPlayer.start();
        }

        // Vibrates for 400 ms when my own draw phase begins. vibratore is null when vibration is off
        // or the device has no vibrator.
        if (VG.getInstance().game.kind.getTurn() == 0) {
            if (vibratore != null)
                vibratore.vibrate(400);

        }
    }

    /**
     * Arrival rotation for a hand, matching what the add methods set: -90 right, 90 left, 180
     * partner, 0 for my hand or anything else.
     */
    private int rotazionePila(ViewGroup pila) {
        if (pila instanceof PilaDestra)
            return -90;
        if (pila instanceof PilaSinistra)
            return 90;
        if (pila instanceof PilaCompagno)
            return 180;

        return 0;
    }

    /**
     * Adds the card to the hand of the current seat and returns that hand's view, or null when no
     * seat matches, in which case the card is added nowhere.
     */
    private ViewGroup aggiungiAllaPila(CardImageView c, boolean originePozzetto) {

        if (VG.getInstance().game.kind.isMyTurn()) {
            aggiungiAllaPilaMia(c, originePozzetto);
            return miaPila;
        } else if (VG.getInstance().game.kind.isCompagnoTurn()) {
            aggiungiAllaPilaCompagno(c, originePozzetto);
            return compagnoPila;
        } else if (VG.getInstance().game.kind.isDestraTurn()) {
            aggiungiAllaPilaDestra(c, originePozzetto);
            return destraPila;
        } else if (VG.getInstance().game.kind.isSinistraTurn()) {
            aggiungiAllaPilaSinistra(c, originePozzetto);
            return sinistraPila;
        }
        return null;

    }

    /**
     * The partner's card is turned 180 and flipped only when needed, so that faceUp ends equal to
     * carteCoperte. The Boolean tag is true only when every seat is played here. The card is added
     * to both player2Hand and the view.
     */
    private void aggiungiAllaPilaCompagno(CardImageView c, boolean originePozzetto) {
        c.setRotation(180);
        if (!carteCoperte && c.faceUp) c.flip();
        if (carteCoperte && !c.faceUp) c.flip();
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, c.getAltezza());

        c.setLayoutParams(p);
        VG.getInstance().player2Hand.add(c);
        c.setTag(tipoTorneo == 0);
        compagnoPila.addView(c);
    }

    /**
     * Same as the partner's add, with rotation -90 and player4Hand.
     */
    private void aggiungiAllaPilaDestra(CardImageView c, boolean originePozzetto) {
        c.setRotation(-90);
        if (!carteCoperte && c.faceUp) c.flip();
        if (carteCoperte && !c.faceUp) c.flip();
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, c.getAltezza());

        c.setLayoutParams(p);
        VG.getInstance().player4Hand.add(c);
        c.setTag(tipoTorneo == 0);
        destraPila.addView(c);
    }

    /**
     * Same, with rotation 90 and player3Hand.
     */
    private void aggiungiAllaPilaSinistra(CardImageView c, boolean originePozzetto) {
        c.setRotation(90);
        if (!carteCoperte && c.faceUp) c.flip();
        if (carteCoperte && !c.faceUp) c.flip();
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, c.getAltezza());

        c.setLayoutParams(p);
        VG.getInstance().player3Hand.add(c);
        c.setTag(tipoTorneo == 0);
        sinistraPila.addView(c);
    }


    /**
     * My own card is reset to unselected and unpinned. faceUp is cleared, except for a card from
     * the pozzetto, which keeps its face until sistemadopopozzetto.
     */
    private void aggiungiAllaPilaMia(CardImageView c, boolean originePozzetto) {
        c.selected = false;
        c.pinned = false;
        if (c.faceUp && !originePozzetto) c.flip();
        c.setRotation(0);
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, c.getAltezza());

        c.setLayoutParams(p);
        VG.getInstance().player1Hand.add(c);
        miaPila.addView(c);
    }

    /**
     * A pile counts as a braritec when its label is visible.
     */
    private boolean haBraritec(ArrayList<PilaVerticale> pile) {
        for (PilaVerticale v : pile)
            if (v.isLabelVisible())
                return true;

        return false;
    }

    // blocca i tocchi durante le animazioni
    private void impostaFlagFinestra() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Every impostaFlagFinestra call needs this one later, or the screen stays untouchable; the
     * animation callbacks take care of it.
     */
    private void rimuoviFlagFinestra() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Inflates one pile: child 0 is its label, child 1 a ScrollView holding the PilaVerticale.
     * Inflating with a parent but without attaching gives the root LinearLayout.LayoutParams,
     * which the width copy needs. The tag is the index the pile gets in the list.
     */
    private PilaVerticale aggiungiPilaAvversaria(boolean copiaPrimaPila) {
        LinearLayout verticale = (LinearLayout) inflater.inflate(R.layout.pila_verticale, fasciaCentraleAvversari, false);
        PilaVerticale v = (PilaVerticale) ((ScrollView) verticale.getChildAt(1)).getChildAt(0);

        v.pileLabel = (TextView) verticale.getChildAt(0);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) verticale.getLayoutParams();
        if (copiaPrimaPila && verticaliAvversari.size() > 0) {
            params.width = verticaliAvversari.get(0).getWidth();
            verticale.setLayoutParams(params);
        }
        if (tipoTorneo == 0)
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    calaSuPilaAvversaria(view, null);
                }
            });
        else
            v.setEnabled(false);

        v.setTag(verticaliAvversari.size());
        verticaliAvversari.add(v);
        fasciaCentraleAvversari.addView(verticale);
        return v;
    }

    private PilaVerticale aggiungiPilaMia(boolean copiaPrimaPila) {
        // It is inflated against the opponents' row only to get layout params, and added to my
        // row, which has the same type.
        LinearLayout verticale = (LinearLayout) inflater.inflate(R.layout.pila_verticale, fasciaCentraleAvversari, false);
        PilaVerticale v = (PilaVerticale) ((ScrollView) verticale.getChildAt(1)).getChildAt(0);

        v.pileLabel = (TextView) verticale.getChildAt(0);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) verticale.getLayoutParams();
        if (copiaPrimaPila && verticaliMie.size() > 0) {
            params.width = verticaliMie.get(0).getWidth();
            verticale.setLayoutParams(params);
        }
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calaSuPilaMia(view, null);
            }
        });

        v.setTag(verticaliMie.size());
        verticaliMie.add(v);
        fasciaCentraleMia.addView(verticale);
        return v;
    }

    private void inviaInvitoCompagno(PortMappingServer server) {
        inviaInvito(server.northPort, "C");
    }

    private void inviaInvitoDestra(PortMappingServer server) {
        inviaInvito(server.eastPort, "D");
    }

    private void inviaInvitoSinistra(PortMappingServer server) {
        inviaInvito(server.westPort, "S");
    }

    /**
     * Builds the invite link with the server's public address, the seat's port less 100 and the
     * seat letter, then appends as key the CRC32 of the link without its first 8 characters, the
     * scheme prefix. getValue gives an unsigned value from 0 to 4294967295, written in decimal.
     */
    private void inviaInvito(int porta, String letteraPosto) {
        String url = "https://www.inviti-partita.example/invito.php?ip=" + VG.getInstance().publicAddress.getHostAddress() +
                "&port=" + (porta - 100) + "&pos=" + letteraPosto + "&key=";

        // chiave di controllo: CRC32 dell'indirizzo senza "https://"
        CRC32 cr32 = new CRC32();
        String messaggio = url.substring(8);
        byte[] b = messaggio.getBytes();
        cr32.update(b);
        url=url+cr32.getValue();

        try{
            Intent invita = new Intent();
            invita.setAction(Intent.ACTION_SEND);
            invita.setType("text/plain");
            invita.putExtra(Intent.EXTRA_TEXT, "Sei stato invitato ad un partita di braritec, clikka sul link per connetterti.\n" +
                    "Devi aver installato l'app 'Braritec con Amici' ed aprire il collegamente con questa applicazione.\n\n" + url);
            // When whatsAppInvites is set, the text goes straight to one fixed package; otherwise a
            // chooser opens. Any failure, for example ActivityNotFoundException when that app is
            // missing, becomes a toast.
            if (VG.getInstance().whatsAppInvites)
            {
                invita.setPackage("com.whatsapp");

                startActivity(invita);
            }
            else
            {
                invita.putExtra(Intent.EXTRA_SUBJECT, "Invito Braritec con amici");
                startActivity(Intent.createChooser(invita, "Scegli applicazione"));
            }
        } catch (Exception e){
            Logger.showToast(this, "Errore: " + e.getMessage());
        }
    }

    @Subscribe
    public void NsDConnectToServer(final NsdServerEvent event) {
        if (event != null && event.service != null) {
            buttonStartClient.setEnabled(false);
            Logger.setRadioEnabled(radioCompagno, false);
            Logger.setGroupEnabled(radio_connessioneClient, false);
            scriviInfo("Selezionato server " + event.service.getServiceName());
            scriviInfo("Tentatvo connessione in corso... attendere.");

            if (radioCompagno.isChecked())
                posizione = 0;
            if (radioSinistra.isChecked())
                posizione = 2;
            if (radioDestra.isChecked())
                posizione = 1;

            final TorneoActivity self = this;
            textInfo.post(new Runnable() {
                @Override
                public void run() {
                    VG.getInstance().networkHandler = new NsdResolveClient(self, gestoreMessaggi, posizione, VG.getInstance().playerName, event.service);
                    VG.getInstance().networkHandler.connect();
                }
            });
        }
    }

    @Subscribe
    public void WifiP2PConnectToServer(final ConnectDeviceEvent event) {
        if (event != null && event.device != null && event.port > 0) {
            buttonStartClient.setEnabled(false);
            Logger.setRadioEnabled(radioCompagno, false);
            Logger.setGroupEnabled(radio_connessioneClient, false);
            scriviInfo("Selezionato server " + event.device.deviceName + " " + event.device.deviceAddress);
            scriviInfo("Tentatvo connessione in corso... attendere.");

            if (radioCompagno.isChecked())
                posizione = 0;
            if (radioSinistra.isChecked())
                posizione = 2;
            if (radioDestra.isChecked())
                posizione = 1;


            final TorneoActivity self = this;
            textInfo.post(new Runnable() {
                @Override
                public void run() {
                    VG.getInstance().networkHandler = new WifiP2pClient(self, gestoreMessaggi, posizione, VG.getInstance().playerName, event.device, event.port);
                    VG.getInstance().networkHandler.connect();
                }
            });
        }
    }

    @Subscribe
    public void bTConnectToServer(final BluetoothServerEvent event) {
        if (event != null && event.device != null) {
            buttonStartClient.setEnabled(false);
            Logger.setRadioEnabled(radioCompagno, false);
            Logger.setGroupEnabled(radio_connessioneClient, false);
            scriviInfo("Selezionato server " + event.device.getName() + " (" + event.device.getAddress() + ")");
            scriviInfo("Tentativo connessione in corso... attendere.");

            if (radioCompagno.isChecked())
                posizione = 0;
            if (radioSinistra.isChecked())
                posizione = 2;
            if (radioDestra.isChecked())
                posizione = 1;

            final TorneoActivity self = this;
            textInfo.post(new Runnable() {
                @Override
                public void run() {
                    VG.getInstance().networkHandler = new BluetoothDeviceClient(self, gestoreMessaggi, posizione, VG.getInstance().playerName, event.device);
                    VG.getInstance().networkHandler.connect();
                }
            });
        }
    }

    /**
     * My seat as sent to the server: 0 partner, 1 right, 2 left. convertiTurnoServer and the deal
     * use it. The server leaves it at 0 and marks itself with game.seat 3 instead.
     */
    private int posizione = 0;

    @BindView(R.id.buttonStartClient)
    Button buttonStartClient;
    @BindView(R.id.buttonStopClient)
    Button buttonStopClient;

    @BindView(R.id.radioCompagno)
    RadioButton radioCompagno;
    @BindView(R.id.radioSinistra)
    RadioButton radioSinistra;
    @BindView(R.id.radioDestra)
    RadioButton radioDestra;

    @BindView(R.id.radio_iniziaCompano)
    RadioButton radioIniziaCompagno;
    @BindView(R.id.radio_iniziaSx) RadioButton radioIniziaSx;
    @BindView(R.id.radio_iniziaServer)  RadioButton radioIniziaServer;

    @BindView(R.id.radio_iniziaDx)  RadioButton radioIniziaDx;

    @BindView(R.id.radio_groupChiInizia)
    RadioGroup radio_groupChiInizia = null;
    @BindView(R.id.radio_groupDoveMiMetto)
    RadioGroup radio_groupDoveMiMetto = null;
    @BindView(R.id.radio_connessioneServer)
    RadioGroup radio_connessioneServer = null;
    @BindView(R.id.radio_connessioneClient)
    RadioGroup radio_connessioneClient = null;

    private final String nomiGiocatori[] = {"GioCompagno", "GioDx", "GioSx", "GioServer"}; //COMPAGNO, DX, SX, ME

    /**
     * Set once the deal starts; it decides how a new client connection is handled.
     */
    private boolean carteDistribuite = false;
    /**
     * Set when the hand ends or the activity is destroyed; it silences the disconnect warnings.
     */
    private boolean terminato = false;
    /**
     * True between onPause and onResume; animations are skipped meanwhile.
     */
    private boolean inPausa = false;
    /**
     * Set from TerminateEvent; onDestroy keeps the connections open only when it is true.
     */
    private boolean prossimaMano = false;
    /**
     * Whether hands are dealt covered; it decides the face of the partner, left and right cards.
     */
    private boolean carteCoperte = false;
    private boolean compagnoConnesso = false;
    private boolean dxConnesso = false;
    private boolean sxConnesso = false;

    private LayoutInflater inflater = null;

    /**
     * 0 every seat on this device, 1 server, 2 client, read from the intent extra "TipoTorneo".
     */
    private int tipoTorneo = 0;

    private Context contesto = null;

    private AdView adView = null;
    private Vibrator vibratore = null;

    private ViewGroup pilaPozzetto = null;


    /**
     * Two players need only the left seat connected; four need left, partner and right. The count
     * is read from the open server connection.
     */
    private boolean tuttiConnessi(int giocatoriAspettati) {
        if(giocatoriAspettati <=0)
            giocatoriAspettati = VG.getInstance().game.players;

        if (VG.getInstance().connection.numPlayers == 2 && sxConnesso)
            return true;
        if (VG.getInstance().connection.numPlayers == 4 && sxConnesso && compagnoConnesso && dxConnesso)
            return true;
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_torneo);
        ButterKnife.bind(this);
        getSupportActionBar().hide();

        // Sets the JVM-wide SAX driver property before anything parses XML.
        System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");

        if (!VG.getInstance().internetServerOn) {
            findViewById(R.id.radio_connessioneServer_Internet).setVisibility(View.GONE);
        }

        textChronoPlayer.stop();
        contesto = this;

        if (VG.getInstance().tableSoftwareLayer)
            mioFrame.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        Bundle b = getIntent().getExtras();
        tipoTorneo = b.getInt("TipoTorneo", 0);
        b.clear();

        // With every seat on this device the names are fixed seat labels rather than player names.
        if (tipoTorneo == 0) {
            nomiGiocatori[0] = "Nord";
            nomiGiocatori[3] = "Sud";
            nomiGiocatori[2] = "Est";
            nomiGiocatori[1] = "Ovest";

            findViewById(R.id.layoutTest).setVisibility(View.VISIBLE);

            RadioGroup g = (RadioGroup) findViewById(R.id.radio_groupQuantiGiocatoriTest);

            // Child 0 is the four-player option. Choosing two players disables the partner and
            // right starters and selects the first seat as starter.
            g.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    boolean state = ((RadioButton) radioGroup.getChildAt(0)).isChecked();

                    findViewById(R.id.radio_iniziaCompanoTest).setEnabled(state);
                    findViewById(R.id.radio_iniziaDxTest).setEnabled(state);

                    if (!state)
                        ((RadioButton) findViewById(R.id.radio_iniziaServerTest)).setChecked(true);
                }
            });

        } else if (tipoTorneo == 1) { // server
            nomiGiocatori[3] = VG.getInstance().playerName;
            findViewById(R.id.layoutServer).setVisibility(View.VISIBLE);

            RadioGroup g = (RadioGroup) findViewById(R.id.radio_groupQuantiGiocatoriServer);

            g.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    boolean state = ((RadioButton) radioGroup.getChildAt(0)).isChecked();

                    findViewById(R.id.radio_iniziaCompano).setEnabled(state);
                    findViewById(R.id.radio_iniziaDx).setEnabled(state);

                    if (!state)
                        ((RadioButton) findViewById(R.id.radio_iniziaServer)).setChecked(true);
                }
            });
        } else if (tipoTorneo == 2) {
            findViewById(R.id.layoutClient).setVisibility(View.VISIBLE);
            if (VG.getInstance().clientSeatRadioId >= 0)
                radio_groupDoveMiMetto.check(VG.getInstance().clientSeatRadioId);
            if (VG.getInstance().clientConnectionRadioId >= 0)
                radio_connessioneClient.check(VG.getInstance().clientConnectionRadioId);
        }

        inflater = getLayoutInflater();

        textInfo.setMovementMethod(new ScrollingMovementMethod());

        compagnoPila.setTextViewNumeroCarte((TextView) findViewById(R.id.numCompanoCarte));
        sinistraPila.setTextViewNumeroCarte((TextView) findViewById(R.id.numSxCarte));
        destraPila.setTextViewNumeroCarte((TextView) findViewById(R.id.numDxCarte));
        miaPila.setTextViewNumeroCarte((TextView) findViewById(R.id.numMieCarte));

        layoutPozzetto.setVisibility(View.INVISIBLE);

        VG.getInstance().restartDeckCreation(this);

        // Installs the swipe listener on my hand for the first time.
        fineAnimazioneOrdinamento();

        // inizializza vibrator
        try {
            // A vibrator is kept only when vibration is on and the device has one; any failure
            // leaves it null, which avanzaTurno checks.
            if (VG.getInstance().vibrationOn) {
                vibratore = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (vibratore != null && vibratore.hasVibrator() == false) {
                    vibratore = null;
                }
            } else {
                vibratore = null;
            }
        } catch (Exception ve) {
            Logger.log("Vibrator: " + ve.getMessage());
            vibratore = null;
        }


        // Any exception while setting up ads is ignored, so the table still works without a
        // banner.
        try {
            MobileAds.initialize(this);
            adView = (AdView) findViewById(R.id.admobAds);
            if (VG.getInstance().adsSoftwareLayer)
                adView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            AdRequest adRequest = new AdRequest.Builder().build();

            adView.loadAd(adRequest);
        } catch (Exception e) {
        }

        // A client returning with its connection open gets the saved names and radio choices back
        // before rejoining.
        if (tipoTorneo == 2 && VG.getInstance().networkHandler != null) {
            nomiGiocatori[3] = VG.getInstance().serverName;
            nomiGiocatori[0] = VG.getInstance().partnerName;
            nomiGiocatori[2] = VG.getInstance().leftPlayerName;
            nomiGiocatori[1] = VG.getInstance().rightPlayerName;

            radio_groupDoveMiMetto.check(VG.getInstance().savedSeatRadioId);
            radio_connessioneClient.check(VG.getInstance().savedConnectionRadioId);

            riconnettiClient();
        }

        // A server coming back with a live connection. starterIndex is the index of the checked child
        // saved by onDestroy. With four players, 0..3 select left, right, server and partner,
        // which matches that child order.
        if (tipoTorneo == 1 && VG.getInstance().connection != null) {
            nomiGiocatori[3] = VG.getInstance().serverName;
            nomiGiocatori[0] = VG.getInstance().partnerName;
            nomiGiocatori[2] = VG.getInstance().leftPlayerName;
            nomiGiocatori[1] = VG.getInstance().rightPlayerName;

            if (VG.getInstance().playerCount == 2)
                ((RadioButton) findViewById(R.id.radio_dueGiocatoriServer)).setChecked(true);

            if (VG.getInstance().carteCoperte == false)
                radio_CarteSCoperteServer.setChecked(true);

            if (VG.getInstance().playerCount == 2) {
                if (VG.getInstance().starterIndex == 0)
                    radio_groupChiInizia.check(R.id.radio_iniziaSx);
                else radio_groupChiInizia.check(R.id.radio_iniziaServer);
            } else {
                if (VG.getInstance().starterIndex == 0)
                    radio_groupChiInizia.check(R.id.radio_iniziaSx);
                if (VG.getInstance().starterIndex == 1)
                    radio_groupChiInizia.check(R.id.radio_iniziaDx);
                if (VG.getInstance().starterIndex == 2)
                    radio_groupChiInizia.check(R.id.radio_iniziaServer);
                if (VG.getInstance().starterIndex == 3)
                    radio_groupChiInizia.check(R.id.radio_iniziaCompano);
            }

            attesaGiocatori();
        }

        // An invite supplies host, port and a one-letter seat: S picks left, D right, C partner.
        // The path is used only by a client without a live connection.
        if (VG.getInstance().networkHandler == null && tipoTorneo == 2 &&
                VG.getInstance().serverHost != null && VG.getInstance().port > 0 && VG.getInstance().inviteSeat.length() == 1) {
            if (VG.getInstance().inviteSeat.equalsIgnoreCase("S"))
                radioSinistra.setChecked(true);
            else if (VG.getInstance().inviteSeat.equalsIgnoreCase("D"))
                radioDestra.setChecked(true);
            else if (VG.getInstance().inviteSeat.equalsIgnoreCase("C"))
                radioCompagno.setChecked(true);

            connettiAServerInternet(VG.getInstance().serverHost, VG.getInstance().port);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop: the @Subscribe methods receive events only while the activity is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        Logger.log("CONFIG:" + configuration.toString());
        super.onConfigurationChanged(configuration);
        Logger.log("CONFIG2:" + configuration.toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared here and set in onPause; every animation call reads it.
        inPausa = false;
    }

    @Override
    public void onPause() {
        inPausa = true;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        textChronoPlayer.stop();
        if (adView != null)
            adView.destroy();

        terminato = true;
        // prossimaMano false tears every connection down. true keeps them open and saves the
        // choices for the next screen.
        if (prossimaMano == false) {
            if (VG.getInstance().networkHandler != null)
                VG.getInstance().networkHandler.disconnect();
            VG.getInstance().networkHandler = null;

            if (VG.getInstance().connection != null)
                VG.getInstance().connection.close();
            VG.getInstance().connection = null;
        } else {// tornando al menu principale
            // The saved values let the next activity restore the player count, covered cards,
            // names and radio choices for the following hand.
            VG.getInstance().playerCount = VG.getInstance().game.players;
            VG.getInstance().carteCoperte = carteCoperte;
            VG.getInstance().serverName = nomiGiocatori[3];
            VG.getInstance().partnerName = nomiGiocatori[0];
            VG.getInstance().leftPlayerName = nomiGiocatori[2];
            VG.getInstance().rightPlayerName = nomiGiocatori[1];

            VG.getInstance().starterIndex = radio_groupChiInizia.indexOfChild(findViewById(radio_groupChiInizia.getCheckedRadioButtonId()));

            VG.getInstance().savedSeatRadioId = radio_groupDoveMiMetto.getCheckedRadioButtonId();

            VG.getInstance().savedConnectionRadioId = radio_connessioneClient.getCheckedRadioButtonId();

            // Tells the listener whether a server connection is still open.
            EventBus.getDefault().post(new RestartEvent(VG.getInstance().connection == null ? false : true));
        }

        // game is cleared last because the save above reads game.players.
        VG.getInstance().game = null;
        super.onDestroy();
    }

    /**
     * Adds each pozzetto's cards hidden and flipped, then a label card: pozzetto2 first, then
     * pozzetto1. prendiPozzetto takes cards from the end of this layout and depends on that order
     * and on 11 cards per pozzetto.
     */
    private void mostraPozzetti() {
        if (VG.getInstance().pozzetto2 != null) {
            for (CardImageView c : VG.getInstance().pozzetto2) {
                c.flip();
                c.setVisibility(View.INVISIBLE);

                layoutPozzetto.addView(c);
            }
            layoutPozzetto.addView(new CardImageView(this, R.drawable.pozzetto_preso, VG.getInstance().cardHeight, null, null, null, null, false));
        }
        if (VG.getInstance().pozzetto1 != null) {

            for (CardImageView c : VG.getInstance().pozzetto1) {
                c.flip();
                c.setVisibility(View.INVISIBLE);
                layoutPozzetto.addView(c);
            }
            layoutPozzetto.addView(new CardImageView(this, R.drawable.pozzetto_non_preso, VG.getInstance().cardHeight, null, null, null, null, false));
        }
    }

    /**
     * Hides the seats that do not exist at this table size. In networked games the side strips and
     * the partner row are then sized to one card dimension.
     */
    private void adattaLayout() {
        if (VG.getInstance().player4Hand == null)
            dxLayout.setVisibility(View.INVISIBLE);
        if (VG.getInstance().player2Hand == null)
            compagnoLayout.setVisibility(View.GONE);
        if (tipoTorneo == 0) return;

        // disegna fascia di sx
        LinearLayout fasciaSx = (LinearLayout) sxLayout.getParent();
        ViewGroup.LayoutParams p = fasciaSx.getLayoutParams();
        p.width = (int) getResources().getDimension(R.dimen.cartaDPH);
        fasciaSx.setLayoutParams(p);

        // disegna fascia di dx
        if (VG.getInstance().player4Hand != null) {
            LinearLayout fasciaDx = (LinearLayout) dxLayout.getParent();
            p = fasciaDx.getLayoutParams();
            p.width = (int) getResources().getDimension(R.dimen.cartaDPH);
            fasciaDx.setLayoutParams(p);
        }
        // disegna fascia di compagno
        if (VG.getInstance().player2Hand != null) {
            p = compagnoLayout.getLayoutParams();
            p.height = (int) getResources().getDimension(R.dimen.cartaDPH);
            compagnoLayout.setLayoutParams(p);
        }
    }

    // i nomi arrivano nelle posizioni del server: li ruota secondo la mia posizione
    private void impostaNomiGiocatori(GameMessage m) {
        // At two players the server is shown at my left and the left name, which is mine, becomes
        // my own. Example at four: sitting at the server's right (seat 1), my left is the server
        // and my partner is the server's left.
        if (VG.getInstance().game.players == 2) {
            nomiGiocatori[2] = m.serverName;
            nomiGiocatori[3] = m.leftName;
            mostraNomiGiocatori(true);
            return;
        }

        if (VG.getInstance().game.seat == 0) {
            nomiGiocatori[3] = m.partnerName;
            nomiGiocatori[0] = m.serverName;
            nomiGiocatori[1] = m.leftName;
            nomiGiocatori[2] = m.rightName;
        }
        if (VG.getInstance().game.seat == 1) {
            nomiGiocatori[3] = m.rightName;
            nomiGiocatori[0] = m.leftName;
            nomiGiocatori[1] = m.partnerName;
            nomiGiocatori[2] = m.serverName;
        }
        if (VG.getInstance().game.seat == 2) {
            nomiGiocatori[3] = m.leftName;
            nomiGiocatori[0] = m.rightName;
            nomiGiocatori[1] = m.serverName;
            nomiGiocatori[2] = m.partnerName;
        }
        mostraNomiGiocatori(true);
    }


    /**
     * Does nothing when every seat is on this device; false hides the three names. Example: the
     * name "Ana" is shown as "A\nn\na". At two players only the left name is shown.
     */
    private void mostraNomiGiocatori(boolean mostra) {
        if (tipoTorneo == 0)
            return;

        if (mostra == false) {
            findViewById(R.id.nomeGiocatoreSx).setVisibility(View.GONE);
            findViewById(R.id.nomeGiocatoreCompagno).setVisibility(View.GONE);
            findViewById(R.id.nomeGiocatoreDx).setVisibility(View.GONE);
            return;
        }

        String s = "";
        int i;
        String nomePivot;
        TextView tv;

        // nomi laterali scritti in verticale, una lettera per riga
        nomePivot = nomiGiocatori[2];
        s = "";
        for (i = 0; i < nomePivot.length() - 1; i++)
            s = s + nomePivot.substring(i, i + 1) + "\n";
        s = s + nomePivot.substring(nomePivot.length() - 1, nomePivot.length());

        tv = (TextView) findViewById(R.id.nomeGiocatoreSx);
        tv.setText(s);
        tv.setVisibility(View.VISIBLE);

        if (VG.getInstance().game.players == 2)
            return;

        tv = (TextView) findViewById(R.id.nomeGiocatoreCompagno);
        tv.setText(nomiGiocatori[0]);
        tv.setVisibility(View.VISIBLE);

        nomePivot = nomiGiocatori[1];
        s = "";
        for (i = 0; i < nomePivot.length() - 1; i++)
            s = s + nomePivot.substring(i, i + 1) + "\n";

        s = s + nomePivot.substring(nomePivot.length() - 1, nomePivot.length());

        tv = (TextView) findViewById(R.id.nomeGiocatoreDx);
        tv.setText(s);
        tv.setVisibility(View.VISIBLE);
    }

    /**
     * Scores each non-empty pile. A pile worth exactly 200, 150 or 100 adds to that total and
     * count, any other value to none, and card points are summed for every pile. Example: piles
     * worth 200 and 100 give punti200 200, count200 1, punti100 100, count100 1.
     */
    private Punteggio calcolaPunteggio(ArrayList<PilaVerticale> pile) {
        Punteggio p = new Punteggio();
        ArrayList<CardImageView> cp;
        Pila pp;

        for (PilaVerticale v : pile) {
            if (v.getChildCount() == 0)
                continue;

            pp = v.getPila();

            if (pp.getPoints() == 200) {
                p.punti200 += pp.getPoints();
                p.count200++;
            }

            if (pp.getPoints() == 150) {
                p.punti150 += pp.getPoints();
                p.count150++;
            }

            if (pp.getPoints() == 100) {
                p.punti100 += pp.getPoints();
                p.count100++;
            }

            cp = v.getCards();
            p.puntiCarte += MeldRules.sumPoints(cp);
        }

        return p;
    }

    @Subscribe
    public void termina(TerminateEvent event) {
        // nextHand false also zeroes the running scores.
        prossimaMano = event.nextHand;
        if (prossimaMano == false) {
            VG.getInstance().myScore = 0;
            VG.getInstance().opponentScore = 0;
        }

        // finish leads to onDestroy, where prossimaMano decides whether the connections stay open.
        finish();
    }

    // per il client: porta il turno dalla numerazione del server alla propria
    private void convertiTurnoServer() {
        int turnoServer;
        int convertito;

        if (tipoTorneo != 2)
            return;

        turnoServer = VG.getInstance().game.kind.getTurn();
        convertito = turnoServer;


        if (posizione == 0)
            convertito = Turno.trasla(turnoServer, 4);


        if (posizione == 1)
            convertito = Turno.trasla(turnoServer, 6);


        if (posizione == 2 && VG.getInstance().game.players == 4)
            convertito = Turno.trasla(turnoServer, 2);

        if (posizione == 2 && VG.getInstance().game.players == 2) {
            if (turnoServer == 0) convertito = 2;
            if (turnoServer == 1) convertito = 3;
            if (turnoServer == 2) convertito = 0;
            if (turnoServer == 3) convertito = 1;
        }

        Logger.log("Tocca a server: " + turnoServer + " convertito: " + convertito);

        VG.getInstance().game.kind.setTurn(convertito);
    }

    /**
     * A server returning for the next hand: locks setup, points the connection at this Handler and
     * resets the flags. For each seat already connected it posts a synthetic what 5 message with
     * the stored name, so the usual handling records the seat and enables shuffling once all are
     * back.
     */
    void attesaGiocatori() {
        if (VG.getInstance().connection.numPlayers == 2)
            dueGiocatoriServer.setChecked(true);
        abilitaControlliServer(false);
        VG.getInstance().connection.setHandler(gestoreMessaggi);

        scriviInfo(null);

        compagnoConnesso = false;
        dxConnesso = false;
        sxConnesso = false;

        textInfo.post(new Runnable() {
            @Override
            public void run() {
                gestoreMessaggi.obtainMessage(2, "In attesa di tutti i giocatori....".getBytes().length, 0, "In attesa di tutti i giocatori....".getBytes()).sendToTarget();

                sxConnesso = VG.getInstance().connection.isThirdConnected();
                if (sxConnesso) {
                    byte[] b = nomiGiocatori[2].getBytes();
                    gestoreMessaggi.obtainMessage(5, 2, b.length, b).sendToTarget();
                } else {
                    scriviInfo("Sx non connesso o non pronto");
                }

                if (VG.getInstance().connection.numPlayers > 2) {
                    compagnoConnesso = VG.getInstance().connection.isFirstConnected();
                    if (compagnoConnesso) {
                        byte[] b = nomiGiocatori[0].getBytes();
                        gestoreMessaggi.obtainMessage(5, 0, b.length, b).sendToTarget();
                    } else {
                        scriviInfo("Copmagno non connesso o non pronto");
                    }
                    dxConnesso = VG.getInstance().connection.isSecondConnected();
                    if (dxConnesso) {
                        byte[] b = nomiGiocatori[1].getBytes();
                        gestoreMessaggi.obtainMessage(5, 1, b.length, b).sendToTarget();
                    } else {
                        scriviInfo("Dx non connesso o non pronto");
                    }
                }

            }
        });
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation before doing the normal back action.
        Logger.showConfirm(this, "Uscire ?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                TorneoActivity.super.onBackPressed();
            }
        }, null);
    }


    @OnClick(R.id.imageMenu)
    void popupMenu(final View v) {
        final PopupMenu popup = new PopupMenu(this, v);
        popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
        if (tipoTorneo == 0)
            popup.getMenu().findItem(R.id.popup_menu_nomi_giocatori).setVisible(false);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.popup_menu_abbassaP:
                        // Each step is 10% of the base margin. Lowering raises the margin to at
                        // least base plus one step; raising stops once the margin would drop below
                        // one step. Example: base 100 px, step 10, so lowering from 0 gives 110.
                        // The popup is shown again after every change.
                        float margineBase = getResources().getDimension(R.dimen.margineSottoPilaMia);
                        float marg = margineBase * 0.10f;
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mioLayout.getLayoutParams();
                        params.bottomMargin = (int) (params.bottomMargin + marg);
                        if (params.bottomMargin < margineBase + marg)
                            params.bottomMargin = (int) (margineBase + marg);
                        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin);

                        mioLayout.setLayoutParams(params);
                        mioLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                popup.show();
                            }
                        });
                        return true;
                    case R.id.popup_menu_alzaP:
                        float marg2 = getResources().getDimension(R.dimen.margineSottoPilaMia) * 0.10f;
                        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) mioLayout.getLayoutParams();
                        params2.bottomMargin = (int) (params2.bottomMargin - marg2);
                        if (params2.bottomMargin < marg2) return true;
                        params2.setMargins(params2.leftMargin, params2.topMargin, params2.rightMargin, params2.bottomMargin);

                        mioLayout.setLayoutParams(params2);
                        mioLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                popup.show();
                            }
                        });
                        return true;
                    case R.id.popup_menu_zoomM:
                        // Zooming scales the deck container's height and every pile container's
                        // width by 0.9, or by 1.1 in the next case. The int result is truncated,
                        // so 101 becomes 90, and repeated zooms drift slightly.
                        LinearLayout contenitore = (LinearLayout) mazzetto.getParent();
                        params2 = (LinearLayout.LayoutParams) contenitore.getLayoutParams();

                        params2.height *= 0.90f;

                        contenitore.setLayoutParams(params2);

                        for (PilaVerticale p : verticaliMie) {
                            ScrollView sv = (ScrollView) p.getParent();
                            contenitore = (LinearLayout) sv.getParent();
                            params2 = (LinearLayout.LayoutParams) contenitore.getLayoutParams();

                            params2.width *= 0.90f;

                            contenitore.setLayoutParams(params2);
                        }

                        fasciaCentraleMia.post(new Runnable() {
                            @Override
                            public void run() {
                                fasciaCentraleMia.spreadCards();
                            }
                        });

                        for (PilaVerticale p : verticaliAvversari) {
                            ScrollView sv = (ScrollView) p.getParent();
                            contenitore = (LinearLayout) sv.getParent();
                            params2 = (LinearLayout.LayoutParams) contenitore.getLayoutParams();

                            params2.width *= 0.90f;

                            contenitore.setLayoutParams(params2);
                        }


                        fasciaCentraleAvversari.post(new Runnable() {
                            @Override
                            public void run() {
                                fasciaCentraleAvversari.spreadCards();
                                popup.show();
                            }
                        });


                        return true;
                    case R.id.popup_menu_zoomP:
                        contenitore = (LinearLayout) mazzetto.getParent();
                        params2 = (LinearLayout.LayoutParams) contenitore.getLayoutParams();

                        params2.height *= 1.10f;

                        contenitore.setLayoutParams(params2);

                        for (PilaVerticale p : verticaliMie) {
                            ScrollView sv = (ScrollView) p.getParent();
                            contenitore = (LinearLayout) sv.getParent();
                            params2 = (LinearLayout.LayoutParams) contenitore.getLayoutParams();

                            params2.width *= 1.10f;

                            contenitore.setLayoutParams(params2);
                        }

                        fasciaCentraleMia.post(new Runnable() {
                            @Override
                            public void run() {
                                fasciaCentraleMia.spreadCards();
                            }
                        });

                        for (PilaVerticale p : verticaliAvversari) {
                            ScrollView sv = (ScrollView) p.getParent();
                            contenitore = (LinearLayout) sv.getParent();
                            params2 = (LinearLayout.LayoutParams) contenitore.getLayoutParams();

                            params2.width *= 1.10f;

                            contenitore.setLayoutParams(params2);
                        }


                        fasciaCentraleAvversari.post(new Runnable() {
                            @Override
                            public void run() {
                                fasciaCentraleAvversari.spreadCards();
                                popup.show();
                            }
                        });

                        return true;
                    case R.id.popup_menu_pozzetto:
                        if (layoutPozzetto.getVisibility() == View.GONE)
                            layoutPozzetto.setVisibility(View.VISIBLE);
                        else layoutPozzetto.setVisibility(View.GONE);
                        return true;
                    case R.id.popup_menu_nomi_giocatori:
                        if (findViewById(R.id.nomeGiocatoreSx).getVisibility() == View.GONE)
                            mostraNomiGiocatori(true);
                        else mostraNomiGiocatori(false);
                        return true;
                    default:
                        return false;
                }
            }
        });

        // forza la visualizzazione delle icone nel menu
        try {
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper
                            .getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable e) {
        }


        popup.show();
    }
}
