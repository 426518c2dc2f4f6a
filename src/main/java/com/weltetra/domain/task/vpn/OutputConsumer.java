/*
 * Callback contract for receiving chunks of process output and releasing resources.
 */
package com.weltetra.domain.task.vpn;

interface OutputConsumer {
    void dataReceived(byte[] data, int length);
    void cleanUp();
}
