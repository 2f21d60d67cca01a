/*
 * Stand-in for the platform's IClientViewProxy: actions and control method calls queued for the
 * browser, and reads of its local storage (whose answer comes back as a client callback of the
 * same name).
 */
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object args);

    void invokeControlMethod(String key, String method, Object... args);

    void getClientLocalStorage(String key);
}
