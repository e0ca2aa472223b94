package se.draronia.util;

import java.io.Writer;

/**
 * A writer that keeps all that is written to it.
 */
public class CollectionWriter
  extends Writer
{
  private final StringBuffer itsText = new StringBuffer();

  public void write(char[] buf, int off, int len)
  {
    itsText.append(buf, off, len);
  }

  public void flush()
  {
  }

  public void close()
  {
  }

  /**
   * All that was written.
   */
  public String toString()
  {
    return itsText.toString();
  }
}
