// Stand-in for AppIntro's AppIntro activity: shows the added slides one at a time with Skip, Next and Done,
// asks for a slide's permissions when the user leaves it, and reports the slide changes and button presses.
package com.github.paolorotolo.appintro;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the AppIntro library, which pages the slides in a ViewPager the user can swipe in both
 * directions and shows a dot indicator, this stub has no indicator and only moves forward, one
 * slide per press of Next.
 */
public class AppIntro extends AppCompatActivity {
    private static final int PERMISSIONS_REQUEST = 1;

    private final List<Fragment> slides = new ArrayList<>();
    private final SparseArray<String[]> slidePermissions = new SparseArray<>();
    private int current = -1;
    private FrameLayout container;
    private View separator;
    private LinearLayout bottomBar;
    private Button skipButton;
    private Button nextButton;
    private Button doneButton;
    private boolean skipShown = true;
    private boolean progressButtonEnabled = true;
    private boolean vibrate;
    private int vibrateIntensity = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        container = new FrameLayout(this);
        container.setId(View.generateViewId());
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        separator = new View(this);
        root.addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, (int) getResources().getDisplayMetrics().density)));
        bottomBar = new LinearLayout(this);
        skipButton = button("SKIP");
        View space = new View(this);
        nextButton = button("NEXT");
        doneButton = button("DONE");
        bottomBar.addView(skipButton);
        bottomBar.addView(space, new LinearLayout.LayoutParams(0, 1, 1));
        bottomBar.addView(nextButton);
        bottomBar.addView(doneButton);
        root.addView(bottomBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buzz();
                onSkipPressed(slides.get(current));
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buzz();
                if (!askSlidePermissions()) {
                    showSlide(current + 1);
                }
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buzz();
                if (!askSlidePermissions()) {
                    onDonePressed(slides.get(current));
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (current < 0 && !slides.isEmpty()) {
            showSlide(0);
        }
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        if (current >= 0) {
            updateButtons();
        }
    }

    public void setBarColor(int color) {
        bottomBar.setBackgroundColor(color);
    }

    public void setSeparatorColor(int color) {
        separator.setBackgroundColor(color);
    }

    public void showSkipButton(boolean show) {
        skipShown = show;
        updateButtons();
    }

    public void setProgressButtonEnabled(boolean enabled) {
        progressButtonEnabled = enabled;
        updateButtons();
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    /** Length of the button vibration in ms. */
    public void setVibrateIntensity(int intensity) {
        vibrateIntensity = intensity;
    }

    /** Asks for the permissions when the user leaves slide number slideNumber (counted from 1). */
    public void askForPermissions(String[] permissions, int slideNumber) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            slidePermissions.put(slideNumber, permissions);
        }
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST) {
            if (current == slides.size() - 1) {
                onDonePressed(slides.get(current));
            } else {
                showSlide(current + 1);
            }
        }
    }

    /** Requests the current slide's permissions not yet granted; true while the request is open. */
    private boolean askSlidePermissions() {
        String[] permissions = slidePermissions.get(current + 1);
        if (permissions == null) {
            return false;
        }
        slidePermissions.remove(current + 1);
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, PERMISSIONS_REQUEST);
                return true;
            }
        }
        return false;
    }

    private void showSlide(int index) {
        Fragment old = current >= 0 ? slides.get(current) : null;
        current = index;
        // The slides are swapped by a plain fragment replace with no slide transition, unlike the
        // library's paged sliding between slides.
        getFragmentManager().beginTransaction().replace(container.getId(), slides.get(index)).commit();
        updateButtons();
        onSlideChanged(old, slides.get(index));
    }

    private void updateButtons() {
        boolean last = current == slides.size() - 1;
        skipButton.setVisibility(skipShown && !last ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(progressButtonEnabled && !last ? View.VISIBLE : View.GONE);
        doneButton.setVisibility(progressButtonEnabled && last ? View.VISIBLE : View.GONE);
    }

    private void buzz() {
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(vibrateIntensity);
            }
        }
    }

    private Button button(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setBackgroundColor(0);
        return button;
    }
}
