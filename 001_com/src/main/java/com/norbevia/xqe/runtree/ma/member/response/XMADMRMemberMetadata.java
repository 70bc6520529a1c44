/*
 * Returns the members given earlier through setRequestedMembers as a one-column tabular result,
 * wrapped in a TabularHybridResultSet and tagged with this node's id.
 */
package com.norbevia.xqe.runtree.ma.member.response;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.ma.XMATabularResultSet;

import java.util.List;

public class XMADMRMemberMetadata extends XMAGenerateMemberResponse {
	private static final long serialVersionUID = 1L;

	private List<IMember> requestedMembers = null;

	public void setRequestedMembers(List<IMember> members) {
		this.requestedMembers = members;
	}

	@Override
	public int getType() {
		return XNodeTypeEnum.XMADMRMEMBERMETADATA;
	}

	@Override
	public ITabularResultSet executeImpl(XDataContext context) {
		// The list must be set first, because the result set's iterator reads its size on
		// construction.
		ITabularResultSet tabularResult = new XMATabularResultSet(context, requestedMembers, getId());
		return new TabularHybridResultSet(context, tabularResult, getId());
	}

}
