// Stand-in for Crashlytics Answers' CustomEvent: a named event, kept nowhere.
package com.crashlytics.android.answers;

public class CustomEvent {
    public CustomEvent(String name) {
    }
}
