package com.norbevia.xqe.runtree.ma.member.response;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MARequestedPropertiesEnum;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.model.ProviderException;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.missingMember.MissingMember;
import com.norbevia.xqe.query.missingMember.MissingMemberException;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.MDXEngineException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.ma.util.MASubQueryBuilder;
import com.norbevia.xqe.transformation.v5.util.V5SubQueryBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Element;

public class XMAExplicitMemberResponse extends XMAGenerateMemberResponse {

	private static final long serialVersionUID = 1L;

	
	public static final String PROP_IS_EXPLICIT_MEMBER = "explicitMember";

	/**
	 * List of the requested member unique names, in the order in which
	 * their members are returned. Requested MUNs without a returned
	 * member are reported as missing members.
	 */
	
	public static final String PROP_REQUESTED_MUNS = "requestedMuns";
	private static final String ATTR_REQUESTED_MUN = "requestedMun";
	private static final String ERR_INVALID_MEMBER_NAME = "ERR_INVALID_MEMBER_NAME";
	


	protected Element toMAResponse(Element parentElement, IMember member, String requestedMUN) {
		Element memberElement= super.toMAResponse(parentElement, member);
		
		String mun= memberElement.attributeValue(MARequestedPropertiesEnum.MEMBER_UNIQUE_NAME.getPropertyName());
		// The requested MUN is recorded only when it differs from the returned member's unique
		// name.
		if (mun != null && requestedMUN != null && !mun.equals(requestedMUN)) {
			memberElement.addAttribute(ATTR_REQUESTED_MUN, requestedMUN);
		}
		return memberElement;
	}

	protected Element toMAResponse(Element parentElement, IRestrictions restrictions) {
		Element element = parentElement.addElement(MARequestedPropertiesEnum.MEMBER.getPropertyName());
		String mun = restrictions.getValueOf(RestrictionType.MEMBER_UNIQUE_NAME, null);
		if (mun != null) {
			element.addAttribute(
					MARequestedPropertiesEnum.MEMBER_UNIQUE_NAME.getPropertyName(), mun);
		}
		return element;
	}
	
	@Override
	public int getType() {
		return XNodeTypeEnum.XMAEXPLICITMEMBERRESPONSE;
	}

	@Override
	protected void constructResultDom(XDataContext context, IXQEQueryNode child, Element memberElem) {
		Element parent = memberElem;
		// The first requested member becomes the parent of later members; after one is added the
		// flag clears so later members are added under it.
		boolean addMemberAsParent = (Boolean)getPropertyValue(PROP_IS_EXPLICIT_MEMBER);
		
		int numberOfRequestedMUNS = 0;
		ArrayList<String> requestedMUNs = (ArrayList<String>)getPropertyValue(
				PROP_REQUESTED_MUNS);

		// Without requested MUNs the count stays 0, so no missing member is ever reported.
		if (requestedMUNs != null)
			numberOfRequestedMUNS = requestedMUNs.size();

		int numberOfMembersFound = 0;
		
		ITabularResultSet result = null;
		try{
			result = (ITabularResultSet)((XNode)child).execute(context);
		}catch(MDXEngineException mdxe) {
			// X01427 and X01405 may be caused by missing members; check for
			// them before rethrowing
			if ( (mdxe.getMessageID().equals("X01427")) || (mdxe.getMessageID().equals("X01405")) ) {
				// This call throws MissingMemberException when there are requested MUNs, so the
				// rethrow only runs without them.
				checkIfExceptionDueToMissingMembers(mdxe, context, requestedMUNs, numberOfRequestedMUNS);
			}
			throw mdxe;
		}catch(ProviderException pe) {
			if( pe.getMessageKey()== null){
				throw pe;
			}else{
				IMessageKey mk = pe.getMessageKey();
				// an invalid member name may be caused by missing members
				if (mk.getName().equals(XMAExplicitMemberResponse.ERR_INVALID_MEMBER_NAME)){
					checkIfExceptionDueToMissingMembers(pe, context, requestedMUNs, numberOfRequestedMUNS);
				}
				throw pe;
			}
		}
		
		// A null result from a member metadata child still writes an element holding the
		// restriction's unique name.
		if( result == null && child.getType() == XNodeTypeEnum.XMAMEMBERMETADATA ){
			toMAResponse(parent, ((XMAMemberMetadata)child).getRestrictions());
			return;
		}
		
		ITabularIterator iter = null;
		try{
			iter = result.getTabularIterator();
			
			while (true){
				IRow row = (IRow)iter.next();
				
				if (row == null)
					break;
	
				// A row may have more than one members. Pick the first
				// requested one and report it for the matching requested MUN.
				String requestedMun = null;
				// Rows are matched to requested MUNs by position: the nth row reports the nth MUN;
				// rows beyond the list get no requested MUN.
				if (numberOfMembersFound < numberOfRequestedMUNS){
					requestedMun = requestedMUNs.get(numberOfMembersFound);
				}
	
				for (int i = 0; i < row.getNumColumns(); i++){
					IValue value = row.getColumn(i);
	
					if( value instanceof IMember){
						IMember member = (IMember)value;
						if (isRequestedMember(member)) {
							// queryEnter and queryExit are paired in try/finally so the context is
							// left even if building the response fails.
							ROLAPContext.queryEnter((ExecutionEnvironment)context.getEnvironment());
							try {
								if (addMemberAsParent) {
									parent = toMAResponse(parent, member, requestedMun);
								}
								else {
									toMAResponse(parent, member, requestedMun);
								}
								addMemberAsParent = false;
								// Only the first requested member of a row is reported.
								break;
							}
							finally {
								ROLAPContext.queryExit((ExecutionEnvironment)context.getEnvironment());
							}
						}
					}
				}
	
				// Every row counts as found, even one with no requested member.
				numberOfMembersFound++;
			}
		}finally{
			// Iterator and result set are released even if building the response throws.
			if(iter != null)
				iter.release();
			if(result != null )
				result.release();
		}
		
		// requested MUNs without a returned row are missing members
		int numberOfMissingMembers= numberOfRequestedMUNS-numberOfMembersFound;
		findMissingMembers(context, requestedMUNs, numberOfMissingMembers);
	}

