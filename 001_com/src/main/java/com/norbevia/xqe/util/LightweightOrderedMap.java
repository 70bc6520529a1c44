/*
 * Write-once map that keeps its values both in insertion order and sorted by the hash code of each
 * value's key. A value's key is its Named name, or otherwise its toString. retainAll, and
 * putAll(Collection), which delegates to it, fill both arrays once. After that, index access,
 * iteration, indexOf and toArray use the insertion-order array, while lookup by key
 * binary-searches the hash-sorted copy. Every comparison checks the cancel manager of the current
 * execution environment. All other operations throw UnsupportedOperationException, except lock and
 * unlock, which do nothing.
 */
package com.norbevia.xqe.util;

import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.util.apache.Named;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.apache.commons.collections.iterators.ArrayIterator;

public class LightweightOrderedMap< V > implements IOrderedMap<V> {

    /**
     * Holds the same elements as array, ordered by key hash. Elements with equal hashes form an
     * adjacent run in no set order. Only get(Object) reads it.
     */
    protected V[] sortedArray;
    /**
     * Elements in the order given by the source collection's toArray. It stays null until
     * population, and every reader treats null as empty.
     */
    protected V[] array;
    
    /**
     * Orders by key hash code alone. binarySearch also uses it to compare an element with the raw
     * search key, so the search key passes through getKey too; a String key maps to itself.
     */
    class StringHashComparator  implements Comparator<Object>{
    	CancelManager cancelManager = null;
    	
    	public void setCancelManager(CancelManager newCancelManager) {
    		cancelManager = newCancelManager;
    	}
    	
        public int compare( Object obj1, Object obj2 ) {
        	
        	// Checked on every comparison, so a long sort or search stops with
        	// OperationCanceledException once the request is cancelled.
        	if (cancelManager != null && cancelManager.isRequestCancelled()) {
        		throw new OperationCanceledException();
        	}
        	
            int hash0 = getKey( obj1).hashCode();
            int hash1 = getKey( obj2).hashCode();
            // Compares instead of subtracting, so large hashes of opposite sign cannot overflow
            // into the wrong order.
            if ( hash0 == hash1 ) {
                return 0;
            }
            else if ( hash0 < hash1 ) {
                return -1;
            }
            return 1;
        }
    }

    /**
     * One instance serves every sort and search; its cancel manager is reset from the current
     * execution environment before each use.
     */
    protected final StringHashComparator comparator = new StringHashComparator();
    
    public ArrayList< V > getList() {
        throw new UnsupportedOperationException();
    }

    public void fixate() { throw new UnsupportedOperationException(); }

    public ListIterator< V > listIterator() {
        throw new UnsupportedOperationException();
    }

    public ListIterator< V > listIterator( int index ) {
        throw new UnsupportedOperationException();
    }

    public int lastIndexOf( V value ) {
        throw new UnsupportedOperationException();
    }

    public List< V > subList( int fromIndex, int toIndex ) {
        throw new UnsupportedOperationException();
    }

    public V remove( int index ) {
        throw new UnsupportedOperationException();
    }

    public boolean remove(V value) {
        throw new UnsupportedOperationException();
    }

    public boolean retainAll( Collection< V > collection ) {
        // A null collection changes nothing and still reports true.
        if (collection == null)
            return true;
        if ( array != null ) {
            throw new IllegalStateException("The map was expected to be empty, it can only be updated once"); //$NON-NLS-1$
        }
        V[] newArray = ArrayCast.uncheckedCast( collection.toArray() );
        // The sorted copy is separate, so array keeps the source order. Both fields are assigned
        // only after the sort finishes, so a cancelled sort leaves the map empty and still
        // fillable.
        V[] newSortedArray = Arrays.copyOf(newArray, newArray.length);
        comparator.setCancelManager(ExecutionEnvironmentContext.getExecutionEnvironment().getCancelManager());
        Arrays.sort( newSortedArray, comparator );
        array = newArray;
        sortedArray = newSortedArray;
        return true;
    }

    public void putAll( Collection< V > collection ) {
        retainAll( collection );
    }

    public String toString() {
        final StringBuilder str = new StringBuilder();
        str.append( "List: " ).append( Arrays.toString( array ) ).append( " Map: " ).append( Arrays.toString( sortedArray ) ); //$NON-NLS-1$ //$NON-NLS-2$
        return str.toString();
    }

    public void add( int index, V mimeType ) {
        throw new UnsupportedOperationException();
    }

    public V set( int index, V value ) {
        throw new UnsupportedOperationException();
    }

    public boolean add( V mimeType ) {
        throw new UnsupportedOperationException();
    }

    public String getObjectKey(V obj) {
        return getKey( obj).toString();
    }

