/*
 * Stand-in for the crash reporting service, which no registry here serves in a form that runs.
 * It only keeps the user details the app hands it; nothing is sent anywhere.
 */
package com.crashlytics.android;

public class Crashlytics {
    private static String userIdentifier;
    private static String userEmail;

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setUserEmail(String email) {
        userEmail = email;
    }
}
