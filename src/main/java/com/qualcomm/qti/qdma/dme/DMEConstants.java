/*
 * Holds compile-time constants only: string keys and action names, plus numeric codes for session
 * initiators and session types, value formats, result and error bytes, UI alert kinds and replies,
 * status events, display states and update result codes. There is no state or behaviour here, so
 * every member is a static final primitive or String that other code compares against or puts into
 * messages. Several groups reuse the same numbers, so a value has meaning only together with the
 * group it is checked against. Because these are constant expressions, javac inlines them into
 * callers, so changing a value means rebuilding those callers too.
 */
package com.qualcomm.qti.qdma.dme;

/**
 * Innpath - DM Constants
 */
public class DMEConstants {

    // Intent filter to inform DMEngine service to remove dmalert activity.
    public static final String REMOVE_DMALERT_ACTIVITY
            = "com.qualcomm.qti.qdma.REMOVE_DMALERT_ACTIVITY";
    // DME initiation type
    public static final short DM_SESSION_INITIATOR_UNKNOWN = 0;
    /**
     * Initiator values run from 0 for unknown to 3 for user, so a short field that was never set
     * reads as the unknown initiator.
     */
    public static final short DM_SESSION_INITIATOR_SERVER = 1;
    public static final short DM_SESSION_INITIATOR_DEVICE = 2;
    public static final short DM_SESSION_INITIATOR_USER = 3;
    public static final String UIACTIVITY_CLASS_NAME = "UIActivityName";

    /**
     * IPTH_PROGBAR_ID here and IPTH_UI_ALERT_ID below both hold "id", so if both key sets go into
     * one Bundle or Intent, the later put replaces the earlier value.
     */
    public static final String IPTH_PROGBAR_ID = "id";
    public static final String IPTH_PROGBAR_TITLE = "title";
    public static final String IPTH_PROGBAR_TOTAL = "total";
    public static final String IPTH_PROGBAR_CANCEL = "cancel";
    public static final String IPTH_PROGBAR_TYPE = "progress_type";
    /**
     * Keys are case-sensitive, so readers and writers must use exactly these spellings, such as
     * "minDT" and "maxLen" with their capitals.
     */
    public static final String IPTH_UI_ALERT_ET = "et";
    public static final String IPTH_UI_ALERT_MINDT = "minDT";
    public static final String IPTH_UI_ALERT_MAXDT = "maxDT";
    public static final String IPTH_UI_ALERT_IT = "it";
    public static final String IPTH_UI_ALERT_MAXLEN = "maxLen";
    public static final String IPTH_UI_ALERT_FINISH = "finish";
    public static final String IPTH_UI_ALERT_DEFRESP = "defResp";
    public static final String IPTH_UI_ALERT_PROMPT = "prompt";
    public static final String IPTH_UI_ALERT_ITEMS = "items";
    public static final String IPTH_UI_ALERT_TYPE = "type";
    public static final String IPTH_UI_ALERT_ID = "id";

    /**
     * Format codes run without gaps from 0 for unknown to 11 for float, so a range check of 0 to
     * 11 covers the whole set and a new format would take 12.
     */
    public static final int IPTH_FORMAT_UNKNOWN = 0;
    public static final int IPTH_FORMAT_B64 = 1;
    public static final int IPTH_FORMAT_BIN = 2;
    public static final int IPTH_FORMAT_BOOL = 3;
    public static final int IPTH_FORMAT_CHR = 4;
    public static final int IPTH_FORMAT_INT = 5;
    public static final int IPTH_FORMAT_NODE = 6;
    public static final int IPTH_FORMAT_NULL = 7;
    public static final int IPTH_FORMAT_XML = 8;
    public static final int IPTH_FORMAT_DATE = 9;
    public static final int IPTH_FORMAT_TIME = 10;
    public static final int IPTH_FORMAT_FLOAT = 11;

