/*
 * Drives a Swing progress display made of a progress bar and an HTML text pane used as a running
 * log, plus optional button groups switched between idle and running states. Worker threads call
 * the note and progress methods, and most of these first check an interruption flag. Progress
 * methods record the percentage in an atomic counter and notify the registered listener on the
 * calling thread, then queue every widget and document change on the event dispatch thread. The
 * mouse handlers read link attributes stored on styled text to show a hand cursor and call a URL
 * callback. Because init sets the widgets inside a queued task, notes must be posted after init so
 * that they queue behind it.
 */
package com.lanreren.util.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.JProgressBar;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

public class ProgressDialogLogic implements MouseListener, MouseMotionListener, ProgressManager {

	public interface InterfaceUrlListener {
		void onClick(String pUrlAddress);
	}

	@FunctionalInterface
	public interface ProgressListener {
		void notify(int pProgress);
	}
	
	/**
	 * Custom attribute keys written onto link styles and read back from the character element
	 * under the mouse.
	 */
	private static final String LINKACT = "linkact";
	private static final String LISTENER = "listener";
	
	private JTextPane progressText;
	private JProgressBar progressBar;
	private AbstractButton[] buttons;
	private AbstractButton[] runningButtons;
	/**
	 * Volatile so a cancel request from one thread is seen by worker threads calling
	 * checkInterrupted.
	 */
	private volatile boolean interruptAll;
	/**
	 * Lets getProgress answer from any thread without waiting for the queued bar update.
	 */
	private AtomicInteger progressValue = new AtomicInteger();

	/**
	 * Length of the trailing plain entry that writeOnSameLine may overwrite; 0 means the last
	 * entry must stay and the next same-line text starts a new line.
	 */
	private int len;

	private HTMLDocument doc;
	private Cursor saveCursor;

	private ProgressListener progressListener;

	public ProgressDialogLogic() {
	}

	public ProgressDialogLogic(JProgressBar pProgressBar, JTextPane pPrgText) {
		init(pProgressBar, pPrgText, (AbstractButton[]) null);
	}

	protected final JProgressBar getProgressBar() {
		return progressBar;
	}

	protected final JTextPane getProgressText() {
		return progressText;
	}

	public ProgressDialogLogic(JProgressBar pProgressBar, JTextPane pPrgText, AbstractButton... pRunningButtons) {
		init(pProgressBar, pPrgText, pRunningButtons);
	}

	public void init(JProgressBar pProgressBar, JTextPane pPrgText, AbstractButton... pRunningButtons) {
		progressValue.set(0);
		// invokeLater runs tasks in the order they were queued, so later notes see the fields
		// assigned here even though they are set asynchronously.
		SwingUtilities.invokeLater(() -> {
			progressText = pPrgText;
			progressBar = pProgressBar;
			this.buttons = pRunningButtons;

			// defining the style of this JTextPane
			progressText.setContentType("text/html");

			// setContentType("text/html") installs an HTMLDocument, which is why this cast holds.
			doc = (HTMLDocument) progressText.getStyledDocument();
			StyleSheet lStyleSheet = doc.getStyleSheet();
			String lFontName = pPrgText.getFont().getName();
			int lFontSize = pPrgText.getFont().getSize();
			// Copies the pane's own font into the HTML body rule so the log text matches the
			// component's font.
			lStyleSheet.addRule("body {color:#000; font-family:" + lFontName + "; font-size:" + lFontSize + "; "
					+ "margin: 4px; }");

			// here is registered the JTextPane so that it reacts when mouse is over it
			progressText.addMouseListener(this);
			progressText.addMouseMotionListener(this);

			progressBar.setValue(0);
		});
	}

	public void setRunningButtons(AbstractButton... pRunningButtons) {
		SwingUtilities.invokeLater(() -> {
			runningButtons = pRunningButtons;
			enableRun(true);
		});
	}

