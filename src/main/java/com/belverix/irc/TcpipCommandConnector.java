/*
 * Turns typed requests for an IRC4 unit into text commands and parses the text replies, sending
 * everything through a SimpleConnectorInterface that does the actual I/O. Most setters go through
 * commandEnvelope, which only checks that the reply ends in OK. List-style queries go through
 * listCommand, which returns the reply without that trailing OK, and the parsers wrap its text in
 * objects such as Statistics or IpConfig. Queries that return values split the OK reply on
 * SUPER_SEPARATOR and read fixed field positions, comparing an echoed index with the requested
 * one. The lonAddNode variants only send, so their reply stays unread for a later waitResponse.
 * requestDataPoint stores the reply's timestamp in a field for getLastRequestTimestamp.
 */
package com.belverix.irc;

import com.belverix.lon.ExplicitMessage;
import com.belverix.lon.ProgramID;
import com.belverix.util.NumberUtils;
import com.belverix.util.StringUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

/**
  Combination of IRC4OPC commands sent through a simple connector.
 *
 */

public class TcpipCommandConnector
  implements CommandConnectorInterface
  {
   public static final String OK_RESPONSE = "OK";
   public static final String ERROR_RESPONSE = "ERROR";
   /**
    * Passed to StringUtils.split for reply fields; sendMessage hands it to StringTokenizer, which
    * treats comma, CR, LF and the NUL character each as a delimiter.
    */
   public static final String SUPER_SEPARATOR =",\r\n"+((char)0);
   public static final byte[] DEFAULT_KEY = {-1,-1,-1,-1,-1,-1};
   /**
    * Parses replies that start like "15:48:15 28.02.2006" (hour, minute, second, day, month,
    * year). It is a single static instance that every connector shares.
    */
   public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy");

   protected SimpleConnectorInterface simpleConnector;

   public TcpipCommandConnector(SimpleConnectorInterface simpleConnector)
     {
      this.simpleConnector = simpleConnector;
     }
	
   public TcpipCommandConnector(String host, int port)
     {
      // The TcpipConnector is created without opening a socket, because it connects when first
      // used.
      this(new TcpipConnector(host,port));
     }

   // simply forward the calls to the connector
  	public String command(String command)
      throws IOException
      {
	 return simpleConnector.command(command);
      }

   public void	sendCommand(String command)
     throws IOException
     {
	simpleConnector.sendCommand(command);
     }
  
	public String waitResponse()
      throws IOException
      {
	 return simpleConnector.waitResponse();
      }

	public void	connect()
     throws IOException
     {
      simpleConnector.connect();
     }

	public void	close()
     throws IOException
     {
      simpleConnector.close();
     }

   public void setTimeout(int milliseconds)
     {
      // Only a TcpipConnector has a timeout; for any other connector this call does nothing.
      if (simpleConnector instanceof TcpipConnector)
        ((TcpipConnector)simpleConnector).setTimeout(milliseconds);
     }

   public String toString()
     {
      if (simpleConnector!=null) return simpleConnector.toString();
      return super.toString();
     }
 
	public boolean isOk(String response)
      {
       // Case-insensitive and ignores surrounding whitespace, so "x,y,ok " counts as OK. A reply
       // ending in ERROR fails this test.
       return response.trim().toUpperCase().endsWith(OK_RESPONSE);
      }

	public boolean isError(String response)
      {
       return response.trim().toUpperCase().endsWith(ERROR_RESPONSE);
      }

  /** Check if connection is alive.
    */
  public void testConnection()
    throws IOException
    {
     String msg = "Connection test";
     String resp = command("echo "+msg);
     // The unit is expected to echo the text back at the start of its reply; any other reply
     // raises IOException.
     if (resp.startsWith(msg)==false)
       throw new IOException("Connection test failed.");
    }
  
  /** Statistical info with countered used
    */
  public Statistics stat()
    throws IOException
    {
     return new Statistics(listCommand("stat"));
    }

  /** Wink a LON node
    */
  public void lonWink(SubbusID sid, int deviceIndex)
    throws IOException
    {
     commandEnvelope("lonwinknode "+sid.getIndex()+","+deviceIndex);
    }

  public void lonResetNode()
    throws IOException
    {
     commandEnvelope("lonresetnode");
    }
  
  public void backup()
    throws IOException
    {
     commandEnvelope("backup");
    }

  public void restore()
    throws IOException
    {
     commandEnvelope("restore");
    }

  public void restore(String part)
    throws IOException
    {
     commandEnvelope("restore "+part);
    }

  public void lonAddNode(SubbusID sid, int deviceIndex, String nid, String pid)
    throws IOException
    {
     // Both IDs get a "0x" prefix if they lack it. The pid also passes through omitChars with ":"
     // before its prefix check.
     if (nid.startsWith("0x")==false) nid = "0x" + nid;
     pid = com.belverix.util.StringUtils.omitChars(pid,":");
     if (pid.startsWith("0x")==false) pid = "0x" + pid;
     String cmd = "lonaddnode "+sid.getIndex()+","+deviceIndex+","+nid+","+pid;
     // sendCommand does not wait for the reply, so the next waitResponse or command on this
     // connector receives it. That reply can then be given to parseLonAddNodeResponse.
     sendCommand(cmd);
    }

  public void lonAddNode(SubbusID sid, int deviceIndex)
  throws IOException
  {
  String cmd = "lonaddnode "+sid.getIndex()+","+deviceIndex;
  sendCommand(cmd);
  }

  public void lonAddNode(SubbusID sid)
    throws IOException
    {
     String cmd = "lonaddnode "+sid.getIndex();
     sendCommand(cmd);
    }

  public void lonAddNode()
    throws IOException
    {
     String cmd = "lonaddnode";
     sendCommand(cmd);
    }

  public void lonDeleteAllNodes()
    throws IOException
    {
     commandEnvelope("londeleteallnodes");
    }

  public String[] parseLonAddNodeResponse(String resp)
    {
     String [] result = null;
     String [] split = com.belverix.util.StringUtils.split(resp, SUPER_SEPARATOR);
     // Returns null when the reply splits into fewer than three fields. Otherwise field 0 is kept
     // as is, and fields 1 and 2 lose any hex prefix, with field 2 also passed through
     // NumberUtils.doubleDotter.
     if (split.length>=3)
       {
        result = new String[3];
        result[0] = split[0];
        result[1] = removeHexPrefix(split[1]);
        result[2] = NumberUtils.doubleDotter(removeHexPrefix(split[2]));
       }
     return result;
    }
  
  /** Set domain parameters
    */
  public void ircDomain(SubbusID sid, int domainIdx, int domainId, int subnetId, int nodeId, int domainLength, byte[] authKey)
    throws IOException
    {
     // The authentication key is sent as "0x" followed by NumberUtils' hex form of the bytes.
     String cmd = "ircdomain "+sid.getIndex()+","+domainIdx+","+domainId+","+subnetId+","+nodeId+","+domainLength+","+toHexString(authKey);
     commandEnvelope(cmd);
    }

  public void ircDomain()
    throws IOException
    {
     // Sends these fixed values with DEFAULT_KEY on the RS485 subbus.
     ircDomain( SubbusID.RS485, 0, 1, 2, 3, 0, DEFAULT_KEY);
    }

  /** Start or abort configuration
    */
  public void ircConfig(boolean config, SubbusID sid)
    throws IOException
    {
     // true sends "ircgoconfig <index>" and false sends "ircgounconfig <index>".
     String cmd = "ircgo"+(config?"":"un")+"config "+sid.getIndex();
     commandEnvelope(cmd);
    }

   public Date ircTime()
    throws IOException
    {
     String cmd = "time";
     String resp = command(cmd);
     if (isOk(resp))
       {
        // 15:48:15 28.02.2006 (Mo) GMT +0100 (MEZ) DST +3600
        int  gmt=resp.indexOf("GMT");
        if (gmt>0)
          {
           // Searches back from the "G" of "GMT" for the space before it. For the sample above
           // this cuts the reply to "15:48:15 28.02.2006 (Mo)".
           gmt=resp.lastIndexOf(' ',gmt);
           resp=resp.substring(0,gmt);
          }
        try
          {
           // DateFormat.parse(String) stops once the pattern is matched and ignores the rest, such
           // as "(Mo)" or a trailing OK. When no "GMT" is found, the whole reply is parsed this
           // way.
           return timeFormat.parse(resp);
          }
        catch (ParseException pex)
          {
           throw new java.io.IOException("Cannot parse response: " + resp);
          }
       }
     else throw new CommandFailedException(cmd,resp); 
    }

  public void ircTime(Date date)
    throws IOException
    {
     // The date is split into fields in the default time zone.
     java.util.Calendar cal = Calendar.getInstance();
     cal.setTime(date);
     StringBuffer cmd = new StringBuffer("time ");
     cmd.append( cal.get(Calendar.YEAR) );
     cmd.append( ',' );
     // Calendar.MONTH counts from 0, hence the +1. 28 February 2006, 15:48:15 becomes "time
     // 2006,2,28,15,48,15".
     cmd.append( cal.get(Calendar.MONTH) + 1 );
     cmd.append( ',' );
     cmd.append( cal.get(Calendar.DATE) );
     cmd.append( ',' );
     cmd.append( cal.get(Calendar.HOUR_OF_DAY) );
     cmd.append( ',' );
     cmd.append( cal.get(Calendar.MINUTE) );
     cmd.append( ',' );
     cmd.append( cal.get(Calendar.SECOND) );
     commandEnvelope(cmd.toString());
    }

  /** Get network info
    */
  public IpConfig ipConfig()
    throws IOException
    {
     return new IpConfig(listCommand("ipconfig"));
    }

  public void ipConfig(IpConfig ipConfig)
    throws IOException
    {
     String cmd = "ipconfig "+ipConfig.format();
     commandEnvelope(cmd);
    }

  /** Get Log configuration
    */
  public LogConfig logConfig()
    throws IOException
    {
     return new LogConfig(listCommand("loggsetting"));
    }

  public void logConfig(LogConfig logConfig)
    throws IOException
    {
     String cmd = "loggsetting "+logConfig.format();
     commandEnvelope(cmd);
    }
  
  /** Set CNIP parameters
    */
  public void cnipConfig(String cfgsrvHost, int cfgsrvPort, int clientPort, String clientName, String natAddr)
    throws IOException
    {
     String cmd = "cnipconfig "+cfgsrvHost+","+cfgsrvPort+","+clientPort+","+clientName+"," + natAddr;
     commandEnvelope(cmd);
    }

  public CnipConfig cnipConfig()
    throws IOException
    {
     return new CnipConfig(listCommand("cnipconfig"));
    }

  public void setProgramId(SubbusID sid, ProgramID programId)
    throws IOException
    {
     String cmd = "setprogramid "+sid.getIndex()+",0x"+programId.toHexString();
     commandEnvelope(cmd);
    }
  
  public void setNodeSdString(SubbusID sid, String sdString)
    throws IOException
    {
     String cmd = "setnodesdstring "+sid.getIndex()+",\""+sdString+"\"";
     commandEnvelope(cmd);
    }

  public void setNodeSdString(String sdString)
    throws IOException
    {
     // Costs an extra "mainside" round trip to find the subbus before sending the string.
     SubbusID sid = mainSide();
     setNodeSdString(sid,sdString);
    }

  /** Main subModule
    */
  public SubbusID mainSide() throws IOException
    {
     String cmd = "mainside";
     String resp = command(cmd);
     if (isOk(resp))
       {
        String[] split = StringUtils.split(resp,SUPER_SEPARATOR);
        // The first reply field is parsed as an int with 0 passed as the fallback, then mapped to
        // a SubbusID.
        return SubbusID.getID( NumberUtils.parseInt(split[0],0) );
       }
     else throw new CommandFailedException(cmd,resp);
    }

  public void mainSide(SubbusID sid)
    throws IOException
    {
     String cmd = "mainside "+sid.getIndex();
     commandEnvelope(cmd);
    }

  /** Lon stack
    */
  public void startOrion() 
    throws IOException
    {
     commandEnvelope("setstack 2");
    }
  
  public void stopOrion() 
    throws IOException
    {
     commandEnvelope("setstack 0");
    }
  
  public void initOrion()
    throws IOException
    {
     commandEnvelope("setstack 1");
    }
  
  public String lonListNodes()
    throws IOException
    {
     return listCommand("lonlistnodes");
    }
  public String lonListNv()
    throws IOException
    {
     return listCommand("lonlistnv");
    }
  public String lonListNv(SubbusID sid)
    throws IOException
    {
     return listCommand("lonlistnv "+sid.getIndex());
    }
  public String lonListNv(SubbusID sid, int devIndex)
    throws IOException
    {
     return listCommand("lonlistnv "+sid.getIndex()+","+devIndex);
    }

  public int lonCreateNv(DataPointDirection dir, int size, int snvtIndex, String name, String sdString)
    throws IOException
    {
     // Only NVO maps to "OUT"; every other direction, including null, sends "IN".
     String io = (dir==DataPointDirection.NVO) ? "OUT" : "IN";
     String cmd = "loncreatenv "+io+","+size+","+snvtIndex+","+name+",\""+sdString+"\"";
     String resp = command(cmd);
     if (isOk(resp))
       {
        String[] split = StringUtils.split(resp,SUPER_SEPARATOR);
        // The created variable's index is read from the first reply field, with 0 passed as the
        // fallback.
        return NumberUtils.parseInt(split[0],0);
       }
     else throw new CommandFailedException(cmd,resp);
    }
  
  public void lonDeleteNvAll()
    throws IOException
    {
     commandEnvelope("londeletenvall");
    }

  public void updateDataPoint(int index, int size, byte[] data)
    throws IOException
    {
     commandEnvelope("updatedatapoint "+index+","+size+","+toHexString(data));
    }
  public void updateDataPoint(int index, byte[] data)
    throws IOException
    {
     // The size sent is the array length, so a 4-byte array sends "updatedatapoint <index>,4,0x…".
     updateDataPoint(index, data.length, data);
    }
    
  /**
   * Overwritten by each successful requestDataPoint and read by getLastRequestTimestamp, so read
   * it right after the request it belongs to.
   */
  long lastRequestTimestamp = 0L;
  public byte[] requestDataPoint(int index)
    throws IOException
    {
     /* <int: nviDataPointIndexderobjektbezogenenAPI> 0x<char>...<char> TIMESTAMP */
     String cmd = "requestdatapoint "+index;                     
     String resp = command(cmd);
     if (isOk(resp))
      {
       String[] split = StringUtils.split(resp,SUPER_SEPARATOR);
       // Reply fields are: 0 the echoed index, 2 the hex data and 3 the timestamp; field 1 is not
       // used. An echoed index that differs from the request raises IOException.
       int ridx = NumberUtils.parseInt(split[0],-1);
       if (index!=ridx)
         throw new java.io.IOException("Command '"+cmd+"' bad index: " + ridx + " in response: " + resp);
       String data = removeHexPrefix(split[2]);
       // An unparsable timestamp is stored as the 0L passed as the fallback.
       lastRequestTimestamp = NumberUtils.parseLong(split[3],0L);
       return NumberUtils.parseHexBytes(data);
      }
     else throw new CommandFailedException(cmd,resp);
    }
  public long getLastRequestTimestamp() {return lastRequestTimestamp;}
  
  public byte[] fetchDataPoint(SubbusID sid, int devIndex, int index)
    throws IOException
    {
     String cmd = "fetchdatapoint "+sid.getIndex()+","+devIndex+","+index;
     String resp = command(cmd);
     if (isOk(resp))
      {
       String[] split = StringUtils.split(resp,SUPER_SEPARATOR);
       // Here the echoed index is field 2 and the data is field 4.
       int ridx = NumberUtils.parseInt(split[2],-1);
       if (index!=ridx)
         throw new java.io.IOException("Command '"+cmd+"' bad index: " + ridx + " in response: " + resp);
       String data = removeHexPrefix(split[4]);
       return NumberUtils.parseHexBytes(data);
      }
     else throw new CommandFailedException(cmd,resp);
    }

  public byte[] readMemory(SubbusID sid, int devIndex, int startAddr, int length)
    throws IOException
    {
     // The address is written in upper-case hex and filled to four characters with '0'. For
     // startAddr 512, toString gives "200", which is sent as "0x0200", as in the writememory
     // sample below.
     String cmd = "readmemory "+sid.getIndex()+","+devIndex+","+"0x"+StringUtils.fill(Integer.toString(startAddr,16).toUpperCase(),4,'0')+","+length;
     String resp = command(cmd);
     if (isOk(resp))
      {
       String[] split = StringUtils.split(resp,SUPER_SEPARATOR);
       // The reply echoes the device index in field 1, which must equal devIndex, and carries the
       // data in field 4.
       int ridx = NumberUtils.parseInt(split[1],-1);
       if (devIndex!=ridx)
         throw new java.io.IOException("Command '"+cmd+"' bad device index: " + ridx + " in response: " + resp);
       String data = removeHexPrefix(split[4]);
       return NumberUtils.parseHexBytes(data);
      }
     else throw new CommandFailedException(cmd,resp);
    }
  
  // writememory cTemperature,0,0x0200,4,0x0000C42C,0
  public void writeMemory(SubbusID sid, int devIndex, int startAddr, int length, byte[] data, int flags)
    throws IOException
    {      
     String cmd = "writememory "+sid.getIndex()+","+devIndex+","+"0x"+StringUtils.fill(Integer.toString(startAddr,16).toUpperCase(),4,'0')+","+length
      +",0x"+NumberUtils.byteArrayToHexString(data)+","+flags;
     commandEnvelope(cmd);
    }
  
  public byte[] sendMessage(SubbusID sid, int devIndex, int msgCode, int service, int priority, int auth, byte[] data)
    throws IOException
    {
     String dataStr = "0";
     // A null or empty payload is sent as length 0 and data "0x0".
     if (data!=null && data.length>0) dataStr = NumberUtils.byteArrayToHexString(data);
     String cmd = "sendmsg "+sid.getIndex()+","+devIndex+","+msgCode+","+service+","+priority+","+auth+","+(data!=null ? data.length : 0)+",0x"+dataStr;
     String resp = command(cmd);
     if (isOk(resp))
       {
        StringTokenizer lex = new StringTokenizer(resp,SUPER_SEPARATOR);
        while (lex.hasMoreTokens())
          {
           String token = lex.nextToken();
           // The first reply token with a lower-case "0x" prefix is decoded as the answer. When no
           // token has one, an empty array is returned rather than null.
           if (token.startsWith("0x")) return NumberUtils.parseHexBytes( token.substring(2) );
          }
        return new byte[0];
       }
     else throw new CommandFailedException(cmd,resp);
    }
  public byte[] sendMessage(SubbusID sid, int devIndex, ExplicitMessage em)
    throws IOException
    {
     return sendMessage(sid, devIndex, em.msgCode, em.service, em.priority, em.auth, em.data);
    }
  
  public void bindDataPoint(SubbusID sid, int index)
    throws IOException
    {
     commandEnvelope("binddatapoint "+sid.getIndex()+","+index);
    }
  public void bindDataPoint()
    throws IOException
    {
     commandEnvelope("binddatapoint");
    }

  public void turnAround(int srcIndex, int dstIndex)
    throws IOException
    {
     commandEnvelope("turnaround "+srcIndex+","+dstIndex);
    }
  
  public void turnAroundClear()
    throws IOException
    {
     commandEnvelope("turnaroundclear");
    }

  public void configDevice(SubbusID sid, int devIndex)
    throws IOException
    {
     commandEnvelope("configdevice "+sid.getIndex()+","+devIndex);
    }
  public void changeDeviceState(SubbusID sid, int devIndex, DeviceState state)
    throws IOException
    {
     //changedevicestate cCONREG,1,3,0  Reactivate Device 1
     commandEnvelope("changedevicestate "+sid.getIndex()+","+devIndex + ","+state.getMode() + "," + state.getState());
    }
  
  public byte[] getDeviceStatus(SubbusID sid, int devIndex)
    throws IOException
    {
     String cmd = "getdevicestatus "+sid.getIndex()+","+devIndex;
     String resp = command(cmd);
     if (isOk(resp))
      {
       String[] split = StringUtils.split(resp,SUPER_SEPARATOR);
       int ridx = NumberUtils.parseInt(split[1],-1);
       if (devIndex!=ridx)
         throw new java.io.IOException("Command '"+cmd+"' bad device index: " + ridx + " in response: " + resp);
       String data = removeHexPrefix(split[2]);
       return NumberUtils.parseHexBytes(data);
      }
     else throw new CommandFailedException(cmd,resp);
    }
  
  /*
    Device Count 8 | Available Devices 4 | Domain Length 1 | Device IDs {11a}
    smi c1,addusermem,cDATETIME,0,8
    smi c1,hello
    smi c1,listdevs  
  */
  public String smi(SubbusID sid, String command, String[] args)
    throws IOException
    {
     // Only SMI subbuses are accepted. The command is addressed by sid.getLine() rather than the
     // subbus index.
     if (sid.isSmi()==false) throw new IllegalArgumentException("Subbus must be SMI line");
     String cmd = "smi "+sid.getLine()+","+command;
     if (args!=null)
       {
        // Arguments are appended comma-separated in order, so command "addusermem" with arguments
        // {"cDATETIME","0","8"} gives "smi <line>,addusermem,cDATETIME,0,8". A null args array
        // appends nothing.
        for (int i=0; i<args.length; i++)
          cmd= cmd + "," + args[i];
       }
     return listCommand(cmd);
    }
  
  /** Send command, fail if response doesn't indicate successfull execution
    */
  public void commandEnvelope(String cmd)
    throws IOException
    {
     String resp = command(cmd);
     // Any reply not ending in OK becomes a CommandFailedException that carries both the command
     // and the reply.
     if (isOk(resp)==false)
       throw new CommandFailedException(cmd,resp);
    }

  /** Send command that lists devices, strip OK from list end
    */
  public String listCommand(String cmd)
    throws IOException
    {
     String resp = command(cmd);
     if (isOk(resp))
       {
        // Removes the last two characters, for example "a,b,OK" becomes "a,b,". The reply's own
        // text is cut, not the trimmed copy isOk tested.
        resp=resp.substring(0,resp.length()-OK_RESPONSE.length());
	    return resp;
       }
     else throw new CommandFailedException(cmd,resp);
    }

  public String toHexString(byte[] arr)
    {
     return "0x"+NumberUtils.byteArrayToHexString(arr);
    }

  public String removeHexPrefix(String data)
    {
     String buf = data.toLowerCase();
     // The prefix test ignores case but the returned text keeps its case. "0X1A" gives "1A",
     // "\x1A" gives "1A" and "x1A" gives "1A"; any other text is returned unchanged.
     if (buf.startsWith("x")) return data.substring(1);
     else if (buf.startsWith("0x") || buf.startsWith("\\x")) return data.substring(2);
     else return data;
    }

  }
