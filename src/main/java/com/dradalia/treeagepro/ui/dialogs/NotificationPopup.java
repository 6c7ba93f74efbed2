/*
 * Shows a JFace notification popup from any thread, attached to the active workbench window or,
 * when none is active, the first one. The message goes into an SWT Link so its anchors open
 * through the system launcher. Optional buttons are paired with actions by index, and each one
 * closes the popup before it runs its action.
 */
package com.dradalia.treeagepro.ui.dialogs;

import java.util.List;
import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.PlatformUI;

/**
 * A notification over the workbench window that stays until it is closed; an {@code <a>} in the message opens its address.
 */
public final class NotificationPopup {

	public static void show(String title, String message) {
		// Empty label and action lists add no buttons.
		show(title, message, List.of(), List.of(), null);
	}

	/** Each label is a button that closes the popup and runs its action. */
	public static void show(String title, String message, List<String> labels, List<Runnable> actions, Object unused) {
		var workbench = PlatformUI.getWorkbench();
		// asyncExec returns at once, and the popup is built later on the display thread, so any
		// thread may call show.
		workbench.getDisplay().asyncExec(() -> {
			var window = Objects.requireNonNullElse(workbench.getActiveWorkbenchWindow(), workbench.getWorkbenchWindows()[0]);
			// The true argument gives the title a close button.
			org.eclipse.jface.notifications.NotificationPopup.forShell(window.getShell()).title(title, true).delay(0).content(parent -> {
				var link = new Link(parent, SWT.WRAP);
				link.setText(message);
				link.setLayoutData(new GridData(350, SWT.DEFAULT)); // wraps within the popup's width
				// For an anchor without an href, e.text is the anchor's own text, so a bare
				// <a>address</a> opens that address.
				link.addListener(SWT.Selection, e -> Program.launch(e.text));
				// The loop is driven by labels, so actions needs at least as many entries, or
				// get(i) throws.
				for (int i = 0; i < labels.size(); i++) {
					var action = actions.get(i);
					var button = new Button(parent, SWT.PUSH);
					button.setText(labels.get(i));
					button.addListener(SWT.Selection, e -> {
						// Closing comes first, so the popup is gone even if the action takes long
						// or throws.
						button.getShell().close();
						action.run();
					});
				}
				return link;
			}).open();
		});
	}
}
