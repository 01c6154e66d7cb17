package com.quanedex.android.start

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

/**
 * Plays the compositor's part for the start: Robolectric's SurfaceView holder hands out no
 * Surface, while a phone's gives the game a real one after surfaceCreated.
 */
@Implements(SurfaceView::class)
class ShadowGameSurfaceView : ShadowSurfaceView() {
    private val gameHolder = GameSurfaceHolder()

    @Implementation
    public override fun getHolder(): SurfaceHolder = gameHolder

    class GameSurfaceHolder : FakeSurfaceHolder() {
        private var surface: Surface? = null
        override fun getSurface(): Surface = surface ?: Surface(SurfaceTexture(false)).also { surface = it }

        /** What the compositor does when the window shows: a new surface, then its size. */
        fun create(width: Int, height: Int) {
            surface = null
            for (cb in callbacks.toList()) {
                cb.surfaceCreated(this)
                cb.surfaceChanged(this, android.graphics.PixelFormat.RGBA_8888, width, height)
            }
        }
    }
}
