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
import com.norbevia.xqe.runtree.olap.decoration.rulesfactory.OLAPDecorationRulesFactory;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MemberProxy;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.List;
import java.util.SortedMap;

import org.dom4j.Element;

/**
 * Decoration rules for query calculations. They apply to a tuple whose member at the
 * configured tuple position is the calculated member with the rule's unique name.
 */
public class OLAPQueryCalculationRules extends AbstractTagBasedDecorationRule
{
    public static final String ELEMENT_NAME = "OLAPQueryCalculationRules"; //$NON-NLS-1$

    protected static final String ORINAL_MUN =  "originalMUN"; //$NON-NLS-1$
    
    protected static final String ORINAL_RULE_ID =  "originalRuleId"; //$NON-NLS-1$
    
    /**
     * Marks an unset rule id; only ids above this value are captured.
     */
    public final static int INIT_VALUE = -1;

    // rule definitions
    private String memberName;

    private int originalRuleId = INIT_VALUE;

    private int originalHierCalcDecoId = INIT_VALUE;
    
    private boolean summary = false;
    
    /** the relative position where to decorate in the tuple */
    private int tuplePosition;
    
    /**
     * The V5 name to use when marking the context member.
     */
    private String v5MemberName;

    /**
     * The V5 caption to use when marking the context member.
     */
    private String v5MemberCaption;
    
    /**
     * Whether or not we are encoding query calculation information 
     * in our marking.
     */
    private boolean v5QueryCalculation = true;
    
    public String getMemberName()
    {
        return memberName;
    }

    public void setMemberName( String theMemberName )
    {
        memberName = theMemberName;
    }

    /**
     * Check if we should create a Summary member instead of regular member.
     * 
     * @return true if it is a summary member, false for a regular member.
     */
    public boolean isSummary()
    {
        return summary; 
    }
    
    /**
     * Mark this as a Summary. A summary also turns on the query calculation marking.
     * 
     * @param theSummary as true or false
     */
    public void setSummary(boolean theSummary)
    {
        this.summary = theSummary;
        if ( this.summary )
        {
            this.v5QueryCalculation = true;
        }
    }

    public void capture(
            PlanningEnvironment env, 
            Element inputNode,
            int edgeOrdinal)
    {
        super.capture(env, inputNode, edgeOrdinal);

        setMemberName( inputNode.attributeValue( "memberName" ) ); //$NON-NLS-1$
        
        // A non-numeric originalRuleId throws NumberFormatException; values of -1 or below leave
        // the id unset.
        String attributeValue = inputNode.attributeValue( OLAPQueryCalculationRules.ORINAL_RULE_ID);
        if (attributeValue != null)
        {
            int aRuleId =  Integer.parseInt( attributeValue );

            if( aRuleId > INIT_VALUE )
            {
                setOriginalRuleId(aRuleId);
            }
        }
        
        // A non-numeric tuplePosition throws NumberFormatException.
        attributeValue = inputNode.attributeValue( "tuplePosition" ); //$NON-NLS-1$
        if (attributeValue != null)
        {
            setTuplePosition( Integer.parseInt(attributeValue) );
        }

        // isSummary is read before isV5QueryCalculation, so an explicit isV5QueryCalculation
        // attribute overrides the value forced by summary.
        attributeValue = inputNode.attributeValue("isSummary"); //$NON-NLS-1$
        if (attributeValue != null)
        {
            setSummary( Boolean.valueOf(attributeValue).booleanValue() );
        }

        attributeValue = inputNode.attributeValue("v5MemberName"); //$NON-NLS-1$
        if (attributeValue != null)
        {
            this.v5MemberName = attributeValue;
        }

        attributeValue = inputNode.attributeValue("v5MemberCaption"); //$NON-NLS-1$
        if( attributeValue != null )
        {
            this.v5MemberCaption = attributeValue;
        }

        attributeValue = inputNode.attributeValue("isV5QueryCalculation");  //$NON-NLS-1$
        if(attributeValue != null)
        {
            this.setV5QueryCalculation( Boolean.valueOf(attributeValue).booleanValue() );
        }

    }

