/*
 * Swing applet that builds the simulator window: a connection bar with a port field and a start
 * button, a tab with the trace text area under a hexadecimal input line, and a tab holding five
 * potentiometer widgets. init creates the trace writer and the Control first, then the widgets
 * that receive that Control, and only then lays out the components, because the layout adds those
 * widgets. The start button runs Control.startServer in UDP mode on a background thread and shows
 * the result in the status checkbox. Typed hexadecimal words are packed into opcode/value arrays
 * and passed to Control.updateValues once an end word is read.
 */
package selvovik;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import oracle.jdeveloper.layout.VerticalFlowLayout;

import widgets.GroupBox;
import widgets.StringPotentiometer;

/**
 * Controle de l'applet. Defini l'interface graphique.
 */
public class AppletSimulateur extends JApplet
{
  /**
   * Text area that the MesTraces writer built in init fills; it sits in the scroll pane of the
   * textual tab.
   */
  private JTextArea messagesTrace = new JTextArea();
  private JPanel panneauConnexion = new JPanel();
  private JLabel addressLabel = new JLabel();
  private JTextField portField = new JTextField();
  private JButton connectButton = new JButton();
  private JCheckBox networkStatus = new JCheckBox();
  private MesTraces traces;
  private Control ctrl;
  private JTabbedPane jTabbedPane1 = new JTabbedPane();
  private JPanel hwPanel = new JPanel();
  private VerticalFlowLayout verticalFlowLayout1 = new VerticalFlowLayout();
  private GroupBox groupeStatus;
  private JPanel sendPanel = new JPanel();
  private JPanel textualPanel = new JPanel();
  private BorderLayout textualLayout = new BorderLayout();
  private BorderLayout sendLayout = new BorderLayout();
  private JLabel sendLabel = new JLabel();
  private JTextField toSend = new JTextField();
  private JButton send = new JButton();


  /**
   * The five potentiometers stay null until init builds them, and jbInit must run after that
   * because it adds them to the status group.
   */
  private StringPotentiometer energyConsumption;
  private StringPotentiometer voltage;
  private StringPotentiometer intensity;
  private StringPotentiometer speed;
  private StringPotentiometer distance;

