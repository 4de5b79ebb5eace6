/*
 * Declares the Koin module that supplies the app's shared objects and view models, each resolved
 * by type through get() when first requested. Each single is built once per Koin container and
 * reused, while each viewModel is built for its own ViewModel owner. Networking is a chain: the
 * OkHttp builder and logging interceptor make the client, which the Retrofit builder uses to make
 * the RoomRetrofitService.
 */
package com.galtavik.opentokdemo.core

import android.content.Context
import android.hardware.camera2.CameraManager
import com.facebook.stetho.okhttp3.StethoInterceptor
import com.galtavik.opentokdemo.BuildConfig
import com.galtavik.opentokdemo.core.helper.OTManager
import com.galtavik.opentokdemo.core.helper.OTWrapperFactory
import com.galtavik.opentokdemo.data.RoomRetrofitService
import com.galtavik.opentokdemo.presentation.screen.intro.IntroViewModel
import com.galtavik.opentokdemo.presentation.screen.joinmeeting.JoinMeetingViewModel
import com.galtavik.opentokdemo.presentation.screen.meeting.MeetingViewModel
import com.galtavik.opentokdemo.presentation.util.NavManager
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

val appModule = module {

    single { NavManager() }

    single { OTManager(get(), get()) }
    single { OTWrapperFactory(get()) }
    // androidContext() only works if the Android context was supplied when Koin was started.
    single { androidContext().getSystemService(Context.CAMERA_SERVICE) as CameraManager }

    viewModel { IntroViewModel(get(), get(), get()) }
    viewModel { JoinMeetingViewModel(get(), get()) }
    viewModel { MeetingViewModel(get(), get(), get()) }

    single { Retrofit.Builder() }

    //okhttp
    single { OkHttpClient.Builder() }

    single {
        HttpLoggingInterceptor().apply {
            // Only a debug build logs the headers and bodies of every request and response.
            level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        }
    }

    // The Stetho interceptor sits at network level, while the logging interceptor runs at
    // application level, once per call.
    single {
        get<OkHttpClient.Builder>()
            .addNetworkInterceptor(StethoInterceptor())
            .addInterceptor(get<HttpLoggingInterceptor>())
            .build()
    }

    // Retrofit rejects a base URL whose path does not end in a slash.
    single {
        get<Retrofit.Builder>()
            .baseUrl(BuildConfig.GRADLE_API_BASE_URL)
            .addConverterFactory(MoshiConverterFactory.create())
            .client(get())
            .build()
    }

    single {
        get<Retrofit>().create(RoomRetrofitService::class.java)
    }

}
