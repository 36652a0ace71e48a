/*
 * Pairs a short parameter value with a message text.
 */
package selvovik;

/**
 * Simple couple: param + reason.
 */
public class ErrorDescription
{
  public short param = 0;
  public String msg = "";
  public ErrorDescription(short p, String m)
  {
    param = p;
    msg = m;
  }
}
