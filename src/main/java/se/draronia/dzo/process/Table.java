package se.draronia.dzo.process;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A table, normalised so that a source and the database made from it are equal: names in lower
 * case, a column as its type and then its other properties.
 */
public class Table
{
  private final String itsName;
  private final Map<String, String> itsColumns = new LinkedHashMap<>();
  private final List<String> itsPrimaryKey = new ArrayList<>();
  private final Map<String, String> itsIndexes = new LinkedHashMap<>();
  private final Map<String, String> itsForeignKeys = new LinkedHashMap<>();

  public Table(String name)
  {
    itsName = name(name);
  }

  public String getName()
  {
    return itsName;
  }

  /**
   * Column name to definition, in order.
   */
  public Map<String, String> getColumns()
  {
    return itsColumns;
  }

  public List<String> getPrimaryKey()
  {
    return itsPrimaryKey;
  }

  /**
   * Index name to its columns, such as "(a, b)", or "unique (a, b)".
   */
  public Map<String, String> getIndexes()
  {
    return itsIndexes;
  }

  /**
   * Foreign key, such as "(a) references t (id)", to its name (null when the source gives none).
   */
  public Map<String, String> getForeignKeys()
  {
    return itsForeignKeys;
  }

  /**
   * Adds a column from its type and lower case properties: integer types lose their display
   * width, default null, charset and collate are dropped and not null comes first.
   */
  public void addColumn(String name, String definition)
  {
    String[] def = definition.trim().split(" ", 2);
    String type = def[0].replaceAll("^(tinyint|smallint|mediumint|int|integer|bigint)\\(.*\\)$", "$1")
      .replaceAll("^integer$", "int").replaceAll("^bool(ean)?$", "tinyint");
    String rest = (" " + (def.length > 1 ? def[1] : "") + " ")
      .replaceAll(" (default null|(character set|charset|collate) \\S+)(?= )", "");
    boolean primary = rest.contains(" primary key ");
    boolean notNull = rest.contains(" not null ");
    rest = rest.replaceAll(" (primary key|not null)(?= )", "").replaceAll(" null(?= )", "").trim();
    itsColumns.put(name(name), type + (notNull ? " not null" : "") + (rest.isEmpty() ? "" : " " + rest));
    if (primary)
    {
      setPrimaryKey(List.of(name));
    }
  }

  /**
   * Sets the primary key; its columns are not null.
   */
  public void setPrimaryKey(List<String> columns)
  {
    itsPrimaryKey.clear();
    for (String column : columns)
    {
      String name = name(column);
      itsPrimaryKey.add(name);
      String def = itsColumns.get(name);
      if (def != null && !def.contains(" not null"))
      {
        itsColumns.put(name, def.replaceFirst("^(\\S+)", "$1 not null"));
      }
    }
  }

  /**
   * Adds an index; one without a name is named after its first column.
   */
  public void addIndex(String name, boolean unique, List<String> columns)
  {
    itsIndexes.put(name(name == null ? columns.get(0) : name), (unique ? "unique " : "") + list(columns));
  }

  /**
   * Adds a foreign key; rest holds its on delete and on update rules.
   */
  public void addForeignKey(String name, List<String> columns, String table, List<String> refColumns, String rest)
  {
    itsForeignKeys.put(list(columns) + " references " + name(table) + " " + list(refColumns) + rest,
                       name == null ? null : name(name));
  }

  /**
   * A name without quotes, in lower case.
   */
  static String name(String name)
  {
    return name.replaceAll("[`\"]", "").toLowerCase();
  }

  /**
   * Names as "(a, b)".
   */
  public static String list(List<String> names)
  {
    List<String> list = new ArrayList<>();
    for (String name : names)
    {
      list.add(name(name));
    }
    return "(" + String.join(", ", list) + ")";
  }
}
