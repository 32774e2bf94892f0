/*
 * Polls one time request: fetches /requests/<id> from the server and passes the request object, or
 * null on failure, to a DeferredAction of kind 0 on the UI thread. The activity and the
 * ServiceTask to reschedule go along with it.
 */
package app.agent.util;

import android.app.Activity;

import com.minevel.agent.BlockActivity;

import org.json.JSONObject;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class FetchRequestTask implements Function0 {
    public final ServiceTask service;
    public final BlockActivity activity;
    public final int requestId;

    public FetchRequestTask(ServiceTask service, BlockActivity activity, int requestId) {
        this.service = service;
        this.activity = activity;
        this.requestId = requestId;
    }

    @Override
    public final Object invoke() {
        Activity activity = this.activity;
        int requestId = this.requestId;
        Object none = null;
        Object jsonObject;
        try {
            ShieldClient client = new ShieldClient(new ShieldClient(activity));
            // For requestId 42 the path is /requests/42, and the response's request field is
            // taken.
            jsonObject = client.request(client.buildUrl("/requests/" + requestId), "GET", null, true).getJSONObject("request");
            Intrinsics.checkNotNullExpressionValue(jsonObject, "getJSONObject(...)");
        } catch (Throwable error) {
            jsonObject = new Result.Failure(error);
        }
        // Every throwable becomes null here, so a failed fetch is handled like an undecided
        // request and is polled again.
        JSONObject request = (JSONObject) (!(jsonObject instanceof Result.Failure) ? jsonObject : none);
        activity.runOnUiThread(new DeferredAction(request, activity, service, 0));
        return Unit.INSTANCE;
    }
}
