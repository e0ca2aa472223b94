/*
 * Represents one side of a schema and loads its tables once, on first use. A database is read by
 * asking it for each table's create statement. A source file has its includes expanded and ${name}
 * values substituted, and its jpainclude lines are set aside. Both paths feed parse, which builds
 * Table objects from create table, create index and alter table statements in text order; each
 * jpainclude package is then loaded from class folders, and each @Entity class becomes a table.
 * Values must be added before the first getTables call, because the tables are cached after it.
 * execute uses the same connection settings to run statements on the database.
 */
package se.draronia.dzo.process;

import java.io.File;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.ReferentialAction;
import net.sf.jsqlparser.statement.Statements;
import net.sf.jsqlparser.statement.alter.Alter;
import net.sf.jsqlparser.statement.alter.AlterExpression;
import net.sf.jsqlparser.statement.create.index.CreateIndex;
import net.sf.jsqlparser.statement.create.table.ColumnDefinition;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.create.table.ForeignKeyIndex;
import net.sf.jsqlparser.statement.create.table.Index;

import se.draronia.dzo.build.DzoBuildException;
import se.draronia.util.ConnectionPool;

/**
 * One side of a schema: a database or a SQL source file, and the tables that it holds.
 */
public class ProcessFile
{
  /**
   * Matches a whole line that starts with #include or #jpainclude and a quoted path; text after
   * the closing quote is ignored. Example: #include 'base.sql' gives include as group 1 and
   * base.sql as group 2.
   */
  private static final Pattern DIRECTIVE = Pattern.compile("^#(include|jpainclude)\\s+'(.*)'.*");
  /**
   * Maps wrapper classes to column types. Primitives are wrapped before the lookup, and a class
   * that is not listed, and is neither String nor an enum, gets no column.
   */
  private static final Map<Class<?>, String> JPA_TYPES =
    Map.of(Integer.class, "int", Long.class, "bigint", Short.class, "smallint", Byte.class, "tinyint",
           Boolean.class, "bit(1)", Double.class, "double", Float.class, "float",
           BigDecimal.class, "decimal(19,2)", java.util.Date.class, "datetime");

  private final String itsDbType;
  private final String itsJdbcDriver;
  private final String itsJdbcUrl;
  private final String itsUser;
  private final String itsSource;
  private final String itsIncludepath;
  private final String itsJpaIncludepath;
  private final String itsJpaTableNaming;
  private final String itsJpaColumnNaming;
  /**
   * Insertion-ordered, so substitutions run in the order names were first added; adding a name
   * again keeps its place but takes the new value.
   */
  private final Map<String, String> itsValues = new LinkedHashMap<>();
  /**
   * True unless turned off; Generator.ALTER reads it from the to side.
   */
  private boolean itsDropMissingObject = true;
  /**
   * Null until the first getTables call, then kept for the life of this object.
   */
  private Map<String, Table> itsTables;

  public ProcessFile(String dbType, String jdbcDriver, String jdbcUrl, String user, String source,
                     String includepath, String jpaIncludepath, String jpaTableNaming,
                     String jpaColumnNaming)
  {
    itsDbType = dbType;
    itsJdbcDriver = jdbcDriver;
    itsJdbcUrl = jdbcUrl;
    itsUser = user;
    itsSource = source;
    itsIncludepath = includepath;
    itsJpaIncludepath = jpaIncludepath;
    itsJpaTableNaming = jpaTableNaming;
    itsJpaColumnNaming = jpaColumnNaming;
  }

  public void setDropMissingObject(boolean drop)
  {
    itsDropMissingObject = drop;
  }

  public boolean getDropMissingObject()
  {
    return itsDropMissingObject;
  }

  /**
   * <code>${name}</code> in the source becomes value.
   */
  public void addValue(String name, String value)
  {
    itsValues.put(name, value);
  }

  /**
   * True when this side is a database, not a source file.
   */
  public boolean isDatabase()
  {
    // A side with a source counts as a file even when a URL is also set.
    return itsSource == null;
  }

  /**
   * The tables by name, read on the first call.
   */
  public synchronized Map<String, Table> getTables()
    throws Exception
  {
    // Synchronized so that concurrent callers on one side read it only once; the map is assigned
    // before reading because parse and readJpa put their tables into it.
    if (itsTables == null)
    {
      itsTables = new LinkedHashMap<>();
      if (isDatabase())
      {
        // A database is checked against dbType here; readSource checks a source itself after
        // looking at its --DB: line.
        checkDbType(itsDbType);
        readDatabase();
      }
      else
      {
        readSource();
      }
    }
    return itsTables;
  }

