/*
 * Drives the progress window and its logic, checking note text, same-line updates, colours, link
 * clicks, listener values, and run and stop buttons under interruption. Reads go through settle,
 * because the classes apply their updates on the event thread.
 */
package com.lanreren.util.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.Test;

/**
 * The progress window, run under a virtual display.
 */
class ProgressDialogTest {

	/**
	 * Waits for the tasks posted to the event thread, and for those they post in turn.
	 */
	static void settle() throws Exception {
		for (int i = 0; i < 2; i++) {
			// Each empty task runs only after everything queued before it.
			SwingUtilities.invokeAndWait(() -> {
			});
		}
	}

	static String text(JTextPane pPane) throws Exception {
		settle();
		StyledDocument document = pPane.getStyledDocument();
		// strip drops the newline that starts the first note.
		return document.getText(0, document.getLength()).strip();
	}

	/**
	 * Clicks the pane at the middle of the first occurrence of pText.
	 */
	static void click(JTextPane pPane, String pText) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			try {
				String all = pPane.getStyledDocument().getText(0, pPane.getStyledDocument().getLength());
				// Aims at the middle of the text, so the click lands inside a link rather than on
				// its edge.
				int offset = all.indexOf(pText) + pText.length() / 2;
				Point point = pPane.modelToView2D(offset).getBounds().getLocation();
				// Moves the point from the corner of the character box onto the glyph itself.
				point.translate(1, 3);
				// Only a clicked event is sent, with no press or release before it.
				pPane.dispatchEvent(new MouseEvent(pPane, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, point.x, point.y, 1, false));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	@Test
	void windowShowsBarNotesAndLinks() throws Exception {
		ProgressDialogGui dialog = new ProgressDialogGui("Working", null);
		// The widgets are bound on the event thread.
		settle();
		JTextPane pane = dialog.getProgressText();
		List<Integer> notified = new ArrayList<>();
		List<String> clicked = new ArrayList<>();
		dialog.registerListener(notified::add);

		dialog.note("Start");
		dialog.note("Load");
		// Each same-line update replaces the previous line, so only "Load (20.0%)" remains.
		dialog.noteOnSameLine(10, "Load (10.0%)");
		dialog.noteOnSameLine(20, "Load (20.0%)");
		assertEquals(20, dialog.getProgress());
		dialog.note("Failed", Color.GREEN);
		dialog.noteUrl("Open the log", "file:///log.txt", clicked::add);
		dialog.note("Saved", 60);
		dialog.setProgress(70);
		// Line ends are normalised to \n before comparing.
		assertEquals("Start\nLoad (20.0%)\nFailed\nOpen the log\nSaved", text(pane).replace("\r\n", "\n").replace("\r", "\n"));
		assertEquals(70, dialog.getProgressBar().getValue());
		// Only the calls carrying a number reach the listener: 10, 20, 60 and 70.
		assertEquals(List.of(10, 20, 60, 70), notified);
		StyledDocument document = pane.getStyledDocument();
		int failed = text(pane).indexOf("Failed");
		// The pane shows Color.GREEN as the darker (0, 128, 0); the +1 offset reads a character
		// inside the word.
		assertEquals(new Color(0, 128, 0), StyleConstants.getForeground(document.getCharacterElement(failed + 1).getAttributes()));

		click(pane, "Start");
		settle();
		// A click on plain text calls nothing.
		assertEquals(List.of(), clicked, "plain text is no link");
		click(pane, "Open the log");
		settle();
		assertEquals(List.of("file:///log.txt"), clicked);

		assertTrue(dialog.frame.isVisible());
		SwingUtilities.invokeAndWait(dialog::hide);
		// hide disposes the frame, so it is no longer displayable.
		assertFalse(dialog.frame.isDisplayable());
	}

	@Test
	void styledNotesStayWholeUnderSameLineUpdates() throws Exception {
		JTextPane pane = new JTextPane();
		// Built on bare widgets, with no window around them.
		ProgressDialogLogic logic = new ProgressDialogLogic(new JProgressBar(), pane);
		logic.note("Verifying archives");
		logic.noteOnSameLine("Verifying archives (1/2)");
		logic.note("archive 2 of 2: 1 warning in manifest", Color.ORANGE);
		logic.noteOnSameLine("Verifying archives (2/2)");
		logic.noteUrl("Open the report", "file:///report.txt", url -> {
		});
		logic.noteOnSameLine("Step 1");
		logic.noteOnSameLine("Step 2");
		// A same-line update replaces only a plain line: after the coloured note and the link it
		// starts a new line, and "Step 2" then replaces "Step 1".
		assertEquals("Verifying archives (1/2)\narchive 2 of 2: 1 warning in manifest\nVerifying archives (2/2)\nOpen the report\nStep 2",
				text(pane).replace("\r\n", "\n"));
	}

	@Test
	void interruptionAndRunningButtons() throws Exception {
		JButton run = new JButton("Run");
		JButton stop = new JButton("Stop");
		ProgressDialogLogic logic = new ProgressDialogLogic(new JProgressBar(), new JTextPane(), run);
		logic.setRunningButtons(stop);
		settle();
		// While idle, run is enabled and stop is disabled; enableRun(false) swaps the two.
		assertTrue(run.isEnabled());
		assertFalse(stop.isEnabled());
		logic.enableRun(false);
		settle();
		assertFalse(run.isEnabled());
		assertTrue(stop.isEnabled());

		logic.requestInterruption();
		// Once interruption is requested, both notes and new steps throw.
		assertThrows(ComputationInterruptedException.class, () -> logic.note("next"));
		assertThrows(ComputationInterruptedException.class, () -> new ProgressManager.Step(logic, "Step", 1f, 2));
		settle();
		// Stop is disabled again once the interruption has been taken.
		assertFalse(stop.isEnabled());
		logic.resetInterruption();
		logic.note("goes on");
		// After the reset, notes print again.
		assertEquals("goes on", text(logic.getProgressText()));
	}
}
