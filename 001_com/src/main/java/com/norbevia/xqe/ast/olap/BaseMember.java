package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Member node. Binding a metadata member also binds its level and external name, so the hierarchy
 * is derived from the level and is null when no level is set.
 */
public class BaseMember extends AbstractMDXMember {

	// member is a IMember.  This object is use to associate a IMember with its parent
	private static final String PROP_IMEMBER = "member";

	// The level associated to the member.  Used to resolve a level-based member
	private static final String PROP_ILEVEL = "level";

    // For V5 only, a string provided by the planner for the unique name of an MUN as
    // returned by the data source.
    public static final String PROP_V5_MEMBER_UNIQUE_NAME = "v5MemberUniqueName";

    // Returns the V5 unique name if one is set, otherwise the external name
    public String getUniqueName() {
        // A V5 unique name set by the planner wins; otherwise the external name is used, and that
        // falls back to the bound member's unique name.
        String result = (String) getPropertyValue(PROP_V5_MEMBER_UNIQUE_NAME);
        if (result == null) {
        	// V9 member
        	result = getExternalName();
        }
        return result;
    }

    public String getExternalName() {
        String externalName = (String)getPropertyValue("externalName");
        if (externalName == null && getMember() != null) {
        	externalName = getMember().getUniqueName();
        }
        return externalName;

    }
    public void bindExternalName(String memberExternalName) {
        setPropertyValue("externalName", memberExternalName);
    }

    public void bindLogicalName(String logicalName) {
        setPropertyValue("logical", logicalName);
    }


    public IMember getMember() {
        return (IMember)getPropertyValue(PROP_IMEMBER);
    } //end getMember

    public ILevel getLevel() {
        return (ILevel)getPropertyValue(PROP_ILEVEL);
    } //end getLevel

    public void bindLevel(ILevel level) {
    	setPropertyValue(PROP_ILEVEL, level);
    }

    /**
     * The member must not be null, because its level and unique name are read straight away.
     */
    public void bind(IMember member) {
    	// bind the IMember directly
        setPropertyValue(PROP_IMEMBER, member);
		// bind the Level + name
		bindLevel(member.getLevel());
		bindExternalName(member.getUniqueName());
    } //end bind

    public int getType() {
	    	return OLAPNodeTypeEnum.MDX_BASE_MEMBER;
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute("type", "qs:member");
		return;
	}

	public boolean isOfCategory(int objectType) {
        boolean rc = false;
        if (objectType == OLAPNodeTypeEnum.MDX_BASE_MEMBER) {
            rc = true;
        } else {
            rc = super.isOfCategory(objectType);
        } //end else
        return rc;
    } //end isOfCategory

    public IHierarchy getHierarchy() {

    	IHierarchy hierarchy = null;
    	ILevel level = getLevel();

    	if (level != null) {
    		hierarchy = level.getHierarchy();
    	}

    	return hierarchy;
	} //ends getHierarchy

    public void writeFormattedText(StringBuilder buffer) {
        buffer.append(getExternalName());
       return;
    } //end writeFormattedText

    public void dumpFormattedXMLQuery(XQETrace trace) {

        trace.beginElement("ci", -1);
        trace.attribute("type", "qs:member");
        trace.data(getExternalName());

        trace.endElement();
    } //end dumpFormattedXMLQuery

    public boolean isSameExpression(IXQEQueryNode node, boolean compareCalcDefiniton) {

        boolean status = false;
        if (this.getType() == node.getType()) {
        	// Names are compared as strings, so a member with no external name never matches.
        	if (this.getExternalName() != null && this.getExternalName().compareTo(((BaseMember) node).getExternalName()) == 0) {
        		status = true;
        	}
        }
        return status;
    } //end isSameExpression

    public int isValidPlannedQuery() {
    	int status = getId();

    	// With no children, a bound level, or a bound measure member, makes the query valid.
    	if (this.getNumberChildren() == 0) {
	        if (this.getLevel() != null) {
	        	status = -1;
	        }
	        else if (this.getMember() != null && this.getMember().isMeasure()) {
	        	status = -1;
	        }
    	}
        return status;
    } //end isValidPlannedQuery()

    public MDXHierInfo getHierarchyInfo() {
    	MDXHierInfo hierInfo = new MDXHierInfo();
        hierInfo.appendProjectedHierarchy(this.getHierarchy());
        return hierInfo;

    }

