/*
 * Marks a type that both receives messages and forwards them to receivers.
 */
package com.belverix.syslog;

public interface SimpleFilterInterface extends SimpleReceiverInterface, SimpleSourceInterface
{
}
