package com.belverix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Starts a program's main class in a JVM of its own, as its users do. */
public class JavaRun {

  /** The command line: java, the given -D options and class, then its arguments. */
  public static ProcessBuilder command(String... javaArgs) {
    List<String> cmd = new ArrayList<String>();
    cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    cmd.add("-cp");
    cmd.add(System.getProperty("java.class.path"));
    if (System.getProperty("java.util.prefs.userRoot") != null) {
      cmd.add("-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"));
    }
    cmd.addAll(Arrays.asList(javaArgs));
    return new ProcessBuilder(cmd).redirectErrorStream(true);
  }

  /** Runs to the end with the given stdin text and returns the combined output. */
  public static String run(String input, String... javaArgs) throws Exception {
    Process p = command(javaArgs).start();
    OutputStream in = p.getOutputStream();
    in.write(input.getBytes());
    in.close();
    String out = readAll(p.getInputStream());
    if (!p.waitFor(60, TimeUnit.SECONDS)) {
      p.destroyForcibly();
    }
    return out;
  }

  public static String readAll(InputStream in) throws Exception {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    in.transferTo(buf);
    return buf.toString();
  }
}
