package com.weltetra.common.tool;

import com.weltetra.logger.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Use this class to call to external programs.
 *
 * limitation: 1. standard output needs to be specifically assigned. 2. standard
 * output should be handled and read at the same external program.
 *
 */
public class ExternalProcess implements Runnable {

    // members
    private List<String> commandLine;

    private File workingDir;
    private StringBuilder outputString;
    private volatile Integer exitValue;
    private volatile boolean stop; // when setting this prop true, process should
                          // terminate gracefuly

    // members used locally
    volatile Process process; // this is the running process set by run()
    // constants
    private final Integer c_TIME_OUT_STATUS_CODE = -1;

    public ExternalProcess(List<String> commandLine, File workingDir) {
        this.commandLine = commandLine;
        this.workingDir = workingDir;
    }

    public String execute() throws IOException {
        Process p = null;

        InputStreamReader isReader = null;
        BufferedReader reader = null;

        Runtime r = Runtime.getRuntime();

        if (this.outputString == null)
            this.outputString = new StringBuilder();

        p = r.exec(this.commandLine.toArray(new String[0]), null, this.workingDir);

        // Get the output string
        try {
            isReader = new InputStreamReader(p.getInputStream());
            reader = new BufferedReader(isReader);
            String line;
            while (((line = reader.readLine()) != null) && !stop)
                outputString.append(line);

            try {
                this.exitValue = p.exitValue();
            } catch (IllegalThreadStateException e) {
                // in case the process did not terminate
                Logger.ERROR("While executing external process: " + e.getMessage(), e);
            }
        } catch (IOException e) {
            Logger.ERROR("While executing external process",e);
        } finally {
            p.destroy();

            try {
                if (isReader != null)
                    isReader.close();
            } catch (IOException e) {
                Logger.WARNING(e.getMessage(),e);
            }

            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                Logger.WARNING(e.getMessage(),e);
            }
            // inform any thread waiting for this to terminate
            synchronized (this) {
                // Wakes a thread waiting on this object, as run() does.
                notify();
            }
        }

        return this.outputString.toString();
    }

    /**
     *
     * Executes the external process
     *
     * @param timeout
     *            maximum amount of time in milliseconds to wait before
     *            destroying the external process. By specifing 0 or -ve numbers
     *            the process will stay alive till it terminates.
     *
     * @return output from the executed command
     *
     * @see #c_TIME_OUT_STATUS_CODE
     *
     * <br>
     * <br>
     *
     * Specifying the timeout does not stop child processes of the external
     * process from running beyond the timeout. For example you call external
     * process "X" and stop it after the timeout period, overall SiteServer may
     * get screwed up if "X" has child processes that are still running and
     * using up valuable resources. In such cases consider using "killall" to
     * close "X" child processes or what ever it takes not to make the Java
     * process to wait till these processes close.
     *
     */
    public String execute(long timeout) {
        // A buffer that is already set marks an object that has run before, so each instance runs
        // its command only once.
        if (this.outputString != null)
            throw new IllegalStateException(
                                            "Cannot reuse the same ExternalProcess object");
        this.outputString = new StringBuilder();
        this.exitValue = null;
        this.stop = false;

        // The thread runs run() on this object; it is started by whichever execute overload is
        // chosen below.
        Thread executor = new Thread(this); // start external process

        // A timeout of zero or less waits with no limit.
        if (timeout > 0)
            return this.execute(executor, timeout);

        return this.execute(executor);
    }

    // wait till the thread execution is over
    private String execute(Thread executor) {
        try {
            // The thread is started while this monitor is held, and run() must take the same
            // monitor to notify, so its notify cannot be lost before wait() begins.
            synchronized (this) {
                executor.start();
                this.wait();
            }
        } catch (InterruptedException e) {
            Logger.ERROR("Interrupted Exception in ExternalProcess thread",e);
        }

        return this.outputString.toString();
    }

    private String execute(Thread executor, long timeout) {
        this.stop = false;
        try {
            // Polls every 100 ms until run() sets the exit value or the timeout elapses; a 250 ms
            // timeout gives about three checks.
            long startTime = System.currentTimeMillis();

            this.exitValue = null;
            executor.start();

            // wait till the Timeout period
            while ((System.currentTimeMillis() - startTime) < timeout)
                if (this.exitValue != null)
                    break;
                else
                    Thread.sleep(100);

        } catch (InterruptedException e) {
            Logger.ERROR("Interrupted exception while waiting for external process to terminate",e);
        } catch (Exception e) {
            System.out.println(e);
        } finally {
            // in case the process did not terminate by it self
            if (executor.isAlive()) {
                // The process is destroyed so that run() stops reading even if it prints nothing,
                // and the returned output holds only the lines read so far.
                this.stop = true;
                // -1 reports the timeout through getExitValue().
                this.exitValue = c_TIME_OUT_STATUS_CODE;
                Process running = this.process;
                if (running != null)
                    running.destroy();
            }

        }
        synchronized (this.outputString) {
            return this.outputString.toString();
        }
    }

    /*
     * (non-Javadoc) This is the part that actually executes the External
     * process.
     *
     * @see java.lang.Runnable#run()
     */
    public void run() {
        BufferedReader reader = null;
        InputStreamReader isReader = null;

        ProcessBuilder pb = new ProcessBuilder(this.commandLine);
        pb.directory(this.workingDir);
        // Error output is merged into standard output so one reader drains both, and getOutput()
        // includes error text.
        pb.redirectErrorStream(true);

        try {
            this.process = pb.start();

            // Get the output string
            isReader = new InputStreamReader(process.getInputStream());
            reader = new BufferedReader(isReader);
            String line;
            // readLine() drops line breaks, so output "a\nb" is stored as "ab".
            while (((line = reader.readLine()) != null) && !stop)
                synchronized (this.outputString) {
                    this.outputString.append(line);
                }

            try {
                // The end of the output comes before the process is reaped, so wait for it. After a
                // stop, the timeout status set by execute(Thread, long) is kept.
                if (!stop)
                    this.exitValue = this.process.waitFor();
            } catch (IllegalThreadStateException | InterruptedException e) {
                // in case the process did not terminate
                Logger.ERROR("While executing external process: " + e.getMessage(), e);
            }
        } catch (IOException e) {
            Logger.ERROR("While executing external process",e);
        } finally {
            try {
                this.process.destroy();
            } catch (Exception e) {
                Logger.WARNING("Failed to destroy the process.",e);
            }

            try {
                isReader.close();

            } catch (Exception e) {
                Logger.WARNING(e.getMessage(),e);
            }
            try {
                reader.close();
            } catch (Exception e) {
                Logger.WARNING(e.getMessage(),e);
            }

            // inform any thread waiting for this to terminate
            synchronized (this) {
                // This is reached even when the process fails to start, so a caller in
                // execute(Thread) is never left waiting.
                this.notify();
            }
        }

    }

    /**
     * Retrieves the output produced by the external process
     *
     * If there is any output error generated by the external process it will
     * also be captured along with the main output of the process.
     *
     * @return output generated by the external process.
     */
    public String getOutput() {
        // Throws NullPointerException before execute(long) has run, since the buffer is created
        // there.
        return this.outputString.toString();
    }

    /**
     *
     * @return Exit code of the external process. Null is returned if the
     *         process did not terminate.
     */
    public Integer getExitValue() {
        return this.exitValue;
    }
}
