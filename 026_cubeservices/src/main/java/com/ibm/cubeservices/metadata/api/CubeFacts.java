package com.ibm.cubeservices.metadata.api;

import com.ibm.jndisp.util.TextArrayRef;

import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Represents the Metadata CubeFacts object.
 */

public class CubeFacts extends MetaObjectBase
{
	/**
	 * Measures held by this object, in insertion order; the order is kept when writing the XML and
	 * when comparing two objects.
	 */
	private UniqueVector mMeasureCol;
	/**
	 * Members held here as calculated measures; a Member is identified by schema, name and parent
	 * name, not by schema and name alone.
	 */
	private UniqueVector mMemberCol;
	/**
	 * Holds either a Measure or a Member, or null when no default measure is set; callers must
	 * test the type before casting.
	 */
	private MetaObjectBase mDefaultMeasure;
	/** Object type label - for utility use */
	public static final String cubeFactsObjLabel = "cubeFacts";

	/**
	 * Constructor for the CubeFacts objects.
	 */

	public CubeFacts(String schema, String name)
	{
		super(schema, name);
		initialize();	// Perform common initialize tasks
	}

	// Constructor building the object from its reference string.
	CubeFacts(String text)
	{
		super(text);
		initialize();	// Perform common initialize tasks
	}
    
	/**
	 * Called by every constructor so both start with empty collections and no default measure.
	 */
	void initialize()
	{
		mMeasureCol = new UniqueVector(2, 2);
		mMemberCol = new UniqueVector(4, 4);
		mDefaultMeasure = null;
	}

	/**
	 * Gets the CubeFacts owned Measure object given the name
	 *
	 * @param schema  	Schema name of the Measure object.
	 * @param name  	Name of the Measure object.
	 * @return          Measure object
	 */

	public Measure getMeasure(String schema, String name)
	{
		return (Measure) mMeasureCol.getObject(schema, name);
	}

	/**
	 * Gets the CubeFacts owned Measure object given the name
	 *
	 * @param value  	Measure object.
	 * @return          Measure object
	 */

	public Measure getMeasure(Measure value)
	{
		return (Measure) mMeasureCol.getObject(value);
	}

	/**
	 * Gets the CubeFacts owned Measure object given the name.
	 *
	 * @param value  	Measure object.
	 * @return          Measure object
	 */

	public Measure getMeasure2(Measure value)
	{
		return (Measure) mMeasureCol.getObject2(value);
	}

	/**
	 * Adds the Measure object to the collection on the CubeFacts object.
	 *
	 * @param value  Measure object to be added.
	 */

	public void setMeasure(Measure value)
	{
		mMeasureCol.add(value);
	}

	/**
	 * Adds the Measure object to the collection on the CubeFacts object.
	 *
	 * @param value  Measure object to be added.
	 */

	public void addMeasure(Measure value, MetadataMessage mdMessage) throws MetadataException
	{
		mMeasureCol.addObject(value, mdMessage);
	}

	/**
	 * Remove the Measure object from the collection on the CubeFacts object.
	 *
	 * @param value  	Measure object to be removed.
	 */

	public void removeMeasure(Measure value)
	{
		mMeasureCol.removeObject(value);
	}

	/**
	 * Gets the CubeFactsObject owned MeasureCol collection
	 *
	 * @return UniqueVector object
	 */

	public UniqueVector getMeasureCol()
	{
		return mMeasureCol;
	}

	/**
	 * Removes all the objects from CubeFacts owned MeasureCol collection
	 */

	public void removeMeasureCol()
	{
		mMeasureCol.removeAllElements();
	}

	/**
	 * Gets the CubeFacts owned Member object given the name
	 *
	 * @param ID  Name of the Member object.
	 * @param parentName 	Name of the parent
	 * @return          Member object
	 */

	public Member getMember(String ID, String parentName)
	{
		// Linear scan matching the member's toString() and parent name; it returns the first
		// match, or null when none matches.
		int size = mMemberCol.size();
		Member myMember;
		for (int i=0; i<size; i++)
		{
			myMember = (Member) mMemberCol.get(i);
			if ( ( myMember.toString().equals(ID) ) && ( myMember.getParentName().equals(parentName)) )
			return myMember;
		}
		return null;
	}

	/**
	 * Gets the CubeFacts owned Member object given the name
	 *
	 * @param schema  	Schema name of the Member object.
	 * @param name  	Name of the Member object.
	 * @param parentName 	Name of the parent
	 * @return          Member object
	 */

