package com.melvario.btcom;

/**
 * Buys the full version through the activity's billing helper; the answer goes to a
 * PurchaseResultListener.
 */
class LicenseHelper
{
	/** SKU of the full version, the same one PurchaseInventoryListener looks for. */
	static final String			SKU_FULL		= "blue_fi_phone_full";

	/** Request code of the purchase flow; onActivityResult hands it to the billing helper. */
	public static final int		REQUEST_CODE	= 10001;

	void startPurchase(final BFActivity activity)
	{
		// The activity receives the purchase result, and its onActivityResult gives the billing
		// helper first look, so REQUEST_CODE must not clash with its other request codes.
		activity.billingHelper.launchPurchaseFlow(activity, SKU_FULL, REQUEST_CODE,
				new PurchaseResultListener(activity));
	}
}
