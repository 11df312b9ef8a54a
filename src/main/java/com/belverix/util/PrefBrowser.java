package com.belverix.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

/** Prefereces functionality explorer / browsingtool. */
public class PrefBrowser {

  /** The currently locked node. */
  Preferences currentNode;

  /** The browser's output stream. */
  PrintStream out;

  /** The shell's input lexer. */
  BufferedReader reader;

  /** The path separator. */
  char separator = '/';

  /** The root name that is commonly used for the user root. */
  String userRootName = "USER";

  /** The root name that is commonly used for the shared system root. */
  String systemRootName = "SYSTEM"; 
 
  /**
   * A null currentNode is the virtual root above the USER and SYSTEM roots, and the browser starts
   * there.
   */
  public PrefBrowser() {
    currentNode = null;
    out         = System.out;
    reader      = new BufferedReader(new InputStreamReader(System.in));
  }

  /** Returns the current node path. */
  public String getPwd() {
    // Example: user node /a/b gives "/USER/a/b", the user root itself "/USER/", and the virtual
    // root just "/".
    StringBuffer buf = new StringBuffer(255);
    buf.append(separator);
    if (currentNode != null) {
      if (currentNode.isUserNode()) {
        buf.append(userRootName);
      } else {
        buf.append(systemRootName);
      }
      buf.append(currentNode.absolutePath());
    }
    return buf.toString();
  }

  /** Shell command. */
  public void pwd() {
    out.println(getPwd());
  }

  /** Change the node cursor, that is the current
    * active subtree with which all preference
    * operations are made. Can be given an absolute path
    * starting with the separator, or a relative path.
    * An empty string path is here a no-op.
    * @throws IOException on error */
  public void cd(String path) throws IOException {
    // A leading separator restarts from the virtual root, so "/USER/x" is absolute while "x" is
    // relative.
    if (path.startsWith(""+separator)) {
      currentNode = null;
    }
    // The tokenizer skips empty elements, so "a//b" acts as "a/b" and "" changes nothing.
    StringTokenizer lex = new StringTokenizer(path, separator+"");
    while (lex.hasMoreTokens()) {
      cdImpl(lex.nextToken());
    }
  }

  /** Change node cursor functionality implementation.
    * @throws IOException on error */
  protected void cdImpl(String pathElement) throws IOException {
    // At the virtual root only the two root names are accepted, ignoring case.
    if (currentNode == null) {
      if (userRootName.equalsIgnoreCase(pathElement)) {
        currentNode = Preferences.userRoot();
      } else if (systemRootName.equalsIgnoreCase(pathElement)) {
        currentNode = Preferences.systemRoot();
      } else {
        throw new IOException("Wrong root: "+pathElement);
      }
    } else {
      // relative path:
      if (pathElement.equals("..")) {
        // parent() of a root node returns null, so ".." from USER or SYSTEM goes back to the
        // virtual root.
        currentNode = currentNode.parent();
      } else {
        try {
          if (currentNode.nodeExists(pathElement)) {
            // exact match
            currentNode = currentNode.node(pathElement);
          } else {
            // fall back to a case-insensitive match, then to a prefix match
            String   similar = null;
            // An exact case-insensitive match beats any prefix match, and among several matches
            // the first in childrenNames order wins.
            String[] nodes   = currentNode.childrenNames();
            for (int i = 0; i < nodes.length && similar == null; i++) {
              if (nodes[i].equalsIgnoreCase(pathElement)) {
                similar = nodes[i];
              }
            }
            for (int i = 0; i < nodes.length && similar == null; i++) {
              if (nodes[i].startsWith(pathElement)) {
                similar = nodes[i];
              }
            }
            if (similar == null) {
              throw new IOException("Node not found: "+pathElement);
            } else {
              currentNode = currentNode.node(similar);
            }
          }
        } catch (BackingStoreException ex) {
          throw new IOException(ex.getMessage());
        }
      }
    }
  }

