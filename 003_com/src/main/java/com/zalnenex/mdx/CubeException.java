/*
 * Defines one checked exception base with many nested subclasses, each of which fixes a message
 * number or message key and packs its constructor arguments into the array the message is
 * formatted with. Numeric messages go through LogCommon: the base constructor logs them at once,
 * then formats the text with the client locale when Common.getLocal() yields a session and with
 * the server locale otherwise. String keys are formatted through CubeMessage and are not logged.
 * Subclasses built with a prefix character also keep their number and arguments so logMessage can
 * print them again later. getMessage simply returns the text stored at construction.
 */
package com.zalnenex.mdx;

import com.norbevia.xqe.runtree.olap.mdx.util.ChainedRuntimeException;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.logger.LogCommon;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

/**
 * Base of every nested exception in this class. It is abstract, so callers always throw one of the
 * subclasses, and each subclass reaches it only through the package-private or private
 * constructors below.
 */
public abstract class CubeException
extends Exception {
	/**
	 * Prefix character set by the prefix constructors. logMessage treats 'X' as a plain print and
	 * 'N' as an ASCII print, and the default blank matches neither.
	 */
	private char mMsgPfx = ' ';
	/**
	 * Message number kept for logMessage. It stays -1 unless a prefix constructor sets it, and -1
	 * makes logMessage do nothing.
	 */
	private int mMsgId = -1;
	/**
	 * Arguments reused by logMessage. They start as the shared empty array, so the field is not
	 * null until a prefix constructor replaces it.
	 */
	private Object[] mMsgArgs = mEmptyArgs;

	/**
	 * Shared Common instance whose log supplies the client-side message templates in the numeric
	 * constructors.
	 */
	private static final Common common = Common.getInstance();
	/**
	 * Formatted text returned by getMessage and getLocalizedMessage. It is filled once in a
	 * constructor and stays null when the empty private constructor is used.
	 */
	private String mMessage;
	/**
	 * Shared zero-length argument array used by the overloads that take no arguments, so
	 * formatting never receives a null array from them.
	 */
	private static final Object[] mEmptyArgs = new Object[0];

	/**
	 * Leaves all text, prefix and number unset. Nested classes can still call it because private
	 * members of the enclosing class are visible to them, and OutOfMemEx does so.
	 */
	private CubeException() { }
	/**
	 * The String-key and int-number overloads here all lead into the three-argument forms, passing
	 * the shared empty array or a null cause for whatever was left out.
	 */
	CubeException(String msgid, Object[] objs) { this(msgid, objs, null); }
	CubeException(int msgid, Object[] objs) { this(msgid, objs, null); }

	CubeException(String msgid) { this(msgid, mEmptyArgs); }
	CubeException(int msgid) { this(msgid, mEmptyArgs); }

	CubeException(String msgid, Throwable reason) { this(msgid, mEmptyArgs, reason); }
	CubeException(int msgid, Throwable reason) { this(msgid, mEmptyArgs, reason); }

	/**
	 * Formats a message key through CubeMessage. Unlike the numeric path, nothing is logged here
	 * and no prefix, number or arguments are kept, so logMessage later prints nothing for these
	 * exceptions.
	 */
	CubeException(String msgid, Object[] args, Throwable reason) {
		mMessage = CubeMessage.getFormattedString(msgid, args);

		// initCause may be called only once per throwable, so the cause is attached only when one
		// was given; subclasses that call initCause themselves depend on this call having been
		// skipped.
		if (reason != null)
			this.initCause(reason);
	}

	/**
	 * Builds and logs the text through the numeric constructor first, then records prefix, number
	 * and arguments so logMessage can print the same message again on demand.
	 */
	CubeException(char msgPfx, int msgNo, Object[] args, Throwable reason) {
		this(msgNo, args, reason);

		mMsgPfx = msgPfx;
		mMsgId = msgNo;
		mMsgArgs = args;
	}

	CubeException(int msgNum, Object[] args, Throwable reason) {
		// The message is printed to the log with the given arguments before any text is formatted,
		// so creating one of these exceptions logs it even if it is never thrown.
		LogCommon log = common.getLog();
		LogCommon.print(msgNum, args);
		String msgId = LogCommon.getId(msgNum);

		Locale localeToUse = null;
		// A session bound to the current context decides the wording. With one, the client
		// template is formatted in the client's locale; without one, the log template is formatted
		// in the server locale.
		Session s = Common.getLocal();
		if (s != null) {
			localeToUse = s.getClientLocale();
			String fmt = log.getMessageForClient(msgId);
			String message = String.format(localeToUse, fmt, args);

			// The first four characters of the formatted text are cut off before it is stored. The
			// formatted result must therefore be at least four characters long, or substring
			// throws StringIndexOutOfBoundsException.
			this.mMessage = message.substring(4);
		}
		else {
			// Server path: the template comes from LogCommon.getMessage instead of the client
			// lookup on the log object, and the same four-character cut follows.
			String fmt = LogCommon.getMessage(msgId);
			String message = String.format(Common.getUtilServerLocale(), fmt, args);

			this.mMessage = message.substring(4);
		}

		if (reason != null)
			this.initCause(reason);
	}

	/**
	 * Variant for messages whose client text and log text need different arguments. argsForServer
	 * are logged, and they are also formatted when there is no session; argsForClient are used
	 * only when a session supplies the client locale.
	 */
	CubeException(char msgPfx, int msgNum, Object[] argsForClient, Object[] argsForServer, Throwable reason) {
		LogCommon log = common.getLog();
		LogCommon.print(msgNum, argsForServer);
		String msgId = LogCommon.getId(msgNum);

		Locale localeToUse = null;
		Session s = Common.getLocal();
		if (s != null) {
			localeToUse = s.getClientLocale();
			String fmt = log.getMessageForClient(msgId);
			String message = String.format(localeToUse, fmt, argsForClient);

			this.mMessage = message.substring(4);
		}
		else {
			String fmt = LogCommon.getMessage(msgId);
			String message = String.format(Common.getUtilServerLocale(), fmt, argsForServer);

			this.mMessage = message.substring(4);
		}

		if (reason != null)
			this.initCause(reason);

		// Recorded after the text is built, so logMessage replays the server-side arguments and
		// never the client ones.
		mMsgPfx = msgPfx;
		mMsgId = msgNum;
		mMsgArgs = argsForServer;
	}

	/**
	 * Reprints the stored message only for exceptions built with a prefix. For example, prefix 'X'
	 * with number 99005 prints through LogCommon.print and 'N' prints through printASCII; any
	 * other prefix, or the default number -1, prints nothing.
	 */
	public void logMessage() {
		if (mMsgId > -1)
			{
			if (mMsgPfx == 'X')
				LogCommon.print(mMsgId, mMsgArgs);
			else if (mMsgPfx == 'N')
				LogCommon.printASCII(mMsgId, mMsgArgs);
			}
	}

	private void setMessage(String msg) {
		mMessage = msg;
	}
	/**
	 * Delegates to getLocalizedMessage, so a subclass that overrides that method, as
	 * UnexpectedException does, changes both results at once.
	 */
	@Override
	public String getMessage() {
		return this.getLocalizedMessage();
	}
	/**
	 * Returns the text fixed at construction; the session locale is not read again here.
	 */
	@Override
	public String getLocalizedMessage() {
		return this.mMessage;
	}

	/**
	 * The session exceptions read the session id, statement id and user name at construction, so
	 * the session passed in must be non-null.
	 */
	public static class CancelException extends CubeException {

		public CancelException(Session s) {
			super(59999, new Object[] { new Long(s.getId()), new Integer(s.getStatmentId()), s.getUserName()});
		}

	}

	public static class LaunchException extends CubeException {
		public LaunchException(String what) {
			super(59993, new Object[] { what });
		}
	}

	/**
	 * Adds the session's command text as a fourth argument after the same three session fields
	 * that CancelException uses.
	 */
	public static class QueryTimeout extends CubeException {
		public QueryTimeout(Session s) {
			super(59991,
					new Object[] {
					new Long(s.getId()),
					new Integer(s.getStatmentId()),
					s.getUserName(),
					s.getCommand() });
		}
	}

	/**
	 * Uses the prefix constructor with prefix 'X' and no cause, so the message is logged once here
	 * and again each time logMessage is called.
	 */
	public static class InvalidProviderName extends CubeException {
		public InvalidProviderName(String badProviderName, String expectedProviderName) {
			super(
					'X',
					99004,
					new Object[] {
							badProviderName, expectedProviderName },
							null);
		}
	}

	public static class InvalidCatalogName extends CubeException {
		public InvalidCatalogName(String badCatalogName) {
			super('X', 99005, new Object[] { badCatalogName }, null);
		}
	}

	public static class NoCubeInCatalog extends CubeException {
		public NoCubeInCatalog(String cubeName, String catalogName) {
			super('X', 99008, new Object[] {cubeName, catalogName}, null);
		}
	}

	/**
	 * Wraps a ChainedRuntimeException, giving the client the default-locale texts and the log the
	 * server-locale texts. When the wrapped exception has no cause, the second argument is an
	 * empty string on both sides. The wrapped exception's cause, not the wrapper itself, becomes
	 * this exception's cause.
	 */
	public static class CubicsCRTException extends CubeException {
		public CubicsCRTException(ChainedRuntimeException e) {
			super('X',
					99009,
					new Object[]{ e.getLocalizedMessage(), (e.getCause() == null) ? "" : e.getCausedByString()},
					new Object[]{ e.getLocalizedMessage(Common.getUtilServerLocale()), (e.getCause() == null) ? "" : e.getCausedByString(Common.getUtilServerLocale())},
					e.getCause());
		}
		/**
		 * This overload reports message 99012 with only the wrapped exception's own text in each
		 * locale; the boolean parameter selects this shorter form.
		 */
		public CubicsCRTException(ChainedRuntimeException e, boolean reason) {
			super('X',
					99012,
					new Object[]{e.getLocalizedMessage()},
					new Object[]{e.getLocalizedMessage(Common.getUtilServerLocale())},
					e.getCause());
		}
	}

	/**
	 * Formats the given exception's message and its cause's message, using an empty string when
	 * there is no cause. For example, an exception with message "boom" and no cause gives the
	 * arguments "boom" and "". The given exception's cause becomes this one's cause.
	 */
	public static class UncaughtCubicsException extends CubeException {
		public UncaughtCubicsException(Exception e) {
			super('X',
					99010,
					new Object[]{ e.getLocalizedMessage(), (e.getCause() == null) ? "" : e.getCause().getLocalizedMessage()},
					e.getCause());
		}
		/**
		 * Shorter form under message 99013 that carries only the given exception's own message.
		 */
		public UncaughtCubicsException(Exception e, boolean reason) {
			super('X',
					99013,
					new Object[]{e.getLocalizedMessage()},
					e.getCause());
		}
	}

	/**
	 * The caller supplies the whole argument array for message 1404, and it is passed through
	 * unchanged.
	 */
	public static class CubeSymbolTable_AmbigiousNameException extends CubeException {
		public CubeSymbolTable_AmbigiousNameException(Object[] objs) { super(1404, objs); }
	}

	public static class DimHier_AddMember_TwoRootsException extends CubeException {
		public DimHier_AddMember_TwoRootsException() { super(1400); }
	}

	public static class DimHier_AddMember_DuplicateMemberException extends CubeException {
		public DimHier_AddMember_DuplicateMemberException(Object[] objs) { super(1401, objs); }
	}

	public static class DimHier_AddMember_DuplicateSiblingNameException extends CubeException {
		public DimHier_AddMember_DuplicateSiblingNameException(Object[] objs) { super(1402, objs); }
	}

	public static class DimLevel_AddMember_DuplicateMemberKeysException extends CubeException {
		public DimLevel_AddMember_DuplicateMemberKeysException(Object[] objs) { super(1403, objs); }
	}

	public static class SyntaxError extends CubeException {
		public SyntaxError(String error) {super(1449, new Object[]{error});}
	}

	public static class NoTimeDimensionException extends CubeException {
		public NoTimeDimensionException(String name) {
			super(79991, new Object[]{ name });
		}
	}

	public static class CubeIsNotLoadedException extends CubeException {
		public CubeIsNotLoadedException(String name) {
			super(79992, new Object[]{ name });
		}
	}

	public static class NoHierarchyException extends CubeException {
		public NoHierarchyException(String name) {
			super(79993, new Object[]{ name });
		}
	}

	public static class NoSuchMemberException extends CubeException {
		public NoSuchMemberException(String member) {
			super(1405, new Object[]{ member });
		}
	}

	public static class NoSuchSetException extends CubeException {
		public NoSuchSetException(String set) {
			super(1483, new Object[]{ set });
		}
	}

	public static class NoSuchDimensionPropertyException extends CubeException {
		public NoSuchDimensionPropertyException(String propName) {
			super(1457, new Object[]{ propName });
		}
	}

	public static class PropertyDimNotOnAxis extends CubeException {
		public PropertyDimNotOnAxis(String propName) {
			super(1458, new Object[]{ propName });
		}
	}

	public static class UnableToStopCubeException extends CubeException {
		public UnableToStopCubeException(String member) {
			super(79996, new Object[]{ member });
		}
	}

	/**
	 * Shares message 1901 with CubeDisabledException, so the two differ only by type and the cube
	 * name they report.
	 */
	public static class UnableToStartCubeException extends CubeException {
		public UnableToStartCubeException(String member) {
			super(1901, new Object[]{ member });
		}
	}

	public static class UnableToStartCubeIntegrityException extends CubeException {
		public UnableToStartCubeIntegrityException(String cubename) {
			super(1903, new Object[]{ cubename });
		}
	}

	public static class UnableToClearCache extends CubeException {
		public UnableToClearCache(String member) {
			super(79997, new Object[]{ member });
		}
	}

	public static class StopCubeTimeoutException extends CubeException {
		public StopCubeTimeoutException(String cubeName) {
			super(79989, new Object[]{ cubeName });
		}
	}

	public static class ClearCacheTimeoutException extends CubeException {
		public ClearCacheTimeoutException(String cubeName) {
			super(79990, new Object[]{ cubeName });
		}
	}

	public static class DuplicateCubeName extends CubeException {
		public DuplicateCubeName(String cube) {
			super(1946, new Object[]{cube});
		}
	}

	public static class MaxNumOfCubeLoaded extends CubeException {
		public MaxNumOfCubeLoaded(String member, int number) {
			super(79998, new Object[]{ member, new Integer(number) });
		}
	}

	/**
	 * The identifier parts are converted by CubeMessage.QuoteIdentifier into the single message
	 * argument.
	 */
	public static class InvalidLevelIdentifier extends CubeException {
		public InvalidLevelIdentifier(String[] identifier) {
			super(1426, new Object[]{ CubeMessage.QuoteIdentifier(identifier) });
		}
	}

	public static class LevelTypeNotFound extends CubeException {
		public LevelTypeNotFound(String levelType, String dimName) {
			super(60004, new Object[]{ levelType, dimName });
		}
	}

	public static class HierarchyNotInSet extends CubeException {
		public HierarchyNotInSet(int index, String hierName) {
			super(1481, new Object[]{ new Integer(index), hierName });
		}
	}

	public static class NumericArgumentOutOfBounds extends CubeException {
		public NumericArgumentOutOfBounds(String funcName, int index, int gteBoundary) {
			super(1484, new Object[]{ funcName, new Integer(index), new Integer(gteBoundary) });
		}
	}

	public static class InvalidMemberIdentifier extends CubeException {
		public InvalidMemberIdentifier(String[] identifier) {
			super(1427, new Object[]{ CubeMessage.QuoteIdentifier(identifier) });
		}
	}

	public static class InvalidCalculatedMemberIdentifier extends CubeException {
		public InvalidCalculatedMemberIdentifier(String identifier) {
			super(1438, new Object[]{ identifier });
		}
	}

	public static class InvalidCalculatedMemberParent extends CubeException {
		public InvalidCalculatedMemberParent(String identifier) {
			super(1439, new Object[]{ identifier });
		}
	}

	public static class DuplicateMemberIdentifier extends CubeException {
		public DuplicateMemberIdentifier(String[] identifier) {
			super(80001, new Object[]{ CubeMessage.QuoteIdentifier(identifier) });
		}
	}

	public static class DuplicateSetIdentifier extends CubeException {
		public DuplicateSetIdentifier(String[] identifier) {
			super(1428, new Object[]{ CubeMessage.QuoteIdentifier(identifier) });
		}
	}

	public static class InvalidRangeSpecification extends CubeException {
		public InvalidRangeSpecification(String[] name1, String[] name2) {
			super(1429, new Object[]{ CubeMessage.QuoteIdentifier(name1),
					CubeMessage.QuoteIdentifier(name2) });
		}
	}

	public static class InvalidRangeLevels extends CubeException {
		public InvalidRangeLevels(String[] name1, String[] name2) {
			super(1430, new Object[]{ CubeMessage.QuoteIdentifier(name1),
					CubeMessage.QuoteIdentifier(name2) });
		}
	}

	public static class InvalidRangeHierarchies extends CubeException {
		public InvalidRangeHierarchies(String[] name1, String[] name2) {
			super(1435, new Object[]{ CubeMessage.QuoteIdentifier(name1),
					CubeMessage.QuoteIdentifier(name2) });
		}
	}

	public static class BadArgumentForMembers extends CubeException {
		public BadArgumentForMembers(String[] name) {
			super(1431, new Object[]{ CubeMessage.QuoteIdentifier(name) });
		}
	}

	public static class HierarchyMismatch extends CubeException {
		public HierarchyMismatch(String member, String levelOrMember) {
			super(1432, new Object[]{ member, levelOrMember });
		}
	}

	public static class InvalidSeedingQuery extends CubeException {
		public InvalidSeedingQuery(String cube, String query) {
			super(3013, new Object[]{ cube, query });
		}
	}

	public static class InvalidIdentifier extends CubeException {
		public InvalidIdentifier(String identifer, String context) {
			super(1433, new Object[]{ identifer, context });
		}
	}

	public static class InvalidFunction extends CubeException {
		public InvalidFunction(String identifer, String context) {
			super(1434, new Object[]{ identifer, context });
		}
	}

	public static class SameDimInTuple extends CubeException {
		public SameDimInTuple(int axisNum, String dimName) {
			super(1436, new Object[]{ new Integer(axisNum), dimName });
		}
	}

	public static class InvalidCurrentMemberArg extends CubeException {
		public InvalidCurrentMemberArg(String dimname) {
			super(1437, new Object[]{ dimname });
		}
	}

	public static class AxisIsEmpty extends CubeException {
		public AxisIsEmpty(int axisnum) {
			super(1440, new Object[]{ new Integer(axisnum) });
		}
	}

	public static class AxisEvaluationError extends CubeException {
		public AxisEvaluationError(int axisnum, String msg) {
			super(60002, new Object[]{ new Integer(axisnum), msg });
		}
	}

	public static class SlicerEvaluationError extends CubeException {
		public SlicerEvaluationError(String msg) {
			super(60003, new Object[]{ msg });
		}
	}

	/**
	 * Keeps the dimension name in a field so callers can read it back without parsing the
	 * formatted text.
	 */
	public static class DimensionAppearsTooManyTimesOnAxis extends CubeException {
		String mDimName;
		public DimensionAppearsTooManyTimesOnAxis(int axisNum, String dimName) {
			super(1441, new Object[]{ new Integer(axisNum), dimName });
			mDimName = dimName;
		}

		public String getDimName() {
			return this.mDimName;
		}
	}

	public static class DimensionAppearsTooManyTimesInTuple extends CubeException {
		String mDimName;
		public DimensionAppearsTooManyTimesInTuple(String dimName) {
			super(1442, new Object[]{ dimName });
			mDimName = dimName;
		}

		public String getDimName() {
			return this.mDimName;
		}
	}

	public static class AxisTupleSizeMismatch extends CubeException {
		public AxisTupleSizeMismatch(int axisNum) {
			super(1443, new Object[]{ new Integer(axisNum) });
		}
	}

	public static class AxisTupleDimensionalityMismatch extends CubeException {
		public AxisTupleDimensionalityMismatch() {
			super(1444);
		}
	}

	/**
	 * Stores the member number and both hierarchy names next to the formatted message; the axis
	 * number appears only in the text.
	 */
	public static class AxisTupleHierarchyMismatch extends CubeException {
		int mMbrNum;
		String mHier1, mHier2;

		public AxisTupleHierarchyMismatch(int axisNum, int mbrNum, String hier1, String hier2) {
			super(1445, new Object[]{ new Integer(axisNum), new Integer(mbrNum), hier1, hier2 });

			mMbrNum = mbrNum;
			mHier1 = hier1;
			mHier2 = hier2;
		}

		public int getMbrNum() {
			return this.mMbrNum;
		}

		public String getDimHierarchy1() {
			return this.mHier1;
		}

		public String getDimHierarchy2() {
			return this.mHier2;
		}
	}

	public static class DimAppearsTooManyTimesInSlicer extends CubeException {
		public DimAppearsTooManyTimesInSlicer(String hier1) {
			super(1446, new Object[]{ hier1 });
		}
	}

	public static class DimAppearsTooManyTimesOnAxes extends CubeException {
		public DimAppearsTooManyTimesOnAxes(int axisNum, String hier1) {
			super(1448, new Object[]{ new Integer(axisNum), hier1 });
		}
	}

	public static class TooManyCubes extends CubeException {
		public TooManyCubes() {
			super(1450);
		}
	}

	/**
	 * Either wraps a throwable, whose toString becomes the message argument and which becomes the
	 * cause, or carries a plain text that toString returns directly.
	 */
	public static class UnexpectedException extends CubeException {
		private String causeMsg = null;

		public UnexpectedException(Throwable e) {
			super(60000, new Object[]{ e.toString() });
			// The two-argument super call passes no cause, so this first initCause call succeeds;
			// a second call would throw IllegalStateException.
			this.initCause(e);
		}

		public UnexpectedException(String s) {
			super(60000, new Object[]{ s });
			this.causeMsg = s;
		}

		public Throwable getException() {
			return this.getCause();
		}

		/**
		 * Overridden so that getMessage, which calls this method, also returns the toString text
		 * instead of the text built from message 60000.
		 */
		@Override
		public String getLocalizedMessage() {
			return toString();
		}

		@Override
		public String toString() {
			// There are three outcomes. With no cause and a stored text, that text is returned.
			// With no cause and no text, a fixed placeholder is returned. With a cause, the result
			// is the cause's toString line followed by its full stack trace.
			Throwable theCause = getCause();
			if (theCause == null) {
				if (this.causeMsg != null)
					return this.causeMsg;
				else {
					return "CubeMessages.UnexpectedException: <null>";
				}
			}
			else {
				// The stack trace is captured as a string by printing through a PrintWriter over a
				// StringWriter and flushing it before the buffer is read.
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				pw.println(theCause);
				theCause.printStackTrace(pw);
				pw.flush();
				pw.close();
				return sw.toString();
			}
		}
	}

	public static class TooManyColumns extends CubeException {
		public TooManyColumns(int actual, int limit) {
			super(1454, new Object[]{ new Integer(actual), new Integer(limit) });
		}
	}

	public static class TooManyRows extends CubeException {
		public TooManyRows(int actual, int limit) {
			super(1453, new Object[]{ new Integer(actual), new Integer(limit) });
		}
	}

	public static class TooManyCells extends CubeException {
		public TooManyCells(String actual, String limit) {
			super(1487, new Object[]{ actual, limit });
		}
	}

	public static class TooManyNonemptyCells extends CubeException {
		public TooManyNonemptyCells(String actual, String limit) {
			super(1488, new Object[]{ actual, limit });
		}
	}

	public static class CubeAccessViolationRead extends CubeException {
		public CubeAccessViolationRead(String cube, String user) {
			super(1043, new Object[]{ cube, user });
		}
	}

	public static class CubeAccessViolationInvalidRead extends CubeException {
		public CubeAccessViolationInvalidRead(String cube, String user) {
			super(1099, new Object[]{ cube, user });
		}
	}

	public static class CubeAccessViolationStart extends CubeException {
		public CubeAccessViolationStart(String cube, String user) {
			super(1044, new Object[]{ cube, user });
		}
	}

	public static class CubeAccessViolationInvalidStart extends CubeException {
		public CubeAccessViolationInvalidStart(String cube, String user) {
			super(1100, new Object[]{ cube, user });
		}
	}

	public static class CubeAccessViolationStop extends CubeException {
		public CubeAccessViolationStop(String cube, String user) {
			super(1045, new Object[]{ cube, user });
		}
	}

	public static class CubeAccessViolationInvalidStop extends CubeException {
		public CubeAccessViolationInvalidStop(String cube, String user) {
			super(1101, new Object[]{ cube, user });
		}
	}

	public static class CubeAccessViolationRebuild extends CubeException {
		public CubeAccessViolationRebuild(String cube, String user) {
			super(1046, new Object[]{ cube, user });
		}
	}

	public static class CubeAccessViolationInvalidRebuild extends CubeException {
		public CubeAccessViolationInvalidRebuild(String cube, String user) {
			super(1102, new Object[]{ cube, user });
		}
	}

	public static class NoReadPermission extends CubeException {
		public NoReadPermission(String cube) {
			super(79994, new Object[]{cube});
		}
	}

	public static class NullValueMember extends CubeException {
		public NullValueMember(String cubename, String hiername) {
			super(1406, new Object[]{cubename, hiername});
		}
	}

	public static class MissingAxisSpecification extends CubeException {
		public MissingAxisSpecification(int axisNumber) {
			super(1455, new Object[]{new Integer(axisNumber)});
		}
	}

	/** Disabled Cube. Error 1901. */
	public static class CubeDisabledException extends CubeException {
		public CubeDisabledException(String cubeName) {
			super(1901, new Object[] { cubeName });
		}
	}

	/** Invalid Cube State. Error 79999. */
	public static class InvalidCubeStateForRebuildException extends CubeException {
		public InvalidCubeStateForRebuildException(String cubeName, String state, String runningState) {
			super(79999, new Object[] { cubeName, state, runningState });
		}
	}

	/** Unable to rebuild. */
	public static class UnableToRebuildCube extends CubeException {
		/**
		 * The caller picks the message number, and the cube name is the only argument.
		 */
		public UnableToRebuildCube(int msgid, String cubeName) {
			super(msgid, new Object[] { cubeName });
		}
	}

	/**
	 * This nested name hides java.sql.SQLException inside the class, so the parameter type is
	 * fully qualified. The JDBC message becomes the argument and the JDBC exception becomes the
	 * cause.
	 */
	public static class SQLException extends CubeException {
		public SQLException(java.sql.SQLException e) {
			super("CMG_SQLEXCEPTION", new Object[]{ e.getLocalizedMessage() }, e);
		}
	}

	/**
	 * Key-based with no arguments, so it is formatted through CubeMessage and not logged.
	 */
	public static class DatabaseConnectionIsNull extends CubeException {
		public DatabaseConnectionIsNull() {
			super("CVB_CONNECTION_NOT_DEFINED");
		}
	}

	public static class DatabaseNotSupported extends CubeException {
		public DatabaseNotSupported() {
			super("CVB_DATABASE_NOT_SUPPORTED");
		}
	}

	public static class DatabaseNotCubeViewsEnabled extends CubeException {
		public DatabaseNotCubeViewsEnabled() {
			super("CVB_DATABASE_NOT_CV_ENABLED");
		}
	}

	public static class CubeViewsAPIErrorException extends CubeException {
		public CubeViewsAPIErrorException(String errorId, String errorMsg) {
			super("CVB_CV_API_ERROR", new Object[] { errorId, errorMsg });
		}
	}

	public static class CubeViewsMetadataXMLVersionException extends CubeException {

		public CubeViewsMetadataXMLVersionException(String versionNumber) {
			super("CVB_XML_VERSION_NOT_SUPPORTED", new Object[] { versionNumber });
		}

	}

	public static class CubeViewsCubeNotExistException extends CubeException {
		public CubeViewsCubeNotExistException(String cubeName) {
			super("CVB_CV_CUBE_NOT_EXIST", new Object[] { cubeName });
		}
	}

	public static class MultipleFactTablesNotSupportedException extends CubeException {
		public MultipleFactTablesNotSupportedException(String cubeName) {
			super("CVB_CUBE_NOT_SUPPORTED_FACT_TABLE", new Object[] { cubeName });
		}
	}

	public static class NoMeasuresMappedException extends CubeException {
		public NoMeasuresMappedException(String cubeName) {
			super("CVB_CUBE_NOT_SUPPORTED_NO_MEAS", new Object[] { cubeName });
		}
	}

	public static class NoDimensionsMappedException extends CubeException {
		public NoDimensionsMappedException(String cubeName) {
			super("CVB_CUBE_NOT_SUPPORTED_NO_DIM", new Object[] { cubeName });
		}
	}

	public static class NoMeasuresReferenceFactTableException extends CubeException {
		public NoMeasuresReferenceFactTableException(String cubeName) {
			super("CVB_CUBE_NOT_SUPPORTED_NO_FACTTABLE", new Object[] { cubeName });
		}
	}

	public static class CubeNotMappedException extends CubeException {
		public CubeNotMappedException(String cubeName) {
			super("CVB_CUBE_NOT_SUPPORTED", new Object[] { cubeName });
		}
	}

	public static class CannotRemoveMeasureException extends CubeException {
		public CannotRemoveMeasureException() {
			super("CVB_CANNOT_REMOVE_MEASURE");
		}
	}

	public static class CannotRemoveDimensionException extends CubeException {
		public CannotRemoveDimensionException() {
			super("CVB_CANNOT_REMOVE_DIMENSION");
		}
	}

	public static class CubeViewsBridgeCannotConvertException	extends CubeException {
		public CubeViewsBridgeCannotConvertException(String objectName, String objectType) {
			super("CVB_CANNOT_CONVERT", new Object[]{ objectName, objectType });
		}
	}

	public static class CubeViewsBridgeMiscException	extends CubeException {
		public CubeViewsBridgeMiscException(String type, String location, String additionalInfo) {
			super("CVB_MISC_EXCEPTION", new Object[]{ type, location, additionalInfo });
		}
	}

	public static class CubeViewsBridgeOtherErrorException	extends CubeException {
		public CubeViewsBridgeOtherErrorException(String text) {
			super("CVB_OTHER_ERROR", new Object[]{ text });
		}
	}

	public static class CubeViewsCannotRefreshLinkedCubeException extends CubeException {
		public CubeViewsCannotRefreshLinkedCubeException (String zalnenexCubeName) {
			super ("CVB_CANNOT_REFRESH_LINKED_CUBE", new Object[] { zalnenexCubeName });
		}
	}

	/**
	 * Passes a fresh empty array where the one-argument overload would pass the shared one; the
	 * formatted result is the same.
	 */
	public static class CubeNameNotDefinedException extends CubeException {
		public CubeNameNotDefinedException() {
			super("CVB_CUBE_NAME_NOT_DEFINED", new Object[0]);
		}
	}

	public static class CubeDefinitionIsNullException extends CubeException {
		public CubeDefinitionIsNullException() {
			super("CVB_CUBEDEFINITION_NOT_DEFINED", new Object[0]);
		}
	}

	public static class MetadataXMLStringIsNullException extends CubeException {
		public MetadataXMLStringIsNullException() {
			super("CVB_METADATA_XML_NOT_DEFINED", new Object[0]);
		}
	}

	public static class CubeViewsLevelAttrIsNullException extends CubeException {
		public CubeViewsLevelAttrIsNullException(String hierarchyName, int indexInHierarchy) {
			super("CVB_HIER_LEVEL_ATTR_NOT_DEFINED", new Object[]{ hierarchyName, new Integer(indexInHierarchy) });
		}
	}

	public static class MeasureTableNotFactTableException extends CubeException {
		public MeasureTableNotFactTableException(String zalnenexMeasureName) {
			super("CDC_MEASURE_TABLE_NOT_FACT_TABLE", new Object[]{ zalnenexMeasureName });
		}
	}

	public static class DrillingDimensionNotInSetException extends CubeException {
		public DrillingDimensionNotInSetException(String dimName) {
			super(1456, new Object[]{ dimName });
		}
	}

	public static class NullInputToHierarchyOrLevelException extends CubeException {
		public NullInputToHierarchyOrLevelException() {
			super(1459);
		}
	}

	public static class DefaultMemberException extends CubeException {
		public DefaultMemberException(String memberName) {
			super(1408, new Object[]{ memberName });
		}
	}

	public static class DefaultOrCalcMemberException extends CubeException {
		public DefaultOrCalcMemberException(String cubename) {
			super(1407, new Object[]{ cubename });
		}
	}

	public static class UnknownDimensionNameException extends CubeException {
		public UnknownDimensionNameException(String dimName) {
			super(1810, new Object[]{ dimName });
		}
	}

	public static class DuplicateDimensionNameException extends CubeException {
		public DuplicateDimensionNameException(String dimName) {
			super(80004, new Object[]{ dimName });
		}
	}

	public static class DuplicateMeasureNameException extends CubeException {
		public DuplicateMeasureNameException(String measureName) {
			super(80000, new Object[]{ measureName });
		}
	}

	public static class DuplicateLevelNameException extends CubeException {
		public DuplicateLevelNameException(String levelName) {
			super(80003, new Object[]{ levelName });
		}
	}

	public static class DuplicateLevelAttrNameException extends CubeException {
		public DuplicateLevelAttrNameException(String attrName) {
			super(80002, new Object[]{ attrName });
		}
	}

	/**
	 * Shares message 1438 with InvalidCalculatedMemberIdentifier, so both produce the same text
	 * for the same name.
	 */
	public static class CalculatedMemberNameException extends CubeException {
		public CalculatedMemberNameException(String memberName) {
			super(1438, new Object[]{ memberName });
		}
	}

	public static class FunctionNotSupportedForRaggedUnbalancedException extends CubeException {
		public FunctionNotSupportedForRaggedUnbalancedException(Object[] args) {
			super(1460, args);
		}
	}

	public static class InvalidTypeConversionException extends CubeException {
		public InvalidTypeConversionException(Object[] args) {
			super(1461, args);
		}
	}

	public static class ExpressionTransformationException extends CubeException {
		public ExpressionTransformationException() {
			super(1451);
		}
	}

	/**
	 * Writes its own stack trace to standard error during construction, in addition to the logging
	 * that the numeric constructor already did.
	 */
	public static class RunTimeObjectTypeException extends CubeException {
		public RunTimeObjectTypeException() {
			super(1452);
			this.printStackTrace();
		}
	}

	public static class CalcCellHasInfiniteRecursion extends CubeException {
		public CalcCellHasInfiniteRecursion() {
			super(60001);
		}
	}

	public static class NullSlicerException extends CubeException {
		public NullSlicerException() {
			super(1447);
		}
	}

	public static class DB2UDBStringDataTooLongException extends CubeException {
		public DB2UDBStringDataTooLongException() {
			super(1410);
		}
	}

	public static class DB2UDBAliasTooLongException extends CubeException {
		public DB2UDBAliasTooLongException() {
			super(1411);
		}
	}

	/**
	 * The server and cube names form the arguments, and e is attached as the cause through the
	 * three-argument numeric constructor.
	 */
	public static class CommonRepositoryCubeNameEx extends CubeException {
		public CommonRepositoryCubeNameEx(String serverName, String cubeName, Throwable e) {
			super(90081, new Object[]{ serverName, cubeName }, e);
		}
	}

	public static class CubeLoadDimException extends CubeException {
		public CubeLoadDimException(String cubeName, int numDims, int numDimsLoaded) {
			super(90082, new Object[]{ cubeName, new Integer(numDims), new Integer(numDimsLoaded) });
		}
	}

	public static class CubeLoadException extends CubeException {
		public CubeLoadException(String cubeName) {
			super(90083, new Object[]{ cubeName });
		}
	}

	/**
	 * The lock mode chooses the message: shared true gives 90092, and false gives 90093.
	 */
	public static class CubeTryLockFailedEx extends CubeException {
		public CubeTryLockFailedEx(String cubeName, boolean shared) {
			super((shared) ? 90092 : 90093, new Object[] { cubeName });
		}
	}

	/**
	 * Formats no message and logs nothing, because it calls the private empty constructor.
	 * getMessage therefore returns null, and callers build any text from getMsgNo, getFirst,
	 * getIndex and getSecond.
	 */
	public static class OutOfMemEx extends CubeException {
		private final int msgNo = 90084;
		private String first, second;
		private int index;
		public OutOfMemEx(String name1, int idx, String name2) {
			super();
			this.first = name1;
			// A null second name is replaced by an empty string, so getSecond never returns null;
			// the first name is kept as given.
			this.second = (name2 != null) ? name2 : "";
			this.index = idx;
		}
		public int getMsgNo() {
			return this.msgNo;
		}
		public String getFirst() {
			return this.first;
		}
		public int getIndex() {
			return this.index;
		}
		public String getSecond() {
			return this.second;
		}
	}

	public static class QueryMemException extends CubeException {
		public QueryMemException(String query) {
			super(1947, new Object[]{ query });
		}
	}

	public static class CubeCacheFatalError extends CubeException {
		public CubeCacheFatalError(String cubeName) {
			super(90098, new Object[]{ cubeName });
		}
	}

	/**
	 * The two protocol ints are autoboxed into the argument array.
	 */
	public static class ProtocolMismatchError extends CubeException {
		public ProtocolMismatchError(int clientProtocol, int serverProtocol) {
			super(1201, new Object[]{ clientProtocol, serverProtocol });
		}
	}

	public static class AdminException extends CubeException {
		public AdminException(String msg) {
			super(1480, new Object[]{ msg });
		}
	}

	public static class NoSuchCubeException extends CubeException {
		public NoSuchCubeException(String name) {
			super(1425, new Object[]{ name });
		}
	}
	
	/**
	 * The reason text is the only argument, and the throwable becomes the cause through the
	 * three-argument numeric constructor.
	 */
	public static class RepositoryException extends CubeException {
		public RepositoryException(String reason, Throwable throwable) {
			super(79995, new Object[] { reason }, throwable);
		}
	}

	public static class DimensionFileCreateException extends CubeException {
		public DimensionFileCreateException(String cubeName, String dimName, String fileName) {
			super(1412, new Object[] { cubeName, dimName, fileName });
		}
	}

	public static class DimensionFlushIOException extends CubeException {
		public DimensionFlushIOException(String cubeName, String dimName, String fileName) {
			super(1413, new Object[] { cubeName, dimName, fileName });
		}
	}

	public static class FileNotFoundForDimException extends CubeException {
		public FileNotFoundForDimException(String cubeName, String dimName, String fileName, String reason) {
			super(1414, new Object[] { cubeName, dimName, fileName, reason });
		}
	}

	public static class DimensionReadIOException extends CubeException {
		public DimensionReadIOException(String cubeName, String dimName, String fileName, String reason) {
			super(1415, new Object[] { cubeName, dimName, fileName, reason });
		}
	}

	public static class MemberCacheInternalError extends CubeException {
		public MemberCacheInternalError(String cubeName, String dimName, String fileName, String reason) {
			super(1416, new Object[] { cubeName, dimName, fileName, reason });
		}
	}

	public static class MemberCacheIndexInternalError extends CubeException {
		public MemberCacheIndexInternalError(String cubeName, String indexName, String reason) {
			super(1417, new Object[] { cubeName, indexName, reason });
		}
	}

	/**
	 * The argument array puts the file name before the cube name, the reverse of the parameter
	 * order; the next three classes do the same, so message positions differ from constructor
	 * positions.
	 */
	public static class IndexFileCreateException extends CubeException {
		public IndexFileCreateException(String cubeName, String fileName) {
			super(1418, new Object[] { fileName, cubeName });
		}
	}

	public static class IndexFileDeleteException extends CubeException {
		public IndexFileDeleteException(String cubeName, String fileName) {
			super(1419, new Object[] { fileName, cubeName });
		}
	}

	public static class IndexFileNotFoundException extends CubeException {
		public IndexFileNotFoundException(String cubeName, String fileName) {
			super(1420, new Object[] { fileName, cubeName });
		}
	}

	public static class DimFileDeleteException extends CubeException {
		public DimFileDeleteException(String cubeName, String fileName) {
			super(1421, new Object[] { fileName, cubeName });
		}
	}

	public static class CacheDirUnspecifiedException extends CubeException {
		public CacheDirUnspecifiedException(String cubeName) {
			super(1422, new Object[] { cubeName });
		}
	}

	public static class CacheDirCreateException extends CubeException {
		public CacheDirCreateException(String dirName) {
			super(1423, new Object[] { dirName });
		}
	}

	public static class CacheDirWriteException extends CubeException {
		public CacheDirWriteException(String dirName) {
			super(1424, new Object[] { dirName });
		}
	}

	/**
	 * Both overloads use message 1462; one fills the axis argument with a number and the other
	 * with text.
	 */
	public static class DrillthroughCalcMemberFoundOnAxis extends CubeException {
		public DrillthroughCalcMemberFoundOnAxis(int axisNum) {
			super(1462, new Object[] { new Integer(axisNum) });
		}
		public DrillthroughCalcMemberFoundOnAxis(String axis) {
			super(1462, new Object[] { new String(axis) });
		}
	}

	public static class DrillthroughMoreThanOneTupleOnAxis extends CubeException {
		public DrillthroughMoreThanOneTupleOnAxis(int axisNum) {
			super(1463, new Object[] { new Integer(axisNum) });
		}
	}

	public static class MissingDrillthrough extends CubeException {
		public MissingDrillthrough() {
			super(1464);
		}
	}

	public static class InvalidMaxrows extends CubeException {
		public InvalidMaxrows() {
			super(1465);
		}
	}

	public static class DrillthroughInvalidFunctionUse extends CubeException {
		public DrillthroughInvalidFunctionUse(String name) {
			super(1467, new Object[] { new String(name) });
		}
	}

	public static class DrillthroughInvalidMember extends CubeException {
		public DrillthroughInvalidMember(String name) {
			super(1466, new Object[] { new String(name) });
		}
	}

	public static class DrillthroughInvalidType extends CubeException {
		public DrillthroughInvalidType(String name) {
			super(1468, new Object[] { new String(name) });
		}
	}


	public static class DrillthroughLevelKeyNotFound extends CubeException {
		public DrillthroughLevelKeyNotFound(int num, String name) {
			super(1469, new Object[] { new Integer(num), new String(name) });
		}
	}


	public static class DrillthroughSortExprNotFound extends CubeException {
		public DrillthroughSortExprNotFound(int num, String name) {
			super(1470, new Object[] { new Integer(num), new String(name) });
		}
	}


	public static class DrillthroughPropertiesNotFound extends CubeException {
		public DrillthroughPropertiesNotFound(String prop, String name) {
			super(1471, new Object[] { new String(prop), new String(name) });
		}
	}


	public static class InvalidArgumentInGenerate extends CubeException {
		public InvalidArgumentInGenerate(String arg) {
			super(1477, new Object[] { new String(arg) });
		}
	}


	public static class InvalidDelimiterUseInGenerate extends CubeException {
		public InvalidDelimiterUseInGenerate(String delimiter) {
			super(1478, new Object[] { new String(delimiter) });
		}
	}


	public static class InvalidALLUseInGenerate extends CubeException {
		public InvalidALLUseInGenerate() {
			super(1479);
		}
	}


	public static class SetLimitedToOneHierarchy extends CubeException {
		public SetLimitedToOneHierarchy(String functionName) {
			super(1482, new Object[] { new String(functionName) });
		}
	}


	/**
	 * Takes any message number from the caller, with or without arguments, so the text depends
	 * entirely on the number passed.
	 */
	public static class XMLAGenericException extends CubeException {
		public XMLAGenericException(int error) {
			super(error);
		}
		public XMLAGenericException(int error, Object[] args) {
			super(error, args);
		}
	}

	public static class ResultSetClosed extends CubeException {
		public ResultSetClosed() {
			super(2292);
		}
	}

	public static class InvalidLocationOrOrdinal extends CubeException {
		public InvalidLocationOrOrdinal() {
			super(2293);
		}
	}

	public static class IllegalMetadataObjectName extends CubeException {
		public IllegalMetadataObjectName(String name) {
			super(2294, new Object[]{name});
		}
	}

	public static class NoSuchMetadataObject extends CubeException {
		public NoSuchMetadataObject(String name) {
			super(2295, new Object[]{name});
		}
	}

	public static class XMLAException extends CubeException {
		private int faultCode;
		/**
		 * Varargs parameters arrive as an Object array and go straight to the numeric constructor.
		 * The fault code is also stored so callers can read it without parsing the text.
		 */
		public XMLAException(int faultCode, Object... params) {
			super(faultCode, params);

			this.faultCode = faultCode;
		}

		public int getFaultCode() {
			return this.faultCode;
		}
	}


	/**
	 * Extends XMLAException, so it can be caught as one and reports 2296 from getFaultCode, with
	 * the expected and actual texts as the message arguments.
	 */
	public static class XMLAParserError extends CubeException.XMLAException {
		public XMLAParserError(String expected, String actual) {
			super(2296, expected, actual);
		}
	}

	/**
	 * The message number comes from the caller; the two overloads differ only in whether the base
	 * cube names are added as a second argument.
	 */
	public static class VirtualCubeOperationError extends CubeException {
		public VirtualCubeOperationError(int errID, String virtualCube, String baseCubes) {
			super(errID, new Object[]{ virtualCube, baseCubes });
		}

		public VirtualCubeOperationError(int errID, String virtualCube) {
			super(errID, new Object[]{ virtualCube });
		}
	}

	/**
	 * Passes the caller's message number and varargs arguments through unchanged.
	 */
	public static class InvalidSecurityPolicyException extends CubeException {
		public InvalidSecurityPolicyException(int messageID, Object... messageArgs) {
			super(messageID, messageArgs);
		}
	}

	/**
	 * Like the single-name form of VirtualCubeOperationError: the caller chooses the number, and
	 * the cube name is the only argument.
	 */
	public static class CubeOperationError extends CubeException {
		public CubeOperationError(int errID, String cube) {
			super(errID, new Object[]{cube});
		}
	}
}
