/*
 * Rewrites an expression's text while walking its macro parse tree. Each token goes into the
 * buffer sb, and any identifier that refers to the renamed element (oldIdforExpr, of kind srcType)
 * is replaced by one built from newId. Names and dotted chunks go through matchOp, which splits
 * both identifiers into parts and picks a matcher by srcType; the matcher also checks the type and
 * idForExpression of the JSON target. Blocks are walked again by a child visitor with no rename
 * context, so their contents are copied without replacement. bChanged afterwards tells whether any
 * replacement was made.
 */
package com.norbevia.xqe.transformation.moser;

import com.norbevia.xqe.ast.macro.MXIdentifierVisitor;
import com.norbevia.xqe.ast.macro.parser.MACBlock;
import com.norbevia.xqe.ast.macro.parser.MACCopyAsIsChunk;
import com.norbevia.xqe.ast.macro.parser.MACCopyAsIsPieces;
import com.norbevia.xqe.ast.macro.parser.MACNameParts;
import com.norbevia.xqe.ast.macro.parser.SimpleNode;
import com.norbevia.xqe.ast.macro.uniqueName.ItemReference;
import com.norbevia.xqe.ast.macro.uniqueName.ItemScanner;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.ibm.bi.platform.moser.common.utils.IdentifierUtil;
import com.ibm.json.java.JSONObject;

/**
 * To extract the top level model elements (query/filter/queryitem) identifiers from an expression parse tree
 *
 */
public class ExtractIdentifiersVisitor extends MXIdentifierVisitor {
	/**
	 * Markers stripped from the end of an item's string form when present: this one for normal
	 * references, BAD for suspect ones.
	 */
	private static final String FLAG_ITEM = "(valid)";
	private static final String BAD = "(bad)";
	/**
	 * Key in the target JSON whose value is the target query item's dotted identifier, read by
	 * matchQueryItem.
	 */
	protected static final String ID_FOR_EXPR = "idForExpression";

	/**
	 * Output buffer; while it is null, nothing is appended and matchOp returns null.
	 */
	protected StringBuilder sb;
	protected boolean bChanged = false;
	/**
	 * Rename context: the renamed element's dotted identifier, its kind, its new name and the JSON
	 * target; matchOp matches only when sb and all four are non-null.
	 */
	protected String oldIdforExpr;
	protected String srcType;
	protected String newId;
	protected JSONObject target;
	/**
	 * When true, copy-as-is pieces are copied whole instead of having their chunks matched; only a
	 * block's sub-visitor sets it.
	 */
	protected boolean bSkipId;

	public ExtractIdentifiersVisitor(ItemScanner theScanner) {
		super(theScanner);
	}

	public static String trimSuffix(ItemReference item) {
		return trimTail(item, FLAG_ITEM);
	}

	/**
	 * Strips tail only when the string ends with it, so "a.b(valid)" becomes "a.b" and "a.b" is
	 * left unchanged.
	 */
	protected static String trimTail(ItemReference item, String tail) {
		String s = item.toString();
		if (s.endsWith(tail)) {
			s = s.substring(0, s.length() - tail.length());
		}

		return s;

	}

	@Override
	protected void concatResult(SimpleNode node) {
		if (sb != null) {
			sb.append(node.getTokenText());
		}
	}

	protected void concatString(String s) {
		if (sb != null) {
			sb.append(s);
		}
	}

	@Override
	public Object visit(MACNameParts node, Object data) {

		Object r = super.visit(node, data);

		// Relies on the base visit having added this name's reference as the last entry of items.
		ItemReference item = items.get(items.size() - 1);

		// Suspect references are copied with the bad marker removed and are never replaced.
		if (!item.isSuspect()) {
			String tId = trimSuffix(item);
			String newPart = matchOp(tId);
			if (newPart != null) {
				concatString(newPart);
				bChanged = true;
			} else {
				concatString(tId);
			}
		} else {
			concatString(trimTail(item, BAD));
		}

		return r;

	}

	@Override
	public Object visit(MACCopyAsIsPieces node, Object data) {
		previousNode = node;
		if (!bSkipId) {
			node.childrenAccept(this, null);
		} else {
			concatString(node.getValue());
		}

		return null;
	}

