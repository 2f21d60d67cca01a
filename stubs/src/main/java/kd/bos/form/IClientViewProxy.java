/*
 * Stand-in for the platform's IClientViewProxy: actions and control method calls queued for the
 * browser.
 */
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object args);

    void invokeControlMethod(String key, String method, Object... args);
}
