/*
 * Runs a color-matching bubble game drawn entirely in onDraw. Each frame may spawn one bubble,
 * drops expired ones, draws the rest, and requests another frame while the game runs or bubbles
 * remain. onTouchEvent pops the topmost bubble under a finger-down, and only bubbles of the
 * current target color score. After each scoring pop, the score, best score and target go to the
 * ButtonAction listener. The bubble list, target, score and running flag are shared by the drawing
 * and touch paths, which both run on the UI thread. A bubble's poppedAt stays 0 until it is
 * popped and then holds the pop time.
 */
package app.agent.util;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.enums.EnumEntries;
import kotlin.random.Random;

import com.minevel.agent.BlockActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

public final class PopView extends View {
    /**
     * Bubble objects in spawn order, so later entries are drawn on top and are checked first on
     * touch. Popped bubbles stay here until their ring animation ends.
     */
    public final ArrayList bubbles;
    public final ButtonAction listener;
    public final Paint fillPaint;
    public final Paint highlightPaint;
    public final Paint strokePaint;
    public final SharedPreferences prefs;
    public final long lifetimeMillis;
    public final long popDurationMillis;
    /**
     * Time of the last spawn attempt. It is set even when no free position is found, so attempts
     * are at least 650 ms apart.
     */
    public long lastSpawnMillis;
    /**
     * Gates spawning and touch handling, and is cleared when the view leaves the window.
     */
    public boolean running;
    /**
     * Color that must be tapped to score; it starts as BLUE and changes on every fifth point.
     */
    public BubbleColor target;
    public int score;
    /**
     * Highest score, read from and written to the color_pop preferences under the key best.
     */
    public int bestScore;

    public PopView(BlockActivity ctx, ButtonAction listener) {
        super(ctx);
        this.listener = listener;
        this.bubbles = new ArrayList();
        // Flag 1 is Paint.ANTI_ALIAS_FLAG. This paint is recolored for each bubble's body and then
        // for its gloss spot.
        this.fillPaint = new Paint(1);
        final Paint hl = new Paint(1);
        // -1 is opaque white, used for the symbol inside each bubble.
        hl.setColor(-1);
        hl.setStyle(Paint.Style.FILL);
        this.highlightPaint = hl;
        final Paint st = new Paint(1);
        st.setStyle(Paint.Style.STROKE);
        this.strokePaint = st;
        this.prefs = ctx.getSharedPreferences("color_pop", 0);
        this.target = BubbleColor.BLUE;
        this.bestScore = this.prefs.getInt("best", 0);
        // An unpopped bubble lives 2600 ms, and the ring left by a pop lasts 260 ms.
        this.lifetimeMillis = 2600L;
        this.popDurationMillis = 260L;
    }