  /**
   * Runs a statement on this side's database.
   */
  public void execute(String sql)
    throws Exception
  {
    try (Statement st = connection().createStatement())
    {
      st.execute(sql);
    }
  }

  private Connection connection()
    throws Exception
  {
    Properties props = new Properties();
    // A MySQL driver property that lets the connection create the database named in the URL when
    // it does not exist yet.
    props.setProperty("createDatabaseIfNotExist", "true");
    return ConnectionPool.getConnection(itsJdbcDriver, itsJdbcUrl, itsUser, props);
  }

  private static void checkDbType(String dbType)
    throws DzoBuildException
  {
    // Null passes, so a side without dbType is treated as mysql; the comparison ignores case.
    if (dbType != null && !dbType.equalsIgnoreCase("mysql"))
    {
      throw new DzoBuildException("Unsupported dbType: " + dbType);
    }
  }

  private void readDatabase()
    throws Exception
  {
    Connection conn = connection();
    StringBuilder sql = new StringBuilder();
    // Lists only base tables of the connection's current catalog, so views are left out.
    try (ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(), null, "%", new String[] { "TABLE" });
         Statement st = conn.createStatement())
    {
      while (rs.next())
      {
        // Backticks quote the name for MySQL; column 2 of show create table holds the create
        // statement, which is parsed like source text.
        try (ResultSet create = st.executeQuery("show create table `" + rs.getString("TABLE_NAME") + "`"))
        {
          create.next();
          // Each statement ends in ; so one parser run reads them all.
          sql.append(create.getString(2)).append(";\n");
        }
      }
    }
    parse(sql.toString());
  }

  private void readSource()
    throws Exception
  {
    File file = new File(itsSource);
    if (!file.isFile())
    {
      throw new DzoBuildException("Source file not found: " + itsSource);
    }
    String text = read(file);
    // A configured dbType wins; otherwise a first line such as --DB:mysql supplies mysql, and a
    // file without that line gets null, which checkDbType accepts.
    checkDbType(itsDbType != null || !text.startsWith("--DB:") ? itsDbType : text.substring(5, text.indexOf('\n')).trim());
    // Substitution runs after include expansion, so placeholders in included files are replaced as
    // well.
    for (Map.Entry<String, String> value : itsValues.entrySet())
    {
      text = text.replace("${" + value.getKey() + "}", value.getValue());
    }
    StringBuilder sql = new StringBuilder();
    List<String> packages = new ArrayList<>();
    // jpainclude lines are taken out of the SQL and read only after parse, so an entity table
    // replaces a parsed table of the same name.
    for (String line : text.split("\n"))
    {
      Matcher m = DIRECTIVE.matcher(line);
      if (m.matches())
      {
        packages.add(m.group(2));
      }
      else
      {
        sql.append(line).append('\n');
      }
    }
    parse(sql.toString());
    for (String pack : packages)
    {
      readJpa(pack);
    }
  }

  /**
   * The file's text with each <code>#include</code> replaced by the included file, looked up in
   * the including file's folder, then in the includepath folders.
   */
  private String read(File file)
    throws Exception
  {
    StringBuilder text = new StringBuilder();
    for (String line : Files.readAllLines(file.toPath()))
    {
      Matcher m = DIRECTIVE.matcher(line);
      // Only include is expanded here; jpainclude lines pass through unchanged to readSource.
      if (m.matches() && m.group(1).equals("include"))
      {
        // The path is tried relative to the including file first; each includepath folder, split
        // on :, is tried in order only while nothing has been found, so the first match wins.
        File found = new File(file.getAbsoluteFile().getParentFile(), m.group(2));
        for (String dir : (itsIncludepath == null ? "" : itsIncludepath).split(":"))
        {
          if (!found.isFile() && !dir.isEmpty())
          {
            found = new File(dir, m.group(2));
          }
        }
        if (!found.isFile())
        {
          throw new DzoBuildException("Include file not found: " + m.group(2));
        }
        // An included file is read by the same method, so its own includes resolve against its own
        // folder.
        line = read(found);
      }
      text.append(line).append('\n');
    }
    return text.toString();
  }

  /**
   * Adds the tables of create table, create index and alter table ... add foreign key statements.
   */
  private void parse(String sql)
    throws Exception
  {
    // Blank text yields no statements and never reaches the parser.
    for (net.sf.jsqlparser.statement.Statement st : sql.isBlank() ? new Statements() : CCJSqlParserUtil.newParser(sql).Statements())
    {
      if (st instanceof CreateTable)
      {
        CreateTable ct = (CreateTable) st;
        Table table = new Table(ct.getTable().getName());
        for (ColumnDefinition col : ct.getColumnDefinitions())
        {
          List<String> args = col.getColDataType().getArgumentsStringList();
          // A column becomes its lower-case type with its arguments, then each column spec:
          // VARCHAR(20) NOT NULL gives varchar(20) not null; quoted specs such as default strings
          // keep their case.
          String def = (col.getColDataType().getDataType() + (args == null ? "" : "(" + String.join(",", args) + ")")).toLowerCase();
          for (String spec : col.getColumnSpecs() == null ? List.<String>of() : col.getColumnSpecs())
          {
            def += " " + (spec.startsWith("'") ? spec : spec.toLowerCase());
          }
          table.addColumn(col.getColumnName(), def);
        }
        for (Index index : ct.getIndexes() == null ? List.<Index>of() : ct.getIndexes())
        {
          // An index whose type contains none of primary, key, index or unique, and which is not a
          // foreign key, is skipped.
          String type = index.getType().toLowerCase();
          if (index instanceof ForeignKeyIndex)
          {
            addForeignKey(table, (ForeignKeyIndex) index);
          }
          else if (type.contains("primary"))
          {
            table.setPrimaryKey(index.getColumnsNames());
          }
          else if (type.matches(".*(key|index|unique).*"))
          {
            table.addIndex(index.getName(), type.contains("unique"), index.getColumnsNames());
          }
        }
        // A second create of the same table name replaces the first.
        itsTables.put(table.getName(), table);
      }
      else if (st instanceof CreateIndex)
      {
        CreateIndex ci = (CreateIndex) st;
        String type = ci.getIndex().getType();
        // create index and alter table must name a table that is already known, otherwise the
        // build fails with Unknown table.
        table(ci.getTable().getName()).addIndex(ci.getIndex().getName(), "unique".equalsIgnoreCase(type),
                                                ci.getIndex().getColumnsNames());
      }
      else if (st instanceof Alter)
      {
        Table table = table(((Alter) st).getTable().getName());
        for (AlterExpression e : ((Alter) st).getAlterExpressions())
        {
          if (e.getIndex() instanceof ForeignKeyIndex)
          {
            addForeignKey(table, (ForeignKeyIndex) e.getIndex());
          }
          else if (e.getFkColumns() != null)
          {
            table.addForeignKey(null, e.getFkColumns(), e.getFkSourceTable(), e.getFkSourceColumns(),
                                rules(e::getReferentialAction));
          }
        }
      }
    }
  }

  private Table table(String name)
    throws DzoBuildException
  {
    Table table = itsTables.get(Table.name(name));
    if (table == null)
    {
      throw new DzoBuildException("Unknown table: " + name);
    }
    return table;
  }

  private static void addForeignKey(Table table, ForeignKeyIndex fk)
  {
    table.addForeignKey(fk.getName(), fk.getColumnsNames(), fk.getTable().getName(), fk.getReferencedColumnNames(),
                        rules(fk::getReferentialAction));
  }

  /**
   * A foreign key's on delete and on update rules.
   */
  private static String rules(Function<ReferentialAction.Type, ReferentialAction> rule)
  {
    String rules = "";
    for (ReferentialAction.Type type : ReferentialAction.Type.values())
    {
      // Each referential action type that is present adds its rule in lower case with a leading
      // space, in the enum's order, so equal rules give equal text.
      rules += rule.apply(type) == null ? "" : " " + rule.apply(type).toString().trim().toLowerCase();
    }
    return rules;
  }

  /**
   * Adds a table for each @Entity class of the package under the jpaIncludepath folders.
   */
  private void readJpa(String pack)
    throws Exception
  {
    // Pairs of setting name and value, checked at indexes 1 and 3; null means default naming.
    String[] namings = { "jpaTableNaming", itsJpaTableNaming, "jpaColumnNaming", itsJpaColumnNaming };
    for (int i = 1; i < namings.length; i += 2)
    {
      if (namings[i] != null && !namings[i].matches("default|underscore"))
      {
        throw new DzoBuildException("Unknown " + namings[i - 1] + ": " + namings[i]);
      }
    }
    List<URL> urls = new ArrayList<>();
    List<String> classes = new ArrayList<>();
    // Each jpaIncludepath folder becomes a class path entry and is scanned for the package's class
    // files; an unset path gives a single empty folder name.
    for (String dir : (itsJpaIncludepath == null ? "" : itsJpaIncludepath).split(":"))
    {
      urls.add(new File(dir).toURI().toURL());
      // Only the package's own folder is listed, not subpackages; a folder that cannot be listed
      // gives null and is skipped.
      File[] files = new File(dir, pack.replace('.', '/')).listFiles();
      for (File file : files == null ? new File[0] : files)
      {
        if (file.getName().endsWith(".class"))
        {
          classes.add(pack + "." + file.getName().replace(".class", ""));
        }
      }
    }
    // The parent loader supplies the javax.persistence annotations, so isAnnotationPresent
    // compares against the same annotation classes that this class uses.
    try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ProcessFile.class.getClassLoader()))
    {
      for (String name : classes)
      {
        Class<?> cls = loader.loadClass(name);
        if (cls.isAnnotationPresent(Entity.class))
        {
          // An entity table replaces a parsed table of the same name.
          Table table = new Table(jpaTableName(cls));
          for (Field field : cls.getDeclaredFields())
          {
            addJpaColumn(table, field);
          }
          itsTables.put(table.getName(), table);
        }
      }
    }
  }

  /**
   * Adds the column of an entity field; static, transient and unmapped fields add none.
   */
  private void addJpaColumn(Table table, Field field)
  {
    if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())
        || field.isAnnotationPresent(Transient.class))
    {
      return;
    }
    Column column = field.getAnnotation(Column.class);
    String name = jpaColumnName(field);
    Field type = field;
    // A relation field becomes a column of the target's @Id type, named as the field name, an
    // underscore and the id column name, with an unnamed foreign key to the target's table; field
    // owner to a class with field id gives owner_id. A target without an @Id field adds nothing.
    if (field.isAnnotationPresent(ManyToOne.class) || field.isAnnotationPresent(OneToOne.class))
    {
      type = idField(field.getType());
      if (type == null)
      {
        return;
      }
      // This name replaces the one built from the relation field's own @Column.
      name = naming(field.getName(), itsJpaColumnNaming) + "_" + jpaColumnName(type);
      table.addForeignKey(null, List.of(name), jpaTableName(field.getType()), List.of(jpaColumnName(type)), "");
    }
    // wrap turns a primitive into its wrapper, so int and Integer fields map alike.
    Class<?> cls = MethodType.methodType(type.getType()).wrap().returnType();
    Enumerated enumerated = field.getAnnotation(Enumerated.class);
    // Enums map to int unless they have @Enumerated(STRING); strings take the @Column length, or
    // 255 without @Column.
    String sql = cls.isEnum() ? (enumerated != null && enumerated.value() == EnumType.STRING ? "varchar(255)" : "int")
      : cls == String.class ? "varchar(" + (column != null ? column.length() : 255) + ")" : JPA_TYPES.get(cls);
    if (sql != null)
    {
      // For a relation field, not null comes only from its @Column, since the field's own type is
      // a class and not a primitive.
      boolean notNull = field.getType().isPrimitive() || (column != null && !column.nullable());
      table.addColumn(name, sql + (notNull ? " not null" : ""));
      if (field.isAnnotationPresent(Id.class))
      {
        // Each @Id field replaces the primary key, so with several @Id fields the last one seen
        // wins.
        table.setPrimaryKey(List.of(name));
      }
    }
  }

  private Field idField(Class<?> cls)
  {
    // Only the target's own declared fields are searched, not superclasses, and the first @Id
    // found is used.
    for (Field field : cls.getDeclaredFields())
    {
      if (field.isAnnotationPresent(Id.class))
      {
        return field;
      }
    }
    return null;
  }

  private String jpaTableName(Class<?> cls)
  {
    javax.persistence.Table t = cls.getAnnotation(javax.persistence.Table.class);
    return t != null && !t.name().isEmpty() ? t.name() : naming(cls.getSimpleName(), itsJpaTableNaming);
  }

  private String jpaColumnName(Field field)
  {
    Column column = field.getAnnotation(Column.class);
    return column != null && !column.name().isEmpty() ? column.name() : naming(field.getName(), itsJpaColumnNaming);
  }

  /**
   * A Java name as a SQL name: as it is, or with <code>underscore</code> camelCase as camel_case.
   */
  private static String naming(String name, String naming)
  {
    // Case is kept: only a lower-case letter or digit followed by a capital gets an underscore, so
    // PersonType gives Person_Type and motherName gives mother_Name.
    return "underscore".equals(naming) ? name.replaceAll("([a-z0-9])([A-Z])", "$1_$2") : name;
  }
}
