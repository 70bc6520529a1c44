/*
 * Identifies a cached member by its parent name and member name together, for use as a hash-map
 * key. Either part may be null. equals and hashCode both treat a null part as its own value, so
 * keys with the same nulls match each other.
 */
package com.norbevia.xqe.data.providers.olap.essbase;

public class EssbaseMemberCacheKey
{
    private final String parentName;
    private final String memberName;

    public EssbaseMemberCacheKey(String theParentName, String theMemberName) 
    {
        this.parentName = theParentName;
        this.memberName = theMemberName;
    }    


    @Override
    public int hashCode() 
    {
        int hashFirst = 0;
        if(this.parentName != null) {
            hashFirst = this.parentName.hashCode();
        }
        
        int hashSecond = 0;
        if(this.memberName != null) {
            hashSecond = this.memberName.hashCode();
        }
        
        // Order matters because only the member hash is used as the multiplier. For example,
        // parent null and member hash 3 gives (0+3)*3+0 = 9, while parent hash 3 and member null
        // gives (3+0)*0+3 = 3. The int arithmetic wraps on overflow.
        return (hashFirst + hashSecond) * hashSecond + hashFirst;  
    }


    @Override
    public boolean equals(Object other) 
    {
        if (other instanceof EssbaseMemberCacheKey) {
            EssbaseMemberCacheKey otherKey = (EssbaseMemberCacheKey) other;
            // Each part matches if both are null or both are equal strings. A null part never
            // matches a non-null one.
            return
            (
               (this.parentName == otherKey.parentName || (this.parentName != null && otherKey.parentName != null && this.parentName.equals(otherKey.parentName))) 
                           &&
               (this.memberName == otherKey.memberName || (this.memberName != null && otherKey.memberName != null &&this.memberName.equals(otherKey.memberName)))
            );
        }
        
        return false;
    }


    @Override
    public String toString() 
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append('(').append(this.parentName).append(',').append(this.memberName).append(')');
        
        return buffer.toString();
    }
}
