/*
 * Full-screen dialog with update details: one line built from the platform release, the package
 * size and the system version, a free-text description, and an OK button. The constructor only
 * sets the window style and the search-key filter. setMoreInfo must run before the dialog is
 * shown, because it sets the layout and fills the views. OK and back both just dismiss.
 */
package com.qualcomm.qti.qdma.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.R;
import com.qualcomm.qti.qdma.app.ApplicationException;
import com.qualcomm.qti.qdma.app.ApplicationManager;

public class MoreInfo extends Dialog
{
    private static final String LOG_TAG = "MoreInfo";
    private Button mBtnOK = null;

    public MoreInfo(Context context)
    {
        super(context, android.R.style.Theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setOnKeyListener(new searchKeyListener());
    }

    public void setMoreInfo(String version, String size, String systemVersion, String moreInfo) throws ApplicationException
    {

        // Size, system version and description must each be non-null and non-empty, or
        // ApplicationException with code 201 is thrown before any layout is set; version is not
        // checked.
        if (size ==null || size.length() == 0 ||
            systemVersion == null || systemVersion.length() == 0 ||
            moreInfo == null || moreInfo.length() == 0) {
            throw new ApplicationException("Inavlid Parameters for More Info dialog.",
                                            201);
        }

        Context context = ApplicationManager.getContext();
        setContentView(R.layout.more_information);
        // The format string comes from resources and takes three values in this order; the first
        // is filled from Build.VERSION.RELEASE.
        String versionSizeSystemVersion = String.format(
                           context.getString(R.string.STR_VERSION_SIZE_SYSTEMVERSION),
                           Build.VERSION.RELEASE, size, systemVersion);
        TextView TextVersion = (TextView)findViewById(R.id.ID_VERSION_SIZE_SYSTEMVERSION);
        TextVersion.setText(versionSizeSystemVersion);
        TextView TextInfo = (TextView)findViewById(R.id.TEXT_MORE_INFO);
        TextInfo.setText(moreInfo);

        mBtnOK = (Button)findViewById(R.id.ID_MORE_INFO_BTN_OK);
        mBtnOK.setOnClickListener(buttonClickListener);
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.ID_MORE_INFO_BTN_OK:
                dismiss();
                break;

                default:
                break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        dismiss();
    }

    /**
     * Returning true consumes the search key; every other key returns false and gets the dialog's
     * normal handling.
     */
    private class searchKeyListener implements DialogInterface.OnKeyListener {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                Log.i(LOG_TAG, "SEARCH key event is skipped for UserAlert Dialogs...");
                return true;
            }
            return false;
        }
    }
}
