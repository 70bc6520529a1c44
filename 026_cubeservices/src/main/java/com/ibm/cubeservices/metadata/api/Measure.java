/*
 * Models one cube measure: its SQL expressions, its aggregations, an optional data type and a unit
 * string. It is built from XML fragments by load and then loadPostProcessing, and written back out
 * by writeXMLString. It can also be shown as a Swing tree or printed by dump. verify applies the
 * measure validation rules and calls getSetDataType, which builds a query from getCastTypeForm and
 * prepares it on the owning MDSchema's connection to read the result type. generateMap fills a
 * PropertyMap whose exprcolumnN and exprtableN keys are shared state between
 * generateMeasureMapNew, searchColumnInMeasureMap and mapColumnAndTable. The expression and
 * aggregation collections are exposed by reference, so callers change them in place.
 */
package com.ibm.cubeservices.metadata.api;

import com.zalnenex.util.PropertyMap;
import com.ibm.jndisp.util.TextArrayRef;

import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * initialize runs after either constructor, so every field is set before any other method can read
 * it.
 */
public class Measure extends MetaObjectBase
{
	/**
	 * Filled from a datatype element in load, by setDataType, or by getSetDataType from the
	 * database; stays null until one of these succeeds.
	 */
	private DataType mDataType;
	/**
	 * Ordered SQLExpression objects. In each template, a placeholder {$$n} refers to the n-th
	 * parameter (1-based) of that expression.
	 */
	private UniqueVector mSQLExpressionCol;
	/**
	 * Ordered Aggregation objects. Several methods only consult the element at index 0, so the
	 * order matters.
	 */
	private UniqueVector mAggregationCol;
	/**
	 * Defaults to "NA". verify requires it to be under 128 characters.
	 */
	private String mUnit;

	public Measure(String schema, String name) 
	{
		super(schema, name);
		initialize();
	}
	
	/**
	 * Package-private constructor with no schema; it resets the state in the same way.
	 */
	Measure(String name)
	{
		super(name);
		initialize();
	}
	
	/**
	 * Resets to no data type, fresh empty collections, object type code 5 and unit "NA". Calling
	 * it again discards all loaded expressions and aggregations.
	 */
	void initialize()
	{
		mDataType = null;
		mSQLExpressionCol = new UniqueVector(2,2);
		mAggregationCol = new UniqueVector(2,2);
		setObjectType(5);
		mUnit = "NA";
	}
	
	/**
	 * Derives the type lazily. If derivation throws a MetadataException, the result is null and
	 * the field stays null, so the next call tries again against the database.
	 */
	public DataType getDataType()
	{
		if (mDataType == null)
		{
			try
			{
				getSetDataType();
			} catch (MetadataException e) {
				mDataType = null;
			}
		}
		return mDataType;
	}
	
	public void setDataType(DataType value)
	{
		mDataType = value;
	}

	/**
	 * Builds the SQL text of the expressions, with every parameter placeholder
	 * replaced by the cast form of its parameter.
	 */
	String getCastTypeForm(boolean bNeedAggFuncName)
							throws MetadataException.DBConnectionNotExist,
							MetadataException.ColumnNotExist,
							MetadataException.UnsupportedDataType
	{
		// The templates are copied into this buffer, and placeholders are replaced inside it, so
		// offsets shift after each replacement.
		StringBuffer form = new StringBuffer ("");
		// With exactly one expression, each placeholder is searched across the whole buffer.
		// Nested measures can then be wrapped in their first aggregation when bNeedAggFuncName is
		// set.
		if (mSQLExpressionCol.size() == 1)
		{
			SQLExpression sqlExpr = (SQLExpression)mSQLExpressionCol.get(0);
			Vector params = sqlExpr.getParameterCol();
			form.append(sqlExpr.getTemplate());
			for (int i=0; i<params.size(); i++)
			{
				Object param = params.get(i);
				// Builds the placeholder for parameter position i+1. For i = 0 this is "{$$1}".
				String temp = new String("{$$" + (i+1) + "}");
				int location;
				
				// Searches from the start of the buffer each time. For a template "{$$1}+{$$1}"
				// whose parameter casts to X, this gives "X+{$$1}" and then "X+X".
				while ((location=form.indexOf(temp)) != -1)
				{
					if (param instanceof Attribute)
					{
				        form.replace(location, location+temp.length(), ((Attribute)param).getCastTypeForm() );
					}
					else if (param instanceof Column)
					{
					    form.replace(location, location+temp.length(), ((Column)param).getCastTypeForm() );
					}
					else // Measure
					{
						// A nested measure with aggregations, when names are requested, becomes
						// FUNC(inner form), with the inner form built without names. An example is
						// SUM(x) for a first aggregation SUM. Otherwise the flag is passed down
						// unchanged.
						Measure myMeasure = (Measure) param;
						String myCastTypeForm = "";

						if ( bNeedAggFuncName && myMeasure.getAggregationCol().size() != 0 ) {

							Aggregation myAgg = (Aggregation) myMeasure.getAggregationCol().get(0);
							myCastTypeForm = myAgg.getFunctionName()+"("+ myMeasure.getCastTypeForm(false) + ")";
						}
						else
						    myCastTypeForm = myMeasure.getCastTypeForm(bNeedAggFuncName);

						form.replace(location, location+temp.length(), myCastTypeForm );
					}
					if (form.indexOf(temp) == -1)
						break;
				}
			}
		}
		else
		{
			// With several expressions the templates are joined with ", " into one buffer, and
			// each placeholder index is searched only within the current template. Every
			// occurrence of a placeholder in that template is replaced by its parameter.
			for (int i=0; i<mSQLExpressionCol.size(); i++)
			{
				SQLExpression sqlExpr = (SQLExpression)mSQLExpressionCol.get(i);
				// Recorded before appending, so that the separator and this template lie after
				// start. Placeholders in templates already processed are then out of range of the
				// search.
				int start = form.length();
				if (i ==0)
					form.append(sqlExpr.getTemplate());
				else
					form.append(", " + sqlExpr.getTemplate());

				Vector params = sqlExpr.getParameterCol();
				for (int j=0; j<params.size(); j++)
				{
					Object param = params.get(j);
					String temp = new String("{$$" + (j+1) + "}");
					int location = form.indexOf(temp, start);
					while (location != -1)
					{
						if (param instanceof Attribute)
						{
				        form.replace(location, location+temp.length(), ((Attribute)param).getCastTypeForm() );
						}
						else if (param instanceof Column)
						{
						    form.replace(location, location+temp.length(), ((Column)param).getCastTypeForm() );
						}
						else // Measure
						{
						    // In the multi-expression branch, nested measures are always expanded
						    // without aggregation names, whatever bNeedAggFuncName is.
						    form.replace(location, location+temp.length(), ((Measure)param).getCastTypeForm(false) );
						}
						location = form.indexOf(temp, start);
					}
				}
			}
		}
		return form.toString();
	}

