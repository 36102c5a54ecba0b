/*
 * Builds the single-choice body of the alert dialog: the information text, a radio group inside a
 * 200-pixel scroll view, a centred OK button and a bottom spacer. The button matching the default
 * response starts checked, each change in the group updates iCheckedID, and getInputText turns
 * that index back into a string for UiAlertNChoice.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.R;

import java.util.Vector;

/**
 * Radio-button layout for SINGLE_CHOICE_DIALOG. The answer is the 1-based id of the checked
 * button (its 0-based index + 1), as a string.
 */
public class UiAlertSingleChoiceLayout extends UiAlertNChoiceBase {

	static final int SPACING_BETWEEN_COMPONENTS = 15;

	/**
	 * 0-based index of the checked radio button, which equals its view id.
	 */
	private int iCheckedID;

	static final int mDefaultImageIDForInfoIcon = R.drawable.icon;


	public UiAlertSingleChoiceLayout(Context c, String aInforamtionMsg, Vector<String> aChoiceLabels, String aTitle,
			AdapterView.OnItemClickListener aOnItemClickListener, int aSubType, String defaultResponse) {
		super(c, aInforamtionMsg, aChoiceLabels, aTitle, aSubType, defaultResponse);
		// Parsed from the 1-based defaultResponse in the constructor. A value outside 1..n leaves no
		// button checked, and getInputText still returns that value until the user picks one.
		iCheckedID = getCheckedButtonId() - 1;
		setOrientation(LinearLayout.VERTICAL);
		// Sets 10 pixels of padding on every side, which the multiple-choice layout does not set.
		setPadding(10, 10, 10, 10);
		setGravity(Gravity.CENTER);

	}

	@Override
	public void setUpViews() {

		iInformationText = new TextView(iContext);
		iInformationText.setText(iInforamtionMsg);
		// Size is in raw pixels, unscaled.
		iInformationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
		iInformationText.setGravity(Gravity.START);

		RadioGroup rg = new RadioGroup(iContext);
		LinearLayout.LayoutParams layoutParams = new RadioGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		int howManyRadiButtons = iCheckBoxLabelList.size();

		for (int i = 0; i < howManyRadiButtons; i++) {
			RadioButton newRadioButton = new RadioButton(iContext);
			String label = iCheckBoxLabelList.get(i);
			newRadioButton.setText(label);
			// Each button's id is its list index, which lets the change listener use checkedId
			// directly as an index into the labels.
			newRadioButton.setId(i);
			// With default "2", iCheckedID is 1, so the second button is checked before it joins
			// the group.
			if (i == iCheckedID) {
				newRadioButton.setChecked(true);
			}
			rg.addView(newRadioButton, layoutParams);

		}

		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Relies on checkedId being one of the ids set above, 0 to n - 1.
				String selected = iCheckBoxLabelList.get(checkedId);
				Log.d("RADIO_BUTTON", "Selected radio button " + selected);
				iCheckedID = checkedId;
			}
		});

		LinearLayout radioGroupPanel = new LinearLayout(iContext);
		radioGroupPanel.setOrientation(LinearLayout.VERTICAL);
		radioGroupPanel.setGravity(Gravity.CENTER);

		radioGroupPanel.addView(rg, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));

		// The scroll view, held at 200 pixels tall below, lets long option lists scroll.
		ScrollView sv = new ScrollView(iContext);
		sv.addView(radioGroupPanel, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));

		LinearLayout buttonPanel = new LinearLayout(iContext);
		buttonPanel.setOrientation(LinearLayout.HORIZONTAL);
		buttonPanel.setGravity(Gravity.CENTER);

		iButtonOK = new Button(iContext);
		iButtonOK.setText(iContext.getResources().getString(R.string.STR_OK));
		// Reads the listener stored by setOnClickListener, so the owner must set it before calling
		// setUpViews.
		iButtonOK.setOnClickListener(iButtonClickListener);
		buttonPanel.addView(iButtonOK, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		addView(iInformationText, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		addView(sv, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 200));
		
		addView(buttonPanel, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		
		// Spacer of SPACING_BETWEEN_COMPONENTS pixels below the button row.
		View v = new View(iContext);
		addView(v, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, SPACING_BETWEEN_COMPONENTS));
	}

	@Override
	public String getInputText() {
		// Returns the last checked item id, or the default if nothing changed. It is never null, so
		// the caller's default fallback does not apply here.
		return String.valueOf(iCheckedID + 1);
	}

}
