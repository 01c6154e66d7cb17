/*
 * Overlays a virtual gamepad with two sticks, sixteen pad buttons and a settings gear on the
 * editable-controls base view, and turns multi-touch into one gamepad state sent to native code.
 * controlTouch sends each touch event to pointerDown, pointerMove or pointerUp. Each pointer is
 * bound to the gear, a stick, or a button through gearPointer, a stick's pointer field, or
 * pointerControl. After every event, sendState folds the pressed flags and stick values into a
 * bitmask plus six floats. It calls the native side only when that tuple changed. The gear keeps
 * working while controls are disabled.
 */
package com.quanedex.android

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.MotionEvent
import kotlin.math.hypot

/**
 * Virtual gamepad over the game surface.
 *
 * Dual sticks are float x/y; triggers are 0 or 1. Multi-touch: each pointer
 * latches onto one button/stick and can slide between buttons.
 */
class VirtualGamepadView(ctx: Context, layout: ControlLayout) :
    EditableControlsView(ctx, ControlLayout.SCHEME_PAD, layout) {

    /**
     * Codes 0 to 13 are bit positions in the mask that sendState builds. CTL_LT and CTL_RT are
     * never shifted; sendState turns them into the separate trigger floats instead.
     */
    private companion object {
        const val BTN_A = 0
        const val BTN_B = 1
        const val BTN_X = 2
        const val BTN_Y = 3
        const val BTN_LB = 4
        const val BTN_RB = 5
        const val BTN_L3 = 6
        const val BTN_R3 = 7
        const val BTN_UP = 8
        const val BTN_DOWN = 9
        const val BTN_LEFT = 10
        const val BTN_RIGHT = 11
        const val BTN_MENU = 12
        const val BTN_OPTIONS = 13
        const val CTL_LT = 100
        const val CTL_RT = 101
    }

    /** Fired when the in-layout settings gear is tapped. */
    var onGearTap: (() -> Unit)? = null

    /**
     * code is either a mask bit index or one of the two trigger codes, and sendState branches on
     * it.
     */
    private class PadButton(id: String, label: String, color: Int, shape: Shape, val code: Int) :
        Item(id, label, color, shape)

    private val buttons = listOf(
        PadButton("a", "A", NEON_CYAN, Shape.CHAMFER_CIRCLE, BTN_A),
        PadButton("b", "B", NEON_RED, Shape.CHAMFER_CIRCLE, BTN_B),
        PadButton("x", "X", NEON_CYAN, Shape.CHAMFER_CIRCLE, BTN_X),
        PadButton("y", "Y", NEON_YELLOW, Shape.CHAMFER_CIRCLE, BTN_Y),
        PadButton("lb", "LB", NEON_YELLOW, Shape.CHAMFER_RECT, BTN_LB),
        PadButton("rb", "RB", NEON_YELLOW, Shape.CHAMFER_RECT, BTN_RB),
        PadButton("lt", "LT", NEON_RED, Shape.CHAMFER_RECT, CTL_LT),
        PadButton("rt", "RT", NEON_RED, Shape.CHAMFER_RECT, CTL_RT),
        PadButton("l3", "L3", NEON_CYAN, Shape.CHAMFER_CIRCLE, BTN_L3),
        PadButton("r3", "R3", NEON_CYAN, Shape.CHAMFER_CIRCLE, BTN_R3),
        PadButton("up", "▲", NEON_YELLOW, Shape.CHAMFER_RECT, BTN_UP),
        PadButton("down", "▼", NEON_YELLOW, Shape.CHAMFER_RECT, BTN_DOWN),
        PadButton("left", "◀", NEON_YELLOW, Shape.CHAMFER_RECT, BTN_LEFT),
        PadButton("right", "▶", NEON_YELLOW, Shape.CHAMFER_RECT, BTN_RIGHT),
        PadButton("options", "⧉", NEON_CYAN, Shape.CHAMFER_RECT, BTN_OPTIONS),
        PadButton("menu", "≡", NEON_CYAN, Shape.CHAMFER_RECT, BTN_MENU)
    )

    /** Settings affordance inside the layout. */
    private val gear = Item(
        "gear", tr("Settings", "Настройки"),
        NEON_YELLOW, Shape.GEAR
    )
    private val leftStick = StickItem("lstick", tr("Left stick", "Левый стик"), NEON_CYAN)
    private val rightStick = StickItem("rstick", tr("Right stick", "Правый стик"), NEON_YELLOW)
    private val sticks = arrayOf(leftStick, rightStick)

    /**
     * Maps a pointer id to the button it latched. pointerDown does not check whether a button is
     * already held, so two pointers can map to the same button; that is why release code
     * recomputes pressed instead of just clearing it.
     */
    private val pointerControl = HashMap<Int, PadButton>()
    /**
     * -1 means no pointer owns the gear. Only one pointer can own it at a time.
     */
    private var gearPointer = -1
    private var lastMask = 0
    private var lastLx = 0f; private var lastLy = 0f
    private var lastRx = 0f; private var lastRy = 0f
    private var lastLt = 0f; private var lastRt = 0f

    init {
        items.add(leftStick)
        items.add(rightStick)
        items.addAll(buttons)
        items.add(gear)
        // The mask built from bits 0 to 13 is at most 0x3FFF, so it can never equal -1. This
        // forces the first sendState to reach native code even when everything is idle.
        lastMask = -1
    }

    /**
     * Uses first, so it throws if a code has no button. Every code passed in defaultLayout exists
     * in buttons.
     */
    private fun button(code: Int): PadButton = buttons.first { it.code == code }

    /**
     * All positions are multiples of the unit u measured from the view edges. For example, with u
     * = 10 the D-pad centre is (560, h - 150) and Up sits 75 px above it at (560, h - 225).
     */
    override fun defaultLayout(w: Float, h: Float, u: Float) {
        // Sticks: L left-down, R right-down (round, larger).
        place(leftStick, 24f * u, h - 34f * u, 15f * u)
        place(rightStick, w - 62f * u, h - 18f * u, 13f * u)
        // D-pad — directly beside the left stick.
        val dx = 56f * u
        val dy = h - 15f * u
        val dg = 7.5f * u
        place(button(BTN_UP), dx, dy - dg, 3.6f * u)
        place(button(BTN_DOWN), dx, dy + dg, 3.6f * u)
        place(button(BTN_LEFT), dx - dg, dy, 3.6f * u)
        place(button(BTN_RIGHT), dx + dg, dy, 3.6f * u)
        // Face buttons — lozenge at lower right.
        val acx = w - 24f * u; val acy = h - 36f * u
        val ag = 10.5f * u
        place(button(BTN_Y), acx, acy - ag, 5.8f * u)
        place(button(BTN_A), acx, acy + ag, 5.8f * u)
        place(button(BTN_X), acx - ag, acy, 5.8f * u)
        place(button(BTN_B), acx + ag, acy, 5.8f * u)
        // L3/R3 above the sticks.
        place(button(BTN_L3), 45f * u, h - 52f * u, 4.2f * u)
        place(button(BTN_R3), w - 62f * u, h - 40f * u, 4.2f * u)
        // Shoulders/triggers.
        val sy = 38f * u
        place(button(CTL_LT), 11f * u, sy, 7f * u, 4.2f * u)
        place(button(BTN_LB), 28f * u, sy, 7f * u, 4.2f * u)
        place(button(BTN_RB), w - 28f * u, sy, 7f * u, 4.2f * u)
        place(button(CTL_RT), w - 11f * u, sy, 7f * u, 4.2f * u)
        // Menu / Options / Settings gear in a center row (gear between them).
        val my = h - 6f * u
        place(button(BTN_OPTIONS), w / 2f - 15f * u, my, 5f * u, 3.6f * u)
        place(gear, w / 2f, my, 5f * u, 3.6f * u)
        place(button(BTN_MENU), w / 2f + 15f * u, my, 5f * u, 3.6f * u)
    }

    // Keep system edge gestures away from every control except the gear.
    override fun onLayoutApplied() {
        // Each rectangle is the control's extent grown by four units. For example, unit = 10, cx =
        // 100 and hw = 30 give a left edge of 100 - 30 - 40 = 30.
        val m = 4 * unit
        val rects = ArrayList<Rect>()
        for (it in items) {
            if (it !== gear) {
                rects.add(
                    Rect(
                        (it.cx - it.hw - m).toInt(), (it.cy - it.hh - m).toInt(),
                        (it.cx + it.hw + m).toInt(), (it.cy + it.hh + m).toInt()
                    )
                )
            }
        }
        systemGestureExclusionRects = rects
    }

    override fun editableItems() = items

    override fun drawControls(canvas: Canvas) {
        // When controls are disabled and not being edited, only the gear is drawn.
        if (controlsEnabled || editing) {
            for (s in sticks) drawStick(canvas, s)
            for (c in buttons) drawButton(canvas, c)
        }
        drawButton(canvas, gear)
    }

    // ---- Touch (held controls and the gear) ----
    private fun stickAt(x: Float, y: Float): StickItem? =
        sticks.firstOrNull {
            // The hit test is circular, 35% wider than the stick's half-width, and only free
            // sticks match. For example, hw = 150 accepts touches within 202.5 px.
            it.pointer < 0 && hypot(x - it.cx, y - it.cy) <= it.hw * 1.35f
        }

    private fun buttonAt(x: Float, y: Float): PadButton? {
        // Returning null here means a touch on a disabled pad latches nothing.
        if (!controlsEnabled) return null
        return buttons.firstOrNull { it.hit(x, y, unit * 1.2f) }
    }

    private fun releaseAll() {
        pointerControl.clear()
        for (c in buttons) c.pressed = false
        gear.pressed = false
        gearPointer = -1
        for (s in sticks) s.release()
    }

    private fun pointerDown(id: Int, x: Float, y: Float) {
        // The gear is tested before sticks and buttons, so a touch over an overlapping control
        // goes to the gear first.
        if (gearPointer < 0 && gear.hit(x, y, unit)) {
            gearPointer = id
            gear.pressed = true
            return
        }
        if (controlsEnabled) {
            stickAt(x, y)?.let {
                it.pointer = id
                it.update(x, y)
                return
            }
        }
        buttonAt(x, y)?.let {
            it.pressed = true
            pointerControl[id] = it
        }
    }

    private fun pointerMove(id: Int, x: Float, y: Float) {
        if (id == gearPointer) {
            // A wider slop of 2 units lets the finger wander. Dragging outside it clears pressed,
            // and pointerUp then skips the tap callback.
            gear.pressed = gear.hit(x, y, unit * 2f)
            return
        }
        for (s in sticks) if (s.pointer == id) {
            s.update(x, y)
            return
        }
        val cur = pointerControl[id] ?: return
        // The tighter 0.5-unit slop means a slide switches buttons only when clearly over another
        // one. The switch happens only if no pointer already holds the target.
        val over = buttons.firstOrNull { it.hit(x, y, unit * 0.5f) }
        if (over != null && over != cur && pointerControl.values.none { it === over }) {
            pointerControl[id] = over
            over.pressed = true
            // The old button stays pressed if another pointer still holds it.
            cur.pressed = pointerControl.entries.any { it.key != id && it.value === cur }
        }
    }

    private fun pointerUp(id: Int) {
        if (id == gearPointer) {
            // The gear fires only if the finger was lifted while still over it.
            val tapped = gear.pressed
            gearPointer = -1
            gear.pressed = false
            if (tapped) onGearTap?.invoke()
            return
        }
        for (s in sticks) if (s.pointer == id) {
            s.release()
            return
        }
        val c = pointerControl.remove(id) ?: return
        // The button is released only when no other pointer still holds it.
        c.pressed = pointerControl.values.any { it === c }
    }

    override fun controlTouch(ev: MotionEvent) {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val i = ev.actionIndex
                pointerDown(ev.getPointerId(i), ev.getX(i), ev.getY(i))
            }
            MotionEvent.ACTION_MOVE -> {
                // ACTION_MOVE reports every active pointer, so each one is re-applied to its
                // control.
                for (i in 0 until ev.pointerCount) {
                    pointerMove(ev.getPointerId(i), ev.getX(i), ev.getY(i))
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                pointerUp(ev.getPointerId(ev.actionIndex))
            }
            // On cancel, all pointers, buttons, the gear and the sticks are dropped at once.
            MotionEvent.ACTION_CANCEL -> releaseAll()
        }
        // This runs after every event; sendState itself skips the native call when nothing
        // changed.
        sendState()
    }

    override fun reset() {
        releaseAll()
        activePointers = 0
        sendState()
        invalidate()
    }

    private fun sendState() {
        var mask = 0
        var lt = 0f
        var rt = 0f
        // Triggers are digital here: a pressed LT or RT becomes 1f. For example, A and RB held
        // give mask = 1 or (1 shl 5) = 33.
        for (c in buttons) if (c.pressed) {
            when (c.code) {
                CTL_LT -> lt = 1f
                CTL_RT -> rt = 1f
                else -> mask = mask or (1 shl c.code)
            }
        }
        val lx = leftStick.nx
        val ly = leftStick.ny
        val rx = rightStick.nx
        val ry = rightStick.ny
        // The values are compared exactly, so any stick movement at all triggers a send.
        if (mask == lastMask && lx == lastLx && ly == lastLy &&
            rx == lastRx && ry == lastRy && lt == lastLt && rt == lastRt
        ) return
        lastMask = mask; lastLx = lx; lastLy = ly; lastRx = rx; lastRy = ry
        lastLt = lt; lastRt = rt
        QuaneDexJni.nativeSetGamepadState(mask, lx, ly, rx, ry, lt, rt)
    }
}
