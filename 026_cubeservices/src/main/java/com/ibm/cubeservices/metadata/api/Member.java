package com.ibm.cubeservices.metadata.api;

import com.ibm.jndisp.util.TextArrayRef;

import java.io.FileWriter;
import java.io.OutputStreamWriter;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A Member object contains the metadata information required to populate a
 * specific cell in a cube.
 */
public class Member extends MetaObjectBase
{
	private String				mParentName;
	private String				mMDXExpression;
    private int                 mSolveOrder;	

    
    public Member(String schema, String name)
	{
		// The schema argument is ignored; "MDX" is passed to the base class in its place.
		super("MDX", name);
		initialize();
	}

	/*
	  * Constructor that builds a Member object from a specific input string.
	  * <p>
	  * The parentName attribute is read from the input string with
	  * <code>MetaObjectBase.findFieldValue()</code>.
	  * <p>
	  * The assigned value may be random at this point.  It is possible the
	  * Member metadata object does not exist in the warehouse database.  Its
	  * referenced parent name may not be in the warehouse database either.
	  *  
	  * @param	inString	input string
	  */
	Member(String inString)
	{
		super(inString);
		// Only the parent name is read from the input string; the expression and solve order take
		// fixed defaults.
		mParentName = findFieldValue(inString,"parentName",0);

		/*
		 * "NA" is a placeholder so the expression is never null.
		 */
		mMDXExpression = "NA";
		mSolveOrder	   = 0 ;
	}

	/*
	 * Initialize all of the member variables for this object.
	 */
	void initialize()
	{
		mParentName		= null;
		mMDXExpression  = "NA";
		mSolveOrder		= 0 ;
	}
	
	/*
	 * Methods that are for general use.
	 */
    /**
* Gets the mdx parent name.
*/
	public String getParentName()
	{
		return mParentName;
	}

    /**
* Sets the mdx parent name.
*/
	public void setParentName(String value)
	{
		mParentName = value;
	}

    /**
* Gets the mdx expression.
*/
	public String getMDXExpression()
	{
		return mMDXExpression;
	}

    /**
* Sets the mdx expression.
*/
    public void setMDXExpression(String value) 
    {
        mMDXExpression = value;
    }

    /**
* Gets the solve order of this mdx statement.
*/
    public int getSolveOrder() 
    {
        return mSolveOrder;
    }
    /**
* Sets the solve order of this mdx statement.
*/
    public void setSolveOrder(int value)
    {
        mSolveOrder = value;
    }

	/*
	 * Internal methods
	 */

