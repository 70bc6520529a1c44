package com.norbevia.xqe.metadata;

import java.util.List;

/**
 * A model object representing a subroutine defined in a query subject or procedure
 */
public interface IPhysicalSubroutine extends IPhysicalMetadata{
    /**
     * Input arguments and result columns of the subroutine, each modelled as a physical column.
     */
    List<IPhysicalProcArgument> getProcArguments();
    List<IPhysicalProcResult> getProcResults();
}
