/*
 * Sends a child's time request to the server and reports the outcome through runOnUiThread. On
 * success it keeps the returned id in the activity, starts its tick runnable and runs onSuccess.
 * On any failure it runs onError. In both cases the status text is updated last.
 */
package app.agent.util;

import com.minevel.agent.BlockActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class RequestTask implements Function0 {
    public final BlockActivity activity;
    public final String type;
    public final String appKey;
    public final String label;
    public final String reason;
    public final Function0 onError;
    public final Function0 onSuccess;

    public RequestTask(BlockActivity activity, String type, String appKey, String label, String reason, Function0 onError, Function0 onSuccess) {
        this.activity = activity;
        this.type = type;
        this.appKey = appKey;
        this.label = label;
        this.reason = reason;
        this.onError = onError;
        this.onSuccess = onSuccess;
    }

    @Override
    public final Object invoke() {
        BlockActivity activity = this.activity;
        Function0 onSuccess = this.onSuccess;
        String message;
        try {
            // Any exception, including a network failure or a response without an integer id,
            // skips the rest of this block. pendingRequestId then keeps its old value and
            // tickRunnable is not posted.
            activity.pendingRequestId = new ShieldClient(new ShieldClient(activity)).createRequest(type, appKey, label, reason).getInt("id");
            activity.mainHandler.post(activity.tickRunnable);
            // A ViewUpdateRunnable of kind 1 runs onSuccess, then shows and starts the game.
            activity.runOnUiThread(new ViewUpdateRunnable(onSuccess, activity));
            message = "Asked! Your parent will choose how much time to give…";
        } catch (Exception ex) {
            activity.runOnUiThread(new ActionRunnable(0, onError));
            message = "Couldn't reach your parent right now. Check the internet and try again.";
        }
        activity.runOnUiThread(new ViewUpdateRunnable(activity, message));
        return Unit.INSTANCE;
    }
}
