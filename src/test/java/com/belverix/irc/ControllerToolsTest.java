/*
 * Starts an IrcStandIn on the loopback address before each test and stops it afterwards. In
 * between, it runs the command-line tools as separate Java processes through JavaRun against that
 * port and checks their printed output. The send helper first loads nodes, NVs, memory and
 * settings into the IrcStandIn over a TcpipCommandConnector, so the tools have something to list
 * or recover. The serial half of the script test needs /usr/bin/socat and is skipped through
 * Assume when it is missing, after its TCP half has already run.
 */
package com.belverix.irc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belverix.JavaRun;
import com.belverix.TemplateDb;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.IrcStandIn;

/** The command-line tools against the controller stand-in: J21, J22, J39 and J41. */
public class ControllerToolsTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  IrcStandIn standIn;
  String port;

  @Before
  public void startStandIn() throws Exception {
    standIn = new IrcStandIn("127.0.0.1", 0, new File("template"));
    // Kept as a string because every tool takes the port as a command-line argument; send parses
    // it back to an int.
    port = "" + standIn.getPort();
  }

  @After
  public void stopStandIn() throws Exception {
    standIn.stop();
  }

  /**
   * Sends all commands over one connection in the given order and joins the replies, one per
   * command, with a newline after each; the connection is closed after the last reply.
   */
  String send(String... commands) throws Exception {
    TcpipCommandConnector con = new TcpipCommandConnector("127.0.0.1", Integer.parseInt(port));
    StringBuilder replies = new StringBuilder();
    for (String c : commands) {
      replies.append(con.command(c)).append('\n');
    }
    con.close();
    return replies.toString();
  }

  @Test
  public void onlineMonitorReportsOnlineThenBroken() throws Exception {
    // The monitor keeps printing, so its output is read line by line: the first loop skips lines
    // until one ends in 'state online', and a null line means the stream ended without that
    // report.
    Process monitor = JavaRun.command("com.belverix.irc.OnlineMonitor", "127.0.0.1", port).start();
    try {
      BufferedReader out = new BufferedReader(new InputStreamReader(monitor.getInputStream()));
      String line;
      while ((line = out.readLine()) != null && !line.endsWith("state online")) {
      }
      assertTrue(line != null);
      // Stopping the IrcStandIn while the monitor is connected must lead to a 'state broken' line;
      // the second loop skips all other lines until it appears or the stream ends.
      standIn.stop();
      while ((line = out.readLine()) != null && !line.contains("state broken")) {
      }
      assertTrue(line != null);
    } finally {
      // Done in finally so the monitor process is ended even when an assertion fails.
      monitor.destroy();
    }
  }

  @Test
  public void listNodesShowsNodesWithTheirNvs() throws Exception {
    // Adds one node and two NVs, one input and one output, so the listing must show the node ID
    // followed by both NV names on lines indented by two spaces.
    send("lonaddnode 0,0,0x0A0000000001,0x900015014C061901",
         "loncreatenv IN,2,95,nviLamp_000,\"@0|1;IRC(R00,0)\"",
         "loncreatenv OUT,2,95,nvoLampFb_001,\"@0|2;IRC(R00,1)\"");
    String out = JavaRun.run("", "com.belverix.irc.IrcListNodes", "127.0.0.1", port);
    // The (?s) flag lets '.' match line breaks, so the pattern can span the whole multi-line
    // output.
    assertTrue(out, out.matches("(?s).*0A0000000001.*\n  .*nviLamp_000.*\n  .*nvoLampFb_001.*"));
  }

  @Test
  public void cmdSenderRunsAScriptOverTcpAndSerial() throws Exception {
    File script = tmp.newFile("cmds.txt");
    // The query is expected as #002: the comment line gets no number and 'mainside 1' is #001. Its
    // reply '1' is the value that command just set, and the unknown command must be reported by
    // name.
    Files.writeString(script.toPath(), "# comment\nmainside 1\nmainside\nnosuchcommand\n");
    String out = JavaRun.run("", "com.belverix.irc.CmdSender", "127.0.0.1", port, script.getPath());
    out = out.replace("\r", "");
    assertTrue(out, out.contains("#002> mainside\n1\nOK") && out.contains("unknown command nosuchcommand"));

    // Everything below runs only where socat exists; without it the test ends here as skipped, not
    // failed.
    Assume.assumeTrue(new File("/usr/bin/socat").exists());
    File tty = new File(tmp.getRoot(), "ttyIRC");
    standIn.startSerial(tty.getPath());
    // The echo line prints its text and is not numbered, so mainside is #001; its reply is still
    // 1, the value set over TCP, because the same IrcStandIn answers on both channels.
    Files.writeString(script.toPath(), "echo over serial\nmainside\n");
    out = JavaRun.run("", "com.belverix.irc.CmdSender", "serial:" + tty, "38400 8N1", script.getPath()).replace("\r", "");
    assertTrue(out, out.contains("over serial") && out.contains("#001> mainside\n1\nOK"));

    // As InstallProcedure reads a node's reply: a reply that arrived before waitResponse is kept.
    SerialPortConnector serial = new SerialPortConnector(tty.getPath(), "38400 8N1");
    serial.setTimeout(3000);
    try {
      // The reply arrives during the one-second sleep, before waitResponse is called; the
      // assertion checks that such an early reply is kept and returned, with the 3000 ms timeout
      // bounding the wait.
      serial.sendCommand("mainside");
      Thread.sleep(1000);
      assertEquals("1\nOK", serial.waitResponse().replace("\r", ""));
    } finally {
      serial.close();
    }
  }

  @Test
  public void recoverRebuildsDatabaseFromController() throws Exception {
    File dir = tmp.newFolder("db");
    XmlDatabase db = TemplateDb.create(dir, "LampActuator", "LonIO");
    ((DeviceInterface) db.getDeviceList().get(0)).setIndex(3);
    db.saveAll();
    send("mainside 2", "loggsetting 1,2048,1,0,1", "cnipconfig 127.0.0.1,1629,1628,site,0.0.0.0",
         "lonaddnode 0,0,0x0A0000000001,0x900015014C061901",
         "lonaddnode 0,1,0x0A0000000002,0x900015014C061902",
         "loncreatenv IN,2,95,nviLamp_000,\"@0|1;IRC(R00,0)\"",
         "writememory 0,1,0x4100,2,0xABCD,1");
    String out = JavaRun.run("", "com.belverix.irc.DatabaseRecover", "127.0.0.1", port, dir.getPath());
    assertTrue(out, out.contains("Bye."));

    XmlDatabase recovered = new XmlDatabase(new FileStorage(dir.getPath()));
    assertEquals(2, recovered.getDeviceList().size());
    DeviceInterface lamp = (DeviceInterface) recovered.getDeviceList().get(0);
    DeviceInterface sensor = (DeviceInterface) recovered.getDeviceList().get(1);
    assertEquals("LampActuator 0 0A0000000001", lamp.getTemplateRef() + " " + lamp.getIndex() + " " + lamp.getNeuronID());
    assertEquals("LightSensor 1", sensor.getTemplateRef() + " " + sensor.getIndex());
    assertTrue(sensor.getCpFile().getRawData()[0] == (byte) 0xAB);
    assertEquals(0, recovered.findDataPointHandle(lamp.getHandle() + ".lamp.nviLamp-0").getIrcIndex());
    IrcConfigInterface irc = recovered.getIrcConfig();
    assertEquals("127.0.0.1:" + port, irc.getAddressHost() + ":" + irc.getAddressPort());
    assertEquals("site 2048", irc.getCnipName() + " " + irc.getLogConfig().getLogFileSize());
  }
}
