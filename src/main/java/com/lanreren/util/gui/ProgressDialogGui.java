/*
 * Builds a fixed-size Swing window with a progress bar above a read-only scrolling text pane, laid
 * out on a GridBag grid, and hands both to the inherited init so the ProgressDialogLogic methods
 * drive the display. The window shows as soon as the constructor returns; hide hides and disposes
 * it.
 */
package com.lanreren.util.gui;

import com.formdev.flatlaf.FlatLightLaf;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public class ProgressDialogGui extends ProgressDialogLogic {

    protected JFrame frame;

    public ProgressDialogGui(String pTitle, Image pIcon) {

        // Sets the FlatLaf light look and feel before any component is built, so the new widgets
        // use it.
        FlatLightLaf.setup();

        frame = new JFrame(pTitle);

        // A null icon leaves the default window icon in place.
        if (pIcon != null) {
            frame.setIconImage(pIcon);
        }

        final int lWidth = 500;
        final int lHeight = 250;

        // Setze die Position im Bildschirmmittelpunkt
        final Dimension lDim = Toolkit.getDefaultToolkit().getScreenSize();

        frame.setSize(lWidth, lHeight);
        frame.setResizable(false);
        // Centres on the screen size, e.g. a 1920×1080 screen puts the corner at (710, 415).
        frame.setLocation((lDim.width - lWidth) / 2, (lDim.height - lHeight) / 2);


        // Closing this window exits the JVM, not only the dialog.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        GridBagLayout lGridBagLayout = new GridBagLayout();
        lGridBagLayout.columnWidths = new int[]{5, 0, 0, 0};
        lGridBagLayout.rowHeights = new int[]{5, 30, 78, 3, 0};
        // Only column 1 and row 2 carry weight, so the bar stretches across and the text pane
        // takes the spare height.
        lGridBagLayout.columnWeights = new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
        lGridBagLayout.rowWeights = new double[]{0.0, 0.0, 1.0, 0.0, Double.MIN_VALUE};
        frame.getContentPane().setLayout(lGridBagLayout);

        JProgressBar lProgressBar = new JProgressBar();
        lProgressBar.setValue(0);
        lProgressBar.setStringPainted(true);
        GridBagConstraints lGbcProgressBar = new GridBagConstraints();
        lGbcProgressBar.fill = GridBagConstraints.HORIZONTAL;
        lGbcProgressBar.insets = new Insets(0, 0, 5, 5);
        lGbcProgressBar.gridx = 1;
        lGbcProgressBar.gridy = 1;
        frame.getContentPane().add(lProgressBar, lGbcProgressBar);

        GridBagConstraints lGbcVerticalGlue1 = new GridBagConstraints();
        lGbcVerticalGlue1.insets = new Insets(0, 0, 5, 5);
        lGbcVerticalGlue1.gridx = 1;
        lGbcVerticalGlue1.gridy = 0;
        frame.getContentPane().add(Box.createVerticalGlue(), lGbcVerticalGlue1);

        JScrollPane lScrollPane = new JScrollPane();
        GridBagConstraints lGbcScrollPane = new GridBagConstraints();
        lGbcScrollPane.insets = new Insets(0, 0, 5, 5);
        lGbcScrollPane.fill = GridBagConstraints.BOTH;
        lGbcScrollPane.gridx = 1;
        lGbcScrollPane.gridy = 2;
        frame.getContentPane().add(lScrollPane, lGbcScrollPane);

        JTextPane lTextArea = new JTextPane();
        lScrollPane.setViewportView(lTextArea);
        lTextArea.setMargin(new Insets(5, 5, 5, 5));
        lTextArea.setEditable(false);
        // A null cursor makes the pane inherit its parent's cursor rather than show a text I-beam.
        lTextArea.setCursor(null);

        GridBagConstraints lGbcHorizontalGlue = new GridBagConstraints();
        lGbcHorizontalGlue.insets = new Insets(0, 0, 5, 0);
        lGbcHorizontalGlue.gridx = 2;
        lGbcHorizontalGlue.gridy = 2;
        frame.getContentPane().add(Box.createHorizontalGlue(), lGbcHorizontalGlue);

        GridBagConstraints lGbcVerticalGlue = new GridBagConstraints();
        lGbcVerticalGlue.insets = new Insets(0, 0, 0, 5);
        lGbcVerticalGlue.gridx = 0;
        lGbcVerticalGlue.gridy = 3;
        frame.getContentPane().add(Box.createVerticalGlue(), lGbcVerticalGlue);

        // Passes the bar and pane, with a null button array, to the inherited init before the
        // frame is shown.
        super.init(lProgressBar, lTextArea, (AbstractButton[]) null);

        frame.setVisible(true);
    }

    @Override
    public final void hide() {
        // Disposing after hiding also frees the window's native resources.
        this.frame.setVisible(false);
        this.frame.dispose();
    }
}
