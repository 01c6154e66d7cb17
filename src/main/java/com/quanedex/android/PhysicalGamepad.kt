/*
 * Merges controller key and motion events into one state, a button bitmask plus six axes, and
 * pushes it to native code through QuaneDexJni.nativeSetGamepadState. onKey updates the button
 * bits and the key-driven trigger flags. onMotion recomputes the sticks, analog triggers and hat
 * bits on every joystick move. Both end in send, which skips the native call when nothing changed
 * since the last push. The companion decides which devices count as controllers and builds device
 * lists and a diagnostic report.
 */
package com.quanedex.android

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Detects physical controllers and forwards their buttons, sticks and triggers to native code as
 * one combined state.
 */
class PhysicalGamepad(private val onModeButton: () -> Unit) {
    /**
     * keyMask holds buttons from key events and hatMask holds d-pad bits from hat axes. send ORs
     * them, so a direction is down if either source reports it, and neither event type clears the
     * other's bits.
     */
    private var keyMask = 0; private var hatMask = 0
    /**
     * While one of these is set, send reports that trigger as fully pressed (1), whatever the
     * analog value is.
     */
    private var keyLt = false; private var keyRt = false
    private var lx = 0f; private var ly = 0f; private var rx = 0f; private var ry = 0f
    private var lt = 0f; private var rt = 0f
    /**
     * Starts at -1, which no combined mask can equal because it only uses bits 0 to 13. The first
     * send therefore always reaches native code.
     */
    private var sentMask = -1
    /**
     * The last values sent, in the order lx, ly, rx, ry, left trigger, right trigger.
     */
    private val sentAxes = FloatArray(6)

    fun onKey(event: KeyEvent): Boolean {
        if (!isController(event.device)) return false
        // Actions other than down and up are not consumed.
        val down = when (event.action) { KeyEvent.ACTION_DOWN -> true; KeyEvent.ACTION_UP -> false; else -> return false }
        when (event.keyCode) {
            // The callback fires only on the first press, not on repeats or release. The event is
            // consumed without changing the state or calling send.
            KeyEvent.KEYCODE_BUTTON_MODE -> { if (down && event.repeatCount == 0) onModeButton(); return true }
            KeyEvent.KEYCODE_BUTTON_L2 -> keyLt = down
            KeyEvent.KEYCODE_BUTTON_R2 -> keyRt = down
            else -> {
                val bit = buttonBit(event.keyCode)
                // Unmapped keys return false so the system can still handle them.
                if (bit < 0) return false
                keyMask = if (down) keyMask or (1 shl bit) else keyMask and (1 shl bit).inv()
            }
        }
        send(); return true
    }

    private fun axis(ev: MotionEvent, a: Int): Float {
        // An axis the device doesn't report reads as 0. Values within the device's flat range are
        // also zeroed before the radial dead zone is applied.
        val r = ev.device?.getMotionRange(a, ev.source) ?: return 0f
        val v = ev.getAxisValue(a)
        return if (abs(v) <= r.flat) 0f else v
    }

    private fun hasAxis(ev: MotionEvent, a: Int) = ev.device?.getMotionRange(a, ev.source) != null

    // Radial dead zone, with the remaining range rescaled to 0..1.
    private fun stick(x: Float, y: Float): Pair<Float, Float> {
        val m = hypot(x, y)
        if (m < DEAD_ZONE) return 0f to 0f
        // Example: x=0.56, y=0 gives m=0.56 and (0.56-0.12)/0.88=0.5, so k=0.5/0.56 and x becomes
        // 0.5. Magnitudes of 1 or more are capped at 1, keeping the direction.
        val k = ((m - DEAD_ZONE) / (1f - DEAD_ZONE)).coerceAtMost(1f) / m
        return (x * k).coerceIn(-1f, 1f) to (y * k).coerceIn(-1f, 1f)
    }

    fun onMotion(ev: MotionEvent): Boolean {
        // Only joystick-source move events from an accepted controller are handled.
        if (ev.source and InputDevice.SOURCE_JOYSTICK != InputDevice.SOURCE_JOYSTICK ||
            ev.actionMasked != MotionEvent.ACTION_MOVE || !isController(ev.device)) return false
        val (ax, ay) = stick(axis(ev, MotionEvent.AXIS_X), axis(ev, MotionEvent.AXIS_Y))
        // Y is negated so that pushing the stick up gives a positive value.
        lx = ax; ly = -ay
        // Right stick is Z/RZ when the device has both, otherwise RX/RY.
        val zrAvailable = hasAxis(ev, MotionEvent.AXIS_Z) && hasAxis(ev, MotionEvent.AXIS_RZ)
        val (cx, cy) = stick(
            axis(ev, if (zrAvailable) MotionEvent.AXIS_Z else MotionEvent.AXIS_RX),
            axis(ev, if (zrAvailable) MotionEvent.AXIS_RZ else MotionEvent.AXIS_RY),
        )
        rx = cx; ry = -cy
        // Takes the larger of the two axis names, so a device reporting either one works. A
        // missing axis contributes 0.
        lt = maxOf(axis(ev, MotionEvent.AXIS_LTRIGGER), axis(ev, MotionEvent.AXIS_BRAKE)).coerceIn(0f, 1f)
        rt = maxOf(axis(ev, MotionEvent.AXIS_RTRIGGER), axis(ev, MotionEvent.AXIS_GAS)).coerceIn(0f, 1f)
        // Hat axes are read directly, without the flat filter, and thresholded at ±0.5. Negative
        // values mean left or up.
        val hx = ev.getAxisValue(MotionEvent.AXIS_HAT_X); val hy = ev.getAxisValue(MotionEvent.AXIS_HAT_Y)
        var hat = 0
        if (hx < -.5f) hat = hat or (1 shl BTN_LEFT); if (hx > .5f) hat = hat or (1 shl BTN_RIGHT)
        if (hy < -.5f) hat = hat or (1 shl BTN_UP); if (hy > .5f) hat = hat or (1 shl BTN_DOWN)
        // Keeps only the four direction bits, 8 to 11.
        hatMask = hat and HAT_MASK
        send(); return true
    }

