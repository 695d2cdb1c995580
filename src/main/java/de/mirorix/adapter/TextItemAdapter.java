/*
 * Shows plain strings as list rows. The text color comes from the app theme and is set once per
 * holder; the background is chosen by row position on every bind.
 */
package de.mirorix.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;

public class TextItemAdapter extends BaseFavoriteAdapter<String> {

    public TextItemAdapter(final Context context) {
        super(context);
    }

    @Override
    protected SnippetViewHolder<String> onCreateViewHolder(final Context context, final ViewGroup parent, final int viewType) {
        return new TextItemHolder(context, parent);
    }

    private static class TextItemHolder extends SnippetViewHolder<String> {

        private TextView textView = (TextView) getHolder().findView(R.id.TextViewItem);

        public TextItemHolder(Context context, ViewGroup parent) {
            super(R.layout.default_list_item, context, parent);
            // The text color does not depend on the item, so it is set once when the holder is
            // created.
            textView.setTextColor(AppConfig2.getTheme().getTextColor());
        }

        @Override
        public void bind(String animateFirstListener, int position) {
            textView.setText(animateFirstListener);
            // The background depends on the position, so it is set again on every bind and a
            // reused row gets its new position's color.
            textView.setBackgroundResource(AppConfig2.getRowColor(position));
        }
    }


}
