package com.norbevia.xqe.runtree.olap.mdx.lolapprovider;

import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.data.providers.olap.securecache.SecurityAwareLayer;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.util.IOrderedMap;

import java.util.List;

/**
 * This is the LOLAP Hierarchy class. It extends Hierarchy, over-riding those methods
 * that are LOLAP specific. Hierarchy is more generic.
 */
@SuppressWarnings("deprecation")
public class LOLAPHierarchy extends Hierarchy {

	private final static String OPEN_BRACE_STR = "["; //$NON-NLS-1$
	private static final String CLOSE_BRACE_STR = "]"; //$NON-NLS-1$

	/**
	 * The model hierarchy that this hierarchy is based on
	 */
	protected IHierarchy modelHierarchy;

	/**
	 * Is this hierarchy unbalanced?
	 */
	@Override
	public boolean isUnbalanced() {
		if (modelHierarchy == null) {
			return false;
		}
		return modelHierarchy.isUnbalanced();
	}

	@Override
	public boolean isRagged() {
		if (modelHierarchy == null) {
			return false;
		}
		return modelHierarchy.isRagged();
	}

	@Override
	protected void setDefaultProperties() {
		setProperty("all level", "No"); //$NON-NLS-1$ //$NON-NLS-2$
		setProperty("all caption", ""); //$NON-NLS-1$ //$NON-NLS-2$
		setProperty("default member", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public LOLAPHierarchy(String theName, LOLAPDimension theDimension, IHierarchy theModelHierarchy, boolean setHierarchyWithDefaultHierarchy) {
		super(theName, theDimension, setHierarchyWithDefaultHierarchy);

	}

	public LOLAPHierarchy(String theName, LOLAPDimension theDimension, IHierarchy theModelHierarchy) {
		super(theName, theDimension);

	}

	/**
	 * Initialize a hierarchy
	 */
	public void initializeHierarchy(IHierarchy theModelHierarchy) {

		LOLAPDimension dim = (LOLAPDimension) getDimension();

		// the model hierarchy
		this.modelHierarchy = theModelHierarchy;
		setConnection(dim.getConnection());

		// A null model hierarchy means the measures hierarchy, which gets one level with no model
		// level behind it.
		if (theModelHierarchy == null) {
			// need to handle measures separately
			new LOLAPLevel("MeasuresLevel", this, null); //$NON-NLS-1$
		} else {
			// initialize the properties of the hierarchy
			if (theModelHierarchy.isParentChild()) {
				setParentChild(true);
			}

			initializeLevels();
		}
		// Applies whether or not a model hierarchy was given, so the measures hierarchy created
		// above also gets its default member reset.
		if (dim.isMeasuresDimension() || (dim.isKeyFigureStructure() && (dim.getType() == DimensionTypeEnum.REGULAR)))
		// change the default member of the default hierarchy of (1)Measures
		// dimension (2)Key figures structure dimension
		{
			dim.resetDefaultMember(this);
		}
	}

	/**
	 * initialize the levels
	 */
	public void initializeLevels() {
		LOLAPDimension dim = (LOLAPDimension) getDimension();

		// used to keep a cache only if the default hierarchy does not exist in the model
		if (!dim.isDefaultHierarchyExistInModel()) {
			modelHierarchy.getLevels();
		}

		// Creates one LOLAPLevel per model level, in model order, so level i here matches model
		// level i. Requires modelHierarchy to be non-null.
		int levelCount = modelHierarchy.getLevelCount();

		for (int i = 0; i < levelCount; i++) {
			ILevel level = modelHierarchy.getLevel(i);
			new LOLAPLevel(level.getName(), this, level);
		}
	}

	// it looks like for non-extended hierarchy it is the same as uniqueName
	public String getExternalName() {
		// With no model hierarchy, only the measures hierarchy has a name, built as "[" + name +
		// "]". Any other case gives an empty string.
		if (modelHierarchy == null) {
			if (((LOLAPDimension) getDimension()).isMeasuresDimension()) {
				return OPEN_BRACE_STR + name + CLOSE_BRACE_STR;
			}

			return ""; //$NON-NLS-1$
		}

		return modelHierarchy.getUniqueName();

	}

	@Override
	public String getUniqueName() {
		return getExternalName();
	}

	@Override
	public String getV5UniqueName() {
		if (modelHierarchy == null) {
			return getDimension().getV5UniqueName();
		}

		return modelHierarchy.getV5UniqueName();
	}

	@Override
	public ILevel getLevel(String levName) {
		ILevel level = (Level) super.getLevel(levName);
		if (level != null) {
			return level;
		}

		String hierName = getExternalName();
		if (!levName.startsWith(OPEN_BRACE_STR)) {
			levName = OPEN_BRACE_STR + levName + CLOSE_BRACE_STR;
		}
		levName = hierName + "." + levName; //$NON-NLS-1$

		int levelCnt = getLevelCount();
		for (int i = 0; i < levelCnt; i++) {
			level = getLevel(i);
			String extName = ((LOLAPLevel) level).getExternalName();
			if (extName.compareTo(levName) == 0) {
				return level;
			}
		}
		return null;
	}

	/**
	 * Get the associated model hierarchy
	 * 
	 * @return the model hierarchy
	 */
	public IHierarchy getModelHierarchy() {
		return modelHierarchy;
	}

	@Override
	public IOrderedMap<IMember> fetchFirstLevelMembers() throws ProviderException {
		// Reading the members fills the level, so the ordered map returned next is populated.
		LOLAPLevel level = (LOLAPLevel) getLevel(0);
		level.getMembers(); // this will cause the level to be filled
		return level.getMembersOrderedMap();
	}

	/**
	 * Finds a member of this hierarchy by its name or its MDX unique name, looking it up in the
	 * member cache and creating a member proxy if the level does not hold it yet.
	 */
	@Override
	public IMember findMember(String memberNamePart) throws MetadataException {

		// A null or empty name never matches a member and returns null.
		if ((memberNamePart == null) || memberNamePart.isEmpty()) {
			return null;
		}

		// Members of the measures dimension are resolved by the generic Hierarchy lookup, not
		// through the member cache.
		if (getDimension().isMeasuresDimension()) {
			return super.findMember(memberNamePart);
		}

		IMember member = null;

		LOLAPCube cube = (LOLAPCube) this.getDimension().getCube();
		String trimmedName = memberNamePart.trim();
		String mdxName = null;

		// First, check if name is in normal name format or in MDX syntax format.
		// If it is in default member functional format, we will get this from
		// SAL

		int count = 0;
		int i = trimmedName.length() - 1;
		// Counts the trailing ']' characters. Inside an MDX name a literal ']' is written as "]]",
		// so an odd run means the last bracket closes a name. "[A]" gives 1 and counts as MDX, but
		// "[A]]" gives 2 and is treated as a plain name.
		while (i >= 0 && trimmedName.charAt(i) == ']') {
			count++;
			i--;
		}
		// Only bracketed names are offered to the cube's default-member handling. If that returns
		// null, the same mdxName is still looked up in the member cache below.
		if (trimmedName.startsWith(OPEN_BRACE_STR) && (count % 2 == 1)) {
			mdxName = trimmedName;
			member = cube.handleDefaultMemberSyntax(mdxName);
		}

		if (member == null) {
			ICacheKey memberKey = null;
			boolean validateDimAndHier = false;
			// look up the member key in the cache
			if (mdxName != null) {
				memberKey = cube.getSingleMemberFromCache(null, null, mdxName);
				validateDimAndHier = true;
			} else {
				// A plain name is first made into an MDX name scoped to this hierarchy, so the
				// cache lookup is limited to it and needs no extra checks.
				mdxName = cube.prepareMDXMemberName(this, memberNamePart);
				memberKey = cube.getSingleMemberFromCache((LOLAPDimension) getDimension(), this, mdxName);
			}
			if (memberKey != null) {
				SecurityAwareLayer sal = cube.getSAL();
				String name = cube.getMemberName(memberKey);
				if (validateDimAndHier) {
					String dun = sal.getDimensionUniqueNameFromCache(memberKey);
					IDimension dim = cube.getDimension(dun);
					if (dim != getDimension()) {
						throw new XQERuntimeException(XQEMessageKeys.MD_UnexpectedDimForMemberFound, name, dim.getUniqueName(), getDimension()
								.getUniqueName());
					}
					String hun = sal.getHierarchyUniqueNameFromCache(memberKey);
					IHierarchy hier = dim.getHierarchy(hun);
					if (hier != this) {
						throw new XQERuntimeException(XQEMessageKeys.MD_UnexpectedHierForMemberFound, name, hier.getUniqueName(), this
								.getUniqueName());
					}
				}
				// The level index stored in the cache is mapped by the cube to this hierarchy's
				// level index before it is used with getLevel.
				int memberLevelNumber = cube.getCorrespondingLOLAPLevelIndex(this, sal.getMemberLevelIndexFromCache(memberKey));
				Level level = (Level) this.getLevel(memberLevelNumber);
				int memberId = sal.getMemberIdFromCache(memberKey);
				// Looking up the member and creating the proxy happen under one lock on the level.
				// Two threads finding the same member therefore cannot both add a proxy for it.
				synchronized (level) {
					member = level.getMember(name, memberId);
					if (member == null) {
						member = LOLAPMemberProxy.initMemberProxy(memberKey, level);
					}
				}
			}
		}

		return member;
	}

	public List<IMember> getRootMembers() {
		return getVisibleRoots();
	}

	@Override
	public IMember[] getMembers() {
		// LOLAP Optimization: run through levels to ensure that if level is fetched, all members
		// also have proper properties.

		if (allMembers != null) {
			for (ILevel lev : getLevels()) {
				LOLAPLevel level = (LOLAPLevel) lev;
				if (!level.hasGotAllProperties()) {
					level.loadMissingProperties();
				}
			}
		}
		return super.getMembers();
	}

}
