/*
 * Binds TorneoActivity's views and click handlers. The constructor looks up each required view by
 * id, casts it and assigns it to the activity's fields, then attaches debouncing click listeners
 * that forward to the activity's methods. unbind() reverses this by clearing the fields and
 * removing the listeners. It can run only once per binding; a second call throws. The activity's
 * fields are usable only between construction and unbind().
 */
package it.dalnevia.burracoconamici.Activity;

import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import it.dalnevia.burracoconamici.Helper.FilaPileCentrali;
import it.dalnevia.burracoconamici.Helper.PilaCompagno;
import it.dalnevia.burracoconamici.Helper.PilaDestra;
import it.dalnevia.burracoconamici.Helper.PilaMia;
import it.dalnevia.burracoconamici.Helper.PilaScarti;
import it.dalnevia.burracoconamici.Helper.PilaSinistra;
import it.dalnevia.burracoconamici.R;

public class TorneoActivity_ViewBinding implements Unbinder {
    /**
     * The activity being bound. It is set to null by unbind(), which is how a repeated unbind is
     * detected.
     */
    private TorneoActivity target;

    /**
     * Each view that gets a listener is kept here, so unbind() can remove the listener even from
     * views the activity has no field for, such as imageMenu and the three close buttons.
     */
    private View viewPilaScarti;
    private View viewMazzetto;
    private View viewDaiLeCarteServer;
    private View viewStartServer;
    private View viewStopServer;
    private View viewStopClient;
    private View viewStartClient;
    private View viewMischiaLeCarteServer;
    private View viewMenu;
    private View viewChiudiTest;
    private View viewChiudiClient;
    private View viewChiudiServer;
    private View viewMischiaLeCarteTest;
    private View viewDaiLeCarteTest;

