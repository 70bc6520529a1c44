/*
 * Holds the name fragments that mark calculated members generated by XQE, with static checks that
 * classify a member or a single-member set by them. The checks differ in strictness. The IMember
 * checks test the start of the member name, the set checks look for XQE and the fragment anywhere
 * in the reference's unique name, and isMDF compares the definition's prefix exactly. The IMember
 * and isMDF checks return false on a null member, and the set checks return false for a node of
 * the wrong shape.
 */
package com.norbevia.xqe.transformation.olap.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IMember;

public class CalcMemberReferencePrefixes
{
    public static final String CALC_MEMBER        = "_CM";
    public static final String V5_CALC_MEMBER        = "_V5M";
    public static final String MDX_FILLER         =  "_FT";
    public static final String MDX_AGGREGATE      = "_AG";
    public static final String MDX_ROOT_MEMBER    = "_RM";
    public static final String MDX_DUMMY_NULL_MEASURE = "_NULL";
    public static final String MDX_NORMALIZATION_MEASURE = "_NMEASURE";
    public static final String MDX_REPORT_SUMMARY = "_RS";
    public static final String MDX_REPORT_SUMMARY_ROLLUP_NONE = "_RSNONE";
    public static final String MDX_TAG_MEMBER     = "_T";
    public static final String MDX_MEMBER_DETAIL_FILTER    = "_MDF";
    public static final String MDX_SLICER         = "_SL";
    public static final String MDX_VALUE_DETAIL_FILTER    = "_VDF";
    public static final String MDX_DUPLICATE_BASE_MEASURE			="_DBM";
    public static final String MDX_ALTERNATE_MEASURE ="_AM";
    public static final String MDX_SUMMARY_FILTER = "_SF";
	public static final String MDX_YK_ROOTMEMBER_REPLACEMENT = "_YK";
    /**
     * Evaluates to XQE_FT, the start of every name that isFillerTag(IMember) accepts.
     */
    private static final String FILLER_TAG_PREFIX           = "XQE" + CalcMemberReferencePrefixes.MDX_FILLER;
    public static final String PROPERTY_IN_GROUPBODY = "_PROPGBODY";
    
    
    public static boolean isFillerTag(IMember iMember)
    {
        // A null member or a member without a name is never a filler tag.
        if(iMember != null && iMember.getName() != null)
        {
            return iMember.getName().startsWith(CalcMemberReferencePrefixes.FILLER_TAG_PREFIX);
        } else
        {
            return false;
        }
    }
    
    public static boolean isFillerTag(IXQEQueryNode fillerTagReference)
    {
        // Only an MDX set holding exactly one calculated member reference qualifies; any other
        // node, including a set of two members, returns false without looking at names.
        if(fillerTagReference.getType() == OLAPNodeTypeEnum.MDX_SET && fillerTagReference.getNumberChildren() == 1 && fillerTagReference.getChild(0).getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
        {
            MDXCalculatedMemberReference fillerTagCalcRef  = (MDXCalculatedMemberReference)fillerTagReference.getChild(0);
            // Both substrings are tested independently, so XQE and _FT may appear anywhere in the
            // unique name and in either order.
            if(fillerTagCalcRef.getUniqueName().contains( "XQE" ) && fillerTagCalcRef.getUniqueName().contains(CalcMemberReferencePrefixes.MDX_FILLER))
            {
                return true;
            }
            return false;
        } else
        {
            return false;
        }
    }
    public static boolean isNormalizationMeasure(IXQEQueryNode normalizationMeasureCalcRef)
    {
        // Uses the same shape test as the set form of isFillerTag, matched against _NMEASURE.
        if(normalizationMeasureCalcRef.getType() == OLAPNodeTypeEnum.MDX_SET && normalizationMeasureCalcRef.getNumberChildren() == 1 && normalizationMeasureCalcRef.getChild(0).getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
        {
            MDXCalculatedMemberReference normalizationMesaureCalcRef  = (MDXCalculatedMemberReference)normalizationMeasureCalcRef.getChild(0);
            if(normalizationMesaureCalcRef.getUniqueName().contains( "XQE" ) && normalizationMesaureCalcRef.getUniqueName().contains(CalcMemberReferencePrefixes.MDX_NORMALIZATION_MEASURE))
            {
                return true;
            }
            return false;
        } else
        {
            return false;
        }
    }
    
    
    public static boolean isFillerMeasure(IXQEQueryNode fillerMeasureCalcRef)
    {
        if(fillerMeasureCalcRef.getType() == OLAPNodeTypeEnum.MDX_SET && fillerMeasureCalcRef.getNumberChildren() == 1 && fillerMeasureCalcRef.getChild(0).getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
        {
            MDXCalculatedMemberReference fillerMeasureCalcRef2  = (MDXCalculatedMemberReference)fillerMeasureCalcRef.getChild(0);
            // A filler measure is recognised by the _NULL fragment of the dummy null measure.
            if(fillerMeasureCalcRef2.getUniqueName().contains( "XQE" ) && fillerMeasureCalcRef2.getUniqueName().contains(CalcMemberReferencePrefixes.MDX_DUMMY_NULL_MEASURE))
            {
                return true;
            }
            return false;
        } else
        {
            return false;
        }
    }    
        
    public static boolean isTag(IMember iMember)
    {
        if(iMember != null && iMember.getName() != null)
        {
            // Builds XQE_T_CM, and only names starting with that exact sequence count as tags.
            StringBuilder strTagPrefix = new StringBuilder("XQE");
            strTagPrefix.append(CalcMemberReferencePrefixes.MDX_TAG_MEMBER);
            strTagPrefix.append(CalcMemberReferencePrefixes.CALC_MEMBER);
            return iMember.getName().startsWith(strTagPrefix.toString());
        } else
        {
            return false;
        }
    }

    public static boolean isXQECalculation(IMember iMember)
    {
        if(iMember != null && iMember.getName() != null)
        {
            // The unique name is consulted only when the plain name fails the test, and there XQE
            // need not come first.
            if(iMember.getName().startsWith("XQE")&& iMember.getName().contains(CalcMemberReferencePrefixes.CALC_MEMBER))
            {
                return true;
            }
            else if(iMember.getUniqueName().contains("XQE")&& iMember.getUniqueName().contains(CalcMemberReferencePrefixes.CALC_MEMBER))
            {
            	return true;
            }
            else
            {
            return false;
        }
		}
		else
		{
			return false;
		}
	}
    
    public static boolean isMDF(AbstractMDXMember iMember){
        // Only calculated member references can be member detail filters; base members and other
        // member types return false.
        if(iMember != null && iMember.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE){
            //make sure the calc def also have the MDF prefix
            if( ((MDXCalculatedMemberReference )iMember).getDefinition().getPrefix() == null) return false;
            // This is an exact match on the definition's prefix, so a prefix of _MDFX does not
            // count; a null prefix was already rejected on the line above.
            return ((MDXCalculatedMemberReference )iMember).getDefinition().getPrefix().equals(CalcMemberReferencePrefixes.MDX_MEMBER_DETAIL_FILTER);
        }else{
            return false;
        }
    }
}
