package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

/**
 * Information about the default member reference.  This gives a name
 * of a member to be used as a default member.
 *
 */
public class ROLAPMetaDefaultMemberRef extends ROLAPMetaObject {
	
	private String defaultMemberName = null;

	/**
	 * Retrieves the name of the default member.
	 *
	 * @return the name of the default member.
	 */
	public String getDefaultMemberName() { 
		// A null attribute is not remembered, so the lookup repeats on each call until a value is
		// found.
		if (defaultMemberName == null) { 
			defaultMemberName = captureAttribute("name");
		}
		return defaultMemberName;
	}

	/**
	 * Captures the contents for the meta object.  Always clear the DOM node
	 * after capture to save memory.
	 */
	@Override
	public void captureContents() { 
		super.captureContents();
		// Must run before clearDOMNode, which clears the node the attribute is read from.
		getDefaultMemberName();
		clearDOMNode();
	}
}
