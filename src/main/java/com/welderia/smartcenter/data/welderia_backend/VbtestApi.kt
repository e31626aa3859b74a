package com.welderia.smartcenter.data.welderia_backend

import androidx.fragment.app.Fragment

/**
 * The account service's operations. methodName is the SOAP operation (e.g. "LoginWithWelderia");
 * each result goes to the fragment, which implements VbtestResult.
 */
interface VbtestApi {
    fun acceptMembershipContract(fragment: Fragment, methodName: String?, userName: String?)

    fun acceptPrivacyPolicy(fragment: Fragment, methodName: String?, userName: String?)

    fun changeCrmPassword(fragment: Fragment, methodName: String?, crmId: String?, password: String?, verificationCode: String?)

    fun createNewActivationKey(fragment: Fragment, methodName: String?, eMail: String?)

    fun createNewPassword(fragment: Fragment, methodName: String?, eMail: String?)

    fun getMembershipContract(fragment: Fragment, methodName: String?, languageCode: String?, regionCode: String?, deviceType: String?)

    fun getPrivacyPolicy(fragment: Fragment, methodName: String?, languageCode: String?, regionCode: String?, deviceType: String?)

    /**
     * Google sign-in is not offered by this client: by default nothing is sent and no result
     * comes back (the sign-in is cancelled).
     */
    fun loginWithGoogle(
        fragment: Fragment,
        methodName: String?,
        languageCode: String?,
        regionCode: String?,
        deviceType: String?,
        email: String?
    ) {
    }

    fun loginWithWelderia(fragment: Fragment, methodName: String?, email: String?, password: String?)

    fun registerNewUserWithCountry2(
        fragment: Fragment,
        methodName: String?,
        name: String?,
        surname: String?,
        eMail: String?,
        password: String?,
        phoneNumber: String?,
        countryNumber: String?
    )

    fun updateUserInfo(
        fragment: Fragment,
        methodName: String?,
        eMail: String?,
        password: String?,
        userInfoJson: String?,
        welderiaAccessToken: String?
    )
}
