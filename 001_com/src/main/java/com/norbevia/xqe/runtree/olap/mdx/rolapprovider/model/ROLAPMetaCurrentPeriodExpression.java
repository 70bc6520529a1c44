/*
 * Holds the text of a current-period expression element, read from the DOM node during
 * captureContents; before that call the expression is null.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

public class ROLAPMetaCurrentPeriodExpression extends ROLAPMetaObject
{

    private String currentPeriodExpression = null;

    public ROLAPMetaCurrentPeriodExpression()
    {
        super();
    }

    @Override
    public String getName()
    {
        // A fixed name, independent of the element's content.
        return ROLAPMetaCurrentPeriodExpression.class.getSimpleName();
    }

    public String getCurrentPeriodExpression()
    {
        return currentPeriodExpression;
    }

    @Override
    public void captureContents()
    {
        super.captureContents();
        currentPeriodExpression = getNode().getText();
    }
}
