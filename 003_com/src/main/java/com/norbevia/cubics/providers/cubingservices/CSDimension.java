/*
 * Adapts a cubing-services dimension model (CSMetaDimension plus one default CSMetaHierarchy) to
 * the MDX runtime Dimension and exposes it through the IServerDimension interface. The constructor
 * takes the metadata, builds one CSHierarchy, and sets the bracketed unique name. Measures are
 * built on demand from the owning cube's model cube, and a duplicate measure name is recorded
 * rather than thrown. Fact keys are derived once from the cube model's dimension-to-fact joins and
 * cached for later calls. Most IServer* accessors cast the runtime hierarchies, levels and members
 * to their server interfaces.
 */
package com.norbevia.cubics.providers.cubingservices;

import com.zalnenex.mdx.CubeException;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaAttribute;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaAttributeJoin;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaCube;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaCubeModel;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaDimension;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaDimensionInfo;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaHierarchy;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaJoin;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaLevel;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.util.OrderedMap;
import com.ibm.cubeservices.mdx.common.ServerInfo;
import com.ibm.cubeservices.mdx.sapi.ICSCube;
import com.ibm.cubeservices.mdx.sapi.IServerDimension;
import com.ibm.cubeservices.mdx.sapi.IServerHierarchy;
import com.ibm.cubeservices.mdx.sapi.IServerLevel;
import com.ibm.cubeservices.mdx.sapi.IServerMember;

import java.util.ArrayList;

public class CSDimension extends Dimension implements IServerDimension {
	CSMetaDimension csDimension;
	CSMetaHierarchy csDefaultHierarchy;
	/**
	 * Holds the fact keys once getFactKeysforDimension has built them; null means they have not
	 * been computed yet.
	 */
	ArrayList<CSMetaAttribute> factKeys = null;

	public CSDimension(String name, CSBaseCube cube, CSMetaDimension dim,
			CSMetaHierarchy hierarchy) {
		super(name, cube);
		csDimension = dim;
		// The default hierarchy is kept only when both the dimension and the hierarchy metadata
		// are non-null; otherwise csDefaultHierarchy stays null.
		if (dim != null && hierarchy != null) {
			csDefaultHierarchy = hierarchy;
		}
		// getmaxMemberId is called when there is no default hierarchy or when the default
		// hierarchy has no All level.
		if (csDefaultHierarchy == null || ((csDefaultHierarchy != null)&&(!csDefaultHierarchy.hasAllLevel()))) {
			this.getmaxMemberId();
		}
		this.initialiseHierarchies(cube);
		// The unique name is the plain name in square brackets, for example "Sales" becomes
		// "[Sales]".
		setUniqueName("[" + getName() + "]");
		description = getName();
	}

	public int getCSHierarchyCount() {
		return 1;
	}

	public CSMetaHierarchy getCSMetaHierarchy(int index) {
		return csDefaultHierarchy;
	}

	public CSMetaHierarchy getCSMetaHierarchy() {
		return csDefaultHierarchy;
	}

	/**
	 * Builds the single CSHierarchy for this dimension from the default hierarchy metadata, which
	 * may be null. It is named "Measures" for the measures dimension and after the dimension
	 * otherwise.
	 */
	private void initialiseHierarchies(CSBaseCube cube) {
		CSHierarchy hier = null;
		if (this.isMeasuresDimension()) {
			hier = new CSHierarchy("Measures", this, csDefaultHierarchy);
		} else {
			String hierarchyName = this.getName();
			hier = new CSHierarchy(hierarchyName, this, csDefaultHierarchy);
		}
	}

	public boolean isMeasuresDimension() {
		// The match is exact and case-sensitive, so "measures" does not count as the measures
		// dimension.
		return (getName().equals("Measures"));
	}

	public boolean isTimeDimension() {
		if ((csDimension != null) && (csDimension.getType() != null)) {
			return csDimension.getType().equalsIgnoreCase("time");
		} else {
			return false;
		}
	}

	/**
	 * For a non-measures dimension this returns an empty map. For the measures dimension it
	 * creates one CSMeasure per model measure under level 0, and uses business names when
	 * ServerInfo enables them for this cube's name.
	 */
	protected OrderedMap fetchMeasures() throws MetadataException,
			ProviderException {
		OrderedMap result = new OrderedMap();
		if (this.isMeasuresDimension()) {

			CSLevel cslevel = (CSLevel) getLevel(0);
			CSBaseCube cube = (CSBaseCube) getCube();

			CSMetaCube modelCube = cube.getModelCube();
			CSMetaMeasure[] measures = modelCube.getMeasures();

			for (int i = 0; i < measures.length; i++) {
				CSMetaMeasure measure = measures[i];

				String name = measure.getName();
				if (ServerInfo.useBusinessName(cube.getName()))
					name = measure.getBusinessName();
				IMember meas = new CSMeasure(name, cslevel, measure);

				if (result.get(meas.getName()) != null) {
					// On a name clash the first measure stays in the map, and the error is stored
					// in ex for getInitMeasureError instead of being thrown.
					ex = new CubeException.DuplicateMeasureNameException(
							meas.toString());
				} else {

					result.put(meas);
				}
			}
			// Cardinality is the number of model measures, counted before duplicates are dropped.
			// Three measures with two sharing a name give 3, while the map holds 2.
			cslevel.setCardinality(measures.length);
		}
		return result;
	}

	private CubeException ex = null;

