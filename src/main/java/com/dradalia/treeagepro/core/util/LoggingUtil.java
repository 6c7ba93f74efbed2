/*
 * Hands out one shared SLF4J logger named for the product's package root, so every caller logs
 * under the same name.
 */
package com.dradalia.treeagepro.core.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The product's log.
 */
public final class LoggingUtil {

	private static final Logger LOG = LoggerFactory.getLogger("com.dradalia.treeagepro");

	public static Logger getLog() {
		return LOG;
	}
}
