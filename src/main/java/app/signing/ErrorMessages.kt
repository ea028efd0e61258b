package app.signing

object ErrorMessages {
    const val USER_ID_MISSING_MESSAGE = "User ID not specified"
    const val CREDENTIALS_CHANGED_MESSAGE = "Looks like your JetBrains Account credentials were changed, please sign in again."
    const val PRODUCT_VERSION_MISSING_MESSAGE = "Product version not specified"
    const val EXPORT_RESTRICTED_MESSAGE = "We are sorry, but we are currently unable to provide our products or services to you due to export control regulations."
}
