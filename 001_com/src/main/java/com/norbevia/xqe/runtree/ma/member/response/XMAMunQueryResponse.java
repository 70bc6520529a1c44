/*
 * Executes the child node, walks the members on its first axis and writes each one into the
 * response XML through the inherited toMAResponse. Each conversion runs between
 * ROLAPContext.queryEnter and queryExit on the execution environment, and the iterator and result
 * set are released when the work finishes, even if it fails.
 */
package com.norbevia.xqe.runtree.ma.member.response;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class XMAMunQueryResponse extends XMAGenerateMemberResponse
{
    private static final long serialVersionUID = 1L;

    @Override
    public int getType()
    {
        return XNodeTypeEnum.XMAMUNQUERYRESPONSE;
    }

    @Override
    protected void constructResultDom(XDataContext context, IXQEQueryNode child, Element memberElem)
    {
        // With no parent element given, a new document's "ResponseRoot" element becomes the
        // parent.
        if (null == memberElem) {
            Document doc = DocumentHelper.createDocument();
            memberElem = doc.addElement("ResponseRoot");
        }
        
        // The child must be an XNode whose result is an IHybridResultSet, or these casts throw
        // ClassCastException.
        IHybridResultSet result = (IHybridResultSet) ((XNode) child).execute(context);
        XIterator membersIterator = null;
        try {

            membersIterator = result.getAxisIterator(0);
                
            // The loop ends only when next returns null.
            while (true) {
                ITuple aTuple = (ITuple) membersIterator.next();

                if (aTuple == null)
                    break;

                // Only the tuple's first member is converted.
                IMember member = aTuple.getMember(0);
                
                ROLAPContext.queryEnter((ExecutionEnvironment)context.getEnvironment());
                // The finally pairs every queryEnter with a queryExit, even when toMAResponse
                // throws.
                try {
                    toMAResponse(memberElem, member);
                }finally {
                    ROLAPContext.queryExit((ExecutionEnvironment)context.getEnvironment());
                }
            }
        } finally {
            // The iterator is still null if getAxisIterator threw, but the result set is released
            // either way.
            if (membersIterator != null) {
                membersIterator.release();
            }
            result.release();
        }
        
    }
}