	/**
	 * Derives mDataType by building a SELECT over this measure's cast form and preparing it on the
	 * schema connection. The statement is not executed; the type, length, scale and nullability
	 * come from the result metadata for column 1.
	 */
	protected void getSetDataType() throws MetadataException
	{
		StringBuffer queryBuffer = new StringBuffer("");
		MetaObjectBase parent = this;
		
		//first check if the data source can be found
		while (!(parent instanceof MDSchema))
		{
			// Tested before getParent, so walking off the top of the tree without meeting an
			// MDSchema raises DBConnectionNotExist.
			if (parent == null)
				throw new MetadataException.DBConnectionNotExist();
			parent = parent.getParent();
		}
		Connection con = ((MDSchema)parent).getConnection();
		if (con == null)
			throw new MetadataException.DBConnectionNotExist();

		try 
		{
			// Without aggregations, the bare expression is selected, with nested measures wrapped
			// in their own aggregation names.
			if (mAggregationCol.size() == 0)
			{
				// The FROM table depends on whether the reported product version contains "DSN":
				// SYSIBM.SYSSCHEMAAUTH if it does, SYSCAT.SCHEMATA otherwise.
				if (con.getMetaData().getDatabaseProductVersion().indexOf("DSN") ==-1)
					queryBuffer.append("SELECT " + getCastTypeForm(true) + " FROM SYSCAT.SCHEMATA");
				else
					queryBuffer.append("SELECT " + getCastTypeForm(true) + " FROM SYSIBM.SYSSCHEMAAUTH");
			}
			else
			{
				// Each aggregation after the first wraps the previous query as a derived table.
				// With SUM then MAX the result is SELECT MAX(AGG1) AGG2 FROM (SELECT SUM(expr)
				// AGG1 FROM SYSCAT.SCHEMATA) AS SEL2.
				for (int i=0; i<mAggregationCol.size(); i++)
				{
					Aggregation agg = (Aggregation)mAggregationCol.get(i);
					String aggName = agg.getFunctionName();
					
					if (i == 0)
					{
						if (con.getMetaData().getDatabaseProductVersion().indexOf("DSN") ==-1)
							queryBuffer.append("SELECT " + aggName + "(" + getCastTypeForm(false) + ") AGG" + (i+1) + " FROM SYSCAT.SCHEMATA");
						else
							queryBuffer.append("SELECT " + aggName + "(" + getCastTypeForm(false) + ") AGG" + (i+1) + " FROM SYSIBM.SYSSCHEMAAUTH");
					}
					else
					{
						// The "(" is inserted first, so the SELECT prefix inserted next lands in
						// front of it, giving "SELECT ... FROM (" followed by the old query.
						queryBuffer.insert(0, "(");
						queryBuffer.append(")");
						queryBuffer.insert(0, "SELECT " + aggName + "(" + "AGG" + i + ") AGG" + (i+1) + " FROM ");
						
						queryBuffer.append(" AS SEL" + (i+1) + "");
					}
				}
			}

			String query = queryBuffer.toString();
			PreparedStatement prepStmt = con.prepareStatement(query);

			ResultSetMetaData rsMD = prepStmt.getMetaData();
			// An existing DataType object is updated in place rather than replaced, so holders of
			// the old reference see the new values.
			if (mDataType == null)
				mDataType = new DataType();
				
			String myColumnTypeName = rsMD.getColumnTypeName(1);
			mDataType.setName(myColumnTypeName);
			mDataType.setSchema("SYSIBM");
			// INTEGER, SMALLINT and DOUBLE get the fixed byte lengths 4, 2 and 8. Every other type
			// takes the length from the column precision.
			if (myColumnTypeName.equals("INTEGER"))	
				mDataType.setLength(4);
			else if (myColumnTypeName.equals("SMALLINT"))
				mDataType.setLength(2);
			else if (myColumnTypeName.equals("DOUBLE"))
				mDataType.setLength(8);
			else
				mDataType.setLength(rsMD.getPrecision(1));
			mDataType.setScale(rsMD.getScale(1));
			// Only columnNoNulls clears the indicator. Both nullable and unknown nullability set
			// it to true.
			if (rsMD.isNullable(1) == ResultSetMetaData.columnNoNulls)
				mDataType.setNullIndicator(false);
			else //columnNullable
				mDataType.setNullIndicator(true);
			prepStmt.close();
		} catch (SQLException e) {
			Object arguments[] = {"Measure", this};
			throw new MetadataException.InvalidExpression(arguments);
		} catch (Exception e) {
			throw new MetadataException.UnexpectedError(e);
		}
	}
	
	/**
	 * Returns the first expression whose template text matches exactly, or null if none does.
	 */
	public SQLExpression getSQLExpression(String template)
	{
		int size = mSQLExpressionCol.size();
		for (int i = 0; i < size; i++)
		{
			SQLExpression myExpression = (SQLExpression) mSQLExpressionCol.get(i);
			if (myExpression.getTemplate().equals(template)) 
			{
				return myExpression;
			}
		}
		return null;
	}
	
	public SQLExpression getSQLExpression2(SQLExpression value)
	{
		return (SQLExpression) mSQLExpressionCol.getObject2(value);
	}
	
	/**
	 * Same effect as addSQLExpression: it appends rather than replacing.
	 */
	public void setSQLExpression(SQLExpression expression)
	{
		mSQLExpressionCol.add(expression);
	}
	
	public void addSQLExpression(SQLExpression expression)
	{
		mSQLExpressionCol.add(expression);
	}

	public void removeSQLExpression(SQLExpression expression)
	{
		mSQLExpressionCol.remove(expression);
	}

	public UniqueVector getSQLExpressionCol()
	{
		return mSQLExpressionCol;
	}

	public void removeSQLExpressionCol()
	{
		mSQLExpressionCol.removeAllElements();
		return;
	}

	/**
	 * Returns the stored instance that equals the argument, or null, letting callers swap an equal
	 * copy for the held object.
	 */
	public Aggregation getAggregation(Aggregation aggregation)
	{
		int size = mAggregationCol.size();
		for (int i = 0; i < size; i++)
		{
			Aggregation myAgg = (Aggregation) mAggregationCol.get(i);
			if (myAgg.equals(aggregation)) 
			{
				return myAgg;
			}
		}
		return null;
	}
	
	/**
	 * Same effect as addAggregation: it appends rather than replacing.
	 */
	public void setAggregation(Aggregation myAgg)
	{
		mAggregationCol.add(myAgg);
	}

	public void addAggregation(Aggregation myAgg)
	{
		mAggregationCol.add(myAgg);
	}

	public void removeAggregation(Aggregation myAgg)
	{
		mAggregationCol.remove(myAgg);
	}

	public UniqueVector getAggregationCol()
	{
		return mAggregationCol;
	}

	public void removeAggregationCol()
	{
		mAggregationCol.removeAllElements();
	}
	
	public String getMeasureUnit()
	{
		return mUnit;
	}
	
	public void setMeasureUnit(String value)
	{
		mUnit = value;
	}

	/**
	 * Reads the "units" field at or after startIndex. On -1 the unit is left unchanged; otherwise
	 * the decoded value is stored, and the returned end index lets the caller keep scanning from
	 * there.
	 */
	public int findAndSetMeasureUnit(String inString, int startIndex)
	{

		Vector <String> myVector = new Vector <String>();
		int endIndex = extractFieldValue(inString, "units", startIndex, myVector);
		if (endIndex == -1)
			return endIndex;
			
		mUnit = convertFromXMLChars(myVector.get(0));
		return endIndex;
	}
	
