package com.ibm.ba.flint.launcher.logging;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * One log event written by the server process as a line of JSON and replayed on this side's
 * loggers by a {@link LogEventHandler}. Keys: loggerName, level, message, threadName, ndc,
 * locationInfo, throwable (array of the stack trace's lines), mdc (object of strings).
 */
public class LogEvent {
    private String loggerName;
    private LogLevel level = LogLevel.INFO;
    private String message;
    private String threadName;
    private String ndc;
    private String locationInfo;
    private String[] throwable;
    private Map<String, String> mdc;

    /**
     * Fills this event from its JSON form. A missing or unknown level reads as INFO.
     */
    public void deserialize(JSONObject obj) {
        loggerName = string(obj, "loggerName");
        if (null == loggerName) {
            loggerName = "flint";
        }
        String levelName = string(obj, "level");
        level = LogLevel.INFO;
        if (null != levelName) {
            for (LogLevel l : LogLevel.values()) {
                if (l.name().equalsIgnoreCase(levelName)) {
                    level = l;
                }
            }
        }
        message = string(obj, "message");
        threadName = string(obj, "threadName");
        ndc = string(obj, "ndc");
        locationInfo = string(obj, "locationInfo");
        Object lines = obj.get("throwable");
        if (lines instanceof JSONArray) {
            JSONArray array = (JSONArray) lines;
            throwable = new String[array.size()];
            for (int i = 0; i < throwable.length; ++i) {
                throwable[i] = String.valueOf(array.get(i));
            }
        } else {
            throwable = null;
        }
        Object map = obj.get("mdc");
        mdc = null;
        if (map instanceof JSONObject) {
            mdc = new HashMap<>();
            for (Object key : ((JSONObject) map).keySet()) {
                mdc.put(String.valueOf(key), String.valueOf(((JSONObject) map).get(key)));
            }
        }
    }

    private static String string(JSONObject obj, String key) {
        Object value = obj.get(key);
        return null == value ? null : value.toString();
    }

    public String getLoggerName() {
        return loggerName;
    }

    public LogLevel getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public String getThreadName() {
        return threadName;
    }

    public String getNdc() {
        return ndc;
    }

    public String getLocationInfo() {
        return locationInfo;
    }

    public String[] getThrowable() {
        return throwable;
    }

    public Map<String, String> getMdc() {
        return mdc;
    }
}
