/*
 * Packs several small callbacks into one class. The no-argument form re-enables a Button, and the
 * three-argument form writes the game's score line into a TextView. The one-argument form picks
 * its action by kind. What view holds depends on the form and kind used: a Button, TextView,
 * BlockActivity, Function0, RingActivity or AbstractCollection.
 */
package app.agent.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.minevel.agent.BlockActivity;
import com.minevel.agent.RingActivity;

import kotlin.Unit;
import kotlin.collections.AbstractCollection;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ButtonAction implements Function1, Function0 {
    public final int kind;
    public final Object view;

    public ButtonAction(int kind, Object view) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public Object invoke() {
        View view = (Button) this.view;
        view.setEnabled(true);
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object arg) {
        int kind = this.kind;
        Unit unit = Unit.INSTANCE;
        Object view = this.view;
        switch (kind) {
            case 1: {
                BlockActivity activity = (BlockActivity) view;
                Button button = (Button) arg;
                Intrinsics.checkNotNullParameter(button, "it");
                // The intent has action MAIN and category HOME, so the home screen opens; the
                // block activity then finishes.
                activity.startActivity(new Intent("android.intent.action.MAIN").addCategory("android.intent.category.HOME").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                activity.finish();
                break;
            }
            case 3: {
                Function0 callback = (Function0) view;
                Button b = (Button) arg;
                Intrinsics.checkNotNullParameter(b, "it");
                callback.invoke();
                break;
            }
            case 4: {
                Activity activity = (RingActivity) view;
                Button button = (Button) arg;
                Intrinsics.checkNotNullParameter(button, "it");
                // Ringing is stopped before the ring screen closes.
                RingController.stopRinging(activity);
                activity.finish();
                break;
            }
            default:
                // Kinds 0, 2 and any unlisted value land here and need view to be an
                // AbstractCollection. An element that is the collection itself prints as a marker,
                // so the collection's text form can't recurse into itself.
                return arg == (AbstractCollection) view ? "(this Collection)" : String.valueOf(arg);
        }
        return unit;
    }

    public void invoke(Integer score, Integer bestScore, Object target) {
        TextView view = (TextView) this.view;
        int scoreValue = score;
        int bestValue = bestScore;
        BubbleColor color = (BubbleColor) target;
        Intrinsics.checkNotNullParameter(color, "target");
        // For score 3, best 7 and a target with name red and shade light, the label reads Pop the
        // red light ones! followed by Score 3 · Best 7.
        view.setText("Pop the " + color.name + " " + color.shade + " ones!   Score " + scoreValue + " · Best " + bestValue);
    }
}
