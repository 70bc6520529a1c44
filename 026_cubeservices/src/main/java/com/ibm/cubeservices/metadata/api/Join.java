/*
 * Models one join in the cube metadata as an ordered list of AttributeJoin pairs, plus a join
 * type, a cardinality and a category string. The category (f:d, d:f, f:f or d:d) decides what the
 * parent object is: a Facts, a Dimension or a DimensionInfo whose parent is a CubeModel. load()
 * uses it to resolve each parsed attribute reference against that parent's attributes, and
 * isJoinRelationshipValid() checks membership the same way. The output methods (writeXMLString,
 * dump, populateTreeNode, generateMap) all walk mAttributeJoinCol in its stored order. verify()
 * runs structural checks, then database catalog queries over a JDBC connection, then recurses into
 * each AttributeJoin. mCategory must be set before load or verify runs, since both call equals on
 * it.
 */
package com.ibm.cubeservices.metadata.api;

import com.ibm.jndisp.util.TextArrayRef;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Extends MetaObjectBase, which supplies the name, schema, parent link, meta root, message
 * logging, XML character conversion, connection lookup and verify status used throughout this
 * class.
 */
public class Join extends MetaObjectBase
{
	/**
	 * Holds the child AttributeJoin objects in insertion order. Order matters in several places:
	 * generateMap numbers placeholders by position, verify takes the first entry's tables as the
	 * reference, and equals compares the two collections position by position.
	 */
	private UniqueVector mAttributeJoinCol;
	private String mJoinType;	// INNER, LEFTOUTER, RIGHTOUTER, or OUTER
	private String mCardinality; // CARDINALITY_11, CARDINALITY_1N, CARDINALITY_N1, CARDINALITY_NN
	private String mCategory; // FACT_TO_DIM, DIM_TO_FACT, DIM_TO_DIM, FACT_TO_FACT
	/**
	 * Join type strings as stored in mJoinType and written to the type attribute. verify's strict
	 * cardinality step runs only when mJoinType equals INNER_TYPE.
	 */
	public static final String INNER_TYPE = "inner";
	public static final String OUTER_TYPE = "full outer";
	public static final String LEFTOUTER_TYPE = "left outer";
	public static final String RIGHTOUTER_TYPE = "right outer";
	
	/**
	 * Cardinality strings. equalsByContents treats 1:n and n:1 as mirror images rather than a
	 * mismatch, and verify needs 1:1 for a join within a single table.
	 */
	public static final String CARDINALITY_11 = "1:1";
	public static final String CARDINALITY_1N = "1:n";
	public static final String CARDINALITY_N1 = "n:1";
	public static final String CARDINALITY_NN = "n:m";
	
	/**
	 * Category strings compared by load, isJoinRelationshipValid and privateDimToPublicDim to
	 * decide which object owns the left and right attributes.
	 */
	public static final String FACT_TO_DIM = "f:d";
	public static final String DIM_TO_FACT = "d:f";
	public static final String FACT_TO_FACT = "f:f";
	public static final String DIM_TO_DIM = "d:d";	
	
	/**
	 * Both constructors call initialize(), so mAttributeJoinCol is never null once an instance
	 * exists.
	 */
	public Join(String schemaName, String joinName)
	{
		super(schemaName, joinName);
		initialize();
	}
	
	/**
	 * Package-private constructor that hands the construct string to the base class. The attribute
	 * joins themselves are added later by load().
	 */
	Join(String constructXML)
	{
		super(constructXML);
		initialize();
	}
	
	/**
	 * Creates an empty collection with initial capacity 2 and growth step 2. Calling this again
	 * discards every attribute join already held.
	 */
	void initialize()
	{
		mAttributeJoinCol = new UniqueVector(2, 2);
	}
	
	/**
	 * Returns whatever UniqueVector.getObject2 finds for the given key, cast to AttributeJoin, so
	 * callers get the stored instance rather than the key they passed in.
	 */
	public AttributeJoin getAttributeJoin(AttributeJoin joinKey)
	{
		return (AttributeJoin) mAttributeJoinCol.getObject2(joinKey);
	}

	/**
	 * Despite its name, this appends through add exactly as addAttributeJoin does; it does not
	 * replace an existing entry.
	 */
	public void setAttributeJoin(AttributeJoin value)
	{
		mAttributeJoinCol.add(value);
	}
	
	public void addAttributeJoin(AttributeJoin value)
	{
		mAttributeJoinCol.add(value);
	}
	
	public void removeAttributeJoin(AttributeJoin value)
	{
		mAttributeJoinCol.remove(value);
	}
	
	/**
	 * Returns the live collection, not a copy, so changes made by the caller directly alter this
	 * join.
	 */
	public UniqueVector getAttributeJoinCol()
	{
		return mAttributeJoinCol;
	}
	
	public void removeAttributeJoinCol()
	{
		mAttributeJoinCol.removeAllElements();
	}
	
	public String getJoinType()
	{
		return mJoinType;
	}

	public void setJoinType(String value)
	{
		mJoinType = value;
	}

	public String getCardinality()
	{
		return mCardinality;
	}

	public void setCardinality(String value)
	{
		mCardinality = value;
	}

	public String getCategory()
	{
		return mCategory;
	}

	public void setCategory(String value)
	{
		mCategory = value;
	}
	
	/**
	 * Reads the value of the "category" field from inString via findFieldValue, starting at
	 * position 0. The string is stored as found; load and verify later compare it against the
	 * category constants.
	 */
	public void findAndSetCategory(String inString)
	{
		mCategory = findFieldValue(inString, "category", 0);
	}
	
	/**
	 * Same pattern as findAndSetCategory, reading the "cardinality" field.
	 */
	public void findAndSetCardinality(String inString)
	{
		mCardinality = findFieldValue(inString, "cardinality", 0);
	}	
	
	/**
	 * Same pattern, reading the "type" field into mJoinType.
	 */
	public void findAndSetJoinType(String inString)
	{
		mJoinType = findFieldValue(inString, "type", 0);
	}

