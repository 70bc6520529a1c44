package com.ibm.cubeservices.mdx.xmla;

import com.zalnenex.mdx.CubeException;
import com.norbevia.cubics.providers.cubingservices.CSCube;
import com.norbevia.cubics.providers.cubingservices.CSPropertyName;
import com.norbevia.cubics.providers.cubingservices.CSProvider;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.virtual.VirtualLevel;
import com.norbevia.xqe.runtree.olap.mdx.virtual.VirtualPropertyName;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.ICUStringUtils;
import com.ibm.cubeservices.mdx.common.MDXException;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.common.SyntaxException;
import com.ibm.cubeservices.mdx.sapi.ICSCube;
import com.ibm.cubeservices.mdx.sapi.IServerConnection;
import com.ibm.cubeservices.mdx.sapi.IServerDimension;
import com.ibm.cubeservices.mdx.sapi.IServerHierarchy;
import com.ibm.cubeservices.mdx.sapi.IServerLevel;
import com.ibm.cubeservices.mdx.sapi.IServerMeasure;
import com.ibm.cubeservices.mdx.sapi.IServerMember;
import com.ibm.cubeservices.mdx.sapi.IServerPropertyName;
import com.ibm.cubeservices.mdx.security.SecInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Facade answering XMLA metadata requests (cubes, dimensions, hierarchies, levels, members,
 * measures, properties). Every lookup returns an empty array unless the catalog name is empty or
 * "Cubing Services".
 */
public class ProviderFacade
{
	private static final String MEMBER_KEY = "MEMBER_KEY";

	private static final Common common = Common.getInstance();

	public static Common getCommon()
	{
		return ProviderFacade.common;
	}

	/**
	 * Never null after construction: a null catalog name is stored as "", which every lookup
	 * treats as "all loaded cubes".
	 */
	String catalogName = null;

	/**
	 * Per-instance state set by getMembers and read through isMembersOnSameLevel(), so the flag
	 * reflects only the most recent getMembers call on this facade.
	 */
	private boolean isMembersOnSameLevel = true;

	public ProviderFacade(String catalogName)
	{
		super();
		this.catalogName = catalogName;
		if (this.catalogName == null)
		{
			this.catalogName = "";
		}
	}

	/**
	 * An empty cube name lists every readable cube that could be reserved. For a named cube, a
	 * missing, unreadable or unreservable cube gives an empty array instead of an error.
	 */
	public ICSCube[] getCubes(String cubeName, IServerConnection session) throws MDXException, CubeException, InterruptedException
	{
		ICSCube cubes[] = new ICSCube[0];
		if (catalogName.equals(""))
		{
			// All of the loaded cubes
		}
		else if (!catalogName.equals("Cubing Services"))
		{
			return cubes;
		}

		if (cubeName.equals(""))
		{
			List<ICSCube> cubesList = getReadableRunningCubes(cubeName);
			cubes = new ICSCube[cubesList.size()];
			cubesList.toArray(cubes);
		}
		else
		{
			try
			{
				List<ICSCube> cubeList = getReadableRunningCubes(cubeName);
				cubes = cubeList.toArray(new ICSCube[cubeList.size()]);
			}
			catch (MDXException me)
			{
				cubes = new ICSCube[0];
			}
			catch (CubeException.NoCubeInCatalog ce)
			{
				cubes = new ICSCube[0];
			}
			catch (ProviderException pe)
			{
				// Only a ProviderException wrapping NoCubeInCatalog counts as "no such cube"; any
				// other provider failure is rethrown to the caller.
				if (!(pe.getCause() instanceof CubeException.NoCubeInCatalog))
				{
					throw pe;
				}
				cubes = new ICSCube[0];
			}
		}

		return cubes;
	}

