package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;

/**
 * The MemberResolver extends the MetadataResolver class simply adding a public method for
 * externally resolving members.
 * 
 */
public class MemberResolver extends MetadataResolver
{

    /**
     * A constructor.
     * 
     * @param p a provider object
     * @param c a cube object this resolver should search within for metadata objects.
     */
    public MemberResolver( Provider p, ICube c )
    {
        super( p, c );
    }

    /**
     * The member resolve method offers a way to resolve members from outside this class.
     * 
     * @param mdxString
     * @return a member object
     * @throws MetadataException
     */
    public IMember resolve( String mdxString ) throws MetadataException
    {
        IMember result = null;
        try {
            result = resolveMember( mdxString );
        } catch (InterpreterException e) {
            // The interpreter failure is rethrown as a metadata error and keeps the MDX string as
            // its argument.
            throw new MetadataException("X01427", new String[]{mdxString}, e);
        }
        return result;
    }

}
