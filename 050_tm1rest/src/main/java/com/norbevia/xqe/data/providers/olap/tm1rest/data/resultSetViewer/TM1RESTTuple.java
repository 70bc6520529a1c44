/*
 * Builds a tuple from one JSON entry: its Ordinal number and, in array order, a TM1RESTMember for
 * each entry of its Members array, all read once in the constructor. toString then renders that
 * data as indented, nested text.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.data.resultSetViewer;

import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonArray;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;

public class TM1RESTTuple {

	
	private static final String TUPLE = "Tuple";
	long ordinal;
	
	private TM1RESTMember[] memberList = null;
	
	public TM1RESTTuple(IJsonObject tuple) {
		// The Long from getLongValue is unboxed, so a missing Ordinal key throws
		// NullPointerException.
		ordinal= tuple.getLongValue("Ordinal");
		
		IJsonArray memberArray = tuple.getArray("Members");
		memberList = new TM1RESTMember[memberArray.size()];
		int i=0;
		for (Object jsonMember : memberArray) {

			// The cast holds because JsonArray wraps each element as a JsonObject.
			TM1RESTMember currMember = new TM1RESTMember(
					(IJsonObject) jsonMember);

			memberList[i++] = currMember;

		}

	}

	public int getNumberOfMembers() {
		return this.memberList.length;
	}
	
	
	public TM1RESTMember[] getMemberList() {
		return memberList;
	}

	
	public String toString(String indent) {
		StringBuilder sb = new StringBuilder();
		if (indent != null && !indent.isEmpty()) {
			sb.append(indent);
		}
		sb.append(TM1RESTTuple.TUPLE);
		sb.append("(").append(" ")
				.append("Ordinal")
				.append("=").append(ordinal);

		sb.append(",").append("\n");
		for (TM1RESTMember currMember : this.getMemberList()) {
			if (indent != null && !indent.isEmpty()) {
				// Members get the indent doubled, so "  " becomes "    "; with a null or empty
				// indent they get two spaces.
				sb.append(currMember.toString(indent+indent));
			} else {
				sb.append(currMember.toString("  "));
			}
			// separator after every member except the last one
			if (currMember != this.getMemberList()[this.getMemberList().length - 1]) {
				sb.append(",").append("\n");
			}
		}
		
		sb.append("\n");
		if (indent != null && !indent.isEmpty()) {
			sb.append(indent);
		}
		sb.append(")");
		return sb.toString();

	}
	
	public String toString() {
		return toString("");
	}
	
}
