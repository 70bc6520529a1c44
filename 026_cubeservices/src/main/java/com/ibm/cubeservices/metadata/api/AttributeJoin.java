package com.ibm.cubeservices.metadata.api;

import com.ibm.jndisp.util.TextArrayRef;

import java.io.FileWriter;
import java.io.OutputStreamWriter;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * &lt;attributeJoin&gt;
 *      A join expression. Denotes a join between two attributes.
 * &lt;attributeJoin/&gt;
 *
 *  NOTE: MetaObjectBase is here so that it can be verified.
 */

public class AttributeJoin extends MetaObjectBase {

	private Attribute mLeftAttribute;

	private Attribute mRightAttribute;

	private String mOperator; // expected to be one of the predefined operators below.

    // Predefined operators "=","<>","<",">","<=",">=".
    public static final String EQUAL_OP = "=";
    public static final String NOT_EQUAL_OP = "<>";
    public static final String LESS_THAN_OP = "<";
    public static final String GREATER_THAN_OP = ">";
    public static final String LESS_OR_EQUAL_OP = "<=";
    public static final String GREATER_OR_EQUAL_OP = ">=";

    public AttributeJoin( ) { 

        // Every join gets the same fixed schema and name, so equals() comparing toString() depends
        // only on what toString() adds beyond these.
        super("MDX", "JoinAttributePair");
        
    	this.mLeftAttribute = null;
    	this.mRightAttribute = null;
    	this.mOperator = EQUAL_OP;

        setObjectType( 10 );
	}

    AttributeJoin( Attribute leftAttr, Attribute rightAttr, String operator ) {

        super("MDX", "JoinAttributePair");
        
    	this.mLeftAttribute = leftAttr;
    	this.mRightAttribute = rightAttr;
    	// The operator is stored as given. Nothing checks it against the predefined constants.
    	this.mOperator = operator;
        setObjectType( 10 );
	}

    public Attribute getLeftJoinAttribute() {
    	return mLeftAttribute;
    }
    
    public void setLeftJoinAttribute( Attribute value ) {
    	mLeftAttribute = value;
    }
    
    public Attribute getRightJoinAttribute() {
    	return mRightAttribute;
    }
    
    public void setRightJoinAttribute( Attribute value ) {
    	mRightAttribute = value;
    }
    
    public String getJoinOperator() {
        return mOperator;
    }

    public void setJoinOperator( String value ) {
        mOperator = value;
    }

	void dump(int indent, boolean bChildren) {
		for (int i=0 ; i < indent ; i++ ) System.out.print(" ");
		System.out.println( "-------------------------------------------------------------" );
		for (int i=0 ; i < indent ; i++ ) System.out.print(" ");
		// This throws NullPointerException if either attribute is unset, even when bChildren is
		// false.
		System.out.println( "AttributeJoin object: " + 	mLeftAttribute.toString() +
																							mOperator + 
																							mRightAttribute.toString() );
	}

    String getXMLOutput(String objectLabel) {
        // The operator is escaped because "<", ">" and "<>" are not legal inside an XML attribute
        // value.
        return "<" + objectLabel + " operator=\"" + convertToXMLChars(mOperator) + "\">\r\n";
    }
	
    protected void writeXMLString(Object outputDev) {

    	try {
            if(outputDev instanceof FileWriter) {
    	  	    FileWriter fw = (FileWriter)outputDev;
                fw.write(getXMLOutput("attributeJoin"));
    	    } else if(outputDev instanceof OutputStreamWriter) {
                OutputStreamWriter osw = (OutputStreamWriter) outputDev;
                osw.write(getXMLOutput("attributeJoin"));
        	} else if(outputDev instanceof TextArrayRef) {
    		  	TextArrayRef ref = (TextArrayRef)outputDev;
                ref.appendText(getXMLOutput("attributeJoin"));
    	    }

    	    // Both attributes are written as references, not full definitions, and must be
    	    // non-null. A null one raises an exception that the catch below only prints, leaving
    	    // the element unclosed.
    	    mLeftAttribute.writeXMLStringRef( outputDev, "leftAttr" );
    	    mRightAttribute.writeXMLStringRef( outputDev, "rightAttr" );
            if(outputDev instanceof FileWriter) {
    	  	    FileWriter fw = (FileWriter)outputDev;
                fw.write(getXMLOutputEnd("attributeJoin"));
    	    } else if(outputDev instanceof OutputStreamWriter) {
                OutputStreamWriter osw = (OutputStreamWriter) outputDev;
                osw.write(getXMLOutputEnd("attributeJoin"));
        	} else if(outputDev instanceof TextArrayRef) {
    		  	TextArrayRef ref = (TextArrayRef)outputDev;
                ref.appendText(getXMLOutputEnd("attributeJoin"));
    	    }

         } catch (Exception e) { System.out.println(e);}


	}
	
