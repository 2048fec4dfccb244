/*
 * Connects InizioActivity's layout to its code. The constructor finds the player-name TextView and
 * seven buttons in the source view, stores the TextView on the target, and gives each button a
 * debounced click listener that calls the matching target method with the clicked view. Each
 * button is kept in a field so unbind can later remove its listener. unbind works once after
 * construction, and a second call throws because target is already null.
 */
package it.dalnevia.burracoconamici;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Legame delle View con il codice
 */
public class InizioActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, which uses null as the sign that bindings were
   * already cleared.
   */
  private InizioActivity target;

  /**
   * This and the following button fields are kept only so unbind can detach the listener set on
   * each button.
   */
  private View viewUscita;

  private View viewVediCarte;

  private View viewTorneoTest;

  private View viewTorneoServer;

  private View viewTorneoClient;

  private View viewGuida;

  private View viewConfig;

  public InizioActivity_ViewBinding(InizioActivity target, View source) {
    this.target = target;

    View view;
    // Required lookups fail at once if the layout lacks the id, and the quoted string names the
    // field or method in that error.
    target.nomeGiocatore = Utils.findRequiredViewAsType(source, R.id.textViewNomeGiocatore, "field 'nomeGiocatore'", TextView.class);
    view = Utils.findRequiredView(source, R.id.buttonUscita, "method 'esci'");
    viewUscita = view;
    // The anonymous listener captures target, so the button keeps the activity reachable until
    // unbind removes it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.esci(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonVediCarte, "method 'vediCarte'");
    viewVediCarte = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.vediCarte(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonTorneoTest, "method 'torneoDiTest'");
    viewTorneoTest = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.torneoDiTest(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonTorneoServer, "method 'torneoServer'");
    viewTorneoServer = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.torneoServer(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonTorneoClient, "method 'torneoClient'");
    viewTorneoClient = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.torneoClient(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonGuida, "method 'guida'");
    viewGuida = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.guida(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonConfig, "method 'config'");
    viewConfig = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.config(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    InizioActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later call fail the check above instead of reaching the
    // nulled view fields.
    this.target = null;

    target.nomeGiocatore = null;

    // Removing each listener drops the button's captured reference to the target.
    viewUscita.setOnClickListener(null);
    viewUscita = null;
    viewVediCarte.setOnClickListener(null);
    viewVediCarte = null;
    viewTorneoTest.setOnClickListener(null);
    viewTorneoTest = null;
    viewTorneoServer.setOnClickListener(null);
    viewTorneoServer = null;
    viewTorneoClient.setOnClickListener(null);
    viewTorneoClient = null;
    viewGuida.setOnClickListener(null);
    viewGuida = null;
    viewConfig.setOnClickListener(null);
    viewConfig = null;
  }
}
