/*
 * Works out, for one hierarchy under one security manager, which member stays the default once
 * security is applied, and pads unbalanced branches whose visible descendants stop above the leaf
 * level. The constructor runs the security manager over the hierarchy and then fills the default
 * member and the padding map. Default-member selection walks the levels, counting granted and
 * visible-ancestor members. Padding collection descends from the root members through visible
 * children and records each dead-end node with its chain of "_SECURED_" members down to the leaf
 * level. The remaining public methods only read the two collections and the default member built
 * here.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MetadataCacheKey;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPMemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.IROLAPSecurityManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.ROLAPSecurityPaddingMemberProxy;
import com.norbevia.xqe.util.IOrderedMap;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds, for a single hierarchy under a security manager, the default member
 * that remains once security is applied, together with a map from the
 * unbalanced nodes to the padding members created beneath them.
 */
public class ROLAPVirtualSecurityCombinationHierInfo {
	
	private static final String IN_CUBE = " in cube ";
	private static final String FOR_AUTH_KEY = " for AuthorizationKey";
	private static final String QUOTE = "\"";
	private static final String SPACE = " ";

	
	/**
	 * Set once in the constructor, before security is applied, so it is non-null even when the
	 * constructor returns early.
	 */
	private IHierarchy mHierarchy = null;
	private IMember mDefaultMember = null;
	
	/**
	 * Maps each unbalanced node to its padding members, ordered from the level just below the node
	 * down to the leaf level.
	 */
	private HashMap<IMember, IMember[]> unbalancedNodeMap = new HashMap<IMember, IMember[]>();
	/**
	 * Every level that holds at least one padding member, whether it was newly created or found
	 * already cached.
	 */
	private HashSet<ILevel> levelsWithPaddingMembers = new HashSet<ILevel>();
	
	public ROLAPVirtualSecurityCombinationHierInfo(IHierarchy hierarchy, String authKey, IROLAPSecurityManager secManager) {
		mHierarchy = hierarchy;
		// Apply security to the hierarchy. If nothing is left
		// allowed then do nothing.
		Hierarchy[] hiers = new Hierarchy[] { (Hierarchy)hierarchy };
		
        // If nothing survives security, both early returns leave the default member null and the
        // padding map empty, so callers see no default and no padding.
        hiers = secManager.applySecurity(hiers);
  		if (hiers == null) return;
  		if (hiers.length == 0) return;
  		initializeDefaultMember(authKey, secManager);
  		collectUnbalancedNodes(authKey, secManager);
	}
	
	public IMember getDefaultMember() {
		return  mDefaultMember;
	}
	
