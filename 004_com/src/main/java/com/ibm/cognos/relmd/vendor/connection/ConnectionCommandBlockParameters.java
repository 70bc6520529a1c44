package com.ibm.cognos.relmd.vendor.connection;

import com.ibm.cognos.internal.relmd.dataSource.Commands;
import com.ibm.cognos.internal.relmd.dataSource.IDataSourceConnectionCommandBlock;

import java.util.EnumMap;
import java.util.List;

/**
 * Facade interface for command block parameters required to establish connections with JDBC.
 *
 */
public interface ConnectionCommandBlockParameters
{
  /**
   * Commands are grouped by kind in an EnumMap, so iteration follows the declaration order of
   * Commands and each kind holds an ordered list of blocks.
   */
  EnumMap<Commands, List<IDataSourceConnectionCommandBlock>> commands();
}