	/*
	 * Loads the member's metadata from the given XML construct.
	 */
    void load(String construct, MetadataMessage messages) throws MetadataException 
	{
		int		index = 0;
		int		tagStart = 0;
		int		tagEnd   = 0;
		String  onerow   = null;
		String  label    = null;
		String  value    = null;
			
        /*
         * Flags used to make sure the tags investigated have been specified and parsed.  It 
         * is not legal to not specify them.  That means the input construct is not the right 
         * input string to construct this object.
         */
        boolean bParentSpecified = false;
        boolean bMDXExpressionSpecified = false;
        
        /*
         * detect parent name
         */
        label = "<parent name=";
        // The parent tag is required: if it is missing, or its "/>" is missing, this load logs an
        // error and throws before anything else is read.
        if((tagStart = construct.indexOf(label, index)) != -1) {
            tagEnd = construct.indexOf("/>", tagStart + String.valueOf(label).length());
            if (tagEnd == -1) {
                Object[] args = new Object[1];
                args[0] = "parent name";
                String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_XML_CLOSING_TAG_NOT_FOUND", args);
                logMessage(formattedMsg, 2, messages); 
                throw new MetadataException.ClosingTagNotFound(args);
            }          
            onerow = construct.substring(tagStart, tagEnd);
            // The value is read from the tag text only, which ends just before "/>", so a later
            // tag's attributes cannot be picked up here.
            mParentName = findFieldValue(onerow, "<parent name", 0);
            // Skips past "/>" so the next tag search starts after this one; the tags must
            // therefore appear in the order parent, mdxExpression, solveOrder.
            index = tagEnd + 2; 
            bParentSpecified = true;
        }
       
        if (bParentSpecified == false) {
            Object[] args = new Object[1];
            args[0] = "parent name";
            String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_XML_CONSTRUCT_NOT_FOUND", args);
            logMessage(formattedMsg, 2, messages); 
            throw new MetadataException.XMLConstructNotFound(args);
        }
        
        /* 
		 * detect mdx expression
		 */
		label = "<mdxExpression template=";
		// Searched from after the parent tag, so an mdxExpression placed before the parent is
		// treated as missing and throws.
		if((tagStart = construct.indexOf(label, index)) != -1) {
            tagEnd = construct.indexOf("/>", tagStart + String.valueOf(label).length());
            if (tagEnd == -1) {
                Object[] args = new Object[1];
                args[0] = "mdxExpression template";
                String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_XML_CLOSING_TAG_NOT_FOUND", args);
                logMessage(formattedMsg, 2, messages); 
                throw new MetadataException.ClosingTagNotFound(args);
            }          
            onerow = construct.substring(tagStart, tagEnd);
			mMDXExpression = findFieldValue(onerow, "<mdxExpression template",0);
			// Stored in decoded form; writeXMLString encodes it again with convertToXMLChars when
			// writing, so both sides must stay in step.
			mMDXExpression = convertFromXMLChars(mMDXExpression);
            index = tagEnd + 2;
            bMDXExpressionSpecified = true;
		}
		
        if (bMDXExpressionSpecified == false) {
            Object[] args = new Object[1];
            args[0] = "mdxExpression template";
            String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_XML_CONSTRUCT_NOT_FOUND", args);
            logMessage(formattedMsg, 2, messages); 
            throw new MetadataException.XMLConstructNotFound(args);
        }
        
		/* 
		 * detect solve order
		 */
		label = "<solveOrder value=";
		// The solve order tag is optional: if it is absent, mSolveOrder keeps its earlier value
		// and no error is raised.
		if((tagStart = construct.indexOf(label, index)) != -1) {
		    tagEnd = construct.indexOf("/>", tagStart + String.valueOf(label).length());
            if (tagEnd == -1) {
				Object[] args = new Object[1];
                args[0] = "solveOrder value";
                String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_XML_CLOSING_TAG_NOT_FOUND", args);
                logMessage(formattedMsg, 2, messages); 
                throw new MetadataException.ClosingTagNotFound(args);
            }

            onerow = construct.substring(tagStart, tagEnd);
            value = findFieldValue(onerow, "<solveOrder value", 0);
			
			if (value == null || value.trim().length() == 0)
			{
				// Default to no solve order when none is given.
				mSolveOrder = 0;
			}
			else
			{
				try
				{
					// Text that is not a whole number, such as "1.5", or that is beyond int range,
					// throws InvalidSolveOrderValue, with the qualified member name for the
					// message.
					mSolveOrder = Integer.valueOf(value).intValue();
				}
				catch (NumberFormatException ex)
				{
				    Object[] arguments = new Object[2];
		            arguments[0] = getDefaultMDXExpression();
		            arguments[1] = value;
	                throw new MetadataException.InvalidSolveOrderValue(arguments);
				}
				
				// Zero is allowed; only values below zero are rejected. For example, "-3" throws
				// with the arguments "Parent.Name" and "-3".
				if (mSolveOrder < 0)
				{
                    Object[] arguments = new Object[2];
                    arguments[0] = getDefaultMDXExpression();
                    arguments[1] = Integer.toString(mSolveOrder);
                    throw new MetadataException.NegativeSolveOrderValue(arguments);
				}
			}
            index = tagEnd + 2;
		}
    }

	/*
	  * Dumps contents of Member object
	  */
	@Override
	void dump(int indent, boolean bChildren)
	{
		for (int i=0; i<indent; i++)
			System.out.print(" ");
		System.out.println("-------------------------------------------------------------");
		for (int i=0; i<indent; i++)
			System.out.print(" ");
		System.out.println("Member object: " +getParentName() +"." +getName());
		if (bChildren == false)
			return;

		if (mMDXExpression != null && mMDXExpression.length() != 0)
		{
		    for (int i=0; i<indent+2; i++)
			    System.out.print(" ");
			System.out.println("-------------------------------------------------------------");
		    for (int i=0; i<indent+2; i++)
			    System.out.print(" ");
			System.out.println("MDXExpression: "+mMDXExpression);
		}
		for (int i=0; i<indent+2; i++)
			System.out.print(" ");
		System.out.println("-------------------------------------------------------------");
			
		for (int i=0; i<indent+2; i++)
			System.out.print(" ");
		System.out.println("SolveOrder: " + String.valueOf(mSolveOrder));
	}

	@Override
	String getXMLOutput(String objectLabel, int option)
	{
		String desc;
		// The comments attribute is written only when the comment is neither "NA" nor empty.
		// getComment() must not return null, or this line throws.
		if ((!getComment().equals("NA")) && (getComment().length() != 0))
		{ 
			desc = "<"+objectLabel + " name=\""+
							convertToXMLChars(getName()) +
							"\" schema=\""+
							convertToXMLChars(getSchema())+
							"\" businessName=\""+
							convertToXMLChars(getBusinessName()) +
							"\" comments=\""+
							convertToXMLChars(getComment()) +
							"\">\r\n";		
		}
		else
		{
			desc = "<"+objectLabel + " name=\""+
							convertToXMLChars(getName()) +
							"\" schema=\""+
							convertToXMLChars(getSchema())+
							"\" businessName=\""+
							convertToXMLChars(getBusinessName()) +
							"\">\r\n";
		}
		return desc;
	}

