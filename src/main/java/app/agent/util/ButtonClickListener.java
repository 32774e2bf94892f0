/*
 * Forwards a click to the host's invoke method, passing the Button stored at construction;
 * ViewFactory.createButton sets it as that button's listener.
 */
package app.agent.util;

import android.view.View;
import android.widget.Button;

import kotlin.jvm.functions.Function1;

// 버튼이 눌리면 콜백에 그 버튼을 넘긴다.
public final class ButtonClickListener implements View.OnClickListener {

    public final Button button;
    public final Function1 host;

    public ButtonClickListener(Function1 host, Button button) {
        this.host = host;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        host.invoke(this.button);
    }
}
