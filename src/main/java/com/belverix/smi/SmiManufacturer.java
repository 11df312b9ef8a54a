package com.belverix.smi;

/**
 * The manufacturer ID is part of a product name. Though defined for up to 15 identifiers
 * there are only the definitions here.
 *
 */
public
class SmiManufacturer
{

    /**
     * An unknown manufacturer.
     * @param id ID number
     * @param name name of manufacturer
     */
    public SmiManufacturer (int id, String name)
    {
        this.name = name;
        this.id = id;
    }

    /**
     * @return name of manufacturer
     */
    public String getName ()
    {
        return name;
    }

    /**
     * @return the ID of this manufacturer
     */
    public int getId ()
    {
        return id;
    }

    public String toString ()
    {
        return new StringBuffer()
        .append(getName())
        .append(" (")
        .append(getId())
        .append(")")
        .toString();
    }

    /**
     * Equality uses only the ID, so a "MID:" object built by getManufacturer(int) equals a
     * constant of the same ID. hashCode is not overridden.
     */
    public boolean equals (Object obj)
    {
        if (obj instanceof SmiManufacturer)
            return ((SmiManufacturer)obj).getId() == getId();
        else
            return false;
    }

    private final String
        name;

    private
    int
        id;

    // manufacturers
    public static final SmiManufacturer
        NEUTRAL = new SmiManufacturer(0, "Neutral"),
        ALCATEL = new SmiManufacturer(1, "Alcatel SEL AG, Dunkermotoren"),
        BECKER = new SmiManufacturer(2, "Becker Antriebe GmbH"),
        ELERO = new SmiManufacturer(3, "elero GmbH"),
        SELVE = new SmiManufacturer(4, "Selve GmbH & Co. KG"),
        STEHLE = new SmiManufacturer(5, "Stehle GmbH"),
        VESTAMATIC = new SmiManufacturer(6, "Vestamatic GmbH"),
        WAREMA = new SmiManufacturer(7, "WAREMA Renkhoff GmbH")
        ;

    /**
     * Lookup order for both getManufacturer methods; a new constant must also be added here or
     * neither lookup finds it.
     */
    private static final SmiManufacturer[]
        PRIVATE_VALUES =
            {
                NEUTRAL,
                ALCATEL,
                BECKER,
                ELERO,
                SELVE,
                STEHLE,
                VESTAMATIC,
                WAREMA,
            };

    /**
     * @param name the mnemonic description
     * @return the manufacturer object or <code>null</code> if not found
     */
    public static SmiManufacturer getManufacturer (String name)
    {
        for (int i = 0; i < PRIVATE_VALUES.length; i++)
        {
            // Compares the full name without regard to case; a null name never matches.
            if (PRIVATE_VALUES[i].name.equalsIgnoreCase(name))
                return PRIVATE_VALUES[i];
        }

        return null;
    }

    /**
     * @param id ID of manufacturer
     * @return the manufacturer object or <code>null</code> if not found
     */
    public static SmiManufacturer getManufacturer (int id)
    {
        for (int i = 0; i < PRIVATE_VALUES.length; i++)
        {
            if (PRIVATE_VALUES[i].id == id)
                return PRIVATE_VALUES[i];
        }

        // IDs 0 to 15 that have no constant get a new object named "MID:" followed by the ID each
        // call; any other ID gives null.
        if (0 <= id && id <= 15)
            return new SmiManufacturer(id, new StringBuffer().append("MID:").append(id).toString());
        else
            return null;
    }

    public static void main (String[] args)
    {
        // Caches the Class object for this type in manufacturerClass the first time it is needed.
        System.out.println(new StringBuffer()
            .append(manufacturerClass == null ? (manufacturerClass = classForName("com.belverix.smi.SmiManufacturer")) : manufacturerClass)
            .append(" list:")
            .toString());

        for (int i = 0; i < PRIVATE_VALUES.length; i++)
        {
            System.out.println(PRIVATE_VALUES[i]);
        }
    }

    static
    Class
        manufacturerClass;

    static
    Class classForName(String className)
    {
        try
            {
                return Class.forName(className);
            }
        catch (ClassNotFoundException e)
            {
                // A missing class is rethrown as an Error, so callers need not catch a checked
                // exception.
                throw new NoClassDefFoundError(e.getMessage());
            }
    }
}
