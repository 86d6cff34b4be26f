/*
 * Shows in-app purchase entries as rows with a title, description, logo and either a price or an
 * owned badge, and leaves owned entries unselectable. getView fills a reused row from the
 * InAppDesc resource ids; when the adapter's context is a CrossDJStore, that store loads the row's
 * background. setItemSizes records an image size and tells the caller whether it changed.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.CrossDJStore;
import com.evlevan.crossdj.objects.InAppDesc;

import java.util.List;

public class InAppArrayAdapter extends ArrayAdapter<InAppDesc> {

    protected static class ViewHolder {
        public TextView title;
        public TextView description;
        public TextView price;
        public ImageView logo;
    }

    private int mImageWidth;
    private int mImageHeight;

    public InAppArrayAdapter(Context context) {
        super(context, 0);
    }
    public InAppArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }
    public InAppArrayAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }
    public InAppArrayAdapter(Context context, int textViewResourceId, InAppDesc[] objects) {
        super(context, textViewResourceId, objects);
    }
    public InAppArrayAdapter(Context context, int textViewResourceId, List<InAppDesc> objects) {
        super(context, textViewResourceId, objects);
    }
    public InAppArrayAdapter(Context context, int resource, int textViewResourceId, InAppDesc[] objects) {
        super(context, resource, textViewResourceId, objects);
    }
    public InAppArrayAdapter(Context context, int resource, int textViewResourceId, List<InAppDesc> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    /**
     * Returning false makes the ListView ask isEnabled for each position instead of treating every
     * row as clickable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        final InAppDesc inAppDesc = getItem(position);
        // A missing item or one the user already owns is disabled, so only purchasable entries
        // react to clicks.
        return inAppDesc != null && !inAppDesc.isOwnedByUser();
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null || convertView.getTag() == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_inapp, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.InAppTitleTextView);
            viewHolder.description = (TextView) convertView.findViewById(R.id.InAppDescTextView);
            viewHolder.price = (TextView) convertView.findViewById(R.id.InAppPriceTextView);
            viewHolder.logo = (ImageView) convertView.findViewById(R.id.InAppLogoImageView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final InAppDesc inAppDesc = getItem(position);
        String title = getContext().getResources().getString(inAppDesc.getInAppTitleResourceId());
        String desc = getContext().getResources().getString(inAppDesc.getInAppDescResourceId());
        // Html.fromHtml below then gets an empty string rather than null, since the title and
        // description text may carry HTML markup.
        if (title == null) { title = "";}
        if (desc == null) {desc = "";}
        viewHolder.title.setText(Html.fromHtml(title));
        viewHolder.description.setText(Html.fromHtml(desc));
        // A logo id of 0 means no logo, and the image is cleared so a recycled row does not keep
        // the previous entry's logo.
        if (inAppDesc.getInAppLogoResourceId() != 0){
            viewHolder.logo.setImageResource(inAppDesc.getInAppLogoResourceId());
        } else {
            viewHolder.logo.setImageDrawable(null);
        }
        // Owned entries show the owned background with no text, unowned ones with a non-empty
        // price show it on the price background, and with no price the view is hidden; every
        // branch sets visibility again because rows are reused.
        if (inAppDesc.isOwnedByUser()){
            viewHolder.price.setVisibility(View.VISIBLE);
            viewHolder.price.setBackgroundResource(R.drawable.inapp_owned_btn);
            viewHolder.price.setText("");
        } else if (inAppDesc.getInAppPrice() != null && !inAppDesc.getInAppPrice().isEmpty()){
            viewHolder.price.setVisibility(View.VISIBLE);
            viewHolder.price.setBackgroundResource(R.drawable.btn_store_price_bg);
            viewHolder.price.setText(inAppDesc.getInAppPrice());
        } else {
            viewHolder.price.setVisibility(View.GONE);
        }

        if (getContext() instanceof CrossDJStore) {
            CrossDJStore store = (CrossDJStore) getContext();
            store.loadImage(inAppDesc.getInAppBackgroundResourceId(), convertView);
        }
        return convertView;
    }

    /**
     * Both fields start at 0, so the first call returns true for any non-zero size: (120, 80)
     * returns true, a repeat of (120, 80) returns false, and a first call of (0, 0) returns false.
     */
    public boolean setItemSizes (int width, int height) {
        if (height != mImageHeight || width != mImageWidth) {
            mImageHeight = height;
            mImageWidth = width;
            return true;
        }
        return false;
    }
}
