/*
 * Shows the end-of-hand score of two teams side by side in a dialog. The caller first passes both
 * Punteggio objects, the title and whether a next hand is offered through show(). onCreateDialog
 * then builds the dialog from them. The player's choice goes out as a TerminateEvent on the
 * default EventBus: false from Chiudi, true from Prossima mano.
 */
package fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import cards.Punteggio;

import events.TerminateEvent;

import org.greenrobot.eventbus.EventBus;

//
// dialog del punteggio di fine mano: le due squadre affiancate
//
public class FragmentPunteggio extends DialogFragment {

    /**
     * These four fields are set only by show() and are not put in any Bundle; onCreateDialog reads
     * them as they are.
     */
    private Punteggio mio;
    private Punteggio avversari;
    private String titolo;
    private boolean prossimaMano;

    /**
     * Keeps the data; the caller adds the fragment with a FragmentTransaction.
     */
    public void show(Punteggio mio, Punteggio avversari, String titolo, boolean prossimaMano) {
        this.mio = mio;
        this.avversari = avversari;
        this.titolo = titolo;
        this.prossimaMano = prossimaMano;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout colonne = new LinearLayout(getActivity());
        colonne.setOrientation(LinearLayout.HORIZONTAL);
        // 16 dp converted to pixels: with density 2.0 the padding is 32 px on each side.
        int margine = (int) (16 * getResources().getDisplayMetrics().density);
        colonne.setPadding(margine, margine, margine, margine);
        // Width 0 with weight 1 on both columns splits the row in two equal halves, whatever the
        // length of each text.
        colonne.addView(colonna(mio), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        colonne.addView(colonna(avversari), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(titolo)
                .setView(colonne)
                .setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new TerminateEvent(false));
                    }
                });
        // Without prossimaMano only Chiudi is offered, so the only possible event is
        // TerminateEvent(false).
        if (prossimaMano)
            builder.setPositiveButton("Prossima mano", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EventBus.getDefault().post(new TerminateEvent(true));
                }
            });
        // the table waits for one of the two buttons
        setCancelable(false);
        return builder.create();
    }

    private TextView colonna(Punteggio p) {
        TextView tv = new TextView(getActivity());
        // A null name becomes empty and the partner part appears only when present, e.g. "A - B"
        // or just "A".
        String nomi = (p.nome == null ? "" : p.nome) + (p.nomeCompagno == null ? "" : " - " + p.nomeCompagno);
        // Shows totale as stored; calculate() is not called here, so the total is whatever it was
        // last computed to be.
        tv.setText(nomi
                + "\nPuliti: " + p.count200 + " = " + p.punti200
                + "\nSemipuliti: " + p.count150 + " = " + p.punti150
                + "\nSporchi: " + p.count100 + " = " + p.punti100
                + "\nPunti carte: " + p.puntiCarte
                + "\nChiusura: " + p.bonusChiusura
                + "\nPenalità: " + p.penalita
                + "\nPrecedente: " + p.punteggioPrecedente
                + "\nTotale: " + p.totale);
        return tv;
    }
}
