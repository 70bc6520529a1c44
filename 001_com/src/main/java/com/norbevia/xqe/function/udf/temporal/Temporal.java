package com.norbevia.xqe.function.udf.temporal;

import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.IntegerValue;

import java.sql.SQLException;

/**
 * Period functions over two periods, each given as a start and an end value. Every function
 * returns null if any of the four arguments is null, and throws SQLException if either end is not
 * strictly after its start. Periods behave as half-open, so an end equal to the other start counts
 * as touching, not overlapping.
 */
public class Temporal {
	private static final String STATE_2FI00 = "2FI00";
	private static final String INVALID_PERIOD = "Input period has an end time that is not greater than its start time";

	/**
	 * Returns 1 when period 1 covers period 2, boundaries included. For example, [1,10) contains
	 * [1,10) and [3,5), but not [0,5).
	 */
	public static IntegerValue contains(DateTimeValue p1_s,
			DateTimeValue p1_e, DateTimeValue p2_s, DateTimeValue p2_e)
			throws SQLException {

		/* If any of the incoming arguments are NULL, return NULL. */
		if (p1_s.isNull() || p1_e.isNull() || p2_s.isNull() || p2_e.isNull()) {
			return null;

		} else {

			/*
			 * If either of the end times is less than or equal to the
			 * corresponding start time, throw SQLException.
			 */
			if (p1_e.compareTo(p1_s) <= 0 || p2_e.compareTo(p2_s) <= 0) {
				throw new SQLException(INVALID_PERIOD, STATE_2FI00);

			} else {

				/*
				 * If the first input period contains the second input period,
				 * return 1. Otherwise return 0.
				 */
				if (p1_s.compareTo(p2_s) <= 0 && p1_e.compareTo(p2_e) >= 0) {
					return IntegerValue.ONE;
				} else {
					return IntegerValue.ZERO;
				}
			}
		}

	}

	/**
	 * Returns 1 only when both starts and both ends compare equal.
	 */
	public static IntegerValue equals(DateTimeValue p1_s, DateTimeValue p1_e,
			DateTimeValue p2_s, DateTimeValue p2_e) throws SQLException {

		/* If any of the incoming arguments are NULL, return NULL. */
		if (p1_s.isNull() || p1_e.isNull() || p2_s.isNull() || p2_e.isNull()) {
			return null;

		} else {

			/*
			 * If either of the end times is less than or equal to the
			 * corresponding start time, throw SQLException.
			 */
			if (p1_e.compareTo(p1_s) <= 0 || p2_e.compareTo(p2_s) <= 0) {
				throw new SQLException(INVALID_PERIOD, STATE_2FI00);
			} else {

				/* If the input periods are equal, return 1. Otherwise return 0. */
				if (p1_s.compareTo(p2_s) == 0 && p1_e.compareTo(p2_e) == 0) {
					return IntegerValue.ONE;
				} else {
					return IntegerValue.ZERO;
				}
			}
		}
	}

	/**
	 * Start of the intersection, which is the later of the two starts, or null when the periods do
	 * not overlap. For example, [1,5) and [3,8) give 3.
	 */
	public static DateTimeValue intersectStart(DateTimeValue p1_s,
			DateTimeValue p1_e, DateTimeValue p2_s, DateTimeValue p2_e)
			throws SQLException {

		/* If any of the incoming arguments are NULL, return NULL. */
		if (p1_s.isNull() || p1_e.isNull() || p2_s.isNull() || p2_e.isNull()) {
			return null;

		} else {

			/*
			 * If either of the end times is less than or equal to the
			 * corresponding start time, throw SQLException.
			 */
			if (p1_e.compareTo(p1_s) <= 0 || p2_e.compareTo(p2_s) <= 0) {
				throw new SQLException(INVALID_PERIOD, STATE_2FI00);
			} else {

				/*
				 * If none of the input periods intersect, return NULL.
				 * Otherwise return the max of the start times.
				 */
				if ((p1_s.compareTo(p2_e) >= 0 || p2_s.compareTo(p1_e) >= 0)
						&& (p2_s.compareTo(p1_e) >= 0 || p1_s
								.compareTo(p2_e) >= 0)) {
					return null;
				} else {

					if (p1_s.compareTo(p2_s) < 0) {
						return p2_s;
					} else {
						return p1_s;
					}
				}
			}
		}
	}

