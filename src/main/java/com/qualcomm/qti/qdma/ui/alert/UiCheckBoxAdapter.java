/*
 * Supplies the rows of the multiple-choice list as check boxes and records every check change in
 * mCheckStates, keyed by 0-based position. Rows are rebuilt from that map on each getView, so
 * check state outlives redraws, and getInputText turns the checked positions into dash-joined
 * 1-based ids. The default response only marks matching rows as selected, a view state separate
 * from checked, so mCheckStates starts empty.
 */
package com.qualcomm.qti.qdma.ui.alert;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.qualcomm.qti.innodme.util.Log;

import java.util.List;
import java.util.Vector;

public class UiCheckBoxAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

	String artistEvent;

	private Context context;
	private Vector<String> iChoiceLabels;
	private SparseBooleanArray mCheckStates;

	private int iSubType;
	protected String iDealutSlectedIds;

	public UiCheckBoxAdapter(Context context, List<String> aChoiceLabels, int aSubType, String aDefaultResp) {
		this.context = context;
		// The cast means the list passed in must be a Vector.
		iChoiceLabels = (Vector) aChoiceLabels;
		mCheckStates = new SparseBooleanArray(iChoiceLabels.size());
		iSubType = aSubType;
		iDealutSlectedIds = aDefaultResp;
		populateDefaultSelections();
	}

	/*
	 * Valid Ids : 1 to N
	 */
	String[] iDefaultSelections;

	private void populateDefaultSelections() {
		iDefaultSelections = iDealutSlectedIds.split("-");
	}

	private boolean isSelected(int position) {
		boolean b = false;
		// Defaults are 1-based, so with default "1-3", position 2 gives p = 3 and matches.
		int p = position + 1;
		for (int i = 0; i < iDefaultSelections.length; i++) {
			if (Integer.parseInt(iDefaultSelections[i]) == p) {
				return true;
			}
		}
		return b;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		artistEvent = iChoiceLabels.get(position);

		// A new CheckBox is made on every call and convertView is not reused.
		CheckBox checkBoxView = new CheckBox(context);
		checkBoxView.setText(artistEvent);
		// The tag carries the position so that onCheckedChanged knows which entry to update.
		checkBoxView.setTag(Integer.valueOf(position));

		// The check state is restored before the listener is attached, so this call does not
		// report a change back into mCheckStates.
		checkBoxView.setChecked(mCheckStates.get(position, false));

		checkBoxView.setOnCheckedChangeListener(this);

		if (isSelected(position)) {
			checkBoxView.setSelected(true);
		}
		// For Radio Button Only
		if (iSubType == UiAlertNChoice.SINGLE_CHOICE_DIALOG) {
			checkBoxView.setFocusable(false);
		}

		return checkBoxView;
	}

	@Override
	public int getCount() {
		if (iChoiceLabels == null) {
			return 0;
		} else {
			return iChoiceLabels.size();
		}

	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the label.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public boolean isChecked(int position) {
		return mCheckStates.get(position, false);
	}

	public void setChecked(int position, boolean isChecked) {
		mCheckStates.put(position, isChecked);

		notifyDataSetChanged();
	}

	public void toggle(int position) {
		setChecked(position, !isChecked(position));

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (iSubType == UiAlertNChoice.MULTI_CHOICE_DIALOG) {
			// set the status according to Check event
			Integer i = (Integer) buttonView.getTag();
			mCheckStates.put(i, isChecked);
		} else if (iSubType == UiAlertNChoice.SINGLE_CHOICE_DIALOG) {
			// remove all previous selected items
			Integer i = (Integer) buttonView.getTag();
			// Clearing first leaves at most one entry, and notifyDataSetChanged redraws the rows
			// so the other boxes show as unchecked.
			mCheckStates.clear();
			mCheckStates.put(i, isChecked);
			notifyDataSetChanged();
		}

	}

	// Returns the checked ids (1 to N) joined by "-", or null if none is checked
	public String getInputText() {
		String r = null;

		int indexInt = 0;

		int size = mCheckStates.size();
		// SparseBooleanArray keeps its keys in ascending order, so checked positions 0 and 2 give
		// "1-3"; entries stored as false are skipped.
		for (int i = 0; i < size; i++) {
			boolean b = mCheckStates.valueAt(i);
			if (b) {
				indexInt = mCheckStates.keyAt(i);
				String str = iChoiceLabels.get(indexInt);
				
				Log.d("MUTLIPLE-CHOICE", str);
				
				if (r == null) {
					r = String.valueOf(indexInt+1);
				} else {
					r = r + "-" + String.valueOf(indexInt+1);
				}
				
			}
		}
		return r;
	}
}
