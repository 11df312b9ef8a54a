/*
 * Stand-in for the IRC room controller (see IrcStandIn): the controller's state and its text
 * commands. Every reply is built from the state that earlier commands left; nothing is canned.
 */
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The controller: nodes, network variables, bindings and settings, changed and read by commands. */
public class Controller {

  /** Subbus code characters by subbus index (R F P I, A-D DALI, S-V SMI). */
  static final String CODES = "RFPIABCDSTUV";

  /** Error numbers as in errno.h (function 0, the controller itself). */
  static final int ENXIO = 6;
  static final int EINVAL = 22;
  static final int ENOSYS = 38;

  /** A LON node behind the controller. */
  static class Node {
    int sid;
    int index;
    String nid;
    String pid;
    int state = 2;
    int resetCause = 0;
    int winks;
    byte[] memory = new byte[0x10000];
  }

  /** A network variable of the controller, tied to a device NV by its self-documentation. */
  static class Nv {
    int index;
    boolean output;
    int size;
    int snvt;
    String name;
    String selfDoc;
    int sid = -1;
    int dev = -1;
    int nvIndex = -1;
    long timestamp;
  }

  Map<String, Node> nodes = new LinkedHashMap<String, Node>();
  List<Nv> nvs = new ArrayList<Nv>();
  /** Values of device NVs by "sid,dev,nvIndex"; controller NVs read and write through them. */
  Map<String, byte[]> values = new LinkedHashMap<String, byte[]>();
  List<int[]> turnarounds = new ArrayList<int[]>();

  int mainSide = 2;
  Map<Integer, String> programIds = new LinkedHashMap<Integer, String>();
  Map<Integer, String> selfDocs = new LinkedHashMap<Integer, String>();
  int stack = 2;
  String[] ipConfig;
  String logSetting = "1,50000,1,1,0";
  String cnipConfig = "(null),1629,1628,(null),0.0.0.0,0";
  int resets;
  /** Program IDs of the device templates this controller supports (its DLL list). */
  List<String> dlls = new ArrayList<String>();
  /** Program ID and subbus of each device template, by file name. */
  Map<String, String[]> templates = new LinkedHashMap<String, String[]>();
  /** Devices whose service pin was pressed, waiting for a lonaddnode without NID. */
  List<Node> servicePins = new ArrayList<Node>();
  int nidCounter = 0x100;
  Object[] backup;

  /** What a device of a program ID holds, read from its template. */
  Map<String, Profile> profiles = new LinkedHashMap<String, Profile>();

  /** A device type: the NV that points at its file directory, its CP value file, its behaviour. */
  static class Profile {
    int directoryNv = -1;
    byte[] valueFile = new byte[0];
    List<Rule> rules = new ArrayList<Rule>();
  }

  /**
   * How a device answers: a lamp's feedback follows its switch input ("copy"), a light sensor's
   * lux output follows its gain CP and a calibration input ("lux"), a DALI gateway passes its poll
   * NV to the line and shows the line's answer in its feedback NV ("dali").
   */
  static class Rule {
    String kind;
    int in;
    int out;
    int gainOffset;

    Rule(String kind, int in, int out, int gainOffset) {
      this.kind = kind;
      this.in = in;
      this.out = out;
      this.gainOffset = gainOffset;
    }
  }

  /** Raw illuminance a light sensor sees, before its gain: 400 to 450 lux, changing each second. */
  static int rawLux() {
    return 400 + 10 * (int) ((System.currentTimeMillis() / 1000) % 6);
  }

  int daliBallasts = 4;
  int smiMotors = 3;
  Map<Integer, DaliLine> daliLines = new LinkedHashMap<Integer, DaliLine>();
  Map<Integer, SmiLine> smiLines = new LinkedHashMap<Integer, SmiLine>();

  /** The DALI line of a subbus (4..7), made on first use with the configured number of ballasts. */
  synchronized DaliLine daliLine(int sid) {
    return daliLines.computeIfAbsent(Integer.valueOf(sid), k -> new DaliLine(daliBallasts));
  }