	/**
	 * Parses in a fixed order: an optional datatype, then every sqlExpression, then every
	 * aggregation. Each search resumes where the previous match ended, so elements out of this
	 * order are skipped.
	 */
	void load(String construct, MetadataMessage messages) throws MetadataException
	{

		int index  = 0;
		int index1 = 0;
		String sqlExpString;
		String aggString;
		String datatypeStr = "";
		
		/*
			default value should be set first
			before extracting field values
			from xml
		*/
		Vector <String> content = new Vector <String>();
		content.add("NA");

		// If there is no datatype element, index stays 0 and the expression search starts at the
		// beginning of construct.
		if ((index1 = findXMLContent(construct, "datatype", index, content, messages)) != -1)
		{
			datatypeStr = content.get(0);
			DataType dataType = new DataType(datatypeStr);
			dataType.setParent(this);
			mDataType = dataType;
			index = index1;
		}
		
		// The content vector is reused. Each successful search leaves the matched element text in
		// slot 0 for the body of the loop.
		while ((index1 = findXMLContent(construct, "sqlExpression", index, content, messages)) != -1)
		{
			sqlExpString = content.get(0);
			SQLExpression expression = new SQLExpression();
			expression.setParent(this);
			expression.load(sqlExpString, messages);
			mSQLExpressionCol.add(expression);
			index = index1;
		}
		
		while ((index1 = findXMLContent(construct, "aggregation", index, content, messages)) != -1)
		{
			aggString = content.get(0);
			Aggregation aggregation = new Aggregation();
			aggregation.setParent(this);
			// The function name is read from the fragment before the aggregation's own load runs.
			aggregation.findAndSetFuncName(aggString, 0);
			aggregation.load(aggString, messages);
			mAggregationCol.add(aggregation);
			index = index1;
		}
	}
	
	/**
	 * Only aggregations get a post-processing pass. Expressions and the data type are finished by
	 * load itself.
	 */
	void loadPostProcessing(MetadataMessage messages) throws MetadataException
	{
	
		int size = mAggregationCol.size();
		for (int i=0; i<size; i++)
		{
			Aggregation myAgg = (Aggregation) mAggregationCol.get(i);
			myAgg.loadPostProcessing(messages);
		}
		
		return;

	}

	/**
	 * Prints to standard output. The header is always printed; details and children, indented two
	 * more spaces, only when bChildren is true.
	 */
	void dump(int indent, boolean bChildren)
	{
		for(int i=0; i<indent; i++)
			System.out.print(" ");
		System.out.println("-------------------------------------------------------------");
		for(int i=0; i<indent; i++)
			System.out.print(" ");
		System.out.println("Measure object: " + this.toString());
		if (bChildren == false) return;

		for(int i=0; i<indent+2; i++)
			System.out.print(" ");
		System.out.println("-------------------------------------------------------------");
		for(int i=0; i<indent+2; i++)
			System.out.print(" ");
		System.out.println("Comment: " + getComment() + " ## Unit: " + mUnit);


		if (mDataType != null)
		{
			mDataType.dump(indent+2, true);
		}
		int size = mSQLExpressionCol.size();
		for (int i=0; i<size; i++)
		{
			SQLExpression base = (SQLExpression) mSQLExpressionCol.get(i);
			base.dump(indent+2, true);
		}

		size = mAggregationCol.size();
		for (int i=0; i<size; i++)
		{
			Aggregation base = (Aggregation) mAggregationCol.get(i);
			base.dump(indent+2, true);
		}
	}

	/**
	get Xml start tag for the Measure portion in Facts.

	option 0 writes createTime and creator; options 1 and 2 omit them;
	any other option gives an empty string. Comments are written only
	when a comment other than "NA" is set.
	*/
	String getXMLOutput(String objectLabel, int option)
	{
		
		if( option == 0 )		
		{
			// The comments attribute is left out both for "NA" and for an empty comment.
			// createTime and creator are written without XML escaping, unlike the other
			// attributes.
			if ( !getComment().equals("NA") && getComment().length()!=0)
				return "<"+objectLabel+" name=\"" + convertToXMLChars(getName()) + "\" schema=\"" + convertToXMLChars(getSchema()) + "\" businessName=\"" + convertToXMLChars(getBusinessName()) + "\" createTime=\"" + getCreateTime() + "\" creator=\"" + getCreator() + "\" comments=\"" + convertToXMLChars(getComment()) + "\" units=\"" + convertToXMLChars(mUnit) +"\">\r\n";
			else
				return "<"+objectLabel+" name=\"" + convertToXMLChars(getName()) + "\" schema=\"" + convertToXMLChars(getSchema()) + "\" businessName=\"" + convertToXMLChars(getBusinessName()) + "\" createTime=\"" + getCreateTime() + "\" creator=\"" + getCreator() + "\" units=\"" + convertToXMLChars(mUnit) +"\">\r\n";
		}
		else if( option == 1 || option == 2 )
		{	
			if ( !getComment().equals("NA") && getComment().length()!=0)
				return "<"+objectLabel+" name=\"" + convertToXMLChars(getName()) + "\" schema=\"" + convertToXMLChars(getSchema()) + "\" businessName=\"" + convertToXMLChars(getBusinessName()) + "\" comments=\"" + convertToXMLChars(getComment()) + "\" units=\"" + convertToXMLChars(mUnit) +"\">\r\n";
			else
				return "<"+objectLabel+" name=\"" + convertToXMLChars(getName()) + "\" schema=\"" + convertToXMLChars(getSchema()) + "\" businessName=\"" + convertToXMLChars(getBusinessName()) + "\" units=\"" + convertToXMLChars(mUnit) +"\">\r\n";
		}
		else
			return "";

	}
	
	/* Writes this Measure object and its children as xml */
	
	protected void writeXMLString(Object outputDev, int option)
	{

		try
		{
			// The start and end tags are written only to a FileWriter, an OutputStreamWriter or a
			// TextArrayRef. Any other device gets no tags, but it is still handed to the children.
			if (outputDev instanceof FileWriter)
			{
				FileWriter fw = (FileWriter)outputDev;
				fw.write(getXMLOutput("measure",option));
			}
			else if (outputDev instanceof OutputStreamWriter)
			{
				OutputStreamWriter osw = (OutputStreamWriter)outputDev;
				osw.write(getXMLOutput("measure",option));
			}
			else if (outputDev instanceof TextArrayRef)
			{
				TextArrayRef ref = (TextArrayRef) outputDev;
				ref.appendText(getXMLOutput("measure", option));
			}
			
			// The data type element is written for options 0 and 2 only; expressions and
			// aggregations are written for every option.
			if((option == 0 || option == 2 ) && mDataType!= null)
				mDataType.writeXMLString(outputDev);
			
			// Children are written in stored order, first all expressions and then all
			// aggregations, between the start and end tags.
			int size = mSQLExpressionCol.size();
			for (int i=0; i<size; i++)
			{
				SQLExpression myExp = (SQLExpression)mSQLExpressionCol.get(i);
				myExp.writeXMLString(outputDev);
			}
			
			size = mAggregationCol.size();
			for (int i=0; i<size; i++)
			{
				Aggregation myAgg = (Aggregation)mAggregationCol.get(i);
				myAgg.writeXMLString(outputDev,option);
			}
					
			if (outputDev instanceof FileWriter)
			{
				FileWriter fw = (FileWriter)outputDev;
				fw.write(getXMLOutputEnd("measure"));
			}
			else if (outputDev instanceof OutputStreamWriter)
			{
				OutputStreamWriter osw = (OutputStreamWriter)outputDev;
				osw.write(getXMLOutputEnd("measure"));
			}
			else if (outputDev instanceof TextArrayRef)
			{
				TextArrayRef ref = (TextArrayRef) outputDev;
				ref.appendText(getXMLOutputEnd("measure"));
			}
		}
		catch (Exception e)
		{
			// Any exception is printed and swallowed, so the output may hold a partly written
			// measure element and the caller is not told.
			System.out.println(e);
		}
		return;
		
	}

