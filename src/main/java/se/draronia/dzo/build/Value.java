package se.draronia.dzo.build;

/**
 * A named value that Maven fills through its setters.
 */
public class Value
  implements IValue
{
  private String itsName;
  private String itsValue;

  public void setName(String name)
  {
    itsName = name;
  }

  public String getName()
  {
    return itsName;
  }

  public void setValue(String value)
  {
    itsValue = value;
  }

  public String getValue()
  {
    return itsValue;
  }
}
