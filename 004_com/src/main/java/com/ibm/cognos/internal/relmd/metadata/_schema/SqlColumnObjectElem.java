/*
 * Serves as the base for elements that describe an SQL column, storing each column property
 * (datatype, size, precision, scale, default value, nullability, collation) as a string attribute.
 * The import constructors read these values from a result-set row at column indexes supplied by
 * SqlColumnsIndexes, while the XmlAttributeGroup constructor takes attributes already parsed. The
 * typed accessors read the attributes back through intAttributeValue and booleanAttributeValue,
 * and each has* method reports whether its accessor returned non-null. getJdbcSqlType turns a
 * numeric JDBC type code into the name of the matching AdaptorJDBCTypes constant.
 */
package com.ibm.cognos.internal.relmd.metadata._schema;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.cognos.jdbc.adaptor.AdaptorJDBCTypes;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._schema.properties.SqlColumn;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.SqlColumnsIndexes;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;

import java.lang.reflect.Field;

/**
 * Base implementation of elements that describe an SQL column.
 */
abstract public class SqlColumnObjectElem extends ModelElement implements SqlColumn
{

	/** Name of the "datatype" attribute. */
	public static final String ATTRIBUTE_datatype = "datatype";
	/** Name of the "size" attribute. */
	public static final String ATTRIBUTE_size = "size";
	/** Name of the "precision" attribute. */
	public static final String ATTRIBUTE_precision = "precision";
	/** Name of the "scale" attribute. */
	public static final String ATTRIBUTE_scale = "scale";
	/** Name of the "isNullable" attribute. */
	public static final String ATTRIBUTE_isNullable = "isNullable";
	/** Name of the "defaultValue" attribute. */
	public static final String ATTRIBUTE_defaultValue = "defaultValue";
	/** Name of the "collationSequence" attribute. */
	public static final String ATTRIBUTE_collationSequence = "collationSequence";

	/**
	 * getJdbcSqlType returns this name when no AdaptorJDBCTypes constant matches the code.
	 */
	public static final String JDBC_SQLTYPES_DEFAULT_OTHER = "OTHER";

    private Database.EVendorType m_vendorType ;
	

	/**
	 * Every subclass reports frameworkManager as its source unless it overrides this.
	 */
	@Override
	public SqlColumn.SourceType sourceType()
    {
    	return SqlColumn.SourceType.frameworkManager;
    }

	/**
	 * This import constructor takes no vendor type. It copies datatype as the raw string from its
	 * column and reads size from its own column, unlike the generic-vendor path of the other
	 * import constructor.
	 */
	public SqlColumnObjectElem( String elemName, SqlColumnsIndexes columnsRules,
			VendorAccessResultSetValues resultSetValueRetrieval,
			int nameResultSetColumnIndex, int descriptionResultSetColumnIndex,
			boolean bMandatoryName )
	{
		super( elemName
				, resultSetValueRetrieval.stringValue(descriptionResultSetColumnIndex) 
				, resultSetValueRetrieval.stringValue(nameResultSetColumnIndex) 
				, bMandatoryName);

        int datatypeRecordIndex = columnsRules.datatypeRecordIndex();
		addAttribute(ATTRIBUTE_datatype, resultSetValueRetrieval.stringValue(datatypeRecordIndex));

        int sizeRecordIndex = columnsRules.sizeRecordIndex();
		addOptionalAttribute(ATTRIBUTE_size, resultSetValueRetrieval.stringValue(sizeRecordIndex));
		
        int precisionRecordIndex = columnsRules.precisionRecordIndex();
        addOptionalAttribute(ATTRIBUTE_precision, resultSetValueRetrieval.stringValue(precisionRecordIndex));

		int scaleRecordIndex = columnsRules.scaleRecordIndex();
		addOptionalAttribute(ATTRIBUTE_scale, resultSetValueRetrieval.stringValue(scaleRecordIndex));

        int defaultValueRecordIndex = columnsRules.defaultValueRecordIndex();
		addOptionalAttribute( ATTRIBUTE_defaultValue, resultSetValueRetrieval.stringValue(defaultValueRecordIndex ) );

        int nullableFlagRecordIndex = columnsRules.nullableFlagRecordIndex();
        String isNullable = resultSetValueRetrieval.stringValue(nullableFlagRecordIndex);
		// Nullability is recorded only when the flag column holds one of the four exact true
		// spellings. Any other value, including lowercase y, yes or null, leaves the attribute
		// absent, so isNullable later returns null rather than false.
		if (TRUE.equals(isNullable) 
				|| TRUE_1.equals(isNullable) 
				|| TRUE_Y.equals(isNullable) 
				|| TRUE_YES.equals(isNullable)) {
			addAttribute( ATTRIBUTE_isNullable, TRUE);
		}

		int collationSequenceRecordIndex = columnsRules.collationSequenceRecordIndex();
        // An index of -1 marks a result set with no collation column, so nothing is read for it.
        if ( -1 != collationSequenceRecordIndex )
        {
            addOptionalAttribute(ATTRIBUTE_collationSequence, resultSetValueRetrieval.stringValue(collationSequenceRecordIndex));
        }
	}
	