	/**
	 * Adds one node labelled with toString(), holding comment and unit leaves. Group nodes for
	 * data type, expressions and aggregations are added only when there is something to put in
	 * them.
	 */
	void populateTreeNode(DefaultMutableTreeNode node)
	{
		DefaultMutableTreeNode myMeasureNode = new DefaultMutableTreeNode(this.toString());
		node.add(myMeasureNode);
		
		DefaultMutableTreeNode myCommentLabelNode = new DefaultMutableTreeNode("Comments: " + this.getComment());
		myMeasureNode.add(myCommentLabelNode);
		
		DefaultMutableTreeNode myUnitLabelNode = new DefaultMutableTreeNode("Units: " + this.mUnit);
		myMeasureNode.add(myUnitLabelNode);
		
		if (mDataType != null)
		{
			DefaultMutableTreeNode myDataTypeLabelNode = new DefaultMutableTreeNode("(DataType)");
			myMeasureNode.add(myDataTypeLabelNode);
			mDataType.populateTreeNode(myDataTypeLabelNode);
		}
		
		int size = mSQLExpressionCol.size();
		if (size > 0)
		{
			DefaultMutableTreeNode myExpressionLabelNode = new DefaultMutableTreeNode("(SQLExpressions)");
			myMeasureNode.add(myExpressionLabelNode);
			for (int i = 0; i < size ; i++)
			{
				SQLExpression myExpression = (SQLExpression) mSQLExpressionCol.get(i);
				// Null entries in a collection are skipped instead of adding empty nodes.
				if (myExpression != null)
					myExpression.populateTreeNode(myExpressionLabelNode);
			}
		}
		
		size = mAggregationCol.size();
		if (size > 0)
		{
			DefaultMutableTreeNode myAggregationLabelNode = new DefaultMutableTreeNode("(Aggregations)");
			myMeasureNode.add(myAggregationLabelNode);
			for (int i = 0; i < size ; i++)
			{
				Aggregation myAggregation = (Aggregation) mAggregationCol.get(i);
				if (myAggregation != null)
					myAggregation.populateTreeNode(myAggregationLabelNode);
			}
		}
		
		return;
	}
	
	
	/*
	 * Mapping related code
	 */

	public boolean measureCanMap(Measure measure)
	{
		boolean result = true;

		// A measure with more than one aggregation is mappable without looking into its columns
		if (measure.getAggregationCol().size() > 1)
		{
			result = true;
		}
		else
		{
			// Every measure referenced by the SQL expressions must be mappable too
			for (int i=0; i<measure.getSQLExpressionCol().size(); i++)
			{
				Object base = measure.getSQLExpressionCol().get(i);
				if (base instanceof SQLExpression)
				{
					SQLExpression exprObj = (SQLExpression)base;
					UniqueVector param = exprObj.getParameterCol();
					for (int j=0; j<param.size(); j++)
					{
						Object paramCol = (Object) param.get(j);
						if(paramCol instanceof Measure) {
							if (!measureCanMap((Measure)paramCol)) {
								result = false;
								break;
							}
						}
					}
				}
				else
				{
					// An entry that is not a SQLExpression makes the measure unmappable.
					result = false;
				}
			}
		}

		return result;
	}

	/**
	 * Writes keys under measureKey: MeasureName; NumAggregations only when there is more than one
	 * aggregation; Expression with Expression.NumExpressions; and the per-aggregation keys.
	 * Returns false, without writing anything, when measureCanMap fails.
	 */
	public boolean generateMap(String measureKey, PropertyMap map, Vector hierarchyList)
	{
		
		
		// Walk through all the components of the measure and check
		// Also, if we hit an unsupported feature, we should return false
		if (!measureCanMap(this))
				return false;

		map.put(measureKey + "." + "MeasureName", this.getName());
		
		String exprKey = measureKey + "." + "Expression";

		// All aggregations, in stored order, whatever their dimension lists.
		ArrayList<Aggregation> aggrList = getAggregation(this);
		int numAggregations = aggrList.size();
		if (numAggregations > 1) {
			map.put(measureKey + "." + "NumAggregations", numAggregations);
		}

		for (int i=0; i<mSQLExpressionCol.size(); i++)
		{
			Object base = mSQLExpressionCol.get(i);
			if (base instanceof SQLExpression)
			{
				// With aggregations, the expression and the aggregation keys are produced by
				// setAggregationProperties. Otherwise the expression is mapped with no outer
				// function, numbering columns from 0.
				if (numAggregations > 0) {
					setAggregationProperties(aggrList, measureKey, exprKey,
							map, hierarchyList);
					
				} else {
					String aggrName = "";
					boolean aggrPresent = false;
					MapAttrib retAttrib = generateMeasureMapNew(this, measureKey, aggrName, aggrPresent,
							exprKey, map, 0, false);
					String exprStr = retAttrib.getTemplate();
					map.put(exprKey, exprStr);
					map.put(exprKey + "." + "NumExpressions", String.valueOf(retAttrib.getColnum()));
					
				}
				
			}
			else
			{
				// Only takes effect when the JVM runs with assertions enabled; otherwise a
				// non-expression entry is silently passed over.
				assert(false);
			}
		}

		return true;
	}
	
	/**
	 * Result of one generateMeasureMapNew call: the rewritten template and the highest column
	 * placeholder number it used.
	 */
	private class MapAttrib {
		String template = null;
		int colnum ; // max colnum
		
		public void setTemplate(String t) {
			this.template = t;
		}
		
		public String getTemplate() {
			return this.template;
		}
		
		public void setColnum(int num) {
			this.colnum = num;
		}
		
