/*
 * Turns the tables of two sides into a goal's output. ALTER and SOURCE share the static alter
 * diff; SOURCE diffs against an empty from side with dropping off, so it yields only create
 * statements. JAVA writes one class file per table of the to side, and XML serialises the to side.
 * Each generate reads tables through ProcessFile.getTables, which parses a side on first access.
 * alter drops foreign keys before it drops or changes tables and adds foreign keys only at the
 * end, so the objects they depend on exist when they are handled.
 */
package se.draronia.dzo.gen;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.draronia.dzo.build.DzoBuildException;
import se.draronia.dzo.build.IDzo;
import se.draronia.dzo.process.ProcessFile;
import se.draronia.dzo.process.Table;

/**
 * What a goal makes of its two sides.
 */
public enum Generator
{
  /**
   * The MySQL statements that turn the from side into the to side.
   */
  ALTER
  {
    // The to side's dropMissingObject decides whether objects found only in from are dropped; the
    // from side's flag is not read.
    public List<String> generate(IDzo dzo, ProcessFile from, ProcessFile to)
      throws Exception
    {
      return alter(from.getTables(), to.getTables(), to.getDropMissingObject());
    }
  },

  /**
   * A Java class per table of the to side, written under javaDir.
   */
  JAVA
  {
    public List<String> generate(IDzo dzo, ProcessFile from, ProcessFile to)
      throws Exception
    {
      // Checked before any class is written.
      if (dzo.getJavaDir() == null)
      {
        throw new DzoBuildException("javaDir is not set (-Ddzo.javaDir)");
      }
      for (Table table : to.getTables().values())
      {
        java(dzo, table);
      }
      // An empty list leaves DiffSchema's text empty, so nothing is logged or executed.
      return List.of();
    }
  },

  /**
   * The to side as SQL source.
   */
  SOURCE
  {
    public List<String> generate(IDzo dzo, ProcessFile from, ProcessFile to)
      throws Exception
    {
      // The header line lets ProcessFile read this output back as a mysql source without a dbType
      // setting.
      StringBuilder text = new StringBuilder("--DB:mysql\n");
      // Diffing against no tables with drop false gives only create table, create index and add
      // foreign key statements.
      for (String sql : alter(Map.of(), to.getTables(), false))
      {
        text.append(sql).append(";\n");
      }
      return List.of(text.toString());
    }
  },

  /**
   * The to side as XML.
   */
  XML
  {
    public List<String> generate(IDzo dzo, ProcessFile from, ProcessFile to)
      throws Exception
    {
      StringBuilder xml = new StringBuilder("<schema>\n");
      for (Table table : to.getTables().values())
      {
        xml.append("  <table name=\"").append(esc(table.getName())).append("\">\n");
        // Columns and indexes map name to definition; foreign keys map definition to name, hence
        // the swapped lambda arguments on the next lines.
        table.getColumns().forEach((name, def) -> element(xml, "column", name, def));
        if (!table.getPrimaryKey().isEmpty())
        {
          // The primary key has no name, so its element gets no name attribute.
          element(xml, "primaryKey", null, Table.list(table.getPrimaryKey()));
        }
        table.getIndexes().forEach((name, def) -> element(xml, "index", name, def));
        table.getForeignKeys().forEach((def, name) -> element(xml, "foreignKey", name, def));
        xml.append("  </table>\n");
      }
      return List.of(xml.append("</schema>\n").toString());
    }
  };

  /**
   * Each row holds a regex over the SQL type word, the primitive for not null columns, then the
   * wrapper for nullable ones; a type matching no row becomes String.
   */
  private static final String[][] JAVA_TYPES = {
    { "int|mediumint", "int", "Integer" }, { "bigint", "long", "Long" }, { "smallint", "short", "Short" },
    { "tinyint", "byte", "Byte" }, { "bit", "boolean", "Boolean" }, { "double|real", "double", "Double" },
    { "float", "float", "Float" }, { "decimal|numeric", "java.math.BigDecimal", "java.math.BigDecimal" },
    { "date|datetime|timestamp|time", "java.util.Date", "java.util.Date" } };

  /**
   * The goal type that selects this generator.
   */
  public String getType()
  {
    // Lower case mirrors DiffSchema.execute, which upper-cases the goal type to find the constant.
    return name().toLowerCase();
  }