	@Override
	public void requestInterruption() {
		// The flag is set at once so the worker's next checkInterrupted throws; only disabling the
		// running buttons is deferred to the event thread.
		interruptAll = true;
		SwingUtilities.invokeLater(() -> {
			if (runningButtons != null) {
				for (AbstractButton lBtn : runningButtons)
					lBtn.setEnabled(false);
			}
		});
	}

	@Override
	public void resetInterruption() {
		interruptAll = false;
	}

	@Override
	public void checkInterrupted() {
		if (interruptAll)
			throw new ComputationInterruptedException();
	}

	@Override
	public final void noteOnSameLine(int pPercent, String pString) {
		checkInterrupted();
		progressValue.set(pPercent);
		// The listener runs on the caller's thread, before the bar update is applied.
		if (progressListener != null)
			progressListener.notify(pPercent);
		SwingUtilities.invokeLater(() -> {
			progressBar.setValue(pPercent);
			writeOnSameLine(pString);
		});
	}

	@Override
	public final void setProgress(int pPercent) {
		progressValue.set(pPercent);
		if (progressListener != null)
			progressListener.notify(pPercent);
		SwingUtilities.invokeLater(() -> {
			progressBar.setValue(pPercent);
		});
	}

	@Override
	public final void note(String pString) {
		checkInterrupted();
		if (pString == null)
			return;
		SwingUtilities.invokeLater(() -> {
			appendText(pString, null, true);
		});
	}

