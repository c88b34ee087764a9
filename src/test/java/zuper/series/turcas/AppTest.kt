package zuper.series.turcas

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dashboard.DashboardServer
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A test with the dashboard stand-in running on its own data and a validated network. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected lateinit var server: DashboardServer

    /** The dashboard content for this test: the sample data, edited. */
    protected open fun dashboard(): JsonObject = sample()

    @Before
    fun startDashboard() {
        server = DashboardServer.start(dashboard().toString())
        AppDriver.setNetwork(true)
    }

    @After
    fun stopDashboard() {
        server.close()
        AppDriver.resetProcess()
    }

    companion object {
        fun sample(edit: JsonObject.() -> Unit = {}): JsonObject =
            JsonParser.parseString(File("stubs/dashboard/sample-data.json").readText()).asJsonObject.apply(edit)
    }
}