	public Member getMember(String schema, String name, String parentName)
	{
		int size = mMemberCol.size();
		Member myMember;
		for (int i=0; i<size; i++)
		{
			myMember = (Member) mMemberCol.get(i);
			// All three parts must match; two members with the same schema and name but different
			// parents are different objects.
			if ( ( myMember.getSchema().equals(schema) ) && ( myMember.getName().equals(name)) && ( myMember.getParentName().equals(parentName)) )
			return myMember;
		}
		return null;
	}

	/**
	 * Gets the CubeFacts owned Member object given the name
	 *
	 * @param member  	Member object.
	 * @return          Member object
	 */

	public Member getMember(Member member)
	{
		return getMember(member.getSchema(), member.getName(), member.getParentName());
	}

	/**
	 * Gets the CubeFacts owned Member object given the name.
	 *
	 * @param member  	Member object.
	 * @return          Member object
	 */

	public Member getMember2(Member member)
	{
		// Unlike getMember(Member), this lookup goes through the collection's own getObject2 match
		// rule.
		return (Member) mMemberCol.getObject2(member);
	}

	/**
	 * Adds the Member object to the collection on the CubeFacts object.
	 *
	 * @param member  Member object to be added.
	 */

	public void addMember(Member member)
	{
		// Adds without the duplicate or collision checks that the two-argument overload performs.
		mMemberCol.add(member);
	}

	/**
	 * Adds the Member object to the collection on the CubeFacts object.
	 *
	 * @param value  		Member object to be added.
	 * @param mdMessage 	MetadataMessage object to record messages from API
	 */

	public void addMember(Member value, MetadataMessage mdMessage) throws MetadataException
	{
		MetaObjectBase myObject;
        // An object already held under the getObject2 rule is skipped with an info message rather
        // than added twice.
        myObject = getMember2(value);
        Object[] arguments;
        String pattern;
        		
        if( myObject != null )
        {
        	arguments = new Object[] {"Member", value};
        	pattern = MetadataMessageID.getMessage("MD_INFO_API_OBJECT_IGNORED", arguments);
        	value.logMessage(pattern, 0, mdMessage);
        	return;
        }

        // A different object with the same schema, name and parent is a name collision and is
        // rejected with an exception.
        myObject = getMember(value);
        if( myObject != null )
        {
        	throw new MetadataException.ObjectNameCollision(new Object[] {value});
        }

		mMemberCol.add(value);
	}

	/**
	 * Remove the Member object from the collection on the CubeFacts object.
	 *
	 * @param value  	Member object to be removed.
	 */

	public void removeMember(Member value)
	{
		mMemberCol.removeObject(value);
	}

	/**
	 * Gets the CubeFactsObject owned MemberCol collection
	 *
	 * @return UniqueVector object
	 */

	public UniqueVector getMemberCol()
	{
		return mMemberCol;
	}

	/**
	 * Removes all the objects from CubeFacts owned MemberCol collection
	 */

	public void removeMemberCol()
	{
		mMemberCol.removeAllElements();
	}

	/**
	 * Gets the DefaultMeasure object on the CubeFacts object.
	 *
	 * @return 	MetaObjectBase object
	 */

	public MetaObjectBase getDefaultMeasure()
	{
		return mDefaultMeasure;
	}

	/**
	 * Sets the DefaultMeasure object on the CubeFacts object.
	 *
	 * @param measure  MetaObjectBase object - either Measure or Member
	 */

	public void setDefaultMeasure(MetaObjectBase measure)
	{
		// Accepts a Measure or a Member; any other type is stored but is ignored by dump,
		// populateTreeNode and writeXMLString.
		mDefaultMeasure = measure;
	}

