/*
 * Stand-in for the IRC room controller (see IrcStandIn): the DALI line behind a DALI gateway.
 */
package standin;

/** The ballasts of one DALI line and the gateway's answers, as the feedback NV shows them. */
public class DaliLine {

  byte[] reply = { (byte) 0xFF, 0 };

  public DaliLine(int ballasts) {
  }

  /** A frame written to the gateway's poll NV. */
  public void write(byte[] frame) {
  }

  /** The feedback NV: [status, data]. */
  public byte[] read() {
    return reply;
  }
}
