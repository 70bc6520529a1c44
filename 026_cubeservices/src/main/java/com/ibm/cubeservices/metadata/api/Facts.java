/*
 * Holds the fact-side metadata of a cube model in four ordered collections (attributes, joins,
 * measures and calculated-measure members) plus a default measure that is either a Measure or a
 * Member. Objects enter through load, which scans an XML construct section by section, and leave
 * through writeXMLString, writeXMLStringR3, dump and populateTreeNode, each of which walks the
 * collections in the same fixed order. verify checks the children and then facts-level rules on
 * measures, table connectivity, duplicate joins and join loops, and records the result as the
 * verify status. merge folds another Facts into this one, with options 41 and 43 choosing
 * replacement or renaming on clashes, and ends by reordering measures so that each follows the
 * measures it references.
 */
package com.ibm.cubeservices.metadata.api;

import com.ibm.jndisp.util.TextArrayRef;

import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The reference-checked remove methods cast getParent() to CubeModel, so a Facts that holds
 * measures or members must have a CubeModel parent before those methods are called.
 */
public class Facts extends MetaObjectBase {

	private UniqueVector mAttributeCol;
	private UniqueVector mJoinCol;
	private UniqueVector mMeasureCol;
	private UniqueVector mMemberCol;
	/**
	 * Every reader of this field handles only the Measure and Member cases; any other
	 * MetaObjectBase stored through setDefaultMeasure is skipped when writing and verifying.
	 */
	private MetaObjectBase mDefaultMeasure;

	public Facts(String schema, String name) {
		super(schema, name);
		this.initialize();
	}

	/**
	 * Only stores the definition text through the superclass; the collections stay empty until
	 * load is called with the construct.
	 */
	Facts(String definition) {
		super(definition);
		this.initialize();
	}

	/**
	 * Replaces every collection with a new empty instance, so calling it again drops everything
	 * loaded or added so far.
	 */
	void initialize() {
		mAttributeCol = new UniqueVector(4,4);
		mJoinCol = new UniqueVector(2,2);
		mMeasureCol = new UniqueVector(4,4);
		mMemberCol = new UniqueVector(4,4);
		mDefaultMeasure = null;
	}

	public Attribute getAttribute(String ID) {
		return (Attribute) mAttributeCol.getObject(ID);
	}

	public Attribute getAttribute(String schema, String name) {
		return (Attribute) mAttributeCol.getObject(schema, name);
	}

	public Attribute getAttribute(Attribute value) {
		return (Attribute) mAttributeCol.getObject(value);
	}

	/**
	 * merge treats a hit from this lookup as "already present" and skips the incoming object,
	 * while a hit from getAttribute(Attribute) is handled as a clash to rename or replace.
	 */
	public Attribute getAttribute2(Attribute value) {
		return (Attribute) mAttributeCol.getObject2(value);
	}

	/**
	 * Appends straight to the collection, unlike addAttribute, which goes through addObject with a
	 * message sink and may throw MetadataException.
	 */
	public void setAttribute(Attribute attribute) {
		mAttributeCol.add(attribute);
	}

	public void addAttribute(Attribute value, MetadataMessage messages) throws MetadataException {
		mAttributeCol.addObject(value, messages);
	}

	public void removeAttribute(Attribute value) {
		mAttributeCol.removeObject(value);
	}

	/**
	 * Returns the live collection, so a caller that adds or removes through it changes this Facts
	 * directly.
	 */
	public UniqueVector getAttributeCol() {
		return mAttributeCol;
	}

	public void removeAttributeCol() {
		mAttributeCol.removeAllElements();
	}

	public Join getJoin(String ID) {
		return (Join) mJoinCol.getObject(ID);
	}

	public Join getJoin(String schema, String name) {
		return (Join) mJoinCol.getObject(schema, name);
	}

	public Join getJoin(Join join) {
		return (Join) mJoinCol.getObject(join);
	}

	/**
	 * Walks the joins in order with equalsByContents and returns the first match, or null; merge
	 * uses it to find an existing join with the same contents as an incoming one.
	 */
	protected Join getJoinByContents(Join join) {
		int size = getJoinCol().size();
		for ( int i=0; i<size; i++ ) {
			Join myJoin = (Join) getJoinCol().get(i);
			if ( myJoin.equalsByContents(join) ) return myJoin;
		}
		return null;
	}

	public Join getJoin2(Join join) {
		return (Join) mJoinCol.getObject2(join);
	}

	public void setJoin(Join join) {
		mJoinCol.add(join);
	}

	public void addJoin(Join value, MetadataMessage messages) throws MetadataException {
		mJoinCol.addObject(value, messages);
	}

	public void removeJoin(Join value) {
		mJoinCol.removeObject(value);
	}

	public UniqueVector getJoinCol() {
		return mJoinCol;
	}

	public void removeJoinCol() {
		mJoinCol.removeAllElements();
	}

	public Measure getMeasure(String schema, String name) {
		return (Measure) mMeasureCol.getObject(schema, name);
	}

	public Measure getMeasure(Measure value) {
		return (Measure) mMeasureCol.getObject(value);
	}

	public Measure getMeasure2(Measure value) {
		return (Measure) mMeasureCol.getObject2(value);
	}

	public void setMeasure(Measure value) {
		mMeasureCol.add(value);
	}

	public void addMeasure(Measure value, MetadataMessage messages) throws MetadataException {
		mMeasureCol.addObject(value, messages);
	}

	/**
	 * Does nothing when getMeasure2 finds no match. Otherwise every cube of the parent model is
	 * asked whether it references the measure, and the first cube that does stops the call with
	 * ObjectIsReferenced before anything is removed.
	 */
	public void removeMeasure(Measure value, MetadataMessage messages) throws MetadataException {
		CubeModel myModel = (CubeModel) this.getParent();
		Measure myMeasure = this.getMeasure2(value);
		if ( myMeasure != null ) {
			int size = myModel.getCubeCol().size();
			for ( int i=0; i<size; i++ ) {
				Cube myCube = (Cube) myModel.getCubeCol().get(i);
				if ( myCube.measureIsReferenced(value) ) {
					Object[] arguments = { value.getObjectLabel(), value, myCube.getObjectLabel(), myCube };
					throw new MetadataException.ObjectIsReferenced(arguments);
				}
			}
			mMeasureCol.remove(value);
		}
	}

	/**
	 * Removes without asking the cubes; merge uses this when it swaps a measure for a rebuilt
	 * copy.
	 */
	void removeMeasure(Measure value) {
		mMeasureCol.remove(value);
	}

	public UniqueVector getMeasureCol() {
		return mMeasureCol;
	}

	public void removeMeasureCol(MetadataMessage messages) throws MetadataException {
		int size = mMeasureCol.size();
		// Runs from the last index down because each removal shrinks the collection; if a
		// referenced measure throws, the measures after it are already gone and the ones before it
		// remain.
		for ( int i=size-1; i>=0; i-- ) {
			Measure myMeasure = (Measure) mMeasureCol.get(i);
			this.removeMeasure(myMeasure, messages);
		}
	}

	/**
	 * Linear scan that needs both the toString id and the parent name to match, so members with
	 * the same id under different parents are kept apart.
	 */
	public Member getMember(String ID, String parentName) {
		int size = mMemberCol.size();
		for ( int i=0; i<size; i++ ) {
			Member myMember = (Member) mMemberCol.get(i);
			if ( myMember.toString().equals(ID) && myMember.getParentName().equals(parentName) ) return myMember;
		}
		return null;
	}

