/*
 * Appends time-stamped lines to a log file and turns an exception's stack trace into one such
 * entry. The file is fixed per instance from the sms.log system property, else sms.log in the
 * user's home. Write failures go to java.util.logging instead of the caller.
 */
package com.arthur.sms;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.time.LocalDateTime;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Appends time-stamped lines to the SMS log file: the path in the system property
 * <code>sms.log</code>, else <code>sms.log</code> in the user's home.
 */
public class SMSLogger {

    /**
     * Resolved once, when the object is built, so setting sms.log later only affects SMSLogger
     * instances created afterwards.
     */
    private final File logFile = new File(System.getProperty("sms.log",
            new File(System.getProperty("user.home"), "sms.log").getPath()));

    public void log(String line) {
        // Opening in append mode and closing after every line means no file handle stays open
        // between calls.
        try (Writer out = new FileWriter(logFile, true)) {
            out.write(LocalDateTime.now() + " " + line + System.lineSeparator());
        } catch (IOException ex) {
            Logger.getLogger(SMSLogger.class.getName()).log(Level.WARNING, "Cannot write to " + logFile, ex);
        }
    }

    public void logExceptionStackTrace(Exception ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        log(trace.toString());
    }
}
