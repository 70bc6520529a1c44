package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.MDXException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The names of a cube's metadata objects (the cube, its dimensions, hierarchies and levels), for
 * resolving qualified MDX names. One name may stand for several objects (a dimension and its
 * hierarchy often share it); the kind asked for and the qualifying names pick one.
 */
public class SymbolTable {
	/** Kinds for {@link #lookupSymbol}: any object, a dimension, a hierarchy, a level. */
	public static final int ANY = 0;
	public static final int DIMENSION = 1;
	public static final int HIERARCHY = 2;
	public static final int LEVEL = 3;

	/**
	 * Each name maps to every object added under it, in insertion order. That order decides which
	 * candidate wins.
	 */
	private final Map<String, List<Object>> symbols = new HashMap<String, List<Object>>();

	public void addSymbol(String name, Object symbol) {
		List<Object> list = symbols.get(name);
		if (list == null) {
			list = new ArrayList<Object>(1);
			symbols.put(name, list);
		}
		// Duplicates are kept, and the earliest added candidate that fits is returned first.
		list.add(symbol);
	}

	/**
	 * Resolves the parts of a qualified name (the object's own name last) to the object of the
	 * given kind whose parents match the qualifying parts.
	 */
	public Object lookupSymbol(String[] names, int kind) throws MDXException {
		if (names == null || names.length == 0) {
			// An empty name list is reported as an illegal name, not as a missing object.
			throw new MDXException.IllegalMetadataObjectName("");
		}
		String name = names[names.length - 1];
		List<Object> candidates = symbols.get(name);
		if (candidates != null) {
			for (Object candidate : candidates) {
				if (!isKind(candidate, kind)) {
					continue;
				}
				// Objects that are not ICubeSymbol match by name alone. Others must match the
				// qualifiers: for {"Sales","Time","Year"}, Year must match Sales and Time as its
				// parents.
				if (!(candidate instanceof ICubeSymbol)
						|| ((ICubeSymbol) candidate).matchParentSymbols(names, names.length - 1)) {
					return candidate;
				}
			}
		}
		// The message quotes each part: {"Time","Year"} gives [Time].[Year].
		throw new MDXException.NoSuchMetadataObject(join(names));
	}

	private static boolean isKind(Object candidate, int kind) {
		switch (kind) {
		case DIMENSION:
			return candidate instanceof IDimension;
		case HIERARCHY:
			return candidate instanceof IHierarchy;
		case LEVEL:
			return candidate instanceof ILevel;
		// ANY and any unknown kind accept every object.
		default:
			return true;
		}
	}

	private static String join(String[] names) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			if (i > 0) {
				sb.append('.');
			}
			sb.append('[').append(names[i]).append(']');
		}
		return sb.toString();
	}
}
