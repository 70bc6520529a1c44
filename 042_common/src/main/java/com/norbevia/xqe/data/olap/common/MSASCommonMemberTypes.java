package com.norbevia.xqe.data.olap.common;

import com.norbevia.xqe.metadata.MemberTypeEnum;

/**
 * Maps OLE DB member type codes onto MemberTypeEnum.
 */
public final class MSASCommonMemberTypes
{
	private final static int MDMEMBER_TYPE_REGULAR = 0x1; //Indicates a regular member
	private final static int MDMEMBER_TYPE_ALL     = 0x2; //Indicates an 'All' member
	private final static int MDMEMBER_TYPE_MEASURE = 0x3; //Indicates a measure
	private final static int MDMEMBER_TYPE_FORMULA = 0x4; //Indicates a calculated member
	private final static int MDMEMBER_TYPE_UNKNOWN = 0x0; //Indicates an unknown member type
    
	private MSASCommonMemberTypes()
	{
	}

	
	/**
	 * Given an integer greater than 0 (zero), return the 
	 * MemberTypeEnum corresponding to that integer.
	 *
	 * @param memberType as integer greater than 0 (zero)
	 * @return           the corresponding MemberTypeEnum
	 */
	static public MemberTypeEnum convertIntToMemberType(int memberType)
	{
		MemberTypeEnum answer = MemberTypeEnum.UNKNOWN;
		
		switch (memberType)
		{
		// 'All' members and measures are reported as regular members; only formulas become
		// CALCULATED.
		case MDMEMBER_TYPE_REGULAR: 
		case MDMEMBER_TYPE_ALL: 
		case MDMEMBER_TYPE_MEASURE:
			answer = MemberTypeEnum.REGULAR;
			break;
		case MDMEMBER_TYPE_FORMULA:
			answer = MemberTypeEnum.CALCULATED;
			break;
		// Codes 0 or below and any code above 4 give UNKNOWN.
		case MDMEMBER_TYPE_UNKNOWN:
		default:
			answer = MemberTypeEnum.UNKNOWN;
			break;
		}
		
		return answer;
	}
	
}