	public Member getMember(String schema, String name, String parentName) {
		int size = mMemberCol.size();
		for ( int i=0; i<size; i++ ) {
			Member myMember = (Member) mMemberCol.get(i);
			if ( myMember.getSchema().equals(schema) && myMember.getName().equals(name) && myMember.getParentName().equals(parentName) ) return myMember;
		}
		return null;
	}

	/**
	 * Delegates to the schema, name and parent-name match, ignoring the member's id string.
	 */
	public Member getMember(Member member) {
		return this.getMember(member.getSchema(), member.getName(), member.getParentName());
	}

	public Member getMember2(Member member) {
		return (Member) mMemberCol.getObject2(member);
	}

	/**
	 * Appends with no duplicate or name-collision check; load and the unchecked callers rely on
	 * this.
	 */
	public void addMember(Member member) {
		mMemberCol.add(member);
	}

	/**
	 * An object already found by getMember2 is logged at level 0 as ignored and not added again; a
	 * different member with the same schema, name and parent name is rejected with
	 * ObjectNameCollision.
	 */
	public void addMember(Member value, MetadataMessage messages) throws MetadataException {
		MetaObjectBase myObject = this.getMember2(value);
		if ( myObject != null ){
			Object[] arguments = { value.getObjectLabel(), value };
			String pattern = MetadataMessageID.getMessage("MD_INFO_API_OBJECT_IGNORED", arguments);
			value.logMessage(pattern, 0, messages);
			return;
		}
		myObject = this.getMember(value);

		if ( myObject != null )
			throw new MetadataException.ObjectNameCollision(new Object[] {value.getObjectLabel(), value});
		else
			mMemberCol.add(value);
	}

	/**
	 * Same reference check as removeMeasure, but asks each cube of the parent model whether it
	 * references the member.
	 */
	public void removeMember(Member value, MetadataMessage messages) throws MetadataException {
		CubeModel myModel = (CubeModel) this.getParent();
		Member myMember = this.getMember2(value);
		if ( myMember != null ) {
			int size = myModel.getCubeCol().size();
			for ( int i=0; i<size; i++ ) {
				Cube myCube = (Cube) myModel.getCubeCol().get(i);
				if ( myCube.memberIsReferenced(value) ) {
					Object[] arguments = { value.getObjectLabel(), value, myCube.getObjectLabel(), myCube };
					throw new MetadataException.ObjectIsReferenced(arguments);
				}
			}
			mMemberCol.remove(value);
		}
	}

	/**
	 * Uses removeObject, whereas the public overload above uses remove after its reference check.
	 */
	void removeMember(Member value) {
		mMemberCol.removeObject(value);
	}

	public UniqueVector getMemberCol() {
		return mMemberCol;
	}

	public void removeMemberCol(MetadataMessage messages) throws MetadataException {
		// Iterates backwards for the same reason as removeMeasureCol, and stops at the first
		// member that a cube still references.
		int size = mMemberCol.size();
		for ( int i=size-1; i>=0; i-- ) {
			Member myMember = (Member) mMemberCol.get(i);
			this.removeMember(myMember, messages);
		}
	}

	public MetaObjectBase getDefaultMeasure() {
		return mDefaultMeasure;
	}

	public void setDefaultMeasure(MetaObjectBase measure) {
		mDefaultMeasure = measure;
	}

	/**
	 * findXMLContent writes each matched element into slot 0 of content and returns the position
	 * to resume from, or -1. Each search starts at the index left by the previous match, so
	 * sections are read in the order attributes, joins, measures, calculated measures and then one
	 * default reference. Items are appended with add, so duplicates are not checked here.
	 */
	void load(String construct, MetadataMessage messages) throws MetadataException {
		int index = 0;
		int index1 = 0;
		// Pre-filled with one entry so that slot 0 exists for findXMLContent to fill.
		Vector content = new Vector(1,1);
		content.add("NA");
		while ( (index1 = findXMLContent(construct, "attribute", index, content, messages)) != -1 ) {
			index = index1;
			String attrString = (String) content.get(0);
			Attribute attribute = new Attribute(attrString);
			attribute.setParent(this);
			attribute.load(attrString, messages);
			mAttributeCol.add(attribute);
		}
		while ( (index1 = findXMLContent(construct, "join", index, content, messages)) != -1 ) {
			index = index1;
			String joinString = (String) content.get(0);
			Join join = new Join(joinString);
			join.setParent(this);
			// Every join read in a facts section is given category f:f, and its join type and
			// cardinality are taken from the raw text before load parses the rest.
			join.setCategory("f:f");
			join.findAndSetJoinType(joinString);
			join.findAndSetCardinality(joinString);
			join.load(joinString, messages);
			mJoinCol.add(join);
		}
		while ( (index1 = findXMLContent(construct, "measure", index, content, messages)) != -1 ) {
			index = index1;
			String measureString = (String) content.get(0);
			Measure measure = new Measure(measureString);
			measure.setParent(this);
			measure.findAndSetMeasureUnit(measureString, 0);
			measure.load(measureString, messages);
			mMeasureCol.add(measure);
		}
		// calculatedMeasure elements become Member objects, the same tag writeXMLString and merge
		// use when they write members out.
		while ((index1 = findXMLContent(construct, "calculatedMeasure", index, content, messages)) != -1) {
			index = index1;
			String cMeasureString = (String) content.get(0);
			Member myMember = new Member(cMeasureString);
			myMember.setParent(this);
			myMember.load(cMeasureString, messages);
			mMemberCol.add(myMember);
		}
		// Read after measures and members are loaded, so the lookups below can find them. A
		// reference containing parentName= is resolved as a Member by schema, name and parent
		// name, otherwise as a Measure. A miss logs an error at level 2 without throwing and
		// leaves the default null.
		if ( (index1 = findXMLContent(construct, "defaultMeasureRef", index, content, messages)) != -1 ) {
			index = index1;
			String measureString = (String) content.get(0);
			if ( measureString.indexOf("parentName=") == -1 ) {
				Measure measure = new Measure(measureString);
				mDefaultMeasure = this.getMeasure(measure);
				if ( mDefaultMeasure == null ) {
					String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND", new Object[] { "Measure", measure });
					this.logMessage(formattedMsg, 2, messages);
				}
			} else {
				Member member = new Member(measureString);
				mDefaultMeasure = this.getMember(member);
				if ( mDefaultMeasure == null ) {
					String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND", new Object[] { "Member", member });
					this.logMessage(formattedMsg, 2, messages);
				}
			}
		}
	}

	/**
	 * Only measures get a post-processing pass; attributes, joins and members are left as load
	 * built them.
	 */
	void loadPostProcessing(MetadataMessage messages) throws MetadataException {
		int size = mMeasureCol.size();
		for ( int i=0; i<size; i++ ) {
			Measure myMeasure = (Measure) mMeasureCol.get(i);
			myMeasure.loadPostProcessing(messages);
		}
	}

