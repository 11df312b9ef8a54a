/*
 * Fetches a node list and a network-variable (NV) list as newline-separated text from a command
 * connector, parses each line into ListNode or ListNv records, and matches those records against
 * devices and data points held in the database. checkDevice, checkDeviceReplaced, findNvs and
 * checkNv search only the cached deviceList and fullNvList, so the matching loader must run first.
 * The no-argument loaders get a connector from the database and close it when done. The overloads
 * that take a connector leave closing it to the caller, which lets main reuse one connection for
 * both lists. ListNode exposes a parsed line as a DeviceInterface whose name, description, handle,
 * template and object getters defer to the database device found by subbus category and index.
 */
package com.belverix.irc;

import com.belverix.util.NumberUtils;
import com.belverix.util.StringUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * IrcListNodes.
 */
public class IrcListNodes
{
  /**
   * May be null: the no-argument loaders then throw IOException, listNv returns an empty Vector
   * and findDevice returns null.
   */
  DatabaseInterface database;
  /**
   * Holds the ListNode entries from the last successful loadDeviceList; each load replaces the
   * contents rather than appending.
   */
  Vector deviceList = new Vector();
  /**
   * Holds the ListNv entries for every device, as returned by lonListNv() with no arguments.
   */
  Vector fullNvList = new Vector();

  public IrcListNodes(DatabaseInterface database)
  {
    setDatabase(database);
  }

  /**
   * Without a database only the loaders that take a connector can work; main uses this form.
   */
  public IrcListNodes()
  {
    setDatabase(null);
  }

  public void setDatabase(DatabaseInterface database)
  {
    this.database = database;
  }

  public void loadData() throws IOException
  {
    loadDeviceList();
    loadFullNvList();
  }

  public void loadDeviceList() throws IOException
  {
    CommandConnectorInterface connector = null;
    // With no database the connector stays null, so the overload throws IOException, and the
    // finally block closes only a connector that was actually obtained.
    if(database != null) { connector = database.getCommandConnector(); }
    try { loadDeviceList(connector); } finally { if(connector != null) { connector.close(); } }
  }

  public void loadDeviceList(CommandConnectorInterface connector) throws IOException
  {
    if(connector != null)
    {
      // The list is cleared only once a connector exists, so a null connector leaves the previous
      // entries in place; if lonListNodes throws, the list is left empty.
      deviceList.clear();

      String result = connector.lonListNodes();

      // StringTokenizer skips empty tokens, so blank lines produce no ListNode; each other line
      // produces exactly one.
      StringTokenizer lex = new StringTokenizer(result,"\n");
      while(lex.hasMoreTokens())
      {
        ListNode dev = new ListNode(lex.nextToken());
        deviceList.add(dev);
      }
      return;
    }
    throw new IOException("Cannot create connection (null connector)");
  }

  public List getDeviceList()
  {
    return deviceList;
  }

  public void loadFullNvList() throws IOException
  {
    CommandConnectorInterface connector = null;
    if(database != null) { connector = database.getCommandConnector(); }
    try { loadFullNvList(connector); } finally { if(connector != null) { connector.close(); } }
  }

  public void loadFullNvList(CommandConnectorInterface connector) throws IOException
  {
    if(connector != null)
    {
      // Cleared before the call to lonListNv, so a failure in that call leaves the cached list
      // empty.
      fullNvList.clear();

      StringTokenizer lex = new StringTokenizer(connector.lonListNv(),"\n");
      while(lex.hasMoreTokens())
      {
        ListNv nv = new ListNv(lex.nextToken());
        fullNvList.add(nv);
      }

      return;
    }
    throw new IOException("Cannot create connection (null connector)");
  }

  public List getFullNvList()
  {
    return fullNvList;
  }

  /**
   * Queries the connector for one device instead of using the cache; unlike the loaders, a missing
   * database or connector gives an empty Vector rather than an IOException.
   */
  public Vector listNv(SubbusID sid, int devIndex) throws IOException
  {
    Vector result = new Vector();
    CommandConnectorInterface connector = null;

    if(database != null) { connector = database.getCommandConnector(); }

    if(connector != null)
    {
      try
      {
        StringTokenizer lex = new StringTokenizer(connector.lonListNv(sid,devIndex),"\n");

        while(lex.hasMoreTokens())
        {
          ListNv nv = new ListNv(lex.nextToken());
          result.add(nv);
	}
      }
      finally { connector.close(); }
    }

    return result;
  }

