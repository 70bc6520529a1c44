/*
 * Orders levels within a cube. Levels in the same hierarchy compare by level index, levels in the
 * same dimension compare by hierarchy index, and all other levels compare by dimension index.
 */
package com.norbevia.xqe.metadata;

import java.util.Comparator;

public class ILevelComparator  implements Comparator<Object>{

	@Override
	public int compare(Object obj1, Object obj2) {
		if (obj1 instanceof ILevel && obj2 instanceof ILevel) {
			ILevel lvl1 = (ILevel)obj1;
			ILevel lvl2 = (ILevel)obj2;
			// Hierarchies are compared by reference, not by equals. Levels at indexes 2 and 0 in
			// one hierarchy give 2.
			if (lvl1.getHierarchy() == lvl2.getHierarchy()) {
				//			 the levels are in the same hierarchy, so check indexes
				lvl1.getHierarchy().getLevels();
				int index1 = lvl1.getIndex();
				int index2 = lvl2.getIndex();
				return (index1 - index2);
			} else {
				IHierarchy hier1 = lvl1.getHierarchy();
				IHierarchy hier2 = lvl2.getHierarchy();

				// Levels from different hierarchies of one dimension compare by hierarchy position
				// only, and their own level indexes are ignored.
				if (hier1.getDimension() == hier2.getDimension()) {
					hier1.getDimension().getHierarchies();
					int index1 = hier1.getDimension().getHierarchyIndex(hier1);
					int index2 = hier2.getDimension().getHierarchyIndex(hier2);
					return (index1 - index2);
				} else {
					hier1.getDimension().getCube().getDimensions();
					IDimension dim1 = hier1.getDimension();
					IDimension dim2 = hier2.getDimension();                
					int index1 = dim1.getIndex();
					int index2 = dim2.getIndex();

					return (index1 - index2);
				}				
			}
		} else {
			// A pair that is not two levels compares as equal.
			return 0;
		}
	}
}
