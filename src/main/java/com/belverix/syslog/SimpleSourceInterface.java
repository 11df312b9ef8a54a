package com.belverix.syslog;

/**
 * Anything that delivers messages to registered receivers.
 */
public interface SimpleSourceInterface
{
  /**
   * Add a receiver to be notified of incoming messages.
   */
  void addReceiver(SimpleReceiverInterface receiver);

  /**
   * Remove a formerly added receiver.
   */
  void removeReceiver(SimpleReceiverInterface receiver);
}
