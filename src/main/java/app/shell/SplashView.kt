/*
 * Full-screen startup overlay: a dark background with a pulsing radial glow, a centred column
 * holding the logo, titles and error panel, and a bottom progress line with status text. Callers
 * drive it with progress, error and dismiss. progress shows the bar and fades out an open error
 * panel. error stops the pulse and swaps the bar for the panel. dismiss fades the whole overlay
 * out and then runs a callback. The breathe animator is the shared clock: each tick sets the
 * logo's pulse and glowAlpha, so the logo and the background glow swell together.
 */
package app.shell

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils

/**
 * 启动遮罩：
 *
 * - 动画 Logo：深棕金渐变方标 + 白色「黄」字，含光晕呼吸
 * - 深色底 + 微光晕 + 品牌文案
 * - 底部进度条与状态文字，出错时切换为错误面板
 *
 * 文案来自 [L.pick]。
 */
class SplashView(ctx: Context) : FrameLayout(ctx) {

    // —— 主题色（深棕金）——
    private val bg = color("#16130F")
    private val accentFrom = color("#DBA531")
    private val accentMid = color("#DBA531")
    private val accentTo = color("#DBA531")
    private val accent = color("#DBA531")
    /**
     * Decides text colour and glow strength: luminance below 0.5 means light ink on a dark
     * background, and onDraw uses a stronger glow alpha in that case.
     */
    private val dark = ColorUtils.calculateLuminance(bg) < 0.5
    private val ink = Color.parseColor(if (dark) "#F4F1EA" else "#18181D")
    /**
     * Secondary text colour: ink at alpha 140 of 255, shared by tagline, status, error message and
     * mail intro.
     */
    private val muted = ColorUtils.setAlphaComponent(ink, 140)

