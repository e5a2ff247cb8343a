/*
 * Prints progress to standard output: each note or progress call stores the message, percentage
 * and ANSI colour, then refresh writes them. Same-line updates return the carriage and overwrite
 * the previous text; other notes start a new line and drop the colour once printed. Any registered
 * listener gets the progress after each refresh.
 */
package com.lanreren.util.gui;

import java.awt.Color;

import org.apache.commons.lang3.StringUtils;

public class ProgressCmdline implements ProgressManager {

    public static final String ANSI_RESET = "\u001B[0m";
    public static final String ANSI_BLACK = "\u001B[30m";
    public static final String ANSI_RED = "\u001B[31m";
    public static final String ANSI_GREEN = "\u001B[32m";
    public static final String ANSI_YELLOW = "\u001B[33m";
    public static final String ANSI_BLUE = "\u001B[34m";
    public static final String ANSI_PURPLE = "\u001B[35m";
    public static final String ANSI_CYAN = "\u001B[36m";
    public static final String ANSI_WHITE = "\u001B[37m";

    /**
     * Optional; when set, it is called with the current progress at the end of each refresh.
     */
    private ProgressDialogLogic.ProgressListener listener;

    private String message = "";

    private int progress = 0;

    /**
     * ANSI code for the current note, null for plain; out keeps the last printed line so same-line
     * updates know how much to blank.
     */
    private String textColor;
    private String out = "";

    @Override
    public void noteOnSameLine(int pValue, String pText) {
        checkInterrupted();

        this.progress = pValue;
        this.message = pText;

        refresh(true);
    }

    private void refresh(boolean pSameLine) {
        int lastlen = this.out.length();
        StringBuilder str = new StringBuilder();

        // Zero is left out; %02d pads to two digits, so 7 becomes ' [07%] ' and 100 stays ' [100%]
        // '.
        if (this.progress > 0) {
            str.append(String.format(" [%02d%%] ", this.progress));
        }

        if (this.textColor == null) {
            str.append(this.message);
        }
        else {
            str.append(this.textColor).append(this.message).append(ANSI_RESET);

        }
        this.out = str.toString();

        if (pSameLine) {
            System.out.print('\r');
            System.out.print(this.out);
            // Pads with spaces when the new text is shorter, e.g. 12 old and 9 new characters
            // gives 3; StringUtils.repeat yields nothing for a negative count.
            System.out.print(StringUtils.repeat(" ", lastlen - this.out.length()));
        }
        else {
            // The newline precedes the text, so the next same-line update overwrites this note.
            System.out.println();
            if (this.message.length() > 0) System.out.print(out);
            this.textColor = null;
        }

        if (this.listener != null) {
            this.listener.notify(this.progress);
        }
    }

    @Override
    public void setProgress(int pValue) {
        this.progress = pValue;
        refresh(true);
    }

    @Override
    public void note(String pText) {
        checkInterrupted();

        this.message = pText;
        refresh(false);
    }

    @Override
    public void note(String pText, Color pTextColor) {
        checkInterrupted();

        this.textColor = getColor(pTextColor);
        this.message = pText;
        refresh(false);
    }

    /**
     * Only orange and green get their own codes; any other colour, null included, maps to red.
     */
    private String getColor(Color pColor) {
        if (Color.ORANGE.equals(pColor)) {
            return ANSI_YELLOW;
        }
        else if (Color.GREEN.equals(pColor)) {
            return ANSI_GREEN;
        }
        else {
            return ANSI_RED;
        }
    }

    @Override
    public void noteUrl(String pText, String pUrl, ProgressDialogLogic.InterfaceUrlListener pListener) {
        checkInterrupted();

        // The URL is shown in parentheses after the text; the link listener is not registered.
        note(pText + " (" +  pUrl + ")");
    }

    @Override
    public void noteOnSameLine(String pText) {
        checkInterrupted();

        this.message = pText;
        refresh(true);
    }

    @Override
    public void registerListener(ProgressDialogLogic.ProgressListener pListener) {
        this.listener = pListener;
    }

    @Override
    public void note(String pText, int pProgress, Color pColor) {
        checkInterrupted();

        this.textColor = getColor(pColor);
        this.progress = pProgress;
        this.message = pText;
        refresh(false);
    }

    @Override
    public void note(String pText, int pProgress) {
        checkInterrupted();

        this.progress = pProgress;
        this.message = pText;
        refresh(false);
    }

    @Override
    public int getProgress() {
        return this.progress;
    }
}
