/*
 * Implements a scalar function that looks up the element a collection maps to a key. The result
 * type is taken from the first argument's type at planning time. At run time the collection is
 * read as an IElementRef and the found element is copied into the output.
 */
package com.norbevia.xqe.function.collection;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.CollectionType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IElementRef;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * The ElementRef function returns the element of a collection
 * mapped to a key
 * <p>
 * <pre>
 * ELEMENTREF ( collection, key )
 * </pre>
 */
@SuppressWarnings("javadoc")
public class ElementRef extends ScalarFunction {

  /**
   * There are two parameter positions. The first is limited to two type codes, and the second
   * takes every type code, so a key of any type is accepted.
   */
  public static final byte[][] ACCEPTED_TYPES = {{102, 113},
                                                 DataTypeCode.ALL_TYPES
                                                };
  public ElementRef() {
    super("ElementRef", ACCEPTED_TYPES, true);
  }

  @Override
  public IDataType getResultDataTypeImpl(IDataType[] ins) {
    // Casting to CollectionType requires the first argument's type to be a collection type. Its
    // element type becomes the function's result type.
    return ((CollectionType)ins[0]).getElementType();
  }

  @Override
  public void execute(XDataContext context, IParameterEvaluator pEvaluator,
      IValue outputArg) throws XQERuntimeException {
    IElementRef mv = (IElementRef) pEvaluator.getParameter(context, 0);
    IValue key = pEvaluator.getParameter(context, 1);
    // The lookup is delegated to get(key), and the value it returns is copied into the output
    // rather than returned by reference.
    outputArg.copyFrom(mv.get(key));
  }
}
