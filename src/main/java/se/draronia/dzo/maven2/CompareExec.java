/*
 * Maven goal that feeds Dzo an ALTER-type comparison: the "from" schema comes from the config's
 * getFromInfo and the "to" schema from getInfo, and getExecute returns true.
 */
package se.draronia.dzo.maven2;

import java.io.PrintWriter;

import se.draronia.dzo.build.DzoBuildException;
import se.draronia.dzo.build.IDiffSchema;
import se.draronia.dzo.gen.Generator;
import se.draronia.dzo.process.ProcessFile;

/**
 * Show differences between two schemas
 * @goal compareExec
 */
public class CompareExec extends Dzo {
	
	public CompareExec() {
		super();
	}
	
	/**
	 * Handle custom type
	 */
	public String getType() {
		return Generator.ALTER.getType();
	}
	
	@Override
	public boolean getExecute() {
		// Unlike CompareShow, which keeps the inherited getExecute.
		return true;
	}
	
	@Override
	public ProcessFile getFromProcessData(IDiffSchema conf, PrintWriter err) throws DzoBuildException {
		return conf.getFromInfo(err);
	}
	
	@Override
	public ProcessFile getToProcessData(IDiffSchema conf, PrintWriter err) throws DzoBuildException {
		// The target side uses the config's main info.
		return conf.getInfo(err);
	}
	
}
