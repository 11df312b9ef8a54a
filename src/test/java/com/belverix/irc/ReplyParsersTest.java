/*
 * Checks that four parsers turn controller replies into typed values and format them back.
 * IpConfig, LogConfig and CnipConfig read comma-separated replies, and each treats the "(null)"
 * mark in its own way. Statistics reads a line-based reply.
 */
package com.belverix.irc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The parsers of the controller replies that the connection and settings jobs rest on. */
public class ReplyParsersTest {

  @Test
  public void ipConfigKeepsEmptyFieldsAndNullMarks() {
    // Fourteen fields ending in CRLF, with "(null)" in the fourth field and runs of empty fields
    // before the port.
    String reply = "1,127.0.0.1,255.0.0.0,(null),irc,,127.0.0.1,,,,,,,27111\r\n";
    IpConfig cfg = new IpConfig(reply);
    // The item count equals COUNT, so consecutive commas still yield empty items and are not
    // collapsed.
    assertEquals(IpConfig.COUNT, cfg.getItemCount());
    assertTrue(cfg.getDhcp());
    assertEquals("127.0.0.1", cfg.getIpAddr());
    assertEquals("", cfg.getItem(IpConfig.GATEWAY));
    assertEquals("", cfg.getItem(IpConfig.DOMAINNAME));
    assertEquals(27111, cfg.getPort());
    // format writes the same fields in the same order, without the CRLF and with "(null)" written
    // as an empty field.
    assertEquals("1,127.0.0.1,255.0.0.0,,irc,,127.0.0.1,,,,,,,27111", cfg.format());
  }

  @Test
  public void logConfigDoesNotTrimTheLastField() {
    // The third field is "(null)" and the last field is followed by CRLF; the getters below pin
    // down how each of these is read.
    LogConfig cfg = new LogConfig("1,512,(null),0,1\r\n");
    assertTrue(cfg.getLogToFile());
    assertEquals(512, cfg.getLogFileSize());
    assertTrue(cfg.getLogInfo());
    assertFalse(cfg.getLogError());
    assertFalse(cfg.getLogDebug());
    // format writes five fields without the line end, and the "(null)" slot comes out as 1,
    // matching getLogInfo.
    assertEquals("1,512,1,0,1", cfg.format());
  }

  @Test
  public void cnipConfigDefaultsPortsAndDropsTheFlag() {
    // There is no CRLF here; the second field is empty and the third is not a number, and both
    // port getters return the DEFAULT_ constants.
    CnipConfig cfg = new CnipConfig("127.0.0.1,,x,irc-cnip,(null),1");
    assertEquals("127.0.0.1", cfg.getConfigServerHost());
    assertEquals(CnipConfig.DEFAULT_CFGSRV_PORT, cfg.getConfigServerPort());
    assertEquals(CnipConfig.DEFAULT_CLIENT_PORT, cfg.getClientPort());
    // The empty field and "x" are written back as given, "(null)" becomes empty, and the sixth
    // field is not written.
    assertEquals("127.0.0.1,,x,irc-cnip,", cfg.format());
  }

  @Test
  public void statisticsReadsCpuDllsAndKeepsOrder() {
    // The reply holds a blank line and a trailing space after "19/190"; both disappear in
    // toString.
    Statistics stat = new Statistics("Http port: 80\n\nCPU: 19/190 \n"
        + "DLL: 90:00:15:01:4C:06:19:00  9000150100000000\nSubbus support: 1 1 0");
    // The CPU line "19/190" gives 19 / 190 = 0.1.
    assertEquals(0.1, stat.getCpuLoad(), 1e-9);
    // The DLL line is split on its run of spaces into two ids, kept in reply order.
    assertArrayEquals(new String[] { "90:00:15:01:4C:06:19:00", "9000150100000000" },
        stat.getDllArray());
    // isSupported matches only an exact id; the second id differs in its last digit and is
    // refused.
    assertTrue(stat.getDllSupport().isSupported("9000150100000000"));
    assertFalse(stat.getDllSupport().isSupported("9000150100000001"));
    assertEquals("Http port: 80\nCPU: 19/190\nDLL: 90:00:15:01:4C:06:19:00  9000150100000000\n"
        + "Subbus support: 1 1 0", stat.toString());
  }
}
