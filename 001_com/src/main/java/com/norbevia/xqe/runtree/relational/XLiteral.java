/*
 * Represents a constant value in an expression tree. capture builds the value from a plan
 * element's data type and text, executeImpl hands it out on every evaluation, and the persist and
 * restore overrides save and reload it as a value element.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.ObjectType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.ObjectValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.Cursor;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.IQueryReuseManager;

import java.util.List;

import org.dom4j.Element;

public class XLiteral extends XExpression

{
    private static final long   serialVersionUID     = 1L;

    private static final String ATTRIBUTE_DATATYPE   = "dataType";   
    private static final String ATTRIBUTE_VALUE   = "value";   

    private Value                 value;

    protected IValue executeImpl(XDataContext context)
    {
        // Non-text values, and text values that already have a collator, come back as the stored
        // instance itself, so every caller shares that one object.
        Value returnValue = value;

        // Text literals without a collator get a copy that uses the context's local collator.
        if ( value instanceof TextValue )
        {
            if (( ( TextValue ) value ).getCollator() == null) {
                returnValue = (Value) value.getDataType().createValue( context.getLocalCollator());
                // The copy takes the stored value's string, so it differs only in its collator and
                // the stored value stays unchanged.
                returnValue.set(value.getString());
            }
        }
        return returnValue;
    }

    public Value getValue()
    {
        return value;
    }

    public void setValue(Value theValue)
    {
        value = theValue;
    }

    public int getType()
    {
        return XNodeTypeEnum.XLITERAL;
    }

    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute(ATTRIBUTE_DATATYPE, value.getDataType().toString());
        // A null value is dumped with its data type only.
        if (value.isNull() == false)
        {
            trace.attribute(ATTRIBUTE_VALUE, value.toString());
        }
    }

    public void capture(PlanningEnvironment env, Element inputNode)
    {

        // The dataType attribute selects the type; the value comes from the value attribute, else
        // from the text of the first child element, else it is set to null, e.g. no value
        // attribute and no children give a typed null.
        dataType = DataTypeFactory.getType( inputNode.attributeValue(ATTRIBUTE_DATATYPE) );
        value = (Value) dataType.createValue();

        String aValue = inputNode.attributeValue(ATTRIBUTE_VALUE);
        if (aValue != null)
        {
            value.set(aValue);
        }
        else
        {

            List<Element> children = inputNode.elements();
            if (children.size() > 0)
            {
                Element child = children.get(0);
                value.set(child.getStringValue());
            }
            else
            {
                value.setNull();
            }
        }
    }

    @Override
    protected void persistElementProperties( XQEPersistContext ctx ) {
        super.persistElementProperties(ctx);
        // No value element is written when value is null.
        if (value != null) {
            // Cursor info passed to a table function cannot be serialized.
            if (  (this.getDataType() == ObjectType.OBJECTTYPE) && (this.getParent().getType() == XNodeTypeEnum.XTABLEFUNCTION) && (((XTableFunction) getParent()).getFunction() instanceof Cursor)   ) {
                ObjectValue ovalue = (ObjectValue) this.getValue();
                IQueryReuseManager.CursorInfo info = (IQueryReuseManager.CursorInfo) ovalue.getObject();
                
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Please, implement serialization of a cursor info ( query items and execution plan)");
            }
            
            ctx.elementProperty(XLiteral.ATTRIBUTE_VALUE, value);
        }
    }

    @Override
    protected void restoreElementProperty( XQERestoreContext ctx, Element node, Element inputNode ) {
        String pname = node.attributeValue("pname");
        // Other property names belong to the superclass; the stored value is cast straight to
        // Value.
        if (pname.equals(XLiteral.ATTRIBUTE_VALUE)) {
            Object val = ctx.elementValue( node );
            value = (Value) val;
        } else {
            super.restoreElementProperty(ctx, node, inputNode);
        }
    }
}
