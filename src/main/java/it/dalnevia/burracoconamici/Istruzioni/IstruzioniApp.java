/*
 * Shows an eleven-slide swipeable introduction to the app and records when it starts and ends as
 * analytics events. onCreate logs a tutorial-begin event and then adds the slides in display
 * order. Pressing Done or Skip goes through finishTutorial, which logs a tutorial-complete event
 * and closes the activity. The analytics field is the only state these paths share. Both events
 * carry the same item name so that they can be matched to each other.
 */
package it.dalnevia.burracoconamici.Istruzioni;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro2;
import com.google.firebase.analytics.FirebaseAnalytics;

import intro.IntroSlide;

import it.dalnevia.burracoconamici.R;

public class IstruzioniApp extends AppIntro2
{
    /**
     * Set only in onCreate and null until then, which is why finishTutorial checks it before
     * logging.
     */
    private FirebaseAnalytics analytics = null;

    /**
     * Shared end path for Done and Skip. The completion event is logged only when analytics
     * exists, but finish() runs in every case, so the tutorial always closes.
     */
    private void finishTutorial() {
        if (analytics != null)
        {
            Bundle bundle = new Bundle();
            // This must stay identical to the item name of the begin event in onCreate, or the
            // begin and complete events no longer pair up. The connection guide uses a different
            // name.
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "AppTutorial");
            analytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, bundle);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires the superclass onCreate to be called, and it runs first so the intro
        // activity is set up before any slide is added.
        super.onCreate(savedInstanceState);

