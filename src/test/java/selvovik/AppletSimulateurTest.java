/*
 * Creates the applet on the Swing thread as its host would, then finds its components by type and
 * in the order they were added and drives them like a user: the port field, the Start Server and
 * Send buttons, a slider and the status check box. The UDP tests bind a client socket whose single
 * datagram starts the server, then read the frames sent back to it. The TCP test calls startServer
 * on its own thread through the private ctrl field and watches the sending thread it leaves
 * behind. Each test starts from a fresh applet, trace area and status box set up before it.
 */
package selvovik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import widgets.Widget;

/**
 * Drives the applet as its host does: new, init, then the components of its window.
 */
class AppletSimulateurTest
{
  /**
   * First frame the server sends; the UDP test expects only the last column to change, to 9.999,
   * once the fifth slider is set to 9999.
   */
  private static final String FIRST_FRAME = "0.00\t0.000\t0.000\t49.999\t4.999\n";
  private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

  private AppletSimulateur applet;
  private JTextArea trace;
  private JCheckBox status;

  @BeforeEach
  void initApplet() throws Exception
  {
    // invokeAndWait makes init finish before the component lookups below run.
    onEdt(() ->
    {
      applet = new AppletSimulateur();
      applet.init();
    });
    // The first text area is the trace and the first check box the status, so both depend on the
    // order the applet adds its components.
    trace = all(JTextArea.class).get(0);
    status = all(JCheckBox.class).get(0);
  }

  @Test
  void udpClientGetsAFrameEachSecondWithTheSliderValues() throws Exception
  {
    int port;
    // Binding and closing a socket frees an unused port for the server to take.
    try (DatagramSocket probe = new DatagramSocket())
    {
      port = probe.getLocalPort();
    }
    try (DatagramSocket client = new DatagramSocket())
    {
      startServer(port, client, port);
      assertEquals(FIRST_FRAME, text(receive(client)));
      waitFor(() -> status.isSelected() && status.getText().equals("TCP connected"));
      onEdt(() -> all(JSlider.class).get(4).setValue(9999));
      String frame = "";
      // Up to five frames are read because frames already on their way still carry the old slider
      // value.
      for (int i = 0; i < 5 && !frame.endsWith("\t9.999\n"); i++)
        frame = text(receive(client));
      assertEquals("0.00\t0.000\t0.000\t49.999\t9.999\n", frame);
    }
  }

  @Test
  void busyPortMakesTheServerUseTheNextOne() throws Exception
  {
    // The busy socket stays open for the whole test so the server cannot bind port and must fall
    // back to port + 1.
    try (DatagramSocket busy = new DatagramSocket(); DatagramSocket client = new DatagramSocket())
    {
      int port = busy.getLocalPort();
      startServer(port, client, port + 1);
      assertEquals(port + 1, receive(client).getPort());
      assertTrue(trace.getText().contains("[Warning] Port " + port + " still in use.\n"));
    }
  }

  @Test
  void hexadecimalFieldReachesControlOnlyWithTheEndWord() throws Exception
  {
    // Gets one entry for each call the control makes to the fake widget's updateValue.
    List<short[]> received = new ArrayList<short[]>();
    ((Control) field(applet, "ctrl")).addWidget(new Widget()
    {
      public String getString()
      {
        return "";
      }

      public short getValue()
      {
        return 0;
      }

      public void updateValue(boolean[] state, short[] val)
      {
        assertTrue(state[1]);
        received.add(val);
      }

      public byte getCodeOp()
      {
        return 0;
      }

      public String getTitle()
      {
        return "";
      }
    });
    // The second text field is the one sent; the first holds the port.
    JTextField toSend = all(JTextField.class).get(1);
    AbstractButton send = button("Send");

    onEdt(() ->
    {
      // Three bytes with no end word: the text stays in the field and no widget gets a value.
      toSend.setText("01 00 2A");
      send.doClick();
    });
    assertEquals("01 00 2A", toSend.getText());
    assertTrue(received.isEmpty());

    onEdt(() ->
    {
      // A 40 00 07 prefix, the message 01 00 2A and the end word 80 80 80; the field is cleared
      // and the widget gets param 0x002A, which is 42.
      toSend.setText("40 00 07 01 00 2A 80 80 80");
      send.doClick();
    });
    assertEquals("", toSend.getText());
    assertEquals(1, received.size());
    assertEquals(42, received.get(0)[1]);
  }

