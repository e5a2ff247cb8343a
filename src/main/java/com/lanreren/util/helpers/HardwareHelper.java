package com.lanreren.util.helpers;

import com.lanreren.util.helpers.impl.WindowsGraphicsAdapterReader;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;

import org.jspecify.annotations.NonNull;

import oshi.ffm.SystemInfo;
import oshi.hardware.GraphicsCard;
import oshi.hardware.HardwareAbstractionLayer;

/** Provides best-effort hardware information. */
public interface HardwareHelper
{
  /** One graphics adapter visible to the operating system. */
  record GraphicsAdapter(
      String name,
      long dedicatedVramBytes,
      boolean integrated) {

    /**
     * Compact constructor. A null name throws NullPointerException from isBlank.
     */
    public GraphicsAdapter
    {
      if (name.isBlank()) {
        throw new IllegalArgumentException("A graphics adapter name is required.");
      }
      if (dedicatedVramBytes < 0) {
        throw new IllegalArgumentException("Graphics adapter VRAM cannot be negative.");
      }
    }
  }

  /** Returns all graphics adapters visible to the operating system. */
  static @NonNull List<@NonNull GraphicsAdapter> graphicsAdapters()
  {
    // Uses the Windows reader's list when it is not empty. Otherwise falls back to OSHI.
    final List<@NonNull GraphicsAdapter> dxgiAdapters = WindowsGraphicsAdapterReader.read();
    if (!dxgiAdapters.isEmpty()) {
      return dxgiAdapters;
    }

    final List<@NonNull GraphicsAdapter> result = new ArrayList<>();
    final HardwareAbstractionLayer hardware = new SystemInfo().getHardware();
    for (final GraphicsCard card : hardware.getGraphicsCards()) {
      // The OSHI fallback marks every card as integrated. A blank name or negative VRAM reported
      // by OSHI makes the record constructor throw.
      result.add(new GraphicsAdapter(card.getName(), card.getVRam(), true));
    }
    return List.copyOf(result);
  }

  /** Returns the largest graphics memory of a single adapter, without summing it across GPUs. */
  static @NonNull OptionalLong maxVram()
  {
    final List<@NonNull GraphicsAdapter> adapters = graphicsAdapters();
    if (adapters.isEmpty()) {
      return OptionalLong.empty();
    }

    // Takes the largest single adapter. For example, adapters with 8 GiB and 4 GiB give 8 GiB, not
    // 12 GiB. orElse is never reached because the list is not empty here.
    final long maximum = adapters.stream().mapToLong(GraphicsAdapter::dedicatedVramBytes).max().orElse(0);
    return OptionalLong.of(maximum);
  }

  /** Returns the installed unified/system RAM. */
  static long unifiedRam()
  {
    // A new SystemInfo is created on every call.
    final HardwareAbstractionLayer hardware = new SystemInfo().getHardware();
    return hardware.getMemory().getTotal();
  }

  /** Returns the available CPU hardware threads. */
  static int processorCount()
  {
    return Runtime.getRuntime().availableProcessors();
  }
}
