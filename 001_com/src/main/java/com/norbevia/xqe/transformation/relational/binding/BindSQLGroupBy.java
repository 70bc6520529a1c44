package com.norbevia.xqe.transformation.relational.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLGroupBy;
import com.norbevia.xqe.ast.sql.SQLGroupByList;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Transformation to bind nodes of type SQLGroupBy.
 * <p>This transformation binds the node like a projection and then
 * removes duplicate expressions from the grouping list.</p>
 */
public class BindSQLGroupBy extends BindSQLProject
{
    /**
     * Default constructor
     */
    public BindSQLGroupBy()
    {
        // The transformation runs in pass 3 unless a pass number is given.
        this(3);
    }
    
    /**
     * Constructor.
     * 
     * @param passNumber The pass this transformation applies to.
     */
    public BindSQLGroupBy(int passNumber)
    {
        mName         = "Bind SQLGroupBy query block.";
        mMode         = QTEAbstractTransformation.Mode.BOTTOM_UP;
        mPassNumbers  = new int[]{passNumber};
        mTypes        = new int[]{SQLNodeTypeEnum.SQLGROUPBY};
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see com.norbevia.xqe.transformation.relational.RQETransformation#apply(IXQEQueryNode, IPlanningEnvironment)
     */
    public void apply(
            IXQEQueryNode        node,
            IPlanningEnvironment environment)
    {
        // Binds the columns like a projection first, so the grouping expressions are resolved
        // before they are compared.
        super.apply(node, environment);
        SQLGroupByList groupByList = ((SQLGroupBy)node).getGroupByList();
        if (groupByList == null)
        {
            // no GROUP BY list
            return;
        }

        // remove duplicates of other grouping expressions
        IXQEQueryNode children[] = groupByList.getChildren();
        for (int i = 0; i < children.length; i++)
        {
            for (int j = i + 1; j < children.length; j++)
            {
                if (children[j].isSameExpression(children[i], false))
                {
                    // identical expressions, remove the duplicate
                    children[j].detach();
                }
            }            
        }    
       
    }
}
