// Stand-in for the in-app billing helper (a billing service is not rebuilt): the product of a
// purchase result.
package com.welletor.panoraman.error;

public class ProductDetails {
	private final String sku;

	public ProductDetails(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
