/*
 * Builds the SDK's dependency graph from one Context. Storage, network and service are created
 * eagerly and combined into the repository component. Navigation and presentation are created
 * lazily on first access.
 */
package com.sdk.getidlib.app.di

import android.content.Context

import com.sdk.getidlib.app.di.network.NetworkComponent
import com.sdk.getidlib.app.di.network.NetworkModule
import com.sdk.getidlib.app.di.presentation.PresentationComponent
import com.sdk.getidlib.app.di.presentation.PresentationModule
import com.sdk.getidlib.app.di.repository.RepositoryComponent
import com.sdk.getidlib.app.di.repository.RepositoryModule
import com.sdk.getidlib.app.di.service.ServiceComponent
import com.sdk.getidlib.app.di.service.ServiceModule
import com.sdk.getidlib.app.di.storage.StorageComponent
import com.sdk.getidlib.app.di.storage.StorageModule
import com.sdk.getidlib.app.navigation.CiceroneNavigation

class DI(context: Context) {
	private val storage: StorageComponent = StorageModule(context)
	/**
	 * Storage is declared above network because network takes it. In the reverse order this line
	 * would read a still-null property.
	 */
	private val network: NetworkComponent = NetworkModule(storage)
	private val service: ServiceComponent = ServiceModule(context)
	val repository: RepositoryComponent = RepositoryModule(
		storage,
		network,
		service
	)

	internal val ciceroneNavigation: CiceroneNavigation by lazy {
		CiceroneNavigation()
	}

	/**
	 * Each repository getter runs once, on the first read of presentation.
	 */
	internal val presentation: PresentationComponent by lazy {
		PresentationModule(
			repository.setupRepository(),
			repository.flowRepository(),
			repository.loadingRepository(),
			repository.consentRepository(),
			repository.formRepository(),
			repository.documentTypeRepository(),
			repository.photoRepository(),
			repository.videoRecordingRepository(),
			repository.livenessRepository(),
			repository.thankYouRepository(),
			storage.preferences
		)
	}

	/**
	 * Only storage is cleaned, and lazy values that were already built are kept.
	 */
	fun clean() {
		storage.clean()
	}
}
