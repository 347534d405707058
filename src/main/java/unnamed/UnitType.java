package unnamed;

/**
 * One enemy type of the units file. category picks the wave icon (0 infantry, 1 tank, 2
 * aircraft); moveType 2 flies straight for the exit, 1 marks vehicles. A shielded unit can only be
 * aimed at while a radar (tower 4) holds it.
 */
public final class UnitType {
    public int category;
    public int moveType;
    public boolean shielded;
    public boolean goalFlag;

    /**
     * Record layout: category, moveType, shielded, goalFlag, one byte each.
     */
    public final void read(ByteReader reader) {
        category = reader.readByte();
        moveType = reader.readByte();
        shielded = reader.readByte() == 1;
        goalFlag = reader.readByte() == 1;
    }
}
