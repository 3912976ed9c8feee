/*
 * A hand-built Kotlin property reference to the apiKey of a GetIdPresenter. It reports the
 * property name, the JVM getter signature and the owning class for reflection, and reads or writes
 * apiKey on the presenter given as receiver.
 */
package com.sdk.getidlib.presentation.activity

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class SetupConfigApiKeyReference(presenter: GetIdPresenter) : MutablePropertyReference0(presenter) {
    override val name: String get() {
        return "apiKey"
    }

    override fun getSignature(): String {
        // The signature is a JVM descriptor for a no-argument getter that returns
        // java.lang.String.
        return "getApiKey()Ljava/lang/String;"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(GetIdPresenter::class.java)
    }

    override fun get(): Any? {
        return (receiver as GetIdPresenter).apiKey
    }

    /**
     * A null or non-String value throws, since apiKey holds a String once set.
     */
    override fun set(value: Any?) {
        (receiver as GetIdPresenter).apiKey = value as String
    }


}
