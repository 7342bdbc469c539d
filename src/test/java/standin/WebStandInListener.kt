package standin

import org.junit.runner.Description
import org.junit.runner.Result
import org.junit.runner.notification.RunListener

// Starts the web stand-in once before the tests, on the folder of -Daura.web.stand-in
// (src/test/resources/standin/web); registered with surefire in maven/app/pom.xml.
class WebStandInListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        try {
            WebStandIn.start()
        } catch (error: Exception) {
            System.err.println("web stand-in not started on 127.0.0.1:443: $error")
        }
    }

    override fun testRunFinished(result: Result?) = WebStandIn.stop()
}
