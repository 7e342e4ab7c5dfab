package unnamed;

/**
 * Pairs a type code with its text value.
 */
public final class TypedValue
{
public byte type;
public String text;
/** the page data the value was taken from, if any */
public byte[] data;

public TypedValue(byte type, String text)
{
    this.type = type;
    this.text = text;
}



}
