/*
 * Covers two public entry points outside the screens. The first is the IVpnService binder
 * interface, called both in process and through its parcelling proxy. The second is AesDecryptor,
 * fed text built the way the test expects it to read: the key is the SHA-256 digest of a
 * passphrase, and the text is Base64 of the IV followed by the AES/CBC ciphertext.
 */
package com.ixveren.callscreenzvon

import android.os.Binder
import android.os.Parcel
import android.util.Base64
import com.ixveren.callscreenzvon.utils.AesDecryptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.GeneralSecurityException
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class PublicCallsTest : AppTest() {

    /**
     * The running flag shows whether a stop() call actually reached this object.
     */
    private class Service : IVpnService.Stub() {
        var running = true
        override fun isRunning() = running
        override fun stop() {
            running = false
        }
    }

    @Test
    fun vpnServiceAnswersLocallyAndThroughTheProxy() {
        val service = Service()
        // For a binder that lives in the same process, asInterface hands back the object itself.
        assertSame(service, IVpnService.Stub.asInterface(service))
        // A binder from elsewhere: no local interface, so calls are parcelled through the proxy.
        val remote = object : Binder() {
            // Forwards each transaction into the stub, so calls on the proxy are marshalled into
            // parcels and unmarshalled on the stub side.
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) = service.transact(code, data, reply, flags)
        }
        val proxy = IVpnService.Stub.asInterface(remote)
        // The proxy is a different object, yet it reads the running flag through a transaction.
        assertTrue(proxy !== service && proxy.isRunning)
        proxy.stop()
        assertFalse(service.running)
        assertFalse(proxy.isRunning)
    }

    @Test
    fun aesDecryptorReadsWhatTheKeyEncryptedAndRefusesAnotherKey() {
        // The IV bytes are 0 to 15, fixed so the input is the same on every run.
        val iv = ByteArray(16) { it.toByte() }
        // SHA-256 gives 32 bytes, an AES-256 key; decrypt must derive its key from the passphrase
        // the same way.
        val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest("call-key".toByteArray()), "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv)) }
        // The IV goes in front of the ciphertext, so decrypt has to take the first 16 bytes as the
        // IV.
        val text = Base64.encodeToString(iv + cipher.doFinal("Привет, call screen".toByteArray()), Base64.DEFAULT)
        assertEquals("Привет, call screen", AesDecryptor().decrypt(text, "call-key"))
        // The test expects a different passphrase to throw rather than return wrong text.
        assertThrows(GeneralSecurityException::class.java) { AesDecryptor().decrypt(text, "other-key") }
    }
}
