package selvovik;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import widgets.Widget;

/**
 * Controle de l'applet et du serveur. Il defini l'ensemble des widgets.
 * <br>Quand le serveur est lance, il lance le thread d'envoie de messages vers le client. Il donne
 * acces a cette classe a une methode qui retourne le prochaine trame hexadecimale avec l'etat des
 * differents widgets, chaque widget ayant normalement ete modifie par l'utilisateur au prealable.
 * <br>Quand il recoit de nouvelles valeurs de l'applet, il les envoie aux differents widgets
 * <br>Objets presents:
 * <br>{@link ReturningThread} : l'unique thread envoyant les messages vers le client
 * <br>{@link MesTraces} : une ecriture possible des differentes trames a afficher
 * <br>{@link AppletSimulateur} : l'applet instancie dans un navigateur
 * <br>{@link Widget} : les differents widgets permettant a l'utilisateur de commander l'applet
 */

public class Control
{
  private ReturningThread sendingThread = null; //Thread d'envoie des messages
  private MesTraces trace = null;
  private AppletSimulateur applet = null;
  private List<Widget> widgets = new ArrayList<Widget>();
  private boolean isTCP;
  private ServerSocket TCPListenSocket = null;
  private Socket TCPSocketToClient = null;
  private DataOutputStream TCPOutStream = null;
  private DatagramSocket UDPSocket = null;

  /**
   * Constructeur sans applet.
   */
  public Control(MesTraces stream)
  {
    trace = stream;
  }

  /**
   * Constructeur avec l'applet.
   */
  public Control(MesTraces stream, AppletSimulateur as)
  {
    trace = stream;
    applet = as;
  }

  /**
   * Si possible, "ouvre" un serveur TCP/UDP par defaut sur le port donne en argument
   * @param port : entier donne le port destine au serveur
   * @param isTCP : designe connexion TCP / UDP
   * @return true si le serveur a pu etre cree
   */
  public boolean startServer(int port, boolean isTCP)
  {
    // The three-argument overload takes isARestart before isTCP; this one always passes false for
    // a first attempt.
    return startServer(port, false, isTCP);
  }

  /**
   * Si possible, "ouvre" un serveur TCP/UDP par defaut sur le port donne en argument
   * @param port : entier donne le port destine au serveur
   * @param isTCP : designe connexion TCP / UDP
   * @param isARestart : appele depuis startServer deja appele
   * @return true si le serveur a pu etre cree
   */
  public boolean startServer(int port, boolean isARestart, boolean isTCP)
  {
    this.isTCP = isTCP;
    if (isTCP)
      return TCPStartServer(port, isARestart);
    return UDPStartServer(port, isARestart);
  }

  /**
   * Si possible, "ouvre" un serveur TCP sur le port donne en argument
   * @param port : entier donne le port destine au serveur
   * @param isARestart : appele depuis startServer deja appele
   * @return true si le serveur a pu etre cree
   */
  public boolean TCPStartServer(int port, boolean isARestart)
  {
    // The sending thread built below gets its TCP socket and stream from these fields, so they are
    // cleared before the accept.
    trace.write("[Starting TCP server]\n");
    TCPOutStream = null;
    TCPSocketToClient = null;
    sendingThread = null;
    try
    {
      //On ecoute
      boolean connected = false;
      int essai = 0;
      // An existing listening socket is reused, so only a new accept is done.
      if (TCPListenSocket == null)
      {
        // Up to 51 ports are tried, from port to port+50. Example: 5000 busy gives 5001, and the
        // last one tried is 5050.
        while ( (!connected) && (essai <= 50))
        {
          try
          {
            TCPListenSocket = new ServerSocket(port);
            TCPListenSocket.setReuseAddress(true);
            connected = true;
          }
          catch (IOException e)
          {
            trace.write("[Warning] Port " + port + " still in use.\n");
            essai++;
            port++;
            trace.write("[Warning] Using another port:" + port + "\n");
          }
        }
        if (!connected)
        {
          trace.write("[Error] Did not find any open port.\n");
          return false;
        }
      }
      // Blocks until a client connects. The port in use may differ from the one requested.
      TCPSocketToClient = TCPListenSocket.accept();
      TCPOutStream = new DataOutputStream(TCPSocketToClient.getOutputStream());
      trace.write("[Starting sending thread]\n");
      sendingThread =
          new ReturningThread(trace, 100, this, isTCP, TCPSocketToClient, TCPOutStream, null,
                              null, 0);
      sendingThread.start();
      return true;
    }
    catch (IOException f)
    {
      // A failed accept closes and drops the listening socket. One retry follows with isARestart
      // true, starting from the port reached so far.
      try
      {
        TCPListenSocket.close();
      }
      catch (IOException e)
      {
      }
      TCPListenSocket = null;
      if (!isARestart) //On retente une nouvelle fois
        return startServer(port, true, isTCP);
      trace.write("[Server failed to start]\n");
      return false;
    }
  }

