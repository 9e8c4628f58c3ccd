/*
 * Supplies the version string shown by the picocli command line, trying three sources in turn. It
 * first reads Maven's pom.properties from inside the running jar. Failing that, it SAX-parses
 * pom.xml in the project directory that holds the compiled classes. As a last resort it reads
 * application.version from a bundled cli.properties, falling back to "unknown".
 */
package com.veldevel.tools.loaddump.cmd;

import com.veldevel.tools.loaddump.utils.FileUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Objects;
import java.util.Properties;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import picocli.CommandLine;

public class VersionProvider implements CommandLine.IVersionProvider {

    private final static String CLI_CONFIG_PATH = "com/veldevel/loaddump/bundle/cli.properties";
    private final static String OS_NAME = System.getProperty("os.name");

    @Override
    public String[] getVersion() throws Exception {
        // Any Throwable from a source, not just a missing file, moves on to the next source, so
        // only the last source can make the method throw.
        try {
            return new String[] {"Version: " + readRuntimeVersion()};
        } catch (Throwable t1) {
            try {
                return new String[] {"Version: " + readCompiledVersion()};
            } catch (Throwable t2) {
                Properties props = new Properties();
                try (
                    InputStream is = Thread.currentThread().getContextClassLoader()
                        .getResourceAsStream(CLI_CONFIG_PATH)) {
                    props.load(is);
                }
                return new String[] {"Version: " + props.getProperty("application.version", "unknown")};
            }
        }
    }

    private String readCompiledVersion() throws Exception {
        String basePath = Objects.requireNonNull(Thread.currentThread().getContextClassLoader().getResource(""))
            .getPath();
        // Windows file URLs give paths like "/C:/proj/", so the leading slash is dropped to leave
        // "C:/proj/".
        if (OS_NAME.toLowerCase().contains("windows") && basePath.startsWith("/")) {
            basePath = basePath.substring(1);
        }
        // The path is cut at "/target/" to reach the project root: "/home/u/proj/target/classes/"
        // becomes "/home/u/proj", where pom.xml is expected.
        int index = basePath.indexOf("/target/");
        if (index != -1) {
            basePath = basePath.substring(0, index);
        }
        VersionParserHandler handler = new VersionParserHandler();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // The parser rejects any document that contains a DOCTYPE declaration.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        SAXParser sp = factory.newSAXParser();
        sp.parse(new File(FileUtils.toPath(basePath, "pom.xml")), handler);
        return handler.getVersion();
    }

    private String readRuntimeVersion() throws Exception {
        String jarPath = this.getClass().getProtectionDomain().getCodeSource().getLocation().getFile();
        // The code-source path is percent-encoded, so "%20" is turned back into a space before the
        // jar URL is built.
        jarPath = URLDecoder.decode(jarPath, "UTF-8");
        URL url = new URL("jar:file:" + jarPath + "!/META-INF/maven/com.veldevel/ob-loader-dumper/pom.properties");
        try (
            InputStream is = url.openStream()) {
            Properties properties = new Properties();
            properties.load(is);
            return properties.getProperty("version");
        }
    }

    /**
     * Keeps the text of the first "version" element in document order whose text is not blank.
     */
    static class VersionParserHandler extends DefaultHandler {

        private boolean versionNode;
        private String version;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            this.versionNode = "version".equals(qName);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
            // The flag is cleared at every closing tag so whitespace after "</version>" is not
            // read as the version.
            this.versionNode = false;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            // A blank first chunk, such as whitespace, can still be replaced by a later chunk.
            if (this.versionNode && StringUtils.isBlank(version)) {
                this.version = new String(ch, start, length);
            }
        }

        public String getVersion() {
            return version;
        }
    }
}
