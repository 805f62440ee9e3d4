// Stand-in for the app's backend: one API call's handler (answers the whole JSON envelope).
package stubserver;

import com.google.gson.JsonObject;

public interface Handler {
    JsonObject handle(Req r) throws Exception;
}
