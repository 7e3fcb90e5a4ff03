package com.lanbeto.application;

import com.lanbeto.internal.Pinned;
import com.lanbeto.platform.annotation.Managed;

/**
 * Provides an anonymous handler for received Messages.  Handlers may
 * be assigned to a particular channel via the Endpoint.setMessageHandler method
 * or to the global system namespace by invoking the static setSystemHandler
 * method.
 */
@Managed
public class MessageHandler
{
    /**
     * Allows an anonymous handler to be assigned to the system.
     *
     * @param messageHandler The handler receiving Messages from all channels
     */
    public static void setSystemHandler(MessageHandler messageHandler)
    {
        // Passing null clears the handler. Endpoint.receive checks this handler before the Handler
        // system handler.
        SystemHandler.m_handler = messageHandler;
    }

    /**
     * Retrieves the anonymous system message handler.
     *
     * @return The anonymous message handler, or null if the system handler
     *         has not been set.
     */
    public static MessageHandler getSystemHandler()
    {
        return SystemHandler.m_handler;
    }

    /**
     * Message acceptance method, to be overridden by subclasses.
     *
     * @param message The Message to process.
     *
     * @exception ProcessingException if processing failed
     */
    @Pinned
    public void accept(Message message)
        throws ProcessingException
    {
        // Unchecked and not a ProcessingException, so a subclass that does not override accept
        // fails any delivery that reaches it.
        throw new UnsupportedOperationException("accept not implemented");
    }
    
    /**
     * A private static class to hold the system handler.
     */
    private static class SystemHandler
    {
        private static MessageHandler m_handler;
    }
}