  /**
   * The statements (ALTER) or the text that this generator makes of the two sides.
   */
  public abstract List<String> generate(IDzo dzo, ProcessFile from, ProcessFile to)
    throws Exception;

  /**
   * The statements that turn from into to; with drop false no table, index or key is dropped.
   */
  static List<String> alter(Map<String, Table> from, Map<String, Table> to, boolean drop)
  {
    // sql collects drops and changes in order; foreignKeys holds the additions until the end, so
    // the tables and indexes they refer to are created first.
    List<String> sql = new ArrayList<>();
    List<String> foreignKeys = new ArrayList<>();
    for (Table f : from.values())
    {
      Table t = to.get(f.getName());
      // A foreign key counts as kept when to has the same definition text, whatever its name, and
      // it is dropped only with drop set.
      f.getForeignKeys().forEach((def, name) -> {
        if (drop && (t == null || !t.getForeignKeys().containsKey(def)))
        {
          sql.add("alter table " + f.getName() + " drop foreign key " + name);
        }
      });
    }
    // Tables are dropped in a second pass, after every foreign key drop.
    for (Table f : from.values())
    {
      if (drop && !to.containsKey(f.getName()))
      {
        sql.add("drop table " + f.getName());
      }
    }
    for (Table t : to.values())
    {
      String alter = "alter table " + t.getName();
      Table f = from.get(t.getName());
      // A new table gets one create with its columns and primary key; f is then replaced by new
      // Table(t.getName()), so the loops below compare against it instead of null.
      boolean created = f == null;
      if (created)
      {
        List<String> lines = new ArrayList<>();
        t.getColumns().forEach((name, def) -> lines.add("  " + name + " " + def));
        if (!t.getPrimaryKey().isEmpty())
        {
          lines.add("  primary key " + Table.list(t.getPrimaryKey()));
        }
        sql.add("create table " + t.getName() + " (\n" + String.join(",\n", lines) + "\n)");
        f = new Table(t.getName());
      }
      // A changed index is dropped here and re-created below. An index missing from to is dropped
      // only with drop set and when no foreign key of to starts with the index text, with unique
      // removed and followed by a space.
      for (Map.Entry<String, String> index : f.getIndexes().entrySet())
      {
        String def = t.getIndexes().get(index.getKey());
        boolean forKey = t.getForeignKeys().keySet().stream()
          .anyMatch(key -> key.startsWith(index.getValue().replace("unique ", "") + " "));
        if (def == null ? drop && !forKey : !def.equals(index.getValue()))
        {
          sql.add("drop index " + index.getKey() + " on " + t.getName());
        }
      }
      // A created table already has its columns; otherwise a column missing from from is added and
      // one whose definition text differs is modified.
      for (Map.Entry<String, String> column : t.getColumns().entrySet())
      {
        String def = f.getColumns().get(column.getKey());
        if (!created && !column.getValue().equals(def))
        {
          sql.add(alter + (def == null ? " add" : " modify") + " column " + column.getKey() + " " + column.getValue());
        }
      }
      for (String column : f.getColumns().keySet())
      {
        if (drop && !t.getColumns().containsKey(column))
        {
          sql.add(alter + " drop column " + column);
        }
      }
      // A changed primary key is dropped and re-added; one found only in from is only dropped, and
      // one found only in to is only added.
      if (!created && !f.getPrimaryKey().equals(t.getPrimaryKey()))
      {
        if (!f.getPrimaryKey().isEmpty())
        {
          sql.add(alter + " drop primary key");
        }
        if (!t.getPrimaryKey().isEmpty())
        {
          sql.add(alter + " add primary key " + Table.list(t.getPrimaryKey()));
        }
      }
      // Creates each index that is new or changed in to; a changed one was dropped above, so its
      // name is free again.
      for (Map.Entry<String, String> index : t.getIndexes().entrySet())
      {
        if (!index.getValue().equals(f.getIndexes().get(index.getKey())))
        {
          String def = index.getValue();
          sql.add("create " + (def.startsWith("unique ") ? "unique " : "") + "index " + index.getKey() + " on "
                  + t.getName() + " " + def.replace("unique ", ""));
        }
      }
      // Copied to a local that is not reassigned, because the lambda cannot read f, which was
      // reassigned above.
      Table old = f;
      t.getForeignKeys().forEach((def, name) -> {
        if (!old.getForeignKeys().containsKey(def))
        {
          // A key without a name gets no constraint clause.
          foreignKeys.add(alter + " add " + (name == null ? "" : "constraint " + name + " ") + "foreign key " + def);
        }
      });
    }
    // Foreign key additions go last, after every table, column and index change.
    sql.addAll(foreignKeys);
    return sql;
  }