  /**
   * Si possible, "ouvre" un serveur UDP sur le port donne en argument
   * Waits for a first packet to learn the client's address and port, then starts the sending
   * thread towards it.
   * @param port : entier donne le port destine au serveur
   * @param isARestart : appele depuis startServer deja appele
   * @return true si le serveur a pu etre cree
   */
  public boolean UDPStartServer(int port, boolean isARestart)
  {
    trace.write("[Starting UDP server]\n");
    TCPSocketToClient = null;
    UDPSocket = null;
    sendingThread = null;
    try
    {
      //On ecoute
      boolean connected = false;
      int essai = 0;
      // UDPSocket was cleared just above, so a new socket is always bound here.
      if (UDPSocket == null)
      {
        while ( (!connected) && (essai <= 50))
        {
          try
          {
            UDPSocket = new DatagramSocket(port);
            UDPSocket.setReuseAddress(true);
            connected = true;
          }
          catch (IOException e)
          {
            trace.write("[Warning] Port " + port + " still in use.\n");
            essai++;
            port++;
            trace.write("[Warning] Using another port:" + port + "\n");
          }
        }
        if (!connected)
        {
          trace.write("[Error] Did not find any open port.\n");
          return false;
        }
      }
      //The first packet tells us who is listening
      trace.write("[Starting listening thread]\n");
      trace.write(
          "[Waiting for a message in order to know who is listening ...]\n");
      // A single byte is read and its content ignored. The sender's address and port become the
      // destination of every frame, and longer datagrams are truncated.
      byte[] b = new byte[1];
      DatagramPacket p = new DatagramPacket(b, 1);
      UDPSocket.receive(p);
      trace.write("[Listener : " + p.getAddress() + "\\" + p.getPort() + "]\n");
      trace.write("[Starting sending thread]\n");
      sendingThread = new ReturningThread(trace, 100, this, isTCP, null, null,
                                          UDPSocket, p.getAddress(), p.getPort());
      sendingThread.start();
      return true;
    }
    catch (IOException f)
    {
      UDPSocket.close();
      UDPSocket = null;
      if (!isARestart) //On retente une nouvelle fois
        return startServer(port, true, isTCP);
      trace.write("[Server failed to start]\n");
      return false;
    }
  }

  /**
   * Ferme le serveur (sans relancer quoique ce soit).
   */
  public void stopServer()
  {
    // Each close has its own try, so a null or failing resource does not stop the others from
    // closing.
    if (isTCP)
    {
      try
      {
        TCPOutStream.close();
      }
      catch (Exception f)
      {
      }
      try
      {
        TCPSocketToClient.close();
      }
      catch (Exception f)
      {
      }
      try
      {
        TCPListenSocket.close();
      }
      catch (Exception f)
      {
      }
      TCPOutStream = null;
      TCPSocketToClient = null;
      sendingThread = null;
      trace.write("[TCP Connection closed]\n");
      trace.write("\n------------------\n");
    }
    else
    {
      try
      {
        UDPSocket.close();
      }
      catch (Exception f)
      {
      }
      sendingThread = null;
      trace.write("[UDP Connection closed]\n");
      trace.write("\n------------------\n");
    }
    // Without an applet (standalone use) closing the server ends the process.
    if (applet == null)
      System.exit(0);
  }

  /**
   * Methode appellee depuis l'autre methode thread.Quand cette methode est appelee, le thread est
   * en train de se fermer ; sa fermeture doit donc etre propagee.
   */
  public void listeningThreadStopped()
  {
    if (sendingThread != null)
    {
      // false stops the sending thread without calling sendingThreadStopped back, which would
      // report the stop twice.
      sendingThread.closeConnection(false);
      sendingThread = null;
    }
    if (applet != null)
      applet.serverStopped();
    else
      stopServer();
  }

  /**
   * Methode appelee par le thread d'envoi quand il s'arrete.
   */
  public void sendingThreadStopped()
  {
    // With an applet only the interface is reset; the sockets are not closed here.
    if (applet != null)
      applet.serverStopped();
    else
      stopServer();
  }

  /**
   * Enregistre un widget.
   */
  public void addWidget(Widget w)
  {
    widgets.add(w);
  }

  /*
   * Ne fait rien.
   */
  public void addShadowWidget(Widget w, byte CodeOp)
  {
  }

  /**
   * Permet au sending thread de recuperer la prochaine trame.
   */
  public String getNextTrame()
  {
    // Widget strings are joined by tabs, and the frame always ends with a newline. Example: "A"
    // and "B" give "A\tB\n", and no widgets give "\n". Empty strings from the first widgets add no
    // tab.
    String t = "";
    String m;
    for (int i = 0; i < widgets.size(); i++)
    {
      m = widgets.get(i).getString();
      if (t.equals(""))
        t = m;
      else
        t = t + "\t" + m;
    }
    t = t + "\n";
    return t;
  }

  /**
   * Transmet les nouvelles valeurs aux widgets.
   * @param status : booleen 52 possibilites, vrai si la valeur change
   * @param values : short 52 possibilites.
   */
  public void updateValues(boolean[] status, short[] values)
  {
    // Every widget receives both whole 52-entry arrays.
    for (int i = 0; i < widgets.size(); i++)
    {
      widgets.get(i).updateValue(status, values);
    }
  }

  /**
   * Delai d'attente entre deux envoies de trames.
   */
  public int getDelay()
  {
    // Needs the constructor with an applet, because the delay is read from
    // AppletSimulateur.getDelay.
    return applet.getDelay();
  }
}