    /**
     * Utils.findRequiredView throws when an id is not found in source. The quoted description
     * string names the field or method in that error message.
     */
    public TorneoActivity_ViewBinding(TorneoActivity target, View source) {
        this.target = target;

        View view;
        target.textInfo = Utils.findRequiredViewAsType(source, R.id.textInfo, "field 'textInfo'", TextView.class);
        target.miaPila = Utils.findRequiredViewAsType(source, R.id.miaPila, "field 'miaPila'", PilaMia.class);
        target.compagnoPila = Utils.findRequiredViewAsType(source, R.id.compagnoPila, "field 'compagnoPila'", PilaCompagno.class);
        target.sinistraPila = Utils.findRequiredViewAsType(source, R.id.sinistraPila, "field 'sinistraPila'", PilaSinistra.class);
        target.destraPila = Utils.findRequiredViewAsType(source, R.id.destraPila, "field 'destraPila'", PilaDestra.class);
        // This view is stored both as the pilaScarti field and as the owner of the
        // clickSuPilaScarti listener, so it is looked up once and then cast.
        view = Utils.findRequiredView(source, R.id.pilaScarti, "field 'pilaScarti' and method 'clickSuPilaScarti'");
        target.pilaScarti = Utils.castView(view, R.id.pilaScarti, "field 'pilaScarti'", PilaScarti.class);
        viewPilaScarti = view;
        // DebouncingOnClickListener drops clicks that arrive before the previous one has been
        // handled, so a quick double tap calls clickSuPilaScarti only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickSuPilaScarti(v);
            }
        });
        target.fasciaCentraleMia = Utils.findRequiredViewAsType(source, R.id.fasciaCentraleLayoutMio, "field 'fasciaCentraleMia'", FilaPileCentrali.class);
        target.fasciaCentraleAvversari = Utils.findRequiredViewAsType(source, R.id.fasciaCentraleLayoutAvversari, "field 'fasciaCentraleAvversari'", FilaPileCentrali.class);
        target.mioFrame = Utils.findRequiredViewAsType(source, R.id.mioframe, "field 'mioFrame'", FrameLayout.class);
        view = Utils.findRequiredView(source, R.id.mazzetto, "field 'mazzetto' and method 'clickSuMazzetto'");
        target.mazzetto = Utils.castView(view, R.id.mazzetto, "field 'mazzetto'", RelativeLayout.class);
        viewMazzetto = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickSuMazzetto(v);
            }
        });
        target.layoutPozzetto = Utils.findRequiredViewAsType(source, R.id.layoutPozzetto, "field 'layoutPozzetto'", RelativeLayout.class);
        target.mioLayout = Utils.findRequiredViewAsType(source, R.id.mioLayout, "field 'mioLayout'", LinearLayout.class);
        target.compagnoLayout = Utils.findRequiredViewAsType(source, R.id.compagnoLayout, "field 'compagnoLayout'", LinearLayout.class);
        target.dxLayout = Utils.findRequiredViewAsType(source, R.id.dxLayout, "field 'dxLayout'", LinearLayout.class);
        target.sxLayout = Utils.findRequiredViewAsType(source, R.id.sxLayout, "field 'sxLayout'", LinearLayout.class);
        // daiLeCarte is reached from two buttons, this server button and buttonDaiLeCarteTest
        // further down. The handler receives the clicked view and can tell them apart.
        view = Utils.findRequiredView(source, R.id.buttonDaiLeCarteServer, "field 'buttonDaiLeCarteServer' and method 'daiLeCarte'");
        target.buttonDaiLeCarteServer = Utils.castView(view, R.id.buttonDaiLeCarteServer, "field 'buttonDaiLeCarteServer'", Button.class);
        viewDaiLeCarteServer = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.daiLeCarte(v);
            }
        });
        target.textChronoPlayer = Utils.findRequiredViewAsType(source, R.id.textChronoPlayer, "field 'textChronoPlayer'", Chronometer.class);
        target.radio_groupChiInizia = Utils.findRequiredViewAsType(source, R.id.radio_groupChiInizia, "field 'radio_groupChiInizia'", RadioGroup.class);
        target.radio_groupDoveMiMetto = Utils.findRequiredViewAsType(source, R.id.radio_groupDoveMiMetto, "field 'radio_groupDoveMiMetto'", RadioGroup.class);
        target.radio_connessioneServer = Utils.findRequiredViewAsType(source, R.id.radio_connessioneServer, "field 'radio_connessioneServer'", RadioGroup.class);
        target.radio_connessioneClient = Utils.findRequiredViewAsType(source, R.id.radio_connessioneClient, "field 'radio_connessioneClient'", RadioGroup.class);
        target.radio_CarteSCoperteServer = Utils.findRequiredViewAsType(source, R.id.radio_CarteSCoperteServer, "field 'radio_CarteSCoperteServer'", RadioButton.class);
        target.dueGiocatoriServer = Utils.findRequiredViewAsType(source, R.id.radio_dueGiocatoriServer, "field 'dueGiocatoriServer'", RadioButton.class);
        target.quattroGiocatoriServer = Utils.findRequiredViewAsType(source, R.id.radio_quattroGiocatoriServer, "field 'quattroGiocatoriServer'", RadioButton.class);
        view = Utils.findRequiredView(source, R.id.buttonStartServer, "field 'buttonStartServer' and method 'startBTServer'");
        target.buttonStartServer = Utils.castView(view, R.id.buttonStartServer, "field 'buttonStartServer'", Button.class);
        viewStartServer = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.startBTServer(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.buttonStopServer, "field 'buttonStopServer' and method 'annullaBTServer'");
        target.buttonStopServer = Utils.castView(view, R.id.buttonStopServer, "field 'buttonStopServer'", Button.class);
        viewStopServer = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.annullaBTServer(v);
            }
        });
        // These radio buttons are only stored as fields. None gets a listener here, so their state
        // is read by the activity's own code.
        target.radioIniziaCompagno = Utils.findRequiredViewAsType(source, R.id.radio_iniziaCompano, "field 'radioIniziaCompagno'", RadioButton.class);
        target.radioIniziaDx = Utils.findRequiredViewAsType(source, R.id.radio_iniziaDx, "field 'radioIniziaDx'", RadioButton.class);
        target.radioIniziaServer = Utils.findRequiredViewAsType(source, R.id.radio_iniziaServer, "field 'radioIniziaServer'", RadioButton.class);
        target.radioIniziaSx = Utils.findRequiredViewAsType(source, R.id.radio_iniziaSx, "field 'radioIniziaSx'", RadioButton.class);
        target.radioCompagno = Utils.findRequiredViewAsType(source, R.id.radioCompagno, "field 'radioCompagno'", RadioButton.class);
        target.radioDestra = Utils.findRequiredViewAsType(source, R.id.radioDestra, "field 'radioDestra'", RadioButton.class);
        target.radioSinistra = Utils.findRequiredViewAsType(source, R.id.radioSinistra, "field 'radioSinistra'", RadioButton.class);
        // Unlike the other handlers, stopClient takes no argument, so the clicked view is not
        // passed on.
        view = Utils.findRequiredView(source, R.id.buttonStopClient, "field 'buttonStopClient' and method 'stopClient'");
        target.buttonStopClient = Utils.castView(view, R.id.buttonStopClient, "field 'buttonStopClient'", Button.class);
        viewStopClient = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.stopClient();
            }
        });
        view = Utils.findRequiredView(source, R.id.buttonStartClient, "field 'buttonStartClient' and method 'startBTClient'");
        target.buttonStartClient = Utils.castView(view, R.id.buttonStartClient, "field 'buttonStartClient'", Button.class);
        viewStartClient = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.startBTClient(v);
            }
        });
        // mischiaLeCarteServerETest is shared with buttonMischiaLeCarteTest below, and only this
        // server button is also stored as a field.
        view = Utils.findRequiredView(source, R.id.buttonMischiaLeCarteServer, "field 'buttonMischiaLeCarteServer' and method 'mischiaLeCarteServerETest'");
        target.buttonMischiaLeCarteServer = Utils.castView(view, R.id.buttonMischiaLeCarteServer, "field 'buttonMischiaLeCarteServer'", Button.class);
        viewMischiaLeCarteServer = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.mischiaLeCarteServerETest(v);
            }
        });
        // imageMenu has no field in the activity. The view is kept only in viewMenu so its
        // listener can be removed later.
        view = Utils.findRequiredView(source, R.id.imageMenu, "method 'popupMenu'");
        viewMenu = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.popupMenu(v);
            }
        });
        // buttonChiudiTest, buttonChiudiClient and buttonChiudiServer all call chiudiTutto. None
        // of the three is stored in the activity.
        view = Utils.findRequiredView(source, R.id.buttonChiudiTest, "method 'chiudiTutto'");
        viewChiudiTest = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.chiudiTutto();
            }
        });
        view = Utils.findRequiredView(source, R.id.buttonChiudiClient, "method 'chiudiTutto'");
        viewChiudiClient = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.chiudiTutto();
            }
        });
        view = Utils.findRequiredView(source, R.id.buttonChiudiServer, "method 'chiudiTutto'");
        viewChiudiServer = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.chiudiTutto();
            }
        });
        view = Utils.findRequiredView(source, R.id.buttonMischiaLeCarteTest, "method 'mischiaLeCarteServerETest'");
        viewMischiaLeCarteTest = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.mischiaLeCarteServerETest(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.buttonDaiLeCarteTest, "method 'daiLeCarte'");
        viewDaiLeCarteTest = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.daiLeCarte(v);
            }
        });
    }

    @Override
    public void unbind() {
        // this.target is copied and cleared first, so any second call finds it null and throws
        // before touching anything.
        TorneoActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Every field assigned in the constructor is set back to null. Activity code that runs
        // after unbind() will see null views rather than detached ones.
        target.textInfo = null;
        target.miaPila = null;
        target.compagnoPila = null;
        target.sinistraPila = null;
        target.destraPila = null;
        target.pilaScarti = null;
        target.fasciaCentraleMia = null;
        target.fasciaCentraleAvversari = null;
        target.mioFrame = null;
        target.mazzetto = null;
        target.layoutPozzetto = null;
        target.mioLayout = null;
        target.compagnoLayout = null;
        target.dxLayout = null;
        target.sxLayout = null;
        target.buttonDaiLeCarteServer = null;
        target.textChronoPlayer = null;
        target.radio_groupChiInizia = null;
        target.radio_groupDoveMiMetto = null;
        target.radio_connessioneServer = null;
        target.radio_connessioneClient = null;
        target.radio_CarteSCoperteServer = null;
        target.dueGiocatoriServer = null;
        target.quattroGiocatoriServer = null;
        target.buttonStartServer = null;
        target.buttonStopServer = null;
        target.radioIniziaCompagno = null;
        target.radioIniziaDx = null;
        target.radioIniziaServer = null;
        target.radioIniziaSx = null;
        target.radioCompagno = null;
        target.radioDestra = null;
        target.radioSinistra = null;
        target.buttonStopClient = null;
        target.buttonStartClient = null;
        target.buttonMischiaLeCarteServer = null;

        // The listeners capture the constructor's target parameter, not this.target. Clearing the
        // field above does not stop them calling into the activity, so each listener is removed
        // from its view here.
        viewPilaScarti.setOnClickListener(null);
        viewPilaScarti = null;
        viewMazzetto.setOnClickListener(null);
        viewMazzetto = null;
        viewDaiLeCarteServer.setOnClickListener(null);
        viewDaiLeCarteServer = null;
        viewStartServer.setOnClickListener(null);
        viewStartServer = null;
        viewStopServer.setOnClickListener(null);
        viewStopServer = null;
        viewStopClient.setOnClickListener(null);
        viewStopClient = null;
        viewStartClient.setOnClickListener(null);
        viewStartClient = null;
        viewMischiaLeCarteServer.setOnClickListener(null);
        viewMischiaLeCarteServer = null;
        viewMenu.setOnClickListener(null);
        viewMenu = null;
        viewChiudiTest.setOnClickListener(null);
        viewChiudiTest = null;
        viewChiudiClient.setOnClickListener(null);
        viewChiudiClient = null;
        viewChiudiServer.setOnClickListener(null);
        viewChiudiServer = null;
        viewMischiaLeCarteTest.setOnClickListener(null);
        viewMischiaLeCarteTest = null;
        viewDaiLeCarteTest.setOnClickListener(null);
        viewDaiLeCarteTest = null;
    }
}
