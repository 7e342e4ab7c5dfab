package unnamed;

/**
 * Pairs a type code with its text value.
 */
public final class TypedValue
{
public byte type;
public String text;

public TypedValue(byte type, String text)
{
    this.type = type;
    this.text = text;
}



}
