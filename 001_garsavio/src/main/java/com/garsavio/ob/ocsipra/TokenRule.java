package com.garsavio.ob.ocsipra;

/**
 * Character classes of the SIP grammar (RFC 3261 section 25, RFC 3966 for telephone numbers) that
 * the lexer reads tokens by. A rule that allows escapes also takes "%" followed by two hex digits.
 */
enum TokenRule {
    TOKEN("-.!%*_+`'~", false),
    OPTIONAL_TOKEN("-.!%*_+`'~", false),
    WORD("-.!%*_+`'~()<>:\\\"/[]?{}", false),
    OPAQUE("-.!%*_+`'~()<>:\\/[]?{}=&$#@|^", false),
    HOST("-.", false),
    USER("-_.!~*'()&=+$,;?/", true),
    PARAM_NAME("[]/:&+$-_.!~*'()", true),
    HEADER("[]/?:+$-_.!~*'()", true),
    PLUS_TOKEN("-.()", false),
    LOCAL_NUMBER("-.()*#ABCDEFabcdef", false),
    UNQUOTED_VALUE("-.!%*_+`'~:[]", false),
    HEX_DIGIT("ABCDEFabcdef", false);

    private final String others;
    private final boolean escapes;

    TokenRule(String others, boolean escapes) {
        this.others = others;
        this.escapes = escapes;
    }

    /**
     * Digits match every rule; letters every rule but the two phone-number rules and HEX_DIGIT,
     * which take only A-F among them.
     */
    boolean matches(char c) {
        if (c >= '0' && c <= '9') {
            return true;
        }
        boolean letter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
        if (letter && this != PLUS_TOKEN && this != LOCAL_NUMBER && this != HEX_DIGIT) {
            return true;
        }
        return others.indexOf(c) != -1;
    }

    boolean allowsEscapes() {
        return escapes;
    }
}
