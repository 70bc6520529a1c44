/*
 * Records disk-cache statistics for persistent plans: it extends CacheStatistics with the Reason
 * for the latest cache outcome and the last file name used. Each Reason constant carries readable
 * text that toString returns.
 */
package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.util.CacheStatistics;

public class PersistentPlanDiskCacheStatistics extends CacheStatistics {

	public enum Reason {
		NOT_SET("Not Set"), SUCCESS("success"), BAD_ARGUMENTS("Bad Argument(s)"), SAX_READ_FAILURE("SAX Read failure"), PLAN_MARKED_NOT_CACHEABLE(
				"Plan marked not cacheable"), UNSUPPORTED_COMMAND(
				"Unsupported v5 command, only getParameters and execute are allowed"), UNSUPPORTED_XRELATIONAL_CROSSTAB(
				"Unsupported operation in plan: XRelationalCrosstab"), UNSUPPORTED_XMDXLOCAL_ISDMR(
				"Unsupported operation in plan: XMdxLocal(isDMR)"), UNSUPPORTED_XTABLEFUNCTION_OVER_CURSOR(
				"Unsupported operation in plan: XTableFunction over cursor"), UNSUPPORTED_XMDX_OR_XMDXNODE(
				"Unsupported operation in plan: XMdx or XMdxNode"), PLAN_WAS_READ_FROM_PPDC(
				"Plan was read from Persistent Plan Disk Cache"), FILENAME_CAN_NOT_BE_COMPUTED(
				"Filename can not be derived; probably no report name"), PLAN_NOT_FOUND("Plan file does not exist"), KEYS_DO_NOT_MATCH(
				"Plan keys do not match");

		private String reasonStr = null;

		Reason(String text) {
			reasonStr = text;
		}

		/**
		 * Returns the description rather than the constant name, so this output cannot be passed
		 * to Reason.valueOf; name() still gives the constant.
		 */
		@Override
		public String toString() {
			return reasonStr;
		}
	}

	/**
	 * Stays NOT_SET until a caller records an outcome.
	 */
	private Reason reason = Reason.NOT_SET;
	private String lastFileName = null;

	/**
	 * Restores only the two fields declared here, reason to NOT_SET and lastFileName to null, and
	 * does nothing to state held in CacheStatistics.
	 */
	public void halfHeartedReset() {
		reason = Reason.NOT_SET;
		lastFileName = null;
	}

	public String getLastFileName() {
		return lastFileName;
	}

	public void setLastFileName(String pLastFileName) {
		lastFileName = pLastFileName;
	}

	public Reason getReason() {
		return reason;
	}

	public void setReason(Reason r) {
		reason = r;
	}

}
