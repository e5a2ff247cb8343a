/*
 * Turns date-time text into an Instant, trying a form with a zone offset first and a form without
 * one, read as UTC, second.
 */
package com.lanreren.util.helpers;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;

import org.jspecify.annotations.Nullable;

/**
 * Util class for dates.
 */
public interface DateHelper {

    /**
     * Reads a date-time as an instant: ISO-8601 with Z or an offset ("2024-05-17T12:15:30+02:00"),
     * or a date-time without zone, with a T or a space ("2024-05-17 10:15:30"), read as UTC.
     * @param pDate the date-time text
     * @return the instant, or null if the text is null or cannot be read
     */
    public static @Nullable Instant dateToUTC(final @Nullable String pDate) {
        if (pDate == null) return null;
        // Every space becomes T, which lets "2024-05-17 10:15:30" parse as an ISO local date-time.
        final String lDate = pDate.trim().replace(' ', 'T');
        try {
            // Succeeds only when the text carries Z or an offset.
            return OffsetDateTime.parse(lDate).toInstant();
        } catch (final DateTimeParseException e) {
            // no zone given: read below as UTC
        }
        try {
            // Example: "2024-05-17T10:15:30" becomes 10:15:30Z.
            return LocalDateTime.parse(lDate).toInstant(ZoneOffset.UTC);
        } catch (final DateTimeParseException e) {
            // A date alone, such as "2024-05-17", fails both forms.
            return null;
        }
    }
}
