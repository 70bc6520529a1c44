/*
 * Describes a subquery run against a dimensionally modeled relational source. Callers set the
 * operation kind, and getMessage turns it into localized text that names the report query. The
 * text is rebuilt on each call, so it reflects the kind and report query name set at that moment;
 * the constructor fixes the subquery category to DMR.
 */
package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;

/**
 * Used to provide more descriptive information on which type the dimensionally modeled relational data do we have in case of dynamic query mode
 */
public class NagDMRSubquery extends NagSubquery{
	
	/**
	 * Must be set before getMessage is called, because switching on a null enum value throws
	 * NullPointerException.
	 */
	private DMRUtilities.SubqueryType dmrSubqueryType;

	public NagDMRSubquery() {
		super(NagSubqueryType.DMR);
	}
	
	public void setDMRSubQueryType(DMRUtilities.SubqueryType subqueryType) {
		this.dmrSubqueryType = subqueryType;
	}

	public DMRUtilities.SubqueryType getDMRSubqueryType() {
		return this.dmrSubqueryType;
	}
	
	/**
	 * Replaces the stored message, which the inherited constructor leaves null, so NagCollector
	 * logs the built text.
	 */
	@Override
	public String getMessage() {
		return getDescription();
	}
	
	
	//
	// Private methods
	//
	
    // The following description is the information that will be logged when part of the query
	// is being executed from the dimensionally modeled relational source 
    private String getDescription(){
         // Starts at the generic key, and the default branch assigns it again, so any operation
         // kind not listed below gets the generic text.
         IMessageKey.Param1 messageID = XQEMessageKeys.DVL_default;
         switch (getDMRSubqueryType())
         {
                case LOAD_LEVELS:
                       messageID = XQEMessageKeys.DVL_loadLevels;
                       break;

                case LOAD_MEMBERS_PROPERTY:
                       messageID = XQEMessageKeys.DVL_loadMembersProperty;
                       break;

                case LOAD_MEMBER_CHILDREN:
                       messageID = XQEMessageKeys.DVL_loadMemberChildren;
                       break;

                case FETCH_CELL_VALUES:
                       messageID = XQEMessageKeys.DVL_fetchCellValues;
                       break;

                case FETCH_CELL_VALUES_FIRST_LAST_AGGREGATE:
                       messageID = XQEMessageKeys.DVL_fetchCellValuesFirstLastAggregate;
                       break;

                case PD_FILTER:
                       messageID = XQEMessageKeys.DVL_filterCellValues;
                       break;

                case PD_TOPCOUNT:
                       messageID = XQEMessageKeys.DVL_topCountCellValues;
                       break;

                case PD_BOTTOMCOUNT:
                       messageID = XQEMessageKeys.DVL_bottomCountCellValues;
                       break;

                case PD_HEAD:
                       messageID = XQEMessageKeys.DVL_headMembers;
                       break;

                case PD_TAIL:
                       messageID = XQEMessageKeys.DVL_tailMembers;
                       break;
                // Reuses the fetch-cell-values key, so this kind produces the same text as
                // FETCH_CELL_VALUES.
                case LOAD_NON_REUSABLE_CUBE:
                	  messageID = XQEMessageKeys.DVL_fetchCellValues;
                	  break;
                default:
                       messageID = XQEMessageKeys.DVL_default;
                       break;
         }

         // The single parameter is the report query name in the current product locale; it is null
         // if setReportQueryName was never called.
         return XQEMessages.getMessage(messageID, XQEMessages.getCurrProductLocale(), getReportQueryName());
    }	

}
