/*
 * Base for scalar functions whose result is always the XML type. It overrides argument type
 * validation with an empty body, so this check rejects no argument types.
 */
package com.norbevia.xqe.function.xml;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.ScalarFunction;

public abstract class XMLFunction extends ScalarFunction
{
    public XMLFunction(String name, byte[][] argumentTypes, boolean isSharedFunction)
    {
        super(name, argumentTypes, isSharedFunction);
    }

    /**
     * Works like the other constructor but also passes variableStartIdx to the superclass.
     */
    public XMLFunction(String fName, byte[][] fArgumentTypes, boolean fIsSharedFunction, int variableStartIdx)
    {
        super(fName, fArgumentTypes, fIsSharedFunction, variableStartIdx);
    }

    public void validateArgumentTypes(IDataType[] fArgumentTypes, boolean strict) throws XQERuntimeException
    {
        // no-op
    }

    public IDataType getResultDataTypeImpl(IDataType[] ins)
    {
        return DataTypeFactory.getXmlType();
    }
}
