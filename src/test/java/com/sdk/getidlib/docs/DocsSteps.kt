package com.sdk.getidlib.docs

import android.util.SparseArray
import android.view.View
import com.google.android.gms.vision.text.RecognizedBlock
import com.google.android.gms.vision.text.TextBlock
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.PictureFormat
import com.otaliastudios.cameraview.size.Size
import com.sdk.getidlib.R
import com.sdk.getidlib.ui.features.photo_document.PhotoDocumentFragment
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** A JPEG as a camera or a gallery hands it over. */
fun jpeg(width: Int, height: Int): ByteArray {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply { color = Color.ORANGE; fillRect(width / 4, height / 4, width / 2, height / 2) }
    return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
}

/** Hands a picture to the listeners the fragment registered on its CameraView, as the camera does. */
fun PhotoDocumentFragment.deliverPicture(data: ByteArray, width: Int, height: Int) {
    val camera = requireView().findViewById<CameraView>(R.id.camera)
    val stub = PictureResult.Stub::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    stub.data = data
    stub.size = Size(width, height)
    stub.format = PictureFormat.JPEG
    stub.facing = Facing.BACK
    val result = PictureResult::class.java.getDeclaredConstructor(PictureResult.Stub::class.java)
        .apply { isAccessible = true }.newInstance(stub)
    @Suppress("UNCHECKED_CAST")
    val listeners = CameraView::class.java.getDeclaredField("mListeners").apply { isAccessible = true }
        .get(camera) as List<CameraListener>
    listeners.toList().forEach { it.onPictureTaken(result) }
}

fun View.click(id: Int) = check(findViewById<View>(id).performClick()) { "no click listener" }

/** The ICAO 9303 specimen passport zone. */
val SPECIMEN_MRZ = listOf("P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<", "L898902C36UTO7408122F1204159ZE184226B<<<<<10")

/** Hands recognized text blocks to the fragment's MRZ handling, as the text recognizer does. */
fun PhotoDocumentFragment.recognize(vararg blocks: String) {
    val items = SparseArray<TextBlock>().apply { blocks.forEachIndexed { i, text -> put(i, RecognizedBlock(text)) } }
    PhotoDocumentFragment::class.java.getDeclaredMethod("getMrz", SparseArray::class.java)
        .apply { isAccessible = true }.invoke(this, items)
}