    protected void dumpAdditionalAttributes(XQETrace trace)
    {
        super.dumpAdditionalAttributes(trace);
        
        trace.attribute("memberName", this.memberName); //$NON-NLS-1$
        
        trace.attribute("isSummary", this.summary); //$NON-NLS-1$

        trace.attribute("tuplePosition", this.tuplePosition); //$NON-NLS-1$
        
        trace.attribute("isV5QueryCalculation", this.v5QueryCalculation ); //$NON-NLS-1$

        if ( getOriginalRuleId() != INIT_VALUE  )
        {
            trace.attribute(ORINAL_RULE_ID, getOriginalRuleId() ); //$NON-NLS-1$
        }
        
        if( v5MemberName != null )
        {
            trace.attribute("v5MemberName", this.v5MemberName ); //$NON-NLS-1$
        }

        if( v5MemberCaption != null )
        {
            trace.attribute("v5MemberCaption", this.v5MemberCaption ); //$NON-NLS-1$
        }
    }

    /**
     * The relative position where to perform the tuple.
     * 
     * @return the relative position of a member in the tuple
     */
    public int getTuplePosition()
    {
        return tuplePosition;
    }
    /**
     * Set the position where to perform the decoration in the tuple. 
     * 0 (zero) is the first member in the tuple, 1 is the second and so on.
     * 
     * @param theTuplePosition the tuple position where to decorate
     */
    public void setTuplePosition( int theTuplePosition )
    {
        tuplePosition = theTuplePosition;
    }

    /**
     * Check if the member at the rule's tuple position is the calculated member of these rules.
     * 
     * @param aTuple
     *          the tuple to check
     * @param aMemberPosition
     *          the position to decorate
     *
     * @return the flag whether the given tuple matches this rule
     */
    public boolean applies(ITuple aTuple, int aMemberPosition)
    {
        // The member is read at tuplePosition, not at aMemberPosition, so a rule decorating one
        // position can match on another; for example tuplePosition 1 with aMemberPosition 0 checks
        // the second member and decorates the first.
        IMember aMember = aTuple.getMember( tuplePosition);

        return applies( aMember);
 
    }

    public boolean applies(IMember calculatedMember)
    {
        String calculatedMemberName = calculatedMember.getUniqueName();
        
        // Throws if the member's unique name is null; a null rule member name never matches.
        if (calculatedMemberName.equals(this.getMemberName() ))
            return true;
        else
            return false;
    }

    /**
     * This function returns a context member for a member in the location of the tuple.
     * 
     * @param aTuple the tuple to decorate. 
     * @param aMemberPosition the position where to decorate
     * @param edgeOrdinal the axis to associate it to
     * 
     * @return the created context member
     */
    protected ContextMember applyContextToMember(
            ITuple aTuple,
            int aMemberPosition,
            int edgeOrdinal )
    {
        // Copy the calculated member into the hierarchy
        // of the member at the decorated position
        if (aMemberPosition != this.tuplePosition)
        {
            IMember calculatedMember = aTuple.getMember( this.tuplePosition);
    
            copyMemberToCorrectHierarchy(
                aTuple,
                aMemberPosition,
                calculatedMember );
            
        }
        
        ContextMember aContextMember = super.applyContextToMember(aTuple, aMemberPosition, edgeOrdinal);
        
        aContextMember.setQueryCalculation( this.v5QueryCalculation  );
        aContextMember.setSummary( isSummary() );
        aContextMember.setCalculatedMember( true );
        
        // Runs after the context member is built, so the original-rule member replaces the tuple
        // entry without changing the context member just created.
        replaceAlternateCMemberWithOriginalCMember(aTuple, aMemberPosition) ;
        
        // The caption is set together with the name, even when the caption is null.
        if( v5MemberName != null )
        {
            aContextMember.setCalculatedMemberName( v5MemberName );
            aContextMember.setCalculatedMemberCaption( v5MemberCaption );
        }

        return aContextMember;
        
        
    }

    /**
     * This is name based when a member name is set.
     */
    public boolean isNameBased()
    {
        // An empty member name counts as not name based.
        return this.getMemberName() != null && ! this.getMemberName().equals("");
    }
    
    // ----------------- naming rules
    public boolean isQueryCalculationRules()
    {
        return true;
    }


