/*
 * Sends arrays of EMsg to an HTTP server and turns the reply into an EResponse. Every public call
 * overload ends in the three-argument call, which retries unauthorized replies. The private doCall
 * builds a GET for an empty list or a POST with an encoded body, optionally adds a Negotiate
 * token, executes the request and parses the body. The mIsXML flag picks both the request encoding
 * and the response parser, so both sides of a call use one format. The setters change shared state
 * that the next call uses.
 */
package com.sellenia.common.sdk;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.ietf.jgss.GSSException;
import org.xml.sax.SAXException;

/**
 * HTTP connection to a server that exchanges EMsg requests and responses.
 */
public class EConnection {
    private HttpClient mClient;
    private String mHostPort;
    /**
     * True selects XML bodies and the XML parser; false selects the key-value format sent as
     * ISO-8859-1.
     */
    private boolean mIsXML = true;
    /**
     * -1 leaves the client's own retry handler in place; zero or more installs a handler with that
     * count on each request.
     */
    private int mRetryCount = -1;
    private UsernamePasswordCredentials mCredentials = null;

    static {
        NegotiateScheme.registerNegotiateAuth();
    }

    public EConnection(String host, int port) {
        mClient = new HttpClient(new MultiThreadedHttpConnectionManager());
        mHostPort = "http://" + host + ":" + port;
    }

    public void setRetryCount(int c) {
        mRetryCount = c;
    }

    public void setEncoding(boolean xml) {
        mIsXML = xml;
    }

    public void setUserCredentials(String user, String password) {
        mCredentials = new UsernamePasswordCredentials(user, password);
        mClient.getState().setCredentials(AuthScope.ANY, mCredentials);
    }

    public EResponse call(String cmd) throws EException {
        return call(cmd, new EMsg[0]);
    }

    public EResponse call(String cmd, EMsg msg) throws EException {
        return call(cmd, new EMsg[] { msg });
    }

    public EResponse call(String cmd, EMsg[] list) throws EException {
        return call(cmd, list, false);
    }

