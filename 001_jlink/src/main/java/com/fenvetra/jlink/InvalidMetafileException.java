/*
 * Checked exception with no message or cause, thrown when metafile data cannot be read or played.
 */
package com.fenvetra.jlink;

public class InvalidMetafileException extends Exception
{
}
