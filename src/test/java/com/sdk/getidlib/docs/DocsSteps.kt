package com.sdk.getidlib.docs

import android.util.SparseArray
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import com.sdk.getidlib.HostRun
import com.sdk.getidlib.ui.features.document_type.ChoosingDocumentTypeFragment
import com.sdk.getidlib.ui.features.document_type.PickImageDialogFragment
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

/** Answers the camera-or-gallery dialog that the document type screen opened. */
fun HostRun.pickImageFrom(option: Int) {
    val chooser = screen() as ChoosingDocumentTypeFragment
    waitUntil("pick image dialog") { chooser.childFragmentManager.fragments.any { it is PickImageDialogFragment } }
    chooser.childFragmentManager.fragments.filterIsInstance<PickImageDialogFragment>().single().requireView().click(option)
}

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

/** A user's tap: only on a shown, enabled view. */
fun View.click(id: Int) = findViewById<View>(id).tap()

fun View.tap() {
    check(isShown && isEnabled) { "$this can't be tapped" }
    performClick()
}

/** Takes a picture twice the screen's size, so the crop to the frame is twice the frame. */
fun HostRun.capture(fragment: PhotoDocumentFragment) {
    fragment.requireView().click(R.id.btnCapture)
    val width = fragment.resources.displayMetrics.widthPixels * 2
    val height = fragment.requireView().findViewById<View>(R.id.camera).height * 2
    fragment.deliverPicture(jpeg(width, height), width, height)
    waitUntil("preview") { fragment.requireView().findViewById<View>(R.id.clPhotoPreview).visibility == View.VISIBLE }
}

/** Picks a document of the preselected country on the document type screen and goes on. */
fun HostRun.chooseDocument(title: String) {
    val group = waitForScreen<ChoosingDocumentTypeFragment>().requireView().findViewById<RadioGroup>(R.id.radioGroup)
    waitUntil("documents") { group.childCount > 0 }
    (0 until group.childCount).map { group.getChildAt(it) }.first { (it as RadioButton).text == title }.tap()
    screen()!!.requireView().click(R.id.tvAccept)
}

/** The ICAO 9303 specimen passport zone. */
val SPECIMEN_MRZ = listOf("P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<", "L898902C36UTO7408122F1204159ZE184226B<<<<<10")

/** Hands recognized text blocks to the fragment's MRZ handling, as the text recognizer does. */
fun PhotoDocumentFragment.recognize(vararg blocks: String) {
    val items = SparseArray<TextBlock>().apply { blocks.forEachIndexed { i, text -> put(i, RecognizedBlock(text)) } }
    PhotoDocumentFragment::class.java.getDeclaredMethod("getMrz", SparseArray::class.java)
        .apply { isAccessible = true }.invoke(this, items)
}
