/*
 * Parses a caseSensitivityRules XML element into a CaseSensitivityRules value. The constructor
 * starts from storage none and conversion type sql. It then overrides each default from the
 * storage and conversionType attributes when they carry a value. Values are converted with
 * Enum.valueOf, so they must match a constant name exactly, and an unknown name throws
 * IllegalArgumentException. The element has no children and its text is ignored.
 */
package com.ibm.cognos.internal.relmd.session.query.rules;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttribute;
import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElementHandler;
import com.ibm.norbevia.relmd.session.query.rules.CaseSensitivityRules;

public class CaseSensitivityRulesElem implements CaseSensitivityRules, XmlElementHandler
{
    public static final String TAGNAME = "caseSensitivityRules";

    static final String ATTRIBUTE_STORAGE =
        "storage";
    private static final String ATTRIBUTE_conversionType =
        "conversionType";
    
    private EStorage m_storage;
    private EConversionType m_conversionConjunction;

    public void addText(String text)
    {

    }

    public CaseSensitivityRulesElem(XmlAttributeGroup attributes)
    {
        // Defaults apply whenever an attribute has no value, matching the fixed rules used by the
        // SQL Server catalog query.
        m_storage = EStorage.none;
        m_conversionConjunction = EConversionType.sql;
        XmlAttribute storage;
        // The storage attribute object is used without a null check, so this constructor relies on
        // getAttribute returning an object for it; only its value may be null.
        storage = attributes.getAttribute
        (
            ATTRIBUTE_STORAGE
        );
        String storageValue;
        storageValue = storage.getValue();
        if (null != storageValue)
        {
            EStorage eStorage;
            eStorage = EStorage.valueOf(storageValue);
            m_storage = eStorage;
        }

        XmlAttribute conversionConjunction;
        conversionConjunction = attributes.getAttribute
        (
            ATTRIBUTE_conversionType
        );
        // A missing conversionType attribute or a null value both keep the sql default.
        if (null != conversionConjunction)
        {
            String conversionConjunctionValue;
            conversionConjunctionValue = conversionConjunction.getValue();
            if (null != conversionConjunctionValue)
            {
                EConversionType eVirtualConjunction;
                eVirtualConjunction = EConversionType.valueOf(conversionConjunctionValue);
                m_conversionConjunction = eVirtualConjunction;
            }
        }
    }

    /**
     * Returns null for every child name, so nested elements get no handler.
     */
    public XmlElementHandler createChild(final String elemName,
        final XmlAttributeGroup attributes)
    {
        XmlElementHandler ruleElementHandler = null;
        return ruleElementHandler;
    }

    @Override
    public String getTagName()
    {
        return TAGNAME;
    }

    @Override
    public EStorage storage()
    {   
        return m_storage;
    }

    @Override
    public EConversionType conversionType()
    {
        return m_conversionConjunction;
    }

}
