/*
 * Keeps the language as a Locale beside the parameters inherited from ParameterizedHeaderBase, and
 * the q value lives among those parameters as text. A copy reuses the same Locale object. Equality
 * needs both super.equals and an equal language. Encoding writes the language first and then hands
 * over to the base class for the rest.
 */
package com.garsavio.ob.ocsipra;

import java.util.Locale;

import javax.sip.InvalidArgumentException;
import javax.sip.header.AcceptLanguageHeader;

/**
 * The Accept-Language header: a language range ("*" for any), with a q parameter. Without a
 * language the value is empty.
 */
public class AcceptLanguageHeaderImpl extends ParameterizedHeaderBase implements AcceptLanguageHeader {
    /**
     * Null when no language was given or set; then encodeBody writes nothing for it.
     */
    private Locale language;

    public AcceptLanguageHeaderImpl() {
        super("Accept-Language");
    }

    public AcceptLanguageHeaderImpl(Locale language) {
        this();
        this.language = language;
    }

    protected AcceptLanguageHeaderImpl(AcceptLanguageHeaderImpl other) {
        super(other);
        // Locale is immutable, so the copy can share the same object.
        this.language = other.language;
    }

    @Override
    public AcceptLanguageHeaderImpl clone() {
        return new AcceptLanguageHeaderImpl(this);
    }

    @Override
    public Locale getAcceptLanguage() {
        return language;
    }

    @Override
    public void setAcceptLanguage(Locale language) {
        this.language = language;
    }

    /**
     * @return the q parameter, or -1 when absent.
     */
    @Override
    public float getQValue() {
        String q = getParameter(Q_PARAM);
        // -1 marks an absent q; a non-numeric q makes Float.parseFloat throw
        // NumberFormatException.
        return q == null ? -1 : Float.parseFloat(q);
    }

    @Override
    public void setQValue(float q) throws InvalidArgumentException {
        // Inclusive range: 0 and 1 are accepted, -0.1 and 1.5 throw.
        if (q < 0 || q > 1) {
            throw new InvalidArgumentException("invalid q: " + q);
        }
        storeParameter(Q_PARAM, Float.toString(q));
    }

    @Override
    public boolean equals(Object other) {
        // The language check is null-safe: two headers without a language are equal when
        // super.equals holds.
        return other instanceof AcceptLanguageHeaderImpl && super.equals(other)
                && (language == null ? ((AcceptLanguageHeaderImpl) other).language == null : language.equals(((AcceptLanguageHeaderImpl) other).language));
    }

    @Override
    public EncodeBuffer encodeBody(EncodeBuffer buffer) {
        if (language != null) {
            // The language is formatted by the Content-Language encoder, so both headers write a
            // Locale in the same form.
            ContentLanguageHeaderImpl.encodeLanguage(language, buffer);
        }
        return super.encodeBody(buffer);
    }
}
