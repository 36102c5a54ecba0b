/*
 * Holds only static final values shared by the file transfer code. These cover management-tree
 * node paths for upload and download entries, XML metadata element names, custom status and event
 * codes, and connection-wait codes. They also cover SharedPreferences names, pieces for building a
 * multipart/form-data upload request, and serial version IDs. The node path strings fit together
 * as prefix, entry name and suffix, and the multipart pieces fit the standard delimiter layout of
 * hyphens, boundary and CRLF. There are no methods or mutable state, so nothing here depends on
 * call order.
 */
package com.qualcomm.qti.qdma.constants;

public class QDMAFileTransferContants {
    /**
     * Both prefixes end in a slash and every node suffix below starts with one, so they join
     * directly, e.g. "./Qdma/File/U/" + "1" + "/Status" gives "./Qdma/File/U/1/Status".
     */
    public static final String         QDMA_FILE_UP_NODE_ROOT_PREFIX                                   = "./Qdma/File/U/";
    public static final String         QDMA_FILE_DL_NODE_ROOT_PREFIX                                   = "./Qdma/File/D/";

    public static final String         QDMA_FILE_NODE_STATUS                                           = "/Status";

    public static final String         QDMA_FILE_NODE_FILENAME                                         = "/N";

    public static final String         QDMA_FILE_NODE_KEY                                              = "/K";

    public static final String         QDMA_FILE_NODE_VERSION                                          = "/V";

    /**
     * Unlike the node prefixes above, these two roots have no trailing slash, so each equals its
     * prefix without the last character.
     */
    public static final String         QDMA_TRANSFER_EXEC_DOWNLOAD_STR                                = "./Qdma/File/D";

    public static final String         QDMA_TRANSFER_EXEC_UPLOAD_STR                                  = "./Qdma/File/U";

                                                                                                     
    /*
     * Key words to define the XML elmements
     */
    public static final String         QDMA_META_ELMENT_CONNECTION_TYPE                                = "connType";

    public static final String         QDMA_META_ELMENT_CREATION_TIME                                  = "createTime";

    public static final String         QDMA_META_ELMENT_CLIENT_ID                                      = "clientID";

    public static final String         QDMA_META_ELMENT_VERSION                                        = "version";

    public static final String         QDMA_META_ELMENT_KEY                                            = "key";

    public static final String         QDMA_META_ELMENT_REQTYPE                                        = "requestType";

    public static final String         QDMA_META_ELMENT_REQSENDER                                      = "requestSender";

    public static final String         QDMA_META_ELMENT_NAME                                           = "name";

    public static final String         QDMA_META_ELMENT_TIMESTAMP                                      = "timestamp";

    public static final String         QDMA_META_ELMENT_REQUEST_TIMER                                  = "requestTimer";

    public static final String         QDMA_META_ELMENT_CONNECTION_TIMER                               = "connTimer";

    public static final String         QDMA_META_ELMENT_PERIODICINTERVAL                               = "periodicInterval";

    public static final String         QDMA_DELIVERY_STATUS_DATA                                       = "DELIVERY_STATUS_DATA";

    public static final String         QDMA_DOWNLOAD_URL                                               = "dlUrl";

    public static final String         QDMA_UPLOAD_URL                                                 = "upUrl";

    /*
     * Customize the status code more to accuretly get the error information !!! Note: For normal Http status --> keep it
     * as the value defined in Http, others define the status value from 450
     */
    public static final int            STATUS_REQUEST_TIMEOUT                                          = 407;
    public static final int            STATUS_CLIENT_ANYREASON_FAILED                                  = 409;
    public static final int            STATUS_SEVER_NO_NEWER_FAILED                                    = 434;
    public static final int            STATUS_CONNECTION_SOCKET_FAILED                                 = 500;

    /**
     * These custom codes run consecutively from 451 to 454, inside the range the note above sets
     * aside for non-HTTP values.
     */
    public static final int            STATUS_CC_EOCA_WIFI                                             = 451;
    public static final int            STATUS_CC_EOCA_DATA                                             = 452;
    public static final int            STATUS_CC_EACF                                                  = 453;
    public static final int            STATUS_CLIENT_FILE_EXIST_ERR                                    = 454;

    /*
     * Customize the Qdma event call type defination
     */

    public static final int            QDMA_EVENT_CALL_START_FILES_DOWNLOAD                            = 701;

    /**
     * The event codes run from 701 to 705 with no gaps, and each start code has a result code two
     * higher, e.g. download start 701 and download result 703.
     */
    public static final int            QDMA_EVENT_CALL_START_FILES_UPLOAD                              = 702;

    public static final int            QDMA_EVENT_CALL_START_FILES_DOWNLOAD_RESULT                     = 703;

    public static final int            QDMA_EVENT_CALL_START_FILES_UPLOAD_RESULT                       = 704;

    /*
     * The interrupted event happens when the Download hang on to wait the content
     */
    public static final int            QDMA_EVENT_DOWNLOAD_INTERRUPTED                                 = 705;

