package com.ibm.cubeservices.metadata.api;

import com.ibm.jndisp.util.TextArrayRef;

import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * @see MetaObjectBase
 * @see Measure
 */
public class Attribute extends MetaObjectBase {
	
	/**
	 * This represents the data type of this attribute.
	 * An attribute can optionally have a data type defined as a child.  If
	 * none is defined then the database will be queried to get the data type.
	 * 
	 * @see com.ibm.cubeservices.metadata.api.DataType
	 */
	private DataType mDataType; // If null, it will be derived base on the SQLExpression when the getDataType() method is called. 
	
	/**
	 * The SQLExpression used to produce this attribute.
	 */
	private SQLExpression mSQLExpression;  
 
	/**
	 * Creates an Attribute with the given schema and name.
	 * The schema may be null or empty string ("").
	 * 
	 * @param schema  This should be set to the name of the schema that this attribute belongs to.  This can be a null string or empty string.
	 * @param name  This is the name to give the name of this particular Attribute object.
	 */
	public Attribute( String schema, String name )  {

		// Pass thru to superclass to handle.
		super( schema, name );
		// Both constructors call initialize(), so a new Attribute always starts with no data type,
		// no SQLExpression and object type 0 until load() or the setters fill them.
		initialize();
	}
	
	/**
	 * This constructor creates an Attribute object where the only value available
	 * is the XML string representation of it.
	 * 
	 * @param inString the String in XML format
	 */
	Attribute( String inString )  {
		super( inString );
		initialize();
	}
	
	/**
	 * This defines the initial values for this object when it is constructed.
	 */
	void initialize() {
		// Leaving the data type null is what makes getDataType() derive it from the database on
		// first use.
		this.mDataType = null;
		this.mSQLExpression = null;
		setObjectType( 0 );
	}

	/**
	 * Returns the data type, deriving it from the database when none is set.
	 * 
	 * @return DataType, or null if it cannot be derived
	 */
	public DataType getDataType() {
		if ( mDataType == null ) {
			// No data type defined on the attribute and it could not be derived
			// (e.g. no connection available).  We will just return null.
			try {
				// Any MetadataException, including a missing connection or an invalid expression,
				// is swallowed here, so callers see only a null return and never the reason.
				getSetDataType();
			} catch ( MetadataException ex ) {
				mDataType = null;
			}
		}
		return mDataType;
	}

	/**
	 * Convenience accessor method used to set the data type for this attribute object.
	 * 
	 * @param value
	 */
	public void setDataType(DataType value) {
		mDataType = value;
	}

