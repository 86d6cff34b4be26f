/*
 * Lists the remote services a mix can be uploaded to, showing each one's logo and name. The fixed
 * uploadServices array backs every row. setSelected stores one position, and getView shows that
 * row's name in bold italic. selectedPosition starts at 0, so the first service is highlighted
 * until setSelected is called.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.RemoteMediaServices.RemoteServices;

public class UploadServiceAdapter extends BaseAdapter {
	
	/**
	 * Static and fixed, so the row count and order are the same for every adapter instance.
	 * Positions from the list index straight into this array.
	 */
	public static final UploadServiceGUIObject[] uploadServices = {
			new UploadServiceGUIObject(RemoteServices.SOUNDCLOUD, R.drawable.soundcloud_logo, "SoundCloud"),
			new UploadServiceGUIObject(RemoteServices.MIXCLOUD, R.drawable.mixcloud_logo_small, "Mixcloud")
	};
	
	private LayoutInflater mInflater;
    private int selectedPosition;
	
	public UploadServiceAdapter(Context context) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return uploadServices.length;
	}

	@Override
	public UploadServiceGUIObject getItem(int position) {
		// Positions outside the array return null here. getView instead indexes the array
		// directly.
		if(position < 0 || position >= uploadServices.length)
			return null;
		else
			return uploadServices[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private class ViewHolder {
		private ImageView logoView;
		private TextView titleView;
	}

    public void setSelected(int pos){
        selectedPosition = pos;
        notifyDataSetChanged();
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView==null||convertView.getTag()==null){
			
	        // Reuses the two-icon row layout but binds only the left icon and the name. The right
	        // icon keeps whatever the layout gives it.
	        convertView = mInflater.inflate(R.layout.list_with_two_icons, null);
			
			viewHolder = new ViewHolder();
			
			viewHolder.titleView = (TextView)convertView.findViewById(R.id.itemName);
			viewHolder.logoView = (ImageView)convertView.findViewById(R.id.leftIcon);
			
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		viewHolder.logoView.setImageResource(uploadServices[position].logoId);
		viewHolder.titleView.setText(uploadServices[position].serviceName);
        // The typeface is set on every bind, so a recycled view that was highlighted goes back to
        // normal for other positions.
        if(selectedPosition == position)
            viewHolder.titleView.setTypeface(null,Typeface.BOLD_ITALIC);
        else
            viewHolder.titleView.setTypeface(null,Typeface.NORMAL);
		return convertView;
	}
	
	/**
	 * Pairs a service identifier with the logo drawable and display name shown in its row.
	 */
	public static final class UploadServiceGUIObject {
		public RemoteServices uploadService;
		public int logoId;
		public String serviceName;
		
		public UploadServiceGUIObject(RemoteServices uploadService, int logoId, String serviceName) {
			this.uploadService = uploadService;
			this.logoId = logoId;
			this.serviceName = serviceName;
		}
	}

}
