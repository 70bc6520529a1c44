/*
 * Models one hierarchy of a cube dimension: an ordered list of levels shared with the parent
 * Dimension, calculated members, an optional default member, functional-dependency names, and
 * type, deployment and flag settings. load and the findAndSet* parsers fill it from an XML
 * construct string. writeXMLString and writeXMLStringR3 write it back to a FileWriter,
 * OutputStreamWriter or TextArrayRef, while dump and populateTreeNode display it. verify applies
 * the hierarchy validation rules, records failures as invalid objects and sets a verify status.
 * checkHierarchyCanMap and generateMap flatten the hierarchy into the cube's PropertyMap. load
 * needs the parent to be a Dimension that already holds the referenced levels, and mapping also
 * needs the cube's parent to be a CubeModel.
 */
package com.ibm.cubeservices.metadata.api;

import com.zalnenex.util.PropertyMap;
import com.ibm.jndisp.util.TextArrayRef;

import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public class Hierarchy extends MetaObjectBase
{
	/**
	 * Ordered levels. Order matters in several places: generateMap numbers levels by position, the
	 * recursive rules treat entry 0 as the parent level and entry 1 as the member level, and
	 * equals compares levels pairwise by index.
	 */
	private UniqueVector mLevelCol;
	/**
	 * Calculated members, filled by load from calculatedMember elements and looked up by schema,
	 * name and parent name.
	 */
	private UniqueVector mMemberCol;
	private boolean bHasAllLevel;
	/**
	 * Written as the allMemberName attribute and mapped as allMemberName only while bHasAllLevel
	 * is true. verify requires its trimmed length to be 1 to 128.
	 */
	private String mAllLevelName;
	private boolean bFuncDep;
	/**
	 * Plain strings, compared with equals by getFuncDepName and compared positionally by equals.
	 */
	private UniqueVector2 mFuncDepNameCol;
	/**
	 * Holds one of the *_TYPE constants. It is set only through setters or parsing, so any other
	 * string is kept as given.
	 */
	private String mHierarchyType;
	private String mDeployment;
	/**
	 * Either null, one of the calculated members (when load matches a defaultMemberRef), or a
	 * standalone Member built from an MDX expression.
	 */
	private Member mDefaultMember;
	/**
	 * Emitted as showMembers only for XML options 1 and 2. generateMap reads it only for
	 * non-standard deployments.
	 */
	private boolean bShowMembers;

	public static final String BALANCED_TYPE = "balanced";
	public static final String UNBALANCED_TYPE = "unbalanced";
	public static final String RAGGED_TYPE = "ragged";
	public static final String NETWORK_TYPE = "network";

	public static final String STANDARD_DEPLOYMENT = "standard";
	public static final String RECURSIVE_DEPLOYMENT = "recursive";

	/**
	 * Element name used for the opening and closing tags of the R3 output form.
	 */
	public static final String cubeHierarchyObjLabel = "cubeHierarchy";

	/**
	 * Both constructors call initialize, so none of the three collections is null after
	 * construction.
	 */
	public Hierarchy(String schema, String name)
	{
		super(schema, name);
		initialize(); 
	}

	Hierarchy(String name)
	{
		super(name);
		initialize(); 
	}

	/**
	 * Resets every field to its default: an "All" level, balanced type, standard deployment and no
	 * default member. Calling it on a populated hierarchy discards its levels, members and
	 * dependency names.
	 */
	void initialize()
	{
		mLevelCol = new UniqueVector(2, 2);
		mMemberCol = new UniqueVector(2, 2);
		bHasAllLevel = true;
		mAllLevelName = "All";
		bFuncDep = false;
		mFuncDepNameCol = new UniqueVector2(2, 2);
		mHierarchyType = BALANCED_TYPE;
		mDeployment = STANDARD_DEPLOYMENT;
		mDefaultMember = null;
		bShowMembers = false;
	}

	public Level getLevel(String schema, String name)
	{
		return (Level) mLevelCol.getObject(schema, name);
	}

	public Level getLevel(Level level)
	{
		return (Level) mLevelCol.getObject(level);
	}

	public Level getLevel2(Level level)
	{
		return (Level) mLevelCol.getObject2(level);
	}

	/**
	 * Appends directly to the collection with no message reporting. addLevel goes through
	 * addObject instead, which takes the message sink and may throw MetadataException.
	 */
	public void setLevel(Level level)
	{
		mLevelCol.add(level);
		return;
	}

	public void addLevel(Level value, MetadataMessage messages) throws MetadataException
	{
		mLevelCol.addObject(value, messages);
		return;
	}

	public void removeLevel(Level level)
	{
		mLevelCol.removeObject(level);
		return;
	}

	public UniqueVector getLevelCol()
	{
		return mLevelCol;
	}

	/**
	 * Clears only the levels; members, the default member and the flags stay as they are.
	 */
	public void removeLevelCol()
	{
		mLevelCol.removeAllElements();
		return;
	}

	public boolean getAllLevelIndicator()
	{
		return bHasAllLevel;
	}

	public void setAllLevelIndicator(boolean value)
	{
		bHasAllLevel = value;
		return;
	}

	public String getAllLevelName()
	{
		return mAllLevelName;
	}

	public void setAllLevelName(String value)
	{
		mAllLevelName = value;
		return;
	}

	public boolean getFuncDepIndicator()
	{
		return bFuncDep;
	}

	public void setFuncDepIndicator(boolean value)
	{
		bFuncDep = value; 
		return;
	}

	//return functional dependent name matched
	public String getFuncDepName(String name)
	{
		int size = mFuncDepNameCol.size();
		for(int i = 0; i < size; i++)
		{
			String myName = (String) mFuncDepNameCol.get(i);
			if(myName.equals(name))
				return myName;
		}
		return null;
	}

	public void setFuncDepName(String name) 
	{
		mFuncDepNameCol.add(name);
		return;
	}

	public UniqueVector2 getFuncDepNameCol()
	{
		return mFuncDepNameCol;
	}

	/**
	 * Replaces the contents rather than the reference, so anyone holding the collection from
	 * getFuncDepNameCol sees the new names.
	 */
	public void setFuncDepNameCol(UniqueVector2 inArray)
	{

    	mFuncDepNameCol.removeAllElements();
        mFuncDepNameCol.addAll(inArray);
    
    }


	public void removeFuncDepName(String name)
	{
		mFuncDepNameCol.remove(name);
		return;
	}

	public void removeFuncDepNameCol()
	{
		mFuncDepNameCol.removeAllElements();
		return;
	}

	public String getHierarchyType()
	{
		return mHierarchyType;
	}

	public void setHierarchyType(String value)
	{
		mHierarchyType = value;
		return;
	}

	public String getDeployment()
	{
		return mDeployment;
	}

	public void setDeployment(String value)
	{
		mDeployment = value;
		return;
	}

	/**
	 * Matches a member whose toString() equals ID and whose parent name equals parentName. The
	 * first match in insertion order wins, and null is returned when nothing matches.
	 */
	public Member getMember(String ID, String parentName)
	{
		int size = mMemberCol.size();
		for(int i = 0; i < size; i++)
		{
			Member myMember = (Member) mMemberCol.get(i);
			if(myMember.toString().equals(ID) && myMember.getParentName().equals(parentName))
				return myMember;
		}
		return null;
	}

	/**
	 * Name-based lookup used for collision detection and default-member resolution. All three
	 * parts must match exactly (case-sensitive), and the first match wins.
	 */
	public Member getMember(String schema, String name, String parentName)
	{
		int size = mMemberCol.size();
		for(int i = 0; i < size; i++)
		{
			Member myMember = (Member) mMemberCol.get(i);
			if(myMember.getSchema().equals(schema) 
				&& myMember.getName().equals(name)
				&& myMember.getParentName().equals(parentName))
				return myMember;
		}
		return null;
	}

	public Member getMember (Member  member) { 
		return getMember (member.getSchema() , member.getName(), member.getParentName() );
	}
	public Member getMember2 (Member  member) { 
		return (Member) mMemberCol.getObject2(member);
	}

	/**
	 * Appends without the identity or name-collision checks done by the two-argument overload.
	 */
	public void addMember (Member member) { 
		mMemberCol.add(member);
	}
	/**
	 * Runs two checks in a fixed order. A hit from getMember2 is treated as the same object and
	 * only logged at level 0. Only after that does a schema/name/parent match count as a collision
	 * and throw. Swapping the order would report re-adding an existing member as a collision.
	 */
	public void addMember(Member value, MetadataMessage messages) throws MetadataException
	{
		MetaObjectBase myObject = getMember2(value);
		if(myObject != null)	//the same object exists

		{	//we will do nothing. All metadata objects are defined. 
			value.logMessage( MetadataMessageID.getMessage("MD_INFO_API_OBJECT_IGNORED", new Object[] { value.getObjectLabel(), value }), 0, messages);
			return;
		}

		//not the same object. Check for name collision

		myObject = getMember (value);
		if(myObject != null)	//name collision occurs
		throw new MetadataException.ObjectNameCollision (new Object [] { value.getObjectLabel(), value });
		mMemberCol.add(value);
		return;
	}

	public void removeMember(Member value)
	{
		mMemberCol.remove(value);
		return;
	}

	public UniqueVector getMemberCol()
	{
		return mMemberCol;
	}

	public void removeMemberCol()
	{
		mMemberCol.removeAllElements();
		return;
	}

	public Member getDefaultMember()
	{
		return mDefaultMember;
	}

	public void setDefaultMember(Member member)
	{
		mDefaultMember = member;
		return;
	}

	//return MDX expression string
	public String getDefaultMember2()
	{
		String expression = mDefaultMember.getDefaultMDXExpression();
		return expression;
	}

	/**
	 * Builds a new default member from an MDX expression by splitting at the last ".[". For
	 * example, "[Time].[2001].[Q1]" gives name "[Q1]" and parent name "[Time].[2001]", while
	 * "[All]" gives name "[All]" and parent name "NA". A null expression is logged at level 2
	 * before throwing; an empty one throws without logging.
	 */
	public void setDefaultMember2(String expression, MetadataMessage messages) throws MetadataException
	{
		if (expression == null) {
			Object[] arguments = new Object[] { "defaultMember"};
			logMessage(MetadataMessageID.getMessage("MD_ERROR_API_NULL_OBJECT", arguments),2, messages );
			throw new MetadataException.NullObject(arguments);
		}
		if (expression.length() == 0)
			throw new MetadataException.EmptyNameString();

		Member myMember = new Member("MDX", "NA");
		// Links the member back to this hierarchy; verify later reaches the expression through
		// this parent link.
		myMember.setParent(this);

		int index = expression.lastIndexOf(".[");

		if(index != -1)
		{
			// index+1 skips the dot, so the name keeps its opening bracket.
			myMember.setName(expression.substring(index+1));
			myMember.setParentName(expression.substring(0, index));
		}
		else
		{
			myMember.setName(expression);
			myMember.setParentName("NA");
		}

		// Replaces any previous default member, including one that was a calculated member.
		mDefaultMember = myMember;
		mDefaultMember.setMDXExpression(myMember.getDefaultMDXExpression());
		return;
	}

	public boolean getShowMembersIndicator()
	{
		return bShowMembers;
	}

	public void setShowMembersIndicator(boolean value)
	{
		bShowMembers = value; 
		return;
	}

	/**
	 * All findAndSet* methods share one pattern. extractFieldValue searches from startIndex; on -1
	 * the field is left unchanged and -1 is returned. Otherwise the first vector entry is the
	 * value, and the returned end index lets callers chain the next search.
	 */
	public int findAndSetHierarchyType(String inString, int startIndex)
	{
		Vector myVector = new Vector(1, 1);
		int endIndex = extractFieldValue(inString, "type", startIndex, myVector);
		if(endIndex == -1)
			return endIndex;
		mHierarchyType = (String) myVector.get(0);
		return endIndex;
	}

	public int findAndSetHierarchyDeployment(String inString, int startIndex)
	{
		Vector myVector = new Vector(1, 1);
		int endIndex = extractFieldValue(inString, "deployment", startIndex, myVector);
		if(endIndex == -1)
			return endIndex;
		mDeployment = (String) myVector.get(0);
		return endIndex;
	}

	public int findAndSetHasAllLevel(String inString, int startIndex)
	{
		Vector myVector = new Vector(1, 1);
		int endIndex = extractFieldValue(inString, "hasAllLevel", startIndex, myVector);
		if(endIndex == -1)
			return endIndex;
		String text = (String) myVector.get(0);  //yes or no
		// Case-sensitive: only "yes" sets true, so "Yes", "no" or any other text sets false.
		if(text.equals("yes"))
			bHasAllLevel = true;
		else
			bHasAllLevel = false;
		return endIndex;
	}

	public int findAndSetAllLevelName(String inString, int startIndex)
	{
		Vector myVector = new Vector(1, 1);
		int endIndex = extractFieldValue(inString, "allMemberName", startIndex, myVector);
		if(endIndex == -1)
			return endIndex;
		// Undoes the convertToXMLChars escaping that getXMLOutput applies when writing
		// allMemberName.
		mAllLevelName = convertFromXMLChars((String) myVector.get(0));
		return endIndex;
	}

	public int findAndSetFuncDep(String inString, int startIndex)
	{
		Vector myVector = new Vector(1, 1);
		int endIndex= extractFieldValue(inString, "funcDeps", startIndex, myVector);
		if(endIndex == -1)
			return endIndex;

		String text = (String) myVector.get(0);  //yes or no
		if(text.equals("yes"))
			bFuncDep = true;
		else
			bFuncDep = false;
		return endIndex;
	}

	public int findAndSetShowMembers(String inString, int startIndex)
	{
		Vector myVector = new Vector(1, 1);
		int endIndex= extractFieldValue(inString, "showMembers", startIndex, myVector);
		if(endIndex == -1)
			return endIndex;
		String text = (String) myVector.get(0);  //yes or no
		if(text.equals("yes"))
			bShowMembers = true;
		else
			bShowMembers = false;
		return endIndex;
	}

	/**
	 * Three scans share one cursor and run in order: levelRef elements, then calculatedMember
	 * elements, then a single defaultMemberRef. Each scan starts where the previous one stopped,
	 * so the construct must list them in that order. The parent must already be a Dimension
	 * holding every referenced level.
	 */
	void load(String construct, MetadataMessage messages) throws MetadataException
	{

		int index = 0;
		int index1 = 0;
		int index2 = 0;

		Vector content = new Vector(1, 1);
		// Seeded with one placeholder entry; each match found by findXMLContent is read back from
		// slot 0.
		content.add("NA");

		index1 = 0;
		index2 = 0;
		index = 0;
		while((index1 = construct.indexOf("levelRef", index)) != -1)
		{

			index2 = construct.indexOf("/>", index1);

			// Takes the text from "levelRef" through the closing "/>" (index2 + 2 includes both
			// characters).
			String levelString = construct.substring(index1, index2 + 2);
			// This Level exists only to carry the reference's identity for the lookup in the
			// dimension.
			Level level = new Level(levelString);
			level.setParent(this);

			Dimension dimension = (Dimension) this.getParent();
			Level levelShared = dimension.getLevel(level);
			if(levelShared == null) {
				Object[] args = new Object[] { level.getObjectLabel(), level };
				String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND", args);
				logMessage(formattedMsg, 2 , messages);
				throw new MetadataException.ObjectNotFound( args);
			}

			// Stores the dimension's own Level object, so the hierarchy and the dimension share
			// level instances and edits through either are visible in both.
			level = levelShared;
			mLevelCol.add(level);

			// The next search starts just past "/>" so the same reference is not read twice.
			index = index2 + 2;
		} //end of while


		// Each calculatedMember body becomes a new Member. Its parent is set before member.load,
		// and the cursor moves to the end index returned by findXMLContent.
		while((index1 = findXMLContent(construct, "calculatedMember", index, content,  messages)) != -1)
		{
			String memberString = (String) content.get(0);
            Member member = new Member(memberString);
            member.setParent(this);

            member.load(memberString,  messages);
			mMemberCol.add(member);

			index = index1;
		}

		// Resolves the reference against the calculated members already loaded by schema, name and
		// parent name. Only when none matches is a standalone Member built and given its default
		// MDX expression.
		if((index1 = findXMLContent(construct, "defaultMemberRef", index, content,  messages)) != -1)
		{

			String memberString = (String) content.get(0);
			Member refMember = new Member(memberString);
            mDefaultMember = getMember(refMember.getSchema(),  refMember.getName(), refMember.getParentName());
            if(mDefaultMember == null)
            { 
    			Member member = new Member(memberString);
    			member.setParent(this);
    			mDefaultMember = member;
    			mDefaultMember.setMDXExpression(member.getDefaultMDXExpression());
            }
			index = index1;
		}

		return;
	}

	/**
	 * These three helpers produce the "yes"/"no" text that the findAndSet* parsers accept, keeping
	 * written XML readable by load.
	 */
	String getHasAllLevelString()
	{
		String result = "no";
		if(bHasAllLevel)
			result = "yes";
		return result;
	}

	String getFuncDepString()
	{
		String result = "no";
		if(bFuncDep)
			result = "yes";
		return result;
	}

	String getShowMembersString()
	{
		String result = "no";
		if(bShowMembers)
			result = "yes";
		return result;
	}

	/**
	 * Writes to standard output indented by indent spaces. With bChildren false only the header is
	 * printed. Levels are dumped without their children, while members are dumped with theirs.
	 */
	void dump(int indent, boolean bChildren)
	{
		for(int i = 0; i < indent; i++)
			System.out.print(" ");
		System.out.println("-------------------------------------------------------------");
		for(int i = 0; i < indent; i++)
			System.out.print(" ");
		System.out.println("Hierarchy object: " + toString());
		if(!bChildren)
			return;

		for(int i = 0; i < indent + 2; i++)
			System.out.print(" ");
		System.out.println("-------------------------------------------------------------");
		for(int i = 0; i < indent + 2; i++)
			System.out.print(" ");
		System.out.println("Type: " + mHierarchyType + " ## Deployment: " + mDeployment + " ## HasAllLevel: " + getHasAllLevelString() 
			+ " ## AllLevelName: " + mAllLevelName + " ## FuncDeps: " + getFuncDepString() 
			+ " ## ShowMembers: " + getShowMembersString());

		int size = mLevelCol.size();
		for(int i = 0; i < size; i++)
		{
			MetaObjectBase base = (Level)mLevelCol.get(i);
			base.dump(indent + 2, false);
		}
		size = mMemberCol.size();
		for(int i = 0; i < size; i++)
		{
			MetaObjectBase base = (Member)mMemberCol.get(i);
			base.dump(indent + 2, true);
		}

		if(mDefaultMember != null)
		{
			for(int i = 0; i < indent + 2; i++)
				System.out.print(" ");
			System.out.println("-------------------------------------------------------------");
			for(int i = 0; i < indent + 2; i++)
				System.out.print(" ");
			System.out.println("DefaultMember object: " + mDefaultMember.getParentName() + "." + mDefaultMember.getName());
		}

		return;
	}

	/**
	 * Builds only the opening tag, ending in ">\r\n"; the closing tag comes from getXMLOutputEnd.
	 * Each appended segment starts with the quote that closes the previous attribute. Option 0
	 * adds createTime and creator, and options 1 and 2 add showMembers.
	 */
	String getXMLOutput(String objectLabel, int option)
	{
		String xml = "<" + objectLabel + " name=\"" + convertToXMLChars(getName());
		xml = xml + "\" schema=\"" + convertToXMLChars(getSchema());
		xml = xml + "\" businessName=\"" + convertToXMLChars(getBusinessName());

		if(option == 0)
		{
			xml = xml + "\" createTime=\"" + getCreateTime();
			xml = xml + "\" creator=\"" + getCreator();
		}
		// Comments are omitted when empty or the placeholder "NA", so they do not round-trip as a
		// literal "NA".
		if((getComment().length() > 0) && !getComment().equals("NA"))

		{
			xml = xml + "\" comments=\"" + convertToXMLChars(getComment());
		}

		// type, deployment and the yes/no flags are written without convertToXMLChars; only name,
		// schema, businessName, comments and allMemberName are escaped.
		xml = xml + "\" type=\"" + mHierarchyType;
		xml = xml + "\" deployment=\"" + mDeployment;
		xml = xml + "\" hasAllLevel=\"" + getHasAllLevelString();
		if(getAllLevelIndicator())
			xml = xml + "\" allMemberName=\"" + convertToXMLChars(mAllLevelName);
		xml = xml + "\" funcDeps=\"" + getFuncDepString();
		if( (option == 1) || (option == 2))
		{
			xml = xml + "\" showMembers=\"" + getShowMembersString();
		}
		xml = xml + "\">\r\n";

		return xml;
	}
    
	/**
	 * The R3 opening tag always carries createTime and creator but none of the hierarchy's own
	 * attributes. The two branches differ only by the comments attribute, which follows the same
	 * empty/"NA" rule as getXMLOutput.
	 */
	String getXMLOutputR3(String objectLabel)
	{
		if(getComment().equals("NA") || getComment().length() == 0)
			return "<" + objectLabel + 
				" name=\"" + 
				convertToXMLChars(getName()) + 
				"\" schema=\"" + 
				convertToXMLChars(getSchema()) + 
				"\" businessName=\"" + 
				convertToXMLChars(getBusinessName()) + 
				"\" createTime=\"" + 
				getCreateTime() + 
				"\" creator=\"" + 
				getCreator() + 				
				"\">\r\n";
		else
			return "<" + objectLabel + 
				" name=\"" + 
				convertToXMLChars(getName()) + 
				"\" schema=\"" + 
				convertToXMLChars(getSchema()) + 
				"\" businessName=\"" + 
				convertToXMLChars(getBusinessName()) + 
				"\" createTime=\"" + 
				getCreateTime() + 
				"\" creator=\"" + 
				getCreator() + 				
				"\" comments=\"" +
				convertToXMLChars(getComment()) +
				"\">\r\n";
	}    
    
	// * abstract method in MetaObjectBase
	// write the XML string to the output stream
	protected void writeXMLString(Object outputDev, int option)
	{
		try {
			// FileWriter is a subclass of OutputStreamWriter, so the first two branches perform
			// the same write.
			if (outputDev instanceof FileWriter) {
				FileWriter fw = (FileWriter)outputDev ;
				fw.write(getXMLOutput("hierarchy", option) );
			}
			else if(outputDev instanceof  OutputStreamWriter)
			{
				OutputStreamWriter osw = (OutputStreamWriter)outputDev ;
				osw.write(getXMLOutput("hierarchy", option) );
			}
			else if(outputDev instanceof  TextArrayRef)
			{
				TextArrayRef ref= (TextArrayRef) outputDev ;
				ref.appendText(getXMLOutput("hierarchy", option) );
			}

			int size = mLevelCol.size();
			for(int i = 0; i < size; i++)
			{
				Level myLevel = (Level) mLevelCol.get(i);
				// Levels are written only as references; their full definitions belong to the
				// dimension.
				myLevel.writeXMLStringRef(outputDev, "levelRef");
			}

			if( (option == 1) || (option == 2))
			{
				size = mMemberCol.size();
				for(int i = 0; i < size; i++)
				{
					Member myMember = (Member) mMemberCol.get(i);
					myMember.writeXMLString(outputDev, option, "calculatedMember");
				}

				if(mDefaultMember != null)
				{
					// The reference carries the parent name so load can split it back into schema,
					// name and parent.
					mDefaultMember.writeXMLStringRef(outputDev, "defaultMemberRef", mDefaultMember.getParentName());
				}
			}

			if (outputDev instanceof FileWriter) {
				FileWriter fw = (FileWriter)outputDev ;
				fw.write(getXMLOutputEnd("hierarchy") );
			}
			else if(outputDev instanceof  OutputStreamWriter)
			{
				OutputStreamWriter osw = (OutputStreamWriter)outputDev ;
				osw.write(getXMLOutputEnd("hierarchy") );
			}
			else if(outputDev instanceof  TextArrayRef)
			{
				TextArrayRef ref= (TextArrayRef) outputDev ;
				ref.appendText(getXMLOutputEnd("hierarchy") );
			}
		}
		catch(Exception e) {System.out.println(e);}
		return;    	

	} //end of method writeXMLString
    
	/**
	 * Writes the R3 form: a cubeHierarchy element holding one cubeLevelRef per level and a
	 * hierarchyRefR3 reference to this hierarchy. Exceptions are handled the same way as in
	 * writeXMLString.
	 */
	protected void writeXMLStringR3(Object outputDev)
	{
		try {
			if (outputDev instanceof FileWriter) {
				FileWriter fw = (FileWriter)outputDev ;
				fw.write(getXMLOutputR3(Hierarchy.cubeHierarchyObjLabel) );
			}
			else if(outputDev instanceof  OutputStreamWriter)
			{
				OutputStreamWriter osw = (OutputStreamWriter)outputDev ;
				osw.write(getXMLOutputR3(Hierarchy.cubeHierarchyObjLabel) );
			}
			else if(outputDev instanceof  TextArrayRef)
			{
				TextArrayRef ref= (TextArrayRef) outputDev ;
				ref.appendText(getXMLOutputR3(Hierarchy.cubeHierarchyObjLabel) );
			}

            int size = getLevelCol().size();
            for(int i = 0; i < size; i++)
            {
                Level myLevel = (Level) getLevelCol().get(i);
                myLevel.writeXMLStringRef(outputDev, "cubeLevelRef");
            }            
            
            writeXMLStringRef(outputDev, "hierarchyRefR3");
            
			if (outputDev instanceof FileWriter) {
				FileWriter fw = (FileWriter)outputDev ;
				fw.write(getXMLOutputEnd(Hierarchy.cubeHierarchyObjLabel) );
			}
			else if(outputDev instanceof  OutputStreamWriter)
			{
				OutputStreamWriter osw = (OutputStreamWriter)outputDev ;
				osw.write(getXMLOutputEnd(Hierarchy.cubeHierarchyObjLabel) );
			}
			else if(outputDev instanceof  TextArrayRef)
			{
				TextArrayRef ref= (TextArrayRef) outputDev ;
				ref.appendText(getXMLOutputEnd(Hierarchy.cubeHierarchyObjLabel) );
			}
		}
		catch(Exception e) {System.out.println(e);}
        return;
	} //end of method writeXMLStringR3

	/**
	 * Adds one node labelled with toString() under node, with a leaf per setting. The "(Levels)",
	 * "(Members)" and "(DefaultMember)" groups are added only when non-empty or set, and null
	 * entries are skipped.
	 */
	void populateTreeNode(DefaultMutableTreeNode node)
	{
		DefaultMutableTreeNode myHierarchyNode = new DefaultMutableTreeNode(toString());
		node.add(myHierarchyNode);

		DefaultMutableTreeNode myHierarchyTypeLabelNode = new DefaultMutableTreeNode("HierarchyType: " + mHierarchyType);
		myHierarchyNode.add(myHierarchyTypeLabelNode);

		DefaultMutableTreeNode myDeploymentLabelNode = new DefaultMutableTreeNode("Deployment: " + mDeployment);
		myHierarchyNode.add(myDeploymentLabelNode);

		DefaultMutableTreeNode myHasAllLevelLabelNode = new DefaultMutableTreeNode("HasAllLevel: " + getHasAllLevelString());
		myHierarchyNode.add(myHasAllLevelLabelNode);

		DefaultMutableTreeNode myAllLevelNameLabelNode = new DefaultMutableTreeNode("AllLevelName: " + mAllLevelName);
		myHierarchyNode.add(myAllLevelNameLabelNode);

		DefaultMutableTreeNode myFuncDepsLabelNode = new DefaultMutableTreeNode("FuncDeps: " + getFuncDepString());
		myHierarchyNode.add(myFuncDepsLabelNode);

		DefaultMutableTreeNode myShowMembersLabelNode = new DefaultMutableTreeNode("ShowMembers: " + getShowMembersString());
		myHierarchyNode.add(myShowMembersLabelNode);

		int size = mLevelCol.size();
		if(size > 0)
		{
			DefaultMutableTreeNode myLevelLabelNode = new DefaultMutableTreeNode("(Levels)");
			myHierarchyNode.add(myLevelLabelNode);
			for(int i = 0; i < size; i++)
			{
				Level myLevel = (Level) mLevelCol.get(i);
				if(myLevel != null)
					myLevel.populateTreeNode(myLevelLabelNode);
			}
		}

		size = mMemberCol.size();
		if(size > 0)
		{
			DefaultMutableTreeNode myMemberLabelNode = new DefaultMutableTreeNode("(Members)");
			myHierarchyNode.add(myMemberLabelNode);
			for(int i = 0; i < size; i++)
			{
				Member myMember = (Member) mMemberCol.get(i);
				if(myMember != null)
					myMember.populateTreeNode(myMemberLabelNode);
			}
		}

		if(mDefaultMember != null)
		{
			DefaultMutableTreeNode myDefaultMemberLabelNode = new DefaultMutableTreeNode("(DefaultMember)");
			myHierarchyNode.add(myDefaultMemberLabelNode);
			mDefaultMember.populateTreeNode(myDefaultMemberLabelNode);
		}

		return;
	}


/*
	Criteria:
	- All joins are inner joins
	- for recursive hierarchy:  hierarchy contains exactly 2 levels,
								each with a single level key
	*/
	public boolean checkHierarchyCanMap(ArrayList listerr, Cube cube)
	{
		
		// The parent must be a Dimension; the cast throws ClassCastException otherwise.
		Dimension myDim = (Dimension)getParent();
		UniqueVector myJoinCol = myDim.getJoinCol();
		if (myJoinCol != null) // check for joins not supported
		{
			for (int i = 0; i < myJoinCol.size(); i++)
			{
            	Join myJoin = (Join)myJoinCol.get(i);
            	// The first non-inner dimension join stops the check. At most one message is
            	// added, and only when listerr is non-null.
            	if (!myJoin.getJoinType().equals("inner"))
            	{
					if (listerr != null) 
						listerr.add( MetadataMessageID.getMessage("MD_ERROR_BRIDGE_JOIN_NOT_SUPPORTED", 
						      new Object[] { myDim, getParent().getName() }));
				   	return false;
				}
			}			
				
		}
			
	   	// The cube's parent must be a CubeModel, which holds the fact-to-dimension joins per
	   	// dimension.
	   	CubeModel myModel = (CubeModel) cube.getParent();
	   	
	   	// look at join between dimension and fact table
		Vector myInfoCol = myModel.getDimensionInfoCol();
		for (int i = 0; i < myInfoCol.size(); i++)
		{
	   		DimensionInfo myInfo = (DimensionInfo) myInfoCol.get(i);
	   		// Every DimensionInfo whose dimension equals this hierarchy's parent is checked, not
	   		// just the first.
	   		if (myInfo.getDimension().equals(myDim))
	   		{
   				Join dimfactjoin = myInfo.getFactsToDimJoin();
   				if (dimfactjoin != null && !dimfactjoin.getJoinType().equals("inner"))
   				{
					if (listerr != null) 
						listerr.add( MetadataMessageID.getMessage("MD_ERROR_BRIDGE_JOIN_NOT_SUPPORTED", 
						      new Object[] { myDim, getParent().getName() }));
				   	return false;
				}
			}
	   	}
		// recursive hierarchy needs 2 levels with a single level key each
		if (getDeployment().equals(Hierarchy.RECURSIVE_DEPLOYMENT))
		{
			UniqueVector myLevelCol = getLevelCol();
		
			if (myLevelCol.size() != 2)
			{
				if (listerr != null) 
					listerr.add( MetadataMessageID.getMessage("MD_ERROR_BRIDGE_RECURSIVE_HIER_NOT2LEVELS", 
					      new Object[] { myDim, getParent().getName() , getName() }));
				return false;
			}
			else // more than 1 level key in level
			{
				// Position decides the roles: entry 0 is taken as the parent level and entry 1 as
				// the member level, and each must have exactly one level key.
				Level parent = (Level) myLevelCol.get(0);
				Level member = (Level) myLevelCol.get(1);
				if (parent.getLevelKeyCol().size() != 1 || member.getLevelKeyCol().size() != 1)
				{
					if (listerr != null) 
						listerr.add( MetadataMessageID.getMessage("MD_ERROR_BRIDGE_RECURSIVE_HIER_MULTIPLE_LEVELKEYS", 
						     new Object[] { myDim, getParent().getName() , getName() }));
					return false;
				}
			}
		}
		return true;
	}
		

	/*
	Generate hierarchy with key "key"
	*/
	public boolean generateMap(String key, Cube cube)
	{
		
		if (!checkHierarchyCanMap(null, cube))
			return false;
		
		PropertyMap map = cube.getMap();
			

		// properties from Dimension
		Dimension myDim = (Dimension)getParent();
		map.put(key + "." + "DimensionName", myDim.getName());
		map.put(key + "." + "DimensionType", myDim.getDimensionTypeString());
		map.put(key + "." + "DimensionDesc", myDim.getComment());
				
		UniqueVector myJoinCol = myDim.getJoinCol();
		if (myJoinCol != null)
		{
			// all  joins should be inner joins
			int joinCount = myJoinCol.size();
			// Joins are numbered from zero, so three joins give NumJoins "3" and keys Join0, Join1
			// and Join2.
			map.put(key + "." + "NumJoins", String.valueOf(joinCount));
			for (int i = 0; i < joinCount; i++)
			{
				String joinKey =  key + "." + "Join" + i;
            	Join myJoin =(Join) myJoinCol.get(i);
            	myJoin.generateMap(joinKey, map);
            }
		}
 		
		// calculate join between dimension and fact table
		String joinKey =  key + "." + "factjoin" ;
   	   	CubeModel myModel = (CubeModel) cube.getParent();
		Vector myInfoCol = myModel.getDimensionInfoCol();
		for (int i = 0; i < myInfoCol.size(); i++)
		{
	   		DimensionInfo myInfo = (DimensionInfo) myInfoCol.get(i);
	   		if (myInfo.getDimension().equals(myDim))
	   		{
   				Join dimfactjoin = myInfo.getFactsToDimJoin();
   				// Only the first matching DimensionInfo with a non-null join is written under
   				// factjoin; break stops the search.
   				if (dimfactjoin != null) {
					dimfactjoin.generateMap(joinKey, map);
					break;
				}
			}
		}

		// properties from Hierarchy
		map.put(key + "." + "HierarchyName", getName());
		// A network hierarchy is mapped as "balanced"; every other type is passed through
		// unchanged.
		if (getHierarchyType().equals(Hierarchy.NETWORK_TYPE))
			map.put(key + "." + "hierarchytype","balanced");
		else map.put(key + "." + "hierarchytype",getHierarchyType());
		map.put(key + "." + "hierarchydeployment", getDeployment());
		
		UniqueVector myLevelCol = getLevelCol();
		if (myLevelCol != null)
		{
			int levelCount = myLevelCol.size();

			if (getAllLevelIndicator())
			{
				map.put(key + "." + "hasAllLevel", "true");
				map.put(key + "." + "allMemberName", getAllLevelName());
			}
			else
				map.put(key + "." + "hasAllLevel", "false");			
			// for each level , add level properties
			for (int j = 0; j < levelCount; j++)
			{
				Level myLevel = (Level)myLevelCol.get(j);					
				// Each level writes its own properties using its position j and the deployment.
				myLevel.generateMap(key, map, j, getDeployment());
			}
			// For standard deployment the hierarchy's name fills slot Level0, so NumLevels is one
			// more than the stored levels: 3 levels give "4". Other deployments write
			// DataMembersOption instead and no NumLevels here.
			if (getDeployment().equals(STANDARD_DEPLOYMENT))
			{
				map.put(key + "." + "Level" + "0" +"." + "LevelName", getName());
				map.put(key + "." + "NumLevels", String.valueOf(levelCount + 1));
			}
			else
				if ( getShowMembersIndicator() )
					map.put(key + "." + "DataMembersOption", "datamembersvisible");
				else
					map.put(key + "." + "DataMembersOption", "datamembershidden");
				
				
			// add  default member properties
			if (getDefaultMember() != null) 
			{
				String parentName = getDefaultMember().getParentName();
				// A parent name of "NA" (any case) maps only the member name. Otherwise the two
				// are joined, so parent "[Time].[2001]" with name "[Q1]" gives
				// "[Time].[2001].[Q1]".
				if (parentName.equalsIgnoreCase("NA"))
					map.put(key + "." + "DefaultMember",getDefaultMember().getName() );
				else
				map.put(key + "." + "DefaultMember",parentName+"."+getDefaultMember().getName() );
			}
		}
		return true;
	}
	
	
	/*
	* returns true if this hierarchy (and children) is valid
	*/
	public boolean verify(int option, MetadataMessage mdMessage){

		MetaInvalidObject invalidObj = null;
		
		boolean isValid = true;    
		invalidObj = new MetaInvalidObject (this);
	
		// Clears results from any earlier run so invalid objects do not pile up across calls.
		clearInvalidObjects();

		// 5010
		// AllLevelName is consistent with levels 
		// e.g. can't have a level called All
		for (int i=0;i<mLevelCol.size();i++) {
			Level level = (Level) mLevelCol.get(i);
			// compareTo is case-sensitive, so an all-level name "All" does not clash with a level
			// named "all".
			if (mAllLevelName.compareTo(level.getName())==0) {
				Object[] arguments = new Object[] {mAllLevelName, this, level};
				String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_INVALID_ALL_LEVEL, arguments);
		
				if (invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_INVALID_ALL_LEVEL, errorMessage)) {
	 	  			logMessage(errorMessage, 2, mdMessage);
	            }
				isValid = false; 
			}
		}
	
		// 3501
		// Hierarchy can't have 0 levels
		if (mLevelCol==null || mLevelCol.size()<1) {
			String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_H01);
			if (invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_H01, errorMessage) )
				logMessage(errorMessage, 2, mdMessage);
			isValid = false; 
		}

		/* recursive hierarchies */
		if (mDeployment.equals(Hierarchy.RECURSIVE_DEPLOYMENT) && mLevelCol.size() != 2)
		{
				// 3502
				// Recursive Hierarchy should have only 2 levels
			Object[] arguments = new Object[] {this };
			String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_H02, arguments);
			
			if (invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_H02, errorMessage)) {
				logMessage(errorMessage, 2, mdMessage);
			}
			isValid = false;
		}

		/* recursive hierarchies must be of unbalanced type */
		if (mDeployment.equals(Hierarchy.RECURSIVE_DEPLOYMENT) &&
			(mHierarchyType.equals(Hierarchy.BALANCED_TYPE) ||
			 mHierarchyType.equals(Hierarchy.RAGGED_TYPE)  ||
			 mHierarchyType.equals(Hierarchy.NETWORK_TYPE)
			 )
			) {
				// 3504
			Object[] arguments = new Object[] {this };
			String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_H04, arguments);
			
			if (invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_H04, errorMessage)) {
				logMessage(errorMessage, 2, mdMessage);
			}
			isValid = false;
		}

        boolean isTimeHier = false;

        // any level with a type other than 12, 0 or 1 makes this a time hierarchy
        for (int i = 0; i < mLevelCol.size(); i++)
        {
            Level curLevel = (Level) mLevelCol.get(i);

            // One such level is enough, so the loop stops at the first one.
            if ((curLevel.getLevelType() != Level.UNKNOWN_LEVEL) &&
                (curLevel.getLevelType() != Level.REGULAR_LEVEL) &&
                (curLevel.getLevelType() != Level.TIME_LEVEL))
			{
                    isTimeHier = true;
                    break;
            }
        }

        // Reports at most one mixing error. Clearing isTimeHier afterwards also makes the
        // time-hierarchy branches below run as if this were not a time hierarchy.
        if (option >= 1)
        {
			   // 3113
			   // time hierarchy must not mix in levels of type 12, 0 or 1
                for (int i = 0; i < mLevelCol.size(); i++)
                {
                    Level curLevel = (Level) mLevelCol.get(i);
                    if (isTimeHier &&(
                       (curLevel.getLevelType() == Level.UNKNOWN_LEVEL) ||
                       (curLevel.getLevelType() == Level.REGULAR_LEVEL) ||
                       (curLevel.getLevelType() == Level.TIME_LEVEL)))
                    {
				        	Object[] arguments = new Object[] {this};
				        	String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_CMC03, arguments);
		
                            if (invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_CMC03, errorMessage))
					        {
						    	logMessage(errorMessage, 2, mdMessage);
					        }
				        	isValid = false;
                            isTimeHier = false; // so we don't generate a bunch of these errors for the same error.
				    }
				}
        }


		// Compares each level with every level above it. Three levels of one defined type form the
		// pairs (1,0), (2,0) and (2,1), giving three hits. Levels of TIME_UNDEFINED_LEVEL are
		// exempt.
		if (isTimeHier)
		{
			for (int i = 0; i < mLevelCol.size(); i++)
			{
				Level curLevel = (Level) mLevelCol.get(i);

				for (int j = 0; j < i; j++)
				{
					Level lt = (Level)mLevelCol.get(j);

					// rule1
					if (curLevel.getLevelType() != Level.TIME_UNDEFINED_LEVEL)
					{
						if (curLevel.getLevelType() == lt.getLevelType())
						{
				        	// 3507
				        	// no two levels of the same type
				        	Object[] arguments = new Object[] {this};
				        	String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_H07, arguments);
		
                            if (invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_H07, errorMessage))
					        {
						    	logMessage(errorMessage, 2, mdMessage);
					        }
				        	isValid = false;
						}
					}
				}
			}
		}
        else
        {
			// Outside a time hierarchy only TIME_LEVEL is counted, and a second one fails the same
			// H07 rule.
			int curCnt = 0;
            for (int j = 0; j < mLevelCol.size(); j++)
            {
				Level lt = (Level)mLevelCol.get(j);

				if (lt.getLevelType() == Level.TIME_LEVEL)
				    curCnt++;

            }

			if(curCnt > 1)
			{
				        // 3507
				        // cannot have more than 1 level of type 1
				        Object[] arguments = new Object[] {this};
				        String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_H07, arguments);

                        if (invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_H07, errorMessage))
						{
							logMessage(errorMessage, 2, mdMessage);
						}
				        isValid = false;
            }
        }

        // For every pair where both types are defined, a level must not have a lower type value
        // than any level above it. Type values must therefore never decrease going down the list.
        if (option >= 1)
        {
            if(isTimeHier)
            {
                for (int i = 0; i < mLevelCol.size(); i++)
                {
                    Level curLevel = (Level) mLevelCol.get(i);
                    for (int j = 0; j < i; j++)
                    {
                        Level lt = (Level)mLevelCol.get(j);
                        if ((curLevel.getLevelType() != Level.TIME_UNDEFINED_LEVEL) && (lt.getLevelType() != Level.TIME_UNDEFINED_LEVEL))
                        {
					        if (curLevel.getLevelType() < lt.getLevelType())
						    {
					            // 3114
					            // Bad hierarchy (incorrect level breakdown)
					            Object[] arguments = new Object[] {this};
					            String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_CMC04, arguments);
					
								if (invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_CMC04, errorMessage))
								{
									logMessage(errorMessage, 2, mdMessage);
								}
					            isValid = false;
						}
					}
					}
				}
			}
		}


		// Network hierarchies allow only the regular, time and unknown level types; each other
		// level fails separately.
		if (mHierarchyType.equals(Hierarchy.NETWORK_TYPE))
		{
			for (int i = 0; i <mLevelCol.size(); i++) {
				int levelType = ((Level) mLevelCol.get(i)).getLevelType();
				if ( (levelType != Level.REGULAR_LEVEL) && 
					 (levelType != Level.TIME_LEVEL) && 
					 (levelType != Level.UNKNOWN_LEVEL)
					 )
					{
					// 3509 error
					Object[] arguments = new Object[] {this};
					String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_H09, arguments);
				
					if (invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_H09, errorMessage))
					{
							logMessage(errorMessage, 2, mdMessage);
		   			}
					isValid = false;
				}
			}
		}
		// recursive hierarchy levels must be of type 0 or 12
		if (mDeployment.equals(Hierarchy.RECURSIVE_DEPLOYMENT))
		{
			if (mLevelCol.size() != 2)
			{
				Object[] arguments = new Object[] {this};
				String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_H02, arguments);
				
				if (invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_H02, errorMessage))
				{
						logMessage(errorMessage, 2, mdMessage);
				}
				isValid = false;
			} else
			{
				// With exactly two levels, each must be regular or unknown.
				for (int i = 0; i < mLevelCol.size(); i++) {
					int levelType = ((Level) mLevelCol.get(i)).getLevelType();
					if  (levelType != Level.REGULAR_LEVEL && levelType != Level.UNKNOWN_LEVEL)
					{
						// 3510 error
						Object[] arguments = new Object[] {this};
						String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_H10, arguments);
				
						if (invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_H10, errorMessage))
						{
								logMessage(errorMessage, 2, mdMessage);
		   					}
						isValid = false;
					}
				}
			}
		}


		if(bHasAllLevel)
		{ 
    		// Trimmed length must be 1 to 128: "   " trims to length 0 and fails, and so does a
    		// 129-character name.
    		if ((mAllLevelName.trim()).length() > 128 || (mAllLevelName.trim()).length() < 1)
            {
        		Object[] arguments = new Object[] { this };
			    String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_H11, arguments);
			
			    if (invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_H10, errorMessage))
			    {
					logMessage(errorMessage, 2, mdMessage);
				}
			    isValid = false;
            }    
        }
		
		// Registers this hierarchy's own invalid object only when one of its own rules failed;
		// child failures are added separately below.
		if (!isValid) {
			addInvalidObject(invalidObj);
        }

		for (int i = 0; i < mLevelCol.size(); i++)
		{
			Level level=(Level)mLevelCol.get(i);
			// Every level is verified even after earlier failures, and its invalid objects are
			// collected here.
			if (!level.verify(option,mdMessage))
			{
				addInvalidObjects(level.getInvalidObjects());
				isValid = false;
			}
		}

		if (mDefaultMember != null)
		{

			// Reads the parent name and expression through the default member's parent, which must
			// be a Hierarchy with a default member set.
			Hierarchy myHier = (Hierarchy)mDefaultMember.getParent();
			String myParentName = myHier.getDefaultMember().getParentName();
			String myExpression = myHier.getDefaultMember2();

			// Verifies a throwaway member carrying the same parent name and expression, so the
			// stored default member is not changed by verification.
			Member myMember = new Member("MDX", "[Dummy]");
			myMember.setParentName(myParentName);
			myMember.setMDXExpression(myExpression);

			if (!myMember.verify(option, mdMessage))
			{
				addInvalidObjects(myMember.getInvalidObjects());
				isValid = false;
			}
		}

		// set verify status
		if (isValid)
			setVerifyStatus(MetaObjectBase.VALID);
		else
			setVerifyStatus(MetaObjectBase.INVALID);

		return isValid;
	}

	/**
	 * Overloads rather than overrides Object.equals(Object), because the parameter type is
	 * MetaObjectBase. Settings are compared first, then the default member (both null or equal).
	 * Levels, members and dependency names are compared by position, so the same elements in a
	 * different order are unequal.
	 */
	public boolean equals(MetaObjectBase hier)
	{
		if(!(hier instanceof Hierarchy))
			return false;

		Hierarchy myHier = (Hierarchy) hier;

		if(!toString().equals(myHier.toString()))
			return false;

		if(bFuncDep != myHier.getFuncDepIndicator())
			return false;

		if(bHasAllLevel != myHier.getAllLevelIndicator())
			return false;

		if(!mHierarchyType.equals(myHier.getHierarchyType()))
			return false;

		if(!mAllLevelName.equals(myHier.getAllLevelName()))
			return false;

		if(!mDeployment.equals(myHier.getDeployment()))
			return false;

		if(bShowMembers != myHier.getShowMembersIndicator())
			return false;

		if(mDefaultMember != null)
		{
			if(!mDefaultMember.equals(myHier.getDefaultMember()))
				return false;
		}
		else	if(myHier.getDefaultMember() != null)
			return false;

		int size1 = getLevelCol().size();
		int size2 = myHier.getLevelCol().size();
		if(size1 != size2)
			return false;

		for(int i=0; i<size1; i++)
		{
			Level obj1 = (Level) getLevelCol().get(i);
			Level obj2 = (Level) myHier.getLevelCol().get(i);
			if(!obj1.equals(obj2))
				return false;
		}

		size1 = getMemberCol().size();
		size2 = myHier.getMemberCol().size();
		if(size1 != size2)
			return false;

		for(int i=0; i<size1; i++)
		{
			Member obj1 = (Member) getMemberCol().get(i);
			Member obj2 = (Member) myHier.getMemberCol().get(i);
			if(!obj1.equals(obj2))
				return false;
		}

		size1 = getFuncDepNameCol().size();
		size2 = myHier.getFuncDepNameCol().size();
		if(size1 != size2)
			return false;

		for(int i=0; i<size1; i++)
		{
			String funcDep1 = (String) getFuncDepNameCol().get(i);
			String funcDep2 = (String) myHier.getFuncDepNameCol().get(i);
			if(!funcDep1.equals(funcDep2))
				return false;
		}

		return true;
	}
}
