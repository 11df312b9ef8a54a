/*
 * Runs PP, PrefBrowser and SystemInfo as separate programs with arguments and standard input, then
 * checks their output or the files they write. Each test keeps its files in a temporary folder.
 * PrefBrowser reads a whole script of commands from its input, ending with exit.
 */
package com.belverix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belverix.JavaRun;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J46 PP, J47 PrefBrowser and J48 SystemInfo, each started as its users start it. */
public class CommandLineToolsTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void ppSignatureDecodesToTheSamePair() throws Exception {
    String out = JavaRun.run("", "com.belverix.util.PP", "installer", "s3cret pass");
    // Takes the first whitespace-delimited word after "PP sign:". A fresh PP must decode it back
    // to the same user and the password, including its space.
    String sign = out.split("PP sign:\\s*")[1].split("\\s")[0];
    PP pp = new PP();
    pp.decode(sign);
    assertEquals("installer", pp.getUser());
    assertEquals("s3cret pass", pp.getPassword());
    assertTrue(out, out.contains("Autotest: installer s3cret pass"));
  }

  @Test
  public void prefBrowserSetsListsExportsAndImports() throws Exception {
    File export = new File(tmp.getRoot(), "prefs.xml");
    // Points the user preference tree at a temporary folder, so the script does not touch the real
    // user preferences.
    String root = "-Djava.util.prefs.userRoot=" + tmp.newFolder("prefs");
    String out = JavaRun.run("cd /USER\nmkdir irctest\ncd irctest\nset color = blue\nls\n"
        + "export " + export + "\nclear\nls\nimport " + export + "\nls\npwd\nexit\n",
        root, "com.belverix.util.PrefBrowser");
    assertTrue(Files.readString(export.toPath()).contains("<entry key=\"color\" value=\"blue\"/>"));
    // Of the three ls commands, the ones after set and after import list "color = blue" and the
    // one after clear does not, so the output splits into exactly three pieces.
    String[] listings = out.split("color = blue", -1);
    assertEquals(out, 3, listings.length);
    assertTrue(out, out.contains("/USER/irctest"));
  }

  @Test
  public void systemInfoWritesSortedProperties() throws Exception {
    File file = new File(tmp.getRoot(), "info.txt");
    // zz.last sorts after java.version, so its later position in the file shows that the
    // properties were written in sorted order.
    JavaRun.run("", "-Dzz.last=end", "com.belverix.test.SystemInfo", file.getPath());
    String text = Files.readString(file.toPath());
    assertTrue(text, text.contains("java.version = " + System.getProperty("java.version")));
    assertTrue(text, text.indexOf("java.version") < text.indexOf("zz.last = end"));
  }
}
