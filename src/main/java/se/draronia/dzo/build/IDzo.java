package se.draronia.dzo.build;

import java.io.File;
import java.io.PrintWriter;

import se.draronia.dzo.process.ProcessFile;

/**
 * What a goal tells the generators: its type, where the result goes and its two sides.
 */
public interface IDzo
{
  public String getType();

  public boolean getExecute();

  public File getDestFile();

  public boolean getShowSql();

  public String getHeader();

  public String getJavaPackage();

  public String getJavaAnnotedPackage();

  public String getJavaDir();

  public String getJavaTempDir();

  public int getMaxThreads();

  /**
   * The from side of a schema, or null when the goal has none.
   */
  public ProcessFile getFromProcessData(IDiffSchema conf, PrintWriter err)
    throws DzoBuildException;

  /**
   * The to side of a schema.
   */
  public ProcessFile getToProcessData(IDiffSchema conf, PrintWriter err)
    throws DzoBuildException;

  public void log(String s);
}
