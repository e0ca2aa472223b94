package se.draronia.dzo.maven2;

import java.io.PrintWriter;

import se.draronia.dzo.build.DzoBuildException;
import se.draronia.dzo.build.IDiffSchema;
import se.draronia.dzo.gen.Generator;
import se.draronia.dzo.process.ProcessFile;

/**
 * Generates Java sources from the schema.
 * The goal is called <code> generate-ejb3 </code> and requires a project configuration (dzo-schema) see
 * {@link Dzo} for specify database connection parameters.
 * @goal generate-ejb3
 * @phase generate-sources
 */
public class GenerateEjb3 extends Dzo {

    /**
     * @return type
     */
    public String getType() {
	// Always the Java generator's type, whatever the configuration.
	return Generator.JAVA.getType();
    }

    /**
     * @param conf command configuration
     * @param console error output
     * @return to process data
     */
    @Override
    public ProcessFile getToProcessData(IDiffSchema conf, PrintWriter console) throws DzoBuildException {
        return conf.getInfo(console);
    }

}
