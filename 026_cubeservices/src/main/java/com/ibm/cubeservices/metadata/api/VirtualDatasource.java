/*
 * Models a virtual datasource that groups virtual base cubes and virtual dimensions under a name,
 * version, description, type and merge operator. load parses an XML string into these fields and
 * builds each child from its own fragment, moving forward through the text. writeXMLString writes
 * the same fields and children back to a writer or text area. verify, dump and populateTreeNode
 * each walk both child collections and delegate to every child. The two UniqueVector collections
 * are created by initialize in both constructors and can be replaced through the setters.
 */
package com.ibm.cubeservices.metadata.api;

import com.ibm.jndisp.util.TextArrayRef;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public class VirtualDatasource extends MetaObjectBase {
	private String version;
	private String description;
	private String type;
	private String mergeOperator;
	/**
	 * Base cubes in the order load found them; writeXMLString wraps them in a Cubes element only
	 * when there is at least one.
	 */
	private UniqueVector VirtualBaseCubeCol;
	private UniqueVector VirtualDimensionCol;

	/**
	 * Constructors
	 **/
	public VirtualDatasource(String schemaName, String name) {
		super(schemaName, name);
		initialize();
	}

	public VirtualDatasource(String vCubeModelString) {
		super(vCubeModelString);
		initialize();
	}

	public UniqueVector getBaseCubes() {
		return VirtualBaseCubeCol;
	}

	public void setBaseCubes(UniqueVector vCube) {
		VirtualBaseCubeCol = vCube;
	}

	/**
	 * Looks the ID up in the base-cube collection and casts the result, so any other type stored
	 * under that ID would throw ClassCastException.
	 */
	public VirtualBaseCube getCube(String ID) {
		return (VirtualBaseCube) VirtualBaseCubeCol.getObject(ID);
	}

	public UniqueVector getDimensions() {
		return VirtualDimensionCol;
	}

	public void setDimensions(UniqueVector vDims) {
		VirtualDimensionCol = vDims;
	}

	public VirtualDimension getDimension(String ID) {
		return (VirtualDimension) VirtualDimensionCol.getObject(ID);
	}

	/**
	 * Both constructors call this after super, so the collections are never null right after
	 * construction and the schema set here is applied after whatever the super constructor set.
	 */
	void initialize() {
		VirtualBaseCubeCol = new UniqueVector(2, 2);
		VirtualDimensionCol = new UniqueVector(2, 2);
		this.setSchema("Virtual");
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMergeOperator() {
		return mergeOperator;
	}

	public void setMergeOperator(String mergeOperator) {
		this.mergeOperator = mergeOperator;
	}

	public void load(String vCubeString, MetadataMessage mdMessage) throws MetadataException {
		String xmlString;
		int fromIndex = 0;
		int retIndex = 0;

		// Each search hands its match back in slot 0 of this vector, so the seed element makes
		// that slot exist before the first call; slot 0 is read only when a search returns
		// something other than -1.
		Vector<String> values = new Vector<String>(1, 1);
		values.add("NA");

		// Each header search starts where the previous successful match ended, so the tags are
		// read in the order Version, Name, Description, Type, MergeOperator. When a tag is absent,
		// -1 leaves fromIndex unchanged and the next search starts at the same place. Version is
		// stored as found while the other texts go through convertFromXMLChars, matching
		// writeXMLString, which escapes every field but Version.
		if ((retIndex = findXMLContentVirtualCubes(vCubeString, "Version", fromIndex, values,
				mdMessage)) != -1) {
			this.version = values.get(0);
			fromIndex = retIndex;
		}
		if ((retIndex = findXMLContentVirtualCubes(vCubeString, "Name", fromIndex, values, mdMessage)) != -1) {
			this.setName(convertFromXMLChars(values.get(0)));
			fromIndex = retIndex;
		}
		if ((retIndex = findXMLContentVirtualCubes(vCubeString, "Description", fromIndex, values,
				mdMessage)) != -1) {
			this.description = convertFromXMLChars(values.get(0));
			fromIndex = retIndex;
		}
		if ((retIndex = findXMLContentVirtualCubes(vCubeString, "Type", fromIndex, values, mdMessage)) != -1) {
			this.type = convertFromXMLChars(values.get(0));
			fromIndex = retIndex;
		}
		if ((retIndex = findXMLContentVirtualCubes(vCubeString, "MergeOperator", fromIndex, values,
				mdMessage)) != -1) {
			this.mergeOperator = convertFromXMLChars(values.get(0));
			fromIndex = retIndex;
		}

		// Repeats until no further BaseCube is found after fromIndex. The fragment is used both to
		// construct the cube and to load it, and the parent link is set before load runs. Example:
		// two BaseCube elements give two passes and two entries in VirtualBaseCubeCol, in document
		// order.
		while ((retIndex = findXMLContentVirtualCubes(vCubeString, "BaseCube", fromIndex, values,
				mdMessage)) != -1) {
			xmlString = values.get(0);
			VirtualBaseCube v = new VirtualBaseCube(xmlString);
			v.setParent(this);
			v.load(xmlString, mdMessage);
			VirtualBaseCubeCol.add(v);
			fromIndex = retIndex;
		}

		// Starts where the last base cube match ended, so the dimensions are expected after the
		// cubes; the tag matches the root element that VirtualDimension.writeXMLString produces.
		while ((retIndex = findXMLContentVirtualCubes(vCubeString, "VirtualDimension", fromIndex,
				values, mdMessage)) != -1) {
			xmlString = values.get(0);
			VirtualDimension v = new VirtualDimension(xmlString);
			v.setParent(this);
			v.load(xmlString, mdMessage);
			VirtualDimensionCol.add(v);
			fromIndex = retIndex;
		}
	}

	/**
	 * Labels the subtree with toString and adds one leaf per scalar field; string concatenation
	 * shows an unset field as "null". The (Cubes) and (Dimensions) groups appear only for
	 * non-empty collections, and null entries are skipped.
	 */
	void populateTreeNode(DefaultMutableTreeNode root) {
		DefaultMutableTreeNode vCubeNode = new DefaultMutableTreeNode(this.toString());
		root.add(vCubeNode);

		DefaultMutableTreeNode nameNode = new DefaultMutableTreeNode("Name: " + this.getName());
		vCubeNode.add(nameNode);

		DefaultMutableTreeNode versionNode = new DefaultMutableTreeNode("Version: " + this.getVersion());
		vCubeNode.add(versionNode);

		DefaultMutableTreeNode descNode = new DefaultMutableTreeNode("Description: " + this.getDescription());
		vCubeNode.add(descNode);

		DefaultMutableTreeNode typeNode = new DefaultMutableTreeNode("Type: " + this.getType());
		vCubeNode.add(typeNode);

		DefaultMutableTreeNode mergeOpNode = new DefaultMutableTreeNode("MergeOperator: " + this.getMergeOperator());
		vCubeNode.add(mergeOpNode);

		int vcubecount = VirtualBaseCubeCol.size();
		if (vcubecount > 0) {
			DefaultMutableTreeNode vcubeNode = new DefaultMutableTreeNode("(Cubes)");
			vCubeNode.add(vcubeNode);
			for (int i = 0; i < vcubecount; i++) {
				VirtualBaseCube vc = (VirtualBaseCube) VirtualBaseCubeCol.get(i);
				if (vc != null) {
					vc.populateTreeNode(vcubeNode);
				}
			}
		}
		int vdimensioncount = VirtualDimensionCol.size();
		if (vdimensioncount > 0) {
			DefaultMutableTreeNode vdimensionNode = new DefaultMutableTreeNode("(Dimensions)");
			vCubeNode.add(vdimensionNode);
			for (int i = 0; i < vdimensioncount; i++) {
				VirtualDimension vd = (VirtualDimension) VirtualDimensionCol.get(i);
				if (vd != null) {
					vd.populateTreeNode(vdimensionNode);
				}
			}
		}
	}

	/**
	 * Prints level spaces and a rule, then the header line. With verbose false it stops there;
	 * otherwise each cube and then each dimension dumps itself two spaces deeper, so level 0 puts
	 * the children at level 2.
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
		System.out.println("Virtual Cube Datasource object: " + this.toString());
		if (!verbose)
			return;
		// dump base cubes
		for (i = 0; i < VirtualBaseCubeCol.size(); i++) {
			VirtualBaseCube myCube = (VirtualBaseCube) VirtualBaseCubeCol.get(i);
			myCube.dump(level + 2, verbose);
		}
		// dump dimension
		for (i = 0; i < VirtualDimensionCol.size(); i++) {
			VirtualDimension myDimension = (VirtualDimension) VirtualDimensionCol.get(i);
			myDimension.dump(level + 2, verbose);
		}
	}

	/**
	 * Builds the opening tag and the five scalar tags into one string before writing anything,
	 * then streams the children, passing level to them unchanged. Any exception is caught and
	 * printed, so whatever was already written stays in the output.
	 */
	@Override
	void writeXMLString(Object outputDev, int level) {
		String beginningString, endingString;

		beginningString = "<VirtualDatasource>\r\n";
		endingString = "</VirtualDatasource>\r\n";

		beginningString += getXMLTag("Version", version);
		beginningString += getXMLTag("Name", convertToXMLChars(getName()));
		beginningString += getXMLTag("Description", convertToXMLChars(description));
		beginningString += getXMLTag("Type", convertToXMLChars(type));
		beginningString += getXMLTag("MergeOperator", convertToXMLChars(mergeOperator));

		try {
			writeOutputString(outputDev, beginningString);

			int i, nChild;
			nChild = VirtualBaseCubeCol.size();
			if (nChild > 0) {
				writeOutputString(outputDev, "<Cubes>\r\n");
				for (i = 0; i < nChild; i++) {
					VirtualBaseCube rComp = (VirtualBaseCube) VirtualBaseCubeCol.get(i);
					rComp.writeXMLString(outputDev, level);
				}

				writeOutputString(outputDev, "</Cubes>\r\n");
			}

			nChild = VirtualDimensionCol.size();
			if (nChild > 0) {
				writeOutputString(outputDev, "<Dimensions>\r\n");
				for (i = 0; i < nChild; i++) {
					VirtualDimension rComp = (VirtualDimension) VirtualDimensionCol.get(i);
					rComp.writeXMLString(outputDev, level);
				}

				writeOutputString(outputDev, "</Dimensions>\r\n");
			}

			writeOutputString(outputDev, endingString);
		} catch (Exception ex) {
			System.out.println(ex);
		}
	}

	/**
	 * Chooses the write call by the runtime type of outputDev; for any other object, null
	 * included, nothing is written and no error is raised.
	 */
	private void writeOutputString(Object outputDev, String beginningString) throws IOException {
		if (outputDev instanceof FileWriter) {
			FileWriter fw = (FileWriter) outputDev;
			fw.write(beginningString);
		} else if (outputDev instanceof OutputStreamWriter) {
			OutputStreamWriter osw = (OutputStreamWriter) outputDev;
			osw.write(beginningString);
		} else if (outputDev instanceof TextArrayRef) {
			TextArrayRef taRef = (TextArrayRef) outputDev;
			taRef.appendText(beginningString);
		}
	}

	/**
	 * Clears earlier invalid-object records first, so repeated calls do not pile them up. A null
	 * or empty name gives error 4101, which is logged only when addErrorInfo returns true, and
	 * this object's own record is added only if it failed itself. Every child is still verified
	 * after a failure. A failing child's invalid objects are copied up and make the result false,
	 * and the verify status is set to match the returned value.
	 */
	@Override
	public boolean verify(int level, MetadataMessage mdMessage) {

		boolean bValid = true;
		int errorID = 0;
		String errorMsgStr = "";

		MetaInvalidObject invalidObject = new MetaInvalidObject(this);
		clearInvalidObjects();

		if ((this.getName() == null) || this.getName().equals("")) {
			Object[] errorObjs = { this };
			errorID = 4101;
			errorMsgStr = MetadataError.getErrorMessage(errorID, errorObjs);
			if (invalidObject.addErrorInfo(errorID, errorMsgStr)) {
				logMessage(errorMsgStr, 2, mdMessage);
			}
			bValid = false;
		}

		if (!bValid) {
			addInvalidObject(invalidObject);
		}

		// verify base cubes
		if (VirtualBaseCubeCol.size() > 0) {
			for (int index = 0; index < VirtualBaseCubeCol.size(); index++) {
				VirtualBaseCube cube = (VirtualBaseCube) VirtualBaseCubeCol.get(index);
				if (!cube.verify(level, mdMessage)) {
					addInvalidObjects(cube.getInvalidObjects());
					bValid = false;
				}
			}
		}

		// verify dimensions
		if (VirtualDimensionCol.size() > 0) {
			for (int index = 0; index < VirtualDimensionCol.size(); index++) {
				VirtualDimension dim = (VirtualDimension) VirtualDimensionCol.get(index);
				if (!dim.verify(level, mdMessage)) {
					addInvalidObjects(dim.getInvalidObjects());
					bValid = false;
				}
			}
		}

		if (bValid) {
			this.setVerifyStatus(MetaObjectBase.VALID);
		} else {
			this.setVerifyStatus(MetaObjectBase.INVALID);
		}

		return bValid;
	}

	// gets a string representation of the virtual base cubes, separated by ", "
	public String getBaseCubesString() {
		String bCubesStr = "";

		for (int i = 0; i < this.VirtualBaseCubeCol.size(); i++) {
			if (i > 0) {
				bCubesStr += ", ";
			}
			bCubesStr += this.VirtualBaseCubeCol.get(i).getName();
		}

		return bCubesStr;
	}

	/**
	 * Returns true only for a VirtualDatasource whose name, version, description, merge operator,
	 * type and both collections all match, where two nulls count as equal. Any mismatch returns
	 * false at once from its nested branch; the schema is not compared.
	 */
	@Override
	public boolean equals(MetaObjectBase obj) {

		boolean bEqual = true;
		if (obj == null || !(obj instanceof VirtualDatasource)) {
			return false;
		}

		VirtualDatasource dObj = (VirtualDatasource) obj;
		// compare attributes
		if ((this.getName() == null) && (dObj.getName() == null)
				|| (this.getName() != null && this.getName().equals(dObj.getName()))) {
			if ((this.version == null) && (dObj.getVersion() == null)
					|| (this.version != null && this.version.equals(dObj.getVersion()))) {
				if ((this.description == null) && (dObj.getDescription() == null)
						|| (this.description != null && this.description.equals(dObj.getDescription()))) {
					if ((this.mergeOperator == null) && (dObj.getMergeOperator() == null)
							|| (this.mergeOperator != null && this.mergeOperator.equals(dObj.getMergeOperator()))) {
						if ((this.type == null) && (dObj.getType() == null)
								|| (this.type != null && this.type.equals(dObj.getType()))) {
							// Collection equality is left to UniqueVector.equals, so whether order
							// or child equality matters is decided by that class.
							if ((VirtualBaseCubeCol == null) && (dObj.getBaseCubes() == null)
									|| (VirtualBaseCubeCol != null && VirtualBaseCubeCol.equals(dObj.getBaseCubes()))) {
								if ((VirtualDimensionCol == null) && (dObj.getDimensions() == null)
										|| (VirtualDimensionCol != null
												&& VirtualDimensionCol.equals(dObj.getDimensions()))) {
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

			} else
				return false;

		} else
			return false;

		return bEqual;
	}

	/**
	 * Gives the name, or "" when it is null, so the tree label and dump header never read "null"
	 * for this object.
	 */
	@Override
	public String toString() {
		String objString = "";
		if (this.getName() != null) {
			objString = this.getName();
		}
		return objString;
	}
}