	void populateTreeNode( DefaultMutableTreeNode node ) {       
        DefaultMutableTreeNode myAttributeJoinNode = new DefaultMutableTreeNode(toString());
        node.add(myAttributeJoinNode);
        if ( mLeftAttribute != null ) {
		    mLeftAttribute.populateTreeNode( myAttributeJoinNode );
		}
	    if ( mRightAttribute != null ) {
    	    mRightAttribute.populateTreeNode( myAttributeJoinNode );
	    }
	}
							
	/**
	 * Follows the SQLExpressions of both join attributes down to their underlying columns
	 * and returns the join pair "leftColumn = rightColumn".
	 * @return String
	 */
	protected String getJoinPair() throws MetadataException {
			
		SQLExpression leftAttrSQLExpr = null;
		SQLExpression rightAttrSQLExpr = null;
		String leftTemplate = null;
		String rightTemplate = null;
		Object leftParam = null; //when it reaches underlying column object, we will break at that point.
		Object rightParam = null; //when it reaches underlying column object, we will break at that point.
		String leftColumn = null;
		String rightColumn = null;

		//get the SQL Expressions from the source attributes of the attribueJoin objects.
		leftAttrSQLExpr = mLeftAttribute.getSQLExpression();
		// The loop walks down to the column through pass-through expressions only: the template
		// must be exactly "{$$1}" with one parameter. For example, "{$$1} + 1" or two parameters
		// makes the join invalid.
		while ( true ) {
		leftTemplate = leftAttrSQLExpr.getTemplate();
		if ( (leftAttrSQLExpr.getParameterCol().size() > 1) || (!leftTemplate.equals("{$$1}")) ) {
		    throw new MetadataException.InvalidAttributeJoin( new Object[] { this } );
		}
		
		// An expression with zero parameters passes the size check above, and get(0) then throws
		// ArrayIndexOutOfBoundsException.
		leftParam = leftAttrSQLExpr.getParameterCol().get(0);
		if (leftParam instanceof Attribute) {
		leftAttrSQLExpr = ((Attribute)leftParam).getSQLExpression();
		}
		else if (leftParam instanceof Measure) {
		    // A Measure is followed only when it has at most one SQLExpression. With none, get(0)
		    // throws.
		    if ( (((Measure)leftParam).getSQLExpressionCol()).size() >1 ) {
		    throw new MetadataException.InvalidAttributeJoin( new Object[] { this } );
		    }
		    
		    leftAttrSQLExpr = (SQLExpression)((Measure)leftParam).getSQLExpressionCol().get(0);
		}
		else { //for column type
		// Anything that is not an Attribute or a Measure ends the walk and is cast to Column
		// below, so any other type throws ClassCastException.
		break;
		}
		}
		//get the underlying column name
		leftColumn = ((Column)leftParam).getColumnName();

		rightAttrSQLExpr = mRightAttribute.getSQLExpression();
		while ( true ) {
		rightTemplate = rightAttrSQLExpr.getTemplate();
		if ( (rightAttrSQLExpr.getParameterCol().size() > 1) || (!rightTemplate.equals("{$$1}")) ) {
		    throw new MetadataException.InvalidAttributeJoin( new Object[] { this } );
		}
		
		rightParam = rightAttrSQLExpr.getParameterCol().get(0);
		if (rightParam instanceof Attribute) {
		rightAttrSQLExpr = ((Attribute)rightParam).getSQLExpression();
		}
		else if (rightParam instanceof Measure) {
		    if ( (((Measure)rightParam).getSQLExpressionCol()).size() >1 ) {
		    throw new MetadataException.InvalidAttributeJoin( new Object[] { this } );
		    }
		    
		    rightAttrSQLExpr = (SQLExpression)((Measure)rightParam).getSQLExpressionCol().get(0);
		}
		else { //for column type
		break;
		}
		}
		//get the underlying column name
		rightColumn = ((Column)rightParam).getColumnName();
	
		// The result always uses "=", whatever mOperator holds.
		String joinPair = leftColumn + " = " + rightColumn ;
		return joinPair;
	
	}

