package selvovik;

/**
 * Conversions between the int values of a message, its codeOp (top byte of a 6-digit word) and
 * its param (low 16 bits), and their upper-case hexadecimal text.
 */
public class Convert
{
  /**
   * Keeps the low byte of the given codeOp.
   */
  public static byte int2codeOp(int c)
  {
    return (byte) c;
  }

  /**
   * Keeps the low 16 bits of the given param.
   */
  public static short int2param(int p)
  {
    return (short) p;
  }

  /**
   * Two hexadecimal digits of the unsigned value. Example: (byte) 0x80 gives "80".
   */
  public static String byte2Hexa(byte b)
  {
    return String.format("%02X", b & 0xFF);
  }

  /**
   * Four hexadecimal digits of the unsigned value. Example: 42 gives "002A".
   */
  public static String short2Hexa(short s)
  {
    return String.format("%04X", s & 0xFFFF);
  }
}
