package com.norbevia.xqe.runtree;

import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ICellIterator;
import com.norbevia.xqe.resultset.interfaces.IScrollableCellIterator;
import com.norbevia.xqe.resultsets.md.Cell;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Scrollable cell iterator.  The desired index may be retrieved relatively by using hasNext(), next(), hasPrevious()
 * and previous().  The desired index may also be retrieved absolutely by using absolute().
 * 
 */
public class ScrollableCellIterator implements IScrollableCellIterator {
    /**
     * Initial position before the first element.
     */
    public static final int STARTING_POSITION = -1;

    /**
     * Holds every cell read so far so the iterator can move backward and jump by index.
     */
    private ArrayList<Object> valueList = new ArrayList<Object>(1024);
    private int position = STARTING_POSITION;
    private ICellIterator input;
    /**
     * Maps each cell's ordinal to the cell for lookups by ordinal.
     */
    private HashMap<Long, Cell> ordinalMap;

    /**
     * Construct the iterator from the provided ICellIterator.
     * @param tabIt
     */
    public ScrollableCellIterator(ICellIterator tabIt) {
        input = tabIt;
        ordinalMap = new HashMap<Long, Cell>();
        // if needed load initial value
        if (input.hasNext()) {
            addValue(input.next());
        }
    }

    public boolean hasPrevious() {
        if (valueList.size() == 0) {
            return false;
        }
        if (position - 1 < 0) {
            return false;
        }
        return true;
    }

    public boolean hasNext() {
        // With an empty list this returns false without asking the input again.
        if (valueList.size() == 0) {
            return false;
        }
        if (position + 1 < valueList.size()) {
            return true;
        }
        // Reads one more cell from the input only when the cursor is at the end of what is loaded.
        if (input.hasNext()) {
            addValue(input.next());
            return true;
        }
        return false;
    }

    public long getIndex() {
        return position;
    }

    public ICell next() {
        // Has no bounds check; call hasNext first so the next cell is loaded.
        return (ICell) valueList.get(++position);
    }

    public ICell previous() {
        return (ICell) valueList.get(--position);
    }

    public ICell current() {
        return (ICell) valueList.get(position);
    }

    /**
     * Retrieve the value at the desired index.  If the value is not currently materialized it will be retrieved from the
     * ICellIterator, whatever the current position.
     * @param index Index to move iterator to
     * @return true if position has been moved to the index argument
     */
    public boolean absolute(long index) {
        // -1 is allowed and means before the first cell.
        if (index < -1) {
            return false;
        }
        // set the position to last element in valueList
        int size = valueList.size() - 1;
        // load till index value
        if (index >= size) {
            position = size;
            // Reads cells until the index is loaded or input runs out; this moves the position as
            // a side effect.
            for (; hasNext() && size <= index; size++) {
                next();
            }
        }
        // Past the end after loading everything, the call fails but the position may have moved.
        if (index >= valueList.size()) {
            return false;
        }
        if (index > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("The iterator position greater than " +
                Integer.MAX_VALUE + " is not supported");
        }
        position = (int) index;
        return true;
    }

    /**
     * Set the position to STARTING_POSITION, the starting index.
     * @return true
     */
    public boolean reset() {
        position = STARTING_POSITION;
        return true;
    }

    /**
     * Look up value by ordinal number. It is guaranteed to work properly for 
     * record that was already processed, i.e. positioned on. 
     * Record looked up this way cannot be used in scrollable iterator methods.
     * In much more unlikely case values are accessed in reverse order then indexing is undefined.
     */
    public ICell byOrdinal(long ordinal) {
        ICell result = ordinalMap.get(ordinal);
        // A missing ordinal below the loaded count is not searched; null is returned.
        if (result == null && valueList.size() <= ordinal) {
            // Positions on the last loaded cell so the scan continues from new input.
            absolute(valueList.size() - 1);
            while (hasNext()) {
                result = next();
                if (result.getOrdinal() == ordinal) {
                    return result;
                }
                // Ordinals are assumed ascending, so passing the wanted one ends the search.
                if (result.getOrdinal() > ordinal) {
                    return null; // ordinal not found;
                }
            }
            return null; // no more records
        }
        return (result);
    }

    public void release() {
    }
    
    private void addValue(ICell value) {
        ordinalMap.put(value.getOrdinal(), (Cell)value);
        valueList.add(value);
    }
}
