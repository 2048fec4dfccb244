/*
 * Static helpers used across the app. They cover debug logging under one tag, toasts, a bottom
 * message bar, and OK and yes/no dialogs. Others enable radio buttons and groups. For card
 * animations they give a view's position inside a container, a rotated bitmap of a view and an
 * ImageView holding it.
 */
package utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Utilità comuni: log, messaggi all'utente, abilitazione dei radio e supporto alle animazioni
 * delle carte.
 */
public class Logger {
    private static final String TAG = "BraritecConAmici";

    public static void log(String messaggio) {
        // String.valueOf logs a null message as the text "null".
        Log.d(TAG, String.valueOf(messaggio));
    }

    public static void showToast(Context context, String messaggio) {
        Toast.makeText(context, messaggio, Toast.LENGTH_LONG).show();
    }

    /**
     * Barra di messaggio in fondo allo schermo della vista, tolta dopo qualche secondo. Nessun
     * messaggio (null o vuoto) o nessuna vista: non mostra niente.
     */
    public static void showSnackbar(View view, String messaggio) {
        if (view == null || messaggio == null || messaggio.length() == 0)
            return;
        FrameLayout contenitore = null;
        // Walks up from the view, itself included when it is a FrameLayout, keeping the last
        // FrameLayout seen. It stops at the window's content frame, so the bar lands there when it
        // is an ancestor, otherwise in the outermost FrameLayout found.
        for (ViewParent p = view instanceof FrameLayout ? (ViewParent) view : view.getParent(); p != null; p = p.getParent()) {
            if (p instanceof FrameLayout) {
                contenitore = (FrameLayout) p;
                if (((View) p).getId() == android.R.id.content)
                    break;
            }
        }
        // With no FrameLayout above the view there is nothing to host the bar, so nothing is
        // shown.
        if (contenitore == null)
            return;
        final FrameLayout padre = contenitore;
        final TextView barra = new TextView(view.getContext());
        barra.setText(messaggio);
        barra.setTextColor(Color.WHITE);
        barra.setBackgroundColor(0xFF323232);
        // 12 dp in pixels; density 3.0 gives 36 px of padding.
        int margine = (int) (12 * view.getResources().getDisplayMetrics().density);
        barra.setPadding(margine, margine, margine, margine);
        // Full width, wrapped height, pinned to the bottom; being added last it draws over the
        // frame's earlier children.
        padre.addView(barra, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Removed after 2750 ms; each call adds its own bar, so two quick calls stack two bars for
        // that time.
        barra.postDelayed(new Runnable() {
            @Override
            public void run() {
                padre.removeView(barra);
            }
        }, 2750);
    }

    public static void showDialog(Context context, String messaggio) {
        showDialog(context, messaggio, null);
    }

    public static void showDialog(Context context, String messaggio, DialogInterface.OnDismissListener chiusura) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(messaggio)
                .setPositiveButton("OK", null)
                .create();
        // A null listener means nothing runs on dismiss; the one-argument overload passes null.
        dialog.setOnDismissListener(chiusura);
        dialog.show();
    }

    public static void showConfirm(Context context, String domanda, DialogInterface.OnClickListener si, DialogInterface.OnClickListener no) {
        new AlertDialog.Builder(context)
                .setMessage(domanda)
                .setPositiveButton("Si", si)
                .setNegativeButton("No", no)
                .show();
    }

    public static void setRadioEnabled(RadioButton radio, boolean abilita) {
        radio.setEnabled(abilita);
    }

    public static void setGroupEnabled(RadioGroup gruppo, boolean abilita) {
        gruppo.setEnabled(abilita);
        // Each direct child is set too, since enabling the group alone does not change its
        // buttons.
        for (int i = 0; i < gruppo.getChildCount(); i++)
            gruppo.getChildAt(i).setEnabled(abilita);
    }

    /**
     * Posizione {x, y} dell'ingombro della vista (rotazioni comprese) rispetto all'angolo in alto
     * a sinistra del contenitore.
     */
    public static int[] position(ViewGroup contenitore, View vista) {
        // Both rectangles go through the same walk to window coordinates, so their difference is
        // the view's offset in the container. The container's rectangle is empty, so only its
        // top-left corner counts.
        RectF v = inFinestra(vista, new RectF(0, 0, vista.getWidth(), vista.getHeight()));
        RectF c = inFinestra(contenitore, new RectF(0, 0, 0, 0));
        return new int[]{Math.round(v.left - c.left), Math.round(v.top - c.top)};
    }

    /**
     * Per view up to the root, its matrix maps the rect, its left/top move it into the parent,
     * then the parent's scroll is subtracted. Example: a view at left 10 in a parent at left 50,
     * no transforms or scroll, gives left 60.
     */
    private static RectF inFinestra(View vista, RectF r) {
        for (View v = vista; v != null; ) {
            // The matrix comes before the offset because it works in the view's own coordinates,
            // relative to its top-left corner.
            v.getMatrix().mapRect(r);
            r.offset(v.getLeft(), v.getTop());
            View padre = v.getParent() instanceof View ? (View) v.getParent() : null;
            if (padre != null)
                r.offset(-padre.getScrollX(), -padre.getScrollY());
            v = padre;
        }
        return r;
    }

    /**
     * Disegna la vista in una bitmap, ruotata dei gradi indicati (la rotazione del padre), così
     * che appaia come sullo schermo.
     */
    public static Bitmap captureBitmap(View vista, int rotazione) {
        // The view must be laid out: createBitmap throws for a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(vista.getWidth(), vista.getHeight(), Bitmap.Config.ARGB_8888);
        vista.draw(new Canvas(bitmap));
        if (rotazione == 0)
            return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(rotazione);
        // Filtered rotation; a 90-degree turn of a 100x150 view gives a 150x100 bitmap.
        Bitmap ruotata = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap may return the source itself; only when it is a new bitmap can the original
        // be recycled.
        if (ruotata != bitmap)
            bitmap.recycle();
        return ruotata;
    }

    /**
     * Immagine che mostra la bitmap; scrive in dimensioni larghezza e altezza della bitmap.
     */
    public static ImageView createImageView(Bitmap bitmap, View sorgente, int[] dimensioni) {
        ImageView immagine = new ImageView(sorgente.getContext());
        immagine.setImageBitmap(bitmap);
        // dimensioni needs at least two slots and receives the bitmap's size, e.g. 150 and 100 for
        // the rotated bitmap above.
        dimensioni[0] = bitmap.getWidth();
        dimensioni[1] = bitmap.getHeight();
        return immagine;
    }
}