  /**
   * sid is compared with ==, so an entry matches only if it holds the same SubbusID object, not
   * merely an equal one.
   */
  public Vector findNvs(SubbusID sid, int devIndex)
  {
    Vector result = new Vector();
    Iterator i;
    ListNv nv;

    for(i = fullNvList.iterator(); i.hasNext();)
    {
      nv = (ListNv)i.next();
      if(nv.sid == sid && nv.devIndex == devIndex)
      {
	result.add(nv);
      }
    }

    return result;
  }

  /**
   * main passes ListNode objects here, which works because ListNode implements DeviceInterface.
   */
  public Vector findNvs(DeviceInterface dev)
  {
    return findNvs(dev.getSubbusId(),dev.getIndex());
  }

  /**
   * Returns the first database device in the node's subbus category whose index equals node.index,
   * or null when there is no database, no sid or no match.
   */
  public DeviceInterface findDevice(ListNode node)
  {
    DeviceInterface dev;
    List devList;
    Iterator i;

    if(database != null && node.sid != null)
    {
      devList = database.getDeviceList(node.sid.getCategory());
      for(i = devList.iterator(); i.hasNext();)
      {
	dev = (DeviceInterface)i.next();
        if(dev.getIndex() == node.index)
        {
          return dev;
        }
      }
    }

    return null;
  }

  /**
   * Matches on Neuron ID and program ID; the device's program ID is passed through omitChars with
   * ": " so it can be compared with ListNode.pid, which was trimmed, uppercased and stripped of a
   * leading 0X.
   */
  public ListNode checkDevice(DeviceInterface dev)
  {
    String nid = dev.getNeuronID();
    String pid = StringUtils.omitChars(dev.getProgramID(),": ");
    Object user;
    ListNode ln;

    for(Enumeration e = deviceList.elements();e.hasMoreElements();)
    {
      user = e.nextElement();

      // The instanceof test skips any entry that is not a ListNode, since the package-visible
      // Vector could hold other objects.
      if(user instanceof ListNode)
      {
	ln = (ListNode)user;

        if( nid.equals(ln.nid) && pid.equals(ln.pid) )
	{
	  return ln;
        }
      }
    }

    return null;
  }

  /**
   * Matches by subbus (by reference), index and program ID, and ignores the Neuron ID entirely.
   */
  public ListNode checkDeviceReplaced(DeviceInterface dev)
  {
    SubbusID sid = dev.getSubbusId();
    int idx = dev.getIndex();
    String pid = StringUtils.omitChars(dev.getProgramID(),": ");
    Object user;
    ListNode ln;

    for(Enumeration e = deviceList.elements();e.hasMoreElements();)
    {
      user = e.nextElement();

      if(user instanceof ListNode)
      {
	ln = (ListNode)user;

        if( sid == ln.sid && idx == ln.index && pid.equals(ln.pid) )
	{
	  return ln;
        }
      }
    }

    return null;
  }

  /**
   * Resolves the database device first; if none is found, the overload below returns null.
   */
  public DataPointInterface findNv(ListNode node, ListNv nv)
  {
    return findNv(findDevice(node),nv);
  }

  /**
   * Scans each object of the device and returns the first data point whose NV index equals
   * nv.nvIndex; directions for which isNV() is false never match.
   */
  public DataPointInterface findNv(DeviceInterface dev, ListNv nv)
  {
    if(dev == null)
    {
      return null;
    }

    for(Iterator o = dev.getObjectList().iterator(); o.hasNext();)
    {
      ObjectInterface obj = (ObjectInterface)o.next();

      if(nv.direction.isNV())
      {
	List varList = null;

	// Only NVI selects the input list; every other NV direction searches the output list.
	if(nv.direction == DataPointDirection.NVI)
	{
	  varList = obj.getInputVariableList();
	}
	else
	{
	  varList = obj.getOutputVariableList();
	}

        if(varList != null)
	{
	  for(Iterator p = varList.iterator(); p.hasNext();)
	  {
	    DataPointInterface dp = (DataPointInterface)p.next();

            if(nv.nvIndex == dp.getNvIndex())
	    {
	      return dp;
	    }
	  }
        }
      }
    }

    return null;
  }

