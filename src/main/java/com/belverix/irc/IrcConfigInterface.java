/*
 * Declares a configuration contract grouped into connection settings (offline file, host and port,
 * serial port, IpConfig and LogConfig records), startup side, program ID model, subbus support and
 * CNIP settings. Most values come as getter and setter pairs. isOffline and getProgramID are
 * read-only here, and incrementProgramIdModel changes the model without taking a value.
 */
package com.belverix.irc;

import com.belverix.lon.ProgramID;

public interface IrcConfigInterface 
    {
        // Connection
        
        public boolean isOffline();
        
        public String getOfflineFile();
        public void setOfflineFile(String path);
        
        public String getAddressHost();
        public int    getAddressPort();
        
        public boolean  isSerialPortEnabled();
        public void     setSerialPortEnabled(boolean enabled);
        
        public String   getSerialPortName();
        public void     setSerialPortName(String portName);

        public IpConfig     getIpConfig();
        public LogConfig    getLogConfig();

        public void setAddressHost(String host);
        public void setAddressPort(int port);
        
        public void setIpConfig(IpConfig ipConfig);
        public void setLogConfig(LogConfig logConfig);
        
        // Startup side
        
        public SubbusID getMainSide();
        public void setMainSide(SubbusID mainSide);
        
        // Origin program
        
        public short getProgramIdModel();
        public void setProgramIdModel(short model);
        public void incrementProgramIdModel();
        public ProgramID getProgramID();
    
        // Subbus hardware
        
        public SubbusSupport getSubbusSupport();
        public void setSubbusSupport(SubbusSupport subbusSupport);

        // CNIP
        
        public static final int DEF_CNIP_CLIENT_PORT        = 1628;
        public static final int DEF_CNIP_CFGSRV_PORT        = 1629;
        
        public String getCnipName();
        public void setCnipName(String name);
        
        public int getCnipPort();
        public void setCnipPort(int port);
        
        public String getCnipConfigServerHost();
        public void setCnipConfigServerHost(String host);
        public int getCnipConfigServerPort();
        public void setCnipConfigServerPort(int port);
        
        public String getCnipNat();
        public void setCnipNat(String nat);
        }
//----------------------------------------------------------------------------
// End of File
