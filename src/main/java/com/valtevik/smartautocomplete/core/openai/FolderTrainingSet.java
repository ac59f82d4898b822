package com.valtevik.smartautocomplete.core.openai;

import com.valtevik.smartautocomplete.plugin.MessagePresenter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.SimpleXmlSerializer;
import org.htmlcleaner.TagNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import ro.sync.basic.io.IOUtil;

/**
 * Extracts textual information from a folder.
 */
public class FolderTrainingSet {

  /**
   * XML reader.
   */
  private XMLReader xmlReader;

  /**
   * @return The XML reader, created on first use.
   * 
   * @throws SAXException
   * @throws ParserConfigurationException
   */
  private XMLReader getXmlReader() throws SAXException, ParserConfigurationException {
    // The reader is built once and reused for every XML and HTML file. Each parse replaces its
    // content handler, so one instance must not parse on several threads at once.
    if (xmlReader == null) {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // Turns on the JAXP secure-processing feature, which makes the parser enforce its processing
      // limits.
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      SAXParser saxParser = factory.newSAXParser();
      xmlReader = saxParser.getXMLReader();
      // Every external entity and DTD resolves to empty input, so referenced files are not fetched
      // and a missing DTD does not fail the parse. The same stream is handed out each time; once
      // read, it stays at its end and still reads as empty.
      xmlReader.setEntityResolver(new EntityResolver() {
        private InputSource emptySource = new InputSource(new ByteArrayInputStream(new byte[] {}));
        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
          return emptySource;
        }
      });
    }

