/*
 * Stand-in for the IRC room controller: a program of its own, not part of the suite. It speaks the
 * controller's text-command protocol (irc/TcpipConnector, irc/TcpipCommandConnector) on a loopback
 * address only, keeps the controller's state (nodes, network variables, bindings, settings) and
 * answers from it. With --serial it also speaks the serial framing (echo, CR CR LF end of reply)
 * on a pseudo-terminal that it creates with socat.
 *
 *   java -cp irc.jar standin.IrcStandIn [port] [--address 127.0.0.1] [--templates template]
 *       [--serial /tmp/ttyIRC] [--pin Template[:NID]]... [--ftp-root dir] [--ftp-port 21] [--http-port 80]
 *       [--dali-ballasts 4] [--smi-motors 3]
 *
 * Lines typed on its console: "pin <Template> [NID]" presses the service pin of a device.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Starts the stand-in: a TCP server on a loopback address and, optionally, a serial line. */
public class IrcStandIn {

  Controller controller;
  Services services = new Services();
  ServerSocket server;
  java.util.List<Socket> clients = new java.util.Vector<Socket>();
  Process socat;

  /** Listens on the loopback address and port; the templates folder names the known devices. */
  public IrcStandIn(String address, int port, File templates) throws IOException {
    InetAddress bind = InetAddress.getByName(address);
    if (!bind.isLoopbackAddress()) {
      throw new IOException("The stand-in listens on loopback addresses only, not " + address);
    }
    server = new ServerSocket(port, 50, bind);
    controller = new Controller(bind.getHostAddress(), server.getLocalPort(), templates);
    Thread accept = new Thread(this::acceptLoop, "standin-accept");
    accept.setDaemon(true);
    accept.start();
  }

  /** The controller's FTP server on its address, with the folder as its file system. */
  public void startFtp(int port, File root) throws Exception {
    services.startFtp(server.getInetAddress().getHostAddress(), port, root);
  }

  /** The controller's restart page on its address. */
  public void startHttp(int port) throws IOException {
    services.startHttp(server.getInetAddress().getHostAddress(), port, controller);
  }

  public Controller getController() {
    return controller;
  }

  public int getPort() {
    return server.getLocalPort();
  }

  /** Stops like a controller switched off: no more listening, every connection dropped. */
  public void stop() throws IOException {
    server.close();
    services.stop();
    for (Socket s : clients.toArray(new Socket[0])) {
      s.close();
    }
    if (socat != null) {
      socat.destroy();
    }
  }

  void acceptLoop() {
    while (!server.isClosed()) {
      try {
        Socket client = server.accept();
        clients.add(client);
        Thread t = new Thread(() -> serveTcp(client), "standin-client");
        t.setDaemon(true);
        t.start();
      } catch (IOException ex) {
        // closed
      }
    }
  }

  /** One command per CR LF terminated line; each reply ends with a blank line. */
  void serveTcp(Socket client) {
    try (Socket s = client) {
      InputStream in = new BufferedInputStream(s.getInputStream());
      OutputStream out = s.getOutputStream();
      String line;
      while ((line = readLine(in)) != null) {
        if (line.trim().length() == 0) {
          continue;
        }
        for (String reply : controller.execute(line)) {
          out.write((reply + "\r\n").getBytes("UTF-8"));
          out.flush();
        }
      }
    } catch (IOException ex) {
      // the client went away
    } finally {
      clients.remove(client);
    }
  }

