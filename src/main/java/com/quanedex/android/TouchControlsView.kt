/*
 * Turns multitouch on an overlay into game input sent through QuaneDexJni: key down and up, mouse
 * buttons, relative look motion, absolute cursor moves and wheel steps. While the view is active
 * and attached, a poller reads the native cursor mode every 150 ms. It switches between the game
 * layout (stick, look finger, action buttons) and the menu layout (cursor finger with a delayed
 * click, plus two-finger scroll). controlTouch splits each MotionEvent into pointerDown,
 * pointerMove and pointerUp. These claim each finger id for one role field (gear, stick, button,
 * look, cursor or scroll), so later moves and lifts are routed by id. reset releases held keys and
 * buttons and clears all roles; it runs on cancel, when active changes and on each mode switch.
 */
package com.quanedex.android

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min

/**
 * Сенсорная оверлейная раскладка: стик WASD, взгляд пальцем, кнопки действий и курсор меню.
 * Режим (игра или меню) берётся из нативного cursor_mode.
 */
class TouchControlsView(ctx: Context, layout: ControlLayout) :
    EditableControlsView(ctx, ControlLayout.SCHEME_TOUCH, layout) {

    /**
     * The mode values are bit flags tested with "and" in shown(). For example, esc has modes 3 and
     * the menu mode is 2, so 3 and 2 = 2 is nonzero and the button shows in the menu.
     */
    private companion object {
        const val MODE_GAME = 1      // ходьба: стик + взгляд
        const val MODE_MENU = 2      // меню: курсор
        const val MODE_BOTH = 3      // кнопка видна в обоих режимах
        /**
         * At lookSens 100, a drag across the full short side of the view yields this many look
         * points.
         */
        const val LOOK_POINTS_PER_SHORT_SIDE = 600f
        /** Задержка перед нажатием кнопки курсора, чтобы второй палец успел начать прокрутку. */
        const val CLICK_DELAY_MS = 80L
        /**
         * A stick axis must pass this normalized value before its WASD key goes down. For example,
         * ny = 0.5 holds W, while nx = 0.2 holds neither A nor D.
         */
        const val KEY_THRESHOLD = 0.38f
        const val NUDGE_MS = 500L            // интервал нулевого сдвига мыши, пока пальцев нет
        /**
         * Because nudges are only checked on poll ticks, the 500 ms nudge interval fires at about
         * 600 ms: the checks fall at 150, 300, 450 and 600 ms.
         */
        const val POLL_MS = 150L
    }

    /**
     * HOLD acts follow the finger (down on press, up on release). LATCH acts toggle on each press.
     * WHEEL_STEP and RMB_ARM act once on press, and GEAR acts only on release.
     */
    private enum class Act { KEY_HOLD, KEY_LATCH, MOUSE_HOLD, MOUSE_LATCH, WHEEL_STEP, RMB_ARM, GEAR }

    /**
     * code is a key code for KEY_* acts and a mouse button index for MOUSE_* acts (0 for the left,
     * 1 for the right, per the labels); it is unused otherwise.
     */
    private class TButton(
        id: String,
        label: String,
        sub: String,
        color: Int,
        shape: Shape,
        val modes: Int,
        val act: Act,
        val code: Int = 0
    ) : Item(id, label, color, shape, sub) {
        /**
         * The toggle state for LATCH buttons. It stays set after the finger lifts and is cleared
         * only by a later press, by reset, or (for sprint) by lifting the stick.
         */
        var latched = false
        /**
         * The id of the finger holding this button, or -1. buttonAt skips held buttons, so a
         * second finger cannot press one that is already down.
         */
        var pointer = -1
    }

    private val move = StickItem("move", tr("Move (WASD)", "Движение (WASD)"), NEON_CYAN)

    private val buttons: List<TButton> = listOf(
        TButton("fire", tr("FIRE", "ОГОНЬ"), tr("LMB", "ЛКМ"), NEON_RED, Shape.CHAMFER_CIRCLE, MODE_GAME, Act.MOUSE_HOLD, 0),
        TButton("aim", tr("AIM", "ПРИЦЕЛ"), tr("RMB", "ПКМ"), NEON_CYAN, Shape.CHAMFER_CIRCLE, MODE_GAME, Act.MOUSE_LATCH, 1),
        TButton("jump", tr("JUMP", "ПРЫЖОК"), "SPACE", NEON_YELLOW, Shape.CHAMFER_CIRCLE, MODE_GAME, Act.KEY_HOLD, MacKeys.SPACE),
        TButton("crouch", tr("CROUCH", "ПРИСЕД"), "C", NEON_YELLOW, Shape.CHAMFER_CIRCLE, MODE_GAME, Act.KEY_HOLD, MacKeys.C),
        TButton("sprint", tr("SPRINT", "БЕГ"), "SHIFT", NEON_YELLOW, Shape.CHAMFER_CIRCLE, MODE_GAME, Act.KEY_LATCH, MacKeys.SHIFT),
        TButton("reload", tr("RELOAD", "ПЕРЕЗАР."), "R", NEON_CYAN, Shape.CHAMFER_CIRCLE, MODE_GAME, Act.KEY_HOLD, MacKeys.R),
        TButton("use", tr("ACTION", "ДЕЙСТВИЕ"), "F", NEON_YELLOW, Shape.CHAMFER_RECT, MODE_GAME, Act.KEY_HOLD, MacKeys.F),
        TButton("scan", tr("SCANNER", "СКАНЕР"), "TAB", NEON_CYAN, Shape.CHAMFER_RECT, MODE_GAME, Act.KEY_HOLD, MacKeys.TAB),
        TButton("weapon", tr("WEAPON", "ОРУЖИЕ"), tr("WHEEL", "КОЛЕСО"), NEON_CYAN, Shape.CHAMFER_RECT, MODE_GAME, Act.WHEEL_STEP),
        TButton("heal", tr("HEAL", "ЛЕЧЕНИЕ"), "X", NEON_CYAN, Shape.CHAMFER_RECT, MODE_GAME, Act.KEY_HOLD, MacKeys.X),
        TButton("gadget", tr("GRENADE", "ГРАНАТА"), "Q", NEON_CYAN, Shape.CHAMFER_RECT, MODE_GAME, Act.KEY_HOLD, MacKeys.Q),
        TButton("car", tr("CAR", "МАШИНА"), "V", NEON_CYAN, Shape.CHAMFER_RECT, MODE_GAME, Act.KEY_HOLD, MacKeys.V),
        TButton("map", tr("MAP", "КАРТА"), "M", 0xFFD3D1C7.toInt(), Shape.CHAMFER_RECT, MODE_GAME, Act.KEY_HOLD, MacKeys.M),
        TButton("inv", tr("ITEMS", "ВЕЩИ"), "I", 0xFFD3D1C7.toInt(), Shape.CHAMFER_RECT, MODE_GAME, Act.KEY_HOLD, MacKeys.I),
        TButton("phone", tr("PHONE", "ТЕЛЕФОН"), "T", 0xFFD3D1C7.toInt(), Shape.CHAMFER_RECT, MODE_GAME, Act.KEY_HOLD, MacKeys.T),
        TButton("esc", tr("MENU", "МЕНЮ"), "ESC", 0xFFD3D1C7.toInt(), Shape.CHAMFER_RECT, MODE_BOTH, Act.KEY_HOLD, MacKeys.ESCAPE),
        TButton("rmb", tr("RIGHT", "ПРАВЫЙ"), tr("CLICK", "КЛИК"), NEON_CYAN, Shape.CHAMFER_RECT, MODE_MENU, Act.RMB_ARM),
        TButton("gear", tr("Settings", "Настройки"), "", NEON_YELLOW, Shape.GEAR, MODE_BOTH, Act.GEAR),
    )

    /**
     * The same instance as in buttons; pointerUp uses it to drop the sprint latch when the stick
     * is released.
     */
    private val sprint by lazy { btn("sprint") }

    private fun btn(id: String) = buttons.first { it.id == id }

    /**
     * The stick is added before the buttons, so the base class sees the items in this order, and
     * editableItems returns this same list.
     */
    init {
        items.add(move)
        items.addAll(buttons)
    }

    /**
     * Maps view coordinates to game coordinates. A null function or a null result makes gamePoint
     * fall back to fractions of the view size.
     */
    var toGame: ((Float, Float) -> PointF?)? = null
    var onGearTap: (() -> Unit)? = null

    var lookSens = 100   // множитель чувствительности взгляда, в процентах

    private var mode = MODE_MENU // до первого опроса — режим меню
    /**
     * Turning active on or off always resets all input first, so no key stays held across the
     * switch. The poller is started only if the view is attached; otherwise onAttachedToWindow
     * starts it.
     */
    var active = false
        set(v) {
            if (field == v) return
            field = v
            reset()
            removeCallbacks(poller)
            // removeCallbacks just above keeps a second poller loop from being queued.
            if (v && isAttachedToWindow) post(poller)
        }

    /**
     * Reschedules itself every POLL_MS and stops once active is false. A mode change resets held
     * input before the new mode takes effect, so keys held in one layout cannot leak into the
     * other.
     */
    private val poller = object : Runnable {
        override fun run() {
            if (!active) return
            // Режим управления читаем из нативного cursor_mode (2 = игра, иначе меню).
            val newMode = if (QuaneDexJni.nativeGetCursorMode() == 2) MODE_GAME else MODE_MENU
            if (newMode != mode) {
                reset()
                mode = newMode
                invalidate()
            }
            // Пока управление включено и пальцев на экране нет, периодически шлём нулевой сдвиг мыши.
            val now = SystemClock.uptimeMillis()
            // lastNudgeMs starts at 0, so the first eligible poll sends a nudge at once.
            if (controlsEnabled && !editing && activePointers == 0 && now - lastNudgeMs >= NUDGE_MS) {
                lastNudgeMs = now
                QuaneDexJni.nativeMouseMove(0f, 0f)
            }
            postDelayed(this, POLL_MS)
        }
    }

    private var lastNudgeMs = 0L

    /**
     * Restarts the poller that onDetachedFromWindow cancelled, but only while active.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (active) {
            removeCallbacks(poller)
            post(poller)
        }
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(poller)
        super.onDetachedFromWindow()
    }

    /** Кнопка видна, когда управление включено и она относится к текущему режиму (шестерёнка — всегда). */
    private fun shown(b: TButton) =
        b.act == Act.GEAR || (controlsEnabled && (b.modes and mode) != 0)

    /** Переводит экранную точку в координаты игры через toGame, иначе нормирует по размеру вида. */
    private fun gamePoint(x: Float, y: Float): PointF {
        // If toGame returns nothing, the point is normalized instead. For example, x = 540 on a
        // width of 1080 gives 0.5. coerceAtLeast(1) avoids dividing by zero before layout.
        val t = toGame?.invoke(x, y)
        if (t != null) return t
        return PointF(x / width.coerceAtLeast(1), y / height.coerceAtLeast(1))
    }

    private val cursorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private var cursorX = -1f
    private var cursorY = -1f
    private var cursorShownUntil = 0L

    /**
     * u is the layout unit. Each place call gets a centre and a radius, or a half-width and
     * half-height for the pills.
     */
    override fun defaultLayout(w: Float, h: Float, u: Float) {
        // Стик движения – левый нижний угол.
        place(move, 22 * u, h - 30 * u, 15 * u)
        // Спринт – выше и правее стика.
        place(btn("sprint"), 44 * u, h - 52 * u, 5.5f * u)
        // Правый кластер действий: ОГОНЬ справа, ПРИЦЕЛ ниже-левее, над ним ПРЫЖОК.
        place(btn("fire"), w - 20 * u, h - 24 * u, 10f * u)
        place(btn("aim"), w - 42 * u, h - 14 * u, 7f * u)
        place(btn("jump"), w - 10 * u, h - 46 * u, 6f * u)
        place(btn("crouch"), w - 30 * u, h - 44 * u, 6f * u)
        place(btn("reload"), w - 50 * u, h - 32 * u, 5.5f * u)
        // Пилюля «ДЕЙСТВИЕ» левее кластера действий.
        place(btn("use"), w - 66 * u, h - 12 * u, 7.5f * u, 4.5f * u)
        // Центр-низ: СКАНЕР · ОРУЖИЕ / ЛЕЧЕНИЕ · ГРАНАТА (пилюли).
        place(btn("scan"), w / 2 - 9 * u, h - 12 * u, 6.5f * u, 4.0f * u)
        place(btn("weapon"), w / 2 + 6 * u, h - 12 * u, 6.5f * u, 4.0f * u)
        place(btn("heal"), w / 2 - 9 * u, h - 22 * u, 6.5f * u, 4.0f * u)
        place(btn("gadget"), w / 2 + 6 * u, h - 22 * u, 6.5f * u, 4.0f * u)
        // Центр-верх: КАРТА ВЕЩИ ТЕЛЕФОН МАШИНА и настройки; МЕНЮ в правом углу.
        val ty = 7f * u
        place(btn("map"), w / 2 - 33 * u, ty, u * 6.5f, u * 4.0f)
        place(btn("inv"), w / 2 - 18 * u, ty, u * 6.5f, u * 4.0f)
        place(btn("phone"), w / 2 - 3 * u, ty, u * 6.5f, u * 4.0f)
        place(btn("car"), w / 2 + 12 * u, ty, u * 6.5f, u * 4.0f)
        place(btn("gear"), w / 2 + 27 * u, ty, u * 5f, u * 4.0f)
        place(btn("esc"), w - 10 * u, ty, u * 6.5f, u * 4.0f)
        // «ПРАВЫЙ КЛИК» – в режиме меню, под кнопкой МЕНЮ.
        place(btn("rmb"), w - 10 * u, ty + 11 * u, u * 6.5f, u * 4.0f)
    }

    /**
     * Each rectangle is the item's bounds grown by 4 units on every side, so edge swipes that
     * start near the stick or the main buttons reach the overlay.
     */
    override fun onLayoutApplied() {
        // Стик и главные кнопки действий исключаем из системных жестов по краю экрана.
        val m = unit * 4
        systemGestureExclusionRects = listOf(move, btn("fire"), btn("aim"), btn("jump")).map {
            Rect((it.cx - it.hw - m).toInt(), (it.cy - it.hh - m).toInt(), (it.cx + it.hw + m).toInt(), (it.cy + it.hh + m).toInt())
        }
    }

    /**
     * In edit mode, everything is drawn regardless of mode or enablement, so any item can be
     * moved. Otherwise only the items that apply to the current mode are drawn.
     */
    override fun drawControls(canvas: Canvas) {
        if (editing) {
            drawStick(canvas, move)
            for (b in buttons) drawButton(canvas, b)
            return
        }
        if (controlsEnabled && mode == MODE_GAME) drawStick(canvas, move)
        // The RMB_ARM button is drawn as pressed while arming is on, even with no finger on it.
        for (b in buttons) if (shown(b)) drawButton(canvas, b, b.pressed || b.latched || (b.act == Act.RMB_ARM && rmbArmed))
        // Маркер курсора в меню: два круга, гаснут через 1,5 с после последнего движения курсора.
        if (mode == MODE_MENU && cursorX >= 0f && SystemClock.uptimeMillis() < cursorShownUntil) {
            cursorPaint.strokeWidth = unit * 0.5f
            cursorPaint.color = NEON_CYAN
            canvas.drawCircle(cursorX, cursorY, unit * 3.2f, cursorPaint)
            canvas.drawCircle(cursorX, cursorY, unit * 0.8f, cursorPaint)
            // Keeps requesting redraws while the marker is visible, so it disappears about 200 ms
            // after cursorShownUntil passes. Once the time has passed, this branch stops
            // scheduling redraws.
            postInvalidateDelayed(200)
        }
    }

    override fun editableItems(): List<Item> = items

    // ---- ввод в игру ----

    private val keysDown = HashSet<Int>()

    /**
     * keysDown removes duplicates. A stick held on W across many move events sends one native
     * key-down, and a key-up is sent only for a key that is down.
     */
    private fun key(code: Int, down: Boolean) {
        if (down) {
            if (keysDown.add(code)) QuaneDexJni.nativeKey(code, true)
        } else if (keysDown.remove(code)) {
            QuaneDexJni.nativeKey(code, false)
        }
    }

    // Взгляд: масштаб считается по короткой стороне экрана и множителю lookSens.
    private fun lookScale(): Float {
        val short = min(width, height).coerceAtLeast(1)
        // For example, with a short side of 1080 px and lookSens 100, the scale is 600 / 1080,
        // about 0.556. A 90 px drag then gives 50 look points.
        return LOOK_POINTS_PER_SHORT_SIDE / short * lookSens / 100f
    }

    /**
     * Each WASD key is re-evaluated from the stick position on every call. When no finger holds
     * the stick, all four keys are released.
     */
    private fun updateMoveKeys() {
        val a = move.pointer >= 0
        key(MacKeys.W, a && move.ny > KEY_THRESHOLD)
        key(MacKeys.S, a && move.ny < -KEY_THRESHOLD)
        key(MacKeys.D, a && move.nx > KEY_THRESHOLD)
        key(MacKeys.A, a && move.nx < -KEY_THRESHOLD)
    }

    /**
     * lastOrNull lets the later button in the list win where hit areas overlap; drawControls also
     * draws later buttons on top. The 1.2 unit margin enlarges the touch area.
     */
    private fun buttonAt(x: Float, y: Float): TButton? =
        buttons.lastOrNull { shown(it) && it.pointer < 0 && it.hit(x, y, unit * 1.2f) }

    private fun press(b: TButton, pointer: Int) {
        b.pointer = pointer
        b.pressed = true
        when (b.act) {
            Act.KEY_HOLD -> key(b.code, true)
            Act.MOUSE_HOLD -> QuaneDexJni.nativeMouseButton(b.code, true)
            // A press toggles the latch and sends the matching key state. The lift in release does
            // nothing for this act.
            Act.KEY_LATCH -> { b.latched = !b.latched; key(b.code, b.latched) }
            Act.MOUSE_LATCH -> { b.latched = !b.latched; QuaneDexJni.nativeMouseButton(b.code, b.latched) }
            Act.WHEEL_STEP -> QuaneDexJni.nativeMouseScroll(0f, -1f)
            // Arming sets the next menu cursor click to be a right click (see pressCursorButton).
            Act.RMB_ARM -> rmbArmed = !rmbArmed
            Act.GEAR -> {}
        }
    }

    /**
     * tapped matters only for GEAR: settings open only if the finger lifts while still on the
     * gear.
     */
    private fun release(b: TButton, tapped: Boolean) {
        b.pointer = -1
        b.pressed = false
        when (b.act) {
            Act.KEY_HOLD -> key(b.code, false)
            Act.MOUSE_HOLD -> QuaneDexJni.nativeMouseButton(b.code, false)
            Act.GEAR -> if (tapped) onGearTap?.invoke()
            else -> {} // LATCH, WHEEL_STEP и RMB_ARM срабатывают при нажатии
        }
    }

    private var rmbArmed = false

    // Взгляд
    private var lookPointer = -1
    /**
     * The last finger position seen for look. Each move sends only the change since then.
     */
    private var lookX = 0f
    private var lookY = 0f

    // Курсор (меню) – текущий держащий палец.
    private var cursorPointer = -1
    private var cursorDownX = 0f
    private var cursorDownY = 0f
    /**
     * The mouse button index currently held by the cursor finger, or -1.
     */
    private var cursorButton = -1      // держащаяся кнопка пока идёт перетаскивание
    private var cursorPending = false  // палец ещё на месте ждём задержку, прежде чем нажать

    // Прокрутка – текущий палец-перетаскиватель (интерпретируем вертикаль как колесо).
    private var scrollPointer = -1
    private var scrollLastY = 0f
    private var scrollAccum = 0f

    // Палец на шестерёнке.
    private var gearPointer = -1

    /**
     * Cancels any pending delayed press and sends a down for the right button if armed, otherwise
     * the left. It is reached by the timer, by a drag past the tolerance, or by a lift before the
     * delay.
     */
    private fun pressCursorButton() {
        cursorPending = false
        removeCallbacks(pressCursor)
        cursorButton = if (rmbArmed) 1 else 0
        QuaneDexJni.nativeMouseButton(cursorButton, true)
    }

    private fun releaseCursorButton() {
        if (cursorButton >= 0) {
            QuaneDexJni.nativeMouseButton(cursorButton, false)
            // Arming is single-use: after one right click, the cursor goes back to left clicks.
            if (cursorButton == 1) rmbArmed = false
        }
        cursorButton = -1
    }

    /**
     * The check guards against a late run after a second finger or a lift has already cleared the
     * pending state.
     */
    private val pressCursor = Runnable { if (cursorPending) pressCursorButton() }

    /**
     * The game receives the mapped position, while the marker uses raw view coordinates. Each move
     * keeps the marker visible for another 1.5 s.
     */
    private fun moveCursorTo(x: Float, y: Float) {
        val p = gamePoint(x, y)
        QuaneDexJni.nativeMouseMoveTo(p.x, p.y)
        cursorX = x
        cursorY = y
        cursorShownUntil = SystemClock.uptimeMillis() + 1500L
    }

    /**
     * A new finger is claimed in priority order: gear, stick, a button under it, then look (game)
     * or cursor/scroll (menu). The first role that accepts it ends the search.
     */
    private fun pointerDown(id: Int, x: Float, y: Float) {
        // Шестерёнка настроек – доступна всегда, даже когда управление выключено.
        val gear = btn("gear")
        // gearPointer < 0 lets only one finger hold the gear at a time.
        if (gearPointer < 0 && gear.hit(x, y, unit * 1.0f)) {
            gearPointer = id
            gear.pressed = true
            return
        }
        // Остальное – если управление выключено, пальцы проходят насквозь.
        if (!controlsEnabled) return
        // Стик движения в режиме игры.
        if (mode == MODE_GAME && move.pointer < 0 &&
            hypot(x - move.cx, y - move.cy) <= move.hw * 1.5f
        ) {
            // The stick accepts a touch within 1.5 times its radius of its centre, measured with
            // hypot, so it catches slightly off-target touches.
            move.pointer = id
            move.update(x, y)
            updateMoveKeys()
            return
        }
        val b = buttonAt(x, y)
        if (b != null) {
            press(b, id)
            return
        }
        // In game mode, a free area starts look only if no other finger is looking; extra fingers
        // are ignored.
        when (mode) {
            MODE_GAME -> if (lookPointer < 0) {
                lookPointer = id
                lookX = x
                lookY = y
            }
            else ->
                // Первое прижатие – палец перемещает курсор; вторым прижатием начинается прокрутка.
                if (cursorPointer == -1 && scrollPointer < 0) {
                    cursorPointer = id
                    cursorDownX = x
                    cursorDownY = y
                    moveCursorTo(x, y)
                    cursorPending = true
                    postDelayed(pressCursor, CLICK_DELAY_MS)
                } else if (cursorPointer >= 0 && cursorPending && scrollPointer < 0) {
                    cursorPending = false   // второй палец превращает курсорное нажатие в прокрутку
                    removeCallbacks(pressCursor)
                    scrollPointer = id
                    scrollLastY = y
                    scrollAccum = 0f
                }
        }
    }

    /**
     * The when branches are tested in order, and the first role field equal to this id wins. Ids
     * are never negative, so roles set to -1 or -2 never match.
     */
    private fun pointerMove(ev: MotionEvent, i: Int) {
        val id = ev.getPointerId(i)
        val x = ev.getX(i)
        val y = ev.getY(i)
        when (id) {
            // The gear stays pressed only while the finger is within 2 units of it, which decides
            // whether the lift counts as a tap.
            gearPointer -> { btn("gear").pressed = btn("gear").hit(x, y, unit * 2.0f) }
            move.pointer -> { move.update(x, y); updateMoveKeys() }
            lookPointer -> {
                val s = lookScale()
                val dx = (x - lookX) * s
                val dy = (y - lookY) * s
                lookX = x; lookY = y
                if (dx != 0f || dy != 0f) QuaneDexJni.nativeMouseMove(dx, dy)
            }
            scrollPointer -> {
                // Vertical movement is accumulated and turned into whole wheel steps. For example,
                // with unit 10 the step is 40 px, and an accumulated 95 px sends two +1 steps and
                // keeps 15.
                scrollAccum += y - scrollLastY
                scrollLastY = y
                val step = unit * 4   // пикселей на щелчок колеса
                while (abs(scrollAccum) >= step) {
                    val dir = if (scrollAccum > 0) 1f else -1f
                    QuaneDexJni.nativeMouseScroll(0f, dir)
                    scrollAccum -= dir * step
                }
            }
            // While scrolling, the cursor finger does not move the cursor.
            cursorPointer -> if (scrollPointer < 0) {
                // Передвинули дальше допуска во время ожидания – это перетаскивание, не клик.
                if (cursorPending && hypot(x - cursorDownX, y - cursorDownY) > unit * 2) pressCursorButton()
                moveCursorTo(x, y)
            }
        }
    }

    /**
     * A lift is matched to its role in the same priority order in which pointerDown claimed it.
     */
    private fun pointerUp(id: Int, x: Float, y: Float) {
        if (id == gearPointer) {
            val b = btn("gear")
            val tapped = b.pressed
            gearPointer = -1
            release(b, tapped)
            return
        }
        if (id == move.pointer) {
            move.release()
            updateMoveKeys()
            // Lifting the stick also ends sprint, so sprint does not stay latched after the player
            // stops moving.
            if (sprint.latched) { sprint.latched = false; key(sprint.code, false) }
            return
        }
        // Отпускаем любую кнопку, чей это был палец (учитываем, что палец мог сдвинуться с неё).
        val hit = buttons.firstOrNull { it.pointer == id }
        if (hit != null) {
            // The button is released even if the finger slid off it; whether the lift counts as a
            // tap is judged with a 2 unit margin.
            release(hit, hit.hit(x, y, unit * 2f))
            return
        }
        if (id == lookPointer) {
            lookPointer = -1
            return
        }
        // Lifting either the scroll finger or the cursor finger ends the scroll. No click is sent,
        // because the pending press was cancelled when scrolling began.
        if (id == scrollPointer || (id == cursorPointer && scrollPointer >= 0)) {
            // Конец прокрутки: оставшийся палец больше не ведёт курсор до полного отпускания.
            scrollPointer = -1
            // -2 blocks the cursor: the remaining finger matches no role, and pointerDown will not
            // start a new cursor until ACTION_UP sets it back to -1.
            cursorPointer = -2
            return
        }
        // A lift before the delay sends both down and up at once, which gives a short click. After
        // a drag, only the up remains to be sent.
        if (id == cursorPointer) {
            // Отпустили курсор до истечения задержки – значит одиночный тап = короткий клик.
            if (cursorPending) pressCursorButton()
            releaseCursorButton()
            cursorPointer = -1
        }
    }

    /**
     * Down and up events carry a single changed pointer at actionIndex. Move events report every
     * pointer, so each one is routed by its id.
     */
    override fun controlTouch(ev: MotionEvent) {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val i = ev.actionIndex
                pointerDown(ev.getPointerId(i), ev.getX(i), ev.getY(i))
            }
            MotionEvent.ACTION_MOVE -> for (i in 0 until ev.pointerCount) pointerMove(ev, i)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val i = ev.actionIndex
                pointerUp(ev.getPointerId(i), ev.getX(i), ev.getY(i))
                // Последний палец поднят после прокрутки – курсор снова свободен.
                if (ev.actionMasked == MotionEvent.ACTION_UP && cursorPointer == -2) cursorPointer = -1
            }
            // On a cancel, everything held is released and all roles are cleared.
            MotionEvent.ACTION_CANCEL -> reset()
        }
    }

    /**
     * HOLD and LATCH buttons are released according to their kind. Any keys still in keysDown
     * (such as WASD from the stick) are then released as well, and the cursor button is lifted.
     */
    override fun reset() {
        removeCallbacks(pressCursor)
        for (b in buttons) {
            if (b.pressed || b.latched) {
                when (b.act) {
                    Act.KEY_HOLD, Act.KEY_LATCH -> key(b.code, false)
                    Act.MOUSE_HOLD, Act.MOUSE_LATCH -> QuaneDexJni.nativeMouseButton(b.code, false)
                    else -> {}
                }
            }
            b.pressed = false; b.latched = false; b.pointer = -1
        }
        // Iterates over a copy, because key() removes entries from keysDown.
        for (c in keysDown.toList()) key(c, false)
        move.release()
        releaseCursorButton()
        cursorPending = false
        cursorPointer = -1; scrollPointer = -1; lookPointer = -1; gearPointer = -1
        rmbArmed = false
        // activePointers is cleared so the poller's no-finger check can send nudges again.
        activePointers = 0
        invalidate()
    }
}
