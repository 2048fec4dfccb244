/*
 * Shows an info and help screen whose buttons open store pages through market: URIs, share the
 * store link, open the two instruction screens, or close the activity. After wiring the buttons,
 * it fills text views with the device's local and public addresses from the VG singleton, a fixed
 * version label, and details of the Android build. Nothing is returned to a caller; each button
 * acts independently.
 */
package it.dalnevia.burracoconamici.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import utils.Logger;

import it.dalnevia.burracoconamici.Istruzioni.IstruzioniApp;
import it.dalnevia.burracoconamici.Istruzioni.IstruzioniCon;
import it.dalnevia.burracoconamici.R;
import it.dalnevia.burracoconamici.VG;

public class GuidaActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Sends the store link as plain text with a subject line. Intent.createChooser makes the
     * system ask the user which app to share with on every tap, rather than reusing a remembered
     * default.
     */
    private void shareApp(){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT,"https://play.google.com/store/apps/details?id=it.dalnevia.burracoconamici");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Installa Braritec con amici");
        startActivity(Intent.createChooser(sendIntent, "Scegli applicazione"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guida);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The activity is captured here because inside the anonymous listeners `this` is the
        // listener, and Intent needs the activity as its Context.
        final GuidaActivity activity = this;
        findViewById(R.id.buttonVota).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three store buttons differ only in the package id in the market URI. Each
                // one hands the URI to whatever app handles ACTION_VIEW for it.
                Intent voteIntent = new Intent( Intent.ACTION_VIEW);
                voteIntent.setData(Uri.parse("market://details?id=it.dalnevia.burracoconamici"));
                startActivity(voteIntent);
            }
        });
        findViewById(R.id.buttonDalneVia).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent voteIntent = new Intent( Intent.ACTION_VIEW);
                voteIntent.setData(Uri.parse("market://details?id=it.dalnevia.dalnevia"));
                startActivity(voteIntent);
            }
        });
        findViewById(R.id.buttonSegnapunti).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent voteIntent = new Intent( Intent.ACTION_VIEW);
                voteIntent.setData(Uri.parse("market://details?id=it.dalnevia.segnapuntiburraco"));
                startActivity(voteIntent);
            }
        });
        findViewById(R.id.confbuttonChiudi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.buttonCondividi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareApp();
            }
        });
        findViewById(R.id.buttonGuidaConnessioni ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, IstruzioniCon.class));
            }
        });
        findViewById(R.id.buttonGuidaProgramma).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, IstruzioniApp.class));
            }
        });
        // Each address line is written only when VG holds that address. Otherwise the text from
        // the layout stays unchanged.
        if ( VG.getInstance().localAddress != null){
            TextView mioIp = findViewById(R.id.mioIp);
            mioIp.setText ( "Ip dispositivo: " + VG.getInstance().localAddress.getHostAddress ());
        }
        if ( VG.getInstance().publicAddress != null){
            TextView mioIp = findViewById(R.id.publicIp);
            mioIp.setText ( "Ip pubblico: " + VG.getInstance().publicAddress.getHostAddress ());
        }
        TextView miaVersione = findViewById(R.id.miaVersione);
        miaVersione.setText("Versione BCA: 2.3");

        // The build fields and the resource lookup are wrapped so that any exception is only
        // logged, and the screen opened above stays usable.
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            int version = Build.VERSION.SDK_INT;
            String versionRelease = Build.VERSION.RELEASE;

            TextView mioAndroid = findViewById(R.id.mioAndroid);
            // Five lines are joined with newlines into one TextView. The SIZE line shows the value
            // of the R.integer.SizePhone resource.
            mioAndroid.setText("Android release: " + versionRelease + "\n" + "Manufacturer: " + manufacturer.toUpperCase() + "\n" + "Model: " + model + "\n" + "API: " + version + "\n" + "SIZE: " + getResources().getInteger(R.integer.SizePhone));
        }catch (Exception e){
            Logger.log("Errore: " + e.getMessage());
        }
    }
}