	private void initializeDefaultMember(String authKey, IROLAPSecurityManager secManager) {
		// With no restrictions at all, or none on this hierarchy, the hierarchy's own default is
		// kept unchanged.
		if (secManager.hasNoRestrictions() || !secManager.hasRestrictions(mHierarchy)) {
			mDefaultMember = mHierarchy.getDefaultMember();
			return;
		}
  		
  		IMember originalDefaultMember = mHierarchy.getDefaultMember();
		mDefaultMember = null;
		IROLAPSecurityManager.MemberStatus memberStatus = secManager.getMemberStatus(originalDefaultMember);
		
		// A granted original default is kept as is, and the level scan below is skipped.
		if (memberStatus == IROLAPSecurityManager.MemberStatus.GRANTED) {
			mDefaultMember = originalDefaultMember;
			return;
		}
		List<ILevel> levels = mHierarchy.getLevels();
        // when the level's default member is not granted, two cases need to be considered
        //
        // case 1: there is only one granted member of the whole hierarchy     
        // Note that in this case that member must be from all levels under the prior top level          
        // with not granted members.  Then it is this granted member which
        // should be the default member of the whole hierarchy.
        //
        // case 2: otherwise, the default member should be the only
        // visible ancestor of all granted members, while all members
        // from all levels under the parent level have the same visible
        // ancestor -- the only ancestor node in the prior top level.
		IMember commonVisibleAncestor = null;
        // Only the first level is handled differently, so the index is needed only to tell level 0
        // apart from the rest.
        int levelIndex = 0;
		for (ILevel level : levels) {
            int numGrantedMembers = 0;
            int numVisibleAncestors = 0;
            IMember firstVisibleAncestor = null;
            IMember firstGrantedMember = null;
			// Each member is classed as GRANTED or VISIBLE_ANCESTOR, and only the first member of
			// each class is remembered.
			List<IMember> members = ((Level) level).getMembers(false, false);
			for (IMember member : members) {
                memberStatus = secManager.getMemberStatus(member);
				if (memberStatus == IROLAPSecurityManager.MemberStatus.GRANTED) {
					if (numGrantedMembers == 0) firstGrantedMember = member;
                    numGrantedMembers++;
				} else if (memberStatus == IROLAPSecurityManager.MemberStatus.VISIBLE_ANCESTOR) {
                    if (numVisibleAncestors == 0) firstVisibleAncestor = member;
                    ++numVisibleAncestors;
                }
            }
            // On the top level, a granted member wins at once, and two or more visible ancestors
            // make the first of them the default. A single ancestor is carried down as the
            // candidate for deeper levels, and an empty level ends the search with no default and
            // no log entry.
            if (levelIndex == 0) { // Check the first level seperately
                if (numGrantedMembers > 0) {
                    mDefaultMember = firstGrantedMember;
                    break;
                } else if (numVisibleAncestors > 1) {
                    mDefaultMember = firstVisibleAncestor;
                    break;
                } else if (numVisibleAncestors == 1) {
                    commonVisibleAncestor = firstVisibleAncestor;
                } else {  // 0 == numGrantedMembers == numVisibleAncestors                    
                    mDefaultMember = null;    // not able to find a default member
                    return;
                }
            } else {  // Check the rest levels in the loop
                // Example: level 0 has one visible ancestor A, and level 1 has one granted member
                // and no ancestors, so that granted member becomes the default. If level 1 had
                // three granted members instead, A would become the default.
                if (numGrantedMembers == 1) {
                    if (numVisibleAncestors == 0) {
                        mDefaultMember = firstGrantedMember;
                        break;
                    } else {
                        mDefaultMember = commonVisibleAncestor;
                        break;
                    }
                } else if (numGrantedMembers > 1) {
                    mDefaultMember = commonVisibleAncestor;
                    break;
                } else if (numGrantedMembers == 0) {
                    if (numVisibleAncestors > 1) {
                        mDefaultMember = commonVisibleAncestor;
                        break;
                    } else if (numVisibleAncestors == 1) {
                        commonVisibleAncestor = firstVisibleAncestor;
                    }
                }
            }
            levelIndex++;
        }
		// Only reference identity is compared here, and logging happens only when the chosen
		// member differs from the original one.
		if (mDefaultMember != originalDefaultMember) {
            String defaultMemberName =
                "";
            boolean traceHasDefaultMemberChanged = true;
            if (mDefaultMember != null) {
                defaultMemberName = mDefaultMember.getUniqueName();
			} else {
                // A null result is logged as the hierarchy being all denied rather than as a
                // change of default.
                traceHasDefaultMemberChanged = false;
            }

            if (traceHasDefaultMemberChanged) {
                ROLAPLog.log("ROLAPCubes.Security",
					"Hierachy " + mHierarchy.getUniqueName() +
					IN_CUBE +
					UniqueNameGenerator.createUniqueName(secManager.getCube().getName()) +
					" has its default member changed to " + defaultMemberName +
					" from " + originalDefaultMember.getUniqueName() + FOR_AUTH_KEY + ": " + QUOTE + authKey + QUOTE + ".");
            } else {
                ROLAPLog.log("ROLAPCubes.Security",
					"Marking Hierarchy " + mHierarchy.getUniqueName() +
					IN_CUBE +
					UniqueNameGenerator.createUniqueName(secManager.getCube().getName()) +
					" as all denied" + FOR_AUTH_KEY + ": " + QUOTE + authKey + QUOTE + " because there is no valid default member.");
            }
        }
	}
	
	public Map<IMember, IMember[]> getUnbalancedNodes() {
		return unbalancedNodeMap;
	}
	
	/**
	 * Uses identity comparison over every padding array, so an equal but distinct member object is
	 * not treated as belonging to this combination.
	 */
	public boolean belongsToThisCombination(IMember securityPaddingMember) {
		
		boolean isPaddingMember = false;
		Collection<IMember[]> values = unbalancedNodeMap.values();
		IMember[] pad;
		Iterator<IMember[]> it = values.iterator();
		
		while (it.hasNext()) {
			pad = it.next();
			for (int i = 0; i < pad.length; i++) {
				if (securityPaddingMember == pad[i]) {	
					isPaddingMember = true;
					return isPaddingMember;
				}
			}
		}
		return isPaddingMember;
	}
	
