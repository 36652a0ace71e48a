package selvovik;

/**
 * This class defines a message as a couple codeop/param in one side, but can give a
 * hexadecimal representation in the other side.
 */
public class message
{
  private byte codeOp = 0;
  private short param = 0;
  private int printableParam = 0;

  public message(byte c, short p, int printableParam)
  {
    codeOp = c;
    param = p;
    this.printableParam = printableParam;
  }

  /**
   * The int values are converted through Convert before being stored as a byte and a short.
   */
  public message(int c, int p, int printableParam)
  {
    codeOp = Convert.int2codeOp(c);
    param = Convert.int2param(p);
    this.printableParam = printableParam;
  }


  public String toString()
  {
    return codeOp + "-" + printableParam + "(" +
        Convert.byte2Hexa(codeOp) + " - " + Convert.short2Hexa(param) + ")";
  }

  public byte getCodeOp()
  {
    return codeOp;
  }

  public short getParam()
  {
    return param;
  }

  public int getPrintableParam()
  {
    return printableParam;
  }
}
