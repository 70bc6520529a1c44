/*
 * Reports the macros directly before and after an element, and whether each group has a separator.
 */
package com.norbevia.xqe.ast.macro;

import java.util.List;

public interface IMacroAdjacency
{
    public AdjacentMacros leadingMacroAdjacency();
    
    public AdjacentMacros trailingMacroAdjacency();
    
    public interface AdjacentMacros {
        public List<IMacroString> macroList();
        
        public boolean hasSeparator();
    }
}
