/*
 * Stand-in for the managed-object platform, which is not available here: a Java agent that makes
 * every object of a @Managed class, or of its subclasses, stored in ObjectStore as its constructor
 * returns, as the platform stores managed objects.
 */
package com.lanbeto.platform;

import com.lanbeto.platform.annotation.Managed;

import java.lang.instrument.Instrumentation;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * Started with -javaagent: adds constructor-exit advice to @Managed classes.
 */
public final class ManagedAgent {
    private ManagedAgent() {
    }

    /**
     * Installs the agent.
     *
     * @param arguments the agent's arguments (none are read)
     * @param instrumentation the JVM's instrumentation
     */
    public static void premain(final String arguments, final Instrumentation instrumentation) {
        new AgentBuilder.Default()
            .with(AgentBuilder.Listener.StreamWriting.toSystemError().withErrorsOnly())
            .type(ElementMatchers.isAnnotatedWith(Managed.class))
            .transform((builder, type, loader, module, domain) ->
                builder.visit(Advice.to(StoreOnExit.class).on(ElementMatchers.isConstructor())))
            .installOn(instrumentation);
    }

    /**
     * The advice: stores the object constructed.
     */
    static final class StoreOnExit {
        @Advice.OnMethodExit
        static void exit(@Advice.This final Object constructed) {
            ObjectStore.add(constructed);
        }
    }
}