	/**
	 * True when the security check passes, false on a read violation. Any other CubeException is
	 * wrapped as UnknownError, so callers see an MDXException.
	 */
	private boolean cubeIsReadable(String cubeName) throws MDXException, CubeException
	{
		try
		{
			Common common = ProviderFacade.common;
			Common.getSec().cubeAccess(SecInfo.CUBE_ACCESS_READ, cubeName);
			return true;
		}
		catch (CubeException.CubeAccessViolationRead ex)
		{
			return false;
		}
		catch (CubeException cex)
		{
			throw new MDXException.UnknownError(cex);
		}
	}

	/**
	 * @param cubeNameRestriction
	 *          - may be empty
	 */
	private List<ICSCube> getReadableRunningCubes(String cubeNameRestriction) throws MDXException, CubeException, InterruptedException
	{
		Common common = ProviderFacade.common;
		CSProvider provider = Common.getCubics();
		
		String[] cubeNames = null;
		if ("".equals(cubeNameRestriction))
		{
			// For Norbevia Cube Type, here is a list of all cubes
			cubeNames = provider.getCubeNames("Cubing Services"); // REVIEW: may throw?
		}
		else
		{
			cubeNames = new String[] {cubeNameRestriction};
		}

		// Sorts in place; for a named cube this is a one-element array.
		Arrays.sort(cubeNames);

		Session session = Common.getLocal();		
		List<ICSCube> cubes = new ArrayList<ICSCube>();
		ICSCube cube = null;
		for (String cubeName : cubeNames)
		{
			// Unreadable cubes are skipped silently, even when named explicitly, so a named but
			// unreadable cube yields an empty list rather than an error.
			if (cubeIsReadable(cubeName))
			{
				cube = (ICSCube)provider.getCubeByName(cubeName);
				// A readable cube that cannot be reserved for this session is skipped when listing
				// all cubes, but throws CubeIsNotLoadedException when it was asked for by name.
				if (((CSCube)cube).reserveRunningCubeForSession(session))
				{
					cubes.add(cube);
				}
				else if(!"".equals(cubeNameRestriction))
				{
					// If a cube name was specified and we cannot reserve it, throw
					throw new CubeException.CubeIsNotLoadedException(cubeName);
				}
			}
		}

		// The session is initialized only after all reservations, so it covers exactly the cubes
		// that are returned.
		initializeSession(provider, cubes);

		return cubes;
	}
	
	/**
	 * Initialize the session for processing sequential cube references.
	 */
	private void initializeSession(CSProvider provider, List<ICSCube> cubes) throws InterruptedException
	{
		Session session = Common.getLocal();
		
		if(cubes.size() == 0)
		{
			// The current implementation uses the cubeID to initialize the session
			// Just like a cube name query, for a cube list query we just assume
			// that initialization is done because all space queries are consecutive
			return;
		}
		
		if(cubes.size() == 1)
		{
			// Initialize session for this cube
			CSCube cube = (CSCube)cubes.get(0);
			provider.initializeSessionForQuery(session, cube);
		}
		else
		{
			// Otherwise load the list of CSCubes
			List<CSCube> csCubes = new ArrayList<CSCube>();
			for(ICSCube cube : cubes)
				csCubes.add((CSCube)cube);
			provider.initializeSession(session, csCubes);
		}
	}

	public boolean isMembersOnSameLevel()
	{
		return isMembersOnSameLevel;
	}