	/**
	 * 
	 * @return java.lang.String, it returns a string of user's sqlExpression and the data-type
	 */
	protected String getCastTypeForm() 
			throws MetadataException.DBConnectionNotExist, MetadataException.ColumnNotExist, MetadataException.UnsupportedDataType {

		// The template holds placeholders of the form {$$n}, numbered from 1, which match the
		// parameter at index n-1. For example, with template "{$$1} + {$$2}" and two column
		// parameters, each placeholder is swapped for that column's cast form.
		StringBuffer form = new StringBuffer( mSQLExpression.getTemplate() );

		Vector params = mSQLExpression.getParameterCol();

		for (int i=0; i < params.size(); i++) {
			
			Object param = params.get(i);
			String castTypeForm = "";
			if (param instanceof Attribute) {
				castTypeForm = ((Attribute)param).getCastTypeForm();
			} else if ( param instanceof Column ) {
				castTypeForm = ((Column)param).getCastTypeForm();
			} else {
				// Any parameter that is neither an Attribute nor a Column is cast to Measure, so
				// another type here throws ClassCastException. Nested Attributes recurse, and a
				// circular expression would recurse without end.
				castTypeForm = ((Measure)param).getCastTypeForm( false );
			}
			//translating orginal parameter name to cast types and replacing parameters in template. param. = "$$1"...
			String temp = new String("{$$" + (i+1) + "}");
			int location = form.indexOf(temp);
			// Every occurrence is replaced, not just the first, so a parameter used twice in the
			// template is substituted twice.
			while (location != -1) {
				form = form.replace(location, location + temp.length(), castTypeForm);
				location = form.indexOf(temp);
			}
		}
		
		return form.toString();
	}

	
	/**
	 * Derives the data type of this attribute by preparing a select of its expression
	 * against the schema's connection and reading the result set metadata.
	 */
	protected void getSetDataType()
			throws MetadataException {

        // This climbs parent links until it reaches an MDSchema. If no ancestor is an MDSchema,
        // no connection is available.
        Object obj = this;
        while (!(obj instanceof MDSchema)) {
            if (obj == null) {
                throw new MetadataException.DBConnectionNotExist();
            }
            obj = ((MetaObjectBase)obj).getParent();
        }
        Connection con = ((MDSchema)obj).getConnection();
        if( con == null ) {
			throw new MetadataException.DBConnectionNotExist();
        }
    	PreparedStatement prepStmt;

		//run a dummy select to get metadata.
		try {
			String query;
	        // The FROM table is picked by whether the product version string contains "DSN". The
	        // statement is only prepared, never executed, so the table serves only to make the
	        // SELECT valid on that database.
	        if (con.getMetaData().getDatabaseProductVersion().indexOf("DSN")==-1) {
	    		query = "SELECT " + getCastTypeForm() + " FROM SYSCAT.SCHEMATA"; 
	        } else {
	    		query = "SELECT " + getCastTypeForm() + " FROM SYSIBM.SYSSCHEMAAUTH"; 
	        }
			prepStmt = con.prepareStatement(query);

			//get metadata about returned columns.
			ResultSetMetaData rsMD = prepStmt.getMetaData();

			// An existing DataType object is reused and overwritten rather than replaced, so any
			// reference held elsewhere sees the derived values.
			if ( mDataType == null ) {
				mDataType = new DataType();
			}
			mDataType.setName(rsMD.getColumnTypeName(1));
			mDataType.setSchema("SYSIBM");

			// For these fixed-size types the length is set in bytes (INTEGER 4, SMALLINT 2, DOUBLE
			// 8). Every other type takes the column precision instead.
			if (rsMD.getColumnTypeName(1).equals("INTEGER")) {
				mDataType.setLength(4);
			}
			else if (rsMD.getColumnTypeName(1).equals("SMALLINT")) {
				mDataType.setLength(2);
			}
			else if (rsMD.getColumnTypeName(1).equals("DOUBLE")) {
				mDataType.setLength(8);
			}
			else { //default case
				mDataType.setLength(rsMD.getPrecision(1));
			}

			mDataType.setScale(rsMD.getScale(1));

			//set is nullable only if resultSet is nullable
			int isNullable = rsMD.isNullable(1);
			if ( isNullable == ResultSetMetaData.columnNoNulls ) {
				mDataType.setNullIndicator( false );
			} 
			else { 
				//treat columnNullableUnknown as nullable too.
				mDataType.setNullIndicator( true );
			}

			// The statement is closed only on success. If a SQLException is thrown earlier, it
			// stays open.
			prepStmt.close();

		} catch (SQLException ex) {
			// Every SQLException, from preparing the query or reading metadata, is reported as an
			// invalid expression for this attribute.
			throw new MetadataException.InvalidExpression( new Object[] { "Attribute", this } );
		} catch ( MetadataException.ColumnNotExist ex) {
			throw ex;
		}
	           
	}

	public SQLExpression getSQLExpression() {
		return mSQLExpression;
	}

	public void setSQLExpression(SQLExpression value) {
		mSQLExpression = value;
	}
	
