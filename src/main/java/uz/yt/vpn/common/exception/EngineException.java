/*
 * A checked exception that carries only a message; the engine's decrypt throws it for bad input.
 */
package uz.yt.vpn.common.exception;

public class EngineException extends Exception {

    public EngineException(String message) {
        super(message);
    }
}
