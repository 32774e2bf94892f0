/*
 * Runnable posted to the agent's worker handler that either runs a sync or uploads the app list,
 * depending on which constructor built it.
 */
package app.agent.util;

import com.minevel.agent.AgentService;

public final class AgentTask implements Runnable {
    // 1 when posted by PackageChangeReceiver, otherwise 0
    public final int mode;
    public final AgentService service;

    public AgentTask(PackageChangeReceiver pkgReceiver, AgentService service) {
        this.mode = 1;
        this.service = service;
    }

    public AgentTask(AgentService agentInstance) {
        this.mode = 0;
        this.service = agentInstance;
    }

    @Override
    public final void run() {
        int i = this.mode;
        AgentService agentService = this.service;
        switch (i) {
            case 0:
                agentService.sync();
                return;
            default:
                // Upload failures are dropped here and the task is not retried.
                try {
                    agentService.uploadAppList();
                    return;
                } catch (Throwable th) {
                    return;
                }
        }
    }
}
