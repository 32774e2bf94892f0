/*
 * Forwards a click to the host's b method, passing the Button stored at construction;
 * ViewFactory.createButton sets it as that button's listener.
 */
package app.agent.util;

import android.view.View;
import android.widget.Button;

import k.l_2;

// 버튼이 눌리면 콜백에 그 버튼을 넘긴다.
public final class ButtonClickListener implements View.OnClickListener {

    public final Button button;
    public final l_2 host;

    public ButtonClickListener(l_2 host, Button button) {
        this.host = host;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        host.b(this.button);
    }
}
