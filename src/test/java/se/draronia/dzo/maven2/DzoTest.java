/*
 * Runs the goals against a live MySQL database named dzounit, dropped before each test so each
 * starts from no database. Helpers build a Schema whose from side is that database and whose
 * source is a temporary file, run a goal with its destination in a fresh temporary file, and
 * return what it wrote. An empty result means the goal found nothing to do. Tests cover comparing
 * and executing, value substitution and includes, error messages, reading a database back as
 * source, XML and documentation output, generated Java that must compile, and reading JPA
 * entities.
 */
package se.draronia.dzo.maven2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import se.draronia.dzo.build.IDiffSchema;
import se.draronia.dzo.build.IValue;

/**
 * The goals against the MariaDB database dzounit, as user dzodba/dzodba.
 */
public class DzoTest
{
  /**
   * The first line names the database type; most tests use this source: two tables with inline
   * primary keys, a column default, a separate index and a foreign key from car to owner.
   */
  private static final String TABLES = "--DB:mysql\n"
    + "create table owner (id int primary key, name varchar(40) not null default 'x', age int);\n"
    + "create table car (id int primary key, owner_id int, price decimal(9,2),\n"
    + "  foreign key (owner_id) references owner (id));\n"
    + "create index owner_age on owner (age);\n";

  @Rule
  public TemporaryFolder itsTmp = new TemporaryFolder();

  @Before
  public void dropDatabase()
    throws Exception
  {
    // Connects without a database in the url, since dzounit may not exist yet.
    try (Connection conn = DriverManager.getConnection("jdbc:mysql://localhost/", "dzodba", "dzodba"))
    {
      conn.createStatement().execute("drop database if exists dzounit");
    }
  }

  /**
   * The user is given as name and password joined by a slash.
   */
  private Schema schema(String text)
    throws Exception
  {
    Schema schema = new Schema();
    schema.setFromJdbcUrl("jdbc:mysql://localhost/dzounit");
    schema.setFromUser("dzodba/dzodba");
    schema.setSource(file(text));
    return schema;
  }

  private String file(String text)
    throws Exception
  {
    // Each call creates a new empty file, so every schema gets its own source.
    return Files.writeString(itsTmp.newFile().toPath(), text).toString();
  }

  /**
   * Runs a goal on a schema and returns what it wrote to destFile.
   */
  private String run(Dzo goal, Schema schema)
    throws Exception
  {
    // A fresh file per run means the result holds only this run's output.
    File dest = itsTmp.newFile();
    goal.setSchema(schema);
    goal.setDestFile(dest);
    goal.execute();
    return Files.readString(dest.toPath());
  }

