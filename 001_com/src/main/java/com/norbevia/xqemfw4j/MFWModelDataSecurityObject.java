/*
 * Wraps a model data security node and exposes its cmSearchPath values, both as a list and joined
 * into one string by toString.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.MetadataType;

import java.util.List;

class MFWModelDataSecurityObject extends MFWMetadata  implements IModelDataSecurityObject
{

    MFWModelDataSecurityObject(
            MFWMetadataConnection mfwConnection,
            MFWMultiRequestHandle[] mfwHandles)
        {
            super(mfwConnection, mfwHandles);
        }

        @Override
        public MetadataType getObjectType()
        {
            return MetadataType.MODELDATASECURITYOBJECT;
        }

        @Override
        public String toString()
        {
            // A null result from the connection becomes an empty string; otherwise the values are
            // joined with semicolons, so [a, b] gives a;b.
            List<String> levels =  getConnection().queryValues(getHandle(), MFWModelRes.getInstance().RID_cmSearchPath);
            if (levels == null)
            {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (String level : levels)
            {
                sb.append(level);
                sb.append(";");
            }
            // Removes the trailing separator. The length guard makes an empty list return an empty
            // string instead of failing on index -1.
            if (sb.length() > 0)
            {
                sb.deleteCharAt(sb.length() - 1);
            }

            return sb.toString();
        }

        @Override
        public List<String> getSecurityObjects()
        {
            return queryValues(MFWModelRes.getInstance().RID_cmSearchPath);
        }
        
} // class MFWModelDataSecurityObject
