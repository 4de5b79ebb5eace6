/*
 * Drives the intro screen. It checks the user name, then fetches the room's session credentials
 * from the room service on the view model's coroutine scope and hands them to OTManager. The
 * screen watches formErrorLiveData and loadingLiveData, and all navigation goes through
 * NavManager. updateCredentials runs before navigate, so OTManager already holds the new room's
 * credentials when the join screen opens.
 */
package com.galtavik.opentokdemo.presentation.screen.intro

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galtavik.opentokdemo.core.helper.OTManager
import com.galtavik.opentokdemo.core.helper.extension.asLiveData
import com.galtavik.opentokdemo.data.RoomRetrofitService
import com.galtavik.opentokdemo.presentation.util.NavManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import me.atrox.haikunator.Haikunator
import timber.log.Timber

class IntroViewModel(
    private val navManager: NavManager,
    private val otManager: OTManager,
    private val roomRetrofitService: RoomRetrofitService
) : ViewModel() {

    /**
     * Only ever set to true; nothing in this class sets it back to false.
     */
    private val formErrorMutableLiveData = MutableLiveData<Boolean>()
    val formErrorLiveData: LiveData<Boolean> = formErrorMutableLiveData.asLiveData()

    private val loadingMutableLiveData = MutableLiveData<Boolean>()
    val loadingLiveData: LiveData<Boolean> = loadingMutableLiveData.asLiveData()

    /**
     * A random room name such as "delicate-haze-4617".
     */
    fun haikunate(): String = Haikunator().haikunate()

    /**
     * A blank user name only raises the form error. Otherwise the room service is asked for the
     * room's credentials, which OTManager takes before the join screen opens; a failed request
     * only ends the loading state.
     */
    fun joinMeeting(roomName: String, userName: String) {
        // isBlank treats whitespace-only names like empty ones, so a name of spaces also raises
        // the error and sends no request.
        if (userName.isBlank()) {
            formErrorMutableLiveData.value = true
            return
        }
        // Set before the coroutine starts, so the screen turns its input off at once, before the
        // request resolves.
        loadingMutableLiveData.value = true
        viewModelScope.launch {
            try {
                // Sent as GET room/<roomName>/info with userName as a query parameter; a space in
                // the name goes out as %20.
                val roomInfo = roomRetrofitService.getInfo(roomName, userName)
                // The argument order differs from the response's field order: session id, token,
                // then API key.
                otManager.updateCredentials(roomInfo.sessionId, roomInfo.token, roomInfo.apiKey)
                loadingMutableLiveData.value = false
                navManager.navigate(
                    IntroFragmentDirections.actionIntroFragmentToJoinMeetingFragment(userName, roomName)
                )
            } catch (e: CancellationException) {
                // Rethrowing lets viewModelScope cancel the coroutine when the view model is
                // cleared. Without it, the generic catch below would swallow the cancellation and
                // log it as a failure.
                throw e
            } catch (e: Exception) {
                // Any other failure, such as no connection or an HTTP error, is logged and only
                // ends loading. No error is shown, and the screen stays where it is.
                Timber.w(e, "IntroViewModel room info request failed")
                loadingMutableLiveData.value = false
            }
        }
    }

    /**
     * Both web destinations open an external page; the tests see each one as an ACTION_VIEW
     * intent.
     */
    fun navigateToVonage() {
        navManager.navigate(IntroFragmentDirections.actionIntroFragmentToAboutVonageWebPage())
    }

    fun navigateToGaltavikFaq() {
        navManager.navigate(IntroFragmentDirections.actionIntroFragmentToGaltavikFaqWebPage())
    }
}