	@Override
	public Object visit(MACCopyAsIsChunk node, Object data) {

		// A chunk counts as an identifier only if every dot-separated part passes
		// IdentifierUtil.isIdValid; e.g. "QS1.Item1" becomes one new reference. A null or empty
		// value, or one with an invalid part, is copied as token text.
		String v = node.getValue();
		if (v != null && !v.isEmpty()) {
			String[] parts = v.split("\\."); // literal, never contains regular
												// expression

			boolean b = true;
			for (String s : parts) {
				if (!IdentifierUtil.isIdValid(s)) {
					b = false;
					break;
				}
			}

			if (b) {
				ItemReference item = new ItemReference();
				item.addPart(v);
				items.add(item);

				String tId = trimSuffix(item);

				String newPart = matchOp(tId);

				if (newPart != null) {
					concatString(newPart);
					bChanged = true;
					return null;
				}

				concatString(tId);

			} else {
				concatResult(node);
			}
		} else {
			concatResult(node);
		}

		return null;
	}

	@Override
	public Object visit(MACBlock node, Object data) {
		Object r = super.visit(node, data);

		// A fresh visitor with its own scanner and buffer walks the block's children. It has
		// bSkipId set and no rename context, so its matchOp returns null and the inner text is
		// appended without replacements.
		if (sb != null) { // need to extract internal chunks of the block.
			ItemScanner subScanner = new ItemScanner();
			ExtractIdentifiersVisitor subVisitor = new ExtractIdentifiersVisitor(subScanner);
			subVisitor.sb = new StringBuilder();
			subVisitor.bSkipId = true; // copy pieces as is in sub identifiers extraction.

			node.childrenAccept(subVisitor, null);
			concatString(subVisitor.sb.toString());
		}

		return r;
	}

	protected String matchOp(String targetId) {
		if (sb != null && oldIdforExpr != null && srcType != null && newId != null && target != null) {
			// Identifiers starting with "[" are parsed as unique names; any other is split on
			// dots. An unparsable unique name gives no match.
			boolean bV5Id = targetId.startsWith("[");
			String[] targetParts = null;

			if (bV5Id) {

				targetParts = UniqueNameParser.parseNoThrow(targetId);

			} else {
				targetParts = targetId.split("\\."); // split literal, never
														// contains regular
														// expression
			}

			if (targetParts == null) {
				return null; // invalid identifier
			}

			// A fresh array on each call, e.g. [QS1, Item1], so the matchers may overwrite its
			// entries.
			String[] srcParts = oldIdforExpr.split("\\."); // split literal,
															// never contains
															// regular
			// expression

			if ("calculation".equalsIgnoreCase(srcType) || "filter".equalsIgnoreCase(srcType)) {
				return matchGlobalCalcFilter(srcParts, targetParts, bV5Id);
			} else if ("querySubject".equalsIgnoreCase(srcType)) {
				return matchQuerySubject(srcParts, targetParts, bV5Id);
			} else if ("queryItem".equalsIgnoreCase(srcType)) {
				return matchQueryItem(srcParts, targetParts, bV5Id);
			}

		}

		return null;
	}

	/**
	 * A global calculation or filter is matched only by an equal single-part name inside another
	 * calculation or filter; e.g. old "Calc1" and token "Calc1" give newId.
	 */
	protected String matchGlobalCalcFilter(String[] srcParts, String[] targetParts, boolean bV5Id) {
		String targetType = (String) target.get("type");
		if ("calculation".equalsIgnoreCase(targetType) || "filter".equalsIgnoreCase(targetType)) {
			if ((srcParts.length == 1) && (targetParts.length == 1)) {
				if (srcParts[0].equals(targetParts[0])) {
					if (bV5Id) {
						return UniqueNameGenerator.createSingleNamePart(newId);
					}

					return newId;
				}

			}

		}

		return null;
	}

	/**
	 * Rewrites the first part. A single part "QS1.Col" with old "QS1" and newId "QS2" gives
	 * "QS2.Col", and parts [QS1, Col] give "QS2.Col" or its unique-name form. targetParts is
	 * changed in place.
	 */
	protected String matchQuerySubject(String[] srcParts, String[] targetParts, boolean bV5Id) {
		if (srcParts.length != 1) {
			return null;
		}

		String targetType = (String) target.get("type");
		if ("calculation".equalsIgnoreCase(targetType) || "filter".equalsIgnoreCase(targetType)
				|| "queryItem".equalsIgnoreCase(targetType)) {

			if (targetParts.length == 1) {
				String s = srcParts[0] + ".";
				if (!targetParts[0].startsWith(s)) {
					return null;
				}

				String r = newId + "." + targetParts[0].substring(s.length());

				if (bV5Id) {
					return UniqueNameGenerator.createSingleNamePart(r);
				}

				return r;
			}

			if (!srcParts[0].equals(targetParts[0])) {
				return null;
			}

			targetParts[0] = newId;

			if (bV5Id) {
				return createUniqueNameFromParts(targetParts);
			}

			return createIdForExpr(targetParts);

		}

		return null;
	}

