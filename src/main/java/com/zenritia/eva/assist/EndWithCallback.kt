package com.zenritia.eva.assist

// Ends the conversation by closing the assistant.
internal class EndWithCallback(private val activity: AssistActivity) : () -> Unit {
    /**
     * Closes the assistant whenever it is invoked.
     */
    override fun invoke() {
        activity.close()
    }
}
