// Stand-in for android.support.v7.widget.SearchView (appcompat-v7): the platform android.widget.SearchView taking the support query listener.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Unlike appcompat's view, this stub is the platform SearchView, forwarding the support listener.
 */
public class SearchView extends android.widget.SearchView {
    public SearchView(Context context) {
        super(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnQueryTextListener(final OnQueryTextListener listener) {
        setOnQueryTextListener(listener == null ? null : new android.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) { return listener.onQueryTextSubmit(query); }

            @Override
            public boolean onQueryTextChange(String newText) { return listener.onQueryTextChange(newText); }
        });
    }

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }
}
