package com.sellenia.common.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Class for parsing XML encoded message replies, as EMsgEncoder.encodeXML writes them.
 */
public class EMsgXmlParser {
    private EMsgXmlParser() {
    }

    /**
     * Each child element of the root is one message whose type is the element's name, and each
     * of its child elements one property. A repeated key becomes a String[], and a key ending in
     * "_b" holds base64 and is added as bytes.
     */
    public static EMsg[] parse(InputStream inputStream, String rootName)
                    throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc = builder.parse(inputStream);
        Element root = doc.getDocumentElement();
        if (!root.getTagName().equals(rootName)) {
            throw new SAXException("root element " + root.getTagName() + " is not " + rootName);
        }
        LinkedList result = new LinkedList();
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            EMsg emsg = new EMsg(((Element)node).getTagName());
            for (Node prop = node.getFirstChild(); prop != null; prop = prop.getNextSibling()) {
                if (prop.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                String key = ((Element)prop).getTagName();
                String value = prop.getTextContent();
                if (key.endsWith("_b")) {
                    emsg.add(key, Base64.decodeBase64(value.trim().getBytes("ASCII")));
                }
                else {
                    emsg.add(key, value);
                }
            }
            result.add(emsg);
        }
        return (EMsg[])result.toArray(new EMsg[result.size()]);
    }

    /**
     * The whole body is one binary value: one message with all of its bytes under "data_b".
     */
    public static EMsg[] parseBinary(InputStream inputStream) throws IOException {
        EMsg emsg = new EMsg();
        emsg.add("data_b", inputStream.readAllBytes());
        return new EMsg[] { emsg };
    }
}
