package com.norbevia.xqe.data.providers.secbridge.relmd;

/**
 * Wraps information about an error that occurred when using the native API.<br>
 * These data members are stored in JNI-compatible data types:  primitives, jstring, nullptr for null only.
 */
public final class ErrorStatus {

    // ---------------------------------------------------------------------------
    // nested enum type

    /**
     * Enumeration specifying the type of the error.
     */
    public enum Category
    {
        /**
         * Declaration order is significant: the native library reports categories by ordinal, so
         * reordering or inserting values changes how native codes are decoded.
         */
        UNSPECIFIED,
        WIN_API,
        COM_API,
        OLEDB_API,
        CAM_API,
        ASSERTION,
        LOGON_FAILURE,
        OUT_OF_MEMORY;

        /**
         * Return the Category enum value corresponding to the give ordinal value.
         * This is used to convert the Category ordinal value returned from the native library into the
         * Java enumeration.
         *
         * @param ordinal the ordinal value
         * @return the corresponding Category
         */
        public static Category fromOrdinal(int ordinal)
        {
            // Linear scan over eight values. An ordinal outside 0..7, including a negative one,
            // throws IllegalArgumentException.
            for(Category cat: Category.values()) {
                if(cat.ordinal() == ordinal) {
                    return cat;
                }
            }

            // A bad ordinal from native code therefore fails inside the ErrorStatus constructor,
            // not later when the category is read.
            throw new IllegalArgumentException("Invalid ordinal.");
        }
    };

    // ---------------------------------------------------------------------------
    // members

    /** specifies whether or not an error occurred */
    private boolean error = false;

    /** error category */
    private Category category = Category.UNSPECIFIED;

    /** error status code */
    private long statusCode = 0;

    /** error cause code */
    private long causeCode = 0;

    /** description of error context in which error occurred */
    private String source = null;

    /** message describing the error */
    private String message = null;

    // ---------------------------------------------------------------------------
    // constructors

    /**
     * Default Constructor.
     */
    public ErrorStatus() {
        // empty
    }

    /**
     * Constructor.
     *
     * @param theCategory  the error category
     * @param theStatusCode  the status code for the error
     * @param theCauseCode  the cause code for the error
     * @param theSource  the source or context in which the error occurred
     * @param theMessage  the error message
     */
    public ErrorStatus(Category theCategory, long theStatusCode, long theCauseCode, String theSource, String theMessage) {
        // Any constructor that takes error details marks the status as an error, even with zero
        // codes and null texts. Only the default constructor starts as "no error".
        setError(theCategory, theStatusCode, theCauseCode, theSource, theMessage);
    }

    /**
     * Constructor.
     * (This constructor accepts the category ordinal value returned from the native library and
     * converts it to Category enumeration.)
     *
     * @param theCategoryOrdinal  the ordinal value corresponding to the error category
     * @param theStatusCode  the status code for the error
     * @param theCauseCode  the cause code for the error
     * @param theSource  the source or context in which the error occurred
     * @param theMessage  the error message
     */
    public ErrorStatus(int theCategoryOrdinal, long theStatusCode, long theCauseCode, String theSource, String theMessage) {
        // Throws IllegalArgumentException for an ordinal with no matching Category.
        setError(Category.fromOrdinal(theCategoryOrdinal), theStatusCode, theCauseCode, theSource, theMessage);
    }

    // ---------------------------------------------------------------------------
    // public methods (getters)

    /**
     * @return <code>true</code> if an error occurred
     */
    public boolean hasError() {
        return error;
    }

    /**
     * @return the error category
     */
    public Category getCategory() {
        return category;
    }

    /**
     * @return the error status code
     */
    public long getStatusCode() {
        return statusCode;
    }

    /**
     * @return the error cause code
     */
    public long getCauseCode() {
        return causeCode;
    }

    /**
     * @return the description of error context in which error occurred
     */
    public String getSource() {
        return source;
    }

    /**
     * @return the message describing the error
     */
    public String getMessage() {
        return message;
    }

    /**
     * Reset this ErrorStatus back to the default state.
     * After calling this method, {@link #hasError()} will return <code>false</code>
     */
    public void clearError() {
        // Restores exactly the field defaults, so a cleared status matches one made by the default
        // constructor.
        error = false;
        category = Category.UNSPECIFIED;
        statusCode = 0;
        causeCode = 0;
        source = null;
        message = null;
    }

    // ---------------------------------------------------------------------------
    // public methods (setter)

    /**
     * Set the values for this error status.
     *
     * @param theCategory  the error category
     * @param theStatusCode  the status code for the error
     * @param theCauseCode  the cause code for the error
     * @param theSource  the source or context in which the error occurred
     * @param theMessage  the error message
     */
    public void setError(Category theCategory, long theStatusCode, long theCauseCode, String theSource, String theMessage) {
        // Sets the flag no matter what values are passed. A null category is stored as given.
        error = true;
        category = theCategory;
        statusCode = theStatusCode;
        causeCode = theCauseCode;
        source = theSource;
        message = theMessage;
    }

    // ---------------------------------------------------------------------------
    // public methods (other)

    @Override
    public String toString() {
        // Source and message are appended only when non-null. For example: "ERROR
        // [category=CAM_API,statusCode=5,causeCode=0]: text". Any status without the error flag
        // prints "OK" and ignores the other fields.
        StringBuilder buffer = new StringBuilder();

        if(error) {
            buffer.append("ERROR [category=").append(category);
            buffer.append(",statusCode=").append(statusCode);
            buffer.append(",causeCode=").append(causeCode);
            if(null != source) {
                buffer.append(",source=").append(source);
            }
            buffer.append("]");
            if(null != message) {
                buffer.append(": ").append(message);
            }
        }
        else {
            buffer.append("OK");
        }

        return buffer.toString();
    }
}
