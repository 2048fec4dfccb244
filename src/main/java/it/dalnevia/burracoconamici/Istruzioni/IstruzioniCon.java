/*
 * Shows a short guide to the connection types the game supports, with tutorial-begin and
 * tutorial-complete analytics events logged around it. onCreate logs the begin event and adds the
 * slides in display order. Done and Skip both go through finishTutorial, which logs completion if
 * analytics was set up and then closes the activity. The slide count depends on the Android
 * version: eight from Android 6.0 on, and seven before that.
 */
package it.dalnevia.burracoconamici.Istruzioni;

import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro2;
import com.google.firebase.analytics.FirebaseAnalytics;

import intro.IntroSlide;

import it.dalnevia.burracoconamici.R;

public class IstruzioniCon extends AppIntro2
{
    /**
     * Assigned only in onCreate, so finishTutorial has to check it for null.
     */
    private FirebaseAnalytics analytics = null;

    private void finishTutorial() {
        if (analytics != null)
        {
            Bundle bundle = new Bundle();
            // "NetTutorial" keeps this guide's events apart from the app tutorial's, and it must
            // match the name used for the begin event below.
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "NetTutorial");
            analytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, bundle);
        }
        // Runs whether or not analytics exists, so Done or Skip always closes the guide.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity runs onCreate again, so the begin event may be logged more than
        // once per viewing.
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "NetTutorial");
        analytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN, bundle);
        addSlide (IntroSlide.newInstance("Connessioni",
                "Questa breve guida vi illustrerà tutte le connessioni supportate da 'Braritec con Amici' (BCA in futuro), mettendo in evidenza pro e contro di ognuna.",
                R.drawable._connessioni));

        // Android never uses 0 as a resource ID, so the Bluetooth, both Wi-Fi slides and the
        // permission slide pass no drawable.
        addSlide (IntroSlide.newInstance("Bluetooth",
                "Il Bluetooth è lo standard per la connessione di quasi tutti i dispositivi in commercio (Auricolari, Auto, Orologi, ...).\n" +
                        "Questa connessione ha una portata di circa 10 metri, è molto stabile, però a volte i dispositivi non si 'vedono'.\n" +
                        "In questo caso prima di usare BCA è necessario 'accoppiare' a mano i dispositivi direttamente dall'apposito menù.\n" +
                        "E' possibile che durante l'aggancio venga visualizzata la finestra per l'accoppiamento, ovviamente si deve accettare.\n" +
                        "E' la connessione predefinita di BCA.",
                 0));

        addSlide (IntroSlide.newInstance("Wifi (stessa rete)",
                "Questa connessione è la più veloce, ma può essere usata da persone all'interno della stessa 'rete'.\n" +
                        "Cioè i giocatori di BCA devono essere TUTTI collegati con lo stesso Router o Access Point.\n" +
                        "Ha una copertura equivalente alla copertura del Router.\n" +
                        "Per stabilire una connessione il Router deve essere abilitato, e non tutti lo sono.\n" +
                        "Se non va, bisogna entrare nel Router e cercare una voce simile a ' AP isolation' che deve essere disattivata.\n" +
                        "Per esperienza personale ogni tanto i vecchi modelli di cellulari perdono la connessione",
                 0));

        addSlide (IntroSlide.newInstance("Wifi (Direct)",
                "Questa connessione diretta tra 2 dispositivi (inizialmente chiamata Wi-Fi P2P) permette di fondere le 2 precedenti.\n" +
                        "Come il Bluetooth non ha bisogno di un Router dove sono tutti collegati, ma ha comunque la portata del Wifi, molto più ampia del Bluetooth.\n" +
                        "Sarebbe la migliore da usare ovviamente, se non che, non tutti i dispositivi sono compatibili e ogni tanto cade la connessione quando un dispositivo è sia connesso in Direct, sia connesso con il Router.\n" +
                        "Insomma, da provare per vedere.",
                 0));

        // Runtime permissions arrived with API level 23 (Android 6.0, M), so the
        // location-permission slide is added only on those versions. Older devices see one slide
        // fewer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            addSlide (IntroSlide.newInstance("Permessi",
                    "Come ampiamente documentato in internet, sia la connessione Bluetooth, sia la connessione Wifi Direct hanno bisogno dei permessi per la localizzazione abilitati.\n" +
                            "Questo è il motivo per cui l'applicazione BCA chiede di concedere i permessi per la localizzazione (Android 6.0 o superiori).\n" +
                            "BCA non tiene traccia della posizione in nessuna maniera.",
                     0));
        }

        // The three quotation slides close the guide, each with its own image.
        addSlide (IntroSlide.newInstance("Aforismo 1", "Si può scoprire di più su una persona in un’ora di gioco che in un anno di conversazione.\n(Platone)",
                R.drawable._platone));

        addSlide (IntroSlide.newInstance("Aforismo 2", "Il bambino che non gioca non è un bambino, ma l’adulto che non gioca ha perso per sempre il bambino che ha dentro di sé.\n(Pablo Neruda)",
                R.drawable._pabloneruda));

        addSlide (IntroSlide.newInstance("Aforismo 3", "Quando il gioco si fa duro… i duri cominciano a giocare.\n(John Belushi)",
                R.drawable._belushi));
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        finishTutorial();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        // Skip is logged as completion too, with the same event as Done.
        super.onSkipPressed(currentFragment);
        finishTutorial();
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        // Only delegates to the superclass, so no per-slide tracking happens here.
        super.onSlideChanged(oldFragment, newFragment);
    }
}
