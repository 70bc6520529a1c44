package com.norbevia.xqe.runtree.olap.mdx.virtual;

import EDU.oswego.cs.dl.util.concurrent.ReadWriteLock;
import EDU.oswego.cs.dl.util.concurrent.WriterPreferenceReadWriteLock;

import com.zalnenex.mdx.CubeException;
import com.norbevia.cubics.providers.cubingservices.Debug;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.runtree.olap.mdx.util.UniqueNameParser;
import com.norbevia.xqe.runtree.olap.mdx.util.UniqueNameParserException;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.security.SecInfo;
import com.ibm.cubeservices.mdx.security.SecManager;

import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.ROLAPUserSecurityContext;

import java.util.ArrayList;
import java.util.List;
import java.util.HashSet;

/**
 * This class aggregates the results of two security managers. This is done by applying security to 
 * the base objects first, then accepting doing the aggregation.
 */
public class VirtualSecurityManager implements SecurityManagerInterface {
    
    private ReadWriteLock localRolesLock = new WriterPreferenceReadWriteLock();
    ArrayList localRoles = null;
	
	protected ICube cubeA;
	protected SecurityManagerInterface securityA;
	protected ICube cubeB;
	protected SecurityManagerInterface securityB;
	
	/**
	 * Constructor for the virtual security manager class. 
	 * @param aCubeA the database cube A.
	 * @param aSecurityA the security manager for base cube A.
	 * @param aCubeB the database cube B.
	 * @param aSecurityB the security manager for base cube B.
	 */
	public VirtualSecurityManager(ICube aCubeA, SecurityManagerInterface aSecurityA, ICube aCubeB, SecurityManagerInterface aSecurityB) {
		cubeA = aCubeA;
		securityA = aSecurityA;
		cubeB = aCubeB;
		securityB = aSecurityB;
	}
	
	/**
	 * The except() method is in essence a relative complement operation (B\A). It returns all the elements
	 * that are in B, but not in A.
	 * 
	 * @param members set B
	 * @param allowed set A
	 * @return the members of B that are not in A
	 */
	public IMember[] except(IMember[] members, IMember[] allowed) {
		
		// Membership relies on IMember equals and hashCode. Duplicates in members are all kept
		// when not allowed.
		HashSet allowedMembers = new HashSet();
		
		for (int i = 0; i < allowed.length; i++) {
			allowedMembers.add(allowed[i]);
		}
		
		ArrayList result = new ArrayList();
		
		for (int i = 0; i < members.length; i++) {
			if (!allowedMembers.contains(members[i])) {
				result.add(members[i]);
			}
		}
		
		return (IMember[])result.toArray(new IMember[0]);
	}
	
	/**
	 * Check to see if the member is allowed by the given security manager.
	 */
	private boolean isAllowed(SecurityManagerInterface security, IMember base, String userIdentifier) {
		boolean result = false;
		IMember[] memsIn = new IMember[] {base };
		// The single member is filtered through the base manager; it counts as allowed if anything
		// comes back, including a null or empty result meaning denied.
		IMember[] memsOut = security.applySecurity(memsIn, userIdentifier);
		if (memsOut != null && memsOut.length > 0) {
			result = true;
		}
		return result;
	}
	
