package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;

public class MXDeclaration extends MXNode {

	@Override
	IValue executeImpl(XDataContext context) throws MacroException {
		
		MacroContext macroContext = context.getMacroContext();
		IValue outputVal = null;
		MXVariable varNode = (MXVariable) this.getChild(0);
		String varName = varNode.getName();
		
		// throw an error if the variable declaration is a duplicate
		if (macroContext.isDefinedInCurrentBlock(varName)) {
			throwDuplicateVariableInBlock(varName);
		}
		
		int childCount = getNumberChildren();
		
		// Any other child count declares nothing and returns silently.
		switch (childCount) {
		
			case 1:
				// no initializer, so the variable starts out undefined
				MXUndefined undefined = new MXUndefined();
				macroContext.setVariable(varName, undefined);
				break;
				
			case 2:
				MXNode valueNode = (MXNode) this.getChild(1);
				
				// declare the variable first so the assignment finds it in the current block
				undefined = new MXUndefined();
				// The variable must exist before doAssignment runs, because doAssignment rejects
				// names not defined in the current block. No trace is recorded here because the
				// assignment that follows records one.
				macroContext.setVariableNoTrace(varName, undefined);
				
				// If evaluating the initializer throws, the variable stays declared as undefined.
				MXAssignment.doAssignment(context, varNode, valueNode);
				break;
				
		}
		return outputVal;
	}
	
	@Override
	public int getType() {
		return MXNodeTypeEnum.MXDECLARATION;
	}
	
	/**
	* Throws a new scripting exception when a duplicate definition is
	* detected in the same block.
	*/
	// This should probably be in a resource bundle.
	protected void throwDuplicateVariableInBlock(String varName) {
		String msg = "Duplicate declaration of variable '" + varName + "' in same scope.";
		MacroException me = new MacroException(msg);
		StackTraceElement ste = new StackTraceElement(this.getNodeTypeName(), 
			this.getTraceName(), 
	 	    "file", 
	 	    this.getBeginLine());	
		me.addMacroStackTraceElement(ste);
		throw me;
	}
}
