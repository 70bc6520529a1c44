/*
 * Defines the base checked exception for the admin backend and a set of nested subclasses, each
 * tied to one message identifier. A subclass constructor passes its locale, identifier and
 * arguments up to the four-argument constructor. That constructor fetches the format string
 * through AdminMessage.getString and fills it with String.format in the same locale. The text is
 * fixed at construction and stored in mMessage, which getMessage and getLocalizedMessage both
 * return, so no later locale changes it. A cause, when one is given, is attached with initCause.
 */
package com.ibm.cubeservices.mdx.common;

import java.util.Locale;

/**
 * Abstract super class for all exceptions thrown in Admin backend.
 */
public abstract class AdminException extends Exception {

	/**
	 * Shared empty argument array for messages without placeholders. With no arguments,
	 * String.format returns the format text unchanged as long as it has no specifier that needs an
	 * argument.
	 */
	private static final Object[] mEmptyArgs = new Object[] {};

	/**
	 * Message of this exception, created using admin's localized error
	 * message catalogue.
	 */
	String mMessage;
	
	/**
	 * The constructors are package-private, so only classes in this package, such as the nested
	 * subclasses below, can extend AdminException.
	 */
	AdminException(Locale ulocale, String msgid, Object[] objs) {
		this(ulocale, msgid, objs, null);
	}

	AdminException(Locale ulocale, String msgid) {
		this(ulocale, msgid, mEmptyArgs);
	}

	/**
	 * A cause given without arguments is only attached; its own message does not appear in the
	 * formatted text.
	 */
	AdminException(Locale ulocale, String msgid, Throwable reason) {
		this(ulocale, msgid, mEmptyArgs, reason);
	}
	
	/**
	 * Create exception for the provided user locale, message identifier and
	 * argument list.
	 * 
	 * @param ulocale
	 *            the user locale
	 * @param msgId
	 *            the error message identifier
	 * @param args
	 *            arguments to fill out the error message
	 * 
	 * @param reason
	 *            Cause of this exception, if known, else <code>null</code>
	 */
	AdminException(Locale ulocale, String msgId, Object[] args, Throwable reason) {
		// If msgId is missing from the bundle, AdminMessage returns an Unknown string id text
		// instead of throwing, and that text is formatted like any other.
		String fmt = AdminMessage.getString(msgId, ulocale);
		// The arguments must cover the specifiers in the format: too few makes String.format
		// throw, while extra ones are ignored. Passing ulocale makes locale-sensitive conversions
		// such as numbers follow the user locale.
		mMessage = String.format(ulocale, fmt, args);
    	// initCause may be called only once per Throwable, so skipping it for a null reason leaves
    	// the cause free to be set later.
    	if (reason != null)
    	    initCause(reason);
	}

	private AdminException() {

	}

	private void setMessage(String msg) {
		mMessage = msg;
	}

	/**
	 * Get a displayable message for <code>ex</code>.
	 * 
	 * @param ex
	 *            Exception for which message is desired
	 * @return The exception's message, if any, else the exception class name.
	 */
	public static String getExceptionMsg(Exception ex) {
		// Falls back to the class name when the message is null, so a new IllegalStateException()
		// with no message yields java.lang.IllegalStateException.
		return (ex.getMessage() != null ? ex.getMessage() : ex.getClass()
				.getName());
	}

	// ---- java.lang.Exception overrides ----
	/**
	 * {@inheritDoc} This is synonymous with {@link #getLocalizedMessage}.
	 */
	@Override
	public String getMessage() {
		// Both accessors, and Throwable.toString through getLocalizedMessage, show the
		// preformatted mMessage. Throwable's own detail message stays null, because only its
		// no-argument super constructor is called.
		return getLocalizedMessage();
	}

	/**
	 * {@inheritDoc} The message in this exception is already locale-specific,
	 * hence it does not vary with request browser locale.
	 */
	@Override
	public String getLocalizedMessage() {
		return mMessage;
	}

	// ---- specific admin exceptions ----

	public static class RepositoryNameNotFoundException extends AdminException {
		public RepositoryNameNotFoundException(final Locale locale,
				final Throwable throwable) {
			// The repository exceptions keep the underlying throwable only as the cause; their
			// messages take no arguments.
			super(locale, "REP_NAME_NOT_FOUND", throwable);
		}
	}

	public static class RepositoryErrorGettingCubesException extends
			AdminException {
		public RepositoryErrorGettingCubesException(final Locale locale,
				final Throwable throwable) {
			super(locale, "REP_ERROR_GETTING_CUBES", throwable);
		}
	}

	public static class RepositoryNamingException extends AdminException {
		public RepositoryNamingException(final Locale locale,
				final Throwable throwable) {
			super(locale, "META_CANNOT_ADD_CUBE", throwable);
		}
	}

