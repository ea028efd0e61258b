/*
 * Carries a floating server's identity, lease, signatures and licence data, together with lists of
 * product mappings, releases, allowances, licences, muted actions and messages. sameData decides
 * whether two answers hold the same state.
 */
package com.jetbrains.ls.responses

import com.jetbrains.account.util.MethodMarker

class FloatingServerStateResponse(
    var serverUID: String,
    var lease: String,
    @Deprecated(message = "used for backward compatibilities")
    var leaseSignature: String,
    var leaseSha512Signature: String,
    var licensee: String,
    var licenseType: Int,
    var licenseTypeText: String,
    var metadata: String?,
    @get:MethodMarker
    var productMapping: List<ProductMapping>,
    @get:MethodMarker
    var productReleases: List<ProductReleases>,
    @Deprecated(message = "used for backward compatibilities")
    @get:MethodMarker
    var licenses: List<LicenseDescriptor>,
    @get:MethodMarker
    var allowance: List<FloatingLicenseDescriptor>,
    var infoMessages: List<InfoMessage>,
    var postBilling: PostBillingDescriptor,
    @get:MethodMarker
    var signPrivateKey: String = "",
    @get:MethodMarker
    var signCertificate: String = "",
    @get:MethodMarker
    var intermediateCertificates: String = ""
) : AbstractResponse() {
    /**
     * Gives empty strings and lists, licenseType -1 and a default PostBillingDescriptor; the key
     * and certificate fields keep their empty defaults. ResponseMarshaller.readBean needs this
     * constructor to create the object before it sets properties.
     */
    constructor() : this(
        "",
        "",
        "",
        "",
        "",
        -1,
        "",
        null,
        emptyList(),
        emptyList(),
        emptyList(),
        emptyList(),
        emptyList(),
        PostBillingDescriptor()
    )

    /**
     * Declared outside the primary constructor, so no constructor sets it; it starts empty and
     * only its setter changes it.
     */
    var mutedActions: List<MutedAction> = emptyList()

    /**
     * Leaves out lease, both signatures, licenseTypeText and the key and certificate fields, so
     * responses differing only in those still count as the same.
     */
    fun sameData(other: FloatingServerStateResponse): Boolean {
        // != calls equals, so two null values of metadata match, while null against any string
        // does not.
        if (serverUID != other.serverUID) return false
        if (licensee != other.licensee) return false
        if (licenseType != other.licenseType) return false
        if (metadata != other.metadata) return false

        // Lists are compared as sets: order and repeated entries are ignored, so [a, a, b] matches
        // [b, a].
        if (productMapping.toHashSet() != other.productMapping.toHashSet()) return false

        // ProductReleases and InfoMessage are data classes, so their sets compare by field values;
        // the other item types rely on their own equals and hashCode.
        if (productReleases.toHashSet() != other.productReleases.toHashSet()) return false

        if (allowance.toHashSet() != other.allowance.toHashSet()) return false

        if (licenses.toHashSet() != other.licenses.toHashSet()) return false

        if (mutedActions.toHashSet() != other.mutedActions.toHashSet()) return false

        if (infoMessages.toHashSet() != other.infoMessages.toHashSet()) return false

        // PostBillingDescriptor is a data class, so enabled and limit are compared by value.
        if (postBilling != other.postBilling) return false

        return true
    }
}
