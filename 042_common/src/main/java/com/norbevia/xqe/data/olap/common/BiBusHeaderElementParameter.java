/*
 * Wraps an XML header element from the current request as a connection parameter named
 * "BIBUS_HEADER_ELEMENT". The static resolver reads the element from the execution environment and
 * adds a parameter to the supplied set only when the element exists. Two such parameters are
 * compared by the text of the passport id nested under CAM/CAMPassport/id, not by the whole
 * element. Headers that differ elsewhere but carry the same id therefore match, and headers with
 * no id match each other.
 */
package com.norbevia.xqe.data.olap.common;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionParameter;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;

import org.dom4j.Element;

/**
 * This class wraps the raw connection parameter representing the BI bus header element
 */
public final class BiBusHeaderElementParameter extends AbstractConnectionParameter<Element>
{
    // ------------------------------------------------------------------------------
    // Construction
    // ------------------------------------------------------------------------------

    public BiBusHeaderElementParameter(Element biBusHeaderElement, boolean matchablePassport)
    {
        // The key name is fixed, so every instance of this class is stored under the same name in
        // a ConnectionParameters set; matchablePassport is passed through unchanged from the
        // caller.
        super("BIBUS_HEADER_ELEMENT", biBusHeaderElement, false, matchablePassport);
    }

    // ------------------------------------------------------------------------------
    // Public static utility methods
    // ------------------------------------------------------------------------------

    /**
     * Ensures BI bus header element exists in the supplied execution environment and if so, adds it to the
     * supplied list of connection parameters
     */
    public static void resolveBiBusHeader(IExecutionEnvironment env, ConnectionParameters params, boolean matchablePassport)
    {
        // A missing environment is an internal error and is reported before the request
        // environment is dereferenced.
        if (env == null)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
        }
        Element biBusHeaderElement = env.getRequestEnvironment().getBiBusHeaderElement();
        // A request without the header adds nothing and raises no error, leaving params as it was.
        if (null != biBusHeaderElement)
        {
            params.put(new BiBusHeaderElementParameter(biBusHeaderElement, matchablePassport));
        }
    }

    // ------------------------------------------------------------------------------
    // Public API
    // ------------------------------------------------------------------------------

    /**
     * Extract the passport ID from the biBusHeader element and return it
     */
    public String extractPassportId()
    {
        // Walks three levels of child elements; a missing element at any level ends the walk with
        // null. For example, <CAM><CAMPassport><id>p1</id></CAMPassport></CAM> yields "p1", while
        // a header with no CAM child yields null.
        if (null != value())
        {
            Element cam = value().element("CAM");
            if(null != cam)
            {
                Element camPassport = cam.element("CAMPassport");
                if (null != camPassport)
                {
                    Element id = camPassport.element("id");
                    if (null != id)
                    {
                        // An id element that is present but empty gives an empty string rather
                        // than null, so it matches only another empty id.
                        return id.getText();
                    }
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------
    // AbstractConnectionParameter API
    // ------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean matches(IConnectionParameter<?> other)
    {
        // The class check comes first so that the cast below cannot fail.
        if (getClass() != other.getClass())
        {
            return false;
        }
        else
        {
            String thisValue = extractPassportId();
            String otherValue = ((BiBusHeaderElementParameter)other).extractPassportId();
            // Reference equality catches the case where both ids are null, and also the case where
            // both are the same String object.
            if (thisValue == otherValue)
            {
                return true;
            }
            else
            {
                // From here the two ids are not the same reference, so at most one is null; one
                // null and one non-null id never match.
                if (null == thisValue)
                {
                    // other cannot be null but other.value_ can
                    return (null == otherValue);
                }
                else if (null == otherValue)
                {
                    // We know other is not null
                    return false;
                }
                else
                {
                    return thisValue.equals(otherValue);
                }
            }
        }
    }
}
