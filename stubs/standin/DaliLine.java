/*
 * Stand-in for the IRC room controller (see IrcStandIn): the DALI line behind a DALI gateway.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * The ballasts of one DALI line and the gateway's answers, as the feedback NV shows them.
 *
 * <p>The line holds the given number of ballasts, connected and already addressed 0..n-1, plus
 * {@link #SPARES} spare ("new") ballasts that are not connected yet: a replace (DEV_FAILURE) takes
 * the old ballast off the line and connects a spare in its place. Each ballast has a random 24-bit
 * long address, a short address or none, a device type (standard, halogen, incandescent, HID in
 * turn), an actual level, max, min, physical min, power-on and failure levels, fade time and rate,
 * a 16-bit group mask, 16 scene levels, a lamp failure and a power failure flag, and a wink state.
 * The gateway keeps a 16-bit register (reg16), the running operation and its status byte pair
 * [status, data], which is the value of the feedback NV (nvoDali).
 *
 * <p>Frames written to the poll NV:
 * <ul>
 * <li>2 bytes (nviDali) or 3 bytes starting with 0x00 (nviDaliEx, frame type DALI): a DALI
 * forward frame [address, data]. Address bit 0 clear: direct arc power (0 off, 1..254 clamped to
 * min..max with the limit error bit, 255 no change). Bit 0 set: a command to short address a
 * (a&lt;&lt;1|1), group g (0x80|g&lt;&lt;1|1) or broadcast (0xFF): 0x00-0x08 off, up, down, steps,
 * recall max/min, 0x10|s go to scene; configuration commands 0x20-0x80 (reset, store DTR as
 * max/min/failure/power-on/fade/scene/short address, remove from scene, add to / remove from
 * group) act only when the same frame comes twice in a row within a second, as DALI asks; queries
 * 0x90-0xC4 are answered [0x01, answer] when the addressed ballasts answer alike, [0xFF, 0x00]
 * when none answers (a DALI "no" is no answer) and [0x0F, EBADMSG] when different answers
 * collide. The special command 0xA3 loads the DTR. Frames without answer leave [0x10, 0x00].
 * <li>3 bytes [cmd, p1, p2] with cmd != 0: the gateway API. 0xFF NULL answers [0xFF, 0x00];
 * 0x1C SET_REG16 loads reg16 := p1&lt;&lt;8|p2; DEV_TYPE_GET (0x1D), DEV_STATUS_GET (0x0B),
 * DEV_CFG_GET (0x09, p2 = 0 groups 0-7, 1 groups 8-15, 2 min level, 3 physical min), DEV_WINK
 * (0x0D, p2 = 0 timer of 10 s, 1 start, 2 stop, 3 stop all; p1 = 0xFE for all) and DEV_DEL (0x08,
 * the ballast loses its short address and stays on the line) answer [0x10, data] at once.
 * NET_RESET (0x03: every ballast back to factory settings, without short address), NET_SCAN
 * (0x04: new random addresses, then short addresses 0..n-1 by ascending random address),
 * NET_RECOVER (0x05: addresses kept, ballasts without one get the lowest free ones; the result is
 * the highest address + 1), DEV_CFG_SET (0x0A, p2 = 0 groups := reg16, 2 min level := low byte of
 * reg16) and DEV_FAILURE (0x19, replace: the ballast at the address, if any, leaves the line and
 * the first spare takes its short address, groups, scenes and levels) are operations: they answer
 * [0x11, progress %], the progress advancing one step every {@link #READS_PER_STEP} reads of the
 * feedback NV, and act at their last step, which leaves [0x10, result].
 * </ul>
 * Refusals leave [0x0F, errno] with the numbers of errno.h: ENXIO no ballast at the short
 * address, EINVAL an address or parameter out of range, ERANGE a level outside physical min..max,
 * ENODEV no spare ballast left for a replace, ENOSPC more than 64 ballasts to address, EBUSY a
 * frame while an operation runs (the operation goes on; a NULL is taken and overwritten by the
 * next step), ENOSYS an unknown API command, EBADMSG a frame of another length.
 * {@link #toString()} lists the ballasts and spares with their state, one line each.
 */
public class DaliLine {

  /** Error numbers of errno.h. */
  static final int ENXIO = 6;
  static final int EBUSY = 16;
  static final int ENODEV = 19;
  static final int EINVAL = 22;
  static final int ENOSPC = 28;
  static final int ERANGE = 34;
  static final int ENOSYS = 38;
  static final int EBADMSG = 74;

