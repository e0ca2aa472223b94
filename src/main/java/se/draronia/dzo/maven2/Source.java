/*
 * Maven goal that selects the source generator type and builds the target-side ProcessFile
 * directly from the schema's getInfo, passing the error writer through.
 */
package se.draronia.dzo.maven2;

import java.io.PrintWriter;

import se.draronia.dzo.build.DzoBuildException;
import se.draronia.dzo.build.IDiffSchema;
import se.draronia.dzo.gen.Generator;
import se.draronia.dzo.process.ProcessFile;

/**
 * @goal source
 */
public class Source extends Dzo {

    public String getType() {
        return Generator.SOURCE.getType();
    }

    @Override
    public ProcessFile getToProcessData(IDiffSchema conf, PrintWriter err) throws DzoBuildException {
        return conf.getInfo(err);
    }
    

}