	/**
	 * Scans the construct for each "attributeJoin " opening (the trailing space keeps it from
	 * matching the closing "/attributeJoin"). For each match it reads the operator and the left
	 * and right references, resolves both against the parent chosen by mCategory, and appends a
	 * new AttributeJoin. Any missing piece logs an error and throws, and attribute joins added
	 * before the failure stay in the collection.
	 */
	void load (String construct, MetadataMessage messages)
		throws MetadataException
	{
		// index is where the next search starts; index1 marks the current opening tag and index2
		// its closing tag.
		int index1 = 0, index2 = 0;
		int index = 0;
		
		// Parse the construct
		while((index1 = construct.indexOf("attributeJoin ", index)) != -1)
		{	// Construct 'attributeJoin' is found
			// Find the closing tag
			index2 = construct.indexOf("/attributeJoin", index1 + ("attributeJoin".length()));
			// Without a closing tag the element cannot be bounded, so the whole load stops here.
			if(index2 == -1)
			{
				Object[] args = { "attributeJoin" };
				String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_XML_CLOSING_TAG_NOT_FOUND", args);
				logMessage(formattedMsg, 2, messages);	
				throw new MetadataException.ClosingTagNotFound(args);
			}
			
			// Cuts from the opening tag up to, but not including, the closing tag, so the searches
			// below stay within this one attribute join.
			String attrJoinString = construct.substring(index1, index2);
			
			// Find the join operator
			int indexOperator = attrJoinString.indexOf("operator", 0);
			// The operator value is the text between the first two double quotes after "=". For
			// example, operator="=" puts indexBeginQuote on the opening quote and indexEndQuote on
			// the closing one, giving "=", which then passes through convertFromXMLChars.
			int indexEqual = attrJoinString.indexOf('=', indexOperator + 1);
			int indexBeginQuote = attrJoinString.indexOf('"', indexEqual + 1);
			int indexEndQuote = attrJoinString.indexOf('"', indexBeginQuote + 1);
			String operator = attrJoinString.substring(indexBeginQuote  + 1, indexEndQuote);
			operator = convertFromXMLChars(operator);
			
			// Get the left construct of join operator
			// Find construct 'leftAttributeRef'
			indexBeginQuote = attrJoinString.indexOf("leftAttributeRef", indexEndQuote + 1);
			if(indexBeginQuote == -1)
			{
				Object[] args = { "leftAttributeRef" };
				String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_XML_CONSTRUCT_NOT_FOUND", args);;
				logMessage(formattedMsg, 2, messages);	
				throw new MetadataException.XMLConstructNotFound(args);		
			}
			
			// Find the closing tag of construct 'leftAttributeRef'
			indexEndQuote = attrJoinString.indexOf("/>", indexBeginQuote);
			if(indexEndQuote == -1)
			{
				Object[] args = { "leftAttributeRef" };
				String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_XML_CLOSING_TAG_NOT_FOUND", args);
				logMessage(formattedMsg, 2, messages);
				throw new MetadataException.ClosingTagNotFound(args);
			}
			
			// Adding 2 keeps the "/>" in the substring, so the Attribute constructor receives the
			// complete element.
			String leftAttrString = attrJoinString.substring(indexBeginQuote, indexEndQuote + 2);
			// The Attribute built from the reference acts only as a lookup key. The branches below
			// replace it with the matching attribute owned by the parent, so the join points at
			// the live object. If mCategory matches none of the four constants, the parsed
			// Attribute is kept as is.
			Attribute leftAttribute = new Attribute(leftAttrString);
			// For d:d the parent is a Dimension, and the left side must be one of its attributes.
			if(mCategory.equals(Join.DIM_TO_DIM))	// d:d
			{
				Dimension dimension = (Dimension) getParent();
				Attribute attribute = dimension.getAttribute(leftAttribute);
				if(attribute == null)
				{
					Object[] args = { leftAttribute.getObjectLabel(), leftAttribute };
					String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND", args);
					logMessage(formattedMsg, 2, messages);
					throw new MetadataException.ObjectNotFound(args);						
				}
				leftAttribute = attribute;
			}
			else if(mCategory.equals(Join.FACT_TO_FACT))	// f:f
			{
				// For f:f the parent is a Facts object that owns both sides.
				Facts facts = (Facts) getParent();
				Attribute attribute = facts.getAttribute(leftAttribute);
				if(attribute == null)
				{
					Object[] args = { leftAttribute.getObjectLabel(), leftAttribute };
					String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND", args);
					logMessage(formattedMsg, 2, messages);
					throw new MetadataException.ObjectNotFound(args);					
				}
				leftAttribute = attribute;
			}
			else if(mCategory.equals(Join.DIM_TO_FACT))	// d:f
			{
				// For d:f the parent is a DimensionInfo. The left side comes from its Dimension,
				// which must be set, or an ObjectNotFound is raised.
				DimensionInfo dimensionInfo = (DimensionInfo) getParent();
				Dimension dimension = dimensionInfo.getDimension();
				if(dimension == null)
				{
					Object[] args = { "Dimension", dimensionInfo };
					String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND", args);
					logMessage(formattedMsg, 2, messages);
					throw new MetadataException.ObjectNotFound(args);
				}
				
				Attribute attribute = dimension.getAttribute(leftAttribute);
				if(attribute == null)
				{
					Object[] args = { leftAttribute.getObjectLabel(), leftAttribute };
					String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND", args);
					logMessage(formattedMsg, 2, messages);
					throw new MetadataException.ObjectNotFound(args);						
				}
				leftAttribute = attribute;
			}
			else if(mCategory.equals(Join.FACT_TO_DIM))	// f:d
			{
				// For f:d the left side comes from the model's Facts, reached through the
				// DimensionInfo's parent CubeModel.
				DimensionInfo dimensionInfo = (DimensionInfo) getParent();
				CubeModel model = (CubeModel) dimensionInfo.getParent();
				Facts facts = model.getFacts();
				Attribute attribute = facts.getAttribute(leftAttribute);
				if(attribute == null)
				{
					Object[] args = { leftAttribute.getObjectLabel(), leftAttribute };
					String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND", args);
					logMessage(formattedMsg, 2, messages);
					throw new MetadataException.ObjectNotFound(args);							
				}
				leftAttribute = attribute;
			}

			// Get the right construct of join operator
			// Find construct 'rightAttributeRef'
			indexBeginQuote = attrJoinString.indexOf("rightAttributeRef", indexEndQuote + 2);
			if(indexBeginQuote == -1)
			{
				Object[] args = { "rightAttributeRef" };
				String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_XML_CONSTRUCT_NOT_FOUND", args);
				logMessage(formattedMsg, 2, messages);
				throw new MetadataException.XMLConstructNotFound(args);		
			}
			
			// Find the closing tag of construct 'rightAttributeRef'
			indexEndQuote = attrJoinString.indexOf("/>", indexBeginQuote);
			if(indexEndQuote == -1)
			{
				Object[] args = { "rightAttributeRef" };
				String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_XML_CLOSING_TAG_NOT_FOUND", args);;
				logMessage(formattedMsg, 2, messages);
				throw new MetadataException.ClosingTagNotFound(args);
			}

			String rightAttrString = attrJoinString.substring(indexBeginQuote, indexEndQuote + 2);
			Attribute rightAttribute = new Attribute(rightAttrString);
			// Mirrors the left-side lookup. For the two cross categories the sources swap: f:d
			// takes its right side from the dimension, and d:f takes it from the model's facts.
			if(mCategory.equals(Join.DIM_TO_DIM))	// d:d
			{
				Dimension dimension = (Dimension) getParent();
				Attribute attribute = dimension.getAttribute(rightAttribute);
				if(attribute == null)
				{
					Object[] args = { rightAttribute.getObjectLabel(), rightAttribute };
					String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND", args);
					logMessage(formattedMsg, 2, messages);
					throw new MetadataException.ObjectNotFound(args);						
				}
				rightAttribute = attribute;
			}
			else if(mCategory.equals(Join.FACT_TO_FACT))	// f:f
			{
				Facts facts = (Facts) getParent();
				Attribute attribute = facts.getAttribute(rightAttribute);
				if(attribute == null)
				{
					Object[] args = { rightAttribute.getObjectLabel(), rightAttribute };
					String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND", args);
					logMessage(formattedMsg, 2, messages);
					throw new MetadataException.ObjectNotFound(args);						
				}
				rightAttribute = attribute;
			}
			else if(mCategory.equals(Join.FACT_TO_DIM))	// f:d
			{
				DimensionInfo dimensionInfo = (DimensionInfo) getParent();
				Dimension dimension = dimensionInfo.getDimension();
				if(dimension == null)
				{
					Object[] args = { "Dimension", dimensionInfo };
					String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND", args);
					logMessage(formattedMsg, 2, messages);
					throw new MetadataException.ObjectNotFound(args);
				}
				
				Attribute attribute = dimension.getAttribute(rightAttribute);
				if(attribute == null)
				{
					Object[] args = { rightAttribute.getObjectLabel(), rightAttribute };
					String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND", args);
					logMessage(formattedMsg, 2, messages);
					throw new MetadataException.ObjectNotFound(args);						
				}
				rightAttribute = attribute;
			}
			else if(mCategory.equals(Join.DIM_TO_FACT))	// d:f
			{
				DimensionInfo dimensionInfo = (DimensionInfo) getParent();
				CubeModel model = (CubeModel) dimensionInfo.getParent();
				Facts facts = model.getFacts();
				Attribute attribute = facts.getAttribute(rightAttribute);
				if(attribute == null)
				{
					Object[] args = { rightAttribute.getObjectLabel(), rightAttribute };
					String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND", args);
					logMessage(formattedMsg, 2, messages);
					throw new MetadataException.ObjectNotFound(args);							
				}
				rightAttribute = attribute;
			}

			// Set attribute join
			AttributeJoin attributeJoin = new AttributeJoin(leftAttribute, rightAttribute, operator);
			attributeJoin.setParent(this);
			attributeJoin.setMetaRoot(getMetaRoot());
			mAttributeJoinCol.add(attributeJoin);

			// Moves past the full closing tag. "attributeJoin" has 13 characters, so index2 + 13 +
			// 2 lands one character past the ">" that follows "/attributeJoin" at index2.
			index = index2 + ("attributeJoin".length()) + 2;
		}
	}
	