	/**
	 * Method used to convert this Attribute object represented by an XML String to actual
	 * object in memory.  This is used for persistent storage.
	 * 
	 * @param construct  XML String representation of an Attribute
	 * @param messages  Message object in the Metadata layer to pass out any messages.
	 *
	 * @exception   	MetadataException.ClosingTagNotFound   Closing element tag of the child is not found in the XML string provided.
	 */
	void load( String construct, MetadataMessage messages )
								throws MetadataException {
		int index = 0;
		int start = 0;
		int end = 0;
        String formattedMsg;
		// The datatype element is searched from the start of the string. The sqlExpression search
		// then begins after its "/>", so a sqlExpression that appears before the datatype element
		// is not found.
		if ( (start = construct.indexOf("datatype",index)) != -1) {

			// The DataType is built from the text between "datatype" and "/>", with the closing
			// "/>" excluded.
			end = construct.indexOf("/>", start + "datatype".length() ) ;
			if (end != -1) {
				String datatypeStr = construct.substring(start,end);
				DataType type = new DataType(datatypeStr);
				type.setParent(this);
				this.mDataType = type;
				index = end+2;
			} else {
				Object[] args = new Object[] { "datatype" };
				formattedMsg = MetadataMessageID.getMessage( "MD_ERROR_XML_CLOSING_TAG_NOT_FOUND", args );
				this.logMessage( formattedMsg, 2, messages );
				throw new MetadataException.ClosingTagNotFound( args );
			}
			
		}

		if ( (start= construct.indexOf("<sqlExpression",index)) != -1) {

			// The search starts after "<sqlExpression". The substring ends just before
			// "/sqlExpression", so it excludes the closing tag itself.
			end = construct.indexOf("/sqlExpression", start + "sqlExpression".length() + 1 ) ;
			if (end!=-1) {
				String sqlExpString = construct.substring(start,end);
				SQLExpression expression = new SQLExpression();
				expression.setParent(this);

				expression.load( sqlExpString, messages );
				this.mSQLExpression = expression;
				
			} else {
				Object[] args = new Object[] { "sqlExpression" };
				formattedMsg = MetadataMessageID.getMessage( "MD_ERROR_XML_CLOSING_TAG_NOT_FOUND", args );
				this.logMessage( formattedMsg, 2, messages );
				throw new MetadataException.ClosingTagNotFound( args ); 
			}
		}

	}

	void dump(int indent, boolean bChildren) {
		for (int i=0 ; i < indent ; i++ ) System.out.print(" ");
		System.out.println( "-------------------------------------------------------------" );
		for (int i=0 ; i < indent ; i++ ) System.out.print(" ");
		System.out.println( "Attribute object: " + this.toString2() );
		
		if( !bChildren ) {
			return;
		}
		
		if ( mDataType != null ) {
		    mDataType.dump(indent+2, true);
		}

		if ( mSQLExpression != null ) {
			mSQLExpression.dump( indent+2, true );
		}

	}

    /**
     * Options 0 and 2 include the data type child; any other option omits it. The expression is
     * always written, and all write errors are only printed to stdout.
     */
    protected void writeXMLString(Object outputDev, int option) {
    	try {
            if(outputDev instanceof FileWriter) {
    	  	    FileWriter fw = (FileWriter)outputDev;
                fw.write(getXMLOutput("attribute", option));
    	    } else if(outputDev instanceof OutputStreamWriter) {
                OutputStreamWriter osw = (OutputStreamWriter) outputDev;
                osw.write(getXMLOutput("attribute", option));
        	} else if(outputDev instanceof TextArrayRef) {
    		  	TextArrayRef ref = (TextArrayRef)outputDev;
                ref.appendText(getXMLOutput("attribute", option));
    	    }

	        // Only options 0 and 2 write the DataType child.
	        if ((option == 0) || (option == 2)) {
            	if ( mDataType != null ) {
            	    mDataType.writeXMLString(outputDev);
            	}
	        }
    	
        	if ( mSQLExpression != null ) {
        		mSQLExpression.writeXMLString(outputDev);
            }
        
            if(outputDev instanceof FileWriter) {
    	  	    FileWriter fw = (FileWriter)outputDev;
                fw.write(getXMLOutputEnd("attribute"));
    	    } else if(outputDev instanceof OutputStreamWriter) {
                OutputStreamWriter osw = (OutputStreamWriter) outputDev;
                osw.write(getXMLOutputEnd("attribute"));
        	} else if(outputDev instanceof TextArrayRef) {
    		  	TextArrayRef ref = (TextArrayRef)outputDev;
                ref.appendText(getXMLOutputEnd("attribute"));
    	    }
        } catch (Exception e) { System.out.println(e);}

        
	}
	