  synchronized SmiLine smiLine(int line) {
    return smiLines.computeIfAbsent(Integer.valueOf(line), k -> new SmiLine(smiMotors));
  }

  /** Where a device's LonMark file directory and its value file lie in its memory. */
  static final int DIRECTORY = 0x4000;
  static final int VALUE_FILE = 0x4100;

  public Controller(String address, int port, File templates) {
    ipConfig = new String[] { "0", address, "255.0.0.0", "", "irc", "", "", "", "", "", "", "", "", "" + port };
    programIds.put(Integer.valueOf(2), "900015014C061900");
    loadTemplates(templates);
  }

  /** Learns the program IDs of the device templates in the folder. */
  void loadTemplates(File dir) {
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    Arrays.sort(files);
    for (File f : files) {
      if (!f.getName().endsWith(".xml")) {
        continue;
      }
      try {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
        Element root = doc.getDocumentElement();
        NodeList pid = root.getElementsByTagName("program_id");
        if (root.getNodeName().equals("device") && pid.getLength() > 0) {
          dlls.add(hex(pid.item(0).getTextContent()));
          profiles.put(hex(pid.item(0).getTextContent()), profile(root));
          NodeList category = root.getElementsByTagName("category");
          String name = f.getName().substring(0, f.getName().length() - 4);
          templates.put(name, new String[] { hex(pid.item(0).getTextContent()),
              category.getLength() > 0 ? category.item(0).getTextContent().trim() : "" });
        }
      } catch (Exception ex) {
        System.err.println("Template " + f + ": " + ex.getMessage());
      }
    }
  }

  /** The file directory NV of the node object (LonMark type 0) and the template's CP file. */
  static Profile profile(Element root) {
    Profile p = new Profile();
    NodeList objects = root.getElementsByTagName("object");
    for (int i = 0; i < objects.getLength() && p.directoryNv < 0; i++) {
      Element obj = (Element) objects.item(i);
      if (!"0".equals(obj.getAttribute("lmtype"))) {
        continue;
      }
      NodeList points = obj.getElementsByTagName("point");
      for (int j = 0; j < points.getLength() && p.directoryNv < 0; j++) {
        Element point = (Element) points.item(j);
        NodeList snvt = point.getElementsByTagName("snvt");
        if (snvt.getLength() > 0 && snvt.item(0).getTextContent().trim().equals("SNVT_address")) {
          String handle = point.getAttribute("handle");
          p.directoryNv = Integer.parseInt(handle.substring(handle.lastIndexOf('-') + 1));
        }
      }
    }
    for (int i = 0; i < objects.getLength(); i++) {
      Map<String, Integer> points = new LinkedHashMap<String, Integer>();
      NodeList list = ((Element) objects.item(i)).getElementsByTagName("point");
      for (int j = 0; j < list.getLength(); j++) {
        Element point = (Element) list.item(j);
        String handle = point.getAttribute("handle");
        String name = point.getElementsByTagName("name").item(0).getTextContent().trim();
        points.put(name, Integer.valueOf(handle.substring(handle.lastIndexOf('-') + 1)));
      }
      if (points.containsKey("nviLamp") && points.containsKey("nvoLampFb")) {
        p.rules.add(new Rule("copy", points.get("nviLamp"), points.get("nvoLampFb"), 0));
      }
      if (points.containsKey("nviLSfieldCalib") && points.containsKey("nvoLSluxLevel") && points.containsKey("SCPTgain")) {
        p.rules.add(new Rule("lux", points.get("nviLSfieldCalib"), points.get("nvoLSluxLevel"), points.get("SCPTgain")));
      }
      for (String name : points.keySet()) {
        if (name.startsWith("nviDali") && points.containsKey("nvoDali")) {
          p.rules.add(new Rule("dali", points.get(name), points.get("nvoDali"), 0));
        }
      }
    }
    NodeList cp = root.getElementsByTagName("cpfile");
    if (cp.getLength() > 0) {
      Element file = (Element) cp.item(0);
      byte[] init = bytes(file.getTextContent());
      p.valueFile = Arrays.copyOf(init, Integer.parseInt(file.getAttribute("size").trim()));
    }
    return p;
  }