	/**
	 * Empty strings and negative numbers are wildcards for each filter. A treeOp above zero
	 * replaces a single match with its relations. After the call, isMembersOnSameLevel() tells
	 * whether all returned members share a level.
	 */
	public IServerMember[] getMembers(String cubeName, String dimUniqueName, String hierUniqueName, String levelUniqueName, Integer levelNumber, String memberName, String memberUniqueName,
			String memberCaption, int treeOp, int memberType, IServerConnection session) throws MDXException, Exception
	{
		IServerMember m[] = new IServerMember[0]; // REVIEW: is return statement ok? return requested rather than allocating

		// Reset on every call so a previous request's result does not leak into this one.
		isMembersOnSameLevel = true;

		// Test if valid if catalogName. "catalogName" can be empty string or "Cubing Services" ...
		if (catalogName.equals(""))
		{
			// All of the loaded cubes
		}
		else if (!catalogName.equals("Cubing Services"))
		{
			return m;
		}

		ArrayList memberList = new ArrayList();

		// [ASC] REVIEW need to take the caption into account ?? if (memberUniqueName.equals(""))
		if (!memberUniqueName.equals(""))
		{
			// note: this is called directly, rather than in the 'else' below, to maintain correct behaviour with respect
			//  to treeOp/ancestors/etc. Simply passing [Measures] to getLevels() does *not* get this behaviour right.
			// The reason for that is that the algorithm in getLevels() does "getCSMembers()" for each member. That is,
			// it goes down to the lowest level and creates (potentially) a lot of members for nothing. For clarity,
			// we use the algorithm here, which depends on an efficient lookupMember()

			// Cannot search for full overspec (need coordinates). Just find members with this unique name in the given cubes
			List<ICSCube> cubes = getReadableRunningCubes(cubeName); // returns at least one cube

			for (ICSCube cube : cubes)
			{
				IServerMember member = null;
				// note: This throws if we're using time:month -> should now be fixed (lookupMember)
				// -> is this right (?) Why not just return null?
				member = cube.lookupMember(memberUniqueName);

				if (member == null) 
                {
                    continue;
                }
				if (dimUniqueName.equals("") || member.getCSDimension().getUniqueName().equals(dimUniqueName))
				{
					if (hierUniqueName.equals("") || member.getCSHierarchy().getUniqueName().equals(hierUniqueName))
					{
						if (levelUniqueName.equals("") || member.getCSLevel().getUniqueName().equals(levelUniqueName))
						{
							// levelNumber is unboxed here and below, so a null levelNumber throws
							// NullPointerException.
							if (levelNumber < 0 || member.getCSLevel().getCSLevelNumber() == levelNumber.intValue())
                            {
                                if (memberUniqueName.equals("") || member.getUniqueName().equals(memberUniqueName))
                                {
                                    if (memberName.equals("") || member.getName().equals(memberName))
                                    {
                                        // The caption filter compares against the member name, the
                                        // same as the name filter.
                                        if (memberCaption.equals("") || member.getName().equals(memberCaption)) // REVIEW: what does a caption mean for a member?
                                        {
                                            if (memberType < 0 || member.getCSType() == memberType)
                                            {
                                                memberList.add(member);
                                            }
                                        }
                                    }
                                }
                            }
						}
					}
				}

			}
		}
		else
		{

			// Index into levels of the first matching member; any later match from another index
			// clears isMembersOnSameLevel.
			int levelIndex = -1; // only set once.

			// lookup levels that fit the level criteria and then check members.
			IServerLevel[] levels = getLevels(cubeName, dimUniqueName, hierUniqueName, "", levelUniqueName, "", levelNumber, -1, -1, session);

			for (int i = 0; i < levels.length; i++)
			{
				// [ASC] REVIEW: depending on the implementation of the provider here, this is slow -> getCSMembers()
				//   (that needs to be changed)
				IServerMember[] levelMembers = levels[i].getCSMembers(true);
				for (int j = 0; j < levelMembers.length; j++)
				{
					// confirm if the name also fits...
					if ((memberName.equals("") || memberName.equals(levelMembers[j].getName())) && (memberType < 0 || levelMembers[j].getCSType() == memberType)
							&& (memberCaption.equals("") || memberCaption.equals(levelMembers[j].getName())))
					{ // REVIEW: what does a caption mean for a member?

						memberList.add(levelMembers[j]);
						// BONUS: check for if we hit the same level.
						if (isMembersOnSameLevel)
						{
							if (levelIndex == -1)
							{
								levelIndex = i;
							}
							else if (levelIndex != i)
							{
								isMembersOnSameLevel = false;
							}
						}
					}
				}
			}
		}

		// Apply tree-op. code (@ not in for method, membersOnSameLevel exceptions ...)
		if (treeOp > 0 && memberList.size() == 1)
		{
			IServerMember member = (IServerMember) memberList.get(0);

			// traversal ops
			memberList.clear();
			// memberList was cleared above, so the result holds only the relations, which may not
			// include the member itself.
			member.getRelationsOf(treeOp, true, memberList);
			if (memberList.size() > 1)
			{ // check for same level
				Iterator it = memberList.iterator();

				// Every later relation is compared with the dimension ordinal and level number
				// of the first relation.
				IServerMember mem = (IServerMember) it.next();
				int dId = mem.getCSDimension().getCSOrdinal();
				int lId = mem.getCSLevel().getCSLevelNumber();

				while (it.hasNext() && isMembersOnSameLevel)
				{
					mem = (IServerMember) it.next();
					if (mem.getCSLevel().getCSLevelNumber() != lId || mem.getCSDimension().getCSOrdinal() != dId)
					{
						isMembersOnSameLevel = false;
					}
				}
			}
		}

		m = new IServerMember[memberList.size()];
		memberList.toArray(m);

		return m;
	}

