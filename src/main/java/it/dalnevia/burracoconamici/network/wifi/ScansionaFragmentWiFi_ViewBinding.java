/*
 * Connects ScansionaFragmentWiFi to its inflated layout. The constructor looks up five views by
 * id, stores them in the fragment's bound fields and attaches click listeners to the two buttons.
 * unbind undoes all of this once.
 */
package it.dalnevia.burracoconamici.network.wifi;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;

import it.dalnevia.burracoconamici.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Binds the fragment's fields to views by id and routes clicks on the scan and close buttons to
 * ButtonScan and ButtonChiudi. The two clickable views are kept so unbind can detach their
 * listeners.
 */
public class ScansionaFragmentWiFi_ViewBinding implements Unbinder {
    private ScansionaFragmentWiFi target;

    private View scanButtonView;

    private View chiudiButtonView;

    public ScansionaFragmentWiFi_ViewBinding(final ScansionaFragmentWiFi target, View source) {
        this.target = target;

        View view;
        // findRequiredView and findRequiredViewAsType throw if the id is absent from source, and
        // the message names the field, so a layout missing any of these views fails here at bind
        // time.
        target.mListView = Utils.findRequiredViewAsType(source, R.id.BtDiscoverListaDevice, "field 'mListView'", ListView.class);
        view = Utils.findRequiredView(source, R.id.BtDiscoverScanButton, "field 'mScanButton' and method 'ButtonScan'");
        target.mScanButton = Utils.castView(view, R.id.BtDiscoverScanButton, "field 'mScanButton'", Button.class);
        scanButtonView = view;
        // DebouncingOnClickListener ignores further clicks until the current one has been handled,
        // so a quick double tap does not call ButtonScan twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.ButtonScan();
            }
        });
        view = Utils.findRequiredView(source, R.id.BtDiscoverChiudiButton, "field 'mChiudiButton' and method 'ButtonChiudi'");
        target.mChiudiButton = Utils.castView(view, R.id.BtDiscoverChiudiButton, "field 'mChiudiButton'", Button.class);
        chiudiButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.ButtonChiudi();
            }
        });
        target.mTestoIniziale = Utils.findRequiredViewAsType(source, R.id.BtDiscoverTestoIniziale, "field 'mTestoIniziale'", TextView.class);
        target.mBar = Utils.findRequiredViewAsType(source, R.id.BtDiscoverBar, "field 'mBar'", ProgressBar.class);
    }

    @Override
    public void unbind() {
        ScansionaFragmentWiFi target = this.target;
        // A second unbind call fails here, before the already cleared button views are used.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mListView = null;
        target.mScanButton = null;
        target.mChiudiButton = null;
        target.mTestoIniziale = null;
        target.mBar = null;

        // Removing the listeners drops their references to the fragment, which they hold through
        // target.
        scanButtonView.setOnClickListener(null);
        scanButtonView = null;
        chiudiButtonView.setOnClickListener(null);
        chiudiButtonView = null;
    }
}
