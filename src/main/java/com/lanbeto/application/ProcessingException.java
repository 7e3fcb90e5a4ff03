package com.lanbeto.application;

/**
 * An exception returned when a received message cannot be processed.
 */
public class ProcessingException
    extends Exception
{
    static final long serialVersionUID = 1L;

    /**
     * Constructs the exception.
     *
     * @param message The exception message.
     */
    public ProcessingException(String message)
    {
        super(message);
    }

    /**
     * Constructs the exception.
     *
     * @param message The exception message.
     * @param cause Underlying cause of the problem.
     */
    public ProcessingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
