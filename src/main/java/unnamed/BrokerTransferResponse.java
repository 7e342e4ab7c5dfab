/*
 * Reads a broker transfer reply from a JceInputStream by field tag, keeping the id, result code,
 * message, status and an optional payload.
 */
package unnamed;

import java.io.IOException;

public final class BrokerTransferResponse extends Persistable
{ 
	public String transferId = "";
	public short resultCode;
	public String resultMessage = "";
	public int status;
	public BrokerSecurityResponse payload;
	
	public final String getName()
	{
		return "MTT.BrokerTransferResponse";
	}

	public final void readFrom(JceInputStream stream) throws IOException
	{
		this.transferId = stream.readString(0, true);
		// The int is narrowed to short, so 40000 would become -25536.
		this.resultCode = (short)stream.readInt(1, true);
		this.resultMessage = stream.readString(2, true);
		// Tags 3 to 6 and the optional tag 8 are read but their values are not kept, and tag 9 is
		// never read.
		stream.readInt(3, true);
		stream.readString(4, true);
		stream.readInt(5, true);
		stream.readString(6, true);
		this.status = (int)stream.readInt(7, true);
		stream.readString(8, false);
		this.payload = new BrokerSecurityResponse();
		// Tag 10 is optional.
		this.payload = ((BrokerSecurityResponse)stream.readObject(this.payload, 10, false));
	}
}
