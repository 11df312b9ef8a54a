/*
 * Stand-in for the IRC room controller (see IrcStandIn): its FTP server, handing on to Apache
 * FtpServer, and its HTTP restart page, on the controller's loopback address only.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/** The controller's file system over FTP and its restart URL over HTTP. */
public class Services {

  /** The one FTP login of the controller. */
  public static final String FTP_USER = "irc";
  public static final String FTP_PASSWORD = "irc";

  FtpServer ftp;
  HttpServer http;

  /**
   * Serves the folder over FTP with the controller's directories (/dev, /ffs/sys/dll,
   * /ffs/sys/www) present.
   */
  public void startFtp(String address, int port, File root) throws IOException, FtpException {
    for (String dir : new String[] { "dev", "ffs/sys/dll", "ffs/sys/www" }) {
      new File(root, dir).mkdirs();
    }
    FtpServerFactory factory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress(address);
    listener.setPort(port);
    DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
    data.setPassiveAddress(address);
    listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
    factory.addListener("default", listener.createListener());
    PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
    users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
    factory.setUserManager(users.createUserManager());
    BaseUser user = new BaseUser();
    user.setName(FTP_USER);
    user.setPassword(FTP_PASSWORD);
    user.setHomeDirectory(root.getAbsolutePath());
    user.setAuthorities(Arrays.asList(new Authority[] { new WritePermission() }));
    factory.getUserManager().save(user);
    ftp = factory.createServer();
    ftp.start();
  }

  /** Answers /go/return?command=lonresetnode by resetting the controller. */
  public void startHttp(String address, int port, Controller controller) throws IOException {
    http = HttpServer.create(new InetSocketAddress(address, port), 0);
    http.createContext("/go/return", exchange -> {
      String query = exchange.getRequestURI().getQuery();
      String reply = "unknown command";
      int status = 404;
      if ("command=lonresetnode".equals(query)) {
        reply = String.join("", controller.execute("lonresetnode"));
        status = 200;
      }
      byte[] body = reply.getBytes("UTF-8");
      exchange.getResponseHeaders().set("Content-Type", "text/plain");
      exchange.sendResponseHeaders(status, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    http.start();
  }

  public void stop() {
    if (ftp != null) {
      ftp.stop();
    }
    if (http != null) {
      http.stop(0);
    }
  }
}
