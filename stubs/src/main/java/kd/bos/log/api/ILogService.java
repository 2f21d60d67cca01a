/*
 * Stand-in for the platform's ILogService: writes entries of the operation log. The log store lies
 * beyond this host: ServiceFactory answers it with a proxy that prints each entry.
 */
package kd.bos.log.api;

public interface ILogService {

    void addLog(OpLogAppInfo logInfo);
}
