/*
 * Request header record that writes its four fields (request type, user id, session key and device
 * id) to a tagged stream under tags 0, 1, 2 and 4.
 */
package unnamed;

import java.io.IOException;

public final class BaseRequest extends Persistable {
    public int requestType = 0;
    public String userId = "";
    public String sessionKey = "";
    public String deviceId = "";

    public final String getName() {
        return "MTT.FBBaseReq";
    }

    public final void writeTo(JceInputStream os) throws IOException {
        os.write(this.requestType, 0);
        os.write(this.userId, 1);
        os.write(this.sessionKey, 2);
        os.write(this.deviceId, 4);
    }
}