	/**
	 * Returns null for any member that is not a key in the map, that is, not an unbalanced node.
	 */
	public IMember[] getSecurityPaddingMembers(IMember member) {
		return unbalancedNodeMap.get(member);
	}
	
	public boolean hasSecurityPaddingMembers() {
		return unbalancedNodeMap.size() > 0;
	}
	
	/**
	 * Answers from the set of levels filled during padding collection, which includes padding
	 * members that were found already cached.
	 */
	public boolean hasSecurityPaddingMembers(ILevel level) {
		return levelsWithPaddingMembers.contains(level);
	}
	
		
	/**
	 * Collects the unbalanced nodes of the hierarchy and the padding
	 * members beneath them.
	 * @param authKey
	 * @param secManager
	 */
	private void collectUnbalancedNodes(String authKey, IROLAPSecurityManager secManager)
	{
		// Parent-child and single-level hierarchies have no fixed leaf level to pad down to, so no
		// padding is collected for them.
		if (mHierarchy.isParentChild() || mHierarchy.getLevelCount() == 1) {
			return;
		}
		ILevel rootLevel = mHierarchy.getLevel(0);
	    // Root members are checked whatever their own status; only their children are filtered by
	    // visibility.
	    List<IMember> levelMembers = rootLevel.getMembers();
	    
	    for (IMember member : levelMembers) {
	    	checkMemberForPadding(
	    			member,
	    			secManager);
	    }
    	
	    // The node list is built only when this log category is on, and it ends with a trailing
	    // comma.
	    if(unbalancedNodeMap.size() > 0 && ROLAPLog.isOn("ROLAPCubes.Security"))
	    {
	    	StringBuilder sb = new StringBuilder();
		    for (IMember unbalancedNode : unbalancedNodeMap.keySet()) {
		    	sb.append(unbalancedNode.getName()).append(",");
		    }

		    ROLAPLog.log("ROLAPCubes.Security", 
					"Unbalanced nodes for hierarchy " + 
					mHierarchy.getUniqueName() + 
					IN_CUBE + 
					UniqueNameGenerator.createUniqueName(secManager.getCube().getName()) +
					FOR_AUTH_KEY+ SPACE + QUOTE + authKey + QUOTE +
					" {" + sb.toString() +"}");
    	}
		return;
	}

	private void checkMemberForPadding(
			IMember member,
			IROLAPSecurityManager secManager) {
		// Example: with 4 levels, a member at index 2 whose visible children lie at index 3 needs
		// no padding below it.
		int levelCount = member.getHierarchy().getLevelCount();
		
		List<IMember> visibleChildren = getVisibleChildren(member, secManager);
		if (visibleChildren.size() > 0) {
			
			// The visible children are on the leaf level, so nothing
			// below this member needs padding.
			if (member.getLevel().getIndex() == levelCount - 2) {
				return;
			}
			for (IMember child : visibleChildren) {
				checkMemberForPadding(
						child,
						secManager);
			}
		} else {
			// There is an unbalanced node, which does not end at level count
			// So, invisible tail with however member as parent of invisibility.
			synchronized (member) {
				// The lock is on the node because the padding chain is attached to the node's own
				// children, so two threads must not create the chain twice.
				IMember[] paddingMembers = getDescendantPaddingMembers(member);
				// A cached "_SECURED_" chain is reused and only re-flagged; otherwise a new chain
				// is built.
				if (paddingMembers == null) {
					paddingMembers = createPaddingMembersUnbalancedNodes(
							member,
							secManager);
				} else {
					// The padding members already exist; mark them as
					// security padding members.
					for (IMember paddMember : paddingMembers) {
						IROLAPMember cachedPadd = (IROLAPMember) paddMember;
						cachedPadd.setSecurityPaddingMember(true);
					}
				}
				// add the key/value pairs in the map
				unbalancedNodeMap.put(member, paddingMembers);
			}
		}
		return;
	}

	private List<IMember> getVisibleChildren(final IMember member,
			IROLAPSecurityManager secManager) {
		List<IMember> visibleChildren = new ArrayList<IMember>();
		List<IMember> children = member.getChildren();
		for (IMember child : children) {
			if(((ROLAPVirtualSecurityManager)secManager).isAllowed(child)){
				visibleChildren.add(child);
			}
		}
		return visibleChildren;
	}