	void populateTreeNode( DefaultMutableTreeNode node ) {       
        DefaultMutableTreeNode myAttributeNode = new DefaultMutableTreeNode(toString());
        node.add(myAttributeNode);
        
        if ( mDataType != null ) {
            DefaultMutableTreeNode myDataTypeLabelNode = new DefaultMutableTreeNode("(DataType)");
            myAttributeNode.add(myDataTypeLabelNode);
            mDataType.populateTreeNode( myDataTypeLabelNode );
	    }
	    
	    if ( mSQLExpression != null ) {   
            DefaultMutableTreeNode mySQLExpressionLabelNode = new DefaultMutableTreeNode("(SQLExpression)");
            myAttributeNode.add(mySQLExpressionLabelNode);
            mSQLExpression.populateTreeNode( mySQLExpressionLabelNode );
	    }
	}

	void populateTreeNode( DefaultMutableTreeNode node, String option ) {       
		DefaultMutableTreeNode myAttributeNode = new DefaultMutableTreeNode(toString()+ " ## Order: " + option);
		node.add(myAttributeNode);

	 	if ( mDataType != null ) {
			 DefaultMutableTreeNode myDataTypeLabelNode = new DefaultMutableTreeNode("(DataType)");
			 myAttributeNode.add(myDataTypeLabelNode);
			 mDataType.populateTreeNode( myDataTypeLabelNode );
		 }
	 
	 	if ( mSQLExpression != null ) {   
			 DefaultMutableTreeNode mySQLExpressionLabelNode = new DefaultMutableTreeNode("(SQLExpression)");
			 myAttributeNode.add(mySQLExpressionLabelNode);
			 mSQLExpression.populateTreeNode( mySQLExpressionLabelNode );
		 }
	}

	/**
	 * This method returns the UniqueVector2 that contains all different tables involved in the attribute's sql expressions.
	 * 
	 * @return UniqueVector2
	 */
	protected UniqueVector2 getTables() {

		// Tables are returned as "schema.table" strings. Column tables are checked for duplicates,
		// but tables merged from nested attributes and measures are added directly, so any
		// duplicates there depend on UniqueVector2's own add().
		UniqueVector2 tables = new UniqueVector2();

		Vector paramCol = new Vector();
		if (mSQLExpression != null) {
			paramCol = mSQLExpression.getParameterCol();
		}
		
		for (int i=0; i < paramCol.size(); i++) {
			Object param = paramCol.get(i);
			if (param instanceof Column) {
				String table = ((Column)param).getTableSchema() + "." + ((Column)param).getTableName();
				if (!tables.contains(table)) {
					tables.add(table);
				}
			}
			else if (param instanceof Attribute) {
				Vector tablesFromAttr = ((Attribute)param).getTables();
				for (int j=0; j < tablesFromAttr.size(); j++) {
					String tableFromAttr = (String)tablesFromAttr.get(j);
					tables.add(tableFromAttr);
				}
			}
			else if (param instanceof Measure) {
				Vector tablesFromMea = ((Measure)param).getTables();
				for (int j=0; j < tablesFromMea.size(); j++) {
					String tableFromMea = (String)tablesFromMea.get(j);
					tables.add(tableFromMea);
				}
			}
		}

		return tables;
	}