    /* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#getLevelInfo(com.norbevia.xqe.metadata.IHierarchy)
	 */
    @Override
    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) {
        MDXLevelInfo exprInfo = new MDXLevelInfo();
        if (hierarchy == null || this.getLevel().getHierarchy().equals(hierarchy)) {
            exprInfo.addProjectedHierarchy(this.getLevel());
        }
        return exprInfo;
	} //end getLevelInfo

    public void getReferencedHierarchies(Set<IHierarchy> hierarchies, Set<AbstractMDXNode> visited) {
        hierarchies.add(this.getHierarchy());
    }

    @Override
	public ILevel getLowestReferencedLevel(IHierarchy hierarchy) {
		ILevel lowestReferencedLevel = null;

		// This uses equals while the highest-level lookup below compares by identity. A member
		// without a level throws here.
		if (this.getHierarchy().equals(hierarchy)) {
			lowestReferencedLevel = getLevel();
		}

		return lowestReferencedLevel;
	} //end getLowestReferencedLevel

    @Override
	public ILevel getHighestReferencedLevel(IHierarchy hierarchy) {
		ILevel highestReferencedLevel = null;
		if (getHierarchy() == hierarchy) {
			highestReferencedLevel = getLevel();
		}
		return highestReferencedLevel;
	} //getHighestReferencedLevel

    @Override
	public String[] getSyntaxProperties() {
		String [] props = new String [1];
		props[0] = "externalName" ;
		return props;
	}

    @Override
    public boolean couldResolveToEmptyMember() {
    	return false;
    }

    /**
     * Shortcut to see if its a measure.
     * @return true if hierarchy is the measure dimension.
     */
    public boolean isMeasure() {
    	if (getHierarchy() != null && getHierarchy().getDimension() != null
    			&&  getHierarchy().getDimension().isMeasuresDimension()) {
    		return true;
    	}
		return false;
    }

    public boolean isRootMember() {
    	IMember rootMun = getHierarchy().getRootMember();
    	if (rootMun != null && rootMun.getUniqueName().equals(getUniqueName())) {
    		return true;
    	}
    	return false;
    }

    public AggregateTypeEnum getMeasureAggregateRuleForGivenSet(MDXHierInfo hierInfo) {

        if (this.getMember() == null) {
        	this.throwInternalError("Cannot get the aggrgate type, non-measure members are not usually bound to the actual member");
        }

        AggregateTypeEnum regularAggregate = this.getMember().getRegularAggregate();
        AggregateTypeEnum semiAggregate = this.getMember().getSemiAggregate();
        
        // A projected time dimension always asks for the semi aggregate.
        boolean isSemiAggregateRequired = hierInfo.projectsTimeDimension();
        
        // check if the semi aggregate is actually required: if there's a corresponding combination aggregate rule in the member, 
        // for a dimension projected in the node, then we must use a semi aggregate anyway.
        if (!isSemiAggregateRequired
        	&&  DataSourceTypeEnum.isSAPBW(this.getHierarchy().getDimension().getCube().getModelDataSource().getInterface()))
        {
        	
            List<IHierarchy> projectedHierarchies = hierInfo.getProjectedHierarchies();
            
        	IAggregateRule [] aggRules = this.getMember().getAggregateRules();
        	for (IAggregateRule aggRule : aggRules)
        	{
        		String dimRef = aggRule.getDimensionRef();
        		for (IHierarchy hierarchy : projectedHierarchies)
        		{
        			if (hierarchy.getDimension().getV5UniqueName().equals(dimRef)) 
        			{
        				isSemiAggregateRequired = true;
        				
        				// if a combination aggregate rule is required because there's already an 
        				// aggregated dimension in the hierarchy info, then we should use
        				// the aggregate rule in this rule and forget about the regular one
        				semiAggregate = aggRule.getAggregate();
        				break;
        			}
        		}
        	}
        	// On SAP BW the semi aggregate is therefore always required, even with no matching
        	// rule.
        	if (!isSemiAggregateRequired) {
        		isSemiAggregateRequired = true;
        	}
        }

        // A semi aggregate of NONE or UNSUPPORTED falls back to the regular aggregate.
        if (isSemiAggregateRequired &&
                semiAggregate != AggregateTypeEnum.NONE &&
                    semiAggregate != AggregateTypeEnum.UNSUPPORTED) {

                return semiAggregate;
        } 
        
        return regularAggregate;
    }

    public MDXSummaryFunctionTypeEnum getSummaryFunctionType(MDXHierInfo hierInfo) {
        AggregateTypeEnum aggregate = this.getMeasureAggregateRuleForGivenSet(hierInfo);
        return MDXSummaryFunctionTypeEnum.getSummaryFunctionType(aggregate);
    }

    @Override
	public void copyContentTo(IXQENodeFactory nodeFactory, IXQEQueryNode node) {
		super.copyContentTo(nodeFactory, node);
		BaseMember n = (BaseMember)node;
		// Don't copy the transformer replacements
		for (Iterator<String> i =  getProperties().keySet().iterator(); i.hasNext();) {
			String key = i.next();
			if (key.startsWith("replacementsFor")) {
				n.removeProperty(key);
			} else if (key.startsWith("recordReplacementsFor")) {
				n.removeProperty(key);
			}
		}
		addReplacementMemberForTransf(n);
	} // End copyContentTo


    @Override
	public MDXOOMInfo computeOOM(MDXOOMContext context) {
    	
    	return MDXOOMInfo.oneMemberFromLevel(getLevel());
	}

    @Override
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode) {
    	String attname = att.getName();
    	if (attname.equals(PROP_IMEMBER)) {
    		Object value = ctx.attributeValue(att);
        	bind((IMember) value);
    	} else if (attname.equals(PROP_ILEVEL)) {
    		// The level attribute is restored directly, since members without a bound metadata
    		// member rely on it.
    		bindLevel((ILevel) ctx.attributeValue(att));
    	} else {
    		super.restoreAttributeProperty(ctx, att, inputNode);
    	}
    }

}
