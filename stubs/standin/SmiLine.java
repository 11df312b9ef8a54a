/*
 * Stand-in for the IRC room controller (see IrcStandIn): the SMI blind-motor line behind an SMI
 * gateway, reached by the controller's smi command.
 */
package standin;

import java.util.List;

/** The motors of one SMI line. */
public class SmiLine {

  /** A refused sub-command, with its error number (function << 8 | code). */
  public static class Failure extends Exception {
    public final int errno;

    public Failure(String text, int errno) {
      super(text);
      this.errno = errno;
    }
  }

  public SmiLine(int motors) {
  }

  /** Runs "smi line,SUBCMD,args" and returns the reply lines before OK. */
  public List<String> command(String sub, List<String> args) throws Failure {
    throw new Failure("unknown sub-command " + sub, 38);
  }
}