	protected void writeXMLString(Object outputDev, int option, String label)
	{
	    // Option 0 writes nothing, not even the opening or closing tag.
	    if(option == 0) return;
	    
		try { 
			String parentNameXML = null;
			if ((mParentName != null) && (mParentName.length() != 0))
			{
				// The parent name is written without convertToXMLChars, unlike the expression, so
				// any quotes or ampersands in it pass through as they are.
				parentNameXML = "<parent name=\""+mParentName+"\"/>\r\n";
			}
			if (outputDev instanceof FileWriter)
			{
				((FileWriter)outputDev).write(getXMLOutput(label, option));
				if (parentNameXML != null)
					((FileWriter)outputDev).write(parentNameXML);
			}
			else if (outputDev instanceof OutputStreamWriter)
			{
				((OutputStreamWriter)outputDev).write(getXMLOutput(label, option));
				if (parentNameXML != null)
					((OutputStreamWriter)outputDev).write(parentNameXML);
			}
			else if (outputDev instanceof TextArrayRef)
			{
				((TextArrayRef)outputDev).appendText(getXMLOutput(label, option));
				if (parentNameXML != null)
					((TextArrayRef)outputDev).appendText(parentNameXML);
			}

			String mdxExpXML = null;
			if (mMDXExpression != null)
			{
				mdxExpXML = "<mdxExpression template=\""+convertToXMLChars(mMDXExpression)+"\"/>\r\n";
			}

            String solveXML = "<solveOrder value=\"" + String.valueOf(mSolveOrder) + "\"/>\r\n";

			if (outputDev instanceof FileWriter)
			{
				// The solveOrder tag is written only together with an expression. A null
				// expression drops both tags, and load then cannot read this member back.
				if (mdxExpXML != null)
				{
					((FileWriter)outputDev).write(mdxExpXML);
                    ((FileWriter)outputDev).write(solveXML);
            }
				((FileWriter)outputDev).write(getXMLOutputEnd(label));
			}
			else if (outputDev instanceof OutputStreamWriter)
			{
				if (mdxExpXML != null)
				{
					((OutputStreamWriter)outputDev).write(mdxExpXML);
                    ((OutputStreamWriter)outputDev).write(solveXML);
				}
				((OutputStreamWriter)outputDev).write(getXMLOutputEnd(label));
			}
			else if (outputDev instanceof TextArrayRef)
			{
				if (mdxExpXML != null)
				{
					((TextArrayRef)outputDev).appendText(mdxExpXML);
                    ((TextArrayRef)outputDev).appendText(solveXML);
				}
				((TextArrayRef)outputDev).appendText(getXMLOutputEnd(label));
			}
		}
		catch(Exception e) {
			// Write failures are printed and swallowed, so the caller cannot tell that the output
			// is incomplete.
			System.out.println(e);
		}
	}


	/*
	 * Populates the JTree.
	 */
	void populateTreeNode(DefaultMutableTreeNode node)
	{
		DefaultMutableTreeNode myMemberNode = new DefaultMutableTreeNode(toString());
		
		node.add(myMemberNode);
		
		if (mParentName != null)
		{
			DefaultMutableTreeNode myParentNameNode = 
				new DefaultMutableTreeNode("Parent Name: "+mParentName);
			myMemberNode.add(myParentNameNode);
		}
		
		if (mMDXExpression != null)
		{
			DefaultMutableTreeNode myMDXExpressionLabelNode = 
				new DefaultMutableTreeNode("MDX Exp: "+mMDXExpression);
			myMemberNode.add(myMDXExpressionLabelNode);

            DefaultMutableTreeNode mySolveOrderNode =
                new DefaultMutableTreeNode("SolveOrder: " + String.valueOf(mSolveOrder));
            myMemberNode.add(mySolveOrderNode);
        }
		
	}

    @Override
    public boolean equals(MetaObjectBase mdbase)
    {
        if ( mdbase instanceof Member == false )
            return false;
        Member b = (Member) mdbase;
        // toString() stands in for the base identity. The solve order, expression and parent name
        // are compared as well, treating null as equal only to null.
        return this.toString().equals(b.toString())
            && this.mSolveOrder == b.getSolveOrder()
            && (this.mMDXExpression == null ? b.getMDXExpression() == null : this.mMDXExpression.equals(b.getMDXExpression()))
            && (this.mParentName == null ? b.getParentName() == null : this.mParentName.equals(b.getParentName()));
    }
    
    @Override
    public boolean verify(int level, MetadataMessage db) {
        boolean isValid = true;
     
        // No checks are made, so isValid stays true and the status is always set to 0 after the
        // invalid list is cleared.
        this.clearInvalidObjects();
        
        if ( isValid ) setVerifyStatus(MetaObjectBase.VALID);
        else           setVerifyStatus(MetaObjectBase.INVALID);
        return isValid;
    }

    /*
     * Returns the member name, qualified with the parent name when one is set.
     */
    public String getDefaultMDXExpression()
    {
    	String defaultName = "";
    	// "NA" is treated like null: for example, parent "NA" with name "Sales" gives "Sales", and
    	// parent "Region" gives "Region.Sales".
    	if (this.getParentName() != null && !this.getParentName().equals("NA"))
    	{
    		defaultName += this.getParentName()+".";
    	}
    	defaultName += this.getName();
    	return defaultName;
    }
    
}
