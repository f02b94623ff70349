/*
 * Round-trips one fixed pair of messages through EMsgEncoder and each parser. It also checks the
 * edge cases: an empty document or stream gives zero messages, a wrong XML root is refused, a
 * binary body becomes one message, and getFirst throws on an empty EResponse.
 */
package com.sellenia.common.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The XML and key-value parsers read back what EMsgEncoder writes.
 */
public class EMsgParserTest {

    private static EMsg[] messages() {
        EMsg tag = new EMsg("TAG");
        tag.add("mac", "00:18:8E:20:00:01");
        // Markup characters and quotes check that the encoder escapes them and the parser restores
        // them.
        tag.add("name", "Anna <&> \"B\"");
        tag.add("item", "Pizza");
        tag.add("item", "Soup");
        // The "_b" suffix makes the XML parser decode this value as base64 bytes; zero, 0xFF and
        // CR LF bytes could not pass as plain text.
        tag.add("data_b", new byte[] { 0, 1, (byte)0xFF, 13, 10 });
        // A message without properties checks that an empty element still yields a message with
        // its type.
        EMsg empty = new EMsg("DONE");
        return new EMsg[] { tag, empty };
    }

    private static void assertReadBack(EMsg[] read) throws EException {
        assertEquals(2, read.length);
        assertEquals("TAG", read[0].getMsgType());
        assertEquals("Anna <&> \"B\"", read[0].get("name"));
        assertArrayEquals(new String[] { "Pizza", "Soup" }, read[0].getStrings("item"));
        assertArrayEquals(new byte[] { 0, 1, (byte)0xFF, 13, 10 }, read[0].getBin("data_b"));
        assertEquals("DONE", read[1].getMsgType());
        assertTrue(read[1].isEmpty());
    }

    @Test
    public void xmlReadsBackWhatTheEncoderWrites() throws Exception {
        // encodeXML writes only the message elements, so the test adds the declaration and the
        // "response" root that parse checks for.
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response>\n"
                + EMsgEncoder.encodeXML(messages()) + "</response>\n";
        assertReadBack(EMsgXmlParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "response"));
        // A self-closed root has no child elements, so parse returns an empty array, not null.
        EMsg[] none = EMsgXmlParser.parse(new ByteArrayInputStream("<response/>".getBytes(StandardCharsets.UTF_8)), "response");
        assertEquals(0, none.length);
    }

    @Test
    public void xmlWithAnotherRootIsRefused() throws Exception {
        try {
            // The root is "request" while "response" is required, so parse throws SAXException
            // before reading any message.
            EMsgXmlParser.parse(new ByteArrayInputStream("<request/>".getBytes(StandardCharsets.UTF_8)), "response");
            fail();
        }
        catch (org.xml.sax.SAXException e) {
            // expected
        }
    }

    @Test
    public void binaryBodyIsOneValue() throws Exception {
        byte[] png = { (byte)0x89, 'P', 'N', 'G', 0 };
        EMsg[] read = EMsgXmlParser.parseBinary(new ByteArrayInputStream(png));
        assertEquals(1, read.length);
        assertArrayEquals(png, read[0].getBin("data_b"));
    }

    @Test
    public void keyValueReadsBackWhatTheEncoderWrites() throws Exception {
        assertReadBack(EMsgKeyValueParser.parse(new ByteArrayInputStream(EMsgEncoder.encode(messages()))));
        // An empty stream yields zero messages, which EStreamConnection takes as the end of the
        // stream.
        assertEquals(0, EMsgKeyValueParser.parse(new ByteArrayInputStream(new byte[0])).length);
    }

    @Test
    public void firstOfAnEmptyResponseIsAnUnknownProperty() {
        EResponse response = new EResponse(null, null);
        assertTrue(response.isEmpty());
        assertEquals(0, response.get().length);
        try {
            response.getFirst();
            fail();
        }
        catch (EException e) {
            // 600 is ERROR_PROPERTY_UNKNOWN, the code getFirst uses for a response with no
            // messages.
            assertEquals(600, e.getErrorInt());
        }
    }
}
