package com.garsavio.ob.ocsipra;

import com.garsavio.javax.sip.SipProvider;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sip.SipException;
import javax.sip.SipListener;
import javax.sip.address.AddressFactory;
import javax.sip.header.CallIdHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;
import javax.slee.facilities.Tracer;

/**
 * Builds a SipStackImpl from the RA configuration and runs it together with the provider facades
 * made on it: start starts the stack and then the facades, stop deactivates the facades and stops
 * the stack, destroy also unbinds the facades.
 */
class SipStackManager implements SipNode {

    private final Tracer tracer;
    private final SipStackImpl stack;
    private final List<SipProviderFacade> facades = new CopyOnWriteArrayList<SipProviderFacade>();
    private volatile ProviderConfig nodeConfig;

    /**
     * @param stackConfig
     *            where the stack properties come from
     * @param nodeConfig
     *            where the node id comes from
     */
    SipStackManager(ProviderConfig stackConfig, ProviderConfig nodeConfig, Tracer tracer) {
        this.tracer = tracer;
        this.nodeConfig = nodeConfig;
        this.stack = new SipStackImpl(stackProperties(stackConfig), stackConfig.getTracerFactory(),
                stackConfig.getStatsManager());
    }

    /** The prefix of the stack keys that the stack's classes read. */
    static final String STACK_KEY_PREFIX = "opencloud.sip.";

    /**
     * The stack keys that the configuration sets.
     */
    static Properties stackProperties(ProviderConfig config) {
        Properties props = new Properties();
        put(props, "javax.sip.STACK_NAME", config.getEntityName());
        String sip = STACK_KEY_PREFIX;
        String ssl = sip + "ssl.";
        put(props, ssl + "keystore", config.getKeystore());
        put(props, ssl + "keystoretype", config.getKeystoreType());
        put(props, ssl + "keystorepassword", config.getKeystorePassword());
        put(props, ssl + "truststore", config.getTruststore());
        put(props, ssl + "truststoretype", config.getTruststoreType());
        put(props, ssl + "truststorepassword", config.getTruststorePassword());
        put(props, ssl + "crlurl", config.getCrlUrl());
        put(props, ssl + "clientauthentication", config.getClientAuthentication());
        if (config.getEnabledCipherSuites() != null) {
            put(props, ssl + "ciphersuites", String.join(",", config.getEnabledCipherSuites()));
        }
        put(props, ssl + "crlrefreshtimeout", config.getCrlRefreshTimeout());
        put(props, ssl + "crlloadfailureretrytimeout", config.getCrlLoadFailureRetryTimeout());
        put(props, ssl + "crlnocrlloadfailureretrytimeout", config.getCrlNoCrlLoadFailureRetryTimeout());
        put(props, sip + "workerPoolSize", config.getWorkerPoolSize());
        put(props, sip + "workerQueueSize", config.getWorkerQueueSize());
        put(props, sip + "tcp.ioThreads", config.getTcpIoThreads());
        put(props, sip + "tcp.maxContentLength", config.getMaxContentLength());
        put(props, ssl + "maxContentLength", config.getMaxContentLength());
        put(props, sip + "transaction.AUTOMATIC_100_TRYING_SUPPORT", config.getAutomatic100TryingSupport());
        // the RA keeps the dialogs itself (DialogActivityHandler): the stack's own would answer
        // requests in dialogs it does not know, PRACKs included, with 481 and repeat 2xx responses
        put(props, "javax.sip.AUTOMATIC_DIALOG_SUPPORT", Boolean.FALSE);
        return props;
    }

    private static void put(Properties props, String key, Object value) {
        // unset values leave the reader's default
        if (value != null) {
            props.setProperty(key, value.toString());
        }
    }

    @Override
    public SipStackImpl getStack() {
        return stack;
    }

    @Override
    public boolean hasNodeId() {
        return nodeConfig.getNodeId() > 0;
    }

    @Override
    public String getNodeId() {
        return Integer.toString(nodeConfig.getNodeId());
    }

    /**
     * Starts the stack, then the facades, which open their listening points.
     */
    synchronized void start() throws SipException {
        if (stack.isRunning()) {
            return;
        }
        stack.start();
        try {
            for (SipProviderFacade facade : facades) {
                facade.start();
            }
        } catch (IOException e) {
            stop();
            throw new SipException("failed to open listening points", e);
        } catch (SipException e) {
            stop();
            throw e;
        }
    }

    synchronized void stop() {
        for (SipProviderFacade facade : facades) {
            facade.deactivate();
        }
        stack.stop();
    }

    synchronized void destroy() {
        stop();
        for (SipProviderFacade facade : facades) {
            facade.close();
        }
        facades.clear();
    }

    boolean isRunning() {
        return stack.isRunning();
    }

    /**
     * New stack properties reach the parts built from then on, such as the transports of the next
     * start.
     */
    void reconfigure(ProviderConfig stackConfig, ProviderConfig nodeConfig) {
        this.nodeConfig = nodeConfig;
        stack.getProperties().putAll(stackProperties(stackConfig));
    }

    /**
     * A facade made while the stack runs is started at once.
     */
    synchronized SipProvider createProvider(ProviderConfig config, SipListener listener, Tracer tracer) {
        SipProviderFacade facade = new SipProviderFacade(this, config, listener, tracer);
        facades.add(facade);
        if (stack.isRunning()) {
            try {
                facade.start();
            } catch (Exception e) {
                this.tracer.warning("failed to open listening points", e);
            }
        }
        return facade;
    }

    synchronized void removeProvider(SipProvider provider) {
        if (facades.remove(provider)) {
            ((SipProviderFacade) provider).close();
        }
    }

    CallIdHeader getNewCallId() {
        return SipStackImpl.getNewCallId();
    }

    String getNewTag() {
        return SipStackImpl.getNewTag();
    }

    String getNewBranch() {
        return SipStackImpl.getNewBranch();
    }

    AddressFactory getAddressFactory() {
        return stack.getAddressFactory();
    }

    HeaderFactory getHeaderFactory() {
        return stack.getHeaderFactory();
    }

    MessageFactory getMessageFactory() {
        return stack.getMessageFactory();
    }
}
