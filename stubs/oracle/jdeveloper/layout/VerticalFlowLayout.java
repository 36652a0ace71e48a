/*
 * Stand-in for the class of the same name in Oracle JDeveloper's runtime library, which no
 * registry serves. Only what this project uses: the no-argument constructor and a LayoutManager
 * that places the components top to bottom, each at its preferred height and the container's
 * width.
 */
package oracle.jdeveloper.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class VerticalFlowLayout implements LayoutManager
{
  public VerticalFlowLayout()
  {
  }

  public void addLayoutComponent(String name, Component comp)
  {
  }

  public void removeLayoutComponent(Component comp)
  {
  }

  public Dimension preferredLayoutSize(Container parent)
  {
    Insets in = parent.getInsets();
    Dimension size = new Dimension(0, 0);
    for (Component c : parent.getComponents())
    {
      Dimension d = c.getPreferredSize();
      size.width = Math.max(size.width, d.width);
      size.height += d.height;
    }
    size.width += in.left + in.right;
    size.height += in.top + in.bottom;
    return size;
  }

  public Dimension minimumLayoutSize(Container parent)
  {
    return preferredLayoutSize(parent);
  }

  public void layoutContainer(Container parent)
  {
    Insets in = parent.getInsets();
    int width = parent.getWidth() - in.left - in.right;
    int y = in.top;
    for (Component c : parent.getComponents())
    {
      int height = c.getPreferredSize().height;
      c.setBounds(in.left, y, width, height);
      y += height;
    }
  }
}