	/**
	 * An empty hierarchyUniqueName lists hierarchies of all matching dimensions, sorted by name
	 * within each dimension. Otherwise the last segment of the parsed unique name is looked up in
	 * each cube and the full unique name is compared afterwards.
	 */
	public IServerHierarchy[] getHierarchies(String cubeName, String dimUniqueName, String hierName, String hierarchyUniqueName, IServerConnection session) throws MDXException, Exception
	{

		// Test if valid if catalogName. "catalogName" can be empty string or "Cubing Services" ...
		if (catalogName.equals(""))
		{
			// All of the loaded cubes
		}
		else if (!catalogName.equals("Cubing Services"))
		{
			return new IServerHierarchy[0];
		}

		ArrayList<IServerHierarchy> hierarchies = new ArrayList<IServerHierarchy>();

		// [ASC] REVIEW need to take the caption into account ?? if (hierarchyUniqueName.equals(""))
		if (!hierarchyUniqueName.equals(""))
		{

			// Cannot search for full overspec (need coordinates). Just find hierarchy with this unique name in the
			// sub-cube map

			List<ICSCube> cubes = getReadableRunningCubes(cubeName); // returns at least one cube

			for (ICSCube cube : cubes)
			{
				IServerHierarchy hierarchy = null;
				try
				{

					String[] symbols = null;

					try
					{
						// A malformed name becomes IllegalMetadataObjectName, which the outer
						// catch turns into "not found" for this cube, so a bad name yields an
						// empty result, not an error.
						symbols = ICUStringUtils.ParseQualifiedName(hierarchyUniqueName);
					}
					catch (SyntaxException se)
					{
						/* ([xxx].[yyy]) exception */
						throw new MDXException.IllegalMetadataObjectName(se.getSymbolName());
					}

					hierarchy = cube.lookupHierarchy(symbols[symbols.length - 1]);
				}
				catch (MDXException me)
				{
					hierarchy = null;
				}
				if (hierarchy != null)
				{
					if (dimUniqueName.equals("") || hierarchy.getCSDimension().getUniqueName().equals(dimUniqueName))
					{
						if (hierarchyUniqueName.equals("") || hierarchy.getUniqueName().equals(hierarchyUniqueName))
						{
							if (hierName.equals("") || hierarchy.getName().equals(hierName))
							{
								hierarchies.add(hierarchy);
							}
						}
					}
				}
			}
		}
		else
		{
			IServerDimension dimensions[] = getDimensions(cubeName, "", dimUniqueName, session);
			for (int i = 0; i < dimensions.length; i++)
			{
				IServerHierarchy h[] = dimensions[i].getCSHierarchies();
				Comparator hierComparator = new Comparator()
				{
					public int compare(Object o1, Object o2)
					{
						return ((IServerHierarchy) o1).getName().compareTo(((IServerHierarchy) o2).getName());
					}
				};
				Arrays.sort(h, hierComparator);
				for (int j = 0; j < h.length; j++)
				{
					if (hierName.equals("") || h[j].getName().equals(hierName))
					{
						hierarchies.add(h[j]);
					}
				}
			}
		}

        IServerHierarchy[] resultHierarchies = new IServerHierarchy[hierarchies.size()];
		return hierarchies.toArray(resultHierarchies);

	}

