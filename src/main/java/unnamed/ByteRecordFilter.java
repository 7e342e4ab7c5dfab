/*
 * Record-store filter that accepts a record only when its first byte equals the type code given at
 * construction.
 */
package unnamed;

import javax.microedition.rms.RecordFilter;

final class ByteRecordFilter implements RecordFilter {
    private byte typeCode = 0;

    public ByteRecordFilter(byte typeCode) {
        this.typeCode = typeCode;
    }

    public final boolean matches(byte[] candidate) {
        if (candidate[0] == this.typeCode) {
            return true;
        }
        return false;
    }
}
