package com.belverix.irc;

import java.util.List;
import java.util.Vector;

/**
 * The class <CODE>SubbusID</CODE> enumerates the known subbus types.
 */
public class SubbusID {

	/**
	 * The subbus index.
	 */
	private final int index;
	/**
	 * The subbus code character.
	 */
	private final char code;
	/**
	 * The subbus category.
	 */
	private final String category;
	/**
	 * The subbus name.
	 */
	private final String name;
	/**
	 * The subbus line.
	 */
	private final int line;
	/**
	 * The subbus channel type.
	 */
	private final short channelType;
	
	// private constructor 
	// to prevent others from inheritating from this class
	private SubbusID(
			String name, 
			String category, 
			char code, 
			int index,
			int line,
			short channelType) {
		this.name = name;
		this.category = category;
		this.code = code;
		this.index = index;
		this.line = line;
		this.channelType = channelType;
	}
	private SubbusID(
			String name, 
			String category, 
			char code, 
			int index,
			short channelType) {
		this(name, category, code, index, 0, channelType);
	}
	private SubbusID(
			String name, 
			String category, 
			char code, 
			int index,
			int line) {
		this(name, category, code, index, line, (short)0);
	}
	private SubbusID(
			String name, 
			String category, 
			char code, 
			int index) {
		this(name, category, code, index, 0);
	}
	/**
	 * Get the subbus name.
	 * 
	 * @return the subbus name.
	 */
	public String toString() {
		return name;
	}
	/**
	 * Get the subbus name.
	 * 
	 * @return the subbus name.
	 */
	public String getName() {
		return name;
	}
	/**
	 * Get the subbus category.
	 * 
	 * @return the subbus category.
	 */
	public String getCategory() {
		return category;
	}
	/**
	 * Get the subbus code character.
	 * 
	 * @return the subbus code character.
	 */
	public char getCode() {
		return code;
	}
	/**
	 * Get the subbus index number.
	 * 
	 * @return the subbus index number.
	 */
	public int getIndex() {
		return index;
	}
	/**
	 * Get the subbus cannel type.
	 * 
	 * @return the subbus channel type.
	 */
	public short getChannelType() {
		return channelType;
	}
	/**
	 * Check if this <CODE>SubbusID</CODE> is a dali line.
	 * 
	 * @return <CODE>True</CODE> if <CODE>SubbusID</CODE> is a dali line.
	 */
	public boolean isDali() {
		// Identity checks suffice because only the fixed instances below exist; the constructors
		// are private.
		return 	(this == DALI_0) || (this == DALI_1) ||
				(this == DALI_2) || (this == DALI_3);
	}
	/**
	 * Check if this <CODE>SubbusID</CODE> is a smi line.
	 * 
	 * @return <CODE>True</CODE> if <CODE>SubbusID</CODE> is a smi line.
	 */
	public boolean isSmi() {
		return 	(this == SMI_0) || (this == SMI_1) ||
				(this == SMI_2) || (this == SMI_3);
	}
	/**
	 * Check if this <CODE>SubbusID</CODE> is a virtual line.
	 * 
	 * @return <CODE>True</CODE> if <CODE>SubbusID</CODE> is a virtual line.
	 */
	public boolean isVirtual() {
		return (this == INTERNAL) || isDali() || isSmi();
	}
	/**
	 * Get the subbus line.
	 * 
	 * @return the subbus line number. 0 for non dali and non smi lines.
	 */
	public int getLine() {
		return line;
	}
	
