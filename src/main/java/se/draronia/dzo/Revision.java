package se.draronia.dzo;

import java.io.InputStream;

/**
 * The version of this build.
 */
public class Revision
{
  /**
   * The project's version, as the build wrote it into the resource <code>version</code>.
   */
  public static String getTag()
  {
    try (InputStream in = Revision.class.getResourceAsStream("version"))
    {
      return new String(in.readAllBytes()).trim();
    }
    catch (Exception e)
    {
      throw new IllegalStateException("No version resource", e);
    }
  }
}
