/*
 * Holds one bus device's address, optional type configuration, display name, status and sixteen
 * group bits. Manufacturer and slave ID accessors delegate to the configuration. They read 0 or
 * null while none is set, and the setters create an empty configuration on demand. Equality and
 * hash code depend on the address alone.
 */
package com.belverix.smi;

import com.belverix.util.NumberUtils;

import java.util.BitSet;

public class SmiDevice
{
    SmiAddress             address;
    SmiDeviceConfig        config;
    String                 name;
    SmiStatus   status;
    /**
     * Sixteen bits, matching the two-byte mask that getGroupMask produces.
     */
    BitSet                 groups = new BitSet(16);

    public SmiDevice(SmiAddress address, SmiDeviceConfig config, String name, SmiStatus status)
    {
        this.address = address;
        this.config = config;
        this.name = name;
        this.status  = status;
    }

    public SmiDevice(int address)
    {
        // The address is masked to its low four bits, and the device starts with name "?" and no
        // configuration or status.
        this(SmiAddress.createAddress(address), null, "?", null);
    }

    public SmiDeviceConfig getConfig()
    {
        return config;
    }

    public void setConfig(SmiDeviceConfig config)
    {
        this.config = config;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getTypeString()
    {
        if (config != null)
        {
            // String concatenation renders a null manufacturer lookup as "null".
            return "" + getManufacturer();
        }
        else
        {
            return "?";
        }
    }

    public SmiManufacturer getManufacturer()
    {
        if (config != null)
        {
            return SmiManufacturer.getManufacturer(config.getManufacturerID());
        }
        else
        {
            return null;
        }
    }

    public void setManufacturer(SmiManufacturer man)
    {
        // A null manufacturer leaves the configuration unchanged.
        if (man != null)
        {
            setManufacturerID(man.getId());
        }
    }

    public int getManufacturerID()
    {
        if (config != null)
        {
            return config.getManufacturerID();
        }
        else
        {
            return 0;
        }
    }

    public void setManufacturerID(int manufacturer)
    {
        if (config == null)
        {
            // A freshly created configuration starts with both IDs at 0, so setting one ID leaves
            // the other at 0.
            config = new SmiDeviceConfig();
        }
        config.setManufacturerID(manufacturer);
    }

    public int getSlaveID()
    {
        if (config != null)
        {
            return config.getSlaveID();
        }
        else
        {
            return 0;
        }
    }

    public void setSlaveID(int slaveID)
    {
        if (config == null)
        {
            config = new SmiDeviceConfig();
        }
        config.setSlaveID(slaveID);
    }

    public SmiAddress getAddress()
    {
        return address;
    }

    public int getAddressValue()
    {
        return address.getValue();
    }

    public int getDbIndex()
    {
        // The index is the address value, 0 to 15.
        return getAddressValue();
    }

    public SmiStatus getStatus()
    {
        return status;
    }

    public void setStatus(SmiStatus status)
    {
        this.status = status;
    }

    public String getStatusMessage()
    {
        String msg = "?";
        if (status != null)
        {
            msg = status.getMessage();
        }
        return msg;
    }

    public BitSet getGroups()
    {
        // Returns the device's own BitSet, so changes made by the caller alter the device.
        return groups;
    }

    public void setGroupMask(byte data[])
    {
        if (data != null)
        {
            // Every group bit that data holds is overwritten: a 0 clears the group.
            NumberUtils.scanBits(groups, data);
        }
    }

    public byte[] getGroupMask()
    {
        // Always two bytes, covering the sixteen group bits.
        byte data[] = new byte[2];
        NumberUtils.exportBits(groups, data);
        return data;
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof SmiDevice)
        {
            // Two devices with the same address are equal even if their configuration, name or
            // status differ.
            return address.equals(((SmiDevice)obj).address);
        }
        else
        {
            return false;
        }
    }

    public int hashCode()
    {
        return address.hashCode();
    }
}
