/*
 * Contract widgets meet so a Control can read their text, value and code.
 */
package widgets;

public interface Widget {
  String getString();
  /**
   * StringPotentiometer casts its slider's int to short here, so large values wrap.
   */
  short getValue();
  void updateValue(boolean state[], short val[]);
  byte getCodeOp();
  String getTitle();
}
