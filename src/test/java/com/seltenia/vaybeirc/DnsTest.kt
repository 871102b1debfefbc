/*
 * Runs /dns three times: a reverse lookup of DNS_ADDRESS, a forward lookup of the IRC server name,
 * and an address expected to have no record. Each result is checked by polling the Status lines
 * for its result text.
 */
package com.seltenia.vaybeirc

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import com.seltenia.testsupport.AppDriver
import com.seltenia.testsupport.TestServers
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DnsTest {
    init {
        TestServers.ngircd()
        TestServers.dnsmasq()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app by lazy { AppDriver(rule) }

    @After
    fun tearDown() = app.finish()

    /** /dns asks the configured server (dnsmasq) for PTR records and the system resolver for names. */
    @Test
    fun dnsShowsTheNameOfAnAddressTheAddressOfANameAndWhatHasNoRecord() {
        // commit() writes synchronously, so the DNS server list is stored before the login step
        // below runs.
        rule.activity.getSharedPreferences("vaybeirc_app_settings", Context.MODE_PRIVATE).edit()
            .putString("dnsServerList", "127.0.0.1").commit()
        app.login(TestServers.uniqueNick("dns"))

        app.send("/dns ${TestServers.DNS_ADDRESS}")
        app.waitFor { app.lines("Status").any { "Dns Çekilen ${TestServers.DNS_ADDRESS}" in it && TestServers.DNS_NAME in it } }
        app.send("/dns ${TestServers.IRC_SERVER_NAME}")
        app.waitFor { app.lines("Status").any { "Dns Çekilen ${TestServers.IRC_SERVER_NAME}" in it && "127.0.0.1" in it } }
        app.send("/dns 127.0.0.10")
        app.waitFor { app.lines("Status").any { "Dns Çözülemedi 127.0.0.10" in it } }
    }
}
