/*
 * Models a virtual dimension that names a source dimension, an output name, a default member and a
 * hidden flag, and holds collections of virtual members and calculated members. load reads these
 * from an XML fragment in a fixed order and builds each child from its own sub-fragment, while
 * writeXMLString writes them in the order load reads them. verify checks the source name and that
 * each member's source name contains it. dump and populateTreeNode walk the children for display,
 * and both constructors create the collections through initialize.
 */
package com.ibm.cubeservices.metadata.api;

import com.ibm.jndisp.util.TextArrayRef;

import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * 
 * A VirtualDimension refers to a source dimension through its {@link #sourceName} and holds an optional set of
 * <i>virtual members</i> and calculated members for that dimension.
 * 
 */

public class VirtualDimension extends MetaObjectBase {
	private String sourceName;
	private String outputName;
	private boolean hidden;
	private String defaultMember;

	/**
	 * Virtual members, filled from Member elements; verify checks each one's source name against
	 * sourceName.
	 */
	private UniqueVector memberCol;
	private UniqueVector calculatedMemberCol;

	/**
	 * Constructors
	 **/

	/**
	 * Build a {@link VirtualDimension} with a given default schemaName.
	 * @param schemaName
	 */
	public VirtualDimension(String schemaName) {
		super(schemaName);
		initialize();
	}

	/**
	 * Constructor build a {@link VirtualDimension} for a given <b>schemaName</b> and <b>name</b>.
	 * @param schemaName
	 * @param name
	 */
	public VirtualDimension(String schemaName, String name) {
		super(schemaName, name);
		initialize();
	}

	/**
	 * Runs after super in both constructors, so the collections are non-null after construction
	 * and the schema set here is applied last.
	 */
	private void initialize() {
		calculatedMemberCol = new UniqueVector(2, 2);
		memberCol = new UniqueVector(2, 2);
		this.setSchema("Virtual");
	}

	/**
	 * Get the source dimension name.
	 * @return String
	 */
	public String getSourceName() {
		return sourceName;
	}

	/**
	 * Set the source dimension name.
	 * @param sourceName
	 */
	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	/**
	 * Get the output dimension name.
	 * @return String
	 */
	public String getOutputName() {
		return outputName;
	}

	/**
	 * Set the output dimension name.
	 * @param outputName
	 */
	public void setOutputName(String outputName) {
		this.outputName = outputName;
	}

	/**
	 * Determine if the dimension is hidden.
	 * @return boolean
	 */
	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Set the dimension hidden setting.
	 * @param hidden
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * Get the name of the default member.
	 * @return String
	 */
	public String getDefaultMember() {
		return defaultMember;
	}

	/**
	 * Set the default member.
	 * @param defaultMember
	 */
	public void setDefaultMember(String defaultMember) {
		this.defaultMember = defaultMember;
	}

	/**
	 * Get the collection of members.
	 * @return the memberCol
	 */
	public UniqueVector getMemberCol() {
		return memberCol;
	}

	/**
	 * Set the collection of members for this dimension.
	 * @param memberCol the memberCol to set
	 */
	public void setMemberCol(UniqueVector memberCol) {
		this.memberCol = memberCol;
	}

	/**
	 * Get the collection of calculated members.
	 * @return the calculatedMemberCol
	 */
	public UniqueVector getCalculatedMemberCol() {
		return calculatedMemberCol;
	}

	/**
	 * Set the collection of calculated members.
	 * @param calculatedMemberCol the calculatedMemberCol to set
	 */
	public void setCalculatedMemberCol(UniqueVector calculatedMemberCol) {
		this.calculatedMemberCol = calculatedMemberCol;
	}

	/**
	 * Looks ID up in calculatedMemberCol and casts the result to VirtualCalculatedMember; the
	 * plain members in memberCol are not searched.
	 */
	public VirtualCalculatedMember getDimension(String ID) {
		return (VirtualCalculatedMember) calculatedMemberCol.getObject(ID);
	}

	/**
	 * Load the contents of the Metadata for this dimension.
	 * @param dimString
	 * @param mdMessage
	 * @exception MetadataException
	 */
	public void load(String dimString, MetadataMessage mdMessage) throws MetadataException {
		String xmlString;
		int fromIndex = 0;
		int retIndex = 0;

		// Each search hands its match back in slot 0; the seed element makes that slot exist, and
		// it is read only when the search does not return -1.
		Vector<String> values = new Vector<String>(1, 1);
		values.add("NA");

		// Each search starts where the previous successful one ended, so the expected order is
		// SourceName, OutputName, DefaultMember, every Member, Hidden, then every
		// VirtualCalculatedMember. writeXMLString emits them in the same order. A missing tag
		// returns -1 and leaves fromIndex where it was.
		if ((retIndex = findXMLContentVirtualCubes(dimString, "SourceName", fromIndex, values,
				mdMessage)) != -1) {
			this.sourceName = convertFromXMLChars(values.get(0));
			fromIndex = retIndex;
		}

		if ((retIndex = findXMLContentVirtualCubes(dimString, "OutputName", fromIndex, values,
				mdMessage)) != -1) {
			this.outputName = convertFromXMLChars(values.get(0));
			fromIndex = retIndex;
		}

		if ((retIndex = findXMLContentVirtualCubes(dimString, "DefaultMember", fromIndex, values,
				mdMessage)) != -1) {
			this.defaultMember = convertFromXMLChars(values.get(0));
			fromIndex = retIndex;
		}

		// Loops until no further Member follows fromIndex. Each member is built from its fragment
		// and linked to this parent before load, then appended in document order.
		while ((retIndex = findXMLContentVirtualCubes(dimString, "Member", fromIndex, values,
				mdMessage)) != -1) {
			xmlString = values.get(0);
			VirtualMember member = new VirtualMember(xmlString);
			member.setParent(this);
			member.load(xmlString, mdMessage);
			this.memberCol.add(member);
			fromIndex = retIndex;
		}

		// Boolean.valueOf gives true only for "true" in any letter case; e.g. "TRUE" gives true,
		// while "yes" or "1" give false. Without the tag, hidden keeps its current value, which is
		// false on a new object.
		if ((retIndex = findXMLContentVirtualCubes(dimString, "Hidden", fromIndex, values, mdMessage)) != -1) {
			this.hidden = Boolean.valueOf(values.get(0));
			fromIndex = retIndex;
		}

		while ((retIndex = findXMLContentVirtualCubes(dimString, "VirtualCalculatedMember", fromIndex, values,
				mdMessage)) != -1) {
			xmlString = values.get(0);
			VirtualCalculatedMember cMember = new VirtualCalculatedMember(xmlString);
			cMember.setParent(this);
			cMember.load(xmlString, mdMessage);
			this.calculatedMemberCol.add(cMember);
			fromIndex = retIndex;
		}
	}

	/**
	 * Prints level spaces, a rule and the header. When verbose, members and then calculated
	 * members dump themselves at level + 2.
	 */
	@Override
	void dump(int level, boolean verbose) {
		int i;

		// decorator
		for (i = 0; i < level; i++)
			System.out.print(" ");
		System.out.println("-------------------------------------------------------------");

		for (i = 0; i < level; i++)
			System.out.print(" ");
		System.out.println("Virtual Dimension object: " + this.toString());
		if (!verbose)
			return;
		// dump members
		for (i = 0; i < memberCol.size(); i++) {
			VirtualMember myMember = (VirtualMember) memberCol.get(i);
			myMember.dump(level + 2, verbose);
		}
		// dump calculated members
		for (i = 0; i < calculatedMemberCol.size(); i++) {
			VirtualCalculatedMember myCalcMbr = (VirtualCalculatedMember) calculatedMemberCol.get(i);
			myCalcMbr.dump(level + 2, verbose);
		}
	}

	/**
	 * Writes the opening tag and three text tags in one call, then each member, then Hidden only
	 * when it is true, then each calculated member, with no wrapper elements. Since load leaves
	 * hidden unchanged when the tag is absent, a fresh object loaded from this output reads false.
	 * Exceptions are printed, leaving any partial output in place.
	 */
	@Override
	void writeXMLString(Object outputDev, int level) {
		String beginStr, endingString;

		beginStr = "<VirtualDimension>\r\n";
		endingString = "</VirtualDimension>\r\n";

		beginStr += getXMLTag("SourceName", convertToXMLChars(this.sourceName));
		beginStr += getXMLTag("OutputName", convertToXMLChars(this.outputName));
		beginStr += getXMLTag("DefaultMember", convertToXMLChars(this.defaultMember));

		try {
			writeString(outputDev, beginStr);

			int i, nChild;
			// write Members
			nChild = memberCol.size();
			for (i = 0; i < nChild; i++) {
				VirtualMember mbr = (VirtualMember) memberCol.get(i);
				mbr.writeXMLString(outputDev, level);
			}

			if (hidden) {
				String hiddenValue = getXMLTag("Hidden", String.valueOf(hidden));
				writeString(outputDev, hiddenValue);
			}

			nChild = calculatedMemberCol.size();
			for (i = 0; i < nChild; i++) {
				VirtualCalculatedMember calcMbr = (VirtualCalculatedMember) calculatedMemberCol.get(i);
				calcMbr.writeXMLString(outputDev, level);
			}

			writeString(outputDev, endingString);
		} catch (Exception ex) {
			System.out.println(ex);
		}
	}

	/**
	 * Chooses the write call by the runtime type of outputDev; any other type, or null, writes
	 * nothing and raises nothing.
	 */
	private void writeString(Object outputDev, String aString) throws Exception {
		if (outputDev instanceof FileWriter) {
			FileWriter fw = (FileWriter) outputDev;
			fw.write(aString);
		} else if (outputDev instanceof OutputStreamWriter) {
			OutputStreamWriter osw = (OutputStreamWriter) outputDev;
			osw.write(aString);
		} else if (outputDev instanceof TextArrayRef) {
			TextArrayRef taRef = (TextArrayRef) outputDev;
			taRef.appendText(aString);
		}
	}

	/**
	 * Labels the dimension by its source name, or "" when unset; this label is what the tree node
	 * and dump header show, and verify passes this object into its error messages.
	 */
	@Override
	public String toString() {
		String objString = "";
		if (this.sourceName != null) {
			objString = this.sourceName;
		}

		return objString;
	}

	/**
	 * Adds a node labelled by toString with leaves for the four scalar fields, then
	 * (CalculatedMembers) and (Members) groups. Each group appears only when non-empty and skips
	 * null entries. Calculated members are listed before members here, the reverse of the XML
	 * order.
	 */
	public void populateTreeNode(DefaultMutableTreeNode root) {
		DefaultMutableTreeNode dimNode = new DefaultMutableTreeNode(this.toString());
		root.add(dimNode);

		DefaultMutableTreeNode srcNode = new DefaultMutableTreeNode("SourceName: " + this.getSourceName());
		dimNode.add(srcNode);

		DefaultMutableTreeNode outNode = new DefaultMutableTreeNode("OutputName: " + this.getOutputName());
		dimNode.add(outNode);

		DefaultMutableTreeNode hiddenNode = new DefaultMutableTreeNode("Hidden: " + this.isHidden());
		dimNode.add(hiddenNode);

		DefaultMutableTreeNode defMbrNode = new DefaultMutableTreeNode("DefaultMember: " + this.getDefaultMember());
		dimNode.add(defMbrNode);

		int calc_mbr_count = calculatedMemberCol.size();
		if (calc_mbr_count > 0) {
			DefaultMutableTreeNode calcMbrNode = new DefaultMutableTreeNode("(CalculatedMembers)");
			dimNode.add(calcMbrNode);
			for (int i = 0; i < calc_mbr_count; i++) {
				VirtualCalculatedMember cm = (VirtualCalculatedMember) calculatedMemberCol.get(i);
				if (cm != null) {
					cm.populateTreeNode(calcMbrNode);
				}
			}
		}

		int mbrcount = memberCol.size();
		if (mbrcount > 0) {
			DefaultMutableTreeNode calcMbrNode = new DefaultMutableTreeNode("(Members)");
			dimNode.add(calcMbrNode);
			for (int i = 0; i < mbrcount; i++) {
				VirtualMember dm = (VirtualMember) memberCol.get(i);
				if (dm != null) {
					dm.populateTreeNode(calcMbrNode);
				}
			}
		}
	}

	/**
	 * Clears earlier records, then adds error 4101 when sourceName is null or empty. This object's
	 * record is added only when a check failed, and the verify status is set to match the returned
	 * value.
	 */
	@Override
	public boolean verify(int level, MetadataMessage mdMessage) {

		boolean bValid = true;

		MetaInvalidObject invalidObject = new MetaInvalidObject(this);
		clearInvalidObjects();

		if ((this.getSourceName() == null) || this.getSourceName().equals("")) {
			Object[] errorObjs = { this };
			int errorID = 4101;
			String errorMsgStr = MetadataError.getErrorMessage(errorID, errorObjs);
			if (invalidObject.addErrorInfo(errorID, errorMsgStr)) {
				logMessage(errorMsgStr, 2, mdMessage);
			}
			bValid = false;
		}

		// virtual members do not have to have the same source name as the virtual dimension.  However, they must
		// come from the same source dimension in the physical cube.
		for (int memberIndex = 0; memberIndex < memberCol.size(); memberIndex++) {
			String srcName = ((VirtualMember) memberCol.get(memberIndex)).getSourceName();
			// This is a substring test, and it reports 4103 once per offending member. Example:
			// with sourceName Time, a member source Time.Year passes and Date fails. A null
			// sourceName fails every member, adding 4103 on top of 4101.
			if (srcName == null || this.getSourceName() == null || !srcName.contains(this.getSourceName())) {
				Object[] errorObjs = { this };
				int errorID = 4103;
				String errorMsgStr = MetadataError.getErrorMessage(errorID, errorObjs);
				if (invalidObject.addErrorInfo(errorID, errorMsgStr)) {
					logMessage(errorMsgStr, 2, mdMessage);
				}
				bValid = false;
			}
		}

		if (!bValid) {
			addInvalidObject(invalidObject);
		}

		// TODO verify virtual members?

		if (bValid) {
			this.setVerifyStatus(MetaObjectBase.VALID);
		} else {
			this.setVerifyStatus(MetaObjectBase.INVALID);
		}
		return bValid;
	}

	/**
	 * Returns true only for a VirtualDimension whose source name, output name, hidden flag,
	 * default member and both collections match, where two nulls count as equal. A differing
	 * hidden flag returns false before the default member is compared. The name and schema are not
	 * compared, and collection equality is left to UniqueVector.equals.
	 */
	@Override
	public boolean equals(MetaObjectBase obj) {

		if (obj == null || !(obj instanceof VirtualDimension)) {
			return false;
		}

		VirtualDimension vdObj = (VirtualDimension) obj;
		// compare attributes
		if ((this.sourceName == null && vdObj.getSourceName() == null)
				|| (this.sourceName != null && this.sourceName.equals(vdObj.getSourceName()))) {
			if ((this.outputName == null && vdObj.getOutputName() == null)
					|| (this.outputName != null && this.outputName.equals(vdObj.getOutputName()))) {
				if (this.hidden != vdObj.hidden) {
					return false;
				}
				if ((this.defaultMember == null && vdObj.getDefaultMember() == null)
						|| (this.defaultMember != null && this.defaultMember.equals(vdObj.getDefaultMember()))) {
					if ((this.memberCol == null && vdObj.getMemberCol() == null)
							|| (this.memberCol != null && this.memberCol.equals(vdObj.getMemberCol()))) {
						if ((this.calculatedMemberCol == null && vdObj.getCalculatedMemberCol() == null)
								|| (this.calculatedMemberCol != null
										&& this.calculatedMemberCol.equals(vdObj.getCalculatedMemberCol()))) {
						} else
							return false;
					} else
						return false;
				} else
					return false;

			} else
				return false;

		} else
			return false;

		return true;
	}

}