    /**
     * Session types run from 0 to 12 without gaps, and their 0 to 3 overlap the initiator shorts
     * above, so a session type must not be compared against the initiator constants.
     */
    public static final short IPTH_SESSION_TYPE_UNKNOWN = 0;
    public static final short IPTH_SESSION_TYPE_NO_OPTION = 1;
    public static final short IPTH_SESSION_TYPE_NOTIFICATION = 2;
    public static final short IPTH_SESSION_TYPE_BOOTSTRAP = 3;
    public static final short IPTH_SESSION_TYPE_WAPPUSH = 4;
    public static final short IPTH_SESSION_TYPE_RECOVERY = 5;
    public static final short IPTH_SESSION_TYPE_USER_INITATED_FOTA = 6;
    public static final short IPTH_SESSION_TYPE_DEVICE_INITATED_FOTA = 7;
    public static final short IPTH_SESSION_TYPE_GENERIC_ALERT = 8;
    public static final short IPTH_SESSION_TYPE_PERIODIC_CLIENT_INITIATED_REGISTRATION = 9;
    public static final short IPTH_SESSION_TYPE_FILE_DELIVERY_UPLOAD = 10;
    public static final short IPTH_SESSION_TYPE_FILE_DELIVERY_DOWNLOAD = 11;
    public static final short IPTH_SESSION_TYPE_FILE_DELIVERY_STATUS = 12;

    /**
     * Zero is success and one is the generic error, and the more specific error bytes below all
     * lie above these two.
     */
    public static final byte IPTH_OK = 0;
    public static final byte IPTH_ERR = 1;

    /**
     * The hex values are 17 and 16, and 22, 21 and 111 follow in decimal; all fit a signed byte,
     * whose maximum is 127, so a new code above 127 would need a cast and would wrap to a negative
     * number.
     */
    public static final byte IPTH_ERR_CANCEL = 0x11;
    public static final byte IPTH_ERR_COMMUNICATION = 0x10;
    public static final byte IPTH_ERR_IO_PENDING = 22;
    public static final byte IPTH_ERR_IO_TIMEOUT = 21;
    public static final byte IPTH_ERR_IO_CONNECTION_REFUSED = 111;

    /**
     * Alert kinds 0 to 4 are dialogs and 5 is a network-error message in the same short range,
     * while the download and update alert codes further down start at 101.
     */
    public static final short IPTH_UIALERT_DISPLAY = 0;
    public static final short IPTH_UIALERT_CONFIRM = 1;
    public static final short IPTH_UIALERT_TEXTINPUT = 2;
    public static final short IPTH_UIALERT_SINGLECHOICE = 3;
    public static final short IPTH_UIALERT_MULTICHOICE = 4;
    public static final short IPTH_UIMESSAGE_NETERR = 5;

    public static final short IPTH_UI_ECHO_TYPE_TEXT = 0;
    public static final short IPTH_UI_ECHO_TYPE_PASSWORD = 1;

    /**
     * Text input kinds run from 0 to 5, and the echo type above only chooses plain text at 0 or
     * password at 1.
     */
    public static final short IPTH_UI_TEXT_INPUT_ALPHA = 0;
    public static final short IPTH_UI_TEXT_INPUT_NUM = 1;
    public static final short IPTH_UI_TEXT_INPUT_DATE = 2;
    public static final short IPTH_UI_TEXT_INPUT_TIME = 3;
    public static final short IPTH_UI_TEXT_INPUT_PHNMBR = 4;
    public static final short IPTH_UI_TEXT_INPUT_IPADDR = 5;

    /**
     * PENDING is an int while the other replies are bytes; comparing a byte reply with it still
     * works because Java widens the byte to int, and 0 is the one value that no other reply here
     * uses.
     */
    public static final int IPTH_UI_RETURN_PENDING = 0;
    public static final byte IPTH_UI_RETURN_OK = 1;
    public static final byte IPTH_UI_RETURN_NEGATIVE = 2;
    public static final byte IPTH_UI_RETURN_CANCEL = 3;
    public static final byte IPTH_UI_RETURN_TIMEOUT = 4;
    public static final byte IPTH_UI_RETURN_DEFER = 5;
    public static final byte IPTH_UI_RETURN_CANCEL_PKG_CORRUPTED = 6;
    public static final byte IPTH_UI_RETURN_CANCEL_PKG_INVALID = 7;
    public static final byte IPTH_UI_RETURN_NO_WIFI_CANCEL = 100;
    /**
     * Unlike the short keys above, this key is a fully dotted name, so it cannot collide with them
     * in a single extras bundle.
     */
    public static final String IPTH_UI_ALERT_PARAMS = "com.qualcomm.qti.qdma.ui.alert.UIAlertParams";