	public static class MetaDataRepositoryException extends AdminException {
		public MetaDataRepositoryException(final Locale locale,
				final Throwable throwable) {
			super(locale, "META_REPO_EXCEPTION", throwable);
		}
	}

	public static class MetadataHasNotSingleMDSchema extends AdminException {
		public MetadataHasNotSingleMDSchema(final Locale locale, final int size) {
			// The int size is boxed to an Integer to fill the message's argument slot.
			super(locale, "META_FOUND_MORE_MDSCHEMA", new Object[] { size });
		}
	}

	public static class MetadataHasNullMDSchema extends AdminException {
		public MetadataHasNullMDSchema(final Locale locale) {
			super(locale, "META_NULL_MDSCHEMA");
		}
	}

	public static class bridgeCannotConvertException extends AdminException {
		public bridgeCannotConvertException(final Locale locale, final String msg) {
			super(locale, "META_BRIDGE_ERROR", new Object[] { msg });
		}
	}

	public static class MetadataInvalidNameException extends AdminException {
		public MetadataInvalidNameException(final Locale locale,
				final String name) {
			super(locale, "META_INVALID_NAME", new Object[] { name });
		}
	}

	public static class CubeServerNotFoundException extends AdminException {
		public CubeServerNotFoundException(final Locale locale,
				final String serverName) {
			super(locale, "REP_CUBESERVER_NOT_FOUND", new Object[] { serverName });
		}
	}

	public static class CubeNotFoundException extends AdminException {
		public CubeNotFoundException(final Locale locale, final String cubeName) {
			super(locale, "REP_CUBE_NOT_FOUND", new Object[] { cubeName });
		}
	}

	public static class ConfigFileNotFoundException extends AdminException {
		public ConfigFileNotFoundException(final Locale locale,
				final String cfgName) {
			super(locale, "REP_CONFIG_FILE_NOT_FOUND", new Object[] { cfgName });
		}
	}

	public static class NoSuchCubeException extends AdminException {
		public NoSuchCubeException(final Locale locale, final String name) {
			super(locale, "CMP_NOSUCHCUBE", new Object[] { name });
		}
	}

	public static class NoSuchCubeDeployedException extends AdminException {
		public NoSuchCubeDeployedException(final Locale locale,
				final String cubeName, final String serverName) {
			// Arguments are passed as cube name, then server name; the message's placeholders take
			// them in this order unless they use explicit indexes.
			super(locale, "REP_CUBE_NOT_DEPLOYED", new Object[] { cubeName,
					serverName });
		}
	}

	public static class SrvInvalidParamValueException extends AdminException {
		public SrvInvalidParamValueException(final Locale locale,
				final String paramName, final String paramValue,
				final String reason) {
			super(locale, "SRV_INVALID_PARAM_VALUE", new Object[] { paramName,
					paramValue, reason });
		}
	}

	public static class SrvInvalidParamNameException extends AdminException {
		public SrvInvalidParamNameException(final Locale locale,
				final String paramName) {
			super(locale, "SRV_INVALID_PARAM_NAME", new Object[] { paramName });
		}
	}

	public static class SrvInvalidServerNameException extends AdminException {
		public SrvInvalidServerNameException(final Locale locale,
				final String servername) {
			super(locale, "SRV_INVALID_SERVER_NAME",
					new Object[] { servername });
		}
	}

	public static class RelMissingInfoDataSourceException extends
			AdminException {
		public RelMissingInfoDataSourceException(final Locale locale,
				final String dataname) {
			super(locale, "REL_MISSING_INFO_DATASOURCE",
					new Object[] { dataname });
		}
	}

	public static class RelInvalidDataSourceNameException extends
			AdminException {
		public RelInvalidDataSourceNameException(final Locale locale,
				final String dataname) {
			super(locale, "REL_INVALID_DATASOURCE_NAME",
					new Object[] { dataname });
		}
	}

	public static class CannotUpdateLoggingParam extends AdminException {
		public CannotUpdateLoggingParam(Locale locale, String csName,
				String errorMsg) {
			super(locale, "CANNOT_UPDATE_LOGGING_PARAM", new Object[] { csName,
					errorMsg });
		}
	}

	public static class RelDataSourceNotFoundException extends AdminException {
		public RelDataSourceNotFoundException(final Locale locale,
				final String dataName) {
			super(locale, "REP_RELDATASOURCE_NOT_FOUND",
					new Object[] { dataName });
		}
	}

	public static class CubeServerAlreadyExists extends AdminException {
		public CubeServerAlreadyExists(final Locale locale,
				final String serverName) {
			super(locale, "REP_CUBESERVER_ALREADY_EXISTS", new Object[] { serverName });
		}
	}