	/**
	 * Uses only the secured measure accessors, so results follow the session's access rights. A
	 * blank unique name lists all measures per cube, sorted by name.
	 */
	public IServerMeasure[] getMeasures(String cubeName, String measureName, String measureUniqueName, IServerConnection session) throws MDXException, Exception
	{

		// Test if valid if catalogName. "catalogName" can be empty string or "Cubing Services" ...
		if (catalogName.equals(""))
		{
			// All of the loaded cubes
		}
		else if (!catalogName.equals("Cubing Services"))
		{
			return new IServerMeasure[0];
		}

		ArrayList<IServerMeasure> measures = new ArrayList<IServerMeasure>();

		List<ICSCube> cubes = getReadableRunningCubes(cubeName); // returns at least one cube

		for (ICSCube cube : cubes)
		{
			if (!measureUniqueName.equals(""))
			{
				IServerMeasure measure = null;
				measure = cube.getSecuredMeasure(measureUniqueName);

				if (measure != null)
				{
					if (measureName.equals("") || measure.getName().equals(measureName))
					{
						measures.add(measure);
					}
				}
			}
			else
			{
				// REVIEW: for cubing services, is it correct to get all measures not just measure groups?
				IServerMeasure m[] = cube.getSecuredMeasures(); // secured version returns both CSMeasures and
				// Measure Groups

				Comparator measureComparator = new Comparator()
				{
					public int compare(Object o1, Object o2)
					{
						return ((IServerMeasure) o1).getName().compareTo(((IServerMeasure) o2).getName());
					}
				};
				Arrays.sort(m, measureComparator);
				for (int j = 0; j < m.length; j++)
				{
					if (measureName.equals("") || m[j].getName().equals(measureName))
					{
						measures.add(m[j]);
					}
				}
			}
		}

        IServerMeasure[] resultMeasures = new IServerMeasure[measures.size()];
		return measures.toArray(resultMeasures);

	}

	/**
	 * Same pattern as getHierarchies: either a lookup by the last segment of the unique name with
	 * a full-name check, or all secured dimensions sorted by name. A parse error counts as "not
	 * found".
	 */
	public IServerDimension[] getDimensions(String cubeName, String dimName, String dimUniqueName, IServerConnection session) throws MDXException, Exception
	{

		// Test if valid if catalogName. "catalogName" can be empty string or "Cubing Services" ...
		if (catalogName.equals(""))
		{
			// All of the loaded cubes
		}
		else if (!catalogName.equals("Cubing Services"))
		{
			return new IServerDimension[0];
		}

		ArrayList<IServerDimension> dims = new ArrayList<IServerDimension>();

		List<ICSCube> cubes = getReadableRunningCubes(cubeName); // returns at least one cube

		for (ICSCube cube : cubes)
		{
			// [ASC] REVIEW need to take the caption into account ?? if (hierarchyUniqueName.equals(""))
			if (!dimUniqueName.equals(""))
			{

				// Cannot search for full overspec (need coordinates). Just find hierarchy with this unique name in the
				// sub-cube map
				IServerDimension d = null;
				try
				{
					String[] symbols;
					try
					{
						symbols = ICUStringUtils.ParseQualifiedName(dimUniqueName);
					}
					catch (SyntaxException se)
					{
						/* ([xxx].[yyy]) exception */
						throw new MDXException.IllegalMetadataObjectName(se.getSymbolName());
					}
					d = cube.lookupDimension(symbols[symbols.length - 1]);
				}
				catch (MDXException me)
				{
					d = null;
				}

				if (d != null)
				{
					if (dimUniqueName.equals("") || d.getUniqueName().equals(dimUniqueName))
					{
						if (dimName.equals("") || d.getName().equals(dimName))
						{
							dims.add(d);
						}
					}
				}
			}
			else
			{
                IServerDimension[] dimensions = cube.getSecuredDimensions();

				Comparator dimComparator = new Comparator()
				{
					public int compare(Object o1, Object o2)
					{
						return ((IServerDimension) o1).getName().compareTo(((IServerDimension) o2).getName());
					}
				};
				Arrays.sort(dimensions, dimComparator);
				for (int j = 0; j < dimensions.length; j++)
				{
					if (dimName.equals("") || dimensions[j].getName().equals(dimName))
					{
						dims.add(dimensions[j]);
					}
				}
			}
		}

        IServerDimension[] resultDims = new IServerDimension[dims.size()];
		dims.toArray(resultDims);
		return resultDims;
	}

