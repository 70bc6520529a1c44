/*
 * Converts a provider member unique name to the target form by prefixing ':' to the physical part
 * built by UniqueNameGenerator; null or empty input returns "".
 */
package com.norbevia.mfwa4j.adaptorDim;

import com.norbevia.xqe.util.UniqueNameGenerator;

final class MFWMUNTransformations
{
    //////////////////////////////////////////////////////////////////////////
    static String providerMUNToNorbeviaMUN(String providerType, String providerMUN)
    {
        if(providerMUN!=null && providerMUN.length()!=0)
        {
            String norbeviaMUN =
                ":" + UniqueNameGenerator.createMemberV5PhysicalPart(providerType,providerMUN);
            return norbeviaMUN;
        }
        return "";  
    }
}
