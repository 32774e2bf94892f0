/*
 * Pads a view by the system window insets so its content stays clear of the system bars and, on
 * API 30 and later, the on-screen keyboard. The insets are returned unconsumed so child views
 * still receive them.
 */
package app.agent.util;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= 30) {
            // 모든 시스템 바 + IME(키보드) insets 통합 (API 30+).
            Insets ix = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            v.setPadding(ix.left, ix.top, ix.right, ix.bottom);
        } else {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        }
        return insets;
    }
}
