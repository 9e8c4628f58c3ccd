/*
 * Reads SQL statements from XML resources on the classpath into a single id-to-SQL map. parse
 * walks the locations in order, opens each resource and runs a SAX reader with a new XmlHandler
 * for each file. The handler buffers the text of each select element and records it under that
 * element's id attribute. The maps from all files are merged in location order, so a repeated id
 * keeps the statement from the later file, and the merged map is wrapped in a SqlMapper.
 */
package com.veldevel.tools.loaddump.schema.xml;

import com.veldevel.tools.loaddump.common.exception.InvalidStatementException;
import com.veldevel.tools.loaddump.utils.ArrayUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * xml文件解析
 */
public class XmlParser {

    private final static Logger log = LoggerFactory.getLogger(XmlParser.class);
    public final static String DISALLOW_DOCTYPE_DECL = "http://apache.org/xml/features/disallow-doctype-decl";
    /**
     * These are resource paths resolved by class loaders, not file system paths; a null or empty
     * array makes parse fail before any file is read.
     */
    private final String[] locations;

    public XmlParser(String... locations) {
        this.locations = locations;
    }

    public SqlMapper parse() throws Exception {
        if (ArrayUtils.isEmpty(locations)) {
            throw new IllegalArgumentException("sql-xml location(s) is null");
        }
        Map<String, String> sqlMapper = new LinkedHashMap<>();
        for (String location : locations) {
            InputStream stream = null;
            try {
                // The system class loader is tried first and the thread context loader is the
                // fallback; a location that neither can find aborts the whole parse with no map
                // returned.
                stream = ClassLoader.getSystemResourceAsStream(location);
                if (stream == null) {
                    log.warn("ClassLoad load: \"" + location + "\" as system resource is null");
                    stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(location);
                    if (stream == null) {
                        throw new IllegalArgumentException(
                                "ThreadContextClassLoader load: \"" + location + "\" as resource is null");
                    }
                }
                XMLReader reader = XMLReaderFactory.createXMLReader();
                // disallow DOCTYPE declarations
                reader.setFeature(DISALLOW_DOCTYPE_DECL, true);
                // A new handler is made for each file because its id, buffer and map belong to a
                // single document.
                XmlHandler xmlHandler = new XmlHandler(location);
                reader.setContentHandler(xmlHandler);
                reader.parse(new InputSource(stream));
                // putAll overwrites an earlier entry with the same id but keeps the position where
                // that key was first inserted.
                sqlMapper.putAll(xmlHandler.getSqlMap());
            } finally {
                // A failure on close is only logged at debug level, so it never hides an exception
                // thrown by parsing.
                try {
                    if (stream != null)
                        stream.close();
                } catch (Exception e) {
                    log.debug("Ignore close resource");
                }
            }
        }
        return new SqlMapper(sqlMapper);
    }

    static class XmlHandler extends DefaultHandler {

        private final static Logger log = LoggerFactory.getLogger(XmlHandler.class);
        private final static String SELECT_PREFIX = "select";
        private final String location;
        private String sqlId;
        /**
         * True while text after a select start tag should be buffered; cleared by the next end tag
         * that stores a statement.
         */
        private boolean flag;
        private StringBuilder sb;
        private Map<String, String> sqlMap;

        public XmlHandler(String location) {
            this.location = location;
        }

        public Map<String, String> getSqlMap() {
            // Returns a read-only view of the map filled during the last parse; the map is null
            // until startDocument has run.
            return Collections.unmodifiableMap(sqlMap);
        }

        @Override
        public void startDocument() throws SAXException {
            sqlMap = new LinkedHashMap<>();
        }

        @Override
        public void endDocument() throws SAXException {
            sb = null;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            // Element names match without regard to case, so SELECT or Select also starts a
            // statement; if the id attribute is missing, sqlId is null.
            if (SELECT_PREFIX.equalsIgnoreCase(qName)) {
                flag = true;
                sb = new StringBuilder();
                sqlId = attributes.getValue("id");
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (flag) {
                // SAX may split one text node across several calls, so each chunk is appended to
                // the buffer instead of replacing it.
                sb.append(new String(ch, start, length));
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // avoid the file is empty
            if (StringUtils.isBlank(sqlId)) {
                log.warn("The config file {} is empty. Ignored!", location);
                return;
            }
            // This runs for every end tag once an id has been seen, including the enclosing root
            // element; a select holding only whitespace throws here.
            if (StringUtils.isBlank(sb)) {
                throw new InvalidStatementException("The Sql of id=" + sqlId + " is empty in " + location);
            }
            // Example: <select id="q1">  SELECT 1  </select> stores q1 -> "SELECT 1", and the
            // root's end tag later stores the same value again because the buffer is unchanged.
            sqlMap.put(sqlId, sb.toString().trim());
            flag = false;
        }
    }
}
