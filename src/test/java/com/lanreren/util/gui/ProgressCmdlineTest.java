/*
 * Captures System.out to check the exact text ProgressCmdline prints for steps, coloured notes,
 * links and interruption, together with the values passed to listeners. The default locale is
 * forced to ROOT so that decimals print with a dot, and it is restored afterwards.
 */
package com.lanreren.util.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProgressCmdlineTest {

	final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	PrintStream console;
	Locale locale;

	@BeforeEach
	void capture() {
		console = System.out;
		locale = Locale.getDefault();
		Locale.setDefault(Locale.ROOT);
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
	}

	@AfterEach
	void release() {
		System.setOut(console);
		Locale.setDefault(locale);
	}

	String printed() {
		// Line separators become \n so the expected strings hold on every platform; the reset
		// means each call sees only new output.
		String text = printed.toString(StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n");
		printed.reset();
		return text;
	}

	@Test
	void stepsPrintTheirShareOfTheBar() {
		ProgressCmdline progress = new ProgressCmdline();
		List<Integer> notified = new ArrayList<>();
		progress.registerListener(notified::add);

		// A step weighing half the bar with 4 items: one progress is 1/4 of 50%, or 12.5%, shown
		// as [13%].
		ProgressManager.Step load = new ProgressManager.Step(progress, "Load", 0.5f, 4);
		load.progress();
		assertEquals("\nLoad\r [13%] Load (25.0%)", printed());
		load.setMaximum(2);
		load.progress();
		load.currentItem();
		load.complete();
		// 1/2 of the 50% weight shows 25%; complete brings it to the full 50%.
		assertEquals("\rLoad (0/2, 0.0%)   \r [25%] Load (1/2, 50.0%)\r [25%] Load (2/2, 50.0%)\r [50%] Load (2/2, 100.0%)", printed());

		// With a maximum of 0, a single progress reports 100.0% and moves the bar to 75.
		ProgressManager.Step empty = new ProgressManager.Step(progress, "Save", 0.25f, 0);
		empty.progress();
		// skip advances the bar by the step's full weight, from 75 to 100.
		new ProgressManager.Step(progress, "Check", 0.25f, 3).skip();
		assertEquals("\n [50%] Save\r [75%] Save (100.0%)\n [75%] Check\n [75%] Check (skipped)\r [100%] Check (skipped)", printed());
		// Every printed bar value is passed on to the listener, including repeated values.
		assertEquals(List.of(0, 13, 0, 25, 25, 50, 50, 75, 75, 75, 100), notified);
		assertThrows(IllegalArgumentException.class, () -> empty.setMaximum(-1));
	}

	@Test
	void coloursLastOneLine() {
		ProgressCmdline progress = new ProgressCmdline();
		progress.note("failed", Color.RED);
		progress.note("warned", Color.ORANGE);
		progress.note("done", 5, Color.GREEN);
		progress.note("plain");
		progress.noteUrl("see", "https://example.invalid", pUrl -> {
		});
		// ANSI codes 31, 33 and 32 colour one note at a time, and 0 resets the colour. The note
		// with 5 sets the bar, and every later line carries [05%].
		assertEquals("\n\u001B[31mfailed\u001B[0m\n\u001B[33mwarned\u001B[0m\n [05%] \u001B[32mdone\u001B[0m\n [05%] plain\n [05%] see (https://example.invalid)",
				printed());
	}

	@Test
	void interruptionStopsTheNextNote() {
		ProgressCmdline progress = new ProgressCmdline();
		Thread.currentThread().interrupt();
		// The pending interrupt makes the next note throw instead of printing.
		assertThrows(ComputationInterruptedException.class, () -> progress.note("stopped"));
		progress.resetInterruption();
		progress.note("goes on");
		assertEquals("\ngoes on", printed());
	}
}
