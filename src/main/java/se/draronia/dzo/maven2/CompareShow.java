/*
 * Pairs the same two schemas as CompareExec under the ALTER generator type, but leaves getExecute
 * as Dzo defines it.
 */
package se.draronia.dzo.maven2;

import java.io.PrintWriter;

import se.draronia.dzo.build.DzoBuildException;
import se.draronia.dzo.build.IDiffSchema;
import se.draronia.dzo.gen.Generator;
import se.draronia.dzo.process.ProcessFile;

/**
 * Show differences between two schemas
 * @goal compareShow
 */
public class CompareShow extends Dzo {
	
	public CompareShow() {
		super();
	}
	
	/**
	 * Handle custom type
	 */
	public String getType() {
		return Generator.ALTER.getType();
	}
	
	@Override
	public ProcessFile getFromProcessData(IDiffSchema conf, PrintWriter err) throws DzoBuildException {
		// The source side is the config's "from" info, not its main info.
		return conf.getFromInfo(err);
	}
	
	@Override
	public ProcessFile getToProcessData(IDiffSchema conf, PrintWriter err) throws DzoBuildException {
		// The target side is the config's main schema info.
		return conf.getInfo(err);
	}
	
}