  private void fails(Dzo goal, Schema schema, String message)
    throws Exception
  {
    try
    {
      run(goal, schema);
      fail("no error: " + message);
    }
    catch (Exception e)
    {
      // The catch does not swallow fail(), because it throws an AssertionError, which is not an
      // Exception; the failure must come wrapped, with the message on its cause.
      assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains(message));
    }
  }

  @Test
  public void compareShowLeavesTheDatabase()
    throws Exception
  {
    // The database is empty, so the whole script is shown; id gains not null from its primary key,
    // and the foreign key is added last, after both tables exist.
    String sql = run(new CompareShow(), schema(TABLES));
    assertTrue(sql, sql.startsWith("create table owner (\n  id int not null,\n  name varchar(40) not null default 'x',"));
    assertTrue(sql, sql.contains("  primary key (id)\n);\ncreate index owner_age on owner (age);\ncreate table car ("));
    assertTrue(sql, sql.endsWith(");\nalter table car add foreign key (owner_id) references owner (id);\n"));
    // Equal output on a second run shows that CompareShow changed nothing.
    assertEquals(sql, run(new CompareShow(), schema(TABLES)));
  }

  @Test
  public void compareExecMakesTheToSide()
    throws Exception
  {
    run(new CompareExec(), schema(TABLES));
    // After the first run creates the tables, a second run finds no difference.
    assertEquals("", run(new CompareExec(), schema(TABLES)));
    String edited = "create table owner (id int primary key, name varchar(60), born date);\n";
    CompareExec keep = new CompareExec();
    // With dropMissingObject false, only the modified and the added column are applied; car, age
    // and the index stay.
    keep.setDropMissingObject(false);
    assertEquals("alter table owner modify column name varchar(60);\nalter table owner add column born date;\n",
                 run(keep, schema(edited)));
    // The foreign key is dropped by the name the database gave it before its table, and the index
    // before its column.
    assertEquals("alter table car drop foreign key car_ibfk_1;\ndrop table car;\ndrop index owner_age on owner;\n"
                 + "alter table owner drop column age;\n", run(new CompareExec(), schema(edited)));
    assertEquals("", run(new CompareShow(), schema(edited)));
  }

  @Test
  public void valuesAndIncludes()
    throws Exception
  {
    File dir = itsTmp.newFolder();
    Files.writeString(new File(dir, "more.sql").toPath(), "create table t (a varchar(${len}), b varchar(${size}));\n");
    Schema schema = schema("#include 'more.sql'\n");
    // The include path is colon separated; the missing first directory is passed over and more.sql
    // is found in the second.
    schema.setIncludepath("/nowhere:" + dir);
    schema.setValues(List.of(value("len", "7")));
    Dzo goal = new CompareShow();
    goal.setValues(List.of(value("len", "5"), value("size", "9")));
    // len comes out as 7, so the schema's value wins over the goal's 5; size exists only on the
    // goal and gives 9.
    assertEquals("create table t (\n  a varchar(7),\n  b varchar(9)\n);\n", run(goal, schema));
  }

  private static IValue value(String name, String text)
  {
    Value value = new Value();
    value.setName(name);
    value.setValue(text);
    return value;
  }

  @Test
  public void mistakesFailTheBuild()
    throws Exception
  {
    Schema missing = schema("");
    missing.setSource("nowhere.sql");
    fails(new CompareShow(), missing, "Source file not found: nowhere.sql");
    fails(new CompareShow(), schema("--DB:oracle\n"), "Unsupported dbType: oracle");
    fails(new Xml(), new Schema(), "neither jdbcUrl nor source");
    Schema fromFile = new Schema();
    fromFile.setFromSource(file(TABLES));
    fromFile.setSource(file(TABLES));
    // Both sides are source files, so there is no database to execute on.
    fails(new CompareExec(), fromFile, "is a source file");
    fails(new GenerateJpa(), schema(TABLES), "javaDir");
    Schema naming = pets();
    naming.setJpaTableNaming("camel");
    fails(new Source(), naming, "Unknown jpaTableNaming: camel");
  }

  @Test
  public void sourceOfADatabaseComparesEqual()
    throws Exception
  {
    run(new CompareExec(), schema(TABLES));
    Schema db = new Schema();
    db.setJdbcUrl("jdbc:mysql://localhost/dzounit");
    db.setUser("dzodba/dzodba");
    // This schema sets the database as the to side rather than the from side.
    String source = run(new Source(), db);
    assertTrue(source, source.startsWith("--DB:mysql\ncreate table car (\n  id int not null,\n  owner_id int,\n"));
    // A named foreign key keeps its name in the source through add constraint.
    assertTrue(source, source.contains("alter table car add constraint car_ibfk_1 foreign key (owner_id) references owner (id);"));
    // Feeding the written source back in finds no difference from the database.
    assertEquals("", run(new CompareShow(), schema(source)));
  }

  @Test
  public void xmlIsWellFormed()
    throws Exception
  {
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new InputSource(new StringReader(run(new Xml(), schema(TABLES)))));
    assertEquals(2, doc.getElementsByTagName("table").getLength());
    // Six columns: three in owner and three in car.
    assertEquals(6, doc.getElementsByTagName("column").getLength());
    assertEquals("(owner_id) references owner (id)", doc.getElementsByTagName("foreignKey").item(0).getTextContent());
    assertEquals("(age)", doc.getElementsByTagName("index").item(0).getTextContent());
  }

  private void javac(File dir, String... files)
  {
    String[] args = new String[files.length + 2];
    args[0] = "-cp";
    // The test class path lets the generated classes resolve their annotation imports.
    args[1] = System.getProperty("java.class.path");
    for (int i = 0; i < files.length; i++)
    {
      args[i + 2] = new File(dir, files[i]).getPath();
    }
    // The compiler returns 0 only when every file compiles; null streams use the standard ones.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
  }

  @Test
  public void generateJpaWritesEntities()
    throws Exception
  {
    File dir = itsTmp.newFolder();
    Dzo goal = new GenerateJpa();
    goal.setJavaDir(dir.getPath());
    goal.setJavaAnnotedPackage("se.example.model");
    goal.setHeader("made by dzo");
    run(goal, schema(TABLES));
    String owner = Files.readString(new File(dir, "se/example/model/Owner.java").toPath());
    // The header is wrapped in a block comment above the package line.
    assertTrue(owner, owner.startsWith("/*\n * made by dzo\n */\npackage se.example.model;"));
    assertTrue(owner, owner.contains("@Table(name = \"owner\")\npublic class Owner\n{\n  @Id\n  @Column(name = \"id\")\n  private int id;"));
    // A nullable int column becomes Integer, while the not-null primary key stays int.
    assertTrue(owner, owner.contains("private Integer age;"));
    javac(dir, "se/example/model/Owner.java", "se/example/model/Car.java");
  }

  @Test
  public void generateEjb3WritesChangedClassesOnly()
    throws Exception
  {
    File dir = itsTmp.newFolder();
    File car = new File(dir, "se/example/plain/Car.java");
    for (int i = 0; i < 2; i++)
    {
      Dzo goal = new GenerateEjb3();
      goal.setJavaDir(dir.getPath());
      goal.setJavaTempDir(itsTmp.newFolder().getPath());
      goal.setJavaPackage("se.example.plain");
      run(goal, schema(TABLES));
      // After the first run the time is set to 1000000000000; on the second, 0 plus the current
      // time keeps whatever the run left, so the later check shows the unchanged file was not
      // rewritten.
      car.setLastModified(1000000000000L * (1 - i) + car.lastModified() * i);
    }
    assertEquals(1000000000000L, car.lastModified());
    // The decimal(9,2) price maps to BigDecimal.
    assertTrue(Files.readString(car.toPath()).contains("public java.math.BigDecimal getPrice()"));
    javac(dir, "se/example/plain/Owner.java", "se/example/plain/Car.java");
  }

  private Schema pets()
    throws Exception
  {
    Schema schema = schema("#jpainclude 'se.draronia.dzo.jpatest'\n");
    // Entities are found among the compiled test classes; underscore naming turns petName into
    // pet_name.
    schema.setJpaIncludepath("target/test-classes");
    schema.setJpaColumnNaming("underscore");
    return schema;
  }

  @Test
  public void jpaincludeReadsEntities()
    throws Exception
  {
    // long becomes bigint, the enum an int, and the many-to-one parentPet a parent_pet_id column
    // with a foreign key to pet; the transient field is left out.
    assertEquals("create table pet (\n  id bigint not null,\n  pet_name varchar(20) not null,\n  pet_kind int,\n"
                 + "  parent_pet_id bigint,\n  primary key (id)\n);\n"
                 + "alter table pet add foreign key (parent_pet_id) references pet (id);\n", run(new CompareExec(), pets()));
    assertEquals("", run(new CompareExec(), pets()));
  }

  @Test
  public void docIsWellFormed()
    throws Exception
  {
    StringWriter text = new StringWriter();
    Dzo.doc(new PrintWriter(text, true));
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new InputSource(new StringReader("<doc>" + text.toString().replace("&dzoVersion;", "1") + "</doc>")));
    assertEquals(2, doc.getElementsByTagName("table").getLength());
    assertEquals(23, doc.getElementsByTagName("row").getLength());
    assertTrue(text.toString().contains(IDiffSchema.DATABASE + "</entry>"));
  }
}
