/*
 * Callback contract for binding two kinds of parsed name nodes.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

public interface INameBinding {
	public void bindMultiPartIdentifier(ASTMultiPartIdentifier mpi);
	public void bindMemberUniqueName(ASTMemberUniqueName mupn);
}
