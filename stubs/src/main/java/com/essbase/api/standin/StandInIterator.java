/*
 * Part of the stand-in for the Essbase Java API (com.essbase.api): a plain in-memory Essbase
 * server (outline and cell values held in memory) that lets the Essbase data provider run where no
 * Essbase server can. Tests or a start-up script fill it through StandInServer.define(...).
 */
package com.essbase.api.standin;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssBaseObject;
import com.essbase.api.base.IEssIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class StandInIterator implements IEssIterator {
    private final List<IEssBaseObject> items;

    StandInIterator(Collection<? extends IEssBaseObject> items) {
        this.items = new ArrayList<>(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public IEssBaseObject getAt(int index) throws EssException {
        if (index < 0 || index >= items.size()) {
            throw new EssException(0, -1, "Index " + index + " out of range 0.." + (items.size() - 1));
        }
        return items.get(index);
    }
}