	/**
	 * This import constructor also takes a vendor type, and that argument only chooses between the
	 * generic path and the plain path below.
	 */
	public SqlColumnObjectElem( String elemName, SqlColumnsIndexes columnsRules,
			VendorAccessResultSetValues resultSetValueRetrieval,
			int nameResultSetColumnIndex, int descriptionResultSetColumnIndex,
			boolean bMandatoryName, Database.EVendorType vendorType )
	{
		super( elemName
				, resultSetValueRetrieval.stringValue(descriptionResultSetColumnIndex) 
				, resultSetValueRetrieval.stringValue(nameResultSetColumnIndex) 
				, bMandatoryName);

		int precisionRecordIndex = columnsRules.precisionRecordIndex();
		// Matches on a substring of the enum's toString, so any vendor type whose text contains
		// the lowercase word generic takes this branch. A null vendor type falls to the plain
		// path.
		if ( vendorType != null && vendorType.toString().indexOf("generic") != -1 ) {
			// generic vendors report the JDBC type code, which is mapped to its type name
			int datatypeRecordIndex = columnsRules.datatypeRecordIndex();
			// On this path the datatype column is read as an int code instead of a string. The
			// stored datatype attribute becomes the AdaptorJDBCTypes constant name, or OTHER when
			// none matches.
			int datatypeCode        = resultSetValueRetrieval.intValue(datatypeRecordIndex);
			String datatypeString   = SqlColumnObjectElem.getJdbcSqlType(datatypeCode);
			addAttribute(ATTRIBUTE_datatype, datatypeString);
			// The type code decides which length attributes are kept, and in every branch the
			// value comes from the precision column. String, binary, interval and date or time
			// types store it as size; timestamps store it as size and add scale; numeric types
			// store it as precision and add scale; any other code keeps only the datatype. For
			// example, a VARCHAR code with 40 in the precision column yields size 40 and no
			// precision attribute.
			switch (datatypeCode){
				case AdaptorJDBCTypes.INTERVAL_SECOND:
				case AdaptorJDBCTypes.INTERVAL_MINUTE_TO_SECOND:
				case AdaptorJDBCTypes.INTERVAL_MINUTE:
				case AdaptorJDBCTypes.INTERVAL_HOUR_TO_SECOND:
				case AdaptorJDBCTypes.INTERVAL_HOUR_TO_MINUTE:
				case AdaptorJDBCTypes.INTERVAL_HOUR:
				case AdaptorJDBCTypes.INTERVAL_DAY_TO_SECOND:
				case AdaptorJDBCTypes.INTERVAL_DAY_TO_MINUTE:
				case AdaptorJDBCTypes.INTERVAL_DAY_TO_HOUR:
				case AdaptorJDBCTypes.INTERVAL_DAY:
				case AdaptorJDBCTypes.INTERVAL_MONTH:
				case AdaptorJDBCTypes.INTERVAL_YEAR_TO_MONTH:
				case AdaptorJDBCTypes.INTERVAL_YEAR:
				case AdaptorJDBCTypes.TIME_WITH_TIME_ZONE:
				case -15: //case java.sql.Types.NCHAR:
				case -9:  //case java.sql.Types.NVARCHAR: 
				case java.sql.Types.LONGVARBINARY:
				case java.sql.Types.BINARY:
				case java.sql.Types.VARBINARY:
				case java.sql.Types.LONGVARCHAR:
				case java.sql.Types.CHAR: 
				case java.sql.Types.VARCHAR:
				case java.sql.Types.DATE: 
				case java.sql.Types.TIME: 
				case java.sql.Types.OTHER:
					addOptionalAttribute( ATTRIBUTE_size, resultSetValueRetrieval.stringValue(precisionRecordIndex));
					break;
				case AdaptorJDBCTypes.TIMESTAMP_WITH_TIME_ZONE:
				case java.sql.Types.TIMESTAMP: 
					addOptionalAttribute( ATTRIBUTE_size, resultSetValueRetrieval.stringValue(precisionRecordIndex));
					int scaleRecordIndex2 = columnsRules.scaleRecordIndex();
					addOptionalAttribute( ATTRIBUTE_scale, resultSetValueRetrieval.stringValue(scaleRecordIndex2));
					break;
				case java.sql.Types.TINYINT: 
				case java.sql.Types.BIGINT: 
				case java.sql.Types.NUMERIC: 
				case java.sql.Types.DECIMAL:
				case java.sql.Types.INTEGER: 
				case java.sql.Types.SMALLINT:
				case java.sql.Types.FLOAT: 
				case java.sql.Types.REAL: 
				case java.sql.Types.DOUBLE: 
					addOptionalAttribute( ATTRIBUTE_precision, resultSetValueRetrieval.stringValue(precisionRecordIndex));
					int scaleRecordIndex = columnsRules.scaleRecordIndex();
					addOptionalAttribute( ATTRIBUTE_scale, resultSetValueRetrieval.stringValue(scaleRecordIndex));
					break;
				default:
					break;
			}
		}
		else {
			// The non-generic path reads datatype, size, precision and scale each from its own
			// column, as the first constructor does.
			int datatypeRecordIndex = columnsRules.datatypeRecordIndex();
			addAttribute(ATTRIBUTE_datatype, resultSetValueRetrieval.stringValue(datatypeRecordIndex));
			int sizeRecordIndex = columnsRules.sizeRecordIndex();
			addOptionalAttribute(ATTRIBUTE_size, resultSetValueRetrieval.stringValue(sizeRecordIndex));
			addOptionalAttribute(ATTRIBUTE_precision, resultSetValueRetrieval.stringValue(precisionRecordIndex));
			int scaleRecordIndex = columnsRules.scaleRecordIndex();
			addOptionalAttribute( ATTRIBUTE_scale, resultSetValueRetrieval.stringValue(scaleRecordIndex));
		}

        // From here on both paths handle default value, nullability and collation the same way,
        // with the same rules as the first constructor.
        int nullableFlagRecordIndex = columnsRules.nullableFlagRecordIndex();
        String isNullable = resultSetValueRetrieval.stringValue(nullableFlagRecordIndex);
        int defaultValueRecordIndex = columnsRules.defaultValueRecordIndex();
        String defaultValue = resultSetValueRetrieval.stringValue(defaultValueRecordIndex);

        addOptionalAttribute( ATTRIBUTE_defaultValue, defaultValue );

        if ( TRUE.equals(isNullable) 
        		|| TRUE_1.equals(isNullable) 
        		|| TRUE_Y.equals(isNullable) 
        		|| TRUE_YES.equals(isNullable))
        {
            addAttribute(ATTRIBUTE_isNullable, TRUE);
        }

        int collationSequenceRecordIndex = columnsRules.collationSequenceRecordIndex();
        if ( -1 != collationSequenceRecordIndex )
        {
            addOptionalAttribute(ATTRIBUTE_collationSequence, resultSetValueRetrieval.stringValue(collationSequenceRecordIndex));
        }
    }

