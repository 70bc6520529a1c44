/*
 * Runtime exception for requests that reference missing members, carrying the request
 * environment's missing-member map captured at construction. getFaultEnvelope builds a fault
 * envelope from a fixed fault code and the exception's fault string, then adds an XML listing of
 * those members to the fault detail. getResult serializes that envelope to text.
 */
package com.norbevia.xqe.query.missingMember;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.io.IOException;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MissingMemberException extends XQERuntimeException {
	private static final long serialVersionUID = 1L;
	/**
	 * Keyed by member unique name, and each value supplies that member's query name and data item;
	 * this is the map returned by the request environment.
	 */
	private final Map<String,MissingMember> missingMembers;

	public MissingMemberException(RequestEnvironment reqEnv, String msgArg) {
		super(XQEMessageKeys.PLN_MissingMembers,msgArg);
	    this.missingMembers = reqEnv.getRequestMissingMembers();
	}
	
	public MissingMemberException(RequestEnvironment reqEnv, XQERuntimeException cause, String msgArg) {
		super(XQEMessageKeys.PLN_MissingMembers, cause, msgArg);
		this.missingMembers = reqEnv.getRequestMissingMembers();
	}
	
	public Element getMissingMembersResponse(){
		return generateMissingMembersResponse(missingMembers);		
	}
	
	public String getFaultCode(){
		return "QF-5000101";
	}
	
	public BIBusEnvelope getFaultEnvelope(){
		BIBusEnvelope env = new BIBusEnvelope();
	    env.createFaultElement(getFaultCode(), getFaultString());
	    Element mm = getMissingMembersResponse();
	    Element detail = env.getFaultDetail();
	    detail.add(mm);
	    return env;
	}
	
	@Override
	public Fault getFault() {
		 return this.getFaultFromEnvelope();		
	}
	
	private Element generateMissingMembersResponse(Map<String,MissingMember> missingMunMap) {
		Element response= DocumentHelper.createElement("response");
		Element missingMemberTree = null,missingMemberNode = null;
		// An empty map yields a bare response element with no missingMembers child; one entry
		// keyed "m1" yields response/missingMembers/missingMember with memberUniqueName="m1", plus
		// queryRef and refDataItem taken from its MissingMember.
		if (missingMunMap.size()>0) {
			missingMemberTree =response.addElement("missingMembers");
			Set<Entry<String,MissingMember>> memSet= missingMunMap.entrySet();
			for (Entry<String,MissingMember> memEntry: memSet) {
				missingMemberNode = missingMemberTree.addElement("missingMember");
				missingMemberNode.addAttribute("memberUniqueName", memEntry.getKey());
				MissingMember tNodeMM = memEntry.getValue();
				missingMemberNode.addAttribute("queryRef", tNodeMM.getQueryName());
				missingMemberNode.addAttribute("refDataItem", tNodeMM.getRefDataItem());
			}
		}
		return response;
	}

	public String getResult() {
		BIBusEnvelope resultNode = getFaultEnvelope();
		String sResult = new String();
		try {
			sResult = resultNode.getAsString();
		} catch(IOException e) {
			sResult = "";
		}
		return sResult;
	}
}