  /** Status bytes of the feedback NV. */
  static final int DALI_DATA = 0x01;
  static final int ERROR = 0x0F;
  static final int DONE = 0x10;
  static final int RUNNING = 0x11;
  static final int NULL = 0xFF;

  static final int SPARES = 1;
  static final int READS_PER_STEP = 2;
  static final int[] TYPES = { 0x00, 0x03, 0x04, 0x02 };
  static final int[] PHYSICAL_MIN = { 85, 126, 100, 170 };

  /** One ballast (DALI control gear). */
  static class Ballast {
    int random;
    int shortAddress = -1;
    int type;
    int physicalMin;
    int level = 254;
    int max;
    int min;
    int powerOn;
    int failureLevel;
    int fadeTime;
    int fadeRate;
    int groups;
    int[] scenes = new int[16];
    boolean limitError;
    boolean lampFailure;
    boolean powerFailure;
    int dtr;
    long winkUntil;
    int winks;

    Ballast(int type, int physicalMin, int random) {
      this.type = type;
      this.physicalMin = physicalMin;
      this.random = random;
      factory();
    }

    /** The settings of DALI RESET (short and random address stay). */
    void factory() {
      max = 254;
      min = physicalMin;
      powerOn = 254;
      failureLevel = 254;
      fadeTime = 0;
      fadeRate = 7;
      groups = 0;
      Arrays.fill(scenes, 255);
      level = 254;
      limitError = false;
    }

    boolean resetState() {
      boolean scenesClear = true;
      for (int s : scenes) {
        scenesClear &= (s == 255);
      }
      return max == 254 && min == physicalMin && powerOn == 254 && failureLevel == 254 && fadeTime == 0
          && fadeRate == 7 && groups == 0 && scenesClear;
    }

    int status() {
      return (lampFailure ? 0x02 : 0) | (level > 0 ? 0x04 : 0) | (limitError ? 0x08 : 0) | (resetState() ? 0x20 : 0)
          | (shortAddress < 0 ? 0x40 : 0) | (powerFailure ? 0x80 : 0);
    }

    boolean winking() {
      return winkUntil > System.currentTimeMillis();
    }

    /** Direct arc power: 0 switches off, other levels are held between min and max. */
    void arc(int value) {
      powerFailure = false;
      if (value == 255) {
        return;
      }
      if (value == 0) {
        level = 0;
        limitError = false;
        return;
      }
      limitError = value < min || value > max;
      // The level is set at once and fadeTime is never used, unlike DALI gear, which fades to a
      // direct arc power level over its fade time.
      level = Math.max(min, Math.min(max, value));
    }
  }

  /** A running gateway operation: its steps, the steps done and the reads since the last step. */
  static class Operation {
    int cmd;
    int address;
    int param;
    int steps;
    int done;
    int reads;

    Operation(int cmd, int address, int param, int steps) {
      this.cmd = cmd;
      this.address = address;
      this.param = param;
      this.steps = steps;
    }
  }

  final Random random = new Random();
  final List<Ballast> line = new ArrayList<Ballast>();
  final List<Ballast> spares = new ArrayList<Ballast>();
  int reg16;
  Operation operation;
  byte[] reply = { (byte) 0xFF, 0 };
  /** The last configuration command frame and when it came, for the "send twice" rule. */
  byte[] lastConfig;
  long lastConfigTime;

  public DaliLine(int ballasts) {
    for (int i = 0; i < ballasts + SPARES; i++) {
      Ballast b = new Ballast(TYPES[i % TYPES.length], PHYSICAL_MIN[i % PHYSICAL_MIN.length], newRandom());
      if (i < ballasts) {
        b.shortAddress = (i < 64) ? i : -1;
        line.add(b);
      } else {
        spares.add(b);
      }
    }
  }

  /** A frame written to the gateway's poll NV. */
  public synchronized void write(byte[] frame) {
    int[] f = new int[frame.length];
    for (int i = 0; i < f.length; i++) {
      f[i] = frame[i] & 0xFF;
    }
    if (f.length == 3 && f[0] == NULL) {
      answer(NULL, 0);
    } else if (operation != null) {
      answer(ERROR, EBUSY);
    } else if (f.length == 2) {
      daliFrame(frame, f[0], f[1]);
    } else if (f.length == 3 && f[0] == 0) {
      daliFrame(Arrays.copyOfRange(frame, 1, 3), f[1], f[2]);
    } else if (f.length == 3) {
      lastConfig = null;
      api(f[0], f[1], f[2]);
    } else {
      answer(ERROR, EBADMSG);
    }
  }

