// Stands for firebase-analytics-ktx's `Firebase.analytics` (not served): returns the stand-in
// FirebaseAnalytics of stubs/lib, which only logs.
package com.google.firebase.analytics.ktx

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.getInstance(null)
