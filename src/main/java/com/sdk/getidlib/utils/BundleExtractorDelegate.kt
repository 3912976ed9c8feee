package com.sdk.getidlib.utils

import androidx.fragment.app.Fragment
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Read-only fragment property whose value the initializer takes from the fragment's arguments.
 * It runs on first read, once the arguments are set, and the value is kept afterwards.
 */
class BundleExtractorDelegate<T>(private val initializer: Fragment.() -> T) : ReadOnlyProperty<Fragment, T> {

    private var value: Any? = Unset

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
        if (value === Unset) {
            value = thisRef.initializer()
        }
        return value as T
    }

    private object Unset
}
