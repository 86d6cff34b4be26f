/*
 * Binds history rows from a cursor with "name" and "record_id" columns, showing a record marker
 * only on rows that have a record id. newView builds each row once and wires its action button to
 * open the list's context menu for that row; bindView then fills the reused row.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordelia.djvirtual.R;

public class HistoryAdapter extends CursorAdapter {

    public HistoryAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    private class ViewHolder {
        public TextView nameItemTextView;
        public ImageView itemImageView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder is created on the first bind of each inflated row, since newView does not set
        // it.
        if (view.getTag() == null) {
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.nameItemTextView = (TextView) view.findViewById(R.id.firstTextView);
            viewHolder.itemImageView = (ImageView) view.findViewById(R.id.itemImage);
            view.setTag(viewHolder);
        }

        ViewHolder viewHolder = (ViewHolder) view.getTag();

        String title = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        viewHolder.nameItemTextView.setText(title);

        String record_id = cursor.getString(cursor.getColumnIndexOrThrow("record_id"));
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewHolder.nameItemTextView.getLayoutParams();
        // Both branches set both rules because a recycled row may still carry the other layout;
        // passing 0 as the anchor removes that rule.
        if (record_id != null) {
            viewHolder.itemImageView.setVisibility(View.VISIBLE);
            lp.addRule(RelativeLayout.RIGHT_OF, R.id.itemImage);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,0);
        } else {
            viewHolder.itemImageView.setVisibility(View.GONE);
            lp.addRule(RelativeLayout.RIGHT_OF, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View v = LayoutInflater.from(context).inflate(R.layout.simple_listitem_with_actions, parent, false);

        View contextBtn = v.findViewById(R.id.actionButton);
        ImageView itemImageView = (ImageView) v.findViewById(R.id.itemImage);
        // The record picture is set once per inflated row; bindView only toggles its visibility.
        itemImageView.setImageResource(R.drawable.picto_record_red);

        contextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewBtn) {
                // Asks the ListView to open the context menu for the whole row v rather than for
                // the button.
                parent.showContextMenuForChild(v);
            }
        });

        return v;
    }

}
