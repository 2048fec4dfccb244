/*
 * Gates access to InizioActivity behind a fixed code. A correct entry stores the OKPASS flag in
 * default shared preferences, so later launches hide the field and the button opens InizioActivity
 * directly. The listener chosen from the flag is set first. The expiry check then runs last and
 * can disable the button and remove that listener, whichever path was taken.
 */
package it.dalnevia.burracoconamici.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import utils.Logger;

import it.dalnevia.burracoconamici.InizioActivity;
import it.dalnevia.burracoconamici.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LoginActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Returns the expected code as a string. It is compared with the typed text after trimming and
     * ignoring case.
     */
    private String getPassword(){
        return String.valueOf ( 3011 );
    }

    /**
     * finish() removes this screen, so pressing back from InizioActivity does not return to the
     * login.
     */
    private void openInizio(){
        Intent i = new Intent ( this, InizioActivity.class);
        startActivity(i);
        finish ();
    }

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_login);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The default of false means a first launch shows the input field and requires the code.
        boolean saved = preferences.getBoolean ( "OKPASS", false );
        if (saved){
            findViewById(R.id.editPass).setVisibility(View.INVISIBLE);
            findViewById(R.id.buttonPass).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openInizio();
                }
            });
        } else {
            final LoginActivity activity = this;
            findViewById(R.id.buttonPass).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText editText = findViewById(R.id.editPass);
                    String password = editText.getText().toString().trim();
                    if ( !password.equalsIgnoreCase(getPassword())){
                        Logger.showToast ( activity, "Prrrrrrrrrrr :-)" );
                    } else {
                        // The flag is saved with apply(), and InizioActivity is opened straight
                        // away without waiting for the write to finish.
                        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean ( "OKPASS", true ).apply ();
                        openInizio();
                    }
                }
            });
        }
        // login is disabled once the expiry date has passed
        try {
            String dataConferma = "30/06/2018";
            // The date is parsed in the default time zone, so it becomes midnight at the start of
            // that day. after() is therefore true for any moment from that point on.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            Date standardDateFormat = sdf.parse(dataConferma);
            Date today = new Date();

            if ( today.after ( standardDateFormat )) {
                findViewById(R.id.textScaduto).setVisibility(View.VISIBLE);
                findViewById(R.id.buttonPass).setEnabled(false);
                // Besides disabling the button, its listener is removed, so no path through either
                // branch above can still open InizioActivity.
                findViewById(R.id.buttonPass).setOnClickListener(null);
            }
        }
        catch ( ParseException ex) {
        }
    }

}
