/*
 * Content-Language header holding a java.util.Locale. Encoding writes only the language and the
 * country, so any variant in the Locale is not written, while equals compares whole Locales: two
 * headers can encode alike and still differ. encodeLanguage is static and package-visible, usable
 * without an instance.
 */
package com.garsavio.ob.ocsipra;

import java.util.Locale;

import javax.sip.header.ContentLanguageHeader;

/**
 * The Content-Language header: one language tag such as "en" or "en-GB".
 */
public class ContentLanguageHeaderImpl extends BaseHeader implements ContentLanguageHeader {
    private Locale language;

    public ContentLanguageHeaderImpl(Locale language) {
        super("Content-Language");
        this.language = language;
    }

    protected ContentLanguageHeaderImpl(ContentLanguageHeaderImpl other) {
        super(other);
        this.language = other.language;
    }

    @Override
    public ContentLanguageHeaderImpl clone() {
        return new ContentLanguageHeaderImpl(this);
    }

    @Override
    public Locale getContentLanguage() {
        return language;
    }

    @Override
    public void setContentLanguage(Locale language) {
        this.language = language;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ContentLanguageHeaderImpl && language.equals(((ContentLanguageHeaderImpl) other).language);
    }

    @Override
    public EncodeBuffer encodeBody(EncodeBuffer buffer) {
        return encodeLanguage(language, buffer);
    }

    /**
     * Writes the language, then "-" and the country when there is one.
     */
    static EncodeBuffer encodeLanguage(Locale language, EncodeBuffer buffer) {
        buffer.append(language.getLanguage());
        // An empty country, as in a Locale for "en", writes just "en"; language "en" with country
        // "GB" writes "en-GB".
        if (language.getCountry().length() > 0) {
            buffer.append('-').append(language.getCountry());
        }
        return buffer;
    }
}
