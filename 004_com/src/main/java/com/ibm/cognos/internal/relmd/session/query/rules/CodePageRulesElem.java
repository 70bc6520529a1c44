/*
 * Parses a codePageRules XML element into a CodePageRules value taken from its value attribute.
 * The code page defaults to nonUnicode when the attribute has no value. The element takes no
 * children and ignores text.
 */
package com.ibm.cognos.internal.relmd.session.query.rules;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttribute;
import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElementHandler;
import com.ibm.norbevia.relmd.session.query.rules.CodePageRules;

public class CodePageRulesElem implements CodePageRules, XmlElementHandler
{
    public static final String TAGNAME = "codePageRules";

    static final String ATTRIBUTE_VALUE =
        "value";
    
    private ECodePage m_codePage;

    @Override
    public void addText(String text)
    {

    }

    public CodePageRulesElem(XmlAttributeGroup attributes)
    {
        // The default is nonUnicode, unlike the fixed unicode rules built by the SQL Server
        // catalog query.
        m_codePage = ECodePage.nonUnicode;
        XmlAttribute codePage;
        codePage = attributes.getAttribute
        (
            ATTRIBUTE_VALUE
        );
        String codePageValue;
        // The attribute object is used without a null check; only its value may be null.
        codePageValue = codePage.getValue();
        if (null != codePageValue)
        {
            ECodePage eCodePage;
            // The text must match an ECodePage constant name exactly; any other value throws
            // IllegalArgumentException from valueOf.
            eCodePage = ECodePage.valueOf(codePageValue);
            m_codePage = eCodePage;
        }

    }

    @Override
    public XmlElementHandler createChild(final String elemName,
        final XmlAttributeGroup attributes)
    {
        // Returns null for every child name.
        XmlElementHandler ruleElementHandler = null;
        return ruleElementHandler;
    }

    @Override
    public String getTagName()
    {
        return TAGNAME;
    }

    @Override
    public ECodePage codePage()
    {   
        return m_codePage;
    }

}
