/*
 * Wraps a CAM passport XML element from the current request as a connection parameter named
 * "CAM_PASSPORT_ELEMENT". The static resolver copies the element from the execution environment
 * into the parameter set when it is present. Matching compares only the text of the element's
 * direct "id" child, with two missing ids counting as equal.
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
 * This class wraps the raw connection parameter representing the CAM passport element
 */
public final class CAMPassportElementParameter extends AbstractConnectionParameter<Element>
{
    // ------------------------------------------------------------------------------
    // Construction
    // ------------------------------------------------------------------------------

    public CAMPassportElementParameter(Element element, boolean matchablePassport)
    {
        // The element passed in is the passport itself, so the id lookup below is one level deep
        // rather than three.
        super("CAM_PASSPORT_ELEMENT", element, false, matchablePassport);
    }

    // ------------------------------------------------------------------------------
    // Public static utility methods
    // ------------------------------------------------------------------------------

    /**
     * Ensures CAM passport exists and if so, adds it to the supplied list of connection parameters
     */
    public static void resolveCAMPassport(IExecutionEnvironment env, ConnectionParameters params, boolean matchablePassport)
    {
        // The environment is checked before use; a missing environment raises the internal-error
        // key.
        if (env == null)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
        }
        Element camPassportElement = env.getRequestEnvironment().getCAMPassportElement();
        // A request without a passport element leaves params unchanged.
        if (null != camPassportElement)
        {
            params.put(new CAMPassportElementParameter(camPassportElement, matchablePassport));
        }
    }

    // ------------------------------------------------------------------------------
    // Public API
    // ------------------------------------------------------------------------------

    /**
     * Extract the passport ID from the CAM passport element and return it
     */
    public String extractPassportId()
    {
        if (null != value())
        {
            // Reads the direct child "id". For example, <CAMPassport><id>p1</id></CAMPassport>
            // gives "p1", and an element with no id child gives null.
            Element id = value().element("id");
            if ( null != id)
            {
                return id.getText();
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
        // Parameters of another class never match, and this check makes the cast on the next lines
        // valid.
        if (getClass() != other.getClass())
        {
            return false;
        }
        else
        {
            String thisValue = extractPassportId();
            String otherValue = ((CAMPassportElementParameter)other).extractPassportId();
            // Both ids null, or the same String object, counts as a match.
            if (thisValue == otherValue)
            {
                return true;
            }
            else
            {
                // Only one of the two ids can be null here, and that case is a mismatch.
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
