package unnamed;

import java.util.Vector;

public final class ServiceMessage
{
    public byte kind = 1;
    public int id;
    public String key;
    public String value;
    public String title;
    public Vector entries;

    public ServiceMessage(byte kind, int id, String key, String value, Vector entries)
    {
        this.kind = kind;
        this.id = id;
        this.key = key;
        this.value = value;

        ByteUtil.ensureReady();
        this.entries = entries;
    }

    /**
     * The entries vector is created on first use, so entries may stay null until something is
     * added.
     */
    public final void addEntry(Object obj)
    {
        if (entries == null)
        {
            entries = new Vector(1, 1);
        }
        entries.addElement(obj);
    }

}
