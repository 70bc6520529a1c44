/*
 * Holds a named format type and the property definitions it supports, answering support checks by
 * property name and printing a sorted summary.
 */
package com.norbevia.xqe.format;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class FormatType {
    private final String name;
    private Set<FormatPropertyDefinition> supportedProperties;

    public String getName() {
        return name;
    }

    protected FormatType(String typeName) {
        this.name = typeName;
        // The constructor and add methods are protected, so supported definitions are filled only
        // from this package or subclasses; duplicates collapse according to the definitions'
        // equals and hashCode.
        supportedProperties = new HashSet<FormatPropertyDefinition>();
    }

    protected void addProperty(FormatPropertyDefinition property) {
        supportedProperties.add(property);
    }

    protected void addProperties(Collection<FormatPropertyDefinition> properties) {
        supportedProperties.addAll(properties);
    }

    /**
     * Matches by name with a linear scan rather than by definition equality, so a null name, or
     * one absent from every definition, yields false.
     */
    public boolean isSupportedProperty(String propertyName) {
        if (null == propertyName) {
            return false;
        }
        for (FormatPropertyDefinition supportedProperty : supportedProperties) {
            if (supportedProperty.getPropertyName().equals(propertyName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("FormatType: name=");
        sb.append(name);
        sb.append(" supportedProperties=");
        // Sort the properties for readability.
        Set<FormatPropertyDefinition> sortedProps = new TreeSet<FormatPropertyDefinition>(supportedProperties);
        for (FormatPropertyDefinition prop : sortedProps) {
            sb.append(prop.getPropertyName());
            // Each name gets a one-letter type tag and a trailing space; for example a TEXT
            // property named width prints "width(T) ", and any other type prints "(U) ".
            switch (prop.getPropertyType()) {
            case BOOLEAN:
                sb.append("(B) ");
                break;
            case TEXT:
                sb.append("(T) ");
                break;
            case NUMBER:
                sb.append("(N) ");
                break;
            default:
                sb.append("(U) ");
                break;
            }
        }
        return sb.toString();
    }
}
