package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;

public class MXAssignment extends MXNode {

	@SuppressWarnings("unused")
	@Override
	IValue executeImpl(XDataContext context) throws MacroException {
		
		MacroContext macroContext = context.getMacroContext();
		IValue outputVal = null;
		MXVariable variable = (MXVariable) getChild(0);
		
		// make sure the variable is declared
		String varName = variable.getName();
		// The check is repeated inside doAssignment, so an undefined variable is reported before
		// the right-hand side is evaluated either way.
		if (! macroContext.isDefinedInCurrentBlock(varName) ) {
			throwUndefinedVariable(variable, varName);
		}
		
		MXNode valueNode = (MXNode) getChild(1);
		
		// evaluate
		doAssignment(context, variable, valueNode);

		// Always null: an assignment yields no value of its own.
		return outputVal;
	}
	
	@Override
	public int getType() {
		return MXNodeTypeEnum.MXASSIGNMENT;
	}
	
	// This should probably be in a resource bundle.
	static protected void throwUndefinedVariable(MXNode mxn, String varName) {
		String msg = "Undefined variable '" + varName + "'.";
		MacroException me = new MacroException(msg);
		StackTraceElement ste = new StackTraceElement(mxn.getNodeTypeName(),
												      mxn.getTraceName(),
												      "file",
												      mxn.getBeginLine() );
		me.addMacroStackTraceElement(ste);
		throw me;		
	}
	
	// This should probably be in a resource bundle.
	static protected void throwIllegalAssignment(String varName, String expType, String actType) {
		String msg = "Illegal assignment of "
							+ actType + " to " + expType + " variable '" + varName + "'.";
		throw new MacroException(msg);
	}
	
	/**
	* Check that the lvalue is declared and assign the value of the
	* expression to it.
	*/
	static public void doAssignment(XDataContext context, IXQEQueryNode lvalue, MXNode expr) 
													throws MacroException {
		MacroContext macroContext = context.getMacroContext();
		MXVariable lvalueVar = (MXVariable) lvalue;
		String name = lvalueVar.getName();
		
		// check if variable is defined
		if (! macroContext.isDefinedInCurrentBlock(name) ) {
			throwUndefinedVariable(lvalueVar, name);
		}

		// evaluate rvalue and assign it.
		IValue rValue = expr.execute(context);
		// The value is stored only after evaluation succeeds, so a failing expression leaves the
		// variable unchanged.
		macroContext.setVariable(name, rValue);
	}
	
}
