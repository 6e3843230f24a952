/*
 * Stand-in for the XML library's DOM element, on the Xerces DOM: lists its child elements by
 * name and prints itself.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Matches only direct element children by exact node name into a NodeList fixed when made, and
 * prints via an indenting JAXP identity transformer that omits the XML declaration except for
 * documents.
 */
public class XMLElement extends ElementNSImpl
{
  private static final long serialVersionUID = 1L;

  XMLElement(CoreDocumentImpl owner, String namespaceURI, String qualifiedName)
  {
    super(owner, namespaceURI, qualifiedName);
  }

  XMLElement(CoreDocumentImpl owner, String namespaceURI, String qualifiedName, String localName)
  {
    super(owner, namespaceURI, qualifiedName, localName);
  }

  public NodeList getChildrenByTagName(String name)
  {
    return childrenByTagName(this, name);
  }

  public void print(Writer out) throws IOException
  {
    print(this, out);
  }

  static NodeList childrenByTagName(Node parent, String name)
  {
    final List<Node> found = new ArrayList<Node>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
      if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name))
        found.add(n);
    return new NodeList()
    {
      public Node item(int index)
      {
        return index >= 0 && index < found.size() ? found.get(index) : null;
      }

      public int getLength()
      {
        return found.size();
      }
    };
  }

  static void print(Node node, Writer out) throws IOException
  {
    try
    {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.INDENT, "yes");
      if (node.getNodeType() != Node.DOCUMENT_NODE)
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      t.transform(new DOMSource(node), new StreamResult(out));
      out.flush();
    }
    catch (TransformerException e)
    {
      throw new IOException(e);
    }
  }
}
