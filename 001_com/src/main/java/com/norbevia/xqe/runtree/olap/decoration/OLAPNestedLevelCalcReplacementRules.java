/*
 * Decorates the member at a tuple position as a nested level calculation when its unique name
 * equals that of the outer context member. capture fills the rule from XML attributes and sets its
 * hierarchy. applyContextToMember then puts a new member, named after the nested level
 * calculation, at that tuple position. It lets the superclass build the context member and marks
 * that context member as a calculated member using the captured summary, query-calculation, name
 * and caption settings. The same settings are written to the trace dump and to the checksum
 * properties map.
 */
package com.norbevia.xqe.runtree.olap.decoration;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.provider.Member;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.runtree.olap.decoration.exceptions_and_warnings.OLAPDecorationException;
import com.norbevia.xqe.trace.XQETrace;

import java.util.SortedMap;

import org.dom4j.Element;

public class OLAPNestedLevelCalcReplacementRules extends AbstractTagBasedDecorationRule
{
    public static final String ELEMENT_NAME = "OLAPNestedLevelCalcReplacementRules"; //$NON-NLS-1$

    /**
     * Set from the isSummary attribute; turning it on also forces v5QueryCalculation to true.
     */
    private boolean summaryRowset = false;

    /**
     * Defaults to true, so context members are marked as query calculations unless
     * isV5QueryCalculation is given with a value other than "true".
     */
    private boolean v5QueryCalculation = true;

    /**
     * Optional caption and name; each is copied onto the context member only when non-null.
     */
    String v5Caption = null;

    String v5Name = null;

    /**
     * Taken from the memberName attribute and null when it is absent; it becomes both the name and
     * the unique name of the replacement member.
     */
    private String mNLCUniqueName = null;

    
    public String getNLCUniqueName()
    {
        return mNLCUniqueName;
    }

    public void setNLCUniqueName(String uniqueName)
    {
        mNLCUniqueName = uniqueName;
    }

    public void setV5QueryCalculation( boolean queryCalculation )
    {
        this.v5QueryCalculation = queryCalculation;
    }
    
    public boolean isV5QueryCalculation()
    {
        return this.v5QueryCalculation;
    }

    public boolean isSummaryRowset()
    {
        return this.summaryRowset;
    }

    public void setSummaryRowset( boolean theSummary )
    {
        this.summaryRowset = theSummary;
        // Only switching on has a side effect; passing false leaves v5QueryCalculation as it was.
        if (this.summaryRowset)
        {
            this.v5QueryCalculation = true;
        }
    }

    public boolean applies(IMember aMember)
    {
        // Matching here needs the outer context member, so the single-member form always throws
        // and callers must use the forms that take a ContextMember.
        throw new OLAPDecorationException(
            XQEMessageKeys.DEC_InternalError_INTERNAL,
            "Not to be used for this class." ); //$NON-NLS-1$
    }

    
    
    public boolean applies(ITuple aTuple, int aMemberPosition, ContextMember outerContext)
    {
        IMember aMember = aTuple.getMember( aMemberPosition);

        return applies( aMember, outerContext);

    }

    public boolean applies( IMember aMember, ContextMember outerContext)
    {
        String memberName = aMember.getUniqueName();
        
        // A null outer context means no match.
        if (outerContext != null)
        {
            
            // The member's unique name must be non-null, since equals is called on it.
            if (memberName.equals( outerContext.getUniqueName()))
            {
                return true;
            }
        }

        return false;
    }

    protected ContextMember applyContextToMember(
            ITuple aTuple,
            int aMemberPosition,
            int edgeOrdinal )
    {
        // The replacement is made before the superclass call, which receives the same tuple and
        // position.
        replaceTargetMemberWithNLCMember(  aTuple,  aMemberPosition);
        
        ContextMember aContextMember = super.applyContextToMember(aTuple, aMemberPosition, edgeOrdinal );
        
        // Query-calculation and summary flags always come from this rule; name and caption are
        // only set when captured.
        aContextMember.setQueryCalculation( isV5QueryCalculation() );
        if( v5Name != null )
        {
            aContextMember.setCalculatedMemberName( v5Name );
        }
        if( v5Caption != null )
        {
            aContextMember.setCalculatedMemberCaption( v5Caption );
        }
        aContextMember.setSummary( isSummaryRowset() );
        aContextMember.setCalculatedMember( true );
        
        return aContextMember;
    }
    /**
     * Replaces the member at the given position with a member carrying the
     * unique name of the nested level calculation, placed on the first level
     * of the rule's hierarchy.
     */
    private void replaceTargetMemberWithNLCMember(ITuple aTuple, int aMemberPosition)
    {
        IHierarchy aHierarchy = this.getHierarchy();
        
        // Level 0 is taken from the rule's hierarchy (set in capture), not from the target
        // member's hierarchy; only the connection comes from the target member.
        ILevel realMemberLevel = aHierarchy.getLevel( 0); 
        
        IMember targetMember = aTuple.getMember( aMemberPosition);

        Member nlcMember = new Member();     
        
        nlcMember.setConnection(targetMember.getConnection());       

        nlcMember.setName(getNLCUniqueName());                   
        nlcMember.setUniqueName(getNLCUniqueName());             

        nlcMember.setProperty("memberUniqueName", getNLCUniqueName()); //$NON-NLS-1$

        nlcMember.setLevel(realMemberLevel);

        IMember[] members = aTuple.getMembers();        

        // Overwrites just this slot in the array returned by getMembers; other positions keep
        // their members.
        members[aMemberPosition] = nlcMember;  
    }

