package kr.co.sysavan.kidslock

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import android.widget.TextView
import kotlin.random.Random

/**
 * The kids lock: a multiplication that a grown-up answers with the number keys. The right answer
 * closes it and calls onSuccess; close, Back or a wrong answer closes it and calls onFailure.
 */
class KidsLockDialog(
    context: Context,
    private val onSuccess: () -> Unit,
    private val onFailure: () -> Unit
) : Dialog(context) {

    private val answer: String

    private val result: TextView

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_kidslock)
        val left = Random.nextInt(2, 10)
        val right = Random.nextInt(2, 10)
        answer = (left * right).toString()
        findViewById<TextView>(R.id.operand_left).text = left.toString()
        findViewById<TextView>(R.id.operand_right).text = right.toString()
        result = findViewById(R.id.result)
        NUMBER_KEYS.forEachIndexed { digit, id -> findViewById<View>(id).setOnClickListener { type(digit) } }
        findViewById<View>(R.id.close).setOnClickListener { close(onFailure) }
        setOnCancelListener { onFailure() }
    }

    // The answer is checked once it has as many digits as the right one.
    private fun type(digit: Int) {
        result.append(digit.toString())
        if (result.length() == answer.length) close(if (result.text.toString() == answer) onSuccess else onFailure)
    }

    private fun close(callback: () -> Unit) {
        dismiss()
        callback()
    }

    companion object {
        private val NUMBER_KEYS = intArrayOf(
            R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4,
            R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9
        )
    }
}
