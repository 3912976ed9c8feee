package com.sdk.getidlib.docs

import android.nfc.tech.IsoDep
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import net.sf.scuba.data.Gender
import org.bouncycastle.crypto.engines.DESEngine
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac
import org.bouncycastle.crypto.params.KeyParameter
import org.jmrtd.Util
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.MRZInfo
import org.jmrtd.lds.iso19794.FaceImageInfo
import org.jmrtd.lds.iso19794.FaceInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

/** The chip a tag's IsoDep talks to while a test runs; none answers while it is null. */
@Implements(IsoDep::class)
class ChipIsoDep : ShadowIsoDep() {
    @Implementation
    public override fun transceive(data: ByteArray): ByteArray = chip?.answer(data) ?: throw java.io.IOException("tag lost")

    companion object {
        var chip: PassportChip? = null
    }
}

/**
 * An ICAO 9303 passport chip for tests: its files (DG1 with the zone, DG2 with the face) open only
 * after Basic Access Control with the key its zone gives; then every exchange goes under 3DES
 * secure messaging.
 */
class PassportChip(zone: String, face: ByteArray, faceWidth: Int, faceHeight: Int) {
    private val mrz = MRZInfo(zone)
    private val files = mapOf(
        0x0101 to DG1File(mrz).encoded,
        0x0102 to DG2File(listOf(FaceInfo(listOf(FaceImageInfo(
            Gender.FEMALE, FaceImageInfo.EyeColor.UNSPECIFIED, 0, 0, 0, IntArray(3), IntArray(3),
            FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24, 0, 0, 0,
            emptyArray(), faceWidth, faceHeight, ByteArrayInputStream(face), face.size, FaceImageInfo.IMAGE_DATA_TYPE_JPEG
        ))))).encoded
    )
    private val seed = Util.computeKeySeed(mrz.documentNumber, mrz.dateOfBirth, mrz.dateOfExpiry, "SHA-1", true)
    private val kEnc = Util.deriveKey(seed, Util.ENC_MODE)
    private val kMac = Util.deriveKey(seed, Util.MAC_MODE)
    private val rndIcc = ByteArray(8).also { SecureRandom().nextBytes(it) }
    private var selected: ByteArray? = null
    private var ksEnc: SecretKey? = null
    private var ksMac: SecretKey? = null
    private var ssc = ByteArray(8)

    fun answer(apdu: ByteArray): ByteArray {
        val ins = apdu[1].toInt() and 0xFF
        val p1 = apdu[2].toInt() and 0xFF
        val p2 = apdu[3].toInt() and 0xFF
        if (ksEnc == null) {
            return when (ins) {
                0x84 -> rndIcc + OK
                0x82 -> authenticate(apdu.copyOfRange(5, 45))
                0xA4 -> if (p1 == 4) OK else NOT_ALLOWED
                else -> NOT_ALLOWED
            }
        }
        // Secure messaging: 87 holds the ciphered data, 97 the expected length, 8E the MAC.
        increment()
        val objects = tlvs(apdu.copyOfRange(5, apdu.size))
        val data = objects[0x87]?.let { Util.unpad(crypt(Cipher.DECRYPT_MODE, ksEnc!!, it.copyOfRange(1, it.size))) }
        val le = objects[0x97]?.let { (it[0].toInt() and 0xFF).takeIf { n -> n > 0 } ?: 256 } ?: 0
        var reply = ByteArray(0)
        var status = OK
        when (ins) {
            0xA4 -> {
                selected = files[((data!![0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF)]
                if (selected == null) status = NOT_FOUND
            }
            0xB0 -> {
                var offset = (p1 shl 8) or p2
                if (p1 and 0x80 != 0) {
                    selected = files[0x0100 or (p1 and 0x1F)]
                    offset = p2
                }
                val file = selected
                if (file == null) status = NOT_FOUND else reply = file.copyOfRange(offset, minOf(file.size, offset + le))
            }
            else -> status = NOT_ALLOWED
        }
        increment()
        val do87 = if (reply.isEmpty()) ByteArray(0) else tlv(0x87, byteArrayOf(1) + crypt(Cipher.ENCRYPT_MODE, ksEnc!!, Util.pad(reply, 8)))
        val do99 = tlv(0x99, status)
        return do87 + do99 + tlv(0x8E, mac(ksMac!!, ssc + do87 + do99)) + OK
    }

    // Mutual authentication: the reader proves it knows the key from the zone, then both derive
    // the session keys.
    private fun authenticate(data: ByteArray): ByteArray {
        val cipherText = data.copyOfRange(0, 32)
        if (!mac(kMac, cipherText).contentEquals(data.copyOfRange(32, 40))) return DENIED
        val plain = crypt(Cipher.DECRYPT_MODE, kEnc, cipherText)
        val rndIfd = plain.copyOfRange(0, 8)
        if (!plain.copyOfRange(8, 16).contentEquals(rndIcc)) return DENIED
        val kIcc = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val answer = crypt(Cipher.ENCRYPT_MODE, kEnc, rndIcc + rndIfd + kIcc)
        val sessionSeed = ByteArray(16) { (plain[16 + it].toInt() xor kIcc[it].toInt()).toByte() }
        ksEnc = Util.deriveKey(sessionSeed, Util.ENC_MODE)
        ksMac = Util.deriveKey(sessionSeed, Util.MAC_MODE)
        ssc = rndIcc.copyOfRange(4, 8) + rndIfd.copyOfRange(4, 8)
        return answer + mac(kMac, answer) + OK
    }

    private fun increment() {
        for (i in 7 downTo 0) if (++ssc[i] != 0.toByte()) break
    }

    private fun crypt(mode: Int, key: SecretKey, data: ByteArray): ByteArray =
        Cipher.getInstance("DESede/CBC/NoPadding").apply { init(mode, key, IvParameterSpec(ByteArray(8))) }.doFinal(data)

    private fun mac(key: SecretKey, data: ByteArray): ByteArray {
        val padded = Util.pad(data, 8)
        return ByteArray(8).also { out ->
            ISO9797Alg3Mac(DESEngine()).apply { init(KeyParameter(key.encoded)); update(padded, 0, padded.size); doFinal(out, 0) }
        }
    }

    private fun tlv(tag: Int, value: ByteArray): ByteArray = ByteArrayOutputStream().apply {
        write(tag)
        if (value.size > 0x7F) write(0x81)
        write(value.size)
        write(value)
    }.toByteArray()

    private fun tlvs(bytes: ByteArray): Map<Int, ByteArray> {
        val objects = mutableMapOf<Int, ByteArray>()
        var i = 0
        while (i < bytes.size - 1) {
            val tag = bytes[i++].toInt() and 0xFF
            var length = bytes[i++].toInt() and 0xFF
            if (length == 0x81) length = bytes[i++].toInt() and 0xFF
            objects[tag] = bytes.copyOfRange(i, i + length)
            i += length
        }
        return objects
    }

    private companion object {
        val OK = byteArrayOf(0x90.toByte(), 0)
        val DENIED = byteArrayOf(0x63, 0)
        val NOT_FOUND = byteArrayOf(0x6A, 0x82.toByte())
        val NOT_ALLOWED = byteArrayOf(0x69, 0x82.toByte())
    }
}
