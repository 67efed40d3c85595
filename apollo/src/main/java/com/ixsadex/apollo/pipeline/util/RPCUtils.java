/*
 * Helpers that turn RPC response entities into W3C DOM documents, flatten DOM nodes into key-value
 * maps, and fill ${name} placeholders from an Aggregatable. createDocument picks a parser by MIME
 * type: JSON text is streamed into DOM through staxon, XML goes through a shared
 * DocumentBuilderFactory and HTML through jsoup. Maps and entities without a MIME type are first
 * serialised with Jackson. When a path yields no document, createDocument tries again by wrapping
 * the entity as raw_entity. convertNode and processXMLRule both write results into a map through
 * addValue, which turns repeated keys into lists.
 */
package com.ixsadex.apollo.pipeline.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.pipeline.Context;

import de.odysseus.staxon.json.JsonXMLConfig;
import de.odysseus.staxon.json.JsonXMLConfigBuilder;
import de.odysseus.staxon.json.JsonXMLInputFactory;
import de.odysseus.staxon.util.DOMEventConsumer;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.MediaType;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RPCUtils {
  public static final String RESULTS_LOCATION = "resultsLocation";
  public static final String REQUEST = "Request";
  public static final String RESPONSE = "Response";
  public static final String CONTEXT = "Context";
  public static final String AS_RESPONSE = "As Response";

  private static Logger LOG = LoggerFactory.getLogger(RPCUtils.class);
  /**
   * Matches ${name} where name is letters, digits, underscores and dots; the match keeps the
   * delimiters, which substitute strips off.
   */
  private static final Pattern VAR = Pattern.compile("(\\$\\{[\\w\\.]+\\})");
  /**
   * Shared by every JSON-to-DOM conversion here; the virtual root places the top-level JSON
   * object's members under a document element named response.
   */
  private static final JsonXMLConfig config =
      new JsonXMLConfigBuilder()
        .autoPrimitive(true)
        .virtualRoot("response")
        .autoArray(true)
        .build();
  /**
   * One factory is shared, and each parse gets its own DocumentBuilder. Coalescing merges CDATA
   * into adjacent text, and namespace awareness gives convertNode the local names and prefixes it
   * builds keys from.
   */
  private static final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
  static {
    dbf.setCoalescing(true);
    dbf.setNamespaceAware(true);
    dbf.setValidating(false);
    // do not resolve external entities or DTDs from untrusted responses
    try {
      // External general and parameter entities and external DTD loading are switched off; if the
      // parser rejects a feature the class still loads, with only a warning logged.
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException e) {
      LOG.warn("Unable to disable external entities", e);
    }
    dbf.setExpandEntityReferences(false);
  }

  private RPCUtils() {
  }

  public static Document createDocument(Object entity, String mimeType, Context context, ObjectMapper mapper) {
    Document document = null;
    // Maps skip MIME detection and go straight through Jackson serialisation, as does any entity
    // whose MIME type is null.
    if (!(entity instanceof Map)) {
      if (mimeType == null) {
        document = objectToJsonDOM(entity, mapper, config);
      } else {
        MediaType mt = MediaType.valueOf(mimeType);
        if (mt.isCompatible(MediaType.APPLICATION_JSON_TYPE)) {
          // The entity is taken as JSON text through String.valueOf, not serialised.
          String json = String.valueOf(entity);
          // don't know if its an object or array
          try (JsonParser parser = mapper.getFactory().createParser(json)) {
            // Only the first token is read, to see whether the text is an array; an array is
            // wrapped as an object field, so [1,2] becomes {"item": [1,2]} and is read like any
            // object.
            if (parser.nextToken() == JsonToken.START_ARRAY) {
              json = String.format("{\"item\": %s}", json);
            }
            final XMLEventReader reader = new JsonXMLInputFactory(config)
                .createXMLEventReader(new StringReader(json));
            document = DOMEventConsumer.consume(reader);
          } catch (Exception e) {
            LOG.warn("Warning: unable to parse JSON", e);
            // Records the unparsed entity in the context under _rpc_malformed_json; the null
            // document then falls through to the raw_entity wrapper below.
            context.set("_rpc_malformed_json", entity);
            document = null;
          }
        } else if (
            mt.isCompatible(MediaType.APPLICATION_XML_TYPE)
                || mt.isCompatible(MediaType.TEXT_XML_TYPE)
                || (mt.getType().equals ("*") && (mt.getSubtype().endsWith("+xml")) && !mt.getSubtype().endsWith("xhtml+xml"))) {
          // Besides application/xml and text/xml, a +xml subtype is accepted only with the
          // wildcard type *, and xhtml+xml is excluded there so that it reaches the HTML branch.
          try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            document = db.parse(new InputSource(new StringReader(String.valueOf(entity))));
          } catch (SAXException | IOException | ParserConfigurationException e) {
            document = null; // ensure failure
            context.set("_rpc_malformed_xml", entity);
            LOG.warn("Warning: unable to parse response", e);
          }
        } else if (mt.isCompatible(MediaType.TEXT_HTML_TYPE) || mt.isCompatible(MediaType.APPLICATION_XHTML_XML_TYPE)) {
          // jsoup tolerates malformed markup, and W3CDom converts its tree into a W3C Document.
          org.jsoup.nodes.Document jsoup = Jsoup.parse(String.valueOf(entity));
          document = new W3CDom().fromJsoup(jsoup);
        }
      }
    } else {
      document = objectToJsonDOM(entity, mapper, config);
    }
    // no document -> get generic document
    if (document == null) {
      // Reached for unmatched MIME types, parse failures and failed serialisations. The entity is
      // wrapped as {"raw_entity": entity} and serialised again; if that also fails, null is
      // returned.
      Map<String,Object> map = new HashMap<>();
      map.put("raw_entity", entity);
      document = objectToJsonDOM(map, mapper, config);
    }
    return document;
  }

  public static void processXMLRule(TransformerFactory tf, NodeList nodes, Map<String, Object> values, String target) {
    try {
      // One transformer serves every node; each node is written with an XML declaration,
      // four-space indentation and UTF-8.
      Transformer transformer = tf.newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
      transformer.setOutputProperty(OutputKeys.METHOD, "xml");
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
      for ( int i = 0 ; i < nodes.getLength() ; ++i ) {
        Node n = nodes.item(i);
        StringWriter sw = new StringWriter();
        transformer.transform(new DOMSource(n), new StreamResult(sw));
        // Each node becomes one string under target, so several nodes build a list through
        // addValue.
        addValue(values, target, sw.toString());
      }
    } catch (Exception e) {
      // Any failure ends the loop; strings already added stay in values.
      LOG.error("Unable to handle XML response", e);
    }
  }

  private static String getProperty(String name, Aggregatable agg) {
    // Only the first value of a multi-valued field is used, converted with String.valueOf.
    Object f = agg.getFirstFieldValue(name);
    if (f == null) {
      return null;
    }
    return String.valueOf(f);
  }

  public static String substitute(String input, Aggregatable entity, boolean discardAbsent) {
    // Null, blank or placeholder-free input is returned as the same object without scanning.
    if (input == null || input.trim().isEmpty() || input.indexOf("${") == -1) {
      return input;
    }
    Matcher m = VAR.matcher(input);
    StringBuffer sb = null;
    while ( m.find() ) {
      if (sb == null) {
        sb = new StringBuffer();
      }
      String propName = m.group();
      propName = propName.substring(2, propName.length()-1); // remove ${ ... } block
      String val;
      if (entity != null) {
        val = getProperty(propName, entity);
      } else {
        val = null;
      }
      // Example: with discardAbsent false, "q=${doc.id}" and no doc.id field give "q="; with true
      // the whole result is null, even if other placeholders resolved. A null entity makes every
      // placeholder absent.
      if (val == null) {
        if (discardAbsent) {
          return null;
        }
        val = "";
      }
      // quoteReplacement keeps $ and \ in a value literal instead of reading them as group
      // references.
      m.appendReplacement(sb, Matcher.quoteReplacement(val));
    }
    if (sb != null) {
      m.appendTail(sb);
      return sb.toString();
    }
    // Reached only when input contains "${" but no placeholder the pattern accepts, such as
    // "${a-b}", so the input comes back unchanged.
    return input;
  }

  /**
   * Recursively flattens a node into values under keys built from prefix. Example: the element
   * <response><a x="1">t</a></response> with prefix "response" recurses into a with "response.a".
   * The attribute gives "response.a@x" = "1", with no dot before @, and the text child adds "t"
   * under "response.a".
   */
  public static void convertNode(Map<String,Object> values, Node node, String prefix) {
    Map<String,String> subVal = new HashMap<>();
    if (node.hasAttributes()) {
      for (int i = 0; i < node.getAttributes().getLength(); ++i) {
        Node attr = node.getAttributes().item(i);
        subVal.put("@" + attr.getLocalName(), attr.getTextContent());
      }
    }
    // Elements have a null node value and contribute through their text children instead.
    if (node.getNodeValue() != null) {
      subVal.put("", node.getNodeValue());
    }
    // add attributes and node value
    for ( Map.Entry<String,String> e : subVal.entrySet() ) {
      String key = e.getKey();
      if (key.length() == 0) {
        key = prefix;
      } else {
        key = prefix + key;
      }
      addValue(values, key, e.getValue());
    }
    if (node.hasChildNodes()) {
      NodeList children = node.getChildNodes();
      for (int i = 0; i < children.getLength(); ++i) {
        Node n = children.item(i);
        switch (n.getNodeType()) {
          case Node.TEXT_NODE:
            if (n.getNodeValue() == null) {
              break;
            }
            // Whitespace-only text is added too, so indented XML leaves whitespace entries under
            // the parent key.
            addValue(values, prefix, n.getNodeValue());
            break;
          case Node.PROCESSING_INSTRUCTION_NODE:
            // Processing instructions are keyed by target: prefix "response" and <?app x?> give
            // "responsePI-app" = "x".
            addValue(values, prefix + "PI-" + n.getNodeName(), n.getNodeValue());
            break;
          case Node.ELEMENT_NODE:
            String name;
            if (n.getPrefix() != null) {
              // A namespace prefix is joined with an underscore, so ns:b under "response.a" gives
              // "response.a.ns_b".
              name = n.getPrefix() + "_" + n.getLocalName();
            } else {
              name = n.getLocalName();
            }
            convertNode(values, n, prefix+"."+name);
            break;
          case Node.COMMENT_NODE:
            break;
          default:
            // Other child types, such as entity references left unexpanded by the factory, recurse
            // with their local name appended.
            convertNode(values, n, prefix+"."+n.getLocalName());
        }
      }
    }
  }

  /**
   * Repeated keys are collected: the first value is stored bare, the second turns the entry into a
   * two-element list, and later values are appended, so a, b, c under one key end as [a, b, c].
   */
  public static void addValue(Map<String, Object> values, String key, Object v) {
    Object o = values.get(key);
    if (o == null) {
      values.put(key, v);
    } else if (o instanceof List) {
      List<Object> lst = (List<Object>) o;
      lst.add(v);
    } else {
      List<Object> lst = new ArrayList<>();
      lst.add(o);
      lst.add(v);
      values.put(key, lst);
    }
  }

  public static Document objectToJsonDOM(Object entity, ObjectMapper mapper, JsonXMLConfig config) {
    Document doc = null;
    StringWriter sw = new StringWriter();
    try {
      // The entity is serialised to JSON text with the caller's mapper, then read back as XML
      // events under config, so JSON keys become element names.
      mapper.writeValue(sw, entity);
      final XMLEventReader reader = new JsonXMLInputFactory(config)
          .createXMLEventReader(new StringReader(sw.toString()));
      doc = DOMEventConsumer.consume(reader);
    } catch (IOException | XMLStreamException | FactoryConfigurationError e) {
      // Any failure is logged and yields null, which createDocument treats as no document.
      LOG.warn("Error converting entity '" + entity.toString() + "'", e);
      doc = null;
    }
    return doc;
  }
}
