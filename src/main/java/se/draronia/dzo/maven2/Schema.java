/*
 * Maven-facing schema configuration layered on DiffSchema. Both value setters pass every list
 * entry to addValue, and each include-path getter falls back to a fixed default when the inherited
 * value is null.
 */
package se.draronia.dzo.maven2;

import java.util.List;

import se.draronia.dzo.build.DiffSchema;
import se.draronia.dzo.build.IValue;

public class Schema extends DiffSchema {

    public void setValues(List<IValue> values) {
        for (IValue value : values) {
            addValue(value);
        }
    }

    /**
     * Same body as setValues, so entries from either list go through the same addValue call.
     */
    public void setToValues(List<IValue> values) {
        for (IValue value : values) {
            addValue(value);
        }
    }

    @Override
    public String getFromJpaIncludepath() {
        return defaultJpaIncludepath(super.getFromJpaIncludepath());
    }

    @Override
    public String getToJpaIncludepath() {
        return defaultJpaIncludepath(super.getToJpaIncludepath());
    }

    @Override
    public String getJpaIncludepath() {
        return defaultJpaIncludepath(super.getJpaIncludepath());
    }

    /**
     * A null path becomes "target/classes"; any other value, including an empty string, is
     * returned unchanged.
     */
    private String defaultJpaIncludepath(String path) {
        if (path == null) {
            return "target/classes";
        }
        return path;
    }

}
