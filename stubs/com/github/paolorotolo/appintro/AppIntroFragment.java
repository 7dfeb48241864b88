// Stand-in for AppIntro's AppIntroFragment: one intro slide with a title, an image and a description on a coloured background.
package com.github.paolorotolo.appintro;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppIntroFragment extends Fragment {

    public static AppIntroFragment newInstance(CharSequence title, String titleTypeface, CharSequence description, String descTypeface,
                                               int imageDrawable, int bgColor, int titleColor, int descColor) {
        Bundle args = new Bundle();
        args.putCharSequence("title", title);
        args.putString("titleTypeface", titleTypeface);
        args.putCharSequence("desc", description);
        args.putString("descTypeface", descTypeface);
        args.putInt("drawable", imageDrawable);
        args.putInt("bgColor", bgColor);
        args.putInt("titleColor", titleColor);
        args.putInt("descColor", descColor);
        AppIntroFragment fragment = new AppIntroFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The views are built in code rather than inflated from the library's own layout resource, so
     * the text sizes, padding and image weighting here are this stub's own.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(args.getInt("bgColor"));

        layout.addView(text(args.getCharSequence("title"), args.getString("titleTypeface"), args.getInt("titleColor"), 24));
        ImageView image = new ImageView(getActivity());
        image.setImageResource(args.getInt("drawable"));
        layout.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1));
        layout.addView(text(args.getCharSequence("desc"), args.getString("descTypeface"), args.getInt("descColor"), 16));
        return layout;
    }

    private TextView text(CharSequence value, String typeface, int color, int sizeSp) {
        TextView view = new TextView(getActivity());
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(sizeSp);
        view.setGravity(Gravity.CENTER);
        if (typeface != null && !typeface.isEmpty()) {
            try {
                view.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), typeface));
            } catch (RuntimeException e) {
                // No such font asset: the default typeface stays.
            }
        }
        return view;
    }
}