	/**
	 * End of the intersection, which is the earlier of the two ends, or null when the periods do
	 * not overlap. For example, [1,5) and [3,8) give 5.
	 */
	public static DateTimeValue intersectEnd(DateTimeValue p1_s,
			DateTimeValue p1_e, DateTimeValue p2_s, DateTimeValue p2_e)
			throws SQLException {

		/* If any of the incoming arguments are NULL, return NULL. */
		if (p1_s.isNull() || p1_e.isNull() || p2_s.isNull() || p2_e.isNull()) {
			return null;

		} else {

			/*
			 * If either of the end times is less than or equal to the
			 * corresponding start time, throw SQLException.
			 */
			if (p1_e.compareTo(p1_s) <= 0 || p2_e.compareTo(p2_s) <= 0) {
				throw new SQLException(INVALID_PERIOD, STATE_2FI00);
			} else {

				/*
				 * If none of the input periods intersect, return NULL.
				 * Otherwise return the min of the end times.
				 */
				if ((p1_s.compareTo(p2_e) >= 0 || p2_s.compareTo(p1_e) >= 0)
						&& (p2_s.compareTo(p1_e) >= 0 || p1_s
								.compareTo(p2_e) >= 0)) {
					return null;
				} else {

					if (p1_e.compareTo(p2_e) < 0) {
						return p1_e;
					} else {
						return p2_e;
					}
				}
			}
		}
	}

	/**
	 * Start of the left difference. Returns p1_s only when period 1 starts before period 2, and
	 * null otherwise. The ends play no part beyond validation.
	 */
	public static DateTimeValue lDiffStart(DateTimeValue p1_s,
			DateTimeValue p1_e, DateTimeValue p2_s, DateTimeValue p2_e)
			throws SQLException {

		/* If any of the incoming arguments are NULL, return NULL. */

		if (p1_s.isNull() || p1_e.isNull() || p2_s.isNull() || p2_e.isNull()) {
			return null;

		} else {

			/*
			 * If either of the end times is less than or equal to the
			 * corresponding start time, throw SQLException.
			 */
			if (p1_e.compareTo(p1_s) <= 0 || p2_e.compareTo(p2_s) <= 0) {
				throw new SQLException(INVALID_PERIOD, STATE_2FI00);
			} else {

				/* If p1_s is not less than p2_s, return NULL. Otherwise return p1_s. */
				if (p1_s.compareTo(p2_s) < 0) {
					return p1_s;
				} else {
					return null;
				}
			}
		}
	}

	/**
	 * End of the left difference. Returns p2_s, or p1_e when period 2 starts after period 1 ends,
	 * under the same condition as lDiffStart. For example, [1,9) and [4,6) give [1,4).
	 */
	public static DateTimeValue lDiffEnd(DateTimeValue p1_s,
			DateTimeValue p1_e, DateTimeValue p2_s, DateTimeValue p2_e)
			throws SQLException {

		/* If any of the incoming arguments are NULL, return NULL. */

		if (p1_s.isNull() || p1_e.isNull() || p2_s.isNull() || p2_e.isNull()) {
			return null;

		} else {

			/*
			 * If either of the end times is less than or equal to the
			 * corresponding start time, throw SQLException.
			 */
			if (p1_e.compareTo(p1_s) <= 0 || p2_e.compareTo(p2_s) <= 0) {
				throw new SQLException(INVALID_PERIOD, STATE_2FI00);
			} else {

				/* If p1_s is not less than p2_s, return NULL. Otherwise return the min of p2_s and p1_e. */
				if (p1_s.compareTo(p2_s) < 0) {
					return DateTimeValue.minimum(p2_s, p1_e);
				} else {
					return null;
				}
			}
		}
	}

	/**
	 * Start of the right difference. Returns p2_e only when period 1 ends after period 2, and
	 * null otherwise.
	 */
	public static DateTimeValue rDiffStart(DateTimeValue p1_s,
			DateTimeValue p1_e, DateTimeValue p2_s, DateTimeValue p2_e)
			throws SQLException {

		/* If any of the incoming arguments are NULL, return NULL. */

		if (p1_s.isNull() || p1_e.isNull() || p2_s.isNull() || p2_e.isNull()) {
			return null;

		} else {

			/*
			 * If either of the end times is less than or equal to the
			 * corresponding start time, throw SQLException.
			 */
			if (p1_e.compareTo(p1_s) <= 0 || p2_e.compareTo(p2_s) <= 0) {
				throw new SQLException(INVALID_PERIOD, STATE_2FI00);
			} else {

				/* If p1_e is not greater than p2_e, return NULL. Otherwise return p2_e. */
				if (p1_e.compareTo(p2_e) > 0) {
					return p2_e;
				} else {
					return null;
				}
			}
		}
	}

