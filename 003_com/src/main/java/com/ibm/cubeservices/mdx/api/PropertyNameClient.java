package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.MDXException;

/**
 * A property name as the client receives it: the logical name and, when the property belongs to
 * a level, that level (or only its name while the cube's metadata is not loaded yet).
 */
public class PropertyNameClient implements IPropertyName {
	private final String name;
	private final ILevel level;
	private final String levelName;

	public PropertyNameClient(String name) {
		this(name, (ILevel) null);
	}

	public PropertyNameClient(String name, ILevel level) {
		this.name = name;
		this.level = level;
		// Exactly one of level and levelName is set, or neither is.
		this.levelName = null;
	}

	public PropertyNameClient(String name, String levelName) {
		this.name = name;
		this.level = null;
		this.levelName = levelName;
	}

	public String getName() throws MDXException {
		return name;
	}

	public ILevel getLevel() throws MDXException {
		return level;
	}

	public IHierarchy getHierarchy() throws MDXException {
		// Null while only the level's name is known.
		return level == null ? null : level.getHierarchy();
	}

	/** The level's unique name as received, when only the name is known. */
	public String getLevelName() throws MDXException {
		// Prefers the resolved level's unique name, so the answer is the same before and after
		// resolvePropertyNames.
		return level != null ? level.getUniqueName() : levelName;
	}
}