  private void jbInit() throws Exception
  {
    this.getContentPane().setLayout(new BorderLayout());
    this.setSize(new Dimension(500, 500));
    addressLabel.setText("127.0.0.1    ");
    portField.setText("5000");
    portField.setColumns(6);
    connectButton.setText("Start Server");
    connectButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        connectButton_actionPerformed(e);
      }
    });
    networkStatus.setSelected(false);
    // Called once before the listener is attached, so the checkbox starts red with its
    // not-connected text and the button enabled.
    networkStatus_actionPerformed();
    networkStatus.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        networkStatus_actionPerformed();
      }
    });
    panneauConnexion.add(addressLabel, null);
    panneauConnexion.add(portField, null);
    panneauConnexion.add(connectButton, null);
    panneauConnexion.add(networkStatus, null);
    this.getContentPane().add(panneauConnexion, BorderLayout.SOUTH);


    messagesTrace.setFont(new Font("Monospaced", Font.PLAIN, 14));
    JScrollPane traceScrollPane = new JScrollPane(messagesTrace);


    sendLabel.setText("Hexadecial to send ");
    send.setText("Send");
    send.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        send_actionPerformed();
      }
    });
    toSend.setColumns(20);
    toSend.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        send_actionPerformed();
      }
    });
    sendPanel.setLayout(sendLayout);
    sendPanel.add(sendLabel, BorderLayout.WEST);
    sendPanel.add(toSend, BorderLayout.CENTER);
    sendPanel.add(send, BorderLayout.EAST);
    textualPanel.setLayout(textualLayout);
    textualPanel.add(sendPanel, BorderLayout.NORTH);
    textualPanel.add(traceScrollPane, BorderLayout.CENTER);


    jTabbedPane1.addTab("Textual trace", textualPanel);
    hwPanel.setLayout(verticalFlowLayout1);
    groupeStatus = new GroupBox("Status ");
    groupeStatus.add(energyConsumption);
    groupeStatus.add(voltage);
    groupeStatus.add(intensity);
    groupeStatus.add(speed);
    groupeStatus.add(distance);

    hwPanel.add(groupeStatus, null);
    jTabbedPane1.addTab("Hardware interface", hwPanel);
    jTabbedPane1.setEnabled(true);
    this.getContentPane().add(jTabbedPane1, BorderLayout.CENTER);

  }

  /**
   * Delai d'attente entre deux etats du simulateur.
   */
  public int getDelay()
  {
    // Control.getDelay returns this value, so the sending thread sleeps 1000 ms between two
    // frames.
    return 1000;
  }

  public void init()
  {
    // traces and ctrl are created first because each potentiometer below is given ctrl.
    traces = new MesTraces(messagesTrace);
    ctrl = new Control(traces, this);
    energyConsumption =
        new StringPotentiometer(-1500, 1500, 100, "Energy used", "Ah", ctrl);
    voltage = new StringPotentiometer(-999999, 999999, 1000, "Voltage", "V", ctrl);
    intensity = new StringPotentiometer(-999999, 999999, 1000, "Intensity", "A", ctrl);
    speed = new StringPotentiometer(0, 99999, 1000, "Speed", "Km/h", ctrl);
    distance = new StringPotentiometer(0, 9999, 1000, "Distance", "Km", ctrl);
    try
    {
      // A layout failure is only printed, and the applet keeps whatever components were added
      // before it.
      jbInit();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void start()
  {
  }

  public void stop()
  {
  }

  public void destroy()
  {
  }

  /**
   * Methode appelee lors de la fermeture du serveur.
   */
  public void serverStopped()
  {
    // Control calls this when its sending or listening thread stops; clearing the checkbox turns
    // it red and enables the start button again.
    networkStatus.setSelected(false);
    networkStatus_actionPerformed();
  }

  private void connectButton_actionPerformed(ActionEvent e)
  {
    if (!networkStatus.isSelected())
    {
      // The second argument false selects UDP. Non-numeric port text makes parseInt throw
      // NumberFormatException. startServer returns only once a first datagram has arrived, so it
      // runs off the Swing thread, with the button disabled until the status is set.
      final int port = Integer.parseInt(portField.getText());
      connectButton.setEnabled(false);
      new Thread()
      {
        public void run()
        {
          final boolean started = ctrl.startServer(port, false);
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              // A false result re-enables the button through networkStatus_actionPerformed;
              // invokeLater keeps these Swing updates on the event thread.
              networkStatus.setSelected(started);
              networkStatus_actionPerformed();
            }
          });
        }
      }.start();
      return;
    }
    networkStatus.setSelected(false);
    networkStatus_actionPerformed();
  }

  private void networkStatus_actionPerformed()
  {
    // Also runs on direct clicks on the checkbox, which then change only the display and the
    // button, not the server.
    if (networkStatus.isSelected())
    {
      networkStatus.setBackground(Color.GREEN);
      networkStatus.setText("TCP connected");
      connectButton.setEnabled(false);
    }
    else
    {
      networkStatus.setBackground(Color.RED);
      networkStatus.setText("TCP not connected");
      connectButton.setText("Start Server");
      connectButton.setEnabled(true);
    }
  }

  private void send_actionPerformed()
  {
    // Words are separated by single spaces; text made only of spaces splits into an empty array,
    // while empty text gives one empty word that the loops skip.
    String[] messages = toSend.getText().split(" ");
    // The index is the opcode: status marks which of the 52 opcodes were given, and values holds
    // their 16-bit data.
    boolean[] status = new boolean[52];
    short[] values = new short[52];

    //On desactive tous les actuateurs.
    for (int i = 0; i < status.length; i++)
      status[i] = false;

    if (messages.length == 0)
      return;

    String message = "";
    int intMessage = 0;
    byte codeOp = 0;
    short data = 0;

    for (int i = 0; i < messages.length; i++)
    {
      //On fusionne les messages lus de facon a en avoir le maximum de 6 digits hexadecimaux
      message = messages[i];
      // Example: "01 00 0A" merges into "01000A", since each next word keeps the total at six
      // digits or fewer; a word that would pass six starts the next group.
      while ((message.length() < 6) && (messages.length > i + 1) && (message.length() +
                                                                     messages[i + 1].length() <=
                                                                     6))
      {
        i++;
        message += messages[i];
      }

      // Longer strings are cut into six-digit words from the left, so "01000A808080" yields
      // "01000A" then "808080". Non-hex text makes parseInt throw NumberFormatException.
      while (message.length() > 0)
      {
        if (message.length() <= 6)
        {
          intMessage = Integer.parseInt(message, 16);
          message = "";
        }
        else
        {
          intMessage = Integer.parseInt(message.substring(0, 6), 16);
          message = message.substring(6);
        }
        //Si on peut, on l'envoie a Control.
        codeOp = (byte) (intMessage / 65536);
        data = (short) (intMessage % 65536);
        // A later word with the same codeOp overwrites the earlier value. A codeOp past the 52
        // entries is ignored like any word other than the end word.
        if ((codeOp >= 0) && (codeOp < status.length))
        {
          status[codeOp] = true;
          values[codeOp] = data;
        }
        else
        {
          //si on a le message de fin, on envoie et on enleve ce qu'il y a dans le champ d'ecriture.
          if ((codeOp == (byte) 0x80) && (data == (short) 0x8080))
          {
            ctrl.updateValues(status, values);
            toSend.setText("");
            this.repaint();
            return;
          }
        }
      }
    }
    // Reached only when no end word was read, so nothing goes to Control and the typed text stays
    // in the field.
    this.repaint();
  }
}
