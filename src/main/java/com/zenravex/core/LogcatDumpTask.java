/*
 * Runs logcat for entries since the SDK start time and drops lines by priority. It shortens each
 * line that parses and collapses repeated messages. Every line appended is escaped into a quoted
 * JSON string.
 */
package com.zenravex.core;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collects logcat lines since ZenraVex.startTime into a JSON "data" array for
 * EventSender.sendLogcatDump. Nothing is sent unless at least one line parsed and passed the
 * filters.
 */
public final class LogcatDumpTask implements Runnable {

    public final void run() {
        try {

            // This format matches logcat's time form for -t, so logcat prints the lines since that
            // time instead of a line count.
            final String timeStamp =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                            .format(ZenraVex.startTime.getTime());

            final Process process =
                    Runtime.getRuntime().exec(new String[]{"logcat", "-t", timeStamp});
            final BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            final StringBuilder sb = new StringBuilder();
            sb.append("\"data\": [");

            String line;
            String lastMessage = "";
            String lastTime = "";
            int numIdenticalLines = 0;
            boolean first = true;
            int lines = 0;

            while ((line = bufferedReader.readLine()) != null) {
                // Group 1 is the date and time, 2 the one-letter priority, 3 the tag and 4 the
                // message; the two numeric columns (pid and tid in threadtime output) are skipped.
                final Pattern p = Pattern.compile(
                        "^([\\d-]+\\s+[\\d:.]+)\\s+\\d+\\s+\\d+\\s+([A-Z])\\s+(.*?)\\s*:\\s*" +
                                "(.*)");
                final Matcher m = p.matcher(line);
                if (m.find()) {
                    final String time = m.group(1);
                    final String priority = m.group(2);
                    final String tag = m.group(3);
                    final String message = m.group(4);
                    if (priority == null || priority.equals("W") || priority.equals("D") ||
                            priority.equals("V")) {
                        continue;
                    } else if (EventSender.logLevel != 0 && (priority.equals("I") ||
                            (EventSender.logLevel != 1 && priority.equals("E")))) {
                        continue;
                    } else if (message == null || time == null) {
                        continue;
                    }
                    // A repeated message with a different time is counted, not emitted; lastTime
                    // keeps the first copy's time, so a repeat with that same time is kept.
                    if (message.equals(lastMessage) && !time.equals(lastTime)) {
                        numIdenticalLines++;
                        continue;
                    }
                    line = time + " " + priority + " " + tag + ": " + message;
                    // Only parsed lines are counted; unmatched lines are still appended raw below
                    // but cannot trigger a send by themselves.
                    lines++;
                    lastTime = time;
                    lastMessage = message;
                }

                // Escape characters
                line = line.replace("\\", "\\\\");
                // Backslashes are escaped first so the ones added before quotes are not doubled.
                line = line.replace("\"", "\\\"");

                if (!first) {
                    sb.append(",");
                } else {
                    first = false;
                }

                // The note goes before the next emitted line, so a run of duplicates at the very
                // end is never reported.
                if (numIdenticalLines > 0) {
                    sb.append("\"Skipped " + numIdenticalLines + " identical lines!\",");
                    numIdenticalLines = 0;
                }

                sb.append("\"" + line + "\"");
            }
            bufferedReader.close();
            process.destroy();

            sb.append("]");

            if (lines <= 0) {
                SdkHelper.logDebug("Not sending LogCat dump, no data found!");
            } else {
                EventSender.sendLogcatDump(sb);
            }

        } catch (Exception e) {
            ExceptionLogger.log(e, new StringBuilder("Could not get LogCat dump, sad times. ")
                    .append(e.getClass().getName()).append(". "), "ZenraVex.Core");
        }
    }

}
