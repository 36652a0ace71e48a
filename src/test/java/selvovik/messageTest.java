/*
 * Checks message.toString on two cases: the signed codeOp and the third constructor value in
 * decimal, then codeOp and param in unsigned hexadecimal.
 */
package selvovik;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class messageTest
{
  @Test
  void printsCodeOpAndParamAsUnsignedHexadecimal()
  {
    assertEquals("1-42(01 - 002A)", new message(1, 42, 42).toString());
    assertEquals("-128-0(80 - 8080)", new message(0x80, 0x8080, 0).toString());
  }
}
