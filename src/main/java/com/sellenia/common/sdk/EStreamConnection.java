package com.sellenia.common.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Long-lived HTTP GET whose response is a stream of messages. A reader thread parses batch after
 * batch and hands each to every listener, and tells them once when the stream ends: with the
 * exception when it failed, null when it ended or close() ended it.
 */
public class EStreamConnection {
    private static final String DEFAULT_PATH = "/epe/pos/locationstream";

    /** As in EConnection.setEncoding: true reads the body as one XML response document. */
    private final boolean mIsXML;
    private UsernamePasswordCredentials mCredentials = null;
    private final StringBuffer mQuery = new StringBuffer();
    private final LinkedList mListeners = new LinkedList();
    private GetMethod mMethod;
    private Thread mReader;
    /** Set by close(), so that the abort it causes is not reported as a failure. */
    private boolean mClosing;

    public EStreamConnection(boolean xml) {
        mIsXML = xml;
    }

    public void setUserCredentials(String user, String password) {
        mCredentials = new UsernamePasswordCredentials(user, password);
    }

    /** Adds one query parameter; a name may be added more than once. */
    public void addRequestParameter(String name, String value) {
        mQuery.append(mQuery.length() == 0 ? '?' : '&');
        try {
            mQuery.append(URLEncoder.encode(name, "UTF-8"));
            mQuery.append('=');
            mQuery.append(URLEncoder.encode(value, "UTF-8"));
        }
        catch (IOException e) {
            // UTF-8 is always supported
        }
    }

    public void addListener(IStreamListener listener) {
        mListeners.add(listener);
    }

    public void connect(String host, int port) throws IOException {
        connect(host, port, DEFAULT_PATH);
    }

    /**
     * Sends the request and, on status 200, starts the reader thread. A failure or another status
     * throws IOException.
     */
    public synchronized void connect(String host, int port, String path) throws IOException {
        // A client of its own, so that several streams to one host never wait for a connection.
        HttpClient client = new HttpClient();
        if (mCredentials != null) {
            client.getState().setCredentials(AuthScope.ANY, mCredentials);
        }
        NegotiateCallbackHandler.callbackCredentials.set(mCredentials);
        GetMethod method = new GetMethod("http://" + host + ":" + port + path + mQuery);
        try {
            int status = client.executeMethod(method);
            if (status != HttpStatus.SC_OK) {
                throw new IOException("stream " + path + ": " + status + " " + method.getStatusText());
            }
        }
        catch (IOException e) {
            method.releaseConnection();
            throw e;
        }
        final InputStream in = method.getResponseBodyAsStream();
        mMethod = method;
        mClosing = false;
        mReader = new Thread(new Runnable() {
            public void run() {
                read(in);
            }
        }, "EStreamConnection " + path);
        // Not a daemon: a program may have nothing else left running than its streams.
        mReader.setDaemon(false);
        mReader.start();
    }

    /**
     * Aborts the request and returns once the reader thread has told the listeners. Does nothing
     * on a connection that never connected.
     */
    public void close() {
        Thread reader;
        synchronized (this) {
            reader = mReader;
            mClosing = true;
            if (mMethod != null) {
                mMethod.abort();
            }
        }
        if (reader == null || reader == Thread.currentThread()) {
            return;
        }
        try {
            reader.join();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void read(InputStream in) {
        Exception cause = null;
        try {
            if (mIsXML) {
                deliver(EMsgXmlParser.parse(in, "response"));
            }
            else {
                while (true) {
                    EMsg[] msgs = EMsgKeyValueParser.parse(in);
                    // An empty batch means the end of the stream.
                    if (msgs.length == 0) {
                        break;
                    }
                    deliver(msgs);
                }
            }
        }
        catch (Exception e) {
            cause = e;
        }
        synchronized (this) {
            mMethod.releaseConnection();
            if (mClosing) {
                cause = null;
            }
        }
        for (Iterator it = mListeners.iterator(); it.hasNext();) {
            ((IStreamListener)it.next()).connectionClosed(cause);
        }
    }

    private void deliver(EMsg[] msgs) {
        if (msgs.length == 0) {
            return;
        }
        EResponse response = new EResponse(msgs, null);
        for (Iterator it = mListeners.iterator(); it.hasNext();) {
            ((IStreamListener)it.next()).newResponse(response);
        }
    }
}