	/**
	 * Resolves references in the buffer against the Facts of the owning CubeModel. The parent must
	 * already be a Cube whose parent is a CubeModel, or the casts fail. The sections are read in a
	 * fixed order: measureRef, then calculatedMeasureRef, then defaultMeasureRef.
	 */
	void load(String buffer, MetadataMessage mdMessage) throws MetadataException
	{
		int offset1 = 0;
		int offset2 = 0;
		Vector attrVect = new Vector(1, 1);
		Object[] arguments;
		String pattern;

		// findXMLContent fills element 0 with the reference text, so the vector needs one slot
		// before the first call.
		attrVect.add("NA");

		Cube myCube = (Cube) getParent();
		CubeModel myModel = (CubeModel) myCube.getParent();
		Facts myFacts = myModel.getFacts();

		while ( ( offset2 = findXMLContent(buffer,"measureRef",offset1,attrVect,mdMessage) ) != -1 )
		{
			String t_myString = (String) attrVect.get(0);
			Measure measure = new Measure(t_myString);
			Measure myMeasure = myFacts.getMeasure(measure);
			// A measure that cannot be resolved stops the load; measures already added stay in the
			// collection.
			if ( myMeasure == null )
			{
				arguments = new Object[] {measure.getObjectLabel(), measure};
				pattern = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND", arguments);
				logMessage(pattern, 2, mdMessage);
				throw new MetadataException.ObjectNotFound(arguments);
			}

			mMeasureCol.add(myMeasure);
			// Each search starts where the last one ended, so later sections are found only after
			// earlier ones.
			offset1 = offset2;
		}

		while ( ( offset2 = findXMLContent(buffer,"calculatedMeasureRef",offset1,attrVect,mdMessage) ) != -1 )
		{
			String t_myString = (String) attrVect.get(0);
			Member member = new Member(t_myString);
			Member myMember = myFacts.getMember(member);
			if ( myMember == null )
			{
				arguments = new Object[] {member.getObjectLabel(), member};
				pattern = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND", arguments);
				logMessage(pattern, 2, mdMessage);
				throw new MetadataException.ObjectNotFound(arguments);
			}

			mMemberCol.add(myMember);
			offset1 = offset2;
		}

		// Only the first defaultMeasureRef is read.
		if ( ( offset2 = findXMLContent(buffer,"defaultMeasureRef",offset1,attrVect,mdMessage) ) != -1 )
		{
			String t_myString = (String) attrVect.get(0);
			String ifMember = "parentName=";
			int index = t_myString.indexOf(ifMember);

			// A reference that contains "parentName=" is treated as a Member; any other reference
			// is treated as a Measure.
			if ( index == -1 ) // a measureRef that references a Measure
			{
				Measure measure = new Measure(t_myString);
				// The default is looked up among this object's own collections, so it must appear
				// in one of the earlier sections.
				mDefaultMeasure = getMeasure(measure);
				// An unresolved default only logs an error and leaves the default measure null;
				// unlike the sections above, it does not throw.
				if ( mDefaultMeasure == null )
				{
					arguments = new Object[] {measure.getObjectLabel(), measure};
					pattern = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND", arguments);
					logMessage(pattern, 2, mdMessage);
				}
			}
			else // a measureRef that references a Member
			{
				Member member = new Member(t_myString);
				mDefaultMeasure = getMember(member);
				if ( mDefaultMeasure == null )
				{
					arguments = new Object[] {member.getObjectLabel(), member};
					pattern = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND", arguments);
					logMessage(pattern, 2, mdMessage);
				}
			}
			offset1 = offset2;
		}
	}

	/**
	 * Prints this object indented by level spaces. When bChildren is true, its measures and
	 * members are printed two spaces deeper, without their own children.
	 */
	void dump(int level, boolean bChildren)
	{
		// Space over
		for (int i=0; i<level; i++) { System.out.print(" "); }
		System.out.println("-------------------------------------------------------------");
		for (int i=0; i<level; i++) { System.out.print(" "); }
		System.out.println("CubeFacts object: " + this.toString());

		if (! bChildren) return;

		int size = mMeasureCol.size();
		MetaObjectBase myObject;

		for (int i=0; i<size; i++)
		{
			myObject = (Measure) mMeasureCol.get(i);
			myObject.dump(level+2, false);
		}

		size = mMemberCol.size();

		for (int i=0; i<size; i++)
		{
			myObject = (Member) mMemberCol.get(i);
			myObject.dump(level+2, false);
		}

		if ( mDefaultMeasure != null )
		{
			for (int i=0; i<level+2; i++) { System.out.print(" "); }
			System.out.println("-------------------------------------------------------------");
			for (int i=0; i<level+2; i++) { System.out.print(" "); }
			if ( mDefaultMeasure instanceof Measure )
			{
				System.out.println("DefaultMeasure object: " + mDefaultMeasure.toString());
			}
			else if ( mDefaultMeasure instanceof Member )
			{
				Member myMember = (Member) mDefaultMeasure;
				// A Member default is printed as parentName.name, because its name alone may not
				// be unique.
				System.out.println("DefaultMeasure object: " + myMember.getParentName() + "." + myMember.getName());
			}
		}
	}

