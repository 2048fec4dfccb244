/*
 * Shows the settings screen by placing a fragment built from the fragmented_preferences XML in the
 * activity's content area. The fragment turns off and locks the prefVibrazioni checkbox when no
 * vibrator is available. When the activity is destroyed, it posts a PreferenceChangeEvent on the
 * default EventBus, telling subscribers that settings may have changed.
 */
package it.dalnevia.burracoconamici.Activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;

import events.PreferenceChangeEvent;

import it.dalnevia.burracoconamici.R;

import org.greenrobot.eventbus.EventBus;

public class PreferenzeActivity extends PreferenceActivity {

    @SuppressLint("ValidFragment")
    public static class PreferencesFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate ( savedInstanceState);
            addPreferencesFromResource(R.xml.fragmented_preferences);

            Vibrator vibrator = null;

            try {
                Vibrator service = (Vibrator) getActivity().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                // vibrator ends up non-null only when the service exists and reports vibration
                // hardware. A null service or a thrown exception leaves it null.
                if (service == null || service.hasVibrator()) {
                    vibrator = service;
                }
            } catch (Exception ignore) {
            }

            // The checkbox is forced off and disabled, so a stored true value cannot stay checked
            // on a device without vibration.
            if (vibrator == null) {
                CheckBoxPreference pref = (CheckBoxPreference) findPreference("prefVibrazioni");
                pref.setSummary("Il dispositivo NON dispone di vibrazione");
                pref.setChecked(false);
                pref.setEnabled(false);
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replacing android.R.id.content makes the fragment fill the activity, with no layout of
        // its own.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new PreferencesFragment()).commit();
    }

    /**
     * Takes a View parameter so it can be used as a click handler, and simply closes the screen.
     */
    public void chiudiPreferenze(View view) {
        finish();
    }

    @Override
    public void onDestroy() {
        // The event is posted on every destroy, whether or not any preference was actually
        // changed.
        super.onDestroy();
        EventBus.getDefault().post(new PreferenceChangeEvent());
    }
}
