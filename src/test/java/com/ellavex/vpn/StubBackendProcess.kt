package com.ellavex.vpn

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Runs the stand-in backend (with test-paid accounts) in its own JVM, once for the whole test run;
 * its console, where the one-time codes appear, goes to target/stub/backend.log.
 */
object StubBackendProcess {
    private val log = File("target/stub/backend.log")

    fun ensureRunning() {
        if (listening()) return
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "-cp", "target/test-classes", "stubs.PaidStubBackend")
            .redirectErrorStream(true)
            .redirectOutput(log)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        repeat(100) {
            if (listening()) return
            Thread.sleep(100)
        }
        error("stand-in backend did not start: " + log.readText())
    }

    /** The last one-time code the stand-in printed for this e-mail. */
    fun codeFor(email: String): String =
        Regex("Код для ${Regex.escape(email)}: (\\d+)").findAll(log.readText()).last().groupValues[1]

    private fun listening(): Boolean =
        runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", 443), 300) } }.isSuccess
}
