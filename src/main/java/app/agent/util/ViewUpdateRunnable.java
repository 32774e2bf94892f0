/*
 * Updates BlockActivity views and is meant to run on the UI thread. Kind 0, from the first
 * constructor, shows a text in the status view. Kind 1, from the second constructor, runs a
 * callback, reveals the game container and starts the game view if it isn't already running.
 */
package app.agent.util;

import android.view.View;
import android.widget.TextView;

import com.minevel.agent.BlockActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ViewUpdateRunnable implements Runnable {
    public final int kind;
    public final BlockActivity activity;
    public final Object payload;

    public ViewUpdateRunnable(BlockActivity activity, String payload) {
        this.kind = 0;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        int currentKind = kind;
        BlockActivity activity = this.activity;
        Object payload = this.payload;
        switch (currentKind) {
            case 0:
                String text = (String) payload;
                TextView statusView = activity.statusView;
                // statusView is assigned after construction; if it is still null, this always ends
                // in an exception rather than a silent skip.
                if (statusView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("status");
                    throw null;
                }
                statusView.setText(text);
                break;
            default:
                Function0 callback = (Function0) payload;
                callback.invoke();
                View gameBox = activity.gameContainer;
                if (gameBox == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("gameBox");
                    throw null;
                }
                gameBox.setVisibility(View.VISIBLE);
                PopView game = activity.gameView;
                if (game == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("game");
                    throw null;
                }
                // The running check means a repeated post does nothing more. Only the first start
                // pushes score, best score and target to the listener and schedules a redraw on
                // the next animation frame.
                if (!game.running) {
                    game.running = true;
                    game.listener.invoke(game.score, game.bestScore, game.target);
                    game.postInvalidateOnAnimation();
                    break;
                } else {
                    break;
                }
        }
    }

    public ViewUpdateRunnable(Function0 payload, BlockActivity activity) {
        kind = 1;
        this.payload = payload;
        this.activity = activity;
    }
}