	/**
	 * Prints a separator line and a one-line summary to standard output, indented by indent
	 * spaces. When bChildren is true, each AttributeJoin dumps itself two spaces deeper.
	 */
	void dump(int indent, boolean bChildren)
	{
		int i = 0, size = 0;
		
		for(i = 0; i < indent; i++)
			System.out.print(" ");			
		System.out.println("-------------------------------------------------------------");		
		for(i = 0; i < indent; i++)
			System.out.print(" ");			
		System.out.println("Join object: " + toString() + " ## Type: " + mJoinType
			+ " ## Cardinality: " + mCardinality + " ## Catetory: " + mCategory);
		if(!bChildren)
			return;
		size = mAttributeJoinCol.size();
		for(i=0; i < size; i++)
		{
			MetaObjectBase base = (AttributeJoin) mAttributeJoinCol.get(i);
			base.dump(indent+2, true);
		}
	}
	
	/**
	 * Builds only the opening tag, ending in ">\r\n"; writeXMLString adds the children and the
	 * closing tag from getXMLOutputEnd. The reference form carries createTime and creator but no
	 * category, while the containment and clone forms carry category but no times. The comments
	 * attribute appears only when the comment is non-empty and not "NA".
	 */
	String getXMLOutput(String objectLabel, int option)
	{
		switch(option)
		{
		case XML_REFERENCE:
			if(!getComment().equals("NA") && getComment().length() != 0)
				return "<" + objectLabel + " name=\""
					+ convertToXMLChars(getName()) + "\"" + " schema=\""
					+ convertToXMLChars(getSchema()) + "\"" + " businessName=\""
					+ convertToXMLChars(getBusinessName()) + "\""  
					+ " createTime=\""
					+ getCreateTime() + "\"" + " creator=\"" + getCreator() + "\""
					+ " comments=\"" 
					+ convertToXMLChars(getComment()) + "\""
					+ " type=\"" + mJoinType + "\""
					+ " cardinality=\"" + mCardinality + "\">\r\n";
			else
			return "<" + objectLabel + " name=\""
				+ convertToXMLChars(getName()) + "\"" + " schema=\""
				+ convertToXMLChars(getSchema()) + "\"" + " businessName=\""
				+ convertToXMLChars(getBusinessName()) + "\""  
				+ " createTime=\""
				+ getCreateTime() + "\"" + " creator=\"" + getCreator() + "\""
				+ " type=\"" + mJoinType + "\""
				+ " cardinality=\"" + mCardinality + "\">\r\n";				
		// Containment and clone share one output form.
		case XML_CONTAINMENT:
		case XML_CLONE:
			if(!getComment().equals("NA") && getComment().length() != 0)
				return "<" + objectLabel + " name=\""
					+ convertToXMLChars(getName()) + "\"" + " schema=\""
					+ convertToXMLChars(getSchema()) + "\"" + " businessName=\""
					+ convertToXMLChars(getBusinessName()) + "\""
					+ " comments=\"" 
					+ convertToXMLChars(getComment()) + "\""
					+ " type=\"" + mJoinType + "\""
					+ " cardinality=\"" + mCardinality + "\""
					+ " category=\"" + mCategory + "\">\r\n";
			else
			return "<" + objectLabel + " name=\""
				+ convertToXMLChars(getName()) + "\"" + " schema=\""
				+ convertToXMLChars(getSchema()) + "\"" + " businessName=\""
				+ convertToXMLChars(getBusinessName()) + "\""
				+ " type=\"" + mJoinType + "\""
				+ " cardinality=\"" + mCardinality + "\""
				+ " category=\"" + mCategory + "\">\r\n";			
		}
		// Any other option gives an empty opening tag. writeXMLString still writes the children
		// and the closing tag in that case.
		return "";
	}	
	
	/**
	 * Accepts a FileWriter, an OutputStreamWriter or a TextArrayRef. Any other object writes none
	 * of this join's own tags, but it is still passed to each child. FileWriter is an
	 * OutputStreamWriter subclass, and both branches call write the same way. Any exception is
	 * printed and ends the rest of the output for this join.
	 */
	protected void writeXMLString(Object outputDev, int option)
	{
		int size = 0;
		
		try {
			if(outputDev instanceof java.io.FileWriter)
			{
				java.io.FileWriter fw = (java.io.FileWriter) outputDev;	
				fw.write(getXMLOutput("join", option));
			}
			else if(outputDev instanceof java.io.OutputStreamWriter)
			{
				java.io.OutputStreamWriter osw = (java.io.OutputStreamWriter) outputDev;	
				osw.write(getXMLOutput("join", option));
			}			
			else if(outputDev instanceof com.ibm.jndisp.util.TextArrayRef)
			{
				TextArrayRef ref = (TextArrayRef) outputDev;
				ref.appendText(getXMLOutput("join", option));
			}

			
			// Children are written between the opening and closing tags, so they appear nested
			// inside this join element.
			size = mAttributeJoinCol.size();
			for(int i = 0; i < size; i++)
			{
				AttributeJoin myAttrJoin = (AttributeJoin) mAttributeJoinCol.get(i);
				myAttrJoin.writeXMLString(outputDev);
			}

			if(outputDev instanceof java.io.FileWriter)
			{
				java.io.FileWriter fw = (java.io.FileWriter) outputDev;	
				fw.write(getXMLOutputEnd("join"));
			}			
			else if(outputDev instanceof java.io.OutputStreamWriter)
			{
				java.io.OutputStreamWriter osw = (java.io.OutputStreamWriter) outputDev;	
				osw.write(getXMLOutputEnd("join"));
			}
			else if(outputDev instanceof com.ibm.jndisp.util.TextArrayRef)
			{
				TextArrayRef ref = (TextArrayRef) outputDev;
				ref.appendText(getXMLOutputEnd("join"));
			}				
		} catch(Exception e) {
			System.out.println(e);
		}			

		return;	
	}	