  static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) >= 0) {
      if (c == '\n') {
        return trimCr(buf.toString("UTF-8"));
      }
      buf.write(c);
    }
    return buf.size() > 0 ? trimCr(buf.toString("UTF-8")) : null;
  }

  static String trimCr(String s) {
    return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
  }

  /**
   * Serves the serial framing on a pseudo-terminal pair made by socat: the program opens
   * {@code link} (as {@code serial:<link>}); every received byte is echoed, a command ends at
   * CR LF, and each reply ends with CR CR LF CR CR LF.
   */
  public void startSerial(String link) throws IOException {
    String inner = link + ".standin";
    socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "pty,raw,echo=0,link=" + inner)
        .redirectErrorStream(true).start();
    File innerFile = new File(inner);
    for (int i = 0; i < 100 && !(innerFile.exists() && new File(link).exists()); i++) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException ex) {
        break;
      }
    }
    InputStream in = new FileInputStream(innerFile);
    OutputStream out = new FileOutputStream(innerFile);
    Thread t = new Thread(() -> serveSerial(in, out), "standin-serial");
    t.setDaemon(true);
    t.start();
  }

  void serveSerial(InputStream in, OutputStream out) {
    try {
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      int c;
      while ((c = in.read()) >= 0) {
        out.write(c);
        out.flush();
        if (c == '\n') {
          String command = trimCr(line.toString("UTF-8"));
          line.reset();
          if (command.trim().length() == 0) {
            continue;
          }
          StringBuffer reply = new StringBuffer();
          for (String part : controller.execute(command)) {
            reply.append(part.replace("\r\n", "\r\r\n")).append("\r\r\n");
          }
          out.write(reply.toString().getBytes("UTF-8"));
          out.flush();
        } else {
          line.write(c);
        }
      }
    } catch (IOException ex) {
      // line closed
    }
  }

  public static void main(String[] args) throws Exception {
    String address = "127.0.0.1";
    int port = 27111;
    File templates = new File("template");
    String serial = null;
    java.util.List<String> pins = new java.util.ArrayList<String>();
    File ftpRoot = null;
    int ftpPort = 21;
    int httpPort = 80;
    int ballasts = 4;
    int motors = 3;
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("--address")) {
        address = args[++i];
      } else if (args[i].equals("--templates")) {
        templates = new File(args[++i]);
      } else if (args[i].equals("--serial")) {
        serial = args[++i];
      } else if (args[i].equals("--pin")) {
        pins.add(args[++i]);
      } else if (args[i].equals("--ftp-root")) {
        ftpRoot = new File(args[++i]);
      } else if (args[i].equals("--ftp-port")) {
        ftpPort = Integer.parseInt(args[++i]);
      } else if (args[i].equals("--http-port")) {
        httpPort = Integer.parseInt(args[++i]);
      } else if (args[i].equals("--dali-ballasts")) {
        ballasts = Integer.parseInt(args[++i]);
      } else if (args[i].equals("--smi-motors")) {
        motors = Integer.parseInt(args[++i]);
      } else {
        port = Integer.parseInt(args[i]);
      }
    }
    IrcStandIn standIn = new IrcStandIn(address, port, templates);
    standIn.controller.daliBallasts = ballasts;
    standIn.controller.smiMotors = motors;
    System.out.println("IRC stand-in listening on " + address + ":" + standIn.getPort());
    if (serial != null) {
      standIn.startSerial(serial);
      System.out.println("Serial line: serial:" + serial);
    }
    if (ftpRoot == null) {
      ftpRoot = java.nio.file.Files.createTempDirectory("irc-ftp").toFile();
    }
    try {
      standIn.startFtp(ftpPort, ftpRoot);
      System.out.println("FTP on port " + ftpPort + " (login " + Services.FTP_USER + "/" + Services.FTP_PASSWORD + "), files in " + ftpRoot);
    } catch (Exception ex) {
      System.out.println("No FTP on port " + ftpPort + ": " + ex.getMessage());
    }
    try {
      standIn.startHttp(httpPort);
      System.out.println("HTTP on port " + httpPort);
    } catch (IOException ex) {
      System.out.println("No HTTP on port " + httpPort + ": " + ex.getMessage());
    }
    for (String pin : pins) {
      String[] p = pin.split(":", 2);
      System.out.println("Service pin waiting: " + standIn.controller.pressServicePin(p[0], p.length > 1 ? p[1] : null));
    }
    java.io.BufferedReader console = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
    String line;
    while ((line = console.readLine()) != null) {
      String[] words = line.trim().split("\\s+");
      if (words[0].equals("pin") && words.length > 1) {
        System.out.println("Service pin waiting: " + standIn.controller.pressServicePin(words[1], words.length > 2 ? words[2] : null));
      } else if (words[0].length() > 0) {
        System.out.println("Console commands: pin <Template> [NID]");
      }
    }
    Thread.currentThread().join();
  }
}