  /** The feedback NV: [status, data]; a running operation advances with the reads. */
  public synchronized byte[] read() {
    if (operation != null && ++operation.reads >= READS_PER_STEP) {
      operation.reads = 0;
      operation.done++;
      if (operation.done < operation.steps) {
        answer(RUNNING, 100 * operation.done / operation.steps);
      } else {
        Operation op = operation;
        operation = null;
        finish(op);
      }
    }
    return reply;
  }

  /** One line per ballast on the line, then the spares: what the ballasts hold now. */
  public synchronized String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append(String.format("reply=%02X%02X reg16=%04X operation=%s%n", reply[0] & 0xFF, reply[1] & 0xFF, reg16,
        operation == null ? "none" : String.format("%02X", operation.cmd)));
    for (Ballast b : line) {
      buf.append(describe("ballast", b));
    }
    for (Ballast b : spares) {
      buf.append(describe("spare", b));
    }
    return buf.toString();
  }

  static String describe(String kind, Ballast b) {
    return String.format("%s short=%d random=%06X type=%02X level=%d max=%d min=%d physmin=%d groups=%04X status=%02X wink=%s winks=%d%n",
        kind, b.shortAddress, b.random, b.type, b.level, b.max, b.min, b.physicalMin, b.groups, b.status(),
        b.winking() ? "on" : "off", b.winks);
  }

  void answer(int status, int data) {
    reply = new byte[] { (byte) status, (byte) data };
  }

  int newRandom() {
    while (true) {
      int r = random.nextInt(0xFFFFFF);
      boolean used = false;
      for (Ballast b : line) {
        used |= b.random == r;
      }
      for (Ballast b : spares) {
        used |= b.random == r;
      }
      if (!used) {
        return r;
      }
    }
  }

  Ballast at(int shortAddress) {
    for (Ballast b : line) {
      if (b.shortAddress == shortAddress) {
        return b;
      }
    }
    return null;
  }

  /** The ballasts an address byte reaches: short address, group or broadcast. */
  List<Ballast> addressed(int address) {
    List<Ballast> found = new ArrayList<Ballast>();
    for (Ballast b : line) {
      if ((address & 0xFE) == 0xFE || ((address & 0x80) == 0 && b.shortAddress == (address >> 1))
          || ((address & 0xE0) == 0x80 && (b.groups & (1 << ((address >> 1) & 0x0F))) != 0)) {
        found.add(b);
      }
    }
    return found;
  }

  // ------------------------------------------------------------ DALI forward frames

  void daliFrame(byte[] frame, int address, int data) {
    boolean config = (address & 0x01) == 1 && (address < 0xA0 || address >= 0xFE) && data >= 0x20 && data <= 0x80;
    if (!config) {
      lastConfig = null;
    }
    if ((address & 0x01) == 0 && (address & 0xE0) != 0xA0 && (address & 0xE0) != 0xC0) {
      for (Ballast b : addressed(address)) {
        b.arc(data);
      }
      answer(DONE, 0);
      return;
    }
    if (address >= 0xA0 && address < 0xFE) {
      // special commands: only DATA TRANSFER REGISTER (0xA3) concerns the ballasts here
      if (address == 0xA3) {
        for (Ballast b : line) {
          b.dtr = data;
        }
      }
      answer(DONE, 0);
      return;
    }
    List<Ballast> targets = addressed(address);
    if (config) {
      long now = System.currentTimeMillis();
      // A repeat counts within one second here, while DALI gear takes a configuration command only
      // when its repeat comes within 100 ms.
      boolean second = lastConfig != null && Arrays.equals(lastConfig, frame) && now - lastConfigTime < 1000;
      lastConfig = second ? null : frame.clone();
      lastConfigTime = now;
      if (second) {
        for (Ballast b : targets) {
          configure(b, data);
        }
      }
      answer(DONE, 0);
      return;
    }
    if (data >= 0x90 && data <= 0xC4) {
      query(targets, data);
      return;
    }
    for (Ballast b : targets) {
      command(b, data);
    }
    answer(DONE, 0);
  }

  static void command(Ballast b, int cmd) {
    switch (cmd) {
      case 0x00:
        b.arc(0);
        break;
      case 0x01:
        if (b.level > 0) {
          b.arc(Math.min(b.max, b.level + 10));
        }
        break;
      case 0x02:
        if (b.level > 0) {
          b.arc(Math.max(b.min, b.level - 10));
        }
        break;
      case 0x03:
        if (b.level > 0) {
          b.arc(Math.min(b.max, b.level + 1));
        }
        break;
      case 0x04:
        if (b.level > 0) {
          b.arc(Math.max(b.min, b.level - 1));
        }
        break;
      case 0x05:
        b.arc(b.max);
        break;
      case 0x06:
        b.arc(b.min);
        break;
      case 0x07:
        b.arc(b.level <= b.min ? 0 : b.level - 1);
        break;
      case 0x08:
        b.arc(b.level == 0 ? b.min : Math.min(b.max, b.level + 1));
        break;
      default:
        if ((cmd & 0xF0) == 0x10 && b.scenes[cmd & 0x0F] != 255) {
          b.arc(b.scenes[cmd & 0x0F]);
        }
    }
  }

  static void configure(Ballast b, int cmd) {
    int dtr = b.dtr;
    if (cmd == 0x20) {
      b.factory();
    } else if (cmd == 0x21) {
      b.dtr = b.level;
    } else if (cmd == 0x2A) {
      b.max = Math.max(b.min, Math.min(254, dtr));
    } else if (cmd == 0x2B) {
      b.min = Math.max(b.physicalMin, Math.min(b.max, dtr));
    } else if (cmd == 0x2C) {
      b.failureLevel = dtr;
    } else if (cmd == 0x2D) {
      b.powerOn = dtr;
    } else if (cmd == 0x2E) {
      b.fadeTime = dtr & 0x0F;
    } else if (cmd == 0x2F) {
      b.fadeRate = Math.max(1, dtr & 0x0F);
    } else if ((cmd & 0xF0) == 0x40) {
      b.scenes[cmd & 0x0F] = dtr;
    } else if ((cmd & 0xF0) == 0x50) {
      b.scenes[cmd & 0x0F] = 255;
    } else if ((cmd & 0xF0) == 0x60) {
      b.groups |= 1 << (cmd & 0x0F);
    } else if ((cmd & 0xF0) == 0x70) {
      b.groups &= ~(1 << (cmd & 0x0F));
    } else if (cmd == 0x80) {
      b.shortAddress = (dtr == 0xFF) ? -1 : (dtr >> 1) & 0x3F;
    }
  }

  /** Yes/no queries answer 0xFF for yes and nothing for no, as DALI does. */
  void query(List<Ballast> targets, int cmd) {
    Integer common = null;
    for (Ballast b : targets) {
      Integer a = answerOf(b, cmd);
      if (a == null) {
        continue;
      }
      if (common != null && !common.equals(a)) {
        answer(ERROR, EBADMSG);
        return;
      }
      common = a;
    }
    if (common == null) {
      answer(NULL, 0);
    } else {
      answer(DALI_DATA, common.intValue());
    }
  }

  static Integer yes(boolean b) {
    return b ? Integer.valueOf(0xFF) : null;
  }

  static Integer answerOf(Ballast b, int cmd) {
    switch (cmd) {
      case 0x90: return b.status();
      case 0x91: return 0xFF;
      case 0x92: return yes(b.lampFailure);
      case 0x93: return yes(b.level > 0);
      case 0x94: return yes(b.limitError);
      case 0x95: return yes(b.resetState());
      case 0x96: return yes(b.shortAddress < 0);
      case 0x97: return 1;
      case 0x98: return b.dtr;
      case 0x99: return b.type;
      case 0x9A: return b.physicalMin;
      case 0x9B: return yes(b.powerFailure);
      case 0xA0: return b.level;
      case 0xA1: return b.max;
      case 0xA2: return b.min;
      case 0xA3: return b.powerOn;
      case 0xA4: return b.failureLevel;
      case 0xA5: return (b.fadeTime << 4) | b.fadeRate;
      case 0xC0: return b.groups & 0xFF;
      case 0xC1: return (b.groups >> 8) & 0xFF;
      case 0xC2: return (b.random >> 16) & 0xFF;
      case 0xC3: return (b.random >> 8) & 0xFF;
      case 0xC4: return b.random & 0xFF;
      default:
        return ((cmd & 0xF0) == 0xB0) ? Integer.valueOf(b.scenes[cmd & 0x0F]) : null;
    }
  }

  // ------------------------------------------------------------ gateway API

  void api(int cmd, int p1, int p2) {
    switch (cmd) {
      case 0x1C:
        reg16 = (p1 << 8) | p2;
        answer(DONE, 0);
        return;
      case 0x03:
        start(cmd, 0, 0, 3);
        return;
      case 0x04:
      case 0x05:
        if (line.size() > 64) {
          answer(ERROR, ENOSPC);
          return;
        }
        start(cmd, 0, 0, 2 + line.size());
        return;
      case 0x0D:
        wink(p1, p2);
        return;
      default:
    }
    if (cmd != 0x1D && cmd != 0x0B && cmd != 0x09 && cmd != 0x0A && cmd != 0x08 && cmd != 0x19) {
      answer(ERROR, ENOSYS);
      return;
    }
    if (p1 > 63) {
      answer(ERROR, EINVAL);
      return;
    }
    Ballast b = at(p1);
    if (cmd == 0x19) {
      if (spares.isEmpty()) {
        answer(ERROR, ENODEV);
      } else {
        start(cmd, p1, 0, 3);
      }
      return;
    }
    if (b == null) {
      answer(ERROR, ENXIO);
      return;
    }
    switch (cmd) {
      case 0x1D:
        answer(DONE, b.type);
        return;
      case 0x0B:
        answer(DONE, b.status());
        return;
      case 0x08:
        b.shortAddress = -1;
        answer(DONE, 0);
        return;
      case 0x09:
        int[] values = { b.groups & 0xFF, (b.groups >> 8) & 0xFF, b.min, b.physicalMin };
        if (p2 < values.length) {
          answer(DONE, values[p2]);
        } else {
          answer(ERROR, EINVAL);
        }
        return;
      default: // 0x0A
        if (p2 == 2 && ((reg16 & 0xFF) < b.physicalMin || (reg16 & 0xFF) > b.max)) {
          answer(ERROR, ERANGE);
        } else if (p2 == 0 || p2 == 2) {
          start(cmd, p1, p2, 1);
        } else {
          answer(ERROR, EINVAL);
        }
    }
  }

  void wink(int address, int type) {
    if (type > 3 || (address > 63 && address != 0xFE)) {
      answer(ERROR, EINVAL);
      return;
    }
    List<Ballast> targets = (address == 0xFE) ? line : new ArrayList<Ballast>();
    if (address != 0xFE && at(address) != null) {
      targets.add(at(address));
    }
    if (targets.isEmpty() && address != 0xFE) {
      answer(ERROR, ENXIO);
      return;
    }
    long now = System.currentTimeMillis();
    for (Ballast b : targets) {
      if (type == 0 || type == 1) {
        b.winks++;
        b.winkUntil = (type == 0) ? now + 10000 : Long.MAX_VALUE;
      } else {
        b.winkUntil = 0;
      }
    }
    answer(DONE, 0);
  }

  void start(int cmd, int address, int param, int steps) {
    operation = new Operation(cmd, address, param, steps);
    answer(RUNNING, 0);
  }

  /** The last step of an operation: it acts and leaves [0x10, result]. */
  void finish(Operation op) {
    int result = 0;
    if (op.cmd == 0x03) {
      for (Ballast b : line) {
        b.factory();
        b.shortAddress = -1;
        b.winkUntil = 0;
      }
    } else if (op.cmd == 0x04) {
      for (Ballast b : line) {
        b.random = -1;
      }
      for (Ballast b : line) {
        b.random = newRandom();
      }
      List<Ballast> sorted = new ArrayList<Ballast>(line);
      sorted.sort(Comparator.comparingInt(b -> b.random));
      for (int i = 0; i < sorted.size(); i++) {
        sorted.get(i).shortAddress = i;
      }
      result = sorted.size();
    } else if (op.cmd == 0x05) {
      for (Ballast b : line) {
        for (int a = 0; b.shortAddress < 0 && a < 64; a++) {
          if (at(a) == null) {
            b.shortAddress = a;
          }
        }
        result = Math.max(result, b.shortAddress + 1);
      }
    } else if (op.cmd == 0x0A) {
      Ballast b = at(op.address);
      if (b == null) {
        answer(ERROR, ENXIO);
        return;
      }
      if (op.param == 0) {
        b.groups = reg16 & 0xFFFF;
      } else {
        b.min = reg16 & 0xFF;
        b.level = (b.level == 0) ? 0 : Math.max(b.min, b.level);
      }
    } else if (op.cmd == 0x19) {
      Ballast old = at(op.address);
      Ballast fresh = spares.remove(0);
      if (old != null) {
        line.remove(old);
        fresh.groups = old.groups;
        fresh.scenes = old.scenes.clone();
        fresh.max = Math.max(fresh.physicalMin, old.max);
        fresh.min = Math.max(fresh.physicalMin, Math.min(fresh.max, old.min));
        fresh.powerOn = old.powerOn;
        fresh.failureLevel = old.failureLevel;
        fresh.fadeTime = old.fadeTime;
        fresh.fadeRate = old.fadeRate;
      }
      fresh.shortAddress = op.address;
      line.add(fresh);
    }
    answer(DONE, result);
  }
}
