package widgets;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * A panel with a titled border that stacks what is added to it from top to bottom.
 */
public class GroupBox extends JPanel {

  public GroupBox(String title) {
    this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    this.setBorder(BorderFactory.createTitledBorder(title));
  }

}
