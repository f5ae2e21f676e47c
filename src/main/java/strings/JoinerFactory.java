/*
 * Builds a new StringJoiner per call; StringJoiner throws NullPointerException if any argument is
 * null.
 */
package strings;

import java.util.StringJoiner;

public abstract class JoinerFactory {
    public static StringJoiner newJoiner(CharSequence separator, CharSequence prefix, CharSequence suffix) {
        return new StringJoiner(separator, prefix, suffix);
    }
}