	/**
	 * Empty strings and negative numbers are wildcards. levelNumber, levelCardinality and
	 * levelType are unboxed, so null values throw NullPointerException.
	 */
	public IServerLevel[] getLevels(String cubeName, String dimUniqueName, String hierUniqueName, String levelName, String levelUniqueName, String levelCaption, Integer levelNumber,
			Integer levelCardinality, Integer levelType, IServerConnection session) throws MDXException, Exception
	{

		// Test if valid if catalogName. "catalogName" can be empty string or "Cubing Services" ...
		if (catalogName.equals(""))
		{
			// All of the loaded cubes
		}
		else if (!catalogName.equals("Cubing Services"))
		{
			return new IServerLevel[0];
		}

		ArrayList<IServerLevel> levels = new ArrayList<IServerLevel>();

		if (!levelUniqueName.equals(""))
		{

			// Cannot search for full overspec (need coordinates). Just find level with this unique name in the
			// sub-cube map

			List<ICSCube> cubes = getReadableRunningCubes(cubeName); // returns at least one cube

			for (ICSCube cube : cubes)
			{
				// [ASC] REVIEW need to take the caption into account
				IServerLevel level = null;
				level = cube.lookupLevel(levelUniqueName);
				if (level != null)
				{
					if (dimUniqueName.equals("") || level.getCSDimension().getUniqueName().equals(dimUniqueName))
					{
						if (hierUniqueName.equals("") || level.getCSHierarchy().getUniqueName().equals(hierUniqueName))
						{
							if (levelName.equals("") || level.getName().equals(levelName))
							{
								if (levelUniqueName.equals("") || level.getUniqueName().equals(levelUniqueName))
								{
									if (levelCaption.equals("") || level.getName().equals(levelCaption))
									{
										if (levelNumber < 0 || level.getCSLevelNumber() == levelNumber.intValue())
										{
											if (levelCardinality < 0 || level.getCSCardinality() == levelCardinality.intValue())
											{
												// The level type is converted to the XMLA encoding
												// before it is compared, so levelType must be given
												// in that encoding.
												if (levelType < 0 || XMLARequestHandler.convertLevelType(level.getType(), level.isAllLevel()) == levelType.intValue())
												{
													levels.add(level);
												}
											}
										}
									}
								}
							}
						}
					}
				}

			}
		}
		else
		{
			// Without a level unique name, candidate levels come from every hierarchy matching the
			// dimension and hierarchy filters, kept in each hierarchy's level order.
			IServerHierarchy h[] = getHierarchies(cubeName, dimUniqueName, "", hierUniqueName, session);
			for (int i = 0; i < h.length; i++)
			{
				IServerLevel l[] = h[i].getCSLevels();
				for (int j = 0; j < l.length; j++)
				{
					if (levelName.equals("") || l[j].getName().equals(levelName))
					{
						if (levelCaption.equals("") || l[j].getName().equals(levelCaption))
						{ // REVIEW (xmla?) whats a
							// caption for a level?
							if (levelNumber < 0 || levelNumber.intValue() == l[j].getCSLevelNumber())
							{
								if (levelCardinality < 0 || l[j].getCSCardinality() == levelCardinality.intValue())
								{
									if (levelType < 0 || XMLARequestHandler.convertLevelType(l[j].getType(), l[j].isAllLevel()) == levelType.intValue())
									{
										levels.add(l[j]);
									}
								}
							}
						}
					}
				}
			}
		}

        IServerLevel[] resultLevels = new IServerLevel[levels.size()];
		return levels.toArray(resultLevels);
	}

