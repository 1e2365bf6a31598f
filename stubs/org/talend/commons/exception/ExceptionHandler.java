// Stand-in for the host IDE's exception handler: prints what it is given.
package org.talend.commons.exception;

public class ExceptionHandler {

    public static void process(Throwable ex) {
        ex.printStackTrace();
    }

    public static void log(String message) {
        System.err.println(message);
    }

    public static void logDebug(String message) {
        System.out.println(message);
    }
}
