package com.norbevia.xqe.function.character;

/**
 * Utility class to return an array of all available
 * character functions
 *
 *
 */
public abstract class CharacterFunctions
{

	/**
	 * Each entry must be a concrete function class; order only matters to whoever iterates this
	 * list.
	 */
	public static final Class<?>[] CLASSES = {CharLength.class,
        Concat.class,
        Convert.class,
        Lower.class,
        Normalize.class,
        OctetLength.class,
        BitLength.class, 
        Position.class,
        Index.class,
        Reverse.class,
        Substring.class,
        Translate.class,
        Trim.class,
        Upper.class,
        SubstringR.class
	};
}
