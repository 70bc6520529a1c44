/*
 * Single shared entry point for building value formats. One instance is created when the class is
 * initialised. It holds a TM1ValueFormatFactory and passes each build request to that factory
 * unchanged. Creating the instance records one service-start audit event.
 */
package com.ibm.cognos.qls.format;

import com.ibm.cognos.aurora.api.format.IValueFormat;
import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LogEventHelper;
import com.ibm.cognos.aurora.core.logging.LoggerManager;
import com.ibm.cognos.aurora.core.logging.ObjectType;
import com.ibm.cognos.aurora.core.logging.Status;
import com.ibm.cognos.qls.format.factory.IValueFormatFactory;
import com.ibm.cognos.qls.format.factory.TM1ValueFormatFactory;

import java.util.Locale;

public class QLSFormatService {
	private static final ILogger logger = LoggerManager.getLogger("ATHENA.core.qls_formatting");
	/**
	 * Created during class initialisation, so the audit event in the constructor is logged before
	 * getInstance can return anything.
	 */
	private static QLSFormatService qlsFormatService = new QLSFormatService();
	
	private final IValueFormatFactory formatFactory = new TM1ValueFormatFactory();
	
	private QLSFormatService() {
		logger.auditSystemEvent(LogEventHelper.createStartServiceEvent(ObjectType.QLSFORMATSERVICE,
				Status.SUCCESS));
	}
	
	public static QLSFormatService getInstance() {
		return qlsFormatService;
	}
	
	/**
	 * A null or empty format string, or a non-numeric or null data type, gives the shared
	 * NullValueFormat. A null locale falls back to the JVM default.
	 */
	public IValueFormat buildFormatInstance(String formatString, IDataType iDataType, Locale locale) {
		return getFormatFactory().createFormat(formatString, iDataType, locale);
	}
	
	public IValueFormatFactory getFormatFactory() {
		return formatFactory;
	}
}