	/**
	 * Prints to standard output; with bChildren false only the header is printed, otherwise every
	 * child is dumped two columns deeper with its own children.
	 */
	void dump(int indent, boolean bChildren) {
		for ( int i=0; i<indent; i++ ) System.out.print(" ");
		System.out.println("-------------------------------------------------------------");
		for ( int i=0; i<indent; i++ ) System.out.print(" ");
		System.out.println("Facts object: "+this.toString());
		if ( !bChildren ) return;

		int size = mAttributeCol.size();
		for ( int i=0; i<size; i++ ) {
			Attribute attribute = (Attribute) mAttributeCol.get(i);
			attribute.dump(indent+2, true);
		}
		size = mJoinCol.size();
		for ( int i=0; i<size; i++ ) {
			Join join = (Join) mJoinCol.get(i);
			join.dump(indent+2, true);
		}
		size = mMeasureCol.size();
		for ( int i=0; i<size; i++ ) {
			Measure measure = (Measure) mMeasureCol.get(i);
			measure.dump(indent+2, true);
		}
		size = mMemberCol.size();
		for ( int i=0; i<size; i++ ) {
			Member member = (Member) mMemberCol.get(i);
			member.dump(indent+2, true);
		}
		// A Member default is printed as schema.parentName.name, because a member's id alone does
		// not tell members of different parents apart.
		if ( mDefaultMeasure != null ) {
			for ( int i=0; i<indent+2; i++ ) System.out.print(" ");
			System.out.println("-------------------------------------------------------------");
			for ( int i=0; i<indent+2; i++ ) System.out.print(" ");
			if ( mDefaultMeasure instanceof Measure )
				System.out.println("DefaultMeasure object: "+mDefaultMeasure.toString());
			else if ( mDefaultMeasure instanceof Member ) {
				Member myMember = (Member) mDefaultMeasure;
				System.out.println("DefaultMeasure object: "+myMember.getSchema()+"."+myMember.getParentName()+"."+myMember.getName());
			}
		}
	}

	/**
	 * Writes the facts start tag, then attributes, joins, measures, members as calculatedMeasure
	 * and the defaultMeasureRef, then the end tag, the same order load reads them. An output
	 * device of any other type gets no facts tags, but the children are still asked to write to
	 * it.
	 */
	protected void writeXMLString( Object outputDev, int option ) {
		try {
			if ( outputDev instanceof FileWriter ) {
				FileWriter fw = (FileWriter) outputDev;
				fw.write(this.getXMLOutput("facts",option));
			} else if (outputDev instanceof OutputStreamWriter){
				OutputStreamWriter osw = (OutputStreamWriter) outputDev;
				osw.write(this.getXMLOutput("facts",option));
			} else if ( outputDev instanceof TextArrayRef ) {
				TextArrayRef ref = (TextArrayRef) outputDev;
				ref.appendText(this.getXMLOutput("facts",option));
			}
			MetaObjectBase element;
			int size = mAttributeCol.size();
			for ( int i = 0; i < size; i++) {
				element = (Attribute)mAttributeCol.get(i);
				element.writeXMLString( outputDev, option);
			}
			size = mJoinCol.size();
			for ( int i = 0; i < size; i++) {
				element = (Join)mJoinCol.get(i);
				element.writeXMLString( outputDev, option);
			}
			size = mMeasureCol.size();
			for ( int i = 0; i < size; i++) {
				element = (Measure)mMeasureCol.get(i);
				element.writeXMLString( outputDev, option);
			}
			// Members use the calculatedMeasure tag so that load turns them back into Member
			// objects.
			size = mMemberCol.size();
			for ( int i=0; i<size; i++ ) {
				Member myMember = (Member) mMemberCol.get(i);
				myMember.writeXMLString( outputDev, option, "calculatedMeasure");
			}
			// A Member default is written with its parent name; load tells the two kinds apart by
			// looking for parentName= in the reference.
			if ( mDefaultMeasure != null ) {
				if ( mDefaultMeasure instanceof Measure ) {
					Measure myMeasure = (Measure) mDefaultMeasure;
					myMeasure.writeXMLStringRef( outputDev, "defaultMeasureRef");
				} else if ( mDefaultMeasure instanceof Member ) {
					Member myMember = (Member) mDefaultMeasure;
					myMember.writeXMLStringRef( outputDev, "defaultMeasureRef", myMember.getParentName() );
				}
			}
			if ( outputDev instanceof FileWriter ) {
				FileWriter fw = (FileWriter) outputDev;
				fw.write(this.getXMLOutputEnd("facts"));
			} else if (outputDev instanceof OutputStreamWriter){
				OutputStreamWriter osw = (OutputStreamWriter) outputDev;
				osw.write(this.getXMLOutputEnd("facts"));
			} else if ( outputDev instanceof TextArrayRef ) {
				TextArrayRef ref = (TextArrayRef) outputDev;
				ref.appendText(this.getXMLOutputEnd("facts"));
			}
		} catch ( Exception e ) {
			// Any exception is printed and the rest of the output, including the end tag, is
			// skipped.
			System.out.println(e);
		}
	}

	// write the Facts object with references to its measures, attributes and joins
	protected void writeXMLStringR3(Object outputDev) {
		// The option is fixed at 0 for the start and end tags. This form writes references only:
		// measures, then the default, then attributes, then joins; members are not written at all.
		int option = 0;
		try {
			if ( outputDev instanceof FileWriter ) {
				FileWriter fw = (FileWriter) outputDev;
				fw.write(this.getXMLOutput("facts",option));
			} else if (outputDev instanceof OutputStreamWriter){
				OutputStreamWriter osw = (OutputStreamWriter) outputDev;
				osw.write(this.getXMLOutput("facts",option));
			} else if ( outputDev instanceof TextArrayRef ) {
				TextArrayRef ref = (TextArrayRef) outputDev;
				ref.appendText(this.getXMLOutput("facts",option));
			}
			int size = mMeasureCol.size();
			for ( int i = 0; i < size; i++) {
				Measure myMeasure = (Measure) mMeasureCol.get(i);
				myMeasure.writeXMLStringRef( outputDev, "measureRef" );
			}
			// When the default is a Member, the first measure is written as the default instead,
			// and no default reference is written if the facts has no measures.
			if ( mDefaultMeasure != null ) {
				if ( mDefaultMeasure instanceof Measure ) {
					Measure myMeasure = (Measure) mDefaultMeasure;
					myMeasure.writeXMLStringRef( outputDev, "defaultMeasureRef");
				} else if ( mDefaultMeasure instanceof Member ) {
					if ( this.getMeasureCol().size() > 0 ) { // write the first measure as defaultMeasure
						Measure myMeasure = (Measure) this.getMeasureCol().get(0);
						myMeasure.writeXMLStringRef( outputDev, "defaultMeasureRef");
					}
				}
			}
			// Attribute and join references follow the measure and default references here, the
			// reverse of the order writeXMLString uses.
			size = mAttributeCol.size();
			for ( int i = 0; i < size; i++) {
				Attribute myAttribute = (Attribute) mAttributeCol.get(i);
				myAttribute.writeXMLStringRef( outputDev, "attributeRef" );
			}
			size = mJoinCol.size();
			for ( int i = 0; i < size; i++) {
				Join myJoin = (Join) mJoinCol.get(i);
				myJoin.writeXMLStringRef( outputDev, "joinRef" );
			}
			if ( outputDev instanceof FileWriter ) {
				FileWriter fw = (FileWriter) outputDev;
				fw.write(this.getXMLOutputEnd("facts"));
			} else if (outputDev instanceof OutputStreamWriter){
				OutputStreamWriter osw = (OutputStreamWriter) outputDev;
				osw.write(this.getXMLOutputEnd("facts"));
			} else if ( outputDev instanceof TextArrayRef ) {
				TextArrayRef ref = (TextArrayRef) outputDev;
				ref.appendText(this.getXMLOutputEnd("facts"));
			}
		} catch ( Exception e ) {
			System.out.println(e);
		}
	}

