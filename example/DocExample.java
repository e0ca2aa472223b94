import java.io.PrintWriter;

import se.draronia.dzo.maven2.Dzo;

/**
 * Writes dzo's DocBook reference and runs its sample, writing each step, into the file args[0].
 */
public class DocExample
{
  public static void main(String[] args)
    throws Exception
  {
    try (PrintWriter wr = new PrintWriter(args[0]))
    {
      wr.println("<article>");
      Dzo.doc(wr);
      Dzo.docSample(wr);
      wr.println("</article>");
    }
  }
}
