package com.lanbeto.application;

/**
 * Provides an anonymous handler for received Messages.  Handlers are
 * assigned to a particular channel via the Endpoint.setHandler method.
 */
public abstract class Handler
{
    /**
     * Allows an anonymous handler to be assigned to the system.
     *
     * @param handler the handler receiving Messages from all channels
     */
    public static void setSystemHandler(Handler handler)
    {
        // One handler per class loader, shared by all channels. Passing null clears it. Endpoint
        // prefers a system MessageHandler over this one.
        SystemHandler.m_handler = handler;
    }

    /**
     * Retrieves the anonymous system message handler.
     *
     * @return the anonymous message handler, or null if the system handler
     *         has not been set.
     */
    public static Handler getSystemHandler()
    {
        return SystemHandler.m_handler;
    }

    /**
     * Abstract message acceptance method.
     *
     * @param message the Message to process
     *
     * @exception ProcessingException if message processing fails
     */
    public abstract void accept(Message message)
        throws ProcessingException;

    /**
     * A private static class to hold the system handler.
     */
    private static class SystemHandler
    {
        /**
         * Holder class. The field stays null until setSystemHandler is called.
         */
        private static Handler m_handler;
    }
}
