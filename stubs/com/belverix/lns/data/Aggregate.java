// Stand-in for the LonWorks type catalog, knowing only SNVT_switch, SNVT_lux, SNVT_count,
// SNVT_temp_p and SNVT_occupancy.
package com.belverix.lns.data;

import java.io.IOException;

/**
 * A structure: its members are read and written one after the other.
 */
public class Aggregate implements HolderInterface
{
    /** One field of a structure. */
    public static class Member
    {
        String programName;
        String name;
        String comment;
        String unit;
        HolderInterface holder;

        public Member (String programName, String name, String comment, String unit, HolderInterface holder) {
            this.programName = programName;
            this.name = name;
            this.comment = comment;
            this.unit = unit;
            this.holder = holder;
        }

        /** Field name as in the type definition, for example "value". */
        public String getProgramName() { return programName; }
        public String getName() { return name; }
        public String getComment() { return comment; }
        /** May be null. */
        public String getUnit() { return unit; }
        public HolderInterface getHolder() { return holder; }
    } // Member

    Member[] members;

    public Aggregate (Member[] members) {
        this.members = members;
    }

    public int getChildCount() { return members.length; }
    public Member getMember (int i) { return members[i]; }

    public void readFrom (NeuronInputStream in) throws IOException {
        for (int i = 0; i < members.length; i++)
            members[i].holder.readFrom (in);
    }

    public void writeTo (NeuronOutputStream out) throws IOException {
        for (int i = 0; i < members.length; i++)
            members[i].holder.writeTo (out);
    }

    public double getMin() { return Double.NaN; }
    public double getMax() { return Double.NaN; }
    public int intValue() { return 0; }
} // Aggregate
