/*
 * Reads a calculated member's parent name, expression and solve order from its child objects.
 * captureContents walks these and collects captions before the DOM node is cleared.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

/**
 * The Calculated Member meta object.
 */
public class ROLAPMetaCalculatedMember extends ROLAPMetaObject {
	@SuppressWarnings("unused")
	public String getParentUniqueName() {
		ROLAPMetaParent par = (ROLAPMetaParent) this.getFirstChildByType(ROLAPMetaParent.class);
		// Without a parent child the result is null, and the solve order likewise falls back to
		// -1.
		if (par != null) {
			return par.getName();
		}
		return null;
	}

	public String getV5Expression() {
		ROLAPMetaV5Expression par = (ROLAPMetaV5Expression) this
				.getFirstChildByType(ROLAPMetaV5Expression.class);
		return par.getV5Expression();
	}
	
	public int getSolveOrder() {
		ROLAPMetaSolveOrder par = (ROLAPMetaSolveOrder) this
				.getFirstChildByType(ROLAPMetaSolveOrder.class);
		if (par == null) return -1;
		return par.getSolveOrder();
	}
	
	@Override
	public void captureContents() {
		super.captureContents();
		getParentUniqueName();
		getV5Expression();
		getSolveOrder();
		collectCaptions();
		// TODO must clear calculated member captions
		clearDOMNode();
	}
}