  /** Returns the list of the nodes and keys (key = data)
    * in the current node.
    * @throws IOException on error */
  public String[] getList() throws IOException {
    if (currentNode == null) {
      // The virtual root lists only the two root names.
      return new String[] { userRootName, systemRootName };
    } else {
      try {
        String[] nodes  = currentNode.childrenNames();
        String[] keys   = currentNode.keys();
        // Child node names come first, then keys as "key = value".
        String[] result = new String[nodes.length + keys.length];
        int      r      = 0;
        for (int i = 0; i < nodes.length; r++, i++) {
          result[r] = nodes[i];
        }
        for (int i = 0; i < keys.length; r++, i++) {
          result[r] = keys[i] + " = " + currentNode.get(keys[i], null);
        }
        return result;      
      } catch (BackingStoreException ex) {
        throw new IOException(ex.getMessage());
      }
    }
  }

  /** Browses current node contents.
    * Lists all the nodes and their their names.
    * If there are keys, it will list also them,
    * specifying their data as well.
    * @throws IOException on error */
  public void ls() throws IOException {
    String[] list = getList();
    for (int i = 0; i < list.length; i++) {
      out.println(list[i]);
    }
  }

  /** Sets the key into the current node.
    * Throws IOException if this node is a root.
    * @throws IOException on error */
  public void set(String key, String value) throws IOException {
    if (currentNode == null) {
      throw new IOException("Cannot write to root.");
    } else {
      currentNode.put(key, value);
    }
  }

  public void mknode(String name) throws IOException {
    if (currentNode == null) {
      throw new IOException("Cannot write to root.");
    } else {
      // node() creates the child when absent; like put, the change is not guaranteed persistent
      // until flushed or synced.
      currentNode.node(name);
    }
  }

  public void rm(String name) throws IOException {
    if (currentNode == null) {
      throw new IOException("Cannot remove from root.");
    } else {
      try {
        // A child node is checked first, so a name used both as child and as key removes the node
        // and keeps the key.
        if (currentNode.nodeExists(name)) {
          Preferences node = currentNode.node(name);
          node.removeNode();
        } else if (currentNode.get(name, null) != null) {
          currentNode.remove(name);
        } else {
          throw new IOException("nothing to remove: "+name);
        }
      } catch (BackingStoreException ex) {
        throw new IOException(ex.getMessage());
      }
    }
  }

  /** Clears the keys of the current node.
    * @throws IOException on error */
  public void clear() throws IOException {
    if (currentNode == null) {
      throw new IOException("Cannot remove from root.");
    } else {
      try {
        // Removes only the keys of this node; child nodes stay.
        currentNode.clear();
      } catch (BackingStoreException ex) {
        throw new IOException(ex.getMessage());
      }
    }
  }

  public void exportSubtree(String filePath) throws IOException {
    if (currentNode == null) {
      throw new IOException("Cannot export root");
    } else {
      FileOutputStream fos = null;
      try {
        fos = new FileOutputStream(filePath);
        // Writes this node and all its descendants.
        currentNode.exportSubtree(fos);
      } catch (BackingStoreException ex) {
        throw new IOException(ex.getMessage());
      } finally {
        if (fos != null) {
          try {
            fos.close();
          } catch (Exception ex) {
          }
        }
      }
    }
  }

  public void importSubtree(String filePath) throws IOException {
    if (currentNode == null) {
      throw new IOException("Cannot import to root");
    } else {
      FileInputStream fis = null;
      try {
        fis = new FileInputStream(filePath);
        // importPreferences places the data at the paths stored in the file; the current node only
        // has to be non-null.
        Preferences.importPreferences(fis);
      } catch (InvalidPreferencesFormatException ex) {
        throw new IOException("Invalid format: "+ex.getMessage());
      } finally {
        if (fis != null) {
          try {
            fis.close();
          } catch (Exception ex) {
          }
        }
      }
    }
  }

  public void sync() throws IOException {
    // At the virtual root sync does nothing.
    if (currentNode != null) {
      try {
        currentNode.sync();
      } catch (BackingStoreException ex) {
        throw new IOException(ex.getMessage());
      }
    }
  }

  public void test(String[] args) {
    out.println("test obtained arguments:");
    for (int i = 0; i < args.length; i++) {
      out.println(i+": \""+args[i]+"\"");
    }
  }

