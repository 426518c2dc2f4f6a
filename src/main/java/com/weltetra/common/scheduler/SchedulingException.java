package com.weltetra.common.scheduler;

/**
 * Signals an error occurring during scheduling.
 */
public class SchedulingException extends Exception {

	/**
	 * The fixed id keeps the serialized form stable when fields change.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Set only by the four-argument constructor. Every other constructor leaves both null.
	 */
	private String jobName;
	private String group;

	/**
	 * @param message
	 * @param cause
	 * @param jobName
	 * @param group
	 */
	public SchedulingException(String message, Throwable cause, String jobName,
			String group) {
		// Job and group are put in front of the message. ("failed", cause, "j1", "g1") gives
		// "jobName=j1, group=g1, message: failed". Null values print as "null".
		super(append(message, jobName, group), cause);
		this.jobName = jobName;
		this.group = group;
	}

	/**
	 * Constructs a new exception with {@code null} as its detail message. The
	 * cause is not initialized, and may subsequently be initialized by a call
	 * to {@link #initCause}.
	 */
	public SchedulingException() {
		super();
	}

	/**
	 * Constructs a new exception with the specified detail message. The cause
	 * is not initialized, and may subsequently be initialized by a call to
	 * {@link #initCause}.
	 * 
	 * @param message
	 *            the detail message. The detail message is saved for later
	 *            retrieval by the {@link #getMessage()} method.
	 */
	public SchedulingException(String message) {
		super(message);
	}

	/**
	 * Constructs a new exception with the specified detail message and cause.
	 * 
	 * <p>
	 * Note that the detail message associated with {@code cause} is
	 * <i>not</i> automatically incorporated into this exception's detail
	 * message.
	 * 
	 * @param message
	 *            the detail message (which is saved for later retrieval by the
	 *            {@link #getMessage()} method).
	 * @param cause
	 *            the cause (which is saved for later retrieval by the
	 *            {@link #getCause()} method). (A <tt>null</tt> value is
	 *            permitted, and indicates that the cause is nonexistent or
	 *            unknown.)
	 */
	public SchedulingException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructs a new exception with the specified cause and a detail message
	 * of <tt>(cause==null ? null : cause.toString())</tt> (which typically
	 * contains the class and detail message of <tt>cause</tt>). This
	 * constructor is useful for exceptions that are little more than wrappers
	 * for other throwables (for example, {@link java.security.PrivilegedActionException}).
	 * 
	 * @param cause
	 *            the cause (which is saved for later retrieval by the
	 *            {@link #getCause()} method). (A <tt>null</tt> value is
	 *            permitted, and indicates that the cause is nonexistent or
	 *            unknown.)
	 */
	public SchedulingException(Throwable cause) {
		super(cause);
	}
	
	private static String append(String message, String jobName, String group) {
		StringBuilder sb = new StringBuilder();
		sb.append("jobName=");
		sb.append(jobName);
		sb.append(", ");
		sb.append("group=");
		sb.append(group);
		sb.append(", ");
		sb.append("message: ");
		sb.append(message);
		return sb.toString();
	}
	
	public String getGroup() {
		return group;
	}

	public String getJobName() {
		return jobName;
	}

}