    /**
     * Clears every input source and pushes neutral values. If the last push was already neutral,
     * send skips the call.
     */
    fun reset() { keyMask = 0; hatMask = 0; keyLt = false; keyRt = false; lx = 0f; ly = 0f; rx = 0f; ry = 0f; lt = 0f; rt = 0f; send() }

    private fun send() {
        val mask = keyMask or hatMask
        val l = if (keyLt) 1f else lt; val r = if (keyRt) 1f else rt
        // Exact comparison against the last push, so repeated identical events cause no native
        // call.
        if (mask == sentMask && sentAxes[0] == lx && sentAxes[1] == ly && sentAxes[2] == rx && sentAxes[3] == ry && sentAxes[4] == l && sentAxes[5] == r) return
        sentMask = mask; sentAxes[0] = lx; sentAxes[1] = ly; sentAxes[2] = rx; sentAxes[3] = ry; sentAxes[4] = l; sentAxes[5] = r
        QuaneDexJni.nativeSetGamepadState(mask, lx, ly, rx, ry, l, r)
    }

    companion object {
        private const val BTN_A = 0; private const val BTN_B = 1; private const val BTN_X = 2; private const val BTN_Y = 3
        private const val BTN_LB = 4; private const val BTN_RB = 5; private const val BTN_L3 = 6; private const val BTN_R3 = 7
        private const val BTN_UP = 8; private const val BTN_DOWN = 9; private const val BTN_LEFT = 10; private const val BTN_RIGHT = 11
        private const val BTN_MENU = 12; private const val BTN_OPTIONS = 13
        private const val HAT_MASK = 0x0f00
        private const val DEAD_ZONE = 0.12f

        private fun buttonBit(keyCode: Int) = when (keyCode) {
            KeyEvent.KEYCODE_BUTTON_A -> BTN_A; KeyEvent.KEYCODE_BUTTON_B -> BTN_B
            KeyEvent.KEYCODE_BUTTON_X -> BTN_X; KeyEvent.KEYCODE_BUTTON_Y -> BTN_Y
            KeyEvent.KEYCODE_BUTTON_L1 -> BTN_LB; KeyEvent.KEYCODE_BUTTON_R1 -> BTN_RB
            KeyEvent.KEYCODE_BUTTON_THUMBL -> BTN_L3; KeyEvent.KEYCODE_BUTTON_THUMBR -> BTN_R3
            KeyEvent.KEYCODE_BUTTON_START -> BTN_MENU
            // BACK shares the SELECT bit, so both report the options button.
            KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BACK -> BTN_OPTIONS
            KeyEvent.KEYCODE_DPAD_UP -> BTN_UP; KeyEvent.KEYCODE_DPAD_DOWN -> BTN_DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> BTN_LEFT; KeyEvent.KEYCODE_DPAD_RIGHT -> BTN_RIGHT
            else -> -1
        }

        // True when the device reports full gamepad or joystick sources.
        private fun hasPadSources(d: InputDevice): Boolean {
            val s = d.sources
            return s and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD ||
                s and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK
        }

        // Why a device with controller sources is ignored: virtual devices and system uinput
        // devices are rejected; null means the device is used.
        private fun rejectReason(d: InputDevice): String? {
            if (d.isVirtual) return "virtual"
            val name = d.name ?: ""
            // Names are compared case-insensitively. A device without a name becomes an empty
            // string and passes this check.
            if (name.equals("uinput", true) || name.startsWith("uinput-", true) || name.startsWith("uinput_", true)) {
                return "system uinput device"
            }
            if (d.vendorId == 0x0666 && d.productId == 0x0888) return "HyperOS uinput device id"
            return null
        }

        /**
         * A null device is never treated as a controller.
         */
        fun isController(d: InputDevice?) = d != null && hasPadSources(d) && rejectReason(d) == null

        /**
         * Names of accepted controllers, with "controller" used when a device has no name.
         */
        fun connected(): List<String> =
            InputDevice.getDeviceIds().toList().mapNotNull { InputDevice.getDevice(it) }.filter { isController(it) }
                .map { it.name ?: "controller" }

        /** Lists every device with controller sources, its vendor:product id and whether it is used. */
        fun report(): String {
            val devices = InputDevice.getDeviceIds().toList().mapNotNull { InputDevice.getDevice(it) }
                .filter { hasPadSources(it) }
                .map { d ->
                    val id = "${d.vendorId.toString(16).padStart(4, '0')}:${d.productId.toString(16).padStart(4, '0')}"
                    "'${d.name}' ($id) ${rejectReason(d)?.let { "ignored: $it" } ?: "used"}"
                }
            // Reports "none" when no device has controller sources.
            return "Input devices with controller sources: " + devices.ifEmpty { listOf("none") }.joinToString("; ")
        }
    }
}
