package com.sdk.getidlib.docs

import android.nfc.tech.IsoDep
import java.io.ByteArrayInputStream
import java.io.IOException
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

/** A tag's IsoDep talks to [chip]. */
@Implements(IsoDep::class)
class ChipIsoDep : ShadowIsoDep() {
    /**
     * With no chip set, the tag acts as lost and every exchange throws IOException.
     */
    @Implementation
    public override fun transceive(data: ByteArray): ByteArray = chip?.answer(data) ?: throw IOException("tag lost")

    companion object {
        var chip: PassportChip? = null
    }
}

/** An ICAO 9303 chip: DG1 (zone) and DG2 (face) open after Basic Access Control with its zone's key. */
class PassportChip(zone: String, face: ByteArray) {
    private val mrz = MRZInfo(zone)
    private val files = mapOf(
        0x0101 to DG1File(mrz).encoded,
        0x0102 to DG2File(listOf(FaceInfo(listOf(FaceImageInfo(
            Gender.FEMALE, FaceImageInfo.EyeColor.UNSPECIFIED, 0, 0, 0, IntArray(3), IntArray(3), 0, 0, 0, 0, 0,
            emptyArray(), 0, 0, ByteArrayInputStream(face), face.size, FaceImageInfo.IMAGE_DATA_TYPE_JPEG
        ))))).encoded
    )
    private val seed = Util.computeKeySeed(mrz.documentNumber, mrz.dateOfBirth, mrz.dateOfExpiry, "SHA-1", true)
    private val rndIcc = random(8)
    private var ksEnc: SecretKey? = null
    private var ksMac: SecretKey? = null
    private var ssc = ByteArray(8)
    private var selected: ByteArray? = null

    fun answer(apdu: ByteArray): ByteArray {
        val ins = apdu[1].toInt() and 0xFF
        val p1 = apdu[2].toInt() and 0xFF
        // Before Basic Access Control only GET CHALLENGE (84), EXTERNAL AUTHENTICATE (82) and a
        // select by name (A4, P1 = 4) are answered; any other command gets 6982.
        if (ksEnc == null) return when (ins) {
            0x84 -> rndIcc + OK
            // Bytes 5 to 44 follow the CLA INS P1 P2 Lc header: a 32-byte cryptogram, then its
            // 8-byte MAC.
            0x82 -> authenticate(apdu.copyOfRange(5, 45))
            else -> if (ins == 0xA4 && p1 == 4) OK else DENIED
        }
        // Secure messaging: a select holds 87 01 + the ciphered file id, a read 97 01 + the length.
        increment()
        var reply = ByteArray(0)
        // Bytes 8 to 15 come after the header, Lc, 87, its length and the 01 padding indicator;
        // the one block decrypts to a two-byte file id, e.g. 01 02 gives 0x0102.
        if (ins == 0xA4) selected = files[Util.unpad(crypt(Cipher.DECRYPT_MODE, ksEnc!!, apdu.copyOfRange(8, 16))).let { (it[0] * 256) + it[1] }]
        // A read names the file by its short id (P1 = 80 + id) or reads the one selected.
        if (ins == 0xB0 && p1 >= 0x80) selected = files[0x0100 + p1 - 0x80]
        if (ins == 0xB0) selected?.let { file ->
            val offset = (if (p1 >= 0x80) 0 else p1 * 256) + (apdu[3].toInt() and 0xFF)
            // Le sits inside 97 01 at index 7, and 0 stands for 256 bytes.
            val length = (apdu[7].toInt() and 0xFF).takeIf { it > 0 } ?: 256
            reply = file.copyOfRange(offset, minOf(file.size, offset + length))
        }
        increment()
        // An empty reply sends no 87 object; otherwise the data is padded to 8-byte blocks,
        // enciphered and preceded by the 01 padding indicator.
        val do87 = if (reply.isEmpty()) reply else tlv(0x87, byteArrayOf(1) + crypt(Cipher.ENCRYPT_MODE, ksEnc!!, Util.pad(reply, 8)))
        val do99 = tlv(0x99, if (selected == null) NOT_FOUND else OK)
        // The MAC covers the counter and both objects in this order.
        return do87 + do99 + tlv(0x8E, mac(ksMac!!, ssc + do87 + do99)) + OK
    }

    // The reader proves it knows the key; both sides derive the session keys.
    private fun authenticate(data: ByteArray): ByteArray {
        val kEnc = Util.deriveKey(seed, Util.ENC_MODE)
        val kMac = Util.deriveKey(seed, Util.MAC_MODE)
        val plain = crypt(Cipher.DECRYPT_MODE, kEnc, data.copyOfRange(0, 32))
        // The MAC is checked over the cryptogram, then bytes 8 to 15 of the plain text must echo
        // this chip's challenge.
        if (!mac(kMac, data.copyOfRange(0, 32)).contentEquals(data.copyOfRange(32, 40)) ||
            !plain.copyOfRange(8, 16).contentEquals(rndIcc)) return DENIED
        val kIcc = random(16)
        // RND.ICC, RND.IFD and K.ICC make 32 bytes, four DES blocks.
        val answer = crypt(Cipher.ENCRYPT_MODE, kEnc, rndIcc + plain.copyOfRange(0, 8) + kIcc)
        // The reader's 16-byte key half sits at bytes 16 to 31.
        val sessionSeed = ByteArray(16) { (plain[16 + it].toInt() xor kIcc[it].toInt()).toByte() }
        ksEnc = Util.deriveKey(sessionSeed, Util.ENC_MODE)
        ksMac = Util.deriveKey(sessionSeed, Util.MAC_MODE)
        // Last 4 bytes of each challenge, the chip's first.
        ssc = rndIcc.copyOfRange(4, 8) + plain.copyOfRange(4, 8)
        return answer + mac(kMac, answer) + OK
    }

    private fun increment() {
        // Big-endian increment with carry, e.g. ...00 FF becomes ...01 00.
        for (i in 7 downTo 0) if (++ssc[i] != 0.toByte()) break
    }

    private fun random(size: Int) = ByteArray(size).also { SecureRandom().nextBytes(it) }

    /**
     * Basic Access Control uses a zero IV for every block.
     */
    private fun crypt(mode: Int, key: SecretKey, data: ByteArray): ByteArray =
        Cipher.getInstance("DESede/CBC/NoPadding").apply { init(mode, key, IvParameterSpec(ByteArray(8))) }.doFinal(data)

    private fun mac(key: SecretKey, data: ByteArray): ByteArray = Util.pad(data, 8).let { padded ->
        ByteArray(8).also { ISO9797Alg3Mac(DESEngine()).run { init(KeyParameter(key.encoded)); update(padded, 0, padded.size); doFinal(it, 0) } }
    }

    /**
     * Lengths above 127 take the 81 prefix; only lengths up to 255 fit.
     */
    private fun tlv(tag: Int, value: ByteArray): ByteArray =
        byteArrayOf(tag.toByte()) + (if (value.size > 0x7F) byteArrayOf(0x81.toByte()) else ByteArray(0)) + value.size.toByte() + value

    /**
     * ISO 7816 status words: 9000 success, 6982 security status not satisfied, 6A82 file not
     * found.
     */
    private companion object {
        val OK = byteArrayOf(0x90.toByte(), 0)
        val DENIED = byteArrayOf(0x69, 0x82.toByte())
        val NOT_FOUND = byteArrayOf(0x6A, 0x82.toByte())
    }
}
