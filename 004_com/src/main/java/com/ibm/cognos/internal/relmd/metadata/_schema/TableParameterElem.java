package com.ibm.cognos.internal.relmd.metadata._schema;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._schema.elements.TableParameter;
import com.ibm.norbevia.relmd.metadata.import_.rules.TableParametersImportRules;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;

import java.util.ArrayList;
import java.util.Collection;

/**
 * <p>
 * Contains information about inputParameters (macros)
 * present in a database
 * </p>
 */
public class TableParameterElem extends ModelElement implements TableParameter {

	/** Name of the xml element: <code>inputParameter</code> */
	public static final String ELEMENT_NAME = "inputParameter";

	/** Name of the <code>name</code> attribute: <code>name</code> */
	public static final String ATTRIBUTE_name = "name";
	/** Name of the <code>datatype</code> attribute: <code>datatype</code> */
	public static final String ATTRIBUTE_datatype = "datatype";
	/** Name of the <code>size</code> attribute: <code>size</code> */
	public static final String ATTRIBUTE_size = "size";
	/** Name of the <code>precision</code> attribute: <code>precision</code> */
	public static final String ATTRIBUTE_precision = "precision";
	/** Name of the <code>scale</code> attribute: <code>scale</code> */
	public static final String ATTRIBUTE_scale = "scale";
	/** Name of the <code>category</code> attribute: <code>category</code> */
	public static final String ATTRIBUTE_category = "category";
	/** Name of the <code>isMandatory</code> attribute: <code>isMandatory</code> */
	public static final String ATTRIBUTE_isMandatory = "isMandatory";
	/** Name of the <code>macroDatatype</code> attribute: <code>macroDatatype</code> */
	public static final String ATTRIBUTE_macroDatatype = "macroDatatype";
	/** Name of the <code>filterRefColumn</code> attribute: <code>filterRefColumn</code> */
	public static final String ATTRIBUTE_filterRefColumn = "filterRefColumn";   
	/** Name of the <code>filterType</code> attribute: <code>filterType</code> */	
	public static final String ATTRIBUTE_filterType = "filterType";  
	
	
	
	
	
	/**
	 * Constructor
	 * 
	 * @param attrs the xml attributes of the element
	 * 
	 */
	public TableParameterElem(XmlAttributeGroup attrs) {
		// Holds no extra state; the attributes come from the parsed XML element.
		super(ELEMENT_NAME, attrs);		
	}
	
	
	
	/**
	 * Builds an input parameter from one result-set row, storing every value as an XML attribute,
	 * not as a field.
	 */
	public TableParameterElem(TableParametersImportRules  inputParametersRules,
							    VendorAccessResultSetValues resultSetValueRetrieval,
							    final Database.EVendorType vendor) {
		super(ELEMENT_NAME, 
				resultSetValueRetrieval.stringValue(inputParametersRules.descriptionRecordIndex()),
				resultSetValueRetrieval.stringValue(inputParametersRules.nameRecordIndex()),
				true);	
		
		//datatype
		int datatypeRecordIndex = inputParametersRules.datatypeIndex();
		// Read as a java.sql.Types code; both the JDBC type name and the macro type are derived
		// from it.
		int dataType = resultSetValueRetrieval.intValue(datatypeRecordIndex);
		String jdbcSqlType = SqlColumnObjectElem.getJdbcSqlType(dataType);
		addAttribute(ATTRIBUTE_datatype, jdbcSqlType);	
		
		//macroDatatype 	// computed from dataType
		String macroDatatype = null;
		// Any type that is not listed, CHAR or BIGINT for example, falls back to "string". FLOAT
		// and DOUBLE both map to "double".
		switch (dataType) {
		case java.sql.Types.INTEGER:
			macroDatatype = "integer";
			break;
		case java.sql.Types.DECIMAL:
			macroDatatype = "decimal";
			break;
		case java.sql.Types.FLOAT:
		case java.sql.Types.DOUBLE:
			macroDatatype = "double";
			break;
		case java.sql.Types.TIME:
			macroDatatype = "time";
			break;
		case java.sql.Types.DATE:
			macroDatatype = "date";
			break;
		case java.sql.Types.TIMESTAMP:
			macroDatatype = "timestamp";
			break;
		default:
			macroDatatype = "string";
			break;

		}
		addOptionalAttribute(ATTRIBUTE_macroDatatype, macroDatatype);
		
		//precision 
		addOptionalAttribute(ATTRIBUTE_precision, resultSetValueRetrieval.stringValue(inputParametersRules.precisionIndex()));
		
		//scale
		addOptionalAttribute(ATTRIBUTE_scale, resultSetValueRetrieval.stringValue(inputParametersRules.scaleIndex()));
		
		//category
		String category = resultSetValueRetrieval.stringValue(inputParametersRules.categoryIndex());
		// The category is read once and reused below. A null category skips the V-type block
		// below.
		addOptionalAttribute(ATTRIBUTE_category, category);
		
		//isMandatory
		addOptionalAttribute(ATTRIBUTE_isMandatory, resultSetValueRetrieval.stringValue(inputParametersRules.isMandatoryIndex()));
		
		//add extra information in case of V type of inputParameter					
		if ("V".equals(category)) {
			addOptionalAttribute(ATTRIBUTE_filterRefColumn, resultSetValueRetrieval.stringValue(inputParametersRules.filterColumnIndex()));
			addOptionalAttribute(ATTRIBUTE_filterType, resultSetValueRetrieval.stringValue(inputParametersRules.filterTypeIndex()));		
		}
	}	
	
	/**
	 * The accessors all return null, even when the matching attribute was set; the values live
	 * only in the element's attributes.
	 */
	public String datatype() {return null;}

	public Boolean hasSize() {
		return null;
	}

	public Integer size() {
		return null;
	}

	public Boolean hasPrecision() {
		return null;
	}

	public Integer precision() {
		return null;
	}

	public Boolean hasScale() {
		return null;
	}

	public Integer scale() {
		return null;
	}
	
	public String category() {
		return null;
	}
	public String isMandatory() {
		return null;
	}
	
	public String macroPromptDataType() {
		return null;
	}
	
	/**
	 * An input parameter is a leaf, so each call gets a new empty list.
	 */
	protected Collection<MetadataElement> childMetadataElements() {
		return new ArrayList<MetadataElement>();		// no children 
	}
}
