/*
 * Connection entry reached through a data source, built on ICMObject property access. It keeps
 * signons that can be looked up by name, a connection string, a namespace and user-groups XML, and
 * builds command blocks for a given request environment, locale and commands.
 */
package com.norbevia.xqe.bibushandler.content;

import com.norbevia.xqe.bibushandler.Commands;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.model.IDataSourceConnectionCommandBlock;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

public interface ICMConnection extends ICMObject
{
    void addSignon(ICMSignon newSignon);

    boolean isDisabled();

    Collection<ICMSignon> getSignons();

    ICMSignon getSignon(String signonName);

    String getConnectionString();

    String getNamespace();

    String getUserGroups();

    List<IDataSourceConnectionCommandBlock> getCommandBlocks(final RequestEnvironment aReqEnv, final Locale aLocale,
            final Commands aCommands);

    void setUserGroups(String userGroupsXML);
}