	public CubeException getInitMeasureError() {
		return ex;
	}

	/**
	 * Sums the cardinality of every hierarchy; two hierarchies of 10 and 5 give 15.
	 */
	public long getCSCardinality() {
		long card = 0;
		int numHiers = this.getHierarchyCount();
		for (int hierx = 0; hierx < numHiers; hierx++) {
			card += ((CSHierarchy) getHierarchy(hierx)).getCSCardinality();
		}
		return card;
	}

	private boolean mAllMembersLoaded = false;

	public boolean isDMR() {
		return false;
	}

	public ICSCube getCSCube() {
		return (ICSCube) getCube();
	}

	public IServerHierarchy getDefaultCSHierarchy() {
		return (IServerHierarchy) getDefaultHierarchy();
	}

	public IServerMember getDefaultCSMember() throws Exception {
		IServerHierarchy h = (IServerHierarchy) getDefaultHierarchy();
		return h.getDefaultCSMember();
	}

	public IServerHierarchy[] getCSHierarchies() {
		int ct = getHierarchyCount();
		IServerHierarchy[] hiers = new IServerHierarchy[ct];
		for (int i = 0; i < ct; i++) {
			Hierarchy h = (Hierarchy) getHierarchy(i); 
			hiers[i] = (IServerHierarchy)h;
		}
		return hiers;
	}

	
	public IServerLevel[] getCSLevels() {
		Hierarchy h = (Hierarchy)this.getDefaultHierarchy();
		Level[] levs = h.getLevels().toArray(new Level[] {});
		IServerLevel[] levelsOut = new IServerLevel[levs.length];
		for (int i = 0; i < levs.length; i++) {
			Level level = levs[i];
			levelsOut[i] = (IServerLevel)level;
		}
		return levelsOut;
	}

	public IServerMember[] getCSMembers() {
		IMember[] members = getMembers();
		IServerMember[] membersOut = new IServerMember[members.length];
		for (int i=0;i<members.length;i++) {
			membersOut[i] = (IServerMember)members[i];
		}
		return membersOut;
	}

	public int getCSOrdinal() {
		return getIndex();
	}

	// 1 = time dimension, 2 = measures dimension, 0 = any other dimension
	public int getCSType() {
		if (this.isTimeDimension()) {
			return 1;
		}
		if (getName().equals("Measures")) {
			return 2;
		}
		return 0;
	}

	/**
	 * The list is filled only on the first call. Later calls return a new array built from the
	 * cached list.
	 */
	public CSMetaAttribute[] getFactKeysforDimension() {
		if (factKeys == null) {
			factKeys = new ArrayList<CSMetaAttribute>();
			CSBaseCube csBaseCube = (CSBaseCube) getCube();
			CSMetaCube metaCube = csBaseCube.getModelCube();
			CSMetaCubeModel cubeModel = (CSMetaCubeModel) metaCube.getParent();
			CSMetaDimensionInfo[] dimInfo = cubeModel.getDimensionInfos();
			// locate the dimension info that refers to this dimension
			int dimIdx = 0;
			for (dimIdx = 0; dimIdx < dimInfo.length; dimIdx++) {
				// The dimension info is matched by reference identity to this dimension's metadata
				// object, not by name.
				if (dimInfo[dimIdx].getDimensionRef().getDimension() == this.csDimension)
					break;
			}

			CSMetaJoin[] joinList = dimInfo[dimIdx].getDimensionToFactJoins();
			// The degenerate check is run with the dimension's schema before isDegenerate is read
			// below.
			csDimension.determineIfDegenerate(csDimension
					.getMdSchema());
			if (csDimension.isDegenerate()
					&& joinList.length == 0)
			{
				// A degenerate dimension with no joins uses the key attributes of the last level
				// in the default hierarchy, taken as the lowest level.
				CSMetaLevel[] metaLevels = this.getCSMetaHierarchy()
						.getLevels();
				CSMetaLevel lowestLevel = metaLevels[metaLevels.length - 1];
				CSMetaAttribute[] metaAttribs = lowestLevel
						.getLevelKeys()
						.toArray(new CSMetaAttribute[] {});
				for (int i = 0; i < metaAttribs.length; i++) {
					factKeys.add(metaAttribs[i]);
				}

			} else {
				for (int i = 0; i < joinList.length; i++) {
					CSMetaAttributeJoin[] attribJoins = joinList[i]
							.getAttributeJoins();
					// The category is compared in lower case, so "D:F" counts as a
					// dimension-to-fact join.
					boolean dimToFactJoin = (joinList[i]
							.getCategory()
							.toLowerCase()
							.equals("d:f"));
					for (int j = 0; j < attribJoins.length; j++) {
						// For a "d:f" join the fact-side attribute is operand 1; for any other
						// category it is operand 0. For example, operands [dimKey, factKey] under
						// "d:f" add factKey.
						if (dimToFactJoin)
							factKeys.add(attribJoins[j].getJoinOperands()[1]);
						else
							factKeys.add(attribJoins[j].getJoinOperands()[0]);
					}
				}
			}
		}
		return factKeys.toArray(new CSMetaAttribute[] {});
	}

	public CSMetaDimension getCSMetaDimesnion() {
		return csDimension;
	}

	public ArrayList getCSCalculatedMembers(boolean includeSessionScoped) {
		return CSMemberOperations.getCSCalculatedMembers(this,includeSessionScoped);
	}

}