		public int getColnum() {
			return this.colnum;
		}
	}
	/**
	 * Rewrites each template so that every {$$n} points into the map's exprcolumn list rather than
	 * at parameter n. A column already present in the map reuses its 1-based index; a new one gets
	 * colnum + n − measureNum and is recorded. For "{$$1}/{$$2}" over distinct columns A and B
	 * with colnum 0 and an empty map, the result is "{$$1}/{$$2}" with colnum 2. If both
	 * parameters are A, the result is "{$$1}/{$$1}".
	 */
	private MapAttrib generateMeasureMapNew(Measure measure, String measureKey, String aggrName, boolean aggrInPath,
			String exprKey, PropertyMap map, int colnum, boolean secondArgFlag)
	{
			
			String template = null;
			MapAttrib curAttrib = new MapAttrib();

			// Create a Pattern object
			Pattern pattern  = Pattern.compile("\\{\\$\\$(\\d+)\\}");

			UniqueVector expr = measure.getSQLExpressionCol();
			// Cleared once a nested measure is met with no aggregation above it, and never set
			// again, so later expressions also skip the outer function.
			boolean addOuterAgg = true;
			int colidx = 0; // start at 0
			// maxIdx lasts across expressions, so the columns of a second expression are numbered
			// after those of the first.
			int maxIdx = 0;
			for (int i=0; i<expr.size(); i++)
			{
				Object exprBase = (Object)expr.get(i);
				assert(exprBase instanceof SQLExpression);
				SQLExpression exprObj = (SQLExpression)exprBase;
				template = exprObj.getTemplateReplacingSpecialChars();
				
				// Now, go through and replace the matches appropriately, with our own parts!
				Matcher matcher = pattern.matcher(template);
				StringBuffer sb = new StringBuffer();
				int measureNum = 0;
				boolean addOuterAggr = false;
				while (matcher.find()) 
				{
					String matchedGroup = matcher.group();
					int matchNum = getIntegerFromMatch(matchedGroup);
					
					UniqueVector param = exprObj.getParameterCol();
					assert(matchNum-1 < param.size());
					// Placeholders are 1-based, while the parameter list is 0-based.
					Object base = (Object)param.get(matchNum-1);
					if (base instanceof Measure)
					{
						MapAttrib retAttrib = null;
						// The base aggregation is the nested measure's first aggregation with an
						// empty dimension list. If none qualifies, aggr stays empty.
						Aggregation aggrFunc = getBaseAggregationOnly((Measure) base);
						String aggr = "";
						if (aggrFunc != null) {
							aggr = aggrFunc.getFunctionName();
						}

						boolean aggrFlag = false;
						// True when an aggregation is already applied above, or when this nested
						// measure brings its own. It is passed down so that deeper measures are
						// not wrapped a second time.
						if (aggrInPath || !aggr.equals("")) {
							aggrFlag = true;
						}
							
						// For the second expression, recursion starts from maxIdx with
						// secondArgFlag set, so its columns always get new indexes instead of
						// reusing those of the first argument.
						if (i == 1) {
							retAttrib = generateMeasureMapNew ((Measure)base, measureKey, "", aggrFlag,
									exprKey, map, maxIdx, true);
						} else { 
							retAttrib = generateMeasureMapNew ((Measure)base, measureKey, "", aggrFlag,
									exprKey, map, colnum, false);
						}
						String innerTemplate = retAttrib.getTemplate();
						int numexpr = retAttrib.getColnum(); 
						// Later columns continue numbering after the highest index the nested
						// measure used.
						if (numexpr > maxIdx) {
							colnum = numexpr;
							maxIdx = numexpr;
						}
							

						if (!aggrInPath) {
							if (!aggr.equals("")) {
								innerTemplate = aggr + "(" + innerTemplate + ")";
							}
							addOuterAgg = false;
						}
						// Counts the nested measures consumed so far. For "{$$1}+{$$2}" with a
						// measure using column 1 followed by column C, C gets 1 + 2 − 1 = 2.
						measureNum++;
						
						// Escapes braces and dollars so that appendReplacement copies the nested
						// placeholders literally instead of reading $ as a group reference.
						innerTemplate = innerTemplate.replaceAll("\\{", "\\\\\\{");
						innerTemplate = innerTemplate.replaceAll("\\$", "\\\\\\$");
						innerTemplate = innerTemplate.replaceAll("\\}", "\\\\\\}");
						
						matcher.appendReplacement(sb,  "(" + innerTemplate + ")" );
						
					}
					else if (base instanceof Column)
					{
						boolean notMapped = true;
						int idx = searchColumnInMeasureMap((Column)base, exprKey, map, secondArgFlag);

						if (idx < 0) {
							colidx = colnum + matchNum - measureNum;
							// For the second argument of a two-argument function, the new index is
							// also offset by maxIdx, placing it after the first argument's
							// columns.
							if ( i == 1 && isMeasureMultiArgs(aggrName)) {
								colidx += maxIdx;
							}
						}
						else {
							colidx = idx;
							notMapped = false;
						}							
						// The replacement string yields the literal text {$$colidx} in the output.
						matcher.appendReplacement(sb, "\\{\\$\\$" + (colidx) + "\\}");
						
						if (notMapped) {
							// Map keys are 0-based while placeholders are 1-based, so placeholder
							// {$$1} is stored under exprcolumn0.
							mapColumnAndTable((Column)base, exprKey, map, colidx-1);
						}
						if (colidx > maxIdx) {
							maxIdx = colidx;
						}
					}
					else
					{
						assert(false);
					}
				}
				matcher.appendTail(sb);
				template = sb.toString();
				
				// A two-argument function spans both expressions: the first produces
				// "CORRELATION({$$1}" and the second appends ", {$$2})". A one-argument function
				// wraps each template on its own.
				if (!aggrName.equals("") && addOuterAgg) {
					if (!isMeasureMultiArgs(aggrName)) {
						template = aggrName + "(" + template + ")";
					} else {
						if ( i == 0) {
							template = aggrName + "(" + template;
						} else if (i == 1) {
							template = curAttrib.getTemplate() + ", " + template + ")";
						} else {
							assert(false);
						}
						
					}
				}
				// Overwritten on every expression. For two-argument functions the second pass
				// builds on the first, and the returned template is the last one built.
				curAttrib.setTemplate(template);
				curAttrib.setColnum(maxIdx);
			}
			
			return curAttrib;
	}
	
	/**
	 * Compared case-insensitively; these functions take their two arguments from two separate
	 * expressions.
	 */
	private static boolean isMeasureMultiArgs(String aggFuncName) {
		if (aggFuncName.equalsIgnoreCase("CORRELATION") ||				
				aggFuncName.equalsIgnoreCase("COVARIANCE") ||
				aggFuncName.equalsIgnoreCase("REGR_AVGX") ||
				aggFuncName.equalsIgnoreCase("REGR_AVGY") ||
				aggFuncName.equalsIgnoreCase("REGR_COUNT") ||
				aggFuncName.equalsIgnoreCase("REGR_INTERCEPT") ||
				aggFuncName.equalsIgnoreCase("REGR_ICPT") ||
				aggFuncName.equalsIgnoreCase("REGR_R2") ||
				aggFuncName.equalsIgnoreCase("REGR_SLOPE") ||
				aggFuncName.equalsIgnoreCase("REGR_SXX") ||
				aggFuncName.equalsIgnoreCase("REGR_SXY") ||
				aggFuncName.equalsIgnoreCase("REGR_SYY")){
			return true;
		}
		
		return false;
	}

	/**
	 * Strips braces and dollars from a matched placeholder, so "{$$12}" yields 12.
	 */
	private int getIntegerFromMatch(String matchedText)
	{
		matchedText = matchedText.replaceAll("\\{", "");
		matchedText = matchedText.replaceAll("\\$", "");
		matchedText = matchedText.replaceAll("\\}", "");
		
		return Integer.parseInt(matchedText) ;
	}
	
		
	/**
	 * Records the quoted column and the quoted schema.table under the 0-based index. FactTableName
	 * is overwritten on every call, so the table of the last mapped column remains.
	 */
	private void mapColumnAndTable(Column column, String exprKey, PropertyMap map, int colnum)
	{
		String schemaName = column.getTableSchema();
		String tableName = column.getTableName();
		String schemaAndTableName  = checkAndSurroundWithQuotes(schemaName) + "." + checkAndSurroundWithQuotes(tableName);
		String tableColumnName = checkAndSurroundWithQuotes(column.getColumnName());

		map.put(exprKey + "." + "exprcolumn" + colnum, tableColumnName);
		map.put(exprKey + "." + "exprtable" + colnum, schemaAndTableName);
		map.put("FactTableName", schemaAndTableName);
		return;

	}
	
	/**
	 * Scans exprcolumn0, exprcolumn1, ... until a key is missing, comparing column and table
	 * case-insensitively. Returns the 1-based index of the first match, or −1 when there is none
	 * or when secondArgFlag is set.
	 */
	private int searchColumnInMeasureMap(Column column, String exprKey, PropertyMap map, boolean secondArgFlag)
	{
		int index = -1;
		
		if (secondArgFlag) {
			return -1;
		}
		String schemaName  = column.getTableSchema();
		String tableName = column.getTableName();
		String schemaAndTableName  = checkAndSurroundWithQuotes(schemaName) + "." + checkAndSurroundWithQuotes(tableName);
		String tableColumnName =  checkAndSurroundWithQuotes(column.getColumnName());
		String exprCol;
		
		for (int i=0; (exprCol = map.get(exprKey + "." + "exprcolumn" + i))!= null; i++ ) {
			if (exprCol.equalsIgnoreCase(tableColumnName)) {
				String exprTab = map.get(exprKey + "." + "exprtable" + i);
				assert(exprTab != null);
				if (exprTab.equalsIgnoreCase(schemaAndTableName)) {
					index = i+1;
					break;
				}
			}
		}
		
		return index;
	}

