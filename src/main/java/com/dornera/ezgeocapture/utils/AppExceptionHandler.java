/*
 * Uncaught-exception handler that turns a crash into a text report and then passes the crash on.
 * The Context constructor stores the context, creates a GeoInformationLog over it and saves
 * whichever handler is the thread default at that moment. uncaughtException formats the stack
 * trace, app version and Build fields into one string and passes it to prepareLog. It then
 * delegates to the saved handler and finally kills its own process. Only the Context constructor
 * sets these fields, so the no-argument one leaves them null.
 */
package com.dornera.ezgeocapture.utils;

import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * The Class AppExceptionHandler.
 */
public class AppExceptionHandler implements Thread.UncaughtExceptionHandler
{

	// ================================================================================================================
	// PROPERTIES
	// ================================================================================================================

	/** The m_context. */
	private Context							m_context					= null;

	/** The m_obj log. */
	private GeoInformationLog				m_objLog					=	null;

	/** The m_default ueh. */
	private Thread.UncaughtExceptionHandler	m_defaultUEH				= null;

	/** The LINE_SEPARATOR. */
	private final String					LINE_SEPARATOR				= "\n";

	// ================================================================================================================
	// CONSTRUCTOR
	// ================================================================================================================
	/**
	 * Instantiates a new app exception handler.
	 */
	public AppExceptionHandler()
	{

	}

	/**
	 * Instantiates a new app exception handler.
	 * 
	 * @param p_context
	 *            the p_context
	 */
	public AppExceptionHandler(Context p_context)
	{
		m_context = p_context;
		m_objLog = new GeoInformationLog(m_context);
		// The default handler is read at construction time, so this object must be created before
		// it is installed as the default handler. If it were built afterwards, it would capture
		// itself and delegate to itself endlessly.
		m_defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	// ================================================================================================================
	// OVERRIDDEN METHODS
	// ================================================================================================================
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread, java.lang.Throwable)
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		// Printing the throwable into a PrintWriter over a StringWriter yields the full stack
		// trace, including any cause chain, as a single String.
		final Writer		result			= new StringWriter();
		final PrintWriter	printWriter		= new PrintWriter(result);
		e.printStackTrace(printWriter);
		final String appVersion = Utils.getApplicaitonVersionName(m_context);
		final String stacktrace = result.toString();

		final String brand = Build.BRAND;
		final String device = Build.DEVICE;
		final String modelVersion = Build.MODEL;
		final String id = Build.ID;
		final String product = Build.PRODUCT;

		final int sdkVersion = Build.VERSION.SDK_INT;
		final String release = Build.VERSION.RELEASE;
		final String incremental = Build.VERSION.INCREMENTAL;

		StringBuilder errorReport = new StringBuilder();

		// The report has four sections, in order: app version, cause, device and firmware. Each
		// heading is followed by its values and blank-line separators; for example, the firmware
		// section has a line with "SDK: " followed by the integer API level.
		errorReport.append("************ App Version ************\n");
		errorReport.append(appVersion);
		errorReport.append(LINE_SEPARATOR);
		errorReport.append(LINE_SEPARATOR);
		errorReport.append("************ CAUSE OF ERROR ************");
		errorReport.append(LINE_SEPARATOR);
		errorReport.append(LINE_SEPARATOR);
		errorReport.append(stacktrace);
		errorReport.append(LINE_SEPARATOR);
		errorReport.append("************ DEVICE INFORMATION ***********");
		errorReport.append(LINE_SEPARATOR);
		errorReport.append("Brand: ");
		errorReport.append(brand);
		errorReport.append(LINE_SEPARATOR);
		errorReport.append("Device: ");
		errorReport.append(device);
		errorReport.append(LINE_SEPARATOR);
		errorReport.append("Model: ");
		errorReport.append(modelVersion);
		errorReport.append(LINE_SEPARATOR);
		errorReport.append("Id: ");
		errorReport.append(id);
		errorReport.append(LINE_SEPARATOR);
		errorReport.append("Product: ");
		errorReport.append(product);
		errorReport.append(LINE_SEPARATOR);
		errorReport.append(LINE_SEPARATOR);
		errorReport.append("************ FIRMWARE ************");
		errorReport.append(LINE_SEPARATOR);
		errorReport.append("SDK: ");
		errorReport.append(sdkVersion);
		errorReport.append(LINE_SEPARATOR);
		errorReport.append("Release: ");
		errorReport.append(release);
		errorReport.append(LINE_SEPARATOR);
		errorReport.append("Incremental: ");
		errorReport.append(incremental);
		errorReport.append(LINE_SEPARATOR);
		errorReport.append(LINE_SEPARATOR);
		// The report is written before delegating, because the saved handler may end the process
		// before anything after it runs.
		m_objLog.prepareLog(errorReport.toString());

		m_defaultUEH.uncaughtException(t, e);

		// Reached only if the previous handler returns: the process ends here instead.
		Process.killProcess(Process.myPid());
	}
}
