/*
 * Stand-in for the XML library's DOM parser, on the Xerces parser: builds XMLDocuments, reports
 * to an error stream and drops whitespace-only text unless told to keep it.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;

import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Makes Xerces build XMLDocument trees without deferred node expansion and reports warnings and
 * errors as lines on errorStream, so non-fatal errors do not stop the parse; whitespace-only text
 * is stripped only after parse(Reader), not by the inherited parse methods.
 */
public class DOMParser extends org.apache.xerces.parsers.DOMParser
{
  private PrintStream errorStream = System.err;
  private boolean preserveWhitespace = true;
  private boolean showWarnings = true;

  public DOMParser()
  {
    try
    {
      setProperty("http://apache.org/xml/properties/dom/document-class-name",
                  XMLDocument.class.getName());
      setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
    }
    catch (SAXException e)
    {
      throw new IllegalStateException(e);
    }
    setErrorHandler(new ErrorHandler()
    {
      public void warning(SAXParseException e)
      {
        if (showWarnings)
          errorStream.println("Warning: " + e.getMessage());
      }

      public void error(SAXParseException e)
      {
        errorStream.println("Error: " + e.getMessage());
      }

      public void fatalError(SAXParseException e) throws SAXException
      {
        throw e;
      }
    });
  }

  public void setErrorStream(PrintStream out)
  {
    errorStream = out;
  }

  public void setValidationMode(int mode)
  {
    try
    {
      setFeature("http://xml.org/sax/features/validation", mode != 0);
    }
    catch (SAXException e)
    {
      throw new IllegalArgumentException(e);
    }
  }

  public void setPreserveWhitespace(boolean preserve)
  {
    preserveWhitespace = preserve;
  }

  public void showWarnings(boolean show)
  {
    showWarnings = show;
  }

  public void parse(Reader reader) throws SAXException, IOException
  {
    parse(new InputSource(reader));
    if (!preserveWhitespace)
      dropWhitespace(getDocument());
  }

  public XMLDocument getDocument()
  {
    return (XMLDocument) super.getDocument();
  }

  private static void dropWhitespace(Node parent)
  {
    Node n = parent.getFirstChild();
    while (n != null)
    {
      Node next = n.getNextSibling();
      if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().length() == 0)
        parent.removeChild(n);
      else
        dropWhitespace(n);
      n = next;
    }
  }
}