    return xmlReader;
  }

  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(FolderTrainingSet.class.getName());

  /**
   * Scans a folder and returns a map intromation for usage to train OpenAI.
   * 
   * @param folder Folder to scan.
   * @param messagePresenter Message presenter for updates about the status.
   * @return Text information extracted from files in the given folder.
   * 
   * @throws IOException
   */
  public Map<String, String> getFolderTextContent(final File folder,
      final MessagePresenter messagePresenter) throws IOException {
    // Keys are file URIs and values are the extracted text. Insertion order follows the walk
    // order.
    final Map<String, String> textContent = new LinkedHashMap<String, String>();
    
    // Files.walk descends recursively and holds open directory handles until closed, hence
    // try-with-resources. Only regular files are passed on.
    try (Stream<Path> paths = Files.walk(folder.toPath())) {
      paths.filter(f -> f.toFile().isFile())
        .forEach(f -> process(textContent, f, messagePresenter));
    }
    
    return textContent;
  }
  
  /**
   * Collect textual information from one file into the given collector.
   * 
   * @param textContent Collector of textual information.
   * @param filePath The file to process.
   * @param messagePresenter Message presenter for updates about the status.
   */
  private void process(Map<String, String> textContent, Path filePath, 
      MessagePresenter messagePresenter) {
    // Extensions match case-insensitively, so README.MD counts as markdown. Files with any other
    // extension are skipped silently.
    String name = filePath.getFileName().toString().toLowerCase();
    try {
      if (name.endsWith(".txt") || name.endsWith(".md")) {
        processText(textContent, filePath);
      } else if (name.endsWith(".xml")) {
        processXml(textContent, filePath);
      } else if (name.endsWith(".html")) {
        processHtml(textContent, filePath);
      } else if (name.endsWith(".pdf")) {
        processPdf(textContent, filePath);
      }
    } catch (IOException e) {
      logger.debug(e.getMessage(), e);
      messagePresenter.updateMessageStatus("Cannot read contents of " + filePath + ": " + e.getMessage());
    }
  }
  
  /**
   * Extracts text information from an XML file.
   * 
   * @param textContent Content collector.
   * @param filePath The file.
   * 
   * @throws IOException File read error.
   */
  private void processXml(Map<String, String> textContent, Path filePath) throws IOException {
    try {
      try (InputStream is = new FileInputStream(filePath.toFile())) {
        InputSource source = new InputSource(is);
        // The system id gives relative references in the document a base URI.
        source.setSystemId(filePath.toUri().toString());
        StringBuilder sb = parse(source);
        textContent.put(filePath.toUri().toString(), sb.toString());
      }
    } catch (SAXException | ParserConfigurationException e) {
      // Parser failures are rethrown as IOException so that process() reports them the same way as
      // read errors.
      throw new IOException(e);
    }
  }

  /**
   * Parse a source using an XMl parser.
   * We are interested only in text content.
   * 
   * @param source XML parsed content.
   * @return The collected text content.
   * 
   * @throws SAXException
   * @throws IOException
   * @throws ParserConfigurationException
   */
  private StringBuilder parse(InputSource source) throws SAXException, IOException, ParserConfigurationException {
    final StringBuilder sb = new StringBuilder();
    XMLReader parser = getXmlReader();
    // A new handler is set on every parse because it appends to this call's buffer.
    parser.setContentHandler(new DefaultHandler() {
      @Override
      public void characters(char[] ch, int start, int length) throws SAXException {
        sb.append(ch, start, length);
      }
      
      @Override
      public void endElement(String uri, String localName, String qName) throws SAXException {
        // A space after each element keeps words from neighbouring elements apart, e.g.
        // <b>a</b><i>b</i> yields "a b" rather than "ab".
        sb.append(' ');
      }
    });
    
    parser.parse(source);
    return sb;
  }
  
  /**
   * Extracts text information from an HTML file.
   * 
   * @param collector Content collector.
   * @param filePath The file.
   * 
   * @throws IOException File read error.
   */
  private void processHtml(Map<String, String> collector, Path filePath) throws IOException {
    // HTML is first cleaned into well-formed XML, then parsed by the same reader, so text
    // extraction matches the XML path.
    try {
      CleanerProperties props = new CleanerProperties();
      props.setTransResCharsToNCR(true);
      props.setKeepWhitespaceAndCommentsInHead(true);
      props.setAdvancedXmlEscape(true);
      props.setRecognizeUnicodeChars(false);
      // The doctype stays in the output; the entity resolver turns any DTD it names into empty
      // input.
      props.setOmitDoctypeDeclaration(false);
      props.setIgnoreQuestAndExclam(false);
      HtmlCleaner htmlCleaner = new HtmlCleaner(props);

      TagNode tagNode = htmlCleaner.clean(filePath.toFile());
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Written as UTF-8, the encoding an XML parser assumes when no declaration says otherwise.
      new SimpleXmlSerializer(props).writeToStream(tagNode, baos, StandardCharsets.UTF_8.name()); 
      baos.flush();
      StringBuilder sb = parse(new InputSource(new ByteArrayInputStream(baos.toByteArray()))); 
      collector.put(filePath.toUri().toString(), sb.toString());
    } catch (SAXException | ParserConfigurationException e) {
      throw new IOException(e);
    }
  }

  /**
   * Extracts text information from a text file.
   * 
   * @param textContent Content collector.
   * @param filePath The file.
   * 
   * @throws IOException File read error.
   */
  private static void processText(Map<String, String> textContent, Path filePath) throws IOException {
    // Text and markdown files are always read as UTF-8.
    textContent.put(filePath.toUri().toString(), IOUtil.readFile(filePath.toFile(), StandardCharsets.UTF_8.name()));
  }
  
  /**
   * Extracts text information from a PDF file.
   * 
   * @param textContent Content collector.
   * @param filePath The file.
   * 
   * @throws IOException File read error.
   */
  private static void processPdf(Map<String, String> textContent, Path filePath) throws IOException {
    try (final PDDocument doc = PDDocument.load(filePath.toFile())) {
      final PDFTextStripper pdfStripper = new PDFTextStripper();
      // Page numbers are 1-based, so pages 1 through the page count cover the whole document.
      pdfStripper.setStartPage(1);
      pdfStripper.setEndPage(doc.getNumberOfPages());
  
      String collectedText = filter(pdfStripper.getText(doc));
      textContent.put(filePath.toUri().toString(), collectedText);
    }
  }

  /**
   * Filter the text to remove some CHRs.
   * 
   * @param string A text.
   * @return Filtered text.
   */
  private static String filter(String string) {
    // Carriage returns become spaces, so CRLF turns into a space plus a newline. The character
    // U+00AD is replaced by a plain hyphen.
    return string.replace("\r", " ")
        .replace(new String(new char[] { 0x00ad }),"-");
  }
}
