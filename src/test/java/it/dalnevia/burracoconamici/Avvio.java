package it.dalnevia.burracoconamici;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Avvio dell'app sotto Robolectric, come farebbe Android: l'Application VG, poi l'activity
 * launcher del manifest. Stampa i testi visibili della prima schermata e ne scrive l'immagine
 * in target/avvio.png. Si lancia con: mvn -B test -Dtest=Avvio
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Avvio {

    @Test
    public void avvia() throws Exception {
        Activity activity = avvia(new File("target/avvio.png"));
        for (String testo : testiVisibili(activity.getWindow().getDecorView())) {
            System.out.println(testo);
        }
    }

    /** Avvia l'activity launcher e ne scrive l'immagine; restituisce l'activity mostrata. */
    static Activity avvia(File immagine) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> classe = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(classe, launcher).setup().get();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        immagine.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(immagine)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return activity;
    }

    /** I testi delle TextView (e dei Button) visibili, nell'ordine della gerarchia. */
    static List<String> testiVisibili(View view) {
        List<String> testi = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return testi;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            testi.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                testi.addAll(testiVisibili(((ViewGroup) view).getChildAt(i)));
            }
        }
        return testi;
    }
}
