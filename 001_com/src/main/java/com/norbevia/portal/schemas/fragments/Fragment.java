package com.norbevia.portal.schemas.fragments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The response a fragment stage builds: its markup pieces, in order.
 */
public class Fragment
{
    private final List<Markup> markups = new ArrayList<Markup>();

    public void addMarkup(Markup markup)
    {
        markups.add(markup);
    }

    public List<Markup> getMarkups()
    {
        // A read-only view, not a copy: markup added later shows up in it.
        return Collections.unmodifiableList(markups);
    }
}
