/*
 * Builds a hidden floating panel with a title, an info line and a row of buttons for editing
 * control placements. `show` attaches it to an `EditableControlsView`, installs that view's
 * selection callback and makes the panel visible. `hide` detaches the callback and hides the panel
 * again. While no view is attached, the buttons' actions reach no view. `layoutParams` sizes the
 * panel and docks it at the top or bottom edge, and `flip` swaps between the two.
 */
package com.quanedex.android

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * The customiser's toolbar: a floating panel carrying the transform controls and a
 * Done button, docked at the top of the screen by default. The user can flip it to the bottom.
 */
class ControlsEditorBar(private val activity: Activity, private val onDone: () -> Unit) {

    private val ui = CyberFactory(activity)
    /**
     * Set by `show` and cleared by `hide`. The button lambdas use `?.`, so taps while detached do
     * nothing.
     */
    private var target: EditableControlsView? = null
    /**
     * Chooses the docking gravity in `layoutParams`. Only `flip` changes it.
     */
    private var atTop = true

    private val title = TextView(activity).apply {
        setTextColor(Cyber.YELLOW); textSize = 13f; typeface = Cyber.SANS_COND; letterSpacing = 0.06f
    }
    private val info = TextView(activity).apply {
        setTextColor(Cyber.TEXT); textSize = 11.5f; typeface = Cyber.MONO
    }

    val root = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(0xE60B0E14.toInt())
        setPadding(dp(12), dp(8), dp(12), dp(8))
        visibility = View.GONE
        isClickable = true                                       // swallow taps so they never reach the controls
        addView(title)
        addView(info)

        // The minus button divides by the factor the plus button multiplies by, so one press of
        // each restores the scale, e.g. 1.0 → 1.1 → 1.0.
        addView(ui.row(arrayOf(
            ui.ghost("−", Cyber.CYAN) { target?.scaleSelected(1f / 1.1f) },
            ui.ghost("+", Cyber.CYAN) { target?.scaleSelected(1.1f) },
            ui.ghost(tr("Reset button", "Сброс кнопки"), Cyber.CYAN) { target?.resetSelected() },
            ui.ghost(tr("Reset all", "Сбросить всё"), Cyber.RED) { target?.resetAll() },
            ui.ghost("⇵", Cyber.MUTED) { flip() },
            ui.ghost(tr("Done", "Готово"), Cyber.YELLOW) { onDone() }), 6))
    }

    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()

    fun layoutParams(): FrameLayout.LayoutParams {
        // Takes 90% of the screen width, capped at 720 dp. For example, 1080 px wide at density 2
        // gives min(972, 1440) = 972 px.
        val w = (activity.resources.displayMetrics.widthPixels * 0.9f).toInt().coerceAtMost(dp(720))
        return FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT,
            (if (atTop) Gravity.TOP else Gravity.BOTTOM) or Gravity.CENTER_HORIZONTAL)
    }

    private fun flip() {
        atTop = !atTop
        // Reassigning the params makes the panel lay out again at the new edge.
        root.layoutParams = layoutParams()
    }

    private fun showSelection(item: EditableControlsView.Item?) {
        // With no selection this shows usage help. Otherwise it shows the label and the scale as a
        // rounded percentage, e.g. 1.21 → 121 %.
        info.text = if (item == null) tr(
            "Drag a control with one finger; pinch with two fingers to resize it. Tap a control to select it.",
            "Перетащите кнопку одним пальцем, двумя пальцами — размер. Коснитесь кнопки, чтобы выбрать её.")
        else tr("Selected: ${item.label} — ${(item.scale * 100).roundToInt()} %",
            "Выбрано: ${item.label} — ${(item.scale * 100).roundToInt()} %")
    }

    fun show(view: EditableControlsView, schemeName: String) {
        target = view
        title.text = tr("LAYOUT EDITOR // $schemeName", "РЕДАКТОР РАСКЛАДКИ // $schemeName")
        // Each `show` replaces the view's callback, so the attached view reports its selection
        // changes to this bar.
        view.onSelectionChanged = { showSelection(it) }
        showSelection(null)
        root.visibility = View.VISIBLE
        // Raises the panel above its siblings so it draws over the controls.
        root.bringToFront()
    }

    fun hide() {
        // Clears the callback before dropping the view, so the old view no longer writes into this
        // bar.
        target?.onSelectionChanged = null
        target = null
        root.visibility = View.GONE
    }

    val isShown get() = root.visibility == View.VISIBLE
}
