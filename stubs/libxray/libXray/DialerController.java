/*
 * Stand-in for libXray's DialerController (Xray's Go mobile binding, which no registry serves):
 * the callback that protects each socket the engine opens.
 */
package libXray;

public interface DialerController {
    boolean protectFd(long fd);
}
