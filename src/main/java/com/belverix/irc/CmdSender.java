package com.belverix.irc;

import com.belverix.util.NumberUtils;
import com.belverix.util.StringUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
* This command implements a line based interactive console for a device or a file.
* <p>
* Java system properties can be set via the java argument "-D<key>=<value>".
* <ul>
* <li>sender.verbose: If set to "yes" or "true", the command being sent to the server
* is written to standard out to give an indication of the command being processed.
* In interactive mode, this has no effect.</li>
* <li>sender.stopOnError: If set to "yes" or "true", sending commands is stopped on the first error.</li>
* <li>sender.interactive: If set to "yes" or "true", the operator is asked before each command.</li>
* </ul>
*/
public class CmdSender implements Runnable
{
  /**
  * This is the default setting for the verbosity.
  * If set to true, commands are written to standard out before they are sent.
  */
  public static final boolean VERBOSE_DEF = true;

  /**
  * This is the default setting for aborting on a command error.
  * If set to true, the application stops performing commands on the first
  * error.
  */
  public static final boolean STOP_OE_DEF = false;

  /**
  * This is the default setting for interactive mode.
  * If set to true, before sending a command, the operator is asked
  * what to do.
  * @see #isInteractive isInteractive()
  */
  public static final boolean INTERACTIVE_DEF = false;

  boolean verbose = VERBOSE_DEF;
  boolean console = false;
  boolean stopOnError = STOP_OE_DEF;
  boolean interactive = INTERACTIVE_DEF;
  CommandConnectorInterface connector;
  Vector commands;
  InputStream inputStream;


  /**
  * Creates a line based command sender.
  * @param connector The command connector, possible a different physical interface.
  * @param commands List of commands.
  */
  public CmdSender( CommandConnectorInterface connector, Vector commands )
  {
    this.connector = connector;
    this.commands = commands;
  }

  /**
  * Creates a line based command sender.
  * @param is The input stream to read commands from.
  */
  public CmdSender( CommandConnectorInterface connector, InputStream is )
  {
    this.connector = connector;
    this.inputStream = is;
  }


  /**
  * Creates a line based command sender for a given file.
  * @param connector The command connector, possible a different physical interface.
  * @param cmdFile Name of the command file.
  * @exception IOException If I/O error or timeout occurs.
  */
  public CmdSender( CommandConnectorInterface connector, String cmdFile ) throws IOException
  {
    this.connector = connector;

    // pre-set command list
    this.connector.testConnection();
    commands = new Vector();
    FileInputStream fis = new FileInputStream( cmdFile );
    try
    {
      BufferedReader reader = new BufferedReader( new InputStreamReader( fis ) );
      String cmd = null;
      while( (cmd = reader.readLine()) != null )
      {
        commands.add( cmd );
      }
    }
    finally
    {
      // Only the file stream is closed; the reader wrapping it needs no separate close.
      fis.close();
    }
  }


  /*
  * Returns true, if the application prints executed command to standard out.
  */
  public boolean isVerbose()
  {
    return this.verbose;
  }
  public void setVerbose( boolean verbose )
  {
    this.verbose = verbose;
  }


  /**
  * Returns true, if the application stops processing commands on the first
  * error.
  */
  public boolean isStopOnError()
  {
    return this.stopOnError;
  }
  public void setStopOnError( boolean stop )
  {
    this.stopOnError = stop;
  }


  /**
  * If set to true, the operator is asked, how to continue with the next command.
  * This applies to pre-parsed command lists only.
  */
  public boolean isInteractive()
  {
    return this.interactive;
  }
  public void setInteractive( boolean inter )
  {
    this.interactive = inter;
  }


  /**
  * Switches console mode on or off.
  */
  protected void setConsole( boolean c )
  {
    console = c;
  }


  /**
  * Processes all commands and closes the connector afterwards.
  */
  public void run()
  {
    // Both sources may be set; the command list runs first, then the input stream.
    if( commands != null )
    {
      if( interactive )
      {
        processVectorInteractively();
      }
      else
      {
        processVector();
      }
    }

    if( inputStream != null )
    {
      processInputStream();
    }

    // close connector
    try
    {
      // The connector is closed after every run, so a CmdSender cannot run twice on it.
      connector.close();
    }
    catch( IOException x )
    {
    }
  }


