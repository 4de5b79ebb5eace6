/*
 * LiveData helpers for fragments and view models. asLiveData narrows the type by returning the
 * same object, and the observe helpers tie observers to the fragment's view lifecycle, so they
 * stop when the view is destroyed.
 */
package com.galtavik.opentokdemo.core.helper.extension

import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * Exposes a MutableLiveData read-only.
 */
fun <T> MutableLiveData<T>.asLiveData(): LiveData<T> = this

/**
 * Observes for as long as the fragment's view lives.
 */
fun <T> Fragment.observe(liveData: LiveData<T>, observer: Observer<T>) =
    liveData.observe(viewLifecycleOwner, observer)

/**
 * Observes for as long as the fragment's view lives, dropping an earlier registration of the
 * same observer first.
 */
fun <T> Fragment.reObserve(liveData: LiveData<T>, observer: Observer<T>) =
    reObserve(viewLifecycleOwner, liveData, observer)

fun <T> reObserve(owner: LifecycleOwner, liveData: LiveData<T>, observer: Observer<T>) {
    // LiveData throws when one observer is added again with a different owner, so any old
    // registration is removed first. Removing an observer that was never added does nothing.
    liveData.removeObserver(observer)
    liveData.observe(owner, observer)
}
