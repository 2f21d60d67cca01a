/*
 * Stand-in for the platform's PageRebuild: rebuilds the runtime pages of forms, on its executor.
 * Runtime metadata lies beyond this host: the rebuild is printed, and the executor runs it at once
 * on the calling thread.
 */
package kd.bos.devportal.business.page;

import java.util.List;
import java.util.concurrent.Executor;

import kd.bos.context.RequestContext;
import kd.bos.host.Host;

public class PageRebuild implements Runnable {
    public static final Executor es = Runnable::run;
    private final List<String> formIds;

    public PageRebuild(RequestContext context, List<String> formIds) {
        this.formIds = formIds;
    }

    @Override
    public void run() {
        Host.print("runtime", "rebuild pages " + formIds);
    }
}
