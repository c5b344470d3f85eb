/*
 * Converts SOAP messages to and from two forms: HTTP messages and a binary stream format. For
 * HTTP, the headers become MIME headers and the body holds the XML. In the stream format,
 * writeSoapMessage emits a short header count, then each header name and value as modified UTF-8,
 * then the serialized message. readSoapMessage reads in the same order and passes the rest of the
 * stream to the message factory. createFaultMessage builds a fresh message whose body carries a
 * fault.
 */
package com.garsavio.soapra;

import com.garsavio.slee.resources.http.HttpMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public class SoapMessageUtil {
    SoapMessageUtil() {
    }

    static SOAPMessage parseHttpMessage(MessageFactory msgFactory, HttpMessage msg) throws SOAPException {
        // Build mime headers from HTTP message
        MimeHeaders headers = new MimeHeaders();
        // Each header name is copied with the value that getHeader returns for it.
        Iterator names = msg.getHeaderNames();
        while (names.hasNext()) {
            String name = (String) names.next();
            headers.addHeader(name, msg.getHeader(name));
        }

        try {
            // Parse the SOAP message
            ByteArrayInputStream content = new ByteArrayInputStream(msg.getContent());
            SOAPMessage soapMsg = msgFactory.createMessage(headers, content);
            // The factory reads the XML lazily, so the envelope is parsed here, where a body that is
            // not SOAP still throws.
            soapMsg.getSOAPPart().getEnvelope();
            content.close();
            return soapMsg;
        } catch (IOException e) {
            throw new SOAPException("Unexpected IOException", e);
        }
    }

    static void copyToHttpMessage(SOAPMessage msg, HttpMessage httpmsg) throws SOAPException {
        // Set HTTP content
        try {
            // Serialize the SOAP message
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            msg.writeTo(content);
            content.flush();
            httpmsg.setContent(content.toByteArray());
            content.close();
        } catch (IOException e) {
            throw new SOAPException("Unexpected IOException", e);
        }

        // Headers are read after writeTo, so they reflect the message as it was serialized.
        Iterator names = msg.getMimeHeaders().getAllHeaders();
        while (names.hasNext()) {
            MimeHeader header = (MimeHeader) names.next();
            httpmsg.setHeader(header.getName(), header.getValue());
        }
    }

    static SOAPMessage readSoapMessage(MessageFactory msgfac, DataInputStream in) throws IOException, SOAPException {
        // Parse the headers
        MimeHeaders headers = new MimeHeaders();
        // The count is a signed short, as written by writeSoapMessage. A negative count reads no
        // headers.
        final int nitems = in.readShort();
        for (int i = 0; i < nitems; i++) {
            String name = in.readUTF();
            String value = in.readUTF();
            headers.addHeader(name, value);
        }

        // The remainder of the stream is handed to the factory as the message content.
        return msgfac.createMessage(headers, in);
    }

    static void writeSoapMessage(SOAPMessage msg, DataOutputStream out) throws IOException, SOAPException {
        MimeHeaders headers = msg.getMimeHeaders();

        // Dump the headers
        short nitems = 0;
        // The count must come before the entries, so the headers are walked once to count them and
        // again to write them.
        for (Iterator i = headers.getAllHeaders(); i.hasNext(); i.next())
            nitems++;
        out.writeShort(nitems);

        for (Iterator i = headers.getAllHeaders(); i.hasNext();) {
            MimeHeader header = (MimeHeader) i.next();
            out.writeUTF(header.getName());
            out.writeUTF(header.getValue());
        }

        msg.writeTo(out);
    }

    public static SOAPMessage createFaultMessage(MessageFactory msgfac, String faultCode, String faultString) throws SOAPException {
        SOAPMessage farsponse = msgfac.createMessage();
        SOAPEnvelope env = farsponse.getSOAPPart().getEnvelope();
        // The fault code is qualified with the SOAP 1.1 envelope namespace and has no prefix.
        env.getBody().addFault(env.createName(faultCode, null, SOAPConstants.URI_NS_SOAP_ENVELOPE), faultString);
        return farsponse;
    }
}