  /*
  * Processes the contents as pre-parsed vector in sequence.
  * May stop, if stopOnError flag is true.
  * If verbose is set to true, the command sent to the server is
  * written to standard out.
  * Considers lines as comments if they start with a hash character "#".
  */
  protected void processVector()
  {
    for( int i=0; i<commands.size(); i++ )
    {
      String cmd = commands.get( i ).toString();
      try
      {
        if( verbose )
        {
          // Commands are numbered from 0, padded to three digits: index 7 prints "#007>".
          System.out.println( "#" + StringUtils.fill( ""+i, 3, '0' ) + "> " + cmd );
        }

        // check comment
        if( !cmd.trim().startsWith( "#" ) )
        {
          // now process command
          String resp = connector.command( cmd );
          System.out.println( resp );
  
          // stop on error
          if( connector.isError( resp ) )
          {
            // An error response is turned into an IOException so it shares the stopOnError
            // handling with I/O errors.
            throw new IOException( "Error response detected." );
          }
        }
      }
      catch( IOException ioe )
      {
        // may have received error string, already
        System.err.println( "IOE: " + ioe.getMessage() );

        // decide what to do
        if( stopOnError )
        {
          return;
        }
      }
    }
  }


  /*
  * Processes the contents as pre-parsed vector in sequence.
  * The operator decides how to continue, may stop on "exit".
  * Considers lines as comments if they start with a hash character "#".
  */
  protected void processVectorInteractively()
  {
    BufferedReader reader = new BufferedReader( new InputStreamReader( System.in ) );

    // this buffers operator settings
    String lastAnswer = "yes";
    String lastBlock = "";

    for( int i=0; i<commands.size(); i++ )
    {
      String cmd = commands.get( i ).toString();
      try
      {
        // no verbose output here....
        System.out.println( "#" + StringUtils.fill( ""+i, 3, '0' ) + "> " + cmd );

        // check comment
        if( !cmd.trim().startsWith( "#" ) )
        {
          // now process command
          // get block
          String actualBlock = getBlock( cmd );

          // if we have not got special operator settings, ask operator
          if( !lastAnswer.equals( "all" ) )
          {
            // "repeat" is only set by the error prompt; it reruns the failed command once without
            // asking, then prompting resumes.
            if( lastAnswer.equals( "repeat" ) )
            {
              // Was "repeat" for error cases, only.
              // Reset to non-repeat behavior to get user interaction.
              lastAnswer = "yes";
            }
            else
            {
              // ask again unless the same block is still confirmed
              if( !lastAnswer.equals( "block" ) || !actualBlock.equals( lastBlock ) )
              {
                // Pressing enter reuses the previous answer, shown in brackets.
                System.out.print( "# Process command? (all,block,yes,skip,exit,<cmd>) [" + lastAnswer + "]: " );

                // get operator input
                lastAnswer = getAnswer( reader, lastAnswer );
              }
            }
          }

          // now process command as indicated
          if( lastAnswer.equals( "yes" ) || lastAnswer.equals( "all" ) ||
              lastAnswer.equals( "block" ) )
          {
            // now process command
            String resp = connector.command( cmd );
            System.out.println( resp );
  
            // stop on error
            if( connector.isError( resp ) )
            {
              throw new IOException( "Error response detected." );
            }
          }
          else if( lastAnswer.equals( "skip" ) )
          {
            System.out.println( " ... skipped." );
          }
          else if( lastAnswer.equals( "exit" ) )
          {
            return;
          }
          else
          {
            // lastAnswer contains command string
            // rerun loop with last command to send
            i--;
            // count will be incremented
  
            // now process command
            String resp = connector.command( lastAnswer );
            // Error responses to an operator command are printed but not treated as errors.
            System.out.println( resp );
          }

          // now bufer block
          lastBlock = actualBlock;
        }
      }
      catch( IOException ioe )
      {
        // may have received error string, already
        System.err.println( "IOE: " + ioe.getMessage() );

        // decide what to do
        System.out.print( "# Continue? (yes,repeat,exit) [yes]: " );
        try
        {
          lastAnswer = getAnswer( reader, "yes" );
        }
        catch( IOException x )
        {
          System.err.println( "\nFatal error: " + x );
          // A failing console read ends processing rather than looping on the same prompt.
          lastAnswer = "exit";
        }

        if( !lastAnswer.equals( "yes" ) )
        {
          if( lastAnswer.equals( "repeat" ) )
          {
            // Decrementing reruns the same command after the loop increment.
            i--;
          }
          else if( lastAnswer.equals( "exit" ) )
          {
            return;
          }
        }
      }
    }
  }


  /*
  * Returns trimmed answer input ...or default.
  */
  private String getAnswer( BufferedReader reader, String def ) throws IOException
  {
    String answer = reader.readLine();
    if( answer == null )
    {
      // End of console input is treated as "exit", so a closed stdin cannot loop forever.
      return "exit";
    }
    answer = answer.trim();
    if( answer.length() == 0 )
    {
      return def;
    }
    return answer;
  }


