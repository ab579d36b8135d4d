/*
 * Builds one Settings from five empty Values when the class loads, and getInstance returns that
 * same object on every call.
 */
package app.defaults;

import na.Values;

public final class DefaultHolder {

    // Shared default configuration instance.
    private static final Config instance = new Settings(Values.empty(), Values.empty(), Values.empty(), Values.empty(), Values.empty());

    public static final Config getInstance() {

        return instance;
    }
}
