/*
 * Implements a Maven goal base that gathers schema, value and output settings from the POM and
 * runs the schema comparison. In execute, each configured schema's to-side ProcessFile gets the
 * drop flag and any values, then the whole list goes to Schema.execute. Errors go through
 * itsErrorWriter into a CollectionWriter, and pooled connections are closed afterwards. Subclasses
 * supply getToProcessData; GenerateJpa returns the schema's getInfo result. Separate static
 * methods write DocBook markup: a table of configuration properties, and a live sample that builds
 * a throwaway project with mvn, ed, dd and mysql through Cmd.run.
 */
package se.draronia.dzo.maven2;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;

import se.draronia.dzo.DocConst;
import se.draronia.dzo.Revision;
import se.draronia.dzo.build.DzoBuildException;
import se.draronia.dzo.build.IDiffSchema;
import se.draronia.dzo.build.IDzo;
import se.draronia.dzo.build.IValue;
import se.draronia.dzo.doc.Cmd;
import se.draronia.dzo.process.ProcessFile;
import se.draronia.util.CollectionWriter;
import se.draronia.util.ConnectionPool;

/**
 * Base class for dzo maven2 goals.
 */
public abstract class Dzo
  extends AbstractMojo
  implements IDzo
{
  /**
   * See {@link IDiffSchema} for all available properties.
   * @parameter alias="schemas"
   **/
  private List<IDiffSchema> itsSchemas;

  /**
   * One schema; Maven hands it to setSchema.
   * @parameter
   **/
  private Schema schema;
  
  /**
   * Accumulate error messages.
   */
  private CollectionWriter itsErrorCollectionWriter;
  
  /**
   * Error output.
   */
  private PrintWriter itsErrorWriter;
  
  /**
   * Values replaced when expression evaluator is run.
   * @parameter alias="values"
   **/
  private List<IValue> itsValues;
  
  /**
   * Maximum number of thread, 0 normal.
   * @parameter expression="${dzo.maxThreads}" default-value="0"
   **/
  private int        itsMaxThread = 0;
  
  /**
   * @parameter expression="${dzo.destFile}" alias="destFile"
   **/
  private File       itsDestFile;
  
  /**
   * @parameter expression="${dzo.showSql}" default-value="true"
   **/
  private boolean    itsShow = true;
  
  /**
   * @parameter expression="${dzo.header}"
   **/
  private String     itsHeader = null;
  
  /**
   * @parameter expression="${dzo.javaAnnotatedPackage}"
   **/
  private String     itsJavaAnnotPackage;
  
  /**
   * @parameter expression="${dzo.javaPackage}"
   **/
  private String     itsJavaPack;
  
  /**
   * @parameter expression="${dzo.javaDir}"
   **/
  private String     itsJavaDir;
  
  /**
   * @parameter expression="${dzo.javaTempDir}"
   */
  private String     itsJavaTempDir;
  
  private boolean    itsJavaRelationCode;
  
  /**
   * Drop missing object (table, index or key) in database.
   * @parameter expression="${dzo.dropMissingObject}" default-value="true"
   */
  private boolean    itsDropMissingObject = true;
  
  /**
   * itsSchemas stays null until Maven calls setSchemas or setSchema. The error PrintWriter wraps
   * the CollectionWriter, so every message written through itsErrorWriter accumulates in
   * itsErrorCollectionWriter, and execute hands both to Schema.execute.
   */
  public Dzo()
  {
    itsSchemas = null;
    itsErrorCollectionWriter = new CollectionWriter();
    itsErrorWriter = new PrintWriter(itsErrorCollectionWriter);
  }
  
  /**
   * Return first schema in list {@link #itsSchemas} or
   * a new schema.
   */
  private IDiffSchema getSchema()
  {
    // The list is created lazily so that setSchema works whether or not a schemas list was
    // configured first.
    if (itsSchemas == null)
    {
      itsSchemas = new ArrayList<>();
    }
    
    // Guarantees that index 0 exists for the get below and for the set in setSchema.
    if (itsSchemas.size() < 1)
    {
      itsSchemas.add(new Schema());
    }
    
    // Returns the first entry, which is a fresh Schema when the list was empty.
    return itsSchemas.get(0);
  }
  
  /**
   * The values are only applied in execute, where they are copied into each schema's to-side
   * ProcessFile.
   */
  public void setValues(List<IValue> values)
  {
    itsValues = values;
  }
  
  public void setSchemas(List<IDiffSchema> schema)
  {
    itsSchemas = schema;
  }
  
  /**
   * getSchema is called only for its side effect of making sure the list has an element at index
   * 0, which is then replaced. For example, schemas [A, B] followed by setSchema(C) gives [C, B],
   * while a null list first becomes [new Schema] and then [C].
   */
  public void setSchema(Schema schema)
  {
    getSchema();
    itsSchemas.set(0, schema);
  }
  
  /**
   * Zero is the default and is described on the field as the normal setting.
   */
  public void setMaxThreads(int maxThread)
  {
    itsMaxThread = maxThread;
  }
  
  public int getMaxThreads()
  {
    return itsMaxThread;
  }
  
  /**
   * The argument is ignored, and getExecute always reports false.
   */
  public void setExecute(boolean execute)
  {
  }
  
  public boolean getExecute()
  {
    return false;
  }
  
  public void setDestFile(File destFile)
  { 
    itsDestFile = destFile;
  }
  
  public File getDestFile()
  {
    return itsDestFile;
  }
  
  /**
   * The type argument is ignored here; GenerateJpa supplies its own getType.
   */
  public void setType(String type)
  {
  }

  
  public void setShowSql(boolean show)
  { 
    itsShow = show;
  }
  
  public boolean getShowSql()
  {
    return itsShow;
  }
  
  public void setHeader(String header)
  { 
    itsHeader = header;
  }
  
  public String getHeader()
  {
    return itsHeader;
  }
  
  public void setJavaAnnotedPackage(String annotPackage)
  { 
    itsJavaAnnotPackage = annotPackage;
  }
  
  public String getJavaAnnotedPackage()
  { 
    return itsJavaAnnotPackage;
  }

  public void setJavaPackage(String pack)
  { 
    itsJavaPack = pack;
  }
  
  public String getJavaPackage()
  { 
    return itsJavaPack;
  }

  public void setJavaDir(String dir)
  { 
    itsJavaDir = dir;
  }
  
  public String getJavaDir()
  { 
    return itsJavaDir;
  }
  
  public void setJavaTempDir(String tempDir)
  { 
    itsJavaTempDir = tempDir;
  }

  public String getJavaTempDir()
  { 
    return itsJavaTempDir;
  }

  public void setJavaRelationCode(boolean relation)
  { 
    itsJavaRelationCode = relation;
  }
  
  public boolean getJavaRelationCode()
  { 
    return itsJavaRelationCode;
  }
  
  /**
   * Copied onto every schema's ProcessFile in execute before Schema.execute runs.
   */
  public void setDropMissingObject(boolean drop)
  {
    itsDropMissingObject = drop;
  }
  
  public boolean getDropMissingObject()
  {
    return itsDropMissingObject;
  }
  
  /**
   * Returns null in this class; the from side is not prepared by this base.
   */
  public ProcessFile getFromProcessData(IDiffSchema o, PrintWriter err)
    throws DzoBuildException
  {
    return null;
  }
  
  public void log(String s)
  {
    getLog().info(s);
  }
  
  /**
   * Main data generation method, called by maven2.
   */
  public void execute()
    throws MojoExecutionException
  {
    // All per-schema preparation finishes before the single Schema.execute call, so each
    // ProcessFile already holds its drop flag and values when the comparison starts.
    try
    {
      // With no schemas configured the loop is skipped, and Schema.execute still receives the null
      // list.
      if (itsSchemas != null)
      {        
        for (IDiffSchema s : itsSchemas)
        {
          // The to-side data comes from the subclass, for example GenerateJpa returns
          // conf.getInfo(err); errors go to the shared collecting writer.
          ProcessFile pd = getToProcessData(s, itsErrorWriter);
          pd.setDropMissingObject(itsDropMissingObject);
          // Values are added only when some were configured. s.setValues() runs after all the
          // name/value pairs have been added to this schema's ProcessFile.
          if (itsValues != null)
          {
            for (IValue value : itsValues)
            {
              pd.addValue(value.getName(), value.getValue());
            }
            s.setValues();
          }
        }
      }
      // Receives both the PrintWriter and its backing CollectionWriter, so the messages gathered
      // during the run are available to it.
      Schema.execute(this, itsSchemas, itsErrorWriter, itsErrorCollectionWriter);
    } catch(Exception e) {
            // Every exception, checked or runtime, is printed and then rethrown wrapped in the
            // MojoExecutionException that Maven expects from execute.
            e.printStackTrace( System.err);
          throw new MojoExecutionException("Exception", e);
    }
    finally
    {
      //
      // Close all pooled connections.
      //
      ConnectionPool.closeAll();
    }
  }
  
  /**
   * Writes one simplesect holding two property tables: the goal-level properties, an explanatory
   * paragraph, then the properties of the schema sub-element.
   */
  public static void doc(PrintWriter wr)
  {
    wr.println("<simplesect>");
    
    docPropTableBegin(wr,
                      "Maven configuration properties");
    
    docPropTableRow(wr,
                    "schema",
                    "Yes",
                    "schema",
                    "Use <filename>schema</filename> instead of <filename>schemas</filename>"
                    + " if only one database schema is compared.");
       
    docPropTableRow(wr,
                    "schemas",
                    "Yes",
                    "List",
                    "One or more of subelement <filename>schema</filename>, see next table.");
    
    docPropTableRow(wr,
                    "destFile",
                    "No",
                    "String",
                    "Destination file for the result of the selected mojo."
                    + "If omitted the result shows up in the log.");
    
    docPropTableEnd(wr);
    
    wr.println("<para>"
               + "The sub-element schema have two groups of properties prefixed with <filename>from</filename>\n"
               + "and <filename>to</filename>. \n"
               + "The <filename>from</filename> properties is normally the database schema (what you have right now)\n"
               + "and the <filename>to</filename> is the SQL source code (what you want). \n"
               + "This means that you normally use the properties <filename>fromUrl</filename> and <filename>fromUser</filename>\n"
               + "and <filename>toFile</filename> (or just <filename>file</filename>).\n"
               + "</para>\n");
    
    docPropTableBegin(wr,
                      "Maven configuration properties for subelement schema");
    
    docPropTableRow(wr,
                    "dbType",
                    "Yes",
                    "String",
                    IDiffSchema.DATABASE);
    
    docPropTableRow(wr,
                    "fromJdbcDriver",
                    "No",
                    "String",
                    "Classname for jdbc-driver.");
    
    docPropTableRow(wr,
                    "fromJdbcUrl",
                    "No",
                    "String",
                    "Connection url to database.");
    
    docPropTableRow(wr,
                    "fromUser",
                    "No",
                    "String",
                    "Username and password, see respective databaseengine for more info.");
    
    docPropTableRow(wr,
                    "fromSource",
                    "No",
                    "String",
                    "Filename with sql source code.");
    
    docPropTableRow(wr,
                    "fromIncludepath",
                    "No",
                    "String",
                    "Directorys delimited by ':' to search when looking for file in <filename>#include</filename> directive");
    
    docPropTableRow(wr,
                    "fromJpaIncludepath",
                    "No",
                    "String",
                    "Directorys delimited by ':' to search when looking for class(es) in <filename>#jpainclude</filename> directive");
    
    docPropTableRow(wr,
                    "fromJpaTableNaming",
                    "No",
                    "String",
                    IDiffSchema.JPA_TABLE_NAMING);
    
    docPropTableRow(wr,
                    "fromJpaColumnNaming",
                    "No",
                    "String",
                    IDiffSchema.JPA_COLUMN_NAMING);
    
    // The property string embeds a closing and an opening tag, so once docPropTableRow wraps it
    // the cell reads <filename>toJdbcDriver</filename> or <filename>jdbcDriver</filename>, listing
    // both accepted names.
    docPropTableRow(wr,
                    "toJdbcDriver</filename> or <filename>jdbcDriver",
                    "No",
                    "String",
                    "See fromDriver");

    
    docPropTableRow(wr,
                    "toJdbcUrl</filename> or <filename>jdbcUrl",
                    "No",
                    "String",
                    "See fromUrl");
    
    docPropTableRow(wr,
                    "toUser</filename> or <filename>user",
                    "No",
                    "String",
                    "See fromUser");

    docPropTableRow(wr,
                    "toSource</filename> or <filename>source",
                    "No",
                    "String",
                    "See fromFile");

    docPropTableRow(wr,
                    "toIncludepath</filename> or <filename>includepath",
                    "No",
                    "String",
                    "See fromIncludepath");
    
    docPropTableRow(wr,
                    "toJpaIncludepath</filename> or <filename>jpaIncludepath",
                    "No",
                    "String",
                    "See fromJpaIncludepath");
    
    docPropTableRow(wr,
                    "toJpaTableNaming</filename> or <filename>jpaTableNaming",
                    "No",
                    "String",
                    "See fromJpaTableNaming");

    docPropTableRow(wr,
                    "toJpaColumnNaming</filename> or <filename>jpaColumnNaming",
                    "No",
                    "String",
                    "See fromJpaColumnNaming");

    docPropTableRow(wr,
                    "classDestdir",
                    "No",
                    "String",
                    "If this property is used it should contain the directory "
                    + "where class files will be extracted. "
                    + "This makes it possible to deploy your application in a "
                    + "servlet container where dzo-&dzoVersion;.jar is not installed."
                    );
    
    docPropTableEnd(wr);
    
    wr.println("</simplesect>");
  }
  
  /**
   * Each column spec is a quoted header title followed by a colwidth attribute. The relative
   * widths 6:3:3:10 leave the description column the widest.
   */
  private static void docPropTableBegin(PrintWriter wr,
                                        String title)
  {
    DocConst.docTableBegin(wr,
                           title,
                           new String[] { "\"Property\" colwidth=\"6*\"",
                                          "\"Mandatory\" colwidth=\"3*\"",
                                          "\"Type\" colwidth=\"3*\"",
                                          "\"Description\" colwidth=\"10*\""
                           });
  }
  
  private static void docPropTableEnd(PrintWriter wr)
  {
    DocConst.docTableEnd(wr);
  }
  
  /**
   * Only the property and type cells are wrapped in filename markup; the mandatory and description
   * cells go through as given. For example ("destFile", "No", "String", d) yields the cells
   * <filename>destFile</filename>, No, <filename>String</filename>, d.
   */
  private static void docPropTableRow(PrintWriter wr,
                                      String prop,
                                      String man,
                                      String type,
                                      String desc)
  {
    DocConst.docTableRow(wr,
                         new String[] { "<filename>" + prop + "</filename>",
                                        man,
                                        "<filename>" + type + "</filename>",
                                        desc
                         });
  }
  
  /**
   * On a system with "/" as separator the result is "se/draronia/dzotest".
   */
  private static final String PACKAGE_AS_DIR = "se.draronia.dzotest".replace('.', File.separatorChar);
  /**
   * Path relative to the project directory. It is used in the plugin's source element in DZO_BUILD
   * and when docSample creates the SQL file.
   */
  private static final String DB_SRC_DIR     = "src/main/database";
  private static final String DB_SRC_FILE    = "dzotest.sql";
  private static final String JAVA_BASE_DIR  = "src/main/java";
  /**
   * For example, "src/main/java/se/draronia/dzotest".
   */
  private static final String JAVA_SRC_DIR   = JAVA_BASE_DIR + File.separator + PACKAGE_AS_DIR;
  /**
   * Serves as the archetype artifactId, the project directory name under the temp directory and
   * the mysql database named by db.
   */
  private static final String PROJNAME  = "dzotest";
  private static final String PACKAGE   = "se.draronia.dzotest";

  /**
   * Revision.getTag() is evaluated once, when the class is initialised. The dzoVersion property
   * defined here is what ${dzoVersion} in DZO_BUILD resolves to, so both snippets must go into the
   * same pom.
   */
  private static final String DZO_VERSION =
      "<properties>\n"
    + "  <project.build.sourceEncoding>UTF-8</project.build.sourceEncoding>\n"
    + "  <dzoVersion>" + Revision.getTag() + "</dzoVersion>\n"
    + "</properties>\n";
  
  /**
   * API dependency that the JPA-annotated sample classes compile against; the ed script places it
   * inside the dependencies element.
   */
  private static final String DZO_ANNOTATION =
      "<dependency>\n"
    + "  <groupId>org.hibernate.javax.persistence</groupId>\n"
    + "  <artifactId>hibernate-jpa-2.0-api</artifactId>\n"
    + "  <version>1.0.0.Final</version>\n"
    + "</dependency>\n";
  
  /**
   * The schema configuration points its source at DB_SRC_DIR/DB_SRC_FILE, the same file docSample
   * writes with dd.
   */
  private static final String DZO_BUILD =
      "<build>\n"
    + "  <plugins>\n"
    + "    <plugin>\n"
    + "      <groupId>org.apache.maven.plugins</groupId>\n"
    + "      <artifactId>maven-compiler-plugin</artifactId>\n"
    + "      <version>2.3.2</version>\n"
    + "      <configuration>\n"
    + "        <source>1.8</source>\n"
    + "        <target>1.8</target>\n"
    + "      </configuration>\n"
    + "    </plugin>\n"
    + "    <plugin>\n"
    + "      <groupId>se.draronia.dzo</groupId>\n"
    + "      <artifactId>dzo-maven2</artifactId>\n"
    + "      <version>${dzoVersion}</version>\n"
    + "      <configuration>\n"
    + "        <schema>\n"
    + "          <fromJdbcUrl>jdbc:mysql://localhost/dzotest</fromJdbcUrl>\n"
    + "          <fromUser>dzodba/dzodba</fromUser>\n"
    + "          <source>" + DB_SRC_DIR + "/" + DB_SRC_FILE + "</source>\n"
    + "        </schema>\n"
    + "      </configuration>\n"
    + "    </plugin>\n"
    + "  </plugins>\n"
    + "</build>\n";

  /**
   * Written on its own first, and later as the first line of the full source.
   */
  private static final String DB_SRC_START = "--DB:mysql\n";
  
  /**
   * The #jpainclude line names the package where docSample later writes Person and PersonType.
   */
  private static final String DB_SRC = "create table hello (\n" +
                                       "  id        int primary key\n" +
                                       "  ,name        int\n" +
                                       ");\n" +
                                       "#jpainclude 'se.draronia.dzotest'\n";
 
  /**
   * The closing brace is left off on purpose. Callers append "}" so that the later rewrite of
   * Person.java can add a field before the brace.
   */
  private static final String JPA_SRC =
    "package se.draronia.dzotest;\n" +
    "\n" +
    "import javax.persistence.Column;\n" +
    "import javax.persistence.Entity;\n" +
    "import javax.persistence.Id;\n" +
    "import javax.persistence.ManyToOne;\n" +
    "import javax.persistence.Table;\n" +
    "\n" +
    "@Entity\n" +
    "@Table(name=\"person\")\n" +
    "public class Person {\n" +
    "    @Id\n" +
    "    private int id;\n" +
    "\n" +
    "    @Column(length=40)\n" +
    "    private String name;\n" +
    "\n" +
    "    @ManyToOne\n" +
    "    private Person mother;\n" +
    "\n" +
    "    @ManyToOne\n" +
    "    private Person father;\n";
  
  /**
   * Ends after a trailing comma with no closing brace; callers append "}" when writing or showing
   * it.
   */
  private static final String JPA_TYPE_SRC =
    "package se.draronia.dzotest;\n" +
    "\n" +
    "public enum PersonType {\n" +
    "  MALE,\n" +
    "  FEMALE,\n";
  
  /**
   * Writes a DocBook section that is filled with real command output. It runs a full sample in a
   * fresh temp directory: it creates a project, edits its pom, writes SQL and Java sources,
   * compiles, runs dzo:compareExec and queries mysql. The temp directory is deleted at the end.
   */
  public static void docSample(PrintWriter wr)
    throws IOException
  {
    wr.write("<section id=\"SampleMaven\">");
    wr.write("<title>Sample<indexterm><primary>Maven sample</primary></indexterm> for maven</title>");
    wr.write("<para>Prerequisites for the sample is:");
    wr.write("<orderedlist>");
    wr.write("  <listitem>A running instance of mysql on localhost.");
    wr.write("  </listitem>");
    wr.write("  <listitem>Mysql database User dzodba@localhost with password 'dzodba' (do "
             + "\"<filename>grant all on *.* to dzodba@localhost identified by 'dzodba'</filename>)\".");
    wr.write("  </listitem>");
    wr.write("  <listitem>Maven2 in the path.");
    wr.write("  </listitem>");
    wr.write("  <listitem>A working internet connection for maven to download needed artifacts.");
    wr.write("  </listitem>");
    wr.write("  <listitem>Java SDK at least version 8.");
    wr.write("  </listitem>");
    wr.write("</orderedlist>");
    wr.write("</para>");
    wr.write("<para>This sample is divided in 5 different sections.");
    wr.write("<orderedlist>");
    wr.write("  <listitem>Create project");
    wr.write("  </listitem>");
    wr.write("  <listitem>Configure dzo in pom.xml");
    wr.write("  </listitem>");
    wr.write("  <listitem>Create database source code with table <filename>hello</filename> "
            + "and update database");
    wr.write("  </listitem>");
    wr.write("  <listitem>Create a JPA-annotated java bean <filename>Person</filename>, "
             + "update database");
    wr.write("  </listitem>");
    wr.write("  <listitem>Add enum <filename>PersonType</filename> and add a column to this "
             + "enum, update database");
    wr.write("  </listitem>");
    wr.write("</orderedlist>");
    wr.write("</para>");

    File dir;

    //
    // Create a tempdir.
    //
    do {
      // createTempFile gives a unique name, deleted once it is taken; the ".dzo" directory beside
      // it is retried until mkdir succeeds.
      File file = File.createTempFile("dzo", "temp");
      // The candidate directory name is the temp file's path plus ".dzo".
      dir = new File(file.getAbsolutePath() + ".dzo");
      file.delete();
    } while (!dir.mkdir());

    // Drops any database left by an earlier run before the sample starts. db prepends a use
    // statement, and the writer passed is null.
    db(null,
       new String[] {"drop database " + PROJNAME + ";" }, null);
    
    wr.write("<para>1. Generate a new project with the command:");
    wr.write("</para>");
    
    // Generates the project non-interactively with the archetype plugin. The output goes to wr
    // with the caption that follows.
    Cmd.run(dir,
            new String[] {"mvn",
                          "org.apache.maven.plugins:maven-archetype-plugin:2.2:generate",
                          "-DgroupId=se.draronia.test",
                          "-DartifactId=" + PROJNAME,
                          "-Dversion=1.0",
                          "-DinteractiveMode=false"
            },
            null,
            wr,
            true,
            "And the result is something like this:");
    
    // The archetype creates a directory named after the artifactId, and every later project
    // command runs in it.
    File projdir = new File(dir.getAbsolutePath() + File.separatorChar + PROJNAME);
    
    //
    // Edit pom.xml.
    //
    wr.write("<para>2. Make a <filename>cd " + PROJNAME + "</filename> and edit pom.xml:");
    wr.write("</para>");
    
    screen(wr,
           "Set dzo version (before the &lt;dependencies> tag",
           DZO_VERSION);
    
    screen(wr,
           "Add dzo plugin",
           DZO_BUILD);
    
    screen(wr,
           "And if using dzo with jpa annotated entity beans add the following in the &lt;dependencies> tag.",
           DZO_ANNOTATION);
    
    // Feeds an ed script on standard input. It finds the dependencies line and inserts DZO_VERSION
    // before it; after the insert the current line is the last inserted one, so +1 lands back on
    // the dependencies line. The annotation dependency is then appended just inside that element,
    // DZO_BUILD is inserted before the closing project tag, and w and q save the file and quit.
    Cmd.run(projdir,
            new String[] { "ed","pom.xml" },
            new String[] {
                           "/<dependencies>",
                           "i",DZO_VERSION,".",
                           "+1",
                           "a",DZO_ANNOTATION,".",
                           "/<\\/project",
                           "i",DZO_BUILD,".",
                           "w", "q"
            },
            null,
            false,
            null);
    
    //
    // Create database-src file.
    //
    File dbdir = new File(projdir.getAbsolutePath() + File.separator + DB_SRC_DIR);
    // Creates only the last directory level under the project.
    dbdir.mkdir();
    
    String dbfile = dbdir.getAbsolutePath() + File.separator + DB_SRC_FILE;
    
    // dd copies its standard input into dbfile, so at this point the SQL source holds only the
    // header line.
    Cmd.run(dbdir, new String[] {"dd", "of=" + dbfile },
            new String[] {DB_SRC_START},
            wr,
            false,
            null);

    // Runs compareExec against the header-only source before the hello table exists; no writer is
    // given, so its output stays out of the document.
    Cmd.run(projdir,
            new String[] {
                           "mvn","dzo:compareExec"
            },
            null,
            null,
            false,
            null);
    
    //
    // Fill dbdir-file.
    //
    screen(wr,
           "3. Create sql source in the file <filename>" +
           DB_SRC_DIR + File.separator +
           DB_SRC_FILE +
           "</filename>(the line with #jpainclude is only needed of using jpa annotated entity beans)",
           DB_SRC_START +
           DB_SRC);
    
    // Overwrites the same file with the header followed by the hello table and the #jpainclude
    // line.
    Cmd.run(dbdir, new String[] {"dd", "of=" + dbfile },
            new String[] {
              DB_SRC_START,
              DB_SRC,
            },
            wr,
            false,
            null);

    //
    // Build project to generate JPA classes.
    //
    Cmd.run(projdir,
            new String[] { "mvn", "compile" },
            null,
            null,
            false,
            null);
    
    // From here on, each compareExec result is captured into the document under its caption.
    wr.write("<para>Compare and execute the needed changes.");
    wr.write("</para>");
    
    Cmd.run(projdir,
            new String[] {
                           "mvn","dzo:compareExec"
            },
            null,
            wr,
            true,
            "The resulting SQL is:");
    
    // Lists the tables so the reader can see both hello and the internal objects.
    db(wr,
       new String[] {"show tables;",},
       "The following tables is created. Objects with names starting with "
       + "<filename>zdzo_</filename> is dzo internal objects and the sql for these "
       + "objects has been excluded in the sql above.");
    
    db(wr,
       new String[] {"show create table hello;" },
       "The table hello has been created:");
    
    // The shown source appends "}" to JPA_SRC, matching what is written to disk below.
    screen(wr,
           "4. Create a java JPA-annotated bean with the name <filename>" +
           JAVA_SRC_DIR + File.separator +
           "Person.java</filename>",
           JPA_SRC + "}");

    // mkdirs creates every missing level of the package path under src/main/java.
    File javadir = new File(projdir.getAbsolutePath() + File.separator + JAVA_SRC_DIR);
    javadir.mkdirs();
    
    // Writes Person.java as JPA_SRC followed by a closing brace.
    Cmd.run(javadir, new String[] {"dd", "of=Person.java" },
            new String[] {
              JPA_SRC,
              "}",
            },
            wr,
            false,
            null);
    
    wr.write("<para>Compile (not needed in a ide like eclipse)");
    wr.write("</para>");
    // Each Java change is compiled before the next compareExec in this sample.
    Cmd.run(projdir,
            new String[] { "mvn", "compile" },
            null,
            wr,
            true,
            "resulting in:");

    Cmd.run(projdir,
            new String[] {
                           "mvn","dzo:compareExec"
            },
            null,
            wr,
            true,
            "Result");
    
    db(wr,
       new String[] { "show create table person;",},
       "Table person have been created:");
    
    // The shown enum also gets its closing brace appended.
    screen(wr,
           "5. Add <filename>enum " +
           JAVA_SRC_DIR + File.separator +
           "PersonType.java</filename> with two values (MALE, FEMALE)",
           JPA_TYPE_SRC + "}");
    
    Cmd.run(javadir, new String[] {"dd", "of=PersonType.java" },
            new String[] {
              JPA_TYPE_SRC,
              "}",
            },
            wr,
            false,
            null);
    
    screen(wr,
           "and add a field of type <filename>PersonType</filename> in <filename>Person</filename>",
           "private PersonType personType;");
    
    // Rewrites Person.java from scratch, with the new field line placed between JPA_SRC and the
    // closing brace.
    Cmd.run(javadir, new String[] {"dd", "of=Person.java" },
            new String[] {
              JPA_SRC, "PersonType personType;", "}",
            },
            wr,
            false,
            null);

    Cmd.run(projdir,
            new String[] { "mvn", "compile" },
            null,
            wr,
            true,
            "Compile (not needed in a ide like eclipse)");
    
    Cmd.run(projdir,
            new String[] {
                           "mvn","dzo:compareExec"
            },
            null,
            wr,
            true,
            "Result");
    
    // Shows the person table after the enum-typed field has been added.
    db(wr,
       new String[] { "show create table person;", },
       "The new person table looks like:");
    
    wr.write("</section>");

    // Reverse ordering puts each path before its parent, for example dir/dzotest/pom.xml before
    // dir/dzotest, so every directory is already empty when its own delete runs.
    Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    
  }
  
  /**
   * paraText is optional and is written as raw markup, which is why callers escape < as &lt; in
   * it. text goes inside CDATA, so snippets such as DZO_BUILD keep their angle brackets literally.
   */
  private static void screen(PrintWriter wr,
                             String paraText,
                             String text)
    throws IOException
  {
    
    if (paraText != null)
    {
      wr.write("<para>\n");
      wr.write(paraText);
      wr.write("</para>\n");
    }
    
    wr.write("<screen><![CDATA[");
    wr.write(text);
    wr.write("]]></screen>\n");
  }
  
  /**
   * Runs the mysql client with fixed sample credentials and feeds the statements on standard
   * input.
   */
  private static void db(PrintWriter wr,
                         String[] sql,
                         String result)
    throws IOException
  {
    // Shifts the statements one place to make room for a leading use statement. For example {"show
    // tables;"} becomes {"use dzotest", "show tables;"}.
    String[] nsql = new String[sql.length + 1];
    nsql[0] = "use " + PROJNAME;
    System.arraycopy(sql, 0, nsql, 1, sql.length);
    Cmd.run(null,
            new String[] {"mysql", "-udzodba", "-pdzodba" },
            nsql,
            wr,
            false,
            result);
  }
}
