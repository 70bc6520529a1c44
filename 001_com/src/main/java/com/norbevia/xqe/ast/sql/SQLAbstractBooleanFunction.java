package com.norbevia.xqe.ast.sql;

public abstract class SQLAbstractBooleanFunction extends SQLAbstractFunction {
	@Override
	public boolean isProjectable() {
		// Projectable only when none of these ancestor types occurs below anchor 301004; each
		// lookup stops at that anchor.
		return this.getAncestorOfTypeWithAnchor(301048, 301004) == null
				&& this.getAncestorOfTypeWithAnchor(301053, 301004) == null
				&& this.getAncestorOfTypeWithAnchor(301009, 301004) == null
				&& this.getAncestorOfTypeWithAnchor(301011, 301004) == null
				&& this.getAncestorOfTypeWithAnchor(301049, 301004) == null;
	}

	@Override
	public boolean isBooleanExpression() {
		return true;
	}
}