	/**
	 * Verifies both join attributes.  Before calling the method it is recommended that you
	 * check if the property 'verifyStatus' is set to true.
	 */
	public boolean verify( int option, MetadataMessage mdMessage ) {
		boolean isValid = true;
		
		// Unlike Attribute.verify(), this ignores any cached verify status and always re-verifies.
		// Each attribute may still return its own cached result.
		this.clearInvalidObjects();

		if ( mLeftAttribute.verify( option, mdMessage ) != true ) {
			// When a child attribute fails, its invalid objects are copied here so they can be
			// reported from the join.
			this.addInvalidObjects( mLeftAttribute.getInvalidObjects() );
			isValid = false;
		}
		if ( mRightAttribute.verify( option, mdMessage ) != true ) {
			this.addInvalidObjects( mRightAttribute.getInvalidObjects() );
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
	 * This method returns true if the passed-in object is an AttributeJoin and it has the same name,
	 * attributes and operator as this AttributeJoin object.
	 * 
	 * @param attrJoin
	 * @return boolean
	 */
	public boolean equals( MetaObjectBase attrJoin )
	{
		//check whether the passed-in object is an AttributeJoin object
		if ( !(attrJoin instanceof AttributeJoin) ) {
			return false;
		} else {
			//compare the fully qualified names of the source objects
			AttributeJoin myAttrJoin = (AttributeJoin)attrJoin;
					
			if ( !this.toString().equals( myAttrJoin.toString() )) {
				return false;
			}			
		}
		
		
		//If both attributes contain a circular reference to themselves, compare their fully qualified
		//names from Attribute.toString(), else, call the Attribute.equals() method.
		Attribute attr = this.getLeftJoinAttribute();
		Attribute otherAttr = ((AttributeJoin)attrJoin).getLeftJoinAttribute();

		// Two attributes that both refer to themselves are compared by name only.
		// Attribute.equals() would compare their expressions, whose equality may itself recurse
		// through the cycle.
		if ( attr.isCircular(attr) && otherAttr.isCircular(otherAttr) ) {
			if ( !attr.toString().equals( otherAttr.toString() ))
				{ return false; }
		} else if ( !attr.equals( otherAttr ) ) {
			return false;    		    
		}


		attr = this.getRightJoinAttribute();
		otherAttr = ((AttributeJoin)attrJoin).getRightJoinAttribute();

		if ( attr.isCircular(attr) && otherAttr.isCircular(otherAttr) ) {
			if ( !attr.toString().equals( otherAttr.toString() ))
				{ return false; }
		} else if ( !attr.equals( otherAttr ) ) {
			return false;    		    
		}

		if ( !(this.getJoinOperator()).equals( ((AttributeJoin)attrJoin).getJoinOperator()) ) {
			return false;    		    
		}

		return true;
	}
	/**
	 * Compare two AttributeJoin objects by contents.
	 * @param attriJoin AttributeJoin object.
	 * @param bSwitch whether switch right and left objects.
	 * @return true when the same.
	 */
	public boolean equalsByContents( AttributeJoin attriJoin , boolean bSwitch)
	{
		//second operator is not equal first.
		if ( !(this.getJoinOperator()).equals( attriJoin.getJoinOperator()) ) {
			return false;    		    
		}
		if ( bSwitch ) 
		{
			if ( !attriJoin.getLeftJoinAttribute().equals( this.getRightJoinAttribute() ) ||
				!attriJoin.getRightJoinAttribute().equals( this.getLeftJoinAttribute() ) ) 
			{
				return false; 
			}
		}
		else
		{
			if ( !attriJoin.getLeftJoinAttribute().equals( this.getLeftJoinAttribute()) ||
				!attriJoin.getRightJoinAttribute().equals( this.getRightJoinAttribute()) ) 
			{
				return false; 
			}
		}
		return true;
	}
}
