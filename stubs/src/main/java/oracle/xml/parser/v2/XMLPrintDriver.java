/*
 * Stand-in for the XML library's document printer: writes a document to a stream in the
 * encoding it is given.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class XMLPrintDriver
{
  private final OutputStream out;
  private Writer writer;

  public XMLPrintDriver(OutputStream out)
  {
    this.out = out;
  }

  public void setEncoding(String encoding) throws IOException
  {
    writer = new OutputStreamWriter(out, encoding);
  }

  public void printDocument(XMLDocument doc) throws IOException
  {
    if (writer == null)
      writer = new OutputStreamWriter(out, "UTF-8");
    doc.print(writer);
  }

  public void close() throws IOException
  {
    if (writer != null)
      writer.close();
    else
      out.close();
  }
}