	/**
	 * With baseAggrOnly, returns at most one element: the first aggregation whose dimension list
	 * is null or empty. Otherwise returns every aggregation in order.
	 */
	private ArrayList<Aggregation> getAggregation(Measure measure, boolean baseAggrOnly) {
	
		ArrayList<Aggregation> aggrList = new ArrayList<Aggregation>();
		
		if (measure.getAggregationCol().size() > 0)
		{
			String aggrName = "";
			UniqueVector aggCol = measure.getAggregationCol();
			for (int i=0; i<aggCol.size(); i++)
			{
				Aggregation aggrObj = (Aggregation)aggCol.get(i);
				aggrName = aggrObj.getFunctionName();
				
				if (baseAggrOnly) {
					if ( isAggrEmptyDimension(aggrObj)) {
						aggrList.add(aggrObj);
						break;
					}
				} else { 
					aggrList.add(aggrObj);
				}
			}
		}

		return aggrList;
	}
	
	private  ArrayList<Aggregation> getAggregation(Measure measure) {
		return	getAggregation(measure, false);
	}
	
	private  Aggregation getBaseAggregationOnly(Measure measure) {
		ArrayList<Aggregation> aggrList = getAggregation(measure, true);
		
		Aggregation aggr = null;
		if (aggrList.size() > 0) {
			aggr = aggrList.get(0);
		}

		return aggr;
	}
	
	private boolean isAggrEmptyDimension(Aggregation aggFunc) {
		return (aggFunc.getDimensionCol() == null || aggFunc.getDimensionCol().size()==0);
	}
	
	/**
	 * With several aggregations, the dimension set starts as the dimensions owning the given
	 * hierarchies, minus every dimension named by some aggregation. The aggregation with an empty
	 * list receives the remainder. For hierarchies of Time, Product and Region with SUM() and
	 * MAX(Time), Aggregation0 lists Product and Region in HashSet iteration order, and
	 * Aggregation1 lists Time.
	 */
	private void setAggregationProperties(ArrayList<Aggregation> aggrList, String measureKey, String exprKey, PropertyMap map, Vector hierarchyList)
	{
		// If more than one aggregation - go through it once to calculate the start dimensions
		if (aggrList.size() == 1)
		{		
			Aggregation aggrFunc = aggrList.get(0);
			String aggrName = aggrFunc.getFunctionName();
			map.put(measureKey + "." + "AggregateFunction", aggrName);
			setAggrPropertiesInternal(measureKey, aggrName, true, exprKey, map);
		}
		else {
			HashSet dimSet = new HashSet();
			for (int i=0; i<hierarchyList.size(); i++) {
				Hierarchy h = (Hierarchy) hierarchyList.get(i);
				// Assumes each hierarchy's parent is a Dimension; dimensions are collected by
				// name.
				Dimension dim = (Dimension)h.getParent();
				dimSet.add(dim.getName());
			}
		
			for (int idx=0; idx < aggrList.size(); idx++)
			{
				Aggregation aggrFunc = aggrList.get(idx);
				boolean aggrEmptyDim = isAggrEmptyDimension(aggrFunc);
				if (!aggrEmptyDim) {			
					int numAggrDims =aggrFunc.getDimensionCol().size();
					for (int	dimnum=0; dimnum<numAggrDims; dimnum++)
					{
						Dimension aggrDim = (Dimension)aggrFunc.getDimensionCol().get(dimnum);
						String dimName = aggrDim.getName();
						dimSet.remove(dimName);
					}
				}
				
				
			}
			

			for (int idx=0; idx < aggrList.size(); idx++)
			{
				Aggregation aggrFunc = aggrList.get(idx);
				String aggrName = aggrFunc.getFunctionName();
				boolean aggrEmptyDim = isAggrEmptyDimension(aggrFunc);
				
				String aggrKey = measureKey + "." + "Aggregation" + idx;
				if (idx == 0) {
					// The expression keys are generated only once, with the first aggregation's
					// function applied as the outer aggregate.
					setAggrPropertiesInternal(measureKey, aggrName, true, exprKey, map);
				}
				map.put(aggrKey + "." + "AggregateFunction", aggrName);
				if (aggrEmptyDim && dimSet != null) {
					// If empty dimension
					map.put(aggrKey + "." + "NumDimensions", dimSet.size());
					int dimIdx = 0;
					for (Iterator it = dimSet.iterator(); it.hasNext();) {
						String dimName = (String)it.next();	
							String dimKey = aggrKey + "." + "Dimension" + (dimIdx++) ;
							map.put(dimKey,dimName);
					}
				} else {
					
					mapAggrFunc(aggrKey, aggrFunc, map);
				}
			}
		}
	}
	
	/**
	 * Writes NumDimensions followed by Dimension0..n−1 with the names of the aggregation's own
	 * dimensions, in stored order.
	 */
	private void mapAggrFunc(String aggrKey, Aggregation aggrFunc, PropertyMap map) {
		int numAggrDims =aggrFunc.getDimensionCol().size();
		map.put(aggrKey + "." + "NumDimensions", numAggrDims);
		for (int	dimnum=0; dimnum<numAggrDims; dimnum++)
		{
			String dimKey = aggrKey + "." + "Dimension" + dimnum;
			Dimension aggrDim = (Dimension)aggrFunc.getDimensionCol().get(dimnum);
			String dimName = aggrDim.getName();
			map.put(dimKey,dimName);
		}
		return;
	}
	
	
	/**
	 * Writes Expression and Expression.NumExpressions. Column numbering starts at 0 and uses
	 * aggrName as the outer function.
	 */
	protected void setAggrPropertiesInternal(String measureKey, String aggrName, boolean aggrPresent, String exprKey, PropertyMap map)
	{
		MapAttrib retAttrib = generateMeasureMapNew(this, measureKey, aggrName, aggrPresent, exprKey, map, 0, false);
		String exprStr = retAttrib.getTemplate();
		map.put(exprKey, exprStr);
		map.put(exprKey + "." + "NumExpressions", String.valueOf(retAttrib.getColnum()));
		
		return;
	}
	
