/*
 * Expands ${name} references in a character sequence by asking a Resolver for each name, turns $$
 * into one literal $, and keeps a reference unchanged when its name resolves to null. A
 * three-state scan copies text into a buffer only once the first replacement happens, so input
 * that needs none comes back as s.toString(). Two ready-made resolvers read system properties or a
 * Properties object.
 */
package com.garsavio.ob.ocsipra;

import java.io.File;
import java.util.Properties;

/*
 * Perform escape-sequence replacement on strings. The full set of escape-sequences supported is:
 * 
 * $$ => $ (also:$${foo} => "${foo}") ${system-property} ${/} => file separator
 */
public class Unquoter {
    private Unquoter() {
    }

    public static String replace(final CharSequence s) {
        return replace(s, new Resolver() {
            public String resolve(final String name) {
                // ${} is kept as written, ${/} becomes the platform file separator, and any other
                // name is looked up as a system property.
                if (name.equals("")) {
                    return null; // ${} is left as is
                }
                if (name.equals("/")) {
                    return File.separator;
                }
                try {
                    // A null result, like a SecurityException, leaves the reference in the output
                    // unchanged.
                    return System.getProperty(name);
                }
                catch (SecurityException e) {
                    return null; // leave the reference unreplaced
                }
            }
        });
    }

    public static String replace(final CharSequence s, final Properties properties) {
        return replace(s, new Resolver() {
            public String resolve(final String name) {
                return properties.getProperty(name);
            }
        });
    }

    public static String replace(final CharSequence s, final Resolver resolver) {
        if (s == null) {
            return null;
        }

        final int len = s.length();
        State state = State.NORMAL;
        int start = 0;
        int markStart = -1;
        char c;

        StringBuilder buff = null;

        for (int i = 0; i < len; i++) {
            c = s.charAt(i);

            switch (state) {
                case NORMAL:
                    if (c == '$') {
                        state = State.SAW_DOLLAR;
                    }
                    break;
                case SAW_DOLLAR:
                    // The first dollar is copied and start skips the second, so "a$${x}b" becomes
                    // "a${x}b", with the braces after $$ treated as plain text.
                    if (c == '$') {
                        if (buff == null) {
                            buff = new StringBuilder();
                        }
                        buff.append(s, start, i);
                        start = i + 1;
                        state = State.NORMAL;
                    }
                    else if (c == '{') {
                        // markStart points at the first name character; the "${" opener begins two
                        // characters before it.
                        markStart = i + 1;
                        state = State.IN_NAME;
                    }
                    else {
                        state = State.NORMAL;
                    }
                    break;
                // This state ignores '$' and '{', so "${a${b}}" looks up the name "a${b" at the
                // first '}', and an unclosed "${foo" stays as written.
                case IN_NAME:
                    if (c == '}') {
                        // Replace ${variable} with the variable value
                        String variable = s.subSequence(markStart, i).toString();

                        // For "${foo}bar" with foo mapped to X, the name is s[2,5) = "foo"; the
                        // text before markStart - 2 is copied, then "X", and start moves past '}',
                        // giving "Xbar".
                        String result = resolver.resolve(variable);
                        if (result != null) {
                            if (buff == null) {
                                buff = new StringBuilder();
                            }
                            buff.append(s, start, markStart - 2);
                            buff.append(result);
                            start = i + 1;
                        }
                        // When the resolver returns null, start is not moved, so the whole
                        // reference is copied later as ordinary text.
                        markStart = -1;
                        state = State.NORMAL;
                    }
                    break;
            }
        }

        if (buff == null) {
            return s.toString();
        }

        buff.append(s, start, len);

        return buff.toString();
    }

    private static enum State {
        NORMAL, SAW_DOLLAR, IN_NAME
    }

    public static interface Resolver {
        String resolve(String name);
    }
}
