/*
 * Old name of the customer support info: the role the player asks help for.
 */
package vng.com.gtsdk.core.model

class CustomerSupportInfo : vng.com.sdk.core.data.models.CustomerSupportInfo()