    /**
     * Copies the calculation into the hierarchy of the member at the given position,
     * keeping the unique name of the calculated member. <br>
     * 
     * @param aTuple member target tuple
     * @param position member target position
     * @param calculatedMember calculated member source
     */
    private void copyMemberToCorrectHierarchy(
        ITuple aTuple,
        int position,
        IMember calculatedMember )
    {
        IMember realMember = aTuple.getMember(position);

        // The hierarchy and level come from the member being replaced, unlike the replacement for
        // an original rule, which uses the rule's own hierarchy.
        IHierarchy aHierarchy = realMember.getHierarchy();
        
        ILevel realMemberLevel = aHierarchy.getLevel( 0); 
        
        Member realHierarchyMember = new Member();
       
        // A MemberProxy does not pass its connection on to the copy.
        if( !(realMember instanceof MemberProxy) ) realHierarchyMember.setConnection(realMember.getConnection());      

        String memberCaption = calculatedMember.getCaption();

        // The name and memberUniqueName property come from the caption, while the unique name
        // stays that of the calculated member, so the rule still matches the copy by name.
        String externalName = aHierarchy.createCalculatedMemberUniqueName(memberCaption);

        realHierarchyMember.setName(externalName);                   
        realHierarchyMember.setCaption(memberCaption);       

        realHierarchyMember.setUniqueName(calculatedMember.getUniqueName());

        realHierarchyMember.setProperty("memberUniqueName", externalName); //$NON-NLS-1$

        realHierarchyMember.setLevel(realMemberLevel);

        IMember[] members = aTuple.getMembers();        

        members[position] = realHierarchyMember;
    }

    public void reset(INestingVisitor visitor, boolean resetSelf)
    {
        // Nothing to reset for this rule.

    }
    
    protected String getV5MemberName()
    {
        return v5MemberName;
    }

    public void setV5MemberName( String theV5MemberName )
    {
        v5MemberName = theV5MemberName;
    }

    protected String getV5MemberCaption()
    {
        return v5MemberCaption;
    }

    public void setV5MemberCaption(String memberCaption)
    {
        v5MemberCaption = memberCaption;
        
    }
    public void setV5QueryCalculation( boolean queryCalculation )
    {
        this.v5QueryCalculation = queryCalculation;
    }
    
    public boolean isV5QueryCalculation()
    {
        return this.v5QueryCalculation;
    }

    // When decorating another position, the calculated member also gets a copy of the context.
    protected void updateTuple(ITuple aTuple, ContextMember aContextMember, int decorateTuplePosition )
    {

        if(this.getTuplePosition() != decorateTuplePosition)
        {  
            copyContextFromCalculatedMember(aTuple, aContextMember, this.getTuplePosition() );
        }

        super.updateTuple( aTuple, aContextMember, decorateTuplePosition );
    }


    /**
     * Wraps the member at the given position in a new context member sharing edge, rowset, data
     * item, calculated flag and rule id, with query calculation and summary always false.
     */
    private static void copyContextFromCalculatedMember( 
            ITuple aTuple, 
            ContextMember aContextMember, 
            int decoratePosition )
    {
        IMember[] members = aTuple.getMembers();

        ContextMember newContextMember = new ContextMember();
        newContextMember.setMember( members[decoratePosition] );
        newContextMember.setEdgeOrdinal( aContextMember.getEdgeOrdinal() );
        newContextMember.setRowset( aContextMember.getRowset() );
        newContextMember.setDataItemIndex( aContextMember.getDataItemIndex() );
        newContextMember.setQueryCalculation( false );
        newContextMember.setSummary( false );
        newContextMember.setCalculatedMember( aContextMember.isCalculatedMember() );
        newContextMember.setRuleId( aContextMember.getRuleId() );

        members[decoratePosition] = newContextMember;
        
    }
    
    public String generateKey()
    {
        // Tag-based rules and rules without a member name fall back to the superclass key.
        if (!this.isTagBasedDecorationRules() &&
            this.getMemberName() != null &&
            !this.getMemberName().equals(""))
        {
            return this.getMemberName();
        }
        else
        {
            return super.generateKey();
        }
    }

