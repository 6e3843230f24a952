/*
 * Stand-in for the XML library's DOM document, on the Xerces DOM: its elements are XMLElements,
 * and it lists its child elements by name and prints itself.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.Writer;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLDocument extends DocumentImpl
{
  private static final long serialVersionUID = 1L;

  public Element createElement(String tagName)
  {
    return new XMLElement(this, null, tagName);
  }

  public Element createElementNS(String namespaceURI, String qualifiedName)
  {
    return new XMLElement(this, namespaceURI, qualifiedName);
  }

  public Element createElementNS(String namespaceURI, String qualifiedName, String localName)
  {
    return new XMLElement(this, namespaceURI, qualifiedName, localName);
  }

  public NodeList getChildrenByTagName(String name)
  {
    return XMLElement.childrenByTagName(this, name);
  }

  public void print(Writer out) throws IOException
  {
    XMLElement.print(this, out);
  }
}
