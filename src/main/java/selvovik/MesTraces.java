package selvovik;

import javax.swing.JTextArea;

/**
 * Ecrit les traces du simulateur a la fin d'une zone de texte.
 */
public class MesTraces
{
  private JTextArea area;

  /**
   * @param area : la zone de texte qui recoit les traces
   */
  public MesTraces(JTextArea area)
  {
    this.area = area;
  }

  /**
   * Ajoute le texte donne a la fin de la zone de texte.
   */
  public void write(String text)
  {
    area.append(text);
  }
}
