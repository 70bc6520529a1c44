package com.norbevia.xqe.runtree.olap.edgemapping;

import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.ActionFactory;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.ActionTypeEnum;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.CopyContext;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.GenerateContext;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.IEdgeElementMappingAction;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.RenameV5;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.ResetIsCalculation;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class EdgeMappingRules {
	
	public static final String NOMEMBER_NAME = ".[NOMEMBER]";
	
	private static final String UNKNOWN_TYPE = "aType?";
	
	public static final int HUN_TYPE = 0;
    public static final int LUN_TYPE = 1;
    public static final int MUN_TYPE = 2;
    public static final int DM_TYPE = 3;
    public static final int CM_TYPE = 4;
    public static final int MUN_AND_LUN_TYPE = 5;
    public static final int MUN_AND_HUN_TYPE = 6;
    public static final int NLC_REPLACEMENT_TYPE = 7;
	
    
    /**
     * each type of rule contains a member descriptor object
     * The member descriptor object determines how the rule applies to the 
     * associated member path
     *
     */
    public class MemberDescriptor {
    	
    	/**
    	 * Some descriptors only have hierarchies (i.e. DM rule type or HUN rule type)
    	 */
    	private IHierarchy hierarchy = null;
    	/**
    	 * Some descriptors only have levels (i.e. LUN rule type)
    	 */
    	private ILevel level = null;
    	/**
    	 * Some descriptors only have mun's (i.e. MUN rule type)
    	 */
    	private String mun = null;
    	/**
    	 * true if the descriptor is for a calculated member
    	 */
    	private boolean isCalculation = false;
    	/**
    	 * true if the descriptor is for a default member of a data source that requires a NoMember default member
    	 */
    	private boolean isNoMember = false;
    	/**
    	 * true if the descriptor is for the root member of its hierarchy
    	 */
    	private boolean isRootMember = false;
    	/**
    	 * identifies this descriptor as one that requires deletion
    	 */
    	private boolean delete = false;
    	/**
    	 * determines if the member descriptor was sucessfully used
    	 */
    	private boolean stSucessfullyUsed = false;
    	
    	/**
    	 * set when the descriptor has been fixed
    	 */
    	private boolean isFixed = false;
    	
    	/**
    	 * create descriptor for rules with only a hierarchy (i.e. HUN rule type)
    	 * @param aHierarchy
    	 */
    	protected MemberDescriptor(IHierarchy aHierarchy) {
    		super();
    		setHierarchy(aHierarchy);
    	}
    	/**
    	 * create descriptor for rule without members (i.e. LUN rule type)
    	 * @param aLevel
    	 */
    	protected MemberDescriptor(ILevel aLevel) {
    		super();
    		setHierarchy(aLevel.getHierarchy());
    		this.level = aLevel;
    	}
    	/**
    	 * create descriptor for rules with members (i.e. MUN, MUN_AND_LUN, MUN_AND_HUN)
    	 * @param aMember
    	 */
    	protected MemberDescriptor(AbstractMDXMember aMember) {
    		super();
            // hierarchy - all descriptors have a hierarchy
            setHierarchy(aMember.getHierarchy());
            // level
            if( !isMeasure() ) {
            	setLevel(aMember.getLowestReferencedLevel(this.hierarchy));
            }
            // calculation
            if (aMember.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE) {
            	// A calculation's level from the referenced levels is replaced by level 0 of its
            	// hierarchy.
            	setCalculation(true);
            	// a calculated member gets the lowest level of the hierarchy as its level
            	setLevel(getHierarchy().getLevel(0));
            }
            // isNoMember
            if (aMember.getType() == OLAPNodeTypeEnum.MDX_DEFAULTMEMBER) {
            	MDXQuery mdxQuery = (MDXQuery) aMember.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
            	// The NoMember flag is set only when an enclosing query is found. Otherwise it
            	// stays false.
            	if (mdxQuery != null) {
            		isNoMember = mdxQuery.dataSourceRequiresNoMemberDefaultMember();
            	}
            }
            if (aMember.getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER) {
                BaseMember baseMember = (BaseMember)aMember;
                if (baseMember.getLevel().isRootLevel() && baseMember.getHierarchy().getRootMember() != null) {
                    String rootMUN = baseMember.getHierarchy().getRootMember().getUniqueName();
                    // The root flag needs a root-level member whose external name equals the
                    // hierarchy root's unique name. A hierarchy without a root member never sets
                    // it.
                    if (baseMember.getExternalName().equals(rootMUN)) {
                        isRootMember = true;
                    }
                }
            }
            setMUN(EdgeMappingUtils.getMemberUniqueName(aMember));
    	}
    	/**
    	 * get a reference to the hierarchy
    	 * @return
    	 */
    	public IHierarchy getHierarchy() {
    		return hierarchy;
    	}
    	/**
    	 * set the hierarchy for this descriptor
    	 * @param aHierarchy
    	 */
    	public void setHierarchy(IHierarchy aHierarchy) {
    		this.hierarchy = aHierarchy;
    	}
    	/**
    	 * get a reference to the level
    	 * @return
    	 */
    	public ILevel getLevel() {
    		return this.level;
    	}
    	/**
    	 * Set the level for this member descriptor
    	 * @param aLevel
    	 */
    	public void setLevel(ILevel aLevel) {
    		this.level = aLevel;
    	}
    	/**
    	 * get the mun of the member descriptor (if there is one)
    	 * @return
    	 */
    	public String getMUN() {
    		return mun;
    	}
    	/**
    	 * set the mun descriptor for this member descriptor
    	 * @param aMun
    	 */
    	public void setMUN(String aMun) {
    		mun = aMun;
    	}
    	/**
    	 * returns true if they specify the same hierarchy
    	 * both member descriptors have to have a hierarchy
    	 * @param descriptor
    	 * @return
    	 */
    	public boolean sameHierarchy(MemberDescriptor descriptor) {
    		// Both sides need a hierarchy. Hierarchies compare by unique name, not by identity.
    		return (hierarchy != null && descriptor.getHierarchy() != null && 
    				hierarchy.getUniqueName().equals(descriptor.getHierarchy().getUniqueName()) );
    	}
    	/**
    	 * returns true if they specify the same level
    	 * both member descriptors have to have a level
    	 * @param descriptor
    	 * @return
    	 */
    	public boolean sameLevel(MemberDescriptor descriptor) {
    		// Both sides need a level, so two hierarchy-only descriptors never count as the same
    		// level.
    		return (level != null && descriptor.getLevel() != null && level.getUniqueName().equals(descriptor.getLevel().getUniqueName()));
    	}
    	/**
    	 * returns true if they specify the same mun
    	 * both member descriptors have to one
    	 * @param descriptor
    	 * @return
    	 */
    	public boolean sameMUN(MemberDescriptor descriptor) {
    		return (mun != null && descriptor.getMUN() != null && mun.equals(descriptor.getMUN()) );
    	}
    	/**
    	 * output the descriptor into the trace
    	 * This method uses one element for MUN descriptors, one for level descriptors and one for Hierarchy descriptors.
    	 * @param trace
    	 */
    	public void dump(XQETrace trace) {
    		// member descriptor 
    		trace.beginElement("memberDescriptor", -1);
    		
    		// member
    		if (mun != null) {
				trace.beginElement("member", -1);
				trace.attribute("MUN", getMUN());
				if (getLevel() != null) {
					trace.attribute("LUN", getLevel().getUniqueName());
				}
				// HUN
				trace.attribute("HUN", getHierarchy().getUniqueName());
				if (isCalculation()) {
					trace.attribute("isCalculation", isCalculation());
				}
				if (isNoMember()) {
					trace.attribute("isNoMember", isNoMember());
				}
				if (isFixed()) {
					trace.attribute("isMunDescriptorFixed", true);
				}
				// end element
				trace.endElement();
    		}
    		// hierarchy-level
    		else if (getLevel() != null) {
    			// level
    			trace.beginElement("level", -1);
    			// LUN
    			trace.attribute("LUN", getLevel().getUniqueName());
    			// HUN
    			trace.attribute("HUN", getHierarchy().getUniqueName());
    			// end element
				trace.endElement();
    		}
    		// hierarchy
    		else if (getHierarchy() != null) {
    			// HUN
    			trace.beginElement("hierarchy", -1);
    			trace.attribute("HUN", getHierarchy().getUniqueName());
    			// end element
				trace.endElement();
    		}

    		// end member descriptor
    		trace.endElement();
    	}
    	
    	/**
    	 * Return the XML tracing as string 
    	 */
    	public String dumpToString() {
    		XQETrace trace = new XQETrace();
    		// The trace writes into a string buffer, without node ids and at full level, so the
    		// output can be compared as text.
    		trace.setNodeIDGenerator(null);
			trace.setTraceLevelAll();
			trace.setIndentString(" ");
			StringWriter stringWriter = new StringWriter();
			trace.addStream(stringWriter);
			dump(trace);
			return stringWriter.toString();
    	}
    	
    	/**
    	 * @see java.lang.Object#toString()
    	 */
    	public String toString() {
    		// toString is the unmasked form, with calculation numbers kept.
    		return getCheckSumPropertiesAsString(false);
    	}
    	
    	/**
    	 * Return the check sum properties of the member descriptor as a string.
    	 * The only difference to the regular string version is, that we mask
    	 * the numbers in the unique names of calculations.
    	 * 
    	 * @param inCheckSum
    	 * @return
    	 */
    	public String getCheckSumPropertiesAsString(boolean inCheckSum) {
    		StringBuilder sb = new StringBuilder("memberDescriptor");
    		sb.append("(");
    		if (mun != null) {
    			sb.append("MUN").append("=");
    			String munValue = getMUN();
    			if (inCheckSum && isCalculation()) {
    				// make sure it works for multi calc groups
    				munValue = munValue.replaceAll("_CM([0-9]+)", "_CM#");
    			}
    			sb.append(munValue);
    			if (getLevel() != null) {
    				sb.append(",").append(" ").append("LUN").append("=").append(getLevel().getUniqueName());
    			}
    			sb.append(",").append(" ").append("HUN").append("=").append(getHierarchy().getUniqueName());
    			if (isCalculation()) {
    				sb.append(",").append(" ").append("isCalculation").append("=").append(Boolean.TRUE.toString());
    			}
    			if (isNoMember()) {
    				sb.append(",").append(" ").append("isNoMember").append("=").append(Boolean.TRUE.toString());
    			}
    		} else {
    			if (getLevel() != null) {
    				sb.append("LUN").append("=").append(getLevel().getUniqueName()).append(",").append(" ");
    			}
    			sb.append("HUN").append("=").append(getHierarchy().getUniqueName());
    		}
    		sb.append(")");
    		return sb.toString();
    	}
    	
    	/**
    	 * true if the hierarchy of the member descriptor is a measure dimension
    	 * @return
    	 */
    	public boolean isMeasure() {
    		return (hierarchy != null && hierarchy.getDimension().isMeasuresDimension());
    	}
    	/**
    	 * flag to know if this member descriptor is for a calculation
    	 * @return
    	 */
    	public boolean isCalculation() {
    		return isCalculation;
    	}
    	/**
    	 * set this descriptor as a calculation
    	 * @param value
    	 */
    	public void setCalculation(boolean value) {
    		isCalculation = value;
    	}
    	/**
    	 * get the noMember flag for this descriptor
    	 * @return
    	 */
    	public boolean isNoMember() {
    		return isNoMember;
    	}
    	/**
    	 * set the noMember flag for this descriptor
    	 * @param value
    	 */
    	public void setNoMember(boolean value) {
    		isNoMember = value;
    	}
    	/**
    	 * get the rootMember flag for this descriptor
    	 * @return
    	 */
    	public boolean isRootMember() {
    		return isRootMember;
    	}
    	
    	/**
    	 * set the rootMember flag for this descriptor
    	 * @param value
    	 */
        public void setRootMember(boolean value) {
    	    isRootMember = value;
        }
    	/**
    	 * make a copy of the member descriptor
    	 * @return
    	 */
    	public MemberDescriptor copy() {
    		// The copy is a new descriptor with the same values. The delete and used flags are not
    		// copied, so the copy starts unused and not marked for deletion.
    		MemberDescriptor newMemberDescriptor = new MemberDescriptor(getHierarchy());
    		newMemberDescriptor.setLevel(getLevel());
    		newMemberDescriptor.setMUN(getMUN());
    		newMemberDescriptor.setCalculation(isCalculation());
    		newMemberDescriptor.setNoMember(isNoMember());
    		newMemberDescriptor.setRootMember(isRootMember());
    		newMemberDescriptor.setFixed(isFixed());
    		return newMemberDescriptor;
    	}
    	/**
    	 * @return Returns the delete.
    	 */
    	public boolean isDelete() {
    		return delete;
    	}
    	/**
    	 * @param value The delete to set.
    	 */
    	public void setDelete(boolean value) {
    		this.delete = value;
    	}
    	/**
		 * @return Returns the stSucessfullyUsed.
		 */
		public boolean wasSucessfullyUsed() {
			return stSucessfullyUsed;
		}
		/**
		 * @param sucessfullyUsed The stSucessfullyUsed to set.
		 */
		public void setSucessfullyUsed(boolean sucessfullyUsed) {
			this.stSucessfullyUsed = sucessfullyUsed;
		}
		public boolean isFixed() {
			return isFixed;
		}
		public void setFixed(boolean fixed) {
			isFixed = fixed;
		}
    };
    private int tuplePosition = -1;
    private int type;
	private List<MemberDescriptor> memberDescriptorList = null;
	private List<MemberDescriptor> calculatedMemberList = null;
	private Map<String, AbstractMDXMember> memberMapByName = null;
	// this flag is used by GenerateContext greedy algo to know if the rule has been applied to a situation
	// e.i. a request generate CM and the rule is MUN rule type with 1 CM mdx node
	protected boolean stDone = false;
	AbstractOLAPColumn owner = null;
	
	// this flag is used to ignore the list index when one rule has to be applied against many members
	boolean ignoreMemberListIndex = false;  
	// this flag is used to make select mun rule
	int stNextMemberListIndex = 0;

	private Boolean isReportHierarchy = null;

    /**
     * none of the member descriptors were used
     */
    public static final int NO = -1;
    /**
     * some of the member descriptors were used
     */
    public static final int YES_IN_PART = 0;
    /**
     * all of the rules were used for this hierarchy
     */
    public static final int YES_IN_FULL = 1;

    private int stSucessfullyUsed = NO;
    
    /**
     * return the info about the state of sucess
     * @return
     */
    public int wasSucessfullyUsed() {
        int usedCount = 0;
        if( stSucessfullyUsed != YES_IN_FULL ) {
            int total = 0;
            for( Iterator<MemberDescriptor> filler= getMemberDescriptorList().iterator(); filler.hasNext(); ) {
                MemberDescriptor descriptor = filler.next();
                // each typed expects a certain amount to be there.
                if( getType() == MUN_TYPE && descriptor.getMUN() != null ) {
                    total += 1;
                } else if( getType() == MUN_TYPE && descriptor.getMUN() == null ) {
                    // ignore the level type of map 
                    continue;
                } else {
                    total += 1;
                }
                // The scan can only leave early once the state is already YES_IN_PART. Example:
                // three descriptors where the first two are used and the third is not. The first
                // sets the state to YES_IN_PART (count 1), the second raises the count to 2, and
                // the third returns YES_IN_PART. With an empty list, total and usedCount are both
                // 0, so the result is YES_IN_FULL.
                if( !descriptor.wasSucessfullyUsed() && stSucessfullyUsed == YES_IN_PART ) {
                    return YES_IN_PART;
                } else if( descriptor.wasSucessfullyUsed() && stSucessfullyUsed == YES_IN_PART ) {
                    usedCount += 1;
                } else if( descriptor.wasSucessfullyUsed() && stSucessfullyUsed == NO ) {
                    stSucessfullyUsed = YES_IN_PART;
                    usedCount += 1;
                }
            }
            if( usedCount == total ) {
                stSucessfullyUsed = YES_IN_FULL;
            }
        }  
        return stSucessfullyUsed;
    }
    
	/**
	 * get reference to owner column.
	 * @return
	 */
	public AbstractOLAPColumn getOwner() {
		return owner;
	}
    /**
     * set reference to owner column
     * @param anOwner
     */
	public void setOwner(AbstractOLAPColumn anOwner) {
		owner = anOwner;
	}
    /**
     * validate then set the type
     * @param aType
     */
	private void setType(int aType) {
		validateRuleType(aType);
		type = aType;
	}
	/**
     * validate the rule type
	 * @param aType
	 */
	private void validateRuleType(int aType) {
		switch(aType) {
			case HUN_TYPE:
			case LUN_TYPE:
			case MUN_TYPE:
			case DM_TYPE:
			case CM_TYPE:
			case MUN_AND_LUN_TYPE:
			case MUN_AND_HUN_TYPE:
			case NLC_REPLACEMENT_TYPE:
				// valid rule type
				return;
			default:
				throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, UNKNOWN_TYPE);

		}
	}
    /**
     * get the rule type
     * @return
     */
	public int getType() {
		return type;
	}
	/**
	 * convert the name of a rule type to an integers
	 * @param ruleName
	 * @return
	 */
	public static int nameToType(String ruleName) {
		int aType = -1;
		if ("CM".equals(ruleName)) {
			aType = CM_TYPE;
		} else if ("DM".equals(ruleName)) {
			aType = DM_TYPE;
		} else if ("HUN".equals(ruleName)) {
			aType = HUN_TYPE;
		} else if ("LUN".equals(ruleName)) {
			aType = LUN_TYPE;
		} else if ("MUN".equals(ruleName)) {
			aType = MUN_TYPE;
		} else if ("MUN_AND_HUN".equals(ruleName)) {
			aType = MUN_AND_HUN_TYPE;
		} else if ("MUN_AND_LUN".equals(ruleName)) {
			aType = MUN_AND_LUN_TYPE;
		} else if ("NLC_REPLACEMENT".equals(ruleName)) {
			aType = NLC_REPLACEMENT_TYPE;
		} else {
			throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "ruleName?");
		}
		return aType;
	}
	/**
	 * private method to output a human readable type
	 * @return
	 */
	private String typeToString() {
		String retVal = null;
		switch(getType()) {
			case HUN_TYPE: 
				retVal = "HUN";
				break;
			case LUN_TYPE:
				retVal = "LUN";
				break;
			case MUN_TYPE:
				retVal = "MUN";
				break;
			case DM_TYPE:
				retVal = "DM";
				break;
			case CM_TYPE:
				retVal = "CM";
				break;
			case MUN_AND_LUN_TYPE:
				retVal = "MUN_AND_LUN";
				break;
			case MUN_AND_HUN_TYPE:
				retVal = "MUN_AND_HUN";
				break;
			case NLC_REPLACEMENT_TYPE:
				retVal = "NLC_REPLACEMENT";
				break;
			default:
				throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "type?");
		}
		return retVal;
	}
	/**
	 * getter for tuplePosition.
	 * Need the tuple position to find members that match uniqueName for current member
	 * @return
	 */
	public int getTuplePosition() {
		return tuplePosition;
	}
	/**
	 * setter for tuplePosition
	 * @param aTuplePosition
	 */
	public void setTuplePosition(int aTuplePosition) {
		tuplePosition = aTuplePosition;
	}
	
	/**
	 * return true if the rule applies to the member
	 * @param aMember
	 * @return
	 */
	public boolean applies(boolean modifyState, IMember aMember) {
		boolean retVal = applies(aMember, modifyState) != null;
		return retVal;
	}
	public AbstractOLAPColumn applies(IMember aMember, boolean modifyState) {
		AbstractOLAPColumn column = null;
		// Database calculations are treated like calculated members for the known-calculation
		// check.
		boolean isCalculatedMember = aMember.isCalculatedMember() || aMember.isDataBaseCalculation();
        boolean isCalculation = false;
        String aMUN = aMember.getUniqueName();
        // calculated members and members at level 0 are checked against the known calculations
        if (isCalculatedMember || (!isCalculatedMember && aMember.getLevel().getIndex() == 0)) {
            isCalculation = isKnownCalculation(aMUN);
        }
           
		switch(getType()) {
			case HUN_TYPE: 
				// HUN and DM rules are matched by hierarchy equality and mark only the first
				// descriptor as used.
				if (getHierarchy().equals(aMember.getHierarchy())){
                    getMemberDescriptorList().get(0).setSucessfullyUsed(true);
					return getOwner();
                }
				return null;
			case LUN_TYPE:
			    if( isCalculation ) {
				    // reminder - a calculated members is not real and doesnt belong to a level
				    return null;
			    }
			    if (getHierarchy().getUniqueName().equals(aMember.getHierarchy().getUniqueName()) == false) {
			        return null;
			    }
			    for( MemberDescriptor descriptor : getMemberDescriptorList() ) {
			        if( descriptor.getMUN() == null && descriptor.getLevel().getUniqueName().equals(aMember.getLevel().getUniqueName())) {
                        descriptor.setSucessfullyUsed(true);
                        // Cycle Checker
                        // Detect if we are at a row in the cycle that follows "generate context"
                        if( getOwner() != null && !getOwner().isContext() && getOwner().doesActionTypeApplies(ActionTypeEnum.GENERATE_CONTEXT_TYPE) && getOwner().getParentRow() != null && !getOwner().getParentRow().isCycle() && getOwner().getParentRow().getParentRow() != null ) {
                            if( getOwner().getParentRow().getParentRow() == getOwner().getParentRow().getRootRowCycle() ) {
                                GenerateContext genContext = (GenerateContext) getOwner().getActionOfTypeForMUN(ActionTypeEnum.GENERATE_CONTEXT_TYPE, null);
                                if( genContext.getNumberOfContextColumns() == 1 ) {
                                    if( (genContext.getContextColumn(0).getRules().getType() == LUN_TYPE) && (genContext.getContextColumn(0).getRules().sameAs(this)) ) {
                                        // the only context column has the same level rule
                                        stDone = true;
                                    }
                                }
                            }
                        }
                        return getOwner();
                    }
			    }
			    return null;
			case MUN_TYPE:
			    column =  appliesForMUNType(aMember, modifyState);
			    if( column != null ) {
			        return column;
			    } else {
			        // The member descriptors may not be in the order the members are met.
			        // If the mapping is not complete and an unused member descriptor on the level of the member
			        // exists, let the iterator fix the member descriptor list and try again.
			        boolean retry = false;
			        if( wasSucessfullyUsed() != YES_IN_FULL ) {
			            for( MemberDescriptor descriptor : getMemberDescriptorList() ) {
			                if( descriptor.wasSucessfullyUsed() ) {
			                    // already used
			                } else if (descriptor.isCalculation() ) {
			                    // calculations are skipped
			                } else if (descriptor.isNoMember()) {
			                    // no member descriptors are skipped
			                } else if (descriptor.getMUN() == null) {
			                    // this is a level or hierarchy descriptor
			                } else if (descriptor.getLevel() == null) {
			                    // no level, cant fix it
			                } else if ( descriptor.getLevel().getIndex() != aMember.getLevel().getIndex() ) {
			                    // wrong level
			                } else if ( descriptor.isCalculation() ) { 
			                    // Ignore CM members in member descript
			                } else {
			                    // The retry needs the owner's iterator. A missing iterator at this
			                    // point is treated as an internal error rather than a silent miss.
			                    XOLAPEdgeMapping.OLAPEdgeMappingIterator edgeMappingIterator = getOwner().getIterator();
			                    if( edgeMappingIterator != null ) {
			                        retry = edgeMappingIterator.fixMUNDescriptors(getMemberDescriptorList());
			                    } else {
			                        throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "edgeMappingIterator == null");
			                    }
			                    break;
			                }
			            }
			        }
			        if( retry ) {
			            return appliesForMUNType(aMember, modifyState);
			        } 
			    }
			    return column;
			case DM_TYPE:
			    if( isCalculation ) {
				    // reminder - a calculated members is not real and doesnt belong to a dimension
				    return null;
			    }
			    if (getHierarchy().equals(aMember.getHierarchy())) {
					// Only a stateful call marks a DM rule as done; a probe leaves it untouched.
					if( modifyState ) {
                        stDone = true;
					}
                    getMemberDescriptorList().get(0).setSucessfullyUsed(true);
			        return getOwner();
				}
				return null;
			case CM_TYPE:
			case NLC_REPLACEMENT_TYPE:
			{
			    if( getHierarchy().getUniqueName().equals(aMember.getHierarchy().getUniqueName()) ) {
			        // Get the parent of this OLAPColumn. If this parent is a cycle then retrieve the current member for the coordinate
			        // of this column
			        AbstractOLAPRow parentRow = getOwner().getParentRow();
			        if( parentRow == null && getOwner().isContext() ) {
			            throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,"parentRow == null && this.getOwner().isContext()");
			        }
			        else if( parentRow == null ) {
			            throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,"parentRow == null");
			        }
			        else if( parentRow != null ) {
			            // A Context OLAPColumn will always have a cycle as a parent
                        if ( parentRow != null && (parentRow.getParentRow() != null && parentRow.getParentRow().isCycle()) ) {
                            OLAPContextColumn contexColumn = null;
                            if( (contexColumn=(OLAPContextColumn)parentRow.getParentRow().findColumnOfTuplePosition(getTuplePosition())) != null ) {
                                IMember contexMember = contexColumn.getCurrentMember();
                                if( contexMember == null ) {
                                    // no current member in the context
                                    return null;
                                } 
                                String uniqueName = null;
                                // Context members wrap the real member, so the wrapped member's
                                // unique name is the one compared with the incoming MUN.
                                if( contexMember.isContextMember() ) {
                                    uniqueName = ((ContextMember) contexMember).getMember().getUniqueName();
                                } else {
                                    uniqueName = contexMember.getUniqueName();
                                }
                                if( uniqueName.equals(aMUN) ) {
                                    if( modifyState ) {
                                        stDone = true;
                                    }
                                    getMemberDescriptorList().get(0).setSucessfullyUsed(true);
                                    return contexColumn;
                                } 
                            } else {
                                // No context column for the tuple position: the owner itself or the column
                                // that provides the context through a copy context is used.
                                if( (parentRow.getParentRow() == parentRow.getRootRowCycle()  ) ) {
                                    getMemberDescriptorList().get(0).setSucessfullyUsed(true);
                                    return getOwner();                                                
                                } else if( (parentRow.getNumberOfColumns() > parentRow.indexOf(getOwner()) + 1) ) {
                                    AbstractOLAPColumn nextColumn = parentRow.getColumn(parentRow.indexOf(getOwner()) + 1);
                                    CopyContext copyContext = (CopyContext) nextColumn.getActionOfTypeForMUN(ActionTypeEnum.COPY_CONTEXT_TYPE, null);
                                    if( copyContext != null) {
                                        return getContextProviderFromCopyContext(aMember,
                                                parentRow, copyContext);
                                    } else if( (copyContext = (CopyContext) getOwner().getActionOfTypeForMUN(ActionTypeEnum.COPY_CONTEXT_TYPE, null)) != null ) {
                                        
                                        getMemberDescriptorList().get(0).setSucessfullyUsed(true);
                                        AbstractOLAPColumn contextProvider = getContextProviderFromCopyContext(aMember,
                                                parentRow, copyContext);
                                        return contextProvider;
                                    }
                                } 
                            }
                        } else {
                                throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,"parentRow.getParentRow() == null || !parentRow.getParentRow().isCycle()");
                        }
			        } 
			    }            
			    return null;
			}
			case MUN_AND_LUN_TYPE:
			    // leading level descriptors are tried first
			    if (getNextMemberListIndex() == 0) {
			        for (Iterator iter = getMemberDescriptorList().listIterator(); iter.hasNext();) {
			            MemberDescriptor currMD = (MemberDescriptor) iter.next();
			            if (currMD.getMUN() == null ) {
			                // LUN type
			                if (currMD.getLevel().equals(aMember.getLevel())) {
			                    // Change type of rule to try to use a LUN rule
			                    setType(LUN_TYPE);
			                    // The success state is reset before the recursive call. Otherwise
			                    // a cached YES_IN_FULL from the MUN view would decide the outcome
			                    // of the level view.
			                    stSucessfullyUsed = NO;
			                    column = applies(aMember, modifyState);
			                    if (column != null) {
			                        // Change back to MUN_AND_LUN
			                        setType( MUN_AND_LUN_TYPE );
			                        return column;
			                    }
			                }
			            } else {
			                // We have found a member node so break
			                break;
			            }
			        }
			    }
				// Pass just the mun rule and then try the lun rule
			    
			    setType( MUN_TYPE );
			    column = applies(aMember, modifyState);
			    if( column != null ) {
					setType( MUN_AND_LUN_TYPE );
					return column;
			    }
			    // A known calculation never falls back to the level or hierarchy view. Calculated
			    // members do not belong to a level or hierarchy position.
			    if (isCalculation == true) {
			        setType( MUN_AND_LUN_TYPE );
			        return null;
			    }
			    setType( LUN_TYPE );
			    stSucessfullyUsed = NO;
			    column = applies(aMember, modifyState);
			    if( column != null ) {
					setType( MUN_AND_LUN_TYPE );
					return column;
			    }
			    setType( MUN_AND_LUN_TYPE );
				return null;
			case MUN_AND_HUN_TYPE:
			    // The same type-switching pattern as MUN_AND_LUN: the MUN view is tried first,
			    // then the HUN view, and the type is restored to MUN_AND_HUN_TYPE before every
			    // return.
			    setType( MUN_TYPE );
			    column =  applies(aMember, modifyState);
			    if( column != null ) {
					setType( MUN_AND_HUN_TYPE );
					return column;
			    }
			    if (isCalculation == true) {
			        setType( MUN_AND_HUN_TYPE );
			        return null;
			    }
			    setType( HUN_TYPE );
                stSucessfullyUsed = NO;
                column =  applies(aMember, modifyState);
			    if( column != null ) {
					setType( MUN_AND_HUN_TYPE );
                    return column;
			    }
			    setType( MUN_AND_HUN_TYPE );
				return null;
		}
		validateRuleType(getType());
		// Should never get here
		return null;
	}

    private AbstractOLAPColumn appliesForMUNType(IMember aMember, boolean modifyState) {
        String aMUN = aMember.getUniqueName();
        // single member rule, the member list index is not used to find the member
        if( getMemberDescriptorList().size() == 1 && getMemberDescriptorList().get(0).getMUN().equals(aMUN) ) {
            if( modifyState ) {
                stDone = true;
		        incrementNextMemberListIndex();
            }
            getMemberDescriptorList().get(0).setSucessfullyUsed(true);
            return getOwner();
		}
        // The starting index is saved so a stateless probe (modifyState false) leaves the index
        // unchanged whether or not it matches.
        int orgNexMemberListIndex = getNextMemberListIndex();
        // Matching starts at the next unconsumed index, so descriptors before it are never matched
        // again until reset() is called. Example: with three MUNs and an index of 1, the first MUN
        // no longer matches.
        for(int index = getNextMemberListIndex(); index< getMemberDescriptorList().size();index++) {
            String currUniqueName = getMemberDescriptorList().get(index).getMUN();
            if( currUniqueName == null ) 
                continue;
			if (aMUN.equals(currUniqueName)) {  
				if( getType() == MUN_TYPE && modifyState ) {
                    // In a single-hierarchy parent row the index moves forward by one. In a
                    // multi-hierarchy row, or one with no parent row, it jumps to the matched
                    // position, because members from several hierarchies interleave.
                    if (getOwner().getParentRow() != null && getOwner().getParentRow().isMultiHierarchy() == false) {
                        incrementNextMemberListIndex();
                    } else {
                        // remember the position of the matched member
                        setNextMemberListIndex(index);
                    }
                    // Matching the last descriptor marks the rule done, even if earlier
                    // descriptors were skipped.
                    if (index == memberDescriptorList.size() - 1) {
                        // the last item in the list has been consumed
                        stDone = true;
                    }
				}
                if( !modifyState ) {
				    // stateless use of the rule, so put the index back the way it was
				    setNextMemberListIndex(orgNexMemberListIndex);
				}
                getMemberDescriptorList().get(index).setSucessfullyUsed(true);
				return getOwner();
			}
		}
        if( !modifyState ) {
		    setNextMemberListIndex(orgNexMemberListIndex);
		}
        return null;
    }

    /**
     * Determine whether or not a generate and copy type match can be made
     * @param aMember
     * @param parentRow
     * @param copyContext
     * @return
     */
    private AbstractOLAPColumn getContextProviderFromCopyContext(IMember aMember, AbstractOLAPRow parentRow, CopyContext copyContext) {
        // Each source of the copy context is checked in order. The first provider whose
        // generate-context action has an applicable context column for the member is returned;
        // with no match the result is null.
        List<CopyContext.ContextSourceCoordidates> froms = copyContext.getFrom();
        for( CopyContext.ContextSourceCoordidates currFrom : froms ) {
            AbstractOLAPColumn contextProvider = parentRow.getParentRow().findColumnById(currFrom.getElementId());
            GenerateContext generateContext = (GenerateContext) contextProvider.getActionOfTypeForMUN(ActionTypeEnum.GENERATE_CONTEXT_TYPE, null);
            if( generateContext != null ) {
                AbstractOLAPColumn contextColumn = generateContext.findApplicableContextColumn(aMember);
                if( contextColumn != null ) {
                    return contextProvider;
                }
            }
        }
        return null;
    }
	
	/**
	 * return true if there are no member descriptors
	 * @return
	 */
	public boolean isEmpty() {
		return memberDescriptorList == null;
	}
	/**
	 * method used to load the rules from the input Dom4j tagged rules
	 * @param inputRules
	 */
	public void capture( Element inputRules ) {
		Attribute attribute = inputRules.attribute("tuplePosition");
		
		if( attribute == null ) {
			throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "attribute == null");
		}
		String sTuplePosition = attribute.getValue();
		if( sTuplePosition == null ) {
			throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "sTuplePosition == null");
		}
		// A non-numeric tuplePosition makes parseInt throw a NumberFormatException.
		int tuplePosition = Integer.parseInt(sTuplePosition);
		setTuplePosition(tuplePosition);
		attribute = inputRules.attribute("isReportHierarchy");
		if (attribute != null) {
			// Only the exact text "true" sets the flag; any other value stores false.
			boolean value =	attribute.getStringValue().equals("true");
			setReportHierarchy(value);
		}
	}
    /**
     * output the rules into the trace
     * @param trace
     */
	public void dump(XQETrace trace) {
        trace.beginElement("rules", -1);
        // rules -- tuple position
        if (getTuplePosition() != -1) {
        	trace.attribute("tuplePosition", getTuplePosition());
        } else {
        	throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "tuplePosition == -1");
        }
        
        // rules -- type
        trace.attribute("type", typeToString());
        
        // rules -- isReportHierarchy
        if( getIsReportHierarchy() != null ) {
	        // Only an explicit false is written. True and unset are both left out of the trace.
	        if( isReportHierarchy() == false ) {
	            trace.attribute("isReportHierarchy", isReportHierarchy());
	        }
        }
        
        // rules --ignoreMemberListIndex
        if (ignoreMemberListIndex() == true) {
        	trace.attribute("ignoreMemberListIndex", ignoreMemberListIndex());
        }
        
        // rules --memberDescriptors
		if (memberDescriptorList != null) {
			// Iterate over the list of member descriptors and dump each one of them.
			Iterator<MemberDescriptor> iterator = memberDescriptorList.iterator();
			while (iterator.hasNext()) {
				MemberDescriptor memberDescriptor = iterator.next();
				memberDescriptor.dump(trace);
			}
		}
		trace.endElement();
		
		// calculatedMUNs
		if (calculatedMemberList != null) {
			// calculatedMUNs
	        trace.beginElement("calculatedMUNs", -1);
			Iterator<MemberDescriptor> iterator = calculatedMemberList.iterator();
			while (iterator.hasNext()) {
                MemberDescriptor calculatedMember = iterator.next();
                calculatedMember.dump(trace);
            }
			trace.endElement();
		}
	}
    /**
     * return true when the rule has been applied
     * @return
     */
	public boolean isDone() {
		return stDone;
	}
	
	/**
	 * return true if its a simple MUN rule and there is only one MUN in the rule
	 * @return
	 */
	public boolean hasSingleMUN() {
		return getType() == MUN_TYPE && getMemberDescriptorList().size() == 1;
	}
    /**
     * Return the XML tracing as string 
     * @return
     */
    public String dumpToString() {
		XQETrace trace = new XQETrace();
		trace.setNodeIDGenerator(null);
		trace.setTraceLevelAll();
		trace.setIndentString(" ");
		StringWriter stringWriter = new StringWriter();
		trace.addStream(stringWriter);
		dump(trace);
		return stringWriter.toString();
	}
    /**
     * clear any artifacts of a previous rule application
     *
     */
	public void reset() {
        stDone = false;
        resetNextMemberListIndex();
    }
	
	/**
	 * copy the rule into the spectified rule, config included. final rule will be ready for use
	 * @param newRules
	 * @return
	 */
	public EdgeMappingRules copy(EdgeMappingRules newRules) {
		newRules.setTuplePosition(getTuplePosition());
		newRules.setType(getType());
		if (getType() == MUN_TYPE || getType() == MUN_AND_LUN_TYPE || getType() == MUN_AND_HUN_TYPE ) {
			// The calculated list is shared with the new rule, not copied, so changes to it affect
			// both rules.
			newRules.setCalculatedMemberList(getCalculatedMemberList());
		}
		if( getMemberDescriptorList() != null ) {
			newRules.memberDescriptorList = new ArrayList();
			// Descriptors are copied one by one, so usage and delete state in the new rule start
			// fresh.
			for(MemberDescriptor currMemberDescriptor : memberDescriptorList ) {
			    newRules.memberDescriptorList.add(currMemberDescriptor.copy());
			}
		}
		if( memberMapByName != null ) {
		    for(String mun : memberMapByName.keySet()) {
		        AbstractMDXMember abstractMDXMember = memberMapByName.get(mun);
				newRules.mapMemberByName(abstractMDXMember);
		    }
		}
		newRules.setReportHierarchy(isReportHierarchy());
		newRules.setIgnoreMemberListIndex(ignoreMemberListIndex());
		return newRules;
	}
    /**
     * map the mdx member by its unique name
     *
     */
	private void mapMemberByName(AbstractMDXMember abstractMDXMember) {
		if ( memberMapByName == null ) {
			memberMapByName = new HashMap();
		}
		memberMapByName.put(EdgeMappingUtils.getMemberUniqueName(abstractMDXMember), abstractMDXMember);
	}
    /**
     * correct the rules by looking at the memberDescriptor members and looking for calculations through the map, and updating
     * any actions with updated mun
     *
     */
	public void rebuildMUNRules(OLAPRowCycle rootRowCycle, EdgeElementFactory edgeElementFactory ) {
		// only mun and mun_and_lun rule types can have calculations as a part of the rule
		if (getType() != MUN_TYPE && getType() != MUN_AND_LUN_TYPE ) {
			return;
		}
		if ( memberMapByName == null ) {
			return;
		}
		if ( memberMapByName.isEmpty() ) {
			return;
		}

        // These two strings are the keys of the replacement lists kept on MDX members. They must
        // match the keys used by the transformations that filled those lists, and
        // rebuildMUNRulesForReplacedRootMember repeats the same literals.
        final String replacementsForBreakApart = "replacementsForOptimizeGenerateOnSingleMember";
        final String breakAparteForCog = "replacementsForBreakApartUnionForCogMDXGroup";
        
		List<MemberDescriptor> newMemberDescriptorListForDuplication = new ArrayList();
        List<MemberDescriptor> orgMemberDescriptorListForDuplication = new ArrayList();
		List<MemberDescriptor> newMemberDescriptorList = new ArrayList();
		List<MemberDescriptor> newCalculatedMemberList = new ArrayList();
		for( Iterator<MemberDescriptor> filler = getMemberDescriptorList().iterator(); filler.hasNext(); ) {
		    MemberDescriptor descriptor = filler.next();
			AbstractMDXMember abstractMDXMember = memberMapByName.get(descriptor.getMUN());
			// A descriptor whose MUN is not in the member map is kept unchanged. If it is a
			// calculation, it is still registered with the root cycle so isKnownCalculation keeps
			// recognising it.
			if( abstractMDXMember == null ) {
	            // the descriptor is kept as it is
	            newMemberDescriptorList.add(descriptor);
                if (descriptor.isCalculation()) {
                	newCalculatedMemberList.add(descriptor);
                    rootRowCycle.addCalculatedMemberMUN(descriptor.getMUN());
                }
			} else {
			    // a calculation may have been replaced by other members, the rule is moved to the replacement
			    if( descriptor.isCalculation() ) {
					MDXEdge mdxEdge = null;
					List<AbstractMDXMember> replacements = abstractMDXMember.getReplacementMemberListForTransf(replacementsForBreakApart);
	                if( replacements != null && !replacements.isEmpty() ) {
                        // For a non-context owner, the first replacement that is projected on the
                        // edge takes over the calculation's map entry. Replacements that were
                        // examined are removed from the shared list so the next rule using the
                        // list starts after them.
                        if( !getOwner().isContext() ) {
                            // use the first replacement projected on the edge; the replacements looked at are removed
                            List<AbstractMDXMember> toRemove = null;
                            // The removal list exists only with more than one replacement. A
                            // single replacement is never removed from the list.
                            if( replacements.size() > 1 ) {
                                toRemove = new ArrayList();
                            }
                            for( AbstractMDXMember replacement : replacements ) {
                                if( mdxEdge == null ) {
                                    // The edge is looked up from the first replacement and reused.
                                    // All replacements are assumed to lie under the same edge.
                                    mdxEdge = (MDXEdge) replacement.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
                                }
                                if( !mdxEdge.isProjectedDescendant(replacement) ) {
                                    if( toRemove != null ) {
                                        toRemove.add(replacement);
                                    }
                                    continue;
                                }
                                memberMapByName.remove(EdgeMappingUtils.getMemberUniqueName(abstractMDXMember));
                                abstractMDXMember = replacement;
                                mapMemberByName(replacement);
                                if( toRemove != null ) {
                                    toRemove.add(replacement);
                                }
                                break;
                            }
                            if( toRemove != null ) {
                                for( AbstractMDXMember replacement : toRemove ) {
                                    replacements.remove(replacement);
                                }
                            }
                        } else {
                            memberMapByName.remove(EdgeMappingUtils.getMemberUniqueName(abstractMDXMember));
	                        // A context owner takes replacement 0. The remaining replacements go
	                        // to the other non-context CM columns of the parent cycle that share
	                        // the owner's tuple position.
	                        abstractMDXMember = replacements.get(0);
	                        mapMemberByName(abstractMDXMember);
	                        // the other CM columns of the cycle on the same tuple position get the remaining replacements
                            int numOfQualifiedCols = 0;
	                        OLAPRowCycle parentRowCycle = (OLAPRowCycle) getOwner().getParentRow();
	                        numOfQualifiedCols = getNumOfQualifiedCols(parentRowCycle);
	                        int replacementIndex = 0;
	                        int numOfSkippedColumns = 0;
	                        for (int i = 0; i < parentRowCycle.getNumberOfRows(); i++) {
	                            AbstractOLAPRow currRow = parentRowCycle.getRow(i);
	                            for (int j = 0; j < currRow.getNumberOfColumns(); j++) {
	                                AbstractOLAPColumn currColumn = currRow.getColumn(j);
	                                int currColumnTuplePosition = currColumn.getTuplePosition();
	                                if (currColumnTuplePosition == getOwner().getTuplePosition()) {
	                                    if (currColumn.getRulesType() == CM_TYPE && !currColumn.isContextMember()) {
	                                        // Columns are skipped until the number of columns left
	                                        // equals the number of replacements. The remaining
	                                        // columns then take replacements 1, 2, ... Example:
	                                        // with 3 qualifying columns and 2 replacements, the
	                                        // first column is skipped (3-0 ≥ 2), the second is
	                                        // skipped (3-1 ≥ 2), and the third gets replacement 1
	                                        // (3-2 < 2).
	                                        if ((numOfQualifiedCols - numOfSkippedColumns) >= replacements.size()) {
	                                            // more columns than replacements left, skip this one
	                                            numOfSkippedColumns++;
											} else {
	                                            // The column's old rules are dropped before the
	                                            // replacement is added as its only rule. Its tuple
	                                            // position is then set again to the value it had.
	                                            currColumn.setRules(null);
	                                            // The pre-increment makes index 0, which the owner
	                                            // already took, never go to a column. Replacements
	                                            // not projected on the edge are skipped, and running
	                                            // past the end of the list is an internal error.
	                                            MDXCalculatedMemberReference currReplacement = (MDXCalculatedMemberReference) replacements.get(++replacementIndex);
	                                            if(mdxEdge == null){
	                                            	mdxEdge = (MDXEdge) currReplacement.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
	                                            }
	                                            // skip the replacements that are not projected on the edge
	                                            while(!mdxEdge.isProjectedDescendant(currReplacement)){
	                                            	if(replacementIndex == replacements.size()){
	                                            		throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "replacementIndex == replacements.size()");
	                                            	} else {
	                                            		currReplacement = (MDXCalculatedMemberReference) replacements.get(++replacementIndex);
	                                            	}
	                                            }
                                                currColumn.addRule(currReplacement);
	                                            currColumn.setTuplePosition(currColumnTuplePosition);
	                                            rootRowCycle.addCalculatedMemberMUN(EdgeMappingUtils.getMemberUniqueName(currReplacement));
                                                // the actions of the owner are copied to the column
                                                getOwner().copyActions(edgeElementFactory, currColumn);
                                                if( currColumn.doesActionTypeApplies(ActionTypeEnum.RENAME_V5_TYPE) || currColumn.doesActionTypeApplies(ActionTypeEnum.RENAME_MUN_TYPE) ) {
                                                    currColumn.rebuildMUNForRename(descriptor.getMUN(), EdgeMappingUtils.getMemberUniqueName(currReplacement));
	                                            }
	                                        }    
	                                    }
	                                }
	                            }
	                        }
                            
	                    }
	                } 
	            } 
		        // The new descriptor is built from the current member, which may now be a
		        // replacement. Its MUN, level and flags therefore come from that member, not from
		        // the old descriptor.
		        MemberDescriptor newDescriptor = new MemberDescriptor(abstractMDXMember);
                newMemberDescriptorList.add( newDescriptor );
                if (descriptor.isCalculation()) {
                    // calculations broken apart from a union get duplicated descriptors below
                    MDXCalculatedMemberReference calc = (MDXCalculatedMemberReference) abstractMDXMember;
                    List<AbstractMDXMember> replacements = calc.getReplacementMemberListForTransf(breakAparteForCog);
                    if( replacements != null && !replacements.isEmpty() ) {
                        orgMemberDescriptorListForDuplication.add( descriptor );
                        newMemberDescriptorListForDuplication.add( newDescriptor );
                    }
                    newCalculatedMemberList.add( newDescriptor );
                    rootRowCycle.addCalculatedMemberMUN(newDescriptor.getMUN());
                    // Rename actions of the owner keyed on the old calculation MUN are re-keyed to
                    // the new descriptor's MUN.
                    if( getOwner().doesActionTypeApplies(ActionTypeEnum.RENAME_V5_TYPE) || getOwner().doesActionTypeApplies(ActionTypeEnum.RENAME_MUN_TYPE) ) {
                        getOwner().rebuildMUNForRename(descriptor.getMUN(), newDescriptor.getMUN());
                    }                
	            } 
			}
		}
		
        for(int i = 0;i<newMemberDescriptorListForDuplication.size();i++){
        	MemberDescriptor newDescriptor = newMemberDescriptorListForDuplication.get(i);
        	MemberDescriptor orgDescriptor = orgMemberDescriptorListForDuplication.get(i);
        	
        	// The original calculation is looked up by the old descriptor's MUN. The map entry for
        	// that MUN must still point to the union calculation at this point.
        	MDXCalculatedMemberReference orgCalc = (MDXCalculatedMemberReference) memberMapByName.get(orgDescriptor.getMUN()); 
        	List<AbstractMDXMember> replacements = orgCalc.getReplacementMemberListForTransf(breakAparteForCog);
        	for(AbstractMDXMember replacement:replacements){
        	    mapMemberByName(replacement);
        	    
        		MemberDescriptor duplicateOfDescriptor = new MemberDescriptor(replacement);
        		// Each duplicate is inserted at the current position of the new descriptor, which
        		// pushes that descriptor right. Replacements r1, r2 therefore end up in the order
        		// r1, r2, new, which keeps the union's order.
        		int index = newMemberDescriptorList.indexOf(newDescriptor);
        		newMemberDescriptorList.add(index,duplicateOfDescriptor);
        		newCalculatedMemberList.add(duplicateOfDescriptor);
        		rootRowCycle.addCalculatedMemberMUN(duplicateOfDescriptor.getMUN());

        		// copy the actions of the original member for the duplicate
                if( getOwner().hasActions() ) {
                	// Every action of the owner for the original MUN is copied once per duplicate
                	// and retargeted to the duplicate's MUN.
                	List<IEdgeElementMappingAction> orgActions = getOwner().getActionsForMUN(orgDescriptor.getMUN());
                    for(IEdgeElementMappingAction orgAction : orgActions){
                    	IEdgeElementMappingAction duplicateAction = orgAction.copy(edgeElementFactory);
                        duplicateAction.setTargetUniqueName(duplicateOfDescriptor.getMUN());
                        getOwner().addAction(duplicateAction);    
                    }
                }
        	}
        }
        
		// The rebuilt lists replace the old ones only at the end. Until then lookups in the loops
		// above still see the original descriptors.
		setMemberDescriptorList(newMemberDescriptorList);
		setCalculatedMemberList(newCalculatedMemberList);
	}
	
	/**
	 * replace the root alias MUNs (ending with .[*]) by the unique name of the root member of the hierarchy
	 *
	 */
	public void rebuildMUNRulesForPowerCubeRootAliases() {
		// only mun and mun_and_lun rule types are rebuilt
		if ((getType() != MUN_TYPE) && (getType() != MUN_AND_LUN_TYPE) ) {
			return;
		}
		if ( memberMapByName == null ) {
			return;
		}
		if ( memberMapByName.isEmpty() ) {
			return;
		}
		for(Iterator<MemberDescriptor> filler = getMemberDescriptorList().iterator(); filler.hasNext(); ) {
		    MemberDescriptor descriptor = filler.next();

			AbstractMDXMember abstractMDXMember = memberMapByName.get(descriptor.getMUN());
			if( abstractMDXMember != null ) {
			    // Only root alias MUNs, which end in ".[*]", are rewritten. They get the root
			    // member's unique name of the mapped member's hierarchy; the map key is not
			    // updated.
			    if( descriptor.getMUN().endsWith(".[*]") ) {
				    String rootMemberMUN = abstractMDXMember.getHierarchy().getRootMember().getUniqueName();
				    descriptor.setMUN(rootMemberMUN);
			    }
			} 
	    }
	}
    
    /**
     * translate default members into logical no member unique names so the correct rule applies
     *
     */
	public void rebuildMUNRulesForNoMember() {
		// only mun and mun_and_lun rule types are rebuilt
		if ((getType() != MUN_TYPE) && (getType() != MUN_AND_LUN_TYPE) ) {
			return;
		}
		if ( memberMapByName == null ) {
			return;
		}
		if ( memberMapByName.isEmpty() ) {
			return;
		}
		// The rewrite to the NoMember name applies only under hierarchy normalization of the
		// owner.
		if( getOwner().isHierarchyNormalization() == false ) {
		    return;
		}

		for(Iterator<MemberDescriptor> filler = getMemberDescriptorList().iterator(); filler.hasNext(); ) {
		    MemberDescriptor descriptor = filler.next();

			AbstractMDXMember abstractMDXMember = memberMapByName.get(descriptor.getMUN());
			if( abstractMDXMember != null ) {
				if (abstractMDXMember.getType() != OLAPNodeTypeEnum.MDX_DEFAULTMEMBER ) {
					continue;
				}
				if( setNoMemberUniqueName(abstractMDXMember, null) == true ) {
				    // Example: for a hierarchy named "[D].[H]" the descriptor MUN becomes
				    // "[D].[H].[NOMEMBER]". The member map keeps the old key.
				    String defaultMemberMUN = abstractMDXMember.getHierarchy().getUniqueName() + NOMEMBER_NAME;
				    // descriptor
				    descriptor.setMUN(defaultMemberMUN);
				}
            } 
		}
	}
	/**
	 * return true if the default member should use the logical nomember unique name
	 * @param member
	 * @param msgStr
	 * @return
	 */
	public static boolean setNoMemberUniqueName(AbstractMDXMember member, StringBuilder msgStr) {
	    // The member is cast without a check, so callers pass only default members. A default
	    // member from the dimension's default hierarchy keeps its own name.
	    if( ((MDXDefaultMember)member).getPropertyIsNoMember() == false ) {
	        if( msgStr != null ) {
	            msgStr.append("Default Member is not NoMember.");
	        }
	        return false;
	    }
	    IHierarchy hierarchy = member.getHierarchy();
	    if (hierarchy.equals(hierarchy.getDimension().getDefaultHierarchy())) {
	        if( msgStr != null ) {
	            msgStr.append("Default Member is from default hierarchy.");
	        }
	        return false;
	    }

	    return true;
	}
	
    /**
     * If a root member was replaced, add a descriptor for the replacement and the actions to rename it
     * like the replaced root member.
     *
     */
    public void rebuildMUNRulesForReplacedRootMember(BaseMember replacedRootMember, AbstractMDXMember replacement, ActionFactory actionFactory) {
        // only mun and mun_and_lun rule types are rebuilt
        if ((getType() != MUN_TYPE) && (getType() != MUN_AND_LUN_TYPE)) {
            return;
        }
        if (memberMapByName == null) {
            return;
        }
        if (memberMapByName.isEmpty()) {
            return;
        }
        String replacedRootMemberMUN = EdgeMappingUtils.getMemberUniqueName(replacedRootMember);
        if (!memberMapByName.containsKey(replacedRootMemberMUN)) {
            // the rule is not for the replaced root member
            return;
        }
        AbstractMDXMember mappedMember = memberMapByName.get(replacedRootMemberMUN);
        // The mapped member counts as the replaced root member if it is that very object, or if
        // the object appears in either of its replacement lists. Identity (==) is used, not
        // equality.
        boolean isReplacedRootMember = mappedMember == replacedRootMember;
        if( isReplacedRootMember == false ) {
            List<AbstractMDXMember> replacements = mappedMember.getReplacementMemberListForTransf("replacementsForOptimizeGenerateOnSingleMember");
            if( replacements != null && !replacements.isEmpty() ) {
                for( AbstractMDXMember currReplacement : replacements ) {
                    if( currReplacement == replacedRootMember ) {
                        isReplacedRootMember = true;
                        break;
                    }
                }
            }
            if( isReplacedRootMember == false ) {
                replacements = mappedMember.getReplacementMemberListForTransf("replacementsForBreakApartUnionForCogMDXGroup");
                if( replacements != null && !replacements.isEmpty() ) {
                    for( AbstractMDXMember currReplacement : replacements ) {
                        if( currReplacement == replacedRootMember ) {
                            isReplacedRootMember = true;
                            break;
                        }
                    }
                }
                if( isReplacedRootMember == false ) {
                    return;
                }
            }
        }
        mapMemberByName(replacement);
        
        int descriptorIndex = -1;
        MemberDescriptor oldMemberDescriptor = null;
        for (MemberDescriptor descriptor : getMemberDescriptorList() ) {
            descriptorIndex++;
            // Descriptors are searched by MUN. A descriptor without a MUN here would make equals
            // throw, so this relies on the rule holding only member descriptors.
            if (descriptor.getMUN().equals(replacedRootMemberMUN)) {
                oldMemberDescriptor = descriptor;
                break;
            }
        }
        if (oldMemberDescriptor == null) {
            throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "oldMemberDescriptor == null");
        }
        
        MemberDescriptor newMemberDescriptor = new MemberDescriptor(replacement);
        // The replacement's descriptor is inserted just before the old one and keeps its position
        // in matching. The old descriptor is only marked for deletion;
        // cleanDeletedMemberDescriptors removes it.
        memberDescriptorList.add(descriptorIndex, newMemberDescriptor);
        if (isReplacedRootMember) {
            oldMemberDescriptor.setDelete(true);
        }
        
        RenameV5 renameV5 = ( RenameV5 ) actionFactory.createActionByType(ActionTypeEnum.RENAME_V5_TYPE);
        // The rename makes the replacement appear under the V5 name and caption of the replaced
        // root member, built from level 0 of its hierarchy.
        String v5MUN = UniqueNameGenerator.createMemberV5UniqueName(replacedRootMember.getHierarchy().getLevel(0), replacedRootMember.getExternalName());
        renameV5.setV5Name(v5MUN);
        renameV5.setV5Caption(replacedRootMember.getHierarchy().getRootMember().getCaptionValue().getString());
        renameV5.setTargetUniqueName(EdgeMappingUtils.getMemberUniqueName(replacement));
        getOwner().addAction(renameV5);
        
        ResetIsCalculation resetIsCalculation = (ResetIsCalculation) actionFactory.createActionByType(ActionTypeEnum.RESET_IS_CALCULATION_TYPE);
        resetIsCalculation.setCalculation(false);
        getOwner().addAction(resetIsCalculation);
    }
    
    /**
     * Remove the deleted elements.
     */
    public void cleanDeletedMemberDescriptors(){
        // A HUN rule with no descriptors under a parent row with action type 5 is left alone,
        // since there is nothing to clean.
        if (this.getType() ==HUN_TYPE && getMemberDescriptorList() == null && getOwner().getParentRow().doesActionTypeApplies(ActionTypeEnum.LOCK_CONTEXT_COLUMN_TYPE)) {
        	return;
        }
    	// Iterating a copy lets descriptors be removed from the live list without a
    	// ConcurrentModificationException. The map entry is removed as well, so copy() and
    	// rebuilds no longer see the member.
    	List<MemberDescriptor> copyOfMemberDescriptorList = new ArrayList();
    	copyOfMemberDescriptorList.addAll(getMemberDescriptorList());
    	for(MemberDescriptor descriptor: copyOfMemberDescriptorList){
    		if(descriptor.isDelete()){
                memberMapByName.remove(descriptor.getMUN());
                getMemberDescriptorList().remove(descriptor);
    		}
    	}
    }
    
    /** 
     * Return if a uniqueName matches a column calculation.
     * @param calcUniqueName
     * @return
     */
    public boolean isKnownCalculation(String calcUniqueName) {
        // Without a parent row there is no root cycle to ask, so nothing is a known calculation.
        if (getOwner().getParentRow() != null){
            if (getCalculatedMemberMUNList() != null && !getCalculatedMemberMUNList().isEmpty()) {
                return getCalculatedMemberMUNList().contains(calcUniqueName);
            }
        }
        return false;
    }
    /**
     * return true if all the member descriptor are for calculated members
     * @return
     */
    public boolean isRulesForCalculations() {
    	if( this.calculatedMemberList != null ) {
    		if( this.calculatedMemberList.isEmpty() == false ) {
    			if( getType() == MUN_TYPE ) {
    				// True only for MUN rules in which every descriptor is also in the calculated
    				// list. The sizes are compared, not the contents.
    				return calculatedMemberList.size() == this.memberDescriptorList.size();
    			}
    		}
    	}
    	return false;
    }
    /**
     * getter for hierarchy
     * @return
     */
    public IHierarchy getHierarchy() {
		// Sometimes hierarchy is set only in the owner
		IHierarchy hierarchyOfOwner = getOwner().getHierarchy();
		if (hierarchyOfOwner != null) {
			return hierarchyOfOwner;
		}
    	if (memberDescriptorList != null && memberDescriptorList.isEmpty() == false) {
    		return memberDescriptorList.get(0).getHierarchy();
    	} 
        return null;
    }
    
    /**
     * add a hierarchy to the rule. Descriptors without a mun are removed first
     * @param aHierarchy
     */
    public void addHierarchy(IHierarchy aHierarchy) {
    	if (getMemberDescriptorList() == null) {
    		memberDescriptorList = new ArrayList();
    	} 
		// Level descriptors, and earlier hierarchy descriptors, are dropped. Member descriptors
		// survive, and their presence decides between HUN_TYPE and MUN_AND_HUN_TYPE.
		if (memberDescriptorList.isEmpty() == false) {
    		List<MemberDescriptor> temp = new ArrayList();
    		temp.addAll(memberDescriptorList);
    		for(MemberDescriptor descriptor: temp){
        		if (descriptor.getMUN() == null) {
        			memberDescriptorList.remove(descriptor);    			
        		}
        	} 		
    	}
		if (memberDescriptorList.isEmpty()) {
        	// nothing to merge, this is the first rule
    		setType(HUN_TYPE);
    	} else {
    		setType(MUN_AND_HUN_TYPE);
        }
		memberDescriptorList.add(new MemberDescriptor(aHierarchy));
    }
 
    /**
     * add a level as a rule node
     * @param aLevel
     */
    public void addLevel(ILevel aLevel) {
		// determine what kind of rule will apply to this new member and set it
        int resultingRuleType = mergeRuleType(LUN_TYPE, false);
        if (resultingRuleType == LUN_TYPE || resultingRuleType == MUN_AND_LUN_TYPE) {
        	if ( memberDescriptorList == null ) {
        		memberDescriptorList = new ArrayList();
        	}
        	if (contains(aLevel) == false) {
        		getMemberDescriptorList().add(new MemberDescriptor(aLevel));
        	}
        }    
    }

    /**
     * replace any MUN rules with LUN rules
     */
    public void replaceMUNRulesWithLUNRules() {
    	setType(EdgeMappingRules.LUN_TYPE);
    	List<MemberDescriptor> copyOfMemberDescriptorList = new ArrayList();
    	for (MemberDescriptor descriptor : getMemberDescriptorList()) {
			// A member whose level is not yet in the list becomes that level's descriptor by
			// losing its MUN. A member whose level is already present is collected and removed, so
			// each level appears once.
			if (descriptor.getMUN() != null) {
				// Check against the level we are going to keep
				ILevel memberLevel = descriptor.getLevel();
				if (contains(memberLevel) == false) {
					descriptor.setMUN(null);
				} else {
					copyOfMemberDescriptorList.add(descriptor);
				}
			}
    	}
    	memberDescriptorList.removeAll(copyOfMemberDescriptorList);	
	   
    }
    
    /**
     * Replace MUN and LUN rules with HUN rules
     */
    public void replaceWithHUNRules() {
    	setType(EdgeMappingRules.HUN_TYPE);
    	List<MemberDescriptor> copyOfMemberDescriptorList = new ArrayList();
    	IHierarchy hierarchy = null;
    	boolean firstTime = true;
    	for(MemberDescriptor descriptor : getMemberDescriptorList() ) {
	    	if( descriptor.getHierarchy() != null && hierarchy == null ) {
	    		hierarchy = descriptor.getHierarchy();
	    	}
    		// Only the first descriptor survives, stripped to its hierarchy. A fresh hierarchy
    		// descriptor is added only if the list ended up empty.
    		if (firstTime) {
    			firstTime = false;
    			if (descriptor.getMUN() != null) {
    				descriptor.setMUN(null);
    			}
    			if (descriptor.getLevel() != null) {
    				descriptor.setLevel(null);
    			}
    		} else {
    			copyOfMemberDescriptorList.add(descriptor);
    		}
    	}
    	memberDescriptorList.removeAll(copyOfMemberDescriptorList);	
    	if (memberDescriptorList.isEmpty()) {
    		memberDescriptorList.add( new MemberDescriptor(hierarchy));
    	}
    }
    
    /**
     * add a member to the rule definition
     * @param aMember
     */
    public void addMember( AbstractMDXMember aMember ) {
    	MemberDescriptor descriptor = new MemberDescriptor(aMember);
		// determine what kind of rule will apply to this new member and set it
        int resultingRuleType = mergeRuleType(MUN_TYPE, descriptor.isCalculation());
        if (resultingRuleType == MUN_TYPE || resultingRuleType == MUN_AND_LUN_TYPE || resultingRuleType == MUN_AND_HUN_TYPE) {
        	if (getMemberDescriptorList() == null) {
        		memberDescriptorList = new ArrayList();
        	}
        	// Calculated members are kept in both lists, so a later merge to HUN can retain them
        	// as member rules.
        	if (descriptor.isCalculation()) {
        		if (calculatedMemberList == null) {
        			calculatedMemberList = new ArrayList();
        		}
        		calculatedMemberList.add(descriptor);
        	}
    		getMemberDescriptorList().add(descriptor);
    		mapMemberByName(aMember);
			if (aMember.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE) {
				((MDXCalculatedMemberReference) aMember).addEdgeMappingColumn(this.getOwner().getId());
			}
        }
    }
	/**
	 * getter for list of member descriptors
	 * @return
	 */
	public List<MemberDescriptor> getMemberDescriptorList() {
		return memberDescriptorList;
	}
    /**
     * set the list of descriptors
     * @param aMemberDescriptorList
     */
	public void setMemberDescriptorList(List<MemberDescriptor> aMemberDescriptorList) {
		memberDescriptorList = aMemberDescriptorList;
	}
    /**
     * get the list of calculations in the list of member descriptors
     * @return
     */
	public List<MemberDescriptor> getCalculatedMemberList() {
		return calculatedMemberList;
	}
	/**
	 * set the list of calculations
	 * @param aCalculatedMemberList
	 */
	public void setCalculatedMemberList(List<MemberDescriptor> aCalculatedMemberList) {
		calculatedMemberList = aCalculatedMemberList;
	}
	
	/**
	 * get the list of calculated mun's
	 * @return
	 */
	public List<String> getCalculatedMemberMUNList() {
		return getOwner().getParentRow().getRootRowCycle().getCalculatedMemberMUNList();
	}
	
  	/**
  	 * merge the existing rule with the provided ruleType.  the final rule type will be put in this
     * send in the type and get it back, or error.  the state will be changed to reflect the new rule
  	 * @param newRuleType
     * @return returns the stored rule type
  	 */
	public int mergeRuleType(int newRuleType, boolean forCalculation) {                             
	    // If no member descriptors, then what ever they are asking for works
		if (isEmpty() ) {
	    	// nothing to merge, this is the first rule
	    	setType(newRuleType);
	    	return getType();
		}
		// if the rule is already the same, then nothing to do
		if( getType() == newRuleType ) {
            return getType();
	    }
    	String errorMsg = "this.getType()?";
    	// determine what we should do from here
    	IHierarchy hierarchy = getHierarchy();
		switch(newRuleType) {
			case HUN_TYPE:
				switch(getType()) {
					case MUN_TYPE:
						// Going from MUN to HUN keeps only calculations as member descriptors.
						// Without calculations the rule collapses to one hierarchy descriptor.
						if( calculatedMemberList != null ) {
						    // only the calculations are kept as mun rules
						    setType(MUN_AND_HUN_TYPE);
						    memberDescriptorList.clear();
						    memberDescriptorList.addAll(calculatedMemberList);
						} else {
							setType(HUN_TYPE);
						    memberDescriptorList.clear();
		                    memberDescriptorList.add(new MemberDescriptor(hierarchy));
						}
						break;
					case LUN_TYPE:
						setType(HUN_TYPE);
						memberDescriptorList.clear();
	                    memberDescriptorList.add(new MemberDescriptor(hierarchy));
						break;
					case MUN_AND_LUN_TYPE:
						setType(MUN_AND_HUN_TYPE);
						
						// The list holds MemberDescriptor objects, so this instanceof test is
						// false with any list content.
						boolean hierFirst = memberDescriptorList.get(0) instanceof ILevel;
						memberDescriptorList.clear();
						if( hierFirst ) {
							memberDescriptorList.add(new MemberDescriptor(hierarchy));
						}
						if( calculatedMemberList != null ) {
							// When calculations exist, the list is cleared again, so a hierarchy
							// descriptor added just above is discarded.
							memberDescriptorList.clear();
							memberDescriptorList.addAll(calculatedMemberList);
						}
						if( !hierFirst ) {
							memberDescriptorList.add(new MemberDescriptor(hierarchy));
						}
						break;
					case MUN_AND_HUN_TYPE:
						// nothing to change
						break;
					default:
						throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, errorMsg);
				}
				break;
			case LUN_TYPE:
				switch(getType()) {
					case MUN_TYPE:
						// change type from MUN to MUN_AND_LUN
						setType(MUN_AND_LUN_TYPE);
						break;
					case MUN_AND_LUN_TYPE:
						// nothing to change
						break;
					case HUN_TYPE:
						//nothing to change
						break;
					case MUN_AND_HUN_TYPE:
						//nothing to change
						break;
					default:
						throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, errorMsg);
				}
				break;
			case MUN_TYPE:
				switch(getType()) {
					case HUN_TYPE:
						// A plain member merged into a HUN rule is absorbed by the hierarchy. Only
						// a calculation turns the rule into MUN_AND_HUN.
						if( forCalculation ) {
							setType(MUN_AND_HUN_TYPE);
						}
						break;
					case LUN_TYPE:
						// change type from LUN to MUN_AND_LUN
						setType(MUN_AND_LUN_TYPE);
						break;
					case MUN_AND_LUN_TYPE:
						// no change
						break;
					case MUN_AND_HUN_TYPE: 
					    // rule stays the same
					    break;
					default:
						throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, errorMsg);
				}
				break;
			case DM_TYPE:
			case CM_TYPE:
			case NLC_REPLACEMENT_TYPE:
				// These types replace the current type and keep the descriptor list as it is.
				setType(newRuleType);
				break;
			case MUN_AND_HUN_TYPE:
				switch( getType() ) {
					case HUN_TYPE:
						setType(MUN_AND_HUN_TYPE);
						break;
					case MUN_TYPE:
						setType(MUN_AND_HUN_TYPE);
						break;
					case LUN_TYPE:
						setType(MUN_AND_HUN_TYPE);
						memberDescriptorList.clear();
						memberDescriptorList.add(new MemberDescriptor(hierarchy));
						break;
					case MUN_AND_LUN_TYPE:
						setType(MUN_AND_HUN_TYPE);
						
						boolean levelFirst = memberDescriptorList.get(0) instanceof ILevel;
						memberDescriptorList.clear();
						if( levelFirst ) {
							memberDescriptorList.add(new MemberDescriptor(hierarchy));
						}
						if( calculatedMemberList != null ) {
							memberDescriptorList.addAll(calculatedMemberList);
						}
						if( !levelFirst ) {
							memberDescriptorList.add(new MemberDescriptor(hierarchy));
						}
						break;
					default:
						throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, errorMsg);
				}
				break;
			case MUN_AND_LUN_TYPE:
				switch( getType() ) {
					case HUN_TYPE:
						setType(MUN_AND_HUN_TYPE);
						break;
					case LUN_TYPE:
					case MUN_TYPE:
						setType(MUN_AND_LUN_TYPE);
						break;
					default:
						throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, errorMsg);
				}
				break;
			default:
				throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "ruleType?");
		}
		return getType();	
	}

	/**
	 * function used to determine if a level is already contained by the member descriptor collection
	 * given the input level, gets its LUN and compare them all.
	 * @param aLevel
	 * @return
	 */
	private boolean contains(ILevel aLevel) {
		// Only level descriptors, those without a MUN, are compared by LUN. Member descriptors on
		// the same level do not count.
		String aLUN = aLevel.getUniqueName();
		for(Iterator<MemberDescriptor> filler= memberDescriptorList.iterator(); filler.hasNext(); ) {
		    MemberDescriptor descriptor = filler.next();
		    if ( descriptor.getMUN() == null && (descriptor.getLevel() != null && descriptor.getLevel().getUniqueName().equals(aLUN)) ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * return true if this rule is the same as the specified rule
	 */
	public boolean sameAs(EdgeMappingRules aRule) {
		// if either of the hierarchies are null, then we have no way to compare them
		IHierarchy hierarchyOfThis = getHierarchy();
		IHierarchy hierarchyOfaRule = aRule.getHierarchy();
		if (hierarchyOfThis == null || hierarchyOfaRule == null ) {
			return false;
		}
		if (hierarchyOfThis.equals(hierarchyOfaRule) == false) {
			return false;
		}
		// The comparison is positional: two rules with the same descriptors in a different order
		// are not the same.
		if( getMemberDescriptorList().size() != aRule.getMemberDescriptorList().size() ) {
		    return false;
		}
		MemberDescriptor aDescriptor = null;
        int descriptorIdx=-1;
        for(MemberDescriptor descriptor : getMemberDescriptorList() ) {
            descriptorIdx++;
		    aDescriptor = aRule.getMemberDescriptorList().get(descriptorIdx); 
		    switch(getType()) {
			    // these types' member descriptors are always the same
		        case HUN_TYPE:
		        case DM_TYPE:
                case CM_TYPE:
                case NLC_REPLACEMENT_TYPE:
		            break;
		        case LUN_TYPE:
                    // A level descriptor without a level matches any level, and a MUN-type
                    // descriptor without a MUN matches anything.
                    if( descriptor.getLevel() == null ) {
                        // no level to compare
                    } else if ( descriptor.getLevel().equals(aDescriptor.getLevel()) == false ) {
                        return false;
                    }
                    break;
		        case MUN_TYPE:
		            if( descriptor.getMUN() != null && descriptor.getMUN().equals(aDescriptor.getMUN()) == false ) {
                        return false;
		            }
		            break;
                case MUN_AND_LUN_TYPE:
                case MUN_AND_HUN_TYPE:
                    if( descriptor.getMUN() == null ) {
                        if( descriptor.getLevel() != null && descriptor.getLevel().equals(aDescriptor.getLevel()) == false ) {
                            return false;
                        }
                    } else if ( descriptor.getMUN().equals(aDescriptor.getMUN()) == false) {
                        return false;
                    }
                    break;
                default:
				    throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "aType?");
		    }
		}
		return true;
	}
	
	/**
	 * Returns true if both rules could claim the same member. The checks run from broadest to
	 * narrowest, and the first one that decides returns.
	 */
	public boolean overlaps(EdgeMappingRules aRule) {
		// if either of the hierarchies are null, then we have no way to compare them
		IHierarchy hierarchyOfThis = getHierarchy();
		IHierarchy hierarchyOfaRule = aRule.getHierarchy();
		if (hierarchyOfThis == null || hierarchyOfaRule == null ) {
			return false;
		}
		// if we are not for the same hierarchy then we can not overlap
		if (hierarchyOfThis.equals(hierarchyOfaRule) == false) {
			return false;
		}
		// if both rules are dealing with hierarchies, then they overlap
		if ((getType() == HUN_TYPE || getType() == DM_TYPE || getType() == MUN_AND_HUN_TYPE) && 
			(aRule.getType() == HUN_TYPE || aRule.getType() == DM_TYPE || aRule.getType() == MUN_AND_HUN_TYPE) ) {
			return true;
		}
		// if one rule is dealing with a hierarchy and the other a level, then they overlap if they are 
		// both for the same hierarchy.
		if (((getType() == HUN_TYPE || getType() == DM_TYPE || getType() == MUN_AND_HUN_TYPE)	&& (aRule.getType() == LUN_TYPE || aRule.getType() == MUN_AND_LUN_TYPE)) ||
			((aRule.getType() == HUN_TYPE || aRule.getType() == DM_TYPE || aRule.getType() == MUN_AND_HUN_TYPE) && (getType() == LUN_TYPE || getType() == MUN_AND_LUN_TYPE))) {
			return true;
		}

        if((getType() == CM_TYPE && aRule.getType() == CM_TYPE)
            || (getType() == NLC_REPLACEMENT_TYPE && aRule.getType() == NLC_REPLACEMENT_TYPE)
            || (getType() == CM_TYPE && aRule.getType() == NLC_REPLACEMENT_TYPE)
            || (getType() == NLC_REPLACEMENT_TYPE && aRule.getType() == CM_TYPE)) {
            return true;
        }

		// a current member rule and a hierarchy rule overlap if they have the same hierarchy
		if((getType() == CM_TYPE && aRule.getType() == HUN_TYPE)
			|| (getType() == HUN_TYPE && aRule.getType() == CM_TYPE)) {
			
			List<MemberDescriptor> membersOfThis = this.getMemberDescriptorList();
			List<MemberDescriptor> membersOfARule = aRule.getMemberDescriptorList();
			
			for(MemberDescriptor memberOfThis : membersOfThis) {
				for(MemberDescriptor memberOfARule : membersOfARule) {
					if(memberOfThis.sameHierarchy(memberOfARule)) {
						return true;
					}
				}
			}
		}
		
		// A CM-style rule against any other kind never overlaps, except for the CM/HUN pair
		// handled just above.
		if (( (getType() == CM_TYPE || getType() == NLC_REPLACEMENT_TYPE) && (aRule.getType() != CM_TYPE && aRule.getType() != NLC_REPLACEMENT_TYPE)) 
			|| ((getType() != CM_TYPE && getType() != NLC_REPLACEMENT_TYPE) && (aRule.getType() == CM_TYPE || aRule.getType() == NLC_REPLACEMENT_TYPE)) )  {
			// we checked in the previous if statement if they both are of the same type
			// so if one of them is of CM_TYPE the other can not be so they cant match (at least logically they don't match)
			return false;
		}
		
        List<MemberDescriptor> membersOfThis = getMemberDescriptorList();
        if( membersOfThis == null ) {
        	// A HUN rule without descriptors under a parent row with action type 5 never overlaps.
        	// Any other rule without descriptors is an internal error.
        	if( this.getType() == HUN_TYPE && getOwner().getParentRow().doesActionTypeApplies(ActionTypeEnum.LOCK_CONTEXT_COLUMN_TYPE) ) {
        		return false;
        	}
            throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "membersOfThis == null");
        }
        List<MemberDescriptor> membersOfARule = aRule.getMemberDescriptorList();
        if( membersOfARule == null ) {
        	if( aRule.getType() == HUN_TYPE && aRule.getOwner().getParentRow().doesActionTypeApplies(ActionTypeEnum.LOCK_CONTEXT_COLUMN_TYPE) ) {
        		return false;
        	}
            throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "membersOfARule == null");
        }
        // if both rules are about members then the MUN's of the rule must be compared
        if (getType() == MUN_TYPE && aRule.getType() == MUN_TYPE) {
        	
            for(MemberDescriptor memberOfThis : membersOfThis ) {
                for(MemberDescriptor memberOfARule : membersOfARule ) {
            		if( memberOfThis.sameMUN(memberOfARule) ) {
                        return true;
            		}
            	}
            }
        }
        // if both rules are about levels then the LUN of the rule must be compared
        if (getType() == LUN_TYPE && aRule.getType() == LUN_TYPE) {
        	for(MemberDescriptor memberOfThis : membersOfThis ) {
				for(MemberDescriptor memberOfARule : membersOfARule ) {
					if( memberOfThis.sameLevel(memberOfARule) ) {
						return true;
					}
				}
            }
        }
        // if rules are lun and mun_and_lun, then they overlap if they have the same level
        if ((getType() == LUN_TYPE && aRule.getType() == MUN_AND_LUN_TYPE) || (getType() == MUN_AND_LUN_TYPE && aRule.getType() == LUN_TYPE)) {
        	for(MemberDescriptor memberOfThis : membersOfThis ) {
                for(MemberDescriptor memberOfARule : membersOfARule ) {
            		if( memberOfThis.sameLevel(memberOfARule) ) {
                        return true;
                    }
            	}
            }
        }
        // if rules are mun and hun, then the hierarchies of the first descriptors are compared
        if ((getType() == MUN_TYPE && aRule.getType() == HUN_TYPE) || (getType() == HUN_TYPE && aRule.getType() == MUN_TYPE)) {
            if( getType() == MUN_TYPE && isRulesForCalculations() ) {
                return false;
            }
            if( aRule.getType() == MUN_TYPE && aRule.isRulesForCalculations() ) {
                return false;
            }
            // Only the first descriptor of each rule is compared, and the result is returned after
            // that single comparison.
            for( MemberDescriptor memberOfThis : membersOfThis ) {
                Iterator<MemberDescriptor> iterator = membersOfARule.iterator();
                if( iterator.hasNext() ) {
                    MemberDescriptor memberOfARule = iterator.next();
                    return memberOfThis.sameHierarchy(memberOfARule);
                }
            }
        }
        // if rules are mun and lun, then they overlap if they have the same level
        if ((getType() == MUN_TYPE && aRule.getType() == LUN_TYPE) || (getType() == LUN_TYPE && aRule.getType() == MUN_TYPE)) {
            if( getType() == MUN_TYPE && isRulesForCalculations() ) {
                return false;
            }
            if( aRule.getType() == MUN_TYPE && aRule.isRulesForCalculations() ) {
                return false;
            }
            for( MemberDescriptor memberOfThis : membersOfThis ) {
                for( MemberDescriptor memberOfARule : membersOfARule ) {
                    if( memberOfThis.sameLevel(memberOfARule) ) {
                        return true;
                    }
                }
            }
        }
        // if rules are mun and mun_and_lun, then they overlap if they both have mun's and they match
        // or if one of them has no mun and the levels match
        if ((getType() == MUN_TYPE && aRule.getType() == MUN_AND_LUN_TYPE) || (getType() == MUN_AND_LUN_TYPE && aRule.getType() == MUN_TYPE)) {
            for( MemberDescriptor memberOfThis : membersOfThis ) {
                for( MemberDescriptor memberOfARule : membersOfARule ) {
                    if( (memberOfThis.getMUN() != null) && (memberOfARule.getMUN() != null) ) {
                        if( memberOfThis.getMUN().equals(memberOfARule.getMUN()) ) {
                            return true;
                        }
                    } else if( memberOfThis.sameLevel(memberOfARule) ) {
                        return true;
                    }
                }
            }
        }
        // for now return false here so unknowns assume they can get work done in the resolution phase
		return false;

    }
	
    /**
     * test if the filler tag rule is present
     * @return
     */
	public boolean isFillerTag() {
		StringBuilder fillerTagPrefix = new StringBuilder("XQE");
		fillerTagPrefix.append("_FT");
	    // A filler-tag rule is a MUN rule with exactly one descriptor whose MUN contains "XQE_FT".
	    return getType() == MUN_TYPE && getMemberDescriptorList().size() == 1 && getMemberDescriptorList().get(0).getMUN().contains(fillerTagPrefix.toString());
    }
    
	/**
	 * getter for the report hierarchy property, null if it was never set
	 * @return
	 */
	public Boolean getIsReportHierarchy() {
		return isReportHierarchy;
	}
	/**
	 * public usage
	 * @return
	 */
	public boolean isReportHierarchy() {
		// A property that was never set reads as false. getIsReportHierarchy still tells "unset"
		// apart from false.
		if( isReportHierarchy == null ) {
			return false;
		}
		return isReportHierarchy;
	}
	/**
	 * property setter
	 * @param value
	 */
	public void setReportHierarchy(boolean value) {
		if( value ) {
			isReportHierarchy = Boolean.TRUE;
		} else {
			isReportHierarchy = Boolean.FALSE;
		}
	}
	/**
	 * return true if the rules type is MUN and there are no more untried MUN's
	 * @return
	 */
	public boolean isMUNTypeAndAllRulesHaveBeenApplied() {
		// True once the index has passed the list. With ignoreMemberListIndex set the index reads
		// as 0, so this is true only for an empty list.
		return getType() == MUN_TYPE && getNextMemberListIndex() >= getMemberDescriptorList().size();
	}
	/**
	 * property setter
	 * @param value
	 */
	public void setIgnoreMemberListIndex(boolean value) {
		ignoreMemberListIndex = value;
	}
	/**
	 * property getter
	 * @return
	 */
	public boolean ignoreMemberListIndex() {
		return ignoreMemberListIndex;
	}
	/**
	 * get the index of the next member descriptor, 0 if the index is ignored
	 * @return
	 */
	public int getNextMemberListIndex() {
		// With the flag set, reads always give 0 and writes are ignored, so one rule can match
		// many members from the start of its list.
		if (ignoreMemberListIndex() == true) {
			return 0;
		}
		return stNextMemberListIndex;
	}
	/**
	 * set the index of the next member descriptor unless the index is ignored
	 * @param value
	 */
	public void setNextMemberListIndex(int value) {
		if (ignoreMemberListIndex() == false) {
			stNextMemberListIndex = value;
		}
	}
	/**
	 * move to the next member descriptor unless the index is ignored
	 *
	 */
	public void incrementNextMemberListIndex() {
		if (ignoreMemberListIndex() == false) {
			++stNextMemberListIndex;
		}
	}
    /**
     * move back to the first member descriptor
     *
     */
	public void resetNextMemberListIndex() {
		// This reset bypasses the ignore flag and always clears the stored index.
		stNextMemberListIndex = 0;
	}
	
	public SortedMap<String, String> getCheckSumPropertiesMap() {
		// A sorted map keeps the key order stable, so checksums built from it do not depend on
		// insertion order.
		SortedMap<String, String> propertiesMap = new TreeMap();
		
		// type
		propertiesMap.put("type", typeToString());
		
		// tuplePosition
		propertiesMap.put("tuplePosition", XQEIntegerPool.getInteger(getTuplePosition()).toString());
		
		// rules isReportHierarchy
		if( isReportHierarchy() == true ) {
        	propertiesMap.put("isReportHierarchy", Boolean.TRUE.toString());
		}
        
        // ignoreMemberListIndex
        if (ignoreMemberListIndex() == true) {
        	propertiesMap.put("ignoreMemberListIndex", Boolean.TRUE.toString());
        }
		
		// memberDescriptors
		StringBuilder sb = new StringBuilder();
		if (memberDescriptorList != null) {
			for(MemberDescriptor descriptor : memberDescriptorList ) {
				// Calculation MUNs are masked here, so rules that differ only in generated
				// calculation numbers produce the same checksum.
				sb.append(descriptor.getCheckSumPropertiesAsString(true));
    		}
		}
		propertiesMap.put("memberDescriptors", sb.toString());
		
		return propertiesMap;
	}
	/**
	 * Counts the non-context CM columns of the cycle that share the owner's tuple position. The
	 * owner is counted only if it meets the same test.
	 */
	private int getNumOfQualifiedCols(OLAPRowCycle parentRowCycle) {
		int numOfQualifedCols = 0;
		for (int i = 0; i < parentRowCycle.getNumberOfRows(); i++) {
			AbstractOLAPRow currRow = parentRowCycle.getRow(i);
			for (int j = 0; j < currRow.getNumberOfColumns(); j++) {
				AbstractOLAPColumn currColumn = currRow.getColumn(j);
				int currColumnTuplePosition = currColumn.getTuplePosition();
				if (currColumnTuplePosition == getOwner().getTuplePosition()) {
					if (currColumn.getRulesType() == CM_TYPE && !currColumn.isContextMember()) {
						numOfQualifedCols++;
					}
				}
			}
		}
		return numOfQualifedCols;
	}
}