    /**
     * Written by breathe in the range 0.75..1 and read by onDraw to scale the glow alpha.
     */
    private var glowAlpha = 1f
    /**
     * A single Paint is reused; its shader is replaced on every draw.
     */
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    // —— 视图 ——
    private val logo = LogoView(ctx)
    private val title = TextView(ctx).apply {
        text = L.pick("黄果剧场", "", "", "", "")
        setTextColor(ink); textSize = 26f
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        letterSpacing = 0.08f
        gravity = Gravity.CENTER
    }
    // 标语（金色）
    private val subtitle = TextView(ctx).apply {
        text = ""
        setTextColor(accent); textSize = 15f
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        letterSpacing = 0.18f
        gravity = Gravity.CENTER
        visibility = if ("".isEmpty()) View.GONE else View.VISIBLE
    }
    private val tagline = TextView(ctx).apply {
        text = L.pick("", "", "", "", "")
        setTextColor(muted); textSize = 13f
        letterSpacing = 0.12f
        gravity = Gravity.CENTER
        visibility = if ("".isEmpty()) View.GONE else View.VISIBLE
    }
    private val bar = ProgressLine(ctx)
    private val status = TextView(ctx).apply {
        setTextColor(muted); textSize = 12f
        letterSpacing = 0.06f
        gravity = Gravity.CENTER
    }
    // 版本号：淡淡地显示在屏幕底部
    private val version = TextView(ctx).apply {
        text = "v1.0.4"
        // Alpha 71 of 255 keeps this line faint against the background.
        setTextColor(ColorUtils.setAlphaComponent(ink, 71))
        textSize = 10.5f
        letterSpacing = 0.08f
        gravity = Gravity.CENTER
    }
    private val errTitle = TextView(ctx).apply {
        setTextColor(ink); textSize = 18f
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        gravity = Gravity.CENTER
    }
    private val errMsg = TextView(ctx).apply {
        setTextColor(muted); textSize = 14f
        gravity = Gravity.CENTER
        setLineSpacing(dp(4f), 1f)
    }
    /**
     * errExtra and errButtons are emptied and refilled on each error call.
     */
    private val errExtra = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
    private val errButtons = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
    /**
     * Starts transparent and GONE. error fades it in; progress fades it out and sets GONE at the
     * end. Its visibility is what progress checks to undo the error state.
     */
    private val errPanel = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
        alpha = 0f; visibility = GONE
        addView(errTitle)
        addView(errMsg, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10f).toInt() })
        addView(errExtra, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(18f).toInt() })
        addView(errButtons, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(22f).toInt() })
    }

    // Logo 呼吸（微弱，像在出气）
    private val breathe = ValueAnimator.ofFloat(0f, 1f).apply {
        // INFINITE with REVERSE makes the value run 0→1→0, a 4.8 s cycle at 2400 ms each way.
        duration = 2400; repeatCount = ValueAnimator.INFINITE; repeatMode = ValueAnimator.REVERSE
        interpolator = AccelerateDecelerateInterpolator()
        addUpdateListener { vv ->
            val t = vv.animatedValue as Float
            // The pulse setter redraws the logo; the invalidate below redraws this view's
            // background glow.
            logo.pulse = t
            // t = 0 gives 0.75, t = 1 gives 1.0, so the glow never fully fades.
            glowAlpha = 0.75f + 0.25f * t
            invalidate()
        }
    }

    /**
     * Converts dp to pixels at the current display density; returns a Float, so layout params call
     * toInt.
     */
    private fun dp(v: Float) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics)

    /**
     * An unparseable colour string falls back to black instead of throwing.
     */
    private fun color(s: String): Int = try { Color.parseColor(s) } catch (_: Exception) { Color.BLACK }

    init {
        // FrameLayout skips onDraw unless setWillNotDraw(false), so without it the glow would
        // never paint; isClickable makes the overlay consume touches so views beneath get no taps.
        setBackgroundColor(bg); setWillNotDraw(false); isClickable = true

        // —— 主内容 ——
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            // The logo is a fixed 96dp square, and LogoView sizes its drawing from its own width
            // and height.
            addView(logo, LinearLayout.LayoutParams(dp(96f).toInt(), dp(96f).toInt()))
            addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(26f).toInt() })
            addView(subtitle, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4f).toInt() })
            addView(tagline, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(14f).toInt() })
            // The error panel sits inside the centred column below the tagline, so it shares the
            // column's centring and entrance animation.
            addView(errPanel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(36f).toInt(); leftMargin = dp(36f).toInt(); rightMargin = dp(36f).toInt()
            })
        }
        // With centre gravity, the bottom margin lifts the column above true centre, away from the
        // progress block at the bottom.
        addView(col, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply {
            bottomMargin = dp(40f).toInt()
        })

        // —— 底部进度 ——
        val bottom = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            // 132dp by 2.5dp; ProgressLine uses half the height as corner radius, so both ends are
            // fully rounded.
            addView(bar, LinearLayout.LayoutParams(dp(132f).toInt(), dp(2.5f).toInt()))
            addView(status, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12f).toInt() })
        }
        // The progress block and the version line are both bottom-anchored; margins of 56dp and
        // 20dp stack the block above the version text.
        addView(bottom, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = dp(56f).toInt() })

        addView(version, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = dp(20f).toInt() })

        // 入场：内容渐显上浮
        col.alpha = 0f; col.translationY = dp(14f)
        // The entrance runs once at construction: from invisible and 14dp lower to rest over 650
        // ms.
        col.animate().alpha(1f).translationY(0f).setDuration(650)
            .setInterpolator(DecelerateInterpolator(2f)).start()
        // Pulsing starts at construction; onDetachedFromWindow and dismiss cancel it, and progress
        // restarts it.
        breathe.start()
    }

    // —— 背景：品牌深棕金微光晕 ——
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The glow is centred horizontally and 42% down. For a 1080×1920 view: cx 540, cy 806.4, r
        // = 1920 × 0.55 = 1056.
        val cx = width / 2f; val cy = height * 0.42f
        val r = maxOf(width, height) * 0.55f
        // Dark theme: 56 × glowAlpha gives 42..56. Light theme: 38 × glowAlpha gives 28.5..38,
        // truncated to 28..38 by toInt below.
        val a = (if (dark) 56 else 38) * glowAlpha.coerceIn(0f, 1f)
        // A fresh gradient is built each frame because its centre alpha changes on every breathe
        // tick.
        glowPaint.shader = RadialGradient(cx, cy, r,
            intArrayOf(ColorUtils.setAlphaComponent(accentMid, a.toInt()), Color.TRANSPARENT),
            floatArrayOf(0f, 1f), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), glowPaint)
    }

    // —— 进度与状态 ——
    fun progress(text: String, progress: Int? = null) {
        // Resets visibility and alpha so the overlay can be shown again after dismiss hid it.
        visibility = View.VISIBLE; alpha = 1f
        status.text = text; status.visibility = View.VISIBLE
        // A null progress puts the bar into its flowing indeterminate mode.
        bar.visibility = View.VISIBLE; bar.setProgress(progress)
        // Undo only after an error: fade the panel out and restore the tagline and logo alpha that
        // error lowered.
        if (errPanel.visibility == View.VISIBLE) {
            errPanel.animate().alpha(0f).setDuration(200).withEndAction { errPanel.visibility = GONE }.start()
            tagline.animate().alpha(1f).setDuration(200).start()
            logo.animate().alpha(1f).setDuration(200).start()
        }
        // Restarts the pulse that error cancelled; the isStarted check avoids restarting it from
        // zero on every status update.
        if (!breathe.isStarted) breathe.start()
    }

    /**
     * Forwards to the bar only, leaving status text and visibility untouched.
     */
    fun setProgress(p: Int) = bar.setProgress(p)

    /** 错误面板：标题 + 说明 + 可选自定义区（如邮箱提示）+ 主/次按钮。 */
    fun error(t: String, msg: String, extra: View? = null, actions: List<Action>) {
        // Makes the overlay visible and opaque first, so an error can be shown even after a
        // dismiss.
        visibility = View.VISIBLE; alpha = 1f
        // Cancelling leaves pulse at its last value, so it is set to 0 to redraw the logo at base
        // scale and halo.
        breathe.cancel(); logo.pulse = 0f
        logo.animate().alpha(0.55f).setDuration(300).start()
        tagline.animate().alpha(0f).setDuration(200).start()
        // INVISIBLE rather than GONE keeps the bottom block's space, so the layout does not shift.
        bar.visibility = INVISIBLE; status.visibility = INVISIBLE

        errTitle.text = t
        errMsg.text = msg

        // Clearing first lets repeated calls replace the previous extra view; a view that still
        // has another parent cannot be added here.
        errExtra.removeAllViews()
        if (extra != null) { errExtra.addView(extra); errExtra.visibility = VISIBLE } else errExtra.visibility = GONE

        errButtons.removeAllViews()
        // Buttons are 220×46dp, with a 10dp gap before every button after the first. An empty list
        // leaves errButtons empty, but its 22dp top margin stays.
        actions.forEachIndexed { i, act ->
            errButtons.addView(button(act), LinearLayout.LayoutParams(dp(220f).toInt(), dp(46f).toInt()).apply {
                if (i > 0) topMargin = dp(10f).toInt()
            })
        }

        // Resetting alpha and offset before animating makes every error call replay the 8dp rise
        // and fade-in.
        errPanel.visibility = VISIBLE; errPanel.alpha = 0f; errPanel.translationY = dp(8f)
        errPanel.animate().alpha(1f).translationY(0f).setDuration(350)
            .setInterpolator(DecelerateInterpolator()).start()
    }

    fun dismiss(onEnd: () -> Unit = {}) {
        // Pushes the bar to full before fading, so the determinate fill finishes its run.
        bar.setProgress(100)
        // Fades out over 380 ms after a 120 ms delay. The end action hides the view, stops the
        // pulse and calls onEnd; ViewPropertyAnimator skips it if the animation is cancelled.
        animate().alpha(0f).setStartDelay(120).setDuration(380)
            .setInterpolator(DecelerateInterpolator()).withEndAction {
                visibility = GONE; breathe.cancel(); onEnd()
            }.start()
    }

    /** 错误面板里嵌一张「邮箱点一下即复制」的小卡片。 */
    fun mailHint(mail: String, onCopy: () -> Unit): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
        addView(TextView(context).apply {
            text = L.mailIntro; setTextColor(muted); textSize = 13f
            gravity = Gravity.CENTER; setLineSpacing(dp(3f), 1f)
        })
        addView(TextView(context).apply {
            text = mail; setTextColor(accent); textSize = 16f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            gravity = Gravity.CENTER
            setPadding(dp(16f).toInt(), dp(10f).toInt(), dp(16f).toInt(), dp(4f).toInt())
            // Only the address line reacts to taps; what the copy does is left to onCopy.
            setOnClickListener { onCopy() }
        })
        addView(TextView(context).apply {
            text = L.mailTip
            // Alpha 89 of 255 makes the tip dimmer than muted text.
            setTextColor(ColorUtils.setAlphaComponent(ink, 89)); textSize = 11f
            gravity = Gravity.CENTER
        })
    }

    /**
     * primary chooses the filled gradient style over the outlined one; onClick runs on tap, and
     * the overlay does not hide itself.
     */
    data class Action(val text: String, val primary: Boolean, val onClick: () -> Unit)

    private fun button(a: Action): TextView = TextView(context).apply {
        text = a.text; gravity = Gravity.CENTER; textSize = 15f
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        /**
         * 23dp is half of the 46dp button height set in error, so the shape is a full pill.
         */
        val rad = dp(23f)
        /**
         * Primary buttons get a three-stop diagonal gradient; others have no fill and a 1dp
         * outline of ink at alpha 64.
         */
        background = if (a.primary) GradientDrawable(
            GradientDrawable.Orientation.TL_BR, intArrayOf(accentFrom, accentMid, accentTo)).apply { cornerRadius = rad }
        else GradientDrawable().apply { cornerRadius = rad; setStroke(dp(1f).toInt(), ColorUtils.setAlphaComponent(ink, 64)) }
        setTextColor(if (a.primary) Color.parseColor("#1A1206") else ink)
        isClickable = true; isFocusable = true
        /**
         * The white rounded mask only supplies a shape, clipping the ripple to the pill.
         */
        foreground = RippleDrawable(ColorStateList.valueOf(ColorUtils.setAlphaComponent(ink, 48)),
            null, GradientDrawable().apply { cornerRadius = rad; setColor(Color.WHITE) })
        setOnClickListener { a.onClick() }
    }

    /**
     * Stops the infinite pulse, which would otherwise keep invalidating after removal.
     */
    override fun onDetachedFromWindow() { breathe.cancel(); super.onDetachedFromWindow() }

    // ——————— Logo：「黄」字方标 ———————
    private inner class LogoView(ctx: Context) : View(ctx) {
        /**
         * The setter invalidates, so each breathe tick redraws the logo.
         */
        var pulse = 0f; set(v) { field = v; invalidate() }
        private val box = Paint(Paint.ANTI_ALIAS_FLAG)
        private val halo = Paint(Paint.ANTI_ALIAS_FLAG)
        private val sheen = Paint(Paint.ANTI_ALIAS_FLAG)
        private val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); textAlign = Paint.Align.CENTER
        }
        private val rect = RectF()

        init { setLayerType(LAYER_TYPE_SOFTWARE, null) } // 为了 BlurMaskFilter 光晕与文字阴影

        override fun onDraw(c: Canvas) {
            val w = width.toFloat(); val h = height.toFloat()
            // Padding of 12% per side leaves room for the blur and the scale-up. At 288 px wide:
            // pad 34.56, rect width 218.88, corner about 56.9.
            val pad = w * 0.12f; rect.set(pad, pad, w - pad, h - pad)
            val corner = rect.width() * 0.26f
            // Scale runs from 1.0 to 1.035 about the centre; restore at the end undoes it.
            val s = 1f + 0.035f * pulse
            c.save(); c.scale(s, s, w / 2f, h / 2f)

            // 外发光：品牌中段色弱光扩散
            halo.color = ColorUtils.setAlphaComponent(accentMid, (70 + 70 * pulse).toInt())
            // The halo alpha grows from 70 to 140 with pulse, and its blur radius equals the
            // padding, so the glow spreads into the margin around the square.
            halo.maskFilter = BlurMaskFilter(pad, BlurMaskFilter.Blur.NORMAL)
            c.drawRoundRect(rect, corner, corner, halo)

            // 方标：品牌深棕金主渐变
            box.shader = LinearGradient(rect.left, rect.top, rect.right, rect.bottom,
                intArrayOf(accentFrom, accentMid, accentTo), floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
            // The gradient is rebuilt from rect on each draw, so it follows size changes.
            c.drawRoundRect(rect, corner, corner, box)

            // 顶部高光
            sheen.shader = LinearGradient(rect.left, rect.top, rect.left, rect.centerY(),
                ColorUtils.setAlphaComponent(Color.WHITE, 64), Color.TRANSPARENT, Shader.TileMode.CLAMP)
            // The highlight fades from white at alpha 64 at the top edge to transparent at
            // mid-height; CLAMP keeps the lower half clear.
            c.drawRoundRect(rect, corner, corner, sheen)

            // 字「黄」(auto baseline center)
            txt.textSize = rect.height() * 0.58f
            // ascent is negative, so subtracting half of descent plus ascent centres the glyph's
            // vertical extent on the rect's centre.
            val baseline = rect.centerY() - (txt.descent() + txt.ascent()) / 2f
            // Shadow blur and offset scale with view width and use accentTo at half alpha.
            txt.setShadowLayer(w * 0.03f, 0f, w * 0.012f, ColorUtils.setAlphaComponent(accentTo, 128))
            c.drawText("黄", rect.centerX(), baseline, txt)
            c.restore()
        }
    }

    // ——————— 进度条：流光 / 确定 ———————
    private inner class ProgressLine(ctx: Context) : View(ctx) {
        /**
         * Track colour is ink at alpha 31, a faint groove behind either fill mode.
         */
        private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ColorUtils.setAlphaComponent(ink, 31) }
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * null selects the flowing mode; otherwise it holds the highest target seen.
         */
        private var value: Float? = null   // null = 流光
        /**
         * Fraction actually drawn. creep and anim write it; creep only raises it.
         */
        private var shown = 0f             // 当前确定进度 0..1
        private var phase = 0f             // 流光相位
        private var anim: ValueAnimator? = null
        /**
         * Creep advances slowly on its own between real updates.
         */
        private var creep: ValueAnimator? = null  // 0→0.9 蠕行

        /**
         * phase sweeps 0→1 every 1.3 s and restarts, moving the flowing segment left to right.
         */
        private val flow = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1300; repeatCount = ValueAnimator.INFINITE; interpolator = LinearInterpolator()
            addUpdateListener { phase = it.animatedValue as Float; invalidate() }
        }

        fun setProgress(p: Int?) {
            if (p == null) {  // 切回不确定流光
                // Back to indeterminate: stop both determinate animators and clear shown, so the
                // next determinate run starts empty.
                value = null; creep?.cancel(); anim?.cancel(); shown = 0f
                if (!flow.isStarted) flow.start()
                return
            }
            flow.cancel()
            // Clamped then scaled: 42 gives 0.42, 150 gives 1.0, -5 gives 0.
            val target = p.coerceIn(0, 100) / 100f
            // 首次收到确定进度：起一条 0→0.9 的蠕行，让进度持续前进
            if (value == null) {
                value = target; shown = 0f
                creep?.cancel()
                creep = ValueAnimator.ofFloat(0f, 0.9f).apply {
                    duration = 8000; interpolator = DecelerateInterpolator(2.2f)
                    addUpdateListener { a ->
                        val v = a.animatedValue as Float
                        // Creep moves shown only forward and only while no anim is running, so it
                        // never fights an explicit update.
                        if (v > shown && (anim == null || anim?.isRunning != true)) { shown = v; invalidate() }
                    }
                    start()
                }
            }
            // Targets already reached are ignored, except 100. Example: creep at 0.6 and p = 50
            // returns here, while p = 100 always goes on.
            if (target <= shown && target < 1f) return
            value = maxOf(value ?: 0f, target)
            // At completion, creep stops so only the final anim moves the bar.
            if (target >= 1f) creep?.cancel()
            anim?.cancel()
            val from = shown
            // maxOf keeps the animation from running backward; completion uses a quicker 220 ms.
            anim = ValueAnimator.ofFloat(from, maxOf(from, target)).apply {
                duration = if (target >= 1f) 220 else 350; interpolator = DecelerateInterpolator()
                addUpdateListener { shown = it.animatedValue as Float; invalidate() }
                start()
            }
        }

        /**
         * Restarts flowing after reattach if still indeterminate; onDetachedFromWindow cancels all
         * three animators.
         */
        override fun onAttachedToWindow() { super.onAttachedToWindow(); if (value == null) flow.start() }
        override fun onDetachedFromWindow() { flow.cancel(); anim?.cancel(); creep?.cancel(); super.onDetachedFromWindow() }

        override fun onDraw(c: Canvas) {
            val w = width.toFloat(); val h = height.toFloat(); val r = h / 2
            c.drawRoundRect(0f, 0f, w, h, r, r, track)
            if (value == null) {
                // The segment is 38% of the width. x goes from -segW to w as phase goes 0→1; e.g.
                // w = 396, phase 0.5 gives x ≈ 122.8.
                val segW = w * 0.38f
                val x = -segW + (w + segW) * phase
                fill.shader = LinearGradient(x, 0f, x + segW, 0f,
                    intArrayOf(Color.TRANSPARENT, accentMid, accentFrom, accentMid, Color.TRANSPARENT), null, Shader.TileMode.CLAMP)
                // The rect is clipped to the track, while the gradient stays at x, so the segment
                // fades in and out at the edges.
                c.drawRoundRect(maxOf(0f, x), 0f, minOf(w, x + segW), h, r, r, fill)
            } else {
                // The gradient spans the full width, so the fill reveals more of it as shown
                // grows, rather than squeezing it.
                fill.shader = LinearGradient(0f, 0f, w, 0f,
                    intArrayOf(accentTo, accentMid, accentFrom), null, Shader.TileMode.CLAMP)
                c.drawRoundRect(0f, 0f, w * shown, h, r, r, fill)
            }
        }
    }
}