    @Override
    public final void onDetachedFromWindow() {
        // Stops new spawns and taps. onDraw then keeps invalidating only while bubbles remain, so
        // the frame loop ends once they expire.
        this.running = false;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        final long now = System.currentTimeMillis();
        // Spawns at most one bubble per frame, and only when more than 650 ms have passed since
        // the last attempt.
        if (this.running && now - this.lastSpawnMillis > 650L) {
            int alive = 0;
            Iterator iterator = this.bubbles.iterator();
            while (true) {
                if (!iterator.hasNext()) break;
                Object next = iterator.next();
                // Counts only unpopped bubbles, whose poppedAt is 0, so fading pop rings do not
                // take one of the six slots.
                if (((Bubble) next).poppedAt == 0 && ++alive < 0) {
                    throw new ArithmeticException("Count overflow has happened.");
                }
            }
            boolean shouldSpawn = alive < 6;
            // A zero width means the view has not been laid out yet, which would leave no valid
            // range for the random position below.
            if (shouldSpawn && getWidth() > 0) {
                this.lastSpawnMillis = now;
                // Radius is 9 to 13 percent of the smaller side; on a 1080 by 1920 view that is
                // about 97 to 140 px.
                final float size = ((float) Math.min(getWidth(), getHeight())) * ((float) Random.Default.nextDouble(0.09D, 0.13D));
                for (int attempt = 0; attempt < 12; attempt++) {
                    // Centers keep one radius away from each edge so the whole circle fits on
                    // screen.
                    final float posX = (float) Random.Default.nextDouble((double) size, getWidth() - size);
                    final float posY = (float) Random.Default.nextDouble((double) size, getHeight() - size);
                    boolean overlaps = false;
                    for (Iterator it = this.bubbles.iterator(); it.hasNext(); ) {
                        Bubble b = (Bubble) it.next();
                        float dx = b.posX - posX;
                        float dy = b.posY - posY;
                        // Rejects the spot if the new circle would come within 8 px of any bubble,
                        // popped ones included. After 12 rejections this frame spawns nothing.
                        if ((float) Math.hypot((double) dx, (double) dy) < b.size + size + 8.0F) {
                            overlaps = true;
                            break;
                        }
                    }
                    if (!overlaps) {
                        BubbleColor kind;
                        // 35 percent of bubbles take the target color. The rest take a random
                        // non-target color, so the second branch never yields the target.
                        if (Random.Default.nextFloat() < 0.35F) {
                            kind = this.target;
                        } else {
                            EnumEntries entries = BubbleColor.all;
                            ArrayList others = new ArrayList();
                            Iterator entryIterator = entries.iterator();
                            while (entryIterator.hasNext()) {
                                Object entry = entryIterator.next();
                                BubbleColor color = (BubbleColor) entry;
                                if (color != this.target) {
                                    others.add(entry);
                                }
                            }
                            kind = (BubbleColor) CollectionsKt.random(others, Random.Default);
                        }
                        this.bubbles.add(new Bubble(posX, posY, size, kind, now));
                        break;
                    }
                }
            }
        }
        // drop popped bubbles whose ring has faded and bubbles that lived out their time
        final ArrayList bubbleList = this.bubbles;
        // Compacts the list in place: survivors shift down to removeIndex in their original order,
        // then the tail is cut from the end. For [A expired, B, C expired, D], B moves to 0 and D
        // to 1, removeIndex ends at 2, and indexes 3 then 2 are removed.
        final int size2 = bubbleList.size() - 1;
        int removeIndex;
        if (size2 >= 0) {
            removeIndex = 0;
            int index = 0;
            while (true) {
                final Bubble it2 = (Bubble) bubbleList.get(index);
                // A popped bubble expires 260 ms after its pop. An unpopped one expires once now
                // minus spawnedAt passes 2600 ms.
                boolean expired = it2.poppedAt != 0L && now - it2.poppedAt > this.popDurationMillis || it2.poppedAt == 0L && now - it2.spawnedAt > this.lifetimeMillis;
                if (!expired) {
                    if (removeIndex != index) {
                        bubbleList.set(removeIndex, it2);
                    }
                    ++removeIndex;
                }
                if (index == size2) break;
                ++index;
            }
        } else {
            removeIndex = 0;
        }
        // Skipped when nothing expired, because removeIndex then equals the size.
        if (removeIndex < bubbleList.size() && removeIndex <= (bubbleList.size() - 1)) {
            int last = bubbleList.size() - 1;
            while (true) {
                bubbleList.remove(last);
                if (last == removeIndex) break;
                --last;
            }
        }
        for (final Iterator it3 = this.bubbles.iterator(); it3.hasNext(); ) {
            Bubble b = (Bubble) it3.next();
            long popped = b.poppedAt;
            BubbleColor kind = b.kind;
            float posY = b.posY;
            float posX = b.posX;
            float size = b.size;
            if (popped != 0) {
                // expanding ring that fades out after a bubble was popped
                float t = ((float) (now - b.poppedAt)) / ((float) popDurationMillis);
                // At exactly 260 ms the bubble has not been removed, because the expiry check is
                // strictly greater. Its fully grown ring is skipped here instead.
                float clampedT = AgentUtilsKt.clampUnit(t);
                if (clampedT >= 1.0f) {
                    continue;
                }
                strokePaint.setColor(kind.color);
                // Alpha and stroke width shrink with 1 - t while the radius grows to 1.8 times
                // size. At 130 ms t is 0.5, giving alpha 127 and a radius of 1.4 times size.
                strokePaint.setAlpha((int) (255.0f * (clampedT - 1) * -1));
                strokePaint.setStrokeWidth(2.0F + (0.25F * size * ((clampedT - 1) * -1)));
                canvas.drawCircle(posX, posY, size * (1.0F + (0.8F * clampedT)), strokePaint);
                continue;
            }
            long age = now - b.spawnedAt;
            float lifeT = (float) age;
            // grow in during the first 220 ms, shrink out during the last 300 ms
            float edgeIn = lifeT < 220.0F ? lifeT / 220.0F : (lifeT > lifetimeMillis - 300 ? (lifetimeMillis - lifeT) / 300.0F : 1.0F);
            // With the 2600 ms lifetime, an age of 110 ms gives 110 / 220 = 0.5, and an age of
            // 2450 ms gives (2600 - 2450) / 300 = 0.5.
            float visibleScale = AgentUtilsKt.clampUnit(edgeIn);
            float shimmerX = 0.0F;
            // short sideways shake after a wrong tap
            if (b.wrongTapAt != 0L && now - b.wrongTapAt < 300L) {
                float tickT = ((float) (now - b.wrongTapAt)) / 300.0F;
                // Two full sine periods over 300 ms, with an amplitude of 12 percent of the
                // radius; the offset is back at zero when the shake ends.
                shimmerX = (float) Math.sin(tickT * 4 * 3.141592653589793) * size * 0.12F;
            }
            // Touch tests against the full size, so a bubble still growing or shrinking is
            // hit-tested at its full radius.
            float r = size * visibleScale;
            int cx = kind.color;
            fillPaint.setColor(cx);
            float centerX = posX + shimmerX;
            canvas.drawCircle(centerX, posY, r, fillPaint);
            // Translucent white gloss spot, offset up and to the left of the center.
            fillPaint.setColor(Color.argb(70, 255, 255, 255));
            canvas.drawCircle(centerX - 0.3F * r, posY - 0.3F * r, 0.28F * r, fillPaint);
            float symbolSize = r * 0.38F;
            float av;
            // The symbol follows the color's ordinal: 0 a dot, 1 a triangle, 2 a square, 3 a star.
            // Any further ordinal throws UnexpectedBranchException, so a new BubbleColor needs its
            // own case here.
            switch (kind.ordinal()) {
                case 0:
                    canvas.drawCircle(centerX, posY, symbolSize * 0.75F, highlightPaint);
                    break;
                case 1:
                    av = symbolSize * 0.95F;
                    Path trianglePath = new Path();
                    trianglePath.moveTo(centerX, posY - symbolSize);
                    trianglePath.lineTo(centerX + av, posY + symbolSize * 0.75F);
                    trianglePath.lineTo(centerX - av, posY + symbolSize * 0.75F);
                    trianglePath.close();
                    canvas.drawPath(trianglePath, highlightPaint);
                    break;
                case 2:
                    float half = 0.7F * symbolSize;
                    RectF rectF = new RectF(centerX - half, posY - half, centerX + half, posY + half);
                    canvas.drawRect(rectF, highlightPaint);
                    break;
                case 3:
                    // five-pointed star: outer and inner points alternate
                    Path starPath = new Path();
                    int max = 10;
                    for (int v = 0; v < max; ++v) {
                        // Ten vertices 36 degrees apart, starting straight up. Even vertices sit
                        // at the full symbolSize and odd ones at 45 percent of it.
                        double angle = v * 3.141592653589793 / 5 + -1.5707963267948966;
                        double rd = v % 2 == 0 ? symbolSize : symbolSize * 0.45F;
                        float px = (float) (Math.cos(angle) * rd) + centerX;
                        float py = (float) (Math.sin(angle) * rd) + posY;
                        if (v == 0) starPath.moveTo(px, py);
                        else starPath.lineTo(px, py);
                    }
                    starPath.close();
                    canvas.drawPath(starPath, highlightPaint);
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }
        // Keeps requesting frames after running ends, until the last bubbles and rings have been
        // removed.
        if (this.running || !this.bubbles.isEmpty()) {
            this.postInvalidateOnAnimation();
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        ViewParent parent = this.getParent();
        // Keeps the parent from intercepting the rest of this gesture.
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        // Every event is consumed, but only ACTION_DOWN acts, and only while running.
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN || !this.running) return true;
        final long now = System.currentTimeMillis();
        Object found;
        // Walks backward from the newest bubble, which is drawn last and so lies on top.
        final ListIterator iterator = this.bubbles.listIterator(this.bubbles.size());
        found = null;
        // topmost unpopped bubble under the finger
        while (iterator.hasPrevious()) {
            Object t = iterator.previous();
            Bubble it = (Bubble) t;
            if (it.poppedAt != 0L) {
                continue;
            }
            float dx = it.posX - e.getX();
            float dy = it.posY - e.getY();
            // Accepts touches up to 10 percent beyond the radius.
            if ((float) Math.hypot((double) dx, (double) dy) <= it.size * 1.1F) {
                found = t;
                break;
            }
        }
        final Bubble hit = (Bubble) found;
        if (hit == null) return true;
        if (hit.kind == this.target) {
            // Marks the bubble popped; onDraw turns it into the fading ring and removes it 260 ms
            // later.
            hit.poppedAt = now;
            this.score += 1;
            if (this.score > this.bestScore) {
                this.bestScore = this.score;
                // apply() stores the new best without blocking the UI thread.
                this.prefs.edit().putInt("best", this.bestScore).apply();
            }
            // On every fifth point (5, 10, 15 and so on) the target switches to a random different
            // color.
            if (this.score % 5 == 0) {
                EnumEntries entries = BubbleColor.all;
                ArrayList others = new ArrayList();
                Iterator entryIterator = entries.iterator();
                while (entryIterator.hasNext()) {
                    Object entry = entryIterator.next();
                    BubbleColor color = (BubbleColor) entry;
                    if (color != this.target) {
                        others.add(entry);
                    }
                }
                this.target = (BubbleColor) CollectionsKt.random(others, Random.Default);
            }
            this.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            ButtonAction callback = this.listener;
            Integer currentScore = this.score;
            Integer best = this.bestScore;
            BubbleColor nextTarget = this.target;
            // The listener hears only about scoring pops; wrong taps and misses do not call it.
            callback.invoke(currentScore, best, nextTarget);
            return true;
        }
        // A wrong color costs no points but starts the 300 ms shake drawn in onDraw.
        hit.wrongTapAt = now;
        return true;
    }

    public final int getScore() {
        return this.score;
    }

    public final BubbleColor getTarget() {
        return this.target;
    }
}