	public static class RelDataSourceAlreadyExists extends AdminException {
		public RelDataSourceAlreadyExists(final Locale locale,
				final String dataName) {
			super(locale, "REP_RELDATASOURCE_ALREADY_EXISTS",
					new Object[] { dataName });
		}
	}

	public static class CubeAlreadyExists extends AdminException {
		public CubeAlreadyExists(final Locale locale, final String cubeName) {
			super(locale, "REP_CUBE_ALREADY_EXISTS", new Object[] { cubeName });
		}
	}

	public static class CubeInvalidParamValue extends AdminException {
		public CubeInvalidParamValue(final Locale locale,
				final String paramName, final Object paramValue,
				final String reason) {
			super(locale, "CUBE_INVALID_PARAM_VALUE", new Object[] { paramName,
					paramValue, reason });
		}
	}

	public static class CubeInvalidParamName extends AdminException {
		public CubeInvalidParamName(final Locale locale, final String paramName) {
			super(locale, "CUBE_INVALID_PARAM_NAME", new Object[] { paramName });
		}
	}

	public static class InvalidDBUrl extends AdminException {
		public InvalidDBUrl(final Locale locale, final String url) {
			super(locale, "REP_INVALID_DBURL", new Object[] { url });
		}
	}
	
	public static class SecurityDataLoadFailed extends AdminException {
		public SecurityDataLoadFailed(final Locale locale) {
			// A message with no arguments and no cause goes through the two-argument constructor
			// with the shared empty array.
			super(locale, "SEC_DATA_LOAD_FAILED");
		}
	}

	public static class SecurityDataSaveFailed extends AdminException {
		public SecurityDataSaveFailed(final Locale locale, final String txt) {
			super(locale, "SEC_DATA_SAVE_FAILED", new Object[] { txt});
		}
	}

	public static class SecurityTableNotFound extends AdminException {
		public SecurityTableNotFound(final Locale locale, final String txt) {
			super(locale, "SEC_TABLE_NOT_FOUND",new Object[] { txt });
		}
	}
	
	public static class SecurityQueryFailed extends AdminException {
		public SecurityQueryFailed(final Locale locale) {
			super(locale, "SEC_QUERY_FAILED");
		}
	}
	
	public static class SecurityUnexpectedResults extends AdminException {
		public SecurityUnexpectedResults(final Locale locale) {
			super(locale, "SEC_UNEXPECTED_RESULTS");
		}
	}
	
	public static class SecurityRemoveFailed extends AdminException {
		public SecurityRemoveFailed(final Locale locale, final String table, final String query) {
			// The table and the query text both become message arguments, in that order.
			super(locale, "SEC_REMOVE_FAILED", new Object[] {table, query});
		}
	}
	
	public static class SecurityUnknownException extends AdminException {
		public SecurityUnknownException(final Locale locale, final String txt) {
			super(locale, "SEC_UNKNOWN_EXCEPTION",new Object[] { txt });
		}
	}

	public static class SecurityNullParam extends AdminException {
		public SecurityNullParam(final Locale locale, final String txt) {
			super(locale, "SEC_NULL_PARAM",new Object[] { txt });
		}
	}
	
	public static class UpgradeError extends AdminException {
		public UpgradeError(final Locale locale, Exception e) {
			// The wrapped exception's message, or its class name when it has none, becomes the
			// single argument, and the exception itself becomes the cause.
			super(locale, "UPGRADE_ERROR",new Object[] { getExceptionMsg(e) } , e);
		}
		public UpgradeError(final Locale locale, String msg, Exception e) {
			// msg and the wrapped exception's text are joined with "; " into one argument. msg
			// "copy failed" and an exception with message "disk full" give "copy failed; disk
			// full".
			super(locale, "UPGRADE_ERROR",new Object[] { msg + "; " + getExceptionMsg(e) }, e);
		}
	}
	
    public static class BaseCubeNotDeployed extends AdminException {
        public BaseCubeNotDeployed(final Locale locale, String vc,
                final String csName, final String basecubeName) {
            // Takes the virtual cube name first, then the server name, then the base cube name.
            super(locale, "BASE_CUBE_NOT_DEPLOYED", new Object[] { vc,
                    csName, basecubeName });
        }
    }
    
    public static class VirtualCubeFoundDeployed extends AdminException {
        public VirtualCubeFoundDeployed(final Locale locale, String basecubeName, String vc) {
            super(locale, "VIRTUAL_CUBE_FOUND_DEPLOYED", new Object[] { basecubeName, vc });
        }
    }

    public static class VirtualCubeFound extends AdminException {
        public VirtualCubeFound(final Locale locale, String cubeName, String vcs) {
            super(locale, "VIRTUAL_CUBE_FOUND_IN_REPO", new Object[] {
                    cubeName, vcs });
        }
    }
}
