package com.welderia.smartcenter.data.welderia_backend

/**
 * Results of ConnectVbtestServer's calls, implemented by the calling fragment. They arrive on the
 * loader's worker thread. A SOAP result is the response element as text (e.g.
 * "LoginWithWelderiaResponse{LoginWithWelderiaResult=...; }"), or the fault's text.
 * A document is [title, paragraphs].
 */
interface VbtestResult {
    fun getPrivacyPolicyResult(result: List<String>) {}

    fun getMembershipContractResult(result: List<String>) {}

    fun registerNewUserWithCountry2Result(result: String) {}

    fun acceptPrivacyPolicyResult(result: String) {}

    fun acceptMembershipContractResult(result: String) {}

    fun loginWithWelderiaResult(result: String) {}

    fun changeCrmPasswordResult(result: String) {}

    fun createNewPasswordResult(result: String) {}

    fun createNewActivationKeyResult(result: String) {}

    fun updateUserInfoResult(result: String) {}
}
