package com.norbevia.xqe.function.conditional;

import com.norbevia.xqe.data.collators.CollatorPoolFactory;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.regex.Pattern;

/**
 * This variant takes the pattern as a Java regular expression rather than a LIKE pattern. The
 * third argument holds flags instead of an escape.
 */
public class LikeRegex extends Like {

	private static final long serialVersionUID = 1L;

	public LikeRegex() {
		super("LikeRegex");
	}

	
	/**
	 * The pattern argument is used as-is as a Java regular expression.
	 */
	@Override
	protected String getPattern(XDataContext context, IParameterEvaluator pEvaluator) {
		TextValue pattern = (TextValue) pEvaluator.getParameter(context, 1);
		// The pattern is returned unchanged, with no escaping and no anchors. The whole value must
		// still match, because execute uses matches().
		return pattern.getString();
	}


	/**
	 * Without a flag argument the LIKE defaults are used; otherwise each flag letter
	 * is mapped to its regular expression flag, and an unknown letter is rejected.
	 */
	@Override
	protected int getFlags(XDataContext context, IParameterEvaluator pEvaluator) {
		// bits mapped to java constant regexp flags:
		// DOTALL 0x20, COMMENTS 0x04, MULTILINE 0x08, CASE_INSENSITIVE 0x02
		int mask = 0;
		// Without a flags argument the defaults are the same as for Like: DOTALL, plus
		// case-insensitive matching under a collator weaker than tertiary strength.
		if (pEvaluator.getParameterCount() < 3) {
			// provide a default literal flag for the no-flag form
			mask = Pattern.DOTALL;
			
			// For LIKE, when the collator strength is less than the full tertiary,
			// we make the matching case insensitive.
			if (context.getLocalCollator().getStrength() < CollatorPoolFactory.CollatorWeight.TERTIARY.getWeight()) {
				mask |= Pattern.CASE_INSENSITIVE;
			}
		}
		else {
			TextValue v = (TextValue) pEvaluator.getParameter(context, 2);
			String flags = v.getString();
			// if flags is zero-length, we simply get mask = 0;
			for (int i = 0; i < flags.length(); i++ ){
				switch (flags.charAt(i)) {
				case 'i':
					mask |= Pattern.CASE_INSENSITIVE;
					break;
				case 's':
					mask |= Pattern.DOTALL;
					break;
				case 'm':
					mask |= Pattern.MULTILINE;
					break;
				case 'x':
					mask |= Pattern.COMMENTS;
					break;
				default:
					// Any other letter, including an upper-case form such as 'I', is rejected with
					// an exception.
					throw new IllegalArgumentException();
				}
			}
		}
		return mask;
		
	}

}
