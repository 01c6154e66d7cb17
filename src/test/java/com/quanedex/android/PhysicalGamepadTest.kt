/*
 * Plugs simulated controllers into the game. It checks that keys and stick motion reach the engine
 * as a logged button mask and stick values, that the touch controls hide and come back, and that
 * the mode button toggles the settings panel. Each device is built with Robolectric shadows and
 * reflection and added to the shadow InputManager. The activity is then told about it by calling
 * its own inputListener directly. A device named like a system uinput device is logged as ignored,
 * and its keys are not consumed.
 */
package com.quanedex.android

import android.content.Context
import android.hardware.input.InputManager
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent
import com.quanedex.android.start.Launcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInputDevice
import org.robolectric.shadows.ShadowInputEvent
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

class PhysicalGamepadTest : GameHarness() {
    private val inputManager get() = app.getSystemService(Context.INPUT_SERVICE) as InputManager

    /** Plugs in a device with gamepad and joystick sources; the system tells the game. */
    private fun plugIn(game: GameActivity, name: String, id: Int): InputDevice {
        val d = ShadowInputDevice.makeInputDeviceNamed(name)
        // The id and sources are set by reflection so that the device reports both gamepad and
        // joystick sources.
        ReflectionHelpers.setField(d, "mId", id)
        ReflectionHelpers.setField(d, "mSources", InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK)
        for (axis in listOf(MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ)) {
            // Each of the four stick axes gets a joystick range from -1 to 1.
            ReflectionHelpers.callInstanceMethod<Any>(d, "addMotionRange",
                ClassParameter.from(Int::class.javaPrimitiveType, axis),
                ClassParameter.from(Int::class.javaPrimitiveType, InputDevice.SOURCE_JOYSTICK),
                ClassParameter.from(Float::class.javaPrimitiveType, -1f), ClassParameter.from(Float::class.javaPrimitiveType, 1f),
                ClassParameter.from(Float::class.javaPrimitiveType, 0.1f), ClassParameter.from(Float::class.javaPrimitiveType, 0f),
                ClassParameter.from(Float::class.javaPrimitiveType, 0f))
        }
        shadowOf(inputManager).addInputDevice(d)
        // Calling the activity's listener is how the game learns that the device was added.
        listener(game).onInputDeviceAdded(id)
        return d
    }

    private fun listener(game: GameActivity) = GameActivity::class.java.getDeclaredField("inputListener")
        .apply { isAccessible = true }.get(game) as InputManager.InputDeviceListener

    /**
     * Attaches the device to the event so the game can look up its name and sources.
     */
    private fun <T : InputEvent> T.from(d: InputDevice) = also { Shadow.extract<ShadowInputEvent>(it).setDevice(d) }

    private fun key(game: GameActivity, d: InputDevice, action: Int, code: Int) =
        game.dispatchKeyEvent(KeyEvent(0, 0, action, code, 0, 0, d.id, 0, 0, InputDevice.SOURCE_GAMEPAD).from(d))

    @Test
    fun aControllersKeysAndSticksReachTheEngineAndItsModeButtonTogglesThePanel() {
        val game = playing()
        val d = plugIn(game, "Pad", 7)
        // While a controller is in use, the touch controls are disabled.
        assertFalse(view<VirtualGamepadView>(game).controlsEnabled)
        assertEquals("Controller: Pad — touch controls hidden", ShadowToast.getTextOfLatestToast())
        assertTrue(log().contains("Input devices with controller sources: 'Pad' (0000:0000) used"))

        key(game, d, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)
        // Pressing A sets bit 0x0001 in the logged mask while the stick is still at rest.
        assertTrue(log().last().startsWith("Input: gamepad buttons 0x0001, left 0.00 0.00"))
        key(game, d, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)
        assertTrue(log().last().startsWith("Input: gamepad buttons 0x0000"))

        // Stick up past the dead zone: 0.56 → (0.56 − 0.12) / 0.88 = 0.5, Y turned to up-positive.
        val coords = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_Y, -0.56f) }
        val props = MotionEvent.PointerProperties().apply { id = 0 }
        val ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(props), arrayOf(coords),
            0, 0, 1f, 1f, d.id, 0, InputDevice.SOURCE_JOYSTICK, 0).from(d)
        // The game consumes the joystick event.
        assertTrue(game.dispatchGenericMotionEvent(ev))
        assertTrue(log().last().startsWith("Input: gamepad buttons 0x0000, left 0.00 0.50"))

        // Mode opens the panel on key down, and the next key down after an up closes it.
        key(game, d, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_MODE)
        assertTrue(Launcher.screen(game).contains("IN-GAME SETTINGS"))
        key(game, d, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_MODE)
        key(game, d, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_MODE)
        assertFalse(Launcher.screen(game).contains("IN-GAME SETTINGS"))

        // The device is removed from the shadow manager before the listener is told, so the game
        // finds it gone.
        shadowOf(inputManager).removeInputDevice(d.id)
        listener(game).onInputDeviceRemoved(d.id)
        assertTrue(view<VirtualGamepadView>(game).controlsEnabled)
        assertEquals("Controller disconnected — touch controls are back", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun systemUinputDevicesAreIgnored() {
        val game = Launcher.launch()
        val d = plugIn(game, "uinput-goodix", 9)
        // Touch controls stay enabled, and the log gives the reason the device was ignored.
        assertTrue(view<VirtualGamepadView>(game).controlsEnabled)
        assertTrue(log().contains("Input devices with controller sources: 'uinput-goodix' (0000:0000) ignored: system uinput device"))
        // Keys from the ignored device are not consumed.
        assertFalse(key(game, d, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A))
    }
}