	/**
	 * Lists property names for the levels that match, or for the levels of the members that match.
	 * Every property is treated as type 1 with content type 0, so other requested types match
	 * nothing. Levels shared by several members are visited once per member.
	 */
	public IServerPropertyName[] getProperties(String cubeName, String dimUniqueName, String hierUniqueName, String levelUniqueName, String memberUniqueName, String propertyName,
			int propertyType, int propertyContentType, IServerConnection session, boolean includeMemberKey) throws MDXException, Exception
	{

		// Test if valid if catalogName. "catalogName" can be empty string or "Cubing Services" ...
		if (catalogName.equals(""))
		{
			// All of the loaded cubes
		}
		else if (!catalogName.equals("Cubing Services"))
		{
			return new IServerPropertyName[0];
		}

		ArrayList<IServerPropertyName> properties = new ArrayList<IServerPropertyName>();

		int propType = 1; // REVIEW -> could make computed props work somehow
		int propContentType = 0;
		IServerLevel[] levels = new IServerLevel[0];

		if (!memberUniqueName.equals(""))
		{
			// [ASC] REVIEW need to take the caption into account
			IServerMember[] members = getMembers(cubeName, dimUniqueName, hierUniqueName, levelUniqueName, -1, "", memberUniqueName, "", -1, -1, session);
			levels = new IServerLevel[members.length];
			for (int i = 0; i < members.length; i++)
			{
				levels[i] = members[i].getCSLevel();
			}
		}
		else
		{
			// [ASC] REVIEW need to take the caption into account
			levels = getLevels(cubeName, dimUniqueName, hierUniqueName, "", levelUniqueName, "", -1, -1, -1, session);
		}

		for (int i = 0; i < levels.length; i++)
		{
			for (int j = 0; j < levels[i].getPropertyNames().length; j++)
			{
				IServerPropertyName propName = levels[i].getPropertyNames()[j];
				if (propertyName.equals("") || propertyName.equals(propName.getName()))
				{
					if (propertyType < 0 || propertyType == propType)
					{
						if (propertyContentType < 0 || propertyContentType == propContentType)
						{
							properties.add(propName);
						}
					}
				}
			}

			// get the member key property for this level as well if it's allowed
			if (includeMemberKey && (propertyName.equals("") || propertyName.equals(MEMBER_KEY)))
			{
				if (propertyType < 0 || propertyType == propType)
				{
					if (propertyContentType < 0 || propertyContentType == propContentType)
					{
						IServerPropertyName memberKeyProperty;
						IServerPropertyName propNameCopy = null;
						memberKeyProperty = (IServerPropertyName) ((ILevel) levels[i]).getMemberProperty(levels[i].getName() + "." + MEMBER_KEY);
						// Virtual levels need the virtual property type; all other levels get a
						// CSPropertyName.
						if (levels[i] instanceof VirtualLevel)
							propNameCopy = new VirtualPropertyName(MEMBER_KEY, (ILevel) levels[i]);
						else
							propNameCopy = new CSPropertyName(MEMBER_KEY, (ILevel) levels[i], null, null, false);
						if (memberKeyProperty != null)
							propNameCopy.setCSColumnInfo(memberKeyProperty.getCSColumnInfo());
						else
							propNameCopy.setCSColumnInfo(levels[i].getMemberNameColumnInfo());
						properties.add(propNameCopy);
					}
				}
			}
		}

        IServerPropertyName[] propertyNames = new IServerPropertyName[properties.size()];
		return properties.toArray(propertyNames);
	}

}