	private boolean isAllowed(ICube c) {
		try {
			// Cube access is decided by whether cubeAccess throws. A CubeException means denied,
			// and any other exception propagates to the caller.
			Common.getSec().cubeAccess(SecInfo.CUBE_ACCESS_READ, c.getName());
			return true;
		} catch (CubeException e) {
		}
		return false;
	}
	
	
	/**
	 * Check to see if the dimension is allowed by the given security manager.
	 */
	private boolean isAllowed(SecurityManagerInterface security, IDimension base, String userIdentifier) {
		boolean result = false;
		Dimension[] dimsIn = new Dimension[] {(Dimension)base };
		Dimension[] dimsOut = security.applySecurity(dimsIn, userIdentifier);
		if (dimsOut != null && dimsOut.length > 0) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Check to see if the hierarchy is allowed by the given security manager.
	 */
	private boolean isAllowed(SecurityManagerInterface security, IHierarchy base, String userIdentifier) {
		boolean result = false;
		Hierarchy[] hsIn = new Hierarchy[] {(Hierarchy)base };
		Hierarchy[] hsOut = security.applySecurity(hsIn, userIdentifier);
		if (hsOut != null && hsOut.length > 0) {
			result = true;
		}
		return result;
	}
	
	private boolean isAllowed(SecurityManagerInterface security, Level base, String userIdentifier) {
		boolean result = false;
		Level[] lsIn = new Level[] {base };
		Level[] lsOut = security.applySecurity(lsIn, userIdentifier);
		if (lsOut != null && lsOut.length > 0) {
			result = true;
		}
		return result;
	}

	
	/**
	 * Determine whether a member is allowed. This security manager checks first for a member
	 * being a null member, a query calc, a session calc, or a virtual calculated member.
	 * If these checks fail, it then gets the two base members of this virtual member.
	 * If either base member is allowed by its cube's security, then the member is allowed. 
	 */
	private boolean isAllowed(IMember m, String userIdentifier) {
		if (m instanceof NullMember) {
			return true;
		}
		if (m == null) {
			return false;
		}
		if (m instanceof VirtualCalculatedMember) {
		    return true;
		}
		// calculated members are checked through their parent
		while ((m.getType() == MemberTypeEnum.QUERY_CALCULATION) || (m.getType() == MemberTypeEnum.SESSION_CALCULATION)) {
			IMember parent = m.getParent();
			if (parent == null) {
				return true;
			}
			m = parent;
		}
		IMember base1 = null;
		IMember base2 = null;
		// A member that is neither a VirtualMember nor a VirtualMemberProxy leaves both bases null
		// and is denied.
		if (m instanceof VirtualMember) {
			VirtualMember vm = (VirtualMember)m;
			base1 = vm.mA;
			base2 = vm.mB;
		} else if (m instanceof VirtualMemberProxy) {
		    VirtualMemberProxy vm = (VirtualMemberProxy)m;
		    base1 = vm.getSourceMember(0);
		    base2 = vm.getSourceMember(1);
		}
		boolean result = false;
		if (base1 != null) {
			ICube c1 = base1.getDimension().getCube();
			// Cubes are compared by reference, so a base from a cube other than cubeA or cubeB
			// grants nothing. A null security manager for an accessible cube allows every member
			// of it.
			if (c1 == cubeA) {
				if (isAllowed(cubeA)) {
					if (securityA != null) {
						result = this.isAllowed(securityA, base1, userIdentifier);
					} else {
						result = true;
					}
				}
			} else if (c1 == cubeB) {
				if (isAllowed(cubeB)) {
					if (securityB != null) {
						result = this.isAllowed(securityB, base1, userIdentifier);	
					} else {
						result = true;
					}
				}
			}
			// The second base is tested only against cubeB. If it belongs to cubeA, it cannot
			// grant access.
			if (!result && base2 != null) {
				ICube c2 = base2.getDimension().getCube();
				if (c2 == cubeB) {
					if (isAllowed(cubeB)) {					
						if (securityB != null) {
							result = this.isAllowed(securityB, base2, userIdentifier);
						} else {
							result = true;
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns false at the first member found in disallowedMembers. An empty tuple is always
	 * allowed.
	 */
	private boolean isAllowed(ITuple t, HashSet disallowedMembers) {
		boolean allowed = true;
		int i = 0;
		while (allowed && (i < t.size())) {
			IMember m = t.getMember(i);
			allowed = !disallowedMembers.contains(m);
			i++;
		}
		return allowed;
	}
	
	/**
	 * Apply security to a set. This is done by determining which members are not allowed,
	 * storing these in a temporary structure (disallowedMembers), and keeping only the tuples
	 * that contain none of them.
	 */
	private Set applySecurity(ISet set, String userIdentifier) {
		ArrayList setResult = new ArrayList();
		IDimension[] dims = set.getDimensions();
		// Members are filtered one dimension at a time, and each rejected member is collected. A
		// tuple is then dropped if any of its members was rejected on any dimension.
		HashSet disallowedMembers = new HashSet();
		for (int i = 0; i < dims.length; i++) {
			IMember[] members = set.getMembers(dims[i]);
			IMember[] allowed = applySecurity(members, userIdentifier);
			// Because applySecurity keeps members in order and only removes, a shorter result is
			// the only case where except has anything to find.
			if (allowed.length < members.length) {
				IMember[] notAllowed = except(members, allowed);
				for (int k = 0; k < notAllowed.length; k++) {
					disallowedMembers.add(notAllowed[k]);
				}
			}
		}
		
		for (int i = 0; i < set.size(); i++) {
			Tuple tuple = (Tuple)set.getTuple(i);
			if (isAllowed(tuple, disallowedMembers)) {
				setResult.add(tuple);
			}
		}
		return new Set((ITuple[])setResult.toArray(new ITuple[0]));
	}
	
	/**
	 * This is a vectorized version of applySecurity. It checks a vector of ISets and applies
	 * security to each of them. 
	 */
	public Set[] applySecurity(ISet[] axes, String userIdentifier) {		
		Set[] result = new Set[axes.length];
		for (int i = 0; i < axes.length; i++) {
			ISet set = axes[i];
			// The filtered set is a new Set, so the current-member dimensions of the input axis
			// are copied onto it. Every axis must be a Set, or the cast fails.
			set = applySecurity(set, userIdentifier);
			((Set)set).addCurrentMemberDimensions(((Set)axes[i]).getCurrentMemberDimensions());
			result[i] = (Set)set;
		}
		return result;
	}

	/**
	 * This is a vectorized version of applySecurity. It checks a vector of tuples and applies
	 * security to each of them and returns a vector containing only the allowed ones.
	 * The result of checking each member is remembered, so a member that occurs in several
	 * tuples is only checked once.
	 */
	public Tuple[] applySecurity(Tuple[] tuples, String userIdentifier) {
		// Null or empty input is returned as is, not as a new empty array.
		if (tuples == null || tuples.length == 0) {
			return tuples;
		}
		ArrayList output = new ArrayList();
		HashSet alreadyAllowed = new HashSet();
		HashSet notAllowed = new HashSet();
		for (int i = 0; i < tuples.length; i++) {
			Tuple tuple = tuples[i];
			int sz = tuple.size();
			boolean tupleAllowed = true;
			for (int j = 0; j < sz && tupleAllowed; j++) {
				IMember m = tuple.getMember(j);

				// The caches persist across tuples within this call only. A denied member rejects
				// every later tuple containing it without another base-manager lookup. Example:
				// 100 tuples sharing one member cost one check for that member.
				if (notAllowed.contains(m)) {
					tupleAllowed = false;
				} else {
					// Every time we test a member and determine that it is allowed, save it.
					// If any member in the tuple is not allowed, then do not output the tuple.
					// If the member has already been determined to be allowed, do not bother
					// determining if it is allowed again.
					if (!alreadyAllowed.contains(m)) {
						if (isAllowed(m, userIdentifier)) {
							alreadyAllowed.add(m);
						} else {
							notAllowed.add(m);
							tupleAllowed = false;
						}
					}
				}
			}
			if (tupleAllowed) {
				output.add(tuple);
			}			
		}
		return (Tuple[])output.toArray(new Tuple[0]);
	}
	
	/**
	 * @see SecurityManagerInterface#applySecurity(IMember[], String)
	 */
	public IMember[] applySecurity(IMember[] members, String userIdentifier) {
		ArrayList output = new ArrayList();
		for (int i = 0; i < members.length; i++) {
			IMember member = members[i];
			if (this.isAllowed(member, userIdentifier)) {
				output.add(member);
			}
		}
		return (IMember[])output.toArray(new IMember[0]);
	}

	
	/**
	 * Check to see if the dimension is allowed.
	 * This is done by applying security to both base dimensions of this virtual dimension.
	 * If either part is allowed, then the whole dimension is allowed.
	 */
	private boolean isAllowed(Dimension dim, String userIdentifier) {
		boolean result = false;
		if (dim instanceof VirtualDimension) {
			VirtualDimension vd = (VirtualDimension)dim;
			IDimension baseDimension1 = vd.dA;
			ICube c1 = baseDimension1.getCube();
			if (c1 == cubeA) {
				if (isAllowed(cubeA)) {
					if (securityA != null) {
						result = this.isAllowed(securityA, baseDimension1, userIdentifier);
					} else {
						result = true;
					}
				}
			} else if (c1 == cubeB) {
				if (isAllowed(cubeB)) {
					if (securityB != null) {
						result = this.isAllowed(securityB, baseDimension1, userIdentifier);
					} else {
						result = true;
					}
				}
			}
			// Unlike the member check, the second base here may come from either cube. Either base
			// being allowed is enough.
			if (!result) {
				IDimension baseDimension2 = vd.dB;
				if (baseDimension2 != null) {
					ICube c2 = baseDimension2.getCube();
					if (c2 == cubeA) {
						if (isAllowed(cubeA)) {
							if (securityA != null) {
								result = this.isAllowed(securityA, baseDimension2, userIdentifier);
							} else {
								result = true;
							}
						}
					} else if (c2 == cubeB) {
						if (isAllowed(cubeB)) {
							if (securityB != null) {
								result = this.isAllowed(securityB, baseDimension2, userIdentifier);
							} else {
								result = true;
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	/** 
	 * Determine whether a hierarchy is allowed.
	 * This is done by getting the default hierarchy of both base dimensions of this 
	 * virtual hierarchy's dimension, and applying security to these. If either part is allowed 
	 * then this hierarchy is allowed.
	 */
	private boolean isAllowed(Hierarchy hier, String userIdentifier) {
		boolean result = false;
		if (hier instanceof VirtualHierarchy) {
			VirtualHierarchy vh = (VirtualHierarchy)hier;
			// Uses the default hierarchy of each base dimension, not a matching named hierarchy.
			// The virtual hierarchy's dimension must be a VirtualDimension, or the cast fails.
			IHierarchy baseHier1 = ((VirtualDimension)vh.getDimension()).dA.getDefaultHierarchy();
			ICube c1 = baseHier1.getDimension().getCube();
			if (c1 == cubeA) {
				if (isAllowed(cubeA)) {					
					if (securityA != null) {
						result = this.isAllowed(securityA, baseHier1, userIdentifier);
					} else {
						result = true;
					}
				}
			} else if (c1 == cubeB) {
				if (isAllowed(cubeB)) {					
					if (securityB != null) {
						result = this.isAllowed(securityB, baseHier1, userIdentifier);
					} else {
						result = true;
					}
				}
			}
			if (!result) {
				IDimension baseDimension2 = ((VirtualDimension)vh.getDimension()).dB;
				if (baseDimension2 != null) {
					IHierarchy baseHier2 = baseDimension2.getDefaultHierarchy();
					// The cube is taken from the base dimension, not the hierarchy. It is the same
					// object whenever the default hierarchy belongs to that dimension.
					ICube c2 = baseDimension2.getCube();
					if (c2 == cubeA) {
						if (isAllowed(cubeA)) {
							if (securityA != null) {
								result = this.isAllowed(securityA, baseHier2, userIdentifier);
							} else {
								result = true;
							}
						}
					} else if (c2 == cubeB) {
						if (isAllowed(cubeB)) {
							if (securityB != null) {
								result = this.isAllowed(securityB, baseHier2, userIdentifier);
							} else {
								result = true;
							}
						}
					}
				}
			}
		}
		return result;
	}
		
	/**
	 * Determine whether a level is allowed.
	 * This is done by applying security to both base levels of this 
	 * virtual level. If either part is allowed then this level is allowed.
	 */
	private boolean isAllowed(Level lev, String userIdentifier) {
		boolean result = false;
		if (lev instanceof VirtualLevel) {
			VirtualLevel vl = (VirtualLevel)lev;
			Level baseLev1 = (Level)vl.levelA;
			ICube c1 = baseLev1.getDimension().getCube();
			if (c1 == cubeA) {
				if (isAllowed(cubeA)) {					
					if (securityA != null) {
						result = this.isAllowed(securityA, baseLev1, userIdentifier);
					} else {
						result = true;
					}
				}
			} else if (c1 == cubeB) {
				if (isAllowed(cubeB)) {					
					if (securityB != null) {
						result = this.isAllowed(securityB, baseLev1, userIdentifier);
					} else {
						result = true;
					}
				}
			}
			if (!result) {
				Level baseLev2 = (Level)vl.levelB;
				if (baseLev2 != null) {
					ICube c2 = baseLev2.getDimension().getCube();
					if (c2 == cubeA) {
						if (isAllowed(cubeA)) {					
							if (securityA != null) {
								result = this.isAllowed(securityA, baseLev2, userIdentifier);
							} else {
								result = true;
							}
						}
					} else if (c2 == cubeB) {
						if (isAllowed(cubeB)) {
							if (securityB != null) {
								result = this.isAllowed(securityB, baseLev2, userIdentifier);
							} else {
								result = true;
							}
						}
					}
				}
			}
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see SecurityManagerInterface#applySecurity(Dimension[], String)
	 */
	public Dimension[] applySecurity(Dimension[] dims, String userIdentifier) {
		ArrayList result = new ArrayList();
		for (int i = 0; i < dims.length; i++) {
			Dimension dimension = dims[i];
			if (isAllowed(dimension, userIdentifier)) {
				result.add(dimension);
			}
		}
		return (Dimension[])result.toArray(new Dimension[0]);
	}

	/* (non-Javadoc)
	 * @see SecurityManagerInterface#applySecurity(Hierarchy[], String)
	 */
	public Hierarchy[] applySecurity(Hierarchy[] hiers, String userIdentifier) {
		ArrayList result = new ArrayList();
		for (int i = 0; i < hiers.length; i++) {
			Hierarchy hier = hiers[i];
			if (isAllowed(hier, userIdentifier)) {
				result.add(hier);
			}
		}
		return (Hierarchy[])result.toArray(new Hierarchy[0]);
	}

	/* (non-Javadoc)
	 * @see SecurityManagerInterface#applySecurity(Level[], String)
	 */
	public Level[] applySecurity(Level[] levels, String userIdentifier) {
		ArrayList result = new ArrayList();
		for (int i = 0; i < levels.length; i++) {
			Level lev = levels[i];
			if (isAllowed(lev, userIdentifier)) {
				result.add(lev);
			}
		}
		return (Level[])result.toArray(new Level[0]);
	}

	/**
	 * Get the default member of a virtual dimension, trying the first base dimension
	 * and then the second one.
	 */
	public IMember getDefaultMember(IDimension dim, String userIdentifier) throws MetadataException {
		IMember result = null;
		if (dim instanceof VirtualDimension) {
			VirtualDimension vd = (VirtualDimension)dim;
			IDimension baseDimension1 = vd.dA;
			result = getDefaultMemberForBaseDimension(vd, baseDimension1, userIdentifier);
			// The second base is consulted only when the first yields null. That happens when its
			// cube is neither cubeA nor cubeB, or when no virtual member matches the base default.
			if (result == null) {
				baseDimension1 = vd.dB;
				if(baseDimension1 != null) {
					result = getDefaultMemberForBaseDimension(vd, baseDimension1, userIdentifier);
				}
			}
		}
		return result;
	}
	
	/**
	 * Get the default member for the virtual dimension from the given base dimension.
	 * 
	 * @param vd - virtual dimension
	 * @param baseDimension1 - base dimension
	 * @param userIdentifier the user account being checked
	 * @return the default member, or null if the base dimension belongs to neither cube
	 */
	private IMember getDefaultMemberForBaseDimension(VirtualDimension vd, IDimension baseDimension1,
			String userIdentifier) throws MetadataException {
		IMember result = null;
		ICube c1 = baseDimension1.getCube();
		IMember baseDefault = null;
        // The cube of the virtual dimension must be a CSVirtualCube, or this cast fails.
        CSVirtualCube virtualCube = (CSVirtualCube)vd.getCube();
		if (c1 == cubeA) {
			if (isAllowed(cubeA)) {
				if (securityA != null) {
					baseDefault = securityA.getDefaultMember(baseDimension1, userIdentifier);
                    String uniqueName = baseDefault.getUniqueName();
                    // Mapped names are keyed by the cube name in brackets followed by the base
                    // member's unique name.
                    String fqName = "[" + c1.getName() + "]." + uniqueName;
                    String outputName = virtualCube.getFqMemberNameToOutputName().get(fqName);
                    if (outputName != null) {
                        result = vd.findMember(outputName);
                    } else {
                        // No mapping exists for this member, so the virtual member name is built
                        // from the base name with the dimension part replaced.
                        result = getVirMemName(vd, baseDefault);
                    }				
				} else {
					result = vd.getDefaultHierarchy().getDefaultMember();
				}
			} else {
				// If the user has no access to the cube, the virtual dimension's own default is
				// used instead of no member.
				result = vd.getDefaultHierarchy().getDefaultMember();
			}
		}
		// This is a plain if, not else-if. Reference equality means at most one of the two
		// branches runs, unless cubeA and cubeB are the same object.
		if (c1 == cubeB) {
			if (isAllowed(cubeB)) {
				if (securityB != null) {
					baseDefault = securityB.getDefaultMember(baseDimension1, userIdentifier);
                    String uniqueName = baseDefault.getUniqueName();
                    String fqName = "[" + c1.getName() + "]." + uniqueName;
                    String outputName = virtualCube.getFqMemberNameToOutputName().get(fqName);
                    if (outputName != null) {
                        result = vd.findMember(outputName);
                    } else {
                        result = getVirMemName(vd, baseDefault);
                    }	
				} else {
					result = vd.getDefaultHierarchy().getDefaultMember();					
				}
			} else { 
				result = vd.getDefaultHierarchy().getDefaultMember();					
			}
		}
		return result;
	}

    private IMember getVirMemName(VirtualDimension vd, IMember baseDefault) {
        UniqueNameParser parser = new UniqueNameParser();
        String vMemName = baseDefault.getUniqueName();
        try {
            // The first element of the parsed unique name is replaced by the virtual dimension's
            // name. On a parse failure, the base unique name is looked up unchanged.
            String[] elements = parser.parse(baseDefault.getUniqueName());
            elements[0] = vd.getName();
            vMemName = UniqueNameGenerator.createUniqueName(elements);
        } catch (UniqueNameParserException e) {
            Debug.printStackTrace(e);
        }
        IMember result = vd.findMember(vMemName);
        return result;
    }

	/**
	 * Get the default member of the hierarchy's dimension.
	 */
	public IMember getDefaultMember(IHierarchy hier, String userIdentifier) throws MetadataException {
		return getDefaultMember(hier.getDimension(), userIdentifier);
	}

	/**
	 * @see SecurityManagerInterface#getHighestLevelNumber 
	 */
	public int getHighestLevelNumber(Dimension dim, String userIdentifier) {
		// The level count is the fallback for any allowed base whose cube has no security
		// manager, and when no base is allowed. The larger of the allowed bases' results wins.
		int highest = dim.getLevelCount();
		int highestA = Integer.MIN_VALUE;
		int highestB = Integer.MIN_VALUE;
		if (dim instanceof VirtualDimension) {
			VirtualDimension vd = (VirtualDimension)dim;
			IDimension baseDimension1 = vd.dA;
			ICube c1 = baseDimension1.getCube();
			if (c1 == cubeA) {
				if (isAllowed(cubeA)) {
					highestA = highest;
					if (securityA != null) {
						highestA = securityA.getHighestLevelNumber((Dimension)baseDimension1, userIdentifier);	
					} 					
				}
			} else if (c1 == cubeB) {
				if (isAllowed(cubeB)) {
					highestA = highest;
					if (securityB != null) {
						highestA = securityB.getHighestLevelNumber((Dimension)baseDimension1, userIdentifier);
					}
				}
			}
			IDimension baseDimension2 = vd.dB;
			if (baseDimension2 != null) {
				ICube c2 = baseDimension2.getCube();
				if (c2 == cubeA) {
					if (isAllowed(cubeA)) {
						highestB = highest;
						if (securityA != null) {
							highestB = securityA.getHighestLevelNumber((Dimension)baseDimension2, userIdentifier);	
						} 					
					}
				} else if (c2 == cubeB) {
					if (isAllowed(cubeB)) {
						highestB = highest;
						if (securityB != null) {
							highestB = securityB.getHighestLevelNumber((Dimension)baseDimension2, userIdentifier);
						}
					}
				}
			}
		}
		if (highestA > highestB) {
			highest = highestA;
		} else if (highestB != Integer.MIN_VALUE) {
			highest = highestB;
		}
		return highest;		
	}
	
	/**
	 * @see SecurityManagerInterface#getHighestLevelNumber
	 */
	public int getHighestLevelNumber(Hierarchy hier, String userIdentifier) {
		int highest = getHighestLevelNumber((Dimension)hier.getDimension(), userIdentifier);	
		return highest;
	}
	
    /**
     * @return An arraylist of roles, or null if setRoles(ArrayList) has not been called.
     */
    public ArrayList getRoles(){
        return localRoles;
    } 

    /**
     * Check operation of two SecurityManagers
     * 
     * @param userIdentifier the user account being checked.
     * @return true if the user is allowed access to the cubes.
     */
    public boolean isValidUser(String userIdentifier) {
        boolean allowed = false;
        if (cubeA != null){
            allowed = isAllowed(cubeA);
            if (allowed && securityA != null){
                allowed = securityA.isValidUser(userIdentifier);
            }
        }
        // Cube B is tried only if access through cube A failed. Either cube granting access makes
        // the user valid.
        if (!allowed && cubeB != null){
            allowed = isAllowed(cubeB);
            if (allowed && securityB != null){
                allowed = securityB.isValidUser(userIdentifier);
            }
        }
        return allowed;
    }

    /** 
     * Set roles for users.
     * 
     * @param roles list of roles
     */    
    public void setRoles(ArrayList roles) {
        localRoles = roles ;
    }

    public boolean hasRestrictions(Hierarchy hierarchy, String userIdentifier) {
        
        boolean hasRestrictionsA = false;
        boolean hasRestrictionsB = false;
        
        // Only SecManager and nested VirtualSecurityManager instances are asked. Any other manager
        // type counts as having no restrictions.
        if(securityA!=null && securityA instanceof SecManager) {
            hasRestrictionsA = ((SecManager)securityA).hasRestrictions(hierarchy, userIdentifier);            
        }else if(securityA != null && securityA instanceof VirtualSecurityManager) {
            hasRestrictionsA = ((VirtualSecurityManager)securityA).hasRestrictions(hierarchy, userIdentifier);
        }
        if(securityB!=null && securityB instanceof SecManager) {
            hasRestrictionsB = ((SecManager)securityB).hasRestrictions(hierarchy, userIdentifier);            
        }else if(securityB != null && securityB instanceof VirtualSecurityManager) {
            hasRestrictionsB = ((VirtualSecurityManager)securityB).hasRestrictions(hierarchy, userIdentifier);
        }
        
        return hasRestrictionsA || hasRestrictionsB;
    }

    public boolean hasAllAllowedPolicy(Hierarchy hierarchy, String userIdentifier) {
        boolean hasAllAllowedPolicyA = securityManagerHasAllAllowedPolicy(securityA, hierarchy, userIdentifier);
        boolean hasAllAllowedPolicyB = securityManagerHasAllAllowedPolicy(securityB, hierarchy, userIdentifier);
        // Both sides must report an all-allowed policy. A null or other manager type reports
        // false, so the whole result is false.
        return (hasAllAllowedPolicyA && hasAllAllowedPolicyB);
    }

    /**
     * Common code for securityA and securityB.
     */
    private boolean securityManagerHasAllAllowedPolicy(SecurityManagerInterface secManager, Hierarchy hierarchy,
            String userIdentifier) {
        boolean hasAllAllowedPolicy = false;
        
        if (secManager!=null && secManager instanceof SecManager) {
            hasAllAllowedPolicy = ((SecManager)secManager).hasAllAllowedPolicy(hierarchy, userIdentifier);            
        } else if (secManager != null && secManager instanceof VirtualSecurityManager) {
            hasAllAllowedPolicy = ((VirtualSecurityManager)secManager).hasAllAllowedPolicy(hierarchy, userIdentifier);
        }
        return hasAllAllowedPolicy;
    }

    public String getRoleRestrictionsForUserAsString(String userIdentifier) {
        
        String rolesForUserAsString = null;
        if(securityA!=null && securityA instanceof SecManager) {
            rolesForUserAsString = ((SecManager)securityA).getRoleRestrictionsForUserAsString(userIdentifier);            
        }        
        if(securityB!=null && securityB instanceof SecManager) {
            String rolesForUserAsStringB = ((SecManager)securityB).getRoleRestrictionsForUserAsString(userIdentifier);
            
            if(rolesForUserAsString == null) {
                rolesForUserAsString = rolesForUserAsStringB;
            }else {
                // If both managers report roles, they are joined with a comma. A fixed marker
                // string stands in when neither reports any, so the result is never null.
                rolesForUserAsString = rolesForUserAsString + ", " + rolesForUserAsStringB;
            }
        }
        
        if(rolesForUserAsString != null) {
            return rolesForUserAsString;            
        }
        else {
            return "DEFAULT_ROLE_FOR_RESULTSETCACHE_WHEN_NO_DIM_SEC";            
        }
    }

    /*
     * The engine's forms, which take the user from the current request: they answer through the
     * forms above with the user of the session on this thread.
     */
    private static String currentUser() {
        com.ibm.cubeservices.mdx.common.Session session = Common.getLocal();
        return session == null ? null : session.getUserName();
    }

    public ISet[] applySecurity(ISet[] sets, InterpreterContext ic) {
        return applySecurity(sets, currentUser());
    }

    /** This manager is built from the two base cubes and does not know the virtual cube. */
    public ICube getCube() {
        return null;
    }

    /** The cube server secures members, not values: nothing is filtered for value security. */
    public ISet filterSecureValueMembers(ISet cSet) {
        return cSet;
    }

    public IMember[] filterSecureValueMembers(IMember[] members) {
        return members;
    }

    public boolean isValueSecured(IMember m) {
        return false;
    }

    public Hierarchy[] applySecurity(Hierarchy[] hs) {
        return applySecurity(hs, currentUser());
    }

    /** A dimension is secured when one of its hierarchies has restrictions for the user. */
    public boolean isDimensionSecured(IDimension d) {
        for (Object h : d.getHierarchies()) {
            if (hasRestrictions((Hierarchy) h, currentUser())) {
                return true;
            }
        }
        return false;
    }

    public Dimension[] applySecurity(Dimension[] dims) {
        return applySecurity(dims, currentUser());
    }

    public List<IProperty> applySecurity(List<IProperty> props) {
        return props;
    }

    public Level[] applySecurity(Level[] levels) {
        return applySecurity(levels, currentUser());
    }

    public String getAuthorizationKeyForCurrentUser() {
        return getRoleRestrictionsForUserAsString(currentUser());
    }

    public IMember[] applySecurity(IMember[] members, IHierarchy h) {
        return applySecurity(members, currentUser());
    }

    public IMember getDefaultMember(IHierarchy h) throws MetadataException {
        return getDefaultMember(h, currentUser());
    }

    public IMember getDefaultMember(IDimension d) throws MetadataException {
        return getDefaultMember(d, currentUser());
    }

    public boolean isAttributeSecured(String attributeName, IHierarchy hier) {
        return false;
    }

    /** Tuple values are not checked one by one here (getCheckTupleValueVisbility is false). */
    public ROLAPUserSecurityContext createUserSecurityContext() {
        return null;
    }

    public boolean isTupleValueVisible(ROLAPUserSecurityContext secContext, ITuple tuple) {
        return true;
    }

    public boolean getCheckTupleValueVisbility() {
        return false;
    }

    /** The base cubes' policies are member sets with no padding members. */
    public IMember[] getSecurityPaddingMembers(IHierarchy hierarchy, IMember member) {
        return null;
    }
}