	/**
	 * Runs only when the given dimension's parent prints as "MDX.Common" (the public dimension
	 * folder, per the existing comment). It rebinds the dimension-side attribute of each attribute
	 * join to the matching attribute found in dim via getAttribute2: the right side for f:d, the
	 * left side for any other category.
	 */
	protected void privateDimToPublicDim(Dimension dim)
	{
		if(!dim.getParent().toString().equals("MDX.Common")) // Parent is not the public Dimension virtual folder
			return;
		
		int size = mAttributeJoinCol.size();
		for(int i = 0; i < size; i++)
		{
			AttributeJoin myAttriJoin = (AttributeJoin) mAttributeJoinCol.get(i);
			Attribute myAttr = null;
			if(mCategory.equals("f:d"))
				myAttr = myAttriJoin.getRightJoinAttribute();
			else
				myAttr = myAttriJoin.getLeftJoinAttribute();
			
			Attribute myAttr2 = dim.getAttribute2(myAttr);
			// The method returns at the first attribute with no match, so attribute joins handled
			// before it keep their new bindings and later ones keep their old ones.
			if(myAttr2 == null) // This should not happen
			{
				message("The matching join attribute of the shared dimension object is not found.");
				return;
			}
			
			if(mCategory.equals("f:d"))
				myAttriJoin.setRightJoinAttribute(myAttr2);
			else
				myAttriJoin.setLeftJoinAttribute(myAttr2);	
		}
	}
	
	/**
	 * Adds one node for this join under node, with child nodes for type, cardinality and category.
	 * A "(JoinAttributes)" label node is added only when attribute joins exist, and each non-null
	 * AttributeJoin then adds its own nodes beneath it.
	 */
	void populateTreeNode(DefaultMutableTreeNode node)
	{
		DefaultMutableTreeNode myJoinNode = new DefaultMutableTreeNode(toString());
		node.add(myJoinNode);
		
		DefaultMutableTreeNode myJoinTypeNode = new DefaultMutableTreeNode("JoinType: " + mJoinType);
		myJoinNode.add(myJoinTypeNode);
		
		DefaultMutableTreeNode myCardinalityNode = new DefaultMutableTreeNode("Cardinality: " + mCardinality);
		myJoinNode.add(myCardinalityNode);
		
		DefaultMutableTreeNode myCategoryNode = new DefaultMutableTreeNode("Category: " + mCategory);
		myJoinNode.add(myCategoryNode);
		
		int size = mAttributeJoinCol.size();
		if(size > 0)
		{
			DefaultMutableTreeNode myJoinAttributeLabelNode = new DefaultMutableTreeNode("(JoinAttributes)");
			myJoinNode.add(myJoinAttributeLabelNode);
		
			for(int i = 0; i < size; i++)
			{
				AttributeJoin myAttributeJoin = (AttributeJoin) mAttributeJoinCol.get(i);
				if(myAttributeJoin != null)
					myAttributeJoin.populateTreeNode(myJoinAttributeLabelNode);
			}
		}
	}

	/**
	 * Fills map with a parameterised join condition under key. For example, with key "J" and two
	 * attribute joins, J.Expression.NumExpressions is "4", J.Expression is "{$$1} = {$$2} AND
	 * {$$3} = {$$4}", exprcolumn0 and exprtable0 describe the first pair's left side, suffix 1 its
	 * right side, and suffixes 2 and 3 the second pair. J.LeftTable and J.RightTable come from the
	 * first pair only.
	 */
	public void generateMap(String key, com.zalnenex.util.PropertyMap map)
	{
		String exprKey = key + "." + "Expression";
		
		int size = mAttributeJoinCol.size();
		map.put(exprKey + "." + "NumExpressions", String.valueOf(2*size));
		for(int i = 0; i < size; i++)
		{
			AttributeJoin myAttributeJoin = (AttributeJoin) mAttributeJoinCol.get(i);
			Attribute leftAttr = myAttributeJoin.getLeftJoinAttribute();
			Attribute rightAttr = myAttributeJoin.getRightJoinAttribute();
			
		    // Placeholders are numbered from 1 (2i+1 and 2i+2), while the exprcolumn and exprtable
		    // suffixes count from 0 (2i and 2i+1), so placeholder {$$n} matches suffix n-1.
		    String expression = "{$$" + (2*i+1) + "}" + " = " + "{$$" + (2*i+2) + "}";
		    if(i > 0)
		    {
		    	// Reads back the expression stored on the previous pass and appends " AND ", so
		    	// after the loop the map holds the full conjunction.
		    	String prevExpr = map.get(exprKey);
		    	expression = prevExpr + " AND " + expression;
		    }
		    map.put(exprKey, expression);
		    
		    // Only the first parameter column of the attribute's SQL expression is used. The
		    // assert is checked only when assertions are enabled.
		    Column column = (Column) (leftAttr.getSQLExpression()).getParameterCol().get(0);
		    assert column != null;
		    
		    String schemaName = column.getTableSchema();
		    String tableName = column.getTableName();
		    // Schema and table are each passed through checkAndSurroundWithQuotes and joined with
		    // ".", giving a qualified name such as schema.table.
		    String schemaAndTableName = checkAndSurroundWithQuotes(schemaName) + "." + checkAndSurroundWithQuotes(tableName);
		    String tableColumnName = column.getColumnName();
	    	map.put(exprKey + "." + "exprcolumn" + 2*i, checkAndSurroundWithQuotes(tableColumnName));
	    	map.put(exprKey + "." + "exprtable" + 2*i, schemaAndTableName);
	    	
	    	// Put Left table into key <namespace>.LeftTable.
	    	if(i == 0)
	    		map.put(key + "." + "LeftTable", schemaAndTableName);

	    	column = (Column) (rightAttr.getSQLExpression()).getParameterCol().get(0);
	    	assert column != null;
	    	schemaName = column.getTableSchema();
		    tableName = column.getTableName();
		    schemaAndTableName = checkAndSurroundWithQuotes(schemaName) + "." + checkAndSurroundWithQuotes(tableName);
		    
		    tableColumnName = ((Column) rightAttr.getSQLExpression().getParameterCol().get(0)).getColumnName();
	    	map.put(exprKey + "." + "exprcolumn" + (2*i+1), checkAndSurroundWithQuotes(tableColumnName));
	    	map.put(exprKey + "." + "exprtable" + (2*i+1), schemaAndTableName);	    	
	    	
			if(i == 0)
				// Put Right table into key <namespace>.RightTable.
				map.put(key + "." + "RightTable", schemaAndTableName);			
		}		
	}
	
