package com.ibm.cubeservices.metadata.api;

import com.ibm.jndisp.util.TextArrayRef;

import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A SQL Expression is used to construct SQL expression, and the way the expression is constructed is provided by the SQL template.
 *  There are three places where SQL expression is used:
 *  <ul>
 *  <li>Attribute Object</li>
 *  <li>Measure Object</li>
 *  <li>Extended Metadata Source</li>
 *  </ul>
 * 
 */
public class SQLExpression extends MetaObjectBase 
{
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Private Data Members
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * A format string to create a SQL Expression. 
	 * <ul>
	 *   <li>A parameter is referenced by a token written as {$$position}, where position is an integer
	 *       corresponding to its position in the parameter list, starting at 1.</li>
	 *   <li>Text enclosed in single quotes (') is treated as literal text.</li>
	 * </ul>
     */
    private String mTemplate;

    
    /**
     * Parameters referenced by the template tokens.
     */
    private UniqueVector mParameterCol;
	
    
    public SQLExpression()
    {
        // Registers this object under the "MDX" category with the type name "SQLExpression"; both
        // strings are passed through unchanged to MetaObjectBase.
        super("MDX", "SQLExpression");
        
		initialize();
    }
    
    void initialize()
    {
        // A new expression holds the placeholder template "NA" rather than null, so string calls
        // on mTemplate elsewhere have a value to work on.
        mTemplate = "NA";
        // Starts with room for two parameters and grows by two at a time.
        mParameterCol = new UniqueVector(2, 2);
    }

    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Accessor Methods                                                                                              
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // ************************************************************ //
    //  Template Accessor Methods
    // ************************************************************ //
	/**
	 * Gets the String that specifies the template (format) of the SQL expression.
	 *
	 * @return The template that specifies how to convert the MetaObjects within the SQLExpression into a SQL expression.
	 */
	public String getTemplate()
	{
		return mTemplate;
	}
	
	/**
	 * Gets the String that specifies the template (format) of the SQL expression and replaces any special
	 * characters.
	 *
	 * @return The template that specifies how to convert the MetaObjects within the SQLExpression into a SQL expression.
	 */
	public String getTemplateReplacingSpecialChars()
	{
		String myStr = mTemplate;
			
		// Only templates containing '&' can hold entity references, so the replacements are
		// skipped otherwise.
		if (myStr.contains("&"))
		{
       		myStr = myStr.replaceAll("&lt;",  "<");	// &lt;
			myStr = myStr.replaceAll("&gt;",  ">");	// &gt;
			myStr = myStr.replaceAll("&apos;", "'"); 	// &apos; 
			// "&amp;" is decoded after the other entities, so "&amp;lt;" becomes the literal
			// "&lt;" and is not decoded a second time into "<".
			myStr = myStr.replaceAll("&amp;",  "&");	// &amp;
			myStr = myStr.replaceAll("&quot;", "\"");	// &quot;
		}
			
		return myStr;
	}
	
	
	public void setTemplate(String inTemplate)
	{
		mTemplate = inTemplate;
	}
	
	
	// ************************************************************ //
	//  Parameter Accessor Methods
	// ************************************************************ //
    public MetaObjectBase getParameter(MetaObjectBase inParameter)
    {
    	// Lookup relies on MetaObjectBase.equals, so the instance returned is the one stored in
    	// the collection, which may differ from the argument.
    	int mySize = mParameterCol.size();
    	MetaObjectBase myObject = null;
    	
    	for (int i=0; i<mySize; i++)
    	{
    		myObject = mParameterCol.get(i);
    		
    		if (myObject.equals(inParameter))
    		{
    			return myObject;
    		}
    	}
    	
    	return null;
    }
    
    public void setParameter(MetaObjectBase inParameter)
    {
    	// Same effect as addParameter; duplicates are governed by UniqueVector.
    	mParameterCol.add(inParameter);
    }
    
    
   
	/**
	 * Adds the inParameter to the SQLExpression parameter collection.
	 *
	 * @param inParameter The parameter MetaObject to be added to the parameter collection.
	 */
	public void addParameter(MetaObjectBase inParameter)
	{
			mParameterCol.add(inParameter);
	}
		

	/**
	 * Removes a parameter MetaObject from the SQLExpression parameter collection.
	 *
	 * @param inParameter The parameter to be removed.
	 */
	public void removeParameter(MetaObjectBase inParameter)
	{
		mParameterCol.remove(inParameter);
	}
		
		
	/**
	 * Gets the SQLExpression parameter collection.
	 *
	 * @return A collection of all parameters within this SQLExpression.
	 */
	public UniqueVector getParameterCol()
	{
		return mParameterCol;
	}
		
	/**
	 * Removes all parameters from the SQLExpression parameter collection.
	 */
	public void removeParameterCol()
	{
		mParameterCol.removeAllElements();
	}
	

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //  Loader/Dumper Methods                                                                                              
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // ************************************************************ //
    //  Internal Member Methods
	// ************************************************************ //    
    int findAndSetTemplate(String externTemplate, int internStartLoc)
    {
    	// Reads the value of the "template" attribute starting at internStartLoc and stores it
    	// with XML entities decoded.
    	String myTemplate = findFieldValue(externTemplate,"template", internStartLoc);
    	mTemplate = convertFromXMLChars(myTemplate);

    	// The end position is found by searching for the raw, still-encoded value from the start
    	// of the string, not from internStartLoc, so it points past the first occurrence of that
    	// text.
    	int myEnd = externTemplate.indexOf(myTemplate) + myTemplate.length();
    	
    	return myEnd;
    }
    
    boolean load(String construct, MetadataMessage metaMessage)
    {
       int startIndex = 0;
       int[] indices = new int[3];
       
       startIndex = findAndSetTemplate(construct, startIndex);
       
       // Skips past the '>' that closes the opening tag, so parameter scanning begins inside the
       // element body.
       startIndex = construct.indexOf(">", startIndex) + 1;
       
       // Reloading replaces any existing parameters rather than appending to them.
       mParameterCol.removeAllElements();
       
       // look at its parents
       int myObjectType = -1;
       Dimension myDimension = null;
       Facts myFacts = null;
       // Referenced attributes and measures are resolved against the owning Dimension or Facts, so
       // the parent chain must be in place before load is called.
       if (getParent() instanceof Attribute)
       {
    	   Attribute myAttribute = (Attribute)getParent();
    	   
    	   if (myAttribute.getParent() instanceof Dimension)
    	   {
    		   // Type 4 means attribute references are resolved in the dimension.
    		   myObjectType = MetaObjectBase.OBJECT_TYPE_DIMENSION;  // dimension attribute
    		   myDimension = (Dimension)myAttribute.getParent();
    	   }
    	   else if (myAttribute.getParent() instanceof Facts)
    	   {
    		   // Type 6 means attribute and measure references are resolved in the facts.
    		   myObjectType = MetaObjectBase.OBJECT_TYPE_FACTS;  // facts attribute
    		   myFacts = (Facts)myAttribute.getParent();
    	   }
    	   else
    	   {
    		   // Errors go to metaMessage when one is given, and to message() otherwise.
    		   if(metaMessage != null)
    			   metaMessage.addErrorMessage("SQLExpression object:  Unknown owner object");
    		   else
        		   message("SQLExpression object:  Unknown owner object");
    		   
    		   return false;
    	   }
       }
	   else if (getParent() instanceof Measure)
	   {
		   myObjectType = MetaObjectBase.OBJECT_TYPE_FACTS;  // facts attribute
		   Measure myMeasure = (Measure)getParent();
		   // A measure's parent is cast to Facts with no check.
		   myFacts = (Facts)myMeasure.getParent();
	   }
	   else
   	   {
		   if(metaMessage != null)
			   metaMessage.addErrorMessage("SQLExpression object:  Unknown owner object");
   		   else
       		   message("SQLExpression object:  Unknown owner object");
		   
		   return false;
   	   }
       
       
       // Each pass takes whichever of attributeRef, column and measureRef appears earliest, so
       // parameters keep the order they have in the document, which the {$$n} positions depend on.
       while (true)
       {
          indices[0] = construct.indexOf("<attributeRef ", startIndex);
          indices[1] = construct.indexOf("<column ", startIndex);
          indices[2] = construct.indexOf("<measureRef ", startIndex);

          int minimumIndex = 0;
          int minimumint = -1;
        	
          for (int i=0; i<3; i++)
          {
        	 // An index of -1 means the tag was not found; the first tag found sets the current
        	 // minimum.
        	 if ((indices[i] != -1) && ((minimumint == -1) || (indices[i] < minimumIndex)))
       		 {
       			 minimumint = i;
       		 	 minimumIndex = indices[i];
       		 }
          }
           
          if (minimumint == -1)
          {
    	     // Reaching here after the whole string has been consumed is the only successful exit;
    	     // an element with no parameters also returns true.
    	     return true;  // No more parameter references. Return true.
          }
           
          else if (minimumint == 0)  // Currently in an attributeRef definition
          {
             // Assumes the tag is self-closing; the +2 moves past "/>". For example, a tag at 10
             // ending "/>" at 40 gives a substring from 10 to 42.
             int myEndIndex = construct.indexOf("/>", minimumIndex + "attributeRef".length() + 1) + 2;

             String myString = construct.substring(minimumIndex, myEndIndex);
             Attribute myAttributeRef = new Attribute(myString);
             
             Attribute myAttribute = null;
             
             // A reference that cannot be resolved aborts the load; parameters added before that
             // point remain in the collection.
             if (myObjectType == MetaObjectBase.OBJECT_TYPE_DIMENSION)
            	 myAttribute = myDimension.getAttribute(myAttributeRef);
             else if (myObjectType == MetaObjectBase.OBJECT_TYPE_FACTS)
            	 myAttribute = myFacts.getAttribute(myAttributeRef);
             
             if (myAttribute == null)
             {
            	 if(metaMessage != null)
            		 metaMessage.addErrorMessage("Cannot find the referenced attribute object: " + myAttributeRef);
        		 else
            		 message("Cannot find the referenced attribute object: " + myAttributeRef);
        		 
        		 return false;
             }
 			mParameterCol.add(myAttribute);
             startIndex = myEndIndex;
          }
          
          else if (minimumint == 1)  // Currently in a column definition
          {
             int myEndIndex = construct.indexOf("/>", minimumIndex + "column".length() + 1) + 2;
             
             String myString = construct.substring(minimumIndex, myEndIndex);
             Column myColumn = new Column(myString);
             // Columns are owned by this expression, whereas attribute and measure parameters are
             // shared objects looked up in the model.
             myColumn.setParent(this);
             myColumn.setObjectType(13);  // SQL expression column
             mParameterCol.add(myColumn);
             startIndex = myEndIndex;
          }
          
   	      else  // minimumint == 2     Facts <measureRef ...
    	  {
  	         int myEndIndex = construct.indexOf("/>", minimumIndex + "measureRef".length() + 1) + 2;
             String myString = construct.substring(minimumIndex, myEndIndex);
             Measure myMeasureRef = new Measure(myString);
             
             Measure myMeasure = null;
             
             // Measure references are resolved only under facts; in a dimension attribute they are
             // always reported as not found.
             if (myObjectType == MetaObjectBase.OBJECT_TYPE_FACTS)
            	 myMeasure = myFacts.getMeasure(myMeasureRef);
             
             if (myMeasure == null)
             {
            	 if(metaMessage != null)
            		 metaMessage.addErrorMessage("Cannot find the referenced measure object: " + myMeasureRef);
        		 else
            		 message("Cannot find the referenced measure object: " + myMeasureRef);
        		 
        		 return false;
             }
			
             mParameterCol.add(myMeasure);
             startIndex = myEndIndex;
   	     }
       }
    }   
    
    
    // ************************************************************ //
    //  Others
    // ************************************************************ //      
    @Override
    void dump(int spaces, boolean streaming)
    {
    	// Prints the indentation for the separator line.
    	for (int j=0; j<spaces; j++)
    	{
    		System.out.print(" ");
    	}
    	System.out.println("-------------------------------------------------------------");
    	
    	
		// Output the SQLExpression part
		for (int j=0; j<spaces; j++)
		{
			System.out.print(" ");
		}
	   
		System.out.println("SQL template: " + mTemplate);

    	
   		int mySize = mParameterCol.size();
   		for(int i=0; i<mySize; i++)
   		{                                
   			MetaObjectBase myObject = null;
   			
   			// Parameter types other than Attribute, Column or Measure leave myObject null.
   			if (mParameterCol.get(i) instanceof Attribute)
 	   		{
   				myObject = (Attribute)mParameterCol.get(i);
 	   		}
   			else if (mParameterCol.get(i) instanceof Column)
 	   		{
   				myObject = (Column)mParameterCol.get(i);
 	   		}
   			else if (mParameterCol.get(i) instanceof Measure)
 	   		{
   				myObject = (Measure)mParameterCol.get(i);
 	   		}
   			
   			myObject.dump(spaces + 2, false);                          
   		}	      
    }
    
    String getXMLOutput(String label)
    {
    	// Writes only the opening tag; parameters and the end tag are written separately by
    	// writeXMLString.
    	return "<" + label + " template=\"" + convertToXMLChars(mTemplate) + "\">\r\n";
    }
    
    /**
     * Writes the opening tag, then each parameter, then the closing tag, in the same order that
     * load reads them back. Targets other than the three writer types receive nothing for the
     * opening and closing tags.
     */
    protected void writeXMLString(Object targetObject)
    {
    	try
    	{
			if (targetObject instanceof FileWriter)
		    {
				FileWriter fw = (FileWriter)targetObject;
				fw.write(getXMLOutput("sqlExpression"));
		    }
			else if (targetObject instanceof OutputStreamWriter)
			{
				OutputStreamWriter osw = (OutputStreamWriter)targetObject;
				osw.write(getXMLOutput("sqlExpression"));
			}
			else if (targetObject instanceof TextArrayRef)
			{
				TextArrayRef appendString = (TextArrayRef)targetObject;
				appendString.appendText(getXMLOutput("sqlExpression"));
			}
    	
    	
	    	int mySize = mParameterCol.size();
	    	for (int i=0; i<mySize; i++)
	    	{
	    		if (mParameterCol.get(i) instanceof Attribute)
	    		{
	    			Attribute myAttribute = (Attribute)mParameterCol.get(i);
		    		// Attributes and measures are written as references by name, while columns are
		    		// written in full, matching how load treats each kind.
		    		myAttribute.writeXMLStringRef(targetObject,"attributeRef");
	    		}
	    		else if (mParameterCol.get(i) instanceof Column)
	    		{
	    			Column myColumn = (Column)mParameterCol.get(i);
		    		myColumn.writeXMLString(targetObject);
	    		}
	    		else if (mParameterCol.get(i) instanceof Measure)
	    		{
	    			Measure myMeasure = (Measure)mParameterCol.get(i);
	    			myMeasure.writeXMLStringRef(targetObject, "measureRef");
	    		}
	    	}
	    	

			if (targetObject instanceof FileWriter)
		    {
				FileWriter fw = (FileWriter)targetObject;
				fw.write(getXMLOutputEnd("sqlExpression"));
		    }
			else if (targetObject instanceof OutputStreamWriter)
			{
				OutputStreamWriter osw = (OutputStreamWriter)targetObject;
				osw.write(getXMLOutputEnd("sqlExpression"));
			}
			else if (targetObject instanceof TextArrayRef)
			{
				TextArrayRef appendString = (TextArrayRef)targetObject;
				appendString.appendText(getXMLOutputEnd("sqlExpression"));
			}
    	}
    	catch (Exception e)
    	{
    		// Write failures are printed and then discarded; the caller is not told.
    		System.out.println(e);
    	}
    }

    void populateTreeNode(DefaultMutableTreeNode parentNode)
    {
    	// The parameter group node is only added when there is at least one parameter.
    	DefaultMutableTreeNode myTemplateLabelNode = new DefaultMutableTreeNode("Template: " + mTemplate);
    	parentNode.add(myTemplateLabelNode);
    	
    	int mySize = mParameterCol.size();
    	if (mySize > 0)
    	{
	    	DefaultMutableTreeNode myParameterLabelNode = new DefaultMutableTreeNode("(Parameters)");
	    	parentNode.add(myParameterLabelNode);


		   	for (int i=0; i<mySize; i++)
	    	{
	    		MetaObjectBase myObject = mParameterCol.get(i);
	    		if(null != myObject)
				    {
			    		if (mParameterCol.get(i) instanceof Attribute)
			    		{
			    			Attribute myAttribute = (Attribute)myObject;
			    			myAttribute.populateTreeNode(myParameterLabelNode);
			    		}
			    		else if (mParameterCol.get(i) instanceof Column)
			    		{
			    			Column myColumn = (Column)myObject;
			    			myColumn.populateTreeNode(myParameterLabelNode);
			    		}
			    		else if (mParameterCol.get(i) instanceof Measure)
			    		{
			    			Measure myMeasure = (Measure)myObject;
			     			myMeasure.populateTreeNode(myParameterLabelNode);
			    		}
				    }
	    	}
    	}
    }

    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // 	Verify Method and helper Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean verify(int level, MetadataMessage metaMessage) 
    {
    	boolean isValid = true;
    	boolean invalidParentObjExists = false;
    	
    
    	MetaObjectBase parent = getParent();
    	MetaInvalidObject  invalidParentObj = null;
    	
    	// Reuses the parent's existing invalid-object record when the parent is the first entry in
    	// its own list, so errors collect in one place rather than creating a duplicate record.
    	if(parent.getInvalidObjects().size() != 0 && ((MetaInvalidObject) parent.getInvalidObjects().get(0)).getMetaObject() == parent){
    		invalidParentObj = (MetaInvalidObject) parent.getInvalidObjects().get(0);
    		invalidParentObjExists = true;
    	}else{
    		invalidParentObj = new MetaInvalidObject(parent) ;
    	}
    		
    	
    	// 1a. SQL Template should not be empty
    	if ((mTemplate==null) || (mTemplate.trim().length()==0))
    	{
    		String msg = null;
    		if (getParent() instanceof Attribute)
    		{
    			Object[] args ={getParent()};
    			msg = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_A03, args);
    			
    			if(invalidParentObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_A03, msg))
    				logMessage(msg, 2, metaMessage);
    		}
    		else if (getParent() instanceof Measure)
    		{
    			Object[] args ={getParent()};
    			msg = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_M03, args);
    			
    			if(invalidParentObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_M03, msg))
    				logMessage(msg, 2, metaMessage);
    		}
    		isValid = false;
    	}
    	
    	// 1b. SQL Template should not contain aggregation keyword
    	String newTemplateStr = new String("");
    	boolean isBeginSQuote = false;
    	// Removes text inside single quotes, so that keywords appearing in literals are not
    	// flagged. This is run even after a null template was detected above.
    	for (int i=0 ; i<mTemplate.length() ; i++)
    	{
    		char ch;
    		if ((ch = mTemplate.charAt(i)) == '\'')  // it is a single quote
    		{
    			isBeginSQuote = !isBeginSQuote;	
    		}
    		else if (!isBeginSQuote)
        	{	
        		newTemplateStr = newTemplateStr + String.valueOf(ch);
        	}
    		
    	}
    	 	
    	newTemplateStr = newTemplateStr.toUpperCase();
    	
				
		// Aggregate function names; finding one followed by '(' marks the template as invalid.
		// Shorter names such as "COUNT" also match inside "COUNT_BIG" and "REGR_COUNT".
		String[] keyWords = {"AVG","CORRELATION","CORR","COUNT","COUNT_BIG","COVARIANCE","COVAR",
				             "GROUPING","MAX","MIN","NONE","STDDEV","SUM","VARIANCE","VAR",
				             "REGR_AVGX","REGR_AVGY","REGR_COUNT","REGR_INTERCEPT","REGR_ICPT",
				             "REGR_R2","REGR_SLOPE","REGR_SXX","REGR_SXY","REGR_SYY"}; 
						
		for (int i=0 ; i<keyWords.length ; i++)
		{
			// Get the index of the keyword & check whether it is a keyword
			int location = 0;
	        while (true)
	        {
				location = newTemplateStr.indexOf(keyWords[i],location);
				// A match is only treated as a function call when it starts the string or follows
				// whitespace or an arithmetic operator.
				if ( location==-1 || location==newTemplateStr.length() ) { break; }
					
				if (location == 0)  // It is at the beginning
				{
					// It's a keyword & check whether it is followed by ( or not
					location += keyWords[i].length();
					// Skips spaces and tabs up to a possible '('; the scan stops at the end of the
					// string.
					for (;location < newTemplateStr.length() && (newTemplateStr.charAt(location) == '\t' || newTemplateStr.charAt(location) == ' ') ;location++);
					if (location < newTemplateStr.length() && newTemplateStr.charAt(location) == '(')
					{
						String msg = null;
						if (getParent() instanceof Attribute)
						{
							msg = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_A04);
							if(invalidParentObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_A04, msg))
								logMessage(msg, 2, metaMessage);
							
						}
						else if (getParent() instanceof Measure)
						{
							msg = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_M04);
							if(invalidParentObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_M04, msg))
								logMessage(msg, 2, metaMessage);
						}
						isValid = false;
						// One violation per keyword is enough; the search moves on to the next
						// keyword.
						break;							
					}
					location += keyWords[i].length();
				}
				else
				{
					if ( (newTemplateStr.charAt(location-1)==' ')  ||
						 (newTemplateStr.charAt(location-1)=='\t') ||
						 (newTemplateStr.charAt(location-1)=='+')  ||
						 (newTemplateStr.charAt(location-1)=='-')  ||
						 (newTemplateStr.charAt(location-1)=='*')  ||
						 (newTemplateStr.charAt(location-1)=='/') )
					{
						// It's a keyword & check whether it is followed by ( or not
						location += keyWords[i].length();
						for (;location < newTemplateStr.length() && (newTemplateStr.charAt(location) == '\t' || newTemplateStr.charAt(location) == ' ') ;location++);
						if (location < newTemplateStr.length() && newTemplateStr.charAt(location) == '(')
						{
							String msg = null;
							if (getParent() instanceof Attribute)
							{
								msg = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_A04);
								if(invalidParentObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_A04, msg))
									logMessage(msg, 2, metaMessage);
								
							}
							else if (getParent() instanceof Measure)
							{
								msg = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_M04);
								if(invalidParentObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_M04, msg))
									logMessage(msg, 2, metaMessage);
							
							}
							isValid = false;
							break;							
						}
						location += keyWords[i].length();
					}
					else
					{
						location += keyWords[i].length();
					}

				}
	        }
		}

    	// 2a - List of format tokens within "{}" 
    	Vector tokenStr = new java.util.Vector();
	    String tempStr = new String("");
	    boolean isToken = false;   // to indicate currently within "{" and "}" or not
	    char currChar;    
	    for (int i=0 ; i<mTemplate.length() ; i++)
	    {
	    	currChar = mTemplate.charAt(i);
	    	// Collects the text between '{' and '}'. Tokens not of the form "$$" followed by an
	    	// integer are errors; the rest are parsed as integers and recorded once each.
	    	if (currChar == '{')
	    	{
	    		isToken = true;
	    	}    
	    	else if (currChar == '}')
	    	{
	    		isToken = false;
	    		
	    		if (!tempStr.startsWith("$$") || !isInteger(tempStr.substring(2)))
	    		{
	    			String msg = null;
	    			if (getParent() instanceof Attribute)
	    			{
	    				Object[] args ={getParent()};
	    				msg = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_A05, args);
	    				if(invalidParentObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_A05, msg))
	    					logMessage(msg, 2, metaMessage);
	    				 				
	    			}
	    			else if (getParent() instanceof Measure)
	    			{
	    				Object[] args ={getParent()};
	    				msg = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_M12, args);	
	    				if(invalidParentObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_M12, msg))
	    					logMessage(msg, 2, metaMessage);
	    				
	    			}
					isValid = false;
				}
				else  // {$$1}
				{
					tempStr = tempStr.substring(2);
					// The suffix has already been checked to be an integer.
					int num = new Integer(tempStr).intValue();
					if (!tokenStr.contains(num))
						tokenStr.add(new Integer(num));
					// tempStr is only reset on success, so after a bad token its text carries over
					// into the next token.
					tempStr = new String("");
				}
				    		
	    	}
	    	else
	    	{
	    		if (isToken)
	    			tempStr = tempStr + String.valueOf(currChar);
	    	}
	    }
	    
	    // 2b - The {num} in template should be unique & sequential, starting from 1
	    for (int i=0 ; i< tokenStr.size() ; i++)
	    {
		    // Distinct positions must be exactly 1 to n. For example, {$$1}{$$3} gives the size 2
		    // but 2 is missing, so it is an error.
		    if (!tokenStr.contains(i+1) )
		    {
		    	String msg = null;
		    	if (getParent() instanceof Attribute)
		    	{
		    		Object[] args ={getParent(),getTemplate()};
		    		msg = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_A05, args);
		    		if(invalidParentObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_A05, msg))
		    			logMessage(msg, 2, metaMessage);	    							
		    	}
		    	else if (getParent() instanceof Measure)
		    	{
		    		Object[] args ={getParent(),getTemplate()};
		    		msg = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_M12, args);
		    		if(invalidParentObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_M12, msg))
		    			logMessage(msg, 2, metaMessage);	    			
		    	}		    	
		    	isValid = false;
		    	
		    }
		}
	    
		// 3. The number of format token should match the number of parameters on this SQL Expression 
	    if (mParameterCol.size() != tokenStr.size())
	    {
	    	String msg = null;
	    	if (getParent() instanceof Attribute)
	    	{
	    		Object[] args ={getParent(),getTemplate()};
	    		msg = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_A06, args);
	    		if(invalidParentObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_A06, msg))
	    			logMessage(msg, 2, metaMessage);	    		
	    	}
	    	else if (getParent() instanceof Measure)
	    	{
	    		Object[] args ={getParent(),getTemplate()};	
	    		msg = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_M13, args);
	    		if(invalidParentObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_M13, msg))
	    			logMessage(msg, 2, metaMessage);	    		
	    	}	    	
	    	isValid = false;
	    }
			    
		// The parent is registered as invalid once, and only when this expression itself failed.
		if(!isValid && !invalidParentObjExists){
			parent.addInvalidObject(invalidParentObj);
		}
    
	    // Verify each of the Parameter Col object
	    int paraNum = mParameterCol.size();
	    for (int i=0 ; i<paraNum ; i++)
	    {
	    	MetaObjectBase metaObj = mParameterCol.get(i);

	    	// Verify status 2 means not yet verified, 1 means invalid and 0 means valid;
	    	// parameters that were already verified are not checked again.
	    	if (metaObj.getVerifyStatus() == MetaObjectBase.UNCHECKED)  // not yet verified
	    	{
	    		if (!metaObj.verify(level, metaMessage)) 
	    		{
	    			addInvalidObjects(metaObj.getInvalidObjects());
	    			isValid = false;
	    		} 
	    	} else if (metaObj.getVerifyStatus() == MetaObjectBase.INVALID)  // invalid
	    	{
	    		addInvalidObjects(metaObj.getInvalidObjects());
	    		isValid = false;
	    	}
	    }
	    if (isValid) {
	    	setVerifyStatus(MetaObjectBase.VALID);
	    } else {
	    	setVerifyStatus(MetaObjectBase.INVALID);
	    }
	    
		return isValid;
	 }
    
    
	private static boolean isInteger(String inStr)
	{
		try
		{
			Integer.parseInt(inStr);
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}
	
	/**
	 * Checks for input object in the parameter collection of the SQL Expression.
	 *
	 * @param inObject The object to be looked for.
	 * @return True if the input MetaObject is in the parameter collection; false otherwise.
	 */
	public boolean isCircular(Object inObject)
	{
		// Recurses through the parameters of attribute and measure parameters; columns cannot form
		// cycles.
		for (int i=0; i<mParameterCol.size(); i++)
		{
			if (mParameterCol.get(i) instanceof Attribute)
			{
				Attribute myAttribute = (Attribute)mParameterCol.get(i);
				
				if ( myAttribute.equals(inObject) )
				{
					return true;
				}
				
				if (myAttribute.isCircular(inObject))
				{
					return true;
				}
			}
			else if (mParameterCol.get(i) instanceof Measure)
			{
		  		Measure myMeasure = (Measure)mParameterCol.get(i);
		  		
		   		if ( myMeasure.equals(inObject) )
		   		{
		   			return true;
		   		}
		   		
				if (myMeasure.isCircular(inObject))
				{
					return true;
				}
			}
		}
			
		return false;	
	}
	
	/**
	 * Checks for equality of SQLExpression.
	 *
	 * @param inObj SQLExpression object to compare with.
	 * @return True if the input SQLExpression is equals to this one; false otherwise.
	 */
	@Override
	public boolean equals(MetaObjectBase inObj)
	{
		if (!(inObj instanceof SQLExpression))
		{
			return false;
		}
		
		SQLExpression myExpression = (SQLExpression) inObj;
		
		// Compares toString first, then the parameters in order, then the template; parameter
		// order is significant.
		if (!toString().equals(myExpression.toString()))
		{
			return false;
		}
		
		int size1 = getParameterCol().size();
		int size2 = myExpression.getParameterCol().size();
		
		if (size1 != size2)
		{
			return false;
		}
		else
		{
			for (int i=0; i<size1; i++)
			{
				MetaObjectBase obj1 = getParameterCol().get(i);
				MetaObjectBase obj2 = myExpression.getParameterCol().get(i);
				
				if (!obj1.equals(obj2))
				{
					return false;
				}
				else
					continue;
			}
		}

		if(!mTemplate.equals(myExpression.getTemplate()))
		{
			return false;
		}
		
		return true;	
	}
}
