// Stand-in for the LovelyDialog library, which no registry here serves: a small dialog with a
// coloured top holding the icon, then the title, the message and two buttons.
package com.yarolegovich.lovelydialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Builds a plain Android Dialog in code: each setter writes straight onto a view made with the
 * object and returns the object for chaining, so setters belong before show, which stacks the
 * coloured top with its icon, the title, the message and the two buttons in a white column with
 * 16dp padding, then opens the dialog.
 */
class LovelyStandardDialog(private val context: Context, private val buttonLayout: ButtonLayout) {

    enum class ButtonLayout { HORIZONTAL, VERTICAL }

    private val dialog = Dialog(context)
    private val iconView = ImageView(context)
    private val titleView = TextView(context)
    private val messageView = TextView(context)
    private val positiveButton = Button(context, null, android.R.attr.borderlessButtonStyle)
    private val negativeButton = Button(context, null, android.R.attr.borderlessButtonStyle)
    private val top = LinearLayout(context)

    fun setTopColorRes(colorRes: Int): LovelyStandardDialog {
        top.setBackgroundColor(ContextCompat.getColor(context, colorRes))
        return this
    }

    fun setButtonsColorRes(colorRes: Int): LovelyStandardDialog {
        val color = ContextCompat.getColor(context, colorRes)
        positiveButton.setTextColor(color)
        negativeButton.setTextColor(color)
        return this
    }

    fun setIcon(icon: Drawable): LovelyStandardDialog {
        iconView.setImageDrawable(icon)
        return this
    }

    fun setTitle(title: CharSequence?): LovelyStandardDialog {
        titleView.text = title
        return this
    }

    fun setMessage(message: CharSequence?): LovelyStandardDialog {
        messageView.text = message
        return this
    }

    /** The listener runs, then the dialog closes. */
    fun setPositiveButton(textRes: Int, listener: View.OnClickListener?): LovelyStandardDialog {
        return setButton(positiveButton, textRes, listener)
    }

    fun setNegativeButton(textRes: Int, listener: View.OnClickListener?): LovelyStandardDialog {
        return setButton(negativeButton, textRes, listener)
    }

    private fun setButton(button: Button, textRes: Int, listener: View.OnClickListener?): LovelyStandardDialog {
        button.setText(textRes)
        button.setOnClickListener { view ->
            listener?.onClick(view)
            dialog.dismiss()
        }
        return this
    }

    fun show(): Dialog {
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        top.gravity = Gravity.CENTER
        top.setPadding(padding, padding, padding, padding)
        top.addView(iconView)
        titleView.setTextColor(Color.BLACK)
        titleView.textSize = 18f
        messageView.setTextColor(Color.DKGRAY)
        val buttons = LinearLayout(context)
        buttons.orientation =
            if (buttonLayout == ButtonLayout.VERTICAL) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        buttons.gravity = Gravity.END
        buttons.addView(positiveButton)
        buttons.addView(negativeButton)
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(Color.WHITE)
        root.addView(top)
        for (view in listOf(titleView, messageView, buttons)) {
            view.setPadding(padding, padding / 2, padding, padding / 2)
            root.addView(view)
        }
        dialog.setContentView(root)
        dialog.show()
        return dialog
    }
}
