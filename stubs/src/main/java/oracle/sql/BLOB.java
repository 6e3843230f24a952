/*
 * Stand-in for the JDBC driver's BLOB locator: the bytes of a BLOB column read from the database
 * stand-in; when its row was selected "for update", writing to it updates that row's column.
 */
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;

public class BLOB implements Blob
{
  /**
   * Stores new content of the BLOB into its row.
   */
  public interface Writer
  {
    void write(byte[] content) throws SQLException;
  }

  private static final int BUFFER_SIZE = 8192;

  private byte[] content;
  private final Writer writer;

  /**
   * @param content the current bytes of the column
   * @param writer where writes go; null when the row was not selected for update (read only)
   */
  public BLOB(byte[] content, Writer writer)
  {
    this.content = content == null ? new byte[0] : content;
    this.writer = writer;
  }

  /**
   * A stream that overwrites the content from position pos (1-based) on, as far as it writes;
   * the bytes are stored in the row when the stream is closed.
   */
  public OutputStream setBinaryStream(long pos) throws SQLException
  {
    checkWritable();
    checkPosition(pos);
    return new ByteArrayOutputStream()
    {
      private boolean closed;

      @Override
      public void close() throws IOException
      {
        if (closed)
          return;
        closed = true;
        try
        {
          setBytes(pos, toByteArray());
        }
        catch (SQLException e)
        {
          throw new IOException(e.getMessage(), e);
        }
      }
    };
  }

  public int getBufferSize() throws SQLException
  {
    return BUFFER_SIZE;
  }

  private void checkWritable() throws SQLException
  {
    if (writer == null)
      throw new SQLException("The row holding this BLOB was not selected for update");
  }

  private static void checkPosition(long pos) throws SQLException
  {
    if (pos < 1 || pos > Integer.MAX_VALUE)
      throw new SQLException("Invalid BLOB position: " + pos);
  }

  // ---- java.sql.Blob

  public long length() throws SQLException
  {
    return content.length;
  }

  public byte[] getBytes(long pos, int length) throws SQLException
  {
    checkPosition(pos);
    int from = (int) Math.min(pos - 1, content.length);
    int to = (int) Math.min((long) from + Math.max(length, 0), content.length);
    return Arrays.copyOfRange(content, from, to);
  }

  public InputStream getBinaryStream() throws SQLException
  {
    return new ByteArrayInputStream(content);
  }

  public InputStream getBinaryStream(long pos, long length) throws SQLException
  {
    return new ByteArrayInputStream(getBytes(pos, (int) Math.min(length, Integer.MAX_VALUE)));
  }

  public long position(byte[] pattern, long start) throws SQLException
  {
    checkPosition(start);
    outer:
    for (int i = (int) start - 1; i + pattern.length <= content.length; i++)
    {
      for (int j = 0; j < pattern.length; j++)
      {
        if (content[i + j] != pattern[j])
          continue outer;
      }
      return i + 1;
    }
    return -1;
  }

  public long position(Blob pattern, long start) throws SQLException
  {
    return position(pattern.getBytes(1, (int) pattern.length()), start);
  }

  public int setBytes(long pos, byte[] bytes) throws SQLException
  {
    return setBytes(pos, bytes, 0, bytes.length);
  }

  public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException
  {
    checkWritable();
    checkPosition(pos);
    byte[] part = Arrays.copyOfRange(bytes, offset, offset + len);
    int start = (int) pos - 1;
    byte[] next = Arrays.copyOf(content, Math.max(content.length, start + part.length));
    System.arraycopy(part, 0, next, start, part.length);
    writer.write(next);
    content = next;
    return len;
  }

  public void truncate(long len) throws SQLException
  {
    checkWritable();
    if (len < 0 || len > content.length)
      throw new SQLException("Invalid BLOB length: " + len);
    byte[] next = Arrays.copyOf(content, (int) len);
    writer.write(next);
    content = next;
  }

  public void free() throws SQLException
  {
  }
}
