/*
 * Base class for row readers. Subclasses supply hasMore and readRow(), which returns each row as a
 * ReadableRow. This class builds both copying forms, readArray and readRow(target), on top of
 * them: it copies the current row into the caller's target with a row cloner that it builds once
 * from the schema.
 */
package com.ibm.ba.flint.util;

import com.ibm.ba.flint.thrift.types.Schema;

import java.io.IOException;

public abstract class AbstractRowReader implements RowReader {
  protected final Schema flintSchema;
  private final RowUtils.RowTransfer rowCloner;
  
  protected AbstractRowReader(Schema flintSchema) {
    if (null == flintSchema) {
      throw new IllegalArgumentException("flintSchema was null");
    }
    
    this.flintSchema = flintSchema;
    this.rowCloner = RowUtils.createRowCloner(this.flintSchema);
  }
  
  @Override
  public Object[] readArray(Object[] reuse) throws IOException {
    final int numFields = this.flintSchema.getFieldsSize();
    final Object[] row;
    // An array is reused only if it can hold every field. With 3 fields, a reuse array of length 2
    // is replaced by a new Object[3], while one of length 5 is filled and returned.
    if (reuse == null || reuse.length < numFields) {
      row = new Object[numFields];
    } else {
      row = reuse;
    }
    
    this.readRow(new ArrayRowAccessor(row));
    
    return row;
  }

  @Override
  public void readRow(WritableRow target) throws IOException {
    // Only targets that are too small are rejected, so a target with extra slots is accepted.
    if (target.size() < this.flintSchema.getFieldsSize()) {
      throw new IllegalArgumentException("target size does not match the number of fields in schema");
    }
    
    this.rowCloner.apply(this.readRow(), target);
  }
}