	@Override
	public final void note(String pString, Color pColor) {
		checkInterrupted();
		if (pString == null)
			return;
		SwingUtilities.invokeLater(() -> {
			Style lColorStyle = doc.addStyle(pColor.toString(),
					StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE));
			StyleConstants.setForeground(lColorStyle, normalizeColor(pColor));
			appendText(pString, lColorStyle, false);
		});
	}

	private Color normalizeColor(Color pColor) {
		// Pure green and orange are swapped for other RGB values, e.g. Color.GREEN (0,255,0) is
		// drawn as (0,128,0).
		if (pColor.equals(Color.GREEN))
			return new Color(0, 128, 0);
		if (pColor.equals(Color.ORANGE))
			return new Color(255, 87, 51);
		return pColor;
	}

	/**
	 * Each later entry is prefixed with "\r\n", so the document never ends in a line break. Only
	 * pSetLen callers record len; styled entries set it to 0, so they are never overwritten.
	 */
	private void appendText(String pString, Style pStyle, boolean pSetLen) {
		try {
			if (doc.getLength() > 0)
				doc.insertString(doc.getLength(), "\r\n" + pString, pStyle);
			else if (pString.isEmpty())
				doc.insertString(doc.getLength(), " ", pStyle); // an empty first line gets a placeholder space
			else
				doc.insertString(doc.getLength(), pString, pStyle);
		} catch (BadLocationException e) {
			assert false;
		}
		// Example: note("Loading") leaves len at 7, so a following noteOnSameLine("Loading 50%")
		// replaces exactly those 7 trailing characters.
		len = pSetLen ? pString.length() : 0;
		// Moving the caret to the end scrolls the pane so the newest entry stays visible.
		progressText.setCaretPosition(doc.getLength());
	}

	@Override
	public final void noteUrl(String pString, String pUrlAddress, final InterfaceUrlListener pListener) {
		checkInterrupted();
		if (pString == null)
			return;
		SwingUtilities.invokeLater(() -> {
			Style lUrlStyle = doc.addStyle("regularBlue",
					StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE));
			StyleConstants.setForeground(lUrlStyle, normalizeColor(Color.BLUE));
			StyleConstants.setUnderline(lUrlStyle, true);
			// The URL and listener ride on the style as attributes, so every inserted character of
			// the link carries them for the mouse handlers.
			lUrlStyle.addAttribute(LINKACT, pUrlAddress);
			lUrlStyle.addAttribute(LISTENER, pListener);

			appendText(pString, lUrlStyle, false);
		});
	}

	@Override
	public final void noteOnSameLine(String pString) {
		checkInterrupted();
		if (pString == null)
			return;
		SwingUtilities.invokeLater(() -> {
			writeOnSameLine(pString);
		});
	}

	private void writeOnSameLine(String pString) {
		if (pString == null)
			return;
		try {
			// With len > 0 the last len characters are replaced, e.g. "Step (10.0%)" (12 chars) is
			// swapped for the new text; otherwise the text is appended as a new line.
			if (len > 0) {
				doc.replace(doc.getLength() - len, len, pString, null);
			} else
				appendText(pString, null, true);
			// Records the new length so the next same-line write replaces this text in turn.
			len = pString.length();
		} catch (BadLocationException e) {
			assert false;
		}
	}

	@Override
	public final void enableRun(boolean pState) {
		SwingUtilities.invokeLater(() -> {
			// The two groups get opposite states: enableRun(false) disables the buttons given at
			// init and enables the running buttons.
			if (buttons != null) {
				for (AbstractButton lBtn : buttons)
					lBtn.setEnabled(pState);
			}
			if (runningButtons != null) {
				for (AbstractButton lBtn : runningButtons)
					lBtn.setEnabled(!pState);
			}
		});
	}

	@Override
	public void mouseClicked(MouseEvent pE) {
		// viewToModel2D turns the click point into a document offset; the character element at
		// that offset carries the link attributes if the text there was added by noteUrl.
		Element lEle = doc.getCharacterElement(progressText.viewToModel2D(pE.getPoint()));
		String lUrl = (String) lEle.getAttributes().getAttribute(LINKACT);
		InterfaceUrlListener lUrlListener = (InterfaceUrlListener) lEle.getAttributes().getAttribute(LISTENER);
		if (lUrl != null && lUrlListener != null)
			lUrlListener.onClick(lUrl);
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mouseDragged(MouseEvent e) {
	}

	@Override
	public void mouseMoved(MouseEvent pE) {
		Element lEle = doc.getCharacterElement(progressText.viewToModel2D(pE.getPoint()));
		String lUrl = (String) lEle.getAttributes().getAttribute(LINKACT);
		InterfaceUrlListener lUrlListener = (InterfaceUrlListener) lEle.getAttributes().getAttribute(LISTENER);
		if (lUrl != null && lUrlListener != null) {
			// A non-null saveCursor marks that the hand cursor is showing; the original cursor is
			// kept so it is restored once the pointer leaves link text.
			if (saveCursor == null) {
				saveCursor = progressText.getCursor();
				progressText.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
		} else if (saveCursor != null) {
			progressText.setCursor(saveCursor);
			saveCursor = null;
		}
	}

	@Override
	public void registerListener(ProgressListener pListener) {
		// Holds one listener only; a new registration replaces the previous one.
		progressListener = pListener;
	}

	@Override
	public void note(String pString, int pProgress, Color pColor) {
		checkInterrupted();
		progressValue.set(pProgress);
		if (progressListener != null)
			progressListener.notify(pProgress);
		SwingUtilities.invokeLater(() -> {
			progressBar.setValue(pProgress);
			// A null text still moves the bar; only the log entry is skipped.
			if (pString == null)
				return;
			Style lNormalStyle = doc.addStyle(pColor.toString(),
					StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE));
			StyleConstants.setForeground(lNormalStyle, normalizeColor(pColor));
			appendText(pString, lNormalStyle, false);
		});
	}

	@Override
	public void note(String pString, int pProgress) {
		checkInterrupted();
		progressValue.set(pProgress);
		if (progressListener != null)
			progressListener.notify(pProgress);
		SwingUtilities.invokeLater(() -> {
			progressBar.setValue(pProgress);
			if (pString == null)
				return;
			// Added with pSetLen true, so a later noteOnSameLine overwrites this entry.
			appendText(pString, null, true);
		});
	}

	@Override
	public int getProgress() {
		// Reads the counter rather than the bar, so it reflects the latest value even before the
		// event thread applies it.
		return progressValue.get();
	}
}