	/**
	 * Adds one node for this facts under the given node, with a labelled group for each non-empty
	 * collection; null entries are skipped and empty collections get no label node.
	 */
	void populateTreeNode(DefaultMutableTreeNode node) {
		DefaultMutableTreeNode myFactsNode = new DefaultMutableTreeNode(this.toString());
		node.add(myFactsNode);
		int size = mAttributeCol.size();
		if ( size > 0 ) {
			DefaultMutableTreeNode myAttributeLabelNode = new DefaultMutableTreeNode("(Attributes)");
			myFactsNode.add(myAttributeLabelNode);
			for ( int i=0; i<size; i++ ) {
				Attribute myAttribute = (Attribute) mAttributeCol.get(i);
				if ( myAttribute != null ) myAttribute.populateTreeNode(myAttributeLabelNode);
			}
		}
		size = mJoinCol.size();
		if ( size > 0 ) {
			DefaultMutableTreeNode myJoinLabelNode = new DefaultMutableTreeNode("(Joins)");
			myFactsNode.add(myJoinLabelNode);
			for ( int i=0; i<size; i++ ) {
				Join myJoin = (Join) mJoinCol.get(i);
				if ( myJoin != null ) myJoin.populateTreeNode(myJoinLabelNode);
			}
		}
		size = mMeasureCol.size();
		if ( size > 0 ) {
			DefaultMutableTreeNode myMeasureLabelNode = new DefaultMutableTreeNode("(Measures)");
			myFactsNode.add(myMeasureLabelNode);
			for ( int i=0; i<size; i++ ) {
				Measure myMeasure = (Measure) mMeasureCol.get(i);
				if ( myMeasure != null ) myMeasure.populateTreeNode(myMeasureLabelNode);
			}
		}
		size = mMemberCol.size();
		if ( size > 0 ) {
			DefaultMutableTreeNode myMemberLabelNode = new DefaultMutableTreeNode("(Members)");
			myFactsNode.add(myMemberLabelNode);
			for ( int i=0; i<size; i++ ) {
				Member myMember = (Member) mMemberCol.get(i);
				if ( myMember != null ) myMember.populateTreeNode(myMemberLabelNode);
			}
		}
		// A default of a type other than Measure or Member still gets the label node but no child
		// under it.
		if ( mDefaultMeasure != null ) {
			DefaultMutableTreeNode myDefaultMeasureLabelNode = new DefaultMutableTreeNode("(DefaultMeasure)");
			myFactsNode.add(myDefaultMeasureLabelNode);
			if ( mDefaultMeasure instanceof Measure ) {
				Measure myMeasure = (Measure) mDefaultMeasure;
				myMeasure.populateTreeNode(myDefaultMeasureLabelNode);
			} else if ( mDefaultMeasure instanceof Member ) {
				Member myMember = (Member) mDefaultMeasure;
				myMember.populateTreeNode(myDefaultMeasureLabelNode);
			}
		}
	}

	/**
	 * Gathers the tables of attributes and measures only; joins and members do not contribute.
	 * verify starts its join-loop walk from the first entry of this result.
	 */
	public UniqueVector2 getTables() {
		UniqueVector2 tables = new UniqueVector2();
		for ( int i=0; i<mAttributeCol.size(); i++ ) {
			tables.addAll(((Attribute) mAttributeCol.get(i)).getTables());
		}
		for ( int i=0; i<mMeasureCol.size(); i++ ) {
			tables.addAll(((Measure) mMeasureCol.get(i)).getTables());
		}
		return tables;
	}

