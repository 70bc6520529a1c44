package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.ast.mdx.parser.MDXParser;
import com.norbevia.xqe.ast.mdx.parser.ParseException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.util.UniqueNameParser;
import com.norbevia.xqe.runtree.olap.mdx.util.UniqueNameParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Class which will take string MDX text and return cubics objects.
 *
 */
public class MetadataResolver {
	
	private static final String UTF_EIGHT = "UTF-8";
	private Provider provider;
	private ICube cube;
	
	public MetadataResolver(Provider provider, ICube cube) {
		this.provider = provider;
		this.cube = cube;
	}
	
	/**
	 * Main entry point; takes the MDX text and returns a IObject.
	 * @param mdxString String containing MDX text.
	 * @return IObject cubics object instance.
	 * @throws InterpreterException The MDX text could not be read or parsed.
	 */
	public Object resolveObject(final String mdxString) throws InterpreterException {
		Object result = null;
		InputStream ioStream = null;
		try {
			// The bytes are decoded as UTF-8 by the parser below, so the encoding name here and
			// there must stay the same.
			ioStream = new ByteArrayInputStream(mdxString.getBytes(UTF_EIGHT));
		} catch (IOException e) {
			throw new InterpreterException("X01499", new String[] {e.getMessage()}, e);
		}
		final MDXParser parser = new MDXParser(ioStream, UTF_EIGHT);
		try {
			// The whole text must parse before any context is built; a ParseException is reported
			// with the original MDX text.
			parser.Composite();
			// Each call gets a fresh context and query, so nothing resolved earlier carries over
			// to the next call.
			final InterpreterContext context = new InterpreterContext(provider);
			context.setCube(cube);
			final Interpreter interp = new Interpreter(context, parser);
			final SelectQuery q = context.createSelectQuery();
			interp.setQuery(q);
			result = interp.interpretObject();
		} catch (ParseException e) {
			throw new InterpreterException("X01499", new String[] {mdxString}, e);
		}
		return result;
	}
	
	/**
	 * Looks up parts[partIdx] anywhere in the dimension, then walks each later part as a
	 * descendant of the previous match. Returns null when partIdx is past the end or any step
	 * finds nothing; e.g. parts {Store, USA, CA} with partIdx 1 finds USA, then CA under it.
	 */
	private IMember resolveMemberInDimension(
			final Dimension dim, int partIdx, final String[] parts) {
		IMember result = null;
	
		if (partIdx < parts.length) {
			result = dim.findMember(parts[partIdx]);
			partIdx++;
		
			for (int i=partIdx; i<parts.length && result != null; i++) {
				result = dim.findDescendant(result, parts[i]);
			}
		}

		return result;
	}

	/**
	 * Resolve the metadata representation of an MDX member into a member object,
	 * based on the string passed in.  If for some reason it can't be resolved,
	 * return null.
	 * @param mdxString The string value of the member (e.g. [Store].[USA].[CA]).
	 * @return IMember object for the requested member, or null if not found (or
	 * error).
	 * @throws InterpreterException The MDX text could not be parsed.
	 */
	public IMember resolveMember(final String mdxString) throws InterpreterException {
		IMember result = null;
		Object resolvedObject = resolveObject(mdxString);
		if (resolvedObject instanceof IMember) {
			result = (IMember)resolvedObject;
		} else if (resolvedObject instanceof IDimension) {
			result = ((IDimension)resolvedObject).getDefaultHierarchy().getDefaultMember();
		} else if (resolvedObject instanceof IHierarchy) {
			result = ((IHierarchy)resolvedObject).getDefaultMember();
		} else {
			// Fallback when the interpreter returned no metadata object: split the unique name and
			// search by hand.
			IDimension idim = null;
			
			UniqueNameParser parser = new UniqueNameParser();
			try {
				String[] parts = parser.parse(mdxString);
				int partIndex = 0;
				if (parts.length > 0) {
					// If the first part names a dimension, the member path starts at the second
					// part; otherwise every dimension is tried with the whole path and the first
					// match wins, in the order the cube lists them.
					idim = this.cube.getDimension(parts[partIndex]);
					if (idim != null) {
						partIndex++;
						// The cast assumes every dimension of the cube is the runtree Dimension
						// class.
						result = resolveMemberInDimension((Dimension)idim, partIndex, parts);
					} else {
						List<IDimension> dims = this.cube.getDimensions();
						for (int i=0, szList=dims.size(); i<szList && result == null; i++) {
							idim = dims.get(i);
							result = resolveMemberInDimension((Dimension)idim, partIndex, parts);
						}
					}
				}
			} catch (UniqueNameParserException e) {
				throw new InterpreterException("X01499", new String[] {mdxString}, e);
			}
		}
		return result;
	}
	