	/**
	 * Before applying verify() manually, it is recommended to check if the property 'verifyStatus' is set to true.
	 * This method checks for circular references, derives the data type from the user's sqlExpression through the
	 * connection, and verifies the data type and sqlExpression.
	 * 
	 * @return  boolean to indicate whether the verification was successful or not.
	 */
	public boolean verify( int option, MetadataMessage mdMessage ) {
	    boolean isValid = true;
		String errorMsg = "";
		Object[] arguments;
		
		MetaInvalidObject invalidObj = new MetaInvalidObject( this );
		// If Verification status has been set than do not re-verify.
		// Just return the pass/fail result indicated by that status.
		if ( getVerifyStatus() == MetaObjectBase.VALID)  {
			return true;
		} else if ( getVerifyStatus() == MetaObjectBase.INVALID )  {
			return false;
		}

		// We are now going to start the verification process from the ground up.
		// Clear any temporary variables for this object that needs to be calculated later on.
		this.clearInvalidObjects();

		// Check for circular references that could cause an infinite loop.	
		if ( isCircular(this) ) {
			arguments = new Object[] { this };
			errorMsg = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_A02, arguments);
			if ( invalidObj.addErrorInfo( MetadataError.MD_ERROR_VALIDATION_RULE_A02, errorMsg ) ) {
		        logMessage(errorMsg, 2 , mdMessage);  
			}
			isValid = false;
		}

		//Check if data-type has a valid connection
		try {
			// This overwrites mDataType with the values derived from the database, so a loaded
			// data type's name, length, scale and nullability are replaced before it is verified
			// below.
			this.getSetDataType();
		} catch ( MetadataException.InvalidExpression ex ) {
			arguments = new Object[] { "Attribute", this };
			errorMsg = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_INVALID_EXPRESSION,arguments);
			if ( invalidObj.addErrorInfo( MetadataError.MD_ERROR_VALIDATION_INVALID_EXPRESSION, errorMsg )) {
				logMessage(errorMsg, 2, mdMessage );
		    }
		    isValid = false;
		} catch (MetadataException.ColumnNotExist ex) {
			if ( invalidObj.addErrorInfo( MetadataError.MD_ERROR_VALIDATION_COLUMN_DOES_NOT_EXIST, ex.getLocalizedMessage() )) {
				logMessage(ex.getLocalizedMessage(), 2, mdMessage );
			}
			isValid = false;
		} catch (MetadataException ex) {
			ex.printStackTrace();
		}
		if (!isValid) {
			// Only the circular-reference and derivation errors collected in invalidObj are
			// recorded here. Failures from the child verifications below change only the result
			// and the status.
			addInvalidObject(invalidObj);
		}
		
		// Check if there is a data type defined for this object and verify it.
		if ( mDataType != null ) {
			if( mDataType.verify( option, mdMessage ) != true ) {
				isValid = false;
			}
		}
		
		// Get the SQLExpression on this object and verify it.
		if ( mSQLExpression != null && mSQLExpression.verify( option, mdMessage ) != true ) {
			isValid = false;
		}    

		if ( isValid == true ) {
			setVerifyStatus( MetaObjectBase.VALID );
		} else {
			setVerifyStatus( MetaObjectBase.INVALID );
		}
		return isValid;
	}

	/**
	 * This method returns true if this attribute's SQLExpression contains a circular reference
	 * to the metaobject passed in.
	 * 
	 * @param obj		The metaobject that is being analyzed for any potential circular reference.
	 * 
	 * @return boolean		Returns true if there is circular reference.  Returns false otherwise.
	 */
	public boolean isCircular( Object obj ) {
		// This throws NullPointerException when no SQLExpression is set.
		return this.mSQLExpression.isCircular( obj );
	}

	/**
	 * This method returns true if the passed-in object is an Attribute and it has the same fully qualified
	 * name and SQLExpression as this Attribute object.
	 * 
	 * @param attr
	 * @return boolean
	 */
	public boolean equals( MetaObjectBase attr )
	{
		//check whether the passed-in object is an Attribute object
		if ( !(attr instanceof Attribute) ) {
			return false;
		} 
		
		Attribute myAttr = (Attribute)attr;
				
		//compare the fully qualified names of the source objects
		if ( !this.toString().equals( myAttr.toString() )) {
			return false;
		}			
		
		SQLExpression mySQLStmt = this.getSQLExpression();
		SQLExpression otherSQLStmt = myAttr.getSQLExpression();

		//compare the sqlExpressions.
		if ( mySQLStmt != null ) {		
			if ( !mySQLStmt.equals( otherSQLStmt ) ) {
				return false;
			}			
		} else if ( otherSQLStmt != null ) {
			return false;
		}
		
		return true;
	
	}

}
