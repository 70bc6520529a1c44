/*
 * Signals a ROLAP model validation failure by passing a message key and one to four arguments
 * straight to the matching XQERuntimeException constructor, where the key's Param type fixes how
 * many arguments it takes.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQERuntimeException;

public class ROLAPModelValidationException extends XQERuntimeException
{
    private static final long serialVersionUID = -7545905147032759855L;

    public ROLAPModelValidationException(IMessageKey.Param1 messageKey, String par1)
    {
        super(messageKey, par1);
    }
    
    public ROLAPModelValidationException(IMessageKey.Param2 messageKey, String par1, String par2)
    {
        super(messageKey, par1, par2);
    }
    
    /**
     * The three- and four-argument forms accept any Object, while the one- and two-argument forms
     * accept only Strings.
     */
    public ROLAPModelValidationException(IMessageKey.Param3 messageKey, Object par1, Object par2, Object par3)
    {
        super(messageKey, par1, par2, par3);
    }
    
    public ROLAPModelValidationException(IMessageKey.Param4 messageKey, Object par1, Object par2, Object par3, Object par4)
    {
        super(messageKey, par1, par2, par3, par4);
    }
}
