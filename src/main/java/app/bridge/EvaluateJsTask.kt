package app.bridge

/** Evaluates a JavaScript text in the viewer; WebBridge.evaluateOnMainThread posts it. */
class EvaluateJsTask(val bridge: WebBridge, val text: String): Runnable {

    override fun run() {
        bridge.evaluateJavascript(text)
    }
}
