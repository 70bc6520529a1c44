package com.norbevia.xqe.data.providers.olap.xmla;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.olap.common.MSASCommonFormatInfo;
import com.norbevia.xqe.data.olap.common.MSASTypeGroupEnum;
import com.norbevia.xqe.data.providers.ProviderScrollableCellIteratorBase;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLACell;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLADataset;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLAPropertyInfo;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLAValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.LogLevel;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The Class XMLACellIterator.
 */
final class XMLACellIterator extends ProviderScrollableCellIteratorBase
{
    private final XMLADataset dataSet;
    private final BitSet nullStatemap;
    private ICell currentCell = null;
    private final CellPropertyCache propertyCache = new CellPropertyCache();
    private final AtomicBoolean released = new AtomicBoolean(false);
    boolean includeCurrencyUnit = true;
    private String unknownCurr = "*";

    //just a place holder for now
    private int unknownLanguage = -1;

    /**
     * Instantiates a new XMLA cell iterator.
     *
     * @param theResultSet the result set
     * @param theDataContext the data context
     * @param theNodeId the node id
     * @param theDataSet the data set
     * @param currConfig the configuration supplying the unknown currency symbol
     */
    XMLACellIterator( XMLACubeResultSet theResultSet, XDataContext theDataContext, 
        Integer theNodeId, XMLADataset theDataSet, XMLAConfig currConfig)
    {
        // The data set must be assigned before cacheCellProperties runs, because that method reads
        // its cell info.
        super( theResultSet, theDataContext, theNodeId );
        dataSet = theDataSet;
        nullStatemap = theDataSet.getNullStateMap();
        XMLACapabilities capabilities = theResultSet.getConnection().getCapabilities();
        unknownCurr = currConfig.getUnknownCurrencySymbol();
        // This is read once here, so later capability changes do not affect an existing iterator.
        includeCurrencyUnit = capabilities.canSupportCurrencyUnits();
        // This throws XMLAException when the data set has no VALUE property, so construction fails
        // rather than producing cells without values.
        cacheCellProperties();
    }

    // ---------------------------------------------
    // CellIterator methods
    // ---------------------------------------------

    @Override
    public boolean hasNext()
    {
        // This is a heavy weight way to prevent this in the case of a non-sparse result,
        // but it checks that there are no further set bits by checking if
        // the current ordinal is the last one in the statemap . That saves the
        // overhead of checking the map if we've already reached the end of it
        if (currentOrdinal == dataSet.numCoordinates() - 1)
        {
            return false;
        }

        // Since the statemap only has a bit set for those rows with data, the 'next' one logically is the one after
        // the 'current' one represented by currentOrdinal.
        return nullStatemap.nextSetBit( (int) currentOrdinal + 1) != -1;
    }

    @Override
    public ICell nextImpl()
    {
        // Since the statemap only has a bit set for those rows with data, the 'next' one logically is the one after
        // the 'current' one represented by currentOrdinal.
        int nextOrdinal = nullStatemap.nextSetBit( (int) currentOrdinal + 1);
        // With no later set bit, the position and the current cell stay unchanged.
        if (nextOrdinal == -1)
        {
            return null;
        }
        currentOrdinal = nextOrdinal;
        currentCell = convertCell( dataSet.getCell( nextOrdinal ) );
        return currentCell;
    }

    @Override
    public boolean absolute( long index )
    {
        // Unlike nextImpl, this does not consult the null-state map, so it may position on an
        // empty ordinal.
        if (index < 0 || index >= dataSet.numCoordinates())
        {
            return false;
        }

        currentOrdinal = index;
        // convertCell returns null when the data set yields no cell. current() then reports null
        // even though true was returned.
        currentCell = convertCell( dataSet.getCell( (int) currentOrdinal ) );
        return true;
    }

    @Override
   public ICell current()
    {
        return currentCell;
    }


    public boolean hasPrevious()
    {
        // This is a heavy weight way to prevent this in the case of a non-sparse result,
        // but it checks that there are no previous set bits by checking if
        // the current ordinal is the first one in the statemap . That saves the
        // overhead of checking the map if we've already reached the front of it
        if (currentOrdinal <= 0)
        {
            return false;
        }

        // Since the statemap only has a bit set for those rows with data, the 'previous' one logically is the one before
        // the 'current' one represented by currentOrdinal, so pick that up first and work backwards.
        for (int i = (int) currentOrdinal - 1; i > -1; i--)
        {
            if (nullStatemap.get( i ))
            {
                return true;
            }
        }
        return false;
    }


