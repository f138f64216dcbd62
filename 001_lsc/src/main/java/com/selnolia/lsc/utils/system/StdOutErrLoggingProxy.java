package com.selnolia.lsc.utils.system;

import java.io.PrintStream;

import org.apache.logging.log4j.Logger;

@SuppressWarnings("javadoc")
public class StdOutErrLoggingProxy {
	
	enum OutputType{
		E_OUT,
		E_ERROR
	}

	/**
	 * Shared by every proxy and read at print time, so each call to tieSystemOutAndErrToLog
	 * switches the logger for proxies created earlier too.
	 */
	private static Logger s_logger = null;

	/**
	 * redirect the system standard output to logger.info and the standard error to logger.error.
	 * 
	 * @param withLogger
	 */
	public static void tieSystemOutAndErrToLog(Logger withLogger){
		s_logger = withLogger;
		// The current streams are wrapped rather than replaced, so output still reaches the
		// console as well as the log.
		System.setOut(createLoggingProxy(System.out, OutputType.E_OUT));
		System.setErr(createLoggingProxy(System.err, OutputType.E_ERROR));
	}
	
	/**
	 * wraps the given stream so that printed strings are also written to the logger.
	 * 
	 * @param realPrintStream
	 * @param type
	 * @return
	 */
	public static PrintStream createLoggingProxy(final PrintStream realPrintStream, final OutputType type) {
		return new PrintStream(realPrintStream) {
			@Override																
			public void print(final String string) {
				// Writes to the wrapped stream first, so console output is kept whatever the
				// logger does.
				realPrintStream.print(string);  
				if (type == OutputType.E_OUT) {
					s_logger.info("[console] " + string);	
				}
				else {
					s_logger.error("[console] " + string);
				}
			}
		};
	}
}
