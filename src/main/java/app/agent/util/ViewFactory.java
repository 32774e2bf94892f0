/*
 * Builds the app's UI in code for one activity. The constructor picks a light or dark palette once
 * from the night-mode setting, and every builder method uses those colors and converts sizes with
 * dp. A typical screen is a column from createColumn that holds cards, texts, inputs and buttons,
 * wrapped by createScrollContainer, which adds the inset padding listener. Each button gets a
 * ButtonClickListener that hands the button to the supplied Function1 callback.
 */
package app.agent.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import kotlin.jvm.functions.Function1;

public final class ViewFactory {

    public final Activity activity;
    // 시스템 다크모드를 따른 팔레트.
    public final int bgColor, cardColor, textColor, mutedTextColor,
            accentColor, accentTextColor, successColor, errorColor;

    public ViewFactory(Activity activity) {
        this.activity = activity;
        // Only the night bits of uiMode are compared, so other mode bits do not matter; the
        // palette is fixed here and does not change if the mode changes later.
        boolean dark = (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        bgColor = Color.parseColor(dark ? "#11141B" : "#F6F7FB");
        cardColor = dark ? Color.parseColor("#1A1E27") : Color.WHITE;
        textColor = Color.parseColor(dark ? "#E8EBF2" : "#1B1F2A");
        mutedTextColor = Color.parseColor(dark ? "#9AA3B5" : "#5F6878");
        accentColor = Color.parseColor(dark ? "#7B93FF" : "#3B5BDB");
        accentTextColor = dark ? Color.parseColor("#0D1020") : Color.WHITE;
        successColor = Color.parseColor(dark ? "#69DB7C" : "#2B8A3E");
        errorColor = Color.parseColor(dark ? "#FF8787" : "#C92A2A");
    }

    // ── 기본 텍스트 (flags & 2 이면 textColor, 16sp) ─────────────────────────
    public static TextView createTextDefault(ViewFactory v, String text, int color, int flags) {
        // Bit 2 of flags replaces the given color with the palette text color; other bits are
        // ignored.
        if ((flags & 2) != 0) color = v.textColor;
        return v.createText(text, color, 16f);
    }

    // ── 행 LayoutParams (MATCH_PARENT × WRAP_CONTENT, weight=0) ──────────────
    public static LinearLayout.LayoutParams rowParams(ViewFactory v, int topDp, int flags) {
        // Bit 2 of flags sets the top margin to zero, so rowParams(v, 12, 2) gives a margin of 0.
        if ((flags & 2) != 0) topDp = 0;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2, 0f);
        lp.topMargin = v.dp(topDp);
        return lp;
    }

    public ScrollView createScrollContainer(LinearLayout content) {
        ScrollView sv = new ScrollView(activity);
        sv.setBackgroundColor(bgColor);
        // Lets content scroll under the inset padding instead of being clipped at it.
        sv.setClipToPadding(false);
        sv.addView(content);
        sv.setOnApplyWindowInsetsListener(new InsetsPaddingListener());
        return sv;
    }

    // ── LinearLayout 기본 설정 ─────────────────────────────────────────────
    public LinearLayout createColumn(int paddingDp) {
        LinearLayout l = new LinearLayout(activity);
        l.setOrientation(LinearLayout.VERTICAL);
        // The same converted padding is applied to all four sides.
        int p = dp(paddingDp);
        l.setPadding(p, p, p, p);
        return l;
    }

    // ── 카드 배경 적용된 컨테이너 ──────────────────────────────────────────
    public LinearLayout createCard(View... children) {
        LinearLayout c = createColumn(16);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(14));
        bg.setColor(cardColor);
        c.setBackground(bg);
        // Children are added in argument order; with no arguments an empty card is returned.
        for (View child : children) c.addView(child);
        return c;
    }

    // ── 텍스트뷰 ──────────────────────────────────────────────────────────
    public TextView createText(String text, int textColor, float sizeSp) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextSize(sizeSp);
        tv.setTextColor(textColor);
        tv.setLineSpacing(0, 1.2f);
        return tv;
    }

    public TextView createBoldText(String text, float sizeSp) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextSize(sizeSp);
        // Keeps the current typeface family and only switches it to bold.
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        tv.setTextColor(textColor);
        return tv;
    }

    // ── 입력 필드 ─────────────────────────────────────────────────────────
    public EditText createEditText(int inputType, String hint) {
        EditText edit = new EditText(activity);
        edit.setHint(hint);
        edit.setInputType(inputType);
        edit.setTextSize(18f);
        edit.setTextColor(textColor);
        edit.setHintTextColor(mutedTextColor);
        return edit;
    }

    // ── 버튼 ──────────────────────────────────────────────────────────────
    public Button createButton(String label, boolean primary, Function1 onClick) {
        Button b = new Button(activity);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(16f);
        b.setTextColor(primary ? accentTextColor : textColor);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(12));
        bg.setColor(primary ? accentColor : cardColor);
        // Secondary buttons get a 1dp outline in the muted color with its alpha replaced by 0x60,
        // which is roughly 38% opacity.
        if (!primary) bg.setStroke(dp(1), (mutedTextColor & 0xFFFFFF) | 0x60000000);
        b.setBackground(bg);
        int pad = dp(16);
        b.setPadding(pad, dp(12), pad, dp(12));
        b.setOnClickListener(new ButtonClickListener(onClick, b));
        return b;
    }

    public int dp(int v) {
        float d = (float) v;
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // The cast truncates: 14 dp at density 2.75 is 38.5 and becomes 38 px.
        return (int) (d * dm.density);
    }
}
