/*
 * Parses an XML import spec with SAX and keeps what its item elements describe: the data source
 * name and type, the last catalog, schema and cube, and a map from locale keys to alias table
 * names. create runs the parse with a fresh handler and returns it, and the getters then expose
 * the collected values. All state comes from item start tags, read in document order.
 */
package com.norbevia.mfwa4j.adaptorFM;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.MFWStringHelper;

import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

final class MFWFmDynamicSource extends DefaultHandler
{
    private static final String TAG_ITEM = "item";
    private String mCMSource = null;
    private String mDSType = null;
    private String mLastCatalog = null;
    private String mLastSchema = null;
    private String mLastCube = null;
    private String mLastDimUName = null;
    private String mLastDimName = null;
    /**
     * A LinkedHashMap, so getAliasInfo yields entries in the order the items appeared; a repeated
     * key replaces the table name but keeps its first position.
     */
    private Map<String, String> mAliasInfo;
    private HashMap mOtherInfo;
    /**
     * Cleared by the first cube item whose Value is "true"; after that, database, catalog, schema
     * and cube items no longer change any stored value.
     */
    private boolean mContinue = true; // will turn off when cube is processed
    
    /**
     * Any exception from unescaping, parser setup or the handler callbacks is caught here, the
     * partly filled maps are cleared and the error is rethrown as a CCLRuntimeException, so
     * callers get either a fully parsed handler or an exception.
     */
    static MFWFmDynamicSource create(String importSpec) 
    {
        MFWFmDynamicSource myHandler = new MFWFmDynamicSource();
        try
        {
            SAXParserFactory myFactory = SAXParserFactory.newInstance();
            // never resolve external entities from the import spec
            myFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            myFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser myParser = myFactory.newSAXParser();
            // unescape the spec before parsing
            String excapedSpec = MFWStringHelper.unescapeXMLChars(importSpec);
            InputSource myInputSrc = new InputSource(new StringReader(excapedSpec));
            myParser.parse(myInputSrc, myHandler);
        }
        catch (Exception e)
        {
            myHandler.destroy();
            throw new CCLRuntimeException(e, e.getMessage());
        }
        return myHandler;
    }

    private MFWFmDynamicSource()
    {
        mAliasInfo = new LinkedHashMap<String, String>();
        mOtherInfo = new HashMap();
    }

    public void destroy()
    {
        mAliasInfo.clear();
        mOtherInfo.clear();
    }

    String getCMDataSource()
    {
        return mCMSource;
    }

    String getDataSourceType()
    {
        return mDSType;
    }

    String getCatalog()
    {
        return mLastCatalog;
    }

    String getSchema()
    {
        return mLastSchema;
    }

    String getCube()
    {
        return mLastCube;
    }

    /**
     * Only attributeDimensionsAsProperties is ever stored, and only with the value "false", so any
     * other name, or a cube without that setting, gives null.
     */
    String getOtherValue(String propName)
    {
        return (String)mOtherInfo.get(propName);
    }

    /**
     * Returns the live entry-set view of the alias map, so its entries disappear once destroy
     * clears the map.
     */
    Set getAliasInfo()
    {
        return mAliasInfo.entrySet();
    }

    public final void startElement(String uri, String localName, String qName, 
                                   Attributes attributes) 
    {
        if (!TAG_ITEM.equals(qName))
        {
            return;
        }

        // Attributes are looked up by an empty namespace URI and a local name; an item without a
        // Type fails the assertion.
        String itemType = attributes.getValue("", "Type");
        MFWException.ASSERT(itemType != null, "Missing type for import spec. item");
        // Catalog and schema items overwrite earlier ones, so the values kept are the last ones
        // seen before the selected cube.
        if (mContinue && itemType.equals("database"))
        {
            mCMSource = attributes.getValue("", "Name");
            mDSType = attributes.getValue("", "dbType");
        }
        else if (mContinue && itemType.equals("catalog"))
        {
            mLastCatalog = attributes.getValue("", "uniqueName");
        }
        else if (mContinue && itemType.equals("schema"))
        {
            mLastSchema = attributes.getValue("", "uniqueName");
        }
        else if (mContinue && itemType.equals("cube"))
        {
            String sTemp = attributes.getValue("", "Value");
            if ("true".equals(sTemp))
            {
                // last node
                mContinue = false;
                mLastCube = attributes.getValue("", "uniqueName"); 
                String tempValue = attributes.getValue("", "attributeDimensionsAsProperties");
                // Only an explicit "false" is recorded; any other value, or none, leaves
                // getOtherValue returning null for this property.
                if ("false".equals(tempValue))
                {
                    mOtherInfo.put("attributeDimensionsAsProperties", tempValue);
                }
            }
        }
        else if ("TM".equals(mDSType) && (itemType.equals("dimension") || itemType.equals("measures")))
        {
            mLastDimName = attributes.getValue("", "Name");
            mLastDimUName = attributes.getValue("", "uniqueName");
        }
        else if (itemType.equals("aliasTableLang"))
        {
            String sTable = attributes.getValue("", "Name");
            String sLocale = attributes.getValue("", "uniqueName");

            // For TM sources with a known dimension, the key joins the dimension's unique name,
            // its name and the locale: "[Sales]", "Sales" and "en" give
            // "[Sales]+++***DELIMITER***+++Sales+++***DELIMITER***+++en". Otherwise the locale
            // alone is the key, so a later table for the same locale replaces an earlier one.
            if ("TM".equals(mDSType) && mLastDimUName != null)
            {
                StringBuffer sDimLocale = new StringBuffer(mLastDimUName);
                // Add some delimiter in between the dim name and locale to avoid ambiguity
                sDimLocale.append("+++***DELIMITER***+++");
                sDimLocale.append(mLastDimName);
                sDimLocale.append("+++***DELIMITER***+++");
                sDimLocale.append(sLocale);
                mAliasInfo.put(sDimLocale.toString(), sTable);
            }
            else
                mAliasInfo.put(sLocale, sTable);
        }
    }
}