    /**
     * Takes attributes already parsed from XML, so no nullability normalization happens here.
     * Whatever text the attributes hold is what the accessors later parse.
     */
    public SqlColumnObjectElem ( String elemName, XmlAttributeGroup attributes )
    {
        super( elemName, attributes );
    }

    /**
     * Kept as an older name for datatype; the get* methods further down are likewise thin aliases
     * of the current accessors.
     */
    @Deprecated
    public String dataType()
    {
        return datatype();
    }

    @Override
    public String datatype()
    {
        return attributeValue(ATTRIBUTE_datatype);
    }

    /**
     * Parses the stored size on each call. Text that is not a number makes Integer.parseInt throw
     * NumberFormatException, and hasSize inherits that.
     */
    @Override
    public Integer size()
    {
       return intAttributeValue(ATTRIBUTE_size);
    }

    @Override
    public Boolean hasSize()
    {
        return null != size();
    }

    @Override
    public Boolean hasPrecision()
    {
        return null != precision();
    }

    @Override
    public Integer precision()
    {
        return intAttributeValue(ATTRIBUTE_precision);
    }

    @Override
    public Integer scale()
    {
        return intAttributeValue(ATTRIBUTE_scale);
    }

    @Override
    public Boolean hasScale()
    {
        return null != scale();
    }

