package com.quanedex.android

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Shared base for the on-screen control surfaces: layout from defaults or a
 * saved per-scheme placement, chamfered/octagonal drawing primitives, idle
 * auto-hide and live layout editing.
 *
 * In edit mode a dimmed overlay shows a dotted box for every editable control;
 * tap a control to select it (solid yellow box with a scale readout), drag to
 * move, two-finger pinch to resize. Positions and scales are stored per
 * [scheme] in [layoutStore].
 */
abstract class EditableControlsView(ctx: Context, val scheme: String, var layoutStore: ControlLayout) :
    View(ctx) {

    enum class Shape { CHAMFER_CIRCLE, CHAMFER_RECT, STICK, GEAR }

    /**
     * One drawable control. [hw]/[hh] are the HALF EXTENTS used both for drawing
     * and hit-testing (circles are drawn from [hw]). [cx]/[cy] are pixel
     * positions set in [applyLayout] from the saved screen fraction times the
     * current view size; [dcx]/[dcy]/[dhw]/[dhh] are the pixel defaults used
     * when the store has no override.
     */
    open class Item(
        val id: String, val label: String, val color: Int, val shape: Shape,
        val sub: String = "",
    ) {
        var cx = 0f; var cy = 0f
        var dcx = 0f; var dcy = 0f
        var hw = 0f; var hh = 0f
        var dhw = 0f; var dhh = 0f
        var scale = 1f
        var pressed = false
        fun hit(x: Float, y: Float, slack: Float) =
            x >= cx - hw - slack && x <= cx + hw + slack &&
                y >= cy - hh - slack && y <= cy + hh + slack
    }

    /** Joystick control: holds the live knob position, normalised to -1..1. */
    class StickItem(id: String, label: String, color: Int) : Item(id, label, color, Shape.STICK) {
        var nx = 0f   // -1..1, +1 = right
        var ny = 0f   // -1..1, +1 = up
        /**
         * A value of -1 means no finger holds the stick. drawStick treats >= 0 as held.
         */
        var pointer = -1
        val knobR get() = hw * 0.44f

        /** Map a screen-space point to the knob position, clamped to the unit circle. */
        fun update(x: Float, y: Float) {
            // Both axes divide by hw, so the stick's reach is circular even if hh differs.
            var vx = (x - cx) / hw
            // Screen y grows downward, so it is negated to make +1 mean up.
            var vy = -(y - cy) / hw
            val m = hypot(vx, vy)
            // Points inside the circle keep their magnitude. A touch 2*hw to the right gives nx =
            // 1.
            if (m > 1f) { vx /= m; vy /= m }
            nx = vx; ny = vy
        }

        fun release() {
            pointer = -1; nx = 0f; ny = 0f
        }
    }

    protected val items = ArrayList<Item>()
    /** 1% of the SMALLER view dimension (stable across rotation). */
    protected var unit = 1f

    protected val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    protected val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    protected val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        textAlign = Paint.Align.CENTER
    }
    private val subText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
        textAlign = Paint.Align.CENTER
    }
    protected val path = Path()

    // --- Edit overlay state -------------------------------------------------
    private val editPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val editText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        textAlign = Paint.Align.CENTER
    }
    private var dragPointer = -1
    private var dragDx = 0f; private var dragDy = 0f
    private var pinching = false
    private var pinchStartDist = 0f
    private var pinchStartScale = 1f
    /** Currently selected control of the EDITABLE set (drawn with a solid yellow box). */
    var selected: Item? = null
        private set
    /** Called whenever the edit-selection changes (for external readouts). */
    var onSelectionChanged: ((Item?) -> Unit)? = null
    var editing = false
        set(value) {
            if (field == value) return
            // The release runs before the flag flips, so held controls are dropped while still in
            // their non-edit state.
            reset()   // no control stays held when the mode flips
            field = value
            // Edit-mode touches never update activePointers, so it is zeroed here to keep the hide
            // timer from waiting on stale fingers.
            activePointers = 0
            dragPointer = -1; pinching = false
            select(null)
            wake()
            invalidate()
        }

    companion object {
        const val NEON_CYAN = 0xFF00F0FF.toInt()
        const val NEON_YELLOW = 0xFFFCEE0A.toInt()
        const val NEON_RED = 0xFFFF003C.toInt()
        const val PANEL = 0x800B0E14.toInt()

        const val FADE_MS = 350L
    }

    // --- Idle auto-hide ----------------------------------------------------
    /** Fade the controls out after this long with no touch; 0 = never. */
    var autoHideMs = 5000L
        set(value) { field = value; wake() }
    /** Alpha the controls rest at when awake (clamped to 0.2..1); applied the
     *  moment this is set unless the controls are faded out. */
    var baseAlpha = 0.8f
        set(value) {
            field = value.coerceIn(0.2f, 1f)
            // While faded, the new value is kept but alpha stays at 0 until wake().
            if (!faded) alpha = baseAlpha
        }
    private var faded = false
    /** Live pointer count, kept by [onTouchEvent], so the hide timer waits
     *  while any finger is down. */
    protected var activePointers = 0
    private val fadeOut = Runnable {
        // In edit mode the controls stay fully visible even if a stale callback fires.
        if (editing) return@Runnable
        faded = true
        animate().alpha(0f).setDuration(FADE_MS).start()
    }

    init {
        isClickable = true
        alpha = baseAlpha
    }

    /** Release every held control. */
    abstract fun reset()

    /** Changing it releases all controls and wakes the view. */
    var controlsEnabled = true
        set(v) {
            if (field == v) return
            field = v
            reset()
            wake()
        }

    /** Subclass-specific touch handling, only outside edit mode. */
    protected abstract fun controlTouch(ev: MotionEvent)

    // --- Layout: defaults + render scale + sync-to-screen --------------------

    /** Fill [Item.dcx]/[Item.dcy]/[Item.dhw]/[Item.dhh] (pixels) for each item,
     *  given the pixel size [w]x[h] and the layout unit [u]. */
    protected abstract fun defaultLayout(w: Float, h: Float, u: Float)

    /** Hook after item geometry is re-derived by [applyLayout] or an edit (default: none). */
    protected open fun onLayoutApplied() {}

    /**
     * Items that should show edit feedback and receive edit input. Defaults to
     * every [items] entry; subclasses may override.
     */
    protected open fun editableItems(): List<Item> = items

    /** Set an item's default centre and half extents (pixels) before layout runs. */
    protected fun place(item: Item, x: Float, y: Float, halfW: Float, halfH: Float = halfW) {
        item.dcx = x; item.dcy = y; item.dhw = halfW; item.dhh = halfH
    }

    /**
     * Sync every control to the CURRENT view size: take its saved layout (a
     * resolution-independent screen fraction plus scale) and convert it to
     * pixels. Controls with no saved layout use their defaults at scale 1.
     */
    fun applyLayout() {
        val w = width.toFloat(); val h = height.toFloat()
        // Before the first layout the size is 0. onSizeChanged calls this again once the size is
        // known.
        if (w <= 0f || h <= 0f) return
        for (c in items) {
            val p = layoutStore.get(scheme, c.id)
            // Saved positions are screen fractions: x = 0.25 on a 1920 px wide view gives cx =
            // 480.
            if (p != null) { c.cx = p.x * w; c.cy = p.y * h; c.scale = p.scale }
            else { c.cx = c.dcx; c.cy = c.dcy; c.scale = 1f }
            c.hw = c.dhw * c.scale; c.hh = c.dhh * c.scale
        }
        onLayoutApplied()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // On a 1080x2400 view, unit = 10.8 px, so label text is about 45 px.
        unit = min(w, h) / 100f
        text.textSize = unit * 4.2f
        subText.textSize = unit * 2.6f
        stroke.strokeWidth = unit * 0.45f
        defaultLayout(w.toFloat(), h.toFloat(), unit)
        applyLayout()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        wake()
    }

    override fun onDetachedFromWindow() {
        // Drop the pending fade so it never runs on a detached view.
        removeCallbacks(fadeOut)
        super.onDetachedFromWindow()
    }

    /** Restore full visibility and (re)arm the idle-hide timer. */
    fun wake() {
        removeCallbacks(fadeOut)
        // Cancel any running fade first; otherwise the animation would keep driving alpha toward 0
        // after it is restored below.
        if (faded) {
            faded = false
            animate().cancel()
        }
        alpha = if (editing) 1f else baseAlpha
        // The timer is armed only when no finger is down, so the hide countdown restarts from the
        // last finger lift.
        if (!editing && autoHideMs > 0 && activePointers == 0) {
            postDelayed(fadeOut, autoHideMs)
        }
    }

    // --- Edit mode: selection, drag, pinch-resize ---------------------------

    private fun select(c: Item?) {
        selected = c
        onSelectionChanged?.invoke(c)
        invalidate()
    }

    private fun commit(c: Item) {
        // This guard avoids dividing by a zero size. Stored fractions are the pixel centre over
        // the view size.
        if (width <= 0 || height <= 0) return
        layoutStore.set(scheme, c.id,
            ControlLayout.Placement(c.cx / width, c.cy / height, c.scale))
    }

    private fun setScale(c: Item, s: Float) {
        // Scale is held to the layout's range whether it comes from a pinch or a button.
        c.scale = s.coerceIn(ControlLayout.MIN_SCALE, ControlLayout.MAX_SCALE)
        c.hw = c.dhw * c.scale; c.hh = c.dhh * c.scale
        // Clamp after resizing because larger half extents can push the control off-screen. The
        // clamped position is what gets committed.
        clampInside(c)
        commit(c)
        onLayoutApplied()
        onSelectionChanged?.invoke(c)
        invalidate()
    }

    private fun clampInside(c: Item) {
        val w = width.toFloat(); val h = height.toFloat()
        // The bounds use min(half extent, half the view) so that the lower bound never exceeds the
        // upper one, which would make coerceIn throw. With w = 100 and hw = 70, both bounds become
        // 50, so an oversized control sits centred.
        c.cx = c.cx.coerceIn(min(c.hw, w / 2f), w - min(c.hw, w / 2f))
        c.cy = c.cy.coerceIn(min(c.hh, h / 2f), h - min(c.hh, h / 2f))
    }

    /** Grow/shrink the selected control by [factor]. */
    fun scaleSelected(factor: Float) { selected?.let { setScale(it, it.scale * factor) } }

    /** Restore the selected control's default position+size. */
    fun resetSelected() {
        val c = selected ?: return
        layoutStore.remove(scheme, c.id)
        // The selection itself is unchanged, so only the listener is told. Its size and position
        // may have changed.
        applyLayout(); onSelectionChanged?.invoke(c)
    }

    /** Restore every control to its default position+size. */
    fun resetAll() { layoutStore.resetScheme(scheme); applyLayout(); select(null) }

    /** Hit-test the EDITABLE set for the TOP control under the cursor ("last
     *  item wins" matches draw order). */
    private fun editableAt(x: Float, y: Float): Item? =
        editableItems().lastOrNull { it.hit(x, y, unit * 1.5f) }
    private fun editTouch(ev: MotionEvent) {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val c = editableAt(ev.x, ev.y)
                select(c); pinching = false
                if (c != null) {
                    dragPointer = ev.getPointerId(0)
                    // Store the grab offset so the control keeps its position under the finger
                    // instead of jumping its centre there.
                    dragDx = c.cx - ev.x; dragDy = c.cy - ev.y
                } else dragPointer = -1
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                val c = selected
                // Only the second finger starts a pinch. A third finger is ignored.
                if (c != null && ev.pointerCount == 2) {
                    // The floor of 1 px keeps the later division finite when both fingers start on
                    // the same point.
                    pinchStartDist = hypot(ev.getX(0) - ev.getX(1), ev.getY(0) - ev.getY(1)).coerceAtLeast(1f)
                    pinchStartScale = c.scale
                    pinching = true
                    // Pinching clears the drag, so lifting one finger after a pinch moves nothing
                    // until a new ACTION_DOWN.
                    dragPointer = -1
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val c = selected ?: return
                // The distance uses pointer indices 0 and 1, not ids. Pinch scale is start scale
                // times distance ratio: 200 px growing to 300 px from scale 1 gives 1.5.
                if (pinching && ev.pointerCount >= 2) {
                    val d = hypot(ev.getX(0) - ev.getX(1), ev.getY(0) - ev.getY(1))
                    setScale(c, pinchStartScale * d / pinchStartDist)
                } else if (dragPointer >= 0) {
                    val idx = ev.findPointerIndex(dragPointer)
                    // The drag finger may be missing from this event. In that case the move is
                    // skipped.
                    if (idx < 0) return
                    c.cx = ev.getX(idx) + dragDx; c.cy = ev.getY(idx) + dragDy
                    clampInside(c); commit(c); onLayoutApplied(); invalidate()
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                pinching = false
                if (ev.getPointerId(ev.actionIndex) == dragPointer) dragPointer = -1
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> { pinching = false; dragPointer = -1 }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Edit mode consumes every touch and skips control handling and the hide timer.
        if (editing) { editTouch(ev); return true }
        controlTouch(ev)
        activePointers = when (ev.actionMasked) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> 0
            // On ACTION_POINTER_UP, pointerCount still includes the finger being lifted, so one is
            // subtracted.
            MotionEvent.ACTION_POINTER_UP -> ev.pointerCount - 1
            else -> ev.pointerCount
        }
        wake()   // every live touch keeps the controls visible
        invalidate()
        return true
    }

    // --- Drawing ------------------------------------------------------------

    /** Rect with the top-left and bottom-right corners cut at 45° by [cut]. */
    protected fun chamferRect(cx: Float, cy: Float, hw: Float, hh: Float, cut: Float) {
        path.reset()
        path.moveTo(cx - hw + cut, cy - hh)
        path.lineTo(cx + hw, cy - hh)
        path.lineTo(cx + hw, cy + hh - cut)
        path.lineTo(cx + hw - cut, cy + hh)
        path.lineTo(cx - hw, cy + hh)
        path.lineTo(cx - hw, cy - hh + cut)
        path.close()
    }

    /** Rebuild [path] as an octagon around ([cx], [cy]) with half-width [r]. */
    protected fun octagon(cx: Float, cy: Float, r: Float) {
        path.reset()
        // 0.4142 is tan(22.5°), which makes a regular octagon whose flat sides lie r from the
        // centre.
        val k = r * 0.4142f
        path.moveTo(cx - k, cy - r); path.lineTo(cx + k, cy - r)
        path.lineTo(cx + r, cy - k); path.lineTo(cx + r, cy + k)
        path.lineTo(cx + k, cy + r); path.lineTo(cx - k, cy + r)
        path.lineTo(cx - r, cy + k); path.lineTo(cx - r, cy - k)
        path.close()
    }

    /** Draw one button: neon outline with a glowing flood fill while active.
     *  @param active draw highlighted; defaults to [Item.pressed]. */
    protected fun drawButton(canvas: Canvas, c: Item, active: Boolean = c.pressed) {
        if (c.shape == Shape.CHAMFER_CIRCLE) octagon(c.cx, c.cy, c.hw)
        else chamferRect(c.cx, c.cy, c.hw, c.hh, min(c.hw, c.hh) * 0.45f)

        // Keep the control's RGB but force alpha to 0xB0 for the pressed fill.
        fill.color = if (active) (c.color and 0x00FFFFFF) or 0xB0000000.toInt() else PANEL
        // fill is shared, so a zero radius clears any glow left from a previous control.
        fill.setShadowLayer(if (active) unit * 2.5f else 0f, 0f, 0f, c.color)
        canvas.drawPath(path, fill)
        stroke.color = c.color
        stroke.setShadowLayer(unit * 1.2f, 0f, 0f, c.color)
        canvas.drawPath(path, stroke)

        if (c.shape == Shape.GEAR) {
            drawGearIcon(canvas, c, active)
            return
        }
        val fg = if (active) 0xFF0B0E14.toInt() else c.color
        val baseTextSize = text.textSize
        // Scale the label with the button, then shrink it if it is wider than
        // the button.
        val maxW = c.hw * 1.8f
        text.textSize = baseTextSize * c.scale
        val measured = text.measureText(c.label)
        // Shrink to fit: maxW = 90 and a measured width of 120 scale the size by 0.75.
        if (measured > maxW) text.textSize *= maxW / measured
        text.color = fg
        if (c.sub.isEmpty()) {
            // Single label: vertical optical centering via its metrics.
            canvas.drawText(c.label, c.cx, c.cy - (text.ascent() + text.descent()) / 2f, text)
        } else {
            // Two lines — the label above a smaller subtitle — stacked as one
            // vertically-centered block.
            val baseSubSize = subText.textSize
            subText.textSize = baseSubSize * c.scale
            subText.color = fg
            val gap = unit * 0.3f * c.scale
            val lineH = text.descent() - text.ascent()
            val subH = subText.descent() - subText.ascent()
            val top = c.cy - (lineH + gap + subH) / 2f
            // Subtracting ascent turns the block's top edge into a baseline.
            canvas.drawText(c.label, c.cx, top - text.ascent(), text)
            canvas.drawText(c.sub, c.cx, top + lineH + gap - subText.ascent(), subText)
            subText.textSize = baseSubSize
        }
        // text is shared across draws, so its base size is restored for the next control.
        text.textSize = baseTextSize
    }

    /** Octagon joystick with crosshair; knob position from [StickItem.nx]/[StickItem.ny]. */
    protected fun drawStick(canvas: Canvas, s: StickItem) {
        octagon(s.cx, s.cy, s.hw)
        fill.color = PANEL
        // Clear the glow that drawButton may have left on the shared fill paint.
        fill.setShadowLayer(0f, 0f, 0f, 0)
        canvas.drawPath(path, fill)
        stroke.color = s.color
        stroke.setShadowLayer(unit * 1.2f, 0f, 0f, s.color)
        canvas.drawPath(path, stroke)

        // Crosshair.
        val arm = s.hw * 0.18f
        canvas.drawLine(s.cx - s.hw, s.cy, s.cx - s.hw + arm, s.cy, stroke)
        canvas.drawLine(s.cx + s.hw, s.cy, s.cx + s.hw - arm, s.cy, stroke)
        canvas.drawLine(s.cx, s.cy - s.hw, s.cx, s.cy - s.hw + arm, stroke)
        canvas.drawLine(s.cx, s.cy + s.hw, s.cx, s.cy + s.hw - arm, stroke)

        // Knob — brighter fill and stronger glow while held.
        val kx = s.cx + s.nx * (s.hw - s.knobR * 0.5f)
        // The y term is subtracted again to map +ny back to screen-up. Knob travel is hw - 0.22*hw
        // = 0.78*hw.
        val ky = s.cy - s.ny * (s.hw - s.knobR * 0.5f)
        octagon(kx, ky, s.knobR)
        val active = s.pointer >= 0
        fill.color = (s.color and 0x00FFFFFF) or (if (active) 0xC0000000.toInt() else 0x50000000)
        fill.setShadowLayer(if (active) unit * 3f else unit * 1f, 0f, 0f, s.color)
        canvas.drawPath(path, fill)
        canvas.drawPath(path, stroke)
    }

    /** Settings gear: 8-tooth cog outline with a center hole, stroke only. */
    private fun drawGearIcon(canvas: Canvas, c: Item, active: Boolean) {
        val fg = if (active) 0xFF0B0E14.toInt() else c.color
        // Outer tooth radius; the tooth roots sit at 72% of it.
        val r = min(c.hw, c.hh) * 0.74f
        val teeth = 8
        val step = (Math.PI * 2.0 / teeth).toFloat()
        path.reset()
        for (i in 0 until teeth) {
            val a = i * step
            // Each tooth runs from root (72% r) to tip and back within ±30% of the angular step.
            // The next tooth's first point closes the gap at root radius.
            val pts = listOf(
                a - step * 0.30f to r * 0.72f,
                a - step * 0.17f to r,
                a + step * 0.17f to r,
                a + step * 0.30f to r * 0.72f,
            )
            for ((k, p) in pts.withIndex()) {
                val x = c.cx + cos(p.first) * p.second
                val y = c.cy + sin(p.first) * p.second
                // Only the very first point starts the path. All others join one closed outline.
                if (i == 0 && k == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
        }
        path.close()
        stroke.color = fg
        // Clear the stroke glow set by drawButton so the icon draws flat.
        stroke.setShadowLayer(0f, 0f, 0f, 0)
        canvas.drawPath(path, stroke)
        // Small center hole.
        canvas.drawCircle(c.cx, c.cy, r * 0.30f, stroke)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (editing) canvas.drawColor(0x66000000)   // dim the background in edit mode
        drawControls(canvas)

        if (!editing) return

        // Edit overlay: dotted touch-box per control; solid yellow box on the selection.
        editPaint.strokeWidth = unit * 0.35f
        editText.textSize = unit * 2.4f
        val dash = DashPathEffect(floatArrayOf(unit * 1.2f, unit * 0.8f), 0f)
        for (c in editableItems()) {
            val sel = c === selected
            editPaint.color = if (sel) NEON_YELLOW else 0xB0FFFFFF.toInt()
            editPaint.pathEffect = if (sel) null else dash
            editPaint.strokeWidth = unit * (if (sel) 0.6f else 0.35f)
            val pad = unit * 0.8f
            canvas.drawRect(c.cx - c.hw - pad, c.cy - c.hh - pad,
                c.cx + c.hw + pad, c.cy + c.hh + pad, editPaint)
            if (sel) {
                // Scale readout in percent.
                editText.color = NEON_YELLOW
                // A scale of 1.25 reads "125 %".
                canvas.drawText("${(c.scale * 100).roundToInt()} %", c.cx, c.cy - c.hh - unit * 2f, editText)
            }
        }
    }

    /** Draw the control set (called inside [onDraw] before the edit overlay). */
    protected abstract fun drawControls(canvas: Canvas)
}
