package se.draronia.dzo.maven2;

import java.io.PrintWriter;

import se.draronia.dzo.build.DzoBuildException;
import se.draronia.dzo.build.IDiffSchema;
import se.draronia.dzo.gen.Generator;
import se.draronia.dzo.process.ProcessFile;

/**
 * Generates java code with jpa annotations.
 * @goal generate-jpa
 * @phase process-resources
 * @requiresDependencyResolution test
 */

public class GenerateJpa
  extends Dzo
{
  public String getType()
  {
    return Generator.JAVA.getType();
  }

  @Override
  public ProcessFile getToProcessData(IDiffSchema conf,
                                      PrintWriter err)
    throws DzoBuildException
  {
    // The to-side data comes from getInfo.
    return conf.getInfo(err);
  }
}
