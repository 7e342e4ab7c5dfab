/*
 * Layout box for one parsed element. It holds the element's rectangle, its kind, and a slice of a
 * shared byte buffer where the element's attributes sit as tag and operand records. The attribute
 * getters walk that slice with FormParser, reading each tag and skipping operands by their length
 * until the key is found. When children are set, the geometry queries use the children's
 * rectangles instead of the node's own.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public class LayoutNode {
    public int left;
    public int top;
    public int width;
    public int height;
    public short kind;
    public int dataOffset;
    public int dataLength;
    /**
     * Shared buffer; only the bytes from dataOffset up to dataOffset + dataLength belong to this
     * node.
     */
    public DataBlock source;
    public LayoutNode[] children;
    public int index = 0;
    public boolean disabled;
    public boolean hidden;
    public int state = 0;

    public LayoutNode(DataBlock source) {
        this.source = source;
    }

    /**
     * Copies geometry, the data slice, kind and the disabled flag. The children array is shared,
     * not cloned, and source, index, hidden and state are left unchanged.
     */
    public final void copyFrom(LayoutNode other) {
        left = other.left;
        top = other.top;
        dataLength = other.dataLength;
        dataOffset = other.dataOffset;
        height = other.height;
        children = other.children;
        kind = other.kind;
        width = other.width;
        disabled = other.disabled;
    }

    /**
     * Only keys with operand kind 0, a length-prefixed byte run, can hold strings; any other key
     * gives null at once. The bytes are copied, passed through normalizeLeadingNewline and decoded
     * as UTF-8. Returns null when the key is absent, and the empty string if UTF-8 is unsupported.
     */
    public String getString(short key) {
        if (FormParser.operandKind(key) != 0) {
            return null;
        }
        int pos = dataOffset;
        byte[] data = source.data;
        while (pos < dataOffset + dataLength) {
            short tag = FormParser.readTag(data, pos);
            pos += FormParser.tagSize(data, pos);
            if (key == tag) {
                int length = FormParser.readLength(data, pos);
                int valueOffset = pos + FormParser.lengthFieldSize(data, pos);
                byte[] bytes = new byte[length];
                System.arraycopy(data, valueOffset, bytes, 0, length);
                FormParser.normalizeLeadingNewline(bytes);
                String result = "";
                try {
                    result = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    // keep empty string
                }
                return result;
            }
            // The operand length decides where the next tag starts, so records can only be read in
            // order from dataOffset.
            pos += FormParser.operandLength(data, tag, pos);
        }
        return null;
    }

    /**
     * The first record with the key decides by operand kind. Kind 0 is true only for a one-byte
     * value that is nonzero, and kinds 1, 2 and 4 are true when the byte, short or int is nonzero.
     * Other kinds skip the operand and keep scanning. An absent key gives false.
     */
    public boolean getBoolean(short key) {
        int pos = dataOffset;
        byte[] data = source.data;
        while (pos < dataOffset + dataLength) {
            short tag = FormParser.readTag(data, pos);
            pos += FormParser.tagSize(data, pos);
            if (key == tag) {
                switch (FormParser.operandKind(key)) {
                    case 0: {
                        int length = FormParser.readLength(data, pos);
                        int valueStart = pos + FormParser.lengthFieldSize(data, pos);
                        if (length == 1 && data[valueStart] != 0) {
                            return true;
                        }
                        return false;
                    }
                    case 1: {
                        if (data[pos] != 0) {
                            return true;
                        }
                        return false;
                    }
                    case 2: {
                        if (FormParser.readShort(data, pos) != 0) {
                            return true;
                        }
                        return false;
                    }
                    case 4: {
                        if (FormParser.readInt(data, pos) != 0) {
                            return true;
                        }
                        return false;
                    }
                    default:
                        // Other kinds are no boolean: the operand is skipped below.
                        break;
                }
            }
            pos += FormParser.operandLength(data, tag, pos);
        }
        return false;
    }

    /**
     * FormParser does the lookup using the node's kind as well as the key.
     */
    public int getInt(short key) {
        return FormParser.findOperandValue(kind, key, dataOffset, dataLength, source.data);
    }

    /**
     * With children, the box spans from the leftmost to the rightmost child and from the first
     * child's top to the last child's bottom, so children must be in top-to-bottom order. Example:
     * children (10,0,50,20) and (0,20,30,20) give Rect(0,0,60,40).
     */
    public final Rect getBounds() {
        if (children == null || children.length == 0) {
            return new Rect(left, top, width, height);
        }
        int left = children[0].left;
        int right = children[0].left + children[0].width;
        for (int i = 1; i < children.length; i++) {
            if (children[i].left < left) {
                left = children[i].left;
            }
            if (children[i].left + children[i].width > right) {
                right = children[i].left + children[i].width;
            }
        }
        return new Rect(left, children[0].top,
                right - left,
                children[children.length - 1].top
                        + children[children.length - 1].height
                        - children[0].top);
    }

    /**
     * With children, only a hit on some child's rectangle counts; gaps between children do not.
     */
    public final boolean containsPoint(int x, int y) {
        if (children == null || children.length == 0) {
            if (new Rect(left, top, width, height).contains(x, y)) {
                return true;
            }
        } else {
            for (int i = 0; i < children.length; i++) {
                LayoutNode child = children[i];
                if (new Rect(child.left, child.top, child.width, child.height).contains(x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the node's own rectangle when it has no children; otherwise it is true if any child's
     * rectangle intersects.
     */
    public final boolean overlaps(Rect other) {
        if (children == null || children.length == 0) {
            if (new Rect(left, top, width, height).intersects(other)) {
                return true;
            }
        } else {
            for (int i = 0; i < children.length; i++) {
                LayoutNode child = children[i];
                if (new Rect(child.left, child.top, child.width, child.height).intersects(other)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With children, the rectangle must fit inside a single child, not inside their union.
     */
    public final boolean contains(Rect other) {
        if (children == null || children.length == 0) {
            if (new Rect(left, top, width, height).containsRect(other)) {
                return true;
            }
        } else {
            for (int i = 0; i < children.length; i++) {
                LayoutNode child = children[i];
                if (new Rect(child.left, child.top, child.width, child.height).containsRect(other)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Disabled nodes are never interactive. Kind 3 needs value 2 or 93 for key 12, or key 200 not
     * equal to Integer.MIN_VALUE. Kind 21 is inactive only when key 102 reads "disabled" or "true"
     * ignoring case and key 200 equals Integer.MIN_VALUE. Kinds 22, 23, 36, 49 and 50 are always
     * interactive, and any other kind is not.
     */
    public boolean isInteractive() {
        boolean interactive = false;
        if (!disabled) {
            switch (kind) {
                case 3: {
                    short value;
                    if ((value = (short) getInt((short) 12)) != 2
                            && value != 93
                            && getInt((short) 200) == Integer.MIN_VALUE) {
                        break;
                    }
                    interactive = true;
                    break;
                }
                case 21: {
                    String value;
                    if ((value = getString((short) 102)) == null
                            || (!value.equalsIgnoreCase("disabled")
                            && !value.equalsIgnoreCase("true"))
                            || getInt((short) 200) != Integer.MIN_VALUE) {
                        interactive = true;
                        break;
                    }
                    interactive = false;
                    break;
                }
                case 22:
                case 23:
                case 36:
                case 49:
                case 50:
                    interactive = true;
                    break;
            }
        }
        return interactive;
    }

    /**
     * Kinds 3 and 49 are selectable when enabled, whatever their attributes.
     */
    public final boolean isSelectable() {
        if (!disabled && (kind == 3 || kind == 49)) {
            return true;
        }
        return false;
    }
}
