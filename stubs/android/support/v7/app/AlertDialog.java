// Stand-in for android.support.v7.app.AlertDialog and its Builder (appcompat-v7): a platform android.app.AlertDialog built from the Builder's settings.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class AlertDialog extends android.app.AlertDialog {
    private ListView listView;

    protected AlertDialog(Context context) {
        super(context);
    }

    /** The list of items given to the Builder, or null. */
    @Override
    public ListView getListView() {
        return listView != null ? listView : super.getListView();
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private int iconId;
        private View view;
        private int viewLayoutResId;
        private CharSequence[] items;
        private DialogInterface.OnClickListener itemsListener;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private boolean cancelable = true;
        private DialogInterface.OnCancelListener onCancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) { this.title = title; return this; }

        public Builder setTitle(int titleId) { return setTitle(context.getText(titleId)); }

        public Builder setMessage(CharSequence message) { this.message = message; return this; }

        public Builder setMessage(int messageId) { return setMessage(context.getText(messageId)); }

        public Builder setIcon(int iconId) { this.iconId = iconId; return this; }

        public Builder setView(View view) { this.view = view; this.viewLayoutResId = 0; return this; }

        public Builder setView(int layoutResId) { this.viewLayoutResId = layoutResId; this.view = null; return this; }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            this.items = items;
            this.itemsListener = listener;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getText(textId), listener);
        }

        public Builder setCancelable(boolean cancelable) { this.cancelable = cancelable; return this; }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) { onCancelListener = listener; return this; }

        public AlertDialog create() {
            // The dialog takes the context's platform alert dialog theme, whereas the library
            // resolves its own appcompat alertDialogTheme.
            final AlertDialog dialog = new AlertDialog(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (iconId != 0) {
                dialog.setIcon(iconId);
            }
            // The items go into a plain ListView set as the custom view, so they replace any view
            // given to setView; the library builds its list inside the dialog's own layout, next
            // to any custom view.
            if (items != null) {
                ListView list = new ListView(dialog.getContext());
                list.setAdapter(new ArrayAdapter<>(dialog.getContext(), android.R.layout.select_dialog_item, android.R.id.text1, items));
                final DialogInterface.OnClickListener listener = itemsListener;
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        if (listener != null) {
                            listener.onClick(dialog, position);
                        }
                        dialog.dismiss();
                    }
                });
                dialog.listView = list;
                dialog.setView(list);
            } else if (view != null) {
                dialog.setView(view);
            } else if (viewLayoutResId != 0) {
                // Inflated without a parent, so the layout root's layout_ attributes are dropped;
                // the library inflates against the dialog's custom panel.
                dialog.setView(LayoutInflater.from(dialog.getContext()).inflate(viewLayoutResId, null));
            }
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelable);
            dialog.setOnCancelListener(onCancelListener);
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