  @Test
  void tcpSendingThreadEndsWithoutExceptionOnceTheClientCloses() throws Exception
  {
    Control ctrl = (Control) field(applet, "ctrl");
    int port;
    try (ServerSocket probe = new ServerSocket(0))
    {
      port = probe.getLocalPort();
    }
    onEdt(status::doClick);
    // startServer blocks until a client connects, so it runs on its own thread while the client
    // below retries.
    Thread server = new Thread(() -> ctrl.startServer(port, true));
    server.start();
    Socket client = null;
    // Retries every 100 ms and gives up after the 51st refused connection.
    for (int i = 0; client == null; i++)
    {
      try
      {
        client = new Socket(LOOPBACK, port);
      }
      catch (ConnectException e)
      {
        if (i == 50)
          throw e;
        Thread.sleep(100);
      }
    }
    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
    // readLine drops the line end, so it is added back before comparing.
    assertEquals(FIRST_FRAME, in.readLine() + "\n");
    // Waits for startServer to return so that sendingThread has been set.
    server.join(5000);
    ReturningThread sending = (ReturningThread) field(ctrl, "sendingThread");
    List<Throwable> uncaught = new ArrayList<Throwable>();
    // Records any exception that would escape the sending thread, so the test can require there
    // was none.
    sending.setUncaughtExceptionHandler((t, e) -> uncaught.add(e));
    // Reading a second line shows the thread is in its send loop before the socket closes.
    in.readLine();
    client.close();

    sending.join(10000);
    assertFalse(sending.isAlive());
    assertEquals(List.of(), uncaught);
    assertTrue(trace.getText().contains("[Out] Error while sending.\n"));
    waitFor(() -> !status.isSelected() && status.getText().equals("TCP not connected"));
  }

  /**
   * Sets the port field and clicks Start Server, which must give the Swing thread back before the
   * client's first datagram, sent here to serverPort.
   */
  private void startServer(int port, DatagramSocket client, int serverPort) throws Exception
  {
    // A lost datagram makes receive fail after 5 seconds instead of hanging the test.
    client.setSoTimeout(5000);
    onEdt(() -> all(JTextField.class).get(0).setText(String.valueOf(port)));
    onEdt(button("Start Server")::doClick);
    // Sending before the server waits for a message could lose the datagram.
    waitFor(() -> trace.getText().contains("[Waiting for a message"));
    // The server answers to the address this datagram came from, which is how frames reach client.
    client.send(new DatagramPacket(new byte[] {1}, 1, LOOPBACK, serverPort));
  }

  private static DatagramPacket receive(DatagramSocket client) throws Exception
  {
    // Datagrams longer than 256 bytes would be cut short.
    DatagramPacket p = new DatagramPacket(new byte[256], 256);
    client.receive(p);
    return p;
  }

  private static String text(DatagramPacket p)
  {
    return new String(p.getData(), 0, p.getLength());
  }

  private AbstractButton button(String text)
  {
    for (AbstractButton b : all(AbstractButton.class))
      if (text.equals(b.getText()))
        return b;
    throw new AssertionError("no button " + text);
  }

  /** The components of that type in the applet's window, in the order they were added. */
  private <T> List<T> all(Class<T> type)
  {
    List<T> found = new ArrayList<T>();
    collect(applet.getContentPane(), type, found);
    return found;
  }

  private static <T> void collect(Container c, Class<T> type, List<T> found)
  {
    for (Component child : c.getComponents())
    {
      // A container that matches is still searched, so nested matches come after it, depth first.
      if (type.isInstance(child))
        found.add(type.cast(child));
      if (child instanceof Container)
        collect((Container) child, type, found);
    }
  }

  private static Object field(Object owner, String name) throws Exception
  {
    // Only fields declared by the runtime class itself are found, not inherited ones.
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }

  private static void onEdt(Runnable r) throws Exception
  {
    SwingUtilities.invokeAndWait(r);
  }

  private static void waitFor(BooleanSupplier condition) throws Exception
  {
    // Polls about every 100 ms for up to 10 seconds, then asserts one last time so a timeout fails
    // the test.
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
      Thread.sleep(100);
    assertTrue(condition.getAsBoolean());
  }
}
