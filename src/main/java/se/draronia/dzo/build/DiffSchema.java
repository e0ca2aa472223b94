/*
 * Holds the settings of one schema's from and to sides and turns each side into a ProcessFile on
 * demand, caching it so later calls return the same object. The static execute builds one task per
 * schema. Each task asks the goal for both sides, runs the Generator chosen by the goal type, and
 * returns the text it built. Tasks run on a fixed pool or one after another on the calling thread,
 * and their results are joined in schema order. The destination file is written only when the
 * errors text is empty after err is flushed, and a failure in one schema is printed to err without
 * stopping the others.
 */
package se.draronia.dzo.build;

import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import se.draronia.dzo.gen.Generator;
import se.draronia.dzo.process.ProcessFile;
import se.draronia.util.CollectionWriter;

/**
 * A schema to compare: the settings of its from and to sides, and its own values. The short
 * names (source, jdbcUrl, ...) set the to side.
 */
public class DiffSchema
  implements IDiffSchema
{
  /**
   * Shared by both sides and passed unchanged into each ProcessFile.
   */
  private String itsDbType;
  private String itsFromJdbcDriver;
  private String itsFromJdbcUrl;
  private String itsFromUser;
  private String itsFromSource;
  private String itsFromIncludepath;
  private String itsFromJpaIncludepath;
  private String itsFromJpaTableNaming;
  private String itsFromJpaColumnNaming;
  private String itsToJdbcDriver;
  private String itsToJdbcUrl;
  private String itsToUser;
  private String itsToSource;
  private String itsToIncludepath;
  private String itsToJpaIncludepath;
  private String itsToJpaTableNaming;
  private String itsToJpaColumnNaming;
  /**
   * Copied into each side when it is built, and again by setValues; ProcessFile keeps values in a
   * map keyed by name, so a later add with the same name replaces the earlier value.
   */
  private final List<IValue> itsValues = new ArrayList<>();
  /**
   * Null until getFromInfo or getInfo succeeds; setValues skips a side that is still null.
   */
  private ProcessFile itsFrom;
  private ProcessFile itsTo;

  public void setFromJdbcDriver(String value)
  {
    itsFromJdbcDriver = value;
  }

  public void setFromJdbcUrl(String value)
  {
    itsFromJdbcUrl = value;
  }

  public void setFromUser(String value)
  {
    itsFromUser = value;
  }

  public void setFromSource(String value)
  {
    itsFromSource = value;
  }

  public void setFromIncludepath(String value)
  {
    itsFromIncludepath = value;
  }

  public void setFromJpaIncludepath(String value)
  {
    itsFromJpaIncludepath = value;
  }

  public void setFromJpaTableNaming(String value)
  {
    itsFromJpaTableNaming = value;
  }

  public void setFromJpaColumnNaming(String value)
  {
    itsFromJpaColumnNaming = value;
  }

  public void setToJdbcDriver(String value)
  {
    itsToJdbcDriver = value;
  }

  public void setToJdbcUrl(String value)
  {
    itsToJdbcUrl = value;
  }

  public void setToUser(String value)
  {
    itsToUser = value;
  }

  public void setToSource(String value)
  {
    itsToSource = value;
  }

  public void setToIncludepath(String value)
  {
    itsToIncludepath = value;
  }

  public void setToJpaIncludepath(String value)
  {
    itsToJpaIncludepath = value;
  }

  public void setToJpaTableNaming(String value)
  {
    itsToJpaTableNaming = value;
  }

  public void setToJpaColumnNaming(String value)
  {
    itsToJpaColumnNaming = value;
  }

  /**
   * The short setters only delegate to the to side, so setting both jdbcUrl and toJdbcUrl keeps
   * whichever call came last.
   */
  public void setJdbcDriver(String value)
  {
    setToJdbcDriver(value);
  }

  public void setJdbcUrl(String value)
  {
    setToJdbcUrl(value);
  }

  public void setUser(String value)
  {
    setToUser(value);
  }

  public void setSource(String value)
  {
    setToSource(value);
  }

  public void setIncludepath(String value)
  {
    setToIncludepath(value);
  }

  public void setJpaIncludepath(String value)
  {
    setToJpaIncludepath(value);
  }

  public void setJpaTableNaming(String value)
  {
    setToJpaTableNaming(value);
  }

  public void setJpaColumnNaming(String value)
  {
    setToJpaColumnNaming(value);
  }
  public void setDbType(String dbType)
  {
    itsDbType = dbType;
  }

  /**
   * Kept so that the setting stays legal: the generated classes need nothing of dzo.
   */
  public void setClassDestdir(String classDestdir)
  {
  }

  public String getFromJpaIncludepath()
  {
    return itsFromJpaIncludepath;
  }

  public String getToJpaIncludepath()
  {
    return itsToJpaIncludepath;
  }

  /**
   * The to side's jpaIncludepath.
   */
  public String getJpaIncludepath()
  {
    return getToJpaIncludepath();
  }

  /**
   * Adds one of the schema's own values.
   */
  public void addValue(IValue value)
  {
    itsValues.add(value);
  }

  public ProcessFile getInfo(PrintWriter err)
    throws DzoBuildException
  {
    // Built once; if side throws, itsTo stays null and the next call tries again.
    if (itsTo == null)
    {
      itsTo = side("jdbcUrl", "source", itsToJdbcDriver, itsToJdbcUrl, itsToUser, itsToSource,
                   itsToIncludepath, getJpaIncludepath(), itsToJpaTableNaming, itsToJpaColumnNaming);
    }
    return itsTo;
  }

  public ProcessFile getFromInfo(PrintWriter err)
    throws DzoBuildException
  {
    if (itsFrom == null)
    {
      // The two names only feed the error message, so it names the settings of the side that is
      // missing.
      itsFrom = side("fromJdbcUrl", "fromSource", itsFromJdbcDriver, itsFromJdbcUrl, itsFromUser, itsFromSource,
                     itsFromIncludepath, getFromJpaIncludepath(), itsFromJpaTableNaming, itsFromJpaColumnNaming);
    }
    return itsFrom;
  }

  private ProcessFile side(String urlName, String sourceName, String driver, String url, String user, String source,
                           String includepath, String jpaIncludepath, String tableNaming, String columnNaming)
    throws DzoBuildException
  {
    // A side needs a URL or a source file; with both set, ProcessFile reads the source, because
    // isDatabase looks only at the source.
    if (url == null && source == null)
    {
      throw new DzoBuildException("The schema has neither " + urlName + " nor " + sourceName);
    }
    ProcessFile side = new ProcessFile(itsDbType, driver, url, user, source, includepath, jpaIncludepath,
                                       tableNaming, columnNaming);
    // Values go in when the side is built, so a source that is read later already sees them.
    addValues(side);
    return side;
  }

  private void addValues(ProcessFile side)
  {
    for (IValue value : itsValues)
    {
      side.addValue(value.getName(), value.getValue());
    }
  }

  public void setValues()
  {
    if (itsFrom != null)
    {
      addValues(itsFrom);
    }
    if (itsTo != null)
    {
      addValues(itsTo);
    }
  }

  /**
   * Runs the goal's generator on each schema, on getMaxThreads() threads when above 0. What is
   * written to err ends in a DzoBuildException holding that text.
   */
  public static void execute(IDzo dzo, List<IDiffSchema> schemas, PrintWriter err, CollectionWriter errors)
    throws Exception
  {
    StringBuilder result = new StringBuilder();
    if (schemas == null || schemas.isEmpty())
    {
      err.println("No schema: set schema or schemas");
    }
    else
    {
      // The goal type is upper-cased to find the enum constant, so alter selects ALTER; an unknown
      // type makes valueOf throw IllegalArgumentException.
      Generator generator = Generator.valueOf(dzo.getType().toUpperCase());
      List<Callable<String>> tasks = new ArrayList<>();
      for (IDiffSchema schema : schemas)
      {
        // Each task catches its own failures and returns the text it built, so one schema's error
        // does not cancel the others.
        tasks.add(() -> execute(dzo, generator, schema, err));
      }
      if (dzo.getMaxThreads() > 0)
      {
        ExecutorService pool = Executors.newFixedThreadPool(dzo.getMaxThreads());
        // invokeAll waits for every task and returns the futures in task order, so the result
        // keeps schema order whatever the thread timing.
        for (Future<String> done : pool.invokeAll(tasks))
        {
          result.append(done.get());
        }
        pool.shutdown();
      }
      else
      {
        for (Callable<String> task : tasks)
        {
          result.append(task.call());
        }
      }
    }
    // Flushed before the errors check, so text still buffered in err reaches its target first.
    err.flush();
    if (!errors.toString().isEmpty())
    {
      // Any collected error text stops the goal here, before destFile is written, so a partial
      // result is not saved.
      throw new DzoBuildException(errors.toString().trim());
    }
    if (dzo.getDestFile() != null)
    {
      // Results are joined with no separator; for alter each statement already ends in ;\n.
      Files.writeString(dzo.getDestFile().toPath(), result);
    }
  }

  /**
   * One schema's result: the statements are logged when showSql is set (alter), or when there
   * is no destFile (source, xml), and run on the from database with getExecute().
   */
  private static String execute(IDzo dzo, Generator generator, IDiffSchema schema, PrintWriter err)
  {
    StringBuilder text = new StringBuilder();
    try
    {
      ProcessFile from = dzo.getFromProcessData(schema, err);
      ProcessFile to = dzo.getToProcessData(schema, err);
      // Checked before generating, so no statement runs when the from side is a file.
      if (dzo.getExecute() && !from.isDatabase())
      {
        throw new DzoBuildException("The from side to execute on is a source file, not a database (fromJdbcUrl)");
      }
      // Only alter output is a list of bare statements that need terminators; SOURCE and XML
      // return finished text, and JAVA returns none.
      boolean alter = generator == Generator.ALTER;
      for (String sql : generator.generate(dzo, from, to))
      {
        text.append(sql).append(alter ? ";\n" : "");
        if (dzo.getExecute())
        {
          // Each statement runs as soon as it is appended, so on a failure the earlier statements
          // are already applied and the catch below reports the error.
          from.execute(sql);
        }
      }
      // For alter with showSql false nothing is logged, even without destFile; for source with
      // destFile set the text only goes to the file.
      if (text.length() > 0 && (alter ? dzo.getShowSql() : dzo.getDestFile() == null))
      {
        dzo.log(text.toString());
      }
    }
    catch (Exception e)
    {
      // Some exceptions have no message, and toString at least names the exception class.
      err.println(e.getMessage() != null ? e.getMessage() : e.toString());
    }
    // On failure the text built so far is still returned and joined into the result.
    return text.toString();
  }
}