  /*
  * Returns the first word of the command.
  */
  private String getBlock( String cmd )
  {
    int index = cmd.indexOf(' ');
    // A leading blank gives index 0, so the whole command is used as the block.
    if( index > 0 )
    {
      return cmd.substring( 0, index );
    }
    return cmd;
  }


  /*
  * Processes the input stream. Reads commands until EOF is reached or an
  * exception occurs.
  * If verbose is set to true, the command sent to the server is
  * written to standard out.
  */
  protected void processInputStream()
  {
    try
    {
      BufferedReader reader = new BufferedReader( new InputStreamReader( inputStream ) );
      String cmd = null;
      if( console )
      {
        System.out.print( "#> " );
      }
      // "exit" ends the loop only in console mode; from a stream it is sent as a command.
      while( ( (cmd = reader.readLine()) != null ) && ( !console || !cmd.equals( "exit" ) ) )
      {
        try
        {
          // In console mode the operator has just typed the command, so it is not echoed.
          if( verbose && !console )
          {
            System.out.println( "#> " + cmd );
          }

          // now process command
          String resp = connector.command( cmd );
          // Unlike processVector, error responses here are only printed, never counted as errors.
          System.out.println( resp );
          if( console )
          {
            System.out.print( "#> " );
          }
        }
        catch( IOException ioe )
        {
          // may have received error string, already
          System.err.println( "IOE: " + ioe.getMessage() );

          // decide what to do
          if( stopOnError )
          {
            return;
          }
        }
      }
    }
    catch( IOException x )
    {
      System.err.println( "IOE: " + x.getMessage() );
    }
  }


  /**
  * Returns boolean value from system property.
  */
  protected static boolean getSystemBool( String name, boolean def )
  {
    String val = System.getProperty( name );
    if( val == null )
    {
      return def;
    }
    // Matching is case-sensitive; any other value, such as "TRUE", gives false, not the default.
    return val.equals( "true" ) || val.equals( "yes" );
  }


  // main starts here
  public static void main ( String[] args )
  {
    CmdSender sender = null;
    String host = "irc";
    int port = IpConfig.DEFAULT_PORT;
    String portSpec = "";
    String cmdFile = null;
    if( args.length > 0 )
    {
      host = args[ 0 ];
    }
    if( args.length > 1 )
    {
      // An unparsable port argument keeps the default port.
      port = NumberUtils.parseInt( args[ 1 ], port );
    }
    if( args.length > 2 )
    {
      cmdFile = args[ 2 ];
    }
    portSpec = "" + port;

    // check flags
    boolean verbose = getSystemBool( "sender.verbose", VERBOSE_DEF );
    boolean stop = getSystemBool( "sender.stopOnError", STOP_OE_DEF );
    boolean inter = getSystemBool( "sender.interactive", INTERACTIVE_DEF );


    CommandConnectorInterface connector = null;

    // Host "serial:NAME" selects a serial port; the second argument is then the port mode, not a
    // TCP port.
    if( host.startsWith( "serial:" ) )
    {
      // connect to serial port
      String portName = host.substring( host.indexOf( ':' )+1 );

      // set mode
      SerialPortConnector serial = null;
      if( args.length > 1 )
      {
        portSpec = args[1];
        serial = new SerialPortConnector( portName, portSpec );
      }
      else
      {
        serial = new SerialPortConnector( portName );
        portSpec = serial.toString();
        // Keeps the text after the first blank of the connector's string form as the mode shown in
        // the connect message.
        portSpec = portSpec.substring( portSpec.indexOf(' ')+1 );
      }
      connector = new TcpipCommandConnector( serial );
    }
    else
    {
      connector = new TcpipCommandConnector( host, port );
    }

    // give indication about connection
    if( verbose )
    {
      System.out.println( "# Connecting to " + host + ":" + portSpec );
    }

    // everything is prepared
    try
    {
      if( cmdFile == null )
      {
        sender = new CmdSender( connector, System.in );
        // Console mode prints prompts and ends on "exit".
        sender.setConsole( true );
      }
      else
      {
        // give indication about processing
        if( verbose )
        {
          System.out.println( "# Processing file: " + cmdFile );
        }

        sender = new CmdSender( connector, cmdFile );
      }

      // apply modes
      sender.setVerbose( verbose );
      sender.setStopOnError( stop );
      // Interactive mode only affects a command file; console input ignores it.
      sender.setInteractive( inter );

      // now it should be running.
      sender.run();

      if( verbose )
      {
        System.out.println( "# Bye." );
      }
    }
    catch( IOException ioe )
    {
      System.err.println( "IOE: " + ioe.getMessage() );
    }
  }
}
