/*
 * Stand-in for the product's page proxy, which cannot be had. Writes the laid-out binary page
 * format that the client's FormParser reads: 6 leading bytes, the root record (tag 33), then one
 * record per node: tag, length, left/top/width/height as varints (none for kind 8), attributes.
 * A tag is one byte, or 0xFF and the tag - 256; a length is one byte, or 0xFF and 4 bytes; an
 * attribute's operand is sized by its tag as FormParser.operandKind says.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

final class PageWriter {

    /** Node kinds (FormParser.parseElements). */
    static final int TEXT = 3;
    static final int META = 8;
    static final int RULE_OR_CHECK = 15;
    static final int FILE = 19;
    static final int BUTTON = 21;
    static final int SELECT = 22;
    static final int INPUT = 30;
    static final int IMAGE = 36;
    static final int LINK = 49;

    /** Attribute tags. */
    static final int A_COLOR = 7;
    static final int A_BACKGROUND = 8;
    static final int A_TYPE = 12;
    static final int A_CHILDREN = 13;
    static final int A_ALT = 72;
    static final int A_CHECKED = 83;
    static final int A_HREF = 110;
    static final int A_METHOD = 125;
    static final int A_MULTIPLE = 126;
    static final int A_NAME = 127;
    static final int A_ENCTYPE = 103;
    static final int A_ROWS = 138;
    static final int A_SELECTED = 144;
    static final int A_SRC = 148;
    static final int A_TEXT = 155;
    static final int A_TITLE = 156;
    static final int A_INPUT_TYPE = 157;
    static final int A_VALUE = 160;
    static final int A_LABEL = 182;
    static final int A_FORM = 201;

    /** Operand sizes by tag, as FormParser.operandKind: 2, 4 or 1 bytes, 3 = a length with no
     * payload, 0 = length and bytes. */
    static int operandKind(int tag) {
        switch (tag) {
            case 0: case 3: case 4: case 9: case 11:
                return 2;
            case 7: case 8: case 206: case 208: case 210: case 212: case 214:
                return 4;
            case 12: case 14: case 202: case 205: case 207: case 209: case 211: case 213:
                return 1;
            case 77: case 92: case 109: case 123: case 138: case 146: case 165: case 199:
            case 200: case 201: case 204:
                return 3;
            default:
                return 0;
        }
    }

    /** The attributes of one node, written in the order they are added. */
    static final class Attrs {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Attrs tagOnly(int tag) {
            writeTag(out, tag);
            return this;
        }

        /** A number attribute, sized by the tag's operand kind. */
        Attrs num(int tag, int value) {
            writeTag(out, tag);
            switch (operandKind(tag)) {
                case 1:
                    out.write(value);
                    break;
                case 2:
                    out.write(value >> 8);
                    out.write(value);
                    break;
                case 4:
                    writeInt(out, value);
                    break;
                case 3:
                    writeLength(out, value);
                    break;
                default:
                    // a kind-0 number: big-endian bytes, as FormParser.findOperandValue reads them
                    writeLength(out, 1);
                    out.write(value);
            }
            return this;
        }

        Attrs str(int tag, String value) {
            if (value == null) {
                return this;
            }
            byte[] b = value.getBytes(StandardCharsets.UTF_8);
            return bytes(tag, b);
        }

        Attrs bytes(int tag, byte[] b) {
            writeTag(out, tag);
            writeLength(out, b.length);
            out.write(b, 0, b.length);
            return this;
        }

        /** Bytes written as they are (option lists of a select). */
        Attrs raw(byte[] b) {
            out.write(b, 0, b.length);
            return this;
        }

        byte[] toByteArray() {
            return out.toByteArray();
        }
    }

    /** One node record: kind, length, geometry (not for kind 8), attributes. */
    static byte[] node(int kind, int left, int top, int width, int height, Attrs attrs) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (kind != META) {
            writeVarint(body, Math.max(0, left));
            writeVarint(body, Math.max(0, top));
            writeVarint(body, Math.max(0, width));
            writeVarint(body, Math.max(0, height));
        }
        byte[] a = attrs.toByteArray();
        body.write(a, 0, a.length);
        ByteArrayOutputStream rec = new ByteArrayOutputStream();
        writeTag(rec, kind);
        byte[] b = body.toByteArray();
        writeLength(rec, b.length);
        rec.write(b, 0, b.length);
        return rec.toByteArray();
    }

    /** The whole page: 6 leading bytes (not read), the root record, the nodes. */
    static byte[] page(int width, int height, String title, byte[] nodes) {
        Attrs root = new Attrs().num(A_BACKGROUND, 0xFFFFFF);
        if (title != null && title.length() > 0) {
            root.str(A_TEXT, title);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[6], 0, 6);
        byte[] r = node(33, 0, 0, width, height, root);
        out.write(r, 0, r.length);
        out.write(nodes, 0, nodes.length);
        return out.toByteArray();
    }

    static void writeTag(ByteArrayOutputStream out, int tag) {
        if (tag >= 255) {
            out.write(0xFF);
            out.write(tag - 256);
        } else {
            out.write(tag);
        }
    }

    static void writeLength(ByteArrayOutputStream out, int n) {
        if (n >= 255) {
            out.write(0xFF);
            writeInt(out, n);
        } else {
            out.write(n);
        }
    }

    static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    /** Groups of 7 bits, most significant first; the high bit marks that another byte follows. */
    static void writeVarint(ByteArrayOutputStream out, int v) {
        int groups = 1;
        while (groups < 5 && (v >>> (7 * groups)) != 0) {
            groups++;
        }
        for (int g = groups - 1; g > 0; g--) {
            out.write(0x80 | ((v >>> (7 * g)) & 0x7F));
        }
        out.write(v & 0x7F);
    }
}