  /**
   * Matches on NV index alone, so the caller must pass a list already narrowed to one device, such
   * as one from listNv or findNvs.
   */
  public ListNv checkNvInList(Vector list, DataPointInterface dp)
  {
    Object item;
    ListNv nv;

    for(Iterator p = list.iterator(); p.hasNext();)
    {
      item = p.next();

      if(item instanceof ListNv)
      {
        nv = (ListNv)item;

        if( nv.nvIndex == dp.getNvIndex() )
	{
	  return nv;
        }
      }
    }

    return null;
  }

  public ListNv checkNv(DataPointInterface dp)
  {
    Object item;
    ListNv nv;
    SubbusID sid = null;
    int devIndex = -1;

    // The device is found through the data point's parent object and then that object's parent; if
    // either is missing, sid stays null and devIndex stays -1, so only entries parsed with those
    // values can match.
    if(dp.getParent() != null && dp.getParent().getParent() != null)
    {
      DeviceInterface dev = dp.getParent().getParent();

      sid = dev.getSubbusId();
      devIndex = dev.getIndex();
    }

    for(Iterator p = fullNvList.iterator(); p.hasNext();)
    {
      item = p.next();

      // Cast without an instanceof test, unlike checkNvInList; loadFullNvList adds only ListNv
      // objects.
      nv = (ListNv)item;

      if( nv.nvIndex == dp.getNvIndex() && nv.devIndex == devIndex && nv.sid == sid )
      {
        return nv;
      }
    }

    return null;
  }

  // inner classes
  public class ListNode implements DeviceInterface
  {
    /**
     * Parsed from a line of the form subbus,index,neuronId,programId.
     */
    SubbusID sid;
    int index;
    String nid;
    String pid;

    /**
     * If a field is missing, NoSuchElementException ends parsing, and the later fields and the
     * normalization keep their defaults; for example, a line with no program ID leaves nid
     * un-normalized and pid null. Unparsable numbers become 0.
     */
    public ListNode(String line)
    {
      StringTokenizer lex = new StringTokenizer(line,",");

      try
      {
	sid = SubbusID.getID(NumberUtils.parseInt(lex.nextToken(),0));
        index = NumberUtils.parseInt(lex.nextToken(),0);
        nid = lex.nextToken();
        pid = lex.nextToken();

        // Example: " 0x00a1b2 " is trimmed and uppercased to "0X00A1B2", and the prefix is then
        // removed to leave "00A1B2".
        nid = nid.trim().toUpperCase();
        if(nid.startsWith("0X")) { nid = nid.substring(2); }
        pid = pid.trim().toUpperCase();
        if(pid.startsWith("0X")) { pid = pid.substring(2); }
      }
      catch(NoSuchElementException e)
      {
      }
    }

    public String toString()
    {
      return "Device ["+sid+"/"+index+"] NID:"+nid+" PID:"+pid;
    }

    public String getCategory()
    {
      return sid.getCategory();
    }

    /**
     * A listed node carries no CP file, so both CP file getters return null.
     */
    public CpFileInterface getCpFile()
    {
      return null;
    }

    public CpFileInterface getTemplateCpFile()
    {
      return null;
    }

    /**
     * Returns the enclosing IrcListNodes' database; a ListNode is a non-static inner class and
     * always belongs to its lister.
     */
    public DatabaseInterface getDatabase()
    {
      return database;
    }

    /**
     * Falls back to toString, so a description is always available even when no database device
     * matches.
     */
    public String getDescription()
    {
      DeviceInterface dbDevice = findDevice(this);

      if(dbDevice != null)
      {
        return dbDevice.getDescription();
      }

      return toString();
    }

    public String getHandle()
    {
      DeviceInterface dbDevice = findDevice(this);

      if(dbDevice != null)
      {
        return dbDevice.getHandle();
      }

      return null;
    }

    public int getIndex()
    {
      return index;
    }

    public String getLocation()
    {
      return "";
    }

    public String getName()
    {
      DeviceInterface dbDevice = findDevice(this);

      if(dbDevice != null)
      {
        return dbDevice.getName();
      }

      return toString();
    }

    public String getNeuronID()
    {
      return nid;
    }

    public String getProgramID()
    {
      return pid;
    }

    public SubbusID getSubbusId()
    {
      return sid;
    }

