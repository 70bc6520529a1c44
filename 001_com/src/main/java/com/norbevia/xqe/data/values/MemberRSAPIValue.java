package com.norbevia.xqe.data.values;

import com.norbevia.xqe.data.types.StringType;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.MemberProxy;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.ibm.icu.text.Collator;

import java.util.ArrayList;

/**
 * The "cell" value when the server backend is RS. This is an IValue
 * implementation that mimics a <code>MemberPropertyStringValue</code> except
 * that it "wraps" an IMember.
 */

public class MemberRSAPIValue extends StringValue implements
		IMemberPropertyValue {

	static final private long serialVersionUID = 3383554211870766854L;
	IMember member;

	public MemberRSAPIValue(Collator theCollator) {
		super(StringType.DEFAULTSTRINGTYPE, theCollator);
	}

	@Override
	public IMember getMember() {
		return member;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public boolean equals(Object pObject) {
		return super.equals(pObject);
	}

	@Override
	public int compareTo(Object pObject) {
		return super.compareTo(pObject);
	}

	@Override
	public Object copy() {
		// The copy comes from the factory rather than a constructor, and copyFrom then gives it
		// its own copy of the member.
		IValue v = DataValueFactory.createMemberRSAPIValue();
		v.copyFrom(this);

		return v;
	}

	@Override
	public void copyFrom(IValue value) {
		// A null source clears both the string and the member. A source that is neither an IMember
		// nor an IMemberPropertyValue leaves this value unchanged.
		if (value == null) {
			this.setNull();
			this.member = null;
		} else if (value instanceof IMember) {
			IMember src = (IMember) value;
			this.member = (IMember) src.copy();
			// The string holds getV5UniqueName here, as set(IMember) does, so a copy matches in
			// text a value built by set.
			super.set(member.getV5UniqueName());
		} else if (value instanceof IMemberPropertyValue) {
			IMember src = ((IMemberPropertyValue) value).getMember();
			this.member = src == null ? null : (IMember) src.copy();
			if (member == null) {
				this.setNull();
			} else {
				super.set(member.getV5UniqueName());
			}
		}
	}
	
	@Override
	public void set(Object obj) {
		// Any argument that is not an IMember fails this cast with ClassCastException.
		this.set((IMember)obj);
	}

	protected void set(IMember obj) {
		this.member = obj;
		super.set(member.getV5UniqueName());
	}

	public Value getBusinessKeyValue() {
		Value bk = member.getBusinessKeyValue();
		String businessKey = null;

		// First look if member provides a business key.
		if (bk == null) {
			// Create a String value that will hold the business key.
			// For a non-OLAP backend the unique name is put into the
			// business key to keep names consistent.
			bk = DataValueFactory.createStringValue();
			businessKey = this.member.getUniqueName();
		} else {
			// Try to find specific MemberProxy type
			IMember m = member;
			// This unwraps ContextMember layers to reach the underlying member, which decides
			// whether a flat key will do.
			while (m != null && m instanceof ContextMember) {
				m = ((ContextMember) m).getMember();
			}

			if (m == null || m instanceof MemberProxy) {
				// Simple case.
				businessKey = bk.toString();
			} else {
				// Build unique name according to member chain
				ArrayList<String> parts = new ArrayList<String>();
				// Keys are prepended while walking up the parents, so the root comes first.
				// Ancestors with no business key are skipped; for a child X under Y the parts are
				// [Y, X].
				for (IMember current = member; current != null; current = current
						.getParent()) {
					Value businessKeyValue = current.getBusinessKeyValue();
					if (businessKeyValue != null) {
						parts.add(0, businessKeyValue.toString());
					}
				}

				String[] nameParts = new String[parts.size()];
				parts.toArray(nameParts);

				bk = DataValueFactory.createStringValue();
				businessKey = UniqueNameGenerator.createUniqueName(nameParts);
			}
		}

		if (bk != null) {
			// Brackets are escaped in every branch, including the unique-name fallback.
			bk.set(UniqueNameParser.escapeSquareBrackets(businessKey));
		}

		return bk;
	}
}
