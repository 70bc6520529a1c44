/*
 * Links one referenced query item to a list of key items through a group-by, minimum, maximum or
 * average operator.
 */
package com.norbevia.xqe.metadata;

import java.util.List;

public interface IColumnDependency extends IMetadata {

    public enum ColumnDependencyOperator { GROUPBY, MINIMUM, MAXIMUM, AVERAGE }

    List<IQueryItem> getKeyRefs();

    IQueryItem getRef();

    ColumnDependencyOperator getOperator();

}
