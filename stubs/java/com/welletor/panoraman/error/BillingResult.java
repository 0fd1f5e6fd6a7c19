// Stand-in for the in-app billing helper (a billing service is not rebuilt): every purchase fails,
// unless a test's own call makes a result that succeeded.
package com.welletor.panoraman.error;

public class BillingResult {
	private final boolean failure;

	public BillingResult() {
		this(true);
	}

	public BillingResult(boolean failure) {
		this.failure = failure;
	}

	public boolean isFailure() {
		return failure;
	}
}
