package com.norbevia.xqe.ast.v5;

import com.norbevia.xqe.ast.sql.parser.ParseException;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This exception is thrown when there is a problem reading and parsing SQL.
 */
public class V5SyntaxException extends V5RuntimeException {

	/**
	 * serial version ID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new V5SyntaxException. This version is intended to wrap other
	 * exceptions other than ParseExceptions.
	 * 
	 * @param key
	 *            the message key
	 * @param cause
	 *            the cause
	 */
	public V5SyntaxException(IMessageKey.Param0 key, Throwable cause) {
		super(key, cause);
	}

	/**
	 * Creates a new V5SyntaxException.
	 * 
	 * @param key
	 *            the message key
	 * @param argument0
	 *            the first parameter to the error message
	 */
	public V5SyntaxException(IMessageKey.Param1 key, String argument0) {
		super(key, argument0);
	}

	/**
	 * Creates a new V5SyntaxException.
	 * 
	 * @param key
	 *            the message key
	 * @param argument0
	 *            the first parameter to the error message
	 * @param argument1
	 *            the second parameter to the error message
	 */
	public V5SyntaxException(IMessageKey.Param2 key, String argument0, String argument1) {
		super(key, argument0, argument1);
	}

	/**
	 * Creates a new V5SyntaxException.
	 * 
	 * @param key
	 *            the message key
	 * @param argument0
	 *            the first parameter to the error message
	 * @param argument1
	 *            the second parameter to the error message
	 * @param argument2
	 *            the third parameter to the error message
	 */
	public V5SyntaxException(IMessageKey.Param3 key, String argument0, String argument1,
			String argument2) {
		super(key, argument0, argument1, argument2);
	}

	/**
	 * Creates a new V5SyntaxException.
	 * 
	 * @param key
	 *            the message key
	 * @param argument0
	 *            the first parameter to the error message
	 * @param argument1
	 *            the second parameter to the error message
	 * @param argument2
	 *            the third parameter to the error message
	 * @param argument3
	 *            the fourth parameter to the error message
	 */
	public V5SyntaxException(IMessageKey.Param4 key, String argument0, String argument1,
			String argument2, String argument3) {
		super(key, argument0, argument1, argument2, argument3);
	}

	/**
	 * Creates a new V5SyntaxException that can be thrown if the SQL parser
	 * encounters an error while parsing SQL.
	 * 
	 * @param ex
	 *            the original exception providing parsing details
	 */
	public V5SyntaxException(ParseException ex) {
		// The message key depends on how many expected sequences the parser reported, counted
		// before duplicates are removed.
		super(getParserMessageKey(ex.expectedTokenSequences.length));
		String originalMessage = ex.getMessage();
		// Location is taken from the token after the last one consumed, which is where parsing
		// failed.
		int beginLine = ex.currentToken.next.beginLine;
		int beginColumn = ex.currentToken.next.beginColumn;
		int[][] expectedTokenSequences = ex.expectedTokenSequences;
		String[] tokenImage = ex.tokenImage;
		handleParseException(originalMessage, beginLine, beginColumn,
				expectedTokenSequences, tokenImage);
	}

	/**
	 * Method getParserMessageKey
	 * 
	 * @param expectedTokenSequencesLength
	 */
	private static IMessageKey getParserMessageKey(
			int expectedTokenSequencesLength) {
		// if there's just 1 expected token then use the SingleChoice
		// message key, otherwise use the MultiChoice
		if (expectedTokenSequencesLength == 1) {
			return XQEMessageKeys.V5_SQLSyntaxErrorSingleChoice;
		} else {
			return XQEMessageKeys.V5_SQLSyntaxErrorMultiChoice;
		}
	}

	/**
	 * Handle the details of the ParseException.
	 * 
	 * @param originalMessage
	 * @param beginLine
	 * @param beginColumn
	 * @param expectedTokenSequences
	 * @param tokenImage
	 */
	private void handleParseException(String originalMessage, int beginLine,
			int beginColumn, int[][] expectedTokenSequences,
			String[] tokenImage) {
		// process the message itself
		String encountered = originalMessage.substring(originalMessage
				.indexOf('\"') + 1, originalMessage.indexOf("\" at line")); //$NON-NLS-1$

		// process the expected token sequences and replace any duplicate
		// sequences with a single non-duplicate instance of that sequence
		ArrayList<int[]> uniqueExpected = removeDuplicateTokenSequences(expectedTokenSequences);

		// convert the unique expected token sequences into strings
		StringBuffer expected = new StringBuffer();
		// The counter puts ", " between sequences but not after the last one, e.g. sequences A and
		// B C give "A, B C".
		int counter = uniqueExpected.size();
		for (int[] sequence : uniqueExpected) {
			for (int j = 0; j < sequence.length; j++) {
				// Each int is an index into tokenImage for the display text of that token.
				expected.append(tokenImage[sequence[j]]);
				// add spaces between terms in the sequence
				if (j < sequence.length - 1) {
					expected.append(' ');
				}
			}
			// separate sequences with commas
			counter--;
			if (counter > 0) {
				expected.append(", "); //$NON-NLS-1$
			}
		}
		// set the information on the exception
		setArguments(new Object[] { encountered, new Integer(beginLine),
				new Integer(beginColumn), expected.toString() });

	}

	/**
	 * Given an array of token sequences, return an ArrayList containing those
	 * sequences but without any duplication.
	 * 
	 * @param array
	 *            an array of token sequences.
	 * @return an ArrayList without duplications.
	 */
	private static ArrayList<int[]> removeDuplicateTokenSequences(int[][] array) {
		// the unique array list to be returned
		ArrayList<int[]> unique = new ArrayList<int[]>();

		// check for duplication in the input array of sequences thereby
		// identifying the unique sequences
		for (int i = 0; i < array.length; i++) {

			// assume until shown otherwise that the current array element
			// is unique
			boolean isUniqueItem = true;
			// Compares by contents with Arrays.equals; checking each sequence against every kept
			// one costs time quadratic in the count, and the first occurrence's order is kept.
			for (int[] u : unique) {
				// check if this unique sequence is equal to the current
				// element in the input array of sequences
				if (Arrays.equals(u, array[i])) {
					// current element in the input array is in fact not
					// unique
					isUniqueItem = false;
					break;
				}
			}
			// if current element in the input array is unique, then put in
			// the list of unique values
			if (isUniqueItem) {
				unique.add(array[i]);
			}
		}
		return unique;
	}

}