	/**
	 * End of the right difference. Returns p1_e under the same condition as rDiffStart, so the
	 * pair is [p2_e, p1_e) whenever period 1 runs longer. For example, [3,9) and [1,5) give [5,9).
	 */
	public static DateTimeValue rDiffEnd(DateTimeValue p1_s,
			DateTimeValue p1_e, DateTimeValue p2_s, DateTimeValue p2_e)
			throws SQLException {

		/* If any of the incoming arguments are NULL, return NULL. */

		if (p1_s.isNull() || p1_e.isNull() || p2_s.isNull() || p2_e.isNull()) {
			return null;

		} else {

			/*
			 * If either of the end times is less than or equal to the
			 * corresponding start time, throw SQLException.
			 */
			if (p1_e.compareTo(p1_s) <= 0 || p2_e.compareTo(p2_s) <= 0) {
				throw new SQLException(INVALID_PERIOD, STATE_2FI00);
			} else {

				/* If p1_e is not greater than p2_e, return NULL. Otherwise return p1_e. */
				if (p1_e.compareTo(p2_e) > 0) {
					return p1_e;
				} else {
					return null;
				}
			}
		}
	}

	/**
	 * Union start. A result exists only if the later period starts no later than the earlier one
	 * ends, so touching periods qualify. For example, [1,3) and [3,5) give 1, while [1,3) and
	 * [4,5) give null.
	 */
	public static DateTimeValue unionStart(DateTimeValue p1_s,
			DateTimeValue p1_e, DateTimeValue p2_s, DateTimeValue p2_e)
			throws SQLException {

		/* If any of the incoming arguments are NULL, return NULL. */

		if (p1_s.isNull() || p1_e.isNull() || p2_s.isNull() || p2_e.isNull()) {
			return null;

		} else {

			/*
			 * If either of the end times is less than or equal to the
			 * corresponding start time, throw SQLException.
			 */
			if (p1_e.compareTo(p1_s) <= 0 || p2_e.compareTo(p2_s) <= 0) {
				throw new SQLException(INVALID_PERIOD, STATE_2FI00);
			} else {

				/*
				 * If the periods overlap or meet, return the min of the
				 * start times of each period. Otherwise return NULL.
				 */
				if ((p1_s.compareTo(p2_s) <= 0 && p1_e.compareTo(p2_s) >= 0)) {
					return p1_s;
				} else if ((p2_s.compareTo(p1_s) <= 0 && p2_e
						.compareTo(p1_s) >= 0)) {
					return p2_s;
				} else {
					return null;
				}
			}
		}
	}

	/**
	 * Union end. Uses the later end, under the same touch-or-overlap test mirrored on the ends.
	 * For example, [1,3) and [3,5) give 5.
	 */
	public static DateTimeValue unionEnd(DateTimeValue p1_s,
			DateTimeValue p1_e, DateTimeValue p2_s, DateTimeValue p2_e)
			throws SQLException {

		/* If any of the incoming arguments are NULL, return NULL. */

		if (p1_s.isNull() || p1_e.isNull() || p2_s.isNull() || p2_e.isNull()) {
			return null;

		} else {

			/*
			 * If either of the end times is less than or equal to the
			 * corresponding start time, throw SQLException.
			 */
			if (p1_e.compareTo(p1_s) <= 0 || p2_e.compareTo(p2_s) <= 0) {
				throw new SQLException(INVALID_PERIOD, STATE_2FI00);
			} else {

				/*
				 * If the periods overlap or meet, return the max of the
				 * end times of each period. Otherwise return NULL.
				 */
				if ((p1_e.compareTo(p2_e) >= 0 && p1_s.compareTo(p2_e) <= 0)) {
					return p1_e;
				} else if ((p2_e.compareTo(p1_e) >= 0 && p2_s
						.compareTo(p1_e) <= 0)) {
					return p2_e;
				} else {
					return null;
				}
			}
		}
	}

	/**
	 * Only checks whether period 1 ends exactly where period 2 starts. The reverse order, where
	 * p2_e equals p1_s, returns 0.
	 */
	public static IntegerValue meets(DateTimeValue p1_s, DateTimeValue p1_e,
			DateTimeValue p2_s, DateTimeValue p2_e) throws SQLException {

		/* If any of the incoming arguments are NULL, return NULL. */

		if (p1_s.isNull() || p1_e.isNull() || p2_s.isNull() || p2_e.isNull()) {
			return null;

		} else {

			/*
			 * If either of the end times is less than or equal to the
			 * corresponding start time, throw SQLException.
			 */
			if (p1_e.compareTo(p1_s) <= 0 || p2_e.compareTo(p2_s) <= 0) {
				throw new SQLException(INVALID_PERIOD, STATE_2FI00);
			} else {

				/* If the input periods are meet, return 1. Otherwise return 0. */
				if (p1_e.compareTo(p2_s) == 0) {
					return IntegerValue.ONE;
				} else {
					return IntegerValue.ZERO;
				}
			}
		}
	}

