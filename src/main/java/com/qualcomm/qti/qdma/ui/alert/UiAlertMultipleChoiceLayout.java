/*
 * Builds the multiple-choice body of the alert dialog as a vertical stack: the information text, a
 * fixed-height list of check boxes driven by UiCheckBoxAdapter, a centred OK button and a bottom
 * spacer. The owning UiAlertNChoice stores the OK listener, calls setUpViews, and later reads the
 * answer through getInputText, which returns the adapter's dash-joined 1-based ids.
 */
package com.qualcomm.qti.qdma.ui.alert;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualcomm.qti.qdma.R;

import java.util.Vector;

public class UiAlertMultipleChoiceLayout extends UiAlertNChoiceBase {

	/**
	 * Height in pixels of the empty spacer view added below the button row.
	 */
	static final int SPACING_BETWEEN_COMPONENTS = 15;

	private ListView iEventsListView;

	private UiCheckBoxAdapter iUiCheckBoxAdapter;

	/**
	 * Default ids parsed from defaultResponse at construction, for example "1-3" gives {1, 3}.
	 */
	private int[] iCheckedIDs;
	
	static final int mDefaultImageIDForInfoIcon = R.drawable.icon;

	public UiAlertMultipleChoiceLayout(Context c, String aInforamtionMsg, Vector<String> aChoiceLabels, String aTitle,
			AdapterView.OnItemClickListener aOnItemClickListener, int aSubType, String defaultResponse) {
		super(c, aInforamtionMsg, aChoiceLabels, aTitle, aSubType, defaultResponse);
		iCheckedIDs = getCheckedButtonsId();
		setOrientation(LinearLayout.VERTICAL);

		setGravity(Gravity.CENTER);

	}

	@Override
	public void setUpViews() {

		iInformationText = new TextView(iContext);
		iInformationText.setText(iInforamtionMsg);
		// COMPLEX_UNIT_PX means 18 raw pixels, not scaled by screen density or font settings.
		iInformationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
		iInformationText.setGravity(Gravity.START);

		// The adapter gets the same default string and keeps the per-row check state that
		// getInputText reads.
		iUiCheckBoxAdapter = new UiCheckBoxAdapter(iContext, iCheckBoxLabelList, iSubType, iDealutSlectedIds);

		LinearLayout listPanel = new LinearLayout(iContext);
		listPanel.setOrientation(LinearLayout.HORIZONTAL);
		listPanel.setGravity(Gravity.START);

		iEventsListView = new ListView(iContext);
		iEventsListView.setAdapter(iUiCheckBoxAdapter);
		iEventsListView.setTextFilterEnabled(false);
		iEventsListView.setItemsCanFocus(false);
		iEventsListView.setFocusable(false);

		listPanel.addView(iEventsListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout buttonPanel = new LinearLayout(iContext);
		buttonPanel.setOrientation(LinearLayout.HORIZONTAL);
		buttonPanel.setGravity(Gravity.CENTER);

		iButtonOK = new Button(iContext);
		iButtonOK.setText(iContext.getResources().getString(R.string.STR_OK));
		// iButtonClickListener is read once here, so it must be set before setUpViews runs.
		iButtonOK.setOnClickListener(iButtonClickListener);
		buttonPanel.addView(iButtonOK, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		addView(iInformationText, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		// The list panel is held at 200 pixels tall, so longer lists scroll inside the ListView.
		addView(listPanel, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 200));
		
		addView(buttonPanel, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		
		View v = new View(iContext);
		addView(v, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, SPACING_BETWEEN_COMPONENTS));

	}

	@Override
	public String getInputText() {
		// Null when no box is checked, and UiAlertNChoice then falls back to its default response.
		return iUiCheckBoxAdapter.getInputText();
	}

}
