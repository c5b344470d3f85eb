/*
 * Presents the Subject header's text as its subject: getSubject and setSubject read and write the
 * plain value held by the extension-header base, and clone copies through the protected copy
 * constructor.
 */
package com.garsavio.ob.ocsipra;

import javax.sip.header.SubjectHeader;

/**
 * The Subject header.
 */
public class SubjectHeaderImpl extends ExtensionHeaderImpl implements SubjectHeader {
    public SubjectHeaderImpl(String subject) {
        super("Subject", subject);
    }

    protected SubjectHeaderImpl(SubjectHeaderImpl other) {
        super(other);
    }

    @Override
    public SubjectHeaderImpl clone() {
        return new SubjectHeaderImpl(this);
    }

    @Override
    public String getSubject() {
        return getValue();
    }

    @Override
    public void setSubject(String subject) {
        setValue(subject);
    }
}