    protected Object getKey( Object obj ) {
        // The key is the Named name if there is one, else toString; a null element has a null key.
        if ( obj instanceof Named ) {
            return ( ( Named ) obj ).getName();
        }
        else if ( obj != null ) {
            return obj.toString();
        }
        return null;
    }

    public void clear() {
        throw new UnsupportedOperationException();
    }

    public Iterator< V > iterator() {
        if ( array == null ) {
            return new ArrayList< V >().iterator();
        }
        // Iterates the internal array directly, in insertion order.
        return new ArrayIterator(array);
    }

    public V get( String key ) {
        return get( (Object) key );
    }

    @SuppressWarnings("unchecked")
	public V get( Object key ) {
        if ( sortedArray == null ) {
        	return null;
        }
        comparator.setCancelManager(ExecutionEnvironmentContext.getExecutionEnvironment().getCancelManager());
        // Lands on some element whose key hash equals the search key's hash, which is not
        // necessarily the matching key, because different keys can share a hash.
        int foundIdx = Arrays.binarySearch( sortedArray, key, comparator );
        if ( foundIdx < 0 ) {
            return null;
        }
        Object foundKey = getKey( sortedArray[ foundIdx ] );
        // In the common case without a collision, the first hit is the answer.
        if ( foundKey.equals( key ) ) {
            return sortedArray[ foundIdx ];
        }
        //look up and down to find the appropriate key because of possible hash collisions
        int hash = foundKey.hashCode();
        int i;
        for ( i = foundIdx + 1; i < sortedArray.length; i++ ) {
            foundKey = getKey( sortedArray[ i ] );
            if ( hash == foundKey.hashCode() ) {
                if ( foundKey.equals( key ) ) {
                    return sortedArray[ i ];
                }
            }
            else break;
        }
        for ( i = foundIdx - 1; i >= 0; i-- ) {
            foundKey = getKey( sortedArray[ i ] );
            if ( hash == foundKey.hashCode() ) {
                if ( foundKey.equals( key ) ) {
                    return sortedArray[ i ];
                }
            }
            else break;
        }
        // No equal key within the run of matching hashes. With duplicate keys, which equal element
        // is returned depends on the sort and the search.
        return null;
    }

    public V get( int index ) {
        if ( array == null ) {
			return null;
		}
        // An index outside 0 to size-1 throws ArrayIndexOutOfBoundsException.
        return array[ index ];
    }

    public Set< String > keySet() {
        throw new UnsupportedOperationException();
    }

    public int indexOf( V mimeType ) {
        if ( array == null ) {
            return -1;
        }
        // Values are matched with equals, and a null value with ==; the first position in
        // insertion order wins.
        if ( mimeType != null ) {
            for ( int i = 0; i < array.length; i++ ) {
                if ( mimeType.equals( array[ i ] ) ) {
                    return i;
                }
            }
        }
        else {
            for ( int i = 0; i < array.length; i++ ) {
                if ( array[ i ] == null ) {
                    return i;
                }
            }
        }
        return -1;
    }

    public boolean contains( String key ) { throw new UnsupportedOperationException(); }

    public void put( Named value ) { throw new UnsupportedOperationException(); }
    
    public void put( String key, V value ) { throw new UnsupportedOperationException(); }

    public void putAll( IOrderedMap< V > map ) { throw new UnsupportedOperationException(); }

    public int size() {
        if ( array == null ) {
            return 0;
        }
        return array.length;
    }

    public V[] toArray() { throw new UnsupportedOperationException(); }

    @SuppressWarnings("unchecked")
	public Object[] toArray( Object[] array ) {
        if ( this.array == null ) {
            // Before population this returns a new empty array of the argument's component type,
            // not the argument itself.
            return ( Object[] ) Array.newInstance( array.getClass().getComponentType(), 0 );
        }
        if ( this.array.getClass().getComponentType() == array.getClass().getComponentType() ) {
            // When the component types match, the internal array itself is returned without
            // copying, so writes into the result change the map.
            return this.array;
        }
        if ( array.length < this.array.length ) {
            array = ( Object[] ) Array.newInstance( array.getClass().getComponentType(), this.array.length );
        }
        System.arraycopy( this.array, 0, array, 0, this.array.length );
        // As in Collection.toArray, when the given array is longer, the slot just after the last
        // element is set to null to mark the end.
        if ( array.length > this.array.length ) {
            array[ this.array.length ] = null;
        }
        return array;
    }

    public ArrayList< V > toArrayList() { throw new UnsupportedOperationException(); }

    public Object copy() { throw new UnsupportedOperationException(); }

    public List< V > getDuplicates( String nsPrefix ) { throw new UnsupportedOperationException(); }
    
	public void lock() {}
	public void unlock() {}
	public void sort(Comparator<V> c) { throw new UnsupportedOperationException(); }

}
