package widgets;

import java.awt.BorderLayout;
import java.text.DecimalFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import selvovik.Control;

public class StringPotentiometer extends JPanel implements Widget {
  private JLabel titleLabel = new JLabel();
  private JLabel valueLabel = new JLabel();
  private JSlider jSlider1 = new JSlider();
  private BorderLayout borderLayout1 = new BorderLayout();
  private double precision;

  private String unit, title;
  private String decimalPattern="0.";

  public StringPotentiometer(int min, int max, int precision, String title, String unit, Control ctrl) {
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
     this.unit = unit;
     this.precision = precision;
     this.title = title;

     titleLabel.setText(title + ":");

     jSlider1.setMinimum(min);
     jSlider1.setMaximum(max);

     jSlider1.addChangeListener(new ChangeListener() {
    	public void stateChanged(ChangeEvent e) {
    		updateDisplay();
    	}
       } );



     // The listener is registered first, so this initial value change can refresh the value label
     // with the scaled text; a value that does not change fires no event, hence the direct call.
     jSlider1.setValue(min + (max-min)/2);
     updateDisplay();

     // one decimal digit in the format per power of ten in the precision
     for(; precision>1; precision/=10) {
         decimalPattern += "0";
     }

     ctrl.addWidget(this);

  }
  private void jbInit() throws Exception {
    this.setLayout(borderLayout1);
    this.add(titleLabel, BorderLayout.WEST);
    this.add(jSlider1, BorderLayout.CENTER);
    this.add(valueLabel, BorderLayout.EAST);
  }
  private void updateDisplay() {
     // precision is a double, so this divides in floating point; value 250 with precision 100
     // shows 2.5.
     valueLabel.setText(jSlider1.getValue()/precision + unit );
  }


public String getString() {
     DecimalFormat df = new DecimalFormat(decimalPattern) ;
     // "0." (precision 1) would otherwise keep its trailing separator.
     df.setDecimalSeparatorAlwaysShown(false);
     // Value 1234 with precision 100 and "0.00" gives 12.34.
     return df.format(jSlider1.getValue()/precision);
}

public short getValue() {
  // Raw slider position, unscaled; the cast truncates values outside the short range.
  return  (short) jSlider1.getValue();
}

public void updateValue(boolean state[], short val[]) {
}

public byte getCodeOp() {
  return 0;
}


  public String getTitle() {
    return title;
  }

}