    public static final int IPTH_LOG_INFO = 3;
    public static final int IPTH_LOG_VERBOSE = 4;

    /**
     * Workflow statuses take 1 and 2, DM session statuses 101 to 108, download statuses 201 to
     * 203, and lifecycle and progress-bar statuses 1000 to 1012; 101 is also
     * IPTH_UIALERT_DOWNLOAD_PKG_INFO, so a status code and a UI alert code must be told apart by
     * the field they come from.
     */
    public static final short IPTH_STATUS_WORKFLOW_STARTED = 1;
    public static final short IPTH_STATUS_WORKFLOW_COMPLETED = 2;
    public static final short IPTH_STATUS_DMSESSION_STARTED = 101;
    public static final short IPTH_STATUS_DMSESSION_COMPLETED = 102;
    public static final short IPTH_STATUS_DMSESSION_IO_SENT = 106;
    public static final short IPTH_STATUS_DMSESSION_IO_RECEIVED = 107;

    public static final short IPTH_STATUS_DOWNLOAD_STARTED = 201;
    public static final short IPTH_STATUS_DOWNLOAD_COMPLETED = 202;
    public static final short IPTH_STATUS_DOWNLOAD_ERRROR = 203;
    /**
     * The four progress-bar statuses take 1008 to 1011, between FINALIZATION_COMPLETED at 1007 and
     * NEW_SERVER_ADDR_FAILED at 1012.
     */
    public static final short IPTH_STATUS_PROGRESSBAR_DISPLAY = 1008;
    public static final short IPTH_STATUS_PROGRESSBAR_UPDATE = 1009;
    public static final short IPTH_STATUS_PROGRESSBAR_DISPLAY_FUMO = 1010;
    public static final short IPTH_STATUS_PROGRESSBAR_UPDATE_FUMO = 1011;

    public static final String IPTH_PROGBAR_PARAMS = "com.qualcomm.qti.qdma.PROGRESS_BAR";
    public static final String IPTH_PROGBAR_PAUSE_CMD = "com.qualcomm.qti.qdma.PROGRESS_BAR_PAUSE_CMD";
    /**
     * Event codes 1 to 5 are ints and overlap workflow statuses 1 and 2, so a 1 or a 2 can be read
     * as an event only where events, not statuses, are expected.
     */
    public static final int IPTH_EVENT_CANCEL = 1;
    public static final int IPTH_EVENT_TERMINATE = 2;
    public static final int IPTH_EVENT_PROGRESSBAR_CANCEL = 3;
    public static final int IPTH_EVENT_PROGRESSBAR_PAUSE = 4;
    public static final int IPTH_EVENT_PROGRESSBAR_RESUME = 5;

    // Display states
    public static final int NO_SCREEN_TO_DISPLAY = 0;
    /**
     * Screens are numbered 1 to 3, and 0 means no screen, which is also the default value of an
     * int field.
     */
    public static final int DISPLAY_FEE_NOTICE_SCREEN = 1;
    public static final int DISPLAY_WIFI_ONLY_SCREEN = 2;
    public static final int DISPLAY_DOWNLOAD_STARTED_SCREEN = 3;

    // Screen update broadcaster message
    public static final String SCREEN_EVENT_UPDATE
            = "com.qualcomm.qti.qdma.SCREEN_EVENT_UPDATE";
    public static final short IPTH_STATUS_INITIALIZATION_STARTED = 1000;

    public static final short IPTH_STATUS_INITIALIZATION_SUCCEEDED = 1001;
    public static final short IPTH_STATUS_INITIALIZATION_FAILED = 1002;
    public static final short IPTH_STATUS_REGISTRATION_STARTED = 1003;
    public static final short IPTH_STATUS_REGISTRATION_SUCCEEDED = 1004;
    public static final short IPTH_STATUS_REGISTRATION_FAILED = 1005;

