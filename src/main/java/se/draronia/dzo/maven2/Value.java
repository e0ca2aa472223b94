/*
 * Maven-package subclass of the build Value, adding no members.
 */
package se.draronia.dzo.maven2;

public class Value extends se.draronia.dzo.build.Value {

}
