package com.lanreren.util.gui;

import java.awt.Color;

/**
 * The default interruption methods rely on the current thread's interrupt status.
 */
public interface ProgressManager {

	default void requestInterruption() {
	}

	default void resetInterruption() {
		// Thread.interrupted() clears the current thread's interrupt flag.
		Thread.interrupted();
	}

	default void checkInterrupted() {
		// isInterrupted does not clear the flag, so every later check throws too.
		if (Thread.currentThread().isInterrupted())
			throw new ComputationInterruptedException();
	}

	default void enableRun(boolean pState) {
	}

	void noteOnSameLine(int pPercent, String pString);

	default void setProgress(double progress) {
		// The cast truncates, so 99.9 becomes 99.
		setProgress((int) progress);
	}

	default float setProgress(float progress) {
		setProgress((int) progress);
		// Returns the argument unchanged, so the call can be used inside an expression.
		return progress;
	}

	void setProgress(int pPercent);

	default void noteFormat(String pFormat, Object... pArgs) {
		checkInterrupted();
		String lString = String.format(pFormat, pArgs);
		note(lString);
	}

	void note(String pString);

	void note(String pString, Color pColor);

	void noteUrl(String pString, String pUrlAddress, ProgressDialogLogic.InterfaceUrlListener pListener);

	void noteOnSameLine(String pString);

	void registerListener(ProgressDialogLogic.ProgressListener pListener);

	default void hide() {
	}

	void note(String pString, int pProgress);

	default void note(String pString, double pProgress) {
		checkInterrupted();
		note(pString, (int) pProgress);
	}

	void note(String pString, int pProgress, Color pColor);

	int getProgress();

	/**
	 * A step fills the slice begin..begin+part of the 0..1 range. For example, at progress 40 with
	 * part 0.2, 5 of 10 items give 0.4 + 0.5*0.2 = 0.5, shown as 50.
	 */
	public static class Step
	{
		private String name;
		private float part;
		private long max;
		private long count;
		private boolean displayItemCount;
		private ProgressManager manager;
		private float begin;
		
		/**
		 * Initializes the step and prints its name in the progress dialog.
		 * @param progress The progress manager to handle UI progress message display.
		 * @param stepName The name of this step, to be displayed.
		 * @param partOfTotal The share of this step in total progress bar display.
		 * @param itemCount The number of items to be processed. Can be changed in runtime using setMaximum method.
		 */
		public Step(ProgressManager progress, String stepName, float partOfTotal, long itemCount)
		{
			progress.checkInterrupted();
			name = stepName;
			part = partOfTotal;
			max = itemCount;
			manager = progress;
			// Reads the current bar value as a fraction, so partOfTotal must also be a fraction of
			// the whole bar.
			begin = manager.getProgress()/100.0f;
			manager.note(stepName);
		}
		
		/**
		 * Marks a single processed item and updates the progress display of this step on the same line.
		 * There is no separate call needed to display the name of this step in the progress dialog
		 * (the name already is there when the step is constructed).
		 */
		public void progress() {
			manager.checkInterrupted();
			// A step with no items completes on its first progress call.
			if (max == 0) {
				complete();
				return;
			}
			//When setMaximum was not called, only the percentage is shown without item count
			count = count + 1;
			float stepProgress = count/(float)max;
			float totalProgress = begin + stepProgress*part;
			String incText = displayItemCount ? String.format("%s (%d/%d, %.1f%%)", name, count, max, 100.0f*stepProgress)  
					:  String.format("%s (%.1f%%)", name, 100.0f*stepProgress);
			manager.noteOnSameLine(Math.round(totalProgress*100), incText);
		}
		
		/**
		 * Sets the total number of items to be processed for this step, restarts the item count at zero and
		 * switches the display to "current item"/"maximum". Can also be used at runtime to change the number
		 * of items to be processed.
		 * 
		 * @param itemCount The number of items to be processed by the step; must not be negative.
		 * @throws IllegalArgumentException if itemCount is negative.
		 */
		public void setMaximum(long itemCount) {
			if (itemCount < 0)
				throw new IllegalArgumentException("Progress maximum cannot be negative.");
			this.max = itemCount;
			count = 0;
			displayItemCount = true;
			// Shows zero of the new maximum at the step's start position.
			manager.noteOnSameLine(Math.round(begin*100), String.format("%s (0/%d, 0.0%%)", name, max));
		}
		
		public void note(String text)
		{
			manager.note(text);
		}
		
		/**
		 * Displays the item currently being processed, without incrementing the number of processed items
		 * (as opposed to progress(), which increments it by 1). Does nothing when the step has no items.
		 */
		public void currentItem()
		{
			if (max == 0)
				return;
			// The display shows the 1-based item about to be processed, capped at max. The
			// percentage still counts completed items only.
			long current = Math.min(count+1, max);
			float stepProgress = count/(float)max;
			float totalProgress = begin + stepProgress*part;
			manager.noteOnSameLine(Math.round(totalProgress*100), 
					String.format("%s (%d/%d, %.1f%%)", name, current, max, 100.0f*stepProgress));
		}
		
		public void complete()
		{
			count = max;
			String completedText = displayItemCount ? String.format("%s (%d/%d, 100.0%%)", name, max, max) 
					:  String.format("%s (100.0%%)", name);
			// Moves the bar to the end of this step's slice.
			manager.noteOnSameLine(Math.round((begin+part)*100), completedText);
		}
		
		public void skip()
		{
			manager.checkInterrupted();
			// Adds a new line, which skip(status) then overwrites with the same text while moving
			// the bar to the slice end.
			manager.note(name + " (skipped)");
			skip("skipped");
		}
		
		public void skip(String status)
		{
			count = max;
			// Replaces the last line written, normally this step's own line.
			manager.noteOnSameLine(Math.round((begin+part)*100), name + " (" + status + ")");
		}
	}
}
