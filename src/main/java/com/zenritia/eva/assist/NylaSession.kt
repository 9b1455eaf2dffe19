/*
 * When shown, resets AssistContext, stamps the time, opens AssistActivity and hides itself 2.5
 * seconds later. Meanwhile the platform's screenshot and assist callbacks fill AssistContext.
 * Screen text comes from a depth-first walk of every window's view tree that skips password
 * fields, removes duplicate strings and caps the result at 4000 characters.
 */
package com.zenritia.eva.assist

import android.app.assist.AssistStructure
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.service.voice.VoiceInteractionSession
import android.text.InputType

/**
 * Captures the current screen and its text, and launches the conversation UI.
 */
class NylaSession(context: Context) : VoiceInteractionSession(context) {

    private val main = Handler(Looper.getMainLooper())

    override fun onShow(args: Bundle?, showFlags: Int) {
        super.onShow(args, showFlags)
        // Clearing first keeps data from a previous invocation from mixing with this one.
        AssistContext.clear()
        AssistContext.at = System.currentTimeMillis()

        val intent = Intent(context, AssistActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // startAssistantActivity exists from API 29; older versions use a plain startActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startAssistantActivity(intent)
        } else {
            context.startActivity(intent)
        }
        // Close the session window once the assist data has had time to arrive.
        main.postDelayed({ runCatching { hide() } }, 2500L)
    }

    override fun onHandleScreenshot(screenshot: Bitmap?) {
        // A null screenshot leaves the current value untouched.
        if (screenshot != null) AssistContext.screenshot.value = screenshot
    }

    override fun onHandleAssist(data: AssistState) {
        val s = data.assistStructure ?: return
        // Only the AssistState with index 0 is read; later ones are ignored.
        if (data.index == 0) {
            AssistContext.app = s.activityComponent?.packageName.orEmpty()
            AssistContext.screenText = readScreen(s)
        }
    }

    /** Walk the view tree for non-password text. */
    private fun readScreen(structure: AssistStructure): String {
        // A LinkedHashSet drops repeated strings and keeps them in first-seen order.
        val out = LinkedHashSet<String>()
        for (w in 0 until structure.windowNodeCount) {
            walk(out, structure.getWindowNodeAt(w).rootViewNode)
        }
        // walk stops only once the total is past 4000, and one node can add 600 more, so this
        // trims the result to exactly 4000.
        return out.joinToString("\n").take(4000)
    }

    private fun walk(out: LinkedHashSet<String>, node: AssistStructure.ViewNode) {
        // The length is summed again at every node, without the newlines. Once it is past 4000,
        // this node and its whole subtree are skipped.
        if (out.sumOf { it.length } > 4000) return
        // True for text password variations, including visible and web ones, and for numeric
        // passwords; the children of such nodes are still walked.
        val secure = (node.inputType and InputType.TYPE_MASK_CLASS ==
                InputType.TYPE_CLASS_TEXT &&
                (node.inputType and InputType.TYPE_MASK_VARIATION) in setOf(
                    InputType.TYPE_TEXT_VARIATION_PASSWORD,
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                    InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
                )) || node.inputType and InputType.TYPE_MASK_CLASS ==
                InputType.TYPE_CLASS_NUMBER &&
                (node.inputType and InputType.TYPE_MASK_VARIATION) ==
                InputType.TYPE_NUMBER_VARIATION_PASSWORD
        if (!secure) {
            // Text is kept if it is non-blank, up to 400 characters. A content description is kept
            // only if it is longer than 2 characters after trimming, up to 200.
            node.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { out.add(it.take(400)) }
            node.contentDescription?.toString()?.trim()
                ?.takeIf { it.length > 2 }?.let { out.add(it.take(200)) }
        }
        for (i in 0 until node.childCount) walk(out, node.getChildAt(i))
    }

}
