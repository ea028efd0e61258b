/*
 * Exercises the lookup order of the configuration: a system property wins over the environment,
 * which wins over the TOML file named by konfy.config. It checks the derived server and reporting
 * settings. It also checks how provided delegates in a ConfigView handle defaults, converters,
 * nullable types and missing keys.
 */
package libs

import com.jetbrains.ls.floating.config.FLSBaseConfig
import com.jetbrains.ls.floating.config.FLSReportingConfig
import cylera.konfy.ConfigView
import cylera.konfy.GlobalKonfy
import cylera.konfy.provided
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class KonfyTest {
    object Settings : ConfigView {
        val path: String by provided("PATH")
        val port: Int? by provided("port")
        /**
         * The default is 5, and the converter doubles the raw value, so the TOML value 7 reads as
         * 14.
         */
        val interval: Int by provided("interval", 5) { it.toInt() * 2 }
        /**
         * This key has no source and no default, so reading it throws IllegalStateException.
         */
        val missing: String by provided("missing.key")
    }

    @Test
    fun `settings come from system properties, then the environment, then the TOML file`() {
        val toml = File.createTempFile("konfy", ".toml").apply {
            writeText("port = 8111\ninterval = 7\nlisten = \"toml-host\"\n[reporting]\nsave.interval.minutes = 30\nupload.interval.minutes = 90\n")
        }
        System.setProperty("konfy.config", toml.path)
        // listen is also set in the TOML file, so this property shows that properties take
        // precedence.
        System.setProperty("listen", "property-host")

        assertEquals("property-host", FLSBaseConfig.server.listen)
        assertEquals(8111, FLSBaseConfig.server.port)
        // url is built from the resolved listen and port values.
        assertEquals("http://property-host:8111", FLSBaseConfig.server.url)
        assertEquals(30, FLSReportingConfig.saveInterval)
        // The file sets 90, which is rejected as out of range, so the default of 60 is used.
        assertEquals(60, FLSReportingConfig.uploadInterval, "out of range: the default")
        assertEquals("dd-HH", FLSReportingConfig.fileNameFormat)
        assertNull(FLSReportingConfig.token)
        assertEquals(System.getenv("PATH"), GlobalKonfy.tryGet<String>("PATH"))

        assertEquals(System.getenv("PATH"), Settings.path)
        assertEquals(8111, Settings.port)
        assertEquals(14, Settings.interval)
        assertThrows<IllegalStateException> { Settings.missing }
    }
}
