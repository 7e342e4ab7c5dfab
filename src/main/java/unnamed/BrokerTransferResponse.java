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

	public final void save(dl stream) throws IOException
	{
		// Fields are read in tag order 0 to 8. Values for tags 3 to 6 and 8 are read but
		// discarded, and tag 9 is not read.
		this.transferId = stream.b(0, true);
		this.resultCode = (short)(int)stream.a(1, true);
		this.resultMessage = stream.b(2, true);
		stream.a(3, true);
		stream.b(4, true);
		stream.a(5, true);
		stream.b(6, true);
		this.status = (int)stream.a(7, true);
		stream.b(8, false);
		// A fresh payload serves as the template for tag 10. The stream's result replaces it.
		this.payload = new BrokerSecurityResponse();
		this.payload = ((BrokerSecurityResponse)stream.a(this.payload, 10, false));
	}
}