  public void version() {
    out.println("java.util.pref.Preferences Browser");
    // Shows the implementation class of the active Preferences factory.
    out.println("Factory: "+Preferences.systemRoot().getClass().getName());
  }

  /** Performs shell-like command line interface. */
  public void shell() {
    String line = null;
    while (true) {
      out.println();
      if (currentNode != null) {
        out.println(currentNode);
      }
      out.print("> ");
      try {
        line = reader.readLine();
        if (line != null) {
          line = line.trim();
          if (line.length() == 0) {
            continue;
          } else if ("exit".equals(line) || "bye".equals(line)) {
            out.println("Bye.");
            break;
          } else {
            StringTokenizer lex = new StringTokenizer(line);
            // The line is non-empty after trim, so at least one token exists.
            String          cmd = lex.nextToken();
            Vector list = new Vector();
            while (lex.hasMoreTokens()) {
              list.add(extractArgument(lex));
            }
            String[] args = new String[list.size()];
            for (int i = 0; i < args.length; i++) {
              args[i] = (String)list.get(i);
            }
            try {
              // Any exception from one command is printed and the shell keeps running; only a
              // failed read or end of input ends it.
              processCommand(cmd, args);
            } catch (Exception ex) {
              out.println(ex);
            }
          }
        } else {
          // End of input behaves like "exit" without the farewell.
          break;
        }
      } catch (IOException fatal) {
        out.println("FATAL: "+fatal);
        break;
      }
    }
  }

  /** Returns the next argument token and concatenates eventually
    * more tokens ending with a backslash into a single string. */
  protected String extractArgument(StringTokenizer lex) {
    if (lex.hasMoreTokens()) {
      String token = lex.nextToken();
      if (token.endsWith("\\")) {
        // A trailing backslash joins the token with the next one by a single space: "my\ key"
        // gives "my key". Runs of spaces collapse to one, and a backslash on the last token leaves
        // a trailing space.
        return token.substring(0, token.length()-1) + " " + extractArgument(lex);
      } else {
        return token;
      }
    } else {
      return "";
    }
  }

  /** Processes command.
    * @throws IOException on error */
  protected void processCommand(String cmd, String[] args) throws IOException {
    if (cmd.equals("cd") || cmd.equals("cn")) {   
      if (args.length > 0) {
        cd(args[0]);
      } else {
        // enter ROOT
        cd(separator+"");
      }
    } else if (cmd.equals("pwd")) {
      pwd();
    } else if (cmd.equals("ls")) {
      ls();
    } else if (cmd.equals("test")) {
      // test of shell: echo back the arguments
      test(args);
    } else if (cmd.equals("set")) {
      if (args.length > 1) {
        String key = args[0];
        String val = args[1];
        // With only two arguments, "set x =" stores "=" itself as the value.
        if ("=".equals(val) && args.length > 2) {
          // also allow this syntax: set x = 1 
          val = args[2];
        }
        set(key, val);
      } else {
        // insufficient count of arguments
        throw new IOException("two arguments required");
      }
    } else if (cmd.equals("mknode") || cmd.equals("mkdir")) {
      if (args.length > 0) {
        mknode(args[0]);
      } else {
        throw new IOException("missing node name");
      }
    } else if (cmd.equals("clear")) {
      clear();
    } else if (cmd.equals("rm") || cmd.equals("del")) {
      if (args.length > 0) {
        rm(args[0]);
      } else {
        throw new IOException("missing name");
      }
    } else if (cmd.equals("export")) {
      if (args.length > 0) {
        exportSubtree(args[0]);
      } else {
        throw new IOException("missing file name");
      }
    } else if (cmd.equals("import")) {
      if (args.length > 0) {
        importSubtree(args[0]);
      } else {
        throw new IOException("missing file name");
      }
    } else if (cmd.equals("sync")) {
      sync();
    } else if (cmd.equals("version")) {
      version();
    } else {
      // unknown command
      throw new IOException("Unknown shell command: "+cmd);
    }    
  }

  public static void main(String[] args) {
    PrefBrowser browser = new PrefBrowser();
    browser.shell();
  }

}
