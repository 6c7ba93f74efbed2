/*
 * Wraps the running Eclipse product's name with its spaces removed; each call to get reads
 * Platform.getProduct() afresh and builds a new instance.
 */
package com.dradalia.treeagepro.core.util;

import org.eclipse.core.runtime.Platform;

/**
 * The type of the running product, named after its product without spaces.
 */
public final class ProductType {

	private final String name;

	private ProductType(String name) {
		this.name = name;
	}

	public static ProductType get() {
		// Example: a product named "A B C" gives "ABC".
		return new ProductType(Platform.getProduct().getName().replace(" ", ""));
	}

	public String getName() {
		return name;
	}
}