	/**
	 * Collects distinct "schema.table" strings in order of first appearance, taken from columns
	 * directly and from attributes and nested measures through their own getTables.
	 */
	protected UniqueVector2 getTables()
	{
		UniqueVector2 tables = new UniqueVector2();
		for (int i=0; i<mSQLExpressionCol.size(); i++)
		{
			SQLExpression expr = (SQLExpression)mSQLExpressionCol.get(i);
			UniqueVector paramCol = expr.getParameterCol();
			for (int j=0; j<paramCol.size(); j++)
			{
				Object param = (Object)paramCol.get(j);
				if (param instanceof Column)
				{
					String
					table =  ((Column)param).getTableSchema() + "." + ((Column)param).getTableName();
					if (!tables.contains(table))
						tables.add(table);
				}
				else if (param instanceof Attribute)
				{
					Vector tablesFromAttr = ((Attribute)param).getTables();
					for (int k=0; k<tablesFromAttr.size(); k++)
					{
						String tableFromAttr = (String)tablesFromAttr.get(k);
						if (!tables.contains(tableFromAttr))
							tables.add(tableFromAttr);
					}
				}
				else if (param instanceof Measure)
				{
					Vector tablesFromMea = ((Measure)param).getTables();
					for (int k=0; k<tablesFromMea.size(); k++)
					{
						String tableFromMea = (String)tablesFromMea.get(k);
						if (!tables.contains(tableFromMea))
							tables.add(tableFromMea);
					}
				}
			}
		}
		return tables;
	}
	/**
	 * Returns a cached VALID or INVALID status without re-checking. Otherwise each rule failure is
	 * added to invalidObj under its code and logged at level 2 when addErrorInfo accepts it. The
	 * child expressions and aggregations are verified after this measure's own rules.
	 */
	public boolean verify(int option, MetadataMessage mdMessage)
	{
		boolean isValid = true;
		
		MetaInvalidObject invalidObj = new MetaInvalidObject(this);
		
		if(getVerifyStatus() == MetaObjectBase.VALID)
			return true;
		else if(getVerifyStatus() == MetaObjectBase.INVALID)
			return false;
		
		clearInvalidObjects();
		
		if (isCircular(this))
		{
			Object arguments[] = {this};
			String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_M02, arguments);
			if( invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_M02, errorMessage))
				logMessage(errorMessage, 2, mdMessage);
			isValid = false;
		}
		
		// Without aggregations, every parameter must be a measure: any column or attribute, or an
		// expression with no measure parameter, raises M05. The first failing expression ends the
		// outer loop.
		if (mAggregationCol == null || mAggregationCol.size() == 0)
		{
			for (int i=0; i<mSQLExpressionCol.size(); i++)
			{
				SQLExpression sqlExpr = (SQLExpression) mSQLExpressionCol.get(i);
				UniqueVector paramCol = sqlExpr.getParameterCol();
				int measureCount = 0;
				for (int j=0; j<paramCol.size(); j++)
				{
					Object param = (Object)paramCol.get(j);
					if (param instanceof Column || param instanceof Attribute)
					{
						Object arguments[] = {this};
						String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_M05, arguments);
						if ( invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_M05, errorMessage))
							logMessage(errorMessage, 2, mdMessage);
						isValid  = false;
						break;
					}
					else // Measure
					{
						measureCount++;
					}
				}
				if (measureCount == 0)
				{
						Object arguments[] = {this};
						String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_M05, arguments);
						if ( invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_M05, errorMessage))
							logMessage(errorMessage, 2, mdMessage);
						isValid  = false;
						break;
				}
			}
		}
		
		// M06 flags an arity mismatch for the first aggregation: a two-argument function with one
		// expression, or one of the listed single-argument functions with two expressions. Names
		// here are matched case-sensitively.
		if (mAggregationCol != null && mAggregationCol.size() > 0)
		{
			Aggregation aggFunc = (Aggregation) mAggregationCol.get(0);
			String aggFuncName = aggFunc.getFunctionName();
			int sqlExprNo = mSQLExpressionCol.size();
			if ( (sqlExprNo == 1 && 
										(aggFuncName.equals("CORRELATION") ||
										aggFuncName.equals("COVARIANCE") ||
										aggFuncName.equals("REGR_AVGX") ||
										aggFuncName.equals("REGR_AVGY") ||
										aggFuncName.equals("REGR_COUNT") ||
										aggFuncName.equals("REGR_INTERCEPT") ||
										aggFuncName.equals("REGR_ICPT") ||
										aggFuncName.equals("REGR_R2") ||
										aggFuncName.equals("REGR_SLOPE") ||
										aggFuncName.equals("REGR_SXX") ||
										aggFuncName.equals("REGR_SXY") ||
										aggFuncName.equals("REGR_SYY"))) ||
										(sqlExprNo == 2 &&
										(aggFuncName.equals("AVG") ||
										aggFuncName.equals("CORR") ||
										aggFuncName.equals("COUNT") ||
										aggFuncName.equals("COUNT_BIG") ||
										aggFuncName.equals("COVAR") ||
										aggFuncName.equals("GROUPING") ||
										aggFuncName.equals("MAX") ||
										aggFuncName.equals("MIN") ||
										aggFuncName.equals("STDDEV") ||
										aggFuncName.equals("SUM") ||
										aggFuncName.equals("VAR") ||
										aggFuncName.equals("VARIANCE"))))
			{
				Object arguments[] = {this};
				String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_M06, arguments);
				if ( invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_M06, errorMessage))
					logMessage(errorMessage, 2, mdMessage);
				isValid  = false;
			}
		}
		
		// if more than one SQLExpression, then there needs to be at least one aggregation
		if (mSQLExpressionCol.size() > 1 && 
			(mAggregationCol == null || mAggregationCol.size() < 1))
		{	
			Object arguments[] = {this};
			String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_M07, arguments);
			if ( invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_M07, errorMessage))
				logMessage(errorMessage, 2, mdMessage);
			isValid  = false;
		}
		
		// A measure referenced by an aggregated measure cannot have more than one SQLExpression
		if ( mAggregationCol != null && mAggregationCol.size() > 0)
		{
			for (int i=0; i<mSQLExpressionCol.size(); i++)
			{
				SQLExpression sqlExpr = (SQLExpression) mSQLExpressionCol.get(i);
				for (int j=0; j<sqlExpr.getParameterCol().size(); j++)
				{
					Object param = (Object) sqlExpr.getParameterCol().get(j);
					if (param instanceof Measure)
					{
						Measure measure = (Measure) param;
						if (measure.getSQLExpressionCol().size() > 1)
						{
								Object arguments[] = {this, measure};
								String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_M08, arguments);
								if ( invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_M08, errorMessage))
									logMessage(errorMessage, 2, mdMessage);
								isValid  = false;
								break;
						}
					}
				}
			}
		}
		

		// Starting at index 1, none of the aggregations after the first may be a two-argument
		// function or VARIANCE (M09).
		for (int i=1; i<mAggregationCol.size(); i++)
		{	
			Aggregation aggFunc = (Aggregation) mAggregationCol.get(i);
			String aggFuncName = aggFunc.getFunctionName();
			if (aggFuncName.equals("CORRELATION") ||
				aggFuncName.equals("COVARIANCE") ||
				aggFuncName.equals("REGR_AVGX") ||
				aggFuncName.equals("REGR_AVGY") ||
				aggFuncName.equals("REGR_COUNT") ||
				aggFuncName.equals("REGR_INTERCEPT") ||
				aggFuncName.equals("REGR_ICPT") ||
				aggFuncName.equals("REGR_R2") ||
				aggFuncName.equals("REGR_SLOPE") ||
				aggFuncName.equals("REGR_SXX") ||
				aggFuncName.equals("REGR_SXY") ||
				aggFuncName.equals("REGR_SYY") ||
				aggFuncName.equals("VARIANCE"))
			{
				Object arguments[] = {this};
				String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_M09, arguments);
				if ( invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_M09, errorMessage))
					logMessage(errorMessage, 2, mdMessage);
				isValid  = false;
			}
		}
		
		
		
		// exactly one aggregation dimension list must be empty
		if (mAggregationCol != null && mAggregationCol.size() > 0)
		{
			int emptyDimListCount = 0;
			for ( int i=0; i<mAggregationCol.size(); i++)
			{
				Aggregation aggFunc = (Aggregation)mAggregationCol.get(i);
				if (aggFunc.getDimensionCol() == null ||
					aggFunc.getDimensionCol().size() == 0)	
					emptyDimListCount++;
			}
			if (emptyDimListCount != 1)
			{
				Object arguments[] = {this};
				String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_M10, arguments);
				if ( invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_M10, errorMessage))
					logMessage(errorMessage, 2, mdMessage);
				isValid  = false;
			}
		}

		
		// same dimension is not referenced by different aggregation
		{	
		// Every dimension may appear in only one aggregation. Each repeat raises M11, naming the
		// dimension and this measure.
		UniqueVector dimRef = new UniqueVector();
		for (int i=0; i< mAggregationCol.size(); i++)
		{	
			Aggregation aggFunc = (Aggregation) mAggregationCol.get(i);
			UniqueVector dimCol = aggFunc.getDimensionCol();
			for (int j=0; j<dimCol.size(); j++)
			{
				Dimension dim	= (Dimension)dimCol.get(j);
				if (dimRef.contains(dim))
				{
					Object arguments[] = {dim, this};
					String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_M11, arguments);
					if ( invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_M11, errorMessage))
						logMessage(errorMessage, 2, mdMessage);
					isValid  = false;
				}
				else
					dimRef.add(dim);
			}

		}}
		// measure unit must be shorter than 128 characters
		if ( mUnit.length() >= 128)
		{
				Object arguments[] = {this};
				String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_M15, arguments);
				if ( invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_M15, errorMessage))
					logMessage(errorMessage, 2, mdMessage);
				isValid  = false;
		}

		// all dimensions referenced by an aggregation should be contained by the CubeModel
		{
		// Assumes the chain Facts → CubeModel → ... → MDSchema, where the parent's parent's parent
		// is the schema. Each aggregation dimension must be in this cube model or in the common
		// cube model (CM05).
		Facts facts = (Facts)getParent();
		CubeModel commonCM = ((MDSchema)getParent().getParent().getParent()).getCommonCubeModel();
		UniqueVector dimInCubeModel = ((CubeModel)facts.getParent()).getDimensionCol();
		UniqueVector dimInCommonCM = commonCM.getDimensionCol();
		UniqueVector referencedPrivateDim = new UniqueVector();
		UniqueVector referencedPublicDim = new UniqueVector();
		boolean hasEmptyListAgg = false;
		for (int i=0; i< mAggregationCol.size(); i++)
		{
			Aggregation agg = (Aggregation)mAggregationCol.get(i);
			UniqueVector dimInAgg = agg.getDimensionCol();
			if (dimInAgg.size() == 0)
				hasEmptyListAgg = true;
			for (int j=0; j< dimInAgg.size(); j++)
			{
				Dimension dim = (Dimension)dimInAgg.get(j);
				if (!dimInCubeModel.contains(dim) && !dimInCommonCM.contains(dim) )
				{
 							Object arguments[] = {this};
							String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_CM05, arguments);
							if ( invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_CM05, errorMessage))
								logMessage(errorMessage, 2, mdMessage);
							isValid  = false;
				}
				else
				{
					if (dim.getCategory().equals("private"))
						referencedPrivateDim.add(dim);
					else
						referencedPublicDim.add(dim);
				}
			}
		}
		// A second CM05 case: there is an empty-list aggregation, the cube model has dimensions,
		// and more private dimensions are referenced than the cube model holds.
		if ( hasEmptyListAgg && referencedPrivateDim.size() > dimInCubeModel.size()
			&& dimInCubeModel.size() > 0)
		{
					Object arguments[] = {this};
					String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_CM05, arguments);
					if ( invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_CM05, errorMessage))
						logMessage(errorMessage, 2, mdMessage);
					isValid  = false;
		}}

		// The data type is re-derived on every full verify. An invalid expression is logged as a
		// rule error, while other failures only mark the measure invalid and print a stack trace.
		try {
			//always regenerate
				getSetDataType();
		}catch (MetadataException.InvalidExpression e) {
		    Object arguments[] = {"Measure", this};
		    String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_INVALID_EXPRESSION, arguments);
		    if ( invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_INVALID_EXPRESSION, errorMessage))
		        logMessage(errorMessage, 2, mdMessage);
		    isValid  = false;
		}catch (Exception e) {
		    isValid  = false;
		    e.printStackTrace();
		}
		
		// This measure's own errors are recorded before any collected from its children.
		if (!isValid)
	 		addInvalidObject(invalidObj);
	 		
		// Children are verified even when this measure already failed, so all of their errors are
		// gathered in one pass.
		for (int i=0; i<mSQLExpressionCol.size(); i++)
		{
			SQLExpression sqlExpr = (SQLExpression) mSQLExpressionCol.get(i);
			if (!sqlExpr.verify(option, mdMessage))
			{
				addInvalidObjects(sqlExpr.getInvalidObjects());
				isValid = false;
			}
		}

		for (int i=0; i<mAggregationCol.size(); i++)
		{
			Aggregation aggr = (Aggregation)mAggregationCol.get(i);
			if (!aggr.verify(option, mdMessage))
			{
				addInvalidObjects(aggr.getInvalidObjects());
				isValid = false;
			}
		}

		// The status is cached, so later verify calls return at once until something resets it.
		if (isValid)
			setVerifyStatus(MetaObjectBase.VALID);
		else
		 	setVerifyStatus(MetaObjectBase.INVALID);
		
		return isValid;
	}

	/**
	 * True when any expression reports obj as reachable through itself; verify passes this
	 * measure.
	 */
	public boolean isCircular(Object obj)
	{
		int size = mSQLExpressionCol.size();
		
		for (int i = 0; i < size; i++)
		{
			SQLExpression myExpression = (SQLExpression) mSQLExpressionCol.get(i);
			if (myExpression.isCircular(obj))
			{
				return true;
			}
		}
		return  false;
	}

	/**
	 * Overloads rather than overrides equals(Object), so only calls typed with MetaObjectBase
	 * reach it. It compares toString, comment and unit, then both collections pairwise in order; a
	 * null comment or unit on this side skips that comparison.
	 */
	public boolean equals(MetaObjectBase measure)
	{
		if(!(measure instanceof Measure))
			return false;
		Measure myMeasure = (Measure) measure;

		if(!this.toString().equals(myMeasure.toString()))
			return false;

		if(this.getComment() != null)
			if(!this.getComment().equals(myMeasure.getComment()))
				return false;

		if(this.mUnit != null)
			if(!this.mUnit.equals(myMeasure.getMeasureUnit()))
				return false;

		int size1, size2;

		size1 = this.getAggregationCol().size();
		size2 = myMeasure.getAggregationCol().size();
		if(size1 != size2)
			return false;
		for(int i=0; i<size1; i++)
		{
			Aggregation obj1 = (Aggregation) this.getAggregationCol().get(i);
			Aggregation obj2 = (Aggregation) myMeasure.getAggregationCol().get(i);
			if(obj1.equals(obj2) == false)
				return false;
		}

		size1 = this.getSQLExpressionCol().size();
		size2 = myMeasure.getSQLExpressionCol().size();
		if(size1 != size2)
			return false;
		for(int i=0; i<size1; i++)
		{
			SQLExpression obj1 = (SQLExpression) this.getSQLExpressionCol().get(i);
			SQLExpression obj2 = (SQLExpression) myMeasure.getSQLExpressionCol().get(i);
			if(obj1.equals(obj2) == false)
				return false;
		}
		return true;
	}
}
