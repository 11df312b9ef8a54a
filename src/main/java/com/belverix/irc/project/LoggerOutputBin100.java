/*
 * Writes logger points as BIN100 records to a binary file through BinLogWriter. open picks the
 * file from filePattern, dataDirectory and logCounter, archives any earlier file of that name with
 * iLonDataStorage, and starts a new writer. write appends records and reopens after maxRecords of
 * them, and close archives and deletes the file. open must be called before write or log. The
 * writer methods are synchronized, so rotation and writes from several threads do not interleave.
 */
package com.belverix.irc.project;

import com.cln.binlog.BinLogWriter;
import com.cln.binlog.BinRecord;
import com.cln.graphlog.iLonDataStorage;
import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Properties;

/** 
 * Output writer writing binary files of the BIN100 type. 
 */
public class LoggerOutputBin100 implements LoggerOutputInterface
{

  /**
   * Output file pattern.
   */
  String filePattern = "log{0}.dat";

  
  /**
   * Data directory with default "data".
   */
  String dataDirectory = "data";

  /**
   * Maximum records per file before a new file is opened.
   */
  int maxRecords = Integer.MAX_VALUE;
  
  /**
   * Maximum number of files for life cycle.
   */
  int maxLogs = 10;
  
  /**
   * Log number for next file.
   */
  private int logCounter = 0;
  
  /**
   * Current record number.
   */
  private int recordCounter = 0;

  /**
   * Output file opened by open().
   */
  private File outputFile;

  /**
   * Output stream opened by open().
   */
  private BinLogWriter output;

  /**
   * Create new instance.
   */
  public LoggerOutputBin100()
  {
  }

  public String toString()
  {
    return "BIN100 " + getDataDirectory() + "/" + getFilePattern() + " counter=" + logCounter;
  }

  /**
   * @return Find name of next output file.
   */
  protected synchronized File findFreeFile()
  {
    // MessageFormat puts logCounter into {0}; with the default pattern and counter 3 the file is
    // data/log3.dat. The name depends only on logCounter, which changes only through setLogNumber.
    MessageFormat patt = new MessageFormat(filePattern);
    Object[] params = new Object[1];
    params[0] = new Integer(logCounter);
    return new File(dataDirectory, patt.format(params));
  }

  public synchronized void open() throws IOException
  {
    // Reopening first closes the current writer, which archives and deletes its file.
    if (output != null)
      close();
    
    outputFile = findFreeFile();
    // Archiving comes before the FileOutputStream is created, because opening that stream
    // truncates an existing file.
    archive();

    File newDir = outputFile.getAbsoluteFile().getParentFile();
    if (!newDir.exists())
      newDir.mkdirs();

    FileOutputStream fos = new FileOutputStream(outputFile);
    output = new BinLogWriter(fos);
    // Resetting the count starts a new maxRecords window for rotation.
    recordCounter = 0;
  }

  public synchronized void close() throws IOException
  {
    if (output != null)
      try  {
        output.close();
        archive();
        // The file is deleted only after it has been handed to archive.
        outputFile.delete();
        }
      finally {
        // Clearing output in finally leaves the instance closed even when close fails, so write
        // throws until open runs again.
        output = null;        
        }   
  }

  public synchronized void archive() throws IOException
  {
     if ((outputFile != null) && (outputFile.exists()))
       {
       iLonDataStorage storage = new iLonDataStorage(outputFile.getAbsoluteFile().getParent());
       // The archive entry is keyed by logCounter as text, in the output file's directory.
       storage.updateLogArchive(Integer.toString(logCounter));
       }
  }
  

  public synchronized void write(BinRecord rec) throws IOException
  {
    if (output == null)
      throw new IOException("No output stream opened");
    // With the default Integer.MAX_VALUE limit, rotation practically never happens. A lower limit
    // makes the write after each full batch reopen, archiving and deleting the full file first.
    if (recordCounter >= maxRecords)
      open();
    output.writeRecord(rec);
    recordCounter++;
  }
  
  
  public void log(LoggerPoint point)
  {
    Properties props = new Properties(System.getProperties());
    
    Record rec = new Record(point);
    
    try {
      // Write failures, including having no open stream, are logged with the record text and not
      // passed on.
      write(rec);
      }
    catch (IOException ioe) {
      Debug.error(ioe);
      Debug.message(this, rec.toString());
      } 
  }

  
  /**
   * Adapts one LoggerPoint to BinRecord. Data and index come from its data point and times from
   * its local millisecond timestamp, while subnet, node, status and next address are fixed at 0.
   */
  class Record implements BinRecord {

    LoggerPoint point;    
    public Record(LoggerPoint point)
    {
      this.point = point;
    } 
    
    public int getAddrNext()
    {
      return 0;
    }
    
    public byte[] getData()
    {
      return point.getDataPoint().getRawValue();
    }
    
    public byte getDataByte(int index)
    {
      byte[] data = getData();
      // An index outside the data gives 0 instead of throwing.
      if ((0 <= index) && (index < data.length))
        return data[index];
      return 0;
    }
    
    public DataInputStream getDataInputStream()
    {
      return new DataInputStream(new ByteArrayInputStream(getData()));
    }
    
    public short getDataSize()
    {
      return ((short) point.getDataPoint().getSize());
    }
    
    public java.util.Date getDate()
    {
      return new java.util.Date(point.getLocalTimestamp());
    }
    
    public String getHexDataString()
    {
      return NumberUtils.byteArrayToHexString(getData());
    }
    
    public String getLogSourceAddress()
    {
      return "" + getSubnet() + "." + getNode();
    }
    
    public short getNode()
    {
      return 0;
    }
    
    public String getNvId()
    {
      // For point index 5 this yields "NVL(5)".
      return "" + getPointPrefix() + "" + "(" + getPointIndex() + ")";      
    }

    public int getPadding()
    {
      // Gives the millisecond part of the timestamp in microseconds: a timestamp of 1234567 gives
      // 567 * 1000 = 567000, while getTimeSec gives 1234.
      return (int)(point.getLocalTimestamp() % 1000 * 1000);
    }
    
    public short getPointIndex()
    {
      return (short) point.getDataPoint().getIrcIndex();
    }

    public String getPointPrefix()
    {
      return "NVL";
    }

    public short getPointStatus()
    {
      return 0;
    }

    public short getSubnet()
    {
      return 0;
    }
    
    public long getTimeSec()
    {
      return (point.getLocalTimestamp() / 1000);
    }
    
    
    
  }

  public String getFilePattern()
  {
    return filePattern;
  }



  public String getDataDirectory()
  {
    return dataDirectory;
  }

  public void setDataDirectory(String string)
  {
    dataDirectory = string;
  }



  public int getMaxRecords()
  {
    return maxRecords;
  }

  public void setMaxRecords(int maxRecords)
  {
    this.maxRecords = maxRecords;
  }



  public int getLogNumber()
  {
    return logCounter;
  }

  public void setLogNumber(int log)
  {
    logCounter = log;
  }


}
