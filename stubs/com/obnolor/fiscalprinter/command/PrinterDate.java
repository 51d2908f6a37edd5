package com.obnolor.fiscalprinter.command;

/**
 * Stand-in for the Obnolor fiscal printer driver (com.obnolor.fiscalprinter), which no registry
 * serves: a date for the printer's clock: day, month (1-12), two-digit year (24 for 2024).
 */
public class PrinterDate {

    private final int day;
    private final int month;
    private final int year;

    public PrinterDate(int day, int month, int year) {
        this.day = day;
        this.month = month;
        this.year = year;
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PrinterDate)) return false;
        PrinterDate other = (PrinterDate) o;
        return day == other.day && month == other.month && year == other.year;
    }

    @Override
    public int hashCode() {
        return (year * 13 + month) * 32 + day;
    }
}