    public void reset(INestingVisitor visitor, boolean resetSelf)
    {
        // Nothing to reset for this rule.

    }
    
    public boolean isNLCReplacementRules()
    {
        return true;
    }

    public void capture(
            PlanningEnvironment env, 
            Element inputNode,
            String modelPath,
            int edgeOrdinal)
    {
        // The model path is not used here.
        super.capture(env, inputNode, edgeOrdinal);

        setNLCUniqueName(inputNode.attributeValue( "memberName"));

        // The hierarchy is captured with the same helper the set decoration rules use.
        IHierarchy nlcHierarchy = OLAPSetDecorationRules.captureHierarchy(env, inputNode);
        
        this.setHierarchy(nlcHierarchy);
        
        String attributeValue = inputNode.attributeValue( "isSummary" ); //$NON-NLS-1$

        if ( attributeValue != null )
        {
            // isSummary is read before isV5QueryCalculation, so an explicit value wins.
            // isSummary="true" with isV5QueryCalculation="false" ends with v5QueryCalculation
            // false, while isSummary="true" alone leaves it true. Boolean.valueOf reads any text
            // other than "true" (ignoring case) as false.
            setSummaryRowset(Boolean.valueOf( attributeValue ).booleanValue() );
        }

        attributeValue = inputNode.attributeValue("isV5QueryCalculation"); //$NON-NLS-1$

        if (attributeValue != null) 
        {
            setV5QueryCalculation( Boolean.valueOf(attributeValue).booleanValue());
        }

        attributeValue = inputNode.attributeValue("v5MemberCaption"); //$NON-NLS-1$

        if (attributeValue != null) 
        {
            setV5Caption(attributeValue);
        }

        attributeValue = inputNode.attributeValue("v5MemberName");  //$NON-NLS-1$

        if (attributeValue != null) 
        {
            setV5Name(attributeValue);
        }
    }


    protected void dumpAdditionalAttributes(XQETrace trace)
    {
        super.dumpAdditionalAttributes(trace);
        
        // memberName and both flags are always written, even when memberName is null; caption and
        // name appear only when set.
        trace.attribute("memberName", this.mNLCUniqueName); //$NON-NLS-1$

        trace.attribute("isSummary", this.summaryRowset); //$NON-NLS-1$
        
        trace.attribute("isV5QueryCalculation", this.v5QueryCalculation ); //$NON-NLS-1$
        
        if( v5Caption != null )
        {
            trace.attribute("v5MemberCaption", v5Caption ); //$NON-NLS-1$
        }

        if( v5Name != null )
        {
            trace.attribute("v5MemberName", v5Name ); //$NON-NLS-1$
        }

    }

    public String getV5Caption()
    {
        return v5Caption;
    }

    public void setV5Caption(String caption)
    {
        v5Caption = caption;
    }

    public String getV5Name()
    {
        return v5Name;
    }

    public void setV5Name(String name)
    {
        v5Name = name;
     
    }

    public boolean isOncePerRoundRule()
    {
        return true;
    }
    
    public int getType()
    {
        // Type 10; the nested level member and set rules accept only context rules of type 9 or
        // 12, so this rule cannot be added to them.
        return 10;
    }    
    
    public SortedMap<String, String> getCheckSumPropertiesMap()
    {
        // Both flags are always stored as "true" or "false"; memberName, name and caption are
        // omitted when null rather than stored.
        SortedMap<String, String> propertiesMap = super.getCheckSumPropertiesMap();
    
        propertiesMap.put("isSummary", Boolean.toString(this.summaryRowset)); //$NON-NLS-1$
        
        propertiesMap.put("isV5QueryCalculation", Boolean.toString(this.v5QueryCalculation)); //$NON-NLS-1$
        
        if (this.mNLCUniqueName != null )
        {
            propertiesMap.put("memberName", this.mNLCUniqueName ); //$NON-NLS-1$
        }

        if (this.v5Name != null )
        {
            propertiesMap.put("v5MemberName", this.v5Name ); //$NON-NLS-1$
        }

        if (this.v5Caption != null )
        {
            propertiesMap.put("v5MemberCaption", this.v5Caption ); //$NON-NLS-1$
        }
            
        return propertiesMap;
    }
}
