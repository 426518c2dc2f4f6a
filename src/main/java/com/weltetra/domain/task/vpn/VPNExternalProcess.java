/*
 * Runs one external command at a time and fans its standard output out to a list of OutputConsumer
 * objects on a named background thread, while a daemon thread discards its error output. A static
 * instance blocks a second launch until terminate clears it. When the output stream ends, the
 * reader thread waits for the process to exit, stores the exit value and reports the end to
 * VPNService, whose terminate calls terminate here in turn.
 */
package com.weltetra.domain.task.vpn;

import com.weltetra.logger.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;

class VPNExternalProcess implements Runnable {
    /**
     * Set by launch and reset only by terminate; a second launch before that throws
     * IllegalStateException.
     */
    private static VPNExternalProcess instance;
    private Process process;
    private int exitValue;
    private BufferedInputStream processInputStream;
    ArrayList<OutputConsumer> outputConsumers;
    private String command;
    private String outputConsumerThreadName;

    private VPNExternalProcess(ArrayList<OutputConsumer> outputConsumers, String command, String threadName) {
        this.outputConsumers = outputConsumers;
        this.command = command;
        this.outputConsumerThreadName = threadName;
    }

    static void launch(String command, String outputConsumerThreadName, ArrayList<OutputConsumer> outputConsumers) throws IOException {
        if (instance != null) {
            throw new IllegalStateException("Process already launched");
        }
        instance = new VPNExternalProcess(outputConsumers, command, outputConsumerThreadName);
        instance.launchInternal();
    }

    private void launchInternal() throws IOException {
        try {
            process = Runtime.getRuntime().exec(command);
            // The error stream is read to its end so the process cannot stall on a full error
            // pipe.
            drainErrorStream(process.getErrorStream());
            // Without consumers no reader thread starts, so run, its exit wait and the end notice
            // to VPNService never happen.
            if (outputConsumers != null && outputConsumers.size() > 0) {
                processInputStream = new BufferedInputStream(process.getInputStream());
                new Thread(this, outputConsumerThreadName).start();
            }
        } catch (RuntimeException e) {
            cleanUp();
            throw e;
        } catch (IOException e) {
            cleanUp();
            throw e;
        }
    }

    private static void drainErrorStream(final java.io.InputStream errorStream) {
        Thread drainer = new Thread(() -> {
            try {
                errorStream.transferTo(java.io.OutputStream.nullOutputStream());
            } catch (IOException ignore) {
                // the process has ended
            }
        });
        drainer.setDaemon(true);
        drainer.start();
    }

    public void run() {
        try {
            // One buffer is reused for every read, so a consumer can rely on its contents only
            // during its dataReceived call.
            byte[] rBuf = new byte[10240];

            while (true) {
                int len = processInputStream.read(rBuf);

                // read returns -1 at end of stream, which ends the loop; with a non-empty buffer
                // it does not return 0.
                if (len <= 0) {
                    return;
                }
                for (OutputConsumer outputConsumer : outputConsumers) {
                    try {
                        // A failing consumer is logged and skipped, so the others still receive
                        // the chunk.
                        outputConsumer.dataReceived(rBuf, len);
                    } catch (Exception e) {
                        Logger.LOG(e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            Logger.ERROR("Failed to execute the command:" + command, e);
        } finally {
            try {
                // This runs however the loop ended, so the exit value is recorded and VPNService
                // is notified in every case.
                exitValue = process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            VPNService.onExternalProcessEnd();
        }
    }

    /**
     * Releases the consumers and the output stream and swallows every error, including the one
     * raised when the stream was never opened.
     */
    private void cleanUp() {
        for (OutputConsumer outputConsumer : outputConsumers) {
            try {
                outputConsumer.cleanUp();
            } catch (Exception ignore) {
                ;
            }
        }
        try {
            processInputStream.close();
        } catch (Exception ignore) {
            ;
        }
    }

    /**
     * Kills the process, releases its resources and clears the static instance so a new launch is
     * allowed; does nothing when nothing has been launched.
     */
    static void terminate() {
        if (instance == null) {
            return;
        }
        if (instance.process != null) {
            try {
                instance.process.destroy();
            } catch (Exception ignore) {
                ;
            }
        }
        instance.cleanUp();
        instance = null;
    }

    int getExitValue() {
        return exitValue;
    }

}
