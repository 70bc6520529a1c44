package com.norbevia.xqe.data.olap.common;

import com.norbevia.xqe.metadata.DimensionTypeEnum;

/**
 * Maps OLE DB dimension type codes onto DimensionTypeEnum.
 */
public final class MSASCommonDimTypes
{
    private final static int MD_DIMTYPE_UNKNOWN = 0;      // no designated type
    private final static int MD_DIMTYPE_TIME = 1;         // dimension contains calendar times
    private final static int MD_DIMTYPE_MEASURE = 2;      // dimension contains measures
    private final static int MD_DIMTYPE_OTHER = 3;        // none of the above
    /**
     * Code 4 is not defined, so it falls to the default case.
     */
    private final static int MD_DIMTYPE_QUANTITATIVE = 5; // Corresponds to MDDIMTYPE_QUANTITATIVE.
    private final static int MD_DIMTYPE_ACCOUNTS = 6;     // Corresponds to MDDIMTYPE_ACCOUNTS.
    private final static int MD_DIMTYPE_CUSTOMERS = 7;    // Corresponds to MDDIMTYPE_CUSTOMERS.
    private final static int MD_DIMTYPE_PRODUCTS = 8;     // Corresponds to MDDIMTYPE_PRODUCTS.
    private final static int MD_DIMTYPE_SCENARIO = 9;     // Corresponds to MDDIMTYPE_SCENARIO.
    private final static int MD_DIMTYPE_UTILITY = 10;     // Corresponds to MDDIMTYPE_UTILITY.
    private final static int MD_DIMTYPE_CURRENCY = 11;    // Corresponds to MDDIMTYPE_CURRENCY.
    private final static int MD_DIMTYPE_RATES = 12;       // Corresponds to MDDIMTYPE_RATES.
    private final static int MD_DIMTYPE_CHANNEL = 13;     // Corresponds to MDDIMTYPE_CHANNEL.
    private final static int MD_DIMTYPE_PROMOTION = 14;   // Corresponds to MDDIMTYPE_PROMOTION.
    private final static int MD_DIMTYPE_ORGANIZATION = 15;// Corresponds to MDDIMTYPE_ORGANIZATION.
    private final static int MD_DIMTYPE_BILL_OF_MATERIALS = 16; // Corresponds to MDDIMTYPE_BILL_OF_MATERIALS.
    private final static int MD_DIMTYPE_GEOGRAPHY = 17;   // Corresponds to MDDIMTYPE_GEOGRAPHY

    private MSASCommonDimTypes()
    {
    }
    
	/**
	 * Converts from an OLEDB-specific integer MSAS Dimension Type to an 
	 * XQE-specific Dimension Type Enum
	 * 
	 * @param dimensionType OLEDB dim value
	 * @return              XQE dim type enum
	 */
    public static DimensionTypeEnum convertOLEDBDimensionTypeToEnum(
    		int dimensionType)
    {
        // Codes with no case of their own, such as UNKNOWN, OTHER, QUANTITATIVE, UTILITY, RATES,
        // CHANNEL, PROMOTION and BILL_OF_MATERIALS, all give REGULAR.
        DimensionTypeEnum answer = DimensionTypeEnum.REGULAR;
        switch (dimensionType)
        {
        case MD_DIMTYPE_ACCOUNTS:
            answer = DimensionTypeEnum.ACCOUNT;
            break;
        case MD_DIMTYPE_CURRENCY:
            answer = DimensionTypeEnum.CURRENCY;
            break;
        case MD_DIMTYPE_CUSTOMERS:
            answer = DimensionTypeEnum.CUSTOMER;
            break;
        case MD_DIMTYPE_MEASURE:
            answer = DimensionTypeEnum.MEASURE;
            break;
        case MD_DIMTYPE_ORGANIZATION:
            answer = DimensionTypeEnum.ORGANIZATION;
            break;
        case MD_DIMTYPE_PRODUCTS:
            answer = DimensionTypeEnum.PRODUCT;
            break;
        case MD_DIMTYPE_SCENARIO:
            answer = DimensionTypeEnum.SCENARIO;
            break;
        case MD_DIMTYPE_TIME:
            answer = DimensionTypeEnum.TIME;
            break;
        case MD_DIMTYPE_GEOGRAPHY:
        	answer = DimensionTypeEnum.GEOGRAPHY;
        	break;

        default:
            // all other dimension types are treated as regular
            answer = DimensionTypeEnum.REGULAR;
        }
        return answer;
    }
}
