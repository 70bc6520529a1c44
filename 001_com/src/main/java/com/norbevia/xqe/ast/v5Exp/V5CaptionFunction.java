/*
 * Represents a caption() call in the expression tree. The constructor fixes its native name,
 * capture reads its XML element into child nodes, and writeFormattedText prints it back as that
 * name wrapped around its first child. Its data type is always the default member caption type, it
 * always reports itself as an OLAP construct, and its hierarchy and level information come from
 * its first child. Its metadata comes from the first bound model identifier found below it, or
 * else from the first child after unrelated nodes are skipped.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MemberCaptionType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class V5CaptionFunction extends AbstractV5ValueExpression {
	
	public static final String NODE_TYPE_NAME = "V5CaptionFunction";
	private static final String CAPTION = "caption";

	public V5CaptionFunction() {
		this.setNativeName(CAPTION);
	}

	@Override
	public boolean isOfCategory(int cat) {
		if (cat == V5ExpNodeTypeEnum.V5_EXP_CAPTION_FCN)
			return true;
		return super.isOfCategory(cat);
	}

	@Override
	public int getType() {
		return V5ExpNodeTypeEnum.V5_EXP_CAPTION_FCN;
	}

	@Override
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}
	
	@Override
	public IDataType getDataType() {
		return MemberCaptionType.DEFAULTMEMBERCAPTIONTYPE;
	}
	
	@Override
	public MDXHierInfo getHierarchyInfo(){
		return getFirstChildHierarchyInfo();
	}

	@Override
	public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs) {
		return getChildByIndexHierarchyLevelInfo(0,forHierarchy,fncs);
	}

	@Override
	public IMetadata getMetadata() {
		IMetadata metadata = null;
		// The search for a bound model identifier runs first; only when none exists below this
		// node is the first child consulted.
		IXQEQueryNode v5BoundIdentifier = getFirstDescendantOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
		if (null != v5BoundIdentifier) {
			metadata = ((V5BoundModelIdentifier)v5BoundIdentifier).getMetadata();
		} else {			
			IXQEQueryNode boundDataitemRef = this.getChild(0);			
			// Only a simple node is unwrapped; any other first child, or no child at all, leaves
			// the metadata null.
			if(null != boundDataitemRef && boundDataitemRef.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE)) {
				boundDataitemRef = V5SimpleNode.skipUnrelatedNodes(boundDataitemRef);
				metadata = ((V5SimpleNode)boundDataitemRef).getMetadata();
			}
		}
		
		return metadata;
	}

	@Override
	public boolean isOLAPConstruct() {
		return true;
	}
	
    @Override
    public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException, V5InvalidElementException 
    {
        boolean readV5SpecFormat = env.isReadV5SpecFormat();
        XQENodeFactory factory = env.getNodeFactory();

        // copy Attributes
        int    size;
        size = inputNode.attributeCount();
        for (int i=0;i<size;i++)
        {
        	Attribute att = inputNode.attribute(i);
            String    attname = att.getName();
            // In V5 spec format any attribute is rejected, and the error names the first one
            // found; otherwise attributes are read and ignored.
            if ( readV5SpecFormat ) {
                throw new V5InvalidAttributeException(  
                		XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
            }            
        }
        
        // copy children
        List<Element> children = inputNode.elements();
        size = children.size();
        for (int i=0;i<size;i++)
        {
            Element child     = children.get(i);
            String   childname = child.getName();
            // Only V5MultiPartIdentifier children are accepted. Each one is created through the
            // node factory, added to this node before its own capture runs, and skipped if the
            // factory returns null.
            if (!childname.equals("V5MultiPartIdentifier")) {
                throw new V5InvalidElementException(
                        XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
            }
            V5QueryNode node = factory.createV5ExpNode(childname);
            if ( node != null) {
                this.addChild(node);
                node.capture(env, child);
            }
        }
    }
    
    @Override
    public void writeFormattedText(StringBuilder buffer)
    {
    	String innerSeparator = " ";
    	
        IXQEQueryNode[] children = getChildren();
        buffer.append(getNativeName());
        buffer.append("(");
        buffer.append(innerSeparator);
        // Only the first child is printed, and the method expects at least one. For example, a
        // child that prints X gives "caption( X )".
        children[0].writeFormattedText(buffer);
        buffer.append(innerSeparator);    
        buffer.append(")");
    }

}