	/**
	 * Writes the opening tag, the references, then the closing tag. writeOption 1 and 2 include
	 * calculated members; option 0 leaves them out and adds a factsRef. Output devices of an
	 * unlisted type get only the reference lines. Any exception is printed to stdout and
	 * swallowed.
	 */
	protected void writeXMLString(Object outputDev, int writeOption)
	{
		try
		{
			if (outputDev instanceof FileWriter)
			{
				// Cast to FileWriter if FileWriter
				FileWriter fw = (FileWriter) outputDev;
				fw.write(getXMLOutput(cubeFactsObjLabel, writeOption));
			}
			else if (outputDev instanceof OutputStreamWriter)
			{
				// Cast to OutputStreamWriter if OutputStreamWriter
				OutputStreamWriter osw = (OutputStreamWriter) outputDev;
				osw.write(getXMLOutput(cubeFactsObjLabel, writeOption));
			}
			else if (outputDev instanceof TextArrayRef)
			{
				// Cast to TextArrayRef if TextArrayRef
				TextArrayRef tf = (TextArrayRef) outputDev;
				tf.appendText(getXMLOutput(cubeFactsObjLabel, writeOption));
			}

			int size = mMeasureCol.size();
			for (int i=0; i<size; i++)
			{
				Measure myMeasure = (Measure) mMeasureCol.get(i);
				myMeasure.writeXMLStringRef(outputDev, "measureRef");
			}

			if ( ( writeOption == 1 ) || ( writeOption == 2 ) )
			{
				size = mMemberCol.size();
				for (int i=0; i<size; i++)
				{
					Member myMember = (Member) mMemberCol.get(i);
					myMember.writeXMLStringRef(outputDev, "calculatedMeasureRef", myMember.getParentName());
				}
			}

			if ( mDefaultMeasure != null )
			{
				if ( mDefaultMeasure instanceof Measure )
				{
					Measure myMeasure = (Measure) mDefaultMeasure;
					myMeasure.writeXMLStringRef(outputDev, "defaultMeasureRef");
				}
				else if ( mDefaultMeasure instanceof Member )
				{
					if ( ( writeOption == 1 ) || ( writeOption == 2 ) )
					{
						Member myMember = (Member) mDefaultMeasure;
						myMember.writeXMLStringRef(outputDev, "defaultMeasureRef", myMember.getParentName());
					}
					else if ( writeOption == 0 )
					{
						// In option 0, member references are not written, so a Member default is
						// replaced by the first Measure. If there are no measures, no default is
						// written.
						if (getMeasureCol().size()>0)
						{
							Measure myMeasure = (Measure) getMeasureCol().get(0);
							myMeasure.writeXMLStringRef(outputDev, "defaultMeasureRef");
						}
					}
				}
			}

			if ( writeOption == 0 )
			{
				// Requires the parent chain Cube then CubeModel, just as load does.
				Cube myCube = (Cube) getParent();
				CubeModel myModel = (CubeModel) myCube.getParent();
				Facts myFacts = myModel.getFacts();
				myFacts.writeXMLStringRef(outputDev, "factsRef");
			}

			if (outputDev instanceof FileWriter)
			{
				// Cast to FileWriter if FileWriter
				FileWriter fw = (FileWriter) outputDev;
				fw.write(getXMLOutputEnd(cubeFactsObjLabel));
			}
			else if (outputDev instanceof OutputStreamWriter)
			{
				// Cast to OutputStreamWriter if OutputStreamWriter
				OutputStreamWriter osw = (OutputStreamWriter) outputDev;
				osw.write(getXMLOutputEnd(cubeFactsObjLabel));
			}
			else if (outputDev instanceof TextArrayRef)
			{
				// Cast to TextArrayRef if TextArrayRef
				TextArrayRef tf = (TextArrayRef) outputDev;
				tf.appendText(getXMLOutputEnd(cubeFactsObjLabel));
			}
		}
		catch(Exception ex)
		{
			System.out.println(ex);
		}
	}

	void populateTreeNode(DefaultMutableTreeNode parentNode)
	{
		DefaultMutableTreeNode myCubeFactsNode = new DefaultMutableTreeNode(this.toString());
		parentNode.add(myCubeFactsNode);

		int size = mMeasureCol.size();

		if ( size > 0 )
		{
			DefaultMutableTreeNode myMeasureLabelNode = new DefaultMutableTreeNode("(Measures)");
			myCubeFactsNode.add(myMeasureLabelNode);

			for (int i=0; i<size; i++)
			{
				Measure myMeasure = (Measure) mMeasureCol.get(i);
				if (myMeasure != null) { myMeasure.populateTreeNode(myMeasureLabelNode); }
			}
		}

		size = mMemberCol.size();

		if ( size > 0 )
		{
			DefaultMutableTreeNode myMemberLabelNode = new DefaultMutableTreeNode("(Members)");
			myCubeFactsNode.add(myMemberLabelNode);

			for (int i=0; i<size; i++)
			{
				Member myMember = (Member) mMemberCol.get(i);
				if (myMember != null) { myMember.populateTreeNode(myMemberLabelNode); }
			}
		}

		if ( mDefaultMeasure != null )
		{
			DefaultMutableTreeNode myDefaultMeasureLabelNode = new DefaultMutableTreeNode("(DefaultMeasure)");
			myCubeFactsNode.add(myDefaultMeasureLabelNode);

			if ( mDefaultMeasure instanceof Measure )
			{
				Measure myMeasure = (Measure) mDefaultMeasure;
				myMeasure.populateTreeNode(myDefaultMeasureLabelNode);
			}
			else if ( mDefaultMeasure instanceof Member )
			{
				Member myMember = (Member) mDefaultMeasure;
				myMember.populateTreeNode(myDefaultMeasureLabelNode);
			}
		}
	}