	@Override
    public Boolean hasDefaultValue()
    {
        return null != defaultValue();
    }

    @Override
    public String defaultValue()
    {
        return attributeValue(ATTRIBUTE_defaultValue);
    }

    @Override
    public Boolean hasIsNullable()
    {
        return null != isNullable();
    }

    /**
     * Reads through Boolean.parseBoolean, so only text equal to true, ignoring case, gives TRUE.
     * The import constructors write TRUE or nothing at all.
     */
    @Override
    public Boolean isNullable()
    {
    	return booleanAttributeValue(ATTRIBUTE_isNullable);
    }

    @Override
    public String collationSequence()
    {
        return attributeValue(ATTRIBUTE_collationSequence);
    }

    @Override
    public Boolean hasCollationSequence()
    {
        return null != collationSequence();
    }

    @Deprecated
    public String getDataType()
    {
        return dataType();
    }

    @Deprecated
    public String getDefaultValue()
    {
        return defaultValue();
    }

    @Deprecated
    public Integer getLength()
    {
        return size();
    }

    @Deprecated
    public Boolean getIsNullable()
    {
        return isNullable();
    }

    @Deprecated
    public String getCollationSequence()
    {
        return collationSequence();
    }

	@Deprecated
	public Integer getPrecision()
	{
        return precision();
    }

	@Deprecated
	public Integer getScale()
	{
        return scale();
    }


	/**
	 * Returns null when the attribute is absent. Otherwise the text must be a plain decimal int:
	 * 10 parses to 10, while 10.5 throws NumberFormatException.
	 */
	protected Integer intAttributeValue(String attributeName)
	{
		String attributeValue = attributeValue(attributeName);
		return (attributeValue == null) ? null : Integer.valueOf(Integer.parseInt(attributeValue));
	}

	/**
	 * Returns null when the attribute is absent. Any other text except true, in any case, parses
	 * to false; an XML value of Y or 1 therefore reads as false.
	 */
	protected Boolean booleanAttributeValue(String attributeName)
	{
		String attributeValue = attributeValue(attributeName);
		return (attributeValue == null) ? null : Boolean.valueOf(Boolean.parseBoolean(attributeValue));
	}

    public void setVendorType(Database.EVendorType vendorType) {
        this.m_vendorType = vendorType;
    }

	/**
	 * These are the accepted spellings of a true nullable flag in import rows; TRUE itself is the
	 * only one ever written as the attribute value.
	 */
	protected static final String TRUE = "true";
	protected static final String TRUE_1 = "1";
	protected static final String TRUE_Y = "Y";
	protected static final String TRUE_YES = "YES";
	protected static final String FALSE = "false";

	/**
	 * Scans the public fields of AdaptorJDBCTypes by reflection, reads each static value and
	 * returns the name of the first field whose value equals the code. getFields returns fields in
	 * no fixed order, so if two constants share a value either name may come back. A field that
	 * throws IllegalAccessException is skipped.
	 */
	public static String getJdbcSqlType(int jdbcType) {
		String jdbcTypeName = JDBC_SQLTYPES_DEFAULT_OTHER;
		Field[] fields = AdaptorJDBCTypes.class.getFields();
		for (int index = 0; index < fields.length; index++) {
			try {
				Integer value = (Integer) fields[index].get(null);
				if (value.equals(jdbcType)) {
					jdbcTypeName = fields[index].getName();
					return jdbcTypeName;
				}
			} catch (IllegalAccessException e) {
			}
		}
		return jdbcTypeName;
	}

}