    public ICell previous()
    {
        // This scans backwards for the nearest populated ordinal. When none is found, the position
        // stays unchanged.
        for (int i = (int) currentOrdinal - 1; i >= 0; i--)
        {
            if (nullStatemap.get( i ))
            {
                currentOrdinal = i;
                currentCell = convertCell( dataSet.getCell( i ) );
                return currentCell;
            }
        }
        // we did not find another set bit, so return null
        return null;
    }

    @Override
    public boolean reset()
    {
        // Ordinal 0 may be an empty cell, since absolute ignores the null-state map. An empty data
        // set makes this return false.
        return absolute( 0 );
    }

    @Override
    public void releaseImpl()
    {
        // allow this to be safely called multiple times
        if (! released.compareAndSet( false, true ))
        {
            return;
        }

        currentCell = null;

        if (XMLALog.isOn( "DataQuery", LogLevel.INFO ))
        {
            XMLALog.getLogger( "DataQuery" ).log( LogLevel.INFO, "Releasing XMLACellIterator." );
        }
    }

    /// Private methods /////////////////////////////////////////////////////////////////////

    /**
     * Cache the extra cell properties we need for conversion.
     */
    private void cacheCellProperties()
    {
        XMLADataset.CellInfo cellInfo = dataSet.getCellInfo();
        XMLAPropertyInfo[] properties = cellInfo.getProperties();
        for (XMLAPropertyInfo propInfo : properties)
        {
            String propName = propInfo.getFullName();

            // Properties are matched by exact full name. Any name not listed here, including
            // FORMATTED_VALUE, goes to the custom list.
            if ( "VALUE".equals( propName ))
            {
                propertyCache.setValueProp( propInfo );
            }
            else if ("FORMAT_STRING".equals( propName ))
            {
                propertyCache.setFormatStringProp( propInfo );
            }
            else if ("LANGUAGE".equals( propName ))
            {
                propertyCache.setLanguageStringProp( propInfo );
            }
            else
            {
                propertyCache.getCustomProps().add( propInfo );
            }
        }
        // The constructor depends on this check, so convertCell can rely on a VALUE property being
        // present.
        if (null == propertyCache.getValueProp())
        {
            // XMLA mandates that this should be present.
            throw new XMLAException(
                XMLAMessageKeys.MET_MISSING_CELL_PROP, "VALUE" );
        }
    }

    /**
     * Convert a XMLACell instance into an equivalent (hopefully) BDS Cell instance.
     * X1 can handle MSAS format information (if we can/did convert it correctly.
     * @param xmlCell The Cell instance we wish to convert.
     * @return The BDS representation of this cell.
     */
    private ICell convertCell( final XMLACell xmlCell )
    {
        if (null == xmlCell) { return null; }
        XMLAValue propValue;
        Value value = null;
        // Get the value of the cell.
        if (null != propertyCache.getValueProp())
        {
            propValue = xmlCell.getProperty( propertyCache.getValueProp() );

            value = XMLAValueConverter.convert( propValue );
            // A format is registered only when the data set exposes FORMAT_STRING and the cell
            // carries a value for it. Otherwise the value keeps no format id.
            if (propertyCache.getFormatStringProp() != null)
            {
                XMLAValue formatValue = xmlCell.getProperty( propertyCache.getFormatStringProp() );

                if (null != formatValue)
                {
                    XMLAValue language = null;
                    // LANGUAGE is optional. Without it, convertFormat falls back to
                    // unknownLanguage (-1).
                    if (propertyCache.getLanguageStringProp() != null)
                    {
                        language = xmlCell.getProperty( propertyCache.getLanguageStringProp() );
                    }
                    convertFormat( value, formatValue, language );
                }
            }
        }

        XMLAResultCell resultCell = new XMLAResultCell( xmlCell.getOrdinal(), value );
        for (XMLAPropertyInfo propInfo : propertyCache.getCustomProps())
        {
            propValue = xmlCell.getProperty( propInfo );
            // Null custom properties are not attached to the result cell.
            if (!propValue.isNull())
            {
                // FORMATTED_VALUE is dropped here even though it is cached as a custom property.
                // Formatting comes from the format id set by convertMSASFormat.
                if (! propInfo.getFullName().equals("FORMATTED_VALUE"))
                {
                    resultCell.setCellProperty(propInfo.getFullName(),XMLAValueConverter.convert( propValue ));
                }
            }
        }

        return resultCell;
    }