	/**
	 * Resolve the metadata representation of an MDX dimension from some string.
	 * @param mdxString String for the dimension (e.g. [Time] or [Sales].[Time]).
	 * @return The dimension, or null if not found.
	 * @throws InterpreterException The MDX text could not be parsed.
	 */
	public IDimension resolveDimension(final String mdxString) throws InterpreterException {
		IDimension result = null;
		Object resolvedObject = resolveObject(mdxString);
		
		if (resolvedObject instanceof IDimension) {
			result = (IDimension)resolvedObject;
		} else {
			try {
				UniqueNameParser parser = new UniqueNameParser();
				String[] parts = parser.parse(mdxString);
			
				// Accepts only [Dim] or [Cube].[Dim], and the second form only when the first part
				// equals this cube's name exactly; any other length returns null.
				if (parts.length == 1) {
					result = this.cube.getDimension(parts[0]);
				} else if (parts.length == 2 && this.cube.getName().equals(parts[0])) {
					result = this.cube.getDimension(parts[1]);
				}
			} catch (UniqueNameParserException e) {
				throw new InterpreterException("X01499", new String[] {mdxString}, e);
			}
		}

		return result;
	}

	/**
	 * Resolve the metadata representation of an MDX hierarchy from some string.
	 * @param mdxString String for the hierarchy (e.g. [Time] or [Time].[Time] or
	 * [Measure].[Cube].[Sales].[Measures].[Measures]).
	 * @return The hierarchy, or null if not found.
	 * @throws InterpreterException Exception resolving hierarchy.
	 */
	public IHierarchy resolveHierarchy(final String mdxString) throws InterpreterException {
		IHierarchy result = null;
		Object resolvedObject = resolveObject(mdxString);
		
		if (resolvedObject instanceof IHierarchy) {
			result = (IHierarchy)resolvedObject;
		} else {
			// Unique names are compared against the trimmed input, so surrounding whitespace does
			// not block a match.
			String trimmedMDXString = mdxString.trim();
			if (resolvedObject instanceof ILevel) {
				final IHierarchy candidate = ((ILevel)resolvedObject).getHierarchy();

				// A level's own hierarchy is checked first; only if its unique name differs are
				// the other hierarchies of the same dimension searched.
				if (candidate.getUniqueName().equals(trimmedMDXString)) {
					result = candidate;
				}
				if (result == null) {
					List<IHierarchy> hiers = ((ILevel)resolvedObject).getDimension().getHierarchies();
					for (int i=0, sz=hiers.size(); i<sz && result == null; i++) {
						IHierarchy hier = hiers.get(i);
						if (hier.getUniqueName().equals(trimmedMDXString)) {
							result = hier;
						}
					}
				}
			} else if (resolvedObject instanceof IDimension) {
				List<IHierarchy> hiers = ((IDimension)resolvedObject).getHierarchies();
				for (int i=0, sz=hiers.size(); i<sz && result == null; i++) {
					IHierarchy hier = hiers.get(i);
					if (hier.getUniqueName().equals(trimmedMDXString)) {
						result = hier;
					}
				}
			} 
		}
			
		return result;
	}
	
	/**
	 * Resolve the metadata representation of an MDX level from some string.
	 * @param mdxString String for the level.
	 * @return The level, or null if not found.
	 * @throws InterpreterException An error occurred during the process of
	 * resolving the level.
	 */
	public ILevel resolveLevel(final String mdxString) throws InterpreterException {
		ILevel result = null;
		Object resolvedObject = resolveObject(mdxString);

		if (resolvedObject instanceof ILevel) {
			result = (ILevel)resolvedObject;
		} else {
			// A dimension or hierarchy result is narrowed to the level whose unique name equals
			// the text; the first match in hierarchy then level order wins.
			String trimmedMDXString = mdxString.trim();
			if (resolvedObject instanceof IDimension) {
				List<IHierarchy> hiers = ((IDimension)resolvedObject).getHierarchies();
				for (int i=0, sz=hiers.size(); i<sz && result == null; i++) {
					IHierarchy hier = hiers.get(i);
					List<ILevel> levs = hier.getLevels();
					for (int k=0, szLevs=levs.size(); k<szLevs && result == null; k++) {
						ILevel candidate = levs.get(k);
						if (candidate.getUniqueName().equals(trimmedMDXString)) {
							result = candidate;
						}
					}
				}
			} else if (resolvedObject instanceof IHierarchy) {
				List<ILevel> levs = ((IHierarchy)resolvedObject).getLevels();
				for (int i=0, sz=levs.size(); i<sz && result == null; i++) {
					ILevel candidate = levs.get(i);
					if (candidate.getUniqueName().equals(trimmedMDXString)) {
						result = candidate;
					}
				}
			} 
		}
		return result;
	}

}