    public String getTemplateRef()
    {
      DeviceInterface dbDevice = findDevice(this);

      if(dbDevice != null)
      {
        return dbDevice.getTemplateRef();
      }

      return null;
    }

    /**
     * Returns an empty Vector rather than null, so findNv and other callers can iterate without a
     * null check.
     */
    public List getObjectList()
    {
      DeviceInterface dbDevice = findDevice(this);

      if(dbDevice != null)
      {
        return dbDevice.getObjectList();
      }

      return new Vector();
    }

    /**
     * Setting the category, description or location has no effect; only the index and Neuron ID
     * can be changed.
     */
    public void setCategory(String cat)
    {
    }

    public void setDescription(String desc)
    {
    }

    public void setIndex(int index)
    {
      this.index = index;
    }

    public void setLocation(String loc)
    {
    }

    public void setNeuronID(String nid)
    {
      this.nid = nid;
    }
  } // class ListNode

  /**
   * One line of the NV listing: IRC index, subbus, device index, NV index, direction alias, size,
   * SNVT type, programmatic name and self-documentation text.
   */
  public class ListNv
  {
    public int ircIndex;
    public SubbusID sid;
    public int devIndex;
    public int nvIndex;
    public DataPointDirection direction;
    public int size;
    public int snvtType;
    public String pName;
    public String selfDoc;

    public ListNv(String line)
    {
      StringTokenizer lex = new StringTokenizer(line,",");

      // Unparsable numbers default to -1, and an unparsable subbus defaults to 0; a short line
      // stops parsing, leaving the remaining fields at 0 or null.
      try
      {
	ircIndex = NumberUtils.parseInt(lex.nextToken(),-1);
        sid = SubbusID.getID(NumberUtils.parseInt(lex.nextToken(),0));
	devIndex = NumberUtils.parseInt(lex.nextToken(),-1);
	nvIndex = NumberUtils.parseInt(lex.nextToken(),-1);
	direction = DataPointDirection.findAlias(lex.nextToken());
	size = NumberUtils.parseInt(lex.nextToken(),-1);
	snvtType = NumberUtils.parseInt(lex.nextToken(),-1);
	pName = lex.nextToken();
	selfDoc = StringUtils.unquote(lex.nextToken());
      }
      catch(NoSuchElementException e)
      {
      }
    }

    public String toString()
    {
      return pName+" "+direction+" #"+nvIndex;
    }
  } // class ListNv

  /**
   * Command-line lister: the host defaults to "irc" and the port to 7, and a non-numeric second
   * argument leaves the port at 7. It uses one connector for both loads and closes it explicitly,
   * printing each IOException and carrying on.
   */
  public static void main(String[] args)
  {
    IrcListNodes lister;
    TcpipCommandConnector connector;
    String host = "irc";
    int port = 7;
    ListNode node;
    Iterator i;
    Iterator n;

    if(args.length > 0) { host = args[0]; }
    if(args.length > 1) { port = NumberUtils.parseInt(args[1],port); }

    System.out.println("IrcListNodes");
    System.out.println("Connecting to "+host+":"+port);

    lister = new IrcListNodes();
    connector = new TcpipCommandConnector(host, port);

    try
    {
      System.out.println("Loading device list");
      lister.loadDeviceList(connector);
    }
    catch(IOException ioe)
    {
      System.err.println("IOE: "+ioe.getMessage());
    }
    try
    {
      System.out.println("Loading NV list");
      lister.loadFullNvList(connector);
    }
    catch(IOException ioe)
    {
      System.err.println("IOE: "+ioe.getMessage());
    }
    try
    {
      System.out.println("Closing connection");
      connector.close();
    }
    catch(IOException ioe)
    {
      System.err.println("IOE: "+ioe.getMessage());
    }

    System.out.println();

    // If no devices were loaded, it prints the whole NV list ungrouped instead of grouping NVs
    // under their device.
    if(lister.deviceList.size() > 0)
    {
      for(i = lister.deviceList.iterator(); i.hasNext();)
      {
	node = (ListNode)i.next();

        System.out.println(node);

        for(n = lister.findNvs(node).iterator(); n.hasNext();)
	{
	  System.out.println("  "+n.next());
        }
      }
    }
    else
    {
      for(n = lister.fullNvList.iterator(); n.hasNext();)
      {
	System.out.println(n.next());
      }
    }

    System.out.println("Bye.");
  }
} // class IrcListNodes
