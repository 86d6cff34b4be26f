/*
 * Shows sample banks as list rows, each a name with a flag, and lets the user delete or rename
 * them while edit mode is on. set, add, remove and renameBank change the shared bankInfos list and
 * then call notifyDataSetChanged, which redraws every row through getView. setEdited switches each
 * row between a plain display and edit controls. In edit mode, unflagged rows show a delete icon
 * on the left and a rename icon on the right. Deleting and renaming go to the application's native
 * samples manager.
 */
package com.evlevan.crossdj.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordelia.djvirtual.R;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossNativeInterface;

import java.util.ArrayList;
import java.util.List;

public class SampleBankAdapter extends BaseAdapter {

	/**
	 * Each pair is a bank name (first) and a flag (second). Flagged rows never get edit controls,
	 * and remove and getBankIndex skip them.
	 */
	List<Pair<String, Boolean>> bankInfos = new ArrayList<Pair<String, Boolean>>();
	/**
	 * Toggled by setEdited. When true, unflagged rows get their delete and rename icons in
	 * getView.
	 */
	private boolean isEdited = false;
	Context mContext;
	private LayoutInflater mInflater;

	public SampleBankAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return bankInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return bankInfos.get(position).first;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		TextView textView;
		ImageView leftIconView;
		ImageView rightIconView;
	}
	
	/**
	 * Recycled rows keep the text, visibility and click listeners of their last bank, so getView
	 * clears them before binding a new position.
	 */
	protected void resetViewHolder(ViewHolder holder) {
		holder.textView.setText("");
		holder.leftIconView.setVisibility(View.INVISIBLE);
		holder.rightIconView.setVisibility(View.INVISIBLE);
		holder.rightIconView.setOnClickListener(null);
		holder.leftIconView.setOnClickListener(null);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		// A recycled view without a ViewHolder tag is inflated again rather than reused, because
		// the code below casts the tag unconditionally.
		if (convertView == null || convertView.getTag() == null) {

			view = mInflater.inflate(R.layout.list_with_two_icons, parent,
					false);
			ViewHolder holder = new ViewHolder();
			
			holder.textView = (TextView) view.findViewById(R.id.itemName);
			holder.leftIconView = (ImageView) view.findViewById(R.id.leftIcon);
			holder.rightIconView = (ImageView) view.findViewById(R.id.rightIcon);
			
			holder.leftIconView
					.setImageResource(R.drawable.picto_bank_delete);
			holder.leftIconView.setVisibility(View.INVISIBLE);
			holder.rightIconView.setImageResource(R.drawable.dots_evlevan);
			
			view.setTag(holder);			
		} else {
			view = convertView;
		}

		ViewHolder holder = (ViewHolder)view.getTag();
		
		resetViewHolder(holder);
		
		final Pair<String, Boolean> bankDesc = bankInfos.get(position);

		// Edit mode only affects unflagged banks. A flagged bank falls to the else branch and
		// shows its dots icon even while editing.
		if (isEdited && !bankDesc.second) {

			holder.rightIconView.setVisibility(View.VISIBLE);
			holder.rightIconView
					.setImageResource(R.drawable.picto_move_tracks);
			holder.leftIconView.setVisibility(View.VISIBLE);
			holder.rightIconView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
					final View textEntryView = mInflater.inflate(
							R.layout.dialog_with_edit_text, null);
					alert.setTitle("Rename Bank Set");
					alert.setView(textEntryView);
					final View buttonPositive = textEntryView
							.findViewById(R.id.buttonOkCreatePlaylist);
					final View buttonNegative = textEntryView
							.findViewById(R.id.buttonCancelCreatePlaylist);
					final EditText editText = ((EditText) textEntryView
							.findViewById(R.id.playlistNameField));
					// Prefills the field with the current name, so confirming without changes
					// still calls renameBank with the same name.
					editText.setText(bankDesc.first);

					final AlertDialog dialog = alert.create();
					buttonPositive.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							String newBankName = editText.getText().toString();
							// An empty name closes the dialog without contacting the samples
							// manager.
							if (newBankName == null || newBankName.isEmpty()) {
								dialog.dismiss();
								return;
							}
							// A false result from the samples manager is treated as a name clash.
							// The rename dialog stays open behind the error message so the user
							// can try another name.
							if (((CrossNativeInterface) CrossDJApplication.cross)
									.getSamplesManager().renameBank(bankDesc.first,
											editText.getText().toString())) {
								dialog.dismiss();
							} else {
								new AlertDialog.Builder(mContext).setMessage(
										"This Bank already exists.")
										.setNeutralButton(R.string.ok,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
													}
												}).create().show();
							}
						}
					});
					buttonNegative
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
					dialog.show();
				}
			});
		} else {
			if (!bankDesc.second) {
				holder.rightIconView.setVisibility(View.INVISIBLE);
				holder.leftIconView.setVisibility(View.INVISIBLE);

			} else {
				holder.leftIconView.setVisibility(View.INVISIBLE);
				holder.rightIconView.setVisibility(View.VISIBLE);
				holder.rightIconView.setImageResource(R.drawable.dots_evlevan);
			}
		}
		holder.textView.setText(bankDesc.first);

		// The delete listener is attached to every row. The left icon is only made visible in edit
		// mode for unflagged banks.
		holder.leftIconView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((CrossNativeInterface) CrossDJApplication.cross)
						.getSamplesManager().deleteBank(bankDesc.first, true);
				notifyDataSetChanged();
			}
		});
		return view;
	}

	public void setEdited(boolean isEdited) {
		this.isEdited = isEdited;
		notifyDataSetChanged();
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so later add and remove calls change that
	 * same list.
	 */
	public void set(List<Pair<String, Boolean>> bankInfos) {
		this.bankInfos = bankInfos;
		notifyDataSetChanged();
	}

	public void add(Pair<String, Boolean> bank) {
		bankInfos.add(bank);
		notifyDataSetChanged();
	}

	/**
	 * Removes only the first unflagged entry with this name. A flagged entry with the same name is
	 * left in place, and an unknown name changes nothing.
	 */
	public void remove(String bankName) {
		if (bankName == null)
			return;
		int positionToRemove = -1;
		for (int i = 0; i < bankInfos.size(); i++) {
			if (bankName.equals(bankInfos.get(i).first)
					&& bankInfos.get(i).second != true) {
				positionToRemove = i;
				break;
			}
		}
		if (positionToRemove >= 0) {
			bankInfos.remove(positionToRemove);
			notifyDataSetChanged();
		}

	}
	
	/**
	 * Uses the same rule as remove: the index of the first unflagged entry with this name, or -1
	 * if the name is null or not found.
	 */
	public int getBankIndex(String bankName){
		int positionReturned=-1;
		if (bankName == null)
			return positionReturned;
		for (int i = 0; i < bankInfos.size(); i++) {
			if (bankName.equals(bankInfos.get(i).first)
					&& bankInfos.get(i).second != true) {
				positionReturned = i;
				break;
			}
		}
		return positionReturned;
	}

	/**
	 * Unlike remove, this matches the first entry with the old name whatever its flag. It puts the
	 * new name at the same position with the flag false, so the row keeps its place in the list.
	 */
	public void renameBank(String oldBankName, String newBankName) {
		if (oldBankName == null || newBankName == null)
			return;
		int positionToRemove = -1;
		for (int i = 0; i < bankInfos.size(); i++) {
			if (oldBankName.equals(bankInfos.get(i).first)) {
				positionToRemove = i;
				break;
			}
		}
		if (positionToRemove >= 0) {
			bankInfos.remove(positionToRemove);
			bankInfos.add(positionToRemove, new Pair<String, Boolean>(newBankName,
					false));
			notifyDataSetChanged();
		}

	}
}
