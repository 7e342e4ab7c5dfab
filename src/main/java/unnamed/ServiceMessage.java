/*
 * Holds one message's kind, command number, key, value, title and extra arguments.
 */
package unnamed;

import java.util.Vector;

public final class ServiceMessage
{
    public byte kind = 1;
    public int command;
    public String key;
    public String value;
    public String title;
    public Vector args;

    public ServiceMessage(byte kind, int command, String key, String value, Vector args)
    {
        this.kind = kind;
        this.command = command;
        this.key = key;
        this.value = value;

        ByteUtil.ensureReady();
        this.args = args;
    }

    public final void addEntry(Object obj)
    {
        // The constructor may store a null list; the first entry then creates one growing one slot
        // at a time.
        if (args == null)
        {
            args = new Vector(1, 1);
        }
        args.addElement(obj);
    }

}
