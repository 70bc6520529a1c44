package com.norbevia.xqe.data.values;

import com.norbevia.xqe.exception.XQERuntimeException;

/**
 * An interface used by the lexical operations.
 * These values all support retrieving the contents as a string and the substring operation.
 */
public interface ITextValue extends IValue
{
    public String getString();
    public String substring(long start, int length) throws XQERuntimeException;
    public void set(String s) throws XQERuntimeException;
    public void append(String s) throws XQERuntimeException;
}
