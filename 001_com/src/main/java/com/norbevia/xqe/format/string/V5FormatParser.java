package com.norbevia.xqe.format.string;

import com.norbevia.xqe.format.FormatPropertyDefinition;
import com.norbevia.xqe.format.FormatPropertySet;
import com.norbevia.xqe.format.FormatPropertyValue;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.format.FormatServiceUtils;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.pool.XQESAXReaderPool;

import java.io.StringReader;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Contains methods for parsing a V5 string object.
 */
public class V5FormatParser implements IFormatParser {

    private static final String DOT = ".";
    private static final String AMP_LT = "&lt;";
    private static final String ENC_AMP_LT = "&amp;lt;";
    private static final String LOGMSG_CANNOT_PARSE_V5_STRING = "Could not parse V5 String object ";
    private static final String FORMAT_GROUP_ELEM_NAME = "formatGroup";        
    
    private final FormatService mService;

    /**
     * Constructor
     * @param service  Handle to the FormatService instance.
     */
    public V5FormatParser(FormatService service) {
        this.mService = service;
    }

    /**
     * Generate a format cache key.
     * @param info Format Info object to get key from.
     * @param formatParserLocale Locale associated with the parser.
     * @return  The format cache key.
     */
    public Object getFormatCacheKey(IFormatInfo info, Locale formatParserLocale) {
        boolean isValid = (null != info);
        return FormatServiceUtils.generateFormatCacheKey(FormatParserType.V5, isValid, info, null);
    }

    /**
     * Parse a format info string.
     * @param info A V5FormatInfo instance
     * @param formatParserLocale Locale associated with the parser.
     * @return  A FormatPropertySet.
     * @throws  Exception
     */
    public FormatPropertySet parseFormat(IFormatInfo info, Locale formatParserLocale) throws Exception {
        XQELogger spLogger = FormatService.FSLOGGER_STRING_PARSING;

        // A null info gives null, but an empty string gives an empty set; a null XML string would
        // throw on length().
        if (null == info) return null;
        V5FormatInfo v5Info = (V5FormatInfo)info;

        String xml = v5Info.getXMLFormatString();
        if (0 == xml.length()) return new FormatPropertySet(this.mService);

        // Unescape repeatedly while an encoded '<' remains, stopping once
        // unescaping no longer changes the string.
        while (xml.contains(AMP_LT) || xml.contains(ENC_AMP_LT)) {
            String oldXml = xml;

            xml = StringEscapeUtils.unescapeXml(xml);
            if (oldXml.equals(xml)) break;
        }

        SAXReader saxReader = null;
        Document doc = null;
        try {
            saxReader = XQESAXReaderPool.getInstance().borrowReader();
            // Parse errors are only logged, leaving doc null so the null check below reports them.
            doc = saxReader.read(new StringReader(xml));
        } catch (Exception e) {
            spLogger.log(LogLevel.ERROR, e);           
        } finally {
            // The reader is returned in finally so that a parse failure cannot keep it out of the
            // pool.
            if (saxReader != null) {
                try {
                    XQESAXReaderPool.getInstance().returnReader(saxReader);
                } catch (Exception e) {
                    spLogger.log(LogLevel.ERROR, e);
                }
            }
        }

        if (null == doc) {
            spLogger.log(LogLevel.ERROR, LOGMSG_CANNOT_PARSE_V5_STRING + xml + ".");
            return null;
        }

        Element rootElem = doc.getRootElement();
        // The formatGroup may be the root element or nested below it.
        // Find the formatGroup if we can.
        Element formatGroupElem = null;

        // check if the root itself is the formatGroup.
        if (FORMAT_GROUP_ELEM_NAME.equalsIgnoreCase(rootElem.getName())){
            formatGroupElem = rootElem;
        } else {
            // formatGroup is not root elem so look for a child named formatGroup, then search deeper
            formatGroupElem = rootElem.element(FORMAT_GROUP_ELEM_NAME);
            if (formatGroupElem == null) {
                // Depth-first search; the first match in document order is used.
                formatGroupElem =findFormatGroupElement(rootElem);
            }

            if (formatGroupElem == null) {
                spLogger.log(LogLevel.ERROR, LOGMSG_CANNOT_PARSE_V5_STRING + xml + ".");
                return null;
            }
        }

        List<Element> formatNodes = formatGroupElem.elements();

        // Only the first child the service recognises as a format type is used; any later format
        // elements are ignored.
        for (Element node : formatNodes) {
            String nodeName = node.getName();
            if (null != mService.getFormatType(nodeName)) {
                FormatPropertySet set = new FormatPropertySet(this.mService);
                set.setFormatType(nodeName);

                List<Attribute> attributes = node.attributes();
                // the formatType has been found, create the FormatPropertyValue for each
                // attribute and only add it if it's valid.  If the attribute value
                // is not valid, the FormatPropertyValue will be null
                for (Attribute attribute : attributes) {
                    String attributeName = attribute.getQualifiedName();
                    // The qualified name keeps any namespace prefix, which affects property
                    // lookup.
                    FormatPropertyValue propVal = FormatPropertyDefinition.createPropertyValue(this.mService, attributeName, attribute.getValue());
                    // Attributes whose values fail validation are dropped silently instead of
                    // failing the parse.
                    if (null != propVal) {
                        set.addPropertyValue(propVal);                        
                    }
                }

                return set;
            }
        }

        // The group held no recognised format type.
        spLogger.log(LogLevel.ERROR, LOGMSG_CANNOT_PARSE_V5_STRING + xml + ".");
        return null;
    }

    /**
     * Pre-order recursion, so the node itself is checked before its descendants.
     */
    private Element findFormatGroupElement(Element node) {
        // check if the node itself is the format group element.
        if (FORMAT_GROUP_ELEM_NAME.equalsIgnoreCase(node.getName())) {
            return node;
        }

        // search the children recursively; return null
        // if no format group is found.
        List<Element> children = node.elements();
        for (Element child : children) {
            Element formatGroupElem = findFormatGroupElement(child);

            if (formatGroupElem != null) {
                return formatGroupElem;
            }
        }

        return null;
    }
}
