/*
 * Serialises messages in two wire formats: a length-prefixed key-value byte format and an XML text
 * format. Both walk each message's properties in iterator order, writing one entry per string, one
 * per element of a string array and one per byte array, and skipping null values. The key-value
 * output is read back by EMsgKeyValueParser.
 */
package com.sellenia.common.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.apache.commons.codec.binary.Base64;

public class EMsgEncoder {
    private EMsgEncoder() {
    }

    public static byte[] encode(IMsg[] emsgs) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        for (int i = 0; i < emsgs.length; i++) {
            encode(os, emsgs[i]);
        }
        return os.toByteArray();
    }

    public static byte[] encode(IMsg iemsg) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        encode(os, iemsg);
        return os.toByteArray();
    }

    private static final void appendBinaryLine(ByteArrayOutputStream os,
                    String key, byte[] value) throws IOException {
        // Each entry is a space, the key, '=', the byte length and ':', followed by the raw bytes
        // with no separator after them; the length lets the reader find the end.
        String line = " " + key + "=" + value.length + ":";
        try {
            os.write(line.getBytes("UTF-8"));
            os.write(value);
        }
        catch (UnsupportedEncodingException e) {
            // not happening
        }
    }

    private static final void appendLine(ByteArrayOutputStream os,
                    String key, String str) throws IOException {
        // Note: We use UTF-8 to avoid problems with non ISO-8859-1 chars
        appendBinaryLine(os, key, str.getBytes("UTF-8"));
    }

    public static void encode(ByteArrayOutputStream os, IMsg iemsg) {
        try {
            // A message of type OBJECT with a="hi" encodes as OBJECT a=2:hi followed by CR LF,
            // which ends the message.
            os.write(iemsg.getMsgType().getBytes("UTF-8"));
            for (Iterator iter = iemsg.iterator(); iter.hasNext();) {
                // The cast relies on the iterator yielding EMsgProperty objects, as EMsg's does.
                EMsgProperty prop = (EMsgProperty)iter.next();
                String key = prop.getKey();
                Object value = prop.getValue();
                if (value == null) {
                    continue;
                }
                if (value instanceof String) {
                    appendLine(os, key, (String)value);
                }
                else if (value instanceof String[]) {
                    String[] a = (String[])value;
                    // Each element repeats the key; on reading, EMsg.add folds the repeats back
                    // into an array.
                    for (int i = 0; i < a.length; i++) {
                        appendLine(os, key, a[i]);
                    }
                }
                else if (value instanceof byte[]) {
                    appendBinaryLine(os, key, (byte[])value);
                }
            }
            os.write("\r\n".getBytes("UTF-8"));
        }
        catch (IOException e) {
            // not happening
        }
    }

    public static String encodeXML(IMsg[] emsgs) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < emsgs.length; i++) {
            buffer.append(encodeXML(emsgs[i]));
        }

        return buffer.toString();
    }

    public static String encodeXML(IMsg iemsg) {
        return encodeXML(new StringBuffer(), iemsg);
    }

    public static String encodeXML(StringBuffer buffer, IMsg iemsg) {
        // The type becomes the enclosing element and each value a child element named by its key,
        // indented two spaces.
        buffer.append("<" + escape(iemsg.getMsgType()) + ">\n");
        for (Iterator iter = iemsg.iterator(); iter.hasNext();) {
            EMsgProperty prop = (EMsgProperty)iter.next();
            String key = prop.getKey();
            Object value = prop.getValue();
            if (value == null) {
                continue;
            }

            if (value instanceof String) {
                String str = (String)value;
                buffer.append("  <" + escape(key) + ">" + escape(str) + "</" +
                                        escape(key) + ">\n");
            }
            else if (value instanceof String[]) {
                String[] a = (String[])value;
                for (int i = 0; i < a.length; i++) {
                    String str = a[i];
                    buffer.append("  <" + escape(key) + ">" + escape(str) + "</" +
                                            escape(key) + ">\n");
                }
            }
            else if (value instanceof byte[]) {
                byte[] bytes = (byte[])value;
                String b64data;
                try {
                    // Binary values become Base64 text, which needs no escaping.
                    b64data = new String(Base64.encodeBase64(bytes), "ASCII");
                }
                catch (UnsupportedEncodingException e) {
                    throw new IllegalArgumentException("encode bin");
                }
                buffer.append("  <" + escape(key) + ">" + b64data + "</" +
                                        escape(key) + ">\n");
            }
        }
        buffer.append("</" + escape(iemsg.getMsgType()) + ">\n");
        // Returns all of the buffer, including anything it held before this call.
        return buffer.toString();
    }

    public static String escape(String s) {
        // Ampersands must go first; done later, the & of "&lt;" would be escaped again into
        // "&amp;lt;".
        s = s.replaceAll("&", "&amp;");
        s = s.replaceAll("<", "&lt;");
        s = s.replaceAll(">", "&gt;");
        s = s.replaceAll("'", "&apos;");
        s = s.replaceAll("\"", "&quot;");
        return s;
    }
}
