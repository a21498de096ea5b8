/*
 * Base for generators that answer an OkHttp Request with a locally built Response, keeping the
 * Android Context that subclasses reach through getContext().
 */
package co.evmetec.network2.v2.responses;

import android.content.Context;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

public abstract class AbsMockResponseGenerator {

    private Context context;

    public AbsMockResponseGenerator(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public abstract Response createMockResponse(Request request) throws IOException;
}