    public EResponse call(String cmd, EMsg[] list, boolean binary)
                        throws EException {
        // Set before the first attempt so the negotiate handler sees this connection's
        // credentials, which are null until setUserCredentials runs.
        NegotiateCallbackHandler.callbackCredentials.set(mCredentials);
        int callAttempts = 3;
        while (true) {
            try {
                return doCall(cmd, list, binary);
            }
            catch (EException e) {
                // Only HTTP 401, which doCall puts into the exception's error code, is retried;
                // any other failure is rethrown at once. With the counter starting at 3, the
                // request runs at most three times: 3 becomes 2, then 1, then 0, and the last
                // exception is thrown after its pause.
                if (e.getErrorInt() != HttpStatus.SC_UNAUTHORIZED) {
                    throw e;
                }

                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException w) {
                    Thread.currentThread().interrupt();
                }
                if (--callAttempts == 0) {
                    throw e;
                }
            }
        }
    }

    /**
     * When set, each request gets an Authorization header carrying a fresh token from this
     * factory.
     */
    private EndpointTokenFactory endpointTokenFactory;

    private EResponse doCall(String cmd, EMsg[] list, boolean binary) throws EException {
        String uri;
        if (!cmd.startsWith("/"))
            uri = mHostPort + "/" + cmd;
        else
            uri = mHostPort + cmd;

        HttpMethod method;
        if (list.length == 0)
            method = new GetMethod(uri);
        else {
            PostMethod postMethod = new PostMethod(uri);
            String params = encodeParams(list);
            String contentType = mIsXML ? "text/xml; charset=UTF-8"
                            : "text/plain; charset=iso-8859-1" ;

            StringRequestEntity requestEntity;
            try {
                // With a null charset the entity reads the charset from the content type string,
                // so the body is sent as UTF-8 for XML and ISO-8859-1 for key-value.
                requestEntity = new StringRequestEntity(params, contentType, null);
            }
            catch (UnsupportedEncodingException e) {
                throw new RuntimeException(contentType + " not supported");
            }
            postMethod.setRequestEntity(requestEntity);
            method = postMethod;
        }
        if (endpointTokenFactory != null) {
            // The request is executed inside the lock, so calls sharing one factory run one at a
            // time and each token is created and used in turn.
            synchronized (endpointTokenFactory) {
                byte[] bs;
                try {
                    bs = endpointTokenFactory.create();
                }
                catch (GSSException e) {
                    throw new EException(EErrorCodes.ERROR_CONNECTION, e);
                }
                method.addRequestHeader("Authorization", "Negotiate "
                                + new String(Base64.encodeBase64(bs)));
                return doCall(method, binary);
            }
        }
        return doCall(method, binary);
    }

    public void setTokenForEndpointFactory(EndpointTokenFactory endpointTokenFactory) {
        this.endpointTokenFactory = endpointTokenFactory;
    }

    private EResponse doCall(HttpMethod method, boolean binary) throws EException {
        // The second argument, false, stops retries of a request whose body was already sent in
        // full.
        if (mRetryCount > -1) {
            HttpMethodParams params = method.getParams();
            params.setParameter(HttpMethodParams.RETRY_HANDLER,
                            new DefaultHttpMethodRetryHandler(mRetryCount, false));
        }

        try {
            int response = mClient.executeMethod(method);
            // Any status other than 200 becomes an error code made of the status number and its
            // text, which is how call recognises 401.
            if (response != HttpStatus.SC_OK) {
                throw new EException(new ErrorCode(response, method.getStatusText()));
            }
            EMsg[] result = parse(method, binary);
            return new EResponse(result, method.getResponseHeaders());
        }
        catch (HttpException e) {
            throw new EException(EErrorCodes.ERROR_CONNECTION, e);
        }
        catch (UnknownHostException e) {
            throw new EException(EErrorCodes.ERROR_UNKNOWN_HOST, e);
        }
        catch (IOException e) {
            throw new EException(EErrorCodes.ERROR_CONNECTION, e);
        }
        finally {
            // Runs after parse has read the body, so the connection goes back to the manager only
            // once the reply is consumed, on success or failure.
            method.releaseConnection();
        }
    }

    private String encodeParams(EMsg[] list) {
        if (mIsXML) {
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + "<request>\n"
                            + EMsgEncoder.encodeXML(list) + "</request>\n";
        }

        try {
            // ISO-8859-1 maps each byte to one char, so with the matching content type the encoded
            // bytes, UTF-8 values included, go out unchanged.
            return new String(EMsgEncoder.encode(list), "ISO-8859-1");
        }
        catch (UnsupportedEncodingException e) {
            // Shouldn't happen
        }
        return "";
    }

    private EMsg[] parse(HttpMethod method, boolean binary) throws EException {
        if (mIsXML) {
            try {
                if (binary) {
                    return EMsgXmlParser.parseBinary(method.getResponseBodyAsStream());
                }
                return EMsgXmlParser.parse(method.getResponseBodyAsStream(), "response");
            }
            catch (ParserConfigurationException e) {
                throw new EException(EErrorCodes.ERROR_PARSER_XML, e);
            }
            catch (SAXException e) {
                throw new EException(EErrorCodes.ERROR_PARSER_XML, e);
            }
            catch (IOException e) {
                throw new EException(EErrorCodes.ERROR_PARSER_XML, e);
            }
        }
        else {
            try {
                // The whole body is read first: the parser ends at the bytes that have arrived.
                return EMsgKeyValueParser.parse(new ByteArrayInputStream(method.getResponseBodyAsStream().readAllBytes()));
            }
            catch (IOException e) {
                throw new EException(EErrorCodes.ERROR_PARSER_KEYVALUE, e);
            }
        }
    }
}