        // onCreate runs again whenever the activity is recreated, for example after a rotation, so
        // the begin event can be logged more than once for a single viewing.
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "AppTutorial");
        analytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN, bundle);

        // Slides appear in the order they are added: welcome, test tournament, selection, sorting,
        // menu, server, server start, client start, scan, real tournament and shuffling. The last
        // argument is the slide's drawable. Android never uses 0 as a resource ID, so this welcome
        // slide names no image.
        addSlide (IntroSlide.newInstance("Braritec con @mici",
                "Benvenuti a 'Braritec con amici' (BCA in futuro), questa breve guida vi illustrerà le basi d'uso di questa applicazione per il gioco del braritec.\n" +
                        "Bca non è una app per giocare online, ne per giocare contro il computer, ma bensì per giocare con gli amici vicini (fisicamente vicini).\n" +
                        "Bca non ti insegnerà a giocare, si presume tu sia già un giocatore di Braritec.\n" +
                        "Per prendere manualità si può iniziare con il 'Torneo di Test', dove si giocherà a carte scoperte e da soli.\n" +
                        "BCA usa l'accellerazione hardware per l'animazione delle carte, se si hanno problemi andare nella configurazione e disattivarla.",
                0));


        // Explains the unshuffled-deck option, which lets a single player set up unlikely meld
        // combinations to check how the game responds.
        addSlide (IntroSlide.newInstance("Torneo di prova",
                "Selezionare il numero di giocatori.\n" +
                        "Chi deve iniziare.\n" +
                        "Se il mazzo è mischiato o no.\n" +
                        "Il mazzo NON mischiato serve per effettuare le prove di calata e le varie combinazioni più improbabili, per testare la correttezza di risposta di BCA.\n\n" +
                        "QUI' GIOCHERAI DA SOLO FACENDO LE VECI DI TUTTI E 4 I GIOCATORI.", R.drawable._torneo_di_prova));

        // Describes the tap-to-select flow: raise a card, then touch a pile, the discard strip or
        // the deck.
        addSlide (IntroSlide.newInstance("Selezione", "Tenere presente che la fascia colorata di giallo, rappresenta il giocatore che è di mano in quel momento.\n" +
                "1. Per selezionare la carta basta toccarla, si alzerà rispetto alle altre, stessa cosa per deselezionarla.\n" +
                "2. Scegliere poi la pila su cui scendere, che può essere già esistente o nuova (di colore più chiaro), clikkarci sopra.\n" +
                "3. Per scartare una carta, selezionarla e toccare sopra la scriscia degli scarti.\n" +
                "3a. Toccare sopra la carta coperta quando si deve pescare o sopra le carte scoperte quando si raccolgono gli scarti.", R.drawable._selezione));

        // Swiping right-to-left sorts by number and left-to-right by suit, as the slide text
        // states.
        addSlide (IntroSlide.newInstance("Ordinamento", "E' possibile ordinare le carte per seme o per numero.\n" +
                "Si può ordinare toccando gli appositi simboli o facendo uno swipe nella parte bassa dello schermo, tra la parte alta della carta ed il bordo di contenimento.\n" +
                "Uno swipe da destra a sinistra ordina per numero, da sinistra a destra ordina per seme.", R.drawable._ordinamento));

        addSlide (IntroSlide.newInstance("Altro", "In alto a destra è presente un menù con varie voci, che possono cambiare nelle varie versioni del programma, ma servono tutte per aggiustare al meglio la visualizzazione del tavolo sullo schermo del vostro dispositivo.\n" +
                "C'è anche un piccolo cronometro di mano, ed il numero delle carte, sia quelle rimanenti nel mazzetto, sia quelle in mano ai giocatori", R.drawable._menu));

        addSlide (IntroSlide.newInstance("Server", "Una volta preso manualità, si può iniziare a giocare.\n" +
                "In una partita un giocatore deve fare da 'Server' (cioè il suo dispositivo è quello principale a cui gli altri si devono connettere).\n" +
                "Quindi una volta deciso si avvia il server, selezionando i vari parametri (vedere guida alle connessioni) e si aspetta che tutti i giocatori siano collegati.\n" +
                "Se ci sono difficoltà nella connessione provare a cambiare il 'Server' con un altro giocatore, preferibilmente colui con il dispositivo più 'nuovo'.", R.drawable._server));

        // Warns that losing the server ends the whole game, while a lost client only freezes the
        // table until it returns.
        addSlide (IntroSlide.newInstance("Inizio SERVER",
                "Come si vede dalla figura, c'è una finestra di informazioni, dove si possono vedere i collegamenti in arrivo.\n" +
                        "Una volta collegati tutti i giocatiri, 'Mischiare le carte' e 'Dare le carte'.\n\n" +
                        "SE DURANTE LA PARTITA IL SERVER CADE, VA IN CRASH O INTERROMPE LA CONNESSIONE, TUTTA LA PARTITA VERRA' PERSA, SE UN SINGOLO CLIENT PERDE LA CONNESSIONE, IL TAVOLO E' CONGELATO FINO AL RIENTRO.",
                R.drawable._server_log));

        // The slide text tells clients they must pick the left seat in two-player mode.
        addSlide (IntroSlide.newInstance("Inizio CLIENT",
                "Il client deve selezionare dove vuole posizionarsi rispetto al giocatore server, selezionare il tipo di connessione, che ovviamente deve essere la stessa, e fare 'Cerca server di gioco'.\n" +
                        "ATTENZIONE: per la modalità 2 giocatori, è obbligatorio per il client scegliere la posizione SINISTRA.",
                R.drawable._client));

        addSlide (IntroSlide.newInstance("Scansione",
                "Una volta 'Cercato il server' comparirà la finestra di scansione, che elencherà i dispositivi trovati nelle vicinanze.\n" +
                        "Clikkare su 'Scan' e poi selezionare quello appropriato.\n" +
                        "Nel caso della scelta Bluetooh, compariranno per primi i dispositivi già 'accoppiati', che potrebbero anche non essere nelle vicinanze.\n" +
                        "Se quello che cercate è già 'accoppiato' potete selezionarlo, in caso contrario clikkate su 'Scan' e cercatene altri.",
                R.drawable._client_scansione));

        addSlide (IntroSlide.newInstance("Torneo",
                "Ovviamente in un torneo reale, la schermata è diversa dal torneo di prova, le carte sono coperte e si vede il nome del giocatore.\n" +
                        "E' utile mensionare la possibilità di ingrandire/rimpiccolire le carte, mostrare/nascondere il nome dei gicatori ed il pozzetto, ed 'alzare' le mie carte per meglio visualizzarle, tutto tramite il menù in alto a destra.\n" +
                        "Tutto questo per pesone come me che sono ciechate :-)\n" +
                        "Buon gioco e leggete anche la guida alle connessioni.",
                R.drawable._torneo_reale));

        // Closing slide. Its text names Collections.shuffle as the shuffling method.
        addSlide (IntroSlide.newInstance("Mescolamento",
                "Il metodo di mescolamento carte è quello standard di Android.\n" +
                        "BCA usa una funzione JAVA che si chiama 'Collections.shuffle', ben documentata e con i sorgenti disponibili su internet.",
                R.drawable._shuffle));
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        // AppIntro2 handles the press first, then the event is logged and the activity closes.
        super.onDonePressed(currentFragment);
        finishTutorial();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        // Skipping ends the tutorial the same way as Done, so a skipped tutorial is also logged as
        // complete.
        super.onSkipPressed(currentFragment);
        finishTutorial();
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        // Only delegates to the superclass, so nothing is tracked per slide.
        super.onSlideChanged(oldFragment, newFragment);
    }
}