	// fixed instances of a specific subbus
	public static final SubbusID RS485 			= new SubbusID("IRC", "extension-lon", 'R', 0, (short)12);
	public static final SubbusID FT10  			= new SubbusID("FT10", "extension-ft", 'F', 1, (short)4);
	public static final SubbusID IP  			= new SubbusID("CNIP", "cnip-ip", 'P', 2, (short)25);
	/**
	 * INTERNAL takes line 0 and channel type 0 from the shorter constructor.
	 */
	public static final SubbusID INTERNAL  		= new SubbusID("INTERNAL", "internal", 'I', 3);
	/**
	 * The last argument is the line, 0 to 3 within each DALI or SMI group; these entries have
	 * channel type 0.
	 */
	public static final SubbusID DALI_0  		= new SubbusID("DALI_0", "extension-dali-line_0", 'A', 4, 0);
	public static final SubbusID DALI_1  		= new SubbusID("DALI_1", "extension-dali-line_1", 'B', 5, 1);
	public static final SubbusID DALI_2  		= new SubbusID("DALI_2", "extension-dali-line_2", 'C', 6, 2);
	public static final SubbusID DALI_3  		= new SubbusID("DALI_3", "extension-dali-line_3", 'D', 7, 3);
	public static final SubbusID SMI_0  		= new SubbusID("SMI_0", "extension-smi-line_0", 'S', 8, 0);
	public static final SubbusID SMI_1  		= new SubbusID("SMI_1", "extension-smi-line_1", 'T', 9, 1);
	public static final SubbusID SMI_2  		= new SubbusID("SMI_2", "extension-smi-line_2", 'U', 10, 2);
	public static final SubbusID SMI_3  		= new SubbusID("SMI_3", "extension-smi-line_3", 'V', 11, 3);
    /**
     * private list of subbus objects.
     */
    private final static SubbusID[] PRIVATE_VALUES = {
    	RS485, FT10, IP, INTERNAL,
    	DALI_0, DALI_1, DALI_2, DALI_3,
    	SMI_0, SMI_1, SMI_2, SMI_3
    };
    
    /**
     * Get number of available subbus types.
     * 
     * @return number of available subbus types.
     */
    public static int getMaxCount() {
    	return PRIVATE_VALUES.length;
    }
    /**
     * Get subbus by category. Returns <CODE>null</CODE> if category is not proper.
     * 
     * @param category the subbus category
     * @return the subbus entry or <CODE>null</CODE> if category is not proper.
     */
    public static SubbusID getID(String category) {
        for (int i = 0; i < PRIVATE_VALUES.length; i++) {
            // Category lookup ignores case; the first match in array order wins.
            if (PRIVATE_VALUES[i].category.equalsIgnoreCase(category))
            	return PRIVATE_VALUES[i];
        }
        return null;
    }
    /**
     * Get subbus by code character. Returns <CODE>null</CODE> if code is not proper.
     * 
     * @param code the subbus code character
     * @return the subbus entry or <CODE>null</CODE> if code is not proper.
     */
    public static SubbusID getID(char code) {
        for (int i = 0; i < PRIVATE_VALUES.length; i++) {
            if (PRIVATE_VALUES[i].code == code)
            	return PRIVATE_VALUES[i];
        }
        return null;
    }
    /**
     * Get subbus by index. Returns <CODE>null</CODE> if index is not valid.
     * 
     * @param index the subbus index
     * @return the subbus entry or <CODE>null</CODE> if index is not valid.
     */
    public static SubbusID getID(int index) {
        for (int i = 0; i < PRIVATE_VALUES.length; i++) {
            if (PRIVATE_VALUES[i].index == index)
            	return PRIVATE_VALUES[i];
        }
        return null;
    }
    
    /**
     * Get a list of standard categories:
     * the DALI and SMI lines, FT10 and RS485.
     * 
     * @return a list containing category strings.
     */
    public static List getStandardCategoryList() {
    	// The order is fixed: DALI 0-3, SMI 0-3, FT10, RS485; IP and INTERNAL are not included.
    	Vector list = new Vector();
    	list.add(DALI_0.getCategory());
    	list.add(DALI_1.getCategory());
    	list.add(DALI_2.getCategory());
    	list.add(DALI_3.getCategory());
    	list.add(SMI_0.getCategory());
    	list.add(SMI_1.getCategory());
    	list.add(SMI_2.getCategory());
    	list.add(SMI_3.getCategory());
    	list.add(FT10.getCategory());
    	list.add(RS485.getCategory());
    	return list;
    }
    
    public static String list() {
    	StringBuffer buf = new StringBuffer();
    	for (int i = 0; i < PRIVATE_VALUES.length; i++) {
			SubbusID id = PRIVATE_VALUES[i];
			buf.append(id.getName());
			buf.append(" (#").append(id.getIndex());
			buf.append(" cat: ").append(id.getCategory());
			buf.append(" code:").append(id.getCode());
			buf.append(" line:").append(id.getLine());
			buf.append(" cht:").append("0x");
			// Channel type is printed in hex, e.g. 25 shows as 0x19.
			buf.append(Integer.toString(id.getChannelType(), 16));
			buf.append(")").append("\n");
		}
    	return buf.toString();
    }
    
    
}   // class SubbusID
