/*
 * Implements the Properties function, which reads a named property from each member in the
 * subject. execute casts the subject to a block of members, pairs each member with the property
 * name from parameter 0, and stores the looked-up value in a new result block. getMemberProperty
 * returns null for null members, for members where applying security yields null, and for unset
 * properties. It returns TextValue.ERROR_VALUE when the name is not a property of the member's
 * level. Otherwise it wraps common Java types in typed Values with a default format id.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.string;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MemberOperations;
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Properties Returns the value of the named property of this member. The property can be any of the standard properties of a member, or a member property defined in the OLAP cube.
 * 
 */
public class Properties implements Function {
    /**
     * Properties function name
     */
    private static final String PROPERTIES_FUNCTION_NAME = "Properties";

    // ---------------------------------------------------
    // Function
    // ---------------------------------------------------

    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getSubjectType()
     */
    @Override
    public Class<?> getSubjectType() {
        return String.class;
    }

    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getArguments()
     */
    @Override
    public Class<?>[][] getArguments() {
        Class<?>[][] args = new Class[][] { { String.class } };
        return args;
    }

    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getMaxNumberOfArguments()
     */
    @Override
    public int getMaxNumberOfArguments() {
        return Integer.MAX_VALUE;
    }

    @Override
    public Class<?> getReturnType() {
        return String.class;
    }

    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
     */
    @Override
    public String getName() {
        return PROPERTIES_FUNCTION_NAME;
    }

    // --------------------------------------------------------------------------
    // Function
    // --------------------------------------------------------------------------

    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#execute(Object, ParameterFetcher)
     */
    @Override
    public Object execute(Object subject, ParameterFetcher parameterFetcher) throws InterpreterException {

        InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();

        Block subjectBlock = (Block) subject;
        // The subject is cast to members first so that the loop can treat slot 0 as an IMember;
        // the function name is passed along for error reporting.
        subjectBlock = Caster.cast(subjectBlock, IMember.class, interpreterContext, getName());

        Block propertyNameParamB = (Block) parameterFetcher.getParameter(0);

        // Creating the result
        Block[] childBlocks = new Block[] { subjectBlock, propertyNameParamB };
        // The result block is built over the member block and the property-name block, the same
        // pair the iterator walks.
        Block retBlock = new Block(interpreterContext, childBlocks);

        BlockIterator blockIter = new BlockIterator(childBlocks);

        while (blockIter.hasNext()) {
            Object[] blockObj = (Object[]) blockIter.next();

            IMember m = (IMember) blockObj[0];
            String propertyName;
            // The property name may arrive either as a Value or as a raw String; any other type
            // would fail the String cast.
            if (blockObj[1] instanceof Value) {
                propertyName = ((Value) blockObj[1]).getString();
            } else {
                propertyName = (String) blockObj[1];
            }

        
            // One lookup is made per member and name pair, and a null lookup result is still added
            // for that pair.
            Object value = getMemberProperty(m, propertyName, interpreterContext);

            retBlock.add(blockIter, value);
        }// end while
        return retBlock;
    }// end execute

    /**
     *  Returns Value object containing the property value.
     * 
     * @param member the member to read the property from
     * @param propName the property name
     * @return value
     */
    private Object getMemberProperty(final IMember member,
                                     final String propName,
                                     final InterpreterContext interpreterContext) {

        // A NullMember has no properties to read, so the lookup ends with null.
        if ((member instanceof NullMember)) {
            return null;
        }
        // Security is applied before reading; a null from it ends the lookup with no value.
        IMember updatedMember = MemberOperations.applySecurityToMember(member, interpreterContext);
        if (updatedMember == null) {
            return null;
        }

        Object value = member.getProperty(propName);
        if (value == null) {
            // see if it is a real property or we just have a null value
            Level memberLevel = (Level) member.getLevel();
            // Members on the All level report null for any property name, without checking whether
            // that name is valid.
            if (memberLevel.isAllLevel()) {
                return null;
            }
            // A name the level does not recognise yields an error value, while a known property
            // with no value for this member yields null.
            if (!memberLevel.isValidPropertyName(propName)) {
                return TextValue.ERROR_VALUE;
            }
            return null; // null value
        }

        // get Value from member property
        if (value instanceof String) {
            Value v = DataValueFactory.createStringValue();
            v.set((String) value);
            return v;
        } else if (value instanceof Double) {
            Value v = DataValueFactory.createDoubleValue();
            v.set((Double) value);
            v.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
            return v;
        } else if (value instanceof Integer) {
            Value v = DataValueFactory.createIntegerValue();
            v.set((Integer) value);
            v.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
            return v;
        } else if (value instanceof BigDecimal) {
            Value v = DataValueFactory.createDecimalValue();
            v.set((BigDecimal) value);
            v.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
            return v;
        } else if (value instanceof Float) {
            Value v = DataValueFactory.createFloatValue();
            v.set((Float) value);
            v.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
            return v;
        } else if (value instanceof Timestamp) {
            Value v = DataValueFactory.createTimestampValue();
            v.set((Timestamp) value);
            v.setFormatId(FormatId.DATETIME_FORMAT_FID);
            return v;
        } else if (value instanceof Time) {
            Value v = DataValueFactory.createTimeValue();
            v.set((Time) value);
            v.setFormatId(FormatId.TIME_FORMAT_FID);
            return v;
        } else if (value instanceof Date) {
            Value v = DataValueFactory.createDateValue();
            v.set((Date) value);
            v.setFormatId(FormatId.DATE_FORMAT_FID);
            return v;
        }
        // Any other type is returned unwrapped and without a format id.
        return value;
    }// function getMemberProperty

} // end class
