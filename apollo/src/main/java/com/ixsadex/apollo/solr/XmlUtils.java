/*
 * Converts between byte arrays and DOM documents. Parsing runs with secure processing on and
 * without expanding entity references. Writing copies the whole document as UTF-8.
 */
package com.ixsadex.apollo.solr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Reads and writes the XML files of Solr config sets.
 */
public class XmlUtils {

    public static Document parseXmlDocument(byte[] data) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Secure processing lets the parser enforce its processing limits on untrusted config
        // files.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // Entity references are left as nodes rather than replaced with their content.
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
    }

    public static byte[] serializeXmlDocument(Document doc) throws Exception {
        // A transformer with no stylesheet copies the DOM unchanged to the output.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Sets the declared encoding of the output bytes, so they can be written to a file as they
        // are.
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }
}
