/*
 * Binds ScansionaFragmentBth's views. The constructor finds each required view in the inflated
 * layout by id, casts it into the matching target field, and attaches click listeners that call
 * ButtonScan and ButtonChiudi. unbind undoes all of this and can run only once.
 */
package it.dalnevia.burracoconamici.network.bluetooth;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import it.dalnevia.burracoconamici.R;

public class ScansionaFragmentBth_ViewBinding implements Unbinder {
  private ScansionaFragmentBth target;

  /**
   * The button views are kept so unbind can remove their listeners after the target fields are
   * cleared.
   */
  private View scanButtonView;

  private View chiudiButtonView;

  public ScansionaFragmentBth_ViewBinding( final ScansionaFragmentBth target, View source) {
    this.target = target;

    View view;
    // A missing or wrongly typed view fails here with an exception whose message includes the
    // quoted description.
    target.mListView = Utils.findRequiredViewAsType( source, R.id.BtDiscoverListaDevice, "field 'mListView'", ListView.class);
    view = Utils.findRequiredView( source, R.id.BtDiscoverScanButton, "field 'mScanButton' and method 'ButtonScan'");
    target.mScanButton = Utils.castView( view, R.id.BtDiscoverScanButton, "field 'mScanButton'", Button.class);
    scanButtonView = view;
    // The debouncing listener drops a tap that arrives right after another, so ButtonScan is not
    // run twice in a row.
    view.setOnClickListener( new DebouncingOnClickListener() {
      @Override
      public void doClick( View v) {
        target.ButtonScan();
      }
    });
    view = Utils.findRequiredView( source, R.id.BtDiscoverChiudiButton, "field 'mChiudiButton' and method 'ButtonChiudi'");
    target.mChiudiButton = Utils.castView( view, R.id.BtDiscoverChiudiButton, "field 'mChiudiButton'", Button.class);
    chiudiButtonView = view;
    view.setOnClickListener( new DebouncingOnClickListener() {
      @Override
      public void doClick( View v) {
        target.ButtonChiudi();
      }
    });
    target.mTestoIniziale = Utils.findRequiredViewAsType( source, R.id.BtDiscoverTestoIniziale, "field 'mTestoIniziale'", TextView.class);
    target.mBar = Utils.findRequiredViewAsType( source, R.id.BtDiscoverBar, "field 'mBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    ScansionaFragmentBth target = this.target;
    // A second unbind finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Target is cleared before anything else, so any later call to unbind fails at the check
    // above.
    this.target = null;

    target.mListView = null;
    target.mScanButton = null;
    target.mChiudiButton = null;
    target.mTestoIniziale = null;
    target.mBar = null;

    // Removing the listeners stops later taps from calling methods on the released fragment.
    scanButtonView.setOnClickListener( null);
    scanButtonView = null;
    chiudiButtonView.setOnClickListener( null);
    chiudiButtonView = null;
  }
}
