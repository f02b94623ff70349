/*
 * Reads the key-value format written by EMsgEncoder back into EMsg objects. parse repeatedly calls
 * parseEmsg, which reads a type name, then key, length and value triples until a line break or the
 * end of input. Each value is stored as bytes for keys ending in _b and as UTF-8 text otherwise.
 */
package com.sellenia.common.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.LinkedList;

/**
 * Class for parsing key-value encoded message replies.
 */
public class EMsgKeyValueParser {
    private EMsgKeyValueParser() {
    }

    private static String parseMessageType(PushbackInputStream is) throws IOException {

        // Leading whitespace, including the CR LF that ended the previous message, is skipped; the
        // first other byte is pushed back to start the type.
        while (true) {
            int c = is.read();
            if (c == -1) {
                return null;
            }
            if (!Character.isWhitespace((char)c)) {
                is.unread(c);
                break;
            }
        }

        StringBuffer typeBuffer = new StringBuffer();
        while (true) {
            int i = is.read();
            if (i == -1) {
                return null;
            }

            char c = (char)i;
            if (c == ' ') {
                return typeBuffer.toString();
            }
            // A line break right after the type is pushed back so parseKey sees it and ends the
            // message with no properties.
            if (c == '\n' || c == '\r') {
                is.unread(i);
                return typeBuffer.toString();
            }

            typeBuffer.append(c);
        }
    }

    private static String parseKey(InputStream is) throws IOException {
        StringBuffer keyBuffer = new StringBuffer();
        while (true) {
            int i = is.read();
            if (i == -1) {
                return null;
            }

            char c = (char)i;
            if (c == '\n' || c == '\r') {
                return null;
            }
            // Keys after the first keep the space that precedes them on the wire, so parseEmsg
            // trims them.
            if (c == '=') {
                return keyBuffer.toString();
            }
            keyBuffer.append(c);
        }
    }

    private static int parseValueLength(InputStream is) throws IOException {
        int len = 0;
        while (true) {
            int i = is.read();
            if (i == -1) {
                return -1;
            }

            char c = (char)i;
            if (c == ':') {
                return len;
            }

            // Digits are read until ':', so "12:" gives 1, then 12.
            len = len * 10 + (c - '0');
        }
    }

    private static byte[] readBytes(InputStream is, int len) throws IOException {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int l;
        // Reads in chunks of at most 1024 bytes until len is met; at the end of input it returns
        // fewer bytes than asked.
        while (len > 0) {
            l = is.read(buffer, 0, Math.min(len, buffer.length));
            if (l == -1) {
                break;
            }
            os.write(buffer, 0, l);
            len -= l;
        }
        return os.toByteArray();
    }

    private static byte[] parseValue(InputStream is, int len) throws IOException {
        return readBytes(is, len);
    }

    private static EMsg parseEmsg(PushbackInputStream is) throws IOException {
        String msgType;
        while (true) {
            msgType = parseMessageType(is);
            if (msgType == null) {
                return null;
            }

            if (!msgType.equals("")) {
                break;
            }
        }

        EMsg emsg = new EMsg(msgType);
        while (true) {
            String key = parseKey(is);
            if (key == null) {
                return emsg;
            }

            int vLen = parseValueLength(is);
            // A length cut off by the end of input ends the message with the properties read so
            // far.
            if (vLen < 0) {
                break;
            }
            byte[] value = parseValue(is, vLen);
            // The suffix is checked before trimming; repeated text keys become a String[] through
            // EMsg.add.
            if (key.endsWith("_b")) {
                emsg.add(key.trim(), value);
            }
            else {
                emsg.add(key.trim(), new String(value, "UTF-8"));
            }
        }
        return emsg;
    }

    /**
     * Returns the messages up to the point where no more bytes have arrived: one batch of a
     * stream, or the whole of a reply that is given in full.
     */
    public static EMsg[] parse(InputStream inputStream) throws EException {
        PushbackInputStream is = new PushbackInputStream(inputStream);
        try {
            LinkedList result = new LinkedList();
            do {
                EMsg msg = parseEmsg(is);
                if (msg == null) {
                    break;
                }

                result.add(msg);
            } while (inputStream.available() != 0);

            return (EMsg[])result.toArray(new EMsg[result.size()]);
        }
        catch (IOException e) {
            throw new EException(EErrorCodes.ERROR_PARSER_KEYVALUE, e);
        }
    }
}
