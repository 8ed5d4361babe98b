/*
 * Output format for operation documentation: plain text or AsciiDoc.
 */
package ch.so.agi.gretl.cli;

public enum DocFormat { TEXT, ADOC }
