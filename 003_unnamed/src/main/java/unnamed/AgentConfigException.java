/*
 * A checked exception that carries a message and the cause of the failed write.
 */
package unnamed;

/**
 * Thrown when the runtime properties file cannot be written.
 */
public class AgentConfigException extends Exception {
    public AgentConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
