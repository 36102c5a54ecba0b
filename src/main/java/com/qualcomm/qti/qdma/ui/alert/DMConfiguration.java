/*
 * Constants shared by the alert UI: intent extra keys, UI element types, timing values, alert type
 * codes and font sizes.
 */
package com.qualcomm.qti.qdma.ui.alert;

public class DMConfiguration
{
    public static final String DME_DEFAULT_RESPONSE_EXTRA_KEY = "DME_DEFAULT_RESPONSE_EXTRA_KEY";
    public static final String DME_PROMT_EXTRA_KEY            = "DME_PROMT_EXTRA_KEY";
    public static final String DME_PROMT_EXTRA_VALUE          = "Default Information Prompt to be shown!!";
    public static final String DME_TIMEOUT_EXTRA_KEY          = "DME_TIMEOUT_EXTRA_KEY";
    public static final String DME_ALERT_TYPE_DISPLAY_EXTRA_KEY = "DME_ALERT_TYPE_EXTRA_KEY";
    public static final String DME_TEXT_ALERT_SUB_TYPE_EXTRA_KEY = "DME_TEXT_ALERT_SUB_TYPE_EXTRA_KEY";
    /**
     * doOnNewIntent reads this key. When it is absent, the type defaults to UI_ELEMENT_TYPE_ALERT.
     */
    public static final String DME_UI_ELEMENT_TYPE_EXTRA_KEY = "DME_UI_ELEMENT_TYPE_EXTRA_KEY" ;
    public static final String DME_UI_ELEMENT_REMOVE_PROGRESS_BAR_KEY = "DME_UI_ELEMENT_REMOVE_PROGRESS_BAR_KEY" ;
    public static final int    DME_UI_ELEMENT_REMOVE_PROGRESS_BAR_VALUE = 1;

    public static final int UI_ELEMENT_TYPE_ALERT = 0 ;
    public static final int UI_ELEMENT_TYPE_PROGRESS = 1;
    public static final int UI_ELEMENT_TYPE_WAIT = 2;

    public static final int UIAlertDefaultTimeout = 10;
    public static final int UIAlertMinTimeout = 10;
    public static final int UIAlertMaxTimeout = 10;
    public static final int UIAlertMaxUserInputLength = 10;

    /**
     * These codes are compared with the bundle's alert type. UIALERT_NONE and UIALERT_DISPLAY
     * share 0, so a type of 0 is handled as a display alert.
     */
    public static final int UIALERT_NONE         = 0x00;
    public static final int UIALERT_DISPLAY      = 0x00;
    public static final int UIALERT_CONFIRM      = 0x01;
    public static final int UIALERT_TEXTINPUT    = 0x02;
    public static final int UIALERT_SINGLECHOICE = 0x03;
    public static final int UIALERT_MULTICHOICE  = 0x04;

    public static final int ALERT_FONT_SIZE_IN_PX = 18;
    public static final int FUMO_FONT_SIZE_IN_PX = 24;
    public static final int FUMO_FONT_SIZE_20_PX = 20;
}
