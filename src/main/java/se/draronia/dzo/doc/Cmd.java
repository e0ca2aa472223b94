package se.draronia.dzo.doc;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Runs a command and documents it.
 */
public class Cmd
{
  /**
   * Runs command in dir (null: here) with each input string and a newline on its stdin, and
   * waits. With wr, show puts the command line in a screen, and a text puts that text in a para
   * and the output in a screen.
   */
  public static void run(File dir, String[] command, String[] input, PrintWriter wr, boolean show, String text)
    throws IOException
  {
    Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    try (OutputStream in = process.getOutputStream())
    {
      for (String line : input == null ? new String[0] : input)
      {
        in.write((line + "\n").getBytes());
      }
    }
    // Colour codes are not legal in XML.
    String output = new String(process.getInputStream().readAllBytes()).replaceAll("\u001b\\[[0-9;]*m", "");
    try
    {
      process.waitFor();
    }
    catch (InterruptedException e)
    {
      throw new IOException(e);
    }
    if (wr != null && show)
    {
      wr.write("<screen>" + String.join(" ", command) + "</screen>\n");
    }
    if (wr != null && text != null)
    {
      wr.write("<para>" + text + "</para>\n<screen><![CDATA[" + output + "]]></screen>\n");
    }
  }
}