    private void convertFormat(final Value theCellValue, final XMLAValue theFormatValue, final XMLAValue theLanguage) {

        Value cellValue = theCellValue;
        int lang  = unknownLanguage;

        String value;
        // A null format string is passed on as null, not as text.
        if (theFormatValue.isNull()) { 
            value = null;
        }
        else
        {
            value = theFormatValue.toString();
        }
        
        // A missing or null language leaves lang at -1.
        if (theLanguage != null && !theLanguage.isNull())
        {
            lang = theLanguage.getInteger();
        }
        convertMSASFormat( cellValue, value, lang );
    }

    /**
     * Convert the MSAS format string and populate the cell type info for the passed in value.
     *
     * @param cellValue   the value
     * @param formatString the format string
     * @param language the language of the format
     */
   private void convertMSASFormat( final Value cellValue, final String formatString, final int language)
    {
        if (XMLALog.isOn( "DataQuery", LogLevel.TRACE ))
        {
            XMLALog.getLogger( "DataQuery" ).log( LogLevel.TRACE, "Converting XMLA format " + formatString
                + " to IBM format." );
        }

        // Only numeric, string and date-time subtypes map to a group. All others are registered as
        // TYPE_GROUP_UNKNOWN.
        MSASTypeGroupEnum groupType = MSASTypeGroupEnum.TYPE_GROUP_UNKNOWN;
        if ( cellValue.getDataType().getSubType() == DataSubType.NUMERICTYPE)
        {
            groupType = MSASTypeGroupEnum.TYPE_GROUP_NUMERIC;
        } else if ( cellValue.getDataType().getSubType() == DataSubType.STRINGTYPE)
        {
            groupType = MSASTypeGroupEnum.TYPE_GROUP_STRING;
        }else if ( cellValue.getDataType().getSubType() == DataSubType.DATETIMETYPE)
        {
            groupType = MSASTypeGroupEnum.TYPE_GROUP_DATE;
        }
        // The currency flag and unknown-currency symbol come from the constructor, so every cell
        // in this iterator shares them.
        MSASCommonFormatInfo info = new MSASCommonFormatInfo( groupType, includeCurrencyUnit, unknownCurr, formatString, language);
        // A format is registered for every converted cell that has a format string, using the
        // iterator's format locale.
        FormatId id = FormatService.getInstance().registerMSASFormat( info, getFormatLocale() );
        cellValue.setFormatId( id );
    }

    /// Nested class for caching the cell property identifiers to make conversion easier.
    private static final class CellPropertyCache
    {
        private XMLAPropertyInfo valueProp = null;
        private XMLAPropertyInfo formatStringProp = null;
        private XMLAPropertyInfo languageProp = null;
        /**
         * Unrecognized properties are collected in the order the data set lists them. convertCell
         * copies them onto each result cell in that order.
         */
        private List<XMLAPropertyInfo> customProps = new ArrayList<XMLAPropertyInfo>();

       CellPropertyCache() {}

        public void setLanguageStringProp( final XMLAPropertyInfo propInfo )
        {
            languageProp = propInfo;
        }

        public XMLAPropertyInfo getLanguageStringProp()
        {
            return languageProp;
        }

        /**
         * Gets the value prop.
         *
         * @return the value prop
         */
        public XMLAPropertyInfo getValueProp()
        {
            return valueProp;
        }

        public void setValueProp( final XMLAPropertyInfo theValueProp )
        {
            this.valueProp = theValueProp;
        }

        public XMLAPropertyInfo getFormatStringProp()
        {
            return formatStringProp;
        }

        public void setFormatStringProp( final XMLAPropertyInfo theFormatStringProp )
        {
            this.formatStringProp = theFormatStringProp;
        }

        public List<XMLAPropertyInfo> getCustomProps()
        {
            return customProps;
        }
    }
}