	/**
	 * Needs at least a subject part and an item part. Inside another query item of the same
	 * subject, a bare name equal to the old item name ("Item1" for old "QS1.Item1") becomes newId.
	 * Every other case goes to matchQueryItemByIdForExpr.
	 */
	protected String matchQueryItem(String[] srcParts, String[] targetParts, boolean bV5Id) {
		if (srcParts.length < 2) {
			return null;
		}

		String targetType = (String) target.get("type");
		if ("calculation".equalsIgnoreCase(targetType) || "filter".equalsIgnoreCase(targetType)) {
			return matchQueryItemByIdForExpr(srcParts, targetParts, bV5Id);
		} else if ("queryItem".equalsIgnoreCase(targetType)) {
			String targetIdForExpr = (String) target.get(ID_FOR_EXPR);
			String[] targetQIParts = targetIdForExpr.split("\\.");

			if (!srcParts[0].equals(targetQIParts[0])) {
				return matchQueryItemByIdForExpr(srcParts, targetParts, bV5Id);
			}

			if ((srcParts.length == 2) && (targetParts.length == 1)) {
				String[] p = targetParts[0].split("\\."); // split literal,
															// never contains
															// regular
				// expression
				if ((p.length == 1) && p[0].equals(srcParts[1])) {
					if (bV5Id) {
						return UniqueNameGenerator.createSingleNamePart(newId);
					}

					return newId;
				} else {
					return matchQueryItemByIdForExpr(srcParts, targetParts, bV5Id);
				}

			} else {
				return matchQueryItemByIdForExpr(srcParts, targetParts, bV5Id);
			}

		}

		return null;
	}

	/**
	 * Matches the full old identifier. Take old "QS1.Item1" and newId "Item2": the single part
	 * "QS1.Item1" gives "QS1.Item2", and "QS1.Item1.x" gives "QS1.Item2.x". Multiple parts match
	 * when srcParts is a prefix, so [QS1, Item1, L] becomes [QS1, Item2, L].
	 */
	protected String matchQueryItemByIdForExpr(String[] srcParts, String[] targetParts, boolean bV5Id) {
		if (targetParts.length == 1) {
			if (targetParts[0].equals(oldIdforExpr)) {
				srcParts[srcParts.length - 1] = newId;
				String r = createIdForExpr(srcParts);
				if (bV5Id) {
					return UniqueNameGenerator.createSingleNamePart(r);
				}

				return r;
			} else {
				String s = oldIdforExpr + ".";
				if (targetParts[0].startsWith(s)) {
					srcParts[srcParts.length - 1] = newId;
					String newIdForExpr = createIdForExpr(srcParts);

					String r = newIdForExpr + "." + targetParts[0].substring(s.length());

					if (bV5Id) {
						return UniqueNameGenerator.createSingleNamePart(r);
					}

					return r;
				} else {
					return null;
				}
			}

		} else {
			if (!partsEquals(srcParts, targetParts)) {
				return null;
			}

			targetParts[srcParts.length - 1] = newId;

			if (bV5Id) {
				return createUniqueNameFromParts(targetParts);
			}

			return createIdForExpr(targetParts);
		}

	}

	/**
	 * Wraps the first part as a unique name, then appends each later part in order.
	 */
	protected String createUniqueNameFromParts(String[] parts) {
		String rt = UniqueNameGenerator.createSingleNamePart(parts[0]);

		for (int i = 1; i < parts.length; i++) {
			rt = UniqueNameGenerator.appendUniqueName(rt, parts[i]);
		}

		return rt;
	}

	/**
	 * True when every source part equals the target part at the same index; a longer source never
	 * matches.
	 */
	protected boolean partsEquals(String[] srcParts, String[] parts) {
		if (srcParts.length > parts.length) {
			return false;
		}

		for (int i = 0; i < srcParts.length; i++) {
			if (!srcParts[i].equals(parts[i])) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Joins the parts with dots, e.g. [QS2, Col] gives "QS2.Col".
	 */
	protected static String createIdForExpr(String[] parts) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(".");
			}

			sb.append(parts[i]);
		}

		return sb.toString();
	}
}
