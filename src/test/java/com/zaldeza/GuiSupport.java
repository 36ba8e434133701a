package com.zaldeza;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Runs test steps on the event thread and finds the modal dialogs that the code shows. */
public final class GuiSupport {

	private GuiSupport() {
	}

	public static <T> T edt(Callable<T> step) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(step.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null)
			throw error.get();
		return result.get();
	}

	public static void edt(Runnable step) throws Exception {
		SwingUtilities.invokeAndWait(step);
	}

	public static void waitUntil(BooleanSupplier condition, String what) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (edt(() -> condition.getAsBoolean()))
				return;
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	/** The components of that type in c and below it, in their order. */
	public static <T> List<T> all(Component c, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(c))
			found.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				found.addAll(all(child, type));
		return found;
	}

	/** The first component of that type in c, or null. */
	public static <T> T find(Component c, Class<T> type) {
		List<T> found = all(c, type);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Waits for a showing modal dialog that holds a component of that type (an option pane not yet answered). */
	public static <T> T dialogWith(Class<T> type) throws Exception {
		AtomicReference<T> found = new AtomicReference<>();
		waitUntil(() -> {
			for (Window w : Window.getWindows()) {
				T t = w instanceof JDialog && ((JDialog) w).isModal() && w.isShowing() ? find(w, type) : null;
				if (t != null && !(t instanceof JOptionPane
						&& ((JOptionPane) t).getValue() != JOptionPane.UNINITIALIZED_VALUE)) {
					found.set(t);
					return true;
				}
			}
			return false;
		}, "a dialog with " + type.getSimpleName());
		return found.get();
	}

	/** Closes the next option pane with the given answer and returns the text of its message. */
	public static String answer(Object value) throws Exception {
		JOptionPane pane = dialogWith(JOptionPane.class);
		Object message = pane.getMessage();
		StringBuilder text = new StringBuilder();
		for (Object part : message instanceof Object[] ? (Object[]) message : new Object[] { message })
			if (!(part instanceof Component))
				text.append(part).append('\n');
		edt(() -> pane.setValue(value));
		return text.toString();
	}
}