	/**
	 * Touching counts as preceding: p1_e equal to p2_s gives 1.
	 */
	public static IntegerValue precedes(DateTimeValue p1_s,
			DateTimeValue p1_e, DateTimeValue p2_s, DateTimeValue p2_e)
			throws SQLException {

		/* If any of the incoming arguments are NULL, return NULL. */

		if (p1_s.isNull() || p1_e.isNull() || p2_s.isNull() || p2_e.isNull()) {
			return null;

		} else {

			/*
			 * If either of the end times is less than or equal to the
			 * corresponding start time, throw SQLException.
			 */
			if (p1_e.compareTo(p1_s) <= 0 || p2_e.compareTo(p2_s) <= 0) {
				throw new SQLException(INVALID_PERIOD, STATE_2FI00);
			} else {

				/*
				 * If the first input periods precedes the second input periods,
				 * return 1. Otherwise return 0.
				 */
				if (p1_e.compareTo(p2_s) <= 0) {
					return IntegerValue.ONE;
				} else {
					return IntegerValue.ZERO;
				}
			}
		}
	}

	/**
	 * Touching counts as succeeding: p1_s equal to p2_e gives 1.
	 */
	public static IntegerValue succeeds(DateTimeValue p1_s,
			DateTimeValue p1_e, DateTimeValue p2_s, DateTimeValue p2_e)
			throws SQLException {

		/* If any of the incoming arguments are NULL, return NULL. */

		if (p1_s.isNull() || p1_e.isNull() || p2_s.isNull() || p2_e.isNull()) {
			return null;

		} else {

			/*
			 * If either of the end times is less than or equal to the
			 * corresponding start time, throw SQLException.
			 */
			if (p1_e.compareTo(p1_s) <= 0 || p2_e.compareTo(p2_s) <= 0) {
				throw new SQLException(INVALID_PERIOD, STATE_2FI00);
			} else {

				/*
				 * If the first input periods succeeds the second input periods,
				 * return 1. Otherwise return 0.
				 */
				if (p1_s.compareTo(p2_e) >= 0) {
					return IntegerValue.ONE;
				} else {
					return IntegerValue.ZERO;
				}
			}
		}
	}

	/**
	 * Strict comparisons mean periods that only touch give 0.
	 */
	public static IntegerValue overlaps(DateTimeValue p1_s,
			DateTimeValue p1_e, DateTimeValue p2_s, DateTimeValue p2_e)
			throws SQLException {

		/* If any of the incoming arguments are NULL, return NULL. */

		if (p1_s.isNull() || p1_e.isNull() || p2_s.isNull() || p2_e.isNull()) {
			return null;

		} else {

			/*
			 * If either of the end times is less than or equal to the
			 * corresponding start time, throw SQLException.
			 */
			if (p1_e.compareTo(p1_s) <= 0 || p2_e.compareTo(p2_s) <= 0) {
				throw new SQLException(INVALID_PERIOD, STATE_2FI00);
			} else {

				/*
				 * If the first input periods overlaps the second input periods,
				 * return 1. Otherwise return 0.
				 */
				if (p1_s.compareTo(p2_e) < 0 && p2_s.compareTo(p1_e) < 0) {
					return IntegerValue.ONE;
				} else {
					return IntegerValue.ZERO;
				}
			}
		}
	}

	/**
	 * The mirror of contains with the arguments swapped, boundaries included.
	 */
	public static IntegerValue within(DateTimeValue p1_s,
			DateTimeValue p1_e, DateTimeValue p2_s, DateTimeValue p2_e)
			throws SQLException {

		/* If any of the incoming arguments are NULL, return NULL. */

		if (p1_s.isNull() || p1_e.isNull() || p2_s.isNull() || p2_e.isNull()) {
			return null;

		} else {

			/*
			 * If either of the end times is less than or equal to the
			 * corresponding start time, throw SQLException.
			 */
			if (p1_e.compareTo(p1_s) <= 0 || p2_e.compareTo(p2_s) <= 0) {
				throw new SQLException(INVALID_PERIOD, STATE_2FI00);
			} else {

				/*
				 * If the first input periods is containing within the second
				 * input periods, return 1. Otherwise return 0.
				 */
				if (p1_s.compareTo(p2_s) >= 0 && p1_e.compareTo(p2_e) <= 0) {
					return IntegerValue.ONE;
				} else {
					return IntegerValue.ZERO;
				}
			}
		}
	}
}
