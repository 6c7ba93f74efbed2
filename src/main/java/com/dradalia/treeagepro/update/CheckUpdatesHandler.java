/*
 * Command handler for a user-invoked update check: it schedules the background check job with
 * progress shown, then returns null right away.
 */
package com.dradalia.treeagepro.update;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public final class CheckUpdatesHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Updater.runUpdateJob(true);
		return null;
	}

}
