/*
 * Holds the connection property values for one provider type and checks them against the
 * descriptors that ProviderManager registers for that type. Setting the provider type rebuilds the
 * property set from those descriptors, with every value null. setValue checks each value against
 * its descriptor's type, value constraint and use rule, and isValid checks the whole set. parseMap
 * and parseConnectionString build a validated instance, and toString writes the values back in
 * descriptor order.
 */
package com.norbevia.xqe.data.providers.connection.properties;

import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.connection.ConnectionStringParser;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public final class ConnectionProperties
{
    /**
     * Stays null until setProviderType succeeds; isValid reports false while it is null.
     */
    private String providerType = null;

    /**
     * Keyed by descriptor name; a property that has no value yet maps to a Property whose value is
     * null.
     */
    private final Map<String, Property> properties = new HashMap<String, Property>();
    /**
     * Keeps names in the order they were added, because the map has no order; toString and
     * getOrderedPropertyNames follow this list.
     */
    private final List<String> orderedNames = new ArrayList<String>();

    /**
     * Integer.MIN_VALUE means no hash is cached; each method that changes the provider type, the
     * property set or a value resets it.
     */
    private int cachedHashCode = Integer.MIN_VALUE;

    private static final String EQUALS = "=";
    private static final String SEMICOLUMN = ";";
    private static final String LOCAL = ";LOCAL;";

    public ConnectionProperties() 
    {
    }

    public ConnectionProperties(final String theProviderType)
    {
        setProviderType(theProviderType);
    }

    public String getProviderType()
    {
        return providerType;
    }

    public void setProviderType(final String theProviderType)
    {
        // The lookup runs before any field changes, so an unknown type throws and leaves the
        // current type and properties as they were.
        final ProviderManager.ProviderInfo providerInfo = ProviderManager.getInstance().getProviderInfo(theProviderType);
        if (null == providerInfo)
        {
            throw new XQERuntimeException(XQEMessageKeys.EXE_DataProviderNotFound, theProviderType);
        }

        cachedHashCode = Integer.MIN_VALUE;

        this.providerType = theProviderType;
        // Values set earlier are dropped, so values must be set only after the provider type.
        this.properties.clear();
        this.orderedNames.clear();

        final List<ConnectionPropertyDescriptor> descriptors = providerInfo.getConnectionPropertyDescriptors();
        for (final ConnectionPropertyDescriptor descriptor : descriptors)
        {
            add(descriptor);
        }
    }

    public int size()
    {
        return properties.size();
    }

    public boolean isEmpty()
    {
        return properties.isEmpty();
    }
    
    /**
     * One failing property makes the whole set invalid; each property's result is cached after its
     * first check.
     */
    public boolean isValid()
    {
        if (null == providerType) return false;
        
        for (Property prop : properties.values())
        {
            if (!prop.isValid()) return false;
        }
        
        return true;
    }

    public boolean contains(final String name)
    {
        return properties.containsKey(name);
    }

    /**
     * Returns null for a declared property that has no value yet, but throws
     * NoSuchElementException for a name the provider does not declare.
     */
    public String getValue(final String name)
    {
        final Property prop = properties.get(name);
        if (null == prop)
        {
            throw new NoSuchElementException(name);
        }

        return prop.getValue();
    }

    public void setValue(final String name, final String value)
    {
        final Property prop = properties.get(name);
        if (null == prop)
        {
            throw new NoSuchElementException(name);
        }

        // The cache is reset before validation, so it is reset even when prop.setValue throws
        // IllegalArgumentException and keeps the old value.
        cachedHashCode = Integer.MIN_VALUE;

        prop.setValue(value);
    }

    public String[] getOrderedPropertyNames()
    {
        return orderedNames.toArray(new String[0]);
    }

    /**
     * Unset properties still appear, mapped to null, so the result holds one entry per declared
     * name.
     */
    public Map<String, String> extractMap()
    {
        final Map<String, String> result = new HashMap<String, String>(properties.size());

        for (final Map.Entry<String, Property> entry : properties.entrySet())
        {
            final Property prop = entry.getValue();
            result.put(entry.getKey(), prop.getValue());
        }

        return result;
    }

    public void add(final ConnectionPropertyDescriptor descriptor)
    {
        cachedHashCode = Integer.MIN_VALUE;

        // A second descriptor with an existing name replaces that Property, dropping its value,
        // but its name is appended to the ordered list again.
        orderedNames.add(descriptor.getName());
        properties.put(descriptor.getName(), new Property(descriptor));
    }

    public ConnectionPropertyDescriptor getDescriptor(final String name)
    {
        final Property prop = properties.get(name);
        if (null == prop)
        {
            throw new NoSuchElementException(name);
        }

        return prop.getDescriptor();
    }

    /**
     * A non-null value must fit the descriptor's type and then its value constraint. A null value
     * fails only for a required property, or for a conditional one whose condition currently
     * requires it.
     */
    private boolean validateProperty(final ConnectionPropertyDescriptor desc, final String value)
    {
        final ConnectionPropertyType type = desc.getType();
        final ConnectionPropertyUse use = desc.getUse();

        if (null != value)
        {
            switch (type)
            {
                case BOOLEAN:
                {
                    // Only the exact lowercase strings pass, so "True" or "TRUE" is rejected.
                    if (!value.equals("true") && !value.equals("false"))
                    {
                        return false;
                    }

                    break;
                }

                case YES_NO:
                {
                    if (!value.equals("yes") && !value.equals("no"))
                    {
                        return false;
                    }

                    break;
                }

                // Once parsing succeeds, the INTEGER case falls into the STRING check; for
                // example, "42" passes both, while "4x" fails here.
                case INTEGER:
                {
                    try
                    {
                        Integer.parseInt(value);
                    }
                    catch (final NumberFormatException ex)
                    {
                        return false;
                    }

                    // NO BREAK, fall through to the STRING case.
                }

                case STRING:
                {
                    // An empty string is rejected only when the property is REQUIRED; optional
                    // string properties accept it.
                    if (ConnectionPropertyUse.REQUIRED == use && value.length() == 0)
                    {
                        return false;
                    }

                    break;
                }

                default:
                {
                    break;
                }
            }

            // The constraint runs after the type check, so it sees only values that already fit
            // the type.
            if (null != desc.getValueConstraint())
            {
                if (!desc.getValueConstraint().isValid(value))
                {
                    return false;
                }
            }
        }
        else
        {
            // Any non-required use accepts null, including a CONDITIONAL property without a
            // condition. With a condition, null is valid only while that condition, evaluated
            // against the current values in this object, says the property is not required.
            if (ConnectionPropertyUse.REQUIRED == use)
            {
                return false;
            }
            else if (ConnectionPropertyUse.CONDITIONAL == use && null != desc.getUseCondition())
            {
                return !desc.getUseCondition().isRequired(desc.getName(), this);
            }
        }

        return true;
    }

    /**
     * Pairs a descriptor with its current value and caches whether that value passed validation.
     */
    private class Property
    {
        private final ConnectionPropertyDescriptor descriptor;
        private String value;

        /**
         * Null means not yet checked; isValid or setValue fills it in.
         */
        private Boolean valid = null;

        Property(final ConnectionPropertyDescriptor theDescriptor)
        {
            descriptor = theDescriptor;
            value = null;
        }

        public ConnectionPropertyDescriptor getDescriptor()
        {
            return descriptor;
        }

        public String getValue()
        {
            return value;
        }

        /**
         * A rejected value is not stored: the previous value stays, but the property is marked
         * invalid until a later setValue succeeds.
         */
        public void setValue(final String theValue)
        {
            if (!validateProperty(getDescriptor(), theValue))
            {
                valid = Boolean.FALSE;
                throw new IllegalArgumentException(theValue);
            }

            valid = Boolean.TRUE;
            value = theValue;
        }
        
        /**
         * The result is computed at most once until the next setValue, so it is not rechecked when
         * other properties that a condition reads change later.
         */
        public boolean isValid()
        {
            if (null == valid)
            {
                valid = validateProperty(getDescriptor(), value);                
            }
            
            return valid;
        }

        @Override
        public boolean equals(final Object o)
        {
            if (this == o) return true;
            if (!(o instanceof Property)) return false;

            final EqualsBuilder eb = new EqualsBuilder();
            final Property other = (Property)o;

            eb.append(getDescriptor().getName(), other.getDescriptor().getName());
            if (!eb.isEquals()) return false;

            eb.append(getValue(), other.getValue());
            return eb.isEquals();
        }

        @Override
        public int hashCode()
        {
            final HashCodeBuilder hcb = new HashCodeBuilder();
            hcb.append(getDescriptor().getName());
            hcb.append(getValue());
            return hcb.toHashCode();
        }
    }

    @Override
    public String toString()
    {
        final StringBuilder buffer = new StringBuilder();

        // Writes ";LOCAL;", the type and ";", then "name=value;" for each set property in order.
        // For example, type P with A="1" and B unset gives ";LOCAL;P;A=1;".
        buffer.append(LOCAL).append(getProviderType()).append(SEMICOLUMN);

        for (final String name : orderedNames)
        {
            final String value = getValue(name);
            if (null != value)
            {
                buffer.append(name).append(EQUALS).append(getValue(name)).append(SEMICOLUMN);
            }
        }

        return buffer.toString();
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o) return true;
        if (!(o instanceof ConnectionProperties)) return false;

        final EqualsBuilder eb = new EqualsBuilder();

        final ConnectionProperties other = (ConnectionProperties)o;

        eb.append(getProviderType(), other.getProviderType());
        if (!eb.isEquals()) return false;

        // The maps are compared with Map equality, which uses Property.equals by descriptor name
        // and value, so the order of names does not affect equality.
        eb.append(properties, other.properties);

        return eb.isEquals();
    }

    @Override
    public int hashCode()
    {
        if (Integer.MIN_VALUE != cachedHashCode) return cachedHashCode;

        final HashCodeBuilder hcb = new HashCodeBuilder();

        hcb.append(getProviderType());
        for (final Property prop : properties.values())
        {
            hcb.append(prop);
        }

        cachedHashCode = hcb.toHashCode();
        // A computed hash equal to the MIN_VALUE marker is stored as 0; otherwise it would be
        // recomputed on every call.
        if (Integer.MIN_VALUE == cachedHashCode) cachedHashCode = 0;

        return cachedHashCode;
    }

    /**
     * Throws NullPointerException for a null argument, and XQERuntimeException for an unknown
     * provider type or an invalid value.
     */
    public static ConnectionProperties parseMap(final String providerType, final Map<String, String> params)
    {
        if (null == providerType)
        {
            throw new NullPointerException("The provider type was null.");
        }
        else if (null == params)
        {
            throw new NullPointerException("The connection string parameters were null.");
        }

        final ConnectionProperties properties = new ConnectionProperties(providerType);
        for (final Map.Entry<String, String> entry : params.entrySet())
        {
            final String name = entry.getKey();
            final String value = entry.getValue();

            // Null or empty values, and names the provider does not declare, are skipped without
            // error rather than rejected.
            if (null == value || value.length() <= 0 || !properties.contains(name))
            {
                continue;
            }

            try
            {
                properties.setValue(name, value);
            }
            catch (IllegalArgumentException ex)
            {
                // A value that fails its own descriptor checks is reported together with the
                // provider type, name and value.
                throw new XQERuntimeException(XQEMessageKeys.GEN_IllegalConnectionProperty, ex, properties.getProviderType(), name, value);
            }
        }

        // The final whole-set check catches what the per-value checks cannot, such as a required
        // property absent from params.
        if (!properties.isValid()) throw new XQERuntimeException(XQEMessageKeys.GEN_InvalidConnectionProperties, properties.getProviderType(), properties.toString());
        return properties;
    }

    public static ConnectionProperties parseConnectionString(final String connectionString)
    {
        if (null == connectionString)
        {
            throw new NullPointerException("The connection string was null.");
        }

        final Map<String, String> params = ConnectionStringParser.parse(connectionString);
        // The provider type comes from the PROVIDER_TYPE entry; if that entry is missing, parseMap
        // throws NullPointerException.
        final String providerType = params.get("PROVIDER_TYPE");
        return parseMap(providerType, params);
    }
}