	/* Identifies a missing member among the requested MUNs by executing a
	 * metadata sub-query for each of them, and reports it as a missing member.
	 */
	private void findMissingMembers(XDataContext dataContext,
			ArrayList<String> requestedMUNs, int numberOfMissingMembers) {
		// Zero or negative counts (more rows than MUNs) report nothing.
		if (numberOfMissingMembers <= 0)
			return;
		
		ExecutionEnvironment execEnv = (ExecutionEnvironment)dataContext.getEnvironment();
		RequestEnvironment reqEnv = execEnv.getRequestEnvironment();
		
		String missingMUN = null;
		// With several MUNs each one is probed by its own sub-query; the MUN that brings the count
		// to zero is reported. Example: 2 missing among 5 reports the second failing MUN.
		if (requestedMUNs.size() > 1)
		{
			PlanningEnvironment mainPlanEnvironment = 
				(PlanningEnvironment)getPlanningEnvironment();
			for (String startAtRef : requestedMUNs) {
				PlanningEnvironment planEnvironment =
					V5SubQueryBuilder.createPlanningEnvironment(
							execEnv, mainPlanEnvironment);
				IXQEQueryNode maRequest = MASubQueryBuilder.createMetadataRequest(
						planEnvironment, startAtRef);
				try {
					MASubQueryBuilder.executeMetadataSubQuery(dataContext, planEnvironment, maRequest);	
				} catch (com.norbevia.xqe.query.missingMember.MissingMemberException mme){
					numberOfMissingMembers--;
					if (numberOfMissingMembers == 0) {
						missingMUN = startAtRef; 
						break;
					}
				} 
			}
		}
		else {// only one requestedRef
			// the only requested MUN is the missing one
			missingMUN = requestedMUNs.get(0);
		}
		// If fewer probes fail than expected, nothing is reported and execution continues.
		if (missingMUN != null)
			missingMember(reqEnv, missingMUN);	
	}

	private boolean isRequestedMember(IMember member) {
		// is the member a regular member
		if (!member.isContextMember()) {
			return true;
		}
		
		// is the member a true context member
		else {
			ContextMember context = (ContextMember)member;
			if (context.getRowset() != null && !context.isFillerMember()) {
				return true;
			}
		}
		return false;
	}
		
	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		
		trace.attribute("keyDate", getPropertyValue("keyDate"));
		trace.attribute("requestedMuns", getPropertyValue("requestedMuns"));

	}
	
	private void missingMember(RequestEnvironment reqEnvironment,
			String missingMUN) {
		Map<String, MissingMember> missingMembers= reqEnvironment.getRequestMissingMembers();
		MissingMember maMM= new MissingMember();
		final String queryName= "maQuery";
		final String dataItemName= "start_atRef";
		maMM.setQueryName(queryName);
		maMM.setRefDataItem(dataItemName);		
		// The entry is keyed by MUN, so a repeated MUN replaces the earlier entry.
		missingMembers.put(missingMUN, maMM);			

		// This always throws, so callers never continue after reporting.
		throw new MissingMemberException(reqEnvironment, missingMUN);
		
	}

	
	/* Check if the exception is due to missing members by looking for the
	 * missing requested members. If there are requested MUNs, a
	 * MissingMemberException is thrown for the first registered missing member;
	 * otherwise the original exception is rethrown.
	 */
	private void checkIfExceptionDueToMissingMembers(
			XQERuntimeException xre, XDataContext context,
			ArrayList<String> requestedMUNs, int numberOfRequestedMUNS){
		if(numberOfRequestedMUNS > 0){
			ExecutionEnvironment exeEnvironment = (ExecutionEnvironment)context.getEnvironment();
			RequestEnvironment reqEnv= exeEnvironment.getRequestEnvironment();
			
			// All requested MUNs are treated as possibly missing here; findMissingMembers throws
			// when it identifies one.
			findMissingMembers(context, requestedMUNs, numberOfRequestedMUNS);
			
			String munToThrow= null;
			// The first key in the request's missing member map is used, which may be null if the
			// map is empty.
			Iterator<String> it= reqEnv.getRequestMissingMembers().keySet().iterator();
			if(it.hasNext())
			{
				munToThrow= it.next();
			}
			
			throw new MissingMemberException(reqEnv, munToThrow);
		}// no requested MUNs: re-throw the caught exception
		throw xre;
	}

}
