package se.draronia.dzo.build;

/**
 * A named value: <code>${name}</code> in a source becomes the value.
 */
public interface IValue
{
  public String getName();

  public String getValue();
}
