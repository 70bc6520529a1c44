/*
 * Creates macro evaluation nodes from the integer type codes in MXNodeTypeEnum, either by code or
 * by registered name. componentCreateNode only instantiates the class. createNodeByName looks the
 * name up, instantiates, then gives the node a fresh id from the inherited id generator, the
 * factory's planning environment and its saved type.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;

public class MXNodeFactory extends XQENodeFactory
{
    /**
     * Codes without a case, such as MXEXPRESSION, MXSTART or MXFUNCTIONARGUMENTS, fall through the
     * switch and return null, as does any code outside the enum.
     */
    @Override
    public IXQEQueryNode componentCreateNode(int type)
    {
        // note this must always just create the node class, hierarchy above will
        // require setting the id and environment
        IXQEQueryNode xNode = null;
        switch(type)
        {
            case MXNodeTypeEnum.MXARRAY:
                xNode = new MXArray();
                break;
            
            case MXNodeTypeEnum.MXARRAYLITERAL:
                xNode = new MXArrayLiteral();
                break;
                
            case MXNodeTypeEnum.MXASSIGNMENT:
                xNode = new MXAssignment();
                break;
                
            case MXNodeTypeEnum.MXBLOCK:
                xNode = new MXBlock();
                break;
                
            case MXNodeTypeEnum.MXBRACKETEDNAME:
                xNode = new MXBracketedName();
                break;
                
            case MXNodeTypeEnum.MXCODEBLOCK:
                xNode = new MXCodeBlock();
                break;
                
            case MXNodeTypeEnum.MXCOPYASISPIECES:
                xNode = new MXCopyAsIsPieces();
                break;
                
            case MXNodeTypeEnum.MXDECLARATION: 
                xNode = new MXDeclaration();
                break;
                
            case MXNodeTypeEnum.MXFUNCTION:
                xNode = new MXFunction();
                break;
                
            case MXNodeTypeEnum.MXMACROLITERAL:
                xNode = new MXMacroLiteral();
                break;
                
            case MXNodeTypeEnum.MXOBJECT:
                xNode = new MXObject();
                break;
                
            case MXNodeTypeEnum.MXOBJECTLITERAL:
                xNode = new MXObjectLiteral();
                break;
                
            case MXNodeTypeEnum.MXPARAMETER:
                xNode = new MXParameter();
                break;
                
            case MXNodeTypeEnum.MXPARAMETERARRAY:
                xNode = new MXParameterArray();
                break;
                
            case MXNodeTypeEnum.MXVARIABLEARRAYENTRY:
                xNode = new MXVariableArrayEntry();
                break;
                
            case MXNodeTypeEnum.MXPARAMETERMAPENTRY:
                xNode = new MXParameterMapEntry();
                break;
                
            case MXNodeTypeEnum.MXPARAMETERMAPENTRYARRAY:
                xNode = new MXParameterMapEntryArray();
                break;
                
            case MXNodeTypeEnum.MXPARAMETERMAPREF:
                xNode = new MXParameterMapRef();
                break;
                
            case MXNodeTypeEnum.MXCONCAT:
                xNode = new MXConcat();
                break;
            case MXNodeTypeEnum.MXSIMPLECASE:
                xNode = new MXSimpleCase();
                break;
            case MXNodeTypeEnum.MXSIMPLEWHEN:
                xNode = new MXSimpleWhen();
                break;
            case MXNodeTypeEnum.MXVARIABLE:
                xNode = new MXVariable();
                break;
        }
        return xNode;
    }

    /**
     * Every MXNodeTypeEnum constant lies between this low bound and the high bound below.
     */
    @Override
    public int getLowNodeID()
    {
    	return 1001010;
    }

    @Override
    public int getHighNodeID()
    {
    	return 1101010;
    }

    @Override
    public IXQEQueryNode createNodeByName(String name)
    {
        IXQEQueryNode xNode = null;
    	Integer type = MXNodeTypeEnum.getTypeByName(name);
    	// An unregistered name gives null without touching the id generator, so ids are drawn only
    	// for nodes actually built.
    	if (type != null)
    	{
    		xNode = componentCreateNode( type );
	        // Every registered name has a case in componentCreateNode, so this check only matters
	        // if a name is mapped to a code without one.
	        if(xNode != null)
	        {
	            xNode.setNodeId(mIdGenerator.getNextID());
	            xNode.setPlanningEnvironment(environment);
	            // Stores the type as reported by the new node's own getType, not the code the name
	            // was looked up to.
	            xNode.saveNodeType(xNode.getType());
	        }
    	}
        return xNode;
    }

}
