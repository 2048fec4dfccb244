/*
 * Builds a title, an optional picture (none when the drawable id is 0) and a scrolling description
 * in code from the arguments that newInstance stores.
 */
package intro;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Small working replacement for AppIntro's slide fragment (the library is served only for the old
 * android.support, not for androidx): a title, an optional picture (drawable id, 0 for none) and a
 * description, built in code.
 */
public class IntroSlide extends Fragment {

    public static IntroSlide newInstance(String title, String description, int drawableId) {
        IntroSlide slide = new IntroSlide();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("description", description);
        args.putInt("drawable", drawableId);
        slide.setArguments(args);
        return slide;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        int margine = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout pagina = new LinearLayout(requireContext());
        pagina.setOrientation(LinearLayout.VERTICAL);
        pagina.setPadding(margine, margine, margine, margine);

        TextView titolo = new TextView(requireContext());
        titolo.setText(args.getString("title"));
        titolo.setTextSize(24);
        titolo.setTypeface(Typeface.DEFAULT_BOLD);
        titolo.setGravity(Gravity.CENTER_HORIZONTAL);
        pagina.addView(titolo);

        if (args.getInt("drawable") != 0) {
            ImageView immagine = new ImageView(requireContext());
            immagine.setImageResource(args.getInt("drawable"));
            immagine.setAdjustViewBounds(true);
            pagina.addView(immagine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }

        TextView descrizione = new TextView(requireContext());
        descrizione.setText(args.getString("description"));
        descrizione.setPadding(0, margine, 0, 0);
        ScrollView scorrimento = new ScrollView(requireContext());
        scorrimento.addView(descrizione);
        pagina.addView(scorrimento, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return pagina;
    }
}
