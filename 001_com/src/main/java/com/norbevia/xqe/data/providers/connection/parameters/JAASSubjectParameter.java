/*
 * Wraps a JAAS Subject as the JAASSUBJECT connection parameter. Matching and hashing use the
 * Subject's principals set rather than the Subject object itself, and toString shows those
 * principals only when the parameter is loggable.
 */
package com.norbevia.xqe.data.providers.connection.parameters;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;
import com.norbevia.xqe.pool.connection.IConnectionParameter;

import javax.security.auth.Subject;

import org.apache.commons.lang.builder.HashCodeBuilder;

public final class JAASSubjectParameter extends AbstractConnectionParameter<Subject>
{
    public JAASSubjectParameter(final Subject subject)
    {
        super( "JAASSUBJECT", subject, true, true );

    }

    @Override
    public boolean matches(final IConnectionParameter<?> other)
    {
        if (null == other) return false;
        if (getClass() != other.getClass()) return false;
        if (this == other) return true;
        // Two parameters match when their subjects hold equal principal sets; a parameter whose
        // own subject is null never matches another instance.
        return (null != value()) && value().getPrincipals().equals(((JAASSubjectParameter)other).value().getPrincipals());
    }

    @Override
    public int hashCode()
    {
        if (Integer.MIN_VALUE == cachedHashCode)
        {
            HashCodeBuilder hcb = new HashCodeBuilder();
            hcb.append(name());
            hcb.append(value().getPrincipals());
            cachedHashCode = hcb.toHashCode();
            // MIN_VALUE marks "not yet computed", so a real hash equal to it is stored as 0;
            // otherwise the cache would be rebuilt on every call.
            if (Integer.MIN_VALUE == cachedHashCode) cachedHashCode = 0;
        }

        return cachedHashCode;
    }

    @Override
    public boolean equals(final Object obj)
    {
        return super.equals(obj);
    }

    @Override
    public String toString()
    {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(name()).append('=');

        if (isLoggable())
        {
            buffer.append(value().getPrincipals());
        }
        else
        {
            // When not loggable, the principals are hidden and only the subject's identity hash is
            // shown, giving output such as "JAASSUBJECT=?12345?".
            buffer.append('?').append(System.identityHashCode(value)).append('?');
        }

        return buffer.toString();
    }
}
