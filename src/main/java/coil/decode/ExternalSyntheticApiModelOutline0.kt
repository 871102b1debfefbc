/*
 * Wraps an Android Binder constructor, an AccessibilityNodeInfo.TouchDelegateInfo constructor and
 * two field setters as plain functions on a stateless object, passing each argument straight
 * through.
 */
package coil.decode

import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.graphics.Region
import android.os.Binder
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.EditorInfo

object ExternalSyntheticApiModelOutline0 {
    fun newBinder(s: String?): Binder {
        return Binder(s)
    }

    fun newTouchDelegateInfo(map: Map<Region?, View?>?): AccessibilityNodeInfo.TouchDelegateInfo {
        // A null map throws NullPointerException, as the platform constructor requires one.
        return AccessibilityNodeInfo.TouchDelegateInfo(map!!)
    }

    /**
     * A null options throws NullPointerException through !!, while a null color space is assigned
     * as given.
     */
    fun setInPreferredColorSpace(options: BitmapFactory.Options?, inPreferredColorSpace: ColorSpace?) {
        options!!.inPreferredColorSpace = inPreferredColorSpace
    }

    /**
     * A null info throws NullPointerException; a null mime type array is assigned unchanged.
     */
    fun setContentMimeTypes(info: EditorInfo?, contentMimeTypes: Array<String?>?) {
        info!!.contentMimeTypes = contentMimeTypes
    }
}
