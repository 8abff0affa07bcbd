/*
 * Defines integer log levels from VERBOSE (0) to ERROR (4), with NONE (-1) as the "no level"
 * value. It maps each of the five levels to and from a one-letter code. Values outside the range
 * map to "", and unknown letters map to NONE. The letter match is case-sensitive, so "d" gives
 * NONE.
 */
package it.norbero.callforwarding_sdk.logger.models;

public class LogPriority {
    public static final int NONE                        = -1;
    public static final int VERBOSE                     = 0;
    public static final int DEBUG                       = 1;
    public static final int INFO                        = 2;
    public static final int WARNING                     = 3;
    public static final int ERROR                       = 4;

    public static String toString(int priority){
        switch (priority){
            case VERBOSE: return "V";
            case DEBUG: return "D";
            case INFO: return "I";
            case WARNING: return "W";
            case ERROR: return "E";
        }
        return "";
    }

    public static int fromString(String s){
        switch (s){
            case "V": return VERBOSE;
            case "D": return DEBUG;
            case "I": return INFO;
            case "W": return WARNING;
            case "E": return ERROR;
        }
        return NONE;
    }
}
