package com.parse;

/** Parse's statics outlive a Robolectric test: this clears them before the next application starts. */
public class ParseReset {
    public static void reset() {
        Parse.disableLocalDatastore();
        Parse.destroy();
    }
}
