/*
 * Checked exception types for cache failures. The base type can carry a cause and a file or
 * directory name, and each nested subclass marks one kind of failure so callers can catch by type.
 * Subclasses built from a path (FileRemovalFailure, DirectoryCreationFailure and FileIOError)
 * record it with setFilename once the superclass constructor has run. The other subclasses leave
 * the name at its default.
 */
package com.norbevia.xqe.cache;

public class CacheException extends Exception
{
    /**
     * Stays "unknown" unless a caller sets it or the subclass is one of the three that takes a
     * path when it is built.
     */
    private String filename = "unknown";
    
    public void setFilename( String n)
    {
        filename = n;
    }
    
    public String getFilename()
    {
        return filename;
    }
    
    private static final long serialVersionUID = 8348873091911162157L;

    public CacheException( Throwable th )
    {
        super(th);
    }
    
    /**
     * Attaches no cause. InternalError and InvalidCacheKeyError have only implicit constructors
     * and so end up here, as do the path-only constructors, which leave getCause null.
     */
    public CacheException () {}
    
    public static class ObjectCreationException extends CacheException
    {
        private static final long serialVersionUID = 4726372414724206415L;

        public ObjectCreationException( Throwable th)
        {
            super(th);
        }
    }
    
    public static class ObjectSerializationException extends CacheException
    {
        private static final long serialVersionUID = 2000564939853656033L;
        
        public ObjectSerializationException(Throwable th)
        {
            super(th);
        }
    }
    
    /**
     * Has neither a cause nor a filename, since only the implicit no-argument constructor exists.
     */
    public static class InternalError extends CacheException
    {
        private static final long serialVersionUID = -8750484456362114784L;
    }
    
    public static class UnexpectedError extends CacheException
    {
        private static final long serialVersionUID = -3588792340190979543L;

        public UnexpectedError(Throwable th)
        {
            super(th);
        }
    }
    
    public static class FileRemovalFailure extends CacheException
    {
        private static final long serialVersionUID = 5952426436713595103L;

        public FileRemovalFailure(String file)
        {
            this.setFilename(file);
        }
    }
    
    public static class CreationFailed extends CacheException
    {
        private static final long serialVersionUID = -6502366123724935879L;

        public CreationFailed(Throwable c)
        {
            super(c);
        }
    }
    
    public static class DirectoryCreationFailure extends CacheException
    {
        private static final long serialVersionUID = -2841001713719658889L;

        public DirectoryCreationFailure(String dir)
        {
            this.setFilename(dir);
        }
    }
    
    public static class InvalidCacheKeyError extends CacheException
    {
        private static final long serialVersionUID = 450843929254996904L;
    }
    
    public static class FileIOError extends CacheException
    {
        private static final long serialVersionUID = 7559671921065089366L;

        public FileIOError(String file)
        {
            this.setFilename(file);
        }
        
        /**
         * The cause can only be passed through super, so the filename is set afterwards.
         */
        public FileIOError(String file, Throwable th)
        {
            super(th);
            this.setFilename(file);
        }
    }
}