    public static final short IPTH_STATUS_FINALIZATION_STARTED = 1006;
    public static final short IPTH_STATUS_FINALIZATION_COMPLETED = 1007;
    public static final short IPTH_STATUS_NEW_SERVER_ADDR_FAILED = 1012;

    /**
     * These hex values are 801 and 802 in decimal, outside every other status range in this class.
     */
    public static final short IPTH_STATUS_FUMO_STARTED = 0x0321;
    public static final short IPTH_STATUS_FUMO_COMPLETED = 0x0322;
    /**
     * Download and update alert kinds are 101, 103, 104 and 105 to 109, declared out of numeric
     * order; 102 is not assigned in this class.
     */
    public static final short IPTH_UIALERT_DOWNLOAD_PKG_INFO = 101;
    public static final short IPTH_UIALERT_UPDATE_PKG_INFO = 104;
    public static final short IPTH_UIALERT_GET_LOW_PKG = 103;

    public static final short IPTH_UIALERT_UPDATE_STATUS_SUCCESS = 105;
    public static final short IPTH_UIALERT_UPDATE_STATUS_FAILED = 106;
    public static final short IPTH_UIALERT_OUTSIDE_COVERAGE = 108;
    public static final short IPTH_UIALERT_PROGRESSING = 109;
    public static final short IPTH_UIALERT_DOWNLOAD_SERVER_ERROR = 107;

    /**
     * Every value from 400 to 412 is already taken, even though they are declared out of order, so
     * a new code in that series needs 413 or above; 500 to 504 are also all taken.
     */
    public static final short IPTH_FUMO_SUCCESS = 200;
    public static final short IPTH_FUMO_CLIENT_ERROR = 400;
    public static final short IPTH_FUMO_USER_CANCEL = 401;
    public static final short IPTH_FUMO_BAD_URL = 411;
    public static final short IPTH_FUMO_DOWNLOAD_SERVER_UNAVAILABLE = 412;
    public static final short IPTH_FUMO_PACKAGE_CORRUPTED = 402;
    public static final short IPTH_FUMO_PACKAGE_MISMATCH = 403;
    public static final short IPTH_FUMO_PACKAGE_INVALID = 404;
    public static final short IPTH_FUMO_PACKAGE_UNACCEPTABLE = 405;
    public static final short IPTH_FUMO_DOWNLOAD_AUTHENTICATION_FAILED = 406;

    public static final short IPTH_FUMO_INSTALL_FAILED = 410;
    public static final short IPTH_FUMO_DOWNLOAD_TIMEOUT = 407;
    public static final short IPTH_FUMO_NOT_IMPLEMENTED = 408;
    public static final short IPTH_FUMO_UNDEFINED_ERROR = 409;

    public static final short IPTH_FUMO_DOWNLOAD_SERVER_ERROR = 500;
    public static final short IPTH_FUMO_DOWNLOAD_OUT_OF_MEMORY = 501;
    public static final short IPTH_FUMO_INSTALL_OUT_OF_MEMORY = 502;

    public static final short IPTH_FUMO_NETWORK_ERR = 503;
    public static final short IPTH_FUMO_DOWNLOAD_ERR = 504;

    public static final String IPTH_VERIFY_PKG_ERROR = "verifyPkgError";

    public static final String IPTH_DOWNLOAD_ERROR = "downloadError";

    /**
     * Severity runs from 1 to 3 with critical at 1, so a smaller number means a more severe
     * package.
     */
    public static final int IPTH_FUMO_PKG_SEVERITY_CRITICAL = 1;
    public static final int IPTH_FUMO_PKG_SEVERITY_HIGH = 2;
    public static final int IPTH_FUMO_PKG_SEVERITY_LOW = 3;

    /**
     * The node is addressed by this exact slash-separated path starting at "./", case included.
     */
    public static final String PKG_SIZE_LIMIT_NODE_URI = "./InnoPath/Custom/Configuration/IMDMC/DLSettings/PkgSizeLimit";

    /**
     * These ints repeat the values of IPTH_UI_RETURN_OK (1) and IPTH_UI_RETURN_TIMEOUT (4), so
     * those pairs compare equal across the two sets.
     */
    public static final int UIALERT_RETURN_OK = 1;
    public static final int UIALERT_RETURN_NOT_EXECUTED = 4;
}
