/*
 * Turns a throwable's printed stack trace, causes included, into one string built in memory.
 */
package com.lordalio.sys.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraceUtil {

	public static String getStackTrace(Throwable throwable) {
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
