package se.draronia.dzo.build;

/**
 * A dzo build error; its message says what went wrong.
 */
public class DzoBuildException
  extends Exception
{
  public DzoBuildException(String message)
  {
    super(message);
  }
}
