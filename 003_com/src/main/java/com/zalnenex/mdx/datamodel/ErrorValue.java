package com.zalnenex.mdx.datamodel;

/**
 * The result of an operation on operands it does not accept: an error code and its message. The
 * operators hand an error operand on unchanged.
 */
public class ErrorValue extends AbstractValue
{
    private final int mErrorCode;
    private final String mMessage;

    public ErrorValue(int errorCode, String message)
    {
        mErrorCode = errorCode;
        mMessage = message;
        // The flag lets code that holds only an AbstractValue recognise the error and hand it on.
        mIsErrorValue = true;
    }

    public int getErrorCode()
    {
        return mErrorCode;
    }

    public String getMessage()
    {
        return mMessage;
    }

    public int getCSValueType()
    {
        return VALUE_ERROR;
    }

    /**
     * The object value is the message; the code is available only from getErrorCode.
     */
    public Object getObjectValue()
    {
        return mMessage;
    }

    public String toString()
    {
        return "#ERR(" + mErrorCode + "): " + mMessage;
    }
}
