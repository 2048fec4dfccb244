/*
 * Shows the added slides one at a time in a layout built in code and keeps the position across
 * recreation. Unlike the library's AppIntro2, which pages slides in a swipeable ViewPager, this
 * stub has no swiping and moves only forward, through its Avanti button.
 */
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * Small working replacement for AppIntro's AppIntro2 (the library is served only for the old
 * android.support, not for androidx). Shows the slides added with addSlide one at a time, with
 * skip, next and done buttons; the subclass hooks are the library's.
 */
public class AppIntro2 extends AppCompatActivity {
    // Fixed, so the slide the FragmentManager restores after a recreation finds its container.
    private static final int CONTENITORE = 0x0A990001;
    private final ArrayList<Fragment> slides = new ArrayList<>();
    private int posizione = 0;
    private FrameLayout contenitore;
    private Button salta;
    private Button avanti;
    private Button fine;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            posizione = savedInstanceState.getInt("posizione", 0);

        LinearLayout radice = new LinearLayout(this);
        radice.setOrientation(LinearLayout.VERTICAL);
        contenitore = new FrameLayout(this);
        contenitore.setId(CONTENITORE);
        radice.addView(contenitore, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout barra = new LinearLayout(this);
        salta = new Button(this);
        salta.setText("Salta");
        avanti = new Button(this);
        avanti.setText("Avanti");
        fine = new Button(this);
        fine.setText("Fine");
        barra.addView(salta, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        barra.addView(avanti, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        barra.addView(fine, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        radice.addView(barra, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(radice);

        salta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSkipPressed(slides.get(posizione));
            }
        });
        avanti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment vecchia = slides.get(posizione);
                posizione++;
                mostra();
                onSlideChanged(vecchia, slides.get(posizione));
            }
        });
        fine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDonePressed(slides.get(posizione));
            }
        });
    }

    /**
     * The subclass adds its slides in onCreate; the current one is shown once that has run.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (posizione >= slides.size())
            posizione = 0;
        mostra();
    }

    private void mostra() {
        if (slides.isEmpty())
            return;
        getSupportFragmentManager().beginTransaction().replace(CONTENITORE, slides.get(posizione)).commit();
        boolean ultima = posizione == slides.size() - 1;
        avanti.setVisibility(ultima ? View.GONE : View.VISIBLE);
        fine.setVisibility(ultima ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("posizione", posizione);
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
    }
}
