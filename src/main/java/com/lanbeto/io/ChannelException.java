package com.lanbeto.io;

/**
 * An exception returned to indicate communications errors.
 */
public class ChannelException
    extends Exception
{
    static final long serialVersionUID = 1L;

    /**
     * Constructs the exception.
     *
     * @param source The source of the problem.
     * @param message The exception message.
     */
    public ChannelException(String source, String message)
    {
        super(message);
        // Free-form text. Endpoint passes "Endpoint", an endpoint name, or an address string.
        this.source = source;
    }

    /**
     * Constructs the exception.
     *
     * @param source The source of the problem.
     * @param message The exception message.
     * @param cause Underlying cause of the problem.
     */
    public ChannelException(String source, String message, Throwable cause)
    {
        super(message, cause);
        this.source = source;
    }

    /**
     * The source holds the initiator of the exption.
     */
    public final String source;
}
