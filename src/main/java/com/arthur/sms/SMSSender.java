/*
 * Sends one SMS per call as a UTF-8 form POST of to and text to the gateway address. It logs the
 * gateway's answer, split into sent for 2xx and refused otherwise, or the stack trace when the I/O
 * fails. The gateway property is read on each call, so a change takes effect with the next
 * message.
 */
package com.arthur.sms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Hands SMS messages to an SMS gateway over HTTP: a form POST of <code>to</code> and
 * <code>text</code> to the address in the system property <code>sms.gateway</code>. Each outcome
 * goes to the log file through {@link SMSLogger}.
 */
public class SMSSender {

    private static final String DEFAULT_GATEWAY = "http://localhost:8787/sms";

    private final SMSLogger logger = new SMSLogger();

    /**
     * Never throws, so that one bad contact does not stop the others.
     */
    public void sendSMS(String recipient, String message) {
        try {
            HttpURLConnection connection = (HttpURLConnection) URI.create(
                    System.getProperty("sms.gateway", DEFAULT_GATEWAY)).toURL().openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Both values are percent-encoded so that an & or = inside a number or message cannot
            // split the form; for example, a&b becomes a%26b.
            String form = "to=" + URLEncoder.encode(recipient, UTF_8) + "&text=" + URLEncoder.encode(message, UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(UTF_8));
            }
            // This sends the request and reads the status; 4xx and 5xx codes are returned here
            // rather than thrown, so they reach the refused branch.
            int status = connection.getResponseCode();
            // getInputStream throws for codes 400 and up, so the error stream is read for those;
            // it can be null, which gives an empty answer.
            InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String answer = body == null ? "" : new String(body.readAllBytes(), UTF_8).trim();
            // Any 2xx counts as sent: 200/100 is 2, while 400/100 is 4 and goes to the refused
            // line.
            if (status / 100 == 2) {
                logger.log("Sent to " + recipient + ": " + answer);
            } else {
                logger.log("Refused for " + recipient + ": " + status + " " + answer);
            }
        } catch (IOException ex) {
            logger.logExceptionStackTrace(ex);
        }
    }
}
