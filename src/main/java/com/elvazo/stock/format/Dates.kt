/*
 * Turns ISO-8601 instant strings into dates and times in one shared zone and formats them as
 * English labels. Every label method goes through parse and local, and today puts the current
 * instant in the same zone, so day differences compare calendar dates in that zone. Reassigning
 * zone changes all later conversions, including the startOf and endOf boundaries.
 */
package com.elvazo.stock.format

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Parses ISO instants and displays them in the business timezone.
 */
object Dates {
    /**
     * Read on every call rather than captured, so a change applies to all later conversions.
     */
    var zone: ZoneId = ZoneId.of("Africa/Lagos")

    fun now(): Instant = Instant.now()

    fun nowIso(): String = Instant.now().toString()

    /**
     * Malformed input becomes Instant.EPOCH, so a bad string shows as the epoch date instead of
     * throwing.
     */
    fun parse(iso: String): Instant = runCatching { Instant.parse(iso) }.getOrDefault(Instant.EPOCH)

    fun local(iso: String): ZonedDateTime = parse(iso).atZone(zone)

    fun localDate(iso: String): LocalDate = local(iso).toLocalDate()

    fun today(now: Instant = Instant.now()): LocalDate = now.atZone(zone).toLocalDate()

    private val time = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH)
    private val dayMonth = DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH)
    private val dayMonthYear = DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.ENGLISH)
    private val dMonY = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)
    private val monthYear = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH)

    /** When-style label for lists and dense rows. e.g. "Today, 09:14". */
    fun relative(
        iso: String,
        now: Instant = Instant.now(),
    ): String {
        val d = local(iso)
        // Counts calendar days, not 24-hour spans: an event at 23:50 yesterday seen at 00:10 today
        // gives 1, so "Yesterday". Future events give negative counts and fall to the dated
        // branch.
        val days = ChronoUnit.DAYS.between(d.toLocalDate(), today(now))
        val t = d.format(time)
        return when (days) {
            0L -> "Today, $t"
            1L -> "Yesterday, $t"
            else -> {
                // A same-year date keeps the weekday, as in "Mon 11 May"; another year drops it,
                // as in "11 May 2025".
                val date = if (d.year == today(now).year) d.format(dayMonth) else d.format(dMonY)
                "$date, $t"
            }
        }
    }

    /** Relative day without time. e.g. "Yesterday", "Mon 11 May". */
    fun relativeDay(
        iso: String,
        now: Instant = Instant.now(),
    ): String {
        val d = localDate(iso)
        val days = ChronoUnit.DAYS.between(d, today(now))
        return when (days) {
            0L -> "Today"
            1L -> "Yesterday"
            else -> d.format(dayMonth)
        }
    }

    /** Long form for detail views. e.g. "Mon 11 May 2026 · 09:14". */
    fun full(iso: String): String {
        val d = local(iso)
        return d.format(dayMonthYear) + " · " + d.format(time)
    }

    fun dayLabel(d: LocalDate): String = d.format(dayMonth)

    fun dayLabelYear(d: LocalDate): String = d.format(dayMonthYear)

    fun monthLabel(d: LocalDate): String = d.format(monthYear)

    fun range(
        from: LocalDate,
        to: LocalDate,
    ): String = if (from == to) dayLabel(from) else "${dayLabel(from)} – ${dayLabel(to)}"

    /** Start and (exclusive) end of the business day [d] as instants. */
    fun startOf(d: LocalDate): Instant = d.atStartOfDay(zone).toInstant()

    /**
     * Next day's start, so startOf and endOf give a half-open range in which an instant at exactly
     * endOf belongs to the following day.
     */
    fun endOf(d: LocalDate): Instant = d.plusDays(1).atStartOfDay(zone).toInstant()

    /** Week containing [d], Sunday first. */
    fun weekStart(d: LocalDate): LocalDate {
        // DayOfWeek.value runs from Monday 1 to Sunday 7, so Wednesday (3) steps back three days
        // to Sunday.
        val daysSinceSunday = d.dayOfWeek.value % 7 // Sunday → 0, Monday → 1 …
        return d.minusDays(daysSinceSunday.toLong())
    }
}
