/*
 * Test helper that swaps System.out for an in-memory stream, runs the given main, and restores the
 * original stream even when the main throws. It then returns the captured text.
 */
package com.bradetec.sdf;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.function.ThrowingRunnable;

/**
 * Runs a demo main and returns what it printed to System.out.
 */
public final class MainOutput
{
    public static String of( ThrowingRunnable main ) throws Throwable
    {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut( new PrintStream( bytes ) );
        try
        {
            main.run();
        }
        finally
        {
            System.setOut( out );
        }
        return bytes.toString();
    }
}