	public boolean verify(int option, MetadataMessage mdMessage) {
		boolean isValid = true;
		boolean isFactsValid = true;
		// Collects facts-level errors; each message is logged only when addErrorInfo accepts it,
		// and the object is attached to this facts only if a facts-level rule failed.
		MetaInvalidObject invalidObj = new MetaInvalidObject(this);
		// Cleared first so that invalid objects from an earlier verify run do not carry over.
		this.clearInvalidObjects();
		for ( int i=0; i<mAttributeCol.size(); i++ ) {
			Attribute attr = (Attribute) mAttributeCol.get(i);
			// Attributes and measures are verified only when UNCHECKED; ones already INVALID
			// contribute their stored invalid objects without being checked again, and VALID ones
			// are skipped.
			if ( attr.getVerifyStatus() == MetaObjectBase.UNCHECKED ) {
				if ( !attr.verify(option, mdMessage)){
					this.addInvalidObjects(attr.getInvalidObjects());
					isValid = false ;
				}
			}
			else if ( attr.getVerifyStatus() == MetaObjectBase.INVALID ) {
				this.addInvalidObjects(attr.getInvalidObjects());
				isValid = false ;
			}
		}
		for ( int i=0; i<mMeasureCol.size(); i++ ) {
			Measure mea = (Measure) mMeasureCol.get(i);
			if ( mea.getVerifyStatus() == MetaObjectBase.UNCHECKED ) {
				if ( !mea.verify(option, mdMessage)){
					this.addInvalidObjects(mea.getInvalidObjects());
					isValid = false ;
				}
			}
			else if ( mea.getVerifyStatus() == MetaObjectBase.INVALID ) {
				this.addInvalidObjects(mea.getInvalidObjects());
				isValid = false ;
			}
		}
		// Flags the second and later uses of a name within one collection; for example, attributes
		// named A, B, A report the third. A null name maps to a null value, so repeated null names
		// are never flagged. Members are not checked.
		HashMap name_map = new HashMap();
		for ( int i=0; i<mAttributeCol.size(); i++ ) {
			Attribute attr = (Attribute) mAttributeCol.get(i);
			String name = attr.getName();
			if ( name_map.get(name) == null )
				name_map.put(name,name);
			else
			{
				Object[] arguments = { attr, getName() };
				String errorMessage =  MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_NAME_NOT_UNIQUE, arguments );
				if ( invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_NAME_NOT_UNIQUE, errorMessage) ) {
					this.logMessage(errorMessage, 2, mdMessage );
				}
				isValid = false;
			}
		}
		name_map.clear();
		for ( int i=0; i<mJoinCol.size(); i++ ) {
			Join join = (Join) mJoinCol.get(i);
			String name = join.getName();
			if ( name_map.get(name) == null )
				name_map.put(name,name);
			else
			{
				Object[] arguments = { join, getName() };
				String errorMessage =  MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_NAME_NOT_UNIQUE, arguments );
				if ( invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_NAME_NOT_UNIQUE, errorMessage) ) {
					this.logMessage(errorMessage, 2, mdMessage );
				}
				isValid = false;
			}
		}
		name_map.clear();
		for ( int i=0; i<mMeasureCol.size(); i++ ) {
			Measure meas = (Measure) mMeasureCol.get(i);
			String name = meas.getName();
			if ( name_map.get(name) == null )
				name_map.put(name,name);
			else
			{
				Object[] arguments = { meas, getName() };
				String errorMessage =  MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_MEASURE_NOT_UNIQUE, arguments );
				if ( invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_MEASURE_NOT_UNIQUE, errorMessage) ) {
					this.logMessage(errorMessage, 2, mdMessage );
				}
				isValid = false;
			}
		}
		name_map.clear();

		// Raises rule F01 when the facts has no measures; it counts against isFactsValid rather
		// than directly against isValid.
		if ( mMeasureCol.size() < 1 ){
			// 3301: No measure object.
			String errorMessage =   MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_F01);
			if ( invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_F01, errorMessage) ){
				this.logMessage(errorMessage, 2, mdMessage);
			}
			isFactsValid = false;
		}
		// attrTables and measureTables keep attribute tables and measure tables separate so the
		// connectivity rule can compare each side with the join tables.
		UniqueVector2 attrTables = new UniqueVector2();

		for ( int i=0; i<mAttributeCol.size(); i++ ){
			UniqueVector2 tablesFromAttr = ((Attribute)mAttributeCol.get(i)).getTables();
			for ( int j=0; j<tablesFromAttr.size(); j++ ){
				String tableFromAttr = (String)tablesFromAttr.get(j);
				attrTables.add(tableFromAttr);
			}
		}

		UniqueVector2 measureTables = new UniqueVector2();
		for ( int i=0; i<mMeasureCol.size(); i++ ){
			UniqueVector2 tablesFromMea = ((Measure)mMeasureCol.get(i)).getTables();
			for ( int j=0; j<tablesFromMea.size(); j++ ){
				String tableFromMea = (String)tablesFromMea.get(j);
				measureTables.add(tableFromMea);
			}
		}
		// With joins present, every attribute table and measure table must appear among the tables
		// of some join. For example, attribute tables T1 and T2 with a single join T1-T3 fail for
		// T2, and F02 is raised for each table not found.
		if ( mJoinCol != null && mJoinCol.size() != 0 ){
			UniqueVector joinTables = new UniqueVector();
			for ( int i=0; i<mJoinCol.size(); i++ )
				joinTables.addAll(((Join)mJoinCol.get(i)).getTables());
			for ( int i=0; i<attrTables.size(); i++ )
				if ( !joinTables.contains(attrTables.get(i)) ){
					// 3302: All tables of facts must be related with each other.
					Object[] arguments ={ this };
					String errorMessage =  MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_F02, arguments);
					if ( invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_F02, errorMessage) ) {
						this.logMessage(errorMessage, 2, mdMessage );
					}
					isFactsValid = false;
				}
			for ( int i=0; i<measureTables.size(); i++ )
				if ( !joinTables.contains(measureTables.get(i)) ) {
					// 3302: All tables of facts must be related with each other.
					Object[] arguments ={ this };
					String errorMessage =  MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_F02, arguments);
					if ( invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_F02, errorMessage) ) {
						this.logMessage(errorMessage, 2, mdMessage );
					}
					isFactsValid = false;
				}
		}else{
			// Without joins, one attribute table and one measure table must be the same table, and
			// more than one table on either side fails since nothing relates them. If one side has
			// no tables and the other has one, no error is raised.
			if ( attrTables.size() == 1 && measureTables.size() == 1 ){
				if ( !measureTables.contains(attrTables.get(0)) ) {
					// 3302: All tables of facts must be related with each other.
					Object[] arguments ={ this };
					String errorMessage =  MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_F02, arguments);
					if ( invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_F02, errorMessage) ) {
						this.logMessage(errorMessage, 2, mdMessage );
					}
					isFactsValid = false;
				}
			}else if ( attrTables.size() > 1 || measureTables.size() > 1 ){
				// 3302: All tables of facts must be related with each other.
				Object[] arguments ={ this };
				String errorMessage =  MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_F02, arguments);
				if ( invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_F02, errorMessage) ) {
					this.logMessage(errorMessage, 2, mdMessage );
				}
				isFactsValid = false;
			}
		}
		// Each pair is stored as "left+right" and both orders are checked, so joins T1-T2 and
		// T2-T1 count as the same pair and raise F03. Only the first two tables of a join are
		// used, and joins with fewer than two tables are ignored.
		Vector joinsTablePair = new Vector();
		for ( int i=0; i<mJoinCol.size(); i++ ){
			Join join = (Join)mJoinCol.get(i);
			Vector joinTables = join.getTables();
			if ( joinTables.size() > 1 ){
				if ( !joinsTablePair.contains( (String)joinTables.get(0)+"+"+(String)joinTables.get(1) ) &&
						!joinsTablePair.contains( (String)joinTables.get(1)+"+"+(String)joinTables.get(0) ))
					joinsTablePair.add((String)joinTables.get(0)+"+"+(String)joinTables.get(1));
				else{
					//3303: Two tables can be joined to each other no more than once.
					Object[] arguments ={ this };
					String errorMessage =  MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_F03, arguments);
					if ( invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_F03, errorMessage) ) {
						this.logMessage(errorMessage, 2, mdMessage );
					}
					isFactsValid = false;
				}
			}
		}
		// Grows a group of tables from the first facts table, consuming each join that touches a
		// table in the group. Reaching a table already in the group means a cycle. For joins
		// T1-T2, T2-T3, T3-T1: T1 adds T2 and T3, then T2's join to T3 finds T3 already present,
		// so F04 is raised.
		if ( mJoinCol.size() > 0 && this.getTables().size() > 0 ){
			Vector tables = new Vector(); // set up initial table group
			// Skipped when there are no attribute or measure tables, as there is no first table
			// to start from.
			tables.add((String)this.getTables().get(0)); // add first table
			Vector joins = new Vector(); // create a work copy
			joins.addAll(mJoinCol);
			boolean hasLoop = false;
			// tables grows inside the loop, so the size test picks up tables added by earlier
			// joins.
			for ( int t = 0; t < tables.size() && !hasLoop; t++ ){
				int j = 0;
				String table = (String)tables.get(t);
				while ( j < joins.size() && !hasLoop ){
					// look for join that contains this table
					Join join = (Join) joins.get(j);
					Vector joinTables = join.getTables();
					if (joinTables.size() == 2) {
						String leftTable = (String)joinTables.get(0);
						String rightTable = (String)joinTables.get(1);
						if ( leftTable.equals(table)){
							// add to table group but report any duplicates
							if (tables.contains(rightTable)) hasLoop = true;
							else tables.add(rightTable);
							// The index is not advanced after a removal, since the next join has
							// shifted into position j.
							joins.remove(join); // remove join
						}else{
							if ( rightTable.equals(table)){
								// add to table group but report any duplicates
								if (tables.contains(leftTable)) hasLoop = true;
								else tables.add(leftTable);
								joins.remove(join); // remove join
							}else{
								j++; // begin next row of join pairs
							}
						}
					} else {
						joins.remove(join);
						j++; // drop joins that do not have two tables
					}
				}
			}
			if (hasLoop){
				Object[] arguments ={ this };
				String errorMessage =  MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_F04, arguments);
				if ( invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_F04, errorMessage) ) {
					this.logMessage(errorMessage, 2, mdMessage );
				}
				isFactsValid = false;
			}
		}
		// All facts-level failures are attached as one invalid object, and they make the whole
		// verify fail.
		if ( !isFactsValid ) {
			this.addInvalidObject(invalidObj, true);
			isValid = false;
		}
		// Joins and the default measure are verified on every run, regardless of their stored
		// status.
		for ( int i=0; i<mJoinCol.size(); i++ ) {
			Join join = (Join) mJoinCol.get(i);
			if ( !join.verify(option, mdMessage) ) {
				this.addInvalidObjects(join.getInvalidObjects());
				isValid = false ;
			}
		}
		if ( mDefaultMeasure != null ) {
			if ( mDefaultMeasure instanceof Measure ) {
				Measure myMeasure = (Measure) mDefaultMeasure;
				if ( !myMeasure.verify(option, mdMessage) ) {
					this.addInvalidObjects(myMeasure.getInvalidObjects());
					isValid = false ;
				}
			} else if ( mDefaultMeasure instanceof Member ) {
				Member myMember = (Member) mDefaultMeasure;
				if ( !myMember.verify(option, mdMessage) ) {
					this.addInvalidObjects(myMember.getInvalidObjects());
					isValid = false ;
				}
			}
		}

		// The stored status lets an enclosing verify skip this facts or reuse its invalid objects.
		if ( isValid )
			this.setVerifyStatus(MetaObjectBase.VALID);
		else
			this.setVerifyStatus(MetaObjectBase.INVALID);

		return isValid;
	}

	/**
	 * Overloads rather than overrides Object.equals. Collections are compared element by element
	 * in order, so the same objects in a different order are not equal.
	 */
	public boolean equals(MetaObjectBase facts) {
		if (!(facts instanceof Facts)) return false;
		Facts myFacts = (Facts) facts;

		// compare id
		if ( !this.toString().equals(myFacts.toString()) ) return false;

		// compare attributes
		int size1 = this.getAttributeCol().size();
		int size2 = myFacts.getAttributeCol().size();
		if ( size1 != size2 ) return false;
		for ( int i=0; i<size1; i++ ) {
			Attribute obj1 = (Attribute) this.getAttributeCol().get(i);
			Attribute obj2 = (Attribute) myFacts.getAttributeCol().get(i);
			// When both attributes report isCircular, only their ids are compared instead of
			// calling equals on them.
			if ( obj1.isCircular(obj1) && obj2.isCircular(obj2) ) {
				if ( !obj1.toString().equals(obj2.toString()) ) return false;
			} else {
				if ( !obj1.equals(obj2) ) return false;
			}
		}

		// compare joins
		size1 = this.getJoinCol().size();
		size2 = myFacts.getJoinCol().size();
		if ( size1 != size2 ) return false;
		for ( int i=0; i<size1; i++ ) {
			Join obj1 = (Join) this.getJoinCol().get(i);
			Join obj2 = (Join) myFacts.getJoinCol().get(i);
			if ( !obj1.equals(obj2) ) return false;			
		}

		// compare defaultMeasure
		MetaObjectBase obj1 = this.mDefaultMeasure;
		MetaObjectBase obj2 = myFacts.getDefaultMeasure();
		// The default measure is compared only when both sides have one; if only one side has a
		// default, the facts can still be equal. A Measure default against a Member default is
		// unequal.
		if ( obj1 != null && obj2 != null ) {
			if ( obj1 instanceof Measure && obj2 instanceof Measure ) {
				Measure m1 = (Measure) obj1;
				Measure m2 = (Measure) obj2;
				if ( m1.isCircular(m1) && m2.isCircular(m2) ) {
					if ( !m1.toString().equals(m2.toString()) ) return false;
				} else {
					if ( !m1.equals(m2) ) return false;
				}
			} else if ( obj1 instanceof Member && obj2 instanceof Member ) {
				Member m1 = (Member) obj1;
				Member m2 = (Member) obj2;
				if ( !m1.equals(m2) ) return false;
			} else {
				return false;
			}
		}

		// compare measures
		size1 = this.getMeasureCol().size();
		size2 = myFacts.getMeasureCol().size();
		if ( size1 != size2 ) return false;
		for ( int i=0; i<size1; i++ ) {
			Measure m1 = (Measure) this.getMeasureCol().get(i);
			Measure m2 = (Measure) myFacts.getMeasureCol().get(i);
			if ( m1.isCircular(m1) && m2.isCircular(m2) ) {
				if ( !m1.toString().equals(m2.toString()) ) return false;
			} else {
				if ( !m1.equals(m2) ) return false;
			}
		}

		// compare members
		size1 = this.getMemberCol().size();
		size2 = myFacts.getMemberCol().size();
		if ( size1 != size2 ) return false;

		for ( int i=0; i<size1; i++ ) {
			Member member1 = (Member) this.getMemberCol().get(i);
			Member member2 = (Member) myFacts.getMemberCol().get(i);
			if ( !member1.equals(member2) ) return false;
		}
		return true;
	}

	/**
	 * Returns false at once when equals already holds, otherwise true if anything changed.
	 * Incoming objects found by getX2 are skipped. Name clashes are renamed through getUniqueName
	 * under option 43 and replaced under option 41; any other option keeps the existing object. A
	 * null unique name skips the object.
	 */
	public boolean merge(Facts facts, int option, MetadataMessage messages) throws MetadataException {
		if ( this.equals(facts) ) return false;
		boolean bChanged = false;
		String id = facts.toString();

		// copy new facts' property values into current facts
		if ( option == 41 ) {
			// Only option 41 overwrites this facts' own schema, name, business name and comment.
			this.logMessage("######## Copy incoming Facts ("+id+")'s property values.", 0, messages);
			this.setSchema(facts.getSchema());
			this.setName(facts.getName());
			this.setBusinessName(facts.getBusinessName());
			this.setComment(facts.getComment());
		}

		UniqueVector attributeCol = facts.getAttributeCol();
		UniqueVector joinCol = facts.getJoinCol();
		UniqueVector measureCol = facts.getMeasureCol();
		UniqueVector memberCol = facts.getMemberCol();

		// copy or keep-old Attribute objects
		int size = attributeCol.size();
		if ( size > 0 ) this.logMessage("######## Merge incoming Facts ("+id+")'s attribute object(s).", 0, messages);
		// Attributes are added as the incoming objects themselves, and under option 43 setName
		// renames the incoming attribute too.
		for ( int i=0; i<size; i++ ) {
			Attribute myAttri = (Attribute) attributeCol.get(i);
			Attribute oldAttri2 = this.getAttribute2(myAttri);
			if ( oldAttri2 == null ) {
				Attribute oldAttri = this.getAttribute(myAttri);
				if ( oldAttri == null ) {
					this.addAttribute(myAttri, messages);
					bChanged = true;
				} else {
					if ( option == 43 ) {
						String myName = this.getUniqueName(this.getAttributeCol(), myAttri, messages);
						if ( myName != null ) {
							myAttri.setName(myName);
							this.addAttribute(myAttri, messages);
							bChanged = true;
						}
					} else if ( option == 41 ) {
						this.removeAttribute(oldAttri);
						this.addAttribute(myAttri, messages);
						bChanged = true;
					}
				}
			}
		}

		// copy or keep-old Join objects
		size = joinCol.size();
		if ( size > 0 ) this.logMessage("######## Merge incoming Facts ("+id+")'s join object(s).", 0, messages);
		for ( int i=0; i<size; i++ ) {
			Join myJoin = (Join) joinCol.get(i);
			Join oldJoin2 = this.getJoin2(myJoin);
			if ( oldJoin2 == null ) {
				// A join with new contents is always added under a unique name; one whose contents
				// match an existing join replaces it only under option 41, and otherwise the
				// existing join is kept.
				Join oldJoin = this.getJoinByContents(myJoin);
				if ( oldJoin == null ) {
					String myName = this.getUniqueName(this.getJoinCol(), myJoin, messages);
					if ( myName != null ) {
						myJoin.setName(myName);
						this.addJoin(myJoin, messages);
						bChanged = true;
					}
				} else {
					if ( option == 41 ) { // remove existing Join
						this.removeJoin(oldJoin);
						String myName = this.getUniqueName(this.getJoinCol(), myJoin, messages);
						if ( myName != null ) {
							myJoin.setName(myName);
							this.addJoin(myJoin, messages);
							bChanged = true;
						}
					}
				}
			}
		}

		// copy or keep-old Measure objects
		size = measureCol.size();
		if ( size > 0 ) this.logMessage("######## Merge incoming Facts ("+id+")'s measure object(s).", 0, messages);

		// save myMeasure's TextArrayRef in case of later replacement
		int sizeMea = this.getMeasureCol().size();
		UniqueVector2 myMeasureTextCol = new UniqueVector2(sizeMea);
		if ( option == 41 ) {
			for ( int i=0; i<sizeMea; i++ ) {
				Measure myMeasure = (Measure) this.getMeasureCol().get(i);
				if ( facts.getMeasure(myMeasure) == null ) {
					TextArrayRef ref = new TextArrayRef("");
					myMeasure.writeXMLString(ref, 2);
					myMeasureTextCol.addElement(ref);
				}
			}
			sizeMea = myMeasureTextCol.size();
		}

		// begin merging
		boolean bMeasureColChanged = false;
		// Measures are never shared with the incoming facts: each one is written to text with
		// option 2 and loaded into a new Measure whose parent is this facts. Load failures are
		// rethrown as MergeOperationFailed, with UnexpectedError passing on its cause.
		for ( int i=0; i<size; i++ ) {
			Measure myMeasure = (Measure) measureCol.get(i);
			Measure oldMeasure2 = this.getMeasure2(myMeasure);
			if ( oldMeasure2 == null ) {
				Measure oldMeasure = this.getMeasure(myMeasure);
				if ( oldMeasure == null ) {
					TextArrayRef ref = new TextArrayRef();
					myMeasure.writeXMLString(ref, 2);
					Measure myMeasure2 = new Measure(ref.getText());
					myMeasure2.setParent(this);
					myMeasure2.findAndSetMeasureUnit(ref.getText(), 0);
					try {
						myMeasure2.load(ref.getText(), messages);
					} catch ( MetadataException.ObjectNotFound e ) {
						throw new MetadataException.MergeOperationFailed(e);
					} catch ( MetadataException.XMLConstructNotFound e ) {
						throw new MetadataException.MergeOperationFailed(e);
					} catch ( MetadataException.UnexpectedError e ) {
						throw new MetadataException.MergeOperationFailed(e.getCause());
					}
					this.addMeasure(myMeasure2, messages);
					bChanged = true;
				} else {
					if ( option == 43 ) {
						String myName = this.getUniqueName(this.getMeasureCol(), myMeasure, messages);
						if ( myName != null ) {
							myMeasure.setName(myName);
							TextArrayRef ref = new TextArrayRef();
							myMeasure.writeXMLString(ref, 2);
							Measure myMeasure2 = new Measure(ref.getText());
							myMeasure2.setParent(this);
							myMeasure2.findAndSetMeasureUnit(ref.getText(), 0);
							try{
								myMeasure2.load(ref.getText(), messages);
							} catch ( MetadataException.ObjectNotFound e ) {
								throw new MetadataException.MergeOperationFailed(e);
							} catch ( MetadataException.XMLConstructNotFound e ) {
								throw new MetadataException.MergeOperationFailed(e);
							} catch ( MetadataException.UnexpectedError e ) {
								throw new MetadataException.MergeOperationFailed(e.getCause());
							}
							this.addMeasure(myMeasure2, messages);
							bChanged = true;
						}
					} else if ( option == 41 ) {
						// Removed without the cube reference check, so a replacement goes ahead
						// even if a cube references the old measure.
						this.removeMeasure(oldMeasure);
						TextArrayRef ref = new TextArrayRef();
						myMeasure.writeXMLString(ref, 2);
						Measure myMeasure2 = new Measure(ref.getText());
						myMeasure2.setParent(this);
						myMeasure2.findAndSetMeasureUnit(ref.getText(), 0);
						try{
							myMeasure2.load(ref.getText(), messages);
						} catch ( MetadataException.ObjectNotFound e ) {
							throw new MetadataException.MergeOperationFailed(e);
						} catch ( MetadataException.XMLConstructNotFound e ) {
							throw new MetadataException.MergeOperationFailed(e);
						} catch ( MetadataException.UnexpectedError e ) {
							throw new MetadataException.MergeOperationFailed(e.getCause());
						}
						this.addMeasure(myMeasure2, messages);
						bMeasureColChanged = true;
						bChanged = true;
					}
				}
			}
		}

		// execute deferred replacements
		if ( option == 41 && bMeasureColChanged ) {
			// Runs only when option 41 actually replaced a measure; each saved measure is reloaded
			// from its text and swapped in for the current object with the same identity.
			for ( int i=0; i<sizeMea; i++ ) {
				TextArrayRef ref = (TextArrayRef) myMeasureTextCol.get(i);
				Measure myMeasure2 = new Measure(ref.getText());
				myMeasure2.setParent(this);
				myMeasure2.findAndSetMeasureUnit(ref.getText(), 0);
				try{
					myMeasure2.load(ref.getText(), messages);
				} catch ( MetadataException.ObjectNotFound e ) {
					throw new MetadataException.MergeOperationFailed(e);
				} catch ( MetadataException.XMLConstructNotFound e ) {
					throw new MetadataException.MergeOperationFailed(e);
				} catch ( MetadataException.UnexpectedError e ) {
					throw new MetadataException.MergeOperationFailed(e.getCause());
				}
				Measure myMeasure = this.getMeasure(myMeasure2);
				this.removeMeasure(myMeasure);
				this.addMeasure(myMeasure2, messages);
				bChanged = true;
			}
		}

		// Called after every measure change so that measures referencing other measures come after
		// them; it throws DependentObjectNotFound if that order cannot be reached.
		this.reOrderMeasureCollection(messages);

		// copy or keep-old Member objects
		size = memberCol.size();
		if ( size > 0 ) this.logMessage("######## Merge incoming Facts ("+id+")'s member object(s).", 0, messages);
		// Members follow the measure pattern, round-tripping through the calculatedMeasure tag,
		// and addMember with messages checks for a name collision with the same schema, name and
		// parent.
		for ( int i=0; i<size; i++ ) {
			Member myMember = (Member) memberCol.get(i);
			Member oldMember2 = this.getMember2(myMember);
			if ( oldMember2 == null ) {
				Member oldMember = this.getMember(myMember);
				if ( oldMember == null ) {
					TextArrayRef ref = new TextArrayRef();
					myMember.writeXMLString(ref, 2, "calculatedMeasure");
					Member myMember2 = new Member(ref.getText());
					myMember2.setParent(this);
					try {
						myMember2.load(ref.getText(), messages);
					} catch ( MetadataException.ObjectNotFound e ) {
						throw new MetadataException.MergeOperationFailed(e);
					} catch ( MetadataException.XMLConstructNotFound e ) {
						throw new MetadataException.MergeOperationFailed(e);
					} catch ( MetadataException.UnexpectedError e ) {
						throw new MetadataException.MergeOperationFailed(e.getCause());
					}
					this.addMember(myMember2, messages);
					bChanged = true;
				} else {
					if ( option == 43 ) {
						String myName = this.getUniqueName(this.getMemberCol(), myMember, messages);
						if ( myName != null ) {
							myMember.setName(myName);
							TextArrayRef ref = new TextArrayRef();
							myMember.writeXMLString(ref, 2, "calculatedMeasure");
							Member myMember2 = new Member(ref.getText());
							myMember2.setParent(this);
							try{
								myMember2.load(ref.getText(), messages);
							} catch ( MetadataException.ObjectNotFound e ) {
								throw new MetadataException.MergeOperationFailed(e);
							} catch ( MetadataException.XMLConstructNotFound e ) {
								throw new MetadataException.MergeOperationFailed(e);
							} catch ( MetadataException.UnexpectedError e ) {
								throw new MetadataException.MergeOperationFailed(e.getCause());
							}
							this.addMember(myMember2, messages);
							bChanged = true;
						}
					} else if ( option == 41 ) {
						this.removeMember(oldMember);
						TextArrayRef ref = new TextArrayRef();
						myMember.writeXMLString(ref, 2, "calculatedMeasure");
						Member myMember2 = new Member(ref.getText());
						myMember2.setParent(this);
						try{
							myMember2.load(ref.getText(), messages);
						} catch ( MetadataException.ObjectNotFound e ) {
							throw new MetadataException.MergeOperationFailed(e);
						} catch ( MetadataException.XMLConstructNotFound e ) {
							throw new MetadataException.MergeOperationFailed(e);
						} catch ( MetadataException.UnexpectedError e ) {
							throw new MetadataException.MergeOperationFailed(e.getCause());
						}
						this.addMember(myMember2, messages);
						bChanged = true;
					}
				}
			}
		}

		// copy incoming defaultMeasure
		if ( option == 41 ) {
			// The default is looked up in this facts' collections, so it points at this facts' own
			// copy; if no match exists, the current default is kept.
			MetaObjectBase myObject = facts.getDefaultMeasure();
			if ( myObject instanceof Measure ) {
				Measure myDefaultMeasure = this.getMeasure((Measure) myObject);
				if ( myDefaultMeasure != null ) {
					this.setDefaultMeasure(myDefaultMeasure);
					bChanged = true;
				}
			} else if ( myObject instanceof Member ) {
				Member myDefaultMember = this.getMember((Member) myObject);
				if ( myDefaultMember != null ) {
					this.setDefaultMeasure(myDefaultMember);
					bChanged = true;
				}
			}
		}

		return bChanged;
	}

	public void reOrderMeasureCollection(MetadataMessage messages) throws MetadataException {
		// Returns early when every measure already follows all the measures it references.
		if ( this.isMeasureCollectionPrecedent() ) return;
		this.logMessage("######## Reorder measure objects.", 0, messages);
		int size1 = mMeasureCol.size();
		UniqueVector oldArray = new UniqueVector(size1);
		UniqueVector newArray = new UniqueVector(size1);
		// Measures without any Measure parameter go straight to newArray in their original order;
		// the rest wait in oldArray.
		for ( int i=0; i<size1; i++ ) {
			Measure myMeasure = (Measure) mMeasureCol.get(i);
			boolean bMeasureRefIsFound = false;
			int size2 = myMeasure.getSQLExpressionCol().size();
			uploop:
			for ( int j=0; j<size2; j++ ) {
				SQLExpression myExp = (SQLExpression) myMeasure.getSQLExpressionCol().get(j);
				int size3 = myExp.getParameterCol().size();
				for ( int k=0; k<size3; k++ ) {
					MetaObjectBase myParam = myExp.getParameterCol().get(k);
					if ( myParam instanceof Measure ) {
						bMeasureRefIsFound = true;
						break uploop;
					}
				}
			}
			if ( bMeasureRefIsFound )
				oldArray.add(myMeasure);
			else
				newArray.add(myMeasure);
		}
		int sizeOld = oldArray.size();
		// Each pass moves every waiting measure whose referenced measures are all in newArray. For
		// example, M1 referencing plain M2 gives newArray [M2] and then [M2, M1]. A pass that
		// moves nothing ends the loop.
		while ( sizeOld > 0 ) {
			boolean bChanged = false;
			// Runs backwards so that removing from oldArray does not shift the indexes still to
			// visit.
			for ( int i=sizeOld-1; i>=0; i-- ) {
				Measure myMeasure = (Measure) oldArray.get(i);
				if ( isMeasureObjectPrecedent(myMeasure, newArray) ) {
					newArray.add(myMeasure);
					oldArray.remove(myMeasure);
					bChanged = true;
				}
			}
			if ( !bChanged ) break;
			sizeOld = oldArray.size();
		}
		// On success the field is replaced by a new collection, so a reference obtained earlier
		// from getMeasureCol no longer reflects this facts.
		if ( sizeOld == 0 ) {
			mMeasureCol = newArray;
		} else {
			// Leftovers are measures whose references form a cycle or point outside this
			// collection; each is logged, the collection is left unchanged, and the first leftover
			// is named in the exception.
			for ( int i=sizeOld-1; i>=0; i-- ) {
				Object[] arguments = { "measure", oldArray.get(i).toString() };
				String pattern = MetadataMessageID.getMessage("MD_ERROR_API_DEPENDENT_OBJECT_NOT_FOUND", arguments);
				this.logMessage(pattern, 2, messages);
			}
			Object[] arguments = { "measure", oldArray.get(0).toString() };
			throw new MetadataException.DependentObjectNotFound(arguments);
		}
	}

	// when isMeasureObjectPrecedent(myMeasure,array) == true, Measure object 'myMeasure' is considered to be precedent over 'array'
	boolean isMeasureObjectPrecedent(Measure object, UniqueVector array) {
		// Returns false at the first Measure parameter that array does not contain; non-measure
		// parameters are ignored, and a measure with no expressions counts as precedent.
		int size1 = object.getSQLExpressionCol().size();
		for ( int j=0; j<size1; j++ ) {
			SQLExpression myExp = (SQLExpression) object.getSQLExpressionCol().get(j);
			int size2 = myExp.getParameterCol().size();
			for ( int k=0; k<size2; k++ ) {
				MetaObjectBase myParam = myExp.getParameterCol().get(k);
				if ( myParam instanceof Measure ) {
					if ( array.getObject2(myParam) == null ) return false;
				}
			}
		}
		return true;
	}

	// when isMeasureCollectionPrecedent == true, Measure object in this measure collection are in perfect order
	boolean isMeasureCollectionPrecedent() {
		// Checks each measure against only the measures before it, so the result is true exactly
		// when no measure references a later or absent one; an empty collection passes.
		int size1 = mMeasureCol.size();
		UniqueVector newArray = new UniqueVector(size1);
		for ( int i=0; i<size1; i++ ) {
			Measure myMeasure = (Measure) mMeasureCol.get(i);
			if ( !isMeasureObjectPrecedent(myMeasure, newArray) ) return false;
			newArray.add(myMeasure);
		}
		return true;
	}
}
