package com.ibm.cognos.aurora.api.model;

import com.ibm.cognos.aurora.api.util.IBinaryEncodable;
import com.ibm.cognos.aurora.api.util.IXMLEncodable;

/**
 * A named source of data of a type, with the parameters to connect to it.
 */
public interface IDataSource extends IBinaryEncodable, IXMLEncodable
{
    EDataSourceType getType();

    String getName();

    IConnectionSpec getConnectionSpec();
}