  /**
   * Writes the class of a table: into javaTempDir first when it is set, and into javaDir only
   * when its text changed.
   */
  private static void java(IDzo dzo, Table table)
    throws Exception
  {
    String annotated = dzo.getJavaAnnotedPackage();
    // The annotated package wins over javaPackage and also turns on the JPA annotations below.
    String pack = annotated != null ? annotated : dzo.getJavaPackage();
    // The leading underscore makes camel capitalise the first letter: person_type gives
    // PersonType.
    String cls = camel("_" + table.getName());
    StringBuilder text = new StringBuilder();
    StringBuilder methods = new StringBuilder();
    if (dzo.getHeader() != null)
    {
      text.append("/*\n * ").append(dzo.getHeader()).append("\n */\n");
    }
    if (pack != null)
    {
      text.append("package ").append(pack).append(";\n\n");
    }
    if (annotated != null)
    {
      text.append("import javax.persistence.*;\n\n@Entity\n@Table(name = \"").append(table.getName()).append("\")\n");
    }
    text.append("public class ").append(cls).append("\n{\n");
    for (Map.Entry<String, String> column : table.getColumns().entrySet())
    {
      String field = camel(column.getKey());
      String name = camel("_" + column.getKey());
      // Only the word before the first space or parenthesis is matched: decimal(10,2) not null
      // gives decimal.
      String sqlType = column.getValue().split("[ (]")[0];
      String type = "String";
      for (String[] javaType : JAVA_TYPES)
      {
        // matches needs the whole word and the row patterns share no word, so at most one row
        // applies.
        if (sqlType.matches(javaType[0]))
        {
          // Example: bigint not null gives long, and bigint alone gives Long.
          type = javaType[column.getValue().contains(" not null") ? 1 : 2];
        }
      }
      if (annotated != null)
      {
        text.append(table.getPrimaryKey().contains(column.getKey()) ? "  @Id\n" : "")
          .append("  @Column(name = \"").append(column.getKey()).append("\")\n");
      }
      text.append("  private ").append(type).append(" ").append(field).append(";\n\n");
      methods.append("  public ").append(type).append(" get").append(name).append("()\n  {\n    return ")
        .append(field).append(";\n  }\n\n  public void set").append(name).append("(").append(type).append(" ")
        .append(field).append(")\n  {\n    this.").append(field).append(" = ").append(field).append(";\n  }\n\n");
    }
    text.append(methods).append("}\n");
    String path = (pack == null ? "" : pack.replace('.', '/') + "/") + cls + ".java";
    File target = new File(dzo.getJavaDir(), path);
    File out = new File(dzo.getJavaTempDir() != null ? dzo.getJavaTempDir() : dzo.getJavaDir(), path);
    out.getParentFile().mkdirs();
    Files.writeString(out.toPath(), text);
    // Without javaTempDir, out and target are the same file and are already written; otherwise the
    // copy is skipped when target already holds the same text, so an unchanged file keeps its
    // modification time.
    if (!out.equals(target) && !(target.isFile() && Files.readString(target.toPath()).contentEquals(text)))
    {
      target.getParentFile().mkdirs();
      Files.copy(out.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /**
   * A SQL name in camel case: person_type becomes personType, and _person_type PersonType.
   */
  private static String camel(String name)
  {
    // A leading underscore leaves an empty parts[0]: _person_type splits into an empty string,
    // person and type, which gives PersonType; the empty parts from a double underscore add
    // nothing.
    String[] parts = name.split("_");
    StringBuilder camel = new StringBuilder(parts[0]);
    for (int i = 1; i < parts.length; i++)
    {
      camel.append(parts[i].isEmpty() ? "" : Character.toUpperCase(parts[i].charAt(0)) + parts[i].substring(1));
    }
    return camel.toString();
  }

  private static void element(StringBuilder xml, String element, String name, String text)
  {
    xml.append("    <").append(element).append(name == null ? "" : " name=\"" + esc(name) + "\"").append(">")
      .append(esc(text)).append("</").append(element).append(">\n");
  }

  private static String esc(String text)
  {
    // & is replaced first, so the entities added by the later replacements are not escaped twice.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
