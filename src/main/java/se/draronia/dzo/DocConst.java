package se.draronia.dzo;

import java.io.PrintWriter;

/**
 * Writes DocBook tables.
 */
public class DocConst
{
  /**
   * Opens a table with a title and a head row; each column string is a colspec's name and
   * attributes, such as <code>"Property" colwidth="6*"</code>.
   */
  public static void docTableBegin(PrintWriter wr, String title, String[] columns)
  {
    wr.println("<table>");
    wr.println("<title>" + title + "</title>");
    wr.println("<tgroup cols=\"" + columns.length + "\">");
    for (String column : columns)
    {
      wr.println("<colspec colname=" + column + "/>");
    }
    wr.print("<thead><row>");
    for (String column : columns)
    {
      wr.print("<entry>" + column.substring(1, column.indexOf('"', 1)) + "</entry>");
    }
    wr.println("</row></thead>");
    wr.println("<tbody>");
  }

  /**
   * A row of cells.
   */
  public static void docTableRow(PrintWriter wr, String[] cells)
  {
    wr.print("<row>");
    for (String cell : cells)
    {
      wr.print("<entry>" + cell + "</entry>");
    }
    wr.println("</row>");
  }

  /**
   * Closes the table.
   */
  public static void docTableEnd(PrintWriter wr)
  {
    wr.println("</tbody>");
    wr.println("</tgroup>");
    wr.println("</table>");
  }
}
