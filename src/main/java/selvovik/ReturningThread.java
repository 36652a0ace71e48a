/*
 * Thread that sends frames to a single client: each turn of run asks Control.getNextTrame for the
 * text, writes it over the TCP stream or as one UDP datagram to the stored address and port, then
 * sleeps Control.getDelay milliseconds. It stops when closeConnection sets stopProcess or, in TCP
 * mode, when the socket no longer reports an open connection. A send error or a lost connection
 * calls closeConnection(true), which tells Control through sendingThreadStopped.
 */
package selvovik;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Thread destine a envoyer les trames au client.
 */
public class ReturningThread extends Thread
{
  private MesTraces messagesTrace = null;
  private int delay = 0; //En ms
  private Control simul = null;
  /**
   * The constructor sets this to false and closeConnection sets it back to true, which ends the
   * run loop at its next test.
   */
  private boolean stopProcess = true; //Pour arreter le thread
  private boolean isTCP;

  //To send by TCP
  private DataOutputStream TCPOutStream = null;
  private Socket TCPSocket = null;

  //To send by UDP
  private DatagramSocket UDPSocket = null;
  private int UDPPort;
  private InetAddress UDPAddress;


  public ReturningThread(MesTraces messagesTrace, int delay, Control simul, boolean isTCP,
                         Socket toClientSocket,
                         DataOutputStream outStream, DatagramSocket UDPSocket,
                         InetAddress UDPAddress, int UDPPort)
  {
    TCPOutStream = outStream;
    this.messagesTrace = messagesTrace;
    this.delay = delay;
    TCPSocket = toClientSocket;
    this.simul = simul;
    stopProcess = false;
    this.isTCP = isTCP;
    this.UDPSocket = UDPSocket;
    this.UDPAddress = UDPAddress;
    this.UDPPort = UDPPort;
  }

  /**
   * propagate is false when Control itself started the stop through listeningThreadStopped, so
   * Control is not notified a second time.
   */
  public void closeConnection(boolean propagate)
  {
    messagesTrace.write("[Stopping listening thread (closeConnection called)]\n");
    if (propagate)
      simul.sendingThreadStopped();
    stopProcess = true;
    TCPOutStream = null;
    messagesTrace = null;
    delay = 1000;
    UDPSocket = null;
    TCPSocket = null;
    simul = null;
  }

  private void sendTrame(String t)
  {
    if (isTCP)
      TCPsendTrame(t);
    else
      UDPsendTrame(t);
  }

  private void TCPsendTrame(String t)
  {
    try
    {
      // writeBytes writes only the low byte of each char of the frame.
      TCPOutStream.writeBytes(t);
      TCPOutStream.flush();
      messagesTrace.write("[Out] " + t);
      messagesTrace.write("// Fin de trame\n\n");
    }
    catch (IOException e)
    {
      messagesTrace.write("[Out] Error while sending.\n");
      closeConnection(true);
    }
  }

  private void UDPsendTrame(String t)
  {
    try
    {
      // getBytes encodes the frame with the platform default charset.
      byte[] buf = t.getBytes();
      DatagramPacket packet = new DatagramPacket(buf, buf.length, UDPAddress, UDPPort);
      UDPSocket.send(packet);
      messagesTrace.write("[Out] " + t);
      messagesTrace.write("// Fin de trame\n\n");
    }
    catch (IOException e)
    {
      messagesTrace.write("[Out] Error while sending.\n");
      closeConnection(true);
    }
  }

  private boolean isConnected()
  {
    if (isTCP)
      return (TCPSocket.isConnected() && (!TCPSocket.isClosed()) &&
              (!TCPSocket.isInputShutdown()) && (!TCPSocket.isOutputShutdown()));
    // UDP has no connection to check, so only stopProcess ends the loop.
    return true;
  }

  public void run()
  {
    // stopProcess is tested first: closeConnection clears the socket that isConnected reads.
    while ((!stopProcess) && isConnected())
    {
      sendTrame(simul.getNextTrame());
      try
      {
        sleep(simul.getDelay());
      }
      catch (Exception ex)
      {
      }
    }
    // After closeConnection the trace writer is null, so a thread stopped that way returns without
    // logging.
    if (stopProcess)
      return;
    messagesTrace.write("Not connected.\n");
    closeConnection(true);
  }
}