  /** Gives a new node the file directory and value file of its device type. */
  void setUpMemory(Node n) {
    Profile p = profiles.get(n.pid);
    if (p == null || p.directoryNv < 0) {
      return;
    }
    int size = p.valueFile.length;
    byte[] directory = { 0x10, 1, (byte) (size >> 8), (byte) size, 1, (byte) (VALUE_FILE >> 8), (byte) VALUE_FILE };
    System.arraycopy(directory, 0, n.memory, DIRECTORY, directory.length);
    System.arraycopy(p.valueFile, 0, n.memory, VALUE_FILE, size);
    values.put(n.sid + "," + n.index + "," + p.directoryNv, new byte[] { (byte) (DIRECTORY >> 8), (byte) DIRECTORY });
  }

  /** Upper-case hex digits without "0x", colons or spaces. */
  static String hex(String s) {
    s = s.trim().toUpperCase();
    if (s.startsWith("0X")) {
      s = s.substring(2);
    }
    return s.replaceAll("[^0-9A-F]", "");
  }

  static byte[] bytes(String hexText) {
    String h = hex(hexText);
    byte[] b = new byte[h.length() / 2];
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
    }
    return b;
  }

  static String hex(byte[] b) {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < b.length; i++) {
      buf.append(String.format("%02X", b[i] & 0xFF));
    }
    return buf.toString();
  }

  static int number(String s) {
    s = s.trim();
    if (s.startsWith("0x") || s.startsWith("0X")) {
      return Integer.parseInt(s.substring(2), 16);
    }
    return Integer.parseInt(s);
  }

  /** Splits at commas outside double quotes, keeping empty fields and dropping the quotes. */
  static List<String> arguments(String text) {
    List<String> args = new ArrayList<String>();
    if (text.length() == 0) {
      return args;
    }
    StringBuffer field = new StringBuffer();
    boolean quoted = false;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '"') {
        quoted = !quoted;
      } else if (c == ',' && !quoted) {
        args.add(field.toString().trim());
        field.setLength(0);
      } else {
        field.append(c);
      }
    }
    args.add(field.toString().trim());
    return args;
  }

  static List<String> ok(String... lines) {
    StringBuffer buf = new StringBuffer();
    for (String line : lines) {
      buf.append(line).append("\r\n");
    }
    return Arrays.asList(buf.append("OK\r\n").toString());
  }

  static List<String> error(String text, int errno) {
    return Arrays.asList(text + " " + errno + "\r\nERROR\r\n");
  }

  /** Runs one command line and returns its reply (one element, or interim replies first). */
  public List<String> execute(String line) {
    String[] parts = line.trim().split(" ", 2);
    if (parts[0].equals("lonaddnode") && arguments(parts.length > 1 ? parts[1].trim() : "").size() < 3) {
      return waitForServicePin(arguments(parts.length > 1 ? parts[1].trim() : ""));
    }
    return executeLocked(line);
  }

  synchronized List<String> executeLocked(String line) {
    line = line.trim();
    int space = line.indexOf(' ');
    String cmd = (space < 0) ? line : line.substring(0, space);
    List<String> a = arguments(space < 0 ? "" : line.substring(space + 1).trim());
    try {
      return dispatch(cmd, a, space < 0 ? "" : line.substring(space + 1));
    } catch (NumberFormatException | IndexOutOfBoundsException ex) {
      return error("bad argument: " + line, EINVAL);
    }
  }

  List<String> dispatch(String cmd, List<String> a, String rest) {
    switch (cmd) {
      case "echo":
        return ok(rest);
      case "stat":
        return stat();
      case "ipconfig":
        return a.isEmpty() ? ok(join(ipConfig)) : setIpConfig(a);
      case "loggsetting":
        if (a.isEmpty()) {
          return ok(logSetting);
        }
        logSetting = String.join(",", a);
        return ok();
      case "cnipconfig":
        if (a.isEmpty()) {
          return ok(cnipConfig);
        }
        List<String> cnip = new ArrayList<String>(a);
        cnip.add("0");
        cnipConfig = join(cnip.subList(0, 6).toArray(new String[0]));
        return ok();
      case "mainside":
        if (a.isEmpty()) {
          return ok("" + mainSide);
        }
        mainSide = number(a.get(0));
        return ok();
      case "setprogramid":
        programIds.put(Integer.valueOf(number(a.get(0))), hex(a.get(1)));
        return ok();
      case "setnodesdstring":
        selfDocs.put(Integer.valueOf(number(a.get(0))), a.get(1));
        return ok();
      case "setstack":
        stack = number(a.get(0));
        return ok();
      case "ircgounconfig":
      case "ircgoconfig":
        return ok();
      case "lonresetnode":
        resets++;
        return ok();
      case "backup":
        backup = snapshot();
        return ok();
      case "restore":
        if (backup == null) {
          return error("no backup", ENXIO);
        }
        restore(backup);
        return ok();
      case "lonlistnodes":
        return listNodes();
      case "lonaddnode":
        return addNode(a);
      case "londeleteallnodes":
        nodes.clear();
        values.clear();
        return ok();
      case "lonwinknode":
      case "configdevice":
      case "changedevicestate":
      case "getdevicestatus":
      case "binddatapoint":
        return nodeCommand(cmd, a);
      case "loncreatenv":
        return createNv(a);
      case "londeletenvall":
        nvs.clear();
        // controller-only NVs keep their values under "nv" + index, which new NVs take again
        values.keySet().removeIf(k -> k.startsWith("nv"));
        return ok();
      case "lonlistnv":
        return listNvs(a);
      case "updatedatapoint":
        return updateDataPoint(a);
      case "requestdatapoint":
        return requestDataPoint(a);
      case "fetchdatapoint":
        return fetchDataPoint(a);
      case "turnaround":
        turnarounds.add(new int[] { number(a.get(0)), number(a.get(1)) });
        return ok();
      case "turnaroundclear":
        turnarounds.clear();
        return ok();
      case "readmemory":
        return readMemory(a);
      case "writememory":
        return writeMemory(a);
      case "sendmsg":
        return sendMessage(a);
      case "smi":
        if (number(a.get(0)) < 0 || number(a.get(0)) > 3) {
          return error("no SMI line " + a.get(0), EINVAL);
        }
        try {
          return ok(smiLine(number(a.get(0))).command(a.get(1), a.subList(2, a.size())).toArray(new String[0]));
        } catch (SmiLine.Failure f) {
          return error(f.getMessage(), f.errno);
        }
      default:
        return error("unknown command " + cmd, ENOSYS);
    }
  }

  /** Comma list with "(null)" for empty fields. */
  static String join(String[] fields) {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < fields.length; i++) {
      if (i > 0) {
        buf.append(',');
      }
      buf.append(fields[i].length() == 0 ? "(null)" : fields[i]);
    }
    return buf.toString();
  }

  List<String> stat() {
    String subbus = "1 1 1 1 1 1 1 1 1 1 1 1";
    List<String> lines = new ArrayList<String>();
    lines.add("Http port: 80");
    lines.add("CPU: 19/190 ");
    lines.add("Orion: " + stack);
    lines.add("Subbus support: " + subbus);
    lines.add("DLL: " + String.join(" ", dlls));
    lines.add("PID CNIP: " + programId(2));
    lines.add("PID FTT10: " + programId(1));
    String sd = selfDocs.get(Integer.valueOf(mainSide));
    lines.add("SD string: \"" + (sd == null ? "" : sd) + "\"");
    lines.add("Nodes: " + nodes.size());
    lines.add("NVs: " + nvs.size());
    int winks = 0;
    for (Node n : nodes.values()) {
      winks += n.winks;
    }
    lines.add("Winks: " + winks);
    lines.add("Resets: " + resets);
    return ok(lines.toArray(new String[0]));
  }

  String programId(int side) {
    String pid = programIds.get(Integer.valueOf(side));
    if (pid == null) {
      pid = programIds.get(Integer.valueOf(2));
    }
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < pid.length(); i += 2) {
      buf.append(i > 0 ? ":" : "").append(pid.substring(i, i + 2));
    }
    return buf.toString();
  }

  /** Stores all fields; refuses a controller address outside 127.0.0.0/8. */
  List<String> setIpConfig(List<String> a) {
    String[] fields = new String[14];
    for (int i = 0; i < fields.length; i++) {
      fields[i] = i < a.size() ? a.get(i) : "";
    }
    if (!fields[1].startsWith("127.")) {
      return error("address " + fields[1] + " not allowed for this controller", EINVAL);
    }
    ipConfig = fields;
    return ok();
  }

  // ------------------------------------------------------------ nodes

  static String key(int sid, int idx) {
    return sid + "," + idx;
  }

  Node node(List<String> a) {
    return nodes.get(key(number(a.get(0)), number(a.get(1))));
  }

  List<String> listNodes() {
    List<String> lines = new ArrayList<String>();
    for (Node n : nodes.values()) {
      lines.add(n.sid + "," + n.index + ",0x" + n.nid + ",0x" + n.pid);
    }
    return ok(lines.toArray(new String[0]));
  }

  List<String> addNode(List<String> a) {
    if (a.size() < 4) {
      return error("no service pin message", ENXIO);
    }
    Node n = new Node();
    n.sid = number(a.get(0));
    n.index = number(a.get(1));
    n.nid = hex(a.get(2));
    n.pid = hex(a.get(3));
    Node old = nodes.get(key(n.sid, n.index));
    nodes.put(key(n.sid, n.index), n);
    if (old != null && old.pid.equals(n.pid)) {
      n.memory = old.memory;
    } else {
      setUpMemory(n);
    }
    return ok(n.index + ",0x" + n.nid + ",0x" + n.pid);
  }

  List<String> nodeCommand(String cmd, List<String> a) {
    Node n = node(a);
    if (n == null) {
      return error("no node " + a.get(0) + "," + a.get(1), ENXIO);
    }
    switch (cmd) {
      case "lonwinknode":
        n.winks++;
        return ok();
      case "configdevice":
      case "binddatapoint":
        return ok();
      case "changedevicestate":
        changeState(n, number(a.get(2)), number(a.get(3)));
        return ok();
      default:
        byte[] status = new byte[15];
        status[10] = (byte) n.resetCause;
        status[11] = (byte) n.state;
        status[12] = 1;
        return ok(n.sid + "," + n.index + ",0x" + hex(status));
    }
  }

  /** Modes: 0 application offline, 1 online, 2 reset, 3 change to the given state. */
  static void changeState(Node n, int mode, int state) {
    if (mode == 3) {
      n.state = state;
    } else if (mode == 0 && n.state == 4) {
      n.state = 12;
    } else if (mode == 1 && (n.state == 12 || n.state == 6)) {
      n.state = 4;
    } else if (mode == 2) {
      n.resetCause = 0x14;
      if (n.state == 12) {
        n.state = 4;
      }
    }
  }

  /**
   * Presses the service pin of a device of the template (a file name of the templates folder, or
   * a program ID) on its subbus; a missing NID is made up.
   */
  public synchronized String pressServicePin(String template, String nid) {
    String[] t = templates.get(template);
    Node n = new Node();
    n.pid = (t != null) ? t[0] : hex(template);
    n.sid = (t != null && t[1].equals("extension-ft")) ? 1 : 0;
    n.nid = (nid != null) ? hex(nid) : String.format("0A%010X", nidCounter++);
    servicePins.add(n);
    return n.sid + ",0x" + n.nid + ",0x" + n.pid;
  }

  /** lonaddnode sid[,idx]: waits up to half a minute for a pressed service pin on that subbus. */
  List<String> waitForServicePin(List<String> a) {
    int sid = a.isEmpty() ? 0 : number(a.get(0));
    long end = System.currentTimeMillis() + 30000;
    while (System.currentTimeMillis() < end) {
      synchronized (this) {
        for (Iterator<Node> i = servicePins.iterator(); i.hasNext(); ) {
          Node n = i.next();
          if (n.sid != sid) {
            continue;
          }
          i.remove();
          n.index = (a.size() > 1) ? number(a.get(1)) : nextIndex(sid);
          List<String> reply = new ArrayList<String>();
          reply.add("Waiting for service pin\r\n");
          reply.addAll(addNode(Arrays.asList("" + sid, "" + n.index, n.nid, n.pid)));
          return reply;
        }
      }
      try {
        Thread.sleep(100);
      } catch (InterruptedException ex) {
        break;
      }
    }
    return error("no service pin message", ENXIO);
  }

  int nextIndex(int sid) {
    int next = 0;
    for (Node n : nodes.values()) {
      if (n.sid == sid) {
        next = Math.max(next, n.index + 1);
      }
    }
    return next;
  }

  /** The state that backup saves and restore brings back. */
  Object[] snapshot() {
    Map<String, Node> nodeCopy = new LinkedHashMap<String, Node>();
    for (Map.Entry<String, Node> e : nodes.entrySet()) {
      Node n = e.getValue();
      Node c = new Node();
      c.sid = n.sid;
      c.index = n.index;
      c.nid = n.nid;
      c.pid = n.pid;
      c.state = n.state;
      c.memory = n.memory.clone();
      nodeCopy.put(e.getKey(), c);
    }
    return new Object[] { nodeCopy, new ArrayList<Nv>(nvs), new LinkedHashMap<String, byte[]>(values),
        new ArrayList<int[]>(turnarounds), Integer.valueOf(mainSide), new LinkedHashMap<Integer, String>(programIds),
        new LinkedHashMap<Integer, String>(selfDocs) };
  }

  @SuppressWarnings("unchecked")
  void restore(Object[] b) {
    nodes = (Map<String, Node>) b[0];
    nvs = (List<Nv>) b[1];
    values = (Map<String, byte[]>) b[2];
    turnarounds = (List<int[]>) b[3];
    mainSide = ((Integer) b[4]).intValue();
    programIds = (Map<Integer, String>) b[5];
    selfDocs = (Map<Integer, String>) b[6];
    backup = snapshot();
  }

  // ------------------------------------------------------------ network variables

  static final Pattern SELF_DOC = Pattern.compile("IRC\\(([A-Z])(-?\\d+),(\\d+)\\)");

  List<String> createNv(List<String> a) {
    Nv nv = new Nv();
    nv.index = nvs.size();
    nv.output = a.get(0).equalsIgnoreCase("OUT");
    nv.size = number(a.get(1));
    nv.snvt = number(a.get(2));
    nv.name = a.get(3);
    nv.selfDoc = a.size() > 4 ? a.get(4) : "";
    Matcher m = SELF_DOC.matcher(nv.selfDoc);
    if (m.find()) {
      nv.sid = CODES.indexOf(m.group(1).charAt(0));
      nv.dev = Integer.parseInt(m.group(2));
      nv.nvIndex = Integer.parseInt(m.group(3));
    }
    nvs.add(nv);
    return ok("" + nv.index);
  }

  List<String> listNvs(List<String> a) {
    List<String> lines = new ArrayList<String>();
    for (Nv nv : nvs) {
      if ((a.size() > 0 && number(a.get(0)) != nv.sid) || (a.size() > 1 && number(a.get(1)) != nv.dev)) {
        continue;
      }
      lines.add(nv.index + "," + nv.sid + "," + nv.dev + "," + nv.nvIndex + "," + (nv.output ? "OUT" : "IN")
          + "," + nv.size + "," + nv.snvt + "," + nv.name + ",\"" + nv.selfDoc + "\"");
    }
    return ok(lines.toArray(new String[0]));
  }

  Nv nv(String index) {
    int i = number(index);
    return (i >= 0 && i < nvs.size()) ? nvs.get(i) : null;
  }

  /** The value of a device NV, zeros of the size when never written. */
  byte[] value(int sid, int dev, int nvIndex, int size) {
    byte[] v = values.get(sid + "," + dev + "," + nvIndex);
    return (v == null) ? new byte[size] : v;
  }

  byte[] value(Nv nv) {
    if (nv.sid < 0) {
      return values.getOrDefault("nv" + nv.index, new byte[nv.size]);
    }
    Node n = nodes.get(key(nv.sid, nv.dev));
    byte[] out = (n == null) ? null : deviceOutput(n, nv.nvIndex);
    return (out != null) ? out : value(nv.sid, nv.dev, nv.nvIndex, nv.size);
  }

  /** A value a device's rule makes for its output NV, or null for a plain stored value. */
  byte[] deviceOutput(Node n, int nvIndex) {
    Profile p = profiles.get(n.pid);
    for (Rule r : (p == null) ? new ArrayList<Rule>() : p.rules) {
      if (r.out != nvIndex) {
        continue;
      }
      if (r.kind.equals("dali")) {
        return daliLine(n.sid).read().clone();
      }
      if (r.kind.equals("lux")) {
        int at = VALUE_FILE + r.gainOffset;
        int mult = ((n.memory[at] & 0xFF) << 8) | (n.memory[at + 1] & 0xFF);
        int div = ((n.memory[at + 2] & 0xFF) << 8) | (n.memory[at + 3] & 0xFF);
        int lux = (div == 0) ? 0 : Math.min(0xFFFF, rawLux() * mult / div);
        return new byte[] { (byte) (lux >> 8), (byte) lux };
      }
    }
    return null;
  }

  /** A device input NV was written: the device acts on it. */
  void deviceInput(int sid, int dev, int nvIndex, byte[] data) {
    Node n = nodes.get(key(sid, dev));
    Profile p = (n == null) ? null : profiles.get(n.pid);
    for (Rule r : (p == null) ? new ArrayList<Rule>() : p.rules) {
      if (r.in != nvIndex) {
        continue;
      }
      if (r.kind.equals("copy")) {
        storeOutput(n, r.out, data);
      } else if (r.kind.equals("dali")) {
        daliLine(sid).write(data);
      } else if (r.kind.equals("lux") && data.length >= 2) {
        int wanted = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        byte[] gain = { (byte) (wanted >> 8), (byte) wanted, (byte) (rawLux() >> 8), (byte) rawLux() };
        System.arraycopy(gain, 0, n.memory, VALUE_FILE + r.gainOffset, 4);
      }
    }
  }

  /** Sets a device output and stamps the controller NVs that show it. */
  void storeOutput(Node n, int nvIndex, byte[] data) {
    for (Nv nv : nvs) {
      if (nv.sid == n.sid && nv.dev == n.index && nv.nvIndex == nvIndex) {
        write(nv, data, new ArrayList<Nv>());
        return;
      }
    }
    values.put(n.sid + "," + n.index + "," + nvIndex, data);
  }

  void store(Nv nv, byte[] data) {
    values.put(nv.sid < 0 ? "nv" + nv.index : nv.sid + "," + nv.dev + "," + nv.nvIndex, data);
  }

  List<String> updateDataPoint(List<String> a) {
    Nv nv = nv(a.get(0));
    if (nv == null) {
      return error("no NV " + a.get(0), ENXIO);
    }
    write(nv, bytes(a.get(2)), new ArrayList<Nv>());
    return ok();
  }

  /** Stores a new value, stamps it when it changed, and passes it on along the turnarounds. */
  void write(Nv nv, byte[] data, List<Nv> seen) {
    if (seen.contains(nv)) {
      return;
    }
    seen.add(nv);
    if (!Arrays.equals(value(nv), data)) {
      nv.timestamp = System.currentTimeMillis();
    }
    store(nv, data);
    if (nv.sid >= 0 && !nv.output) {
      deviceInput(nv.sid, nv.dev, nv.nvIndex, data);
    }
    for (int[] t : turnarounds) {
      Nv dst = (t[0] == nv.index) ? nv("" + t[1]) : null;
      if (dst != null) {
        write(dst, data, seen);
      }
    }
  }

  List<String> requestDataPoint(List<String> a) {
    Nv nv = nv(a.get(0));
    if (nv == null) {
      return error("no NV " + a.get(0), ENXIO);
    }
    byte[] v = value(nv);
    if (nv.sid >= 0 && !Arrays.equals(v, value(nv.sid, nv.dev, nv.nvIndex, nv.size))) {
      nv.timestamp = System.currentTimeMillis();
      store(nv, v);
    }
    return ok(nv.index + "," + v.length + ",0x" + hex(v) + "," + nv.timestamp);
  }

  List<String> fetchDataPoint(List<String> a) {
    Node n = node(a);
    if (n == null) {
      return error("no node " + a.get(0) + "," + a.get(1), ENXIO);
    }
    int nvIndex = number(a.get(2));
    byte[] v = deviceValue(n, nvIndex);
    return ok(n.sid + "," + n.index + "," + nvIndex + "," + v.length + ",0x" + hex(v));
  }

  /** A device NV: its stored value, else the size that a controller NV on it declares. */
  byte[] deviceValue(Node n, int nvIndex) {
    byte[] v = deviceOutput(n, nvIndex);
    if (v == null) {
      v = values.get(n.sid + "," + n.index + "," + nvIndex);
    }
    if (v != null) {
      return v;
    }
    for (Nv nv : nvs) {
      if (nv.sid == n.sid && nv.dev == n.index && nv.nvIndex == nvIndex) {
        return new byte[nv.size];
      }
    }
    return new byte[2];
  }

  // ------------------------------------------------------------ memory and explicit messages

  List<String> readMemory(List<String> a) {
    Node n = node(a);
    if (n == null) {
      return error("no node " + a.get(0) + "," + a.get(1), ENXIO);
    }
    int addr = number(a.get(2));
    int len = number(a.get(3));
    byte[] data = Arrays.copyOfRange(n.memory, addr, addr + len);
    return ok(n.sid + "," + n.index + "," + a.get(2) + "," + len + ",0x" + hex(data));
  }

  List<String> writeMemory(List<String> a) {
    Node n = node(a);
    if (n == null) {
      return error("no node " + a.get(0) + "," + a.get(1), ENXIO);
    }
    byte[] data = bytes(a.get(4));
    System.arraycopy(data, 0, n.memory, number(a.get(2)), Math.min(data.length, number(a.get(3))));
    return ok();
  }

  /**
   * Write memory (110), checksum (111), clear status (83), query status (0x51), set node mode
   * (0x6C), wink (0x70) and NV updates (selector codes).
   */
  List<String> sendMessage(List<String> a) {
    Node n = node(a);
    if (n == null) {
      return error("no node " + a.get(0) + "," + a.get(1), ENXIO);
    }
    int code = number(a.get(2));
    byte[] data = number(a.get(6)) == 0 ? new byte[0] : bytes(a.get(7));
    if (code == 110) {
      int offset = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
      int count = data[3] & 0xFF;
      System.arraycopy(data, 5, n.memory, offset, count);
      if (offset <= 0xF00D && offset + count >= 0xF00D + 8) {
        n.pid = hex(Arrays.copyOfRange(n.memory, 0xF00D, 0xF00D + 8));
      }
    } else if (code == 83) {
      n.resetCause = 0;
    } else if (code == 0x51) {
      byte[] status = new byte[15];
      status[10] = (byte) n.resetCause;
      status[11] = (byte) n.state;
      status[12] = 1;
      return ok("0x" + hex(status));
    } else if (code == 0x6C && data.length > 0) {
      changeState(n, data[0], data.length > 1 ? data[1] : n.state);
    } else if (code == 0x70) {
      n.winks++;
    } else if ((code & 0x80) != 0 && data.length > 0) {
      int sel = ((code & 0x3F) << 8) | (data[0] & 0xFF);
      int nvIndex = 0x3FFF - sel;
      byte[] value = Arrays.copyOfRange(data, 1, data.length);
      boolean mapped = false;
      for (Iterator<Nv> i = nvs.iterator(); i.hasNext(); ) {
        Nv nv = i.next();
        if (nv.sid == n.sid && nv.dev == n.index && nv.nvIndex == nvIndex) {
          write(nv, value, new ArrayList<Nv>());
          mapped = true;
        }
      }
      if (!mapped) {
        values.put(n.sid + "," + n.index + "," + nvIndex, value);
        deviceInput(n.sid, n.index, nvIndex, value);
      }
    }
    return ok();
  }
}
