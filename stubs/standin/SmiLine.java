/*
 * Stand-in for the IRC room controller (see IrcStandIn): the SMI blind-motor line behind an SMI
 * gateway, reached by the controller's smi command.
 */
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The motors of one SMI line and the gateway's answers to "smi line,SUBCMD[,args]".
 *
 * <p>The line holds the given number of motors, connected and already addressed 0..n-1, plus
 * {@link #SPARES} spare motors that are not connected yet: a replace takes the old motor off the
 * line and connects a spare in its place. Each motor has a manufacturer ID (3, 7, 4, 2 in turn), a
 * random 28-bit slave ID kept as the 8 hex digits the gateway was given, an address 0..15 or none,
 * a position in percent (0 fully up, 100 fully down; the connected motors start half down, the
 * spares fully up), a motion (stopped, up, down, or towards a target position), a motor OK/error
 * flag, stored positions 1 and 2 (fully up and fully down until set), 256 parameter bytes with a
 * parameter pointer, and a wink count. A moving motor travels the full stroke in
 * {@link #TRAVEL_MS} and stops by itself at its end position or target.
 *
 * <p>Sub-commands (reply lines before OK):
 * <ul>
 * <li>NET_RESET (all motors lose their addresses and stop), NET_SCAN (every connected motor gets
 * a new address 0, 1, ... by ascending slave ID), NET_RECOVER (addresses kept, motors without one
 * get the lowest free ones) start an operation and answer nothing. The operation advances one of
 * its {@link #STEPS} steps at each GET_PROGRESS and acts at its last step.
 * <li>GET_PROGRESS: "NAME, p%" with one decimal, e.g. "NET_SCAN, 43.8%"; "NONE, 100.0%" before
 * the first operation, then the last operation's name at 100.0% when it has finished.
 * <li>DEV_CFG_GET,a: "manufacturer,0xSSSSSSSS". DEV_CFG_SET,a,manufacturer,0xS...: stores both.
 * <li>DEV_STATUS_GET,a: the diagnosis tokens "A,u,d,m,o": u = N when driving up, d = N when
 * driving down (else A), m = A when moving (else N), o = A when the motor is OK, N on error.
 * <li>DEV_ADD,manufacturer,0xS...: the connected motor without address that has this manufacturer
 * and slave ID (digits as sent, left-padded to 8) gets the lowest free address; the answer is the
 * address. DEV_DEL,a: the motor loses its address and stays on the line. DEV_REPLACE,a: the motor
 * at a leaves the line, a spare is connected and takes address a. DEV_WINK,a: counts a wink.
 * <li>UP,a / DOWN,a / STOP,a: drive the motor at a.
 * <li>SEND_RAW,0x&lt;telegram&gt;: start byte [0x80 slave (must be 0), 0x40 standard format, 0x20
 * read, 0x10 device address, low nibble address or manufacturer], blocks [0x80 more blocks, 0x60
 * value length 0/1/2/4 bytes, 0x1F code] with their values, and the checksum byte (byte) -(sum
 * of the signed bytes before it % 255). A manufacturer address reaches every connected motor of
 * that manufacturer (0: every motor), a device address the motor at that address. Write codes:
 * 0x00 STOP, 0x01 UP (with a byte: UP_STEP, n tenths of a percent at once), 0x02 DOWN
 * (DOWN_STEP), 0x03/0x04 drive to position 1/2 (with a word: store it), 0x05 %POS_W (drive to
 * word/65535 of the stroke), 0x1E PAR_ADR (parameter pointer), 0x1F PAR_WERT (1, 2 or 4 bytes
 * at the pointer). Read telegrams are not supported.
 * <li>Stand-in only (the program never sends them): LIST, one line per connected motor
 * "address|-,manufacturer,0xS...,position,UP|DOWN|STOP,OK|ERROR,winks"; FAULT,a[,0|1] sets (1,
 * the default) or clears the error of the motor at a, as a blocked motor would.
 * </ul>
 * Refusals are "text errnum" with errnum = (function &lt;&lt; 8) | code, function = 0x0200 +
 * the sub-command's code in errno_ext.h (0x0200 for unknown and stand-in sub-commands), code
 * from errno.h: ENXIO no motor at the address, EINVAL a missing or bad argument, ENODEV no
 * connected motor with that manufacturer and slave ID (DEV_ADD) or no spare left (DEV_REPLACE),
 * EEXIST that motor has an address already (DEV_ADD) or another motor has the ID (DEV_CFG_SET),
 * ENOSPC no free address, EBUSY any sub-command but GET_PROGRESS and LIST while an operation
 * runs, EBADMSG a telegram of wrong length or checksum, ENOSYS an unknown sub-command or
 * telegram code, a read or slave telegram.
 */
public class SmiLine {

  /** A refused sub-command, with its error number (function << 8 | code). */
  public static class Failure extends Exception {
    public final int errno;

    public Failure(String text, int errno) {
      super(text);
      this.errno = errno;
    }
  }

  /** Codes of errno.h. */
  static final int ENXIO = 6;
  static final int EBUSY = 16;
  static final int EEXIST = 17;
  static final int ENODEV = 19;
  static final int EINVAL = 22;
  static final int ENOSPC = 28;
  static final int ENOSYS = 38;
  static final int EBADMSG = 74;

  /** Function numbers of errno_ext.h (EEXT_SMI_...). */
  static final String[] NAMES = { "NET_RESET", "NET_SCAN", "NET_RECOVER", "DEV_DEL", "DEV_CFG_GET", "DEV_CFG_SET",
      "DEV_STATUS_GET", "DEV_WINK", "GET_PROGRESS", "DEV_REPLACE", "DEV_ADD", "UP", "DOWN", "STOP", "SEND_RAW" };
  static final int[] FUNCTIONS = { 0x0203, 0x0204, 0x0205, 0x0208, 0x0209, 0x020A, 0x020B, 0x020D, 0x0211, 0x0219,
      0x0220, 0x0221, 0x0222, 0x0223, 0x0224 };
  static final int EEXT_SMI = 0x0200;

  static final int SPARES = 1;
  static final int STEPS = 16;
  static final long TRAVEL_MS = 60000;
  static final int[] MANUFACTURERS = { 3, 7, 4, 2 };
  static final int STOP = 0;
  static final int UP = 1;
  static final int DOWN = 2;

  /** One SMI motor. */
  static class Motor {
    int manufacturer;
    String slave;
    int address = -1;
    double position;
    int motion = STOP;
    double target = -1;
    long since;
    boolean error;
    int pos1;
    int pos2 = 0xFFFF;
    int pointer;
    byte[] parameters = new byte[256];
    int winks;

    Motor(int manufacturer, String slave) {
      this.manufacturer = manufacturer;
      this.slave = slave;
    }

    /** Moves the position on by the time driven since the last look; stops at the end or the target. */
    void settle(long now) {
      if (motion != STOP) {
        double step = (now - since) * 100.0 / TRAVEL_MS;
        double end = target >= 0 ? target : (motion == UP ? 0 : 100);
        position = (motion == UP) ? Math.max(end, position - step) : Math.min(end, position + step);
        if (position == end) {
          motion = STOP;
          target = -1;
        }
      }
      since = now;
    }

    void drive(int direction, double to) {
      motion = direction;
      target = to;
      if (to >= 0 && to == position) {
        motion = STOP;
        target = -1;
      }
    }

    void driveTo(double to) {
      to = Math.max(0, Math.min(100, to));
      drive(to < position ? UP : DOWN, to);
    }
  }

  final Random random = new Random();
  final List<Motor> line = new ArrayList<Motor>();
  final List<Motor> spares = new ArrayList<Motor>();
  String operation = "NONE";
  int stepsDone = STEPS;

  public SmiLine(int motors) {
    for (int i = 0; i < motors + SPARES; i++) {
      Motor m = new Motor(MANUFACTURERS[i % MANUFACTURERS.length], newSlave());
      if (i < motors) {
        m.address = (i < 16) ? i : -1;
        m.position = 50;
        line.add(m);
      } else {
        spares.add(m);
      }
    }
  }

  String newSlave() {
    while (true) {
      String s = String.format("%08X", 1 + random.nextInt(0x0FFFFFFF));
      boolean used = false;
      for (Motor m : all()) {
        used |= m.slave.equals(s);
      }
      if (!used) {
        return s;
      }
    }
  }

  List<Motor> all() {
    List<Motor> all = new ArrayList<Motor>(line);
    all.addAll(spares);
    return all;
  }

  /** Runs "smi line,SUBCMD,args" and returns the reply lines before OK. */
  public synchronized List<String> command(String sub, List<String> args) throws Failure {
    sub = sub.trim().toUpperCase(Locale.ROOT);
    int function = EEXT_SMI;
    for (int i = 0; i < NAMES.length; i++) {
      if (NAMES[i].equals(sub)) {
        function = FUNCTIONS[i];
      }
    }
    long now = System.currentTimeMillis();
    for (Motor m : line) {
      m.settle(now);
    }
    try {
      return run(sub, args, function);
    } catch (NumberFormatException | IndexOutOfBoundsException ex) {
      throw fail(function, EINVAL, "bad argument");
    }
  }

  List<String> run(String sub, List<String> args, int function) throws Failure {
    List<String> reply = new ArrayList<String>();
    if (sub.equals("GET_PROGRESS")) {
      progress();
      reply.add(String.format(Locale.ROOT, "%s, %.1f%%", operation, 100.0 * stepsDone / STEPS));
      return reply;
    }
    if (sub.equals("LIST")) {
      for (Motor m : line) {
        reply.add((m.address < 0 ? "-" : "" + m.address) + "," + m.manufacturer + ",0x" + m.slave + ","
            + String.format(Locale.ROOT, "%.1f", m.position) + "," + new String[] { "STOP", "UP", "DOWN" }[m.motion]
            + "," + (m.error ? "ERROR" : "OK") + "," + m.winks);
      }
      return reply;
    }
    if (function == EEXT_SMI && !sub.equals("FAULT")) {
      throw fail(function, ENOSYS, "unknown sub-command " + sub);
    }
    if (stepsDone < STEPS) {
      throw fail(function, EBUSY, operation + " running");
    }
    switch (sub) {
      case "NET_RESET":
      case "NET_SCAN":
      case "NET_RECOVER":
        operation = sub;
        stepsDone = 0;
        break;
      case "DEV_CFG_GET": {
        Motor m = at(args, 0, function);
        reply.add(m.manufacturer + ",0x" + m.slave);
        break;
      }
      case "DEV_CFG_SET": {
        Motor m = at(args, 0, function);
        int manufacturer = manufacturer(args.get(1), function);
        String slave = slave(args.get(2), function);
        Motor other = find(manufacturer, slave);
        if (other != null && other != m) {
          throw fail(function, EEXIST, "slave ID in use");
        }
        m.manufacturer = manufacturer;
        m.slave = slave;
        break;
      }
      case "DEV_STATUS_GET": {
        Motor m = at(args, 0, function);
        reply.add("A," + (m.motion == UP ? "N" : "A") + "," + (m.motion == DOWN ? "N" : "A") + ","
            + (m.motion != STOP ? "A" : "N") + "," + (m.error ? "N" : "A"));
        break;
      }
      case "DEV_ADD": {
        Motor m = find(manufacturer(args.get(0), function), slave(args.get(1), function));
        if (m == null) {
          throw fail(function, ENODEV, "no such motor on the line");
        }
        if (m.address >= 0) {
          throw fail(function, EEXIST, "motor has address " + m.address);
        }
        m.address = freeAddress(function);
        reply.add("" + m.address);
        break;
      }
      case "DEV_DEL":
        at(args, 0, function).address = -1;
        break;
      case "DEV_REPLACE": {
        Motor old = at(args, 0, function);
        if (spares.isEmpty()) {
          throw fail(function, ENODEV, "no new motor on the line");
        }
        Motor fresh = spares.remove(0);
        fresh.address = old.address;
        fresh.since = System.currentTimeMillis();
        line.set(line.indexOf(old), fresh);
        break;
      }
      case "DEV_WINK":
        at(args, 0, function).winks++;
        break;
      case "UP":
        at(args, 0, function).drive(UP, -1);
        break;
      case "DOWN":
        at(args, 0, function).drive(DOWN, -1);
        break;
      case "STOP":
        at(args, 0, function).drive(STOP, -1);
        break;
      case "SEND_RAW":
        String hex = args.get(0).trim().toUpperCase(Locale.ROOT).replaceFirst("^0X", "");
        if (!hex.matches("([0-9A-F]{2})+")) {
          throw fail(function, EINVAL, "bad telegram " + args.get(0));
        }
        telegram(Controller.bytes(hex), function);
        break;
      default: // FAULT, the only other name that gets here
        at(args, 0, function).error = args.size() < 2 || Controller.number(args.get(1)) != 0;
    }
    return reply;
  }

  /** One step of the running operation; the last step acts. */
  void progress() {
    if (stepsDone >= STEPS || ++stepsDone < STEPS) {
      return;
    }
    if (operation.equals("NET_RESET")) {
      for (Motor m : line) {
        m.address = -1;
        m.drive(STOP, -1);
      }
    } else if (operation.equals("NET_SCAN")) {
      List<Motor> sorted = new ArrayList<Motor>(line);
      sorted.sort(Comparator.comparing((Motor m) -> m.slave));
      for (int i = 0; i < sorted.size(); i++) {
        sorted.get(i).address = (i < 16) ? i : -1;
      }
    } else {
      for (Motor m : line) {
        if (m.address < 0) {
          try {
            m.address = freeAddress(0);
          } catch (Failure full) {
            return;
          }
        }
      }
    }
  }

  Failure fail(int function, int code, String text) {
    return new Failure(text, (function << 8) | code);
  }

  /** The connected motor at the address in args[i]. */
  Motor at(List<String> args, int i, int function) throws Failure {
    int a = Controller.number(args.get(i));
    if (a < 0 || a > 15) {
      throw fail(function, EINVAL, "address out of range");
    }
    for (Motor m : line) {
      if (m.address == a) {
        return m;
      }
    }
    throw fail(function, ENXIO, "no device at address " + a);
  }

  Motor find(int manufacturer, String slave) {
    for (Motor m : line) {
      if (m.manufacturer == manufacturer && m.slave.equals(slave)) {
        return m;
      }
    }
    return null;
  }

  int manufacturer(String text, int function) throws Failure {
    int id = Controller.number(text);
    if (id < 0 || id > 15) {
      throw fail(function, EINVAL, "manufacturer out of range");
    }
    return id;
  }

  /** The slave ID digits as sent, without 0x, upper case and left-padded to 8. */
  String slave(String text, int function) throws Failure {
    String s = text.trim().toUpperCase(Locale.ROOT);
    s = s.startsWith("0X") ? s.substring(2) : s;
    if (!s.matches("[0-9A-F]{1,8}")) {
      throw fail(function, EINVAL, "bad slave ID");
    }
    return String.format("%8s", s).replace(' ', '0');
  }

  int freeAddress(int function) throws Failure {
    for (int a = 0; a < 16; a++) {
      boolean used = false;
      for (Motor m : line) {
        used |= m.address == a;
      }
      if (!used) {
        return a;
      }
    }
    throw fail(function, ENOSPC, "no free address");
  }

  /** Decodes a raw telegram and applies it to the motors it addresses. */
  void telegram(byte[] t, int function) throws Failure {
    if (t.length < 3) {
      throw fail(function, EBADMSG, "telegram too short");
    }
    int sum = 0;
    for (int i = 0; i < t.length - 1; i++) {
      sum = (sum + t[i]) % 255;
    }
    if ((byte) -sum != t[t.length - 1]) {
      throw fail(function, EBADMSG, "bad checksum");
    }
    int start = t[0] & 0xFF;
    if ((start & 0xA0) != 0) {
      throw fail(function, ENOSYS, "read or slave telegram");
    }
    List<Motor> targets = new ArrayList<Motor>();
    if ((start & 0x10) != 0) {
      targets.add(at(List.of("" + (start & 0x0F)), 0, function));
    } else {
      for (Motor m : line) {
        if ((start & 0x0F) == 0 || m.manufacturer == (start & 0x0F)) {
          targets.add(m);
        }
      }
    }
    List<int[]> blocks = new ArrayList<int[]>();
    int i = 1;
    boolean more = true;
    while (more) {
      if (i >= t.length - 1) {
        throw fail(function, EBADMSG, "telegram too short");
      }
      int b = t[i++] & 0xFF;
      more = (b & 0x80) != 0;
      int length = new int[] { 0, 1, 2, 4 }[(b & 0x60) >> 5];
      if (i + length > t.length - 1) {
        throw fail(function, EBADMSG, "telegram too short");
      }
      int value = 0;
      for (int k = 0; k < length; k++) {
        value = (value << 8) | (t[i++] & 0xFF);
      }
      blocks.add(new int[] { b & 0x1F, length, value });
    }
    if (i != t.length - 1) {
      throw fail(function, EBADMSG, "telegram too long");
    }
    for (int[] block : blocks) {
      if (!valid(block[0], block[1])) {
        throw fail(function, ENOSYS, "telegram code 0x" + Integer.toHexString(block[0]));
      }
    }
    for (Motor m : targets) {
      for (int[] block : blocks) {
        apply(m, block[0], block[1], block[2]);
      }
    }
  }

  /** Whether a write code takes that many value bytes. */
  static boolean valid(int code, int length) {
    switch (code) {
      case 0x00:
        return length == 0;
      case 0x01:
      case 0x02:
        return length <= 1;
      case 0x03:
      case 0x04:
        return length == 0 || length == 2;
      case 0x05:
        return length == 2;
      case 0x1E:
        return length == 1;
      case 0x1F:
        return length > 0;
      default:
        return false;
    }
  }

  void apply(Motor m, int code, int length, int value) {
    switch (code) {
      case 0x00:
        m.drive(STOP, -1);
        break;
      case 0x01:
      case 0x02:
        if (length == 0) {
          m.drive(code, -1);
        } else {
          m.drive(STOP, -1);
          m.position = Math.max(0, Math.min(100, m.position + (code == 0x01 ? -value : value) / 10.0));
        }
        break;
      case 0x03:
      case 0x04:
        if (length == 2) {
          if (code == 0x03) {
            m.pos1 = value;
          } else {
            m.pos2 = value;
          }
        } else {
          m.driveTo((code == 0x03 ? m.pos1 : m.pos2) * 100.0 / 0xFFFF);
        }
        break;
      case 0x05:
        m.driveTo(value * 100.0 / 0xFFFF);
        break;
      case 0x1E:
        m.pointer = value;
        break;
      default:
        for (int k = 0; k < length; k++) {
          m.parameters[(m.pointer + k) & 0xFF] = (byte) (value >> (8 * (length - 1 - k)));
        }
    }
  }
}