	/**
	 * Only the measures are verified; members and the default measure are not checked. The verify
	 * status is set to 0 when valid and to 1 otherwise.
	 */
	public boolean verify( int recLevel, MetadataMessage mdMessage )
	{
		// Valid only if every referenced Measure verifies
   		boolean isValid = true;

    		// Invalid objects from an earlier run are cleared first so they do not build up.
    		clearInvalidObjects();

    		for (int i=0;i<mMeasureCol.size();i++)
    		{
    			Measure mea = (Measure)this.mMeasureCol.get(i);
    			if( ! mea.verify( recLevel, mdMessage ) )
    			{
    				this.addInvalidObjects(mea.getInvalidObjects());
    				isValid = false;
    			}
    		}

    		if( isValid )
    	    	setVerifyStatus(MetaObjectBase.VALID);
		else
			setVerifyStatus(MetaObjectBase.INVALID);

    		return isValid;
	}

	/**
	 * Overloads equals with a MetaObjectBase parameter rather than overriding Object.equals. The
	 * collections are compared in order, so the same items in a different order are not equal.
	 */
	public boolean equals( MetaObjectBase cubeFacts )
	{
		if(! (cubeFacts instanceof CubeFacts) )
			return false;

		CubeFacts myFacts = (CubeFacts)cubeFacts;

		if( ! this.toString().equals(myFacts.toString()))
			return false;

		MetaObjectBase obj1 = this.mDefaultMeasure;
		MetaObjectBase obj2 = myFacts.getDefaultMeasure();
		// When either default is null the defaults are not compared, so a null default equals any
		// default.
		if( obj1 != null && obj2 != null )
		{
			if(obj1 instanceof Measure && obj2 instanceof Measure )
			{
				Measure m1 = (Measure)obj1;
				Measure m2 = (Measure)obj2;
				// Circular measures are compared by toString alone, which keeps full equality from
				// recursing.
				if( m1.isCircular(m1) && m2.isCircular(m2) )
				{
					if( ! m1.toString().equals(m2.toString()))
						return false;
				}
				else if(!m1.equals(m2))
					return false;
			}
			else if( obj1 instanceof Member && obj2 instanceof Member )
			{
				Member m1 = (Member)obj1;
				Member m2 = (Member)obj2;
				if(!m1.equals(m2))
					return false;
		   }
			else
				return false;
		}

		int size1 = this.getMeasureCol().size();
		int size2 = myFacts.getMeasureCol().size();

		if( size1 != size2 )
			return false;

		for( int i = 0; i< size1; i++ )
		{
			Measure m1 = (Measure)this.getMeasureCol().get(i);
			Measure m2 = (Measure)myFacts.getMeasureCol().get(i);
			if( m1.isCircular(m1) && m2.isCircular(m2) )
			{
				if( ! m1.toString().equals(m2.toString()))
					return false;
			}
			else if(!m1.equals(m2))
				return false;
		}

		size1 = getMemberCol().size();
		size2 = myFacts.getMemberCol().size();

		if( size1 != size2 )
			return false;

		for( int i = 0; i< size1; i++ )
		{
			Member member1 = (Member)getMemberCol().get(i);
			Member member2 = (Member)myFacts.getMemberCol().get(i);
			if( ! member1.equals(member2) )
				return false;
		}

		return true;
	}

	/**
	 * Tests by the Measure's equals, not by identity.
	 */
	public boolean measureIsReferenced(Measure measure)
	{
		int size = mMeasureCol.size();
		Measure myMeasure;
		for (int i=0; i<size; i++)
		{
			myMeasure = (Measure) mMeasureCol.get(i);
			if ( myMeasure.equals(measure) )
			return true;
		}
		return false;
	}

	public boolean memberIsReferenced(Member member)
	{
		int size = mMemberCol.size();
		Member myMember;
		for (int i=0; i<size; i++)
		{
			myMember = (Member) mMemberCol.get(i);
			if ( myMember.equals(member) )
			return true;
		}
		return false;
	}
}
