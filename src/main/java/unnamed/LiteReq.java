/*
 * Holds the fields of a request and writes them as tagged values in writeTo, where the flags bit
 * mask decides which groups of tags are emitted. Tags 0 to 6, 8, 9, 99 and 118 are written on
 * every call, and tags 7 and 10 to 12 only when their strings are non-null. The other groups
 * depend on flag bits 0x1, 0x4, 0x8, 0x10, 0x20, 0x40 and 0x80, so callers set the public fields
 * and flags before writeTo runs.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class LiteReq extends Persistable {
  /**
   * Bit mask read by writeTo. For example, flags 0x5 adds tags 30 to 34, 80 to 93, 96 to 98 and
   * 100, plus 110 when itemList is set; tags 32 to 34, 88 and 96 are skipped when their arrays are
   * null.
   */
  public int flags;
  private String accountName = "";

  public byte[] token = new byte[0];

  public String deviceId = "";

  public String platform = "";

  private String userAgent = "";

  private String channel = "";

  private String extraInfo = "";

  public int clientType = 1;

  public boolean needAck = true;

  public String refererUrl = "";

  private String signature = "";

  public String sourceTag = "";
  /** Language of the request; not written, the server learns it from tag 112 (multi_lang). */
  public short language;

  public byte[] payload = new byte[0];

  public int resultCode;

  private byte[] ticketA = new byte[0];

  private byte[] ticketB = new byte[0];

  private byte[] ticketC = new byte[0];

  public Vector itemList = null;

  public int pageSize = 3;

  public byte screenDepth = 24;

  public String keyword = "";

  public int screenWidth = 240;

  public int screenHeight = 320;

  public int fontSize = 16;

  public int densityFlag = 1;

  public byte[] capabilityData;

  public short networkType = 3;

  private int cellId = -1;

  public int lac = -1;

  public int mcc = -1;

  public int mnc = -1;

  public byte[] wifiData;

  public int signalStrength;

  public int batteryLevel;

  public int retryCount = 1;

  private int protocolVersion = 1;

  public int sequence = 1;

  public String model = "";

  public String manufacturer = "";

  public String operator = "";

  public String remark = "";

  public Vector optionList = null;

  public int mode = 0;

  public int groupId;

  public Vector recordList = new Vector();

  public Vector extraRecords = new Vector();

  public final void writeTo(JceInputStream out) throws IOException {
    out.write(this.flags, 0);
    out.write(this.accountName, 1);
    out.write(this.token, 2);
    out.write(this.deviceId, 3);
    out.write(this.platform, 4);
    out.write(this.userAgent, 5);
    out.write(this.channel, 6);
    if (this.extraInfo != null)
      out.write(this.extraInfo, 7);
    out.write(this.clientType, 8);
    out.write(this.needAck, 9);
    if (this.refererUrl != null)
      out.write(this.refererUrl, 10);
    if (this.signature != null)
      out.write(this.signature, 11);
    if (this.sourceTag != null)
      out.write(this.sourceTag, 12);
    if ((this.flags & 0x1) == 1) {
      out.write(this.payload, 30);
      // Tag 31 always carries a literal 0, not a field value.
      out.write(0, 31);
      if (this.ticketA != null)
        out.write(this.ticketA, 32);
      if (this.ticketB != null)
        out.write(this.ticketB, 33);
      if (this.ticketC != null)
        out.write(this.ticketC, 34);
    }
    if ((this.flags & 0x4) == 4) {
      out.write(this.pageSize, 80);
      out.write(this.screenDepth, 81);
      out.write(this.keyword, 82);
      // Tag 83 likewise always carries a literal 0.
      out.write(0, 83);
      out.write(this.screenWidth, 84);
      out.write(this.screenHeight, 85);
      out.write(this.fontSize, 86);
      out.write(this.densityFlag, 87);
      if (this.capabilityData != null)
        out.write(this.capabilityData, 88);
      out.write(this.networkType, 89);
      out.write(this.cellId, 90);
      out.write(this.lac, 91);
      out.write(this.mcc, 92);
      out.write(this.mnc, 93);
    }
    // Bit 0x8 writes the screen size under the same tags 84 and 85 used by bit 0x4, plus model and
    // manufacturer.
    if ((this.flags & 0x8) == 8) {
      out.write(this.screenWidth, 84);
      out.write(this.screenHeight, 85);
      out.write(this.model, 94);
      out.write(this.manufacturer, 95);
    }
    // The 0x4 group resumes here with tags 96 to 98, after the 0x8 device fields.
    if ((this.flags & 0x4) == 4) {
      if (this.wifiData != null)
        out.write(this.wifiData, 96);
      out.write(this.signalStrength, 97);
      out.write(this.batteryLevel, 98);
    }
    out.write(this.sequence, 99);
    if ((this.flags & 0x4) == 4)
      out.write(this.retryCount, 100);
    // Tag 110 is written at most once: here under 0x1, or below under 0x10 only when 0x1 is clear.
    if ((this.flags & 0x1) == 1 && this.itemList != null)
      out.write(this.itemList, 110);
    if ((this.flags & 0x10) == 16 && (this.flags & 0x1) != 1) {
      if (this.itemList != null)
        out.write(this.itemList, 110);
      if (this.optionList != null)
        out.write(this.optionList, 111);
    }
    if ((this.flags & 0x20) == 32)
      out.write(this.operator, 112);
    if ((this.flags & 0x40) == 64)
      out.write(this.mode, 117);
    // The field is overwritten from BrowserConfig.dataVersion on every call, so its initializer
    // never reaches the stream.
    this.protocolVersion = BrowserConfig.dataVersion;
    out.write(this.protocolVersion, 118);
    // Bit 0x80 adds groupId and, when they are non-null, the two record vectors.
    if ((this.flags & 0x80) == 128) {
      out.write(this.groupId, 130);
      if (this.recordList != null)
        out.write(this.recordList, 131);
      if (this.extraRecords != null)
        out.write(this.extraRecords, 132);
    }
    // Bit 0x20 also gates remark at tag 135, alongside operator at tag 112.
    if ((this.flags & 0x20) == 32)
      out.write(this.remark, 135);
  }

  /**
   * Returns a fixed type name string for this request.
   */
  public final String getName() {
    return "MTT.LiteReq";
  }
}