	private IMember[] createPaddingMembersUnbalancedNodes(IMember member,
			IROLAPSecurityManager secManager) {
		IMember parent;
		// Example: 4 levels with the node at index 1 gives 4 - 1 - 1 = 2 padding members, at
		// indexes 2 and 3.
		int numPaddingMembers = member.getHierarchy().getLevelCount() - 
							member.getLevel().getIndex() - 1;
		parent = member;
		int paddingIndex = 0;
		IMember[] paddingMembers = new IMember[numPaddingMembers];
		ILevel level = member.getLevel().getNextLevel();
		String caption;
		// Padding members get a blank caption or the caption of the unbalanced node
		if (((IROLAPHierarchy) parent.getHierarchy())
					.getFillerCaptionType() == 
						IROLAPHierarchy.FillerCaptionType.BLANK_CAPTION) {
			// The filler caption is chosen once from the unbalanced node and is shared by every
			// padding member of the virtual branch. The shareable branch below does not use it.
			caption = " ";
		} else {
			caption = parent.getCaption();
			if (caption == null) {
				caption = parent.getName();
			}
		}
		// Each new padding member becomes the parent of the next one, which produces one chain
		// from the node down to the leaf level.
		while (level != null) {
			levelsWithPaddingMembers.add(level);
			// In a shareable dimension the padding member is a proxy keyed for the metadata cache,
			// and is linked to its parent only when the parent is a member proxy.
			if (member.getDimension().isShareable()) {
				
				ROLAPSecurityPaddingMemberProxy childMember = new ROLAPSecurityPaddingMemberProxy(
						createSecurityPaddingMemberCacheKey(
								(ROLAPCube)secManager.getCube(), parent),
						"_SECURED_",
						level,
						parent);
				if(parent instanceof ROLAPMemberProxy) {
					((ROLAPMemberProxy)parent).setSecurityPaddingMember(childMember);
				}
				paddingMembers[paddingIndex] = childMember;				
			} else {
				// In a non-shareable dimension the parent must be a virtual member. It gets a
				// child named "_SECURED_", and marking it as having all its children keeps it from
				// loading any others.
				ROLAPVirtualMember childMember = ((ROLAPVirtualMember) parent)
								.createVirtualChildMember(
									level, 
									new IMember[0],
									caption,
									"_SECURED_"); 
	
				childMember.setSecurityPaddingMember(true);
				((ROLAPVirtualMember) parent).setSecurityPaddingMember(childMember);
				((ROLAPVirtualMember) parent).setGotAllChildren();
				paddingMembers[paddingIndex] = childMember;
			}
			parent = paddingMembers[paddingIndex];
			level = level.getNextLevel();
			paddingIndex++;
		}	
		return paddingMembers;
	}

	private MetadataCacheKey createSecurityPaddingMemberCacheKey(
			final ROLAPCube cube,
			final IMember member) {
		IROLAPDimension d = ((IROLAPMember)member).getROLAPDimension();
		// The cache key pairs the cube's index for the member's dimension with that dimension's
		// current maximum member id.
		int maxMemberId = ((Dimension)member.getDimension()).getmaxMemberId();
		return new MetadataCacheKey(cube.getDimensionIndex(d), maxMemberId);
	}

	private IMember[] getDescendantPaddingMembers (IMember member) {
		IOrderedMap<IMember> childrenList = ((IMemberCubics) member).getChildrenOrderedMap();
		// Returns null, which means no chain exists yet, when the node has no children map or no
		// "_SECURED_" child.
		if (childrenList == null) {
			return null;
		}
		IMember paddingMember = childrenList.get("_SECURED_");
		if (paddingMember == null) {
			return null;
		}
		IMember[] paddingMembers = new IMember[member.getHierarchy().
		                                      getLevelCount() - 
		                                      member.getLevel().getIndex() -
		                                      1];
		ILevel level = paddingMember.getLevel();
		while (level != null) {
			levelsWithPaddingMembers.add(level);
			// Each member goes into the slot given by its level distance from the node. Example: a
			// node at index 1 puts its padding member at index 3 into slot 3 - 1 - 1 = 1.
			paddingMembers[level.getIndex() - member.getLevel().getIndex() - 1] = paddingMember;
			// The walk continues only when the current padding member has a "_SECURED_" child of
			// its own; otherwise the loop ends.
			level = null;
			
			childrenList = ((IMemberCubics) paddingMember).getChildrenOrderedMap();
			if (childrenList != null) {
				paddingMember = childrenList.get("_SECURED_");
				if (paddingMember != null) {
					level = paddingMember.getLevel();
				}
			}			
		}
		return paddingMembers;
	}
}
