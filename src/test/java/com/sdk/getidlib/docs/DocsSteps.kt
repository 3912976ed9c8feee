package com.sdk.getidlib.docs

import android.util.SparseArray
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import com.google.android.gms.vision.text.RecognizedBlock
import com.google.android.gms.vision.text.TextBlock
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.controls.PictureFormat
import com.otaliastudios.cameraview.size.Size
import com.sdk.getidlib.HostRun
import com.sdk.getidlib.R
import com.sdk.getidlib.ui.features.document_type.ChoosingDocumentTypeFragment
import com.sdk.getidlib.ui.features.document_type.PickImageDialogFragment
import com.sdk.getidlib.ui.features.photo_document.PhotoDocumentFragment
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** The ICAO 9303 specimen passport's zone. */
val SPECIMEN_MRZ = listOf("P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<", "L898902C36UTO7408122F1204159ZE184226B<<<<<10")

/** A JPEG as a camera or a gallery hands it over. */
fun jpeg(width: Int, height: Int): ByteArray {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply { color = Color.ORANGE; fillRect(width / 4, height / 4, width / 2, height / 2) }
    return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
}

/** A user's tap, on a shown and enabled view only. */
fun View.tap() {
    check(isShown && isEnabled) { "$this can't be tapped" }
    performClick()
}

fun View.click(id: Int) = findViewById<View>(id).tap()

/** Picks a document of the preselected country and goes on. */
fun HostRun.chooseDocument(title: String) {
    val group = waitForScreen<ChoosingDocumentTypeFragment>().requireView().findViewById<RadioGroup>(R.id.radioGroup)
    waitUntil("documents") { group.childCount > 0 }
    (0 until group.childCount).map { group.getChildAt(it) as RadioButton }.first { it.text == title }.tap()
    screen()!!.requireView().click(R.id.tvAccept)
}

/** Answers the camera-or-gallery dialog of the document type screen. */
fun HostRun.pickImageFrom(option: Int) {
    val manager = screen()!!.childFragmentManager
    waitUntil("pick image dialog") { manager.fragments.any { it is PickImageDialogFragment } }
    manager.fragments.first { it is PickImageDialogFragment }.requireView().click(option)
}

/**
 * Takes a picture twice the screen's size, so the crop to the frame is twice the frame: the
 * camera hands it to the listeners the fragment registered on its CameraView.
 */
fun HostRun.capture(fragment: PhotoDocumentFragment) {
    val view = fragment.requireView()
    view.click(R.id.btnCapture)
    val camera = view.findViewById<CameraView>(R.id.camera)
    val stub = PictureResult.Stub::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    stub.size = Size(fragment.resources.displayMetrics.widthPixels * 2, camera.height * 2)
    stub.data = jpeg(stub.size.width, stub.size.height)
    stub.format = PictureFormat.JPEG
    val picture = PictureResult::class.java.getDeclaredConstructor(PictureResult.Stub::class.java).apply { isAccessible = true }.newInstance(stub)
    @Suppress("UNCHECKED_CAST")
    (CameraView::class.java.getDeclaredField("mListeners").apply { isAccessible = true }.get(camera) as List<CameraListener>)
        .toList().forEach { it.onPictureTaken(picture) }
    waitUntil("preview") { view.findViewById<View>(R.id.clPhotoPreview).isShown }
}

/** Hands text blocks to the fragment's MRZ handling, as the text recognizer does. */
fun PhotoDocumentFragment.recognize(vararg blocks: String) {
    val items = SparseArray<TextBlock>().apply { blocks.forEachIndexed { i, text -> put(i, RecognizedBlock(text)) } }
    PhotoDocumentFragment::class.java.getDeclaredMethod("getMrz", SparseArray::class.java).apply { isAccessible = true }.invoke(this, items)
}