    /*
     * The different wait type for CC status(CCP)
     */
    public static final int            CCP_WAIT_TYPE_WWAN                                              = 0;

    /**
     * The wait types are plain int codes 0, 1 and 2, with the combined type last.
     */
    public static final int            CCP_WAIT_TYPE_WIFI                                              = 1;

    public static final int            CCP_WAIT_TYPE_ALL                                               = 2;

    /*
     * The internal definition for CC polling
     */
    public static final String         CCP_CONNECT_ALL_WWAN                                            = "4";

    /**
     * These are Strings rather than ints, so they must be compared with equals and are not
     * interchangeable with the int wait type codes above.
     */
    public static final String         CCP_CONNECT_ALL_WIFI                                            = "3";

    /*
     * SharedPreferences used to save CCP timer
     */
    public static final String         SHARED_PREFS_CCP                                                = "prefs_ccp";

    /**
     * Each of these is a key for an entry stored under the preferences name SHARED_PREFS_CCP, not
     * a preferences name itself.
     */
    public static final String         SHARED_PREFS_CCP_TIME                                           = "ccp_time";

    public static final String         SHARED_PREFS_CCP_TIME_TARGET                                    = "ccp_time_target";

    public static final String         SHARED_PREFS_CCP_WAITTYPE                                       = "ccp_wait_type";

    public static final String         SHARED_PREFS_CCP_TIMER_ON  = "ccp_timer_on";

    /*
     * For the DL history check
     */
    public static final String         DL_PREFS_KEY_BEGIN         = "dl_begin";

    /**
     * DL_PREFS_KEY_BEGIN is an entry key, while SHARED_PREFS_DL_NAME is the preferences name it
     * would be stored under.
     */
    public static final String         SHARED_PREFS_DL_NAME       = "prefs_dl";

    /*
     * Defines for Upload file transfer
     */
    public static final String         QDMA_UPLOAD_ATTR_NAME_FILEUPLOAD                                = "fileContent[]";

    /**
     * The prefix ends in a space and a hyphen, so any text appended to it follows that separator.
     * In RFC 2046 a full boundary may be at most 70 characters, and it may not end in a space.
     */
    public static final String         BOUNDARY                                                        = "****QDMA_Boundary - ";
    
    /**
     * This opens a quoted name, which must be closed with DOUBLE_QUOTE, e.g. Content-Disposition:
     * form-data; name="fileContent[]".
     */
    public static final String           MULTIPART_DISP_FORM_NAME                                        = "Content-Disposition: form-data; name=\"";
    
    public static final String           MULTIPART_FILEDESC                                              = "FileDescriptor";
    
    public static final String           DOUBLE_QUOTE                                                    = "\"";
    
    public static final String           FORWARD_SLASH                                                   = "/";      

    /**
     * This is the Content-Type header value up to the equals sign, and the boundary string is
     * appended right after it.
     */
    public static final String            MULTIPART_BOUNDARY                                            = "multipart/form-data; boundary=";

    /**
     * Multipart body lines and HTTP header lines end with CR LF, not a bare newline.
     */
    public static final String            LINE_FEED                                                                    = "\r\n";

    /**
     * A part starts with a delimiter line of TWOHYPHENS, then the boundary, then LINE_FEED. The
     * closing delimiter adds TWOHYPHENS again after the boundary, e.g. "--B--" for boundary B.
     */
    public static final String            TWOHYPHENS                                                     = "--";

    /**
     * This is the generic binary media type, usable as the Content-Type of a file part when no
     * more specific type is given.
     */
    public static final String            TYPE_OCTET_STREAM                                             = "application/octet-stream";

    public static final String            CONTENT_TYPE                                                           = "Content-Type";

    public static final String            EQUAL_SIGN                                                                    = "=";
    public static final String            COLON                                                                              = ":";

    public static final String            SEMI_COLON                                                                     = ";";
    public static final String            HYPHEN                                                                            = "-";

   
    public static final String             USER_AGENT                                                    = "User-Agent";
    
    /**
     * Each ID is String.hashCode of a fixed string, widened to long, so it is the same on every
     * run and lies within int range. Because it comes from a method call, it is not a compile-time
     * constant and is not inlined into other classes.
     */
    public static final long      serialVersionUIDForQdmaDownloadResID                         = "*$0com.qualcomm.qti.qdma.transfer.QDMATransferDownload0$*".hashCode();
    
    /**
     * If these values serve as serialVersionUID, then any edit to the hashed text changes the ID,
     * and objects written under the old ID will fail to deserialize.
     */
    public static final long      serialVersionUIDForQDMAFileElementsStoreUpResID                         = "*$0com.qualcomm.qti.qdma.util.QDMAFileElementsStoreUp0*".hashCode();
    
    public static final long      serialVersionUIDForQDMAFileElementsStoreResID                         = "*$0com.qualcomm.qti.qdma.util.QDMAFileElementsStore0*".hashCode();
    
    public static final long      serialVersionUIDForQDMAJobManagerID                         = "*$0com.qualcomm.qti.qdma.job.QDMAJobManager0*".hashCode();
}