	/**
	 * Collects the distinct table names from both sides of every attribute join, in the order
	 * first seen, using Vector.contains and therefore String equality. verify uses the count to
	 * tell a join within one table (1) from a join between two tables (2).
	 */
	protected Vector getTables()
	{
		Vector tables = new Vector();
		
		for(int i = 0; i < mAttributeJoinCol.size(); i++)
		{
			AttributeJoin attrJoin = (AttributeJoin) mAttributeJoinCol.get(i);
			
			Attribute leftAttr = attrJoin.getLeftJoinAttribute();
			Vector tablesFromAttr = leftAttr.getTables();
			for(int j = 0; j < tablesFromAttr.size(); j++)
			{
				String tableFromAttr = (String) tablesFromAttr.get(j);
				if(!tables.contains(tableFromAttr))
					tables.add(tableFromAttr);
			}
			
			Attribute rightAttr = attrJoin.getRightJoinAttribute();
			tablesFromAttr = rightAttr.getTables();
			for(int j = 0; j < tablesFromAttr.size(); j++)
			{
				String tableFromAttr = (String) tablesFromAttr.get(j);
				if(!tables.contains(tableFromAttr))
					tables.add(tableFromAttr);
			}	
		}
		
		return tables;
	}
	
	/**
	 * Check whether this object is valid
	 * 
	 * @param option	Integer representing the verification level. 1 means at object level,
	 * 		2 means more strict verification
	 * @param mdMessage	An object for storing warning, info or error messages generated within this
	 * 		object.
	 * @return	true if this object is a valid object and false otherwise
	 */
	// option can be used to control how detailed the checking is; passed on to sub-objects
	public boolean verify(int option, MetadataMessage mdMessage)
	{
		// isValid accumulates the results, so every check still runs after one fails and all
		// problems get recorded.
		boolean isValid = true;
		// invalidObj gathers the error codes for this join. In most checks the message is logged
		// only when addErrorInfo returns true. The table-consistency checks log unconditionally.
		MetaInvalidObject invalidObj = new MetaInvalidObject(this);
		String errorMessage = null;
		Object[] arguments = null;
		int errorID = 0;
		
		// Clear invalid objects generated for this object last time
		clearInvalidObjects();
		
		// 1- Verify join relationship validity
		if (!isJoinRelationshipValid())
		{
			// Fails when the category is empty or unknown, or when an attribute is not found in
			// the collection its category requires.
			errorID = 3905;
			arguments = new Object[1];
			arguments[0] = this;
			errorMessage = MetadataError.getErrorMessage(errorID, arguments);
			// Create a MetaInvalidObject that contains the information 
			if(invalidObj.addErrorInfo(errorID, errorMessage))
				logMessage(errorMessage, 2, mdMessage);
			isValid = false;
		}		
		
		// 2- Verify if attribute joins exist
		if(mAttributeJoinCol == null || mAttributeJoinCol.size() == 0)
		{
			// A join with no attribute joins is invalid.
			errorID = 3901;
			arguments = new Object[1];
			arguments[0] = this;
			errorMessage = MetadataError.getErrorMessage(errorID, arguments);
			// Create a MetaInvalidObject that contains the information 
			if(invalidObj.addErrorInfo(errorID, errorMessage))
				logMessage(errorMessage, 2, mdMessage);
			isValid = false;			
		}
		
		// 3- Verify the join feasibility among different Attribute Joins
		// Find out if all left and right join attributes come from one table each.
		String leftTable = new String("");
		String rightTable = new String("");
		if(mAttributeJoinCol != null && mAttributeJoinCol.size() > 0)
		{
			for(int i = 0; i < mAttributeJoinCol.size(); i++)
			{
				AttributeJoin attrJoin = (AttributeJoin) mAttributeJoinCol.get(i);
				Attribute leftAttr = attrJoin.getLeftJoinAttribute();
				Attribute rightAttr = attrJoin.getRightJoinAttribute();
				if(i == 0)
				{
					if(leftAttr.getTables().size() > 0) // Usually there will be one table
						leftTable = (String) leftAttr.getTables().get(0);
					if(rightAttr.getTables().size() > 0) // Usually there will be one table
						rightTable = (String) rightAttr.getTables().get(0);
				}
				else
				{
					String currLeftTable = (String) leftAttr.getTables().get(0);
					String currRightTable = (String) rightAttr.getTables().get(0);
					
					if(leftTable.equals(currLeftTable) == false)
					{
						errorID = 3902;
						arguments = new Object[1];
						arguments[0] = this;
						errorMessage = MetadataError.getErrorMessage(errorID, arguments);
						// Create a MetaInvalidObject that contains the information 
						invalidObj.addErrorInfo(errorID, errorMessage);
						logMessage(errorMessage, 2, mdMessage);
						isValid = false;							
					}
					
					if(rightTable.equals(currRightTable) == false)
					{
						errorID = 3903;
						arguments = new Object[1];
						arguments[0] = this;
						errorMessage = MetadataError.getErrorMessage(errorID, arguments);
						// Create a MetaInvalidObject that contains the information 
						invalidObj.addErrorInfo(errorID, errorMessage);
						logMessage(errorMessage, 2, mdMessage);
						isValid = false;							
					}					
				}				
			}
		}
		
		try
		{
			// 4- Verify the join validity at database level
			// First obtain a database connection ...
			// parent of this object could be a DimensionInfo, a Dimension or a Facts object.
			MetaObjectBase parent = getParent();
			// Walks up the parent chain until it reaches the CubeModel. A Dimension, Facts or
			// DimensionInfo parent each lead there.
			while(!(parent instanceof CubeModel))
				parent = parent.getParent();
			CubeModel cm = (CubeModel) parent;
			
			Statement stmt = null;
			String query = null;
			ResultSet resultSet = null;
			
			// A null connection throws DBConnectionNotExist, which the outer catch logs. Steps 4
			// and 5 are then skipped, but the child verification below still runs.
			Connection con = getConnection();
			if (con == null)
			{
				throw new MetadataException.DBConnectionNotExist();
			}
			
			// .. Then for the type of join column, invoke tool to check with DB
			for(int i=0; i < mAttributeJoinCol.size(); i++)
			{
				AttributeJoin attrJoin = (AttributeJoin) mAttributeJoinCol.get(i);		
				String operator = attrJoin.getJoinOperator();
				Attribute leftAttr = attrJoin.getLeftJoinAttribute();
				Attribute rightAttr = attrJoin.getRightJoinAttribute();
				// Step 4 runs only when both data types are known and differ. It sends the
				// comparison to the database as a probe query; the rows returned do not matter,
				// only whether the database accepts the statement.
				if(leftAttr.getDataType() != null && rightAttr.getDataType() != null)
				{
					// If the data types are not same, then there could be invalid joins
					if(!leftAttr.getDataType().equals(rightAttr.getDataType()))
					{
						try
						{
							// check each of invalid joins
							StringBuffer queryBuffer;
							
							// A product version containing "DSN" selects the SYSIBM catalog; any
							// other selects SYSCAT. For example, with operator "=" the query reads
							// "SELECT 1 FROM SYSCAT.SCHEMATA WHERE " followed by the left cast
							// form, "=", and the right cast form.
							if (con.getMetaData().getDatabaseProductVersion().indexOf("DSN") == -1) // For DB2 LUWs 
								queryBuffer = new StringBuffer("SELECT 1 FROM SYSCAT.SCHEMATA WHERE ");					
							else // For DB2 z/OS
								queryBuffer = new StringBuffer("SELECT 1 FROM SYSIBM.SYSSCHEMAAUTH WHERE ");
							
							queryBuffer.append(leftAttr.getCastTypeForm() + operator + rightAttr.getCastTypeForm());
							query = queryBuffer.toString();
							stmt = con.createStatement();
							resultSet = stmt.executeQuery(query);
							resultSet.close();
							stmt.close();
						}
						catch (SQLException e)
						{
							// query failed
							errorID = 3904;
							arguments = new Object[1];
							arguments[0] = this;
							errorMessage = MetadataError.getErrorMessage(errorID, arguments);
							// Create a MetaInvalidObject that contains the information 
							if(invalidObj.addErrorInfo(errorID, errorMessage))
								logMessage(errorMessage, 2, mdMessage);
							isValid = false;
						}	
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}			
			}
			
			// 5- Verify the join cardinality at database level
			// Bypass joins whose join type is not inner
			// Just issue warning messages if there are views involved
			if (option >= 2 && mJoinType.equals(Join.INNER_TYPE)) // Strict mode
			{
				// The table count is taken over both sides of every attribute join. Joins spanning
				// three or more tables get no cardinality check.
				if(getTables().size() == 1) // Reflexive join object
				{
					if(!mCardinality.equals(Join.CARDINALITY_11))
					{
						// A reflexive join object should have cardinality 1:1.
						errorID = 4004;
						arguments = new Object[1];
						arguments[0] = this;
						errorMessage = MetadataError.getErrorMessage(errorID, arguments);
						if(invalidObj.addErrorInfo(errorID, errorMessage))
							logMessage(errorMessage, 2, mdMessage);
						isValid = false;						
					}
				}
				else if(getTables().size() == 2)
				{
					// n:m needs no key lookup, so only 1:1, 1:n and n:1 reach the catalog queries.
					if(!mCardinality.equals(Join.CARDINALITY_NN))
					{
						try
						{
							// Check left table first
							boolean bIsLeftTableAlias = false;
							boolean bIsLeftTableView = false;
							
							// Only the first attribute join's left table is examined. It must be
							// in "schema.table" form, because the split result is indexed at 0 and
							// 1.
							Attribute leftAttr = ((AttributeJoin) mAttributeJoinCol.get(0)).getLeftJoinAttribute();
							leftTable = (String) leftAttr.getTables().get(0);
							String[] leftTableArray = leftTable.split("\\."); // leftTableArray[0] is schema name and leftTableArray[1] is table name
							String leftTableSchema = leftTableArray[0].trim();
							String leftTableName = leftTableArray[1].trim();
							stmt = con.createStatement();

							if(con.getMetaData().getDatabaseProductVersion().indexOf("DSN") == -1) // For DB2 LUW
								query = "SELECT TYPE FROM SYSCAT.TABLES WHERE TABSCHEMA = ?"
								+ " AND " + "TABNAME = ?";
							else // For DB2 z/OS
								query = "SELECT TYPE FROM SYSIBM.SYSTABLES WHERE CREATOR = ?"
								+ " AND " + "NAME = ?";

							// The bound schema and name select one catalog row. The TYPE value "V"
							// marks a view and "A" an alias; any other value leaves both flags
							// false.
							resultSet = executeCatalogQuery(con, query, new String[] { leftTableSchema, leftTableName });
							resultSet.next();
							String result = resultSet.getString(1);
							if(result.equals("V"))
							{	
								bIsLeftTableView = true;
							}
							else if(result.equals("A"))
							{
								bIsLeftTableAlias = true;
							}
							
							// Follow the alias chain down to its base table or view
							while(bIsLeftTableAlias)
							{
								if(con.getMetaData().getDatabaseProductVersion().indexOf("DSN") == -1) // For DB2 LUW
									query = "SELECT BASE_TABNAME, RTRIM(BASE_TABSCHEMA), TYPE FROM SYSCAT.TABLES WHERE TABSCHEMA = ?"
										+ " " + "AND TABNAME = ?";
								else
									query = "SELECT TBNAME, RTRIM(TBCREATOR), TYPE FROM SYSIBM.SYSTABLES WHERE CREATOR = ?"
									+ " " + "AND NAME = ?";
								resultSet = executeCatalogQuery(con, query, new String[] { leftTableSchema, leftTableName });
								resultSet.next();
								if(resultSet.getString(3).equals("V"))
								{
									bIsLeftTableView = true;
									bIsLeftTableAlias = false;
								}
								else if(resultSet.getString(3).equals("T"))
								{
									bIsLeftTableView = false;
									bIsLeftTableAlias = false;
								}
								else
								{
									leftTableName = resultSet.getString(1).trim();
									leftTableSchema = resultSet.getString(2).trim();
								}
							}
							
							// Check right table
							boolean bIsRightTableAlias = false;
							boolean bIsRightTableView = false;
							
							// The right side is resolved the same way, starting from the first
							// attribute join's right table.
							Attribute rightAttr = ((AttributeJoin) mAttributeJoinCol.get(0)).getRightJoinAttribute();
							rightTable = (String) rightAttr.getTables().get(0);
							String[] rightTableArray = rightTable.split("\\."); // rightTableArray[0] is schema name and rightTableArray[1] is table name
							String rightTableSchema = rightTableArray[0].trim();
							String rightTableName = rightTableArray[1].trim();
							stmt = con.createStatement();
							
							if(con.getMetaData().getDatabaseProductVersion().indexOf("DSN") == -1) // For DB2 LUW
								query = "SELECT TYPE FROM SYSCAT.TABLES WHERE TABSCHEMA = ?"
								+ " AND " + "TABNAME = ?";
							else // For DB2 z/OS
								query = "SELECT TYPE FROM SYSIBM.SYSTABLES WHERE CREATOR = ?"
								+ " AND " + "NAME = ?";
							
							resultSet = executeCatalogQuery(con, query, new String[] { rightTableSchema, rightTableName });
							resultSet.next();
							result = resultSet.getString(1);
							if(result.equals("V"))
							{
								bIsRightTableView = true;
							}
							else if(result.equals("A"))
							{
								bIsRightTableAlias = true;
							}
							
							// Follow the alias chain down to its base table or view
							while(bIsRightTableAlias)
							{
								if(con.getMetaData().getDatabaseProductVersion().indexOf("DSN") == -1) // For DB2 LUW
									query = "SELECT BASE_TABNAME, RTRIM(BASE_TABSCHEMA), TYPE FROM SYSCAT.TABLES WHERE TABSCHEMA = ?"
										+ " " + "AND TABNAME = ?";
								else
									query = "SELECT TBNAME, RTRIM(TBCREATOR), TYPE FROM SYSIBM.SYSTABLES WHERE CREATOR = ?"
									+ " " + "AND NAME = ?";
								
								resultSet = executeCatalogQuery(con, query, new String[] { rightTableSchema, rightTableName });
								resultSet.next();
								if(resultSet.getString(3).equals("V"))
								{	
									bIsRightTableView = true;
									bIsRightTableAlias = false;
								}
								else if(resultSet.getString(3).equals("T"))
								{
									bIsRightTableView = false;
									bIsRightTableAlias = false;
								}
								else
								{
									rightTableName = resultSet.getString(1).trim();
									rightTableSchema = resultSet.getString(2).trim();
								}								
							}
							
							// Key checks run only when neither side resolves to a view; otherwise
							// a level-1 warning is logged and no error is recorded.
							if(!bIsLeftTableView && !bIsRightTableView) // no view involved
							{
								// Generate a set of SQL queries for join relationship
								if(mCardinality.equals(Join.CARDINALITY_1N))
								{
									// For 1:n, each attribute join's pair is split on "=" into
									// left and right column names. A count of zero referential
									// constraints for a pair records error 4003. A 1:1 join
									// between two tables gets no key query here.
									for(int i = 0; i < mAttributeJoinCol.size(); i++)
									{
										AttributeJoin attrJoin = (AttributeJoin) mAttributeJoinCol.get(i);
										String joinPair = attrJoin.getJoinPair();
										String[] joinPairArray = joinPair.split("=");
										String leftColName = joinPairArray[0].trim();
										String rightColName = joinPairArray[1].trim();
										if(con.getMetaData().getDatabaseProductVersion().indexOf("DSN") == -1)
											query = "SELECT COUNT(*) FROM SYSCAT.KEYCOLUSE AS FK, SYSCAT.KEYCOLUSE AS PK, SYSCAT.REFERENCES AS R WHERE FK.TABSCHEMA = ?"
												+ " " + "  AND FK.TABNAME = ? "
												+ "  AND FK.COLNAME = ? "
												+ "  AND PK.TABSCHEMA = ? "
												+ "  AND PK.TABNAME = ? "
												+ "  AND PK.COLNAME = ? "
												+ "  AND R.CONSTNAME = FK.CONSTNAME AND R.REFKEYNAME = PK.CONSTNAME";
										else
											query = "SELECT COUNT(*) FROM SYSIBM.SYSFOREIGNKEYS AS FK, SYSIBM.SYSKEYCOLUSE AS PK, SYSIBM.SYSRELS AS R WHERE FK.CREATOR = ?"
											+ " " + "  AND FK.TBNAME = ? "
											+ "  AND FK.COLNAME = ? "
											+ "  AND PK.TBCREATOR = ? "
											+ "  AND PK.TBNAME = ? "
											+ "  AND PK.COLNAME = ? "
											+ "  AND R.RELNAME = FK.RELNAME AND R.REFTBNAME = PK.TBNAME AND R.REFTBCREATOR = PK.TBCREATOR";
										
										// For 1:n the right side is bound to the FK placeholders
										// and the left side to the PK ones, so the right column
										// must reference the left.
										resultSet = executeCatalogQuery(con, query, new String[] { rightTableSchema, rightTableName, rightColName,
											leftTableSchema, leftTableName, leftColName });
										if(resultSet.next())
										{
											if(resultSet.getInt(1) == 0)
											{
												errorID = 4003;
												arguments = new Object[1];
												arguments[0] = this;
												errorMessage = MetadataError.getErrorMessage(errorID, arguments);	
												if(invalidObj.addErrorInfo(errorID, errorMessage))
													logMessage(errorMessage, 2, mdMessage);
												isValid = false;												
											}
										}
									}
								}
								else if(mCardinality.equals(Join.CARDINALITY_N1))
								{
									for(int i = 0; i < mAttributeJoinCol.size(); i++)
									{
										AttributeJoin attrJoin = (AttributeJoin) mAttributeJoinCol.get(i);
										String joinPair = attrJoin.getJoinPair();
										String[] joinPairArray = joinPair.split("=");
										String leftColName = joinPairArray[0].trim();
										String rightColName = joinPairArray[1].trim();
										if(con.getMetaData().getDatabaseProductVersion().indexOf("DSN") == -1)
											query = "SELECT COUNT(*) FROM SYSCAT.KEYCOLUSE AS FK, SYSCAT.KEYCOLUSE AS PK, SYSCAT.REFERENCES AS R WHERE FK.TABSCHEMA = ?"
												+ " " + "  AND FK.TABNAME = ? "
												+ "  AND FK.COLNAME = ? "
												+ "  AND PK.TABSCHEMA = ? "
												+ "  AND PK.TABNAME = ? "
												+ "  AND PK.COLNAME = ? "
												+ "  AND R.CONSTNAME = FK.CONSTNAME AND R.REFKEYNAME = PK.CONSTNAME";
										else
											query = "SELECT COUNT(*) FROM SYSIBM.SYSFOREIGNKEYS AS FK, SYSIBM.SYSKEYCOLUSE AS PK, SYSIBM.SYSRELS AS R WHERE FK.CREATOR = ?"
											+ " " + "  AND FK.TBNAME = ? "
											+ "  AND FK.COLNAME = ? "
											+ "  AND PK.TBCREATOR = ? "
											+ "  AND PK.TBNAME = ? "
											+ "  AND PK.COLNAME = ? "
											+ "  AND R.RELNAME = FK.RELNAME AND R.REFTBNAME = PK.TBNAME AND R.REFTBCREATOR = PK.TBCREATOR";
										
										// For n:1 the binding is reversed: the left column must be
										// the foreign key referencing the right column.
										resultSet = executeCatalogQuery(con, query, new String[] { leftTableSchema, leftTableName, leftColName,
											rightTableSchema, rightTableName, rightColName });
										if(resultSet.next())
										{
											if(resultSet.getInt(1) == 0)
											{
												errorID = 4003;
												arguments = new Object[1];
												arguments[0] = this;
												errorMessage = MetadataError.getErrorMessage(errorID, arguments);
												if(invalidObj.addErrorInfo(errorID, errorMessage))
													logMessage(errorMessage, 2, mdMessage);
												isValid = false;												
											}
										}
									}
								}								
							}
							else
							{
								String warnMessage = MetadataMessageID.getMessage("MD_WARN_VALIDATION_DB_VIEWS_INVOLVED");
								logMessage(warnMessage, 1, mdMessage);
							}
								
							// Closes the last result set and statement used in this step.
							resultSet.close();
							stmt.close();
						}
						catch (MetadataException.InvalidAttributeJoin e)
						{
							// Create a MetaInvalidObject that contains the information 
							errorID = 4003;
							arguments = new Object[1];
							arguments[0] = this;
							errorMessage = MetadataError.getErrorMessage(errorID, arguments);
							if(invalidObj.addErrorInfo(errorID, errorMessage))
								logMessage(errorMessage, 2, mdMessage);
							isValid = false;							
						}
						catch (MetadataException.ColumnNotExist e)
						{
							// Create a MetaInvalidObject that contains the information 
							errorID = 5000;
							arguments = new Object[1];
							arguments[0] = this;
							errorMessage = MetadataError.getErrorMessage(errorID, arguments);
							if(invalidObj.addErrorInfo(errorID, errorMessage))
								logMessage(errorMessage, 2, mdMessage);
							isValid = false;							
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}					
					}						
				}
			}			
		} catch (MetadataException e) {
		    // get DB connection error
			String errorMessage1 = e.toString();
			logMessage(errorMessage1, 2, mdMessage);
		}
		
		// Before return verification result, set the invalid objects list and status flag
		if (! isValid)
		{
			// Only this join's own failures add invalidObj. A failing child contributes its own
			// invalid objects in the loop below.
			addInvalidObject(invalidObj);
		}	
		
		// Finally, verify the validity of all its children objects
		for(int i = 0; i < mAttributeJoinCol.size(); i++)
		{
			AttributeJoin attrJoin = (AttributeJoin) mAttributeJoinCol.get(i);
			if (attrJoin.verify(option, mdMessage) == false)
			{
				// append invalid objects generated by this child
				addInvalidObjects(attrJoin.getInvalidObjects());
				isValid = false;
			}			
		}
		
		if (isValid)
		{
			setVerifyStatus(MetaObjectBase.VALID);
		}
		else
		{
			setVerifyStatus(MetaObjectBase.INVALID);	
		}

		return isValid;			
	}
	
	/**
	 * Takes a MetaObjectBase, so it overloads rather than overrides Object.equals(Object). It
	 * compares toString, type, cardinality and category, then the attribute joins position by
	 * position, so the same pairs in a different order count as unequal.
	 */
	public boolean equals(MetaObjectBase join)
	{
		if(!(join instanceof Join))
			return false;
		
		Join myJoin = (Join) join;
		
		if(!this.toString().equals(myJoin.toString()))
			return false;
		
		if(!mJoinType.equals(myJoin.getJoinType()))
			return false;
		
		if(!mCardinality.equals(myJoin.getCardinality()))
			return false;
		
		if(!mCategory.equals(myJoin.getCategory()))
			return false;
		
		int size1 = this.getAttributeJoinCol().size();
		int size2 = myJoin.getAttributeJoinCol().size();
		if(size1 != size2)
			return false;
		
		for(int i = 0; i < size1; i++)
		{			
			AttributeJoin obj1 = (AttributeJoin) this.getAttributeJoinCol().get(i);
			AttributeJoin obj2 = (AttributeJoin) myJoin.getAttributeJoinCol().get(i);
			if(!obj1.equals(obj2))
				return false;
		}
		
		return true;
	}	
	
	/**
	 * Unlike equals, this ignores the join's name. It requires equal type and category and equal
	 * counts, accepts equal or mirrored (1:n vs n:1) cardinality, and passes bSwitch to each
	 * AttributeJoin.equalsByContents.
	 */
	public boolean equalsByContents(Join join)
	{
		// Set when the two cardinalities are mirror images (1:n vs n:1).
		boolean bSwitch = false;
		
		if(!mJoinType.equals(join.getJoinType()))
			return false;
		
		if(!mCategory.equals(join.getCategory()))
			return false;
		
		if(!mCardinality.equals(join.getCardinality()))
		{	
			// Check if this is a special case
			if((this.getCardinality().equals("1:n") && join.getCardinality().equals("n:1")))
			{
				bSwitch = true;
			}
			else if((this.getCardinality().equals("n:1") && join.getCardinality().equals("1:n")))
			{
				bSwitch = true;
			}
			else
				return false;
		}
		
		int size1 = this.getAttributeJoinCol().size();
		int size2 = join.getAttributeJoinCol().size();
		
		if(size1 != size2)
			return false;
		
		for(int i = 0; i < size1; i++)
		{			
			AttributeJoin obj1 = (AttributeJoin) this.getAttributeJoinCol().get(i);
			AttributeJoin obj2 = (AttributeJoin) join.getAttributeJoinCol().get(i);
			
			if(!obj1.equalsByContents(obj2, bSwitch))
				return false;
		}
		
		return true;
	}	
	
	// Run a catalog query whose placeholders are bound to the given values in order.
	private static ResultSet executeCatalogQuery(Connection con, String query, String[] values)
		throws SQLException
	{
		// Values are bound to the placeholders in array order, starting at parameter 1. The
		// results are copied into a CachedRowSet so the rows stay readable after the
		// PreparedStatement is closed in the finally block.
		PreparedStatement pstmt = con.prepareStatement(query);
		try
		{
			for(int i = 0; i < values.length; i++)
				pstmt.setString(i + 1, values[i]);
			CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
			rows.populate(pstmt.executeQuery());
			return rows;
		}
		finally
		{
			pstmt.close();
		}
	}
	
	// Validate the join relationships among various attribute join objects.
	private boolean isJoinRelationshipValid()
	{
		boolean ok = true;
		
		if (mCategory == null || mCategory.length() == 0)
		{
			ok = false;
		}
		else
		{
			if (mCategory.equals(Join.FACT_TO_FACT)) // f:f join
			{
				Facts myFacts = (Facts) this.getParent();
				UniqueVector myFactsAttributeCol = myFacts.getAttributeCol();
				for (int i = 0; i < mAttributeJoinCol.size(); i++)
				{
					AttributeJoin myAttriJoin = (AttributeJoin) mAttributeJoinCol.get(i);
					Attribute myLeft = myAttriJoin.getLeftJoinAttribute();
					if (myFactsAttributeCol.getObject(myLeft) == null)
					{
						ok = false;
						break;
					}
					Attribute myRight = myAttriJoin.getRightJoinAttribute();
					if (myFactsAttributeCol.getObject(myRight) == null)
					{
						ok = false;
						break;
					}
				}
			}
			else if (mCategory.equals(Join.FACT_TO_DIM))
			{
				DimensionInfo myInfo = (DimensionInfo) this.getParent();
				CubeModel myModel = (CubeModel) myInfo.getParent();
				UniqueVector myFactsAttributeCol = myModel.getFacts().getAttributeCol();
				Dimension myDim = myInfo.getDimension();
				UniqueVector myDimAttributeCol = myDim.getAttributeCol();
				for (int i = 0; i < mAttributeJoinCol.size(); i++)
				{
					AttributeJoin myAttriJoin = (AttributeJoin) mAttributeJoinCol.get(i);
					Attribute myLeft = myAttriJoin.getLeftJoinAttribute();
					if (myFactsAttributeCol.getObject(myLeft) == null)
					{
						ok = false;
						break;
					}
					Attribute myRight = myAttriJoin.getRightJoinAttribute();
					if (myDimAttributeCol.getObject(myRight) == null)
					{
						ok = false;
						break;
					}
				}
			}
			else if (mCategory.equals(Join.DIM_TO_FACT))
			{
				DimensionInfo myInfo = (DimensionInfo) this.getParent();
				CubeModel myModel = (CubeModel) myInfo.getParent();
				UniqueVector myFactsAttributeCol = myModel.getFacts().getAttributeCol();
				Dimension myDim = myInfo.getDimension();
				UniqueVector myDimAttributeCol = myDim.getAttributeCol();
				for (int i = 0; i < mAttributeJoinCol.size(); i++)
				{
					AttributeJoin myAttriJoin = (AttributeJoin) mAttributeJoinCol.get(i);
					Attribute myLeft = myAttriJoin.getLeftJoinAttribute();
					if (myDimAttributeCol.getObject(myLeft) == null)
					{
						ok = false;
						break;
					}
					Attribute myRight = myAttriJoin.getRightJoinAttribute();
					if (myFactsAttributeCol.getObject(myRight) == null)
					{
						ok = false;
						break;
					}
				}
			}
			else if (mCategory.equals(Join.DIM_TO_DIM)) // d:d join
			{
				Dimension myDim = (Dimension) this.getParent();
				UniqueVector myDimAttributeCol = myDim.getAttributeCol();
				for (int i = 0; i < mAttributeJoinCol.size(); i++)
				{
					AttributeJoin myAttriJoin = (AttributeJoin) mAttributeJoinCol.get(i);
					Attribute myLeft= myAttriJoin.getLeftJoinAttribute();
					if (myDimAttributeCol.getObject(myLeft) == null)
					{
						ok = false;
						break;
					}
					Attribute myRight = myAttriJoin.getRightJoinAttribute();
					if (myDimAttributeCol.getObject(myRight) == null)
					{
						ok = false;
						break;
					}
				}
			}
			else
			{
				ok = false;
			}
		}
		return ok;
	}
}