    /**
     * Looks up the original rule by id through the owner's rule factory; the cast fails if that
     * rule is not a query calculation rule.
     */
    public String getOriginalMUN()
    {
        if (this.getOriginalRuleId() != INIT_VALUE)
        {
            OLAPDecorationRulesFactory ruleFactory = 
                ((PlanningEnvironment) getOwner().getPlanningEnvironment()).getRuleFactory();
            
            OLAPQueryCalculationRules theOrginalRule = (OLAPQueryCalculationRules) 
                ruleFactory.getRuleByID(this.getOriginalRuleId() );
            
            return theOrginalRule.getMemberName();
        }
        else
            return null;
        
    }

    public int getOriginalRuleId()
    {
        return originalRuleId;
    }

    public void setOriginalRuleId( int aRuleId )
    {
        originalRuleId = aRuleId;
    }
    
    public int getOriginalHierCalcDecoId()
    {
        return originalHierCalcDecoId;
    }

    public void setOriginalHierCalcDecoId( int aHierCalcDecoId )
    {
        originalHierCalcDecoId = aHierCalcDecoId;
    }
    
    /**
     * Replaces the member at the given position with a member named by the
     * unique name of the original rule's member, if there is an original rule.
     */
    private void replaceAlternateCMemberWithOriginalCMember(
            ITuple aTuple,
            int aMemberPosition )
        {
                // Returns early when no original rule is set; otherwise the factory lookup repeats
                // on each later call.
                if (getOriginalMUN() == null) return;
            
        IMember targetMember = aTuple.getMember( aMemberPosition );
    
        Member orgMember = new Member();     
        
        orgMember.setConnection(targetMember.getConnection());       
    
        orgMember.setName( getOriginalMUN() );                   
        orgMember.setUniqueName( getOriginalMUN() );             
    
        orgMember.setProperty( "memberUniqueName", getOriginalMUN() ); //$NON-NLS-1$
    
        IHierarchy aHierarchy = this.getHierarchy();
        // Without a hierarchy the replacement is left without a level.
        if (aHierarchy != null)
        {
            ILevel memberLevel = aHierarchy.getLevel( 0 ); 
            orgMember.setLevel( memberLevel );
        }

        IMember[] members = aTuple.getMembers();        
    
        members[aMemberPosition] = orgMember;  
    
        }

    public boolean couldBeMatchedStrictlyByName()
    {
        return true;
    }
    
    public boolean isOncePerRoundRule()
    {
        return true;
    }
    
    public int getType()
    {
        return 11;
    }
    
    public SortedMap<String, String> getCheckSumPropertiesMap()
    {
        SortedMap<String, String> propertiesMap = super.getCheckSumPropertiesMap();

        propertiesMap.put("isSummary", Boolean.toString( summary )); //$NON-NLS-1$
        
        propertiesMap.put("tuplePosition", XQEIntegerPool.getInteger( tuplePosition ).toString()); //$NON-NLS-1$
        
        propertiesMap.put("isV5QueryCalculation", Boolean.toString( v5QueryCalculation )); //$NON-NLS-1$
        
        if ( this.v5MemberName != null )
        {
            propertiesMap.put("v5MemberName", v5MemberName); //$NON-NLS-1$
        }

        if ( this.v5MemberCaption != null )
        {
            propertiesMap.put("v5MemberCaption", v5MemberCaption); //$NON-NLS-1$
        }
        
        // The original rule id enters the checksum only when set.
        if (this.getOriginalRuleId() != INIT_VALUE)
        {
            propertiesMap.put(ORINAL_RULE_ID, XQEIntegerPool.getInteger( originalRuleId ).toString()); //$NON-NLS-1$
        }

        return propertiesMap;
    }
    
    /**
     * Adds this rule's data item index only for summary rules on the given rowset, and never
     * twice; a null list throws.
     */
    public void getDataItemIdexesForSummary( int rowsetId, List<Integer> dataItemIdexes )
    {
        if (dataItemIdexes == null)
        {
            throw new OLAPDecorationException(
                XQEMessageKeys.DEC_InternalError_INTERNAL,
                "dataItemIdexes == null" ); //$NON-NLS-1$
        }
        
        if ( this.isSummary() )
        {
            if ( this.getRowset().getRowsetId() == rowsetId )
            {
                Integer dataItemIndex = XQEIntegerPool.getInteger( this.getDataItemIndex() );

                if ( !dataItemIdexes.contains( dataItemIndex ) )
                {
                    dataItemIdexes.add( dataItemIndex );
                }
            }
        }
        
    }
}
