package com.norbevia.xqe.data.values;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.NullType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.ibm.json.java.internal.Serializer;

import java.io.IOException;
import java.io.StringWriter;

import org.dom4j.Element;

/**
 * The NullValue is used to hold a singleton null value.
 */

public class NullValue extends Value implements IAddable, ISubtractable,
		IMultiplicable, IDivisible, IPosition {

	/**
	 * The serial version id.
	 */
	static final long serialVersionUID = -4231132006736867360L;

	/**
	 * The singleton null value instance.
	 */
	public static final NullValue NULLVALUE = new NullValue();

	/**
	 * Constructor for NullValue
	 */
	NullValue() {
		super(NullType.NULLTYPE);
		// Only this shared instance is meant to be used, and it is always null.
		this.setNull();
	}

	/**
	 * Gets a reference to the null instance.
	 * 
	 * @return null.
	 */
	@Override
	public Object getObject() {
		return null;
	}

	/**
	 * Gets a string to the null string.
	 * 
	 * @return A string with the value "null".
	 */
	@Override
	public String getString() {
		return "null";
	}

	/**
	 * Method hashCode
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// NULL_STRING_HASH is inherited, so every NullValue hashes the same and stays consistent
		// with equals.
		return NULL_STRING_HASH;
	}

	/**
	 * Method equals
	 * 
	 * @param obj
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof NullValue) {
			return true;
		}
		return false;
	}

	/**
	 * Compares the current object with another one.
	 * 
	 * @param o
	 *            Object to compare with
	 * @return 0 for another NullValue, otherwise 1.
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Object o) {
		if (o instanceof NullValue) {
			return 0;
		}

		// Anything that is not a NullValue compares as greater, so this ordering is not symmetric
		// with the other value's compareTo.
		return 1;
	}

	/**
	 * Method copy
	 * 
	 * @return pointer to this null
	 */
	@Override
	public Object copy() {
		// Copying returns the singleton itself, and copyFrom does nothing, so the null can never
		// be modified.
		return this;
	}

	/**
	 * Method copyFrom
	 * 
	 * @see com.norbevia.xqe.data.types.IValue#copyFrom(com.norbevia.xqe.data.types.IValue)
	 */
	@Override
	public void copyFrom(IValue value) throws UnsupportedOperationException {
	}

	/**
	 * Add to this value; no operation for null.
	 * 
	 * @see com.norbevia.xqe.data.values.IAddable#add(com.norbevia.xqe.data.values.IValue)
	 */
	@Override
	public void add(IValue value) {
	}

	/**
	 * Subtract from this value; no operation for null.
	 * 
	 * @see com.norbevia.xqe.data.values.ISubtractable#subtract(com.norbevia.xqe.data.values.IValue)
	 */
	@Override
	public void subtract(IValue value) {
	}

	/**
	 * Set this value to value1 - value2; no operation for null.
	 * 
	 * @see com.norbevia.xqe.data.values.ISubtractable#subtract(com.norbevia.xqe.data.values.IValue,
	 *      com.norbevia.xqe.data.values.IValue)
	 */
	@Override
	public void subtract(IValue value1, IValue value2) {
	}

	/**
	 * Multiply this value; no operation for null.
	 * 
	 * @see com.norbevia.xqe.data.values.IMultiplicable#multiply(com.norbevia.xqe.data.values.IValue)
	 */
	@Override
	public void multiply(IValue value) {
	}

	/**
	 * Divide this value; no operation for null.
	 * 
	 * @see com.norbevia.xqe.data.values.IDivisible#divide(com.norbevia.xqe.data.values.IValue)
	 */
	@Override
	public void divide(IValue value) {
	}

	/**
	 * @see com.norbevia.xqe.data.values.IPosition#position(com.norbevia.xqe.data.values.IValue)
	 */
	@Override
	public long position(IValue pattern) {
		// -1 means no position, because nothing is found within a null.
		return -1;
	}

	/**
	 * JSON formated literal.
	 * 
	 * @return String
	 */
	@Override
	public String getJSONLiteral() {

		StringWriter writer = new StringWriter();
		Serializer srl = new Serializer(writer);

		// The inner finally closes the serializer and the writer even when flush fails. The
		// IOException is then rethrown as an invalid-JSON runtime error.
		try {
			try {

				srl.writeNull().flush();

				return writer.toString();

			} finally {
				srl.close();
				writer.close();
			}
		} catch (IOException e) {
			throw new XQERuntimeException(
					XQEMessageKeys.EXE_InvalidJSONFormat, e);
		}
	}

	@Override
	public void persistAttributes(XQEPersistContext ctx) {
		super.persistAttributes(ctx);
	}

	@Override
	public void restore(XQERestoreContext ctx, Element node) {
	}

}
