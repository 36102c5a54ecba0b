package com.qualcomm.qti.qdma.app;

/**
 * A checked exception that carries an int code beside the message. The codes are 0 (generic) and
 * 201 to 215.
 */
public class ApplicationException extends Exception {
    /**
     *  Generic Exception
     */
    public static final int   ERROR                      = 0;

    /**
     * Invalid parameters exception
     */
    public static final int   INVALID_PARAMETERS         = 201;

    /**
     *  Memory Error Exception
     */
    public static final int   MEMORY_ERROR               = 202;

    /**
     * Invalid Request Exception
     */
    public static final int   INVALID_REQUEST            = 203;

    /**
     * Not Serializable Object Exception
     */
    public static final int   NOT_SERIALIZABLE_OBJECT    = 204;

    /**
     * Database Object Init Exception
     */
    public static final int   DB_OBJECT_INIT_FAILED      = 205;

    /**
     * Failed to get Database Object Exception
     */
    public static final int   DB_OBJECT_GET_FAILED       = 206;

    /**
     * Persistent Store Commit Failed Exception
     */
    public static final int   PERSISTENT_STORE_COMMIT_FAILED  = 207;

    /**
     * Persistent Store Open Failed Exception
     */
    public static final int   PERSISTENT_STORE_OPEN_FAILED  = 208;

    /**
     * Persistent Store Close Failed Exception
     */
    public static final int   PERSISTENT_STORE_CLOSE_FAILED  = 209;

    /**
     * Invalid Download URL
     */
    public static final int   INVALID_URL                    = 210;

    /**
     * Download IO Exception
     */
    public static final int IO_EXCEPTION = 211;

    /**
     * Invalid Descriptor Exception
     */
    public static final int INVALID_DECRIPTOR = 212;

    /**
     * Persistent Store Replace Failed Exception
     */
    public static final int   PERSISTENT_STORE_REPLACE_FAILED  = 213;

    /**
     * Persistent Store Remove Failed Exception
     */
    public static final int   PERSISTENT_STORE_REMOVE_FAILED = 214;

    /**
     * Persistent Store Get Failed Exception
     */
    public static final int   PERSISTENT_STORE_GET_FAILED = 215;

    /**
     * Generic exception code
     */
    private int               code                       = ERROR;


    /**
     * The no-argument and message-only constructors leave the code at ERROR (0).
     */
    public ApplicationException() {
        super();
    }

    public ApplicationException(String detailMessage) {
        super(detailMessage);
    }

    public ApplicationException(int exceptionCode) {
        super();
        this.code = exceptionCode;
    }

    public ApplicationException(String message, int exceptionCode) {
        super(message);
        this.code = exceptionCode;
    }

    /**
     * Returns ERROR (0) unless a code was passed to a constructor.
     */
    public int code() {
        return this.code;
    }
}
