package se.draronia.dzo.build;

import java.io.PrintWriter;

import se.draronia.dzo.process.ProcessFile;

/**
 * One schema to compare: a from side and a to side.
 */
public interface IDiffSchema
{
  public static final String DATABASE =
    "Database type of both sides: <filename>mysql</filename>. "
    + "If omitted, a source's first line <filename>--DB:mysql</filename> gives it.";

  public static final String JPA_TABLE_NAMING =
    "How a table is named from an entity class without <filename>@Table(name)</filename>: "
    + "<filename>default</filename> (the class name as it is) or "
    + "<filename>underscore</filename> (PersonType becomes person_type).";

  public static final String JPA_COLUMN_NAMING =
    "How a column is named from a field without <filename>@Column(name)</filename>: "
    + "<filename>default</filename> (the field name as it is) or "
    + "<filename>underscore</filename> (motherName becomes mother_name).";

  /**
   * The to side, built on the first call.
   */
  public ProcessFile getInfo(PrintWriter err)
    throws DzoBuildException;

  /**
   * The from side, built on the first call.
   */
  public ProcessFile getFromInfo(PrintWriter err)
    throws DzoBuildException;

  /**
   * Hands the schema's own values to its sides again, so that they win.
   */
  public void setValues();
}
